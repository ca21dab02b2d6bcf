/*
 * Turns a cursor of maker-model names into list rows. The constructor copies every non-empty
 * type_nm value into a list of single-entry maps, closes the cursor and puts a fixed label entry
 * at the front. getView shows each entry's name in a recycled row whose section header views stay
 * hidden.
 */
package jp.co.calvadex.datalinepro.fragment.search;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.calvadex.datalinepro.R;
import jp.co.calvadex.datalinepro.util.LogUtil;

public class MakerModelAdapter extends BaseAdapter {
	
    /**
     * Used both as the cursor column name and as the key in each row map.
     */
    public static final String COLUMN_MAKERMODEL_NAME = "type_nm";

	private Context mContext;
	private LayoutInflater mInflater;
	private List<Map<String, Object>> mItems;
	private Cursor mCursor;
	
	public MakerModelAdapter (Context context, Cursor cursor) {
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mCursor = cursor;
		
		createItems();
	}
	
	/**
	 * The cursor is read once and closed here, so the adapter never touches it again. If reading
	 * throws, the remaining rows are skipped, rows read so far are kept and the cursor is still
	 * closed. The first entry is added whether or not the cursor had rows, so getCount is at least
	 * 1.
	 */
	private void createItems() {
		mItems = new ArrayList<Map<String, Object>>();
		
		if ((mCursor != null) && (mCursor.moveToFirst())) {
			try {
				do {
					Map<String, Object> item = new HashMap<String, Object>();
					String type_nm = mCursor.getString(mCursor.getColumnIndex(COLUMN_MAKERMODEL_NAME));
					LogUtil.d("devtag", type_nm);
					
					if(!type_nm.equals("")){
						item.put(COLUMN_MAKERMODEL_NAME, type_nm);
						mItems.add(item);
					}
				} while(mCursor.moveToNext());
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				mCursor.close();
			}
		}
		
		Map<String, Object> item = new HashMap<String, Object>();
		item.put(COLUMN_MAKERMODEL_NAME, "指定無し");
		
		mItems.add(0, item);
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions past the end return null instead of throwing.
		return (position < mItems.size()) ? mItems.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_maker_model, null);
            holder = new ViewHolder();
			holder.llSection = (LinearLayout)convertView.findViewById(R.id.ll_section);
			holder.tvSection = (TextView)convertView.findViewById(R.id.section_title);
			holder.tvMargin = (TextView)convertView.findViewById(R.id.section_margin);
			// Section views are hidden only when a row is inflated; nothing shows them again, so
			// recycled rows keep them hidden.
			holder.llSection.setVisibility(View.GONE);
			holder.tvSection.setVisibility(View.GONE);
			holder.tvMargin.setVisibility(View.GONE);
			holder.llModels = (LinearLayout)convertView.findViewById(R.id.ll_models);
			holder.tvTypeName = (TextView)convertView.findViewById(R.id.modelname_textview);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Map<String, Object> item = mItems.get(position);
		holder.tvTypeName.setText(item.get(COLUMN_MAKERMODEL_NAME).toString());
		
		return convertView;
	}

	/**
	 * Holds the row's child views in the row's tag so recycling skips findViewById.
	 */
	static class ViewHolder {
		LinearLayout llSection;
		TextView tvSection;
		TextView tvMargin;
		LinearLayout llModels;
		TextView tvTypeName;
	}
	
}

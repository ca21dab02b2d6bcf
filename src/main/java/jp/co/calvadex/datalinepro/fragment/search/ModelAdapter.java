/*
 * Turns a cursor of model rows into list rows. Each non-empty katashiki value becomes one row, and
 * a fixed "指定無し" row is placed first. The cursor is read once in the constructor and closed there,
 * so later calls work only on the adapter's own list.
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

public class ModelAdapter extends BaseAdapter {

	/**
	 * Used both as the cursor column to read and as the map key that ModelFragment looks up when a
	 * row is tapped.
	 */
	public static final String COLUMN_MAKERMODEL_NAME = "katashiki";

	private Context mContext;
	private LayoutInflater mInflater;
	private List<Map<String, Object>> mItems;
	private Cursor mCursor;

	public ModelAdapter(Context context, Cursor cursor) {
		mContext = context;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mCursor = cursor;
		createItems();
	}

	/**
	 * Example: cursor values "A1", "", "B2" give items "指定無し", "A1", "B2", so getCount returns 3.
	 * With a null or empty cursor only the fixed row remains.
	 */
	private void createItems() {
		mItems = new ArrayList<Map<String, Object>>();
		if (mCursor != null && mCursor.moveToFirst()) {
			// An exception on any row stops reading there but keeps the rows already added, and
			// finally closes the cursor either way.
			try {
				do {
					/* カーソルで行データを取得 */
					Map<String, Object> map = new HashMap<String, Object>();

					String type_nm = mCursor.getString(mCursor.getColumnIndex(COLUMN_MAKERMODEL_NAME));
					LogUtil.d("touma", type_nm);

					if(!type_nm.equals("")){
						map.put(COLUMN_MAKERMODEL_NAME, type_nm); // 型式
						mItems.add(map);
					}
				} while (mCursor.moveToNext());
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				mCursor.close();
			}
		}
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(COLUMN_MAKERMODEL_NAME, "指定無し");
		// Inserted at index 0 after the loop so it always comes first, whatever the cursor held.
		mItems.add(0, map);
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions past the end give null instead of throwing.
		return (position < mItems.size()) ? mItems.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so callers must go by position, not id.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.row_maker_model, null);
			holder = new ViewHolder();

			holder.llSection = (LinearLayout) convertView
					.findViewById(R.id.ll_section);
			holder.tvSection = (TextView) convertView
					.findViewById(R.id.section_title);
			holder.tvMargin = (TextView) convertView
					.findViewById(R.id.section_margin);
			// Section views are hidden once when the row is inflated and never shown again by this
			// adapter, so recycled rows keep them hidden.
			holder.llSection.setVisibility(View.GONE);
			holder.tvSection.setVisibility(View.GONE);
			holder.tvMargin.setVisibility(View.GONE);

			holder.llModels = (LinearLayout) convertView
					.findViewById(R.id.ll_models);
			holder.tvTypeName = (TextView) convertView
					.findViewById(R.id.modelname_textview);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Map<String, Object> map = mItems.get(position);
		holder.tvTypeName.setText(map.get(COLUMN_MAKERMODEL_NAME).toString());

		return convertView;
	}

	static class ViewHolder {
		LinearLayout llSection;
		TextView tvSection;
		TextView tvMargin;
		TextView tvTypeName;
		LinearLayout llModels;
	}

}

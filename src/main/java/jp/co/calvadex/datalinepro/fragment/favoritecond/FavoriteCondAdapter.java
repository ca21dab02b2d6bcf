/*
 * Binds favourite search-condition rows from a cursor: the title, the registration time converted
 * from seconds, and a background showing whether the row is selected. Selection state comes from
 * the owning FavoriteCondFragment: whether action mode is on, and its list of selected _id values.
 * While action mode is active, each bind also sets the action mode title to the selected count.
 */
package jp.co.calvadex.datalinepro.fragment.favoritecond;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.calvadex.datalinepro.R;

/**
 * お気に入り検索条件 リスト表示用クラス.<br>
 * 
 */
public class FavoriteCondAdapter extends CursorAdapter {
	
	private FavoriteCondFragment mFragment;
	
	/** Layout Inflater */
	private LayoutInflater mInflater;
	
	public FavoriteCondAdapter(FavoriteCondFragment fragment, Cursor c, int flags) {
		// The fragment's activity serves as the adapter context and the inflater source, so the
		// fragment must already be attached.
		super(fragment.getActivity(), c, flags);
		mFragment 	= 	fragment;
		mInflater 	= 	LayoutInflater.from(fragment.getActivity());
	}
	
	/**
     * {@inheritDoc}.<br>
     */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		
		TextView tvName = (TextView) view.findViewById(R.id.item_name);
		tvName.setText(cursor.getString(cursor.getColumnIndex("title")));
		
		TextView tvDate = (TextView) view.findViewById(R.id.item_datetime);
		// reg_date is stored in seconds and converted by dateFormat.
		tvDate.setText(dateFormat(cursor.getLong(cursor.getColumnIndex("reg_date"))));
		
		// A row counts as selected when the fragment's selected list contains this row's _id, not
		// its list position.
		int id = cursor.getInt(cursor.getColumnIndex("_id"));
		//選択状態
		if (mFragment.isActionMode()) {
			if(mFragment.getActionMode() != null) {
				mFragment.getActionMode().setTitle(String.valueOf(mFragment.getSelectedListSize()));
				if (mFragment.getSelectedList() != null && mFragment.getSelectedList().contains(id)) {
					view.setSelected(true);
					view.setBackgroundColor(mFragment.getResources().getColor(R.color.holo_blue_light));
				} else {
					view.setSelected(false);
					view.setBackgroundColor(mFragment.getResources().getColor(R.color.white));
				}
			}
		} else {
			view.setSelected(false);
			// Outside action mode, the border drawable is restored, so a reused row does not keep
			// a highlight colour.
			view.setBackgroundResource(R.drawable.row_border);
		}
	}
	
	/**
     * {@inheritDoc}.<br>
     */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final View v = mInflater.inflate(R.layout.row_favoritecond, parent, false);
		bindView(v, context, cursor);
		return v;
	}
	
	private String dateFormat(Long reg_date) {
		
		// Seconds become milliseconds; for example, 86400 gives 86,400,000 ms, one day after the
		// epoch, formatted in the default time zone.
		Date date = new Date(reg_date * 1000L);
	    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN);
	    return dateFormat.format(date);
	}
}

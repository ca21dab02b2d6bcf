/*
 * Builds the car list for a chosen brand from cursor rows that hold a car code and name. All rows
 * are read first and then sorted by name, ignoring case under the default locale. A second pass
 * then inserts a header wherever a name's first character matches a different entry of the
 * car_initial_regex patterns, labelled by the entry at the same index in car_initial. Header text
 * and position go into mSections and mMapIndexer for section lookups, and getView draws headers
 * and cars from one row layout by toggling visibility.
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
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.calvadex.datalinepro.R;
import jp.co.calvadex.datalinepro.util.LogUtil;

public class CarsAdapter extends BaseAdapter {

	public static final String COLUMN_CAR_CD = "car_cd";
	public static final String COLUMN_CAR_NAME = "car_name";
	private Context mContext;
	private LayoutInflater mInflater;
	private Cursor mCursor;

	private static final String KEY_SECTION_NAME = "section_name";

	private List<Map<String, Object>> mItems;

	private Map<String, Integer> mMapIndexer;
	private String[] mSections;

	/**
	 * Without a cursor, createItems skips the loading, which leaves an empty list and no sections.
	 */
	public CarsAdapter(Context context) {
		mContext = context;

		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		createItems();
	}

	public CarsAdapter(Context context, Cursor cursor) {
		mContext = context;

		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mCursor = cursor;
		createItems();
	}

	private void createSectionData(ArrayList<Map<String, Object>> data) {
		mMapIndexer = new HashMap<String, Integer>();
		int index = 0;
		List<String> sections = new ArrayList<String>();

		for (Map<String, Object> m: data) {
			if (m.containsKey(KEY_SECTION_NAME)) {
				mMapIndexer.put(m.get(KEY_SECTION_NAME).toString(), index);
				sections.add(m.get(KEY_SECTION_NAME).toString());
			}
			index++;
		}
        mSections = new String[sections.size()];
        sections.toArray(mSections);
    }

	private void createItems () {

		mItems = new ArrayList<Map<String,Object>>();
		/* 頭文字リソースの取得 */
		String[] initials = mContext.getResources().getStringArray(R.array.car_initial);
		/* 正規表現文字列リソース */
		String[] initialRegexes = mContext.getResources().getStringArray(R.array.car_initial_regex);
		Map<String, Object> initialMap = new HashMap<String, Object>();
		if(initials.length== initialRegexes.length) {
			for(int i = 0, size = initials.length; i < size; i++) {
				initialMap.put(initials[i].toString(), initialRegexes[i].toString());
			}
		}
		/* 進行中の頭文字 */
		String beforeInitial = "";
		// Index of the pattern that opened the last header, so different initials matching the
		// same pattern share one header.
		int beforeIndex = -1;

		if(mCursor != null) {
			if(mCursor.moveToFirst()){
				try {
					do {
						Map<String, Object> item = new HashMap<String, Object> ();
						String car_cd = mCursor.getString(mCursor.getColumnIndex(COLUMN_CAR_CD));
						String car_name = mCursor.getString(mCursor.getColumnIndex(COLUMN_CAR_NAME));

						item.put("_id", car_cd);
						item.put(COLUMN_CAR_NAME, car_name);

						mItems.add(item);

					}while(mCursor.moveToNext());

					/* 車種名基準でソートをかける */
					Collections.sort(mItems, new Comparator<Map<String, Object>>() {
						String carName1 = "";
						String carName2 = "";
						@Override
						public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
							if(lhs.containsKey(COLUMN_CAR_NAME) && rhs.containsKey(COLUMN_CAR_NAME)) {
								carName1 =lhs.get(COLUMN_CAR_NAME).toString().toLowerCase(Locale.getDefault());
								carName2 = rhs.get(COLUMN_CAR_NAME).toString().toLowerCase(Locale.getDefault());
							}
							return carName1.compareTo(carName2);
						}
					});
					/* ソート後、仕切り項目をリストの内部に挿入する */
					for (int i = 0; i < mItems.size(); i++) {
						Map<String, Object> item = mItems.get(i);
						if(item.containsKey(COLUMN_CAR_NAME)) {
							// The initial is taken from the name as stored, not lowercased; an
							// empty name makes charAt throw, and the catch below then skips
							// section building.
							String currentInitial = String.valueOf(item.get(COLUMN_CAR_NAME).toString().charAt(0));
							/* 進行中の頭文字から変化があればセクション新規挿入 */
							if(!beforeInitial.equals(currentInitial)) {
								// Every pattern is tried against the initial; an initial that
								// matches none gets no header and falls under the previous
								// section.
								for(String pattern:initialRegexes) {
									if (currentInitial.matches(pattern)) {
										// indexOf returns the first equal string, so a pattern
										// listed twice always maps to the first label.
										int regexIndex = Arrays.asList(initialRegexes).indexOf(pattern);
										if(beforeIndex != regexIndex) {
											Map<String, Object> sectionItem = new HashMap<String, Object> ();
											sectionItem.put(KEY_SECTION_NAME, initials[regexIndex].toString());
											mItems.add(i, sectionItem);
										}
										beforeInitial = currentInitial;
										beforeIndex = regexIndex;
									}
								}
							}
						}
					}
					// Section data is built only once sorting and header insertion have finished
					// without an exception.
					createSectionData((ArrayList<Map<String, Object>>) mItems);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The cursor is closed here both on success and after a caught exception.
					mCursor.close();
				}
			} else {
				mCursor.close();
			}
			// Logged whenever a cursor was supplied, on every path that closes it.
			LogUtil.d("dev_a", "cursor close");
		}
	}


	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return (position < mItems.size()) ? mItems.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		ViewHolder holder = null;
		if(v == null){

			// Rows are recycled between headers and cars, so each branch below resets all the
			// visibilities it relies on.
			v = mInflater.inflate(R.layout.cars_row, null);
			holder = new ViewHolder();
			holder.llSection = (LinearLayout) v.findViewById(R.id.ll_section);
			holder.tvSection = (TextView) v.findViewById(R.id.section_title);
			holder.tvMargin = (TextView) v.findViewById(R.id.section_margin);

			holder.llCars = (LinearLayout) v.findViewById(R.id.ll_cars);
			holder.tvCarsName = (TextView) v.findViewById(R.id.carname_textview);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		Map<String, Object> item = mItems.get(position);
		if (position == 0) {
			holder.tvMargin.setVisibility(View.GONE);
		} else {
			holder.tvMargin.setVisibility(View.VISIBLE);
		}
		if(item.containsKey(KEY_SECTION_NAME)) {

			holder.llSection.setVisibility(View.VISIBLE);
			holder.tvSection.setVisibility(View.VISIBLE);
			holder.tvSection.setText(item.get(KEY_SECTION_NAME).toString());

			holder.llCars.setVisibility(View.GONE);
			holder.tvCarsName.setVisibility(View.GONE);

		} else {
			holder.llSection.setVisibility(View.GONE);
			holder.tvSection.setVisibility(View.GONE);
			holder.tvMargin.setVisibility(View.GONE);

			holder.llCars.setVisibility(View.VISIBLE);
			holder.tvCarsName.setVisibility(View.VISIBLE);
			holder.tvCarsName.setText(item.get(COLUMN_CAR_NAME).toString());
		}

		return v;
	}

    public int getSectionTopIndex(int index){
        // Turns a section index into its header's position in mItems for list scrolling.
        return mMapIndexer.get(mSections[index]);
    }

    public String getSectionText(int index){
    	return mSections[index];
    }

    /**
     * Returns 0 when no sections were built, e.g. with no cursor, no cars or after a parse error.
     */
    public int getSectionCount() {
    	return mSections != null ? mSections.length : 0;
    }

    /**
     * Caches the row's child views in the view tag so recycled rows skip findViewById.
     */
    static class ViewHolder {
    	LinearLayout llSection;
    	TextView tvSection;
		TextView tvMargin;

		LinearLayout llCars;
	    TextView tvCarsName;
	}
}

/*
 * Converts brand cursor rows into a flat list of item maps for a ListView. A country header map is
 * inserted before each run of rows that share a country code, and its text comes from the paired
 * resource arrays country_cd and country_nm. One header per country therefore depends on the
 * cursor returning rows grouped by country. Each header's text and position are recorded in
 * mSections and mMapIndexer, so BrandFragment's section strip can label its sections and scroll to
 * them. getView draws either a header or a brand from one row layout by switching visibilities.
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

public class BrandsAdapter extends BaseAdapter {

	public static final String COLUMN_BRAND_CD = "brand_cd";
	public static final String COLUMN_BRAND_NAME = "brand_name";
	public static final String COLUMN_COUNTRY_CD = "country_cd";

	/**
	 * An item containing this key is a header; brand items never contain it.
	 */
	private static final String KEY_SECTION_NAME = "section_name";

	private Context mContext;
	private LayoutInflater mInflater;

	private List<Map<String, Object>> mItems;

	/**
	 * Maps header text to that header's position in mItems; if the same text appears twice, the
	 * later position is kept.
	 */
	private Map<String, Integer> mMapIndexer;
	/**
	 * Header texts in list order; stays null when the cursor is null or empty, or when building
	 * items throws before createSectionData runs.
	 */
	private String[] mSections;
	private Cursor mCursor;


	public BrandsAdapter(Context context, Cursor cursor) {
		this.mContext = context;
		mInflater = (LayoutInflater)this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mCursor = cursor;
		createItems();
	}

	private Map<String, Object> createCountryMap() {

		// Codes and names are paired by array index; if the lengths differ, the map is empty and
		// no header text can be found.
		String[] countryCds = mContext.getResources().getStringArray(R.array.country_cd);
		String[] countryNms = mContext.getResources().getStringArray(R.array.country_nm);
		Map<String, Object> countryMaps = new HashMap<String, Object>();

		if(countryCds.length == countryNms.length) {
			for(int i = 0, size = countryCds.length; i < size; i++) {
				countryMaps.put(countryCds[i].toString(), countryNms[i].toString());
			}
		} else { /* 配列要素が合わない場合、empty mapが返る */ }

		return countryMaps;
	}

	private void createSectionData(ArrayList<Map<String, Object>> data) {
		mMapIndexer = new HashMap<String, Integer>();
		int index = 0;
		List<String> sections = new ArrayList<String>();

		for (Map<String, Object> m: data) {
			if (m.containsKey(KEY_SECTION_NAME)) {
				// index counts every item, headers included, so the stored value is a list
				// position: [A, b1, b2, B, b3] stores A→0 and B→3.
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
		/* 国コードマップの作成 */
		Map<String, Object> countryMap = createCountryMap();
		/* 進行中の国コード */
		String beforeCountry = "";

		if(mCursor != null) {
			if(mCursor.moveToFirst()){
				try {
					do {
						Map<String, Object> item = new HashMap<String, Object> ();
						String brand_cd = mCursor.getString(mCursor.getColumnIndex(COLUMN_BRAND_CD));
						String brand_name = mCursor.getString(mCursor.getColumnIndex(COLUMN_BRAND_NAME));
						String country_cd = mCursor.getString(mCursor.getColumnIndex(COLUMN_COUNTRY_CD));

						item.put("_id", brand_cd);
						item.put(COLUMN_BRAND_NAME, brand_name);
						item.put(COLUMN_COUNTRY_CD, country_cd);

						// beforeCountry starts as "", so the first row with a non-empty code
						// always opens a section.
						if (!beforeCountry.equals(country_cd)) {
							Map<String, Object> sectionItem = new HashMap<String, Object> ();
							// A code missing from countryMap makes toString throw; the catch keeps
							// the items collected so far but leaves mSections unset.
							sectionItem.put(KEY_SECTION_NAME, countryMap.get(country_cd).toString());

							mItems.add(sectionItem);
							beforeCountry = country_cd;
						}

						mItems.add(item);

					}while(mCursor.moveToNext());
				// Section data is built only after the whole cursor has been read without an
				// exception.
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

			// Rows are recycled between headers and brands, so every branch below sets all the
			// visibilities it depends on.
			v = mInflater.inflate(R.layout.brand_row, null);
			holder = new ViewHolder();
			holder.llSection = (LinearLayout) v.findViewById(R.id.ll_section);
			holder.tvSection = (TextView) v.findViewById(R.id.section_title);

			holder.llBrand = (LinearLayout) v.findViewById(R.id.ll_brand);
			holder.tvBrandsName = (TextView) v.findViewById(R.id.name_textview);

			holder.tvSectionMargin = (TextView) v.findViewById(R.id.section_margin);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		Map<String, Object> item = mItems.get(position);
		if (position == 0) {
			holder.tvSectionMargin.setVisibility(View.GONE);
		} else {
			holder.tvSectionMargin.setVisibility(View.VISIBLE);
		}


		if(item.containsKey(KEY_SECTION_NAME)) {
			holder.llSection.setVisibility(View.VISIBLE);
			holder.tvSection.setVisibility(View.VISIBLE);
			holder.tvSection.setText(item.get(KEY_SECTION_NAME).toString());

			holder.llBrand.setVisibility(View.GONE);
			holder.tvBrandsName.setVisibility(View.GONE);

		} else {
			holder.llSection.setVisibility(View.GONE);
			holder.tvSection.setVisibility(View.GONE);
			holder.tvSectionMargin.setVisibility(View.GONE);

			holder.llBrand.setVisibility(View.VISIBLE);
			holder.tvBrandsName.setVisibility(View.VISIBLE);
			holder.tvBrandsName.setText(item.get(COLUMN_BRAND_NAME).toString());
		}

		return v;
	}

    public int getSectionTopIndex(int index){
        // Turns a section index into the position of its header row, which BrandFragment passes to
        // ListView.setSelection.
        return mMapIndexer.get(mSections[index]);
    }

    public String getSectionText(int index){
    	return mSections[index];
    }

    public int getSectionCount() {
    	// Reports 1 section when none were built.
    	return mSections != null ? mSections.length : 1;
    }

	/**
	 * Holds the row's child views, stored in the view tag so recycled rows skip findViewById.
	 */
	static class ViewHolder {

		LinearLayout llSection;
		TextView tvSection;

		LinearLayout llBrand;
	    TextView tvBrandsName;

		TextView tvSectionMargin;
	}
}

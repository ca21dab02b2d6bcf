/*
 * Feeds a sectioned venue list from one flat list of maps, where the keys a map holds decide how
 * getView draws it: section header, selectable place, distance option, current-location prompt or
 * no-nearby-venue notice. createItems first lays down the fixed rows from createConstData. It then
 * reads the cursor once, inserting a header whenever the area code changes, and closes it.
 * createSelectionSectionData derives section names and header positions from the list, and
 * getSectionTopIndex rebuilds them on every call. The remove and hidden-attribute methods edit the
 * rows in place; none of them triggers a redraw, which is left to the caller.
 */
package jp.co.calvadex.datalinepro.fragment.narrowdown.venue;

import android.annotation.SuppressLint;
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
import java.util.Locale;
import java.util.Map;

import jp.co.calvadex.datalinepro.R;

public class NarrowdownVenueAdapter extends BaseAdapter {

	/**
	 * Rows are typed by key presence. KEY_SECTION_NAME marks a header and KEY_HIDDEN hides part of
	 * a row. KEY_ADD_NEAR_PLACE and KEY_NO_NEAR_PLACE are only tested or removed in this class.
	 */
	private static final String KEY_SECTION_NAME = "section_name";
	public static final String KEY_CHECKED = "checked";
	public static final String KEY_PLACE_NAME = "place_nm";
	public static final String KEY_AREA_CD = "area_cd";
	public static final String KEY_PLACE_CD = "place_cd";
	public static final String KEY_LATITUDE = "latitude";
	public static final String KEY_LONGITUDE = "longitude";
	public static final String KEY_HIDDEN = "hidden";
	public static final String KEY_ADD_NEAR_PLACE = "added_nearplace";
	public static final String KEY_NO_NEAR_PLACE = "no_near_place";
	public static final String KEY_SEARCH_LOCATION = "search_location";

	/**
	 * Cursor column names; they equal the matching KEY_ strings, so each row map uses the same
	 * names as the query.
	 */
	private static final String COLUMN_AREA_CD = "area_cd";
	private static final String COLUMN_PLACE_CD = "place_cd";
	private static final String COLUMN_PLACE_NAME = "place_nm";
	private static final String COLUMN_LATITUDE = "latitude";
	private static final String COLUMN_LONGITUDE = "longitude";

	private Cursor mCursor;

	private Context mContext;

	private LayoutInflater mInflater;

	/**
	 * Each map is one row. mSections lists header names in list order, and mMapIndexer maps each
	 * name to its row index.
	 */
	private List<Map<String, Object>> mItems;
	private String[] mSections; // sections
	private Map<String, Integer> mMapIndexer;

	/**
	 * createConstData reads searchArea[0] to searchArea[SEARCH_PLACE_MAX - 1], so searchArea must
	 * hold at least three values.
	 */
	private static final int SEARCH_PLACE_MAX = 3;

	//先頭の「会場検索」セクションの距離3つのKey
	static double[] searchArea = { 20, 50, 100 };

	/**
	 * コンストラクタ
	 */
	public NarrowdownVenueAdapter(Context context) {
		super();
		mContext = context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Without a cursor, only the fixed rows are built.
		createItems();
	}

	/**
	 * コンストラクタ
	 */
	public NarrowdownVenueAdapter(Context context, Cursor cursor) {
		super();
		mContext = context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mCursor = cursor;
		// The adapter takes over the cursor: createItems closes it on every path.
		createItems();
	}

	/**
	 * 最初に表示される「会場検索」セクションのデータを作成する
	 */
	private void createConstData(List<Map<String, Object>> list) {

		//「会場検索」
		Map<String, Object> searchPlace = new HashMap<String, Object>();
		// Builds eight rows at indexes 0 to 7. Row 0 is this header and rows 1 to 3 are the
		// distance options, all carrying KEY_HIDDEN. Row 4 is the near-venue header, row 5 the
		// current-location row, row 6 the all-venues header, and row 7 an all-venues place with
		// code -1. The hidden-attribute methods rely on rows 0 to 3 being this block.
		searchPlace.put(KEY_SECTION_NAME, "会場検索");
		searchPlace.put(KEY_HIDDEN, "");
		list.add(searchPlace);

		//「○○キロ圏内」
		for (int i = 0; i < SEARCH_PLACE_MAX; i++) {

			// For 20, %.0f gives the title "20キロ圏内", while distance is stored as
			// String.valueOf(20.0), which is "20.0".
			String strTitle = String.format(Locale.JAPAN,"%.0fキロ圏内", searchArea[i] );

			Map<String, Object> data = new HashMap<String, Object>();
			data.put("search_title", strTitle);
			data.put("distance", String.valueOf(searchArea[i]));
			data.put(KEY_HIDDEN, "");
			list.add(data);
		}

		//「最寄りの会場」
		Map<String, Object> nearPlace = new HashMap<String, Object>();
		nearPlace.put(KEY_SECTION_NAME, "最寄りの会場");
		list.add(nearPlace);

		//「現在地から検索する」
		Map<String, Object> searchLocation = new HashMap<String, Object>();
		searchLocation.put(KEY_SEARCH_LOCATION, "");
		list.add(searchLocation);

		//「全会場」
		Map<String, Object> allPlace = new HashMap<String, Object>();
		allPlace.put(KEY_SECTION_NAME, "全会場");
		list.add(allPlace);

		//「全会場」
		Map<String, Object> data = new HashMap<String, Object>();
		// Shares the text of the header above but sits under KEY_PLACE_NAME, so it is drawn and
		// checked as a selectable place, not as a section.
		data.put(KEY_PLACE_NAME, "全会場");
		data.put(KEY_PLACE_CD, "-1");
		data.put(KEY_CHECKED, false);
		list.add(data);
	}

	/**
	 * セクションの名前と先頭位置を作成
	 */
	private void createSelectionSectionData(ArrayList<Map<String, Object>> items) {
		int i = 0;
		List<String> sectionNames = new ArrayList<String>();

		// Rebuilt from scratch on each call. If two headers share a name, mSections lists both,
		// but mMapIndexer keeps only the later index.
		mMapIndexer = new HashMap<String, Integer>();
		// i counts every row, not only headers, so stored values are list positions. With only the
		// fixed rows this gives 会場検索 at 0, 最寄りの会場 at 4 and 全会場 at 6.
		for (Map<String, Object> data : items) {
			if (data.containsKey(KEY_SECTION_NAME)) {
				mMapIndexer.put(data.get(KEY_SECTION_NAME).toString(), i);
				sectionNames.add(data.get(KEY_SECTION_NAME).toString());
			}
			i++;
		}

		// セクションの設定
		mSections = new String[sectionNames.size()];
		sectionNames.toArray(mSections);
	}

	/**
	 * 都道府県名を取得
	 */
	private Map<String, Object> createAreaMap() {

		String[] area_cds = mContext.getResources().getStringArray(
				R.array.area_code);
		String[] area_names = mContext.getResources().getStringArray(
				R.array.area_name);

		Map<String, Object> areaMap = new HashMap<String, Object>();

		// Arrays of different lengths yield an empty map, and every area-header lookup in
		// createItems then fails.
		if (area_cds.length == area_names.length) {
			int i = 0;
			final int length = area_cds.length;
			for (; i < length; i++) {
				areaMap.put(area_cds[i], area_names[i]);
			}
		}

		return areaMap;
	}

	/**
	 * 一覧を作成
	 */
	private void createItems() {

		mItems = new ArrayList<Map<String, Object>>();

		// 「会場検索」セクションの 作成
		createConstData(mItems);

		Map<String, Object> areaMap = createAreaMap();
		String beforeSectionCode = "";

		// Because of short-circuiting, moveToFirst runs only on a non-empty cursor, and it also
		// places the cursor on the first row for the do-while below.
		if (mCursor == null || mCursor.getCount() <= 0 || mCursor.moveToFirst() == false) {
			// 会場が無くても先頭のセクションは引けるようにする
			createSelectionSectionData((ArrayList<Map<String, Object>>) mItems);
			if (mCursor != null) {
				mCursor.close();
			}
			return;
		}

		try {
			do {
				Map<String, Object> data = new HashMap<String, Object>();

				String area_cd = mCursor.getString(mCursor
						.getColumnIndex(COLUMN_AREA_CD));
				String place_cd = mCursor.getString(mCursor
						.getColumnIndex(COLUMN_PLACE_CD));
				String place_nm = mCursor.getString(mCursor
						.getColumnIndex(COLUMN_PLACE_NAME));
				String latitude = mCursor.getString(mCursor
						.getColumnIndex(COLUMN_LATITUDE));
				String longitude = mCursor.getString(mCursor
						.getColumnIndex(COLUMN_LONGITUDE));

				data.put(KEY_AREA_CD, area_cd);
				data.put(KEY_PLACE_CD, place_cd);
				data.put(KEY_PLACE_NAME, place_nm);
				data.put(KEY_LATITUDE, latitude);
				data.put(KEY_LONGITUDE, longitude);
				data.put(KEY_CHECKED, false);

				// 地域が変わったらセクションを追加
				if (beforeSectionCode.equals(area_cd) == false) {
					Map<String, Object> section = new HashMap<String, Object>();
					// An area code missing from areaMap makes toString throw. The catch below then
					// ends the build with the rows added so far and leaves mSections unset, so
					// getSectionCount reports 1.
					section.put(KEY_SECTION_NAME, areaMap.get(area_cd)
							.toString());
					mItems.add(section);
					beforeSectionCode = area_cd;
				}

				mItems.add(data);

			} while (mCursor.moveToNext());

			// セクション名を作成
			createSelectionSectionData((ArrayList<Map<String, Object>>) mItems);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mCursor.close();
		}
	}

	/**
	 * 一覧を取得
	 * 
	 * @return 一覧　か　null
	 */
	public List<Map<String, Object>> getPlaceItem() {
		// Returns the live list rather than a copy, so a caller's edits change what the adapter
		// shows.
		if (mItems != null) {
			return mItems;
		}

		return null;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Map<String, Object> getItem(int position) {

		// A position past the end gives null; a negative position is passed to get and throws.
		if (position < mItems.size()) {
			return mItems.get(position);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		ViewHolder holder;

		// Rows are recycled, so each branch below sets the visibility of every view instead of
		// relying on the inflated defaults. A map that matches no branch keeps whatever the
		// recycled row last showed.
		if (convertView == null) {

			convertView = mInflater.inflate(R.layout.row_narrowdown_venue,
					null);

			holder = new ViewHolder();

			holder.tvPlaceName = (TextView) convertView
					.findViewById(R.id.name_textview);

			holder.llSection = (LinearLayout) convertView
					.findViewById(R.id.ll_section);
			holder.tvSection = (TextView) convertView
					.findViewById(R.id.section_title);

			holder.tvMargin = (TextView)convertView.findViewById(R.id.section_margin);
			
			holder.tvDistance = (TextView) convertView
					.findViewById(R.id.distance_textview);

			holder.llPref = (LinearLayout) convertView.findViewById(R.id.prefitem_layout);

			holder.llNoLocation = (LinearLayout) convertView.findViewById(R.id.ll_non_locatoion);

			holder.llSearchLocation = (LinearLayout) convertView.findViewById(R.id.ll_search_locatoion);
			
			convertView.setTag(holder);
			
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Map<String, Object> map = mItems.get(position);

		// Only the first row drops its top margin.
		if (position == 0) {
			holder.tvMargin.setVisibility(View.GONE);			
		} else {
			holder.tvMargin.setVisibility(View.VISIBLE);
		}
		
		if (map.containsKey(KEY_SECTION_NAME)) {
			holder.llSection.setVisibility(View.VISIBLE);
			holder.tvSection.setVisibility(View.VISIBLE);

			holder.tvDistance.setVisibility(View.GONE);

			holder.llPref.setVisibility(View.GONE);
			holder.tvPlaceName.setVisibility(View.GONE);
			holder.llNoLocation.setVisibility(View.GONE);
			holder.llSearchLocation.setVisibility(View.GONE);
			
			holder.tvSection.setText(map.get(KEY_SECTION_NAME).toString());
			
			// A hidden header keeps its container visible but drops the title text.
			if(map.containsKey(KEY_HIDDEN)){
				holder.tvSection.setVisibility(View.GONE);
			} 
			

		} else if(map.containsKey(KEY_PLACE_NAME)){
			holder.llSection.setVisibility(View.GONE);
			holder.tvSection.setVisibility(View.GONE);
			holder.tvDistance.setVisibility(View.GONE);
			
			holder.llPref.setVisibility(View.VISIBLE);
			holder.tvPlaceName.setVisibility(View.VISIBLE);
			holder.llNoLocation.setVisibility(View.GONE);
			holder.llSearchLocation.setVisibility(View.GONE);
			
			holder.tvPlaceName.setText(map.get(KEY_PLACE_NAME).toString());
			
		} else if(map.containsKey(KEY_NO_NEAR_PLACE)){
			holder.llSection.setVisibility(View.GONE);
			holder.tvSection.setVisibility(View.GONE);
			holder.tvDistance.setVisibility(View.GONE);
			
			holder.llPref.setVisibility(View.GONE);
			holder.tvPlaceName.setVisibility(View.GONE);
			holder.llNoLocation.setVisibility(View.VISIBLE);
			holder.llSearchLocation.setVisibility(View.GONE);
			
		} else if(map.containsKey(KEY_SEARCH_LOCATION)){
			holder.llSection.setVisibility(View.GONE);
			holder.tvSection.setVisibility(View.GONE);
			holder.tvDistance.setVisibility(View.GONE);
			
			holder.llPref.setVisibility(View.GONE);
			holder.tvPlaceName.setVisibility(View.GONE);
			holder.llNoLocation.setVisibility(View.GONE);
			holder.llSearchLocation.setVisibility(View.VISIBLE);
			
		} else if(map.containsKey("search_title")){
			holder.llSection.setVisibility(View.GONE);
			holder.tvSection.setVisibility(View.GONE);
			holder.tvDistance.setVisibility(View.GONE);
			
			holder.llPref.setVisibility(View.VISIBLE);
			holder.tvPlaceName.setVisibility(View.VISIBLE);
			holder.llNoLocation.setVisibility(View.GONE);
			holder.llSearchLocation.setVisibility(View.GONE);
			
			holder.tvPlaceName.setText(map.get("search_title").toString());
			
			// Distance rows reuse the place-name views. With KEY_HIDDEN set, the whole llPref
			// container is gone, which hides the title as well.
			if(map.containsKey(KEY_HIDDEN)){
				holder.llPref.setVisibility(View.GONE);
			}
			
		}

		// Only a KEY_CHECKED value of true paints the row light blue; false or a missing key gives
		// white.
		if (map.containsKey(KEY_CHECKED)) {
			Boolean isChk = (Boolean) map.get(KEY_CHECKED);
			if (isChk) {
				convertView.setBackgroundColor(mContext.getResources()
						.getColor(android.R.color.holo_blue_light));
			} else {
				convertView.setBackgroundColor(mContext.getResources()
						.getColor(R.color.white));
			}
		} else {
			convertView.setBackgroundColor(mContext.getResources().getColor(
					R.color.white));
		}

		return convertView;
	}

	public int getSectionTopIndex(int sectionIndex) {
		// 現在地の取得で行が増減するため、先頭位置はその都度作り直す
		createSelectionSectionData((ArrayList<Map<String, Object>>) mItems);
		// sectionIndex must be below getSectionCount(); an index outside mSections throws.
		return mMapIndexer.get(mSections[sectionIndex]);
	}

	public String getSectionText(int sectionIndex) {
		return mSections[sectionIndex];
	}

	public int getSectionCount() {
		// Reports 1 before any section data exists, for example after createItems stopped on an
		// exception.
		return mSections != null ? mSections.length : 1;
	}

	public void removeNonNearPlace(){
		// Walks backward, so each removal shifts only rows that have already been checked.
		for(int i = mItems.size() - 1; i >= 0; i--){
			if(mItems.get(i).containsKey(KEY_NO_NEAR_PLACE)){
				mItems.remove(i);
			}
		}
	}
	
	public void removeSearchLocation(){
		for(int i = mItems.size() - 1; i >= 0; i--){
			if(mItems.get(i).containsKey(KEY_SEARCH_LOCATION)){
				mItems.remove(i);
			}
		}
	}
	
	public void removeAddNearPlace(){
		// 近い会場の行は地域内の会場と同じ map なので、先に現れる近い会場の行だけを削除して印を外す
		for(int i = 0; i < mItems.size(); i++){
			if(mItems.get(i).containsKey(KEY_ADD_NEAR_PLACE)){
				// remove(i--) drops the row and returns its map, whose flag is then cleared. The
				// decrement makes the loop re-check the row that slid into this index.
				mItems.remove(i--).remove(KEY_ADD_NEAR_PLACE);
			}
		}
	}
	
	public void removeHiddenAttrWithinArea(){
		// Rows 0 to 3 are the 会場検索 header and the three distance rows. Removing KEY_HIDDEN shows
		// the header title and the distance options. Lists of four rows or fewer are left
		// unchanged.
		if((mItems != null) && (mItems.size() > 4) ){
			for( int i=0; i < 4; i++){
				mItems.get(i).remove(KEY_HIDDEN);
			}
		}
	}
	
	public void setHiddenAttrWithinArea(){
		if((mItems != null) && (mItems.size() > 4) ){
			// Puts rows 0 to 3 back into the hidden state that createConstData starts them in.
			for( int i=0; i < 4; i++){
				mItems.get(i).put(KEY_HIDDEN,"");
			}
		}
	}
	
	/**
	 * Holds a row's subviews; getView stores it with setTag so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		LinearLayout llSection;
		TextView tvSection;
		TextView tvMargin;
		TextView tvPlaceName;
		TextView tvDistance;
		LinearLayout llPref;
		LinearLayout llNoLocation;
		LinearLayout llSearchLocation;
	}
}

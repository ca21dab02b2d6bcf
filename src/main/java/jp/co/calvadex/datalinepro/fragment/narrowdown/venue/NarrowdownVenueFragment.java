/*
 * Lets the user pick venues for a search: rows load from a database loader into
 * NarrowdownVenueAdapter, and the user checks rows inside an action mode that starts with the
 * view. Each row is a Map, and its keys mark its kind: "checked", "place_cd", "place_nm",
 * "distance", "dist_checked", "added_nearplace", "search_location", "no_near_place".
 * onLoadFinished restores checks from mTmpSp and measures distances. Each onResume starts a
 * location task whose success inserts the three nearest venues. Confirming joins the checked codes
 * and names into place_cd and place_name; ending the action mode hands them to the listener,
 * mTmpSp and a SearchFragment on the back stack, then pops the stack.
 */
package jp.co.calvadex.datalinepro.fragment.narrowdown.venue;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.calvadex.datalinepro.R;
import jp.co.calvadex.datalinepro.TrackEvent;
import jp.co.calvadex.datalinepro.database.AsyncLoader;
import jp.co.calvadex.datalinepro.database.SQLStatement;
import jp.co.calvadex.datalinepro.favoritecond.SearchParam;
import jp.co.calvadex.datalinepro.fragment.BaseFragment;
import jp.co.calvadex.datalinepro.fragment.search.SearchFragment;
import jp.co.calvadex.datalinepro.util.LocationAsyncTask;
import jp.co.calvadex.datalinepro.util.LogUtil;

/**
 * Serves as loader callback for the single venue query and as listener for the location task it
 * starts from onResume and startSearchLocation.
 */
public class NarrowdownVenueFragment 
	extends BaseFragment  
	implements LoaderManager.LoaderCallbacks<Cursor>, LocationAsyncTask.LocationAsyncTaskListener {
	ListView mListView;
	NarrowdownVenueAdapter mAdapter;

	private boolean mIsViewDestroyed; // trueのときはバックスタックを戻さない
	private ActionMode mCurrentActionMode;
	private ActionMode.Callback mMultipleChoiceActionCallback;
	/**
	 * Parallel lists that appendAreaItem clears and refills in step, so index i of each describes
	 * the same venue; they are created in onLoadFinished.
	 */
	private ArrayList<String> codeList;
	private ArrayList<String> nameList;

	/**
	 * Number of index sections reported by the adapter; createSectionSelectionView divides the
	 * strip height by it.
	 */
	private int mSectionCount;
	private int mCurSectionSelectionIndex = 0;

	/**
	 * Search parameters taken from the "sp" argument; read and written by field name through
	 * reflection, and handed back to SearchFragment when the action mode ends.
	 */
	private SearchParam mTmpSp;

	/**
	 * Comma-joined names of the current selection; holds the all-venues label when place_cd is
	 * "-1" and is empty when nothing is selected.
	 */
	private String place_name = "";
	private String place_cd = "";

	/**
	 * フィルタリスナー
	 */
	private FinishPlaceSelectListener mListener;

	/**
	 * Becomes true only when the user confirms; onDestroyActionMode reports the selection only
	 * then, so leaving the mode any other way reports nothing.
	 */
	private boolean mIsSet = false;
	/**
	 * Row count of the first adapter, kept across reloads; placeCheckStates uses the growth since
	 * then to skip rows that were inserted later.
	 */
	private int mFirstAdapterCount = 0;

	private LocationAsyncTask mLocationTask;
	private double mLatitude;
	private double mLongitude;
	static double[] searchArea = {20, 50, 100}; // 検索範囲（km）
	/**
	 * True only between a successful location fix and the next startSearchLocation call; it gates
	 * taps on distance rows and the near-venue step in onLoadFinished.
	 */
	private boolean mCurrentLocationEnabled = false;

	private static final int NEAR_PLACE_MAX = 3; // 近い会場の個数

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_narrowdown_venue, null);
		mListView = (ListView) view.findViewById(R.id.list_view);
		setEvent(view);

		// The target fragment must implement FinishPlaceSelectListener, or this cast throws
		// ClassCastException.
		mListener = (FinishPlaceSelectListener) getTargetFragment();
		// Keeps the same target fragment and sets its request code to 0.
		setTargetFragment(getTargetFragment(), 0);

		if (getArguments() != null) {
			if (getArguments().containsKey("sp")) {
				this.mTmpSp = (SearchParam) getArguments().getSerializable("sp");
			}
		}

		// The id must match the case in onCreateLoader; any other id gets a null loader.
		getLoaderManager().initLoader(
			SQLStatement.TAG_NARROW_PLACE, null, this);

		// チェック済の地域情報を受け取る
		Object objectPlaceCodes = getValueFromSearchParam("placeCodes");
		// Seeds place_cd with whatever codes the incoming search parameters already hold, such as
		// "-1" or "12,34".
		if (objectPlaceCodes != null) {
			this.place_cd = objectPlaceCodes.toString();
		}

		return view;
	}

	@Override
	public void onCurrentFragment() {
	}

	@Override
	public void onDestroyView() {
		if (mCurrentActionMode != null) {
			// Set before finish() because finish() runs onDestroyActionMode, which must not pop
			// the back stack while this view is already being torn down.
			mIsViewDestroyed = true;
			mCurrentActionMode.finish();
			mCurrentActionMode = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Removes every options item while this screen shows; the action mode bar supplies the
		// controls instead.
		menu.clear();
	}


	// アクションモードの閉じるボタンの表示を「＜ 戻る」に差し替える
	private void changeActionModeDoneButton() {
		// Looks up the platform's close-button id by name; if that view is not found, the lookup
		// is repeated with the abs__-prefixed name in the app's own package.
		int id = Resources.getSystem().getIdentifier("action_mode_close_button", "id", "android");
		View view = getActivity().findViewById(id);
		if (view == null) {
			id = getResources().getIdentifier("abs__action_mode_close_button", "id", getActivity().getPackageName());
			view = getActivity().findViewById(id);
		}

		if (view != null) {
			// Assumes the close button is a LinearLayout whose first child is an ImageView and
			// whose second, if present, is a TextView.
			LinearLayout child = (LinearLayout) view;

			int cnt = 0;

			if (child.getChildAt(cnt) != null) {
				ImageView cv = (ImageView) child.getChildAt(cnt);
				cv.setVisibility(View.GONE);
			}
			cnt += 1;

			// Reuses the existing label when there is one; otherwise it appends a new TextView
			// with the back caption.
			if (child.getChildCount() > cnt && child.getChildAt(cnt) != null) {
				TextView cv = (TextView) child.getChildAt(cnt);
				cv.setText("＜ 戻る");
				cv.setTextColor(getResources().getColor(R.color.white));
			} else {
				TextView cv = new TextView(getMainActivity());
				cv.setText("＜ 戻る");
				cv.setTextColor(getResources().getColor(R.color.white));
				child.addView(cv);
			}

		}
	}


	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		AsyncLoader loader = null;
		switch(id) {
		// Only this id gets a loader; it queries the Master.dldb database with no extra arguments.
		case SQLStatement.TAG_NARROW_PLACE:
			loader = new AsyncLoader(getAppContext(), id, "Master.dldb",
					null);
			break;
		default:
			break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Each load builds a fresh adapter with new row maps, so any earlier check marks are lost
		// until initChecked restores them.
		mAdapter = new NarrowdownVenueAdapter(getAppContext(), data);

		mSectionCount = mAdapter.getSectionCount();
		// The section strip is built in a later message on the main thread, after this callback
		// returns, and it reads the container's size at that point.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			public void run() {
				createSectionSelectionView(getView());
			}
		});

		mListView.setAdapter(mAdapter);
		// Set only on the first load, so later reloads are measured against the original count.
		if (mFirstAdapterCount == 0) {
			mFirstAdapterCount = mAdapter.getCount();
		}

		codeList = new ArrayList<String>();
		nameList = new ArrayList<String>();

		// Restores checks before measuring distances; calcDistance fills "distance" only when a
		// fix is already stored in mLatitude and mLongitude.
		initChecked();
		calcDistance();
		// 一覧より先に現在地が届いていたら、ここで近い会場を出す
		if (mCurrentLocationEnabled) {
			getNearPlace();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {	}



	private void setEvent(View view) {
		/*-----------------------------------*
		 * ActionBar callback function
		 *-----------------------------------*/
		mMultipleChoiceActionCallback = new ActionMode.Callback() {

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return false;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				LogUtil.d("aida", "onDestroyActionMode");

				// 1つも会場が選択されてない時の処理
				if (place_cd.equals("") && place_name.equals("")) {
					place_cd = "-1";
					place_name = "全会場";
				}

				mCurrentActionMode = null;

				// アクションモードオフの時に全選択チェック一旦オフ (一覧の読込み前は一覧が無い)
				if (mAdapter != null) {
					allChecked(false);
					mAdapter.notifyDataSetChanged();
				}

				// Writes placeCodes, placeNames and conPlaceText by field name; an exception is
				// printed and also skips any assignment after the failing one in this try.
				if (mIsSet) {
					// タイトル画面に選択した地域名をsetTextする
					mListener.finishPlaceSelect(getPlaceCode(), getPlaceName());

					Field f;
					try {
						f = mTmpSp.getClass().getDeclaredField("placeCodes");
						f.setAccessible(true);
						f.set(mTmpSp, place_cd);

						f = mTmpSp.getClass().getDeclaredField("placeNames");
						f.setAccessible(true);
						f.set(mTmpSp, place_name);
						
						f = mTmpSp.getClass().getDeclaredField("conPlaceText");
						f.setAccessible(true);
						f.set(mTmpSp, place_name);
					} catch (NoSuchFieldException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
				}

				FragmentManager fm = getFragmentManager();
				// Scans the back stack from the bottom for an entry named "SearchFragment". If
				// none matches, fragmentName is left as the top entry's name, or "" when the stack
				// is empty. Example: [A, SearchFragment, B] stops at index 1; [A, B] ends with
				// "B".
				int count = fm.getBackStackEntryCount();
				String fragmentName = "";

                for (int i = 0; i < count; i++) {
                    fragmentName = fm.getBackStackEntryAt(i).getName();
                    if (fragmentName.equals("SearchFragment")) {
                        break;
                    }
                }

                if (!fragmentName.equals("")) {
                	Fragment fragment = getFragmentManager()
                			.findFragmentByTag(fragmentName);
                	// The tag lookup uses the back stack entry name, and mTmpSp is delivered only
                	// if that fragment really is a SearchFragment.
                	if (fragment instanceof SearchFragment) {
                		((SearchFragment) fragment).setTmpSearchParam(mTmpSp);
                	}
                }

				// Pops this screen unless onDestroyView already ended the mode.
				if (!mIsViewDestroyed) {
					fm.popBackStack();
				}
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				LogUtil.d("aida", "onCreateActionMode");

				// The mode shows no menu items; its controls are the two buttons of the custom
				// view set below.
				menu.clear();

				LinearLayout layout = (LinearLayout) LayoutInflater.from(getMainActivity()).inflate(R.layout.narrowdown_setting_button, null);

				Button btn_all_remove = (Button) layout.findViewById(R.id.button_all_remove);
				Button btn_all_select = (Button) layout.findViewById(R.id.button_all_select);

				btn_all_remove.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mAdapter != null) {
							allChecked(false);
							mAdapter.notifyDataSetChanged();
						}

						// Clearing every check leaves empty codes, which onDestroyActionMode later
						// turns into all venues if it is still empty then.
						place_cd = "";
						place_name = "";
					}
				});

				// 全会場にした場合
				btn_all_select.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mAdapter != null) {
							allChecked(true);
							mAdapter.notifyDataSetChanged();
						}

						place_cd = "-1";
						place_name = "全会場";
					}
				});

				mode.setCustomView(layout);

				return true;
			}

			/*-----------------------------------*
			 * actionbarを押した時の処理
			 *-----------------------------------*/

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				LogUtil.d("aida", "onActionItemClicked " + item.getTitle().toString());

				// Ids 0 and 1 repeat the custom buttons; id 2 repeats the decision button.
				// Returning false reports that the click was not handled.
				switch (item.getItemId()) {
				case 0:
					// 全解除
					allChecked(false);
					mAdapter.notifyDataSetChanged();

					place_cd = "";
					place_name = "";

					break;
				case 1:
					// 全選択
					allChecked(true);
					mAdapter.notifyDataSetChanged();

					place_cd = "-1";
					place_name = "全会場";

					break;
				case 2:
					mIsSet = true;

					appendAreaItem();
					placeCheckStates();

					// 　アクションモードオフ
					mCurrentActionMode.finish();

					break;
				}
				return false;
			}
		};

		// Starts the action mode once per view; the close button is restyled afterwards because it
		// exists only once the mode is shown.
		if (mCurrentActionMode == null) {
			mCurrentActionMode = getMainActivity().startActionMode(mMultipleChoiceActionCallback);
			changeActionModeDoneButton();
		}



		/* リストのステータス */
		// 個々をクリックした時のボタンのステータス変化
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				LogUtil.d("aida", "onItemClick : " + String.valueOf(position));
				Object obj;
				// The key tests run in order: distance-radius rows, then the all-venues row, then
				// the row that retries the location search, then ordinary venue rows.
				if (position > -1) {
					obj = mListView.getItemAtPosition(position);
					if (obj instanceof HashMap<?, ?>) {
						@SuppressWarnings("unchecked")
						Map<String, Object> map = (Map<String, Object>) obj;


						if (map.containsKey("search_title") && map.containsKey("distance")) {
							if (mCurrentLocationEnabled) { // 現在地が取得済みか
								// A distance row's "distance" value is the radius in km to search
								// within, not a measured distance.
								double distance = Double.parseDouble(map.get("distance").toString());
								searchAreaByDistance(distance);
							} else {
								showMessage("確認", "現在位置を取得できません。");
							}
						} else if (map.containsKey("place_cd") && map.get("place_cd").equals("-1")) {
							// Tapping the all-venues row flips its own state and applies it to
							// every checkable row from index 3 on.
							boolean isChecked = (Boolean)map.get("checked");
							allChecked(!isChecked);
						} else if (map.containsKey("no_near_place")) {
							TrackEvent.trackEvent("PLACE_SEARCH_LOCATION");
							startSearchLocation();
						} else if (map.containsKey("checked")) {
							// Toggles one venue, then recomputes whether the all-venues row should
							// be checked.
							boolean isChecked = (Boolean) map.get("checked");
							map.put("checked", !isChecked);

							// 全会場チェックの状態を更新
							countCheckedPlace();
						}

						mAdapter.notifyDataSetChanged();
						// Rebuilding after every tap keeps place_cd and place_name in step with
						// the checks shown.
						appendAreaItem();
					}

				}
			}
		});

		// 決定ボタンの挙動
		Button btnDecision = (Button) view.findViewById(R.id.btn_decision);
		btnDecision.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 一覧の読込み前は選べる会場が無い
				if (mAdapter == null) {
					return;
				}
				// Mirrors action item 2: mark the selection as confirmed, build the strings,
				// record check states, then end the mode, which reports and pops.
				mIsSet = true;

				appendAreaItem();
				placeCheckStates();

				// 　アクションモードオフ
				mCurrentActionMode.finish();
			}
		});

	}


	private void createSectionSelectionView(View view) {
		final LinearLayout ll = (LinearLayout)view.findViewById(R.id.section_select_view_container);
		int tvWidth = ll.getWidth();
		// Each label's height is the container height divided by the section count; for example,
		// 600 px and 12 sections give 50 px labels.
		int tvHeight = ll.getHeight() / mSectionCount;

		final List<TextView> list = new ArrayList<TextView>();
		for (int i = 0; i < mSectionCount; i++ ) {
			TextView tv = new TextView(mActivity.getApplicationContext());
			tv.setTextColor(Color.WHITE);
			tv.setGravity(Gravity.CENTER);
			tv.setLayoutParams(new ViewGroup.LayoutParams(tvWidth, tvHeight));
			tv.setText( mAdapter.getSectionText(i) );
			ll.addView(tv);
			list.add(tv);
		}
		// Making the strip clickable lets it keep receiving the MOVE and UP events of a gesture
		// even though the listener returns false.
		ll.setClickable(true);

		ll.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int height = v.getHeight();

				int action = event.getAction();
				// Maps the touch height to a section; for example, height 600, 12 sections and y
				// 275 give 275 / 50 = 5. The result is then clamped to 0 through count-1.
				int index = (int) event.getY() / (height / mSectionCount);

				if (index >= mSectionCount) {
					index = mSectionCount - 1;
				}
				if (index < 0) {
					index = 0;
				}

				if (action == MotionEvent.ACTION_CANCEL) {
					LogUtil.d("minami", "ACTION_CANCEL index=" + index);

				} else if (action == MotionEvent.ACTION_DOWN) {
					LogUtil.d("minami", "ACTION_DOWN index=" + index);

					mCurSectionSelectionIndex = index;
					mListView.setSelection(mAdapter.getSectionTopIndex(
						mCurSectionSelectionIndex));

					for (TextView tv : list) {
						tv.setTextColor(Color.WHITE);
					}

					TextView tv = list.get(mCurSectionSelectionIndex);
					tv.setTextColor(Color.RED);


				} else if (action == MotionEvent.ACTION_OUTSIDE || action == MotionEvent.ACTION_UP) {
					for (TextView tv : list) {
						tv.setTextColor(Color.WHITE);
					}

				} else if (action == MotionEvent.ACTION_MOVE) {
					LogUtil.d("minami", "ACTION_MOVE index=" + index);

					// While dragging, the list scrolls only when the finger enters a different
					// section; the current label is red again on every move.
					if (mCurSectionSelectionIndex != index) {
						mCurSectionSelectionIndex = index;
						mListView.setSelection(mAdapter.getSectionTopIndex(
							mCurSectionSelectionIndex));

						for (TextView tv : list) {
							tv.setTextColor(Color.WHITE);
						}
					}

					TextView tv = list.get(mCurSectionSelectionIndex);
					tv.setTextColor(Color.RED);


				}

				return false;
			}
		});
	}


	private void placeCheckStates() {
		// Builds a flag string such as "1,0,1," with a trailing comma, one flag per row that has
		// "checked". The first rows added since the first load are skipped; for example, 53 rows
		// now against 50 at first skips the first 3 checkable rows. The result is stored in
		// conPlaceCheck.
		int count = mAdapter.getCount();
		int cnt = 0;
		int addedPlaceCount = count - mFirstAdapterCount;
		String isCheck;
		StringBuilder checkPlace = new StringBuilder();
		Object obj;
		for (int i = 0; i < count; i++) {
			obj = mListView.getItemAtPosition(i);
			Map<String, Object> map = (Map<String, Object>) obj;
			if (map.containsKey("checked")) {
				isCheck = "0";
				if ((Boolean)map.get("checked")) {
					isCheck = "1";
				}

				if (cnt >= addedPlaceCount) {
					checkPlace.append(isCheck);
					checkPlace.append(",");
				}

				cnt += 1;
			}
		}

		setValueToSearchParam("conPlaceCheck", checkPlace.toString());
		LogUtil.d("aida", "conPlaceCheck : " + checkPlace.toString());
	}

	// 選択済みの会場コードのチェック状態を復元する
	private void initChecked() {
		// Starts at row 4 and reads mTmpSp.placeCodes directly. A null value leaves every row
		// unchecked.
		int count = mAdapter.getCount();
		String placeCodes = mTmpSp.placeCodes;
		if (placeCodes != null) {
			// "-1" checks every venue row, skipping the search-location and retry marker rows.
			if (placeCodes.equals("-1")) {
				for (int i = 4; i < count; i++) {
					Map<String, Object> map = mAdapter.getItem(i);

					if (map.containsKey("no_near_place")
							|| map.containsKey("search_location")) {
						continue;
					}

					if (map.containsKey("place_cd")) {
						map.put("checked", true);
					}
				}
			} else {
				// Otherwise each listed code checks its row; for example, "12,34" checks the rows
				// whose place_cd is "12" or "34".
				String[] arrayPlaceCodes = placeCodes.split(",");
				for (int i = 4; i < count; i++) {
					Map<String, Object> map = mAdapter.getItem(i);

					if (map.containsKey("place_cd")) {
						String placeCode = map.get("place_cd").toString();
						for (String checkedCode : arrayPlaceCodes) {
							if (placeCode.equals(checkedCode)) {
								map.put("checked", true);
							}
						}
					}
				}
			}
		}
	}

	// 地域or会場の個々のstatusが変わった時
	private void countCheckedPlace() {
		// Finds the last "-1" row (index 0 if none) and counts the checkable rows after it;
		// checkedCnt counts the checked ones. If the counts are equal, including when both are 0,
		// the all-venues row is checked.
		int count = mAdapter.getCount();
		int allPlacePosition = 0;
		int cnt = 0;
		int checkedCnt = 0;
		Object obj;
		Map<String, Object> map;
		
		for (int i = 0; i < count; i++) {
			obj = mListView.getItemAtPosition(i);
			map = (Map<String, Object>) obj;

			// The last "-1" row found wins.
			if (map.containsKey("checked") && map.containsKey("place_cd")) {
				if (map.get("place_cd").equals("-1")) {
					allPlacePosition = i;
				}
			}
		}

		for (int j = allPlacePosition+1; j < count; j++) {
			obj = mListView.getItemAtPosition(j);
			map = (Map<String, Object>) obj;

			if (map.containsKey("checked")) {
				cnt += 1;
				if ((Boolean)map.get("checked")) {
					checkedCnt += 1;
				}
			}
		}

		// 個々がすべてチェック済みなら全会場もチェックする
		if (cnt == checkedCnt) {
			setChecked(allPlacePosition, true);
		} else {
			setChecked(allPlacePosition, false);
		}
	}

		// 	チェックボタンのセット
	private void setChecked(int position, boolean isChecked) {
		// Reads the row through the ListView's adapter; only HashMap rows that already have
		// "checked" change, and each change refreshes the list.
		Map<String, Object> map = new HashMap<String, Object>();
		
		Object obj = mListView.getAdapter().getItem(position);
		if (obj instanceof HashMap<?, ?>) {
			map = (Map<String, Object>) obj;
			if (map.containsKey("checked")) {
				map.put("checked", isChecked);
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	// 全項目をSelectしたり、unSelectしたりする
	private void allChecked(boolean isChecked) {
		Object obj;
		Map<String, Object> map;
		int count = mAdapter.getCount();
		// Starts at row 3; only rows with a "checked" key change.
		for (int i = 3; i < count; i++) {
			obj = mAdapter.getItem(i);
			if (obj instanceof Map<?, ?>) {				
				map = (Map<String, Object>) obj;
				if (map.containsKey("checked")) {
					map.put("checked", isChecked);
				}
			}
		}
	}

	// これから検索する会場をnameでappendする
	private void appendAreaItem() {
		Object obj;
		Map<String, Object> map;
		
		StringBuilder codeArray = new StringBuilder();
		StringBuilder nameArray = new StringBuilder();

		// Both strings are rebuilt from scratch; if nothing is checked, they stay empty.
		place_cd = "";
		place_name = "";

		codeList.clear();
		nameList.clear();

		int count = mAdapter.getCount();
		for (int i = 0; i < count; i++) {
			obj =  mListView.getItemAtPosition(i);
			map = (Map<String, Object>) obj;
			if (map.containsKey("checked") && (Boolean)map.get("checked")) {
				// A checked all-venues row overrides everything: the result is "-1" with that
				// row's name, and the scan stops.
				if (map.containsKey("place_cd") && map.get("place_cd").equals("-1") && map.containsKey("checked") && (Boolean)map.get("checked")) {
					place_cd = map.get("place_cd").toString();
					place_name = map.get("place_nm").toString();
					break;
				}

				String tempCode = map.get("place_cd").toString();
				String tempName = map.get("place_nm").toString();

				// A venue is added only when both its code and its name are new. Near-venue rows
				// are the same maps as their list rows, so they add nothing twice. Example:
				// checked codes 12, 34, 12 give "12,34".
				if (codeList != null && codeList.size() == 0) {
					codeList.add(tempCode);
					nameList.add(tempName);
				} else if(!codeList.contains(tempCode) && !nameList.contains(tempName)) {
					codeList.add(tempCode);
					nameList.add(tempName);
				}
			}
		}

		// The separator is written between items only, so one item gives "12" and none gives "".
		if (!place_cd.equals("-1") && !place_name.equals("全会場")) {
			int cnt = 0;
			int length = codeList.size();
			for(String code: codeList) {
				codeArray.append(code);
				if (cnt != length-1) {
					codeArray.append(",");
				}
				cnt += 1;
			}

			place_cd = codeArray.toString();
			LogUtil.d("aida", "append place_cd : " + place_cd);

			cnt = 0;
			length = nameList.size();
			for(String name: nameList) {
				nameArray.append(name);

				if (cnt != length-1) {
					nameArray.append(",");
				}
				cnt += 1;
			}

			place_name = nameArray.toString();
			LogUtil.d("aida", "append place_nm : " + place_name);
		}
	}

	// SearchFragmentの会場条件の絞り込み部分
	public String getPlaceName() {
		return this.place_name;
	}

	public String getPlaceCode() {
		return this.place_cd;
	}

	/*****************************
	 * 現在地の距離算出系
	 *****************************/
	/**
	 * 表示しなおすたびに現在地を取得
	 */
	@Override
	public void onResume() {
		// Each time the screen shows, the adapter's in-area attribute is reapplied and a new
		// location search starts.
		if (mAdapter != null) {
			mAdapter.setHiddenAttrWithinArea();
			mAdapter.notifyDataSetChanged();
		}

		startSearchLocation();

		super.onResume();
	}

	/**
	 * 位置情報の取得を中止する
	 */
	@Override
	public void onPause() {
		if (mLocationTask != null) {
			// cancel(false) does not interrupt a running background thread; clearing the field
			// lets the next resume start a new task.
			mLocationTask.cancel(false);
			mLocationTask = null;
		}

		super.onPause();
	}

	/**
	 * 位置情報の再検索
	 */
	private void startSearchLocation() {
		// Marks the location as stale and puts the search-location row back until a new fix
		// arrives.
		mCurrentLocationEnabled = false;
		setSearchLocation();

		// A new task is created on each call because an AsyncTask runs only once.
		mLocationTask = new LocationAsyncTask(getAppContext());
		mLocationTask.setListener(this);
		// 他の画面の位置情報取得 (最長60秒) の終了を待たずに並行して実行する
		mLocationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * 距離の算出
	 */
	private void calcDistance() {
		Object obj;
		Map<String, Object> map;
		String strLatitude;
		String strLongitude;
		double latitude;
		double longitude;
		float[] results;

		int count = mAdapter.getCount();
		for (int i = 0; i < count; i++) {
			obj = mAdapter.getItem(i);
			if (obj instanceof HashMap<?, ?>) {
				map = (Map<String, Object>) obj;
				results = new float[3];
				if (map.containsKey("latitude") && map.containsKey("longitude")) {

					strLatitude = map.get("latitude").toString();
					strLongitude = map.get("longitude").toString();

					// Rows with empty coordinates get dist_checked true so the near-venue search
					// skips them. Rows with coordinates but no fix yet get neither key.
					if (strLatitude.length() > 0 && strLongitude.length() > 0) {
						latitude = Double.parseDouble(strLatitude);
						longitude = Double.parseDouble(strLongitude);

						// Distances are computed only when both stored coordinates are positive.
						if (mLatitude > 0 && mLongitude > 0) {
							Location.distanceBetween(mLatitude, mLongitude, latitude, longitude, results);
							// distanceBetween puts meters in results[0], so 12345 m is stored as
							// "12.345". Resetting dist_checked to false makes the row a candidate
							// again.
							map.put("distance", String.valueOf(results[0]/1000.0)); // km単位
							map.put("dist_checked", false);
						}
					} else {
						// 緯度が取得できないものは近い会場の処理から除外する
						map.put("dist_checked", true);
					}
				}
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * 近い会場処理
	 */
	private void getNearPlace() {
		// 一度近い会場のmapを削除
		mAdapter.removeNonNearPlace();

		// 一度現在地のmapを削除
		mAdapter.removeSearchLocation();

		// Earlier marker rows are removed before the nearest venues are picked again.
		mAdapter.removeHiddenAttrWithinArea();

		Map<String, Object> minMap;
		Object obj;
		Map<String, Object> placeMap;
		List<Map<String, Object>> list;
		double minDist;
		int size;
		// 近い順にNEAR_PLACE_MAX件追加
		for (int i = 0; i < NEAR_PLACE_MAX; i++) {
			// Each pass picks the unvisited candidate with the smallest distance and then marks it
			// visited. For example, distances 3.2, 8.0, 1.5 and 20 give 1.5, 3.2 and 8.0 over
			// three passes.
			minDist = Double.MAX_VALUE;
			minMap = new HashMap<String, Object>();

			size = mAdapter.getCount();
			LogUtil.d("", "getNearPlace Count:" + String.valueOf(size));

			for (int j = 0; j < size; j++) {
				obj = mListView.getAdapter().getItem(j);
				if (obj instanceof Map<?, ?>) {
					placeMap = (Map<String, Object>) obj;

					if (placeMap.containsKey("dist_checked")) {
						boolean isCheck = (Boolean) placeMap.get("dist_checked");
						if (!isCheck) {
							double dist = Double.parseDouble(placeMap.get("distance").toString());
							if (dist < minDist) {
								minMap = placeMap;
								minDist = dist;
							}
						}
					}
				}
			}

			// 一度trueにしたものは2度見ないようにする
			minMap.put("dist_checked", true);

			list = mAdapter.getPlaceItem();
			if (list instanceof List) {
				if (minMap.containsKey("place_cd") && !minMap.containsKey("added_nearplace")) {
					minMap.put("added_nearplace", true);
					// Inserts the same map object at rows 5, 6 and 7, so checking a near-venue row
					// checks its regular row too. added_nearplace stops the same map from being
					// inserted again.
					list.add(i+5, minMap);
					LogUtil.d("aida", minMap.toString());
				} else {
					LogUtil.d("aida", "already added near place");
				}
			}
		}
		mAdapter.notifyDataSetChanged();
	}


	private void searchAreaByDistance(double distance) {

		if (distance == 20) {
			TrackEvent.trackEvent("PLACE_SEARCH_WITHIN20");
		} else if (distance == 50) {
			TrackEvent.trackEvent("PLACE_SEARCH_WITHIN50");
		} else if (distance == 100) {
			TrackEvent.trackEvent("PLACE_SEARCH_WITHIN100");
		}

		int count = mAdapter.getCount();
		for (int i = 0; i < count; i++) {
			// Clears every check before applying the radius.
			setChecked(i, false);
		}

		Object obj;
		Map<String, Object> map;
		int msgCnt = 0;
		int addedNearPlaceCnt = 0;
		int size = mListView.getAdapter().getCount();
		for (int i = 0; i < size; i++) {
			obj = mAdapter.getItem(i);
			if (obj instanceof Map<?, ?>) {
				map = (Map<String, Object>) obj;

				if (map.containsKey("distance") && map.containsKey("place_cd")) {
					double dist = Double.parseDouble(map.get("distance").toString());
					// The range is inclusive: a venue at exactly 50.0 km is counted for the 50 km
					// radius.
					if (dist >= 0d && dist <= distance) {
						LogUtil.d("aida", String.format("%.0fキロ圏内 :", distance) + map.get("place_nm") + "(" + String.valueOf(dist) + ")");
						setChecked(i, true);
						msgCnt += 1;

						if (map.containsKey("added_nearplace")) {
							if ((Boolean) map.get("added_nearplace")) {
								addedNearPlaceCnt += 1;
							}
						}
					}
				}
			}
		}

		mAdapter.notifyDataSetChanged();

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(getString(R.string.confirm)).setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		if (msgCnt == 0) {
			builder.setMessage("会場は見つかりませんでした。");
		} else {

			// Near-venue rows are the original maps inserted a second time, so each near venue in
			// range is seen twice; halving removes one copy per venue. Example: 3 venues in range,
			// 2 of them also listed as near, gives msgCnt 5 and a count of 4 halved to 2, so the
			// message shows 3.
			if (addedNearPlaceCnt >= 2) {
				addedNearPlaceCnt = addedNearPlaceCnt / 2;
			}
			builder.setMessage(String.format("%d件の会場が見つかりました。", (msgCnt - addedNearPlaceCnt)));
		}

		builder.show();
	}


	/*********************
	 * SearchParam用
	 *********************/
	public void setValueToSearchParam(String fieldName, Object obj) {
		// getDeclaredField searches only the runtime class itself, not its superclasses. Any
		// failure is printed and the field is left unchanged.
		Field f;
		try {
			f = mTmpSp.getClass().getDeclaredField(fieldName);
			f.setAccessible(true);
			f.set(mTmpSp, obj);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null both on failure and when the field itself holds null.
	 */
	public Object getValueFromSearchParam(String fieldName) {
		Field f;
		try {
			f = mTmpSp.getClass().getDeclaredField(fieldName);
			f.setAccessible(true);
			return f.get(mTmpSp);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		return null;
	}

	/********************
	 * 現在位置位置情報の処理
	********************/
	public interface FinishPlaceSelectListener {
		public void finishPlaceSelect(String placeCode, String placeName);
	}

	@Override
	public void onLocationSuccess(Location location) {
		mLatitude = location.getLatitude();
		mLongitude = location.getLongitude();

		LogUtil.d("aida", String.valueOf(mLatitude) + ", " + String.valueOf(mLongitude));

		// Before the venue list has loaded there is nothing to measure; onLoadFinished does both
		// steps then with this fix.
		if (mAdapter != null) {
			// Distance update and near-venue insertion run as one block on this fragment's
			// monitor.
			synchronized(this) {
				calcDistance();							// 距離の算出
				getNearPlace();							// 近い場所を算出し処理
			}
		}

		// Set after the near-venue step, so distance-row taps work only once the fix has been
		// applied.
		mCurrentLocationEnabled = true;
	}

	@Override
	public void onLocationError() {
		new AlertDialog.Builder(mActivity)
		.setTitle(R.string.confirm)
		.setMessage("現在位置を取得できませんでした。距離範囲指定、最寄りの会場はご利用できません。\n\n位置情報の設定画面を開きます。\nよろしいですか？")
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Opens the system location settings; if no activity handles that intent, nothing
				// happens.
				try{
					Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					mActivity.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// 何もしない
				}
			}
		})
		.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Closing replaces the location rows with a retry row; tapping that row starts a
				// new location search.
				setNonNearPlace();
			}
		})
		.show();
	}

	/**
	 * 近い会場未検索を追加
	 */
	private void setNonNearPlace() {
		// 現在地を削除
		mAdapter.removeSearchLocation();

		// 近い会場を削除
		mAdapter.removeNonNearPlace();

		// 近い会場未検索を追加
		List<Map<String, Object>> list = mAdapter.getPlaceItem();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("no_near_place", "");
		// The retry row takes row 5, the slot where near venues are otherwise inserted.
		list.add(5, map);

		mAdapter.notifyDataSetChanged();
	}

	/**
	 * 現在地検索を追加
	 */
	private void setSearchLocation() {
		// Before the first load there are no rows to change; onLoadFinished shows the near venues
		// once a fix exists.
		if (mAdapter != null) {
			// 現在地を削除
			mAdapter.removeSearchLocation();

			// 近い会場を削除
			mAdapter.removeNonNearPlace();

			// 近い会場の会場数を削除
			mAdapter.removeAddNearPlace();

			// 現在地を追加
			List<Map<String, Object>> list = mAdapter.getPlaceItem();
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("search_location", "");
			// The search-location row takes row 5 while a fix is pending.
			list.add(5, map);

			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * ダイアログ表示
	 * 
	 */
	private void showMessage(String title, String message) {

		// The negative button has a null listener, so tapping it only dismisses the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(title)
		.setMessage(message)
		.setNegativeButton("閉じる", null)
		.show();
	}
}

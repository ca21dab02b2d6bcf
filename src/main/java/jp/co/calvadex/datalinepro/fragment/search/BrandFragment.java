/*
 * Shows the brand list for a search and lets the user pick one brand. The loader callback builds a
 * BrandsAdapter from the brand cursor. It then posts the creation of a vertical strip of section
 * labels beside the list, and touching that strip scrolls the list to the matching header. Tapping
 * a brand row writes the brand's code and name into the SearchParam received under "sp", then
 * opens CarsFragment with that object. The touch listener shares mAdapter, mSectionCount and
 * mCurSectionSelectionIndex with onLoadFinished, so the strip works only after a load has
 * finished.
 */
package jp.co.calvadex.datalinepro.fragment.search;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.calvadex.datalinepro.R;
import jp.co.calvadex.datalinepro.database.AsyncLoader;
import jp.co.calvadex.datalinepro.database.SQLStatement;
import jp.co.calvadex.datalinepro.favoritecond.SearchParam;
import jp.co.calvadex.datalinepro.fragment.BaseFragment;
import jp.co.calvadex.datalinepro.util.LogUtil;

public class BrandFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private ListView mListView;
	private BrandsAdapter mAdapter;
	/**
	 * Section whose label is highlighted; ACTION_MOVE compares against it so the list scrolls only
	 * when the finger enters another section.
	 */
	private int mCurSectionSelectionIndex = 0;
	/**
	 * Search conditions taken from the "sp" argument; the brand choice is written into this same
	 * object, which is then handed on to CarsFragment.
	 */
	private SearchParam mTmpSp;

	/**
	 * Cached from the adapter in onLoadFinished and used as the divisor for both the label height
	 * and the touched section index.
	 */
	private int mSectionCount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
		// fragment.
		setHasOptionsMenu(true);	// メニュー表示有効処理
		getMainActivity().setDrawerIndicatorEnabled(false);
		if(getArguments() != null && getArguments().containsKey("sp")) {
			mTmpSp = (SearchParam) getArguments().getSerializable("sp");
		}
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate (R.layout.brand_fragment, null);
		mListView = (ListView)view.findViewById(R.id.list_view);
		setEvent();		// イベントリスナのセット
		// restartLoader drops any earlier loader with this id, so every new view runs the query
		// again and gets its own onLoadFinished.
		getLoaderManager().restartLoader(SQLStatement.TAG_BRANDS, null, this);
		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		// Clears items that other menu contributors added, so only the action bar home button
		// remains active on this screen.
		menu.clear();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		int itemId = item.getItemId();
		if(itemId == android.R.id.home) {
			// The home button returns to the previous fragment on the back stack instead of
			// opening the drawer.
			getFragmentManager().popBackStack();
			ret = true;
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	private void setActionBar() {
		ActionBar bar = getMainActivity().getActionBar();
		bar.show();
		bar.setDisplayShowTitleEnabled(true);
		bar.setDisplayShowHomeEnabled(true);
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setHomeButtonEnabled(true);
		bar.setTitle(R.string.select_maker);
	}

	/* (非 Javadoc)
	 * @see jp.co.calvadex.datalinepro.fragment.BaseFragment#onCurrentFragment()
	 */
	@Override
	public void onCurrentFragment() {
		// The action bar is set up again each time this fragment becomes current, because other
		// screens may have changed its title and home settings.
		setActionBar();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Receives the id that was passed to restartLoader, TAG_BRANDS, along with the database
		// file name.
		return new AsyncLoader(getAppContext(), id, "Master.dldb", null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The adapter copies every row into its own maps inside its constructor, so the list no
		// longer depends on the cursor afterwards.
		mAdapter = new BrandsAdapter(getAppContext(), data);
		mSectionCount = mAdapter.getSectionCount();

		// Defers building the strip to a later main-thread message, so the container's width and
		// height are read after this callback rather than during it.
		Handler handler = new Handler();
		handler.post(new Runnable() {

			@Override
			public void run() {
				// The view is gone when the screen was left before this ran.
				if (getView() != null) {
					createSectionSelectionView(getView());
				}
			}
		});
		mListView.setAdapter(mAdapter);
		data.close();
		LogUtil.d("dev_a", "BrandFragment.onLoadFinished");
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	private void setEvent() {
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Map<String, Object> map = new HashMap<String, Object> ();

				// Copies the tapped row's entries into a new map, converting each value to a
				// String.
				if ((parent.getAdapter()) instanceof BrandsAdapter) {
					BrandsAdapter adapter = (BrandsAdapter)parent.getAdapter();
					HashMap<String, String> item = (HashMap<String, String>)adapter.getItem(position);
					Iterator<String> it = item.keySet().iterator();
					String key = "";
					String value = "";
					while(it.hasNext()) {
						key = it.next().toString();
						value = item.get(key).toString();
						map.put(key, value);
					}
				}

				/* CarsFragmentへ飛ぶ処理 */
				if (map.containsKey("_id") && map.containsKey(BrandsAdapter.COLUMN_BRAND_NAME)) {
				try {
					Field f;

					// SearchParam's makerCd and makerNm are written by reflection; if a lookup or
					// assignment throws, the stack trace is printed and navigation continues with
					// the old values.
					f = mTmpSp.getClass().getDeclaredField("makerCd");
					f.setAccessible(true);
					f.set(mTmpSp, map.get("_id").toString());

					f = mTmpSp.getClass().getDeclaredField("makerNm");
					f.setAccessible(true);
					f.set(mTmpSp, map.get(BrandsAdapter.COLUMN_BRAND_NAME).toString());

				} catch (NoSuchFieldException e1) {
					e1.printStackTrace();
			    } catch (IllegalAccessException e1) {
			        e1.printStackTrace();
			    } catch (IllegalArgumentException e1) {
			        e1.printStackTrace();
				}

				Fragment curFragment = getFragmentManager().findFragmentById(R.id.fragment_container);
				// Stops a second CarsFragment from being pushed when one already fills the
				// container, for example after a fast double tap.
				if(!(curFragment instanceof CarsFragment)) {
					CarsFragment fragment = new CarsFragment();
					Bundle args = new Bundle();
					args.putString("id", map.get("_id").toString());
					args.putString("brand_name", map.get(BrandsAdapter.COLUMN_BRAND_NAME).toString());
					args.putSerializable("sp", mTmpSp);
					fragment.setArguments(args);
					doTransitFragment(fragment);
				} }
			}
		});
	}

	private void createSectionSelectionView(View view) {
		LinearLayout ll = (LinearLayout) view.findViewById(R.id.section_select_view_container);
		int tvWidth = ll.getWidth();
		// Each label gets an equal share of the height, with the remainder dropped: a 600 px
		// container with 6 sections gives 100 px labels.
		int tvHeight = ll.getHeight() / mSectionCount;

		final List<TextView> list = new ArrayList<TextView>();
		for (int index = 0; index < mSectionCount; index++) {
			// Labels are added in section order, so a label's position in the list matches the
			// index used by getSectionText and getSectionTopIndex.
			TextView tv = new TextView(mActivity.getApplicationContext());
			tv.setTextColor(Color.WHITE);
			tv.setGravity(Gravity.CENTER);
			tv.setLayoutParams(new ViewGroup.LayoutParams(tvWidth, tvHeight));
			tv.setText(mAdapter.getSectionText(index));
			ll.addView(tv);
			list.add(tv);
		}
		// onTouch returns false, so the clickable container's own touch handling also runs; it
		// claims ACTION_DOWN, which keeps the MOVE and UP events of the gesture arriving.
		ll.setClickable(true);

		ll.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int height = v.getHeight();
				int action = event.getAction();
				float ypos = event.getY();
				int y = (int) ypos;
				// Maps touch height to a section: with height 600 and 6 sections, y = 250 gives
				// 250 / 100 = 2. A finger dragged above or below the strip is clamped into the
				// range 0 to count minus 1.
				int index = y / (height / mSectionCount);

				if (index >= mSectionCount) {
					index = mSectionCount - 1;
				}
				if (index < 0) {
					index = 0;
				}

				if(action == MotionEvent.ACTION_CANCEL) {
					LogUtil.d("dev_b", "ACTION_CANCEL index=" + index);
				} else if (action == MotionEvent.ACTION_DOWN) {
					LogUtil.d("dev_b", "ACTION_DOWN index=" + index);
					mCurSectionSelectionIndex = index;
					// Jumps the list so the section's header row is at the top.
					mListView.setSelection(mAdapter.getSectionTopIndex(mCurSectionSelectionIndex));

					for (TextView tv : list) {
						tv.setTextColor(Color.WHITE);
					}

					TextView tv = list.get(mCurSectionSelectionIndex);
					tv.setTextColor(Color.RED);

				}  else if (action == MotionEvent.ACTION_OUTSIDE ||
						action == MotionEvent.ACTION_UP) {
					// Lifting the finger, or touching outside, removes the red highlight from
					// every label.
					for (TextView tv : list) {
						tv.setTextColor(Color.WHITE);
					}
				} else if (action == MotionEvent.ACTION_MOVE) {

					LogUtil.d("dev_b", "ACTION_MOVE index=" + index);
					// The list scrolls only on a change of section, but the current label is
					// painted red on every move event.
					if (mCurSectionSelectionIndex != index) {
						mCurSectionSelectionIndex = index;
						mListView.setSelection(mAdapter.getSectionTopIndex(mCurSectionSelectionIndex));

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
}

package jp.co.calvadex.datalinepro.fragment.config;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.calvadex.datalinepro.AppConfig;
import jp.co.calvadex.datalinepro.R;
import jp.co.calvadex.datalinepro.TrackEvent;
import jp.co.calvadex.datalinepro.fragment.BaseFragment;
import jp.co.calvadex.datalinepro.login.LoginManager;
import jp.co.calvadex.datalinepro.util.LogUtil;

public class ConfigFragment extends BaseFragment {

	/**
	 * Map keys for each row's data; every map gets KEY_TYPE, and every row except logout also gets
	 * KEY_TEXT.
	 */
	private static final String KEY_TYPE            = "type";
	private static final String KEY_TITLE           = "title";
	private static final String KEY_TEXT            = "text";
	/**
	 * Row kinds stored under KEY_TYPE; getView picks which parts of row_config to show from this
	 * value, and isEnabled disables TYPE_SECTION rows.
	 */
	private static final int TYPE_SECTION = 0;
	private static final int TYPE_TEXT = 1;
	private static final int TYPE_TITLE_TEXT = 2;
	private static final int TYPE_SWITCH = 3;
	private static final int TYPE_LOGOUT = 4;

	private ListView mListView;
	private List<Map<String, Object>> mList;
	private ConfigAdapter mAdapter;
	/**
	 * Shared settings object holding the selected cell design; getView reads it and
	 * selectCellDesign writes it.
	 */
	private AppConfig appConfig;

	/**
	 * Number of rows: createListData loops from 0 up to this value and getCount returns it, so it
	 * has to stay one past the last INDEX_ constant.
	 */
	private static final int INDEX_COUNT = 7;

	/**
	 * Fixed list positions; onItemClick and getView compare raw positions against these, so
	 * reordering rows means changing the constants as well as the list.
	 */
	private static final int INDEX_TERMOFUSE = 0;
	private static final int INDEX_COPYRIGHT = 1;
	private static final int INDEX_SECTION_CELL_DESIGN = 2;
	private static final int INDEX_CELL_DESIGN_1 = 3;
	private static final int INDEX_CELL_DESIGN_2 = 4;
	private static final int INDEX_SECTION_LOGOUT = 5;
	private static final int INDEX_LOGOUT = 6;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Required for onCreateOptionsMenu and onOptionsItemSelected to be called for this
		// fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onDestroyView() {
		LoginManager loginManager = LoginManager.getInstance();
		// Detaches the logout listener set in doLogout, whose callbacks pop the back stack through
		// this fragment, before the view is torn down.
		loginManager.setLogoutListener(null);
		super.onDestroyView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		appConfig = AppConfig.getInstance();
		// Initialised before the adapter is created because getView reads the design value for the
		// pattern rows.
		appConfig.init(mActivity);

		// Must run before the adapter is built, since the adapter takes mList as its item list.
		createListData();

		View view = inflater.inflate(R.layout.fragment_config, null);
		mListView = (ListView) view.findViewById(R.id.listview);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View parent,
					int position, long id) {

				// Section rows (positions 2 and 5) are disabled and never arrive here; the footer
				// sits at position 7 and matches no case, so tapping it does nothing.
				switch (position) {
				case INDEX_TERMOFUSE:
					TrackEvent.trackEvent("SETTINGS_TERMOFUSE");
					doTransitFragment(new ConsentFragment());
					break;
				case INDEX_COPYRIGHT:
					TrackEvent.trackEvent("SETTINGS_COPYRIGHT");
					doTransitFragment(new CopyrightFragment());
					break;
				case INDEX_CELL_DESIGN_1:
					TrackEvent.trackEvent("SETTINGS_LAYOUT1");
					selectCellDesign(INDEX_CELL_DESIGN_1);
					break;
				case INDEX_CELL_DESIGN_2:
					TrackEvent.trackEvent("SETTINGS_LAYOUT2");
					selectCellDesign(INDEX_CELL_DESIGN_2);
					break;
				case INDEX_LOGOUT:
					TrackEvent.trackEvent("SETTINGS_LOGOUT");
					confirmLogout();
				}
			}
		});

		// ---フッター追加
		View footerView = inflater.inflate(R.layout.config_footerview, null);
		//受け渡しするViewにアプリバージョンセット
		TextView appVerText = (TextView) footerView.findViewById(R.id.app_ver);
		// If the version can't be read, getAppVersion returns an empty string and the footer shows
		// only the prefix.
		appVerText.setText("Apps Version " + getAppVersion());
		// The footer is added before setAdapter, which older ListView versions require.
		mListView.addFooterView(footerView);

		mAdapter = new ConfigAdapter(mList);
		mListView.setAdapter(mAdapter);

		setActionBar();

		return view;
	}

	private void createListData() {

		mList = new ArrayList<Map<String, Object>>();

		// Builds one map per position in order, so the list index equals the INDEX_ constant; for
		// example, i = 3 produces the first pattern row.
		for (int i = INDEX_TERMOFUSE; i < INDEX_COUNT; i++) {
			Map<String, Object> map = new HashMap<String, Object>();

			switch (i) {
			case INDEX_TERMOFUSE:
				map.put(KEY_TYPE, TYPE_TEXT);
				map.put(KEY_TEXT, " " + getString(R.string.term_of_use));
				break;

			case INDEX_COPYRIGHT:
				map.put(KEY_TYPE, TYPE_TEXT);
				map.put(KEY_TEXT, " " + getString(R.string.copyright));
				break;

			case INDEX_SECTION_CELL_DESIGN:
				map.put(KEY_TYPE, TYPE_SECTION);
				map.put(KEY_TEXT, getString(R.string.config_cell_design));
				break;

			case INDEX_CELL_DESIGN_1:
				map.put(KEY_TYPE, TYPE_SWITCH);
				map.put(KEY_TEXT, "レイアウトパターン①");
				break;

			case INDEX_CELL_DESIGN_2:
				map.put(KEY_TYPE, TYPE_SWITCH);
				map.put(KEY_TEXT, "レイアウトパターン②");
				break;

			case INDEX_SECTION_LOGOUT:
				map.put(KEY_TYPE, TYPE_SECTION);
				// Empty header text: the row still shows the section strip and its margin, serving
				// as a spacer above the logout row.
				map.put(KEY_TEXT, "");
				break;

			case INDEX_LOGOUT:
				// The logout row carries no text; its label comes from the tv_logout view in the
				// layout.
				map.put(KEY_TYPE, TYPE_LOGOUT);
				break;

			}

			mList.add(map);
		}
	}

	/**
	 * アプリバージョンを取得する
	 * @return バージョン名（取得できない場合は空文字）
	 */
	private String getAppVersion(){

		PackageManager packageManager = null;

		String appVer = "";

		// GetPackageManager
		if (getAppContext() != null) {
			// The context may be null when the fragment is detached; in that case, and on
			// NameNotFoundException, the empty string set above is returned.
			try {
				packageManager = getAppContext().getPackageManager();
				PackageInfo packInfo = packageManager.getPackageInfo(
						getAppContext().getPackageName(), PackageManager.GET_ACTIVITIES);
				appVer = packInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}
		}

		return appVer;
	}

	//Fragment will be shown.
	@Override
	public void onCurrentFragment() {
		// Runs each time the fragment comes back to the front, so the action bar is reset from
		// whatever the previous screen set, and AppConfig is re-initialised before rows redraw.
		setActionBar();

		appConfig = AppConfig.getInstance();
		appConfig.init(mActivity);
	}

	/**
	 * Adapter over the row maps; every row uses the same row_config layout, and getView toggles
	 * its groups by row type.
	 */
	private class ConfigAdapter extends BaseAdapter {

		LayoutInflater mInflater;
		List<Map<String, Object>> mItems;

		public ConfigAdapter(List<Map<String, Object>> list) {
			mItems = list;
			if (getAppContext() != null){
				// The inflater is fetched only when a context exists; getView relies on it having
				// been set.
				mInflater = (LayoutInflater) getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Returning false makes ListView ask isEnabled for each row, which is how section
			// headers become unclickable.
			return false;
		}

		@Override
		public boolean isEnabled(int position) {

			Map<String, Object> map = mList.get(position);
			int type = (Integer) map.get(KEY_TYPE);
			if(type == TYPE_SECTION){
				return false;
			}
			else{
				return true;
			}
		}

		@Override
		public int getCount() {
			// Fixed at INDEX_COUNT rather than the list size, so the list must hold at least that
			// many maps.
			return INDEX_COUNT;
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// New rows are inflated once and their subviews cached in a ViewHolder on the tag;
			// recycled rows reuse the cached lookups.
			if (convertView == null) {
				convertView = mInflater.
						inflate(R.layout.row_config, null);

				holder = new ViewHolder();
				holder.llSection = (LinearLayout) convertView.findViewById(R.id.ll_section);
				holder.tvMargin = (TextView) convertView.findViewById(R.id.section_margin);
				holder.tvSection = (TextView) convertView.findViewById(R.id.section_title);
				holder.tvTextOnly = (TextView) convertView.findViewById(R.id.tv_text_only);
				holder.llTitleText = (LinearLayout) convertView.findViewById(R.id.title_text_layout);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
				holder.tvText = (TextView) convertView.findViewById(R.id.tv_text);
				holder.llSwitch = (LinearLayout) convertView.findViewById(R.id.switch_layout);
				holder.checkedTextView = (TextView) convertView.findViewById(R.id.checkedTextView1);
				holder.ivOff = (ImageView) convertView.findViewById(R.id.imageview_off);
				holder.ivOn = (ImageView) convertView.findViewById(R.id.imageview_on);
				holder.tvTextLogout = (TextView) convertView.findViewById(R.id.tv_logout);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}

			Map<String, Object> map = mList.get(position);

			int type = (Integer) map.get(KEY_TYPE);

			// Each branch sets the visibility of every group because a recycled view may still
			// show the parts of the last row type it displayed.
			if(type == TYPE_SECTION){
				holder.llSection.setVisibility(View.VISIBLE);
				// The top margin is hidden only for a header at position 0; the current headers
				// are at 2 and 5, so both show it.
				if(position != 0){
					holder.tvMargin.setVisibility(View.VISIBLE);
				}
				else{
					holder.tvMargin.setVisibility(View.GONE);
				}
				holder.tvSection.setVisibility(View.VISIBLE);
				holder.tvTextOnly.setVisibility(View.GONE);
				holder.llTitleText.setVisibility(View.GONE);
				holder.tvTextLogout.setVisibility(View.GONE);
				holder.llSwitch.setVisibility(View.GONE);
				holder.tvSection.setText(map.get(KEY_TEXT).toString());
			}
			else if(type == TYPE_TEXT){
				holder.llSection.setVisibility(View.GONE);
				holder.tvTextOnly.setVisibility(View.VISIBLE);
				holder.llTitleText.setVisibility(View.GONE);
				holder.tvTextLogout.setVisibility(View.GONE);
				holder.llSwitch.setVisibility(View.GONE);
				// Adds a second leading space on top of the one createListData already put in, and
				// clears any compound drawable.
				holder.tvTextOnly.setText(" " + map.get(KEY_TEXT).toString());
				holder.tvTextOnly.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
			else if(type == TYPE_TITLE_TEXT){
				holder.llSection.setVisibility(View.GONE);
				holder.tvTextOnly.setVisibility(View.GONE);
				holder.llTitleText.setVisibility(View.VISIBLE);
				holder.tvTextLogout.setVisibility(View.GONE);
				holder.llSwitch.setVisibility(View.GONE);
				holder.tvTitle.setText(map.get(KEY_TITLE).toString());
				holder.tvText.setText(map.get(KEY_TEXT).toString());
			}
			else if(type == TYPE_SWITCH){
				holder.llSection.setVisibility(View.GONE);
				holder.tvTextOnly.setVisibility(View.GONE);
				holder.llTitleText.setVisibility(View.GONE);
				holder.tvTextLogout.setVisibility(View.GONE);
				holder.llSwitch.setVisibility(View.VISIBLE);
				holder.checkedTextView.setText(map.get(KEY_TEXT).toString());

				// Color filter for the check indicator drawable.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {

					// Before Jelly Bean, tints the theme's multiple-choice indicator drawable blue
					// using SRC_IN, then recycles the TypedArray.
					int[] attrs = new int[] { android.R.attr.listChoiceIndicatorMultiple };
					TypedArray typedArray = getAppContext().getTheme().obtainStyledAttributes(attrs);
					Drawable currentDrawable = typedArray.getDrawable(0);
					currentDrawable.setColorFilter(
							getAppContext().getResources().getColor(R.color.blue),
							PorterDuff.Mode.SRC_IN);

					typedArray.recycle();
				}

				// Design 0 marks the first pattern row as on and design 1 the second; for example,
				// with design 1, row 3 shows ivOff and row 4 shows ivOn.
				if (position == INDEX_CELL_DESIGN_1) {

					if (appConfig.getDesign() == 0) {
						holder.ivOn.setVisibility(View.VISIBLE);
						holder.ivOff.setVisibility(View.GONE);
					} else {
						holder.ivOn.setVisibility(View.GONE);
						holder.ivOff.setVisibility(View.VISIBLE);
					}

				} else if (position == INDEX_CELL_DESIGN_2) {

					if (appConfig.getDesign() == 1) {
						holder.ivOn.setVisibility(View.VISIBLE);
						holder.ivOff.setVisibility(View.GONE);
					} else {
						holder.ivOn.setVisibility(View.GONE);
						holder.ivOff.setVisibility(View.VISIBLE);
					}
				}
			}
			else if(type == TYPE_LOGOUT){
				holder.llSection.setVisibility(View.GONE);
				holder.tvTextOnly.setVisibility(View.GONE);
				holder.llTitleText.setVisibility(View.GONE);
				holder.tvTextLogout.setVisibility(View.VISIBLE);
				holder.llSwitch.setVisibility(View.GONE);
			}

			return convertView;
		}

	}

	/**
	 * Cached subviews of one row_config row, stored as the row view's tag.
	 */
	private class ViewHolder {
		LinearLayout llSection;
		TextView tvMargin;
		TextView tvSection;
		TextView tvTextOnly;
		LinearLayout llTitleText;
		TextView tvTitle;
		TextView tvText;
		LinearLayout llSwitch;
		TextView checkedTextView;
		ImageView ivOn;
		ImageView ivOff;
		TextView tvTextLogout;
	}

	private void setActionBar() {

		// Gives the shared action bar this screen's title and an up arrow, and turns off the
		// drawer indicator so the home button acts as back.
		ActionBar actionBar = getActivity().getActionBar();

		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);

		actionBar.setTitle(R.string.setting_and_info);
		actionBar.setSubtitle(null);

		actionBar.setDisplayHomeAsUpEnabled(true);

		getMainActivity().setDrawerIndicatorEnabled(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// 上UI の処理
		boolean result = true;
		switch (item.getItemId()) {
			// 左上の戻るボタン押下
			case android.R.id.home:
				// The up arrow pops one back-stack entry, returning to the previous screen; the
				// true result marks the event as handled.
				getFragmentManager().popBackStack();
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Removes any menu items added by the activity or other fragments, so this screen's action
		// bar shows none of them.
		menu.clear();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	private void selectCellDesign(int itemPosition) {
		// Maps row position to design value: row 3 becomes 0 and row 4 becomes 1; any other
		// position keeps 0.
		int design = 0;

		switch (itemPosition) {
		case INDEX_CELL_DESIGN_1:
			design = 0;
			break;
		case INDEX_CELL_DESIGN_2:
			design = 1;
			break;
		}

		appConfig.setDesign(design);

		// Redraws the rows so getView moves the on/off indicators to the new choice.
		mAdapter.notifyDataSetChanged();
	}

	private void confirmLogout() {
		// ログアウト確認ダイアログ

		AlertDialog.Builder builder= new AlertDialog.Builder(mActivity);

		// The positive button runs doLogout; the negative button has no listener, so the dialog
		// simply closes.
		builder.setTitle("確認");
		builder.setMessage("ログアウトしてもよろしいですか？");
		builder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ConfigFragment.this.doLogout();
			}
		});
		builder.setNegativeButton("いいえ", null);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void doLogout() {

		LoginManager loginManager = LoginManager.getInstance();

		// The listener is set before logout() so a result reported during the call is not missed;
		// success and failure both end on the login screen.
		loginManager.setLogoutListener(new LoginManager.LogoutListener() {

			//ログアウト成功時
			@Override
			public void onLogoutSuccess() {
				LogUtil.d("devlog","onLogoutSuccess");
				// ログイン画面にする
				popToLoginFragment();
			}

			//ログアウト失敗時
			@Override
			public void onLogoutError( int errorCode) {
				LogUtil.d("devlog","onLogoutError errorCode="+errorCode);

				// 他のエラーの時もログイン画面にする
				popToLoginFragment();

			}

		});
		loginManager.logout();

	}

	private void popToLoginFragment() {
		// バックスタックをすべてポップしてlogin画面にする
		FragmentManager fm = getFragmentManager();
		// Popping inclusively to the first entry's id clears the whole back stack; with no entries
		// or no manager, nothing happens.
		if(fm != null && fm.getBackStackEntryCount() > 0) {
			int id = fm.getBackStackEntryAt(0).getId();
			fm.popBackStack(id,FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	/**
	 * Stores the clicked dialog item index directly as the design value; for example, item 1 sets
	 * design 1.
	 */
	DialogInterface.OnClickListener itemListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {

			appConfig.setDesign(which);
			LogUtil.d("cfglog", "radio" + which);

		}
	};

	DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {

			switch (which) {

			case DialogInterface.BUTTON_NEGATIVE:

				dialog.cancel();
				break;

			case DialogInterface.BUTTON_POSITIVE:

				// On confirm, the checked item position in the dialog's list becomes the design,
				// then the row data is rebuilt and the adapter notified.
				ListView listView = ((AlertDialog) dialog).getListView();
				int item = listView.getCheckedItemPosition();

				appConfig.setDesign(item);
				dialog.dismiss();

				// listView作り直し
				createListData();
				mAdapter.notifyDataSetChanged();

				break;

			default:

				break;
			}

		}
	};
}

/*
 * Hosts every screen as a Fragment stacked in fragment_container, starting from a LoginFragment,
 * with a drawer that lists NoticeManager's posts followed by four fixed menu entries.
 * transitFragment hides the visible screen and adds the new one on the back stack. Each back-stack
 * change calls onCurrentFragment on the visible BaseFragment so it can restore its own action bar.
 * A back press closes the drawer first, then goes to the fragment, then to the stack. Four popup
 * managers show update popups anchored on the container and tied to the TopFragment given to
 * setTop; all of them are dismissed on destroy and on a ticket error.
 */
package jp.co.calvadex.datalinepro;

import java.io.File;
import java.util.List;
import java.util.Map;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import jp.co.calvadex.datalinepro.favoritecond.SearchParamManager;
import jp.co.calvadex.datalinepro.fragment.BaseFragment;
import jp.co.calvadex.datalinepro.fragment.SpeedTestFragment;
import jp.co.calvadex.datalinepro.fragment.bookmark.BookmarkFragment;
import jp.co.calvadex.datalinepro.fragment.config.ConfigFragment;
import jp.co.calvadex.datalinepro.fragment.login.LoginFragment;
import jp.co.calvadex.datalinepro.fragment.top.TopFragment;
import jp.co.calvadex.datalinepro.login.LoginManager;
import jp.co.calvadex.datalinepro.notice.NoticeManager;
import jp.co.calvadex.datalinepro.popup.AllUpdatePopupManager;
import jp.co.calvadex.datalinepro.popup.DailyUpdatePopupManager;
import jp.co.calvadex.datalinepro.popup.MasterUpdatePopupManager;
import jp.co.calvadex.datalinepro.popup.UrgentUpdatePopupManager;

/**
 * 唯一の Activity。Fragment を fragment_container に重ね、ドロワーにお知らせとメニューを出す。
 */
public class MainActivity extends Activity {

    /** ドロワーのメニュー (お知らせの後に並ぶ) */
    private static final String[] MENU = { "ブックマーク", "設定", "データ更新", "スピードテスト" };

    public DrawerLayout mDrawer;

    private ListView mDrawerListView;

    private ActionBarDrawerToggle mDrawerToggle;

    private TopFragment mTop;

    /**
     * Reads NoticeManager on every call, so the rows follow whatever posts are loaded at the time
     * the list asks.
     */
    private final BaseAdapter mDrawerAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // Notices come first and the menu after, e.g. 2 posts give 6 rows: positions 0–1 are
            // posts and 2–5 are menu entries.
            return getPosts().size() + MENU.length;
        }

        @Override
        public Object getItem(int position) {
            int notices = getPosts().size();
            // With 2 notices, position 3 gives MENU[3 - 2] = MENU[1], "設定".
            return position < notices ? getPosts().get(position) : MENU[position - notices];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // simple_list_item_1's root is a TextView, so both a recycled row and a fresh one can
            // be cast.
            TextView view = (TextView) (convertView != null ? convertView : getLayoutInflater()
                    .inflate(android.R.layout.simple_list_item_1, parent, false));
            Object item = getItem(position);
            if (item instanceof Map) {
                // The read state is one flag for all posts, so either every notice row shows the
                // mark or none does.
                String mark = AppConfig.getInstance().getIsNoticeRead() ? "" : "● ";
                view.setText(mark + "お知らせ: " + ((Map<?, ?>) item).get("title"));
            } else {
                view.setText(item.toString());
            }
            return view;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Runs before the drawer or any fragment reads settings; without it every AppConfig getter
        // would return its default.
        AppConfig.getInstance().init(this);

        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerListView = (ListView) findViewById(R.id.drawer_list);
        mDrawerListView.setAdapter(mDrawerAdapter);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the item rather than the position, so menu matching works however many
                // notices come before the menu.
                onDrawerItemClick(mDrawerAdapter.getItem(position));
            }
        });

        // The toggle drives the drawer icon in the action bar and is also the drawer listener, so
        // opening the drawer runs onDrawerOpened below.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawer, android.R.drawable.ic_menu_sort_by_size,
                R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // お知らせを見たので既読にし、Top のバッジに反映する (未読から変わった時だけ)
                if (!getPosts().isEmpty() && !AppConfig.getInstance().getIsNoticeRead()) {
                    AppConfig.getInstance().setIsNoticeRead(true);
                    BaseFragment current = getCurrentFragment();
                    if (current instanceof TopFragment) {
                        current.onCurrentFragment();
                    }
                }
                // Refreshes the rows on every open, clearing the ● mark and showing posts loaded
                // since the last open.
                mDrawerAdapter.notifyDataSetChanged();
            }
        };
        mDrawer.setDrawerListener(mDrawerToggle);
        // Makes the home button clickable; onOptionsItemSelected decides whether it opens the
        // drawer or goes back.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        // The screen below is only hidden, so popping back does not recreate its view; this
        // listener is what tells it that it is visible again.
        getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                BaseFragment current = getCurrentFragment();
                // Skips a fragment whose view is not created yet, since onCurrentFragment may
                // touch it.
                if (current != null && current.getView() != null) {
                    current.onCurrentFragment();
                }
            }
        });

        // On recreation the FragmentManager restores the existing fragments, so adding
        // LoginFragment again would stack a second one.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new LoginFragment(), "LoginFragment").commit();
        }

        // Starts notice loading on each creation; the drawer picks the posts up through getPosts.
        NoticeManager.getInstance().loadNotice(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the indicator after state restore, so it matches whether the drawer is open.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        // Closes any update popup shown over this Activity before it is destroyed.
        AllUpdatePopupManager.getInstance().dismissPopupWindow();
        MasterUpdatePopupManager.getInstance().dismissPopupWindow();
        DailyUpdatePopupManager.getInstance().dismissPopupWindow();
        UrgentUpdatePopupManager.getInstance().dismissPopupWindow();
        super.onDestroy();
    }

    private List<Map<String, Object>> getPosts() {
        return NoticeManager.getInstance().getPosts();
    }

    private BaseFragment getCurrentFragment() {
        Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_container);
        // Returns null when the container is empty or holds a fragment that is not a BaseFragment.
        return fragment instanceof BaseFragment ? (BaseFragment) fragment : null;
    }

    private void onDrawerItemClick(Object item) {
        // The drawer closes on any click, including notice rows, which match no menu entry and do
        // nothing else.
        mDrawer.closeDrawer(Gravity.START);
        if (MENU[0].equals(item)) {
            transitFragment(new BookmarkFragment());
        } else if (MENU[1].equals(item)) {
            transitFragment(new ConfigFragment());
        } else if (MENU[2].equals(item)) {
            // データが無ければ日次更新ではなく、Top と同じく全データのダウンロードを勧める
            if (isDatabasesExist()) {
                showDailyUpdate();
            } else {
                // Delegates to the TopFragment registered through setTop.
                mTop.confirmInitialDatadownload();
            }
        } else if (MENU[3].equals(item)) {
            transitFragment(new SpeedTestFragment());
        }
    }

    /**
     * 画面を重ねて遷移する。タグとバックスタック名はクラス名。
     * 下の画面は隠すだけなので、戻った時に View は作り直されない。
     */
    public void transitFragment(BaseFragment fragment) {
        // The simple class name is both the tag and the back-stack name, so two screens of one
        // class share a name.
        String name = fragment.getClass().getSimpleName();
        FragmentManager fm = getFragmentManager();
        // 新しい画面は戻る矢印にし、前の画面のカスタムビューを外してタイトルを見せる
        // (Top・検索などは自分でドロワーのアイコンとカスタムビューに戻す)
        setDrawerIndicatorEnabled(false);
        getActionBar().setDisplayShowCustomEnabled(false);
        // The hidden screen keeps its view and state; popping the entry reverses both the hide and
        // the add.
        fm.beginTransaction()
                .hide(fm.findFragmentById(R.id.fragment_container))
                .add(R.id.fragment_container, fragment, name)
                .addToBackStack(name)
                .commit();
    }

    /** ドロワーのアイコン (true) と戻る矢印 (false) の切り替え */
    public void setDrawerIndicatorEnabled(boolean enabled) {
        mDrawerToggle.setDrawerIndicatorEnabled(enabled);
        // The drawer is locked closed while the back arrow shows, so it cannot be swiped open on
        // sub-screens.
        mDrawer.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When the arrow is showing, the toggle is skipped and the home press goes on to the
        // framework, which offers it to fragments and then calls onNavigateUp.
        if (mDrawerToggle.isDrawerIndicatorEnabled() && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** 画面側で処理されなかった戻る矢印は一つ前の画面に戻す */
    @Override
    public boolean onNavigateUp() {
        // Returning true marks up navigation as handled, so the Activity is not finished; with an
        // empty stack the pop does nothing.
        getFragmentManager().popBackStack();
        return true;
    }

    @Override
    public void onBackPressed() {
        if (mDrawer.isDrawerOpen(Gravity.START)) {
            mDrawer.closeDrawer(Gravity.START);
            return;
        }
        BaseFragment current = getCurrentFragment();
        // true means the fragment has handled the key itself, e.g. by closing something of its
        // own.
        if (current != null && current.dispatchBackKeyEvent()) {
            return;
        }
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            // Only when no screen is stacked does back reach the Activity, which then finishes.
            super.onBackPressed();
        }
    }

    /** -1: 未接続 0: Wi-Fi 以外 1: Wi-Fi */
    public int checkNetwork() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return -1;
        }
        // Any connected network that is not Wi-Fi, e.g. mobile data, gives 0.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 0;
    }

    /** オークションとマスタのデータベースが両方ある */
    public boolean isDatabasesExist() {
        // Both database files must be in the app's databases directory; if either is missing, the
        // data counts as absent.
        String dir = getApplicationInfo().dataDir + "/databases/";
        return new File(dir + "Auction.dldb").exists() && new File(dir + "Master.dldb").exists();
    }

    public void setTop(TopFragment top) {
        mTop = top;
    }

    private View getAnchor() {
        return findViewById(R.id.fragment_container);
    }

    public void showALLUpdate() {
        // init runs before every show, so the manager always gets the current anchor and
        // TopFragment.
        AllUpdatePopupManager.getInstance().init(this, getAnchor(), mTop);
        AllUpdatePopupManager.getInstance().showPopUp();
    }

    public void showMasterUpdate() {
        MasterUpdatePopupManager.getInstance().init(this, getAnchor(), mTop);
        MasterUpdatePopupManager.getInstance().showPopUp();
    }

    public void showUrgentUpdate() {
        UrgentUpdatePopupManager.getInstance().init(this, getAnchor(), mTop);
        UrgentUpdatePopupManager.getInstance().showPopUp();
    }

    public void showDailyUpdate() {
        // Uses the last auction update time from a separate preferences file; it stays -1 when
        // none is stored.
        long dateTime = getSharedPreferences("downloaded_datetime", MODE_PRIVATE)
                .getLong("auction_update_datetime", -1);
        DailyUpdatePopupManager.getInstance().init(this, getAnchor(), dateTime, mTop);
        DailyUpdatePopupManager.getInstance().showPopUp();
    }

    /** チケットが無効: ログアウトしてログイン画面に戻す */
    public void onCheckTicketError(int errorCode) {
        // Closes the update popups before the dialog so that none remains open over it.
        AllUpdatePopupManager.getInstance().dismissPopupWindow();
        MasterUpdatePopupManager.getInstance().dismissPopupWindow();
        DailyUpdatePopupManager.getInstance().dismissPopupWindow();
        UrgentUpdatePopupManager.getInstance().dismissPopupWindow();

        new AlertDialog.Builder(this)
                .setMessage(R.string.ticket_error_message)
                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Logs out and clears the current search conditions before the screens are
                        // popped.
                        LoginManager.getInstance().logout();
                        SearchParamManager.sharedManager().nowParam.clear();
                        FragmentManager fm = getFragmentManager();
                        if (fm.getBackStackEntryCount() > 0) {
                            // Pops to the first entry inclusive, so every screen pushed by
                            // transitFragment goes and only fragments added without the back
                            // stack, such as the LoginFragment from onCreate, remain.
                            fm.popBackStack(fm.getBackStackEntryAt(0).getId(),
                                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        }
                    }
                })
                .show();
    }
}

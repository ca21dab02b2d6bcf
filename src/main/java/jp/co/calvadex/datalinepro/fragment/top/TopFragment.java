/*
 * Shows the auction search results for the current search condition as a paged list, and drives
 * the sort sheet, favorite-condition and bookmark registration, the action bar title and badge,
 * and the startup checks for data downloads. All search state lives in the shared SearchParam held
 * by SearchParamManager, which getValue and setValue read and write by field name, so this screen
 * and the search screen see the same values. A TAG_AUCTION loader feeds rows into a TopAdapter in
 * onLoadFinished; the adapter then calls finishInitialLoaded or finishAddLoaded, which attach the
 * list, register scroll paging, apply venue-distance sorting and destroy the loader. Venue sorts
 * first run a TAG_NARROW_PLACE load to compute distances from the device location, and then reload
 * the auctions. Row counting, the update-count request and the urgent-update check run on plain
 * threads and post UI changes back with runOnUiThread.
 */
package jp.co.calvadex.datalinepro.fragment.top;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Xml;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.calvadex.datalinepro.AppConfig;
import jp.co.calvadex.datalinepro.R;
import jp.co.calvadex.datalinepro.TrackEvent;
import jp.co.calvadex.datalinepro.bookmark.BookmarkManager;
import jp.co.calvadex.datalinepro.database.AsyncLoader;
import jp.co.calvadex.datalinepro.database.DbOpenHelper;
import jp.co.calvadex.datalinepro.database.SQLStatement;
import jp.co.calvadex.datalinepro.favoritecond.FavoriteCondManager;
import jp.co.calvadex.datalinepro.favoritecond.SearchParam;
import jp.co.calvadex.datalinepro.favoritecond.SearchParamManager;
import jp.co.calvadex.datalinepro.fragment.BaseFragment;
import jp.co.calvadex.datalinepro.fragment.search.SearchFragment;
import jp.co.calvadex.datalinepro.notice.NoticeManager;
import jp.co.calvadex.datalinepro.popup.ReLoadTopListener;
import jp.co.calvadex.datalinepro.util.LocationAsyncTask;
import jp.co.calvadex.datalinepro.util.LogUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Acts as the loader callbacks for its three loader IDs, as the TopAdapter listener that hears
 * when loading completes, and as the location task listener; reLoadTop is the ReLoadTopListener
 * entry point that refills the list.
 */
public class TopFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, ReLoadTopListener,
        TopAdapter.TopAdapterListener,LocationAsyncTask.LocationAsyncTaskListener {

    /**
     * Null until the first TAG_AUCTION load that is not a page append. A fresh load replaces it
     * with a new TopAdapter, while page loads append to the existing one through addItems.
     */
    private TopAdapter mAdapter;
    /**
     * Column header row for the list; visible only when the design setting is 0 and hidden for any
     * other design.
     */
    private TableLayout table;
    private ListView mListView;
    /**
     * Row limit for scroll paging: the scroll listener stops requesting more once the list's item
     * total reaches it. Written by countAuctionData on a worker thread and never set above
     * MAX_DISP_NUM.
     */
    private int mDataCount;
    /**
     * Cap on the rows the list pages up to, and also the fallback limit when counting fails or
     * when no search has run yet (isFirst true).
     */
    public static final int MAX_DISP_NUM = 5000;
    private TextView mTvTitle;

    /**
     * Design value at the last refresh, paired with the one saved at construction or in onPause;
     * onCurrentFragment and masterPopUpDismiss compare the two so that rows are rebound and the
     * header toggled only when the design changed while this screen was away.
     */
    private int mCurrentDesign;
    private int mSavedDesign;
    /**
     * The same pairing for the notice read flag: a difference triggers a redraw of the drawer's
     * notice list, after which the saved value is brought up to date.
     */
    private boolean mCurrentReadNotice;
    private boolean mSavedReadNotice;
    /**
     * Venue rows from the last TAG_NARROW_PLACE load. Each is a map with area_cd, place_cd,
     * place_nm, latitude and longitude as strings, plus distance_venue and dist_checked added by
     * calcDistance; initSort matches them to list rows by place_nm.
     */
    List<Map<String, Object>> mPlaceItems = new ArrayList<Map<String, Object>>();
    /**
     * Device position, -1 until onLocationSuccess stores a fix. startSearchLocation resets both
     * values to -1, so venue sorting is unavailable while a lookup is pending.
     */
    private double mLongitude;
    private double mLatitude;

    /**
     * Paging guard, set before reloadData on scroll and cleared in finishInitialLoaded and
     * finishAddLoaded. Scrolling cannot start another page load until the current one reports
     * back.
     */
    boolean isLoading;
    /**
     * Furthest first-visible row reached by scrolling, and that row's top offset in pixels; the
     * scroll listener only ever raises mBeforePosition.
     */
    int mBeforePosition;
    int mBeforeOffset;
    /**
     * Auction count returned by the update API, added to the unread-notice count for the action
     * bar badge; stays 0 until a request succeeds.
     */
    private int mAuctionCount;

    /**
     * Blocking dialog shown while the search button runs the urgent-update check.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Blocking spinner for list loads and sorts. It is dismissed and cleared by the finish
     * callbacks or the load error paths, or cancelled in onDestroyView; each new show overwrites
     * the reference.
     */
    private ProgressDialog mSpinnerDialog;
    private Button mBtnSearch;
    private Button mBtnFavorite;
    private Button mBtnSort;

    /**
     * Debounce for the bottom buttons and menu actions. It is set when an action starts and
     * cleared when that action's dialog is dismissed, when the urgent check finishes, or when this
     * screen becomes current again, so a double tap cannot open two dialogs or start two
     * navigations.
     */
    private boolean mIsBottomButtonPress;
    /**
     * True between onCurrentFragment and onPause; reLoadTop uses it to choose between opening the
     * search screen and reloading in place.
     */
    private boolean mIsCurrent;

    /**
     * Brand and car names from the TAG_MAKER_NAME load. They are used for the title and for
     * bookmarks when the search was made through the form (selectSeg other than 0), and stay null
     * until that load returns a row.
     */
    private String mMakerNm;
    private String mCarNm;
    
    /**
     * Set once the delayed master-update popup has been shown, so later onCurrentFragment calls do
     * not schedule it again; masterPopUpDismiss clears it.
     */
    private boolean mMasterDownloadPopupWake;

    private LocationAsyncTask mLocationTask;
    
    /**
     * The ordinal of each constant is the value stored in SearchParam as checkFlg and compared in
     * openSortMenu, so inserting or reordering constants changes the meaning of values already
     * stored.
     */
    enum Order {
        // 並べ替え順
        ORDER_NOMAL, // 標準順
        ORDER_PRICE_DESC, // 価格高い順
        ORDER_PRICE_ASC, // 価格安い順
        ORDER_DISTANCE_ASC, // 距離近い順
        ORDER_DISTANCE_DESC, // 距離遠い順
        ORDER_VALUE_DESC, // 評価高い順
        ORDER_VALUE_ASC, // 評価安い順
        ORDER_DATE_DESC, // 開催日新しい順
        ORDER_DATE_ASC, // 開催日古い順
        ORDER_PLACE_ASC, // 会場近い順
        ORDER_PLACE_DESC // 会場遠い順
    };

    /**
     * Captures the design and notice-read state at construction as the baseline for the first
     * change check. Location starts at the -1 no-fix marker and the paging counters at zero.
     */
    public TopFragment() {
        mSavedDesign = AppConfig.getInstance().getDesign();
        mSavedReadNotice = AppConfig.getInstance().getIsNoticeRead();
        mLongitude = -1.0f;
        mLatitude = -1.0f;
        isLoading = false;
        mBeforePosition = 0;
        mBeforeOffset = 0;
        mAuctionCount = 0;

        mIsBottomButtonPress = false;
        mIsCurrent = false;
        
        mMasterDownloadPopupWake = false;
    }

    /**
     * Registers this fragment as the activity's top screen and initializes AppConfig with the
     * activity before any view is built, since onCreateView reads the design setting from it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        getMainActivity().setDrawerIndicatorEnabled(true);
        
        getMainActivity().setTop(this);

        AppConfig.getInstance().init(getActivity());
    }

    /**
     * The order of steps matters. mListView must be found before setEventBookmark hooks item
     * clicks, and setBottomButtonEvent must assign the three buttons before setSwipeEvent attaches
     * touch listeners to them, or that call would hit null buttons. The initial auction load
     * starts only when both database files exist and the master-download flag is set; otherwise
     * the list stays empty until onCurrentFragment prompts for data.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_top, null);
        
        mListView = (ListView) view.findViewById(R.id.listview);
        setEventBookmark();
        table = (TableLayout) view.findViewById(R.id.cellDescription);

        // actionbar整形
        setActionBar();

        // デザイン設定
        mCurrentDesign = AppConfig.getInstance().getDesign();
        if (mCurrentDesign != 0) {
            table.setVisibility(View.GONE);
        } else if (mCurrentDesign == 0) {
            table.setVisibility(View.VISIBLE);
        }
        
        // お知らせ既読フラグ
        mCurrentReadNotice = AppConfig.getInstance().getIsNoticeRead();

        setTitle("検索結果一覧");

        // マスタ(.db)、自動車情報(.db)の存在チェック
        if (getMainActivity().isDatabasesExist() && checkMasterDownloaded()) {
            // restartLoader builds a new loader from onCreateLoader with null args, so this first
            // query runs without a car code.
            getLoaderManager().restartLoader(SQLStatement.TAG_AUCTION, null, this);
        }

        setBottomButtonEvent(view);
        
        setSwipeEvent();

        return view;
    }

    /**
     * Starts a fresh location lookup each time the activity is created, before the superclass
     * work, so venue sorting uses coordinates from this session.
     */
    public void onActivityCreated(Bundle paramBundle) {
        startSearchLocation();
        super.onActivityCreated(paramBundle);
    }

    /**
     * Detaches the adapter listener so load-completion callbacks no longer reach this fragment
     * once its views are gone, and cancels a visible spinner so it does not outlive the view.
     */
    @Override
    public void onDestroyView() {
        if (mAdapter != null) {
            mAdapter.setListener(null);
        }
        if (mSpinnerDialog != null && mSpinnerDialog.isShowing()) {
            mSpinnerDialog.cancel();
        }
        super.onDestroyView();
    }
    
    /**
     * One GestureDetector is shared by the list and all three bottom buttons, so a left-to-right
     * fling on any of them opens the navigation drawer; right-to-left flings are only logged.
     */
    private void setSwipeEvent() {
        final GestureDetector gesture = new GestureDetector(getActivity(),new GestureDetector.SimpleOnGestureListener() {
            // Thresholds in pixels and pixels per second. Example: a fling 150 px to the right at
            // 300 px/s with 100 px of vertical travel opens the drawer. The same fling with 300 px
            // of vertical travel is ignored, and one only 100 px long is too short.
            private static final float SWIPE_MIN_DISTANCE = 120;
            private static final float SWIPE_THRESHOLD_VELOCITY = 200;
            private static final float SWIPE_THRESHOLD_Y = 250f;

            @Override
            public boolean onDown(final MotionEvent e) {
                // Returning false on down makes the detector report the touch as unhandled, so the
                // list can still scroll and the buttons still receive their clicks.
                return false;
            }

            @Override
            public boolean onFling(final MotionEvent e1, final MotionEvent e2,
                final float velocityX, final float velocityY) {
                LogUtil.d("devA", "onFling has been called!");

                // Any exception while reading the two events is swallowed, and the method falls
                // through to the superclass result.
                try {
                    // 縦の移動量が大きすぎる場合
                    if (Math.abs(e1.getY() - e2.getY()) > SWIPE_THRESHOLD_Y) {
                        return false;
                    }
                    // 右から左
                    if ((e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                        LogUtil.d("devA", "Right to Left");
                    } else if ((e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                        LogUtil.d("devA", "Left to Right");
                        getMainActivity().mDrawer.openDrawer(Gravity.START);
                    }
                } catch (Exception e) {
                }
                // SimpleOnGestureListener returns false here, so even a recognized fling leaves
                // the touch to the view's own handling.
                return super.onFling(e1, e2, velocityX, velocityY);
            }

        });

        // The detector's result is returned as it is, so these listeners consume a touch only when
        // the detector reports it handled.
        mListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gesture.onTouchEvent(event);
            }
        });

        mBtnSearch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gesture.onTouchEvent(event);
            }
        });

        mBtnFavorite.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gesture.onTouchEvent(event);
            }
        });

        mBtnSort.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gesture.onTouchEvent(event);
            }
        });

    }

    /**
     * Runs when this screen becomes the current one, and first makes sure the data exists. With no
     * databases it asks whether to download, warning first on a non-Wi-Fi connection (status 0)
     * and showing a no-connection notice on -1. With databases present but no master-download
     * flag, it schedules the master-update popup and returns, leaving the rest of the refresh to
     * masterPopUpDismiss. Otherwise it handles the first-login jump to search, fetches the update
     * count, refreshes the notice and favorite state, redraws after a search and reapplies the
     * design.
     */
    @Override
    public void onCurrentFragment() {
        mIsBottomButtonPress = false;
        mIsCurrent = true;

        // Read before the checks because the early return below depends on it: coming back from a
        // search skips the master popup.
        Boolean isSearch = (Boolean) getValue("isSearch");

        // マスタ(.db)、自動車情報(.db)の存在チェック
        if (!getMainActivity().isDatabasesExist()) {
            int networkStatus = getMainActivity().checkNetwork();
            if (networkStatus == 0) {
                // wifi以外の接続通知
                new AlertDialog.Builder(mActivity)
                    .setMessage(R.string.connect_3g_message)
                    .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                confirmInitialDatadownload();
                            }
                        })
                    .setNegativeButton(getResources().getString(R.string.no),
                        null).show();
            } else if (networkStatus == -1) {
                // 非接続
                AlertDialog.Builder builderNoConnect = new AlertDialog.Builder(mActivity);
                builderNoConnect
                    .setTitle(getResources().getString(R.string.confirm))
                    .setMessage(R.string.noconnection_message)
                    .setNegativeButton(R.string.close, null)
                    .show();
            } else {
                confirmInitialDatadownload();
            }
        } else {
            if (!isSearch && !mMasterDownloadPopupWake && !checkMasterDownloaded()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment may have been detached during the 1.5 second delay, so the
                        // popup is shown only while it is still added to an activity.
                        if(isAdded() && getMainActivity() != null){
                            getMainActivity().showMasterUpdate();
                            mMasterDownloadPopupWake = true;
                       }
                    }
                }, 1500);
                
                return;
            }
        }

        // A first-login flag of 1 is consumed here (reset to 0) and sends the user straight to the
        // search screen; otherwise, with databases present, the auction update count is fetched to
        // refresh the badge.
        if (getValue("mLoginSuccessFirst") != null
                && (Integer) getValue("mLoginSuccessFirst") == 1
                && getMainActivity().isDatabasesExist()) {
            setValue("mLoginSuccessFirst", 0);
            transitSearchFragment();
        } else if (getMainActivity().isDatabasesExist()) {
            checkAuctionUpdateCount();
        }
        
        mCurrentReadNotice = AppConfig.getInstance().getIsNoticeRead();
        if (mCurrentReadNotice != mSavedReadNotice) {
            LogUtil.d("devB", "changed notice");
            // お知らせ一覧の既読状態をリロード
            try {
                // Reaches the activity's private mDrawerListView field by name. If that field is
                // renamed, the lookup fails, the exception is only printed and the notice list is
                // not redrawn.
                Field field = getMainActivity().getClass().getDeclaredField("mDrawerListView");
                field.setAccessible(true);
                Object object = field.get(getMainActivity());
                if (object != null && object instanceof ListView) {
                    ListView listView = (ListView) object;
                    listView.invalidateViews();
                }
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        // The saved flag is brought up to date on every call, so the drawer is redrawn at most
        // once per change.
        mSavedReadNotice = mCurrentReadNotice;
        
        // actionbar整形
        setActionBar();
        
        // The bottom button shows a filled star when the current condition is already among the
        // favorites and an empty star otherwise.
        if (isAddedFavoriteCond()) {
            if (mBtnFavorite != null) {
                mBtnFavorite.setText("★");
            }
        } else {
            if (mBtnFavorite != null) {
                mBtnFavorite.setText("☆");
            }
        }

        // 検索実行後の再描画
        if (isSearch) {
            // The flag is cleared before reDraw so that a later return to this screen does not
            // redraw again. With selectSeg 0 the title comes straight from conMakerText; otherwise
            // the maker and car names are loaded and the title is set in onLoadFinished.
            setValue("isSearch", false);
            reDraw();
            String selectSeg = "0"; // 分岐フラグ 0：車種コードで検索、1：メーカー、車種指定
            Object objectSelectSeg = getValue("selectSeg");
            if (objectSelectSeg != null) {
                selectSeg = objectSelectSeg.toString();
            }

            if (selectSeg.equals("0")) {
                setTitle(getValue("conMakerText").toString());
            } else {
                Object objFormCarCd = getValue("formCarCd");
                if (objFormCarCd != null) {
                    getLoaderManager().restartLoader(SQLStatement.TAG_MAKER_NAME, null, this);
                }
            }
        }
        
        // Sort and favorite stay disabled while nowParam.isFirst is true. If the button fields are
        // still null, the buttons are looked up from the view again.
        SearchParamManager spm = SearchParamManager.sharedManager();
        //並び替えボタン
        if (mBtnSort == null) {
            mBtnSort = (Button)getView().findViewById(R.id.btn_sort);
        }
        mBtnSort.setEnabled(!spm.nowParam.isFirst);
        
        //お気に入りボタン
        if (mBtnFavorite == null) {
            mBtnFavorite = (Button)getView().findViewById(R.id.btn_favorite);
        }
        mBtnFavorite.setEnabled(!spm.nowParam.isFirst);
        
        getMainActivity().setDrawerIndicatorEnabled(true);
        
        // デザイン設定
        mCurrentDesign = AppConfig.getInstance().getDesign();
        // Only a design change since the last refresh rebinds the rows and toggles the header;
        // table.isShown avoids redundant visibility changes.
        if (mCurrentDesign != mSavedDesign) {
            LogUtil.d("devB", "changed design");
            if (mAdapter != null) mAdapter.notifyDataSetChanged();
            if (mCurrentDesign != 0 && table.isShown()) {
                table.setVisibility(View.GONE);
            } else if (mCurrentDesign == 0 && !table.isShown()) {
                table.setVisibility(View.VISIBLE);
            }
        }

        mSavedDesign = mCurrentDesign;

        setActionBar();
    }

    // *****************************メニュー制御*****************************/
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes every item, so this screen adds no options menu; its actions come from the
        // action bar custom view and the bottom buttons.
        menu.clear();
    }

    /**
     * Handles the menu IDs for re-search, favorite and sort behind the same debounce flag as the
     * bottom buttons. Each branch sets the flag, and it is cleared again by the dialog dismiss
     * listeners or by the next onCurrentFragment. The superclass result is returned in every case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (!mIsBottomButtonPress) {
            switch (item.getItemId()) {
            case R.id.menu_narrow_down: // 検索条件を再設定
                // Starting a new search resets the sort: no ordering fragment, and checkFlg 0,
                // which is the ORDER_NOMAL ordinal.
                setValue("mOrderString", null);
                setValue("checkFlg", 0);
                if (!getMainActivity().isDatabasesExist()) {
                    confirmInitialDatadownload();
                } else {
                    transitSearchFragment();
                }
                mIsBottomButtonPress = true;
                break;

            case R.id.menu_favorite: // お気に入り登録
                TrackEvent.trackEvent("TOP_ACTIONBAR_FAVORITE");
                regFavoriteCond();
                mIsBottomButtonPress = true;
                break;

            case R.id.menu_sort: // 並べ替え
                openSortMenu(); // アクションシート表示
                mIsBottomButtonPress = true;
                break;

            default:
                break;

            }

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finds and wires the search, favorite and sort buttons; it must run before setSwipeEvent,
     * which uses these fields.
     */
    private void setBottomButtonEvent(View view) {
        // 画面下の検索ボタン
        mBtnSearch = (Button) view.findViewById(R.id.btn_search);
        mBtnSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TrackEvent.trackEvent("TOP_BOTTOM_SEARCH");
                // The flag is raised before any work so a second tap during the check is ignored;
                // the worker below clears it when the check ends.
                if (!mIsBottomButtonPress) {
                    mIsBottomButtonPress = true;
                    setValue("mOrderString", null);
                    setValue("checkFlg", 0);
                    if (!getMainActivity().isDatabasesExist()) {
                        confirmInitialDatadownload();
                    } else {
                        // Indeterminate and not cancelable, so the user waits until the check ends
                        // and the dialog is dismissed on the UI thread.
                        mProgressDialog = ProgressDialog.show(getActivity(),
                                "通信中", "緊急データ確認中...", true, false);

                        // checkUrgentUpdate does network and database work, so it runs off the UI
                        // thread. It may post the urgent-update popup itself; after that, this
                        // runnable dismisses the dialog and opens the search screen whatever the
                        // result.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // 緊急アップデートの確認
                                checkUrgentUpdate();
                                // 確認中に画面を離れていれば何もしない
                                if (getActivity() == null) {
                                    return;
                                }
                                getActivity().runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        // プログレスダイアログ閉じる
                                        mProgressDialog.dismiss();

                                        mIsBottomButtonPress = false;
                                        // 検索画面へ遷移
                                        transitSearchFragment();
                                    }
                                });
                            }
                        }).start();
                    }
                }
            }
        });

        // 画面下のお気に入り登録ボタン
        mBtnFavorite = (Button) view.findViewById(R.id.btn_favorite);
        mBtnFavorite.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // regFavoriteCond shows a dialog in every branch, and that dialog's dismiss
                // listener clears the flag set here.
                if (!mIsBottomButtonPress) {
                    TrackEvent.trackEvent("TOP_BOTTOM_FAVORITE");
                    regFavoriteCond();
                    mIsBottomButtonPress = true;
                }
            }
        });

        // 画面下の並べ替えボタン
        mBtnSort = (Button) view.findViewById(R.id.btn_sort);
        mBtnSort.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!mIsBottomButtonPress) {
                    TrackEvent.trackEvent("TOP_BOTTOM_SORT");
                    openSortMenu();
                    mIsBottomButtonPress = true;
                }
            }
        });
    }

    /**
     * タイトル設定
     * 
     * @param title
     */
    private void setTitle(String title) {
        // Does nothing until setActionBar has found the title view in the action bar custom view.
        if (mTvTitle != null) {
            mTvTitle.setText(title);
        }
    }

    /**
     * 検索画面遷移
     */
    private void transitSearchFragment() {
        // Creates a new search screen on each call and hands it to doTransitFragment.
        SearchFragment fragment = new SearchFragment();
        doTransitFragment(fragment);
    }

    /**
     * お気に入り登録
     * 
     */
    private void regFavoriteCond() {
        // Picks one of three dialogs: a full-list notice when the stored favorite count equals
        // MAX_FAV, an already-registered notice when the current condition is a duplicate, or a
        // confirmation that registers it. Every one of these dialogs clears the debounce flag when
        // dismissed.
        LogUtil.d("devA", "regFavoriteCond");
        FavoriteCondManager fcm = FavoriteCondManager.getInstance();

        ArrayList<Object> list = fcm
            .selectCurrentParam(getAppContext());

        // Equality with MAX_FAV is the full test, so registration is refused once the list holds
        // exactly that many entries.
        if (list.size() == FavoriteCondManager.MAX_FAV) {

            AlertDialog.Builder builder = new AlertDialog.Builder(
                getMainActivity());
            AlertDialog favoriteAlertDialog = builder
                    .setTitle(
                            getMainActivity().getResources().getString(
                                    R.string.confirm))
                    .setMessage(
                            getMainActivity().getResources().getString(
                                    R.string.favoritecond_full_message))
                    .setPositiveButton(
                            getMainActivity().getResources().getString(
                                    R.string.close), null).show();

            // ダイアログが消えたらフラグを戻す
            favoriteAlertDialog
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            mIsBottomButtonPress = false;
                        }
                    });

        } else {

            SearchParamManager mng = SearchParamManager.sharedManager();
            
            // The duplicate check compares the current shared SearchParam against the stored
            // favorites; a match stops here without registering.
            if (fcm.checkCondDuplicate(getActivity(),
                mng.nowParam)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                AlertDialog favoriteAlertDialog = builder
                    .setTitle(getResources().getString(R.string.confirm))
                    .setMessage("現在の検索条件はお気に入り検索条件に追加済みです。")
                    .setPositiveButton(R.string.close, null).show();

                // ダイアログが消えたらフラグを戻す
                favoriteAlertDialog
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                mIsBottomButtonPress = false;
                            }
                        });
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            AlertDialog favoriteAlertDialog = builder
                    .setTitle(getResources().getString(R.string.confirm))
                    .setMessage(
                            "現在の検索条件をお気に入り検索条件に追加します。\nよろしいですか？")
                    .setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                	
                                	// Before registering, the display text from buildNowText is
                                	// written into the current param's title field by reflection.
                                	// A failure is only printed, and registration still goes
                                	// ahead.
                                	SearchParam sp = SearchParamManager.sharedManager().nowParam;
                                	SearchParamManager spm = SearchParamManager.sharedManager();
                                    try {
                                        Field field = sp.getClass().getDeclaredField("title");
                                        field.setAccessible(true);
                                        field.set(sp, spm.buildNowText(getActivity()));
                                    } catch (NoSuchFieldException e) {
                                        e.printStackTrace();
                                    } catch (IllegalAccessException e) {
                                        e.printStackTrace();
                                    } catch (IllegalArgumentException e) {
                                        e.printStackTrace();
                                    }
                                    
                                    // On success both stars are set to filled: the one in the
                                    // action bar custom view and the bottom button.
                                    boolean isSuccess = fcm
                                        .registCurrentParam(getAppContext());
                                    
                                    /*
                                     * お気に入りアイコンを「★」にする
                                     */
                                    if (isSuccess) getActivity().runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											Button btnCustomView = (Button) getActivity().getActionBar().getCustomView().findViewById(R.id.btn_favorite);
	                                        if (btnCustomView != null) {
	                                            btnCustomView.setText("★");
	                                        }
											
	                                        if (mBtnFavorite != null) {
	                                        	mBtnFavorite.setText("★");
	                                        }
										}
									});

                                    LogUtil.d("devB", String.format("regist FavoriteCond:%s",
                                            isSuccess));
                                }
                            }).setNegativeButton(R.string.no, null).show();

            // ダイアログが消えたらフラグを戻す
            favoriteAlertDialog
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            mIsBottomButtonPress = false;
                        }
                    });
        }
    }

    /**
     * 新アクションシート（並べ替え）の展開
     *
     */
    private void openSortMenu() {
        // Builds the sort sheet from a layout and disables the two venue sorts unless both stored
        // coordinates are above zero, so values at or below zero, including the -1 marker, count
        // as no location. It highlights the current order from checkFlg and wires each button.
        // Each order button stores an SQL ordering fragment, resets mOffsetNum to 0 so the next
        // load replaces the list, and records its Order ordinal as checkFlg before the sort runs.
        LayoutInflater inflater = (LayoutInflater) getAppContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View sortButtonsView = inflater.inflate(
            R.layout.sort_actionsheet, null);

        // 位置情報が無ければ近い順・遠い順ボタン非活性化
        if (!((mLatitude > 0.0) && (mLongitude > 0.0))) {
            ((Button) sortButtonsView.findViewById(R.id.sort_place_far))
                    .setEnabled(false);
            ((Button) sortButtonsView.findViewById(R.id.sort_place_near))
                    .setEnabled(false);
        }

        // AlertDialog生成
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle("並べ替え");
        builder.setView(sortButtonsView);

        // AlertDialog表示
        final AlertDialog dialog = builder.create();

        // ダイアログが消えたらフラグを戻す
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mIsBottomButtonPress = false;
            }
        });

        // The dialog is shown before its buttons are coloured and wired; this works because the
        // changes are made on the inflated view the dialog already holds.
        dialog.show();

        // The car code and the bundle are fixed when the sheet opens and shared by every button
        // handler below, so all sorts started from this sheet use the same car_cd.
        String targetCarCd = "";
        final Bundle bundle = new Bundle();
        // 選択中の並べ替えのボタンの文字色を変える
        Object objCheckFlg = getValue("checkFlg");
        // With no checkFlg recorded, every button is drawn in the normal text colour.
        if (objCheckFlg != null) {
            Integer checkFlg = (Integer) objCheckFlg;
            // The stored ordinal is compared with each Order constant; the matching button turns
            // blue and the rest use the normal text colour. For example, checkFlg 2 is
            // ORDER_PRICE_ASC, so only the price-low button is highlighted.
            if (checkFlg == Order.ORDER_PRICE_DESC.ordinal()) {
                // 価格高い順
                ((Button) sortButtonsView.findViewById(R.id.sort_price_high))
                    .setTextColor(getResources().getColor(R.color.blue));
            } else {
                ((Button) sortButtonsView.findViewById(R.id.sort_price_high))
                    .setTextColor(getResources().getColor(R.color.text));
            }
            if (checkFlg == Order.ORDER_PRICE_ASC.ordinal()) {
                // 価格安い順
                ((Button) sortButtonsView.findViewById(R.id.sort_price_low))
                    .setTextColor(getResources().getColor(R.color.blue));
            } else {
                ((Button) sortButtonsView.findViewById(R.id.sort_price_low))
                    .setTextColor(getResources().getColor(R.color.text));
            }
            if (checkFlg == Order.ORDER_DISTANCE_ASC.ordinal()) {
                // 距離近い順
                ((Button) sortButtonsView
                    .findViewById(R.id.sort_distance_short)).setTextColor(
                    getResources().getColor(R.color.blue));
            } else {
                ((Button) sortButtonsView
                    .findViewById(R.id.sort_distance_short)).setTextColor(
                    getResources().getColor(R.color.text));
            }
            if (checkFlg == Order.ORDER_DISTANCE_DESC.ordinal()) {
                // 距離遠い順
                ((Button) sortButtonsView.findViewById(R.id.sort_distance_long))
                    .setTextColor(getResources().getColor(R.color.blue));
            } else {
                ((Button) sortButtonsView.findViewById(R.id.sort_distance_long))
                    .setTextColor(getResources().getColor(R.color.text));
            }
            if (checkFlg == Order.ORDER_VALUE_DESC.ordinal()) {
                // 評価高い順
                ((Button) sortButtonsView.findViewById(R.id.sort_point_high))
                    .setTextColor(getResources().getColor(R.color.blue));
            } else {
                ((Button) sortButtonsView.findViewById(R.id.sort_point_high))
                    .setTextColor(getResources().getColor(R.color.text));
            }
            if (checkFlg == Order.ORDER_VALUE_ASC.ordinal()) {
                // 評価安い順
                ((Button) sortButtonsView.findViewById(R.id.sort_point_low))
                    .setTextColor(getResources().getColor(R.color.blue));
            } else {
                ((Button) sortButtonsView.findViewById(R.id.sort_point_low))
                    .setTextColor(getResources().getColor(R.color.text));
            }
            if (checkFlg == Order.ORDER_DATE_DESC.ordinal()) {
                // 開催日 新しい順
                ((Button) sortButtonsView.findViewById(R.id.sort_opendate_new))
                    .setTextColor(getResources().getColor(R.color.blue));
            } else {
                ((Button) sortButtonsView.findViewById(R.id.sort_opendate_new))
                    .setTextColor(getResources().getColor(R.color.text));
            }
            if (checkFlg == Order.ORDER_DATE_ASC.ordinal()) {
                // 開催日 古い順
                ((Button) sortButtonsView.findViewById(R.id.sort_opendate_old))
                    .setTextColor(getResources().getColor(R.color.blue));
            } else {
                ((Button) sortButtonsView.findViewById(R.id.sort_opendate_old))
                    .setTextColor(getResources().getColor(R.color.text));
            }
            if (checkFlg == Order.ORDER_PLACE_ASC.ordinal()) {
                // 会場 近い順
                ((Button) sortButtonsView.findViewById(R.id.sort_place_near))
                    .setTextColor(getResources().getColor(R.color.blue));
            } else {
                ((Button) sortButtonsView.findViewById(R.id.sort_place_near))
                    .setTextColor(getResources().getColor(R.color.text));
            }
            if (checkFlg == Order.ORDER_PLACE_DESC.ordinal()) {
                // 会場 遠い順
                ((Button) sortButtonsView.findViewById(R.id.sort_place_far))
                    .setTextColor(getResources().getColor(R.color.blue));
            } else {
                ((Button) sortButtonsView.findViewById(R.id.sort_place_far))
                    .setTextColor(getResources().getColor(R.color.text));
            }
        } else {
            ((Button) sortButtonsView.findViewById(R.id.sort_price_high))
                .setTextColor(getResources().getColor(R.color.text));
            ((Button) sortButtonsView.findViewById(R.id.sort_price_low))
                .setTextColor(getResources().getColor(R.color.text));
            ((Button) sortButtonsView.findViewById(R.id.sort_distance_short))
                .setTextColor(getResources().getColor(R.color.text));
            ((Button) sortButtonsView.findViewById(R.id.sort_distance_long))
                .setTextColor(getResources().getColor(R.color.text));
            ((Button) sortButtonsView.findViewById(R.id.sort_point_high))
                .setTextColor(getResources().getColor(R.color.text));
            ((Button) sortButtonsView.findViewById(R.id.sort_point_low))
                .setTextColor(getResources().getColor(R.color.text));
            ((Button) sortButtonsView.findViewById(R.id.sort_opendate_new))
                .setTextColor(getResources().getColor(R.color.text));
            ((Button) sortButtonsView.findViewById(R.id.sort_opendate_old))
                .setTextColor(getResources().getColor(R.color.text));
            ((Button) sortButtonsView.findViewById(R.id.sort_place_near))
                .setTextColor(getResources().getColor(R.color.text));
            ((Button) sortButtonsView.findViewById(R.id.sort_place_far))
                .setTextColor(getResources().getColor(R.color.text));

        }


        // selectSeg 0 takes the car code from carCd, and any other value takes it from formCarCd.
        // car_cd goes into the bundle only when it is non-empty; without it execSort skips the
        // sort, and a null selectSeg also leaves the bundle empty.
        Integer selectSeg = (Integer) getValue("selectSeg");
        if (selectSeg != null) {
            if (selectSeg == 0) {
                Object objTargetCarCd = getValue("carCd");
                if (objTargetCarCd != null) {
                    targetCarCd = objTargetCarCd.toString();
                }
            } else {
                Object objTargetCarCd = getValue("formCarCd");
                if (objTargetCarCd != null) {
                    targetCarCd = objTargetCarCd.toString();
                }
            }
            
            if (targetCarCd != null && targetCarCd.length() > 0) {
                bundle.putString("car_cd", targetCarCd);
            }
        }
        
        // 標準順
        ((Button) sortButtonsView.findViewById(R.id.sort_standard))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TrackEvent.trackEvent("SORT_BASIC");
                        // The standard order clears the ordering fragment instead of storing one.
                        setValue("mOrderString", null);
                        setValue("mOffsetNum", 0);
                        setValue("checkFlg", Order.ORDER_NOMAL.ordinal());
                        execSort(bundle);

                        dialog.dismiss();
                    }
                });

        // 価格高い順
        ((Button) sortButtonsView.findViewById(R.id.sort_price_high))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TrackEvent.trackEvent("SORT_PRICE_HIGH");
                        // The CASE gives -1 to rows with an empty price and NULL to the rest.
                        // SQLite sorts NULL first in ascending order, so priced rows come first,
                        // ordered from highest to lowest price, and empty-price rows go last.
                        setValue(
                            "mOrderString",
                            " CASE WHEN a.price_num = '' THEN -1 END, a.price_num DESC");
                        setValue("mOffsetNum", 0);
                        setValue("checkFlg", Order.ORDER_PRICE_DESC.ordinal());
                        execSort(bundle);

                        dialog.dismiss();
                    }
                });

        // 価格安い順
        ((Button) sortButtonsView.findViewById(R.id.sort_price_low))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TrackEvent.trackEvent("SORT_PRICE_LOW");
                        // The same pattern for price low: empty prices get 9999999999 and the rest
                        // NULL, so priced rows come first from cheapest to dearest and empty-price
                        // rows go last.
                        setValue(
                            "mOrderString",
                            " CASE WHEN a.price_num = '' THEN 9999999999 END, a.price_num ASC");
                        setValue("mOffsetNum", 0);
                        setValue("checkFlg", Order.ORDER_PRICE_ASC.ordinal());
                        execSort(bundle);

                        dialog.dismiss();
                    }
                });

        // 距離近い順
        ((Button) sortButtonsView.findViewById(R.id.sort_distance_short))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TrackEvent.trackEvent("SORT_DIST_SHORT");
                        // Distance and rating orders are plain column orders, with no special
                        // handling of empty values.
                        setValue("mOrderString", " a.distance_num ASC");
                        setValue("mOffsetNum", 0);
                        setValue("checkFlg", Order.ORDER_DISTANCE_ASC.ordinal());
                        execSort(bundle);

                        dialog.dismiss();
                    }
                });

        // 距離遠い順
        ((Button) sortButtonsView.findViewById(R.id.sort_distance_long))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TrackEvent.trackEvent("SORT_DIST_LONG");
                        setValue("mOrderString", " a.distance_num DESC");
                        setValue("mOffsetNum", 0);
                        setValue("checkFlg",
                            Order.ORDER_DISTANCE_DESC.ordinal());

                        execSort(bundle);
                        dialog.dismiss();
                    }
                });

        // 評価高い順
        ((Button) sortButtonsView.findViewById(R.id.sort_point_high))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TrackEvent.trackEvent("SORT_POINT_HIGH");
                        setValue("mOrderString", " a.a_value_nm DESC");
                        setValue("mOffsetNum", 0);
                        setValue("checkFlg", Order.ORDER_VALUE_DESC.ordinal());
                        execSort(bundle);

                        dialog.dismiss();
                    }
                });

        // 評価安い順
        ((Button) sortButtonsView.findViewById(R.id.sort_point_low))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TrackEvent.trackEvent("SORT_POINT_LOW");
                        setValue("mOrderString", " a.a_value_nm ASC");
                        setValue("mOffsetNum", 0);
                        setValue("checkFlg", Order.ORDER_VALUE_ASC.ordinal());
                        execSort(bundle);

                        dialog.dismiss();
                    }
                });

        // 開催日 新しい順
        ((Button) sortButtonsView.findViewById(R.id.sort_opendate_new))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TrackEvent.trackEvent("SORT_DATE_NEW");
                        setValue("mOrderString", " a.open_date DESC");

                        setValue("mOffsetNum", 0);
                        setValue("checkFlg", Order.ORDER_DATE_DESC.ordinal());
                        execSort(bundle);

                        dialog.dismiss();
                    }
                });

        // 開催日 古い順
        ((Button) sortButtonsView.findViewById(R.id.sort_opendate_old))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TrackEvent.trackEvent("SORT_DATE_OLD");
                        setValue("mOrderString", " a.open_date ASC");
                        setValue("mOffsetNum", 0);
                        setValue("checkFlg", Order.ORDER_DATE_ASC.ordinal());
                        execSort(bundle);

                        dialog.dismiss();
                    }
                });

        // 会場 近い順
        ((Button) sortButtonsView.findViewById(R.id.sort_place_near))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TrackEvent.trackEvent("SORT_PLACE_NEAR");
                        // 位置情報が存在する時しかソートできないようにする
                        if (mLongitude > -1.0f) {
                            // The venue sorts do not go through execSort. They first load the
                            // venue master, whose handler computes distances and then reloads the
                            // auctions, and the final ordering by distance happens in initSort.
                            // This branch runs when mLongitude is above -1.
                            setValue("mOrderString", " a.place_cd ASC");
                            setValue("mOffsetNum", 0);
                            setValue("checkFlg", Order.ORDER_PLACE_ASC.ordinal());

                            // The spinner is shown before the first load so it covers both loads.
                            // finishInitialLoaded dismisses it, as do the venue load's failure and
                            // empty paths.
                            mSpinnerDialog = ProgressDialog.show(
                                getActivity(),
                                "お待ちください", "データの準備中です...",
                                true, false);
                            getLoaderManager().restartLoader(
                                    SQLStatement.TAG_NARROW_PLACE, null, TopFragment.this);

                            dialog.dismiss();
                        } else {
                            // Without a location, the user gets a non-cancelable notice whose
                            // close button does nothing more, and the sheet is closed.
                            new AlertDialog.Builder(
                                    getMainActivity())
                                    .setMessage(R.string.location_not_found)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.close,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                }
                                            }).show();
                            dialog.dismiss();

                        }
                    }
                });

        // 会場 遠い順
        ((Button) sortButtonsView.findViewById(R.id.sort_place_far))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TrackEvent.trackEvent("SORT_PLACE_FAR");
                        // 位置情報が存在する時しかソートできないようにする
                        if (mLongitude > -1.0f) {
                            setValue("mOrderString", " a.place_cd DESC");
                            setValue("mOffsetNum", 0);
                            setValue("checkFlg", Order.ORDER_PLACE_DESC.ordinal());

                            mSpinnerDialog = ProgressDialog.show(
                                getActivity(),
                                "お待ちください", "データの準備中です...",
                                true, false);
                            getLoaderManager().restartLoader(
                                    SQLStatement.TAG_NARROW_PLACE, null, TopFragment.this);

                            dialog.dismiss();
                        } else {
                            new AlertDialog.Builder(
                                    getMainActivity())
                                    .setMessage(R.string.location_not_found)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.close,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                }
                                            }).show();
                            dialog.dismiss();

                        }
                    }
                });

        ((ImageButton) sortButtonsView.findViewById(R.id.search_location))
            .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TrackEvent.trackEvent("SORT_SEARCH_LOCATION");
                    LogUtil.d("devA", "search_location");
                    // Starts a new lookup; the coordinates return to -1 until the new fix arrives,
                    // so the venue sorts are unavailable meanwhile.
                    startSearchLocation();
                    dialog.dismiss();
                }
        });

        // キャンセルボタン
        ((Button) sortButtonsView.findViewById(R.id.sort_cancel))
            .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TrackEvent.trackEvent("SORT_CANCEL");
                    dialog.dismiss();
                }
            });
    }

    /**
     * 並べ替え実行
     *
     * @param bundle
     */
    private void execSort(Bundle bundle) {

        // Runs only when the bundle has car_cd. The existing TAG_AUCTION loader is destroyed
        // before the restart with the new bundle. Because mOffsetNum was set to 0, onLoadFinished
        // builds a new adapter, and finishInitialLoaded dismisses the spinner shown here.
        LogUtil.d("devB", "execSort");

        // 基準となるcar_cdがない場合は、ソートは試みず例外も出さない
        if (bundle.containsKey("car_cd")) {
            Loader<Cursor> loader = getLoaderManager()
                    .getLoader(SQLStatement.TAG_AUCTION);
            if (loader != null) {
                getLoaderManager().destroyLoader(SQLStatement.TAG_AUCTION);
            }

            getLoaderManager().restartLoader(SQLStatement.TAG_AUCTION, bundle, this);

            mSpinnerDialog = ProgressDialog.show(getActivity(),
                    "お待ちください", "データの準備中です...", true, false);

        } else {
            LogUtil.d("devB", "car_cd not found, sorting is cancelled");
        }
    }

    /**
     * フラグ設定
     * 
     * @param fieldName
     *            フィールド名
     * @param value
     *            設定する値
     */
    private void setValue(String fieldName, Object value) {
        // Writes a field of the shared current SearchParam by name. Any failure, such as a
        // misspelled name or a value of the wrong type, is only printed, so the write is silently
        // lost. Primitive values are autoboxed: setValue("mOffsetNum", 0) passes an Integer.
        SearchParam sp = SearchParamManager.sharedManager().nowParam;
        try {
            Field field = sp.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(sp, value);

        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * フラグ取得
     * 
     * @param fieldName
     *            フィールド名
     * @return 取得できたフィールドの値
     */
    private Object getValue(String fieldName) {
        // Reads a field of the shared current SearchParam by name and returns primitive fields
        // boxed. Null comes back both for a field that holds null and for any lookup failure, so
        // callers cannot tell the two apart.
        SearchParam sp = SearchParamManager.sharedManager().nowParam;
        try {
            Field field = sp.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(sp);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return null;
    }

    // *****************************各種Loader*****************************/

    @Override
    public boolean dispatchBackKeyEvent() {
        // Returns true for every back key event.
        return true;
    }

    /**
     * 各種データベースからの読み込み
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Maps each loader ID to an AsyncLoader over one database file: the venue list and the
        // maker name use Master.dldb, and the auction rows use Auction.dldb. The maker-name load
        // takes formCarCd as its argument. The auction load takes car_cd when the args carry it
        // and runs without arguments otherwise. Any other ID returns null.
        LogUtil.d("devB", String.format("onCreateLoader id:%d", id));
        AsyncLoader loader = null;
        switch (id) {

        case SQLStatement.TAG_NARROW_PLACE:
            // マスタデータローダー
            loader = new AsyncLoader(getAppContext(), id, "Master.dldb", null);
            break;

        case SQLStatement.TAG_MAKER_NAME:
            // フォーム車種コードでタイトル取得
            loader = new AsyncLoader(getAppContext(), id, "Master.dldb",
                    new String[] { getValue("formCarCd").toString() });
            break;
        case SQLStatement.TAG_AUCTION:
            // 車種検索結果ローダー
            if (args != null && args.containsKey("car_cd")) {
                String car_cd = args.get("car_cd").toString();
                loader = new AsyncLoader(getAppContext(), id, "Auction.dldb",
                        new String[] { car_cd });
            } else {
                loader = new AsyncLoader(getAppContext(), id, "Auction.dldb",
                        null);
            }
            break;
        default:
            break;
        }
        return loader;
    }

    /**
     * Loader終了時の処理
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        LogUtil.d("devA", "onLoadFinished");
        switch (loader.getId()) {
        case SQLStatement.TAG_AUCTION: // 車種検索結果
            // The count runs on its own thread each time auction rows arrive, so mDataCount may be
            // updated after the rows are already shown.
            countAuctionData();

            // An mOffsetNum above 0 marks a page load: the rows are appended to the existing
            // adapter, and finishAddLoaded follows. A null or 0 offset builds a new adapter. A
            // page load with no adapter has nothing to append to, so only the spinner is
            // dismissed.
            if (getValue("mOffsetNum") != null
                    && (Integer) getValue("mOffsetNum") > 0) {
                LogUtil.d("devB", "reload");
                if (mAdapter != null) {
                    mAdapter.setListener(this);
                    mAdapter.addItems(cursor);
                } else {
                    if (mSpinnerDialog != null) {
                        mSpinnerDialog.dismiss();
                        mSpinnerDialog = null;
                    }
                }
            } else {
                LogUtil.d("devB", "not reload");
                // The new adapter is not attached to the list here; finishInitialLoaded sets it on
                // mListView once the adapter reports that the initial load is done.
                mAdapter = new TopAdapter(getAppContext(), cursor, this);
                mAdapter.setListener(this);
            }
            break;
        case SQLStatement.TAG_NARROW_PLACE: // 会場情報を取得する
            // The venue list is rebuilt from scratch on each load, so distances from an earlier
            // load do not carry over.
            mPlaceItems = new ArrayList<Map<String, Object>>();

            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                try {
                    do {
                        Map<String, Object> map = new HashMap<String, Object>();
                        String area_cd = cursor.getString(cursor
                                .getColumnIndex("area_cd"));
                        String place_cd = cursor.getString(cursor
                                .getColumnIndex("place_cd"));
                        String place_nm = cursor.getString(cursor
                                .getColumnIndex("place_nm"));
                        String latitude = cursor.getString(cursor
                                .getColumnIndex("latitude"));
                        String longitude = cursor.getString(cursor
                                .getColumnIndex("longitude"));

                        map.put("area_cd", area_cd);
                        map.put("place_cd", place_cd);
                        map.put("place_nm", place_nm);
                        map.put("latitude", latitude);
                        map.put("longitude", longitude);

                        mPlaceItems.add(map);

                    } while (cursor.moveToNext());

                    // 位置情報との距離を算出する
                    calcDistance(mPlaceItems);

                    // 車種情報を再読み込みするための引数を準備する
                    Bundle bundle = new Bundle();
                    String car_cd;
                    // The auction reload uses carCd for selectSeg 0 and formCarCd otherwise. Its
                    // completion reaches initSort, which sorts by the distances just computed
                    // because mOrderString holds a venue order.
                    if ((Integer) getValue("selectSeg") == 0) {
                        car_cd = getValue("carCd").toString();
                    } else {
                        car_cd = getValue("formCarCd").toString();
                    }

                    bundle.putString("car_cd", car_cd);

                    // 車種情報を再読み込みする
                    getLoaderManager().restartLoader(SQLStatement.TAG_AUCTION, bundle,
                            this);
                } catch (Exception e) {
                    // Any error while reading or during the follow-up restart dismisses the
                    // spinner; the finally block closes the cursor in every case.
                    e.printStackTrace();
                    if (mSpinnerDialog != null) mSpinnerDialog.dismiss();
                } finally {
                    cursor.close();
                }
            } else if (mSpinnerDialog != null) {
                mSpinnerDialog.dismiss();
            }
            break;

        case SQLStatement.TAG_MAKER_NAME:
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                try {
                    do {

                        // If several rows come back, the names from the last row win.
                        mMakerNm = cursor.getString(cursor
                                .getColumnIndex("brand_name"));
                        mCarNm = cursor.getString(cursor
                                .getColumnIndex("car_name"));

                    } while (cursor.moveToNext());

                    setTitle(mMakerNm + " " + mCarNm);

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    cursor.close();
                }
            }

            break;

        default:
            break;
        }
    }

    /**
     * Only logs. Cursors are closed in onLoadFinished for the venue and maker-name loads, while
     * auction cursors are handed to the adapter.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        LogUtil.d("devB", String.format("onLoaderReset id:%d", loader.getId()));
    }

    /**
     * Rebuilds the action bar from the custom layout on every call and refreshes everything on it:
     * the title, the favorite button and the badge. The title follows selectSeg: conMakerText for
     * 0, the loaded maker and car names for 1, and a generic caption when those are missing; any
     * other selectSeg leaves the title unchanged. The badge shows unread notices plus
     * mAuctionCount, so 3 notices and 2 auctions give 5, and it is hidden with no click action
     * when both are zero.
     */
    private void setActionBar() {
        ActionBar actionBar = null;
        // getActivity can return null while the fragment is detached; the exception is swallowed
        // and nothing is changed.
        try {
            actionBar = getActivity().getActionBar();
        } catch (Exception e) {
        }
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);

            // タイトル設定&actionbar設定
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setTitle("");
            actionBar.setDisplayShowTitleEnabled(false);
            // Setting the layout ID inflates a new custom view on each call, so mTvTitle and the
            // favorite button are looked up again every time.
            actionBar.setCustomView(R.layout.top_actionbar_customview);

            View view = actionBar.getCustomView();
            mTvTitle = (TextView) view.findViewById(R.id.tv_title_actionbar);

            if (getValue("selectSeg") != null
                    && (Integer) getValue("selectSeg") == 0) {
                // 車種コードでの検索の場合
                Object objConMakerText = getValue("conMakerText");
                if (objConMakerText != null) {
                    setTitle(objConMakerText.toString());
                } else {
                    setTitle("検索結果一覧");
                }
            } else if (getValue("selectSeg") != null
                    && (Integer) getValue("selectSeg") == 1) {
                // フォーム検索の場合
                if (mCarNm != null && mMakerNm != null) {
                    setTitle(mMakerNm + " " + mCarNm);
                } else {
                    setTitle("検索結果一覧");
                }
            }

            // The action bar favorite button is enabled only when isFirst is explicitly false, and
            // its star reflects whether the current condition is already a favorite.
            Button btnCustomView = (Button) view
                    .findViewById(R.id.btn_favorite);
            Object objectIsFirst = getValue("isFirst");
            if (objectIsFirst != null && !(Boolean) objectIsFirst) {
                btnCustomView.setEnabled(true);
            } else {
                btnCustomView.setEnabled(false);
            }
            btnCustomView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    regFavoriteCond();
                }
            });
            if (isAddedFavoriteCond()) {
                btnCustomView.setText("★");
            } else {
                btnCustomView.setText("☆");
            }
            actionBar.setCustomView(view);
            actionBar.setDisplayShowCustomEnabled(true);

            TextView tvBadge = (TextView) view.findViewById(R.id.tv_badge);
            if (tvBadge != null) {
                // 既読のお知らせは数えない
                List<Map<String, Object>> list = AppConfig.getInstance().getIsNoticeRead() ? null
                        : NoticeManager.getInstance().getPosts();
                if ((list == null || list.size() == 0) && (mAuctionCount == 0)) {
                    tvBadge.setVisibility(View.INVISIBLE);
                    tvBadge.setOnClickListener(null);
                } else {
                    int noticeCount = (list != null) ? list.size() : 0;
                    tvBadge.setText("" + (noticeCount + mAuctionCount));
                    tvBadge.setVisibility(View.VISIBLE);
                    // Tapping the badge toggles the navigation drawer between open and closed.
                    tvBadge.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (getMainActivity() != null) {
                                if (getMainActivity().mDrawer.isDrawerVisible(Gravity.START)) {
                                    getMainActivity().mDrawer.closeDrawer(Gravity.START);
                                } else {
                                    getMainActivity().mDrawer.openDrawer(Gravity.START);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Tapping a row offers bookmarking only after a search (isFirst false). The design check runs
     * at tap time, so a design change takes effect without rewiring the listener.
     */
    private void setEventBookmark() {
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                LogUtil.d("devC", "setEventBookmark:Position:" + position);

                Object objectIsFirst = getValue("isFirst");
                if (objectIsFirst != null && !(Boolean) objectIsFirst) {
                    if (AppConfig.getInstance().getDesign() == 0) { // ブックマーク登録はデザイン設定が0の時のみ可能
                        confirmRegBookmark(position);
                    }
                }
            }
        });
    }

    /**
     * Registers the paging scroll listener. It is called on each initial load, and each call
     * replaces the previous listener.
     */
    private void setEvent() {
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final AbsListView view,
                    final int scrollState) {
                LogUtil.d("devB", "onScrollStateChanged");
            }

            // Loads the next page once the first visible row passes half of the loaded rows.
            // Example: with 100 rows loaded and mDataCount 250, scrolling to row 50 requests more
            // because the total of 100 is below 250; once the total reaches 250, no more pages are
            // requested. isLoading keeps a second request from starting until the current one
            // finishes.
            @Override
            public void onScroll(final AbsListView view,
                    final int firstVisibleItem,
                    final int visibleItemCount, final int totalItemCount) {
                // 表示位置が読み込み済み件数の半分を超えたら追加読み込み
                if ((firstVisibleItem >= (mAdapter.getCount() / 2))
                        && (totalItemCount < mDataCount) && !isLoading) {
                    isLoading = true;
                    reloadData();
                }

                // 前回より先へ進んだ時のみ位置とオフセットを記録する
                if (mBeforePosition < firstVisibleItem) {
                    // Both values only move forward: scrolling back up leaves the recorded
                    // position and offset unchanged.
                    mBeforePosition = firstVisibleItem;
                    if (view != null) {
                        View v = view.getChildAt(0);
                        if (v != null) {
                            mBeforeOffset = v.getTop();
                        }
                    }

                    LogUtil.d("devB", String.format("position:%d, offset:%d",
                        mBeforePosition, mBeforeOffset));
                }

                LogUtil.d("devB", String.format("first:%d, total:%d, adapter:%d",
                        firstVisibleItem, totalItemCount, mAdapter.getCount()));
            }
        });
    }

    /**
     * Requests the next page by using the current row count as the offset. Example: with 60 rows
     * loaded, mOffsetNum becomes 60, and onLoadFinished sees a value above 0 and appends. With an
     * empty or missing adapter the offset is 0, and the result replaces the list.
     */
    private void reloadData() {
        LogUtil.d("devB", "reloadData");

        Integer offsetNum = 0;
        if (mAdapter != null) {
            offsetNum = mAdapter.getCount();
        }
        setValue("mOffsetNum", offsetNum);
        LogUtil.d("devB", String.format("offsetNum:%d", offsetNum));

        Object objIsFirst = getValue("isFirst");
        boolean isFirst = false;
        if (objIsFirst != null) {
            isFirst = (Boolean) objIsFirst;
        }
        LogUtil.d("devB", String.format("isFirst:%s", String.valueOf(isFirst)));
        // Before any search (isFirst true), the auction query runs without a car code. After a
        // search, the car code comes from carCd for selectSeg 0 and from formCarCd otherwise.
        if (isFirst) {
            getLoaderManager().restartLoader(SQLStatement.TAG_AUCTION, null, this);
        } else {

            Integer selectSeg = (Integer) getValue("selectSeg");

            if (selectSeg == 0) {
                String carCd = getValue("carCd").toString();
                Bundle bundle = new Bundle();
                bundle.putString("car_cd", carCd);
                getLoaderManager().restartLoader(SQLStatement.TAG_AUCTION, bundle, this);
            } else {

                String formCarCd = getValue("formCarCd").toString();
                Bundle bundle = new Bundle();
                bundle.putString("car_cd", formCarCd);
                getLoaderManager().restartLoader(SQLStatement.TAG_AUCTION, bundle, this);
            }
        }
    }

    private void reDraw() {
        // Setting mOffsetNum to null makes the next auction load build a new adapter rather than
        // append. This runs only when an adapter exists, and it marks isFirst false, which enables
        // sorting, favorites and bookmarking.
        setValue("mOffsetNum", null);
        if (mAdapter != null) {
            mAdapter.getAllItems().clear();
            mAdapter.notifyDataSetChanged();

            Integer selectSeg = (Integer) getValue("selectSeg"); // 分岐フラグ 0：車種コードで検索
                                                                 // 1：メーカー、車種指定
            setValue("isFirst", false);

            // Only a car-code search (selectSeg 0) starts a load here, passing both car_cd and
            // grade_cd; for other searches the list is just cleared.
            if (selectSeg == 0) {

                mSpinnerDialog = ProgressDialog.show(getActivity(),
                        "お待ちください", "データの準備中です...", true, false);

                String carCd = getValue("carCd").toString();
                String gradeCd = (String) getValue("gradeCd");

                Bundle bundle = new Bundle();
                bundle.putString("car_cd", carCd);
                bundle.putString("grade_cd", gradeCd);
                getLoaderManager().restartLoader(SQLStatement.TAG_AUCTION, bundle, this);

            }
        }
    }

    /**
     * Counts the matching auctions on a worker thread, using the count SQL that
     * buildConditionWithParam builds from the current param, and derives mDataCount from the
     * result. Example: 7,200 matches give 5,000, and 120 give 120; before any search (isFirst
     * true) the limit is 5,000 whatever the count. If Auction.dldb is missing, mDataCount is left
     * unchanged.
     */
    private void countAuctionData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 検索条件に該当する件数をオークションDBから取得
                String path = getActivity().getApplicationInfo().dataDir + "/databases";
                File pathInternalDir = new File(path);
                File dbFile = new File(pathInternalDir, "Auction.dldb");
                if (dbFile.exists()) {
                    DbOpenHelper helper = null;
                    SQLiteDatabase db = null;
                    SQLiteStatement countStatement = null;
                    // Starts at the cap so a locked database or an empty result still leaves
                    // paging with a limit; the finally block closes the statement, the database
                    // and the helper on every path.
                    int matchCount = TopFragment.MAX_DISP_NUM;
                    try {
                        // ローカルDBに対する接続
                        helper = new DbOpenHelper(getAppContext(),
                                dbFile.getPath(), null, DbOpenHelper.DB_VERSION);
                        LogUtil.d("devB", "countAuctionData getReadableDatabase");
                        db = helper.getReadableDatabase();

                        SearchParamManager spm = SearchParamManager.sharedManager();
                        countStatement = db
                                .compileStatement(spm
                                        .buildConditionWithParam(SearchParamManager.sharedManager().nowParam));
                        matchCount = (int) countStatement.simpleQueryForLong();
                        LogUtil.d("devB", "data count = " + String.valueOf(matchCount));

                    } catch (SQLiteDatabaseLockedException e) {
                        e.printStackTrace();
                    } catch (SQLiteDoneException e) {
                        e.printStackTrace();
                    } finally {
                        if (countStatement != null) {
                            countStatement.clearBindings();
                            countStatement.close();
                        }
                        if (db != null) {
                            db.close();
                        }
                        if (helper != null) {
                            helper.close();
                        }
                    }
                    if (getValue("isFirst") != null
                            && (Boolean) getValue("isFirst") == false) {
                        if (matchCount > TopFragment.MAX_DISP_NUM) {
                            mDataCount = TopFragment.MAX_DISP_NUM;
                        } else {
                            mDataCount = matchCount;
                        }
                    } else {
                        mDataCount = TopFragment.MAX_DISP_NUM;
                    }
                    LogUtil.d("devB", String.format("max disp num = %d",
                            mDataCount));
                }
            }
        }).start();
    }

    /**
     * Marks the screen as not current and stores the design in use as the baseline, so the next
     * refresh reacts only to a design change made while this screen was away.
     */
    @Override
    public void onPause() {
        mIsCurrent = false;
        super.onPause();
        mSavedDesign = AppConfig.getInstance().getDesign();
    }

    // 位置情報取得開始
    private void startSearchLocation() {
        // The coordinates return to -1 first so old values are not used while the new lookup runs.
        // Each call creates a new task and replaces the stored reference.
        mLongitude = -1.0f;
        mLatitude = -1.0f;
        mLocationTask = new LocationAsyncTask(getAppContext());
        mLocationTask.setListener(this);
        // 取得を待つ間 (最長60秒) 展開などの他の AsyncTask を止めないよう並行して実行する
        mLocationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Adds distance_venue, in kilometres, to each venue that has both coordinate keys. Non-empty
     * coordinates are parsed, and when a device fix with both values above zero exists, the
     * distance from Location.distanceBetween is stored with dist_checked false; for example,
     * 12,345 m becomes 12.345. Empty coordinates give 0.0 with dist_checked true. A venue with
     * coordinates but no device fix gets no distance key, so initSort places it after the venues
     * that have one.
     */
    private void calcDistance(List<Map<String, Object>> placeList) {
        float[] results;

        int size = placeList.size();
        for (int i = 0; i < size; i++) {
            Object place = placeList.get(i);
            // The maps built in onLoadFinished are HashMaps, so each of them passes this check.
            if (place instanceof HashMap<?, ?>) {
                @SuppressWarnings("unchecked")
                Map<String, Object> map = (Map<String, Object>) place;
                // The distance is written to results[0]; the array has room for the bearings that
                // distanceBetween may also write.
                results = new float[3];

                if (map.containsKey("latitude") && map.containsKey("longitude")) {
                    String strLatitude = map.get("latitude").toString();
                    String strLongitude = map.get("longitude").toString();

                    if (!strLatitude.equals("") && !strLongitude.equals("")) {
                        double latitude = Double.parseDouble(strLatitude);
                        double longitude = Double.parseDouble(strLongitude);

                        LogUtil.d("devB", String.format(
                                "latitude:%f longitude:%f", latitude, longitude));

                        if ((mLatitude > 0.0f) && (mLongitude > 0.0f)) {
                            Location.distanceBetween(mLatitude, mLongitude,
                                    latitude, longitude, results);

                            map.put("distance_venue", results[0] / 1000.0);
                            map.put("dist_checked", false);
                        }

                    } else {
                        map.put("distance_venue", 0.0);
                        map.put("dist_checked", true);
                    }
                }
            }
        }
    }

    /**
     * 全データダウンロード確認
     */
    public void confirmInitialDatadownload() {

        // Asks before downloading all data. On OK it checks the network again and either shows the
        // no-connection notice (status -1) or hands over to the activity's full update. Dismissing
        // the dialog by any means clears the debounce flag.
        AlertDialog.Builder allDownDialog = new AlertDialog.Builder(mActivity);
        AlertDialog confirmDialog = allDownDialog
                .setTitle(getResources().getString(R.string.confirm))
                .setMessage("オークションデータがありません。ダウンロードしますか？")
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                if (getMainActivity().checkNetwork() == -1) {
                                    // 非接続
                                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                                    builder
                                        .setTitle(getResources().getString(R.string.confirm))
                                        .setMessage(R.string.noconnection_message)
                                        .setNegativeButton(R.string.close, null)
                                        .show();
                                } else {
                                    getMainActivity().showALLUpdate();
                                }
                            }
                        }).setNegativeButton(R.string.cancel, null).show();

        // ダイアログが消えたらフラグを戻す
        confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mIsBottomButtonPress = false;
            }
        });
    }

    /**
     * Offers to bookmark the tapped row. Rows without auc_id are ignored, and rows already
     * bookmarked get a notice. Otherwise the brand and car names are put into the row map, taken
     * from the search param for selectSeg 0 and from the loaded names otherwise, and registration
     * happens only when the user confirms.
     */
    public void confirmRegBookmark(int position) {

        final BookmarkManager manager = BookmarkManager.getInstance();
        final Map<String, Object> item = (Map<String, Object>) mAdapter.getItem(position);

        if (item.containsKey("auc_id")) {
            String aucId = item.get("auc_id").toString();
            boolean result = manager.isExistAuctionId(getAppContext(), aucId);
            if (result) {

                AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
                dialog.setTitle(getResources().getString(R.string.confirm))
                    .setMessage("既にブックマーク登録済です。")
                    .setPositiveButton(R.string.close, null).show();
            } else {
                String selectSeg = "0";
                Object objectSelectSeg = getValue("selectSeg");
                if (objectSelectSeg != null) {
                    selectSeg = objectSelectSeg.toString();
                }

                if (selectSeg.equals("0")){
                    item.put("brand_name", getValue("makerNm").toString());
                    item.put("car_name", getValue("carNm").toString());
                } else {
                    item.put("brand_name", mMakerNm);
                    item.put("car_name", mCarNm);
                }

                AlertDialog.Builder bookmarkAlertDialog = new AlertDialog.Builder(
                        mActivity);
                bookmarkAlertDialog
                        .setTitle(getResources().getString(R.string.confirm))
                        .setMessage(
                                "この物件をブックマークに保存します\nよろしいですか？")
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        TrackEvent.trackEvent("TOP_REGIST_BOOKMARK");
                                        manager.registBookmark(getAppContext(),
                                                item);
                                    }
                                })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            }
        }
    }

    /**
     * Has three paths. A pending first-login flag is consumed and leads to the search screen when
     * this screen is current, or to a reload otherwise. After a search, the list reloads behind a
     * spinner. Before any search, it reloads only while the fragment is attached and the databases
     * exist; otherwise nothing is shown.
     */
    @Override
    public void reLoadTop() {
        // 一覧を空にして先頭から読み直す (reloadData は件数をオフセットにする)
        if (mAdapter != null) {
            mAdapter.getAllItems().clear();
            mAdapter.notifyDataSetChanged();
        }
        if (getValue("mLoginSuccessFirst") != null
            && (Integer) getValue("mLoginSuccessFirst") == 1
            && getMainActivity().isDatabasesExist()) {
            LogUtil.d("devC", "reLoadTop:transitSearch");
            setValue("mLoginSuccessFirst", 0);
            // This restart runs without a car code. When the screen is not current, reloadData
            // then restarts the same loader again with its own arguments.
            getLoaderManager().restartLoader(SQLStatement.TAG_AUCTION, null, this);
            if (mIsCurrent) {
                transitSearchFragment();
            } else {
                mSpinnerDialog = ProgressDialog.show(getActivity(), "お待ちください",
                        "データの準備中です...", true, false);
                reloadData();
            }
        } else {
            LogUtil.d("devC", "reLoadTop:reloadData()");

            Object objectIsFirst = getValue("isFirst");
            if (objectIsFirst != null && !(Boolean) objectIsFirst) {
                mSpinnerDialog = ProgressDialog.show(getActivity(), "お待ちください",
                        "データの準備中です...", true, false);
                reloadData();
            } else {
                if (isAdded() && getMainActivity() != null && getMainActivity().isDatabasesExist()) {
                    mSpinnerDialog = ProgressDialog.show(getActivity(), "お待ちください",
                        "データの準備中です...", true, false);
                    reloadData();
                }
            }
        }
    }

    /**
     * Asks the update API how many auctions were added since the last download and shows the
     * result in the badge. The request starts the day after the stored auction update time,
     * formatted as yyyyMMdd with the zero-based month raised by one; a last update on day 31 of a
     * 31-day month asks from day 01 of the next month. Without a stored time, the default of -1 ms
     * is used, which falls just before the epoch.
     */
    public void checkAuctionUpdateCount() {

        long datetime = getActivity().getSharedPreferences("downloaded_datetime", Context.MODE_PRIVATE)
            .getLong("auction_update_datetime", -1);

        Date updateDateTime = new Date(datetime);

        Calendar calLastUpdate = Calendar.getInstance();
        calLastUpdate.setTime(updateDateTime);
        calLastUpdate.add(Calendar.DATE, 1);

        final String startTakeYmd = String.format(Locale.getDefault(),
            "%04d%02d%02d", calLastUpdate.get(Calendar.YEAR), (calLastUpdate.get(Calendar.MONTH)+1),
            calLastUpdate.get(Calendar.DAY_OF_MONTH));

        // The response is XML in Shift_JIS. Each non-root start tag becomes a one-entry map from
        // tag name to trimmed text, and the last auction_count found is parsed into mAuctionCount.
        // The finally block disconnects and, when this fragment still fills the container and the
        // activity is attached, redraws the action bar on the UI thread, even after a failed
        // request.
        new Thread(new Runnable() {
            HttpURLConnection httpURLConnection;
            InputStream inputStream;

            @Override
            public void run() {
                URL url = null;
                try {
                    url = new URL("http://api.example/webapp/updateApi.php");
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

                try {
                    httpURLConnection = (HttpURLConnection) url.openConnection();
                    // A POST with a form body; the body is written after connect.
                    httpURLConnection.setRequestMethod("POST");
                    httpURLConnection.setDoOutput(true);
                    httpURLConnection.setDoInput(true);
                    httpURLConnection.setUseCaches(false);
                    httpURLConnection.setConnectTimeout(60000);
                    httpURLConnection.setReadTimeout(60000);
                    httpURLConnection.connect();

                    OutputStreamWriter osw = new OutputStreamWriter(httpURLConnection.getOutputStream());
                    BufferedWriter bufferedWriter = new BufferedWriter(osw);

                    bufferedWriter.write(String.format("startTakeYmd=%s", startTakeYmd));
                    LogUtil.d("devB", "POST " + String.format("startTakeYmd=%s", startTakeYmd));
                    bufferedWriter.flush();
                    bufferedWriter.close();
                    osw.close();

                    inputStream = httpURLConnection.getInputStream();

                    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                    XmlPullParser xmlPullParser = Xml.newPullParser();
                    xmlPullParser.setInput(inputStream, "Shift_JIS");

                    int eventType = xmlPullParser.getEventType();
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        // nextText reads the element's text and leaves the parser on its end tag,
                        // so the following next call moves past the whole element. The empty maps
                        // built for other events are not added to the list.
                        Map<String, Object> map = new HashMap<String, Object>();

                        switch (eventType) {
                        case XmlPullParser.START_DOCUMENT: // 読み込み開始
                            break;

                        case XmlPullParser.START_TAG: // 開始タグ読み込み
                            String tagName = xmlPullParser.getName(); // タグ名を取得
                            if (!tagName.equals("root")) { // rootタグは読み飛ばす
                                map.put(tagName, xmlPullParser.nextText()
                                        .trim());
                            }
                            break;

                        case XmlPullParser.END_TAG:
                            xmlPullParser.getName();
                            break;

                        }

                        if (map != null && !map.isEmpty()) {
                            list.add(map);
                        }

                        eventType = xmlPullParser.next();
                    }

                    LogUtil.d("devB", list.toString());

                    // オークション件数を取得
                    for (Map<?, ?> map : list) {
                        if (map.containsKey("auction_count")) {
                            Object objectCount = map.get("auction_count");
                            if (objectCount != null) {
                                String strCount = objectCount.toString();
                                LogUtil.d("devB", "auction_count = " + strCount);
                                mAuctionCount = Integer.parseInt(strCount);
                            }
                        }
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } finally {
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                    
                    FragmentManager fm = getFragmentManager();
                    if((fm != null) && (fm.findFragmentById(R.id.fragment_container) instanceof TopFragment) 
                        && (getActivity() != null)) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setActionBar();
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * 会場順の並べ替えが指定されている場合、読み込み済み一覧を会場までの距離で並べ替える
     */
    private void initSort() {
        // Applies only when mOrderString holds one of the two venue orders. For every loaded row,
        // and every venue with the same place_nm that has a distance, the distance is copied into
        // the row as a string; the rows are then sorted in place by that distance and the adapter
        // is notified. Rows without a distance go last in both directions. Example: with A at 3.2
        // km, B at 0.8 km and C with none, near-first gives B, A, C and far-first gives A, B, C.
        if (getValue("mOrderString") != null
                && (getValue("mOrderString").equals(" a.place_cd ASC") || getValue(
                        "mOrderString").equals(" a.place_cd DESC"))) {

            // 読み込み済み一覧と位置情報の対応付けを実行
            int size = mAdapter.getCount();
            int placeSize = mPlaceItems.size();

            for (int i = 0; i < size; i++) {
                for (int j = 0; j < placeSize; j++) {
                    Object item = mAdapter.getItem(i);
                    Object place = mPlaceItems.get(j);

                    if (item instanceof Map<?, ?>
                            && place instanceof Map<?, ?>) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> map = (Map<String, Object>) item;
                        @SuppressWarnings("unchecked")
                        Map<String, Object> placeMap = (Map<String, Object>) place;

                        if (map.containsKey("place_nm")
                                && placeMap.containsKey("place_nm")) {
                            if (map.get("place_nm").toString().equals(placeMap.get("place_nm").toString())
                                    && placeMap.containsKey("distance_venue")) {
                                // 同一会場名の場合に距離を入れる
                                map.put("distance_venue", placeMap.get("distance_venue").toString());
                            }
                        }
                    }
                }
            }

            // 距離で並べ替え
            if (getValue("mOrderString").equals(" a.place_cd ASC")) {
                // Sort順
                Collections.sort(mAdapter.getAllItems(),
                                new Comparator<Map<String, Object>>() {

                                    String dist1 = "";
                                    String dist2 = "";

                                    double distance1 = 0.0;
                                    double distance2 = 0.0;

                                    // Parses the stored strings back into numbers; an empty string
                                    // on exactly one side counts as 0 km.
                                    @Override
                                    public int compare(
                                            Map<String, Object> lhs,
                                            Map<String, Object> rhs) {
                                        int compareResult = 0;
                                        if (lhs.containsKey("distance_venue")
                                                && rhs.containsKey("distance_venue")) {
                                            dist1 = lhs.get("distance_venue").toString();
                                            dist2 = rhs.get("distance_venue").toString();

                                            if (!dist1.equals("") && !dist2.equals("")) {
                                                distance1 = Double.parseDouble(dist1);
                                                distance2 = Double.parseDouble(dist2);
                                            } else if (dist1.equals("") && !dist2.equals("")) {
                                                distance1 = Double.parseDouble("0");
                                                distance2 = Double.parseDouble(dist2);
                                            } else if (!dist1.equals("") && dist2.equals("")) {
                                                distance1 = Double.parseDouble(dist1);
                                                distance2 = Double.parseDouble("0");
                                            }

                                            compareResult = Double.compare(distance1, distance2);
                                        } else if (!lhs.containsKey("distance_venue")
                                                && !rhs.containsKey("distance_venue")) {
                                            return 0;
                                        } else if (!lhs.containsKey("distance_venue")) {
                                            // A row lacking distance_venue compares as greater,
                                            // which puts it after the rows that have one.
                                            compareResult = 1;
                                        } else {
                                            compareResult = -1;
                                        }

                                        return compareResult;
                                    }
                                });
            } else {
                // Sort逆順
                Collections.sort(mAdapter.getAllItems(),
                                new Comparator<Map<String, Object>>() {

                                    String dist1 = "";
                                    String dist2 = "";

                                    double distance1 = 0.0;
                                    double distance2 = 0.0;

                                    @Override
                                    public int compare(
                                            Map<String, Object> lhs,
                                            Map<String, Object> rhs) {
                                        int compareResult = 0;
                                        if (lhs.containsKey("distance_venue")
                                                && rhs.containsKey("distance_venue")) {
                                            dist1 = lhs.get("distance_venue").toString();
                                            dist2 = rhs.get("distance_venue").toString();

                                            if (!dist1.equals("") && !dist2.equals("")) {
                                                distance1 = Double.parseDouble(dist1);
                                                distance2 = Double.parseDouble(dist2);
                                            } else if (dist1.equals("") && !dist2.equals("")) {
                                                distance1 = Double.parseDouble("0");
                                                distance2 = Double.parseDouble(dist2);
                                            } else if (!dist1.equals("") && dist2.equals("")) {
                                                distance1 = Double.parseDouble(dist1);
                                                distance2 = Double.parseDouble("0");
                                            }

                                            // The arguments are swapped compared with the
                                            // near-first comparator to reverse the distance order,
                                            // while rows without a distance still go last.
                                            compareResult = Double.compare(distance2, distance1);
                                        } else if (!lhs.containsKey("distance_venue")
                                                && !rhs.containsKey("distance_venue")) {
                                            return 0;
                                        } else if (!lhs.containsKey("distance_venue")) {
                                            compareResult = 1;
                                        } else {
                                            compareResult = -1;
                                        }

                                        return compareResult;
                                    }
                                });
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Called by the adapter when a fresh list has finished loading, with the work posted to the UI
     * thread. It attaches the adapter, registers paging, clears isLoading, applies the venue sort,
     * destroys the auction loader and dismisses the spinner.
     */
    @Override
    public void finishInitialLoaded() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mAdapter != null) {
                    mListView.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();
                }

                setEvent();

                isLoading = false;

                initSort();

                // With the loader destroyed, the next restartLoader call always creates a fresh
                // loader from onCreateLoader with its new arguments.
                getLoaderManager().destroyLoader(SQLStatement.TAG_AUCTION);

                if (mSpinnerDialog != null) {
                    mSpinnerDialog.dismiss();
                    mSpinnerDialog = null;
                }
            }
        });
    }

    @Override
    public void finishAddLoaded() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
                isLoading = false;

                getLoaderManager().destroyLoader(SQLStatement.TAG_AUCTION);

                if (mSpinnerDialog != null) {
                    mSpinnerDialog.dismiss();
                    mSpinnerDialog = null;
                }
            }
        });
    }

    /**
     * 緊急アップデートの確認
     */
    public void checkUrgentUpdate() {
        // Runs on a worker thread. It posts fileload=2, together with the local patch number read
        // from the manage table of Master.dldb, to the update API and parses patch_no from the XML
        // reply. When the server number is above the local one, it shows the urgent-update popup
        // on the UI thread. Example: local 10 and server "12" show the popup, and server "10" does
        // not; server "0", an empty value or a missing local number skip the comparison.
        LogUtil.d("devB", "checkUrgentUpdate");

        // ローカルのmanageテーブルのpatch_noとWEB上のpatch_noを比較し、
        // WEB側が新しければ緊急アップデートのお知らせを表示する
        String patchNo = "";
        InputStream inputStream = null;
        // Stays null when Master.dldb is missing or the manage table has no row; %d then formats
        // it as "null" in the request body, and the comparison below is skipped.
        Integer localPatchNo = null; // ローカルPatchNoはNULL
        Integer webPatchNo; // WEB用patchNo

        URL url;

        HttpURLConnection httpURLConnection = null;
        try {
            url = new URL("http://api.example/webapp/updateApi.php");

            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setUseCaches(false);
            httpURLConnection.setConnectTimeout(60000);
            httpURLConnection.setReadTimeout(60000);
            httpURLConnection.connect();

            // パラメーターをセットして、更新リクエストする
            OutputStreamWriter osw = new OutputStreamWriter(
                    httpURLConnection.getOutputStream());
            BufferedWriter bufferedWriter = new BufferedWriter(osw);

            String ticketId = AppConfig.getInstance().getTicket();
            try {
                URLEncoder.encode(ticketId, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            LogUtil.d("devB", "check current manage:patch_no");

            /* 現在のpatchNoを取得 */

            // マスタ(.db)データの読み込み
            // 確認中に画面を離れていれば確認をやめる
            if (getActivity() == null) {
                return;
            }
            // The connection is already open at this point; returning here still runs the finally
            // block, which disconnects it.
            String path = getActivity().getApplicationInfo().dataDir + "/databases";
            File pathInternalDir = new File(path);
            File dbFile = new File(pathInternalDir, "Master.dldb");
            if (dbFile.exists()) {
                DbOpenHelper helper = null;
                SQLiteDatabase db = null;
                SQLiteStatement selectStatement = null;
                try {
                    // ローカルDBに対する接続
                    helper = new DbOpenHelper(getAppContext(),
                            dbFile.getPath(), null, DbOpenHelper.DB_VERSION);
                    db = helper.getReadableDatabase();

                    // 検索文用オプジェクト生成
                    selectStatement = db
                            .compileStatement("SELECT patch_no FROM manage;");
                    try {
                        // simpleQueryForLong throws SQLiteDoneException when the query returns no
                        // row; the exception is caught here and localPatchNo stays null.
                        localPatchNo = (int) selectStatement.simpleQueryForLong();
                        LogUtil.d("devB", String.format("current manage:patch_no = %d", localPatchNo));
                    } catch (SQLiteDoneException e) {
                        e.printStackTrace();
                    }

                } finally {
                    if (selectStatement != null) {
                        selectStatement.close();
                    }
                    if (db != null) {
                        db.close();
                    }
                    if (helper != null) {
                        helper.close();
                    }
                }
            }

            bufferedWriter.write(String.format("fileload=%s&patchNo=%d", "2", localPatchNo));
            bufferedWriter.flush();
            bufferedWriter.close();
            osw.close();

            // リクエスト
            inputStream = httpURLConnection.getInputStream();

            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            XmlPullParser xmlPullParser = Xml.newPullParser();
            xmlPullParser.setInput(inputStream, "Shift_JIS");

            int eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                Map<String, Object> map = new HashMap<String, Object>();

                switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;

                case XmlPullParser.START_TAG:
                    String tagName = xmlPullParser.getName(); // タグ名を取得
                    if (!tagName.equals("root")) { // rootタグは読み飛ばす
                        map.put(tagName, xmlPullParser.nextText().trim());
                    }
                    break;

                case XmlPullParser.END_TAG:
                    xmlPullParser.getName();
                    break;

                }

                if (map != null && !map.isEmpty()) {
                    list.add(map);
                }

                eventType = xmlPullParser.next();
            }

            LogUtil.d("devB", list.toString());

            // WEB上の最新patchNoを取得し、ローカルと比較する
            for (Map<?, ?> map : list) {
                if (map.containsKey("patch_no")) {
                    Object objectPatchNo = map.get("patch_no");
                    if (objectPatchNo != null) {
                        patchNo = objectPatchNo.toString();
                        LogUtil.d("devB", "patch_no = " + patchNo);
                    }

                    // PatchNoのチェック
                    if ((patchNo != null) && !patchNo.equals("0") && (patchNo.length() > 0) && (localPatchNo != null)) {
                        // The number comparison and the popup happen while a second connection, to
                        // the download API, is open; that connection is disconnected in its own
                        // finally block.
                        url = null;

                        try {
                            url = new URL(
                                    "http://api.example/webapp/dataDownloadApi.php");
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }

                        HttpURLConnection urlConnection = null;
                        try {
                            urlConnection = (HttpURLConnection) url.openConnection();
                            urlConnection.setRequestMethod("POST");
                            urlConnection.setDoOutput(true);
                            urlConnection.setDoInput(true);
                            urlConnection.setUseCaches(false);
                            urlConnection.setConnectTimeout(60000);
                            urlConnection.setReadTimeout(60000);
                            urlConnection.connect();

                            webPatchNo = Integer.parseInt(patchNo);

                            LogUtil.d("devB", String.format("WebPatchNo=%d, LocalPatchNo=%d", webPatchNo, localPatchNo));

                            // マスタデータの更新
                            if ((webPatchNo != null) && (webPatchNo > localPatchNo) && (getActivity() != null)) {
                                // The popup is posted only while an activity is attached, and it
                                // runs on the UI thread because this method runs on a worker.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // マスタ更新のお知らせポップアップを表示する。
                                        getMainActivity().showUrgentUpdate();
                                    }
                                });
                            }
                        } catch (ProtocolException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            if (urlConnection != null) {
                                urlConnection.disconnect();
                            }
                        }
                    }
                }
            }

        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } finally {
            // Closes the reply stream and disconnects on every path, including the early return
            // when the activity is gone.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
            LogUtil.d("devB", "checkUrgentUpdate finish");
        }
    }

    /**
     * Stores the fix used for venue sorting and distance calculation and drops the task reference.
     * Venue distances already computed are not recalculated until the next venue load.
     */
    @Override
    public void onLocationSuccess(Location location) {
        LogUtil.d("devA", "TopFragment#onLocationSuccess");
        mLatitude = location.getLatitude();
        mLongitude = location.getLongitude();
        mLocationTask = null;
    }
    
    /**
     * Acts only while an activity is attached. It explains that the distance features are
     * unavailable and offers the system location settings; if no activity handles that screen, the
     * failure is ignored. The task reference is cleared only in the attached case.
     */
    @Override
    public void onLocationError() {
        LogUtil.d("devA", "TopFragment#onLocationError");
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(mActivity)
                        .setTitle(R.string.confirm)
                        .setMessage("現在位置を取得できませんでした。"
                            + "距離範囲指定、最寄りの会場はご利用できません。\n\n"
                            + "位置情報の設定画面を開きます。\n"
                            + "よろしいですか？"
                         )
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
    
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent;
                                try {
                                    intent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
                                    mActivity.startActivity( intent );
                                } catch( ActivityNotFoundException ex ) {} 
                            }
                        })
                        .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
    
                            @Override
                            public void onClick(DialogInterface dialog, int which) {}
                        })
                        .show();
                }
            });
            
            mLocationTask = null;
        }
    }
    
    /**
     * True when the current shared param matches a stored favorite; the ★ and ☆ labels follow this
     * result.
     */
    private boolean isAddedFavoriteCond() {
        SearchParam sp = SearchParamManager.sharedManager().nowParam;
        FavoriteCondManager fcm = FavoriteCondManager.getInstance();
        return fcm.checkCondDuplicate(getActivity(), sp);
    }
    
    /**
     * Reads a boolean preference that defaults to false, so on a fresh install the master counts
     * as not yet downloaded and the initial auction load is skipped.
     */
    private boolean checkMasterDownloaded() {
        return getMainActivity()
            .getSharedPreferences("downloaded_datetime", Context.MODE_PRIVATE)
            .getBoolean("ver_2_1_update_master", false);
    }
    
    /**
     * Runs the rest of the onCurrentFragment refresh that was skipped while the master-update
     * popup was pending. It clears the popup flag, then handles first login or the update count,
     * the notice and favorite state, the redraw after a search, button enabling and the design
     * check. Unlike onCurrentFragment, it restarts the maker-name load without first checking
     * formCarCd.
     */
    @Override
    public void masterPopUpDismiss() {

        mMasterDownloadPopupWake = false;
        if (getValue("mLoginSuccessFirst") != null
                && (Integer) getValue("mLoginSuccessFirst") == 1
                && getMainActivity().isDatabasesExist()) {
            setValue("mLoginSuccessFirst", 0);
            transitSearchFragment();
        } else if (getMainActivity().isDatabasesExist()) {
            checkAuctionUpdateCount();
        }

        mCurrentReadNotice = AppConfig.getInstance().getIsNoticeRead();
        if (mCurrentReadNotice != mSavedReadNotice) {
            LogUtil.d("devB", "changed notice");
            // お知らせ一覧の既読状態をリロード
            try {
                Field field = getMainActivity().getClass().getDeclaredField("mDrawerListView");
                field.setAccessible(true);
                Object object = field.get(getMainActivity());
                if (object != null && object instanceof ListView) {
                    ListView listView = (ListView) object;
                    listView.invalidateViews();
                }
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        mSavedReadNotice = mCurrentReadNotice;
        
        // actionbar整形
        setActionBar();
        
        if (isAddedFavoriteCond()) {
            if (mBtnFavorite != null) {
                mBtnFavorite.setText("★");
            }
        } else {
            if (mBtnFavorite != null) {
                mBtnFavorite.setText("☆");
            }
        }

        // 検索実行後の再描画
        Boolean isSearch = (Boolean) getValue("isSearch");
        // isSearch is read here, after the earlier steps, instead of at the start as
        // onCurrentFragment does.
        if (isSearch) {
            setValue("isSearch", false);
            reDraw();
            String selectSeg = "0"; // 分岐フラグ 0：車種コードで検索、1：メーカー、車種指定
            Object objectSelectSeg = getValue("selectSeg");
            if (objectSelectSeg != null) {
                selectSeg = objectSelectSeg.toString();
            }

            if (selectSeg.equals("0")) {
                setTitle(getValue("conMakerText").toString());
            } else {
                getLoaderManager().restartLoader(SQLStatement.TAG_MAKER_NAME, null, this);
            }
        }
        
        SearchParamManager spm = SearchParamManager.sharedManager();
        //並び替えボタン
        if (mBtnSort == null) {
            mBtnSort = (Button)getView().findViewById(R.id.btn_sort);
        }
        mBtnSort.setEnabled(!spm.nowParam.isFirst);
        
        //お気に入りボタン
        if (mBtnFavorite == null) {
            mBtnFavorite = (Button)getView().findViewById(R.id.btn_favorite);
        }
        mBtnFavorite.setEnabled(!spm.nowParam.isFirst);
        
        getMainActivity().setDrawerIndicatorEnabled(true);
        
        // デザイン設定
        mCurrentDesign = AppConfig.getInstance().getDesign();
        if (mCurrentDesign != mSavedDesign) {
            LogUtil.d("devB", "changed design");
            if (mAdapter != null) mAdapter.notifyDataSetChanged();
            if (mCurrentDesign != 0 && table.isShown()) {
                table.setVisibility(View.GONE);
            } else if (mCurrentDesign == 0 && !table.isShown()) {
                table.setVisibility(View.VISIBLE);
            }
        }

        mSavedDesign = mCurrentDesign;

        setActionBar();
        
    }
}

/*
 * Shows the cars of one brand as a list, loaded from the master database by a loader keyed with
 * the brand id from the arguments, beside a vertical strip of section labels that scrolls the list
 * to a section when touched. Tapping a row writes the chosen car and brand into the SearchParam
 * from the arguments by reflection, clearing dependent conditions when the car differs from the
 * one already stored, and then opens MakerModelFragment with that SearchParam. onCreate must read
 * the arguments before onCreateView starts the loader, because onCreateLoader queries with
 * brand_id. onLoadFinished sets the adapter and section count that the section strip and its touch
 * handler read later.
 */
package jp.co.calvadex.datalinepro.fragment.search;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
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

/**
 * ブランドに紐づく車種選択の画面。車種データを表示、選択するFragment。
 */
public class CarsFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {
    /** 車種が選択されたときに呼ばれるリスナーのインターフェイス */
    private OnCarsSelectListener mListener = null;
    /** 車種リストの表示部分 */
    private ListView mListView;
    /** 車種のデータ */
    private CarsAdapter mAdapter;
    /** セクションの数 */
    private int mSectionCount;
    /** 選択中のセクションのIndex */
    private int mCurSectionSelectionIndex = 0;
    /**
     * Brand id from the "id" argument, empty when there are no arguments; it is the only query
     * argument given to the loader, is stored as makerCd on selection and is forwarded as
     * "brand_cd".
     */
    private String brand_id = "";
    private String brand_name = "";
    /**
     * Search conditions received under "sp"; every setValue and getValue call reads or writes this
     * object, and it is put into the next fragment's arguments under the same key.
     */
    private SearchParam mTmpSp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Turns the main activity's drawer indicator off; setActionBar turns on home-as-up, which
        // onOptionsItemSelected handles.
        getMainActivity().setDrawerIndicatorEnabled(false);

        if (getArguments() != null) {
            // getString with a default gives "" instead of null when a key is absent, so the empty
            // checks elsewhere cover a missing value.
            this.brand_id = getArguments().getString("id", "");
            this.brand_name = getArguments().getString("brand_name",  "");
            this.mTmpSp = (SearchParam) getArguments().getSerializable("sp");
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cars_fragment, null);
        mListView = (ListView) view.findViewById(R.id.list_view);
        setEvent();

        LoaderManager manager = getLoaderManager();
        // restartLoader, unlike initLoader, discards any earlier loader with this id, so the car
        // query runs again each time the view is created.
        manager.restartLoader(SQLStatement.TAG_CARS, null, this);

        return view;
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
    /**
     * 車種が選択されたときに呼び出すリスナーを設定します。
     */
    public void setListener(OnCarsSelectListener listener) {
        mListener = listener;
    }
    /* (非 Javadoc)
     * 現在のFragmentになったときにActionBarを設定します。
     */
    @Override
    public void onCurrentFragment() {
        setActionBar();
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes every menu item, so the only action this fragment handles is the ActionBar home
        // button below.
        menu.clear();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isSuccess = false;
        // Home (the up arrow enabled in setActionBar) returns to the previous screen by popping
        // the back stack; any other item goes to BaseFragment.
        if (item.getItemId() == android.R.id.home) {
            FragmentManager manager = getFragmentManager();
            manager.popBackStack();
            isSuccess = true;
        } else {
            isSuccess = super.onOptionsItemSelected(item);
        }
        return isSuccess;
    }
    /**
     * ActionBar の設定をします。
     */
    private void setActionBar() {
        // ActionBarの取得
        final ActionBar actionBar = getMainActivity().getActionBar();
        // ActionBarを表示
        actionBar.show();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(R.string.select_car);
    }
    /* (非 Javadoc)
     * 引数の条件でDBの中身を取得します
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Hands AsyncLoader the loader id, the database file name and a one-element argument array
        // holding brand_id.
        return new AsyncLoader(this.getAppContext(), id, "Master.dldb", new String[]{this.brand_id});
    }
    /* (非 Javadoc)
     * 読み込みが終わったときのイベント設定します
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The adapter is built from the cursor here because the cursor is closed a few lines
        // below, right after setAdapter.
        mAdapter = new CarsAdapter(getAppContext(), cursor);
        mSectionCount = mAdapter.getSectionCount();
        // Posting defers the section strip to a later turn of this thread's message loop;
        // createSectionSelectionView sizes its labels from the container's measured width and
        // height.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The view is gone when the screen was left before this ran, and a brand without
                // cars has no sections to show.
                if (getView() != null && mSectionCount > 0) {
                    // セクション選択View作成
                    createSectionSelectionView(
                            getView());
                }
            }
        });
        mListView.setAdapter(mAdapter);
        // The cursor is closed here after use; onLoaderReset does nothing.
        cursor.close();
        LogUtil.d("aida", "CarsFragment.onLoadFinished");
    }
    /* (非 Javadoc)
     * ローダーが閉じられた時に何もしないようにします
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
    /**
     * 車種リストをクリックしたときの処理を設定します。
     * 選択した車種を検索条件に設定し、型式選択画面へ遷移します。
     */
    private void setEvent() {
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                // The tapped row is copied into a map of strings; if the adapter is not a
                // CarsAdapter the map stays empty, car_cd and car_nm stay "" and the tap does
                // nothing.
                Map<String, Object> map = new HashMap<String, Object>();
                if (parent.getAdapter() instanceof CarsAdapter) {
                    CarsAdapter adapter = (CarsAdapter) parent.getAdapter();
                    HashMap<String, String> item = (HashMap) adapter.getItem(position);
                    for (Iterator<String> it = item.keySet()
                            .iterator(); it.hasNext(); ) {
                        String key = it.next().toString();
                        String value = item.get(key).toString();
                        map.put(key, value);
                    }
                }
                String car_cd = "";
                // The "_id" column holds the car code and "car_name" the car name; a missing key
                // or null value leaves the empty default.
                if (map.containsKey("_id")) {
                    Object objectCarCd = map.get("_id");
                    if(objectCarCd != null)
                        car_cd = objectCarCd.toString();
                    else
                        car_cd = "";
                }
                String car_nm = "";
                if (map.containsKey("car_name")) {
                    Object objectCarNm = map.get("car_name");
                    if(objectCarNm != null)
                        car_nm = objectCarNm.toString();
                    else
                        car_nm = "";
                }
                // Both the code and the name must be non-empty; otherwise the tap neither changes
                // the conditions nor navigates.
                if (car_cd != null && !car_cd.equals("")
                        && car_nm != null && !car_nm.equals("")) {
                    Field field;
                    try {
                        // A missing carCd field throws NoSuchFieldException here, which skips all
                        // the updates below but still allows navigation.
                        field = mTmpSp.getClass().getDeclaredField("carCd");
                        field.setAccessible(true);
                        LogUtil.d("aida", getValue("carCd") != null ? getValue("carCd").toString() : "");
                        // When SearchParam already holds a different car, every condition tied to
                        // the old car is cleared first: maker, car, grade, maker model and the
                        // year, price, inner value and exhaust ranges, with each range label reset
                        // to "指定無し" (not specified). For example a stored carCd "12" and a tapped
                        // "34" clear all of these; a null carCd (no car chosen yet) or the same
                        // car "34" clears nothing.
                        if(getValue("carCd") != null && !getValue("carCd").toString().equals(car_cd)) {
                            // 前設定車種と変更車種と違う場合
                            setValue("makerCd", null);
                            setValue("makerNm", null);

                            setValue("carCd", null);
                            setValue("carNm", null);
                            setValue("conMakerText", null);

                            setValue("gradeCd", null);
                            setValue("gradeNm", null);
                            setValue("conGradeText", null);

                            setValue("makerModelCd", null);
                            setValue("conMakerModelCdText", null);

                            setValue("minYear", null);
                            setValue("maxYear", null);
                            setValue("conSYearText", "指定無し");
                            setValue("conEYearText", "指定無し");

                            setValue("minValue", null);
                            setValue("maxValue", null);
                            setValue("conSValueText", "指定無し");
                            setValue("conEValueText", "指定無し");

                            setValue("innerValue", null);
                            setValue("conInValueText", null);

                            setValue("minExhaust", null);
                            setValue("maxExhaust", null);
                            setValue("conSExhaustText", "指定無し");
                            setValue("conEExhaustText", "指定無し");
                        }

                        // The new car and brand are written after the optional clearing, so
                        // makerCd and makerNm are filled again even when they were just nulled.
                        setValue("carCd", car_cd);
                        setValue("carNm", car_nm);

                        setValue("makerNm", brand_name);
                        setValue("makerCd", brand_id);

                        // The display text is the brand name, a space and the car name, e.g.
                        // brand_name "Alpha" and car_nm "Beta" give "Alpha Beta".
                        StringBuilder sb = new StringBuilder(brand_name);
                        sb.append(" ")
                                .append(car_nm);
                        setValue("conMakerText", sb.toString());

                        field.set(mTmpSp, car_cd);
                    } catch (NoSuchFieldException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    FragmentManager fm = getFragmentManager();
                    // Navigates only when the container does not already show a
                    // MakerModelFragment, so another tap after it is shown does not push a second
                    // one.
                    if (!(fm.findFragmentById(R.id.fragment_container) instanceof MakerModelFragment)) {
                        // Resets the model and grade conditions so the following screens start
                        // without a previous choice.
                        initSearchData();
                        MakerModelFragment fragment = new MakerModelFragment();
                        Bundle bundle = new Bundle();
                        // "-1" is the grade code that GradeNameAdapter gives its "指定無し" row.
                        bundle.putString("grade_id", "-1");
                        bundle.putString("brand_cd", brand_id);
                        bundle.putString("car_id", car_cd);
                        bundle.putString("car_name", car_nm);
                        bundle.putString("brand_name", brand_name);
                        bundle.putSerializable("sp", mTmpSp);
                        fragment.setArguments(bundle);
                        doTransitFragment(fragment);
                    }
                }
            }
        });
    }
    /**
     * セクション選択Viewを作成します。
     */
    private void createSectionSelectionView(View view) {
        LinearLayout ll = (LinearLayout) view
                .findViewById(R.id.section_select_view_container);
        // TextViewの横幅を決定
        int tvWidth = ll.getWidth();
        // TextViewの高さを決定
        int tvHeight = ll.getHeight() / mSectionCount;
        // The labels are kept in this list so the touch handler can recolour them by section
        // index.
        final List<TextView> list = new ArrayList<TextView>();
        // ループ回してセクションテキストを入れたTextViewを作成し、追加する
        for (int i = 0; i < mSectionCount; i++) {
            TextView tv = new TextView(mActivity.getApplicationContext());
            tv.setTextColor(Color.WHITE);
            tv.setGravity(Gravity.CENTER);
            // Each label takes the full container width and an equal share of its height, e.g. a
            // 400 px tall container with 8 sections gives 50 px labels, with any remainder unused.
            tv.setLayoutParams(new ViewGroup.LayoutParams(tvWidth,
                    tvHeight));
            // セクションテキスト入れる
            tv.setText(mAdapter.getSectionText(i));
            // Labels are appended in section order, so child i shows getSectionText(i) and matches
            // touch index i.
            ll.addView(tv);
            list.add(tv);
        }
        // Viewをクリッカブルにする
        ll.setClickable(true);
        ll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int viewHeight = v.getHeight();
                int action = event.getAction();
                float ypos = event.getY();
                int y = (int) ypos;
                // The touched section is the y position divided by the band height, using the
                // view's height at touch time. With height 400 and 8 sections the band is 50, so y
                // 130 gives index 2; y 410 gives 8, clamped to 7; y -60 gives -1, clamped to 0.
                int index = y / (viewHeight / mSectionCount);
                if (index >= mSectionCount) {
                    index = mSectionCount - 1;
                }
                if (index < 0) {
                    index = 0;
                }
                // アクションがキャンセル
                if (action == MotionEvent.ACTION_CANCEL) {
                    LogUtil.d("minami", "ACTION_CANCEL index=" + index);
                    // アクションが押された時
                } else if (action == MotionEvent.ACTION_DOWN) {
                    // A press scrolls the list to the first row of the touched section and marks
                    // only that label red.
                    LogUtil.d("minami", "ACTION_DOWN index=" + index);
                    // セクション選択Index取得
                    mCurSectionSelectionIndex = index;
                    // ListViewのスクロール位置を変更
                    mListView.setSelection(mAdapter
                            .getSectionTopIndex(mCurSectionSelectionIndex));
                    // すべてのテキストの文字の色をリセット
                    for (TextView tv : list) {
                        tv.setTextColor(Color.WHITE);
                    }

                    TextView tv = list.get(mCurSectionSelectionIndex);
                    // 選択しているセクションの色を変える
                    tv.setTextColor(Color.RED);
                    // アクションが終了 or 範囲外
                } else if (action == MotionEvent.ACTION_OUTSIDE
                        || action == MotionEvent.ACTION_UP) {
                    // すべてのテキストの文字の色をリセット
                    for (TextView tv : list) {
                        tv.setTextColor(Color.WHITE);
                    }
                    // アクションが移動
                } else if (action == MotionEvent.ACTION_MOVE) {
                    LogUtil.d("minami", "ACTION_MOVE index=" + index);
                    // セクション選択したIndexと前回のIndexが違う場合
                    if (mCurSectionSelectionIndex != index) {
                        mCurSectionSelectionIndex = index;
                        mListView.setSelection(mAdapter
                                .getSectionTopIndex(mCurSectionSelectionIndex));

                        // すべてのテキストの文字の色をリセット
                        for (TextView tv : list) {
                            tv.setTextColor(Color.WHITE);
                        }
                    }
                    TextView tv = list.get(mCurSectionSelectionIndex);
                    // 選択しているセクションの色を変える
                    tv.setTextColor(Color.RED);
                }
                // Returning false hands the event on to the view's own handling; because the
                // container was made clickable above, it keeps receiving the MOVE and UP events of
                // the gesture.
                return false;
            }
        });
    }

    /**
     * 車種選択に続く検索条件を初期化します。
     */
    private void initSearchData() {

        //車種選択
        setValue("modelCd", null);
        //型式選択
        setValue("makerModelCd", null);
        //グレード選択
        setValue("gradeCd", "");
        // Clears the model, maker model and grade-check conditions; gradeCd is set to an empty
        // string rather than null.
        setValue("conGradeCheck", null);
        LogUtil.d("touma", "initSearchData");
    }

    /**
     * 車種検索画面のパラメータを設定します。
     */
    private void setValue(String name, Object data) {
        Field field = null;
        try {
            // getDeclaredField only finds fields declared on SearchParam's own runtime class, not
            // inherited ones. An unknown name, or a value whose type does not fit the field
            // (IllegalArgumentException), is only printed and leaves mTmpSp unchanged.
            field = mTmpSp.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(mTmpSp, data);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * 車種検索画面のデータを取得します。
     */
    private Object getValue(String name) {
        Field field = null;
        try {
            field = mTmpSp.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(mTmpSp);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // Returns null both for a failed lookup and for a field whose value is null; callers
        // cannot tell these apart.
        return null;
    }
    /**
     * 車種選択画面で車種を選んだときに呼び出されるリスナーのインターフェイス
     */
    public interface OnCarsSelectListener {
        public void onCarSelected(String carCd, String carName);
    }
}

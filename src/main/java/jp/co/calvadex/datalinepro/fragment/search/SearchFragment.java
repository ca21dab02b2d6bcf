/*
 * Lets the user build auction search conditions and run a count query against them. The car can be
 * chosen in two modes: by brand, car and grade (selectSeg 0), or by type designation number and
 * category code (selectSeg 1). The remaining filters come from a NarrowdownAdapter list. Every
 * value goes through reflection into mTmpSearchParam, a clone of SearchParamManager's nowParam,
 * and child pickers receive that object under "sp". Loaders read Master.dldb and Auction.dldb for
 * colors, car codes, years and displacement, and the year and displacement lists are filled in
 * place so the adapter rows see them. A search counts matching rows on a worker thread; only a
 * non-zero count publishes the param and pops back to "TopFragment".
 */
package jp.co.calvadex.datalinepro.fragment.search;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.calvadex.datalinepro.R;
import jp.co.calvadex.datalinepro.TrackEvent;
import jp.co.calvadex.datalinepro.car_inspection_certificate_reading.CarRegistrationReadingActivity;
import jp.co.calvadex.datalinepro.common.JapaneseDateFormat;
import jp.co.calvadex.datalinepro.database.AsyncLoader;
import jp.co.calvadex.datalinepro.database.DbOpenHelper;
import jp.co.calvadex.datalinepro.database.SQLStatement;
import jp.co.calvadex.datalinepro.favoritecond.SearchParam;
import jp.co.calvadex.datalinepro.favoritecond.SearchParamManager;
import jp.co.calvadex.datalinepro.fragment.BaseFragment;
import jp.co.calvadex.datalinepro.fragment.favoritecond.FavoriteCondFragment;
import jp.co.calvadex.datalinepro.fragment.narrowdown.NarrowdownAdapter;
import jp.co.calvadex.datalinepro.fragment.narrowdown.venue.NarrowdownVenueFragment;
import jp.co.calvadex.datalinepro.util.LogUtil;

/**
 * 条件指定画面
 */
public class SearchFragment extends BaseFragment implements
		LoaderManager.LoaderCallbacks<Cursor>,
		NarrowdownAdapter.PlaceSelectListener,
		NarrowdownVenueFragment.FinishPlaceSelectListener,
		NarrowdownAdapter.AvalueSelectListener,
		NarrowdownAdapter.ExclusiveDialogListener{

	// 取得するカラムの定義
	// CAR_CD：車両コード
	public final static String COLUMN_CAR_CD = "car_cd";
	// GRADE_CD：グレードコード
	public final static String COLUMN_GRADE_CD = "grade_cd";

	// ブランドID
	private String mBrandId = "";
	// 車種・車名コード
	private String mCarId = "";
	// 型式指定時の車種コード
	private String mFormCarId = "";
	// 前回検索した型式指定時の車種コード
	private String mOldFormCarId = "-1";
	// 型式指定時のグレードコード
	private String mFormGradeCd = "";
	// グレードコード
	private String mGradeId = "";
	/**
	 * Display names for the chosen brand, car and grade, used for header texts and passed to the
	 * grade picker.
	 */
	private String mBrandName = "";
	private String mCarName = "";
	private String mGradeName = "";
	// typeCd：型式指定
	private String mTypeCd = "";
	// categoryCd：区分指定
	private String mCategoryCd = "";

	// カラー
	private ArrayList<Map<String, Object>> colorItems;
	// 車検
	private String[] inspectItems;
	// 走行距離
	private ArrayList<Map<String,Object>> distanceItems;
	// 年式
	private ArrayList<Map<String,Object>> yearItems;
	// 評価点
	private ArrayList<Map<String,Object>> valueItems;
	// シフト
	private ArrayList<Map<String,Object>> shiftItems;
	// 排気量
	private ArrayList<String> exhaustItems;
	// 会場アイテム
	private ArrayList<String> venueItems;

	// AlertDialog
	private AlertDialog mAlertDialog = null;

	// 設定画面表示フラグ
	private Boolean mOnSearchFlg = false;

	// リストビュー
	private ListView mListView;
	// アダプタ
    private NarrowdownAdapter mNarrowAdapter;
    /**
     * Built from the grades loader; only its creation matters here, because it makes the grade row
     * clickable.
     */
    private GradeNameAdapter mAdapter;

    // 検索ボタン
    private Button mButtonSearch;

    /**
     * Row descriptors handed to NarrowdownAdapter; list order is the order of the rows on screen.
     */
    private List<SparseArray<Object>> mList;

    /**
     * Guard against double taps: set when a search or venue transition starts, and cleared by
     * onCurrentFragment, a zero-hit result or the dismissal of a message dialog.
     */
    private boolean isTransit;

    /**
     * When true, onCurrentFragment reloads the mode from selectSeg instead of keeping
     * mMakerCarsOn; set before transitions that pop or replace this screen.
     */
    private boolean isTransitFragment = true;

    /**
     * Which side (from or to) of the year row asked for data; -1 means no dialog is waiting for
     * the year loader.
     */
    private int mModelYearTag = -1;
    /**
     * Same as mModelYearTag, for the displacement row.
     */
    private int mExhaustTag = -1;

	/**
	 * List header holding the mode buttons and the car and designation inputs; it scrolls with the
	 * rows.
	 */
	private View mViewNarrowDown;

	/**
	 * Current mode: 0 for brand/car/grade, anything else for designation number and category.
	 */
	private Integer mMakerCarsOn;
	private Button mButtonMakerCars;
	private Button mButtonMakeClassification;
	private Button mButtonShowFavoriteCond;

	private LinearLayout mLayoutMakerCars;
	private LinearLayout mLayoutMakeClassification;
	private LinearLayout mLinearLayoutGrade;
	private LinearLayout mLinearLayoutModel;
	private LinearLayout mLinearLayoutMakerCarsClickable;
	private LinearLayout mLinearLayoutMakerModel;
	private TextView mTextViewMakerCars;
	private TextView mTextViewGrade;
	private TextView mTextViewModel;
	private TextView mTextViewMakerModel;

	// 型式指定
	private EditText mEditTextMake;
	// 区分指定
	private EditText mEditTextClassification;
	// 車検証読み取りボタン
	private Button mButtonReadRegist;

	/**
	 * Working copy of the conditions. Every setValueToSearchParam and getValueFromSearchParam call
	 * acts on this object, and it becomes SearchParamManager's nowParam only when a search finds
	 * rows.
	 */
	private SearchParam mTmpSearchParam;

	/**
	 * True from the moment the car-code loader is created until its result is handled, so focus
	 * changes don't start a second lookup.
	 */
	private boolean mCarSearchProcessing = false;

	/**
	 * True while this fragment's message or rating dialog is up; showMessage and
	 * onClickAvalueSelect do nothing while it is set.
	 */
	private boolean isShowing = false;

	/**
	 * Number of rating entries listed when the rating pre-count returns 0.
	 */
	private static final int AVALUE_LIMIT = 11;

    /**
     * Worker that turns the year cursor into list entries; kept so onDestroyView can interrupt it.
     */
    private Thread mThYearSearch;

    /**
     * Worker for the displacement cursor, kept for the same reason as mThYearSearch.
     */
    private Thread mThExhaustSearch;

	// フラグメント生成
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The options menu flag is needed so onCreateOptionsMenu runs and clears items left by the
		// previous screen.
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		setActionBar();
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION);
		getActivity().getWindow().setSoftInputMode(512);
		// Edits stay on this clone; the manager's nowParam changes only in doSearchCarWithParam
		// after a count above 0.
		mTmpSearchParam = SearchParamManager.sharedManager().cloneNowParam();
		LogUtil.d("touma", "SearchFragment:onCreate()");
	}

	// Viewの生成
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

    	LogUtil.d("aida", "SearchFragment : onCreateView");
    	View view = null;

    	// Each new view starts with isSearch false; doSearchCarWithParam and
    	// popBackStackToSearchFragment set it true again just before leaving.
    	setValueToSearchParam("isSearch", false);

    	// A param without a mode defaults to brand/car/grade.
    	if (getValueFromSearchParam("selectSeg") == null) {
    		setValueToSearchParam("selectSeg", 0);
    	}

    	// カラー一覧の読み込み
    	getLoaderManager().restartLoader(SQLStatement.TAG_NARROW_COLORS, null, this);
    	// Arguments prefill the car choice, and each value is also written into the param so a
    	// search uses it.
    	if (null != getArguments()) {
    		mBrandId = getArguments().getString("brand_id");
    		mBrandName = getArguments().getString("brand_name");
    		mCarId = getArguments().getString("car_id");
    		mCarName = getArguments().getString("car_name");
    		mGradeId = getArguments().getString("grade_id");
    		mGradeName = getArguments().getString("grade_name");
    		setValueToSearchParam("makerCd", mBrandId);
    		setValueToSearchParam("makerNm", mBrandName);
    		setValueToSearchParam("carCd", mCarId);
    		setValueToSearchParam("carNm", mCarName);
    		setValueToSearchParam("gradeCd", mGradeId);
    		setValueToSearchParam("gradeNm", mGradeName);
    	}
		    // Inflation is retried until it yields a view; any Throwable is printed and the loop
		    // tries again.
		    do{
		    	try {
		    		view = inflater.inflate(R.layout.fragment_search, container, false);
				} catch (Throwable e) {
					e.printStackTrace();
				}
            }while (view == null);
		// The list must exist before createNarrowdownItem fills it and before the adapter is built
		// on it; the adapter keeps the same list and the same item lists.
		mList = new ArrayList<SparseArray<Object>>();
		createNarrowdownItem();
		// The header is inflated without a parent and added to the ListView below.
		mViewNarrowDown = inflater.inflate(R.layout.search_header,null);
		mNarrowAdapter = new NarrowdownAdapter(getActivity(), mList,this,this,this);

		 mListView = (ListView) view.findViewById(R.id.listview);
		// アダプターを設定
		if(mListView.getHeaderViewsCount() == 0) {
			 // The count check keeps the header from being added twice to a ListView that already
			 // has it.
			 mListView.addHeaderView(mViewNarrowDown);
		}
		  // The adapter is set after the header, because older platform versions accept headers
		  // only before setAdapter.
		  mListView.setAdapter(mNarrowAdapter);
	  // 車種指定有効化ボタン
		mButtonMakerCars = (Button) mViewNarrowDown.findViewById(R.id.btn_maker_cars);
		// 形式指定有効化ボタン
		mButtonMakeClassification = (Button)mViewNarrowDown.findViewById(R.id.btn_make_classification);

		// Starts in brand mode look, with its own button disabled; onCurrentFragment sets the real
		// state from selectSeg.
		mButtonMakerCars.setClickable(false);
		mButtonMakerCars.setEnabled(false);
		mButtonShowFavoriteCond = (Button) mViewNarrowDown.findViewById(R.id.btn_show_favoritecond);
		// ブランド＞車種
		mLayoutMakerCars =(LinearLayout) mViewNarrowDown.findViewById(R.id.maker_cars);
		// ブランド＞車種＞タップ
		mLinearLayoutMakerCarsClickable = (LinearLayout) mViewNarrowDown.findViewById(R.id.maker_car_ll);
		// テキストビューmaker_cars
		mTextViewMakerCars=(TextView) mViewNarrowDown.findViewById(R.id.maker_textview);
		// グレード
		mLinearLayoutGrade = (LinearLayout) mViewNarrowDown.findViewById(R.id.grade_ll);
		// テキストビューgrade
		mTextViewGrade = (TextView) mViewNarrowDown.findViewById(R.id.grade_textview);
		// クリック可否のフラグ
		mLinearLayoutGrade.setClickable(false);
		// 形式指定
		mLinearLayoutMakerModel = (LinearLayout) mViewNarrowDown.findViewById(R.id.makermodel_ll);
		// テキストビューmakermodel
		mTextViewMakerModel = (TextView) mViewNarrowDown.findViewById(R.id.makermodel_textview);
		// クリック可否のフラグ
		mLinearLayoutMakerModel.setClickable(false);

		// 0ー＞車種指定 1ー＞型式指定
		mMakerCarsOn = (Integer) getValueFromSearchParam("selectSeg");

		// 区分・形式指定
		mLayoutMakeClassification = (LinearLayout)mViewNarrowDown.findViewById(R.id.make_classification);
		// 型式入力
		mEditTextMake = (EditText)mViewNarrowDown.findViewById(R.id.make_edt);
		// 区分入力
		mEditTextClassification = (EditText)mViewNarrowDown.findViewById(R.id.classification_edt);
		// 車種指定
		mLinearLayoutModel = (LinearLayout)mViewNarrowDown.findViewById(R.id.model_ll);
		// 車種指定・テキスト
		mTextViewModel = (TextView)mViewNarrowDown.findViewById(R.id.model_textview);

		// Starts the registration-certificate reader; its result is handled in onActivityResult.
		mButtonReadRegist = (Button)mViewNarrowDown.findViewById(R.id.car_registration_reading);

		// The designation panel stays hidden until onCurrentFragment finds mode 1.
		mLayoutMakeClassification.setVisibility(View.GONE);

    	// The bottom search button lives in the fragment layout, not in the list header.
    	mButtonSearch = (Button) view.findViewById(R.id.btn_narrowdown_with_param);

		// setEvent needs every view above bound, and it also writes the header texts from the
		// argument names.
		setEvent();

		return view;
	}

	/**
	 * Clearing leaves the action bar with only the custom view from setActionBar, where the clear
	 * button lives.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		/* 画面遷移時にアクションバーのメニューが表示される場合、clear() でクリアする。 */
		menu.clear();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handles the clear-conditions and narrow-down actions; the clear case does the same work
		// as the action bar clear button.
		switch (item.getItemId()) {

			// 入力された条件をクリア
			case R.id.menu_clear_param:
				// 戻る場合の工夫
				Integer tmpMakerCarsOn = 0;
				// The mode is read before the param is replaced so that clearing keeps the user in
				// the same mode; a missing value counts as 0.
				Object objMakerCarsOn = getValueFromSearchParam("selectSeg");
				if(objMakerCarsOn != null) {
					tmpMakerCarsOn = (Integer) objMakerCarsOn;
				}
				// A fresh SearchParam replaces the working copy; nowParam in the manager is not
				// touched.
				mTmpSearchParam = new SearchParam();
				// The kept mode is copied into the fresh param, since a new SearchParam would
				// otherwise have no selectSeg.
				mMakerCarsOn = tmpMakerCarsOn;
				setValueToSearchParam("selectSeg", mMakerCarsOn);
				mTextViewMakerCars.setText(
						R.string.search_makercar_hint);
				mTextViewMakerModel.setText(
						R.string.search_typenm_hint);
				mTextViewGrade.setText(
						R.string.search_grade_hint);
				// Emptying the inputs does not trigger a lookup, because only a focus loss with
				// text in the other field does.
				mEditTextMake.setText("");
				mEditTextClassification.setText("");
				mTextViewModel.setText(
						R.string.search_typenm_hint);
				mCarId = "";
				mFormCarId = "";
				// Setting the same adapter again makes the ListView rebuild every row from the
				// fresh param.
				mListView.setAdapter(mNarrowAdapter);

				break;

			// 上記条件で絞り込む
			case R.id.menu_narrow_down:
				// 連打対策
				if(!isTransit){
					// Set before the search starts so further taps are ignored until isTransit is
					// released.
					isTransit = true;
					deleteDialog();
					doSearchCarWithParam();
				}
				break;

			default:
				// Other items are left to the superclass call below.
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	// アクションバーにボタンを作る
	private void setActionBar() {
		// Configures the action bar with a custom view carrying the clear button, and turns off
		// the drawer indicator so the home button acts as up.
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setTitle(R.string.search_condition);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
		getMainActivity().setDrawerIndicatorEnabled(false);
		actionBar.setCustomView(R.layout.search_actionbar_customview);
		Button button = (Button) actionBar.getCustomView().findViewById(R.id.button_clear);
		// The label is set in code, overriding any text in the custom view layout.
		button.setText("条件をクリア");

		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same steps as the clear-param menu case: the mode is kept and everything else is
				// reset.
				TrackEvent.trackEvent("SEARCH_ACTIONBAR_CLEAR");
				// 戻る場合の工夫
				Integer tmpMakerCarsOn = 0;
				Object objMakerCarsOn = getValueFromSearchParam("selectSeg");
				if(objMakerCarsOn != null) {
					tmpMakerCarsOn = (Integer) objMakerCarsOn;
				}
				// Replaces the working param; header texts are reset by hand below because they do
				// not follow the param by themselves.
				mTmpSearchParam = new SearchParam();
				mMakerCarsOn = tmpMakerCarsOn;
				setValueToSearchParam("selectSeg", mMakerCarsOn);
				mTextViewMakerCars.setText(
						R.string.search_makercar_hint);
				mTextViewMakerModel.setText(
						R.string.search_typenm_hint);
				mTextViewGrade.setText(
						R.string.search_grade_hint);
				mEditTextMake.setText("");
				mEditTextClassification.setText("");
				mTextViewModel.setText(
						R.string.search_typenm_hint);
				mCarId = "";
				mFormCarId = "";
				// Setting the adapter again forces every row to redraw from the empty param.
				mListView.setAdapter(mNarrowAdapter);
			}
		});
	}

	@Override
	public void onCurrentFragment() {
		// Re-applied on every return because other screens replace the action bar setup.
		setActionBar();
		// Returning here ends any pending transition, so buttons guarded by isTransit work again.
		isTransit = false;
		// 戻る場合の工夫
		if((mMakerCarsOn.intValue() != 0 && mFormCarId != null && !mFormCarId.equals("") && !mFormCarId.equals(mTmpSearchParam.formCarCd))
				||
				(mMakerCarsOn.intValue() == 0 && mCarId != null && !mCarId.equals("") && !mCarId.equals(mTmpSearchParam.carCd))) {
			// The cached year and displacement lists belong to the previously held car; when the
			// param now names another one they are cleared so the next dialog reloads. Example:
			// mCarId "100" while the brand picker left carCd "200" clears both lists.
			if(yearItems != null) {
				yearItems.clear();
			}
			if(exhaustItems != null) {
				exhaustItems.clear();
			}
		}

		// After a transition the mode comes from the param, defaulting to 0 and writing that
		// default back.
		if(isTransitFragment) {
			Object objMakerCarsOn = getValueFromSearchParam("selectSeg");
			if(objMakerCarsOn != null) {
				mMakerCarsOn = (Integer) objMakerCarsOn;
			} else {
				mMakerCarsOn = 0;
				setValueToSearchParam("selectSeg",mMakerCarsOn);
			}
		}
		// Later calls keep mMakerCarsOn as set by the mode buttons until the next transition sets
		// the flag again.
		isTransitFragment = false;

		// The con*Text fields hold display text for the chosen conditions; each one is rewritten
		// here from the current values, or set to null when nothing is chosen.
		Object objectMakerModelCd = getValueFromSearchParam("makerModelCd");
		if (objectMakerModelCd != null && !objectMakerModelCd.equals("")) {
				mTextViewMakerModel.setText(objectMakerModelCd.toString());
				// 車種指定
				setValueToSearchParam ("conMakerModelCdText", mTextViewMakerModel.getText().toString());
		} else {
			mTextViewMakerModel.setText(R.string.search_typenm_hint);
			setValueToSearchParam ("conMakerModelCdText", null);
		}

		// Codes from the param overwrite the local copies so the grade and model pickers get what
		// the sub-screens chose.
		Object objectGradeCd = getValueFromSearchParam("gradeCd");
		if(objectGradeCd != null) {
			mGradeId = objectGradeCd.toString();
		}

		Object objectGradeNm = getValueFromSearchParam("gradeNm");
		if(objectGradeNm != null) {
			mGradeName = objectGradeNm.toString();
			// An empty grade name counts as no grade and shows the hint.
			if (!mGradeName.equals("")) {
				StringBuilder sb = new StringBuilder();
				sb.append(mGradeName);
				mTextViewGrade.setText(sb.toString());
				// グレード指定
				setValueToSearchParam ("conGradeText", mTextViewGrade.getText().toString());
			} else {
				// hintの値に変更
				mTextViewGrade.setText(getResources().getString(R.string.search_grade_hint));
				setValueToSearchParam ("conGradeText", null);
			}
		} else {
			mTextViewGrade.setText(getResources().getString(R.string.search_grade_hint));
			setValueToSearchParam ("conGradeText", null);
		}

		// Brand and car names are refreshed only when makerNm is present; carCd is read separately
		// below.
		Object objectMakerCd = getValueFromSearchParam("makerCd");
		if(objectMakerCd != null) {
			mBrandId = objectMakerCd.toString();
		}

		Object objectMakerNm = getValueFromSearchParam("makerNm");
		if(objectMakerNm != null) {
			mBrandName = objectMakerNm.toString();
			Object objectCarNm = getValueFromSearchParam("carNm");
			if(objectCarNm != null) {
				mCarName = objectCarNm.toString();
			}
		}

		Object objectCarCd = getValueFromSearchParam("carCd");
		if(objectCarCd != null) {
			mCarId = objectCarCd.toString();
		}

		// The mode decides which panel is shown and which button is enabled; the disabled button
		// marks the active mode.
		if (mMakerCarsOn.intValue() == 0){
			mLayoutMakeClassification.setVisibility(View.GONE);
			mLayoutMakerCars.setVisibility(View.VISIBLE);
			mButtonMakerCars.setClickable(false);
			mButtonMakerCars.setEnabled(false);
			mButtonMakeClassification.setClickable(true);
			mButtonMakeClassification.setEnabled(true);

		} else {
			mLayoutMakerCars.setVisibility(View.GONE);
			mLayoutMakeClassification.setVisibility(View.VISIBLE);
			mButtonMakeClassification.setClickable(false);
			mButtonMakeClassification.setEnabled(false);
			mButtonMakerCars.setClickable(true);
			mButtonMakerCars.setEnabled(true);
			LogUtil.d("touma", "Search:ModelCd");
		}
		// The car header text comes from conMakerText, which is set elsewhere, and falls back to
		// the hint.
		Object objConMakerText = getValueFromSearchParam("conMakerText");
		if (objConMakerText != null && !objConMakerText.toString().equals("")) {
			mTextViewMakerCars.setText(objConMakerText.toString());
		}else{
			mTextViewMakerCars.setText(
					getString(R.string.search_makercar_hint));
		}
		// modelCd is shown as plain text; a null modelCd shows the hint and clears conModelCdText.
		Object objectModelCd = getValueFromSearchParam("modelCd");
		if(objectModelCd != null) {
				mTextViewModel.setText(objectModelCd.toString());
				setValueToSearchParam ("conModelCdText", mTextViewModel.getText().toString());
		} else {
			mTextViewModel.setText(R.string.search_typenm_hint);
			setValueToSearchParam ("conModelCdText", null);
		}
		// Only a non-null formCarCd replaces mFormCarId, so a null leaves the last resolved code
		// in place.
		Object objectFormCarId = getValueFromSearchParam("formCarCd");
		if(objectFormCarId != null) {
			mFormCarId = objectFormCarId.toString();
		}
		// The inputs are reloaded from the param, so typing that was never stored with searchCarCd
		// is lost on return.
		Object objectTypeCd = getValueFromSearchParam("typeCd");
		if(objectTypeCd != null) {
			mTypeCd = objectTypeCd.toString();
			mEditTextMake.setText(mTypeCd);
		}else{
			mEditTextMake.setText("");
		}
		Object objectCategoryCd = getValueFromSearchParam("categoryCd");
		if(objectCategoryCd != null) {
			mCategoryCd = objectCategoryCd.toString();
			mEditTextClassification.setText(mCategoryCd);
		}else{
			mEditTextClassification.setText("");
		}
		// Colors are loaded again only when the list was never created.
		if(colorItems == null) {
			getLoaderManager().restartLoader(SQLStatement.TAG_NARROW_COLORS, null, this);
		}

	}

	// 各 Listener の設定
	private void setEvent() {

		// Opening favorites sets isTransitFragment so the mode is read again from the param on
		// return.
		mButtonShowFavoriteCond.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TrackEvent.trackEvent("SEARCH_FAVORITE");
				Fragment curFragment = getFragmentManager().findFragmentById(
						R.id.fragment_container);
    			// The current container fragment is checked so that a repeated tap cannot stack a
    			// second copy of the target screen.
    			if (!(curFragment instanceof FavoriteCondFragment)) {
					FavoriteCondFragment fragment = new FavoriteCondFragment();
					isTransitFragment = true;
					doTransitFragment(fragment);
				}


			}
		});

		// Same double-tap guard as the menu item; deleteDialog first closes any open dialog and
		// the progress indicator.
		mButtonSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TrackEvent.trackEvent("SEARCH_BOTTOM_SEARCH");
				// 連打対策
				if(!isTransit) {
					// ダイアログ削除
					deleteDialog();
					isTransit = true;
					doSearchCarWithParam();
				}
			}
		});

		// 車種指定
		mButtonMakerCars.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Switches to brand/car mode; checkCellStatus recomputes which rows are enabled
				// for the new mode before the redraw.
				TrackEvent.trackEvent("SEARCH_METHOD_BRAND");
				closeKeyboard();
				// テキスト・カーと車種の切り替え
				mLayoutMakeClassification.setVisibility(View.GONE);
				mLayoutMakerCars.setVisibility(View.VISIBLE);

				mButtonMakerCars.setClickable(false);
				mButtonMakeClassification.setClickable(true);

				// 保存用変数に挿入
				mMakerCarsOn = 0;
				// 0ー＞車種指定 1ー＞型式指定
				setValueToSearchParam("selectSeg",0);

				//隠れるボタンの表示非表示の切り替え
				mNarrowAdapter.checkCellStatus();
				mNarrowAdapter.notifyDataSetChanged();

				mButtonMakerCars.setEnabled(false);
				mButtonMakeClassification.setEnabled(true);
				// Year and displacement lists from the designation mode don't apply to the chosen
				// car, so they are cleared when a car is set.
				if(mMakerCarsOn.intValue() == 0 && mCarId != null && !mCarId.equals("")) {
					if(yearItems != null) {
						yearItems.clear();
					}
					if(exhaustItems != null) {
						exhaustItems.clear();
					}
				}
			}
		});

		// 型式指定
		mButtonMakeClassification.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Switches to designation mode, mirroring the brand mode handler.
				TrackEvent.trackEvent("SEARCH_METHOD_FORM");
				// キーボードを閉じる
				closeKeyboard();
				// テキスト・カーと車種の切り替え
				mLayoutMakerCars.setVisibility(View.GONE);
				mLayoutMakeClassification.setVisibility(View.VISIBLE);

				mButtonMakeClassification.setClickable(false);
				mButtonMakerCars.setClickable(true);

				// 保存用変数に挿入
				mMakerCarsOn = 1;
				// 0ー＞車種指定 1ー＞型式指定
				setValueToSearchParam("selectSeg",1);
				//隠れるボタンの表示非表示の切り替え
				mNarrowAdapter.checkCellStatus();
				mNarrowAdapter.notifyDataSetChanged();
				mButtonMakerCars.setEnabled(true);
				mButtonMakeClassification.setEnabled(false);
				// Cleared when a designation car is resolved, since the lists may hold data for
				// the brand-mode car.
				if(mMakerCarsOn.intValue() != 0 && mFormCarId != null && !mFormCarId.equals("")) {
					if(yearItems != null) {
						yearItems.clear();
					}
					if(exhaustItems != null) {
						exhaustItems.clear();
					}
				}
			}
		});
		// 車種＞ブランド選択
		mLinearLayoutMakerCarsClickable.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The brand picker gets the working param under "sp" so it can write the chosen
				// brand and car.
				TrackEvent.trackEvent("SEARCH_BRAND_BRAND");
				Fragment curFragment = getFragmentManager().findFragmentById(
						R.id.fragment_container);
				if (!(curFragment instanceof BrandFragment)) {
					BrandFragment fragment = new BrandFragment();
					Bundle bundle = new Bundle();
					bundle.putSerializable("sp",mTmpSearchParam);
					fragment.setArguments(bundle);
					doTransitFragment(fragment);
				}
			}
		});
		// 車種＞グレード選択
		mLinearLayoutGrade.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a car the tap is ignored, because grades are looked up by car code.
				TrackEvent.trackEvent("SEARCH_BRAND_GRADE");
				// 車種が選択されていなかったら遷移しないようにする
				if (mCarId != null && !mCarId.equals("")) {
					Fragment curFragment = getFragmentManager().findFragmentById(
							R.id.fragment_container);
					if (!(curFragment instanceof GradeNameFragment)) {
						GradeNameFragment fragment = new GradeNameFragment();
						Bundle bundle = new Bundle();
						bundle.putString("brand_id", mBrandId);
						bundle.putString("car_id",mCarId);
						bundle.putString("car_name", mCarName);
						bundle.putString("brand_name", mBrandName);
						bundle.putSerializable("sp",mTmpSearchParam);
						fragment.setArguments(bundle);
						doTransitFragment(fragment);
					}
				}
			}
		});

		// 画面復帰時に選択したメーカー＞車種名を表示させる
        if (!(mBrandName.equals("") || mCarName.equals(""))){
			// Header shows "brand ・ car" when both names are non-empty, for example from
			// arguments.
			StringBuilder sb = new StringBuilder();
    		sb.append(mBrandName);
    		sb.append(" ・ ");
    		sb.append(mCarName);
		    mTextViewMakerCars.setText(sb.toString());
			  setValueToSearchParam("makerNm", mBrandName);
		}
    	// 画面復帰時に選択したグレードを表示させる
    	 if (!(mGradeName.equals(""))){
			// The grade name alone is shown; the empty prefix does not change it.
			StringBuilder sb = new StringBuilder();
			sb.append("");
			sb.append(mGradeName);
			 mTextViewGrade.setText(sb.toString());
		  }

		// 車種＞型式選択
		mLinearLayoutMakerModel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The model picker also needs a car and gets the grade and car codes as arguments.
				TrackEvent.trackEvent("SEARCH_BRAND_FORM");
				// 車種が選択されていなかったら遷移しないようにする
				if (mCarId != null && !mCarId.equals("")) {
					Fragment curFragment = getFragmentManager().findFragmentById(
							R.id.fragment_container);
					if (!(curFragment instanceof MakerModelFragment)) {
						MakerModelFragment fragment = new MakerModelFragment();
						Bundle bundle = new Bundle();
						bundle.putString("grade_id", mGradeId);
						bundle.putString("car_id", mCarId);
						bundle.putSerializable("sp",mTmpSearchParam);
						fragment.setArguments(bundle);
						doTransitFragment(fragment);
					}
				}
			}
		});

		// 型式入力
		mEditTextMake.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			// Leaving the type field starts a car-code lookup only when the category field has
			// text and no lookup is running.
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// フォーカスが当たったらログに出力
					LogUtil.d("touma", "Focus:Active");
				}
				if (!hasFocus) {
					// Focusが外れたらログに出力
					LogUtil.d("touma", "Focus:Negative");
					if(!mCarSearchProcessing && mEditTextClassification.getText() != null && mEditTextClassification.getText().toString().length() > 0) {
						searchCarCd();
					}
				}
			}
		});
		mEditTextMake.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only the action configured on the field counts: it moves focus to an empty
				// category field, or closes the keyboard when the category is already filled.
				// Returning true consumes every editor action.
				if (actionId == v.getImeOptions()) {
					mEditTextMake.clearFocus();
					if (mEditTextClassification.getText() != null && mEditTextClassification.getText().toString().length() == 0) {
						// 区分指定欄にフォーカス変更
						mEditTextClassification.requestFocus();
					} else {
						closeKeyboard();
					}
				}
				return true;
			}
		});
		// 区分入力
		// 区分フォーカス処理
		mEditTextClassification.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// 区分指定フォーカス処理
					LogUtil.d("touma", "Focus:Active2");
				}
				if (!hasFocus) {
					// Focusが外れたらログに出力
					LogUtil.d("touma", "Focus:Negative2");
					// Mirror of the type field: leaving the category starts a lookup when the type
					// field has text.
					if(!mCarSearchProcessing && mEditTextMake.getText() != null && mEditTextMake.getText().toString().length() > 0) {
						searchCarCd();
					}
				}
			}
		});
		// 区分指定処理
		mEditTextClassification.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Finishing the category field drops focus, which can start the lookup through the
				// focus listener above.
				if (actionId == v.getImeOptions()) {
					mEditTextClassification.clearFocus();
			           //キーボードを閉じる
					closeKeyboard();
				}
				return true;
			}
		});
		// 型式指定
		mLinearLayoutModel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the model picker only when both inputs are filled and a car code has been
				// resolved from them.
				TrackEvent.trackEvent("SEARCH_FORM_FORM");
				LogUtil.d("aida", "mLinearLayoutModel onClick");
				// Clearing focus fires the fields' focus listeners, which may start a car-code
				// lookup before the check below.
				if(!v.isFocused()){
					mEditTextMake.clearFocus();
				 	mEditTextClassification.clearFocus();
				 	closeKeyboard();
				}
				// nullでなくかつemptyでない時
				if(mEditTextMake.getText() != null && mEditTextClassification.getText() != null && !mEditTextMake.getText().toString().isEmpty() && !mEditTextClassification.getText().toString().isEmpty()  && mFormCarId != null && !mFormCarId.equals("")) {
					Fragment curFragment = getFragmentManager().findFragmentById(
							R.id.fragment_container);
					if(!(curFragment instanceof ModelFragment)) {
						LogUtil.d("aida", "start search model");
						closeKeyboard();
						ModelFragment fragment = new ModelFragment();
						Bundle bundle = new Bundle();
						bundle.putString("car_id", mFormCarId);
						bundle.putSerializable("sp",mTmpSearchParam);
						fragment.setArguments(bundle);
						doTransitFragment(fragment);
					}
				}
			}
		});

		mButtonReadRegist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request code 0 is not looked at; onActivityResult acts on the result code alone.
				TrackEvent.trackEvent("SEARCH_FORM_QRCODE");
				// キーボードを閉じる
				closeKeyboard();
				// QRコードでの形式取得処理
				Intent intent = new Intent();
				intent.setClass(mActivity,
						CarRegistrationReadingActivity.class);
				startActivityForResult(intent, 0);
			}
		});
	}

	// 年式を選択した時
	public void loadModelYear(int whichFromTo) {

		// タグを保持
		mModelYearTag = whichFromTo;

		// restartLoader drops any earlier year query and runs a new one with the current car and
		// grade; the result opens the dialog for the stored side.
		getLoaderManager().restartLoader(
				SQLStatement.TAG_NARROW_MODEL_YEAR, null,this);
	}

	// 排気量を選択した時
	public void loadExhaust(int whichFromTo) {

		// タグを保持
		mExhaustTag = whichFromTo;

		// As with years, the stored side decides which displacement dialog opens once data
		// arrives.
		getLoaderManager().restartLoader(
				SQLStatement.TAG_NARROW_EXHAUST, null,this);


	}

	@Override
	public void onPause() {
		super.onPause();

		// Leaves the action bar in standard navigation mode for the next screen.
		getMainActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}

	private void killNarrowDownLoader() {

		// Destroying the loaders stops results arriving for queries nobody waits for; a later
		// restartLoader creates them again.
		getLoaderManager().destroyLoader(SQLStatement.TAG_NARROW_COLORS);

		getLoaderManager().destroyLoader(SQLStatement.TAG_NARROW_EXHAUST);

		getLoaderManager().destroyLoader(SQLStatement.TAG_NARROW_MODEL_YEAR);
	}

	// ダイアログ削除
	private void deleteDialog(){

		// 年式・排気量のダイアログを削除するため
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// プログレスを消す
				hideProgress();
				// Runs on the UI thread because callers include worker-thread callbacks; called on
				// the UI thread it runs at once, so in a search it finishes before showProgress.
				// Cancelling fires the dismiss listener of a message dialog, which clears
				// isShowing and isTransit.
				if(mAlertDialog!=null){
					mAlertDialog.cancel();
				}
				mAlertDialog = null;

				killNarrowDownLoader();
			}
		});
	}

	@Override
	public void onDestroyView() {

		// Dialogs and loaders are closed before the view goes so no callback touches views that no
		// longer exist.
		deleteDialog();
		mNarrowAdapter.deleteDialog();

		killNarrowDownLoader();

		if (mThYearSearch != null) {
			// Interrupting and dropping the workers keeps onDestroyView from holding them; their
			// UI updates are posted through getActivity.
			mThYearSearch.interrupt();
			mThYearSearch = null;
		}

		if (mThExhaustSearch != null) {
			mThExhaustSearch.interrupt();
			mThExhaustSearch = null;
		}

		super.onDestroyView();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int tag, Bundle args) {

        // Returns null for a tag not listed here.
        AsyncLoader loader = null;

        String carId;
        String gradeId;

		switch (tag){
		// グレード名一覧
		case SQLStatement.TAG_GRADES:
			 // Grades are queried for the brand-mode car code.
			 loader = new AsyncLoader(getAppContext(), tag, "Master.dldb", new String[]{mCarId});
			break;
		// 指定番号から車種・グレードコードを取得
		case SQLStatement.TAG_CAR_GRADE:
			// This tag needs args with "shitei_no"; null args would fail at getString.
			String shitei_no = args.getString("shitei_no");
			loader = new AsyncLoader(getAppContext(), tag, "Master.dldb", new String[]{shitei_no});
			break;
		// カラー一覧
		case SQLStatement.TAG_NARROW_COLORS:
			 loader = new AsyncLoader(getAppContext(), tag, "Master.dldb", null);
			break;
		// 年式一覧
		case SQLStatement.TAG_NARROW_MODEL_YEAR:
			// Brand mode uses the chosen car and grade; designation mode uses the codes resolved
			// from type and category.
			if(mMakerCarsOn.intValue() == 0){
				carId = mCarId;
				gradeId = mGradeId;
			}else{
				carId = mFormCarId;
				gradeId = mFormGradeCd;
			}
			// The progress shown here is hidden by deleteDialog once the worker has filled
			// yearItems.
			showProgress("年式データ検索中", "しばらくお待ちください...");
			// The year query also gets the working param, while the displacement query below gets
			// only the two codes.
			loader = new AsyncLoader(getAppContext(), tag, "Auction.dldb", mTmpSearchParam, new String[]{
					carId,gradeId
			});
			break;
		// 排気量一覧
		case SQLStatement.TAG_NARROW_EXHAUST:
			if(mMakerCarsOn.intValue() == 0){
				carId = mCarId;
				gradeId = mGradeId;
			}else{
				carId = mFormCarId;
				gradeId = mFormGradeCd;
			}
			showProgress("排気量データ検索中", "しばらくお待ちください...");
			loader = new AsyncLoader(getAppContext(), tag, "Auction.dldb", new String[]{
				carId,gradeId
			});
			break;


		// 型式・区分から車種コードを取得
		case SQLStatement.TAG_CAR_CD:
			// 車種コード検索中
			mCarSearchProcessing = true;
			// mTypeCd and mCategoryCd must already be set; searchCarCd and onActivityResult set
			// them before restarting.
			loader = new AsyncLoader(getAppContext(), tag, "Master.dldb", new String[]{mTypeCd, mCategoryCd});
			break;
		default:
			break;
		}
		return loader;
    }

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Most results redraw the rows at the end; the car-code branch turns this off and redraws
		// by itself.
		boolean reDrawFlg = true;
		switch(loader.getId()){
		case SQLStatement.TAG_NARROW_COLORS:
			// Each color row becomes a code/name map; after the loop a "none specified" entry with
			// the Integer -1 as code goes to index 0, while the other codes are strings.
			if(cursor != null) {
				if(cursor.getCount() > 0) {
					if(cursor.moveToFirst()) {
						do {
							Map<String, Object> map = new HashMap<String, Object>();
							String color_cd = cursor.getString(cursor.getColumnIndex("auc_k_color_id"));
							String color_nm = cursor.getString(cursor.getColumnIndex("auc_k_color_nm"));
							map.put("code", color_cd);
							map.put("name", color_nm);
							colorItems.add(map);
						} while (cursor.moveToNext());
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("code", -1);
						map.put("name", getResources().getString(R.string.none_specified));
						colorItems.add(0, map);
					}
				}
				// The cursor is closed here in every non-null case, rows or not.
				cursor.close();
			}

			break;
		case SQLStatement.TAG_CAR_GRADE:
			if(cursor != null) {
				// Each row overwrites mCarId, so the last row's car code is kept, while the grade
				// codes are joined. Example: grades "01" and "02" give "01,02," and dropping the
				// last character leaves "01,02".
				if (cursor.moveToFirst()){
					StringBuilder sb = new StringBuilder();
					do {
						mCarId = cursor.getString(cursor.getColumnIndex(COLUMN_CAR_CD));
						LogUtil.d("aida", cursor.getString(cursor.getColumnIndex(COLUMN_CAR_CD)));
						sb.append(cursor.getString(cursor.getColumnIndex(COLUMN_GRADE_CD)));
						sb.append(",");
						LogUtil.d("aida", cursor.getString(cursor.getColumnIndex(COLUMN_GRADE_CD)));
					} while (cursor.moveToNext());
					// 末尾のカンマを除く
					mGradeId = sb.toString().substring(0, sb.length() - 1);
					LogUtil.d("aida", mGradeId);
					Bundle args = new Bundle();
					args.putString("car_id", mCarId);
					args.putString("grade_id", mGradeId);
				}
				cursor.close();
			}
			break;
		case SQLStatement.TAG_GRADES:
			// Building the adapter makes the grade row clickable.
			mAdapter = new GradeNameAdapter(getAppContext(), cursor);
			// アダプタがnullでなかった場合
			if(mAdapter != null) {
				// 絞り込みで選択可能に戻る
				mLinearLayoutGrade.setClickable(true);
			}
			// The cursor is closed right after the adapter is built.
			cursor.close();
			break;

		case SQLStatement.TAG_NARROW_MODEL_YEAR:
			try {
				// The year list is built on a worker thread and put into yearItems on the UI thread,
				// where the rows read it, before the dialog opens. The "none specified" entry with
				// value "-1" is always at index 0.
				mThYearSearch = new Thread(new Runnable() {

					@Override
					public void run() {

						// 年式リストを作成
						final ArrayList<Map<String,Object>> items = new ArrayList<Map<String,Object>>();

						Map<String, Object> map = new HashMap<String, Object>();
						map.put("name", getResources().getString(R.string.none_specified));
						map.put("value", "-1");
						items.add(0,map);

						if (cursor != null){

							if(cursor.getCount() > 0) {

								if (cursor.moveToFirst()){

									JapaneseDateFormat jdf = JapaneseDateFormat.getInstance();
									do {

										// Each entry shows the year with its era year from
										// JapaneseDateFormat, such as "2010 (x)", while "value"
										// keeps the raw year string.
										String modelYear = cursor.getString(cursor.getColumnIndex("syear_num"));
										String jpFormatYear = jdf.getGENGOYear(jdf.convStringToCalendar(modelYear));
										String condition = String.format("%s (%s)", modelYear, jpFormatYear);
										LogUtil.d("aida", condition);
										Map<String,Object> map1 = new HashMap<String,Object>();
										map1.put("name", condition);
										map1.put("value",modelYear);
										items.add(map1);
									} while (cursor.moveToNext());
								}
							}

							// The worker closes the cursor itself, after reading every row.
							cursor.close();

							// Cleared before posting so onDestroyView does not interrupt a thread
							// that has finished its work.
							mThYearSearch = null;
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {

									// The same list object is cleared and refilled because the
									// adapter row holds this reference; assigning a new list would
									// leave the row with the old one.
									if(yearItems != null){
										yearItems.clear();
									}
									yearItems.addAll(items);

									// Hides the progress from onCreateLoader and closes other
									// dialogs before the year dialog opens.
									deleteDialog();

									if (mModelYearTag != -1){

										// The dialog opens for the side stored by loadModelYear,
										// and the tag is reset so a later load opens nothing by
										// itself.
										mNarrowAdapter.showModelYearDialog(mModelYearTag,yearItems);

										mModelYearTag = -1;
									}

								}
							});
						}
					}
				});

				mThYearSearch.start();

			} catch (Exception e) {
				e.printStackTrace();
			}

			break;
		case SQLStatement.TAG_NARROW_EXHAUST:

			try {
				mThExhaustSearch = new Thread(new Runnable() {

					@Override
					public void run() {

						// Built here and put into exhaustItems on the UI thread, as with years.
						final ArrayList<String> items = new ArrayList<String>();
						// "None specified" is always the first displacement entry, followed by
						// each exhaust_nm in cursor order.
						items.add(0,getResources().getString(R.string.none_specified));

						if (cursor != null){

							if(cursor.getCount() > 0) {

								if (cursor.moveToFirst()){
									do {
										String exhaust = cursor.getString(cursor.getColumnIndex("exhaust_nm"));
										items.add(exhaust);
									} while (cursor.moveToNext());
								}
							}

							cursor.close();

							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {

									if(exhaustItems != null){
										exhaustItems.clear();
									}
									// Filled in place for the same reason as yearItems.
									exhaustItems.addAll(items);

									deleteDialog();

									if (mExhaustTag != -1){

										mNarrowAdapter.showExhaustDialog(mExhaustTag,exhaustItems);

										mExhaustTag = -1;
									}
								}
							});
						}
					}
				});

				mThExhaustSearch.start();

			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case SQLStatement.TAG_CAR_CD:
			// Redraws happen inside the branches below, so the common redraw at the end is
			// skipped.
			reDrawFlg = false;
			if(cursor != null) {
				if(cursor.moveToFirst()) {
					 // Only the first matching row is used for the car and grade codes.
					 String carCd = cursor.getString(cursor.getColumnIndex(COLUMN_CAR_CD));
					 String gradeCd = cursor.getString(cursor.getColumnIndex(COLUMN_GRADE_CD));
					 LogUtil.d("touma","Classification:carCd:"+carCd+" gradeNm:"+gradeCd);
					 LogUtil.d("touma","Classification:oldcarCd:"+mOldFormCarId);
	                    // 検索用パラメータに値を注入
						setValueToSearchParam("formCarCd", carCd);
						mFormCarId = carCd;
						mFormGradeCd = gradeCd;

						// Only a car code different from mOldFormCarId, or a grade different from
						// formGradeCd, writes the form codes and drops the year and exhaust caches,
						// so looking up the same code again keeps them. mOldFormCarId starts at
						// "-1" and returns to "-1" when a search starts, so the next lookup counts
						// as new.
						if(mFormCarId != null && !mFormCarId.equals("") && (!mFormCarId.equals(mOldFormCarId) || !mFormGradeCd.equals(getValueFromSearchParam("formGradeCd")))) {
							 setValueToSearchParam("formCarCd", mFormCarId);
							 setValueToSearchParam("formGradeCd", mFormGradeCd);
							 LogUtil.d("touma", "getLoaderManager().restartLoader(SQLStatement.TAG_NARROW_MODEL_YEAR, null, this);");
								if(yearItems != null) {
									yearItems.clear();
								}
								if(exhaustItems != null) {
									exhaustItems.clear();
								}
							  mOldFormCarId = mFormCarId;
							  // When mOnSearchFlg is set, the flag is consumed, the keyboard
							  // closed, and the screen returns to the top as a finished
							  // designation search.
							  if(mOnSearchFlg){
							  mOnSearchFlg = false;
							  closeKeyboard();
							  mCarSearchProcessing = false;
							  popBackStackToSearchFragment();
							  }
					 	}

						// Closed only after the codes have been read.
						cursor.close();
						mNarrowAdapter.notifyDataSetChanged();
				} else {
					// edittextのクリア・車名の消去
					mEditTextMake.setText("");
					// No matching car: both inputs, the stored codes, the resolved car and the
					// model are cleared.
					mEditTextClassification.setText("");
					setValueToSearchParam("typeCd", "");
					setValueToSearchParam("categoryCd", "");
					setValueToSearchParam("formCarCd", null);
					setValueToSearchParam("modelCd", null);
					mTextViewModel.setText(R.string.search_typenm_hint);
					// the rows that need a car are shown disabled again
					mNarrowAdapter.notifyDataSetChanged();
					// The message is posted so it opens after onLoadFinished returns.
					Handler handler = new Handler();
					handler.post(new Runnable() {
						@Override
						public void run() {
							showMessage("該当する車が存在しません。");
						}
					});

					LogUtil.d("touma", "edittext:clean");
				}
			} else {
				// A null cursor also clears the inputs, but keeps formCarCd and modelCd.
				mEditTextMake.setText("");
				mEditTextClassification.setText("");
				setValueToSearchParam("typeCd", "");
				setValueToSearchParam("categoryCd", "");
			}
			// The lookup is done, so focus changes may start a new one.
			mCarSearchProcessing = false;
			break;
		default:
			break;
		}
		if(reDrawFlg) {
			// One redraw for all other loaders, so new lists appear in the rows.
			mNarrowAdapter.notifyDataSetChanged();
		}
		LogUtil.d("touma", "SearchFragment:onLoadFinished");
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		String qrModelYear;
		LogUtil.d("aida", String.valueOf(resultCode));
		// Branches on the result code only; RESULT_OK is applied only while the designation panel
		// is visible.
		switch (resultCode) {
		case Activity.RESULT_OK:
			// QR
			if(mLayoutMakeClassification.getVisibility() == View.VISIBLE){
			if (data != null) {
				mTypeCd = data.getStringExtra("MAKE");
				mCategoryCd = data.getStringExtra("CLASSIFICATION");
				// A missing year extra gives 0, so getYear becomes 0; a year of 2015 goes to
				// "2015" and back to 2015.
				qrModelYear = String.valueOf(data.getIntExtra("MODEL_YEAR",0));
				String modelNm = data.getStringExtra("MODEL_NAME");
				// A null model name shows the hint and leaves modelCd as it was.
				if(modelNm != null ) {
				mTextViewModel.setText(modelNm);
				setValueToSearchParam("modelCd", modelNm);
				} else {
					// nullの時にhintを表示
					mTextViewModel.setText(R.string.search_typenm_hint);
				}
				// 型式
				mEditTextMake.setText(mTypeCd);
				// 区分
				mEditTextClassification.setText(mCategoryCd);
				setValueToSearchParam("typeCd", mTypeCd);
				setValueToSearchParam("categoryCd", mCategoryCd);
				setValueToSearchParam("getYear", Integer.parseInt(qrModelYear));
				setValueToSearchParam ("conTypeText", mTypeCd);
				setValueToSearchParam ("conCategoryText", mCategoryCd);
				// The car code is looked up from the values just read; the TAG_CAR_CD branch of
				// onLoadFinished handles the result.
				getLoaderManager().restartLoader(SQLStatement.TAG_CAR_CD, null, this);
			}
			}
			break;
		case 20:
			// Result code 20 from the reader is reported to the main activity as ticket error 1.
			getMainActivity().onCheckTicketError(1);
			break;
		default:
			break;
		}
	}

	/**
	 * In both modes the adapter's selections are written into the param, matches are counted on a
	 * worker thread, and only when the count is above 0 the working param becomes nowParam and the
	 * back stack pops to "TopFragment". Zero hits release isTransit and show a message.
	 */
	private void doSearchCarWithParam() {
		// The manager is taken now because the pop runs later on the UI thread, inside the
		// worker's callback.
		final FragmentManager fm = getFragmentManager();
		// 選択した数値を検索条件に設定
		mNarrowAdapter.setSelectedIndexToSearchParam();

			// Brand mode needs both a carCd in the param and a non-empty mCarId before the count
			// starts.
			if(mMakerCarsOn.intValue() == 0) {
				Object objectCarCd = getValueFromSearchParam("carCd");
				if (objectCarCd != null && objectCarCd.toString().length() > 0){
					if(mCarId != null && !mCarId.equals("")) {
						// Marks the param as a real search in brand mode before it is counted and
						// possibly published.
						setValueToSearchParam("isFirst", false);
						setValueToSearchParam("isSearch", true);
						setValueToSearchParam("selectSeg", 0);

						// 会場コードが-1の時は全会場を表示
						Object objectPlaceCodes = getValueFromSearchParam("placeCodes");
						// A venue code of "-1" is shown as all venues.
						if(objectPlaceCodes != null && objectPlaceCodes.toString().equals("-1")) {
							setValueToSearchParam ("conPlaceText", "全会場");
						}

						// ソート条件を初期化する
						Object objOrderString = getValueFromSearchParam("mOrderString");
						// A new search drops any sort order and resets checkFlg.
						if(objOrderString != null && objOrderString.toString().length() > 0) {
							setValueToSearchParam("mOrderString", null);
							setValueToSearchParam("checkFlg", 0);
						}

						showProgress("検索中", "しばらくお待ちください");

						// Counting opens the database, so it runs on a worker thread and the
						// result comes back through runOnUiThread.
						new Thread(new Runnable() {
							@Override
							public void run() {

								countAuctionData(new CountAuctionDataListener() {
									@Override
									public void finishGetCount(final int dataCount) {
										getActivity().runOnUiThread(new Runnable() {
											@Override
											public void run() {
												// Hides the search progress before either outcome.
												deleteDialog();
												if (dataCount > 0) {
													// Only a search that finds rows becomes the manager's
													// current param.
													SearchParamManager.sharedManager().nowParam = mTmpSearchParam;
													isTransitFragment = true;
													// Flag 0 pops entries above "TopFragment" and leaves
													// that entry on top.
													fm.popBackStackImmediate("TopFragment", 0);
												} else {
													isTransit = false;
													showMessage("該当するデータは存在しません。");
												}
											}
										});
									}
								});
							}
						}).start();
					}
				}else{
					// isTransit stays set until this message is dismissed.
					showMessage("車種指定は必須です。");
				}
			} else {
				// With no resolved car this message shows; the check below may try another
				// message, which showMessage drops while the first is up.
				Object objectFormCarCd = getValueFromSearchParam("formCarCd");
				if(objectFormCarCd == null || objectFormCarCd.toString().length() <= 0) {
					showMessage("型式指定番号、類別区分は必須です。");
				}
				// Without both inputs no lookup is started and the guard is released at once.
				if (mEditTextMake.getText() == null || mEditTextClassification.getText() == null || mEditTextMake.getText().toString().isEmpty() || mEditTextClassification.getText().toString().isEmpty()) {
					/* 型式名と区分名どっちかでも入力されていなければ車種コード検索をそもそも走らせない。 */
					showMessage("型式指定番号、類別区分は必須です。");
					isTransit = false;
				} else if (mFormCarId == null || mFormCarId.equals("")) {
					if(!mCarSearchProcessing) {
						searchCarCd();
					}
					closeKeyboard();
					isTransit = false;
				} else {

					closeKeyboard();
					// Resetting makes the next lookup of the same code count as new and rewrite
					// the form codes.
					mOldFormCarId = "-1";

					setValueToSearchParam("isFirst", false);
					setValueToSearchParam("isSearch", true);
					setValueToSearchParam("selectSeg", 1);
					// 会場コードが-1の時は全会場を表示
					Object objectPlaceCodes = getValueFromSearchParam("placeCodes");
					if(objectPlaceCodes != null && objectPlaceCodes.toString().equals("-1")) {
						setValueToSearchParam ("conPlaceText", "全会場");
					}

					// ソート条件を初期化する
					Object objOrderString = getValueFromSearchParam("mOrderString");
					if(objOrderString != null && objOrderString.toString().length() > 0) {
						setValueToSearchParam("mOrderString", null);
						setValueToSearchParam("checkFlg", 0);
					}

					showProgress("検索中", "しばらくお待ちください");

					new Thread(new Runnable() {
						@Override
						public void run() {

							countAuctionData(new CountAuctionDataListener() {
								@Override
								public void finishGetCount(final int dataCount) {
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											deleteDialog();
											if (dataCount > 0) {
												SearchParamManager.sharedManager().nowParam = mTmpSearchParam;
												isTransitFragment = true;
												fm.popBackStackImmediate("TopFragment", 0);
											} else {
												isTransit = false;
												showMessage("該当するデータは存在しません。");
											}
										}
									});
								}
							});
						}
					}).start();
				}
			}
	}

	// 指定項目リスト
	private void createNarrowdownItem() {

        // --------------
        // * 絞り込み項目 *
        // --------------
        SparseArray<Object> sa = new SparseArray<Object>();
        // Each row is a SparseArray keyed by NarrowdownAdapter constants: row type, column name,
        // label, flags and an item list or array.
        sa.append(NarrowdownAdapter.KEY_NARROWDOWN_ROW_TYPE,
        		NarrowdownAdapter.TYPE_SECTION);
        sa.append(NarrowdownAdapter.KEY_NARROWDOWN_ROW_TEXT,
        		"絞り込み");
        mList.add(sa);

        // --------------------
        // * 年式 *
        // --------------------
        sa = new SparseArray<Object>();
        // The year list starts empty and is filled in place by the year loader; the row is marked
        // with KEY_NARROWDOWN_DEFAULT_UNABLE.
        yearItems = new ArrayList<Map<String,Object>>();
        sa.append(NarrowdownAdapter.KEY_NARROWDOWN_ROW_TYPE,
        		NarrowdownAdapter.TYPE_FROM_TO_TEXTVIEW);
        sa.append(NarrowdownAdapter.KEY_NARROWDOWN_ROW_COLNAME,
        		"syear_num");
        sa.append(NarrowdownAdapter.KEY_NARROWDOWN_ROW_TEXT,
        		"年式");
        sa.append(NarrowdownAdapter.KEY_NARROWDOWN_DEFAULT_UNABLE, true);
        if( yearItems != null) {
        	sa.append(NarrowdownAdapter.TYPE_ARRAYLIST_MAP, yearItems);
        } else {
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("name",  getResources().getString(R.string.none_specified));
			map.put("value", "-1");
			sa.append(NarrowdownAdapter.TYPE_ARRAYLIST_MAP, yearItems);
        }

        mList.add(sa);

        // ------------------
        // * 走行距離 *
        // ------------------
        sa = new SparseArray<Object>();
		sa.append(NarrowdownAdapter.KEY_NARROWDOWN_ROW_TYPE,
				NarrowdownAdapter.TYPE_FROM_TO_TEXTVIEW);
		sa.append(NarrowdownAdapter.KEY_NARROWDOWN_ROW_COLNAME,
				"distance_num");
		sa.append(NarrowdownAdapter.KEY_NARROWDOWN_ROW_TEXT,
				"走行距離");
		distanceItems = new ArrayList<Map<String,Object>>();
		// Names and numbers are paired by index only when both arrays have the same length; then
		// "none" with "-1" goes first, so 3 pairs give 4 entries. Otherwise the list stays empty.
		String[] distanceNm = getResources().getStringArray(R.array.distance_nm);
		String[] distanceNum = getResources().getStringArray(R.array.distance_num);
		if(distanceNm.length == distanceNum.length) {
			int length = distanceNm.length;
			for(int i = 0; i < length; i++) {
				Map<String,Object> map = new HashMap<String,Object>();
				map.put("value", distanceNum[i]);
				map.put("name", distanceNm[i]);
				distanceItems.add(map);
			}
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("value", "-1");
			map.put("name", getResources().getString(R.string.none_specified));
			distanceItems.add(0, map);
		}
		sa.append(NarrowdownAdapter.TYPE_ARRAYLIST_MAP, distanceItems);
		mList.add(sa);

        // ------------------
        // * 車検 *
        // ------------------
        sa = new SparseArray<Object>();
        sa.append(NarrowdownAdapter.KEY_NARROWDOWN_ROW_TYPE,
        		NarrowdownAdapter.TYPE_ITEM_SELECT_BUTTON);
        sa.append(NarrowdownAdapter.KEY_NARROWDOWN_ROW_COLNAME,
        		"inspect_nm");
        sa.append(NarrowdownAdapter.KEY_NARROWDOWN_ROW_TEXT,
        		"車検");

        // Fixed inspection choices with "none specified" first.
        inspectItems = new String[]{
        		getResources().getString(R.string.none_specified),
        		"三ヶ月",
        		"半年",
        		"一年未満",
        		"一年以上"
        };
        sa.append(NarrowdownAdapter.TYPE_STRING_ARRAY, inspectItems);

        mList.add(sa);

        // ------------
        // * 評価点 *
        // ------------
        sa = new SparseArray<Object>();
        // Rating entries are rebuilt on every tap in onClickAvalueSelect.
        valueItems = new ArrayList<Map<String,Object>>();
        sa.append(NarrowdownAdapter.KEY_NARROWDOWN_ROW_TYPE,
        		NarrowdownAdapter.TYPE_FROM_TO_TEXTVIEW);
        Map<String,Object> aValueMap =new HashMap<String, Object>();
        sa.append(NarrowdownAdapter.KEY_NARROWDOWN_ROW_TEXT,
        		"評価点");

        sa.append(NarrowdownAdapter.KEY_NARROWDOWN_DEFAULT_UNABLE, true);
        if( valueItems != null) {
        	sa.append(NarrowdownAdapter.TYPE_ARRAYLIST_MAP, valueItems);
        } else {
			aValueMap.put("name",  getResources().getString(R.string.none_specified));
			aValueMap.put("value", "-1");
			sa.append(NarrowdownAdapter.TYPE_ARRAYLIST_MAP, valueItems);
        }

        mList.add(sa);

        // --------------
        // * 内装評価 *
        // --------------
        sa = new SparseArray<Object>();
        // Interior ratings come straight from a resource array.
        String[] iValue = getResources().getStringArray(R.array.i_value);
        sa.append(NarrowdownAdapter.KEY_NARROWDOWN_ROW_TYPE,
        		NarrowdownAdapter.TYPE_ITEM_SELECT_BUTTON);
        sa.append(NarrowdownAdapter.KEY_NARROWDOWN_ROW_TEXT,
        		"内装評価");
        sa.append(NarrowdownAdapter.KEY_NARROWDOWN_DEFAULT_UNABLE, true);
        sa.append(NarrowdownAdapter.TYPE_STRING_ARRAY, iValue);
        mList.add(sa);

        // -----------
        // * 開催日 *
        // -----------
        sa = new SparseArray<Object>();
		// This row carries no item list; FLG_DATE_PICKER marks it as a date range.
		sa.append(NarrowdownAdapter.KEY_NARROWDOWN_ROW_TYPE,
				NarrowdownAdapter.TYPE_FROM_TO_TEXTVIEW);
        sa.append(NarrowdownAdapter.KEY_NARROWDOWN_ROW_TEXT,
        		"開催日");
        sa.append(NarrowdownAdapter.FLG_DATE_PICKER, true);

        mList.add(sa);

        // ----------------------
        // * オークション会場 *
        // ----------------------
        sa = new SparseArray<Object>();
        // Venue row allows multiple choice; finishPlaceSelect replaces its single display entry.
        sa.append(NarrowdownAdapter.KEY_NARROWDOWN_ROW_TYPE,
        		NarrowdownAdapter.TYPE_ITEM_SELECT_BUTTON);
        sa.append(NarrowdownAdapter.KEY_NARROWDOWN_ROW_TEXT,
        		"オークション会場");
        sa.append(NarrowdownAdapter.FLG_MULTIPLE_CHOICE, true);
        venueItems = new ArrayList<String>();
		venueItems.add("全会場");
		sa.append(NarrowdownAdapter.TYPE_ARRAYLIST_STRING, venueItems);
		mList.add(sa);

		// -----------
        // * 落札/流札 *
        // -----------
        sa = new SparseArray<Object>();
        // Three-button rows take tab-separated labels, the first one meaning none.
        sa.append(NarrowdownAdapter.KEY_NARROWDOWN_ROW_TYPE,
        		NarrowdownAdapter.TYPE_THREE_BUTTON);
        sa.append(NarrowdownAdapter.KEY_NARROWDOWN_ROW_TEXT,
        		"落札/流札");
        sa.append(NarrowdownAdapter.KEY_NARROWDOWN_ROW_BTN_LABELS,
        		"指定無し\t落札\t流札");
        mList.add(sa);

        // --------------------
        // * 絞りこみ項目(無し) *
        // --------------------
        sa = new SparseArray<Object>();
        // A section row with an empty label separates the two groups of filters.
        sa.append(NarrowdownAdapter.KEY_NARROWDOWN_ROW_TYPE,
        		NarrowdownAdapter.TYPE_SECTION);
        sa.append(NarrowdownAdapter.KEY_NARROWDOWN_ROW_TEXT,
        		"");
        mList.add(sa);

        // -------------------
        // * シフト *
        // ------------------
        sa = new SparseArray<Object>();
        sa.append(NarrowdownAdapter.KEY_NARROWDOWN_ROW_TYPE,
        		NarrowdownAdapter.TYPE_ITEM_SELECT_BUTTON);
        sa.append(NarrowdownAdapter.KEY_NARROWDOWN_ROW_COLNAME,
        		"shift_cd");
        sa.append(NarrowdownAdapter.KEY_NARROWDOWN_ROW_TEXT,
        		"シフト");
        // Shift codes and names are paired like the distance arrays, with "none" coded "-1" at
        // index 0.
        shiftItems = new ArrayList<Map<String,Object>>();
		String[] shift_cd = getResources().getStringArray(R.array.shift_code);
		String[] shift_nm = getResources().getStringArray(R.array.shift_name);

        if(shift_cd.length == shift_nm.length) {
			int length = shift_cd.length;
			for(int i = 0; i < length; i++) {

				Map<String,Object> map = new HashMap<String, Object>();
				map.put("code", shift_cd[i]);
				map.put("name", shift_nm[i]);
				shiftItems.add(map);
			}
			Map<String,Object> map = new HashMap<String, Object>();
			map.put("code", "-1");
			map.put("name", getResources().getString(R.string.none_specified));
			shiftItems.add(0, map);
        }

        sa.append(NarrowdownAdapter.TYPE_ARRAYLIST_MAP, shiftItems);
        mList.add(sa);

        // =======================
        // * 排気量 *
        // =======================
        sa = new SparseArray<Object>();
		// Displacement list starts empty and is filled in place by its loader.
		sa.append(NarrowdownAdapter.KEY_NARROWDOWN_ROW_TYPE,
				NarrowdownAdapter.TYPE_FROM_TO_TEXTVIEW);
		sa.append(NarrowdownAdapter.KEY_NARROWDOWN_ROW_COLNAME,
				"exhaust_cd");
		sa.append(NarrowdownAdapter.KEY_NARROWDOWN_ROW_TEXT,
				"排気量");
		sa.append(NarrowdownAdapter.KEY_NARROWDOWN_DEFAULT_UNABLE, true);
		exhaustItems = new ArrayList<String>();
		if(exhaustItems != null) {
			sa.append(NarrowdownAdapter.TYPE_ARRAYLIST_STRING, exhaustItems);
        } else {
        	exhaustItems.add(getResources().getString(R.string.none_specified));
        	sa.append(NarrowdownAdapter.TYPE_ARRAYLIST_STRING, exhaustItems);
        }
        mList.add(sa);

        // =======================
        // * カラー *
        // =======================
        sa = new SparseArray<Object>();
        // Colors are filled by the colors loader restarted in onCreateView.
        sa.append(NarrowdownAdapter.KEY_NARROWDOWN_ROW_TYPE,
        		NarrowdownAdapter.TYPE_ITEM_SELECT_BUTTON);
        sa.append(NarrowdownAdapter.KEY_NARROWDOWN_ROW_COLNAME,
        		"test");
        sa.append(NarrowdownAdapter.KEY_NARROWDOWN_ROW_TEXT,
        		"カラー");
        colorItems = new ArrayList<Map<String,Object>>();
        if( colorItems != null) {
        	sa.append(NarrowdownAdapter.TYPE_ARRAYLIST_MAP, colorItems);
        } else {
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("code", -1);
			map.put("name",  getResources().getString(R.string.none_specified));
			colorItems.add(map);
			sa.append(NarrowdownAdapter.TYPE_ARRAYLIST_MAP, colorItems);
        }

        mList.add(sa);

        // -----------
        // * SR *
        // -----------
        sa = new SparseArray<Object>();
        // The SR, leather, navigation, import and steering rows are three-button rows that differ
        // only in label and button texts.
        sa.append(NarrowdownAdapter.KEY_NARROWDOWN_ROW_TYPE,
        		NarrowdownAdapter.TYPE_THREE_BUTTON);
        sa.append(NarrowdownAdapter.KEY_NARROWDOWN_ROW_TEXT,
        		"SR");
        sa.append(NarrowdownAdapter.KEY_NARROWDOWN_ROW_BTN_LABELS,
        		"指定無し\t有\t無");


        mList.add(sa);

        // -----------
        // * 革 *
        // -----------
        sa = new SparseArray<Object>();
        sa.append(NarrowdownAdapter.KEY_NARROWDOWN_ROW_TYPE,
        		NarrowdownAdapter.TYPE_THREE_BUTTON);
        sa.append(NarrowdownAdapter.KEY_NARROWDOWN_ROW_TEXT,
        		"革");
        sa.append(NarrowdownAdapter.KEY_NARROWDOWN_ROW_BTN_LABELS,
        		"指定無し\t有\t無");

        mList.add(sa);

        // -----------
        // * ナビ *
        // -----------
        sa = new SparseArray<Object>();
        sa.append(NarrowdownAdapter.KEY_NARROWDOWN_ROW_TYPE,
        		NarrowdownAdapter.TYPE_THREE_BUTTON);
        sa.append(NarrowdownAdapter.KEY_NARROWDOWN_ROW_TEXT,
        		"ナビ");
        sa.append(NarrowdownAdapter.KEY_NARROWDOWN_ROW_BTN_LABELS,
        		"指定無し\t有\t無");
        mList.add(sa);

        // -----------
        // * 輸入車 *
        // -----------
        sa = new SparseArray<Object>();
        sa.append(NarrowdownAdapter.KEY_NARROWDOWN_ROW_TYPE,
        		NarrowdownAdapter.TYPE_THREE_BUTTON);
        sa.append(NarrowdownAdapter.KEY_NARROWDOWN_ROW_TEXT,
        		"輸入車");
        sa.append(NarrowdownAdapter.KEY_NARROWDOWN_ROW_BTN_LABELS,
        		"指定無し\tディーラー\t並行");

        mList.add(sa);

        // -----------
        // * ハンドル *
        // -----------
        sa = new SparseArray<Object>();
        sa.append(NarrowdownAdapter.KEY_NARROWDOWN_ROW_TYPE,
        		NarrowdownAdapter.TYPE_THREE_BUTTON);
        sa.append(NarrowdownAdapter.KEY_NARROWDOWN_ROW_TEXT,
        		"ハンドル");
        sa.append(NarrowdownAdapter.KEY_NARROWDOWN_ROW_BTN_LABELS,
        		"指定無し\t左\t右");
        mList.add(sa);
	}

	@Override
	public void onClickPlaceSelect() {

		// Guarded like the search button; the venue picker is given this fragment as target so it
		// can call finishPlaceSelect.
		if(!isTransit){
			TrackEvent.trackEvent("SEARCH_PLACE");
			isTransit = true;
			NarrowdownVenueFragment fragment = new NarrowdownVenueFragment();
			fragment.setTargetFragment(SearchFragment.this, 0);

			Bundle bundle = new Bundle();
			bundle.putSerializable("sp",mTmpSearchParam);
			fragment.setArguments(bundle);

			doTransitFragment(fragment);
        }
	}

	@Override
	public void finishPlaceSelect(String place_cd, String place_name) {
		LogUtil.d("aida", "get place_cd : "+place_cd);
		LogUtil.d("aida", "get place_name : "+place_name);

        // Codes and names are stored as given, and the venue row shows the name string as its
        // single entry.
        setValueToSearchParam("placeCodes", place_cd);

        setValueToSearchParam("placeNames", place_name);

        venueItems.clear();
        venueItems.add(place_name);
        mNarrowAdapter.notifyDataSetChanged();
	}

	private void searchCarCd(){

		LogUtil.d("aida", "searchCarCd");
		// Both fields lose focus first.
		mEditTextMake.clearFocus();
		mEditTextClassification.clearFocus();
		// Another designation may be another car or grade, so the model chosen for the last one
		// is dropped.
		if (!mEditTextMake.getText().toString().equals(mTypeCd) || !mEditTextClassification.getText().toString().equals(mCategoryCd)) {
			setValueToSearchParam("modelCd", null);
			mTextViewModel.setText(R.string.search_typenm_hint);
		}
		// The inputs are copied only after the comparison above, so it checks the new text against
		// the previous values. Example: "12345"/"0001" changed to "12345"/"0002" clears the model.
		mTypeCd = mEditTextMake.getText().toString();
		mCategoryCd = mEditTextClassification.getText().toString();
		setValueToSearchParam("typeCd", mTypeCd);
		setValueToSearchParam("categoryCd", mCategoryCd);
		setValueToSearchParam("conTypeText", mTypeCd);
		setValueToSearchParam("conCategoryText", mCategoryCd);

		// nullでなくかつemptyでない時
		if(mEditTextMake.getText() != null && mEditTextClassification.getText() != null && !mEditTextMake.getText().toString().isEmpty() && !mEditTextClassification.getText().toString().isEmpty()) {
			LogUtil.d("aida", "searchCarCd start search");
			// The lookup runs only when both inputs are non-empty, though the codes and texts
			// above are stored either way.
			getLoaderManager().restartLoader(SQLStatement.TAG_CAR_CD, null, this);
		}
	}

	private void popBackStackToSearchFragment() {
		// Posted to the main looper so the pop runs after the loader callback that asked for it
		// has returned.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				// 前回の車種コードを初期化する
				mOldFormCarId = "-1";
				FragmentManager fm = getFragmentManager();
				setValueToSearchParam("isFirst", false);
				setValueToSearchParam("isSearch", true);
				setValueToSearchParam("selectSeg", 1);
				isTransitFragment = true;
				fm.popBackStackImmediate("TopFragment", 0);
			}
		});
	}
	// 型式・区分入力欄のキーボードを閉じる
	private void closeKeyboard(){
		// Hides the keyboard for both inputs; HIDE_NOT_ALWAYS leaves it open if it was shown with
		// SHOW_FORCED.
		InputMethodManager immMake = (InputMethodManager)getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        immMake.hideSoftInputFromWindow(mEditTextMake.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );

        InputMethodManager immClassification = (InputMethodManager)getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        immClassification.hideSoftInputFromWindow(mEditTextClassification.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );
	}

    public NarrowdownAdapter getNarrowdownAdapter(){

    	// Lets other screens reach the row adapter of this screen.
    	return mNarrowAdapter;
    }

    public void setTmpSearchParam(SearchParam tmpSp){
    	// Replaces the working copy and redraws the rows; header texts keep their old values until
    	// onCurrentFragment runs.
    	mTmpSearchParam = tmpSp;
    	mNarrowAdapter.notifyDataSetChanged();
    }
    //SearchParamはリフレクション利用でデータの呼び出しや注入をしている
    public void setValueToSearchParam(String fieldName,Object value){
        // getDeclaredField sees only fields declared on SearchParam itself. An unknown name or a
        // value of the wrong type is printed and leaves the param unchanged.
        Field f;
		try {
			f = mTmpSearchParam.getClass().getDeclaredField(fieldName);
			f.setAccessible(true);
			f.set(mTmpSearchParam, value);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
    }

    public Object getValueFromSearchParam(String fieldName){
        // Returns null for an unknown name as well as for a null field, so callers cannot tell the
        // two apart.
        Field f;
		try {
			f = mTmpSearchParam.getClass().getDeclaredField(fieldName);
			f.setAccessible(true);
			return f.get(mTmpSearchParam);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		return null;
    }

	private void countAuctionData(CountAuctionDataListener listener) {
		// アプリのパッケージ内パスを取得する
		String path = getActivity().getApplicationInfo().dataDir + "/databases";
		File pathInternalDir = new File(path);

		int count = 0;  // デフォルトは 0

		// DBが存在するかチェック
		File dbFile = new File(pathInternalDir, "Auction.dldb");
		final boolean isAuctionDataExists = dbFile.exists();

		if(isAuctionDataExists){
			DbOpenHelper helper = new DbOpenHelper(getAppContext(), dbFile.getPath(), null, DbOpenHelper.DB_VERSION);
			SQLiteDatabase db = helper.getReadableDatabase();

			SearchParamManager spm = SearchParamManager.sharedManager();
			// The manager builds the whole count SQL from the working param; simpleQueryForLong
			// reads its single value.
			String sql = spm.buildConditionWithParam(mTmpSearchParam);

			SQLiteStatement countStatement = db.compileStatement(sql);

			try{
				// 指定条件に一致する情報の件数を取得する。
				count = (int) countStatement.simpleQueryForLong();

				LogUtil.d("aida", "data count = " + String.valueOf(count));

			}catch (SQLiteDoneException e){
				e.printStackTrace();
			}finally{
				// Statement, database and helper are closed whether or not the query succeeds.
				countStatement.clearBindings();
				countStatement.close();

				if(db != null)
					db.close();

				if(helper != null)
					helper.close();
			}
		}

		if(listener != null){
			// The listener is called on the worker thread; callers post their UI work themselves.
			listener.finishGetCount(count);
		}
	}

	@Override
	public boolean checkIsShowing(){

		// Reports busy while a transition is pending, otherwise whether a dialog from this
		// fragment is up.
		if(isTransit) {
			return true;
		}
		return isShowing;
	}

	private void showMessage(String message){

		// Only one message at a time: a call while a dialog is shown is dropped.
		if (!isShowing) {

			isShowing = true;

			mAlertDialog = new AlertDialog.Builder(getMainActivity())
					.setTitle("確認")
					.setMessage(message)
					.setPositiveButton("OK", null)
					.show();
			mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {

					// Dismissing a message also ends any pending transition, re-enabling the
					// search buttons.
					isShowing = false;
					isTransit = false;
				}
			});
		}
	}

	@Override
	public void onClickAvalueSelect(final int tag) {

		// Ignored while another dialog from this fragment is up.
		if(!isShowing) {

			isShowing = true;

			// Logs whether the lower or upper rating was tapped.
			TrackEvent.trackEvent(tag == NarrowdownAdapter.TAG_FROM ? "SEARCH_FROM_EXTERIOR" : "SEARCH_TO_EXTERIOR");

	        // Rebuilt on every open, starting with "none" valued "-1".
	        valueItems.clear();
	        Map<String, Object> map = new HashMap<String, Object>();
	        map.put("name", getResources().getString(R.string.none_specified));
	        map.put("value", "-1");
	        valueItems.add(map);

			// アプリのパッケージ内パスを取得する
			String path = getMainActivity().getApplicationInfo().dataDir + "/databases";
			File pathInternalDir = new File(path);
			// DBが存在するかチェック
			File dbFile  = new File(pathInternalDir , "Auction.dldb");
			// Without the auction database only the "none" entry is offered.
			if (dbFile.exists()) {

				DbOpenHelper helper = new DbOpenHelper(getMainActivity().getApplicationContext(), dbFile.getPath(), null, DbOpenHelper.DB_VERSION);
				SQLiteDatabase db = helper.getReadableDatabase();
				db.beginTransaction();

				SearchParamManager spm = SearchParamManager.sharedManager();
				// Counts rows under the rating pre-check conditions built from the working param.
				String sql = String.format("SELECT COUNT(car_cd) AS recCount FROM auction %s" , spm.buildConditionForCheckAvalue(mTmpSearchParam));
				SQLiteStatement selectStatement = db.compileStatement(sql);

				int count = 0;

				try {
					count = (int) selectStatement.simpleQueryForLong();

					db.setTransactionSuccessful();

					LogUtil.d("aida", String.format("count = %d" , count));

				} catch (SQLiteDoneException e) {
					e.printStackTrace();
				} finally {
					selectStatement.close();
					db.endTransaction();
					if (db != null) db.close();
					if (helper != null) helper.close();
				}


		        String[] aValueNm = getResources().getStringArray(R.array.a_value_nm);
				String[] aValues = getResources().getStringArray(R.array.a_value);

				int length = aValueNm.length;

				// Entries are added only when names and values pair up. A count of 0 limits them
				// to AVALUE_LIMIT and appends "S" valued "2000"; with 15 pairs that gives none, 11
				// and S, 13 in all. If exactly 11 pairs exist, "S" is appended with any count.
				if(aValueNm.length == aValues.length) {

					if(count == 0) length = AVALUE_LIMIT;

					for(int i = 0; i < length; i++) {

						Map<String,Object> tempMap = new HashMap<String, Object>();
						tempMap.put("name", aValueNm[i]);
						tempMap.put("value", aValues[i]);
						valueItems.add(tempMap);
					}

					if(length == AVALUE_LIMIT){

						Map<String,Object> tempMap = new HashMap<String, Object>();
						tempMap.put("name", "S");
						tempMap.put("value", "2000");
						valueItems.add(tempMap);
					}
				}
			}

			// The con*Value text of the tapped side tells which entry to preselect.
			String generalTag = "";
			if (tag == NarrowdownAdapter.TAG_FROM) {
				generalTag = "conSValueText";
			} else {
				generalTag = "conEValueText";
			}

			String selectedAvalue = "";
			Object objAvalue = getValueFromSearchParam(generalTag);
			if (objAvalue != null) {
				selectedAvalue = objAvalue.toString();
			}

			// index counts every entry, so selectedIndex matches the list position; the last name
			// equal to the stored text wins, and no match selects 0.
			int index = 0;
			int selectedIndex = 0;
			ArrayList<String> names = new ArrayList<String>();
			for (Map<String,Object> tempMap : valueItems) {
				if (tempMap.containsKey("name")) {
					String name = tempMap.get("name").toString();
					names.add(name);
					if (name.equals(selectedAvalue)) {
						selectedIndex = index;
					}
				}
				index++;
			}

			// Array order equals valueItems order, so click positions index valueItems directly.
			String[] data = names.toArray(new String[valueItems.size()]);
			ListView listview = new ListView(getMainActivity());
			listview.setAdapter(new ArrayAdapter<String>(getMainActivity(), android.R.layout.simple_list_item_1, data));
			listview.setSelection(selectedIndex);


			String title = (tag == NarrowdownAdapter.TAG_FROM ? "評価点 (下限)" : "評価点 (上限)");

			AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
			builder.setTitle(title)
			        .setView(listview);

			mAlertDialog = builder.show();

			// The dialog is sized to half the screen height after show(), once its window exists.
			WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);

			mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					// Clearing isShowing lets the next rating tap open a dialog.
					isShowing = false;
				}
			});
			mAlertDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, (size.y/2));

			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
			        int position, long id) {

			    String min_extext = "";
			    String max_extext = "";
			    String min_exvalue = "";
			    String max_exvalue = "";
			    Object selected = parent.getItemAtPosition(position);

			    // 範囲チェック用の値
			    String check_minvalue;
			    String check_maxvalue;
			    switch(tag) {
				    case NarrowdownAdapter.TAG_FROM:
				    	// Text and stored value both come from the entry's "name". For the check,
				    	// none on the low side becomes "-1" and none on the high side "100"; an
				    	// upper bound never set is an empty string.
				    	Map<String,Object> mapMin = valueItems.get(position);
				    	if(mapMin.containsKey("name")) {
				    		min_extext = mapMin.get("name").toString();
				    		min_exvalue = mapMin.get("name").toString();
				    	}
				    	if(min_exvalue.equals(getResources().getString(R.string.none_specified))) {
				    		check_minvalue = "-1";
				    	} else {
				    		check_minvalue = min_exvalue;
				    	}
				    	Object objectMaxValue = getValueFromSearchParam("maxValue");
				    	if(objectMaxValue != null) {
				    		max_exvalue = objectMaxValue.toString();
				    	}
				    	if(max_exvalue.equals(getResources().getString(R.string.none_specified))) {
				    		check_maxvalue = "100";
				    	} else {
				    		check_maxvalue = max_exvalue;
				    	}

				    	// The param changes only when checkConditionMin accepts the pair.
				    	if(mNarrowAdapter.checkConditionMin(check_minvalue, check_maxvalue, "評価点")) {
				        	setValueToSearchParam ("minValue", min_exvalue);
				        	setValueToSearchParam ("conSValueText", min_extext);

				    	}

				    	break;
				    case NarrowdownAdapter.TAG_TO:
				    	// Upper bound mirrors the lower one: the new max is checked against the
				    	// stored minValue.
				    	Map<String,Object> mapMax = valueItems.get(position);
				    	if(mapMax.containsKey("name")) {
				    		max_extext = mapMax.get("name").toString();
				    		max_exvalue = mapMax.get("name").toString();
				    	}
				    	if(max_extext.equals(getResources().getString(R.string.none_specified))) {
				    		check_maxvalue = "100";
				    	} else {
				    		check_maxvalue = max_exvalue;
				    	}
				    	Object objectMinValue = getValueFromSearchParam("minValue");
				    	if(objectMinValue != null) {
				    		min_exvalue = objectMinValue.toString();
				    	}
				    	if(min_exvalue.equals(getResources().getString(R.string.none_specified))) {
				    		check_minvalue = "-1";
				    	} else {
				    		check_minvalue = min_exvalue;
				    	}

				    	// The param changes only when checkConditionMax accepts the pair.
				    	if(mNarrowAdapter.checkConditionMax(check_minvalue, check_maxvalue, "評価点")) {
				    		setValueToSearchParam ("maxValue", max_exvalue);
				    		setValueToSearchParam ("conEValueText", max_extext);
				    	}

				    	break;
				    default:
				    	break;
			    }
			    LogUtil.d("aida", selected.toString());
			    // Dismissing fires the listener above, clearing isShowing, before the rows redraw
			    // with the new text.
			    mAlertDialog.dismiss();
				mNarrowAdapter.notifyDataSetChanged();
			}
			});
		}
	}

	/**
	 * Callback from countAuctionData carrying the match count, 0 when nothing matched or no
	 * database exists.
	 */
	private interface CountAuctionDataListener{
		void finishGetCount(int dataCount);
	}
}

/*
 * Drives the narrow-down list on the search screen. Each row is a SparseArray whose
 * KEY_NARROWDOWN_ROW_TYPE value picks which section of the shared row layout is shown, and the
 * row's list position, compared with a Row ordinal, picks its behaviour. All condition state lives
 * in the SearchFragment's search parameters: getView reads them through getValueFromSearchParam,
 * and the pickers write them through setValueToSearchParam. Each picker runs the same way: a tap
 * passes the isShowing and ExclusiveDialogListener guard, a show method opens a list or date
 * dialog preselected from the stored text, and a done method checks the range with
 * checkConditionMin or checkConditionMax, stores a display text and a value, and calls
 * notifyDataSetChanged. That override rebuilds the six three-choice maps before the rows redraw,
 * and clearCell, checkCellStatus and setConditionText reset whole groups of parameters.
 */
package jp.co.calvadex.datalinepro.fragment.narrowdown;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.calvadex.datalinepro.MainActivity;
import jp.co.calvadex.datalinepro.R;
import jp.co.calvadex.datalinepro.TrackEvent;
import jp.co.calvadex.datalinepro.common.JapaneseDateFormat;
import jp.co.calvadex.datalinepro.fragment.search.SearchFragment;
import jp.co.calvadex.datalinepro.util.DateUtil;
import jp.co.calvadex.datalinepro.util.LogUtil;

/**
 * Rows must be supplied in Row order, because every position-specific branch compares the position
 * with a Row ordinal. getView, createItems and the pickers all read mSearchFragment, which only
 * the constructor that takes an AvalueSelectListener assigns, so that constructor is the one a
 * working screen needs.
 */
public class NarrowdownAdapter extends BaseAdapter {

    /**
     * Keys inside each row's SparseArray: the row type, the row title, and, for three-button rows,
     * the button labels as one tab-separated string.
     */
    public static final Integer KEY_NARROWDOWN_ROW_TYPE = 1000;
    public static final Integer KEY_NARROWDOWN_ROW_TEXT = 1001;
    public static final Integer KEY_NARROWDOWN_ROW_BTN_LABELS = 1002;

    /**
     * KEY_NARROWDOWN_DEFAULT_UNABLE holds a Boolean. When it is true, an item-select-button row is
     * enabled only while a car code for the current segment is stored.
     */
    public static final Integer KEY_NARROWDOWN_ROW_COLNAME = 2001;
    public static final Integer KEY_NARROWDOWN_DEFAULT_UNABLE = 2002;

    /**
     * Values stored under KEY_NARROWDOWN_ROW_TYPE. getView lays out TYPE_SECTION,
     * TYPE_THREE_BUTTON, TYPE_FROM_TO_TEXTVIEW and TYPE_ITEM_SELECT_BUTTON rows and does not touch
     * the layout for TYPE_FROM_TO or TYPE_ITEM_SELECT.
     */
    public static final Integer TYPE_FROM_TO = 0;
    public static final Integer TYPE_ITEM_SELECT = 1;
    public static final Integer TYPE_THREE_BUTTON = 2;
    public static final Integer TYPE_SEARCH_BUTTON = 3;
    public static final Integer TYPE_SECTION = 4;
    public static final Integer TYPE_SECTION_TITLE = 5;
    public static final Integer TYPE_FROM_TO_TEXTVIEW = 6;
    public static final Integer TYPE_ITEM_SELECT_BUTTON = 7;

    /**
     * Keys under which a row stores its choices, each naming their form: a String[], an ArrayList
     * of maps with "name" and "value" or "code", or an ArrayList of strings. SparseArray keeps its
     * keys in ascending order, and these sort below every KEY_ constant, so keyAt(0) returns the
     * choices key whenever a row has one.
     */
    public static final Integer TYPE_STRING_ARRAY = 0;
    public static final Integer TYPE_ARRAYLIST_MAP = 1;
    public static final Integer TYPE_ARRAYLIST_STRING = 2;

    public static final Integer FLG_MULTIPLE_CHOICE = 3000;
    public static final Integer FLG_DATE_PICKER = 3001;

    /**
     * Which end of a from/to range is being edited. It is passed to every show and done method and
     * to AvalueSelectListener.
     */
    public static final int TAG_FROM = 0;
    public static final int TAG_TO = 1;

    /**
     * Each constant's ordinal is the list position of its row, so the data list must follow this
     * order exactly. For example, ROW_MODEL_YEAR is position 1, ROW_OPEN_DATE position 6, ROW_BID
     * position 8 and ROW_SR position 13.
     */
    enum Row {
        ROW_NARROWDOWN_HEADER,
        ROW_MODEL_YEAR,
        ROW_DISTANCE,
        ROW_INSPECTION,
        ROW_EXTERIOR_VALUE,
        ROW_INTERIOR_VALUE,
        ROW_OPEN_DATE,
        ROW_PLACE,
        ROW_BID,
        ROW_SEPARATER,
        ROW_SHIFT,
        ROW_EXHAUST,
        ROW_COLOR,
        ROW_SR,
        ROW_LEATHER,
        ROW_NAVI,
        ROW_IMPORT,
        ROW_STEER
    }

    /**
     * Groups of search parameters that clearCell resets, passed as ordinals: maker and car codes,
     * form and type codes, and the shared year, value, interior and exhaust ranges.
     */
    public enum Block {
        BLOCK_MAKER,
        BLOCK_FORM,
        BLOCK_COMMON
    }

    /**
     * Holds the dialog most recently shown through a builder: a list picker, the older date picker
     * or an error message. Item clicks dismiss it through this field and deleteDialog cancels it,
     * and showMessage overwrites it when its posted runnable runs.
     */
    private AlertDialog mAlertDialog;
    /**
     * Date picker used only on platform versions above JELLY_BEAN_MR2.
     */
    private DatePickerDialog mDatePickerDialog;
    /**
     * Filled on the first doneInspectSelect call and kept afterwards, because it is rebuilt only
     * while it is the empty string.
     */
    private String mCurrentDate = "";
    /**
     * Search value from the last inspection choice. A choice text with no mapping leaves the
     * previous value here, and that value is stored again.
     */
    private String mInspect = "";
    private Context mContext;
    /**
     * Row descriptors owned by the caller. The list is read on every getView, and its positions
     * must match the Row ordinals.
     */
    private List<SparseArray<Object>> mList;
    private LayoutInflater mInflater;
    /**
     * Single-entry maps, each holding the "selectedIndex" string of one three-choice row: ROW_SR,
     * ROW_LEATHER, ROW_NAVI, ROW_IMPORT, ROW_STEER and ROW_BID, in field order. They stay null
     * until createItems first runs.
     */
    private Map<String, Object> mRoof;
    private Map<String, Object> mLeather;
    private Map<String, Object> mNavi;
    private Map<String, Object> mDealer;
    private Map<String, Object> mHandle;
    private Map<String, Object> mResult;
    private PlaceSelectListener mPlaceSelectListener;
    private AvalueSelectListener mAvalueSelectListener;
    /**
     * Assigned only by the AvalueSelectListener constructor, and only when the context is a
     * MainActivity. mSearchFragment also needs a fragment registered under the tag
     * "SearchFragment".
     */
    private MainActivity mMainActivity;
    private SearchFragment mSearchFragment;
    private ExclusiveDialogListener mExclusiveDialogListener;
    /**
     * True while a picker opened by this adapter is up. Each show method sets it and that dialog's
     * dismiss listener clears it, so a second tap cannot stack dialogs.
     */
    private boolean isShowing = false;
    /**
     * Keeps showMessage from queuing another error dialog until the current one has been
     * dismissed.
     */
    private boolean isShowingValueError = false;
    /**
     * Pixel size used for the middle three-choice button when its label is longer than three
     * characters.
     */
    public float mTextSize;

    /**
     * Called when the place row or its button is tapped. This adapter only reads the outcome back
     * from the "placeNames" search parameter.
     */
    public interface PlaceSelectListener {
        void onClickPlaceSelect();
    }

    /**
     * Receives TAG_FROM or TAG_TO when an end of the exterior-value row is tapped.
     */
    public interface AvalueSelectListener {
        void onClickAvalueSelect(int value);
    }

    /**
     * Reports whether a dialog shown outside this adapter is open. While it returns true, no
     * picker opens here and doneOpenDateSelect stores nothing.
     */
    public interface ExclusiveDialogListener {
        boolean checkIsShowing();
    }

    /**
     * Sets neither mSearchFragment nor any listener, although getView and createItems read
     * mSearchFragment on every row.
     */
    public NarrowdownAdapter(Context con,
                             List<SparseArray<Object>> data) {
        mContext = con;
        mList = data;
        // The inflater comes from the context's system service, and getView inflates every row
        // through it.
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    /**
     * The context must be a MainActivity, because mTextSize is read through mMainActivity, which
     * is assigned only in that case.
     */
    public NarrowdownAdapter(Context con,
                             List<SparseArray<Object>> data, PlaceSelectListener listener,
                             AvalueSelectListener valueListener, ExclusiveDialogListener exclusiveDialogListener) {

        mContext = con;
        if (mContext instanceof MainActivity) {
            mMainActivity = (MainActivity) mContext;
            // Looks the search fragment up by tag, so it must already be registered under
            // "SearchFragment" when the adapter is built; otherwise mSearchFragment stays null.
            Fragment fragment = mMainActivity.getFragmentManager().findFragmentByTag("SearchFragment");
            if (fragment instanceof SearchFragment) {
                mSearchFragment = (SearchFragment) fragment;
            }
        }
        mList = data;
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mPlaceSelectListener = listener;
        mAvalueSelectListener = valueListener;
        mExclusiveDialogListener = exclusiveDialogListener;
        mTextSize = mMainActivity.getResources().getDimension(R.dimen.common_txtsize_12sp);
    }

    /**
     * Sets neither mSearchFragment nor mAvalueSelectListener, so the exterior-value taps and every
     * search-parameter read in getView have no target with this form.
     */
    public NarrowdownAdapter(Context con,
                             List<SparseArray<Object>> data, PlaceSelectListener listener, ExclusiveDialogListener exclusiveDialogListener) {
        mContext = con;
        mList = data;
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mPlaceSelectListener = listener;
        mExclusiveDialogListener = exclusiveDialogListener;
    }

    /**
     * A null list counts as empty.
     */
    @Override
    public int getCount() {
        int cnt = 0;
        if (mList != null) {
            cnt = mList.size();
        }
        return cnt;
    }

    /**
     * Returns the row's SparseArray, or null for a null list or an index outside 0 to size - 1.
     */
    @Override
    public Object getItem(int position) {
        Object target = null;
        if (mList != null && position >= 0 && position < mList.size()) {
            target = mList.get(position);
        }
        return target;
    }

    /**
     * Rows carry no ids of their own, and every position reports 0.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Shows one section of the shared row layout and hides the others, then reassigns the
     * row-specific click listeners. It ends by overwriting from/to and button texts from the
     * stored condition texts. The type branch runs first and the condition-text block last, so for
     * the same row the stored texts win over what the branch set. Listeners are set on every call
     * because a recycled view can arrive from any position.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View view = convertView;
        ViewHolder viewHolder;
        // A freshly inflated row looks up its children once and keeps them in a ViewHolder tag,
        // and recycled rows reuse that holder. The createItems call below rebuilds the
        // three-choice maps each time a new row view is inflated.
        if (view == null) {
            view = mInflater.inflate(R.layout.row_narrowdown, null);

            viewHolder = new ViewHolder();
            viewHolder.llSection = (LinearLayout) view.findViewById(R.id.section);
            viewHolder.tvSection = (TextView) view.findViewById(R.id.section_text);

            viewHolder.llFromTo = (LinearLayout) view.findViewById(R.id.from_to);

            viewHolder.llButtons = (LinearLayout) view.findViewById(R.id.three_buttons);
            viewHolder.tvTitleButtons = (TextView) view.findViewById(R.id.title_three_buttons);
            viewHolder.button1 = (Button) view.findViewById(R.id.three_button1);
            viewHolder.button2 = (Button) view.findViewById(R.id.three_button2);
            viewHolder.button3 = (Button) view.findViewById(R.id.three_button3);

            viewHolder.llFromToTextView = (LinearLayout) view.findViewById(R.id.from_to_textview);
            viewHolder.tvTitleFromToTextView = (TextView) view.findViewById(R.id.title_from_to_tv_text);
            viewHolder.textViewFrom = (TextView) view.findViewById(R.id.from_textview);
            viewHolder.textViewTo = (TextView) view.findViewById(R.id.to_textview);

            viewHolder.llSelectItemButton = (LinearLayout) view.findViewById(R.id.select_item_button);
            viewHolder.tvTitleSelectItemButton = (TextView) view.findViewById(R.id.title_select_item_button);

            viewHolder.buttonItem = (TextView) view.findViewById(R.id.select_item_button_sub);

            // マップ初期化
            createItems();

            // The holder is attached only on inflation, and the else branch relies on every
            // recycled view carrying one.
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        final SparseArray<Object> data = mList.get(position);

        // Unboxing requires every row to hold an Integer under KEY_NARROWDOWN_ROW_TYPE.
        final int type = (int) data.get(KEY_NARROWDOWN_ROW_TYPE);

        // A section row shows only its title, taken from KEY_NARROWDOWN_ROW_TEXT, which must be
        // present.
        if (type == TYPE_SECTION) {
            viewHolder.llSection.setVisibility(View.VISIBLE);
            viewHolder.llFromTo.setVisibility(View.GONE);
            viewHolder.llButtons.setVisibility(View.GONE);
            viewHolder.llSelectItemButton.setVisibility(View.GONE);
            viewHolder.llFromToTextView.setVisibility(View.GONE);
            viewHolder.tvSection.setText(data.get(KEY_NARROWDOWN_ROW_TEXT).toString());
        }
        else if (type == TYPE_FROM_TO || type == TYPE_ITEM_SELECT) {
            // この種別では行の設定は行わない
        }
        else if (type == TYPE_THREE_BUTTON) {
            viewHolder.llSection.setVisibility(View.GONE);
            viewHolder.llFromTo.setVisibility(View.GONE);
            viewHolder.llButtons.setVisibility(View.VISIBLE);
            viewHolder.llSelectItemButton.setVisibility(View.GONE);
            viewHolder.llFromToTextView.setVisibility(View.GONE);
            viewHolder.tvTitleButtons.setText(data.get(KEY_NARROWDOWN_ROW_TEXT).toString());

            // The labels value must hold at least three tab-separated texts, since label[0] to
            // label[2] are read without a length check. For example, "A\tB\tC" gives one label per
            // button.
            String buttonText = data.get(KEY_NARROWDOWN_ROW_BTN_LABELS).toString();
            String[] label = buttonText.split("\t");

            viewHolder.button1.setText(label[0]);
            // Only the middle label is measured, and above three characters it is drawn at
            // mTextSize. That size is taken as pixels because getDimension already converts the
            // dimension resource to pixels. A shorter one takes the first button's size back,
            // since a recycled view may still carry the smaller one.
            if(label[1].length() > 3) {
                viewHolder.button2.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
            } else {
                viewHolder.button2.setTextSize(TypedValue.COMPLEX_UNIT_PX, viewHolder.button1.getTextSize());
            }
            viewHolder.button2.setText(label[1]);
            viewHolder.button3.setText(label[2]);

            // getMapItem returns null for any position other than the six three-choice rows, and
            // then no button state is set here.
            final Map<String, Object> selection = getMapItem(position);

            // 選択されているボタンを無効に
            if(selection != null && selection.containsKey("selectedIndex")) {
                // Disables only the button of the stored index so it reads as chosen. A value
                // other than "0", "1" or "2" leaves each button as the recycled view had it.
                if ("0".equals(selection.get("selectedIndex").toString())) {
                    viewHolder.button1.setEnabled(false);
                    viewHolder.button2.setEnabled(true);
                    viewHolder.button3.setEnabled(true);
                } else if ("1".equals(selection.get("selectedIndex").toString())) {
                    viewHolder.button1.setEnabled(true);
                    viewHolder.button2.setEnabled(false);
                    viewHolder.button3.setEnabled(true);
                } else if ("2".equals(selection.get("selectedIndex").toString())) {
                    viewHolder.button1.setEnabled(true);
                    viewHolder.button2.setEnabled(true);
                    viewHolder.button3.setEnabled(false);
                }
            }

            // Each button gets its own listener capturing the row position. A click updates both
            // the map and the search parameters at once, without waiting for a redraw.
            Button[] btns = new Button[] {
                    viewHolder.button1, viewHolder.button2, viewHolder.button3
            };
            // Final copy of the position for the listeners. Its string form is also written into
            // each sibling's tag.
            final int viewPosition = position;
            for (Button btn : btns) {
                btn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // The map is looked up again at click time because createItems may have
                        // replaced it since the row was drawn.
                        Map<String, Object> rowSelection = getMapItem(viewPosition);
                        int id = v.getId();

                        // The key is always present once createItems has run, so this test fails
                        // only for positions getMapItem does not cover.
                        if (rowSelection != null && rowSelection.containsKey("selectedIndex")) {

                            // Maps the clicked view id to the stored index: first button "0",
                            // second "1", third "2".
                            switch (id) {
                                case R.id.three_button1:
                                    rowSelection.put("selectedIndex", "0");
                                    break;
                                case R.id.three_button2:
                                    rowSelection.put("selectedIndex", "1");
                                    break;
                                case R.id.three_button3:
                                    rowSelection.put("selectedIndex", "2");
                                    break;
                            }

                            // Stores the choice as an Integer under the row's select key and sends
                            // a tracking event with the string form. For example, the third button
                            // on ROW_STEER stores selectSteer = 2 and tracks SEARCH_HANDLE with
                            // value "2".
                            if (!rowSelection.get("selectedIndex").toString().equals("")) {
                                Map<String, String> trackArg = new HashMap<>();
                                trackArg.put("value", rowSelection.get("selectedIndex").toString());
                                if (viewPosition == Row.ROW_SR.ordinal()) {
                                    // 「サンルーフ」
                                    TrackEvent.trackEvent("SEARCH_SR", trackArg);
                                    // The row position picks both the event name and the parameter
                                    // key, and mSearchFragment must be non-null here.
                                    mSearchFragment.setValueToSearchParam("selectSr", Integer.valueOf(rowSelection.get("selectedIndex").toString()));

                                } else if (viewPosition == Row.ROW_LEATHER.ordinal()) {
                                    // 「レザーシート」
                                    TrackEvent.trackEvent("SEARCH_LEATHER", trackArg);
                                    mSearchFragment.setValueToSearchParam("selectLeather", Integer.valueOf(rowSelection.get("selectedIndex").toString()));

                                } else if (viewPosition == Row.ROW_NAVI.ordinal()) {
                                    // 「カーナビ」
                                    TrackEvent.trackEvent("SEARCH_NAVI", trackArg);
                                    mSearchFragment.setValueToSearchParam("selectNavi", Integer.valueOf(rowSelection.get("selectedIndex").toString()));

                                } else if (viewPosition == Row.ROW_IMPORT.ordinal()) {
                                    // 「輸入車」
                                    TrackEvent.trackEvent("SEARCH_IMPORT", trackArg);
                                    mSearchFragment.setValueToSearchParam("selectImport", Integer.valueOf(rowSelection.get("selectedIndex").toString()));

                                } else if (viewPosition == Row.ROW_STEER.ordinal()) {
                                    // 「ハンドル」
                                    TrackEvent.trackEvent("SEARCH_HANDLE", trackArg);
                                    mSearchFragment.setValueToSearchParam("selectSteer", Integer.valueOf(rowSelection.get("selectedIndex").toString()));

                                } else if (viewPosition == Row.ROW_BID.ordinal()) {
                                    // 「落札車」
                                    TrackEvent.trackEvent("SEARCH_BID", trackArg);
                                    mSearchFragment.setValueToSearchParam("selectBid", Integer.valueOf(rowSelection.get("selectedIndex").toString()));

                                }
                            }

                        }



                        // A second pass over the same click. It tags every sibling with the row
                        // position, disables the clicked button and re-enables the other two at
                        // once.
                        Button button = (Button) v;
                        int i = 0;
                        int len = 0;
                        ViewGroup buttons = (ViewGroup) button.getParent();
                        // Child i is stored in slot i and every slot is read below, so the clicked
                        // button's parent is expected to hold exactly the three buttons.
                        Button[] btnArray = new Button[3];
                        len = buttons.getChildCount();
                        for (i = 0; i < len; i++) {
                            View child = buttons.getChildAt(i);
                            // Every sibling gets the same tag, so the tag test below holds for
                            // each button except the clicked one.
                            child.setTag(String.valueOf(viewPosition));
                            if (child instanceof Button) {
                                btnArray[i] = (Button) child;
                            }
                        }
                        button.setEnabled(false);
                        // Siblings are re-enabled, while the clicked button falls into the else
                        // chain and its child index is written under the row's conSelect key. For
                        // example, the third button on ROW_BID sets conSelectBid to 2.
                        for (i = 0; i < len; i++) {
                            if (!v.equals(btnArray[i])
                                    && v.getTag().equals(btnArray[i].getTag())) {
                                btnArray[i].setEnabled(true);
                            } else if (viewPosition == Row.ROW_SR.ordinal()) {
                                mSearchFragment.setValueToSearchParam("conSelectSr", i);

                            } else if (viewPosition == Row.ROW_LEATHER.ordinal()) {
                                mSearchFragment.setValueToSearchParam("conSelectLeather", i);

                            } else if (viewPosition == Row.ROW_NAVI.ordinal()) {
                                mSearchFragment.setValueToSearchParam("conSelectNavi", i);

                            } else if (viewPosition == Row.ROW_IMPORT.ordinal()) {
                                mSearchFragment.setValueToSearchParam("conSelectImport", i);

                            } else if (viewPosition == Row.ROW_STEER.ordinal()) {
                                mSearchFragment.setValueToSearchParam("conSelectSteer", i);

                            } else if (viewPosition == Row.ROW_BID.ordinal()) {
                                mSearchFragment.setValueToSearchParam("conSelectBid", i);

                            }
                        }
                    }
                });
            }
        }
        else if (type == TYPE_FROM_TO_TEXTVIEW) {
            // A from/to row shows two tappable texts under a title, taken from
            // KEY_NARROWDOWN_ROW_TEXT.
            viewHolder.llSection.setVisibility(View.GONE);
            viewHolder.llFromTo.setVisibility(View.GONE);
            viewHolder.llButtons.setVisibility(View.GONE);
            viewHolder.llSelectItemButton.setVisibility(View.GONE);
            viewHolder.llFromToTextView.setVisibility(View.VISIBLE);
            viewHolder.tvTitleFromToTextView.setText(data.get(KEY_NARROWDOWN_ROW_TEXT).toString());

            // The open-date row is always enabled and shows conMinDate and conMaxDate here. The
            // condition-text block at the end of getView then replaces both texts with
            // conSPeriodText and conEPeriodText, or with the none_specified string.
            if (position == Row.ROW_OPEN_DATE.ordinal()) {
                // 開催日
                Object objectConMinDate = mSearchFragment.getValueFromSearchParam("conMinDate");
                Object objectConMaxDate = mSearchFragment.getValueFromSearchParam("conMaxDate");
                viewHolder.llFromToTextView.setBackgroundColor(Color.WHITE);
                viewHolder.textViewFrom.setEnabled(true);
                viewHolder.textViewTo.setEnabled(true);

                if (objectConMinDate != null) {
                    viewHolder.textViewFrom.setText(objectConMinDate.toString());
                } else {
                    // With no stored date, the text falls back to the none_specified resource in
                    // black.
                    viewHolder.textViewFrom.setText(mContext.getResources().getString(R.string.none_specified));
                    viewHolder.textViewFrom.setTextColor(mContext.getResources().getColor(R.color.black));
                }
                if (objectConMaxDate != null) {
                    viewHolder.textViewTo.setText(objectConMaxDate.toString());
                } else {
                    viewHolder.textViewTo.setText(mContext.getResources().getString(R.string.none_specified));
                    viewHolder.textViewTo.setTextColor(mContext.getResources().getColor(R.color.black));
                }

                // The holder is captured so a tap passes the text currently shown.
                // showOpenDateDialog parses that text as the starting date when no conMinDate or
                // conMaxDate is stored.
                final ViewHolder holder = viewHolder;
                viewHolder.textViewFrom.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // 既に表示中なら何もしない
                        if (mExclusiveDialogListener != null
                                && isShowing == false
                                && mExclusiveDialogListener.checkIsShowing() == false) {
                            // A null ExclusiveDialogListener blocks the dialog entirely, as does a
                            // dialog already open here or elsewhere. showOpenDateDialog repeats
                            // the same guard.
                            showOpenDateDialog(TAG_FROM, holder.textViewFrom.getText().toString());
                        }
                    }
                });

                viewHolder.textViewTo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // 既に表示中なら何もしない
                        if (mExclusiveDialogListener != null
                                && isShowing == false
                                && mExclusiveDialogListener.checkIsShowing() == false) {
                            showOpenDateDialog(TAG_TO, holder.textViewTo.getText().toString());
                        }
                    }
                });
            } else {

                // 年式・外装評価・内装評価・排気量は初期状態で無効
                if (position == Row.ROW_MODEL_YEAR.ordinal()
                        || position == Row.ROW_EXTERIOR_VALUE.ordinal()
                        || position == Row.ROW_INTERIOR_VALUE.ordinal()
                        || position == Row.ROW_EXHAUST.ordinal()) {

                    // Model year, exterior value, interior value and exhaust start disabled on
                    // dark gray, and every other row of this type starts enabled.
                    viewHolder.llFromToTextView.setBackgroundColor(mContext.getResources().getColor(R.color.darkgray));
                    viewHolder.textViewFrom.setEnabled(false);
                    viewHolder.textViewTo.setEnabled(false);
                } else {
                    viewHolder.llFromToTextView.setBackgroundColor(Color.WHITE);
                    viewHolder.textViewFrom.setEnabled(true);
                    viewHolder.textViewTo.setEnabled(true);
                }

                // The stored segment then overrides that default for every row reaching this
                // point. Segment 0 enables the row only when carCd is set, segment 1 only when
                // formCarCd is set, and any other segment keeps the default. The stored value must
                // be an Integer for the cast.
                Object objectSelectSeg = mSearchFragment.getValueFromSearchParam("selectSeg");
                if (objectSelectSeg != null) {

                    if (((int) objectSelectSeg) == 0) {
                        Object objectSelectCarCd = mSearchFragment.getValueFromSearchParam("carCd");
                        if (objectSelectCarCd != null) {
                            viewHolder.llFromToTextView.setBackgroundColor(Color.WHITE);
                            viewHolder.textViewFrom.setEnabled(true);
                            viewHolder.textViewTo.setEnabled(true);

                        } else {
                            viewHolder.llFromToTextView.setBackgroundColor(mContext.getResources().getColor(R.color.darkgray));
                            viewHolder.textViewFrom.setEnabled(false);
                            viewHolder.textViewTo.setEnabled(false);
                        }

                    } else if (((int) objectSelectSeg) == 1) {
                        Object objectSelectCarCd = mSearchFragment.getValueFromSearchParam("formCarCd");
                        if (objectSelectCarCd != null) {
                            viewHolder.llFromToTextView.setBackgroundColor(Color.WHITE);
                            viewHolder.textViewFrom.setEnabled(true);
                            viewHolder.textViewTo.setEnabled(true);

                        } else {
                            viewHolder.llFromToTextView.setBackgroundColor(mContext.getResources().getColor(R.color.darkgray));
                            viewHolder.textViewFrom.setEnabled(false);
                            viewHolder.textViewTo.setEnabled(false);
                        }
                    }
                }
            }

            // keyAt(0) is the row's lowest key: its choices key (0, 1 or 2) when it has one,
            // because those sort below KEY_NARROWDOWN_ROW_TYPE. A row without choices yields its
            // type Integer instead, and the instanceof tests below then attach no picker.
            Object object = data.get(data.keyAt(0), new String[] {""});

            if (position == Row.ROW_MODEL_YEAR.ordinal()) {
                // 年式

                if (data.keyAt(0) == TYPE_ARRAYLIST_MAP && object instanceof ArrayList<?>) {
                    // <Map>配列(年式)

                    @SuppressWarnings("unchecked")
                    final ArrayList<Map<String, Object>> list = (ArrayList<Map<String, Object>>) object;
                    viewHolder.textViewFrom.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // 既に表示中なら何もしない
                            if (mExclusiveDialogListener != null
                                    && isShowing == false
                                    && mExclusiveDialogListener.checkIsShowing() == false) {

                                // The list captured when the row was drawn is used. An empty one
                                // hands this end to mSearchFragment.loadModelYear instead of
                                // opening an empty dialog.
                                if (list.size() > 0) {
                                    showModelYearDialog(TAG_FROM, list);
                                } else {
                                    mSearchFragment.loadModelYear(TAG_FROM);
                                }
                            }
                        }
                    });

                    viewHolder.textViewTo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // 既に表示中なら何もしない
                            if (mExclusiveDialogListener != null
                                    && isShowing == false
                                    && mExclusiveDialogListener.checkIsShowing() == false) {

                                if (list.size() > 0) {
                                    showModelYearDialog(TAG_TO, list);
                                } else {
                                    mSearchFragment.loadModelYear(TAG_TO);
                                }
                            }
                        }
                    });
                }
            } else if (position == Row.ROW_DISTANCE.ordinal()) {
                // 走行距離

                viewHolder.llFromToTextView.setBackgroundColor(Color.WHITE);
                // The distance row is enabled here whatever the segment check above decided.
                viewHolder.textViewFrom.setEnabled(true);
                viewHolder.textViewTo.setEnabled(true);

                // 走行距離からの項目
                Object objConMinDistance = mSearchFragment.getValueFromSearchParam("conSDistanceText");
                // 走行距離までの項目
                Object objConMaxDistance = mSearchFragment.getValueFromSearchParam("conEDistanceText");

                // Stored distance texts are shown as they are, including a "未設定" text. Only an
                // absent value falls back to none_specified.
                if (objConMinDistance != null) {
                    viewHolder.textViewFrom.setText(objConMinDistance.toString());
                } else {
                    viewHolder.textViewFrom.setText(mContext.getResources().getString(R.string.none_specified));
                }
                if (objConMaxDistance != null) {
                    viewHolder.textViewTo.setText(objConMaxDistance.toString());
                } else {
                    viewHolder.textViewTo.setText(mContext.getResources().getString(R.string.none_specified));
                }

                // Distance choices are maps with "name" for display and "value" for the comparison
                // in doneDistanceSelect.
                if (data.keyAt(0) == TYPE_ARRAYLIST_MAP && object instanceof ArrayList<?>) {
                    // <Map>配列(距離)

                    @SuppressWarnings("unchecked")
                    final ArrayList<Map<String, Object>> list = (ArrayList<Map<String, Object>>) object;
                    viewHolder.textViewFrom.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // 既に表示中なら何もしない
                            if (mExclusiveDialogListener != null
                                    && isShowing == false
                                    && mExclusiveDialogListener.checkIsShowing() == false) {

                                showDistanceDialog(TAG_FROM, list);
                            }
                        }
                    });

                    viewHolder.textViewTo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 既に表示中なら何もしない
                            if (mExclusiveDialogListener != null
                                    && isShowing == false
                                    && mExclusiveDialogListener.checkIsShowing() == false) {

                                showDistanceDialog(TAG_TO, list);
                            }
                        }
                    });
                }
            } else if (position == Row.ROW_EXHAUST.ordinal()) {
                // 排気量

                if (data.keyAt(0) == TYPE_ARRAYLIST_STRING && object instanceof ArrayList<?>) {
                    // 配列(排気量)

                    @SuppressWarnings("unchecked")
                    final ArrayList<String> listString = (ArrayList<String>) object;
                    viewHolder.textViewFrom.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // 既に表示中なら何もしない
                            if (mExclusiveDialogListener != null
                                    && isShowing == false
                                    && mExclusiveDialogListener.checkIsShowing() == false) {

                                // As with years, an empty exhaust list is handed to
                                // mSearchFragment.loadExhaust for the tapped end.
                                if (listString.size() > 0) {
                                    showExhaustDialog(TAG_FROM, listString);
                                } else {
                                    mSearchFragment.loadExhaust(TAG_FROM);
                                }
                            }
                        }
                    });

                    viewHolder.textViewTo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // 既に表示中なら何もしない
                            if (mExclusiveDialogListener != null
                                    && isShowing == false
                                    && mExclusiveDialogListener.checkIsShowing() == false) {

                                if (listString.size() > 0) {
                                    showExhaustDialog(TAG_TO, listString);
                                } else {
                                    mSearchFragment.loadExhaust(TAG_TO);
                                }
                            }
                        }
                    });
                }

            } else if (position == Row.ROW_EXTERIOR_VALUE.ordinal()) {
                // 外装評価

                viewHolder.textViewFrom.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // 既に表示中なら何もしない
                        if (mExclusiveDialogListener != null
                                && isShowing == false
                                && mExclusiveDialogListener.checkIsShowing() == false) {
                            // The exterior value is not picked in this adapter. The tap goes to
                            // mAvalueSelectListener with the end being edited, so that listener
                            // must be set whenever this row can be tapped.
                            mAvalueSelectListener.onClickAvalueSelect(TAG_FROM);
                        }
                    }
                });

                viewHolder.textViewTo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // 既に表示中なら何もしない
                        if (mExclusiveDialogListener != null
                                && isShowing == false
                                && mExclusiveDialogListener.checkIsShowing() == false) {
                            mAvalueSelectListener.onClickAvalueSelect(TAG_TO);
                        }
                    }
                });

            }
        } else if (type == TYPE_ITEM_SELECT_BUTTON) {
            // An item-select-button row shows a title and one button-like text that opens a
            // picker.
            viewHolder.llSection.setVisibility(View.GONE);
            viewHolder.llFromTo.setVisibility(View.GONE);
            viewHolder.llButtons.setVisibility(View.GONE);
            viewHolder.llSelectItemButton.setVisibility(View.VISIBLE);
            viewHolder.llFromToTextView.setVisibility(View.GONE);
            viewHolder.tvTitleSelectItemButton.setText(data.get(KEY_NARROWDOWN_ROW_TEXT).toString());

            // labels becomes the row's choices as strings. A String[] is used as stored, an
            // ArrayList of strings is copied when non-empty, a map list contributes each map's
            // "name", and a row without a choices key gets a single empty string.
            String[] labels = new String[] {""};
            Object object = data.get(data.keyAt(0), new String[] {""});
            if (data.keyAt(0) == TYPE_STRING_ARRAY) {

                // The cast requires a String[] under key 0.
                labels = (String[]) object;
            } else if (data.keyAt(0) == TYPE_ARRAYLIST_STRING) {

                if (object instanceof ArrayList<?>) {
                    @SuppressWarnings("unchecked")
                    ArrayList<String> tmpList = (ArrayList<String>) object;
                    if (tmpList.size() > 0) {
                        // An empty list keeps the single empty label, so labels[0] stays readable.
                        labels = tmpList.toArray(new String[tmpList.size()]);
                    }
                }
            } else if (data.keyAt(0) == TYPE_ARRAYLIST_MAP) {

                if (object instanceof ArrayList<?>) {
                    @SuppressWarnings("unchecked")
                    ArrayList<Map<String, Object>> tmpList = (ArrayList<Map<String, Object>>) object;

                    ArrayList<String> list = new ArrayList<String>();
                    for (Map<String, Object> tmpMap : tmpList) {
                        if (tmpMap.containsKey("name")) {
                            list.add(tmpMap.get("name").toString());
                        }
                    }
                    // The array is sized to the map list, so maps without a "name" leave null
                    // slots after the names.
                    labels = list.toArray(new String[tmpList.size()]);
                }
            } else {
                labels = new String[] {""};
            }

            if (position == Row.ROW_MODEL_YEAR.ordinal()

                || position == Row.ROW_EXTERIOR_VALUE.ordinal()
                || position == Row.ROW_INTERIOR_VALUE.ordinal()

                || position == Row.ROW_EXHAUST.ordinal()) {

                // Same default as the from/to rows: model year, exterior, interior and exhaust
                // start disabled, and the rest enabled.
                viewHolder.llSelectItemButton.setBackgroundColor(mContext.getResources().getColor(R.color.darkgray));
                viewHolder.buttonItem.setEnabled(false);
            } else {
                viewHolder.llSelectItemButton.setBackgroundColor(Color.WHITE);
                viewHolder.buttonItem.setEnabled(true);
            }

            // Only rows flagged with KEY_NARROWDOWN_DEFAULT_UNABLE take the segment and car-code
            // check, with the same rules as the from/to rows; the others keep the default just
            // set. The flag must be a Boolean for the cast.
            if (data.get(KEY_NARROWDOWN_DEFAULT_UNABLE) != null
                    && (boolean) data.get(KEY_NARROWDOWN_DEFAULT_UNABLE) == true) {

                Object objectSelectSeg = mSearchFragment.getValueFromSearchParam("selectSeg");
                if (objectSelectSeg != null) {

                    if (((int) objectSelectSeg) == 0) {
                        Object objectSelectCarCd = mSearchFragment.getValueFromSearchParam("carCd");
                        if (objectSelectCarCd != null) {
                            viewHolder.llSelectItemButton.setBackgroundColor(Color.WHITE);
                            viewHolder.buttonItem.setEnabled(true);

                        } else {
                            viewHolder.llSelectItemButton.setBackgroundColor(mContext.getResources().getColor(R.color.darkgray));
                            viewHolder.buttonItem.setEnabled(false);
                        }

                    } else if (((int) objectSelectSeg) == 1) {
                        Object objectSelectCarCd = mSearchFragment.getValueFromSearchParam("formCarCd");
                        if (objectSelectCarCd != null) {
                            viewHolder.llSelectItemButton.setBackgroundColor(Color.WHITE);
                            viewHolder.buttonItem.setEnabled(true);

                        } else {
                            viewHolder.llSelectItemButton.setBackgroundColor(mContext.getResources().getColor(R.color.darkgray));
                            viewHolder.buttonItem.setEnabled(false);
                        }
                    }
                }
            }

            // The same choices are read again for the pickers below, and nothing between the two
            // reads changes the row data.
            object = data.get(data.keyAt(0), new String[] {""});

            // Only the place row opens something from the whole row, so a recycled view drops
            // that listener.
            viewHolder.llSelectItemButton.setOnClickListener(null);

            if (position == Row.ROW_PLACE.ordinal()) {
                // 会場

                if (labels.length > 0) {
                    // The first label is shown in up to two lines with an ellipsis at the end, and
                    // it stays as the text until a place selection is stored.
                    viewHolder.buttonItem.setMaxLines(2);
                    viewHolder.buttonItem.setEllipsize(TextUtils.TruncateAt.END);
                    viewHolder.buttonItem.setHorizontallyScrolling(true);
                    viewHolder.buttonItem.setText(labels[0]);
                    LogUtil.d("devlog2", "会場:" + labels[0]);
                }

                // 選択された内容がある場合の表示設定
                Object objectPlaceNames = mSearchFragment.getValueFromSearchParam("placeNames");
                // A stored placeNames text replaces that label.
                if (objectPlaceNames != null) {
                    viewHolder.buttonItem.setText(objectPlaceNames.toString());
                }

                // Both the button and the whole row open the place selector, and neither path
                // consults isShowing or the ExclusiveDialogListener.
                viewHolder.buttonItem.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // mPlaceSelectListener must be non-null whenever the place row can be
                        // tapped.
                        mPlaceSelectListener.onClickPlaceSelect();
                    }

                });

                viewHolder.llSelectItemButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mPlaceSelectListener.onClickPlaceSelect();
                    }

                });
            }
            else if (position == Row.ROW_INSPECTION.ordinal()) {
                // 車検

                if (data.keyAt(0) == TYPE_STRING_ARRAY && object instanceof String[]) {
                    // Inspection choices must be a String[] under key 0, and the captured array is
                    // exactly what the dialog lists.
                    final String[] array = (String[]) object;
                    viewHolder.buttonItem.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // 既に表示中なら何もしない
                            if (mExclusiveDialogListener != null
                                    && isShowing == false
                                    && mExclusiveDialogListener.checkIsShowing() == false) {

                                showInspectDialog(array);
                            }
                        }

                    });
                }

            }
            else if (position == Row.ROW_SHIFT.ordinal()) {
                // シフト

                if (data.keyAt(0) == TYPE_ARRAYLIST_MAP && object instanceof ArrayList<?>) {

                    // Shift choices are maps whose "name" is listed and whose "code"
                    // doneShiftSelect stores.
                    @SuppressWarnings("unchecked")
                    final ArrayList<Map<String, Object>> list = (ArrayList<Map<String, Object>>) object;

                    viewHolder.buttonItem.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // 既に表示中なら何もしない
                            if (mExclusiveDialogListener != null
                                    && isShowing == false
                                    && mExclusiveDialogListener.checkIsShowing() == false) {

                                showShiftDialog(list);
                            }
                        }

                    });
                }
            } else if (position == Row.ROW_COLOR.ordinal()) {
                // カラー

                if (data.keyAt(0) == TYPE_ARRAYLIST_MAP && object instanceof ArrayList<?>) {

                    // Color choices are maps whose "name" is listed and matched against
                    // selectColorName, and whose "code" is stored as selectColorCd.
                    @SuppressWarnings("unchecked")
                    final ArrayList<Map<String, Object>> list = (ArrayList<Map<String, Object>>) object;

                    viewHolder.buttonItem.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // 既に表示中なら何もしない
                            if (mExclusiveDialogListener != null
                                    && isShowing == false
                                    && mExclusiveDialogListener.checkIsShowing() == false) {

                                showColorDialog(list);
                            }
                        }

                    });
                }
            } else if (position == Row.ROW_INTERIOR_VALUE.ordinal()) {
                // 内装評価

                if (data.keyAt(0) == TYPE_STRING_ARRAY && object instanceof String[]) {
                    // Interior choices must be a String[] under key 0, and the tapped text itself
                    // becomes the stored value.
                    final String[] array = (String[]) object;
                    viewHolder.buttonItem.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // 既に表示中なら何もしない
                            if (mExclusiveDialogListener != null
                                    && isShowing == false
                                    && mExclusiveDialogListener.checkIsShowing() == false) {

                                showInteriorDialog(array);
                            }
                        }

                    });
                }

            }
        }

        // 検索条件の内容表示

        String spinnerFromYear = null;
        // Every condition text is read on every call, whatever the row, and only the ones matching
        // this row's position are then applied.
        String spinnerToYear = null;

        String spinnerFromDistance = null;
        String spinnerToDistance = null;

        String spinnerFromExhaust = null;
        String spinnerToExhaust = null;

        String spinnerFromValue = null;
        String spinnerToValue = null;

        String inspectionButton = null;
        String shiftButton = null;
        String colorButton = null;
        String interiorValueButton = null;

        // Each text is taken as the toString of the stored object, and absent entries stay null.
        Object objectConSYear = mSearchFragment.getValueFromSearchParam("conSYearText");
        if (objectConSYear != null) {
            spinnerFromYear = objectConSYear.toString();
        }
        Object objectConEYear = mSearchFragment.getValueFromSearchParam("conEYearText");
        if (objectConEYear != null) {
            spinnerToYear = objectConEYear.toString();
        }
        Object objectConSDistance = mSearchFragment.getValueFromSearchParam("conSDistanceText");
        // A distance text of "未設定" counts as absent here, which leaves the text set earlier in the
        // distance branch.
        if (objectConSDistance != null && !objectConSDistance.toString().equals("未設定")) {
            spinnerFromDistance = objectConSDistance.toString();
        }
        Object objectConEDistance = mSearchFragment.getValueFromSearchParam("conEDistanceText");
        if (objectConEDistance != null && !objectConEDistance.toString().equals("未設定")) {
            spinnerToDistance = objectConEDistance.toString();
        }
        Object objectConSExhaust = mSearchFragment.getValueFromSearchParam("conSExhaustText");
        if (objectConSExhaust != null) {
            spinnerFromExhaust = objectConSExhaust.toString();
        }
        Object objectConEExhaust = mSearchFragment.getValueFromSearchParam("conEExhaustText");
        if (objectConEExhaust != null) {
            spinnerToExhaust = objectConEExhaust.toString();
        }
        Object objectConSValue = mSearchFragment.getValueFromSearchParam("conSValueText");
        if (objectConSValue != null) {
            spinnerFromValue = objectConSValue.toString();
        }
        Object objectConEValue = mSearchFragment.getValueFromSearchParam("conEValueText");
        if (objectConEValue != null) {
            spinnerToValue = objectConEValue.toString();
        }
        Object objectConInspect = mSearchFragment.getValueFromSearchParam("conInspectText");
        if (objectConInspect != null) {
            inspectionButton = objectConInspect.toString();
        }

        Object objectConShift = mSearchFragment.getValueFromSearchParam("conShiftText");
        if (objectConShift != null) {
            shiftButton = objectConShift.toString();
        }

        Object objectConColor = mSearchFragment.getValueFromSearchParam("conColorText");
        if (objectConColor != null) {
            colorButton = objectConColor.toString();
        }

        Object objectConInValue = mSearchFragment.getValueFromSearchParam("conInValueText");
        if (objectConInValue != null) {
            interiorValueButton = objectConInValue.toString();
        }

        String spinnerFromDate = null;
        String spinnerToDate = null;

        // The period texts are what the open-date row finally shows; doneOpenDateSelect writes
        // them.
        Object objectConSPeriodText = mSearchFragment.getValueFromSearchParam("conSPeriodText");
        if (objectConSPeriodText != null) {
            spinnerFromDate = objectConSPeriodText.toString();
        }
        Object objectConEPeriodText = mSearchFragment.getValueFromSearchParam("conEPeriodText");
        if (objectConEPeriodText != null) {
            spinnerToDate = objectConEPeriodText.toString();
        }

        // For the year, distance, exhaust and exterior rows, an absent text leaves the view's text
        // as it was. The inspection, shift, color, interior and open-date rows fall back to the
        // none_specified resource instead.
        if (position == Row.ROW_MODEL_YEAR.ordinal()) {
            LogUtil.d("devlog2", "spinnerFrom:conSYear:" + spinnerFromYear);
            if (spinnerFromYear != null) {
                viewHolder.textViewFrom.setText(spinnerFromYear);
            }
            if (spinnerToYear != null) {
                viewHolder.textViewTo.setText(spinnerToYear);
            }
        } else if (position == Row.ROW_DISTANCE.ordinal()) {
            if (spinnerFromDistance != null) {
                viewHolder.textViewFrom.setText(spinnerFromDistance);
            }
            if (spinnerToDistance != null) {
                viewHolder.textViewTo.setText(spinnerToDistance);
            }
        } else if (position == Row.ROW_EXHAUST.ordinal()) {
            if (spinnerFromExhaust != null) {
                viewHolder.textViewFrom.setText(spinnerFromExhaust);
            }
            if (spinnerToExhaust != null) {
                viewHolder.textViewTo.setText(spinnerToExhaust);
            }
        } else if (position == Row.ROW_EXTERIOR_VALUE.ordinal()) {
            LogUtil.d("devlog1", "conSValue=" + spinnerFromValue);
            if (spinnerFromValue != null) {
                viewHolder.textViewFrom.setText(spinnerFromValue);
            }
            if (spinnerToValue != null) {
                viewHolder.textViewTo.setText(spinnerToValue);
            }
        } else if (position == Row.ROW_INSPECTION.ordinal()) {
            if (inspectionButton != null) {
                viewHolder.buttonItem.setText(inspectionButton);
            } else {
                viewHolder.buttonItem.setText(mContext.getResources().getString(R.string.none_specified));
            }
        } else if (position == Row.ROW_SHIFT.ordinal()) {
            // シフト
            if (shiftButton != null) {
                viewHolder.buttonItem.setText(shiftButton);
            } else {
                viewHolder.buttonItem.setText(mContext.getResources().getString(R.string.none_specified));
            }
        } else if (position == Row.ROW_COLOR.ordinal()) {
            // カラー
            if (colorButton != null) {
                viewHolder.buttonItem.setText(colorButton);
            } else {
                viewHolder.buttonItem.setText(mContext.getResources().getString(R.string.none_specified));
            }
        } else if (position == Row.ROW_INTERIOR_VALUE.ordinal()) {
            // 内装評価
            if (interiorValueButton != null) {
                viewHolder.buttonItem.setText(interiorValueButton);
            } else {
                viewHolder.buttonItem.setText(mContext.getResources().getString(R.string.none_specified));
            }
        } else if (position == Row.ROW_OPEN_DATE.ordinal()) {
            // 開催日
            if (spinnerFromDate != null) {
                viewHolder.textViewFrom.setText(spinnerFromDate);
            } else {
                viewHolder.textViewFrom.setText(mContext.getResources().getString(R.string.none_specified));
            }
            if (spinnerToDate != null) {
                viewHolder.textViewTo.setText(spinnerToDate);
            } else {
                viewHolder.textViewTo.setText(mContext.getResources().getString(R.string.none_specified));
            }
        }

        return view;
    }



    /**
     * Caches one inflated row's children. Every row inflates the same layout, so any holder fits
     * any position, and getView only switches which of its five sections is visible.
     */
    private static class ViewHolder {
        LinearLayout llSection;
        TextView tvSection;
        LinearLayout llFromTo;
        LinearLayout llButtons;
        TextView tvTitleButtons;
        Button button1;
        Button button2;
        Button button3;

        LinearLayout llFromToTextView;
        TextView tvTitleFromToTextView;
        TextView textViewFrom;
        TextView textViewTo;

        LinearLayout llSelectItemButton;
        TextView tvTitleSelectItemButton;
        TextView buttonItem;
    }

    /**
     * The search param may have been replaced (a favorite applied), so the three-choice maps are
     * read from it again before the rows redraw.
     */
    @Override
    public void notifyDataSetChanged() {
        // createItems runs before the superclass notification so that rows redrawn in response
        // read the fresh maps.
        createItems();
        super.notifyDataSetChanged();
    }

    // 3択ボタンの選択状態を検索条件から初期化
    private void createItems() {

        // All six maps are replaced with new instances; getView's click handlers look their map up
        // again for that reason. A parameter that was never set counts as index "0", and a stored
        // Integer is kept in string form, so selectNavi 2 becomes "2". Every read goes through
        // mSearchFragment, so it must be set.
        mRoof = new HashMap<>();
        mLeather = new HashMap<>();
        mNavi = new HashMap<>();
        mDealer = new HashMap<>();
        mHandle = new HashMap<>();
        mResult = new HashMap<>();

        mRoof.put("selectedIndex",
                mSearchFragment.getValueFromSearchParam("selectSr") != null ? mSearchFragment.getValueFromSearchParam("selectSr").toString() : "0");
        mLeather.put("selectedIndex",
                mSearchFragment.getValueFromSearchParam("selectLeather") != null ? mSearchFragment.getValueFromSearchParam("selectLeather").toString() : "0");
        mNavi.put("selectedIndex",
                mSearchFragment.getValueFromSearchParam("selectNavi") != null ? mSearchFragment.getValueFromSearchParam("selectNavi").toString() : "0");

        mDealer.put("selectedIndex",
                mSearchFragment.getValueFromSearchParam("selectImport") != null ? mSearchFragment.getValueFromSearchParam("selectImport").toString() : "0");
        mHandle.put("selectedIndex",
                mSearchFragment.getValueFromSearchParam("selectSteer") != null ? mSearchFragment.getValueFromSearchParam("selectSteer").toString() : "0");
        mResult.put("selectedIndex",
                mSearchFragment.getValueFromSearchParam("selectBid") != null ? mSearchFragment.getValueFromSearchParam("selectBid").toString() : "0");
    }

    /**
     * Maps a row position to its three-choice map: ROW_SR to mRoof, ROW_LEATHER to mLeather,
     * ROW_NAVI to mNavi, ROW_IMPORT to mDealer, ROW_STEER to mHandle and ROW_BID to mResult. Any
     * other position gives null, so position 13 returns mRoof and position 12 returns null.
     */
    public Map<String, Object> getMapItem(int position) {

        return position == Row.ROW_SR.ordinal() ? mRoof : position == Row.ROW_LEATHER.ordinal() ? mLeather : position == Row.ROW_NAVI.ordinal() ? mNavi : position == Row.ROW_IMPORT.ordinal() ? mDealer : position == Row.ROW_STEER.ordinal() ? mHandle : position == Row.ROW_BID.ordinal() ? mResult : null;
    }


    /**
     * 大きい、小さい指定チェック.
     * @param minCheckValue 下限値
     * @param maxCheckValue 上限値
     * @param itemName エラー表示用の項目名
     * @return チェック結果（falseがエラー）
     */
    public boolean checkConditionMax(String minCheckValue, String maxCheckValue, String itemName) {
        // -1 か、初期設定未設定の場合はチェックなし

        if (minCheckValue != null && !minCheckValue.equals("")
                && !minCheckValue.equals("-1")
                && !minCheckValue.equals(mContext.getResources().getString(R.string.none_specified))
                && !minCheckValue.equals("未設定")

                && maxCheckValue != null && !maxCheckValue.equals("")
                && !maxCheckValue.equals("-1")
                && !maxCheckValue.equals(mContext.getResources().getString(R.string.none_specified))
                && !maxCheckValue.equals("未設定") ) {

            // Either side being null, empty, "-1", the none_specified resource or "未設定" skips the
            // check and returns true. After that, "S" stands for 10, and any other text must parse
            // as a double or parseDouble throws.
            if (minCheckValue.equals("S")) {
                minCheckValue = "10";
            }
            if (maxCheckValue.equals("S")) {
                maxCheckValue = "10";
            }

            // Fails only when max is strictly below min, and equal ends pass. For example, min "S"
            // and max "4.5" compare 10 with 4.5, queue the message and return false.
            double min = Double.parseDouble(minCheckValue);
            double max = Double.parseDouble(maxCheckValue);
            if (max < min) {
                String strAlert = String.format(Locale.getDefault(), "%sの下限値未満の値は設定できません。", itemName);
                showMessage(strAlert);
                return false;
            }
        }

        return true;
    }

    /**
     * Uses the same skip rules and the same comparison as checkConditionMax, failing when min is
     * above max; only the message differs. Callers use it when the lower end changes, so min "8"
     * against max "5" returns false after queuing the message, while "5" against "5" passes.
     */
    public boolean checkConditionMin(String minCheckValue, String maxCheckValue, String itemName) {
        // -1 か、初期設定未設定の場合はチェックなし

        if (minCheckValue != null && !minCheckValue.equals("")
                && !minCheckValue.equals("-1")
                && !minCheckValue.equals(mContext.getResources().getString(R.string.none_specified))
                && !minCheckValue.equals("未設定")

                && maxCheckValue != null && !maxCheckValue.equals("")
                && !maxCheckValue.equals("-1")
                && !maxCheckValue.equals(mContext.getResources().getString(R.string.none_specified))
                && !maxCheckValue.equals("未設定") ) {

            if (minCheckValue.equals("S")) {
                minCheckValue = "10";
            }
            if (maxCheckValue.equals("S")) {
                maxCheckValue = "10";
            }

            double min = Double.parseDouble(minCheckValue);
            double max = Double.parseDouble(maxCheckValue);
            // Equal values pass here as well.
            if (min > max) {
                String strAlert = String.format(Locale.getDefault(), "%sの上限値より大きな値は設定できません。", itemName);
                showMessage(strAlert);
                return false;
            }
        }

        return true;
    }

    /**
     * Builds the dialog in a posted Runnable, so it appears only after the caller's current work
     * finishes. When the caller is a list item click, that click's mAlertDialog.dismiss()
     * therefore still closes the list dialog before this code replaces mAlertDialog. new Handler()
     * binds to the calling thread's Looper, so the caller must be on a thread that has one.
     */
    private void showMessage(final String msg) {

        // While an error dialog is pending or open, later messages are dropped rather than queued.
        if (!isShowingValueError) {
            isShowingValueError = true;
            Handler handler = new Handler();
            handler.post(new Runnable() {

                @Override
                public void run() {

                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    // The OK button has no listener of its own; closing the dialog by any means
                    // runs the dismiss listener that clears the flag.
                    mAlertDialog = builder.setTitle("確認")
                            .setMessage(msg)
                            .setPositiveButton("OK", null)
                            .show();
                    // Only dismissal clears isShowingValueError, so every later message waits on
                    // this dialog being closed.
                    mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {

                            isShowingValueError = false;
                        }
                    });
                }
            });
        }
    }


    /**
     * Opens a date picker for one end of the open-date range. The start date is the stored
     * conMinDate or conMaxDate, otherwise openDate when it contains a slash, otherwise today.
     * Platforms up to JELLY_BEAN_MR2 get an AlertDialog holding a DatePicker with a "完了" button,
     * and later ones get a DatePickerDialog. Both limit the range through DateUtil.get14MonthsAgo
     * and the current time and hand the pick to doneOpenDateSelect.
     */
    private void showOpenDateDialog(final int tag, final String openDate) {

        // 既に表示中なら何もしない
        if (mExclusiveDialogListener == null
                || isShowing == true
                || mExclusiveDialogListener.checkIsShowing() == true) {

            return;
        }

        if (tag == TAG_FROM) {
            // 「開催日FROM」
            TrackEvent.trackEvent("SEARCH_FROM_DATE");
        } else {
            // 「開催日TO」
            TrackEvent.trackEvent("SEARCH_TO_DATE");
        }

        // Set before the dialog is built and cleared only by that dialog's dismiss listener.
        isShowing  = true;
        int year = 0;
        int monthOfYear = 0;
        int dayOfMonth = 0;
        switch (tag) {
            case TAG_FROM:
                Object objectConMinDate = mSearchFragment.getValueFromSearchParam("conMinDate");
                if (objectConMinDate != null) {

                    // A stored date must be year/month/day with numeric parts. Month 3 becomes
                    // index 2, and a month of 0 or below becomes December.
                    String[] minDate = objectConMinDate.toString().split("/");
                    year = Integer.parseInt(minDate[0]);
                    int monthCheck = Integer.parseInt(minDate[1]);
                    if (monthCheck > 0) {
                        monthOfYear = monthCheck - 1;
                    } else {
                        monthOfYear = Calendar.DECEMBER;
                    }
                    dayOfMonth = Integer.parseInt(minDate[2]);
                } else {
                    // openDate is the text the row currently shows. "未設定", "指定無し" and anything
                    // without a slash fall through to today's date.
                    if (openDate != null
                        && !openDate.equals("未設定")
                        && !openDate.equals("指定無し") && openDate.contains("/")) {

                        String[] minDate = openDate.split("/");
                        year = Integer.parseInt(minDate[0]);
                        int monthCheck = Integer.parseInt(minDate[1]);
                        if (monthCheck > 0) {
                            monthOfYear = monthCheck - 1;
                        } else {
                            monthOfYear = Calendar.DECEMBER;
                        }
                        dayOfMonth = Integer.parseInt(minDate[2]);
                    }  else {

                        // The current date is taken in the Japan locale when nothing usable is
                        // stored or shown.
                        Calendar calendar = Calendar.getInstance(Locale.JAPAN);
                        year = calendar.get(Calendar.YEAR);
                        monthOfYear = calendar.get(Calendar.MONTH);
                        dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
                    }
                }
                break;
            case TAG_TO:
                // The upper end reads conMaxDate and otherwise parses exactly as the lower end
                // does.
                Object objectConMaxDate = mSearchFragment.getValueFromSearchParam("conMaxDate");
                if (objectConMaxDate != null) {

                    String[] maxDate = objectConMaxDate.toString().split("/");
                    year = Integer.parseInt(maxDate[0]);
                    int monthCheck = Integer.parseInt(maxDate[1]);
                    if (monthCheck > 0) {
                        monthOfYear = monthCheck - 1;
                    } else {
                        monthOfYear = Calendar.DECEMBER;
                    }
                    dayOfMonth = Integer.parseInt(maxDate[2]);
                } else {

                    if (openDate != null
                        && !openDate.equals("未設定")
                        && !openDate.equals("指定無し") && openDate.contains("/")) {

                        String[] maxDate = openDate.split("/");
                        year = Integer.parseInt(maxDate[0]);
                        int monthCheck = Integer.parseInt(maxDate[1]);
                        if (monthCheck > 0) {
                            monthOfYear = monthCheck - 1;
                        } else {
                            monthOfYear = Calendar.DECEMBER;
                        }
                        dayOfMonth = Integer.parseInt(maxDate[2]);
                    }  else {

                        Calendar calendar = Calendar.getInstance(Locale.JAPAN);
                        year = calendar.get(Calendar.YEAR);
                        monthOfYear = calendar.get(Calendar.MONTH);
                        dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
                    }
                }
                break;
        }

        // The title is the date with its weekday, followed by " から" for the lower end or " まで" for
        // the upper end.
        String titleString = makeDatePickerTitle(year, monthOfYear, dayOfMonth) + (tag == TAG_FROM ? " から" : " まで");

        // Older platforms: the picker is placed inside a builder dialog, and the pick is read from
        // the picker when "完了" is pressed.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            final DatePicker datePicker = new DatePicker(mContext);
            mAlertDialog = builder.setView(datePicker)
                    .setTitle(titleString)
                    .setPositiveButton("完了", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // The picker's month is zero-based, so one is added; index 2 with day
                            // 5 gives a text ending "/3/5". SimpleDateFormat's default lenient
                            // parsing accepts the unpadded parts.
                            String dateString = datePicker.getYear() + "/" + (datePicker.getMonth() + 1) + "/" + datePicker.getDayOfMonth();
                            LogUtil.d("devlog1", "open date =" + dateString);

                            try {
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd",  Locale.JAPAN);
                                // Milliseconds at midnight of the picked day in the default time
                                // zone, divided by 1000, so the value compares as seconds with the
                                // stored minPeriod and maxPeriod.
                                long date =  dateFormat.parse(dateString).getTime() / 1000;
                                String secondsString = String.valueOf(date);

                                LogUtil.d("devlog1", "open date seconds = " + secondsString);
                                doneOpenDateSelect(tag, dateString, secondsString);

                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .show();

            // init runs after show and sets the start date and a listener that keeps the title in
            // step with the wheels. The seconds it computes are only logged.
            datePicker.init(year, monthOfYear, dayOfMonth, new DatePicker.OnDateChangedListener() {

                @Override
                public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                    String dateString = String.valueOf(year) + "/" + String.valueOf(monthOfYear + 1) + "/" + String.valueOf(dayOfMonth);
                    LogUtil.d("devlog1", "open date = " + dateString);
                    // mAlertDialog still refers to this picker while it is open, because every
                    // other dialog is blocked by isShowing and error dialogs replace the field
                    // only after a click.
                    mAlertDialog.setTitle(makeDatePickerTitle(year, monthOfYear, dayOfMonth) + (tag == TAG_FROM ? " から" : " まで"));

                    try {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd",  Locale.JAPAN);
                        long date =  dateFormat.parse(dateString).getTime() / 1000;
                        String secondsString = String.valueOf(date);

                        LogUtil.d("devlog1", "open date seconds = " + secondsString);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            });
            // The calendar view is hidden. The range ends one second before the current time and
            // starts one second before DateUtil.get14MonthsAgo.
            datePicker.setCalendarViewShown(false);
            datePicker.setMinDate(DateUtil.get14MonthsAgo() - 1000L); // 14ヶ月前以降
            datePicker.setMaxDate(System.currentTimeMillis() - 1000L); // 今日以前

            // Closing the dialog by any means, including after "完了", clears isShowing.
            mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {

                    isShowing = false;
                }
            });
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {

            // Newer platforms: the pick arrives in onDateSet with a zero-based month and follows
            // the same conversion to text and seconds.
            mDatePickerDialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                    String dateString = String.valueOf(year) + "/" + String.valueOf(monthOfYear + 1) + "/" + String.valueOf(dayOfMonth);
                    LogUtil.d("devlog1", "open date = " + dateString);

                    try {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd",  Locale.JAPAN);
                        long date =  dateFormat.parse(dateString).getTime() / 1000;
                        String secondsString = String.valueOf(date);

                        LogUtil.d("devlog1", "open date seconds = " + secondsString);
                        doneOpenDateSelect(tag, dateString, secondsString);

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

            }, year, monthOfYear, dayOfMonth);
            // The same range limits as the older path, applied to the dialog's own picker.
            mDatePickerDialog.getDatePicker().setCalendarViewShown(false);
            mDatePickerDialog.getDatePicker().setMinDate(DateUtil.get14MonthsAgo() - 1000L); // 14ヶ月前以降
            mDatePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis() - 1000L); // 今日以前

            mDatePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {

                    isShowing = false;
                }
            });

            mDatePickerDialog.show();
            mDatePickerDialog.setTitle(titleString);
            DatePicker datePicker = mDatePickerDialog.getDatePicker();
            // init sets the picker's date-changed listener to one that only rewrites the title
            // from the current wheels.
            datePicker.init(year, monthOfYear, dayOfMonth, new DatePicker.OnDateChangedListener() {

                @Override
                public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                    String dateString = String.valueOf(year) + "/" + String.valueOf(monthOfYear + 1) + "/" + String.valueOf(dayOfMonth);
                    LogUtil.d("devlog1", "open date = " + dateString);

                    mDatePickerDialog.setTitle(makeDatePickerTitle(year, monthOfYear, dayOfMonth) + (tag == TAG_FROM ? " から" : " まで"));
                }
            });
        }
    }
    /**
     * Stores a picked open date when it keeps the range ordered and no outside dialog is open. The
     * lower end is checked against maxPeriod and stored as conSPeriodText and minPeriod, and the
     * upper end against minPeriod and stored as conEPeriodText and maxPeriod. Both ends compare as
     * seconds, and a missing opposite end skips the check. The list is refreshed even when nothing
     * was stored.
     */
    private void doneOpenDateSelect(int tag, String selectedDate, String selectedDateSeconds) {
        switch (tag) {
            case TAG_FROM:
                String maxPeriod = null;
                Object objectMaxPeriod = mSearchFragment.getValueFromSearchParam("maxPeriod");
                if (objectMaxPeriod != null) {
                    maxPeriod = objectMaxPeriod.toString();
                }

                // The range check runs before checkIsShowing, so a failed check queues its message
                // even while an outside dialog is open.
                if (mExclusiveDialogListener != null
                    && checkConditionMin(selectedDateSeconds, maxPeriod, "開催日") // 大きい、小さい指定チェック.
                    && mExclusiveDialogListener.checkIsShowing() == false) {

                    // Both the display text and the seconds value are kept, and later checks
                    // compare the seconds value.
                    mSearchFragment.setValueToSearchParam("conSPeriodText", selectedDate);
                    mSearchFragment.setValueToSearchParam("minPeriod", selectedDateSeconds);
                }

                break;
            case TAG_TO:
                String minPeriod = null;
                Object objectMinPeriod = mSearchFragment.getValueFromSearchParam("minPeriod");
                if (objectMinPeriod != null) {
                    minPeriod = objectMinPeriod.toString();
                }

                if (mExclusiveDialogListener != null
                    && checkConditionMax(minPeriod, selectedDateSeconds, "開催日") // 大きい、小さい指定チェック.
                    && mExclusiveDialogListener.checkIsShowing() == false) {

                    mSearchFragment.setValueToSearchParam("conEPeriodText", selectedDate);
                    mSearchFragment.setValueToSearchParam("maxPeriod", selectedDateSeconds);
                }
                break;
        }
        notifyDataSetChanged();
    }

    /**
     * Lists each year map's "name" in a dialog half the display high, scrolled to the stored lower
     * or upper text, and passes the tapped position to doneModelYearSelect. Being public, it
     * repeats the open-dialog guard itself.
     */
    public void showModelYearDialog(final int tag, ArrayList<Map<String, Object>> listMap) {

        // 既に表示中なら何もしない
        if (mExclusiveDialogListener == null
                || isShowing == true
                || mExclusiveDialogListener.checkIsShowing() == true) {

            return;
        }
        isShowing  = true;


        if (tag == TAG_FROM) {
            // 「年式FROM」
            TrackEvent.trackEvent("SEARCH_FROM_YEAR");
        } else {
            // 「年式TO」
            TrackEvent.trackEvent("SEARCH_TO_YEAR");
        }

        ListView listview = new ListView(mContext);
        final ArrayList<Map<String, Object>> arrayListMap = listMap;

        // With no stored text, or no matching name, the list starts at position 0.
        String selectedYear = "";
        int selectedIndex = 0;
        Object objMinModelYear = null;
        Object objMaxModelYear = null;
        // index counts every map, with or without a name, while only named maps are listed.
        // Positions therefore line up with listMap only when every map has a "name", and
        // doneModelYearSelect indexes listMap by the tapped position.
        int index = 0;

        switch (tag) {
            case TAG_FROM:
                objMinModelYear = mSearchFragment.getValueFromSearchParam("conSYearText");
                if (objMinModelYear != null) {
                    selectedYear = objMinModelYear.toString();
                }
                break;
            case TAG_TO:
                objMaxModelYear = mSearchFragment.getValueFromSearchParam("conEYearText");
                if (objMaxModelYear != null) {
                    selectedYear = objMaxModelYear.toString();
                }
                break;
        }
        ArrayList<String> tempList = new ArrayList<String>();
        for (Map<String, Object> tempMap : listMap) {

            if (tempMap.containsKey("name")) {
                String tmpValue = tempMap.get("name").toString();

                tempList.add(tmpValue);
                // FROM TOの選択値を取得
                if (tmpValue.equals(selectedYear)) {
                    selectedIndex = index;
                }
            }
            index++;
        }
        // The array is sized to listMap, so unnamed maps would leave null slots at the end.
        String[] names = tempList.toArray(new String[listMap.size()]);

        ArrayAdapter<String> adapter;
        adapter = new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1, names);
        listview.setAdapter(adapter);
        listview.setSelection(selectedIndex);

        String title = tag == TAG_FROM ?  "年式 (下限)" : "年式 (上限)";
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // The builder shows the dialog at once, and it is kept in mAlertDialog so the item click
        // can dismiss it.
        mAlertDialog = builder.setTitle(title).setView(listview).show();

        // -------------------- サイズ変更 ここから

        Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);

        mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

                isShowing = false;
            }
        });

        // The window exists only after show, so the height is set afterwards: half the display's y
        // size. A y size of 1920 pixels gives a dialog 960 pixels tall.
        mAlertDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, point.y / 2);

        // -------------------- サイズ変更 ここまで

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The adapter item is only logged; the stored values come from listMap at the same
                // position.
                Object selected = parent.getItemAtPosition(position);
                LogUtil.d("devlog1", "selected:" + selected.toString());

                doneModelYearSelect(tag, position, arrayListMap);

                // Dismissal follows the done method, so any error dialog it posted appears after
                // the list has closed.
                mAlertDialog.dismiss();
            }
        });
    }
    /**
     * Each map must carry "value" and "name". The lower end is checked against the stored maxYear
     * and, if it passes, stores the name as conSYearText and the value as minYear; the upper end
     * mirrors this with minYear, conEYearText and maxYear. For example, a lower value of 8 against
     * a maxYear of 5 fails and stores nothing.
     */
    private void doneModelYearSelect(final int tag, int which, ArrayList<Map<String, Object>> arrayListMap) {
        switch (tag) {
            case TAG_FROM:

                String minYear = arrayListMap.get(which).get("value").toString();
                String minModelYearText = arrayListMap.get(which).get("name").toString();
                // An unset opposite end becomes the empty string, which makes the range check
                // pass.
                String maxYear = "";
                Object objectMaxYear = mSearchFragment.getValueFromSearchParam("maxYear");
                if (objectMaxYear != null) {
                    maxYear = objectMaxYear.toString();
                }
                // 大きい、小さい指定チェック
                if (checkConditionMin(minYear, maxYear, "年式") ) {

                    mSearchFragment.setValueToSearchParam("conSYearText", minModelYearText);
                    mSearchFragment.setValueToSearchParam("minYear", minYear);
                }
                break;
            case TAG_TO:

                // The upper end reads the stored minYear, and a pick equal to it passes.
                String maxYear2 = arrayListMap.get(which).get("value").toString();
                String maxModelYearText2 = arrayListMap.get(which).get("name").toString();
                String minYear2 = "";
                Object objectMinYear = mSearchFragment.getValueFromSearchParam("minYear");
                if (objectMinYear != null) {
                    minYear2 = objectMinYear.toString();
                }
                // 大きい、小さい指定チェック
                if (checkConditionMax(minYear2, maxYear2, "年式") ) {

                    mSearchFragment.setValueToSearchParam("conEYearText", maxModelYearText2);
                    mSearchFragment.setValueToSearchParam("maxYear", maxYear2);
                }
                break;
        }
        // The refresh also rebuilds the three-choice maps through the overridden
        // notifyDataSetChanged, and it runs whether or not anything was stored.
        notifyDataSetChanged();

        LogUtil.d("devlog1", "model year name=" + arrayListMap.get(which).get("name").toString());
        LogUtil.d("devlog1", "model year value=" + arrayListMap.get(which).get("value").toString());
    }
    /**
     * Same flow as showModelYearDialog, for distance maps. It preselects by the stored distance
     * text of the edited end and hands the tapped position to doneDistanceSelect.
     */
    private void showDistanceDialog(final int tag, ArrayList<Map<String, Object>> listMap) {

        // 既に表示中なら何もしない
        if (mExclusiveDialogListener == null
                || isShowing == true
                || mExclusiveDialogListener.checkIsShowing() == true) {

            return;
        }
        isShowing  = true;

        if (tag == TAG_FROM) {
            // 「走行距離FROM」
            TrackEvent.trackEvent("SEARCH_FROM_DIST");
        } else {
            // 「走行距離TO」
            TrackEvent.trackEvent("SEARCH_TO_DIST");
        }

        ListView listview = new ListView(mContext);
        final ArrayList<Map<String, Object>> arrayListMap = listMap;

        String selectedDistance = "";
        int index = 0;
        int selectedIndex = 0;

        // The stored display text of the edited end decides which row is preselected.
        String fieldName;
        if (tag == TAG_FROM) {
            fieldName = "conSDistanceText";
        } else {
            fieldName = "conEDistanceText";
        }

        Object objDistance = mSearchFragment.getValueFromSearchParam(fieldName);
        if (objDistance != null) {
            selectedDistance = objDistance.toString();
        }

        ArrayList<String> tempList = new ArrayList<String>();
        for (Map<String, Object> tempMap : listMap) {

            if (tempMap.containsKey("name")) {
                String tmpString = tempMap.get("name").toString();

                tempList.add(tmpString);
                // FROM TOの選択値を取得
                if (tmpString.equals(selectedDistance)) {
                    selectedIndex = index;
                }
            }
            index++;
        }
        String[] names = tempList.toArray(new String[listMap.size()]);

        ArrayAdapter<String> adapter;
        adapter = new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1, names);
        listview.setAdapter(adapter);
        listview.setSelection(selectedIndex);

        String title = tag == TAG_FROM ?  "走行距離 (下限)" : "走行距離 (上限)";
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        mAlertDialog = builder.setTitle(title).setView(listview).show();

        // -------------------- サイズ変更 ここから

        Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);

        mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

                isShowing = false;
            }
        });

        mAlertDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, point.y / 2);

        // -------------------- サイズ変更 ここまで

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Object selected = parent.getItemAtPosition(position);
                LogUtil.d("devlog1", "selected:" + selected.toString());

                doneDistanceSelect(tag, position, arrayListMap);

                mAlertDialog.dismiss();
            }
        });
    }

    /**
     * Same pattern as the year picker, with minDistance and maxDistance as values and
     * conSDistanceText and conEDistanceText as texts. Values compare as doubles, so a lower value
     * "5" against a stored maxDistance of "3" fails, and nothing changes except the refresh.
     */
    private void doneDistanceSelect(final int tag, int which, ArrayList<Map<String, Object>> arrayListMap) {
        switch (tag) {
            case TAG_FROM:

                String minDistance = arrayListMap.get(which).get("value").toString();
                String minDistanceText = arrayListMap.get(which).get("name").toString();
                String maxDistance = "";

                Object objectMaxDistance = mSearchFragment.getValueFromSearchParam("maxDistance");
                if (objectMaxDistance != null) {
                    maxDistance = objectMaxDistance.toString();
                }
                LogUtil.d("devlog1", String.format("%s %s", minDistance, maxDistance));

                // 大きい、小さい指定チェック
                if (checkConditionMin(minDistance, maxDistance, "走行距離") ) {

                    mSearchFragment.setValueToSearchParam("conSDistanceText", minDistanceText);
                    mSearchFragment.setValueToSearchParam("minDistance", minDistance);
                }
                break;
            case TAG_TO:

                String maxDistance2 = arrayListMap.get(which).get("value").toString();
                String maxDistanceText2 = arrayListMap.get(which).get("name").toString();
                String minDistance2 = "";

                Object objectMinDistance = mSearchFragment.getValueFromSearchParam("minDistance");
                if (objectMinDistance != null) {
                    minDistance2 = objectMinDistance.toString();
                }
                LogUtil.d("devlog1", String.format("%s %s", minDistance2, maxDistance2));

                // 大きい、小さい指定チェック
                if (checkConditionMax(minDistance2, maxDistance2, "走行距離") ) {

                    mSearchFragment.setValueToSearchParam("conEDistanceText", maxDistanceText2);
                    mSearchFragment.setValueToSearchParam("maxDistance", maxDistance2);
                }
                break;
        }
        notifyDataSetChanged();

        LogUtil.d("devlog1", "distance name=" + arrayListMap.get(which).get("name").toString());
        LogUtil.d("devlog1", "distance value=" + arrayListMap.get(which).get("value").toString());
    }
    /**
     * Lists plain strings, so the shown text and the stored value are the same. It preselects by
     * the stored exhaust text, calls doneExhaustSelect, and repeats the guard because it is
     * public.
     */
    public void showExhaustDialog(final int tag, ArrayList<String> listString) {

        // 既に表示中なら何もしない
        if (mExclusiveDialogListener == null
                || isShowing == true
                || mExclusiveDialogListener.checkIsShowing() == true) {

            return;
        }

        isShowing  = true;

        if (tag == TAG_FROM) {
            // 「排気量FROM」
            TrackEvent.trackEvent("SEARCH_FROM_EXHAUST");
        } else {
            // 「排気量TO」
            TrackEvent.trackEvent("SEARCH_TO_EXHAUST");
        }

        ListView listview = new ListView(mContext);
        final ArrayList<String> arrayListString = listString;

        String fieldName;
        int index = 0;
        int selectedIndex = 0;
        String selectedExhaust = "";

        if (tag == TAG_FROM) {
            fieldName = "conSExhaustText";
        } else {
            fieldName = "conEExhaustText";
        }
        Object objExhaust = mSearchFragment.getValueFromSearchParam(fieldName);
        if (objExhaust != null) {
            selectedExhaust = objExhaust.toString();
        }
        ArrayList<String> tempList = new ArrayList<String>();
        // Every string is listed, so positions always match listString.
        for (String string : listString) {

                tempList.add(string);
                // 選択されていたものを取得
                if (string.equals(selectedExhaust)) {
                    selectedIndex = index;
                }
            index++;
        }
        String[] names = tempList.toArray(new String[listString.size()]);

        ArrayAdapter<String> adapter;
        adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, names);
        listview.setAdapter(adapter);
        listview.setSelection(selectedIndex);

        String title = tag == TAG_FROM ?  "排気量 (下限)" : "排気量 (上限)";
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        mAlertDialog = builder.setTitle(title).setView(listview).show();

        // -------------------- サイズ変更 ここから

        Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);

        mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

                isShowing = false;
            }
        });

        mAlertDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, point.y / 2);

        // -------------------- サイズ変更 ここまで

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {


            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Object selected = parent.getItemAtPosition(position);
                LogUtil.d("devlog1", "selected:" + selected.toString());

                doneExhaustSelect(tag, position, arrayListString);

                mAlertDialog.dismiss();
            }
        });
    }

    /**
     * The none_specified choice is turned into "-1", both for the check, where "-1" skips it, and
     * for the stored minExhaust or maxExhaust. The display text keeps the choice as tapped.
     */
    private void doneExhaustSelect(final int tag, int which, ArrayList<String> arrayListString) {

        String checkMinValue = "";
        String checkMaxValue = "";
        switch (tag) {
            case TAG_FROM:

                String minExhaust = arrayListString.get(which);
                if (minExhaust.equals(mContext.getResources().getString(R.string.none_specified))) {

                    checkMinValue = "-1";
                } else {

                    checkMinValue = minExhaust;
                }

                // A stored maxExhaust equal to none_specified is compared as "100", and an absent
                // one leaves the empty string, which skips the check. Picking "3.0" while
                // maxExhaust is "2.0" fails the check, so nothing is stored.
                Object objectMaxExhaust = mSearchFragment.getValueFromSearchParam("maxExhaust");
                if (objectMaxExhaust != null) {
                    String maxExhaust = objectMaxExhaust.toString();
                    if (maxExhaust.equals(mContext.getResources().getString(R.string.none_specified))) {

                        checkMaxValue = "100";
                    } else {
                        checkMaxValue = maxExhaust;
                    }

                }
                LogUtil.d("devlog1", String.format("%s %s", checkMinValue, checkMaxValue));

                // 大きい、小さい指定チェック
                if (checkConditionMin(checkMinValue, checkMaxValue, "排気量") ) {

                    // The text is stored as tapped, even when it is the none_specified string,
                    // while the value becomes "-1" for that choice.
                    mSearchFragment.setValueToSearchParam("conSExhaustText", minExhaust);
                    if (minExhaust.equals(mContext.getResources().getString(R.string.none_specified))) {

                        mSearchFragment.setValueToSearchParam("minExhaust", "-1");
                    } else {

                        mSearchFragment.setValueToSearchParam("minExhaust", minExhaust);
                    }
                }
                break;
            case TAG_TO:

                String maxExhaust1 = arrayListString.get(which);
                if (maxExhaust1.equals(mContext.getResources().getString(R.string.none_specified))) {

                    checkMaxValue = "-1";
                } else {
                    checkMaxValue = maxExhaust1;
                }
                // On this side too, a stored minExhaust equal to none_specified is compared as
                // "100".
                Object objectMinExhaust = mSearchFragment.getValueFromSearchParam("minExhaust");
                if (objectMinExhaust != null) {
                    String minExhaust1 = objectMinExhaust.toString();
                    if (minExhaust1.equals(mContext.getResources().getString(R.string.none_specified))) {

                        checkMinValue = "100";
                    } else {

                        checkMinValue = minExhaust1;
                    }
                }
                LogUtil.d("devlog1", String.format("%s %s", checkMinValue, checkMaxValue));

                // 大きい、小さい指定チェック
                if (checkConditionMax(checkMinValue, checkMaxValue, "排気量") ) {

                    mSearchFragment.setValueToSearchParam("conEExhaustText", maxExhaust1);
                    if (maxExhaust1.equals(mContext.getResources().getString(R.string.none_specified))) {

                        mSearchFragment.setValueToSearchParam("maxExhaust", "-1");
                    } else {

                        mSearchFragment.setValueToSearchParam("maxExhaust", maxExhaust1);
                    }
                }
                break;
        }
        notifyDataSetChanged();

        LogUtil.d("devlog1", "exhaust value=" + arrayListString.get(which));
    }

    /**
     * Lists the given array directly, preselects the entry equal to conInspectText, and hands the
     * tapped text to doneInspectSelect.
     */
    private void showInspectDialog(final String[] inspectItems) {

        // 既に表示中なら何もしない
        if (mExclusiveDialogListener == null
                || isShowing == true
                || mExclusiveDialogListener.checkIsShowing() == true) {

            return;
        }

        isShowing  = true;

        // 「車検」
        TrackEvent.trackEvent("SEARCH_INSPECTION");

        ListView listview = new ListView(mContext);
        final String[] itemNames = inspectItems;

        int selectedIndex = 0;
        String selectedInspect = "";

        Object objInspect = mSearchFragment.getValueFromSearchParam("conInspectText");
        if (objInspect != null) {
            selectedInspect = objInspect.toString();
        }

        int index = 0;
        // The last matching entry wins, and with no match the list starts at position 0.
        for (String string : inspectItems) {

            // 選択されていたものを取得
            if (string.equals(selectedInspect)) {
                selectedIndex = index;
            }
            index++;
        }

        ArrayAdapter<String> adapter;
        adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, itemNames);
        listview.setAdapter(adapter);
        listview.setSelection(selectedIndex);

        String title = "車検";
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        mAlertDialog = builder.setTitle(title).setView(listview).show();

        // -------------------- サイズ変更 ここから

        Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);

        mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

                isShowing = false;
            }
        });

        mAlertDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, point.y / 2);

        // -------------------- サイズ変更 ここまで

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Object selected = parent.getItemAtPosition(position);
                doneInspectSelect(selected.toString());
                LogUtil.d("devlog1", "selected:" + selected.toString());

                mAlertDialog.dismiss();
            }
        });

    }
    /**
     * Maps the chosen text to an inspectYM value and stores it, with the text itself kept as
     * conInspectText for display.
     */
    private void doneInspectSelect(String itemName) {


        Locale locale = new Locale("ja", "JP", "JP");
        Calendar calendar = Calendar.getInstance(locale);
        calendar.clear();
        Date now = new Date();
        calendar.setTime(now);
        // Built only while empty: the result of JapaneseDateFormat.getGENGOYear for now, without
        // its first character, followed by the month formatted as "/MM".
        if (mCurrentDate != null && mCurrentDate.equals("")) {

            SimpleDateFormat monthFormat = new SimpleDateFormat("/MM",  locale);
            String month = monthFormat.format(calendar.getTime());

            JapaneseDateFormat jpdf = JapaneseDateFormat.getInstance();
            String gyy = jpdf.getGENGOYear(calendar).substring(1,  jpdf.getGENGOYear(calendar).length());

            mCurrentDate = gyy + month;
        }

        // Text to value: none_specified gives "-1", 三ヶ月 "3", 半年 "6", 一年未満 "12" and 一年以上 "99". Any
        // other text keeps the previous mInspect, which starts as the empty string.
        if (itemName.equals(mContext.getResources().getString(R.string.none_specified))) {

            mInspect = "-1";
        } else if (itemName.equals("三ヶ月")) {

            mInspect = "3";
        } else if (itemName.equals("半年")) {

            mInspect = "6";
        } else if (itemName.equals("一年未満")) {

            mInspect = "12";
        } else if (itemName.equals("一年以上")) {

            mInspect = "99";
        }


        mSearchFragment.setValueToSearchParam("inspectYM", mInspect);
        mSearchFragment.setValueToSearchParam("conInspectText", itemName);
        notifyDataSetChanged();

        LogUtil.d("devlog1", "current date = " + mCurrentDate);
        LogUtil.d("devlog1", "inspect_nm = " + mInspect);
    }

    /**
     * Lists the shift names, preselects the one equal to conShiftText, and passes the tapped
     * position to doneShiftSelect; positions match listMap only when every map has a "name".
     */
    private void showShiftDialog(ArrayList<Map<String, Object>> listMap) {

        // 既に表示中なら何もしない
        if (mExclusiveDialogListener == null
                || isShowing == true
                || mExclusiveDialogListener.checkIsShowing() == true) {

            return;
        }

        isShowing  = true;

        // 「シフト」
        TrackEvent.trackEvent("SEARCH_SHIFT");

        ListView listview = new ListView(mContext);
        final ArrayList<Map<String, Object>> shiftList = listMap;
        int selectedIndex = 0;
        String selectedShift = "";
        Object objShift = mSearchFragment.getValueFromSearchParam("conShiftText");
        if (objShift != null) {
            selectedShift = objShift.toString();
        }

        int index = 0;
        ArrayList<String> tempList = new ArrayList<String>();
        for (Map<String, Object> tempMap : listMap) {

            if (tempMap.containsKey("name")) {
                String tmpString = tempMap.get("name").toString();

                tempList.add(tmpString);
                // 選択されていたものを取得
                if (tmpString.equals(selectedShift)) {
                    selectedIndex = index;
                }
            }
            index++;
        }
        String[] names = tempList.toArray(new String[listMap.size()]);

        ArrayAdapter<String> adapter;
        adapter = new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1, names);
        listview.setAdapter(adapter);
        listview.setSelection(selectedIndex);

        String title = "シフト";
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        mAlertDialog = builder.setTitle(title).setView(listview).show();

        // -------------------- サイズ変更 ここから

        Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);

        mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

                isShowing = false;
            }
        });

        mAlertDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, point.y / 2);

        // -------------------- サイズ変更 ここまで

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Object selected = parent.getItemAtPosition(position);
                LogUtil.d("devlog1", "selected:" + selected.toString());

                doneShiftSelect(position, shiftList);

                mAlertDialog.dismiss();
            }
        });
    }
    /**
     * Each map needs "code" and "name". The name is stored for display and the code as
     * selectShift, with no range check.
     */
    private void doneShiftSelect(int which, ArrayList<Map<String, Object>> arrayListMap) {

        String shiftValue = arrayListMap.get(which).get("code").toString();
        String shiftText = arrayListMap.get(which).get("name").toString();

        mSearchFragment.setValueToSearchParam("conShiftText", shiftText);
        mSearchFragment.setValueToSearchParam("selectShift", shiftValue);
        notifyDataSetChanged();

    }

    /**
     * Lists the color names, preselects by selectColorName, and passes the tapped position to
     * doneColorSelect; positions match listMap only when every map has a "name".
     */
    private void showColorDialog(ArrayList<Map<String, Object>> listMap) {

        // 既に表示中なら何もしない
        if (mExclusiveDialogListener == null
                || isShowing == true
                || mExclusiveDialogListener.checkIsShowing() == true) {

            return;
        }

        isShowing  = true;

        // 「カラー」
        TrackEvent.trackEvent("SEARCH_COLOR");

        ListView listview = new ListView(mContext);
        final ArrayList<Map<String, Object>> colorList = listMap;
        int selectedIndex = 0;
        String selectedColor = "";

        // An empty stored name is treated like an absent one and leaves position 0.
        Object objSelectedColor = mSearchFragment.getValueFromSearchParam("selectColorName");
        if (objSelectedColor != null && ! objSelectedColor.toString().equals("")) {
            selectedColor = objSelectedColor.toString();
        }

        int index = 0;
        ArrayList<String> tempList = new ArrayList<String>();
        for (Map<String, Object> tempMap : listMap) {

            if (tempMap.containsKey("name")) {
                String tmpName = tempMap.get("name").toString();

                tempList.add(tmpName);
                // 選択されていたものを取得
                if (tmpName.equals(selectedColor)) {
                    selectedIndex = index;
                }
            }
            index++;
        }
        String[] names = tempList.toArray(new String[listMap.size()]);

        ArrayAdapter<String> adapter;
        adapter = new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1, names);
        listview.setAdapter(adapter);
        listview.setSelection(selectedIndex);

        String title = "カラー";
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        mAlertDialog = builder.setTitle(title).setView(listview).show();

        // -------------------- サイズ変更 ここから

        Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);

        mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

                isShowing = false;
            }
        });

        mAlertDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, point.y / 2);

        // -------------------- サイズ変更 ここまで

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Object selected = parent.getItemAtPosition(position);
                LogUtil.d("devlog1", "selected:" + selected.toString());

                doneColorSelect(position, colorList);

                mAlertDialog.dismiss();
            }
        });
    }
    /**
     * The name goes to both conColorText and selectColorName, and the code to selectColorCd, so
     * the next dialog can preselect by name.
     */
    private void doneColorSelect(int which, ArrayList<Map<String, Object>> arrayListMap) {

        String colorValue = arrayListMap.get(which).get("code").toString();
        String colorText = arrayListMap.get(which).get("name").toString();

        mSearchFragment.setValueToSearchParam("conColorText", colorText);
        mSearchFragment.setValueToSearchParam("selectColorName", colorText);
        mSearchFragment.setValueToSearchParam("selectColorCd", colorValue);
        notifyDataSetChanged();
    }

    /**
     * Lists the given interior texts, preselects the one equal to conInValueText, and hands the
     * tapped text to doneInteriorSelect.
     */
    private void showInteriorDialog(String[] interiorItems) {

        // 既に表示中なら何もしない
        if (mExclusiveDialogListener == null
                || isShowing == true
                || mExclusiveDialogListener.checkIsShowing() == true) {

            return;
        }

        isShowing  = true;

        // 「内装評価」
        TrackEvent.trackEvent("SEARCH_INTERIOR");

        ListView listview = new ListView(mContext);
        final String[] itemNames = interiorItems;
        int selectedIndex = 0;
        String selectedInterior = "";

        Object objInterior = mSearchFragment.getValueFromSearchParam("conInValueText");
        if (objInterior != null) {
            selectedInterior = objInterior.toString();
        }

        int index = 0;
        for (String string : interiorItems) {
            // 選択されていたものを取得
            if (string.equals(selectedInterior)) {
                selectedIndex = index;
            }
            index++;
        }

        ArrayAdapter<String> adapter;
        adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, itemNames);
        listview.setAdapter(adapter);
        listview.setSelection(selectedIndex);

        String title = "内装評価";
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        mAlertDialog = builder.setTitle(title).setView(listview).show();

        // -------------------- サイズ変更 ここから

        Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);

        mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

                isShowing = false;
            }
        });

        mAlertDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, point.y / 2);

        // -------------------- サイズ変更 ここまで

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Object selected = parent.getItemAtPosition(position);
                doneInteriorSelect(selected.toString());
                LogUtil.d("devlog1", "selected:" + selected.toString());

                mAlertDialog.dismiss();
            }
        });
    }
    /**
     * The tapped text is stored unchanged as both the search value innerValue and the display
     * text.
     */
    private void doneInteriorSelect(String itemName) {

        mSearchFragment.setValueToSearchParam("innerValue", itemName);
        mSearchFragment.setValueToSearchParam("conInValueText", itemName);
        notifyDataSetChanged();

        LogUtil.d("devlog1", "i_value = " + itemName);
    }

    /**
     * Decides which parameter groups to reset from the search fragment's mode and car codes. Mode
     * 0 with no carCd clears the maker and common groups, and with a carCd clears only the common
     * group. Any other mode does the same with formCarCd and the form group, so the common group
     * is cleared in every case.
     */
    public void checkCellStatus() {

        int selectedIndex = 0;
        // The mode is read from SearchFragment's private field mMakerCarsOn by reflection, so a
        // renamed or missing field leaves the mode at 0. A value that does not parse as an int
        // also lands in these handlers, because NumberFormatException is an
        // IllegalArgumentException.
        try {
            Field field = mSearchFragment.getClass().getDeclaredField("mMakerCarsOn");
            field.setAccessible(true);
            // The field's toString is parsed, so the field's value must print as an integer.
            selectedIndex = Integer.parseInt(field.get(mSearchFragment).toString());
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        // 0 selects the maker path; every other value selects the form path.
        if (selectedIndex == 0) {

            if (mSearchFragment.getValueFromSearchParam("carCd") == null) {

                clearCell(Block.BLOCK_MAKER.ordinal());
                clearCell(Block.BLOCK_COMMON.ordinal());
            } else {
                clearCell(Block.BLOCK_COMMON.ordinal());
            }

        } else {
            if (mSearchFragment.getValueFromSearchParam("formCarCd") == null) {

                clearCell(Block.BLOCK_FORM.ordinal());
                clearCell(Block.BLOCK_COMMON.ordinal());
            } else {
                clearCell(Block.BLOCK_COMMON.ordinal());
            }
        }
    }

    /**
     * Resets one group by writing null, or the literal 指定無し for range texts; an ordinal matching
     * no Block changes nothing. conInValueText is set to null rather than 指定無し, so the interior
     * row falls back to the none_specified resource in getView.
     */
    public void clearCell(int block) {

        LogUtil.d("devlog1", "clearCell");
        if (block == Block.BLOCK_MAKER.ordinal()) {
            mSearchFragment.setValueToSearchParam("makerCd", null);
            mSearchFragment.setValueToSearchParam("makerNm", null);
            mSearchFragment.setValueToSearchParam("carCd", null);
            mSearchFragment.setValueToSearchParam("carNm", null);
            mSearchFragment.setValueToSearchParam("conMakerText", null);
            mSearchFragment.setValueToSearchParam("gradeCd", null);
            mSearchFragment.setValueToSearchParam("gradeNm", null);
            mSearchFragment.setValueToSearchParam("conGradeText", null);
            mSearchFragment.setValueToSearchParam("makerModelCd", null);
            mSearchFragment.setValueToSearchParam("conMakerModelCdText", null);

        } else if (block == Block.BLOCK_FORM.ordinal()) {
            mSearchFragment.setValueToSearchParam("formCarCd", null);
            mSearchFragment.setValueToSearchParam("typeCd", null);
            mSearchFragment.setValueToSearchParam("conTypeText", null);
            mSearchFragment.setValueToSearchParam("categoryCd", null);
            mSearchFragment.setValueToSearchParam("conCategoryText", null);
            mSearchFragment.setValueToSearchParam("modelCd", null);
            mSearchFragment.setValueToSearchParam("conModelCdText", null);

        } else if (block == Block.BLOCK_COMMON.ordinal()) {
            // Range values become null while their display texts become 指定無し, which the year,
            // value and exhaust rows then show.
            mSearchFragment.setValueToSearchParam("minYear", null);
            mSearchFragment.setValueToSearchParam("maxYear", null);
            mSearchFragment.setValueToSearchParam("conSYearText", "指定無し");
            mSearchFragment.setValueToSearchParam("conEYearText", "指定無し");
            mSearchFragment.setValueToSearchParam("minValue", null);
            mSearchFragment.setValueToSearchParam("maxValue", null);
            mSearchFragment.setValueToSearchParam("conSValueText", "指定無し");
            mSearchFragment.setValueToSearchParam("conEValueText", "指定無し");
            mSearchFragment.setValueToSearchParam("innerValue", null);
            mSearchFragment.setValueToSearchParam("conInValueText", null);
            mSearchFragment.setValueToSearchParam("minExhaust", null);
            mSearchFragment.setValueToSearchParam("maxExhaust", null);
            mSearchFragment.setValueToSearchParam("conSExhaustText", "指定無し");
            mSearchFragment.setValueToSearchParam("conEExhaustText", "指定無し");

        }
    }

    /**
     * On a first visit, flagged by isFirst, clears all three groups; an absent or false flag
     * changes nothing.
     */
    public void setConditionText() {

        LogUtil.d("devlog1", "setConditionText");
        Object objectIsFirst = mSearchFragment.getValueFromSearchParam("isFirst");
        if (objectIsFirst != null) {
            // The cast needs isFirst to be stored as a Boolean.
            if ((boolean) objectIsFirst) {

                clearCell(Block.BLOCK_MAKER.ordinal());
                clearCell(Block.BLOCK_FORM.ordinal());
                clearCell(Block.BLOCK_COMMON.ordinal());
            }
        }
    }

    /**
     * Copies each three-choice map's index back into the search parameters as an int. A map not
     * yet created by createItems is skipped, and the strings must parse as integers.
     */
    public void setSelectedIndexToSearchParam() {

        if (mRoof != null && mRoof.containsKey("selectedIndex")) {
            mSearchFragment.setValueToSearchParam("selectSr", Integer.parseInt(mRoof.get("selectedIndex").toString()));
        }
        if (mLeather != null && mLeather.containsKey("selectedIndex")) {
            mSearchFragment.setValueToSearchParam("selectLeather", Integer.parseInt(mLeather.get("selectedIndex").toString()));
        }
        if (mNavi != null && mNavi.containsKey("selectedIndex")) {
            mSearchFragment.setValueToSearchParam("selectNavi", Integer.parseInt(mNavi.get("selectedIndex").toString()));
        }

        if (mDealer != null && mDealer.containsKey("selectedIndex")) {
            mSearchFragment.setValueToSearchParam("selectImport", Integer.parseInt(mDealer.get("selectedIndex").toString()));
        }
        if (mHandle != null && mHandle.containsKey("selectedIndex")) {
            mSearchFragment.setValueToSearchParam("selectSteer", Integer.parseInt(mHandle.get("selectedIndex").toString()));
        }
        if (mResult != null && mResult.containsKey("selectedIndex")) {
            mSearchFragment.setValueToSearchParam("selectBid", Integer.parseInt(mResult.get("selectedIndex").toString()));
        }
    }

    /**
     * Cancels whichever dialogs are held and drops both references. Cancelling also dismisses, so
     * the dismiss listeners still clear isShowing or isShowingValueError.
     */
    public void deleteDialog() {

        if (mAlertDialog != null) {
            mAlertDialog.cancel();
        }
        if (mDatePickerDialog != null) {
            mDatePickerDialog.cancel();
        }

        mAlertDialog = null;
        mDatePickerDialog = null;
    }

    /**
     * Formats the date as year/month/day with a one-based month and appends the weekday in
     * parentheses, so month index 0 with day 9 gives a text ending "/1/9" plus the weekday mark.
     * calendar.set keeps the current time of day, which does not change the weekday.
     */
    private String makeDatePickerTitle(int year, int monthOfYear, int dayOfMonth) {

        String dateString = String.valueOf(year) + "/" + String.valueOf(monthOfYear + 1) + "/" + String.valueOf(dayOfMonth);
        LogUtil.d("devlog1", "open date = " + dateString);

        Calendar calendar = Calendar.getInstance(Locale.JAPAN);
        calendar.set(year, monthOfYear, dayOfMonth);
        // DAY_OF_WEEK runs from Sunday to Saturday, so every value has a case and weekLocal is
        // never left empty.
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        String weekLocal = "";
        switch (dayOfWeek) {
            case Calendar.SUNDAY:
                weekLocal = "(日)";
                break;
            case Calendar.MONDAY:
                weekLocal = "(月)";
                break;
            case Calendar.TUESDAY:
                weekLocal = "(火)";
                break;
            case Calendar.WEDNESDAY:
                weekLocal = "(水)";
                break;
            case Calendar.THURSDAY:
                weekLocal = "(木)";
                break;
            case Calendar.FRIDAY:
                weekLocal = "(金)";
                break;
            case Calendar.SATURDAY:
                weekLocal = "(土)";
                break;
        }
        return dateString + weekLocal;
    }
}

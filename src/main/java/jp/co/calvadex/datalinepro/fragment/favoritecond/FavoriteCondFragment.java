/*
 * Shows the saved favorite search conditions from the local "condition" table in a list, oldest
 * reg_date first, and lets the user apply one or delete some or all of them. Outside selection
 * mode, a tap reads the tapped cursor row into a map keyed by column name, copies it into a
 * SearchParam with setSearchParam, and pops back. Which SearchParam it fills depends on whether
 * the screen below is the top screen or the search screen. The edit button starts an ActionMode in
 * which taps toggle row ids in mSelectedItems and the bottom button deletes those rows; ending the
 * mode restores the delete-all button. The database is opened in onActivityCreated and closed with
 * the adapter's cursor in onDestroyView, so every query here must happen between those two calls.
 */
package jp.co.calvadex.datalinepro.fragment.favoritecond;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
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
import jp.co.calvadex.datalinepro.favoritecond.FavoriteCondDBOpenHelper;
import jp.co.calvadex.datalinepro.favoritecond.FavoriteCondManager;
import jp.co.calvadex.datalinepro.favoritecond.SearchParam;
import jp.co.calvadex.datalinepro.favoritecond.SearchParamManager;
import jp.co.calvadex.datalinepro.fragment.BaseFragment;
import jp.co.calvadex.datalinepro.fragment.search.SearchFragment;
import jp.co.calvadex.datalinepro.util.LogUtil;

/**
 * Keeps the list, the empty-state layout and the bottom button in step. When the row count reaches
 * zero the list is hidden and ll_any_favoritecond is shown. The button's label and listener switch
 * between delete-all and delete-selected as the selection mode starts and ends.
 */
public class FavoriteCondFragment extends BaseFragment {

    private ListView mListView;
    private Button mButtonAllDelete;
    private LinearLayout mLLAnyFavoriteCond;
    /**
     * Writable database opened in onActivityCreated and closed in onDestroyView; the adapter's
     * cursors, removeAllCond and removeCond all query it in between.
     */
    private SQLiteDatabase mDatabase;

    private ActionMode.Callback mMultipleChoiceActionCallback;
    /**
     * The running selection mode, or null; setActionMode starts a mode only while this is null,
     * and onDestroyActionMode clears it.
     */
    private ActionMode mCurrentActionMode;
    /**
     * Set true when a mode starts and false when it ends; the item click listener reads it to
     * choose between toggling a selection and applying a condition.
     */
    private boolean mIsActionMode = false;

    /**
     * Row _id values, taken from the list's item ids and narrowed to int, chosen in selection
     * mode. Null until the first mode starts; each new mode gets a fresh empty list, while ending
     * a mode leaves the old list in place.
     */
    private List<Integer> mSelectedItems;

    private FavoriteCondAdapter mAdapter;
    /**
     * Display text written into each con...Text field, other than the place text, that the stored
     * favorite leaves without a value.
     */
    private static final String NO_SELECT_MES = "指定無し";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favoritecond, null);
        mListView = (ListView) view.findViewById(R.id.listview);

        // ActionBarを設定する
        getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        getMainActivity().setDrawerIndicatorEnabled(false);
        mLLAnyFavoriteCond = (LinearLayout) view.findViewById(R.id.ll_any_favoritecond);
        mButtonAllDelete = (Button) view.findViewById(R.id.btn_favoritecond_alldelete);

        // The views must be looked up before these calls, since each wires listeners or text onto
        // mListView or mButtonAllDelete; the adapter itself is attached later, in
        // onActivityCreated.
        setEvent();
        setActionBar();
        setButtonAllDelete();
        return view;
    }

    @Override
    public void onCurrentFragment() {
    }

    private void setEvent() {
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LogUtil.d("aida", String.valueOf(position));
                LogUtil.d("aida", String.valueOf(id));

                // In selection mode the id is the row's _id from the cursor adapter, narrowed to
                // int; the refresh redraws the rows so they can reflect the new selection.
                if (isActionMode()) {
                    toggleSelectedId((int) id);
                    mAdapter.notifyDataSetChanged();
                } else {
                    FragmentManager fm = getFragmentManager();
                    // The entry at count minus two is taken as the screen this list was opened
                    // from. The back stack therefore needs at least two entries here, or
                    // getBackStackEntryAt receives -1 and throws. The entry also needs a name,
                    // since equals is called on it.
                    FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 2);
                    String entryName = entry.getName();
                    LogUtil.d("aida", "BackStackEntry name=" + entryName);

                    // Any other entry name leaves the tap without effect.
                    if (entryName.equals("TopFragment")) {
                        // From the top screen, the favorite overwrites the shared nowParam
                        // directly.
                        doSearch(position, SearchParamManager.sharedManager().nowParam);
                    } else if (entryName.equals("SearchFragment")) {
                        doApplySearchParam(position);
                    }
                }
            }

        });
    }

    /**
     * ActionBarの設定を行う
     */
    private void setActionBar() {
        ActionBar actionBar = getActivity().getActionBar();
        actionBar.show();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle("");

        // お気に入リ一覧画面に編集ボタンをつける
        actionBar.setCustomView(R.layout.favoritecond_actionbar_customview);
        actionBar.setDisplayShowCustomEnabled(true);

        // The custom view was set just above, so getCustomView returns the inflated layout that
        // holds button_edit.
        Button buttonEdit = (Button) actionBar.getCustomView().findViewById(R.id.button_edit);
        buttonEdit.setText("編集");
        buttonEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each press goes to setActionMode. That method starts a mode only if none is
                // running, but it always points the bottom button at deleting the selection.
                setActionMode();
            }

        });
    }

    /**
     * DBは全て削除し、画面にもメッセージを表示する
     */

    private void removeAllCond() {
        // The count comes from FavoriteCondManager rather than the adapter, so the choice of
        // dialog follows what that manager reports as stored.
        int count = FavoriteCondManager.getInstance().getFavoriteCondCount(mActivity);

        final String confirm = getMainActivity().getResources().getString(R.string.confirm);
        AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
        if (count > 0) {
            builder.setTitle(confirm)
                    .setMessage("全てのお気に入り検索条件を削除します。\nよろしいですか？")
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // 全ての条件を削除
                            FavoriteCondManager manager = FavoriteCondManager.getInstance();
                            // The rows are removed through the manager, but the list is then
                            // reloaded from this fragment's own mDatabase, so both must use the
                            // same condition table for the reloaded list to come out empty.
                            manager.deleteAllParam(getAppContext());

                            Cursor cursor = mDatabase.query("condition", null, null, null, null,
                                    null, "reg_date");
                            // changeCursor swaps in the new query and closes the previous cursor.
                            mAdapter.changeCursor(cursor);

                            // The empty-state layout is shown without checking the new cursor's
                            // count, since everything was just deleted.
                            mListView.setVisibility(View.GONE);
                            mLLAnyFavoriteCond.setVisibility(View.VISIBLE);
                        }
                    }).setNegativeButton(R.string.cancel, null).show();
        } else {
            // With nothing stored, only an informative dialog with a close button is shown and
            // nothing is deleted.
            builder.setTitle(confirm)
                    .setMessage("お気に入り検索条件はありません")
                    .setPositiveButton(R.string.close, null)
                    .show();
        }

    }

    /**
     * お気に入り一覧で選択されている条件の検索を行う
     */
    private void doSearch(int position, SearchParam sp) {
        // CursorAdapter.getItem moves the adapter's cursor to the row at position and returns it,
        // so the column reads below see that row.
        Cursor cursor = (Cursor) mAdapter.getItem(position);

        Map<String, Object> map = new HashMap<String, Object>();
        String name;
        Integer intValue;
        String strValue;
        int colType;
        int colCount = cursor.getColumnCount();

        // Each non-null column is copied under its column name, so the map keys are the condition
        // table's column names that setSearchParam looks for. For example, an INTEGER column
        // get_year holding 2015 becomes the entry get_year mapped to Integer 2015, while a NULL
        // column adds no key at all.
        for (int i = 0; i < colCount; i++) {
            name = cursor.getColumnName(i);
            colType = cursor.getType(i);

            if (colType == Cursor.FIELD_TYPE_NULL) {
                // 値がnullの場合は何もしない
                continue;
            }

            // Only INTEGER and TEXT values are kept. The type comes from the stored value, so the
            // casts in setSearchParam rely on each column being stored with the type its field
            // expects.
            if (colType == Cursor.FIELD_TYPE_INTEGER) {
                intValue = cursor.getInt(i);
                LogUtil.d("minami", "int name=" + name + " value=" + intValue);
                map.put(name, intValue);
            } else if (colType == Cursor.FIELD_TYPE_STRING) {
                strValue = cursor.getString(i);
                LogUtil.d("minami", "string name=" + name + " value=" + strValue);
                map.put(name, strValue);
            } else {
                // Float and blob values are only logged and never reach the map, so setSearchParam
                // treats those columns as absent.
                LogUtil.d("minami", "unknown name=" + name + " colType=" + colType);
            }
        }

        // Overwrites the given parameter in place (from Top, the shared nowParam, so every holder
        // of it sees the favorite's conditions). Then it returns to the previous screen.
        setSearchParam(sp, map);
        this.getFragmentManager().popBackStack();
    }

    private void doApplySearchParam(int position) {
        // doSearch has already popped this fragment off the back stack. The SearchFragment found
        // below must still be registered under the tag "SearchFragment", or the null result throws
        // outside the try block.
        // The favorite goes into a new working copy for the search screen; nowParam changes only
        // when that screen searches.
        SearchParam sp = new SearchParam();
        doSearch(position, sp);

        SearchFragment searchFragment = (SearchFragment)getFragmentManager().findFragmentByTag("SearchFragment");

        // SearchFragmentのmTmpSearchParamをお気に入りの条件のSearchParamに変更する
        try {
            Field field = searchFragment.getClass().getDeclaredField("mTmpSearchParam");
            field.setAccessible(true);

            // The reflective write replaces the search screen's private working parameter with sp,
            // so the field name must match the one declared in SearchFragment exactly. A failed
            // lookup or write is only printed, leaving the search screen on its previous
            // conditions.
            field.set(searchFragment,sp);
            // The narrow-down list is refreshed so it can redraw from the replaced parameter.
            searchFragment.getNarrowdownAdapter().notifyDataSetChanged();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every field is assigned on every call, so nothing from sp's earlier conditions survives. A
     * key missing from the map gives null for codes, names, ranges and years, NO_SELECT_MES for
     * most display texts, and 全会場 for the place text. Values are cast to each field's type, so a
     * column stored with another type throws ClassCastException here.
     */
    private void setSearchParam(SearchParam sp, Map<String, Object> map) {
        if (map.containsKey("maker_code")) {
            sp.makerCd = (String)map.get("maker_code");
        } else {
            sp.makerCd = null;
        }
        if (map.containsKey("maker_name")) {
            sp.makerNm = (String)map.get("maker_name");
        } else {
            sp.makerNm = null;
        }
        if (map.containsKey("car_code")) {
            sp.carCd = (String)map.get("car_code");
        } else {
            sp.carCd = null;
        }
        if (map.containsKey("car_name")) {
            sp.carNm = (String)map.get("car_name");
        } else {
            sp.carNm = null;
        }
        if (map.containsKey("grade_code")) {
            sp.gradeCd = (String)map.get("grade_code");
        } else {
            sp.gradeCd = null;
        }
        if (map.containsKey("grade_name")) {
            sp.gradeNm = (String)map.get("grade_name");
        } else {
            sp.gradeNm = null;
        }

        if (map.containsKey("maker_model_code")) {
            sp.makerModelCd = (String)map.get("maker_model_code");
        } else {
            sp.makerModelCd = null;
        }
        if (map.containsKey("type_code")) {
            sp.typeCd = (String)map.get("type_code");
        } else {
            sp.typeCd = null;
        }
        if (map.containsKey("category_code")) {
            sp.categoryCd = (String)map.get("category_code");
        } else {
            sp.categoryCd = null;
        }

        if (map.containsKey("form_car_code")) {
            sp.formCarCd = (String)map.get("form_car_code");
        } else {
            sp.formCarCd = null;
        }
        if (map.containsKey("form_grade_code")) {
            sp.formGradeCd = (String)map.get("form_grade_code");
        } else {
            sp.formGradeCd = null;
        }
        if (map.containsKey("model_code")) {
            sp.modelCd = (String)map.get("model_code");
        } else {
            sp.modelCd = null;
        }

        // get_year is read as an Integer, so it must have been stored as an INTEGER value;
        // min_year and max_year below are read as Strings.
        if (map.containsKey("get_year")) {
            sp.getYear = (Integer)map.get("get_year");
        } else {
            sp.getYear = null;
        }

        // Map.get returns null for a missing key, so assigning select_seg and the later flag and
        // place fields directly gives the same result as the containsKey branches around them.
        sp.selectSeg = (Integer)map.get("select_seg");

        if (map.containsKey("min_year")) {
            sp.minYear = (String) map.get("min_year");
        } else {
            sp.minYear = null;
        }
        if (map.containsKey("max_year")) {
            sp.maxYear = (String)map.get("max_year");
        } else {
            sp.maxYear = null;
        }

        if (map.containsKey("min_distance")) {
            sp.minDistance = (String)map.get("min_distance");
        } else {
            sp.minDistance = null;
        }
        if (map.containsKey("max_distance")) {
            sp.maxDistance = (String)map.get("max_distance");
        } else {
            sp.maxDistance = null;
        }
        if (map.containsKey("inspect_ym")) {
            sp.inspectYM = (String)map.get("inspect_ym");
        } else {
            sp.inspectYM = null;
        }
        if (map.containsKey("select_shift")) {
            sp.selectShift = (String)map.get("select_shift");
        } else {
            sp.selectShift = null;
        }

        if (map.containsKey("min_exhaust")) {
            sp.minExhaust = (String)map.get("min_exhaust");
        } else {
            sp.minExhaust = null;
        }
        if (map.containsKey("max_exhaust")) {
            sp.maxExhaust = (String)map.get("max_exhaust");
        } else {
            sp.maxExhaust = null;
        }

        if (map.containsKey("select_color_code")) {
            sp.selectColorCd = (String)map.get("select_color_code");
        } else {
            sp.selectColorCd = null;
        }

        if (map.containsKey("select_color_name")) {
            sp.selectColorName = (String)map.get("select_color_name");
        } else {
            sp.selectColorName = null;
        }

        sp.selectSr = (Integer)map.get("selectSr");

        sp.selectLeather = (Integer)map.get("select_leather");
        sp.selectNavi= (Integer)map.get("select_navi");

        if (map.containsKey("min_value")) {
            sp.minValue = (String)map.get("min_value");
        } else {
            sp.minValue = null;
        }
        if (map.containsKey("max_value")) {
            sp.maxValue = (String)map.get("max_value");
        } else {
            sp.maxValue = null;
        }
        if (map.containsKey("inner_value")) {
            sp.innerValue = (String)map.get("inner_value");
        } else {
            sp.innerValue = null;
        }

        sp.selectImport= (Integer)map.get("select_import");
        sp.selectSteer= (Integer)map.get("select_steer");
        sp.selectBid= (Integer)map.get("select_bid");

        if (map.containsKey("min_period")) {
            sp.minPeriod = (String)map.get("min_period");
        } else {
            sp.minPeriod = null;
        }
        if (map.containsKey("max_period")) {
            sp.maxPeriod = (String)map.get("max_period");
        } else {
            sp.maxPeriod = null;
        }

        // place_codes and place_names stay null when absent, while conPlaceText below falls back
        // to its own default.
        sp.placeCodes = (String)map.get("place_codes");
        sp.placeNames = (String)map.get("place_names");

        if (map.containsKey("title")) {
            sp.title = (String)map.get("title");
        } else {
            sp.title = null;
        }

        if (map.containsKey("conMakerText")) {
            sp.conMakerText = (String)map.get("conMakerText");
        } else {
            sp.conMakerText = null;
        }
        if (map.containsKey("conGradeText")) {
            sp.conGradeText = (String)map.get("conGradeText");
        } else {
            sp.conGradeText = null;
        }

        if (map.containsKey("conMakerModelCdText")) {
            sp.conMakerModelCdText = (String)map.get("conMakerModelCdText");
        } else {
            sp.conMakerModelCdText = null;
        }

        if (map.containsKey("conTypeText")) {
            sp.conTypeText = (String)map.get("conTypeText");
        } else {
            sp.conTypeText = null;
        }
        if (map.containsKey("conModelCdText")) {
            sp.conModelCdText = (String)map.get("conModelCdText");
        } else {
            sp.conModelCdText = null;
        }

        // From here on, an absent display text becomes NO_SELECT_MES instead of null; for example,
        // a favorite saved without conSYearText gets 指定無し as its start-year text.
        if (map.containsKey("conSYearText")) {
            sp.conSYearText = (String)map.get("conSYearText");
        } else {
            sp.conSYearText = NO_SELECT_MES;
        }
        if (map.containsKey("conEYearText")) {
            sp.conEYearText = (String)map.get("conEYearText");
        } else {
            sp.conEYearText = NO_SELECT_MES;
        }
        if (map.containsKey("conSDistanceText")) {
            sp.conSDistanceText = (String)map.get("conSDistanceText");
        } else {
            sp.conSDistanceText = NO_SELECT_MES;
        }
        if (map.containsKey("conEDistanceText")) {
            sp.conEDistanceText = (String)map.get("conEDistanceText");
        } else {
            sp.conEDistanceText = NO_SELECT_MES;
        }
        if (map.containsKey("conInspectText")) {
            sp.conInspectText = (String)map.get("conInspectText");
        } else {
            sp.conInspectText = NO_SELECT_MES;
        }
        if (map.containsKey("conShiftText")) {
            sp.conShiftText = (String)map.get("conShiftText");
        } else {
            sp.conShiftText = NO_SELECT_MES;
        }
        if (map.containsKey("conSExhaustText")) {
            sp.conSExhaustText = (String)map.get("conSExhaustText");
        } else {
            sp.conSExhaustText = NO_SELECT_MES;
        }
        if (map.containsKey("conEExhaustText")) {
            sp.conEExhaustText = (String)map.get("conEExhaustText");
        } else {
            sp.conEExhaustText = NO_SELECT_MES;
        }
        if (map.containsKey("conColorText")) {
            sp.conColorText = (String)map.get("conColorText");
        } else {
            sp.conColorText = NO_SELECT_MES;
        }
        if (map.containsKey("conSValueText")) {
            sp.conSValueText = (String)map.get("conSValueText");
        } else {
            sp.conSValueText = NO_SELECT_MES;
        }
        if (map.containsKey("conEValueText")) {
            sp.conEValueText = (String)map.get("conEValueText");
        } else {
            sp.conEValueText = NO_SELECT_MES;
        }
        if (map.containsKey("conInValueText")) {
            sp.conInValueText = (String)map.get("conInValueText");
        } else {
            sp.conInValueText = NO_SELECT_MES;
        }
        if (map.containsKey("conSPeriodText")) {
            sp.conSPeriodText = (String)map.get("conSPeriodText");
        } else {
            sp.conSPeriodText = NO_SELECT_MES;
        }
        if (map.containsKey("conEPeriodText")) {
            sp.conEPeriodText = (String)map.get("conEPeriodText");
        } else {
            sp.conEPeriodText = NO_SELECT_MES;
        }
        if (map.containsKey("conPlaceText")) {
            sp.conPlaceText = (String)map.get("conPlaceText");
        } else {
            sp.conPlaceText = "全会場";
        }

        // 絞込み変数
        sp.isFirst = false;
        // These reset the paging and ordering state to offset 0, no order string, checkFlg 0 and
        // isSearch true, so a reused parameter does not carry over the offset or order of an
        // earlier result.
        sp.mOffsetNum= 0;
        sp.mOrderString = null;
        sp.checkFlg= 0;
        sp.isSearch = true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FavoriteCondDBOpenHelper dbOpenHelper = new FavoriteCondDBOpenHelper(getAppContext());
        mDatabase = dbOpenHelper.getWritableDatabase();

        // Every column of every row is read, oldest reg_date first; CursorAdapter needs the _id
        // column, which also supplies the item ids that removeCond deletes by.
        Cursor cursor = mDatabase.query("condition", null, null, null, null, null, "reg_date");

        // The adapter receives the fragment itself, which gives it access to the public selection
        // getters below.
        mAdapter = new FavoriteCondAdapter(this, cursor, 0);
        mListView.setAdapter(mAdapter);

        // Only the empty case changes visibility, so a non-empty list relies on the visibility the
        // layout starts with.
        if (mAdapter.getCount() == 0) {
            mListView.setVisibility(View.GONE);
            mLLAnyFavoriteCond.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onDestroyView() {
        // changeCursor closes the adapter's cursor, then the database opened in onActivityCreated
        // is closed.
        mAdapter.changeCursor(null);
        mDatabase.close();
        super.onDestroyView();
    }

    /**
     * ActionModeで出るDONEボタンをキャンセルボタンに変更する
     */
    private void changeActionModeDoneButton() {
        // The close button is looked up first by the platform's internal id; getIdentifier returns
        // 0 when no resource has that name.
        int buttonResId = Resources.getSystem().getIdentifier("action_mode_close_button", "id",
                "android");
        View buttonView = getActivity().findViewById(buttonResId);

        if (buttonView == null) {
            // If the platform view is not found, an id with this name from the app's own package
            // is tried instead.
            buttonResId = getResources().getIdentifier("abs__action_mode_close_button",
                    "id",
                    getActivity().getPackageName());
            buttonView = getActivity().findViewById(buttonResId);
        }

        if (buttonView != null) {
            // The cast requires the close button to be a LinearLayout with the icon as its first
            // child and, when present, the label as its second.
            LinearLayout doneButton = (LinearLayout) buttonView;

            if (doneButton.getChildAt(0) != null) {
                ImageView icon = (ImageView) doneButton.getChildAt(0);
                icon.setVisibility(View.GONE);
            }

            // When there is no second child, a new white キャンセル label is appended, so the button
            // still shows text after its icon is hidden.
            if (doneButton.getChildCount() > 1 && doneButton.getChildAt(1) != null) {
                TextView buttonText =
                        (TextView) doneButton.getChildAt(1);
                buttonText.setText("キャンセル");
                buttonText.setTextColor(getResources().getColor(R.color.white));
            } else {
                TextView buttonText = new TextView(getMainActivity());
                buttonText.setText("キャンセル");
                buttonText.setTextColor(getResources().getColor(R.color.white));
                doneButton.addView(buttonText);
            }
        }
    }

    /**
     * ActionBarを変化させ、Callbackを利用してActionBarを作成する
     */
    private void setActionMode() {

        LogUtil.d("aida", "startActionMode");

        // A new callback is built on every call, but it is used only when no mode is running,
        // since a mode starts only while mCurrentActionMode is null.
        mMultipleChoiceActionCallback = new ActionMode.Callback() {

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false reports that nothing was changed while preparing the menu.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                LogUtil.d("aida", "onDestroyActionMode");

                // Ending the mode, whether through the close button or through finish in
                // removeCond, clears the mode state, redraws the rows outside selection mode and
                // gives the bottom button back its delete-all role; mSelectedItems is left as it
                // is.
                mCurrentActionMode = null;
                mIsActionMode = false;

                mAdapter.notifyDataSetChanged();
                setButtonAllDelete();
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                LogUtil.d("aida", "onCreateActionMode");
                // The menu is cleared so the mode bar holds no action items, only the count title;
                // onActionItemClicked therefore has nothing to handle and returns false.
                menu.clear();
                mode.setTitle(String.valueOf(getSelectedListSize()));
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                LogUtil.d("aida", "onActionItemClicked " + item.getTitle().toString());

                item.getItemId();

                return false;
            }
        };

        if (mCurrentActionMode == null) {
            mCurrentActionMode =
                    getMainActivity().startActionMode(mMultipleChoiceActionCallback);
            // 他クラスで参照するためのフラグ
            mIsActionMode = true;

            // 選択されたアイテムを管理するリストを作成
            mSelectedItems = new ArrayList<Integer>();
            // The list is replaced only after startActionMode, which calls onCreateActionMode
            // while the previous list is still in place, so the title is set again here from the
            // new empty list, giving 0.
            mCurrentActionMode.setTitle(String.valueOf(getSelectedListSize()));
            // This must follow startActionMode, because the close button is looked up among the
            // activity's views, where the mode's bar appears only once the mode has started.
            changeActionModeDoneButton();

            mAdapter.notifyDataSetChanged();
        }

        // This runs right after a mode starts and again on repeated edit presses while one is
        // running, each time pointing the bottom button at deleting the selection.
        if (mCurrentActionMode != null) {
            final String confirm = getMainActivity().getResources().getString(R.string.confirm);

            mButtonAllDelete.setText("削除");
            mButtonAllDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With nothing selected, only a notice is shown and nothing is deleted.
                    if (getSelectedListSize() == 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
                        builder.setTitle(confirm)
                                .setMessage("お気に入り検索条件が選択されていません。")
                                .setPositiveButton(R.string.confirm, null).show();

                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
                        builder.setTitle(confirm)
                                .setMessage("選択したお気に入り検索条件を削除します。\nよろしいですか？")
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
            							// The tracking event fires once per confirmed press,
            							// before the delete, however many rows are selected.
            							TrackEvent.trackEvent("FAVORITE_REMOVEONE");
                                        removeCond();
                                        mAdapter.notifyDataSetChanged();
                                    }
                                }).setNegativeButton(R.string.cancel, null).show();
                    }
                }
            });

        }
    }

    /**
     * 削除ボタンが押された時の挙動 現状のDBを読み込んで得たカーソルをListViewに読み込ませる
     */
    private void removeCond() {
        // Each selected _id is deleted with its own statement, and the list is then reloaded and
        // rebound, so after each id the adapter shows the table as it now stands. For example,
        // with ids 3 and 7 selected, row 3 is deleted and the list reloaded, then row 7 likewise.
        if (mSelectedItems != null) {
            for (int id : mSelectedItems) {
                mDatabase.delete("condition", "_id=" + id, null);
                Cursor cursor =
                        mDatabase.query("condition", null, null, null, null, null, "reg_date");
                mAdapter.changeCursor(cursor);

                if (mCurrentActionMode != null) {
                    // finish ends the selection mode on the first id, and onDestroyActionMode then
                    // resets the mode state; the loop keeps using mSelectedItems, which that
                    // callback does not clear.
                    mCurrentActionMode.finish();
                }
                // The empty-state check runs after each delete, so it fires on whichever id leaves
                // the table empty.
                if (mAdapter.getCount() == 0) {
                    mListView.setVisibility(View.GONE);
                    mLLAnyFavoriteCond.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * クリックされたアイテムが選択されているリストにあれば消し、無ければ追加する
     */
    public void toggleSelectedId(int id) {
        // Does nothing while no selection list exists, that is, before the first selection mode
        // starts.
        if (this.mSelectedItems != null) {
            if (mSelectedItems.contains(id)) {
                // Integer.valueOf makes this call List.remove(Object), so the id is removed by
                // value; remove(int) would treat it as a position.
                mSelectedItems.remove(Integer.valueOf(id));
            } else {
                mSelectedItems.add(id);
            }

            LogUtil.d("aida", mSelectedItems.toString());
        }
    }

    /**
     * Returns the live list, not a copy, so callers see the current selection and can change it.
     */
    public List<Integer> getSelectedList() {
        return mSelectedItems;
    }

    /**
     * Gives 0 before any selection mode has created the list, which the mode title and the delete
     * check both rely on.
     */
    public int getSelectedListSize() {
        int listSize = 0;
        if (mSelectedItems != null) {
            listSize = mSelectedItems.size();
        }

        return listSize;
    }

    public ActionMode getActionMode() {
        return mCurrentActionMode;
    }

    /**
     * True from setActionMode until onDestroyActionMode; the item click listener reads it to
     * decide what a tap does.
     */
    public boolean isActionMode() {
        return mIsActionMode;
    }

    /**
     * ボタンを全て削除ボタンに戻し、クリックされた時の処理を定義する
     */
    private void setButtonAllDelete() {
        // Called from onCreateView and from onDestroyActionMode, so after any selection mode the
        // button again deletes everything once confirmed.
        mButtonAllDelete.setText("全て削除");
        mButtonAllDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

	            // The tracking event fires on every press, even when removeAllCond then finds
	            // nothing to delete.
	            TrackEvent.trackEvent("FAVORITE_REMOVEALL");
                removeAllCond();
            }

        });
    }

}

/*
 * Tests the favourite search conditions end to end through MainActivity under Robolectric.
 * Conditions are stored with the same manager call the star uses. The favourites screen is opened
 * from the search screen, and its rows are listed, tapped to load a condition back into the search
 * screen, and deleted either by selection or all at once. The helpers keep no state of their own:
 * they work on the SearchParamManager and FavoriteCondManager singletons. save() puts the previous
 * nowParam back after each store, so later steps see the search screen's own condition and not the
 * one just saved.
 */
package jp.co.calvadex.datalinepro.fragment.favoritecond;

import static jp.co.calvadex.datalinepro.SearchScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import jp.co.calvadex.datalinepro.MainActivity;
import jp.co.calvadex.datalinepro.R;
import jp.co.calvadex.datalinepro.favoritecond.FavoriteCondDBOpenHelper;
import jp.co.calvadex.datalinepro.favoritecond.FavoriteCondManager;
import jp.co.calvadex.datalinepro.favoritecond.SearchParam;
import jp.co.calvadex.datalinepro.favoritecond.SearchParamManager;
import jp.co.calvadex.datalinepro.fragment.search.SearchFragment;

/** Favourite conditions: saved as Top's star saves them, listed, applied, deleted. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteCondTest {

    /** Saves a condition the way Top's star does: nowParam with its title, then registCurrentParam. */
    static void save(MainActivity a, SearchParam sp) {
        // registCurrentParam stores whatever the shared manager holds as nowParam, so the
        // condition to save is swapped in for the call and swapped out after it.
        SearchParamManager spm = SearchParamManager.sharedManager();
        SearchParam was = spm.nowParam;
        // The title is built before the store because it is stored with the condition and, as the
        // second test shows, is what tells two conditions apart.
        sp.title = SearchParamManager.buildTextWithParam(a, sp);
        spm.nowParam = sp;
        assertTrue(FavoriteCondManager.getInstance().registCurrentParam(a.getApplicationContext()));
        // Without this restore, the search screen would keep the saved condition as its current
        // one, and the null carCd checked after a favourite is applied could not be told apart
        // from it.
        spm.nowParam = was;
    }

    /**
     * A maker, car, model and two grades, with navigation set to 1. Grade codes and names are
     * comma-joined in the same order, "1,2" against two names, and the first test expects the
     * title to end in "ナビ:有" for selectNavi 1.
     */
    static SearchParam prius() {
        SearchParam sp = new SearchParam();
        sp.makerCd = "101";
        sp.makerNm = "トヨタ";
        sp.carCd = "1001";
        sp.carNm = "プリウス";
        sp.conMakerText = "トヨタ プリウス";
        sp.makerModelCd = sp.conMakerModelCdText = "ZVW30";
        sp.gradeCd = "1,2";
        sp.gradeNm = sp.conGradeText = "S,Sツーリングセレクション";
        sp.selectNavi = 1;
        return sp;
    }

    /**
     * A designation condition (selectSeg 1) with no maker or car names set. The first test still
     * expects a title that begins with a maker and car name, so those come from the designation
     * fields when the title is built.
     */
    static SearchParam aqua() {
        SearchParam sp = new SearchParam();
        sp.selectSeg = 1;
        sp.typeCd = sp.conTypeText = "16970";
        sp.categoryCd = "0001";
        sp.formCarCd = "1002";
        sp.formGradeCd = "1";
        return sp;
    }

    /**
     * Expects the search screen to be on top, and returns the favourites screen that its button
     * opens.
     */
    static FavoriteCondFragment open(MainActivity a) {
        click(current(a, SearchFragment.class), R.id.btn_show_favoritecond);
        return current(a, FavoriteCondFragment.class);
    }

    /**
     * Each row is built afresh from the adapter with no view to recycle, so the titles follow the
     * adapter's data, not whatever rows happen to be laid out.
     */
    static List<String> titles(FavoriteCondFragment f) {
        ListView lv = (ListView) f.getView().findViewById(R.id.listview);
        List<String> list = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            list.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.item_name)).getText().toString());
        }
        return list;
    }

    /**
     * The same call applies a condition in normal mode and toggles a row's selection in edit mode;
     * no row view is passed, only the position and the adapter's id.
     */
    static void tapRow(FavoriteCondFragment f, int position) {
        ListView lv = (ListView) f.getView().findViewById(R.id.listview);
        lv.performItemClick(null, position, lv.getAdapter().getItemId(position));
        jp.co.calvadex.datalinepro.AppTestSupport.waitFor("idle", () -> true, 0);
    }

    /**
     * The edit button is in the action bar's custom view, not in the fragment's layout.
     */
    static void edit(MainActivity a) {
        a.getActionBar().getCustomView().findViewById(R.id.button_edit).performClick();
    }

    static void confirm() {
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        jp.co.calvadex.datalinepro.AppTestSupport.waitFor("idle", () -> true, 0);
    }

    /**
     * Saved in this order, the first-saved condition is listed first. Each row carries its
     * registration time as yyyy/MM/dd HH:mm:ss.
     */
    @Test
    public void listsAppliesDeletesAndDeletesAll() throws Exception {
        MainActivity a = start();
        save(a, prius());
        save(a, aqua());

        FavoriteCondFragment f = open(a);
        ListView lv = list(f, R.id.listview);
        assertEquals(Arrays.asList("トヨタ プリウス ZVW30 S,Sツーリングセレクション ナビ:有", "トヨタ アクア 型式指定:16970"), titles(f));
        assertTrue(((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.item_datetime)).getText().toString()
                .matches("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2}"));

        // Tapping a row in normal mode fills the search screen's fields but runs no search, so
        // Top's nowParam still has no car.
        tapRow(f, 0);
        SearchFragment sf = current(a, SearchFragment.class);
        assertEquals("トヨタ プリウス", text(sf, R.id.maker_textview));
        assertEquals("S,Sツーリングセレクション", text(sf, R.id.grade_textview));
        assertNull("not searched yet", SearchParamManager.sharedManager().nowParam.carCd);

        // In edit mode, the all-delete button deletes only the selected rows, and its dialog says
        // so. Only the second row is selected here, so the first remains.
        f = open(a);
        edit(a);
        tapRow(f, 1);
        click(f, R.id.btn_favoritecond_alldelete);
        assertEquals("選択したお気に入り検索条件を削除します。\nよろしいですか？", String.valueOf(org.robolectric.Shadows.shadowOf(latest()).getMessage()));
        confirm();
        assertEquals(Arrays.asList("トヨタ プリウス ZVW30 S,Sツーリングセレクション ナビ:有"), titles(f));

        // Reopened without edit mode, the same button deletes every stored condition. The screen
        // then shows its empty placeholder in place of the list.
        a.onBackPressed();
        f = open(a);
        click(f, R.id.btn_favoritecond_alldelete);
        confirm();
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.ll_any_favoritecond).getVisibility());
        assertEquals(View.GONE, f.getView().findViewById(R.id.listview).getVisibility());
        assertEquals(0, FavoriteCondManager.getInstance().getFavoriteCondCount(a));

        // The condition applied earlier is still on the search screen after every favourite is
        // gone, so searching with it gives its eight rows and its title.
        a.onBackPressed();
        search(current(a, SearchFragment.class));
        assertEquals(new HashSet<>(Arrays.asList("10000001", "10000031", "10000052", "10000067", "10000078",
                "10000095", "10000110", "10000136")), new HashSet<>(topRows(a, 8)));
        assertEquals("トヨタ プリウス", topTitle(a));
    }

    /**
     * Every SearchParam field a stored condition gives back unchanged. The second test reads each
     * one from the restored search screen by reflection, so each name must match a public field.
     */
    static final String[] STORED = { "makerCd", "makerNm", "carCd", "carNm", "gradeCd", "gradeNm", "makerModelCd",
            "typeCd", "categoryCd", "formCarCd", "formGradeCd", "modelCd", "getYear", "selectSeg", "minYear", "maxYear",
            "minDistance", "maxDistance", "inspectYM", "selectShift", "minExhaust", "maxExhaust", "selectColorCd",
            "selectColorName", "selectSr", "selectLeather", "selectNavi", "minValue", "maxValue", "innerValue",
            "selectImport", "selectSteer", "selectBid", "minPeriod", "maxPeriod", "placeCodes", "placeNames", "title",
            "conMakerText", "conGradeText", "conMakerModelCdText", "conTypeText", "conModelCdText", "conSYearText",
            "conEYearText", "conSDistanceText", "conEDistanceText", "conInspectText", "conShiftText", "conSExhaustText",
            "conEExhaustText", "conColorText", "conSValueText", "conEValueText", "conInValueText", "conSPeriodText",
            "conEPeriodText", "conPlaceText" };

    @Test
    public void storesAndRestoresAConditionWithItsTitle() throws Exception {
        MainActivity a = start();
        SearchParam full = prius();
        // Every field in STORED is filled so the round trip covers all of them. A "-1" bound
        // leaves that end open in the title: minExhaust "1500" with maxExhaust "-1" gives
        // "排気量:1500~".
        full.typeCd = full.conTypeText = "15530"; full.categoryCd = "0001"; full.formCarCd = "1001"; full.formGradeCd = "1";
        full.modelCd = full.conModelCdText = "DAA-ZVW30"; full.getYear = 2015;
        full.minYear = "2012"; full.conSYearText = "2012 (H24)"; full.maxYear = "2015"; full.conEYearText = "2015 (H27)";
        full.minDistance = "-1"; full.maxDistance = "50";
        full.conSDistanceText = full.conEPeriodText = "指定無し"; full.conEDistanceText = "5万km";
        full.inspectYM = "6"; full.conInspectText = "半年"; full.selectShift = "6"; full.conShiftText = "CVT";
        full.minExhaust = "1500"; full.conSExhaustText = "1500"; full.maxExhaust = "-1";
        full.selectColorCd = "8"; full.selectColorName = full.conColorText = "その他";
        // The expected title shows how these flags read: selectSr 1 as "サンルーフ:有", selectLeather 2
        // as "本革:無", selectImport 1 as "業者:ディーラー", selectSteer 2 as "ハンドル:右" and selectBid 1 as
        // "結果:落札".
        full.selectSr = 1; full.selectLeather = 2; full.selectImport = 1; full.selectSteer = 2; full.selectBid = 1;
        full.minValue = full.conSValueText = "4"; full.maxValue = full.conEValueText = "S";
        full.innerValue = full.conInValueText = "B"; full.minPeriod = "1700000000"; full.conSPeriodText = "2023/11/15";
        full.placeCodes = "401,501"; full.placeNames = full.conPlaceText = "名古屋,大阪";
        // These three are set only to show, later in this test, that a restored condition does not
        // carry them.
        full.conCategoryText = "0001"; full.conSelectSr = 1; full.conPlaceCheck = "1,0,";
        save(a, full);
        assertEquals("トヨタ プリウス ZVW30 S,Sツーリングセレクション 型式指定:15530 年式:2012 (H24)~2015 (H27) 走行距離:~5万km"
                + " 車検:半年 CVT 排気量:1500~ 色:その他 サンルーフ:有 本革:無 ナビ:有 評価点:4~S 内装:B 業者:ディーラー"
                + " ハンドル:右 結果:落札 開催期間:2023/11/15~ 会場:名古屋,大阪", full.title);
        // the title is the duplicate key: the shift alone tells two conditions apart
        assertTrue(FavoriteCondManager.getInstance().checkCondDuplicate(a, full));
        // full.title is not rebuilt here, so the check can only see this change by building the
        // title from the fields itself.
        full.conShiftText = "AT";
        assertFalse(FavoriteCondManager.getInstance().checkCondDuplicate(a, full));
        full.conShiftText = "CVT";
        // A condition with only a maker and a car, saved second so it becomes row 1. It shows what
        // a restore fills in for everything left unset.
        SearchParam bare = new SearchParam();
        bare.makerCd = "102"; bare.makerNm = "ニッサン"; bare.carCd = "2001"; bare.carNm = "ノート";
        bare.conSYearText = null;
        save(a, bare);

        FavoriteCondFragment f = open(a);
        list(f, R.id.listview);
        tapRow(f, 0);
        // The same SearchFragment is reused after the favourites screen is reopened; the later
        // reads go through this instance.
        SearchFragment sf = current(a, SearchFragment.class);
        for (String name : STORED) {
            Field field = SearchParam.class.getField(name);
            assertEquals(name, field.get(full), sf.getValueFromSearchParam(name));
        }
        for (String name : new String[] { "conCategoryText", "conSelectSr", "conPlaceCheck" }) {
            assertNull(name + " is not kept", sf.getValueFromSearchParam(name));
        }

        // For the bare condition, empty display texts come back as "指定無し", the venue text as
        // "全会場", and placeCodes as "-1", while the unset codes and flags stay null.
        f = open(a);
        list(f, R.id.listview);
        tapRow(f, 1);
        for (String name : new String[] { "conSYearText", "conSDistanceText", "conShiftText", "conInValueText", "conSPeriodText" }) {
            assertEquals(name, "指定無し", sf.getValueFromSearchParam(name));
        }
        assertEquals("全会場", sf.getValueFromSearchParam("conPlaceText"));
        for (String name : new String[] { "gradeCd", "minYear", "selectSr", "selectBid", "minPeriod" }) {
            assertNull(name, sf.getValueFromSearchParam(name));
        }
        assertEquals("-1", sf.getValueFromSearchParam("placeCodes"));
    }

    @Test
    public void selectsAndDeletesChosenRows() throws Exception {
        MainActivity a = start();
        // Only conMakerText differs, which makes four distinct titles; with equal titles these
        // would count as duplicates.
        for (String car : new String[] { "プリウス", "アクア", "アルファード", "ノート" }) {
            SearchParam sp = prius();
            sp.conMakerText = "トヨタ " + car;
            save(a, sp);
        }
        // one second apart, oldest first
        android.database.sqlite.SQLiteDatabase db = new FavoriteCondDBOpenHelper(a).getWritableDatabase();
        // Saves made within the same second would share a reg_date. Shifting each row by its _id
        // orders them one second apart: _id 1 to 4 get reg_date minus 9 down to minus 6.
        db.execSQL("UPDATE condition SET reg_date = reg_date - 10 + _id");
        FavoriteCondFragment f = open(a);
        ListView lv = list(f, R.id.listview);
        assertEquals(4, titles(f).size());

        // In edit mode with nothing selected, the delete button only shows a message.
        edit(a);
        click(f, R.id.btn_favoritecond_alldelete);
        assertEquals("お気に入り検索条件が選択されていません。", message());
        tapRow(f, 0);
        // A selected row is drawn with this colour, and the action mode title counts the
        // selection; a second tap on the same row deselects it and brings the count back to "0".
        assertEquals(0xFF33B5E5, ((ColorDrawable) lv.getAdapter().getView(0, null, lv).getBackground()).getColor());
        assertEquals("1", f.getActionMode().getTitle().toString());
        tapRow(f, 0);
        assertEquals("0", f.getActionMode().getTitle().toString());
        // Rows 1 and 3 go, so rows 0 and 2 remain in their order. Deleting also ends the action
        // mode.
        tapRow(f, 1);
        tapRow(f, 3);
        click(f, R.id.btn_favoritecond_alldelete);
        confirm();
        List<String> left = titles(f);
        assertEquals(2, left.size());
        assertTrue(left.get(0).startsWith("トヨタ プリウス "));
        assertTrue(left.get(1).startsWith("トヨタ アルファード "));
        assertEquals(2, FavoriteCondManager.getInstance().getFavoriteCondCount(a));
        assertFalse(f.isActionMode());
    }
}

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

/** Favourite conditions (J22): saved as Top's star saves them, listed, applied, deleted. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteCondTest {

    /** Saves a condition the way Top's star does: nowParam with its title, then registCurrentParam. */
    static void save(MainActivity a, SearchParam sp) {
        SearchParamManager spm = SearchParamManager.sharedManager();
        SearchParam was = spm.nowParam;
        sp.title = SearchParamManager.buildTextWithParam(a, sp);
        spm.nowParam = sp;
        assertTrue(FavoriteCondManager.getInstance().registCurrentParam(a.getApplicationContext()));
        spm.nowParam = was;
    }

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

    static SearchParam aqua() {
        SearchParam sp = new SearchParam();
        sp.selectSeg = 1;
        sp.typeCd = sp.conTypeText = "16970";
        sp.categoryCd = "0001";
        sp.formCarCd = "1002";
        sp.formGradeCd = "1";
        return sp;
    }

    static FavoriteCondFragment open(MainActivity a) {
        click(current(a, SearchFragment.class), R.id.btn_show_favoritecond);
        return current(a, FavoriteCondFragment.class);
    }

    static List<String> titles(FavoriteCondFragment f) {
        ListView lv = (ListView) f.getView().findViewById(R.id.listview);
        List<String> list = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            list.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.item_name)).getText().toString());
        }
        return list;
    }

    static void tapRow(FavoriteCondFragment f, int position) {
        ListView lv = (ListView) f.getView().findViewById(R.id.listview);
        lv.performItemClick(null, position, lv.getAdapter().getItemId(position));
        jp.co.calvadex.datalinepro.AppTestSupport.waitFor("idle", () -> true, 0);
    }

    static void edit(MainActivity a) {
        a.getActionBar().getCustomView().findViewById(R.id.button_edit).performClick();
    }

    static void confirm() {
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        jp.co.calvadex.datalinepro.AppTestSupport.waitFor("idle", () -> true, 0);
    }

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

        tapRow(f, 0);
        SearchFragment sf = current(a, SearchFragment.class);
        assertEquals("トヨタ プリウス", text(sf, R.id.maker_textview));
        assertEquals("S,Sツーリングセレクション", text(sf, R.id.grade_textview));
        assertNull("not searched yet", SearchParamManager.sharedManager().nowParam.carCd);

        f = open(a);
        edit(a);
        tapRow(f, 1);
        click(f, R.id.btn_favoritecond_alldelete);
        assertEquals("選択したお気に入り検索条件を削除します。\nよろしいですか？", String.valueOf(org.robolectric.Shadows.shadowOf(latest()).getMessage()));
        confirm();
        assertEquals(Arrays.asList("トヨタ プリウス ZVW30 S,Sツーリングセレクション ナビ:有"), titles(f));

        a.onBackPressed();
        f = open(a);
        click(f, R.id.btn_favoritecond_alldelete);
        confirm();
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.ll_any_favoritecond).getVisibility());
        assertEquals(View.GONE, f.getView().findViewById(R.id.listview).getVisibility());
        assertEquals(0, FavoriteCondManager.getInstance().getFavoriteCondCount(a));

        a.onBackPressed();
        search(current(a, SearchFragment.class));
        assertEquals(new HashSet<>(Arrays.asList("10000001", "10000031", "10000052", "10000067", "10000078",
                "10000095", "10000110", "10000136")), new HashSet<>(topRows(a, 8)));
        assertEquals("トヨタ プリウス", topTitle(a));
    }
}

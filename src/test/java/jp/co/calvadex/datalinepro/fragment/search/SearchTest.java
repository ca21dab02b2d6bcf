/*
 * Tests the search screen through MainActivity. It covers choosing a car through the brand, car,
 * model and grade pickers, the designation lookup (type number plus category), the narrow-down
 * rows (year, colour, venues, steering), and searches whose result rows are compared as sets of
 * ids. Other tests cover pickers that get no cars, or that are left or destroyed while still
 * loading. stepTo advances the main looper one task at a time, so the test can act between
 * background delivery and display. shownRow and touch go through the real list layout and touch
 * handling, so a disabled row is tested as a finger would meet it.
 */
package jp.co.calvadex.datalinepro.fragment.search;

import static jp.co.calvadex.datalinepro.SearchScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.app.Fragment;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import jp.co.calvadex.datalinepro.AppTestSupport;
import jp.co.calvadex.datalinepro.MainActivity;
import jp.co.calvadex.datalinepro.R;
import jp.co.calvadex.datalinepro.favoritecond.SearchParamManager;
import jp.co.calvadex.datalinepro.fragment.narrowdown.venue.NarrowdownVenueFragment;

/** The search screen through MainActivity: by maker and car, by designation, narrow-down rows. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Positions of the narrow-down rows in the search screen's adapter, not counting header views.
     */
    static final int ROW_YEAR = 1, ROW_VALUE = 4, ROW_PLACE = 7, ROW_COLOR = 12, ROW_STEER = 17;

    /** Brand, car and model pickers from the search screen; leaves the grade picker open. */
    static GradeNameFragment pickCar(MainActivity a, String brand, String car, String model) {
        click(current(a, SearchFragment.class), R.id.maker_car_ll);
        tap(list(current(a, BrandFragment.class), R.id.list_view), brand);
        tap(list(current(a, CarsFragment.class), R.id.list_view), car);
        tap(list(current(a, MakerModelFragment.class), R.id.list_view), model);
        return current(a, GradeNameFragment.class);
    }

    @Test
    public void searchesByMakerCarModelAndTwoGrades() throws Exception {
        MainActivity a = start();
        GradeNameFragment g = pickCar(a, "トヨタ", "プリウス", "ZVW50");
        // the pickers show their own title, without the search screen's 条件をクリア
        assertEquals(0, a.getActionBar().getDisplayOptions() & android.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        tap(list(g, R.id.list_view), "grade_nm=A,");
        click(g, R.id.btn_grade_setting);
        // the same car again with no grade: no grade shown, none left in the condition text
        click(pickCar(a, "トヨタ", "プリウス", "指定無し"), R.id.btn_grade_setting);
        SearchFragment sf = current(a, SearchFragment.class);
        assertEquals("グレードを選択", text(sf, R.id.grade_textview));
        assertNull(sf.getValueFromSearchParam("conGradeText"));

        g = pickCar(a, "トヨタ", "プリウス", "ZVW30");
        tap(list(g, R.id.list_view), "grade_nm=S,");
        tap(list(g, R.id.list_view), "Sツーリングセレクション");
        click(g, R.id.btn_grade_setting);

        current(a, SearchFragment.class);
        assertEquals("トヨタ プリウス", text(sf, R.id.maker_textview));
        assertEquals("ZVW30", text(sf, R.id.makermodel_textview));
        assertEquals("S,Sツーリングセレクション", text(sf, R.id.grade_textview));

        // left-hand drive: none of these rows, so the screen says so and stays
        row(sf, ROW_STEER).findViewById(R.id.three_button2).performClick();
        search(sf);
        assertEquals("該当するデータは存在しません。", message());
        assertTrue(current(a, SearchFragment.class) == sf);
        assertNull("a failed search leaves Top's condition alone", SearchParamManager.sharedManager().nowParam.selectSteer);

        row(sf, ROW_STEER).findViewById(R.id.three_button1).performClick();
        search(sf);
        List<String> ids = topRows(a, 10);
        assertEquals(new HashSet<>(Arrays.asList("10000001", "10000011", "10000031", "10000052", "10000064",
                "10000067", "10000078", "10000095", "10000110", "10000136")), new HashSet<>(ids));
        assertEquals("トヨタ プリウス", topTitle(a));
    }

    @Test
    public void searchesByDesignation() throws Exception {
        MainActivity a = start();
        SearchFragment sf = current(a, SearchFragment.class);
        click(sf, R.id.btn_make_classification);
        EditText make = (EditText) sf.getView().findViewById(R.id.make_edt);
        EditText category = (EditText) sf.getView().findViewById(R.id.classification_edt);
        make.requestFocus();
        make.setText("15530");
        // The lookup is started from the editor action, and its result comes back later; formCarCd
        // being filled shows it has finished.
        make.onEditorAction(make.getImeOptions());
        category.setText("0001");
        category.onEditorAction(category.getImeOptions());
        AppTestSupport.waitFor("car looked up", () -> "1001".equals(sf.getValueFromSearchParam("formCarCd")), 10000);

        click(sf, R.id.model_ll);
        ModelFragment m = current(a, ModelFragment.class);
        // The model picker for the looked-up car lists "指定無し" first, then the models.
        assertEquals(Arrays.asList("{katashiki=指定無し}", "{katashiki=DAA-ZVW30}", "{katashiki=DAA-ZVW50}"),
                texts(list(m, R.id.list_view)));
        tap(list(m, R.id.list_view), "DAA-ZVW30");
        current(a, SearchFragment.class);
        assertEquals("DAA-ZVW30", text(sf, R.id.model_textview));

        search(sf);
        assertEquals(new HashSet<>(Arrays.asList("10000011", "10000031", "10000052", "10000064", "10000078",
                "10000136")), new HashSet<>(topRows(a, 6)));
        AppTestSupport.waitFor("title", () -> topTitle(a).equals("トヨタ プリウス"), 5000);
    }

    @Test
    public void narrowsByYearColourAndTwoVenues() throws Exception {
        MainActivity a = start();
        SearchFragment sf = current(a, SearchFragment.class);
        // The colour row's item is a SparseArray whose entry 1 holds the colours; it fills after
        // loading, and picking before that could find no "ホワイト".
        AppTestSupport.waitFor("colours", () -> ((java.util.List<?>) ((SparseArray<?>) sf.getNarrowdownAdapter()
                .getItem(ROW_COLOR)).get(1)).size() > 0, 10000);
        // a colour, then 条件をクリア empties it again
        row(sf, ROW_COLOR).findViewById(R.id.select_item_button_sub).performClick();
        choose("ホワイト");
        assertEquals("ホワイト", ((android.widget.TextView) row(sf, ROW_COLOR).findViewById(R.id.select_item_button_sub)).getText().toString());
        a.getActionBar().getCustomView().findViewById(R.id.button_clear).performClick();
        assertEquals("指定無し", ((android.widget.TextView) row(sf, ROW_COLOR).findViewById(R.id.select_item_button_sub)).getText().toString());

        click(pickCar(a, "トヨタ", "プリウス", "指定無し"), R.id.btn_grade_setting);
        current(a, SearchFragment.class);

        row(sf, ROW_YEAR).findViewById(R.id.from_textview).performClick();
        choose("2012");
        row(sf, ROW_YEAR).findViewById(R.id.to_textview).performClick();
        // An upper year below the lower one is refused. Both sides then show the year followed by
        // " (" and its era form.
        choose("2011");
        assertEquals("年式の下限値未満の値は設定できません。", message());
        row(sf, ROW_YEAR).findViewById(R.id.to_textview).performClick();
        choose("2020");
        View year = row(sf, ROW_YEAR);
        assertTrue(((android.widget.TextView) year.findViewById(R.id.from_textview)).getText().toString().startsWith("2012 ("));
        assertTrue(((android.widget.TextView) year.findViewById(R.id.to_textview)).getText().toString().startsWith("2020 ("));

        row(sf, ROW_COLOR).findViewById(R.id.select_item_button_sub).performClick();
        choose("その他");

        row(sf, ROW_PLACE).findViewById(R.id.select_item_button_sub).performClick();
        NarrowdownVenueFragment v = current(a, NarrowdownVenueFragment.class);
        list(v, R.id.list_view);
        // Everything is deselected first, so only the two tapped venues remain. The row lists them
        // in the order "静岡,大阪", not the order they were tapped.
        a.getWindow().getDecorView().findViewById(R.id.button_all_remove).performClick();
        tap(list(v, R.id.list_view), "place_nm=大阪");
        tap(list(v, R.id.list_view), "place_nm=静岡");
        click(v, R.id.btn_decision);
        current(a, SearchFragment.class);
        assertEquals("静岡,大阪", ((android.widget.TextView) row(sf, ROW_PLACE).findViewById(R.id.select_item_button_sub)).getText().toString());

        search(sf);
        assertEquals(new HashSet<>(Arrays.asList("10000011", "10000084")), new HashSet<>(topRows(a, 2)));
    }

    static void lookUp(SearchFragment sf, String type, String category) {
        EditText make = (EditText) sf.getView().findViewById(R.id.make_edt);
        EditText cls = (EditText) sf.getView().findViewById(R.id.classification_edt);
        make.setText(type);
        cls.setText(category);
        // Only the category field gets focus and fires its editor action, and that starts the
        // lookup with both fields' text.
        cls.requestFocus();
        cls.onEditorAction(cls.getImeOptions());
        AppTestSupport.waitFor("idle", () -> true, 0);
    }

    static boolean yearRowEnabled(SearchFragment sf) {
        return row(sf, ROW_YEAR).findViewById(R.id.from_textview).isEnabled();
    }

    @Test
    public void designationLookupFoundAndNotFound() throws Exception {
        MainActivity a = start();
        SearchFragment sf = current(a, SearchFragment.class);
        click(sf, R.id.btn_make_classification);
        // In designation mode the year row stays disabled until a lookup finds a car.
        assertFalse(yearRowEnabled(sf));

        lookUp(sf, "15530", "0001");
        AppTestSupport.waitFor("found", () -> "1001".equals(sf.getValueFromSearchParam("formCarCd")), 10000);
        assertEquals("1", sf.getValueFromSearchParam("formGradeCd"));
        assertTrue(yearRowEnabled(sf));
        click(sf, R.id.model_ll);
        tap(list(current(a, ModelFragment.class), R.id.list_view), "DAA-ZVW30");
        assertEquals("DAA-ZVW30", text(current(a, SearchFragment.class), R.id.model_textview));

        // the same car under another designation: its grade, and the chosen model no longer holds
        lookUp(sf, "18270", "0001");
        AppTestSupport.waitFor("grade 3", () -> "3".equals(sf.getValueFromSearchParam("formGradeCd")), 10000);
        assertNull(sf.getValueFromSearchParam("modelCd"));
        // another car
        lookUp(sf, "16970", "0002");
        AppTestSupport.waitFor("car 1002", () -> "1002".equals(sf.getValueFromSearchParam("formCarCd")), 10000);
        assertEquals("2", sf.getValueFromSearchParam("formGradeCd"));

        // emptied after a lookup: 検索 says the fields are needed, and leaves the screen usable
        ((EditText) sf.getView().findViewById(R.id.make_edt)).setText("");
        ((EditText) sf.getView().findViewById(R.id.classification_edt)).setText("");
        search(sf);
        assertEquals("型式指定番号、類別区分は必須です。", message());
        assertFalse(sf.checkIsShowing());

        // A failed lookup empties the type field, clears formCarCd and disables the year row
        // again, so a search after it is refused the same way.
        lookUp(sf, "99999", "0001");
        assertEquals("該当する車が存在しません。", message());
        assertEquals("", text(sf, R.id.make_edt));
        assertNull(sf.getValueFromSearchParam("formCarCd"));
        assertFalse(yearRowEnabled(sf));
        search(sf);
        assertEquals("型式指定番号、類別区分は必須です。", message());
        assertFalse(sf.checkIsShowing());
    }

    /** Runs the main looper one message at a time until a fragment of this class is on top with its view. */
    static <T extends Fragment> T stepTo(MainActivity a, Class<T> type) {
        Fragment f = null;
        for (long end = System.currentTimeMillis() + 10000; !(type.isInstance(f) && f.getView() != null);
                f = a.getFragmentManager().findFragmentById(R.id.fragment_container)) {
            assertTrue("timed out waiting for " + type.getSimpleName(), System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        return type.cast(f);
    }

    @Test
    public void pickersWithoutCarsOrLeftWhileLoading() throws Exception {
        // Built by hand, not through start(), to keep the ActivityController for pause, stop and
        // destroy at the end. The databases and login are stored first, before setup.
        AppTestSupport.installDatabases(RuntimeEnvironment.getApplication());
        AppTestSupport.storeLogin(RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = app.get();
        // a maker without cars: an empty list
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(a.getDatabasePath("Master.dldb").getPath(), null, 0)) {
            // With this brand's cars deleted, its car picker still gets an adapter, but with no
            // rows.
            db.execSQL("DELETE FROM carmaster WHERE brand_cd = '301'");
        }
        click(current(a, SearchFragment.class), R.id.maker_car_ll);
        tap(list(current(a, BrandFragment.class), R.id.list_view), "ジープ");
        ListView cars = (ListView) current(a, CarsFragment.class).getView().findViewById(R.id.list_view);
        AppTestSupport.waitFor("cars", () -> cars.getAdapter() != null, 10000);
        assertEquals(0, cars.getAdapter().getCount());

        // Back pressed once トヨタ's cars are read, before the list shows them
        a.onBackPressed();
        ListView brands = list(current(a, BrandFragment.class), R.id.list_view);
        // Position 1 with id 0 is clicked directly, and stepTo stops as soon as the car screen has
        // its view. The sleep lets the car list be read before Back, and the assertion then shows
        // the list was still filled before the screen went.
        brands.performItemClick(null, 1, 0);
        ListView toyota = (ListView) stepTo(a, CarsFragment.class).getView().findViewById(R.id.list_view);
        Thread.sleep(1500);
        a.onBackPressed();
        current(a, BrandFragment.class);
        assertTrue("the cars were delivered before the screen went", toyota.getAdapter() != null && toyota.getAdapter().getCount() > 0);

        // the app closed while the grades are still loading
        tap(brands, "トヨタ");
        tap(list(current(a, CarsFragment.class), R.id.list_view), "プリウス");
        list(current(a, MakerModelFragment.class), R.id.list_view).performItemClick(null, 0, 0);
        stepTo(a, GradeNameFragment.class);
        // The grade screen is torn down with its load still running; the test passes only if
        // nothing throws on the way.
        app.pause().stop().destroy();
    }

    /** The row at this position as the search screen's list shows it, scrolled into view. */
    static View shownRow(SearchFragment sf, int position) {
        ListView lv = (ListView) sf.getView().findViewById(R.id.listview);
        // Header views come before the rows, and a child index counts from the first visible
        // position, so both offsets are needed to find the row's view.
        lv.setSelection(lv.getHeaderViewsCount() + position);
        AppTestSupport.waitFor("idle", () -> true, 0);
        return lv.getChildAt(lv.getHeaderViewsCount() + position - lv.getFirstVisiblePosition());
    }

    /** A finger's tap: a disabled view takes it and does nothing. */
    static void touch(View v) {
        // A real down and up at (1,1), 50 ms apart, go through touch handling as a finger's would,
        // so a disabled view's state decides what happens.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        AppTestSupport.waitFor("idle", () -> true, 0);
    }

    @Test
    public void designationRowsAfterALookupThatFindsNothing() throws Exception {
        MainActivity a = start();
        SearchFragment sf = current(a, SearchFragment.class);
        click(sf, R.id.btn_make_classification);
        lookUp(sf, "17810", "0003");
        AppTestSupport.waitFor("found", () -> "1003".equals(sf.getValueFromSearchParam("formCarCd")), 10000);
        assertTrue(shownRow(sf, ROW_YEAR).findViewById(R.id.from_textview).isEnabled());

        // After a lookup that finds nothing, the year and score rows are disabled again even
        // though the previous lookup had enabled them. A tap on them opens no dialog and keeps the
        // search screen on top.
        lookUp(sf, "19999", "0003");
        assertEquals("該当する車が存在しません。", message());
        for (int position : new int[] { ROW_YEAR, ROW_VALUE }) {
            View from = shownRow(sf, position).findViewById(R.id.from_textview);
            assertFalse(from.isEnabled());
            touch(from);
            assertFalse("nothing opens", latest() != null && latest().isShowing());
        }
        assertTrue(current(a, SearchFragment.class) == sf);
    }
}

/*
 * Tests the narrow-down rows of the search screen. They cover the min/max limit checks in
 * NarrowdownAdapter and the pickers that rely on them: mileage, evaluation score and open date.
 * One test runs a search and compares its rows with a direct query on the bundled Auction.dldb.
 * Others cover the venue screen: its side index, the nearest venues once a location fix arrives,
 * and selection by radius, including while its background tasks are held back. prius() puts a car
 * into the search fragment's condition so the rows have data. pickDate drives a DatePickerDialog;
 * places and strip read the venue screen's adapter and side index.
 */
package jp.co.calvadex.datalinepro.fragment.narrowdown;

import static jp.co.calvadex.datalinepro.SearchScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import jp.co.calvadex.datalinepro.AppTestSupport;
import jp.co.calvadex.datalinepro.MainActivity;
import jp.co.calvadex.datalinepro.R;
import jp.co.calvadex.datalinepro.fragment.narrowdown.venue.NarrowdownVenueAdapter;
import jp.co.calvadex.datalinepro.fragment.narrowdown.venue.NarrowdownVenueFragment;
import jp.co.calvadex.datalinepro.fragment.search.SearchFragment;
import jp.co.calvadex.datalinepro.util.LocationAsyncTask;

/** The rules the narrow-down rows rest on: the limit check of the range pickers, the venue distance and radius. */
@RunWith(RobolectricTestRunner.class)
public class NarrowdownTest {

    static String shown(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The Prius picked with no model and no grade, from the search screen. */
    static SearchFragment prius(MainActivity a) {
        SearchFragment sf = current(a, SearchFragment.class);
        sf.setValueToSearchParam("makerCd", "101");
        sf.setValueToSearchParam("makerNm", "トヨタ");
        sf.setValueToSearchParam("carCd", "1001");
        sf.setValueToSearchParam("carNm", "プリウス");
        sf.setValueToSearchParam("conMakerText", "トヨタ プリウス");
        // The fields are written straight into the fragment's condition, and onCurrentFragment is
        // called only after all five are set.
        sf.onCurrentFragment();
        return sf;
    }

    @Test
    public void limitCheckOfRangePickers() throws Exception {
        MainActivity a = start();
        SearchFragment sf = prius(a);
        NarrowdownAdapter na = sf.getNarrowdownAdapter();

        // An unset end never blocks a range: "-1", "指定無し", "未設定", "" or null on either side passes
        // both checks, and so do equal bounds. The third argument is only the label used in the
        // refusal message.
        for (String[] open : new String[][] { { "-1", "5" }, { "指定無し", "3" }, { "3", "未設定" }, { "", "1" }, { null, "1" }, { "4", "4" } }) {
            assertTrue(Arrays.toString(open), na.checkConditionMin(open[0], open[1], "x") && na.checkConditionMax(open[0], open[1], "x"));
        }
        // "S" ranks above every numeric score, so "4.5" up to "S" is accepted while "S" up to "9"
        // is refused. Each check's message names its own side: a refused max says the value is
        // below the lower limit, and a refused min says it is above the upper limit.
        assertTrue(na.checkConditionMax("4.5", "S", "評価点"));
        assertFalse(na.checkConditionMax("S", "9", "評価点"));
        assertEquals("評価点の下限値未満の値は設定できません。", message());
        assertFalse(na.checkConditionMin("2012", "2011", "年式"));
        assertEquals("年式の上限値より大きな値は設定できません。", message());

        // mileage: an upper limit below the lower one is refused and not stored
        row(sf, 2).findViewById(R.id.from_textview).performClick();
        choose("10万km");
        row(sf, 2).findViewById(R.id.to_textview).performClick();
        choose("5万km");
        assertEquals("走行距離の下限値未満の値は設定できません。", message());
        assertEquals("100", sf.getValueFromSearchParam("minDistance"));
        assertNull(sf.getValueFromSearchParam("maxDistance"));
        assertEquals("10万km", shown(row(sf, 2), R.id.from_textview));

        // evaluation: with no 5.5-9.5 rows for this car, 指定無し, the first eleven scores and S
        row(sf, 4).findViewById(R.id.from_textview).performClick();
        AppTestSupport.waitFor("dialog", () -> latest() != null && latest().isShowing(), 5000);
        List<String> scores = texts((ListView) shadowOf(latest()).getView());
        assertEquals(13, scores.size());
        assertEquals("S", scores.get(12));
        // A refused upper limit leaves the picker usable: a second pick of "S" is stored next to
        // the earlier lower limit.
        choose("4.5");
        row(sf, 4).findViewById(R.id.to_textview).performClick();
        choose("4");
        assertEquals("評価点の下限値未満の値は設定できません。", message());
        row(sf, 4).findViewById(R.id.to_textview).performClick();
        choose("S");
        assertEquals("4.5", sf.getValueFromSearchParam("minValue"));
        assertEquals("S", sf.getValueFromSearchParam("maxValue"));

        // open date by the date picker: "y/M/d", and a lower limit after the upper one is refused
        Calendar day = Calendar.getInstance();
        // The upper limit is set first, 20 days back. The date shows as y/M/d without zero
        // padding, so the expected text is built the same way.
        day.add(Calendar.DAY_OF_MONTH, -20);
        pickDate(row(sf, 6).findViewById(R.id.to_textview), day);
        String to = day.get(Calendar.YEAR) + "/" + (day.get(Calendar.MONTH) + 1) + "/" + day.get(Calendar.DAY_OF_MONTH);
        assertEquals(to, shown(row(sf, 6), R.id.to_textview));
        // Ten days later than the upper limit, so the lower limit is refused and the lower side
        // keeps "指定無し".
        day.add(Calendar.DAY_OF_MONTH, 10);
        pickDate(row(sf, 6).findViewById(R.id.from_textview), day);
        assertEquals("開催日の上限値より大きな値は設定できません。", message());
        assertEquals("指定無し", shown(row(sf, 6), R.id.from_textview));
    }

    /** The Prius rows that hold open dates between these days ago and an inspection month before a year from now. */
    static Set<String> openedAndInspected(MainActivity a, int fromDaysAgo, int toDaysAgo) {
        java.time.LocalDate today = java.time.LocalDate.now(), month = today.plusMonths(12);
        String[] args = { String.valueOf(today.minusDays(fromDaysAgo).atStartOfDay(java.time.ZoneId.systemDefault()).toEpochSecond()),
                String.valueOf(today.minusDays(toDaysAgo).atStartOfDay(java.time.ZoneId.systemDefault()).toEpochSecond()),
                // continued Heisei years, as the data holds them
                String.format("%d/%02d", month.getYear() - 1988, month.getMonthValue()) };
        Set<String> ids = new HashSet<>();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(a.getDatabasePath("Auction.dldb").getPath(), null, SQLiteDatabase.OPEN_READONLY);
                Cursor c = db.rawQuery("SELECT auc_id FROM auction WHERE car_cd = '1001' AND open_date BETWEEN ? AND ?"
                        + " AND inspect_nm != '' AND inspect_nm < ?", args)) {
            while (c.moveToNext()) {
                ids.add(c.getString(0));
            }
        }
        return ids;
    }

    @Test
    public void openDateAndInspectionGiveTheRowsTheDataHolds() throws Exception {
        MainActivity a = start();
        SearchFragment sf = prius(a);
        Calendar day = Calendar.getInstance();
        // From 60 days back to 5 days back, since -60 + 55 = -5, matching openedAndInspected(a,
        // 60, 5).
        day.add(Calendar.DAY_OF_MONTH, -60);
        pickDate(row(sf, 6).findViewById(R.id.from_textview), day);
        day.add(Calendar.DAY_OF_MONTH, 55);
        pickDate(row(sf, 6).findViewById(R.id.to_textview), day);
        row(sf, 3).findViewById(R.id.select_item_button_sub).performClick();
        choose("一年未満");

        Set<String> expected = openedAndInspected(a, 60, 5);
        // An empty expected set would let the search comparison pass without testing anything, so
        // the data must hold at least one such row.
        assertFalse(expected.isEmpty());
        search(sf);
        assertEquals(expected, new HashSet<>(topRows(a, expected.size())));
    }

    static void pickDate(View side, Calendar day) {
        side.performClick();
        AppTestSupport.waitFor("date picker", () -> latest() instanceof DatePickerDialog && latest().isShowing(), 5000);
        DatePickerDialog d = (DatePickerDialog) latest();
        // Calendar's months start at 0, as updateDate expects, so the month is passed unchanged.
        d.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor("idle", () -> true, 0);
    }

    static List<String> places(ListView lv) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Adapter items are maps; an item without place_nm is listed as "-", so indexes here
            // match adapter positions.
            Object name = ((Map<?, ?>) lv.getAdapter().getItem(i)).get("place_nm");
            list.add(name == null ? "-" : name.toString());
        }
        return list;
    }

    /** The section names of the venue screen's side index, once it is built. */
    static List<String> strip(NarrowdownVenueFragment v) {
        List<String> strip = new ArrayList<>();
        LinearLayout side = (LinearLayout) v.getView().findViewById(R.id.section_select_view_container);
        // The side index is filled only after the venues load, so reading it at once could give an
        // empty list.
        AppTestSupport.waitFor("side index", () -> side.getChildCount() > 0, 5000);
        for (int i = 0; i < side.getChildCount(); i++) {
            strip.add(((TextView) side.getChildAt(i)).getText().toString());
        }
        return strip;
    }

    @Test
    public void venueScreenWithoutVenues() throws Exception {
        MainActivity a = start();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(a.getDatabasePath("Master.dldb").getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            // With placemaster emptied, only the three fixed sections remain and no area sections
            // are added.
            db.execSQL("DELETE FROM placemaster");
        }
        row(current(a, SearchFragment.class), 7).findViewById(R.id.select_item_button_sub).performClick();
        assertEquals(Arrays.asList("会場検索", "最寄りの会場", "全会場"), strip(current(a, NarrowdownVenueFragment.class)));
    }

    @Test
    public void venueScreenBeforeItsVenuesAreLoaded() throws Exception {
        MainActivity a = start();
        LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SearchFragment sf = current(a, SearchFragment.class);
        List<Runnable> held = new ArrayList<>();
        // Every AsyncTask started from here on is queued in held and does not run, so the venue
        // screen opens with no venues and no location result.
        ShadowPausedAsyncTask.overrideExecutor(held::add);

        // 決定, 全選択 and 戻る before the venues are there: back on the search screen
        row(sf, 7).findViewById(R.id.select_item_button_sub).performClick();
        // 決定, 全選択 and closing the action mode all work before anything has loaded, and they end on
        // the very same search fragment.
        click(current(a, NarrowdownVenueFragment.class), R.id.btn_decision);
        a.findViewById(R.id.button_all_select).performClick();
        a.findViewById(Resources.getSystem().getIdentifier("action_mode_close_button", "id", "android")).performClick();
        assertTrue(current(a, SearchFragment.class) == sf);

        // a fix that comes before the venues: the nearest venues once they are there
        row(sf, 7).findViewById(R.id.select_item_button_sub).performClick();
        NarrowdownVenueFragment v = current(a, NarrowdownVenueFragment.class);
        List<Thread> location = new ArrayList<>();
        // A copy is iterated because matching entries are removed from held in the loop. An
        // inner-class runnable holds its outer task in the synthetic this$0 field, which picks out
        // the location task's runnables.
        for (Runnable r : new ArrayList<>(held)) {
            if (ReflectionHelpers.getField(r, "this$0") instanceof LocationAsyncTask) {
                held.remove(r);
                location.add(new Thread(r));
            }
        }
        location.forEach(Thread::start);
        // The location threads run before the fix, and the fix is delivered before the venue loads
        // are let go, so the fix arrives ahead of the venues.
        fix(a, 35.681236, 139.767125);
        for (Thread t : location) {
            t.join(5000);
        }
        AppTestSupport.waitFor("idle", () -> true, 0);
        held.forEach(r -> new Thread(r).start());
        ListView lv = list(v, R.id.list_view);
        // Position 5 is the first of the nearest venues once they are listed, which the next test
        // also relies on.
        AppTestSupport.waitFor("nearest venues", () -> places(lv).get(5).equals("東京"), 10000);
        tap(lv, "20キロ圏内");
        assertEquals("1件の会場が見つかりました。", message());
    }

    @Test
    public void venueDistanceAndRadius() throws Exception {
        MainActivity a = start();
        LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SearchFragment sf = current(a, SearchFragment.class);

        // a recycled row that showed the venue row opens nothing any more
        ListView slv = (ListView) sf.getView().findViewById(R.id.listview);
        // Row 7's view is handed in as the recycled view for row 10. Clicking it must not open the
        // venue screen, so the rebinding drops the venue row's click action.
        View reused = sf.getNarrowdownAdapter().getView(10, sf.getNarrowdownAdapter().getView(7, null, slv), slv);
        reused.findViewById(R.id.select_item_button).performClick();
        AppTestSupport.waitFor("idle", () -> true, 0);
        assertTrue(current(a, SearchFragment.class) == sf);

        row(sf, 7).findViewById(R.id.select_item_button_sub).performClick();
        NarrowdownVenueFragment v = current(a, NarrowdownVenueFragment.class);
        ListView lv = list(v, R.id.list_view);
        NarrowdownVenueAdapter va = (NarrowdownVenueAdapter) lv.getAdapter();
        // areas from R.array.area_code/area_name, each venue once; the side index names the sections
        assertEquals(Arrays.asList("会場検索", "最寄りの会場", "全会場", "北海道", "東北", "関東", "中部", "近畿", "中国", "四国", "九州"), strip(v));

        // tapping a radius without a location fix
        tap(lv, "20キロ圏内");
        assertEquals("現在位置を取得できません。", message());

        fix(a, 35.681236, 139.767125);
        AppTestSupport.waitFor("nearest venues", () -> places(lv).get(5).equals("東京"), 10000);
        assertEquals(Arrays.asList("東京", "横浜", "千葉"), places(lv).subList(5, 8));
        // Each section's first item carries that section's name, so the side index and the list
        // stay in step.
        for (int i = 0; i < va.getSectionCount(); i++) {
            assertEquals(va.getSectionText(i), va.getItem(va.getSectionTopIndex(i)).get("section_name"));
        }

        tap(lv, "20キロ圏内");
        assertEquals("1件の会場が見つかりました。", message());
        tap(lv, "100キロ圏内");
        assertEquals("3件の会場が見つかりました。", message());

        // leaving and coming back keeps every venue in its area
        v.onPause();
        v.onResume();
        AppTestSupport.waitFor("idle", () -> true, 0);
        assertEquals(1, places(lv).stream().filter("東京"::equals).count());
        fix(a, 35.681236, 139.767125);
        AppTestSupport.waitFor("nearest venues again", () -> places(lv).get(5).equals("東京"), 10000);
        assertEquals(2, places(lv).stream().filter("千葉"::equals).count());

        tap(lv, "50キロ圏内");
        assertEquals("3件の会場が見つかりました。", message());
        click(v, R.id.btn_decision);
        current(a, SearchFragment.class);
        // The three venues within 50 km are written to placeCodes comma-separated; the set ignores
        // their order.
        assertEquals(new HashSet<>(Arrays.asList("301", "302", "731")),
                new HashSet<>(Arrays.asList(sf.getValueFromSearchParam("placeCodes").toString().split(","))));

        // all / none
        row(sf, 7).findViewById(R.id.select_item_button_sub).performClick();
        v = current(a, NarrowdownVenueFragment.class);
        list(v, R.id.list_view);
        // Selecting every venue is stored as "-1" and shown as "全会場", not as a list of codes.
        a.getWindow().getDecorView().findViewById(R.id.button_all_select).performClick();
        click(v, R.id.btn_decision);
        current(a, SearchFragment.class);
        assertEquals("-1", sf.getValueFromSearchParam("placeCodes"));
        assertEquals("全会場", shown(row(sf, 7), R.id.select_item_button_sub));
    }
}

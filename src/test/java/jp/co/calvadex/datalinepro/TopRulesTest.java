/*
 * Checks the rules Top's list rests on against the databases startOnTop installs. The list SQL
 * that SearchParamManager builds from nowParam is run directly on Auction.dldb with Master
 * attached to test its limits, offsets, filters and orders, and the count SQL is compared with it.
 * TopAdapter is fed hand-made cursors to check how rows become item maps and views, including rows
 * with missing values and reading in the background. JapaneseDateFormat's era years and
 * FavoriteCondManager's duplicate and completeness checks are tested on their own. Tests edit the
 * shared nowParam in place; TopScreenCase replaces it before each test, so each starts from the
 * default condition.
 */
package jp.co.calvadex.datalinepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import jp.co.calvadex.datalinepro.common.JapaneseDateFormat;
import jp.co.calvadex.datalinepro.favoritecond.FavoriteCondManager;
import jp.co.calvadex.datalinepro.favoritecond.SearchParam;
import jp.co.calvadex.datalinepro.favoritecond.SearchParamManager;
import jp.co.calvadex.datalinepro.fragment.top.TopAdapter;
import jp.co.calvadex.datalinepro.fragment.top.TopFragment;

/** The rules Top's list rests on: the list/count SQL and orders, row values, era years, favourite saving. */
@RunWith(RobolectricTestRunner.class)
public class TopRulesTest extends TopScreenCase {

    /**
     * The shared manager: its nowParam is what buildNowParam and the favourite manager read, so
     * edits to it here drive both.
     */
    private final SearchParamManager spm = SearchParamManager.sharedManager();

    /** Runs the list SQL as Top's loader does (Auction.dldb with Master attached); one column back. */
    List<String> run(String sql, String column) {
        // Opens the app's own database files read-only so a query can never change the data the
        // later assertions count.
        File dir = new File(activity.getApplicationInfo().dataDir, "databases");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(dir, "Auction.dldb").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        // Attached under the name Master so the SQL's Master-qualified tables resolve as they do
        // for Top's loader.
        db.execSQL("ATTACH DATABASE '" + new File(dir, "Master.dldb").getPath() + "' AS Master;");
        List<String> out = new ArrayList<>();
        // The cursor is closed by try-with-resources before the database is closed.
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                // Values are read as strings, so empty columns stay "" and numbers are parsed by
                // the caller.
                out.add(c.getString(c.getColumnIndex(column)));
            }
        }
        db.close();
        return out;
    }

    long count(SearchParam p) {
        // Compiles the count SQL for p and reads its single long; only Auction.dldb is open, so
        // this SQL must run without Master.
        File db = new File(activity.getApplicationInfo().dataDir, "databases/Auction.dldb");
        SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        long n = d.compileStatement(spm.buildConditionWithParam(p)).simpleQueryForLong();
        d.close();
        return n;
    }

    static void assertSorted(List<String> values, boolean descending) {
        // Compares neighbours as doubles: ascending needs a <= b, descending a >= b, and the
        // message shows the whole list. Empty and one-value lists pass; a blank value throws
        // NumberFormatException, so callers cut blanks off first.
        for (int i = 1; i < values.size(); i++) {
            double a = Double.parseDouble(values.get(i - 1)), b = Double.parseDouble(values.get(i));
            assertTrue(values.toString(), descending ? a >= b : a <= b);
        }
    }

    @Test
    public void listCountAndOrderSql() throws Exception {
        activity = startOnTop(0);
        // p is nowParam itself, so every field set below changes what buildNowParam returns.
        SearchParam p = spm.nowParam;

        // Before any search: every row, newest first, 1500 then pages of 500.
        assertTrue(spm.buildNowParam().endsWith(" ORDER BY a.open_date DESC LIMIT 1500 OFFSET 0;"));
        assertFalse(spm.buildNowParam().contains("WHERE"));
        // The stub data has 143 rows, all inside the first 1500.
        assertEquals(143, run(spm.buildNowParam(), "auc_id").size());
        assertSorted(run(spm.buildNowParam(), "open_date"), true);
        // Any later page uses LIMIT 500 at the given offset.
        p.mOffsetNum = 1500;
        assertTrue(spm.buildNowParam().endsWith(" LIMIT 500 OFFSET 1500;"));
        // With offset 100 the 500-row page gets what is left: 143 - 100 = 43 rows.
        p.mOffsetNum = 100;
        assertEquals(43, run(spm.buildNowParam(), "auc_id").size());
        // The count takes no notice of the offset and still sees all 143 rows.
        assertEquals(143, count(p));

        // A car-name search and a type/category search: the car's rows, counted alike.
        p.mOffsetNum = 0;
        // With isFirst cleared the Prius condition is applied and narrows the list to 17 rows, the
        // same number the count SQL reports.
        p.isFirst = false;
        prius(p);
        assertEquals(17, run(spm.buildNowParam(), "auc_id").size());
        assertEquals(17, count(p));
        // selectSeg 1 switches to the type/category mode, where formCarCd 2001 leaves 14 rows.
        p.selectSeg = 1;
        p.formCarCd = "2001";
        assertEquals(14, run(spm.buildNowParam(), "auc_id").size());
        assertEquals(14, count(p));

        // The orders, each followed by the newest date unless it is the date itself.
        p.mOrderString = " CASE WHEN a.price_num = '' THEN 9999999999 END, a.price_num ASC";
        assertTrue(spm.buildNowParam().contains("ORDER BY CASE WHEN a.price_num = '' THEN 9999999999 END, a.price_num ASC, a.open_date DESC LIMIT"));
        List<String> prices = run(spm.buildNowParam(), "price_num");
        // Rows without a price come after all priced rows: the prefix before the first blank is
        // ascending and the last row is blank.
        assertSorted(prices.subList(0, prices.indexOf("")), false);
        assertEquals("", prices.get(prices.size() - 1));
        p.mOrderString = " a.distance_num DESC";
        assertSorted(run(spm.buildNowParam(), "distance_num"), true);
        p.mOrderString = " a.a_value_nm ASC";
        assertSorted(run(spm.buildNowParam(), "a_value_nm"), false);
        // When the order is the open date itself, no second open_date DESC is appended.
        p.mOrderString = " a.open_date ASC";
        assertTrue(spm.buildNowParam().contains("ORDER BY a.open_date ASC LIMIT 1500 OFFSET 0;"));
        assertSorted(run(spm.buildNowParam(), "open_date"), false);
    }

    @Test
    public void rowValuesOfTheList() throws Exception {
        activity = startOnTop(0);
        TopFragment top = (TopFragment) activity.getFragmentManager().findFragmentByTag("TopFragment");
        // The columns the list SQL returns, in the order the adapter is built for.
        String[] columns = { "auc_id", "door_nm", "option_text", "color_nm", "inspect_nm", "distance_num", "price_num",
            "a_ryusatsu_flg", "syear_num", "open_date", "a_value_nm", "option_s", "exhaust_nm", "i_value", "grade_nm",
            "place_name", "type_nm" };
        MatrixCursor c = new MatrixCursor(columns);
        // One open time, in seconds, shared by all rows; each row shows it as 26/12/15.
        long open = new GregorianCalendar(2026, 11, 15).getTimeInMillis() / 1000;
        c.addRow(new Object[] { "1", "5D", "ナビ", "白", "40/09", "130", "525", "0", "2015", open, "4", "6", "1800", "B", "S", "東京", "ZVW30" });
        // The middle row is unsold (flag 1) and has no year, distance, price or value, so it tests
        // the empty cases.
        c.addRow(new Object[] { "2", "5D", "", "黒", "", "", "", "1", "", open, "", "91", "1500", "", "G", "大阪", "NHP10" });
        c.addRow(new Object[] { "3", "3D", "", "赤", "", "45", "99", "0", "2009", open, "3.5", "9", "660", "C", "X", "福岡", "L375S" });
        TopAdapter adapter = new TopAdapter(activity, c, top);
        // The adapter reads the cursor off the caller's thread; it is done once the cursor is
        // closed and rows have appeared.
        AppTestSupport.waitFor("rows", () -> c.isClosed() && adapter.getCount() > 0, 5000);

        // A row without a model year does not cut the rows after it.
        assertEquals(3, adapter.getCount());
        // Years become era years: 2015 gives H27 (2015 - 1988 = 27) and 2009 gives H21; an empty
        // year stays empty.
        String[] eras = { "H27", "", "H21" };
        // The expected shift texts go with option_s values 6, 91 and 9 of the three rows.
        String[] shifts = { "CVT", "AT系", "" };
        for (int i = 0; i < 3; i++) {
            assertEquals(eras[i], ((Map<?, ?>) adapter.getItem(i)).get("syear_num"));
            View row = adapter.getView(i, null, null);
            assertEquals(shifts[i], text(row, R.id.shift));
            assertEquals("26/12/15", text(row, R.id.dates));
        }
        // Flag "0" shows the rakusatu mark and 落札, flag "1" the ryusatu mark and 流札.
        View sold = adapter.getView(0, null, null), unsold = adapter.getView(1, null, null);
        assertEquals(View.VISIBLE, sold.findViewById(R.id.rakusatu).getVisibility());
        assertEquals(View.GONE, sold.findViewById(R.id.ryusatu).getVisibility());
        assertEquals(View.VISIBLE, unsold.findViewById(R.id.ryusatu).getVisibility());
        assertEquals("落札", text(sold, R.id.result));
        assertEquals("流札", text(unsold, R.id.result));
        // Distance with its 千km unit, colour and inspection are joined by " | "; with no distance
        // the unit is left out too, giving " | 黒 | ".
        assertEquals("130千km | 白 | 40/09", text(sold, R.id.running2));
        assertEquals(" | 黒 | ", text(unsold, R.id.running2));
        // Type, era year, displacement, doors and shift are joined in that order.
        assertEquals("ZVW30 | H27 | 1800 | 5D | CVT", text(sold, R.id.make2));
        // The amount unit is shown only next to a price: 525 has it, the empty price does not.
        assertEquals(View.VISIBLE, sold.findViewById(R.id.amountUnit).getVisibility());
        assertEquals(View.GONE, unsold.findViewById(R.id.amountUnit).getVisibility());
    }

    /** Three rows as the list SQL gives them; the middle one has neither model year nor open date. */
    static MatrixCursor threeRows(int first) {
        // Rows get ids first, first + 1, first + 2; only the middle row has null year and null
        // open date, the others year 2015.
        String[] columns = { "auc_id", "door_nm", "option_text", "color_nm", "inspect_nm", "distance_num", "price_num",
            "a_ryusatsu_flg", "syear_num", "open_date", "a_value_nm", "option_s", "exhaust_nm", "i_value", "grade_nm",
            "place_name", "type_nm" };
        MatrixCursor c = new MatrixCursor(columns);
        long open = new GregorianCalendar(2026, 11, 15).getTimeInMillis() / 1000;
        for (int i = 0; i < 3; i++) {
            c.addRow(new Object[] { "" + (first + i), "5D", "", "白", "", "", "", "0", i == 1 ? null : "2015",
                i == 1 ? null : open, "", "6", "1800", "", "S", "東京", "ZVW30" });
        }
        return c;
    }

    @Test
    public void theListIsWholeAtOnceAndKeepsRowsWithoutYearOrDate() throws Exception {
        activity = startOnTop(0);
        TopFragment top = (TopFragment) activity.getFragmentManager().findFragmentByTag("TopFragment");
        // reading tells the test the adapter's reader has reached its first row; go holds that
        // reader until the test has checked the count.
        CountDownLatch reading = new CountDownLatch(1), go = new CountDownLatch(1);
        MatrixCursor rows = threeRows(1);
        // Each moveToNext blocks until go is released; once go reaches zero later calls pass
        // straight through.
        Cursor slow = new CursorWrapper(rows) {
            @Override
            public boolean moveToNext() {
                reading.countDown();
                try {
                    // The five-second bound keeps the reader from hanging for good if the test
                    // fails before releasing it.
                    go.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                return super.moveToNext();
            }
        };
        TopAdapter adapter = new TopAdapter(activity, slow, top);
        try {
            // A list view may ask for the count at once, and while the rows are still being read.
            assertEquals(0, adapter.getCount());
            // Once reading fires the adapter is mid-read, and a count still of 0 shows rows are
            // published all at once, not one by one.
            assertTrue(reading.await(5, TimeUnit.SECONDS));
            assertEquals(0, adapter.getCount());
        } finally {
            // Released in finally so the reader thread is freed even when an assertion above
            // fails.
            go.countDown();
        }
        AppTestSupport.waitFor("rows", () -> rows.isClosed() && adapter.getCount() > 0, 5000);
        assertEquals(3, adapter.getCount());
        // A null open date becomes "" in the item map instead of ending the read.
        assertEquals("", ((Map<?, ?>) adapter.getItem(1)).get("open_date"));
        // The row after the one without a year is still converted: id 3 with 2015 gives H27.
        assertEquals("H27", ((Map<?, ?>) adapter.getItem(2)).get("syear_num"));

        MatrixCursor page = threeRows(4);
        // addItems appends a second page read the same way; ids 4 to 6 go after the first three,
        // so the sixth item has id 6.
        adapter.addItems(page);
        AppTestSupport.waitFor("page", () -> page.isClosed() && adapter.getCount() > 3, 5000);
        assertEquals(6, adapter.getCount());
        assertEquals("6", ((Map<?, ?>) adapter.getItem(5)).get("auc_id"));
    }

    static String text(View row, int id) {
        // Reads a TextView's text from a row view; the id must name a TextView in that row.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void eraYears() throws Exception {
        JapaneseDateFormat jdf = JapaneseDateFormat.getInstance();
        // Calendar months count from zero here. Each pair of cases straddles an era boundary: the
        // day before gives the earlier era's last year (or the plain year before Meiji), the
        // boundary day gives year 1.
        Object[][] cases = { { 1868, 8, 7, "1868" }, { 1868, 8, 8, "M1" }, { 1912, 6, 29, "M45" }, { 1912, 6, 30, "T1" },
            { 1926, 11, 24, "T15" }, { 1926, 11, 25, "S1" }, { 1989, 0, 7, "S64" }, { 1989, 0, 8, "H1" },
            // Heisei goes on past 2019, as the data's inspection dates (e.g. 40/09) do.
            { 2028, 8, 1, "H40" } };
        for (Object[] k : cases) {
            assertEquals(k[3], jdf.getGENGOYear(new GregorianCalendar((Integer) k[0], (Integer) k[1], (Integer) k[2])));
        }
        // Four-digit strings parse to a calendar (2009 gives H21); a two-digit string is rejected
        // as null.
        assertEquals("H21", jdf.getGENGOYear(jdf.convStringToCalendar("2009")));
        assertNull(jdf.convStringToCalendar("09"));
    }

    @Test
    public void favouriteSavingRules() throws Exception {
        activity = startOnTop(0);
        FavoriteCondManager fcm = FavoriteCondManager.getInstance();
        SearchParam p = spm.nowParam;
        p.isFirst = false;
        prius(p);
        // The title is built from the current condition, as it would be when Top saves it.
        p.title = spm.buildNowText(activity);
        // The same condition is not a duplicate before saving and is one after.
        assertFalse(fcm.checkCondDuplicate(activity, p));
        assertTrue(fcm.registCurrentParam(activity));
        assertTrue(fcm.checkCondDuplicate(activity, p));
        // Changing the car makes the condition distinct from the saved Prius one.
        p.carCd = "1002";
        p.carNm = "アクア";
        p.conMakerText = "トヨタ アクア";
        assertFalse(fcm.checkCondDuplicate(activity, p));

        // Incomplete conditions are not stored: car-name mode needs the maker code, the other
        // mode the type and category numbers.
        p.makerCd = "";
        // With the maker code blank, car-name mode refuses to store the condition.
        assertFalse(fcm.registCurrentParam(activity));
        p.selectSeg = 1;
        p.typeCd = "15530";
        // In type/category mode a type without a category is refused too.
        assertFalse(fcm.registCurrentParam(activity));
        p.categoryCd = "0001";
        assertTrue(fcm.registCurrentParam(activity));
        // The Prius condition and the completed type/category one are the two stored.
        assertEquals(2, fcm.selectCurrentParam(activity).size());
    }
}

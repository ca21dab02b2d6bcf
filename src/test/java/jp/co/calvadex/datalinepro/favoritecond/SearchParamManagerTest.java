/*
 * Checks the SQL that SearchParamManager builds for each narrow-down field against the stub
 * Auction.dldb, with Master.dldb attached. Each case starts from prius, which fixes car 1001 and
 * isFirst false, and then changes the field under test. assertRows runs the condition two ways on
 * the shared manager: as the count query, and as Top's list query through nowParam. Both must
 * match the same expected row count.
 */
package jp.co.calvadex.datalinepro.favoritecond;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import jp.co.calvadex.datalinepro.AppTestSupport;

/**
 * The WHERE SearchParamManager builds for each kind of narrow-down row: the count that decides
 * whether a search goes to Top, and Top's list, both run on the stub's Auction.dldb.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchParamManagerTest {

    /**
     * Read-only connection to Auction.dldb, opened anew before each test; every query in a test
     * runs on it.
     */
    private SQLiteDatabase db;

    @Before
    public void openDatabases() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The stub databases must be copied into the app's databases directory before they can be
        // opened.
        AppTestSupport.installDatabases(context);
        File dir = new File(context.getApplicationInfo().dataDir, "databases");
        db = SQLiteDatabase.openDatabase(new File(dir, "Auction.dldb").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // Attaching Master.dldb under the name Master lets the built queries reach Master tables
        // through the auction connection.
        db.execSQL("ATTACH DATABASE '" + new File(dir, "Master.dldb").getPath() + "' AS Master");
    }

    /** A searched condition for the Prius (car 1001) in mode 0, changed by the row under test. */
    private static SearchParam prius(Consumer<SearchParam> row) {
        SearchParam sp = new SearchParam();
        sp.isFirst = false;
        sp.carCd = "1001";
        row.accept(sp);
        return sp;
    }

    /** The count query and Top's list query must both find the expected rows. */
    private void assertRows(String what, int expected, SearchParam sp) {
        SearchParamManager spm = SearchParamManager.sharedManager();
        // simpleQueryForLong reads the first column of the first row, so the built condition must
        // be a complete single-value count query, not a bare WHERE.
        long count = db.compileStatement(spm.buildConditionWithParam(sp)).simpleQueryForLong();
        // buildNowParam takes no argument and reads nowParam from the shared singleton, so it must
        // be set first; the value stays there for later calls.
        spm.nowParam = sp;
        try (Cursor c = db.rawQuery(spm.buildNowParam(), null)) {
            assertEquals(what + " (list)", expected, c.getCount());
        }
        assertEquals(what + " (count)", expected, count);
    }

    @Test
    public void rangesOneAndTwoSided() {
        // 17 is every stub row for car 1001; each other expected count is a subset of it.
        assertRows("all", 17, prius(sp -> { }));
        assertRows("year 2012-2015", 8, prius(sp -> { sp.minYear = "2012"; sp.maxYear = "2015"; }));
        // "-1" as maxYear leaves the range open above; 指定無し as minYear leaves it open below.
        assertRows("year from 2018", 5, prius(sp -> { sp.minYear = "2018"; sp.maxYear = "-1"; }));
        assertRows("year to 2011", 3, prius(sp -> { sp.minYear = "指定無し"; sp.maxYear = "2011"; }));
        assertRows("mileage 50-100", 7, prius(sp -> { sp.minDistance = "50"; sp.maxDistance = "100"; }));
        assertRows("mileage from 100", 9, prius(sp -> { sp.minDistance = "100"; sp.maxDistance = "-1"; }));
        assertRows("mileage to 60", 3, prius(sp -> sp.maxDistance = "60"));
        // the picker stores "-1" for an open exhaust end and 指定無し for an open evaluation end
        assertRows("exhaust from 2000", 0, prius(sp -> { sp.minExhaust = "2000"; sp.maxExhaust = "-1"; }));
        assertRows("exhaust to 2000", 17, prius(sp -> { sp.minExhaust = "-1"; sp.maxExhaust = "2000"; }));
        assertRows("evaluation from 4.5", 6, prius(sp -> { sp.minValue = "4.5"; sp.maxValue = "指定無し"; }));
        assertRows("evaluation to 3.5", 4, prius(sp -> { sp.minValue = "指定無し"; sp.maxValue = "3.5"; }));
        assertRows("evaluation 4-4.5", 11, prius(sp -> { sp.minValue = "4"; sp.maxValue = "4.5"; }));
        // 車検 一年未満: an inspection month (Heisei years continued) before a year from now; none left empty
        java.time.LocalDate month = java.time.LocalDate.now().plusMonths(12);
        // Heisei year is the Gregorian year minus 1988, zero-padded as YY/MM; for example, year
        // 2030, month 3 gives "42/03". Two-digit years keep the string comparison in date order.
        String before = String.format("%d/%02d", month.getYear() - 1988, month.getMonthValue());
        // The expected count is queried at run time because it depends on the current month.
        assertRows("inspection under a year", (int) android.database.DatabaseUtils.longForQuery(db,
                "SELECT count(*) FROM auction WHERE car_cd = '1001' AND inspect_nm != '' AND inspect_nm < ?",
                new String[] { before }), prius(sp -> sp.inspectYM = "12"));
    }

    @Test
    public void choicesTogglesVenuesAndCar() {
        assertRows("colour", 4, prius(sp -> sp.selectColorCd = "8"));
        assertRows("no colour", 17, prius(sp -> sp.selectColorCd = "-1"));
        assertRows("shift CVT", 9, prius(sp -> sp.selectShift = "6"));
        assertRows("shift AT group", 17, prius(sp -> sp.selectShift = "91"));
        assertRows("interior", 5, prius(sp -> sp.innerValue = "B"));
        assertRows("sunroof", 4, prius(sp -> sp.selectSr = 1));
        assertRows("no navi", 6, prius(sp -> sp.selectNavi = 2));
        assertRows("leather", 1, prius(sp -> sp.selectLeather = 1));
        assertRows("unsold", 2, prius(sp -> sp.selectBid = 2));
        assertRows("parallel import", 0, prius(sp -> sp.selectImport = 2));
        assertRows("left hand", 0, prius(sp -> sp.selectSteer = 1));
        assertRows("venues", 5, prius(sp -> sp.placeCodes = "401,501"));
        assertRows("grades", 13, prius(sp -> sp.gradeCd = "1,3"));
        assertRows("type", 7, prius(sp -> sp.makerModelCd = "ZVW50"));
        // With selectSeg 1, carCd is cleared and the car comes from formCarCd, formGradeCd and
        // modelCd.
        assertRows("designation", 6, prius(sp -> {
            sp.selectSeg = 1; sp.carCd = null; sp.formCarCd = "1001"; sp.formGradeCd = "1"; sp.modelCd = "DAA-ZVW30"; }));

        SearchParamManager spm = SearchParamManager.sharedManager();
        // The substring checks pin the exact text: one venue still goes into in (...), and one
        // grade becomes a quoted equality.
        assertTrue(spm.buildConditionWithParam(prius(sp -> sp.placeCodes = "501")).contains(" AND a.place_cd in (501)"));
        assertTrue(spm.buildConditionWithParam(prius(sp -> sp.gradeCd = "3")).contains(" AND a.grade_cd ='3'"));
        // inspectYM "12" bounds the month from above with <, while "3" bounds it from below with
        // >=.
        assertTrue(spm.buildConditionWithParam(prius(sp -> sp.inspectYM = "12")).contains(" AND a.inspect_nm < '"));
        assertTrue(spm.buildConditionWithParam(prius(sp -> sp.inspectYM = "3")).contains(" AND a.inspect_nm >= '"));
        // buildConditionForModelYear writes columns without the a. alias, and it uses in for a
        // comma list of grades.
        assertEquals(" WHERE car_cd = '1001' AND grade_cd in (1,3) AND type_nm = 'ZVW50'",
                spm.buildConditionForModelYear(prius(sp -> { sp.gradeCd = "1,3"; sp.makerModelCd = "ZVW50"; })));
    }
}

/*
 * Shared base for the Top, Bookmarks and Settings tests. startOnTop installs the stub databases,
 * optionally multiplies their rows, logs in, leaves the search screen and waits until Top's list
 * is filled; the static helpers then act as a user would (drawer entries, the up button, list
 * clicks, a search through the search screen) and idle the main looper so results can be checked
 * at once. A test keeps its activity in the protected field. Before each test the shared search
 * condition is reset, and after it a pending location wait is ended if the field is set.
 */
package jp.co.calvadex.datalinepro;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import jp.co.calvadex.datalinepro.database.SQLStatement;
import jp.co.calvadex.datalinepro.favoritecond.SearchParam;
import jp.co.calvadex.datalinepro.favoritecond.SearchParamManager;

/** What the tests of Top, Bookmarks and Settings share: a logged-in Top with data, a search, the drawer. */
abstract class TopScreenCase {

    protected MainActivity activity;

    @Before
    public void clearSearch() {
        // nowParam lives on a shared manager, so without this reset one test's condition would
        // carry into the next.
        SearchParamManager.sharedManager().nowParam = new SearchParam();
    }

    /** Ends a location wait left open: Robolectric's clock never reaches the task's timeout. */
    @After
    public void giveFix() {
        if (activity != null) {
            // Hands the coordinates to SearchScreens.fix and idles so the waiting task completes.
            fix(activity, 35.0, 135.0);
        }
    }

    /** Logs in with the stub's data (plus copies of its rows when asked) and stops on Top's list. */
    static MainActivity startOnTop(int copies) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Installs fresh database files, so rows copied by an earlier test do not remain.
        AppTestSupport.installDatabases(ctx);
        // as a download leaves it: venue 732 takes 731's coordinates
        File master = new File(ctx.getApplicationInfo().dataDir, "databases/Master.dldb");
        SQLiteDatabase m = SQLiteDatabase.openDatabase(master.getPath(), null, 0);
        // Applies the app's own place update to Master, so venues read as after a download.
        m.execSQL(SQLStatement.UPDATE_PLACE_MASTER);
        m.close();
        if (copies > 0) {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(
                    new File(ctx.getApplicationInfo().dataDir, "databases/Auction.dldb").getPath(), null, 0);
            // A temp snapshot of the original rows, used as the source of every copy.
            db.execSQL("CREATE TEMP TABLE t AS SELECT * FROM auction");
            for (int k = 1; k <= copies; k++) {
                // Updated in place each pass, so shifts add up: with copies 2 the inserts carry
                // ids + 1000000 and + 2000000 and open dates 864000 and 1728000 seconds earlier,
                // so ids never repeat the originals.
                db.execSQL("UPDATE t SET auc_id = auc_id + 1000000, open_date = open_date - 864000");
                db.execSQL("INSERT INTO auction SELECT * FROM t");
            }
            db.close();
        }
        AppTestSupport.storeLogin(ctx);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // After login the search screen opens; going back from it leaves for Top.
        AppTestSupport.waitFor("search screen", () -> a.getFragmentManager().findFragmentByTag("SearchFragment") != null, 10000);
        a.onBackPressed();
        waitList(a);
        return a;
    }

    static ListView list(MainActivity a) {
        return (ListView) a.findViewById(R.id.listview);
    }

    static void waitList(MainActivity a) {
        // Top is ready once its list has an adapter with rows and no progress dialog is still
        // showing; fails after ten seconds.
        AppTestSupport.waitFor("list", () -> list(a) != null && list(a).getAdapter() != null
                && list(a).getAdapter().getCount() > 0 && !isSpinning(), 10000);
    }

    static boolean isSpinning() {
        // Only the latest dialog is checked, and it counts only while it is a ProgressDialog being
        // shown.
        android.app.Dialog d = ShadowAlertDialog.getLatestDialog();
        return d instanceof android.app.ProgressDialog && d.isShowing();
    }

    /** What the search screen does on 検索: the condition in nowParam, then back to Top. */
    static void search(MainActivity a, Consumer<SearchParam> condition) {
        // Opens the search screen only when it is not already in place, as it is after login.
        if (a.getFragmentManager().findFragmentByTag("SearchFragment") == null) {
            a.findViewById(R.id.btn_search).performClick();
            AppTestSupport.waitFor("search screen", () -> a.getFragmentManager().findFragmentByTag("SearchFragment") != null, 10000);
        }
        SearchParam p = SearchParamManager.sharedManager().nowParam;
        // isSearch asks Top to load the search's rows; the wait below ends when Top clears it.
        p.isFirst = false;
        p.isSearch = true;
        condition.accept(p);
        // Flag 0 pops back to the TopFragment entry and keeps it, like leaving the search screen
        // with its button.
        a.getFragmentManager().popBackStackImmediate("TopFragment", 0);
        AppTestSupport.waitFor("search's rows", () -> !SearchParamManager.sharedManager().nowParam.isSearch, 10000);
        waitList(a);
    }

    static void prius(SearchParam p) {
        // Car-name mode with the Prius maker and car codes; the texts match what the search screen
        // would set.
        p.selectSeg = 0;
        p.makerCd = "101";
        p.makerNm = "トヨタ";
        p.carCd = "1001";
        p.carNm = "プリウス";
        p.conMakerText = "トヨタ プリウス";
    }

    static List<String> column(MainActivity a, String key) {
        // Values come in adapter order and cover only the rows loaded so far, as strings.
        List<String> out = new ArrayList<>();
        ListAdapter adapter = list(a).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            out.add(((Map<?, ?>) adapter.getItem(i)).get(key).toString());
        }
        return out;
    }

    static void fix(MainActivity a, double latitude, double longitude) {
        SearchScreens.fix(a, latitude, longitude);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Opens a drawer entry of MainActivity by its label. */
    static void drawer(MainActivity a, String entry) {
        // Clicks every entry whose label matches; an unknown label clicks nothing but still idles
        // the looper.
        ListView d = (ListView) a.findViewById(R.id.drawer_list);
        for (int i = 0; i < d.getAdapter().getCount(); i++) {
            if (entry.equals(d.getAdapter().getItem(i))) {
                d.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void up(MainActivity a) {
        // The home menu item is the action bar's up arrow.
        shadowOf(a).clickMenuItem(android.R.id.home);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String current(MainActivity a) {
        // The tag of the fragment now in the container, which names the screen the user sees.
        return a.getFragmentManager().findFragmentById(R.id.fragment_container).getTag();
    }

    /** Bookmarks the first rows of a Prius search as Top does. */
    static void bookmarkRows(MainActivity a, int rows) {
        // Runs a Prius search first, so the rows bookmarked are the search's results.
        search(a, TopScreenCase::prius);
        ListView lv = list(a);
        for (int i = 0; i < rows; i++) {
            // Each row click opens a dialog and its positive button confirms the bookmark; the
            // rows must be laid out to be clicked.
            lv.performItemClick(lv.getChildAt(i), i, 0);
            latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ListView bookmarkList(MainActivity a) {
        // The list inside the bookmark screen; that screen must be open or this lookup fails.
        return (ListView) a.getFragmentManager().findFragmentByTag("BookmarkFragment").getView().findViewById(R.id.listview);
    }
}

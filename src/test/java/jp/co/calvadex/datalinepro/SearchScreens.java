package jp.co.calvadex.datalinepro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import jp.co.calvadex.datalinepro.fragment.search.SearchFragment;
import jp.co.calvadex.datalinepro.fragment.top.TopAdapter;

/** What the search-area tests share: the screen on top, its lists, the row pickers and dialogs. */
public final class SearchScreens {

    private SearchScreens() {
    }

    /** MainActivity after login with the stub's data, on the search screen Top opened by itself. */
    public static MainActivity start() throws Exception {
        MainActivity a = AppTestSupport.startWithData();
        current(a, SearchFragment.class);
        return a;
    }

    /** Waits until a fragment of this class is on top and returns it. */
    public static <T extends Fragment> T current(MainActivity a, Class<T> type) {
        AppTestSupport.waitFor(type.getSimpleName(), () -> type.isInstance(top(a)), 10000);
        return type.cast(top(a));
    }

    private static Fragment top(MainActivity a) {
        return a.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The ListView of the fragment on top, once its rows are there. */
    public static ListView list(Fragment f, int id) {
        ListView lv = (ListView) f.getView().findViewById(id);
        AppTestSupport.waitFor("rows", () -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0, 10000);
        return lv;
    }

    /** Taps the first row whose item text contains the given text. */
    public static void tap(ListView lv, String text) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (String.valueOf(lv.getAdapter().getItem(i)).contains(text)) {
                lv.performItemClick(null, i, lv.getAdapter().getItemId(i));
                AppTestSupport.waitFor("idle", () -> true, 0);
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + texts(lv));
    }

    public static List<String> texts(ListView lv) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            list.add(String.valueOf(lv.getAdapter().getItem(i)));
        }
        return list;
    }

    public static void click(Fragment f, int id) {
        f.getView().findViewById(id).performClick();
        AppTestSupport.waitFor("idle", () -> true, 0);
    }

    public static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    /** A freshly bound narrow-down row of the search screen (position as in NarrowdownAdapter.Row). */
    public static View row(SearchFragment sf, int position) {
        return sf.getNarrowdownAdapter().getView(position, null, (ListView) sf.getView().findViewById(R.id.listview));
    }

    /** Taps the entry with this text in the list dialog shown last. */
    public static void choose(String text) {
        AppTestSupport.waitFor("list dialog", () -> latest() != null && latest().isShowing()
                && shadowOf(latest()).getView() instanceof ListView, 10000);
        tap((ListView) shadowOf(latest()).getView(), text);
    }

    public static AlertDialog latest() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** The message of the dialog shown last, which is then closed. */
    public static String message() {
        AppTestSupport.waitFor("message", () -> latest() != null && latest().isShowing()
                && !(latest() instanceof android.app.ProgressDialog) && shadowOf(latest()).getMessage() != null, 10000);
        AlertDialog d = latest();
        String m = shadowOf(d).getMessage().toString();
        d.dismiss();
        AppTestSupport.waitFor("idle", () -> true, 0);
        return m;
    }

    /** Presses 検索 on the search screen. */
    public static void search(SearchFragment sf) {
        click(sf, R.id.btn_narrowdown_with_param);
    }

    /**
     * The auc_id of the rows Top has loaded after a search, once it has the expected number. They
     * are read from TopFragment's adapter: Top may not attach it to its list (TopAdapter calls back
     * before TopFragment sets itself as the listener).
     */
    public static List<String> topRows(MainActivity a, int expected) {
        Fragment top = current(a, jp.co.calvadex.datalinepro.fragment.top.TopFragment.class);
        List<String> ids = new ArrayList<>();
        try {
            AppTestSupport.waitFor("Top rows", () -> items(top) != null && items(top).size() == expected, 10000);
        } catch (AssertionError timedOut) {
            // the rows it has are reported below
        }
        if (items(top) != null) {
            for (Map<String, Object> m : new ArrayList<>(items(top))) {
                ids.add(String.valueOf(m.get("auc_id")));
            }
        }
        assertEquals(ids.toString(), expected, ids.size());
        return ids;
    }

    private static List<Map<String, Object>> items(Fragment top) {
        TopAdapter adapter = ReflectionHelpers.getField(top, "mAdapter");
        return adapter == null ? null : adapter.getAllItems();
    }

    /** The title Top shows in its action bar. */
    public static String topTitle(MainActivity a) {
        return ((TextView) a.getActionBar().getCustomView().findViewById(R.id.tv_title_actionbar)).getText().toString();
    }

    /** Hands the app a GPS fix at this place, as the location service would. */
    public static void fix(MainActivity a, double latitude, double longitude) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    }
}

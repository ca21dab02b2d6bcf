/*
 * Drives the top search-result screen through MainActivity under Robolectric, using helpers
 * inherited from TopScreenCase such as startOnTop, search, list, column, fix, latestDialog and
 * waitList. Every test starts the activity on the top fragment, runs a search or taps a control,
 * then idles the main looper or polls with AppTestSupport.waitFor before it reads the list adapter
 * or the latest dialog. The static helpers here read the open-date order, the fragment's private
 * latitude and the favourite button's star text. The last test swaps the default ProxySelector and
 * uncaught-exception handler and puts both back in a finally block.
 */
package jp.co.calvadex.datalinepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import android.app.AlertDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.ListView;

import jp.co.calvadex.datalinepro.bookmark.BookmarkManager;
import jp.co.calvadex.datalinepro.favoritecond.FavoriteCondManager;
import jp.co.calvadex.datalinepro.fragment.top.TopFragment;

/** Top through MainActivity: the list, sort, location, bookmark, favourite. */
@RunWith(RobolectricTestRunner.class)
public class TopTest extends TopScreenCase {

    /**
     * Compares neighbouring open_date strings lexically, so it relies on the column's string order
     * matching date order; equal neighbours pass, and an empty or one-row list passes at once.
     */
    static void assertNewestFirst(MainActivity a) {
        List<String> dates = column(a, "open_date");
        for (int i = 1; i < dates.size(); i++) {
            assertTrue(dates.get(i - 1).compareTo(dates.get(i)) >= 0);
        }
    }

    @Test
    public void listShowsNewestFirstAndPagesOnScroll() throws Exception {
        activity = startOnTop(39); // 143 * 40 rows
        ListView lv = list(activity);
        // The first load fills 1500 rows before any scrolling.
        assertEquals(1500, lv.getAdapter().getCount());
        assertNewestFirst(activity);
        assertEquals("検索結果一覧", SearchScreens.topTitle(activity));
        assertTrue(activity.findViewById(R.id.cellDescription).isShown());

        // Each scroll to the last row should add one page of 500 rows, capped at 5000: from 1500,
        // seven scrolls reach 5000, and the eighth adds nothing, which checks the cap.
        int[] expected = { 2000, 2500, 3000, 3500, 4000, 4500, 5000, 5000 };
        for (int count : expected) {
            int before = lv.getAdapter().getCount();
            // Selecting the last row is what asks for the next page; before is read first so the
            // wait below is relative to it.
            lv.setSelection(before - 1);
            // Waits for before + 500 or 5000, whichever is smaller: at 4500 it waits for 5000, and
            // at 5000 the condition already holds, so the exact assert below shows no extra rows
            // came.
            AppTestSupport.waitFor("page", () -> lv.getAdapter().getCount() >= Math.min(before + 500, 5000), 10000);
            // Runs the pending main-looper posts so the adapter's count is final before the exact
            // check.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(count, lv.getAdapter().getCount());
        }

        // A type/category search (selectSeg 1) lists its car's rows under the brand and car name.
        search(activity, p -> {
            p.selectSeg = 1;
            p.typeCd = "15530";
            p.categoryCd = "0001";
            p.formCarCd = "1001";
        });
        // 17 rows times 40 gives 680.
        assertEquals(17 * 40, lv.getAdapter().getCount());
        // The title changes asynchronously, so it is polled rather than asserted at once.
        AppTestSupport.waitFor("title", () -> SearchScreens.topTitle(activity).equals("トヨタ プリウス"), 5000);
    }

    /**
     * Reads the fragment's private mLatitude by reflection; only a value above 0 counts as
     * located, so a zero latitude reads as no fix. A reflection failure becomes an AssertionError
     * so the test fails instead of seeing false.
     */
    static boolean located(MainActivity a) {
        try {
            java.lang.reflect.Field f = TopFragment.class.getDeclaredField("mLatitude");
            f.setAccessible(true);
            return f.getDouble(a.getFragmentManager().findFragmentByTag("TopFragment")) > 0;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Taps the sort button, idles so the sheet is shown, and returns the newest dialog.
     */
    static AlertDialog openSort(MainActivity a) {
        a.findViewById(R.id.btn_sort).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return latestDialog();
    }

    @Test
    public void sortSheetReordersAndSortsVenuesByDistance() throws Exception {
        activity = startOnTop(0);
        // Sorting is off until a search has run.
        assertFalse(activity.findViewById(R.id.btn_sort).isEnabled());
        search(activity, TopScreenCase::prius);
        assertEquals(17, list(activity).getAdapter().getCount());
        assertEquals("トヨタ プリウス", SearchScreens.topTitle(activity));

        AlertDialog sheet = openSort(activity);
        assertFalse(sheet.findViewById(R.id.sort_place_near).isEnabled()); // no location yet
        assertFalse(sheet.findViewById(R.id.sort_place_far).isEnabled());
        // Price high to low.
        sheet.findViewById(R.id.sort_price_high).performClick();
        waitList(activity);
        List<String> prices = column(activity, "price"); // unpriced rows last
        // Starts at MAX_VALUE so the first priced row passes. Trace for 900, 500, '': last goes
        // MAX, 900, 500, then the empty passes because 500 >= 0 and last becomes -1.
        int last = Integer.MAX_VALUE;
        for (String price : prices) {
            assertTrue(prices.toString(), price.isEmpty() ? last >= 0 : Integer.parseInt(price) <= last);
            last = price.isEmpty() ? -1 : Integer.parseInt(price);
        }
        // The final row must be one without a price.
        assertEquals("", prices.get(prices.size() - 1));

        // Colours come from resources so the selected option (blue) can be told from the rest
        // (text).
        int blue = activity.getResources().getColor(R.color.blue);
        int text = activity.getResources().getColor(R.color.text);
        sheet = openSort(activity);
        // The chosen sort is marked blue and each other listed option keeps the text colour.
        assertEquals(blue, ((Button) sheet.findViewById(R.id.sort_price_high)).getCurrentTextColor());
        for (int id : new int[] { R.id.sort_price_low, R.id.sort_distance_short, R.id.sort_distance_long,
                R.id.sort_point_high, R.id.sort_point_low, R.id.sort_opendate_new, R.id.sort_opendate_old,
                R.id.sort_place_near, R.id.sort_place_far }) {
            assertEquals(text, ((Button) sheet.findViewById(id)).getCurrentTextColor());
        }
        // The standard sort brings back newest-first order.
        sheet.findViewById(R.id.sort_standard).performClick();
        waitList(activity);
        assertNewestFirst(activity);

        fix(activity, 35.68, 139.76); // Tokyo
        // The fix reaches the fragment asynchronously, so its latitude field is polled.
        AppTestSupport.waitFor("location", () -> located(activity), 5000);
        sheet = openSort(activity);
        // The place sorts turn on once the fragment has a latitude.
        assertTrue(sheet.findViewById(R.id.sort_place_near).isEnabled());
        sheet.findViewById(R.id.sort_place_near).performClick();
        waitList(activity);
        assertEquals(17, list(activity).getAdapter().getCount());
        List<String> km = column(activity, "distance_venue");
        for (int i = 1; i < km.size(); i++) {
            // Distances are parsed as doubles and must not decrease; equal ones pass.
            assertTrue(km.toString(), Double.parseDouble(km.get(i - 1)) <= Double.parseDouble(km.get(i)));
        }
        // The venue nearest the fix comes first.
        assertEquals("東京", column(activity, "place_nm").get(0));
    }

    @Test
    public void bookmarksARowOnceAndRefusesItTwice() throws Exception {
        activity = startOnTop(0);
        search(activity, TopScreenCase::prius);
        ListView lv = list(activity);
        // Tapping a row asks whether to bookmark it; the positive button saves it.
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        AlertDialog ask = latestDialog();
        assertEquals("この物件をブックマークに保存します\nよろしいですか？", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The first row's auc_id is what the bookmark store is checked for.
        String aucId = column(activity, "auc_id").get(0);
        assertTrue(BookmarkManager.getInstance().isExistAuctionId(activity, aucId));

        // A second tap on the same row gets the already-registered message instead of the
        // question.
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        assertEquals("既にブックマーク登録済です。", shadowOf(latestDialog()).getMessage().toString());

        // The row's save button (pattern 2) stores another row, then refuses it.
        AppConfig.getInstance().setDesign(1);
        // getView builds a fresh row for position 1 under the design set above, so its save button
        // can be clicked directly.
        android.view.View row = lv.getAdapter().getView(1, null, lv);
        row.findViewById(R.id.saveButton).performClick();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        row.findViewById(R.id.saveButton).performClick();
        assertEquals("既にブックマーク登録済です。", shadowOf(latestDialog()).getMessage().toString());
        // Two bookmarks: row 0 from the tap, row 1 from the button.
        assertEquals(2, BookmarkManager.getInstance().getBookmarkCount(activity));
    }

    /**
     * Text of the on-screen favourite button: ☆ when the current condition is not stored, ★ when
     * it is.
     */
    static String star(MainActivity a) {
        return ((Button) a.findViewById(R.id.btn_favorite)).getText().toString();
    }

    /**
     * The same control in the action bar's custom view, checked to stay in step with the on-screen
     * one.
     */
    static String barStar(MainActivity a) {
        return ((Button) a.getActionBar().getCustomView().findViewById(R.id.btn_favorite)).getText().toString();
    }

    @Test
    public void savesTheConditionOnceThenRefusesItAndStopsWhenFull() throws Exception {
        activity = startOnTop(0);
        // Favouriting is off until a search has run.
        assertFalse(activity.findViewById(R.id.btn_favorite).isEnabled());
        search(activity, TopScreenCase::prius);
        assertEquals("☆", star(activity));
        activity.findViewById(R.id.btn_favorite).performClick();
        AlertDialog ask = latestDialog();
        assertEquals("現在の検索条件をお気に入り検索条件に追加します。\nよろしいですか？", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("★", star(activity));
        assertEquals("★", barStar(activity));
        assertEquals(1, FavoriteCondManager.getInstance().getFavoriteCondCount(activity));

        activity.findViewById(R.id.btn_favorite).performClick();
        // Pressing again for a stored condition shows the already-added message and stores
        // nothing.
        assertEquals("現在の検索条件はお気に入り検索条件に追加済みです。", shadowOf(latestDialog()).getMessage().toString());
        latestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        // An incomplete condition (no maker code) is not stored, and the star stays empty.
        search(activity, p -> {
            prius(p);
            p.makerCd = null;
            p.carCd = "1002";
            p.carNm = "アクア";
            p.conMakerText = "トヨタ アクア";
        });
        assertEquals("☆", star(activity));
        activity.findViewById(R.id.btn_favorite).performClick();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the incomplete condition leaves the count at one.
        assertEquals(1, FavoriteCondManager.getInstance().getFavoriteCondCount(activity));
        assertEquals("☆", star(activity));
        assertEquals("☆", barStar(activity));

        // Writes straight into the condition table: 99 rows plus the one stored make 100, and the
        // next press shows the full message.
        SQLiteDatabase db = activity.openOrCreateDatabase("favorite_cond.sqlite", 0, null);
        for (int i = 1; i < 100; i++) {
            db.execSQL("INSERT INTO condition (title, reg_date) VALUES (?, 0)", new Object[] { "条件" + i });
        }
        db.close();
        activity.findViewById(R.id.btn_favorite).performClick();
        assertEquals(activity.getString(R.string.favoritecond_full_message), shadowOf(latestDialog()).getMessage().toString());
    }

    @Test
    public void withoutAFixOffersTheLocationSettingsAndTakesALaterFix() throws Exception {
        List<Thread> tasks = new ArrayList<>();
        // Each AsyncTask runs on its own real thread, kept in tasks so the test can interrupt
        // them.
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            Thread t = new Thread(r);
            tasks.add(t);
            t.start();
        });
        activity = startOnTop(0);
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Opening the top screen registers a location listener.
        assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());

        // No fix within the task's 60 s: the clock passes them and the waiting task wakes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        tasks.forEach(Thread::interrupt);
        // The task's result is posted from another thread, so the dialog is polled until it shows
        // the no-location message.
        AppTestSupport.waitFor("the location dialog", () -> latestDialog() != null && latestDialog().isShowing()
                && shadowOf(latestDialog()).getMessage().toString().startsWith("現在位置を取得できませんでした。"), 5000);
        // The listener is removed after the screen gives up on a fix.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button opens the system location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // The sort sheet's location button asks again; this time a fix comes.
        search(activity, TopScreenCase::prius);
        // The sort sheet's location button starts a new location request.
        openSort(activity).findViewById(R.id.search_location).performClick();
        fix(activity, 35.68, 139.76);
        AppTestSupport.waitFor("location", () -> located(activity), 5000);
        // An enabled far sort shows the new fix reached the fragment.
        assertTrue(openSort(activity).findViewById(R.id.sort_place_far).isEnabled());
    }

    @Test
    public void leavingTopDuringTheUrgentDataCheckEndsQuietly() throws Exception {
        activity = startOnTop(0);
        // asked signals the check's thread has reached the network; answer releases it.
        CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);
        Thread[] check = new Thread[1];
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Both defaults are global, so they are saved here and restored in finally.
        ProxySelector proxies = ProxySelector.getDefault();
        // A slow network: the check's first request waits until the activity is gone.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // The stack is searched for checkUrgentUpdate so only that check's request is
                // held, and check[0] == null holds only the first such request.
                for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
                    if (e.getMethodName().equals("checkUrgentUpdate") && check[0] == null) {
                        check[0] = Thread.currentThread();
                        asked.countDown();
                        try {
                            // The wait is bounded at 10 s so a lost countdown cannot hang the
                            // test.
                            answer.await(10, TimeUnit.SECONDS);
                        } catch (InterruptedException x) {
                            throw new AssertionError(x);
                        }
                    }
                }
                // Every request, held or not, then goes direct.
                return List.of(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // Uncaught exceptions on any thread are collected instead of ending the run.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            // The search button starts the urgent data check.
            activity.findViewById(R.id.btn_search).performClick();
            assertTrue(asked.await(10, TimeUnit.SECONDS));
            // The shadow's controller drives the activity through pause, stop and destroy while
            // the request is held.
            ActivityController<?> c = ReflectionHelpers.getField(shadowOf(activity), "controller");
            c.pause().stop().destroy();
            // The request is released only after destroy, so the check resumes after the activity
            // has gone.
            answer.countDown();
            check[0].join(10000);
        } finally {
            // Counted down again so a failed assert still frees the thread; a second countdown
            // does nothing.
            answer.countDown();
            ProxySelector.setDefault(proxies);
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // The check must end within the 10 s join and leave no crash behind.
        assertFalse(check[0].isAlive());
        assertEquals("[]", crashes.toString());
    }
}

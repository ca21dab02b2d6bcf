package jp.co.calvadex.datalinepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import host.DownloadService;
import jp.co.calvadex.datalinepro.util.DateUtil;
import stub.StubServer;

/**
 * The data updates run through MainActivity against the stub server, with
 * host.DownloadService playing the system download service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadService.class)
public class UpdateTest {

    private static final long DAY = 24L * 60 * 60 * 1000;

    private Context app;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // a device always has an ANDROID_ID (the udid the servers are sent); Robolectric has none
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // 4 GiB free where the downloads go
        ShadowStatFs.registerStats(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), 1 << 20, 1 << 20, 1 << 20);
    }

    /** Closes the activity, and with it any update popup (their managers outlive a test). */
    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Empty install, login, the offered download, popup, unzip, dates, Top rows. */
    @Test
    public void initialDownloadFromAnEmptyInstall() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.et_input_user)).setText(AppTestSupport.USER);
        ((EditText) activity.findViewById(R.id.et_input_pass)).setText(AppTestSupport.PASSWORD);
        activity.findViewById(R.id.btn_login_auth).performClick();
        waitFor("Top", () -> activity.getFragmentManager().findFragmentByTag("TopFragment") != null);
        giveLocationFix();
        // Robolectric's network is mobile data: Top first asks about downloading over it
        waitFor("the mobile-data question", () -> dialogSays(activity, app.getString(R.string.connect_3g_message)));
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor("the download offer", () -> dialogSays(activity, "オークションデータがありません。ダウンロードしますか？"));
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);

        waitFor("two downloads enqueued", () -> downloads() == 2);
        assertEquals(java.util.Set.of("https"), downloadSchemes());
        assertEquals(2, DownloadService.complete());
        waitFor("the finish button", () -> shown(activity, R.id.button_allupdate_finish));

        File dir = new File(app.getApplicationInfo().dataDir, "databases");
        assertTrue(new File(dir, "Auction.dldb").isFile() && new File(dir, "Master.dldb").isFile());
        SharedPreferences prefs = app.getSharedPreferences("downloaded_datetime", Context.MODE_PRIVATE);
        long today = DateUtil.clearTime(new java.util.Date()).getTime();
        assertEquals(today, prefs.getLong("auction_update_datetime", -1));
        assertEquals(today, prefs.getLong("master_update_datetime", -1));
        assertTrue(prefs.getBoolean("ver_2_1_update_master", false));

        popupView(activity, R.id.button_allupdate_finish).performClick();
        ListView list = (ListView) top(activity).getView().findViewById(R.id.listview);
        waitFor("Top's rows", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertTrue(NEWEST.contains(aucId(list, 0)));
    }

    /** With the databases present and the master flag false, Top opens the master update after 1.5 s. */
    @Test
    public void forcedMasterUpdate() throws Exception {
        MainActivity activity = start(prefs -> prefs.putBoolean("ver_2_1_update_master", false));
        File master = new File(app.getApplicationInfo().dataDir, "databases/Master.dldb");
        master.setLastModified(0);
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        waitFor("the master download", () -> downloads() == 1);
        assertEquals(1, DownloadService.complete());
        waitFor("the finish button", () -> shown(activity, R.id.button_master_finish));
        assertTrue(master.lastModified() > 0);
        SharedPreferences prefs = prefs();
        assertTrue(prefs.getBoolean("ver_2_1_update_master", false));
        assertEquals(today(), prefs.getLong("master_update_datetime", -1));
        popupView(activity, R.id.button_master_finish).performClick();
        waitFor("the popup closed", () -> !shown(activity, R.id.button_master_finish));
    }

    /** The master update with under 2 GiB free: the popup says how much is missing, downloads nothing and closes. */
    @Test
    public void masterUpdateWithTooLittleSpaceSaysHowMuchIsMissing() throws Exception {
        ShadowStatFs.registerStats(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), 1 << 20, 1 << 18, 1 << 18);
        MainActivity activity = start(prefs -> prefs.putBoolean("ver_2_1_update_master", false));
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        waitFor("the space message", () -> dialogSays(activity, "あと1.00GB足りません。\n(必要空き容量2GB)"));
        assertEquals(0, downloads());
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor("the popup closed", () -> popupView(activity, R.id.button_master_finish) == null);
    }

    /** データ更新 in the drawer with no local data offers the initial download, not the daily update. */
    @Test
    public void drawerUpdateWithNoDataOffersTheInitialDownload() throws Exception {
        AppTestSupport.storeLogin(app);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        waitFor("the mobile-data question", () -> dialogSays(activity, app.getString(R.string.connect_3g_message)));
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        giveLocationFix();

        drawerEntry(activity, "データ更新");
        assertTrue(dialogSays(activity, "オークションデータがありません。ダウンロードしますか？"));
        assertTrue(popupView(activity, R.id.btn_update) == null);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor("the initial download", () -> downloads() == 2);
    }

    /**
     * The daily update from the drawer, when the local data ends three days back and the master
     * was refreshed last month: the later days' rows come in, rows past thirteen months go, the
     * dates move on, and Top lists the new rows first.
     */
    @Test
    public void dailyUpdateWithMonthlyMaster() throws Exception {
        File auction = new File(app.getApplicationInfo().dataDir, "databases/Auction.dldb");
        long twoDaysBack = (today() - 2 * DAY) / 1000;
        long thirteenMonths = java.time.LocalDate.now().minusMonths(13)
                .atStartOfDay(java.time.ZoneId.systemDefault()).toEpochSecond();
        MainActivity activity = start(prefs -> {
            sql(auction, "DELETE FROM auction WHERE open_date >= " + twoDaysBack);
            prefs.putLong("auction_update_datetime", today() - 3 * DAY)
                    .putLong("master_update_datetime", today() - 40 * DAY);
        });
        assertEquals(0, count(auction, "open_date >= " + twoDaysBack));
        int old = count(auction, "open_date < " + thirteenMonths);
        assertTrue(old > 0);

        drawerEntry(activity, "データ更新");
        waitFor("the update button", () -> shown(activity, R.id.btn_update));
        popupView(activity, R.id.btn_update).performClick();
        assertEquals(java.util.Set.of("https"), downloadSchemes());
        assertEquals(1, DownloadService.complete());
        waitFor("the finish button", () -> shown(activity, R.id.button_dailypudate_finish));

        assertEquals(6, count(auction, "open_date >= " + twoDaysBack));
        assertEquals(0, count(auction, "open_date < " + thirteenMonths));
        assertEquals(today() - DAY, prefs().getLong("auction_update_datetime", -1));
        assertEquals(today(), prefs().getLong("master_update_datetime", -1));

        popupView(activity, R.id.button_dailypudate_finish).performClick();
        activity.onBackPressed();
        ListView list = (ListView) top(activity).getView().findViewById(R.id.listview);
        waitFor("Top with the new rows first", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0
                && NEWEST.contains(aucId(list, 0)));
    }

    /**
     * Top's search button finds newer patches: rows are changed, added and removed (past a
     * delete of an absent row and a line of unknown kind), patch_no advances, Search opens.
     */
    @Test
    public void urgentPatchFromTheSearchButton() throws Exception {
        MainActivity activity = start(prefs -> { });
        activity.onBackPressed();
        waitFor("Top", () -> top(activity).isVisible());
        top(activity).getView().findViewById(R.id.btn_search).performClick();
        waitFor("the finish button", () -> shown(activity, R.id.button_urgent_finish));
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof jp.co.calvadex.datalinepro.fragment.search.SearchFragment);

        File dir = new File(app.getApplicationInfo().dataDir, "databases");
        File auction = new File(dir, "Auction.dldb");
        assertEquals(2, count(auction, "auc_id IN ('10000901', '10000902')"));
        assertEquals(0, count(auction, "auc_id = '10000010'"));
        assertEquals(1, count(auction, "auc_id = '10000001'"));
        assertEquals(1, count(auction, "auc_id = '10000005' AND price_num = 398"));
        assertEquals(1, count(auction, "auc_id = '10000006' AND price_num = 781"));
        try (android.database.sqlite.SQLiteDatabase db = open(new File(dir, "Master.dldb"))) {
            assertEquals(3, android.database.DatabaseUtils.longForQuery(db, "SELECT patch_no FROM manage", null));
        }
    }

    /** The urgent patch closed with × and yes while it is on its way: nothing of it is applied later. */
    @Test
    public void urgentPatchCancelledWhileDownloading() throws Exception {
        MainActivity activity = start(prefs -> { });
        activity.showUrgentUpdate();
        popupView(activity, R.id.popup_close_button).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // the download, unzip and patch take well under this when they go on
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; ) {
            settle();
        }
        File dir = new File(app.getApplicationInfo().dataDir, "databases");
        assertEquals(0, count(new File(dir, "Auction.dldb"), "auc_id = '10000901'"));
        assertEquals(1, patchNo(dir));
    }

    /**
     * The urgent patch failing: with no newer patch on the server the popup says so and × closes
     * it at once; a database error on a patch line is shown too, and patch_no stays for the next try.
     */
    @Test
    public void urgentPatchFailuresAreShown() throws Exception {
        MainActivity activity = start(prefs -> { });
        File dir = new File(app.getApplicationInfo().dataDir, "databases");
        sql(new File(dir, "Master.dldb"), "UPDATE manage SET patch_no = 3");
        activity.showUrgentUpdate();
        String failed = app.getString(R.string.update_urgent_failed);
        waitFor("the failure", () -> failed.equals(urgentMessage(activity)));
        popupView(activity, R.id.popup_close_button).performClick();
        settle();
        assertTrue(popupView(activity, R.id.popup_close_button) == null);

        sql(new File(dir, "Master.dldb"), "UPDATE manage SET patch_no = 1");
        sql(new File(dir, "Auction.dldb"),
                "CREATE TRIGGER kept BEFORE DELETE ON auction BEGIN SELECT RAISE(ABORT, 'kept'); END");
        activity.showUrgentUpdate();
        waitFor("the failure", () -> failed.equals(urgentMessage(activity)));
        assertEquals(1, patchNo(dir));

        // an add line that the database refuses
        popupView(activity, R.id.popup_close_button).performClick();
        settle();
        sql(new File(dir, "Auction.dldb"), "DROP TRIGGER kept");
        sql(new File(dir, "Auction.dldb"),
                "CREATE TRIGGER kept BEFORE INSERT ON auction BEGIN SELECT RAISE(ABORT, 'kept'); END");
        activity.showUrgentUpdate();
        waitFor("the failure", () -> failed.equals(urgentMessage(activity)));
        assertEquals(1, patchNo(dir));
    }

    /** The ticket is refused during a download: error_cd 1, the user is logged out to Login. */
    @Test
    public void refusedTicketReturnsToLogin() throws Exception {
        MainActivity activity = start(prefs -> prefs.putBoolean("ver_2_1_update_master", false));
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        waitFor("the master download", () -> downloads() == 1);
        // the stub forgets the ticket (as after a login elsewhere)
        AppTestSupport.post("https://api.service.example/dlpapi/webapp/logoutApi.php",
                "ticketId=" + AppConfig.getInstance().getTicket());
        assertEquals(1, DownloadService.complete());
        waitFor("the ticket message", () -> dialogSays(activity, app.getString(R.string.ticket_error_message)));
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor("Login", () -> activity.getFragmentManager().getBackStackEntryCount() == 0
                && activity.findViewById(R.id.btn_login_auth) != null
                && activity.findViewById(R.id.btn_login_auth).isShown());
    }

    /** Top's badge adds updateApi's auction_count for the days after the last update. */
    @Test
    public void newAuctionCountOnTheBadge() throws Exception {
        MainActivity activity = start(prefs -> prefs.putLong("auction_update_datetime", today() - 3 * DAY));
        activity.onBackPressed();
        waitFor("the badge", () -> {
            int notices = jp.co.calvadex.datalinepro.notice.NoticeManager.getInstance().getPosts().size();
            View badge = activity.getActionBar().getCustomView().findViewById(R.id.tv_badge);
            return badge != null && badge.isShown()
                    && String.valueOf(notices + 6).equals(((android.widget.TextView) badge).getText().toString());
        });
    }

    /** The speed test times the initial download and unzip, a daily run, one unzip, and clears its files. */
    @Test
    public void speedTest() throws Exception {
        MainActivity activity = start(prefs -> { });
        drawerEntry(activity, "スピードテスト");
        int[] times = { R.id.time_auction_download, R.id.time_auction_decompress, R.id.time_master_download,
                R.id.time_master_decompress };
        activity.findViewById(R.id.btn_start_initial_measure_time).performClick();
        waitFor("the initial timings", () -> {
            completeDownloads();
            return timed(activity, times);
        });
        activity.findViewById(R.id.btn_start_days_measure_time).performClick();
        waitFor("the daily timings", () -> {
            completeDownloads();
            return timed(activity, new int[] { R.id.time_daily_download, R.id.time_daily_decompress,
                    R.id.time_daily_insert, R.id.time_daily_delete });
        });
        File ext = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        assertEquals(4, count(new File(ext, "Auction.dldb"), "auc_id LIKE '130301%'"));
        activity.findViewById(R.id.btn_unzip_test).performClick();
        waitFor("the unzip timing", () -> timed(activity, new int[] { R.id.time_unzip }));

        activity.findViewById(R.id.btn_clear_all_files).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("[]", java.util.Arrays.toString(ext.list()));
    }

    /** Cancel during a daily run's second file removes that download, so the run ends there. */
    @Test
    public void speedTestCancelOnALaterDailyFile() throws Exception {
        MainActivity activity = start(prefs -> { });
        drawerEntry(activity, "スピードテスト");
        activity.findViewById(R.id.rb_1w).performClick();
        activity.findViewById(R.id.btn_start_days_measure_time).performClick();
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, DownloadService.complete());
        waitFor("the second file's download", () -> downloads() == 2);
        click(progress, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, DownloadService.complete());
    }

    /** Closing the screen while the initial download runs ends the thread polling its progress. */
    @Test
    public void speedTestClosedDuringTheInitialDownload() throws Exception {
        MainActivity activity = start(prefs -> { });
        drawerEntry(activity, "スピードテスト");
        java.util.function.LongSupplier polling = () -> Thread.getAllStackTraces().values().stream()
                .filter(s -> java.util.Arrays.stream(s).anyMatch(f -> f.getClassName()
                        .startsWith(jp.co.calvadex.datalinepro.fragment.SpeedTestFragment.class.getName() + "$")))
                .count();
        activity.findViewById(R.id.btn_start_initial_measure_time).performClick();
        waitFor("the polling thread", () -> polling.getAsLong() == 1);
        controller.pause().stop().destroy();
        controller = null;
        waitFor("the polling thread's end", () -> polling.getAsLong() == 0);
    }

    /** A daily run before any initial run (no test database yet) still shows its timings. */
    @Test
    public void speedTestDailyRunBeforeTheInitialFiles() throws Exception {
        MainActivity activity = start(prefs -> { });
        drawerEntry(activity, "スピードテスト");
        activity.findViewById(R.id.btn_start_days_measure_time).performClick();
        waitFor("the daily timings", () -> {
            completeDownloads();
            return timed(activity, new int[] { R.id.time_daily_insert, R.id.time_daily_delete });
        });
    }

    // ---- helpers ----

    private static final java.util.Set<String> NEWEST = java.util.Set.of("10000001", "10000002", "10000003", "10000004");

    /** Stub databases and a stored login, prefs changed as given, then MainActivity (Top, then Search). */
    private MainActivity start(java.util.function.Consumer<SharedPreferences.Editor> prepare) throws Exception {
        AppTestSupport.installDatabases(app);
        AppTestSupport.storeLogin(app);
        SharedPreferences.Editor editor = prefs().edit();
        prepare.accept(editor);
        editor.commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        waitFor("Top", () -> activity.getFragmentManager().findFragmentByTag("TopFragment") != null);
        giveLocationFix();
        return activity;
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("downloaded_datetime", Context.MODE_PRIVATE);
    }

    static long today() {
        return DateUtil.clearTime(new java.util.Date()).getTime();
    }

    static void drawerEntry(MainActivity activity, String name) {
        ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (name.equals(drawer.getAdapter().getItem(i))) {
                drawer.performItemClick(null, i, i);
                settle();
                return;
            }
        }
        throw new AssertionError("no drawer entry " + name);
    }

    static String aucId(ListView list, int position) {
        return ((Map<?, ?>) list.getAdapter().getItem(position)).get("auc_id").toString();
    }

    static android.database.sqlite.SQLiteDatabase open(File db) {
        return android.database.sqlite.SQLiteDatabase.openDatabase(db.getPath(), null,
                android.database.sqlite.SQLiteDatabase.OPEN_READWRITE);
    }

    static void sql(File db, String sql) {
        try (android.database.sqlite.SQLiteDatabase d = open(db)) {
            d.execSQL(sql);
        }
    }

    static int count(File db, String where) {
        try (android.database.sqlite.SQLiteDatabase d = open(db)) {
            return (int) android.database.DatabaseUtils.longForQuery(d, "SELECT count(*) FROM auction WHERE " + where, null);
        }
    }

    static void completeDownloads() {
        try {
            DownloadService.complete();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    static boolean timed(MainActivity activity, int[] ids) {
        for (int id : ids) {
            if (!((android.widget.TextView) activity.findViewById(id)).getText().toString().matches("\\d+\\.\\d{3}")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs the main looper's tasks until the condition holds; fails after 20 s. Task by task, not
     * idle(): the popups' progress threads post to the main thread without pause while a download
     * runs, so the queue never runs dry then.
     */
    static void waitFor(String what, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            settle();
        }
    }

    /** Runs the main looper's due tasks, at most a few hundred (see waitFor). */
    static void settle() {
        org.robolectric.shadows.ShadowPausedLooper looper = Shadow.extract(Looper.getMainLooper());
        for (int i = 0; i < 500 && !looper.isIdle(); i++) {
            looper.runOneTask();
        }
        if (looper.isIdle()) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The host's location fix for Top's location task (an AsyncTask: until it has a fix it holds
     * the serial executor that the zip extraction also runs on).
     */
    static void giveLocationFix() {
        settle();
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.68);
        fix.setLongitude(139.76);
        fix.setTime(System.currentTimeMillis());
        shadowOf((android.location.LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        settle();
    }

    static int downloads() {
        DownloadService s = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
        return s.getRequestCount();
    }

    /** The schemes of the URLs given to the download service. */
    static java.util.Set<String> downloadSchemes() {
        java.util.Set<String> schemes = new java.util.HashSet<>();
        android.app.DownloadManager dm = (android.app.DownloadManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.DOWNLOAD_SERVICE);
        try (android.database.Cursor c = dm.query(new android.app.DownloadManager.Query())) {
            while (c.moveToNext()) {
                schemes.add(android.net.Uri.parse(c.getString(c.getColumnIndex(android.app.DownloadManager.COLUMN_URI))).getScheme());
            }
        }
        return schemes;
    }

    static long patchNo(File dir) {
        try (android.database.sqlite.SQLiteDatabase db = open(new File(dir, "Master.dldb"))) {
            return android.database.DatabaseUtils.longForQuery(db, "SELECT patch_no FROM manage", null);
        }
    }

    static String urgentMessage(MainActivity activity) {
        View v = popupView(activity, R.id.tv_diff_download_message);
        return v == null ? null : ((android.widget.TextView) v).getText().toString();
    }

    static boolean dialogSays(MainActivity activity, String message) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() && message.equals(shadowOf(d).getMessage().toString());
    }

    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        settle();
    }

    /** A view of a popup window (or any window) of the activity, by id. */
    static View popupView(MainActivity activity, int id) {
        ShadowWindowManagerImpl wm = Shadow.extract(activity.getWindowManager());
        for (View root : wm.getViews()) {
            View v = root.findViewById(id);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    static boolean shown(MainActivity activity, int id) {
        View v = popupView(activity, id);
        return v != null && v.isShown();
    }

    static Fragment top(MainActivity activity) {
        Fragment f = activity.getFragmentManager().findFragmentByTag("TopFragment");
        assertNotNull(f);
        return f;
    }
}

/*
 * Runs the session end to end through MainActivity under Robolectric with StubServer answering:
 * the first screen, auto-login from a stored ticket, the drawer and its notices, login, the
 * version check that can offer an update instead, and logout with and without a network. Its
 * static helpers are shared with the other login tests: start builds the activity and drains the
 * main looper, login fills the fields and clicks, and the waits poll until a screen or a new
 * dialog appears. Tests read AppConfig for the ticket and user and query the stub's ticket check
 * directly to see whether a ticket still lives.
 */
package jp.co.calvadex.datalinepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.crittercism.app.Crittercism;
import com.flurry.android.FlurryAgent;

import jp.co.calvadex.datalinepro.notice.NoticeManager;
import stub.StubServer;

/**
 * The session through MainActivity against the stub server: start and auto-login, the drawer
 * with the notices, log in, the version check before it, and log out.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Before
    public void setUp() {
        // deviceId must run before any login so that the request carries a udid.
        StubServer.start();
        deviceId();
        // NoticeManager keeps its posts in memory for the process; each test starts a new one
        NoticeManager.getInstance().clearPosts();
    }

    /** A device has an ANDROID_ID, which LoginManager sends as udid; Robolectric has none. */
    static void deviceId() {
        // Written into Robolectric's secure settings through the content resolver; the same fixed
        // value serves every test.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    }

    static MainActivity start() {
        // setup runs the activity through create, start and resume; idling the main looper then
        // runs the fragment transactions and other work it posted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static String current(MainActivity activity) {
        Fragment f = activity.getFragmentManager().findFragmentById(R.id.fragment_container);
        // Names the fragment in the container by its simple class name, or null before any is
        // added; tests compare it with strings such as LoginFragment.
        return f == null ? null : f.getClass().getSimpleName();
    }

    static void waitForScreen(MainActivity activity, String name) {
        AppTestSupport.waitFor(name, () -> name.equals(current(activity)), 10000);
    }

    static void login(MainActivity activity, String user, String password) {
        ((EditText) activity.findViewById(R.id.et_input_user)).setText(user);
        ((EditText) activity.findViewById(R.id.et_input_pass)).setText(password);
        // Returns right after the click; callers wait for the screen or the message themselves.
        activity.findViewById(R.id.btn_login_auth).performClick();
    }

    /** Waits for a new alert dialog (not a progress dialog) and returns its message. */
    static String waitForMessage(AlertDialog before) {
        AppTestSupport.waitFor("a message", () -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            // before may be null to accept any dialog; a ProgressDialog is an AlertDialog too, so
            // a spinner is skipped until a real message shows.
            return latest != before && latest.isShowing() && !(latest instanceof ProgressDialog);
        }, 10000);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Frames pass: the drawer's slide runs as drawing would run it (Robolectric draws nothing). */
    static void frames(MainActivity activity) {
        // 30 steps of 20 ms advance the looper clock by 600 ms, and computeScroll after each step
        // moves the drawer's scroller as a drawn frame would.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            activity.mDrawer.computeScroll();
        }
    }

    static String row(MainActivity activity, int position) {
        ListView list = activity.findViewById(R.id.drawer_list);
        // A fresh view from the adapter, with no recycled one, shows the text the adapter binds
        // now.
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    static void clickDrawer(MainActivity activity, String label) {
        ListView list = activity.findViewById(R.id.drawer_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matched on the adapter's item with equals; the position also serves as the item id.
            if (label.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no drawer entry " + label);
    }

    static void settingsRow(MainActivity activity, int position) {
        // The settings screen is found by its tag and the row tapped by position, then the work it
        // posted is run.
        Fragment settings = activity.getFragmentManager().findFragmentByTag("ConfigFragment");
        ((ListView) settings.getView().findViewById(R.id.listview)).performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void up(MainActivity activity) {
        // Robolectric delivers the action bar's Up item as a menu click.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startsOnLoginAndWithAStoredTicketLogsInByItself() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MainActivity first = start();
        assertEquals("LoginFragment", current(first));
        assertTrue(first.findViewById(R.id.btn_login_auth).isShown());

        // Databases and a stored login are set up only after the first start, so the two starts
        // differ only in that state.
        AppTestSupport.installDatabases(context);
        AppTestSupport.storeLogin(context);
        String ticket = AppConfig.getInstance().getTicket();
        MainActivity next = start();
        FragmentManager fm = next.getFragmentManager();
        // Top is the first back-stack entry, laid over the Login fragment, which stays added but
        // hidden.
        assertEquals("TopFragment", fm.getBackStackEntryAt(0).getName());
        assertTrue(fm.findFragmentByTag("LoginFragment").isHidden());
        // no login request: the server would have issued a new ticket
        assertEquals(ticket, AppConfig.getInstance().getTicket());
    }

    @Test
    public void drawerListsNoticesMarksThemReadAndOpensTheOtherScreens() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppTestSupport.installDatabases(context);
        AppTestSupport.storeLogin(context);
        MainActivity activity = start();
        // Waits until the notice fetch has written a notice date.
        AppTestSupport.waitFor("notices", () -> AppConfig.getInstance().getNoticeDate() != -1, 10000);
        activity.onBackPressed(); // the search screen Top opens after login
        waitForScreen(activity, "TopFragment");

        TextView badge = activity.getActionBar().getCustomView().findViewById(R.id.tv_badge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The badge counts the stub's three unread notices; the drawer's first row is the newest
        // notice with its unread marker, and the list holds 7 entries.
        assertEquals("3", badge.getText().toString());
        assertEquals("● お知らせ: 年末年始のデータ更新について", row(activity, 0));
        assertEquals("ブックマーク", row(activity, 3));
        assertEquals(7, ((ListView) activity.findViewById(R.id.drawer_list)).getAdapter().getCount());

        // Tapping the badge opens the drawer and marks the notices read, so the first row loses
        // its marker.
        badge.performClick();
        frames(activity);
        assertTrue(activity.mDrawer.isDrawerOpen(Gravity.START));
        assertTrue(AppConfig.getInstance().getIsNoticeRead());
        assertEquals("お知らせ: 年末年始のデータ更新について", row(activity, 0));
        activity.onBackPressed(); // closes the drawer only
        frames(activity);
        assertFalse(activity.mDrawer.isDrawerOpen(Gravity.START));
        assertEquals("TopFragment", current(activity));
        // read notices leave the badge, which now counts nothing
        assertEquals(View.INVISIBLE, activity.getActionBar().getCustomView().findViewById(R.id.tv_badge).getVisibility());

        // a left-to-right swipe on Top opens it too
        View button = activity.findViewById(R.id.btn_search);
        // Down at x 5, move to 150, up at 400 within 100 ms: 395 px to the right while y drifts
        // only 5, dispatched on Top's search button.
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 150, 8, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 400, 10, 0));
        frames(activity);
        assertTrue(activity.mDrawer.isDrawerOpen(Gravity.START));

        clickDrawer(activity, "設定");
        assertEquals("ConfigFragment", current(activity));
        // Settings row 0 opens the consent screen; each Up returns one level, back to Top.
        settingsRow(activity, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ConsentFragment", current(activity));
        up(activity);
        assertEquals("ConfigFragment", current(activity));
        up(activity);
        assertEquals("TopFragment", current(activity));
        clickDrawer(activity, "ブックマーク");
        assertEquals("BookmarkFragment", current(activity));
        up(activity);
        clickDrawer(activity, "スピードテスト");
        assertEquals("SpeedTestFragment", current(activity));
        up(activity);
        assertEquals("TopFragment", current(activity));
        activity.onBackPressed(); // Top keeps the Back key
        assertEquals("TopFragment", current(activity));

        clickDrawer(activity, "データ更新");
        // データ更新 opens a popup window rather than a screen; it is dismissed once its showing is
        // checked.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.dismiss();
    }

    @Test
    public void logsInWithUserAndPasswordAndGoesToTop() throws Exception {
        MainActivity activity = start();
        login(activity, AppTestSupport.USER, AppTestSupport.PASSWORD);
        waitForScreen(activity, "TopFragment");

        AppConfig config = AppConfig.getInstance();
        String ticket = config.getTicket();
        // The stub's ticket check, called directly, still returns the ticket the login stored.
        assertTrue(AppTestSupport.post("https://api.service.example/dlpapi/webapp/checkTicketApi.php",
                "ticketId=" + ticket + "&udid=x").contains("<ticket_id>" + ticket + "</ticket_id>"));
        assertEquals(AppTestSupport.USER, config.getUser());
        assertEquals(AppTestSupport.PASSWORD, config.getPassword());
        // The user id is also handed to FlurryAgent and Crittercism.
        assertEquals(AppTestSupport.USER, FlurryAgent.getUserId());
        assertEquals(AppTestSupport.USER, Crittercism.getUsername());
    }

    @Test
    public void aNewerVersionOffersTheUpdateInsteadOfLoggingIn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // An installed version of 0.9.0, older than the one the server reports, makes the version
        // check offer the update instead of logging in.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .versionName = "0.9.0";
        MainActivity activity = start();
        login(activity, AppTestSupport.USER, AppTestSupport.PASSWORD);
        // With null, any showing alert counts, since no dialog was shown before.
        assertEquals("最新のアプリがあります。\n更新してもよろしいですか？", waitForMessage(null));

        // Accepting opens the store page through an ACTION_VIEW intent; no ticket is stored and
        // the app stays on Login.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=jp.co.calvadex.GooUCSearch", market.getDataString());
        assertNull(AppConfig.getInstance().getTicket());
        assertEquals("LoginFragment", current(activity));
    }

    @Test
    public void logsOutFromSettingsBackToLogin() throws Exception {
        // With a login stored before the start, the app opens on Top by itself.
        AppTestSupport.storeLogin(RuntimeEnvironment.getApplication());
        String ticket = AppConfig.getInstance().getTicket();
        MainActivity activity = start();
        assertEquals("TopFragment", current(activity));
        clickDrawer(activity, "設定");
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // Settings row 6 asks to confirm the logout.
        settingsRow(activity, 6);
        assertEquals("ログアウトしてもよろしいですか？", waitForMessage(before));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        AppTestSupport.waitFor("Login", () -> "LoginFragment".equals(current(activity))
                && activity.findViewById(R.id.btn_login_auth).isShown(), 10000);
        // The back stack is emptied and the ticket cleared, and the stub now answers error 1 for
        // the old ticket.
        assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());
        assertNull(AppConfig.getInstance().getTicket());
        assertTrue(AppTestSupport.post("https://api.service.example/dlpapi/webapp/checkTicketApi.php",
                "ticketId=" + ticket + "&udid=x").contains("<error_cd>1</error_cd>"));
        // A new start finds no ticket and shows Login.
        assertEquals("LoginFragment", current(start()));
    }

    @Test
    public void logoutWithoutNetworkStillEndsTheSession() throws Exception {
        AppTestSupport.storeLogin(RuntimeEnvironment.getApplication());
        MainActivity activity = start();
        clickDrawer(activity, "設定");
        settingsRow(activity, 6);
        // The network is cut only after the confirmation is shown, so only the logout request
        // fails; the old factory is restored in finally.
        javax.net.ssl.SSLSocketFactory tls = javax.net.ssl.HttpsURLConnection.getDefaultSSLSocketFactory();
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(new LoginTest.NoNetwork());
        try {
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitForScreen(activity, "LoginFragment");
        } finally {
            javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(tls);
        }
        // The ticket is cleared even though the logout request failed.
        assertNull(AppConfig.getInstance().getTicket());
        assertEquals("LoginFragment", current(start()));
    }
}

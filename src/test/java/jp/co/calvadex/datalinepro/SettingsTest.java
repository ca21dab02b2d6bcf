package jp.co.calvadex.datalinepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import stub.StubServer;

/** Settings: terms and copyright, the list layout; the feedback mail. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends TopScreenCase {

    /**
     * Clicks a config row the way a finger would; getChildAt(position) only matches the adapter
     * position while the list is unscrolled and laid out. Idling the main looper runs the fragment
     * transaction the click posts, so callers can check the new screen at once.
     */
    static void row(MainActivity a, int position) {
        ListView lv = (ListView) a.getFragmentManager().findFragmentByTag("ConfigFragment").getView().findViewById(R.id.listview);
        lv.performItemClick(lv.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    String asset(String name) throws Exception {
        // Reads the whole asset as UTF-8 so it can be compared exactly with the text view;
        // try-with-resources closes the stream even when reading fails.
        try (InputStream in = activity.getAssets().open(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    String shownText() {
        return ((TextView) activity.getFragmentManager().findFragmentById(R.id.fragment_container).getView()
                .findViewById(R.id.tv_text)).getText().toString();
    }

    @Test
    public void termsAndCopyrightShowTheirTextsAndUpReturns() throws Exception {
        activity = startOnTop(0);
        drawer(activity, "設定");
        assertEquals("ConfigFragment", current(activity));
        assertEquals(activity.getString(R.string.setting_and_info), activity.getActionBar().getTitle().toString());

        assertFalse(activity.getActionBar().getCustomView().isShown()); // Top's title bar gone

        // Row 0 is the terms of use; the action bar keeps Top's custom view hidden here too.
        row(activity, 0);
        assertEquals("ConsentFragment", current(activity));
        assertEquals(activity.getString(R.string.term_of_use), activity.getActionBar().getTitle().toString());
        assertFalse(activity.getActionBar().getCustomView().isShown());
        assertEquals(asset("consent_proto.txt"), shownText());
        // One up from a text screen returns to the config list, not to Top.
        up(activity);
        assertEquals("ConfigFragment", current(activity));

        row(activity, 1);
        assertEquals("CopyrightFragment", current(activity));
        assertEquals(activity.getString(R.string.copyright), activity.getActionBar().getTitle().toString());
        assertEquals(asset("lisence.txt"), shownText());
        up(activity);
        assertEquals(activity.getString(R.string.setting_and_info), activity.getActionBar().getTitle().toString());
        up(activity);
        assertEquals("TopFragment", current(activity));
    }

    static boolean rowsInDesign(ListView lv, int design) {
        // Design 0 maps to the design1 view and any other value to design2. An empty or not yet
        // laid out list gives false, so it counts as neither design.
        int id = design == 0 ? R.id.design1 : R.id.design2;
        return lv.getChildCount() > 0 && lv.getChildAt(0).findViewById(id).isShown();
    }

    void chooseLayout(int position) {
        // Opens Settings, clicks the layout row, and asserts that only that row carries the on
        // mark; 7 - position names the other layout row, so 3 and 4 are each other's counterpart
        // (7 - 4 = 3, 7 - 3 = 4). Up then returns to the screen the drawer was opened from.
        drawer(activity, "設定");
        row(activity, position);
        ListView rows = (ListView) activity.getFragmentManager().findFragmentByTag("ConfigFragment").getView().findViewById(R.id.listview);
        assertTrue(rows.getChildAt(position).findViewById(R.id.imageview_on).isShown());
        assertFalse(rows.getChildAt(7 - position).findViewById(R.id.imageview_on).isShown());
        up(activity);
    }

    @Test
    public void layoutChoiceShowsOnTopAndBookmarks() throws Exception {
        activity = startOnTop(0);
        // Bookmarks one Prius row so the bookmark list has a row whose design can be checked.
        bookmarkRows(activity, 1);
        // The same ListView reference is checked after each layout change, so these assertions
        // pass only if Top redraws its existing list rather than a new one.
        ListView top = list(activity);
        assertTrue(rowsInDesign(top, 0));

        chooseLayout(4); // レイアウトパターン②
        // Row 4 stores design 1 and row 3 design 0; in design 1 the cellDescription header is
        // hidden, in design 0 it shows.
        assertEquals(1, AppConfig.getInstance().getDesign());
        assertEquals("TopFragment", current(activity));
        assertFalse(activity.findViewById(R.id.cellDescription).isShown());
        assertTrue(rowsInDesign(top, 1));
        drawer(activity, "ブックマーク");
        assertFalse(activity.findViewById(R.id.cellDescription_bookmark).isShown());
        assertTrue(rowsInDesign(bookmarkList(activity), 1));
        // Back to Top before the next chooseLayout, which opens the drawer from there.
        up(activity);

        chooseLayout(3); // レイアウトパターン①
        assertEquals(0, AppConfig.getInstance().getDesign());
        assertTrue(activity.findViewById(R.id.cellDescription).isShown());
        assertTrue(rowsInDesign(top, 0));
        drawer(activity, "ブックマーク");
        assertTrue(activity.findViewById(R.id.cellDescription_bookmark).isShown());
        assertTrue(rowsInDesign(bookmarkList(activity), 0));
    }

    @Test
    public void layoutChangeBeforeAnyDataLeavesTopStanding() throws Exception {
        // Only the login is stored; unlike startOnTop no databases are installed, so Top opens
        // with no rows.
        AppTestSupport.storeLogin(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTestSupport.waitFor("Top", () -> activity.getFragmentManager().findFragmentByTag("TopFragment") != null, 10000);
        ShadowAlertDialog.getLatestAlertDialog().dismiss(); // no data yet: Top offers the download
        // Switching the layout with an empty list must still return to Top and apply design 1's
        // hidden header.
        chooseLayout(4);
        assertEquals("TopFragment", current(activity));
        assertFalse(activity.findViewById(R.id.cellDescription).isShown());
    }

    /** Sends from the Feedback screen and returns the mail intent started, or null. */
    Intent send(String text) {
        ((EditText) activity.findViewById(R.id.edit_detail)).setText(text);
        // The click starts the mail on the main looper; getNextStartedActivity takes the recorded
        // intent off the queue, so each send sees only its own mail, or null when nothing was
        // started.
        activity.findViewById(R.id.feedback_button_bottom).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void feedbackStartsTheMailOrSaysThereIsNoMailer() throws Exception {
        // No login is stored here, so the activity opens on Login, where the feedback button
        // lives.
        StubServer.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btn_feedback).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("FeedbackFragment", current(activity));
        assertEquals(activity.getString(R.string.feedback), activity.getActionBar().getTitle().toString());
        // The app label from the package manager appears both on the form and in the mail's
        // subject and body.
        String label = activity.getPackageManager().getApplicationLabel(activity.getApplicationInfo()).toString();
        View screen = activity.getFragmentManager().findFragmentByTag("FeedbackFragment").getView();
        assertEquals(Build.MODEL, ((TextView) screen.findViewById(R.id.device_name)).getText().toString());
        assertEquals(Build.VERSION.RELEASE, ((TextView) screen.findViewById(R.id.os_ver)).getText().toString());
        assertEquals(label, ((TextView) screen.findViewById(R.id.app_name)).getText().toString());
        assertEquals("1.0.0", ((TextView) screen.findViewById(R.id.app_ver)).getText().toString());
        Spinner topics = (Spinner) screen.findViewById(R.id.topics_spinner);
        assertEquals(4, topics.getCount());
        // Topic index 2 of the four is the one whose text the subject carries after the label.
        topics.setSelection(2);

        // No user stored yet: the body has no UserID line.
        Intent mail = send("検索が遅い");
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@support.example", mail.getDataString());
        assertEquals(label + ":不具合報告", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body is the user's text, three newlines, then Device, Android, App with its version,
        // and Build, each on its own line.
        String device = "\n\n\nDevice:" + Build.MODEL + "\nAndroid:" + Build.VERSION.RELEASE + "\nApp:" + label
                + " 1.0.0\nBuild:1";
        assertEquals("検索が遅い" + device, mail.getStringExtra(Intent.EXTRA_TEXT));

        AppConfig.getInstance().setUser("demo");
        // Once a user is stored, a UserID line follows the device block.
        assertEquals("要望" + device + "\nUserID:demo", send("要望").getStringExtra(Intent.EXTRA_TEXT));

        // No app takes mailto: the toast says so.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertNull(send("届かない"));
        assertEquals("メーラーを起動できません。", ShadowToast.getTextOfLatestToast());

        up(activity);
        // Up from Feedback goes back to Login, where it was opened.
        assertEquals("LoginFragment", current(activity));
        // Cleared so the @After hook gives no location fix to this Login-based activity.
        activity = null;
    }
}

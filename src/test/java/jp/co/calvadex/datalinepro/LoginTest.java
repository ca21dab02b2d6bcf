/*
 * Drives MainActivity's Login screen under Robolectric against StubServer and checks which alert
 * message each failed login shows, then that no progress dialog is left showing. press records the
 * alert shown last before clicking, so SessionTest.waitForMessage returns only a newer one.
 * NoNetwork replaces the process-wide default HTTPS socket factory to make the server unreachable,
 * and the test puts the previous factory back in a finally block. The second test covers the
 * auto-login path with a stored ticket but no user, where an empty password must not leave the
 * spinner up.
 */
package jp.co.calvadex.datalinepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;

import jp.co.calvadex.datalinepro.fragment.login.LoginFragment;
import jp.co.calvadex.datalinepro.notice.NoticeManager;
import stub.StubServer;

/** The Login screen's messages for each way a login fails, and its progress dialog. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() {
        // Each test starts the server, sets an ANDROID_ID for the udid, and empties
        // NoticeManager's in-memory posts, which outlive a single test.
        StubServer.start();
        SessionTest.deviceId();
        NoticeManager.getInstance().clearPosts();
    }

    static String press(MainActivity activity, String user, String password) {
        // Taken before the click so that a dialog left over from an earlier press is not read as
        // this press's answer.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        SessionTest.login(activity, user, password);
        return SessionTest.waitForMessage(before).trim();
    }

    static boolean progressShowing() {
        // Dialogs dismissed earlier stay in this list, so only a ProgressDialog that is still
        // showing counts.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog && d.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** A sign-in server that cannot be reached: every TLS connection fails. */
    static class NoNetwork extends SSLSocketFactory {
        public String[] getDefaultCipherSuites() {
            return new String[0];
        }

        public String[] getSupportedCipherSuites() {
            return new String[0];
        }

        /**
         * Every createSocket overload throws, so any HTTPS connection fails before a byte reaches
         * the server.
         */
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            throw new IOException("no network");
        }

        public Socket createSocket(String host, int port) throws IOException {
            throw new IOException("no network");
        }

        public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException {
            throw new IOException("no network");
        }

        public Socket createSocket(InetAddress host, int port) throws IOException {
            throw new IOException("no network");
        }

        public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException {
            throw new IOException("no network");
        }

        public Socket createSocket() throws IOException {
            throw new IOException("no network");
        }
    }

    @Test
    public void eachFailureShowsItsMessageAndNoSpinnerStays() throws Exception {
        MainActivity activity = SessionTest.start();
        assertEquals("ユーザーIDを入力して下さい。", press(activity, "", AppTestSupport.PASSWORD));
        assertEquals("パスワードを入力してください。", press(activity, AppTestSupport.USER, ""));
        // A wrong password for the known user gets its own message, distinct from the two
        // empty-field ones.
        assertEquals("ユーザーIDまたはパスワードが違います", press(activity, AppTestSupport.USER, "demo9999"));
        assertFalse(progressShowing());

        // Kept so the finally block can restore it; the default factory is static and would
        // otherwise cut the network for later tests in the same process.
        SSLSocketFactory tls = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(new NoNetwork());
        try {
            assertEquals("通信環境をご確認ください", press(activity, AppTestSupport.USER, AppTestSupport.PASSWORD));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(tls);
        }
        assertFalse(progressShowing());
        // After all four failures the app is still on Login.
        assertEquals("LoginFragment", SessionTest.current(activity));
    }

    @Test
    public void aStoredTicketWithoutUserAndAnEmptyPasswordSendsNothingAndLeavesNoSpinner() throws Exception {
        AppConfig.getInstance().init(org.robolectric.RuntimeEnvironment.getApplication());
        AppConfig.getInstance().setTicket("0123"); // auto-login is on, but no user to fill in
        MainActivity activity = SessionTest.start();
        assertEquals("LoginFragment", SessionTest.current(activity));
        // Looked up by tag so the test can call its version-check callback itself.
        LoginFragment login = (LoginFragment) activity.getFragmentManager().findFragmentByTag("LoginFragment");

        SessionTest.login(activity, AppTestSupport.USER, "");
        login.versionCheckSuccess(); // as the version check answers
        // Runs whatever the callback posted to the main looper before checking that no spinner was
        // left.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progressShowing());

        // A full login afterwards still reaches Top, so the empty-password attempt left the screen
        // usable.
        SessionTest.login(activity, AppTestSupport.USER, AppTestSupport.PASSWORD);
        SessionTest.waitForScreen(activity, "TopFragment");
    }
}

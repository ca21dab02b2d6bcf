package jp.co.calvadex.datalinepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.calvadex.datalinepro.login.LoginManager;
import stub.StubServer;

/**
 * LoginManager against the stub's sign-in: what error_cd and ticket_id of the login, logout and
 * ticket-check answers do to the stored ticket and user, and which listener call they give.
 * Answers the stub never sends are handed to the parser directly.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginManagerTest implements LoginManager.LoginListener, LoginManager.LogoutListener,
        LoginManager.CheckTicketListener {

    private final LoginManager manager = LoginManager.getInstance();
    private final AppConfig config = AppConfig.getInstance();
    private volatile String result;

    @Before
    public void setUp() {
        StubServer.start();
        SessionTest.deviceId();
        config.init(RuntimeEnvironment.getApplication());
        manager.init(RuntimeEnvironment.getApplication());
        manager.setLoginListener(this);
        manager.setLogoutListener(this);
        manager.setCheckTicketListener(this);
    }

    public void onLoginSuccess() {
        result = "login ok";
    }

    public void onLoginError(int errorCode) {
        result = "login error " + errorCode;
    }

    public void onLogoutSuccess() {
        result = "logout ok";
    }

    public void onLogoutError(int errorCode) {
        result = "logout error " + errorCode;
    }

    public void onCheckTicketSuccess(LoginManager loginManager) {
        result = "ticket ok";
    }

    public void onCheckTicketError(int errorCode) {
        result = "ticket error " + errorCode;
    }

    private String await(Runnable call) {
        result = null;
        call.run();
        AppTestSupport.waitFor("an answer", () -> result != null, 10000);
        return result;
    }

    private String parse(String method, String xml) throws Exception {
        Method m = LoginManager.class.getDeclaredMethod(method, String.class);
        m.setAccessible(true);
        result = null;
        m.invoke(manager, xml);
        return result;
    }

    @Test
    public void loginStoresTheTicketOnlyForErrorZeroWithATicket() throws Exception {
        // a listed account gets a ticket, a wrong password error 1
        assertEquals("login ok", await(() -> manager.login("test", "test1234")));
        String ticket = config.getTicket();
        assertEquals(32, ticket.length());
        assertEquals("login error 1", await(() -> manager.login("test", "wrong")));
        assertEquals("login error 1", await(() -> manager.login("nobody", "test1234")));
        assertEquals(ticket, config.getTicket());

        assertEquals("login error 0", parse("parseLoginResponse", "<root><error_cd>0</error_cd></root>"));
        assertEquals("login ok", parse("parseLoginResponse",
                "<root><error_cd></error_cd><ticket_id>abc</ticket_id></root>"));
        assertEquals("abc", config.getTicket());
    }

    @Test
    public void logoutAndTicketCheckKeepOrDropTheTicketAndUser() throws Exception {
        assertEquals("login ok", await(() -> manager.login("demo", "demo1234")));
        String ticket = config.getTicket();
        config.setUser("demo");
        assertEquals("ticket ok", await(() -> manager.checkTicket()));
        assertEquals(ticket, config.getTicket());
        // error 0 without a ticket_id is a success and keeps the stored ticket
        assertEquals("ticket ok", parse("parseTicketResponse", "<root><error_cd>0</error_cd></root>"));
        assertEquals(ticket, config.getTicket());

        assertEquals("logout ok", await(() -> manager.logout()));
        assertNull(config.getTicket());
        assertNull(config.getUser());

        // the ended ticket: the check fails and drops ticket and user
        config.setTicket(ticket);
        config.setUser("demo");
        assertEquals("ticket error 1", await(() -> manager.checkTicket()));
        assertNull(config.getTicket());
        assertNull(config.getUser());

        // a refused logout drops only the ticket; with no ticket nothing is sent
        config.setTicket(ticket);
        config.setUser("demo");
        assertEquals("logout error 1", await(() -> manager.logout()));
        assertNull(config.getTicket());
        assertNotNull(config.getUser());
        assertEquals("logout error -1", await(() -> manager.logout()));
    }
}

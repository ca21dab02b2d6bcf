/*
 * Sends login, logout and ticket-check requests as form POSTs through a Volley queue, reads the
 * XML reply for error_cd and ticket_id, and reports the result to the one listener registered for
 * that operation. The session ticket is kept in AppConfig: a successful login stores it, logout
 * and a failed check remove it, and a check may replace it. init(Context) must run before any
 * request, because the queue, the device ID lookup and the AppConfig calls all use the context it
 * stores. Setting a listener replaces the previous one.
 */
package jp.co.calvadex.datalinepro.login;

import android.content.Context;
import android.provider.Settings;
import android.util.Xml;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import jp.co.calvadex.datalinepro.AppConfig;
import jp.co.calvadex.datalinepro.util.LogUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

// ログイン、ログアウト を管理するシングルトンクラス
public class LoginManager {
    /**
     * Created when the class loads, so the null branch in getInstance is only a fallback.
     */
    private static LoginManager sInstance = new LoginManager();
    /**
     * Null until init; used for the ANDROID_ID lookup in each request body and passed to
     * AppConfig.init before each AppConfig access.
     */
    private Context mContext;
    /**
     * Created by init; login, logout and checkTicket add to it directly, so calling them before
     * init throws a NullPointerException.
     */
    private RequestQueue mQueue;
    private LoginListener mLoginListener = null;
    private LogoutListener mLogoutListener = null;
    private CheckTicketListener mCheckTicketListener = null;

    /**
     * Public flag that this class only ever sets to false, in deleteTicket.
     */
    public boolean autoLogin;
    public int resultCode;

    private LoginManager() {

    }

    // インスタンス取得
    public static LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }

        return sInstance;
    }

    // 初期化
    public void init(Context context) {
        mContext = context;
        mQueue = Volley.newRequestQueue(mContext);
    }

    // ログイン結果リスナーのセット
    public void setLoginListener(LoginListener loginListener) {
        mLoginListener = loginListener;
    }

    /**
     * errorCode is -1 for a network failure or an unparsable reply; otherwise it is the server's
     * error_cd, which can be 0 when the reply carries no ticket.
     */
    public interface LoginListener {
        public void onLoginSuccess();

        public void onLoginError(int errorCode);
    }

    // ログイン API
    public void login(final String userId, final String password) {
        String url = "https://api.service.example/dlpapi/webapp/loginApi.php";

        LogUtil.d("minami", "url=" + url);
        // Volley form-encodes the getParams map as the POST body. A reply goes to
        // parseLoginResponse; a network or HTTP failure only reports -1 and leaves the stored
        // ticket alone.
        StringRequest req = new StringRequest(StringRequest.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        parseLoginResponse(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.d("minami", "error=" + error);
                if (mLoginListener != null) {
                    mLoginListener.onLoginError(-1);
                }
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("userId", userId);
                params.put("password", password);

                // udid
                String udid = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
                // The device's ANDROID_ID goes out as udid with every request this class sends; it
                // reads mContext, so init must have run.
                params.put("udid", udid);

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // Matches the form encoding that Volley applies to the getParams body.
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };
        // Asynchronous: the listener is called later, on Volley's delivery thread (the main thread
        // by default).
        mQueue.add(req);
    }

    // ログイン API. レスポンスの解析
    private void parseLoginResponse(String response) {
        // Starts at 0, so a reply with no error_cd element counts as no error.
        int errorCd = 0;
        String ticketId = null;

        // パーサーの準備
        XmlPullParser xmlPullParser = Xml.newPullParser();
        try {
            // A failure here is only printed and parsing goes on; any exception the loop then
            // throws is caught below.
            xmlPullParser.setInput(new StringReader(response));
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        // XML 解析
        try {
            boolean isErrorCd = false;
            boolean isTicketId = false;
            int eventType = xmlPullParser.getEventType();
            // The flags record whether the parser is inside error_cd or ticket_id, so a TEXT event
            // is used only when one of them is open; for example <r><error_cd>3</error_cd></r>
            // gives errorCd 3, and text anywhere else is ignored.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        String name = xmlPullParser.getName();
                        if (name.equals("error_cd")) {
                            isErrorCd = true;
                        } else if (name.equals("ticket_id")) {
                            isTicketId = true;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        name = xmlPullParser.getName();
                        if (name.equals("error_cd")) {
                            isErrorCd = false;
                        } else if (name.equals("ticket_id")) {
                            isTicketId = false;
                        }
                        break;
                    case XmlPullParser.TEXT:
                        // Trimming lets "\n 0 \n" parse as 0; whitespace-only text becomes empty
                        // and resets errorCd to 0.
                        String text = xmlPullParser.getText().trim();
                        if (isErrorCd) {
                            if (text == null || text.length() == 0) {
                                errorCd = 0;
                            } else {
                                // Non-numeric text throws NumberFormatException, which ends up as
                                // errorCd -1.
                                errorCd = Integer.parseInt(text);
                            }
                        } else if (isTicketId) {
                            ticketId = text;
                        }
                        break;
                    default:
                        break;
                }

                eventType = xmlPullParser.next();
            }
        } catch (Exception e) {
            // Any parse failure reuses -1, the same code as a network failure, so the listener
            // cannot tell them apart.
            errorCd = -1;
        }

        // Both conditions are needed: error_cd 0 with an empty or missing ticket_id goes to
        // onLoginError(0). The ticket is stored before the listener check, so it is saved even
        // when no listener is set.
        if (errorCd == 0 && ticketId != null && ticketId.length() > 0) {
            // ログイン成功
            AppConfig.getInstance().setTicket(ticketId);

            if (mLoginListener != null) {
                mLoginListener.onLoginSuccess();
            }
        } else {
            // ログイン失敗 (その他の場合も全部これ）
            if (mLoginListener != null) {
                mLoginListener.onLoginError(errorCd);
            }
        }
    }

    /**
     * errorCode is -1 when no ticket is stored, on a network failure or on an unparsable reply,
     * otherwise the server's error_cd.
     */
    public interface LogoutListener {
        public void onLogoutSuccess();

        public void onLogoutError(int errorCode);
    }

    // ログアウトリスナーのセット
    public void setLogoutListener(LogoutListener logoutListener) {
        mLogoutListener = logoutListener;
    }

    // ログアウト API
    public void logout() {
        String url = "https://api.service.example/dlpapi/webapp/logoutApi.php";

        String ticketId = AppConfig.getInstance().getTicket();
        // Without a stored ticket no request is sent and -1 is reported straight away.
        if (ticketId == null || ticketId.length() == 0) {
            // チケット無しはエラーとして処理
            if (mLogoutListener != null) {
                mLogoutListener.onLogoutError(-1);
            }
            return;
        }

        LogUtil.d("minami", "url=" + url);
        StringRequest req = new StringRequest(StringRequest.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        parseLogoutResponse(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.d("minami", "error=" + error);
                // The ticket is deleted only when a listener is set; with none, a failed request
                // leaves it stored.
                if (mLogoutListener != null) {
                    // 通信できなくても、失敗の応答と同じくログアウトしているようにみせる
                    deleteTicket();
                    mLogoutListener.onLogoutError(-1);
                }
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // チケット
                String ticketId = AppConfig.getInstance().getTicket();

                // The ticket is read again from AppConfig when Volley builds the body, not taken
                // from the check above.
                Map<String, String> params = new HashMap<>();
                // チケットはエンコードせずにそのまま送信
                params.put("ticketId", ticketId);

                // udid
                String udid = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
                params.put("udid", udid);

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };
        mQueue.add(req);
    }

    // ログアウト API. レスポンスの解析
    private void parseLogoutResponse(String response) {
        int errorCd = 0;

        // パーサーの準備
        XmlPullParser xmlPullParser = Xml.newPullParser();
        try {
            xmlPullParser.setInput(new StringReader(response));
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        // XML 解析
        try {
            boolean isErrorCd = false;
            int eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if (xmlPullParser.getName().equals("error_cd")) {
                            isErrorCd = true;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (xmlPullParser.getName().equals("error_cd")) {
                            isErrorCd = false;
                        }
                        break;
                    case XmlPullParser.TEXT:
                        String text = xmlPullParser.getText().trim();
                        if (isErrorCd) {
                            if (text == null || text.length() == 0) {
                                errorCd = 0;
                            } else {
                                errorCd = Integer.parseInt(text);
                            }
                        }
                        break;
                    default:
                        break;
                }

                eventType = xmlPullParser.next();
            }
        } catch (Exception e) {
            errorCd = -1;
        }

        // An empty reply with no error_cd also counts as success. Success removes both ticket and
        // user name; failure removes only the ticket. Both happen only when a listener is set.
        if (errorCd == 0) {
            // ログアウト成功
            if (mLogoutListener != null) {
                deleteTicket();
                deleteUserName();
                mLogoutListener.onLogoutSuccess();
            }
        } else {
            // ログアウト失敗. チケットのみ削除する
            if (mLogoutListener != null) {
                // ログアウトしているようにみせる
                deleteTicket();
                mLogoutListener.onLogoutError(errorCd);
            }
        }
    }

    /**
     * onCheckTicketSuccess receives this manager after a parsed reply, or null after a network
     * failure.
     */
    public interface CheckTicketListener {
        public void onCheckTicketSuccess(LoginManager loginManager);

        public void onCheckTicketError(int errorCode);
    }

    // チケットチェックリスナーのセット
    public void setCheckTicketListener(CheckTicketListener checkTicketListener) {
        mCheckTicketListener = checkTicketListener;
    }

    // チケットチェック API
    public void checkTicket() {
        String url = "https://api.service.example/dlpapi/webapp/checkTicketApi.php";

        LogUtil.d("minami", "url=" + url);
        StringRequest req = new StringRequest(StringRequest.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        parseTicketResponse(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.d("minami", "error=" + error);
                if (mCheckTicketListener != null) {
                    // A network failure is reported through the success callback with null, and
                    // the stored ticket is kept.
                    mCheckTicketListener.onCheckTicketSuccess(null);
                }
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // Sent without checking that a ticket is stored, unlike logout.
                params.put("ticketId", AppConfig.getInstance().getTicket());

                // udid
                String udid = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
                params.put("udid", udid);

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };
        mQueue.add(req);
    }

    // チケットチェック API. レスポンスの解析
    private void parseTicketResponse(String response) {
        // Parse exceptions are swallowed below, so errorCd and ticketId keep whatever was read
        // before the failure.
        int errorCd = 0;
        String ticketId = null;

        // パーサーの準備
        XmlPullParser xmlPullParser = Xml.newPullParser();
        try {
            xmlPullParser.setInput(new StringReader(response));
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        // XML 解析
        try {
            boolean isErrorCd = false;
            boolean isTicketId = false;
            int eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        String name = xmlPullParser.getName();
                        if (name.equals("error_cd")) {
                            isErrorCd = true;
                        } else if (name.equals("ticket_id")) {
                            isTicketId = true;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        name = xmlPullParser.getName();
                        if (name.equals("error_cd")) {
                            isErrorCd = false;
                        } else if (name.equals("ticket_id")) {
                            isTicketId = false;
                        }
                        break;
                    case XmlPullParser.TEXT:
                        String text = xmlPullParser.getText().trim();
                        if (isErrorCd) {
                            if (text == null || text.length() == 0) {
                                errorCd = 0;
                            } else {
                                errorCd = Integer.parseInt(text);
                            }
                        } else if (isTicketId) {
                            ticketId = text;
                        }
                        break;
                    default:
                        break;
                }

                eventType = xmlPullParser.next();
            }
        } catch (Exception e) {
        }

        LogUtil.d("aida", String.format("errorCd=%d, hasTicket=%b", errorCd, ticketId != null));
        // Only an error together with no ticket_id counts as failure. For example error_cd 5 with
        // ticket_id "abc" is success and stores "abc"; error_cd 0 without ticket_id is success and
        // leaves the stored ticket unchanged.
        if (errorCd != 0 && ticketId == null) {
            // エラーかつチケット無し
            if (mCheckTicketListener != null) {
                // Clearing happens only when a listener is set; otherwise the reply has no effect.
                deleteTicket();
                deleteUserName();
                mCheckTicketListener.onCheckTicketError(errorCd);
            }
        } else {
            // それ以外: 正常扱い
            if (mCheckTicketListener != null) {
                if (ticketId != null) {
                    updateTicket(ticketId);
                }
                mCheckTicketListener.onCheckTicketSuccess(this);
            }
        }
    }

    /**
     * Public so callers can clear the saved user; AppConfig is initialised with mContext first, as
     * in the other helpers.
     */
    public void deleteUserName() {
        AppConfig.getInstance().init(mContext);
        AppConfig.getInstance().deleteUser();
    }

    public void updateTicket(String ticket) {
        AppConfig.getInstance().init(mContext);

        AppConfig.getInstance().setTicket(ticket);
    }

    /**
     * Goes through getInstance, which returns this same singleton, to clear autoLogin before the
     * stored ticket is removed.
     */
    public void deleteTicket() {
        LoginManager.getInstance().init(mContext);
        LoginManager.getInstance().autoLogin = false;

        AppConfig.getInstance().init(mContext);

        AppConfig.getInstance().deleteTicket();
    }
}

/*
 * Asks a server whether the installed app version is current and reports the result through a
 * two-method listener. doCheck posts the form field smartphone_type=2 on a Volley queue.
 * parseResponse reads the error_cd and version values from the XML reply. It yields true only when
 * the error code is 0 and the version text equals this package's versionName. A network or HTTP
 * error also reports success, so versionCheckError comes only from a reply whose content does not
 * match.
 */
package jp.co.calvadex.datalinepro.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Xml;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VersionChecker {
    public interface VersionCheckerListener {
        void versionCheckSuccess();
        void versionCheckError();
    }

    /**
     * Every call uses the app's one RequestQueue. Callbacks are delivered on the main thread.
     */
    public static void doCheck(final Context context, final VersionCheckerListener listener) {
        RequestQueue queue = VolleyHelper.getInstance(context).getRequestQueue();
        String url = "http://api.example/dlpapi/webapp/appVersionApi.php";
        LogUtil.d("minami", "url=" + url);
        // An anonymous subclass supplies the POST form parameters and the request headers.
        StringRequest req = new StringRequest(
                Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // バージョンチェックを行う
                        Boolean ret = parseResponse(context, response);
                        // parseResponse always returns a non-null Boolean, because status starts
                        // as false, so unboxing here cannot fail.
                        if (ret) {
                            listener.versionCheckSuccess();
                        }
                        else {
                            listener.versionCheckError();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtil.d("minami", "version check error=" + error);
                        // Transport failures count as success, so an unreachable server never
                        // stops the caller.
                        listener.versionCheckSuccess();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // Sent as a form-encoded POST body.
                params.put("smartphone_type", "2");
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };

        queue.add(req);
    }

    /**
     * レスポンスXMLからerror_cdとversionを読み取り、
     * エラーなしかつバージョンがこのアプリと一致する場合はtrueを返す
     */
    private static Boolean parseResponse(Context context, String response) {
        // Defaults apply when a tag is absent. A reply without error_cd counts as no error, but a
        // missing version makes the check fail.
        int errorCd = 0;
        String versionText = "";
        XmlPullParser xmlPullParser = Xml.newPullParser();
        try {
            xmlPullParser.setInput(new StringReader(response));
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        try {
            boolean isErrorCd = false;
            boolean isVersion = false;
            // Walks parser events until END_DOCUMENT. The two flags mark whether the current text
            // lies inside error_cd or inside version.
            for (int eventType = xmlPullParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xmlPullParser.next()) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                    case XmlPullParser.END_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG: {
                        String tagName = xmlPullParser.getName();
                        if (tagName.equals("error_cd"))
                            isErrorCd = true;
                        else if (tagName.equals("version"))
                            isVersion = true;
                        break;
                    }
                    case XmlPullParser.END_TAG: {
                        String tagName = xmlPullParser.getName();
                        if (tagName.equals("error_cd"))
                            isErrorCd = false;
                        else if (tagName.equals("version"))
                            isVersion = false;
                        break;
                    }
                    case XmlPullParser.TEXT: {
                        // Trimmed so that padded content parses. For example, " 0 " inside
                        // error_cd becomes 0. Non-numeric error_cd text throws
                        // NumberFormatException. The catch below swallows it, leaving the values
                        // read so far.
                        String text = xmlPullParser.getText().trim();

                        if (isErrorCd) {
                            if (text == null || text.length() == 0)
                                errorCd = 0;
                            else
                                errorCd = Integer.parseInt(text);
                        }
                        else if (isVersion) {
                            // When version appears more than once, the last non-empty text wins.
                            if (text != null && text.length() > 0)
                                versionText = text;
                        }

                        break;
                    }
                }
            }
        }
        catch (Exception e) {

        }

        LogUtil.d("minami", "errorCd=" + errorCd);
        LogUtil.d("minami", "versionText=" + versionText);

        Boolean status = false;
        // Both conditions are required: no error code and a non-empty version.
        if (errorCd == 0 && versionText.length() > 0) {
            String thisAppVer;
            PackageManager pm = context.getPackageManager();
            try {
                // The comparison is an exact string match, so "1.2" does not match "1.2.0". If
                // versionName is null, the exception is caught and the result stays false.
                PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
                thisAppVer = pi.versionName;

                if (thisAppVer.equals(versionText)){
                    status = true;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

        }

        return status;
    }

}

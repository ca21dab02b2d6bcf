/*
 * Lazily creates one process-wide Volley request queue on the first call and returns the same
 * queue to every later caller.
 */
package jp.co.calvadex.datalinepro.util;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * アプリ全体で共有する Volley のリクエストキュー
 */
public class VolleyHelper {

    private static VolleyHelper mInstance;

    private final RequestQueue mRequestQueue;

    private VolleyHelper(Context context) {
        // The application context, so the queue does not keep an activity alive.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized VolleyHelper getInstance(Context context) {
        // Synchronized, so two threads cannot both create a queue, and the context of any later
        // call is ignored.
        if (mInstance == null) {
            mInstance = new VolleyHelper(context);
        }
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }
}

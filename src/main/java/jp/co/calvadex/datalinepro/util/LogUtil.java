/*
 * Debug logging that a global flag can switch off at run time.
 */
package jp.co.calvadex.datalinepro.util;

import android.util.Log;

/**
 * デバッグログ出力
 */
public class LogUtil {

    /** false にするとログを出さない */
    public static boolean DEBUG = true;

    public static void d(String tag, String msg) {
        if (DEBUG) {
            // valueOf passes a null message on as the text "null".
            Log.d(tag, String.valueOf(msg));
        }
    }
}

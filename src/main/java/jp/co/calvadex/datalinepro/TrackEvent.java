/*
 * Sends analytics events to Flurry by name, with or without a map of string parameters.
 */
package jp.co.calvadex.datalinepro;

import java.util.Map;

import com.flurry.android.FlurryAgent;

/**
 * 解析用イベントの送信
 */
public class TrackEvent {

    public static void trackEvent(String eventName) {
        FlurryAgent.logEvent(eventName);
    }

    public static void trackEvent(String eventName, Map<String, String> params) {
        FlurryAgent.logEvent(eventName, params);
    }
}

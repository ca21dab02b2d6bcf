/*
 * Stand-in for the Flurry analytics SDK, which is not served by any package registry.
 * It keeps only the members the app calls and records what it is given, in memory.
 */
package com.flurry.android;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {

    private static String sUserId;
    private static final List<String> sEvents = new ArrayList<String>();

    public static void setUserId(String userId) {
        sUserId = userId;
    }

    public static String getUserId() {
        return sUserId;
    }

    public static synchronized void logEvent(String eventName) {
        sEvents.add(eventName);
    }

    public static synchronized void logEvent(String eventName, Map<String, String> params) {
        sEvents.add(eventName + (params == null ? "" : params.toString()));
    }

    public static synchronized List<String> getEvents() {
        return new ArrayList<String>(sEvents);
    }
}

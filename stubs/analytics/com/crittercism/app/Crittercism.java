/*
 * Stand-in for the Crittercism crash-reporting SDK, which is not served by any package registry.
 * It keeps only the member the app calls.
 */
package com.crittercism.app;

public final class Crittercism {

    private static String sUsername;

    public static void setUsername(String username) {
        sUsername = username;
    }

    public static String getUsername() {
        return sUsername;
    }
}

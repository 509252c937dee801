// Stand-in for SafeDK's Logger (injected by AppLovin's Ad Review plugin, not served here): d() does nothing.
package com.safedk.android.utils;

public class Logger {
    public static void d(String message) {
    }
}

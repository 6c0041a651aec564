/*
 * Thin static wrappers over android.util.Log for debug and error messages, with tags taken from
 * class names.
 */
package com.obvavia.hartfordmarathon.k;

import android.util.Log;

/** The app's logging, over android.util.Log. */
public final class Logger {

    private Logger() {
    }

    public static String tagFor(Class<?> type) {
        // AppSettings.class gives the tag AppSettings.
        return type.getSimpleName();
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}

/*
 * Stand-in for the maker's utility library (com.rd.lib.utils): logging goes to
 * android.util.Log.
 */
package com.rd.lib.utils;

import android.util.Log;

public final class LogUtil {

    private LogUtil() {
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }
}

/*
 * Static helpers that send debug messages, and errors with their stack traces, to logcat under one
 * fixed tag.
 */
package com.rd.recorder.log;

import android.util.Log;

/**
 * 录制日志
 */
public final class RecorderLog {

    private static final String TAG = "RecorderLog";

    private RecorderLog() {
    }

    public static void writeLog(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void writeThrowable(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }
}

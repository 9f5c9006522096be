/*
 * Passes SIP-layer messages straight to android.util.Log at verbose, debug and error level;
 * error() also logs the throwable's stack trace.
 */
package com.normetix.utils;

/**
 * Log of the SIP layer, written to the Android log.
 */
public final class SipLog {

    private SipLog() {
    }

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
    }
}

/*
 * Forwards debug messages with a throwable to android.util.Log under the caller's tag.
 */
package com.normetix.utils;

/**
 * Writes to the Android log.
 */
public final class Log {

    private Log() {
    }

    public static void d(String tag, String msg, Throwable tr) {
        android.util.Log.d(tag, msg, tr);
    }
}

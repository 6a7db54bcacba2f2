/*
 * Forwards info messages to Android's logcat under the caller's tag.
 */
package com.zalvovan;

public final class Log {
    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }
}

/*
 * Thin wrapper over Log.d; log and d write the same debug line.
 */
package util;

import android.util.Log;

/**
 * 日志输出
 */
public final class Logger {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void log(String tag, String msg) {
        d(tag, msg);
    }
}

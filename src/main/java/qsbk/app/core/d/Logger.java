/*
 * Writes to Android's log under the tag "remix" or a given tag; debug lines go out only while
 * LOGGABLE is true, and error lines always go out.
 */
package qsbk.app.core.d;

import android.util.Log;

/**
 * Logger; debug lines only while LOGGABLE.
 */
public class Logger {

    private static final String TAG = "remix";

    public static boolean LOGGABLE = false;

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (LOGGABLE) {
            // String.valueOf writes a null message as the text "null".
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }
}

/*
 * Stand-in for the statistics SDK (statsdk.i), which no registry serves. There is no statistics
 * server here: in debug mode the events go to the log.
 */
package com.qiushibaike.statsdk;

import android.content.Context;
import android.util.Log;

public class i {

    private static boolean sDebug;

    public static void init(String appKey, Context context) {
    }

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static void setAppInfo(String version, String channel, String deviceId) {
    }

    public static void onEvent(Context context, String event, String label) {
        if (sDebug) {
            Log.d("statsdk", event + "/" + label);
        }
    }

    public static void onEvent(Context context, String event, String label, String... values) {
        if (sDebug) {
            Log.d("statsdk", event + "/" + label + "/" + String.join("/", values));
        }
    }

    public static void onEventDuration(Context context, String event, String label, long duration, String... values) {
        if (sDebug) {
            Log.d("statsdk", event + "/" + label + "/" + duration + "ms/" + String.join("/", values));
        }
    }

    /** Events are not held back here, so there is nothing to send at once. */
    public static void forceReport(Context context) {
    }
}

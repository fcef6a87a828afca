/*
 * Stand-in for the MIUI push SDK's logger hook (com.xiaomi.mipush.sdk), which no registry serves.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class b {

    private static com.xiaomi.channel.commonutils.b.a sLogger;

    public static void setLogger(Context context, com.xiaomi.channel.commonutils.b.a logger) {
        sLogger = logger;
    }
}

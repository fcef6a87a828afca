/*
 * Stand-in for the MIUI push SDK's client (com.xiaomi.mipush.sdk), which no registry serves. MIUI
 * push is only used on MIUI, which this host is not.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class e {

    public static boolean shouldUseMIUIPush(Context context) {
        return false;
    }

    public static void registerPush(Context context, String appId, String appKey) {
    }
}

/*
 * Stand-in for the ixintui push SDK (com.ixintui.pushsdk), which no registry serves. Registration
 * only records the app here; the push issue makes it deliver a token.
 */
package com.ixintui.pushsdk;

import android.content.Context;

public class PushSdkApi {

    public static void register(Context context, int appId, String channel, String appVersion) {
    }
}

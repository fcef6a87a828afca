/* Stand-in for the WeChat SDK's entry point (com.tencent.mm.sdk), which no registry serves. */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {
    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI(context, appId);
    }
}

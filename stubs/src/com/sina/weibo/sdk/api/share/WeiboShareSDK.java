/* Stand-in for the Weibo SDK's entry point (com.sina.weibo.sdk), which no registry serves. */
package com.sina.weibo.sdk.api.share;

import android.content.Context;

public class WeiboShareSDK {
    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new IWeiboShareAPI(appKey);
    }
}

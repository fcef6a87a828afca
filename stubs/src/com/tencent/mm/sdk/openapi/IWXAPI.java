/*
 * Stand-in for the WeChat SDK's API (com.tencent.mm.sdk), which no registry serves. WeChat is
 * installed when its package is; sendReq hands the message to it in an intent (WeChat answers
 * only to a wxapi screen of the app, which it has none of).
 */
package com.tencent.mm.sdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public class IWXAPI {
    public static final String WECHAT_PACKAGE = "com.tencent.mm";

    private final Context mContext;
    private final String mAppId;

    IWXAPI(Context context, String appId) {
        mContext = context;
        mAppId = appId;
    }

    public boolean registerApp(String appId) {
        return true;
    }

    public boolean isWXAppInstalled() {
        try {
            mContext.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean sendReq(SendMessageToWX.Req req) {
        Bundle message = new Bundle();
        req.message.mediaObject.serialize(message);
        Intent intent = new Intent().setClassName(WECHAT_PACKAGE, WECHAT_PACKAGE + ".plugin.base.stub.WXEntryActivity")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtras(message)
                .putExtra("_wxapi_appid", mAppId).putExtra("_wxapi_basereq_transaction", req.transaction)
                .putExtra("_wxapi_sendmessagetowx_req_scene", req.scene)
                .putExtra("_wxobject_title", req.message.title).putExtra("_wxobject_description", req.message.description)
                .putExtra("_wxobject_thumbdata", req.message.thumbData);
        try {
            mContext.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}

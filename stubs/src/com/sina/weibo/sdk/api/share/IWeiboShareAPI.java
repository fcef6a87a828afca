/*
 * Stand-in for the Weibo SDK's share API (com.sina.weibo.sdk), which no registry serves.
 * sendRequest hands the post to the Weibo app; the app answers with an intent to the calling
 * screen (errCode in RESP_ERRCODE) that handleWeiboResponse reads. Without the app the answer is
 * a failure, sent the same way.
 */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.constant.WBConstants;

public class IWeiboShareAPI {
    public static final String ACTION_WEIBO_ACTIVITY = "com.sina.weibo.sdk.action.ACTION_WEIBO_ACTIVITY";
    public static final String RESP_ERRCODE = "_weibo_resp_errcode";
    public static final String RESP_ERRSTR = "_weibo_resp_errstr";

    private final String mAppKey;

    IWeiboShareAPI(String appKey) {
        mAppKey = appKey;
    }

    public boolean registerApp() {
        return true;
    }

    /** False when the intent carries no share answer. */
    public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
        if (intent == null || !intent.hasExtra(RESP_ERRCODE)) {
            return false;
        }
        BaseResponse response = new BaseResponse();
        response.errCode = intent.getIntExtra(RESP_ERRCODE, WBConstants.ErrorCode.ERR_FAIL);
        response.errMsg = intent.getStringExtra(RESP_ERRSTR);
        handler.onResponse(response);
        return true;
    }

    public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request, AuthInfo authInfo, String token, WeiboAuthListener listener) {
        WeiboMultiMessage message = request.multiMessage;
        Intent intent = new Intent(ACTION_WEIBO_ACTIVITY).setPackage("com.sina.weibo")
                .putExtra("_weibo_appKey", mAppKey).putExtra("_weibo_token", token)
                .putExtra("_weibo_transaction", request.transaction)
                .putExtra("_weibo_message_text", message.textObject != null ? message.textObject.text : null)
                .putExtra("_weibo_message_image", message.imageObject != null ? message.imageObject.image : null);
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(activity, activity.getClass())
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra(RESP_ERRCODE, WBConstants.ErrorCode.ERR_FAIL).putExtra(RESP_ERRSTR, "Weibo is not installed"));
            return false;
        }
    }
}

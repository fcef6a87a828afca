/*
 * Stand-in for the Weibo SDK's sign-in through the Weibo app (com.sina.weibo.sdk), which no
 * registry serves. The app answers through the caller's onActivityResult, handed to
 * authorizeCallBack; without the app the sign-in fails.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class SsoHandler {
    public static final int REQUEST_CODE_SSO_AUTH = 32973;

    private final Activity mActivity;
    private final AuthInfo mAuthInfo;
    private WeiboAuthListener mListener;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        mActivity = activity;
        mAuthInfo = authInfo;
    }

    public void authorize(WeiboAuthListener listener) {
        mListener = listener;
        Intent intent = new Intent().setClassName("com.sina.weibo", "com.sina.weibo.SSOActivity")
                .putExtra("appKey", mAuthInfo.appKey).putExtra("redirectUri", mAuthInfo.redirectUrl).putExtra("scope", mAuthInfo.scope);
        try {
            mActivity.startActivityForResult(intent, REQUEST_CODE_SSO_AUTH);
        } catch (ActivityNotFoundException e) {
            listener.onWeiboException(new WeiboException("Weibo is not installed"));
        }
    }

    /** The Weibo app's answer: the token in the extras, an "error" extra, or cancelled. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_SSO_AUTH || mListener == null) {
            return;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            mListener.onCancel();
        } else if (data.hasExtra("error")) {
            mListener.onWeiboException(new WeiboException(data.getStringExtra("error")));
        } else {
            mListener.onComplete(data.getExtras());
        }
    }
}

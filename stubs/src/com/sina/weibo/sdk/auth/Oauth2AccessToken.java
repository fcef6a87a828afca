/*
 * Stand-in for the Weibo SDK's access token (com.sina.weibo.sdk), which no registry serves: the
 * token, its user and when it ends, as a sign-in answers them.
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {
    private final String mToken;
    private final String mUid;
    private final long mExpiresTime;

    public Oauth2AccessToken(String token, String uid, long expiresTime) {
        mToken = token;
        mUid = uid;
        mExpiresTime = expiresTime;
    }

    /** From a sign-in answer: "access_token", "uid" and "expires_in" (seconds from now). */
    public static Oauth2AccessToken parseAccessToken(Bundle values) {
        if (values == null) {
            return null;
        }
        String expiresIn = values.getString("expires_in");
        long expiresTime = TextUtils.isEmpty(expiresIn) ? 0 : System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
        return new Oauth2AccessToken(values.getString("access_token"), values.getString("uid"), expiresTime);
    }

    public boolean isSessionValid() {
        return !TextUtils.isEmpty(mToken) && System.currentTimeMillis() < mExpiresTime;
    }

    public String getToken() {
        return mToken;
    }

    public String getUid() {
        return mUid;
    }

    public long getExpiresTime() {
        return mExpiresTime;
    }
}

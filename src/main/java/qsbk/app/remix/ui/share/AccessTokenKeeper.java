package qsbk.app.remix.ui.share;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * The Weibo access token kept between shares, so a share signs in to Weibo only when there is no
 * token or it has ended.
 */
public class AccessTokenKeeper {
    private static final String PREFS = "weibo_token";

    public static void writeAccessToken(Context context, Oauth2AccessToken token) {
        if (token == null) {
            return;
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("uid", token.getUid())
                .putString("access_token", token.getToken())
                .putLong("expires_time", token.getExpiresTime())
                .apply();
    }

    public static Oauth2AccessToken readAccessToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return new Oauth2AccessToken(prefs.getString("access_token", ""), prefs.getString("uid", ""), prefs.getLong("expires_time", 0));
    }
}

package qsbk.app.core.d;

import android.content.Context;

import qsbk.app.core.c.a;
import qsbk.app.core.c.b;

/**
 * Entry point of the core library: the app context, the user-info and image providers the app
 * hands in, and the app's source id, key and channel.
 */
public class a_2 {

    private static a_2 sInstance;

    private final Context mAppContext;
    private final int mSource;
    private final String mAppKey;
    private final String mChannel;
    private b mUserInfoProvider;
    private a mImageProvider;
    private boolean mRestart;

    private a_2(Context context, int source, String appKey, String channel) {
        mAppContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mSource = source;
        mAppKey = appKey;
        mChannel = channel;
    }

    public static void init(Context context, int source, String appKey, String channel) {
        sInstance = new a_2(context, source, appKey, channel);
    }

    public static a_2 getInstance() {
        return sInstance;
    }

    public Context getAppContext() {
        return mAppContext;
    }

    public b getUserInfoProvider() {
        return mUserInfoProvider;
    }

    public void setUserInfoProvider(b provider) {
        mUserInfoProvider = provider;
    }

    public a getImageProvider() {
        return mImageProvider;
    }

    public void setImageProvider(a provider) {
        mImageProvider = provider;
    }

    /** Set when a hot patch needs the app to start again. */
    public void setRestart(boolean restart) {
        mRestart = restart;
    }

    public boolean isRestart() {
        return mRestart;
    }

    /** Loads the remote config; the network layer fills it in. */
    public void loadConfig() {
    }
}

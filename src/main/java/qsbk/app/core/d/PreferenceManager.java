/*
 * Wraps the private SharedPreferences file "remix" of the app context with typed getters and
 * setters. One shared instance is made on the first call to instance(). Each put writes one key
 * and commits it with apply, which updates memory at once and writes to disk in the background.
 */
package qsbk.app.core.d;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's preferences.
 */
public class PreferenceManager {

    private static PreferenceManager sInstance;
    private final SharedPreferences mPrefs;

    /**
     * Package-private, so code outside the package goes through instance().
     */
    PreferenceManager(Context context) {
        mPrefs = context.getSharedPreferences("remix", Context.MODE_PRIVATE);
    }

    public static synchronized PreferenceManager instance() {
        if (sInstance == null) {
            sInstance = new PreferenceManager(CoreUtils.getInstance().getAppContext());
        }
        return sInstance;
    }

    public String getString(String key, String def) {
        return mPrefs.getString(key, def);
    }

    public void putString(String key, String value) {
        mPrefs.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean def) {
        return mPrefs.getBoolean(key, def);
    }

    public void putBoolean(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }

    /**
     * The default comes back only when the key is absent; a key stored under another type makes
     * SharedPreferences throw ClassCastException.
     */
    public int getInt(String key, int def) {
        return mPrefs.getInt(key, def);
    }

    public void putInt(String key, int value) {
        mPrefs.edit().putInt(key, value).apply();
    }

    public long getLong(String key, long def) {
        return mPrefs.getLong(key, def);
    }

    public void putLong(String key, long value) {
        mPrefs.edit().putLong(key, value).apply();
    }
}

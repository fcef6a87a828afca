/*
 * Keeps one shared instance that holds the current user in memory and mirrors it as JSON under the
 * "user" preference, so the constructor can restore it on the next start. The token, balance,
 * level and certificate are not cached here: each getter reads its preference afresh and each
 * setter writes it straight back. Login state depends on both the user and the token.
 */
package qsbk.app.remix.a;

import android.text.TextUtils;

import qsbk.app.core.d.PreferenceManager;
import qsbk.app.core.model.User;
import qsbk.app.remix.AppController;

/**
 * The logged-in user, the session token and the user's balance, level and certificate, kept in
 * the preferences across starts.
 */
public class UserManager {

    private static UserManager sInstance;
    private User mUser;

    /**
     * Created lazily on first call; synchronized so that two threads calling at once still get the
     * same instance.
     */
    public static synchronized UserManager getInstance() {
        if (sInstance == null) {
            sInstance = new UserManager();
        }
        return sInstance;
    }

    protected UserManager() {
        // Restores the user saved by setUser.
        mUser = AppController.fromJson(PreferenceManager.instance().getString("user", null), User.class);
    }

    public boolean isLogin() {
        // A saved user with no token, or an empty token, counts as logged out.
        return mUser != null && !TextUtils.isEmpty(getToken());
    }

    public User getUser() {
        return mUser;
    }

    public long getUserId() {
        return mUser != null ? mUser.id : 0;
    }

    public void setUser(User user) {
        mUser = user;
        // Passing null clears the stored user as well as the in-memory one.
        PreferenceManager.instance().putString("user", user != null ? AppController.toJson(user) : null);
    }

    public String getToken() {
        // Read on every call, so a token set elsewhere through setToken is seen at once.
        return PreferenceManager.instance().getString("token", null);
    }

    public void setToken(String token) {
        PreferenceManager.instance().putString("token", token);
    }

    public long getBalance() {
        return PreferenceManager.instance().getLong("balance", 0);
    }

    public void setBalance(long balance) {
        PreferenceManager.instance().putLong("balance", balance);
    }

    public int getLevel() {
        return PreferenceManager.instance().getInt("level", 0);
    }

    public void setLevel(int level) {
        PreferenceManager.instance().putInt("level", level);
    }

    public long getCertificate() {
        return PreferenceManager.instance().getLong("certificate", 0);
    }

    public void setCertificate(long certificate) {
        PreferenceManager.instance().putLong("certificate", certificate);
    }
}

package qsbk.app.remix.a;

import android.text.TextUtils;

import qsbk.app.core.d.n;
import qsbk.app.core.model.User;
import qsbk.app.remix.AppController;

/**
 * The logged-in user, the session token and the user's balance, level and certificate, kept in
 * the preferences across starts.
 */
public class f {

    private static f sInstance;
    private User mUser;

    public static synchronized f getInstance() {
        if (sInstance == null) {
            sInstance = new f();
        }
        return sInstance;
    }

    protected f() {
        mUser = AppController.fromJson(n.instance().getString("user", null), User.class);
    }

    public boolean isLogin() {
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
        n.instance().putString("user", user != null ? AppController.toJson(user) : null);
    }

    public String getToken() {
        return n.instance().getString("token", null);
    }

    public void setToken(String token) {
        n.instance().putString("token", token);
    }

    public long getBalance() {
        return n.instance().getLong("balance", 0);
    }

    public void setBalance(long balance) {
        n.instance().putLong("balance", balance);
    }

    public int getLevel() {
        return n.instance().getInt("level", 0);
    }

    public void setLevel(int level) {
        n.instance().putInt("level", level);
    }

    public long getCertificate() {
        return n.instance().getLong("certificate", 0);
    }

    public void setCertificate(long certificate) {
        n.instance().putLong("certificate", certificate);
    }
}

package qsbk.app.core.c;

import android.app.Activity;

import qsbk.app.core.model.CommonVideo;
import qsbk.app.core.model.User;

/**
 * User-info provider the app hands to the core library: the logged-in user and the screens the
 * library opens in the app.
 */
public abstract class UserInfoProvider {

    public abstract boolean isLogin();

    public abstract void onLogout(String msg);

    public abstract long getCertificate();

    public abstract void setCertificate(long certificate);

    public abstract long getBalance();

    public abstract void setBalance(long balance);

    public abstract User getUser();

    public abstract void setUser(User user);

    public abstract int getLevel();

    public abstract void setLevel(int level);

    public abstract String getToken();

    public abstract void setToken(String token);

    /** The user's id at its origin (0 when logged out). */
    public long getUserId() {
        User user = getUser();
        return user != null ? user.getOriginId() : 0;
    }

    public long getUserOrigin() {
        User user = getUser();
        return user != null ? user.getOrigin() : 0;
    }

    public abstract void toLogin(Activity activity, int requestCode);

    public abstract void toPay(Activity activity, int requestCode);

    public abstract void toUserPage(Activity activity, User user);

    public abstract void toShare(Activity activity, CommonVideo video, String source, int requestCode);

    /** Shares with no result asked for. */
    public void toShare(Activity activity, CommonVideo video, String source) {
        toShare(activity, video, source, -1);
    }

    public abstract void toLive(Activity activity, String channelId, String source, long lastLiveNowId);

    public abstract void toMain(Activity activity);

    public long getUserPlatformId() {
        return getUser() != null ? getUser().getPlatformId() : 0;
    }
}

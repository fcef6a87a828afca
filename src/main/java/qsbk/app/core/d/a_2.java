package qsbk.app.core.d;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import qsbk.app.core.c.a;
import qsbk.app.core.c.b;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.widget.DialogFragment;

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

    protected a_2(Context context, int source, String appKey, String channel) {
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

    public static void setLevelText(TextView view, int level) {
        view.setText("Lv." + level);
    }

    /** From Lollipop on, screens are laid out under a tinted, see-through status bar. */
    public static boolean isSupportForTransparentStatusBar() {
        return Build.VERSION.SDK_INT >= 21;
    }

    /** Makes room for the status bar above the view's content. */
    public static void addSupportForTransparentStatusBar(View view) {
        if (view != null && isSupportForTransparentStatusBar()) {
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + t.getStatusBarHeight(), view.getPaddingRight(), view.getPaddingBottom());
        }
    }

    /** Moves the view below the status bar. */
    public static void addSupportForTransparentStatusBarMargin(View view) {
        if (view != null && isSupportForTransparentStatusBar()) {
            ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin += t.getStatusBarHeight();
        }
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
    }

    public static void copyToClipboard(Context context, String text, int toastRes) {
        copyToClipboard(context, text);
        s.Short(toastRes);
    }

    public static void showDialogFragment(BaseActivity activity, qsbk.app.core.widget.b.a builder) {
        DialogFragment.newInstance(builder).show(activity.getSupportFragmentManager(), "dialog");
    }

    private static long sLastClickTime;

    /**
     * True for a second tap within half a second of the one before; a second check of the same
     * tap (an adapter's and its listener's) is not one.
     */
    public static synchronized boolean isFastDoubleClick() {
        long now = SystemClock.elapsedRealtime();
        boolean fast = now > sLastClickTime && now - sLastClickTime < 500;
        sLastClickTime = now;
        return fast;
    }
}

package qsbk.app.core.d;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.r0adkll.slidr.model.SlidrConfig;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import qsbk.app.core.b.ApiUrls;
import qsbk.app.core.b.JsonCallback;
import qsbk.app.core.b.RequestManager;
import qsbk.app.core.b.a.BaseResponse;
import qsbk.app.core.c.ImageProvider;
import qsbk.app.core.c.UserInfoProvider;
import qsbk.app.core.model.Gift;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.widget.DialogFragment;
import qsbk.app.core.widget.SimpleDialog;

/**
 * Entry point of the core library: the app context, the user-info and image providers the app
 * hands in, and the app's source id, key and channel.
 */
public class CoreUtils {

    private static CoreUtils sInstance;

    private final Context mAppContext;
    private final int mSource;
    private final String mAppKey;
    private final String mChannel;
    private UserInfoProvider mUserInfoProvider;
    private ImageProvider mImageProvider;
    private boolean mRestart;
    private boolean mLiving;
    private List<Gift> mGifts;

    protected CoreUtils(Context context, int source, String appKey, String channel) {
        mAppContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mSource = source;
        mAppKey = appKey;
        mChannel = channel;
    }

    public static void init(Context context, int source, String appKey, String channel) {
        sInstance = new CoreUtils(context, source, appKey, channel);
    }

    public static CoreUtils getInstance() {
        return sInstance;
    }

    public Context getAppContext() {
        return mAppContext;
    }

    public UserInfoProvider getUserInfoProvider() {
        return mUserInfoProvider;
    }

    public void setUserInfoProvider(UserInfoProvider provider) {
        mUserInfoProvider = provider;
    }

    public ImageProvider getImageProvider() {
        return mImageProvider;
    }

    public void setImageProvider(ImageProvider provider) {
        mImageProvider = provider;
    }

    /** Set when a hot patch needs the app to start again. */
    public void setRestart(boolean restart) {
        mRestart = restart;
    }

    public boolean isRestart() {
        return mRestart;
    }

    /** The channel of test builds, where web pages can be debugged. */
    public boolean isTestOnlyChannel() {
        return "dev".equals(mChannel);
    }

    /** Loads the server's config (the gift list among it) and keeps it for the next start too. */
    public void loadConfig() {
        RequestManager.getInstance().get(ApiUrls.CONFIG, new JsonCallback() {
            @Override
            public void onSuccess(JSONObject root) {
                PreferenceManager.instance().putString("config", root.toString());
                mGifts = null;
            }
        });
    }

    /** The gifts of the last config loaded; empty before any. */
    public List<Gift> getGiftList() {
        if (mGifts == null) {
            String config = PreferenceManager.instance().getString("config", null);
            if (config == null) {
                return new ArrayList<>();
            }
            try {
                mGifts = new BaseResponse(new JSONObject(config)).getListResponse("gifts", new TypeToken<List<Gift>>() {
                });
            } catch (Exception e) {
                Logger.e("config", "bad config", e);
            }
            if (mGifts == null) {
                mGifts = new ArrayList<>();
            }
        }
        return mGifts;
    }

    /** Whether a live room of this app is showing a stream; the live room sets it. */
    public boolean isLiving() {
        return mLiving;
    }

    public void setLiving(boolean living) {
        mLiving = living;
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
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + ScreenUtils.getStatusBarHeight(), view.getPaddingRight(), view.getPaddingBottom());
        }
    }

    /** Moves the view below the status bar. */
    public static void addSupportForTransparentStatusBarMargin(View view) {
        if (view != null && isSupportForTransparentStatusBar()) {
            ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin += ScreenUtils.getStatusBarHeight();
        }
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
    }

    public static void copyToClipboard(Context context, String text, int toastRes) {
        copyToClipboard(context, text);
        ToastUtils.Short(toastRes);
    }

    public static void showDialogFragment(BaseActivity activity, SimpleDialog.Builder builder) {
        DialogFragment.newInstance(builder).show(activity.getSupportFragmentManager(), "dialog");
    }

    /** Frees the bitmap the view shows and empties it. */
    public static void releaseImageBitmap(ImageView view) {
        android.graphics.drawable.Drawable drawable = view.getDrawable();
        view.setImageDrawable(null);
        if (drawable instanceof android.graphics.drawable.BitmapDrawable) {
            android.graphics.Bitmap bitmap = ((android.graphics.drawable.BitmapDrawable) drawable).getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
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

    private static Typeface sFont;
    private static Typeface sFontLight;

    public static Typeface getBloggerSansFont() {
        if (sFont == null) {
            sFont = Typeface.createFromAsset(getInstance().getAppContext().getAssets(), "fonts/BloggerSans.ttf");
        }
        return sFont;
    }

    public static Typeface getBloggerSansFontLight() {
        if (sFontLight == null) {
            sFontLight = Typeface.createFromAsset(getInstance().getAppContext().getAssets(), "fonts/BloggerSans-Light.ttf");
        }
        return sFontLight;
    }

    /** Swipe from the left edge closes the screen. */
    public static SlidrConfig getEdgeSlidrConfig() {
        return new SlidrConfig.Builder().edge(true).build();
    }
}

/*
 * Sets up process-wide state when the app process starts and then acts as a singleton hub that
 * other code reaches through getInstance. onCreate stores the instance, connects the live module
 * to app-side user data and image loading, and runs the heavier setup in init only in the main
 * process. The rest is shared state: one Gson for JSON, two disk caches (general data, and drafts
 * under the key "draft" with a count mirrored in preferences), and soft-referenced memory items
 * such as placeholders, feeds, a blur bitmap and tone bytes. Soft-referenced items are rebuilt on
 * demand or return null once the garbage collector clears them.
 */
package qsbk.app.remix;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.taobao.hotfix.HotFixManager;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;
import com.xiaomi.mipush.sdk.b;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.c.ImageProvider;
import qsbk.app.core.c.UserInfoProvider;
import qsbk.app.core.d.Constants;
import qsbk.app.core.d.CoreUtils;
import qsbk.app.core.d.DeviceUtils;
import qsbk.app.core.d.Logger;
import qsbk.app.core.d.PreferenceManager;
import qsbk.app.core.d.ScreenUtils;
import qsbk.app.core.d.b.ChannelHolder;
import qsbk.app.core.model.CommonVideo;
import qsbk.app.core.model.User;
import qsbk.app.live.ui.LiveBaseActivity;
import qsbk.app.remix.a.ACache;
import qsbk.app.remix.a.AppUtils;
import qsbk.app.remix.a.ImagePipelineConfigFactory;
import qsbk.app.remix.a.UserManager;
import qsbk.app.remix.a.RemixPaths;
import qsbk.app.remix.model.Music;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.net.b.VideoList;
import qsbk.app.remix.ui.DialogToLoginActivity;
import qsbk.app.remix.ui.MainActivity;
import qsbk.app.remix.ui.login.LoginDialogActivity;

public class AppController extends MultiDexApplication {
	public final static String TAG = AppController.class.getSimpleName();
	/**
	 * Assigned first thing in onCreate; before that getInstance returns null and getAppContext
	 * throws a NullPointerException.
	 */
	private static AppController mInstance;
	/**
	 * Public but created lazily by getParamsMap, so code that reads the field directly can see
	 * null until getParamsMap has been called once.
	 */
	public HashMap<String, Long> mParams;

	/**
	 * Both builders are created once and reused by every caller, so any setting a caller adds
	 * stays on the shared builder for the next caller.
	 */
	private GenericDraweeHierarchyBuilder mDraweeBuilder = null;
	private GenericDraweeHierarchyBuilder mDraweeBuilderTopRounding = null;

	// 缓存的Biu开关，clearData()时重置
	private Boolean mBiuEnable;

	private static Gson mGson;
	private SoftReference<Drawable> mTransparentOverlayDrawable = null;
	private SoftReference<Drawable> mMusicPlaceholderDrawable = null;
	private SoftReference<Drawable> mAvatarPlaceholderDrawable = null;
	private SoftReference<Drawable> mCouponAvatarPlaceholderDrawable = null;
	private SoftReference<Drawable> mGiftPlaceholderDrawable = null;
	private SoftReference<Drawable> mMusicLibPlaceholderDrawable = null;

	/**
	 * This field owns the bitmap: setBlurBitmap recycles the one held here before storing a new
	 * one.
	 */
	private SoftReference<Bitmap> mBlurBitmapRef = null;
	private SoftReference<List<Music>> mRecommentMusics = null;

	private SoftReference<byte[]> mCountDownToneRef = null;

	private Handler mHandler;

	private ACache mACache;
	private ACache mDraftCache;

	private SoftReference<Music> mReshootMusicRef = null;
	private SoftReference<ArrayList<Video>> mTempCachedFeeds = null;
	/**
	 * -1 means no read position; the one-argument setTempCachedFeeds resets it to this value.
	 */
	private int mTempCachedFeedReadPosition = -1;

	private boolean mPreloadHotData = false;

	public int mIndexOfMusicLib = 0;

	public static synchronized AppController getInstance() {
		return mInstance;
	}
	
	private ArrayList<Video> mDeleteVideos = null;

	/**
	 * Created on the first call; later calls return the same instance.
	 */
	public static Gson getGson() {
		if (mGson == null) {
			mGson = new Gson();
		}
		return mGson;
	}

	/**
	 * Strings are returned as they are, not JSON-quoted, so "abc" gives abc rather than "\"abc\"".
	 * Any serialization failure is printed and yields null.
	 */
	public static String toJson(Object object) {
		String result = null;
		try {
			if (object instanceof String) {
				result = String.valueOf(object);
			} else {
				result = getGson().toJson(object);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns null both for malformed JSON and for null input, so every caller must null-check;
	 * getCachedVideos and getCachedDraftVideos pass that null straight through.
	 */
	public static <T> T fromJson(String param, Class<T> clazz) {
		T obj = null;
		try {
			obj = getGson().fromJson(param, clazz);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * Needed for generic targets such as List<Music>, where a class literal would lose the element
	 * type and Gson would build untyped maps.
	 */
	public static <T> T fromJson(String param, TypeToken<T> type) {
		T obj = null;
		try {
			obj = getGson().fromJson(param, type.getType());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}

	public static Context getAppContext() {
		return mInstance.getApplicationContext();
	}

	/**
	 * Maps a user's platform id to the follow state last reported through updateFollowCache;
	 * entries persist until clearFollowCache.
	 */
	private Map<Long, Boolean> followUserCache = new HashMap<Long, Boolean>();

	public Map<Long, Boolean> getFollowCache() {
		return followUserCache;
	}

	/**
	 * Records the new state, then moves the logged-in user's follow_count by one and writes the
	 * user back through UserManager. The counter changes on every call whatever was cached before,
	 * e.g. two calls with isFollow true raise follow_count by 2.
	 */
	public void updateFollowCache(User user) {
		followUserCache.put(Long.valueOf(user.getPlatformId()), Boolean.valueOf(user.isFollow()));
		User cachedUser = UserManager.getInstance().getUser();
		if (cachedUser != null) {
			if (user.isFollow()) {
				cachedUser.follow_count++;
			} else {
				cachedUser.follow_count--;
			}
			UserManager.getInstance().setUser(cachedUser);
		}
	}

	public void clearFollowCache() {
		followUserCache.clear();
	}

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else because the provider callbacks registered below and
        // getAppContext both depend on the instance. The live SDK and channel holder are set up in
        // every process; init runs only in the main process.
        mInstance = this;
        mHandler = new Handler();
        String channelName = DeviceUtils.getChannel(this);
        initQsbkLiveSDK(channelName);
        ChannelHolder.init(channelName);
        // 只在主进程中初始化
        if (shouldInit()) {
            init();
        }
    }

	/**
	 * True only when the running-process entry with this process's pid has exactly the package
	 * name as its process name; a secondary process named like "package:push" fails the match. A
	 * null process list also returns false, which skips init.
	 */
	private boolean shouldInit() {
		ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
		List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
		if (processInfos == null) {
			return false;
		}
		String mainProcessName = getPackageName();
		int myPid = android.os.Process.myPid();
		for (ActivityManager.RunningAppProcessInfo info : processInfos) {
			if (info.pid == myPid && mainProcessName.equals(info.processName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Counts videos that have a draft, skipping an entry equal to the one just before it. Only
	 * adjacent repeats are dropped: with A, A, B, A all having drafts the result is 3.
	 */
	private int computeDraftCount(VideoList draftList) {
		int count = 0;

		if (draftList != null && draftList.feeds != null) {
			Video previous = null;

			for (Video video : draftList.feeds) {
				// previous is null for the first entry, so the first video with a draft always counts.
				if (video != null && video.hasDraft() && !video.equals(previous)) {
					count++;
				}

				previous = video;
			}
		}

		return count;
	}
	
	/**
	 * Copies the given list into a new ArrayList owned here. A null or empty argument leaves the
	 * field null, and the previous list is cleared in place, so a caller still holding it from
	 * getDeleteVideos sees it empty.
	 */
	public void setDeleteVideos(List<Video>videos) {
		if (mDeleteVideos != null) {
			mDeleteVideos.clear();
			mDeleteVideos = null;
		}
		
		if (videos != null && !videos.isEmpty()) {
			mDeleteVideos = new ArrayList<>(videos.size());
			mDeleteVideos.addAll(videos);
		}
	}
	
	public ArrayList<Video> getDeleteVideos() {
		return mDeleteVideos;
	}

	public ACache getACache() {
		// Makes sure the shared Gson exists before the cache is used.
		getGson();

		// If opening the cache through the context throws, it falls back to the app cache
		// directory and passes the key acache_create_failed to the statsdk event call.
		if (mACache == null) {
			try {
				mACache = ACache.get(AppController.this);
			} catch (RuntimeException ex) {
				mACache = ACache.get(getCacheDir());
				com.qiushibaike.statsdk.i.onEvent(AppController.this, "acache_create_failed", "");
			}
		}

		return mACache;
	}


	/**
	 * Same lazy pattern as getACache, rooted at RemixPaths.getDraftCacheRoot(); on failure drafts
	 * are stored under the app cache directory instead.
	 */
	public ACache getDraftCache() {
		getGson();

		if (mDraftCache == null) {
			try {
				mDraftCache = ACache.get(new File(RemixPaths.getDraftCacheRoot()));
			} catch (RuntimeException ex) {
				mDraftCache = ACache.get(getCacheDir());
				com.qiushibaike.statsdk.i.onEvent(AppController.this, "draft_cache_create_failed", "");
			}
		}

		return mDraftCache;
	}

	/**
	 * True only for a non-empty file behind the "draft" key; a zero-length file counts as no
	 * drafts.
	 */
	public boolean isDraftCacheFileExist() {
		File file = getDraftCache().file("draft");

		return file != null && file.exists() && file.length() > 0;
	}

	/**
	 * Stores the JSON and then recomputes the count, so getCachedDraftVideoCount can usually
	 * answer from preferences without parsing the draft file.
	 */
	public void saveVideosToDraftCache(VideoList draftList) {
		String text = toJson(draftList);
		getDraftCache().put("draft", text);

		int count = computeDraftCount(draftList);

		PreferenceManager.instance().putInt("video_draft_count", count);
	}

	public void saveToACache(String key, Object obj) {
		String text = toJson(obj);
		getACache().put(key, text);
	}

	public VideoList getCachedDraftVideos() {
		String dataText = getDraftCache().getAsString("draft");
		return !TextUtils.isEmpty(dataText) ? fromJson(dataText, VideoList.class) : null;
	}

	/**
	 * A stored count of 0 is treated as "not yet computed", so when there are no drafts each call
	 * re-reads and parses the draft JSON and stores 0 again.
	 */
	public int getCachedDraftVideoCount() {
		PreferenceManager instance = PreferenceManager.instance();
		int count = instance.getInt("video_draft_count", 0);

		if (count == 0) {
			count = computeDraftCount(getCachedDraftVideos());
			instance.putInt("video_draft_count", count);
		}

		return count;
	}

	/**
	 * A missing key or empty text gives null, and so does a parse failure inside fromJson.
	 */
	public VideoList getCachedVideos(String cacheKey) {
		String dataText = getACache().getAsString(cacheKey);
		return !TextUtils.isEmpty(dataText) ? fromJson(dataText, VideoList.class) : null;
	}

	/**
	 * Only the Biu flag is reset; the next isBiuEnable call reads the preference again.
	 */
	public void clearData() {
		mBiuEnable = null;
	}

	public HashMap<String, Long> getParamsMap() {
		if (mParams == null) {
			mParams = new HashMap<>();
		}
		return mParams;
	}

	/**
	 * A missing key yields 0, which cannot be told apart from a stored 0.
	 */
	public long getLongValueParam(String key) {
		Long value = getParamsMap().get(key);
		return value != null ? value : 0L;
	}

	private void init() {
		//初始化FrescoEngine
		Fresco.initialize(this, ImagePipelineConfigFactory.getDefaultImagePipelineConfig(this));

		MobclickAgent.setScenarioType(AppController.this, MobclickAgent.EScenarioType.E_UM_NORMAL);

		String channelName = DeviceUtils.getChannel();
		// Only the "dev" channel turns on Logger and the debug flags passed to hot-fix, statistics
		// and crash reporting below.
		boolean isChannelDev = "dev".equals(channelName);
		Logger.LOGGABLE = isChannelDev;
		Logger.d(TAG, "onCreate");
		// The listener is handed over in initialize before queryNewHotPatch, so results of that
		// query reach mNewPatchListener.
		HotFixManager.getInstance().initialize(this, DeviceUtils.getAppVersion(), "YOUR_HOTFIX_APP_ID", isChannelDev, mNewPatchListener);
		HotFixManager.getInstance().queryNewHotPatch();

		/*******************************[启动统计]********************************/
		com.qiushibaike.statsdk.i.init("YOUR_STAT_APP_KEY", AppController.this);
		com.qiushibaike.statsdk.i.setDebug(isChannelDev);
		com.qiushibaike.statsdk.i.setAppInfo(DeviceUtils.getAppVersion(), channelName, DeviceUtils.getDeviceId());
		// Posted on the handler created in onCreate, so the event call runs on the main thread
		// 1200 ms later rather than during startup.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				com.qiushibaike.statsdk.i.onEvent(AppController.this, "application", "create");
			}
		}, 1200);
		//Tencent Bugly crash report
		CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(this);
		strategy.setAppChannel(channelName);
		CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", isChannelDev, strategy);

		//init Xiaomi push
		if (com.xiaomi.mipush.sdk.e.shouldUseMIUIPush(this)) {
			com.xiaomi.mipush.sdk.e.registerPush(this, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
		}

		// Routes the library's log messages into Logger under this class's TAG; setTag is ignored.
		b.setLogger(this, new com.xiaomi.channel.commonutils.b.a() {
			@Override public void log(String content) {
				Logger.d(TAG, content);
			}

			@Override public void log(String content, Throwable t) {
				Logger.e(TAG, content, t);
			}

			@Override public void setTag(String tag) {

			}
		});
	}

	/**
	 * Logs every callback at error level; when code equals 12 it sets the restart flag on
	 * CoreUtils. The field is initialized before onCreate runs, so it is ready when init passes it
	 * on.
	 */
	private com.taobao.hotfix.a_2 mNewPatchListener = new com.taobao.hotfix.a_2() {
		@Override public void onload(int mode, int code, String info, int handlePatchVersion) {
			Log.e("hotfix", "mode: "+mode+", code:"+code+", info:"+info+", handlePatchVersion:"+handlePatchVersion);
			if (code == 12) {
				CoreUtils.getInstance().setRestart(true);
			}
		}
	};

	/**
	 * Drops the previous reference first; a null music or one reporting isEmptyMusic leaves
	 * nothing stored, which works as clearing.
	 */
	public void setReshootMusic(Music reshootMusic) {
		if (mReshootMusicRef != null) {
			mReshootMusicRef.clear();
			mReshootMusicRef = null;
		}

		if (reshootMusic != null && !reshootMusic.isEmptyMusic()) {
			mReshootMusicRef = new SoftReference<>(reshootMusic);
		}
	}

	public Music getReshootMusic() {
		return (mReshootMusicRef != null) ? mReshootMusicRef.get() : null;
	}

	public void setTempCachedFeeds(List<Video> feeds) {
		setTempCachedFeeds(feeds, -1);
	}

	/**
	 * Copies the feeds into a new list held only softly, so getTempCachedFeeds can return null
	 * later after collection. The read position is stored even when the list is empty or null, so
	 * readers must check the list before using the position.
	 */
	public void setTempCachedFeeds(List<Video> feeds, int readPos) {
		if (mTempCachedFeeds != null) {
			mTempCachedFeeds.clear();
			mTempCachedFeeds = null;
		}

		if (feeds != null && !feeds.isEmpty()) {
			ArrayList<Video> cachedFeeds = new ArrayList<>(feeds.size());
			cachedFeeds.addAll(feeds);
			mTempCachedFeeds = new SoftReference<>(cachedFeeds);
		}

		mTempCachedFeedReadPosition = readPos;
	}

	public int getTempCachedFeedReadPosition() {
		return mTempCachedFeedReadPosition;
	}

	public ArrayList<Video> getTempCachedFeeds() {
		return (mTempCachedFeeds != null) ? mTempCachedFeeds.get() : null;
	}

	/**
	 * 透明的Drawable
	 */
	public Drawable getTransparentOverlayDrawable() {
		// Rebuilt whenever the reference is missing or has been cleared by the collector.
		if (mTransparentOverlayDrawable == null || mTransparentOverlayDrawable.get() == null) {
			ColorDrawable drawable = new ColorDrawable(getResources().getColor(R.color.transparent));
			mTransparentOverlayDrawable = new SoftReference<Drawable>(drawable);
		}

		return mTransparentOverlayDrawable.get();
	}

	/**
	 * 音乐图标默认的Drawable
	 */
	public Drawable getMusicPlaceholderDrawable() {
		if (mMusicPlaceholderDrawable == null || mMusicPlaceholderDrawable.get() == null) {
			Drawable musicPlaceholderDrawable = getPlaceholderDrawable(R.drawable.ic_music_placeholder);
			mMusicPlaceholderDrawable = new SoftReference<Drawable>(musicPlaceholderDrawable);
		}

		return mMusicPlaceholderDrawable.get();
	}

	/**
	 * 直播头像默认图Drawable
	 */
	public Drawable getAvatarPlaceholderDrawable() {
		if (mAvatarPlaceholderDrawable == null || mAvatarPlaceholderDrawable.get() == null) {
			Drawable avatarPlaceholderDrawable = getPlaceholderDrawable(R.drawable.live_avatar_default);
			mAvatarPlaceholderDrawable = new SoftReference<Drawable>(avatarPlaceholderDrawable);
		}

		return mAvatarPlaceholderDrawable.get();
	}

	/**
	 * 优惠券的头像默认图
	 */
	public Drawable getCouponAvatarPlaceholderDrawable() {
		if (mCouponAvatarPlaceholderDrawable == null || mCouponAvatarPlaceholderDrawable.get() == null) {
			Drawable avatarPlaceholderDrawable = getPlaceholderDrawable(R.drawable.ic_coupon_avatar_default);
			mCouponAvatarPlaceholderDrawable = new SoftReference<Drawable>(avatarPlaceholderDrawable);
		}

		return mCouponAvatarPlaceholderDrawable.get();
	}

	/**
	 * 直播礼物默认图Drawable
	 */
	public Drawable getGiftPlaceholderDrawable() {
		if (mGiftPlaceholderDrawable == null || mGiftPlaceholderDrawable.get() == null) {
			Drawable giftPlaceholderDrawable = getPlaceholderDrawable(R.drawable.live_gift_default);
			mGiftPlaceholderDrawable = new SoftReference<Drawable>(giftPlaceholderDrawable);
		}

		return mGiftPlaceholderDrawable.get();
	}

	/**
	 * 音乐库背景默认
	 */
	public Drawable getMusicLibPlaceholderDrawable() {
		if (mMusicLibPlaceholderDrawable == null || mMusicLibPlaceholderDrawable.get() == null) {
			ColorDrawable drawable = new ColorDrawable(getResources().getColor(R.color.line));
			mMusicLibPlaceholderDrawable = new SoftReference<Drawable>(drawable);
		}

		return mMusicLibPlaceholderDrawable.get();
	}

	/**
	 * 根据图片id获取图片，避免OOM
	 */
	public Drawable getPlaceholderDrawable(int resid) {
		Drawable placeholderDrawable = null;
		try {
			placeholderDrawable = getResources().getDrawable(resid);
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError error) {
			error.printStackTrace();
			System.gc();
		}

		return placeholderDrawable;
	}

	/**
	 * Fade is set to 0 and scaling to center crop only when the builder is first created; the
	 * overlay is set again on every call because the soft-referenced drawable may have been
	 * replaced.
	 */
	public GenericDraweeHierarchyBuilder getGenericDraweeHierarchyBuilder() {
		if (mDraweeBuilder == null) {
			mDraweeBuilder = new GenericDraweeHierarchyBuilder(getResources());

			mDraweeBuilder.setFadeDuration(0)
					.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
		}

		Drawable overlayDrawable = getTransparentOverlayDrawable();
		mDraweeBuilder.setOverlay(overlayDrawable);
		return mDraweeBuilder;
	}

	public GenericDraweeHierarchyBuilder getGenericDraweeHierarchyTopRoundingBuilder() {
		if (mDraweeBuilderTopRounding == null) {
			mDraweeBuilderTopRounding = new GenericDraweeHierarchyBuilder(getResources());

			mDraweeBuilderTopRounding.setFadeDuration(0)
					.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
		}

		Drawable overlayDrawable = getTransparentOverlayDrawable();
		mDraweeBuilderTopRounding.setOverlay(overlayDrawable);

		// Rounding is rebuilt on each call: a 2 dp radius on the top-left and top-right corners,
		// with the bottom corners square. The overlay colour bg_content paints the area cut off
		// outside the rounded corners.
		float radius = ScreenUtils.dp2Px(2);
		RoundingParams roundingParams = RoundingParams.fromCornersRadii(radius, radius, 0, 0);
		roundingParams.setOverlayColor(getAppContext().getResources().getColor(R.color.bg_content));
		mDraweeBuilderTopRounding.setRoundingParams(roundingParams);
		return mDraweeBuilderTopRounding;
	}

	/**
	 * 推荐音乐
     */
	public void setRecommendMusics(List<Music> musics) {
		if (mRecommentMusics != null) {
			List<Music> tempData = mRecommentMusics.get();
			if (tempData != null) {
				tempData.clear();
			}

			mRecommentMusics.clear();
			mRecommentMusics = null;
		}

		if (musics != null && !musics.isEmpty()) {
			mRecommentMusics = new SoftReference<>(musics);
		}
	}

	public List<Music> getRecommendMusics() {
		return mRecommentMusics != null ? mRecommentMusics.get() : null;
	}


	/**
	 * Recycles the previously held bitmap before storing. Passing the bitmap already held recycles
	 * it, and since it is then recycled, nothing is stored.
	 */
	public void setBlurBitmap(Bitmap bitmap) {
		if (mBlurBitmapRef != null) {
			Bitmap item = mBlurBitmapRef.get();
			if (item != null && !item.isRecycled()) {
				item.recycle();
			}

			mBlurBitmapRef.clear();
			mBlurBitmapRef = null;
		}

		if (bitmap != null && !bitmap.isRecycled()) {
			mBlurBitmapRef = new SoftReference<>(bitmap);
		}
	}

	/**
	 * Returns null when the reference was cleared or the bitmap was recycled elsewhere.
	 */
	public Bitmap getBlurBitmap() {
		if (mBlurBitmapRef != null) {
			Bitmap bitmap = mBlurBitmapRef.get();
			if (bitmap != null && !bitmap.isRecycled()) {
				return bitmap;
			}
		}

		return null;
	}

	public boolean isPreloadHotData() {
		return mPreloadHotData;
	}

	public void setPreloadHotData(boolean preloadHotData) {
		mPreloadHotData = preloadHotData;
	}

	/**
	 * Reads the raw resource at most once while the bytes stay in memory, and reads it again after
	 * collection. A failed read returns null and is not cached, so the next call retries.
	 */
	public byte[] getCountDownTone() {
		byte[] data = null;
		if (mCountDownToneRef != null) {
			data = mCountDownToneRef.get();
		}

		if (data == null) {
			data = readCountDownTone();
			if (data != null) {
				mCountDownToneRef = new SoftReference<byte[]>(data);
			}
		}

		return data;
	}

	private byte[] readCountDownTone() {
		byte[] data = null;
		InputStream inputStream = null;
		try {
			inputStream = getResources().openRawResource(R.raw.record_count_down);
			// Sizes the buffer from available() and fills it with a single read call.
			data = new byte[inputStream.available()];
			inputStream.read(data);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return data;
	}

	/**
	 * Reads the preference only once, default false, and keeps the result until clearData resets
	 * it.
	 */
	public boolean isBiuEnable() {
		if (mBiuEnable == null) {
			mBiuEnable = PreferenceManager.instance().getBoolean("biu_enable", false);
		}

		return mBiuEnable;
	}

	/**
	 * Registers adapters through which the live module reads and writes user state via UserManager
	 * and opens app screens via AppUtils. It is called from onCreate in every process, before the
	 * main-process check.
	 */
	public void initQsbkLiveSDK(String channelName) {
		CoreUtils.init(this, Constants.SOURCE, "YOUR_LIVE_APP_KEY", channelName);
		CoreUtils.getInstance().setUserInfoProvider(new UserInfoProvider() {
			@Override
			public long getBalance() {
				return UserManager.getInstance().getBalance();
			}

			@Override
			public void setBalance(long balance) {
				UserManager.getInstance().setBalance(balance);
			}

			@Override
			public boolean isLogin() {
				return UserManager.getInstance().isLogin();
			}

			@Override
			public String getToken() {
				return UserManager.getInstance().getToken();
			}

			@Override
			public User getUser() {
				return UserManager.getInstance().getUser();
			}

			@Override
			public void setLevel(int level) {
				UserManager.getInstance().setLevel(level);
			}

			@Override
			public int getLevel() {
				return UserManager.getInstance().getLevel();
			}

			@Override
			public long getCertificate() {
				return UserManager.getInstance().getCertificate();
			}

            @Override
            public void setToken(String token) {
                    UserManager.getInstance().setToken(token);
            }

			@Override
			public void setCertificate(long certificate) {
				UserManager.getInstance().setCertificate(certificate);
			}
            @Override
            public void setUser(User user) {
                UserManager.getInstance().setUser(user);
            }

            @Override
            public void onLogout(String msg) {
                // Clears the login first; the login prompt with the message opens only while the
                // app is in the foreground. FLAG_ACTIVITY_NEW_TASK is required because the
                // activity is started from the application context.
                AppUtils.doLogout();

                if (!AppUtils.isBackground(CoreUtils.getInstance().getAppContext())) {
                    Intent intent = new Intent(CoreUtils.getInstance().getAppContext(), DialogToLoginActivity.class);
                    intent.putExtra("message", msg);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    CoreUtils.getInstance().getAppContext().startActivity(intent);
                }
            }

			@Override
			public void toUserPage(Activity activity, User user) {
				AppUtils.toUserPage(activity, user);
			}

			@Override
			public void toPay(Activity activity, int requestCode) {
				AppUtils.toPayActivity(activity, requestCode);
			}

			@Override
			public void toMain(Activity activity) {
				Intent intent = new Intent();
				intent.setClass(activity, MainActivity.class);
				// BROUGHT_TO_FRONT lets an existing MainActivity come forward instead of a
				// separate one being stacked.
				intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				activity.startActivity(intent);
			}

			@Override
			public void toLogin(Activity activity, int requestCode) {
				// Ignores rapid repeat taps. Live screens get the dialog-style login started for a
				// result with the caller's requestCode; other activities use AppUtils.toLogin.
				if (!AppUtils.isFastDoubleClick()) {
					if (activity instanceof LiveBaseActivity) {
						Intent loginDialog = new Intent();
						loginDialog.setClass(activity, LoginDialogActivity.class);
						activity.startActivityForResult(loginDialog, requestCode);
					} else {
						AppUtils.toLogin(activity, requestCode);
					}
				}
			}

			@Override
			public void toShare(Activity activity, CommonVideo video, String source, int requestCode) {
                AppUtils.toShareVideo(activity, video, source, requestCode);
			}

			@Override
			public void toLive(Activity activity, String channelId, String source, long lastLiveNowId) {
				AppUtils.toViewLive(activity, channelId, source, lastLiveNowId);
			}
        });
        // Every method here casts the ImageView to SimpleDraweeView, so passing a plain ImageView
        // throws ClassCastException.
        CoreUtils.getInstance().setImageProvider(new ImageProvider() {
            @Override
            public void loadImage(ImageView imageView, String url) {
                AppUtils.loadVideoImage((SimpleDraweeView) imageView, url);
            }

			@Override
			public void loadWebpImage(ImageView imageView, String url) {
				// Builds its own controller so that animated WebP images start playing as soon as
				// they load.
				SimpleDraweeView draweeView = (SimpleDraweeView) imageView;

				Uri uri = Uri.parse(url);
				DraweeController draweeController = Fresco.newDraweeControllerBuilder()
						.setUri(uri)
						.setAutoPlayAnimations(true)
						.build();
				draweeView.setController(draweeController);
			}

            @Override
            public void loadGift(ImageView imageView, String url, boolean asGif) {
                AppUtils.loadGift((SimpleDraweeView) imageView, url, asGif);
            }

			@Override
			public void loadAvatar(ImageView imageView, String url, boolean asCircle) {
				AppUtils.loadAvatar((SimpleDraweeView) imageView, url, asCircle);
			}

			@Override
			public void clearMemoryCaches() {
				Fresco.getImagePipeline().clearMemoryCaches();
			}

			// Fetches the decoded image through the pipeline and delivers it on whichever thread
			// produces the result, because CallerThreadExecutor runs the subscriber inline. Fresco
			// releases the image after onNewResultImpl returns, so the callback has to copy the
			// bitmap if it keeps it; on failure the callback is never called.
			@Override public void getCacheBitmap(Activity activity, String url, final ImageProvider.BitmapCallback callback) {
				ImageRequest imageRequest = ImageRequest.fromUri(url);
				ImagePipeline imagePipeline = Fresco.getImagePipeline();

				DataSource<CloseableReference<CloseableImage>> dataSource =
						imagePipeline.fetchDecodedImage(imageRequest, activity.getApplicationContext());
				dataSource.subscribe(new BaseBitmapDataSubscriber() {
					@Override
					protected void onNewResultImpl(Bitmap bitmap) {
						if (callback != null) {
							callback.call(bitmap);
						}
					}

					@Override
					protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {

					}
				}, CallerThreadExecutor.getInstance());
			}
		});
    }

}

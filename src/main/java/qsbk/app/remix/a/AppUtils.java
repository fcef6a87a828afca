package qsbk.app.remix.a;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;

import com.facebook.common.util.UriUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.r0adkll.slidr.model.SlidrConfig;

import java.util.List;
import java.util.Locale;

import qsbk.app.core.b.ApiUrls;
import qsbk.app.core.b.RequestManager;
import qsbk.app.core.b.ResponseCallback;
import qsbk.app.core.b.a.BaseResponse;
import qsbk.app.core.d.CoreUtils;
import qsbk.app.core.d.DeviceUtils;
import qsbk.app.core.d.PreferenceManager;
import qsbk.app.core.d.ToastUtils;
import qsbk.app.core.model.CommonVideo;
import qsbk.app.core.model.User;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.web.ui.WebActivity;
import qsbk.app.core.widget.SimpleDialog;
import qsbk.app.live.ui.LiveBaseActivity;
import qsbk.app.live.ui.GiftRankActivity;
import qsbk.app.live.ui.LivePullActivity;
import qsbk.app.live.ui.LivePushActivity;
import qsbk.app.live.ui.LiveUserLevelActivity;
import qsbk.app.pay.ui.PayActivity;
import qsbk.app.pay.ui.WithdrawActivity;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Music;
import qsbk.app.remix.model.MusicLib;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.SettingActivity;
import qsbk.app.remix.ui.feed.CommentActivity;
import qsbk.app.remix.ui.feed.FeedActivity;
import qsbk.app.remix.ui.feed.MusicBattleActivity;
import qsbk.app.remix.ui.login.LoginActivity;
import qsbk.app.remix.ui.music.MusicDetailActivity;
import qsbk.app.remix.ui.music.MusicListActivity;
import qsbk.app.remix.ui.share.ShareActivity;
import qsbk.app.remix.ui.user.DraftActivity;
import qsbk.app.remix.ui.user.UserPageActivity;
import qsbk.app.remix.ui.video.VideoRecordActivity;
import qsbk.app.remix.ui.widget.VideoPlayerView;

/**
 * The app's router and helpers: opens screens, loads images into drawee views and answers for the
 * app's state.
 */
public class AppUtils {

    public static boolean isTopSplashActivity = false;

    public static boolean isFastDoubleClick() {
        return CoreUtils.isFastDoubleClick();
    }

    public static void showDialogFragment(BaseActivity activity, SimpleDialog.Builder builder) {
        CoreUtils.showDialogFragment(activity, builder);
    }

    /** Swipe from the left edge closes the screen. */
    public static SlidrConfig.Builder getSlidrConfigBuilder() {
        return new SlidrConfig.Builder().edge(true);
    }

    public static SlidrConfig getSlidrConfig() {
        return getSlidrConfigBuilder().build();
    }

    public static boolean isLogin() {
        return UserManager.getInstance().isLogin();
    }

    public static void doLogout() {
        UserManager.getInstance().setToken(null);
        UserManager.getInstance().setUser(null);
        UserManager.getInstance().setBalance(0);
        UserManager.getInstance().setLevel(0);
        AppController.getInstance().clearFollowCache();
    }

    /** True when no process of the app is in the foreground. */
    public static boolean isBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.processName.equals(context.getPackageName())) {
                    return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return true;
    }

    public static void toLogin(Activity activity) {
        activity.startActivity(new Intent(activity, LoginActivity.class));
    }

    /** RESULT_OK comes back once logged in. */
    public static void toLogin(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, LoginActivity.class), requestCode);
    }

    /** True while a video waits in the upload queue or uploads. */
    public static boolean hasVideoUploading(Context context) {
        return !qsbk.app.remix.net.upload.UploadListenerHelper.getInstance().isNoWaitingOrUploadingTask();
    }

    /** Google Play builds update through the store, not in the app. */
    public static boolean isGoogleChannel() {
        return "google".equals(DeviceUtils.getChannel());
    }

    /**
     * Asks the server for the latest release: a newer one is offered for download, and the
     * "update" setting keeps whether there is one. When quiet, "up to date" and failures say nothing.
     */
    public static void checkVersionUpdate(final Activity activity, final boolean quiet) {
        RequestManager.getInstance().get(ApiUrls.CHECK_UPDATE, new ResponseCallback() {
            @Override
            public void onSuccess(BaseResponse response) {
                boolean newer = response.getSimpleDataInt("version_code") > DeviceUtils.getAPPVersionCode();
                PreferenceManager.instance().putBoolean("update", newer);
                if (newer) {
                    String msg = activity.getString(R.string.update_found, response.getSimpleDataStr("version_name"), response.getSimpleDataStr("desc"));
                    ask(activity, msg, R.string.update_now, new Intent(Intent.ACTION_VIEW, Uri.parse(response.getSimpleDataStr("url"))));
                } else if (!quiet) {
                    ToastUtils.Short(R.string.update_latest);
                }
            }

            @Override
            public void onFailed(int code, String msg) {
                if (!quiet) {
                    ToastUtils.Short(msg);
                }
            }
        });
    }

    /** Asks for a rating in the app market. */
    public static void doGrade(Activity activity) {
        ask(activity, activity.getString(R.string.grade_hint), R.string.grade_now, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
    }

    /** A dialog whose positive action opens target (no app for it: a toast says so). */
    private static void ask(final Activity activity, String msg, int positive, final Intent target) {
        if (activity.isFinishing()) {
            return;
        }
        final SimpleDialog dialog = new SimpleDialog(activity, R.style.SimpleDialog);
        dialog.title(msg).negativeAction(activity.getString(R.string.setting_cancel)).negativeActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        }).positiveAction(activity.getString(positive)).positiveActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                try {
                    activity.startActivity(target);
                } catch (ActivityNotFoundException ex) {
                    ToastUtils.Short(R.string.no_app_to_open);
                }
            }
        }).show();
    }

    /** value with the given number of decimals, e.g. (5.5f, 2) gives "5.50". */
    public static String formatDigit(float value, int digits) {
        return String.format(Locale.US, "%." + digits + "f", value);
    }

    public static void toSystemSetting(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, SettingActivity.class), requestCode);
    }

    /** The server's page of this id, in WebActivity. */
    public static void toOpenLocalWeb(Context context, String id, String title) {
        WebActivity.launch(context, RequestManager.getServerUrl() + String.format(ApiUrls.WEB_PAGE, id), title);
    }

    public static void toLiveSpecification(Context context) {
        toOpenLocalWeb(context, "live_rules", context.getString(R.string.live_specification));
    }

    public static void toFeedback(Context context) {
        WebActivity.launch(context, RequestManager.getServerUrl() + ApiUrls.WEB_FEEDBACK, context.getString(R.string.feedback));
    }

    public static void toUserPage(Activity activity, User user) {
        activity.startActivity(new Intent(activity, UserPageActivity.class).putExtra("user", user));
    }

    /** The page's result carries "is_follow" after a follow or unfollow. */
    public static void toUserPage(Activity activity, User user, int requestCode) {
        activity.startActivityForResult(new Intent(activity, UserPageActivity.class).putExtra("user", user), requestCode);
    }

    public static void toExp(Activity activity) {
        activity.startActivity(new Intent(activity, LiveUserLevelActivity.class));
    }

    public static void toWithdraw(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, WithdrawActivity.class), requestCode);
    }

    public static void toGiftRankActivity(Context context, User user, boolean isAnchor, long couponReceive) {
        Intent intent = new Intent(context, GiftRankActivity.class);
        intent.putExtra("user", user);
        intent.putExtra("is_anchor", isAnchor);
        intent.putExtra("coupon_receive", couponReceive);
        start(context, intent, -1);
    }

    /**
     * The live room of the video's author; it answers with "liveStreamId", "liveStatus" (0: the
     * stream has ended) and "isFollowLiveUser".
     */
    public static void toViewLive(Context context, Video video, int requestCode) {
        Intent intent = new Intent(context, LivePullActivity.class);
        intent.putExtra("liveUserId", String.valueOf(video.author.origin_id));
        intent.putExtra("liveUserSource", video.author.origin);
        start(context, intent, requestCode);
    }

    /** The start-live screen. */
    public static void toStartLive(Activity activity) {
        activity.startActivity(new Intent(activity, LivePushActivity.class));
    }

    /** One video in FeedActivity. */
    public static void toFeed(Context context, Video video) {
        Intent intent = new Intent(context, FeedActivity.class);
        intent.putExtra("article", video);
        start(context, intent, -1);
    }

    /** The comments of a video; answers RESULT_OK with "commentCount" and "voteCount". */
    public static void toVideoComment(Activity activity, Video video, int requestCode) {
        Intent intent = new Intent(activity, CommentActivity.class);
        intent.putExtra("article", video);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void toPayActivity(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, PayActivity.class), requestCode);
    }

    /** The share screen for this video; from tells where the share started ("web", "live", ...). */
    public static void toShareVideo(Activity activity, CommonVideo video, String from, int requestCode) {
        Intent intent = new Intent(activity, ShareActivity.class);
        intent.putExtra("video", video);
        intent.putExtra("from", from);
        activity.startActivityForResult(intent, requestCode);
    }

    /** The share screen the feed opens by itself once a video just published (from, at path) plays. */
    public static void toShareVideo(Activity activity, Video video, String from, String path) {
        toShareVideo(activity, video, from, -1);
    }

    /** The live room of the user channelId of source (a number), as a web page asks for it. */
    public static void toViewLive(Activity activity, String channelId, String source, long lastLiveNowId) {
        Intent intent = new Intent(activity, LivePullActivity.class);
        intent.putExtra("liveUserId", channelId);
        intent.putExtra("liveUserSource", source.matches("\\d+") ? Long.parseLong(source) : 0);
        activity.startActivity(intent);
    }

    /** The live room of the user with this id at source (2: this app's users). */
    public static void toViewLive(Context context, String id, long source) {
        Intent intent = new Intent(context, LivePullActivity.class);
        intent.putExtra("liveUserId", id);
        intent.putExtra("liveUserSource", source);
        start(context, intent, -1);
    }

    public static void loadVideoImage(SimpleDraweeView view, String url) {
        view.setHierarchy(AppController.getInstance().getGenericDraweeHierarchyBuilder().build());
        view.setImageURI(url != null ? Uri.parse(url) : null);
    }

    /**
     * The thumbnail of a cover at a size; the server keeps one size of each, which the loader
     * decodes down to the size asked.
     */
    public static String getVideoThumbnail(String url, int width, int height) {
        return url;
    }

    public static void loadVideoImage(SimpleDraweeView view, Video video, int width, int height) {
        loadVideoImage(view, video, width, height, false);
    }

    /** The cover; roundTop rounds the top corners (a card's). */
    public static void loadVideoImage(SimpleDraweeView view, Video video, boolean roundTop) {
        view.setHierarchy(hierarchy(roundTop));
        view.setImageURI(video.getThumbUrl() != null ? Uri.parse(video.getThumbUrl()) : null);
    }

    private static GenericDraweeHierarchy hierarchy(boolean roundTop) {
        return (roundTop ? AppController.getInstance().getGenericDraweeHierarchyTopRoundingBuilder()
                : AppController.getInstance().getGenericDraweeHierarchyBuilder()).build();
    }

    public static void loadVideoImage(SimpleDraweeView view, Video video, int width, int height, boolean roundTop) {
        String url = getVideoThumbnail(video.getThumbUrl(), width, height);
        view.setHierarchy(hierarchy(roundTop));
        view.setController(Fresco.newDraweeControllerBuilder()
                .setImageRequest(url == null ? null : ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                        .setResizeOptions(new ResizeOptions(width, height)).build())
                .setOldController(view.getController())
                .build());
    }

    /** Drops an image from Fresco's memory and disk caches. */
    public static void releaseFrescoCache(String url) {
        if (url != null) {
            Fresco.getImagePipeline().evictFromCache(Uri.parse(url));
        }
    }

    public static void loadAvatar(SimpleDraweeView view, String url) {
        loadAvatar(view, url, true);
    }

    /** The big square avatar at the top of a user page. */
    public static void loadLargeAvatar(SimpleDraweeView view, String url) {
        loadAvatar(view, url, false);
    }

    public static void loadCouponAvatar(SimpleDraweeView view, String url) {
        loadAvatar(view, url, true);
        view.getHierarchy().setPlaceholderImage(AppController.getInstance().getCouponAvatarPlaceholderDrawable());
    }

    /** The song's disc: its cover, round, on the music placeholder. */
    public static void loadMusic(SimpleDraweeView view, Music music) {
        GenericDraweeHierarchy hierarchy = view.getHierarchy();
        hierarchy.setPlaceholderImage(AppController.getInstance().getMusicPlaceholderDrawable());
        hierarchy.setRoundingParams(RoundingParams.asCircle());
        view.setImageURI(music != null && music.cover != null ? Uri.parse(music.cover) : null);
    }

    public static void loadAvatar(SimpleDraweeView view, String url, boolean asCircle) {
        GenericDraweeHierarchy hierarchy = view.getHierarchy();
        hierarchy.setPlaceholderImage(AppController.getInstance().getAvatarPlaceholderDrawable());
        hierarchy.setRoundingParams(asCircle ? RoundingParams.asCircle() : null);
        view.setImageURI(url != null ? Uri.parse(url) : null);
    }

    public static void loadGift(SimpleDraweeView view, String url, boolean asGif) {
        view.getHierarchy().setPlaceholderImage(AppController.getInstance().getGiftPlaceholderDrawable());
        view.setController(Fresco.newDraweeControllerBuilder()
                .setUri(url != null ? Uri.parse(url) : null)
                .setAutoPlayAnimations(asGif)
                .setOldController(view.getController())
                .build());
    }

    /** The live room's screen. */
    public static Class<?> getLivePullClass() {
        return LivePullActivity.class;
    }

    /** The drafts screen is the one on top. */
    public static boolean isInDraft(Context context) {
        return isOnTop(context, DraftActivity.class);
    }

    /** The screen on top of the app's task is one of this kind. */
    private static boolean isOnTop(Context context, Class<?> screen) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        try {
            return tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null
                    && screen.isAssignableFrom(Class.forName(tasks.get(0).topActivity.getClassName()));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** A video plays on a screen of the app, or the live room is on top. */
    public static boolean isVideoPlayingOrLiving(Context context) {
        return VideoPlayerView.isAnyPlaying() || isOnTop(context, LiveBaseActivity.class);
    }

    /** The recording screen or the live room is on top. */
    public static boolean isVideoRecordingOrLiving(Context context) {
        return isOnTop(context, VideoRecordActivity.class) || isOnTop(context, LiveBaseActivity.class);
    }

    /** A drawable of the app as an image uri for a drawee view. */
    public static Uri getResPath(int drawableRes) {
        return UriUtil.getUriForResourceId(drawableRes);
    }

    /** The avatar of the app's own (official) messages. */
    public static Uri getMessageOfficalDefault() {
        return getResPath(R.drawable.ic_launcher);
    }

    /** The cover (at url) of the video videoId. */
    public static void loadVideoImage(SimpleDraweeView view, String url, long videoId) {
        loadVideoImage(view, url);
    }

    private static void start(Context context, Intent intent, int requestCode) {
        if (requestCode > 0 && context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else {
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }

    /** The recording screen, with a song chosen (or none). */
    public static void toVideoRecord(Context context, Music music) {
        start(context, new Intent(context, VideoRecordActivity.class).putExtra("music", music), 0);
    }

    /** A list of the library; from the recording screen ("recorder") the song chosen comes back. */
    public static void toMusicList(Context context, MusicLib musicLib, String from) {
        Intent intent = new Intent(context, MusicListActivity.class).putExtra("musicLib", musicLib).putExtra("from", from);
        start(context, intent, "recorder".equals(from) ? MusicListActivity.REQUEST_MUSIC_LIST : 0);
    }

    public static void toMusicDetail(Activity activity, Music music) {
        toMusicDetail(activity, music, "feed", 0);
    }

    public static void toMusicDetail(Context context, Music music, String from, int requestCode) {
        start(context, new Intent(context, MusicDetailActivity.class).putExtra("music", music).putExtra("from", from), requestCode);
    }

    public static void toMusicBattle(Activity activity, Music music) {
        activity.startActivity(new Intent(activity, MusicBattleActivity.class).putExtra("music", music));
    }

    public static void loadMusic(SimpleDraweeView view, Music music, Drawable overlay) {
        view.getHierarchy().setOverlayImage(overlay);
        loadMusic(view, music);
    }

    public static void loadMusicLib(SimpleDraweeView view, String url) {
        view.getHierarchy().setPlaceholderImage(AppController.getInstance().getMusicLibPlaceholderDrawable());
        view.setImageURI(url != null ? Uri.parse(url) : null);
    }

    public static void loadVideoImage(SimpleDraweeView view, Video video) {
        loadVideoImage(view, video.pic_url != null ? video.pic_url : video.thumbnail_url);
    }
}

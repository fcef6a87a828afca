package qsbk.app.remix.a;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.r0adkll.slidr.model.SlidrConfig;

import java.util.List;

import qsbk.app.core.model.CommonVideo;
import qsbk.app.core.model.User;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.remix.AppController;
import qsbk.app.remix.model.Music;
import qsbk.app.remix.model.MusicLib;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.music.MusicDetailActivity;
import qsbk.app.remix.ui.music.MusicListActivity;
import qsbk.app.remix.ui.user.DraftActivity;
import qsbk.app.remix.ui.video.VideoRecordActivity;
import qsbk.app.remix.ui.feed.CommentActivity;
import qsbk.app.remix.ui.feed.FeedActivity;
import qsbk.app.remix.ui.feed.MusicBattleActivity;

/**
 * The app's router and helpers: opens screens, loads images into drawee views and answers for the
 * app's state.
 */
public class r {

    public static boolean isTopSplashActivity = false;

    public static boolean isFastDoubleClick() {
        return qsbk.app.core.d.a_2.isFastDoubleClick();
    }

    public static void showDialogFragment(BaseActivity activity, qsbk.app.core.widget.b.a builder) {
        qsbk.app.core.d.a_2.showDialogFragment(activity, builder);
    }

    /** Swipe from the left edge closes the screen. */
    public static SlidrConfig.Builder getSlidrConfigBuilder() {
        return new SlidrConfig.Builder().edge(true);
    }

    public static SlidrConfig getSlidrConfig() {
        return getSlidrConfigBuilder().build();
    }

    public static boolean isLogin() {
        return f.getInstance().isLogin();
    }

    public static void doLogout() {
        f.getInstance().setToken(null);
        f.getInstance().setUser(null);
        f.getInstance().setBalance(0);
        f.getInstance().setLevel(0);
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

    public static void toLogin(Activity activity, int requestCode) {
    }

    public static void toLogin(Activity activity) {
        toLogin(activity, 0);
    }

    public static void toUserPage(Activity activity, User user) {
    }

    /** The user page comes with issue 6; it answers "is_follow". */
    public static void toUserPage(Activity activity, User user, int requestCode) {
    }

    /** One video in FeedActivity. */
    public static void toFeed(Context context, Video video) {
        Intent intent = new Intent(context, FeedActivity.class);
        intent.putExtra("article", video);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** The comments of a video; answers RESULT_OK with "commentCount" and "voteCount". */
    public static void toVideoComment(Activity activity, Video video, int requestCode) {
        Intent intent = new Intent(activity, CommentActivity.class);
        intent.putExtra("article", video);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void toPayActivity(Activity activity, int requestCode) {
    }

    public static void toShareVideo(Activity activity, CommonVideo video, String from, int requestCode) {
    }

    /** The share screen comes with issue 10: the share offered after publishing. */
    public static void toShareVideo(Activity activity, Video video, String from, String path) {
    }

    public static void toViewLive(Activity activity, String channelId, String source, long lastLiveNowId) {
    }

    public static void loadVideoImage(SimpleDraweeView view, String url) {
        view.setHierarchy(AppController.getInstance().getGenericDraweeHierarchyBuilder().build());
        view.setImageURI(url != null ? Uri.parse(url) : null);
    }

    public static void loadAvatar(SimpleDraweeView view, String url) {
        loadAvatar(view, url, true);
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

    /** The live room's screen (the live issue's). */
    public static Class<?> getLivePullClass() {
        return null;
    }

    public static void toOpenLocalWeb(Context context, String id, String title) {
    }

    /** The drafts screen is the one on top. */
    public static boolean isInDraft(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        return tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null
                && DraftActivity.class.getName().equals(tasks.get(0).topActivity.getClassName());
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

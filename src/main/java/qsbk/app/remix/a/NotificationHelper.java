/*
 * Builds and posts status-bar notifications for push messages and for upload or update progress.
 * showNotification works in two steps. First it chooses the activity to open from the push type,
 * or else from the redirect_type and redirect_id in ext, falling back to the hot tab of
 * MainActivity. Then it chooses a notification id, which decides whether the new notification
 * replaces an earlier one or sits beside it. The static system-notice counter and fail_videoIds
 * are the state shared across calls; the cancel methods use the same ids to remove notifications.
 */
package qsbk.app.remix.a;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONObject;

import qsbk.app.core.d.CoreUtils;
import qsbk.app.core.d.Logger;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.net.upload.UploadService;
import qsbk.app.remix.ui.MainActivity;
import qsbk.app.remix.ui.feed.FeedActivity;
import qsbk.app.remix.ui.user.DraftActivity;

public class NotificationHelper {
    private static final String TAG = NotificationHelper.class.getSimpleName();

    /**
     * SHARE, SHARE_FAIL, UPDATE_PROGRESS and UPLOAD_PROGRESS are compared against the push type in
     * showNotification. MSGCENTER, LIVE and VIDEO are compared against the redirect_type read from
     * ext.
     */
    public static final String REDIRECT_TYPE_SHARE_FAIL = "share_fail";
    public static final String REDIRECT_TYPE_SHARE = "share";
    public static final String REDIRECT_TYPE_UPDATE_PROGRESS = "update_progress";
    public static final String REDIRECT_TYPE_UPLOAD_PROGRESS = "upload_progress";

    public static final String REDIRECT_TYPE_MSGCENTER = "msgcenter";
    public static final String REDIRECT_TYPE_LIVE = "live";
    public static final String REDIRECT_TYPE_VIDEO = "video";
    public static final String PUSH_TYPE_DAILY_RECOMMEND = "daily_recommend";
    public static final String PUSH_TYPE_EDIT_RECOMMEND = "system_index_recommend";
    public static final String PUSH_TYPE_SYSTEM_LOGOUT = "system_logout";
    public static final String PUSH_TYPE_FOLLOW_LIVE = "follow_live";
    public static final String PUSH_TYPE_FOLLOW_VIDEO = "follow_video";

    public static final String PUSH_TYPE_SYSTEM_NOTICE = "system_notice";


    /**
     * Fixed ids mean a new notification of the same kind replaces the one already shown. The
     * update and upload ids are public so other code can post or cancel those notifications.
     */
    public final static int NOTIFY_ID_VIDEO_UPDATE = 0;


    private final static int NOTIFY_ID_COMMON = 1;
    private final static int NOTIFY_ID_EDIT_RECOMMEND = 2;
    private final static int NOTIFY_ID_SYSTEM_LOGOUT = 3;

    private final static int NOTIFY_ID_DAILY_RECOMMEND = 4;
    /**
     * Each system notice pre-increments this counter, so the first one gets id 101, the next 102,
     * and so on. cancelCommonNotification walks from 101 up to the current value, and nothing here
     * lowers it.
     */
    private static int NOTIFY_ID_SYSTEM_NOTICE = 100;

    public final static String NOTIFICATION = "notification";

    public final static int NOTIFY_ID_VIDEO_UPLOAD = 5;

    /**
     * Each share_fail notification appends its id, the current upload's video id cast to int, to
     * this public list. Entries are never removed in this class.
     */
    public static ArrayList<Integer> fail_videoIds = new ArrayList<Integer>();

    private String mContent;
    private String mTitle;

    private Notification mNotification;
    private static NotificationHelper mInstance;

    /**
     * Lazily creates the single shared instance, taking the class lock only while it has not yet
     * been created.
     */
    public static NotificationHelper instance() {
        if (mInstance == null) {
            synchronized (NotificationHelper.class) {
                if (mInstance == null) mInstance = new NotificationHelper();
            }
        }
        return mInstance;
    }

    /**
     * NotificationManager.cancelAll removes every notification this app has posted, including
     * ongoing progress notifications.
     */
    public void cancelAllNotification() {
        Logger.d(TAG, "cancel all notification");
        NotificationManager notificationManager = (NotificationManager) AppController
                .getInstance().getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancelAll();
    }

    /**
     * Removes the common notification and every system notice posted so far (ids 101 through the
     * counter). The loop runs only after at least one notice has been shown.
     */
    public void cancelCommonNotification() {
        cancelNotification(NOTIFY_ID_COMMON);

        if(NOTIFY_ID_SYSTEM_NOTICE>100){
            for (int i = 101; i <= NOTIFY_ID_SYSTEM_NOTICE; i++) {
                cancelNotification(i);
            }
        }
    }

    public void cancelLogoutNotification() {
        cancelNotification(NOTIFY_ID_SYSTEM_LOGOUT);
    }

    public void cancelNotification(int id) {
        Logger.d(TAG, "cancel notification");
        NotificationManager notificationManager = (NotificationManager) AppController
                .getInstance().getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancel(id);
    }

    /** The video of a push's id in FeedActivity, or null when the id is no number (the hot tab). */
    public static Intent getVideoIntent(Context context, String videoId) {
        // Long.valueOf throws NumberFormatException for a null id as well as a non-numeric one, so
        // a push without ext also gets null here.
        try {
            Video video = Video.newInstance(Long.valueOf(videoId));
            return new Intent(context, FeedActivity.class).putExtra("article", video);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * status -1 posts a plain alert with sound and vibration. Any other value is drawn as progress
     * out of 100 on an ongoing notification that the user cannot clear. The title and content are
     * stored in fields before use.
     */
    public void showNotification(Context context, String pushType, String title,
                                 String content, int status, long when, JSONObject ext) {
        mTitle = title;
        mContent = content;

        Intent notificationIntent = null;
        String redirectType = null;
        String redirectId = null;

        // optString returns an empty string for a missing key, so redirectType stays null only
        // when ext itself is null. Both cases count as empty further down.
        if (null != ext) {
            redirectType = ext.optString("redirect_type");
            redirectId = ext.optString("redirect_id");
        }

        Logger.d(TAG, "redirectType is " + redirectType + ", redirectId is " + redirectId);

        // The push type is tested before redirectType, so a push type matched here never reaches
        // the redirect branches. For example, daily_recommend with redirect_type msgcenter still
        // opens a video.
        if (PUSH_TYPE_DAILY_RECOMMEND.equals(pushType)) {
            Logger.d(TAG, "type is daily_recommend, user click to FeedActivity");

            notificationIntent = getVideoIntent(context, redirectId);

        } else if (PUSH_TYPE_FOLLOW_LIVE.equals(pushType)) {
            //直播
            if (REDIRECT_TYPE_LIVE.equals(redirectType)) {
                // Logs the receipt with the live id and an origin_userId pair before building the
                // intent. A follow_live push whose redirect type is not live leaves the intent
                // null, and it falls back to the hot tab.
                com.qiushibaike.statsdk.i.onEvent(context, "push_follow_live", "receive", redirectId,
                        CoreUtils.getInstance().getUserInfoProvider().getUserOrigin()
                              + "_" + CoreUtils.getInstance().getUserInfoProvider().getUserId(),
                        "");
                notificationIntent = new Intent(context, AppUtils.getLivePullClass());
                notificationIntent.putExtra("liveUserId", redirectId);
                notificationIntent.putExtra("fromPush", true);
                notificationIntent.putExtra("liveUserSource", 2);
            }
        } else if (REDIRECT_TYPE_SHARE.equals(pushType)) {
            if (null != ext) {
                // ext must carry an actual Video object under "video" for this cast. A value of
                // any other type would throw ClassCastException.
                Video shareVideo = (Video) ext.opt("video");
                String from = ext.optString("from");
                String sourcePath = ext.optString("path");

                notificationIntent = new Intent(context, FeedActivity.class);
                notificationIntent.putExtra("article", shareVideo);
                notificationIntent.putExtra("from", from);
                notificationIntent.putExtra("path", sourcePath);
            }
        } else if (REDIRECT_TYPE_SHARE_FAIL.equals(pushType)) {//上传失败时消息栏点击跳转
            notificationIntent = new Intent(context, DraftActivity.class);
        } else if (REDIRECT_TYPE_VIDEO.equals(redirectType)) {//普通视频
            notificationIntent = getVideoIntent(context, redirectId);

        } else if (TextUtils.isEmpty(redirectType)) {
            notificationIntent = new Intent(context, MainActivity.class);
            notificationIntent.putExtra("tab", "hot");
        } else if (REDIRECT_TYPE_MSGCENTER.equalsIgnoreCase(redirectType)) {//消息中心
            //消息中心，若已登录，则进入message tab页；否则进入hot tab页
            if (UserManager.getInstance().isLogin()) {
                Logger.d(TAG,
                        "redirectType is msgcenter, user has login and click to message tab");
                notificationIntent = new Intent(context, MainActivity.class);
                notificationIntent.putExtra("tab", "message");
            } else {
                Logger.d(TAG,
                        "redirectType is msgcenter, user has not login and click to message tab");
                notificationIntent = new Intent(context, MainActivity.class);
                notificationIntent.putExtra("tab", "hot");
            }
        }
        // This fallback also covers a daily or video push with a non-numeric id, a share push
        // without ext, and any redirect type not listed above.
        if (null == notificationIntent) {
            notificationIntent = new Intent(context, MainActivity.class);
            notificationIntent.putExtra("tab", "hot");
        }

        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from outside any
        // activity. The NOTIFICATION extra tells the target that it was opened from a
        // notification.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.putExtra(NOTIFICATION, true);

        long id;
        // Push types with a fixed id replace their previous notification. The other branches below
        // give each message its own id.
        if (!TextUtils.isEmpty(pushType))

        {
            if (PUSH_TYPE_DAILY_RECOMMEND.equals(pushType)) {
                id = NOTIFY_ID_DAILY_RECOMMEND;
            } else if (PUSH_TYPE_EDIT_RECOMMEND.equals(pushType)) {
                id = NOTIFY_ID_EDIT_RECOMMEND;
            } else if (PUSH_TYPE_SYSTEM_LOGOUT.equals(pushType)) {
                id = NOTIFY_ID_SYSTEM_LOGOUT;
            } else if (PUSH_TYPE_FOLLOW_LIVE.equals(pushType) || PUSH_TYPE_FOLLOW_VIDEO.equals(pushType)) {
                try {
                    // A redirect_id of "12345" gives id 12345, so each followed user or video
                    // keeps its own notification. A non-numeric id falls back to the current time
                    // in milliseconds, and the later (int) cast keeps only its low 32 bits.
                    id = Long.valueOf(redirectId);
                } catch (NumberFormatException e) {
                    id = System.currentTimeMillis();
                }
            } else if (PUSH_TYPE_SYSTEM_NOTICE.equals(pushType)) {
                // For example, with the counter at 100 the first notice gets 101.
                id = ++NOTIFY_ID_SYSTEM_NOTICE;
            } else if (REDIRECT_TYPE_SHARE.equals(pushType)) {
                id = System.currentTimeMillis();
            } else if (REDIRECT_TYPE_SHARE_FAIL.equals(pushType)) {
                // Keyed by the upload's video id, so a failure notification for one video replaces
                // only that video's earlier failure notification.
                id = UploadService.getCurrentVideoId();
                fail_videoIds.add((int) id);
            } else if (REDIRECT_TYPE_UPLOAD_PROGRESS.equals(pushType)) {
                id = NOTIFY_ID_VIDEO_UPLOAD;
            } else if (REDIRECT_TYPE_UPDATE_PROGRESS.equals(pushType)) {
                id = NOTIFY_ID_VIDEO_UPDATE;
            } else {
                id = NOTIFY_ID_COMMON;
            }
        } else

        {
            id = NOTIFY_ID_COMMON;
        }

        // The id doubles as the request code. With FLAG_UPDATE_CURRENT, reposting under the same
        // id replaces the extras of the existing PendingIntent, while distinct ids keep separate
        // intents, so each notification opens its own target.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) id,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            /* 创建状态栏下拉通知栏提示信息 */
        builder.setContentTitle(mTitle);
            /* 创建状态栏下拉通知栏具体信息 */
        builder.setContentText(mContent);
        builder.setWhen(when);
            /* 创建状态栏提示信息 */
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setAutoCancel(true);
        builder.setTicker(mTitle);

        // For example, status 40 draws a bar at 40 of 100.
        if (status != -1) {
            builder.setProgress(100, status, false);
            builder.setOngoing(true);
        }

        builder.setContentIntent(pendingIntent);
        mNotification = builder.build();

        // Only plain alerts get default sound and vibration, so progress notifications stay
        // silent.
        if (status == -1) {
            mNotification.defaults |= Notification.DEFAULT_SOUND;
            mNotification.defaults |= Notification.DEFAULT_VIBRATE;
        } else {
            mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
            mNotification.flags |= Notification.FLAG_NO_CLEAR;
        }
            /* 发出通知 */
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Posting with an id already on screen replaces that notification instead of adding a new
        // one.
        notificationManager.notify((int) id, mNotification);
        Logger.d(TAG, "show notification");
    }

    public void showNotification(Context context, String type, String title, String content,
                                 long when, JSONObject ext) {
        // Posts a plain alert with no progress bar, by passing status -1.
        showNotification(context, type, title, content, -1, when, ext);
    }
}

/*
 * Drives push delivery end to end under Robolectric against the TestServer rule's server. Each
 * test starts the app so it registers a push token and binds it, then posts form fields to the
 * server's push-send endpoint and checks what the app does with them. The helpers share the
 * application and its shadowed system services. background() marks the process as cached so pushes
 * also post notifications, notices() reads the posted notifications, and open() fires a
 * notification's content intent and returns the activity it starts. Tests that need a user call
 * registeredAs1() before pushing with a "to" field, and the last test checks the mobile-data toast
 * by switching the shadowed active network.
 */
package qsbk.app.remix.ui.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static qsbk.app.remix.ui.message.MessageTest.article;
import static qsbk.app.remix.ui.message.MessageTest.badge;
import static qsbk.app.remix.user.Screens.*;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import qsbk.app.core.d.PreferenceManager;
import qsbk.app.live.ui.LivePullActivity;
import qsbk.app.remix.R;
import qsbk.app.remix.TestServer;
import qsbk.app.remix.a.NotificationHelper;
import qsbk.app.remix.a.UserManager;
import qsbk.app.remix.receiver.PushHelper;
import qsbk.app.remix.ui.DialogToFeedActivity;
import qsbk.app.remix.ui.DialogToLoginActivity;
import qsbk.app.remix.ui.MainActivity;
import qsbk.app.remix.ui.SplashActivity;
import qsbk.app.remix.ui.login.LoginActivity;
import qsbk.app.remix.ui.widget.VideoPlayerView;

/**
 * Pushes as they come: the server's push endpoint, the push stand-in the app's start registers
 * (its token bound by the app), PushReceiver and PushHelper; and the mobile data warning.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Rule
    public TestServer server = new TestServer();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads a stored preference and falls back to an empty string when the key is absent, so the
     * await checks can call isEmpty() or equals() without a null check.
     */
    static String pref(String key) {
        return PreferenceManager.instance().getString(key, "");
    }

    /** The app's start registers this device for pushes; its token is bound. */
    static String register() {
        // Starting the splash screen triggers registration, and the await polls until the bind key
        // is non-empty. The assertion then requires the bound value to equal the stored token, so
        // binding any other token fails here.
        start(SplashActivity.class, new Intent());
        TestServer.await(() -> !pref("pushBind").isEmpty());
        assertEquals(pref("pushToken"), pref("pushBind"));
        return pref("pushToken");
    }

    /** Registered, logged in as 小鹿 and the token bound to her. */
    void registeredAs1() {
        // The session is set on the server before register(), so the splash start already carries
        // the user. toBindPush(true) then binds the token to her, and the await waits until the
        // user-bind key holds that same token.
        server.loginAs(1);
        String token = register();
        PushHelper.toBindPush(true);
        TestServer.await(() -> token.equals(pref("pushUserBind")));
    }

    /** What a person or a test sends through the server's push endpoint. */
    void push(String... params) throws Exception {
        // Params alternate between a name and its value, with index i as the name and i+1 as the
        // value. An odd count therefore throws on the last name. For example,
        // push("to","1","type","like") builds to=1&type=like, and only the values are URL-encoded.
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            form.append(i > 0 ? "&" : "").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        // The request goes to the TestServer's own base URL, and any status other than 200 fails
        // the test at the assert below.
        HttpURLConnection conn = (HttpURLConnection) new URL(server.server.url() + "/v1/push/send").openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Writing a body makes the connection a POST, and try-with-resources closes the stream
        // before the response code is read.
        try (OutputStream out = conn.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, conn.getResponseCode());
    }

    void background() {
        // Replaces the shadowed process list with a single entry for this package at
        // IMPORTANCE_CACHED, which is what the app's foreground check sees from then on. Nothing
        // restores the list, so every later push in the same test is handled as in the background.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 0, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    ShadowNotificationManager notices() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The screen a tap on the notification opens. */
    Intent open(Notification notification) throws PendingIntent.CanceledException {
        // Sending the PendingIntent is what a tap would do. Robolectric records the activity start
        // instead of running it, and started() picks that start up.
        notification.contentIntent.send();
        return started();
    }

    Intent started() {
        // A one-element array lets the lambda keep the intent it polls for, because captured
        // locals must be effectively final. The await ends at the first non-null result, and that
        // call also takes the intent off the started-activity queue.
        Intent[] got = new Intent[1];
        TestServer.await(() -> (got[0] = shadowOf(app).getNextStartedActivity()) != null);
        return got[0];
    }

    @Test
    public void theTokenIsStoredAndBoundOnceAndAnAlreadyBoundAnswerCountsAsBound() {
        String token = register();
        assertEquals("ixintui", pref("pushName"));
        // Stored tokens are keyed by provider name plus token. The value 0 means no user is bound
        // yet, and after login the same entry must hold 1, her user id.
        assertEquals(Long.valueOf(0), server.server.store.pushTokens.get("ixintui:" + token));
        // the next start binds again: the server's -804 counts as bound
        PreferenceManager.instance().putString("pushBind", "");
        start(SplashActivity.class, new Intent());
        TestServer.await(() -> token.equals(pref("pushBind")));
        // Still a single stored token, so binding a second time added no entry.
        assertEquals(1, server.server.store.pushTokens.size());

        LoginActivity login = start(LoginActivity.class, new Intent());
        ((EditText) login.findViewById(R.id.et_name)).setText("小鹿");
        ((EditText) login.findViewById(R.id.et_password)).setText("123456");
        tap(login, R.id.btn_login);
        TestServer.await(() -> token.equals(pref("pushUserBind")));
        assertEquals(Long.valueOf(1), server.server.store.pushTokens.get("ixintui:" + token));
        // bound to her already: -805 counts as bound
        PreferenceManager.instance().putString("pushUserBind", "");
        // toBindPushIfNot() rebinds only because the user-bind key was cleared just above. The
        // await shows that the already-bound answer still stored the token.
        PushHelper.toBindPushIfNot();
        TestServer.await(() -> token.equals(pref("pushUserBind")));
    }

    @Test
    public void aPushedUnreadCountBadgesTheTabAndInTheBackgroundNotifies() throws Exception {
        // a start with her session kept: the main screen binds the token to her
        server.loginAs(1);
        String token = register();
        MainActivity main = start(MainActivity.class, new Intent());
        TestServer.await(() -> token.equals(pref("pushUserBind")));
        // A like pushed to user 1 while the main screen is in front only raises the message-tab
        // badge, and no notification is posted. The count then reads 5, the next push makes it 6,
        // and the third push's notification text reports 7.
        push("to", "1", "type", "like", "from", "6", "video", "104");
        TestServer.await(() -> "消息 5".equals(badge(main)));
        assertTrue(notices().getAllNotifications().isEmpty());

        background();
        push("to", "1", "type", "comment", "from", "2", "video", "104", "message", "再跳一个", "extra", "{\"redirect_type\":\"msgcenter\"}");
        TestServer.await(() -> "消息 6".equals(badge(main)));
        // Background message notices use id 1, so the later like replaces this notice. Its text
        // then gives the unread total instead of the pushed message.
        Notification notice = notices().getNotification(1);
        assertEquals("Remix通知", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("再跳一个", notice.extras.getString(Notification.EXTRA_TEXT));
        Intent tab = open(notice);
        assertEquals(MainActivity.class.getName(), tab.getComponent().getClassName());
        assertEquals("message", tab.getStringExtra("tab"));

        push("to", "1", "type", "like", "from", "5", "video", "109");
        TestServer.await(() -> "你收到了7条新消息".equals(notices().getNotification(1).extras.getString(Notification.EXTRA_TEXT)));
        // The comment's msgcenter redirect opened the message tab. This like carries no redirect,
        // so its notice opens the hot tab.
        assertEquals("hot", open(notices().getNotification(1)).getStringExtra("tab"));
    }

    @Test
    public void aDailyRecommendPopsUpInUseAndNotifiesInTheBackground() throws Exception {
        register();
        String extra = "{\"title\":\"每日推荐\",\"popup\":true,\"redirect_id\":\"103\"}";
        // The push has no "to" field, so no login is needed. With the app in front and popup true,
        // it starts the feed dialog rather than posting a notice.
        push("type", "daily_recommend", "message", "猫猫起床了", "extra", extra);
        Intent popup = started();
        // The redirect_id from the extra arrives as the long extra id, here 103.
        assertEquals(103, popup.getLongExtra("id", 0));
        DialogToFeedActivity dialog = start(DialogToFeedActivity.class, popup);
        // The dialog's text is the extra's title, a newline, then the pushed message. After
        // confirm() the dialog has started article 103 and is finishing.
        assertEquals("每日推荐\n猫猫起床了", confirm());
        assertEquals(103, article(shadowOf(dialog).getNextStartedActivity()));
        assertTrue(dialog.isFinishing());

        background();
        push("type", "daily_recommend", "message", "猫猫起床了", "extra", extra);
        // In the background, the same push posts notice id 4, which is separate from the message
        // notice id 1.
        TestServer.await(() -> notices().getNotification(4) != null);
        assertEquals("每日推荐", notices().getNotification(4).extras.getString(Notification.EXTRA_TITLE));
        Intent feed = open(notices().getNotification(4));
        assertEquals(103, article(feed));
        // Opening the notice leads to article 103, and the intent carries a true notification
        // flag.
        assertTrue(feed.getBooleanExtra("notification", false));
    }

    @Test
    public void aForcedLogoutPushLogsOutAndOffersLogin() throws Exception {
        registeredAs1();
        push("to", "1", "type", "system_logout", "message", "你的账号在另一台设备登录了");
        // The logout push ends the session in the app and also on the server, whose session tokens
        // are empty afterwards.
        TestServer.await(() -> !UserManager.getInstance().isLogin());
        assertTrue(server.server.store.tokens.isEmpty());
        // In front, the app starts the login-offer dialog carrying the pushed message, and next()
        // checks that the dialog leads on to the login screen.
        DialogToLoginActivity dialog = start(DialogToLoginActivity.class, started());
        assertEquals("你的账号在另一台设备登录了", confirm());
        next(dialog, LoginActivity.class);

        // in the background: a notification, which opens the app
        server.loginAs(1);
        // She is logged back in only on the server, so the app stays logged out, as asserted
        // below. The background logout push posts notice id 3, and tapping it opens the main
        // screen.
        background();
        push("to", "1", "type", "system_logout", "message", "请重新登录");
        TestServer.await(() -> notices().getNotification(3) != null);
        assertFalse(UserManager.getInstance().isLogin());
        assertEquals(MainActivity.class.getName(), open(notices().getNotification(3)).getComponent().getClassName());
    }

    @Test
    public void thePushServicesOwnNotificationsOpenWhatThePushSays() throws Exception {
        registeredAs1();
        // With notify=1, the push service posts its own notice under the provider's tag, with ids
        // 1 to 4 across these pushes. The title field becomes the notice title.
        push("to", "1", "type", "daily_recommend", "message", "今天的推荐", "extra", "{\"redirect_id\":\"103\"}", "notify", "1", "title", "每日推荐");
        TestServer.await(() -> notices().getNotification("ixintui", 1) != null);
        assertEquals("每日推荐", notices().getNotification("ixintui", 1).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(103, article(open(notices().getNotification("ixintui", 1))));

        push("to", "1", "type", "comment", "from", "2", "video", "104", "message", "好看", "extra", "{\"redirect_type\":\"msgcenter\"}", "notify", "1");
        TestServer.await(() -> notices().getNotification("ixintui", 2) != null);
        assertEquals("message", open(notices().getNotification("ixintui", 2)).getStringExtra("tab"));
        // The comment push still stored the unread count of 5 in preferences, even though the push
        // service drew the notice.
        assertEquals(5, PreferenceManager.instance().getInt("message_unread", 0));

        push("to", "1", "type", "system_notice", "message", "小编推荐", "extra", "{\"redirect_type\":\"video\",\"redirect_id\":\"109\"}", "notify", "1");
        TestServer.await(() -> notices().getNotification("ixintui", 3) != null);
        assertEquals(109, article(open(notices().getNotification("ixintui", 3))));

        push("to", "1", "type", "follow_live", "message", "阿杰正在直播", "extra", "{\"redirect_type\":\"live\",\"redirect_id\":\"1002\"}", "notify", "1");
        TestServer.await(() -> notices().getNotification("ixintui", 4) != null);
        // The live redirect opens the room with id 1002. The name field filling in shows that this
        // room loaded.
        LivePullActivity room = start(LivePullActivity.class, open(notices().getNotification("ixintui", 4)));
        TestServer.await(() -> "阿杰".equals(text(room, R.id.tv_name)));
    }

    @Test
    public void pushesWithNoVideoIdToOpenGoToTheHotTabAndSystemNoticesAreCancelledWithTheCommonOne() throws Exception {
        registeredAs1();
        // A push with no extra, and then a video redirect with an empty id, both fall back to
        // opening the hot tab.
        push("to", "1", "type", "daily_recommend", "message", "今天的推荐", "notify", "1");
        TestServer.await(() -> notices().getNotification("ixintui", 1) != null);
        assertEquals("hot", open(notices().getNotification("ixintui", 1)).getStringExtra("tab"));
        push("to", "1", "type", "system_notice", "message", "小编推荐", "extra", "{\"redirect_type\":\"video\",\"redirect_id\":\"\"}", "notify", "1");
        TestServer.await(() -> notices().getNotification("ixintui", 2) != null);
        assertEquals("hot", open(notices().getNotification("ixintui", 2)).getStringExtra("tab"));

        background();
        push("type", "daily_recommend", "message", "猫猫起床了");
        TestServer.await(() -> notices().getNotification(4) != null);
        assertEquals("hot", open(notices().getNotification(4)).getStringExtra("tab"));
        // Notices are counted before the two system notices, with and without an extra. This lets
        // the cancel below be checked to remove just those two and leave the earlier ones.
        int before = notices().size();
        push("to", "1", "type", "system_notice", "message", "公告一", "extra", "{\"redirect_type\":\"video\",\"redirect_id\":\"\"}");
        push("to", "1", "type", "system_notice", "message", "公告二");
        TestServer.await(() -> notices().size() == before + 2);
        NotificationHelper.instance().cancelCommonNotification();
        assertEquals(before, notices().size());
    }

    /**
     * Sets the shadowed active network to a connected one of the given type, broadcasts the
     * change, and idles so the app's receiver has run before the caller asserts.
     */
    static void network(int type) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    @Test
    public void switchingToMobileDataWhileAVideoPlaysWarns() {
        // Every media source reports a 15000 ms duration with no delay, so the main screen's video
        // can start and play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(15000, 0));
        MainActivity main = start(MainActivity.class, new Intent());
        TestServer.await(VideoPlayerView::isAnyPlaying);
        // Switching to Wi-Fi shows no toast, and the switch to mobile data below shows the
        // warning.
        network(ConnectivityManager.TYPE_WIFI);
        assertNull(ShadowToast.getTextOfLatestToast());
        network(ConnectivityManager.TYPE_MOBILE);
        assertEquals("正在使用移动网络，注意流量哦", ShadowToast.getTextOfLatestToast());

        // nothing plays: no warning
        tapTab(main, "我");
        assertFalse(VideoPlayerView.isAnyPlaying());
        network(ConnectivityManager.TYPE_WIFI);
        network(ConnectivityManager.TYPE_MOBILE);
        // The warning was shown once. After the 我 tab stops playback, switching back to mobile
        // data shows no second toast.
        assertEquals(1, ShadowToast.shownToastCount());
    }
}

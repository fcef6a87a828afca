/*
 * Drives ShareActivity for a seeded video, a web page and a live room, playing each target app's
 * side. Weibo answers with a result and then a new intent, QQ and Qzone answer with activity
 * results, and WeChat is checked only through the intent it is sent. Each path is checked through
 * the started intent's extras, the toast, and the last statsdk log line that stat reads. share and
 * started open the screen the way MainActivity would, build it from the intent that was started,
 * and mark it as not the task root.
 */
package qsbk.app.remix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.request.ImageRequest;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.constant.WBConstants;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import qsbk.app.core.d.CoreUtils;
import qsbk.app.core.model.CommonVideo;
import qsbk.app.core.web.ui.WebActivity;
import qsbk.app.live.ui.b.LiveShareManager;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.TestServer;
import qsbk.app.remix.a.AppUtils;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.share.ShareActivity;

/**
 * Sharing a video or a page through the share screen, with the share SDKs' stand-ins: the test
 * plays the other app's part, answering as it would (a result or an intent back to the screen).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {

    /**
     * Positions of the targets among ll_share_items' children, in the order tap uses; publishing
     * shows all five.
     */
    static final int WEIBO = 0, QQ = 1, QZONE = 2, WECHAT = 3, TIMELINE = 4;

    @Rule
    public TestServer server = new TestServer();

    Video video(long id) {
        // Parses the server's JSON for a seeded video through the app's own fromJson, so fields
        // such as pic_url, share and author are as the feed would have them.
        return AppController.fromJson(server.server.store.videoJson(server.server.store.videos.get(id), null, server.server.url()).toString(), Video.class);
    }

    /** The share screen the given screen started, as the system starts it: above that screen in its task. */
    static ActivityController<ShareActivity> started(Activity from) {
        ActivityController<ShareActivity> c = Robolectric.buildActivity(ShareActivity.class, SettingsTest.next(from, ShareActivity.class)).setup();
        // Not the task root, so leaving returns to the screen below instead of starting
        // MainActivity, as backGoesToTheMainScreenOnlyFromTheTasksRoot shows.
        shadowOf(c.get()).setIsTaskRoot(false);
        return c;
    }

    /** The share screen of this video, opened as the feed's share button opens it. */
    static ActivityController<ShareActivity> share(CommonVideo video) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppUtils.toShareVideo(main, video, "/sdcard/remix/101.mp4", 100);
        // peek leaves the intent queued, so started can still pop it and build the share screen
        // from it.
        assertEquals(100, shadowOf(main).peekNextStartedActivityForResult().requestCode);
        return started(main);
    }

    static void tap(Activity a, int which) {
        ((ViewGroup) a.findViewById(R.id.ll_share_items)).getChildAt(which).performClick();
    }

    static String toast() {
        // Toasts may be posted, so the looper runs first.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    static String stat() {
        // The last message under the statsdk tag, shaped like share_video/101/wb/success/0_0.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("statsdk");
        return logs.get(logs.size() - 1).msg;
    }

    static void installWechat(Activity a) {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // Registering a package with WeChat's name makes the share screen treat WeChat as
        // installed.
        shadowOf(a.getPackageManager()).installPackage(wechat);
    }

    static Bitmap decoded(byte[] jpeg) {
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    @Test
    public void aVideoGoesToEachTarget() {
        // the cover, as the feed showed it before its share button was tapped
        Video v = video(101);
        // Loads the cover into Fresco's memory cache and waits until it is there, so the share
        // screen finds the cover as it would after the feed showed it.
        Fresco.getImagePipeline().fetchDecodedImage(ImageRequest.fromUri(v.pic_url), null);
        SettingsTest.waitFor(() -> Fresco.getImagePipeline().isInBitmapMemoryCache(Uri.parse(v.pic_url)));
        String url = server.server.url() + "/share/video/101";
        String caption = "周末街舞练习", author = v.author.name;
        assertEquals(caption, v.share.caption);

        // Weibo: no token yet, so first the Weibo app signs in, then the post goes with the cover
        ActivityController<ShareActivity> c = share(v);
        ShareActivity a = c.get();
        tap(a, WEIBO);
        Intent signIn = shadowOf(a).getNextStartedActivity();
        assertEquals("com.sina.weibo", signIn.getComponent().getPackageName());
        // Weibo's sign-in answers with a token, a lifetime in seconds and a uid. The screen then
        // posts at once and keeps the token, so the second share below skips sign-in.
        shadowOf(a).receiveResult(signIn, Activity.RESULT_OK, new Intent()
                .putExtra("access_token", "wb-token").putExtra("expires_in", "3600").putExtra("uid", "7"));
        Intent post = shadowOf(a).getNextStartedActivity();
        assertEquals(IWeiboShareAPI.ACTION_WEIBO_ACTIVITY, post.getAction());
        assertEquals("wb-token", post.getStringExtra("_weibo_token"));
        // The post text is the caption, then the author and the link tagged from=wb inside 【】; the
        // image is the cover at 90 by 160.
        assertEquals(caption + "【" + author + "：" + url + "?from=wb】", post.getStringExtra("_weibo_message_text"));
        Bitmap image = post.getParcelableExtra("_weibo_message_image");
        assertEquals(90, image.getWidth());
        assertEquals(160, image.getHeight());
        // Weibo's answer comes back as a new intent to the screen. ERR_OK gives the success toast,
        // a success stat and a finished screen.
        c.newIntent(new Intent().putExtra(IWeiboShareAPI.RESP_ERRCODE, WBConstants.ErrorCode.ERR_OK));
        assertEquals(a.getString(R.string.share_success), toast());
        assertEquals("share_video/101/wb/success/0_0", stat());
        assertTrue(a.isFinishing());

        // the stored token: straight to Weibo, and the user cancels there
        c = share(v);
        a = c.get();
        tap(a, WEIBO);
        post = shadowOf(a).getNextStartedActivity();
        assertEquals(IWeiboShareAPI.ACTION_WEIBO_ACTIVITY, post.getAction());
        assertEquals("wb-token", post.getStringExtra("_weibo_token"));
        // ERR_CANCEL toasts the cancel message and still finishes the screen.
        c.newIntent(new Intent().putExtra(IWeiboShareAPI.RESP_ERRCODE, WBConstants.ErrorCode.ERR_CANCEL));
        assertEquals(a.getString(R.string.share_user_cancel), toast());
        assertTrue(a.isFinishing());

        // WeChat: not installed, then a chat gets the title and the timeline the caption, with a 120 px thumbnail
        // of the cover, kept although the pipeline lets go of it (as it does on a memory trim)
        a = share(v).get();
        // The memory cache is cleared before the first WeChat tap, yet the chat still carries a
        // 120 by 120 thumbnail of the cover.
        Fresco.getImagePipeline().clearMemoryCaches();
        tap(a, WECHAT);
        // Without WeChat installed, the tap only toasts and starts nothing.
        assertEquals(a.getString(R.string.login_wechat_not_installed), toast());
        assertNull(shadowOf(a).getNextStartedActivity());
        installWechat(a);
        tap(a, WECHAT);
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals("com.tencent.mm", chat.getComponent().getPackageName());
        assertEquals(author, chat.getStringExtra("_wxobject_title"));
        assertEquals(caption, chat.getStringExtra("_wxobject_description"));
        assertEquals(url + "?from=wx", chat.getStringExtra("_wxvideoobject_videoUrl"));
        // Scene 0 is the chat, with the author as title; scene 1 below is the timeline, which
        // takes the caption as title. Each target tags the link with its own from value: wx, wxtl,
        // qq or qzone.
        assertEquals(0, chat.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
        Bitmap thumb = decoded(chat.getByteArrayExtra("_wxobject_thumbdata"));
        assertEquals(120, thumb.getWidth());
        assertEquals(120, thumb.getHeight());
        tap(a, TIMELINE);
        Intent timeline = shadowOf(a).getNextStartedActivity();
        assertEquals(caption, timeline.getStringExtra("_wxobject_title"));
        assertEquals(url + "?from=wxtl", timeline.getStringExtra("_wxvideoobject_videoUrl"));
        assertEquals(1, timeline.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
        // No answer has come from WeChat, so the last stat is the timeline's click.
        assertEquals("share_video/101/wxtl/click/0_0", stat());

        // QQ: the title, the caption, the cover's link and the video's; cancelled in QQ
        tap(a, QQ);
        // QQ is started for a result, addressed to its package, with the title, summary, the
        // cover's URL, the tagged link and the app name.
        ShadowActivity.IntentForResult qq = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("com.tencent.mobileqq", qq.intent.getPackage());
        assertEquals(author, qq.intent.getStringExtra("title"));
        assertEquals(caption, qq.intent.getStringExtra("summary"));
        assertEquals(v.pic_url, qq.intent.getStringExtra("imageUrl"));
        assertEquals(url + "?from=qq", qq.intent.getStringExtra("targetUrl"));
        assertEquals("Remix", qq.intent.getStringExtra("appName"));
        // RESULT_CANCELED toasts the cancel message.
        shadowOf(a).receiveResult(qq.intent, Activity.RESULT_CANCELED, null);
        assertEquals(a.getString(R.string.share_user_cancel), toast());

        // Qzone: the cover as a list; QQ answers an error
        tap(a, QZONE);
        ShadowActivity.IntentForResult qzone = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(new ArrayList<>(Arrays.asList(v.pic_url)), qzone.intent.getStringArrayListExtra("imageUrl"));
        assertEquals(url + "?from=qzone", qzone.intent.getStringExtra("targetUrl"));
        // Qzone sends the cover as a one-item list. A result with key_error_code -4 toasts
        // share_fail, while 0, as in the later tests, gives share_success.
        shadowOf(a).receiveResult(qzone.intent, Activity.RESULT_OK, new Intent().putExtra("key_error_code", -4));
        assertEquals(a.getString(R.string.share_fail), toast());
    }

    @Test
    public void aWebPageSharesItsOwnTextAndLink() {
        WebActivity page = WebTest.open(WebTest.APP_PAGE, null);
        // The page's JavaScript bridge is called as the page script would call it, giving a title,
        // a summary and an image URL that replace the video fields in the Qzone and WeChat shares.
        String img = server.server.url() + "/img/event.png";
        ((WebActivity.ShareInfoBridge) shadowOf(WebTest.web(page)).getJavascriptInterface("GetWebShareInfo")).onWebShareInfo("夏日音乐节", "一起来拍", img);
        // The page's action button starts the share screen; the shared link is the page's own URL,
        // tagged per target.
        page.findViewById(R.id.iv_action).performClick();
        ShareActivity a = started(page).get();

        tap(a, QZONE);
        ShadowActivity.IntentForResult qzone = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("夏日音乐节", qzone.intent.getStringExtra("title"));
        assertEquals("一起来拍", qzone.intent.getStringExtra("summary"));
        assertEquals(new ArrayList<>(Arrays.asList(img)), qzone.intent.getStringArrayListExtra("imageUrl"));
        assertEquals(WebTest.APP_PAGE + "?from=qzone", qzone.intent.getStringExtra("targetUrl"));
        shadowOf(a).receiveResult(qzone.intent, Activity.RESULT_OK, new Intent().putExtra("key_error_code", 0));
        assertEquals(a.getString(R.string.share_success), toast());
        // The stat names the web kind and the page URL in place of a video id.
        assertEquals("share_web/" + WebTest.APP_PAGE + "/qzone/success/0_0", stat());

        installWechat(a);
        tap(a, WECHAT);
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals("夏日音乐节", chat.getStringExtra("_wxobject_title"));
        assertEquals("一起来拍", chat.getStringExtra("_wxobject_description"));
        // For a page, WeChat gets a webpage object, with its URL under the webpage key instead of
        // a video URL.
        assertEquals(WebTest.APP_PAGE + "?from=wx", chat.getStringExtra("_wxwebpageobject_webpageUrl"));
    }

    @Test
    public void aShareFromALiveRoomTellsTheRoom() {
        Video live = AppController.fromJson(server.server.store.liveJson(server.server.store.lives.get(2L), null, server.server.url()).toString(), Video.class);
        List<String> heard = new ArrayList<>();
        // The listener collects the target name that LiveShareManager reports for a share.
        LiveShareManager.getInstance().addListener(heard::add);
        MainActivity room = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The live share goes through CoreUtils' user info provider, with the kind "live".
        CoreUtils.getInstance().getUserInfoProvider().toShare(room, live, "live", 7);
        ShareActivity a = started(room).get();

        tap(a, QQ);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // A cancelled QQ share tells the room nothing; a successful one passes "qq" to the
        // listener and logs a share_live stat with the room's id.
        assertTrue(heard.isEmpty());
        tap(a, QQ);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("key_error_code", 0));
        assertEquals(Arrays.asList("qq"), heard);
        assertEquals("share_live/live-2/qq/success/0_0", stat());

        // a video's share tells no room
        a = share(video(101)).get();
        tap(a, QZONE);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("key_error_code", 0));
        assertEquals(a.getString(R.string.share_success), toast());
        // A video's successful Qzone share leaves the list as it was.
        assertEquals(Arrays.asList("qq"), heard);
    }

    @Test
    public void publishingOpensTheShareScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppUtils.toShareVideo(main, video(101), "publish", "/sdcard/remix/101.mp4");
        ShareActivity a = started(main).get();
        // Opened through the publish overload, the screen gets a video whose share URL the server
        // set, the from value "publish", and all five targets.
        assertEquals(server.server.url() + "/share/video/101", ((CommonVideo) a.getIntent().getSerializableExtra("video")).share.url);
        assertEquals("publish", a.getIntent().getStringExtra("from"));
        assertEquals(5, ((ViewGroup) a.findViewById(R.id.ll_share_items)).getChildCount());
    }

    @Test
    public void backGoesToTheMainScreenOnlyFromTheTasksRoot() {
        Intent intent = new Intent().putExtra("video", video(101)).putExtra("from", "publish");
        ShareActivity a = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        // Not the task root: cancel finishes and starts nothing.
        shadowOf(a).setIsTaskRoot(false);
        a.findViewById(R.id.tv_cancel).performClick();
        assertTrue(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());

        // Built fresh, the screen is the task root, so back finishes it and starts MainActivity
        // with FLAG_ACTIVITY_BROUGHT_TO_FRONT set.
        a = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        a.onBackPressed();
        assertTrue(a.isFinishing());
        Intent main = SettingsTest.next(a, MainActivity.class);
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0);
    }
}

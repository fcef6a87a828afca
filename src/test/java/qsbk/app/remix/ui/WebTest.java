/*
 * Drives WebActivity under Robolectric, which renders no page, so each test calls the WebView's
 * chrome client, view client or JavaScript bridge directly and reads the outcome from
 * ShadowWebView. A page is opened the way the app opens it: a MainActivity is built, a launcher
 * such as WebActivity.launch or an AppUtils helper is called on it, and started() builds a new
 * WebActivity from the intent that screen started. The TestServer rule supplies the server URL for
 * local pages and the login state that loginAs switches, which decides whether login headers and
 * page-to-app calls are allowed.
 */
package qsbk.app.remix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

import qsbk.app.core.web.ui.WebActivity;
import qsbk.app.remix.R;
import qsbk.app.remix.TestServer;
import qsbk.app.remix.a.AppUtils;
import qsbk.app.remix.a.UserManager;

/** The in-app web page, opened as the app opens it. Robolectric draws no page: the tests play the page's part. */
@RunWith(RobolectricTestRunner.class)
public class WebTest {

    /**
     * A URL the tests treat as one of the app's hosts: login headers and native calls are expected
     * for it, but not for the test server's own URL nor for a host that only begins with the same
     * name.
     */
    static final String APP_PAGE = "http://m.host-a.example/event";

    /**
     * A new stub server for each test instance; its url() is where local and feedback pages load
     * from, and loginAs changes the logged-in user.
     */
    @Rule
    public TestServer server = new TestServer();

    /**
     * Runs the whole setup() lifecycle so the screen can start activities like a resumed one.
     */
    static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The web page the given screen started. */
    static WebActivity started(Activity from) {
        // Fetches the next intent the screen started, expecting WebActivity; building from it
        // keeps every extra the launch put in.
        Intent intent = SettingsTest.next(from, WebActivity.class);
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    }

    /**
     * Launches from a fresh main screen with the given url and title; a null title is allowed and
     * changes the toolbar, as aPageWithNoTitleSharesItself shows.
     */
    static WebActivity open(String url, String title) {
        MainActivity main = main();
        WebActivity.launch(main, url, title);
        return started(main);
    }

    static WebView web(Activity a) {
        return (WebView) a.findViewById(R.id.webview);
    }

    @Test
    public void localPageShowsProgressAndTitle() {
        MainActivity main = main();
        // Local page id 1 resolves to the server's /web/page/1, checked on the next lines.
        AppUtils.toOpenLocalWeb(main, "1", null);
        WebActivity a = started(main);
        ShadowWebView page = shadowOf(web(a));
        assertEquals(server.server.url() + "/web/page/1", page.getLastLoadedUrl());

        ProgressBar bar = (ProgressBar) a.findViewById(R.id.progressbar);
        // No page really loads, so progress and title are fed to the chrome client by hand.
        WebChromeClient chrome = page.getWebChromeClient();
        // At 40 the bar is shown holding that value; at 100 it is hidden.
        chrome.onProgressChanged(web(a), 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        chrome.onReceivedTitle(web(a), "夏日音乐节");
        assertEquals("夏日音乐节", ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
        chrome.onProgressChanged(web(a), 100);
        assertEquals(View.GONE, bar.getVisibility());

        // A second page from the same main screen: the feedback page takes its title from the
        // feedback string resource, and no onReceivedTitle is called for it.
        AppUtils.toFeedback(main);
        a = started(main);
        assertEquals(server.server.url() + "/web/feedback", shadowOf(web(a)).getLastLoadedUrl());
        assertEquals(a.getString(R.string.feedback), ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void loginHeadersGoToTheAppsHostsOnly() {
        // Logged out, the page is loaded without any additional-header map.
        assertNull(shadowOf(web(open(APP_PAGE, "活动"))).getLastAdditionalHttpHeaders());

        // User 1 in the stub store should send the token UserManager now holds and user_id 1001,
        // with source and app both 2.
        server.loginAs(1);
        Map<String, String> headers = shadowOf(web(open(APP_PAGE, "活动"))).getLastAdditionalHttpHeaders();
        assertEquals(UserManager.getInstance().getToken(), headers.get("qbtoken"));
        assertEquals("1001", headers.get("user_id"));
        assertEquals("2", headers.get("source"));
        assertEquals("2", headers.get("app"));

        // The test server's own page and a host that merely shares the prefix both load without
        // headers, so the token goes only to the app's hosts.
        assertNull(shadowOf(web(open(server.server.url() + "/web/page/1", "活动"))).getLastAdditionalHttpHeaders());
        assertNull(shadowOf(web(open("http://m.host-a.example.other.test/event", "活动"))).getLastAdditionalHttpHeaders());
    }

    @Test
    public void aPageWithNoTitleSharesItself() {
        // With a title given, the toolbar's action icon stays hidden.
        assertEquals(View.GONE, open(APP_PAGE, "活动").findViewById(R.id.iv_action).getVisibility());

        WebActivity a = open(APP_PAGE, null);
        View share = a.findViewById(R.id.iv_action);
        assertEquals(View.VISIBLE, share.getVisibility());
        ShadowWebView page = shadowOf(web(a));
        // When the page finishes, the activity runs a javascript: URL asking the page to report
        // its share info through the GetWebShareInfo bridge.
        page.getWebViewClient().onPageFinished(web(a), APP_PAGE);
        assertTrue(page.getLastLoadedUrl().startsWith("javascript:") && page.getLastLoadedUrl().contains("GetWebShareInfo.onWebShareInfo"));

        // Before the page has answered, a tap logs no share statistic.
        share.performClick();
        assertTrue(ShadowLog.getLogsForTag("statsdk").isEmpty());
        ((WebActivity.ShareInfoBridge) page.getJavascriptInterface("GetWebShareInfo")).onWebShareInfo("夏日音乐节", "一起来拍", "http://m.host-a.example/a.png");
        // Once the bridge holds a title, text and image, a tap logs the share event keyed by the
        // page URL.
        share.performClick();
        assertEquals("share_web/" + APP_PAGE + "//button/0_0", ShadowLog.getLogsForTag("statsdk").get(0).msg);
    }

    @Test
    public void thePageCallsTheAppFromTheAppsHostsOnly() {
        WebActivity a = open(APP_PAGE, "活动");
        ShadowWebView page = shadowOf(web(a));
        WebChromeClient chrome = page.getWebChromeClient();
        // The result's callback sets this flag, showing the prompt was answered and not left
        // pending.
        boolean[] answered = new boolean[1];
        JsPromptResult result = new JsPromptResult(r -> answered[0] = true);

        // A prompt starting with __native_call=> carries a JSON call naming plugin, action and the
        // page function to call back; returning true means the app took over the prompt.
        assertTrue(chrome.onJsPrompt(web(a), APP_PAGE, "__native_call=>{\"plugin\":\"account\",\"action\":\"getUser\",\"callback\":\"onUser\"}", "", result));
        assertTrue(answered[0]);
        // The answer reaches the page by evaluating callback(json), here a logged-out user.
        assertEquals("onUser({\"login\":false})", page.getLastEvaluatedJavascript());

        // login: the app's login screen answers through the screen's result, then the page reloads with the login headers
        chrome.onJsPrompt(web(a), APP_PAGE, "__native_call=>{\"plugin\":\"account\",\"action\":\"login\",\"callback\":\"onLogin\"}", "", result);
        // Login opens a screen instead of answering at once, so the last evaluated script is still
        // the earlier getUser answer.
        assertTrue(page.getLastEvaluatedJavascript().startsWith("onUser("));
        server.loginAs(1);
        // The login result comes back under request code 3001; on RESULT_OK the page reloads with
        // the new token and onLogin gets the user.
        shadowOf(a).callOnActivityResult(3001, Activity.RESULT_OK, null);
        assertEquals(UserManager.getInstance().getToken(), page.getLastAdditionalHttpHeaders().get("qbtoken"));
        String answer = page.getLastEvaluatedJavascript();
        assertTrue(answer, answer.startsWith("onLogin({\"login\":true,") && answer.contains("\"user_id\":1001") && answer.contains("小鹿"));

        // The same call from a page on the test server evaluates nothing new.
        chrome.onJsPrompt(web(a), server.server.url() + "/web/page/1", "__native_call=>{\"plugin\":\"account\",\"action\":\"getUser\",\"callback\":\"other\"}", "", result);
        assertEquals(answer, page.getLastEvaluatedJavascript());
    }

    @Test
    public void linksOpenInPlaceOrInTheSystem() {
        WebActivity a = open(APP_PAGE, "活动");
        WebViewClient client = shadowOf(web(a)).getWebViewClient();

        // An APK link, even with an upper-case suffix, goes to the system as ACTION_VIEW and the
        // WebView stays on its page.
        assertTrue(client.shouldOverrideUrlLoading(web(a), "http://dl.host-a.example/remix.APK"));
        Intent apk = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, apk.getAction());
        assertEquals("http://dl.host-a.example/remix.APK", apk.getDataString());

        // Non-http schemes, such as payment app links, are handed to the system as well.
        assertTrue(client.shouldOverrideUrlLoading(web(a), "weixin://wap/pay?prepayid=7"));
        assertEquals("weixin://wap/pay?prepayid=7", shadowOf(a).getNextStartedActivity().getDataString());
        // no app for it installed: a toast, no crash
        shadowOf(a.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web(a), "alipays://platformapi/startapp"));
        // Idling the main looper runs anything queued before the toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.no_app_to_open), ShadowToast.getTextOfLatestToast());

        // A link on the app's host is loaded in place by the same WebView and starts no activity.
        assertTrue(client.shouldOverrideUrlLoading(web(a), APP_PAGE + "/rank"));
        assertEquals(APP_PAGE + "/rank", shadowOf(web(a)).getLastLoadedUrl());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void backWalksTheHistoryThenCloses() {
        WebActivity a = open(APP_PAGE, "活动");
        ShadowWebView page = shadowOf(web(a));
        // Two history entries let the first back press go back once; the second finds no earlier
        // page and closes the screen.
        page.pushEntryToHistory(APP_PAGE);
        page.pushEntryToHistory(APP_PAGE + "/rank");

        back(a);
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(a.isFinishing());
        back(a);
        assertEquals(1, page.getGoBackInvocations());
        assertTrue(a.isFinishing());
    }

    /**
     * Sends a whole press, down then up, as the hardware back key does.
     */
    static void back(Activity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}

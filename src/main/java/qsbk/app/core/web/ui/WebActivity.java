/*
 * Shows a web page in a custom WebView, loading the URL and optional title that launch passes as
 * intent extras. initData uses the share button and WebView that initView finds and configures, so
 * initView has to run first. After each page finishes, injected script reports share fields
 * through the GetWebShareInfo bridge into mShareInfo, which the share button then uses. Pages
 * whose host passes isSupportedHost get login headers and may call native APIs through prompt
 * messages. Plugins that start activities get their results routed back through mPlugin.
 */
package qsbk.app.core.web.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.qiushibaike.statsdk.i;

import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import qsbk.app.core.R;
import qsbk.app.core.d.Constants;
import qsbk.app.core.d.CoreUtils;
import qsbk.app.core.d.Logger;
import qsbk.app.core.model.CommonVideo;
import qsbk.app.core.model.Share;
import qsbk.app.core.model.User;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.web.PluginManager;
import qsbk.app.core.web.a.ExposeApi;
import qsbk.app.core.web.b.Plugin;
import qsbk.app.core.web.b.a.AccountPlugin;
import qsbk.app.core.web.b.a.ChargePlugin;
import qsbk.app.core.web.b.a.LivePlugin;
import qsbk.app.core.web.b.a.SharePlugin;
import qsbk.app.core.web.c.ReqWebCallback;

public class WebActivity extends BaseActivity implements PluginHost {

  private static final String TAG = WebActivity.class.getSimpleName();
  protected QsbkWebView mWebView;
  private String link;
  private ProgressBar progressBar;
  private ImageButton mShareBtn;
  private String title;
  /**
   * Set only after the reflective onPause call succeeds, so onResume resumes the WebView only
   * after a matching pause.
   */
  private boolean isOnPause = false;
  /**
   * The plugin that last asked for focus or started an activity; it alone receives
   * onActivityResult.
   */
  private Plugin mPlugin;

  /**
   * Null until a page reports its share fields, and the share button does nothing while it is
   * null.
   */
  private Share mShareInfo;


  private boolean isSupportedHost() {
    return isSupportedHost(link);
  }

  /**
   * Requires a dot before the suffix, so "a.host-b.example" passes while the bare "host-b.example"
   * does not. A malformed URL logs its stack trace and yields false.
   */
  private boolean isSupportedHost(String pageUrl) {
    boolean isSupport = false;
    try {
      URL url = new URL(pageUrl);
      String host = url.getHost();
      if (host.endsWith(".host-a.example") || host.endsWith(".host-b.example")) {
        isSupport = true;
      }
    } catch (MalformedURLException e) {
      e.printStackTrace();
    }
    return isSupport;
  }

  /**
   * Registered on the WebView as GetWebShareInfo, and called from the script injected in
   * onPageFinished.
   */
  public class ShareInfoBridge {
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void onWebShareInfo(String title, String content, String imgurl) {
      mShareInfo = new Share();
      mShareInfo.caption = title;
      mShareInfo.wb_info = content;
      mShareInfo.imageUrl = imgurl;
      // The shared URL is always the launch link, not the page currently shown, so navigating
      // inside the WebView does not change it.
      mShareInfo.url = link;
    }
  }

  public static void launch(Context context, String url) {
    launch(context, url, null);
  }

  /**
   * A null title is allowed, and it makes initData show the share button instead of setting a
   * title.
   */
  public static void launch(Context context, String url, String title) {
    Intent intent = new Intent(context, WebActivity.class);
    intent.putExtra("link", url);
    intent.putExtra("title", title);
    context.startActivity(intent);
  }

  @Override
  public Activity getCurActivity() {
    return this;
  }

  @Override
  protected int getLayoutId() {
    return R.layout.core_webview_activity;
  }

  public String getUrl() {
    return link;
  }

  protected WebViewClient getWebViewClient() {
    // Runs after every finished load, including pages reached by following links, so mShareInfo
    // reflects the latest page that ran the script.
    return new DefaultWebViewClient() {
      @Override
      public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
        // Read the page's share fields and hand them to the GetWebShareInfo bridge
        mWebView.loadUrl("javascript:(function(){" +
            "    var imgUrl = window.shareImg;" +
            "    var title = window.shareTitle;" +
            "    var content = window.shareContent;" +
            "    GetWebShareInfo.onWebShareInfo(title, content, imgUrl);" +
            "})()");
      }
    };
  }

  @Override
  protected void initData() {
    Intent intent = getIntent();
    if (intent != null) {
      link = intent.getStringExtra("link");
      title = intent.getStringExtra("title");
    }
    // The share button is shown and wired up only when no title extra is given. Either way,
    // onReceivedTitle later sets the page's own title.
    if (!TextUtils.isEmpty(title)) {
      setTitle(title);
    } else {
      mShareBtn.setVisibility(View.VISIBLE);
      mShareBtn.setImageResource(R.drawable.core_web_share);
      mShareBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (mShareInfo != null) {
            CommonVideo video = new CommonVideo();

            video.share = mShareInfo;
            video.thumbnail_url = mShareInfo.imageUrl;
            CoreUtils.getInstance().getUserInfoProvider().toShare(getCurActivity(), video, "web");

            User user = CoreUtils.getInstance().getUserInfoProvider().getUser();
            // A missing user is replaced by an empty User so the event label can still be built
            // from its origin fields.
            if (user == null) {
              user = new User();
            }
            i.onEvent(getActivity(), "share_web", mShareInfo.url, "", "button", user.getOrigin() + "_" + user.getOriginId());
          }
        }
      });
    }
    // Throws IllegalArgumentException when the intent carried no link.
    loadUrl(link);
  }

  @Override
  protected void initView() {
    setUp();
    mShareBtn = (ImageButton) findViewById(R.id.iv_action);
    progressBar = (ProgressBar) findViewById(R.id.progressbar);

    PluginManager instance = PluginManager.getInstance();
    instance.registerPlugin("account", AccountPlugin.class);
    instance.registerPlugin("charge", ChargePlugin.class);
    instance.registerPlugin("share", SharePlugin.class);
    instance.registerPlugin("live", LivePlugin.class);
    mWebView = (QsbkWebView) findViewById(R.id.webview);
    // The four plugins are registered just before this, so the map handed to the WebView includes
    // them.
    mWebView.init(this, PluginManager.getInstance().getPluginMap());
    mWebView.setWebViewClient(getWebViewClient());
    // Remote debugging is enabled only for test-only channels, and only on KitKat or later, where
    // this static method exists.
    if (CoreUtils.getInstance().isTestOnlyChannel() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      WebView.setWebContentsDebuggingEnabled(true);
    }

    final ExposeApi webExportAPI = mWebView.getExposeApi();
    mWebView.setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onJsPrompt(WebView view, String url, String message, final String defaultValue, final JsPromptResult result) {
        boolean isHandle = false;
        // Prompts with this prefix carry native call info from the page
        if (message.startsWith("__native_call=>")) {
          String callInfo = message.substring("__native_call=>".length());
          // Calls from pages on other hosts are dropped, but the prompt is still confirmed and
          // reported as handled, so no dialog appears.
          if (isSupportedHost(url)) {
            webExportAPI.callByCallInfo(callInfo);
          }
          result.confirm();
          isHandle = true;
        } else {
          Logger.d("message.length:" + message.length());
          isHandle = super.onJsPrompt(view, url, message, defaultValue, result);
        }

        return isHandle;
      }

      @Override
      public void onProgressChanged(WebView webView, int progress) {
        // Re-shows the bar when a later load starts after an earlier one hid it. For example, 30
        // shows the bar at 30, and 100 fills it and then hides it.
        if (progress < 100 && progressBar.getVisibility() == ProgressBar.GONE) {
          progressBar.setVisibility(ProgressBar.VISIBLE);
        }
        progressBar.setProgress(progress);
        if (progress == 100) {
          progressBar.setVisibility(ProgressBar.GONE);
        }
      }

      @Override
      public void onReceivedTitle(WebView webView, String title_) {
        super.onReceivedTitle(webView, title_);
        setTitle(title_);
      }

    });
    mWebView.addJavascriptInterface(new ShareInfoBridge(), "GetWebShareInfo");
  }

  protected void loadUrl(final String linkUrl) {
    loadUrl(linkUrl, null);
  }

  protected void loadUrl(String linkUrl, Map<String, String> headers) {
    if (TextUtils.isEmpty(linkUrl)) {
      throw new IllegalArgumentException();
    }
    // The host check uses the activity's link, not linkUrl. A headers map passed in by the caller
    // is modified in place.
    if (CoreUtils.getInstance().getUserInfoProvider().isLogin() && isSupportedHost()) {
      if (headers == null) {
        headers = new HashMap<String, String>();
      }
      headers.put("qbtoken", CoreUtils.getInstance().getUserInfoProvider().getToken());
      headers.put("user_id", CoreUtils.getInstance().getUserInfoProvider().getUserId() + "");
      headers.put("source", CoreUtils.getInstance().getUserInfoProvider().getUserOrigin() + "");
      headers.put("app", Constants.SOURCE + "");
    }
    if (headers == null) {
      mWebView.loadUrl(linkUrl);
    } else {
      mWebView.loadUrl(linkUrl, headers);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // mPlugin is not cleared after forwarding, so it keeps receiving later results until another
    // plugin replaces it.
    if (mPlugin != null) {
      mPlugin.onActivityResult(requestCode, resultCode, data);
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onDestroy() {
    mWebView.onDestroy();
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      // Back first steps through WebView history, and only when no history is left does the
      // activity handle the key.
      if (mWebView != null && mWebView.canGoBack()) {
        mWebView.goBack();
        return true;
      }
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onPause() {
    super.onPause();
    try {
      if (mWebView != null) {
        // onPause is looked up by reflection; any failure is printed and leaves isOnPause false,
        // which also skips the later resume.
        Method method = mWebView.getClass().getMethod("onPause");
        method.invoke(mWebView, (Object[]) null);
        isOnPause = true;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    try {
      if (isOnPause) {
        if (mWebView != null) {
          Method method = mWebView.getClass().getMethod("onResume");
          method.invoke(mWebView, (Object[]) null);
        }
        isOnPause = false;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Reloads the launch link with freshly built login headers, not the page currently shown.
   */
  public void reloadUrl() {
    loadUrl(link);
  }

  /**
   * Silently ignored when called before initView has found the WebView.
   */
  public void reqWeb(String method, String url, String data, ReqWebCallback callback) {
    if (mWebView != null) {
      mWebView.reqWeb(method, url, data, callback);
    }
  }

  @Override
  public void setFocusPlugin(Plugin plugin) {
    mPlugin = plugin;
  }

  @Override
  public void startActivityForResult(Plugin plugin, Intent intent, int requestCode) {
    // Recording the plugin before starting lets onActivityResult forward the result to it.
    mPlugin = plugin;
    startActivityForResult(intent, requestCode);
  }
}

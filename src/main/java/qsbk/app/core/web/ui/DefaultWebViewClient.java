/*
 * Routes link clicks inside a WebView. URLs ending in .apk, and URLs using the two listed app
 * schemes, are handed to other apps through ACTION_VIEW intents. Every other URL is loaded back
 * into the same WebView. The remaining callbacks just defer to the base WebViewClient, so
 * subclasses can override them and still call super.
 */
package qsbk.app.core.web.ui;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import qsbk.app.core.R;
import qsbk.app.core.d.Logger;
import qsbk.app.core.d.ToastUtils;

public class DefaultWebViewClient extends WebViewClient {
  /**
   * Leaves the actual download to whichever app handles ACTION_VIEW for the URL.
   */
  private void downloadAPK(Context context, String url) {
    Logger.d("download url:" + url);
    Uri uri = Uri.parse(url);
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    context.startActivity(intent);
  }

  @Override
  public void onLoadResource(WebView webView, String url) {
    super.onLoadResource(webView, url);
  }

  @Override
  public void onPageFinished(WebView webView, String url) {
    super.onPageFinished(webView, url);
  }

  @Override
  public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
    super.onPageStarted(webView, url, bitmap);
  }

  @Override
  public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
    super.onReceivedSslError(webView, sslErrorHandler, sslError);
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  @Override
  public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
    return super.shouldInterceptRequest(webView, url);
  }

  @Override
  public boolean shouldOverrideKeyEvent(WebView webView, KeyEvent keyEvent) {
    return super.shouldOverrideKeyEvent(webView, keyEvent);
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView webView, String url) {
    Logger.d("url:" + url);
    if (url.toLowerCase().endsWith(".apk")) {
      downloadAPK(webView.getContext(), url);
    } else if (url.toLowerCase().startsWith("weixin://") || url.toLowerCase().startsWith("alipays://")) {
      Uri uri = Uri.parse(url);
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      try {
        webView.getContext().startActivity(intent);
      } catch (ActivityNotFoundException ex) {
        ToastUtils.Short(R.string.no_app_to_open);
      }
    } else {
      webView.loadUrl(url);
    }
    // Returning true on every branch means the WebView never navigates on its own, so ordinary
    // links load only through the explicit loadUrl call above.
    return true;
  }
}

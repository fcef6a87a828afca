package qsbk.app.core.web.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.Map;

import qsbk.app.core.web.a.ExposeApi;
import qsbk.app.core.web.b.Plugin;
import qsbk.app.core.web.c.ReqWebCallback;

/**
 * The app's web view: JavaScript on, and the API (ExposeApi) through which a page calls the
 * app's plugins.
 */
public class QsbkWebView extends WebView {

    private ExposeApi mExposeApi;

    public QsbkWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(PluginHost host, Map<String, Class<? extends Plugin>> plugins) {
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        mExposeApi = new ExposeApi(host, this, plugins);
    }

    public ExposeApi getExposeApi() {
        return mExposeApi;
    }

    /** Asks the page: runs its window.reqWeb(method, url, data) and hands the answer to callback. */
    public void reqWeb(String method, String url, String data, final ReqWebCallback callback) {
        String js = "window.reqWeb(" + JSONObject.quote(method) + "," + JSONObject.quote(url) + "," + JSONObject.quote(data) + ")";
        evaluateJavascript(js, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                if (callback != null) {
                    callback.onResult(value);
                }
            }
        });
    }

    public void onDestroy() {
        destroy();
    }
}

package qsbk.app.core.web.a;

import org.json.JSONObject;

import java.util.Map;

import qsbk.app.core.d.Logger;
import qsbk.app.core.web.b.b;
import qsbk.app.core.web.ui.QsbkWebView;
import qsbk.app.core.web.ui.c;

/**
 * What a page can call in the app. A call is the JSON
 * {"plugin": name, "action": what, "args": {...}, "callback": "js function for the answer"};
 * it goes to a new instance of the plugin registered under that name.
 */
public class a {

    private final c mHost;
    private final QsbkWebView mWebView;
    private final Map<String, Class<? extends b>> mPlugins;

    public a(c host, QsbkWebView webView, Map<String, Class<? extends b>> plugins) {
        mHost = host;
        mWebView = webView;
        mPlugins = plugins;
    }

    public void callByCallInfo(String callInfo) {
        try {
            JSONObject call = new JSONObject(callInfo);
            Class<? extends b> plugin = mPlugins.get(call.optString("plugin"));
            if (plugin == null) {
                Logger.d("no plugin for " + callInfo);
                return;
            }
            JSONObject args = call.optJSONObject("args");
            plugin.newInstance().exec(mHost, mWebView, call.optString("action"), args != null ? args : new JSONObject(), call.optString("callback"));
        } catch (Exception e) {
            Logger.e("web", "bad native call " + callInfo, e);
        }
    }
}

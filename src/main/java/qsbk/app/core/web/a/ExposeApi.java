package qsbk.app.core.web.a;

import org.json.JSONObject;

import java.util.Map;

import qsbk.app.core.d.Logger;
import qsbk.app.core.web.b.Plugin;
import qsbk.app.core.web.ui.PluginHost;
import qsbk.app.core.web.ui.QsbkWebView;

/**
 * What a page can call in the app. A call is the JSON
 * {"plugin": name, "action": what, "args": {...}, "callback": "js function for the answer"};
 * it goes to a new instance of the plugin registered under that name.
 */
public class ExposeApi {

    private final PluginHost mHost;
    private final QsbkWebView mWebView;
    private final Map<String, Class<? extends Plugin>> mPlugins;

    public ExposeApi(PluginHost host, QsbkWebView webView, Map<String, Class<? extends Plugin>> plugins) {
        mHost = host;
        mWebView = webView;
        mPlugins = plugins;
    }

    public void callByCallInfo(String callInfo) {
        try {
            JSONObject call = new JSONObject(callInfo);
            Class<? extends Plugin> plugin = mPlugins.get(call.optString("plugin"));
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

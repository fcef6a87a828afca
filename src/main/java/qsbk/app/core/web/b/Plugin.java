package qsbk.app.core.web.b;

import android.content.Intent;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import qsbk.app.core.c.UserInfoProvider;
import qsbk.app.core.d.CoreUtils;
import qsbk.app.core.web.ui.PluginHost;
import qsbk.app.core.web.ui.QsbkWebView;

/**
 * A plugin a page calls (see ExposeApi): it does one action in the app and answers the page's
 * callback with a JSON object. One that waits for a screen's result takes the host's focus, so
 * the result comes back to its onActivityResult.
 */
public abstract class Plugin {

    protected PluginHost mHost;
    protected QsbkWebView mWebView;
    protected String mCallback;

    public void exec(PluginHost host, QsbkWebView webView, String action, JSONObject args, String callback) throws Exception {
        mHost = host;
        mWebView = webView;
        mCallback = callback;
        exec(action, args);
    }

    protected abstract void exec(String action, JSONObject args) throws Exception;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    protected UserInfoProvider provider() {
        return CoreUtils.getInstance().getUserInfoProvider();
    }

    /** A JSON object of key, value pairs. */
    protected static JSONObject json(Object... pairs) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                o.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    protected void answer(JSONObject result) {
        if (!TextUtils.isEmpty(mCallback)) {
            mWebView.evaluateJavascript(mCallback + "(" + result + ")", null);
        }
    }
}

package qsbk.app.core.b;

import org.json.JSONObject;

import java.util.Map;

/**
 * Callback of a request: the parameters it sends, then onPreExecute, onSuccess with the server's
 * JSON (err 0) or onFailed with err and its message, and onFinished after either.
 */
public class JsonCallback {

    public Map<String, String> getParams() {
        return null;
    }

    public void onPreExecute() {
    }

    public void onSuccess(JSONObject root) {
    }

    public void onFailed(int code, String msg) {
    }

    public void onFinished() {
    }
}

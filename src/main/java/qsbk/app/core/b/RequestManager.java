/*
 * request() runs on the caller's thread: it reads the callback's parameters, calls onPreExecute
 * and takes the token, then queues the network work on a pooled thread. There execute() builds the
 * URL, sends the request and reads the whole body. The parsed JSON is posted to the main looper,
 * where one of onFailed or onSuccess runs and then onFinished. The singleton, its executor and its
 * handler are the only shared state.
 */
package qsbk.app.core.b;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import qsbk.app.core.R;
import qsbk.app.core.c.UserInfoProvider;
import qsbk.app.core.d.CoreUtils;
import qsbk.app.core.d.Logger;
import qsbk.app.core.d.PreferenceManager;

/**
 * The app's HTTP client. A path from ApiUrls is sent to the server named by the "server_url" setting;
 * the parameters come from the callback's getParams() (query of a GET, form of a POST) and the
 * logged-in user's token goes in the "qbtoken" header. The answer is one JSON object: err 0 goes
 * to onSuccess, any other err to onFailed(err, err_msg); callbacks run on the main thread.
 */
public class RequestManager {

    /** err of an answer that never came or could not be read. */
    public static final int ERR_NETWORK = -1;

    private static RequestManager sInstance;
    /**
     * A cached pool starts a new thread when none is idle, so requests run side by side instead of
     * waiting in a queue.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    protected RequestManager() {
    }

    public static synchronized RequestManager getInstance() {
        if (sInstance == null) {
            sInstance = new RequestManager();
        }
        return sInstance;
    }

    /**
     * This is read on every request, so a changed "server_url" setting applies from the next call;
     * the string resource is the default.
     */
    public static String getServerUrl() {
        Context context = CoreUtils.getInstance().getAppContext();
        return PreferenceManager.instance().getString("server_url", context.getString(R.string.server_url));
    }

    public void get(String url, JsonCallback callback) {
        request("GET", url, callback, null);
    }

    /**
     * tag only labels the log line written when no JSON answer could be read.
     */
    public void get(String url, JsonCallback callback, String tag, boolean flag) {
        request("GET", url, callback, tag);
    }

    public void post(String url, JsonCallback callback) {
        request("POST", url, callback, null);
    }

    public void post(String url, JsonCallback callback, String tag, boolean flag) {
        request("POST", url, callback, tag);
    }

    private void request(final String method, final String url, final JsonCallback callback, final String tag) {
        // The parameters, onPreExecute and the token are all taken here on the calling thread,
        // before the work is queued, so later changes do not reach this request.
        final Map<String, String> params = callback.getParams();
        callback.onPreExecute();
        UserInfoProvider provider = CoreUtils.getInstance().getUserInfoProvider();
        final String token = provider != null ? provider.getToken() : null;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject root;
                try {
                    // An IOException, a bad URL, or a body that is not a JSON object, such as an
                    // empty one, lands in the catch and is reported as ERR_NETWORK.
                    root = new JSONObject(execute(method, url, params, token));
                } catch (Exception ex) {
                    Logger.e("http", method + " " + url + (tag != null ? " (" + tag + ")" : ""), ex);
                    root = null;
                }
                final JSONObject answer = root;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (answer == null) {
                            callback.onFailed(ERR_NETWORK, CoreUtils.getInstance().getAppContext().getString(R.string.network_not_well));
                        } else if (answer.optInt("err") != 0) {
                            callback.onFailed(answer.optInt("err"), answer.optString("err_msg"));
                        } else {
                            callback.onSuccess(answer);
                        }
                        callback.onFinished();
                    }
                });
            }
        });
    }

    private static String execute(String method, String url, Map<String, String> params, String token) throws IOException {
        Uri.Builder query = new Uri.Builder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                query.appendQueryParameter(param.getKey(), param.getValue());
            }
        }
        String encoded = query.build().getEncodedQuery();
        String target = url.startsWith("/") ? getServerUrl() + url : url;
        // encoded is null when there are no parameters. For GET it is appended after "?", or after
        // "&" if the URL already has a query, so params {page=2} on USER_QUERY give the server URL
        // + "/v1/user/query?page=2". For POST the same string is the body.
        if ("GET".equals(method) && encoded != null) {
            target += (target.contains("?") ? "&" : "?") + encoded;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod(method);
            if (token != null) {
                conn.setRequestProperty("qbtoken", token);
            }
            if ("POST".equals(method)) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write((encoded != null ? encoded : "").getBytes("UTF-8"));
                out.close();
            }
            // Codes of 400 and above are read from the error stream so the server's err JSON still
            // reaches the callback. A null stream leaves the body empty, which then fails parsing.
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; in != null && (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
            return body.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}

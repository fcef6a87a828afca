/*
 * Each uploadFile call starts its own thread, which runs send and then posts a single result to
 * the main thread. send builds the URL, streams the file as the raw request body while posting
 * progress, and parses the reply as JSON. Both progress and result go to whichever listener is set
 * when the posted message runs, so a listener removed in the meantime hears nothing more. One
 * listener is shared by all uploads, and the tag it receives is the upload key.
 */
package qsbk.app.remix.net.upload;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import qsbk.app.core.b.ApiUrls;
import qsbk.app.core.b.RequestManager;

/**
 * Sends a video file to the server's upload path (ApiUrls.UPLOAD_VIDEO) under the key and upload
 * token the server gave, with the video's fields; its listener hears the progress and the server's
 * answer (the published video), on the main thread.
 */
public class NormalUpload {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because it is written on the caller's thread and read in messages that run on the
     * main thread.
     */
    private volatile IUploadListener mListener;

    public void addUploadListener(IUploadListener listener) {
        mListener = listener;
    }

    public void removeUploadListener() {
        mListener = null;
    }

    /**
     * Returns at once; the caller learns the outcome only through uploadStat on the main thread.
     */
    public void uploadFile(final String path, final String key, final String token, final Map<String, String> params) {
        new Thread("NormalUpload") {
            @Override
            public void run() {
                JSONObject answer = null;
                String error = null;
                try {
                    answer = send(path, key, token, params);
                    // A reply that parses but carries a non-zero "err" counts as a failure, with
                    // "err_msg" as the error text. The parsed reply is still handed to the
                    // listener.
                    if (answer.optInt("err") != 0) {
                        error = answer.optString("err_msg");
                    }
                } catch (Exception ex) {
                    // A network error, a missing file, a null params map or a reply body that is
                    // not JSON all end up here as a failure. The response is then null.
                    error = String.valueOf(ex);
                }
                // The copies into final locals exist so the posted Runnable can capture these
                // values.
                final boolean ok = error == null;
                final String err = error;
                final JSONObject response = answer;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The listener is read once into a local, so removeUploadListener running
                        // between the check and the call cannot cause a null call.
                        IUploadListener listener = mListener;
                        if (listener != null) {
                            listener.uploadStat(key, ok, err, response);
                        }
                    }
                });
            }
        }.start();
    }

    private JSONObject send(String path, final String key, String token, Map<String, String> params) throws Exception {
        // Any param whose value is null is left out of the query rather than sent as empty.
        Uri.Builder query = Uri.parse(RequestManager.getServerUrl() + ApiUrls.UPLOAD_VIDEO).buildUpon()
                .appendQueryParameter("key", key).appendQueryParameter("upload_token", token);
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (param.getValue() != null) {
                query.appendQueryParameter(param.getKey(), param.getValue());
            }
        }
        File file = new File(path);
        // A missing file gives a length of 0, and then FileInputStream throws before anything is
        // sent.
        long total = file.length();
        HttpURLConnection conn = (HttpURLConnection) new URL(query.build().toString()).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            // The body is streamed rather than buffered in memory. The byte count written must
            // equal total exactly, or the connection fails.
            conn.setFixedLengthStreamingMode(total);
            OutputStream out = conn.getOutputStream();
            InputStream in = new FileInputStream(file);
            try {
                byte[] buf = new byte[8192];
                long done = 0;
                // read returns -1 at the end of the file, which stops the loop. An empty file
                // therefore posts no progress at all.
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    done += n;
                    // One progress message is posted per chunk. For example, with a 20000-byte
                    // file the first 8192 bytes give 0.4096, then 0.8192, then 1.0.
                    final double percent = (double) done / total;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            IUploadListener listener = mListener;
                            if (listener != null) {
                                listener.uploadProgress(key, percent);
                            }
                        }
                    });
                }
            } finally {
                in.close();
                out.close();
            }
            // For status codes of 400 and above the error body is read instead. When no body
            // stream is given, the text stays empty and the JSON parse throws.
            InputStream body = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; body != null && (n = body.read(buf)) > 0; ) {
                text.write(buf, 0, n);
            }
            return new JSONObject(text.toString("UTF-8"));
        } finally {
            // Runs on success and on failure alike, so the connection is always released.
            conn.disconnect();
        }
    }
}

package qsbk.app.remix.net.upload;

import org.json.JSONObject;

/**
 * Hears a file upload: its progress (0.0-1.0) and its end, with the server's answer.
 */
public interface IUploadListener {

    void uploadProgress(String tag, double percent);

    void uploadStat(String tag, boolean result, String error, JSONObject response);
}

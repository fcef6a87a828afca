package qsbk.app.core.b;

import org.json.JSONObject;

import qsbk.app.core.b.a.BaseResponse;

/**
 * Callback that gets the server's JSON wrapped in a response that reads its keys.
 */
public class ResponseCallback extends JsonCallback {

    @Override
    public void onSuccess(JSONObject root) {
        onSuccess(new BaseResponse(root));
    }

    public void onSuccess(BaseResponse response) {
    }
}

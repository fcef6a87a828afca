package qsbk.app.core.b;

import qsbk.app.core.b.a.ApiResponse;
import qsbk.app.core.b.a.BaseResponse;
import qsbk.app.core.b.a.Response;

/**
 * The callback ResponseCallback under the name the live and push files use; its answer reaches
 * both of their onSuccess forms.
 */
public class RequestCallback extends ResponseCallback {

    @Override
    public void onSuccess(BaseResponse response) {
        ApiResponse apiResponse = new ApiResponse(response);
        onSuccess((Response) apiResponse);
        onSuccess(apiResponse);
    }

    public void onSuccess(Response response) {
    }

    public void onSuccess(ApiResponse response) {
    }
}

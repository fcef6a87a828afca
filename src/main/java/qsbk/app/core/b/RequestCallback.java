package qsbk.app.core.b;

import qsbk.app.core.b.a.ApiResponse;
import qsbk.app.core.b.a.Response;
import qsbk.app.core.b.a.a;

/**
 * The callback a_2 under the name the live and push files use; its answer reaches both of their
 * onSuccess forms.
 */
public class RequestCallback extends a_2 {

    @Override
    public void onSuccess(a response) {
        ApiResponse apiResponse = new ApiResponse(response);
        onSuccess((Response) apiResponse);
        onSuccess(apiResponse);
    }

    public void onSuccess(Response response) {
    }

    public void onSuccess(ApiResponse response) {
    }
}

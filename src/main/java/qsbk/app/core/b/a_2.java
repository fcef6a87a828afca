package qsbk.app.core.b;

import org.json.JSONObject;

import qsbk.app.core.b.a.a;

/**
 * Callback that gets the server's JSON wrapped in a response that reads its keys.
 */
public class a_2 extends c {

    @Override
    public void onSuccess(JSONObject root) {
        onSuccess(new a(root));
    }

    public void onSuccess(a response) {
    }
}

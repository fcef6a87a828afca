package qsbk.app.core.web.b.a;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;

import qsbk.app.core.model.User;
import qsbk.app.core.web.b.Plugin;

/**
 * Account plugin: "getUser" answers who is logged in; "login" asks a logged-out user to log in,
 * then loads the page again (now with the login headers) and answers.
 */
public class AccountPlugin extends Plugin {

    private static final int REQUEST_LOGIN = 3001;

    @Override
    protected void exec(String action, JSONObject args) {
        if ("login".equals(action) && !provider().isLogin()) {
            mHost.setFocusPlugin(this);
            provider().toLogin(mHost.getCurActivity(), REQUEST_LOGIN);
        } else if ("login".equals(action) || "getUser".equals(action)) {
            answer(user());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_LOGIN) {
            if (resultCode == Activity.RESULT_OK) {
                mHost.reloadUrl();
            }
            answer(user());
        }
    }

    private JSONObject user() {
        User user = provider().getUser();
        if (!provider().isLogin() || user == null) {
            return json("login", false);
        }
        return json("login", true, "user_id", provider().getUserId(), "source", provider().getUserOrigin(), "name", user.name);
    }
}

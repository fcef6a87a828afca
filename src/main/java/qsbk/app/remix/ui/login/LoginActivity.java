/*
 * Logs in with a name and a password. The button posts to the login URL through a SavingCallback,
 * which takes its parameters from the two fields. On success, the answer's token and user are
 * saved in UserManager and push is bound. The screen then closes with RESULT_OK, so a caller that
 * started it for a result learns that the login succeeded.
 */
package qsbk.app.remix.ui.login;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

import qsbk.app.core.b.ApiUrls;
import qsbk.app.core.b.RequestManager;
import qsbk.app.core.b.a.BaseResponse;
import qsbk.app.core.model.User;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.remix.R;
import qsbk.app.remix.a.UserManager;
import qsbk.app.remix.receiver.PushHelper;
import qsbk.app.remix.ui.user.SavingCallback;

/**
 * The app's own sign-in (the sign-in services are not rebuilt): a name and a password, checked by
 * the server, whose token and user are kept in UserManager; RESULT_OK once logged in.
 */
public class LoginActivity extends BaseActivity {

    private EditText etName;
    private EditText etPassword;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    protected void initView() {
        setUp();
        setTitle(getString(R.string.login_title));
        etName = (EditText) findViewById(R.id.et_name);
        etPassword = (EditText) findViewById(R.id.et_password);
        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    @Override
    protected void initData() {
    }

    private void login() {
        RequestManager.getInstance().post(ApiUrls.LOGIN, new SavingCallback(this, R.string.login_processing) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The name is trimmed, but the password is sent exactly as typed, so leading or
                // trailing spaces count as part of it.
                params.put("name", etName.getText().toString().trim());
                params.put("password", etPassword.getText().toString());
                return params;
            }

            @Override
            public void onSuccess(BaseResponse response) {
                // The token and the user are both stored before push is bound and before the
                // result is set.
                UserManager.getInstance().setToken(response.getSimpleDataStr("token"));
                UserManager.getInstance().setUser(response.getResponse("user", new TypeToken<User>() {
                }));
                // the device's push token now also carries this user's messages
                PushHelper.toBindPush(true);
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
    }
}

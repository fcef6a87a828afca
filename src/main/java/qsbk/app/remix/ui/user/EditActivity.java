/*
 * Lets the user change a name and intro and saves them to the server. initData fills the fields
 * from the "user" extra, and save posts the trimmed text behind a saving dialog. On success, the
 * server's copy of the two fields is written into the edited user. When that user is the signed-in
 * one, the stored current user is updated as well, before the screen returns.
 */
package qsbk.app.remix.ui.user;

import android.app.Activity;
import android.content.Intent;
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

/**
 * Edits my name and intro ("user"); once the server has saved them, RESULT_OK with the "user".
 */
public class EditActivity extends BaseActivity {

    private User mUser;
    private EditText etName;
    private EditText etIntro;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_edit;
    }

    @Override
    protected void initView() {
        setUp();
        setTitle(getString(R.string.user_edit));
        etName = (EditText) findViewById(R.id.et_name);
        etIntro = (EditText) findViewById(R.id.et_intro);
        findViewById(R.id.tv_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    @Override
    protected void initData() {
        // The "user" extra is required, because its name and intro seed the two fields.
        mUser = (User) getIntent().getSerializableExtra("user");
        etName.setText(mUser.name);
        etIntro.setText(mUser.intro);
    }

    private void save() {
        RequestManager.getInstance().post(ApiUrls.USER_EDIT, new SavingCallback(this, R.string.user_edit_saving) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The text is read when the request builds its params, and it is trimmed, so an
                // all-blank field is sent as an empty string.
                params.put("name", etName.getText().toString().trim());
                params.put("intro", etIntro.getText().toString().trim());
                return params;
            }

            @Override
            public void onSuccess(BaseResponse response) {
                // The values the server returns are used, not the typed ones, so the returned user
                // matches what was stored.
                User saved = response.getResponse("user", new TypeToken<User>() {
                });
                mUser.name = saved.name;
                mUser.intro = saved.intro;
                User me = UserManager.getInstance().getUser();
                // Users are matched by id. Editing your own profile also refreshes the kept
                // current user, and setUser stores the changed object.
                if (me != null && me.id == mUser.id) {
                    me.name = saved.name;
                    me.intro = saved.intro;
                    UserManager.getInstance().setUser(me);
                }
                // The caller reads the updated user from the "user" extra of RESULT_OK.
                setResult(Activity.RESULT_OK, new Intent().putExtra("user", mUser));
                finish();
            }
        });
    }
}

/*
 * Hosts UserPageFragment for the user in the "user" extra and forwards activity events to it.
 * initView sets up the back button with room for a transparent status bar. initData finishes at
 * once when there is no user, and otherwise adds the fragment. Each forward checks mFragment
 * first, since it stays null when the screen finished for lack of a user.
 */
package qsbk.app.remix.ui.user;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ImageView;

import qsbk.app.core.d.CoreUtils;
import qsbk.app.core.model.User;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.remix.R;

/**
 * A user's page ("user"): holds UserPageFragment under a back button, and hands it the results,
 * keys and window focus that reach the screen.
 */
public class UserPageActivity extends BaseActivity {

    private UserPageFragment mFragment;
    private ImageView mBack;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_user_page;
    }

    @Override
    protected void initView() {
        mBack = (ImageView) findViewById(R.id.iv_back);
        CoreUtils.addSupportForTransparentStatusBarMargin(mBack);
        setUp();
    }

    @Override
    protected void initData() {
        User user = (User) getIntent().getSerializableExtra("user");
        if (user == null) {
            finish();
            return;
        }
        mFragment = UserPageFragment.newInstance(user);
        // commitNow attaches the fragment at once, so it exists before any forwarded result, key
        // or focus event.
        getSupportFragmentManager().beginTransaction().add(R.id.container, mFragment).commitNow();
    }

    /**
     * Lets code holding this activity swap the back button's icon.
     */
    public void setBackBtnResource(int res) {
        mBack.setImageResource(res);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mFragment != null) {
            mFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The fragment sees the key first. The activity's own handling runs only when the fragment
        // returns false.
        return (mFragment != null && mFragment.onKeyDown(keyCode, event)) || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only a gain of focus is forwarded, and only after the fragment has a view.
        if (hasFocus && mFragment != null && mFragment.getView() != null) {
            mFragment.onWindowFocused();
        }
    }
}

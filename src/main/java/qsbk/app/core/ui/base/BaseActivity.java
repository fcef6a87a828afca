package qsbk.app.core.ui.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import qsbk.app.core.R;
import qsbk.app.core.d.CoreUtils;

/**
 * Base of every screen: inflates getLayoutId(), then calls initView() and initData() in that order.
 * It also gives the title bar, the status bar colour, a "saving" dialog and short messages.
 */
public abstract class BaseActivity extends FragmentActivity {

    protected Handler mHandler;
    private ProgressDialog mSavingDialog;

    protected abstract int getLayoutId();

    protected abstract void initView();

    protected abstract void initData();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
        // Content is laid out under the status bar, which takes getStatusBarColor() as its tint;
        // views at the top make room for it (CoreUtils.addSupportForTransparentStatusBar) or the
        // layout fits the system windows.
        if (CoreUtils.isSupportForTransparentStatusBar()) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(isNeedSystemBarTintEnable() ? getResources().getColor(getStatusBarColor()) : Color.TRANSPARENT);
        }
        setContentView(getLayoutId());
        initView();
        initData();
    }

    protected int getStatusBarColor() {
        return R.color.black;
    }

    protected boolean isNeedSystemBarTintEnable() {
        return true;
    }

    public Activity getActivity() {
        return this;
    }

    public View $(int id) {
        return findViewById(id);
    }

    /** The title bar: its back button closes the screen. */
    protected void setUp() {
        View back = findViewById(R.id.iv_back);
        if (back != null) {
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

    public void setTitle(String title) {
        super.setTitle(title);
        View tv = findViewById(R.id.tv_title);
        if (tv instanceof TextView) {
            ((TextView) tv).setText(title);
        }
    }

    public void showSavingDialog(int msgRes) {
        if (mSavingDialog == null) {
            mSavingDialog = new ProgressDialog(this);
            mSavingDialog.setCancelable(false);
        }
        mSavingDialog.setMessage(getString(msgRes));
        mSavingDialog.show();
    }

    public void hideSavingDialog() {
        if (mSavingDialog != null && mSavingDialog.isShowing()) {
            mSavingDialog.dismiss();
        }
    }

    public void showSnackbar(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void showSnackbar(String msg, String action) {
        showSnackbar(msg);
    }

    @Override
    protected void onDestroy() {
        hideSavingDialog();
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}

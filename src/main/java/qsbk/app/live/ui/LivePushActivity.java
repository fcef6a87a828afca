package qsbk.app.live.ui;

import android.view.View;

import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.live.R;

/**
 * Stand-in for the start-live screen, which films with the camera and sends the stream out: a
 * device and an engine that are not rebuilt here. It says so and closes on its button.
 */
public class LivePushActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.live_push_activity;
    }

    @Override
    protected void initView() {
        $(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initData() {
    }
}

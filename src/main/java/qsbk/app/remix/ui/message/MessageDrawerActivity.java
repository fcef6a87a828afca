package qsbk.app.remix.ui.message;

import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.remix.R;

/**
 * The messages of one type ("from": like, follow or reward), one row a message.
 */
public class MessageDrawerActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.message_drawer;
    }

    @Override
    protected void initView() {
        if (getSupportFragmentManager().findFragmentById(R.id.container) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, MessageFragment.newInstance(getIntent().getStringExtra("from")))
                    .commitNow();
        }
    }

    @Override
    protected void initData() {
    }
}

/*
 * Shows a user's gift rank. The total received comes from the "coupon_receive" extra, and one
 * GiftRankFragment is added for the total tab with rank type 1. The total is set from the intent
 * before the fragment starts, and it stays public so it can be updated later.
 */
package qsbk.app.live.ui;

import android.widget.TextView;

import qsbk.app.core.model.User;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.live.R;
import qsbk.app.live.ui.fragment.GiftRankFragment;

/**
 * A user's gift rank: who sent the user gifts, most first, under the total received (extras
 * "user", "is_anchor", "coupon_receive").
 */
public class GiftRankActivity extends BaseActivity {

    private TextView mTotal;

    @Override
    protected int getLayoutId() {
        return R.layout.live_gift_rank_activity;
    }

    @Override
    protected void initView() {
        setUp();
        setTitle(getString(R.string.live_gift_rank));
        // mTotal is needed by setTotalGift, so this lookup must run before initData sets the
        // total.
        mTotal = (TextView) findViewById(R.id.tv_total);
    }

    @Override
    protected void initData() {
        // If the extra is missing, the total starts at 0.
        setTotalGift(getIntent().getLongExtra("coupon_receive", 0));
        User user = (User) getIntent().getSerializableExtra("user");
        // Each call adds one more fragment to the container, so this must run only once per
        // activity.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, GiftRankFragment.newInstance(GiftRankFragment.TAB_ID_TOTAL, user, getIntent().getBooleanExtra("is_anchor", false), 1))
                .commit();
    }

    public void setTotalGift(long total) {
        mTotal.setText(getString(R.string.live_gift_rank_total, total));
    }
}

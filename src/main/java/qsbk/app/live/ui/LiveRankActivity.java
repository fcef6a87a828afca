/*
 * Shows two RankPagerFragment lists, created with types 1 and 2, in one container and switches
 * between them with two tab views. initView binds the back arrow, which finishes the activity, and
 * the tabs. initData builds both fragments and selects tab 0. Each tab tap goes through
 * setPageSelectItem, which marks the tab and calls switchFragment. switchFragment adds a fragment
 * the first time it is shown and afterwards only hides and shows the existing ones.
 */
package qsbk.app.live.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.r0adkll.slidr.Slidr;

import qsbk.app.core.d.CoreUtils;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.live.R;
import qsbk.app.live.ui.fragment.RankPagerFragment;

public class LiveRankActivity extends BaseActivity implements View.OnClickListener {

    public ImageView iv_up;
    /**
     * Holds the fragment now on screen, so switchFragment does nothing when the selected tab is
     * tapped again.
     */
    private RankPagerFragment mCurrentFragment;
    private RankPagerFragment mGiftSendFragment;
    private RankPagerFragment mGiftReceiveFragment;

    private LinearLayout mTabGiftSendLL;
    private LinearLayout mTabGiftReceiveLL;

    /**
     * Both tabs are cleared first, so exactly one stays selected for index 0 or 1. Any other index
     * leaves both unselected and the shown fragment unchanged.
     */
    private void setPageSelectItem(int index) {
        mTabGiftSendLL.setSelected(false);
        mTabGiftReceiveLL.setSelected(false);

        switch (index) {
            case 0:
                mTabGiftSendLL.setSelected(true);
                switchFragment(mGiftReceiveFragment, mGiftSendFragment);
                break;
            case 1:
                mTabGiftReceiveLL.setSelected(true);
                switchFragment(mGiftSendFragment, mGiftReceiveFragment);
                break;
            default:
                break;
        }
    }

    /**
     * Trace from a fresh start: selecting 0 adds the send fragment, and the receive fragment is
     * not hidden because it was never added. Selecting 1 then hides send and adds receive.
     * Selecting 0 again only hides receive and shows send, so each fragment keeps its view state.
     * commitAllowingStateLoss lets a commit go through after the activity state has been saved.
     */
    private void switchFragment(RankPagerFragment hideFragment, RankPagerFragment showFragment) {
        if (mCurrentFragment != showFragment) {
            mCurrentFragment = showFragment;
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (!showFragment.isAdded()) {
                if (hideFragment.isAdded()) {
                    transaction.hide(hideFragment);
                }
                transaction.add(R.id.container, showFragment).commitAllowingStateLoss();
            } else {
                transaction.hide(hideFragment).show(showFragment).commitAllowingStateLoss();
            }
        }

    }

    @Override
    protected int getLayoutId() {
        return R.layout.live_rank_activity;
    }

    @Override
    protected void initData() {
        // setPageSelectItem needs both tab views already assigned by initView.
        mGiftSendFragment = RankPagerFragment.newInstance(null, false, 1);
        mGiftReceiveFragment = RankPagerFragment.newInstance(null, false, 2);
        setPageSelectItem(0);
    }

    @Override
    protected void initView() {
        CoreUtils.addSupportForTransparentStatusBar(findViewById(R.id.dynamic_adjust_position_contain));
        iv_up = (ImageView) findViewById(R.id.iv_up);
        iv_up.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mTabGiftSendLL = (LinearLayout) $(R.id.ll_tab_gift_send);
        mTabGiftReceiveLL = (LinearLayout) $(R.id.ll_tab_gift_receive);
        mTabGiftSendLL.setOnClickListener(this);
        mTabGiftReceiveLL.setOnClickListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Slidr lets the activity be closed with an edge swipe. The transparent window background
        // lets the screen beneath show during the swipe.
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        Slidr.attach(this, CoreUtils.getEdgeSlidrConfig());
    }

    @Override
    public void onClick(View v) {
        // Maps the tab views to page indices 0 and 1.
        if (v.getId() == R.id.ll_tab_gift_send) {
            setPageSelectItem(0);
        } else if (v.getId() == R.id.ll_tab_gift_receive) {
            setPageSelectItem(1);
        }
    }
}

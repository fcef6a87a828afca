/*
 * Shows gift rankings in two pager pages, total and this week, each built from the arguments
 * newInstance stored. The tabs and the pager keep each other in step: a tab click moves the pager,
 * and a page change marks the matching tab as selected.
 */
package qsbk.app.live.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import qsbk.app.core.model.User;
import qsbk.app.core.ui.base.BaseFragment;
import qsbk.app.live.R;

/**
 * A gift rank in two tabs, total and this week, each a GiftRankFragment of the same user (or
 * everyone) and rank type (1 sent, 2 received).
 */
public class RankPagerFragment extends BaseFragment implements View.OnClickListener {

    private ViewPager mPager;
    private View mTabTotal;
    private View mTabWeek;

    /**
     * The values go into the arguments Bundle, which survives the fragment being recreated;
     * liveRankType reaches GiftRankFragment as "type".
     */
    public static RankPagerFragment newInstance(User user, boolean isAnchor, int liveRankType) {
        RankPagerFragment fragment = new RankPagerFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("user", user);
        bundle.putBoolean("is_anchor", isAnchor);
        bundle.putInt("type", liveRankType);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.live_rank_pager;
    }

    @Override
    protected void initView() {
        mPager = (ViewPager) findViewById(R.id.pager);
        mTabTotal = findViewById(R.id.tv_tab_total);
        mTabWeek = findViewById(R.id.tv_tab_week);
        mTabTotal.setOnClickListener(this);
        mTabWeek.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        final Bundle args = getArguments();
        // The pages are nested fragments, so they use the child fragment manager.
        mPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Position 0 is the total rank and any other position is the week rank; both read
                // the same user, anchor flag and type.
                return GiftRankFragment.newInstance(position == 0 ? GiftRankFragment.TAB_ID_TOTAL : GiftRankFragment.TAB_ID_WEEK,
                        (User) args.getSerializable("user"), args.getBoolean("is_anchor"), args.getInt("type"));
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mTabTotal.setSelected(position == 0);
                mTabWeek.setSelected(position == 1);
            }
        });
        // ViewPager does not call onPageSelected for the first page it shows, so the total tab is
        // marked by hand.
        mTabTotal.setSelected(true);
    }

    @Override
    public void onClick(View v) {
        // Any click other than on the total tab goes to page 1.
        mPager.setCurrentItem(v == mTabTotal ? 0 : 1);
    }
}

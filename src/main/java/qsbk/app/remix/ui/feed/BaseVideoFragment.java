/*
 * Shows a list of Video items in a vertical pager, with pull-down refresh on the first page and
 * pull-up loading on the last. Subclasses supply the adapter, the URL, the parameters for refresh
 * or load-more, and onRequestSuccess, which merges a response into mItems. Each load sets its
 * parameters first and then calls onLoad, which toggles mLoading, updates both refresh layouts and
 * the empty placeholder from the response, and stops the spinners in onFinished. Page changes
 * trigger load-more near the end and keep each refresh layout enabled only at its edge. The host
 * activity reads the current page and the saved list through getCurrentFeedFragment and
 * saveListAndPosition.
 */
package qsbk.app.remix.ui.feed;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import qsbk.app.core.b.RequestManager;
import qsbk.app.core.b.ResponseCallback;
import qsbk.app.core.b.a.BaseResponse;
import qsbk.app.core.d.PreferenceManager;
import qsbk.app.core.d.ScreenUtils;
import qsbk.app.core.d.ToastUtils;
import qsbk.app.core.ui.base.BaseFragment;
import qsbk.app.core.widget.EmptyPlaceholderView;
import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBottom;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.a.FeedPagerAdapter;
import qsbk.app.remix.ui.widget.VerticalViewPager;

public abstract class BaseVideoFragment extends BaseFragment implements ViewPager.OnPageChangeListener, EmptyPlaceholderView.OnEmptyClickListener {

    protected VerticalViewPager mViewPager;
    protected FeedPagerAdapter mAdapter;

    /**
     * True while a request is in flight; forceRefresh and checkLoadMore check it so that only one
     * load runs at a time.
     */
    protected boolean mLoading = false;
    protected boolean hasMore = true;
    protected List<Video> mItems = new ArrayList<Video>();
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    protected SwipeRefreshLayoutBottom mSwipeRefreshLayoutBottom;

    private EmptyPlaceholderView mEmpty;

    /**
     * Index that subclasses may set; onPageSelected reads it on the first selection to decide
     * whether the slide tip applies.
     */
    protected int mPosition;
    private boolean isFirstPageSelected = true;

    @Override
    protected void initData() {
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                setRefreshRequestParams();
                onLoad();
            }
        });

        // 64dp of upward pull triggers loading more.
        mSwipeRefreshLayoutBottom.setDistanceToTriggerSync(ScreenUtils.dp2Px(64));
        mSwipeRefreshLayoutBottom.setOnRefreshListener(new SwipeRefreshLayoutBottom.OnRefreshListener() {

            @Override
            public void onRefresh() {
                setLoadMoreRequestParams();
                onLoad();
            }
        });

        mViewPager.setOnPageChangeListener(this);
        loadData();
    }

    @Override
    protected void initView() {
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresher);
        mSwipeRefreshLayoutBottom = (SwipeRefreshLayoutBottom) findViewById(R.id.refresher_bottom);

        mAdapter = createAdapter(getChildFragmentManager());

        mViewPager = (VerticalViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mAdapter);

        mEmpty = (EmptyPlaceholderView) findViewById(R.id.empty);
    }

    protected void loadData() {
        forceRefresh();
    }

    /**
     * Must return an adapter over mItems; paging, the edge checks and getCurrentFeedFragment all
     * read counts and pages from it.
     */
    protected abstract FeedPagerAdapter createAdapter(FragmentManager fm);

    /**
     * Does nothing while a load is already running, so a refresh cannot overlap a load-more.
     */
    protected void forceRefresh() {
        if (!mLoading) {
            setRefreshRequestParams();
            // The spinner is set on a later UI pass; if the request has already finished by then,
            // mLoading is false and no spinner is shown.
            mSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    if (mLoading)
                        mSwipeRefreshLayout.setRefreshing(true);
                }
            });

            onLoad();
        }
    }

    protected abstract void onRequestSuccess(final BaseResponse data);

    protected abstract String getRequestUrl();

    protected abstract void setLoadMoreRequestParams();

    protected abstract void setRefreshRequestParams();

    /**
     * Null by default; subclasses return the parameters set by their refresh and load-more hooks.
     */
    protected Map<String, String> getRequestParams() {
        return null;
    }

    /**
     * Requests data from {@link #getRequestUrl()}; callers set the request params first.
     */
    private void onLoad() {
        mLoading = true;
        String url = getRequestUrl();
        RequestManager.getInstance().get(url, new ResponseCallback() {

            @Override
            public void onPreExecute() {
            }

            @Override
            public void onSuccess(BaseResponse res) {
                onRequestSuccess(res);
                // Edge rules are re-applied after the data changes, because the page count may
                // have grown.
                mSwipeRefreshLayout.setEnabled(mViewPager.getCurrentItem() == 0);
                // onRequestSuccess has already run, so appended items move the current page off
                // the end; if the count is 10, the current page is 9 and nothing was added, it is
                // still last and the no-more toast appears.
                final boolean isLastItemSelected = mViewPager.getCurrentItem() >= mViewPager.getAdapter().getCount() - 1;
                mSwipeRefreshLayoutBottom.setEnabled(isLastItemSelected);
                if (isLastItemSelected && mSwipeRefreshLayoutBottom.isRefreshing()) {
                    if (BaseVideoFragment.this instanceof HotFragment) {
                        ToastUtils.Short(R.string.empty_recommend_retry);
                    } else {
                        ToastUtils.Short(R.string.no_more_content);
                    }
                }

                if (mItems == null || mItems.isEmpty()) {
                    mEmpty.setVisibility(View.VISIBLE);
                    mEmpty.setTextOnly(AppController.getAppContext().getString(R.string.nothing_here));
                } else {
                    mEmpty.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailed(int errCode, String errStr) {
                // Errors replace the pager only when nothing is loaded; this fragment becomes the
                // retry click listener, and pull-down is disabled until a retry.
                if (mItems.isEmpty()) {
                    mEmpty.showError(getActivity(), errCode, BaseVideoFragment.this);
                    mSwipeRefreshLayout.setEnabled(false);
                } else {
                    mEmpty.hide();
                }
            }

            @Override
            public void onFinished() {
                // Runs after both success and failure, so the loading guard and both spinners
                // always reset.
                mLoading = false;
                mSwipeRefreshLayout.setRefreshing(false);
                mSwipeRefreshLayoutBottom.setRefreshing(false);
            }

            @Override
            public Map<String, String> getParams() {
                return getRequestParams();
            }

        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_hot;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are passed on to the visible page, which may have started the request.
        FeedFragment currentFeedFragment = getCurrentFeedFragment();
        if (currentFeedFragment != null) {
            currentFeedFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (getChildFragmentManager() != null) {
            // Each child page fragment gets the hidden state too, letting pages pause or resume
            // their own content.
            List<Fragment> fragments = getChildFragmentManager().getFragments();
            if (fragments != null && fragments.size() > 0) {
                for (Fragment f : fragments) {
                    if (f != null) {
                        f.onHiddenChanged(hidden);
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Screen-on is cleared when the fragment leaves the foreground; the flag is not set in
        // this class.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    @Override
    public void onEmptyClick(View v) {
        // Retrying from the error placeholder hides it and forces a full refresh.
        mEmpty.setVisibility(View.GONE);
        forceRefresh();
    }

    /**
     * True while the host activity exists and is not finishing; guards adapter updates arriving
     * from late callbacks.
     */
    protected boolean isInLifeCircle() {
        return getActivity() != null && !getActivity().isFinishing();
    }

    public void notifyDataSetChanged() {
        if (isInLifeCircle())
            mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {

        // Load-more is checked before the edge rules, so a page near the end starts fetching as
        // soon as it is selected.
        checkLoadMore(position);
        mSwipeRefreshLayout.setEnabled(position == 0);
        mSwipeRefreshLayoutBottom.setEnabled(position >= mViewPager.getAdapter().getCount() - 1);

        boolean needShowUpSlideTips;
        // The first selection counts toward the tip only if the list opened at position 0; every
        // later selection counts.
        if (isFirstPageSelected) {
            needShowUpSlideTips = mPosition == 0;
            isFirstPageSelected = false;
        } else {
            needShowUpSlideTips = true;
        }
        if (needShowUpSlideTips) {
            // The tip flag is kept per fragment tag and is set to false once, after which this
            // check is a no-op.
            if (PreferenceManager.instance().getBoolean(getTag() + "_show_up_slide_tips", true)) {
                PreferenceManager.instance().putBoolean(getTag() + "_show_up_slide_tips", false);
            }
        }

    }

    protected void checkLoadMore(int position) {
        // Loads when the page is within two of the end; with 10 pages, positions 8 and 9 trigger a
        // load. In any other case the bottom spinner is stopped.
        if (position >= mAdapter.getCount() - 2 && !mLoading) {
            setLoadMoreRequestParams();
            onLoad();
        } else {
            mSwipeRefreshLayoutBottom.setRefreshing(false);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    public int getCurrentItem() {
        return mViewPager.getCurrentItem();
    }

    protected void saveListAndPosition() {
        // Hands the full list and the current index to AppController so that another screen can
        // restore them; the activity calls this before finishing.
        AppController.getInstance().setTempCachedFeeds(mItems, mViewPager.getCurrentItem());
    }

    public FeedFragment getCurrentFeedFragment() {
        // The index is bounds-checked before the page is resolved; a page that is not a
        // FeedFragment, or any failure, yields null.
        if (mViewPager != null && mViewPager.getAdapter() != null
                && mViewPager.getCurrentItem() < mViewPager.getAdapter().getCount()) {
            try {
                return (FeedFragment) mViewPager.getAdapter().instantiateItem(mViewPager, mViewPager.getCurrentItem());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    protected void setSwipeRefreshLayoutEnable(boolean enable) {
        // The caller's flag is combined with the edge rules, so enabling never turns on pull-down
        // away from the first page or pull-up away from the last.
        mSwipeRefreshLayout.setEnabled(enable && getCurrentItem() == 0);
        mSwipeRefreshLayoutBottom.setEnabled(enable && getCurrentItem() >= mViewPager.getAdapter().getCount() - 1);
    }
}

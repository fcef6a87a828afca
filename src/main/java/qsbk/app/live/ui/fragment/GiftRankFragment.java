/*
 * Shows a gift ranking list that is loaded page by page, ten items per page, from a URL chosen by
 * tab id, by whether a user was passed, and by rank type. onCreate reads the arguments and
 * initView finds the views. initData must run after initView because it wires the adapter and
 * listeners onto those views, then starts the first load through forceRefresh. A pull from the top
 * reloads page 1, while scrolling down or pulling from the bottom goes through doLoadMore to fetch
 * the next page. The fields mIndex, isLoading and hasMore are shared by all these paths and gate
 * when another request may start.
 */
package qsbk.app.live.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.View;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.b.ApiUrls;
import qsbk.app.core.b.RequestManager;
import qsbk.app.core.b.ResponseCallback;
import qsbk.app.core.b.a.BaseResponse;
import qsbk.app.core.d.CoreUtils;
import qsbk.app.core.d.ToastUtils;
import qsbk.app.core.model.User;
import qsbk.app.core.ui.base.BaseFragment;
import qsbk.app.core.widget.EmptyPlaceholderView;
import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBoth;
import qsbk.app.live.R;
import qsbk.app.live.adapter.GiftRankAdapter;
import qsbk.app.live.model.GiftRankItem;
import qsbk.app.live.ui.GiftRankActivity;

public class GiftRankFragment extends BaseFragment
{
    /**
     * Next 1-based page to request; it is reset to 1 for a full reload and advanced after each
     * successful response.
     */
    private int mIndex = 0;

    private boolean isLoading = false;
    /**
     * Cleared by an empty page or a failure, which stops scroll-driven paging; only a later
     * successful non-empty page sets it again.
     */
    private boolean hasMore = true;

    private GiftRankAdapter mAdapter;
    private ArrayList<GiftRankItem> mItems = new ArrayList<>();

    private EmptyPlaceholderView mEmpty;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayoutBoth mSwipeRefreshLayout;
    private LinearLayoutManager mLinearLayoutManager;

    private boolean isAnchor;
    private User mUser;
    /**
     * mLiveRankType 1 selects the sent rankings and 2 the received rankings, and it only matters
     * when no user was passed.
     */
    private int tabId, mLiveRankType = 2;

    public static final int TAB_ID_TOTAL = 1;
    public static final int TAB_ID_WEEK = 2;

    /**
     * Loads only when the last visible row is within three rows of the end. For example, with
     * first visible 5, 4 visible and 12 total, 9 >= 9, so it loads.
     */
    private void doLoadMore()
    {
        int visibleItemCount = mLinearLayoutManager.getChildCount();
        int totalItemCount = mLinearLayoutManager.getItemCount();
        int firstVisibileItem = mLinearLayoutManager.findFirstVisibleItemPosition();
        boolean loadMore = (firstVisibileItem + visibleItemCount >= totalItemCount - 3);
        if (loadMore)
        {
            // A page index still at 1 is moved to 2 here, so this path never requests page 1.
            if (mIndex == 1)
            {
                mIndex++;
            }
            onLoad();
        }
        else
        {
            // When no load starts, the spinner from a bottom pull is stopped here, since no
            // onFinished will come to stop it.
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    private void forceRefresh()
    {
        // Skipped while the views are still unset, that is, before initView.
        if (mSwipeRefreshLayout != null && mEmpty != null)
        {
            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
            mEmpty.hide();
            // The spinner and the page-1 load run from the view's message queue rather than
            // immediately.
            mSwipeRefreshLayout.post(new Runnable()
            {
                @Override
                public void run()
                {
                    mSwipeRefreshLayout.setRefreshing(true);
                    mIndex = 1;
                    onLoad();
                }
            });
        }
    }

    /**
     * The bundle keys must match the ones onCreate reads back.
     */
    public static Fragment newInstance(int id, User user, boolean isAnchor, int liveRankType)
    {
        GiftRankFragment fragment = new GiftRankFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("id", id);
        bundle.putSerializable("user", user);
        bundle.putBoolean("is_anchor", isAnchor);
        bundle.putInt("type", liveRankType);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void onLoad()
    {
        isLoading = true;
        String url = null;
        // With a user, the user's own ranking by tab is used and the rank type is ignored. Any
        // other tab id or rank type leaves url null.
        if (mUser != null)
        {
            if (tabId == TAB_ID_TOTAL)
            {
                url = ApiUrls.LIVE_GIFT_RANK;
            }
            else if (tabId == TAB_ID_WEEK)
            {
                url = ApiUrls.LIVE_GIFT_RANK_WEEK;
            }
        }
        else
        {
            if (mLiveRankType == 1)
            {
                if (tabId == TAB_ID_TOTAL)
                {
                    url = ApiUrls.LIVE_RANK_SEND_TOTAL;
                }
                else if (tabId == TAB_ID_WEEK)
                {
                    url = ApiUrls.LIVE_RANK_SEND_WEEK;
                }
            }
            else if (mLiveRankType == 2)
            {
                if (tabId == TAB_ID_TOTAL)
                {
                    url = ApiUrls.LIVE_RANK_RECEIVE_TOTAL;
                }
                else if (tabId == TAB_ID_WEEK)
                {
                    url = ApiUrls.LIVE_RANK_RECEIVE_WEEK;
                }
            }
        }

        RequestManager.getInstance().get(url, new ResponseCallback()
        {
            @Override
            public Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();
                // The page number comes from the shared mIndex, so it must be set before this
                // call.
                params.put("page", mIndex + "");
                params.put("count", "10");
                // t_s and t_id identify the ranked user and are sent only when a user was passed.
                if (mUser != null)
                {
                    params.put("t_s", mUser.getOrigin()+"");
                    params.put("t_id", mUser.getOriginId()+"");
                }
                return params;
            }

            @Override
            public void onFailed(int errorCode, String errorMessage)
            {
                // With nothing shown, the list is swapped for an error view whose tap retries from
                // page 1. Otherwise the loaded rows stay visible.
                if (mItems.isEmpty())
                {
                    mEmpty.showError(getActivity(), errorCode, new EmptyPlaceholderView.OnEmptyClickListener()
                    {
                        @Override
                        public void onEmptyClick(View v)
                        {
                            mEmpty.hide();
                            forceRefresh();
                        }
                    });
                    mSwipeRefreshLayout.setVisibility(View.GONE);
                }
                else
                {
                    mEmpty.hide();
                    mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                }
                hasMore = false;
            }

            @Override
            public void onFinished()
            {
                // Clearing isLoading lets the scroll listener and bottom pull start the next page.
                isLoading = false;
                mSwipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onSuccess(BaseResponse response)
            {
                // A page-1 response replaces the list instead of appending to it.
                if (mIndex == 1)
                {
                    mItems.clear();
                    mAdapter.notifyDataSetChanged();
                }
                List<GiftRankItem> update = response.getListResponse("f", new TypeToken<List<GiftRankItem>>()
                {
                });
                // Each item's text a becomes the template in the response's "t" object under the
                // item's key t, with "$" replaced by the old a. For example, the template "sent $"
                // with a = "5" gives "sent 5".
                for (GiftRankItem data : update)
                {
                    data.a = response.parent.optJSONObject("t").optString(data.t).replace("$", data.a);
                }
                FragmentActivity activity = getActivity();
                // The total from "s" goes to the host activity only when it is a GiftRankActivity.
                if (activity != null && activity instanceof GiftRankActivity)
                {
                    ((GiftRankActivity) activity).setTotalGift(response.getSimpleDataLong("s"));
                }

                // An empty page ends paging. The "no more" toast appears only when the refresh
                // came from a bottom pull.
                hasMore = (update != null && update.size() > 0);
                if (hasMore)
                {
                    mItems.addAll(update);
                    mAdapter.notifyDataSetChanged();
                }
                else
                {
                    if (mSwipeRefreshLayout.isRefreshing())
                    {
                        if (mSwipeRefreshLayout.getDirection() == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.BOTTOM)
                        {
                            ToastUtils.Short(getString(R.string.no_more_content));
                        }
                    }
                }
                // Advanced even for an empty page, so the next request asks for the page after it.
                mIndex++;

                // The empty text shows only when no items are held after this response.
                if (mItems == null || mItems.isEmpty())
                {
                    mEmpty.show();
                    mEmpty.setTextOnly(CoreUtils.getInstance().getAppContext().getString(R.string.empty));
                }
                else
                {
                    mEmpty.hide();
                }
            }
        });
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.fragment_gift_rank;
    }

    @Override
    protected void initData()
    {
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        // The adapter is given mItems itself, so adding to or clearing that list followed by
        // notifyDataSetChanged updates the rows.
        mAdapter = new GiftRankAdapter(getActivity(), mItems, isAnchor, mLiveRankType, tabId);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setHasFixedSize(true);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);
                // Only downward scrolls page, and only when idle with more pages expected.
                if (!isLoading && hasMore)
                {
                    if (dy > 0)
                    {
                        doLoadMore();
                    }
                }
            }
        });

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayoutBoth.OnRefreshListener()
        {
            @Override
            public void onRefresh(SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection direction)
            {
                // A top pull always reloads page 1, regardless of hasMore.
                if (direction == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.TOP)
                {
                    mIndex = 1;
                    onLoad();
                }
                else if (direction == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.BOTTOM)
                {
                    // A bottom pull during a load is ignored, and that load's onFinished stops the
                    // spinner.
                    if (!isLoading)
                    {
                        doLoadMore();
                    }
                }
            }
        });

        // Starts the first page-1 load once the list and listeners are ready.
        forceRefresh();
    }

    @Override
    protected void initView()
    {
        mSwipeRefreshLayout = (SwipeRefreshLayoutBoth) findViewById(R.id.refresher);
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        mEmpty = (EmptyPlaceholderView) findViewById(R.id.empty);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Missing keys default to the total tab and rank type 2. Without arguments, tabId stays 0,
        // which matches neither tab.
        if (bundle != null)
        {
            tabId = bundle.getInt("id", TAB_ID_TOTAL);
            mUser = (User) bundle.getSerializable("user");
            isAnchor = bundle.getBoolean("is_anchor");
            mLiveRankType = bundle.getInt("type", 2);
        }
    }
}

/*
 * initData posts forceRefresh. forceRefresh sets mRefresh, has the subclass set its refresh
 * params, shows the spinner and calls onLoad. A scroll near the end or a pull from the bottom goes
 * through loadMore instead, with mRefresh false. onLoad holds isLoading until onFinished. The
 * subclass fills mItems in onRequestSuccess, and the empty view is then shown or hidden depending
 * on whether mItems is empty. The adapter reads mItems, so subclasses change that list in place
 * and call mAdapter.notifyDataSetChanged.
 */
package qsbk.app.remix.ui.feed;

import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import qsbk.app.core.b.RequestManager;
import qsbk.app.core.b.ResponseCallback;
import qsbk.app.core.b.a.BaseResponse;
import qsbk.app.core.d.CoreUtils;
import qsbk.app.core.d.Logger;
import qsbk.app.core.d.ScreenUtils;
import qsbk.app.core.ui.base.BaseFragment;
import qsbk.app.core.widget.EmptyPlaceholderView;
import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBoth;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.a.FoundVideoAdapter;

/**
 * A titled grid of videos or live streams (FoundVideoAdapter over mItems) that pulls to refresh
 * from the top and to load more from the bottom, and loads more on scrolling near its end.
 * Subclasses give the request (getRequestUrl, getRequestParams, set*RequestParams) and read its
 * answer in onRequestSuccess. The answer of a refresh is cached under getDataCacheKey(); a failure
 * with nothing shown shows the cache, else the error, which reloads on a tap.
 */
public abstract class BaseDiscoverFragment extends BaseFragment implements AdapterView.OnItemClickListener, EmptyPlaceholderView.OnEmptyClickListener {

    public static final int COLUMN_NUM = 2;
    /**
     * Half the screen width, computed once when the class loads; at 1080 px this is 540.
     * VideoRecommendAdapter also uses these sizes for its cover loads.
     */
    public static int COVER_WIDTH = ScreenUtils.getScreenWidth() / COLUMN_NUM;
    /**
     * Divides the width by Video.getRatio(), so that ratio is read as width over height.
     */
    public static int COVER_HEIGHT = (int) (COVER_WIDTH / Video.getRatio());

    protected List<Video> mItems = new ArrayList<>();
    protected FoundVideoAdapter mAdapter;
    protected RecyclerView mRecyclerView;
    protected GridLayoutManager mGridLayoutManager;
    protected SwipeRefreshLayoutBoth mSwipeRefreshLayout;
    protected EmptyPlaceholderView mEmpty;
    protected TextView tvTitle;
    protected Handler mHandler = new Handler();
    /**
     * The scroll listener checks both isLoading and hasMore, while forceRefresh checks only
     * isLoading. The pull handlers in onRefresh check neither.
     */
    protected boolean isLoading;
    protected boolean hasMore = true;
    /** The request under way restarts the list (its answer is cached). */
    private boolean mRefresh;

    public BaseDiscoverFragment() {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_discover;
    }

    @Override
    protected void initView() {
        CoreUtils.addSupportForTransparentStatusBar(getView());
        tvTitle = (TextView) $(R.id.tv_title);
        tvTitle.setText(getTitle());
        mEmpty = (EmptyPlaceholderView) $(R.id.empty);
        mRecyclerView = (RecyclerView) $(R.id.recyclerview);
        mGridLayoutManager = new GridLayoutManager(getContext(), COLUMN_NUM);
        mRecyclerView.setLayoutManager(mGridLayoutManager);
        mAdapter = new FoundVideoAdapter(getContext(), mItems, false);
        mAdapter.setOnItemClickListener(this);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Fires when scrolling down while the last visible position is within the last
                // row. For example, with 10 items and 2 columns, that is position 8 or later.
                if (dy > 0 && hasMore && !isLoading
                        && mGridLayoutManager.findLastVisibleItemPosition() >= recyclerView.getAdapter().getItemCount() - COLUMN_NUM) {
                    loadMore();
                }
            }
        });
        mSwipeRefreshLayout = (SwipeRefreshLayoutBoth) $(R.id.refresher);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayoutBoth.OnRefreshListener() {
            @Override
            public void onRefresh(SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection direction) {
                // A top pull calls onLoad directly, so it skips forceRefresh's isLoading check and
                // its setRefreshing call.
                if (direction == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.TOP) {
                    mRefresh = true;
                    setRefreshRequestParams();
                    onLoad();
                } else {
                    loadMore();
                }
            }
        });
    }

    @Override
    protected void initData() {
        // after the subclass's initData, which may still set up what onLoad reads
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                forceRefresh();
            }
        });
    }

    private void loadMore() {
        mRefresh = false;
        setLoadMoreRequestParams();
        onLoad();
    }

    protected void forceRefresh() {
        if (!isLoading) {
            mRefresh = true;
            setRefreshRequestParams();
            mSwipeRefreshLayout.setRefreshing(true);
            onLoad();
        }
    }

    /** Requests getRequestUrl() with getRequestParams(). */
    protected void onLoad() {
        isLoading = true;
        // Captured when the request starts, so caching follows the kind of request that was sent
        // even if mRefresh changes before the answer arrives.
        final boolean refresh = mRefresh;
        RequestManager.getInstance().get(getRequestUrl(), new ResponseCallback() {
            @Override
            public Map<String, String> getParams() {
                return getRequestParams();
            }

            @Override
            public void onSuccess(BaseResponse response) {
                // Only refresh answers are cached, so the cache holds a first page, and loadCache
                // replays that page.
                if (refresh) {
                    AppController.getInstance().saveToACache(getDataCacheKey(), response.response);
                }
                onRequestSuccess(response);
                // Checked after onRequestSuccess, which is where mItems changes.
                if (mItems.isEmpty()) {
                    mEmpty.show();
                    setEmptyContent();
                } else {
                    mEmpty.hide();
                }
            }

            @Override
            public void onFailed(int status, String msg) {
                // The cache is tried only when nothing is shown, so a failed load-more keeps the
                // current list.
                if (mItems.isEmpty()) {
                    loadCache();
                }
                // The second check sees whether the cache filled mItems. If it is still empty, the
                // error replaces the list and the refresher is hidden until onEmptyClick shows it
                // again.
                if (mItems.isEmpty()) {
                    mEmpty.showError(getActivity(), status, BaseDiscoverFragment.this);
                    mSwipeRefreshLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFinished() {
                isLoading = false;
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    protected void setEmptyContent() {
        mEmpty.setMultilineText(R.string.empty);
    }

    /** The answer of the last refresh, read as a new one. */
    public void loadCache() {
        String cached = AppController.getInstance().getACache().getAsString(getDataCacheKey());
        try {
            if (cached != null) {
                // The cached text goes through onRequestSuccess as a new answer, so the subclass
                // decides whether it replaces the list. A missing key does nothing, and text that
                // fails to parse is logged and dropped.
                onRequestSuccess(new BaseResponse(new JSONObject(cached)));
            }
        } catch (Exception e) {
            Logger.e("discover", "bad cache " + getDataCacheKey(), e);
        }
    }

    @Override
    public void onEmptyClick(View v) {
        mEmpty.hide();
        mSwipeRefreshLayout.setVisibility(View.VISIBLE);
        forceRefresh();
    }

    @Override
    public void onDestroy() {
        // Drops the posted forceRefresh if the fragment is destroyed before it runs.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    protected abstract String getDataCacheKey();

    protected abstract String getRequestUrl();

    protected abstract Map<String, String> getRequestParams();

    protected abstract String getTitle();

    protected abstract void setRefreshRequestParams();

    protected abstract void setLoadMoreRequestParams();

    protected abstract void onRequestSuccess(BaseResponse response);
}

package qsbk.app.remix.ui.music;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

import qsbk.app.core.b.RequestManager;
import qsbk.app.core.b.ResponseCallback;
import qsbk.app.core.b.a.BaseResponse;
import qsbk.app.core.ui.base.BaseActivity;

/**
 * A list of the music screens loaded from the server page by page ("page", "count"): the next
 * page when asked (or the list scrolled to its end), until a page comes back empty.
 */
public abstract class PageLoader extends ResponseCallback {

    private final BaseActivity mActivity;
    private final String mUrl;
    private final int mCount;
    private int mPage = 1;
    private boolean isLoading;
    private boolean hasMore = true;

    public PageLoader(BaseActivity activity, String url, int count) {
        mActivity = activity;
        mUrl = url;
        mCount = count;
    }

    /** Takes a page in; tells how many items it had. */
    protected abstract int onPage(BaseResponse result);

    public void load() {
        if (isLoading || !hasMore) {
            return;
        }
        isLoading = true;
        RequestManager.getInstance().get(mUrl, this);
    }

    public void loadAtEnd(RecyclerView list) {
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                LinearLayoutManager lm = (LinearLayoutManager) rv.getLayoutManager();
                if (lm.findLastVisibleItemPosition() >= rv.getAdapter().getItemCount() - 1) {
                    load();
                }
            }
        });
    }

    @Override
    public Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(mPage));
        params.put("count", String.valueOf(mCount));
        return params;
    }

    @Override
    public void onSuccess(BaseResponse result) {
        hasMore = onPage(result) > 0;
        mPage++;
    }

    @Override
    public void onFailed(int code, String msg) {
        mActivity.showSnackbar(msg);
    }

    @Override
    public void onFinished() {
        isLoading = false;
    }
}

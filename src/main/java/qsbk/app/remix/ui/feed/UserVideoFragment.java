/*
 * Shows a user's videos, starting from the cached list, then asks the user's video URL for more
 * pages keyed by the id of the last video held. The request parameters come from three fields. The
 * user id comes from the arguments. The page starts from the arguments and is updated from each
 * answer. mLast is set by the refresh and load-more hooks before each request.
 */
package qsbk.app.remix.ui.feed;

import android.os.Bundle;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.b.ApiUrls;
import qsbk.app.core.b.a.BaseResponse;
import qsbk.app.remix.model.Video;

/**
 * A user's videos as FeedFragment pages: the list the user page left in AppController's temp
 * cache, from the video tapped ("position"); the pages after it come from the server by the last
 * video's id.
 */
public class UserVideoFragment extends BaseArticleFragment {

    private long mUserId;
    private int mPage;
    private long mLast;

    /**
     * Only the three values go into the arguments. The video list itself is taken from the cache
     * through loadCachedFeeds.
     */
    public static UserVideoFragment newInstance(long userId, int page, int position) {
        Bundle args = new Bundle();
        args.putLong("userId", userId);
        args.putInt("page", page);
        args.putInt("position", position);
        UserVideoFragment fragment = new UserVideoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        mUserId = getArguments().getLong("userId");
        mPage = getArguments().getInt("page", 1);
        mPosition = getArguments().getInt("position");
    }

    @Override
    protected void loadData() {
        loadCachedFeeds();
    }

    @Override
    protected String getRequestUrl() {
        return String.format(ApiUrls.USER_VIDEO, mUserId);
    }

    @Override
    protected Map<String, String> getRequestParams() {
        Map<String, String> params = new HashMap<>();
        params.put("last_id", mLast + "");
        params.put("page", mPage + "");
        return params;
    }

    @Override
    protected void setRefreshRequestParams() {
        mLast = 0;
    }

    @Override
    protected void setLoadMoreRequestParams() {
        // An empty list sends 0, the same value a refresh sends. Otherwise the id of the last
        // video held is sent, for example 8123 when the list ends with that video.
        mLast = mItems.isEmpty() ? 0 : mItems.get(mItems.size() - 1).id;
    }

    @Override
    protected void onRequestSuccess(BaseResponse data) {
        List<Video> feeds = data.getListResponse("feeds", new TypeToken<List<Video>>() {
        });
        // The page comes back in the answer's parent object. When it is absent, the current value
        // is kept for the next request.
        mPage = data.parent.optInt("page", mPage);
        // mLast of 0 means a refresh or an empty list, so the answer is treated as a first page.
        addFeeds(feeds, mLast == 0, 1);
    }
}

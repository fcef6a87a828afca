/*
 * Pages through the hot videos, 10 a request. The next page number is worked out from how many
 * videos are already held. Each answer's "feeds" go to the base fragment's addFeeds, together with
 * a flag saying whether this was the first page.
 */
package qsbk.app.remix.ui.feed;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.b.ApiUrls;
import qsbk.app.core.b.a.BaseResponse;
import qsbk.app.remix.model.Video;

/**
 * The hot tab: the server's hot videos, page by page, newest pages added at the end.
 */
public class HotFragment extends BaseArticleFragment {

    private static final int COUNT = 10;

    private int mPage = 1;

    @Override
    protected String getRequestUrl() {
        return ApiUrls.VIDEO_HOT;
    }

    @Override
    protected Map<String, String> getRequestParams() {
        Map<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(mPage));
        params.put("count", String.valueOf(COUNT));
        return params;
    }

    @Override
    protected void setRefreshRequestParams() {
        mPage = 1;
    }

    @Override
    protected void setLoadMoreRequestParams() {
        // The next page follows from the videos held: 20 videos give 20 / 10 + 1 = 3, and 0 videos
        // give page 1.
        mPage = mItems.size() / COUNT + 1;
    }

    @Override
    protected void onRequestSuccess(BaseResponse data) {
        List<Video> feeds = data.getListResponse("feeds", new TypeToken<List<Video>>() {
        });
        addFeeds(feeds, mPage == 1, COUNT);
    }
}

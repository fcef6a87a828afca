/*
 * Hosts a RecommendVideoFragment, which gets all of the activity's intent extras as its arguments.
 * The fragment starts from the cached list through loadCachedFeeds instead of making a request. It
 * then pages on from the page that list came from, COUNT videos at a time, sending recommend=1 and
 * the location when one was given.
 */
package qsbk.app.remix.ui.feed;

import android.os.Bundle;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.b.a.BaseResponse;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;

/**
 * Recommended videos to swipe through: the list left in AppController's temp cache from the video
 * tapped ("position"); more come from "url" by page ("page": the page the list came from), nearest
 * first when "lat" and "lon" are given.
 */
public class RecommendDetailActivity extends BaseVideoDetailActivity {

    /** Videos a page. */
    public static final int COUNT = 5;

    @Override
    protected void initData() {
        RecommendVideoFragment fragment = new RecommendVideoFragment();
        fragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commitAllowingStateLoss();
    }

    public static class RecommendVideoFragment extends BaseArticleFragment {

        private int mPage;

        @Override
        public void onCreate(Bundle state) {
            super.onCreate(state);
            mPage = getArguments().getInt("page", 1);
            // mPosition is the base fragment's own field, filled here from the arguments; it
            // defaults to 0 when "position" is absent.
            mPosition = getArguments().getInt("position");
        }

        @Override
        protected void loadData() {
            loadCachedFeeds();
        }

        @Override
        protected String getRequestUrl() {
            return getArguments().getString("url");
        }

        @Override
        protected Map<String, String> getRequestParams() {
            Map<String, String> params = new HashMap<>();
            params.put("page", mPage + "");
            params.put("count", COUNT + "");
            params.put("recommend", "1");
            // Only "lat" is checked, and "lon" is sent alongside it as given.
            if (getArguments().getString("lat") != null) {
                params.put("lat", getArguments().getString("lat"));
                params.put("lon", getArguments().getString("lon"));
            }
            return params;
        }

        @Override
        protected void setRefreshRequestParams() {
            mPage = 1;
        }

        @Override
        protected void setLoadMoreRequestParams() {
            // Never drops below the page the list came from. For example, from page 3 with 5
            // cached videos, max(3, 5 / 5) + 1 = 4. With 40 videos held, max(3, 8) + 1 = 9.
            mPage = Math.max(mPage, mItems.size() / COUNT) + 1;
        }

        @Override
        protected void onRequestSuccess(BaseResponse data) {
            List<Video> feeds = data.getListResponse("feeds", new TypeToken<List<Video>>() {
            });
            // mPage is 1 after a refresh, or when the list came from the first page, and in either
            // case the answer is passed as a first page.
            addFeeds(feeds, mPage == 1, 1);
        }
    }
}

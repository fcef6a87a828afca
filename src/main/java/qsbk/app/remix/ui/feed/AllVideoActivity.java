/*
 * Hosts AllVideoFragment, a BaseDiscoverFragment that pages through ApiUrls.VIDEO_RECOMMEND with
 * "recommend" set to 1, RecommendDetailActivity.COUNT videos per page, and the coordinates when
 * LocationCache has a location. The base class drives each request: it calls
 * setRefreshRequestParams or setLoadMoreRequestParams to pick mPage, then getRequestParams, then
 * onRequestSuccess with the answer. A tap hands the loaded list, the tapped position, the page and
 * the coordinates to RecommendDetailActivity.
 */
package qsbk.app.remix.ui.feed;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.a.LocationCache;
import qsbk.app.core.a.LocationInfo;
import qsbk.app.core.b.ApiUrls;
import qsbk.app.core.b.a.BaseResponse;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;

/**
 * All recommended videos in a grid, nearest first once the app knows where it is; a tap swipes
 * through them from there (RecommendDetailActivity).
 */
public class AllVideoActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_all_video;
    }

    @Override
    protected void initView() {
        // commitAllowingStateLoss does not throw if the activity's state has already been saved.
        getSupportFragmentManager().beginTransaction().add(R.id.container, new AllVideoFragment()).commitAllowingStateLoss();
    }

    @Override
    protected void initData() {
    }

    public static class AllVideoFragment extends BaseDiscoverFragment {

        /**
         * The 1-based page number the next request asks for.
         */
        private int mPage = 1;

        @Override
        protected void initView() {
            super.initView();
            View back = $(R.id.iv_back);
            back.setVisibility(View.VISIBLE);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });
        }

        @Override
        protected String getDataCacheKey() {
            return "all_video_cache";
        }

        @Override
        protected String getRequestUrl() {
            return ApiUrls.VIDEO_RECOMMEND;
        }

        @Override
        protected Map<String, String> getRequestParams() {
            Map<String, String> params = new HashMap<>();
            params.put("page", mPage + "");
            params.put("count", RecommendDetailActivity.COUNT + "");
            params.put("recommend", "1");
            LocationInfo location = LocationCache.getInstance().getLocation();
            if (location != null) {
                params.put("lat", Double.toString(location.latitude));
                params.put("lon", Double.toString(location.longitude));
            }
            return params;
        }

        @Override
        protected String getTitle() {
            return getString(R.string.all_videos);
        }

        @Override
        protected void setRefreshRequestParams() {
            mPage = 1;
        }

        @Override
        protected void setLoadMoreRequestParams() {
            // The next page comes from how many videos are loaded, using integer division. With a
            // page size of 20, 45 items give 45 / 20 + 1 = 3.
            mPage = mItems.size() / RecommendDetailActivity.COUNT + 1;
        }

        @Override
        protected void onRequestSuccess(BaseResponse response) {
            List<Video> feeds = response.getListResponse("feeds", new TypeToken<List<Video>>() {
            });
            // Page 1 replaces the list and later pages append to it; this is also the path for the
            // cached answer that loadCache replays.
            if (mPage == 1) {
                mItems.clear();
            }
            // Any non-empty page keeps paging going. Only an empty or missing page stops it,
            // whatever its size.
            hasMore = feeds != null && !feeds.isEmpty();
            if (hasMore) {
                for (Video video : feeds) {
                    // contains relies on Video.equals, so a video that is already listed is not
                    // added a second time.
                    if (!mItems.contains(video)) {
                        mItems.add(video);
                    }
                }
            }
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The whole loaded list goes through AppController's temp cache, not the intent, and
            // "position" indexes into that list.
            AppController.getInstance().setTempCachedFeeds(mItems);
            Intent intent = new Intent(getContext(), RecommendDetailActivity.class);
            intent.putExtra("url", getRequestUrl());
            intent.putExtra("position", position);
            // mPage is the page requested last, so the detail screen can go on from there.
            intent.putExtra("page", mPage);
            // The params are rebuilt only to read the coordinates. Without a location, both extras
            // are null.
            Map<String, String> params = getRequestParams();
            intent.putExtra("lat", params.get("lat"));
            intent.putExtra("lon", params.get("lon"));
            startActivity(intent);
        }
    }
}

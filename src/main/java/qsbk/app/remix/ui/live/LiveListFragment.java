/*
 * Shows the live tab of the discover feed. BaseDiscoverFragment requests pages from
 * ApiUrls.GET_LIVE_LIST, and onRequestSuccess fills mItems with one stream per author, leaving out
 * the logged-in user's own stream. On page 1 it also rebuilds the banner carousel header.
 * Visibility callbacks save the time the user left the list, switch the carousel's life cycle and
 * force a refresh when the list is empty or was left over a minute ago. Returning from a live room
 * with request code 1009 either drops an ended stream or updates the author's follow flag.
 */
package qsbk.app.remix.ui.live;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.reflect.TypeToken;
import com.qiushibaike.statsdk.i;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import qsbk.app.core.b.ApiUrls;
import qsbk.app.core.b.JsonCallback;
import qsbk.app.core.b.RequestManager;
import qsbk.app.core.b.a.BaseResponse;
import qsbk.app.core.d.CoreUtils;
import qsbk.app.core.d.PreferenceManager;
import qsbk.app.core.d.ScreenUtils;
import qsbk.app.core.d.ToastUtils;
import qsbk.app.core.model.User;
import qsbk.app.core.web.ui.WebActivity;
import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBoth;
import qsbk.app.live.ui.LivePullActivity;
import qsbk.app.live.ui.LiveRankActivity;
import qsbk.app.live.widget.DotView;
import qsbk.app.remix.R;
import qsbk.app.remix.a.AppRouter;
import qsbk.app.remix.a.UserManager;
import qsbk.app.remix.model.Banner;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.feed.BaseDiscoverFragment;
import qsbk.app.remix.ui.user.UserPageActivity;
import qsbk.app.remix.ui.widget.carousel.CarouselPagerAdapter;
import qsbk.app.remix.ui.widget.carousel.CarouselViewPager;

public class LiveListFragment extends BaseDiscoverFragment {
    /**
     * Preference key holding the time in millis when the list was last left; tryToRefresh compares
     * against it.
     */
    private static final String LAST_TIME_BROWSE_LIVE_LIST = "last_time_browse_live_list";
    /**
     * 60000 ms: leaving the list for 90 s and coming back forces a refresh, while 30 s does not.
     */
    private final long TIME_LIMIT_TO_REFRESH = 60 * 1000;
    private CarouselViewPager mCarouselViewPager;
    private PagerAdapter mCarouselAdapter;
    private DotView mCarouselDotView;
    /**
     * Sent as the "page" parameter; reset to 1 by refresh and increased after each successful
     * response.
     */
    private int mPage = 1;
    View mBannerView;
    /**
     * The same list instance is handed to BannerPagerAdapter, so it must be changed in place and
     * never reassigned.
     */
    private List<Banner> mBanners = new ArrayList<>();
    /**
     * Set only in setUserVisibleHint; callWhenVisible does nothing until it is true.
     */
    private boolean isPageVisibleToUser = false;

    public LiveListFragment() {
        super();
    }

    /**
     * With no banners, every grid cell spans one column and the header is null. Otherwise the
     * header at position 0 spans COLUMN_NUM columns and the pager is sized to screen width times
     * the first banner's ratio, so 1080 px at 0.4 gives 432 px.
     */
    private void addBanner(List<Banner> banners) {
        if (banners == null || banners.isEmpty()) {
            mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return 1;
                }
            });
            mAdapter.addHeader(null);
        } else {
            mBanners.addAll(banners);
            mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return position == 0 ? COLUMN_NUM : 1;
                }
            });
            mCarouselViewPager.getLayoutParams().height = (int) (ScreenUtils.getScreenWidth() * banners.get(0).ratio);
            mCarouselDotView.setDotCount(banners.size());
            mCarouselDotView.setVisibility(banners.size() == 1 ? View.GONE : View.VISIBLE);
            mCarouselAdapter.notifyDataSetChanged();
            // Starts at index mBanners.size(), which the modulo lookups map back to banner 0; with
            // 3 banners, item 3 gives 3 % 3 = 0.
            mCarouselViewPager.setCurrentItem(mBanners.size());
            mAdapter.addHeader(mBannerView);
            // Only a lone banner is reported here; with more banners, onPageSelected reports each
            // banner as the pager moves.
            if (mBanners.size() == 1) {
                reportBannerShowEvent();
            }
        }
    }

    /**
     * Stamps the leave time so that coming back within the limit skips a refresh; life cycle 1
     * here pairs with 0 in callWhenVisible and 2 in onDestroy.
     */
    private void callWhenInvisible(){
        PreferenceManager.instance().putLong(LAST_TIME_BROWSE_LIVE_LIST, System.currentTimeMillis());
        if (mCarouselViewPager != null){
            mCarouselViewPager.setLifeCycle(1);
        }
    }

    /**
     * Called from onResume, onHiddenChanged and setUserVisibleHint, but it acts only once the page
     * hint is visible. The banner show event is reported only while the pager is attached to a
     * window.
     */
    private void callWhenVisible(){
        if (isPageVisibleToUser) {
            tryToRefresh();
            if (mCarouselViewPager != null){
                mCarouselViewPager.setLifeCycle(0);
                if (mCarouselViewPager.isAttachToWindow()){
                    reportBannerShowEvent();
                }
            }
        }
    }

    /**
     * Stats label: the URL for web banners, and "source_id" for live and user banners, so source 1
     * with id 42 gives "1_42". Any other type gives an empty label.
     */
    private static String getReportBannerLabel(Banner banner) {
        String label = "";
        if ("web".equalsIgnoreCase(banner.redirect_type)) {
            label = banner.redirect_url;
        } else if ("live".equalsIgnoreCase(banner.redirect_type)
                || "user".equalsIgnoreCase(banner.redirect_type)) {
            label = banner.redirect_source + "_" + banner.redirect_id;
        }
        return label;
    }

    /**
     * Started from the application context rather than an activity, which is why
     * FLAG_ACTIVITY_NEW_TASK is set; the numeric id travels as a string.
     */
    private static void redirectToLiveRoom(Intent intent, Banner banner) {
        intent.setClass(CoreUtils.getInstance().getAppContext(), LivePullActivity.class);
        intent.putExtra("liveUserId", String.valueOf(banner.redirect_id));
        intent.putExtra("liveUserSource", banner.redirect_source);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        CoreUtils.getInstance().getAppContext().startActivity(intent);
    }

    /**
     * The User carries both the origin pair and the platform id, so the user page can find the
     * account either way.
     */
    private static void redirectToUserPage(Intent intent, Banner banner) {
        intent.setClass(CoreUtils.getInstance().getAppContext(), UserPageActivity.class);
        User user = new User();
        user.origin = banner.redirect_source;
        user.origin_id = banner.redirect_id;
        user.id = banner.platform_id;
        intent.putExtra("user", user);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        CoreUtils.getInstance().getAppContext().startActivity(intent);
    }

    private static void redirectToWebPage(Intent intent, Banner banner) {
        intent.setClass(CoreUtils.getInstance().getAppContext(), WebActivity.class);
        intent.putExtra("link", banner.redirect_url);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        CoreUtils.getInstance().getAppContext().startActivity(intent);
    }

    private void reportBannerShowEvent(){
        int bannerTotal = mBanners.size();
        if (bannerTotal > 0) {
            // Maps the carousel index onto the banner list: item 7 with 3 banners gives 7 % 3 = 1.
            int position = mCarouselViewPager.getCurrentItem() % bannerTotal;
            Banner banner = mBanners.get(position);
            String label = getReportBannerLabel(banner);
            i.onEvent(getActivity(), "banner_event", banner.redirect_type, label, "show", "");
        }
    }

    private void tryToRefresh(){
        long lastTime = PreferenceManager.instance().getLong(LAST_TIME_BROWSE_LIVE_LIST, 0);
        // && binds tighter than ||, so a refresh runs when the list is present and empty, or when
        // more than 60 s have passed. A missing stamp reads as 0, so the first visit always
        // refreshes.
        if (mItems != null && mItems.isEmpty() || System.currentTimeMillis() - lastTime > TIME_LIMIT_TO_REFRESH) {
            forceRefresh();
        }
    }

    @Override
    protected String getDataCacheKey() {
        return "live_list_cache";
    }

    @Override
    protected Map<String, String> getRequestParams() {
        Map<String, String> params = new HashMap<>();
        params.put("page", mPage + "");
        return params;
    }

    @Override
    protected String getRequestUrl() {
        return ApiUrls.GET_LIVE_LIST;
    }

    @Override
    protected String getTitle() {
        return "直播";
    }

    /** Shows the title bar's entry with this id, which opens that screen. */
    private void showTitleEntry(int id, final Class<? extends Activity> screen) {
        View entry = $(id);
        entry.setVisibility(View.VISIBLE);
        entry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), screen));
            }
        });
    }

    @Override
    protected void initView() {
        super.initView();
        showTitleEntry(R.id.tv_rank, LiveRankActivity.class);
        showTitleEntry(R.id.tv_start_live, LiveEntryActivity.class);
        // Inflated without a parent; addBanner later hands it to the grid adapter as its header.
        mBannerView = LayoutInflater.from(getActivity()).inflate(R.layout.banner_container, null);
        mCarouselViewPager = (CarouselViewPager)mBannerView.findViewById(R.id.carousel_view_pager);
        mCarouselDotView = (DotView)mBannerView.findViewById(R.id.dot_view);
        mCarouselDotView.setDotNormal(R.drawable.banner_dot_normal);
        mCarouselDotView.setDotSelected(R.drawable.banner_dot_selected);
        mCarouselDotView.setLeftMargin(ScreenUtils.dp2Px(2));
        mCarouselDotView.setDotHeight(ScreenUtils.dp2Px(4));
        mCarouselDotView.setDotWide(ScreenUtils.dp2Px(8));

        mCarouselViewPager.bindRefreshView(mSwipeRefreshLayout);
        mCarouselViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Guards the modulo against a zero count while the banners are cleared during a
                // refresh.
                if (!mBanners.isEmpty()){
                    mCarouselDotView.setSelectedDot(position % mBanners.size());
                }
                reportBannerShowEvent();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // The adapter reads the shared mBanners list, so filling it and calling
        // notifyDataSetChanged in addBanner updates the carousel.
        mCarouselAdapter = new BannerPagerAdapter(mCarouselViewPager, mBanners);
        mCarouselViewPager.setAdapter(mCarouselAdapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result from a live room opened by onItemClick. A liveStatus of 0 removes the stream; any
        // other value, including -1 when the extra is missing, updates the follow flag.
        if (requestCode == 1009 && resultCode == Activity.RESULT_OK && data != null) {
            String streamId = data.getStringExtra("liveStreamId");
            long liveStatus = data.getIntExtra("liveStatus", -1);
            if (!TextUtils.isEmpty(streamId)) {
                if (liveStatus == 0) {
                    for (int i = 0; i < mItems.size(); i++) {
                        Video video = mItems.get(i);
                        if (video != null && streamId.equals(video.stream_id)) {
                            // Breaking right after the removal keeps the index loop valid; only
                            // the first matching stream is removed.
                            mItems.remove(i);
                            mAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                    // Shows the empty state when the last stream has been removed.
                    if (mItems.isEmpty()) {
                        mEmpty.show();
                        setEmptyContent();
                    }
                } else {
                    for (int i = 0; i < mItems.size(); i++) {
                        Video video = mItems.get(i);
                        if (video != null && streamId.equals(video.stream_id)) {
                            // Keeps the current follow flag when the extra is absent.
                            video.author.is_follow = data.getBooleanExtra("isFollowLiveUser", video.author.is_follow);
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mCarouselViewPager != null){
            // Life cycle 2 is set only here, at destruction.
            mCarouselViewPager.setLifeCycle(2);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Covers show and hide transactions, which do not go through setUserVisibleHint.
        if (!hidden) {
            callWhenVisible();
        } else {
            callWhenInvisible();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions at or beyond mItems.size() are ignored; request code 1009 is the one matched
        // in onActivityResult.
        if (position < mItems.size()) {
            AppRouter.toViewLive(getActivity(), mItems.get(position), 1009);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        callWhenInvisible();
    }

    @Override
    protected void onRequestSuccess(BaseResponse resp) {
        // Page 1 replaces everything: items and banners are cleared, then the header is rebuilt
        // before the feeds are appended.
        if (mPage == 1) {
            mItems.clear();
            mBanners.clear();
            addBanner(resp.getListResponse("banners", new TypeToken<List<Banner>>() {}));
            mAdapter.notifyDataSetChanged();
        }
        List<Video> list = resp.getListResponse("feeds", new TypeToken<List<Video>>(){});
        // A missing or empty feeds list ends paging. The "no more content" toast appears only for
        // a pull from the bottom.
        hasMore = list != null && list.size() > 0;
        if (hasMore) {
            User user = UserManager.getInstance().getUser();
            for (int j = 0; j < list.size(); j++) {
                Video feed = list.get(j);
                // Skips the logged-in user's own stream, matched by origin id and origin; with no
                // user, every author is kept.
                if (user == null || !(feed.author.getOriginId() == user.getOriginId() && feed.author.getOrigin() == user.getOrigin())) {
                    boolean isNewAuthor = true;
                    // Linear scan over the streams already listed, so an author who shows up again
                    // on a later page is dropped and each author appears once.
                    for (int k = 0; k < mItems.size(); k++) {
                        Video listed = mItems.get(k);
                        if (feed.author.getOriginId() == listed.author.getOriginId()
                                && feed.author.getOrigin() == listed.author.getOrigin()) {
                            isNewAuthor = false;
                            break;
                        }
                    }

                    if (isNewAuthor) {
                        mItems.add(feed);
                    }
                }
            }

            mAdapter.notifyDataSetChanged();
        } else if (mSwipeRefreshLayout.isRefreshing() && mSwipeRefreshLayout.getDirection() == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.BOTTOM) {
            ToastUtils.Short(R.string.no_more_content);
        }
        // Increases even when the page was empty, so the next load-more asks for the following
        // page.
        mPage++;
    }

    @Override
    public void onResume() {
        super.onResume();
        callWhenVisible();
        // Turns swipe refresh back on each time the fragment resumes.
        mSwipeRefreshLayout.setEnabled(true);
    }

    @Override
    protected void setLoadMoreRequestParams() {
        // mPage is normally already the next page after a success; a load-more while it is still 1
        // skips straight to page 2.
        if (mPage == 1) mPage++;
    }

    @Override
    protected void setRefreshRequestParams() {
        // A refresh always restarts paging at page 1; onRequestSuccess then clears the old items.
        mPage = 1;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Stored before callWhenVisible runs, because that method checks this flag.
        this.isPageVisibleToUser = isVisibleToUser;
        if (isVisibleToUser) {
            callWhenVisible();
        } else {
            callWhenInvisible();
        }
    }

    private static class BannerPagerAdapter extends CarouselPagerAdapter<CarouselViewPager>{
        private List<Banner> mBanners;

        public BannerPagerAdapter(CarouselViewPager carouselViewPager, List<Banner> banners) {
            super(carouselViewPager);
            this.mBanners = banners;
        }

        @Override
        public int getRealDataCount() {
            // The real count comes from the shared list, so it is 0 when there is no list.
            return mBanners != null ? mBanners.size() : 0;
        }

        @Override
        public Object instantiateRealItem(ViewGroup container, final int position) {
            View view = LayoutInflater.from(container.getContext()).inflate(R.layout.banner_view, null);
            SimpleDraweeView image = (SimpleDraweeView)view.findViewById(R.id.image);
            AppRouter.loadVideoImage(image, mBanners.get(position).url);
            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The list may have been cleared or shortened by a refresh since this view was
                    // created.
                    if (position < mBanners.size()) {
                        final Intent intent = new Intent();
                        final Banner banner = mBanners.get(position);
                        if ("web".equalsIgnoreCase(banner.redirect_type)) {
                            redirectToWebPage(intent, banner);
                        } else if ("live".equalsIgnoreCase(banner.redirect_type)) {
                            // Live banners query GET_LIVE by creator id and source. A status of 0
                            // or a failed request opens the user page; any other status opens the
                            // live room.
                            RequestManager.getInstance().get(ApiUrls.GET_LIVE, new JsonCallback() {
                                @Override
                                public Map<String, String> getParams() {
                                    Map<String, String> map = new HashMap<>();
                                    map.put("creator_id", Long.toString(banner.redirect_id));
                                    map.put("creator_source", Long.toString(banner.redirect_source));
                                    return map;
                                }

                                @Override
                                public void onFailed(int resultCode, String desc) {
                                    redirectToUserPage(intent, banner);
                                }

                                @Override
                                public void onSuccess(JSONObject root) {
                                    if (root.optInt("status") == 0) {
                                        redirectToUserPage(intent, banner);
                                    } else {
                                        redirectToLiveRoom(intent, banner);
                                    }
                                }
                            }, "get_live", true);
                        } else if ("user".equalsIgnoreCase(banner.redirect_type)) {
                            redirectToUserPage(intent, banner);
                        }
                        // The click is reported right away, before the asynchronous live lookup
                        // has finished.
                        String label = getReportBannerLabel(banner);
                        i.onEvent(CoreUtils.getInstance().getAppContext(), "banner_event", banner.redirect_type, label, "click", "");
                    }
                }
            });
            return view;
        }
    }
}

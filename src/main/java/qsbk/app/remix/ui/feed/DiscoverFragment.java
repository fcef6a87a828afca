/*
 * Builds a discover screen that shows two recommendation lists in one grid: a short video list
 * (mFeeds), requested only while mIndex is 1, and a paged live-stream list (mItems) whose page
 * number advances after each successful load. Each load first checks that location services are on
 * and offers a settings dialog if they are not, then asks LocationClient for a fix; onLocation
 * stores the coordinates and fires requestVideo and requestLive. Both requests go through
 * requestRecommendData, which caches each list's first page and falls back to loadCache when a
 * request fails with nothing on screen. NON_LOCATION in both coordinates marks a missing fix, and
 * lat/lon are then left out of requests.
 */
package qsbk.app.remix.ui.feed;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.a.LocationCache;
import qsbk.app.core.a.LocationClient;
import qsbk.app.core.a.LocationHelper;
import qsbk.app.core.a.LocationInfo;
import qsbk.app.core.a.OnLocationListener;
import qsbk.app.core.b.ApiUrls;
import qsbk.app.core.b.RequestManager;
import qsbk.app.core.b.ResponseCallback;
import qsbk.app.core.b.a.BaseResponse;
import qsbk.app.core.d.Logger;
import qsbk.app.core.d.ToastUtils;
import qsbk.app.core.widget.SimpleDialog;
import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBoth;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.net.b.VideoList;
import qsbk.app.remix.ui.MainActivity;

public class DiscoverFragment extends BaseDiscoverFragment implements OnLocationListener {
    private static final String TAG = DiscoverFragment.class.getSimpleName();

    /**
     * Renders both lists from one adapter; it is built with the LocationInfo object that mLocation
     * holds in initData.
     */
    qsbk.app.remix.ui.a.RecommendAdapter mDiscoverAdapter;

    protected ArrayList<Video> mFeeds = new ArrayList<>();
    /**
     * Live page number: starts at 1, is reset to 1 on refresh, grows after every successful live
     * response, and gates requestVideo, which runs only while it is 1.
     */
    private int mIndex = 1;
    /**
     * Sentinel for both coordinates meaning no fix; -10000 lies outside any valid latitude or
     * longitude, so an equality check against it cannot match a real position.
     */
    public static int NON_LOCATION = -10000;
    private LocationInfo mLocation = new LocationInfo();
    private LocationClient mLocationManager;
    // 位置获取失败次数
    private int mFetchLocationFailedCount;
    SimpleDialog simpleDialog;
    /**
     * Starts true and is cleared only by the dialog's negative button; the positive button sets it
     * true again.
     */
    private boolean mAskToEnableLocation = true;

    private boolean isLocationServiceEnabled() {
        return LocationHelper.instance().isLocationServiceEnabled(getContext());
    }

    @Override
    protected void initData() {
        super.initData();
        // Marks the location as unknown so that the first onLoad with services enabled goes to
        // startLocation.
        mLocation.latitude = mLocation.longitude = NON_LOCATION;
        // Later branches that assign a new LocationInfo to mLocation leave the adapter holding
        // this earlier object.
        mDiscoverAdapter = new qsbk.app.remix.ui.a.RecommendAdapter(getContext(), mItems, mFeeds, mLocation);
        mDiscoverAdapter.setSwipeRefreshLayoutBoth(mSwipeRefreshLayout);
        mRecyclerView.setAdapter(mDiscoverAdapter);

        tvTitle.setVisibility(View.GONE);

        mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The first three adapter positions each take a full row (COLUMN_NUM spans); every
                // later position fills a single column.
                return (position == 0 || position == 1 || position == 2) ? COLUMN_NUM : 1;
            }
        });

        mEmpty.hide();
    }

    @Override
    protected void setEmptyContent() {
        mEmpty.setMultilineText(R.string.empty);
        mSwipeRefreshLayout.setEnabled(true);
    }

    @Override
    public void onLocation(int code, double latitude, double longitude, String province, String district, String city) {
        Logger.d("location type:" + code);
        Logger.d("location latitude:" + latitude);
        Logger.d("location longtitude:" + longitude);
        Logger.d("location district:" + district);
        Logger.d("location city:" + city);

        // Only these codes count as a usable fix; any other code goes to the failure branch below.
        if (code == LocationClient.CODE_GPS || code == 65 || code == 66
                || code == 68 || code == LocationClient.CODE_NETWORK || code == 0) {

            if (mLocation == null) {
                mLocation = new LocationInfo();
            }
            mLocation.latitude = latitude;
            mLocation.longitude = longitude;
            mLocation.province = province;
            mLocation.city = city;
            mLocation.code = code;
            mLocation.district = district;

            // Unregisters after a fix so that further location updates do not start another round
            // of requests.
            mLocationManager.remove(this);
            LocationCache.getInstance().setLocation(mLocation);
            // Only network fixes and code 0 are written to local storage as the last location; the
            // other accepted codes reach only the in-memory LocationCache.
            if (code == LocationClient.CODE_NETWORK || code == 0) {
                LocationHelper.saveLastLocationToLocal(mLocation);
            }

            // The video list belongs to the first page only, while the live list loads on every
            // pass.
            if (mIndex == 1) {
                requestVideo();
            }
            requestLive();

        } else {
            mFetchLocationFailedCount++;
            if (mFetchLocationFailedCount >= 1) {

                mFetchLocationFailedCount = 0;
                // Unregistered as above, so a later callback cannot fire a second round.
                mLocationManager.remove(this);
                // On a failed fix, the last saved location replaces mLocation if there is one;
                // otherwise both coordinates become NON_LOCATION, so the requests go out without
                // lat/lon.
                LocationInfo lastLocation = LocationHelper.getLastSavedLocation(true);
                if (lastLocation != null) {
                    mLocation = lastLocation;
                } else {
                    mLocation = new LocationInfo();
                    mLocation.latitude = mLocation.longitude = NON_LOCATION;
                }
                if (mIndex == 1) {
                    requestVideo();
                }
                requestLive();

                return;
            }

           int ret = mLocationManager.getLocation(this);
                Logger.d("ret:" + ret);
           // 一秒后重试定位
           if (ret == LocationClient.BUSY) {
               mHandler.postDelayed(new Runnable() {
                   @Override
                   public void run() {
                       mLocationManager.getLocation(DiscoverFragment.this);
                   }
               }, 1000);
           } else {
               mLocation = new LocationInfo();
               mLocation.latitude = mLocation.longitude = NON_LOCATION;
               if (mIndex == 1) {
                   requestVideo();
               }
               requestLive();
           }
        }
    }

    @Override
    protected void onLoad() {
        // The prompt appears only while location services are off and the user has not declined.
        // Declining clears mAskToEnableLocation, so later loads skip the dialog.
        if (!isLocationServiceEnabled() && mAskToEnableLocation) {
            // No request is issued while the dialog is up, so the refresh spinner is stopped here.
            mSwipeRefreshLayout.setRefreshing(false);
            // The dialog is built once and reused on later loads.
            if (simpleDialog == null) {
                simpleDialog = new SimpleDialog(getContext(), R.style.SimpleDialog);
                simpleDialog.title(getString(R.string.recommend_location_hint))
                        .positiveAction(getString(R.string.setting_confirm)).positiveActionClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mAskToEnableLocation = true;
                                simpleDialog.dismiss();
                                // The location settings screen is opened for a result so that
                                // onActivityResult can match REQUEST_RECOMMEND; if starting it
                                // throws, general settings are opened instead, and no result comes
                                // back from them.
                                try {
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivityForResult(intent, MainActivity.REQUEST_RECOMMEND);
                                } catch (Exception e) {
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_SETTINGS);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                }
                            }
                        }).negativeAction(getString(R.string.setting_cancel)).negativeActionClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                simpleDialog.dismiss();
                                mAskToEnableLocation = false;

                                // After declining, loading goes ahead without location parameters.
                                if (mIndex == 1) {
                                    requestVideo();
                                }
                                requestLive();
                            }
                        });
            }
            simpleDialog.show();
        } else if (mLocation == null || mLocation.latitude == NON_LOCATION) {
            startLocation();
        } else {
            // A fix is already stored, so the requests are sent at once.
            if (mIndex == 1) {
                requestVideo();
            }
            requestLive();
        }
    }

    /**
     * 开始定位
     */
    private void startLocation() {
        if (mLocationManager == null) {
            // The manager is fetched once and kept; onLocation's remove calls use the manager set
            // here.
            mLocationManager = LocationHelper.instance().getLastLocationManager();
        }

        mLocationManager.getLocation(this);
    }

    private void requestLive() {
        // Only the live request sets isLoading; onFinished of either request clears it.
        isLoading = true;

        Map<String, String> params = new HashMap<>();
        // Coordinates are sent only when a real fix is stored.
        if (mLocation != null && mLocation.latitude != NON_LOCATION) {
            params.put("lat", "" + mLocation.latitude);
            params.put("lon", "" + mLocation.longitude);
        }
        params.put("page", "" + mIndex);
        params.put("count", "10");

        requestRecommendData(true, ApiUrls.STREAM_RECOMMEND, mItems, "feeds", params);
    }

    private void requestVideo() {
        Map<String, String> params = new HashMap<>();
        if (mLocation != null && mLocation.latitude != NON_LOCATION) {
            params.put("lat", "" + mLocation.latitude);
            params.put("lon", "" + mLocation.longitude);
        }
        // The video request always asks for page 1 with five items, matching the five-item cap
        // that loadCache applies.
        params.put("page", "1");
        params.put("count", "5");
        params.put("recommend", "1");

        requestRecommendData(false, ApiUrls.VIDEO_RECOMMEND, mFeeds, "feeds", params);
    }

    /**
     * isLive picks the paging, caching and duplicate rules; items is the list to fill, and key
     * names the response field that holds the videos.
     */
    private void requestRecommendData(final boolean isLive, final String url, final List<Video> items, final String key, final Map<String, String> params) {

        // 加载直播,视频 加载缓存更新数据
        RequestManager.getInstance().get(url, new ResponseCallback() {
            @Override
            public Map<String, String> getParams() {
                return params;
            }

            @Override
            public void onFailed(int status, String msg) {
                // Cached data is tried only when both lists are empty; the error view replaces the
                // list only if the cache also left them empty, and otherwise the existing content
                // stays visible.
                if (mItems.isEmpty() && mFeeds.isEmpty()) {
                    loadCache();
                    if (mItems.isEmpty() && mFeeds.isEmpty()) {
                        mEmpty.showError(getActivity(), status, DiscoverFragment.this);
                        mSwipeRefreshLayout.setVisibility(View.GONE);
                    }
                } else {
                    mEmpty.hide();
                    mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                }
                // Clearing hasMore after a failure stops further load-more requests until a later
                // success sets it again.
                hasMore = false;
            }

            @Override
            public void onFinished() {
                mSwipeRefreshLayout.setRefreshing(false);
                isLoading = false;
            }

            @Override
            public void onSuccess(BaseResponse response) {
                // A video response always replaces the list and overwrites its cache, while the
                // live list is cleared and cached only for page 1, so later pages are appended to
                // it.
                if (!isLive) {
                    items.clear();
                    mDiscoverAdapter.notifyDataSetChanged();
                    AppController.getInstance().saveToACache(getDataCacheKey(), response.response);
                } else {
                    if (mIndex == 1) {
                        items.clear();
                        mDiscoverAdapter.notifyDataSetChanged();
                        AppController.getInstance().saveToACache("discover_live_cache", response.response);
                    }
                }

                List<Video> listResponse = response.getListResponse(key, new TypeToken<List<Video>>() {
                });
                // hasMore is true only when the response carried at least one video.
                hasMore = listResponse != null && listResponse.size() > 0;
                if (hasMore) {
                    for (int i = 0; i < listResponse.size(); i++) {
                        Video video = listResponse.get(i);
                        if (!isLive) {
                            // Videos are skipped when the list already contains an equal Video.
                            if (!items.contains(video)) {
                                items.add(video);
                            }
                        } else {
                            // A live stream is skipped when any listed stream has the same author
                            // origin id and origin; j reaches items.size() only when no match was
                            // found. Example: with streams by authors A and B listed, a new stream
                            // by A is dropped and one by C is added.
                            int j = 0;
                            while (j < items.size()) {
                                if (items.get(j).author.getOriginId() == video.author.getOriginId() && items.get(j).author.getOrigin() == video.author.getOrigin()) {
                                    break;
                                }
                                j++;
                            }
                            if (j >= items.size()) {
                                items.add(video);
                            }
                        }
                    }

                    if (!isLive) {
                        // Cover URLs are appended after the videos as Video entries that carry
                        // only a thumbnail.
                        List<String> covers = response.getListResponse("cover", new TypeToken<List<String>>() {
                        });
                        for (int k = 0; covers != null && k < covers.size(); k++) {
                            Video video = new Video();
                            video.thumbnail_url = covers.get(k);
                            items.add(video);
                        }
                    }

                    mDiscoverAdapter.notifyDataSetChanged();
                } else if (mSwipeRefreshLayout.isRefreshing()) {
                    if (mSwipeRefreshLayout.getDirection() == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.BOTTOM) {
                        ToastUtils.Short(R.string.no_more_content);
                    }
                }

                if (isLive) {
                    // Advances on every successful live response, empty or not. Example: refresh
                    // sets mIndex to 1, the page-1 success makes it 2, and the next load-more asks
                    // for page 2.
                    mIndex++;
                }
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the returned liveStatus is 0, the first live item whose stream_id matches the
        // returned id is removed; missing extras leave the list unchanged.
        if (requestCode == 1009 &&
                resultCode == Activity.RESULT_OK && data != null) {
            String liveStreamId = data.getStringExtra("liveStreamId");
            long liveStatus = data.getIntExtra("liveStatus", -1);
            if (!TextUtils.isEmpty(liveStreamId) && liveStatus == 0) {
                for (int i = 0; i < mItems.size(); i++) {
                    Video item = mItems.get(i);
                    if (item != null && liveStreamId.equals(item.stream_id)) {
                        mItems.remove(i);
                        mDiscoverAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        } else if (requestCode == MainActivity.REQUEST_RECOMMEND) {
            // Runs when the user returns from the settings screen opened by the location dialog.
            forceRefresh();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

    }

    @Override
    protected void setRefreshRequestParams() {
        // Restarting at page 1 makes the next load fetch the video list again and replace the live
        // list.
        mIndex = 1;
    }

    @Override
    protected void setLoadMoreRequestParams() {
        // Moves to page 2 only if no live success has advanced mIndex yet; otherwise the last live
        // success already points it at the next page.
        if (mIndex == 1) {
            mIndex++;
        }
    }

    @Override
    protected void onRequestSuccess(BaseResponse response) {

    }

    @Override
    protected String getTitle() {
        return null;
    }

    @Override
    protected String getRequestUrl() {
        return null;
    }

    @Override
    protected Map<String, String> getRequestParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("page", "" + mIndex);
        params.put("count", "9");

        return params;
    }

    @Override
    protected String getDataCacheKey() {
        // The video list's cache key; the live list uses "discover_live_cache", which is written
        // in onSuccess and read in loadCache.
        return "discover_video_cache";
    }

    @Override
    public void loadCache() {
        if (mSwipeRefreshLayout != null)
            mSwipeRefreshLayout.setEnabled(true);

        // Cached entries are appended, not swapped in; at most the first five cached videos are
        // used, followed by every cover thumbnail. Example: eight cached videos and two covers
        // give seven entries.
        VideoList articles = AppController.getInstance().getCachedVideos(getDataCacheKey());
        if (articles != null && articles.feeds != null && articles.feeds.size() > 0) {
            if (articles.feeds.size() > 5) {
                mFeeds.addAll(articles.feeds.subList(0, 5));
            } else {
                mFeeds.addAll(articles.feeds);
            }
            if (articles.cover != null) {
                for (int i = 0; i < articles.cover.size(); i++) {
                    Video video = new Video();
                    video.thumbnail_url = articles.cover.get(i);
                    mFeeds.add(video);
                }
            }
        }

        // The cached live list is appended in full with no cap.
        articles = AppController.getInstance().getCachedVideos("discover_live_cache");
        if (articles != null && articles.feeds != null && articles.feeds.size() > 0) {
            mItems.addAll(articles.feeds);
        }

        mDiscoverAdapter.notifyDataSetChanged();
    }
}

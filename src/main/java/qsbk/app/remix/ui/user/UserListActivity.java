/*
 * Shows a paged list of the users that a given user follows, or of that user's fans, chosen by the
 * "user" and "from" extras that PersonalPageFragment.toUserList puts into the intent. initData
 * picks the URL and wires three triggers (pull-to-refresh, scrolling and touch), which all end in
 * onLoad, the only method here that requests data. These paths share mIndex, mHasMore and
 * isLoading: a refresh sets the page to 1, loading more raises it, and onLoad's callbacks clear
 * isLoading, stop the spinner and set mHasMore. Follow changes made in screens opened from the
 * list are copied back from AppController's follow cache in onActivityResult.
 */
package qsbk.app.remix.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.gson.reflect.TypeToken;
import com.r0adkll.slidr.Slidr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.b.ApiUrls;
import qsbk.app.core.b.RequestManager;
import qsbk.app.core.b.ResponseCallback;
import qsbk.app.core.b.a.BaseResponse;
import qsbk.app.core.model.User;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.widget.EmptyPlaceholderView;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.a.AppUtils;
import qsbk.app.remix.ui.a.UserListAdapter;

public class UserListActivity extends BaseActivity {

    private static final int COLUMN_NUM = 2;

    private EmptyPlaceholderView mEmpty;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private UserListAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;

    private User mUser;
    private String mFrom;

    private ArrayList<User> mItems = new ArrayList<User>();

    /**
     * Page number sent to the server, starting at 1; page 1 replaces the list and higher pages
     * append to it.
     */
    private int mIndex = 1;
    /**
     * Cleared when a page comes back empty, which stops scrolling and touch from asking for more
     * until a page with users arrives again.
     */
    private boolean mHasMore = true;
    /**
     * Set by onLoad and cleared in its onFinished callback, so the scroll and touch triggers do
     * not start overlapping requests.
     */
    private boolean isLoading = false;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_user_list;
    }

    @Override
    protected void initData() {

        Intent intent = getIntent();
        if (intent != null) {
            mUser = (User) intent.getSerializableExtra("user");
            mFrom = intent.getStringExtra("from");
        }

        // Both extras are required; without either one the activity closes before any list is set
        // up.
        if (mUser == null || mFrom == null) {
            finish();
        } else {
            setUp();

            setTitle(obtainTitle());

            if (isFollowList()) {
                url = ApiUrls.USER_FOLLOW_LIST;
            } else {
                url = ApiUrls.USER_FOLLOWED_LIST;
            }

            // mUser.id fills the placeholder in the chosen template, and the result is reused for
            // every page.
            url = String.format(url, mUser.id);

            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A refresh starts again from page 1, and onSuccess then clears the old rows.
                    mIndex = 1;
                    onLoad();
                }
            });

            mLayoutManager = new LinearLayoutManager(getActivity());
            mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            mAdapter = new UserListAdapter(getActivity(), mItems);
            mRecyclerView.setLayoutManager(mLayoutManager);
            mRecyclerView.setAdapter(mAdapter);
            mRecyclerView.setItemAnimator(new android.support.v7.widget.DefaultItemAnimator());
            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // Loads more only while scrolling toward the end (dy > 0), and doLoadMore
                    // still checks how close the end is.
                    if (!isLoading && mHasMore) {
                        if (dy > 0) {
                            doLoadMore();
                        }
                    }

                    // Pull-to-refresh is allowed only while item 0 is fully in view, so pulling
                    // down in the middle of the list scrolls it instead of refreshing.
                    if (mLayoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                        mSwipeRefreshLayout.setEnabled(true);
                    } else {
                        mSwipeRefreshLayout.setEnabled(false);
                    }
                }

            });

            // Lets an upward finger movement of at least the touch slop ask for more even when no
            // scroll happens. ACTION_MOVE falls through to ACTION_UP, so the test runs on every
            // move and on release. Example: with a slop of 16, a touch down at y 500 moved to 480
            // gives 500 − 480 = 20 ≥ 16, so doLoadMore runs. A gesture starting at y 0 also
            // passes. Returning false leaves the touch to the RecyclerView.
            mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
                public int mStartY;
                public int mLastY;
                private int mTouchSlop = ViewConfiguration.get(getActivity()).getScaledTouchSlop();

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            mStartY = (int) event.getY();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            mLastY = (int) event.getY();
                        case MotionEvent.ACTION_UP:
                            if ((mStartY - mLastY >= mTouchSlop || mStartY == 0) && !isLoading && mHasMore) {
                                doLoadMore();
                            }
                            break;
                    }
                    return false;
                }
            });
            mRecyclerView.setOnDragListener(new View.OnDragListener() {
                @Override
                public boolean onDrag(View v, DragEvent event) {
                    return false;
                }
            });

            forceRefresh();
        }
    }

    /**
     * Moves to the next page only when the last visible row is within two rows of the end.
     * Example: 20 items, first visible 12, 6 on screen: 6 + 12 = 18 ≥ 20 − 2, so the page is
     * raised and loaded; with first visible 10 the sum is 16 and nothing happens.
     */
    private void doLoadMore() {
        int visibleItemCount = mLayoutManager.getChildCount();
        int totalItemCount = mLayoutManager.getItemCount();
        int firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();

        if (visibleItemCount + firstVisibleItem >= totalItemCount - 2) {
            mIndex++;
            onLoad();
        }
    }

    /**
     * Posted to the layout's queue, so the spinner and the first request start after initData has
     * returned rather than during it.
     */
    private void forceRefresh() {
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
                onLoad();
            }
        });
    }

    /**
     * Four titles: the signed-in user's or another user's, crossed with follows or fans.
     */
    private String obtainTitle() {

        if (mUser.isMe()) {
            return isFollowList() ? getString(R.string.user_myfollow) : getString(R.string.user_myfans);
        } else {
            return isFollowList() ? getString(R.string.user_follow) : getString(R.string.user_fans);
        }
    }

    private boolean isFollowList() {
        return "follow".equalsIgnoreCase(mFrom);
    }

    String url = null;

    /**
     * Requests page mIndex of url; the callbacks below decide whether the rows replace or extend
     * mItems.
     */
    private void onLoad() {
        isLoading = true;
        RequestManager.getInstance().get(url, new ResponseCallback() {

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("page", "" + mIndex);
                // Fixed page size of 20; doLoadMore's two-row margin is measured against the rows
                // loaded so far.
                params.put("count", "20");

                return params;
            }

            @Override
            public void onFinished() {
                mSwipeRefreshLayout.setRefreshing(false);
                isLoading = false;
            }

            @Override
            public void onFailed(int code, String msg) {
                // A next page that failed is asked for again on the next scroll.
                if (mIndex > 1) {
                    // Page 1 is never lowered, so a failed refresh is retried as page 1.
                    mIndex--;
                }
            }

            @Override
            public void onSuccess(BaseResponse response) {
                // Old rows are dropped before the new page is added, so a refresh does not
                // duplicate them.
                if (mIndex == 1) {
                    mItems.clear();
                    mAdapter.notifyDataSetChanged();
                }

                List<User> users = response.getListResponse("data", new TypeToken<List<User>>() {
                });
                // Any non-empty page keeps mHasMore true even if it held fewer than 20 users, so
                // one more request is made before the end is known.
                if (users != null && users.size() > 0) {
                    mHasMore = true;
                    mItems.addAll(users);
                    mAdapter.notifyDataSetChanged();
                } else {
                    mHasMore = false;
                }

                // The placeholder text depends on the list type and on whether the list's owner is
                // the signed-in user.
                if (mItems == null || mItems.isEmpty()) {
                    mEmpty.setVisibility(View.VISIBLE);
                    if (isFollowList()) {
                        if (mUser.isMe()) {
                            mEmpty.setMultilineText(R.string.empty_follower);
                        } else {
                            mEmpty.setMultilineText(R.string.empty_others_follower);
                        }
                    } else {
                        if (mUser.isMe()) {
                            mEmpty.setMultilineText(R.string.empty_fans);
                        } else {
                            mEmpty.setMultilineText(R.string.empty_others_fans);
                        }
                    }
                } else {
                    mEmpty.setVisibility(View.GONE);
                }
            }
        });

    }

    @Override
    protected void initView() {
        // 双击标题回到顶部
        findViewById(R.id.tv_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only on a quick second tap. From far down, the list first jumps to row 20
                // so that the smooth scroll covers at most 20 rows.
                if (AppUtils.isFastDoubleClick()) {
                    int position = mLayoutManager.findFirstCompletelyVisibleItemPosition();
                    if (position > 20) {
                        mRecyclerView.scrollToPosition(20);
                    }
                    mRecyclerView.smoothScrollToPosition(0);
                }
            }
        });
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresher);
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        mEmpty = (EmptyPlaceholderView) findViewById(R.id.empty);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawableResource(R.color.transparent);
        // Slidr lets the user swipe the screen away, and the transparent window background lets
        // the screen behind show during the swipe.
        Slidr.attach(this, AppUtils.getSlidrConfig());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases each loaded avatar from Fresco's cache when the list closes.
        for (int i = 0; i < mItems.size(); i++) {
            AppUtils.releaseFrescoCache(mItems.get(i).headurl);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Follow changes made in any screen opened from here are copied back by platform id; users
        // missing from the cache keep their state, and the whole list is then redrawn.
        Map<Long, Boolean> cachedFollowState = AppController.getInstance().getFollowCache();
        for (User user : mItems) {
            if (cachedFollowState.containsKey(user.getPlatformId())) {
                user.is_follow = cachedFollowState.get(user.getPlatformId());
            }
        }
        mAdapter.notifyDataSetChanged();
    }

}

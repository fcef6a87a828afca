/*
 * Shows one user's profile as a grid: a header row, then an optional live-stream item, then the
 * user's videos. It also handles follow, blacklist and edit actions from the header and a popup
 * menu. On start, initView binds the views and initData wires the list and runs forceRefresh.
 * forceRefresh calls loadUserData, whose success goes through setUserData into loadVideoData;
 * after that, scrolling or pulling up goes through doLoadMore into onLoad, which sends last_id and
 * page. Adapter position 0 is always the header, so an item's index in mItems is its adapter
 * position minus one. Follow changes are shown before the server answers and are reverted if the
 * request fails; onResume, after a pause, re-syncs them with the app-wide follow cache.
 */
package qsbk.app.remix.ui.user;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import qsbk.app.core.b.ApiUrls;
import qsbk.app.core.b.RequestManager;
import qsbk.app.core.b.ResponseCallback;
import qsbk.app.core.b.a.BaseResponse;
import qsbk.app.core.d.CoreUtils;
import qsbk.app.core.d.Logger;
import qsbk.app.core.d.ScreenUtils;
import qsbk.app.core.d.ToastUtils;
import qsbk.app.core.model.User;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.ui.base.BaseFragment;
import qsbk.app.core.widget.DialogFragment;
import qsbk.app.core.widget.SimpleDialog;
import qsbk.app.core.widget.parallax.ParallaxRecyclerView;
import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBottom;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.a.AppUtils;
import qsbk.app.remix.a.UserManager;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.net.b.VideoList;
import qsbk.app.remix.ui.a.UserVideoAdapter;
import qsbk.app.remix.ui.feed.UserVideoActivity;

public class UserPageFragment extends BaseFragment {
    /**
     * Request code for EditActivity; a RESULT_OK reply may carry a replacement User under "user".
     */
    public static final int REQUEST_EDIT = 100;
    /**
     * Request code for opening the live room from the grid; the reply carries the stream id, its
     * status and the follow flag.
     */
    public static final int REQUEST_LIVE = 101;
    /**
     * Key of the saved video list, which is written and read only for the signed-in user's own
     * profile.
     */
    public static final String USER_VIDEO_CACHE_KEY = "user_video_cache";
    private static final String TAG = UserPageFragment.class.getSimpleName();
    /**
     * Grid columns; the header row at position 0 spans all of them.
     */
    private static final int COLUMN_NUM = 2;
    /**
     * Values for actionBeforeLogin, which records what to replay once login returns with code
     * 1001.
     */
    private static int ACTION_NONE = 0;
    private static int ACTION_FOLLOW = 1;
    private SwipeRefreshLayoutBottom mSwipeRefreshLayout;

    private ArrayList<Video> mItems = new ArrayList<Video>();
    private UserVideoAdapter mAdapter;

    private boolean mLoading = false;
    /**
     * Turns false when a page comes back with no feeds; it then stops scroll-triggered loading
     * until a later page brings items.
     */
    private boolean hasMore = true;

    private User mUser;

    //获取视频用
    private GridLayoutManager mGridLayoutManager;
    /**
     * Taken from each onLoad response and sent with the next request; also passed to
     * UserVideoActivity.
     */
    private int mPage = 1;
    /**
     * Id of the last loaded video; 0 makes onLoad treat its response as the first page and rebuild
     * the list.
     */
    private long mLast = 0;

    private PopupWindow mPopupWindow;
    private TextView mHeadTitle;
    private ImageView ivSetting;

    private View divider;

    /**
     * Set by onPause; only the login path clears it, so every resume after the first pause
     * re-syncs follow state.
     */
    private boolean mPaused;

    private ParallaxRecyclerView mRecyclerView;

    /**
     * Scroll offsets at which the title bar starts fading in (avatar bottom) and is fully opaque
     * (visible header height).
     */
    private int mHeaderAvatarBottom = 0;
    private int mHeaderViewVisibleHeight = 0;
    /**
     * Running sum of vertical dy, used as the list's scroll offset.
     */
    private int mTotalDy = 0;
    private View mContainer;
    private Handler mHandler = new Handler();

    public LinearLayout mActionLL;
    public TextView mActionTV;
    public ImageView mEditIcon;
    private TextView tv_nick_id;
    private TextView tvBlacklist;
    private TextView tvEmpty;
    /**
     * Size used to build thumbnail URLs, so the same keys can be released from the Fresco cache on
     * destroy.
     */
    private int COVER_HEIGHT = 320;
    private int COVER_WIDTH = 180;

    private int actionBeforeLogin = ACTION_NONE;
    /**
     * First entry of the "stream" list from loadVideoData; when shouldAddLivingVideo holds it is
     * placed at mItems[0].
     */
    private Video mLivingVideo = null;

    public static UserPageFragment newInstance(User user) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("user", user);
        UserPageFragment fragment = new UserPageFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The profile user comes only from the "user" argument set by newInstance; the rest of the
     * fragment relies on mUser being present.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        if (data != null) {
            mUser = (User) data.getSerializable("user");
        }
    }

    public void onResume() {
        super.onResume();
        restoreFollowStatus();
        updateUserContentUI();
    }

    @Override
    public void onPause() {
        super.onPause();
        mPaused = true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_userpage;
    }

    @Override
    protected void initData() {
        // The header is taken as a square of screen width. For example, with a 1080 px width, a 72
        // px status bar and density 3, the visible height is 1008 and the avatar bottom is 1008 -
        // 144/2 = 936, so the bar fades between a scroll of 936 and 1008.
        int headerImageHeight = ScreenUtils.dp2Px(48);
        mHeaderViewVisibleHeight = ScreenUtils.getScreenWidth();
        if (CoreUtils.isSupportForTransparentStatusBar()) {
            mHeaderViewVisibleHeight -= ScreenUtils.getStatusBarHeight();
        }
        mHeaderAvatarBottom = mHeaderViewVisibleHeight - headerImageHeight / 2;

        // Pull-up at the bottom fetches the next page, unless a load is already running.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayoutBottom.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!mLoading) {
                    doLoadMore();
                }
            }
        });

        // Pull-down on the parallax header reloads the whole profile, unless the adapter is
        // already showing its progress bar.
        mRecyclerView.setOnRefreshListener(new SwipeRefreshLayoutBottom.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!mAdapter.isShowingProgressBar()) {
                    forceRefresh();
                }
            }
        });

        mGridLayoutManager = new GridLayoutManager(getActivity(), COLUMN_NUM);
        mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Position 0 is the header and spans both columns; every other cell takes one
                // column.
                return position == 0 ? COLUMN_NUM : 1;

            }
        });

        mAdapter = new UserVideoAdapter(mItems, mUser, getActivity());
        mAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A quick repeated tap is ignored so the viewer is not opened twice.
                if (AppUtils.isFastDoubleClick()) {
                    return;
                }
                // Subtracts the header row. With a live item present, adapter position 1 is the
                // live item (location 0) and opens the live room. Position 2 becomes location 1,
                // and after the decrement below it points to index 0 of the copy that has the live
                // item removed.
                int location = position - 1;
                // Positions past the list, such as a footer, fall through and do nothing.
                if (location < mItems.size()) {
                    if (!shouldAddLivingVideo()) {        //不存在直播
                        // Without a live item, the viewer is handed mItems itself, and location
                        // already matches its indexes.
                        AppController.getInstance().setTempCachedFeeds(mItems);
                    } else {                   //存在直播
                        if (location == 0) {   //点击直播头像 进入直播间
                            AppUtils.toViewLive(getActivity(), mLivingVideo, REQUEST_LIVE);
                            return;
                        } else {
                            List<Video> data = new ArrayList<Video>(mItems);
                            data.remove(0);
                            AppController.getInstance().setTempCachedFeeds(data);
                            location--;
                        }
                    }
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), UserVideoActivity.class);
                    intent.putExtra("userId", mUser.getPlatformId());
                    intent.putExtra("page", mPage);
                    intent.putExtra("position", location);
                    // Started on the activity with code 1004; the codes 1005 and 1006 are handled
                    // in onActivityResult.
                    getActivity().startActivityForResult(intent, 1004);
                }
            }
        });
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mGridLayoutManager);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Any downward scroll while idle asks doLoadMore, which loads only when the end of
                // the list is near.
                if (!mLoading && hasMore && dy > 0) {
                    doLoadMore();
                }

                mTotalDy += dy;

                if (mTotalDy > mHeaderAvatarBottom) {
                    float alpha = 1;
                    if (mTotalDy < mHeaderViewVisibleHeight) {
                        // Linear fade between the two thresholds: with 936 and 1008, a scroll of
                        // 972 gives (972-936)/(1008-936) = 0.5.
                        alpha = (float) (mTotalDy - mHeaderAvatarBottom) / (mHeaderViewVisibleHeight - mHeaderAvatarBottom);

                    }

                    // The icons switch to their dark versions only at the moment alpha reaches 1,
                    // so the resources are not set again on every scroll event.
                    if (mHeadTitle.getAlpha() != alpha && alpha == 1) {
                        ivSetting.setImageResource(R.drawable.ic_more);
                        ((UserPageActivity) getActivity()).setBackBtnResource(R.drawable.back_black_normal);
                    }

                    mContainer.setBackgroundColor(getResources().getColor(R.color.gray));
                    mHeadTitle.setAlpha(alpha);
                    divider.setAlpha(alpha);
                } else {
                    // Going back under the threshold restores the white icons once, while the
                    // title still has some alpha.
                    if (mHeadTitle.getAlpha() != 0) {
                        ivSetting.setImageResource(R.drawable.ic_more_white);
                        ((UserPageActivity) getActivity()).setBackBtnResource(R.drawable.back_white_normal);
                    }

                    mContainer.setBackgroundColor(getResources().getColor(R.color.transparent));
                    mHeadTitle.setAlpha(0);
                    divider.setAlpha(0);
                }
            }
        });

        forceRefresh();
    }

    @Override
    protected void initView() {
        mContainer = findViewById(R.id.dynamic_adjust_position_contain);
        CoreUtils.addSupportForTransparentStatusBar(mContainer);
        mHeadTitle = (TextView) findViewById(R.id.tv_title);
        mHeadTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The jump only happens when AppUtils.isFastDoubleClick reports a quick repeat, so
                // a double tap on the title is needed.
                if (AppUtils.isFastDoubleClick()) {//滑动到顶部
                    scrollToTop();
                }
            }
        });
        mHeadTitle.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press copies the displayed name.
                CoreUtils.copyToClipboard(getActivity(), mHeadTitle.getText().toString());
                return true;
            }
        });
        divider = findViewById(R.id.divider);
        ivSetting = (ImageView) findViewById(R.id.ic_setting);
        tvEmpty = (TextView) findViewById(R.id.tv_empty);
        ivSetting.setVisibility(View.VISIBLE);
        // The icon starts white because the title bar is transparent at the top of the list.
        ivSetting.setImageResource(R.drawable.ic_more_white);
        ivSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenuView();
            }
        });

        mSwipeRefreshLayout = (SwipeRefreshLayoutBottom) findViewById(R.id.refresher);
        mRecyclerView = (ParallaxRecyclerView) findViewById(R.id.recyclerview);

        mActionLL = (LinearLayout) findViewById(R.id.ll_action);
        mActionTV = (TextView) findViewById(R.id.btn_action);
        mEditIcon = (ImageView) findViewById(R.id.iv_icon);
    }

    /**
     * For your own profile the button is hidden. Otherwise its text, colour and icon show
     * mUser.isFollow(), and its click listener is replaced on every call.
     */
    private void setFollowButton() {
        if (mUser.isMe()) {
            mActionLL.setVisibility(View.GONE);
        } else {
            mActionLL.setVisibility(View.VISIBLE);
            if (mUser.isFollow()) {
                mActionTV.setText(getString(R.string.user_has_followed));
                mActionTV.setTextColor(getResources().getColor(R.color.gray));
                mEditIcon.setImageResource(R.drawable.ic_user_followed);

            } else {
                mActionTV.setText(getString(R.string.user_follow));
                mActionTV.setTextColor(getResources().getColor(R.color.yellow_FCBD13));
                mEditIcon.setImageResource(R.drawable.ic_user_follow);
            }
            mActionLL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A logged-out tap records the follow and opens login with code 1001;
                    // onActivityResult replays it through doActionAfterLogin.
                    if (!AppUtils.isLogin()) {
                        actionBeforeLogin = ACTION_FOLLOW;
                        AppUtils.toLogin(getActivity(), 1001);
                    } else {
                        actionBeforeLogin = ACTION_NONE;
                        // Unfollowing needs a confirmation dialog, but following is sent at once.
                        if (mUser.isFollow()) {
                            showConfirmUnfollowUserDialog();
                        } else {
                            requestFollow();
                        }
                    }
                }
            });
        }
    }

    //滑动到顶部，离顶部较远时先跳到第12项再平滑滚动
    private void scrollToTop() {
        if (mGridLayoutManager.findFirstCompletelyVisibleItemPosition() > 6 * COLUMN_NUM) {
            mRecyclerView.scrollToPosition(6 * COLUMN_NUM);
        }
        mRecyclerView.smoothScrollToPosition(0);
    }

    private void setUserName() {
        mHeadTitle.setText(mUser.name);
    }

    /**
     * Removes the video from the saved own-profile list by equals and writes the list back as
     * JSON. It does nothing when the cache is empty or the video is not found.
     */
    private void deleteCachedArticle(Video video) {
        VideoList cache = AppController.getInstance().getCachedVideos(USER_VIDEO_CACHE_KEY);
        if (cache != null && cache.feeds != null && cache.feeds.size() > 0) {
            int positionToDelete = cache.feeds.indexOf(video);
            if (positionToDelete != -1) {
                cache.feeds.remove(positionToDelete);
                AppController.getInstance().saveToACache(USER_VIDEO_CACHE_KEY, AppController.toJson(cache));
            }
        }
    }

    /**
     * Frees the cached thumbnail of each loaded item, using the same size the grid uses to build
     * its URL.
     */
    private void deleteThumbnailCache() {
        for (int i = 0; i < mItems.size(); i++) {
            AppUtils.releaseFrescoCache(AppUtils.getVideoThumbnail(mItems.get(i).getThumbUrl(), COVER_WIDTH, COVER_HEIGHT));
        }
    }

    /**
     * Handles only the first press of the menu key. It shows the popup only if showMenuView has
     * already built it, since showPopupWindow ignores a null window.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 0) {
            showPopupWindow();
            handled = true;
        }
        return handled;
    }

    private void showMenuView() {
        // The popup is built once, and its labels are set at that time; later changes go through
        // tvBlacklist.setText.
        if (mPopupWindow == null) {
            View view = View.inflate(getContext(), R.layout.popup_window_user_page, null);
            // The final true makes the popup focusable, so its key listener below gets the menu
            // key and closes it again.
            mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            mPopupWindow.setTouchable(true);
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            tv_nick_id = (TextView) view.findViewById(R.id.tv_nick_id);
            tv_nick_id.setText(getString(R.string.user_nick_id, String.valueOf(mUser.nick_id)));
            tv_nick_id.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPopupWindow.dismiss();
                    CoreUtils.copyToClipboard(CoreUtils.getInstance().getAppContext(), mUser.nick_id + "", R.string.nick_id_copy_success);
                }
            });

            tvBlacklist = (TextView) view.findViewById(R.id.tv_blacklist);
            // On your own profile this entry opens the editor; otherwise it offers to add or
            // remove the block, based on is_block.
            if (mUser.isMe()) {
                tvBlacklist.setText(getString(R.string.user_edit));
            } else {
                tvBlacklist.setText(!mUser.is_block ? R.string.blacklist_add : R.string.blacklist_delete);
            }

            tvBlacklist.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPopupWindow.dismiss();
                    if (mUser.isMe()) {
                        toEdit();
                    } else {
                        // The choice is made from the label text, which doBlacklist flips on
                        // success. Adding asks for confirmation, but removing does not.
                        if (tvBlacklist.getText().toString().equals(getString(R.string.blacklist_add))) {
                            showConfirmAddToBlacklistDialog();
                        } else {
                            doBlacklist();
                        }
                    }
                }
            });

            mPopupWindow.getContentView().setFocusableInTouchMode(true);
            mPopupWindow.getContentView().setFocusable(true);
            mPopupWindow.getContentView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean handled = false;
                    if (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (mPopupWindow != null && mPopupWindow.isShowing()) {
                            mPopupWindow.dismiss();
                        }
                        handled = true;
                    }
                    return handled;
                }
            });
        }
        showPopupWindow();
    }

    private void showPopupWindow() {
        if (mPopupWindow != null && !mPopupWindow.isShowing()) {
            // The negative y offset of the icon's height places the popup over the icon instead of
            // below it.
            mPopupWindow.showAsDropDown(ivSetting, 0, -ivSetting.getHeight());
        }
    }

    private void showConfirmUnfollowUserDialog() {
        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialog) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                super.onPositiveActionClicked(fragment);
                // requestFollow picks the unfollow URL here, because isFollow() is still true when
                // the dialog is confirmed.
                requestFollow();
            }
        };

        builder.message(getString(R.string.user_unfollow_hint))
                .positiveAction(getString(R.string.setting_confirm))
                .negativeAction(getString(R.string.setting_cancel));

        CoreUtils.showDialogFragment((BaseActivity) getActivity(), builder);
    }

    private void showConfirmAddToBlacklistDialog() {
        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialog) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                super.onPositiveActionClicked(fragment);
                // The label still reads the add text, so doBlacklist adds the block.
                doBlacklist();
            }
        };

        builder.message(getString(R.string.blacklist_delete_hint))
                .positiveAction(getString(R.string.blacklist_add))
                .negativeAction(getString(R.string.setting_cancel));

        CoreUtils.showDialogFragment((BaseActivity) getActivity(), builder);
    }

    private void doBlacklist() {
        // Add or remove is decided from the menu label, and the URL is formatted with the user's
        // id.
        final boolean addToBlacklist = tvBlacklist.getText().toString().equals(getString(R.string.blacklist_add));
        String url = addToBlacklist ? String.format(ApiUrls.BLACKLIST_ADD, mUser.id) : String.format(ApiUrls.BLACKLIST_DELETE, mUser.id);
        RequestManager.getInstance().post(url, new ResponseCallback() {
            @Override
            public void onPreExecute() {
                if (addToBlacklist) {
                    ((BaseActivity) getActivity()).showSavingDialog(R.string.blacklist_add_processing);
                } else {
                    ((BaseActivity) getActivity()).showSavingDialog(R.string.blacklist_delete_processing);
                }
            }

            @Override
            public void onSuccess(BaseResponse response) {
                super.onSuccess(response);

                if (addToBlacklist) {
                    ToastUtils.Short(R.string.blacklist_add_success);
                    tvBlacklist.setText(R.string.blacklist_delete);
                    // Blocking also clears the follow locally. It calls updateFollowCache, which
                    // also decrements the signed-in user's follow count, and then redraws the
                    // button.
                    mUser.is_follow = false;
                    updateFollowCache();
                    setFollowButton();
                } else {
                    ToastUtils.Short(R.string.blacklist_delete_success);
                    tvBlacklist.setText(R.string.blacklist_add);
                }
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("f_source", mUser.getOrigin() + "");
                params.put("f_uid", mUser.getOriginId() + "");
                return params;
            }

            @Override
            public void onFinished() {
                ((BaseActivity) getActivity()).hideSavingDialog();
            }
        });
    }

    private void requestFollow() {
        // The URL is fixed from the state before the local flip below, and it is final so
        // getParams picks the matching parameter names even after is_follow changes.
        final String finalUrl;
        if (mUser.isFollow()) {
            finalUrl = ApiUrls.USER_UNFOLLOW_NEW;
        } else {
            finalUrl = ApiUrls.USER_FOLLOW_NEW;
        }
        RequestManager.getInstance().post(finalUrl, new ResponseCallback() {
            @Override
            public void onFailed(int errorCode, String message) {
                // Reverts the flip made when the request was sent.
                mUser.is_follow = !mUser.is_follow;
            }

            @Override
            public void onFinished() {
                super.onFinished();
                // Redraws the button after success or failure, so it shows the final flag.
                setFollowButton();
            }

            @Override
            public void onSuccess(BaseResponse response) {
                // By now the flag already holds the new state: a follow raises followed_count by
                // one and an unfollow lowers it.
                if (mUser.isFollow()) {
                    mUser.followed_count++;
                } else {
                    mUser.followed_count--;
                }
                updateUserContentUI();

                Intent intent = new Intent();
                // Returns the new follow state to whatever started this activity, and stores the
                // user in the app follow cache.
                intent.putExtra("is_follow", mUser.is_follow);
                getActivity().setResult(Activity.RESULT_OK, intent);
                AppController.getInstance().updateFollowCache(mUser);
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // A follow sends f_source/f_uid and an unfollow sends unf_source/unf_uid, both
                // filled from the user's origin and origin id.
                if (finalUrl.equals(ApiUrls.USER_FOLLOW_NEW)) {
                    params.put("f_source", mUser.getOrigin() + "");
                    params.put("f_uid", mUser.getOriginId() + "");
                } else {
                    params.put("unf_source", mUser.getOrigin() + "");
                    params.put("unf_uid", mUser.getOriginId() + "");
                }
                return params;
            }
        });
        //先更新UI,根据结果进行回滚
        mUser.is_follow = !mUser.is_follow;
        setFollowButton();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The UI is refreshed even if no user came back; in that case the current mUser is kept.
        if (requestCode == REQUEST_EDIT && resultCode == Activity.RESULT_OK && data != null) {
            User newUser = (User) data.getSerializableExtra("user");
            if (newUser != null) {
                mUser = newUser;
            }
            updateUserContentUI();
        } else if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            // On your own profile login needs only a redraw; on another user's profile any follow
            // recorded before login is replayed.
            if (mUser.isMe()) {
                updateUserContentUI();
            } else {
                // the resume that follows must not undo the replayed follow from the follow cache
                mPaused = false;
                doActionAfterLogin();
            }
        } else if (requestCode == 1004) {
            // Code 1006 comes back from the video viewer. If the item last read there is not fully
            // on screen, the list is rebuilt from the shared temp cache and scrolled to it.
            if (resultCode == 1006) {
                if (!isVisibleToUser()) 
                    return;
                int firstItemPosition = mGridLayoutManager.findFirstCompletelyVisibleItemPosition();
                int lastItemPosition = mGridLayoutManager.findLastCompletelyVisibleItemPosition();
                int cachePosition = AppController.getInstance().getTempCachedFeedReadPosition();

                Logger.d(TAG, "firstItemPosition: " + firstItemPosition + ", lastItemPosition: " + lastItemPosition + ", cachePosition: " + cachePosition);
                // Moves from the viewer's index to an adapter position: +1 for the header and +1
                // more when a live item leads the list. For example, read index 5 with a live item
                // gives position 7; if positions 1 to 4 are fully visible, the list reloads and
                // scrolls.
                int realCachePosition = cachePosition + 1;
                if (shouldAddLivingVideo()) {
                    realCachePosition++;
                }
                if (realCachePosition < firstItemPosition || realCachePosition > lastItemPosition) {
                    //如果请求的位置超过firstItemPosition或lastItemPosition, 则刷一次缓存
                    ArrayList<Video> cache = AppController.getInstance().getTempCachedFeeds();
                    if (cache != null) {
                        mItems.clear();
                        // The live item goes back in first, because the viewer was given a list
                        // without it.
                        addLivingVideo();
                        mItems.addAll(cache);
                        mAdapter.notifyDataSetChanged();
                    }
                    mRecyclerView.scrollToPosition(realCachePosition);
                    
                    // The second notify is posted to the main looper, so it runs after this scroll
                    // call has returned.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }

            // Code 1005 reports a video deleted in the viewer; it is removed from the grid and
            // from the saved list.
            if (resultCode == 1005 && data != null) {
                Video deleteArticle = (Video) data.getSerializableExtra("deleteArticle");

                updateUserContentUI();

                int positionToDeleteArticle = mItems.indexOf(deleteArticle);
                if (positionToDeleteArticle != -1) {
                    mItems.remove(positionToDeleteArticle);
                    // The +1 skips the header; the range change rebinds the following cells at
                    // their new positions.
                    mAdapter.notifyItemRemoved(positionToDeleteArticle + 1);
                    mAdapter.notifyItemRangeChanged(positionToDeleteArticle + 1, mAdapter.getItemCount());
                    tvEmpty.setVisibility(mItems.isEmpty() ? View.VISIBLE : View.GONE);
                }
                deleteCachedArticle(deleteArticle);
            }
        } else if (requestCode == REQUEST_LIVE && resultCode == Activity.RESULT_OK && data != null) {
            String liveId = data.getStringExtra("liveStreamId");
            // A missing status reads as -1, so it takes the follow-update branch instead of
            // removing the item.
            long status = data.getIntExtra("liveStatus", -1);

            if (!TextUtils.isEmpty(liveId)) {
                // Status 0 removes the matching live item and forgets mLivingVideo; only the first
                // match is handled.
                if (status == 0) {
                    for (int i = 0; i < mItems.size(); i++) {
                        Video video = mItems.get(i);
                        if (video != null && liveId.equals(video.stream_id)) {
                            //直播结束 移除
                            mItems.remove(i);
                            mLivingVideo = null;
                            mAdapter.notifyItemRemoved(i + 1);
                            mAdapter.notifyItemRangeChanged(i + 1, mAdapter.getItemCount());
                            return;
                        }
                    }
                } else {    //更新follow状态
                    for (int i = 0; i < mItems.size(); i++) {
                        Video video = mItems.get(i);
                        if (video != null && liveId.equals(video.stream_id)) {
                            // If the extra is missing, the current flag is kept.
                            video.author.is_follow = data.getBooleanExtra("isFollowLiveUser", video.author.is_follow);
                            return;
                        }
                    }
                }

            }
        }
    }

    /**
     * Runs only after a pause, so the first resume keeps the flags from the server.
     */
    private void restoreFollowStatus() {
        if (!mPaused) {
            return;
        }
        // On your own profile it copies the follow count from the stored user. On another user's
        // profile, being in the follow cache counts as followed.
        if (mUser.isMe()) {
            User me = UserManager.getInstance().getUser();
            if (me != null) {
                mUser.follow_count = me.follow_count;
            }
        } else {
            if (AppController.getInstance().getFollowCache().containsKey(mUser.getPlatformId())) {
                // The count changes only when the local flag disagrees, so repeated resumes never
                // count twice. For example, cached with is_follow false and 10 followers gives 11
                // and true.
                if (!mUser.is_follow) {
                    mUser.followed_count++;
                    mUser.is_follow = true;
                }
            } else {
                if (mUser.is_follow) {
                    mUser.followed_count--;
                    mUser.is_follow = false;
                }
            }
        }
    }

    private void toEdit() {
        Intent intent = new Intent();
        intent.setClass(getContext(), EditActivity.class);
        intent.putExtra("user", mUser);
        getActivity().startActivityForResult(intent, REQUEST_EDIT);
    }

    /**
     * Copies the profile fields with opt* defaults: 0, "" or false when a key is missing. It then
     * refreshes the UI and only after that starts loadVideoData, so videos load only after a
     * successful user query.
     */
    private void setUserData(JSONObject json) {
        mUser.headurl = json.optString("avatar");
        mUser.follow_count = json.optInt("follow_count");
        mUser.followed_count = json.optInt("followed_count");
        mUser.intro = json.optString("intro");
        mUser.is_follow = json.optBoolean("is_follow");
        mUser.level = json.optInt("level");
        mUser.like_count = json.optInt("like_count");
        mUser.name = json.optString("name");
        mUser.coupon_receive = json.optLong("receive_total");
        mUser.coupon_send = json.optLong("send_total");
        mUser.origin_id = json.optLong("origin_id");
        mUser.origin = json.optLong("origin");
        mUser.nick_id = json.optLong("nick_id");
        mUser.is_block = json.optBoolean("is_block");
        JSONObject avatarTemplates = json.optJSONObject("t");
        JSONArray couponRecords = json.optJSONArray("cr");
        // Coupon records are parsed only when the "t" templates object exists, and the old list is
        // cleared first so a reload does not add duplicates.
        if (avatarTemplates != null) {
            String templateA = avatarTemplates.optString("a");
            String templateG = avatarTemplates.optString("g");
            if (mUser.coupon_record != null) {
                mUser.coupon_record.clear();
            }
            try {
                for (int i = 0; couponRecords != null && i < couponRecords.length(); i++) {
                    JSONObject object = couponRecords.getJSONObject(i);
                    User.CouponRecord record = new User.CouponRecord();
                    String avatarA = object.optString("a");
                    String avatarG = object.optString("g");
                    // 头像地址由模板中的 "$" 替换得到
                    if (!avatarA.isEmpty() && !templateA.isEmpty()) {
                        record.avatar = templateA.replace("$", avatarA);
                    } else if (!avatarG.isEmpty() && !templateG.isEmpty()) {
                        record.avatar = templateG.replace("$", avatarG);
                    }

                    record.coupon = object.optLong("c");
                    record.id = object.optLong("b");
                    record.origin = object.optInt("s");
                    record.origin_id = object.optLong("p");
                    record.rank = object.optInt("r");
                    if (mUser.coupon_record == null) {
                        mUser.coupon_record = new ArrayList<User.CouponRecord>();
                    }
                    mUser.coupon_record.add(record);
                }
            } catch (JSONException e) {
                ToastUtils.Long("Json 解析错误");
            }
        }

        // A server-side follow is written into the app follow cache.
        if (mUser.is_follow) {
            updateFollowCache();
        }
        updateUserContentUI();

        loadVideoData();
    }

    private void setPicAndVideoCount(JSONObject json) {
        // Reads pic_count from the nested "user" object of the response's top-level JSON.
        mUser.pic_count = json.optJSONObject("user").optInt("pic_count");
    }

    private void updateFollowCache() {
        //更新关注缓存,并同步减少我的关注数
        AppController.getInstance().updateFollowCache(mUser);
        User me = UserManager.getInstance().getUser();
        if (me != null) {
            me.follow_count--;
            UserManager.getInstance().setUser(me);
        }
    }

    //更新用户的各种按钮和统计数字
    private void updateUserContentUI() {
        setUserName();
        setFollowButton();

        if (mAdapter != null){
            mAdapter.setUserData(mUser);
            mAdapter.notifyDataSetChanged();
        }
    }

    public void doActionAfterLogin() {
        if (actionBeforeLogin == ACTION_FOLLOW) {
            requestFollow();
        }
    }

    private void doLoadMore() {
        //最后一个可见项之后的位置
        int visibleEnd = mGridLayoutManager.getChildCount() + mGridLayoutManager.findFirstVisibleItemPosition();

        // 如果能见Id >= 总长度 - 2,则用最后的feedId刷新数据.
        if (visibleEnd >= mGridLayoutManager.getItemCount() - 2) {
            // mLoading stays true until onFinished, which blocks overlapping loads from both
            // scroll and pull-up.
            mLoading = true;
            mLast = getLastArticleId();
            onLoad();
        } else {
            // Not near the end: only stops a bottom spinner the pull-up may have started.
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Posted through the refresh layout, so it runs on the UI thread after the view work already
     * queued. Resetting mLast makes the next onLoad rebuild the list.
     */
    private void forceRefresh() {
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mAdapter.showProgressBar();
                mLast = 0;
                loadUserData();
            }
        });
    }

    private void loadCachedVideo() {
        // Used only on your own profile, and only if the first saved video's author is the
        // signed-in user, so a list saved for another account is not shown.
        if (mUser.isMe()) {
            VideoList cache = AppController.getInstance().getCachedVideos(USER_VIDEO_CACHE_KEY);
            if (cache != null && cache.feeds != null && cache.feeds.size() > 0) {
                Video cachedVideo = cache.feeds.get(0);
                if (cachedVideo != null && cachedVideo.author != null && cachedVideo.author.id == UserManager.getInstance().getUserId()) {
                    mItems.clear();
                    mItems.addAll(cache.feeds);
                    mAdapter.notifyDataSetChanged();
                    tvEmpty.setVisibility(mItems.isEmpty() ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    private void loadUserData() {
        loadCachedVideo();
        String url = ApiUrls.USER_QUERY;
        // The user is looked up by origin and origin id. A failure only hides the progress bar,
        // and no video request follows.
        RequestManager.getInstance().get(url, new ResponseCallback() {

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("query_source", Long.toString(mUser.getOrigin()));
                params.put("query_source_id", Long.toString(mUser.getOriginId()));
                return params;
            }

            @Override
            public void onFailed(int code, String reason) {
                mAdapter.hideProgressBar();
            }

            @Override
            public void onSuccess(JSONObject response) {
                setUserData(response);
            }
        });
    }

    private void loadVideoData() {
        String url = String.format(ApiUrls.USER_INFO, mUser.getPlatformId());
        RequestManager.getInstance().get(url, new ResponseCallback() {
            @Override
            public void onSuccess(BaseResponse response) {
                // Rebuilds the whole list: the live item first when allowed, then the feeds. The
                // grid is redrawn by the notifyDataSetChanged inside updateUserContentUI.
                mItems.clear();

                List<Video> livingList = response.getListResponse("stream", new TypeToken<List<Video>>() {
                });
                if (livingList != null && !livingList.isEmpty()) {
                    mLivingVideo = livingList.get(0);
                    addLivingVideo();
                } else {
                    mLivingVideo = null;
                }

                List<Video> feedList = response.getListResponse("feeds", new TypeToken<List<Video>>() {
                });
                hasMore = feedList != null && !feedList.isEmpty();
                if (hasMore) {
                    mItems.addAll(feedList);
                }

                setPicAndVideoCount(response.parent);
                updateUserContentUI();

                // On your own profile the raw response is saved for loadCachedVideo, and the
                // refreshed user is stored.
                if (mUser.isMe()) {
                    AppController.getInstance().saveToACache(USER_VIDEO_CACHE_KEY, response.response);
                    UserManager.getInstance().setUser(mUser);
                }
                tvEmpty.setVisibility(mItems.isEmpty() ? View.VISIBLE : View.GONE);

            }

            @Override
            public void onFinished() {
                mAdapter.hideProgressBar();
            }
        });
    }

    private void onLoad() {
        String url = String.format(ApiUrls.USER_VIDEO, mUser.getPlatformId());
        RequestManager.getInstance().get(url, new ResponseCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("last_id", mLast + "");
                params.put("page", mPage + "");
                return params;
            }

            @Override
            public void onSuccess(BaseResponse response) {
                // A zero mLast means a first page: the list is reset, keeping only the live item,
                // and on your own profile the saved list is replaced.
                if (mLast == 0) {
                    mItems.clear();

                    addLivingVideo();

                    mAdapter.notifyDataSetChanged();
                    if (mUser.isMe()) {
                        AppController.getInstance().saveToACache(USER_VIDEO_CACHE_KEY, response.response);
                    }
                }

                mPage = response.parent.optInt("page");

                List<Video> feedList = response.getListResponse("feeds", new TypeToken<List<Video>>() {
                });
                hasMore = feedList != null && !feedList.isEmpty();
                if (hasMore) {
                    addArticle(feedList);
                } else if (mSwipeRefreshLayout.isRefreshing()) {
                    ToastUtils.Short(R.string.no_more_content);
                }
            }

            @Override
            public void onFinished() {
                // Clears the loading flag and the spinner after success or failure, which allows
                // the next load.
                mLoading = false;
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Returns 0 for an empty list or a last id that is not positive; onLoad then treats its
     * response as a first page.
     */
    private long getLastArticleId() {
        if (mItems != null && mItems.size() > 0) {
            Video video = mItems.get(mItems.size() - 1);
            if (video != null && video.id > 0) {
                return video.id;
            }
        }
        return 0;
    }

    /**
     * Skips videos already present, by equals. For example, with 10 items and 6 returned of which
     * 2 are known, 4 are added at adapter positions 11 to 14 (+1 for the header).
     */
    private synchronized void addArticle(List<Video> list) {
        int start = mItems.size();
        int added = 0;
        for (Video it : list) {
            if (!mItems.contains(it)) {
                mItems.add(it);
                added++;
            }
        }
        mAdapter.notifyItemRangeInserted(start + 1, added);
    }

    /**
     * Callers run this right after clearing mItems, so the live item lands at index 0, where the
     * click and position maths expect it.
     */
    private void addLivingVideo() {
        if (shouldAddLivingVideo()) {
            mItems.add(mLivingVideo);
        }
    }

    /**
     * Your own live stream is never added as a grid item.
     */
    private boolean shouldAddLivingVideo() {
        return mLivingVideo != null &&
                mLivingVideo.author != null &&
                !mLivingVideo.author.isMe();
    }

    private boolean isVisibleToUser() {
        return isVisible() && getUserVisibleHint();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees thumbnails only for the videos still in mItems when the fragment is destroyed.
        deleteThumbnailCache();
    }

    public void onWindowFocused() {
        // Hooks up the parallax image once, when the adapter has its header image and the view has
        // none yet; the view bounds are set to 1.75.
        if (mAdapter.getParallaxImageView() != null && !mRecyclerView.hasSetParallaxImageView()) {
            mRecyclerView.setImageViewToParallax(mAdapter.getParallaxImageView());
            mRecyclerView.setViewsBounds(1.75);
        }
    }
}

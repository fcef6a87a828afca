/*
 * Shows the signed-in user's profile page: name, avatar, counters, diamond balance, today's
 * income, level and draft count, with entries to pay, withdraw, experience, feedback, settings and
 * user search. updateUserInfo is the common entry point, called from initData, onResume,
 * onActivityResult and onHiddenChanged. It either redraws from values already held in mUser and
 * UserManager or, when the signed-in account differs from mUser, starts loadUserData. loadUserData
 * fires four independent requests whose callbacks write their results back into mUser and
 * UserManager and redraw their own part of the screen. Pull-to-refresh and a tap on this page's
 * tab (onTabClick) also go through loadUserData.
 */
package qsbk.app.remix.ui.user;

import android.content.Intent;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import qsbk.app.core.b.ApiUrls;
import qsbk.app.core.b.RequestManager;
import qsbk.app.core.b.ResponseCallback;
import qsbk.app.core.b.a.BaseResponse;
import qsbk.app.core.d.CoreUtils;
import qsbk.app.core.d.ScreenUtils;
import qsbk.app.core.model.User;
import qsbk.app.core.ui.base.BaseFragment;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.a.AppUtils;
import qsbk.app.remix.a.CoverImageWorker;
import qsbk.app.remix.a.UserManager;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.MainActivity;

public class PersonalPageFragment extends BaseFragment implements View.OnClickListener, MainActivity.OnTabClickListener {

    private static final String TAG = PersonalPageFragment.class.getSimpleName();

    private SimpleDraweeView mAvatar;
    private TextView tv_username;
    private TextView tv_login_now;
    private RelativeLayout rl_username;
    private LinearLayout ll_nav;
    private LinearLayout ll_follow;
    private LinearLayout ll_fans;
    private LinearLayout ll_video;

    private RelativeLayout rl_draft;
    private TextView tvDraftCount;

    private RelativeLayout rl_setting;
    private RelativeLayout rl_feedback;

    private RelativeLayout rl_diamond;
    private TextView tvDiamondCount;

    private RelativeLayout rl_gift_card;
    private TextView tvGiftCardCount;

    private RelativeLayout rl_exp;
    private TextView tv_exp_count;
    private TextView tv_today;

    private TextView tv_video;
    private TextView tv_follow;
    private TextView tv_fans;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Starts as an empty User rather than null so updateUserInfo can compare its origin id on the
     * first pass; the request callbacks below replace it with a fresh empty User when the server
     * answers -20.
     */
    private User mUser = new User();

    private Handler mHandler = new Handler();

    private FrameLayout flUploadProgress;
    private ProgressBar mProgressBar;
    private TextView tvProgress;

    private LinearLayout llUploadFailed;
    private ImageView ivCover;
    private TextView btnReupload;
    private ImageView btnUploadClose;

    private CoverImageWorker mCoverImageWorker;

    private ArrayList<Video> mUploadSuccessQueue = null;

    private TextView tv_title;

    /**
     * 充值界面请求码
     */
    private final int REQUEST_CODE_PAY_ACTIVITY = 103;

    /**
     * 提现界面请求码
     */
    private final int REQUEST_CODE_WITHDRAW_ACTIVITY = 104;

    private boolean mRefreshUploadProgressRequired;

    /**
     * Binds every view once; initData attaches listeners to these fields, so it has to run after
     * this.
     */
    @Override
    protected void initView() {
        mAvatar = (SimpleDraweeView) findViewById(R.id.avatar);
        tv_username = (TextView) findViewById(R.id.tv_username);
        tv_login_now = (TextView) findViewById(R.id.tv_login_now);
        ll_nav = (LinearLayout) findViewById(R.id.ll_nav);
        ll_video = (LinearLayout) findViewById(R.id.ll_video);
        ll_follow = (LinearLayout) findViewById(R.id.ll_follow);
        ll_fans = (LinearLayout) findViewById(R.id.ll_fans);

        rl_draft = (RelativeLayout) findViewById(R.id.rl_draft);
        tvDraftCount = (TextView) findViewById(R.id.tv_draft_count);

        tvDiamondCount = (TextView) findViewById(R.id.tv_diamond_count);

        tvGiftCardCount = (TextView) findViewById(R.id.tv_gift_card_count);

        rl_feedback = (RelativeLayout) findViewById(R.id.rl_feedback);
        rl_setting = (RelativeLayout) findViewById(R.id.rl_setting);
        rl_username = (RelativeLayout) findViewById(R.id.rl_username);

        rl_diamond = (RelativeLayout) findViewById(R.id.rl_diamond);
        rl_gift_card = (RelativeLayout) findViewById(R.id.rl_gift_card);
        rl_exp = (RelativeLayout) findViewById(R.id.rl_exp);

        tv_video = (TextView) findViewById(R.id.tv_video);
        tv_follow = (TextView) findViewById(R.id.tv_follow);
        tv_fans = (TextView) findViewById(R.id.tv_fans);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresher);

        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_exp_count = (TextView) findViewById(R.id.tv_exp_count);
        tv_today = (TextView) $(R.id.tv_today);

        CoreUtils.addSupportForTransparentStatusBar(tv_title);

        flUploadProgress = (FrameLayout) findViewById(R.id.ll_upload_progress);
        // The upload strip is made exactly as tall as the status bar on the current device.
        flUploadProgress.getLayoutParams().height = ScreenUtils.getStatusBarHeight();
        mProgressBar = (ProgressBar) findViewById(R.id.progress_view);
        tvProgress = (TextView) findViewById(R.id.tv_progress);

        llUploadFailed = (LinearLayout) findViewById(R.id.ll_upload_failed);
        ivCover = (ImageView) findViewById(R.id.iv_video);
        btnReupload = (TextView) findViewById(R.id.btn_reupload);
        btnReupload.setOnClickListener(this);
        btnUploadClose = (ImageView) findViewById(R.id.btn_upload_close);
        btnUploadClose.setOnClickListener(this);

        // the search for users has no other way in
        $(R.id.rl_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), SearchUserActivity.class));
            }
        });
    }

    /**
     * Chooses between a full reload and a local redraw. When signed in and mUser's origin id
     * differs from UserManager's user id, mUser is replaced and loadUserData fetches fresh
     * figures, so the screen is redrawn only as the callbacks arrive. In every other case mUser is
     * taken from UserManager and the three update methods redraw from stored values without any
     * request. A null mUser in the signed-in case also takes the redraw path.
     */
    private void updateUserInfo() {

        if (UserManager.getInstance().isLogin()) {
            // Example: mUser holds account 42 and UserManager now reports 57, so the ids differ
            // and loadUserData runs; on the next onResume both report 57 and only the redraw runs.
            if (mUser != null && mUser.getOriginId() != UserManager.getInstance().getUserId()) {
                mUser = UserManager.getInstance().getUser();
                // 加载用户基础数据
                loadUserData();
            } else {
                mUser = UserManager.getInstance().getUser();
                updateUserUI();
                updateDiamondUI();
                updateLevelUI();
            }
        } else {
            mUser = UserManager.getInstance().getUser();
            updateUserUI();
            updateDiamondUI();
            updateLevelUI();
        }
    }

    /**
     * Fetches the profile for mUser.id and copies only the video, follow and fan counters into the
     * existing mUser, keeping its name and avatar. Of the four loads, only this one stops the
     * pull-to-refresh spinner, in onFinished, which also redraws the header.
     */
    private void loadBasicData() {
        String url = String.format(ApiUrls.USER_INFO, mUser.id);

        RequestManager.getInstance().get(url, new ResponseCallback() {
            @Override
            public void onFailed(int err, String msg) {
                // 如果 token 失效，重置用户
                if (err == -20) {
                    mUser = new User();
                }
            }

            @Override
            public void onFinished() {
                mSwipeRefreshLayout.setRefreshing(false);
                updateUserUI();
            }

            @Override
            public void onSuccess(BaseResponse response) {
                User fetched = response.getResponse("user", new TypeToken<User>() {
                });
                mUser.pic_count = fetched.pic_count;
                mUser.follow_count = fetched.follow_count;
                mUser.followed_count = fetched.followed_count;

                // Stored back because the redraw path of updateUserInfo reloads mUser from
                // UserManager; without this the new counts would be lost on the next onResume.
                UserManager.getInstance().setUser(mUser);
            }
        });
    }

    /**
     * Requests the experience level for mUser's origin id. A reply counts only when its "err"
     * field is 0; the level in "l" is then stored and drawn at once.
     */
    private void loadLevel() {
        if (mUser != null) {
            RequestManager.getInstance().get(ApiUrls.USER_EXP, new ResponseCallback() {
                @Override
                public Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    // This request sends the origin id, while the profile URL above and the user
                    // list URLs use mUser.id.
                    params.put("user_id", mUser.getOriginId() + "");
                    return params;
                }

                @Override
                public void onFailed(int err, String msg) {
                    // 如果 token 失效，重置用户
                    if (err == -20) {
                        // Unlike in loadBasicData, this reset is not redrawn here; it shows up at
                        // the next updateUserUI call.
                        mUser = new User();
                    }
                }

                @Override
                public void onSuccess(BaseResponse response) {
                    if (response.getSimpleDataInt("err") == 0) {
                        int level = response.getSimpleDataInt("l");
                        mUser.level = level;
                        // The level is stored in two places, but updateLevelUI reads it back from
                        // UserManager.getInstance(), so that stored value is what the screen shows.
                        UserManager.getInstance().setLevel(level);
                        updateLevelUI();
                    }
                }
            });
        }
    }

    /**
     * Reads today's income from the raw JSON reply and shows it on the gift card row; a zero value
     * hides both the figure and the "today" label.
     */
    private void loadTodayMoney() {

        String url = ApiUrls.TODAY_INCOME;

        RequestManager.getInstance().get(url, new ResponseCallback() {

            @Override
            public Map<String, String> getParams() {
                return super.getParams();
            }

            @Override
            public void onFailed(int err, String msg) {
                // 如果 token 失效，重置用户
                if (err == -20) {
                    mUser = new User();
                }
            }

            @Override
            public void onSuccess(JSONObject response) {

                // The value passes through float and then string concatenation, so a reply of 12
                // prints as "12.0" and 3.5 prints as "3.5".
                float today = (float) response.optDouble("today");

                if (today == 0) {
                    tvGiftCardCount.setText("0");
                    tvGiftCardCount.setVisibility(View.GONE);
                    tv_today.setVisibility(View.GONE);
                } else {
                    tvGiftCardCount.setText(today + "");
                    tvGiftCardCount.setVisibility(View.VISIBLE);
                    tv_today.setVisibility(View.VISIBLE);
                }
            }
        }, "today_income", true);
    }

    /**
     * Called on an account change, on pull-to-refresh and from onTabClick. The four requests start
     * together and may finish in any order.
     */
    private void loadUserData() {
        // 加载用户基础数据
        loadBasicData();
        // 加载钻石数
        loadBalance();
        // 加载今日钻石数
        loadTodayMoney();

        // 获取等级
        loadLevel();
    }

    // 等级更新UI
    private void updateLevelUI() {
        int level = UserManager.getInstance().getLevel();
        CoreUtils.setLevelText(tv_exp_count, level);

    }

    /**
     * Reads the "coin" field as a long and stores it in UserManager. updateDiamondUI draws it now,
     * and later redraws that make no request read this stored figure.
     */
    private void loadBalance() {
        // 获取帐户余额
        RequestManager.getInstance().get(ApiUrls.GET_BALANCE, new ResponseCallback() {
            @Override
            public void onFailed(int err, String msg) {
                // 如果 token 失效，重置用户
                if (err == -20) {
                    mUser = new User();
                }
            }

            @Override
            public void onSuccess(BaseResponse response) {
                long diamondCount = response.getSimpleDataLong("coin");
                UserManager.getInstance().setBalance(diamondCount);
                updateDiamondUI();
            }
        }, "request_balance", true);
    }

    private void updateDiamondUI() {
        // Printed without grouping, so a balance of 12000 shows as "12000".
        tvDiamondCount.setText(Long.toString(UserManager.getInstance().getBalance()));
    }

    /**
     * Redraws the profile header from mUser. An origin id of 0 selects the signed-out layout:
     * login prompt shown, counters hidden, pull-to-refresh off and level hidden. Any other id
     * shows the name, counters and avatar and makes the name row open the user's own page.
     */
    private void updateUserUI() {
        // 如果账号失效，重置为未登录用户
        if (mUser == null || !CoreUtils.getInstance().getUserInfoProvider().isLogin()) {
            mUser = new User();
        }
        if (mUser.getOriginId() == 0) {
            tv_login_now.setVisibility(View.VISIBLE);
            tv_username.setText(R.string.personal_page_not_login);
            ll_nav.setVisibility(View.GONE);
            // This replaces the listener initData set on rl_username; onClick has no case for that
            // id, so these inner listeners are what act on the name row. Request code 1001 brings
            // the login result into onActivityResult, which calls updateUserInfo.
            rl_username.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AppUtils.toLogin(getActivity(), 1001);
                }
            });

            AppUtils.loadAvatar(mAvatar, mUser.headurl);
            // Disabled so that a signed-out user cannot start loadUserData by pulling.
            mSwipeRefreshLayout.setEnabled(false);
            tv_exp_count.setVisibility(View.GONE);
        } else {
            tv_login_now.setVisibility(View.GONE);
            tv_username.setText(mUser.name);
            ll_nav.setVisibility(View.VISIBLE);

            // A negative video count from the server is shown as 0.
            if (mUser.pic_count < 0) {
                tv_video.setText("0");
            } else {
                tv_video.setText(Integer.toString(mUser.pic_count));
            }

            tv_follow.setText(Integer.toString(mUser.follow_count));
            tv_fans.setText(Integer.toString(mUser.followed_count));
            AppUtils.loadAvatar(mAvatar, mUser.headurl);
            rl_username.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // mUser is read when the tap happens, not when the listener is made, so the
                    // page opened is that of whatever account mUser holds at that moment.
                    AppUtils.toUserPage(getActivity(), mUser);
                }
            });
            mSwipeRefreshLayout.setEnabled(true);
            tv_exp_count.setVisibility(View.VISIBLE);
        }

        // Runs in both layouts. The draft badge is blank when there are no drafts: 3 drafts show
        // "3", and 0 shows an empty string.
        int cachedDraftVideoCount = AppController.getInstance().getCachedDraftVideoCount();
        String draftCount = cachedDraftVideoCount > 0 ? Integer.toString(cachedDraftVideoCount) : "";
        tvDraftCount.setText(draftCount);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_personal_page;
    }

    /**
     * Attaches the click and refresh listeners, then draws once through updateUserInfo, which may
     * replace the name-row listener set here.
     */
    @Override
    protected void initData() {

        rl_draft.setOnClickListener(this);

        rl_feedback.setOnClickListener(this);
        rl_setting.setOnClickListener(this);

        rl_username.setOnClickListener(this);

        rl_diamond.setOnClickListener(this);
        rl_gift_card.setOnClickListener(this);
        rl_exp.setOnClickListener(this);
        ll_video.setOnClickListener(this);
        ll_follow.setOnClickListener(this);
        ll_fans.setOnClickListener(this);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads everything; this is reachable only in the signed-in layout, where the
                // refresh layout is enabled.
                loadUserData();
            }
        });

        updateUserInfo();
    }

    /**
     * Redraws on every return to the page, which is where a sign-in or sign-out done on another
     * screen shows up.
     */
    @Override
    public void onResume() {
        super.onResume();

        updateUserInfo();
    }

    /**
     * Opens the follow or fan list for mUser. from is "follow" or "followed", and UserListActivity
     * treats anything other than "follow" as the fan list.
     */
    private void toUserList(String from) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), UserListActivity.class);
        intent.putExtra("user", mUser);
        intent.putExtra("from", from);
        getActivity().startActivity(intent);
    }

    private void toDraftVideos() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), DraftActivity.class);
        getActivity().startActivity(intent);
        // 收起重新上传
        llUploadFailed.setVisibility(View.GONE);
    }

    /**
     * Runs for every result whatever the request code, so login (1001), settings (1002), pay and
     * withdraw all lead back to updateUserInfo.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 检漏退出登录
        updateUserInfo();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // isVisible is checked as well, so the redraw also needs the fragment to be added and its
        // view attached, not only unhidden.
        if (!hidden && isVisible()) {
            // 检漏退出登录
            updateUserInfo();
        }
    }

    /**
     * Taps that AppUtils.isFastDoubleClick reports as a quick repeat are ignored. Videos, follows,
     * fans, drafts, feedback and settings open without a login check, while diamond, gift card and
     * experience first send a signed-out user to login.
     */
    @Override
    public void onClick(View v) {
        if (!AppUtils.isFastDoubleClick()) {
            switch (v.getId()) {
                case R.id.ll_video:
                    AppUtils.toUserPage(getActivity(), mUser);
                    break;
                case R.id.ll_follow:
                    toUserList("follow");
                    break;
                case R.id.ll_fans:
                    toUserList("followed");
                    break;

                case R.id.rl_draft:
                    toDraftVideos();
                    break;
                case R.id.rl_diamond:
                    if(!UserManager.getInstance().isLogin()){
                        AppUtils.toLogin(getActivity());
                    } else {
                        // The request code returns the result to onActivityResult, but that path
                        // only redraws the stored balance; a new figure comes only from
                        // loadBalance.
                        AppUtils.toPayActivity(getActivity(), REQUEST_CODE_PAY_ACTIVITY);
                    }
                    break;
                case R.id.rl_gift_card:
                    if(!UserManager.getInstance().isLogin()){
                        AppUtils.toLogin(getActivity());
                    } else {
                        AppUtils.toWithdraw(getActivity(), REQUEST_CODE_WITHDRAW_ACTIVITY);
                    }
                    break;
                case R.id.rl_exp:
                    if (!UserManager.getInstance().isLogin()) {
                        AppUtils.toLogin(getActivity());
                    } else {
                        AppUtils.toExp(getActivity());
                    }
                    break;
                case R.id.rl_feedback:
                    AppUtils.toFeedback(getActivity());
                    break;
                case R.id.rl_setting:
                    AppUtils.toSystemSetting(getActivity(), 1002);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Hides the upload strip and resets both the bar and its percent label to 0, so the strip
     * shows 0 percent when it is next made visible.
     */
    private void hideUploadProgressBar() {
        flUploadProgress.setVisibility(View.GONE);
        mProgressBar.setProgress(0);
        tvProgress.setText(AppController.getAppContext().getString(R.string.video_play_uploading_percent, 0));
    }

    /**
     * A tap on this page's tab reloads everything when signed in, showing the spinner first;
     * loadBasicData's onFinished stops it. The null check covers a tap that comes before initView
     * has run.
     */
    @Override
    public void onTabClick() {
        if(mSwipeRefreshLayout != null && UserManager.getInstance().isLogin()) {
            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
            mSwipeRefreshLayout.setEnabled(true);
            mSwipeRefreshLayout.setRefreshing(true);
            loadUserData();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mRefreshUploadProgressRequired = true;
    }
}

/*
 * Hosts a full-screen video feed fragment in the container and adds the shared comment bar, back
 * button, volume HUD and swipe-to-close around it. Actions are routed to whatever fragment sits in
 * R.id.container: a BaseArticleFragment is asked for its current page, while a FeedFragment is
 * used directly. Back presses, slide gestures and the keyboard listener all consult that fragment,
 * so gift boxes and the action layout follow the page shown. Comments are posted against the
 * current page's Video, and the counts returned by the server are written back into it. A global
 * layout listener moves the comment bar above the soft keyboard.
 */
package qsbk.app.remix.ui.feed;

import android.graphics.Rect;
import android.os.Build;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrListener;

import java.util.HashMap;
import java.util.Map;

import qsbk.app.core.b.ApiUrls;
import qsbk.app.core.b.RequestManager;
import qsbk.app.core.b.ResponseCallback;
import qsbk.app.core.b.a.BaseResponse;
import qsbk.app.core.d.CoreUtils;
import qsbk.app.core.d.DeviceUtils;
import qsbk.app.core.d.KeyboardUtils;
import qsbk.app.core.d.Logger;
import qsbk.app.core.d.NetworkManager;
import qsbk.app.core.d.ScreenUtils;
import qsbk.app.core.d.ToastLengthFilter;
import qsbk.app.core.d.ToastUtils;
import qsbk.app.core.d.VolumeManager;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.widget.CommonEditText;
import qsbk.app.core.widget.VolumeControllerView;
import qsbk.app.remix.R;
import qsbk.app.remix.a.AppUtils;
import qsbk.app.remix.a.UserManager;
import qsbk.app.remix.model.Video;

public class BaseVideoDetailActivity extends BaseActivity {
    private final String TAG = BaseVideoDetailActivity.class.getSimpleName();

    private RelativeLayout mCommentLayout;
    private VolumeControllerView mVolumeControllerView;

    /**
     * Height of the gap under the visible frame measured while the keyboard was hidden, such as a
     * navigation bar; it is subtracted so the comment bar sits flush on the keyboard rather than
     * above it.
     */
    private int mNavigationHideHeight;

    private CommonEditText mCommentET;
    private Button mBtnSend;

    @Override
    protected void initData() {

    }

    @Override
    protected void initView() {
        findViewById(R.id.iv_up).setVisibility(View.GONE);

        View back = findViewById(R.id.iv_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        back.setVisibility(View.VISIBLE);
        CoreUtils.addSupportForTransparentStatusBarMargin(back);

        mCommentLayout = (RelativeLayout) findViewById(R.id.ll_comment);
        mCommentET = (CommonEditText) findViewById(R.id.comment);
        // setFilters replaces any filters from the layout, so the ToastLengthFilter with 120 and
        // comment_too_long is the only one on the field.
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new ToastLengthFilter(120, R.string.comment_too_long);
        mCommentET.setFilters(filters);
        mCommentET.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The send button exists only while there is text; comment() still trims and
                // rejects whitespace-only input.
                mBtnSend.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            }
        });


        mBtnSend = (Button) findViewById(R.id.send);
        mBtnSend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                comment();
            }
        });

        // When the status bar is transparent, content draws under it, so the send button is pushed
        // down by the status bar height.
        if (CoreUtils.isSupportForTransparentStatusBar()) {
            ((ViewGroup.MarginLayoutParams) mBtnSend.getLayoutParams()).topMargin += ScreenUtils.getStatusBarHeight();
        }

        setKeyboadHiddenChangedListener();

        mVolumeControllerView = (VolumeControllerView) $(R.id.vc);
        CoreUtils.addSupportForTransparentStatusBarMargin(mVolumeControllerView);

        // The toast appears only when a detail type is known, it is not "WiFi", and the network is
        // up; with no network it stays silent.
        String type = NetworkManager.getInstance().getNetworkDetailType();
        if (type != null && ! type.equals("WiFi") && NetworkManager.getInstance().isNetworkAvailable()) {
            ToastUtils.Short(R.string.netstate_mobile);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_feed;
    }

    @Override
    public void onBackPressed() {
        // An open gift box swallows the back press; only when nothing intercepts does the activity
        // save state and finish.
        if (!interceptBackPressed())
            doBackPressed();
    }

    private void doBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof BaseVideoFragment) {
            ((BaseVideoFragment) fragment).saveListAndPosition();
            // The result code 1006 is set only after a BaseVideoFragment has saved its items and
            // position.
            setResult(1006);
        }
        finish();
    }

    /**
     * Returns null when the container is empty or holds neither fragment type.
     */
    private FeedFragment getCurrentFeedFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment != null) {
            if (fragment instanceof BaseArticleFragment) {
                return ((BaseArticleFragment) fragment).getCurrentFeedFragment();
            } else if (fragment instanceof FeedFragment)
                return (FeedFragment) fragment;
        }
        return null;
    }

    private boolean interceptBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment != null) {
            if (fragment instanceof BaseArticleFragment) {
                // For a pager, instantiateItem on the current index resolves the page fragment
                // already showing rather than the pager fragment itself.
                fragment = (Fragment) ((BaseArticleFragment) fragment).mAdapter.instantiateItem(((BaseArticleFragment) fragment).mViewPager, ((BaseArticleFragment) fragment).getCurrentItem());
            }

            if ((fragment instanceof FeedFragment) && ((FeedFragment) fragment).interceptIfShowingGift()) {
                return true;
            }


        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Swipe-to-close applies only when another activity lies beneath this one; the transparent
        // window lets that activity show through during the slide.
        if (!isTaskRoot()) {
            getWindow().setBackgroundDrawableResource(R.color.transparent);
            Slidr.attach(this, AppUtils.getSlidrConfigBuilder().edge(true).listener(new SlidrListener() {
                @Override
                public void onSlideStateChanged(int state) {
                    // Any change of slide state hides the gift box so it does not travel with the
                    // sliding page.
                    FeedFragment feedFragment = getCurrentFeedFragment();
                    if (feedFragment != null) {
                        feedFragment.hideGiftBox();
                    }
                }

                @Override
                public void onSlideChange(float percent) {
                }

                @Override
                public void onSlideOpened() {
                }

                @Override
                public void onSlideClosed() {
                    // A completed slide goes through onBackPressed, so gift interception and the
                    // save-and-result step run just as for the back key.
                    onBackPressed();
                }
            }).build());
        }
    }

    @Override
    protected void onDestroy() {
        // Image memory caches are dropped before the activity is destroyed, freeing decoded frames
        // from the feed.
        Fresco.getImagePipeline().clearMemoryCaches();
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        switch (keyCode) {
            // Volume keys are consumed here so the system volume panel does not appear; the
            // in-layout VolumeControllerView shows the level instead.
            case KeyEvent.KEYCODE_VOLUME_UP:
                ajustVolume(1);
                ret = true;
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                ajustVolume(-1);
                ret = true;
                break;
            default:
                ret = super.onKeyDown(keyCode, event);
                break;
        }
        return ret;
    }

    private void ajustVolume(int direction) {
        // The direction 1 or -1 matches AudioManager's raise and lower constants, and flags 0
        // suppress system UI; the view then reads the new level back from VolumeManager.
        VolumeManager.getAudioManager().adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, 0);
        mVolumeControllerView.setVolume(VolumeManager.getInstance().getCurrentVolume(), VolumeManager.getInstance().getMaxVolume(), direction);
    }

    @Override
    protected boolean isNeedSystemBarTintEnable() {
        return false;
    }

    protected int getStatusBarColor() {
        return R.color.transparent;
    }

    public void setCommentLayoutVisibility(int visibility) {
        mCommentLayout.setVisibility(visibility);
    }

    /**
     * Posts the typed text as a comment on the video of the current page and mirrors the server's
     * counts back into that page.
     */
    private void comment() {
        if (!UserManager.getInstance().isLogin()) {
            AppUtils.toLogin(getActivity());
            return;
        }

        FeedFragment currentFragment = getCurrentFeedFragment();
        final Video video = currentFragment != null ? currentFragment.getArticle() : null;
        // With no page or a video id of 0 or less there is nothing to comment on, so only the
        // keyboard is closed.
        if (video == null || video.id <= 0) {
            KeyboardUtils.hideSoftInput(getActivity());
            return;
        }

        final String content = mCommentET.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            showSnackbar(getString(R.string.comment_empty), getString(R.string.comment_ok));
            KeyboardUtils.hideSoftInput(getActivity());
            return;
        }

        // The send button stays unclickable until onFinished, which blocks duplicate posts while a
        // request is in flight.
        mBtnSend.setClickable(false);
        String url = String.format(ApiUrls.COMMENT, video.id);
        RequestManager.getInstance().post(url, new ResponseCallback() {

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("content", content);
                // ref_id and reply_to of 0 mark a top-level comment rather than a reply.
                params.put("ref_id", String.valueOf(0));
                params.put("reply_to", String.valueOf(0));
                return params;
            }

            @Override
            public void onSuccess(BaseResponse res) {
                ToastUtils.Short(R.string.comment_success);
                mCommentET.setText("");
                KeyboardUtils.hideSoftInput(getActivity());

                // Counts come from the response, not from local increments, so the page shows the
                // server's totals.
                video.vote_count = res.getSimpleDataInt("vote_count");
                video.comment_count = res.getSimpleDataInt("comment_count");
                if (currentFragment != null) {
                    currentFragment.updateVoteAndCommentCount(video);
                }
            }

            @Override
            public void onFailed(int errCode, String errStr) {
                showSnackbar(getString(R.string.comment_fail) + ": " + errStr, getString(R.string.comment_fail_confirm));
            }

            @Override
            public void onFinished() {
                mBtnSend.setClickable(true);
            }
        }, "comment", true);

        // The keyboard closes as soon as the request is sent; the success path closes it again
        // after clearing the text.
        KeyboardUtils.hideSoftInput(getActivity());
    }

    /**
     * The bottom margin is the keyboard height minus the resting gap; for example, with a gap of
     * 120 and a reading of 920, the bar is lifted by 800.
     */
    private void onKeyboadHiddenChanged(int height, boolean isHide) {
        ViewGroup.MarginLayoutParams mp = (FrameLayout.LayoutParams) mCommentLayout.getLayoutParams();
        mp.bottomMargin = height - mNavigationHideHeight;
        mCommentLayout.setLayoutParams(mp);

        FeedFragment currentFragment = getCurrentFeedFragment();
        if (currentFragment != null) {
            // The page's action layout is shown only while the keyboard is hidden, so it does not
            // crowd the comment bar.
            currentFragment.setActionLayoutVisible(isHide);
        }
    }

    private void setKeyboadHiddenChangedListener() {
        // The listener is registered only on API 19 and later; on older versions the bar never
        // moves.
        if (DeviceUtils.getSystemSDKInt() <= Build.VERSION_CODES.JELLY_BEAN_MR2) return;

        final View decorView = getActivity().getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            // Starts at -1 so that the first layout pass always reports, because a real height is
            // never negative.
            private int previousKeyboardHeight = -1;

            @Override
            public void onGlobalLayout() {
                Rect visibleFrame = new Rect();
                decorView.getWindowVisibleDisplayFrame(visibleFrame);
                int height = visibleFrame.bottom;
                int deltaHeight = decorView.getHeight() - height;
                if (previousKeyboardHeight != deltaHeight) {
                    // Visible height over window height decides the state; for example, with a
                    // window of 1920 and a visible frame from 0 to 1800, the rate is 0.94 and the
                    // keyboard counts as hidden, while a frame ending at 1000 gives 0.52 and
                    // counts as shown.
                    double rate = (double) (height - visibleFrame.top) / decorView.getHeight();
                    boolean isHide = rate > 0.8;

                    // The gap is recorded only while the keyboard is hidden, so later keyboard
                    // heights are measured relative to it.
                    if (isHide) mNavigationHideHeight = deltaHeight;

                    onKeyboadHiddenChanged(deltaHeight, isHide);
                    Logger.e(TAG, "live comment keyboard height " + deltaHeight + "，hide " + isHide);
                }
                // Recorded on every pass so that only changes in height trigger a callback.
                previousKeyboardHeight = deltaHeight;
            }
        });
    }

    /**
     * Swipe refresh is passed on only when a pager fragment is in the container; otherwise the
     * call does nothing.
     */
    public void setSwipeRefreshLayoutEnable(boolean enabled) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof BaseArticleFragment) {
            ((BaseArticleFragment) fragment).setSwipeRefreshLayoutEnable(enabled);
        }
    }
}

/*
 * Shows one video page with its playback, buffering ring, vote, comment, follow, share and gift
 * actions, and sends the matching server requests. onCreate reads the Video and position from the
 * arguments, onActivityCreated wires the player callbacks and fetches full details when fields are
 * missing, and initData copies the model into the views. Playback is started or stopped from
 * onResume, onPause, onHiddenChanged, setUserVisibleHint and the fetch callback, and each start
 * goes through isVisibleToUser, so neighbour pages in a pager stay silent. Voting and following
 * update the screen before the reply arrives and correct it in the callbacks. When login is
 * needed, actionBeforeLogin remembers the action, and request code 1001 replays it. The flags
 * mUserPause, mOnPaused and mContinueAnimation are shared between the lifecycle methods, the
 * player callbacks and the animations.
 */
package qsbk.app.remix.ui.feed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

import qsbk.app.core.b.ApiUrls;
import qsbk.app.core.b.RequestManager;
import qsbk.app.core.b.ResponseCallback;
import qsbk.app.core.b.a.BaseResponse;
import qsbk.app.core.d.CoreUtils;
import qsbk.app.core.d.Logger;
import qsbk.app.core.d.PreferenceManager;
import qsbk.app.core.d.ScreenUtils;
import qsbk.app.core.d.Stopwatch;
import qsbk.app.core.d.ToastUtils;
import qsbk.app.core.d.a.FastBlur;
import qsbk.app.core.model.Gift;
import qsbk.app.core.model.User;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.ui.base.BaseFragment;
import qsbk.app.core.widget.DialogFragment;
import qsbk.app.core.widget.SimpleDialog;
import qsbk.app.live.model.LiveGift;
import qsbk.app.live.model.LiveMessage;
import qsbk.app.live.model.LiveMessageContent;
import qsbk.app.live.model.LiveUser;
import qsbk.app.live.ui.a.LiveActivityHolder;
import qsbk.app.live.widget.GiftBox;
import qsbk.app.live.widget.GiftLayout;
import qsbk.app.live.widget.LargeGiftLayout;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.a.AppUtils;
import qsbk.app.remix.a.MediaCacheUtils;
import qsbk.app.remix.a.UserManager;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.MainActivity;
import qsbk.app.remix.ui.widget.CircleProgressView;
import qsbk.app.remix.ui.widget.VideoPlayerView;

public class FeedFragment extends BaseFragment implements View.OnClickListener, GiftBox.GiftBoxListener, VideoPlayerView.OnDoubleClickListener, VideoPlayerView.OnSingleClickListener, VideoPlayerView.VideoCanPlayListener
{
    /**
     * Marks which login-gated action to replay when the login screen returns. Only ACTION_VOTE and
     * ACTION_FOLLOW make doActionAfterLogin do anything.
     */
    private static int ACTION_NONE = 0;
    private static int ACTION_VOTE = 1;
    private static int ACTION_FOLLOW = 2;
    public static final String ARTICLE = "article";
    public static final String POSITION = "position";// fragment所对应的文章在ViewPager中的位置索引
    /**
     * Passed to the share screen from onClick. The private codes below are matched in
     * onActivityResult, while login uses the literal 1001.
     */
    public static final int REQUEST_CODE_SHARE = 100;
    private static final String TAG = FeedFragment.class.getSimpleName();
    private final int REQUEST_CODE_USER_PAGE = 101;
    private final int REQUEST_CODE_COMMENT = 102;
    private final int REQUEST_CODE_PAY_ACTIVITY = 103;
    /**
     * Set by onPause and by the stop branch of onHiddenChanged. onResume restarts playback only
     * while this is true, so a resume that follows no pause does not reload the video.
     */
    private boolean mOnPaused = false;
    protected Handler mHandler = new Handler();
    /**
     * Keeps the up-slide tip animation looping. It is cleared when the blur overlay starts and set
     * again when the overlay fades out in onResume.
     */
    private boolean mContinueAnimation = true;
    /**
     * Mirrors the player's report that the user paused. While it is true, showProgressBar and the
     * progress setter do nothing, so the buffering ring stays hidden over a paused frame.
     */
    private boolean mUserPause = false;
    private int actionBeforeLogin = ACTION_NONE;
    /**
     * Alpha of the host's bottom_alpha view, saved just before the blur overlay zeroes it and
     * restored in onResume.
     */
    private float mAlpha;
    private ImageView mBlurredView;
    private LinearLayout mCommentLL;
    private TextView mCommentTV;
    private Gift mCurrentGift;
    private SimpleDraweeView mAvatar;
    private SimpleDraweeView ivDisc;
    private TextView tvDisc;
    private TextView tvTitle;
    private FrameLayout mFollowFL;
    private ImageView mFollowedIV;
    protected GiftLayout mGiftAnimLayout;
    private GiftBox mGiftBox;
    private LinearLayout mGiftLL;
    private TextView mGiftTV;
    protected LargeGiftLayout mLargeGiftAnimLayout;
    /**
     * Compared with the parent pager's current item in isVisibleToUser to tell whether this page
     * is the one on screen.
     */
    private int mPosition;
    private CircleProgressView mProgressBar;
    private ImageView mShareIV;
    private ImageView mUpSlideTipsIV;
    protected Video mVideo;
    protected VideoPlayerView mVideoPlayerView;
    private ImageView mVoteIV;
    private LinearLayout mVoteLL;
    private TextView mVoteTV;
    /**
     * Come only from the four-argument newInstance. After the first buffering end with both
     * non-null, the share screen opens once and both are cleared.
     */
    private String path,from;
    private LinearLayout mActionLayout;
    private ImageView ivRecommend;

    /**
     * Mutes the player while a call is active. Full volume comes back only on the step from
     * OFFHOOK to IDLE. initData registers it 200 ms after setup and onDestroy removes it.
     */
    private PhoneStateListener mVideoPhoneStateListener = new PhoneStateListener()
    {
        // Previous call state, so the IDLE branch can tell a finished call from a ring that was
        // never answered.
        private int mLastCallState = TelephonyManager.CALL_STATE_IDLE;

        @Override
        public void onCallStateChanged(int state, String incomingNumber)
        {
            switch (state)
            {
                case TelephonyManager.CALL_STATE_IDLE:
                    Logger.d(TAG, "live phone state 挂掉");
                    // Example: OFFHOOK sets the volume rate to 0.0, and the IDLE that follows sees
                    // last == OFFHOOK and sets 1.0. RINGING followed by IDLE leaves the volume as
                    // it was, because it was never lowered.
                    if (mLastCallState == TelephonyManager.CALL_STATE_OFFHOOK && mVideoPlayerView != null)
                    {
                        mVideoPlayerView.setVolumeRate(1.0);
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    Logger.d(TAG, "live phone state 有来电");
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Logger.d(TAG, "live phone state 通话中");
                    if (mVideoPlayerView != null)
                    {
                        mVideoPlayerView.setVolumeRate(0.0);
                    }
                    break;
                default:
                    break;
            }
            // Stored after the switch, so the next callback compares against the state handled
            // just now.
            mLastCallState = state;
            super.onCallStateChanged(state, incomingNumber);
        }
    };


    /**
     * Replays the remembered action. Both toVote and requestFollow check login again and reset
     * actionBeforeLogin to ACTION_NONE on their logged-in path.
     */
    private void doActionAfterLogin()
    {
        if (actionBeforeLogin == ACTION_VOTE)
        {
            toVote();
        }
        else if (actionBeforeLogin == ACTION_FOLLOW)
        {
            requestFollow();
        }
    }

    /**
     * Unlike setFollowActionView, this never shows the follow button. It only decides the followed
     * mark: the mark is visible when the author exists, is not the current user, and is already
     * followed.
     */
    private void hideFollowActionView()
    {
        mFollowFL.setVisibility(View.GONE);
        if (mVideo.author == null || mVideo.author.isMe())
        {
            mFollowedIV.setVisibility(View.GONE);
        }
        else
        {
            mFollowedIV.setVisibility(mVideo.author.isFollow() ? View.VISIBLE : View.GONE);
        }
    }

    private void hideProgressBar()
    {
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Runs once from onActivityCreated. The player gets this fragment for taps and an anonymous
     * listener that drives the buffering ring. The action views share onClick.
     */
    private void initListener()
    {
        mVideoPlayerView.setOnSingleClickListener(this);
        mVideoPlayerView.setOnDoubleClickListener(this);
        mVideoPlayerView.setOnProgressUpdateListener(new VideoPlayerView.OnProgressUpdateListener()
        {

            // Only moves the ring forward. Example: the ring is at 10 and an update brings 7, so
            // the update is ignored. An update of 0 is raised to 2 and applied only if the ring is
            // still below 2.
            private void setProgress(int progress)
            {
                if (!mUserPause)
                {
                    if (progress < 2)
                    {
                        progress = 2;//progress小于2的时候设置为2
                    }

                    if (progress > mProgressBar.getProgress())
                    {
                        mProgressBar.setProgress(progress);
                    }
                }
            }

            @Override
            public void hideProgress()
            {
                hideProgressBar();
            }

            @Override
            public void onBufferingEnd()
            {
                hideProgressBar();

                Logger.d(TAG, "onBufferingEnd progressView is GONE");
                // The tip animation starts each time buffering ends, under the preference check
                // inside showUpSlideTips.
                showUpSlideTips();
                if (from != null)
                {
                    if (path != null)
                    {
                        // This overload takes the from and path strings from the arguments.
                        // Nulling both right after means later buffering ends do not reopen the
                        // share screen.
                        AppUtils.toShareVideo(getActivity(), mVideo,from,path);
                        from=path=null;
                    }
                }
            }

            @Override
            public void onBufferingStart(int milliseconds, int bufferPercentage)
            {
                showProgressBar();
                Logger.d(TAG, "onBufferingStart progressView is VISIBLE");
            }

            @Override
            public void onCompletion()
            {
                hideProgressBar();
            }

            @Override
            public void onProgressUpdate(int milliseconds, int duration)
            {
                // The ring is forced visible near the very start, at 5 ms or less. While it is
                // visible, it follows the position only until the player reports it is playing,
                // and then it hides. Example: an update of 3/15000 before playback starts shows
                // the ring and sets it to 3. A later update while playing hides it.
                if (milliseconds < duration)
                {
                    if (milliseconds <= 5)
                    {
                        showProgressBar();
                    }
                    if (mProgressBar.getVisibility() == View.VISIBLE)
                    {
                        if (!mVideoPlayerView.isVideoPlaying())
                        {
                            setProgress(milliseconds);
                        }
                        else
                        {
                            hideProgressBar();
                        }
                    }
                }
                else
                {
                    // A position at or past the duration hides the ring.
                    hideProgressBar();
                }
                Logger.d(TAG, "onProgressUpdate " + milliseconds + "/" + duration + ", progressView is " + (mProgressBar.getVisibility() == View.VISIBLE ? "VISIBLE" : "GONE"));
            }

            @Override
            public void onUserPause(boolean isUserPause)
            {
                // A user pause hides the ring and calls setFollowActionView, which can show the
                // follow button for an unfollowed author.
                mUserPause = isUserPause;
                if (isUserPause)
                {
                    hideProgressBar();
                    setFollowActionView();
                }
            }
        });//进度条显示
        ivDisc.setOnClickListener(this);
        mAvatar.setOnClickListener(this);
        mCommentLL.setOnClickListener(this);
        mVoteLL.setOnClickListener(this);
        mShareIV.setOnClickListener(this);
        mFollowFL.setOnClickListener(this);
        // A long press on the disc opens the music battle screen only when song data exists.
        // Returning false leaves the long press unconsumed.
        ivDisc.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                if (mVideo != null && mVideo.song_data != null)
                {
                    AppUtils.toMusicBattle(getActivity(), mVideo.song_data);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * The gate for all playback. It requires a video and a visible, resumed fragment. With no
     * parent fragment, which is the standalone host, that is enough. With a parent, the parent
     * must be a BaseArticleFragment that is shown and resumed, the user-visible hint must be true,
     * and the parent's current item must equal mPosition. Example: if the parent is on item 3, the
     * page with mPosition 3 passes and the preloaded page at 4 fails. A parent of any other type
     * always fails.
     */
    private boolean isVisibleToUser()
    {
        Fragment parentFragment = getParentFragment();
        return mVideo != null &&
                (isVisible() && isResumed()) &&
                ((getUserVisibleHint() && parentFragment != null && !parentFragment.isHidden() && parentFragment.isResumed()
                        && (parentFragment instanceof BaseArticleFragment)
                        && ((BaseArticleFragment) parentFragment).getCurrentItem() == mPosition)
                        || parentFragment == null);
    }

    /**
     * Fetches only for a non-negative id when any of the cover, video url, share, song data,
     * author or author name is missing. onPreExecute sets the ring to 2 and shows it, and
     * onFinished hides it again.
     */
    private void loadDataIfNeed()
    {
        if (mVideo.id >= 0 && (TextUtils.isEmpty(mVideo.pic_url) || TextUtils.isEmpty(mVideo.getVideoUrl()) || mVideo.share == null || mVideo.song_data == null ||
                mVideo.author == null || TextUtils.isEmpty(mVideo.author.name)))
        {
            String url = String.format(ApiUrls.VIDEO_DETAIL, mVideo.id);
            RequestManager.getInstance().get(url, new ResponseCallback()
            {
                @Override
                public Map<String, String> getParams()
                {
                    return new HashMap<>();
                }

                @Override
                public void onFailed(int errCode, String message)
                {
                    // Error -303 closes the host activity only when this fragment is not inside a
                    // parent fragment. Inside a pager the page simply stays as it was.
                    if (errCode == -303 && getParentFragment() == null && getActivity() != null && !getActivity().isFinishing())
                    {
                        getActivity().finish();
                    }
                }

                @Override
                public void onFinished()
                {
                    hideProgressBar();
                }

                @Override
                public void onPreExecute()
                {
                    mProgressBar.setProgress(2);
                    showProgressBar();
                }

                @Override
                public void onSuccess(BaseResponse result)
                {
                    // A non-null reply replaces mVideo entirely, refills the views through
                    // initData and gives the player the new content. Playback starts only if the
                    // page is on screen, so neighbour pages just get their content.
                    Video video = result.getResponse("feed", new TypeToken<Video>()
                    {
                    });
                    if (null != video)
                    {
                        mVideo = video;
                        initData();

                        mVideoPlayerView.setViewContent(mVideo);
                        if (isVisibleToUser())
                        {
                            mVideoPlayerView.setVideoPath(mVideo.getVideoUrl());
                        }
                    }
                    else
                    {
                        ToastUtils.Short(R.string.feed_load_music_fail);
                    }
                }
            });
        }
    }

    /**
     * The Video goes into the arguments as a Serializable, and onCreate reads it back. The
     * overload below also stores from and path for the one-time share after the first buffering.
     */
    public static FeedFragment newInstance(Video article, int position)
    {
        Bundle args = new Bundle();
        args.putSerializable(ARTICLE, article);
        args.putInt(POSITION, position);
        FeedFragment fragment = new FeedFragment();
        fragment.setArguments(args);
        return fragment;
    }public static FeedFragment newInstance(Video article, int position,String from,String path)
{
    Bundle args = new Bundle();
    args.putSerializable(ARTICLE, article);
    // These keys, "from" and "path", are the ones onCreate reads back.
    args.putInt(POSITION, position);args.putString("from", from);
    args.putString("path", path);
    FeedFragment fragment = new FeedFragment();
    fragment.setArguments(args);
    return fragment;
}

    /**
     * When logged out, the action is remembered and login opens with 1001. When logged in, the
     * followed mark shows at once. onFinished then redraws both views from is_follow, so a failed
     * request falls back to the unfollowed button. On success is_follow is flipped, not set to
     * true, and the cache is updated. The parameters come from the author's origin and origin id.
     */
    private void requestFollow()
    {
        if (!AppUtils.isLogin())
        {
            actionBeforeLogin = ACTION_FOLLOW;
            AppUtils.toLogin(getActivity(), 1001);
        }
        else
        {
            actionBeforeLogin = ACTION_NONE;
            mFollowedIV.setVisibility(View.VISIBLE);
            mFollowFL.setVisibility(View.GONE);
            String url = ApiUrls.USER_FOLLOW_NEW;
            RequestManager.getInstance().post(url, new ResponseCallback()
            {
                @Override
                public Map<String, String> getParams()
                {
                    Map<String, String> params = new HashMap<>();
                    params.put("f_source", mVideo.author.getOrigin() + "");
                    params.put("f_uid", mVideo.author.getOriginId() + "");
                    return params;
                }

                @Override
                public void onFailed(int errCode, String message)
                {
                    ToastUtils.Short(message);
                }

                @Override
                public void onFinished()
                {
                    setFollowActionView();
                }

                @Override
                public void onSuccess(BaseResponse result)
                {
                    mVideo.author.is_follow = !mVideo.author.is_follow;
                    AppController.getInstance().updateFollowCache(mVideo.author);
                }
            }, "request_follow", true);
        }
    }

    /**
     * Only a BaseVideoDetailActivity host has a comment bar. In the hot tab the tab bar, its strip
     * and the shoot button lie over the page's bottom instead and follow the same way, so that the
     * gift box's send row is free. Under any other host this does nothing.
     */
    private void setCommentLayoutVisibility(int visibility)
    {
        FragmentActivity context = getActivity();
        if (context instanceof BaseVideoDetailActivity)
        {
            ((BaseVideoDetailActivity) context).setCommentLayoutVisibility(visibility);
        }
        else if (context instanceof MainActivity)
        {
            context.findViewById(android.R.id.tabhost).setVisibility(visibility);
            context.findViewById(R.id.bottom_alpha).setVisibility(visibility);
            context.findViewById(R.id.btn_record).setVisibility(visibility);
        }
    }

    /**
     * Three cases. With no author or the author being the current user, both views are hidden.
     * With a followed author, only the mark shows. With an unfollowed author, only the button
     * shows. Under a UserVideoFragment parent the unfollowed case leaves both views as they were.
     */
    private void setFollowActionView()
    {
        if (mVideo.author == null || mVideo.author.isMe())
        {
            mFollowFL.setVisibility(View.GONE);
            mFollowedIV.setVisibility(View.GONE);
        }
        else if (mVideo.author.isFollow())
        {
            mFollowFL.setVisibility(View.GONE);
            mFollowedIV.setVisibility(View.VISIBLE);
        }
        else
        {
            if (!(getParentFragment() instanceof UserVideoFragment))
            {
                mFollowFL.setVisibility(View.VISIBLE);
                mFollowedIV.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only a BaseVideoDetailActivity host receives this. Under other hosts it does nothing.
     */
    private void setSwipeRefreshLayoutEnable(boolean enable)
    {
        FragmentActivity context = getActivity();
        if (context instanceof BaseVideoDetailActivity)
        {
            ((BaseVideoDetailActivity) context).setSwipeRefreshLayoutEnable(enable);
        }
    }

    /**
     * Takes the current frame, blurs it with radius 6 into mBlurredView, recycles the frame and
     * fades the overlay in over 300 ms. The task is posted 120 ms later whether or not a frame was
     * available or memory ran out. Example: a comment tap pauses the video, shows the blur, and
     * opens the comment screen 120 ms later.
     */
    private void showBlurView(final Runnable task)
    {
        try
        {
            Stopwatch timer = new Stopwatch();
            Bitmap bitmap = mVideoPlayerView.getCurrentPlayFrame();
            if (null != bitmap)
            {
                Bitmap blurBitmap = FastBlur.fastblur(getActivity(), bitmap, 6);//这个是给模糊背景Bitmap的
                mBlurredView.setImageBitmap(blurBitmap);

                if (!bitmap.isRecycled())
                {
                    bitmap.recycle();//这个是Video自带的Bitmap，需要回收
                }

                final AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                anim.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationEnd(Animation animation)
                    {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {

                    }

                    @Override
                    public void onAnimationStart(Animation animation)
                    {
                        mBlurredView.setVisibility(View.VISIBLE);
                        // Clearing this stops the tip loop from rescheduling itself in its
                        // onAnimationEnd.
                        mContinueAnimation = false;
                        mUpSlideTipsIV.clearAnimation();
                        mUpSlideTipsIV.setVisibility(View.GONE);
                        if (getActivity() instanceof MainActivity)
                        {
                            // Saved before it is zeroed, so onResume can restore the host's
                            // original value rather than assume 1.
                            mAlpha = getActivity().findViewById(R.id.bottom_alpha).getAlpha();
                            try
                            {
                                getActivity().findViewById(R.id.bottom_alpha).setAlpha(0.f);
                                getActivity().findViewById(android.R.id.tabhost).setAlpha(0.f);
                            }
                            catch (Exception e)
                            {
                                // 防止出现异常
                                e.printStackTrace();
                            }

                        }
                        else
                        {
                            try
                            {
                                getActivity().findViewById(R.id.iv_up).setAlpha(0.f);
                                getActivity().findViewById(R.id.iv_back).setAlpha(0.f);
                            }
                            catch (Exception e)
                            {
                                // 防止出现异常
                                e.printStackTrace();
                            }

                        }
                    }
                });
                anim.setDuration(300);
                mBlurredView.startAnimation(anim);
                Logger.d(TAG, "blur cost " + timer.getDelta());
            }
        }
        catch(OutOfMemoryError e){
            e.printStackTrace();
            System.gc();
        }
        mHandler.postDelayed(task, 120);
    }

    /**
     * showGiftBox and hideGiftBox must stay in step. Each one flips the same four things: the box,
     * the action row, the comment bar (in the hot tab the tab bar) and pull-to-refresh.
     */
    private void showGiftBox()
    {
        mGiftBox.setVisibility(View.VISIBLE);
        mActionLayout.setVisibility(View.GONE);
        setCommentLayoutVisibility(View.GONE);
        setSwipeRefreshLayoutEnable(false);
    }

    /**
     * Does nothing while the user has paused, and shows the ring only if it is not already
     * visible.
     */
    private void showProgressBar()
    {
        if (!mUserPause && mProgressBar.getVisibility() != View.VISIBLE)
        {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The positive button opens the pay screen. On return, onActivityResult refreshes the gift box
     * balance under REQUEST_CODE_PAY_ACTIVITY.
     */
    private void showToPayDialog()
    {
        SimpleDialog.Builder alerBuilder = new SimpleDialog.Builder(R.style.SimpleDialog)
        {
            @Override
            public void onNegativeActionClicked(DialogFragment fragment)
            {
                super.onNegativeActionClicked(fragment);
            }

            @Override
            public void onPositiveActionClicked(DialogFragment fragment)
            {
                super.onPositiveActionClicked(fragment);
                toPayActivity();
            }
        };
        alerBuilder.message(getString(R.string.live_balance_not_sufficient_hint)).positiveAction(getString(R.string.live_charge)).negativeAction(getString(R.string.setting_cancel));
        CoreUtils.showDialogFragment((BaseActivity) getActivity(), alerBuilder);
    }

    /**
     * Runs only inside a parent fragment, keyed by the parent's tag plus "_show_up_slide_tips",
     * which defaults to true. Each round fades the tip out while it rises 25 dp over 1000 ms, then
     * waits 600 ms and repeats while mContinueAnimation holds.
     */
    private void showUpSlideTips()
    {
        boolean shouldShow = false;
        Fragment fragment = getParentFragment();
        if (fragment != null)
        {
            String tag = fragment.getTag();
            shouldShow = PreferenceManager.instance().getBoolean(tag + "_show_up_slide_tips", true);
        }

        if (shouldShow)
        {
            AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
            Animation translateAnimation = new TranslateAnimation(0, 0, 0, -ScreenUtils.dp2Px(25));
            AnimationSet animationSet = new AnimationSet(true);
            animationSet.addAnimation(alphaAnimation);
            animationSet.addAnimation(translateAnimation);
            animationSet.setDuration(1000);
            animationSet.setInterpolator(new DecelerateInterpolator());
            animationSet.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                    mUpSlideTipsIV.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {

                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    mUpSlideTipsIV.setVisibility(View.GONE);
                    if (mContinueAnimation)
                    {
                        mHandler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                showUpSlideTips();
                            }
                        }, 600);
                    }
                }
            });
            mUpSlideTipsIV.startAnimation(animationSet);
        }
    }

    /**
     * Ignores rapid repeat taps and sends logged-out users to login. It needs a chosen gift. If
     * the balance is below the gift's pr, the top-up dialog opens; for example, a balance of 5
     * against a pr of 10 shows it. An unselected gift does nothing. Otherwise a LiveMessage with
     * the current user's identity is built and only fed to the on-screen animation layouts here.
     */
    @Override
    public void doSendGift()
    {
        if (!CoreUtils.isFastDoubleClick())
        {
            if (!AppUtils.isLogin())
            {
                AppUtils.toLogin(getActivity(), 1001);
            }
            else if (mCurrentGift != null)
            {
                if (CoreUtils.getInstance().getUserInfoProvider().getBalance() < mCurrentGift.pr)
                {
                    showToPayDialog();
                }
                else
                {
                    if (mCurrentGift.selected)
                    {
                        LiveMessage giftMsg = new LiveMessage();
                        giftMsg.p = 6;
                        giftMsg.m = new LiveMessageContent();
                        giftMsg.m.m = "送了一个$";
                        User user = UserManager.getInstance().getUser();
                        giftMsg.m.u = new LiveUser();
                        giftMsg.m.u.or = (int) user.getOrigin();
                        giftMsg.m.u.i = user.getOriginId();
                        giftMsg.m.u.av = user.headurl;
                        giftMsg.m.u.n = user.name;
                        giftMsg.m.c = 1;
                        giftMsg.m.g = new LiveGift();
                        giftMsg.m.g.i = mCurrentGift.gd;
                        giftMsg.m.g.n = mCurrentGift.gn;
                        giftMsg.m.g.m = mCurrentGift.ig;
                        // Gifts that the large layout supports play there, and all others play in
                        // the regular layout.
                        if (mLargeGiftAnimLayout.isSupport(giftMsg.getGiftId()))
                        {
                            mLargeGiftAnimLayout.addGift(giftMsg);
                        }
                        else
                        {
                            mGiftAnimLayout.addGift(giftMsg);
                        }
                        // Closing the box after a send restores the action row, the host bar and
                        // pull-to-refresh.
                        hideGiftBox();
                    }
                }
            }
        }
    }

    /**
     * A double tap goes through toVote, so on an already voted video it removes the vote.
     */
    @Override
    public void doubleClick()
    {
        toVote();
    }

    public Video getArticle()
    {
        return mVideo;
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.fragment_feed;
    }

    /**
     * Besides its pair showGiftBox, this is also called from interceptIfShowingGift and after a
     * gift is sent.
     */
    protected void hideGiftBox()
    {
        mGiftBox.setVisibility(View.GONE);
        mActionLayout.setVisibility(View.VISIBLE);
        setCommentLayoutVisibility(View.VISIBLE);
        setSwipeRefreshLayoutEnable(true);
    }

    /**
     * Fills the disc, music label, title, avatar, recommend mark, counts, vote state and followed
     * mark from mVideo. An empty content hides the title. It runs again each time a detail fetch
     * succeeds.
     */
    @Override
    protected void initData()
    {
        AppUtils.loadMusic(ivDisc,mVideo.song_data);
        tvDisc.setText(mVideo.getMusicNameAndAuthor());
        if (TextUtils.isEmpty(mVideo.content)){
            tvTitle.setVisibility(View.GONE);
        }else {
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(mVideo.content);
        }
        AppUtils.loadAvatar(mAvatar, mVideo.getAuthorAvatar());
        ivRecommend.setVisibility(mVideo.recommend_flag ==0 ? View.GONE : View.VISIBLE);
        updateVoteAndCommentCount();
        mVoteIV.setSelected(mVideo.voted);
        hideFollowActionView();
        // When CoreUtils reports a live session, LiveActivityHolder.setStopLive is called.
        if (CoreUtils.getInstance().isLiving())
        {
            LiveActivityHolder.setStopLive();
        }
        // Waits 200 ms and registers the call listener only if this page is on screen then, so
        // off-screen pages never register.
        mHandler.postDelayed(new Runnable()
        {
            public void run()
            {
                if (isVisibleToUser())
                {
                    TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                    if (telephonyManager != null)
                    {
                        telephonyManager.listen(mVideoPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                    }
                }
            }
        }, 200);
    }

    /**
     * Looks up the views. The regular gift layout hides gift counts, and the gift box is
     * initialized with this fragment as its listener.
     */
    @Override
    protected void initView()
    {
        mVideoPlayerView = (VideoPlayerView) findViewById(R.id.video_detail);
        ivDisc= (SimpleDraweeView) findViewById(R.id.iv_disc);
        tvDisc= (TextView) findViewById(R.id.tv_disc);
        tvTitle= (TextView) findViewById(R.id.tv_title);
        mAvatar = (SimpleDraweeView) findViewById(R.id.avatar);
        ivRecommend = (ImageView) findViewById(R.id.iv_recommend);
        mVoteLL = (LinearLayout) findViewById(R.id.ll_vote);
        mVoteIV = (ImageView) findViewById(R.id.iv_vote);
        mVoteTV = (TextView) findViewById(R.id.tv_vote);
        mCommentLL = (LinearLayout) findViewById(R.id.ll_comment);
        mCommentTV = (TextView) findViewById(R.id.tv_comment);
        mShareIV = (ImageView) findViewById(R.id.iv_share);
        mFollowFL = (FrameLayout) findViewById(R.id.fl_follow);
        mFollowedIV = (ImageView) findViewById(R.id.iv_followed);
        mProgressBar = (CircleProgressView) findViewById(R.id.progress_view);
        mBlurredView = (ImageView) findViewById(R.id.blurred_view);
        mUpSlideTipsIV = (ImageView) findViewById(R.id.tips_up_slide);
        //动态计算某些需要设置paddingTop的view
        CoreUtils.addSupportForTransparentStatusBar(findViewById(R.id.dynamic_adjust_position_contain));
        mActionLayout = (LinearLayout) findViewById(R.id.ll_action);
        mLargeGiftAnimLayout = (LargeGiftLayout) $(R.id.large_gift_anim);
        mGiftAnimLayout = (GiftLayout) $(R.id.gift_anim);
        mGiftAnimLayout.hideGiftCount(true);
        mGiftBox = (GiftBox) $(R.id.gift_box);
        mGiftBox.initGiftView();
        mGiftBox.setGiftBoxListener(this);
        mGiftTV = (TextView) $(R.id.tv_gift);
        mGiftLL = (LinearLayout) $(R.id.ll_gift);
        mGiftLL.setOnClickListener(this);
    }

    /**
     * Returns true only when it actually closed the gift box, which lets singleClick report the
     * tap as handled.
     */
    public boolean interceptIfShowingGift()
    {
        boolean isShowing = false;
        if (mGiftBox != null && mGiftBox.getVisibility() == View.VISIBLE)
        {
            hideGiftBox();
            isShowing = true;
        }
        return isShowing;
    }

    /**
     * Asked by the player before it plays, so it uses the same visibility gate as the lifecycle
     * methods.
     */
    @Override
    public boolean isVideoCanPlay()
    {
        return isVisibleToUser();
    }

    /**
     * The order is listeners, then a detail fetch if needed, then the player content. With no
     * parent fragment, the video path is set 50 ms later without the isVisibleToUser check.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        Logger.d(TAG, "onActivityCreated , " + this);
        super.onActivityCreated(savedInstanceState);
        initListener();
        loadDataIfNeed();
        if (mVideoPlayerView != null && mVideo != null)
        {
            mVideoPlayerView.setViewContent(mVideo);
            mVideoPlayerView.setVideoCanPlayListener(this);
        }

        if (getParentFragment() == null)
        {
            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (mVideoPlayerView != null && mVideo != null)
                    {
                        mVideoPlayerView.setVideoPath(mVideo.getVideoUrl());
                    }
                }
            }, 50);
        }
    }

    /**
     * The comment screen sends back both counts, the user page sends back the follow flag, and
     * login with 1001 replays the pending action. Returning from the pay screen refreshes the
     * balance whatever the result code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == REQUEST_CODE_COMMENT && resultCode == FragmentActivity.RESULT_OK)
        {
            // Missing extras read as 0 for both counts.
            mVideo.comment_count = intent.getIntExtra("commentCount", 0);
            mVideo.vote_count = intent.getIntExtra("voteCount", 0);
            updateVoteAndCommentCount();
        }
        else if (requestCode == REQUEST_CODE_USER_PAGE && resultCode == FragmentActivity.RESULT_OK)
        {
            // Without the extra, the current flag is kept.
            mVideo.author.is_follow = intent.getBooleanExtra("is_follow", mVideo.author.is_follow);
            hideFollowActionView();
        }
        else if (requestCode == 1001 && resultCode == FragmentActivity.RESULT_OK)
        {
            doActionAfterLogin();
        }
        else if (requestCode == REQUEST_CODE_PAY_ACTIVITY)
        {
            mGiftBox.setBalanceView(CoreUtils.getInstance().getUserInfoProvider().getBalance());
        }

    }

    /**
     * If share, song data or author is missing, the tap only starts a detail fetch and is dropped.
     * Example: tapping the avatar before details arrive opens nothing. loadDataIfNeed still
     * requires a non-negative id.
     */
    @Override
    public void onClick(View v)
    {
        if (mVideo.share == null || mVideo.song_data == null || mVideo.author == null)
        {
            loadDataIfNeed();
            return;
        }
        switch (v.getId())
        {
            case R.id.iv_disc:
                AppUtils.toMusicDetail(getActivity(),mVideo.song_data);
                break;
            case R.id.fl_follow:
                requestFollow();
                break;

            case R.id.avatar:
                AppUtils.toUserPage(getActivity(), mVideo.author, REQUEST_CODE_USER_PAGE);
                break;
            case R.id.ll_vote:
                toVote();
                break;
            case R.id.ll_gift:
                showGiftBox();
                break;
            case R.id.ll_comment:
                if (AppUtils.isFastDoubleClick())
                {
                    return;
                }
                // Playback pauses before the overlay and comment screen, and the fragment's resume
                // path restarts it later.
                mVideoPlayerView.pause(false);
                showBlurView(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        AppUtils.toVideoComment(getActivity(), mVideo, REQUEST_CODE_COMMENT);
                    }
                });

                break;
            case R.id.iv_share:
                if (AppUtils.isFastDoubleClick())
                {
                    return;
                }
                mVideoPlayerView.pause(false);

                // Passes the local cache path derived from the video url.
                AppUtils.toShareVideo(getActivity(), mVideo, MediaCacheUtils.getLocalVideoFilePath(mVideo.getVideoUrl()), REQUEST_CODE_SHARE);

                // Falls back to an empty User so the stats event label can still be built when
                // nobody is logged in.
                User user = CoreUtils.getInstance().getUserInfoProvider().getUser();
                if (user == null)
                {
                    user = new User();
                }
                com.qiushibaike.statsdk.i.onEvent(getActivity(), "share_video", Long.toString(mVideo.id), "", "button", "" + user.getOrigin() + "_" + user.getOriginId());
                break;
        }
    }

    /**
     * Without arguments, mVideo stays null and isVisibleToUser always fails.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null)
        {
            mVideo = (Video) args.getSerializable(ARTICLE);
            mPosition = args.getInt(POSITION, 0);
            from = args.getString("from");
            path = args.getString("path");
        }
    }

    /**
     * Unregisters the call listener and releases the player and all three gift components.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Logger.d(TAG, "onDestroy , " + this);
        TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            telephonyManager.listen(mVideoPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        mVideoPlayerView.release();
        mGiftBox.releaseResource();
        mGiftAnimLayout.releaseResource();
        mLargeGiftAnimLayout.releaseResource();
    }

    @Override
    public void onGiftItemClick(Gift giftItem)
    {
        mCurrentGift = giftItem;
    }

    /**
     * Example: the page is hidden while playing. mOnPaused is false and a path is set, so it stops
     * and marks itself paused. When shown again, mOnPaused is true, so it restarts if visible and
     * stops if not.
     */
    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        Logger.d(TAG, "onHiddenChanged " + hidden + ", " + this);
        if (mVideoPlayerView != null)
        {
            if ((!mOnPaused && mVideoPlayerView.hasSetVideoPath()) || !isVisibleToUser())
            {
                mOnPaused = true;
                mVideoPlayerView.stop();
            }
            else
            {
                mOnPaused = false;
                mVideoPlayerView.setVideoPath(mVideo.getVideoUrl());
            }
        }
    }

    /**
     * Always stops playback and sets the flag that onResume checks before restarting.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        Logger.d(TAG, "onPause , " + this);
        mOnPaused = true;
        mVideoPlayerView.stop();
    }

    /**
     * Restarts only after a pause and only when on screen. A visible blur overlay, left by the
     * comment flow, fades out over 300 ms.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        Logger.d(TAG, "onResume " + isVisible() + ", " + this);
        if (mOnPaused && isVisibleToUser())
        {
            mOnPaused = false;
            mVideoPlayerView.setVideoPath(mVideo.getVideoUrl());
        }

        if (mBlurredView.getVisibility() == View.VISIBLE)//模糊背景正在显示时播放渐出动画
        {
            AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationEnd(Animation anim)
                {
                    mBlurredView.clearAnimation();
                    mBlurredView.setVisibility(View.GONE);

                    // The blurred bitmap is released only after the overlay is gone, so the fade
                    // still has an image to draw.
                    CoreUtils.releaseImageBitmap(mBlurredView);

                    // Re-enables the tip loop that the blur start switched off, then starts it
                    // again.
                    mContinueAnimation = true;
                    showUpSlideTips();

                    try
                    {
                        if (getActivity() instanceof MainActivity)
                        {
                            // The tab bar goes back to 1, while bottom_alpha gets the value saved
                            // when the blur started.
                            getActivity().findViewById(R.id.bottom_alpha).setAlpha(mAlpha);
                            getActivity().findViewById(android.R.id.tabhost).setAlpha(1.f);
                        }
                        else
                        {
                            getActivity().findViewById(R.id.iv_up).setAlpha(1.f);
                            getActivity().findViewById(R.id.iv_back).setAlpha(1.f);
                        }
                    }
                    catch (Exception e)
                    {
                        // 防止出现异常
                        e.printStackTrace();
                    }

                    // The follow views are redrawn from the model, since the author may have been
                    // followed while the page was covered.
                    setFollowActionView();
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {

                }

                @Override
                public void onAnimationStart(Animation animation)
                {
                }
            });
            anim.setDuration(300);
            mBlurredView.startAnimation(anim);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        Logger.d(TAG, "onStop , " + this);
    }

    /**
     * Null-guarded so callers may use it before initView has found the row.
     */
    public void setActionLayoutVisible(boolean visible)
    {
        if (mActionLayout != null)
        {
            mActionLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * When the views exist and the page is on screen, it plays and keeps the host bar and
     * pull-to-refresh opposite to the gift box's visibility. When off screen, it drops the gift
     * selection, stops and clears the cover. If the views do not exist yet, the same check is
     * retried once 100 ms later.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleHint)
    {
        super.setUserVisibleHint(isVisibleHint);
        Logger.d(TAG, "setUserVisibleHint " + isVisibleHint + ", " + this);
        if (mVideoPlayerView != null)
        {
            if (isVisibleToUser())
            {
                mVideoPlayerView.setVideoPath(mVideo.getVideoUrl());
                if (mGiftBox.getVisibility() != View.VISIBLE)
                {
                    setCommentLayoutVisibility(View.VISIBLE);
                    setSwipeRefreshLayoutEnable(true);
                }
                else
                {
                    setCommentLayoutVisibility(View.GONE);
                    setSwipeRefreshLayoutEnable(false);
                }
            }
            else
            {
                mGiftBox.clearGiftCheck();
                mCurrentGift = null;
                mVideoPlayerView.stop();
                mVideoPlayerView.clearCoverView();
            }
        }
        else
        {
            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (mVideoPlayerView != null)
                    {
                        if (isVisibleToUser())
                        {
                            mVideoPlayerView.setVideoPath(mVideo.getVideoUrl());
                        }
                        else
                        {
                            mVideoPlayerView.stop();
                        }
                    }
                }
            }, 100);
        }
    }

    /**
     * A tap closes an open gift box and reports it as handled.
     */
    @Override
    public boolean singleClick()
    {
        return interceptIfShowingGift();
    }

    @Override
    public void toPayActivity()
    {
        AppUtils.toPayActivity(getActivity(), REQUEST_CODE_PAY_ACTIVITY);
    }

    /**
     * When logged out, the vote is remembered and login opens with 1001. When logged in, the icon
     * and label show the flipped state at once, vote clicks are blocked until onFinished, and the
     * URL follows the current voted flag. Example: 10 votes and not voted shows 11 and posts to
     * LIKE. On success voted becomes true and the server's count replaces the label.
     */
    public void toVote()
    {
        if (!AppUtils.isLogin())
        {
            actionBeforeLogin = ACTION_VOTE;
            AppUtils.toLogin(getActivity(), 1001);
        }
        else
        {
            actionBeforeLogin = ACTION_NONE;
            setFollowActionView();
            mVoteLL.setClickable(false);
            mVoteIV.setSelected(!mVideo.voted);
            // Only the label changes here. mVideo keeps the old count and flag until a callback
            // runs.
            int number = mVideo.vote_count;
            if (mVideo.voted)
            {
                number--;
            }
            else
            {
                number++;
            }
            mVoteTV.setText(number + "");
            String url = mVideo.voted ? String.format(ApiUrls.UNLIKE, mVideo.id) : String.format(ApiUrls.LIKE, mVideo.id);
            RequestManager.getInstance().post(url, new ResponseCallback()
            {
                @Override
                public Map<String, String> getParams()
                {
                    return new HashMap<>();
                }

                @Override
                public void onFailed(int errCode, String message)
                {
                    // For -100, -101 and -303 the flag is still flipped and the count adjusted by
                    // one in the direction shown. Any other error restores the icon from the
                    // unchanged flag and shows the message.
                    if (errCode == -100)
                    {
                        mVideo.voted = !mVideo.voted;
                        mVoteIV.setSelected(mVideo.voted);
                        mVideo.vote_count = mVideo.vote_count+1;
                    }else if(errCode == -101){
                        mVideo.voted = !mVideo.voted;
                        mVoteIV.setSelected(mVideo.voted);
                        mVideo.vote_count = mVideo.vote_count-1;
                    }
                    else if (errCode == -303)
                    {
                        mVideo.voted = !mVideo.voted;
                        mVoteIV.setSelected(mVideo.voted);
                        if (mVideo.voted)
                        {
                            mVideo.vote_count = mVideo.vote_count+1;
                        }
                        else
                        {
                            mVideo.vote_count = mVideo.vote_count-1;
                        }
                    }
                    else
                    {
                        mVoteIV.setSelected(mVideo.voted);
                        ToastUtils.Short(message);
                    }
                    // Redraws from mVideo, replacing the optimistic label with whatever the model
                    // now holds.
                    updateVoteAndCommentCount();
                }

                @Override
                public void onFinished()
                {
                    mVoteLL.setClickable(true);
                }

                @Override
                public void onSuccess(BaseResponse result)
                {
                    mVideo.voted = !mVideo.voted;
                    mVoteIV.setSelected(mVideo.voted);
                    mVideo.vote_count = result.getSimpleDataInt("count");
                    mVideo.comment_count = result.getSimpleDataInt("comment_count");
                    updateVoteAndCommentCount(mVideo);
                }
            }, "vote", true);
        }
    }

    public void updateVoteAndCommentCount()
    {
        updateVoteAndCommentCount(mVideo);
    }

    /**
     * Both counts are turned into text by string concatenation, so a count of 0 shows as "0".
     */
    public void updateVoteAndCommentCount(Video video)
    {
        mVoteTV.setText("" + video.vote_count);
        mCommentTV.setText("" + video.comment_count);
    }
}

/*
 * Opens a viewer's live room and plays its stream. initView wires the close and share buttons, the
 * player's buffering-end hook that drops the connecting bar, and registers the room with
 * LiveShareManager. initData asks the server for the live of the user in the intent; show then
 * fills the header, sets the caller's result and either marks the stream ended or starts playback.
 * mLive is set only in show, and share and onResume both read it, so neither does anything until
 * the request succeeds. onPause pauses the player, onResume gives it the stream URL again, and
 * onDestroy unregisters the listener before releasing the player and the bar.
 */
package qsbk.app.live.ui;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.HashMap;
import java.util.Map;

import qsbk.app.core.b.ApiUrls;
import qsbk.app.core.b.RequestManager;
import qsbk.app.core.b.ResponseCallback;
import qsbk.app.core.b.a.BaseResponse;
import qsbk.app.core.d.CoreUtils;
import qsbk.app.core.d.ToastUtils;
import qsbk.app.live.R;
import qsbk.app.live.ui.b.LiveShareManager;
import qsbk.app.live.widget.LoadingBar;
import qsbk.app.remix.AppController;
import qsbk.app.remix.a.AppUtils;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.widget.VideoPlayerView;

/**
 * The live room as a viewer sees it: the stream of the user "liveUserId" of "liveUserSource" (an int
 * from a push, a long from a banner), asked of the server and played by the video player, with the
 * connecting bar over it until it plays; an ended stream says so. The room answers its caller with
 * "liveStreamId", "liveStatus" (0: ended) and "isFollowLiveUser". It can be shared, and a share
 * done is told in the room.
 */
public class LivePullActivity extends LiveBaseActivity implements LiveShareManager.ShareListener {

    private VideoPlayerView mPlayer;
    private LoadingBar mLoadingBar;
    private SimpleDraweeView mAvatar;
    private TextView mName;
    private TextView mVisitors;
    private TextView mEnded;
    private TextView mMessage;
    /**
     * The live from the server, null until show runs; share and onResume check it before using it.
     */
    private Video mLive;

    @Override
    protected int getLayoutId() {
        return R.layout.live_pull_activity;
    }

    @Override
    protected void initView() {
        mPlayer = (VideoPlayerView) $(R.id.video_player);
        mLoadingBar = (LoadingBar) $(R.id.loading_bar);
        mAvatar = (SimpleDraweeView) $(R.id.avatar);
        mName = (TextView) $(R.id.tv_name);
        mVisitors = (TextView) $(R.id.tv_visitors);
        mEnded = (TextView) $(R.id.tv_live_end);
        mMessage = (TextView) $(R.id.tv_live_message);
        CoreUtils.addSupportForTransparentStatusBarMargin($(R.id.live_top));
        $(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        $(R.id.iv_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Share waits for the live to load; a tap before that does nothing.
                if (mLive != null) {
                    AppUtils.toShareVideo(LivePullActivity.this, mLive, "live", -1);
                }
            }
        });
        mPlayer.setOnProgressUpdateListener(new VideoPlayerView.OnProgressUpdateListener() {
            @Override
            public void onBufferingEnd() {
                // The bar first comes down when the player reports a buffering end, so it covers
                // the whole wait for the stream.
                mLoadingBar.hide();
            }

            @Override
            public void hideProgress() {
            }

            @Override
            public void onBufferingStart(int milliseconds, int bufferPercentage) {
            }

            @Override
            public void onProgressUpdate(int milliseconds, int duration) {
            }

            @Override
            public void onCompletion() {
            }

            @Override
            public void onUserPause(boolean isUserPause) {
            }
        });
        mPlayer.setOnSingleClickListener(new VideoPlayerView.OnSingleClickListener() {
            @Override
            public boolean singleClick() {
                // Whatever onRoomTap returns goes back to the player as the result of the tap.
                return onRoomTap();
            }
        });
        // Shown at once, so the bar covers both the server request and the first buffering.
        mLoadingBar.show(0);
        // Added here and removed in onDestroy, so share notices reach this room only while it
        // exists.
        LiveShareManager.getInstance().addListener(this);
    }

    @Override
    protected void initData() {
        // The source may be an Integer or a Long, and reading it as a Number handles both: Integer
        // 2 and Long 2L both become "2". Any other type, or a missing extra, becomes "0".
        Object source = getIntent().getExtras().get("liveUserSource");
        final String creatorSource = String.valueOf(source instanceof Number ? ((Number) source).longValue() : 0);
        final String creatorId = getIntent().getStringExtra("liveUserId");
        RequestManager.getInstance().get(ApiUrls.GET_LIVE, new ResponseCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("creator_id", creatorId);
                params.put("creator_source", creatorSource);
                return params;
            }

            @Override
            public void onSuccess(BaseResponse response) {
                // A reply that arrives after the room started closing is dropped, so show never
                // runs on a finishing activity.
                if (!isFinishing()) {
                    // The status comes from the reply's data, not from the Video; show treats 0 as
                    // an ended stream.
                    show(AppController.fromJson(response.response, Video.class), response.getSimpleDataInt("status"));
                }
            }

            @Override
            public void onFailed(int code, String msg) {
                // On failure the bar comes down and the server's message is shown; mLive stays
                // null, so share and onResume stay inert.
                mLoadingBar.hide();
                ToastUtils.Short(msg);
            }
        }, "get_live", true);
    }

    private void show(Video live, int status) {
        mLive = live;
        // The result always carries the stream id and status; isFollowLiveUser is added only when
        // the live has an author.
        Intent result = new Intent().putExtra("liveStreamId", live.stream_id).putExtra("liveStatus", status);
        if (live.author != null) {
            result.putExtra("isFollowLiveUser", live.author.is_follow);
            AppUtils.loadAvatar(mAvatar, live.author.headurl);
            mName.setText(live.author.name);
        }
        // Set on each successful load, so the caller gets the stream id and status even if the
        // user leaves before playback starts.
        setResult(RESULT_OK, result);
        onRoomShown(live.id, live.author);
        // An ended stream never buffers, so the bar has to come down here instead of in
        // onBufferingEnd.
        if (status == 0) {
            mLoadingBar.hide();
            mEnded.setVisibility(View.VISIBLE);
        } else {
            mVisitors.setText(getString(R.string.num_people, live.getVisitorsCount()));
            mPlayer.setViewContent(live);
            mPlayer.setVideoPath(live.getVideoUrl());
        }
    }

    @Override
    public void onShareSuccess(String shareType) {
        mMessage.setText(R.string.live_shared);
        mMessage.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After a pause the player gets the URL again, but not for an ended room (mEnded visible)
        // or before the live has loaded.
        if (mLive != null && mEnded.getVisibility() != View.VISIBLE) {
            mPlayer.setVideoPath(mLive.getVideoUrl());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPlayer.pause(false);
    }

    @Override
    protected void onDestroy() {
        // The listener is removed first, so no share notice reaches a room whose views are being
        // released.
        LiveShareManager.getInstance().removeListener(this);
        mPlayer.release();
        mLoadingBar.releaseResource();
        super.onDestroy();
    }
}

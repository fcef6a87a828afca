/*
 * Base of the live room screens. While one is open, the app is marked as living and this activity
 * is held as the living room; onDestroy undoes both. A gift picked in the gift box and confirmed
 * is built into a gift LiveMessage from the logged-in user. It goes to the full-screen layout if
 * that layout supports the gift id, otherwise to the small gift layout. Each send restarts a 3
 * second countdown on the continue disc, and a tap on the disc resends the same gift with the next
 * count. Every tenth gift in a row shows the rocket background for 3 seconds.
 */
package qsbk.app.live.ui;

import android.os.Bundle;
import android.view.View;

import qsbk.app.core.c.UserInfoProvider;
import qsbk.app.core.d.CoreUtils;
import qsbk.app.core.model.Gift;
import qsbk.app.core.model.User;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.live.R;
import qsbk.app.live.model.LiveGift;
import qsbk.app.live.model.LiveMessage;
import qsbk.app.live.model.LiveMessageContent;
import qsbk.app.live.model.LiveUser;
import qsbk.app.live.ui.a.LiveActivityHolder;
import qsbk.app.live.ui.a.LiveAnimListener;
import qsbk.app.live.widget.FavorLayout;
import qsbk.app.live.widget.GiftBox;
import qsbk.app.live.widget.GiftLayout;
import qsbk.app.live.widget.LargeGiftLayout;
import qsbk.app.live.widget.LiveAdminListDialog;
import qsbk.app.live.widget.LiveRocketBackground;
import qsbk.app.live.widget.SendContinueButton;

/**
 * Base of the live room screens: while one is open the app is living (CoreUtils.isLiving) and it
 * is the room that LiveActivityHolder stops. Its layout holds the room widgets (live_room_widgets):
 * hearts on a tap (onRoomTap), gifts from the gift box (played locally, big ones full screen), the
 * disc that counts down the time to send the same gift again, with the rocket background at each
 * tenth gift in a row, and, in the user's own room, its admins.
 */
public abstract class LiveBaseActivity extends BaseActivity implements GiftBox.GiftBoxListener, LiveAnimListener {

    private static final int REQUEST_LOGIN = 1001;
    private static final int REQUEST_PAY = 103;
    /**
     * The window to tap the disc again, and the rocket background's display time, both in ms.
     */
    private static final long SEND_CONTINUE_TIME = 3000;
    /**
     * The countdown step: 3000 / 50 gives 60 steps of the disc.
     */
    private static final long TICK = 50;

    private FavorLayout mFavorLayout;
    private GiftBox mGiftBox;
    private GiftLayout mGiftLayout;
    private LargeGiftLayout mLargeGiftLayout;
    private LiveRocketBackground mRocketBackground;
    private SendContinueButton mSendContinue;
    /**
     * The gift last picked in the box; it is only sent once it is marked selected.
     */
    private Gift mCurrentGift;
    /**
     * The gift the disc resends. It is kept apart from mCurrentGift, so picking another gift in
     * the box does not change what the disc sends.
     */
    private Gift mContinueGift;
    private int mContinueCount;
    private long mContinueLeft;
    private long mRoomId;

    /**
     * Runs every TICK. Example: the first run leaves 2950 ms, so the disc shows about 0.983; the
     * 60th run reaches 0, so the disc shows 0 and is hidden instead of posting again.
     */
    private final Runnable mCountDown = new Runnable() {
        @Override
        public void run() {
            mContinueLeft -= TICK;
            mSendContinue.setPercent((float) mContinueLeft / SEND_CONTINUE_TIME);
            if (mContinueLeft > 0) {
                mHandler.postDelayed(this, TICK);
            } else {
                mSendContinue.setVisibility(View.GONE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CoreUtils.getInstance().setLiving(true);
        LiveActivityHolder.setLivingActivity(this);
        mFavorLayout = (FavorLayout) $(R.id.favor_layout);
        mGiftLayout = (GiftLayout) $(R.id.gift_anim);
        mLargeGiftLayout = (LargeGiftLayout) $(R.id.large_gift_anim);
        mLargeGiftLayout.setLiveAnimListener(this);
        mRocketBackground = (LiveRocketBackground) $(R.id.rocket_bg);
        mGiftBox = (GiftBox) $(R.id.gift_box);
        mGiftBox.initGiftView();
        mGiftBox.setGiftBoxListener(this);
        $(R.id.ll_gift).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mGiftBox.setVisibility(View.VISIBLE);
            }
        });
        mSendContinue = (SendContinueButton) $(R.id.send_continue);
        mSendContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pre-increment: doSendGift sent count 1, so the first tap here sends 2, then 3,
                // and so on.
                sendGift(mContinueGift, ++mContinueCount);
            }
        });
        $(R.id.tv_admin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new LiveAdminListDialog(LiveBaseActivity.this, mRoomId).show();
            }
        });
    }

    /** A tap on the stream: closes the gift box, or sends a heart. */
    protected boolean onRoomTap() {
        // Always returns true. When the box is open, the tap only closes it, and no heart is sent.
        if (mGiftBox.getVisibility() == View.VISIBLE) {
            mGiftBox.setVisibility(View.GONE);
        } else {
            mFavorLayout.addFavor(0);
        }
        return true;
    }

    /** The room shown: the user's own one offers its admins. */
    protected void onRoomShown(long roomId, User author) {
        mRoomId = roomId;
        UserInfoProvider provider = CoreUtils.getInstance().getUserInfoProvider();
        // The room counts as the user's own only when the user is logged in and both the origin
        // and the origin id match the author's.
        boolean mine = author != null && provider.isLogin() && author.getOrigin() == provider.getUserOrigin() && author.getOriginId() == provider.getUserId();
        $(R.id.tv_admin).setVisibility(mine ? View.VISIBLE : View.GONE);
    }

    /** An admin of the room was added or removed (user.is_admin); nothing else in the room shows admins. */
    public void onAddOrCancelAdminSuccess(User user) {
    }

    @Override
    public void onGiftItemClick(Gift gift) {
        mCurrentGift = gift;
    }

    @Override
    public void doSendGift() {
        UserInfoProvider provider = CoreUtils.getInstance().getUserInfoProvider();
        // When logged out, the login screen opens with REQUEST_LOGIN, and nothing is sent.
        if (!provider.isLogin()) {
            provider.toLogin(this, REQUEST_LOGIN);
        } else if (mCurrentGift != null && mCurrentGift.selected) {
            // A balance lower than the gift price pr opens payment instead of sending.
            if (provider.getBalance() < mCurrentGift.pr) {
                toPayActivity();
            } else {
                mGiftBox.setVisibility(View.GONE);
                mContinueGift = mCurrentGift;
                // A send from the box starts a new row of gifts at count 1.
                mContinueCount = 1;
                sendGift(mContinueGift, mContinueCount);
            }
        }
    }

    /** Plays the gift, the count-th in a row, and gives the time to send it again. */
    private void sendGift(Gift gift, int count) {
        User me = CoreUtils.getInstance().getUserInfoProvider().getUser();
        LiveMessage msg = new LiveMessage();
        msg.p = 6;
        msg.m = new LiveMessageContent();
        msg.m.m = "送了一个$";
        msg.m.c = count;
        msg.m.u = new LiveUser();
        // LiveUser.or is an int, so the origin is narrowed here.
        msg.m.u.or = (int) me.getOrigin();
        msg.m.u.i = me.getOriginId();
        msg.m.u.av = me.headurl;
        msg.m.u.n = me.name;
        msg.m.g = new LiveGift();
        msg.m.g.i = gift.gd;
        msg.m.g.n = gift.gn;
        msg.m.g.m = gift.ig;
        // Gifts that the full-screen layout supports play there; all others play in the small
        // layout.
        if (mLargeGiftLayout.isSupport(gift.gd)) {
            mLargeGiftLayout.addGift(msg);
        } else {
            mGiftLayout.addGift(msg);
        }
        // True at counts 10, 20, 30 and so on, and never at count 1.
        if (count % 10 == 0) {
            onShowSpecialAnimWhenMeetACertainNumber((int) gift.gd, count);
        }
        mContinueLeft = SEND_CONTINUE_TIME;
        mSendContinue.setPercent(1f);
        mSendContinue.setVisibility(View.VISIBLE);
        // Removing first keeps a single countdown chain; without this, every resend would add
        // another chain and the disc would drain faster.
        mHandler.removeCallbacks(mCountDown);
        mHandler.postDelayed(mCountDown, TICK);
    }

    @Override
    public void toPayActivity() {
        CoreUtils.getInstance().getUserInfoProvider().toPay(this, REQUEST_PAY);
    }

    @Override
    public boolean isMessageOverload() {
        return false;
    }

    @Override
    public void onShowSpecialAnimWhenMeetACertainNumber(int noId, int count) {
        // The rocket background is cleared after SEND_CONTINUE_TIME, whatever the gift or count
        // passed in.
        mRocketBackground.show(0);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mRocketBackground.clear();
            }
        }, SEND_CONTINUE_TIME);
    }

    @Override
    public void onAnimAvatarClick(User user) {
        CoreUtils.getInstance().getUserInfoProvider().toUserPage(this, user);
    }

    @Override
    public void onShowSmallGiftAnim(LiveMessage gift) {
        // LargeGiftAnim calls this when a picture of a big gift is missing, so that gift plays in
        // the small layout instead.
        mGiftLayout.addGift(gift);
    }

    @Override
    protected void onDestroy() {
        // The widgets are released before the living room and the living flag are cleared, and
        // super.onDestroy runs last.
        mFavorLayout.releaseResource();
        mGiftBox.releaseResource();
        mGiftLayout.releaseResource();
        mLargeGiftLayout.releaseResource();
        mRocketBackground.clear();
        LiveActivityHolder.setLivingActivity(null);
        CoreUtils.getInstance().setLiving(false);
        super.onDestroy();
    }

    /** Ends the stream shown: the room closes. */
    public void setStopLive() {
        finish();
    }
}

/*
 * Queues large gift messages and plays their animations one at a time, in the order they arrived.
 * addGift appends to mQueue and starts playback only when nothing is playing. playNext binds the
 * sender info, builds the animation for the gift id and plays it. The end of each animation must
 * be reported through onAnimEnd, which releases it and moves on to the next. mPlayingGift keeps
 * the current gift so an avatar tap can build a User for the listener.
 */
package qsbk.app.live.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.LinkedList;

import qsbk.app.core.d.CoreUtils;
import qsbk.app.core.model.User;
import qsbk.app.live.R;
import qsbk.app.live.a.BalloonAnim;
import qsbk.app.live.a.CarAnim;
import qsbk.app.live.a.EvilAnim;
import qsbk.app.live.a.LargeGiftAnim;
import qsbk.app.live.a.LiquidGiftAnim;
import qsbk.app.live.model.LiveMessage;
import qsbk.app.live.ui.a.LiveAnimListener;

/**
 * Plays the full-screen gift animations, one after another in the order the gifts came, each with
 * its sender's info (mUserInfoLayout).
 */
public class LargeGiftLayout extends RelativeLayout {

    /**
     * A single sender row used by every animation; its position and alpha are reset before each
     * gift.
     */
    public View mUserInfoLayout;
    /**
     * releaseResource removes every callback still pending on this handler.
     */
    public Handler mHandler = new Handler();
    private final LinkedList<LiveMessage> mQueue = new LinkedList<>();
    /**
     * Null means nothing is playing; addGift checks it to decide whether to start.
     */
    private LargeGiftAnim mPlaying;
    private LiveAnimListener mListener;
    /**
     * Still set after the animation ends, until the next gift replaces it.
     */
    private LiveMessage mPlayingGift;

    public LargeGiftLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mUserInfoLayout = LayoutInflater.from(context).inflate(R.layout.live_gift_user_info, this, false);
        mUserInfoLayout.setVisibility(INVISIBLE);
        addView(mUserInfoLayout);
        mUserInfoLayout.findViewById(R.id.live_gift_avatar).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs both a listener and a gift that has played; the User is built from the
                // message's sender fields.
                if (mListener != null && mPlayingGift != null) {
                    User user = new User();
                    user.origin = mPlayingGift.m.u.or;
                    user.origin_id = mPlayingGift.m.u.i;
                    user.headurl = mPlayingGift.m.u.av;
                    user.name = mPlayingGift.m.u.n;
                    mListener.onAnimAvatarClick(user);
                }
            }
        });
    }

    /** The room that hears the animations. */
    public void setLiveAnimListener(LiveAnimListener listener) {
        mListener = listener;
    }

    /** Whether the gift has a full-screen animation. */
    public boolean isSupport(long giftId) {
        // Only these four ids have a large animation; create handles the same four.
        return giftId == 7 || giftId == 14 || giftId == 34 || giftId == 40;
    }

    /**
     * 7, 14 and 34 each get their own animation; any other id, including 40, gets the liquid one.
     */
    private LargeGiftAnim create(long giftId) {
        if (giftId == 7) {
            return new CarAnim(getContext(), this);
        } else if (giftId == 14) {
            return new BalloonAnim(getContext(), this);
        } else if (giftId == 34) {
            return new EvilAnim(getContext(), this);
        }
        return new LiquidGiftAnim(getContext(), this);
    }

    /**
     * A gift added while another plays waits in the queue: with two gifts in a row, the second
     * starts only after onAnimEnd for the first.
     */
    public void addGift(LiveMessage gift) {
        mQueue.add(gift);
        if (mPlaying == null) {
            playNext();
        }
    }

    private void playNext() {
        // poll gives null on an empty queue, which stops the chain until the next addGift.
        LiveMessage gift = mQueue.poll();
        if (gift == null) {
            return;
        }
        bindUserInfo(mUserInfoLayout, gift);
        // Undoes any move or fade the previous animation left on the shared row.
        mUserInfoLayout.setTranslationX(0);
        mUserInfoLayout.setTranslationY(0);
        mUserInfoLayout.setAlpha(1f);
        mPlayingGift = gift;
        mPlaying = create(gift.getGiftId());
        // The listener is passed on before play starts.
        mPlaying.setLiveAnimListener(mListener);
        mPlaying.play(gift);
    }

    /** The sender's avatar and name and the message with the gift's name for "$". */
    static void bindUserInfo(View info, LiveMessage gift) {
        // Also used by GiftLayout to fill its small rows.
        CoreUtils.getInstance().getImageProvider().loadAvatar((ImageView) info.findViewById(R.id.live_gift_avatar), gift.m.u.av);
        ((TextView) info.findViewById(R.id.live_gift_name)).setText(gift.m.u.n);
        ((TextView) info.findViewById(R.id.live_gift_text)).setText(gift.m.m.replace("$", gift.m.g.n));
    }

    /** The animation playing is done: the next one, if any. */
    public void onAnimEnd() {
        // The finished animation is released and cleared, so mPlaying is null when playNext picks
        // the next gift.
        if (mPlaying != null) {
            mPlaying.releaseResource();
            mPlaying = null;
        }
        // The sender row stays hidden between gifts.
        mUserInfoLayout.setVisibility(INVISIBLE);
        playNext();
    }

    public void releaseResource() {
        // The queue is cleared first, so no waiting gift is played after release.
        mQueue.clear();
        if (mPlaying != null) {
            mPlaying.releaseResource();
            mPlaying = null;
        }
        // A null token removes every pending callback and message on this handler.
        mHandler.removeCallbacksAndMessages(null);
    }
}

package qsbk.app.live.a;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Property;
import android.view.View;
import android.widget.ImageView;

import qsbk.app.live.model.LiveMessage;
import qsbk.app.live.ui.a.LiveAnimListener;
import qsbk.app.live.widget.LargeGiftLayout;

/**
 * One full-screen gift animation, played in a LargeGiftLayout: the sender's info is put in place
 * (setUserInfoPosition), then onLoadAnim adds and moves its own views and, when done, hands on to
 * the layout's next gift (postNextAnim).
 */
public abstract class LargeGiftAnim {

    protected static final Property<View, Float> TRANSLATION_X = View.TRANSLATION_X;
    protected static final Property<View, Float> TRANSLATION_Y = View.TRANSLATION_Y;
    protected static final int VISIBLE = View.VISIBLE;

    protected Context context;
    protected LargeGiftLayout parent;
    protected int mWidth;
    protected int mHeight;
    protected LiveAnimListener mLiveMessageListener;

    public LargeGiftAnim(Context context, LargeGiftLayout parent) {
        this.context = context;
        this.parent = parent;
        mWidth = parent.getWidth() > 0 ? parent.getWidth() : context.getResources().getDisplayMetrics().widthPixels;
        mHeight = parent.getHeight() > 0 ? parent.getHeight() : context.getResources().getDisplayMetrics().heightPixels;
    }

    public abstract long getGiftId();

    protected abstract void onLoadAnim(LiveMessage gift);

    protected abstract void setUserInfoPosition(View userInfo);

    /** Plays the gift: the sender's info first, then the animation. */
    public void play(LiveMessage gift) {
        setUserInfoPosition(parent.mUserInfoLayout);
        onLoadAnim(gift);
    }

    public void setLiveAnimListener(LiveAnimListener listener) {
        mLiveMessageListener = listener;
    }

    public void releaseResource() {
    }

    /** The picture of a part of the gift (name: which part). */
    protected Bitmap getGiftBitmap(String name, int drawableRes) {
        try {
            return BitmapFactory.decodeResource(context.getResources(), drawableRes);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /** True, and the next gift comes, when a picture is missing: the room shows this one small. */
    protected boolean termAnimIfBitmapInvalid(LiveMessage gift, Bitmap... bitmaps) {
        for (Bitmap bitmap : bitmaps) {
            if (bitmap == null || bitmap.isRecycled()) {
                if (mLiveMessageListener != null) {
                    mLiveMessageListener.onShowSmallGiftAnim(gift);
                }
                postNextAnim();
                return true;
            }
        }
        return false;
    }

    protected void addView(View view) {
        parent.addView(view);
    }

    protected void removeAnimView(ImageView view) {
        parent.removeView(view);
    }

    protected void postNextAnim() {
        parent.mHandler.post(new Runnable() {
            @Override
            public void run() {
                parent.onAnimEnd();
            }
        });
    }

    protected void postDelayed(Runnable task, long delay) {
        parent.mHandler.postDelayed(task, delay);
    }

    protected void removeCallbacks(Runnable task) {
        parent.mHandler.removeCallbacks(task);
    }
}

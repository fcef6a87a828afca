package qsbk.app.core.widget.parallax;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import android.support.v7.widget.RecyclerView;

import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBottom;

/**
 * A list whose header image stretches when the list is pulled down at its top, up to the bounds
 * set (times the image's height), and springs back on release; a release past half the stretch
 * calls the refresh listener.
 */
public class ParallaxRecyclerView extends RecyclerView {

    private ImageView mImageView;
    private int mImageHeight;
    private double mBounds = 1;
    private float mLastY = -1;
    private SwipeRefreshLayoutBottom.OnRefreshListener mListener;

    public ParallaxRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(SwipeRefreshLayoutBottom.OnRefreshListener listener) {
        mListener = listener;
    }

    public boolean hasSetParallaxImageView() {
        return mImageView != null;
    }

    public void setImageViewToParallax(ImageView imageView) {
        mImageView = imageView;
        mImageHeight = imageView.getHeight();
    }

    public void setViewsBounds(double bounds) {
        mBounds = bounds;
    }

    private void setImageHeight(int height) {
        mImageView.getLayoutParams().height = height;
        mImageView.requestLayout();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mImageView == null || mImageHeight <= 0) {
            return super.onTouchEvent(ev);
        }
        int height = mImageView.getHeight();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = mLastY < 0 ? 0 : ev.getY() - mLastY;
                mLastY = ev.getY();
                if (!canScrollVertically(-1) && (dy > 0 || height > mImageHeight)) {
                    setImageHeight((int) Math.max(mImageHeight, Math.min(mImageHeight * mBounds, height + dy / 2)));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mLastY = -1;
                if (height > mImageHeight) {
                    ValueAnimator back = ValueAnimator.ofInt(height, mImageHeight);
                    back.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            setImageHeight((Integer) animation.getAnimatedValue());
                        }
                    });
                    back.start();
                    if (mListener != null && height - mImageHeight >= mImageHeight * (mBounds - 1) / 2) {
                        mListener.onRefresh();
                    }
                }
                break;
        }
        return super.onTouchEvent(ev);
    }
}

package qsbk.app.core.widget.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Refresh by a pull from either end (or from one only, see SwipeRefreshLayoutBottom): once its
 * child can't scroll further that way, dragging moves the child and shows a spinner at that end;
 * let go past the trigger distance, the spinner stays and the listener is told which end was
 * pulled (getDirection() tells it after). setRefreshing(true) from code is a refresh from the top
 * (from the one end); setRefreshing(false) puts the child back.
 */
public class SwipeRefreshLayoutBoth extends FrameLayout {

    public enum SwipeRefreshLayoutDirection {
        TOP, BOTTOM
    }

    public interface OnRefreshListener {
        void onRefresh(SwipeRefreshLayoutDirection direction);
    }

    private final int mTouchSlop;
    private final ProgressBar mProgress;
    private final int mProgressSize;
    private int mDistanceToTrigger;
    /** The one end that pulls, or null for both. */
    private final SwipeRefreshLayoutDirection mOnly;
    private OnRefreshListener mListener;
    private boolean mRefreshing;
    private SwipeRefreshLayoutDirection mDirection = SwipeRefreshLayoutDirection.TOP;
    /** The end being pulled, null while not dragging. */
    private SwipeRefreshLayoutDirection mDragging;
    private float mDownY;
    private float mOffset;

    public SwipeRefreshLayoutBoth(Context context, AttributeSet attrs) {
        this(context, attrs, null);
    }

    protected SwipeRefreshLayoutBoth(Context context, AttributeSet attrs, SwipeRefreshLayoutDirection only) {
        super(context, attrs);
        mOnly = only;
        if (only != null) {
            mDirection = only;
        }
        float density = getResources().getDisplayMetrics().density;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mDistanceToTrigger = (int) (64 * density);
        mProgressSize = (int) (40 * density);
        mProgress = new ProgressBar(context);
        mProgress.setVisibility(GONE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        LayoutParams lp = new LayoutParams(mProgressSize, mProgressSize);
        lp.topMargin = lp.bottomMargin = mProgressSize / 4;
        addView(mProgress, lp);
    }

    private View getTarget() {
        return getChildAt(0);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    public void setDistanceToTriggerSync(int distance) {
        mDistanceToTrigger = distance;
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    public SwipeRefreshLayoutDirection getDirection() {
        return mDirection;
    }

    public void setRefreshing(boolean refreshing) {
        if (refreshing && !mRefreshing && mDragging == null) {
            mDirection = mOnly != null ? mOnly : SwipeRefreshLayoutDirection.TOP;
        }
        mRefreshing = refreshing;
        mDragging = null;
        mOffset = 0;
        mProgress.setAlpha(1f);
        place(refreshing ? mProgressSize * 1.5f : 0, refreshing, true);
    }

    /** The child moved by offset away from the end pulled (slid there), the spinner at that end. */
    private void place(float offset, boolean spinner, boolean slide) {
        LayoutParams lp = (LayoutParams) mProgress.getLayoutParams();
        boolean top = mDirection == SwipeRefreshLayoutDirection.TOP;
        int gravity = (top ? Gravity.TOP : Gravity.BOTTOM) | Gravity.CENTER_HORIZONTAL;
        if (spinner && lp.gravity != gravity) {
            lp.gravity = gravity;
            mProgress.setLayoutParams(lp);
        }
        mProgress.setVisibility(spinner ? VISIBLE : GONE);
        if (getTarget() != null && getTarget() != mProgress) {
            getTarget().animate().cancel();
            if (slide) {
                getTarget().animate().translationY(top ? offset : -offset).setDuration(200).start();
            } else {
                getTarget().setTranslationY(top ? offset : -offset);
            }
        }
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return getTarget() != null && getTarget().canScrollVertically(direction);
    }

    private boolean canPull(SwipeRefreshLayoutDirection direction) {
        return (mOnly == null || mOnly == direction) && isEnabled() && !mRefreshing && getTarget() != null
                && !getTarget().canScrollVertically(direction == SwipeRefreshLayoutDirection.TOP ? -1 : 1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mDragging = null;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mDownY;
                if (mDragging == null && dy > mTouchSlop && canPull(SwipeRefreshLayoutDirection.TOP)) {
                    mDragging = SwipeRefreshLayoutDirection.TOP;
                } else if (mDragging == null && -dy > mTouchSlop && canPull(SwipeRefreshLayoutDirection.BOTTOM)) {
                    mDragging = SwipeRefreshLayoutDirection.BOTTOM;
                }
                break;
            default:
                mDragging = null;
                break;
        }
        return mDragging != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDragging == null && !onInterceptTouchEvent(ev)) {
            return canPull(SwipeRefreshLayoutDirection.TOP) || canPull(SwipeRefreshLayoutDirection.BOTTOM);
        }
        mDirection = mDragging;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Half the finger's way, at most one and a half times the trigger distance.
                float pulled = mDirection == SwipeRefreshLayoutDirection.TOP ? ev.getY() - mDownY : mDownY - ev.getY();
                mOffset = Math.min(Math.max(0, pulled) / 2, mDistanceToTrigger * 1.5f);
                place(mOffset, true, false);
                mProgress.setAlpha(Math.min(1f, mOffset / mDistanceToTrigger));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean trigger = mOffset >= mDistanceToTrigger;
                setRefreshing(trigger);
                if (trigger && mListener != null) {
                    mListener.onRefresh(mDirection);
                }
                return true;
        }
        return true;
    }
}

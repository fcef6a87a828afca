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
 * Refresh by a pull up from the bottom: once its child can't scroll further down, dragging up
 * lifts the child and shows a spinner below it; let go past the trigger distance, the spinner
 * stays and the listener is told to load. setRefreshing(false) puts the child back.
 */
public class SwipeRefreshLayoutBottom extends FrameLayout {

    public interface a {
        void onRefresh();
    }

    private final int mTouchSlop;
    private final ProgressBar mProgress;
    private final int mProgressSize;
    private int mDistanceToTrigger;
    private a mListener;
    private boolean mRefreshing;
    private boolean mDragging;
    private float mDownY;
    private float mOffset;

    public SwipeRefreshLayoutBottom(Context context, AttributeSet attrs) {
        super(context, attrs);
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
        LayoutParams lp = new LayoutParams(mProgressSize, mProgressSize, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lp.bottomMargin = mProgressSize / 4;
        addView(mProgress, lp);
    }

    private View getTarget() {
        return getChildAt(0);
    }

    public void setOnRefreshListener(a listener) {
        mListener = listener;
    }

    public void setDistanceToTriggerSync(int distance) {
        mDistanceToTrigger = distance;
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    public void setRefreshing(boolean refreshing) {
        mRefreshing = refreshing;
        mDragging = false;
        mOffset = 0;
        mProgress.setAlpha(1f);
        mProgress.setVisibility(refreshing ? VISIBLE : GONE);
        if (getTarget() != mProgress && getTarget() != null) {
            getTarget().animate().translationY(refreshing ? -mProgressSize * 1.5f : 0).setDuration(200).start();
        }
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return getTarget() != null && getTarget().canScrollVertically(direction);
    }

    private boolean canPull() {
        return isEnabled() && !mRefreshing && getTarget() != null && !getTarget().canScrollVertically(1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!canPull()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDownY - ev.getY() > mTouchSlop) {
                    mDragging = true;
                }
                break;
            default:
                mDragging = false;
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!canPull()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Half the finger's way, at most one and a half times the trigger distance.
                mOffset = Math.min(Math.max(0, mDownY - ev.getY()) / 2, mDistanceToTrigger * 1.5f);
                getTarget().setTranslationY(-mOffset);
                mProgress.setVisibility(VISIBLE);
                mProgress.setAlpha(Math.min(1f, mOffset / mDistanceToTrigger));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean trigger = mOffset >= mDistanceToTrigger;
                setRefreshing(trigger);
                if (trigger && mListener != null) {
                    mListener.onRefresh();
                }
                return true;
        }
        return true;
    }
}

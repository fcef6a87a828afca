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
 * Holds one scrolling view and refreshes when it is pulled up past its end: a pull longer than
 * the trigger distance calls the listener and shows a spinner at the bottom until
 * setRefreshing(false).
 */
public class SwipeRefreshLayoutBottom extends FrameLayout {

    public interface a {
        void onRefresh();
    }

    private a mListener;
    private boolean mRefreshing;
    private boolean mDragging;
    private float mDownY;
    private int mDistanceToTriggerSync;
    private final int mTouchSlop;
    private ProgressBar mProgress;

    public SwipeRefreshLayoutBottom(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mDistanceToTriggerSync = (int) (64 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        int size = (int) (36 * getResources().getDisplayMetrics().density);
        LayoutParams lp = new LayoutParams(size, size, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lp.bottomMargin = size / 2;
        mProgress = new ProgressBar(getContext());
        mProgress.setVisibility(GONE);
        addView(mProgress, lp);
    }

    public void setOnRefreshListener(a listener) {
        mListener = listener;
    }

    public void setDistanceToTriggerSync(int px) {
        mDistanceToTriggerSync = px;
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    public void setRefreshing(boolean refreshing) {
        mRefreshing = refreshing;
        mProgress.setVisibility(refreshing ? VISIBLE : GONE);
        mProgress.setAlpha(1);
    }

    private boolean atEnd() {
        View target = getChildAt(0);
        return target != null && !target.canScrollVertically(1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled() || mRefreshing) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = ev.getY();
            mDragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && mDownY - ev.getY() > mTouchSlop && atEnd()) {
            mDragging = true;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || mRefreshing) {
            return false;
        }
        float pulled = mDownY - ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                mDragging = mDragging || (pulled > mTouchSlop && atEnd());
                if (mDragging) {
                    mProgress.setVisibility(VISIBLE);
                    mProgress.setAlpha(Math.min(1f, pulled / mDistanceToTriggerSync));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean trigger = mDragging && pulled >= mDistanceToTriggerSync && ev.getActionMasked() == MotionEvent.ACTION_UP;
                mDragging = false;
                setRefreshing(trigger);
                if (trigger && mListener != null) {
                    mListener.onRefresh();
                }
                return true;
        }
        return false;
    }
}

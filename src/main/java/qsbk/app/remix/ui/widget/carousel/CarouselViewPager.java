package qsbk.app.remix.ui.widget.carousel;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBoth;

/**
 * A pager of banners that goes round: its adapter (CarouselPagerAdapter) repeats the banners, and
 * while the screen shows it (life cycle 0) and it is on the window, it moves to the next one every
 * 5 s. Hidden (1) or destroyed (2), it stops. While a finger drags it, the list's refresh is off.
 */
public class CarouselViewPager extends ViewPager {

    private static final long INTERVAL = 5000;

    private int mLifeCycle;
    private boolean mAttached;
    private SwipeRefreshLayoutBoth mRefreshView;
    private final Runnable mNext = new Runnable() {
        @Override
        public void run() {
            if (getAdapter() != null && getAdapter().getCount() > 1) {
                setCurrentItem(getCurrentItem() + 1);
            }
            restart();
        }
    };

    public CarouselViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                if (mRefreshView != null) {
                    mRefreshView.setEnabled(state == SCROLL_STATE_IDLE);
                }
                if (state == SCROLL_STATE_DRAGGING) {
                    removeCallbacks(mNext);
                } else if (state == SCROLL_STATE_IDLE) {
                    restart();
                }
            }
        });
    }

    /** 0 shown, 1 hidden, 2 destroyed. */
    public void setLifeCycle(int lifeCycle) {
        mLifeCycle = lifeCycle;
        restart();
    }

    public boolean isAttachToWindow() {
        return mAttached;
    }

    public void bindRefreshView(SwipeRefreshLayoutBoth refreshView) {
        mRefreshView = refreshView;
    }

    /** Counts the next move's 5 s from now, if it moves at all. */
    void restart() {
        removeCallbacks(mNext);
        if (mLifeCycle == 0 && mAttached) {
            postDelayed(mNext, INTERVAL);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAttached = true;
        restart();
    }

    @Override
    protected void onDetachedFromWindow() {
        mAttached = false;
        removeCallbacks(mNext);
        super.onDetachedFromWindow();
    }
}

package qsbk.app.remix.ui.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBoth;

/**
 * The horizontal strip of recommended videos inside the discover list: while it scrolls sideways,
 * the list's pull to refresh is off, so a finger moving a little up or down keeps scrolling it.
 */
public class VideoRecommendRecylerView extends RecyclerView {

    private SwipeRefreshLayoutBoth mSwipeRefreshLayoutBoth;

    public VideoRecommendRecylerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeRefreshLayoutBoth(SwipeRefreshLayoutBoth swipeRefreshLayoutBoth) {
        mSwipeRefreshLayoutBoth = swipeRefreshLayoutBoth;
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (mSwipeRefreshLayoutBoth != null) {
            mSwipeRefreshLayoutBoth.setEnabled(state == SCROLL_STATE_IDLE);
        }
    }
}

package qsbk.app.core.widget.refresh;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Refresh by a pull up from the bottom: once its child can't scroll further down, dragging up
 * lifts the child and shows a spinner below it; let go past the trigger distance, the spinner
 * stays and the listener is told to load. setRefreshing(false) puts the child back.
 */
public class SwipeRefreshLayoutBottom extends SwipeRefreshLayoutBoth {

    public interface OnRefreshListener {
        void onRefresh();
    }

    public SwipeRefreshLayoutBottom(Context context, AttributeSet attrs) {
        super(context, attrs, SwipeRefreshLayoutDirection.BOTTOM);
    }

    public void setOnRefreshListener(final OnRefreshListener listener) {
        super.setOnRefreshListener(new SwipeRefreshLayoutBoth.OnRefreshListener() {
            @Override
            public void onRefresh(SwipeRefreshLayoutDirection direction) {
                listener.onRefresh();
            }
        });
    }
}

/*
 * Shows each small gift as a row that slides in from the left and is removed after SHOW_TIME.
 * There are at most MAX_ROWS rows: adding one more drops the oldest at once, and that row's
 * pending removal then finds it already gone.
 */
package qsbk.app.live.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import qsbk.app.core.d.CoreUtils;
import qsbk.app.live.R;
import qsbk.app.live.model.LiveMessage;

/**
 * The strip of small gifts: each gift slides in as a row (sender, message, gift, count) and goes
 * after a few seconds; two rows at most, the oldest leaves first.
 */
public class GiftLayout extends LinearLayout {

    /**
     * How long a row stays, in milliseconds: 3 seconds.
     */
    private static final long SHOW_TIME = 3000;
    private static final int MAX_ROWS = 2;

    private boolean mHideCount;

    public GiftLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void hideGiftCount(boolean hide) {
        mHideCount = hide;
    }

    public void addGift(LiveMessage gift) {
        // Inflated without attaching, so the row is added only after the oldest row has been
        // trimmed.
        final View row = LayoutInflater.from(getContext()).inflate(R.layout.live_gift_item, this, false);
        LargeGiftLayout.bindUserInfo(row, gift);
        CoreUtils.getInstance().getImageProvider().loadGift((ImageView) row.findViewById(R.id.live_gift_image), gift.m.g.m, false);
        TextView count = (TextView) row.findViewById(R.id.live_gift_count);
        // The count reads "x" plus c, e.g. "x5" when c is 5.
        count.setText("x" + gift.m.c);
        count.setVisibility(mHideCount ? GONE : VISIBLE);
        // With two rows showing, the top one at index 0 goes and the new row becomes the second.
        if (getChildCount() >= MAX_ROWS) {
            removeViewAt(0);
        }
        addView(row);
        // The row starts one full row width to the left and slides into place in 300 ms.
        TranslateAnimation in = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, -1, TranslateAnimation.RELATIVE_TO_SELF, 0, 0, 0, 0, 0);
        in.setDuration(300);
        row.startAnimation(in);
        // Removes this row only; a row already pushed out is no longer a child when this runs.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                removeView(row);
            }
        }, SHOW_TIME);
    }

    public void releaseResource() {
        removeAllViews();
    }
}

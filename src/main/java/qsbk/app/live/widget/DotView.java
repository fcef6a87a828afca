/*
 * Builds a row of ImageView dots, one per page, each showing either the selected or the normal
 * drawable. The drawable, spacing and size setters only store values, so they must be called
 * before setDotCount, which creates the dots from them.
 */
package qsbk.app.live.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A row of page dots, one a page, the selected one in its own picture.
 */
public class DotView extends LinearLayout {

    private int mNormal;
    private int mSelected;
    private int mLeftMargin;
    private int mDotHeight;
    private int mDotWide;
    private int mSelectedDot;

    public DotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void setDotNormal(int drawableRes) {
        mNormal = drawableRes;
    }

    public void setDotSelected(int drawableRes) {
        mSelected = drawableRes;
    }

    public void setLeftMargin(int px) {
        mLeftMargin = px;
    }

    public void setDotHeight(int px) {
        mDotHeight = px;
    }

    public void setDotWide(int px) {
        mDotWide = px;
    }

    public void setDotCount(int count) {
        removeAllViews();
        for (int i = 0; i < count; i++) {
            // Each dot gets the stored width and height; the margin only goes between dots, so the
            // first has none.
            LayoutParams lp = new LayoutParams(mDotWide, mDotHeight);
            lp.leftMargin = i > 0 ? mLeftMargin : 0;
            ImageView dot = new ImageView(getContext());
            dot.setScaleType(ImageView.ScaleType.FIT_XY);
            addView(dot, lp);
        }
        // The selection is kept across a recount while it is still in range: if dot 3 is selected
        // and the new count is 2, it resets to 0.
        setSelectedDot(mSelectedDot < count ? mSelectedDot : 0);
    }

    /**
     * The index is stored even when it is out of range; every dot then shows the normal drawable.
     */
    public void setSelectedDot(int index) {
        mSelectedDot = index;
        for (int i = 0; i < getChildCount(); i++) {
            ((ImageView) getChildAt(i)).setImageResource(i == index ? mSelected : mNormal);
        }
    }
}

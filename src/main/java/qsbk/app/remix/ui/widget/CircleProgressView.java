/*
 * Draws a dim full ring, then a coloured arc whose sweep follows the value given to setProgress.
 * setProgress redraws at once, and values above MAX draw a full ring.
 */
package qsbk.app.remix.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring filled clockwise from the top to progress out of MAX.
 */
public class CircleProgressView extends View {

    private static final int MAX = 100;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private long mProgress;

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        // 4 dp converted to pixels through the screen density.
        mPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    public void setProgress(long progress) {
        mProgress = progress;
        invalidate();
    }

    public long getProgress() {
        return mProgress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Insetting by half the stroke keeps the whole stroke inside the view's bounds.
        float inset = mPaint.getStrokeWidth() / 2;
        mOval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        mPaint.setColor(0x55FFFFFF);
        canvas.drawOval(mOval, mPaint);
        mPaint.setColor(0xFFFCBC0E);
        // The arc starts at -90 degrees (the top), and progress 25 sweeps 360 * 25 / 100 = 90
        // degrees.
        canvas.drawArc(mOval, -90, 360f * Math.min(mProgress, MAX) / MAX, false, mPaint);
    }
}

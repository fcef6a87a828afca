package qsbk.app.remix.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills with the progress (0-100), clockwise from the top.
 */
public class CircleProgressView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private long mProgress;

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(getResources().getDisplayMetrics().density * 3);
    }

    public void setProgress(long progress) {
        mProgress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public long getProgress() {
        return mProgress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = mPaint.getStrokeWidth() / 2;
        mOval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        mPaint.setColor(0x55FFFFFF);
        canvas.drawOval(mOval, mPaint);
        mPaint.setColor(0xFFFF4081);
        canvas.drawArc(mOval, -90, mProgress * 360f / 100, false, mPaint);
    }
}

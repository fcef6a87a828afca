package qsbk.app.core.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The app's own volume bar: shown at each volume key, filled to the current level, gone again
 * after a while.
 */
public class VolumeControllerView extends View {

    private static final long SHOW_TIME = 1500;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mCurrent;
    private int mMax = 1;

    private final Runnable mHide = new Runnable() {
        @Override
        public void run() {
            setVisibility(GONE);
        }
    };

    public VolumeControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** direction: 1 up, -1 down. */
    public void setVolume(int current, int max, int direction) {
        mCurrent = current;
        mMax = Math.max(1, max);
        setVisibility(VISIBLE);
        invalidate();
        removeCallbacks(mHide);
        postDelayed(mHide, SHOW_TIME);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mPaint.setColor(0x66FFFFFF);
        canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
        mPaint.setColor(0xFFFCBC0E);
        canvas.drawRect(0, 0, getWidth() * mCurrent / (float) mMax, getHeight(), mPaint);
    }
}

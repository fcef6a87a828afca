/*
 * Draws a loading bar by tiling one bitmap horizontally and shifting it left on each frame. show()
 * sets a started flag and schedules the first redraw. While the flag is set, every onDraw moves
 * the offset and schedules the next redraw mSpeed ms later, so the animation drives itself. stop()
 * clears the flag and redraws once without scheduling another frame.
 */
package qsbk.app.live.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import qsbk.app.core.d.ScreenUtils;
import qsbk.app.live.R;

public class LoadingBar extends ImageView {

    private boolean isStarted;
    private Bitmap mBitmap;
    private float mEveryStepMoved;
    private float mOffset;
    private Rect clipBounds = new Rect();
    private int mSpeed = 25; // 毫秒

    public LoadingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoadingBar(Context context) {
        super(context);
        init();
    }


    private void init() {
        // 1000/mSpeed/10 is integer division: 1000/25/10 = 4, so each 25 ms frame moves
        // ScreenUtils.dp2Px(20)/40.
        mEveryStepMoved = (float) ScreenUtils.dp2Px(20) / (1000 / mSpeed / 10) / 10f;
        try {
        	mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.live_connecting);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			System.gc();
		}
    }

    public void hide() {
        stop();
        setVisibility(View.GONE);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (canvas == null || mBitmap == null || mBitmap.isRecycled()) {
            return;
        }
        canvas.getClipBounds(clipBounds);
        final float width = mBitmap.getWidth();
        final float clipWidth = clipBounds.width();
        // Keeps the offset above minus one tile width, so tiling starts less than one tile left of
        // the view. With a width of 100, an offset of -230 becomes -30, and tiles are drawn at
        // -30, 70, 170 and on until the clip width is covered.
        while (mOffset <= -width) {
            mOffset += width;
        }
        float cursorX = mOffset;
        while (cursorX < clipWidth) {
			int sourceWidth = mBitmap.getWidth();
            canvas.drawBitmap(mBitmap, cursorX, 0, null);
            cursorX += sourceWidth;
        }
        if (isStarted) {
            mOffset -= mEveryStepMoved;
            postInvalidateDelayed(mSpeed);
        }
    }

    public void releaseResource() {
        hide();
        // After this, onDraw returns early. The bitmap is decoded only in the constructors, so a
        // later show() draws nothing.
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    /**
     * Speed is in dp per second: at 40 frames a second, each frame moves dp2Px(speed)/40.
     */
    public void setSpeed(int speed) {
        mEveryStepMoved = (float) ScreenUtils.dp2Px(speed) / (1000 / mSpeed / 10) / 10.0f;
        if (isStarted) {
            invalidate();
        }
    }

    public void show(int delay) {
        setVisibility(View.VISIBLE);
        if (!isStarted) {
            isStarted = true;
            postInvalidateDelayed(delay > mSpeed ? delay : mSpeed);
        }
    }

    public void stop() {
        if (isStarted) {
            isStarted = false;
            invalidate();
        }
    }
}

/*
 * Scrolls a tall, vertically tiled background image downward in an endless loop. show() schedules
 * a handler message, and each time it arrives the handler makes the view visible, moves two
 * vertical positions, posts itself again 25 ms later and asks for a redraw. onDraw builds the
 * tiled bitmap the first time the view has a size, then draws it twice, once at each position, so
 * one copy always follows directly above the other. clear() cancels the pending tick, hides the
 * view, resets both positions and recycles the bitmap so the next draw rebuilds it.
 */
package qsbk.app.live.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import qsbk.app.core.d.ScreenUtils;
import qsbk.app.live.R;

public class LiveRocketBackground extends ImageView {
    private Bitmap mBitmap;
    private float mOffset;
    private float mDrawLength;
    private int mHeightExpect;

    private float firstY = 0;
    private float secondY = 0;
    private final int SPEED_TIME = 25;


    public LiveRocketBackground(Context context) {
        this(context, null);
    }

    public LiveRocketBackground(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    private Handler mHandler;

    private void init() {
        // Distance moved per 25 ms tick: one fortieth of ScreenUtils.dp2Px(2000).
        mOffset = ScreenUtils.dp2Px(2000) / 4f / 10f;
        // Each tick moves firstY down and wraps it to -mDrawLength once it passes mDrawLength.
        // secondY goes one draw length below firstY, or one draw length above it if below would
        // pass mDrawLength. With mDrawLength 1000, firstY moving from 980 to 1030 wraps to -1000
        // and secondY becomes 0; with firstY at 500, secondY becomes -500.
        mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Drops any other queued tick so that only one chain of delayed messages runs.
                mHandler.removeMessages(1);
                switch (msg.what) {
                    case 1:
                        setVisibility(View.VISIBLE);
                        firstY += mOffset;
                        if (firstY > mDrawLength) {
                            firstY = -mDrawLength;
                        }
                        secondY = firstY + mDrawLength;
                        if (secondY > mDrawLength) {
                            secondY = firstY - mDrawLength;
                        }
                        if (getVisibility() == View.VISIBLE) {
                            mHandler.sendEmptyMessageDelayed(1, SPEED_TIME);
                            postInvalidate();
                        }
                        break;
                    default:
                        break;

                }
            }


        };
    }


    public void clear() {
        mHandler.removeMessages(1);
        setVisibility(View.GONE);
        firstY = 0;
        secondY = 0;
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    public Bitmap createRepeater(float width, float height) {
        try {
            Bitmap _source = BitmapFactory.decodeResource(getResources(), R.drawable.live_rocket_bg);
            if (_source != null) {
                // This is the tile height after scaling the source to the view width, truncated to
                // int, and m is how many tiles are stacked. With a tile height of 300 and a view
                // height of 1000, the expression gives 4 and the remainder check raises it to 5;
                // with a view height of 900 it gives 3 and stays 3.
                int _scaleHeight = (int) width * _source.getHeight() / _source.getWidth();
                int m = (int) ((_scaleHeight + height - 1) / _scaleHeight);
                if (_scaleHeight < height && ((int) height % _scaleHeight) != 0) {
                    m++;
                }
                int sourceHeight = _source.getHeight();

                // mHeightExpect is the unscaled height of the stacked bitmap, and mDrawLength is
                // that height once scaled to the view width.
                mHeightExpect = m * sourceHeight;
                mDrawLength = m * _scaleHeight;
                // When both positions are equal, as after clear() or on the first build, the
                // second copy is moved one draw length above the first so the two copies don't
                // overlap.
                if (secondY == firstY) {
                    secondY = firstY - mDrawLength;
                    if (secondY < -mDrawLength) {
                        secondY = firstY + mDrawLength;
                    }
                }

                Bitmap bmp = Bitmap.createBitmap(_source.getWidth(), mHeightExpect, Bitmap.Config.ARGB_8888);
                Canvas blurCanvas = new Canvas(bmp);
                for (int i = 0; i < m; i++) {
                    blurCanvas.drawBitmap(_source, 0, i * sourceHeight, null);
                }
                _source.recycle();
                return bmp;
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            System.gc();
        }
        return null;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float _width = getWidth();
        float _height = getHeight();
        if (_width > 0 && _height > 0) {
            if (mBitmap == null) {
                mBitmap = createRepeater(_width, _height);
                if (mBitmap != null) {
                    // Recomputed from the finished bitmap's aspect ratio, without the int
                    // truncation used for the tile height in createRepeater.
                    mDrawLength = (mBitmap.getHeight() * _width / mBitmap.getWidth());
                }
            }
            if (mBitmap != null) {
                canvas.clipRect(0, 0, _width, _height);
                Rect src = new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
                Rect target = new Rect(0, (int) (firstY), (int) _width, (int) ((firstY + mDrawLength)));
                Rect target2 = new Rect(0, (int) secondY, (int) _width, (int) (secondY + mDrawLength));
                canvas.drawBitmap(mBitmap, src, target, null);
                canvas.drawBitmap(mBitmap, src, target2, null);
            }

        }
    }

    public void show(int delay) {
        mHandler.removeMessages(1);//防止上一个动画未结束
        mHandler.sendEmptyMessageDelayed(1, delay);
    }

}

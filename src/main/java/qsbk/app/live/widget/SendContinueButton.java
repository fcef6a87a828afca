/*
 * Draws a round countdown indicator: a red disc with a 4 dp rim around an inner disc whose pink
 * area depends on mPercent. onDraw schedules its own redraw every 50 ms, so setPercent() only
 * stores the value and the next frame shows it. Width alone sets both the center and the radius,
 * so the drawing assumes a square view.
 */
package qsbk.app.live.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import qsbk.app.core.d.ScreenUtils;

public class SendContinueButton extends View{

    private int mForegroundColor;
    private Paint mForegroundPaint;
    private int mBackgroundColor;
    private Paint mBackgroundPaint;
    private float mPercent;
    private int mCircleWidth;
    private float center;
    private float radius;
    private Path path;
    private RectF oval;

    public SendContinueButton(Context context) {
        this(context, null);
    }

    public SendContinueButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SendContinueButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mForegroundColor = Color.rgb(249,204,226);
        mBackgroundColor = Color.RED;
        mPercent = 1.0f;
        mCircleWidth = ScreenUtils.dp2Px(4);

        mForegroundPaint = new Paint();
        mForegroundPaint.setColor(mForegroundColor);
        mForegroundPaint.setStyle(Paint.Style.FILL);
        mForegroundPaint.setAntiAlias(true);

        mBackgroundPaint = new Paint();
        mBackgroundPaint.setColor(mBackgroundColor);
        mBackgroundPaint.setStyle(Paint.Style.FILL);
        mBackgroundPaint.setAntiAlias(true);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // getWidth()/2 is integer division, so an odd width loses half a pixel.
        center = getWidth()/2;
        radius = center - mCircleWidth;

        oval = new RectF(center-radius,center - radius,center + radius,center + radius);
        path = new Path();

        // Above one half, drawArc without the center fills the circular segment cut off by a
        // chord. The segment is centered on the top of the disc and spans 360*(1-mPercent)
        // degrees. At 0.75 it spans 90 degrees and the chord lies 0.707*radius above the center;
        // at 1 no pink is drawn.
        if(mPercent > 0.5f){
            canvas.drawCircle(center, center, center, mBackgroundPaint);
            canvas.drawArc(oval,-90-(1-mPercent)*180,360*(1-mPercent), false, mForegroundPaint);

            double sin = Math.sin((1-mPercent)*Math.PI) * radius;
            double cos = Math.cos((1-mPercent)*Math.PI) * radius;
            path.moveTo(center-(float)sin,center-(float)cos);
            path.lineTo(center+(float)sin,center-(float)cos);
            path.lineTo(center,center);
            path.close();
            canvas.drawPath(path,mBackgroundPaint);
        }else{
            canvas.drawCircle(center, center, center, mBackgroundPaint);
            canvas.drawCircle(center, center, radius, mForegroundPaint);
            canvas.drawArc(oval,-90+(1-mPercent)*180,360*mPercent, false, mBackgroundPaint);
            double cos = Math.cos((0.5-mPercent)*Math.PI) * radius;
            double sin = Math.sin((0.5-mPercent)*Math.PI) * radius;
            path.moveTo(center-(float)cos,center+(float)sin);
            path.lineTo(center+(float)cos,center+(float)sin);
            path.lineTo(center,center);
            path.close();
            canvas.drawPath(path, mForegroundPaint);
        }


        postInvalidateDelayed(50);
    }

    public void setPercent(float percent){
        mPercent = percent;
    }
}

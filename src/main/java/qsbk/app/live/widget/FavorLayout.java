/*
 * Spawns heart ImageViews that fade and scale in, then float along a random cubic Bezier curve
 * from near the bottom centre up to the top edge while fading out, and removes each one when its
 * animation ends. onMeasure must run before any heart can appear: it records the layout size and
 * builds the shared layout params, and addFavor drops requests until then. Once 100 children are
 * on screen, further colour indexes wait in a queue of at most 150, and each removed heart starts
 * the oldest waiting one. Multi-heart requests are spread over time through a Handler, and
 * releaseResource cancels those, empties the queue and removes every view.
 */
package qsbk.app.live.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Random;

import qsbk.app.core.d.Logger;
import qsbk.app.core.d.ScreenUtils;
import qsbk.app.live.R;

public class FavorLayout extends RelativeLayout {
    private String TAG = FavorLayout.class.getSimpleName();
    public static final int FAVOR_COUNT = 10;
    public static final int LOVE_ANIM_DURATION = 3000;
    private Drawable[] favor_imgs;

    private Random random = new Random();
    /**
     * Every heart uses the intrinsic size of the tenth drawable, set in initIfNeed; mWidth and
     * mHeight are the measured size of this layout.
     */
    private int dWidth;
    private int dHeight;
    private int mHeight;
    private int mWidth;
    private Interpolator line = new LinearInterpolator();
    private Interpolator acc = new LinearInterpolator();
    private Interpolator dce = new LinearInterpolator();
    private Interpolator accdec = new LinearInterpolator();
    private Interpolator[] interpolators;
    /**
     * Shared by every heart and rebuilt on each measure; it stays null until the first onMeasure,
     * and addFavor uses that null to mean not ready.
     */
    private RelativeLayout.LayoutParams lp;

    private static final int MAX_SHOWING_FAVOR_COUNT = 100;
    private static final int MAX_WAITING_FAVOR_COUNT = 150;
    /**
     * FIFO of colour indexes that arrived while the on-screen cap was reached; entries are taken
     * from index 0.
     */
    private ArrayList<Integer> mWaitingLoves = new ArrayList<>();
    // Holds the delayed hearts of a multi-heart request, so that releaseResource drops them.
    private Handler mHandler = new Handler();

    public FavorLayout(Context context) {
        this(context, null);
    }

    public FavorLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FavorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The 500 ms enter set and the 3000 ms path animator run together, so a heart lives about 3000
     * ms; the interpolator picked from the four slots is applied to the child animations.
     */
    private Animator getAnimator(View target) {
        AnimatorSet enter = getEnterAnimtor(target);
        ValueAnimator bezierValueAnimator = getBezierValueAnimator(target);
        AnimatorSet finalSet = new AnimatorSet();
        finalSet.playTogether(enter, bezierValueAnimator);
        finalSet.setInterpolator(interpolators[random.nextInt(4)]);
        finalSet.setTarget(target);
        return finalSet;

    }

    /**
     * Starts where the heart's top-left sits at the bottom edge, (mWidth - dWidth)/2 + 17dp
     * across, and ends at y 0 with x random in [0, mWidth - dWidth/2). With mWidth 1080, dWidth
     * 80, mHeight 1200 and dHeight 80, the start is (500 px + 17dp, 1120) and the end x falls in
     * [0, 1040).
     */
    private ValueAnimator getBezierValueAnimator(View target) {
        BezierEvaluator evaluator = new BezierEvaluator(getPointF(2), getPointF(1));
        ValueAnimator animator = ValueAnimator.ofObject(evaluator, new PointF((mWidth - dWidth) / 2 + ScreenUtils.dp2Px(17), mHeight - dHeight), new PointF(random.nextInt(mWidth - dWidth / 2), 0));
        animator.addUpdateListener(new PositionUpdateListener(target));
        animator.setTarget(target);
        animator.setDuration(3000);
        return animator;
    }

    private AnimatorSet getEnterAnimtor(View target) {
        ObjectAnimator alpha = ObjectAnimator.ofFloat(target, View.ALPHA, 0.4f, 1f);
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(target, View.SCALE_X, 0.4f, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(target, View.SCALE_Y, 0.4f, 1f);


        AnimatorSet enter = new AnimatorSet();
        enter.setDuration(500);
        enter.playTogether(alpha, scaleX, scaleY);
        enter.setTarget(target);
        return enter;
    }

    /**
     * Scale 1 draws y from the upper half [0, (mHeight - dHeight)/2); any other scale draws it
     * from the band just below, [(mHeight - dHeight)/2, 3(mHeight - dHeight)/4). With mHeight -
     * dHeight 1120, that is [0, 560) versus [560, 840), so the first control point sits low and
     * the second high and the path climbs. Random.nextInt needs a positive bound, so the layout
     * must be wider than a heart and at least four pixels taller.
     */
    private PointF getPointF(int scale) {
        PointF pointF = new PointF();
        pointF.x = random.nextInt((mWidth - dWidth));
        if (scale == 1) {
            pointF.y = random.nextInt((mHeight - dHeight) / 2);
        } else {
            pointF.y = random.nextInt((mHeight - dHeight) / 4) + (mHeight - dHeight) / 2;
        }

        return pointF;
    }

    /**
     * Cubic Bezier over start, pointF1, pointF2 and end, weighted (1-t)^3, 3(1-t)^2 t, 3(1-t)t^2
     * and t^3; t 0 gives the start and t 1 the end, and at t 0.5 the weights are 0.125, 0.375,
     * 0.375 and 0.125.
     */
    public class BezierEvaluator implements TypeEvaluator<PointF> {
        private PointF pointF1;
        private PointF pointF2;

        public BezierEvaluator(PointF pointF1, PointF pointF2) {
            this.pointF1 = pointF1;
            this.pointF2 = pointF2;
        }

        @Override
        public PointF evaluate(float time, PointF startValue, PointF endValue) {
            float timeLeft = 1.0f - time;
            PointF point = new PointF();// 结果

            point.x = timeLeft * timeLeft * timeLeft * (startValue.x)
                    + 3 * timeLeft * timeLeft * time * (pointF1.x)
                    + 3 * timeLeft * time * time * (pointF2.x)
                    + time * time * time * (endValue.x);

            point.y = timeLeft * timeLeft * timeLeft * (startValue.y)
                    + 3 * timeLeft * timeLeft * time * (pointF1.y)
                    + 3 * timeLeft * time * time * (pointF2.y)
                    + time * time * time * (endValue.y);
            return point;
        }
    }

    /**
     * Loads the ten drawables once; onMeasure and addFavor both call it, so whichever runs first
     * fills the drawables, the heart size and the interpolator slots.
     */
    private void initIfNeed() {
        if (favor_imgs == null) {
            favor_imgs = new Drawable[FAVOR_COUNT];
            favor_imgs[0] = getResources().getDrawable(R.drawable.live_favor_1);
            favor_imgs[1] = getResources().getDrawable(R.drawable.live_favor_2);
            favor_imgs[2] = getResources().getDrawable(R.drawable.live_favor_3);
            favor_imgs[3] = getResources().getDrawable(R.drawable.live_favor_4);
            favor_imgs[4] = getResources().getDrawable(R.drawable.live_favor_5);
            favor_imgs[5] = getResources().getDrawable(R.drawable.live_favor_6);
            favor_imgs[6] = getResources().getDrawable(R.drawable.live_favor_7);
            favor_imgs[7] = getResources().getDrawable(R.drawable.live_favor_8);
            favor_imgs[8] = getResources().getDrawable(R.drawable.live_favor_9);
            favor_imgs[9] = getResources().getDrawable(R.drawable.live_favor_10);
            dWidth = favor_imgs[9].getIntrinsicWidth();
            dHeight = favor_imgs[9].getIntrinsicHeight();

            interpolators = new Interpolator[4];
            interpolators[0] = line;
            interpolators[1] = acc;
            interpolators[2] = dce;
            interpolators[3] = accdec;
        }
    }

    public void addFavor(int loveColorIndex) {
        addFavor(loveColorIndex, 0);
    }

    /**
     * @param loveColorIndex 颜色ID
     * @param favor          点赞个数
     * @param timeSeconds    时间长短,单位秒
     */
    public void addFavor(final int loveColorIndex, int favor, int timeSeconds) {
        Logger.d(TAG, "live add love color index " + loveColorIndex + " favor " + favor);
        addFavor(loveColorIndex);

        // Gap between hearts in ms: 200 when either argument is not positive, otherwise
        // (timeSeconds + 1) * 1000 / favor with a floor of 10. For favor 5 and 2 seconds the gap
        // is 3000/5 = 600; for favor 1000 and 1 second it is 2, raised to 10.
        int arg = 200;
        if (timeSeconds > 0 && favor > 0) {
            arg = (timeSeconds + 1) * 1000 / favor;
            if (arg < 10) {
                arg = 10;
            }
        }
        final int cost = arg;
        // The first heart was shown above, so only favor - 1 are posted. random.nextInt() % cost
        // lies in (-cost, cost), so heart m lands between (m-1)*cost and (m+1)*cost; for m 1 and
        // cost 600 that is 0 to 1200 ms, and a negative total runs as soon as possible.
        for (int m = 1; m < favor; m++) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    addFavor(loveColorIndex);
                }
            }, (m * cost) + (random.nextInt() % cost));
        }
    }

    public void addFavor(final int loveColorIndex, long delay) {
        initIfNeed();
        // Not measured yet: there is no room for a heart to fly in.
        if (lp == null) {
            return;
        }
        // At the cap the request is queued instead of shown, and dropped silently once 150 are
        // waiting.
        synchronized (this) {
            int count = getChildCount();
            if (count >= MAX_SHOWING_FAVOR_COUNT) {
                if (mWaitingLoves.size() < MAX_WAITING_FAVOR_COUNT) {
                    mWaitingLoves.add(loveColorIndex);
                }
                return;
            }
        }

        // Indexes 1 to 10 select favor_imgs[index - 1]; zero or below picks by current time in ms
        // modulo 10; above 10 falls back to the first drawable. For example 3 gives favor_imgs[2]
        // and 12 gives favor_imgs[0].
        int colorIndex = 0;
        if (loveColorIndex <= 0) {
            colorIndex = (int)(System.currentTimeMillis() % favor_imgs.length);
        }else if (loveColorIndex <= favor_imgs.length) {
            colorIndex = loveColorIndex-1;
        }

        ImageView image = new ImageView(getContext());
        image.setImageDrawable(favor_imgs[colorIndex]);
        image.setLayoutParams(lp);
        // lp aligns the heart to the bottom, but once the path animator runs its setX and setY
        // place it on every frame.
        addView(image);
        Animator animator = getAnimator(image);
        animator.addListener(new FavorAnimatorListener(image));
        if (delay != 0) {
            animator.setStartDelay(delay);
        }
        animator.start();
    }

    /**
     * Moves the heart to each point from the evaluator and fades it from 1 to 0 by the animated
     * fraction, so halfway through it is at alpha 0.5.
     */
    private class PositionUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        private View target;

        public PositionUpdateListener(View target) {
            this.target = target;
        }

        public void onAnimationUpdate(ValueAnimator animation) {
            PointF pointF = (PointF) animation.getAnimatedValue();
            target.setX(pointF.x);
            target.setY(pointF.y);
            target.setAlpha(1 - animation.getAnimatedFraction());  //设置alpha属性
        }
    }

    /**
     * The drawables in favor_imgs are shared by all hearts, so clearing the callback unhooks this
     * finished view from a drawable that other hearts keep using. Removal is posted so the child
     * list changes after this animation callback returns.
     */
    private class FavorAnimatorListener extends AnimatorListenerAdapter {
        private ImageView target;

        public FavorAnimatorListener(ImageView target) {
            this.target = target;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            target.setVisibility(View.GONE);
            Drawable drawable = target.getDrawable();
            if (drawable != null) {
                drawable.setCallback(null);
            }
            target.setImageDrawable(null);
            target.clearAnimation();
            target.clearFocus();
            post(new Runnable() {
                @Override
                public void run() {
                    removeView(target);
                    // Each finished heart frees one slot once it is removed, which goes to the
                    // oldest queued colour.
                    if (mWaitingLoves.size() > 0) {
                        int color_index;
                        synchronized (this) {
                            color_index = mWaitingLoves.remove(0);
                        }
                        // This goes back through the cap check, so the queued heart is shown only
                        // if a slot is still free.
                        addFavor(color_index);
                    }
                }
            });
        }
    }

    /**
     * Recomputed on every measure, so hearts added later take the new size; the left margin
     * centres a heart and shifts it 16dp right, for example (1080 - 80)/2 = 500 px plus 16dp.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidth = getMeasuredWidth();
        mHeight = getMeasuredHeight();

        // dWidth and dHeight come from initIfNeed.
        initIfNeed();
        lp = new RelativeLayout.LayoutParams(dWidth, dHeight);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        int leftMargin = ScreenUtils.dp2Px(16);
        lp.leftMargin=(mWidth - dWidth) / 2+leftMargin;
    }

    /**
     * Only the delayed hearts posted on mHandler are cancelled; removal runnables posted with
     * View.post sit on the view's own queue.
     */
    public void releaseResource(){
        mHandler.removeCallbacksAndMessages(null);
        mWaitingLoves.clear();
        removeAllViews();
    }
}

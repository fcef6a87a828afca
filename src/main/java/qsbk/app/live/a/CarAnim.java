/*
 * Plays the car large-gift animation. A car body and two wheel views start just off the left edge.
 * Each of them, plus the user-info layout, is driven by the same three-phase animator, so they
 * move right together while drifting down. During the move, two runnables repost themselves every
 * 150 ms and swap each wheel's image among four rotated copies of the wheel bitmap. Those copies
 * are cached as soft references and rebuilt when cleared. The body's end listener removes its
 * view, cancels both runnables and posts the next animation, and releaseResource recycles the
 * cached copies.
 */
package qsbk.app.live.a;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.lang.ref.SoftReference;

import qsbk.app.live.R;
import qsbk.app.live.model.LiveMessage;
import qsbk.app.live.widget.LargeGiftLayout;

/**
 * 汽车动画
 */
public class CarAnim extends LargeGiftAnim {

    /**
     * The body is as wide as mWidth and 0.614 of that tall, so 1080 gives 663.
     */
    private int carWidth = mWidth;
    private int carHeight = (int) (mWidth * 0.614);
    /**
     * rotateIndex advances in setCarWheelDegree, which runs for the view given to rotateBackWheel.
     * rotateIndex2 advances in setBackCarWheelDegree, which runs for the view given to
     * rotateWheel. Each cycles through 0..3 and selects a slot in wheels.
     */
    private int rotateIndex;
    private int rotateIndex2;
    /**
     * Each runnable is created lazily on first use and set back to null by the body's end
     * listener. A later animation then builds new ones that capture its own views.
     */
    private Runnable mRotateRunnable;
    private Runnable mBackRotateRunnable;
    /**
     * Four slots, where slot i holds the wheel rotated (i + 1) * 90 degrees. The array is null
     * until first use and again after releaseResource.
     */
    private SoftReference<Bitmap>[] wheels;

    public CarAnim(Context context, LargeGiftLayout parent) {
        super(context, parent);
    }

    /**
     * Does nothing while the listener reports message overload. Otherwise it takes the bitmap the
     * given view currently shows. On the first call it fills all four slots from that bitmap, and
     * on later calls it rebuilds only the two slots about to be shown. The first call comes from
     * the position setters while the views still show the original wheel bitmap.
     */
    private void createWheelBitmapIfRecycled(ImageView back_car_wheel) {
        if (mLiveMessageListener != null && mLiveMessageListener.isMessageOverload()) return;
        BitmapDrawable backCarWheelDrawable = (BitmapDrawable) back_car_wheel.getDrawable();
        Bitmap backCarWheelBitmap = backCarWheelDrawable != null ? backCarWheelDrawable.getBitmap():null;
        if (backCarWheelBitmap != null && !backCarWheelBitmap.isRecycled()) {
            if (wheels == null || wheels.length == 0) {
                Matrix matrix = new Matrix();
                wheels = new SoftReference[4];
                for (int i = 1; i <= 4; i++) {
                    // i runs from 1 to 4, so slot 0 holds 90 degrees and slot 3 holds 360 degrees,
                    // which is the same orientation as the source.
                    matrix.setRotate(i * 90);
                    // A 90 or 270 degree turn swaps the dimensions, so a 40x80 source gives an
                    // 80x40 copy; filter=true smooths the resampled pixels.
                    Bitmap wheel = Bitmap.createBitmap(backCarWheelBitmap, 0, 0, backCarWheelBitmap.getWidth(), backCarWheelBitmap.getHeight(), matrix, true);
                    wheels[i - 1] = new SoftReference<>(wheel);
                }
            }

            //软引用的轮子图片可能已被回收，需要重新生成
            if (wheels[rotateIndex] == null || wheels[rotateIndex].get() == null || wheels[rotateIndex].get().isRecycled()) {
                Matrix matrix = new Matrix();
                // Uses the same index-to-angle mapping as the first fill, so index 2 gives 270
                // degrees.
                matrix.setRotate((rotateIndex + 1) * 90);
                Bitmap wheel = Bitmap.createBitmap(backCarWheelBitmap, 0, 0, backCarWheelBitmap.getWidth(), backCarWheelBitmap.getHeight(), matrix, true);
                wheels[rotateIndex] = new SoftReference<>(wheel);
            }

            if (wheels[rotateIndex2] == null || wheels[rotateIndex2].get() == null || wheels[rotateIndex2].get().isRecycled()) {
                Matrix matrix = new Matrix();
                matrix.setRotate((rotateIndex2 + 1) * 90);
                Bitmap wheel = Bitmap.createBitmap(backCarWheelBitmap, 0, 0, backCarWheelBitmap.getWidth(), backCarWheelBitmap.getHeight(), matrix, true);
                wheels[rotateIndex2] = new SoftReference<>(wheel);
            }
        }

    }

    /**
     * Moves the view right by mWidth + carWidth and down by mHeight / 8 over three sequential
     * phases: 1 s to half, 5 s to five eighths, and 1 s to the full amount. With mWidth = carWidth
     * = 1080 and mHeight = 1920, X stops at 1080, 1350 and 2160, and Y stops at 120, 150 and 240.
     * A body that starts at left -carWidth therefore ends with its left edge at mWidth, just past
     * the right side.
     */
    private AnimatorSet getCarFullAnimator(View car_full) {
        AnimatorSet animatorSet = new AnimatorSet();
        // 0 -> 1/4
        AnimatorSet carSet1 = new AnimatorSet();
        carSet1.playTogether(
                // 0 -> (mWidth + carWidth) * 1 / 2
                ObjectAnimator.ofFloat(car_full, TRANSLATION_X, 0, (mWidth + carWidth) * 1 / 2),
                // 0 --> mHeight / 8 * 1 / 2
                ObjectAnimator.ofFloat(car_full, TRANSLATION_Y, 0, mHeight / 8 * 1 / 2)
        );
        carSet1.setDuration(1000);
        // 1/4 -> 5 / 8
        AnimatorSet carSet2 = new AnimatorSet();
        carSet2.playTogether(
                // (mWidth + carWidth) * 1 / 2 -> (mWidth + carWidth) * 5 / 8
                ObjectAnimator.ofFloat(car_full, TRANSLATION_X, (mWidth + carWidth) * 1 / 2, (mWidth + carWidth) * 5 / 8),
                // mHeight / 8 * 1 / 2 -> mHeight / 8 * 5 / 8
                ObjectAnimator.ofFloat(car_full, TRANSLATION_Y, mHeight / 8 * 1 / 2, mHeight / 8 * 5 / 8)
        );
        carSet2.setDuration(5000);
        // 5/8 -> 1
        AnimatorSet carSet3 = new AnimatorSet();
        carSet3.playTogether(
                // (mWidth + carWidth) * 5 / 8 -> (mWidth + carWidth)
                ObjectAnimator.ofFloat(car_full, TRANSLATION_X, (mWidth + carWidth) * 5 / 8, mWidth + carWidth),
                // mHeight / 8 * 5 / 8 --> mHeight / 8
                ObjectAnimator.ofFloat(car_full, TRANSLATION_Y, mHeight / 8 * 5 / 8, mHeight / 8)
        );
        carSet3.setDuration(1000);


        animatorSet.playSequentially(
                carSet1,
                carSet2,
                carSet3
        );


        animatorSet.setTarget(car_full);
        return animatorSet;
    }

    @Override
    public long getGiftId() {
        return 7;
    }

    /**
     * Each run shows the next image through setCarWheelDegree and posts again. The loop stops only
     * when the body's end listener removes the runnable, or when an overload makes this return
     * without posting. The runnable is built once and keeps the first view it was given.
     */
    private void rotateBackWheel(final ImageView car_wheel) {
        if (mLiveMessageListener != null && mLiveMessageListener.isMessageOverload()) return;
        if (mBackRotateRunnable == null) {
            mBackRotateRunnable = new Runnable() {
                @Override
                public void run() {
                    setCarWheelDegree(car_wheel);
                    rotateBackWheel(car_wheel);
                }
            };
        }
        postDelayed(mBackRotateRunnable, 150);
    }

    /**
     * Works like rotateBackWheel, except that each tick goes through setBackCarWheelDegree and
     * therefore steps rotateIndex2.
     */
    private void rotateWheel(final ImageView car_wheel) {
        if (mLiveMessageListener != null && mLiveMessageListener.isMessageOverload()) return;
        if (mRotateRunnable == null) {
            mRotateRunnable = new Runnable() {
                @Override
                public void run() {
                    setBackCarWheelDegree(car_wheel);
                    rotateWheel(car_wheel);
                }
            };
        }
        postDelayed(mRotateRunnable, 150);
    }

    /**
     * Shows slot rotateIndex2 and then advances it modulo 4, so 3 wraps to 0. The index advances
     * even when wheels is null. If the refresh returned early on overload and the slot's reference
     * was cleared, get() gives null and the view is left without an image for that tick.
     */
    private void setBackCarWheelDegree(final ImageView car_wheel) {
        createWheelBitmapIfRecycled(car_wheel);
        if (wheels != null && rotateIndex2 < wheels.length) {
            car_wheel.setImageBitmap(wheels[rotateIndex2].get());
        }
        rotateIndex2 = (rotateIndex2 + 1) % 4;
    }

    /**
     * Sizes are fractions of the car height: carHeight 663 gives a 66 x 170 wheel. The offsets are
     * fractions of the body placed by setCarFullPosition, so the wheel starts off-screen left
     * together with the body.
     */
    private void setBackCarWheelPosition(ImageView back_car_wheel) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) (carHeight * 0.32 * 0.3145), (int) (carHeight * 0.32 * 0.805));
        layoutParams.topMargin = mHeight / 4 + (int) (carHeight * 0.306);
        layoutParams.leftMargin = -carWidth + (int) (carWidth * 0.048);

        // Called before any rotation tick, while the view still shows the original wheel, so the
        // first cache fill is built from the unrotated bitmap.
        createWheelBitmapIfRecycled(back_car_wheel);
        back_car_wheel.setScaleType(ImageView.ScaleType.FIT_XY);
        back_car_wheel.setRotation(-5.45f);
        back_car_wheel.setLayoutParams(layoutParams);
        addView(back_car_wheel);
    }

    /**
     * The top is at a quarter of mHeight and the left is at -carWidth, so the body starts just off
     * the left edge. The cast requires an ImageView.
     */
    private void setCarFullPosition(View car_full) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(carWidth, carHeight);
        layoutParams.topMargin = mHeight / 4;
        layoutParams.leftMargin = -carWidth;
        ((ImageView) car_full).setScaleType(ImageView.ScaleType.FIT_XY);
        car_full.setLayoutParams(layoutParams);
        addView(car_full);
    }

    /**
     * Works like setBackCarWheelDegree, but reads and advances rotateIndex.
     */
    private void setCarWheelDegree(ImageView car_wheel) {
        createWheelBitmapIfRecycled(car_wheel);
        if (wheels != null && rotateIndex < wheels.length) {
            car_wheel.setImageBitmap(wheels[rotateIndex].get());
        }
        rotateIndex = (rotateIndex + 1) % 4;
    }

    /**
     * The front wheel is 0.16 of the car height wide and 0.32 of it tall, so 663 gives 106 x 212.
     * Its offsets are fractions of the body, like the back wheel's.
     */
    private void setFrontCarWheelPosition(ImageView car_wheel) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) (carHeight * 0.32 * 0.5), (int) (carHeight * 0.32));
        layoutParams.topMargin = mHeight / 4 + (int) (carHeight * 0.48);
        layoutParams.leftMargin = -carWidth + (int) (carWidth * 0.369);
        createWheelBitmapIfRecycled(car_wheel);
        car_wheel.setScaleType(ImageView.ScaleType.FIT_XY);
        car_wheel.setRotation(-10.15f);
        car_wheel.setLayoutParams(layoutParams);
        addView(car_wheel);
    }

    /**
     * Both bitmaps must pass the check before any view is created. Views are added as back wheel,
     * body, then front wheel, and RelativeLayout draws children in that order. The body therefore
     * covers the back wheel, and the front wheel sits on top of the body.
     */
    @Override
    public void onLoadAnim(LiveMessage giftMessage) {
        final Bitmap car_full = getGiftBitmap("car", R.drawable.live_car_full);
        final Bitmap car_wheel = getGiftBitmap("car_wheel", R.drawable.live_car_wheel);
        if (!termAnimIfBitmapInvalid(giftMessage, car_full, car_wheel)) {
            final ImageView back_car_wheel = new ImageView(context);
            back_car_wheel.setImageBitmap(car_wheel);
            setBackCarWheelPosition(back_car_wheel);
            rotateBackWheel(back_car_wheel);

            final ImageView car_full_view = new ImageView(context);
            car_full_view.setImageBitmap(car_full);
            setCarFullPosition(car_full_view);

            final ImageView car_wheel_view = new ImageView(context);
            car_wheel_view.setImageBitmap(car_wheel);
            setFrontCarWheelPosition(car_wheel_view);
            rotateWheel(car_wheel_view);


            // All four sets come from the same recipe and are started together below, so the body,
            // both wheels and the user-info layout keep their relative positions.
            final AnimatorSet carSet = getCarFullAnimator(car_full_view);

            final AnimatorSet uiSet = getCarFullAnimator(parent.mUserInfoLayout);


            // Removing both runnables here stops the 150 ms loops, which would otherwise keep
            // posting after the car is gone. Nulling them makes the next animation create
            // runnables bound to its own views.
            carSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    removeAnimView(car_full_view);
                    if (mRotateRunnable != null) {
                        removeCallbacks(mRotateRunnable);
                        mRotateRunnable = null;
                    }
                    if (mBackRotateRunnable != null) {
                        removeCallbacks(mBackRotateRunnable);
                        mBackRotateRunnable = null;
                    }

                    postNextAnim();
                }
            });

            final AnimatorSet wheelSet = getCarFullAnimator(car_wheel_view);

            // The wheel sets only remove their own views; the shared cleanup belongs to the body's
            // listener.
            wheelSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    removeAnimView(car_wheel_view);
                }
            });

            final AnimatorSet backWheelSet = getCarFullAnimator(back_car_wheel);

            backWheelSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    removeAnimView(back_car_wheel);
                }
            });

            carSet.start();
            uiSet.start();
            wheelSet.start();
            backWheelSet.start();
        }
    }

    /**
     * Passing null removes every pending callback and message from the parent's mHandler. Each
     * cached wheel that is still live and not yet recycled is then recycled, and the array is
     * dropped so the next createWheelBitmapIfRecycled builds a new one.
     */
    @Override
    public void releaseResource() {
        parent.mHandler.removeCallbacksAndMessages(null);
        if (wheels != null && wheels.length > 0) {
            for (int i = 0; i < wheels.length; i++) {
                SoftReference<Bitmap> wheelRef = wheels[i];
                if (wheelRef != null) {
                    Bitmap wheel = wheelRef.get();
                    if (wheel != null && !wheel.isRecycled()) {
                        wheel.recycle();
                    }
                }
            }
            wheels = null;
        }
    }

    /**
     * Places the user-info layout directly above the body's starting top edge. The left margin
     * -(carWidth + width) / 2 centres it over the body: carWidth 1080 and width 400 give -740, a
     * centre at -540, which matches the body's centre. The shared move then carries it along with
     * the car.
     */
    @Override
    protected void setUserInfoPosition(View userInfoLayout) {

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(userInfoLayout.getWidth(), userInfoLayout.getHeight());
        layoutParams.topMargin = mHeight / 4 - userInfoLayout.getHeight();
        layoutParams.leftMargin = -(carWidth + userInfoLayout.getWidth()) / 2;
        userInfoLayout.setVisibility(VISIBLE);
        userInfoLayout.setLayoutParams(layoutParams);
    }
}

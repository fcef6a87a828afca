/*
 * Plays a full-screen gift animation built from views added on top of a LargeGiftLayout: a dimmed
 * black backdrop, four corner clouds, a moon, three bats, a large figure carrying the sender's
 * info panel with it, and six stars. onLoadAnim builds every layer in one pass. Each layer's view
 * is added invisible, then becomes visible when its delayed runnable or animator chain starts, and
 * is removed when its chain ends. All sizes and positions are fractions of mWidth and mHeight, and
 * the sizes are computed once in the constructor. Only the moon's end listener calls postNextAnim.
 */
package qsbk.app.live.a;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import qsbk.app.live.R;
import qsbk.app.live.model.LiveMessage;
import qsbk.app.live.widget.LargeGiftLayout;

/**
 * 恶魔
 */
public class EvilAnim extends LargeGiftAnim {

    /**
     * Pixel sizes of every layer, derived from the layout size in setAllSize and read later by the
     * set*Anim methods and setUserInfoPosition; for a 1080 px wide layout, cloud_top_left_width is
     * (int)(0.361 * 1080) = 389.
     */
    private int cloud_top_left_width;
    private int cloud_top_left_height;
    private int cloud_top_right_width;
    private int cloud_top_right_height;
    private int cloud_bottom_left_width;
    private int cloud_bottom_left_height;
    private int cloud_bottom_right_width;
    private int cloud_bottom_right_height;

    private int bat1_width;
    private int bat1_height;
    private int bat2_width;
    private int bat2_height;
    private int bat3_width;
    private int bat3_height;

    private int evil_width;
    private int evil_height;
    private int moon_width;
    private int moon_height;
    private int star_width;
    private int star_height;

    /**
     * setAllSize runs after super(...) because it reads mWidth and mHeight, which this class never
     * assigns itself.
     */
    public EvilAnim(Context context, LargeGiftLayout parent) {
        super(context, parent);

        setAllSize();
    }

    /**
     * Each size is a fixed fraction of width or height, and the int cast truncates toward zero.
     * bat3 and the star use only the width, so those two images are square regardless of the
     * layout's aspect ratio.
     */
    private void setAllSize() {
        cloud_top_left_width = (int) (0.361 * mWidth);
        cloud_top_left_height = (int) (0.121 * mHeight);
        cloud_top_right_width = (int) (0.343 * mWidth);
        cloud_top_right_height = (int) (0.335 * mHeight);
        cloud_bottom_left_width = (int) (0.386 * mWidth);
        cloud_bottom_left_height = (int) (0.341 * mHeight);
        cloud_bottom_right_width = (int) (0.478 * mWidth);
        cloud_bottom_right_height = (int) (0.141 * mHeight);

        bat1_width = (int) (0.3 * mWidth);
        bat1_height = (int) (0.08 * mHeight);
        bat2_width = (int) (0.15 * mWidth);
        bat2_height = (int) (0.08 * mHeight);
        bat3_width = (int) (0.09 * mWidth);
        bat3_height = bat3_width;

        evil_width = (int) (0.647 * mWidth);
        evil_height = (int) (0.351 * mHeight);
        moon_width = (int) (0.88 * mWidth);
        moon_height = (int) (0.534 * mHeight);
        star_width = star_height = (int) (0.044 * mWidth);
    }

    @Override
    public void releaseResource() {

    }

    @Override
    public long getGiftId() {
        return 34;
    }

    /**
     * Layers are built in this order, so their views are added in this order. The gift argument is
     * not read here; every layer schedules its own start delay, measured from this call.
     */
    @Override
    protected void onLoadAnim(LiveMessage gift) {
        setBgAnim();
        setCloudAnim();
        setMoonAnim();
        setBatAnim();
        setEvilAnim();
        setStarAnim();
        setUserInfoAnim();
    }

    /**
     * Places the info panel so that its bottom edge touches the top of the figure's starting box
     * and its centre lines up with the figure's centre. For mWidth 1080 the figure is 698 px wide
     * and centred at x 1495.8, so a 200 px panel gets leftMargin (int)(1495.8 - 349 + 249) = 1395.
     * That is off the right edge, matching the figure's off-screen start. setUserInfoAnim then
     * moves the panel by the same fly-in and fly-out translations as the figure.
     */
    @Override
    protected void setUserInfoPosition(View userInfo) {
        RelativeLayout.LayoutParams userInfoParam = new RelativeLayout.LayoutParams(userInfo.getWidth(), userInfo.getHeight());
        userInfoParam.topMargin = (int) (0.67 * mHeight - evil_height * 0.5 - userInfo.getHeight());
        userInfoParam.leftMargin = (int) (1.385 * mWidth- evil_width * 0.5 + (evil_width - userInfo.getWidth()) * 0.5);
        userInfo.setLayoutParams(userInfoParam);
    }

    /**
     * Creates an ImageView sized width × height at the given margins, adds it and hides it. The
     * moon's animator chain makes it visible when it starts.
     */
    private ImageView setMoon(int leftMargin, int topMargin, int width, int height, Bitmap bitmap) {
        ImageView view = new ImageView(context);
        view.setImageBitmap(bitmap);
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(width, height);
        param.leftMargin = leftMargin;
        param.topMargin = topMargin;
        view.setLayoutParams(param);
        addView(view);
        view.setVisibility(View.INVISIBLE);
        return view;
    }

    /**
     * The moon is centred horizontally and its centre sits at 0.012 × mHeight, so most of it
     * starts above the top edge. In argument order, the chain waits 520 ms, then moves down by
     * mWidth in 240 ms, moves to 0.423 × mHeight in 200 ms, moves to 0.45 × mHeight in 120 ms,
     * rotates to −15° over 4400 ms and drops to 1.241 × mHeight in 240 ms. The total is 5720 ms
     * after load.
     */
    private void setMoonAnim() {
        ImageView moon = setMoon((int)(0.5 * mWidth - 0.5 * moon_width),
                (int)(0.012 * mHeight - 0.5 * moon_height),
                moon_width, moon_height,
                getGiftBitmap("evil_moon", R.drawable.live_evil_moon));
        doMoonAnim(moon, 520,
                mWidth, 240, (int)(0.423 * mHeight),
                200, (int)(0.45 * mHeight),
                120, (int)(1.241 * mHeight),
                4400, 240);
    }

    /**
     * Runs five steps one after another. Every ObjectAnimator gets an explicit start value equal
     * to the previous step's end value, so the steps join without jumps. The parameter names do
     * not follow the step they time: down_duration_1 times the second step, up_duration_2 the
     * third, down_duration_2 the rotation-only fourth, and down_duration the final drop.
     */
    private void doMoonAnim(ImageView moon,
                            long up_delay, int end_y_up, long up_duration_1,
                            int end_y_down, long down_duration_1,
                            int end_y_up_2, long up_duration_2,
                            int end_y_down_2, long down_duration_2,
                            final long down_duration) {

        AnimatorSet set1 = new AnimatorSet();
        ObjectAnimator y_up = ObjectAnimator.ofFloat(moon, View.TRANSLATION_Y, 0, end_y_up);
        // The moon grows from 0.07 to 0.8 scale during the first drop. No later step touches
        // scale, so it stays at 0.8 for the rest of the chain.
        ObjectAnimator scaleX_up = ObjectAnimator.ofFloat(moon, View.SCALE_X, 0.07f, 0.8f);
        ObjectAnimator scaleY_up = ObjectAnimator.ofFloat(moon, View.SCALE_Y, 0.07f, 0.8f);
        set1.setDuration(up_duration_1);
        set1.playTogether(y_up, scaleX_up, scaleY_up);

        AnimatorSet set2 = new AnimatorSet();
        ObjectAnimator y_up_1 = ObjectAnimator.ofFloat(moon, View.TRANSLATION_Y, end_y_up, end_y_down);
        ObjectAnimator rotate_up = ObjectAnimator.ofFloat(moon, View.ROTATION, 0, 15);
        set2.setDuration(down_duration_1);
        set2.playTogether(y_up_1, rotate_up);

        AnimatorSet set3 = new AnimatorSet();
        ObjectAnimator y_down = ObjectAnimator.ofFloat(moon, View.TRANSLATION_Y, end_y_down, end_y_up_2);
        ObjectAnimator rotate_down = ObjectAnimator.ofFloat(moon, View.ROTATION, 15, 0);
        set3.setDuration(up_duration_2);
        set3.playTogether(y_down, rotate_down);

        // This step animates rotation only, so the moon holds at end_y_up_2 while tilting from 0°
        // to −15°.
        ObjectAnimator rotate_up_2 = ObjectAnimator.ofFloat(moon, View.ROTATION, 0, -15);
        rotate_up_2.setDuration(down_duration_2);

        AnimatorSet set5 = new AnimatorSet();
        ObjectAnimator y_down_1 = ObjectAnimator.ofFloat(moon, View.TRANSLATION_Y, end_y_up_2, end_y_down_2);
        // The last step swings the rotation from −15° all the way to 50° while the moon falls out
        // of view.
        ObjectAnimator rotate_down_1 = ObjectAnimator.ofFloat(moon, View.ROTATION, -15, 50);
        set5.setDuration(down_duration);
        set5.playTogether(y_down_1, rotate_down_1);

        final AnimatorSet allSet = new AnimatorSet();
        allSet.playSequentially(set1, set2, set3, rotate_up_2, set5);
        // Removing the moon and calling postNextAnim are tied to the end of this chain alone. The
        // stars can still be running when it fires: the first star ends at 7200 ms, while this
        // chain ends at 5720 ms.
        allSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                removeAnimView(moon);
                postNextAnim();
            }
        });

        // The moon stays invisible during up_delay and is shown at the same moment its chain
        // starts.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                moon.setVisibility(View.VISIBLE);
                allSet.start();
            }
        }, up_delay);
    }


    /**
     * The figure starts centred at (1.385 × mWidth, 0.67 × mHeight), past the right edge. The
     * fly-in shifts its centre to x 0.515 × mWidth and y 0.459 × mHeight. The exit moves it to x
     * −0.34 × mWidth, which puts its whole box past the left edge. The timeline is 1320 ms of
     * delay, 680 ms in, 3000 ms in the middle and 760 ms out, ending at 5760 ms.
     */
    private void setEvilAnim() {
        ImageView evil = setEvil((int)(1.385 * mWidth - 0.5 * evil_width),
                (int)(0.67 * mHeight - 0.5 * evil_height),
                evil_width, evil_height,
                getGiftBitmap("evil", R.drawable.live_evil));
        doEvilAnim(evil, 1320,
                (int)(-0.87 * mWidth), 680, (int)(-0.211 * mHeight),
                3000, (int)(-1.725 * mWidth), 760, (int)(-0.445 * mHeight),
                true);
    }

    /**
     * The info panel gets the same timings and translations as the figure, but with randomShake
     * false it holds still for the middle 3000 ms. It is laid out by setUserInfoPosition, not by a
     * set* helper.
     */
    private void setUserInfoAnim() {
        doEvilAnim(parent.mUserInfoLayout,
                1320,
                (int)(-0.87 * mWidth), 680, (int)(-0.211 * mHeight),
                3000, (int)(-1.725 * mWidth), 760, (int)(-0.445 * mHeight),
                false);
    }

    /**
     * Same construction as setMoon: an invisible ImageView placed with margins and added to the
     * layout.
     */
    private ImageView setEvil(int leftMargin, int topMargin, int width, int height, Bitmap bitmap) {
        ImageView view = new ImageView(context);
        view.setImageBitmap(bitmap);
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(width, height);
        param.leftMargin = leftMargin;
        param.topMargin = topMargin;
        view.setLayoutParams(param);
        addView(view);
        view.setVisibility(View.INVISIBLE);
        return view;
    }

    /**
     * Builds three phases played in sequence: an eased fly-in to (left_x, left_y), then 3000 ms of
     * either three random shakes or a hold, then an eased fly-out to (right_x, right_y). All
     * translations are offsets from the view's laid-out position. shake_right_duration is not
     * read; both middle phases use fixed durations.
     */
    private void doEvilAnim(final View evil,
                            long delay,
                            int left_x, long left_duration, int left_y,
                            long shake_right_duration, int right_x, long right_duration, int right_y,
                            final boolean randomShake) {

        AnimatorSet set1 = new AnimatorSet();
        ObjectAnimator moveX = ObjectAnimator.ofFloat(evil, View.TRANSLATION_X, 0, left_x);
        ObjectAnimator moveY = ObjectAnimator.ofFloat(evil, View.TRANSLATION_Y, 0, left_y);
        set1.setInterpolator(new AccelerateDecelerateInterpolator());
        set1.playTogether(moveX, moveY);
        set1.setDuration(left_duration);

        AnimatorSet set2 = new AnimatorSet();
        // Each shake step draws offsets from −20 to 19 for X and Y in pixels and for rotation in
        // degrees, and adds them to running totals. Each step therefore starts where the last one
        // stopped. For example, X offsets of 5, −12 and 8 move X to left_x+5, left_x−7 and then
        // left_x+1. Rotation is never animated back, so the figure leaves with its final
        // accumulated tilt.
        Random rand = new Random();
        int totalX = 0;
        int totalY = 0;
        int totalR = 0;
        AnimatorSet[] sets = new AnimatorSet[3];
        for (int i = 0; i < sets.length; i++) {
            int fluctuateValueX = rand.nextInt(40) - 20;
            int fluctuateValueY = rand.nextInt(40) - 20;
            int fluctuateValueR = rand.nextInt(40) - 20;
            ObjectAnimator shakeX = ObjectAnimator.ofFloat(evil,
                    View.TRANSLATION_X, left_x + totalX, left_x + totalX + fluctuateValueX);
            ObjectAnimator shakeY = ObjectAnimator.ofFloat(evil,
                    View.TRANSLATION_Y, left_y + totalY, left_y + totalY + fluctuateValueY);
            ObjectAnimator rotateZ = ObjectAnimator.ofFloat(evil, View.ROTATION,
                    0 + totalR, 0 + totalR + fluctuateValueR);
            totalX += fluctuateValueX;
            totalY += fluctuateValueY;
            totalR += fluctuateValueR;

            AnimatorSet set = new AnimatorSet();
            set.playTogether(shakeX, shakeY, rotateZ);
            set.setDuration(1000);
            sets[i] = set;
        }
        set2.playSequentially(sets[0], sets[1], sets[2]);

        // no-op animator that only holds the position for a while
        Animator view = ObjectAnimator.ofFloat(evil, View.SCALE_X, 1f, 1f);
        // Three 1000 ms shake steps also add up to 3000 ms, so both branches give the middle phase
        // the same length.
        view.setDuration(3000);

        // The totals are computed even when no shake is played. Without a shake, the view is still
        // at (left_x, left_y), so the totals are cleared. With a shake, they hold the drift that
        // the shake left, so the exit starts from where the shake ended instead of jumping back.
        if (!randomShake) {
            totalX = 0;
            totalY = 0;
        }
        // The exit targets are absolute translations, so the end position does not depend on the
        // random drift; only the starting point of the exit does.
        ObjectAnimator moveX_right = ObjectAnimator.ofFloat(evil,
                View.TRANSLATION_X, totalX + left_x, right_x);
        ObjectAnimator moveY_right = ObjectAnimator.ofFloat(evil,
                View.TRANSLATION_Y, totalY + left_y, right_y);
        AnimatorSet set3 = new AnimatorSet();
        set3.setInterpolator(new AccelerateDecelerateInterpolator());
        set3.playTogether(moveX_right, moveY_right);
        set3.setDuration(right_duration);

        AnimatorSet set4 = new AnimatorSet();
        if (randomShake) {
            set4.playSequentially(set1, set2, set3);
        } else {
            set4.playSequentially(set1, view, set3);
        }
        // Only ImageView targets are removed at the end. The shared info panel passed by
        // setUserInfoAnim stays in the parent, left at its final translation.
        set4.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (evil instanceof ImageView) {
                    removeAnimView((ImageView) evil);
                }
            }
        });

        // Like the moon, the view becomes visible only when its chain starts.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                evil.setVisibility(View.VISIBLE);
                set4.start();
            }
        }, delay);
    }

    /**
     * Six stars, each placed by its centre as a fraction of the layout. Each gets a preset
     * rotation and alpha, and the rotate and twinkle flags are chosen per star. For the first star
     * the timeline is: start at 640 ms, grow from 0 to 1 in 160 ms, hold for 6680 − 640 = 6040 ms
     * and shrink to 0 in 360 ms, ending at 7200 ms. That is later than every other layer's end
     * listener.
     */
    private void setStarAnim() {
        ImageView star_1 = setStar((int)(0.586 * mWidth - 0.5 * star_width),
                (int)(0.078 * mHeight - 0.5 * star_height),
                star_width, star_height,
                30f, 1.f,
                getGiftBitmap("evil_star", R.drawable.live_evil_star));
        doStarAnim(star_1, 640, 160, 1f, 6680, 360, 0.f, false, true);

        ImageView star_2 = setStar((int)(0.875 * mWidth - 0.5 * star_width),
                (int)(0.2 * mHeight - 0.5 * star_height),
                star_width, star_height,
                10f, 0.9f,
                getGiftBitmap("evil_star", R.drawable.live_evil_star));
        doStarAnim(star_2, 1120, 160, 1.f, 6520, 360, 0.f, true, true);

        ImageView star_3 = setStar((int)(0.775 * mWidth - 0.5 * star_width * 1.24),
                (int)(0.685 * mHeight - 0.5 * star_height * 1.24),
                star_width, star_height,
                0f, 1.24f,
                getGiftBitmap("evil_star", R.drawable.live_evil_star));
        doStarAnim(star_3, 640, 160, 1.24f, 6400, 360, 0.f, true, false);

        ImageView star_4 = setStar((int)(0.286 * mWidth - 0.5 * star_width * 0.6),
                (int)(0.918 * mHeight - 0.5 * star_height * 0.6),
                star_width, star_height,
                9f, 0.6f,
                getGiftBitmap("evil_star", R.drawable.live_evil_star));
        doStarAnim(star_4, 880, 160,
                0.66f, 6600, 360, 0.f, false, true);

        ImageView star_5 = setStar((int)(0.085 * mWidth - 0.5 * star_width * 0.7),
                (int)(0.241 * mHeight - 0.5 * star_height * 0.7),
                star_width, star_height,
                -28f, 0.7f,
                getGiftBitmap("evil_star", R.drawable.live_evil_star));
        doStarAnim(star_5, 840, 200, 1.15f, 6400, 360, 0.f, false, false);

        ImageView star_6 = setStar((int)(0.804 * mWidth - 0.5 * star_width * 0.66),
                (int)(0.67 * mHeight - 0.5 * star_height * 0.66),
                star_width, star_height,
                0f, 0.66f,
                getGiftBitmap("evil_star", R.drawable.live_evil_star));
        doStarAnim(star_6, 880, 160,
                1f, 6680, 360, 0.f, false, true);
    }

    /**
     * Rotation and alpha are set before the star is first shown. Once the optional rotate or
     * twinkle chains start, their first steps overwrite these values.
     */
    private ImageView setStar(int leftMargin, int topMargin, int width, int height,
                              float rotation, float alpha, Bitmap bitmap) {
        ImageView view = new ImageView(context);
        view.setImageBitmap(bitmap);
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(width, height);
        param.leftMargin = leftMargin;
        param.topMargin = topMargin;
        view.setLayoutParams(param);
        view.setRotation(rotation);
        view.setAlpha(alpha);
        addView(view);
        view.setVisibility(View.INVISIBLE);
        return view;
    }

    /**
     * Every animator, including its random values, is created inside the delayed runnable, so
     * nothing is decided until the star appears. delayTime2 does not schedule a second post; it
     * only sets the length of the hold between growing and shrinking.
     */
    private void doStarAnim(final ImageView star, long delayTime1, long duration1, final float scale1,
                            long delayTime2, long duration2, final float scale2,
                            final boolean twinkle, final boolean rotate) {

        postDelayed(new Runnable() {
            @Override
            public void run() {
                star.setVisibility(View.VISIBLE);

                ObjectAnimator scaleX = ObjectAnimator.ofFloat(star, View.SCALE_X, 0, scale1);
                ObjectAnimator scaleY = ObjectAnimator.ofFloat(star, View.SCALE_Y, 0, scale1);
                AnimatorSet set1 = new AnimatorSet();
                set1.setDuration(duration1);
                set1.playTogether(scaleX, scaleY);

                // A no-op animator that fills the hold. Its length is delayTime2 − delayTime1, so
                // delayTime2 must not be smaller than delayTime1, because a negative duration
                // makes setDuration throw IllegalArgumentException. As a result, the shrink starts
                // at delayTime2 + duration1 after load, not at delayTime2.
                ObjectAnimator y = ObjectAnimator.ofFloat(star, View.TRANSLATION_Y, 0, 0);
                y.setDuration(delayTime2 - delayTime1);

                ObjectAnimator scaleX1 = ObjectAnimator.ofFloat(star, View.SCALE_X, scale1, scale2);
                ObjectAnimator scaleY1 = ObjectAnimator.ofFloat(star, View.SCALE_Y, scale1, scale2);
                final AnimatorSet set2 = new AnimatorSet();
                set2.setDuration(duration2);
                set2.playTogether(scaleX1, scaleY1);

                AnimatorSet set3 = new AnimatorSet();
                set3.playSequentially(set1, y, set2);

                final AnimatorSet set4 = new AnimatorSet();
                final AnimatorSet set5 = new AnimatorSet();

                // The rotation wobble uses (delayTime2 − delayTime1 + duration2) / 500 steps, with
                // integer division. For the first star that is 6400 / 500 = 12 steps of 500 ms.
                // Each step adds −30 to 29 degrees to the running total. The first step starts
                // from 0, so the star's preset rotation snaps to 0 as soon as the wobble begins.
                Random rand = new Random();
                int total = 0;
                if (rotate) {
                    int count = 0;
                    List<Animator> rotationList = new ArrayList<>();
                    while (count < (delayTime2 - delayTime1 + duration2) / 500) {
                        int fluctuate = rand.nextInt(60) - 30;
                        ObjectAnimator rotation = ObjectAnimator.ofFloat(star, View.ROTATION, total, total + fluctuate);
                        rotationList.add(rotation);
                        total += fluctuate;
                        count += 1;
                        rotation.setDuration(500);
                    }
                    set4.playSequentially(rotationList);
                    // On an AnimatorSet, setDuration applies to every child, so each rotation step
                    // lasts 500 ms and the chain lasts count × 500 ms.
                    set4.setDuration(500);
                }

                // The twinkle uses the same step count. Each 500 ms step fades alpha from the
                // previous random value to a new one in [0, 1). The first step starts at 0,
                // overriding the preset alpha. For the second star this is (6520 − 1120 + 360) /
                // 500 = 11 steps, or 5500 ms.
                if (twinkle) {
                    float total_scale = 0.f;
                    float _scale = 0.f;
                    List<Animator> twinkleList = new ArrayList<>();
                    int count = 0;
                    while (count < (delayTime2 - delayTime1 + duration2) / 500) {
                        _scale = rand.nextFloat();
                        ObjectAnimator twinkleAnim = ObjectAnimator.ofFloat(star, View.ALPHA, total_scale, _scale);
                        twinkleList.add(twinkleAnim);
                        count += 1;
                        total_scale = _scale;
                        twinkleAnim.setDuration(500);
                    }
                    set5.playSequentially(twinkleList);
                }

                // The chosen chains run in parallel, and the set ends when its longest child ends.
                // With the current numbers that is the scale chain; for the first star it runs 160
                // + 6040 + 360 = 6560 ms against 6000 ms of wobble. The star is removed at that
                // point.
                final AnimatorSet set6 = new AnimatorSet();
                if (rotate && twinkle) {
                    set6.playTogether(set3, set4, set5);
                } else if (rotate && !twinkle) {
                    set6.playTogether(set3, set4);
                } else if (twinkle && !rotate) {
                    set6.playTogether(set3, set5);
                } else {
                    set6.playTogether(set3);
                }
                set6.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        removeAnimView(star);
                    }
                });
                set6.start();
            }
        }, delayTime1);
    }

    /**
     * The four clouds are pinned to the parent's corners by alignment rules, not margins. Each
     * cloud gets two scheduled animations: a grow from 0 to 1 near the start and a shrink back to
     * 0 near the end. For example, the top-left cloud grows from 0 ms over 320 ms, shrinks from
     * 5720 ms over 240 ms, and is gone at 5960 ms.
     */
    private void setCloudAnim() {
        ImageView cloud_top_left = setCloud(RelativeLayout.ALIGN_PARENT_LEFT,
                RelativeLayout.ALIGN_PARENT_TOP,
                cloud_top_left_width, cloud_top_left_height,
                getGiftBitmap("cloud_top_left", R.drawable.live_cloud_top_left));
        ImageView cloud_top_right = setCloud(RelativeLayout.ALIGN_PARENT_RIGHT,
                RelativeLayout.ALIGN_PARENT_TOP,
                cloud_top_right_width, cloud_top_right_height,
                getGiftBitmap("cloud_top_right", R.drawable.live_cloud_top_right));
        ImageView cloud_bottom_left = setCloud(RelativeLayout.ALIGN_PARENT_LEFT,
                RelativeLayout.ALIGN_PARENT_BOTTOM,
                cloud_bottom_left_width, cloud_bottom_left_height,
                getGiftBitmap("cloud_bottom_left", R.drawable.live_cloud_bottom_left));
        ImageView cloud_bottom_right = setCloud(RelativeLayout.ALIGN_PARENT_RIGHT,
                RelativeLayout.ALIGN_PARENT_BOTTOM,
                cloud_bottom_right_width, cloud_bottom_right_height,
                getGiftBitmap("cloud_bottom_right", R.drawable.live_cloud_bottom_right));

        doCloudAnim(cloud_top_left, 0, 320, 0f, 1.f);
        doCloudAnim(cloud_top_left, 5720, 240, 1.f, 0f);
        doCloudAnim(cloud_top_right, 120, 320, 0f, 1.f);
        doCloudAnim(cloud_top_right, 5600, 280, 1.f, 0f);
        doCloudAnim(cloud_bottom_left, 200, 320, 0f, 1.f);
        doCloudAnim(cloud_bottom_left, 5600, 280, 1.f, 0f);
        doCloudAnim(cloud_bottom_right, 80, 320, 0f, 1.f);
        doCloudAnim(cloud_bottom_right, 5720, 240, 1.f, 0f);
    }

    /**
     * The pivot is set to the corner that the cloud is aligned to, so scaling grows and shrinks it
     * out of that screen corner. The pivot is given in pixels using the same width and height as
     * the layout params. FIT_XY stretches the bitmap to exactly that box.
     */
    private ImageView setCloud(int horizontal, int vertical, int width, int height, Bitmap bitmap) {
        ImageView view = new ImageView(context);
        view.setImageBitmap(bitmap);
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        if (horizontal == RelativeLayout.ALIGN_PARENT_LEFT) {
            view.setPivotX(0);
        } else {
            view.setPivotX(width);
        }
        if (vertical == RelativeLayout.ALIGN_PARENT_TOP) {
            view.setPivotY(0);
        } else {
            view.setPivotY(height);
        }
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(width, height);
        param.addRule(horizontal);
        param.addRule(vertical);
        view.setLayoutParams(param);
        addView(view);

        view.setVisibility(View.INVISIBLE);

        return view;
    }

    /**
     * Both the grow and the shrink go through this method on the same view. Only a call whose
     * target scale is 0 removes the view when it ends. The exact float comparison works because
     * callers pass the literal 0f.
     */
    private void doCloudAnim(final ImageView cloud, long delay, final long duration,
                             final float scaleFrom, final float scaleTo) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                cloud.setVisibility(View.VISIBLE);

                ObjectAnimator scaleX = ObjectAnimator.ofFloat(cloud, View.SCALE_X, scaleFrom, scaleTo);
                ObjectAnimator scaleY = ObjectAnimator.ofFloat(cloud, View.SCALE_Y, scaleFrom, scaleTo);
                final AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(scaleX, scaleY);
                animatorSet.setDuration(duration);
                if (scaleTo == 0.f) {
                    animatorSet.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            removeAnimView(cloud);
                        }
                    });
                }
                animatorSet.start();
            }
        }, delay);
    }

    /**
     * The three bats start just past the right edge at 0.637 × mHeight and fly up and to the left
     * by about 1.1 × mWidth. In argument order, the first bat waits 800 ms, flies for 800 ms,
     * grows from 1.28 to 2 in 200 ms, waits 400 ms and shrinks to 0 in 200 ms. The second bat ends
     * at scale 1 instead of 0.
     */
    private void setBatAnim() {
        ImageView bat1 = setBat((int)(1.067 * mWidth - 0.5 * bat1_width),
                (int)(0.637 * mHeight - 0.5 * bat1_height),
                bat1_width, bat1_height,
                getGiftBitmap("bat1", R.drawable.live_bat_1));
        ImageView bat2 = setBat((int)(1.04 * mWidth - 0.5 * bat2_width),
                (int)(0.637 * mHeight - 0.5 * bat2_height),
                bat2_width, bat2_height,
                getGiftBitmap("bat2", R.drawable.live_bat_2));
        ImageView bat3 = setBat((int)(1.089 * mWidth - 0.5 * bat3_width),
                (int)(0.637 * mHeight - 0.5 * bat3_height),
                bat3_width, bat3_height,
                getGiftBitmap("bat3", R.drawable.live_bat_3));

        doBatAnim(bat1, 800L, (int) (-1.144 * mWidth), (int) (-0.485 * mHeight),
                800L, 400, 1.28f, 2.f, 200, 0.f, 200);
        doBatAnim(bat2, 500L, (int) (-1.095 * mWidth), (int) (-0.218 * mHeight),
                800L, 400, 1.f, 1.5f, 200, 1f, 200);
        doBatAnim(bat3, 1000L, (int) (-1.165 * mWidth), (int) (-0.4 * mHeight),
                800L, 400, 1.18f, 2.f, 200, 0.f, 200);
    }

    /**
     * Same construction as the other helpers: an invisible ImageView placed with margins.
     */
    private ImageView setBat(int leftMargin, int topMargin, int width, int height, Bitmap bitmap) {
        ImageView view = new ImageView(context);
        view.setImageBitmap(bitmap);
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(width, height);
        param.leftMargin = leftMargin;
        param.topMargin = topMargin;
        view.setLayoutParams(param);
        addView(view);

        view.setVisibility(View.INVISIBLE);
        return view;
    }

    /**
     * The flight, the growth and the delayed final scale all start together. With the first bat's
     * numbers: from 0 to 200 ms it grows to 2, it holds until 400 ms, and it shrinks to 0 by 600
     * ms while the 800 ms flight continues. The view is removed when the longest part ends. Scale
     * jumps from its default to scaleX1 the moment the growth starts.
     */
    private void doBatAnim(final ImageView bat, long delay,
                           final int translationX1, final int translationY1,
                           final long duration1, final long delayTime2,
                           final float scaleX1, final float scaleX2, final long duration2,
                           final float scaleXEnd, final long duration3) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                bat.setVisibility(View.VISIBLE);
                ObjectAnimator moveX1 = ObjectAnimator.ofFloat(bat, View.TRANSLATION_X, 0f, translationX1);
                ObjectAnimator moveY1 = ObjectAnimator.ofFloat(bat, View.TRANSLATION_Y, 0f, translationY1);
                AnimatorSet set1 = new AnimatorSet();
                set1.playTogether(moveX1, moveY1);
                set1.setDuration(duration1);

                ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(bat, View.SCALE_X, scaleX1, scaleX2);
                // SCALE_Y reuses the scaleX values, so the bat scales uniformly.
                ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(bat, View.SCALE_Y, scaleX1, scaleX2);
                AnimatorSet set2 = new AnimatorSet();
                set2.playTogether(scaleXAnim, scaleYAnim);
                set2.setDuration(duration2);

                ObjectAnimator scaleXEndAnim = ObjectAnimator.ofFloat(bat, View.SCALE_X, scaleX2, scaleXEnd);
                ObjectAnimator scaleYEndAnim = ObjectAnimator.ofFloat(bat, View.SCALE_Y, scaleX2, scaleXEnd);
                AnimatorSet set3 = new AnimatorSet();
                set3.playTogether(scaleXEndAnim, scaleYEndAnim);
                set3.setStartDelay(delayTime2);
                set3.setDuration(duration3);

                AnimatorSet set4 = new AnimatorSet();
                set4.playTogether(set1, set2, set3);
                set4.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        removeAnimView(bat);
                    }
                });
                set4.start();
            }
        }, delay);
    }

    /**
     * A single black view covering the whole layout, used as a dimming backdrop.
     */
    private void setBgAnim() {
        ImageView bg1 = setBg(0, 0, mWidth, mHeight);
        doBgAnim(bg1);
    }

    private ImageView setBg(int leftMargin, int topMargin, int width, int height) {
        ImageView view = new ImageView(context);
        view.setBackgroundColor(context.getResources().getColor(R.color.black));
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(width, height);
        param.leftMargin = leftMargin;
        param.topMargin = topMargin;
        view.setLayoutParams(param);
        addView(view);

        view.setVisibility(View.INVISIBLE);
        return view;
    }

    /**
     * Starts immediately, with no post. It fades in to 0.3 alpha over 240 ms, holds for 5360 ms,
     * then fades out over 360 ms, 5960 ms in total, and is then removed.
     */
    private void doBgAnim(final ImageView bg1) {
        bg1.setVisibility(View.VISIBLE);
        AnimatorSet set1 = new AnimatorSet();
        AnimatorSet set2 = new AnimatorSet();
        AnimatorSet set3 = new AnimatorSet();
        AnimatorSet set4 = new AnimatorSet();

        ObjectAnimator alpha1 = ObjectAnimator.ofFloat(bg1, View.ALPHA, 0, 0.3f);
        set1.setDuration(240);
        set1.play(alpha1);

        // Both ends of this animator are 0.3, so it only holds the dim level for its duration.
        ObjectAnimator alpha2 = ObjectAnimator.ofFloat(bg1, View.ALPHA, 0.3f, 0.3f);
        set2.setDuration(5360);
        set2.play(alpha2);

        ObjectAnimator alpha3 = ObjectAnimator.ofFloat(bg1, View.ALPHA, 0.3f, 0f);
        set3.setDuration(360);
        set3.play(alpha3);

        set4.playSequentially(set1, set2, set3);
        set4.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                removeAnimView(bg1);
            }
        });
        set4.start();
    }
}

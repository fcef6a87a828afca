/*
 * Plays the balloon large-gift animation. A balloon image is placed centred just below the bottom
 * of the gift layout, directly beneath the user-info layout. Both views then rise together over 7
 * s, after which the balloon view is removed and the next animation is posted. onLoadAnim loads
 * the bitmap and gives up unless termAnimIfBitmapInvalid returns false. It then places the balloon
 * and builds one animator per view from the same three-phase recipe, so the two stay in step.
 * setUserInfoPosition supplies the user-info layout's starting spot.
 */
package qsbk.app.live.a;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import qsbk.app.live.R;
import qsbk.app.live.model.LiveMessage;
import qsbk.app.live.widget.LargeGiftLayout;

/**
 * 气球动画
 */
public class BalloonAnim extends LargeGiftAnim {

    /**
     * Both sizes are read from the inherited mWidth when the field initializers run, which happens
     * after the LargeGiftAnim constructor returns. The height is 1.11 times the width, so 1080
     * gives 1198 after truncation.
     */
    private int balloonWidth = mWidth;
    private int balloonHeight = (int) (mWidth * 1.11);

    public BalloonAnim(Context context, LargeGiftLayout parent) {
        super(context, parent);
    }

    /**
     * Moves the view straight up in three sequential phases: 1 s to a quarter of the distance, 5 s
     * to five eighths, and 1 s to the full distance, so the middle part is slow. The distance is
     * user-info height + mHeight + balloonHeight. For example, 120 + 1000 + 1198 = 2318 gives
     * stops at -579, -1448 and -2318, because integer division truncates toward zero. The heights
     * are read when the animator is built, so the layout must already be measured.
     */
    private AnimatorSet getBalloonFullAnimator(View balloon) {
        AnimatorSet animatorSet = new AnimatorSet();
        // 0 -> 1/4
        AnimatorSet balloonSet1 = new AnimatorSet();
        balloonSet1.playTogether(
                // 0 -> 0
                ObjectAnimator.ofFloat(balloon, TRANSLATION_X, 0, 0),
                // 0 -> -(mUserInfoLayout.getHeight() + mHeight + balloonHeight) * 1 / 4
                ObjectAnimator.ofFloat(balloon, TRANSLATION_Y, 0, -(parent.mUserInfoLayout.getHeight() + mHeight + balloonHeight) * 1 / 4)
        );
        balloonSet1.setDuration(1000);
        // 1/4 -> 5 / 8
        AnimatorSet balloonSet2 = new AnimatorSet();
        balloonSet2.playTogether(
                // 0 -> 0
                ObjectAnimator.ofFloat(balloon, TRANSLATION_X, 0, 0),
                // -(mUserInfoLayout.getHeight() + mHeight + balloonHeight) * 1 / 4 -> -(mUserInfoLayout.getHeight() + mHeight + balloonHeight) * 5 / 8
                ObjectAnimator.ofFloat(balloon, TRANSLATION_Y, -(parent.mUserInfoLayout.getHeight() + mHeight + balloonHeight) * 1 / 4, -(parent.mUserInfoLayout.getHeight() + mHeight + balloonHeight) * 5 / 8)
        );
        balloonSet2.setDuration(5000);
        // 5/8 -> 1
        AnimatorSet balloonSet3 = new AnimatorSet();
        balloonSet3.playTogether(
                // 0 -> 0
                ObjectAnimator.ofFloat(balloon, TRANSLATION_X, 0, 0),
                // -(mUserInfoLayout.getHeight() + mHeight + balloonHeight) * 5 / 8 -> -(mUserInfoLayout.getHeight() + mHeight + balloonHeight)
                ObjectAnimator.ofFloat(balloon, TRANSLATION_Y, -(parent.mUserInfoLayout.getHeight() + mHeight + balloonHeight) * 5 / 8, -(parent.mUserInfoLayout.getHeight() + mHeight + balloonHeight))
        );
        balloonSet3.setDuration(1000);


        animatorSet.playSequentially(
                balloonSet1,
                balloonSet2,
                balloonSet3
        );


        animatorSet.setTarget(balloon);
        return animatorSet;
    }

    /**
     * With ALIGN_PARENT_BOTTOM, the negative bottom margin puts the balloon's bottom edge
     * balloonHeight + user-info height below the parent's bottom. Its top edge therefore sits
     * exactly under the user-info layout, and after the full rise that top edge is mHeight +
     * balloonHeight above the parent's bottom.
     */
    private void setBalloonPosition(ImageView balloon_full) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(balloonWidth, balloonHeight);
        layoutParams.bottomMargin = -(balloonHeight + parent.mUserInfoLayout.getHeight());
        // Centres the balloon horizontally; since balloonWidth equals mWidth here, this margin is
        // 0.
        layoutParams.leftMargin = (mWidth - balloonWidth) / 2;
        // -1 is the value of RelativeLayout.TRUE.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
        balloon_full.setLayoutParams(layoutParams);
        addView(balloon_full);
    }

    @Override
    public long getGiftId() {
        return 14;
    }


    @Override
    public void onLoadAnim(final LiveMessage giftMessage) {
        final Bitmap balloon_full = getGiftBitmap("balloon", R.drawable.live_balloon_full);
        // When the check returns true, nothing is added and no animator starts.
        if (!termAnimIfBitmapInvalid(giftMessage, balloon_full)) {
            final ImageView balloon = new ImageView(context);
            balloon.setImageBitmap(balloon_full);
            setBalloonPosition(balloon);
            final AnimatorSet animatorSet = getBalloonFullAnimator(balloon);

            // The user-info layout gets its own set with the same timing. Only the balloon's set
            // has an end listener, so the cleanup and the next animation depend on that set alone.
            final AnimatorSet mSet = getBalloonFullAnimator(parent.mUserInfoLayout);

            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Only the balloon is removed; the user-info layout stays where its animator
                    // left it.
                    removeAnimView(balloon);
                    postNextAnim();
                }
            });

            animatorSet.start();
            mSet.start();

        }
    }

    /**
     * Uses the layout's current width and height, so it must already be laid out; a 0x0 size here
     * would give it 0x0 params. The negative bottom margin puts it just below the parent's bottom
     * edge, centred horizontally, which is where the shared rise begins.
     */
    @Override
    protected void setUserInfoPosition(View userInfoLayout) {

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(userInfoLayout.getWidth(), userInfoLayout.getHeight());
        layoutParams.bottomMargin = -userInfoLayout.getHeight();
        layoutParams.leftMargin = (mWidth - userInfoLayout.getWidth()) / 2;
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
        userInfoLayout.setVisibility(VISIBLE);
        userInfoLayout.setLayoutParams(layoutParams);
    }
}

/*
 * Plays one full-screen gift animation built from five bitmaps, after which it hands control back
 * through postNextAnim. An ejection image rises from below the screen to the vertical centre while
 * shrinking. When it ends, its callback removes it and reveals the main image, the sender info and
 * three small droplet views, each with its own animator. Most of these run for 2040 ms. The main
 * image's end callback removes every remaining view and resets the user info layout. Sizes are
 * fractions of mWidth and positions are fractions of the main image's box.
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

import qsbk.app.core.d.ScreenUtils;
import qsbk.app.live.R;
import qsbk.app.live.model.LiveMessage;
import qsbk.app.live.widget.LargeGiftLayout;

public class LiquidGiftAnim extends LargeGiftAnim {
    /**
     * These initialisers run after the superclass constructor, so they see whatever mWidth it has
     * already set. For example, mWidth 1080 gives mainWidth 864 and mainHeight (int)(864*0.94) =
     * 812.
     */
    private int mainWidth = (int) (mWidth * 0.8);
    private int mainHeight = (int) (mainWidth * 0.94);

    /**
     * With mainWidth 864, this is (int)(864*0.57) = 492 wide and (int)(492*1.11) = 546 high.
     */
    private int ejectionWidth = (int) (mainWidth * 0.57);
    private int ejectionHeight = (int) (ejectionWidth * 1.11);

    /**
     * The droplet sizes all derive from mainWidth only. With 864, up is 34 square, while down and
     * right-down are 51 square each.
     */
    private int upWidth = (int) (mainWidth * 0.04);
    private int upHeight = (int) (mainWidth * 0.04);

    private int downWidth = (int) (mainWidth * 0.06);
    private int downHeight = (int) (mainWidth * 0.06);

    private int rightDownWidth = (int) (mainWidth * 0.06);
    private int rightDownHeight = (int) (mainWidth * 0.06);

    public LiquidGiftAnim(Context ctx, LargeGiftLayout parent) {
        super(ctx, parent);

    }

    @Override
    protected void setUserInfoPosition(View userInfoLayout) {
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(userInfoLayout.getWidth(), userInfoLayout.getHeight());
        // Because getY() equals getTop() plus translationY, these margins subtract the view's
        // current translation. After relayout it is therefore drawn 90dp from the top and
        // horizontally centred, whatever translation it was left with.
        rl.topMargin = -(int) userInfoLayout.getY() + userInfoLayout.getTop() + ScreenUtils.dp2Px(90);
        rl.leftMargin = -(int) userInfoLayout.getX() + userInfoLayout.getLeft() + (mWidth - userInfoLayout.getWidth()) / 2;
        userInfoLayout.setLayoutParams(rl);
        // It stays hidden until the ejection animation finishes.
        userInfoLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onLoadAnim(final LiveMessage giftMessage) {
        final Bitmap mainBitmap = getGiftBitmap("unknow_liquid_main",R.drawable.live_anim_unknow_liquid_main);
        final Bitmap ejectionBitmap = getGiftBitmap("unknow_liquid_ejection",R.drawable.live_anim_unknow_liquid_ejection);
        final Bitmap upBitmap = getGiftBitmap("unknow_liquid_ejection",R.drawable.live_anim_unknow_liquid_up);
        final Bitmap downBitmap = getGiftBitmap("unknow_liquid_ejection",R.drawable.live_anim_unknow_liquid_down);
        final Bitmap rightDownBitmap = getGiftBitmap("unknow_liquid_ejection",R.drawable.live_anim_unknow_liquid_rightdown);

        // When the check reports a bad bitmap, no view has been created or added yet, so returning
        // here leaves the layout untouched.
        if(termAnimIfBitmapInvalid(giftMessage, mainBitmap, ejectionBitmap, upBitmap, downBitmap, rightDownBitmap))return;

        final ImageView ivUp = new ImageView(context);
        ivUp.setImageBitmap(upBitmap);
        ivUp.setVisibility(View.INVISIBLE);
        setUpPosition(ivUp);

        final ImageView ivDown = new ImageView(context);
        ivDown.setImageBitmap(downBitmap);
        ivDown.setVisibility(View.INVISIBLE);
        setDownPosition(ivDown);

        final ImageView ivRightDown = new ImageView(context);
        ivRightDown.setImageBitmap(rightDownBitmap);
        ivRightDown.setVisibility(View.INVISIBLE);
        setRightDownPosition(ivRightDown);

        final ImageView ivMain = new ImageView(context);
        ivMain.setImageBitmap(mainBitmap);
        ivMain.setVisibility(View.INVISIBLE);
        setMainPosition(ivMain);

        final ImageView ivEjection = new ImageView(context);
        ivEjection.setImageBitmap(ejectionBitmap);
        setEjectionPosition(ivEjection);

        // Only the ejection is visible at first. Every other view is shown and started from this
        // listener, so the ejection's 240 ms always comes first.
        AnimatorSet animatorSet = getEjectionAnimator(ivEjection);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                removeAnimView(ivEjection);
                ivMain.setVisibility(View.VISIBLE);
                AnimatorSet animatorSet1 = getMainAnimator(ivMain);
                animatorSet1.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        removeAnimView(ivUp);
                        removeAnimView(ivRightDown);
                        removeAnimView(ivMain);
                        removeAnimView(ivDown);
                        // The user info animator leaves alpha at 0. Restoring 1 while hiding the
                        // layout means the next run starts opaque once it is made visible.
                        parent.mUserInfoLayout.setVisibility(View.INVISIBLE);
                        parent.mUserInfoLayout.setAlpha(1f);
                        postNextAnim();
                    }
                });
                animatorSet1.start();

                // These animators start right after the main one, in the same callback. The main,
                // user info, up and right-down animators each last 1560 + 480 or 80 + 1480 + 480 =
                // 2040 ms. The down animator lasts 760 ms.
                parent.mUserInfoLayout.setVisibility(View.VISIBLE);
                getUserInfoAnimator(parent.mUserInfoLayout).start();

                ivUp.setVisibility(View.VISIBLE);
                getUpAnimator(ivUp).start();

                ivDown.setVisibility(View.VISIBLE);
                getDownAnimator(ivDown).start();

                ivRightDown.setVisibility(View.VISIBLE);
                getRightDownAnimator(ivRightDown).start();
            }
        });
        animatorSet.start();
    }

    @Override
    public long getGiftId() {
        return 40;
    }

    private AnimatorSet getEjectionAnimator(View view){
        AnimatorSet animatorSet1=new AnimatorSet();
        // The layout places the view's top at the parent's bottom edge. Translating by
        // -ejectionHeight makes it fully visible there. The end value moves its centre to
        // mHeight/2 above the bottom, the parent's vertical middle. Example: mHeight 1920 and
        // height 546 give -546 to -1233.
        animatorSet1.playTogether(
                ObjectAnimator.ofFloat(view,View.TRANSLATION_X,0,0),
                ObjectAnimator.ofFloat(view,View.TRANSLATION_Y,-ejectionHeight,-(mHeight+ejectionHeight)*1/2)
        );
        animatorSet1.setDuration(240);

        AnimatorSet animatorSet2=new AnimatorSet();
        animatorSet2.playTogether(
                ObjectAnimator.ofFloat(view,View.SCALE_X,1f,0.6f),
                ObjectAnimator.ofFloat(view,View.SCALE_Y,1f,0.6f)
        );
        animatorSet2.setDuration(240);

        AnimatorSet animatorSet=new AnimatorSet();
        animatorSet.playTogether(animatorSet1,animatorSet2);
        animatorSet.setTarget(view);
        return animatorSet;
    }

    private AnimatorSet getMainAnimator(View view){
        AnimatorSet animatorSet1=new AnimatorSet();
        // An X translation from 0 to 0 changes nothing. It only makes the fade that follows wait
        // 1560 ms.
        animatorSet1.playTogether(
                ObjectAnimator.ofFloat(view,View.TRANSLATION_X,0,0)
        );
        animatorSet1.setDuration(1560);

        AnimatorSet animatorSet2=new AnimatorSet();
        animatorSet2.play(
                ObjectAnimator.ofFloat(view,View.ALPHA,1f,0f)
        );
        animatorSet2.setDuration(480);

        AnimatorSet animatorSet=new AnimatorSet();
        animatorSet.playSequentially(animatorSet1,animatorSet2);
        animatorSet.setTarget(view);
        return animatorSet;
    }

    private void setMainPosition(ImageView imageView) {

        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(mainWidth, mainHeight);
        // A bottom margin of half the leftover height centres the box vertically, where the
        // ejection image ends.
        relativeLayoutParams.bottomMargin = (mHeight - mainHeight) * 1 / 2;
        relativeLayoutParams.leftMargin = (mWidth - mainWidth) / 2;
        relativeLayoutParams.rightMargin = (mWidth - mainWidth) / 2;
        relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
        imageView.setLayoutParams(relativeLayoutParams);

        addView(imageView);
    }

    private AnimatorSet getUserInfoAnimator(View userinfo){
        AnimatorSet animatorSet1=new AnimatorSet();
        animatorSet1.playTogether(
                ObjectAnimator.ofFloat(userinfo,View.ALPHA,1f,1f)
        );
        animatorSet1.setDuration(1560);

        AnimatorSet animatorSet2=new AnimatorSet();
        animatorSet2.play(
                ObjectAnimator.ofFloat(userinfo,View.ALPHA,1f,0f)
        );
        animatorSet2.setDuration(480);

        AnimatorSet animatorSet=new AnimatorSet();
        animatorSet.playSequentially(animatorSet1,animatorSet2);
        animatorSet.setTarget(userinfo);
        return animatorSet;
    }

    private void setEjectionPosition(ImageView imageView) {

        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(ejectionWidth, ejectionHeight);
        // A negative bottom margin pushes the view fully below the parent. Only the ejection
        // translation brings it into view.
        relativeLayoutParams.bottomMargin = -ejectionHeight;
        relativeLayoutParams.leftMargin = (mWidth - ejectionWidth) / 2;
        relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
        imageView.setLayoutParams(relativeLayoutParams);

        addView(imageView);
    }

    private AnimatorSet getUpAnimator(View view){
        AnimatorSet animatorSet1=new AnimatorSet();
        animatorSet1.play(
                ObjectAnimator.ofFloat(view,View.TRANSLATION_Y,0,-upHeight)
        );
        animatorSet1.setDuration(80);

        ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(view,View.ALPHA,1f,1f);
        objectAnimator2.setDuration(1480);

        ObjectAnimator objectAnimator3 = ObjectAnimator.ofFloat(view,View.ALPHA,1f,0f);
        objectAnimator3.setDuration(480);

        AnimatorSet animatorSet=new AnimatorSet();
        animatorSet.playSequentially(animatorSet1,objectAnimator2,objectAnimator3);
        animatorSet.setTarget(view);
        return animatorSet;
    }

    private void setUpPosition(ImageView imageView) {

        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(upWidth, upHeight);
        // The bottom margin puts this view's top on the main box's top edge, 47.3% across it, so
        // the 80 ms rise lifts it just above that edge.
        relativeLayoutParams.bottomMargin = (mHeight + mainHeight) / 2 - upHeight;
        relativeLayoutParams.leftMargin = (mWidth - mainWidth) / 2 + (int) (mainWidth * 0.473);
        relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
        imageView.setLayoutParams(relativeLayoutParams);

        addView(imageView);
    }

    private AnimatorSet getDownAnimator(View view){
        AnimatorSet animatorSet1=new AnimatorSet();
        // First it steps one own height below the main box's bottom, then holds for 440 ms. It
        // never fades and is only removed in the main animator's end callback.
        animatorSet1.playTogether(
                ObjectAnimator.ofFloat(view,View.TRANSLATION_Y,0,downHeight)
        );
        animatorSet1.setDuration(80);

        AnimatorSet animatorSet2=new AnimatorSet();
        animatorSet2.play(ObjectAnimator.ofFloat(view,View.TRANSLATION_Y,downHeight,downHeight));
        animatorSet2.setDuration(440);

        AnimatorSet animatorSet3=new AnimatorSet();
        // The extra (mHeight - mainHeight)/2 equals the main box's bottom margin, so the view's
        // top ends on the parent's bottom edge. Example: 1920 and 812 with 51 give 51 to 605.
        animatorSet3.play(ObjectAnimator.ofFloat(view,View.TRANSLATION_Y,downHeight,(mHeight-mainHeight)/2+downHeight));
        animatorSet3.setDuration(240);

        AnimatorSet animatorSet=new AnimatorSet();
        animatorSet.playSequentially(animatorSet1,animatorSet2,animatorSet3);
        animatorSet.setTarget(view);
        return animatorSet;
    }

    private void setDownPosition(ImageView imageView) {

        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(downWidth, downHeight);
        // Its bottom is level with the main box's bottom, 44.3% across it.
        relativeLayoutParams.bottomMargin = (mHeight - mainHeight) / 2;
        relativeLayoutParams.leftMargin = (mWidth - mainWidth) / 2 + (int) (mainWidth * 0.443);
        relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
        imageView.setLayoutParams(relativeLayoutParams);

        addView(imageView);
    }

    private AnimatorSet getRightDownAnimator(View view){
        AnimatorSet animatorSet1=new AnimatorSet();
        animatorSet1.playTogether(
                ObjectAnimator.ofFloat(view,View.TRANSLATION_X,0,rightDownWidth*4/5),
                ObjectAnimator.ofFloat(view,View.TRANSLATION_Y,0,rightDownHeight*4/7)
        );
        animatorSet1.setDuration(80);

        ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(view,View.ALPHA,1f,1f);
        objectAnimator2.setDuration(1480);

        ObjectAnimator objectAnimator3 = ObjectAnimator.ofFloat(view,View.ALPHA,1f,0f);
        objectAnimator3.setDuration(480);

        AnimatorSet animatorSet=new AnimatorSet();
        animatorSet.playSequentially(animatorSet1,objectAnimator2,objectAnimator3);
        animatorSet.setTarget(view);
        return animatorSet;
    }

    private void setRightDownPosition(ImageView imageView) {

        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(rightDownWidth, rightDownHeight);
        // It sits 16.4% of the main height above the main box's bottom and 92.1% across it, near
        // the right edge.
        relativeLayoutParams.bottomMargin = (mHeight - mainHeight) / 2 + (int) (mainHeight * 0.164);
        relativeLayoutParams.leftMargin = (mWidth - mainWidth) / 2 + (int) (mainWidth * 0.921);
        relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
        imageView.setLayoutParams(relativeLayoutParams);

        addView(imageView);
    }
}

/*
 * Sets up app-wide services when the process starts. It initializes Fresco, then CoreUtils with
 * fixed arguments, and then registers a user-info provider and an image provider on the CoreUtils
 * singleton. The order matters: Fresco must be ready before any drawee view loads an image, and
 * CoreUtils must be initialized before its instance receives the providers. Of the image
 * provider's methods, loadAvatar is the one that does work; it gives the passed view a Fresco
 * hierarchy and a URL.
 */
package qsbk.app.live;

import android.app.Activity;
import android.app.Application;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import qsbk.app.core.c.ImageProvider;
import qsbk.app.core.c.UserInfoProvider;
import qsbk.app.core.d.Constants;
import qsbk.app.core.d.CoreUtils;
import qsbk.app.core.model.CommonVideo;
import qsbk.app.core.model.User;

public class QsbkLiveApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        // Fresco has to be initialized before any SimpleDraweeView is created or given an image,
        // and loadAvatar below depends on that. Running it first in onCreate puts it ahead of
        // every activity.
        Fresco.initialize(this);

        // Runs before the two getInstance() calls that follow, so the providers are attached to an
        // initialized instance.
        CoreUtils.init(this, Constants.SOURCE, "go!live!", "dev");
        // This provider answers with fixed values: isLogin gives false, the numeric getters give
        // 0, and getUser and getToken give null.
        CoreUtils.getInstance().setUserInfoProvider(new UserInfoProvider() {

            @Override
            public boolean isLogin() {
                return false;
            }

            @Override
            public void onLogout(String msg) {

            }

            @Override
            public long getCertificate() {
                return 0;
            }

            @Override
            public void setCertificate(long certificate) {

            }

            @Override
            public long getBalance() {
                return 0;
            }

            @Override
            public void setBalance(long balance) {

            }

            @Override
            public User getUser() {
                return null;
            }

            @Override
            public void setUser(User user) {

            }

            @Override
            public int getLevel() {
                return 0;
            }

            @Override
            public void setLevel(int level) {

            }

            @Override
            public String getToken() {
                return null;
            }

            @Override
            public void setToken(String token) {

            }

            @Override
            public void toLogin(Activity activity, int requestCode) {

            }

            @Override
            public void toPay(Activity activity, int requestCode) {

            }

            @Override
            public void toUserPage(Activity activity, User user) {

            }

            @Override
            public void toShare(Activity activity, CommonVideo video, String source, int requestCode) {

            }

            @Override
            public void toLive(Activity activity, String channelId, String source, long lastLiveNowId) {

            }

            @Override
            public void toMain(Activity activity) {

            }
        });
        CoreUtils.getInstance().setImageProvider(new ImageProvider() {
            @Override
            public void getCacheBitmap(Activity activity, String url, ImageProvider.BitmapCallback callback) {

            }

            @Override
            public void loadImage(ImageView imageView, String url) {

            }

            @Override
            public void loadWebpImage(ImageView imageView, String url) {

            }

            @Override
            public void loadGift(ImageView imageView, String url, boolean asGif) {

            }

            @Override
            public void clearMemoryCaches() {

            }

            // Builds a fresh hierarchy on every call, so a reused view takes the round or square
            // shape of the most recent call. The yellow drawable is the placeholder until the
            // image arrives, the transparent overlay is drawn on top, the image fades in over 300
            // ms, and CENTER_CROP fills the bounds by cropping the longer side.
            @Override
            public void loadAvatar(ImageView imageView, String avatarUrl, boolean round) {
                Resources r = getResources();
                ColorDrawable backImage = new ColorDrawable(r.getColor(R.color.transparent));
                ColorDrawable failImage = new ColorDrawable(r.getColor(R.color.yellow));
                GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(r);

                builder.setFadeDuration(300)
                        .setOverlay(backImage)
                        .setPlaceholderImage(failImage)
                        .setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
                if (round) {
                    builder.setRoundingParams(RoundingParams.asCircle());
                }
                GenericDraweeHierarchy hierarchy = builder.build();
                // The caller must pass a SimpleDraweeView; any other ImageView makes this cast
                // throw ClassCastException.
                SimpleDraweeView simpleDraweeView = (SimpleDraweeView) imageView;
                simpleDraweeView.setHierarchy(hierarchy);
                simpleDraweeView.setImageURI(Uri.parse(avatarUrl));
            }
        });
    }
}

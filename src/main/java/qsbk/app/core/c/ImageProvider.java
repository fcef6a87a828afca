/*
 * Declares the image operations that the host app implements and registers through
 * CoreUtils.setImageProvider; getImageProvider returns it. The two-argument loadAvatar passes
 * asCircle as true.
 */
package qsbk.app.core.c;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Image provider the app hands to the core library.
 */
public abstract class ImageProvider {

    /**
     * Receives the bitmap that getCacheBitmap finds.
     */
    public interface BitmapCallback {
        void call(Bitmap bitmap);
    }

    public abstract void getCacheBitmap(Activity activity, String url, BitmapCallback callback);

    public abstract void loadImage(ImageView imageView, String url);

    public abstract void loadWebpImage(ImageView imageView, String url);

    public abstract void loadGift(ImageView imageView, String url, boolean asGif);

    public abstract void clearMemoryCaches();

    public abstract void loadAvatar(ImageView imageView, String url, boolean asCircle);

    public void loadAvatar(ImageView imageView, String url) {
        loadAvatar(imageView, url, true);
    }
}

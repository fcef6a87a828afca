/*
 * Subclasses supply processBitmap, which runs on a two-thread pool shared by every ImageWorker.
 * loadImage tags the view with the key and answers from the cache, or else in the background. Back
 * on the main thread it caches the result and shows it only if the view still carries that key.
 */
package qsbk.app.remix.a;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Makes a Drawable for a key off the main thread (processBitmap) and shows it in an ImageView,
 * unless the view was given another key meanwhile; an animation starts once shown. The last
 * cacheSize drawables made are kept.
 */
public abstract class ImageWorker {

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);

    protected Resources mResources;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final LruCache<Object, Drawable> mCache;

    protected ImageWorker(Context context, int cacheSize) {
        mResources = context.getResources();
        // LruCache counts entries here, so cacheSize is a number of drawables, not bytes.
        mCache = new LruCache<>(cacheSize);
    }

    protected abstract Drawable processBitmap(Object data);

    public void loadImage(final Object data, final ImageView view) {
        // Tagging first lets the later check drop a result for a view that has since been reused
        // for another key.
        view.setTag(data);
        Drawable cached = data != null ? mCache.get(data) : null;
        // A null key just clears the view.
        if (cached != null || data == null) {
            show(view, cached);
            return;
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Drawable drawable = processBitmap(data);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (drawable != null) {
                            // A null result is not cached, so the next loadImage for that key
                            // tries again.
                            mCache.put(data, drawable);
                        }
                        if (data.equals(view.getTag())) {
                            show(view, drawable);
                        }
                    }
                });
            }
        });
    }

    private static void show(ImageView view, Drawable drawable) {
        view.setImageDrawable(drawable);
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();
        }
    }
}

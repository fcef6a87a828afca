package qsbk.app.remix.ui.feed;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.time.Duration;

import qsbk.app.remix.TestServer;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.MainActivity;

/** Opens the feed screens as the app does and acts on them as a finger would. */
class Screens {

    /** Every video url is a 15 s video, ready at once (Robolectric plays no real media). */
    static void videosPlay() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(15000, 0));
    }

    static ActivityController<MainActivity> main() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        HotFragment hot = hot(main.get());
        TestServer.await(() -> hot.getCurrentFeedFragment() != null && hot.getCurrentFeedFragment().getView() != null);
        return main;
    }

    static HotFragment hot(MainActivity main) {
        return (HotFragment) main.getSupportFragmentManager().findFragmentByTag("hot");
    }

    static ActivityController<FeedActivity> feed(Video video) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeedActivity.class);
        if (video != null) {
            intent.putExtra("article", video);
        }
        ActivityController<FeedActivity> feed = Robolectric.buildActivity(FeedActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return feed;
    }

    static FeedFragment page(FeedActivity activity) {
        return (FeedFragment) activity.getSupportFragmentManager().findFragmentByTag("feed_fragment");
    }

    static String text(FeedFragment page, int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    static void click(FeedFragment page, int id) {
        page.getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A finger from (x, fromY) to (x, toY) in steps, then up; the view's own coordinates. */
    static void drag(View view, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, toY, 0));
        frames(view.getRootView());
    }

    /** A second of frames drawn, as the host draws them: scrolls run in draw. */
    static void frames(View root) {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 60; i++) {
            later(16);
            root.draw(new Canvas(bitmap));
        }
    }

    /**
     * The host's part Robolectric leaves out when a view animation ends: it clears the animation
     * but never calls the view's onAnimationEnd (which SwipeRefreshLayout's spinner waits for).
     */
    static void animationEnded(View view) {
        try {
            Method end = View.class.getDeclaredMethod("onAnimationEnd");
            end.setAccessible(true);
            end.invoke(view);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(View view, long t) {
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    static void doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        tap(view, t);
        tap(view, t + 150);
        shadowOf(Looper.getMainLooper()).idle();
    }
}

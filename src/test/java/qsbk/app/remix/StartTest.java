/*
 * Starts the splash screen under Robolectric and checks that its tip label shows one entry of the
 * little_tips array. It then moves the main looper's clock on to show that the splash hands over
 * to MainActivity between 2.9 s and 3.1 s, and that it finishes itself.
 */
package qsbk.app.remix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;

import qsbk.app.remix.ui.MainActivity;
import qsbk.app.remix.ui.SplashActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashShowsATipThenOpensMain() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AppController);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        String tip = ((TextView) splash.findViewById(R.id.tv_little_tips)).getText().toString();
        assertTrue(Arrays.asList(splash.getResources().getStringArray(R.array.little_tips)).contains(tip));

        // At 2900 ms on the looper's clock nothing has started yet, so the handover is posted for
        // later than this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertTrue(shadowOf(splash).getNextStartedActivity() == null);
        // 200 ms more, 3100 ms in all, runs the delayed start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}

package qsbk.app.remix.launch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import qsbk.app.live.R;
import qsbk.app.live.TestQsbkLiveApp;
import qsbk.app.live.ui.LiveRankActivity;

/**
 * Starts the live module on its own, under its own application (QsbkLiveApp, logged out): the
 * rank screen, sent and then received, each drawn to a PNG in target/screens. Run by StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = TestQsbkLiveApp.class)
public class LaunchLive {

    @Test
    public void launch() throws Exception {
        LaunchApp.SCREENS.mkdirs();
        LiveRankActivity rank = Robolectric.buildActivity(LiveRankActivity.class).setup().get();
        LaunchApp.shot(rank, "live-1-LiveRankActivity");
        rank.findViewById(R.id.ll_tab_gift_receive).performClick();
        LaunchApp.shot(rank, "live-2-LiveRankActivity");
    }
}

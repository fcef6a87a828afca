/*
 * Checks MainActivity's hot tab, a vertical pager of feed pages filled from the stub server's
 * videos, through the Screens helpers that build the main screen, find the hot fragment and drag
 * the pager or its top and bottom refresh layouts. Each test waits with TestServer.await for loads
 * and playback, and changes the Store or the server_url preference to steer what the server
 * returns.
 */
package qsbk.app.remix.ui.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static qsbk.app.remix.ui.feed.Screens.drag;

import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import qsbk.app.core.d.PreferenceManager;
import qsbk.app.core.widget.EmptyPlaceholderView;
import qsbk.app.remix.R;
import qsbk.app.remix.TestServer;
import qsbk.app.remix.ui.MainActivity;
import qsbk.app.remix.ui.widget.VideoPlayerView;

/** The hot tab, MainActivity's first: the server's hot videos as pages to swipe through. */
@RunWith(RobolectricTestRunner.class)
public class HotFeedTest {

    @Rule
    public TestServer server = new TestServer();

    @Before
    public void setUp() {
        Screens.videosPlay();
    }

    @Test
    public void swipingUpShowsTheNextHotVideo() {
        // Ten videos load; 103 is shown first and 111 second, as the stub server orders them.
        HotFragment hot = Screens.hot(Screens.main().get());
        assertEquals(10, hot.mItems.size());
        assertEquals(103, hot.getCurrentFeedFragment().getArticle().id);
        assertEquals("猫猫起床了", Screens.text(hot.getCurrentFeedFragment(), R.id.tv_title));

        // An upward drag from 80% to 20% of the pager's height moves on one page.
        drag(hot.mViewPager, hot.mViewPager.getHeight() * 0.8f, hot.mViewPager.getHeight() * 0.2f);
        assertEquals(1, hot.getCurrentItem());
        assertEquals(111, hot.getCurrentFeedFragment().getArticle().id);
    }

    @Test
    public void theShownVideoPlaysAndStopsWhenLeft() {
        ActivityController<MainActivity> main = Screens.main();
        HotFragment hot = Screens.hot(main.get());
        VideoPlayerView first = (VideoPlayerView) hot.getCurrentFeedFragment().getView().findViewById(R.id.video_detail);
        // Only the shown page plays: once the second player starts, the first must have stopped.
        TestServer.await(first::isVideoPlaying);

        drag(hot.mViewPager, hot.mViewPager.getHeight() * 0.8f, hot.mViewPager.getHeight() * 0.2f);
        VideoPlayerView second = (VideoPlayerView) hot.getCurrentFeedFragment().getView().findViewById(R.id.video_detail);
        TestServer.await(second::isVideoPlaying);
        assertFalse(first.isVideoPlaying());

        // Pausing the activity stops playback, and resuming starts it again.
        main.pause();
        assertFalse(second.isVideoPlaying());
        main.resume();
        TestServer.await(second::isVideoPlaying);
    }

    @Test
    public void pullingDownRefreshesAndPullingUpAtTheEndLoadsMore() {
        HotFragment hot = Screens.hot(Screens.main().get());
        // Giving video 110 a vote count of 100 should move it to the front after a refresh.
        server.server.store.videos.get(110L).addProperty("vote_count", 100);
        drag(hot.mSwipeRefreshLayout, 50, 400);
        assertTrue(hot.mSwipeRefreshLayout.isRefreshing());
        // Ends the spinner's animation, child 1 of the swipe layout, before waiting for the new
        // order.
        Screens.animationEnded(hot.mSwipeRefreshLayout.getChildAt(1));
        TestServer.await(() -> hot.mItems.get(0).id == 110);
        assertEquals(110, hot.getCurrentFeedFragment().getArticle().id);

        // two pages before the end the next page comes
        hot.mViewPager.setCurrentItem(9, false);
        // From ten to twelve: the next page holds two videos.
        TestServer.await(() -> hot.mItems.size() == 12);
        hot.mViewPager.setCurrentItem(11, false);
        TestServer.await(() -> !hot.mLoading);
        // at the end, a pull up asks again; nothing new comes, and the spinner says so
        drag(hot.mSwipeRefreshLayoutBottom, 400, 50);
        TestServer.await(() -> !hot.mLoading && !hot.mSwipeRefreshLayoutBottom.isRefreshing());
        // The list stays at twelve and the retry toast is shown.
        assertEquals(12, hot.mItems.size());
        assertEquals(hot.getString(R.string.empty_recommend_retry), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anErrorOffersARetryAndAnEmptyListSaysSo() {
        // The current server URL is kept so the retry half can restore it.
        String url = PreferenceManager.instance().getString("server_url", null);
        // Pointing at an address the app cannot reach makes the first load fail.
        PreferenceManager.instance().putString("server_url", "http://127.0.0.1:9");
        MainActivity main = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        EmptyPlaceholderView empty = (EmptyPlaceholderView) Screens.hot(main).getView().findViewById(R.id.empty);
        TestServer.await(() -> empty.getVisibility() == View.VISIBLE);
        // Child 1 of the placeholder is its message; the error text begins with the network string
        // and may go on after it.
        TextView message = (TextView) empty.getChildAt(1);
        assertTrue(message.getText().toString().startsWith(main.getString(R.string.network_not_well)));

        PreferenceManager.instance().putString("server_url", url);
        // With the URL restored and no videos in the store, a tap on the placeholder reloads and
        // shows the empty-list message instead.
        server.server.store.videos.clear();
        empty.performClick();
        TestServer.await(() -> !Screens.hot(main).mLoading);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(main.getString(R.string.nothing_here), message.getText().toString());
    }

    @Test
    public void theShareButtonOpensTheShareScreenForTheShownVideo() {
        MainActivity main = Screens.main().get();
        // The share icon starts ShareActivity for a result with request code 100, passing the
        // shown video, 103, as the serializable extra video.
        Screens.click(Screens.hot(main).getCurrentFeedFragment(), R.id.iv_share);
        org.robolectric.shadows.ShadowActivity.IntentForResult share = org.robolectric.Shadows.shadowOf(main).getNextStartedActivityForResult();
        assertEquals(qsbk.app.remix.ui.share.ShareActivity.class.getName(), share.intent.getComponent().getClassName());
        assertEquals(100, share.requestCode);
        assertEquals(103, ((qsbk.app.remix.model.Video) share.intent.getSerializableExtra("video")).id);
    }
}

/*
 * Covers the live tab's LiveListFragment, its banner carousel and the screens it starts: live
 * rooms, web and user pages, and the live entry flow. Tabs are opened with DiscoverTest's main and
 * tab helpers, then liveTab waits until the expected number of streams has loaded. Started intents
 * are read from the application's or the main screen's shadow and, where needed, built into
 * activities whose results are fed back to the list.
 */
package qsbk.app.remix.ui.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static qsbk.app.remix.ui.feed.DiscoverTest.main;
import static qsbk.app.remix.ui.feed.DiscoverTest.tab;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashSet;
import java.util.Set;

import qsbk.app.core.d.CoreUtils;
import qsbk.app.core.model.User;
import qsbk.app.core.web.ui.WebActivity;
import qsbk.app.live.ui.LivePullActivity;
import qsbk.app.live.ui.LivePushActivity;
import qsbk.app.live.ui.b.LiveShareManager;
import qsbk.app.remix.R;
import qsbk.app.remix.TestServer;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.MainActivity;
import qsbk.app.remix.ui.live.LiveEntryActivity;
import qsbk.app.remix.ui.live.LiveListFragment;
import qsbk.app.remix.ui.login.LoginActivity;
import qsbk.app.remix.ui.user.UserPageActivity;
import qsbk.app.remix.ui.widget.carousel.CarouselViewPager;

/** The live tab: live streams under banners, and the live room they open. */
@RunWith(RobolectricTestRunner.class)
public class LiveTabTest {

    @Rule
    public TestServer server = new TestServer();

    @Before
    public void setUp() {
        Screens.videosPlay();
    }

    /**
     * Waits for exactly streams items with no load still running.
     */
    static LiveListFragment liveTab(MainActivity main, int streams) {
        LiveListFragment live = tab(main, R.string.main_tab_live, "live");
        TestServer.await(() -> live.mItems.size() == streams && !live.isLoading);
        return live;
    }

    static Intent started() {
        // Takes the next started intent recorded on the application's shadow, removing it from the
        // queue.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void showsStreamsUnderBannersRefreshesAndLoadsMoreOncePerAuthor() {
        // Fourteen lives in the store; logged in as user 1, whose own stream is left out.
        DiscoverTest.moreLives(server.server.store);
        server.loginAs(1);
        // the first ten streams, less my own
        LiveListFragment live = liveTab(main(), 9);
        // The adapter counts one cell more than the items: the banner header.
        assertEquals(10, live.mAdapter.getItemCount());
        // Three dots under the carousel, one for each banner.
        assertEquals(3, ((ViewGroup) live.getView().findViewById(R.id.dot_view)).getChildCount());

        // a stream starts before the next page: that page begins with one already shown
        server.server.store.lives.get(4L).addProperty("status", 1);
        live.mRecyclerView.scrollBy(0, 5000);
        TestServer.await(() -> live.mItems.size() == 13 && !live.isLoading);
        // Set.add returns false on a repeat, so a duplicated author fails the loop; user 1 must
        // not appear at all.
        Set<Long> authors = new HashSet<>();
        for (Video stream : live.mItems) {
            assertTrue(authors.add(stream.author.id));
        }
        assertFalse(authors.contains(1L));

        live.mRecyclerView.scrollToPosition(0);
        Screens.frames(live.mRecyclerView.getRootView());
        Screens.drag(live.mSwipeRefreshLayout, 50, 400);
        TestServer.await(() -> !live.isLoading);
        // Refresh goes back to the first page: nine items, with user 4's stream now third.
        assertEquals(9, live.mItems.size());
        assertEquals(4, live.mItems.get(2).author.id);
    }

    @Test
    public void aBannerOpensAWebPageAUserPageOrALiveRoom() {
        LiveListFragment live = liveTab(main(), 4);
        CarouselViewPager pager = (CarouselViewPager) live.getView().findViewById(R.id.carousel_view_pager);
        // instantiateItem builds each banner's view directly, without swiping the carousel; banner
        // 0 carries a server page as the link extra.
        PagerAdapter banners = pager.getAdapter();
        ((View) banners.instantiateItem(pager, 0)).performClick();
        Intent web = started();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("link").endsWith("/web/page/1"));

        ((View) banners.instantiateItem(pager, 2)).performClick();
        // Banner 2 opens a user page for origin id 1003.
        Intent user = started();
        assertEquals(UserPageActivity.class.getName(), user.getComponent().getClassName());
        assertEquals(1003, ((User) user.getSerializableExtra("user")).origin_id);

        // a live banner asks whether its user is live now
        View liveBanner = (View) banners.instantiateItem(pager, 1);
        // Banner 1 asks the server first, so its intent comes later: while live 5 is on it opens
        // the pull room for user 1005 with source 2, and once ended the user page.
        liveBanner.performClick();
        TestServer.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent room = started();
        assertEquals(LivePullActivity.class.getName(), room.getComponent().getClassName());
        assertEquals("1005", room.getStringExtra("liveUserId"));
        assertEquals(2, room.getLongExtra("liveUserSource", 0));
        server.server.store.lives.get(5L).addProperty("status", 0);
        liveBanner.performClick();
        TestServer.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(UserPageActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void aStreamOpensTheLiveRoomAndAnEndedOneLeavesTheList() {
        MainActivity main = main();
        LiveListFragment live = liveTab(main, 4);
        // the header of banners is the grid's first cell
        live.mRecyclerView.getLayoutManager().findViewByPosition(3).performClick();
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1009, open.requestCode);
        // the stream takes a second to start playing
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(15000, 1000));
        ActivityController<LivePullActivity> room = Robolectric.buildActivity(LivePullActivity.class, open.intent).setup();
        TextView name = (TextView) room.get().findViewById(R.id.tv_name);
        // The author's name is filled in from the server after setup.
        TestServer.await(() -> name.length() > 0);
        assertEquals("糖糖", name.getText().toString());
        View connecting = room.get().findViewById(R.id.loading_bar);
        assertEquals(View.VISIBLE, connecting.getVisibility());
        // Advancing a second lets the player finish preparing, which hides the connecting bar and
        // marks the app as living.
        Screens.later(1000);
        assertEquals(View.GONE, connecting.getVisibility());
        assertTrue(CoreUtils.getInstance().isLiving());
        // A share success reported to LiveShareManager shows the room's message view.
        LiveShareManager.getInstance().notifyShareSuccess("wx");
        assertEquals(View.VISIBLE, room.get().findViewById(R.id.tv_live_message).getVisibility());
        // Tearing the room down clears the living flag; its result then goes back to main, and a
        // live stream keeps the list at four.
        room.pause().stop().destroy();
        assertFalse(CoreUtils.getInstance().isLiving());
        shadowOf(main).receiveResult(open.intent, shadowOf(room.get()).getResultCode(), shadowOf(room.get()).getResultIntent());
        assertEquals(4, live.mItems.size());

        // this stream has ended since the list came
        live.mRecyclerView.getLayoutManager().findViewByPosition(1).performClick();
        open = shadowOf(main).getNextStartedActivityForResult();
        // The stream is ended after the tap but before the room is built, so the room finds it
        // ended.
        server.server.store.lives.get(1L).addProperty("status", 0);
        LivePullActivity ended = Robolectric.buildActivity(LivePullActivity.class, open.intent).setup().get();
        TestServer.await(() -> ended.findViewById(R.id.tv_live_end).getVisibility() == View.VISIBLE);
        Intent answer = shadowOf(ended).getResultIntent();
        // The room answers with liveStatus 0, and main drops that stream, leaving three without
        // video 205.
        assertEquals(0, answer.getIntExtra("liveStatus", -1));
        shadowOf(main).receiveResult(open.intent, shadowOf(ended).getResultCode(), answer);
        assertEquals(3, live.mItems.size());
        assertFalse(live.mItems.contains(Video.newInstance(205)));
    }

    @Test
    public void startingALiveAsksALoggedOutUserToLogInFirst() {
        MainActivity main = main();
        ((LiveListFragment) tab(main, R.string.main_tab_live, "live")).getView().findViewById(R.id.tv_start_live).performClick();
        // Logged out, the start-live button leads to LiveEntryActivity, which at once asks for
        // login.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(LiveEntryActivity.class.getName(), open.getComponent().getClassName());
        LiveEntryActivity entry = Robolectric.buildActivity(LiveEntryActivity.class, open).setup().get();
        ShadowActivity.IntentForResult login = shadowOf(entry).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // Logging in as user 2 and returning RESULT_OK makes the entry start the push screen and
        // finish.
        server.loginAs(2);
        shadowOf(entry).receiveResult(login.intent, Activity.RESULT_OK, null);
        assertEquals(LivePushActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(entry.isFinishing());

        // Already logged in, a new entry screen goes straight to the push screen and finishes.
        LiveEntryActivity loggedIn = Robolectric.buildActivity(LiveEntryActivity.class).setup().get();
        assertEquals(LivePushActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(loggedIn.isFinishing());
    }
}

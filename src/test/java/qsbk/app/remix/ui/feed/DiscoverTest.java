/*
 * Drives MainActivity's discover tab against a stub server and Robolectric's shadow
 * LocationManager. A test turns the GPS provider on or off, taps the tab by its label, then
 * answers the location dialog or feeds a GPS location, and waits with TestServer.await until the
 * fragment's lives (mItems) and videos (mFeeds) have loaded. Later steps change the server's Store
 * in place, adding users and streams, ending a stream or clearing recommend flags, and check what
 * the list, the video strip and the screens it opens then show.
 */
package qsbk.app.remix.ui.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import qsbk.app.core.d.PreferenceManager;
import qsbk.app.remix.R;
import qsbk.app.remix.TestServer;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.MainActivity;
import stub.server.Store;

/** The discover tab: recommended lives and videos, near the device when it knows where it is. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {

    @Rule
    public TestServer server = new TestServer();

    @Before
    public void setUp() {
        // Shared preparation with the other feed tests, run before any screen is built.
        Screens.videosPlay();
    }

    static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The tab with this label tapped, and its fragment. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T tab(MainActivity main, int label, String tag) {
        // Finds the tab by its visible label inside the tabhost, taps the first match and drains
        // the main looper so the fragment transaction has committed before the lookup by tag; the
        // cast is unchecked, so a wrong T fails only at the caller.
        ArrayList<View> found = new ArrayList<>();
        main.findViewById(android.R.id.tabhost).findViewsWithText(found, main.getString(label), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (T) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Ten more users, each with a live stream near the first one's. */
    static void moreLives(Store s) {
        // Ids 7 to 16 give ten users copied from user 6, each with origin_id 1000 + id; each also
        // gets a copy of live 2 with id 200 + id and stream_id live-id, so user 7 has origin 1007
        // and stream 207, live-7.
        for (long id = 7; id <= 16; id++) {
            JsonObject user = s.user(6).deepCopy();
            user.addProperty("id", id);
            user.addProperty("origin_id", 1000 + id);
            s.users.put(id, user);
            JsonObject live = s.lives.get(2L).deepCopy();
            live.addProperty("id", 200 + id);
            live.addProperty("author", id);
            live.addProperty("stream_id", "live-" + id);
            s.lives.put(id, live);
        }
    }

    static LocationManager locations() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    static void locationOn(boolean on) {
        // Only GPS is switched; the network provider is kept off, so any location must come
        // through simulateLocation on GPS.
        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(locations()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    /** The discover tab once the GPS has found the device at lat, lon. */
    static DiscoverFragment discover(MainActivity main, double lat, double lon) {
        // GPS is enabled before the tab opens; after the location is fed in, the wait ends only
        // when both lists have content and no load is running.
        locationOn(true);
        DiscoverFragment discover = tab(main, R.string.main_tab_discover, "discover");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        shadowOf(locations()).simulateLocation(fix);
        TestServer.await(() -> !discover.mItems.isEmpty() && !discover.mFeeds.isEmpty() && !discover.isLoading);
        return discover;
    }

    @Test
    public void asksToTurnLocationOnAndLoadsWithOrWithoutIt() {
        locationOn(false);
        DiscoverFragment declined = tab(main(), R.string.main_tab_discover, "discover");
        Dialog ask = ShadowDialog.getLatestDialog();
        // With location off, opening the tab asks to turn it on.
        assertEquals(declined.getString(R.string.recommend_location_hint), ((TextView) ask.findViewById(R.id.dialog_title)).getText().toString());
        // Declining still loads, with four lives and some videos.
        ask.findViewById(R.id.dialog_negative).performClick();
        TestServer.await(() -> declined.mItems.size() == 4 && !declined.mFeeds.isEmpty());
        // no place: the server's own order
        assertEquals("小鹿", declined.mItems.get(0).author.name);

        MainActivity main = main();
        DiscoverFragment agreed = tab(main, R.string.main_tab_discover, "discover");
        // Agreeing opens the system location settings.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        locationOn(true);
        // The settings screen returns RESULT_CANCELED, with GPS now on, and loading still goes
        // ahead once a location arrives.
        shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null);
        Location shanghai = new Location(LocationManager.GPS_PROVIDER);
        // From this location a different author comes first in lives, and a different place in
        // videos, than in the server's own order.
        shanghai.setLatitude(31.2);
        shanghai.setLongitude(121.5);
        shadowOf(locations()).simulateLocation(shanghai);
        TestServer.await(() -> agreed.mItems.size() == 4 && !agreed.mFeeds.isEmpty());
        // nearest first
        assertEquals("糖糖", agreed.mItems.get(0).author.name);
        assertEquals("杭州", agreed.mFeeds.get(0).loc);
    }

    @Test
    public void recommendedLivesPageRefreshAndFallBackToTheirCache() {
        moreLives(server.server.store);
        DiscoverFragment discover = discover(main(), 39.9, 116.4);
        // The first page holds ten; scrolling far down fetches the rest, fourteen in all.
        assertEquals(10, discover.mItems.size());
        discover.mRecyclerView.scrollBy(0, 5000);
        TestServer.await(() -> discover.mItems.size() == 14);

        // Ending live 2 in the store: after a pull to refresh the list is back to one page of ten,
        // without stream live-2.
        server.server.store.lives.get(2L).addProperty("status", 0);
        discover.mRecyclerView.scrollToPosition(0);
        // Lets the jump to the top take effect before the drag.
        Screens.frames(discover.mRecyclerView.getRootView());
        // A downward drag from y 50 to 400 pulls to refresh.
        Screens.drag(discover.mSwipeRefreshLayout, 50, 400);
        TestServer.await(() -> !discover.isLoading);
        assertEquals(10, discover.mItems.size());
        for (Video live : discover.mItems) {
            assertFalse("live-2".equals(live.stream_id));
        }

        // the server can't be reached: the last answers show
        PreferenceManager.instance().putString("server_url", "http://127.0.0.1:9");
        // A new tab opened against an unreachable address should show the earlier lives item for
        // item and as many videos.
        DiscoverFragment offline = discover(main(), 39.9, 116.4);
        assertEquals(discover.mItems, offline.mItems);
        assertEquals(discover.mFeeds.size(), offline.mFeeds.size());
    }

    @Test
    public void theVideoStripOpensTheVideoTappedAndAllVideos() {
        MainActivity main = main();
        DiscoverFragment discover = discover(main, 30.3, 120.2);
        // Row 1 of the discover list is a horizontal RecyclerView of videos; its second cell is
        // tapped.
        RecyclerView strip = (RecyclerView) discover.mRecyclerView.getLayoutManager().findViewByPosition(1);
        strip.getLayoutManager().findViewByPosition(1).performClick();
        Intent tapped = shadowOf(main).getNextStartedActivity();
        // The detail screen built from that intent opens at the tapped video, mFeeds index 1.
        RecommendDetailActivity detail = Robolectric.buildActivity(RecommendDetailActivity.class, tapped).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        BaseVideoFragment pages = (BaseVideoFragment) detail.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals(discover.mFeeds.get(1), pages.getCurrentFeedFragment().getArticle());
        // the next page of them comes on the way to the end
        pages.mViewPager.setCurrentItem(4, false);
        // Reaching page 4 loads more, so the pager's list grows to nine.
        TestServer.await(() -> pages.mItems.size() == 9);

        // Cell 5 is the collage cell at the strip's end.
        strip.scrollToPosition(5);
        Screens.frames(strip.getRootView());
        // the collage of the last nine stays nine covers when its cell is bound again
        RecyclerView.ViewHolder last = strip.findViewHolderForAdapterPosition(5);
        // Binding the same holder a second time must not add covers on top of the old ones.
        strip.getAdapter().bindViewHolder(last, 5);
        assertEquals(9, ((ViewGroup) last.itemView.findViewById(R.id.fl_total)).getChildCount());
        // Tapping the collage opens AllVideoActivity, whose fragment loads
        // RecommendDetailActivity.COUNT recommended videos under the all-videos title.
        strip.getLayoutManager().findViewByPosition(5).performClick();
        Intent all = shadowOf(main).getNextStartedActivity();
        AllVideoActivity grid = Robolectric.buildActivity(AllVideoActivity.class, all).setup().get();
        BaseDiscoverFragment videos = (BaseDiscoverFragment) grid.getSupportFragmentManager().findFragmentById(R.id.container);
        TestServer.await(() -> videos.mItems.size() == RecommendDetailActivity.COUNT);
        assertEquals(grid.getString(R.string.all_videos), videos.tvTitle.getText().toString());
        assertTrue(videos.mItems.get(0).isRecommendVideo());

        // with fewer videos the last cell is one image; bound again as a video, a tap opens that video
        for (JsonObject v : server.server.store.videos.values()) {
            // Videos above id 105 lose the recommend flag, leaving the strip fewer videos, so its
            // last cell becomes a single image.
            if (v.get("id").getAsLong() > 105) {
                v.addProperty("recommend_flag", 0);
            }
        }
        MainActivity few = main();
        // A new main screen loads the shorter strip.
        RecyclerView strip2 = (RecyclerView) discover(few, 30.3, 120.2).mRecyclerView.getLayoutManager().findViewByPosition(1);
        strip2.scrollToPosition(5);
        Screens.frames(strip2.getRootView());
        // Rebinding after the end was laid out, then scrolling back, makes views that held the end
        // cell be bound again as video cells.
        strip2.getAdapter().notifyDataSetChanged();
        strip2.scrollToPosition(0);
        Screens.frames(strip2.getRootView());
        // Every visible cell before position 5 is tapped, and each must open
        // RecommendDetailActivity.
        for (int i = 0; i < strip2.getChildCount() && strip2.getChildAdapterPosition(strip2.getChildAt(i)) < 5; i++) {
            Screens.tap(strip2.getChildAt(i), SystemClock.uptimeMillis());
            Screens.later(0);
            assertEquals(RecommendDetailActivity.class.getName(), shadowOf(few).getNextStartedActivity().getComponent().getClassName());
        }
    }
}

/*
 * Tests the gift rank screens against TestServer's store. gift() adds gift records straight into
 * store.gifts, and the screens read them back through the rank routes. list() finds the pager page
 * of the tab on screen, and rows() waits for an item count. row() scrolls a position into view
 * before reading it, and pullDown() sends a touch drag that triggers a refresh. The tests cover
 * paging of ten rows, refreshing after a new gift, a user's own rank opened from their page, and
 * the live module run under its own application with nobody signed in.
 */
package qsbk.app.remix.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static qsbk.app.remix.user.Screens.*;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import qsbk.app.core.d.CoreUtils;
import qsbk.app.live.QsbkLiveApp;
import qsbk.app.live.TestQsbkLiveApp;
import qsbk.app.live.ui.GiftRankActivity;
import qsbk.app.live.ui.LiveRankActivity;
import qsbk.app.remix.R;
import qsbk.app.remix.TestServer;
import qsbk.app.remix.ui.MainActivity;
import qsbk.app.remix.ui.user.UserPageActivity;
import stub.server.Store;

/** Gift ranks: the live tab's rank screen, a user's gift rank, and the live module on its own. */
@RunWith(RobolectricTestRunner.class)
public class RankTest {

    @Rule
    public TestServer server = new TestServer();

    /** The list of the rank screen's tab shown (sent or received), on its total (0) or week (1) page. */
    static RecyclerView list(LiveRankActivity rank, int page) {
        // The first fragment that is not hidden is taken as the tab now shown.
        for (Fragment pager : rank.getSupportFragmentManager().getFragments()) {
            if (!pager.isHidden()) {
                // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so
                // page 0 is the total list and page 1 the week list.
                Fragment f = pager.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page);
                return (RecyclerView) f.getView().findViewById(R.id.recyclerview);
            }
        }
        // This is reached when the manager holds no fragment, or all of them are hidden.
        throw new AssertionError("no rank shown");
    }

    static String row(RecyclerView list, int position, int id) {
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so the
        // list scrolls first and idle() lets the layout run.
        list.scrollToPosition(position);
        idle();
        return text(list.findViewHolderForAdapterPosition(position).itemView.findViewById(id));
    }

    static RecyclerView rows(RecyclerView list, int count) {
        // The count alone can be right before any row is attached, so the wait also needs at least
        // one child.
        TestServer.await(() -> list.getAdapter().getItemCount() == count && list.getChildCount() > 0);
        return list;
    }

    /** A finger pulling the view down from its middle. */
    static void pullDown(View view) {
        // All four events share one down time, so the view reads them as a single gesture.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        // Each pair is an action code and a y value: down at 100, moves to 200 and 400, and up at
        // 400. That makes a 300 px drag downward at mid-width. The action is stored as a float
        // only so that it fits the array.
        for (float[] e : new float[][]{{MotionEvent.ACTION_DOWN, 100}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}}) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, (int) e[0], x, e[1], 0));
        }
        idle();
    }

    void gift(long from, long to, long coin, int daysAgo) {
        JsonObject g = new JsonObject();
        g.addProperty("from", from);
        g.addProperty("to", to);
        g.addProperty("coin", coin);
        // daysAgo × 86400000 ms puts the gift that many whole days back. The week lists count only
        // gifts from the last seven days.
        g.addProperty("time", System.currentTimeMillis() - daysAgo * 86400000L);
        server.server.store.gifts.add(g);
    }

    @Test
    public void liveTabRanksSentAndReceivedEachByTotalAndWeekPagingAndRefreshing() {
        // 14 more senders: 20 in all, 13 of them this week
        Store store = server.server.store;
        // Ids 11 to 24 are 14 copies of user 6, each with its own id, origin_id and name. Each
        // copy gives user 2 as many coins as its id. Even ids give one day ago and odd ids ten
        // days ago, so 7 of the new senders fall in the week.
        for (long id = 11; id <= 24; id++) {
            JsonObject u = store.user(6).deepCopy();
            u.addProperty("id", id);
            u.addProperty("origin_id", 1000 + id);
            u.addProperty("name", "粉丝" + id);
            store.users.put(id, u);
            gift(id, 2, id, id % 2 == 0 ? 1 : 10);
        }
        MainActivity main = start(MainActivity.class, new Intent().putExtra("tab", "live"));
        tap(main, R.id.tv_rank);
        LiveRankActivity rank = next(main, LiveRankActivity.class);
        assertTrue(rank.findViewById(R.id.ll_tab_gift_send).isSelected());

        // The first page holds ten of the twenty senders.
        RecyclerView total = rows(list(rank, 0), 10);
        assertEquals("猫小姐", row(total, 0, R.id.tv_name));
        assertEquals("送出 1834 钻", row(total, 0, R.id.tv_count));
        // 5000 coins from user 4 dated today should put 老王 first on both pages once each is
        // refreshed.
        gift(4, 1, 5000, 0);
        pullDown((View) total.getParent());
        TestServer.await(() -> "老王".equals(row(total, 0, R.id.tv_name)));
        // A refresh reloads the first page instead of adding to the list, so the count stays at
        // ten.
        assertEquals(10, total.getAdapter().getItemCount());
        // A long scroll reaches the end of the list and loads the second page. With 20 senders in
        // all, the last rank shown is 20.
        total.scrollBy(0, 5000);
        rows(total, 20);
        assertEquals("20", row(total, 19, R.id.tv_rank));

        tap(rank.findViewById(R.id.tv_tab_week));
        RecyclerView week = rows(list(rank, 1), 10);
        assertTrue(rank.findViewById(R.id.tv_tab_week).isSelected());
        assertEquals("送出 1314 钻", row(week, 0, R.id.tv_count));
        pullDown((View) week.getParent());
        // The week page refreshes on its own, and its top total now includes the new 5000.
        TestServer.await(() -> "送出 5066 钻".equals(row(week, 0, R.id.tv_count)));
        week.scrollBy(0, 5000);
        // Only 13 senders fall in the week, so the second page adds three rows.
        rows(week, 13);

        tap(rank, R.id.ll_tab_gift_receive);
        assertFalse(rank.findViewById(R.id.ll_tab_gift_send).isSelected());
        // After the tab switch, list() finds the received fragment, because the sent one is now
        // hidden.
        RecyclerView received = rows(list(rank, 0), 4);
        assertEquals("小鹿", row(received, 0, R.id.tv_name));
        assertEquals("收到 5770 钻", row(received, 0, R.id.tv_count));
        rows(list(rank, 1), 4);
    }

    @Test
    public void aUsersGiftRankOpensFromTheUserPageWithTheTotal() {
        // Cell 0 is the header of user 1's page, which holds the coupon row that opens the rank.
        UserPageActivity page = UserPageTest.loaded(UserPageTest.open(1), "小鹿", 3);
        tap(UserPageTest.cell(page, 0).findViewById(R.id.ll_coupon));
        GiftRankActivity rank = next(page, GiftRankActivity.class);
        assertEquals("共收到 770 钻", text(rank, R.id.tv_total));
        RecyclerView list = rows((RecyclerView) rank.findViewById(R.id.recyclerview), 3);
        assertEquals("猫小姐", row(list, 0, R.id.tv_name));
        assertEquals("送出 520 钻", row(list, 0, R.id.tv_count));
        assertEquals("阿杰", row(list, 2, R.id.tv_name));
        // 30 more coins to user 1 dated today should raise the total from 770 to 800 after the
        // pull.
        gift(6, 1, 30, 0);
        pullDown((View) list.getParent());
        TestServer.await(() -> "共收到 800 钻".equals(text(rank, R.id.tv_total)));
    }

    @Test
    @Config(application = TestQsbkLiveApp.class)
    public void theLiveModuleStartsOnItsOwnLoggedOut() {
        // @Config swaps in the live module's application, whose user provider reports nobody
        // signed in.
        assertTrue(RuntimeEnvironment.getApplication() instanceof QsbkLiveApp);
        assertFalse(CoreUtils.getInstance().getUserInfoProvider().isLogin());
        LiveRankActivity rank = Robolectric.buildActivity(LiveRankActivity.class).setup().get();
        // The total page is expected to load six senders even though no viewer is signed in.
        assertEquals("猫小姐", row(rows(list(rank, 0), 6), 0, R.id.tv_name));
    }
}

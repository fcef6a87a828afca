/*
 * Checks the rows of the me tab against the TestServer rule. loggedInMeTab() logs user 1 in on the
 * server, opens the tab, waits for the level text and leaves the screen in the main field. row()
 * and awaitRows() read the user list's RecyclerView, and awaitRows() waits until the adapter and
 * the laid-out children both match the count. The tests cover the follow and fan lists with
 * following a fan back, a failed second page that scrolling asks for again, and the draft, level
 * and my-page rows.
 */
package qsbk.app.remix.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static qsbk.app.remix.user.Screens.*;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import com.google.gson.JsonObject;

import java.util.Arrays;

import qsbk.app.core.d.PreferenceManager;
import qsbk.app.core.model.User;
import qsbk.app.live.ui.LiveUserLevelActivity;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.TestServer;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.net.b.VideoList;
import qsbk.app.remix.ui.MainActivity;
import qsbk.app.remix.ui.user.DraftActivity;
import qsbk.app.remix.ui.user.UserListActivity;
import qsbk.app.remix.ui.user.UserPageActivity;
import stub.server.Store;

/** The rows of the "me" tab: my follows and fans, my page, drafts and level. */
@RunWith(RobolectricTestRunner.class)
public class MeRowsTest {

    @Rule
    public TestServer server = new TestServer();

    MainActivity main;

    MainActivity loggedInMeTab() {
        server.loginAs(1);
        main = meTab();
        TestServer.await(() -> "Lv.4".equals(text(main, R.id.tv_exp_count)));
        return main;
    }

    static View row(UserListActivity list, int position) {
        RecyclerView rv = (RecyclerView) list.findViewById(R.id.recyclerview);
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so callers
        // call awaitRows first.
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    static UserListActivity awaitRows(UserListActivity list, int count) {
        RecyclerView rv = (RecyclerView) list.findViewById(R.id.recyclerview);
        // Both counts must match: the items loaded into the adapter and the rows laid out as
        // children.
        TestServer.await(() -> rv.getAdapter().getItemCount() == count && rv.getChildCount() == count);
        return list;
    }

    @Test
    public void myFollowsAndFansAndFollowingAFanBack() {
        loggedInMeTab();
        tap(main, R.id.ll_follow);
        UserListActivity follows = awaitRows(next(main, UserListActivity.class), 2);
        assertEquals("我的关注", text(follows, R.id.tv_title));
        assertEquals("糖糖", text(row(follows, 0).findViewById(R.id.tv_name)));
        // The second follow also follows back, so that row shows as mutual.
        assertEquals("互相关注", text(row(follows, 1).findViewById(R.id.tv_followed)));

        tap(main, R.id.ll_fans);
        UserListActivity fans = awaitRows(next(main, UserListActivity.class), 3);
        assertEquals("我的粉丝", text(fans, R.id.tv_title));
        View wang = row(fans, 2);
        assertEquals("老王", text(wang.findViewById(R.id.tv_name)));
        assertEquals(View.VISIBLE, wang.findViewById(R.id.iv_follow).getVisibility());
        tap(wang.findViewById(R.id.iv_follow));
        // The follow-back is complete once the server store has user 1 following user 4 and the
        // app's follow cache has an entry for 4, which must be true.
        TestServer.await(() -> server.server.store.isFollowing(1, 4) && AppController.getInstance().getFollowCache().containsKey(4L));
        assertEquals("互相关注", text(wang.findViewById(R.id.tv_followed)));
        assertEquals(Boolean.TRUE, AppController.getInstance().getFollowCache().get(4L));
    }

    @Test
    public void aNextPageOfFollowsThatFailedIsAskedForAgain() {
        Store store = server.server.store;
        // Adds 23 copies of user 6 with ids 100 to 122, all followed by user 1. The list then
        // expects 20 rows on the first page and 25 in total.
        for (long id = 100; id < 123; id++) {
            JsonObject u = store.user(6).deepCopy();
            u.addProperty("id", id);
            store.users.put(id, u);
            Store.setOf(store.follows, 1L).add(id);
        }
        User me = server.loginAs(1);
        UserListActivity follows = start(UserListActivity.class, new Intent().putExtra("user", me).putExtra("from", "follow"));
        RecyclerView rv = (RecyclerView) follows.findViewById(R.id.recyclerview);
        TestServer.await(() -> rv.getAdapter().getItemCount() == 20);
        // the second page fails with no server to answer
        PreferenceManager.instance().putString("server_url", "http://127.0.0.1:9");
        // Scrolling to the end asks for the next page, which fails. The await waits for a log
        // under the http tag.
        rv.scrollBy(0, 10000);
        TestServer.await(() -> !ShadowLog.getLogsForTag("http").isEmpty());
        PreferenceManager.instance().putString("server_url", server.server.url());
        // Each poll scrolls up and back down to trigger another load, until all 25 rows are there.
        TestServer.await(() -> {
            rv.scrollBy(0, -50);
            rv.scrollBy(0, 10000);
            return rv.getAdapter().getItemCount() == 25;
        });
    }

    @Test
    public void myPageLevelAndDrafts() {
        Video segment = Video.newInstance(7);
        segment.draft = new Video.Draft();
        Video other = Video.newInstance(8);
        other.draft = segment.draft;
        other.content = "海边的日落";
        VideoList drafts = new VideoList();
        // Three entries, two of them the same video, give a draft count of 2 and a list of two.
        // The second item shows the other video's content.
        drafts.feeds = Arrays.asList(segment, segment, other);
        AppController.getInstance().saveVideosToDraftCache(drafts);

        loggedInMeTab();
        assertEquals("2", text(main, R.id.tv_draft_count));
        tap(main, R.id.rl_draft);
        ListView list = (ListView) next(main, DraftActivity.class).findViewById(R.id.listview);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("海边的日落", list.getAdapter().getItem(1));

        tap(main, R.id.rl_exp);
        LiveUserLevelActivity level = next(main, LiveUserLevelActivity.class);
        // The level screen shows 1200 of 1500 experience and level 4, with the progress bar at
        // 1200.
        TestServer.await(() -> "1200/1500".equals(text(level, R.id.tv_progress)));
        assertEquals("Lv.4", text(level, R.id.tv_user_lv));
        assertEquals("4", text(level, R.id.tv_mark_lv));
        assertEquals(1200, ((ProgressBar) level.findViewById(R.id.expv_user_exp)).getProgress());

        tap(main, R.id.ll_video);
        UserPageActivity page = next(main, UserPageActivity.class);
        TestServer.await(() -> "小鹿".equals(text(page, R.id.tv_title)));
    }
}

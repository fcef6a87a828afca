/*
 * Opens a user's page, UserPageActivity, against TestServer's store. The page is reached through
 * open(), search, or the follows list, and loaded() waits for its title and grid. In the grid,
 * adapter position 0 is the header and the cells follow, so cell(page, n) with n of 1 or more is a
 * live entry or a video. The tests check the server store (follows, blocks, names) as well as the
 * screen. They rely on Screens.back() to deliver a closed screen's result to the one below. They
 * borrow MeTabTest to sign in and MeRowsTest to read list rows.
 */
package qsbk.app.remix.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static qsbk.app.remix.user.Screens.*;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import qsbk.app.core.model.User;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.TestServer;
import qsbk.app.remix.a.UserManager;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.MainActivity;
import qsbk.app.remix.ui.feed.UserVideoActivity;
import qsbk.app.remix.ui.login.LoginActivity;
import qsbk.app.remix.ui.user.BlacklistActivity;
import qsbk.app.remix.ui.user.EditActivity;
import qsbk.app.remix.ui.user.SearchUserActivity;
import qsbk.app.remix.ui.user.UserListActivity;
import qsbk.app.remix.ui.user.UserPageActivity;
import qsbk.app.remix.ui.user.UserPageFragment;

/** A user's page: its header and videos, follow, block, nick id, edit, and the way in by search. */
@RunWith(RobolectricTestRunner.class)
public class UserPageTest {

    @Rule
    public TestServer server = new TestServer();

    static RecyclerView grid(Activity page) {
        return (RecyclerView) page.findViewById(R.id.recyclerview);
    }

    /** The page once its header and first videos are in: header + `cells` cells. */
    static UserPageActivity loaded(UserPageActivity page, String name, int cells) {
        // The count is cells + 1 for the header. Checking the title as well ensures the header
        // data has arrived, not only the first videos.
        TestServer.await(() -> name.equals(text(page, R.id.tv_title)) && grid(page).getAdapter().getItemCount() == cells + 1);
        return page;
    }

    static UserPageActivity open(long id) {
        JsonObject u = new JsonObject();
        User user = new User();
        user.id = id;
        // The page is given only an id, origin 2 and origin_id 1000 + id, so user 4 gets origin_id
        // 1004.
        user.origin = 2;
        user.origin_id = 1000 + id;
        return start(UserPageActivity.class, new Intent().putExtra("user", user));
    }

    static View cell(Activity page, int position) {
        RecyclerView rv = grid(page);
        // As with rank rows, the view holder exists only once the position is scrolled in and laid
        // out.
        rv.scrollToPosition(position);
        idle();
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void findAUserBySearchThenItsPageLoadsAndPagesItsVideos() {
        // This makes twenty copies of video 110 with ids 1000–1019, each with a vote_count equal
        // to its id. With 110 itself, the searched user then has the 21 videos the header reports.
        for (long id = 1000; id < 1020; id++) {
            JsonObject v = server.server.store.videos.get(110L).deepCopy();
            v.addProperty("id", id);
            v.addProperty("vote_count", id);
            server.server.store.videos.put(id, v);
        }
        MainActivity main = meTab();
        tap(main, R.id.rl_search);
        SearchUserActivity search = next(main, SearchUserActivity.class);
        ((EditText) search.findViewById(R.id.et_search)).setText("跑");
        tap(search, R.id.tv_search);
        // The query "跑" is expected to match exactly one user.
        TestServer.await(() -> grid(search).getChildCount() == 1);
        assertEquals("跑跑", text(grid(search).getChildAt(0).findViewById(R.id.tv_search_user_name)));
        tap(grid(search).getChildAt(0));

        // The first page brings 15 of the 21 videos.
        UserPageActivity page = loaded(next(search, UserPageActivity.class), "跑跑", 15);
        View header = cell(page, 0);
        assertEquals("跑跑", text(header.findViewById(R.id.tv_name)));
        assertEquals("21", text(header.findViewById(R.id.tv_video_count)));
        assertEquals("1", text(header.findViewById(R.id.tv_follow_count)));

        // The long scroll reaches the end and loads the rest, giving 21 cells plus the header, 22
        // items.
        grid(page).scrollBy(0, 100000);
        TestServer.await(() -> grid(page).getAdapter().getItemCount() == 22);
        // the last cell is the seed video 110, the 21st
        assertEquals("3", text(cell(page, 21).findViewById(R.id.tv_num)));
        tap(cell(page, 21));
        // Cell 21 is the 21st video, index 20 in the list passed to the player, because the header
        // is not counted.
        assertEquals(20, shadowOf(page).getNextStartedActivity().getIntExtra("position", -1));
    }

    @Test
    public void followFromThePageAfterLoginThenUnfollowWithConfirmation() {
        UserPageActivity page = loaded(open(4), "老王", 1);
        // Nobody is signed in here, so the follow tap is expected to open login first.
        assertEquals("关注", text(page, R.id.btn_action));
        tap(page, R.id.ll_action);
        LoginActivity login = next(page, LoginActivity.class);
        MeTabTest.login(login, "小鹿", "123456");
        TestServer.await(login::isFinishing);
        // back() hands the login result to the page, which then completes the follow itself.
        back(login, page);
        // The test waits for both the server and the page, because the button can change after the
        // store does.
        TestServer.await(() -> server.server.store.isFollowing(1, 4) && "已关注".equals(text(page, R.id.btn_action)));
        // The header's follower count is reread after the follow.
        TestServer.await(() -> "1".equals(text(cell(page, 0).findViewById(R.id.tv_followed_count))));

        tap(page, R.id.ll_action);
        assertEquals("确定不再关注TA吗？", confirm());
        TestServer.await(() -> !server.server.store.isFollowing(1, 4) && "关注".equals(text(page, R.id.btn_action)));
        TestServer.await(() -> "0".equals(text(cell(page, 0).findViewById(R.id.tv_followed_count))));
        // The default of true makes a missing extra fail as well as a true one.
        assertFalse(shadowOf(page).getResultIntent().getBooleanExtra("is_follow", true));
    }

    @Test
    public void unfollowOnAPageOpenedFromMyFollowsShowsInTheListOnReturn() {
        server.loginAs(1);
        MainActivity main = meTab();
        // User 1 follows two users in the store, and the count must load before the tap.
        TestServer.await(() -> "2".equals(text(main, R.id.tv_follow)));
        tap(main, R.id.ll_follow);
        UserListActivity follows = MeRowsTest.awaitRows(next(main, UserListActivity.class), 2);
        View tang = MeRowsTest.row(follows, 0);
        // A row for a user already followed hides its follow icon.
        assertEquals(View.GONE, tang.findViewById(R.id.iv_follow).getVisibility());
        tap(tang);
        UserPageActivity page = loaded(next(follows, UserPageActivity.class), "糖糖", 3);
        tap(page, R.id.ll_action);
        confirm();
        // the server's answer in: the server has it before the page hears it
        TestServer.await(() -> !server.server.store.isFollowing(1, 3) && Boolean.FALSE.equals(AppController.getInstance().getFollowCache().get(3L)));
        // The button has changed by the time the follow cache records the unfollow.
        assertEquals("关注", text(page, R.id.btn_action));
        back(page, follows);
        // After returning, the list row shows the follow icon again for the unfollowed user.
        TestServer.await(() -> MeRowsTest.row(follows, 0).findViewById(R.id.iv_follow).getVisibility() == View.VISIBLE);
    }

    @Test
    public void blockAndUnblockFromThePageRemoveFromTheBlacklistAndCopyTheNickId() {
        server.loginAs(1);
        // User 2's four cells are a live entry and three videos.
        UserPageActivity page = loaded(open(2), "阿杰", 4);
        tap(page, R.id.ic_setting);
        // The popup's nick-id entry copies the id to the clipboard and confirms with a toast.
        tap(popup(R.id.tv_nick_id));
        ClipboardManager clipboard = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("100002", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("ID已复制", ShadowToast.getTextOfLatestToast());

        assertEquals("加入黑名单", text(popup(R.id.tv_blacklist)));
        tap(popup(R.id.tv_blacklist));
        confirm();
        TestServer.await(() -> "移出黑名单".equals(text(popup(R.id.tv_blacklist))));
        assertTrue(server.server.store.blocks.get(1L).contains(2L));
        // Blocking also drops user 1's follow of user 2, and the page's button goes back to "关注".
        assertFalse(server.server.store.isFollowing(1, 2));
        assertEquals("关注", text(page, R.id.btn_action));

        // Unblocking needs no confirmation dialog, unlike blocking.
        tap(popup(R.id.tv_blacklist));
        TestServer.await(() -> "加入黑名单".equals(text(popup(R.id.tv_blacklist))));
        assertFalse(server.server.store.blocks.get(1L).contains(2L));

        // The block is put back directly in the store, so the blacklist screen has a row to
        // delete.
        server.server.store.blocks.get(1L).add(2L);
        BlacklistActivity blacklist = start(BlacklistActivity.class, new Intent());
        TestServer.await(() -> grid(blacklist).getChildCount() == 1);
        tap(grid(blacklist).getChildAt(0).findViewById(R.id.tv_delete));
        TestServer.await(() -> grid(blacklist).getAdapter().getItemCount() == 0);
        assertFalse(server.server.store.blocks.get(1L).contains(2L));
        // Deleting the last row leaves the list empty, and the empty view shows.
        assertEquals(View.VISIBLE, blacklist.findViewById(R.id.tv_empty).getVisibility());
    }

    @Test
    public void editMyProfileFromMyPage() {
        server.loginAs(1);
        UserPageActivity page = loaded(open(1), "小鹿", 2);
        // On one's own page the follow action is hidden.
        assertEquals(View.GONE, page.findViewById(R.id.ll_action).getVisibility());
        tap(page, R.id.ic_setting);
        // The same popup view that reads "加入黑名单" on others' pages reads "编辑资料" on one's own and
        // opens the editor.
        assertEquals("编辑资料", text(popup(R.id.tv_blacklist)));
        tap(popup(R.id.tv_blacklist));
        EditActivity edit = next(page, EditActivity.class);
        assertEquals("小鹿", text(edit, R.id.et_name));
        ((EditText) edit.findViewById(R.id.et_name)).setText("阿杰");
        tap(edit, R.id.tv_save);
        // "阿杰" is user 2's name, so the server is expected to reject it as taken.
        TestServer.await(() -> "昵称已被使用".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) edit.findViewById(R.id.et_name)).setText("小鹿鹿");
        ((EditText) edit.findViewById(R.id.et_intro)).setText("爱跳舞");
        tap(edit, R.id.tv_save);
        TestServer.await(edit::isFinishing);
        assertEquals("小鹿鹿", server.server.store.user(1).get("name").getAsString());
        // back() brings the page back to the front, so it shows the new name and intro.
        back(edit, page);
        assertEquals("小鹿鹿", text(page, R.id.tv_title));
        assertEquals("爱跳舞", text(cell(page, 0).findViewById(R.id.tv_intro)));
        // The signed-in user held by UserManager must change too, not only the page.
        assertEquals("小鹿鹿", UserManager.getInstance().getUser().name);
    }

    @Test
    public void aVideoOpensPastTheLiveEntryAndBackComesToTheVideoLastSeenAndAnEndedLiveLeaves() {
        server.loginAs(1);
        // my own live stream is not in my grid: the first cell is my newest video
        UserPageActivity mine = loaded(open(1), "小鹿", 2);
        // Cell 1 is the newest video, so the player opens at position 0 with video 109 first in
        // the cached feed list.
        tap(cell(mine, 1));
        Intent play = shadowOf(mine).getNextStartedActivity();
        assertEquals(UserVideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(0, play.getIntExtra("position", -1));
        assertEquals(109, AppController.getInstance().getTempCachedFeeds().get(0).id);

        UserPageActivity page = loaded(open(2), "阿杰", 4);
        // User 2 is live, so cell 1 is the live entry.
        assertEquals(View.VISIBLE, cell(page, 1).findViewById(R.id.tv_user_living).getVisibility());
        // Cell 2 is the first video, yet the player opens at position 0, because the live entry is
        // not counted among the videos.
        tap(cell(page, 2));
        UserVideoActivity video = next(page, UserVideoActivity.class);
        assertEquals(0, video.getIntent().getIntExtra("position", -1));
        ViewPager pager = (ViewPager) video.findViewById(R.id.pager);
        TestServer.await(() -> pager.getAdapter().getCount() == 3);
        // The test jumps to the last of the three videos. Cell 4 is header + live + the third
        // video, so the grid must scroll to keep it fully visible.
        pager.setCurrentItem(2, false);
        idle();
        video.onBackPressed();
        back(video, page);
        GridLayoutManager grid = (GridLayoutManager) grid(page).getLayoutManager();
        assertTrue(grid.findLastCompletelyVisibleItemPosition() >= 4);
        assertEquals("35", text(grid(page).findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.tv_num)));

        View avatar = cell(page, 0).findViewById(R.id.avatar);
        // liveStatus 0 marks the live "live-2" as ended.
        Intent ended = new Intent().putExtra("liveStreamId", "live-2").putExtra("liveStatus", 0);
        ((UserPageFragment) page.getSupportFragmentManager().findFragmentById(R.id.container)).onActivityResult(UserPageFragment.REQUEST_LIVE, Activity.RESULT_OK, ended);
        idle();
        // Four items are left: the header and three videos, with the live entry gone.
        assertEquals(4, grid(page).getAdapter().getItemCount());
        assertEquals("阿杰", text(cell(page, 0).findViewById(R.id.tv_name)));
        // The header view itself is kept, not rebuilt, so the parallax still holds the same
        // avatar.
        assertSame("the header the parallax holds stays", avatar, cell(page, 0).findViewById(R.id.avatar));
        assertEquals(View.GONE, cell(page, 1).findViewById(R.id.tv_user_living).getVisibility());
        // With the live entry gone, cell 1 is a video and opens the player.
        tap(cell(page, 1));
        assertEquals(UserVideoActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }
}

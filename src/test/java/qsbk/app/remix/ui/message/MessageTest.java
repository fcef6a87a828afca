/*
 * Robolectric tests of the message tab in MainActivity and of MessageDrawerActivity, which lists
 * one kind of message, showing user 1's messages seeded in the TestServer store. The helpers open
 * the tab, wait for its list to fill, scroll a row into sight, tap it and take the intent it
 * started, so each test can check where a row leads. The tests also follow the unread state across
 * screens: the tab's count badge, each row's count, and the follow cache after a follow-back in
 * the drawer.
 */
package qsbk.app.remix.ui.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static qsbk.app.remix.user.Screens.*;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import qsbk.app.core.model.User;
import qsbk.app.core.web.ui.WebActivity;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.TestServer;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.MainActivity;
import qsbk.app.remix.ui.feed.FeedActivity;
import qsbk.app.remix.ui.user.UserPageActivity;

/** The message tab and its drawer, as the logged-in user 小鹿 (id 1) sees the seeded messages. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {

    @Rule
    public TestServer server = new TestServer();

    static MainActivity messageTab() {
        // The tab extra makes MainActivity open on the message tab.
        return start(MainActivity.class, new Intent().putExtra("tab", "message"));
    }

    static RecyclerView list(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerview);
        // Returns only after the first page of messages has arrived.
        TestServer.await(() -> list.getAdapter().getItemCount() > 0);
        return list;
    }

    /** The row at position, scrolled into sight. */
    static View row(RecyclerView list, int position) {
        // A RecyclerView holds rows only for positions in sight, so the list is scrolled before
        // the holder is looked up.
        list.scrollToPosition(position);
        TestServer.await(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String cell(RecyclerView list, int position, int id) {
        return text(row(list, position).findViewById(id));
    }

    /** A tap on the row (or its view with this id), found as the tap lands: a late page rebinds rows. */
    static void tapRow(RecyclerView list, int position, int id) {
        // 600 ms lets a late page arrive and rebind first; the row is looked up after this, so the
        // click reaches the view now on screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        View row = row(list, position);
        (id == 0 ? row : row.findViewById(id)).performClick();
        idle();
    }

    /** What a tap on the row opened (null: nothing). */
    static Intent open(Activity activity, RecyclerView list, int position) {
        // Id 0 means the whole row rather than a view inside it.
        tapRow(list, position, 0);
        // Taking the next started intent also removes it, so each call sees only what this tap
        // opened.
        return shadowOf(activity).getNextStartedActivity();
    }

    static long article(Intent intent) {
        assertEquals(FeedActivity.class.getName(), intent.getComponent().getClassName());
        // Fails unless the row opened FeedActivity, then gives the id of the video it was opened
        // with.
        return ((Video) intent.getSerializableExtra("article")).id;
    }

    @Test
    public void theTabListsMessagesByKindAndOpensEachAsTheCodeRoutesIt() {
        MainActivity main = messageTab();
        // Logged out, the tab shows a prompt instead of a list.
        assertEquals("登录后查看消息", text(main, R.id.tv_empty));

        server.loginAs(1);
        // Resuming after login makes the tab load the messages.
        resume(main);
        RecyclerView list = list(main);
        assertEquals(13, list.getAdapter().getItemCount());
        assertEquals("阿杰", cell(list, 0, R.id.tv_name));
        assertEquals("跳得真好！", cell(list, 0, R.id.tv_message_type));
        assertEquals("糖糖 等", cell(list, 1, R.id.tv_name));
        assertEquals("赞了你的作品", cell(list, 1, R.id.tv_message_type));
        assertEquals("2", cell(list, 1, R.id.tv_count));
        assertEquals("老王 等", cell(list, 2, R.id.tv_name));
        assertEquals(View.GONE, row(list, 4).findViewById(R.id.tv_count).getVisibility());
        assertEquals("官方通知", cell(list, 6, R.id.tv_name));
        // the comment is read now; three likes and follows are not
        assertEquals("消息 3", badge(main));

        Intent comment = open(main, list, 0);
        assertEquals(104, article(comment));
        // A comment row opens its video with localDispatch set to comment.
        assertEquals("comment", ((Video) comment.getSerializableExtra("article")).localDispatch);
        assertEquals(109, article(open(main, list, 3)));
        assertEquals(109, article(open(main, list, 5)));
        assertTrue(open(main, list, 6).getStringExtra("link").endsWith("/web/page/live_rules"));
        Intent web = open(main, list, 7);
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("夏日音乐节", web.getStringExtra("title"));
        assertTrue(web.getStringExtra("link").endsWith("/web/page/1"));
        assertEquals(103, article(open(main, list, 8)));
        assertTrue(open(main, list, 9).getStringExtra("link").endsWith("/web/feedback"));
        Intent live = open(main, list, 10);
        assertEquals(qsbk.app.live.ui.LivePullActivity.class.getName(), live.getComponent().getClassName());
        assertEquals("1002", live.getStringExtra("liveUserId"));
        assertEquals(qsbk.app.pay.ui.PayActivity.class.getName(), open(main, list, 11).getComponent().getClassName());
        // Row 12 opens nothing.
        assertNull(open(main, list, 12));

        // The avatar on the comment row opens its sender's page, user 2.
        tapRow(list, 0, R.id.iv_image);
        Intent user = shadowOf(main).getNextStartedActivity();
        assertEquals(UserPageActivity.class.getName(), user.getComponent().getClassName());
        assertEquals(2, ((User) user.getSerializableExtra("user")).id);
    }

    @Test
    public void aKindWithSeveralOpensTheDrawerWhereItsUnreadClearAndFollowsAreFollowedBack() {
        server.loginAs(1);
        MainActivity main = messageTab();
        RecyclerView list = list(main);
        Intent likes = open(main, list, 1);
        assertEquals("like", likes.getStringExtra("from"));
        // The row's count hides as soon as it is tapped.
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.tv_count).getVisibility());
        MessageDrawerActivity drawer = start(MessageDrawerActivity.class, likes);
        RecyclerView rows = list(drawer);
        assertEquals("收到的赞", text(drawer, R.id.tv_title));
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals("糖糖", cell(rows, 0, R.id.tv_name));
        assertEquals(109, article(open(drawer, rows, 0)));
        assertEquals(104, article(open(drawer, rows, 1)));

        // back on the tab the likes are read: one follow is left unread
        resume(main);
        // Besides the badge, this waits for the tab to show its 13 rows again before rows are
        // read.
        TestServer.await(() -> "消息 1".equals(badge(main)) && main.findViewById(R.id.recyclerview) != null
                && ((RecyclerView) main.findViewById(R.id.recyclerview)).getAdapter().getItemCount() == 13);
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.tv_count).getVisibility());
        assertEquals("1", cell(list, 2, R.id.tv_count));

        // 老王 follows me and I don't follow him yet; I follow 糖糖 already
        drawer = start(MessageDrawerActivity.class, open(main, list, 2));
        rows = list(drawer);
        assertEquals("关注了你", cell(rows, 0, R.id.tv_message_type));
        assertEquals(View.VISIBLE, row(rows, 1).findViewById(R.id.tv_followed).getVisibility());
        // Follows back 老王, the first row in the follows drawer.
        tapRow(rows, 0, R.id.iv_follow);
        // Both the store and the app's follow cache must have user 4 before the row is checked.
        TestServer.await(() -> server.server.store.isFollowing(1, 4) && AppController.getInstance().getFollowCache().containsKey(4L));
        assertEquals(View.GONE, row(rows, 0).findViewById(R.id.iv_follow).getVisibility());
        assertEquals(View.VISIBLE, row(rows, 0).findViewById(R.id.tv_followed).getVisibility());
        assertTrue(AppController.getInstance().getFollowCache().get(4L));
        Intent page = open(drawer, rows, 1);
        assertEquals(UserPageActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(3, ((User) page.getSerializableExtra("user")).id);
        // The bare label means nothing is left unread.
        TestServer.await(() -> "消息".equals(badge(main)));
    }

    /** The message tab's label. */
    static String badge(MainActivity main) {
        ArrayList<View> found = new ArrayList<>();
        // Takes the first view under the tab host whose text contains the label; an unread count
        // follows it after a space.
        main.findViewById(android.R.id.tabhost).findViewsWithText(found, "消息", View.FIND_VIEWS_WITH_TEXT);
        return text(found.get(0));
    }
}

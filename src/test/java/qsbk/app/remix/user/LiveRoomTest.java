/*
 * Exercises the live room screen under Robolectric against the TestServer rule. room() opens a
 * room by user id and waits for the streamer's name to show, and each test then drives one widget.
 * The first test counts heart views as they are added, sends a gift from the grid, taps the resend
 * disc through ten sends, and advances the main looper to see the rocket show and then both clear.
 * The second removes an admin in the user's own room through a confirm dialog, and the third
 * checks the heart layout's cap, release and unmeasured cases and draws a loading bar made in
 * code.
 */
package qsbk.app.remix.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static qsbk.app.remix.user.Screens.*;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import qsbk.app.core.d.CoreUtils;
import qsbk.app.live.ui.LivePullActivity;
import qsbk.app.live.widget.FavorLayout;
import qsbk.app.live.widget.LoadingBar;
import qsbk.app.remix.R;
import qsbk.app.remix.TestServer;

/** The live room's widgets: hearts, gifts with the countdown disc and the rocket, and the admins of one's own room. */
@RunWith(RobolectricTestRunner.class)
public class LiveRoomTest {

    @Rule
    public TestServer server = new TestServer();

    static LivePullActivity room(long userId, String name) {
        // The live id is the user id plus 1000, passed as a string, so user 2 opens live 1002. The
        // source extra is the long 2.
        LivePullActivity room = start(LivePullActivity.class, new Intent().putExtra("liveUserId", Long.toString(1000 + userId)).putExtra("liveUserSource", 2L));
        TestServer.await(() -> name.equals(text(room, R.id.tv_name)));
        return room;
    }

    @Test
    public void aTapSendsAHeartAndAGiftGivesTheDiscToSendItAgainWithTheRocketAtTheTenth() {
        CoreUtils.getInstance().loadConfig();
        // Gifts come from the loaded config, so the grid has items only once this list is
        // non-empty.
        TestServer.await(() -> !CoreUtils.getInstance().getGiftList().isEmpty());
        server.loginAs(5);
        LivePullActivity room = room(2, "阿杰");
        assertEquals(View.GONE, room.findViewById(R.id.tv_admin).getVisibility());

        // a heart flies for its 3 s at once here (Robolectric runs animations through): seen as it is added
        ViewGroup hearts = (ViewGroup) room.findViewById(R.id.favor_layout);
        List<String> shown = new ArrayList<>();
        // Records each heart as width x height plus whether it has a drawable, at the moment it is
        // added and before its animation removes it.
        hearts.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                shown.add(child.getLayoutParams().width + "x" + child.getLayoutParams().height + " " + (((ImageView) child).getDrawable() != null));
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        View stream = room.findViewById(R.id.video_player);
        long t = SystemClock.uptimeMillis();
        // A down and then an up 50 ms later at the same point reads as a tap on the stream. Idling
        // 400 ms then lets the heart be added.
        stream.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        stream.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // Exactly one heart was added, 24 by 24 and with an image.
        assertEquals("[24x24 true]", shown.toString());

        tap(room, R.id.ll_gift);
        TestServer.await(() -> "余额：3000钻".equals(text(room, R.id.live_balance)));
        GridView grid = (GridView) room.findViewById(R.id.live_gift_grid);
        // Selects the first gift. Sending closes the gift box and shows the first combo as x1.
        grid.performItemClick(null, 0, grid.getItemIdAtPosition(0));
        tap(room, R.id.live_send);
        assertEquals(View.GONE, room.findViewById(R.id.gift_box).getVisibility());
        ViewGroup gifts = (ViewGroup) room.findViewById(R.id.gift_anim);
        assertEquals("x1", text(gifts.getChildAt(0).findViewById(R.id.live_gift_count)));
        View disc = room.findViewById(R.id.send_continue);
        // The loop makes nine taps, for sends 2 through 10, and each one needs the disc still
        // visible and the rocket still hidden. After the loop, the newest gift view reads x10.
        for (int n = 2; n <= 10; n++) {
            assertEquals(View.VISIBLE, disc.getVisibility());
            assertEquals(View.GONE, room.findViewById(R.id.rocket_bg).getVisibility());
            tap(disc);
        }
        assertEquals("x10", text(gifts.getChildAt(gifts.getChildCount() - 1).findViewById(R.id.live_gift_count)));
        // 100 ms is enough for the rocket to show, and a further 3100 ms hides both the rocket and
        // the disc.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, room.findViewById(R.id.rocket_bg).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(View.GONE, disc.getVisibility());
        assertEquals(View.GONE, room.findViewById(R.id.rocket_bg).getVisibility());
    }

    @Test
    public void inMyOwnRoomAnAdminIsRemovedAfterConfirming() {
        server.loginAs(5);
        LivePullActivity room = room(5, "猫小姐");
        tap(room, R.id.tv_admin);
        Dialog admins = ShadowDialog.getLatestDialog();
        RecyclerView list = (RecyclerView) admins.findViewById(R.id.recyclerview);
        // Waits until both admin rows are laid out, and the title then shows the count 2.
        TestServer.await(() -> list.getChildCount() == 2);
        assertEquals("管理员（2）", text(admins.findViewById(R.id.tv_admin_title)));
        assertEquals("阿杰", text(list.getChildAt(0).findViewById(R.id.tv_name)));

        // Cancelling the first admin asks for confirmation. Afterwards the adapter holds one row,
        // the store keeps only admin 6, and the title shows 1.
        tap(list.getChildAt(0).findViewById(R.id.tv_cancel_admin));
        assertEquals("确定取消TA的管理员身份吗？", confirm());
        TestServer.await(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("已取消阿杰的管理员身份", ShadowToast.getTextOfLatestToast());
        assertEquals("[6]", server.server.store.lives.get(5L).get("admins").toString());
        assertEquals("管理员（1）", text(admins.findViewById(R.id.tv_admin_title)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void heartsPastAHundredWaitForASlotNoneFlyUnmeasuredOrAfterReleaseAndALoadingBarMadeInCodeDraws() {
        LivePullActivity room = room(2, "阿杰");
        FavorLayout hearts = (FavorLayout) room.findViewById(R.id.favor_layout);
        int[] added = {0};
        hearts.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                added[0]++;
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        // 101 hearts are asked for, but only 100 are children at once. Advancing 3100 ms ends the
        // first flights so the waiting heart is added, giving 101 in all.
        for (int n = 0; n < 101; n++) {
            hearts.addFavor(1);
        }
        assertEquals(100, hearts.getChildCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals("the waiting heart flies once one ends", 101, added[0]);

        // A heart is queued and then the resources are released, so no view is added over the next
        // 2500 ms.
        hearts.addFavor(1, 5, 1);
        hearts.releaseResource();
        added[0] = 0;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(0, added[0]);

        // A layout that was never measured adds no heart.
        FavorLayout unmeasured = new FavorLayout(room);
        unmeasured.addFavor(1);
        assertEquals(0, unmeasured.getChildCount());

        LoadingBar bar = new LoadingBar(room);
        // Native graphics mode makes draw() paint real pixels. Laid out at 100 by 20 and shown,
        // the bar must leave at least one non-zero pixel.
        bar.layout(0, 0, 100, 20);
        bar.show(0);
        Bitmap drawn = Bitmap.createBitmap(100, 20, Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(drawn));
        int painted = 0;
        for (int x = 0; x < 100; x++) {
            for (int y = 0; y < 20; y++) {
                painted += drawn.getPixel(x, y) != 0 ? 1 : 0;
            }
        }
        assertTrue(painted > 0);
    }
}

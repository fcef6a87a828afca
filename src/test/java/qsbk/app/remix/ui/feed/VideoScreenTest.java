/*
 * Robolectric tests of the video screen, opened either as FeedActivity from an intent carrying a
 * Video or as the hot tab's current FeedFragment inside MainActivity, against the TestServer
 * rule's in-memory store of videos, likes, comments, users and gifts. Each test opens a screen
 * through the Screens helpers, acts on its views as a finger would, then checks both the views and
 * the store. Network work is waited on by polling a condition with TestServer.await, and
 * main-looper time is moved on with Screens.later. Several tests seed or change the store before a
 * screen opens, so the screen and the server start out disagreeing.
 */
package qsbk.app.remix.ui.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static qsbk.app.remix.ui.feed.Screens.click;
import static qsbk.app.remix.ui.feed.Screens.text;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import qsbk.app.core.d.CoreUtils;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.TestServer;
import qsbk.app.remix.model.Comment;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.MainActivity;
import qsbk.app.remix.ui.a.CommentAdapter;
import qsbk.app.remix.ui.widget.VideoPlayerView;

/** The video screen: one video (FeedActivity) or a page of the hot tab, and what a user does there. */
@RunWith(RobolectricTestRunner.class)
public class VideoScreenTest {

    /**
     * A fresh server per test; its server.store is read by the assertions and edited to set up
     * each case.
     */
    @Rule
    public TestServer server = new TestServer();

    @Before
    public void setUp() {
        // Runs before any screen is built, so the players made while a screen sets up find the 15
        // s media info.
        Screens.videosPlay();
    }

    /** A video as the app got it earlier from the server, with all its details. */
    private Video loaded(long id) {
        // Serialises the stored video the way the server answers a detail request and parses it
        // back, giving a Video with author, counts and song filled in. A screen opened with it
        // needs no detail fetch, and the copy outlives the video's removal from the store.
        return AppController.fromJson(server.server.store.videoJson(server.server.store.videos.get(id), null, server.server.url()).toString(), Video.class);
    }

    private FeedFragment open(Video video) {
        FeedFragment page = Screens.page(Screens.feed(video).get());
        // Video.newInstance carries little more than an id, so an author appearing on the article
        // shows the page has fetched the rest from the server.
        TestServer.await(() -> page.getArticle().author != null);
        return page;
    }

    @Test
    public void oneVideoOpensFromAnIntentAndLoadsWhatItLacks() {
        FeedFragment page = open(Video.newInstance(103));
        assertEquals("猫猫起床了", text(page, R.id.tv_title));
        assertEquals("88", text(page, R.id.tv_vote));
        assertEquals("早安 - 歌手C", text(page, R.id.tv_disc));
        // a long press on the disc shows the song's battles, and they stay when the finger lifts;
        // a video with no song opens nothing
        View disc = page.getView().findViewById(R.id.iv_disc);
        // A long press by hand: DOWN, then the clock moved past the long-press timeout, then UP,
        // with later(0) running whatever the UP posted.
        disc.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Screens.later(ViewConfiguration.getLongPressTimeout() + 100);
        disc.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        Screens.later(0);
        assertEquals(MusicBattleActivity.class.getName(), shadowOf(page.getActivity()).getNextStartedActivity().getComponent().getClassName());
        // The next started activity is taken off the queue, so a null here means the UP did not
        // open a second screen.
        assertNull(shadowOf(page.getActivity()).getNextStartedActivity());
        // Video 105 has no song, so its long press must start nothing.
        FeedFragment original = open(Video.newInstance(105));
        original.getView().findViewById(R.id.iv_disc).performLongClick();
        assertNull(shadowOf(original.getActivity()).getNextStartedActivity());

        // An id the store lacks makes the load fail and the activity finish once the answer
        // arrives; with no video at all it is finishing straight after setup, without waiting.
        FeedActivity gone = Screens.feed(Video.newInstance(999)).get();
        TestServer.await(gone::isFinishing);
        assertTrue(Screens.feed(null).get().isFinishing());
    }

    @Test
    public void aTapOnTheHeartOrADoubleTapOnTheVideoLikesAndUnlikes() {
        server.loginAs(1);
        FeedFragment page = open(Video.newInstance(101));
        View heart = page.getView().findViewById(R.id.iv_vote);

        // The heart and the count, 35 to 36, are checked straight after the click, before the
        // server answers; the store is read only after the article's voted flag turns true.
        click(page, R.id.ll_vote);
        assertTrue(heart.isSelected());
        assertEquals("36", text(page, R.id.tv_vote));
        TestServer.await(() -> page.getArticle().voted);
        assertEquals(36, server.server.store.videos.get(101L).get("vote_count").getAsInt());

        // A double tap on the player toggles the vote back, 36 to 35, on screen and in the store.
        Screens.doubleTap(page.getView().findViewById(R.id.video_detail));
        TestServer.await(() -> !page.getArticle().voted);
        assertFalse(heart.isSelected());
        assertEquals("35", text(page, R.id.tv_vote));
        assertEquals(35, server.server.store.videos.get(101L).get("vote_count").getAsInt());
    }

    @Test
    public void aVoteTheServerRefusesTakesTheServersSide() {
        server.loginAs(1);
        // -100: liked already (elsewhere); the heart stays on, one more
        server.server.store.likes.computeIfAbsent(101L, k -> new java.util.LinkedHashSet<>()).add(1L);
        // The store says user 1 already likes it, at 36, while the screen's copy says not voted,
        // at 35, so the tap is refused and the screen takes the server's side: voted, 36.
        server.server.store.videos.get(101L).addProperty("vote_count", 36);
        Video stale = loaded(101);
        stale.vote_count = 35;
        FeedFragment page = open(stale);
        click(page, R.id.ll_vote);
        // The vote button being clickable again is the sign that the request has finished.
        TestServer.await(() -> page.getView().findViewById(R.id.ll_vote).isClickable());
        assertTrue(page.getArticle().voted);
        assertEquals("36", text(page, R.id.tv_vote));

        // -101: not liked (any more); the heart goes off, one less
        server.server.store.likes.get(101L).clear();
        // The reverse case: the screen thinks voted at 36, the store has no like at 35, so the
        // heart goes off and the count shows 35.
        server.server.store.videos.get(101L).addProperty("vote_count", 35);
        Video voted = loaded(101);
        voted.voted = true;
        voted.vote_count = 36;
        FeedFragment second = open(voted);
        click(second, R.id.ll_vote);
        TestServer.await(() -> second.getView().findViewById(R.id.ll_vote).isClickable());
        assertFalse(second.getArticle().voted);
        assertFalse(second.getView().findViewById(R.id.iv_vote).isSelected());
        assertEquals("35", text(second, R.id.tv_vote));

        // -303: the video is gone; the tap stands
        Video deleted = loaded(102);
        // Removed only after loaded has copied it, so the screen still shows its details while the
        // vote request finds no video.
        server.server.store.videos.remove(102L);
        FeedFragment third = open(deleted);
        click(third, R.id.ll_vote);
        TestServer.await(() -> third.getView().findViewById(R.id.ll_vote).isClickable());
        // On this refusal the screen keeps its own vote and the count it raised.
        assertTrue(third.getArticle().voted);
        assertEquals("13", text(third, R.id.tv_vote));
    }

    @Test
    public void followingTheAuthorShowsTheBadgeAndReachesTheServer() {
        server.loginAs(1);
        FeedFragment page = open(Video.newInstance(103));
        View video = page.getView().findViewById(R.id.video_detail);
        // The player starts asynchronously, so time is moved on before waiting for it to play.
        Screens.later(100);
        TestServer.await(((VideoPlayerView) video)::isVideoPlaying);
        // the follow button shows while the user has paused the video
        Screens.tap(video, SystemClock.uptimeMillis());
        // 400 ms lets the double-tap window pass, so the tap counts as a single one, which pauses
        // the video.
        Screens.later(400);
        assertFalse(((VideoPlayerView) video).isVideoPlaying());
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.fl_follow).getVisibility());
        click(page, R.id.fl_follow);
        TestServer.await(() -> page.getArticle().author.is_follow);
        assertEquals(View.GONE, page.getView().findViewById(R.id.fl_follow).getVisibility());
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.iv_followed).getVisibility());
        // User 5 is the author of video 103 in the store.
        assertTrue(server.server.store.isFollowing(1, 5));
    }

    @Test
    public void theCommentBarRefusesAnEmptyCommentAndPostsOne() {
        server.loginAs(1);
        FeedActivity activity = Screens.feed(Video.newInstance(103)).get();
        FeedFragment page = Screens.page(activity);
        TestServer.await(() -> page.getArticle().author != null);
        // The comment bar belongs to the activity, not to the fragment's view, so it is found on
        // the activity.
        EditText input = (EditText) activity.findViewById(R.id.comment);
        View send = activity.findViewById(R.id.send);

        // Spaces alone count as empty: a toast and nothing posted.
        input.setText("   ");
        send.performClick();
        Screens.later(10);
        assertEquals(activity.getString(R.string.comment_empty), ShadowToast.getTextOfLatestToast());

        input.setText("早上好");
        send.performClick();
        // The count becomes 3 once the post succeeds; the store keeps the newest comment at index
        // 0.
        TestServer.await(() -> "3".equals(text(page, R.id.tv_comment)));
        assertEquals("", input.getText().toString());
        assertEquals("早上好", server.server.store.comments.get(103L).get(0).get("content").getAsString());
    }

    @Test
    public void theCommentsScreenListsPostsAndReturnsTheCounts() {
        server.loginAs(1);
        MainActivity main = Screens.main().get();
        FeedFragment page = Screens.hot(main).getCurrentFeedFragment();
        // The comments screen is started for a result; Robolectric only records the intent, so the
        // screen is built by hand from it.
        click(page, R.id.ll_comment);
        Screens.later(200);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CommentActivity.class.getName(), started.intent.getComponent().getClassName());

        CommentActivity comments = Robolectric.buildActivity(CommentActivity.class, started.intent).setup().get();
        android.support.v7.widget.RecyclerView list = comments.findViewById(R.id.recyclerview);
        // Two seeded comments on video 103.
        TestServer.await(() -> list.getAdapter().getItemCount() == 2);
        // a tap on the newest comment makes the post a reply to it
        Screens.later(10);
        // Row 0 is the newest comment; tapping it makes the next post a reply to it.
        list.getChildAt(0).performClick();
        ((EditText) comments.findViewById(R.id.et_comment)).setText("想摸摸");
        comments.findViewById(R.id.send).performClick();
        TestServer.await(() -> list.getAdapter().getItemCount() == 3);
        // The new reply is now at index 0 and the tapped comment moves to index 1, whose id must
        // be the reply's ref_id.
        com.google.gson.JsonObject reply = server.server.store.comments.get(103L).get(0);
        assertEquals(3, reply.get("reply_to").getAsLong());
        assertEquals(server.server.store.comments.get(103L).get(1).get("id"), reply.get("ref_id"));
        // Gives the list time to lay out the rebound rows before the first one is read.
        Screens.later(10);
        assertEquals("回复糖糖: 想摸摸", ((TextView) list.getChildAt(0).findViewById(R.id.comment)).getText().toString());
        comments.finish();
        ShadowActivity result = shadowOf(comments);
        // Finishing the comments screen sets RESULT_OK, which carries the new count back.
        assertEquals(Activity.RESULT_OK, result.getResultCode());

        // The result is handed to MainActivity by hand, since Robolectric does not deliver it; the
        // page then shows 3.
        shadowOf(main).receiveResult(started.intent, result.getResultCode(), result.getResultIntent());
        assertEquals("3", text(page, R.id.tv_comment));
    }

    @Test
    public void aBlankCommentShowsNothingOfTheCommentItsRowShowedBefore() {
        // The adapter is tested alone, in a plain Activity, without any server.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<Comment> comments = new ArrayList<>();
        comments.add(AppController.fromJson("{\"id\":7,\"content\":\"好看\",\"created_at\":1,\"author\":{\"id\":3,\"name\":\"糖糖\"}}", Comment.class));
        CommentAdapter adapter = new CommentAdapter(host, 0, comments);
        List<Integer> tapped = new ArrayList<>();
        adapter.setOnItemClickLitener(new CommentAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                tapped.add(position);
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        });
        // A RecyclerView makes rows only once attached and laid out, hence the content view and
        // later(10).
        android.support.v7.widget.RecyclerView list = new android.support.v7.widget.RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        list.setAdapter(adapter);
        host.setContentView(list);
        Screens.later(10);
        assertEquals("糖糖", ((TextView) list.getChildAt(0).findViewById(R.id.live_name)).getText().toString());

        // A blank Comment is bound into the same row view, so any text left from the earlier bind
        // would show.
        comments.set(0, new Comment());
        adapter.notifyDataSetChanged();
        Screens.later(10);
        View row = list.getChildAt(0);
        assertEquals("", ((TextView) row.findViewById(R.id.live_name)).getText().toString());
        assertEquals("", ((TextView) row.findViewById(R.id.comment)).getText().toString());
        row.performClick();
        // A row bound to a blank comment passes no tap to the listener.
        assertTrue(tapped.isEmpty());
    }

    @Test
    public void volumeKeysMoveTheVolumeAndShowTheAppsBar() {
        FeedActivity activity = Screens.feed(loaded(103)).get();
        AudioManager audio = (AudioManager) activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // Starting at 5 makes the expected volume after one press 6; dispatchKeyEvent returning
        // true means the activity took the key.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vc).getVisibility());
        // The app's volume bar hides itself again within 2 s.
        Screens.later(2000);
        assertEquals(View.GONE, activity.findViewById(R.id.vc).getVisibility());
    }

    @Test
    public void backClosesTheGiftBoxFirstThenTheScreenToTheMainOne() {
        FeedActivity activity = Screens.feed(loaded(103)).get();
        FeedFragment page = Screens.page(activity);
        // The comment bar is the input's parent view.
        View commentBar = (View) activity.findViewById(R.id.comment).getParent();
        click(page, R.id.ll_gift);
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.gift_box).getVisibility());
        assertEquals(View.GONE, commentBar.getVisibility());

        // The first back only closes the gift box and shows the comment bar again; the screen
        // stays.
        activity.onBackPressed();
        assertEquals(View.GONE, page.getView().findViewById(R.id.gift_box).getVisibility());
        assertEquals(View.VISIBLE, commentBar.getVisibility());
        assertFalse(activity.isFinishing());

        // The second back finishes the screen and starts MainActivity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    private static void sendGift(GridView grid, int position) {
        // Selects the gift, then 600 ms lets the box react before the send button is pressed.
        grid.performItemClick(null, position, grid.getItemIdAtPosition(position));
        Screens.later(600);
        // a finger on 发送, through the window: nothing (the tab bar) may lie over it
        View send = ((View) grid.getParent()).findViewById(R.id.live_send);
        int[] at = new int[2];
        // The finger goes in window coordinates to the root view, so any view lying over the
        // button would take the touch instead of it.
        send.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        float x = at[0] + send.getWidth() / 2f, y = at[1] + send.getHeight() / 2f;
        send.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        send.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Screens.later(10);
    }

    @Test
    public void aGiftWithinTheBalancePlaysAndADearerOneAsksToTopUp() {
        // The gift list comes with the loaded config, so the test waits until it is filled.
        CoreUtils.getInstance().loadConfig();
        TestServer.await(() -> !CoreUtils.getInstance().getGiftList().isEmpty());
        server.loginAs(1);
        MainActivity main = Screens.main().get();
        FeedFragment page = Screens.hot(main).getCurrentFeedFragment();
        click(page, R.id.ll_gift);
        View box = page.getView().findViewById(R.id.gift_box);
        TextView balance = box.findViewById(R.id.live_balance);
        // The balance shown is user 1's coins in the store, 520.
        TestServer.await(() -> "余额：520钻".equals(balance.getText().toString()));
        GridView grid = box.findViewById(R.id.live_gift_grid);
        assertEquals(6, grid.getAdapter().getCount());

        // Gift 5 costs more than 520, so a dialog asking to top up appears and the box stays open.
        sendGift(grid, 5);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("dialog"));
        assertEquals(View.VISIBLE, box.getVisibility());

        // a gift with a full-screen animation plays there (its sender's line says which), another in the
        // strip; Robolectric runs animators to their end at once
        TextView large = page.getView().findViewById(R.id.large_gift_anim).findViewById(R.id.live_gift_text);
        ViewGroup small = page.getView().findViewById(R.id.gift_anim);
        // Gift 2 is within the balance: the box closes, the tab bar shows again, and its animation
        // is full-screen.
        sendGift(grid, 2);
        assertEquals(View.GONE, box.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(android.R.id.tabhost).getVisibility());
        assertEquals("送了一个气球", large.getText().toString());
        assertEquals(0, small.getChildCount());

        click(page, R.id.ll_gift);
        sendGift(grid, 0);
        // Gift 0 goes to the strip and leaves the full-screen text as it was.
        assertEquals(1, small.getChildCount());
        assertEquals("送了一个玫瑰", ((TextView) small.findViewById(R.id.live_gift_text)).getText().toString());
        assertEquals("送了一个气球", large.getText().toString());

        // with more diamonds, the dearer ones play too
        server.server.store.user(1).addProperty("coin", 5000);
        // With 5000 coins in the store, each reopened box must show the new balance before gifts
        // 5, 4 and 3 are sent, and each then plays full-screen.
        for (int gift : new int[]{5, 4, 3}) {
            click(page, R.id.ll_gift);
            TestServer.await(() -> "余额：5000钻".equals(balance.getText().toString()));
            sendGift(grid, gift);
            Screens.later(1000);
            assertEquals("送了一个" + CoreUtils.getInstance().getGiftList().get(gift).gn, large.getText().toString());
        }
    }
}

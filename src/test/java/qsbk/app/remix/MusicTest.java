/*
 * Robolectric tests that drive the real music screens end to end against a local TestServer. Lists
 * are filled asynchronously, so each test waits with TestServer.await. The helpers work in a fixed
 * pattern: idle advances the main looper, row fetches a laid-out item, next builds the activity
 * the previous one started, and result hands a finished screen's result back. ShadowMediaPlayer
 * gives every source 2 s of media, and the shared MusicPlayer is released after each test.
 */
package qsbk.app.remix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import qsbk.app.remix.a.MediaCacheUtils;
import qsbk.app.remix.a.MusicPlayer;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.MainActivity;
import qsbk.app.remix.ui.feed.FeedActivity;
import qsbk.app.remix.ui.feed.MusicBattleActivity;
import qsbk.app.remix.model.Music;
import qsbk.app.remix.ui.a.MusicListAdapter;
import qsbk.app.remix.ui.music.MusicDetailActivity;
import qsbk.app.remix.ui.music.MusicLibActivity;
import qsbk.app.remix.ui.music.MusicListActivity;
import qsbk.app.remix.ui.video.VideoRecordActivity;

/** Choosing a song: from the recording screen's row, the library, a list and a banner; previews. */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {

    /**
     * Serves the API and music files; holding the lock of its store keeps responses back so
     * in-between states can be checked.
     */
    @Rule
    public TestServer server = new TestServer();

    @Before
    public void setUp() {
        // the device plays any file for 2 s
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    @After
    public void tearDown() {
        // MusicPlayer is a singleton shared across screens, so it is released to keep one test's
        // song from leaking into the next.
        MusicPlayer.getInstance().release();
    }

    /**
     * Moves the main looper's clock forward, running every task posted to fall due within ms.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A row of a list on screen, tapped as a user would (after a pause: fast double taps are dropped). */
    static View row(Activity activity, int listId, int position) {
        RecyclerView rv = (RecyclerView) activity.findViewById(listId);
        // Waiting 600 ms both lets the list lay out and spaces taps apart, since the screens drop
        // fast repeated taps.
        idle(600);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    static int count(Activity activity, int listId) {
        return ((RecyclerView) activity.findViewById(listId)).getAdapter().getItemCount();
    }

    /**
     * Takes the next started intent, checks its class, then creates, starts and resumes that
     * activity.
     */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the result of a finished screen back to the one that asked for it. */
    static void result(Activity from, Activity to) {
        // The finished screen must be finishing; its result code and intent are delivered against
        // the request the asking screen started for a result.
        ShadowActivity done = shadowOf(to);
        assertTrue(to.isFinishing());
        shadowOf(from).receiveResult(shadowOf(from).getNextStartedActivityForResult().intent, done.getResultCode(), done.getResultIntent());
    }

    public static VideoRecordActivity openRecording() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_record).performClick();
        VideoRecordActivity record = next(main, VideoRecordActivity.class);
        // The row is ready once it holds four entries, the original sound among them.
        TestServer.await(() -> count(record, R.id.rv_music) == 4);
        return record;
    }

    @Test
    public void recordingPicksASongFromItsRowTheLibraryAListAndABanner() {
        VideoRecordActivity record = openRecording();
        // the original sound, then the recommended songs; the first of them is chosen and plays
        assertEquals("s1", MusicPlayer.getInstance().getMusicId());
        // a long press on a row shows its song and chooses nothing
        View s2 = row(record, R.id.rv_music, 2);
        // A down, a wait past the long-press timeout, then an up makes a long press.
        s2.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        idle(ViewConfiguration.getLongPressTimeout() + 100);
        s2.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        idle(0);
        assertEquals(MusicDetailActivity.class.getName(), shadowOf(record).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertEquals("s1", MusicPlayer.getInstance().getMusicId());
        // A plain tap chooses the song of row 3 at once.
        row(record, R.id.rv_music, 3).performClick();
        assertEquals("s3", MusicPlayer.getInstance().getMusicId());

        record.findViewById(R.id.btn_music_lib).performClick();
        MusicLibActivity lib = next(record, MusicLibActivity.class);
        TestServer.await(() -> count(lib, R.id.recyclerview) == 4);
        row(lib, R.id.recyclerview, 1).performClick();
        MusicListActivity list = next(lib, MusicListActivity.class);
        assertEquals("热门", list.getTitle());
        TestServer.await(() -> count(list, R.id.recyclerview) == 4);
        idle(600);
        holder(list, 2).btnRecord.performClick();
        // Results travel innermost first: list to library, then library to recording.
        result(lib, list);
        result(record, lib);
        assertEquals("s4", MusicPlayer.getInstance().getMusicId());
        // s4 was not in the row, so selectMusic inserted it and the count grew from 4 to 5.
        assertEquals(5, count(record, R.id.rv_music));

        // a banner opens its list
        record.findViewById(R.id.btn_music_lib).performClick();
        Intent libIntent = shadowOf(record).getNextStartedActivity();
        // The controller is kept so the screen can be destroyed later.
        ActivityController<MusicLibActivity> libScreen = Robolectric.buildActivity(MusicLibActivity.class, libIntent).setup();
        MusicLibActivity lib2 = libScreen.get();
        TestServer.await(() -> count(lib2, R.id.recyclerview) == 4);
        idle(600);
        ViewPager banners = (ViewPager) lib2.findViewById(R.id.view_pager);
        banners.getChildAt(0).performClick();
        MusicListActivity list2 = next(lib2, MusicListActivity.class);
        assertEquals("怀旧金曲", list2.getTitle());
        TestServer.await(() -> count(list2, R.id.recyclerview) == 2);

        // the banners turn while their screen is there, and stop once it is gone
        idle(4000);
        // The pager has moved once on its own 5 s timer.
        assertEquals(1, banners.getCurrentItem());
        libScreen.pause().stop().destroy();
        // 6.1 s is more than one 5 s interval, so an unmoved page shows the timer stopped after
        // destroy.
        idle(6100);
        assertEquals(1, banners.getCurrentItem());
    }

    @Test
    public void aSongPreviewCachesThenPlaysAndPausesAndAFailedLoadSaysSo() {
        // The list screen opens straight from a MusicLib built by lib().
        Intent intent = new Intent().putExtra("musicLib", lib("l2", "怀旧"));
        MusicListActivity list = Robolectric.buildActivity(MusicListActivity.class, intent.setClass(
                org.robolectric.RuntimeEnvironment.getApplication(), MusicListActivity.class)).setup().get();
        TestServer.await(() -> count(list, R.id.recyclerview) == 2);
        // while the server keeps the song back, the row shows the cache ring
        synchronized (server.server.store) {
            row(list, R.id.recyclerview, 0).performClick();
            assertEquals(View.VISIBLE, holder(list, 0).mProgressView.getVisibility());
        }
        TestServer.await(() -> holder(list, 0).mProgressView.getVisibility() == View.GONE);
        Music song = new Music();
        song.song_url = server.server.url() + "/music/s2.wav";
        // The song was cached to a file of more than 64000 bytes.
        assertTrue(new java.io.File(MediaCacheUtils.getCacheMusicFilePath(song.song_url)).length() > 64000);
        // The pause icon means the song is playing.
        assertEquals(R.drawable.ic_music_pause, icon(holder(list, 0).ivMusicAction));

        // Each further tap on the same row toggles between play and pause.
        row(list, R.id.recyclerview, 0).performClick();
        assertEquals(R.drawable.ic_music_play, icon(holder(list, 0).ivMusicAction));
        row(list, R.id.recyclerview, 0).performClick();
        assertEquals(R.drawable.ic_music_pause, icon(holder(list, 0).ivMusicAction));

        // the second song's file is gone from the server; the first one is kept
        row(list, R.id.recyclerview, 1).performClick();
        // A failure with the second song leaves the first song's cached file in place.
        assertTrue(MediaCacheUtils.isLocalMusicExist(song.song_url));
        TestServer.await(() -> list.getString(R.string.video_record_load_music_fail).equals(ShadowToast.getTextOfLatestToast()));

        // the detail of the song
        idle(600);
        holder(list, 0).btnDetail.performClick();
        MusicDetailActivity detail = next(list, MusicDetailActivity.class);
        TestServer.await(() -> count(detail, R.id.recyclerview) == 2);
        assertEquals("晚风", detail.getTitle());
        row(detail, R.id.recyclerview, 0).performClick();
        assertEquals(106, ((Video) next(detail, FeedActivity.class).getIntent().getSerializableExtra("article")).id);

        // its battles: the videos in pairs, the most liked on the left
        detail.findViewById(R.id.btn_battle).performClick();
        MusicBattleActivity battle = next(detail, MusicBattleActivity.class);
        ViewPager pages = (ViewPager) battle.findViewById(R.id.view_pager);
        // One page holding one child is one pair of videos.
        TestServer.await(() -> pages.getAdapter().getCount() == 1 && pages.getChildCount() == 1);
        TextView likes = (TextView) pages.getChildAt(0).findViewById(R.id.right).findViewById(R.id.tv_like_count);
        // The right side shows 12 likes, formatted by the likes string.
        assertEquals(battle.getString(R.string.music_battle_likes, 12), likes.getText().toString());
        pages.getChildAt(0).findViewById(R.id.left).performClick();
        assertEquals(106, ((Video) shadowOf(battle).getNextStartedActivity().getSerializableExtra("article")).id);
    }

    @Test
    public void aSongLeftLoadingLosesItsRingWhenAnotherIsTapped() {
        Intent intent = new Intent().putExtra("musicLib", lib("l2", "怀旧"));
        ActivityController<MusicListActivity> screen = Robolectric.buildActivity(MusicListActivity.class, intent.setClass(
                org.robolectric.RuntimeEnvironment.getApplication(), MusicListActivity.class)).setup();
        MusicListActivity list = screen.get();
        TestServer.await(() -> count(list, R.id.recyclerview) == 2);
        // the screen goes and comes back while the first song still loads: its player is let go
        synchronized (server.server.store) {
            row(list, R.id.recyclerview, 0).performClick();
            // Pausing and resuming while the song loads releases that screen's player.
            screen.pause().resume();
        }
        row(list, R.id.recyclerview, 1).performClick();
        idle(100);
        // The first row's ring goes once another row is tapped.
        assertEquals(View.GONE, holder(list, 0).mProgressView.getVisibility());
    }

    static qsbk.app.remix.model.MusicLib lib(String id, String name) {
        qsbk.app.remix.model.MusicLib lib = new qsbk.app.remix.model.MusicLib();
        lib.id = id;
        lib.name = name;
        return lib;
    }

    static MusicListAdapter.MusicViewHolder holder(Activity list, int position) {
        // Runs pending main-thread work first, so the holder reflects the latest state.
        idle(0);
        return (MusicListAdapter.MusicViewHolder) ((RecyclerView) list.findViewById(R.id.recyclerview)).findViewHolderForAdapterPosition(position);
    }

    static int icon(ImageView view) {
        // The drawable resource id that the image was created from, compared with the expected
        // icon.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }
}

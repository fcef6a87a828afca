/*
 * Drives the path from recording clips to a song, through editing on the publish screen, to
 * UploadService and the server, with user 1 logged in and every media source reporting 2000 ms.
 * recordAndOpenPublish shoots two pieces and builds the publish screen from the recorder's
 * outgoing intent. The HeldFrames shadow blocks frame grabs made on one adapter's loader threads,
 * so a test can change the cover while a decode is still running. The upload helper starts the
 * service from the publish screen's queued intent, and the notification helpers read what the
 * service posts. HeldFrames keeps static state that a test sets and then resets before it ends.
 */
package qsbk.app.remix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static qsbk.app.remix.MusicTest.count;
import static qsbk.app.remix.MusicTest.idle;
import static qsbk.app.remix.MusicTest.next;
import static qsbk.app.remix.MusicTest.row;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RuntimeEnvironment;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;

import com.google.gson.JsonObject;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.function.IntUnaryOperator;

import qsbk.app.core.b.ApiUrls;
import qsbk.app.remix.a.NotificationHelper;
import qsbk.app.remix.a.UserManager;
import qsbk.app.remix.net.b.VideoList;
import qsbk.app.remix.net.upload.UploadService;
import qsbk.app.remix.ui.feed.FeedActivity;
import qsbk.app.remix.ui.user.DraftActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import qsbk.app.remix.a.MusicPlayer;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.a.RemixAdapter;
import qsbk.app.remix.ui.a.VideoCoverAdapter;
import qsbk.app.remix.ui.a.VideoFilterAdapter;
import qsbk.app.remix.ui.video.VideoPublishActivity;
import qsbk.app.remix.ui.video.VideoRecordActivity;

/** Recording clips to a song with the stand-in camera, then editing and publishing them. */
@RunWith(RobolectricTestRunner.class)
public class RecordPublishTest {

    @Rule
    public TestServer server = new TestServer();

    @Before
    public void setUp() {
        // Every media source reports a 2000 ms duration and is ready with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        server.loginAs(1);
    }

    @After
    public void tearDown() {
        // MusicPlayer is a singleton, so it is released here to keep one test's playback out of
        // the next.
        MusicPlayer.getInstance().release();
    }

    /** Shoots pieces of the given lengths (ms), then goes on; the clip's first frame is a plain colour. */
    static Intent shoot(VideoRecordActivity record, long... pieces) {
        // Each piece is one press to start, ms of idle time, and a second press to stop;
        // shoot(record, 1500, 1000) makes two pieces.
        for (long ms : pieces) {
            record.findViewById(R.id.btn_record).performClick();
            idle(ms);
            record.findViewById(R.id.btn_record).performClick();
        }
        record.findViewById(R.id.btn_next).performClick();
        // peek leaves the intent queued, so the caller can still take it with
        // getNextStartedActivity.
        return shadowOf(record).peekNextStartedActivity();
    }

    static void frame(Video clip) {
        // A blank 9x16 frame at time 0 for the clip's path, so grabs of its first frame return a
        // bitmap.
        ShadowMediaMetadataRetriever.addFrame(clip.getPath(), 0, Bitmap.createBitmap(9, 16, Bitmap.Config.ARGB_8888));
    }

    @SuppressWarnings("unchecked")
    static VideoPublishActivity recordAndOpenPublish() {
        VideoRecordActivity record = MusicTest.openRecording();
        shoot(record, 1500, 1000);
        Intent intent = shadowOf(record).getNextStartedActivity();
        List<Video> clips = (List<Video>) intent.getSerializableExtra("videos");
        // Piece end times are cumulative: the first ends at 1500 ms or later and the second at
        // 1500 + 1000 = 2500 ms or later, since the clicks can add time.
        long end = clips.get(0).getRecordDatas().get(1).endTime;
        assertTrue(end >= 2500 && clips.get(0).getRecordDatas().get(0).endTime >= 1500);
        // The time label shows the last end time to one decimal, e.g. 2500 ms gives "2.5s".
        assertEquals(String.format("%.1fs", end / 1000f), ((TextView) record.findViewById(R.id.tv_record_time)).getText().toString());
        assertEquals("s1", clips.get(0).song_data.id);
        assertTrue(record.isFinishing());
        frame(clips.get(0));
        return Robolectric.buildActivity(VideoPublishActivity.class, intent).setup().get();
    }

    @Test
    public void clipsAreReorderedDeletedAddedAndPublishedWithCoverFilterAndCaption() throws Exception {
        VideoPublishActivity publish = recordAndOpenPublish();
        RecyclerView remix = (RecyclerView) publish.findViewById(R.id.rv_remix);
        // Advances 100 ms per poll until the first clip's thumbnail has a drawable, so the later
        // clicks find bound rows.
        TestServer.await(() -> {
            idle(100);
            return ((ImageView) remix.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_image)).getDrawable() != null;
        });
        String first = clipPaths(publish).get(0);

        // one more clip: the shoot cell opens the recording screen for this video
        for (int i = 0; i < 2; i++) {
            // The last cell is the shoot cell; each of the two rounds records a 700 ms clip and
            // returns it, which takes the list from one clip to three.
            row(publish, R.id.rv_remix, count(publish, R.id.rv_remix) - 1).performClick();
            Intent ask = shadowOf(publish).peekNextStartedActivityForResult().intent;
            VideoRecordActivity more = Robolectric.buildActivity(VideoRecordActivity.class, ask).setup().get();
            shoot(more, 700);
            MusicTest.result(publish, more);
        }
        assertEquals(3, clipPaths(publish).size());
        String second = clipPaths(publish).get(1);

        // drag the second clip before the first
        ItemTouchHelper drag = (ItemTouchHelper) remix.getItemDecorationAt(0);
        // The drag callback is read from ItemTouchHelper's private mCallback so that onMove can be
        // called directly instead of simulating touches.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ItemTouchHelper.Callback moves = (ItemTouchHelper.Callback) callback.get(drag);
        // Runs pending main-looper work so the view holders at positions 0 and 1 are bound before
        // the move.
        idle(0);
        moves.onMove(remix, remix.findViewHolderForAdapterPosition(1), remix.findViewHolderForAdapterPosition(0));
        // clearView follows onMove, as at the end of a real drag.
        moves.clearView(remix, remix.findViewHolderForAdapterPosition(0));
        assertEquals(List.of(second, first), clipPaths(publish).subList(0, 2));

        // delete the third: select it, then its delete bar
        row(publish, R.id.rv_remix, 2).performClick();
        idle(0);
        remix.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.ll_edit).performClick();
        assertEquals(List.of(second, first), clipPaths(publish));
        // The item count stays 3 because clipPaths skips the empty trailing shoot cell, which the
        // adapter still counts.
        assertEquals(3, count(publish, R.id.rv_remix));

        // the second clip gets the "黑白" filter; the cover is the 5th frame of 8; a caption
        row(publish, R.id.rv_remix, 1).performClick();
        row(publish, R.id.rv_filter, 1).performClick();
        row(publish, R.id.rv_cover, 4).findViewById(R.id.iv_image).performClick();
        ((EditText) publish.findViewById(R.id.et_content)).setText("海边散步");
        // The expected upload size is taken before publishing, because the upload deletes the clip
        // files.
        long size = new File(second).length() + new File(first).length();
        publish.findViewById(R.id.btn_publish).performClick();

        List<Video> drafts = AppController.getInstance().getCachedDraftVideos().feeds;
        assertEquals(List.of(second, first), List.of(drafts.get(0).getPath(), drafts.get(1).getPath()));
        assertEquals("mono", drafts.get(1).getFilter());
        assertEquals("none", drafts.get(0).getFilter());
        assertEquals("海边散步", drafts.get(0).content);
        // The total length is the sum of each clip's last end time; with 2500 and 700 ms that is
        // 3200, so the 5th cover sits at 3200 * 4 / 8 = 1600 ms.
        long length = 0;
        for (Video clip : drafts) {
            length += clip.getRecordDatas().get(clip.getRecordDatas().size() - 1).endTime;
        }
        assertEquals(length * 4 / 8, drafts.get(0).coverTime);
        // The two clips are saved as a single draft.
        assertEquals(1, AppController.getInstance().getCachedDraftVideoCount());

        // the upload: progress in a notification, then the share notification and the video on the server
        ServiceController<UploadService> service = upload(publish);
        // User 1 starts with two videos, so a count of three means this one arrived; index 0 holds
        // the newest.
        TestServer.await(() -> server.server.store.videosOf(1).size() == 3);
        JsonObject video = server.server.store.videosOf(1).get(0);
        assertEquals("海边散步", video.get("content").getAsString());
        assertEquals("s1", video.getAsJsonObject("song").get("id").getAsString());
        assertEquals(size, video.get("size").getAsLong());
        // Notification 5 carries the upload progress; once it reaches 100 and 2000 ms pass, it is
        // gone and the share notification is the only one left.
        TestServer.await(() -> notification(5) != null && notification(5).extras.getInt(Notification.EXTRA_PROGRESS) == 100);
        idle(2000);
        assertEquals(null, notification(5));
        Notification share = notifications().get(0);
        assertTrue(share.extras.getString(Notification.EXTRA_TEXT).contains("【海边散步】"));
        Intent open = shadowOf(share.contentIntent).getSavedIntent();
        assertEquals(FeedActivity.class.getName(), open.getComponent().getClassName());
        // The share notification opens FeedActivity on the uploaded video's id, marked as coming
        // from publish.
        assertEquals(video.get("id").getAsLong(), ((Video) open.getSerializableExtra("article")).id);
        assertEquals("publish", open.getStringExtra("from"));
        assertEquals(0, AppController.getInstance().getCachedDraftVideoCount());
        // After a successful upload the draft is removed and the clip files are deleted.
        assertTrue(!new File(first).exists());
        assertEquals(3, UserManager.getInstance().getUser().pic_count);

        // it is among my videos and in the feed
        assertTrue(NetworkTest.get(String.format(ApiUrls.USER_VIDEO, 1), null).response.response.contains("海边散步"));
        assertTrue(NetworkTest.get(ApiUrls.VIDEO_HOT, Map.of("count", "50")).response.response.contains("海边散步"));
        service.destroy();
    }

    /** A loader (the filter samples' unless a test names another) waits in its frame grabs while a test holds them, as a slow decoder would. */
    @Implements(MediaMetadataRetriever.class)
    public static class HeldFrames extends ShadowMediaMetadataRetriever {
        /**
         * While non-null, grabs on the chosen loader's threads block on it until the test releases
         * permits; volatile because the test thread writes it and loader threads read it.
         */
        static volatile Semaphore held;
        /**
         * Matched against the class that encloses the grabbing thread's class, so only threads
         * declared inside that adapter are held.
         */
        static volatile Class<?> loader = VideoFilterAdapter.class;
        /**
         * Gets one permit per blocked grab, so a test can wait until a decode is really stuck
         * inside getFrameAtTime.
         */
        static final Semaphore grabbing = new Semaphore(0);

        @Implementation
        @Override
        protected Bitmap getFrameAtTime(long timeUs, int option) {
            // held is read once into a local, so a test that clears it between the check and the
            // acquire still releases the same semaphore.
            Semaphore hold = held;
            if (hold != null && Thread.currentThread().getClass().getEnclosingClass() == loader) {
                grabbing.release();
                hold.acquireUninterruptibly();
            }
            // Once released, the grab returns the frame registered with addFrame for that path and
            // time.
            return super.getFrameAtTime(timeUs, option);
        }
    }

    /** Whether every filter sample on screen is drawn from a red frame, after the loader's start delay. */
    static boolean red(VideoPublishActivity publish) {
        // The 100 ms idle covers the loader's start delay.
        idle(100);
        RecyclerView filters = (RecyclerView) publish.findViewById(R.id.rv_filter);
        Set<Integer> colours = new HashSet<>();
        for (int i = 0; i < filters.getChildCount(); i++) {
            Bitmap sample = ((BitmapDrawable) ((ImageView) filters.getChildAt(i).findViewById(R.id.iv_image)).getDrawable()).getBitmap();
            // A sample with no bitmap counts as 0, so an unloaded sample keeps the set from
            // equalling {RED}; an empty list gives an empty set and also returns false.
            colours.add(sample == null ? 0 : sample.getPixel(sample.getWidth() / 2, sample.getHeight() / 2));
        }
        return colours.equals(Set.of(Color.RED));
    }

    /** A frame of the colour given for each of the 8 covers, at its time of the publish screen's clip. */
    @SuppressWarnings("unchecked")
    static void coverFrames(VideoPublishActivity publish, IntUnaryOperator colour) {
        Video clip = ((List<Video>) publish.getIntent().getSerializableExtra("videos")).get(0);
        // Frame times are in microseconds at k/8 of the clip length; with 2500 ms, k = 4 gives
        // 2500 * 4 / 8 = 1250 ms, or 1,250,000 µs.
        long length = clip.getRecordDatas().get(clip.getRecordDatas().size() - 1).endTime;
        for (int k = 0; k < 8; k++) {
            Bitmap frame = Bitmap.createBitmap(9, 16, Bitmap.Config.ARGB_8888);
            frame.eraseColor(colour.applyAsInt(k));
            ShadowMediaMetadataRetriever.addFrame(clip.getPath(), k * length / 8 * 1000, frame);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = HeldFrames.class)
    public void aCoverPickedWhileASampleIsDrawnRedrawsTheSamplesFromIt() {
        VideoPublishActivity publish = recordAndOpenPublish();
        // the clip is red in its first half, blue in its second, at each of the 8 cover frames
        coverFrames(publish, k -> k < 4 ? Color.RED : Color.BLUE);
        TestServer.await(() -> red(publish));

        // the blue cover is picked, and while its first sample is drawn the red one
        HeldFrames.held = new Semaphore(0);
        row(publish, R.id.rv_cover, 7).findViewById(R.id.iv_image).performClick();
        TestServer.await(HeldFrames.grabbing::tryAcquire);
        row(publish, R.id.rv_cover, 1).findViewById(R.id.iv_image).performClick();
        Semaphore hold = HeldFrames.held;
        HeldFrames.held = null;
        hold.release(100);
        TestServer.await(() -> red(publish));
    }

    /** Whether every cover on screen shows its frame, after a frame's time. */
    static boolean coversShown(VideoPublishActivity publish) {
        idle(100);
        RecyclerView covers = (RecyclerView) publish.findViewById(R.id.rv_cover);
        for (int i = 0; i < covers.getChildCount(); i++) {
            if (((BitmapDrawable) ((ImageView) covers.getChildAt(i).findViewById(R.id.iv_image)).getDrawable()).getBitmap() == null) {
                return false;
            }
        }
        // A list with no children counts as not shown.
        return covers.getChildCount() > 0;
    }

    @Test
    @Config(shadows = HeldFrames.class)
    public void coversRefreshedWhileOneIsDecodedAreAllDecodedAgain() {
        VideoPublishActivity publish = recordAndOpenPublish();
        coverFrames(publish, k -> Color.RED);
        TestServer.await(() -> coversShown(publish));
        VideoCoverAdapter covers = (VideoCoverAdapter) ((RecyclerView) publish.findViewById(R.id.rv_cover)).getAdapter();

        // Only cover-decoding threads are held in this test; the loader is set back to the filter
        // adapter before release, as the other tests expect.
        HeldFrames.loader = VideoCoverAdapter.class;
        HeldFrames.held = new Semaphore(0);
        covers.refreshCover();
        // Polls in 100 ms steps until a cover decode is blocked.
        TestServer.await(() -> {
            idle(100);
            return HeldFrames.grabbing.tryAcquire();
        });
        // A second refresh arrives while the first is blocked; after release, every cover must
        // still end with a bitmap.
        covers.refreshCover();
        Semaphore hold = HeldFrames.held;
        HeldFrames.held = null;
        HeldFrames.loader = VideoFilterAdapter.class;
        hold.release(100);
        TestServer.await(() -> coversShown(publish));
    }

    @Test
    public void twoUploadsInARowShareEachItsOwnVideo() {
        VideoPublishActivity first = recordAndOpenPublish();
        VideoPublishActivity second = recordAndOpenPublish();
        ((EditText) first.findViewById(R.id.et_content)).setText("一");
        ((EditText) second.findViewById(R.id.et_content)).setText("二");
        // Both publishes queue a service intent; only the first is delivered here, with start id
        // 1.
        first.findViewById(R.id.btn_publish).performClick();
        second.findViewById(R.id.btn_publish).performClick();
        ServiceController<UploadService> service = upload(first);
        TestServer.await(() -> AppController.getInstance().getCachedDraftVideoCount() == 1);
        // the second is done within the 2 s before the first one's share notification
        idle(1000);
        // The second intent reaches the same service instance as start id 2, one second into the
        // first upload's two-second wait before its share.
        service.withIntent(shadowOf(second).getNextStartedService()).startCommand(0, 2);
        TestServer.await(() -> AppController.getInstance().getCachedDraftVideoCount() == 0);
        idle(2000);
        Set<String> texts = new HashSet<>();
        for (Notification share : notifications()) {
            texts.add(share.extras.getString(Notification.EXTRA_TEXT));
        }
        // Each share notification must carry its own caption, so neither upload's text replaces
        // the other's.
        assertEquals(Set.of("视频【一】发布成功，快去分享吧", "视频【二】发布成功，快去分享吧"), texts);
        service.destroy();
    }

    @Test
    public void aVideoWithNoSongUploadsWithItsOwnSoundAfterOneWithNoDraftLeftFails() {
        VideoPublishActivity publish = recordAndOpenPublish();
        publish.findViewById(R.id.btn_publish).performClick();
        // The upload intent is kept now and delivered only after the draft has been edited and the
        // failing upload has been queued.
        Intent upload = shadowOf(publish).getNextStartedService();
        VideoList drafts = AppController.getInstance().getCachedDraftVideos();
        // Clearing song_data in the saved draft makes the upload run without a song.
        for (Video clip : drafts.feeds) {
            clip.song_data = null;
        }
        AppController.getInstance().saveVideosToDraftCache(drafts);
        // a video whose draft is gone goes first: it fails and the queue goes on
        UploadService.startActionUploadVideo(publish, 42, "没了");
        // The upload for id 42 has no draft and goes first as start id 1; the real upload follows
        // as start id 2 and must still complete.
        ServiceController<UploadService> service = Robolectric.buildService(UploadService.class, shadowOf(publish).getNextStartedService()).create().startCommand(0, 1);
        service.withIntent(upload).startCommand(0, 2);
        TestServer.await(() -> server.server.store.videosOf(1).size() == 3);
        // With no song, the server records the video's sound under the user's own original-sound
        // name.
        assertEquals("小鹿的原声", server.server.store.videosOf(1).get(0).getAsJsonObject("song").get("name").getAsString());
        service.destroy();
    }

    static ServiceController<UploadService> upload(Activity publish) {
        Intent upload = shadowOf(publish).getNextStartedService();
        assertEquals(UploadService.class.getName(), upload.getComponent().getClassName());
        // Delivers the intent with flags 0 and start id 1; later intents in a test reuse this
        // controller with higher start ids.
        return Robolectric.buildService(UploadService.class, upload).create().startCommand(0, 1);
    }

    static ShadowNotificationManager notices() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    static Notification notification(int id) {
        return notices().getNotification(id);
    }

    static List<Notification> notifications() {
        return notices().getAllNotifications();
    }

    @Test
    public void aFailedUploadStaysADraftAndWithoutNetworkNoneStarts() {
        VideoPublishActivity publish = recordAndOpenPublish();
        publish.findViewById(R.id.btn_publish).performClick();
        // the session ended on the server: the upload is refused
        server.server.store.tokens.clear();
        ServiceController<UploadService> service = upload(publish);
        // Waits until the progress notification is gone and only the failure notification remains.
        TestServer.await(() -> notifications().size() == 1 && notification(5) == null);
        Notification failed = notifications().get(0);
        assertTrue(failed.extras.getString(Notification.EXTRA_TEXT).contains("失败"));
        assertEquals(DraftActivity.class.getName(), shadowOf(failed.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(1, AppController.getInstance().getCachedDraftVideoCount());
        // The failed video stays a draft, and the server still holds only the user's two earlier
        // videos.
        assertEquals(2, server.server.store.videosOf(1).size());

        // published again without a network
        NotificationHelper.instance().cancelAllNotification();
        ConnectivityManager net = (ConnectivityManager) publish.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved so that it can be restored below.
        NetworkInfo wifi = net.getActiveNetworkInfo();
        shadowOf(net).setActiveNetworkInfo(null);
        DraftActivity drafts = Robolectric.buildActivity(DraftActivity.class).setup().get();
        ListView rows = (ListView) drafts.findViewById(R.id.listview);
        // Clicking the draft's row queues a new upload intent, delivered as start id 2.
        rows.performItemClick(null, 0, 0);
        service.withIntent(shadowOf(drafts).getNextStartedService()).startCommand(0, 2);
        // With no network, the upload is not attempted: a toast appears, a single notification
        // follows, and the draft stays.
        TestServer.await(() -> publish.getString(R.string.network_not_well).equals(ShadowToast.getTextOfLatestToast()));
        TestServer.await(() -> notifications().size() == 1);
        assertEquals(1, AppController.getInstance().getCachedDraftVideoCount());

        // with a network and a session again, its row in the drafts publishes it
        shadowOf(net).setActiveNetworkInfo(wifi);
        server.loginAs(1);
        rows.performItemClick(null, 0, 0);
        // With the network and the session back, start id 3 uploads the draft, which leaves no
        // draft and a third video on the server.
        service.withIntent(shadowOf(drafts).getNextStartedService()).startCommand(0, 3);
        TestServer.await(() -> AppController.getInstance().getCachedDraftVideoCount() == 0);
        assertEquals(3, server.server.store.videosOf(1).size());
        service.destroy();
    }

    static List<String> clipPaths(Activity publish) {
        RemixAdapter adapter = (RemixAdapter) ((RecyclerView) publish.findViewById(R.id.rv_remix)).getAdapter();
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Empty items, such as the trailing shoot cell, are skipped so that only real clip
            // paths are returned.
            if (!adapter.getItem(i).isEmpty()) {
                paths.add(adapter.getItem(i).getPath());
            }
        }
        return paths;
    }
}

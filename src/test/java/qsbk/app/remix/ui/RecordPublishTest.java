package qsbk.app.remix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static qsbk.app.remix.ui.MusicTest.count;
import static qsbk.app.remix.ui.MusicTest.idle;
import static qsbk.app.remix.ui.MusicTest.next;
import static qsbk.app.remix.ui.MusicTest.row;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.TestServer;
import qsbk.app.remix.a.MusicPlayer;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.a.RemixAdapter;
import qsbk.app.remix.ui.video.VideoPublishActivity;
import qsbk.app.remix.ui.video.VideoRecordActivity;

/** Recording clips to a song with the stand-in camera, then editing and publishing them. */
@RunWith(RobolectricTestRunner.class)
public class RecordPublishTest {

    @Rule
    public TestServer server = new TestServer();

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        server.loginAs(1);
    }

    @After
    public void tearDown() {
        MusicPlayer.getInstance().release();
    }

    /** Shoots pieces of the given lengths (ms), then goes on; the clip's first frame is a plain colour. */
    static Intent shoot(VideoRecordActivity record, long... pieces) {
        for (long ms : pieces) {
            record.findViewById(R.id.btn_record).performClick();
            idle(ms);
            record.findViewById(R.id.btn_record).performClick();
        }
        record.findViewById(R.id.btn_next).performClick();
        return shadowOf(record).peekNextStartedActivity();
    }

    static void frame(Video clip) {
        ShadowMediaMetadataRetriever.addFrame(clip.getPath(), 0, Bitmap.createBitmap(9, 16, Bitmap.Config.ARGB_8888));
    }

    @SuppressWarnings("unchecked")
    static VideoPublishActivity recordAndOpenPublish() {
        VideoRecordActivity record = MusicTest.openRecording();
        shoot(record, 1500, 1000);
        assertEquals("2.5s", ((TextView) record.findViewById(R.id.tv_record_time)).getText().toString());
        Intent intent = shadowOf(record).getNextStartedActivity();
        List<Video> clips = (List<Video>) intent.getSerializableExtra("videos");
        assertEquals(2500, clips.get(0).getRecordDatas().get(1).endTime);
        assertEquals("s1", clips.get(0).song_data.id);
        assertTrue(record.isFinishing());
        frame(clips.get(0));
        return Robolectric.buildActivity(VideoPublishActivity.class, intent).setup().get();
    }

    @Test
    public void clipsAreReorderedDeletedAddedAndPublishedWithCoverFilterAndCaption() throws Exception {
        VideoPublishActivity publish = recordAndOpenPublish();
        RecyclerView remix = (RecyclerView) publish.findViewById(R.id.rv_remix);
        TestServer.await(() -> {
            idle(100);
            return ((ImageView) remix.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_image)).getDrawable() != null;
        });
        String first = clipPaths(publish).get(0);

        // one more clip: the shoot cell opens the recording screen for this video
        for (int i = 0; i < 2; i++) {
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
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ItemTouchHelper.Callback moves = (ItemTouchHelper.Callback) callback.get(drag);
        idle(0);
        moves.onMove(remix, remix.findViewHolderForAdapterPosition(1), remix.findViewHolderForAdapterPosition(0));
        moves.clearView(remix, remix.findViewHolderForAdapterPosition(0));
        assertEquals(List.of(second, first), clipPaths(publish).subList(0, 2));

        // delete the third: select it, then its delete bar
        row(publish, R.id.rv_remix, 2).performClick();
        idle(0);
        remix.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.ll_edit).performClick();
        assertEquals(List.of(second, first), clipPaths(publish));
        assertEquals(3, count(publish, R.id.rv_remix));

        // the second clip gets the "黑白" filter; the cover is the 5th frame of 8; a caption
        row(publish, R.id.rv_remix, 1).performClick();
        row(publish, R.id.rv_filter, 1).performClick();
        row(publish, R.id.rv_cover, 4).findViewById(R.id.iv_image).performClick();
        ((EditText) publish.findViewById(R.id.et_content)).setText("海边散步");
        publish.findViewById(R.id.btn_publish).performClick();

        List<Video> drafts = AppController.getInstance().getCachedDraftVideos().feeds;
        assertEquals(List.of(second, first), List.of(drafts.get(0).getPath(), drafts.get(1).getPath()));
        assertEquals("mono", drafts.get(1).getFilter());
        assertEquals(null, drafts.get(0).getFilter());
        assertEquals("海边散步", drafts.get(0).content);
        assertEquals((700 + 2500) * 4 / 8, drafts.get(0).coverTime);
        assertEquals(1, AppController.getInstance().getCachedDraftVideoCount());
        Intent upload = shadowOf(publish).getNextStartedService();
        assertNotNull(upload);
        assertEquals(drafts.get(0).id, upload.getLongExtra("qsbk.app.remix.upload.service.extra.PARAMS", 0));
    }

    static List<String> clipPaths(Activity publish) {
        RemixAdapter adapter = (RemixAdapter) ((RecyclerView) publish.findViewById(R.id.rv_remix)).getAdapter();
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (!adapter.getItem(i).isEmpty()) {
                paths.add(adapter.getItem(i).getPath());
            }
        }
        return paths;
    }
}

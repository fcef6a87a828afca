/*
 * Checks the upload queue singleton and AppController's draft cache under Robolectric. The queue
 * starts empty, as the first asserts check. The queue test drives UploadListenerHelper by hand: it
 * adds tasks, sets their states and rotates the head to the end, reading the order back through
 * ids. The draft test saves a VideoList and reads back both the count and the list.
 */
package qsbk.app.remix.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import qsbk.app.remix.AppController;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.net.b.VideoList;
import qsbk.app.remix.net.upload.UploadListenerHelper;
import qsbk.app.remix.net.upload.UploadTask;

/** The upload queue's order and states, and the draft count AppController keeps. */
@RunWith(RobolectricTestRunner.class)
public class UploadRulesTest {

    /**
     * Reads the head's id and moves the head to the end, n times. With n equal to the queue's
     * length the queue ends in its starting order; for example 1,2,3 gives [1,2,3] and leaves 1 at
     * the head.
     */
    static List<Long> ids(UploadListenerHelper queue, int n) {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            ids.add(queue.peekUploadingQueue().getId());
            queue.moveTaskToQueueEnd();
        }
        return ids;
    }

    @Test
    public void tasksRunInOrderAndAFailedOneQueuedAgainWaitsAtTheEnd() {
        UploadListenerHelper queue = UploadListenerHelper.getInstance();
        assertNull(queue.peekUploadingQueue());
        assertTrue(queue.isNoWaitingOrUploadingTask());
        UploadTask a = new UploadTask(1, "a");
        queue.addTaskToQueue(a);
        queue.addTaskToQueue(new UploadTask(2, "b"));
        queue.addTaskToQueue(new UploadTask(3, "c"));
        assertEquals(List.of(1L, 2L, 3L), ids(queue, 3));

        // the first uploads, then fails: it goes behind the others and waits for nothing
        a.setState(1);
        assertFalse(queue.isNoWaitingOrUploadingTask());
        // A task with id 1, added while that id's task is in state 1, leaves the head's content
        // "a" in place.
        queue.addTaskToQueue(new UploadTask(1, "again"));
        assertEquals("a", queue.peekUploadingQueue().getContent());
        a.setState(3);
        queue.moveTaskToQueueEnd();
        assertEquals(List.of(2L, 3L, 1L), ids(queue, 3));
        queue.peekUploadingQueue().setState(2);
        queue.removeUploadingQueue();
        queue.peekUploadingQueue().setState(3);
        queue.moveTaskToQueueEnd();
        assertTrue(queue.isNoWaitingTask());
        assertTrue(queue.isNoWaitingOrUploadingTask());

        // published again, a failed video waits once more, at the end
        queue.addTaskToQueue(new UploadTask(3, "c2"));
        // Id 3 was already queued in state 3. The queue stays two long, ids 1 then 3, and the id-3
        // entry now carries "c2".
        assertFalse(queue.isNoWaitingTask());
        assertEquals(List.of(1L, 3L), ids(queue, 2));
        queue.moveTaskToQueueEnd();
        assertEquals("c2", queue.peekUploadingQueue().getContent());
    }

    static Video clip(long id, boolean draft) {
        Video video = Video.newInstance(id);
        if (draft) {
            video.draft = new Video.Draft();
            video.draft.path = "/clip" + id;
        }
        return video;
    }

    @Test
    public void theDraftCountCountsEachVideoOnceForItsNeighbouringClips() {
        AppController app = AppController.getInstance();
        assertEquals(0, app.getCachedDraftVideoCount());
        VideoList drafts = new VideoList();
        // Runs of one id count once, and a clip without a draft doesn't count. Here 1,1 | 2 | 3
        // (no draft) | 1 gives 3. Without the last clip, 1,1 | 2 gives 2, while the list keeps all
        // 4 videos.
        drafts.feeds = new ArrayList<>(List.of(clip(1, true), clip(1, true), clip(2, true), clip(3, false), clip(1, true)));
        app.saveVideosToDraftCache(drafts);
        assertEquals(3, app.getCachedDraftVideoCount());
        drafts.feeds.remove(4);
        app.saveVideosToDraftCache(drafts);
        assertEquals(2, app.getCachedDraftVideoCount());
        assertEquals(5 - 1, app.getCachedDraftVideos().feeds.size());
    }
}

/*
 * Edits a recorded video's clips before publishing, then saves and uploads it. mVideos is the one
 * list that the clip strip, the drag handler, the covers and the filters all read. Any change to
 * its order or size therefore rebuilds the cover strip through setupCovers, which also resets the
 * chosen cover time. Cover and filter thumbnails come from getOnTimeCoverThumb, which maps a time
 * on the whole video to a clip and an offset using each clip's recorded length. Publishing
 * replaces the cached draft entries that carry this video's id with the current clips, then starts
 * the upload.
 */
package qsbk.app.remix.ui.video;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import qsbk.app.core.d.FileUtils;
import qsbk.app.core.d.ScreenUtils;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Music;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.model.VideoFilterData;
import qsbk.app.remix.net.b.VideoList;
import qsbk.app.remix.net.upload.UploadService;
import qsbk.app.remix.ui.a.RemixAdapter;
import qsbk.app.remix.ui.a.VideoCoverAdapter;
import qsbk.app.remix.ui.a.VideoFilterAdapter;
import qsbk.app.remix.ui.music.MusicLibActivity;

/**
 * The publish screen: the clips of the video ("videos", one draft id) to reorder (drag), delete,
 * add to (one more shot) and give a filter each, the cover frame and the caption. Publishing keeps
 * the video among the drafts and hands it to UploadService.
 */
public class VideoPublishActivity extends BaseActivity {

    /**
     * Request codes that tell onActivityResult which screen answered.
     */
    private static final int REQUEST_SHOOT = 10004;
    private static final int REQUEST_CHANGE_MUSIC = 10005;
    /**
     * The number of cover frames spread over the whole video's length.
     */
    private static final int COVER_COUNT = 8;

    /**
     * The clips in play order, from the "videos" extra. The list is never empty while the screen
     * is open, because deleting the last clip finishes the screen.
     */
    private ArrayList<Video> mVideos;
    /**
     * The draft id shared by all clips, taken from the first one. It is used to replace the cached
     * draft and to start the upload.
     */
    private long mVideoId;
    /**
     * The cover time in ms on the whole video. It stays 0 until a cover frame is tapped.
     */
    private long mCoverTime;
    private RemixAdapter mRemixAdapter;
    private VideoCoverAdapter mCoverAdapter;
    private VideoFilterAdapter mFilterAdapter;
    private RecyclerView mCoverView;
    private EditText mContent;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_video_publish;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void initView() {
        setUp();
        mContent = (EditText) findViewById(R.id.et_content);
        mVideos = (ArrayList<Video>) getIntent().getSerializableExtra("videos");
        // Requires a non-empty "videos" extra.
        mVideoId = mVideos.get(0).id;

        RecyclerView remix = (RecyclerView) findViewById(R.id.rv_remix);
        remix.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        mRemixAdapter = new RemixAdapter(this, mVideos, 0);
        mRemixAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long type) {
                // The adapter passes the tile type in the id argument.
                onRemixClick(position, (int) type);
            }
        });
        remix.setAdapter(mRemixAdapter);
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0) {
            @Override
            public int getDragDirs(RecyclerView rv, RecyclerView.ViewHolder holder) {
                // Positions past the last clip are the strip's extra tiles. They get 0 directions,
                // so they cannot be dragged.
                return holder.getAdapterPosition() < mVideos.size() ? super.getDragDirs(rv, holder) : 0;
            }

            @Override
            public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
                int fromPos = from.getAdapterPosition();
                int toPos = to.getAdapterPosition();
                // Refuses any move that involves a position outside the clip list, such as an
                // extra tile or a holder that is no longer bound, so the swap stays within
                // mVideos.
                if (fromPos < 0 || toPos < 0 || fromPos >= mVideos.size() || toPos >= mVideos.size()) {
                    return false;
                }
                // The drag swaps one step at a time as it passes each neighbour, and the list and
                // the adapter move together.
                Collections.swap(mVideos, fromPos, toPos);
                mRemixAdapter.notifyItemMoved(fromPos, toPos);
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
            }

            @Override
            public void clearView(RecyclerView rv, RecyclerView.ViewHolder holder) {
                super.clearView(rv, holder);
                // thumbnails are kept by position
                mRemixAdapter.refreshRemix();
                // The order of the clips decides where each time falls, so the covers are rebuilt
                // once the drag ends.
                setupCovers();
            }
        }).attachToRecyclerView(remix);

        mCoverView = (RecyclerView) findViewById(R.id.rv_cover);
        mCoverView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        setupCovers();

        RecyclerView filter = (RecyclerView) findViewById(R.id.rv_filter);
        filter.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        mFilterAdapter = new VideoFilterAdapter(this, 0);
        filter.setAdapter(mFilterAdapter);

        findViewById(R.id.btn_publish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                publish();
            }
        });
    }

    @Override
    protected void initData() {
    }

    private void setupCovers() {
        if (mCoverAdapter != null) {
            // Stops the old adapter's thread before it is replaced.
            mCoverAdapter.closeThread();
        }
        // Reset because a kept time would point at a different frame once clips are moved, added
        // or removed.
        mCoverTime = 0;
        // The cover strip spans the sum of all clip lengths.
        mCoverAdapter = new VideoCoverAdapter(this, COVER_COUNT, getDuration(mVideos.size()), 0);
        mCoverAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long time) {
                // The tapped frame's time becomes the cover. Filter samples are drawn from that
                // frame, so their cached bitmaps are dropped and redrawn.
                mCoverTime = time;
                mFilterAdapter.clearCachedFilterBitmaps();
                mFilterAdapter.notifyDataSetChanged();
            }
        });
        mCoverView.setAdapter(mCoverAdapter);
    }

    private void onRemixClick(int position, int type) {
        if (type == RemixAdapter.TYPE_ITEM) {
            mRemixAdapter.setSelectedItem(position);
            // Selects the filter this clip uses. A remark not in the supported list gives -1,
            // which falls back to the first filter.
            mFilterAdapter.setSelectedItem(Math.max(0, filterIndex(mVideos.get(position).getFilter())));
            mFilterAdapter.notifyDataSetChanged();
        } else if (type == RemixAdapter.TYPE_ITEM_DELETE) {
            // Deleting a clip also deletes its file. Afterwards the first clip is selected and the
            // covers are rebuilt.
            FileUtils.deleteFileIfExist(mVideos.get(position).getPath());
            mRemixAdapter.removeItem(position);
            if (mVideos.isEmpty()) {
                finish();
                return;
            }
            mRemixAdapter.setSelectedItem(0);
            setupCovers();
        } else if (type == RemixAdapter.TYPE_SHOOT_ONE_MORE) {
            // A new shot is recorded under the same draft id, with the first clip's music.
            startActivityForResult(new Intent(this, VideoRecordActivity.class).putExtra("id", mVideoId)
                    .putExtra("music", mVideos.get(0).song_data), REQUEST_SHOOT);
        } else if (type == RemixAdapter.TYPE_ITEM_CHANGE_MUSIC) {
            startActivityForResult(new Intent(this, MusicLibActivity.class).putExtra("from", "recorder"), REQUEST_CHANGE_MUSIC);
        }
    }

    /**
     * Returns the index of the supported filter whose remark equals the given one, or -1 when none
     * does.
     */
    private int filterIndex(String remark) {
        List<VideoFilterData> filters = VideoFilterData.getSupportFilterList();
        for (int i = 0; i < filters.size(); i++) {
            if (filters.get(i).remark.equals(remark)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled screen or a missing result changes nothing.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_SHOOT) {
            // The new clip goes at the end, so the strip and the covers are rebuilt.
            mVideos.add((Video) data.getSerializableExtra("video"));
            mRemixAdapter.refreshRemix();
            setupCovers();
        } else if (requestCode == REQUEST_CHANGE_MUSIC) {
            Music music = (Music) data.getSerializableExtra("music");
            for (Video video : mVideos) {
                // Every clip gets the chosen music.
                video.song_data = music;
            }
        }
    }

    /** Length of the first count clips, in ms. */
    private long getDuration(int count) {
        long duration = 0;
        for (int i = 0; i < count; i++) {
            List<qsbk.app.remix.model.VideoRecordData> datas = mVideos.get(i).getRecordDatas();
            // A clip's length is the endTime of its last record datum, and a clip with none counts
            // as 0. For example, clips ending at 3000 and 2000 give getDuration(2) = 5000.
            duration += datas != null && !datas.isEmpty() ? datas.get(datas.size() - 1).endTime : 0;
        }
        return duration;
    }

    private static Bitmap getFrame(String path, long timeMs, int width, int height) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // getFrameAtTime takes microseconds, hence ms times 1000. The frame is then cropped
            // and scaled to width by height.
            Bitmap frame = retriever.getFrameAtTime(timeMs * 1000);
            return frame != null ? ThumbnailUtils.extractThumbnail(frame, width, height) : null;
        } catch (RuntimeException ex) {
            return null;
        } finally {
            // release runs on every path, and any failure of its own is ignored so it cannot
            // replace the result.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /** The frame shown at timeMs of the whole video. */
    public Bitmap getOnTimeCoverThumb(long timeMs, int width, int height) {
        for (int i = 0; i < mVideos.size(); i++) {
            // Finds the first clip that ends after timeMs, and a time past the end falls to the
            // last clip. For example, with clips of 3000 and 2000 ms and timeMs 4000, the test
            // 4000 < 3000 fails, so the second clip is used at 4000 - 3000 = 1000 ms.
            if (timeMs < getDuration(i + 1) || i == mVideos.size() - 1) {
                return getFrame(mVideos.get(i).getPath(), timeMs - getDuration(i), width, height);
            }
        }
        // Reached only when mVideos is empty.
        return null;
    }

    /** A clip's first frame. */
    public Bitmap getOnTimeCoverThumb(Video video) {
        // A 66 by 88 dp thumbnail taken at time 0.
        return getFrame(video.getPath(), 0, ScreenUtils.dp2Px(66), ScreenUtils.dp2Px(88));
    }

    /** The cover frame as a filter's sample (the editor renders the filter itself). */
    public Bitmap getOnTimeFilterThumb(int position) {
        // Every position gets the same 64 by 64 dp frame at the current cover time.
        return getOnTimeCoverThumb(mCoverTime, ScreenUtils.dp2Px(64), ScreenUtils.dp2Px(64));
    }

    /** The filter of the clip chosen. */
    public void chooseFilter(String remark) {
        // The selected tile is clamped to the last clip, so a selection past the clips writes to
        // the last one.
        mVideos.get(Math.min(mRemixAdapter.getSelectedItem(), mVideos.size() - 1)).filter = remark;
    }

    private void publish() {
        String content = mContent.getText().toString().trim();
        VideoList drafts = AppController.getInstance().getCachedDraftVideos();
        if (drafts == null) {
            drafts = new VideoList();
        }
        ArrayList<Video> feeds = new ArrayList<>();
        if (drafts.feeds != null) {
            // Entries of other drafts are kept. Every entry with this id is dropped, so the
            // current clips replace them.
            for (Video video : drafts.feeds) {
                if (video.id != mVideoId) {
                    feeds.add(video);
                }
            }
        }
        // Each clip gets the caption, the cover time and the first clip's music.
        for (Video video : mVideos) {
            video.content = content;
            video.coverTime = mCoverTime;
            video.song_data = mVideos.get(0).song_data;
            feeds.add(video);
        }
        drafts.feeds = feeds;
        // The cache is saved before the upload starts. The service itself is given only the id and
        // the caption.
        AppController.getInstance().saveVideosToDraftCache(drafts);
        UploadService.startActionUploadVideo(this, mVideoId, content);
        showSnackbar(getString(R.string.video_publish_started));
        finish();
    }

    @Override
    protected void onDestroy() {
        // Stops the worker threads of all three adapters before the activity goes away.
        mRemixAdapter.closeThread();
        mCoverAdapter.closeThread();
        mFilterAdapter.closeThread();
        super.onDestroy();
    }
}

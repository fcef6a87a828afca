/*
 * Records one clip in pieces while a song plays, and hands it on as a draft video. initView wires
 * the horizontal song row and the record, library and next buttons. initData fixes the video id
 * and clip path, then fills the row with the original-sound entry, any song passed in and the
 * recommended songs. chooseMusic points the shared MusicPlayer at the chosen song. Each stop in
 * toggleRecord appends a VideoRecordData whose endTime is the running total. next() ends any open
 * piece, then returns the video or starts publishing.
 */
package qsbk.app.remix.ui.video;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.b.ApiUrls;
import qsbk.app.core.b.RequestManager;
import qsbk.app.core.b.ResponseCallback;
import qsbk.app.core.b.a.BaseResponse;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.a.MusicPlayer;
import qsbk.app.remix.a.RemixPaths;
import qsbk.app.remix.model.Music;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.model.VideoFilterData;
import qsbk.app.remix.model.VideoRecordData;
import qsbk.app.remix.ui.a.MusicAdapter;
import qsbk.app.remix.ui.a.MusicListAdapter;
import qsbk.app.remix.ui.music.MusicLibActivity;

/**
 * The recording screen: a song from the row (the original sound first) or the music library
 * plays while the camera shoots; each tap of the button starts or ends a piece of the clip. Next
 * hands the clip on to publishing, or back to the publish screen that asked for one more ("id").
 */
public class VideoRecordActivity extends BaseActivity {

    /**
     * Request code for the library; onActivityResult also accepts
     * MusicListAdapter.REQUEST_MUSIC_DETAIL, so a song from either screen arrives through
     * selectMusic.
     */
    public static final int REQUEST_MUSIC_LIB = 10003;

    /**
     * Entries of the song row; index 0 is the original-sound entry added first in initData, which
     * nothing removes, and selectMusic inserts new songs at index 1.
     */
    private final ArrayList<Music> mMusics = new ArrayList<>();
    private MusicAdapter mAdapter;
    /**
     * Set only by chooseMusic; toggleRecord checks it before playing and next() stores it in the
     * video.
     */
    private Music mMusic;
    private long mVideoId;
    private String mClipPath;
    /**
     * One entry per ended piece, in order; since each endTime adds to the previous one, the last
     * entry holds the total length.
     */
    private final ArrayList<VideoRecordData> mRecordDatas = new ArrayList<>();
    /**
     * Flipped at the end of toggleRecord, after both branches have read the old value.
     */
    private boolean mRecording;
    private TextView mRecordBtn;
    private TextView mRecordTime;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_video_record;
    }

    @Override
    protected void initView() {
        setUp();
        mRecordBtn = (TextView) findViewById(R.id.btn_record);
        mRecordTime = (TextView) findViewById(R.id.tv_record_time);
        RecyclerView rv = (RecyclerView) findViewById(R.id.rv_music);
        rv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        mAdapter = new MusicAdapter(this, mMusics);
        rv.setAdapter(mAdapter);
        mRecordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleRecord();
            }
        });
        findViewById(R.id.btn_music_lib).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(VideoRecordActivity.this, MusicLibActivity.class).putExtra("from", "recorder"), REQUEST_MUSIC_LIB);
            }
        });
        findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });
    }

    @Override
    protected void initData() {
        // Without an "id" extra the current time in ms serves as the id; whether "id" is present
        // also decides in next() between returning a result and opening publishing.
        mVideoId = getIntent().getLongExtra("id", System.currentTimeMillis());
        // A second timestamp keeps clips of one video apart, e.g. id 5 recorded at time 9000 gives
        // <draft root>/5_9000.mp4.
        mClipPath = RemixPaths.getDraftVideoRoot() + "/" + mVideoId + "_" + System.currentTimeMillis() + ".mp4";
        // Row entry 0, carrying only the original-sound name.
        Music empty = new Music();
        empty.name = getString(R.string.music_original_sound);
        mMusics.add(empty);
        Music music = (Music) getIntent().getSerializableExtra("music");
        // A passed song takes index 1 unless isEmptyMusic reports it empty.
        if (music != null && !music.isEmptyMusic()) {
            mMusics.add(music);
        }
        // Recommendations already held by AppController are reused; otherwise they are fetched
        // once from MUSIC_RECOMMEND and stored there before use.
        List<Music> recommend = AppController.getInstance().getRecommendMusics();
        if (recommend != null) {
            onMusicsLoaded(recommend);
        } else {
            RequestManager.getInstance().get(ApiUrls.MUSIC_RECOMMEND, new ResponseCallback() {
                @Override
                public void onSuccess(BaseResponse result) {
                    List<Music> list = result.getListResponse("musics", new TypeToken<List<Music>>() {
                    });
                    AppController.getInstance().setRecommendMusics(list);
                    onMusicsLoaded(list);
                }

                @Override
                public void onFailed(int code, String msg) {
                    // On failure no songs are added, but onMusicsLoaded still chooses one, so the
                    // screen always has an mMusic.
                    onMusicsLoaded(null);
                }
            });
        }
    }

    /**
     * Appends songs not already in the row (contains uses equals), then chooses index 1 when there
     * are two or more entries, else the original sound. E.g. passed song p and recommendations [p,
     * r1] give [original, p, r1] with p chosen.
     */
    private void onMusicsLoaded(List<Music> recommend) {
        if (recommend != null) {
            for (Music m : recommend) {
                if (!mMusics.contains(m)) {
                    mMusics.add(m);
                }
            }
        }
        // Only the original-sound case marks its row item selected here.
        if (mMusics.size() < 2) {
            mAdapter.setSelectedItem(0);
        }
        chooseMusic(mMusics.get(mMusics.size() < 2 ? 0 : 1));
    }

    /** The song to record with; it plays (caching as it goes) unless it is the original sound. */
    public void chooseMusic(Music music) {
        mMusic = music;
        MusicPlayer player = MusicPlayer.getInstance();
        // A song that passes isValid becomes the player's song; any other entry stops the player,
        // so recording goes on without music.
        if (music.isValid()) {
            player.setMusic(music);
            player.setOnProgressUpdateListener(new MusicPlayer.ProgressUpdateListener() {
                @Override
                public void onNotifyItemChanged() {
                }

                @Override
                public void onProgressUpdate(int progress, int max) {
                    // Multiplying before dividing keeps the integer percent exact enough, e.g. 30
                    // of 120 gives 3000 / 120 = 25.
                    mAdapter.setProgress(progress * 100 / max);
                }

                @Override
                public void onCompletion() {
                    mAdapter.notifyMusicCacheCompleted();
                }
            });
        } else {
            player.stop();
        }
        // Redraws the row so it reflects the new choice and progress state.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * A song from the library or detail screen: if the row lacks it, it goes in at index 1 and the
     * row grows by one. It is then selected, reset and chosen.
     */
    private void selectMusic(Music music) {
        int index = mMusics.indexOf(music);
        if (index < 0) {
            index = 1;
            mMusics.add(index, music);
        }
        mAdapter.setSelectedItem(index);
        music.reset();
        chooseMusic(music);
    }

    /**
     * Starting passes the clip path on, plays a valid song and relabels the button. Stopping
     * records a piece only when the returned length is not negative. E.g. pieces of 1500 and 2000
     * ms give endTimes 1500 and 3500, and the label reads 3.5s.
     */
    private void toggleRecord() {
        if (!mRecording) {
            qsbk.app.ye.videotools.camera.a.startRecord(mClipPath);
            if (mMusic.isValid()) {
                MusicPlayer.getInstance().play();
            }
            mRecordBtn.setText(R.string.video_record_stop);
        } else {
            long length = qsbk.app.ye.videotools.camera.a.stopRecord("back", 1f);
            if (length >= 0) {
                VideoRecordData data = new VideoRecordData();
                data.rate = 1f;
                data.camera = "back";
                data.endTime = getRecordTime() + length;
                mRecordDatas.add(data);
            }
            // The music pauses with every stop, whether or not a piece was kept.
            MusicPlayer.getInstance().pause();
            mRecordBtn.setText(R.string.video_record);
            mRecordTime.setText(String.format("%.1fs", getRecordTime() / 1000f));
        }
        mRecording = !mRecording;
    }

    /**
     * 0 before any piece; otherwise the last piece's cumulative endTime.
     */
    private long getRecordTime() {
        return mRecordDatas.isEmpty() ? 0 : mRecordDatas.get(mRecordDatas.size() - 1).endTime;
    }

    /** The clip shot, as one clip of the draft to publish. */
    private void next() {
        // An open piece is ended first, so it is counted and the file is written before the draft
        // points at it.
        if (mRecording) {
            toggleRecord();
        }
        // Nothing recorded: a snackbar asks for a recording, and the screen stays.
        if (mRecordDatas.isEmpty()) {
            showSnackbar(getString(R.string.video_record_first));
            return;
        }
        Video video = Video.newInstance(mVideoId);
        video.draft = new Video.Draft();
        video.draft.path = mClipPath;
        video.song_data = mMusic;
        video.recordDatas = mRecordDatas;
        video.recordDoneWay = "button";
        // The first supported filter's remark is the default filter.
        video.filter = VideoFilterData.getSupportFilterList().get(0).remark;
        MusicPlayer.getInstance().stop();
        // Called with an "id", the screen returns the video as "video" to its caller. Otherwise it
        // opens publishing with a one-video list under "videos".
        if (getIntent().hasExtra("id")) {
            setResult(Activity.RESULT_OK, new Intent().putExtra("video", video));
        } else {
            ArrayList<Video> videos = new ArrayList<>();
            videos.add(video);
            startActivity(new Intent(this, VideoPublishActivity.class).putExtra("videos", videos));
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Needs RESULT_OK and a non-null intent; the song is read from its "music" extra.
        if (resultCode == RESULT_OK && data != null && (requestCode == REQUEST_MUSIC_LIB || requestCode == MusicListAdapter.REQUEST_MUSIC_DETAIL)) {
            selectMusic((Music) data.getSerializableExtra("music"));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving mid-piece ends the piece, so it is kept in mRecordDatas rather than left open.
        if (mRecording) {
            toggleRecord();
        }
        MusicPlayer.getInstance().pause();
    }

    @Override
    protected void onDestroy() {
        // The shared player is released before the activity finishes tearing down.
        MusicPlayer.getInstance().release();
        super.onDestroy();
    }
}

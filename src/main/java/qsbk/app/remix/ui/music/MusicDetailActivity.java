/*
 * Shows a song and a three-column grid of the videos made with it. A PageLoader for the song's
 * detail URL, 18 a page, appends each page's videos to mItems. On every page it also replaces
 * mMusic with the song in the answer and redraws the header with the server's video count.
 * initView draws the header first from the intent's song, with a count of 0. The record button
 * either hands the song back to the recording screen or opens recording with it. The battle button
 * opens the song's battles.
 */
package qsbk.app.remix.ui.music;

import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import qsbk.app.core.b.ApiUrls;
import qsbk.app.core.b.a.BaseResponse;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.remix.R;
import qsbk.app.remix.a.AppUtils;
import qsbk.app.remix.model.Music;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.a.MusicDetailVideoAdapter;

/**
 * A song ("music") and the videos made with it, page by page: record with it (from the recording
 * screen, "from" = "record", the song goes back there) or see its videos battle in pairs.
 */
public class MusicDetailActivity extends BaseActivity {

    private final List<Video> mItems = new ArrayList<>();
    private MusicDetailVideoAdapter mAdapter;
    private Music mMusic;
    private PageLoader mLoader;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_music_detail;
    }

    @Override
    protected void initView() {
        setUp();
        // The intent must carry the song as "music". Its id builds the loader URL, and its name
        // and author fill the header until the first answer.
        mMusic = (Music) getIntent().getSerializableExtra("music");
        RecyclerView rv = (RecyclerView) findViewById(R.id.recyclerview);
        rv.setLayoutManager(new GridLayoutManager(this, 3));
        mAdapter = new MusicDetailVideoAdapter(this, mItems);
        mAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position is used as an index into mItems.
                AppUtils.toFeed(MusicDetailActivity.this, mItems.get(position));
            }
        });
        rv.setAdapter(mAdapter);
        mLoader = new PageLoader(this, String.format(ApiUrls.MUSIC_DETAIL, mMusic.id), 18) {
            @Override
            protected int onPage(BaseResponse result) {
                // Each page replaces the song, so the record and battle buttons use the copy from
                // the latest answer.
                mMusic = result.getResponse("song", new TypeToken<Music>() {
                });
                showMusic(result.getSimpleDataInt("count"));
                List<Video> feeds = result.getListResponse("feeds", new TypeToken<List<Video>>() {
                });
                mItems.addAll(feeds);
                mAdapter.notifyDataSetChanged();
                return feeds.size();
            }
        };
        mLoader.loadAtEnd(rv);
        findViewById(R.id.btn_record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opened from recording, this screen returns the song as RESULT_OK with the
                // "music" extra and closes. Otherwise it opens recording with the song.
                if ("record".equals(getIntent().getStringExtra("from"))) {
                    setResult(RESULT_OK, new Intent().putExtra("music", mMusic));
                    finish();
                } else {
                    AppUtils.toVideoRecord(MusicDetailActivity.this, mMusic);
                }
            }
        });
        findViewById(R.id.btn_battle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.toMusicBattle(MusicDetailActivity.this, mMusic);
            }
        });
        // Draws the header from the intent's song so it shows before the first page arrives. The
        // count reads 0 until then.
        showMusic(0);
    }

    /**
     * Fills the title and header from mMusic. count is the answer's "count" field, or 0 before any
     * answer.
     */
    private void showMusic(int count) {
        setTitle(mMusic.name);
        AppUtils.loadMusic((SimpleDraweeView) findViewById(R.id.iv_image), mMusic);
        ((TextView) findViewById(R.id.tv_music_name)).setText(mMusic.name);
        ((TextView) findViewById(R.id.tv_author)).setText(mMusic.author);
        ((TextView) findViewById(R.id.tv_count)).setText(getString(R.string.music_video_count, count));
    }

    @Override
    protected void initData() {
        mLoader.load();
    }
}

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.b.a.a;
import qsbk.app.core.b.b_2;
import qsbk.app.core.b.d;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.remix.R;
import qsbk.app.remix.a.r;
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
    private int mPage = 1;
    private boolean isLoading;
    private boolean hasMore = true;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_music_detail;
    }

    @Override
    protected void initView() {
        setUp();
        mMusic = (Music) getIntent().getSerializableExtra("music");
        RecyclerView rv = (RecyclerView) findViewById(R.id.recyclerview);
        final GridLayoutManager grid = new GridLayoutManager(this, 3);
        rv.setLayoutManager(grid);
        mAdapter = new MusicDetailVideoAdapter(this, mItems);
        mAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        rv.setAdapter(mAdapter);
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (grid.findLastVisibleItemPosition() >= mItems.size() - 1) {
                    load();
                }
            }
        });
        findViewById(R.id.btn_record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ("record".equals(getIntent().getStringExtra("from"))) {
                    setResult(RESULT_OK, new Intent().putExtra("music", mMusic));
                    finish();
                } else {
                    r.toVideoRecord(MusicDetailActivity.this, mMusic);
                }
            }
        });
        findViewById(R.id.btn_battle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                r.toMusicBattle(MusicDetailActivity.this, mMusic);
            }
        });
        showMusic(0);
    }

    private void showMusic(int count) {
        setTitle(mMusic.name);
        r.loadMusic((SimpleDraweeView) findViewById(R.id.iv_image), mMusic);
        ((TextView) findViewById(R.id.tv_music_name)).setText(mMusic.name);
        ((TextView) findViewById(R.id.tv_author)).setText(mMusic.author);
        ((TextView) findViewById(R.id.tv_count)).setText(getString(R.string.music_video_count, count));
    }

    @Override
    protected void initData() {
        load();
    }

    private void load() {
        if (isLoading || !hasMore) {
            return;
        }
        isLoading = true;
        b_2.getInstance().get(String.format(d.MUSIC_DETAIL, mMusic.id), new qsbk.app.core.b.a_2() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("page", String.valueOf(mPage));
                params.put("count", "18");
                return params;
            }

            @Override
            public void onSuccess(a result) {
                mMusic = result.getResponse("song", new TypeToken<Music>() {
                });
                showMusic(result.getSimpleDataInt("count"));
                List<Video> feeds = result.getListResponse("feeds", new TypeToken<List<Video>>() {
                });
                hasMore = !feeds.isEmpty();
                mPage++;
                mItems.addAll(feeds);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailed(int code, String msg) {
                showSnackbar(msg);
            }

            @Override
            public void onFinished() {
                isLoading = false;
            }
        });
    }
}

package qsbk.app.remix.ui.music;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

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
import qsbk.app.remix.model.Music;
import qsbk.app.remix.model.MusicLib;
import qsbk.app.remix.ui.a.MusicListAdapter;

/**
 * The songs of one list of the library ("musicLib"), page by page: preview, record with one, or
 * open its detail.
 */
public class MusicListActivity extends BaseActivity {

    public static final int REQUEST_MUSIC_LIST = 10002;

    private final List<Music> mItems = new ArrayList<>();
    private MusicListAdapter mAdapter;
    private MusicLib mMusicLib;
    private int mPage = 1;
    private boolean isLoading;
    private boolean hasMore = true;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_music_list;
    }

    @Override
    protected void initView() {
        setUp();
        mMusicLib = (MusicLib) getIntent().getSerializableExtra("musicLib");
        setTitle(mMusicLib.name);
        RecyclerView rv = (RecyclerView) findViewById(R.id.recyclerview);
        final LinearLayoutManager lm = new LinearLayoutManager(this);
        rv.setLayoutManager(lm);
        mAdapter = new MusicListAdapter(this, mItems, getIntent().getStringExtra("from"));
        rv.setAdapter(mAdapter);
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (lm.findLastVisibleItemPosition() >= mItems.size() - 1) {
                    load();
                }
            }
        });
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
        b_2.getInstance().get(d.MUSIC_LIST, new qsbk.app.core.b.a_2() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("id", mMusicLib.id);
                params.put("page", String.valueOf(mPage));
                params.put("count", "20");
                return params;
            }

            @Override
            public void onSuccess(a result) {
                List<Music> musics = result.getListResponse("musics", new TypeToken<List<Music>>() {
                });
                hasMore = !musics.isEmpty();
                mPage++;
                mItems.addAll(musics);
                mAdapter.notifySelectedMusic();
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

    @Override
    protected void onPause() {
        super.onPause();
        mAdapter.stopMusic();
    }
}

/*
 * Lists the songs of one library list, read from the "musicLib" extra. A PageLoader for the music
 * list URL, 20 a page, adds the list's id to its parameters. It appends each page to mItems and
 * lets the adapter update its selected song before redrawing. loadAtEnd attaches the loader to the
 * RecyclerView, and initData asks for the first page. Whatever the adapter is playing stops
 * whenever the screen pauses.
 */
package qsbk.app.remix.ui.music;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import qsbk.app.core.b.ApiUrls;
import qsbk.app.core.b.a.BaseResponse;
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

    /**
     * The request code MusicLibActivity checks before it forwards this screen's result.
     */
    public static final int REQUEST_MUSIC_LIST = 10002;

    private final List<Music> mItems = new ArrayList<>();
    private MusicListAdapter mAdapter;
    private MusicLib mMusicLib;
    private PageLoader mLoader;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_music_list;
    }

    @Override
    protected void initView() {
        setUp();
        // The intent must carry the list as "musicLib". Its name sets the title, and its id goes
        // into every request.
        mMusicLib = (MusicLib) getIntent().getSerializableExtra("musicLib");
        setTitle(mMusicLib.name);
        RecyclerView rv = (RecyclerView) findViewById(R.id.recyclerview);
        rv.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new MusicListAdapter(this, mItems, getIntent().getStringExtra("from"));
        rv.setAdapter(mAdapter);
        mLoader = new PageLoader(this, ApiUrls.MUSIC_LIST, 20) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = super.getParams();
                params.put("id", mMusicLib.id);
                return params;
            }

            @Override
            protected int onPage(BaseResponse result) {
                List<Music> musics = result.getListResponse("musics", new TypeToken<List<Music>>() {
                });
                mItems.addAll(musics);
                // notifySelectedMusic runs on the enlarged list, before the redraw that shows it.
                mAdapter.notifySelectedMusic();
                mAdapter.notifyDataSetChanged();
                return musics.size();
            }
        };
        mLoader.loadAtEnd(rv);
    }

    @Override
    protected void initData() {
        mLoader.load();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the adapter's playback on every pause, for example when the screen is left or
        // covered.
        mAdapter.stopMusic();
    }
}

/*
 * Shows a song's battles in a ViewPager whose adapter reads the shared mItems list. A PageLoader
 * for the song's battle URL, 5 a page, appends each page of videos to that list and refreshes the
 * adapter. The loader is built in initView, and the first page is asked for in initData. Each
 * later page is asked for when the user lands on the pager's last page.
 */
package qsbk.app.remix.ui.feed;

import android.support.v4.view.ViewPager;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import qsbk.app.core.b.ApiUrls;
import qsbk.app.core.b.a.BaseResponse;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Music;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.a.MusicBattlePagerAdapter;
import qsbk.app.remix.ui.music.PageLoader;

/**
 * The battles of a song ("music"): its videos in pairs, a page each, the next pairs loaded at the
 * last page.
 */
public class MusicBattleActivity extends BaseActivity {

    private final List<Video> mItems = new ArrayList<>();
    private MusicBattlePagerAdapter mAdapter;
    private Music mMusic;
    private PageLoader mLoader;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_music_battle;
    }

    @Override
    protected void initView() {
        setUp();
        // The intent must carry the song as "music". Its name builds the title and its id builds
        // the loader's URL below.
        mMusic = (Music) getIntent().getSerializableExtra("music");
        setTitle(getString(R.string.music_battle_title, mMusic.name));
        ViewPager pager = (ViewPager) findViewById(R.id.view_pager);
        mAdapter = new MusicBattlePagerAdapter(getSupportFragmentManager(), mItems);
        pager.setAdapter(mAdapter);
        mLoader = new PageLoader(this, String.format(ApiUrls.MUSIC_BATTLE, mMusic.id), 5) {
            @Override
            protected int onPage(BaseResponse result) {
                List<Video> feeds = result.getListResponse("feeds", new TypeToken<List<Video>>() {
                });
                // Videos are appended to the very list the adapter was built with, so
                // notifyDataSetChanged is enough to show the new pages.
                mItems.addAll(feeds);
                mAdapter.notifyDataSetChanged();
                return feeds.size();
            }
        };
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Only landing on the last page asks for more, so paging back and forth among the
                // pages already held sends no request.
                if (position == mAdapter.getCount() - 1) {
                    mLoader.load();
                }
            }
        });
    }

    @Override
    protected void initData() {
        mLoader.load();
    }
}

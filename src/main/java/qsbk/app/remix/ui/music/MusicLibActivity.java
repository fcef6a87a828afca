/*
 * Loads the whole library in one GET from initData. The answer's banners go to the adapter, and
 * its song lists go into mItems, shown in a two-column grid. onDestroy stops the adapter's
 * carousel. A song picked in MusicListActivity with RESULT_OK is passed back as this screen's own
 * result.
 */
package qsbk.app.remix.ui.music;

import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import qsbk.app.core.b.ApiUrls;
import qsbk.app.core.b.RequestManager;
import qsbk.app.core.b.ResponseCallback;
import qsbk.app.core.b.a.BaseResponse;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.remix.R;
import qsbk.app.remix.model.MusicBanner;
import qsbk.app.remix.model.MusicLib;
import qsbk.app.remix.ui.a.MusicLibAdapter;

/**
 * The music library: banners and the lists of songs ("from" is handed on; from the recording
 * screen the song chosen in a list comes back through here).
 */
public class MusicLibActivity extends BaseActivity {

    private final List<MusicLib> mItems = new ArrayList<>();
    private MusicLibAdapter mAdapter;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_music_list;
    }

    @Override
    protected void initView() {
        setUp();
        setTitle(getString(R.string.music_lib));
        RecyclerView rv = (RecyclerView) findViewById(R.id.recyclerview);
        GridLayoutManager grid = new GridLayoutManager(this, 2);
        grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Rows of view type 0 take the full width (2 spans), and every other row takes one
                // column.
                return mAdapter.getItemViewType(position) == 0 ? 2 : 1;
            }
        });
        rv.setLayoutManager(grid);
        // "from" goes to the adapter as given. The forwarding in onActivityResult only fires for
        // screens started with REQUEST_MUSIC_LIST.
        mAdapter = new MusicLibAdapter(this, mItems, getIntent().getStringExtra("from"));
        rv.setAdapter(mAdapter);
    }

    @Override
    protected void initData() {
        RequestManager.getInstance().get(ApiUrls.MUSIC_LIB, new ResponseCallback() {
            @Override
            public void onSuccess(BaseResponse result) {
                ArrayList<MusicBanner> banners = result.getListResponse("banners", new TypeToken<ArrayList<MusicBanner>>() {
                });
                List<MusicLib> libs = result.getListResponse("libs", new TypeToken<List<MusicLib>>() {
                });
                // Lists and banners are both set before a single notifyDataSetChanged redraws the
                // grid.
                mItems.addAll(libs);
                mAdapter.setBannerItems(banners);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailed(int code, String msg) {
                // On failure the server's message is shown, and the grid stays as it was.
                showSnackbar(msg);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The carousel is stopped before the base class tears the screen down.
        mAdapter.stopCarousel();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful answer to REQUEST_MUSIC_LIST is forwarded. Its Intent becomes this
        // screen's result unchanged, and the screen closes.
        if (requestCode == MusicListActivity.REQUEST_MUSIC_LIST && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }
}

/*
 * Builds the draft list from the app's cached draft videos and starts a fresh upload of the tapped
 * one. rows and videos are filled in step, so a row's position is also the index of its Video. A
 * null cache or a null feed list gives an empty list and shows the empty view.
 */
package qsbk.app.remix.ui.user;

import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.net.b.VideoList;
import qsbk.app.remix.net.upload.UploadService;

/**
 * My videos not yet published, kept on this device; the segments of one video count once. A tap on
 * one publishes it again.
 */
public class DraftActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_draft;
    }

    @Override
    protected void initView() {
        setUp();
        setTitle(getString(R.string.draft_title));
    }

    @Override
    protected void initData() {
        List<String> rows = new ArrayList<>();
        final List<Video> videos = new ArrayList<>();
        VideoList drafts = AppController.getInstance().getCachedDraftVideos();
        Video last = null;
        // An entry is skipped when it is null, has no draft, or equals (by Video.equals) the entry
        // just before it. Only neighbours are compared, so segments merge into one row only when
        // they sit next to each other in the cache.
        for (Video video : drafts != null && drafts.feeds != null ? drafts.feeds : new ArrayList<Video>()) {
            if (video != null && video.hasDraft() && !video.equals(last)) {
                // A draft with an empty caption shows a fixed placeholder text.
                rows.add(TextUtils.isEmpty(video.content) ? getString(R.string.draft_no_content) : video.content);
                videos.add(video);
            }
            // last is set for skipped entries too, so a run of three equal segments still gives
            // one row: the first is added, and the next two each match their neighbour.
            last = video;
        }
        ListView list = (ListView) findViewById(R.id.listview);
        list.setAdapter(new ArrayAdapter<>(this, R.layout.item_draft, rows));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The upload service gets only the draft's id and caption.
                UploadService.startActionUploadVideo(DraftActivity.this, videos.get(position).id, videos.get(position).content);
            }
        });
        findViewById(R.id.tv_empty).setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }
}

/*
 * initView reads the video from "article" and closes at once without one. initData then shows the
 * count and requests page 1. load fetches COUNT comments per page, one request at a time, and runs
 * again whenever the last row scrolls into view. post sends the input as a new comment, or as a
 * reply to mReplyTo, then clears the reply state and reloads from page 1. Both answers carry the
 * video's counts: setCounts copies them into mVideo and the title, and finish returns them.
 */
package qsbk.app.remix.ui.feed;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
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
import qsbk.app.core.d.KeyboardUtils;
import qsbk.app.core.d.ToastUtils;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.remix.R;
import qsbk.app.remix.a.AppUtils;
import qsbk.app.remix.a.UserManager;
import qsbk.app.remix.model.Comment;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.a.CommentAdapter;

/**
 * The comments of a video ("article"), page by page as the list reaches its end, and a bar to
 * post one (after a tap on a comment, a reply to it). Closing answers RESULT_OK with the video's
 * "commentCount" and "voteCount".
 */
public class CommentActivity extends BaseActivity {

    /**
     * The page size. A page shorter than this ends paging.
     */
    private static final int COUNT = 20;

    private Video mVideo;
    private final ArrayList<Comment> mComments = new ArrayList<>();
    private CommentAdapter mAdapter;
    private TextView mTitle;
    private EditText mInput;
    /** The comment the next post answers (a tap on its row), or null. */
    private Comment mReplyTo;
    private int mPage = 1;
    private boolean mLoading;
    private boolean mHasMore = true;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_comment;
    }

    @Override
    protected void initView() {
        setUp();
        mTitle = (TextView) findViewById(R.id.tv_title);
        mInput = (EditText) findViewById(R.id.et_comment);
        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                post();
            }
        });
        RecyclerView list = (RecyclerView) findViewById(R.id.recyclerview);
        final LinearLayoutManager lm = new LinearLayoutManager(this);
        list.setLayoutManager(lm);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                // Fires on every scroll event once the last comment is visible. load's guard stops
                // repeats while a request is pending or after the last page. With an empty list,
                // size - 1 is -1, so any scroll qualifies.
                if (lm.findLastVisibleItemPosition() >= mComments.size() - 1) {
                    load();
                }
            }
        });
        mVideo = (Video) getIntent().getSerializableExtra("article");
        // Without a video, the screen closes. finish then sets no result, and initData skips
        // loading because mVideo is null.
        if (mVideo == null) {
            finish();
            return;
        }
        // The adapter gets 0 as the author id when the video has no author.
        mAdapter = new CommentAdapter(this, mVideo.author != null ? mVideo.author.id : 0, mComments);
        mAdapter.setOnItemClickLitener(new CommentAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                mReplyTo = mComments.get(position);
                // The reply target stays set until a successful post clears it. The hint names the
                // target's author.
                mInput.setHint(getString(R.string.comment_reply_to) + mReplyTo.author.name);
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        });
        list.setAdapter(mAdapter);
    }

    @Override
    protected void initData() {
        if (mVideo != null) {
            showCount();
            load();
        }
    }

    private void showCount() {
        mTitle.setText(getString(R.string.comment_title, mVideo.comment_count));
    }

    private void load() {
        // Allows one request at a time, and none after a short page has set mHasMore to false.
        if (mLoading || !mHasMore) {
            return;
        }
        mLoading = true;
        RequestManager.getInstance().get(String.format(ApiUrls.VIDEO_COMMENTS, mVideo.id), new ResponseCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("page", String.valueOf(mPage));
                params.put("count", String.valueOf(COUNT));
                return params;
            }

            @Override
            public void onSuccess(BaseResponse res) {
                List<Comment> comments = res.getListResponse("comments", new TypeToken<List<Comment>>() {
                });
                // Page 1 replaces the list, which is how the reload after a post shows the new
                // comment. Later pages are appended as they come.
                if (mPage == 1) {
                    mComments.clear();
                }
                mComments.addAll(comments);
                // With COUNT 20, a page of 20 comments leaves paging on, and a page of 7 ends it.
                mHasMore = comments.size() >= COUNT;
                // mPage advances only on success, so a failed page is requested again on the next
                // scroll.
                mPage++;
                mAdapter.notifyDataSetChanged();
                setCounts(res);
            }

            @Override
            public void onFailed(int errCode, String msg) {
                ToastUtils.Short(msg);
            }

            @Override
            public void onFinished() {
                mLoading = false;
            }
        });
    }

    private void setCounts(BaseResponse res) {
        mVideo.comment_count = res.getSimpleDataInt("comment_count");
        mVideo.vote_count = res.getSimpleDataInt("vote_count");
        showCount();
    }

    private void post() {
        if (!UserManager.getInstance().isLogin()) {
            AppUtils.toLogin(this);
            return;
        }
        final String content = mInput.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            ToastUtils.Short(R.string.comment_empty);
            return;
        }
        RequestManager.getInstance().post(String.format(ApiUrls.COMMENT, mVideo.id), new ResponseCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("content", content);
                // Both values are 0 for a top-level comment. For a reply they are the tapped
                // comment's id and its author's id.
                params.put("ref_id", String.valueOf(mReplyTo != null ? mReplyTo.id : 0));
                params.put("reply_to", String.valueOf(mReplyTo != null ? mReplyTo.author.id : 0));
                return params;
            }

            @Override
            public void onSuccess(BaseResponse res) {
                ToastUtils.Short(R.string.comment_success);
                mInput.setText("");
                mReplyTo = null;
                mInput.setHint(R.string.comment_hint);
                KeyboardUtils.hideSoftInput(CommentActivity.this);
                setCounts(res);
                // The reset lets load pass its guard and restart from page 1, replacing the list
                // with the server's current one.
                mPage = 1;
                mHasMore = true;
                load();
            }

            @Override
            public void onFailed(int errCode, String msg) {
                ToastUtils.Short(getString(R.string.comment_fail) + ": " + msg);
            }
        }, "comment", true);
    }

    @Override
    public void finish() {
        // A result is set only when a video was read. It carries the counts from the last load or
        // post.
        if (mVideo != null) {
            Intent data = new Intent();
            data.putExtra("commentCount", mVideo.comment_count);
            data.putExtra("voteCount", mVideo.vote_count);
            setResult(RESULT_OK, data);
        }
        super.finish();
    }
}

/*
 * Lists the blocked users and unblocks them one at a time. mItems is the one list shared by the
 * adapter and by mRows, so the fetch in initData fills the same rows that a delete later removes.
 * A delete posts to the server behind a saving dialog. It removes the row only once the server has
 * answered with success, then rechecks whether the empty view should show.
 */
package qsbk.app.remix.ui.user;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import qsbk.app.core.b.ApiUrls;
import qsbk.app.core.b.RequestManager;
import qsbk.app.core.b.a.BaseResponse;
import qsbk.app.core.d.ToastUtils;
import qsbk.app.core.model.User;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.remix.R;
import qsbk.app.remix.ui.a.BlacklistAdapter;

/**
 * The users I have blocked, from the server; a row's delete button unblocks that user.
 */
public class BlacklistActivity extends BaseActivity {

    private final ArrayList<User> mItems = new ArrayList<>();
    private BlacklistAdapter mAdapter;
    /**
     * Fills mItems from the blacklist answer and toggles the empty view.
     */
    private UserRows mRows;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_blacklist;
    }

    @Override
    protected void initView() {
        setUp();
        setTitle(getString(R.string.blacklist_title));
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new BlacklistAdapter(this, mItems);
        recyclerView.setAdapter(mAdapter);
        mRows = new UserRows(mItems, mAdapter, findViewById(R.id.tv_empty));
    }

    @Override
    protected void initData() {
        RequestManager.getInstance().get(ApiUrls.BLACKLIST, mRows);
    }

    public void deleteUserFormBlacklist(final User user) {
        // The URL carries the user's id, and the body names the user's origin and origin id.
        RequestManager.getInstance().post(String.format(ApiUrls.BLACKLIST_DELETE, user.id), new SavingCallback(this, R.string.blacklist_delete_processing) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("f_source", user.getOrigin() + "");
                params.put("f_uid", user.getOriginId() + "");
                return params;
            }

            @Override
            public void onSuccess(BaseResponse response) {
                // The position is looked up when the answer arrives, so it matches the list as it
                // is then. A result of -1 means the user is no longer in the list, and nothing is
                // removed.
                int position = mItems.indexOf(user);
                if (position >= 0) {
                    mItems.remove(position);
                    mAdapter.notifyItemRemoved(position);
                }
                // This runs even when nothing was removed, so the empty view follows the list's
                // current size.
                mRows.showEmpty();
                ToastUtils.Short(R.string.blacklist_delete_success);
            }
        });
    }
}

/*
 * Fills a shared user list from the "data" list of a server answer and shows the empty view when
 * that list ends up empty. A failure toasts the server's message and leaves the rows as they were.
 */
package qsbk.app.remix.ui.user;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import qsbk.app.core.b.ResponseCallback;
import qsbk.app.core.b.a.BaseResponse;
import qsbk.app.core.d.ToastUtils;
import qsbk.app.core.model.User;

/**
 * Shows the users of an answer's "data" in a list, or the list's empty view when there are none.
 */
class UserRows extends ResponseCallback {

    private final List<User> mItems;
    private final RecyclerView.Adapter<?> mAdapter;
    private final View mEmpty;

    UserRows(List<User> items, RecyclerView.Adapter<?> adapter, View empty) {
        mItems = items;
        mAdapter = adapter;
        mEmpty = empty;
    }

    @Override
    public void onSuccess(BaseResponse response) {
        List<User> users = response.getListResponse("data", new TypeToken<List<User>>() {
        });
        // Clears before adding, so every answer replaces the rows. A missing "data" list leaves
        // the list empty.
        mItems.clear();
        if (users != null) {
            mItems.addAll(users);
        }
        mAdapter.notifyDataSetChanged();
        showEmpty();
    }

    @Override
    public void onFailed(int code, String msg) {
        ToastUtils.Short(msg);
    }

    /**
     * Package-visible so that callers who remove rows themselves can refresh the empty view.
     */
    void showEmpty() {
        mEmpty.setVisibility(mItems.isEmpty() ? View.VISIBLE : View.GONE);
    }
}

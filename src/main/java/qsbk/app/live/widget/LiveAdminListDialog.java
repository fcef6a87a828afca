/*
 * Shows a room's admins in a list, fetched from the server each time the dialog opens. mItems is
 * handed to the adapter and then filled in place, so the adapter sees every reload. refreshTitle
 * and refreshEmptyView are public, and the adapter is given the dialog itself.
 */
package qsbk.app.live.widget;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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
import qsbk.app.live.R;
import qsbk.app.live.adapter.LiveAdminAdapter;
import qsbk.app.live.model.LiveAdmin;

/**
 * The admins of a live room, read from the server, each with a button that removes the admin
 * (LiveAdminAdapter).
 */
public class LiveAdminListDialog extends Dialog {

    /**
     * The same list object is shared with the adapter; it is cleared and refilled, never replaced.
     */
    private final List<LiveAdmin> mItems = new ArrayList<>();
    private final LiveAdminAdapter mAdapter;
    private final TextView mTitle;
    private final View mEmpty;
    private final long mRoomId;

    public LiveAdminListDialog(Activity activity, long roomId) {
        super(activity, R.style.SimpleDialog);
        mRoomId = roomId;
        setContentView(R.layout.live_admin_list_dialog);
        mTitle = (TextView) findViewById(R.id.tv_admin_title);
        mEmpty = findViewById(R.id.tv_admin_empty);
        RecyclerView list = (RecyclerView) findViewById(R.id.recyclerview);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // The adapter gets the dialog, the activity, the shared list and the room id.
        mAdapter = new LiveAdminAdapter(this, activity, mItems, roomId);
        list.setAdapter(mAdapter);
        // The title shows a count of 0 until the first load returns.
        refreshTitle();
    }

    @Override
    public void show() {
        // The dialog shows first and is filled when the reply arrives.
        super.show();
        RequestManager.getInstance().get(ApiUrls.LIVE_ADMIN_LIST, new ResponseCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The room id is sent as a decimal string.
                params.put("rid", Long.toString(mRoomId));
                return params;
            }

            @Override
            public void onSuccess(BaseResponse response) {
                // The reply's "admins" array is parsed into LiveAdmin objects.
                List<LiveAdmin> admins = response.getListResponse("admins", new TypeToken<List<LiveAdmin>>() {
                });
                // The list is refilled rather than replaced, because the adapter holds this same
                // list.
                mItems.clear();
                mItems.addAll(admins);
                mAdapter.notifyDataSetChanged();
                // The title and the empty hint follow the new size, e.g. 0 admins shows the empty
                // view.
                refreshTitle();
                refreshEmptyView();
            }
        });
    }

    public void refreshTitle() {
        // The admin count is the argument of the admin_list_title format string.
        mTitle.setText(getContext().getString(R.string.admin_list_title, mItems.size()));
    }

    public void refreshEmptyView() {
        mEmpty.setVisibility(mItems.isEmpty() ? View.VISIBLE : View.GONE);
    }
}

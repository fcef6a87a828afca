package qsbk.app.remix.ui.user;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.b.a.a;
import qsbk.app.core.b.a_2;
import qsbk.app.core.b.b_2;
import qsbk.app.core.b.d;
import qsbk.app.core.d.s;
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
    private View mEmpty;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_blacklist;
    }

    @Override
    protected void initView() {
        setUp();
        setTitle(getString(R.string.blacklist_title));
        mEmpty = findViewById(R.id.tv_empty);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new BlacklistAdapter(this, mItems);
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void initData() {
        b_2.getInstance().get(d.BLACKLIST, new a_2() {
            @Override
            public void onSuccess(a response) {
                List<User> users = response.getListResponse("data", new TypeToken<List<User>>() {
                });
                mItems.clear();
                if (users != null) {
                    mItems.addAll(users);
                }
                mAdapter.notifyDataSetChanged();
                showEmpty();
            }

            @Override
            public void onFailed(int code, String msg) {
                s.Short(msg);
            }
        });
    }

    private void showEmpty() {
        mEmpty.setVisibility(mItems.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public void deleteUserFormBlacklist(final User user) {
        b_2.getInstance().post(String.format(d.BLACKLIST_DELETE, user.id), new a_2() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("f_source", user.getOrigin() + "");
                params.put("f_uid", user.getOriginId() + "");
                return params;
            }

            @Override
            public void onPreExecute() {
                showSavingDialog(R.string.blacklist_delete_processing);
            }

            @Override
            public void onSuccess(a response) {
                int position = mItems.indexOf(user);
                if (position >= 0) {
                    mItems.remove(position);
                    mAdapter.notifyItemRemoved(position);
                }
                showEmpty();
                s.Short(R.string.blacklist_delete_success);
            }

            @Override
            public void onFailed(int code, String msg) {
                s.Short(msg);
            }

            @Override
            public void onFinished() {
                hideSavingDialog();
            }
        });
    }
}

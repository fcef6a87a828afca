/*
 * Searches for users by a typed key and lists the matches. Nothing loads when the screen opens.
 * Each tap on search sends the trimmed key as the "key" param through a new UserRows, which
 * replaces the rows in mItems and toggles the empty view.
 */
package qsbk.app.remix.ui.user;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import qsbk.app.core.b.ApiUrls;
import qsbk.app.core.b.RequestManager;
import qsbk.app.core.model.User;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.remix.R;
import qsbk.app.remix.ui.a.SearchUserAdapter;

/**
 * Finds users by name or nick id on the server; a found user's row opens the user's page.
 */
public class SearchUserActivity extends BaseActivity {

    private final ArrayList<User> mItems = new ArrayList<>();
    private SearchUserAdapter mAdapter;
    private EditText etSearch;
    private View mEmpty;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_search_user;
    }

    @Override
    protected void initView() {
        setUp();
        setTitle(getString(R.string.personal_search));
        etSearch = (EditText) findViewById(R.id.et_search);
        mEmpty = findViewById(R.id.tv_empty);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new SearchUserAdapter(this, mItems);
        recyclerView.setAdapter(mAdapter);
        findViewById(R.id.tv_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
    }

    @Override
    protected void initData() {
    }

    private void search() {
        // final so the anonymous callback can read it in getParams.
        final String key = etSearch.getText().toString().trim();
        // A blank or all-space key sends no request and leaves the last results on screen.
        if (key.isEmpty()) {
            return;
        }
        // A new callback is made for each search but shares the same list, adapter and empty view,
        // so each answer replaces the previous results.
        RequestManager.getInstance().get(ApiUrls.USER_SEARCH, new UserRows(mItems, mAdapter, mEmpty) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("key", key);
                return params;
            }
        });
    }
}

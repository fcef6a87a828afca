package qsbk.app.pay.ui;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.b.a.a;
import qsbk.app.core.b.a_2;
import qsbk.app.core.b.b_2;
import qsbk.app.core.b.d;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.pay.R;
import qsbk.app.pay.a.WithdrawRecordAdapter;

/**
 * The user's withdrawals of income with their states, under the total withdrawn; pages as the
 * list reaches its end.
 */
public class WithdrawActivity extends BaseActivity {

    private static final int COUNT = 20;

    private final ArrayList<qsbk.app.pay.b.a> mItems = new ArrayList<>();
    private WithdrawRecordAdapter mAdapter;
    private int mPage = 1;
    private boolean mLoading;
    private boolean mHasMore = true;

    @Override
    protected int getLayoutId() {
        return R.layout.pay_withdraw_activity;
    }

    @Override
    protected void initView() {
        setUp();
        setTitle(getString(R.string.pay_withdraw_title));
        RecyclerView list = (RecyclerView) findViewById(R.id.recyclerview);
        list.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new WithdrawRecordAdapter(mItems, "0", this);
        list.setAdapter(mAdapter);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0 && !recyclerView.canScrollVertically(1)) {
                    load();
                }
            }
        });
    }

    @Override
    protected void initData() {
        load();
    }

    private void load() {
        if (mLoading || !mHasMore) {
            return;
        }
        mLoading = true;
        b_2.getInstance().get(d.WITHDRAW_RECORDS, new a_2() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("page", Integer.toString(mPage));
                params.put("count", Integer.toString(COUNT));
                return params;
            }

            @Override
            public void onSuccess(a response) {
                List<qsbk.app.pay.b.a> page = response.getListResponse("records", new TypeToken<List<qsbk.app.pay.b.a>>() {
                });
                mItems.addAll(page);
                mHasMore = page.size() == COUNT;
                mPage++;
                mAdapter.setTotal(response.getSimpleDataStr("total"));
            }

            @Override
            public void onFinished() {
                mLoading = false;
            }
        });
    }
}

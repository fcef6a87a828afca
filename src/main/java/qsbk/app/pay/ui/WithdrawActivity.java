/*
 * Lists the user's withdrawal records in a RecyclerView, loading them page by page from the
 * withdraw-records API through a PageLoader. initView wires up the adapter and the loader, and
 * initData starts the first load. Each page the loader gets is appended to mItems, the list the
 * adapter shares, and the page's "total" replaces the total withdrawn that the adapter shows.
 */
package qsbk.app.pay.ui;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import qsbk.app.core.b.ApiUrls;
import qsbk.app.core.b.a.BaseResponse;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.pay.R;
import qsbk.app.pay.a.WithdrawRecordAdapter;
import qsbk.app.pay.b.WithdrawRecord;
import qsbk.app.remix.ui.music.PageLoader;

/**
 * The user's withdrawals of income with their states, under the total withdrawn; pages as the
 * list reaches its end.
 */
public class WithdrawActivity extends BaseActivity {

    private final ArrayList<WithdrawRecord> mItems = new ArrayList<>();
    private WithdrawRecordAdapter mAdapter;
    private PageLoader mLoader;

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
        // The adapter reads mItems itself, so appending to it in onPage is what fills the list;
        // "0" is the total shown until a page arrives.
        mAdapter = new WithdrawRecordAdapter(mItems, "0", this);
        list.setAdapter(mAdapter);
        mLoader = new PageLoader(this, ApiUrls.WITHDRAW_RECORDS, 20) {
            @Override
            protected int onPage(BaseResponse result) {
                List<WithdrawRecord> page = result.getListResponse("records", new TypeToken<List<WithdrawRecord>>() {
                });
                mItems.addAll(page);
                mAdapter.setTotal(result.getSimpleDataStr("total"));
                return page.size();
            }
        };
        mLoader.loadAtEnd(list);
    }

    @Override
    protected void initData() {
        mLoader.load();
    }
}

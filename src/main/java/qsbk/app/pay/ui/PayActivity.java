/*
 * Lists top-up items from a string array and passes the tapped one to Billing.pay. A paid result
 * sets RESULT_OK and reloads the balance from the server; an unpaid one shows a toast. The balance
 * is kept in the shared UserInfoProvider, which showBalance reads, so the screen shows the cached
 * value at once and the server value once the request returns.
 */
package qsbk.app.pay.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import qsbk.app.core.b.ApiUrls;
import qsbk.app.core.b.RequestManager;
import qsbk.app.core.b.ResponseCallback;
import qsbk.app.core.b.a.BaseResponse;
import qsbk.app.core.c.UserInfoProvider;
import qsbk.app.core.d.CoreUtils;
import qsbk.app.core.d.ToastUtils;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.pay.R;
import stub.billing.Billing;

/**
 * Top-up: buys diamonds through the billing service; a paid purchase ends with RESULT_OK and the
 * balance read again from the server.
 */
public class PayActivity extends BaseActivity {

    private TextView mBalance;

    @Override
    protected int getLayoutId() {
        return R.layout.pay_activity;
    }

    @Override
    protected void initView() {
        setUp();
        setTitle(getString(R.string.pay_title));
        mBalance = (TextView) findViewById(R.id.tv_balance);
        // The item strings themselves are both the list labels and what billing is asked to pay
        // for.
        final String[] items = getResources().getStringArray(R.array.pay_items);
        ListView list = (ListView) findViewById(R.id.listview);
        list.setAdapter(new ArrayAdapter<>(this, R.layout.pay_item, items));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped item's text goes to billing unchanged.
                Billing.pay(PayActivity.this, items[position], new Billing.Callback() {
                    @Override
                    public void onResult(boolean paid) {
                        if (paid) {
                            // Set on every paid purchase; more purchases leave it at RESULT_OK.
                            setResult(RESULT_OK);
                            loadBalance();
                        } else {
                            ToastUtils.Short(R.string.pay_unpaid);
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void initData() {
        // The cached balance shows at once, and the server's value follows.
        showBalance();
        loadBalance();
    }

    private void loadBalance() {
        RequestManager.getInstance().get(ApiUrls.GET_BALANCE, new ResponseCallback() {
            @Override
            public void onSuccess(BaseResponse response) {
                // Stored in the provider first, because showBalance reads the balance back from
                // there; GiftBox reads the same provider.
                provider().setBalance(response.getSimpleDataLong("coin"));
                showBalance();
            }
        });
    }

    private void showBalance() {
        mBalance.setText(getString(R.string.live_balance, provider().getBalance()));
    }

    /**
     * The provider is looked up from CoreUtils on each call.
     */
    private static UserInfoProvider provider() {
        return CoreUtils.getInstance().getUserInfoProvider();
    }
}

/*
 * Drives the "me" tab's diamond and income rows through Robolectric against the TestServer rule.
 * main() signs in user 1 and blocks until the balance read from the server shows 520, so every
 * test starts from a loaded screen. Each test then taps a row, takes the screen it started with
 * next(), and checks what it shows. The top-up test also checks the server store and the result
 * handed back by back(). The withdrawal test checks each record's text and colour.
 */
package qsbk.app.remix.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;
import static qsbk.app.remix.user.Screens.*;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import qsbk.app.pay.ui.PayActivity;
import qsbk.app.pay.ui.WithdrawActivity;
import qsbk.app.remix.R;
import qsbk.app.remix.TestServer;
import qsbk.app.remix.ui.MainActivity;

/** The "me" tab's diamonds (top-up) and income (withdrawals) rows. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {

    @Rule
    public TestServer server = new TestServer();

    MainActivity main() {
        server.loginAs(1);
        MainActivity main = meTab();
        // Taps made before this would meet the screen with its balance not yet filled in.
        TestServer.await(() -> "520".equals(text(main, R.id.tv_diamond_count)));
        return main;
    }

    @Test
    public void topUpAnswersUnpaidAndTheBalanceStays() {
        MainActivity main = main();
        tap(main, R.id.rl_diamond);
        PayActivity pay = next(main, PayActivity.class);
        assertEquals("余额：520钻", text(pay, R.id.tv_balance));
        ListView items = (ListView) pay.findViewById(R.id.listview);
        assertEquals("60钻 ¥6", items.getAdapter().getItem(0));
        shadowOf(items).performItemClick(0);
        idle();
        assertEquals("支付未完成，余额没有变化", ShadowToast.getTextOfLatestToast());
        // The coin kept in the server's store is checked as well as the screen, so a top-up that
        // only looks unchanged on screen would still fail here.
        assertEquals(520, server.server.store.user(1).get("coin").getAsLong());
        assertEquals("余额：520钻", text(pay, R.id.tv_balance));
        // A result other than RESULT_OK is what back() hands to main, so main has no reason to
        // reload a new balance.
        assertNotEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        back(pay, main);
        assertEquals("520", text(main, R.id.tv_diamond_count));
    }

    @Test
    public void withdrawalsListWithTheirStates() {
        MainActivity main = main();
        tap(main, R.id.rl_gift_card);
        WithdrawActivity withdraw = next(main, WithdrawActivity.class);
        RecyclerView list = (RecyclerView) withdraw.findViewById(R.id.recyclerview);
        // The test waits for both counts, because the adapter can hold five items before any child
        // is laid out, and getChildAt below needs laid-out children.
        TestServer.await(() -> list.getAdapter().getItemCount() == 5 && list.getChildCount() == 5);
        assertEquals("150元", text(list.getChildAt(0).findViewById(R.id.tv_total)));
        // The third record is four days old (4 × 86400000 ms) and is expected to show as
        // month-day. The label is computed from the device clock so the expectation holds on any
        // date.
        String fourDaysAgo = new SimpleDateFormat("MM-dd").format(new Date(System.currentTimeMillis() - 4 * 86400000L));
        String[][] rows = {{"今天", "50元", "已到账"}, {"昨天", "20元", "审核中"}, {fourDaysAgo, "30元", "提现失败"}};
        int[] colors = {R.color.pay_withdraw_success, R.color.pay_withdraw_pending, R.color.pay_withdraw_fail};
        for (int i = 0; i < rows.length; i++) {
            // The offset of 1 skips child 0, which holds the total checked above.
            View row = list.getChildAt(i + 1);
            assertEquals(rows[i][0], text(row.findViewById(R.id.tv_day)));
            assertEquals(rows[i][1], text(row.findViewById(R.id.tv_money)));
            TextView result = (TextView) row.findViewById(R.id.tv_result);
            assertEquals(rows[i][2], result.getText().toString());
            // Both sides are resolved colour ints, so the colour resource for each state must
            // match exactly.
            assertEquals(withdraw.getResources().getColor(colors[i]), result.getCurrentTextColor());
        }
    }
}

/*
 * Checks the me tab's login state and counts against the TestServer rule. One test logs in through
 * the login screen opened from the tab and logs out through AppUtils. Another reads counts that
 * refresh on a tab tap after the server's store changes. Two more end the session, one by a token
 * the server rejects and one by a forced logout from the user info provider.
 */
package qsbk.app.remix.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static qsbk.app.remix.user.Screens.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import qsbk.app.core.d.CoreUtils;
import qsbk.app.remix.R;
import qsbk.app.remix.TestServer;
import qsbk.app.remix.a.AppUtils;
import qsbk.app.remix.a.UserManager;
import qsbk.app.remix.ui.DialogToLoginActivity;
import qsbk.app.remix.ui.MainActivity;
import qsbk.app.remix.ui.login.LoginActivity;

/** The "me" tab: login and logout, my counts, balance, income and level. */
@RunWith(RobolectricTestRunner.class)
public class MeTabTest {

    @Rule
    public TestServer server = new TestServer();

    /**
     * Fills the name and password fields and taps login on the same screen, so one screen can be
     * tried more than once.
     */
    static void login(LoginActivity login, String name, String password) {
        ((EditText) login.findViewById(R.id.et_name)).setText(name);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        tap(login, R.id.btn_login);
    }

    @Test
    public void logInFromTheTabThenLogOut() {
        MainActivity main = meTab();
        assertEquals("未登录", text(main, R.id.tv_username));
        assertEquals(View.GONE, main.findViewById(R.id.ll_nav).getVisibility());

        tap(main, R.id.rl_username);
        LoginActivity login = next(main, LoginActivity.class);
        // A wrong password shows the error toast and leaves the user logged out, and the same
        // screen is reused for the right password.
        login(login, "小鹿", "wrong");
        TestServer.await(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(UserManager.getInstance().isLogin());

        login(login, "小鹿", "123456");
        TestServer.await(login::isFinishing);
        // A successful login finishes the screen with RESULT_OK and stores the user, whose
        // origin_id is 1001.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(UserManager.getInstance().isLogin());
        assertEquals(1001, UserManager.getInstance().getUser().origin_id);

        // The tab shows the name only after it resumes.
        resume(main);
        TestServer.await(() -> "小鹿".equals(text(main, R.id.tv_username)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_nav).getVisibility());

        AppUtils.doLogout();
        resume(main);
        assertEquals("未登录", text(main, R.id.tv_username));
        // Once logged out, the level row leads to the login screen.
        tap(main, R.id.rl_exp);
        next(main, LoginActivity.class);
    }

    @Test
    public void showsMyCountsBalanceIncomeAndLevelAndRefreshesOnTabTap() {
        server.loginAs(1);
        MainActivity main = meTab();
        TestServer.await(() -> "Lv.4".equals(text(main, R.id.tv_exp_count)) && "520".equals(text(main, R.id.tv_diamond_count))
                && "12.5".equals(text(main, R.id.tv_gift_card_count)) && "3".equals(text(main, R.id.tv_fans)));
        assertEquals("2", text(main, R.id.tv_video));
        assertEquals("2", text(main, R.id.tv_follow));

        // another user follows me and my balance changes on the server
        server.server.store.follows.get(6L).add(1L);
        // The new follower and the coin change exist only in the server store. Tapping the tab
        // reloads, so the fans count reads 4 and diamonds read 600.
        server.server.store.user(1).addProperty("coin", 600);
        tapTab(main, "我");
        TestServer.await(() -> "4".equals(text(main, R.id.tv_fans)) && "600".equals(text(main, R.id.tv_diamond_count)));
    }

    @Test
    public void anErrMinus20ResetsTheUser() {
        server.loginAs(1);
        // The server does not know this token, so the tab falls back to the logged-out view with
        // the nav row hidden.
        UserManager.getInstance().setToken("ended");
        MainActivity main = meTab();
        TestServer.await(() -> "未登录".equals(text(main, R.id.tv_username)));
        assertEquals(View.GONE, main.findViewById(R.id.ll_nav).getVisibility());
    }

    @Test
    public void aForcedLogoutTellsWhyAndOffersToLogIn() {
        server.loginAs(1);
        MainActivity main = meTab();
        // Called directly, onLogout logs out at once and starts the login-offer dialog with the
        // given reason. Confirming leads to login and finishes the dialog.
        CoreUtils.getInstance().getUserInfoProvider().onLogout("登录已失效，请重新登录");
        assertFalse(UserManager.getInstance().isLogin());
        Intent offer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        DialogToLoginActivity dialog = start(DialogToLoginActivity.class, offer);
        assertEquals("登录已失效，请重新登录", confirm());
        next(dialog, LoginActivity.class);
        assertTrue(dialog.isFinishing());
    }
}

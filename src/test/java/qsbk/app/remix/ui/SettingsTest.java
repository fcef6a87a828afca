/*
 * Opens SettingActivity the way MainActivity's request 1002 does and exercises its rows: cache
 * size and clearing, the traffic-saving switch, the update check, logout, the blacklist, the
 * welcome pages, rating, live rules, the version line and the hidden config screen. A TestServer
 * rule gives each test a running server that the app's server_url points at, and loginAs signs in
 * where a row needs a user. Most checks read a started Intent, a toast, a dialog or a
 * PreferenceManager value, with waitFor letting posted and delayed work finish first. ShareTest
 * reuses next and waitFor.
 */
package qsbk.app.remix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import qsbk.app.core.b.RequestManager;
import qsbk.app.core.d.PreferenceManager;
import qsbk.app.core.web.ui.WebActivity;
import qsbk.app.core.widget.SwitchButton;
import qsbk.app.remix.R;
import qsbk.app.remix.a.UserManager;
import qsbk.app.remix.net.upload.UploadListenerHelper;
import qsbk.app.remix.net.upload.UploadTask;
import qsbk.app.remix.TestServer;
import qsbk.app.remix.a.AppUtils;
import qsbk.app.remix.a.RemixPaths;
import qsbk.app.remix.ui.education.InitEducationActivity;
import qsbk.app.remix.ui.user.BlacklistActivity;

/** Settings, opened from the main screen as the "me" tab does, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Starts a server before each test and stops it after, so issued tokens and changes to the
     * seeded release do not carry from one test to the next.
     */
    @Rule
    public TestServer server = new TestServer();

    /**
     * Unlike TestServer.await, each pass also moves the main looper's clock on by 20 ms, so
     * delayed posts run as well as the server's answers. It fails after 10 s of real time.
     */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The intent is read twice: as a for-result start, to check request code 1002, and as a plain
     * start, to check that it names SettingActivity. The settings screen is then built from that
     * same intent.
     */
    static SettingActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppUtils.toSystemSetting(main, 1002);
        org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1002, next.requestCode);
        next(main, SettingActivity.class);
        return Robolectric.buildActivity(SettingActivity.class, next.intent).setup().get();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /**
     * Pops the next intent the activity started and fails unless it targets screen, returning it
     * so callers can read its extras.
     */
    static Intent next(Activity a, Class<?> screen) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void cacheSizeIsShownAndCleared() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // no free space under Robolectric: the cache root is inside the app's cache dir, counted once
        File big = new File(RemixPaths.getCacheRoot(), "video/v1.mp4");
        big.getParentFile().mkdirs();
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            // 3 << 20 is 3,145,728 bytes (3 MiB), which the row shows as "3.00 M".
            f.setLength(3 << 20);
        }
        SettingActivity s = open();
        waitFor(() -> text(s, R.id.tv_cache).endsWith(" M"));
        assertEquals("3.00 M", text(s, R.id.tv_cache));

        s.findViewById(R.id.tv_clear_cache).performClick();
        // The row reads "0 M" straight after the click, but the toast and the file's removal come
        // later, hence the wait before big is checked.
        assertEquals("0 M", text(s, R.id.tv_cache));
        waitFor(() -> s.getString(R.string.setting_clear_cache_success).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(big.exists());
    }

    @Test
    public void trafficSavingSwitchIsKept() {
        SettingActivity s = open();
        SwitchButton sw = (SwitchButton) s.findViewById(R.id.iv_save_traffic_mode);
        // With nothing stored the switch starts on. Each click flips the save_traffic_mode
        // preference and toasts the mode now in force, and a newly opened screen reads the stored
        // value.
        assertTrue(sw.isChecked());
        sw.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(s.getString(R.string.setting_autoplay), ShadowToast.getTextOfLatestToast());
        assertFalse(PreferenceManager.instance().getBoolean("save_traffic_mode", true));

        SettingActivity again = open();
        sw = (SwitchButton) again.findViewById(R.id.iv_save_traffic_mode);
        assertFalse(sw.isChecked());
        sw.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(s.getString(R.string.setting_saving_mode_hint), ShadowToast.getTextOfLatestToast());
        assertTrue(PreferenceManager.instance().getBoolean("save_traffic_mode", false));
    }

    @Test
    public void updateCheckOffersANewerVersionOrSaysUpToDate() {
        SettingActivity s = open();
        assertTrue(s.findViewById(R.id.rl_check_update).isShown());
        s.findViewById(R.id.tv_check_update).performClick();
        // The seeded release is newer than build 1, so the check shows a dialog naming version 1.1
        // and sets the update flag; its positive button opens an ACTION_VIEW of the server's apk
        // download.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(text(dialog, R.id.dialog_title).contains("1.1"));
        assertTrue(PreferenceManager.instance().getBoolean("update", false));
        dialog.findViewById(R.id.dialog_positive).performClick();
        Intent download = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(server.server.url() + "/download/remix-1.1.apk", download.getDataString());

        // Setting the seeded release's version_code to 1, the same build the version line shows,
        // makes the next check answer up to date and clear the update flag.
        server.server.store.seed.getAsJsonObject("release").addProperty("version_code", 1);
        s.findViewById(R.id.tv_check_update).performClick();
        waitFor(() -> s.getString(R.string.update_latest).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(PreferenceManager.instance().getBoolean("update", true));
    }

    /** The logout dialog (a DialogFragment) shown after a tap on tv_logout. */
    static Dialog logoutDialog(SettingActivity s) {
        s.findViewById(R.id.tv_logout).performClick();
        // The DialogFragment is added by a posted transaction, so the looper must run before the
        // fragment tagged "dialog" can be found.
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) s.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
    }

    @Test
    public void logoutWithAndWithoutAnUploadRunning() {
        server.loginAs(1);
        String token = UserManager.getInstance().getToken();
        SettingActivity s = open();
        assertEquals(s.getString(R.string.setting_logout), text(s, R.id.tv_logout));

        // A queued upload changes both the dialog's hint and its confirm label, and cancelling
        // keeps the user signed in.
        UploadListenerHelper.getInstance().addTaskToQueue(new UploadTask(104, "第一次拍视频"));
        Dialog dialog = logoutDialog(s);
        assertEquals(s.getString(R.string.setting_logout_hint_with_video_uploading), text(dialog, R.id.dialog_title));
        assertEquals(s.getString(R.string.setting_logout_confirm), text(dialog, R.id.dialog_positive));
        dialog.findViewById(R.id.dialog_negative).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppUtils.isLogin());

        // With the queue empty again the plain hint shows. Confirming finishes settings with
        // RESULT_OK, signs out and drops the token on the server, and a fresh settings screen then
        // offers to log in.
        UploadListenerHelper.getInstance().removeUploadingQueue();
        dialog = logoutDialog(s);
        assertEquals(s.getString(R.string.setting_logout_hint), text(dialog, R.id.dialog_title));
        assertEquals(s.getString(R.string.setting_confirm), text(dialog, R.id.dialog_positive));
        dialog.findViewById(R.id.dialog_positive).performClick();
        waitFor(s::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        assertFalse(AppUtils.isLogin());
        assertFalse(server.server.store.tokens.containsKey(token));

        assertEquals(s.getString(R.string.setting_login_now), text(open(), R.id.tv_logout));
    }

    @Test
    public void blacklistOpensOnlyWhenLoggedIn() {
        SettingActivity s = open();
        // The same screen is clicked twice, so login state is read at click time: first the login
        // screen starts, then after loginAs the blacklist.
        s.findViewById(R.id.tv_blacklist).performClick();
        next(s, qsbk.app.remix.ui.login.LoginActivity.class);

        server.loginAs(1);
        s.findViewById(R.id.tv_blacklist).performClick();
        next(s, BlacklistActivity.class);
    }

    @Test
    public void welcomePagesPlayAgainAndCloseBackToSettings() {
        SettingActivity s = open();
        s.findViewById(R.id.tv_welcome_page).performClick();
        Intent intent = next(s, InitEducationActivity.class);
        // Opened from settings, the from extra is "setting". Each click shows the next page of
        // education_pages in order, and the click on the last page closes the screen without
        // starting another.
        assertEquals("setting", intent.getStringExtra("from"));
        InitEducationActivity edu = Robolectric.buildActivity(InitEducationActivity.class, intent).setup().get();
        String[] pages = edu.getResources().getStringArray(R.array.education_pages);
        Button button = (Button) edu.findViewById(R.id.btn_next);
        for (String page : pages) {
            assertEquals(page, text(edu, R.id.tv_page));
            assertFalse(edu.isFinishing());
            button.performClick();
        }
        assertTrue(edu.isFinishing());
        assertNull(shadowOf(edu).getNextStartedActivity());
    }

    @Test
    public void rateOpensTheMarket() {
        SettingActivity s = open();
        s.findViewById(R.id.tv_grade).performClick();
        // The click stores 100 under openTimes before the rating dialog shows; its positive button
        // opens the market details page for the app's package.
        assertEquals(100, PreferenceManager.instance().getInt("openTimes", 0));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(s.getString(R.string.grade_hint), text(dialog, R.id.dialog_title));
        dialog.findViewById(R.id.dialog_positive).performClick();
        assertEquals("market://details?id=qsbk.app.remix", shadowOf(s).getNextStartedActivity().getDataString());
    }

    @Test
    public void liveRulesOpenInTheWebPage() {
        SettingActivity s = open();
        s.findViewById(R.id.tv_live_specification).performClick();
        Intent intent = next(s, WebActivity.class);
        // The rules link is the current server URL plus a fixed page path, so it follows the
        // server_url setting.
        assertEquals(server.server.url() + "/web/page/live_rules", intent.getStringExtra("link"));
        assertEquals(s.getString(R.string.live_specification), intent.getStringExtra("title"));
    }

    @Test
    public void versionLineIsShownAndCopied() {
        server.loginAs(1);
        SettingActivity s = open();
        String version = text(s, R.id.tv_version);
        // The version line starts with setting_version filled with the version name and build, and
        // its ending is checked exactly as it stands. A long click copies the whole line to the
        // clipboard.
        assertTrue(version, version.startsWith(s.getString(R.string.setting_version, "1.0(Build 1)\n")));
        assertTrue(version, version.endsWith("_1_H_dev"));
        s.findViewById(R.id.tv_version).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) s.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(version, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void tenTapsOnTheIconOpenTheHiddenSettings() {
        SettingActivity s = open();
        // Nine taps start nothing; the tenth opens RemixConfigActivity, whose field holds the
        // current server URL. Saving a new URL sets RequestManager's server URL, stores
        // change_music as false and closes the config screen.
        for (int i = 0; i < 9; i++) {
            s.findViewById(R.id.icon).performClick();
        }
        assertNull(shadowOf(s).getNextStartedActivity());
        s.findViewById(R.id.icon).performClick();
        Intent intent = next(s, RemixConfigActivity.class);

        RemixConfigActivity config = Robolectric.buildActivity(RemixConfigActivity.class, intent).setup().get();
        EditText url = (EditText) config.findViewById(R.id.et_server_url);
        assertEquals(server.server.url(), url.getText().toString());
        url.setText("http://stage.host-a.example");
        config.findViewById(R.id.btn_save).performClick();
        assertEquals("http://stage.host-a.example", RequestManager.getServerUrl());
        assertFalse(PreferenceManager.instance().getBoolean("change_music", true));
        assertTrue(config.isFinishing());
    }
}

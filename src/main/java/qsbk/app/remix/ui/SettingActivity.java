/*
 * Runs the settings screen: it wires a click handler for each row, totals the cache size on a
 * worker thread and posts it to the UI through mHandler, and keeps the save-traffic switch in step
 * with its preference. Logout asks for confirmation, calls the server and then clears the local
 * login. Clear-cache deletes the cache directories on a worker thread. Ten quick taps on the icon
 * open a hidden config screen. initData writes to views that initView looks up, so initView must
 * run first.
 */
package qsbk.app.remix.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.r0adkll.slidr.Slidr;

import java.io.File;

import qsbk.app.core.b.ApiUrls;
import qsbk.app.core.b.RequestManager;
import qsbk.app.core.b.ResponseCallback;
import qsbk.app.core.d.CoreUtils;
import qsbk.app.core.d.DeviceUtils;
import qsbk.app.core.d.FileUtils;
import qsbk.app.core.d.Logger;
import qsbk.app.core.d.PreferenceManager;
import qsbk.app.core.d.StorageUtils;
import qsbk.app.core.d.ToastUtils;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.widget.DialogFragment;
import qsbk.app.core.widget.SimpleDialog;
import qsbk.app.core.widget.SwitchButton;
import qsbk.app.remix.R;
import qsbk.app.remix.a.AppUtils;
import qsbk.app.remix.a.RemixPaths;
import qsbk.app.remix.a.UserManager;
import qsbk.app.remix.ui.education.InitEducationActivity;
import qsbk.app.remix.ui.user.BlacklistActivity;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = SettingActivity.class.getSimpleName();

    private ImageView iv_new_update;
    private ImageView ivIcon;

    private TextView mCheckUpdate;
    private TextView mSaveTrafficMode;
    private TextView mClearCache;
    private TextView mLogout;
    private TextView tvClearCache;
    private SwitchButton swbSaveTrafficMode;
    private TextView tvVersion;
    private TextView tvLiveSpecification;
    private TextView tvBlacklist;
    private TextView tvWelcomePage;
    private TextView tvGrade;
    private FrameLayout fl_save_traffic;

    /**
     * Running byte total that caculateSize adds into; it is never reset, so each call adds to what
     * earlier calls counted.
     */
    private long size = 0;
    /**
     * Tap-counter state for the hidden config shortcut; all three fields are read and written only
     * in onClick.
     */
    private int iconClickTimes = 0;
    private long iconLastClickTime = 0;
    private long iconStartClickTime = 0;


    private void doCheckUpdate() {
        AppUtils.checkVersionUpdate(SettingActivity.this, false);
    }

    /**
     * Clears the local login, reports RESULT_OK to the screen that opened settings, and closes
     * this screen.
     */
    private void doLogout() {
        AppUtils.doLogout();
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Builds the logout confirmation dialog. Confirming shows a progress dialog and posts the
     * logout request; the local logout runs in onFinished rather than in a success branch, and
     * after that the screen closes.
     */
    private void toLogout() {
        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.SimpleDialog) {
            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                super.onNegativeActionClicked(fragment);
            }

            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                super.onPositiveActionClicked(fragment);
                showSavingDialog(R.string.setting_logout_processing);
                RequestManager.getInstance().post(ApiUrls.LOGOUT, new ResponseCallback() {

                    @Override
                    public void onFinished() {
                        hideSavingDialog();
                        doLogout();
                    }

                }, "logout", true);
            }

        };
        String msg = getString(R.string.setting_logout_hint);
        String positive = getString(R.string.setting_confirm);
        // While a video upload is running, both the message and the confirm label switch to the
        // upload-specific strings.
        if (AppUtils.hasVideoUploading(this)) {//正在上传是特殊提示.
            msg = getString(R.string.setting_logout_hint_with_video_uploading);
            positive = getString(R.string.setting_logout_confirm);
        }
        builder.message(msg).positiveAction(positive).negativeAction(getString(R.string.setting_cancel));
        AppUtils.showDialogFragment(this, builder);
    }

    /**
     * Walks the tree depth-first, adding each file's length to size. A subdirectory's return value
     * is dropped because the recursive call has already added to the same field. An empty path, an
     * unmounted SD card or a missing directory adds nothing and returns the current total.
     * Example: a directory holding a 100-byte file and a subdirectory with a 50-byte file adds
     * 150.
     */
    protected long caculateSize(String path) {
        if (!TextUtils.isEmpty(path) && StorageUtils.isSDCardMounted()) {
            File file = new File(path);
            if (file.exists() && file.isDirectory()) {
                File[] files = file.listFiles();
                if (files != null) {
                    for (File f : files) {
                        if (f != null && f.exists()) {
                            if (f.isDirectory()) {
                                caculateSize(f.getAbsolutePath());
                            } else {
                                size += f.length();
                            }
                            Logger.d(TAG, "path:" + f.getAbsolutePath());
                        }
                    }
                }
            }
        }
        return size;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_setting;
    }

    @Override
    protected void initData() {
        CoreUtils.addSupportForTransparentStatusBarMargin(findViewById(R.id.header));

        // The directory walk runs off the UI thread; only the label update is posted back through
        // mHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // caculateSize adds into the size field and returns the running total
                long tempSize = caculateSize(getCacheDir().getAbsolutePath());
                tempSize = caculateSize(RemixPaths.getImageCacheDir());
                // with little free space the cache root is inside getCacheDir(), counted just above
                String cacheRoot = RemixPaths.getCacheRoot();
                if (!cacheRoot.startsWith(getCacheDir().getAbsolutePath())) {
                    tempSize = caculateSize(cacheRoot);
                }
                // After the last call, tempSize holds the sum of every directory counted. A final
                // copy is needed for the inner Runnable to read it.
                final long size = tempSize;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Converts bytes to megabytes with two decimals, for example 5,242,880
                        // bytes gives 5.00 M.
                        tvClearCache.setText(AppUtils.formatDigit(size / 1024f / 1024f, 2) + " M");
                    }
                }, 200);

            }
        }).start();

        // The version line reads "version(Build code)", then a new line, then build time, device
        // id, "_" plus user id, "_" plus a protocol letter, and "_" plus the channel.
        String version = DeviceUtils.getAppVersion() + "(Build " + DeviceUtils.getAPPVersionCode() + ")";
        String buildTime = DeviceUtils.getBuildTime();
        String channel = DeviceUtils.getChannel();

        StringBuffer sb = new StringBuffer();
        sb.append(version);
        sb.append("\n").append(buildTime).append(DeviceUtils.getDeviceId()).append("_" + UserManager.getInstance().getUserId());

        String liveProtocol = PreferenceManager.instance().getString("live_play_protocol", "hdl");
        // H when the stored live protocol is "hdl", in any case, and "hdl" is also the default;
        // any other value gives R.
        String rtmpProtocol = "hdl".equalsIgnoreCase(liveProtocol) ? "H" : "R";
        sb.append("_").append(rtmpProtocol).append("_" + channel);

        tvVersion.setText(getString(R.string.setting_version, sb.toString()));

        // The switch starts from the save_traffic_mode preference, which defaults to true; each
        // toggle stores the new value and shows a matching toast.
        swbSaveTrafficMode.init(PreferenceManager.instance().getBoolean("save_traffic_mode", true));
        swbSaveTrafficMode.setTriggerListener(new SwitchButton.TriggerListener() {
            @Override
            public void off() {
                PreferenceManager.instance().putBoolean("save_traffic_mode", false);
                ToastUtils.Short(getString(R.string.setting_autoplay));
            }

            @Override
            public void on() {
                PreferenceManager.instance().putBoolean("save_traffic_mode", true);
                ToastUtils.Short(getString(R.string.setting_saving_mode_hint));
            }
        });
        // The update preference defaults to true. The dot is only made visible here and is never
        // hidden.
        if (PreferenceManager.instance().getBoolean("update", true)) {
            iv_new_update.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void initView() {
        setUp();
        setTitle(getString(R.string.setting));

        mCheckUpdate = (TextView) findViewById(R.id.tv_check_update);
        tvClearCache = (TextView) findViewById(R.id.tv_cache);
        mClearCache = (TextView) findViewById(R.id.tv_clear_cache);
        mSaveTrafficMode = (TextView) findViewById(R.id.tv_save_traffic_mode);
        swbSaveTrafficMode = (SwitchButton) findViewById(R.id.iv_save_traffic_mode);
        mLogout = (TextView) findViewById(R.id.tv_logout);
        tvVersion = (TextView) findViewById(R.id.tv_version);
        tvLiveSpecification = (TextView) findViewById(R.id.tv_live_specification);
        tvBlacklist = (TextView) findViewById(R.id.tv_blacklist);
        tvWelcomePage = (TextView) findViewById(R.id.tv_welcome_page);
        tvGrade = (TextView) findViewById(R.id.tv_grade);

        fl_save_traffic = (FrameLayout) findViewById(R.id.fl_save_traffic);
        iv_new_update = (ImageView) $(R.id.iv_new_update);
        ivIcon = (ImageView) $(R.id.icon);

        mCheckUpdate.setOnClickListener(this);
        mClearCache.setOnClickListener(this);
        mLogout.setOnClickListener(this);
        tvLiveSpecification.setOnClickListener(this);
        tvBlacklist.setOnClickListener(this);
        tvWelcomePage.setOnClickListener(this);
        tvGrade.setOnClickListener(this);
        fl_save_traffic.setOnClickListener(this);
        ivIcon.setOnClickListener(this);

        // Long-press copies the whole version text to the clipboard; returning true consumes the
        // long press.
        tvVersion.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                CoreUtils.copyToClipboard(getActivity(), tvVersion.getText().toString());
                return true;
            }
        });
        // Builds for the Google channel hide the update-check row entirely.
        if (AppUtils.isGoogleChannel()) {
            findViewById(R.id.rl_check_update).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.icon: {
                // Ten taps, each within 500 ms of the previous one and within 5 s of the tap
                // counted as 1, open the config screen. A tap after a longer gap starts a new
                // count as tap 1.
                long current = System.currentTimeMillis();
                iconClickTimes++;
                if (iconClickTimes == 1) {
                    iconStartClickTime = current;
                }
                // Example: taps at 1000, 1300, 1600 … 300 ms apart put the tenth tap at 3700,
                // inside both limits. A tap 700 ms after the previous one resets the count to 1.
                // On the very first tap iconLastClickTime is 0, so this reset also fires.
                if (current - iconLastClickTime > 500 || current - iconStartClickTime > 5000) {
                    iconClickTimes = 1;
                    iconStartClickTime = current;
                }
                // After opening the config screen the count goes to 0, so the next tap starts
                // counting afresh.
                if (iconClickTimes >= 10) {
                    iconClickTimes = 0;
                    startActivity(new Intent(this, RemixConfigActivity.class));
                }
                iconLastClickTime = current;
                break;
            }
            case R.id.tv_live_specification: {
                AppUtils.toLiveSpecification(getActivity());
                break;
            }
            case R.id.tv_blacklist: {
                // The blacklist needs a logged-in user; otherwise the login screen opens and no
                // other screen starts.
                if (!AppUtils.isLogin()) {
                    AppUtils.toLogin(this);
                    return;
                }
                Intent intent = new Intent(this, BlacklistActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.tv_welcome_page: {
                Intent intent = new Intent(this, InitEducationActivity.class);
                intent.putExtra("from", "setting");
                startActivity(intent);
                break;
            }
            case R.id.tv_grade: {
                PreferenceManager.instance().putInt("openTimes", 100);//显示评分对话框
                AppUtils.doGrade(this);
                break;
            }
            case R.id.tv_clear_cache: {
                // The label shows 0 M at once, before deletion has finished.
                tvClearCache.setText("0 M");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Deletes the app cache dir, the cache root and the image cache dir, then
                        // empties Fresco's image pipeline caches. Only after that is the toast
                        // posted back to the UI thread.
                        FileUtils.deleteDir(getCacheDir().getAbsolutePath());
                        FileUtils.deleteDir(RemixPaths.getCacheRoot());
                        FileUtils.deleteDir(RemixPaths.getImageCacheDir());
                        Fresco.getImagePipeline().clearCaches();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.Short(R.string.setting_clear_cache_success);
                            }
                        });
                    }
                }).start();
                break;
            }
            case R.id.tv_check_update:
                doCheckUpdate();
                break;
            case R.id.tv_logout: {
                // When logged out, the logout row works as a login entry instead.
                if (AppUtils.isLogin())
                    toLogout();
                else {
                    AppUtils.toLogin(this);
                }
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A transparent window background lets the Slidr swipe-to-dismiss gesture show the screen
        // underneath.
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        Slidr.attach(this, AppUtils.getSlidrConfig());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on every resume, so the label updates after returning from login or logout.
        mLogout.setText(AppUtils.isLogin() ? getString(R.string.setting_logout) : getString(R.string.setting_login_now));
    }
}

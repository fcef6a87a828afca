/*
 * Shows a splash screen with a random tip, then opens MainActivity after a fixed delay and closes
 * itself. While it waits, a Runnable posted to mHandler may register with PushSdkApi and merges
 * draft files from two legacy locations into the cached draft list. AppUtils.isTopSplashActivity
 * is set before super.onCreate and cleared in finish, so it stays true the whole time this screen
 * exists.
 */
package qsbk.app.remix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import com.ixintui.pushsdk.PushSdkApi;
import com.xiaomi.mipush.sdk.e;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import qsbk.app.core.d.CoreUtils;
import qsbk.app.core.d.DeviceUtils;
import qsbk.app.core.d.FileUtils;
import qsbk.app.core.d.StorageUtils;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.a.AppUtils;
import qsbk.app.remix.a.RemixPaths;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.net.b.VideoList;

public class SplashActivity extends BaseActivity {

    /**
     * Milliseconds before MainActivity opens: 3 seconds.
     */
    private static final long DELAY = 3000l;

    // ixintui push app id
    private static final int PUSH_APP_ID = 0;

    @Override
    public void finish() {
        super.finish();
        // Clears the flag set in onCreate and plays the exit animation.
        AppUtils.isTopSplashActivity = false;
        overridePendingTransition(R.anim.roll_up, R.anim.still_when_down);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_splash;
    }

    @Override
    protected int getStatusBarColor() {
        return R.color.white;
    }

    @Override
    protected void initData() {
        // Posted to mHandler, so push registration and the draft merge run on the main thread
        // after initData has returned.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean miuiPush = e.shouldUseMIUIPush(getActivity());
                // PushSdkApi registration happens only when e.shouldUseMIUIPush returns false.
                if(!miuiPush) {
                    String channel = DeviceUtils.getChannel();
                    PushSdkApi.register(AppController.getAppContext(), PUSH_APP_ID, channel, DeviceUtils.getAppVersion());
                }
                mergeLegacyDrafts();
            }
        });
        CoreUtils.getInstance().loadConfig();
    }

    @Override
    protected void initView() {
        String[] tips = getResources().getStringArray(R.array.little_tips);
        // The tip comes from the current time modulo the array length, for example 5 tips at a
        // time ending in 13 picks index 3. The array must not be empty.
        int index = (int) (System.currentTimeMillis() % tips.length);
        ((TextView) findViewById(R.id.tv_little_tips)).setText(tips[index]);
    }

    @Override
    protected boolean isNeedSystemBarTintEnable() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.isTopSplashActivity = true;
        super.onCreate(savedInstanceState);
        // After DELAY, opens MainActivity and finishes. This is the only way shown for the splash
        // to close.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        }, DELAY);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Swallows the back and home keys so the splash cannot be left before the timer fires.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_HOME:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Runs only with the SD card mounted. Reads the external, then the internal legacy file,
     * deleting each one once read even if parsing failed. Each non-null draft not already in the
     * cached list, as judged by contains, is appended in that order. The list is saved even when
     * nothing was added.
     */
    private void mergeLegacyDrafts() {
        if (StorageUtils.isSDCardMounted()) {
            String externalDir = RemixPaths.getRoot() + "/Draft/Cache/";
            String internalDir = getCacheDir() + "/Draft";
            // The external and internal locations use the same file name.
            String fileName = "" + "draft".hashCode();
            List<Video> externalDrafts = null;
            File file = new File(externalDir, fileName);
            if (file.exists() && file.length() > 0) {
                externalDrafts = readDraftData(file);
                file.delete();
            }
            file = new File(internalDir, fileName);
            List<Video> internalDrafts = null;
            if (file.exists() && file.length() > 0) {
                internalDrafts = readDraftData(file);
                file.delete();
            }
            VideoList drafts = AppController.getInstance().getCachedDraftVideos();
            // Both null guards ensure there is a list to append into before merging.
            if (drafts == null) {
                drafts = new VideoList();
            }
            if (drafts.feeds == null) {
                drafts.feeds = new ArrayList<>();
            }
            List<Video> merged = drafts.feeds;
            if (externalDrafts != null && externalDrafts.size() > 0) {
                for (Video draft : externalDrafts) {
                    if (draft != null && !merged.contains(draft)) {
                        merged.add(draft);
                    }
                }
            }
            if (internalDrafts != null && internalDrafts.size() > 0) {
                for (Video draft : internalDrafts) {
                    if (draft != null && !merged.contains(draft)) {
                        merged.add(draft);
                    }
                }
            }
            AppController.getInstance().saveVideosToDraftCache(drafts);
        }
    }

    /**
     * Returns the parsed feeds, which may be null, or null when parsing yields nothing. Exceptions
     * are printed and swallowed, so a bad file counts as having no drafts.
     */
    private List<Video> readDraftData(File file) {
        try {
            String content = FileUtils.getContent(file);
            VideoList list = AppController.fromJson(content, VideoList.class);
            if (list != null) {
                return list.feeds;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}

package qsbk.app.remix;

import com.facebook.soloader.SoLoader;

import java.lang.reflect.Field;

/**
 * The application Robolectric runs: AppController as it is, after the host's part Android does
 * and Robolectric doesn't (a native library folder for Fresco's SoLoader). Each test is a new
 * start of the app, as a new process would be, so the singletons of the last one are dropped.
 */
public class TestAppController extends AppController {

    static final String[] SINGLETONS = {
            "qsbk.app.core.d.PreferenceManager", "qsbk.app.core.b.RequestManager", "qsbk.app.remix.a.UserManager",
            "qsbk.app.core.web.PluginManager", "qsbk.app.live.ui.b.LiveShareManager",
            "qsbk.app.remix.net.upload.UploadListenerHelper", "qsbk.app.remix.a.MusicPlayer#mInstance",
            "com.ixintui.pushsdk.PushSdkApi",
            "qsbk.app.core.a.LocationCache", "qsbk.app.core.a.LocationHelper",
    };

    @Override
    public void onCreate() {
        reset();
        SoLoader.setInTestMode();
        super.onCreate();
    }

    /** Drops the singletons of the last test. */
    public static void reset() {
        try {
            for (String name : SINGLETONS) {
                String[] at = (name + "#sInstance").split("#");
                Field field = Class.forName(at[0]).getDeclaredField(at[1]);
                field.setAccessible(true);
                field.set(null, null);
            }
            // the double-tap guard's last tap, from a test whose clock ran further
            Field lastClick = Class.forName("qsbk.app.core.d.CoreUtils").getDeclaredField("sLastClickTime");
            lastClick.setAccessible(true);
            lastClick.set(null, -1000L);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}

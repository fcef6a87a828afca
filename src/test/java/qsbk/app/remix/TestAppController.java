package qsbk.app.remix;

import com.facebook.soloader.SoLoader;

/**
 * The application Robolectric runs: AppController as it is, after the host's part Android does
 * and Robolectric doesn't (a native library folder for Fresco's SoLoader).
 */
public class TestAppController extends AppController {

    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}

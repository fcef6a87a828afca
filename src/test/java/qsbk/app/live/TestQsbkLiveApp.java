package qsbk.app.live;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.soloader.SoLoader;

import qsbk.app.remix.TestAppController;
import qsbk.app.remix.a.ImagePipelineConfigFactory;

/**
 * The live module's own application as Robolectric runs it (named by @Config where the live
 * module starts alone): QsbkLiveApp as it is, after the host's part Android does and Robolectric
 * doesn't (a native library folder for Fresco's SoLoader, native memory for its images).
 */
public class TestQsbkLiveApp extends QsbkLiveApp {

    @Override
    public void onCreate() {
        TestAppController.reset();
        SoLoader.setInTestMode();
        super.onCreate();
        Fresco.shutDown();
        Fresco.initialize(this, ImagePipelineConfigFactory.getDefaultImagePipelineConfig(this));
    }
}

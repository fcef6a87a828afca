package qsbk.app.core.d;

import android.content.Context;
import android.media.AudioManager;

/**
 * The music stream's volume.
 */
public class b_2 {

    private static b_2 sInstance;

    public static synchronized b_2 getInstance() {
        if (sInstance == null) {
            sInstance = new b_2();
        }
        return sInstance;
    }

    public static AudioManager getAudioManager() {
        return (AudioManager) a_2.getInstance().getAppContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public int getCurrentVolume() {
        return getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public int getMaxVolume() {
        return getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }
}

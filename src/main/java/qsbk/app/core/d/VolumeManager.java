/*
 * Reads the current and maximum volume of the music stream from the audio service. The instance is
 * a lazily made, synchronized singleton, while getAudioManager is static and fetches the service
 * from the app context again on each call.
 */
package qsbk.app.core.d;

import android.content.Context;
import android.media.AudioManager;

/**
 * The music stream's volume.
 */
public class VolumeManager {

    private static VolumeManager sInstance;

    public static synchronized VolumeManager getInstance() {
        if (sInstance == null) {
            sInstance = new VolumeManager();
        }
        return sInstance;
    }

    public static AudioManager getAudioManager() {
        return (AudioManager) CoreUtils.getInstance().getAppContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public int getCurrentVolume() {
        return getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public int getMaxVolume() {
        return getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }
}

package qsbk.app.remix.model;

import android.text.TextUtils;

import java.io.File;
import java.io.Serializable;

import qsbk.app.core.d.FileUtils;
import qsbk.app.remix.a.MediaCacheUtils;

/**
 * A song to record with. An empty music (no id) means the original sound.
 */
public class Music implements Serializable {

    public String id;
    public String name;
    public String author;
    public String song_url;
    public int[] beats;
    public String cover;
    public Video.Draft draft;

    // preview state, not sent
    private transient int mPlayState;
    private transient boolean mCacheCompleted;

    public boolean isEmptyMusic() {
        return id == null || id.length() == 0;
    }

    public boolean hasDraft() {
        return draft != null;
    }

    /** Something to play: a song on the server or a file here. */
    public boolean isValid() {
        return !isEmptyMusic() && (!TextUtils.isEmpty(song_url) || getLocalFilePathIfExist() != null);
    }

    public boolean isPlaying() {
        return mPlayState == 1;
    }

    public boolean isPause() {
        return mPlayState == 2;
    }

    public void setPlaying() {
        mPlayState = 1;
    }

    public void setPause() {
        mPlayState = 2;
    }

    /** Not playing; cached when its file is here already. */
    public void reset() {
        mPlayState = 0;
        mCacheCompleted = getLocalFilePathIfExist() != null;
    }

    public boolean isCacheCompleted() {
        return mCacheCompleted;
    }

    public void setCacheCompleted(boolean completed) {
        mCacheCompleted = completed;
    }

    /** Keeps a completely cached song among the local ones. */
    public void saveToLocal() {
        if (mCacheCompleted && !TextUtils.isEmpty(song_url)) {
            File cache = new File(MediaCacheUtils.getCacheMusicFilePath(song_url));
            if (cache.exists()) {
                cache.renameTo(new File(MediaCacheUtils.getLocalMusicFilePath(song_url)));
            }
        }
    }

    public void deleteLocalCacheFile() {
        if (!TextUtils.isEmpty(song_url)) {
            FileUtils.deleteFileIfExist(MediaCacheUtils.getCacheMusicFilePath(song_url));
            FileUtils.deleteFileIfExist(MediaCacheUtils.getLocalMusicFilePath(song_url));
        }
    }

    /** The song's file here (its draft copy or the saved song), or null. */
    public String getLocalFilePathIfExist() {
        if (hasDraft() && FileUtils.isFileExist(draft.path)) {
            return draft.path;
        }
        if (!TextUtils.isEmpty(song_url)) {
            String path = MediaCacheUtils.getLocalMusicFilePath(song_url);
            if (FileUtils.isFileExist(path)) {
                return path;
            }
        }
        return null;
    }

    public String getPath() {
        return getLocalFilePathIfExist();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Music && id != null && id.equals(((Music) o).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}

/*
 * Builds the file system paths used for recording, drafts, video and music caches, saved output
 * and images. It prefers external storage when it is mounted with at least 100 << 20 bytes free,
 * and otherwise falls back to the app's internal cache directory. The root is worked out again on
 * every call. Some getters also create their folder, while others only return a path, so callers
 * of the cache and error paths must create those folders themselves. deleteRecordFiles removes
 * what the recording getters produce under the root.
 */
package qsbk.app.remix.a;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FilenameFilter;

import qsbk.app.core.d.FileUtils;
import qsbk.app.core.d.StorageUtils;
import qsbk.app.remix.AppController;

public class RemixPaths {

    /**
     * Appended to the external storage directory, not to the app cache directory.
     */
    private static final String CACHE_ROOT = "/Android/data/qsbk.app.remix";

    private static final String ROOT = "/Remix";
    private static final String SAVE = "/Save";
    private static final String RECORD = "/Record";
    private static final String ERROR = "/Error";

    private static final String VIDEO_CACHE_ROOT = "/video";
    private static final String VIDEO_CACHE = "/cache";
    private static final String MUSIC_CACHE_ROOT = "/music";
    private static final String MUSIC_CACHE = "/cache";

    private static final String VIDEO = "/video";

    private static final String DRAFT_CACHE = "/Cache";
    private static final String DRAFT_VIDEO = "/Video";
    private static final String DRAFT_MUSIC = "/Music";

    /**
     * Deletes the outputs that the recording getters put under getRoot(). It only finds them if
     * getRoot() resolves to the same location as when they were written.
     */
    public static void deleteRecordFiles() {
        final File rootFile = new File(getRoot());
        // Matches Record, Record1, Record2 and so on, as made by
        // getPieceWiseRecordOutPathRoot(index), but also any other name beginning with "Record".
        // File.list returns null when the root does not exist, hence the null check.
        String[] oldRecordDirs = rootFile.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return !TextUtils.isEmpty(filename) && filename.startsWith("Record");
            }
        });
        if (oldRecordDirs != null) {
            for (int i = 0; i < oldRecordDirs.length; i++) {
                FileUtils.deleteDir(rootFile.getPath() + "/" + oldRecordDirs[i]);
            }
        }
        // These three are the fixed single-file outputs from getRecordOutPath(),
        // getRecordFastMixPath() and getRecordUploadPath().
        File oldOutFile = new File(rootFile, "out.mp4");
        if (oldOutFile.exists()) {
            oldOutFile.delete();
        }
        File oldFastmixFile = new File(rootFile, "fastmix.mp4");
        if (oldFastmixFile.exists()) {
            oldFastmixFile.delete();
        }
        File oldUploadFile = new File(rootFile, "upload.mp4");
        if (oldUploadFile.exists()) {
            oldUploadFile.delete();
        }

        // Removes files named by getRecordReversePath, such as reverse1.mp4, reusing the same
        // variable for the second listing.
        oldRecordDirs = rootFile.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return !TextUtils.isEmpty(filename) && filename.startsWith("reverse");
            }
        });
        if (oldRecordDirs != null) {
            for (int i = 0; i < oldRecordDirs.length; i++) {
                FileUtils.deleteFileIfExist(rootFile.getPath() + "/" + oldRecordDirs[i]);
            }
        }
    }


    public static String getCacheRoot() {
        String cacheRoot;
        // 100 << 20 is 104857600. If external storage is not mounted or has less free space than
        // that, the cache goes under the internal cache directory in "/Cache".
        if (StorageUtils.isSDCardMounted() && StorageUtils.isAvailableSpace(100<<20)) {
            cacheRoot = Environment.getExternalStorageDirectory() + CACHE_ROOT;
        } else {
            cacheRoot = AppController.getAppContext().getCacheDir() + DRAFT_CACHE;
        }
        return cacheRoot;
    }

    /**
     * Unlike the other roots, there is no free-space check here. The internal "/Draft" folder is
     * used when external storage is not mounted or the external draft folder cannot be created.
     */
    public static String getDraftRoot() {
        String draftRoot = null;
        if (StorageUtils.isSDCardMounted()) {
            draftRoot = getDraftTargetRoot();
        }
        if (TextUtils.isEmpty(draftRoot) || !StorageUtils.createFolder(draftRoot)) {
            draftRoot = AppController.getAppContext().getCacheDir() + "/Draft";
        }
        return draftRoot;
    }

    public static String getDraftTargetRoot() {
        return Environment.getExternalStorageDirectory()+"/DCIM/.remixDraft";
    }


    /**
     * The draft subfolders are created on every call, so the returned path exists whenever
     * createFolder succeeds.
     */
    public static String getDraftCacheRoot() {
        String draftRoot = getDraftRoot() + DRAFT_CACHE;
        StorageUtils.createFolder(draftRoot);
        return draftRoot;
    }

    public static String getDraftVideoRoot() {
        String draftRoot = getDraftRoot() + DRAFT_VIDEO;
        StorageUtils.createFolder(draftRoot);
        return draftRoot;
    }

    public static String getDraftMusicRoot() {
        String draftRoot = getDraftRoot() + DRAFT_MUSIC;
        StorageUtils.createFolder(draftRoot);
        return draftRoot;
    }


    public static String getErrorRoot(){
        return getRoot() + ERROR;
    }

    /**
     * The video, music and error paths are returned without creating folders. MusicPlayer creates
     * the music cache root itself before streaming into it.
     */
    public static String getVideoRoot() {
        return getCacheRoot() + VIDEO_CACHE_ROOT;
    }

    public static String getVideoCacheRoot() {
        return getVideoRoot() + VIDEO_CACHE;
    }

    public static String getMusicRoot() {
        return getCacheRoot() + MUSIC_CACHE_ROOT;
    }

    public static String getMusicCacheRoot() {
        return getMusicRoot() + MUSIC_CACHE;
    }

    /**
     * Worked out on every call, so two calls can return different roots if storage is mounted or
     * unmounted, or free space crosses the threshold, in between.
     */
    public static String getRoot() {
        String root;
        if (StorageUtils.isSDCardMounted() && StorageUtils.isAvailableSpace(100 << 20)) {
            // If building the external path throws IllegalArgumentException, the internal cache
            // directory is used instead.
            try{
                root = Environment.getExternalStorageDirectory() + ROOT;
            }catch (IllegalArgumentException e){
                //出错时改用内部缓存目录
                root = AppController.getAppContext().getCacheDir() + ROOT;
            }
        } else {
            root = AppController.getAppContext().getCacheDir() + ROOT;
        }
        return root;
    }

    public static String getRootVideoPath() {
        return getRoot() + VIDEO;
    }


    public static String getSaveRoot() {
        String saveRoot = getRoot() + SAVE;
        StorageUtils.createFolder(saveRoot);
        return saveRoot;
    }

    public static String getPieceWiseRecordOutPathRoot() {
        return getPieceWiseRecordOutPathRoot(0);
    }

    /**
     * Index 0, or any negative index, gives ".../Record"; index 3 gives ".../Record3". The folder
     * is created before it is returned.
     */
    public static String getPieceWiseRecordOutPathRoot(int index) {
        String recordRoot = getRoot() + RECORD;
        if (index > 0) {
            recordRoot = recordRoot + index;
        }
        StorageUtils.createFolder(recordRoot);
        return recordRoot;
    }

    /**
     * For example, index 2 gives ".../Record2/out", and the caller appends the rest of the file
     * name.
     */
    public static String getPieceWiseRecordOutPathPrefix(int index) {
        return getPieceWiseRecordOutPathRoot(index)+"/out";
    }

    /**
     * Always uses the index-0 Record folder: index 2 gives ".../Record/out2.mp4".
     */
    public static String getRecordOutPath(int index) {
        return getPieceWiseRecordOutPathRoot() + "/out" + index + ".mp4";
    }

    /**
     * Creates the root so the reverse files have a directory. getRecordReversePath(1) then gives
     * root + "/reverse1.mp4".
     */
    public static String getRecordReversePrefix() {
        String recordRoot = getRoot();
        StorageUtils.createFolder(recordRoot);
        return recordRoot + "/reverse";
    }

    public static String getRecordReversePath(int index) {
        return getRecordReversePrefix() + index + ".mp4";
    }

    /**
     * A fixed file name, so each recording overwrites the previous out.mp4. fastmix.mp4 and
     * upload.mp4 below work the same way.
     */
    public static String getRecordOutPath() {
        String outFilePath = getRoot();
        StorageUtils.createFolder(outFilePath);
        return outFilePath + "/out.mp4";
    }

    public static String getRecordFastMixPath() {
        String outFilePath = getRoot();
        StorageUtils.createFolder(outFilePath);
        return outFilePath + "/fastmix.mp4";
    }

    public static String getRecordUploadPath() {
        String outFilePath = getRoot();
        StorageUtils.createFolder(outFilePath);
        return outFilePath + "/upload.mp4";
    }

    /**
     * Always points at external storage, with no mount check and no folder creation, unlike
     * getRoot.
     */
    public static String getImageCacheDir(){
        return Environment.getExternalStorageDirectory().getAbsolutePath()+"/Remix/Image";
    }

}

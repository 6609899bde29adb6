/*
 * Keeps a folder of background music on external storage and lists the tracks in it. One shared
 * instance owns a worker HandlerThread: init() queues a message that seeds the folder from bundled
 * assets and asks the media scanner to index each file. The MSG_SCAN_MUSIC_FILES message instead
 * mirrors a caller-set source directory into the folder, holding a lock that
 * getAllMusicByMediaStore also takes while it queries MediaStore for audio under that folder.
 * getAllMusicByMetadataRetriever skips MediaStore and reads tags straight from files in the source
 * directory given to init(String).
 */
package com.tencent.liteav.demo.videoediter.bgm.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;

import com.tencent.liteav.demo.common.utils.FileUtils;
import com.tencent.liteav.demo.common.utils.TCUtils;
import com.tencent.liteav.demo.ugccommon.TCBGMInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class TCMusicManager {

    private static final String TAG = "TCBGMRecordManager";

    /**
     * Name of the assets folder that copyFilesFromAssets reads the bundled tracks from.
     */
    private final String MUSIC_FOLDER_NAME        = "vmusictd";

    // 曲库存储的子文件夹名称
    private final String    MUSIC_TARGET_FOLDER_NAME ="tencent/wuxia/PandoraMusic";

    /**
     * Created on the first getInstance call; later calls return it and ignore the context they
     * pass.
     */
    private static TCMusicManager sInstance;

    private final Context mContext;

    private final ContentResolver mContentResolver;

    /**
     * Destination folder under the external storage root, fixed in the constructor; the copy, scan
     * and MediaStore query all work on this path.
     */
    private String mMusicSDcardFolder;
    /**
     * Source folder, null until init(String) is called; isNeedCopyMusicFile,
     * deleteAndCopyMusicFiles and getAllMusicByMetadataRetriever read from it.
     */
    private String mMusicDirectory;

    private Handler mWorkHandler;

    private HandlerThread mWorkHandlerThread;

    private final int MSG_COPY_MUSIC_FILES = 1;
    private final int MSG_SCAN_MUSIC_FILES = 2;
    /**
     * Keeps getAllMusicByMediaStore from listing while scanMusicFiles is deleting and recopying
     * the folder; copyPasterFilesToSdcard does not take it.
     */
    private final ReentrantLock musicScanLock = new ReentrantLock();

    private TCMusicManager(Context context) {
        // The application context is kept, so the long-lived singleton holds no reference to the
        // caller's Activity.
        mContext = context.getApplicationContext();
        mContentResolver = context.getApplicationContext().getContentResolver();
        mMusicSDcardFolder = Environment.getExternalStorageDirectory() + File.separator +MUSIC_TARGET_FOLDER_NAME;
        // The worker thread is started here, so init() can post work as soon as the instance
        // exists.
        initHandler();
    }

    public static TCMusicManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TCMusicManager(context);
        }

        return sInstance;
    }

    /**
     * Returns at once; the asset copy and scan run later on the worker thread.
     */
    public void init() {
        mWorkHandler.sendEmptyMessage(MSG_COPY_MUSIC_FILES);
    }

    /**
     * Only records the source path; nothing is copied until a scan message is handled.
     */
    public void init(String musicDirectory) {
        mMusicDirectory = musicDirectory;
        Log.d(TAG, "init music with directory: " + mMusicDirectory);
    }

    private void initHandler() {
        mWorkHandlerThread = new HandlerThread("TCPasterActivity_handlerThread");
        mWorkHandlerThread.start();
        // Bound to the worker looper, so both file tasks run off the caller's thread, one at a
        // time, in the order their messages were sent.
        mWorkHandler = new Handler(mWorkHandlerThread.getLooper()) {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_COPY_MUSIC_FILES:
                        copyPasterFilesToSdcard();
                        break;
                    case MSG_SCAN_MUSIC_FILES:
                        scanMusicFiles();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    private void scanMusicFiles() {
        musicScanLock.lock();
        try {
            // Mirrors the source folder first, so the scan below indexes the fresh copies.
            if (isNeedCopyMusicFile()) {
                deleteAndCopyMusicFiles();
            }
            if (!FileUtils.isFolderExist(mMusicSDcardFolder)) {
                return;
            }
            File file = new File(mMusicSDcardFolder);
            File[] files = file.listFiles();

            for (File f : files) {
                String path = f.getAbsolutePath();
                if (!FileUtils.isFileExist(path)) {
                    continue;
                }
                // Indexing runs asynchronously in the system, so a MediaStore listing made right
                // after may not yet include these files.
                MediaScannerConnection.scanFile(mContext, new String[]{path}, null, null);
            }
        } finally {
            musicScanLock.unlock();
        }
    }

    /**
     * Compares the two folders by file count, then by name at each index. Example: source {a.mp3,
     * b.mp3} against destination {a.mp3} gives lengths 2 and 1, so a copy is needed.
     */
    private boolean isNeedCopyMusicFile() {
        // With no source folder it answers false, so the destination is never wiped when there is
        // nothing to copy from.
        if (!FileUtils.isFolderExist(mMusicDirectory)) {
            Log.e(TAG, "source music folder not exist! never copy files!");
            return false;
        }
        File directory = new File(mMusicDirectory);
        File destDirectory = new File(mMusicSDcardFolder);
        if (!destDirectory.exists()) {
            Log.d(TAG, "music folder not exist, need to copy music.");
            return true;
        }
        File[] files = directory.listFiles();
        File[] destFiles = destDirectory.listFiles();
        if (files.length != destFiles.length) {
            Log.d(TAG, "pandora music folder different from game music folder, need to delete and copy files.");
            return true;
        }

        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            File destFile = destFiles[i];

            if (!file.getName().equals(destFile.getName())) {
                Log.d(TAG, "pandora music folder different from game music folder, need to delete and copy files.");
                return true;
            }
        }
        return false;
    }

    /**
     * The whole destination is deleted first, so files no longer in the source do not linger. A
     * failed or throwing delete is only logged, and copying goes ahead.
     */
    private void deleteAndCopyMusicFiles() {
        try {
            boolean succeed = FileUtils.deleteFile(mMusicSDcardFolder);
            if (!succeed) {
                Log.e(TAG, "delete music folder failed! path: " + mMusicSDcardFolder);
            }
        } catch (Exception e) {
            Log.e(TAG, "an exception occurred while delete music folder. exception: " + e.toString());
            e.printStackTrace();
        }

        try {
            File file = new File(mMusicDirectory);
            File[] files = file.listFiles();
            for (File f : files) {
                // Each file keeps its name in the destination. A scan is requested even when the
                // copy failed.
                boolean succeed = FileUtils.copyFile(f.getAbsolutePath(), mMusicSDcardFolder + File.separator + f.getName());
                MediaScannerConnection.scanFile(mContext,
                        new String[]{mMusicSDcardFolder + File.separator + f.getName()}, null, null);
                if (!succeed) {
                    Log.e(TAG, "copy music file failed! file path: " + f.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "an exception occurred while copy music file. exception: " + e.toString());
            e.printStackTrace();
        }
    }

    //将Assets中的素材拷贝到Sdcard中方便读取
    private void copyPasterFilesToSdcard()
    {
        // Assets are copied only when the folder is missing or empty (checked below); files
        // already present are never overwritten by this method.
        File sdcardFolder = new File(mMusicSDcardFolder);
        if (!sdcardFolder.exists()) {
            FileUtils.copyFilesFromAssets(mContext,MUSIC_FOLDER_NAME,mMusicSDcardFolder);
        }

        File[] pasters = sdcardFolder.listFiles();
        if (pasters == null || pasters.length == 0) {
            FileUtils.copyFilesFromAssets(mContext,MUSIC_FOLDER_NAME,mMusicSDcardFolder);
        }

        // The folder is listed again because the copies above may have created it or its files.
        File[] files = sdcardFolder.listFiles();
        if (files != null) {
            for (File f : files) {
                String path = f.getAbsolutePath();
                if (!FileUtils.isFileExist(path)) {
                    continue;
                }
                MediaScannerConnection.scanFile(mContext, new String[]{path}, null, null);
            }
        }
    }

    public ArrayList<TCBGMInfo> getAllMusicByMediaStore() {
        musicScanLock.lock();

        try {
            ArrayList<TCBGMInfo> musicInfos = new ArrayList<>();
            String[] pro = {
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.DURATION
            };

            // LIKE with % on both sides matches any path that contains the folder's relative name,
            // whatever the storage root; e.g. /storage/emulated/0/tencent/wuxia/PandoraMusic/x.mp3
            // matches.
            String where = MediaStore.Audio.Media.DATA + " like ?";
            String[] selectionArgs = new String[] { "%" + MUSIC_TARGET_FOLDER_NAME + "%"};
            Cursor cursor = mContentResolver.query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    pro,
                    where,
                    selectionArgs,
                    MediaStore.Audio.Media.TITLE + " ASC");
            // Inside this do-while, each continue below jumps to the moveToNext() test, so a
            // skipped row moves the cursor on rather than ending the loop.
            if (cursor.moveToFirst()) {
                do {
                    TCBGMInfo info = new TCBGMInfo();
                    long duration = cursor.getLong(cursor
                            .getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                    info.setDuration(duration);
                    String path = cursor.getString(cursor
                            .getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));

                    // The extension test is case-sensitive: "song.MP3" is skipped.
                    if (!path.endsWith(".mp3") && !path.endsWith(".m4a")) {
                        continue;
                    }

                    // The media index can still hold rows for files that were deleted, so each
                    // path is checked on disk.
                    if (!FileUtils.isFileExist(path)) {
                        continue;
                    }

                    // Rows with a zero or negative duration are left out, even if the file exists.
                    if (info.getDuration() <= 0) {
                        continue;
                    }

                    info.setPath(path);

                    String songName = cursor.getString(cursor
                            .getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                    info.setSongName(songName);

                    String singer = cursor
                            .getString(cursor
                                    .getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                    info.setSingerName(singer);

                    // The formatted text is stored next to the raw millisecond duration it was
                    // made from.
                    info.setFormatDuration(TCUtils.duration(info.getDuration()));
                    Log.i(TAG, "getAllMusic: info = " + info.toString());
                    musicInfos.add(info);
                } while (cursor.moveToNext());
            }
            cursor.close();
            return musicInfos;
        } finally {
            musicScanLock.unlock();
        }
    }

    /**
     * Reads the source directory rather than the copied folder, so it needs no media scan. It
     * takes no lock and sorts nothing; entries come in listFiles order.
     */
    public ArrayList<TCBGMInfo> getAllMusicByMetadataRetriever() {
        // One retriever is reused for every file; each setDataSource call replaces the previous
        // source. It is released when the listing ends.
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            ArrayList<TCBGMInfo> musicInfos = new ArrayList<>();

            File file = new File(mMusicDirectory);
            File[] files = file.listFiles();
            for (File f : files) {
                String path = f.getPath();
                if (!path.endsWith(".mp3") && !path.endsWith(".m4a")) {
                    continue;
                }

                if (!FileUtils.isFileExist(path)) {
                    continue;
                }

                // If this throws for one unreadable file, the outer catch returns an empty list
                // for the whole call, discarding tracks already gathered.
                mediaMetadataRetriever.setDataSource(path);
                TCBGMInfo info = new TCBGMInfo();
                long duration;
                try {
                    // extractMetadata returns null when there is no duration tag; parseLong then
                    // throws NumberFormatException, which the inner catch handles.
                    duration = Long.parseLong(mediaMetadataRetriever
                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                } catch (NumberFormatException e) {
                    // A file without a duration is left out; the others are still listed.
                    continue;
                }
                if (duration <= 0) {
                    continue;
                }
                info.setDuration(duration);

                info.setPath(path);

                String songName = mediaMetadataRetriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                info.setSongName(songName);

                String singer = mediaMetadataRetriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                info.setSingerName(singer);

                info.setFormatDuration(TCUtils.duration(info.getDuration()));
                Log.i(TAG, "getAllMusic: info = " + info.toString());
                musicInfos.add(info);
            }
            return musicInfos;
        } catch (Exception e) {
            Log.e(TAG, "exception occurred while get music info by MediaMetadataRetriever, exception: " + e.toString());
            e.printStackTrace();
            return new ArrayList<>();
        } finally {
            try {
                // Wrapped so that a failure in release cannot replace the list or the empty list
                // being returned.
                mediaMetadataRetriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}

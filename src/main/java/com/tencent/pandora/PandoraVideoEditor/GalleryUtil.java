/*
 * Copies a video file into a Movies album and registers it with MediaStore, reporting the outcome
 * through a callback; it also reads a content Uri's DATA path, opens a Uri as a raw read-only
 * descriptor, closes such a descriptor and deletes a Uri's entry. On Android Q and later the bytes
 * stream into a pending MediaStore entry that is published by clearing IS_PENDING; on older
 * versions FileUtil copies the file into the public Movies directory, which is then inserted and
 * scanned. The album name lives in a static field that any non-empty album argument overwrites, so
 * it carries over to later calls that pass none. A descriptor from accessVideoFromUri belongs to
 * the caller until it is passed to close.
 */
package com.tencent.pandora.PandoraVideoEditor;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class GalleryUtil {
    private static String Tag = "VideoEditor";
    /**
     * Mutable and shared by all calls: after one call passes "Clips", later calls with a null or
     * empty album also save into "Clips".
     */
    private static String mDefaultAlbumName = "Screen Recorder"; //默认相册名字

    /**
     * Receives the result of saveVideo2Gallery; srcFile is the path the caller passed, echoed back
     * unchanged.
     */
    public interface SaveVideo2GalleryCallback {
        void onSuccess(String srcFile, Uri uri);
        void onFailure(String srcFile, String errMsg);
    }

    /**
     * @brief 保存文件到自定义相册
     * @param srcFile 必须使用绝对路径
     * @param album 为空则使用默认相册
     */
    public static void saveVideo2Gallery(Context context, String srcFile, String album, SaveVideo2GalleryCallback callback) {
        // Stays null on the pre-Q path when MediaStore rejects the insert.
        Uri resUri = null;

        File file = new File(srcFile);
        // When the file is missing or external storage is not mounted, nothing is copied and the
        // callback gets the failure.
        if (file.exists() && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // 如果有自定义的相册名字，则更新相册名字
            if (album != null && !album.isEmpty()) {
                mDefaultAlbumName = album;
            }

            // 如果是android Q则使用标准的API来插入相册
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, file.getName());
                values.put(MediaStore.Images.ImageColumns.TITLE, file.getName());
                values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "video/*");
                // With the default album this places the video under "Movies/Screen Recorder" in
                // shared storage.
                values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/" + mDefaultAlbumName);
                // While pending, the new entry is hidden from other apps, so a half-copied video
                // is never listed.
                values.put(MediaStore.Video.Media.IS_PENDING, 1);

                ContentResolver resolver = context.getContentResolver();
                // The result may be null; that case is checked inside the try so it reaches the
                // same failure path as an I/O error.
                resUri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,values);

                BufferedInputStream bis = null;
                OutputStream os = null;
                try {
                    // The source is opened before the Uri check so the finally block can close it
                    // even when the Uri is null.
                    bis = new BufferedInputStream(new FileInputStream(file));
                    if (resUri == null) {
                        throw new Exception("uri is null");
                    }
                    os = resolver.openOutputStream(resUri);
                    if (os == null) {
                        throw new Exception("os is null");
                    }
                    // Copies in 4096-byte chunks; read returns -1 at end of file, and the last
                    // chunk writes only len bytes.
                    byte[] buffer = new byte[4096];
                    int len;
                    while ((len = bis.read(buffer)) != -1) {
                        os.write(buffer, 0, len);
                    }
                    os.flush();
                    // Both streams are closed before publishing so the data is complete when
                    // IS_PENDING clears; the finally block closes any opened stream again and
                    // ignores its errors.
                    os.close();
                    bis.close();
                    values.clear();
                    // Clearing IS_PENDING makes the finished video visible in the gallery.
                    values.put(MediaStore.Video.Media.IS_PENDING, 0);
                    resolver.update(resUri, values, null, null);
                } catch (Exception e) {
                    // The pending entry that was inserted holds no video, so it is removed.
                    if (resUri != null) {
                        resolver.delete(resUri, null, null);
                    }
                    callback.onFailure(srcFile, String.format("exception occurred while copy file, exception: %s. srcFile: %s", e.toString(), file));
                    return;
                } finally {
                    try {
                        if (bis != null) {
                            bis.close();
                        }
                        if (os != null) {
                            os.close();
                        }
                    } catch (Exception ignored) {

                    }
                }

                // resUri is non-null here, because a null Uri was thrown as an exception above.
                callback.onSuccess(srcFile, resUri);
                return;
            }

            File applicationDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
            // The legacy target is <public Movies>/<album>, created with its parents when it is
            // missing.
            File targetDir = new File(applicationDir, mDefaultAlbumName);
            if (!targetDir.exists()) {
                if (!targetDir.mkdirs()) {
                    String errMsg = "can not create dest dir while move. destDir: " + targetDir.toString();
                    Log.e(Tag, errMsg);
                    callback.onFailure(srcFile, errMsg);
                    return;
                }
            }
            // The copy keeps the source file name.
            File destFile = new File(targetDir, file.getName());

            // copy file
            try {
                // A false return is turned into an exception so both kinds of copy failure produce
                // the same message format.
                if (!FileUtil.copyFile(file.getAbsolutePath(), destFile.getAbsolutePath())) {
                    throw new Exception("FileUtil copy file failed");
                }
            } catch (Exception e) {
                callback.onFailure(srcFile, String.format("exception occurred while copy file, exception: %s. srcFile: %s, destFile: %s", e.toString(), file, destFile));
                return;
            }

            // 插入视频信息
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DISPLAY_NAME, destFile.getName());
            values.put(MediaStore.Video.Media.TITLE, destFile.getName());
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/*");
            // 保存文件
            values.put(MediaStore.Video.Media.DATA, destFile.getAbsolutePath());
            ContentResolver resolver = context.getContentResolver();
            resUri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

            // 通知图库更新
            MediaScannerConnection.scanFile(context, new String[]{destFile.getAbsolutePath()}, null, null);
        } else {
            callback.onFailure(srcFile, "file does not exist or external storage is not mounted. srcFile: " + file);
            return;
        }

        // Before Q, resUri is null when MediaStore refused the entry; the file is copied all the same.
        callback.onSuccess(srcFile, resUri);
    }

    /**
     * @brief Android Q 根据Uri获取文件路径
     * @param contentUri uri
     * @param contentResolver context resolver
     * */
    public static String getFilePathFromContentUri(Uri contentUri, ContentResolver contentResolver) {
        // Asks only for the DATA column and reads it from the first row of the result.
        String[] filePathColumn = { MediaStore.Video.Media.DATA };
        // Returns null when the query yields no cursor or no row.
        Cursor cursor = contentResolver.query(contentUri, filePathColumn, null, null, null);
        String videoPath = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                videoPath = cursor.getString(columnIndex);
            }
            cursor.close();
        }

        return videoPath;
    }

    /**
     * @brief Android Q 根据Uri获取对应文件的fd
     * */
    public static int accessVideoFromUri(Context context, String uriStr) {
        // Returns -1 for a null context, and also when parsing or opening fails, including a null
        // descriptor whose detachFd throws inside the try.
        if (context == null) {
            return -1;
        }

        try {
            Uri uri = Uri.parse(uriStr);
            // Can not call ParcelFileDescriptor.close() as it would close the fd
            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
            // detachFd hands the raw descriptor to the caller, who must release it, for example
            // through close.
            return pfd.detachFd();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * @brief Closes an open video file descriptor.
     */
    public void close(int fd) {
        // Negative values such as the -1 failure result of accessVideoFromUri are skipped.
        if (fd >= 0) {
            try {
                // adoptFd takes ownership of the raw descriptor so that closing the wrapper
                // releases it.
                ParcelFileDescriptor.adoptFd(fd).close();
            } catch (IOException e) {
                Log.e(Tag, "failed to close fd: " + fd);
            }
        }
    }

    /**
     * @brief Android Q 根据Uri删除Video
     * */
    public static int deleteVideoWithUri(Context context, String uriStr) {
        if (context == null) {
            return -1;
        }
        try {
            Uri uri = Uri.parse(uriStr);
            // Returns the number of rows the resolver deleted, or -1 for a null context or any
            // exception.
            return context.getContentResolver().delete(uri, null, null);
        } catch (Exception e) {
            return -1;
        }
    }
}

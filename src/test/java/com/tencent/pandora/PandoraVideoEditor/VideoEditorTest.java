/*
 * Tests the video editor's Unity bridge and GalleryUtil under Robolectric. setUp launches the game
 * host, mounts external storage, writes a small clip file and initialises the editor toward the
 * Pandora/OnVideo receiver. Each test gathers the Unity messages sent inside a block with
 * unity(...) and compares them with strings built by msg. For gallery saves, the nested provider
 * is registered under the "media" authority, so resolver calls on Media.EXTERNAL_CONTENT_URI reach
 * its in-memory row list instead of a real media database.
 */
package com.tencent.pandora.PandoraVideoEditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.ixtefen.game.mbmtw.GameStartTest.unity;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Video.Media;

import com.ixtefen.game.mbmtw.GameStartTest;
import com.tencent.liteav.demo.videoediter.TCVideoPreprocessActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoEditorTest {
    /**
     * Prefix of every expected Unity message; it matches the receiver that setUp passes to init.
     */
    private static final String TO = "Pandora.OnVideo: ";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Written fresh by setUp with the five bytes "video", which the gallery tests read back from
     * the copied file.
     */
    private File clip;

    /** MediaStore: rows of values; a row's file is DATA, or else RELATIVE_PATH on external storage. */
    public static class MediaStore extends ContentProvider {
        /**
         * Row id n lives at index n-1; a deleted row stays as a null entry, so later ids never
         * shift.
         */
        final List<ContentValues> rows = new ArrayList<>();

        ContentValues row(Uri uri) {
            // For example, id 2 reads rows.get(1); an id past the list throws
            // IndexOutOfBoundsException.
            return rows.get((int) ContentUris.parseId(uri) - 1);
        }

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }

        public Uri insert(Uri uri, ContentValues given) {
            // Copied so that adding DATA below leaves the caller's values untouched.
            ContentValues values = new ContentValues(given);
            if (!values.containsKey(Media.DATA)) {
                // With no DATA given, the path is built from the external storage root,
                // RELATIVE_PATH and DISPLAY_NAME; "Movies/Clips" with a name "clip.mp4" gives
                // <root>/Movies/Clips/clip.mp4.
                values.put(Media.DATA, Environment.getExternalStorageDirectory() + "/"
                        + values.getAsString(Media.RELATIVE_PATH) + "/" + values.getAsString(Media.DISPLAY_NAME));
            }
            rows.add(values);
            // The returned id is the new list size, so the first insert gets id 1 and the second
            // id 2, as saveVideoToGallery expects.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        public int update(Uri uri, ContentValues values, String where, String[] args) {
            // Merges the new values into the row, for example the IS_PENDING value checked later;
            // the where clause is ignored and the count is always 1.
            row(uri).putAll(values);
            return 1;
        }

        public int delete(Uri uri, String where, String[] args) {
            // set returns the previous entry, so deleting a row again returns 0, which
            // deleteVideoWithUri passes on.
            return rows.set((int) ContentUris.parseId(uri) - 1, null) == null ? 0 : 1;
        }

        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            if (row(uri) != null) {
                // Only the first requested column is returned. A deleted row gives an empty
                // cursor, which is how getFilePathFromContentUri comes to return null.
                cursor.addRow(new Object[] {row(uri).get(columns[0])});
            }
            return cursor;
        }

        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = new File(row(uri).getAsString(Media.DATA));
            // Creates the parent folders so that opening a new path for writing under external
            // storage can succeed.
            file.getParentFile().mkdirs();
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Before
    public void setUp() throws Exception {
        GameStartTest.launch();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        clip = new File(app.getFilesDir(), "clip.mp4");
        Files.write(clip.toPath(), "video".getBytes());
        // Sets the Pandora/OnVideo receiver that TO expects; openVideoEditer shows that a later
        // init with other names does not replace it.
        VideoEditor.pandora_video_editer_init("Pandora", "OnVideo", "url", "key");
    }

    /**
     * For example, msg(-2, "can't find file") gives TO followed by the JSON with retCode "-2";
     * newVideoPath is always empty here.
     */
    static String msg(int code, String text) {
        return TO + "{\"type\": \"VideoEditerCallback\",\"retCode\": \"" + code + "\", \"retMsg\": \"" + text
                + "\", \"newVideoPath\": \"\"}";
    }

    static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void openVideoEditer() {
        List<String> seen = unity(() -> {
            VideoEditor.pandora_video_editer_init("Other", "Ignored", "", "");
            VideoEditor.pandora_open_video_editer("");
            VideoEditor.pandora_open_video_editer(clip.getPath() + ".gone");
        });
        // The empty path and the missing path together yield a single -2 message.
        assertEquals(List.of(msg(-2, "can't find file")), seen);

        // Set before opening so that it reaches the started activity as the musicDirectory extra.
        VideoEditor.pandora_video_editor_setMusicDir("/music");
        VideoEditor.pandora_open_video_editer(clip.getPath());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(TCVideoPreprocessActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(clip.getPath(), started.getStringExtra("key_video_editer_path"));
        assertEquals("/music", started.getStringExtra("musicDirectory"));
        // Creating the activity refuses the licence given in setUp, finishes at once and reports
        // -1.
        seen = unity(() -> assertTrue(
                Robolectric.buildActivity(TCVideoPreprocessActivity.class, started).create().get().isFinishing()));
        assertEquals(List.of(msg(-1, "licence refused")), seen);
    }

    @Test
    public void saveVideoToGallery() throws Exception {
        // Registered under "media", the authority of Media.EXTERNAL_CONTENT_URI, so the saves
        // insert their rows here.
        MediaStore store = Robolectric.setupContentProvider(MediaStore.class, "media");
        List<String> seen = unity(() -> {
            VideoEditor.pandora_save_video_to_gallery(clip.getPath(), null);
            VideoEditor.pandora_save_video_to_gallery(clip.getPath(), "Clips");
            VideoEditor.pandora_save_video_to_gallery(clip.getPath() + ".gone", null);
        });
        Uri first = ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, 1);
        Uri second = ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, 2);
        // The two successful saves answer 1 with the new row's URI, with ids in call order; the
        // missing source file answers -3.
        assertEquals(List.of(msg(1, first.toString()), msg(1, second.toString())), seen.subList(0, 2));
        assertTrue(seen.get(2), seen.get(2).contains("\"retCode\": \"-3\""));
        ContentValues row = store.rows.get(0);
        // With no album, the video goes to Movies/Screen Recorder; a named album goes to
        // Movies/<album>.
        assertEquals("Movies/Screen Recorder", row.get(Media.RELATIVE_PATH));
        // After the copy the row is no longer pending.
        assertEquals(0, (int) row.getAsInteger(Media.IS_PENDING));
        assertEquals("video", read(row.getAsString(Media.DATA)));
        row = store.rows.get(1);
        assertEquals("Movies/Clips", row.get(Media.RELATIVE_PATH));

        // Reads DATA back through query's single column.
        assertEquals(row.get(Media.DATA), GalleryUtil.getFilePathFromContentUri(second, app.getContentResolver()));
        // Both a null context and an authority that no provider serves give -1.
        assertEquals(-1, GalleryUtil.accessVideoFromUri(null, first.toString()));
        assertEquals(-1, GalleryUtil.accessVideoFromUri(app, "content://nowhere/1"));
        // The first delete removes row 1 and the second finds nothing, so both the count and the
        // path lookup follow the null entry.
        assertEquals(1, GalleryUtil.deleteVideoWithUri(app, first.toString()));
        assertEquals(0, GalleryUtil.deleteVideoWithUri(app, first.toString()));
        assertNull(GalleryUtil.getFilePathFromContentUri(first, app.getContentResolver()));
        assertEquals(-1, GalleryUtil.deleteVideoWithUri(null, first.toString()));
    }

    /** accessVideoFromUri is shown here: Robolectric detaches no fd from API 29 on. */
    @Test
    @Config(sdk = 28)
    public void saveVideoToGalleryBeforeQ() throws Exception {
        Robolectric.setupContentProvider(MediaStore.class, "media");
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        // Makes Clips/clip.mp4 a directory, so the second save's target is taken and it reports
        // -3.
        assertTrue(new File(movies, "Clips/clip.mp4").mkdirs());
        List<String> seen = unity(() -> {
            VideoEditor.pandora_save_video_to_gallery(clip.getPath(), null);
            VideoEditor.pandora_save_video_to_gallery(clip.getPath(), "Clips");
        });
        // Below API 29 the file is copied under the public Movies folder.
        assertEquals("video", read(movies + "/Screen Recorder/clip.mp4"));
        String uri = ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, 1).toString();
        assertEquals(msg(1, uri), seen.get(0));
        assertTrue(seen.get(1), seen.get(1).contains("\"retCode\": \"-3\""));
        int fd = GalleryUtil.accessVideoFromUri(app, uri);
        // A valid descriptor is non-negative and is closed so it does not stay open.
        assertTrue(fd >= 0);
        new GalleryUtil().close(fd);
    }
}

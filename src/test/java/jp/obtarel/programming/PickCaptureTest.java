/*
 * Drives each way a file or image reaches the game: a picked file, a camera photo, an album image,
 * a camera video, a viewed document and a dropped URI. A test starts the activity and calls a
 * PlatformFunctions entry point. It then completes the activity that the code started for a result
 * by handing Robolectric a result code and data. Finally it reads the last "filepath" or "url" the
 * game heard. setUp installs FakeMediaStore so that media items can be inserted and queried. It
 * also makes AsyncTask work run inline, so the game has heard the result before the assertions
 * run.
 */
package jp.obtarel.programming;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.DragEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

import game.ShadowPlatformFunctions.Command;

@RunWith(RobolectricTestRunner.class)
public class PickCaptureTest {
    /**
     * Set at the start of each test; write, result and assertFittedAndTurned read it and need it
     * set first.
     */
    private GameActivity activity;

    @Before
    public void setUp() {
        // Installed before any activity starts, so capture output items and the queries below go
        // to the fake store.
        FakeMediaStore.install();
        // the picked image is read in an AsyncTask: run it at once
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Package-visible so RecordingTest can reuse it; grants whatever the last prompt asked for.
     */
    static void grantRequested(GameActivity activity) {
        AppHarness.answerPermissionPrompt(activity, true);
    }

    /**
     * Returns the filepath of the most recent command of that name; it throws if none was heard,
     * which fails the test.
     */
    private static String last(String command) {
        List<Command> heard = AppHarness.heard(command);
        return AppHarness.value(heard.get(heard.size() - 1), "filepath");
    }

    /**
     * Decodes with the platform default charset, which is enough for the ASCII contents the tests
     * write.
     */
    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()));
    }

    /**
     * Writes through the activity's content resolver, standing in for the camera app writing into
     * the output item it was handed.
     */
    private void write(Uri uri, byte[] data) throws Exception {
        try (OutputStream os = activity.getContentResolver().openOutputStream(uri)) {
            os.write(data);
        }
    }

    /** A 400x200 photo whose EXIF says to turn it by 90 degrees. */
    private static byte[] rotatedJpeg() throws Exception {
        // The JPEG is saved first and the orientation tag is added to the saved file. The whole
        // file is then returned, so it can be copied into a content item with its EXIF intact.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.jpg");
        try (OutputStream os = new FileOutputStream(file)) {
            Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        return Files.readAllBytes(file.toPath());
    }

    /**
     * Takes the next activity started for a result, checks its action, and delivers resultCode and
     * data to it as if that activity had finished.
     */
    private void result(String action, int resultCode, Intent data) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
    }

    @Test
    public void pickedFileReachesTheGameAsReadablePath() throws Exception {
        activity = AppHarness.startActivity();
        // The song lives in the file provider directory, so getFileProviderUri can give it out as
        // a content URI.
        File song = new File(PlatformFunctions.getFileProviderDirPath(), "song.m4a");
        PlatformFunctions.writeToFile(song.getPath(), "sound".getBytes(), false);

        PlatformFunctions.pickFile(100);
        // A content URI comes back as a copy: a different path, the same file name, and the same
        // bytes.
        result(Intent.ACTION_GET_CONTENT, RESULT_OK, new Intent().setData(PlatformFunctions.getFileProviderUri(activity, song)));
        String copy = last("onPickFile");
        assertNotEquals(song.getPath(), copy);
        assertTrue(copy.endsWith("/song.m4a"));
        assertEquals("sound", read(copy));

        // A file URI passes through unchanged as the original path.
        PlatformFunctions.pickFile(102);
        result(Intent.ACTION_GET_CONTENT, RESULT_OK, new Intent().setData(Uri.fromFile(song)));
        assertEquals(song.getPath(), last("onPickFile"));

        // A cancelled pick tells the game nothing, so the count stays at the two earlier picks.
        PlatformFunctions.pickFile(101);
        result(Intent.ACTION_GET_CONTENT, RESULT_CANCELED, null);
        assertEquals(2, AppHarness.heard("onPickFile").size());
    }

    /**
     * The file must lie in the cache dir and decode as 100 wide and 200 high. The 400x200
     * landscape source therefore came back portrait, meaning the EXIF turn was applied, and scaled
     * down.
     */
    private void assertFittedAndTurned(String path) {
        assertTrue(path.startsWith(activity.getCacheDir().getPath()));
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        assertEquals(100, bitmap.getWidth());
        assertEquals(200, bitmap.getHeight());
    }

    @Test
    @Config(shadows = TypedBitmapFactory.class)
    public void cameraPhotoAndAlbumImageComeBackFittedAndTurned() throws Exception {
        activity = AppHarness.startActivity();
        // No image is heard before the prompt is answered; the capture waits on the permission.
        PlatformFunctions.captureCamera(1, 100, 100);
        assertEquals(0, AppHarness.heard("onCameraImage").size());
        grantRequested(activity);

        // the camera writes into the item it was given and returns no data
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // After the grant, the next activity for result is the image capture, carrying the
        // EXTRA_OUTPUT item to write into.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        write(output, rotatedJpeg());
        // The result intent is empty, so the code has to read the photo from the output item it
        // created.
        shadowOf(activity).receiveResult(started.intent, RESULT_OK, new Intent());
        assertFittedAndTurned(last("onCameraImage"));

        // The second request opens ACTION_GET_CONTENT instead. It is answered with the first
        // photo's item, which must be turned and fitted the same way.
        PlatformFunctions.captureCamera(2, 100, 100);
        result(Intent.ACTION_GET_CONTENT, RESULT_OK, new Intent().setData(output));
        assertEquals(2, AppHarness.heard("onCameraImage").size());
        assertFittedAndTurned(last("onCameraImage"));
    }

    @Test
    public void videoIsCopiedAndCancelDropsTheUnusedItem() throws Exception {
        activity = AppHarness.startActivity();
        // The permission is granted up front, so the capture starts without a prompt.
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);

        // With this request the output item gets video bytes. The result names that item, and the
        // game hears a cache copy called capturedvideo.mp4 with the same contents.
        PlatformFunctions.captureCamera(3, 640, 480);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        write(output, "movie".getBytes());
        shadowOf(activity).receiveResult(started.intent, RESULT_OK, new Intent().setData(output));
        assertEquals(PlatformFunctions.makeCachePath("capturedvideo.mp4"), last("onCameraImage"));
        assertEquals("movie", read(last("onCameraImage")));

        // A cancelled video capture reports an empty filepath. The item made for it is removed, so
        // only the first video remains in the store.
        PlatformFunctions.captureCamera(3, 640, 480);
        result(MediaStore.ACTION_VIDEO_CAPTURE, RESULT_CANCELED, null);
        assertEquals("", last("onCameraImage"));
        try (Cursor items = activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(1, items.getCount());
        }
    }

    @Test
    public void readableContentReachesTheGameAsFileUrl() throws Exception {
        // A Downloads item named work.proj holding "project" is made before the activity is
        // launched to ACTION_VIEW it.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "work.proj");
        Uri doc = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        try (OutputStream os = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(doc)) {
            os.write("project".getBytes());
        }
        activity = AppHarness.start(new Intent(Intent.ACTION_VIEW, doc, RuntimeEnvironment.getApplication(), GameActivity.class)).get();
        String url = AppHarness.value(AppHarness.heard("onCustomUrlScheme").get(0), "url");
        assertTrue(url.startsWith("file://"));
        assertEquals("project", read(url.substring("file://".length())));

        // a dropped URI that can't be read goes to the game as it is
        Uri gone = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "99");
        View frame = activity.findViewById(App.get().getResourceId("FrameLayoutForGL", "id"));
        // DRAG_STARTED goes first because Android delivers ACTION_DROP only to views that accepted
        // the drag start.
        frame.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).build());
        frame.dispatchDragEvent(
                DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setClipData(ClipData.newRawUri("", gone)).build());
        // The second onCustomUrlScheme carries the unreadable URI's string unchanged.
        assertEquals(gone.toString(), AppHarness.value(AppHarness.heard("onCustomUrlScheme").get(1), "url"));
    }
}

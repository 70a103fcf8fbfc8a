/*
 * Checks that sendFile shares a file from the app cache dir through the app's FileProvider. The
 * activity starts ACTION_SEND with an EXTRA_STREAM content URI whose external_cache path points at
 * the file. Through the content resolver, that URI reads back the same bytes, display name, size
 * and the video/mp4 type.
 */
package jp.obtarel.programming;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SendFileTest {
    @Test
    public void sentFileReadsBackThroughItsContentUri() throws Exception {
        GameActivity activity = AppHarness.startActivity();
        byte[] data = "sent bytes".getBytes(StandardCharsets.UTF_8);
        // The file sits in getAppCacheDir; the external_cache segment of the expected URI is the
        // provider's name for that folder.
        File file = new File(App.get().getAppCacheDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }

        PlatformFunctions.sendFile(file.getPath());

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The typed getParcelableExtra overload, which checks that the extra is a Uri.
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content://jp.obtarel.programming.fileprovider/external_cache/clip.mp4", uri.toString());
        ContentResolver resolver = activity.getContentResolver();
        try (InputStream in = resolver.openInputStream(uri)) {
            assertArrayEquals(data, in.readAllBytes());
        }
        // A null projection asks the provider for its default columns, which must include
        // OpenableColumns.DISPLAY_NAME and SIZE.
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("clip.mp4", c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(data.length, c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
        // The type comes from the .mp4 extension, since the file holds no real video.
        assertEquals("video/mp4", resolver.getType(uri));
    }
}

/*
 * Exercises PlatformFunctions' file helpers, imported statically, on the app's real directories
 * under Robolectric. It covers cache clean-up in init, path building, writing, copying, moving,
 * deleting, permission changes, hashing, reading a sound's length and copying bundled assets out.
 * Each test creates its own files and checks them through the same helpers or java.nio.
 */
package jp.obtarel.programming;

import static jp.obtarel.programming.PlatformFunctions.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class FileStorageTest {
    private static byte[] read(String path) throws Exception {
        return Files.readAllBytes(Paths.get(path));
    }

    @Test
    public void initClearsTheCacheButKeepsFreshEntries() {
        String stale = makeCachePath("old.txt");
        // A cache file named with the current readable timestamp counts as fresh and survives
        // init, while one with a plain name is removed.
        String fresh = makeCachePath(PEUtils.getReadableTimestamp() + ".txt");
        String pdf = getPdfDirPath() + "/a.pdf";
        String export = makeExportPath("a.proj");
        // Export paths live in the fileprovider folder of the external cache dir.
        assertEquals(new File(App.get().getExternalCacheDir(), "fileprovider/a.proj").getPath(), export);
        for (String path : new String[] {stale, fresh, pdf, export}) {
            // Parent directories are made first, since the PDF and export folders may not exist
            // yet.
            createDirectory(new File(path).getParent());
            assertTrue(writeToFile(path, new byte[] {1}, false));
        }
        assertTrue(init());
        assertFalse(fileExistsAtPath(stale));
        assertTrue(fileExistsAtPath(fresh));
        // init removes the whole PDF directory and the exports, but leaves the fileprovider
        // directory in place.
        assertFalse(fileExistsAtPath(getPdfDirPath()));
        assertFalse(fileExistsAtPath(export));
        assertTrue(isDirectory(getFileProviderDirPath()));
    }

    @Test
    public void fileOperations() throws Exception {
        String dir = makeDocumentPath("/work");
        // A leading slash is still placed under the files dir.
        assertEquals(new File(App.get().getFilesDir(), "work").getPath(), dir);
        assertTrue(createDirectory(dir + "/sub"));
        // Creating a directory that already exists also returns true.
        assertTrue(createDirectory(dir + "/sub"));
        String a = dir + "/sub/a.txt";
        assertTrue(writeToFile(a, "hello world".getBytes(), true));
        // With the flag set, no ".tmp" file is left beside the target.
        assertFalse(fileExistsAtPath(a + ".tmp"));
        assertTrue(writeToFile(a, "bye".getBytes(), false));
        // A second write replaces the whole file: "bye" rather than "byelo world".
        assertEquals("bye", new String(read(a)));

        assertTrue(copyFile(a, dir + "/b.txt"));
        // Copying a missing source returns false.
        assertFalse(copyFile(dir + "/none", dir + "/c.txt"));
        createDirectory(dir + "/copy");
        writeToFile(dir + "/copy/old.txt", new byte[0], false);
        assertTrue(copyDirectory(dir + "/sub", dir + "/copy"));
        // copyDirectory replaces what was at the destination, so old.txt is gone.
        assertArrayEquals(new String[] {"a.txt"}, getFileNames(dir + "/copy"));
        assertTrue(moveFile(dir + "/b.txt", dir + "/copy/a.txt"));
        // Moving onto an existing file succeeds; the second move fails because the source is gone.
        assertFalse(moveFile(dir + "/b.txt", dir + "/copy/a.txt"));
        assertEquals("bye", new String(read(dir + "/copy/a.txt")));
        // A directory is removed together with its contents.
        assertTrue(unlinkFile(dir + "/copy"));
        assertFalse(fileExistsAtPath(dir + "/copy"));
        // Listing a missing directory gives an empty array, not null.
        assertEquals(0, getFileNames(dir + "/copy").length);
        assertArrayEquals(new String[] {"sub"}, getFileNames(dir));

        // Applied below dir as well: a.txt gains owner execute and loses owner write.
        chmod(new File(dir), true, false, true, true);
        Set<PosixFilePermission> perms = Files.getPosixFilePermissions(Paths.get(a));
        assertTrue(perms.contains(PosixFilePermission.OWNER_EXECUTE));
        assertFalse(perms.contains(PosixFilePermission.OWNER_WRITE));
        // Restores write access so the files can be changed or removed later.
        chmod(new File(dir), true, true, true, true);

        // The digest is expected as 64 lowercase hex characters.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                getSHA256Hash("abc".getBytes()));
    }

    @Test
    public void durationOfASound() {
        // Half a second of 8 kHz mono 16-bit silence.
        ByteBuffer wav = ByteBuffer.allocate(44 + 8000).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8 (36 + 8000). The header gives PCM format 1, one
        // channel, 8000 Hz, a byte rate of 16000, block align 2, 16 bits, and 8000 data bytes, so
        // 8000 / 16000 = 0.5 s.
        wav.put("RIFF".getBytes()).putInt(36 + 8000).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(8000);
        String path = makeCachePath("tone.wav");
        writeToFile(path, wav.array(), false);
        // Robolectric's MediaPlayer does not decode: it is told the length a real one would find.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(500, 0));
        assertEquals(500, getDuration(path));
        // A file that doesn't exist has a length of 0.
        assertEquals(0, getDuration(makeCachePath("none.wav")));
    }

    @Test
    public void bundledAssetsCopyOut() throws Exception {
        String font = "font/rounded-x-mplus-1p-bold.ttf";
        byte[] asset = App.get().getAssets().open(font).readAllBytes();
        String dst = makeCachePath("font.ttf");
        assertTrue(copyResourceToPath(font, dst, true));
        // The copied font matches the asset byte for byte.
        assertArrayEquals(asset, read(dst));
        // With overwrite, a copy of the asset's size is kept where openFd can size the asset (the
        // test PNG is stored as is); the font is stored compressed, so its copy is written again.
        String png = makeCachePath("green.png");
        assertTrue(copyResourceToPath("green.png", png, true));
        byte[] spoilt = read(png);
        // Flipping one bit keeps the size, so the next copy leaves the changed PNG as it is.
        spoilt[0] ^= 1;
        writeToFile(png, spoilt, false);
        assertTrue(copyResourceToPath("green.png", png, true));
        assertArrayEquals(spoilt, read(png));
        spoilt = asset.clone();
        spoilt[0] ^= 1;
        // The same size change on the font's copy is overwritten, because the font's size can't be
        // read through openFd.
        writeToFile(dst, spoilt, false);
        assertTrue(copyResourceToPath(font, dst, true));
        assertArrayEquals(asset, read(dst));

        String dir = makeCachePath("fonts");
        // A directory asset is copied file by file into a directory at the destination.
        assertTrue(copyResourceToPath("font", dir, true));
        assertEquals(Arrays.asList("rounded-x-mplus-1p-bold.ttf"), Arrays.asList(getFileNames(dir)));
        assertArrayEquals(asset, read(dir + "/rounded-x-mplus-1p-bold.ttf"));
        // A missing asset returns false.
        assertFalse(copyResourceToPath("none", makeCachePath("none"), true));
    }
}

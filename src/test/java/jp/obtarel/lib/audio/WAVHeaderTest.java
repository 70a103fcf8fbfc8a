/*
 * Checks WAVHeader against files built by hand. wav writes a standard 44-byte PCM header followed
 * by the samples. The tests check that WAVHeader builds the same header bytes, reads back rate,
 * channels and counts, and rejects text, truncated files and files whose tags are damaged.
 */
package jp.obtarel.lib.audio;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WAVHeaderTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes a standard 44-byte-header 16-bit PCM WAV file without WAVHeader. */
    public static File wav(File f, int rate, int channels, short... samples) throws IOException {
        // 44 header bytes plus 2 bytes for each 16-bit sample; every field is little-endian, as
        // WAV needs.
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * samples.length).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8, which is 36 plus the data bytes; byte rate is
        // rate × 2 × channels, and block align is 2 × channels.
        b.put("RIFF".getBytes()).putInt(36 + 2 * samples.length).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) channels).putInt(rate)
                .putInt(rate * 2 * channels).putShort((short) (2 * channels)).putShort((short) 16)
                .put("data".getBytes()).putInt(2 * samples.length);
        for (short s : samples) b.putShort(s);
        Files.write(f.toPath(), b.array());
        return f;
    }

    @Test
    public void headerRoundTripsThroughAStandardWavFile() throws IOException {
        // 2000 shorts in stereo are 1000 frames, so the header below is built with 1000 samples,
        // and each sample takes 4 bytes (2 bytes × 2 channels).
        File f = wav(tmp.newFile(), 22050, 2, new short[2000]);
        byte[] standard = Arrays.copyOf(Files.readAllBytes(f.toPath()), 44);
        assertArrayEquals(standard, new WAVHeader(22050, 2, 1000).getHeader());

        WAVHeader parsed = new WAVHeader(f);
        assertEquals(22050, parsed.getSampleRate());
        assertEquals(2, parsed.getChannels());
        assertEquals(1000, parsed.getNumSamples());
        assertEquals(4, parsed.getNumBytesPerSample());
        assertArrayEquals(standard, parsed.getHeader());
    }

    @Test
    public void refusesFilesThatAreNotWav() throws IOException {
        File f = wav(tmp.newFile(), 8000, 1, new short[100]);
        byte[] good = Files.readAllBytes(f.toPath());
        // The bad inputs are plain text, a file cut to 40 bytes (shorter than a header), and four
        // copies, each with one tag damaged.
        byte[][] bad = { "just some text, long enough to fill a whole header, but no sound".getBytes(),
                Arrays.copyOf(good, 40), good.clone(), good.clone(), good.clone(), good.clone() };
        int[] at = {0, 8, 12, 36}; // RIFF, WAVE, fmt, data
        // XOR 0x20 flips the case of the tag's second letter, so "RIFF" becomes "RiFF" and the tag
        // no longer matches.
        for (int i = 0; i < at.length; i++) bad[2 + i][at[i] + 1] ^= 0x20;
        for (byte[] bytes : bad) {
            Files.write(f.toPath(), bytes);
            try {
                new WAVHeader(f);
                // The failure message shows the first 16 bytes, which tells which input was
                // accepted.
                fail("parsed " + new String(bytes, 0, 16));
            } catch (IOException expected) {
            }
        }
    }
}

/*
 * Covers readSoundSamples, trimSound and trimmed playback, for WAV files and for other sounds.
 * Other sounds are faked by registering raw PCM as the single track of a path with
 * ShadowMediaExtractor, so the MediaCodec and muxer paths have something to read. The shared
 * fixture is two seconds of 8 kHz stereo, silent and then loud. Its per-channel peaks let
 * assertSilentThenLoud check both the time range and the channel chosen.
 */
package jp.obtarel.programming;

import static jp.obtarel.lib.audio.WAVHeaderTest.wav;
import static org.junit.Assert.*;

import android.media.MediaFormat;
import android.os.Looper;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import jp.obtarel.lib.audio.WAVHeader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** 2 s of 8 kHz stereo: the first second silent, then a square wave, left ±16000 and right ±8000. */
    private static short[] silentThenLoud() {
        // 2 s × 8000 Hz × 2 channels gives 32000 interleaved shorts. Starting at index 16000,
        // frame 8000 (one second in), i steps one frame, left then right.
        short[] s = new short[2 * 16000];
        for (int i = 16000; i < s.length; i += 2) {
            // i % 4 flips each frame: index 16000 is +, 16002 is −, 16004 is +, which makes a
            // square wave two frames long.
            int sign = i % 4 == 0 ? 1 : -1;
            s[i] = (short) (16000 * sign);
            s[i + 1] = (short) (8000 * sign);
        }
        return s;
    }

    /** Registers the samples as the one audio track of path, as a sound that isn't WAV. */
    private static byte[] otherSound(String path, short[] samples, int channels) {
        // 16-bit little-endian PCM, two bytes per sample.
        ByteBuffer b = ByteBuffer.allocate(2 * samples.length).order(ByteOrder.LITTLE_ENDIAN);
        for (short s : samples) b.putShort(s);
        MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", 8000, channels);
        // Duration in microseconds: 32000 / 2 / 8000 = 2 s, which is 2,000,000.
        format.setLong(MediaFormat.KEY_DURATION, 1000000L * samples.length / channels / 8000);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, b.array());
        return b.array();
    }

    private static void assertPeaks(float peak, float[] samples) {
        // 80 values per second of sound; within 1e-4, each must have the same magnitude.
        assertEquals(80, samples.length); // one second, down-scaled
        for (float v : samples) assertEquals(peak, Math.abs(v), 1e-4f);
    }

    private static void assertSilentThenLoud(String path) {
        // Going by the fixture, the arguments are start second, end second and channel. Second 0–1
        // is silent; second 1–2 peaks at 16000/32768 ≈ 0.488 on channel 0 and 8000/32768 ≈ 0.244
        // on channel 1.
        assertPeaks(0f, PlatformFunctions.readSoundSamples(path, 0, 1, 0));
        assertPeaks(16000 / 32768f, PlatformFunctions.readSoundSamples(path, 1, 2, 0));
        assertPeaks(8000 / 32768f, PlatformFunctions.readSoundSamples(path, 1, 2, 1));
    }

    @Test
    public void readSoundSamplesReadsEachChannelOfTheRange() throws Exception {
        assertSilentThenLoud(wav(tmp.newFile("a.wav"), 8000, 2, silentThenLoud()).getPath());

        File text = tmp.newFile("b.wav");
        Files.write(text.toPath(), "no sound here".getBytes());
        // A .wav name on text bytes yields null, not an empty array.
        assertNull(PlatformFunctions.readSoundSamples(text.getPath(), 0, 1, 0));
    }

    @Test
    public void readSoundSamplesDecodesOtherSoundsThroughMediaCodec() throws Exception {
        String path = new File(tmp.getRoot(), "a.m4a").getPath();
        otherSound(path, silentThenLoud(), 2);
        assertSilentThenLoud(path);
    }

    @Test
    public void trimSoundCutsAWavToTheRange() throws Exception {
        // 16000 mono samples at 8000 Hz is two seconds, with each sample equal to its index.
        short[] ramp = new short[16000];
        for (int i = 0; i < ramp.length; i++) ramp[i] = (short) i;
        File src = wav(tmp.newFile("src.wav"), 8000, 1, ramp);
        File dst = new File(tmp.getRoot(), "dst.wav");

        // 0.5–1.5 s is 8000 samples.
        assertTrue(PlatformFunctions.trimSound(src.getPath(), dst.getPath(), 0.5f, 1.5f));
        WAVHeader header = new WAVHeader(dst);
        assertEquals(8000, header.getSampleRate());
        assertEquals(1, header.getChannels());
        assertEquals(8000, header.getNumSamples());
        byte[] in = Files.readAllBytes(src.toPath()), out = Files.readAllBytes(dst.toPath());
        // In bytes after the 44-byte header: 0.5 s × 8000 × 2 = 8000 up to 1.5 s × 8000 × 2 =
        // 24000, so the data is copied byte for byte.
        assertArrayEquals(Arrays.copyOfRange(in, 44 + 8000, 44 + 24000), Arrays.copyOfRange(out, 44, out.length));

        // a trim that fails gives nothing, not the earlier trim
        File text = tmp.newFile("text.wav");
        Files.write(text.toPath(), "no sound here".getBytes());
        assertFalse(PlatformFunctions.trimSound(text.getPath(), new File(tmp.getRoot(), "dst2.wav").getPath(), 0.5f, 1.5f));
    }

    /** Robolectric's extractor has no sample times, so only the copy through the muxer shows here. */
    @Test
    public void trimSoundCopiesOtherSoundsThroughTheMuxer() throws Exception {
        String src = new File(tmp.getRoot(), "a.m4a").getPath();
        byte[] data = otherSound(src, silentThenLoud(), 2);
        File dst = new File(tmp.getRoot(), "dst.m4a");

        // With the full 0–2 s range, the muxed output equals the registered track bytes.
        assertTrue(PlatformFunctions.trimSound(src, dst.getPath(), 0f, 2f));
        assertArrayEquals(data, Files.readAllBytes(dst.toPath()));
    }

    @Test
    public void startVoicePlaybackPlaysATrimmedCopyWhereSeekingIsUnavailable() throws Exception {
        // With this manufacturer, playback first trims into trim.m4a in the cache, as the check on
        // that file below shows.
        ShadowBuild.setManufacturer("p706");
        AppHarness.startActivity();
        File src = wav(tmp.newFile("voice.wav"), 8000, 1, new short[16000]);
        String trimmed = PlatformFunctions.makeCachePath("trim.m4a");
        // Registers a 1000 ms length for the trimmed file so the shadow player can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(trimmed), new ShadowMediaPlayer.MediaInfo(1000, 0));

        PlatformFunctions.startVoicePlayback(src.getPath(), 0.25f, 0.5f, 1.5f);
        // 0.5–1.5 s of 8000 Hz mono is 8000 samples, and the file is written as WAV despite its
        // .m4a name.
        assertEquals(8000, new WAVHeader(trimmed).getNumSamples());
        // Two seconds of main-thread time passes the 1000 ms length, so exactly one completion is
        // heard.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, AppHarness.heard("onPlaybackComplete").size());
    }
}

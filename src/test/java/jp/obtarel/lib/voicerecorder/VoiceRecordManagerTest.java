/*
 * Robolectric tests that run VoiceRecordManager's recorders and players for each RecorderType
 * through Android shadows. Each test sets the manager's type, gets a recorder or player from it,
 * and registers the shared listeners. Those listeners set started and append end reasons and
 * played amplitudes to lists that the assertions read. Work on worker threads is awaited with
 * idleUntil, because the notifications reach the listeners through the main looper. Other cases
 * cover AudioTrackTask on its own, file errors for every type, and VoiceVolumeHelper's volume
 * levels.
 */
package jp.obtarel.lib.voicerecorder;

import static jp.obtarel.lib.audio.WAVHeaderTest.wav;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.obtarel.lib.audio.AudioTrackConfig;
import jp.obtarel.lib.audio.AudioTrackTask;
import jp.obtarel.lib.audio.WAVHeader;
import jp.obtarel.lib.voicerecorder.VoiceRecordManager.RecorderType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VoiceRecordManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final VoiceRecordManager manager = new VoiceRecordManager(context);
    /**
     * End reasons in arrival order, shared by recorder and player callbacks; tests that loop over
     * types clear it each round.
     */
    private final List<Integer> ended = new ArrayList<>();
    private final List<Short> amplitudes = new ArrayList<>();
    private boolean started;

    private final VoiceRecorder.OnRecordListener recordListener = new VoiceRecorder.OnRecordListener() {
        @Override public void onRecordStarted(VoiceRecorder recorder) { started = true; }
        @Override public void onRecordEnded(int reason, VoiceRecorder recorder) { ended.add(reason); }
    };
    private final VoicePlayer.OnPlayListener playListener = new VoicePlayer.OnPlayListener() {
        @Override public void onPlayStarted(VoicePlayer player) { started = true; }
        @Override public void onPlayEnded(int reason) { ended.add(reason); }
        // Every peak is kept, so a test can count them and check each value.
        @Override public void onPlayAmplitudes(short... peeks) { for (short a : peeks) amplitudes.add(a); }
    };

    /** Lets the worker threads run and the main looper deliver their notifications. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 seconds, before the assertion below fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    private VoiceRecorder startRecorder(RecorderType type) throws Exception {
        manager.setRecorderType(type);
        VoiceRecorder recorder = manager.newRecorder();
        // The sampling rate is changed on the recorder's config after newRecorder but before
        // start, so the recording uses 8000 Hz.
        recorder.getConfig().samplingRateInHz = 8000;
        recorder.setOnRecordListener(recordListener);
        recorder.start();
        // Idling delivers callbacks posted during start, so for the synchronous types started is
        // already set when this returns.
        ShadowLooper.idleMainLooper();
        return recorder;
    }

    private VoicePlayer startPlayer(VoicePlayer.Config config) throws Exception {
        VoicePlayer player = manager.newPlayer(config);
        player.setOnPlayListener(playListener);
        player.start();
        return player;
    }

    @Test
    public void audioRecorderLeavesAWav() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    data[i] = 0x18; // -1000, little-endian
                    data[i + 1] = (byte) 0xFC;
                }
                // The short sleep stops each read from returning at once, so the 50 ms of
                // recording produce a bounded number of samples.
                try { Thread.sleep(5); } catch (InterruptedException e) { }
                return size;
            }
        });
        VoiceRecorder recorder = startRecorder(RecorderType.AUDIO);
        idleUntil(() -> started);
        Thread.sleep(50);
        recorder.stop();
        idleUntil(() -> !ended.isEmpty());

        assertEquals(Arrays.asList(VoiceRecorder.REASON_STOPPED), ended);
        VoiceRecorder.Result result = recorder.getResult();
        // Every sample is -1000, so the largest absolute value is 1000.
        assertEquals(1000, result.maxAmplitude);
        WAVHeader header = new WAVHeader(result.outputFilePath);
        assertEquals(8000, header.getSampleRate());
        assertEquals(1, header.getChannels());
        byte[] file = Files.readAllBytes(new File(result.outputFilePath).toPath());
        assertTrue(header.getNumSamples() > 0);
        // 44 header bytes plus 2 bytes for each mono 16-bit sample, so the header's count matches
        // the data actually written.
        assertEquals(44 + 2 * header.getNumSamples(), file.length);
        // Rebuilds the first sample, little-endian, from bytes 44 and 45.
        assertEquals(-1000, (short) ((file[44] & 0xFF) | file[45] << 8));
    }

    @Test
    public void audioPlayerPlaysAWavWithGain() throws Exception {
        manager.setRecorderType(RecorderType.AUDIO);
        VoicePlayer.Config config = manager.newPlayerConfig();
        short[] samples = new short[4000];
        Arrays.fill(samples, (short) 1000);
        wav(new File(config.inputFilePath), 8000, 1, samples);
        config.gainRate = 2f;
        startPlayer(config);
        idleUntil(() -> !ended.isEmpty());

        assertTrue(started);
        assertEquals(Arrays.asList(VoicePlayer.REASON_COMPLETED), ended);
        // 4000 samples of 1000 at gain 2 give one amplitude per sample, each 2000.
        assertEquals(4000, amplitudes.size());
        for (short a : amplitudes) assertEquals(2000, a);
    }

    @Test
    public void mediaRecorderRecordsIntoTheManagersFile() throws Exception {
        VoiceRecorder recorder = startRecorder(RecorderType.MEDIA);
        assertTrue(started);
        // The private field mRecorder is read by reflection to reach the MediaRecorder's shadow.
        MediaRecorder media = ReflectionHelpers.getField(recorder, "mRecorder");
        assertEquals(MediaRecorder.AudioSource.VOICE_RECOGNITION, shadowOf(media).getAudioSource());
        recorder.stop();
        ShadowLooper.idleMainLooper();

        assertEquals(Arrays.asList(VoiceRecorder.REASON_STOPPED), ended);
        assertEquals(new File(manager.getDir(), "tmp.mp4").getPath(), recorder.getResult().outputFilePath);
    }

    @Test
    public void mediaPlayerPlaysToTheEnd() throws Exception {
        VoicePlayer.Config config = manager.newPlayerConfig();
        // MediaInfo(500, 0) gives a 500 ms clip with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(config.inputFilePath), new ShadowMediaPlayer.MediaInfo(500, 0));
        VoicePlayer player = startPlayer(config);
        ShadowLooper.idleMainLooper();
        assertTrue(started);
        // Advancing the main looper by 1 s passes the 500 ms end, so completion is delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList(VoicePlayer.REASON_COMPLETED), ended);
        // Seeking a player that has already completed does not throw.
        player.seekTo(0);
    }

    private void addRecognitionService() {
        // SPEECH recorders need a service that answers RecognitionService.SERVICE_INTERFACE; this
        // registers a fake one with the shadow package manager.
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "speech";
        service.serviceInfo.name = "speech.Service";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), service);
    }

    @Test
    public void speechRecorderKeepsWhatTheRecognizerHeard() throws Exception {
        addRecognitionService();
        VoiceRecorder recorder = startRecorder(RecorderType.SPEECH);
        assertEquals(VoiceRecorder.STATE_RECORDING, recorder.getState());

        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        recognizer.triggerOnRmsChanged(0f);
        // as Android does: the end of speech, then the final results
        recognizer.triggerOnEndOfSpeech();
        ShadowLooper.idleMainLooper();
        // End of speech alone does not end the recording; the recording ends only when the results
        // arrive.
        assertTrue(ended.isEmpty());
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("hello")));
        recognizer.triggerOnResults(results);
        ShadowLooper.idleMainLooper();

        assertEquals(Arrays.asList(VoiceRecorder.REASON_END_OF_SPEECH), ended);
        VoiceRecorder.Result result = recorder.getResult();
        assertEquals(Arrays.asList("hello"), result.recognizedResults);
        // The bundle has no confidence scores, and the recorder reports -1 for the one result.
        assertEquals(Arrays.asList(-1f), result.confidenceScores);
        assertEquals(32768, result.maxAmplitude);
        assertEquals(new File(manager.getDir(), "tmp.pcmbe").getPath(), result.outputFilePath);
    }

    @Test
    public void speechPlayerPlaysPcmToTheEnd() throws Exception {
        manager.setRecorderType(RecorderType.SPEECH);
        VoicePlayer.Config config = manager.newPlayerConfig();
        // 16000 of the bytes form 8000 two-byte samples; the player still completes and ends in
        // STATE_STOPPED.
        Files.write(new File(config.inputFilePath).toPath(), new byte[16001]); // a last byte with no pair
        VoicePlayer player = startPlayer(config);
        idleUntil(() -> !ended.isEmpty());
        assertEquals(Arrays.asList(VoicePlayer.REASON_COMPLETED), ended);
        assertEquals(VoicePlayer.STATE_STOPPED, player.getState());
    }

    @Test
    public void audioPlayerSeeksAndCountsPastTwelveSecondsOfCdSound() throws Exception {
        // 13 s of 44.1 kHz stereo: more than 2^31 / 1000 bytes
        manager.setRecorderType(RecorderType.AUDIO);
        VoicePlayer.Config config = manager.newPlayerConfig();
        // 13 × 44100 × 2 shorts are 2293200 bytes, and 2293200 × 1000 is more than the int limit
        // of 2147483647, so byte-to-millisecond math has to hold up past that.
        wav(new File(config.inputFilePath), 44100, 2, new short[13 * 44100 * 2]);
        VoicePlayer player = manager.newPlayer(config);
        player.setOnPlayListener(playListener);
        assertEquals(0, player.getCurrentPosition());
        // Seeking to 12.5 s leaves about 0.5 s to play, so fewer amplitudes arrive than the 88200
        // shorts in one second of stereo.
        player.seekTo(12500); // before it starts
        player.start();
        idleUntil(() -> !ended.isEmpty());

        assertEquals(Arrays.asList(VoicePlayer.REASON_COMPLETED), ended);
        // After completion the position is the full 13 s, 13000 ms.
        assertEquals(13000, player.getCurrentPosition());
        assertTrue(0 < amplitudes.size() && amplitudes.size() < 44100 * 2);
    }

    @Test
    public void audioTrackTaskEndsWithAnErrorWhenTheTrackRefusesData() throws Exception {
        // AudioTrack refuses bytes for float samples: write returns an error code
        AudioTrackTask task = new AudioTrackTask();
        task.setAudioTrackConfig(new AudioTrackConfig(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_FLOAT, AudioManager.STREAM_MUSIC));
        byte[][] data = { new byte[64] };
        // The queue hands out the 64 bytes once and then null, which ends the data.
        task.setAudioDataQueue(() -> { byte[] d = data[0]; data[0] = null; return d; });
        List<Integer> results = new ArrayList<>();
        task.setOnTrackListener(new AudioTrackTask.DefaultOnTrackListener() {
            @Override public void onTrackEnd(int result, Throwable throwable) { results.add(result); }
        });
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
        // The join waits at most 5 s, so a task that never ends fails the assertion instead of
        // hanging the test.
        thread.join(5000);
        // The task reports -1 as its result, not success.
        assertEquals(Arrays.asList(-1), results);
    }

    @Test
    public void playersWhoseFileCannotBeOpenedEndWithAnErrorAndCanBeReset() throws Exception {
        for (RecorderType type : RecorderType.values()) {
            ended.clear();
            manager.setRecorderType(type);
            VoicePlayer.Config config = manager.newPlayerConfig(); // no such file
            // as Android's MediaPlayer does for a missing file
            ShadowMediaPlayer.addException(DataSource.toDataSource(config.inputFilePath), new FileNotFoundException());
            VoicePlayer player = manager.newPlayer(config);
            player.setOnPlayListener(playListener);
            // start throws the IOException, yet a REASON_ERROR end is still posted and reaches the
            // listener after idling.
            assertThrows(IOException.class, player::start);
            ShadowLooper.idleMainLooper();
            assertEquals(type.name(), Arrays.asList(VoicePlayer.REASON_ERROR), ended);
            // After an error, reset returns every player type to STATE_IDLE.
            player.reset();
            assertEquals(type.name(), VoicePlayer.STATE_IDLE, player.getState());
        }
    }

    /** Opens the output file when prepared, as Android's MediaRecorder does. */
    @Implements(MediaRecorder.class)
    public static class ShadowFileMediaRecorder extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void prepare() {
            try {
                // Opening with "rw" creates the output file, which fails when its folder does not
                // exist, so MEDIA recorders fail in prepare as they do on a device.
                new RandomAccessFile(getOutputPath(), "rw").close();
            } catch (IOException e) {
                // prepare does not declare IOException, so rethrow passes it on as a checked
                // exception without wrapping it.
                ShadowFileMediaRecorder.<RuntimeException>rethrow(e);
            }
            super.prepare();
        }

        @SuppressWarnings("unchecked")
        private static <T extends Throwable> void rethrow(Throwable t) throws T {
            // The cast to T is erased at run time, so t is thrown as it is, while the compiler
            // accepts it as an unchecked throw.
            throw (T) t;
        }
    }

    @Test
    @Config(shadows = ShadowFileMediaRecorder.class)
    public void recordersThatCannotWriteTheirFileEndWithAnErrorAndCanBeReset() throws Exception {
        addRecognitionService();
        for (RecorderType type : RecorderType.values()) {
            ended.clear();
            manager.setRecorderType(type);
            VoiceRecorder.Config config = manager.newRecorderConfig();
            // The folder "missing" does not exist under the manager's directory, so every recorder
            // type fails to write its file.
            config.outputFilePath = new File(manager.getDir(), "missing/out").getPath();
            VoiceRecorder recorder = manager.newRecorder(config);
            recorder.setOnRecordListener(recordListener);
            assertThrows(IOException.class, recorder::start);
            ShadowLooper.idleMainLooper();
            assertEquals(type.name(), Arrays.asList(VoiceRecorder.REASON_ERROR), ended);
            // The recorder keeps the same IOException in its result.
            assertTrue(type.name(), recorder.getResult().error instanceof IOException);
            recorder.reset();
            assertEquals(type.name(), VoiceRecorder.STATE_IDLE, recorder.getState());
        }
    }

    @Test
    public void volumeHelperSwitchesLevelsAndPutsTheEarlierOneBack() {
        AudioManager audio = context.getSystemService(AudioManager.class);
        // 5 is the user's level, which each end restores.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        VoiceVolumeHelper helper = new VoiceVolumeHelper(audio);
        helper.setVolumeToPlay(8);
        helper.setVolumeToRecord(10);

        helper.onPlayStart();
        assertEquals(8, helper.getCurrentStreamVolume());
        helper.onPause();
        assertEquals(5, helper.getCurrentStreamVolume());
        helper.onResume();
        assertEquals(8, helper.getCurrentStreamVolume());
        // The user changes the level while playing; onPlayEnd still restores 5, and the next
        // onPlayStart uses 9. So the helper takes the level the stream had at play end as its new
        // play volume.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0); // the user turns it up
        helper.onPlayEnd();
        assertEquals(5, helper.getCurrentStreamVolume());
        helper.onPlayStart();
        assertEquals(9, helper.getCurrentStreamVolume());
        helper.onPlayEnd();

        helper.onRecordStart();
        assertEquals(10, helper.getCurrentStreamVolume());
        helper.onRecordEnd();
        // Ending the recording also restores the user's 5.
        assertEquals(5, helper.getCurrentStreamVolume());
    }
}

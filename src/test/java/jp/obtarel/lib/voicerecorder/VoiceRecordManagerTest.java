package jp.obtarel.lib.voicerecorder;

import static jp.obtarel.lib.audio.WAVHeaderTest.wav;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.obtarel.lib.audio.WAVHeader;
import jp.obtarel.lib.voicerecorder.VoiceRecordManager.RecorderType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VoiceRecordManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final VoiceRecordManager manager = new VoiceRecordManager(context);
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
        @Override public void onPlayAmplitudes(short... peeks) { for (short a : peeks) amplitudes.add(a); }
    };

    /** Lets the worker threads run and the main looper deliver their notifications. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    private VoiceRecorder startRecorder(RecorderType type) throws Exception {
        manager.setRecorderType(type);
        VoiceRecorder recorder = manager.newRecorder();
        recorder.getConfig().samplingRateInHz = 8000;
        recorder.setOnRecordListener(recordListener);
        recorder.start();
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
        assertEquals(1000, result.maxAmplitude);
        WAVHeader header = new WAVHeader(result.outputFilePath);
        assertEquals(8000, header.getSampleRate());
        assertEquals(1, header.getChannels());
        byte[] file = Files.readAllBytes(new File(result.outputFilePath).toPath());
        assertTrue(header.getNumSamples() > 0);
        assertEquals(44 + 2 * header.getNumSamples(), file.length);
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
        assertEquals(4000, amplitudes.size());
        for (short a : amplitudes) assertEquals(2000, a);
    }

    @Test
    public void mediaRecorderRecordsIntoTheManagersFile() throws Exception {
        VoiceRecorder recorder = startRecorder(RecorderType.MEDIA);
        assertTrue(started);
        recorder.stop();
        ShadowLooper.idleMainLooper();

        assertEquals(Arrays.asList(VoiceRecorder.REASON_STOPPED), ended);
        assertEquals(new File(manager.getDir(), "tmp.mp4").getPath(), recorder.getResult().outputFilePath);
    }

    @Test
    public void mediaPlayerPlaysToTheEnd() throws Exception {
        VoicePlayer.Config config = manager.newPlayerConfig();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(config.inputFilePath), new ShadowMediaPlayer.MediaInfo(500, 0));
        startPlayer(config);
        ShadowLooper.idleMainLooper();
        assertTrue(started);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList(VoicePlayer.REASON_COMPLETED), ended);
    }

    @Test
    public void speechRecorderKeepsWhatTheRecognizerHeard() throws Exception {
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "speech";
        service.serviceInfo.name = "speech.Service";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), service);
        VoiceRecorder recorder = startRecorder(RecorderType.SPEECH);
        assertEquals(VoiceRecorder.STATE_RECORDING, recorder.getState());

        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        recognizer.triggerOnRmsChanged(0f);
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("hello")));
        recognizer.triggerOnResults(results);
        recognizer.triggerOnEndOfSpeech();
        ShadowLooper.idleMainLooper();

        assertEquals(Arrays.asList(VoiceRecorder.REASON_END_OF_SPEECH), ended);
        VoiceRecorder.Result result = recorder.getResult();
        assertEquals(Arrays.asList("hello"), result.recognizedResults);
        assertEquals(Arrays.asList(-1f), result.confidenceScores);
        assertEquals(32768, result.maxAmplitude);
        assertEquals(new File(manager.getDir(), "tmp.pcmbe").getPath(), result.outputFilePath);
    }

    @Test
    public void speechPlayerPlaysPcmToTheEnd() throws Exception {
        manager.setRecorderType(RecorderType.SPEECH);
        VoicePlayer.Config config = manager.newPlayerConfig();
        Files.write(new File(config.inputFilePath).toPath(), new byte[16000]);
        VoicePlayer player = startPlayer(config);
        idleUntil(() -> !ended.isEmpty());
        assertEquals(Arrays.asList(VoicePlayer.REASON_COMPLETED), ended);
        assertEquals(VoicePlayer.STATE_STOPPED, player.getState());
    }

    @Test
    public void volumeHelperSwitchesLevelsAndPutsTheEarlierOneBack() {
        AudioManager audio = context.getSystemService(AudioManager.class);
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
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0); // the user turns it up
        helper.onPlayEnd();
        assertEquals(5, helper.getCurrentStreamVolume());
        helper.onPlayStart();
        assertEquals(9, helper.getCurrentStreamVolume());
        helper.onPlayEnd();

        helper.onRecordStart();
        assertEquals(10, helper.getCurrentStreamVolume());
        helper.onRecordEnd();
        assertEquals(5, helper.getCurrentStreamVolume());
    }
}

/*
 * Wraps one VoiceRecorder and one VoicePlayer from a shared VoiceRecordManager to record a voice
 * file and play back part of one, reporting progress to a listener on a timer. Each start call
 * first stops any session of the same kind, so the previous listener gets onComplete before the
 * new one is stored; each stop call fires the current listener's onComplete once and clears it.
 * Recording and playback each have their own timer, which drives the periodic onInterval callbacks
 * and, for playback, the stop at the end time.
 */
package jp.obtarel.programming;

import android.content.Context;
import android.media.AudioManager;

import java.io.IOException;
import java.util.TimerTask;

import jp.obtarel.lib.voicerecorder.VoicePlayer;
import jp.obtarel.lib.voicerecorder.VoiceRecordManager;
import jp.obtarel.lib.voicerecorder.VoiceRecorder;

/**
 * 録音や再生を行う機能
 *
 */
public class PEVoiceRecorder {
    public interface PlaybackListener {
        public void onInterval(float elapsedSecond);
        public void onComplete();
    }

    public interface RecordListener {
        /** @param maxAmplitude amplitude インターバル内の最大値[0, 32767] */
        public void onInterval(float decibels, int maxAmplitude);
        public void onComplete();
    }

    private VoiceRecordManager mVoiceRecordManager;
    private VoiceRecorder mVoiceRecorder;
    /**
     * Separate timers for recording ticks and for playback ticks plus the end-time stop; the stop
     * methods purge them.
     */
    private SimpleTimer mVoiceRecordingTimer;
    private VoicePlayer mVoicePlayer;
    private SimpleTimer mVoicePlayerTimer;
    /**
     * Listeners of the active sessions; null once a stop has delivered onComplete.
     */
    private PlaybackListener mPlaybackListener;
    private RecordListener mRecordListener;
    private AudioManager mAudioManager;

    public PEVoiceRecorder(Context context) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mVoiceRecordManager = new VoiceRecordManager(context);
        // Recorder and player both come from this manager, set to its MEDIA recorder type before
        // either is created.
        mVoiceRecordManager.setRecorderType(VoiceRecordManager.RecorderType.MEDIA);
        mVoiceRecorder = mVoiceRecordManager.newRecorder();
        mVoiceRecorder.getConfig().timeoutMillis = -1l;
        // Recording size cap: 10 * 1024 * 1024 = 10,485,760 bytes.
        mVoiceRecorder.getConfig().maxFileSize  = 10l*1024*1024 ;
        mVoiceRecordingTimer = new SimpleTimer();

        mVoicePlayer = mVoiceRecordManager.newPlayer();
        mVoicePlayerTimer = new SimpleTimer();
    }

    public AudioManager getAudioManager() {
        return mAudioManager;
    }
    public int getVoicePlaybackPosition() {
        return mVoicePlayer.getCurrentPosition();
    }
    /**
     * Ends both sessions; each listener still set gets onComplete.
     */
    public void onStop() {
        stopVoiceRecording();
        stopVoicePlayback();
    }

    /** amplitude(0~32767) to decibels */
    private static float getDecibelsRelativeToFullScale(int amplitude) {
        final float MAX_AMPLITUDE = Short.MAX_VALUE;
        // Decibels relative to full scale, 20*log10((a+1)/32767). The +1 keeps silence finite: 0
        // gives about -90.3, 3276 gives -20.0, and 32766 gives 0.
        return (float)(20.0d*Math.log10(((double)amplitude+1) / MAX_AMPLITUDE));
    }

    public void startVoicePlayback(final String inputFilePath, final float interval, final float startTime, final float endTime, final PlaybackListener listener) {
        // Stopping first delivers onComplete to any earlier listener before the player is reset
        // for reuse.
        stopVoicePlayback();

        mVoicePlayer.reset();
        mVoicePlayer.getConfig().inputFilePath = inputFilePath;
        mPlaybackListener = listener;
        // Seconds become whole milliseconds, truncated: startTime 1.5 and endTime 4.0 give 1500
        // and 4000, so playback is stopped 2500 ms after it starts.
        final int  startMillis = (int) (startTime  * 1000.0d);
        final int  endMillis = (int) (endTime  * 1000.0d);
        final long intervalMillis = (long)(interval * 1000.0d);

        mVoicePlayer.setOnPlayListener(new VoicePlayer.OnPlayListener() {
            @Override public void onPlayStarted(VoicePlayer player) {
                // Seeking waits until playback has started; an interval of zero or less gives no
                // onInterval ticks.
                player.seekTo(startMillis);
                if(0l < intervalMillis && mPlaybackListener != null) {
                    startPlaybackInterval(mPlaybackListener, intervalMillis, startMillis);
                }
                // An end time after the start stops playback there; stopVoicePlayback purges the
                // timer, so an earlier end drops it.
                if(startMillis < endMillis) {
                    mVoicePlayerTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            stopVoicePlayback();
                        }
                    }, endMillis - startMillis, endMillis - startMillis);
                }
            }

            @Override public void onPlayEnded(int reason) {
                // A natural end and the end-time timer both call stopVoicePlayback; because it
                // clears the listener, onComplete still arrives at most once.
                stopVoicePlayback();
            }

            @Override public void onPlayAmplitudes(short... amplitudes) {
            }
        });

        try {
            mVoicePlayer.start();

        } catch (IOException e) {
            // A failed start still reaches stopVoicePlayback, so the new listener receives
            // onComplete even though nothing played.
            PELog.e(e, "filepath=%s startTime=%.2f endTime=%.2f", inputFilePath, startTime, endTime);
            stopVoicePlayback();
        }
    }

    private void startPlaybackInterval(final PlaybackListener listener, final long intervalMillis, final long startMillis) {
        final long delayMillis;
        if(PEUtils.isKeian()) {
            // Keian では開始を 250ms 遅らせる
            delayMillis = intervalMillis + 250l;
        } else {
            delayMillis = intervalMillis;
        }

        // Ticks count from startMillis in steps of the interval rather than reading the player
        // position: start 1.5 s with a 0.5 s interval reports 2.0, 2.5, 3.0 and so on, the first
        // after delayMillis.
        mVoicePlayerTimer.schedule(new TimerTask() {
            private float intervalSec = ((float)intervalMillis)/1000.0f;
            private float currentTimeInSec = ((float)startMillis)/1000.0f;
            @Override
            public void run() {
                if(mVoicePlayer == null) {
                    return;
                }

                try {
                    currentTimeInSec += intervalSec;
                    listener.onInterval(currentTimeInSec);
                } catch (IllegalStateException e) {
                    // IllegalStateException の場合は残りのイベントを捨てる
                    mVoicePlayerTimer.purge();
                }
            }
        }, delayMillis, intervalMillis);
    }

    public void stopVoicePlayback() {
        // onComplete runs before the player stops, and clearing the listener makes repeated stops
        // report it only once.
        if(mPlaybackListener != null) {
            mPlaybackListener.onComplete();
            mPlaybackListener = null;
        }

        mVoicePlayer.stop();
        mVoicePlayer.getConfig().inputFilePath = null;
        mVoicePlayerTimer.purge();
    }

    public void startVoiceRecording(final String outputFilePath, final float interval, final RecordListener listener) {
        stopVoiceRecording();

        mRecordListener = listener;
        mVoiceRecorder.getConfig().outputFilePath = outputFilePath;
        mVoiceRecorder.reset();
        // Same conversion as playback, in float: 0.1 s gives 100 ms, and zero or less disables
        // ticks.
        final long intervalMillis = (long)(interval * 1000.0f);

        mVoiceRecorder.setOnRecordListener(new VoiceRecorder.OnRecordListener() {
            @Override
            public void onRecordStarted(VoiceRecorder recorder) {
                if(0l < intervalMillis && mRecordListener != null) {
                    startRecordInterval(mRecordListener, intervalMillis);
                }
            }

            @Override
            public void onRecordEnded(int reason, VoiceRecorder recorder) {
                // Any end the recorder reports goes through stopVoiceRecording, so the listener is
                // told through onComplete.
                stopVoiceRecording();
            }
        });

        try {
            mVoiceRecorder.start();

        } catch (IOException e) {
            // A failed start still calls stopVoiceRecording, so the listener gets onComplete.
            PELog.e(e, "filepath=%s", outputFilePath);
            stopVoiceRecording();
        }
    }

    private void startRecordInterval(final RecordListener listener, final long intervalMillis) {
        mVoiceRecordingTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                VoiceRecorder recorder = mVoiceRecorder;
                // Ticks are skipped when there is no recorder or it is not recording.
                if(recorder == null || recorder.getState() != VoiceRecorder.STATE_RECORDING) {
                    return;
                }

                // Each tick reports the interval's maximum amplitude and its decibel value from
                // getDecibelsRelativeToFullScale.
                int maxAmplitude = recorder.getMaxAmplitude();  // [0, 32767]
                float decibels = getDecibelsRelativeToFullScale(maxAmplitude);
                listener.onInterval(decibels, maxAmplitude);
            }
        }, intervalMillis, intervalMillis);
    }

    public void stopVoiceRecording() {
        // Unlike stopVoicePlayback, the recorder is stopped and its path cleared before
        // onComplete, so the listener runs after recording has ended.
        mVoiceRecorder.stop();
        mVoiceRecorder.getConfig().outputFilePath = null;
        mVoiceRecordingTimer.purge();
        if(mRecordListener != null) {
            mRecordListener.onComplete();
            mRecordListener = null;
        }
    }
}

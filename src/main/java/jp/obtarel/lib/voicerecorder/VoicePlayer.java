/*
 * Declares the playback contract that the player classes implement. A Config goes to configure,
 * and start and stop move playback through the STATE constants. Set through setOnPlayListener, the
 * listener is told when playback starts, gets amplitude samples as it runs, and gets an end reason
 * from the REASON constants.
 */
package jp.obtarel.lib.voicerecorder;

import android.media.AudioManager;

import java.io.File;
import java.io.IOException;

public interface VoicePlayer {
  int REASON_STOPPED = 0;
  int REASON_ERROR = 1;
  int REASON_COMPLETED = 2;

  int STATE_IDLE = 0;
  int STATE_PREPARING = 1;
  int STATE_PLAYING = 2;
  int STATE_STOPPED = 3;

  void configure(Config config);

  Config getConfig();

  int getCurrentPosition();

  int getState();

  void reset();

  void seekTo(int msec);

  void setOnPlayListener(OnPlayListener listener);

  void start() throws IOException;

  void stop();

  interface OnPlayListener {
    void onPlayAmplitudes(short... amplitudes);

    /**
     * @param reason 再生の中断原因
     * @see #REASON_COMPLETED
     * @see #REASON_ERROR
     * @see #REASON_STOPPED
     */
    void onPlayEnded(int reason);

    void onPlayStarted(VoicePlayer player);
  }

  class Config {
    public String inputFilePath;

    public int streamType = AudioManager.STREAM_MUSIC;
    public float volumeRate = 1.0f;
    public boolean looping = false;

    public VoiceRecorder.Config recorderConfig;
    public float gainRate = 1.0f;

    /**
     * Returns true only when a path is set and a file exists at that path at the moment of the
     * call.
     */
    public boolean existsInputFile() {
      return inputFilePath != null && new File(inputFilePath).exists();
    }
  }
}

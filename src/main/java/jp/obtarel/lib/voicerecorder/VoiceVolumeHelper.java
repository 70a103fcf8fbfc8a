/*
 * Switches the music stream volume around playback and recording sessions. A start call saves the
 * current volume and applies the configured play or record level. onPause and onResume restore the
 * saved volume and then reapply the session level, and an end call restores the saved volume and
 * clears both fields. Start and end must be paired, because a second start with no end in between
 * overwrites the saved volume. The two levels and the keep flag persist in SharedPreferences under
 * fixed keys.
 */
package jp.obtarel.lib.voicerecorder;

import android.content.SharedPreferences;
import android.media.AudioManager;

public class VoiceVolumeHelper {
  private static final int STREAM_TYPE = AudioManager.STREAM_MUSIC;
  private final AudioManager mAudioManager;
  private final int mStreamMaxVolume;

  /**
   * The level the current session applied, or null when no session is active. onResume reapplies
   * it only when both this and mStreamVolume are set.
   */
  private Integer mLastVolume;

  private boolean mKeepChangedVolumeEnabled = true;
  private int mVolumeToPlay;
  private int mVolumeToRecord;
  /**
   * The stream volume from before the session began, which onPause restores. Null means no
   * session, and onPause then does nothing.
   */
  private Integer mStreamVolume;

  public VoiceVolumeHelper(AudioManager audioManager) {
    super();
    mAudioManager = audioManager;
    mStreamMaxVolume = audioManager.getStreamMaxVolume(STREAM_TYPE);
    mVolumeToRecord = mVolumeToPlay = mStreamMaxVolume;
  }

  public int getCurrentStreamVolume() {
    return mAudioManager.getStreamVolume(STREAM_TYPE);
  }

  public int getMaxVolume() {
    return mStreamMaxVolume;
  }

  public void loadSettings(SharedPreferences preferences) {
    mVolumeToRecord = preferences.getInt("volumeToRecord", mStreamMaxVolume);
    mVolumeToPlay = preferences.getInt("volumeToPlay", mStreamMaxVolume);
    mKeepChangedVolumeEnabled = preferences.getBoolean("keepChangedVolumeEnabled", true);
  }

  public void onPause() {
    if (mStreamVolume == null) return;

    mAudioManager.setStreamVolume(STREAM_TYPE, mStreamVolume, 0);
  }

  /**
   * With the keep flag on, the volume is read before restoring. A change the user makes during
   * playback, for example from 10 to 7, becomes the next mVolumeToPlay. Recording has no such
   * step.
   */
  public void onPlayEnd() {
    mLastVolume = null;
    if (mStreamVolume == null) return;

    if (mKeepChangedVolumeEnabled) {
      mVolumeToPlay = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }
    onPause();
    mStreamVolume = null;
  }

  public void onPlayStart() {
    mStreamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mVolumeToPlay, 0);
    mLastVolume = mVolumeToPlay;
  }

  public void onRecordEnd() {
    mLastVolume = null;
    onPause();
    mStreamVolume = null;
  }

  public void onRecordStart() {
    mStreamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mVolumeToRecord, 0);
    mLastVolume = mVolumeToRecord;
  }

  public void onResume() {
    if (mStreamVolume == null || mLastVolume == null) return;

    mAudioManager.setStreamVolume(STREAM_TYPE, mLastVolume, 0);
  }

  public void saveSettings(SharedPreferences preferences) {
    preferences.edit()
        .putInt("volumeToRecord", mVolumeToRecord)
        .putInt("volumeToPlay", mVolumeToPlay)
        .putBoolean("keepChangedVolumeEnabled", mKeepChangedVolumeEnabled)
        .apply();
  }

  public void setKeepChangedVolumeEnabled(boolean fixVolume) {
    mKeepChangedVolumeEnabled = fixVolume;
  }

  public void setVolumeToPlay(int volumeToPlay) {
    mVolumeToPlay = volumeToPlay;
  }

  public void setVolumeToRecord(int volumeToRecord) {
    mVolumeToRecord = volumeToRecord;
  }
}

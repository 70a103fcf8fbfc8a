/*
 * Creates recorders and players of one of three kinds that share a single working file. The chosen
 * RecorderType selects both the implementation class and the default file name, and both config
 * factories point at that name under a cache directory. With default configs, a player reads the
 * same file a recorder writes. The type must be set before newRecorder or newPlayer is called. The
 * logging flag is passed to each instance only when it is created, so enableLogging affects only
 * later ones.
 */
package jp.obtarel.lib.voicerecorder;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import jp.obtarel.lib.voicerecorder.audio.VoicePlayerAudio;
import jp.obtarel.lib.voicerecorder.audio.VoiceRecorderAudio;
import jp.obtarel.lib.voicerecorder.media.VoicePlayerMedia;
import jp.obtarel.lib.voicerecorder.media.VoiceRecorderMedia;
import jp.obtarel.lib.voicerecorder.speech.VoicePlayerSpeech;
import jp.obtarel.lib.voicerecorder.speech.VoiceRecorderSpeech;

public class VoiceRecordManager {
  public static enum RecorderType {
    MEDIA,
    SPEECH,
    AUDIO
  }

  private String mDirName = "VoiceRecord";
  private String mFileName;
  private final Context mContext;
  private boolean mLogging;
  private RecorderType mType;

  public VoiceRecordManager(Context context) {
    super();
    mContext = context;
    mType = RecorderType.MEDIA;
    init();
  }

  /**
   * Resets mFileName from the type, so setRecorderType drops any name given earlier to
   * newRecorder(String). MEDIA takes its extension from VoiceRecorder.Config, which gives
   * "tmp.mp4".
   */
  private void init() {
    switch (getType()) {
      case MEDIA:
        mFileName = "tmp." + VoiceRecorder.Config.getExtOfDefaultFormat();
        break;
      case SPEECH:
        mFileName = "tmp.pcmbe";
        break;
      case AUDIO:
        mFileName = "tmp.pcmle";
        break;
      default:
        throw new UnsupportedOperationException("Implement Me!");
    }
  }

  private VoicePlayer newPlayerByType() {
    switch (getType()) {
      case MEDIA:
        return new VoicePlayerMedia().withLogging(mLogging);
      case SPEECH:
        return new VoicePlayerSpeech().withLogging(mLogging);
      case AUDIO:
        return new VoicePlayerAudio().withLogging(mLogging);
      default:
        throw new UnsupportedOperationException("Implement Me!");
    }
  }

  private VoiceRecorder newRecorderByType() {
    switch (getType()) {
      case MEDIA:
        return new VoiceRecorderMedia().withLogging(mLogging);
      case SPEECH:
        return new VoiceRecorderSpeech(mContext).withLogging(mLogging);
      case AUDIO:
        return new VoiceRecorderAudio().withLogging(mLogging);
      default:
        throw new UnsupportedOperationException("Implement Me!");
    }
  }

  public void enableLogging() {
    mLogging = true;
  }

  /**
   * Uses the app's external cache when external storage is mounted and the internal cache
   * otherwise. If the storage state changes between calls, a recorder and a player can end up
   * pointing at different directories.
   */
  public File getDir() {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      return new File(mContext.getExternalCacheDir(), mDirName);
    }
    return new File(mContext.getCacheDir(), mDirName);
  }

  public RecorderType getType() {
    return mType;
  }

  public VoicePlayer newPlayer() {
    return newPlayer(newPlayerConfig());
  }

  public VoicePlayer.Config newPlayerConfig() {
    VoicePlayer.Config config = new VoicePlayer.Config();
    // Creates the parent directory so that the file can be opened later. The mkdirs result is
    // ignored, so a failure shows only when the file is opened.
    File file = new File(getDir(), mFileName);
    //noinspection ResultOfMethodCallIgnored
    file.getParentFile().mkdirs();
    config.inputFilePath = file.getAbsolutePath();
    return config;
  }

  public VoiceRecorder newRecorder() {
    return newRecorder(newRecorderConfig());
  }

  public VoiceRecorder.Config newRecorderConfig() {
    VoiceRecorder.Config config = new VoiceRecorder.Config();
    File file = new File(getDir(), mFileName);
    //noinspection ResultOfMethodCallIgnored
    file.getParentFile().mkdirs();
    config.outputFilePath = file.getAbsolutePath();
    return config;
  }

  public void setRecorderType(RecorderType recorderType) {
    mType = recorderType;
    init();
  }

  public VoicePlayer newPlayer(VoicePlayer.Config config) {
    VoicePlayer player = newPlayerByType();
    player.configure(config);
    return player;
  }

  public VoiceRecorder newRecorder(VoiceRecorder.Config config) {
    VoiceRecorder recorder = newRecorderByType();
    recorder.configure(config);
    return recorder;
  }

  /**
   * A non-null filenameBase replaces mFileName as given, with no extension added. It stays in
   * effect for later recorder and player configs until setRecorderType runs init again. A null
   * filenameBase keeps the current name.
   */
  public VoiceRecorder newRecorder(String filenameBase) {
    if (filenameBase != null) {
      mFileName = filenameBase;
    }
    return newRecorder(newRecorderConfig());
  }
}

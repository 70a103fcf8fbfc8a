/*
 * Declares the recording contract. A Config describes the output file, format and limits, and
 * start and stop move the recorder through the STATE constants. The listener reports the start and
 * an end with one of the REASON codes. getResult returns a Result that holds the peak amplitude,
 * the output path and any error, plus lists for recognized texts and confidence scores.
 */
package jp.obtarel.lib.voicerecorder;

import android.media.MediaRecorder;

import java.io.IOException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public interface VoiceRecorder {
  /** 通常停止 */
  int REASON_STOPPED = 0;
  /** エラー */
  int REASON_ERROR = 1;
  /** {@link  jp.obtarel.lib.voicerecorder.VoiceRecorder.Config#timeoutMillis} 経過 */
  int REASON_TIMEOUT = 2;
  /** {@link  jp.obtarel.lib.voicerecorder.VoiceRecorder.Config#maxFileSize} 到達 */
  int REASON_MAX_FILESIZE = 3;
  /** 発話終了 */
  int REASON_END_OF_SPEECH = 4;

  int STATE_IDLE = 0;
  int STATE_PREPARING = 1;
  int STATE_RECORDING = 2;
  int STATE_RECORDED = 3;

  void configure(Config config);

  Config getConfig();

  int getMaxAmplitude();

  Result getResult();

  int getState();

  void reset();

  void setOnRecordListener(OnRecordListener listener);

  void start() throws IOException;

  void stop();

  interface OnRecordListener {
    void onRecordEnded(int reason, VoiceRecorder result);

    void onRecordStarted(VoiceRecorder result);
  }

  /**
   * The two lists are final and start empty, so they can only be added to, never replaced. The
   * other three values are fixed at construction.
   */
  class Result {
    public final int maxAmplitude;
    public final String outputFilePath;
    public final Throwable error;
    // ボイスインプット
    public final List<String> recognizedResults = new ArrayList<String>();
    public final List<Float> confidenceScores = new ArrayList<Float>();

    public Result(int maxAmplitude, String outputFilePath, Throwable error) {
      super();
      this.maxAmplitude = maxAmplitude;
      this.outputFilePath = outputFilePath;
      this.error = error;
    }
  }

  /** レコーダー設定 */
  class Config {
    /** ビックエンディアンをUCS2と表現する */
    public static final int ENDIAN_BIG = 0xFEFF;
    /** リトルエンディアンをUCS2と表現する */
    public static final int ENDIAN_LITTLE = 0xFFFE;
    /**
     * ENDIAN_NONE marks single-byte samples, where byte order does not apply. VoicePlayerAudio
     * treats any other endian value as two-byte samples.
     */
    public static final int ENDIAN_NONE = 0x0000;

    /** 録音時間 : ミリ秒 */
    public long timeoutMillis = 1000L * 5;
    /** 録音サイズ : バイト */
    public long maxFileSize = 1024L * 1024;
    /** 録音チャンネル数 */
    public int numChannels = 1;
    /** コーデック bit幅（bit width of each codes）: 8/16 */
    public int encodingBitsWidth = 16;
    /** エンディアン */
    public int endian = ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN ? ENDIAN_BIG : ENDIAN_LITTLE;
    /** 録音ビットレート */
    public int expectedBitRate = 96000;
    /** サンプリングレート (Hz) */
    public int samplingRateInHz = 44100;
    /** MediaRecorder.AudioEncoder */
    public int outputEncorder = MediaRecorder.AudioEncoder.AAC;
    /** MediaRecorder.OutputFormat */
    public int outputFormat = MediaRecorder.OutputFormat.MPEG_4;
    /** ファイル出力 */
    public String outputFilePath;

    /**
     * Always returns "mp4", which matches the default MPEG_4 outputFormat. It does not change if
     * outputFormat is changed.
     */
    public static String getExtOfDefaultFormat() {
      return "mp4";
    }
  }

  class IntervalInfo {
    public int maxAmplitude;
  }
}

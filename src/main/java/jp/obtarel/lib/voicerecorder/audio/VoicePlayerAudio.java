/*
 * Plays PCM sample files through an AudioTrackTask on a thread of its own. start takes the format
 * from a WAV header when one parses, otherwise from recorderConfig or its defaults. It then
 * configures the track, opens the file and installs a queue that reads chunks of minimum-buffer
 * size and applies gain. The queue stops with REASON_COMPLETED when no bytes remain. Track
 * callbacks drive the start and amplitude notifications, and stop closes the input stream.
 */
package jp.obtarel.lib.voicerecorder.audio;

import android.media.AudioTrack;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

import jp.obtarel.lib.audio.AudioAnalyzer;
import jp.obtarel.lib.audio.AudioTrackConfig;
import jp.obtarel.lib.audio.AudioTrackTask;
import jp.obtarel.lib.audio.WAVHeader;
import jp.obtarel.lib.voicerecorder.VoicePlayer;
import jp.obtarel.lib.voicerecorder.VoiceRecorder;
import jp.obtarel.lib.voicerecorder.internal.AbstractVoicePlayer;

public class VoicePlayerAudio extends AbstractVoicePlayer {
  private AudioTrackTask mPlayer = new AudioTrackTask();
  DataInputStream mInput;

  private int mEndian;
  float mGainRate;

  public VoicePlayerAudio() {
    mPlayer.setOnTrackListener(new AudioTrackTask.OnTrackListener() {
      @Override
      public void onTrackEnd(int reason, Throwable throwable) {
        // Every end the track reports is passed on as REASON_ERROR, with the track's code in the
        // message.
        stop(REASON_ERROR, new RuntimeException("resultCode: " + reason, throwable));
      }

      @Override
      public void onTrackFailedToStart(String message) {
        stop(REASON_ERROR, new RuntimeException("failed to start by " + message));
      }

      @Override
      public void onTrackProcess(int count, byte[] buffer, int offset, int length) {
        // Copies only this chunk's bytes, offset to offset+length, for the amplitude listener.
        notifyAmplitudes(Arrays.copyOfRange(buffer, offset, length + offset));
      }

      @Override
      public void onTrackStart(AudioTrackConfig config) {
        boolean success = false;
        try {
          // notifyStarted runs only when checkAndStart returns true without throwing. If it
          // throws, playback stops with REASON_ERROR and success stays false.
          success = checkAndStart();
        } catch (Throwable e) {
          stop(REASON_ERROR, e);
        }
        if (!success) return;

        notifyStarted();
      }
    });
  }

  @Override
  public int getCurrentPosition() {
    if (mPlayer == null) return 0;
    return mPlayer.getCurrentPosition();
  }

  @Override
  public boolean isBigEndian() {
    return mEndian == VoiceRecorder.Config.ENDIAN_BIG;
  }

  @Override
  public boolean isMultiByte() {
    return mEndian != VoiceRecorder.Config.ENDIAN_NONE;
  }

  public void normalize(byte[] buffer) {
    if (isMultiByte()) {
      // i0 indexes the high byte and i1 the low byte of each sample. Example: little-endian bytes
      // 0x34,0x12 read as 0x1234 (4660). With gain 2.0 this becomes 9320 (0x2468), written back as
      // 0x68,0x24.
      int i0 = isBigEndian() ? 0 : 1;
      int i1 = isBigEndian() ? 1 : 0;
      for (int i = 0; i < buffer.length; i += 2) {
        short s = (short) ((buffer[i + i0] & 0xFF) << 8 | (buffer[i + i1] & 0xFF));
        s = normalize(s);
        buffer[i + i0] = (byte) ((s >> 8) & 0xFF);
        buffer[i + i1] = (byte) (s & 0xFF);
      }
    } else {
      for (int i = 0; i < buffer.length; i++) {
        buffer[i] = normalize(buffer[i]);
      }
    }
  }

  @Override
  public void reset() {
    if (!checkAndReset()) return;

    mPlayer.setAudioDataQueue(null);
  }

  @Override
  public void seekTo(int msec) {
    mPlayer.seekTo(msec);
  }

  @Override
  public void start() throws IOException {
    VoicePlayer.Config config = prepareToStart();

    VoiceRecorder.Config recorderConfig = config.recorderConfig;
    if (recorderConfig == null) {
      recorderConfig = new VoiceRecorder.Config();
    }
    WAVHeader wavHeader = null;
    try {
      wavHeader = new WAVHeader(config.inputFilePath);
      // A parsed header overrides recorderConfig and forces little-endian. If parsing throws, the
      // error is logged, wavHeader stays null, and the whole file plays with the existing config
      // values.
      recorderConfig.samplingRateInHz = wavHeader.getSampleRate();
      recorderConfig.numChannels = wavHeader.getChannels();
      recorderConfig.encodingBitsWidth = wavHeader.getNumBytesPerSample() * 8;
      recorderConfig.endian = VoiceRecorder.Config.ENDIAN_LITTLE;
    } catch (Throwable e) {
      log(e);
    }

    int channelInMode = AudioTrackConfig.getChannelConfigFromNumChannels(recorderConfig.numChannels);
    int dataInMode = AudioAnalyzer.getAudioFormatFromBitsWidth(recorderConfig.encodingBitsWidth);
    AudioTrackConfig audioTrackConfig = new AudioTrackConfig(recorderConfig.samplingRateInHz, channelInMode, dataInMode, config.streamType);
    mPlayer.setAudioTrackConfig(audioTrackConfig);

    mEndian = recorderConfig.endian;
    mGainRate = config.gainRate;

    String inputFilePath = config.inputFilePath;
    try {
      // On an open failure, playback is stopped with REASON_ERROR and the exception is rethrown so
      // the caller sees it.
      mInput = new DataInputStream(new FileInputStream(inputFilePath));
    } catch (IOException e) {
      stop(REASON_ERROR, e);
      throw e;
    }
    if (wavHeader != null) {
      // Skips the header bytes so that only sample data reaches the track.
      mInput.skip(wavHeader.getHeader().length);
    }
    final int minBufferSize = AudioTrack.getMinBufferSize(audioTrackConfig.sampleRateInHz, audioTrackConfig.channelConfig, audioTrackConfig.audioFormat);
    mPlayer.setAudioDataQueue(new AudioTrackTask.AudioDataQueue() {
      @Override
      public byte[] take() {
        try {
          DataInputStream input = mInput;
          // available() on the file stream serves as the byte count still to read. Zero ends
          // playback with REASON_COMPLETED and returns null to the task.
          int remaining = input.available();
          if (remaining == 0) {
            stop(REASON_COMPLETED, null);
            return null;
          }
          int size = Math.min(minBufferSize, remaining);
          byte[] buffer = new byte[size];
          int read = input.read(buffer);
          // A short read is trimmed so that no zero padding gets played.
          if (read < size) {
            buffer = Arrays.copyOf(buffer, read);
          }
          // At a gain of exactly 1.0 the samples pass through unchanged, with no per-sample work.
          if (mGainRate != 1.0f) {
            normalize(buffer);
          }
          return buffer;
        } catch (IOException e) {
          stop(REASON_ERROR, e);
        }
        return null;
      }
    });
    // Stores the filled-in recorderConfig so that getConfig shows the format actually used. A
    // caller-supplied recorderConfig is changed in place.
    config.recorderConfig = recorderConfig;
    new Thread(mPlayer).start();
  }

  @Override
  public void stop() {
    stop(REASON_STOPPED, null);
  }

  public void stop(int reason, Throwable throwable) {
    // When checkAndStop returns false, nothing is stopped, closed or notified.
    if (!checkAndStop()) return;

    mPlayer.stop();

    mInput = closeStreamAndReturnNull(mInput);
    notifyEnded(reason);
  }

  public short normalize(short i) {
    // Scales, rounds and clamps to the short range. For example, 20000 at gain 2.0 gives 40000,
    // which clamps to 32767.
    return (short) Math.max(Short.MIN_VALUE, Math.min(Math.round(i * (float) mGainRate), Short.MAX_VALUE));
  }

  public byte normalize(byte i) {
    // The 8-bit version of the same scaling. For example, 100 at gain 1.5 gives 150, which clamps
    // to 127.
    return (byte) Math.max(Byte.MIN_VALUE, Math.min(Math.round(i * (float) mGainRate), Byte.MAX_VALUE));
  }
}

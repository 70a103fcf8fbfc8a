/*
 * Records microphone audio by running an AudioRecordTask on its own thread, appending each raw PCM
 * chunk to the configured file and tracking the peak sample amplitude. start moves the state to
 * preparing, opens the stream, clears the counters and starts the thread. The task's callbacks
 * then move the state to recording, or stop with an error, and processData writes chunks only
 * while recording. stop does its work once per recording: it halts the task, closes the stream, on
 * a normal stop rewrites the file as WAV, stores the Result and notifies the listener. The
 * amplitude value is shared between the recording thread and callers of getMaxAmplitude.
 */
package jp.obtarel.lib.voicerecorder.audio;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import jp.obtarel.lib.audio.AudioAnalyzer;
import jp.obtarel.lib.audio.AudioRecordConfig;
import jp.obtarel.lib.audio.AudioRecordTask;
import jp.obtarel.lib.audio.WAVHeader;
import jp.obtarel.lib.voicerecorder.VoiceRecorder;
import jp.obtarel.lib.voicerecorder.internal.AbstractVoiceRecorder;

public class VoiceRecorderAudio extends AbstractVoiceRecorder {
	
	/**
	 * Runs on a new Thread created by each start; the listener set in the constructor receives its
	 * callbacks.
	 */
	private final AudioRecordTask mRecorder = new AudioRecordTask();
	/**
	 * Highest absolute sample since the last getMaxAmplitude call; the recording thread raises it
	 * by compare-and-set and getMaxAmplitude reads and clears it.
	 */
	private final AtomicInteger mMaxAmplitude = new AtomicInteger();
	
	private DataOutputStream mOutput;
	private String mOutputFilePath;
	/**
	 * PCM bytes written since start; saveToWAV divides it into a frame count.
	 */
	private int mTotalLength;
	/**
	 * Largest value ever returned by getMaxAmplitude during this recording; reported in the
	 * Result.
	 */
	private int mPeekMaxAmplitude;
	/**
	 * ENDIAN_NONE for 8-bit data, otherwise the configured order; chosen in start.
	 */
	private int mEndian;
	
	public VoiceRecorderAudio() {
		this.mRecorder.setOnRecordListener(new AudioRecordTask.OnRecordListener() {
			
			@Override
			public void onRecordStart(AudioRecordConfig config) {
				try {
					// checkAndStart only moves preparing to recording; if the recorder is already
					// stopping, recording is stopped normally and no start is announced.
					if (!checkAndStart()) {
						stop(REASON_STOPPED, false, null);
						return;
					}
				} catch (Throwable e) {
					stop(REASON_ERROR, false, e);
					return;
				}
				
				notifyStarted();
			}
			
			@Override
			public void onRecordFailedToStart(String reason) {
				// Failures go to stop with reqSave false, so no WAV is written and the Result has
				// no file path.
				stop(REASON_ERROR, false, new RuntimeException("failed to start by " + reason));
			}
			
			@Override
			public void onRecordProcess(int samplingPos, byte[] buf, int offset, int len) {
				processData(buf, offset, len);
			}
			
			@Override
			public void onRecordEnd(int resultCode, Throwable ex) {
				// After a user stop, checkAndStop has already moved the state to recorded, so this
				// call returns at once.
				stop(REASON_ERROR, false, new RuntimeException("resultCode: " + resultCode, ex));
			}
			
		});
	}
	
	/**
	 * Copies the raw file into a ".wav" sibling behind a header, then moves it back to the
	 * configured path. For example, with bytesPerSample 2 and two channels, 176400 bytes give
	 * 44100 frames. Any exception or a false rename gives false.
	 */
	private boolean saveToWAV() {
		final AudioRecordConfig config = this.mRecorder.getAudioRecordConfig();
		final int numChannels = AudioRecordConfig.getNumChannelsFromChannelConfig(config.channelConfig);
		InputStream input = null;
		OutputStream output = null;
		try {
			input = new FileInputStream(mOutputFilePath);
			final int totalAudioLen = mTotalLength / (config.bytesPerSample * numChannels);
			final WAVHeader header = new WAVHeader(config.sampleRateInHz, numChannels, totalAudioLen);
			final byte[] headerBytes = header.getHeader();
			final String outputFilePath = mOutputFilePath + ".wav";
			output = new FileOutputStream(outputFilePath);
			output.write(headerBytes, 0, headerBytes.length);
			byte[] buf = new byte[4096];
			
			while (true) {
				// read returns -1 at end of stream; a zero-length read writes nothing and loops.
				final int len = input.read(buf, 0, buf.length);
				if (0 > len) {
					break;
				}
				output.write(buf, 0, len);
			}
			return new File(outputFilePath).renameTo(new File(mOutputFilePath));
		} catch (Exception ex) {
			return false;
		} finally {
			if (null != input) {
				try {input.close();} catch (Throwable e) {/* do nothing */}
			}
			if (null != output) {
				try {output.close();} catch (Throwable e) {/* do nothing */}
			}
		}
	}
	
	/**
	 * Raises the shared maximum only when peek is larger, retrying when another thread changed it
	 * between get and compareAndSet.
	 */
	private void syncMaxAmplitude(int peek) {
		for (;;) {
			int current = this.mMaxAmplitude.get();
			if (peek <= current) {
				return;
			}
			if (this.mMaxAmplitude.compareAndSet(current, peek)) {
				return;
			}
		}
	}
	
	/**
	 * Treats each byte as a signed 8-bit sample; -128 yields 128.
	 */
	public void calcMaxAmplitudeBytes(byte[] buf, int offset, int len) {
		int peek = this.mMaxAmplitude.get();
		for (int i = 0; i < len; ++i) {
			peek = Math.max(peek, Math.abs(buf[offset + i]));
		}
		syncMaxAmplitude(peek);
	}
	
	public void calcMaxAmplitudeShorts(byte[] buf, int offset, int len, boolean isBigEndian) {
		// endLeft indexes the high byte: 0 for big-endian, 1 for little-endian. Little-endian
		// bytes 0x00, 0x80 give 0x8000, which is -32768 as a short, so 32768. The loop steps by
		// two, so len is expected to be even.
		int endLeft = isBigEndian ? 0 : 1;
		int endRight = 1 ^ endLeft;
		int peek = this.mMaxAmplitude.get();
		for (int i = 0; i < len; i += 2) {
			int vLeft = buf[i + offset + endLeft] & 0xff;
			int vRight = (buf[i + offset + endRight] & 0xff);
			int tv = (vLeft << 8) | vRight;
			peek = Math.max(peek, Math.abs((short)tv));
		}
		syncMaxAmplitude(peek);
	}

	@Override
	public int getMaxAmplitude() {
		// Each call reports only the peak since the previous call and starts a new window at 0.
		final int max = this.mMaxAmplitude.getAndSet(0);
		this.mPeekMaxAmplitude = Math.max(max, this.mPeekMaxAmplitude);
		return max;
	}
	
	public void processData(byte[] buf, int offset, int len) {
		// Data is written only while recording.
		if (STATE_RECORDING != getState()) {
			return;
		}
		
		final DataOutputStream output = this.mOutput;
		try {
	         // When mEndian is ENDIAN_BIG, each 16-bit sample is byte-swapped before it is written.
	         if (Config.ENDIAN_BIG == mEndian) {
				 AudioAnalyzer.swapEndian16bit(buf, offset, len);
			 }
			 
			output.write(buf, offset, len);
			this.mTotalLength += len;
			// Samples are read in the byte order they were written in.
			calcMaxAmplitudeShorts(buf, offset, len, Config.ENDIAN_BIG == mEndian);
		} catch (Throwable t) {
			// A write failure stops without saving.
			stop(REASON_ERROR, false, t);
		}
	}

	@Override
	public void reset() {
		// Returns false when idle and throws while preparing or recording; the result is ignored.
		checkAndReset();
	}
	
	@Override
	public void start() throws FileNotFoundException {
		// Returns silently unless idle, and throws once recorded, so reset is needed between
		// recordings.
		if (!checkAndPrepare()) {
			return;
		}
		
		final Config config = getConfigToStart();
		final int channelConfig = AudioRecordConfig.getChannelConfigFromNumChannels(config.numChannels);
		final int audioFormat = AudioAnalyzer.getAudioFormatFromBitsWidth(config.encodingBitsWidth);
			
		this.mEndian = 8 == config.encodingBitsWidth ? Config.ENDIAN_NONE : config.endian;
		this.mRecorder.setAudioRecordConfig(new AudioRecordConfig(config.samplingRateInHz, channelConfig, audioFormat));
		final String outputFilePath = config.outputFilePath;
		try {
			// On failure, stop moves the state to recorded, so the caller must reset before
			// retrying; stop accepts the still-null stream.
			this.mOutput = new DataOutputStream(new FileOutputStream(outputFilePath));
		} catch (FileNotFoundException e) {
			stop(REASON_ERROR, false, e);
			throw e;
		}
		// Cleared before the thread starts, so the first chunk sees zeroed counters.
		this.mMaxAmplitude.set(0);
		this.mPeekMaxAmplitude = 0;
		this.mOutputFilePath = outputFilePath;
		this.mTotalLength = 0;
		
		new Thread(this.mRecorder).start();
	}

	@Override
	public void stop() {
		stop(REASON_STOPPED, true, null);
	}
	
	public void stop(int resultCode, boolean reqSave, Throwable ex) {
		// Only the first caller per recording passes.
		if (!checkAndStop()) {
			return;
		}
	
		this.mRecorder.stop();
		// Closed before saveToWAV reopens the same path for reading.
		try {this.mOutput = AbstractVoiceRecorder.closeStreamAndReturnNull(this.mOutput);} finally {/* do nothing */}
		
		// A failed save is an error, and the result then has no file.
		if (reqSave && !saveToWAV()) {
			reqSave = false;
			ex = new IOException("failed to save as WAV");
		}
		
		// Folds the last window into mPeekMaxAmplitude before the Result is built.
		getMaxAmplitude();
		// The Result is stored before notifyEnded posts, so the listener can read it with
		// getResult.
		deliverResult(new Result(this.mPeekMaxAmplitude, reqSave ? this.mOutputFilePath : null, ex));
		if (null != ex) {
			log(ex);
		}
		
		notifyEnded(resultCode);
	}
}

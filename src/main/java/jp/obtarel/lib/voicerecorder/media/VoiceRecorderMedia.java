/*
 * Records audio to a file through MediaRecorder. start passes checkAndPrepare, builds the recorder
 * from the Config that getConfigToStart returns, and prepares it synchronously. It then passes
 * checkAndStart before capture begins and the output path is kept. Every ending goes through
 * stop(int, boolean, Throwable): explicit stop, recorder errors, and the duration or file-size
 * limits. That method delivers one Result with the peak amplitude, an optional path and an error,
 * then releases the recorder and calls notifyEnded.
 */
package jp.obtarel.lib.voicerecorder.media;

import android.media.MediaRecorder;

import java.io.IOException;

import jp.obtarel.lib.voicerecorder.VoiceRecorder;
import jp.obtarel.lib.voicerecorder.internal.AbstractVoiceRecorder;

public class VoiceRecorderMedia extends AbstractVoiceRecorder {
	
	private MediaRecorder mRecorder;
	/**
	 * Highest reading returned by getMaxAmplitude since start began capture; start sets it back to
	 * 0 after its first read.
	 */
	private int mPeekMaxAmplitude;
	private String mOutputFilePath;
	
	@Override
	public int getMaxAmplitude() {
		// MediaRecorder reports the maximum since the previous call, so each call both returns
		// that reading and raises the running peak.
		final int ret = mRecorder != null ? mRecorder.getMaxAmplitude() : 0;
		mPeekMaxAmplitude = Math.max(ret, mPeekMaxAmplitude);
		return ret;
	}
	
	public void onRecordError(final int what, final int extra) {
		stop(REASON_ERROR, false,
			new RuntimeException("error code: " + what + " with " + extra));
	}

	@Override
	public void reset() {
		checkAndReset();
	}

	@Override
	public void start() throws IOException {
		if (!checkAndPrepare()) {
			return;
		}
		
		final VoiceRecorder.Config config = getConfigToStart();
		final String outputFilePath = getOutputFilePath(config);
		mRecorder = new MediaRecorder();
		mRecorder.setAudioChannels(config.numChannels);
		mRecorder.setAudioSamplingRate(config.samplingRateInHz);
		mRecorder.setAudioEncodingBitRate(config.expectedBitRate);
		
		int audioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;
		// Falls back to the plain microphone when the device's highest audio source constant is
		// below VOICE_RECOGNITION.
		if (MediaRecorder.getAudioSourceMax() < MediaRecorder.AudioSource.VOICE_RECOGNITION) {
			audioSource = MediaRecorder.AudioSource.MIC;
		}
		mRecorder.setAudioSource(audioSource);
		// MediaRecorder needs the source set before the output format, and the format before the
		// encoder, or it throws IllegalStateException.
		mRecorder.setOutputFormat(config.outputFormat);
		mRecorder.setAudioEncoder(config.outputEncorder);
		
		mRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
			@Override
			public void onError(final MediaRecorder mr, final int what, final int extra) {
				onRecordError(what, extra);
			}
		});

		mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
			@Override
			public void onInfo(final MediaRecorder mr, final int what, final int extra) {
				if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
					stop(REASON_TIMEOUT, true, null);
				}
				else if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
					stop(REASON_MAX_FILESIZE, true, null);
				}
			}
		});

		mRecorder.setOutputFile(outputFilePath);
		// A limit of zero or below leaves the recorder unbounded. Reaching a set limit arrives
		// through the info listener.
		if (0 < config.timeoutMillis) {
			mRecorder.setMaxDuration((int) config.timeoutMillis);
		}
		if (0 < config.maxFileSize) {
			mRecorder.setMaxFileSize(config.maxFileSize);
		}
		
		try {
			mRecorder.prepare();
		} catch (final IOException e) {
			// The recorder is released and the state left stopped, with the error in the result.
			stop(REASON_ERROR, false, e);
			throw e;
		}

		if (!checkAndStart()) {
			return;
		}
		mOutputFilePath = outputFilePath;
		notifyStarted();
		mRecorder.start();
		//If recorder.getMaxAmplitude() is called immediately,
		//it will return always 0.
		mRecorder.getMaxAmplitude();
		mPeekMaxAmplitude = 0;
	}

	@Override
	public void stop() {
		stop(REASON_STOPPED, true, null);
	}
	
	/**
	 * With keepOutput false, the result has no file path.
	 */
	public void stop(final int reason, final boolean keepOutput, Throwable error) {
		if (!checkAndStop()) {
			return;
		}
		try {
			// MediaRecorder.stop can throw RuntimeException, for example when no valid audio was
			// captured. It becomes the error only if none was passed in, so an earlier cause is
			// kept.
			mRecorder.stop();
		} catch (final RuntimeException ex) {
			if (error == null) {
				error = ex;
			}
		}
		// A last read makes the peak cover audio up to the stop before it goes into the Result.
		getMaxAmplitude();
		deliverResult(new VoiceRecorder.Result(mPeekMaxAmplitude, keepOutput ? mOutputFilePath : null, error));
		mRecorder.release();
		mRecorder = null;
		notifyEnded(reason);
	}
}

/*
 * Records speech through Android's SpeechRecognizer, saving the raw audio buffers it passes back
 * to a file and collecting recognized text and confidence scores. start fixes the config at 16-bit
 * mono 8000 Hz, resets the inner RecognitionHandler, opens the output file and posts setListener
 * to mHandler. setListener attaches the listener, passes checkAndStart and posts startListening.
 * RecognitionHandler receives the recognizer callbacks: buffers go to write, RMS levels update a
 * peak in decibels, and results are stored. Final results, errors, write failures and the
 * file-size limit end the session through stop(int, boolean, Throwable), which delivers the Result
 * and closes the file.
 */
package jp.obtarel.lib.voicerecorder.speech;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import jp.obtarel.lib.voicerecorder.VoiceRecorder;
import jp.obtarel.lib.voicerecorder.internal.AbstractVoiceRecorder;

public class VoiceRecorderSpeech extends AbstractVoiceRecorder {

	/**
	 * Holds per-session state that init clears: bytes written, peak RMS, and the last results and
	 * scores. The file-size limit is set separately and survives init.
	 */
	public class RecognitionHandler implements RecognitionListener {
		long mFileSize;
		float mMaxDB;
		/**
		 * True only while onPartialResults forwards to onResults, so partial results are stored
		 * without ending the session.
		 */
		boolean mPartial;
		private List<String> mRecognizedResults;
		private List<Float> mConfidenceScores;
		private long mMaxFileSize;

		private RecognitionHandler() {
			// nop
		}
		
		@Override
		public void onBeginningOfSpeech() {
			// nop
		}

		@Override
		public void onBufferReceived(final byte[] buffer) {
			if (buffer == null) {
				return;
			}
			// Only the bytes that fit are written, so the file ends at the limit. With a limit of
			// 1000, 900 already written and a 200-byte buffer, 100 bytes are written. Reaching the
			// limit exactly also stops, as in VoiceRecorderMedia.
			if (0 < mMaxFileSize && mMaxFileSize <= mFileSize + buffer.length) {
				write(buffer, 0, (int) (mMaxFileSize - mFileSize));
				stop(REASON_MAX_FILESIZE, true, null);
				return;
			}
			write(buffer, 0, buffer.length);
			mFileSize += buffer.length;
		}

		private void deliverConfidenceScores(final Bundle data, final int expectSize) {
			// Scores in this bundle replace any stored ones, and without them earlier stored
			// scores stay. If none were ever given, one -1 is filled in per result, so three
			// results give [-1, -1, -1].
			final float[] scores = data.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES);
			if (scores != null) {
				final List<Float> result = new ArrayList<Float>(scores.length);
				for (final float f : scores) {
					result.add(f);
				}
				mConfidenceScores = result;
			}
			if (mConfidenceScores == null) {
				final List<Float> result = new ArrayList<Float>(expectSize);
				result.addAll(Collections.nCopies(expectSize, -1f));
				mConfidenceScores = result;
			}
		}

		public Collection<? extends Float> getConfidenceScores() {
			return mConfidenceScores != null ? mConfidenceScores : getEmptyConfidenceScores();
		}

		public int getMaxAmplitude() {
			// Converts the peak in dB to a 16-bit scale as 32768 × 10^(dB/20): 0 dB gives 32768,
			// -6 dB gives 16423 and -20 dB gives 3277. The Float.MIN_VALUE marker means no reading
			// yet and gives 0.
			return mMaxDB == Float.MIN_VALUE
				? 0
				: (int) Math.round((Math.pow(10, mMaxDB / 20) * 32768));
		}

		public Collection<? extends String> getRecognizedResults() {
			return mRecognizedResults != null ? mRecognizedResults : getEmptyRecognizedResults();
		}

		void init() {
			// Float.MIN_VALUE marks that no RMS reading has arrived yet.
			mMaxDB = Float.MIN_VALUE;
			mFileSize = 0;
			mRecognizedResults = null;
			mConfidenceScores = null;
		}

		@Override
		public void onEndOfSpeech() {
			// The final results come after the end of speech, and onResults finishes the session.
		}

		@Override
		public void onError(final int error) {
			stop(REASON_ERROR, false,
					new RuntimeException("error: " + error));
		}

		@Override
		public void onEvent(final int eventType, final Bundle params) {
			// nop
		}

		@Override
		public void onPartialResults(final Bundle partialResults) {
			// Partial results overwrite the stored ones, so the latest partial list is reported if
			// no final results arrive. They leave the session running.
			mPartial = true;
			onResults(partialResults);
			mPartial = false;
		}

		@Override
		public void onReadyForSpeech(final Bundle params) {
			log("onReadyForSpeech " + params.toString());
		}

		@Override
		public void onResults(final Bundle results) {
			final ArrayList<String> list
					= results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			if (list != null && !list.isEmpty()) {
				// A missing or empty list keeps earlier results, so an empty final result does not
				// wipe a stored partial one.
				mRecognizedResults = list;
				deliverConfidenceScores(results, list.size());
			}
			// Final results finish the session as the end of speech and keep the file.
			if (!mPartial) {
				stop(REASON_END_OF_SPEECH, true, null);
			}
		}

		@Override
		public void onRmsChanged(final float rmsdB) {
			log("onRmsChanged: " + rmsdB);
			// Float.MIN_VALUE is positive, so taking the max with it would hide negative readings;
			// the first reading replaces it instead.
			if (mMaxDB == Float.MIN_VALUE) {
				mMaxDB = rmsdB;
			}
			else {
				mMaxDB = Math.max(mMaxDB, rmsdB);
			}
		}
		
		public void setMaxFileSize(final long maxFileSize) {
			mMaxFileSize = maxFileSize;
		}
	}
	
	/**
	 * One immutable empty list serves as both the empty String list and the empty Float list. The
	 * raw cast is harmless because the list never holds elements.
	 */
	private static final List<String> EMPTY_RECOGNIZED_RESULTS
		= Collections.EMPTY_LIST;
	private static final List<Float> EMPTY_CONFIDENCE_SCORES
		= (List<Float>) (List) EMPTY_RECOGNIZED_RESULTS;

	@SuppressWarnings("unchecked")
	public static List<Float> getEmptyConfidenceScores() {
		return EMPTY_CONFIDENCE_SCORES;
	}

	@SuppressWarnings("unchecked")
	public static List<String> getEmptyRecognizedResults() {
		return EMPTY_RECOGNIZED_RESULTS;
	}

	private FileOutputStream mOutput;
	private SpeechRecognizer mRecognizer;
	private RecognitionHandler mRecognitionListener;
	private String mOutputFilePath;
	private Handler mHandler;
	private Context mContext;
	private ComponentName mServiceName;
	
	
	public VoiceRecorderSpeech(final Context context) {
		mContext = context;
		mRecognizer = SpeechRecognizer.createSpeechRecognizer(context);
		mRecognitionListener = new RecognitionHandler();
		// The Handler binds to the constructing thread's Looper, so posted setListener and
		// startListening calls run there.
		mHandler = new Handler();
	}

	@Override
	public int getMaxAmplitude() {
		return 0;
	}

	@Override
	public void reset() {
		checkAndReset();
	}

	public void setListener() {
		final SpeechRecognizer recognizer = mRecognizer;
		recognizer.setRecognitionListener(mRecognitionListener);
        final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // type: LANGUAGE_MODEL_FREE_FORM, LANGUAGE_MODEL_WEB_SEARCH
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
        		RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        
        // If checkAndStart returns false, the listener stays attached but listening is never
        // started.
        if (!checkAndStart()) {
        	return;
        }
        mHandler.post(new Runnable() {
			@Override
			public void run() {
		        mRecognizer.startListening(intent);
			}
		});
	}
	
	public void setServiceName(final ComponentName name) {
		// The recognizer can only be swapped while idle. An equal name, or null twice, keeps
		// the existing recognizer.
		if (getState() != STATE_IDLE) {
			throw new IllegalStateException();
		}
		if (name == null ? mServiceName == null : name.equals(mServiceName)) {
			return;
		}
		mServiceName = name;
		// The old recognizer is destroyed before its replacement is created for the new service;
		// null selects the default service.
		mRecognizer.destroy();
		mRecognizer = SpeechRecognizer.createSpeechRecognizer(mContext, mServiceName);
	}

	@Override
	public void start() throws IOException {
		if (!checkAndPrepare()) {
			return;
		}
		
		final VoiceRecorder.Config config = getConfigToStart();
		// These values are written into the config before getOutputFilePath receives it.
		config.encodingBitsWidth = 16;
		config.numChannels = 1;
		config.samplingRateInHz = 8000;
		final String outputFilePath = getOutputFilePath(config);
		// The limit is set before init, which leaves it unchanged; zero or below means no limit in
		// onBufferReceived.
		mRecognitionListener.setMaxFileSize(config.maxFileSize);
		mRecognitionListener.init();
		// With no service chosen and none available, the error stop is posted, so start returns
		// normally and the error is reported later through the handler.
		if (mServiceName == null && !SpeechRecognizer.isRecognitionAvailable(mContext)) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					stop(REASON_ERROR, false,
						new RuntimeException("No Voice Recognition Service"));
				}
			});
			return;
		}
		try {
			mOutput = new FileOutputStream(outputFilePath);
		} catch (final IOException e) {
			// The error stop runs before the exception is rethrown, so the caller still gets the
			// exception and listeners get an error result without a file.
			stop(REASON_ERROR, false, e);
			throw e;
		}
		mOutputFilePath = outputFilePath;
		// The output file is open and the path set before listening is scheduled, so the first
		// buffer has somewhere to go.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				setListener();
			}
		});
	}

	@Override
	public void stop() {
		stop(REASON_STOPPED, true, null);
	}

	public void write(final byte[] buffer, final int offset, final int size) {
		try {
			mOutput.write(buffer, offset, size);
		} catch (final IOException e) {
			stop(REASON_ERROR, false, e);
		}
	}

	public void stop(final int reason, final boolean keepOutput, final Throwable error) {
		if (!checkAndStop()) {
			return;
		}
		// The recognizer is halted before the Result is built from the values stored in
		// RecognitionHandler.
		mRecognizer.stopListening();
		mRecognizer.cancel();
		VoiceRecorder.Result result = new VoiceRecorder.Result(mRecognitionListener.getMaxAmplitude(),
				keepOutput ? mOutputFilePath : null, error);
		// Copies the stored results and scores into the Result's own lists; the handler keeps its
		// copies until the next init.
		result.recognizedResults.addAll(mRecognitionListener.getRecognizedResults());
		result.confidenceScores.addAll(mRecognitionListener.getConfidenceScores());
		deliverResult(result);
		final FileOutputStream output = mOutput;
		if (output != null) {
			try {
				output.close();
			} catch (final IOException e) {
				// ignore
			}
		}
		// Cleared so that a later write or stop finds no stream from this session.
		mOutput = null;
		mOutputFilePath = null;
		notifyEnded(reason);
	}
}

/*
 * Base for recorders that keeps the recording state, the configuration, the last Result and a
 * listener whose callbacks run through a Handler. The state moves from idle to preparing,
 * recording, recorded and back to idle, each step checked and set under this object's monitor so
 * only one caller wins a step. A subclass calls checkAndPrepare, checkAndStart, checkAndStop and
 * checkAndReset in that order and stores its outcome with deliverResult.
 */
package jp.obtarel.lib.voicerecorder.internal;

import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import jp.obtarel.lib.voicerecorder.VoiceRecorder;

@SuppressWarnings("unused")
abstract public class AbstractVoiceRecorder implements VoiceRecorder {
	private Config mConfig;
	private OnRecordListener mOnRecordListener;
	/**
	 * Bound to the constructing thread's Looper; listener calls run there.
	 */
	private Handler mHandlerForListener = new Handler();
	private Result mResult;
	/**
	 * Read and written only under this object's monitor, through getState, setState or the
	 * synchronized blocks.
	 */
	private int mState;
	private boolean mLogging = false;
	
	public static <T extends OutputStream> T closeStreamAndReturnNull(T os) {
		if (null == os) {
			return null;
		}
		try {
			os.close();
		} catch (IOException e) {
			// do nothing.
		}
		return null;
	}
	
	/**
	 * Throws when recorded, so reset is required first; false while preparing or recording; true
	 * only when moving idle to preparing.
	 */
	public final boolean checkAndPrepare() {
		synchronized(this) {
			final int orgState = getState();
			if (STATE_RECORDED == orgState) {
				throw new IllegalStateException();
			}
			if (STATE_IDLE != orgState) {
				return false;
			}
			setState(STATE_PREPARING);
		}
		return true;
	}
	
	/**
	 * Throws while preparing or recording, returns false when already idle, and leaves the stored
	 * Result in place.
	 */
	public final boolean checkAndReset() {
		synchronized(this) {
			final int orgState = getState();
			if (STATE_PREPARING == orgState || STATE_RECORDING == orgState) {
				throw new IllegalStateException();
			}
			if (STATE_IDLE == orgState) {
				return false;
			}
			setState(STATE_IDLE);
		}
		return true;
	}
	
	public final boolean checkAndStart() {
		synchronized(this) {
			if (STATE_PREPARING != getState()) {
				return false;
			}
			setState(STATE_RECORDING);
		}
		return true;
	}
	
	/**
	 * True only for the first call that leaves preparing or recording; later calls return false.
	 */
	public final boolean checkAndStop() {
		synchronized(this) {
			final int state = getState(); 
			if (STATE_RECORDED == state || STATE_IDLE == state) {
				return false;
			}
			setState(STATE_RECORDED);
		}
		return true;
	}
	
	@Override
	public final void configure(Config config) {
		if (STATE_IDLE != getState()) {
			throw new IllegalStateException();
		}
		this.mConfig = config;
	}

	/**
	 * A plain field write, not synchronized.
	 */
	public final void deliverResult(Result result) {
		this.mResult = result;
	}
	
	@Override
	public final Config getConfig() {
		if (STATE_PREPARING == getState()) {
			throw new IllegalStateException();
		}
		return this.mConfig;
	}
	
	/**
	 * Stores a default Config when none was set, so a later getConfig returns the same object.
	 */
	public final Config getConfigToStart() {
		if (null == this.mConfig) {
			this.mConfig = new Config();
		}
		return mConfig;
	}
	
	/**
	 * Falls back to a new temporary file when no path is configured; creating it may throw
	 * IOException.
	 */
	public final String getOutputFilePath(Config config) throws IOException {
		String outputFilePath = config.outputFilePath;
		if (null == outputFilePath) {
			outputFilePath = File.createTempFile("VoiceRecorder_", null).getAbsolutePath();
		}
		return outputFilePath;
	}

	@Override
	public final Result getResult() {
		return this.mResult;
	}
	
	@Override
	public synchronized final int getState() {
		return this.mState;
	}
	
	public final void log(String format, Object... opts) {
		if (this.mLogging) {
			Log.d("VoiceRecorder", String.format(format, opts));
		}
	}
	
	public final void notifyEnded(final int resultCode) {
		// Only the listener of the recording that ended hears it, not one set for a later start;
		// notifyStarted does the same.
		final OnRecordListener listener = this.mOnRecordListener;
		this.mHandlerForListener.post(new Runnable() {
			@Override
			public void run() {
				if (listener == mOnRecordListener) {
					notifyEndedImpl(resultCode);
				}
			}
		});
	}
	
	public void notifyEndedImpl(int resultCode) {
		final OnRecordListener listener = this.mOnRecordListener;
		if (null != listener) {
			listener.onRecordEnded(resultCode, this);
		}
	}
	
	public final void notifyStarted() {
		final OnRecordListener listener = this.mOnRecordListener;
		this.mHandlerForListener.post(new Runnable() {
			@Override
			public void run() {
				if (listener == mOnRecordListener) {
					notifyStartedImpl();
				}
			}
		});
	}
	
	public void notifyStartedImpl() {
		final OnRecordListener listener = this.mOnRecordListener;
		if (null != listener) {
			listener.onRecordStarted(this);
		}
	}
	
	@Override
	public final void setOnRecordListener(OnRecordListener listener) {
		// The listener can be replaced only while idle.
		if (STATE_IDLE != getState()) {
			throw new IllegalStateException();
		}
		this.mOnRecordListener = listener;
	}
	
	/**
	 * Returns false when the state is unchanged.
	 */
	public synchronized boolean setState(int state) {
		if (this.mState == state) {
			return false;
		}
		this.mState = state;
		return true;
	}

	public final AbstractVoiceRecorder withLogging(boolean b) {
		this.mLogging = b;
		return this;
	}

	public final void log(Throwable ex) {
		if (this.mLogging) {
			Log.e("VoiceRecorder", "", ex);
		}
	}
}

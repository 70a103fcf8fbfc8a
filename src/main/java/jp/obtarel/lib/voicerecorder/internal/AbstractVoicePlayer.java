/*
 * Base for players that keeps an atomic playback state, the configuration and a listener whose
 * callbacks run through a Handler. A subclass is expected to call prepareToStart (idle to
 * preparing), checkAndStart (to playing), checkAndStop (to stopped) and checkAndReset (back to
 * idle). State moves use compare-and-set or getAndSet instead of locks. Amplitude bytes are turned
 * into shorts for the listener, decoded as 16-bit samples or widened from single bytes according
 * to isMultiByte and isBigEndian, which subclasses may override.
 */
package jp.obtarel.lib.voicerecorder.internal;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import jp.obtarel.lib.voicerecorder.VoicePlayer;

@SuppressWarnings("unused")
abstract public class AbstractVoicePlayer implements VoicePlayer {
	/**
	 * Holds one of the STATE_ constants.
	 */
	final AtomicInteger mState = new AtomicInteger(STATE_IDLE);
	
	/**
	 * A Handler built without a Looper argument binds to the constructing thread's Looper; all
	 * listener calls run on that thread.
	 */
	private Handler mHandlerForListener = new Handler();
	private OnPlayListener mOnPlayListener;
	
	private boolean mLogging = false;
	private Config mConfig;
	
	/**
	 * Closes quietly and returns null so a caller can clear its field in one assignment.
	 */
	public static <T extends InputStream> T closeStreamAndReturnNull(T is) {
		if (null == is) {
			return null;
		}
		try {
			is.close();
		} catch (IOException e) {
			// do nothing.
		}
		return null;
	}
	
	public final boolean checkAndReset() {
		// Reset is possible only once stopped.
		return this.mState.compareAndSet(STATE_STOPPED, STATE_IDLE);
	}
	
	public final boolean checkAndStart() {
		return this.mState.compareAndSet(STATE_PREPARING, STATE_PLAYING);
	}
	
	public final boolean checkAndStop() {
		// State is set to stopped first, then put back to idle if it was idle. True only when
		// leaving preparing or playing, so only one caller does the stop work.
		final int orgState = this.mState.getAndSet(STATE_STOPPED);
		if (STATE_IDLE == orgState) {
			this.mState.set(STATE_IDLE);
			return false;
		}
		// False when already stopped, true when leaving preparing or playing.
		return STATE_STOPPED != orgState;
	}
	
	@Override
	public final void configure(Config config) {
		// The configuration can change only while idle.
		if (STATE_IDLE != this.mState.get()) {
			throw new IllegalStateException();
		}
		this.mConfig = config;
	}

	@Override
	public final Config getConfig() {
		if (STATE_PREPARING == this.mState.get()) {
			throw new IllegalStateException();
		}
		return this.mConfig;
	}

	@Override
	public final int getState() {
		return this.mState.get();
	}
	
	public final void log(String format, Object... opts) {
		if (this.mLogging) {
			Log.d("VoicePlayer", String.format(format, opts));
		}
	}
	
	/**
	 * The varargs array is read later on the handler thread, not when this is called.
	 */
	public final void notifyAmplitudes(final byte... peeks) {
		this.mHandlerForListener.post(new Runnable() {
			@Override
			public void run() {
				notifyAmplitudesImpl(peeks);
			}
		});
	}
	
	public void notifyAmplitudesImpl(final byte[] peeks) {
		final OnPlayListener listener = this.mOnPlayListener;
		if (null == listener) {
			return;
		}
		if (isMultiByte()) {
			// An odd-length array is padded with a zero byte so the last byte still forms a
			// sample: 3 bytes give 2 shorts.
			byte[] srcPeeks = 0 == (1 & peeks.length) ? peeks : Arrays.copyOf(peeks, 1 + peeks.length);
			short[] destPeeks = new short[srcPeeks.length / 2];
			final int endLeft = isBigEndian() ? 0 : 1, endRight = 1 ^ endLeft;
			for (int i = 0; i < srcPeeks.length; i += 2) {
				// Big-endian bytes 0x12, 0x34 give 0x1234.
				destPeeks[i/2] = (short)((srcPeeks[i + endRight] & 0xff) | ((srcPeeks[i + endLeft] << 8) & 0xff00));
			}
			listener.onPlayAmplitudes(destPeeks);
		} else {
			short[] destPeeks = new short[peeks.length];
			for (int i = 0, n = peeks.length; i < n; i++) {
				// Single-byte peeks are sign-extended into shorts.
				destPeeks[i] = (short)peeks[i];
			}
			listener.onPlayAmplitudes(destPeeks);
		}
	}
	
	public final void notifyEnded(final int resultCode) {
		// Only the listener of the playback that ended hears it, not one set for a later start;
		// notifyStarted does the same.
		final OnPlayListener listener = this.mOnPlayListener;
		this.mHandlerForListener.post(new Runnable() {
			@Override
			public void run() {
				if (listener == mOnPlayListener) {
					notifyEndedImpl(resultCode);
				}
			}
		});
	}
	
	public void notifyEndedImpl(int resultCode) {
		final OnPlayListener listener = this.mOnPlayListener;
		if (null != listener) {
			listener.onPlayEnded(resultCode);
		}
	}
	
	public final void notifyStarted() {
		final OnPlayListener listener = this.mOnPlayListener;
		this.mHandlerForListener.post(new Runnable() {
			@Override
			public void run() {
				if (listener == mOnPlayListener) {
					notifyStartedImpl();
				}
			}
		});	
	}
	
	public void notifyStartedImpl() {
		final OnPlayListener listener = this.mOnPlayListener;
		if (null != listener) {
			listener.onPlayStarted(this);
		}
	}
	
	/**
	 * Defaults used by notifyAmplitudesImpl; a subclass overrides them to match its sample format.
	 */
	public boolean isBigEndian() {
		return true;
	}
	
	public boolean isMultiByte() {
		return true;
	}
	
	public final Config prepareToStart() {
		// Throws unless idle, so starting twice without a reset fails.
		if (!this.mState.compareAndSet(STATE_IDLE, STATE_PREPARING)) {
			throw new IllegalStateException();
		}
		Config config = this.mConfig;
		// Throws when no configuration or input file path is set.
		if (null == config || null == config.inputFilePath) {
			throw new NullPointerException();
		}
		return config;
	}
	
	@Override
	public final void setOnPlayListener(OnPlayListener listener) {
		this.mOnPlayListener = listener;
	}
	
	public final AbstractVoicePlayer withLogging(boolean b) {
		this.mLogging = b;
		return this;
	}

	public final void log(Throwable ex) {
		if (this.mLogging) {
			Log.e("VoicePlayer", "", ex);
		}
	}

	@Override
	public int getCurrentPosition() {
		return 0;
	}

	@Override
	public void seekTo(int msec) {}
}

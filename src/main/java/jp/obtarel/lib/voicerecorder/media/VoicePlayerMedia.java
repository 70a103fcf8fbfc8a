/*
 * Plays an audio file through MediaPlayer. start builds and configures a player from the Config
 * that prepareToStart returns, then prepares it asynchronously, and the prepared callback starts
 * playback once checkAndStart allows it. Completion, player errors and an explicit stop all end in
 * stop(int), which releases the player, clears mPlayer and reports the reason through notifyEnded.
 */
package jp.obtarel.lib.voicerecorder.media;

import android.media.MediaPlayer;

import java.io.IOException;

import jp.obtarel.lib.voicerecorder.VoicePlayer;
import jp.obtarel.lib.voicerecorder.internal.AbstractVoicePlayer;

public class VoicePlayerMedia extends AbstractVoicePlayer {
	
	/**
	 * Non-null only from start until stop(int) releases it, which is why getCurrentPosition and
	 * seekTo check for null.
	 */
	private MediaPlayer mPlayer;
	
	@Override
	public int getCurrentPosition() {
		if (mPlayer == null) {
			return 0;
		}
		return mPlayer.getCurrentPosition();
	}
	
	
	public void onPreparedMedia() {
		if (!checkAndStart()) {
			return;
		}
		// If checkAndStart returns false, the prepared player is neither reported nor started.
		notifyStarted();
		mPlayer.start();
	}
	
	@Override
	public void reset() {
		checkAndReset();
	}

	@Override
	public void seekTo(final int msec) {
		// Before start and after stop there is no player to seek.
		if (mPlayer != null) {
			mPlayer.seekTo(msec);
		}
	}

	@Override
	public void start() throws IOException {
		final VoicePlayer.Config config = prepareToStart();
		mPlayer = new MediaPlayer();
		mPlayer.setLooping(config.looping);
		mPlayer.setVolume(config.volumeRate, config.volumeRate);
		mPlayer.setAudioStreamType(config.streamType);
		try {
			mPlayer.setDataSource(config.inputFilePath);
		} catch (final IOException e) {
			// The player is released, the listener hears an error and the state is left stopped,
			// so reset() readies it again.
			stop(REASON_ERROR);
			throw e;
		}
		
		mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(final MediaPlayer mp, final int what, final int extra) {
				log("Error what, extra: %d, %d", what, extra);
				stop(REASON_ERROR);
				// Returning true marks the error as handled, so MediaPlayer does not also call the
				// completion listener.
				return true;
			}
		});
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(final MediaPlayer mp) {
				stop(REASON_COMPLETED);
			}
		});
		mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(final MediaPlayer mp) {
				onPreparedMedia();
			}
		});
		// start returns before playback begins, and onPreparedMedia runs later from the prepared
		// listener.
		mPlayer.prepareAsync();
	}

	@Override
	public void stop() {
		stop(REASON_STOPPED);
	}
	
	/**
	 * checkAndStop makes repeated calls no-ops, so release runs once.
	 */
	public void stop(final int reason) {
		if (!checkAndStop()) {
			return;
		}
		mPlayer.stop();
		mPlayer.release();
		mPlayer = null;
		notifyEnded(reason);
	}
}

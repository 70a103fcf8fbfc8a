/*
 * Plays a headerless 16-bit big-endian mono PCM file at 8000 Hz through a streaming AudioTrack.
 * start creates and plays the track, opens the input and hands a buffer to a new thread. That
 * thread runs writeTrack, which reads chunks of the minimum buffer size, converts them to shorts
 * and writes them to the track. It stops at end of file, on a read error, or when stop clears
 * mPlayer. stop(int, Throwable) stops and releases the track, closes the input and reports the
 * reason. mPlayer and mInput are shared between the caller's thread and the writer thread.
 */
package jp.obtarel.lib.voicerecorder.speech;

import android.media.AudioFormat;
import android.media.AudioTrack;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import jp.obtarel.lib.voicerecorder.VoicePlayer;
import jp.obtarel.lib.voicerecorder.internal.AbstractVoicePlayer;

public class VoicePlayerSpeech extends AbstractVoicePlayer {

	private AudioTrack mPlayer;
	private InputStream mInput;
	
	// Converts big-endian 16-bit samples to shorts.
	private static short[] transformToShorts(
			final byte src[], final int srcOffset, final int srcLengthInByte
	) {
		final int shortLength = srcLengthInByte / 2;
		short[] dst = new short[shortLength];
		// Each byte pair gives one sample, high byte first, so 0x12, 0x34 gives 0x1234 (4660). An odd
		// last byte has no pair and is left out.
		for (int i = srcOffset; i + 1 < srcOffset + srcLengthInByte; i += 2) {
			dst[i / 2] = (short) (((src[i] & 0xFF) << 8) | (src[i + 1] & 0xFF));
		}
		return dst;
	}

	@Override
	public void reset() {
		checkAndReset();
	}

	@Override
	public void start() throws FileNotFoundException {
		final VoicePlayer.Config config = prepareToStart();
		
		// Every byte of the file is read as sample data, so the rate is fixed here rather than
		// taken from the file.
		final int sampleRate = 8000;
		final int minBufferSize = AudioTrack.getMinBufferSize(sampleRate,
				AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		log("minBufferSize: %d", minBufferSize);
		
        mPlayer = new AudioTrack(config.streamType, 
        		sampleRate,
        		AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                minBufferSize,
                AudioTrack.MODE_STREAM);
        // Playing starts before any data is written; in stream mode the track outputs samples as
        // they arrive.
        mPlayer.play();
        
        final int bufferSize = minBufferSize;
        
		try {
			mInput = new FileInputStream(config.inputFilePath);
		} catch (final FileNotFoundException e) {
			// The track is stopped and released, and the state left stopped.
			stop(REASON_ERROR, e);
			throw e;
		}
        
        final byte[] buffer = new byte[bufferSize];
        new Thread(new Runnable() {
			@Override
			public void run() {
				writeTrack(buffer);
			}
		}).start();
	}

	@Override
	public void stop() {
		stop(REASON_STOPPED, null);
	}
	
	public void writeTrack(final byte[] buffer) {
		// This runs on the writer thread, so checkAndStart happens there; when it returns false,
		// nothing is written.
		if (!checkAndStart()) {
			return;
		}
        
        for (;;) {
    		// mPlayer is read again on each pass, so a stop from another thread ends the loop on
    		// the next pass.
    		final AudioTrack player = mPlayer;
        	if (player == null) {
        		break;
        	}
    		final int readSize;
    		try {
				readSize = mInput.read(buffer);
			} catch (final IOException e) {
				stop(REASON_ERROR, e);
				break;
			}

			if (readSize < 0) {
				// EOF
				stop(REASON_COMPLETED, null);
				break;
			}
			// A zero-length read writes nothing and the loop reads again.
			if (0 < readSize) {
				final short shorts[] = transformToShorts(buffer, 0, readSize);
				// In stream mode this write blocks until the track takes the samples, which paces
				// reading to playback.
				player.write(shorts, 0, shorts.length);
			}
		}
	}
	
	public void stop(final int reason, final Throwable e) {
		if (!checkAndStop()) {
			return;
		}
		mPlayer.stop();
		mPlayer.release();
		mPlayer = null;
		final InputStream input = mInput;
		if (input != null) {
			try {
				// Close failures are ignored because the track is already released and the end is
				// reported either way.
				input.close();
			} catch (final IOException ex) {
				// nop
			}
		}
		if (e != null) {
			log(e);
		}
		notifyEnded(reason);
	}
}

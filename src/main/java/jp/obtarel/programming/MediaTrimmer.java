/*
 * Trim first tries to parse src as a WAV header, and hands WAV files to WAVTrimmer. Any
 * IOException from that parse sends the file down the MediaExtractor path instead. That path
 * copies the first audio track's encoded samples, unchanged, into an MPEG-4 file. It starts at the
 * sync sample at or before startSec, stops after endSec, and shifts timestamps so the output
 * starts at zero.
 */
package jp.obtarel.programming;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

import jp.obtarel.lib.audio.WAVHeader;
import jp.obtarel.lib.audio.WAVTrimmer;

/**
 * 音声ファイルを(startSec - endSec)秒の間だけ切り取る。
 * WAVはWAVTrimmer、それ以外は最初の音声トラックをMediaExtractorとMediaMuxerでMP4に書き出す。
 */
public class MediaTrimmer {
    public void trim(String src, String dst, float startSec, float endSec) throws IOException {
        WAVHeader header = null;
        try {
            header = new WAVHeader(src);
        } catch (IOException e) {
            //WAVではない
        }
        if (header != null) {
            new WAVTrimmer(header).trim(src, dst, startSec, endSec);
            return;
        }
        
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(src);
            int track = -1;
            // The track < 0 test ends the loop at the first track whose MIME type starts with
            // "audio/".
            for (int i = 0; i < extractor.getTrackCount() && track < 0; i++) {
                String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) track = i;
            }
            if (track < 0) throw new IOException("no audio track: " + src);
            
            MediaFormat format = extractor.getTrackFormat(track);
            extractor.selectTrack(track);
            muxer = new MediaMuxer(dst, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int dstTrack = muxer.addTrack(format);
            muxer.start();
            
            // Seconds become microseconds, so 1.5f gives 1500000.
            long startUs = (long) (startSec * 1000000L);
            long endUs = (long) (endSec * 1000000L);
            // The seek can land before startUs, so the first samples copied may come before the
            // start; their times are clamped to 0 below.
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            
            // The buffer uses the track's KEY_MAX_INPUT_SIZE when the format has one, else 1 MiB,
            // so each whole sample fits.
            ByteBuffer buffer = ByteBuffer.allocate(format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                    ? format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 1024 * 1024);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // readSampleData returns a negative size at end of track, which ends the copy.
            for (int size; 0 <= (size = extractor.readSampleData(buffer, 0)); extractor.advance()) {
                long time = extractor.getSampleTime();
                // A sample at exactly endUs is still written; the first one after it stops the
                // loop.
                if (endUs < time) break;
                
                info.set(0, size, Math.max(0L, time - startUs), extractor.getSampleFlags());
                muxer.writeSampleData(dstTrack, buffer, info);
            }
            muxer.stop();
            
        } finally {
            // Both are released on every exit, including when no audio track is found.
            if (muxer != null) muxer.release();
            extractor.release();
        }
    }
}

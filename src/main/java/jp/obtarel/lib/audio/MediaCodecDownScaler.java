/*
 * Decodes the first track of a media file with MediaCodec and passes each decoded PCM chunk to
 * downScaleBytes() of the base class. Before that, setDownScaleFactor() is given the sample range
 * between the clamped start and end times. One loop both feeds compressed samples from the
 * MediaExtractor into free input buffers and drains decoded output, with each wait limited to 1000
 * microseconds. It runs until the decoder flags end of stream or the decoded frame count reaches
 * the end sample. Returns false below Jelly Bean or after logging any error.
 */
package jp.obtarel.lib.audio;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.nio.ByteBuffer;

public class MediaCodecDownScaler
extends AbstractDownScaler {
    private static final String TAG = "MeidaCodecDownScaler";
    @Override
    public boolean downScale(String src, float startSec, float endSec, int factor) {
        // MediaCodec and MediaExtractor need API level 16, so older devices return false without
        // opening the file.
        if (Build.VERSION_CODES.JELLY_BEAN > Build.VERSION.SDK_INT)
            return false;
        
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        try {
            extractor.setDataSource(src);
            // Only track 0 is decoded; its format supplies the MIME type, sample rate and
            // duration.
            extractor.selectTrack(0);
            
            MediaFormat format = extractor.getTrackFormat(0);
            String mime = format.getString(MediaFormat.KEY_MIME);
            
            codec = MediaCodec.createDecoderByType(mime);
            codec.configure(format, null, null, 0);
            codec.start();
            
            // Indices returned by dequeueInputBuffer and dequeueOutputBuffer point into these
            // arrays; the output array is fetched again on INFO_OUTPUT_BUFFERS_CHANGED.
            ByteBuffer[] inputs = codec.getInputBuffers();
            ByteBuffer[] outputs = codec.getOutputBuffers();
            
            int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            
            //負の開始時刻は0にする
            startSec = Math.max(0f, startSec);
            
            //再生時間（秒）
            float numAllSamples
                = format.getLong(MediaFormat.KEY_DURATION) / 1000000f;
            
            // endSec is kept only when it lies after startSec and before the end of the file, so
            // start 2 and end 1 on a 30 s file become 2 to 30.
            endSec = startSec < endSec && endSec < numAllSamples
                ? endSec : numAllSamples;
            
            // Sample positions from seconds, e.g. 2.5 s at 44100 Hz is 110250; end is what the
            // output loop compares against.
            long start = (long) (sampleRate * startSec);
            long end = (long) (sampleRate * endSec);
            
            //これでデコード対象のサンプル数が確定する
            setDownScaleFactor(
                    (long) (sampleRate * startSec),
                    (long) (sampleRate * endSec), 
                    factor);
            
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean sawInputEOS = false;
            boolean sawOutputEOS = false;
            long presentationTimeUs = 0;
            long totalWroteSize = 0;
            
            while (!sawOutputEOS) {
                if (!sawInputEOS) {
                    //入力ストリームからの読み込み
                    int index = codec.dequeueInputBuffer(1000);
                    if (0 <= index) {
                        ByteBuffer input = inputs[index];
                        int sampleSize = extractor.readSampleData(input, 0);
                        // A negative size marks the end of the source. An empty buffer flagged
                        // END_OF_STREAM is still queued so the decoder can flush what it holds and
                        // later flag its own output.
                        if (0 > sampleSize) {
                            sawInputEOS = true;
                            sampleSize = 0;
                        } else {
                            presentationTimeUs = extractor.getSampleTime();
                        }
                        
                        codec.queueInputBuffer(index,
                                0, sampleSize,
                                presentationTimeUs,
                                sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        
                        if (!sawInputEOS)
                            extractor.advance();
                    }
                }
                
                //デコード結果の取り出し
                int status = codec.dequeueOutputBuffer(info, 1000);
                // Only non-negative statuses are buffer indices; other negative codes such as
                // try-again or a format change fall through, and the loop polls again.
                if (0 <= status) {
                    ByteBuffer output = outputs[status];
                    byte[] pcm = new byte[info.size];
                    
                    //出力バッファの位置を保存して、読み込み後に元に戻す
                    int originalPosition = output.position();
                    output.get(pcm);
                    output.position(originalPosition);
                    
                    if (0 < info.size) {
                        //ここでチャンネルの取得
                        MediaFormat outFormat = codec.getOutputFormat();
                        int channels = outFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        
                        //ダウンスケールする
                        downScaleBytes(channels, pcm, 0, pcm.length);
                        
                        //処理済みサンプル数に追加
                        totalWroteSize += info.size / (2 * channels);
                        
                        // totalWroteSize counts frames from the start of the file at two bytes per
                        // channel, so a stereo 4096-byte chunk adds 1024. Once it reaches end,
                        // decoding stops and the method returns true.
                        if (end <= totalWroteSize) {
                            //終端に到達した
                            codec.stop();
                            codec.release();
                            extractor.release();
                            return true;
                        }
                    }
                    
                    codec.releaseOutputBuffer(status, false);
                    if (0 != (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM))
                        sawOutputEOS = true;
                    
                } else if (MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED == status) {
                    outputs = codec.getOutputBuffers();
                }
            }
            
            codec.stop();
            codec.release();
            extractor.release();
            return true;
            
        } catch (Throwable th) {
            Log.e(TAG, "", th);
            // codec is still null when the failure happened before createDecoderByType, and then
            // only the extractor is released.
            if (null != codec) {
                codec.stop();
                codec.release();
            }
            
            extractor.release();
        }
        
        return false;
    }
}

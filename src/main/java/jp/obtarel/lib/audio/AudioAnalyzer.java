/*
 * Picks a downscaler by trying to parse the file as WAV, runs it over the requested time range
 * with a fixed factor, and returns one channel or null. The other helpers map bit widths to PCM
 * encodings and swap the byte order of 16-bit samples in place.
 */
package jp.obtarel.lib.audio;

import android.media.AudioFormat;

import java.io.IOException;

public class AudioAnalyzer {
    //何サンプルを1つにまとめるか
    private static final int DOWN_SCALE_FACTOR = 100;
    
    /**
     * 音声ファイルの(startSec - endSec)秒の間のサンプルを間引いて取得する。
     * WAVはWAVDownScaler、それ以外はMediaCodecDownScalerで読む。
     * 
     * @param channel 0から始まるチャンネル番号
     * @return [-1, 1]のサンプル。読めなかった場合はnull
     */
    public static float[] getSamples(String path, float startSec, float endSec, int channel) {
        AbstractDownScaler scaler;
        try {
            // Only an IOException from WAVHeader sends the file to MediaCodecDownScaler; any other
            // exception propagates to the caller.
            scaler = new WAVDownScaler(new WAVHeader(path));
        } catch (IOException e) {
            //WAVではない
            scaler = new MediaCodecDownScaler();
        }
        
        if (!scaler.downScale(path, startSec, endSec, DOWN_SCALE_FACTOR))
            return null;
        
        return scaler.getSamples(channel);
    }
    
    /**
     * ビット幅(8/16)からAudioFormat.ENCODING_PCM_*を求める。
     */
    public static int getAudioFormatFromBitsWidth(int bitsWidth) {
        // Any width other than 8, such as 24 or 0, maps to 16-bit.
        return 8 == bitsWidth ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
    }
    
    /**
     * 16bitサンプルのバイト順を入れ替える。
     */
    public static void swapEndian16bit(byte[] buffer, int offset, int length) {
        // Pairs are swapped from offset on; an odd trailing byte is left as it is.
        for (int i = offset; i + 1 < offset + length; i += 2) {
            byte b = buffer[i];
            buffer[i] = buffer[i + 1];
            buffer[i + 1] = b;
        }
    }
}

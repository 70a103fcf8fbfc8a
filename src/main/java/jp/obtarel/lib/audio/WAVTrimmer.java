/*
 * Copies the samples between two times of a WAV file into a new file with a freshly built header.
 * trim() derives the frame count and byte offsets from the source WAVHeader and writes the new
 * header. It then skips the source header plus the bytes before startSec and copies 4096-byte
 * reads until the computed data size has been written or the input ends.
 */
package jp.obtarel.lib.audio;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class WAVTrimmer {
    private WAVHeader mHeader;
    
    public WAVTrimmer(WAVHeader header) {
        mHeader = header;
    }
    
    /**
     * 与えられたWAVEを(startSec - endSec)秒の間だけ切り取って出力する。
     * 
     * @param in		入力（絶対パス）
     * @param out		出力（絶対パス）
     * @param startSec	トリミング開始時刻(sec)
     * @param endSec	トリミング終了時刻(sec)
     * @throws IOException 
     */
    public void trim(String in, String out, float startSec, float endSec)
    throws IOException {
        
        int sampleRate = mHeader.getSampleRate();
        int channels = mHeader.getChannels();
        // 44100 Hz over 2.0 to 3.5 s gives 66150 frames, which with 4-byte frames makes 264600
        // data bytes.
        int numSamples = (int) (sampleRate * (endSec - startSec));
        WAVHeader header = new WAVHeader(sampleRate, channels, numSamples);
        int fileSize = mHeader.getNumBytesPerSample() * numSamples;
        int readBytes = mHeader.getNumBytesPerSample() * (int) (sampleRate * startSec);
        
        InputStream fin = null;
        OutputStream fout = null;
        
        try {
            fin = new FileInputStream(in);
            fout = new FileOutputStream(out);
            
            byte[] buffer = new byte[0x1000];
            int filled = 0;
            fout.write(header.getHeader(), 0, header.getHeader().length);
            
            //入力のヘッダ部分を読み飛ばす
            fin.skip(mHeader.getHeader().length);
            
            if (0 < readBytes) {
                //開始時刻まで飛ばす
                fin.skip(readBytes);
            }
            
            // readBytes tracks the absolute data offset and rest marks the end offset. min() trims
            // the last write so nothing past rest is copied, e.g. only 1000 bytes of a 4096-byte
            // read.
            int rest = readBytes + fileSize;
            for (; 0 <= (filled = fin.read(buffer, 0, buffer.length));
                    readBytes += filled) {
                
                //終了位置に達したら終わる
                if (readBytes >= rest)
                    break;
                
                fout.write(buffer, 0, Math.min(filled, rest - readBytes));
            }
            
        } finally {
            if (null != fin)
                try { fin.close(); } catch (Throwable ignore) {}
            
            if (null != fout)
                try { fout.close(); } catch (Throwable ignore) {}
        }
    }
}

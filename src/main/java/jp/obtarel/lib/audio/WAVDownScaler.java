/*
 * Feeds the sample bytes of a WAV file to downScaleBytes() of the base class in reads of up to
 * 4096 bytes. First it clamps the requested times to the duration from the WAVHeader and passes
 * them to setDownScaleFactor() as sample positions. The header must describe the same file, since
 * its length decides how many bytes are skipped. Returns false after logging any error.
 */
package jp.obtarel.lib.audio;

import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;

public class WAVDownScaler
extends AbstractDownScaler {
    private static final String TAG = "WAVDownScaler";
    private WAVHeader mHeader;
    
    public WAVDownScaler(WAVHeader header) {
        mHeader = header;
    }
    
    @Override
    public boolean downScale(String src, float startSec, float endSec, int factor) {
        //負の開始時刻は0にする
        startSec = Math.max(0f, startSec);
        
        //ヘッダ情報から再生時間を求める
        float duration = ((float) mHeader.getNumSamples() / (float) mHeader.getSampleRate()); //秒に変換
        // Duration is frames over rate, e.g. 441000 / 44100 = 10 s; an end outside (startSec, 10)
        // becomes 10.
        endSec = startSec < endSec && endSec < duration ? endSec : duration;
        
        setDownScaleFactor(
                (long) (startSec * mHeader.getSampleRate()),
                (long) (endSec * mHeader.getSampleRate()),
                factor);
        
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(src);
            
            //ヘッダ部分を読み飛ばす
            fin.skip(mHeader.getHeader().length);
            
            //4KB単位で読み込む
            byte[] buffer = new byte[0x1000];
            int size = 0;
            // read() returns -1 at end of file, which ends the loop; a short read passes on only
            // the size bytes it filled.
            while (0 <= (size = fin.read(buffer, 0, buffer.length))) {
                //データをダウンスケールする
                downScaleBytes(mHeader.getChannels(), buffer, 0, size);
            }
            
            return true;
            
        } catch (Throwable th) {
            Log.e(TAG, "", th);
            
        } finally {
            if (null != fin) {
                try {
                    fin.close();
                } catch (IOException ignore) {
                }
            }
        }
        
        return false;
    }
}

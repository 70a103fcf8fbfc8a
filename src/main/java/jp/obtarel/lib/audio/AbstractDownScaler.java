/*
 * A subclass reads its source in downScale and first calls setDownScaleFactor once with the sample
 * range. It then feeds PCM to downScaleBytes in file order, and that method keeps the loudest
 * sample of each bin per channel. getSamples then returns the bins. The position is counted across
 * calls, so every frame from the start of the file must be passed, even frames before the range.
 */
package jp.obtarel.lib.audio;

/**
 * 16bitリトルエンディアンのPCMデータを、指定範囲についてチャンネル毎に間引く。
 *
 * factorサンプル毎に、振幅が最大のサンプルを[-1, 1]のfloatで1つ残す。
 */
public abstract class AbstractDownScaler {
    private long mStartSample;  //この位置より前のサンプルは読み飛ばす
    private long mEndSample;    //この位置以降のサンプルは読み飛ばす
    private int mFactor;        //何サンプルを1つにまとめるか
    private long mPosition;     //downScaleBytesに渡された総サンプル数
    private float[][] mSamples; //チャンネル毎の結果
    
    /**
     * srcの(startSec - endSec)秒の間をfactorサンプル毎に間引く。
     * 
     * @return 成功した場合はtrue
     */
    public abstract boolean downScale(String src, float startSec, float endSec, int factor);
    
    /**
     * 間引く範囲をサンプル位置で指定する。
     * downScaleBytesにはファイル先頭からのデータを渡す。
     */
    public void setDownScaleFactor(long startSample, long endSample, int factor) {
        mStartSample = startSample;
        // A reversed range collapses to empty, so the bin count computed below is never negative.
        mEndSample = Math.max(startSample, endSample);
        mFactor = Math.max(1, factor);
        mPosition = 0;
        // Dropping the result makes the next downScaleBytes allocate fresh bins, sized for the
        // channel count of that call.
        mSamples = null;
    }
    
    /**
     * 16bitリトルエンディアンのPCMデータを間引いて結果に追加する。
     */
    public void downScaleBytes(int channels, byte[] pcm, int offset, int length) {
        if (null == mSamples) {
            // The bin count is the range length divided by factor, rounded up: start 0, end 250
            // and factor 100 give 3 bins, and the last one covers only 50 samples.
            mSamples = new float[channels][(int) ((mEndSample - mStartSample + mFactor - 1) / mFactor)];
        }
        
        final int frameSize = 2 * channels;
        // A trailing partial frame is ignored and not carried over to the next call, so each call
        // should hold whole frames.
        for (int i = offset; i + frameSize <= offset + length; i += frameSize, mPosition++) {
            if (mPosition < mStartSample || mEndSample <= mPosition)
                continue;
            
            final int index = (int) ((mPosition - mStartSample) / mFactor);
            for (int ch = 0; ch < channels; ch++) {
                final int p = i + 2 * ch;
                final float value = (short) ((pcm[p] & 0xFF) | (pcm[p + 1] << 8)) / 32768f;
                // Bins start at 0, so each keeps the sample of largest magnitude, with its sign.
                // On a tie the earlier sample stays.
                if (Math.abs(mSamples[ch][index]) < Math.abs(value))
                    mSamples[ch][index] = value;
            }
        }
    }
    
    /**
     * 間引いた結果を取得する。
     * 
     * @return 指定チャンネルのサンプル。チャンネルが無い場合はnull
     */
    public float[] getSamples(int channel) {
        if (null == mSamples || channel < 0 || mSamples.length <= channel)
            return null;
        
        return mSamples[channel];
    }
}

/*
 * Reads or builds the fixed 44-byte header of a PCM WAV file and exposes channel count, sample
 * rate, bytes per sample frame and frame count. The path and File constructors read the first 44
 * bytes and throw IOException unless the RIFF, WAVE, fmt and data tags sit at the fixed positions.
 * The numeric constructor writes a 16-bit PCM header from its arguments. Either way, getHeader()
 * returns the raw bytes; other classes use its length to skip to sample data, and WAVTrimmer
 * writes it out as a new file's header.
 */
package jp.obtarel.lib.audio;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class WAVHeader {
    /**
     * Both parsing and building treat the layout as fixed: 12 bytes of RIFF header, a 24-byte fmt
     * chunk and an 8-byte data chunk header.
     */
    private static final int HEADER_SIZE = 44;    //bytes
    private static final byte[] RIFF = {'R', 'I', 'F', 'F'};
    private static final byte[] WAVE = {'W', 'A', 'V', 'E'};
    private static final byte[] FMT  = {'f', 'm', 't', ' '};
    private static final byte[] DATA = {'d', 'a', 't', 'a'};
    
    /**
     * Only set by the File and path constructors; null for a header built from numbers.
     */
    private File mFile;
    //- header information ------------
    private int mSampleRate;        //Hz
    private int mNumSamples;        //samples
    private int mChannels;          //
    /**
     * Block align, the bytes per frame across all channels: 4 for 16-bit stereo.
     */
    private int mNumBytesPerSample; //bytes per sample frame
    private byte[] mHeader;
    //--------------------------------
    
    public WAVHeader(int sampleRate, int numChannels, int numSamples) {
        mSampleRate = sampleRate;
        mChannels = numChannels;
        mNumSamples = numSamples;
        // Two bytes per channel, matching the 16 bits per sample written by setHeader().
        mNumBytesPerSample = 2 * numChannels;
        
        // mHeader will be set by setHeader().
        mHeader = null;
        setHeader();
    }
    
    public WAVHeader(String path) throws IOException {
        this(new File(path));
    }
    
    public WAVHeader(File f) throws IOException {
        mFile = f;
        parseHeader();
    }
    
    /**
     * compare a[aOffset..aOffset+len] and b[bOffset, bOffset+len].
     * Returns 0 if all elements are equal. The following are the error codes.
     * <pre>
     * AT_NOTEQUAL ... 2 values in the range are not equal
     * AT_NOTSAME  ... the range is different (sizable length).
     * </pre>
     */
    private static final int AT_NOTSAME  = -1;
    private static final int AT_NOTEQUAL = -2;
    private static final int AT_EQUAL    =  0;
    /**
     * Callers only test for a non-zero result, so a length mismatch and a differing byte both end
     * as an unknown format. The bounds test keeps the loop from indexing past either array.
     */
    private int memcmp(byte[] a, int aoffset, int alen, byte[] b, int boffset, int blen) {
        if ((alen != blen)
         || (a.length < aoffset + alen)
         || (b.length < boffset + blen)) {
            return AT_NOTSAME;
        }
        
        for (int i = 0; i < alen; i++) {
            if (a[aoffset + i] != b[boffset + i]) {
                return AT_NOTEQUAL;
            }
        }
        
        return AT_EQUAL;
    }
    
    private void parseHeader() throws IOException {
        byte[] header = new byte[HEADER_SIZE];
        int len = 0;
        
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(mFile);
            
            int r = 0;
            do {
                if ((r = fin.read(header, 0, HEADER_SIZE)) < 0)
                    break;
                
                len += r;
            } while (HEADER_SIZE > len);
            
        } finally {
            if (null != fin) {
                fin.close();
            }
        }
        
        // A file that ends before 44 bytes cannot hold this header and is rejected before any
        // field is read.
        if (HEADER_SIZE != len)
            throw new IOException("Incorrect header length");
        
        int offset = 0;
        if (0 != memcmp(header, offset, RIFF.length, RIFF, 0, RIFF.length))
            throw new IOException("Unknown format");
        
        // The 4-byte RIFF size field is skipped without validation.
        offset += RIFF.length + 4;  //RIFF + size
        
        if (0 != memcmp(header, offset, WAVE.length, WAVE, 0, WAVE.length))
            throw new IOException("Unknown format");
        
        offset += WAVE.length;
        
        //fmt
        if (0 != memcmp(header, offset, FMT.length, FMT, 0, FMT.length))
            throw new IOException("Unknown format");
        
        // Skips the fmt chunk size and the format code, neither of them checked, and lands on the
        // channel count at byte 22.
        offset += FMT.length + 4;   //fmt + size0
        offset += 2;                //audio format
        
        // parse header information
        mChannels = (header[offset] & 0xFF) | ((header[offset + 1] & 0xFF) << 8);   //unsigned short
        // Fields are little-endian, and masking with 0xFF stops sign extension, so 44 AC 00 00 at
        // bytes 24 to 27 reads as 0xAC44 = 44100.
        mSampleRate = (header[offset + 2] & 0xFF) | ((header[offset + 3] & 0xFF) << 8)
                    | ((header[offset + 4] & 0xFF) << 16) | ((header[offset + 5] & 0xFF) << 24);
        // Block align sits at byte 32. The byte rate before it and the bits per sample after it
        // are not read, and offset then lands on the data tag at byte 36.
        mNumBytesPerSample = (header[offset + 10] & 0xFF) | ((header[offset + 11] & 0xFF) << 8);
        offset += 14;
        
        //data
        if (0 != memcmp(header, offset, DATA.length, DATA, 0, DATA.length))
            throw new IOException("Unknown format");
        
        offset += DATA.length;
        // Data size at byte 40, turned into frames: 176400 bytes with a 4-byte block align give
        // 44100 frames, one second at 44100 Hz.
        int numBytes = (header[offset] & 0xFF) | ((header[offset + 1] & 0xFF) << 8)
                     | ((header[offset + 2] & 0xFF) << 16) | ((header[offset + 3] & 0xFF) << 24);
        mNumSamples = numBytes / mNumBytesPerSample;
        mHeader = header;
    }
    
    private void setHeader() {
        short i16;
        int i32;
        int pos = 0;
        
        byte[] header = new byte[HEADER_SIZE];
        // RIFF
        System.arraycopy(RIFF, 0, header, pos, RIFF.length);
        pos += RIFF.length;
        
        // size
        i32 = mNumSamples * mNumBytesPerSample + 36;
        // Each multi-byte field is stored least significant byte first, as WAV requires.
        header[pos + 0] = (byte) (i32 & 0xff);
        header[pos + 1] = (byte) (i32 >> 8 & 0xff);
        header[pos + 2] = (byte) (i32 >> 16 & 0xff);
        header[pos + 3] = (byte) (i32 >> 24 & 0xff);
        pos += 4;
        
        // WAVE
        System.arraycopy(WAVE, 0, header, pos, WAVE.length);
        pos += WAVE.length;
        
        // fmt_
        System.arraycopy(FMT, 0, header, pos, FMT.length);
        pos += FMT.length;
        
        // size0
        System.arraycopy(new byte[] {16, 0, 0, 0}, 0, header, pos, 4);
        pos += 4;
        
        // audioFormat
        System.arraycopy(new byte[] {1, 0}, 0, header, pos, 2);
        pos += 2;
        
        // mChannels
        i16 = (short) mChannels;
        header[pos + 0] = (byte) (i16 & 0xff);
        header[pos + 1] = (byte) (i16 >> 8 & 0xff);
        pos += 2;
        
        // sampleRate
        i32 = mSampleRate;
        header[pos + 0] = (byte) (i32 & 0xff);
        header[pos + 1] = (byte) (i32 >> 8 & 0xff);
        header[pos + 2] = (byte) (i32 >> 16 & 0xff);
        header[pos + 3] = (byte) (i32 >> 24 & 0xff);
        pos += 4;
        
        // byteRate
        i32 = mSampleRate * mNumBytesPerSample;
        header[pos + 0] = (byte) (i32 & 0xff);
        header[pos + 1] = (byte) (i32 >> 8 & 0xff);
        header[pos + 2] = (byte) (i32 >> 16 & 0xff);
        header[pos + 3] = (byte) (i32 >> 24 & 0xff);
        pos += 4;
        
        // blockAlign
        i16 = (short) (mNumBytesPerSample);
        header[pos + 0] = (byte) (i16 & 0xff);
        header[pos + 1] = (byte) (i16 >> 8 & 0xff);
        pos += 2;
        
        // bitsPerSample
        System.arraycopy(new byte[] {16, 0}, 0, header, pos, 2);
        pos += 2;
        
        // data
        System.arraycopy(DATA, 0, header, pos, DATA.length);
        pos += DATA.length;
        
        i32 = mNumSamples * mNumBytesPerSample;
        header[pos + 0] = (byte) (i32 & 0xff);
        header[pos + 1] = (byte) (i32 >> 8 & 0xff);
        header[pos + 2] = (byte) (i32 >> 16 & 0xff);
        header[pos + 3] = (byte) (i32 >> 24 & 0xff);
        
        mHeader = header;
    }
    
    public int getChannels() {
        return mChannels;
    }
    
    public byte[] getHeader() {
        return mHeader;
    }
    
    public int getNumBytesPerSample() {
        return mNumBytesPerSample;
    }
    
    public int getNumSamples() {
        return mNumSamples;
    }
    
    public int getSampleRate() {
        return mSampleRate;
    }
    
    @Override
    public String toString() {
        // Hex dump with a space every 4 bytes and a newline every 32, so the 44-byte header prints
        // on two lines.
        if (null == mHeader) {
            return "";
        }
        
        String display = "";
        for (int i = 0; i < mHeader.length; i++) {
            final boolean newline = 0 < i && i % 32 == 0;
            final boolean space = 0 < i && i % 4 == 0 && !newline;
            if (newline) {
                display += "\n";
            }
            if (space) {
                display += " ";
            }
            display += String.format("%02x", mHeader[i]);
        }
        return display;
    }
}

/*
 * Holds the sample rate, input channel mask and encoding for a recording, and derives the byte
 * width of one sample from the encoding. The static helpers map between input masks and channel
 * counts.
 */
package jp.obtarel.lib.audio;

import android.media.AudioFormat;

/**
 * AudioRecordの初期化設定値。
 */
public class AudioRecordConfig {
    public final int sampleRateInHz;
    public final int channelConfig;  //AudioFormat.CHANNEL_IN_*
    public final int audioFormat;    //AudioFormat.ENCODING_PCM_*
    public final int bytesPerSample; //1チャンネル1サンプルあたりのバイト数
    
    public AudioRecordConfig(int sampleRateInHz, int channelConfig, int audioFormat) {
        this.sampleRateInHz = sampleRateInHz;
        this.channelConfig = channelConfig;
        this.audioFormat = audioFormat;
        // Every encoding except 8-bit PCM is counted as 2 bytes.
        this.bytesPerSample = AudioFormat.ENCODING_PCM_8BIT == audioFormat ? 1 : 2;
    }
    
    public static int getNumChannelsFromChannelConfig(int channelConfig) {
        // Any mask other than stereo counts as one channel, and any count other than 2 maps back
        // to mono.
        return AudioFormat.CHANNEL_IN_STEREO == channelConfig ? 2 : 1;
    }
    
    public static int getChannelConfigFromNumChannels(int numChannels) {
        return 2 == numChannels ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
    }
}

/*
 * Holds the sample rate, output channel mask, encoding and stream type used to set up an
 * AudioTrack. It also gives a default of 44.1 kHz mono 16-bit on the music stream, plus helpers
 * that map between output masks and channel counts.
 */
package jp.obtarel.lib.audio;

import android.media.AudioFormat;
import android.media.AudioManager;

/**
 * AudioTrackの初期化設定値。
 */
public class AudioTrackConfig {
    public final int sampleRateInHz;
    public final int channelConfig; //AudioFormat.CHANNEL_OUT_*
    public final int audioFormat;   //AudioFormat.ENCODING_PCM_*
    public final int streamType;    //AudioManager.STREAM_*
    
    public AudioTrackConfig(int sampleRateInHz, int channelConfig, int audioFormat, int streamType) {
        this.sampleRateInHz = sampleRateInHz;
        this.channelConfig = channelConfig;
        this.audioFormat = audioFormat;
        this.streamType = streamType;
    }
    
    /**
     * 44.1kHz、モノラル、16bit、STREAM_MUSIC。
     */
    public static AudioTrackConfig getDefault() {
        return new AudioTrackConfig(44100,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, AudioManager.STREAM_MUSIC);
    }
    
    public static int getNumChannelsFromChannelConfig(int channelConfig) {
        // Any mask other than stereo counts as one channel.
        return AudioFormat.CHANNEL_OUT_STEREO == channelConfig ? 2 : 1;
    }
    
    public static int getChannelConfigFromNumChannels(int numChannels) {
        // Any count other than 2 maps to mono, so 6 channels become CHANNEL_OUT_MONO.
        return 2 == numChannels ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
    }
    
    @Override
    public String toString() {
        // The mask, format and stream are printed as raw integer constants, not as names.
        return String.format("AudioTrackConfig(%dHz, channel: %d, format: %d, stream: %d)",
                sampleRateInHz, channelConfig, audioFormat, streamType);
    }
}

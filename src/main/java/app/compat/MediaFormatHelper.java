/*
 * Builds and tunes MediaFormat objects for encoding and hands one to a MediaCodec, plus two
 * Notification.Builder priority setters. A caller creates a video or audio format, sets keys such
 * as bitrate, frame rate, colour format, key-frame interval and channel mask on it, then passes it
 * to configureEncoder before starting the codec.
 */
package app.compat;

import android.app.Notification;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

/**
 * Helpers for MediaFormat.createVideoFormat/createAudioFormat, MediaFormat keys,
 * MediaCodec.configure and Notification.Builder.setPriority.
 */
public abstract class MediaFormatHelper {
    public static MediaFormat createVideoFormat(int w, int h, String mimeType) {
        // Arguments arrive as width, height, MIME type and are reordered for the platform factory,
        // which takes the MIME type first.
        return MediaFormat.createVideoFormat(mimeType, w, h);
    }

    public static void setDefaultPriority(Notification.Builder builder) {
        builder.setPriority(Notification.PRIORITY_DEFAULT);
    }

    public static void setHighPriority(Notification.Builder builder) {
        builder.setPriority(Notification.PRIORITY_HIGH);
    }

    public static void configureEncoder(MediaCodec mediaCodec, MediaFormat inputFormat) {
        // No output surface and no crypto are given; the encode flag makes the codec take raw
        // input and produce compressed output.
        mediaCodec.configure(inputFormat, null, null,
                MediaCodec.CONFIGURE_FLAG_ENCODE);
    }

    public static void setColorFormatSurface(MediaFormat newFormat) {
        // COLOR_FormatSurface means frames come from an input Surface, not from byte buffers.
        newFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
    }

    public static void setFrameRate(MediaFormat newFormat, int frameRate) {
        newFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
    }

    public static MediaFormat createAudioFormat(int sampleRate, int channelCount, String mimeType) {
        return MediaFormat.createAudioFormat(mimeType, sampleRate, channelCount);
    }

    public static void setIFrameInterval(MediaFormat newFormat) {
        // An interval of 1 asks for a key frame about once per second of video.
        newFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
    }

    public static void setChannelMask(MediaFormat newFormat, int channelMask) {
        newFormat.setInteger(MediaFormat.KEY_CHANNEL_MASK, channelMask);
    }

    public static void setBitrate(MediaFormat newFormat, int bitrate) {
        newFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
    }
}

package com.lanronia.tv;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * Test host only: stands in for the device's H.264 and AAC decoders through Robolectric's shadow
 * MediaCodec, so ExoPlayer finds a decoder and playback advances. Video bytes pass through,
 * audio output is dropped.
 */
final class Decoders {
    private Decoders() { }

    static void install() {
        // media3 keeps every decoder list it looked up for the life of the sandbox, which earlier
        // tests share: one looked up before these were installed (MainActivity plays at start)
        // would hide them.
        MediaCodecUtil.clearDecoderInfoCache();
        add("test.decoder.avc", "video/avc", true);
        add("test.decoder.hevc", "video/hevc", true);
        add("test.decoder.aac", "audio/mp4a-latm", false);
    }

    private static void add(String name, String mime, boolean video) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder caps =
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format);
        if (video) {
            MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
            level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
            level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel62;
            caps.setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {level});
            caps.setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(caps.build()).build());
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(200_000, 200_000, (in, out) -> {
            byte[] bytes = new byte[in.remaining()];
            in.get(bytes);
            if (video) out.put(bytes);
        }));
    }
}

/*
 * Stand-in for media3's RtspMediaSource (media3-exoplayer-rtsp is not served to this build).
 * It plays nothing: preparing it fails with an IOException saying RTSP is not available, which
 * the player reports as a source error, so the screen that asked for it shows that message.
 */
package androidx.media3.exoplayer.rtsp;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.source.BaseMediaSource;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.upstream.Allocator;

import java.io.IOException;

public final class RtspMediaSource extends BaseMediaSource {
    public static final class Factory {
        public MediaSource createMediaSource(MediaItem mediaItem) {
            return new RtspMediaSource(mediaItem);
        }
    }

    private final MediaItem mediaItem;

    private RtspMediaSource(MediaItem mediaItem) {
        this.mediaItem = mediaItem;
    }

    @Override public MediaItem getMediaItem() { return mediaItem; }

    @Override protected void prepareSourceInternal(TransferListener mediaTransferListener) { }

    @Override public void maybeThrowSourceInfoRefreshError() throws IOException {
        throw new IOException("RTSP is not available in this build");
    }

    @Override public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
        throw new UnsupportedOperationException("RTSP is not available in this build");
    }

    @Override public void releasePeriod(MediaPeriod mediaPeriod) { }

    @Override protected void releaseSourceInternal() { }
}

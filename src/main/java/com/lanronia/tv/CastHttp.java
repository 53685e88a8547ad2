/*
 * Segment throughput of cast playback. CastParallelDataSource reports each segment it fetched in
 * parallel (bytes and milliseconds, on loader threads); the last figure is kept for the player
 * stats and telemetry, and logged.
 */
package com.lanronia.tv;

/** 投屏切片下载速度。 */
final class CastHttp {
    private static volatile long segmentBps;

    private CastHttp() {}

    static void noteSegmentSpeed(long bytes, long ms) {
        segmentBps = bytes * 8000L / Math.max(1, ms);
        LogStore.add("CAST", "segment " + bytes + " B in " + ms + " ms = " + segmentBps / 1000 + " kbps");
    }

    /** The last segment's throughput in bits per second, 0 before any. */
    static long segmentBps() {
        return segmentBps;
    }
}

/*
 * Records runtime telemetry while started: start resets every baseline and schedules sampleSafely
 * on one daemon thread, the UI and player feed onUiTick and updatePlayer, and each sample turns
 * the latest player snapshot, MemoryProbe readings, TrafficStats counters and occasional ping
 * results into three lines passed to Recorder.onLog. Rates and increments are computed against the
 * previous sample's values kept in static fields, where -1 or 0 means "no previous value", so the
 * first sample after start reports "-" or zero for them. stop shuts the executor down, and
 * sampling resumes only after another start, which repeats the full reset.
 */
package com.lanronia.tv;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;

import androidx.media3.common.Player;

import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 运行采样器：每 5s 写一条 PLAY / SYS / HEAP 日志；采样中的异常被捕获并记入日志。
 */
final class TelemetryRecorder {
    /**
     * Static-only holder; never instantiated.
     */
    private TelemetryRecorder() {
    }

    /**
     * Player state handed over by updatePlayer and read by the sampler without locking; strings
     * default to "-" so lines print something before the first update, while host defaults to
     * empty because an empty host disables pinging.
     */
    static final class PlayerSnapshot {
        String mode = "-";
        String title = "-";
        String kind = "-";
        String host = "";
        String decoder = "-";
        int state;
        boolean playing;
        /**
         * Zero-based; the PLAY line prints it plus one, so index 0 of 3 items shows as "item=1/3".
         */
        int mediaItemIndex;
        int mediaItemCount;
        long positionMs;
        long durationMs;
        long bufferedMs;
        /**
         * These counters are cumulative; each sample logs both the total and the increase since
         * the previous sample.
         */
        long droppedFrames;
        int loadErrors;
        int rebuffers;
        int retries;
        long bandwidthBps;
        long bitrateBps;
        int width;
        int height;
        /**
         * Set by updatePlayer, not by callers; 0 means never published, which sample treats as
         * fresh rather than stale.
         */
        long updatedAtMs;
    }

    /**
     * Gap between the end of one sample and the start of the next, because scheduleWithFixedDelay
     * is used.
     */
    private static final long SAMPLE_MS = 5000L;
    private static final long PING_MS = 60000L;
    /**
     * In detailed mode neither full memory probes nor pings happen until this long after start;
     * FULL_INTERVAL_MS then spaces the full probes.
     */
    private static final long FULL_DELAY_MS = 60000L;
    private static final long FULL_INTERVAL_MS = 30000L;
    /**
     * Packet count passed to PingProbe.measure and shown in the header.
     */
    private static final int PING_COUNT = 1;

    /**
     * Guards start and stop so only one executor exists; the sampler reads the static fields
     * without taking it.
     */
    private static final Object LOCK = new Object();
    /**
     * Cleared by stop so a sample already queued or running returns at its first check.
     */
    private static volatile boolean active;
    private static volatile boolean detailed;
    private static Context appContext;
    private static ScheduledExecutorService executor;
    /**
     * Volatile so the sampler thread sees the newest snapshot object published by updatePlayer.
     */
    private static volatile PlayerSnapshot latest = new PlayerSnapshot();

    private static long startedAt;
    private static long lastSampleAt;
    private static volatile long lastUiTickAt;
    /**
     * These baselines hold the previous sample's values; -1 means none yet, and start resets them
     * all so a restart never computes deltas across the gap.
     */
    private static long lastCpuMs = -1L;
    private static long lastCpuWall;
    private static long lastRxBytes = -1L;
    private static long lastTxBytes = -1L;
    private static long lastRxPackets = -1L;
    private static long lastTrafficWall;
    /**
     * Both use 0 for "never"; lastPingAt is also zeroed when the player host changes.
     */
    private static long lastPingAt;
    private static long lastFullMemAt;
    private static String lastPingHost = "";
    private static String lastPingSummary = "-";
    /**
     * Together with lastPositionChangeAt, tracks when the playback position last moved, for STUCK
     * detection.
     */
    private static long lastPositionMs = -1L;
    private static long lastPositionChangeAt;
    private static long lastDropped = -1L;
    private static int lastLoadErrors = -1;
    private static int lastRebuffers = -1;
    private static long lastGcCount = -1L;
    private static long lastGcTimeMs = -1L;
    private static long lastBlockingGcCount = -1L;
    private static long lastBlockingGcTimeMs = -1L;
    private static long lastGcAllocBytes = -1L;
    private static int sampleNo;

    /**
     * Reads the detailed-sampling preference and delegates; a null context does nothing.
     */
    static void start(Context context) {
        if (context == null) return;
        start(context, Prefs.detailedSampling(context));
    }

    static void start(Context context, boolean detailedSampling) {
        if (context == null) return;
        String header;
        synchronized (LOCK) {
            // Repeated starts are ignored until stop runs, so only one sampling thread exists.
            if (active) return;
            // The context is kept statically and used from the sampling thread, so the application
            // context is stored rather than the one passed in.
            appContext = context.getApplicationContext();
            active = true;
            detailed = detailedSampling;
            latest = new PlayerSnapshot();
            long now = SystemClock.elapsedRealtime();
            startedAt = now;
            lastUiTickAt = now;
            lastSampleAt = now;
            lastCpuMs = -1L;
            lastCpuWall = now;
            lastRxBytes = -1L;
            lastTxBytes = -1L;
            lastRxPackets = -1L;
            lastTrafficWall = now;
            lastPingAt = 0L;
            lastFullMemAt = 0L;
            lastPingHost = "";
            lastPingSummary = "-";
            lastPositionMs = -1L;
            lastPositionChangeAt = now;
            lastDropped = -1L;
            lastLoadErrors = -1;
            lastRebuffers = -1;
            lastGcCount = -1L;
            lastGcTimeMs = -1L;
            lastBlockingGcCount = -1L;
            lastBlockingGcTimeMs = -1L;
            lastGcAllocBytes = -1L;
            sampleNo = 0;
            // header() reads detailed and appContext, so it is built only after both are set; it
            // is logged after the lock is released.
            header = stamp(now) + " [TEL] " + header();
            // Daemon thread, so the sampler never keeps the process alive.
            executor = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "yj-telemetry");
                t.setDaemon(true);
                return t;
            });
            // First sample after 1.2s, then one every SAMPLE_MS after each finishes.
            executor.scheduleWithFixedDelay(TelemetryRecorder::sampleSafely, 1200L, SAMPLE_MS, TimeUnit.MILLISECONDS);
        }
        Recorder.onLog("===== 运行采样开始 =====");
        Recorder.onLog(header);
    }

    static void stop() {
        ScheduledExecutorService stopping;
        synchronized (LOCK) {
            // Clearing active and detaching the executor under the lock lets a later start create
            // a fresh one; shutdownNow runs outside the lock and interrupts a sample in progress.
            if (!active) return;
            active = false;
            stopping = executor;
            executor = null;
        }
        if (stopping != null) stopping.shutdownNow();
        Recorder.onLog("===== 运行采样停止 =====");
    }

    /**
     * Each sample compares the time since this tick and appends UI_STALL once it reaches 2000ms.
     */
    static void onUiTick() {
        lastUiTickAt = SystemClock.elapsedRealtime();
    }

    /**
     * Publishes by replacing the reference; the sampler reads whichever object was published last,
     * field by field, at its next run. Null is ignored, keeping the previous snapshot.
     */
    static void updatePlayer(PlayerSnapshot snapshot) {
        if (snapshot == null) return;
        snapshot.updatedAtMs = SystemClock.elapsedRealtime();
        latest = snapshot;
    }

    /**
     * A scheduled task that throws suppresses all later runs, so every Throwable is caught and
     * logged here instead.
     */
    private static void sampleSafely() {
        try {
            sample();
        } catch (Throwable t) {
            Recorder.onLog(stamp(SystemClock.elapsedRealtime()) + " [TEL] sample error " + t);
        }
    }

    private static void sample() {
        // Returns quietly after stop, or if no context is stored.
        if (!active || appContext == null) return;
        long wall = SystemClock.elapsedRealtime();
        // The volatile reference is read once so the whole sample uses one snapshot even if
        // updatePlayer publishes another meanwhile.
        PlayerSnapshot uiPlayer = latest;
        boolean collectSlow = false;
        if (detailed) {
            long uptime = wall - startedAt;
            // Full memory probe only in detailed mode, once uptime reaches 60s, then at most every
            // 30s: after a full probe at uptime 61s, a sample at 66s stays light and the first one
            // at 91s or later is full.
            collectSlow = uptime >= FULL_DELAY_MS && (lastFullMemAt == 0L || wall - lastFullMemAt >= FULL_INTERVAL_MS);
        }
        long memProbeStart = SystemClock.elapsedRealtime();
        MemoryProbe.Snapshot mem = collectSlow ? MemoryProbe.take(appContext) : MemoryProbe.takeLight(appContext);
        if (collectSlow) lastFullMemAt = wall;
        // Duration of the memory probe alone, reported as memProbe and flagged past 500ms.
        long memProbe = SystemClock.elapsedRealtime() - memProbeStart;
        int cores = Runtime.getRuntime().availableProcessors();
        double cpuPercent = -1d;
        // Process CPU time over wall time since the previous sample: 2500 CPU ms across 5000 wall
        // ms gives 50%; use of several cores can exceed 100%, which cpuAll later divides by the
        // core count.
        if (lastCpuMs >= 0L && wall > lastCpuWall) {
            cpuPercent = (mem.cpuMs - lastCpuMs) * 100d / (wall - lastCpuWall);
        }
        lastCpuMs = mem.cpuMs;
        lastCpuWall = wall;

        int uid = android.os.Process.myUid();
        // Per-UID byte counters; a negative result, which TrafficStats returns when unsupported,
        // falls back to device-wide totals. Packet counts exist only on API 29+, otherwise -1 so
        // pkt is omitted.
        long rx = TrafficStats.getUidRxBytes(uid);
        long tx = TrafficStats.getUidTxBytes(uid);
        long rxPackets = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? TrafficStats.getUidRxPackets(uid) : -1L;
        if (rx < 0L) rx = TrafficStats.getTotalRxBytes();
        if (tx < 0L) tx = TrafficStats.getTotalTxBytes();
        if (rxPackets < 0L) rxPackets = -1L;
        double rxKbps = -1d;
        double txKbps = -1d;
        double rxPps = -1d;
        // KB/s over the real interval: 512000 more received bytes across 5.0s gives 100.0 KB/s;
        // the first sample keeps -1 and prints "-".
        if (lastRxBytes >= 0L && wall > lastTrafficWall) {
            double seconds = (wall - lastTrafficWall) / 1000d;
            rxKbps = (rx - lastRxBytes) / 1024d / seconds;
            txKbps = (tx - lastTxBytes) / 1024d / seconds;
            if (rxPackets >= 0L && lastRxPackets >= 0L) {
                rxPps = (rxPackets - lastRxPackets) / seconds;
            }
        }
        lastRxBytes = rx;
        lastTxBytes = tx;
        lastRxPackets = rxPackets;
        lastTrafficWall = wall;

        // Increments clamp at zero so a counter that drops between samples reports +0 rather than
        // a negative number; the first sample also reports +0.
        long droppedDelta = lastDropped >= 0L ? Math.max(0L, uiPlayer.droppedFrames - lastDropped) : 0L;
        int loadErrDelta = lastLoadErrors >= 0 ? Math.max(0, uiPlayer.loadErrors - lastLoadErrors) : 0;
        int rebufferDelta = lastRebuffers >= 0 ? Math.max(0, uiPlayer.rebuffers - lastRebuffers) : 0;
        lastDropped = uiPlayer.droppedFrames;
        lastLoadErrors = uiPlayer.loadErrors;
        lastRebuffers = uiPlayer.rebuffers;

        // delta gives -1 when either value is unavailable, which num and mb print as "?".
        long gcCountDelta = delta(mem.gcCount, lastGcCount);
        long gcTimeDelta = delta(mem.gcTimeMs, lastGcTimeMs);
        long blockingCountDelta = delta(mem.blockingGcCount, lastBlockingGcCount);
        long blockingTimeDelta = delta(mem.blockingGcTimeMs, lastBlockingGcTimeMs);
        long allocDelta = delta(mem.gcAllocBytes, lastGcAllocBytes);
        lastGcCount = mem.gcCount;
        lastGcTimeMs = mem.gcTimeMs;
        lastBlockingGcCount = mem.blockingGcCount;
        lastBlockingGcTimeMs = mem.blockingGcTimeMs;
        lastGcAllocBytes = mem.gcAllocBytes;

        // A new non-empty host clears lastPingAt, so it is pinged at the next sample that meets
        // the other ping conditions instead of waiting out PING_MS.
        if (!uiPlayer.host.isEmpty() && !uiPlayer.host.equals(lastPingHost)) {
            lastPingHost = uiPlayer.host;
            lastPingAt = 0L;
        }
        long pingProbe = 0L;
        if (!detailed) {
            lastPingSummary = "off";
        } else if (wall - startedAt >= FULL_DELAY_MS && wall - lastPingAt >= PING_MS && !uiPlayer.host.isEmpty()) {
            lastPingAt = wall;
            long pingProbeStart = SystemClock.elapsedRealtime();
            lastPingSummary = PingProbe.measure(uiPlayer.host, PING_COUNT, 1).summary();
            pingProbe = SystemClock.elapsedRealtime() - pingProbeStart;
        }
        long pingAgeSec = lastPingAt == 0L ? -1L : (wall - lastPingAt) / 1000L;

        // A snapshot never published has updatedAtMs 0 and counts as fresh; one older than 3000ms
        // is stale, and while stale the stuck clock is reset and SNAP_STALE is reported instead.
        long snapshotAge = uiPlayer.updatedAtMs > 0L ? wall - uiPlayer.updatedAtMs : 0L;
        boolean snapshotStale = snapshotAge > 3000L;
        long stuckMs = 0L;
        if (uiPlayer.playing && !snapshotStale) {
            // Movement under 80ms between samples counts as no progress, so stuckMs grows from the
            // last change: positions 12000 then 12040 while playing leave lastPositionChangeAt
            // where it was.
            if (lastPositionMs >= 0L && Math.abs(uiPlayer.positionMs - lastPositionMs) < 80L) {
                if (lastPositionChangeAt <= 0L) lastPositionChangeAt = wall;
                stuckMs = wall - lastPositionChangeAt;
            } else {
                lastPositionChangeAt = wall;
            }
        } else {
            // Paused or stale playback restarts the stuck clock, so STUCK counts only continuous
            // playing time without progress.
            lastPositionChangeAt = wall;
        }
        lastPositionMs = uiPlayer.positionMs;

        long uiStall = wall - lastUiTickAt;
        String net = networkSummary();
        String title = trim(uiPlayer.title, 48);
        // Fixed label appended only when mode is "cast".
        String castBufferInfo = "cast".equals(uiPlayer.mode) ? " bufTarget=128MB" : "";
        StringBuilder play = new StringBuilder(prefix(wall))
                .append(" [PLAY] #").append(++sampleNo)
                .append(' ').append(uiPlayer.mode)
                .append(" state=").append(stateName(uiPlayer.state))
                .append(" play=").append(uiPlayer.playing)
                .append(" item=").append(uiPlayer.mediaItemIndex + 1).append('/').append(uiPlayer.mediaItemCount)
                .append(" pos=").append(fmt1(uiPlayer.positionMs / 1000d)).append('s');
        if (uiPlayer.durationMs > 0L) play.append('/').append(fmt1(uiPlayer.durationMs / 1000d)).append('s');
        play.append(" buf=").append(fmt1(uiPlayer.bufferedMs / 1000d)).append('s');
        if (uiPlayer.bufferedMs > 0L && uiPlayer.bitrateBps > 0L) {
            // Milliseconds times bits per second divided by 8000 gives bytes, then divided by 1
            // MiB: 10000ms at 8,000,000bps is 10,000,000 bytes, printed as 9.5.
            double bufferedMegabytes = uiPlayer.bufferedMs * uiPlayer.bitrateBps / 8000d / (1024L * 1024L);
            play.append(" bufMB=").append(fmt1(bufferedMegabytes));
        }
        play.append(" drop=+").append(droppedDelta).append('/').append(uiPlayer.droppedFrames)
                .append(" loadErr=+").append(loadErrDelta).append('/').append(uiPlayer.loadErrors)
                .append(" rebuf=+").append(rebufferDelta).append('/').append(uiPlayer.rebuffers)
                .append(" bw=").append(mbps(uiPlayer.bandwidthBps))
                .append(" bitrate=").append(mbps(uiPlayer.bitrateBps));
        if (uiPlayer.width > 0 && uiPlayer.height > 0) {
            play.append(' ').append(uiPlayer.width).append('x').append(uiPlayer.height);
        }
        play.append(" dec=").append(trim(uiPlayer.decoder, 32))
                .append(" kind=").append(trim(uiPlayer.kind, 12))
                .append(" host=").append(trim(uiPlayer.host, 64))
                .append(castBufferInfo)
                .append(" title=").append(title);
        // With samples about 5s apart and a 3s threshold, the first sample without progress
        // already shows roughly STUCK=5s.
        if (stuckMs >= 3000L && !snapshotStale) play.append(" STUCK=").append(stuckMs / 1000L).append('s');
        if (snapshotStale) play.append(" SNAP_STALE=").append(snapshotAge / 1000L).append('s');

        StringBuilder sys = new StringBuilder(prefix(wall))
                .append(" [SYS] ").append(net)
                .append(" rx=").append(fmt1(rxKbps)).append("KB/s");
        // Packets per second appear only when both the current and previous packet counts are
        // known.
        if (rxPps >= 0) sys.append(" pkt=").append(Math.round(rxPps)).append("/s");
        sys.append(" tx=").append(fmt1(txKbps)).append("KB/s")
                .append(" ping=").append(lastPingSummary);
        if (pingAgeSec >= 0L) sys.append(" pingAge=").append(pingAgeSec).append('s');
        sys.append(" mem pss=");
        if (mem.pssKb >= 0L) sys.append(fmt1(mem.pssMB())).append("MB");
        else sys.append("-");
        sys.append(" java=").append(fmt1(mem.javaUsedKb / 1024d)).append('/').append(fmt1(mem.javaMaxKb / 1024d)).append("MB")
                .append(" native=").append(fmt1(mem.nativeHeapKb / 1024d)).append("MB")
                .append(" sysAvail=").append(fmt1(mem.availMB())).append("MB")
                .append(" low=").append(mem.lowMemory)
                .append(" trim=").append(SystemMemoryProbe.lastTrimLevel())
                .append(" cpu=").append(fmt1(cpuPercent)).append('%');
        // Spreads process CPU over all cores: 50% on 4 cores prints cpuAll=12.5%.
        if (cores > 1 && cpuPercent >= 0) sys.append(" cpuAll=").append(fmt1(cpuPercent / cores)).append('%');
        // Time spent in this sample so far, including the memory probe, ping and network query;
        // SLOW_PROBE marks a slow sample, memory probe or ping.
        long sampleProbe = SystemClock.elapsedRealtime() - wall;
        sys.append(" probe=").append(sampleProbe).append("ms");
        sys.append(" memProbe=").append(memProbe).append("ms");
        if (detailed) sys.append(" pingProbe=").append(pingProbe).append("ms");
        if (sampleProbe > 1000L || memProbe > 500L || pingProbe > 500L) sys.append(" SLOW_PROBE");
        if (uiStall >= 2000L) sys.append(" UI_STALL=").append(uiStall).append("ms");

        StringBuilder heap = new StringBuilder(prefix(wall))
                .append(" [HEAP] java=").append(fmt1(mem.javaUsedKb / 1024d)).append('/').append(fmt1(mem.javaMaxKb / 1024d)).append("MB")
                .append(" commit=").append(fmt1(mem.javaCommittedKb / 1024d)).append("MB")
                .append(" free=").append(fmt1(mem.javaFreeKb / 1024d)).append("MB")
                .append(" native=").append(fmt1(mem.nativeHeapKb / 1024d)).append('/').append(fmt1(mem.nativeTotalKb / 1024d)).append("MB")
                .append(" nfree=").append(fmt1(mem.nativeFreeKb / 1024d)).append("MB")
                .append(" pss=");
        // A negative pssKb means this sample has no PSS reading, so the breakdown is replaced by
        // "-".
        if (mem.pssKb >= 0L) {
            heap.append(fmt1(mem.pssKb / 1024d)).append("MB[java=").append(fmt1(mem.pssDalvikKb / 1024d))
                    .append(" native=").append(fmt1(mem.pssNativeKb / 1024d))
                    .append(" gfx=").append(fmt1(mem.pssGraphicsKb / 1024d))
                    .append(" code=").append(fmt1(mem.pssCodeKb / 1024d))
                    .append(" stack=").append(fmt1(mem.pssStackKb / 1024d))
                    .append(']');
        } else {
            heap.append("-");
        }
        // A negative gcCount means GC statistics are unavailable, reported as gc=off.
        if (mem.gcCount >= 0L) {
            heap.append(" gc=+").append(num(gcCountDelta)).append("次/+").append(num(gcTimeDelta)).append("ms")
                    .append(" total=").append(num(mem.gcCount)).append("次/").append(num(mem.gcTimeMs)).append("ms")
                    .append(" blk=+").append(num(blockingCountDelta)).append("次/+").append(num(blockingTimeDelta)).append("ms")
                    .append(" alloc=+").append(mb(allocDelta)).append("MB");
        } else {
            heap.append(" gc=off");
        }

        // Three lines per sample, logged back to back with the same T+ prefix.
        Recorder.onLog(play.toString());
        Recorder.onLog(sys.toString());
        Recorder.onLog(heap.toString());
    }

    /**
     * Built once at start; it reads detailed, so it must run after that field is set. Byte values
     * are divided by 1048576 for MB.
     */
    private static String header() {
        Runtime runtime = Runtime.getRuntime();
        return "每5s轻量采样[PLAY][SYS][HEAP]; 详细采样=" + (detailed ? "开(PSS/GC 60s后每30s, ping 60s/" + PING_COUNT + "包)" : "关")
                + "; App堆上限=" + runtime.maxMemory() / 1048576L
                + "MB 已提交=" + runtime.totalMemory() / 1048576L
                + "MB 核=" + runtime.availableProcessors()
                + " " + networkSummary()
                + " castBuf=128MB preload=60s";
    }

    /**
     * Uses the active network's type name, or "none" when disconnected; Wi-Fi adds RSSI, link
     * speed and frequency. Any exception is reduced to err plus the class name, so a failure never
     * aborts the sample or the header.
     */
    private static String networkSummary() {
        StringBuilder builder = new StringBuilder("net=");
        try {
            ConnectivityManager connectivity = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo active = connectivity == null ? null : connectivity.getActiveNetworkInfo();
            builder.append(active != null && active.isConnected() ? active.getTypeName() : "none");
            if (active != null && active.getType() == ConnectivityManager.TYPE_WIFI) {
                WifiManager wifi = (WifiManager) appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
                if (info != null) {
                    builder.append(" rssi=").append(info.getRssi())
                            .append(" link=").append(info.getLinkSpeed()).append("Mbps")
                            .append(" freq=").append(info.getFrequency()).append("MHz");
                }
            }
        } catch (Throwable t) {
            builder.append("err=").append(t.getClass().getSimpleName());
        }
        return builder.toString();
    }

    private static String prefix(long wall) {
        return stamp(wall);
    }

    /**
     * Seconds since start, truncated and clamped at zero: 65900ms after start prints T+65s.
     */
    private static String stamp(long wall) {
        long seconds = Math.max(0L, wall - startedAt) / 1000L;
        return String.format(Locale.US, "T+%ds", seconds);
    }

    private static String stateName(int state) {
        if (state == Player.STATE_IDLE) return "IDLE";
        if (state == Player.STATE_BUFFERING) return "BUFFERING";
        if (state == Player.STATE_READY) return "READY";
        if (state == Player.STATE_ENDED) return "ENDED";
        return String.valueOf(state);
    }

    /**
     * Any negative value, including the -1 "unknown" sentinels, prints as "-".
     */
    private static String fmt1(double value) {
        if (value < 0) return "-";
        return String.format(Locale.US, "%.1f", value);
    }

    private static String num(long value) {
        return value < 0 ? "?" : String.valueOf(value);
    }

    private static String mb(long bytes) {
        return bytes < 0 ? "?" : String.format(Locale.US, "%.1f", bytes / 1048576d);
    }

    /**
     * Decimal megabits: 4500000 bps prints 4.5Mbps; zero or negative prints "-".
     */
    private static String mbps(long bps) {
        if (bps <= 0) return "-";
        return String.format(Locale.US, "%.1fMbps", bps / 1_000_000d);
    }

    /**
     * Line breaks become spaces so each log entry stays on one line; longer text is cut to max
     * characters plus an ellipsis, and null prints "-".
     */
    private static String trim(String value, int max) {
        if (value == null) return "-";
        String clean = value.replace('\n', ' ').replace('\r', ' ');
        return clean.length() <= max ? clean : clean.substring(0, max) + "…";
    }

    /**
     * Returns -1 when either reading is negative, meaning unavailable or no previous sample.
     */
    private static long delta(long now, long previous) {
        return now < 0L || previous < 0L ? -1L : now - previous;
    }
}

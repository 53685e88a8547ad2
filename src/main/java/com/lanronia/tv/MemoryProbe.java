/*
 * Collects one memory and CPU reading of the current process into a Snapshot and turns it into
 * JSON with sizes in MB to one decimal. take fills system levels from SystemMemoryProbe first,
 * then Java and native heap sizes, then PSS from Debug.MemoryInfo, then ART GC counters on Android
 * M and later, and last CPU time. takeLight runs the same steps but skips PSS and the GC counters.
 * Every step after the system one swallows its own failure, so a failing source leaves its fields
 * at their defaults and the rest of the snapshot is still filled.
 */
package com.lanronia.tv;

import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.os.SystemClock;

import org.json.JSONObject;

/**
 * Android 进程内存采样（无第三方依赖）：
 *   - PSS（Proportional Set Size）：Debug.MemoryInfo
 *   - Java 堆：Runtime.maxMemory / totalMemory / freeMemory
 *   - Native 堆：Debug.getNativeHeapAllocatedSize / getNativeHeapSize / getNativeHeapFreeSize
 *   - ART GC 统计、系统内存水位、进程 CPU 时间
 */
public final class MemoryProbe {

    private MemoryProbe() {}

    /**
     * Mutable holder filled by take or takeLight. Size fields are in KB; toJson converts them to
     * MB, while the GC fields go out unconverted.
     */
    public static final class Snapshot {
        public long timeMs;            // SystemClock.elapsedRealtime()
        public long pssKb;             // Debug.MemoryInfo.getTotalPss()
        public long pssDalvikKb;
        public long pssNativeKb;
        public long pssOtherKb;
        public long pssGraphicsKb;     // 从 MemoryInfo 的 getMemoryStat 取（Android M+）
        public long pssCodeKb;
        public long pssStackKb;
        public long pssPrivateOtherKb; // summary.private-other
        public long javaUsedKb;
        public long javaMaxKb;
        public long javaCommittedKb;
        public long javaFreeKb;
        public long nativeHeapKb;
        public long nativeTotalKb;
        public long nativeFreeKb;
        // ART 运行时 gc 统计（Android M+），取不到时为 -1
        public long gcCount = -1;      // art.gc.gc-count
        public long gcTimeMs = -1;
        public long blockingGcCount = -1;
        public long blockingGcTimeMs = -1;
        /**
         * Raw byte counts from the runtime stat; toJson does not divide them by 1024.
         */
        public long gcAllocBytes = -1;
        public long gcFreedBytes = -1;
        // 全局内存水位（依赖 SystemMemoryProbe 给出）
        public long totalKb;
        public long availKb;
        public long thresholdKb;
        public boolean lowMemory;
        public boolean lowRamDevice;
        // 进程 CPU 时间
        public long cpuMs;

        public double pssMB() { return pssKb / 1024.0; }
        public double availMB() { return availKb / 1024.0; }

        /**
         * Each KB field is divided by 1024 and rounded by round1, e.g. 123456 KB gives 120.5625,
         * then 1205.625 rounds to 1206, so 120.6. usedMB is derived here as total minus available.
         * A JSONException from put is swallowed, so the object may hold only the keys put before
         * the failure.
         */
        public JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("timeMs", timeMs);
                o.put("pssMB", round1(pssKb / 1024.0));
                o.put("pssJavaMB", round1(pssDalvikKb / 1024.0));
                o.put("pssNativeMB", round1(pssNativeKb / 1024.0));
                o.put("pssOtherMB", round1(pssOtherKb / 1024.0));
                o.put("pssGraphicsMB", round1(pssGraphicsKb / 1024.0));
                o.put("pssCodeMB", round1(pssCodeKb / 1024.0));
                o.put("pssStackMB", round1(pssStackKb / 1024.0));
                o.put("pssPrivateOtherMB", round1(pssPrivateOtherKb / 1024.0));
                o.put("javaHeapMB", round1(javaUsedKb / 1024.0));
                o.put("javaMaxMB", round1(javaMaxKb / 1024.0));
                o.put("javaHeapCommittedMB", round1(javaCommittedKb / 1024.0));
                o.put("javaHeapFreeMB", round1(javaFreeKb / 1024.0));
                o.put("nativeHeapMB", round1(nativeHeapKb / 1024.0));
                o.put("nativeHeapTotalMB", round1(nativeTotalKb / 1024.0));
                o.put("nativeHeapFreeMB", round1(nativeFreeKb / 1024.0));
                o.put("gcCount", gcCount);
                o.put("gcTimeMs", gcTimeMs);
                o.put("blockingGcCount", blockingGcCount);
                o.put("blockingGcTimeMs", blockingGcTimeMs);
                o.put("gcAllocBytes", gcAllocBytes);
                o.put("gcFreedBytes", gcFreedBytes);
                o.put("totalMB", round1(totalKb / 1024.0));
                o.put("availMB", round1(availKb / 1024.0));
                o.put("usedMB", round1((totalKb - availKb) / 1024.0));
                o.put("thresholdMB", round1(thresholdKb / 1024.0));
                o.put("lowMemory", lowMemory);
                o.put("lowRamDevice", lowRamDevice);
                o.put("cpuMs", cpuMs);
            } catch (Throwable ignored) {
            }
            return o;
        }
    }

    public static Snapshot take(Context ctx) {
        Snapshot s = new Snapshot();
        s.timeMs = SystemClock.elapsedRealtime();
        // fillSystem is not wrapped in a try here, so anything SystemMemoryProbe.take throws
        // reaches the caller of take.
        fillSystem(s, ctx);

        fillRuntime(s);

        // PSS 由 Debug.MemoryInfo 给出
        try {
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            // Debug.getMemoryInfo fills the object for the calling process; if this block throws,
            // all PSS fields keep their default 0.
            Debug.getMemoryInfo(info);
            s.pssKb = info.getTotalPss();
            s.pssDalvikKb = info.dalvikPss;
            s.pssNativeKb = info.nativePss;
            s.pssOtherKb = info.otherPss;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // getMemoryStat returns each summary value as a string in KB. parseKb turns a
                // missing or non-numeric value into 0, whereas the GC fields use -1.
                s.pssGraphicsKb = parseKb(info.getMemoryStat("summary.graphics"));
                s.pssCodeKb = parseKb(info.getMemoryStat("summary.code"));
                s.pssStackKb = parseKb(info.getMemoryStat("summary.stack"));
                s.pssPrivateOtherKb = parseKb(info.getMemoryStat("summary.private-other"));
            }
        } catch (Throwable ignored) {}

        // ART gc 统计采样（Android M+）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Each stat is read on its own, so one failing key yields -1 for that field only.
            s.gcCount = runtimeStat("art.gc.gc-count");
            s.gcTimeMs = runtimeStat("art.gc.gc-time");
            s.blockingGcCount = runtimeStat("art.gc.blocking-gc-count");
            s.blockingGcTimeMs = runtimeStat("art.gc.blocking-gc-time");
            s.gcAllocBytes = runtimeStat("art.gc.bytes-allocated");
            s.gcFreedBytes = runtimeStat("art.gc.bytes-freed");
        }

        fillCpu(s);
        return s;
    }

    /** 不走 Debug.getMemoryInfo 的轻量采样；PSS 字段固定为 -1，不采 gc 统计。 */
    public static Snapshot takeLight(Context ctx) {
        // Only pssKb is set to -1; the other PSS parts stay 0, and the GC fields keep their -1
        // defaults.
        Snapshot s = new Snapshot();
        s.timeMs = SystemClock.elapsedRealtime();
        s.pssKb = -1;
        fillSystem(s, ctx);
        fillRuntime(s);
        fillCpu(s);
        return s;
    }

    private static void fillSystem(Snapshot s, Context ctx) {
        SystemMemoryProbe.Info si = SystemMemoryProbe.take(ctx);
        s.totalKb = si.totalBytes / 1024;
        s.availKb = si.availBytes / 1024;
        s.thresholdKb = si.thresholdBytes / 1024;
        s.lowMemory = si.lowMemory;
        s.lowRamDevice = si.lowRamDevice;
    }

    private static void fillRuntime(Snapshot s) {
        try {
            Runtime rt = Runtime.getRuntime();
            // Used Java heap is committed minus free, e.g. 64 MB committed with 16 MB free gives
            // 49152 KB. The runtime values come from separate calls, so they may reflect slightly
            // different moments.
            s.javaUsedKb = (rt.totalMemory() - rt.freeMemory()) / 1024;
            s.javaMaxKb = rt.maxMemory() / 1024;
            s.javaCommittedKb = rt.totalMemory() / 1024;
            s.javaFreeKb = rt.freeMemory() / 1024;
            // Native sizes are the process's native heap allocated, total and free bytes, each
            // converted to KB.
            s.nativeHeapKb = Debug.getNativeHeapAllocatedSize() / 1024;
            s.nativeTotalKb = Debug.getNativeHeapSize() / 1024;
            s.nativeFreeKb = Debug.getNativeHeapFreeSize() / 1024;
        } catch (Throwable ignored) {}
    }

    private static void fillCpu(Snapshot s) {
        try {
            // CPU time used by this process in milliseconds; if the call fails, cpuMs stays 0.
            s.cpuMs = android.os.Process.getElapsedCpuTime();
        } catch (Throwable ignored) {}
    }

    /**
     * Returns -1 both for a null value and for anything Long.parseLong rejects, such as a
     * non-integer string.
     */
    private static long runtimeStat(String key) {
        try {
            String v = Debug.getRuntimeStat(key);
            return v == null ? -1 : Long.parseLong(v);
        } catch (Throwable t) {
            return -1;
        }
    }

    private static long parseKb(String s) {
        try { return Long.parseLong(s); } catch (Throwable t) { return 0; }
    }

    /**
     * Rounds to one decimal place, e.g. 120.56 becomes 1205.6, which rounds to 1206, giving 120.6.
     * Math.round rounds halves toward positive infinity, negative ones included.
     */
    static double round1(double v) {
        return Math.round(v * 10.0) / 10.0;
    }
}

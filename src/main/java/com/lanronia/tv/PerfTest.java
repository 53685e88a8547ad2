/*
 * Runs a staged device check on a main-looper handler and reports on it. First it takes a baseline
 * memory snapshot. Then it plays a bundled 720p asset in a loop with ExoPlayer for about 12
 * seconds, releases the player and pauses. Last, it launches a separate WebView activity, whose
 * JSON result comes back through a ResultReceiver or is read from PerfReportStore on timeout.
 * Every step and every player and receiver callback runs on the main thread, so the mutable fields
 * are shared without locking. The flags cancelled, finished, nativeFinished and webStarted keep
 * each stage from running twice or after cancel. finishReport merges everything into one JSON
 * report with a verdict, and the static summary renders such a report as readable lines.
 */
package com.lanronia.tv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.view.SurfaceView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single-use object: start() kicks off one run, and every later stage is chained through handler
 * posts or callbacks, so there is no way to restart it.
 */
public final class PerfTest {
    /**
     * Callbacks arrive on the main thread. onProgress fires many times, then finishReport calls
     * onComplete once, unless cancel ran first. If buildReport or onComplete itself throws,
     * onError is also called.
     */
    public interface Listener {
        void onProgress(String text);
        void onComplete(JSONObject report);
        void onError(String error);
    }

    private static final String SAMPLE_ASSET = "asset:///perf/sample_720p.mp4";
    /**
     * Minimum native playback window, measured from nativeStart; it only ends the stage once a
     * first frame has been rendered.
     */
    private static final long NATIVE_PLAY_MS = 12_000L;
    /**
     * The timeout error text in onWebTimeout spells out 430 seconds on its own, so the two have to
     * be kept in step by hand.
     */
    private static final long WEBVIEW_TIMEOUT_MS = 430_000L;

    private final Activity activity;
    private final SurfaceView surface;
    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds only the native-phase samples; WebView samples are appended to a copy in buildReport.
     */
    private final JSONArray samples = new JSONArray();
    /**
     * Captured at construction, so every sample's "t" is relative to object creation, not to the
     * call to start().
     */
    private final long startElapsed = SystemClock.elapsedRealtime();

    private ExoPlayer player;
    /**
     * Read three times: for the CPU start value, for the report's baseline section, and in
     * computeVerdict to subtract the memory already used before the test.
     */
    private MemoryProbe.Snapshot baseline;
    /**
     * Passed to SystemMemoryProbe.trimEventsJson to pick trim events from the test window.
     */
    private long baseElapsed;
    private MemoryProbe.Snapshot webBefore;
    private MemoryProbe.Snapshot webAfter;
    /**
     * Set only by cancel; the staged callbacks check it and stop instead of advancing.
     */
    private boolean cancelled;
    /**
     * Set by cancel or finishReport; once true, no report is built and further results are
     * ignored.
     */
    private boolean finished;
    private boolean nativeFinished;
    private boolean webStarted;
    private JSONObject webResult;
    /**
     * An empty string means no error; buildReport writes the "error" key only when this is
     * non-empty.
     */
    private String webError = "";
    private long nativeStart;
    /**
     * -1 marks "not seen yet"; both the listeners and computeVerdict rely on that sentinel.
     */
    private long nativeFirstFrameMs = -1;
    private long nativeReadyMs = -1;
    private long nativeTotalMs;
    private long nativeDropped;
    private long nativeBandwidth;
    private String nativeDecoder = "";
    private String nativeVideo = "";
    private String nativeError = "";
    /**
     * Peak over the periodic native samples and the native_end snapshot; the after-release
     * snapshot is deliberately not included.
     */
    private long nativePssPeakKb;
    private long nativePssAfterReleaseKb;
    private long nativeCpuStartMs;
    private long nativeCpuEndMs;
    /**
     * Starts at MAX_VALUE so the first positive reading replaces it; if none arrives, buildReport
     * reports -1 instead.
     */
    private double systemAvailMinMB = Double.MAX_VALUE;
    private double systemUsedMaxMB;

    public PerfTest(Activity activity, SurfaceView surface, Listener listener) {
        this.activity = activity;
        this.surface = surface;
        this.listener = listener;
    }

    /**
     * Resets the process-wide trim and low-memory counters, then waits 700 ms before the baseline
     * so it is not taken mid-startup.
     */
    public void start() {
        SystemMemoryProbe.reset();
        listener.onProgress("准备基线…");
        handler.postDelayed(this::takeBaseline, 700);
    }

    /**
     * Does nothing after the run has finished. Setting finished makes any later finishReport a
     * no-op, and removeCallbacksAndMessages drops the sampler, both timeouts and the pending
     * after-release step.
     */
    public void cancel() {
        if (finished) return;
        cancelled = true;
        finished = true;
        handler.removeCallbacksAndMessages(null);
        if (player != null) { player.release(); player = null; }
        PerfWebViewActivity.requestCancel(activity);
        PerfReportStore.clearWebView(activity);
    }

    /**
     * Reads the baseline snapshot, seeds the CPU start and the system extremes from it, then moves
     * straight into the native stage.
     */
    private void takeBaseline() {
        if (cancelled) return;
        baseline = MemoryProbe.take(activity);
        baseElapsed = SystemClock.elapsedRealtime();
        nativeCpuStartMs = baseline.cpuMs;
        updateSystemPeaks(baseline);
        listener.onProgress("基线：PSS " + fmt(baseline.pssMB()) + "MB，可用 " + fmt(baseline.availMB()) + "MB");
        startNative();
    }

    /**
     * Builds the player on the main thread, so its listener callbacks also arrive on the main
     * looper alongside the handler tasks.
     */
    private void startNative() {
        if (cancelled) return;
        nativeStart = SystemClock.elapsedRealtime();
        listener.onProgress("原生 720p 播放测试（约 12 秒）…");
        try {
            DefaultDataSource.Factory factory = new DefaultDataSource.Factory(activity);
            ProgressiveMediaSource source = new ProgressiveMediaSource.Factory(factory)
                    .createMediaSource(MediaItem.fromUri(SAMPLE_ASSET));
            player = new ExoPlayer.Builder(activity).build();
            player.setVideoSurfaceView(surface);
            // Loops the short asset so playback lasts for the whole measuring window.
            player.setRepeatMode(Player.REPEAT_MODE_ONE);
            player.addListener(new Player.Listener() {
                @Override public void onPlaybackStateChanged(int state) {
                    // Records only the first transition to READY; later rebuffers that return to
                    // READY are ignored.
                    if (state == Player.STATE_READY && nativeReadyMs < 0) {
                        nativeReadyMs = SystemClock.elapsedRealtime() - nativeStart;
                    }
                }
            });
            player.addAnalyticsListener(new AnalyticsListener() {
                @Override public void onVideoDecoderInitialized(EventTime eventTime, String decoderName, long initializationDurationMs) {
                    nativeDecoder = decoderName == null ? "" : decoderName;
                    LogStore.add("PERF", "native decoder=" + nativeDecoder);
                }
                @Override public void onVideoSizeChanged(EventTime eventTime, VideoSize videoSize) {
                    nativeVideo = videoSize.width + "x" + videoSize.height;
                }
                @Override public void onRenderedFirstFrame(EventTime eventTime, Object output, long renderTimeMs) {
                    if (nativeFirstFrameMs < 0) {
                        nativeFirstFrameMs = SystemClock.elapsedRealtime() - nativeStart;
                        LogStore.add("PERF", "native first frame " + nativeFirstFrameMs + "ms");
                        listener.onProgress("原生首帧 " + nativeFirstFrameMs + "ms");
                    }
                }
                @Override public void onDroppedVideoFrames(EventTime eventTime, int droppedFrames, long elapsedMs) {
                    // Drop reports arrive in batches, so they are summed over the whole stage.
                    nativeDropped += droppedFrames;
                }
                @Override public void onBandwidthEstimate(EventTime eventTime, int totalLoadTimeMs, long totalBytesLoaded, long bitrate) {
                    // Keeps only the latest estimate, not a peak or an average.
                    nativeBandwidth = bitrate;
                }
                // Records the error but does not end the stage; without a first frame the sampler
                // keeps running until nativeTimeout fires at 18 s.
                @Override public void onPlayerError(EventTime eventTime, PlaybackException error) {
                    nativeError = error.getErrorCodeName() + ": " + error.getMessage();
                    LogStore.add("PERF", "native error " + nativeError);
                }
            });
            player.setMediaSource(source);
            player.prepare();
            player.setPlayWhenReady(true);
            // The first sample comes 1 s in. The 18 s hard stop covers the case where no frame is
            // ever rendered, which the sampler alone would never end.
            handler.postDelayed(nativeSampler, 1000);
            handler.postDelayed(nativeTimeout, 18_000);
        } catch (Throwable t) {
            nativeError = "原生测试启动失败: " + t;
            listener.onProgress(nativeError);
            finishNative();
        }
    }

    /**
     * Samples memory about once a second. It reposts itself until the window closes or another
     * path finishes the stage.
     */
    private final Runnable nativeSampler = new Runnable() {
        @Override public void run() {
            if (finished || cancelled || nativeFinished) return;
            MemoryProbe.Snapshot snap = MemoryProbe.take(activity);
            addSample("native", snap);
            updateNativePeaks(snap);
            updateSystemPeaks(snap);
            // Both conditions are needed. For example, with a first frame at 800 ms, the tick that
            // lands at 12 s or later since nativeStart (around the twelfth) ends the stage;
            // without a first frame it never ends here.
            if (nativeFirstFrameMs >= 0 && SystemClock.elapsedRealtime() - nativeStart >= NATIVE_PLAY_MS) {
                finishNative();
                return;
            }
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Guarded by nativeFinished; finishNative also checks the flag, so a race with the sampler is
     * harmless.
     */
    private final Runnable nativeTimeout = () -> { if (!nativeFinished) finishNative(); };

    /**
     * The end snapshot is taken before release so CPU time and PSS reflect playback. The 900 ms
     * wait after release gives the memory time to drop before the native_release reading.
     */
    private void finishNative() {
        if (nativeFinished || cancelled) return;
        nativeFinished = true;
        handler.removeCallbacks(nativeSampler);
        handler.removeCallbacks(nativeTimeout);
        nativeTotalMs = SystemClock.elapsedRealtime() - nativeStart;
        MemoryProbe.Snapshot snap = MemoryProbe.take(activity);
        nativeCpuEndMs = snap.cpuMs;
        addSample("native_end", snap);
        updateNativePeaks(snap);
        updateSystemPeaks(snap);
        // Releasing here, not in finishReport, keeps the player's memory out of the WebView-stage
        // measurements.
        if (player != null) { player.release(); player = null; }
        listener.onProgress("原生测试结束，释放播放器…");
        // This delayed step checks only cancelled, because finished cannot be set yet while this
        // stage is still pending.
        handler.postDelayed(() -> {
            if (cancelled) return;
            MemoryProbe.Snapshot after = MemoryProbe.take(activity);
            nativePssAfterReleaseKb = after.pssKb;
            addSample("native_release", after);
            updateSystemPeaks(after);
            startWebView();
        }, 900);
    }

    /**
     * webStarted stops a second launch of the activity. webBefore records main-process
     * availability just before the WebView process starts.
     */
    private void startWebView() {
        if (cancelled || webStarted) return;
        webStarted = true;
        listener.onProgress("启动抖音 WebView；未登录请在电视上扫码，最多约 3 分钟…");
        webBefore = MemoryProbe.take(activity);
        updateSystemPeaks(webBefore);
        // Constructed with the main-looper handler, so onReceiveResult runs on the main thread and
        // can touch the fields directly.
        ResultReceiver receiver = new ResultReceiver(handler) {
            @Override protected void onReceiveResult(int resultCode, Bundle resultData) {
                if (cancelled || finished) return;
                // Stops the 430 s timeout so it cannot build a second report.
                handler.removeCallbacks(webTimeout);
                String json = resultData == null ? null : resultData.getString("result");
                if (json == null) webError = "WebView 测试没有返回结果";
                else {
                    try { webResult = new JSONObject(json); }
                    catch (Throwable t) { webError = "WebView 结果解析失败: " + t; }
                }
                // A result that reports "cancelled" replaces any parse or missing-result error
                // with the user-cancel reason.
                if (webResult != null && webResult.optBoolean("cancelled")) webError = "用户取消";
                webAfter = MemoryProbe.take(activity);
                updateSystemPeaks(webAfter);
                finishReport();
            }
        };
        Intent intent = new Intent(activity, PerfWebViewActivity.class);
        // ResultReceiver is Parcelable, which lets the launched activity send its result back
        // across the intent.
        intent.putExtra("receiver", receiver);
        try {
            activity.startActivity(intent);
        } catch (Throwable t) {
            webError = "启动 WebView 测试失败: " + t;
            finishReport();
            return;
        }
        // Armed only after a successful launch.
        handler.postDelayed(webTimeout, WEBVIEW_TIMEOUT_MS);
    }

    private final Runnable webTimeout = this::onWebTimeout;

    /**
     * Asks the activity to stop, then falls back to any partial result it saved through
     * PerfReportStore. A file that fails to parse is ignored, and the timeout error is used
     * instead.
     */
    private void onWebTimeout() {
        if (cancelled || finished) return;
        if (webResult == null) {
            PerfWebViewActivity.requestCancel(activity);
            String savedJson = PerfReportStore.readWebView(activity);
            if (!savedJson.isEmpty()) {
                try { webResult = new JSONObject(savedJson); } catch (Throwable ignored) {}
            }
            if (webResult == null) webError = "WebView 测试超时（430 秒）";
        }
        finishReport();
    }

    /**
     * Sets finished before anything else so late callbacks are dropped. It clears every pending
     * task, releases any player still alive and deletes the stored WebView result before building
     * the report.
     */
    private void finishReport() {
        if (finished || cancelled) return;
        finished = true;
        handler.removeCallbacksAndMessages(null);
        if (player != null) { player.release(); player = null; }
        PerfReportStore.clearWebView(activity);
        try { listener.onComplete(buildReport()); }
        catch (Throwable t) { listener.onError("生成体检报告失败: " + t); }
    }

    /**
     * The order matters: the systemAvailMinMB and systemUsedMaxMB fields are updated with WebView
     * values here before computeVerdict reads them.
     */
    private JSONObject buildReport() throws Exception {
        JSONObject report = new JSONObject();
        report.put("schema", 1);
        if (baseline != null) report.put("baseline", baseline.toJson());

        JSONObject nativeJson = new JSONObject();
        nativeJson.put("firstFrameMs", nativeFirstFrameMs);
        nativeJson.put("readyMs", nativeReadyMs);
        nativeJson.put("durationMs", nativeTotalMs);
        nativeJson.put("decoder", nativeDecoder);
        nativeJson.put("hardware", isHardwareDecoder(nativeDecoder));
        nativeJson.put("video", nativeVideo);
        nativeJson.put("droppedFrames", nativeDropped);
        nativeJson.put("bandwidth", nativeBandwidth);
        // Converts KB to MB with one decimal; for example, 153,600 KB becomes 150.0.
        nativeJson.put("pssPeakMB", round1(nativePssPeakKb / 1024.0));
        nativeJson.put("pssAfterReleaseMB", round1(nativePssAfterReleaseKb / 1024.0));
        // Clamped so a missing or reset CPU reading never produces a negative value.
        nativeJson.put("cpuMs", Math.max(0L, nativeCpuEndMs - nativeCpuStartMs));
        nativeJson.put("error", nativeError);
        report.put("native720", nativeJson);

        // When a result exists this is the same object as webResult, so the puts below modify
        // webResult too.
        JSONObject web = webResult == null ? new JSONObject() : webResult;
        if (!webError.isEmpty()) web.put("error", webError);
        web.put("mainAvailBeforeMB", webBefore == null ? -1 : round1(webBefore.availMB()));
        web.put("mainAvailAfterMB", webAfter == null ? -1 : round1(webAfter.availMB()));
        report.put("webview", web);
        // Folds the WebView process's own extremes into the system-wide ones. Missing keys default
        // to -1, which fails both comparisons.
        double webAvailMin = web.optDouble("availMinMB", -1);
        if (webAvailMin > 0 && webAvailMin < systemAvailMinMB) systemAvailMinMB = webAvailMin;
        double webUsedMax = web.optDouble("usedMaxMB", -1);
        if (webUsedMax > systemUsedMaxMB) systemUsedMaxMB = webUsedMax;
        JSONObject sysMem = new JSONObject();
        sysMem.put("availMinMB", systemAvailMinMB == Double.MAX_VALUE ? -1 : round1(systemAvailMinMB));
        sysMem.put("usedMaxMB", round1(systemUsedMaxMB));
        sysMem.put("lowMemoryEvents", SystemMemoryProbe.lowMemoryCount());
        sysMem.put("webviewLowMemory", web.optBoolean("lowMemory"));
        sysMem.put("trimEvents", SystemMemoryProbe.trimEventsJson(baseElapsed));
        report.put("systemMem", sysMem);
        // The second argument caps how many app entries the report carries.
        report.put("systemApps", PackageInventoryProbe.collect(activity, 40));
        JSONObject release = web.optJSONObject("release");
        report.put("release", release == null ? new JSONObject() : release);

        // Native samples are always kept in full; WebView samples fill the array only up to 120
        // entries. For example, 14 native and 200 web samples give 106 web entries.
        JSONArray mergedSamples = new JSONArray();
        for (int i = 0; i < samples.length(); i++) mergedSamples.put(samples.get(i));
        JSONArray webSamples = web.optJSONArray("samples");
        if (webSamples != null) {
            for (int i = 0; i < webSamples.length() && mergedSamples.length() < 120; i++) {
                mergedSamples.put(webSamples.get(i));
            }
        }
        report.put("samples", mergedSamples);

        // The verdict comes as a pair: index 0 is the code, index 1 the readable reason.
        String[] verdict = computeVerdict(web);
        report.put("verdict", verdict[0]);
        report.put("verdictReason", verdict[1]);
        return report;
    }

    /**
     * The checks run in order and the first match wins, going from the native gate through web
     * completion, login and feed state to drop rate and memory budgets.
     */
    private String[] computeVerdict(JSONObject web) {
        // The native gate fails on any error, no first frame, a first frame over 2500 ms, more
        // than 3 dropped frames, or a PSS peak above 200 MB (204,800 KB).
        if (!nativeError.isEmpty() || nativeFirstFrameMs < 0 || nativeFirstFrameMs > 2500
                || nativeDropped > 3 || nativePssPeakKb > 200L * 1024L) {
            return new String[]{"native_only", "原生 720p 首帧/丢帧/内存未达预期，不建议 WebView 方案"};
        }
        // With no WebView result the reason falls back to the recorded webError, if there is one.
        if (webResult == null) return new String[]{"native_only", webError.isEmpty() ? "WebView 测试未完成" : webError};
        // On a user cancel, the reason tells whether a slider check had appeared or no QR code
        // ever showed.
        if (web.optBoolean("cancelled")) {
            if (web.optBoolean("sliderTextSeen")) return new String[]{"native_only", "用户取消（遇到滑块验证）"};
            if (!web.optBoolean("qrTextSeen")) return new String[]{"native_only", "用户取消（未出现二维码）"};
            return new String[]{"native_only", "用户取消"};
        }
        // rendererGone takes priority over timedOut in the reason text when both are set.
        if (web.optBoolean("timedOut") || web.optBoolean("rendererGone")) {
            return new String[]{"native_only", web.optBoolean("rendererGone") ? "WebView Renderer 被系统回收" : "WebView 测试超时"};
        }
        boolean loginDetected = web.optBoolean("loginDetected");
        boolean feedSeen = web.optBoolean("feedSeen");
        // A video counts as played if it ever played or was still playing at the end.
        boolean played = web.optBoolean("everVideoPlayed") || web.optBoolean("videoPlaying");
        if (!played) {
            // Logged in but nothing played counts as a feed problem, not a login problem.
            if (loginDetected) return new String[]{"feed_incomplete", feedSeen ? "推荐流已出现但视频未播放" : "已登录但未出现推荐流请求"};
            if (web.optBoolean("qrFailSeen")) {
                int tries = web.optInt("qrRefreshAttempts", 0);
                return new String[]{"login_required",
                        "二维码显示失效，已刷新 " + tries + " 次仍未登录；请改用数字键盘短信登录"};
            }
            if (web.optBoolean("qrTextSeen")) return new String[]{"login_required", "检测到扫码登录页，但未出现可播放视频"};
            return new String[]{"login_required", "未出现可播放的推荐视频（无需登录也能播放）"};
        }
        if (!feedSeen) return new String[]{"feed_incomplete", "视频在播放，但未观察到推荐流请求，无法确认是推荐流"};
        // A feed that played for under 8 s is treated as incomplete instead of being measured.
        if (web.optLong("playMs", 0) < 8000) return new String[]{"feed_incomplete", "视频播放时长不足，未完成 8 秒测量"};
        // The -1 default for a missing drop rate passes the >5 check below.
        double dropPct = web.optDouble("droppedPct", -1);
        JSONObject nat = web.optJSONObject("nativeSrc");
        String natTip = "";
        // natTip is used only in the high-drop-rate reason. It describes either a successful
        // same-source native trial or why no direct link could be played.
        if (nat != null && nat.optBoolean("attempted") && nat.optString("error", "").isEmpty()
                && nat.optLong("firstFrameMs", -1) >= 0) {
            natTip = "；同源原生试播 " + nat.optString("video", "-") + "，首帧 "
                    + nat.optLong("firstFrameMs", -1) + "ms，丢帧 " + nat.optInt("droppedFrames", 0);
        } else if (nat != null) {
            String src = nat.optString("srcFrom", "");
            natTip = "；未取到可原生播放的直链（尝试 " + nat.optInt("attempts", 0) + " 次，媒体请求 "
                    + nat.optInt("mediaRequests", 0) + " 个" + (src.isEmpty() ? "" : "，来源 " + src) + "）";
        }
        if (dropPct > 5) return new String[]{"webview_risky", "WebView 视频丢帧率 " + fmt(dropPct) + "% 偏高" + natTip};
        double webPss = web.optDouble("pssPeakMB", -1);
        // A low-memory signal from either the WebView result or this process counts.
        boolean lowMem = web.optBoolean("lowMemory") || SystemMemoryProbe.lowMemoryCount() > 0;
        // Critical trims are checked in both the WebView's own list and the main process's events
        // since baseElapsed.
        boolean criticalTrim = hasCriticalTrim(web.optJSONArray("trimEvents")) || hasCriticalTrim(SystemMemoryProbe.trimEventsJson(baseElapsed));
        JSONObject release = web.optJSONObject("release");
        double webAvailMin = web.optDouble("availMinMB", -1);
        double avail5s = release == null ? -1 : release.optDouble("avail5sMB", -1);
        // Memory counts as recovered when availability 5s after release rose clearly above the minimum.
        boolean recovered = webAvailMin > 0 && (avail5s > webAvailMin + 20 || avail5s >= 450);
        // The memory already used before the test is subtracted. For example, a 2048 MB total with
        // 600 MB available gives a baseline of 1448 MB used; a system peak of 1800 MB then gives
        // 352 MB attributed to the test.
        double baselineUsed = baseline == null ? 0 : (baseline.totalKb - baseline.availKb) / 1024.0;
        double webUsedMax = systemUsedMaxMB - baselineUsed;
        // Above 600 MB, on either PSS or the used-memory delta, native-only is forced; the next
        // check applies the stricter 450 MB risk threshold.
        if (webPss > 600 || webUsedMax > 600) return new String[]{"native_only", "WebView 播放真实视频时内存峰值过高"};
        // Even within budget, poor recovery, any low-memory event or any critical trim downgrades
        // the result to risky.
        if (webPss > 450 || webUsedMax > 450 || !recovered || lowMem || criticalTrim) {
            return new String[]{"webview_risky", "WebView 播放真实视频时峰值或回收不理想"};
        }
        return new String[]{"webview_ok", "已测到真实推荐视频，内存与释放均在预算内"};
    }

    /**
     * Name-based guess: for example, "c2.android.avc.decoder" returns false, and a name with none
     * of the listed markers returns true. An empty name returns false.
     */
    private static boolean isHardwareDecoder(String name) {
        if (name == null || name.isEmpty()) return false;
        String lower = name.toLowerCase(java.util.Locale.US);
        return !(lower.contains("google") || lower.contains("c2.android")
                || lower.contains("software") || lower.contains(".sw.") || lower.startsWith("sw"));
    }

    /**
     * An entry with a level of 80 or more counts as critical; null entries and a missing level are
     * skipped.
     */
    private boolean hasCriticalTrim(JSONArray events) {
        if (events == null) return false;
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.optJSONObject(i);
            if (event != null && event.optInt("level", 0) >= 80) return true;
        }
        return false;
    }

    /**
     * Records the current last trim level along with the snapshot, so it may reflect an event from
     * before this sample. JSON errors are swallowed, so a failed sample is simply left out.
     */
    private void addSample(String phase, MemoryProbe.Snapshot snap) {
        if (snap == null) return;
        try {
            JSONObject item = new JSONObject();
            item.put("t", Math.max(0, snap.timeMs - startElapsed));
            item.put("phase", phase);
            item.put("pssMB", round1(snap.pssMB()));
            item.put("availMB", round1(snap.availMB()));
            item.put("trimLevel", SystemMemoryProbe.lastTrimLevel());
            samples.put(item);
        } catch (Throwable ignored) {}
    }

    /**
     * Only PSS is tracked here; system-wide values go through updateSystemPeaks.
     */
    private void updateNativePeaks(MemoryProbe.Snapshot snap) {
        if (snap == null) return;
        if (snap.pssKb > nativePssPeakKb) nativePssPeakKb = snap.pssKb;
    }

    /**
     * Non-positive availability is ignored for the minimum. Used memory is total minus available,
     * converted from KB to MB.
     */
    private void updateSystemPeaks(MemoryProbe.Snapshot snap) {
        if (snap == null) return;
        double avail = snap.availMB();
        if (avail > 0 && avail < systemAvailMinMB) systemAvailMinMB = avail;
        double used = (snap.totalKb - snap.availKb) / 1024.0;
        if (used > systemUsedMaxMB) systemUsedMaxMB = used;
    }

    /**
     * Static and reads only the report JSON, so it also works on a stored report. Missing sections
     * are skipped, and missing keys print their opt defaults, such as -1.
     */
    public static String summary(JSONObject r) {
        StringBuilder sb = new StringBuilder();
        JSONObject base = r.optJSONObject("baseline");
        if (base != null) sb.append("基线：PSS ").append(fmt(base.optDouble("pssMB", 0))).append("MB，可用 ").append(fmt(base.optDouble("availMB", 0))).append("MB\n");
        JSONObject nat = r.optJSONObject("native720");
        if (nat != null) {
            String dec = nat.optString("decoder", "");
            // Prints "-" when no decoder was reported; otherwise it appends the hardware/software
            // label from isHardwareDecoder.
            String decoderText = dec.isEmpty() ? "-" : dec + (isHardwareDecoder(dec) ? "（硬解）" : "（软解）");
            sb.append("原生 720p：首帧 ").append(nat.optLong("firstFrameMs", -1)).append("ms，")
                    .append(decoderText).append("，").append(nat.optString("video", "-"))
                    .append("，丢帧 ").append(nat.optLong("droppedFrames", 0))
                    .append("，播放 PSS ").append(fmt(nat.optDouble("pssPeakMB", 0))).append("MB\n");
            if (!nat.optString("error", "").isEmpty()) sb.append("  原生错误：").append(nat.optString("error")).append('\n');
        }
        JSONObject web = r.optJSONObject("webview");
        if (web != null) {
            sb.append("WebView：初始化 ").append(web.optLong("initMs", -1)).append("ms，页面 ")
                    .append(web.optLong("pageFinishedMs", -1)).append("ms，登录 ")
                    .append(web.optBoolean("loginDetected") ? "已登录" : "未登录")
                    .append("，feed ").append(web.optBoolean("feedSeen") ? web.optLong("firstFeedRequestMs", -1) + "ms" : "未出现")
                    .append("，峰值 PSS ").append(fmt(web.optDouble("pssPeakMB", 0))).append("MB，可用最低 ").append(fmt(web.optDouble("availMinMB", -1))).append("MB");
            if (web.optBoolean("timedOut")) sb.append("，超时");
            if (web.optBoolean("rendererGone")) sb.append("，Renderer被回收");
            if (web.optBoolean("sliderTextSeen")) sb.append("，检测到滑块验证");
            // Cursor activity is printed only when at least one click or drag step happened.
            if (web.optInt("pointerClicks", 0) > 0 || web.optInt("dragMoves", 0) > 0) {
                sb.append("，光标点击 ").append(web.optInt("pointerClicks", 0))
                        .append(" 次/拖动 ").append(web.optInt("dragMoves", 0)).append(" 步");
            }
            if (web.optBoolean("loginModalDismissed")) sb.append("，登录框已自动关闭");
            if (web.optBoolean("loginOverlayIframe")) sb.append("，登录框在跨域iframe内");
            if (web.optBoolean("qrFailSeen")) sb.append("，页面提示二维码失效");
            if (web.optInt("qrRefreshAttempts", 0) > 0) {
                sb.append("，二维码刷新 ").append(web.optInt("qrRefreshAttempts", 0)).append(" 次");
                String refreshResult = web.optString("qrRefreshResult", "");
                if (!refreshResult.isEmpty()) sb.append("（").append(refreshResult).append("）");
            }
            if (web.optInt("keypadKeys", 0) > 0) sb.append("，数字键盘输入 ").append(web.optInt("keypadKeys", 0)).append(" 键");
            // Shown only when the reported QR width is at least 80.
            if (web.optInt("qrMaxW", 0) >= 80) sb.append("，顶层二维码 ").append(web.optInt("qrMaxW", 0)).append("x").append(web.optInt("qrMaxH", 0));
            if (!web.optString("error", "").isEmpty()) sb.append("，").append(web.optString("error"));
            sb.append('\n');
            // WebView 真实播放结果
            boolean played = web.optBoolean("everVideoPlayed") || web.optBoolean("videoPlaying");
            if (!played) {
                // A cancelled run with no playback prints no video line at all.
                if (!web.optBoolean("cancelled")) {
                    sb.append("  视频：未播放");
                    if (web.optBoolean("qrTextSeen")) sb.append("（检测到扫码页）");
                    if (web.optBoolean("loginRequired")) sb.append("（未完成登录）");
                    else if (web.optBoolean("feedIncomplete")) sb.append("（未出现可播放视频）");
                    sb.append('\n');
                }
            } else {
                sb.append("  视频：").append(web.optInt("videoWidth", 0)).append("x").append(web.optInt("videoHeight", 0))
                        .append("，播放 ").append(web.optLong("playMs", 0)).append("ms，丢帧 ")
                        .append(web.optInt("droppedVideoFrames", 0)).append("/").append(web.optInt("totalVideoFrames", 0));
                double dropPct = web.optDouble("droppedPct", -1);
                if (dropPct >= 0) sb.append("（").append(fmt(dropPct)).append("%）");
                if (web.optBoolean("cleanMode")) sb.append("，单视频全屏");
                if (web.optInt("switchAttempts", 0) > 0) {
                    sb.append("，切视频 ").append(web.optInt("switchOk", 0)).append("/")
                            .append(web.optInt("switchAttempts", 0)).append(" 成功");
                    // Scroll diagnostics are added only when some switches failed and the result
                    // includes switchScrollables.
                    if (web.optInt("switchOk", 0) < web.optInt("switchAttempts", 0)
                            && web.optInt("switchScrollables", -1) >= 0) {
                        sb.append("（滚动容器 ").append(web.optInt("switchScrollables", -1))
                                .append("，文档 ").append(web.optInt("switchDocHeight", -1))
                                .append("/").append(web.optInt("switchViewHeight", -1)).append("）");
                    }
                }
                JSONArray playWindows = web.optJSONArray("playWindows");
                if (playWindows != null && playWindows.length() > 1) {
                    sb.append("，共测 ").append(playWindows.length()).append(" 段");
                }
                // Guarded by has() so a missing key prints nothing instead of defaulting to "有声".
                if (web.has("videoMuted"))
                    sb.append("，").append(web.optBoolean("videoMuted") ? "静音" : "有声").append("（音量 ").append(web.optInt("videoVolume", -1)).append("%）");
                JSONObject httpErrs = web.optJSONObject("httpErrors");
                if (httpErrs != null && httpErrs.length() > 0) {
                    sb.append("，子资源 HTTP 错误");
                    // Status codes are printed in the JSONObject's key order, each with its count.
                    java.util.Iterator<String> keys = httpErrs.keys();
                    while (keys.hasNext()) {
                        String k = keys.next();
                        sb.append(' ').append(k).append('×').append(httpErrs.optInt(k));
                    }
                }
                int subErr = web.optInt("subresourceErrors", 0);
                if (subErr > 0) sb.append("，子资源加载失败 ").append(subErr).append(" 次");
                sb.append('\n');
                // This block is only reached when a video played; it prints either the trial
                // result or why no trial started.
                JSONObject nativeSrc = web.optJSONObject("nativeSrc");
                if (nativeSrc != null && nativeSrc.optBoolean("attempted")) {
                    sb.append("  同源原生试播：");
                    if (!nativeSrc.optString("error", "").isEmpty()) {
                        sb.append("失败（").append(nativeSrc.optString("error")).append("）");
                    } else {
                        sb.append(nativeSrc.optString("video", "-")).append("，首帧 ").append(nativeSrc.optLong("firstFrameMs", -1))
                                .append("ms，丢帧 ").append(nativeSrc.optInt("droppedFrames", 0))
                                .append("，").append(nativeSrc.optString("decoder", "-"));
                    }
                    sb.append('\n');
                } else if (nativeSrc != null) {
                    sb.append("  同源原生试播：未启动（直链类型 ").append(nativeSrc.optString("scheme", "empty"))
                            .append("，尝试 ").append(nativeSrc.optInt("attempts", 0))
                            .append(" 次，媒体请求 ").append(nativeSrc.optInt("mediaRequests", 0)).append(" 个）\n");
                }
            }
        }
        JSONObject rel = r.optJSONObject("release");
        // The release section comes from the WebView result's "release" object, copied by
        // buildReport.
        if (rel != null) sb.append("释放：destroy PSS ").append(fmt(rel.optDouble("destroyPssMB", 0))).append("MB，5s 后 ").append(fmt(rel.optDouble("pss5sMB", 0))).append("MB，可用 ").append(fmt(rel.optDouble("avail5sMB", 0))).append("MB\n");
        JSONObject sysMem = r.optJSONObject("systemMem");
        if (sysMem != null) sb.append("整机：可用最低 ").append(fmt(sysMem.optDouble("availMinMB", -1))).append("MB，lowMemory 事件 ").append(sysMem.optLong("lowMemoryEvents", 0)).append('\n');
        JSONObject apps = r.optJSONObject("systemApps");
        if (apps != null) sb.append("预装应用：").append(apps.optInt("total", 0)).append(" 个，报告内附 ").append(apps.optInt("shown", 0)).append(" 条\n");
        // The verdict and its reason are always printed last, with "-" when the verdict is
        // missing.
        sb.append("判定：").append(r.optString("verdict", "-"));
        String reason = r.optString("verdictReason", "");
        if (!reason.isEmpty()) sb.append("（").append(reason).append("）");
        return sb.toString();
    }

    /**
     * fmt always gives one decimal place as text, for example 153.66 becomes "153.7". round1 gives
     * a number: 153.66 becomes 1536.6, rounds to 1537, then becomes 153.7.
     */
    private static String fmt(double value) { return String.format(java.util.Locale.US, "%.1f", value); }
    private static double round1(double value) { return Math.round(value * 10.0) / 10.0; }
}

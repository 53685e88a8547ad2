/*
 * Sends diagnostics to the app's own server. uploadCounters posts {"kind", "data"} as JSON to
 * "diag" under each base UpdateManager checks for updates, in the same order, until one answers;
 * the pending performance report kept by PerfReportStore goes along the same way (kind "perf")
 * and is cleared once sent. All network work runs on its own thread, and nothing here throws to
 * the caller: a failed upload is only logged.
 */
package com.lanronia.tv;

import android.content.Context;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** 诊断数据上报：计数与暂存的性能报告，失败不影响调用方。 */
public final class DiagUploader {

    private static final int TIMEOUT_MS = 10000;

    private DiagUploader() {}

    /** 后台上报一组计数，并补报暂存的性能报告。 */
    public static void uploadCounters(Context context, String kind, JSONObject data) {
        try {
            final Context app = context.getApplicationContext();
            final JSONObject counters = new JSONObject().put("kind", kind).put("data", data);
            new Thread(() -> {
                post(counters);
                try {
                    String perf = PerfReportStore.read(app);
                    if (perf.isEmpty()) return;
                    // Cleared only after a base accepted it, so an unsent report waits for the
                    // next upload.
                    if (post(new JSONObject().put("kind", "perf").put("data", new JSONObject(perf)))) {
                        PerfReportStore.clear(app);
                    }
                } catch (Throwable t) {
                    LogStore.add("DIAG", "性能报告上报失败: " + t);
                }
            }, "diag-upload").start();
        } catch (Throwable t) {
            LogStore.add("DIAG", "上报失败: " + t);
        }
    }

    /** Tries each base in turn; true once one answered 200. */
    private static boolean post(JSONObject body) {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        for (String base : UpdateManager.updateBases()) {
            try {
                NetUtil.httpPostJson(base + "diag", null, bytes, TIMEOUT_MS);
                return true;
            } catch (Throwable t) {
                LogStore.add("DIAG", "上报失败 " + base + " " + t);
            }
        }
        return false;
    }
}

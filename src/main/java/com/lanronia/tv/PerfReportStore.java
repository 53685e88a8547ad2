/*
 * Keeps two pending reports, a general one and a WebView one, as UTF-8 text files in the app's
 * files directory under fixed names. The public save, read and clear methods and their WebView
 * counterparts share the private write, readFile and delete helpers, differing only in the file
 * name. A new save replaces that file's previous content, and none of the calls throw.
 */
package com.lanronia.tv;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * 待上报性能报告的暂存：以 UTF-8 文本文件保存在 filesDir 中。
 * 读写失败不抛异常：保存返回 false，读取返回空字符串。
 */
public final class PerfReportStore {

    private static final String PENDING = "pending-perf.json";
    private static final String WEBVIEW = "pending-perf-webview.json";

    private PerfReportStore() {}

    /** 保存报告原文 JSON（字符串）。 */
    public static boolean save(Context ctx, String json) {
        return write(ctx, PENDING, json);
    }

    /** 读取最近保存的报告原文 JSON；无则返回空字符串。 */
    public static String read(Context ctx) {
        return readFile(ctx, PENDING);
    }

    /** 删除已保存的报告。 */
    public static void clear(Context ctx) {
        delete(ctx, PENDING);
    }

    // ========== WebView 报告存储 ==========

    /** 保存 WebView 报告原文 JSON（字符串）。 */
    public static boolean saveWebView(Context ctx, String json) {
        return write(ctx, WEBVIEW, json);
    }

    /** 读取 WebView 报告。无则返回空字符串。 */
    public static String readWebView(Context ctx) {
        return readFile(ctx, WEBVIEW);
    }

    public static void clearWebView(Context ctx) {
        delete(ctx, WEBVIEW);
    }

    // ========== 内部文件操作 ==========

    private static boolean write(Context ctx, String name, String content) {
        FileOutputStream os = null;
        try {
            // FileOutputStream without append truncates, so each save replaces the previous
            // content; a null content throws inside the try and makes the method return false.
            os = new FileOutputStream(new File(ctx.getFilesDir(), name));
            os.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Throwable t) {
            return false;
        } finally {
            if (os != null) { try { os.close(); } catch (Throwable ignored) {} }
        }
    }

    private static String readFile(Context ctx, String name) {
        FileInputStream is = null;
        try {
            File f = new File(ctx.getFilesDir(), name);
            // A missing file, an empty file and a read failure all return an empty string, so
            // callers cannot tell them apart.
            if (!f.exists()) return "";
            is = new FileInputStream(f);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
            return new String(bo.toByteArray(), StandardCharsets.UTF_8);
        } catch (Throwable t) {
            return "";
        } finally {
            if (is != null) { try { is.close(); } catch (Throwable ignored) {} }
        }
    }

    private static void delete(Context ctx, String name) {
        try {
            File f = new File(ctx.getFilesDir(), name);
            // The result of delete is not checked, so clear gives no sign when removal fails.
            if (f.exists()) f.delete();
        } catch (Throwable ignored) {}
    }
}

/*
 * Plain HttpURLConnection helpers for fetching text, resolving HLS playlists to segment URLs,
 * timing a download and posting JSON. getText, fetchPlaylist and downloadFor all go through open,
 * so they send the same User-Agent, Referer and Accept headers and follow redirects. httpPostJson
 * builds its own connection with only User-Agent, the content type and an optional token header.
 * Every request treats any status other than 200 as an IOException and disconnects in a finally
 * block.
 */
package com.lanronia.tv;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * 网络基础工具:
 *   - HttpURLConnection GET 文本
 *   - HLS 播放列表解析：master 列表沿首个 variant 递归，解析出分段地址
 *   - 限时/限量下载，只计字节数
 *   - JSON POST
 */
public final class NetUtil {

    private NetUtil() {}

    public static final String UA =
            "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/120.0 Safari/537.36";
    public static final String REFERER = "https://live.cctv.cn/";

    /**
     * The same timeout applies to connecting and to each single read, so a slow but steady
     * response is not cut off; only one read that blocks longer than timeoutMs fails.
     */
    private static HttpURLConnection open(String url, int timeoutMs) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(timeoutMs);
        c.setReadTimeout(timeoutMs);
        c.setInstanceFollowRedirects(true);
        c.setRequestProperty("User-Agent", UA);
        c.setRequestProperty("Referer", REFERER);
        c.setRequestProperty("Accept", "application/vnd.apple.mpegurl,application/json,*/*");
        return c;
    }

    /** GET 文本（UTF-8） */
    public static String getText(String url, int timeoutMs) throws IOException {
        HttpURLConnection c = open(url, timeoutMs);
        try {
            int code = c.getResponseCode();
            if (code != 200) throw new IOException("HTTP " + code);
            byte[] data = StreamUtil.readAll(c.getInputStream());
            return new String(data, StandardCharsets.UTF_8);
        } finally { c.disconnect(); }
    }

    /** 播放列表解析结果：列表地址（跟随重定向后）、原文与已解析为绝对地址的分段 */
    public static class Playlist {
        /**
         * Holds the URL after redirects, so relative segment paths resolve against the place the
         * list was actually served from.
         */
        public String url;                       // 本层列表自身地址
        public String text;
        public final List<String> segments = new ArrayList<>();
    }

    /** 取列表 + 解析。depth < 2 时若遇到 master 列表，则沿首个 variant 递归（depth + 1）。 */
    public static Playlist fetchPlaylist(String url, int depth) throws IOException {
        // The top-level request gets 15 s, and nested variant requests get 10 s.
        HttpURLConnection c = open(url, depth == 0 ? 15000 : 10000);
        String finalUrl;
        String text;
        try {
            int code = c.getResponseCode();
            if (code != 200) throw new IOException("HTTP " + code);
            // getURL, read after the response, reflects any redirect followed; all relative URIs
            // below are resolved against it.
            finalUrl = c.getURL().toString();
            text = new String(StreamUtil.readAll(c.getInputStream()), StandardCharsets.UTF_8);
        } finally { c.disconnect(); }

        String[] lines = text.split("\n");
        // master？沿 variant 下潜
        if (depth < 2) {
            for (int i = 0; i < lines.length; i++) {
                String ln = lines[i].trim();
                // Only the first #EXT-X-STREAM-INF that has a URI line after it is followed; other
                // variants are ignored. If a tag has no URI after it, the inner loop ends and the
                // outer search goes on.
                if (ln.startsWith("#EXT-X-STREAM-INF")) {
                    // 下一条非注释非空行就是 variant uri
                    for (int j = i + 1; j < lines.length; j++) {
                        String u = lines[j].trim();
                        if (u.isEmpty() || u.startsWith("#")) continue;
                        // A relative URI resolves against the list's own URL, e.g. s1.ts under
                        // live/index.m3u8 becomes live/s1.ts on the same host. A malformed URI
                        // here throws MalformedURLException to the caller, unlike the segment loop
                        // below.
                        URL variant = new URL(new URL(finalUrl), u);
                        return fetchPlaylist(variant.toString(), depth + 1);
                    }
                }
            }
        }
        Playlist pl = new Playlist();
        pl.url = finalUrl;
        pl.text = text;
        for (String ln : lines) {
            String u = ln.trim();
            if (u.isEmpty() || u.startsWith("#")) continue;
            try {
                // Every non-empty line that is not a comment counts as a segment; lines that
                // cannot form a URL are skipped without notice.
                URL seg = new URL(new URL(finalUrl), u);
                pl.segments.add(seg.toString());
            } catch (Exception ignored) {}
        }
        return pl;
    }

    /** 只计字节数，不落盘。返回 {bytes, elapsedMs}；超过 durationSec 或字节数达到 maxBytes 就停 */
    public static long[] downloadFor(String url, int durationSec, int maxBytes) throws IOException {
        HttpURLConnection c = open(url, 15000);
        long t0 = System.currentTimeMillis();
        long total = 0;
        try {
            int code = c.getResponseCode();
            if (code != 200) throw new IOException("HTTP " + code);
            InputStream in = c.getInputStream();
            byte[] buf = new byte[16 * 1024];
            int n;
            // The deadline and byte cap are checked only before each read. One read can therefore
            // run past the deadline up to the read timeout, and total can exceed maxBytes by up to
            // one buffer minus one byte, e.g. maxBytes 100000 allows up to 116383.
            long deadline = t0 + durationSec * 1000L;
            while (System.currentTimeMillis() < deadline && total < maxBytes) {
                n = in.read(buf);
                // read returns -1 at end of stream, which ends the loop before the deadline.
                if (n <= 0) break;
                total += n;
            }
            in.close();
        } finally { c.disconnect(); }
        // Elapsed time also covers connecting and waiting for the response code, because t0 is
        // taken before getResponseCode.
        long elapsed = System.currentTimeMillis() - t0;
        return new long[] {total, elapsed};
    }

    /** POST JSON；返回响应 body 字符串 */
    public static String httpPostJson(String url, String token, byte[] body, int timeoutMs) throws IOException {
        // Not built with open, so no Referer or Accept header is sent, and redirect handling is
        // the connection default.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setRequestMethod("POST");
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            c.setRequestProperty("User-Agent", UA);
            // The token header is left out entirely when token is null.
            if (token != null) c.setRequestProperty("X-Diag-Token", token);
            OutputStream os = c.getOutputStream();
            os.write(body);
            int code = c.getResponseCode();
            if (code != 200) throw new IOException("HTTP " + code);
            byte[] data = StreamUtil.readAll(c.getInputStream());
            return new String(data, StandardCharsets.UTF_8);
        } finally { c.disconnect(); }
    }
}

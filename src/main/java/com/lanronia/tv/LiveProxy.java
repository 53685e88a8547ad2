/*
 * Runs a loopback-only HTTP server whose single route, /live.m3u8, returns a live HLS playlist
 * fetched upstream and rewritten so every segment line is an absolute URL on the host that
 * answered. start binds an OS-chosen port and starts a daemon accept thread, and each connection
 * is served on its own daemon thread through buildPlaylist. The resolved address, the cached
 * playlist, the last host and the last error are static state shared under LOCK. configure drops
 * that cache whenever resolution, pid or channel change. freshSegmentUrls and diagnose force a new
 * resolve and fetch, and they work without the server running.
 */
package com.lanronia.tv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class LiveProxy {
    /**
     * Guards the resolve and playlist cache, while start and stop synchronize on the class object
     * instead, so the two groups of state sit under separate monitors.
     */
    private static final Object LOCK = new Object();
    /** 解析结果有效期：20 分钟内复用，超时重新解析。 */
    private static final long RESOLVE_TTL_MS = 20 * 60_000L;
    /** 同一清单短时间内复用。 */
    private static final long PLAYLIST_FRESH_MS = 1_500L;
    /**
     * When every host fails, a playlist fetched less than 30 s ago is still returned instead of an
     * error.
     */
    private static final long PLAYLIST_STALE_MS = 30_000L;

    /** 整次刷新预算；超时后不再轮换全部 host，仅尝试缓存。 */
    private static final long PLAYLIST_BUDGET_MS = 8_000L;

    /**
     * Receives user-facing messages; uiMessage and uiFail swallow anything it throws, so a failing
     * callback cannot break a playlist fetch.
     */
    public interface Log { void line(String s); }

    private static ServerSocket server;
    private static int port;
    private static Thread acceptThread;
    private static Log uiLog = (s) -> {};
    private static String defn = "fhd";
    private static String livePid = "600001859";
    private static String channel = "2024078201";

    /**
     * Null means the next buildPlaylist must resolve first; a whole failed host round also sets it
     * back to null.
     */
    private static CctvLiveResolver.Result result;
    private static long resolvedAt;
    private static String lastPlaylist;
    private static long lastPlaylistAt;
    private static String lastHost = "";
    private static String lastError = "";

    /** 失败提示在间隔内只弹一次，避免刷屏。 */
    private static long lastUiFailAt;
    private static final long UI_FAIL_MIN_INTERVAL_MS = 10_000L;

    private LiveProxy() {}

    public static synchronized String start(String resolution, String livePidIn, String channelIn, Log log) throws IOException {
        stop();
        uiLog = log != null ? log : (s) -> {};
        configure(resolution, livePidIn, channelIn);
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
        server = s;
        port = s.getLocalPort();
        acceptThread = new Thread(LiveProxy::acceptLoop, "live-proxy");
        acceptThread.setDaemon(true);
        acceptThread.start();
        LogStore.add("LIVE", "代理启动 127.0.0.1:" + port + " defn=" + resolution);
        return "http://127.0.0.1:" + port + "/live.m3u8";
    }

    /**
     * Closing the socket makes the blocked accept throw, which ends acceptLoop. The cached
     * playlist and resolve result are kept for the next start.
     */
    public static synchronized void stop() {
        if (server != null) {
            try { server.close(); } catch (IOException ignored) {}
            server = null;
            LogStore.add("LIVE", "代理停止");
        }
        port = 0;
    }

    /**
     * Resolves the live address and loads the playlist before playback starts.
     */
    public static void prepare() throws IOException {
        // Success fills the cache, so a player request arriving within 1.5 s is answered from
        // memory; failures propagate to the caller.
        buildPlaylist();
    }

    public static List<String> freshSegmentUrls(String resolution, String livePidIn, String channelIn) throws IOException {
        synchronized (LOCK) {
            configure(resolution, livePidIn, channelIn);
            // With lastPlaylist cleared, the 30 s stale fallback in buildPlaylist is unavailable,
            // so an upstream failure here always throws rather than returning old segments.
            result = null;
            resolvedAt = 0;
            lastPlaylist = null;
            String playlist = buildPlaylist();
            return parseSegments(playlist);
        }
    }

    /**
     * Fetches the newest playlist, downloads its last segment and reports the host, media
     * sequence, segment count and throughput.
     */
    public static String diagnose(String resolution, String livePidIn, String channelIn) throws IOException {
        synchronized (LOCK) {
            configure(resolution, livePidIn, channelIn);
            result = null;
            resolvedAt = 0;
            lastPlaylist = null;
            String playlist = buildPlaylist();
            List<String> segments = parseSegments(playlist);
            if (segments.isEmpty()) throw new IOException("清单无分片");
            String seg = segments.get(segments.size() - 1);
            long[] stats = Http.download(seg, "qqlive", NetUtil.REFERER, 12, 40L * 1024 * 1024);
            // stats[0] is treated as bytes and stats[1] as milliseconds, e.g. 4194304 and 2000 give
            // 4.00MB / 2.00s = 2.0 MB/s.
            double mb = stats[0] / 1048576.0;
            double sec = stats[1] / 1000.0;
            // Durations under 10 ms report 0 MB/s instead of an inflated rate.
            double mbps = sec > 0.01 ? mb / sec : 0;
            String host = hostOf(seg);
            String seq = "";
            for (String line : playlist.split("\n")) {
                if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                    seq = line.substring(line.indexOf(':') + 1).trim();
                    break;
                }
            }
            return String.format(Locale.US,
                    "✓ 直播清单 host=%s seq=%s 分片=%d\n最新分片 %.2fMB / %.2fs = %.1f MB/s",
                    shortHost(host), seq, segments.size(), mb, sec, mbps);
        }
    }

    /**
     * All three arguments must be non-null, since equals is called on them. Passing the current
     * values keeps the cached resolve and playlist.
     */
    private static void configure(String resolution, String livePidIn, String channelIn) {
        synchronized (LOCK) {
            boolean changed = !resolution.equals(defn)
                    || !livePidIn.equals(livePid)
                    || !channelIn.equals(channel);
            defn = resolution;
            livePid = livePidIn;
            channel = channelIn;
            if (changed) {
                result = null;
                resolvedAt = 0;
                lastPlaylist = null;
                lastPlaylistAt = 0;
            }
        }
    }

    private static void acceptLoop() {
        ServerSocket s;
        // Read under the class lock because start writes server under that lock; the loop then
        // keeps this socket even if a later start replaces the field.
        synchronized (LiveProxy.class) { s = server; }
        while (s != null && !s.isClosed()) {
            try {
                Socket sock = s.accept();
                Thread t = new Thread(() -> handle(sock), "live-proxy-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException ignored) {
                break;
            }
        }
    }

    /**
     * Only the request line's path is used: anything starting with /live.m3u8, query included,
     * gets the playlist, everything else gets 404, and the connection is always closed after one
     * response.
     */
    private static void handle(Socket sock) {
        try (Socket s = sock) {
            // A client that never sends its request releases this thread after 12 s.
            s.setSoTimeout(12000);
            BufferedReader br = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String line = br.readLine();
            if (line == null) return;
            String[] parts = line.split(" ");
            String path = parts.length > 1 ? parts[1] : "/";
            // Headers are read and discarded up to the blank line before the response is written.
            while ((line = br.readLine()) != null && !line.isEmpty()) {}
            int code;
            String body;
            if (path.startsWith("/live.m3u8")) {
                try {
                    body = buildPlaylist();
                    code = 200;
                } catch (Exception e) {
                    body = "playlist error: " + e;
                    uiFail("代理清单失败: " + e.toString());
                    code = 502;
                }
            } else {
                body = "not found";
                code = 404;
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            String status = code == 200 ? "HTTP/1.1 200 OK" : "HTTP/1.1 " + code + " ERROR";
            String hdr = status + "\r\nContent-Type: "
                    + (code == 200 ? "application/vnd.apple.mpegurl" : "text/plain; charset=utf-8")
                    + "\r\nContent-Length: " + bytes.length + "\r\n"
                    + "Cache-Control: no-cache\r\n"
                    + "Access-Control-Allow-Origin: *\r\n"
                    + "Connection: close\r\n\r\n";
            OutputStream os = s.getOutputStream();
            os.write(hdr.getBytes(StandardCharsets.ISO_8859_1));
            os.write(bytes);
            os.flush();
        } catch (IOException e) {
            LogStore.add("LIVE", "代理连接异常 " + e);
        }
    }

    /**
     * Tries at most two rounds under one shared 8 s budget. A round resolves if the result is
     * missing or older than 20 minutes, then walks hostsFor, giving each host up to 3 tries.
     * Success needs HTTP 200 and a body starting with #EXTM3U. A round that fails before the
     * deadline clears result, so round two re-resolves. Example: if all hosts in round one fail
     * within 3 s, round two resolves again with 5 s left.
     */
    private static String buildPlaylist() throws IOException {
        synchronized (LOCK) {
            long now = System.currentTimeMillis();
            if (lastPlaylist != null && now - lastPlaylistAt < PLAYLIST_FRESH_MS) {
                return lastPlaylist;
            }
            long deadline = System.currentTimeMillis() + PLAYLIST_BUDGET_MS;
            for (int attempt = 0; attempt < 2; attempt++) {
                if (result == null || System.currentTimeMillis() - resolvedAt > RESOLVE_TTL_MS) {
                    // A resolve failure throws straight out of this method, skipping the
                    // stale-cache fallback below.
                    resolveLocked();
                }
                String pathQuery = result.pathQuery();
                for (String host : hostsFor(result)) {
                    String url = "https://" + host + pathQuery;
                    // Comparing through subtraction keeps the deadline test correct even if the
                    // millisecond values overflow.
                    for (int retry = 0; retry < 3 && System.currentTimeMillis() - deadline <= 0; retry++) {
                        Http.Resp r;
                        try {
                            r = Http.getVia(Http.PLAYLIST, url, "qqlive", NetUtil.REFERER, "*/*");
                        } catch (IOException e) {
                            lastError = e.toString();
                            LogStore.add("LIVE", "清单IO " + shortHost(host) + " " + e);
                            // A network failure uses up one of the host's three tries, just like a
                            // bad status.
                            continue;
                        }
                        String body = r.text();
                        if (r.code == 200 && body.startsWith("#EXTM3U")) {
                            String rewritten = rewrite(body, host, result);
                            lastPlaylist = rewritten;
                            lastPlaylistAt = System.currentTimeMillis();
                            // The user is told only when the answering host changes, not on every
                            // refresh.
                            if (!host.equals(lastHost)) {
                                lastHost = host;
                                uiMessage("直播源: " + shortHost(host) + " (cdn=" + result.cdn + ")");
                            }
                            LogStore.add("LIVE", "清单OK " + shortHost(host) + " seq=" + seqOf(rewritten)
                                    + " retry=" + retry + (r.serverIp != null ? " edge=" + r.serverIp : ""));
                            return rewritten;
                        }
                        lastError = "HTTP " + r.code;
                        LogStore.add("LIVE", "清单" + r.code + " " + shortHost(host) + " retry=" + retry);
                    }
                    // Once the budget is spent, the remaining hosts are skipped.
                    if (System.currentTimeMillis() - deadline > 0) break;
                }
                if (System.currentTimeMillis() - deadline > 0) {
                    LogStore.add("LIVE", "清单超时，停止换源");
                    break;
                }
                result = null;
            }
            // Fallback: after every host has failed, a playlist fetched less than 30 s ago is
            // returned instead of an error.
            if (lastPlaylist != null && System.currentTimeMillis() - lastPlaylistAt < PLAYLIST_STALE_MS) {
                LogStore.add("LIVE", "清单暂用缓存");
                return lastPlaylist;
            }
            throw new IOException("直播清单获取失败: " + lastError);
        }
    }

    /**
     * Caller must hold LOCK. Any failure is recorded in lastError, reported through the
     * rate-limited uiFail and rethrown as an IOException.
     */
    private static void resolveLocked() throws IOException {
        try {
            CctvLiveResolver.Result r = CctvLiveResolver.resolve(livePid, channel, defn);
            result = r;
            resolvedAt = System.currentTimeMillis();
            LogStore.add("LIVE", "解析OK host=" + r.host + " pid=" + r.livePid + " cdn=" + r.cdn + " path=" + r.path);
            uiMessage("解析直播地址: " + shortHost(r.host));
        } catch (Exception e) {
            lastError = e.toString();
            LogStore.add("LIVE", "解析失败 " + e);
            uiFail("解析直播地址失败: " + e.toString());
            throw new IOException("解析直播地址失败: " + e);
        }
    }

    /**
     * Host order: the resolved host if it starts with mobilelive or bkmobilelive, then
     * CctvCdn.sticky(), then CctvLiveResolver.hosts(), then the resolved and backup hosts. addHost skips
     * duplicates and empties, so a mobilelive primary is tried first and not again at the end.
     */
    private static List<String> hostsFor(CctvLiveResolver.Result pinned) {
        String primary = pinned == null ? "" : pinned.host;
        String backup = pinned == null ? "" : pinned.backupHost;
        List<String> out = new ArrayList<>();
        // 解析结果为移动直播节点时优先尝试该节点。
        if (primary != null && (primary.startsWith("mobilelive") || primary.startsWith("bkmobilelive"))) {
            addHost(out, primary);
        }
        addHost(out, CctvCdn.sticky());
        for (String h : CctvLiveResolver.hosts()) addHost(out, h);
        addHost(out, primary);
        addHost(out, backup);
        return out;
    }

    private static void addHost(List<String> out, String h) {
        if (h != null && !h.isEmpty() && !out.contains(h)) out.add(h);
    }

    /**
     * Comment lines pass through, blank lines are dropped, and each URI line loses its query and
     * any scheme and host. It is then joined to this host's base path with a new query. Example:
     * "/a/b.ts?k=v" becomes base + "a/b.ts?from=player&svrtime=<seconds>&pid=..&cdn=..".
     */
    private static String rewrite(String playlist, String host, CctvLiveResolver.Result result) {
        String query = "from=player&svrtime=" + (System.currentTimeMillis() / 1000L)
                + "&pid=" + urlEncode(result.livePid)
                + "&cdn=" + urlEncode(result.cdn);
        String base = "https://" + host + result.basePath();
        StringBuilder out = new StringBuilder(playlist.length() + 256);
        for (String raw : playlist.split("\n")) {
            String line = raw;
            if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
            line = line.trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("#")) {
                out.append(line).append('\n');
                continue;
            }
            String seg = line;
            int q = seg.indexOf('?');
            if (q >= 0) seg = seg.substring(0, q);
            if (seg.startsWith("http://") || seg.startsWith("https://")) {
                // A URL that fails to parse keeps its full text as the segment path.
                try { seg = new URL(seg).getPath(); } catch (Exception ignored) {}
            }
            out.append(base);
            if (seg.startsWith("/")) seg = seg.substring(1);
            out.append(seg).append('?').append(query).append('\n');
        }
        return out.toString();
    }

    /**
     * Returns every non-blank line not starting with #, in playlist order, so the last entry is
     * the newest segment.
     */
    private static List<String> parseSegments(String playlist) {
        List<String> segs = new ArrayList<>();
        for (String line : playlist.split("\n")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            segs.add(line);
        }
        return segs;
    }

    /**
     * Returns "-" when the playlist has no media-sequence tag.
     */
    private static String seqOf(String playlist) {
        for (String line : playlist.split("\n")) {
            if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                return line.substring(line.indexOf(':') + 1).trim();
            }
        }
        return "-";
    }

    private static String hostOf(String url) {
        try { return new URL(url).getHost(); } catch (Exception e) { return url; }
    }

    /**
     * Keeps the first DNS label, e.g. "edge1.example.com" gives "edge1"; a name with no dot, or
     * one starting with a dot, is returned whole.
     */
    private static String shortHost(String h) {
        if (h == null) return "-";
        int i = h.indexOf('.');
        return i > 0 ? h.substring(0, i) : h;
    }

    private static String urlEncode(String s) {
        try { return URLEncoder.encode(s == null ? "" : s, "UTF-8"); }
        catch (Exception e) { return s; }
    }

    private static void uiMessage(String msg) {
        LogStore.add("LIVE", msg);
        try { uiLog.line(msg); } catch (Throwable ignored) {}
    }

    /**
     * Always written to LogStore, but shown to the user at most once per 10 s; failures at 0 s, 4
     * s and 11 s show at 0 s and 11 s.
     */
    private static void uiFail(String msg) {
        LogStore.add("LIVE", msg);
        long now = System.currentTimeMillis();
        if (now - lastUiFailAt < UI_FAIL_MIN_INTERVAL_MS) return;
        lastUiFailAt = now;
        try { uiLog.line(msg); } catch (Throwable ignored) {}
    }
}

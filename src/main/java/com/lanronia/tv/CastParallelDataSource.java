/*
 * Downloads a whole media segment into memory with several concurrent HTTP Range requests, then
 * serves it to Media3 from a byte array. open() decides between the parallel path and a wrapped
 * OkHttp source: a first request for 64 KB reveals the total size, the rest is split across the
 * shared pool, and the first body is read while the parts run. Any unsuitable request, non-206
 * reply, bad size or part failure sends the whole request through the fallback source. read(), the
 * getters and close() then act on whichever path open() chose.
 */
package com.lanronia.tv;

import android.net.Uri;
import android.os.SystemClock;

import androidx.media3.common.C;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 专供 TS/M4S 等切片并行分段的 DataSource：并发拉取整个切片，再一次性交给 Media3。
 *
 * <p>首包 64KB 取总大小 → 2～8 段 Range 合并为整片字节数组。
 * 条件不满足或并行失败时整请求退化为普通 OkHttp。</p>
 */
final class CastParallelDataSource extends BaseDataSource implements HttpDataSource {

    /**
     * Gives every created source the same OkHttpClient and the same header map, which is copied
     * once here; a null map becomes an empty one.
     */
    static final class Factory implements DataSource.Factory {
        private final OkHttpClient client;
        private final Map<String, String> defaultHeaders;

        Factory(OkHttpClient client, Map<String, String> defaultHeaders) {
            this.client = client;
            this.defaultHeaders = defaultHeaders == null
                    ? Collections.emptyMap()
                    : new HashMap<>(defaultHeaders);
        }

        @Override public DataSource createDataSource() {
            return new CastParallelDataSource(client, defaultHeaders);
        }
    }

    /** 首包加其余各段的最大并发数 */
    private static final int MAX_PARALLEL = 8;
    /** 每段最小字节数；剩余不足时只拆一段 */
    private static final long MIN_PART = 24 * 1024;
    /** 防意外超大文件吃满内存 */
    private static final long MAX_SEGMENT = 8 * 1024 * 1024;
    private static final long FIRST_CHUNK = 64 * 1024;
    private static final long PART_TIMEOUT_MS = 15000;

    /**
     * Shared by all instances, so concurrent segments queue behind each other. The threads are
     * daemons so they do not keep the process alive.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(MAX_PARALLEL, r -> {
        Thread t = new Thread(r, "yj-cast-par");
        t.setDaemon(true);
        return t;
    });

    private final OkHttpClient client;
    /**
     * Built over the same client and default headers, so a fallback request looks like a parallel
     * one apart from the Range splitting.
     */
    private final HttpDataSource fallback;
    private final Map<String, String> defaultHeaders;
    private final Map<String, String> requestProperties = new LinkedHashMap<>();

    private Uri uri;
    /**
     * Holds the whole segment after a successful parallel download; pos is the read cursor into
     * it.
     */
    private byte[] data;
    private int pos;
    private boolean fallbackMode;
    /**
     * Records that transferStarted ran, so close() sends transferEnded exactly once.
     */
    private boolean started;
    private Map<String, List<String>> responseHeaders = Collections.emptyMap();
    private int responseCode;
    /**
     * Counts the requests used, including the first, for logging; it stays 0 when the server
     * answered 200 or the segment fit in the first chunk.
     */
    private int lastParts;

    private CastParallelDataSource(OkHttpClient client, Map<String, String> defaultHeaders) {
        super(true);
        this.client = client;
        this.defaultHeaders = defaultHeaders;
        this.fallback = new OkHttpDataSource.Factory(client)
                .setDefaultRequestProperties(defaultHeaders)
                .createDataSource();
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {
        // Every field is reset here, so one instance can be opened again after close().
        transferInitializing(dataSpec);
        uri = dataSpec.uri;
        data = null;
        pos = 0;
        fallbackMode = false;
        started = false;
        lastParts = 0;
        responseCode = 0;
        responseHeaders = Collections.emptyMap();

        // IOExceptions are caught below and never reach the caller; only the fallback's own open
        // can throw out of this method.
        if (!canParallelize(dataSpec)) {
            return openFallback(dataSpec);
        }

        long t0 = SystemClock.elapsedRealtime();
        byte[] buf;
        try {
            buf = downloadParallel(dataSpec);
            if (buf == null) {
                return openFallback(dataSpec);
            }
        } catch (IOException e) {
            LogStore.add("NET", "seg " + host(uri) + " par fail "
                    + e.getClass().getSimpleName() + " fallback");
            return openFallback(dataSpec);
        }

        data = buf;
        transferStarted(dataSpec);
        started = true;
        // The duration is clamped to 1 ms to avoid dividing by zero. For example, 1,048,576 bytes
        // in 500 ms gives 1048576*1000/500/1024 = 2048 KB/s.
        long dur = Math.max(1, SystemClock.elapsedRealtime() - t0);
        long kbPerSec = buf.length * 1000L / dur / 1024;
        LogStore.add("NET", "seg " + host(uri) + " bytes=" + buf.length
                + " parts=" + lastParts + " dur=" + dur + "ms speed=" + kbPerSec + "KB/s");
        CastHttp.noteSegmentSpeed(buf.length, dur);
        // The parallel path always returns the exact total length, because the whole segment is
        // already in memory.
        return buf.length;
    }

    /**
     * If fallback.open throws, fallbackMode is already true but started stays false. close() then
     * closes the fallback without calling transferEnded.
     */
    private long openFallback(DataSpec dataSpec) throws HttpDataSourceException {
        fallbackMode = true;
        long len = fallback.open(dataSpec);
        transferStarted(dataSpec);
        started = true;
        return len;
    }

    private static boolean canParallelize(DataSpec spec) {
        // Only a whole-resource GET is split: it must start at 0 with an unknown length, use http
        // or https, carry no caller Range header, and have a path ending in one of the listed
        // segment extensions (matched case-insensitively).
        if (spec.position != 0 || spec.length != C.LENGTH_UNSET) return false;
        if (spec.httpMethod != DataSpec.HTTP_METHOD_GET) return false;
        Uri u = spec.uri;
        String scheme = u.getScheme();
        if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
            return false;
        }
        for (String k : spec.httpRequestHeaders.keySet()) {
            if ("range".equalsIgnoreCase(k)) return false;
        }
        String path = u.getPath();
        if (path == null) return false;
        String lower = path.toLowerCase(Locale.US);
        return lower.endsWith(".ts")
                || lower.endsWith(".m4s")
                || lower.endsWith(".m4a")
                || lower.endsWith(".aac")
                || lower.endsWith(".mp4")
                || lower.endsWith(".m4v");
    }

    private byte[] downloadParallel(DataSpec spec) throws IOException {
        // Later maps override earlier ones: defaults, then request properties, then the DataSpec
        // headers. Accept-Encoding is forced to identity so the byte offsets and the total
        // describe the bytes that are actually copied.
        Map<String, String> headers = new HashMap<>(defaultHeaders);
        headers.putAll(requestProperties);
        headers.putAll(spec.httpRequestHeaders);
        headers.put("Accept-Encoding", "identity");

        // 1) 首包：取 Content-Range 总长
        Response first = null;
        try {
            first = client.newCall(request(spec.uri, headers, "bytes=0-" + (FIRST_CHUNK - 1))).execute();
            responseCode = first.code();
            responseHeaders = first.headers().toMultimap();
            // A 200 means the server ignored Range and sent the whole body. It is read to the end,
            // capped at MAX_SEGMENT.
            if (first.code() == 200) {
                // 源未支持 Range：整段已在首包 body（可能小于 64KB）
                return readAll(first.body());
            }
            if (first.code() != 206) {
                throw new IOException("first HTTP " + first.code());
            }
            long total = parseTotal(first.header("Content-Range"));
            // The 8 MiB cap also keeps the int casts below valid.
            if (total <= 0 || total > MAX_SEGMENT) {
                throw new IOException("bad total " + total);
            }
            byte[] out = new byte[(int) total];
            long firstLen = Math.min(FIRST_CHUNK, total);
            // A segment of at most 64 KB arrives entirely in the first response, so no parts are
            // started.
            if (firstLen == total) {
                int acc = readFully(first.body(), out, 0, (int) total);
                if (acc != total) throw new IOException("short first " + acc + "/" + total);
                return out;
            }

            // 2) 剩余区间并发
            long remain = total - firstLen;
            // Example: for total 1,000,000 the remainder is 934,464 and 934464/24576 = 38, capped
            // to 7 parts of ceil(934464/7) = 133,495 bytes. The last part, 866,506–999,999, is
            // shorter. For total 80,000 the remainder of 14,464 is below MIN_PART, so it becomes
            // one part.
            int parts = (int) Math.max(1, Math.min(MAX_PARALLEL - 1, remain / MIN_PART));
            lastParts = parts + 1;
            long partSize = (remain + parts - 1) / parts;
            List<Future<Long>> futures = new ArrayList<>();
            for (int i = 0; i < parts; i++) {
                long start = firstLen + (long) i * partSize;
                long end = Math.min(total, start + partSize) - 1;
                final int off = (int) start;
                final int len = (int) (end - start + 1);
                // Each task writes only its own disjoint slice of out. It tries twice, and the
                // retry rewrites the same slice from its start offset.
                Future<Long> fut = POOL.submit(() -> {
                    IOException lastErr = null;
                    for (int attempt = 0; attempt < 2; attempt++) {
                        try (Response r = client.newCall(request(spec.uri, headers,
                                "bytes=" + start + "-" + end)).execute()) {
                            if (r.code() != 206) {
                                throw new IOException("part HTTP " + r.code());
                            }
                            int got = readFully(r.body(), out, off, len);
                            if (got != len) throw new IOException("short part " + got + "/" + len);
                            return (long) got;
                        } catch (IOException e) {
                            lastErr = e;
                            if (attempt == 0) {
                                LogStore.add("NET", "seg part retry " + start);
                            }
                        }
                    }
                    throw lastErr;
                });
                futures.add(fut);
            }

            // 各段下载期间读取首包
            int acc = -1;
            try {
                acc = readFully(first.body(), out, 0, (int) firstLen);
            } finally {
                // A failed or short first read cancels the parts, whose data is then unused.
                if (acc != firstLen) for (Future<Long> f : futures) f.cancel(true);
            }
            if (acc != firstLen) throw new IOException("short first " + acc + "/" + firstLen);
            first.close();
            first = null;

            try {
                for (Future<Long> f : futures) {
                    // The timeout applies to each future in turn, so the total wait can exceed 15
                    // s. Any failure cancels every part with an interrupt, and open() then
                    // restarts the whole segment through the fallback.
                    f.get(PART_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                }
            } catch (ExecutionException | TimeoutException e) {
                for (Future<Long> f : futures) f.cancel(true);
                throw new IOException("part failed", e);
            } catch (InterruptedException e) {
                for (Future<Long> f : futures) f.cancel(true);
                // Restores the interrupt flag that InterruptedException cleared.
                Thread.currentThread().interrupt();
                throw new IOException("interrupted", e);
            }
            return out;
        } finally {
            // Closes the first response on any early exit before its body was fully read.
            if (first != null) first.close();
        }
    }

    private static Request request(Uri uri, Map<String, String> headers, String range) {
        Request.Builder b = new Request.Builder().url(uri.toString());
        for (Map.Entry<String, String> e : headers.entrySet()) {
            b.header(e.getKey(), e.getValue());
        }
        // header() replaces any earlier value, so this Range always wins over a Range in the
        // merged map.
        b.header("Range", range);
        return b.build();
    }

    /** @return Content-Range 总长；无法解析抛 IOException */
    private static long parseTotal(String contentRange) throws IOException {
        if (contentRange == null) throw new IOException("no Content-Range");
        int slash = contentRange.lastIndexOf('/');
        if (slash < 0) throw new IOException("bad Content-Range " + contentRange);
        try {
            // Takes the text after the last slash: "bytes 0-65535/1000000" gives 1000000. A
            // non-numeric total such as "*" becomes an IOException.
            return Long.parseLong(contentRange.substring(slash + 1).trim());
        } catch (NumberFormatException e) {
            throw new IOException("bad Content-Range " + contentRange, e);
        }
    }

    private static byte[] readAll(ResponseBody body) throws IOException {
        if (body == null) throw new IOException("empty body");
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        InputStream in = body.byteStream();
        byte[] buf = new byte[65536];
        int n;
        long total = 0;
        // Stops at end of stream. The running total is checked before each write, so more than 8
        // MiB is never buffered.
        while ((n = in.read(buf)) > 0) {
            total += n;
            if (total > MAX_SEGMENT) throw new IOException("segment too large " + total);
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    private static int readFully(ResponseBody body, byte[] dst, int offset, int len) throws IOException {
        if (body == null) throw new IOException("empty body");
        InputStream in = body.byteStream();
        int acc = 0;
        // May return fewer than len bytes if the stream ends early. Callers compare the result
        // with the expected length.
        while (acc < len) {
            int r = in.read(dst, offset + acc, len - acc);
            if (r < 0) break;
            acc += r;
        }
        return acc;
    }

    @Override
    public int read(byte[] buffer, int offset, int len) throws HttpDataSourceException {
        if (fallbackMode) {
            int n = fallback.read(buffer, offset, len);
            if (n > 0) bytesTransferred(n);
            return n;
        }
        // Also reached after close() has cleared data.
        if (data == null || pos >= data.length) {
            return C.RESULT_END_OF_INPUT;
        }
        int n = Math.min(len, data.length - pos);
        System.arraycopy(data, pos, buffer, offset, n);
        pos += n;
        bytesTransferred(n);
        return n;
    }

    @Override
    public Uri getUri() {
        return fallbackMode ? fallback.getUri() : uri;
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        // In parallel mode these are the headers of the first response, which was a 206 for the
        // first chunk unless the server answered 200.
        return fallbackMode ? fallback.getResponseHeaders() : responseHeaders;
    }

    @Override
    public int getResponseCode() {
        return fallbackMode ? fallback.getResponseCode() : responseCode;
    }

    @Override
    public void setRequestProperty(String name, String value) {
        // Mirrored to the fallback, so the property applies whichever path open() takes.
        requestProperties.put(name, value);
        fallback.setRequestProperty(name, value);
    }

    @Override
    public void clearRequestProperty(String name) {
        requestProperties.remove(name);
        fallback.clearRequestProperty(name);
    }

    @Override
    public void clearAllRequestProperties() {
        requestProperties.clear();
        fallback.clearAllRequestProperties();
    }

    @Override
    public void close() throws HttpDataSourceException {
        data = null;
        pos = 0;
        // The parallel path holds no open responses once open() returns, so only the fallback
        // needs closing.
        if (fallbackMode) {
            fallback.close();
        }
        if (started) {
            transferEnded();
            started = false;
        }
    }

    /**
     * Used only in log lines; "-" stands in when the URI has no host.
     */
    private static String host(Uri uri) {
        String h = uri.getHost();
        return h == null ? "-" : h;
    }
}

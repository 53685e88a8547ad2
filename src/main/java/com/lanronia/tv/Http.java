/*
 * OkHttp helpers shared by the live proxy, Phoenix, casting and the speed test. Every call returns
 * the status, the body bytes, the content type and the address that answered (read in a network
 * interceptor); non-2xx answers are returned, not thrown, except by download. PLAYLIST is a client
 * with short timeouts for live playlists; download reads for at most timeoutSec seconds and
 * maxBytes bytes and reports what it got. Only IOException is thrown.
 */
package com.lanronia.tv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class Http {
    private Http() {}

    /** Set by the network interceptor on the calling thread; the last hop of a redirect wins. */
    private static final ThreadLocal<String> EDGE = new ThreadLocal<>();

    private static final OkHttpClient BASE = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .addNetworkInterceptor(chain -> {
                EDGE.set(chain.connection() == null ? null
                        : chain.connection().route().socketAddress().getAddress().getHostAddress());
                return chain.proceed(chain.request());
            })
            .build();

    /** 直播清单：超时短，8 s 预算内每个 host 可试 3 次。 */
    public static final OkHttpClient PLAYLIST = BASE.newBuilder()
            .connectTimeout(2, TimeUnit.SECONDS)
            .readTimeout(2, TimeUnit.SECONDS)
            .callTimeout(3, TimeUnit.SECONDS)
            .build();

    public static final class Resp {
        public final int code;
        public final byte[] body;
        public final String contentType;
        public final String serverIp;

        Resp(int code, byte[] body, String contentType, String serverIp) {
            this.code = code;
            this.body = body;
            this.contentType = contentType;
            this.serverIp = serverIp;
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    public static Resp getVia(OkHttpClient client, String url, String ua, String referer, String accept) throws IOException {
        return run(client, request(url, ua, referer, accept), Long.MAX_VALUE);
    }

    public static Resp get(String url, Map<String, String> headers) throws IOException {
        return run(BASE, request(url, headers, null), Long.MAX_VALUE);
    }

    /** Sends headers as given; a JSON type is added only when they name no Content-Type. */
    public static Resp postJson(String url, Map<String, String> headers, String body) throws IOException {
        return run(BASE, request(url, headers, body), Long.MAX_VALUE);
    }

    /** Reads at most maxBytes of the body; redirects are followed. */
    public static Resp getLimited(String url, String ua, String referer, String accept, long maxBytes) throws IOException {
        return run(BASE, request(url, ua, referer, accept), maxBytes);
    }

    /**
     * Returns {bytesRead, elapsedMs}. timeoutSec bounds the whole call; when it runs out during the
     * body, the read ends with the bytes so far. A non-2xx status throws.
     */
    public static long[] download(String url, String ua, String referer, int timeoutSec, long maxBytes) throws IOException {
        long t0 = System.nanoTime();
        long end = t0 + TimeUnit.SECONDS.toNanos(timeoutSec);
        Call call = BASE.newBuilder().callTimeout(timeoutSec, TimeUnit.SECONDS).build()
                .newCall(request(url, ua, referer, "*/*"));
        long n = 0;
        try (Response r = call.execute()) {
            if (!r.isSuccessful()) throw new IOException("HTTP " + r.code());
            InputStream in = r.body().byteStream();
            byte[] buf = new byte[64 * 1024];
            try {
                int k;
                while (n < maxBytes && System.nanoTime() - end < 0
                        && (k = in.read(buf, 0, (int) Math.min(buf.length, maxBytes - n))) > 0) {
                    n += k;
                }
            } catch (IOException e) {
                if (!call.isCanceled() && System.nanoTime() - end < 0) throw e;
            }
        }
        return new long[]{n, (System.nanoTime() - t0) / 1_000_000L};
    }

    private static Request request(String url, String ua, String referer, String accept) throws IOException {
        Headers.Builder h = new Headers.Builder();
        try {
            h.add("User-Agent", ua).add("Accept", accept);
            if (referer != null && !referer.isEmpty()) h.add("Referer", referer);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
        return build(url, h.build(), null);
    }

    private static Request request(String url, Map<String, String> headers, String body) throws IOException {
        try {
            return build(url, Headers.of(headers), body);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private static Request build(String url, Headers headers, String body) throws IOException {
        try {
            Request.Builder b = new Request.Builder().url(url).headers(headers);
            if (body != null) {
                MediaType type = headers.get("Content-Type") == null
                        ? MediaType.get("application/json; charset=utf-8") : null;
                b.post(RequestBody.create(body.getBytes(StandardCharsets.UTF_8), type));
            }
            return b.build();
        } catch (IllegalArgumentException e) {
            throw new IOException("bad url " + url, e);
        }
    }

    private static Resp run(OkHttpClient client, Request request, long maxBytes) throws IOException {
        EDGE.remove();
        try (Response r = client.newCall(request).execute()) {
            InputStream in = r.body().byteStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16 * 1024];
            int k;
            while (out.size() < maxBytes
                    && (k = in.read(buf, 0, (int) Math.min(buf.length, maxBytes - out.size()))) > 0) {
                out.write(buf, 0, k);
            }
            return new Resp(r.code(), out.toByteArray(), r.header("Content-Type"), EDGE.get());
        } finally {
            EDGE.remove();
        }
    }
}

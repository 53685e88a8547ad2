/*
 * Runs a small HTTP/1.1 server on the local network that serves a login page to a phone and
 * accepts either a pasted token or a phone-and-password login, then hands the resulting token to a
 * Listener. start binds the first free port in a fixed range and starts an accept thread. That
 * thread passes each connection to a cached worker pool, where handle reads the head, checks the
 * credential, routes the request and writes one response before closing. Requests are checked
 * against the token given at construction, which can arrive in a /t/<token> path, an x-cast-token
 * header or the cast_sid cookie set on the first matching page load. stop closes the listening
 * socket, which ends the accept loop.
 */
package com.lanronia.tv;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** 供手机在局域网内提交 Token 或账号登录的小型 HTTP 服务。*/
public final class PhoenixTokenServer {
    /**
     * Limits on the header bytes readHead will read and on the body size accepted by the two POST
     * routes. A larger Content-Length gets 413 before any body byte is read.
     */
    private static final int MAX_HEAD = 16 * 1024;
    private static final int MAX_BODY = 16 * 1024;

    /**
     * Callbacks run on worker threads. onToken returns null when the token was accepted, or a
     * message that is sent back to the phone as the error text.
     */
    public interface Listener {
        String onToken(String token);
        void onClear();
        /** 手机请求退出电视端时回调。*/
        void onExitRequested();
    }

    /**
     * The application context is kept so the raw page resource can still be opened without holding
     * on to a particular activity.
     */
    private final Context context;
    /**
     * Shared secret that every non-page request must present. It is also used verbatim as the
     * session cookie value.
     */
    private final String token;
    private final Listener listener;
    private ServerSocket server;
    private ExecutorService workers;
    private Thread acceptThread;
    /**
     * This field is volatile because stop writes it on the caller's thread while acceptLoop reads
     * it on its own thread.
     */
    private volatile boolean running;
    private int port;

    public PhoenixTokenServer(Context context, String token, Listener listener) {
        this.context = context.getApplicationContext();
        this.token = token;
        this.listener = listener;
    }

    /**
     * Tries ports 8769 through 8789 in order and keeps the first that binds. For example, if 8769
     * is taken, its bind throws, that socket is closed and 8770 is tried. running is set only
     * after a successful bind, so a failed start leaves the server not running.
     */
    public int start() throws IOException {
        IOException last = null;
        for (int candidate = 8769; candidate < 8790; candidate++) {
            ServerSocket next = new ServerSocket();
            try {
                next.setReuseAddress(true);
                next.bind(new InetSocketAddress(candidate));
                server = next;
                port = candidate;
                break;
            } catch (IOException error) {
                last = error;
                try { next.close(); } catch (IOException ignored) {}
            }
        }
        // If no port bound, the last bind error is rethrown so the caller sees the actual cause.
        if (server == null) throw last == null ? new IOException("no free port") : last;
        running = true;
        workers = Executors.newCachedThreadPool();
        // A daemon thread is used so the accept loop never keeps the process alive on its own.
        acceptThread = new Thread(this::acceptLoop, "phoenix-token-http");
        acceptThread.setDaemon(true);
        acceptThread.start();
        return port;
    }

    /**
     * Order matters here. running is cleared first so the accept loop treats the exception from
     * the closed socket as a shutdown. Closing the socket then unblocks accept, and shutdownNow
     * attempts to interrupt any running handlers. A second call finds null fields and does nothing
     * further.
     */
    public void stop() {
        running = false;
        try {
            ServerSocket current = server;
            if (current != null) current.close();
        } catch (IOException ignored) {}
        server = null;
        ExecutorService pool = workers;
        if (pool != null) pool.shutdownNow();
        workers = null;
        acceptThread = null;
    }

    /**
     * Returns 0 until start has bound a port.
     */
    public int port() { return port; }

    private void acceptLoop() {
        while (running) {
            try {
                Socket socket = server.accept();
                // A 25-second read timeout bounds how long a silent client can hold a worker
                // thread. The timeout surfaces as an exception in handle, which drops the
                // connection.
                socket.setSoTimeout(25000);
                // workers is read once into a local because stop may null the field concurrently.
                // A null pool means the server is stopping, so the socket just accepted is closed
                // and the loop ends.
                ExecutorService pool = workers;
                if (pool != null) {
                    pool.execute(() -> handle(socket));
                    continue;
                }
                closeQuietly(socket);
                return;
            } catch (SocketException ignored) {
                // 服务端套接字被关闭时 accept 抛出此异常，随即退出循环；运行中（如客户端重置连接）则继续。
                if (!running) return;
            } catch (IOException ignored) {
                // Other accept errors are retried while the server is running; otherwise the loop
                // exits.
                if (!running) return;
            }
        }
    }

    /**
     * Serves exactly one request per connection. The try-with-resources always closes the socket,
     * which matches the Connection: close header that every response carries.
     */
    private void handle(Socket socket) {
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String head = readHead(in);
            if (head == null) return;
            String[] lines = head.split("\r\n");
            if (lines.length == 0) return;
            // 二维码链接形如 /t/<token>；不带 token 的访问依赖首次访问下发的 HttpOnly 会话 Cookie 识别。
            String[] first = lines[0].split(" ");
            // The request line needs at least a method and a target; for example, "GET /t/abc
            // HTTP/1.1" yields method GET and path /t/abc.
            if (first.length < 2) return;
            String method = first[0].toUpperCase(Locale.US);
            String path = first[1];
            int query = path.indexOf('?');
            // Query strings are dropped before routing, so /api/token?x=1 is routed as /api/token.
            if (query >= 0) path = path.substring(0, query);
            String requestToken = null;
            // Extracts a token embedded in the path: "/t/abc/index.html" gives requestToken "abc",
            // and the path becomes "/".
            if (path.startsWith("/t/")) {
                String remainder = path.substring("/t/".length());
                int slash = remainder.indexOf('/');
                requestToken = slash >= 0 ? remainder.substring(0, slash) : remainder;
                path = "/";
            }

            Map<String, String> headers = new HashMap<>();
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon > 0) {
                    // Header names are lowercased so the lookups below ignore case. A repeated
                    // header keeps only its last value.
                    headers.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.US),
                            lines[i].substring(colon + 1).trim());
                }
            }
            int length = 0;
            // A missing or unparsable Content-Length leaves length at 0, which makes readN return
            // an empty body.
            try { length = Integer.parseInt(headers.containsKey("content-length") ? headers.get("content-length") : "0"); }
            catch (NumberFormatException ignored) {}

            OutputStream out = socket.getOutputStream();
            // OPTIONS is answered with 204 before any credential check.
            if ("OPTIONS".equals(method)) {
                respond(out, 204, "text/plain; charset=utf-8", new byte[0]);
                return;
            }
            if ("GET".equals(method) && ("/".equals(path) || "/index.html".equals(path))) {
                // Loading the page needs no credential. A matching path token also sets the
                // session cookie, and no path token serves the page without setting one. Only a
                // path token that does not match is rejected.
                boolean tokenMatched = requestToken != null && same(token, requestToken);
                if (requestToken != null && !tokenMatched) {
                    // 链接中的 token 与本次服务的 token 不符，视为旧二维码。
                    LogStore.add("PHOENIX", "手机打开的是旧二维码");
                    json(out, 403, error("二维码已失效，请在电视上按菜单键刷新二维码后再扫"));
                    return;
                }
                respond(out, 200, "text/html; charset=utf-8", html().getBytes(StandardCharsets.UTF_8),
                        tokenMatched ? sessionCookie() : null);
                LogStore.add("PHOENIX", tokenMatched ? "手机已打开登录页" : "手机已打开登录页（复用会话）");
                return;
            }

            // Every other route, including unknown paths, must pass the credential check first. An
            // unauthenticated request for a missing path therefore gets 403 rather than 404.
            if (!tokenOk(headers, requestToken)) {
                LogStore.add("PHOENIX", "手机请求会话校验失败");
                json(out, 403, error("会话已失效，请重新扫码；或在电视上按菜单键刷新二维码"));
                return;
            }
            // The body is read only after the size check. Its length comes from the header alone,
            // and readN returns fewer bytes if the stream ends early.
            if ("POST".equals(method) && "/api/token".equals(path)) {
                if (length > MAX_BODY) { json(out, 413, error("内容太长")); return; }
                saveToken(out, readN(in, length));
            } else if ("POST".equals(method) && "/api/login".equals(path)) {
                if (length > MAX_BODY) { json(out, 413, error("内容太长")); return; }
                login(out, readN(in, length));
            } else if ("POST".equals(method) && "/api/clear".equals(path)) {
                listener.onClear();
                JSONObject result = new JSONObject();
                try { result.put("ok", true); } catch (Exception ignored) {}
                json(out, 200, result);
            } else if ("POST".equals(method) && "/api/exit".equals(path)) {
                JSONObject result = new JSONObject();
                try { result.put("ok", true); } catch (Exception ignored) {}
                // The reply is written and flushed before onExitRequested runs, so the phone
                // receives it before the listener acts.
                json(out, 200, result);
                listener.onExitRequested();
            } else {
                json(out, 404, error("not found"));
            }
        } catch (Exception ignored) {
            // 单个请求出错时忽略，不影响其它连接。
        }
    }

    /**
     * Parses {"token": "..."} from the body. Malformed JSON gets 400, while an empty token or a
     * rejection from the listener gets 200 with ok false, so the page must read the outcome from
     * the JSON rather than from the status code.
     */
    private void saveToken(OutputStream out, byte[] body) throws IOException {
        String value;
        try { value = new JSONObject(new String(body, StandardCharsets.UTF_8)).optString("token", "").trim(); }
        catch (Exception e) { json(out, 400, error("请求格式不正确")); return; }
        if (value.isEmpty()) { json(out, 200, error("请先粘贴 Token")); return; }
        LogStore.add("PHOENIX", "手机提交了 Token");
        String error = listener.onToken(value);
        if (error != null) { LogStore.add("PHOENIX", "Token 保存失败"); json(out, 200, error(error)); return; }
        LogStore.add("PHOENIX", "Token 已保存");
        JSONObject ok = new JSONObject();
        try { ok.put("ok", true); ok.put("message", "Token 已保存，电视上的凤凰三台已切换 720p"); } catch (Exception ignored) {}
        json(out, 200, ok);
    }

    /**
     * Follows the same reply pattern as saveToken, but obtains the token by calling Phoenix.login
     * with the phone number and password. An IOException from that call becomes an ok-false reply
     * carrying the exception message. The phone number is trimmed; the password is kept exactly as
     * sent.
     */
    private void login(OutputStream out, byte[] body) throws IOException {
        String phone;
        String password;
        try {
            JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
            phone = request.optString("phone", "").trim();
            password = request.optString("password", "");
        } catch (Exception e) {
            json(out, 400, error("请求格式不正确"));
            return;
        }
        if (phone.isEmpty() || password.isEmpty()) {
            json(out, 200, error("请填写手机号和密码"));
            return;
        }
        LogStore.add("PHOENIX", "手机提交账号登录");
        String value;
        try {
            value = Phoenix.login(phone, password);
        } catch (IOException e) {
            // 日志只记录事件，失败原因返回给手机页面。
            LogStore.add("PHOENIX", "账号登录失败");
            json(out, 200, error(e.getMessage()));
            return;
        }
        // 与粘贴 Token 相同，登录得到的 Token 也交给 onToken 处理。
        String error = listener.onToken(value);
        if (error != null) {
            LogStore.add("PHOENIX", "账号登录后 Token 校验失败");
            json(out, 200, error(error));
            return;
        }
        LogStore.add("PHOENIX", "账号登录成功，Token 已保存");
        JSONObject ok = new JSONObject();
        try {
            ok.put("ok", true);
            ok.put("message", "登录成功，电视上的凤凰三台已切换 720p");
        } catch (Exception ignored) {}
        json(out, 200, ok);
    }

    /**
     * Reads the raw page resource in 8 KB chunks on every page request. Any failure returns a
     * short fallback page instead of an error status.
     */
    private String html() {
        try (InputStream in = context.getResources().openRawResource(R.raw.phoenix_token)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) out.write(buffer, 0, count);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "<!doctype html><meta charset=utf-8><h1>页面暂不可用</h1>";
        }
    }

    /**
     * Any one of three sources is enough: the path token, the x-cast-token header or the cast_sid
     * cookie. An absent source is null and never matches, because same requires both sides to be
     * non-null.
     */
    private boolean tokenOk(Map<String, String> headers, String requestToken) {
        return same(token, requestToken)
                || same(token, headers.get("x-cast-token"))
                || same(token, cookieValue(headers.get("cookie"), "cast_sid"));
    }

    /**
     * Compares the UTF-8 bytes of both strings; null on either side gives false.
     */
    private static boolean same(String expected, String actual) {
        return expected != null && actual != null
                && MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), actual.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Splits the Cookie header on ';' and returns the trimmed value of the first pair whose name
     * matches exactly. For example, "a=1; cast_sid=xyz" gives "xyz" for cast_sid. Items without
     * '=' or with an empty name are skipped.
     */
    private static String cookieValue(String cookies, String name) {
        if (cookies == null) return null;
        for (String item : cookies.split(";")) {
            int equal = item.indexOf('=');
            if (equal > 0 && name.equals(item.substring(0, equal).trim())) return item.substring(equal + 1).trim();
        }
        return null;
    }

    /**
     * The cookie lasts one hour. HttpOnly keeps page scripts from reading it, and SameSite=Lax
     * stops browsers from sending it on most cross-site subrequests.
     */
    private String sessionCookie() {
        return "cast_sid=" + token + "; Path=/; HttpOnly; SameSite=Lax; Max-Age=3600";
    }

    /**
     * Builds {"ok": false, "message": ...}. The put calls are wrapped because JSONObject.put
     * declares JSONException.
     */
    private static JSONObject error(String message) {
        JSONObject json = new JSONObject();
        try { json.put("ok", false); json.put("message", message); } catch (Exception ignored) {}
        return json;
    }

    private static void json(OutputStream out, int code, JSONObject json) throws IOException {
        respond(out, code, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void respond(OutputStream out, int code, String type, byte[] body) throws IOException {
        respond(out, code, type, body, null);
    }

    /**
     * Writes a complete response with an exact Content-Length and no-store caching. The head is
     * encoded as ISO-8859-1 as HTTP expects, and the body bytes are sent unchanged.
     */
    private static void respond(OutputStream out, int code, String type, byte[] body, String setCookie) throws IOException {
        String head = "HTTP/1.1 " + code + " " + reason(code) + "\r\n"
                + "Content-Type: " + type + "\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Cache-Control: no-store\r\n"
                + (setCookie == null ? "" : "Set-Cookie: " + setCookie + "\r\n")
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /**
     * Codes not listed here get a generic reason phrase.
     */
    private static String reason(int code) {
        switch (code) {
            case 200: return "OK";
            case 204: return "No Content";
            case 400: return "Bad Request";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 413: return "Payload Too Large";
            default: return "Error";
        }
    }

    /**
     * Reads one byte at a time so that no body byte is consumed past the head, leaving the body
     * for readN. state counts how much of \r\n\r\n has been seen in a row, and any other byte
     * resets it; for example, "\r\n\r" reaches 3 and a following 'x' drops it back to 0. Reading
     * stops at state 4, at MAX_HEAD bytes or at end of stream.
     */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int state = 0;
        while (out.size() < MAX_HEAD) {
            int next = in.read();
            if (next < 0) break;
            out.write(next);
            if (state == 0 && next == '\r') state = 1;
            else if (state == 1 && next == '\n') state = 2;
            else if (state == 2 && next == '\r') state = 3;
            else if (state == 3 && next == '\n') state = 4;
            else state = 0;
            if (state == 4) break;
        }
        // An empty head means the client closed without sending anything, and handle returns
        // without replying.
        if (out.size() == 0) return null;
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    /**
     * Loops because a single read may return fewer bytes than asked. If the stream ends early, the
     * result is trimmed to the bytes that arrived. A length of zero or less gives an empty array.
     */
    private static byte[] readN(InputStream in, int length) throws IOException {
        if (length <= 0) return new byte[0];
        byte[] body = new byte[length];
        int offset = 0;
        while (offset < length) {
            int count = in.read(body, offset, length - offset);
            if (count < 0) break;
            offset += count;
        }
        return Arrays.copyOf(body, offset);
    }

    private static void closeQuietly(Socket socket) {
        try { socket.close(); } catch (IOException ignored) {}
    }
}

/*
 * The HTTP/1.1 plumbing shared by the small LAN servers that serve a raw page to a phone
 * (ServerBindServer, LanConfigServer, CastServer), built like PhoenixTokenServer. start binds the
 * first free port in a fixed range and starts an accept thread, which passes each connection to a
 * cached worker pool, so every route and the listener it calls run off the UI thread. One request
 * is served per connection. The page is served at its /t/<token> address and sets the cast_sid
 * session cookie; every other request must carry the token in the x-cast-token header or that
 * cookie. POST /api/exit replies before calling onExitRequested; any other POST goes to post with its JSON
 * body, and post's reply ({ok, message}) is sent back. stop closes the listening socket, which
 * ends the accept loop.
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
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** 手机扫码页的局域网小型 HTTP 服务公共部分。*/
abstract class PhoneServer {
    private static final int MAX_HEAD = 16 * 1024;
    /** Bodies up to 1 MB are read, enough for an M3U list pasted into the stream form. */
    private static final int MAX_BODY = 1024 * 1024;

    /** What every phone server's Listener can do: the phone asks the TV to close the page. */
    interface ExitListener {
        void onExitRequested();
    }

    private final Context context;
    private final String token;
    private final int pageRes;
    /** The page's whole path, /t/<token> plus any suffix such as LanConfigServer's mode. */
    private final String pagePath;
    private final ExitListener exit;
    private ServerSocket server;
    private ExecutorService workers;
    private volatile boolean running;

    PhoneServer(Context context, String token, int pageRes, String pathSuffix, ExitListener exit) {
        this.context = context.getApplicationContext();
        this.token = token;
        this.pageRes = pageRes;
        this.pagePath = "/t/" + token + pathSuffix;
        this.exit = exit;
    }

    /** Answers a POST to path on a worker thread; null means no such route (404). */
    abstract JSONObject post(String path, JSONObject body);

    /** Tries ports 8769 through 8789 in order, as PhoenixTokenServer does, and returns the first that binds. */
    public int start() throws IOException {
        IOException last = new IOException("no free port");
        for (int candidate = 8769; candidate < 8790; candidate++) {
            ServerSocket next = new ServerSocket();
            try {
                next.setReuseAddress(true);
                next.bind(new InetSocketAddress(candidate));
                server = next;
                running = true;
                workers = Executors.newCachedThreadPool();
                Thread accept = new Thread(this::acceptLoop, getClass().getSimpleName() + "-http");
                accept.setDaemon(true);
                accept.start();
                return candidate;
            } catch (IOException error) {
                last = error;
                try { next.close(); } catch (IOException ignored) {}
            }
        }
        throw last;
    }

    /** Clears running first so the accept loop takes the closed socket's exception as shutdown. */
    public void stop() {
        running = false;
        try {
            if (server != null) server.close();
        } catch (IOException ignored) {}
        server = null;
        if (workers != null) workers.shutdownNow();
        workers = null;
    }

    private void acceptLoop() {
        ServerSocket listening = server;
        ExecutorService pool = workers;
        while (running) {
            try {
                Socket socket = listening.accept();
                socket.setSoTimeout(25000);
                pool.execute(() -> handle(socket));
            } catch (Exception ignored) {
                // 服务端套接字关闭（或线程池已停止）时退出循环；其它错误在运行中重试。
            }
        }
    }

    private void handle(Socket socket) {
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String[] lines = readHead(in).split("\r\n");
            String[] first = lines[0].split(" ");
            if (first.length < 2) return;
            String method = first[0].toUpperCase(Locale.US);
            String path = first[1];
            int query = path.indexOf('?');
            if (query >= 0) path = path.substring(0, query);
            Map<String, String> headers = new HashMap<>();
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon > 0) {
                    headers.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.US),
                            lines[i].substring(colon + 1).trim());
                }
            }
            OutputStream out = socket.getOutputStream();
            if ("GET".equals(method) && path.startsWith("/t/")) {
                // 链接与本次服务不符，视为旧二维码。
                if (!same(pagePath, path)) {
                    json(out, 403, reply(false, "二维码已失效，请在电视上重新打开扫码页"));
                    return;
                }
                respond(out, 200, "text/html; charset=utf-8", html(), "cast_sid=" + token
                        + "; Path=/; HttpOnly; SameSite=Lax; Max-Age=3600");
                return;
            }
            if (!same(token, headers.get("x-cast-token"))
                    && !same(token, cookieValue(headers.get("cookie"), "cast_sid"))) {
                json(out, 403, reply(false, "会话已失效，请重新扫码"));
                return;
            }
            if (!"POST".equals(method)) {
                json(out, 404, reply(false, "not found"));
                return;
            }
            if ("/api/exit".equals(path)) {
                json(out, 200, reply(true, "已退出"));
                exit.onExitRequested();
                return;
            }
            int length = 0;
            try { length = Integer.parseInt(headers.getOrDefault("content-length", "0")); }
            catch (NumberFormatException ignored) {}
            if (length > MAX_BODY) { json(out, 413, reply(false, "内容太长")); return; }
            JSONObject body;
            try { body = new JSONObject(new String(in.readNBytes(Math.max(length, 0)), StandardCharsets.UTF_8)); }
            catch (Exception e) { json(out, 400, reply(false, "请求格式不正确")); return; }
            JSONObject result = post(path, body);
            if (result == null) json(out, 404, reply(false, "not found"));
            else json(out, 200, result);
        } catch (Exception ignored) {
            // 单个请求出错时忽略，不影响其它连接。
        }
    }

    /** Builds the {ok, message} reply every route sends. */
    static JSONObject reply(boolean ok, String message) {
        JSONObject json = new JSONObject();
        try { json.put("ok", ok); json.put("message", message); } catch (Exception ignored) {}
        return json;
    }

    private byte[] html() throws IOException {
        try (InputStream in = context.getResources().openRawResource(pageRes)) {
            return in.readAllBytes();
        }
    }

    private static boolean same(String expected, String actual) {
        return actual != null
                && MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), actual.getBytes(StandardCharsets.UTF_8));
    }

    private static String cookieValue(String cookies, String name) {
        if (cookies == null) return null;
        for (String item : cookies.split(";")) {
            int equal = item.indexOf('=');
            if (equal > 0 && name.equals(item.substring(0, equal).trim())) return item.substring(equal + 1).trim();
        }
        return null;
    }

    private static void json(OutputStream out, int code, JSONObject json) throws IOException {
        respond(out, code, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8), null);
    }

    private static void respond(OutputStream out, int code, String type, byte[] body, String setCookie) throws IOException {
        String head = "HTTP/1.1 " + code + (code == 200 ? " OK" : " Error") + "\r\n"
                + "Content-Type: " + type + "\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Cache-Control: no-store\r\n"
                + (setCookie == null ? "" : "Set-Cookie: " + setCookie + "\r\n")
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /** Reads byte by byte up to the blank line, so no body byte is consumed with the head. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // last holds the latest four bytes; the head ends when they are \r\n\r\n.
        int last = 0;
        int next;
        while (last != 0x0d0a0d0a && out.size() < MAX_HEAD && (next = in.read()) >= 0) {
            out.write(next);
            last = (last << 8) | next;
        }
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }
}

/*
 * Resolves Phoenix live channel ids into playable stream addresses through an auth-url endpoint,
 * optionally using a stored login token. Every token entering through setToken, login or
 * checkToken passes normalizeToken first. The stored token is shared volatile state, together with
 * the hdOk flag that live and liveHd update after each token request. live tries the token-backed
 * fhd quality first and falls back to a tokenless hd request on any IOException, while liveHd
 * never falls back. request returns .flv addresses unchanged and re-hosts .m3u8 addresses onto
 * HOST_ILIVE through toIlive, keeping their path and query.
 */
package com.lanronia.tv;

import android.content.Context;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 凤凰秀：
 * 1) GET api.fengshows.cn auth-url → 2) 含 .flv 直接返回 → 否则 .m3u8 转换到 ilive 直播骨干。
 */
final class Phoenix {
    private Phoenix() {}

    private static final String API =
        "https://api.fengshows.cn/hub/live/auth-url?live_qa=%s&live_id=%s&stream_type=flv";
    private static final String CLIENT = "app(fs-web,1000000);";
    private static final String HOST_ILIVE = "http://ilive.fengshows.cn";
    private static final String LOGIN_API = "https://m.fengshows.com/api/v3/mp/user/login";

    /**
     * An empty string means no token; volatile so that live and the label methods see a value
     * written by setToken without locking.
     */
    private static volatile String token = "";
    /**
     * Set true when a token is stored or an fhd request succeeds, and false when one fails inside
     * live; label and hdMenuLabel read it to report a stale token.
     */
    private static volatile boolean hdOk = false;

    static void init(Context c) { setToken(Prefs.phoenixToken(c)); }
    /**
     * hdOk is optimistic here: any token that survives normalization counts as valid until a
     * request fails.
     */
    static void setToken(String t) { token = normalizeToken(t); hdOk = !token.isEmpty(); }
    static String token() { return token; }
    static boolean hasToken() { return !token.isEmpty(); }
    static String label() {
        if (token.isEmpty()) return "标清 480p";
        return hdOk ? "高清 720p" : "标清 480p（Token 失效）";
    }
    static String hdMenuLabel() {
        if (token.isEmpty()) return "高清 720p（需登录）";
        return hdOk ? "高清 720p" : "高清 720p（Token 失效）";
    }

    /**
     * Accepts cookie text, a JSON login response or a bare token and reduces it to the token,
     * returning an empty string when fewer than 20 characters remain.
     */
    static String normalizeToken(String raw) {
        if (raw == null) return "";
        String s = raw.trim();
        if (s.isEmpty()) return "";

        // For cookie text the value runs from after the marker to the next semicolon, e.g. "a=1;
        // App.user.token=abc; b=2" yields "abc".
        int marker = s.indexOf("App.user.token=");
        if (marker >= 0) {
            s = s.substring(marker + "App.user.token=".length());
            int semi = s.indexOf(';');
            if (semi >= 0) s = s.substring(0, semi);
        } else {
            try {
                // Input that is not JSON is expected, so a parse failure leaves s unchanged;
                // data.token takes precedence over a top-level token.
                JSONObject root = new JSONObject(s);
                JSONObject data = root.optJSONObject("data");
                String v = data == null ? "" : data.optString("token", "");
                if (v.isEmpty()) v = root.optString("token", "");
                if (!v.isEmpty()) s = v;
            } catch (Exception ignored) {}
        }

        // Decoding runs only when a percent sign appears, and a malformed escape keeps the
        // undecoded text.
        if (s.indexOf('%') >= 0) {
            try { s = URLDecoder.decode(s, "UTF-8"); } catch (Exception ignored) {}
        }

        s = s.trim();
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            s = s.substring(1, s.length() - 1);
        }
        // Removes all whitespace, including inside the token, so a value broken across lines joins
        // back up.
        s = s.replaceAll("\\s+", "");
        // Anything shorter than 20 characters counts as no token, which also makes setToken clear
        // hdOk.
        return s.length() >= 20 ? s : "";
    }

    /** 返回 [url, hd?, note]：标清可能因 Token 失效而是降级结果。 */
    static Stream live(String liveId) throws IOException {
        // Reads the volatile field once, so the whole call uses one token even if setToken runs in
        // the meantime.
        String t = token;
        if (!t.isEmpty()) {
            try {
                String url = request(liveId, "fhd", t);
                hdOk = true;
                return new Stream(url, true, null);
            } catch (IOException e) {
                hdOk = false;
                // The fallback sends no token; if it also fails, its IOException propagates and
                // hdOk stays false.
                String url = request(liveId, "hd", null);
                return new Stream(url, false, "720p 不可用，已降回 480p（" + e.getMessage() + "）");
            }
        }
        return new Stream(request(liveId, "hd", null), false, null);
    }

    /** 只请求 720p；失败不降级。 */
    static Stream liveHd(String liveId) throws IOException {
        String t = token;
        if (t.isEmpty()) throw new IOException("未登录凤凰秀");
        String url = request(liveId, "fhd", t);
        hdOk = true;
        return new Stream(url, true, null);
    }

    /**
     * Returns the normalized token without storing it, because nothing here calls setToken; the
     * phone is sent with country code 86.
     */
    static String login(String phone, String password) throws IOException {
        String account = normalizePhone(phone);
        if (account.isEmpty()) throw new IOException("请填写手机号");
        if (password == null || password.isEmpty()) throw new IOException("请填写密码");

        String body;
        try {
            body = new JSONObject()
                .put("code", "86")
                .put("keep_alive", true)
                .put("phone", account)
                .put("password", password)
                .toString();
        } catch (Exception e) {
            throw new IOException("登录请求构造失败");
        }

        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("User-Agent", NetUtil.UA);
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json; charset=utf-8");
        headers.put("Referer", "https://m.fengshows.com/");
        Http.Resp r = Http.postJson(LOGIN_API, headers, body);
        if (r.code != 200) throw new IOException("登录接口 HTTP " + r.code);

        try {
            JSONObject root = new JSONObject(r.text());
            JSONObject data = root.optJSONObject("data");
            String token = data == null ? "" : data.optString("token", "");
            if (token.isEmpty()) {
                String msg = root.optString("message", "").trim();
                if (msg.isEmpty()) msg = "登录失败（status=" + root.optString("status") + "）";
                throw new IOException(msg);
            }
            String normalized = normalizeToken(token);
            if (normalized.isEmpty()) throw new IOException("登录成功但未返回有效 Token");
            return normalized;
        } catch (IOException e) {
            // Rethrown unchanged so the server message survives; only parse errors become the
            // generic message below.
            throw e;
        } catch (Exception e) {
            throw new IOException("登录接口返回无法解析");
        }
    }

    static String normalizePhone(String raw) {
        if (raw == null) return "";
        // Keeps digits only, then strips a leading 0086 or 86 only when more than 11 digits
        // remain, e.g. "+86 138-0000-0000" gives 8613800000000 (13 digits) and then 13800000000.
        String p = raw.replaceAll("[^0-9]", "");
        if (p.startsWith("0086") && p.length() > 11) return p.substring(4);
        if (p.startsWith("86") && p.length() > 11) return p.substring(2);
        return p;
    }

    /** 用一次真实直播解析来验证 Token，返回可播放地址。 */
    static String checkToken(String raw) throws IOException {
        // Tests the token against the channel with id fhzw and leaves the stored token and hdOk
        // untouched.
        String t = normalizeToken(raw);
        if (t.isEmpty()) throw new IOException("没有识别到 Token，请复制完整内容");
        Channel ch = Channels.byId("fhzw");
        if (ch == null || ch.liveId == null) throw new IOException("缺少凤凰频道配置");
        return request(ch.liveId, "fhd", t);
    }

    private static String request(String liveId, String quality, String token) throws IOException {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("User-Agent", NetUtil.UA);
        headers.put("Accept", "application/json");
        headers.put("Referer", "https://www.fengshows.com/live");
        headers.put("Origin", "https://www.fengshows.com");
        headers.put("fengshows-client", CLIENT);
        // A tokenless request omits the header entirely rather than sending an empty value.
        if (token != null && !token.isEmpty()) headers.put("token", token);

        Http.Resp r = Http.get(String.format(API, quality, liveId), headers);
        if (r.code != 200) throw new IOException("auth-url HTTP " + r.code);

        String url;
        try {
            JSONObject root = new JSONObject(r.text());
            // org.json's optString turns a numeric 0 into "0", so either JSON form counts as
            // success.
            if (!"0".equals(root.optString("status"))) {
                String msg = root.optString("message", "").trim();
                if (msg.isEmpty()) msg = "status=" + root.optString("status");
                throw new IOException(msg);
            }
            JSONObject data = root.getJSONObject("data");
            url = data.getString("live_url");
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("auth-url 返回无法解析: " + e);
        }

        if (url == null || url.isEmpty()) throw new IOException("auth-url 未返回播放地址");
        // The .flv test runs first, so an address containing both extensions is returned
        // unchanged.
        if (url.contains(".flv")) return url;
        if (url.contains(".m3u8")) return toIlive(url);
        throw new IOException("未知播放地址: " + url);
    }

    private static String toIlive(String url) throws IOException {
        URI u;
        try {
            // URI.create reports syntax errors as IllegalArgumentException, which is wrapped here
            // so callers deal only with IOException.
            u = URI.create(url);
        } catch (IllegalArgumentException e) {
            throw new IOException("auth-url 地址非法: " + url);
        }

        String rawPath = u.getRawPath();
        if (rawPath == null || rawPath.isEmpty()) throw new IOException("auth-url 地址缺少路径");
        String q = u.getRawQuery();
        return HOST_ILIVE + rawPath + (q == null ? "" : "?" + q);
    }

    /**
     * Result of live and liveHd, where note is non-null only when live fell back to the tokenless
     * quality.
     */
    static final class Stream {
        final String url; final boolean hd; final String note;
        Stream(String url, boolean hd, String note) { this.url = url; this.hd = hd; this.note = note; }
    }
}

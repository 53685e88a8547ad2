/*
 * Keeps the bound local server's base address, access token and display name in one private
 * SharedPreferences file. save normalizes the address before storing it, and isBound treats the
 * server as bound only when both the address and the token are non-empty. absolute joins relative
 * paths from the server onto the stored address.
 */
package com.lanronia.tv;

import android.content.Context;
import android.content.SharedPreferences;

/** 当前绑定的本地服务器地址、令牌与名称。 */
public final class ServerPrefs {
    private static final String FILE = "yjtv_server";
    private static final String KEY_BASE = "base";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_NAME = "name";

    /**
     * Static helpers only. Every accessor reads the same file through the application context.
     */
    private ServerPrefs() {}

    private static SharedPreferences sp(Context context) {
        return context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static boolean isBound(Context context) {
        // A save with a null or empty token leaves the server unbound, and so does a clear.
        return !base(context).isEmpty() && !token(context).isEmpty();
    }

    public static String base(Context context) {
        return sp(context).getString(KEY_BASE, "");
    }

    public static String token(Context context) {
        return sp(context).getString(KEY_TOKEN, "");
    }

    public static String name(Context context) {
        String n = sp(context).getString(KEY_NAME, "");
        // A blank stored name falls back to a fixed label, so callers always get displayable text.
        return n == null || n.trim().isEmpty() ? "局域网服务器" : n;
    }

    public static void save(Context context, String base, String token, String name) {
        // apply writes in the background, but reads made afterwards already see the new values.
        sp(context).edit()
                .putString(KEY_BASE, normalizeBase(base))
                .putString(KEY_TOKEN, token == null ? "" : token)
                .putString(KEY_NAME, name == null ? "" : name)
                .apply();
    }

    public static void clear(Context context) {
        sp(context).edit().clear().apply();
    }

    /** 统一为 http://host:port 形式，无尾斜杠、默认补 http://。 */
    public static String normalizeBase(String base) {
        String b = base == null ? "" : base.trim();
        if (b.isEmpty()) return "";
        if (!b.contains("://")) b = "http://" + b;
        while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        return b;
    }

    /** 把服务器返回的相对地址（如 /stream/xxx）补全为可直接播放的绝对地址。 */
    public static String absolute(Context context, String relOrAbs) {
        if (relOrAbs == null || relOrAbs.isEmpty()) return "";
        String b = base(context);
        if (relOrAbs.startsWith("http://") || relOrAbs.startsWith("https://")) return relOrAbs;
        if (!relOrAbs.startsWith("/")) relOrAbs = "/" + relOrAbs;
        return b + relOrAbs;
    }
}

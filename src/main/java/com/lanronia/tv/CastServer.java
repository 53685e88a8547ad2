/*
 * The cast server: serves raw/cast to a phone on the LAN at /t/<token>. POST /api/cast carries
 * {url}, the pasted address, to Listener.onCast on a worker thread, and the JSON it returns is the
 * reply ({ok, message}, plus code on failure); POST /api/exit asks the TV to close the cast page.
 * The HTTP side is PhoneServer's.
 */
package com.lanronia.tv;

import android.content.Context;

import org.json.JSONObject;

/** 手机粘贴网址投屏到电视的局域网小型 HTTP 服务。*/
public final class CastServer extends PhoneServer {
    /** Callbacks run on worker threads; onCast may block while the address is resolved. */
    public interface Listener extends ExitListener {
        /** Returns the reply for the phone, e.g. reply(true, message), or reply(false, message) with a code added. */
        JSONObject onCast(String url);
    }

    private final Listener listener;

    public CastServer(Context context, String token, Listener listener) {
        super(context, token, R.raw.cast, "", listener);
        this.listener = listener;
    }

    @Override
    JSONObject post(String path, JSONObject body) {
        return "/api/cast".equals(path) ? listener.onCast(body.optString("url", "").trim()) : null;
    }
}

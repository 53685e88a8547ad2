/*
 * Serves raw/server_bind to a phone on the LAN at /t/<token> so it can pair the TV with the media
 * server. POST /api/save carries {base, code, name} to Listener.onSave on a worker thread, whose
 * message (null when saved) goes back as {ok, message}; POST /api/exit asks the TV to close the
 * page. The HTTP side is PhoneServer's.
 */
package com.lanronia.tv;

import android.content.Context;

import org.json.JSONObject;

/** 手机填写服务器地址与配对码的局域网小型 HTTP 服务。*/
public final class ServerBindServer extends PhoneServer {
    /** Callbacks run on worker threads; onSave returns null when saved, or the error text. */
    public interface Listener extends ExitListener {
        String onSave(JSONObject body);
    }

    private final Listener listener;

    public ServerBindServer(Context context, String token, Listener listener) {
        super(context, token, R.raw.server_bind, "", listener);
        this.listener = listener;
    }

    @Override
    JSONObject post(String path, JSONObject body) {
        if (!"/api/save".equals(path)) return null;
        String error = listener.onSave(body);
        return error == null ? reply(true, "已绑定，电视正在返回") : reply(false, error);
    }
}

/*
 * Serves raw/lan_config to a phone on the LAN at /t/<token>/<mode>; the page shows the SMB share
 * form (mode "server") or the stream form (mode "stream") by the last path segment. POST /api/test
 * and /api/save hand the form's JSON to the Listener on a worker thread and reply {ok, message}
 * (a null from the listener means it passed); POST /api/exit asks the TV to close the page. The
 * HTTP side is PhoneServer's.
 */
package com.lanronia.tv;

import android.content.Context;

import org.json.JSONObject;

/** 手机添加局域网共享或串流地址的小型 HTTP 服务。*/
public final class LanConfigServer extends PhoneServer {
    /** Callbacks run on worker threads; onTest and onSave return null on success, or the error text. */
    public interface Listener extends ExitListener {
        String onTest(JSONObject item);
        String onSave(JSONObject item);
    }

    private final Listener listener;

    public LanConfigServer(Context context, String token, String mode, Listener listener) {
        super(context, token, R.raw.lan_config, "/" + mode, listener);
        this.listener = listener;
    }

    @Override
    JSONObject post(String path, JSONObject body) {
        String error;
        if ("/api/test".equals(path)) {
            error = listener.onTest(body);
            return error == null ? reply(true, "连接正常，可以保存") : reply(false, error);
        }
        if (!"/api/save".equals(path)) return null;
        error = listener.onSave(body);
        return error == null ? reply(true, "已保存，电视正在返回") : reply(false, error);
    }
}

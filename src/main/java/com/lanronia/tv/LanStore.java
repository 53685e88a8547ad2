/*
 * Keeps the saved SMB shares and stream addresses in one private SharedPreferences file, each list
 * as a JSON array in saving order, together with the last chosen share and stream and the last
 * folder opened on each share. A save with an id already stored replaces that entry in place; a
 * save without one gets a fresh random id, written back onto the object. Saving a share also
 * drops its cached SMB session, so the next use logs in with the stored settings.
 */
package com.lanronia.tv;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 局域网共享与串流配置。 */
public final class LanStore {
    private static final String FILE = "yjtv_lan";
    private static final String KEY_SERVERS = "servers";
    private static final String KEY_STREAMS = "streams";
    private static final String KEY_LAST_SERVER = "last_server";
    private static final String KEY_LAST_STREAM = "last_stream";
    private static final String KEY_PATH_PREFIX = "path_";

    private LanStore() {}

    private static SharedPreferences sp(Context context) {
        return context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static List<LanServer> servers(Context context) {
        List<LanServer> out = new ArrayList<>();
        JSONArray array = array(context, KEY_SERVERS);
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o == null) continue;
            LanServer s = new LanServer();
            s.id = o.optString("id", "");
            s.name = o.optString("name", "");
            s.type = o.optString("type", "smb");
            s.host = o.optString("host", "");
            s.port = o.optInt("port", 445);
            s.share = o.optString("share", "");
            s.basePath = o.optString("basePath", "");
            s.user = o.optString("user", "");
            s.domain = o.optString("domain", "");
            s.password = o.optString("password", "");
            out.add(s);
        }
        return out;
    }

    public static List<LanStream> streams(Context context) {
        List<LanStream> out = new ArrayList<>();
        JSONArray array = array(context, KEY_STREAMS);
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o == null) continue;
            LanStream s = new LanStream();
            s.id = o.optString("id", "");
            s.name = o.optString("name", "");
            s.url = o.optString("url", "");
            s.kind = o.optString("kind", "auto");
            s.text = o.optString("text", "");
            out.add(s);
        }
        return out;
    }

    /** Null for a null or unknown id. */
    public static LanServer server(Context context, String id) {
        if (id == null) return null;
        for (LanServer s : servers(context)) if (id.equals(s.id)) return s;
        return null;
    }

    public static void saveServer(Context context, LanServer server) {
        if (server.id == null || server.id.isEmpty()) server.id = newId();
        try {
            JSONObject o = new JSONObject()
                    .put("id", server.id).put("name", server.name).put("type", server.type)
                    .put("host", server.host).put("port", server.port).put("share", server.share)
                    .put("basePath", server.basePath).put("user", server.user)
                    .put("domain", server.domain).put("password", server.password);
            put(context, KEY_SERVERS, server.id, o);
        } catch (JSONException ignored) {}
        SmbSession.close(server.id);
    }

    public static void saveStream(Context context, LanStream stream) {
        if (stream.id == null || stream.id.isEmpty()) stream.id = newId();
        try {
            JSONObject o = new JSONObject()
                    .put("id", stream.id).put("name", stream.name).put("url", stream.url)
                    .put("kind", stream.kind).put("text", stream.text);
            put(context, KEY_STREAMS, stream.id, o);
        } catch (JSONException ignored) {}
    }

    public static void setLastServerId(Context context, String id) {
        sp(context).edit().putString(KEY_LAST_SERVER, id == null ? "" : id).apply();
    }

    public static void setLastStreamId(Context context, String id) {
        sp(context).edit().putString(KEY_LAST_STREAM, id == null ? "" : id).apply();
    }

    /** "" (the share root) when nothing is stored. */
    public static String lastPath(Context context, String serverId) {
        String p = sp(context).getString(KEY_PATH_PREFIX + serverId, "");
        return p == null ? "" : p;
    }

    public static void setLastPath(Context context, String serverId, String path) {
        sp(context).edit().putString(KEY_PATH_PREFIX + serverId, path == null ? "" : path).apply();
    }

    private static String newId() {
        // Hex only, so the id is a valid URI authority in mediaUri.
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static JSONArray array(Context context, String key) {
        try {
            return new JSONArray(sp(context).getString(key, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /** Replaces the entry with this id where it stands, or appends it. */
    private static void put(Context context, String key, String id, JSONObject item) {
        JSONArray old = array(context, key);
        JSONArray next = new JSONArray();
        boolean replaced = false;
        for (int i = 0; i < old.length(); i++) {
            JSONObject o = old.optJSONObject(i);
            if (o == null) continue;
            if (id.equals(o.optString("id"))) { next.put(item); replaced = true; } else next.put(o);
        }
        if (!replaced) next.put(item);
        sp(context).edit().putString(key, next.toString()).apply();
    }
}

/*
 * Resolves a CCTV channel's live address. resolve asks the live-address endpoint on live.cctv.cn
 * (GET /api/live?livePid=&channel=&defn=, answering JSON {code, msg, data}) and returns the
 * playlist host, its backup host, the pid and cdn the requests are tagged with, and the playlist
 * path; an HTTP error, a non-zero code or a malformed answer throws IOException with the reason.
 * hosts() is the *.ysp.cctv.cn list LiveProxy falls back on.
 */
package com.lanronia.tv;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class CctvLiveResolver {
    private static final String API = "https://live.cctv.cn/api/live";

    private CctvLiveResolver() {}

    static final class Result {
        final String host;
        final String backupHost;
        final String livePid;
        final String cdn;
        /** The playlist's path, without query, e.g. /live/2024078201/fhd/index.m3u8. */
        final String path;

        Result(String host, String backupHost, String livePid, String cdn, String path) {
            this.host = host;
            this.backupHost = backupHost;
            this.livePid = livePid;
            this.cdn = cdn;
            this.path = path;
        }

        /** The playlist path with the pid and cdn query, as asked of every host. */
        String pathQuery() {
            return path + "?pid=" + enc(livePid) + "&cdn=" + enc(cdn);
        }

        /** The playlist's folder, ending in '/', that segment names are joined to. */
        String basePath() {
            return path.substring(0, path.lastIndexOf('/') + 1);
        }
    }

    static Result resolve(String livePid, String channel, String defn) throws IOException {
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", "qqlive");
        headers.put("Referer", "https://live.cctv.cn/");
        Http.Resp r = Http.get(API + "?livePid=" + enc(livePid) + "&channel=" + enc(channel)
                + "&defn=" + enc(defn), headers);
        if (r.code != 200) throw new IOException("直播地址接口 HTTP " + r.code);
        try {
            JSONObject o = new JSONObject(r.text());
            if (o.optInt("code", -1) != 0) {
                throw new IOException("直播地址接口 " + o.optInt("code", -1) + ": " + o.optString("msg"));
            }
            JSONObject d = o.getJSONObject("data");
            return new Result(d.getString("host"), d.optString("backupHost"),
                    d.optString("livePid", livePid), d.optString("cdn"), d.getString("path"));
        } catch (JSONException e) {
            throw new IOException("直播地址接口应答无效: " + e.getMessage());
        }
    }

    static List<String> hosts() {
        return CctvHostList.hosts();
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }
}

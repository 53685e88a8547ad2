/*
 * Wraps the media server's HTTP JSON API for the TV app: pairing, library and series listing, cast
 * notices, subtitles, download management and remote cloud-drive (netdisk) operations. Nearly
 * every public method hands a Task lambda to run(), which runs it on a shared cached thread pool
 * and reports through Callback.ok or Callback.fail. The lambdas build URLs from ServerPrefs.base,
 * send them through the private get/post helpers with the bearer header from headers(), and map
 * the JSON into the plain data classes with opt* defaults. Only pairSync and cover are blocking
 * and return directly, so they must be called off the UI thread.
 */
package com.lanronia.tv;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-only holder; the private constructor below stops instantiation, and all state is the
 * three shared constants.
 */
public final class ServerClient {
    /**
     * Content type for every POST body; post() always sends JSON, even the empty "{}" bodies.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Cached pool: a new thread is started whenever no idle one is free, so concurrent calls are
     * never queued behind each other. Callbacks are invoked on these pool threads, not on the
     * Android main thread.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    /**
     * Shared by get, post and cover. A slow response may block for up to 180 seconds before
     * failing with a timeout, which friendly() turns into the connection-timeout message.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(180, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build();

    private ServerClient() {
    }

    /**
     * Exactly one of ok or fail is called per run() task, on a worker thread; callers that touch
     * views must switch threads themselves.
     */
    public interface Callback<T> {
        void ok(T value);
        void fail(String message);
    }

    /**
     * Mutable result of parseSeries; strings default to empty rather than null, so callers can
     * call methods on them without null checks.
     */
    public static final class Series {
        public String id = "";
        public String title = "";
        public String cover = "";
        public String sourceUrl = "";
        public String groupName = "";
        public long createdAt;
        public long updatedAt;
        public final List<Episode> episodes = new ArrayList<>();

        /**
         * Counts only episodes whose status is exactly "ready" (case-sensitive); any other value,
         * including empty, is not counted.
         */
        public int readyCount() {
            int count = 0;
            for (Episode episode : episodes) {
                if ("ready".equals(episode.status)) count++;
            }
            return count;
        }

        /**
         * Bounds-checked lookup: returns null instead of throwing for a negative or too-large
         * index, e.g. episode(3) on a 3-episode list is null.
         */
        public Episode episode(int index) {
            if (index < 0 || index >= episodes.size()) return null;
            return episodes.get(index);
        }
    }

    /**
     * Episode fields are filled from the server JSON in parseSeries; missing numeric fields become
     * 0 except index, which falls back to the array position.
     */
    public static final class Episode {
        public String id = "";
        public String name = "";
        public int number;
        public int index;
        public String status = "";
        public String kind = "";
        public String playUrl = "";
        public String error = "";
        public double duration;
        public int segments;
        public int done;
        public long bytes;
        public long positionMs;
        public boolean active;
    }

    /**
     * Summary returned by downloads(); maxConcurrent defaults to 10 when the server omits it, the
     * other counts to 0.
     */
    public static final class DownloadOverview {
        public int active;
        public int maxConcurrent;
        public long totalSpeed;
        public final List<DownloadTask> tasks = new ArrayList<>();
    }

    /**
     * One entry of the /api/downloads task list; the can* flags come straight from the server and
     * default to false when absent.
     */
    public static final class DownloadTask {
        public String id = "";
        public String title = "";
        public String kind = "";
        public String engine = "";
        public String status = "";
        public int done;
        public int total;
        public long bytes;
        public long totalBytes;
        public double progress;
        public double duration;
        public String error = "";
        public boolean canPause;
        public boolean canRetry;
        public boolean canDelete;
        public boolean canMove;
        public long speed;
    }

    public static final class Subtitle {
        public String id = "";
        public String language = "";
        public String format = "";
        public String url = "";
    }

    /** 网盘目录项：文件或目录。 */
    public static final class NetdiskFile {
        public String name = "";
        public String path = "";
        public boolean isDir = false;
        public String size = "";
        public String date = "";
    }

    /** 云盘 provider 的能力描述（/api/netdisk/providers）。 */
    public static final class NetdiskProvider {
        public String id = "";
        public String label = "";
        public boolean enabled;
        public boolean installed;
        public boolean loggedIn;
        public boolean available;
        public String note = "";
    }

    /**
     * Parsed from /api/cast/latest; seq defaults to 0 when the server omits it.
     */
    public static final class CastNotice {
        public long seq;
        public String seriesId = "";
        public String episodeId = "";
        public String title = "";
        public String kind = "";
    }

    /**
     * Asynchronous wrapper around pairSync; the token arrives in callback.ok and is not stored
     * here.
     */
    public static void pair(String server, String code, Callback<String> callback) {
        run(callback, () -> pairSync(server, code));
    }

    /**
     * Blocking call. It uses the server address passed in rather than ServerPrefs.base and sends
     * no Authorization header, since post() is given null headers.
     */
    public static String pairSync(String server, String code) throws IOException {
        String base = ServerPrefs.normalizeBase(server);
        // JSONObject.quote escapes the trimmed code, so quotes or backslashes in it cannot break
        // the JSON; a null code is sent as an empty string.
        String body = "{\"code\":" + JSONObject.quote(code == null ? "" : code.trim())
                + ",\"deviceName\":\"Yuejie TV\"}";
        JSONObject root;
        try {
            root = new JSONObject(post(base + "/api/pair", null, body));
        } catch (JSONException exc) {
            throw new IOException("服务器返回格式不正确");
        }
        // A reply without a token, or with an empty one, is treated as failure, so callers never
        // receive an empty token from a successful pair.
        String token = root.optString("token", "");
        if (token.isEmpty()) throw new IOException("服务器没有返回 token");
        return token;
    }

    /**
     * Fetches the whole library array and parses each element with parseSeries.
     */
    public static void library(Context context, Callback<List<Series>> callback) {
        run(callback, () -> {
            JSONArray array = new JSONArray(get(context, "/api/library"));
            List<Series> out = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                // Non-object array elements are skipped, so the result can be shorter than the
                // server array.
                if (item != null) out.add(parseSeries(item));
            }
            return out;
        });
    }

    /** 最近追番：服务器返回的剧集列表。 */
    public static void recent(Context context, Callback<List<Series>> callback) {
        run(callback, () -> {
            JSONArray array = new JSONArray(get(context, "/api/recent"));
            List<Series> out = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) out.add(parseSeries(item));
            }
            return out;
        });
    }

    /**
     * The id is appended to the path as given, without URL encoding, and the single JSON object is
     * parsed into one Series.
     */
    public static void series(Context context, String id, Callback<Series> callback) {
        run(callback, () -> parseSeries(new JSONObject(get(context, "/api/series/" + id))));
    }

    /**
     * Triggers a server-side scan and returns a ready-made status sentence built from the "series"
     * and "episodes" counts, each 0 when missing.
     */
    public static void scan(Context context, Callback<String> callback) {
        run(callback, () -> {
            // post() takes a full URL, so the base is prefixed here, unlike get(), which prefixes
            // it itself.
            String body = post(ServerPrefs.base(context) + "/api/scan", headers(context), "{}");
            JSONObject root = new JSONObject(body);
            return "扫描完成：剧集 " + root.optInt("series", 0)
                    + "，分集 " + root.optInt("episodes", 0);
        });
    }

    /**
     * Fetches the most recent cast request as one JSON object; every field uses an opt default, so
     * a reply of {} still yields a notice with seq 0.
     */
    public static void latestCast(Context context, Callback<CastNotice> callback) {
        run(callback, () -> {
            JSONObject root = new JSONObject(get(context, "/api/cast/latest"));
            CastNotice notice = new CastNotice();
            notice.seq = root.optLong("seq", 0);
            notice.seriesId = root.optString("seriesId", "");
            notice.episodeId = root.optString("episodeId", "");
            notice.title = root.optString("title", "");
            notice.kind = root.optString("kind", "");
            return notice;
        });
    }

    /** 列出服务器的网盘 provider。 */
    public static void netdiskProviders(Context context, Callback<List<NetdiskProvider>> callback) {
        // Each provider object is mapped field by field; all boolean flags default to false when
        // missing.
        run(callback, () -> {
            JSONArray array = new JSONArray(get(context, "/api/netdisk/providers"));
            List<NetdiskProvider> out = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null) continue;
                NetdiskProvider p = new NetdiskProvider();
                p.id = item.optString("id", "");
                p.label = item.optString("label", "");
                p.enabled = item.optBoolean("enabled", false);
                p.installed = item.optBoolean("installed", false);
                p.loggedIn = item.optBoolean("loggedIn", false);
                p.available = item.optBoolean("available", false);
                p.note = item.optString("note", "");
                out.add(p);
            }
            return out;
        });
    }

    /** 追加 ?driver=<id>；driver 为空时省略。 */
    private static String driverQuery(String driver) {
        // Returns the query-string start for the driver, e.g. "?driver=abc", or an empty string
        // for a null or empty driver so callers can always concatenate it.
        return (driver == null || driver.isEmpty()) ? "" : "?driver=" + Uri.encode(driver);
    }

    /**
     * Joins the driver parameter with another query: driver "x" and "path=%2F" give
     * "?driver=x&path=%2F"; a null driver gives "?path=%2F".
     */
    private static String driverQueryAnd(String driver, String query) {
        String prefix = driverQuery(driver);
        return prefix.isEmpty() ? "?" + query : prefix + "&" + query;
    }

    /** 查询某 provider 的登录状态。 */
    public static void netdiskStatus(Context context, String driver, Callback<Boolean> callback) {
        // Resolves to the loggedIn flag of the status reply, false when the field is missing.
        run(callback, () -> {
            JSONObject root = new JSONObject(get(context, "/api/netdisk/status" + driverQuery(driver)));
            return root.optBoolean("loggedIn", false);
        });
    }

    /**
     * Convenience overloads without a driver argument delegate with the built-in default driver
     * name.
     */
    public static void netdiskStatus(Context context, Callback<Boolean> callback) {
        netdiskStatus(context, "baidu", callback);
    }

    /** 列出云盘目录。path 为空则列根目录 /。 */
    public static void netdiskList(Context context, String driver, String path, Callback<List<NetdiskFile>> callback) {
        run(callback, () -> {
            // An empty or null path lists the root, so null becomes "/", which is encoded to
            // "%2F".
            String safePath = (path == null || path.isEmpty()) ? "/" : path;
            String url = "/api/netdisk/list" + driverQueryAnd(driver, "path=" + java.net.URLEncoder.encode(safePath, "UTF-8"));
            JSONObject root = new JSONObject(get(context, url));
            JSONArray items = root.optJSONArray("items");
            List<NetdiskFile> out = new ArrayList<>();
            // A reply without an "items" array yields an empty list rather than a failure.
            if (items == null) return out;
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) continue;
                NetdiskFile f = new NetdiskFile();
                f.name = item.optString("name", "");
                f.path = item.optString("path", "");
                f.isDir = item.optBoolean("isDir", false);
                f.size = item.optString("size", "");
                f.date = item.optString("date", "");
                out.add(f);
            }
            return out;
        });
    }

    public static void netdiskList(Context context, String path, Callback<List<NetdiskFile>> callback) {
        netdiskList(context, "baidu", path, callback);
    }

    /** 让服务器下载某云盘文件。成功返回 jobId。 */
    public static void netdiskDownload(Context context, String driver, String path, Callback<String> callback) {
        run(callback, () -> {
            // Only null is replaced by the default driver here; an empty driver string is sent in
            // the body as is, while driverQuery() omits the query parameter for it.
            String safeDriver = driver == null ? "baidu" : driver;
            String body = "{\"driver\":" + JSONObject.quote(safeDriver)
                    + ",\"path\":" + JSONObject.quote(path == null ? "" : path) + "}";
            // Driver goes both in the body and as a query parameter; the reply's jobId, or "" when
            // missing, is the result.
            String out = post(ServerPrefs.base(context) + "/api/netdisk/download" + driverQuery(driver),
                    headers(context), body);
            JSONObject root = new JSONObject(out);
            return root.optString("jobId", "");
        });
    }

    public static void netdiskDownload(Context context, String path, Callback<String> callback) {
        netdiskDownload(context, "baidu", path, callback);
    }

    /** 批量下载：返回创建的 jobId 列表。 */
    public static void netdiskDownloadBatch(Context context, String driver, List<String> paths, Callback<List<String>> callback) {
        // Builds the body with JSONObject so each path is escaped; null entries become "" and a
        // null list throws inside the task and is reported through fail.
        run(callback, () -> {
            JSONArray pathsArr = new JSONArray();
            for (String p : paths) pathsArr.put(p == null ? "" : p);
            JSONObject body = new JSONObject();
            body.put("driver", driver == null || driver.isEmpty() ? "baidu" : driver);
            body.put("paths", pathsArr);
            String out = post(ServerPrefs.base(context) + "/api/netdisk/download" + driverQuery(driver),
                    headers(context), body.toString());
            JSONObject root = new JSONObject(out);
            List<String> ids = new ArrayList<>();
            // Collects the "id" of each job object; a missing "jobs" array yields an empty list,
            // and jobs without an id contribute "".
            JSONArray jobs = root.optJSONArray("jobs");
            if (jobs != null) {
                for (int i = 0; i < jobs.length(); i++) {
                    JSONObject j = jobs.optJSONObject(i);
                    if (j != null) ids.add(j.optString("id", ""));
                }
            }
            return ids;
        });
    }

    public static void netdiskDownloadBatch(Context context, List<String> paths, Callback<List<String>> callback) {
        netdiskDownloadBatch(context, "baidu", paths, callback);
    }

    /** 向服务器查询一个云盘目录的剧集结构。 */
    public static void netdiskSeries(Context context, String driver, String path, Callback<JSONObject> callback) {
        // Returns the server's raw JSON reply; unlike netdiskList, no fields are mapped here.
        run(callback, () -> {
            JSONObject body = new JSONObject();
            body.put("driver", driver == null || driver.isEmpty() ? "baidu" : driver);
            body.put("path", path == null ? "" : path);
            String out = post(ServerPrefs.base(context) + "/api/netdisk/series" + driverQuery(driver),
                    headers(context), body.toString());
            return new JSONObject(out);
        });
    }

    public static void netdiskSeries(Context context, String path, Callback<JSONObject> callback) {
        netdiskSeries(context, "baidu", path, callback);
    }

    /** 云盘播放：带 play 标记请求下载接口，返回服务器的 JSON。 */
    public static void netdiskPlay(Context context, String driver, String path, Callback<JSONObject> callback) {
        run(callback, () -> {
            JSONObject body = new JSONObject();
            body.put("driver", driver == null || driver.isEmpty() ? "baidu" : driver);
            body.put("path", path == null ? "" : path);
            // Same endpoint as netdiskDownload; the extra "play": true field is what separates a
            // play request from a plain download.
            body.put("play", true);
            String out = post(ServerPrefs.base(context) + "/api/netdisk/download" + driverQuery(driver),
                    headers(context), body.toString());
            return new JSONObject(out);
        });
    }

    public static void netdiskPlay(Context context, String path, Callback<JSONObject> callback) {
        netdiskPlay(context, "baidu", path, callback);
    }

    /** 删除单个云盘文件/目录。 */
    public static void netdiskDelete(Context context, String driver, String path, Callback<Boolean> callback) {
        run(callback, () -> {
            JSONObject body = new JSONObject();
            body.put("driver", driver == null || driver.isEmpty() ? "baidu" : driver);
            body.put("path", path == null ? "" : path);
            String out = post(ServerPrefs.base(context) + "/api/netdisk/delete" + driverQuery(driver),
                    headers(context), body.toString());
            // Success is taken only from the reply's "ok" flag; a 2xx reply without it resolves to
            // false, not a failure.
            return new JSONObject(out).optBoolean("ok", false);
        });
    }

    public static void netdiskDelete(Context context, String path, Callback<Boolean> callback) {
        netdiskDelete(context, "baidu", path, callback);
    }

    /** 批量删除云盘文件/目录，返回删除数量。 */
    public static void netdiskDeleteBatch(Context context, String driver, List<String> paths, Callback<Integer> callback) {
        run(callback, () -> {
            JSONArray arr = new JSONArray();
            for (String p : paths) arr.put(p == null ? "" : p);
            JSONObject body = new JSONObject();
            body.put("driver", driver == null || driver.isEmpty() ? "baidu" : driver);
            body.put("paths", arr);
            String out = post(ServerPrefs.base(context) + "/api/netdisk/delete" + driverQuery(driver),
                    headers(context), body.toString());
            JSONObject root = new JSONObject(out);
            // Unlike the single delete, a false or missing "ok" fails the whole call, using the
            // server's message or a default Chinese message.
            if (!root.optBoolean("ok", false)) {
                throw new IOException(root.optString("message", "删除失败"));
            }
            // When the server omits "deleted", the number of requested paths is reported, e.g. 3
            // paths give 3.
            return root.optInt("deleted", paths.size());
        });
    }

    public static void netdiskDeleteBatch(Context context, List<String> paths, Callback<Integer> callback) {
        netdiskDeleteBatch(context, "baidu", paths, callback);
    }

    /** 拉取所有下载任务状态：返回 jobId → status 映射，错误信息存于 "error:" + jobId。 */
    public static void netdiskJobs(Context context, Callback<Map<String, String>> callback) {
        // Flattens all jobs into one map: a job {"id":"j1","status":"failed","error":"x"} adds
        // "j1"→"failed" and "error:j1"→"x".
        run(callback, () -> {
            JSONArray arr = new JSONArray(get(context, "/api/netdisk/jobs"));
            Map<String, String> map = new HashMap<>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject job = arr.optJSONObject(i);
                if (job == null) continue;
                String id = job.optString("id", "");
                // Jobs with an empty id are dropped. A repeated id overwrites the status, but an
                // earlier "error:" entry stays when the later job has no error.
                if (!id.isEmpty()) {
                    map.put(id, job.optString("status", ""));
                    if (!job.optString("error", "").isEmpty()) map.put("error:" + id, job.optString("error"));
                }
            }
            return map;
        });
    }

    /** 查询云盘单集的剧集信息。 */
    public static void netdiskEpisode(Context context, String driver, String path, Callback<JSONObject> callback) {
        run(callback, () -> {
            // A null path is sent as an empty path parameter, unlike netdiskList, which
            // substitutes "/".
            String q = "path=" + java.net.URLEncoder.encode(path == null ? "" : path, "UTF-8");
            return new JSONObject(get(context, "/api/netdisk/episode" + driverQueryAnd(driver, q)));
        });
    }

    public static void netdiskEpisode(Context context, String path, Callback<JSONObject> callback) {
        netdiskEpisode(context, "baidu", path, callback);
    }

    public static void episodeSubtitles(Context context, String episodeId, Callback<List<Subtitle>> callback) {
        run(callback, () -> {
            // The episode id is URL-encoded into the path; a null id becomes empty, giving
            // "/api/episode//subtitles".
            JSONArray array = new JSONArray(get(context, "/api/episode/" + java.net.URLEncoder.encode(episodeId == null ? "" : episodeId, "UTF-8") + "/subtitles"));
            List<Subtitle> out = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null) continue;
                Subtitle s = new Subtitle();
                s.id = item.optString("id", "");
                // Missing language and format fall back to "und" and "srt" so callers always have
                // a value to show or pick a parser from.
                s.language = item.optString("language", "und");
                s.format = item.optString("format", "srt");
                s.url = item.optString("url", "");
                out.add(s);
            }
            return out;
        });
    }

    public static void downloads(Context context, Callback<DownloadOverview> callback) {
        run(callback, () -> {
            JSONObject root = new JSONObject(get(context, "/api/downloads"));
            DownloadOverview overview = new DownloadOverview();
            overview.active = root.optInt("active", 0);
            // The task list is optional; a reply without "tasks" yields an overview with an empty
            // list.
            overview.maxConcurrent = root.optInt("maxConcurrent", 10);
            overview.totalSpeed = root.optLong("totalSpeed", 0);
            JSONArray tasks = root.optJSONArray("tasks");
            if (tasks != null) {
                for (int i = 0; i < tasks.length(); i++) {
                    JSONObject item = tasks.optJSONObject(i);
                    if (item == null) continue;
                    DownloadTask task = new DownloadTask();
                    task.id = item.optString("id", "");
                    task.title = item.optString("title", "");
                    task.kind = item.optString("kind", "");
                    task.engine = item.optString("engine", "");
                    task.status = item.optString("status", "");
                    task.done = item.optInt("done", 0);
                    task.total = item.optInt("total", 0);
                    task.bytes = item.optLong("bytes", 0);
                    task.totalBytes = item.optLong("totalBytes", 0);
                    task.progress = item.optDouble("progress", 0);
                    task.duration = item.optDouble("duration", 0);
                    task.error = item.optString("error", "");
                    task.canPause = item.optBoolean("canPause", false);
                    task.canRetry = item.optBoolean("canRetry", false);
                    task.canDelete = item.optBoolean("canDelete", false);
                    task.canMove = item.optBoolean("canMove", false);
                    task.speed = item.optLong("speed", 0);
                    overview.tasks.add(task);
                }
            }
            return overview;
        });
    }

    /**
     * The reply body is ignored: any 2xx counts as success and resolves to true, and a non-2xx
     * goes to fail.
     */
    public static void downloadControl(Context context, String taskId, String action, Callback<Boolean> callback) {
        run(callback, () -> {
            // Both segments are URL-encoded; a null action becomes empty, while a null taskId
            // makes encode throw, which run() reports through fail.
            String path = "/api/download/" + java.net.URLEncoder.encode(taskId, "UTF-8") + "/" + java.net.URLEncoder.encode(action == null ? "" : action, "UTF-8");
            post(ServerPrefs.base(context) + path, headers(context), "{}");
            return true;
        });
    }

    /** 删除单集。 */
    public static void deleteEpisode(Context context, String episodeId, Callback<Boolean> callback) {
        // Null is replaced before the lambda captures it, giving a path with an empty id segment
        // instead of an exception.
        String safe = episodeId == null ? "" : episodeId;
        run(callback, () -> {
            String path = "/api/episode/" + java.net.URLEncoder.encode(safe, "UTF-8") + "/delete";
            post(ServerPrefs.base(context) + path, headers(context), "{}");
            return true;
        });
    }

    /** 删除整剧。 */
    public static void deleteSeries(Context context, String seriesId, Callback<Boolean> callback) {
        String safe = seriesId == null ? "" : seriesId;
        run(callback, () -> {
            String path = "/api/series/" + java.net.URLEncoder.encode(safe, "UTF-8") + "/delete";
            post(ServerPrefs.base(context) + path, headers(context), "{}");
            return true;
        });
    }

    /**
     * Fire-and-forget report of the playback position; there is no callback, and a null or empty
     * id sends nothing.
     */
    public static void progress(Context context, String episodeId, double seconds) {
        if (episodeId == null || episodeId.isEmpty()) return;
        // The double is appended with Java's default formatting, e.g. 12.5 gives "seconds":12.5.
        String body = "{\"id\":" + JSONObject.quote(episodeId) + ",\"seconds\":" + seconds + "}";
        // Submitted straight to the pool, bypassing run(), so network or HTTP errors are silently
        // dropped.
        EXECUTOR.execute(() -> {
            try {
                post(ServerPrefs.base(context) + "/api/progress", headers(context), body);
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Builds a fresh map on each call, so callers may change the returned map without affecting
     * later requests.
     */
    public static Map<String, String> headers(Context context) {
        Map<String, String> out = new HashMap<>();
        String token = ServerPrefs.token(context);
        // Without a stored token no Authorization header is sent, and the server's 401 then
        // reaches friendly() as "HTTP 401".
        if (!token.isEmpty()) out.put("Authorization", "Bearer " + token);
        return out;
    }

    /**
     * A null episode resolves as an empty path passed to ServerPrefs.absolute.
     */
    public static String playUrl(Context context, Episode episode) {
        return ServerPrefs.absolute(context, episode == null ? "" : episode.playUrl);
    }

    /**
     * Blocking image fetch that sends the same auth header as API calls; returns null for empty
     * input or a non-2xx reply, but throws IOException on network failure.
     */
    public static byte[] cover(Context context, String pathOrUrl) throws IOException {
        if (pathOrUrl == null || pathOrUrl.isEmpty()) return null;
        String url = ServerPrefs.absolute(context, pathOrUrl);
        Request.Builder builder = new Request.Builder().url(url);
        for (Map.Entry<String, String> header : headers(context).entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        // try-with-resources closes the response, and with it the body, after the bytes have been
        // read.
        try (Response response = CLIENT.newCall(builder.build()).execute()) {
            if (!response.isSuccessful()) return null;
            ResponseBody body = response.body();
            return body == null ? null : body.bytes();
        }
    }

    /**
     * Maps one series JSON object, including its nested episodes, using opt defaults so missing
     * fields never throw.
     */
    private static Series parseSeries(JSONObject root) {
        Series series = new Series();
        series.id = root.optString("id", "");
        series.title = root.optString("title", "");
        series.cover = root.optString("cover", "");
        series.sourceUrl = root.optString("sourceUrl", "");
        series.groupName = root.optString("groupName", "");
        series.createdAt = root.optLong("createdAt", 0);
        series.updatedAt = root.optLong("updatedAt", 0);
        JSONArray episodes = root.optJSONArray("episodes");
        if (episodes != null) {
            for (int i = 0; i < episodes.length(); i++) {
                JSONObject item = episodes.optJSONObject(i);
                if (item == null) continue;
                Episode episode = new Episode();
                episode.id = item.optString("id", "");
                episode.name = item.optString("name", "");
                episode.number = item.optInt("number", 0);
                // The fallback is the array position including skipped entries: if element 1 is
                // not an object, element 2 still gets index 2.
                episode.index = item.optInt("index", i);
                episode.status = item.optString("status", "");
                episode.kind = item.optString("kind", "");
                episode.playUrl = item.optString("playUrl", "");
                episode.error = item.optString("error", "");
                episode.duration = item.optDouble("duration", 0);
                episode.segments = item.optInt("segments", 0);
                episode.done = item.optInt("done", 0);
                episode.bytes = item.optLong("bytes", 0);
                episode.positionMs = item.optLong("positionMs", 0);
                episode.active = item.optBoolean("active", false);
                series.episodes.add(episode);
            }
        }
        return series;
    }

    /**
     * GET relative to ServerPrefs.base with auth headers; any non-2xx status throws "HTTP <code>",
     * which friendly() later interprets.
     */
    private static String get(Context context, String path) throws IOException {
        Request.Builder builder = new Request.Builder().url(ServerPrefs.base(context) + path);
        for (Map.Entry<String, String> header : headers(context).entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        try (Response response = CLIENT.newCall(builder.build()).execute()) {
            if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
            ResponseBody body = response.body();
            // A missing body is returned as "", which makes the callers' JSON parsing throw and
            // the task fail.
            return body == null ? "" : body.string();
        }
    }

    /**
     * POST to a full URL; headers may be null, as in pairSync, and the failure handling matches
     * get().
     */
    private static String post(String url, Map<String, String> headers, String body) throws IOException {
        Request.Builder builder = new Request.Builder()
                .url(url)
                .post(RequestBody.create(JSON, body));
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
        }
        try (Response response = CLIENT.newCall(builder.build()).execute()) {
            if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
            ResponseBody responseBody = response.body();
            return responseBody == null ? "" : responseBody.string();
        }
    }

    /**
     * Unlike Callable, the result type is generic with a throws Exception clause, so lambdas can
     * throw IOException and JSONException directly.
     */
    private interface Task<T> {
        T run() throws Exception;
    }

    /**
     * Every exception from the task is caught and turned into a fail message; a null callback
     * makes the call fire-and-forget.
     */
    private static <T> void run(Callback<T> callback, Task<T> task) {
        EXECUTOR.execute(() -> {
            T value;
            try {
                value = task.run();
            } catch (Exception exc) {
                // fail receives only the text from friendly(), never the exception itself.
                if (callback != null) callback.fail(friendly(exc));
                return;
            }
            // Outside the try, so an exception thrown by callback.ok never reaches fail too.
            if (callback != null) callback.ok(value);
        });
    }

    /**
     * Turns an exception into user-facing text by substring matching on its message, falling back
     * to the class name when the message is empty.
     */
    private static String friendly(Exception exc) {
        String message = exc.getMessage();
        if (message == null || message.trim().isEmpty()) message = exc.getClass().getSimpleName();
        // Matches anywhere in the message, so "HTTP 401" from get/post, as well as any other
        // message containing "401", gives the re-pair hint.
        if (message.contains("401")) return "服务器 token 失效，请在设置里重新绑定";
        // Case-sensitive checks; messages that match none of these patterns are returned
        // unchanged.
        if (message.contains("timeout") || message.contains("timed out")) return "连接服务器超时";
        if (message.contains("Failed to connect") || message.contains("Connection refused")) {
            return "连不上服务器，请检查地址和电视/服务器网络";
        }
        return message;
    }
}

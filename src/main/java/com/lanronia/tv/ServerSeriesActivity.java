/*
 * Shows the episodes of one server-side series, identified by an intent extra, and refreshes them
 * on every return to the screen. load tags each request with a generation number so that stale
 * replies are dropped. buildRows renders exactly one state: loading, error, empty, or one row per
 * episode. Choosing a row starts LanPlaybackActivity with parallel lists covering the whole series
 * plus the credentials used to sync progress. Each episode's menu can delete its server-side file
 * and then reload.
 */
package com.lanronia.tv;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONObject;

/** 一部剧的分集列表。 */
public final class ServerSeriesActivity extends LanListActivity {
    /**
     * Callers must set this extra. If it is missing or empty, the screen shows only an error row.
     */
    public static final String EXTRA_SERIES_ID = "series_id";

    private String seriesId;
    private ServerClient.Series series;
    /**
     * While this is true, buildRows shows only a placeholder row.
     */
    private boolean loading;
    /**
     * Each load captures the incremented value. A callback applies its result only if no newer
     * load has started since, so a slow old reply cannot overwrite a fresher one.
     */
    private int loadGeneration;
    private String error = "";

    @Override
    protected String screenTitle() { return "剧集"; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        seriesId = getIntent().getStringExtra(EXTRA_SERIES_ID);
        setHint("↑↓ 选择 · OK 播放 · 菜单键 操作 · 返回剧集列表");
        load();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 已加载过时回到页面重新读取分集。
        if (series != null) load();
    }

    private void load() {
        // No request is made here. The error row's retry action calls load again, which gives the
        // same error.
        if (seriesId == null || seriesId.isEmpty()) {
            error = "缺少剧集 id";
            reload();
            return;
        }
        int generation = ++loadGeneration;
        loading = true;
        error = "";
        reload();
        ServerClient.series(this, seriesId, new ServerClient.Callback<ServerClient.Series>() {
            @Override public void ok(ServerClient.Series result) {
                runOnUiThread(() -> {
                    // Results are also ignored once the activity is finishing.
                    if (generation != loadGeneration || isFinishing()) return;
                    series = result;
                    loading = false;
                    error = "";
                    reload();
                });
            }
            @Override public void fail(String message) {
                runOnUiThread(() -> {
                    // A failed reload keeps the previous series, so the title stays. The error row
                    // still takes priority over the episode list.
                    if (generation != loadGeneration || isFinishing()) return;
                    loading = false;
                    error = message;
                    reload();
                });
            }
        });
    }

    @Override
    protected void buildRows() {
        setTitle(series == null ? "剧集" : series.title);
        // The checks run in priority order: loading, then error, then empty, then the list.
        if (loading) {
            rows.add(new Row("正在读取分集…", "", null));
            return;
        }
        if (!error.isEmpty()) {
            rows.add(new Row("读取失败", error, this::load));
            return;
        }
        if (series == null || series.episodes.isEmpty()) {
            rows.add(new Row("还没有分集", "服务器下载或扫描后出现", null));
            return;
        }
        for (int i = 0; i < series.episodes.size(); i++) {
            // A copy of the loop index is captured so that each row's action plays its own
            // episode.
            final int index = i;
            ServerClient.Episode ep = series.episodes.get(i);
            Row row = new Row(ep.name, detail(ep), () -> play(index));
            // 单集删除：只删服务器上的本地文件，不删网盘。
            if (ep.id != null && !ep.id.isEmpty()) row.menu("删除本集", () -> confirmDeleteEpisode(ep));
            rows.add(row);
        }
    }

    private void confirmDeleteEpisode(ServerClient.Episode ep) {
        // Success shows a status and reloads the list. Failure only shows a status and leaves the
        // list unchanged.
        new AlertDialog.Builder(this)
                .setTitle("删除本集")
                .setMessage(ep.name + "\n\n只删除服务器上的本地文件，网盘云端不受影响。")
                .setPositiveButton("删除", (d, w) -> ServerClient.deleteEpisode(this, ep.id,
                        new ServerClient.Callback<Boolean>() {
                            @Override public void ok(Boolean value) {
                                runOnUiThread(() -> { setStatus("已删除：" + ep.name); load(); });
                            }
                            @Override public void fail(String message) {
                                runOnUiThread(() -> setStatus("删除失败：" + message));
                            }
                        }))
                .setNegativeButton("取消", null)
                .show();
    }

    private String detail(ServerClient.Episode ep) {
        StringBuilder sb = new StringBuilder();
        // Known statuses map to labels, and any other status is shown raw. For example,
        // downloading with done 3 and segments 10 gives "下载中 3/10".
        if ("ready".equals(ep.status)) sb.append("✓ 已下载");
        else if ("downloading".equals(ep.status)) sb.append("下载中 ").append(ep.done).append('/').append(ep.segments);
        else if ("failed".equals(ep.status)) sb.append("失败");
        else if ("queued".equals(ep.status)) sb.append("排队中");
        else sb.append(ep.status);
        // duration is in seconds and is converted to milliseconds here, while positionMs is
        // already in milliseconds.
        if (ep.duration > 0) sb.append(" · ").append(LanUtil.formatDuration((long) (ep.duration * 1000)));
        if (ep.positionMs > 0) sb.append(" · 看到 ").append(LanUtil.formatDuration(ep.positionMs));
        return sb.toString();
    }

    private void play(int index) {
        // The index is checked again, because a reload may have replaced the list since the row
        // was built.
        if (series == null || index < 0 || index >= series.episodes.size()) return;
        ServerClient.Episode selected = series.episodes.get(index);
        if (selected.playUrl == null || selected.playUrl.isEmpty()) {
            setStatus("这一集还不能播放：" + (selected.error.isEmpty() ? selected.status : selected.error));
            return;
        }
        // All episodes are sent, in list order, so that the index points at the selected one and
        // the player can move between episodes. Unplayable episodes have an empty playUrl, so
        // absolute gives them an empty URI.
        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> uris = new ArrayList<>();
        ArrayList<String> episodeIds = new ArrayList<>();
        for (ServerClient.Episode ep : series.episodes) {
            names.add(ep.name);
            // 补全为可直接访问的绝对地址。
            uris.add(ServerPrefs.absolute(this, ep.playUrl));
            episodeIds.add(ep.id);
        }
        Intent intent = new Intent(this, LanPlaybackActivity.class);
        intent.putExtra(LanPlaybackActivity.EXTRA_TITLE, series.title);
        intent.putExtra(LanPlaybackActivity.EXTRA_KIND, "auto");
        intent.putStringArrayListExtra(LanPlaybackActivity.EXTRA_NAMES, names);
        intent.putStringArrayListExtra(LanPlaybackActivity.EXTRA_URIS, uris);
        intent.putStringArrayListExtra(LanPlaybackActivity.EXTRA_EPISODE_IDS, episodeIds);
        intent.putExtra(LanPlaybackActivity.EXTRA_INDEX, index);
        // 请求头，以及同步播放进度用的服务器地址与令牌。
        intent.putExtra(LanPlaybackActivity.EXTRA_HTTP_HEADERS, headersJson());
        intent.putExtra(LanPlaybackActivity.EXTRA_PROGRESS_BASE, ServerPrefs.base(this));
        intent.putExtra(LanPlaybackActivity.EXTRA_PROGRESS_TOKEN, ServerPrefs.token(this));
        startActivity(intent);
    }

    private String headersJson() {
        try {
            // Any failure to serialize the headers falls back to an empty JSON object, so playback
            // still starts.
            return new JSONObject(ServerClient.headers(this)).toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    @Override
    protected void onInfoKey() {
        // The info key shows the episode count, the downloaded count and the server address.
        if (series == null) { setStatus("没有剧集"); return; }
        setStatus(series.title + "\n" + series.episodes.size() + " 集 · 已下载 "
                + series.readyCount() + " 集\n" + ServerPrefs.base(this));
    }
}

/*
 * Lists one directory of a saved SMB server on a background thread and turns its entries into
 * rows: folders open, media and .m3u8 files play, and .m3u files only show a notice. Results are
 * applied on the UI thread, and only if they belong to the newest request, so a slow earlier
 * listing cannot replace a newer one. Playing builds a playlist of every playable file in the
 * current listing, in listing order, and opens the playback screen at the chosen file. The last
 * path that loaded without error is stored per server and reused when no path is passed in.
 */
package com.lanronia.tv;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 局域网 SMB 文件浏览。按路径进出子目录，确认播放音视频时自动生成播放列表。
 */
public final class LanBrowseActivity extends LanListActivity {
    public static final String EXTRA_SERVER_ID = "server_id";
    public static final String EXTRA_PATH = "path";

    /**
     * One worker thread, so listings run one at a time in the order they were asked for; it is
     * shut down in onDestroy.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private LanServer server;
    private final List<LanFile> files = new ArrayList<>();
    /**
     * An empty path is the share root; back and goUp close the screen from there.
     */
    private String path = "";
    private boolean loading;
    private String error;
    /**
     * Bumped by every loadDir call; a finished listing whose captured value no longer matches is
     * dropped.
     */
    private int loadGeneration;

    @Override
    protected String screenTitle() {
        return "局域网共享";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        server = LanStore.server(this, getIntent().getStringExtra(EXTRA_SERVER_ID));
        // With no server nothing is loaded, and loadDir also returns at once, so the refresh row
        // does nothing.
        if (server == null) {
            setStatus("服务器配置不存在");
            index = 0;
            return;
        }
        String requestedPath = getIntent().getStringExtra(EXTRA_PATH);
        // An explicit path is normalized; without one the stored last path is used, and an empty
        // result falls back to the server's base path.
        path = requestedPath == null
                ? LanStore.lastPath(this, server.id)
                : LanUtil.normalizePath(requestedPath);
        if (path.isEmpty()) {
            path = server.basePath;
        }
        setHint("↑↓ 选择 · OK 进入/播放 · 左/返回 上级 · 菜单 返回服务器");
        loadDir(path);
    }

    @Override
    protected void buildRows() {
        setTitle(server == null ? "局域网共享" : server.displayName()
                + " · " + LanUtil.displayPath(path));
        // While a listing is pending only this placeholder is shown, so rows for the old listing
        // cannot be clicked.
        if (loading) {
            rows.add(new Row("正在读取目录…", "", null));
            return;
        }
        if (error != null) {
            // Retry reloads path, which still holds the last directory that loaded, not the one
            // that failed.
            rows.add(new Row("读取失败", error, () -> loadDir(path)));
            rows.add(new Row("重试", "按 OK 重新读取", () -> loadDir(path)));
            if (!path.isEmpty()) rows.add(new Row("↑ 返回上级", "", this::goUp));
            return;
        }
        if (!path.isEmpty()) {
            rows.add(new Row("↑ 返回上级", "", this::goUp));
        }
        // Counts only files that get a play row, using the same test as play, so the Nth play row
        // maps to the Nth playable file there; after one folder and two media files, the files get
        // 0 and 1.
        int playableIndex = 0;
        for (LanFile file : files) {
            if (file.directory) {
                rows.add(new Row("📁 " + file.name, "", () -> loadDir(file.path)));
            } else if (LanUtil.isMedia(file.name) || "m3u8".equals(LanUtil.extension(file.name))) {
                // Copied before the increment so each row's lambda keeps its own fixed index.
                int indexInPlaylist = playableIndex++;
                String detail = LanUtil.formatSize(file.size);
                if ("m3u8".equals(LanUtil.extension(file.name))) detail += " · HLS";
                rows.add(new Row("▶ " + file.name, detail,
                        () -> play(indexInPlaylist)));
            } else if ("m3u".equals(LanUtil.extension(file.name))) {
                rows.add(new Row("≡ " + file.name, "M3U 列表请用「局域网串流」入口",
                        () -> setStatus("共享目录里的 M3U 列表暂不支持\n请把列表地址加到「局域网串流」")));
            }
        }
        // The message depends on the raw listing, so a folder whose entries are all filtered out
        // gets no message.
        if (files.isEmpty()) {
            rows.add(new Row("这个目录里没有可播放的文件", "", null));
        }
        rows.add(new Row("↻ 刷新目录", "", () -> loadDir(path)));
    }

    private void loadDir(String target) {
        if (server == null) return;
        String normalized = LanUtil.normalizePath(target);
        // Claim a new generation before anything else so any listing already running is treated as
        // stale.
        int generation = ++loadGeneration;
        loading = true;
        error = null;
        // Redraw now so the loading row appears before the network call starts.
        reload();
        executor.execute(() -> {
            try {
                List<LanFile> loaded = SmbSession.get(server).list(normalized);
                runOnUiThread(() -> {
                    if (generation != loadGeneration || isFinishing() || isDestroyed()) return;
                    files.clear();
                    files.addAll(loaded);
                    // path changes only on success, so after a failure the title and Retry still
                    // name the previous directory.
                    path = normalized;
                    loading = false;
                    error = null;
                    // Saved so reopening this server without a path resumes here.
                    LanStore.setLastPath(this, server.id, path);
                    reload();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (generation != loadGeneration || isFinishing() || isDestroyed()) return;
                    loading = false;
                    // The error text replaces the file rows until the next load.
                    error = SmbSession.friendlyError(e);
                    reload();
                });
            }
        });
    }

    /**
     * At the root there is no parent, so going up closes the screen instead.
     */
    private void goUp() {
        if (path.isEmpty()) {
            finish();
        } else {
            loadDir(LanUtil.parent(path));
        }
    }

    /**
     * Walks files again with the row filter, so cursor equals the row index and startIndex ends
     * equal to playableIndex; asking for 1 starts at the second playable file.
     */
    private void play(int playableIndex) {
        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> uris = new ArrayList<>();
        int startIndex = -1;
        int cursor = 0;
        for (LanFile file : files) {
            if (file.directory) continue;
            if (!LanUtil.isMedia(file.name) && !"m3u8".equals(LanUtil.extension(file.name))) {
                continue;
            }
            if (cursor == playableIndex) startIndex = names.size();
            names.add(file.name);
            uris.add(server.mediaUri(file.path));
            cursor++;
        }
        // If the listing no longer has that many playable files, nothing is started.
        if (startIndex < 0) return;
        Intent intent = new Intent(this, LanPlaybackActivity.class);
        intent.putExtra(LanPlaybackActivity.EXTRA_TITLE,
                server.displayName() + " · " + LanUtil.displayPath(path));
        intent.putStringArrayListExtra(LanPlaybackActivity.EXTRA_NAMES, names);
        intent.putStringArrayListExtra(LanPlaybackActivity.EXTRA_URIS, uris);
        intent.putExtra(LanPlaybackActivity.EXTRA_INDEX, startIndex);
        intent.putExtra(LanPlaybackActivity.EXTRA_SERVER_ID, server.id);
        startActivity(intent);
    }

    @Override
    protected void onBackKey() {
        // Also guards against a null path; otherwise the same as goUp.
        if (path == null || path.isEmpty()) {
            finish();
        } else {
            goUp();
        }
    }

    @Override
    protected void onMenuKey() {
        finish();
    }

    @Override
    protected void onInfoKey() {
        if (server == null) {
            setStatus("没有服务器");
            return;
        }
        setStatus("服务器：" + server.displayName()
                + "\n共享：" + server.share
                + "\n当前：" + LanUtil.displayPath(path)
                + "\n文件：" + files.size() + (loading ? "\n正在读取…" : ""));
    }

    @Override
    protected void onDestroy() {
        // Interrupts a running listing; its callback would be dropped anyway by the isDestroyed
        // check.
        executor.shutdownNow();
        super.onDestroy();
    }
}

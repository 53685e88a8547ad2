/*
 * The launcher and hub. It plays the last channel at the last quality on one ExoPlayer drawn on
 * the surface view (CCTV through LiveProxy's loopback playlist, Phoenix through Phoenix.live), and
 * opens every other screen from a two-level menu: level-1 categories on the left, their entries
 * on the right, rebuilt each time a category is shown so labels follow the current state. Remote
 * keys drive everything: OK or MENU opens the menu, up/down switch channel, BACK closes whatever
 * is open. Network work runs on one worker thread; a play sequence number drops results of a
 * channel that was switched away from meanwhile.
 */
package com.lanronia.tv;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

/** 主界面：直播播放与二级菜单。 */
public final class MainActivity extends Activity {
    private static final String UA = "qqlive";
    private static final String REFERER = "https://live.cctv.cn/";
    /** Files in the cache left untouched for a day are swept at start. */
    private static final long STALE_CACHE_MS = 24L * 3600_000L;

    /** A menu entry: its label and what OK runs. */
    static final class Entry {
        final String label;
        final Runnable action;
        Entry(String label, Runnable action) { this.label = label; this.action = action; }
    }

    /** A level-1 category whose entries are built each time it is shown. */
    private static final class Category {
        interface Entries { List<Entry> build(); }
        final String title;
        final Entries entries;
        Category(String title, Entries entries) { this.title = title; this.entries = entries; }
    }

    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final OkHttpClient http = new OkHttpClient();
    private final List<Category> categories = new ArrayList<>();

    private SurfaceView surface;
    private TextView infoBar, centerMsg, stats, recBadge, level2Title, menuHint;
    private TextView overlayTitle, overlayText, overlayHint;
    private LinearLayout errorActions, menuPanel, level1List, level2List, overlay, castPicker, castSourceRow;
    private ScrollView level1Scroll, level2Scroll, overlayScroll, castEpisodeScroll;
    private ImageView castQr;
    private GridLayout castEpisodeGrid;

    private ExoPlayer player;
    private Channel current;
    private String quality;
    /** Raised on every play; async results for an older value are dropped. */
    private int playSeq;

    private List<Entry> entries = Collections.emptyList();
    private int categoryIndex, entryIndex, errorIndex;
    private boolean inLevel2;
    private final List<Entry> errorEntries = new ArrayList<>();
    /** Runs when BACK closes the overlay or the QR / cast picker. */
    private Runnable onOverlayClosed, onPickerClosed;
    /** Serves the Phoenix login page while its QR code shows; null otherwise. */
    private PhoenixTokenServer phoenixServer;
    /** UpdateManager's lines go to the overlay, reopened when the update dialog has closed it. */
    private final UpdateManager.Log updateLog = line -> {
        if (overlay.getVisibility() != View.VISIBLE) showOverlay("更新", "", null, null);
        appendOverlay(line);
    };
    /** What the player is playing, for telemetry: "live" or "cast". */
    private String playMode = "live";
    /** Feeds telemetry and the stats view once a second. */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            TelemetryRecorder.onUiTick();
            TelemetryRecorder.updatePlayer(snapshot());
            if (stats.getVisibility() == View.VISIBLE) stats.setText(statsText());
            ui.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
        surface = findViewById(R.id.surface);
        infoBar = findViewById(R.id.infoBar);
        centerMsg = findViewById(R.id.centerMsg);
        errorActions = findViewById(R.id.errorActions);
        stats = findViewById(R.id.stats);
        recBadge = findViewById(R.id.recBadge);
        menuPanel = findViewById(R.id.menuPanel);
        level1Scroll = findViewById(R.id.level1Scroll);
        level1List = findViewById(R.id.level1List);
        level2Title = findViewById(R.id.level2Title);
        level2Scroll = findViewById(R.id.level2Scroll);
        level2List = findViewById(R.id.level2List);
        menuHint = findViewById(R.id.menuHint);
        overlay = findViewById(R.id.overlay);
        overlayTitle = findViewById(R.id.overlayTitle);
        overlayScroll = findViewById(R.id.overlayScroll);
        overlayText = findViewById(R.id.overlayText);
        overlayHint = findViewById(R.id.overlayHint);
        castPicker = findViewById(R.id.castPicker);
        castQr = findViewById(R.id.castQr);
        castSourceRow = findViewById(R.id.castSourceRow);
        castEpisodeScroll = findViewById(R.id.castEpisodeScroll);
        castEpisodeGrid = findViewById(R.id.castEpisodeGrid);
        menuHint.setText("上下选择 · 确定/右键进入 · 左键返回 · 返回键关闭");

        buildCategories();
        Phoenix.init(this);
        Storage.cleanStaleCache(this, STALE_CACHE_MS);
        UpdateManager.PendingUpdate pending = UpdateManager.findPendingUpdate(this);
        if (pending != null && Prefs.startupInstallUpdate(this)) UpdateManager.installPending(this, pending.apk, updateLog);

        player = new ExoPlayer.Builder(this).build();
        player.setVideoSurfaceView(surface);
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                if (playbackState == Player.STATE_BUFFERING) centerMsg.setText("缓冲中…");
                else if (playbackState == Player.STATE_READY) showCenter("");
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                showError("播放失败：" + error.getMessage()
                        + (error.getCause() == null ? "" : "\n" + error.getCause().getMessage()));
            }
        });
        play(Prefs.channel(this), Prefs.quality(this));
        ui.post(tick);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UpdateManager.retryPending(this, updateLog);
    }

    /** Another screen (a LAN or server player, short videos) covers this one: stop the live player. */
    @Override
    protected void onStop() {
        super.onStop();
        playSeq++;
        player.stop();
    }

    /** Back in front: play again what was playing. */
    @Override
    protected void onRestart() {
        super.onRestart();
        if ("cast".equals(playMode) && castSource != null) playCast(castSource);
        else play(current, quality);
    }

    @Override
    protected void onDestroy() {
        playSeq++;
        stopPhoenixServer();
        ui.removeCallbacks(tick);
        worker.shutdownNow();
        if (player != null) player.release();
        LiveProxy.stop();
        stopCastServer();
        super.onDestroy();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        SystemMemoryProbe.onTrimMemory(level);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        SystemMemoryProbe.onLowMemory();
    }

    /** Hides the overlay and the menu so UpdateManager's dialog has the screen. */
    void closeOverlayForDialog() {
        overlay.setVisibility(View.GONE);
        menuPanel.setVisibility(View.GONE);
    }

    // ---------- playback ----------

    /** Plays a channel at a quality, remembers both, and shows them in the info bar. */
    void play(Channel channel, String defn) {
        final int seq = ++playSeq;
        current = channel;
        quality = Quality.normalize(defn);
        Prefs.setChannel(this, channel);
        Prefs.setQuality(this, quality);
        Prefs.remember(this, channel, quality);
        playMode = "live";
        hideError();
        player.stop();
        updateInfoBar();
        showCenter("正在连接 " + channel.name + "…");
        worker.execute(() -> {
            try {
                MediaSource source;
                String note = null;
                if (channel.category == Channel.Category.PHOENIX) {
                    Phoenix.Stream s = channel.isPhoenixHd() ? Phoenix.liveHd(channel.liveId) : Phoenix.live(channel.liveId);
                    note = s.note;
                    source = sourceFor(s.url, new OkHttpDataSource.Factory(http));
                } else {
                    String url = LiveProxy.start(quality, channel.pid, channel.channel, line -> ui.post(() -> {
                        // LiveProxy keeps this log for its later resolves too (speed test, diagnosis): not over a playing picture.
                        if (seq == playSeq && player.getPlaybackState() != Player.STATE_READY) showCenter(line);
                    }));
                    OkHttpDataSource.Factory okhttp = new OkHttpDataSource.Factory(http).setUserAgent(UA)
                            .setDefaultRequestProperties(Collections.singletonMap("Referer", REFERER));
                    source = new HlsMediaSource.Factory(new RetryDataSource.Factory(okhttp, 3))
                            .createMediaSource(MediaItem.fromUri(url));
                }
                final String shownNote = note;
                ui.post(() -> {
                    if (seq != playSeq) return;
                    updateInfoBar();
                    player.setMediaSource(source);
                    player.prepare();
                    player.play();
                    // After prepare, whose buffering message would otherwise replace it at once.
                    if (shownNote != null) showCenter(shownNote);
                });
            } catch (Exception e) {
                ui.post(() -> { if (seq == playSeq) showError(e.getMessage()); });
            }
        });
    }

    /** An .flv address plays as a progressive source, anything else as HLS. */
    private static MediaSource sourceFor(String url, DataSource.Factory factory) {
        MediaItem item = MediaItem.fromUri(url);
        if (url.toLowerCase().contains(".flv")) return new ProgressiveMediaSource.Factory(factory).createMediaSource(item);
        return new HlsMediaSource.Factory(factory).createMediaSource(item);
    }

    private void updateInfoBar() {
        String q = current.category == Channel.Category.PHOENIX
                ? (current.isPhoenixHd() ? Phoenix.hdMenuLabel() : Phoenix.label())
                : Quality.label(quality);
        infoBar.setText(current.name + " · " + q);
    }

    private void showCenter(String text) {
        centerMsg.setText(text);
        centerMsg.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** Shows the failure and offers retry and, when there is one, the next lower quality. */
    private void showError(String message) {
        showCenter(message == null ? "播放失败" : message);
        errorEntries.clear();
        final Channel channel = current;
        final CastSource cast = "cast".equals(playMode) ? castSource : null;
        errorEntries.add(new Entry("重试", () -> { if (cast != null) playCast(cast); else play(channel, quality); }));
        String[] chain = Quality.fallbackChain(quality);
        if (cast == null && channel.category == Channel.Category.CCTV && chain.length > 1) {
            final String lower = chain[1];
            errorEntries.add(new Entry("降到" + Quality.shortLabel(lower), () -> play(channel, lower)));
        }
        errorIndex = 0;
        errorActions.removeAllViews();
        for (int i = 0; i < errorEntries.size(); i++) errorActions.addView(row(errorEntries.get(i), errorActions));
        errorActions.setVisibility(View.VISIBLE);
        renderSelection(errorActions, errorIndex);
    }

    private void hideError() {
        errorEntries.clear();
        errorActions.removeAllViews();
        errorActions.setVisibility(View.GONE);
    }

    /** Next or previous channel in list order; HD variants are only reached from the menu. */
    private void switchChannel(int delta) {
        List<Channel> list = new ArrayList<>();
        for (Channel c : Channels.ALL) if (!c.isPhoenixHd()) list.add(c);
        int i = Math.max(0, list.indexOf(Prefs.channel(this)));
        play(list.get(((i + delta) % list.size() + list.size()) % list.size()), quality);
    }

    // ---------- player figures ----------

    private TelemetryRecorder.PlayerSnapshot snapshot() {
        TelemetryRecorder.PlayerSnapshot s = new TelemetryRecorder.PlayerSnapshot();
        s.mode = playMode;
        s.title = current == null ? "-" : current.name;
        s.state = player.getPlaybackState();
        s.playing = player.isPlaying();
        s.positionMs = player.getCurrentPosition();
        s.durationMs = player.getDuration();
        s.bufferedMs = player.getTotalBufferedDuration();
        s.mediaItemIndex = player.getCurrentMediaItemIndex();
        s.mediaItemCount = player.getMediaItemCount();
        Format f = player.getVideoFormat();
        if (f != null) {
            s.bitrateBps = Math.max(0, f.bitrate);
            s.width = f.width;
            s.height = f.height;
            s.decoder = f.sampleMimeType == null ? "-" : f.sampleMimeType;
        }
        if ("cast".equals(playMode)) {
            s.title = castSource.displayTitle();
            s.kind = castSource.kind;
            s.host = String.valueOf(Uri.parse(castSource.url).getHost());
            s.bandwidthBps = CastHttp.segmentBps();
        }
        return s;
    }

    private String statsText() {
        TelemetryRecorder.PlayerSnapshot s = snapshot();
        return String.format(Locale.US, "%s · 状态 %d%s\n位置 %.1fs · 缓冲 %.1fs\n%dx%d · %d kbps",
                s.mode, s.state, s.playing ? " 播放中" : "", s.positionMs / 1000.0, s.bufferedMs / 1000.0,
                s.width, s.height, s.bitrateBps / 1000)
                + ("cast".equals(s.mode) ? String.format(Locale.US, "\n%s · 切片 %d kbps", s.kind, s.bandwidthBps / 1000) : "");
    }

    // ---------- tools ----------

    private List<Entry> toolEntries() {
        List<Entry> out = new ArrayList<>();
        final Channel cctv = current.category == Channel.Category.CCTV ? current : Channels.first(Channel.Category.CCTV);
        out.add(new Entry("网络测速", () -> runInOverlay("网络测速", log -> SpeedTest.run(quality, cctv.pid, cctv.channel, log))));
        out.add(new Entry("直播诊断", () -> runInOverlay("直播诊断", log -> LiveProxy.diagnose(quality, cctv.pid, cctv.channel))));
        out.add(new Entry("查看日志", () -> showOverlay("日志", LogStore.dump(), null, null)));
        out.add(new Entry("清空日志", LogStore::clear));
        boolean rec = Recorder.isRecording();
        out.add(new Entry(rec ? "停止录制" : "开始录制", () -> {
            if (Recorder.isRecording()) {
                TelemetryRecorder.stop();
                Recorder.stop();
            } else {
                Recorder.start();
                TelemetryRecorder.start(this, Prefs.detailedSampling(this));
            }
            recBadge.setVisibility(Recorder.isRecording() ? View.VISIBLE : View.GONE);
        }));
        out.add(new Entry("查看录制", () -> showOverlay("录制内容", Recorder.dump(), null, null)));
        out.add(new Entry("详细采样：" + (Prefs.detailedSampling(this) ? "开" : "关"),
                () -> Prefs.setDetailedSampling(this, !Prefs.detailedSampling(this))));
        out.add(new Entry("播放统计：" + (stats.getVisibility() == View.VISIBLE ? "开" : "关"), () -> {
            stats.setVisibility(stats.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            stats.setText(statsText());
        }));
        addPerfEntries(out);
        out.add(new Entry("清理缓存（" + Storage.fmt(Storage.cacheBytes(this)) + "，安装包 " + Storage.fmt(Storage.apkBytes(this)) + "）", () -> {
            Storage.CleanResult r = Storage.cleanCache(this);
            showCenter("已清理 " + Storage.fmt(r.freedBytes) + " / " + r.deletedFiles + " 个文件");
        }));
        addUpdateEntries(out);
        return out;
    }

    /** A long task whose log lines and final text show in the overlay. */
    private interface OverlayTask { String run(LiveProxy.Log log) throws Exception; }

    private void runInOverlay(String title, OverlayTask task) {
        showOverlay(title, "", "返回键关闭", null);
        new Thread(() -> {
            String text;
            try {
                text = task.run(line -> ui.post(() -> appendOverlay(line)));
            } catch (Exception e) {
                text = "失败：" + e.getMessage();
            }
            final String end = text;
            ui.post(() -> appendOverlay(end));
        }, "tool").start();
    }

    // ---------- performance test and short videos ----------

    private static final int REQ_SHORT_VIDEO = 1;

    private void addPerfEntries(List<Entry> out) {
        out.add(new Entry("短视频性能体检", this::runPerfTest));
    }

    /**
     * Runs PerfTest on the surface with the live player detached from it. Its lines show in the
     * overlay and the report is kept for DiagUploader; BACK cancels it and brings the player back.
     */
    private void runPerfTest() {
        playSeq++;
        player.stop();
        player.clearVideoSurfaceView(surface);
        final PerfTest[] test = new PerfTest[1];
        showOverlay("短视频性能体检", "", "返回键取消/关闭", () -> {
            test[0].cancel();
            player.setVideoSurfaceView(surface);
            play(current, quality);
        });
        test[0] = new PerfTest(this, surface, new PerfTest.Listener() {
            @Override public void onProgress(String text) { appendOverlay(text); }
            @Override public void onComplete(JSONObject report) {
                PerfReportStore.save(MainActivity.this, report.toString());
                appendOverlay(PerfTest.summary(report));
            }
            @Override public void onError(String error) { appendOverlay(error); }
        });
        test[0].start();
    }

    // ---------- media server ----------

    private static final int REQ_SERVER_BIND = 2;

    /** The bound media server's home; unbound, the pairing page first, then home once paired. */
    private void openServer() {
        if (ServerPrefs.isBound(this)) startActivity(new Intent(this, ServerHomeActivity.class));
        else startActivityForResult(new Intent(this, ServerBindActivity.class), REQ_SERVER_BIND);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_SERVER_BIND && resultCode == RESULT_OK) startActivity(new Intent(this, ServerHomeActivity.class));
        if (requestCode == REQ_LAN_CONFIG && resultCode == RESULT_OK) openMenu();
        if (requestCode != REQ_SHORT_VIDEO || resultCode != RESULT_OK || data == null) return;
        int phase = data.getIntExtra(ShortVideoActivity.EXTRA_PHASE, 0);
        showOverlay("短视频", "视频 " + data.getIntExtra(ShortVideoActivity.EXTRA_ITEMS, 0) + " 条\n"
                + "播放 " + data.getIntExtra(ShortVideoActivity.EXTRA_PLAYED, 0) + " 次\n"
                + "切换 " + data.getIntExtra(ShortVideoActivity.EXTRA_SWITCHES, 0) + " 次\n"
                + "失败 " + data.getIntExtra(ShortVideoActivity.EXTRA_FAILS, 0) + " 次\n"
                + "结束于" + new String[] {"登录", "取列表", "播放", "出错"}[phase], null, null);
    }

    // ---------- LAN shares and streams ----------

    private static final int REQ_LAN_CONFIG = 3;

    /**
     * Saved shares open in the browser. A saved stream plays; an M3U list, fetched on the worker
     * unless it was pasted as text, plays its channels as the player's list. The last two entries
     * add a share or a stream from a phone; a save reopens the menu to show it.
     */
    private List<Entry> lanEntries() {
        List<Entry> out = new ArrayList<>();
        for (LanServer s : LanStore.servers(this)) {
            out.add(new Entry("共享 · " + s.displayName(), () -> startActivity(new Intent(this, LanBrowseActivity.class)
                    .putExtra(LanBrowseActivity.EXTRA_SERVER_ID, s.id))));
        }
        for (LanStream s : LanStore.streams(this)) {
            String name = s.name.isEmpty() ? s.url : s.name;
            out.add(new Entry("串流 · " + name, () -> {
                Intent intent = new Intent(this, LanPlaybackActivity.class).putExtra(LanPlaybackActivity.EXTRA_TITLE, name);
                if (!s.isPlaylist()) {
                    startActivity(intent.putExtra(LanPlaybackActivity.EXTRA_KIND, s.kind)
                            .putStringArrayListExtra(LanPlaybackActivity.EXTRA_NAMES, new ArrayList<>(Collections.singletonList(name)))
                            .putStringArrayListExtra(LanPlaybackActivity.EXTRA_URIS, new ArrayList<>(Collections.singletonList(s.url))));
                    return;
                }
                showCenter("正在读取 " + name + "…");
                worker.execute(() -> {
                    try {
                        String text = s.text.trim().isEmpty() ? LanUtil.fetchText(s.url, null, 8000) : s.text;
                        ArrayList<String> names = new ArrayList<>(), uris = new ArrayList<>();
                        for (LanChannel c : M3uParser.parse(text, s.url)) {
                            names.add(c.name);
                            uris.add(c.url);
                        }
                        ui.post(() -> {
                            showCenter(uris.isEmpty() ? "列表里没有频道：" + name : "");
                            if (!uris.isEmpty()) startActivity(intent.putStringArrayListExtra(LanPlaybackActivity.EXTRA_NAMES, names)
                                    .putStringArrayListExtra(LanPlaybackActivity.EXTRA_URIS, uris));
                        });
                    } catch (Exception e) {
                        ui.post(() -> showCenter("读取列表失败：" + e.getMessage()));
                    }
                });
            }));
        }
        out.add(new Entry("添加共享", () -> startActivityForResult(new Intent(this, LanConfigActivity.class)
                .putExtra(LanConfigActivity.EXTRA_MODE, LanConfigActivity.MODE_SERVER), REQ_LAN_CONFIG)));
        out.add(new Entry("添加串流", () -> startActivityForResult(new Intent(this, LanConfigActivity.class)
                .putExtra(LanConfigActivity.EXTRA_MODE, LanConfigActivity.MODE_STREAM), REQ_LAN_CONFIG)));
        return out;
    }

    // ---------- menu ----------

    private void buildCategories() {
        categories.add(new Category("央视频道", () -> channelEntries(Channel.Category.CCTV)));
        categories.add(new Category("最近观看", () -> {
            List<Entry> out = new ArrayList<>();
            for (Prefs.RecentItem r : Prefs.recent(this)) {
                out.add(new Entry(r.channel.name + " · " + Quality.shortLabel(r.quality), () -> play(r.channel, r.quality)));
            }
            if (out.isEmpty()) out.add(new Entry("（暂无）", null));
            return out;
        }));
        categories.add(new Category("清晰度", () -> {
            List<Entry> out = new ArrayList<>();
            for (String d : Quality.DEFNS) {
                out.add(new Entry((d.equals(quality) ? "● " : "") + Quality.label(d), () -> play(current, d)));
            }
            return out;
        }));
        categories.add(new Category("凤凰卫视", () -> {
            List<Entry> out = channelEntries(Channel.Category.PHOENIX);
            out.add(new Entry(Phoenix.hasToken() ? "凤凰秀登录（已登录，手机扫码更换）" : "凤凰秀登录（手机扫码）", this::phoenixLogin));
            return out;
        }));
        categories.add(new Category("投屏", this::castEntries));
        categories.add(new Category("媒体服务器", () -> Collections.singletonList(new Entry(
                ServerPrefs.isBound(this) ? ServerPrefs.name(this) : "绑定局域网媒体服务器", this::openServer))));
        categories.add(new Category("局域网", this::lanEntries));
        categories.add(new Category("短视频", () -> Collections.singletonList(new Entry("刷短视频",
                () -> startActivityForResult(new Intent(this, ShortVideoActivity.class), REQ_SHORT_VIDEO)))));
        categories.add(new Category("工具", this::toolEntries));
    }

    /** Update check (its label follows the download/install state) and the start-up install switch. */
    private void addUpdateEntries(List<Entry> out) {
        String state = UpdateManager.isInstallInProgress() ? "（安装中）"
                : UpdateManager.isUpdating() ? "（下载中）"
                : UpdateManager.pendingFileExists(this) ? "（已下载待安装）" : "";
        out.add(new Entry("检查更新" + state, () -> {
            showOverlay("检查更新", "", null, null);
            UpdateManager.check(this, updateLog);
        }));
        out.add(new Entry("启动时安装已下载的更新：" + (Prefs.startupInstallUpdate(this) ? "开" : "关"),
                () -> Prefs.setStartupInstallUpdate(this, !Prefs.startupInstallUpdate(this))));
    }

    private List<Entry> channelEntries(Channel.Category category) {
        List<Entry> out = new ArrayList<>();
        for (Channel c : Channels.ALL) {
            if (c.category != category) continue;
            String label = c.isPhoenixHd() ? c.name + " · " + Phoenix.hdMenuLabel() : c.name;
            out.add(new Entry((c == current ? "● " : "") + label, () -> play(c, quality)));
        }
        return out;
    }

    /**
     * Starts PhoenixTokenServer and shows the QR code of its page. A token from the phone is
     * checked against the auth-url, stored, and the current Phoenix channel replays with it;
     * closing the QR (BACK or the page's exit) stops the server.
     */
    private void phoenixLogin() {
        String secret = CastNet.randomToken();
        String ip = CastNet.localIpv4(this);
        if (ip == null || ip.isEmpty()) {
            showOverlay("凤凰秀登录", "电视还没有连接到局域网\n请先连接 Wi-Fi / 有线网络，再重新打开", null, null);
            return;
        }
        stopPhoenixServer();
        phoenixServer = new PhoenixTokenServer(this, secret, new PhoenixTokenServer.Listener() {
            @Override
            public String onToken(String token) {
                try {
                    Phoenix.checkToken(token);
                } catch (IOException e) {
                    return "Token 不可用：" + e.getMessage();
                }
                Prefs.setPhoenixToken(MainActivity.this, Phoenix.normalizeToken(token));
                Phoenix.setToken(token);
                ui.post(() -> { if (current.category == Channel.Category.PHOENIX) play(current, quality); });
                return null;
            }

            @Override
            public void onClear() {
                Prefs.setPhoenixToken(MainActivity.this, "");
                Phoenix.setToken("");
            }

            @Override
            public void onExitRequested() {
                ui.post(MainActivity.this::closePicker);
            }
        });
        try {
            int port = phoenixServer.start();
            showQr("http://" + ip + ":" + port + "/t/" + secret,
                    "手机扫码登录凤凰秀：粘贴 Token，或填写手机号和密码", this::stopPhoenixServer);
        } catch (IOException e) {
            stopPhoenixServer();
            showOverlay("凤凰秀登录", "无法启动手机登录页\n" + e.getMessage(), null, null);
        }
    }

    private void stopPhoenixServer() {
        if (phoenixServer != null) phoenixServer.stop();
        phoenixServer = null;
    }

    private void openMenu() {
        hideError();
        menuPanel.setVisibility(View.VISIBLE);
        inLevel2 = false;
        showCategory(categoryIndex);
    }

    private void closeMenu() {
        menuPanel.setVisibility(View.GONE);
    }

    private void showCategory(int index) {
        categoryIndex = index;
        level1List.removeAllViews();
        for (int i = 0; i < categories.size(); i++) {
            final int c = i;
            level1List.addView(row(new Entry(categories.get(i).title, () -> { inLevel2 = false; showCategory(c); }), level1List));
        }
        level2Title.setText(categories.get(index).title);
        entries = categories.get(index).entries.build();
        entryIndex = Math.min(entryIndex, Math.max(0, entries.size() - 1));
        level2List.removeAllViews();
        for (int i = 0; i < entries.size(); i++) level2List.addView(row(entries.get(i), level2List));
        renderMenu();
    }

    private void renderMenu() {
        renderSelection(level1List, categoryIndex);
        renderSelection(level2List, inLevel2 ? entryIndex : -1);
        scrollTo(level1Scroll, level1List, categoryIndex);
        if (inLevel2) scrollTo(level2Scroll, level2List, entryIndex);
    }

    private void runEntry(Entry e) {
        if (e.action == null) return;
        closeMenu();
        e.action.run();
    }

    /** A menu-style row; a touch selects and runs it. */
    private TextView row(Entry e, LinearLayout parent) {
        TextView t = new TextView(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                parent == errorActions ? LinearLayout.LayoutParams.WRAP_CONTENT : LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dp(4), dp(4), dp(4), dp(4));
        t.setLayoutParams(lp);
        t.setText(e.label);
        t.setTextSize(20);
        t.setTextColor(getResources().getColorStateList(R.color.menu_row_text, getTheme()));
        t.setBackgroundResource(R.drawable.menu_row_bg);
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setPadding(dp(16), dp(10), dp(16), dp(10));
        t.setOnClickListener(v -> {
            if (parent == errorActions) { hideError(); if (e.action != null) e.action.run(); }
            else if (parent == level2List) runEntry(e);
            else if (e.action != null) e.action.run();
        });
        return t;
    }

    private static void renderSelection(LinearLayout list, int selected) {
        for (int i = 0; i < list.getChildCount(); i++) list.getChildAt(i).setSelected(i == selected);
    }

    private static void scrollTo(ScrollView scroll, LinearLayout list, int index) {
        if (index < 0 || index >= list.getChildCount()) return;
        View child = list.getChildAt(index);
        scroll.post(() -> scroll.smoothScrollTo(0, Math.max(0, child.getTop() - scroll.getHeight() / 2)));
    }

    // ---------- overlay and QR ----------

    /** Full-screen text panel; BACK closes it and runs onClosed. */
    void showOverlay(String title, String text, String hint, Runnable onClosed) {
        closeMenu();
        overlayTitle.setText(title);
        overlayText.setText(text);
        overlayHint.setText(hint == null ? "返回键关闭" : hint);
        onOverlayClosed = onClosed;
        overlay.setVisibility(View.VISIBLE);
        overlayScroll.scrollTo(0, 0);
    }

    void appendOverlay(String line) {
        overlayText.append(overlayText.length() == 0 ? line : "\n" + line);
        overlayScroll.post(() -> overlayScroll.fullScroll(View.FOCUS_DOWN));
    }

    private void closeOverlay() {
        overlay.setVisibility(View.GONE);
        Runnable r = onOverlayClosed;
        onOverlayClosed = null;
        if (r != null) r.run();
    }

    /** Shows a QR code of url with a hint in the cast picker; BACK closes it and runs onClosed. */
    void showQr(String url, String hint, Runnable onClosed) {
        closeMenu();
        castSourceRow.removeAllViews();
        castEpisodeGrid.removeAllViews();
        castEpisodeScroll.setVisibility(View.GONE);
        castQr.setImageBitmap(QrBitmap.encode(url, dp(300)));
        castQr.setVisibility(View.VISIBLE);
        TextView t = new TextView(this);
        t.setText(hint + "\n" + url + "\n返回键关闭");
        t.setTextColor(0xFFE6EEF8);
        t.setTextSize(18);
        t.setGravity(Gravity.CENTER);
        castSourceRow.addView(t);
        onPickerClosed = onClosed;
        castPicker.setVisibility(View.VISIBLE);
    }

    void closePicker() {
        castPicker.setVisibility(View.GONE);
        castQr.setVisibility(View.GONE);
        Runnable r = onPickerClosed;
        onPickerClosed = null;
        if (r != null) r.run();
    }

    // ---------- cast ----------

    /** The phone page's server, running while its QR code or the cast picker it led to is open. */
    private CastServer castServer;
    /** What cast playback plays, with its catalog when it has one. */
    private CastSource castSource;
    /** Picker keys: in the line row or the episode grid; the line shown and the episode selected. */
    private boolean castInGrid;
    private int castLine, castCell;

    private List<Entry> castEntries() {
        List<Entry> out = new ArrayList<>();
        out.add(new Entry("手机扫码投屏", this::openCast));
        if (castSource != null && castSource.catalog != null) {
            out.add(new Entry("选集 · " + castSource.displayTitle(), this::showCastPicker));
        }
        return out;
    }

    /** Starts the cast server on a new token and shows its page's address as a QR code; closing the picker stops it. */
    private void openCast() {
        String ip = CastNet.localIpv4(this);
        if (ip == null) {
            showCenter("没有网络，无法投屏");
            return;
        }
        String token = CastNet.randomToken();
        CastServer server = new CastServer(this, token, new CastServer.Listener() {
            @Override
            public JSONObject onCast(String url) {
                return castFromPhone(url);
            }

            @Override
            public void onExitRequested() {
                ui.post(() -> { if (castServer != null) closePicker(); });
            }
        });
        int port;
        try {
            port = server.start();
        } catch (IOException e) {
            showCenter("投屏服务启动失败：" + e.getMessage());
            return;
        }
        castServer = server;
        showQr("http://" + ip + ":" + port + "/t/" + token, "手机扫码，粘贴网址投屏到电视", this::stopCastServer);
    }

    private void stopCastServer() {
        if (castServer != null) castServer.stop();
        castServer = null;
    }

    /** On the server's worker thread: resolves the pasted address, and on success the TV plays it. */
    private JSONObject castFromPhone(String url) {
        try {
            CastSource source = CastExtractor.resolve(url);
            ui.post(() -> showCast(source));
            return CastServer.reply(true, "正在播放：" + source.displayTitle() + "（" + source.kindLabel() + "）");
        } catch (CastException e) {
            JSONObject reply = CastServer.reply(false, e.getMessage());
            try { reply.put("code", e.code); } catch (Exception ignored) {}
            return reply;
        }
    }

    /** Plays a resolved source; an open picker then shows its catalog, or closes when it has none. */
    private void showCast(CastSource source) {
        playCast(source);
        if (castPicker.getVisibility() != View.VISIBLE) return;
        if (source.catalog != null) showCastPicker();
        else closePicker();
    }

    /** Plays a cast source by its kind with its headers, segments fetched in parallel. */
    private void playCast(CastSource source) {
        playSeq++;
        playMode = "cast";
        castSource = source;
        hideError();
        player.stop();
        infoBar.setText(source.displayTitle() + " · " + source.kindLabel());
        showCenter("正在连接 " + source.displayTitle() + "…");
        DataSource.Factory data = new RetryDataSource.Factory(new CastParallelDataSource.Factory(http, source.headers), 3);
        MediaItem item = MediaItem.fromUri(source.url);
        player.setMediaSource("hls".equals(source.kind)
                ? new HlsMediaSource.Factory(data).createMediaSource(item)
                : new ProgressiveMediaSource.Factory(data).createMediaSource(item));
        player.prepare();
        player.play();
    }

    /** The cast picker: the catalog's lines in the row, the shown line's episodes in the grid, the current ones marked. */
    private void showCastPicker() {
        CastCatalog catalog = castSource.catalog;
        closeMenu();
        castQr.setVisibility(View.GONE);
        castLine = Math.max(0, catalog.currentGroup);
        castCell = Math.max(0, catalog.currentEpisode);
        castInGrid = false;
        castSourceRow.removeAllViews();
        for (int i = 0; i < catalog.groups.size(); i++) {
            final int line = i;
            castSourceRow.addView(castButton((i == catalog.currentGroup ? "● " : "") + catalog.groups.get(i).name, () -> {
                castLine = line;
                castCell = 0;
                renderCastGrid();
            }));
        }
        castEpisodeScroll.setVisibility(View.VISIBLE);
        castPicker.setVisibility(View.VISIBLE);
        renderCastGrid();
    }

    private void renderCastGrid() {
        CastCatalog catalog = castSource.catalog;
        List<CastCatalog.Episode> episodes = catalog.groups.get(castLine).episodes;
        castEpisodeGrid.removeAllViews();
        for (int i = 0; i < episodes.size(); i++) {
            CastCatalog.Episode episode = episodes.get(i);
            boolean now = castLine == catalog.currentGroup && i == catalog.currentEpisode;
            castEpisodeGrid.addView(castButton((now ? "● " : "") + episode.name, () -> castEpisode(episode)));
        }
        renderCastSelection();
    }

    private void renderCastSelection() {
        renderSelection(castSourceRow, castLine);
        for (int i = 0; i < castEpisodeGrid.getChildCount(); i++) castEpisodeGrid.getChildAt(i).setSelected(castInGrid && i == castCell);
        if (!castInGrid) return;
        View cell = castEpisodeGrid.getChildAt(castCell);
        castEpisodeScroll.post(() -> castEpisodeScroll.smoothScrollTo(0, cell.getTop()));
    }

    /** A menu-style cell for the picker's row and grid. */
    private TextView castButton(String label, Runnable action) {
        TextView t = row(new Entry(label, action), castSourceRow);
        ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dp(4), dp(4), dp(4), dp(4));
        t.setLayoutParams(lp);
        return t;
    }

    /** Left/right move along the row or the grid, down enters the grid, up leaves its top row, OK chooses. */
    private void castKey(int keyCode, boolean ok) {
        int lines = castSourceRow.getChildCount();
        int cells = castEpisodeGrid.getChildCount();
        int columns = castEpisodeGrid.getColumnCount();
        boolean left = keyCode == KeyEvent.KEYCODE_DPAD_LEFT, right = keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
        if (!castInGrid) {
            if (left || right) {
                castLine = (castLine + (right ? 1 : lines - 1)) % lines;
                CastCatalog catalog = castSource.catalog;
                castCell = castLine == catalog.currentGroup ? Math.max(0, catalog.currentEpisode) : 0;
                renderCastGrid();
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || ok) {
                castInGrid = true;
                renderCastSelection();
            }
            return;
        }
        if (left) castCell = Math.max(0, castCell - 1);
        else if (right) castCell = Math.min(cells - 1, castCell + 1);
        else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) castCell = Math.min(cells - 1, castCell + columns);
        else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if (castCell < columns) castInGrid = false;
            else castCell -= columns;
        } else if (ok) {
            castEpisode(castSource.catalog.groups.get(castLine).episodes.get(castCell));
            return;
        }
        renderCastSelection();
    }

    /** Resolves a chosen episode's page again and plays it; a channel switched to meanwhile wins. */
    private void castEpisode(CastCatalog.Episode episode) {
        final int seq = ++playSeq;
        showCenter("正在解析 " + episode.name + "…");
        worker.execute(() -> {
            try {
                CastSource source = CastExtractor.resolve(episode.url);
                ui.post(() -> { if (seq == playSeq) showCast(source); });
            } catch (CastException e) {
                ui.post(() -> { if (seq == playSeq) showCenter(e.getMessage()); });
            }
        });
    }

    // ---------- keys ----------

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Recorder.key(KeyEvent.keyCodeToString(keyCode));
        boolean back = keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE;
        boolean ok = keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER;
        if (overlay.getVisibility() == View.VISIBLE) {
            if (back) closeOverlay();
            else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) overlayScroll.smoothScrollBy(0, dp(120));
            else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) overlayScroll.smoothScrollBy(0, -dp(120));
            return true;
        }
        if (castPicker.getVisibility() == View.VISIBLE) {
            if (back) closePicker();
            else if (castQr.getVisibility() != View.VISIBLE) castKey(keyCode, ok);
            return true;
        }
        if (menuPanel.getVisibility() == View.VISIBLE) return menuKey(keyCode, back, ok);
        if (!errorEntries.isEmpty()) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                int n = errorEntries.size();
                errorIndex = (errorIndex + (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : n - 1)) % n;
                renderSelection(errorActions, errorIndex);
                return true;
            }
            if (ok) {
                Entry e = errorEntries.get(errorIndex);
                hideError();
                e.action.run();
                return true;
            }
        }
        if (ok || keyCode == KeyEvent.KEYCODE_MENU) { openMenu(); return true; }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_CHANNEL_UP) { switchChannel(-1); return true; }
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) { switchChannel(1); return true; }
        return super.onKeyDown(keyCode, event);
    }

    private boolean menuKey(int keyCode, boolean back, boolean ok) {
        if (keyCode == KeyEvent.KEYCODE_MENU) { closeMenu(); return true; }
        if (back || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (inLevel2) { inLevel2 = false; renderMenu(); }
            else if (back) closeMenu();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            int d = keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1;
            if (inLevel2) {
                if (!entries.isEmpty()) entryIndex = (entryIndex + d + entries.size()) % entries.size();
                renderMenu();
            } else {
                entryIndex = 0;
                showCategory((categoryIndex + d + categories.size()) % categories.size());
            }
            return true;
        }
        if (ok || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (!inLevel2) { inLevel2 = true; entryIndex = 0; renderMenu(); }
            else if (ok && entryIndex < entries.size()) runEntry(entries.get(entryIndex));
            return true;
        }
        return true;
    }

    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}

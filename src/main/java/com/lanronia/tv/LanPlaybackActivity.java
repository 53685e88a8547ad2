/*
 * Plays a list of LAN media addresses, passed in the launching intent, full screen on a TV through
 * one ExoPlayer drawn on a SurfaceView. Every episode change goes through playIndex. In server
 * mode it first fetches the episode's subtitle list and its saved resume position in parallel, and
 * calls startPlayback only after both replies arrive. The subtitleGen counter drops replies that
 * belong to an earlier request. The first SRT/VTT file is also downloaded and parsed into
 * subtitleCues, which a 100 ms tick draws with a user-adjustable offset. A 1 s tick refreshes the
 * info overlay and posts progress, and remote keys drive pause, seek, switching, stats and offset
 * adjustment.
 */
package com.lanronia.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.rtsp.RtspMediaSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.SubtitleView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Reads all intent extras once in onCreate. uris drives playback, and names and episodeIds are
 * looked up by the same index. Shorter names or episodeIds lists are tolerated: a missing name
 * falls back to the uri, and a missing id to the non-server path.
 */
public final class LanPlaybackActivity extends Activity {
    /**
     * Intent extra keys. EXTRA_HTTP_HEADERS carries a JSON object of header name to value, which
     * parseHeaders reads.
     */
    public static final String EXTRA_URIS = "uris";
    public static final String EXTRA_NAMES = "names";
    public static final String EXTRA_KIND = "kind";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_INDEX = "index";
    public static final String EXTRA_SERVER_ID = "server_id";
    public static final String EXTRA_HTTP_HEADERS = "http_headers";
    public static final String EXTRA_EPISODE_IDS = "episode_ids";
    /**
     * Resume lookup and progress reporting both need EXTRA_PROGRESS_BASE and EXTRA_PROGRESS_TOKEN
     * to be non-empty. A non-empty base alone is enough to turn on server mode in playIndex.
     */
    public static final String EXTRA_PROGRESS_BASE = "progress_base";
    public static final String EXTRA_PROGRESS_TOKEN = "progress_token";

    /**
     * Main-looper handler that runs both ticks, the OSD auto-hide and the auto-advance post.
     * onDestroy clears everything queued on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayList<String> names = new ArrayList<>();
    private final ArrayList<String> uris = new ArrayList<>();
    private final ArrayList<String> episodeIds = new ArrayList<>();
    /**
     * Applied only to the OkHttp data source for non-SMB, non-RTSP media. The resume, progress and
     * subtitle requests never receive these headers.
     */
    private final Map<String, String> httpHeaders = new HashMap<>();
    /**
     * Passed together with each uri to LanUtil.playbackKind; only the result "rtsp" changes how
     * the source is built.
     */
    private String kind = "auto";
    private String pageTitle = "";

    private String progressBase = "";
    private String progressToken = "";

    private ExoPlayer player;
    private FrameLayout root;
    private SurfaceView surface;
    private TextView adjustView;
    private TextView osdView;
    private TextView statsView;
    private TextView titleView;
    private TextView centerView;
    private String serverId;

    private int index;
    private boolean statsVisible;
    /**
     * Set in onDestroy and cleared in onResume. The player and analytics listeners ignore every
     * event while it is true.
     */
    private boolean stopped;
    /**
     * Set by onPlayerError or by a startPlayback exception, and cleared by the next startPlayback
     * or the first rendered frame. While it is set, OK replays the current index instead of
     * pausing, seek does nothing, and auto-advance and onResume do not start playback.
     */
    private boolean error;
    /**
     * Counters used only by the stats panel and the exit log line.
     */
    private int playCount;
    private int failCount;
    private int switchCount;

    /**
     * Milliseconds from loadStarted to the first rendered frame. It stays -1 until then, and the
     * stats panel shows "-" for that value.
     */
    private long firstFrameMs = -1;
    private long loadStarted;
    /**
     * Wall-clock time of the last progress POST. Unforced reports are limited to one every 10 s.
     */
    private long lastProgressAt;
    /**
     * Resume target in media milliseconds, or -1 for none. fetchResumePosition sets it before
     * prepare, and the first STATE_READY consumes it.
     */
    private long pendingSeekMs = -1;
    /**
     * True between onPause and onResume, and from onDestroy on. startPlayback refuses to start
     * anything while it is set.
     */
    private boolean activityStopped = false;

    /* Timestamp line of an SRT/VTT cue: start --> end, hours optional */
    private static final Pattern SUB_TIME = Pattern.compile(
            "(?:(\\d+):)?(\\d{1,2}):(\\d{2})[,.](\\d{1,3})\\s*-->\\s*"
                    + "(?:(\\d+):)?(\\d{1,2}):(\\d{2})[,.](\\d{1,3})");

    /**
     * One parsed cue on the media timeline. The start is inclusive and the end exclusive, matching
     * the pos >= startMs && pos < endMs test in refreshSubtitle.
     */
    private static final class SubtitleCue {
        final long startMs;
        final long endMs;
        final String text;
        SubtitleCue(long startMs, long endMs, String text) {
            this.startMs = startMs;
            this.endMs = endMs;
            this.text = text;
        }
    }

    private SubtitleView subtitleView;
    /**
     * Cues sorted by start. While this list is non-empty, subtitles are self-rendered and the
     * player's own onCues output is ignored.
     */
    private final List<SubtitleCue> subtitleCues = new ArrayList<>();
    /**
     * Key of the form "episode|subtitle id|url" under which the offset is stored in Prefs. It is
     * empty until cues load, and while empty a save in adjust mode only reverts.
     */
    private String subtitleKey = "";
    /**
     * Subtitle configurations attached by mediaItem() to the next item built. The list must be
     * filled or cleared before startPlayback, because buildSource reads it at that moment.
     */
    private final List<MediaItem.SubtitleConfiguration> pendingSubs =
            new ArrayList<>();
    /**
     * Incremented on every playIndex. Each async callback captures the value and returns early if
     * it has changed, so a slow reply for a previous episode cannot overwrite current state.
     */
    private int subtitleGen;
    /**
     * Added to the playback position before cues are matched. With +500, at 9.5 s the lookup uses
     * 10.0 s, so cues appear half a second earlier.
     */
    private long subtitleOffsetMs;
    /**
     * Offset captured when adjust mode starts, and restored on cancel or when the activity pauses
     * mid-adjust.
     */
    private long savedSubtitleOffsetMs;
    /**
     * While true, dispatchKeyEvent consumes every key except the volume keys.
     */
    private boolean subtitleAdjusting;
    private AlertDialog playMenu;

    /**
     * One client is shared by media loading, resume lookup, progress posts and subtitle downloads.
     * The interceptor replaces User-Agent and Accept on every request, so those two names set
     * through httpHeaders are overwritten.
     */
    private final OkHttpClient lanClient = new OkHttpClient.Builder()
            .connectTimeout(6, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS).addInterceptor(chain ->
                    chain.proceed(chain.request().newBuilder()
                            .header("User-Agent", "Mozilla/5.0 (Linux; Android 13) "
                                    + "AppleWebKit/537.36 (KHTML, like Gecko) "
                                    + "Chrome/120.0 Safari/537.36")
                            .header("Accept", "*/*").build())).build();

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // May be null. startPlayback checks for null before using it as the title.
        pageTitle = getIntent().getStringExtra(EXTRA_TITLE);
        kind = getIntent().getStringExtra(EXTRA_KIND);
        if (kind == null) kind = "auto";
        serverId = getIntent().getStringExtra(EXTRA_SERVER_ID);
        ArrayList<String> n = getIntent().getStringArrayListExtra(EXTRA_NAMES);
        ArrayList<String> u = getIntent().getStringArrayListExtra(EXTRA_URIS);
        ArrayList<String> eids = getIntent().getStringArrayListExtra(EXTRA_EPISODE_IDS);
        if (n != null) names.addAll(n);
        if (u != null) uris.addAll(u);
        if (eids != null) episodeIds.addAll(eids);
        // Missing extras become "" because fetchResumePosition and reportProgress call isEmpty on
        // these fields directly.
        progressBase = getIntent().getStringExtra(EXTRA_PROGRESS_BASE);
        if (progressBase == null) progressBase = "";
        progressToken = getIntent().getStringExtra(EXTRA_PROGRESS_TOKEN);
        if (progressToken == null) progressToken = "";
        // Runs before the player exists so that buildSource already sees the headers for the first
        // item.
        parseHeaders(getIntent().getStringExtra(EXTRA_HTTP_HEADERS));
        index = getIntent().getIntExtra(EXTRA_INDEX, 0);
        // An out-of-range index falls back to the first item. With an empty uris list it stays 0
        // and nothing is played.
        if (index < 0 || index >= uris.size()) index = 0;
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        surface = new SurfaceView(this);
        // Children are added in z-order: video, then subtitles, title, OSD, center message, stats
        // and adjust panel. Later views draw on top.
        root.addView(surface, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Self-managed subtitle rendering
        subtitleView = new SubtitleView(this);
        // A fixed 26sp size overrides any size from cues. Embedded styles from player-supplied
        // cues are still applied.
        subtitleView.setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        subtitleView.setApplyEmbeddedStyles(true);
        subtitleView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        root.addView(subtitleView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        titleView = new TextView(this);
        titleView.setTextColor(0xffe6eef8);
        titleView.setTextSize(17);
        titleView.setBackgroundColor(0x990b1220);
        titleView.setPadding(dp(14), dp(8), dp(14), dp(8));
        FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        tp.gravity = Gravity.TOP | Gravity.START;
        tp.setMargins(dp(24), dp(24), dp(24), 0);
        root.addView(titleView, tp);
        osdView = new TextView(this);
        osdView.setTextColor(0xffe6eef8);
        osdView.setTextSize(16);
        osdView.setBackgroundColor(0xcc0b1220);
        osdView.setPadding(dp(14), dp(10), dp(14), dp(10));
        osdView.setVisibility(View.GONE);
        FrameLayout.LayoutParams op = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        op.gravity = Gravity.BOTTOM | Gravity.START;
        op.setMargins(dp(28), 0, dp(28), dp(28));
        root.addView(osdView, op);
        centerView = new TextView(this);
        centerView.setTextColor(0xffe6eef8);
        centerView.setTextSize(18);
        centerView.setGravity(Gravity.CENTER);
        centerView.setBackgroundColor(0xe60b1220);
        centerView.setPadding(dp(24), dp(18), dp(24), dp(18));
        centerView.setVisibility(View.GONE);
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        cp.gravity = Gravity.CENTER;
        root.addView(centerView, cp);
        statsView = new TextView(this);
        statsView.setTextColor(0xffb8ffe9);
        statsView.setTextSize(12);
        statsView.setTypeface(Typeface.MONOSPACE);
        statsView.setBackgroundColor(0xb30b1220);
        statsView.setPadding(dp(12), dp(12), dp(12), dp(12));
        statsView.setVisibility(View.GONE);
        FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        sp.gravity = Gravity.TOP | Gravity.END;
        sp.setMargins(0, dp(72), dp(24), 0);
        root.addView(statsView, sp);
        adjustView = new TextView(this);
        adjustView.setTextColor(0xffe6eef8);
        adjustView.setTextSize(16);
        adjustView.setBackgroundColor(0xe60b1220);
        adjustView.setPadding(dp(20), dp(14), dp(20), dp(14));
        adjustView.setVisibility(View.GONE);
        FrameLayout.LayoutParams ap = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        ap.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        ap.setMargins(0, dp(80), 0, 0);
        root.addView(adjustView, ap);
        setContentView(root);
        // Must follow the SurfaceView creation, because createPlayer binds the video output to
        // surface.
        createPlayer();
        // Forwards player cues only while no self-parsed cues exist. An external file that is both
        // in the MediaItem and self-rendered is therefore drawn once, not twice.
        if (player != null && subtitleView != null) {
            player.addListener(new Player.Listener() {
                @Override
                public void onCues(CueGroup cueGroup) {
                    if (subtitleCues.isEmpty() && subtitleView != null) {
                        subtitleView.setCues(cueGroup.cues);
                    }
                }
            });
        }
        // Posted even for an empty list. It polls every 100 ms and does nothing until cues are
        // loaded.
        handler.post(subtitleTick);
        // With nothing to play, only the message shows and the 1 s tick is never started. Back
        // still finishes the activity.
        if (uris.isEmpty()) {
            showCenter("没有可播放的地址\n按返回退出");
        } else {
            playIndex(index);
            handler.post(tick);
        }
    }

    /**
     * Builds the player with track selection capped at 3840x2160. Buffering is set to min 15 s,
     * max 20 s, 2 s before the first start and 4 s after a rebuffer, then listeners are attached
     * for state, errors and first frame.
     */
    private void createPlayer() {
        DefaultTrackSelector sel = new DefaultTrackSelector(this);
        sel.setParameters(sel.buildUponParameters().setMaxVideoSize(3840, 2160));
        DefaultLoadControl lc = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(15000, 20000, 2000, 4000).build();
        player = new ExoPlayer.Builder(this).setTrackSelector(sel).setLoadControl(lc).build();
        player.setVideoSurfaceView(surface);
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (stopped) return;
                if (state == Player.STATE_BUFFERING) {
                    showCenter("缓冲中…");
                } else if (state == Player.STATE_READY) {
                    // Clears pendingSeekMs before seeking, so a later READY after a user seek or a
                    // rebuffer does not jump back to the resume point.
                    if (pendingSeekMs >= 0) {
                        long pos = pendingSeekMs;
                        pendingSeekMs = -1;
                        long dur = player.getDuration();
                        // Example: with dur 3,600,000 and pos 3,595,000, pos is at least
                        // 3,590,000, so playback restarts from 0. The shown time is pos, which
                        // fetchResumePosition already set 5 s before the saved point.
                        if (dur > 0 && pos >= dur - 10_000) {
                            // Saved position is near the end -> replay from start.
                            showOsdWith("上次已接近片尾，从头播放");
                            player.seekTo(0);
                        } else {
                            player.seekTo(pos);
                            showOsdWith("从上次位置前 5 秒续播 " + LanUtil.formatDuration(pos));
                        }
                    }
                    // When a failure message is on screen, it stays visible after READY.
                    if (!error) hideCenter();
                } else if (state == Player.STATE_ENDED) {
                    // Posted instead of switching inside the callback. The check index == next - 1
                    // drops the switch if the user changed episodes, an error occurred or the
                    // activity stopped in between.
                    int next = index + 1;
                    if (next < uris.size()) {
                        handler.post(() -> {
                            if (!stopped && !activityStopped
                                    && !error && index == next - 1) switchTo(next);
                        });
                    } else {
                        // The last item stays ENDED. OK then seeks to 0 through togglePause, and
                        // up goes back.
                        showCenter("播放结束\nOK 重播 · ↑ 上一个 · 返回退出");
                    }
                }
            }

            @Override
            public void onPlayerError(PlaybackException err) {
                if (stopped) return;
                error = true;
                // Only the count changes here. The error flag keeps OK on its retry path until a
                // new startPlayback or a rendered frame.
                failCount++;
                showCenter(friendlyError(err) + "\n\nOK 重试 · ↑↓ 切换 · 返回退出");
            }

            @Override
            public void onIsPlayingChanged(boolean playing) {
                if (stopped) return;
                if (playing) hideCenter();
            }
        });
        player.addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onRenderedFirstFrame(EventTime et, Object out, long ms) {
                if (stopped) return;
                // A rendered frame counts as a successful play and clears any earlier error. The
                // startup time is measured from loadStarted, which startPlayback sets.
                error = false;
                playCount++;
                firstFrameMs = System.currentTimeMillis() - loadStarted;
                hideCenter();
                showOsd();
            }

            @Override
            public void onVideoSizeChanged(EventTime et, VideoSize vs) {
                // A width of 0 means the size is not known yet, so the layout is left unchanged.
                if (!stopped && vs.width > 0) applyVideoSize(vs);
            }
        });
    }

    private void playIndex(int i) {
        // Incremented before anything else, so callbacks from every earlier call see a mismatch
        // from here on.
        int gen = ++subtitleGen;
        // Cancel any pending subtitle seed from previous video
        if (subtitleAdjusting) exitSubtitleAdjust(false);
        // Clears the per-video subtitle state so the old cues and offset can never show over the
        // new video. loadSubtitleCues later reads the stored offset for the new file.
        subtitleCues.clear();
        subtitleKey = "";
        subtitleOffsetMs = 0;
        pendingSeekMs = -1;
        if (subtitleView != null) subtitleView.setCues(Collections.emptyList());
        String eid = (i >= 0 && i < episodeIds.size()) ? episodeIds.get(i) : "";
        // Without an episode id or server mode there are no external subtitles or resume lookup.
        // pendingSubs is cleared so the previous episode's files are not attached.
        if (eid.isEmpty() || !serverMode()) {
            pendingSubs.clear();
            startPlayback(i);
            return;
        }
        // Seed subtitle + resume position before prepare so external SRT is wired into MediaSource.
        final boolean[] subsDone = {false};
        final boolean[] resumeDone = {false};
        final List<ServerClient.Subtitle>[] subsRef = new List[]{null};
        // Runs once per reply and continues only when both the subtitle list and the resume
        // position are in, so startPlayback happens exactly once per generation.
        Runnable tryStart = () -> {
            if (gen != subtitleGen || isFinishing()) return;
            if (!(subsDone[0] && resumeDone[0])) return;
            pendingSubs.clear();
            List<ServerClient.Subtitle> subs = subsRef[0];
            if (subs != null) {
                boolean first = true;
                for (ServerClient.Subtitle s : subs) {
                    // Only the exact strings "vtt" and "srt" get a MIME type. Other formats and
                    // entries without a url are skipped.
                    String mime = "vtt".equals(s.format) ? MimeTypes.TEXT_VTT
                            : ("srt".equals(s.format) ? MimeTypes.APPLICATION_SUBRIP : "");
                    if (mime.isEmpty() || s.url.isEmpty()) continue;
                    MediaItem.SubtitleConfiguration cfg =
                            new MediaItem.SubtitleConfiguration.Builder(
                                            Uri.parse(ServerPrefs.absolute(this, s.url)))
                                    .setMimeType(mime)
                                    .setLanguage(s.language != null && !s.language.isEmpty()
                                            ? s.language : "und")
                                    .setSelectionFlags(first ? C.SELECTION_FLAG_DEFAULT : 0)
                                    .build();
                    pendingSubs.add(cfg);
                    first = false;
                }
            }
            // Playback starts first and the cue file is fetched in the background, so
            // self-rendering begins once the download and parse finish.
            startPlayback(i);
            if (subs != null) loadSubtitleCues(eid, subs, gen);
        };
        // A failed subtitle-list request still marks the step done, and playback then starts
        // without external subtitles.
        ServerClient.episodeSubtitles(this, eid,
                new ServerClient.Callback<List<ServerClient.Subtitle>>() {
                    @Override
                    public void ok(List<ServerClient.Subtitle> r) {
                        runOnUiThread(() -> {
                            if (gen != subtitleGen || isFinishing()) return;
                            subsRef[0] = r;
                            subsDone[0] = true;
                            tryStart.run();
                        });
                    }

                    @Override
                    public void fail(String m) {
                        runOnUiThread(() -> {
                            if (gen != subtitleGen || isFinishing()) return;
                            subsDone[0] = true;
                            tryStart.run();
                        });
                    }
                });
        // Runs in parallel with the subtitle request. done is called whether the lookup succeeds,
        // fails or returns unparsable JSON.
        fetchResumePosition(eid, gen, () -> runOnUiThread(() -> {
            if (gen != subtitleGen || isFinishing()) return;
            resumeDone[0] = true;
            tryStart.run();
        }));
    }

    private void fetchResumePosition(String eid, int gen, Runnable done) {
        // Without credentials the resume step completes at once and no seek is set.
        if (progressBase.isEmpty() || progressToken.isEmpty()) {
            done.run();
            return;
        }
        String b = progressBase;
        while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        try {
            // URLEncoder applies form encoding, so a space in the id becomes '+' in the path.
            eid = URLEncoder.encode(eid, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
        }
        Request req = new Request.Builder().url(b + "/api/progress/" + eid)
                .header("Authorization", "Bearer " + progressToken).get().build();
        lanClient.newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                done.run();
            }

            @Override
            public void onResponse(Call c, Response r) {
                try (r) {
                    if (r.isSuccessful() && r.body() != null) {
                        JSONObject o = new JSONObject(r.body().string());
                        // Example: "seconds": 125.7 becomes 125, and seekSec is 120, so
                        // pendingSeekMs is 120000. A saved value of 5 or less gives seekSec <= 0
                        // and no seek.
                        long sec = Math.max(0, (long) o.optDouble("seconds", 0));
                        long dur = Math.max(0, (long) o.optDouble("duration", 0));
                        // Resume 5 s before the saved position; no seek when it is near the end.
                        long seekSec = sec - 5;
                        // Example: with duration 1800 and seconds 1795, 1795 > 1790, so seekSec
                        // becomes -1 and the video starts from the beginning.
                        if (seekSec > 0 && dur > 0 && sec > dur - 10) seekSec = -1;
                        // Stored on the main thread, before done runs there, and only if no newer
                        // playIndex has started since the request was made.
                        final long seekMs = seekSec * 1000L;
                        if (seekSec > 0) runOnUiThread(() -> { if (gen == subtitleGen) pendingSeekMs = seekMs; });
                    }
                } catch (Exception ignored) {
                }
                done.run();
            }
        });
    }

    private boolean serverMode() {
        return progressBase != null && !progressBase.isEmpty();
    }

    /**
     * Ignores out-of-range indexes and does nothing while the activity is paused or destroyed.
     * Otherwise it resets per-item status and starts the player on the new source.
     */
    private void startPlayback(int i) {
        if (i < 0 || i >= uris.size() || player == null || activityStopped) return;
        index = i;
        error = false;
        firstFrameMs = -1;
        loadStarted = System.currentTimeMillis();
        String uri = uris.get(i);
        String name = i < names.size() ? names.get(i) : uri;
        titleView.setText(pageTitle != null && !pageTitle.isEmpty() ? pageTitle : LanUtil.displayPath(name));
        showCenter("正在加载…");
        try {
            // stop() drops the previous item before the new source replaces it. buildSource reads
            // pendingSubs at this point.
            player.stop();
            player.setMediaSource(buildSource(uri));
            player.prepare();
            player.setPlayWhenReady(true);
        } catch (Exception e) {
            error = true;
            failCount++;
            showCenter("无法播放\n" + e.getMessage());
        }
        showOsd();
    }

    private MediaItem mediaItem(String uri) {
        return new MediaItem.Builder().setUri(uri).setSubtitleConfigurations(pendingSubs).build();
    }

    /**
     * RTSP goes straight to an RtspMediaSource and skips the retry wrapper. Other uris use SMB or
     * OkHttp, wrapped in RetryDataSource.Factory.
     */
    private MediaSource buildSource(String uri) {
        if ("rtsp".equals(LanUtil.playbackKind(uri, kind))) {
            return new RtspMediaSource.Factory().createMediaSource(mediaItem(uri));
        }
        Uri parsed = Uri.parse(uri);
        DataSource.Factory base;
        if ("smb".equals(parsed.getScheme())) {
            // The authority includes any user info and port. The bare host is used only when the
            // authority is null, and that string is the key looked up in LanStore.
            String auth = parsed.getAuthority() == null ? parsed.getHost() : parsed.getAuthority();
            LanServer server = LanStore.server(this, auth);
            if (server == null) throw new IllegalStateException("SMB 服务器配置不存在");
            base = new SmbDataSource.Factory(server);
        } else {
            base = new OkHttpDataSource.Factory(lanClient).setDefaultRequestProperties(httpHeaders);
        }
        RetryDataSource.Factory factory = new RetryDataSource.Factory(base, 2);
        return new DefaultMediaSourceFactory(factory).createMediaSource(mediaItem(uri));
    }

    private void switchTo(int i) {
        if (i < 0 || i >= uris.size()) return;
        // Reports progress while index still points at the episode being left, because
        // reportProgress reads the id from the current index.
        reportProgress(true);
        switchCount++;
        playIndex(i);
    }

    /**
     * Picks the first entry with a url whose format is "srt" or "vtt" in any case, downloads it
     * and parses it on the UI thread. The offset stored for this exact file is then applied.
     */
    private void loadSubtitleCues(String episodeId, List<ServerClient.Subtitle> subs, int gen) {
        ServerClient.Subtitle chosen = null;
        if (subs != null) {
            for (ServerClient.Subtitle s : subs) {
                if (s == null || s.url == null || s.url.isEmpty()) continue;
                String f = s.format == null ? "" : s.format.toLowerCase(Locale.US);
                if ("srt".equals(f) || "vtt".equals(f)) {
                    chosen = s;
                    break;
                }
            }
        }
        if (chosen == null) return;
        String url = ServerPrefs.absolute(this, chosen.url);
        // Combines the episode, the subtitle id and the url, so a saved offset is remembered per
        // subtitle file rather than per video.
        final String key = episodeId + "|" + (chosen.id != null ? chosen.id : "") + "|" + chosen.url;
        Request req = new Request.Builder().url(url).get().build();
        lanClient.newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Best-effort; playback goes on without self-rendered cues.
            }

            @Override
            public void onResponse(Call call, Response resp) {
                String text = null;
                try (resp) {
                    if (resp.isSuccessful() && resp.body() != null) text = resp.body().string();
                } catch (IOException ignored) {
                }
                final String bodyText = text;
                runOnUiThread(() -> {
                    // Drops the result if the user has since switched episodes or the activity is
                    // finishing.
                    if (gen != subtitleGen || isFinishing() || bodyText == null) return;
                    List<SubtitleCue> parsed = parseSubtitleText(bodyText);
                    // An empty parse leaves subtitleCues empty, so the player's own cue output
                    // keeps being shown through onCues.
                    if (parsed.isEmpty()) return;
                    subtitleCues.clear();
                    subtitleCues.addAll(parsed);
                    subtitleKey = key;
                    subtitleOffsetMs = Prefs.subtitleOffsetMs(LanPlaybackActivity.this, key);
                    refreshSubtitle();
                });
            }
        });
    }

    /** Parse SRT/VTT into cues (timestamp line + text block, blank-line separated). */
    private static List<SubtitleCue> parseSubtitleText(String text) {
        List<SubtitleCue> out = new ArrayList<>();
        if (text == null || text.isEmpty()) return out;
        // Drops a leading byte-order mark before splitting.
        if (text.charAt(0) == '\uFEFF') text = text.substring(1);
        // Blocks are separated by a blank line, and a line holding only whitespace also counts as
        // blank.
        String[] blocks = text.split("\\r?\\n\\s*\\r?\\n");
        for (String block : blocks) {
            String[] lines = block.split("\\r?\\n");
            int ti = -1;
            Matcher tm = null;
            // Uses the first line that contains a timestamp. Lines before it, such as an SRT
            // counter or a VTT identifier, are dropped, and blocks with no timestamp, such as a
            // VTT header, are skipped.
            for (int l = 0; l < lines.length; l++) {
                Matcher m = SUB_TIME.matcher(lines[l]);
                if (m.find()) {
                    ti = l;
                    tm = m;
                    break;
                }
            }
            if (tm == null) continue;
            StringBuilder sb = new StringBuilder();
            // Text lines are trimmed, empty ones are dropped, and the rest are joined with '\n'.
            for (int l = ti + 1; l < lines.length; l++) {
                String t = lines[l].trim();
                if (t.isEmpty()) continue;
                if (sb.length() > 0) sb.append('\n');
                sb.append(t);
            }
            if (sb.length() == 0) continue;
            // Example: "01:02:03,5" gives h=01, m=02, s=03 and ms="5", so (1*60+2)*60+3 = 3723 s
            // plus 500 ms, which is 3,723,500. "02:03.450" has no hour part and gives 123,450.
            long start = cueTimeMs(tm.group(1), tm.group(2), tm.group(3), tm.group(4));
            long end = cueTimeMs(tm.group(5), tm.group(6), tm.group(7), tm.group(8));
            // Zero- or negative-length cues are discarded.
            if (end <= start) continue;
            out.add(new SubtitleCue(start, end, sb.toString()));
        }
        Collections.sort(out, (a, b) -> Long.compare(a.startMs, b.startMs));
        return out;
    }

    private static long cueTimeMs(String h, String m, String s, String ms) {
        // Right-pads the fraction, so "5" means 500 ms and "45" means 450 ms, not 5 or 45.
        String frac = (ms + "000").substring(0, 3);
        long hours = h == null ? 0 : Long.parseLong(h);
        return ((hours * 60 + Long.parseLong(m)) * 60 + Long.parseLong(s)) * 1000L
                + Long.parseLong(frac);
    }

    /** Render cues overlapping the current playback position plus the offset (ms). */
    private void refreshSubtitle() {
        // Shows every cue that covers the shifted position, so overlapping cues stack. When
        // nothing matches, the view is cleared by an empty list.
        if (subtitleView == null || player == null || subtitleCues.isEmpty()) return;
        long pos = player.getCurrentPosition() + subtitleOffsetMs;
        List<Cue> match = new ArrayList<>();
        for (SubtitleCue c : subtitleCues) {
            if (pos >= c.startMs && pos < c.endMs) {
                match.add(new Cue.Builder().setText(c.text).build());
            }
        }
        subtitleView.setCues(match);
    }

    /**
     * Example: -1250 gives "-1.2 秒". The tenths are truncated, not rounded.
     */
    private static String formatOffset(long ms) {
        long abs = Math.abs(ms);
        return (ms < 0 ? "-" : "+") + (abs / 1000) + "." + ((abs % 1000) / 100) + " 秒";
    }

    /**
     * Runs every second. updateOsd returns early while the OSD is hidden, and maybeReportProgress
     * limits posts to one every 10 s.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            updateOsd();
            if (statsVisible) updateStats();
            maybeReportProgress(false);
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Does not hide the OSD while the stats panel is on.
     */
    private final Runnable hideOsd = () -> {
        if (osdView != null && !statsVisible) osdView.setVisibility(View.GONE);
    };

    /**
     * A 100 ms period keeps the delay of each cue change within about one tick. The tick does
     * nothing while no cues are loaded.
     */
    private final Runnable subtitleTick = new Runnable() {
        @Override
        public void run() {
            if (player != null && !subtitleCues.isEmpty()) refreshSubtitle();
            handler.postDelayed(this, 100);
        }
    };

    private void parseHeaders(String json) {
        // Malformed JSON is ignored. Entries whose key or string value is empty are skipped, and
        // non-string values are converted by optString.
        if (json == null || json.trim().isEmpty()) return;
        try {
            JSONObject obj = new JSONObject(json);
            Iterator<String> it = obj.keys();
            while (it.hasNext()) {
                String k = it.next();
                String v = obj.optString(k, "");
                if (!k.isEmpty() && !v.isEmpty()) httpHeaders.put(k, v);
            }
        } catch (Exception ignored) {
        }
    }

    private void maybeReportProgress(boolean force) {
        if (!force && System.currentTimeMillis() - lastProgressAt < 10_000) return;
        reportProgress(force);
    }

    /**
     * Reports nothing without a base, a token or an episode id for the current index. Forced calls
     * come from switching, onPause and onDestroy.
     */
    private void reportProgress(boolean force) {
        if (progressBase.isEmpty() || progressToken.isEmpty() || player == null
                || index < 0 || index >= episodeIds.size()) {
            return;
        }
        // The body divides the position by 1000.0, so 125,400 ms becomes "seconds":125.4.
        long posMs = Math.max(0, player.getCurrentPosition());
        // Unforced reports skip position 0, which a not-yet-started item returns.
        if (!force && posMs == 0) return;
        if (!force && System.currentTimeMillis() - lastProgressAt < 10_000) return;
        lastProgressAt = System.currentTimeMillis();
        String b = progressBase;
        while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        String eid = episodeIds.get(index);
        String body = "{\"id\":" + JSONObject.quote(eid) + ",\"seconds\":" + (posMs / 1000.0) + "}";
        Request req = new Request.Builder().url(b + "/api/progress")
                .header("Authorization", "Bearer " + progressToken)
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body))
                .build();
        // Fire and forget: failures are ignored, and the response is closed to release the
        // connection.
        lanClient.newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
            }

            @Override
            public void onResponse(Call c, Response r) {
                r.close();
            }
        });
    }

    private void togglePause() {
        if (player == null) return;
        // In the error state OK rebuilds the current item through playIndex, which fetches
        // subtitles and the resume point again.
        if (error) {
            playIndex(index);
            return;
        }
        if (player.isPlaying()) {
            player.pause();
            showCenter("已暂停 · OK 继续");
        } else {
            // After the end of the list, OK plays from the start again.
            if (player.getPlaybackState() == Player.STATE_ENDED) player.seekTo(0);
            player.play();
            hideCenter();
            showOsd();
        }
    }

    private void seek(long ms) {
        if (player == null || error) return;
        if (player.isCurrentMediaItemLive()) {
            showOsdWith("直播流不支持快进/快退");
            return;
        }
        // Example: at 5,000 ms a -10,000 step gives -5,000, which is clamped to 0. Past the end,
        // the target is clamped to the duration when it is known.
        long target = player.getCurrentPosition() + ms;
        long dur = player.getDuration();
        if (target < 0) target = 0;
        if (dur > 0 && target > dur) target = dur;
        player.seekTo(target);
        // The text says 10 seconds whatever ms is. Both callers pass ±10,000.
        showOsdWith((ms >= 0 ? "快进" : "快退") + " 10 秒 · " + LanUtil.formatDuration(target));
    }

    private void showOsd() {
        if (osdView == null) return;
        osdView.setVisibility(View.VISIBLE);
        updateOsd();
        handler.removeCallbacks(hideOsd);
        // The OSD stays open while the stats panel is visible. Otherwise it hides after 3.5 s, or
        // 2 s for showOsdWith messages.
        if (!statsVisible) handler.postDelayed(hideOsd, 3500);
    }

    private void showOsdWith(String msg) {
        if (osdView == null) return;
        osdView.setText(msg);
        osdView.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hideOsd);
        if (!statsVisible) handler.postDelayed(hideOsd, 2000);
    }

    private void updateOsd() {
        // Skipped while hidden, so the 1 s tick costs nothing then.
        if (osdView == null || player == null || osdView.getVisibility() != View.VISIBLE) return;
        String name = index < names.size() ? names.get(index) : "";
        long pos = player.getCurrentPosition();
        long dur = player.getDuration();
        boolean live = player.isCurrentMediaItemLive();
        StringBuilder sb = new StringBuilder();
        if (!name.isEmpty()) sb.append(name).append('\n');
        sb.append(LanUtil.formatDuration(pos));
        // Live streams and unknown durations show only the position.
        if (!live && dur > 0) sb.append(" / ").append(LanUtil.formatDuration(dur));
        if (live) sb.append(" · 直播");
        sb.append(" · ").append(index + 1).append('/').append(uris.size());
        osdView.setText(sb.toString());
    }

    private void updateStats() {
        if (statsView == null || player == null) return;
        int state = player.getPlaybackState();
        String st = state == Player.STATE_BUFFERING ? "BUFFER" : state == Player.STATE_READY ? "READY"
                : state == Player.STATE_ENDED ? "ENDED" : state == Player.STATE_IDLE ? "IDLE" : "-";
        StringBuilder sb = new StringBuilder();
        sb.append("局域网播放\n");
        sb.append("状态 ").append(st).append(" · ").append(player.isPlaying() ? "播放" : "暂停").append('\n');
        sb.append("位置 ").append(LanUtil.formatDuration(player.getCurrentPosition()));
        if (player.getDuration() > 0) sb.append(" / ").append(LanUtil.formatDuration(player.getDuration()));
        sb.append('\n').append("首帧 ").append(firstFrameMs < 0 ? "-" : firstFrameMs + "ms");
        sb.append(" · 缓冲 ").append(LanUtil.formatDuration(player.getTotalBufferedDuration())).append('\n');
        sb.append("播放 ").append(playCount).append(" · 切换 ").append(switchCount).append(" · 失败 ").append(failCount).append('\n');
        sb.append("格式 ").append(player.getVideoFormat() != null
                ? player.getVideoFormat().width + "x" + player.getVideoFormat().height
                + " " + player.getVideoFormat().codecs : "-");
        statsView.setText(sb.toString());
        // Made visible here on every call. toggleStats hides it again.
        statsView.setVisibility(View.VISIBLE);
    }

    /**
     * Turning stats on cancels the OSD auto-hide and hides the OSD. Turning them off brings the
     * OSD back on its normal timer.
     */
    private void toggleStats() {
        statsVisible = !statsVisible;
        if (statsVisible) {
            updateStats();
            handler.removeCallbacks(hideOsd);
            osdView.setVisibility(View.GONE);
        } else {
            statsView.setVisibility(View.GONE);
            showOsd();
        }
    }

    private String friendlyError(PlaybackException err) {
        // Matching uses the cause's message, and the order of checks decides the result. A message
        // with "codec" wins over "404", and the errorCode check runs only after every keyword
        // test.
        String msg = err.getCause() == null ? "" : err.getCause().getMessage();
        if (msg == null) msg = "";
        String m = msg.toLowerCase(Locale.US);
        if (m.contains("decoder") || m.contains("codec")) {
            return "电视不支持这个音视频编码\n对象：" + (msg.isEmpty() ? "未知" : msg);
        }
        if (m.contains("401") || m.contains("unauthorized")) {
            return "服务器 token 失效，请到设置里重新绑定局域网服务器";
        }
        if (m.contains("403")) return "服务器拒绝访问（HTTP 403）";
        if (m.contains("404")) return "文件不存在（HTTP 404）";
        if (m.contains("timeout") || m.contains("timed out")) {
            return "连接超时：请检查局域网和服务器";
        }
        if (err.errorCode == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND) {
            return "文件不存在或已被移动";
        }
        if (m.contains("unspecified") || m.contains("unexpected eof")
                || m.contains("end of input") || m.contains("io error")) {
            return "文件不完整或已损坏（下载中断），请到服务器重新下载该文件";
        }
        // With no message, the error code name is shown instead.
        return "播放失败：" + (msg.isEmpty() ? err.getErrorCodeName() : msg);
    }

    private void showCenter(String text) {
        if (centerView == null) return;
        centerView.setText(text);
        centerView.setVisibility(View.VISIBLE);
    }

    private void hideCenter() {
        if (centerView != null) centerView.setVisibility(View.GONE);
    }

    /**
     * Fits the video inside the root view, keeping its aspect ratio, and centers it.
     */
    private void applyVideoSize(VideoSize vs) {
        if (surface == null || root == null) return;
        int vw = vs.width;
        int vh = vs.height;
        // For 90° or 270° the width and height are swapped before the aspect ratio is computed.
        if (vs.unappliedRotationDegrees == 90 || vs.unappliedRotationDegrees == 270) {
            int t = vw;
            vw = vh;
            vh = t;
        }
        if (vw <= 0 || vh <= 0) return;
        float ratio = vs.pixelWidthHeightRatio > 0 ? vs.pixelWidthHeightRatio : 1f;
        int ww = root.getWidth();
        int wh = root.getHeight();
        // Before the first layout the root view has no size, so the display size is used instead.
        if (ww <= 0 || wh <= 0) {
            ww = getResources().getDisplayMetrics().widthPixels;
            wh = getResources().getDisplayMetrics().heightPixels;
        }
        // Example: 1440x1080 with a pixel ratio of 1.333 gives va 1.777. On a 1920x1080 screen (sa
        // 1.778) it takes the else branch: h 1080, w round(1080 x 1.777) = 1919.
        float va = vw * ratio / vh;
        float sa = (float) ww / wh;
        int w;
        int h;
        // A wider-than-screen video fills the width with bars above and below. Otherwise it fills
        // the height with bars at the sides.
        if (va > sa) {
            w = ww;
            h = Math.max(1, Math.round(ww / va));
        } else {
            h = wh;
            w = Math.max(1, Math.round(wh * va));
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
        lp.gravity = Gravity.CENTER;
        surface.setLayoutParams(lp);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int key = event.getKeyCode();
        // Volume keys always reach the system, even in adjust mode.
        if (key == KeyEvent.KEYCODE_VOLUME_UP || key == KeyEvent.KEYCODE_VOLUME_DOWN
                || key == KeyEvent.KEYCODE_VOLUME_MUTE) return super.dispatchKeyEvent(event);
        // Subtitle time-axis adjust mode: ◀▶ =±0.1 s; OK/play-pause save+exit; back cancel+exit.
        if (subtitleAdjusting) {
            // Adjust mode acts only on key-down and consumes every other key, so no normal control
            // can fire while adjusting.
            if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
            switch (key) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // Each step moves the offset by 100 ms and redraws the cues and the panel at
                    // once, so the result is visible on the paused frame.
                    subtitleOffsetMs -= 100;
                    refreshSubtitle();
                    updateAdjustView();
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    subtitleOffsetMs += 100;
                    refreshSubtitle();
                    updateAdjustView();
                    return true;
                case KeyEvent.KEYCODE_BACK:
                    exitSubtitleAdjust(false);
                    return true;
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    exitSubtitleAdjust(true);
                    return true;
                default:
                    return true;
            }
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (key) {
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    togglePause();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    togglePause();
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    seek(-10_000);
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    seek(10_000);
                    return true;
                // Up and channel-down both go to the previous item.
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_CHANNEL_DOWN:
                    if (index > 0) switchTo(index - 1);
                    else showOsdWith("已经是第一个了");
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_CHANNEL_UP:
                    if (index + 1 < uris.size()) switchTo(index + 1);
                    else showOsdWith("已经是最后一个了");
                    return true;
                case KeyEvent.KEYCODE_MENU:
                case KeyEvent.KEYCODE_SETTINGS:
                    // Pauses before the menu opens. Picking adjust keeps the video paused until
                    // exitSubtitleAdjust resumes it.
                    if (player != null) player.pause();
                    showPlayMenu();
                    return true;
                case KeyEvent.KEYCODE_INFO:
                    toggleStats();
                    return true;
                case KeyEvent.KEYCODE_BACK:
                    finish();
                    return true;
                default:
                    break;
            }
        } else if (isPlayKey(key)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private void showPlayMenu() {
        if (isFinishing()) return;
        // Only one menu at a time. A repeat press while it is open is ignored.
        if (playMenu != null && playMenu.isShowing()) return;
        String[] items = {"调整字幕时间轴", "继续播放"};
        playMenu = new AlertDialog.Builder(this)
                .setTitle("播放菜单")
                .setItems(items, (d, which) -> {
                    if (which == 0) enterSubtitleAdjust();
                    else {
                        if (player != null) player.play();
                        showOsd();
                    }
                })
                .setOnCancelListener(d -> {
                    // Cancelling resumes playback, unless adjust mode has already begun and owns
                    // the pause.
                    if (!subtitleAdjusting && player != null) player.play();
                })
                .show();
    }

    private void enterSubtitleAdjust() {
        // With no self-parsed cues there is nothing to shift, so playback resumes and the mode is
        // not entered.
        if (subtitleCues.isEmpty()) {
            showOsdWith("当前视频没有可调整的外挂字幕");
            if (player != null) player.play();
            return;
        }
        savedSubtitleOffsetMs = subtitleOffsetMs;
        subtitleAdjusting = true;
        if (adjustView != null) adjustView.setVisibility(View.VISIBLE);
        refreshSubtitle();
        updateAdjustView();
    }

    private void updateAdjustView() {
        if (adjustView == null) return;
        // Uses the same shifted position as refreshSubtitle, so the preview matches what is on
        // screen.
        long pos = (player == null ? 0 : player.getCurrentPosition()) + subtitleOffsetMs;
        String preview = "";
        for (SubtitleCue c : subtitleCues) {
            if (pos >= c.startMs && pos < c.endMs) {
                preview = c.text.replace('\n', ' ');
                break;
            }
        }
        // The first matching cue is flattened to one line and cut to 42 characters.
        if (preview.length() > 42) preview = preview.substring(0, 42) + "…";
        String msg = "字幕时间轴调整（0.1 秒/步）\n"
                + "◀ -0.1s    当前 " + formatOffset(subtitleOffsetMs) + "    +0.1s ▶\n"
                + "当前画面字幕：" + (preview.isEmpty() ? "（暂无，继续左右调整）" : preview) + "\n"
                + "OK 保存 · 返回取消";
        adjustView.setText(msg);
    }

    private void exitSubtitleAdjust(boolean save) {
        if (!subtitleAdjusting) return;
        // Saving needs a subtitleKey. Without one, the offset reverts instead of being stored.
        boolean keep = save && !subtitleKey.isEmpty();
        if (keep) Prefs.setSubtitleOffsetMs(this, subtitleKey, subtitleOffsetMs);
        else subtitleOffsetMs = savedSubtitleOffsetMs;
        subtitleAdjusting = false;
        if (adjustView != null) adjustView.setVisibility(View.GONE);
        // Always resumes playback, since the menu left the player paused.
        if (player != null) player.play();
        if (keep) showOsdWith("字幕偏移已保存 " + formatOffset(subtitleOffsetMs));
        else showOsd();
    }

    /**
     * Keys whose key-up dispatchKeyEvent swallows. The list mirrors the keys handled on key-down.
     */
    private static boolean isPlayKey(int key) {
        return key == KeyEvent.KEYCODE_BACK || key == KeyEvent.KEYCODE_ENTER
                || key == KeyEvent.KEYCODE_MENU || key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || key == KeyEvent.KEYCODE_NUMPAD_ENTER || key == KeyEvent.KEYCODE_SETTINGS
                || key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN
                || key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT
                || key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_INFO
                || key == KeyEvent.KEYCODE_CHANNEL_UP || key == KeyEvent.KEYCODE_CHANNEL_DOWN;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        stopped = false;
        activityStopped = false;
        // Resume playback unless the last attempt failed.
        if (player != null && !error && !player.isPlaying() && uris.size() > 0) {
            player.play();
        }
    }

    @Override
    protected void onPause() {
        // Reports first, while the player still holds the current position.
        reportProgress(true);
        activityStopped = true;
        // Leaving mid-adjust discards the unsaved offset, without writing to Prefs.
        if (subtitleAdjusting) {
            // Leaving mid-adjust reverts to the offset saved when entering.
            subtitleOffsetMs = savedSubtitleOffsetMs;
            subtitleAdjusting = false;
            if (adjustView != null) adjustView.setVisibility(View.GONE);
        }
        // Pause while in the background.
        if (player != null && player.getPlayWhenReady()) {
            // Pausing through playWhenReady lets onResume restart with play().
            player.setPlayWhenReady(false);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Must run before release, because reportProgress reads the player's position.
        reportProgress(true);
        stopped = true;
        activityStopped = true;
        // Removes both ticks, the OSD hide and any pending auto-advance, so none of them can touch
        // the released player.
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            player.release();
            player = null;
        }
        // Closes the SMB session for the server id from the intent.
        if (serverId != null) SmbSession.close(serverId);
        LogStore.add("LAN", "播放退出 played=" + playCount + " switches=" + switchCount
                + " fails=" + failCount);
        super.onDestroy();
    }

    private int dp(int v) {
        // Example: at density 2.0, dp(14) returns 28 pixels.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}

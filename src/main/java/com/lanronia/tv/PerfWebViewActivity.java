/*
 * The WebView stage of PerfTest. It runs in its own process (":perf" in the manifest), so the
 * page's memory is measured apart from the main process, and uses ShortVideoActivity's
 * data-directory suffix "perf", so a login made here also serves the short-video screen. It loads
 * the short-video feed page and once a second samples memory through MemoryProbe, checks the
 * session cookies ShortVideoActivity checks, asks the page whether a video plays, and saves the
 * partial result with PerfReportStore.saveWebView. The run ends once a video has played for
 * PLAY_MS, at TIMEOUT_MS, when the renderer is gone, on BACK or on requestCancel (a broadcast
 * limited to this package, so it reaches this process from the main one). Then it destroys the
 * WebView, measures the release 5 s later, sends Bundle{"result": json} to the "receiver" extra
 * and finishes.
 */
package com.lanronia.tv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONArray;
import org.json.JSONObject;

/** 性能体检的 WebView 阶段（独立进程）：加载短视频页，测页面/登录/播放与内存，结果回传 PerfTest。 */
public final class PerfWebViewActivity extends Activity {
    private static final String ACTION_CANCEL = "com.lanronia.tv.PERF_WEBVIEW_CANCEL";
    private static final String FEED_URL = "https://www.douyin.com/?recommend=1";
    /** The hosts whose cookies ShortVideoActivity reads to tell a logged-in session. */
    private static final String[] LOGIN_HOSTS = {"https://www.douyin.com", "https://passport.douyin.com",
            "https://sso.douyin.com", "https://login.douyin.com"};
    /** Enough playback for PerfTest's 8-second measurement. */
    private static final long PLAY_MS = 10_000L;
    /** Ends the stage before PerfTest's own 430 s timeout, leaving room for the release wait. */
    private static final long TIMEOUT_MS = 400_000L;
    private static final long TICK_MS = 1000L;
    private static final long RELEASE_WAIT_MS = 5000L;
    /** Answers "playing,width,height" for the page's first video element, or "" without one. */
    private static final String VIDEO_JS = "(function(){var v=document.querySelector('video');if(!v)return '';"
            + "return (v.paused||v.ended||v.readyState<3?0:1)+','+v.videoWidth+','+v.videoHeight;})()";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final JSONArray samples = new JSONArray();
    private WebView webView;
    private long startMs;
    private long initMs;
    private long loadStartMs;
    private long pageFinishedMs = -1;
    /** Set on the WebView's request thread. */
    private volatile long firstFeedRequestMs = -1;
    private boolean loginDetected;
    private boolean videoPlaying;
    private int videoWidth, videoHeight;
    private long playMs;
    private long pssPeakKb;
    private double availMinMB = Double.MAX_VALUE;
    private double usedMaxMB;
    private boolean lowMemory;
    private boolean rendererGone, timedOut, cancelled, ended;
    private JSONObject release;

    private final BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            cancelled = true;
            end();
        }
    };

    /** Makes a running WebView stage stop with cancelled=true, from any process of this app. */
    public static void requestCancel(Context ctx) {
        ctx.sendBroadcast(new Intent(ACTION_CANCEL).setPackage(ctx.getPackageName()));
    }

    @SuppressLint({"SetJavaScriptEnabled", "UnspecifiedRegisterReceiverFlag"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startMs = SystemClock.elapsedRealtime();
        SystemMemoryProbe.reset();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(cancelReceiver, new IntentFilter(ACTION_CANCEL), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(cancelReceiver, new IntentFilter(ACTION_CANCEL));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Must come before this process's first WebView; it throws once one exists.
            try { WebView.setDataDirectorySuffix("perf"); } catch (Throwable ignored) {}
        }
        webView = new WebView(this);
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        webView.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) {
                if (pageFinishedMs < 0) pageFinishedMs = SystemClock.elapsedRealtime() - loadStartMs;
            }

            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (firstFeedRequestMs < 0 && url.contains("/aweme/") && url.contains("feed")) {
                    firstFeedRequestMs = SystemClock.elapsedRealtime() - loadStartMs;
                }
                return null;
            }

            @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // The WebView is unusable now; returning true keeps this process alive to report.
                rendererGone = true;
                end();
                return true;
            }
        });
        initMs = SystemClock.elapsedRealtime() - startMs;
        setContentView(webView);
        webView.requestFocus();
        loadStartMs = SystemClock.elapsedRealtime();
        webView.loadUrl(FEED_URL);
        handler.postDelayed(tick, TICK_MS);
        handler.postDelayed(() -> { timedOut = true; end(); }, TIMEOUT_MS);
    }

    /** One sample: memory, login cookies, the page's video state; saves the partial result. */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (ended) return;
            sample("webview");
            if (!loginDetected) loginDetected = hasLoginCookie();
            if (videoPlaying) playMs += TICK_MS;
            if (playMs >= PLAY_MS) { end(); return; }
            webView.evaluateJavascript(VIDEO_JS, value -> {
                // The value comes JSON-quoted, e.g. "\"1,720,1280\"".
                String[] parts = value == null ? new String[0] : value.replace("\"", "").split(",");
                videoPlaying = parts.length == 3 && parts[0].equals("1");
                if (videoPlaying) {
                    videoWidth = Integer.parseInt(parts[1]);
                    videoHeight = Integer.parseInt(parts[2]);
                }
            });
            PerfReportStore.saveWebView(PerfWebViewActivity.this, result().toString());
            handler.postDelayed(this, TICK_MS);
        }
    };

    private MemoryProbe.Snapshot sample(String phase) {
        MemoryProbe.Snapshot snap = MemoryProbe.take(this);
        if (snap.pssKb > pssPeakKb) pssPeakKb = snap.pssKb;
        if (snap.availMB() > 0 && snap.availMB() < availMinMB) availMinMB = snap.availMB();
        usedMaxMB = Math.max(usedMaxMB, (snap.totalKb - snap.availKb) / 1024.0);
        lowMemory |= snap.lowMemory;
        try {
            JSONObject item = new JSONObject();
            item.put("t", snap.timeMs - startMs);
            item.put("phase", phase);
            item.put("pssMB", MemoryProbe.round1(snap.pssMB()));
            item.put("availMB", MemoryProbe.round1(snap.availMB()));
            item.put("trimLevel", SystemMemoryProbe.lastTrimLevel());
            samples.put(item);
        } catch (Throwable ignored) {}
        return snap;
    }

    /**
     * Runs once: stops sampling, destroys the WebView and measures right away and 5 s later, then
     * saves and sends the result and finishes.
     */
    private void end() {
        if (ended) return;
        ended = true;
        handler.removeCallbacksAndMessages(null);
        sample("webview");
        webView.stopLoading();
        webView.destroy();
        MemoryProbe.Snapshot destroyed = sample("webview_destroy");
        handler.postDelayed(() -> {
            MemoryProbe.Snapshot later = sample("webview_release");
            release = new JSONObject();
            try {
                release.put("destroyPssMB", MemoryProbe.round1(destroyed.pssMB()));
                release.put("pss5sMB", MemoryProbe.round1(later.pssMB()));
                release.put("avail5sMB", MemoryProbe.round1(later.availMB()));
            } catch (Throwable ignored) {}
            String json = result().toString();
            PerfReportStore.saveWebView(this, json);
            ResultReceiver receiver = getIntent().getParcelableExtra("receiver");
            if (receiver != null) {
                Bundle data = new Bundle();
                data.putString("result", json);
                receiver.send(RESULT_OK, data);
            }
            finish();
        }, RELEASE_WAIT_MS);
    }

    private JSONObject result() {
        JSONObject o = new JSONObject();
        try {
            o.put("initMs", initMs);
            o.put("pageFinishedMs", pageFinishedMs);
            o.put("feedSeen", firstFeedRequestMs >= 0);
            o.put("firstFeedRequestMs", firstFeedRequestMs);
            o.put("loginDetected", loginDetected);
            o.put("everVideoPlayed", playMs > 0);
            o.put("videoPlaying", videoPlaying);
            o.put("playMs", playMs);
            o.put("videoWidth", videoWidth);
            o.put("videoHeight", videoHeight);
            o.put("pssPeakMB", MemoryProbe.round1(pssPeakKb / 1024.0));
            o.put("availMinMB", availMinMB == Double.MAX_VALUE ? -1 : MemoryProbe.round1(availMinMB));
            o.put("usedMaxMB", MemoryProbe.round1(usedMaxMB));
            o.put("lowMemory", lowMemory || SystemMemoryProbe.lowMemoryCount() > 0);
            o.put("trimEvents", SystemMemoryProbe.trimEventsJson(startMs));
            o.put("samples", samples);
            o.put("rendererGone", rendererGone);
            o.put("timedOut", timedOut);
            o.put("cancelled", cancelled);
            if (release != null) o.put("release", release);
        } catch (Throwable ignored) {}
        return o;
    }

    private static boolean hasLoginCookie() {
        try {
            for (String host : LOGIN_HOSTS) {
                String c = CookieManager.getInstance().getCookie(host);
                if (c != null && (c.contains("sessionid=") || c.contains("sid_guard=") || c.contains("sid_tt="))) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) { cancelled = true; end(); }
            return true;
        }
        return super.dispatchKeyEvent(event);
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

    @Override
    protected void onDestroy() {
        unregisterReceiver(cancelReceiver);
        handler.removeCallbacksAndMessages(null);
        // Closed some other way: PerfTest falls back to the partial result saved on each tick.
        if (!ended) webView.destroy();
        super.onDestroy();
    }
}

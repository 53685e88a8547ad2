/*
 * Runs a full-screen short-video player driven by remote-control keys. A WebView first handles QR
 * login, checked by polling session cookies. It then loads the recommended feed, where an injected
 * script collects direct media URLs and pushes them as JSON batches through the yjtvFeed bridge.
 * onFeedJson turns those batches into Item entries. Once enough items arrive, or a deadline fires,
 * the WebView is destroyed and an ExoPlayer plays items from a sliding window. A hidden second
 * WebView fetches more items as playback nears the window end. Bridge and request callbacks post
 * to the main-thread handler, and every runnable checks phase first, so stale timers do nothing.
 */
package com.lanronia.tv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 短视频播放：
 *   1. 未登录时在 WebView 里扫码登录抖音（cookie 存于 CookieManager）
 *   2. 登录后打开抖音推荐流，由注入脚本采集视频地址
 *   3. 取到足够地址后销毁 WebView，切换 ExoPlayer 原生播放；接近列表尾部时用后台 WebView 补视频
 */
public final class ShortVideoActivity extends Activity {
    /**
     * Result extras written by finishShort: items still in the window, first frames rendered, item
     * switches, failures, and the phase at exit.
     */
    public static final String EXTRA_ITEMS = "items";
    public static final String EXTRA_PLAYED = "played";
    public static final String EXTRA_SWITCHES = "switches";
    public static final String EXTRA_FAILS = "fails";
    public static final String EXTRA_PHASE = "phase";

    /**
     * Sent as the Referer header on every native media request built in buildSource.
     */
    private static final String REFERER = "https://www.douyin.com/";
    private static final String DOUYIN_LOGIN_URL =
            "https://www.douyin.com/login_page?service=https%3A%2F%2Fwww.douyin.com%2F";
    /**
     * Loaded both by loadFeed in the main WebView and by every refill WebView in startRefill.
     */
    private static final String DOUYIN_URL = "https://www.douyin.com/?recommend=1";

    /**
     * MIN_ITEMS_TO_PLAY is the count at which onFeedJson schedules nativeSoon, and the count below
     * which mergeFallback still tops up. MAX_ITEMS is the hard cap enforced by addItem.
     */
    private static final int MIN_ITEMS_TO_PLAY = 3;
    private static final int MAX_ITEMS = 200;
    /**
     * Window kept by trimWindow. At index 12, KEEP_BEFORE 5 drops the first 7 entries, so the
     * current item becomes index 5. KEEP_AFTER 10 then keeps at most entries 0..15, 16 items in
     * all.
     */
    private static final int KEEP_BEFORE = 5;
    private static final int KEEP_AFTER = 10;
    /**
     * A refill starts when at most 5 items remain after the current one and stops early after 10
     * new items. An empty refill blocks new ones for 15 s. refillPump repeats every 1.5 s, and
     * refillDeadline ends any refill after 30 s.
     */
    private static final int REFILL_AHEAD_TRIGGER = 5;
    private static final int REFILL_TARGET = 10;
    private static final long REFILL_COOLDOWN_MS = 15_000L;
    private static final long REFILL_PUMP_MS = 1500L;
    private static final long REFILL_MAX_MS = 30_000L;

    /**
     * loginPoll checks cookies every 1.5 s; loginTimeout turns the login stage into PHASE_ERROR
     * after 240 s.
     */
    private static final long LOGIN_POLL_MS = 1500L;
    private static final long LOGIN_TIMEOUT_MS = 240_000L;
    /**
     * FEED_PAGE_TIMEOUT_MS delays feedTimeout, after which an empty list becomes an error.
     * LOAD_TIMEOUT_MS is how long one URL may go without a first frame before loadTimeout fails
     * it.
     */
    private static final int FEED_PAGE_TIMEOUT_MS = 60_000;
    private static final long LOAD_TIMEOUT_MS = 20_000L;
    /**
     * Values of the phase field. Nearly every runnable and callback returns early unless phase
     * matches the stage it belongs to.
     */
    private static final int PHASE_LOGIN = 0;
    private static final int PHASE_FEED = 1;
    private static final int PHASE_PLAY = 2;
    private static final int PHASE_ERROR = 3;

    // ===== 页面注入脚本 =====
    // 扫描 RENDER_DATA、页面数据对象与内联脚本，并挂钩 fetch/XHR 与 <video>；
    // 递归遍历对象，凡带 video.play_addr(.url_list) 即取 mp4/m3u8 地址，去重后经 yjtvFeed 桥分批推回。
    private static final String FEED_HOOK_JS =
            "(function(){try{if(window.__yjtvFeedHooked)return 'ok';window.__yjtvFeedHooked=1;"
            + "var sent={},batch=[],st={f:0,x:0,j:0,s:0,v:0,b:0,i:0};"
            + "function abs(u){if(!u||typeof u!=='string')return '';u=u.replace(/\\\\u0026/g,'&');if(u.indexOf('//')===0)u='https:'+u;return u;}"
            + "function isMedia(u){if(!u)return false;if(u.indexOf('douyinvod')>=0)return true;if(u.indexOf('/video/tos/')>=0)return true;if(u.indexOf('/aweme/v1/play/')>=0)return true;if(u.indexOf('snssdk')>=0)return true;return /\\.mp4(\\?|$)/i.test(u)||/\\.m3u8(\\?|$)/i.test(u);}"
            + "function pushUrl(a,u){u=abs(u);if(u&&isMedia(u)&&a.indexOf(u)<0)a.push(u);}"
            + "function collect(a,o){if(!o)return;if(Object.prototype.toString.call(o)==='[object Array]'){for(var i=0;i<o.length;i++){var x=o[i];"
            + "if(typeof x==='string')pushUrl(a,x);else if(x){if(x.url_list)collect(a,x.url_list);if(x.play_addr)collect(a,x.play_addr);if(x.play_addr_h264)collect(a,x.play_addr_h264);if(x.play_addr_265)collect(a,x.play_addr_265);if(x.url)pushUrl(a,x.url);}}}"
            + "else{if(o.url_list)collect(a,o.url_list);if(o.play_addr)collect(a,o.play_addr);if(o.play_addr_h264)collect(a,o.play_addr_h264);if(o.play_addr_265)collect(a,o.play_addr_265);if(o.url)pushUrl(a,o.url);}}"
            + "function add(it){try{if(!it||typeof it!=='object')return;var v=it.video;if(!v||typeof v!=='object')return;var a=[];collect(a,v);"
            + "if(v.bit_rate)collect(a,v.bit_rate);if(!a.length)return;a.sort(function(x,y){var xm=/\\.mp4/i.test(x)?1:0,ym=/\\.mp4/i.test(y)?1:0;return ym-xm;});"
            + "var id=String(it.aweme_id||it.awemeId||it.group_id||it.item_id||'');var key=id||a[0];if(sent[key])return;sent[key]=1;"
            + "batch.push({id:id,u:a.slice(0,3),w:v.width||0,h:v.height||0,d:v.duration||0});if(batch.length>=4)flush();}catch(e){}}"
            + "function flushStats(){try{if(window.yjtvFeed&&window.yjtvFeed.stats)window.yjtvFeed.stats(JSON.stringify(st));}catch(e){}}"
            + "function flush(){try{flushStats();if(!batch.length)return;var b=batch;batch=[];st.b++;st.i+=b.length;if(window.yjtvFeed&&window.yjtvFeed.push)window.yjtvFeed.push(JSON.stringify(b));}catch(e){}}"
            + "function walk(o,d,depth){if(!o||typeof o!=='object'||d>depth)return;if(Object.prototype.toString.call(o)==='[object Array]'){if(o.length<=200)for(var i=0;i<o.length;i++)walk(o[i],d+1,depth);return;}"
            + "if(o.aweme_id||o.awemeId)add(o);if(o.aweme_list&&o.aweme_list.length)for(var j=0;j<o.aweme_list.length&&j<60;j++)add(o.aweme_list[j]);if(o.aweme_detail)add(o.aweme_detail);"
            + "for(var k in o){if(k==='video'||k==='author'||k==='desc'||k==='statistics'||k==='music'||k==='images'||k==='text_extra'||k==='cha_list')continue;var c=o[k];if(c&&typeof c==='object')walk(c,d+1,depth);}}"
            + "function handle(t){try{if(!t||typeof t!=='string')return;if(t.length<80||t.length>5000000)return;var c=t.charAt(0);if(c!=='{'&&c!=='[')return;"
            + "if(t.indexOf('play_addr')<0&&t.indexOf('aweme_list')<0&&t.indexOf('aweme_detail')<0)return;var o=JSON.parse(t);st.j++;walk(o,0,8);flush();}catch(e){}}"
            + "window.__yjtvFeedScan=function(){try{var el=document.getElementById('RENDER_DATA');if(el&&el.textContent){st.s=1;var t=el.textContent;try{t=decodeURIComponent(t);}catch(e){}handle(t);}}catch(e){}"
            + "try{if(window._ROUTER_DATA)walk(window._ROUTER_DATA,0,10);}catch(e){}try{if(window.__INITIAL_STATE__)walk(window.__INITIAL_STATE__,0,10);}catch(e){}try{if(window.__NEXT_DATA__)walk(window.__NEXT_DATA__,0,10);}catch(e){}"
            + "try{var ss=document.scripts||[];for(var i=0;i<ss.length&&i<300;i++){var s=ss[i];if(s.src)continue;var t=s.textContent||'';if(t.length>200&&t.length<3000000&&t.indexOf('play_addr')>=0&&(t.indexOf('aweme_list')>=0||t.indexOf('aweme_detail')>=0)){var m=t.indexOf('{');if(m>=0)handle(t.substring(m));}}}catch(e){}flush();};"
            + "var of=window.fetch;if(of){window.fetch=function(){st.f++;var p=of.apply(this,arguments);try{p.then(function(r){try{var ct=r.headers&&r.headers.get?r.headers.get('content-type')||'':'';if(r&&r.clone&&(ct.indexOf('json')>=0||ct===''))r.clone().text().then(handle,function(){});}catch(e){}},function(){});}catch(e){}return p;};}"
            + "var OP=window.XMLHttpRequest&&XMLHttpRequest.prototype.open;var SE=window.XMLHttpRequest&&XMLHttpRequest.prototype.send;"
            + "if(OP&&SE){XMLHttpRequest.prototype.open=function(m,u){try{this.__yjU=u;}catch(e){}return OP.apply(this,arguments);};"
            + "XMLHttpRequest.prototype.send=function(){st.x++;var x=this;try{x.addEventListener('load',function(){try{var t=x.responseText;if(t&&(t.indexOf('play_addr')>=0||t.indexOf('aweme_list')>=0))handle(t);}catch(e){}});}catch(e){}return SE.apply(this,arguments);};}"
            + "var tries=0;var iv=setInterval(function(){try{var vs=document.querySelectorAll('video');st.v=vs.length;for(var i=0;i<vs.length;i++){var v=vs[i];var s=v.currentSrc||'';"
            + "if(s&&(s.indexOf('http')===0)&&!sent[s]){sent[s]=1;batch.push({id:'',u:[s],w:v.videoWidth||0,h:v.videoHeight||0,d:0});}"
            + "if(v.videoWidth>0&&v.paused){try{v.muted=true;v.play();}catch(e){}}}}catch(e){}if(tries===1||tries===3||tries===8)window.__yjtvFeedScan();flush();if(++tries>12)clearInterval(iv);},2000);"
            + "function pumpScroll(){try{var best=null,bd=0;"
            + "try{var vs0=document.querySelectorAll('video');for(var vi=0;vi<vs0.length;vi++)vs0[vi].muted=true;}catch(e){}"
            + "var es=document.querySelectorAll('div,section,main,ul');for(var i=0;i<es.length&&i<400;i++){var e=es[i];var c=e.clientHeight,s=e.scrollHeight;if(c>=300&&s>=c+80&&s-c>bd){best=e;bd=s-c;}}"
            + "try{var wv=new WheelEvent('wheel',{deltaY:Math.round((window.innerHeight||720)*0.8),deltaMode:0,bubbles:true,cancelable:true});(best||document.body||document.documentElement).dispatchEvent(wv);window.dispatchEvent(wv);}catch(e){}if(best){best.scrollTop+=Math.round(best.clientHeight*0.9);best.dispatchEvent(new Event('scroll',{bubbles:true}));}else{window.scrollBy(0,Math.round((window.innerHeight||720)*0.8));}"
            + "window.__yjtvFeedScan();}catch(e){}}window.__yjtvFeedPump=pumpScroll;var pts=[5000,9000,13000,17000,21000,25000];for(var pi=0;pi<pts.length;pi++)setTimeout(function(){if(st.i<6)pumpScroll();},pts[pi]);window.__yjtvFeedScan();return 'hook';}catch(e){return 'err';}})()";
    /**
     * Bounds the nativeSoon delay. The delay is the grace period, shortened as the page load nears
     * FEED_COLLECT_MAX_MS. Example: a batch reaching 3 items 11 s after feedLoadMs waits min(2500,
     * 12000−11000) = 1000 ms; after 12 s the delay is 0.
     */
    private static final long FEED_COLLECT_MAX_MS = 12_000L;
    private static final long FIRST_BATCH_GRACE_MS = 2_500L;

    // 读不到 WebView 的 Chrome 版本号时使用
    private static final String FALLBACK_CHROME = "120.0.0.0";

    /**
     * Delay of readyDeadline: 30 s after the feed load starts or the page finishes, playback
     * begins with whatever items exist.
     */
    private static final long FEED_READY_DEADLINE_MS = 30_000L;

    /**
     * Bound to the main looper, so every runnable and every bridge post touches items, index and
     * the views on one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FrameLayout root;
    private SurfaceView surface;
    private TextView status;
    private TextView hint;
    /**
     * webView is the visible login/feed page and is destroyed on entering PHASE_PLAY. refillView
     * exists only while refilling is true.
     */
    private WebView webView;
    private WebView refillView;
    private ExoPlayer player;
    private DefaultTrackSelector trackSelector;

    /**
     * Holds one video. urls has up to four http(s) candidates, tried in order via urlTry. w, h and
     * duration come straight from the page batch and are 0 when the page gave none.
     */
    private static final class Item {
        final String id;        // 抖音 aweme_id
        final String[] urls;    // 多直链候选，播放失败时按序回退
        final int w, h, duration;
        Item(String id, String[] urls, int w, int h, int duration) {
            this.id = id; this.urls = urls; this.w = w; this.h = h; this.duration = duration;
        }
    }

    /**
     * items is the playback window, trimmed around index. seenIds remembers every id ever
     * accepted, so ids trimmed out of the window are still refused later.
     */
    private final List<Item> items = new ArrayList<>();
    /**
     * fallbackUrls collects intercepted media request URLs for mergeFallback. requestSeen is
     * synchronized because shouldInterceptRequest adds to it off the main thread.
     */
    private final List<String> fallbackUrls = new ArrayList<>();
    private final Set<String> seenIds = new HashSet<>();
    private final Set<String> requestSeen = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Volatile because onMediaRequest reads fallbackCount and phase on the WebView's request
     * thread.
     */
    private volatile int fallbackCount;
    private volatile int phase = PHASE_FEED;   // 0登录 1加载表 2播放 3出错待重试
    /**
     * -1 until enterNative's first playIndex; later shifted down by trimWindow whenever leading
     * items are dropped.
     */
    private int index = -1;
    /**
     * Selects the candidate within items[index].urls; reset to 0 by playIndex and advanced by
     * onItemFailed.
     */
    private int urlTry = 0;
    private boolean destroyed;
    /**
     * While set, statusHide leaves the current message alone. Error screens, the paused notice and
     * the stats overlay use it.
     */
    private boolean statusSticky;
    /**
     * Set when nativeSoon is posted for the current feed load; cleared by loadFeed and
     * enterNative.
     */
    private boolean nativeScheduled;

    // 统计（统计浮层 + summary）
    private long enteredMs;
    private int playedCount;          // 成功出首帧次数
    private int switchCount;          // 上下切条次数
    private int failCount;            // 播放失败次数
    /**
     * Counts bridge batches that added at least one new item, in both the feed and refill stages.
     */
    private int batches;
    /**
     * Incremented on the request thread for every media-looking request in any phase.
     */
    private volatile int mediaRequests;
    private boolean loggedIn;
    // 后台预取
    private boolean refilling;
    /**
     * refillAdded counts items gained by the current refill. refillCooldownUntil is an
     * elapsedRealtime instant before which no refill starts.
     */
    private int refillAdded;
    private int refillCount;
    private int refillPumps;
    private long refillCooldownUntil;
    private boolean pendingAdvance;   // 撞窗口尾部等待预取补视频，补到后接续切条
    private boolean statsVisible;     // INFO 键切换的统计浮层
    private long firstFrameMs = -1L;  // 最近一次首帧耗时
    private long feedLoadMs;          // 首帧耗时起点
    /**
     * Cleared by playCurrentUrl for each new URL and set on its first rendered frame; loadTimeout
     * checks it.
     */
    private boolean firstFrameForLoad;
    // JS 采集统计（随 summary 上报）
    private volatile int jsBatches;
    /**
     * Page-side counters, overwritten on each bridge stats call from the bridge thread, hence
     * volatile.
     */
    private volatile int jsFetch;
    private volatile int jsXhr;
    private volatile int jsJson;
    private volatile int jsSsr;
    private volatile int jsVideos;

    /**
     * Both paths build the same WebView. With a session cookie it goes straight to the feed.
     * Otherwise it loads the login page and arms loginPoll and loginTimeout, which loadFeed and
     * enterNative later cancel.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // 反屏保：播放页常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Start time for the prepMs log in enterNative and the seconds count in the summary.
        enteredMs = SystemClock.elapsedRealtime();

        buildUi();
        // Must run before createWebView, because the data-directory suffix can only be set before
        // the process's first WebView.
        ensureWebViewDataDir();
        // Reflects only whether a session cookie is present now, not whether the session is still
        // valid on the server.
        loggedIn = hasLoginCookie();
        LogStore.add("SHORT", "enter loggedIn=" + loggedIn);
        if (loggedIn) {
            phase = PHASE_FEED;
            setStatus("正在打开抖音推荐流…\n（首次可能需要 20–40 秒）");
            setHint("返回退出");
            createWebView();
            loadFeed();
        } else {
            phase = PHASE_LOGIN;
            // 出现滑块验证时的操作提示放在副提示浮层
            setStatus("抖音视频：请用手机抖音扫码登录\n登录后自动开始播放 · 返回退出");
            setHint("如出现滑块验证，可先返回并运行「短视频性能体检」完成登录");
            createWebView();
            webView.loadUrl(DOUYIN_LOGIN_URL);
            handler.postDelayed(loginPoll, LOGIN_POLL_MS);
            handler.postDelayed(loginTimeout, LOGIN_TIMEOUT_MS);
        }
    }

    /**
     * Child order matters. The surface sits at index 0, then status and hint. createWebView and
     * startRefill insert their WebViews at index 1, above the surface but below both text
     * overlays, so messages stay readable over the page.
     */
    private void buildUi() {
        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);

        surface = new SurfaceView(this);
        surface.setVisibility(View.GONE);
        // 默认铺满，拿到视频宽高后按比例缩放（见 applyVideoSize）
        root.addView(surface, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        status = new TextView(this);
        status.setTextColor(0xFFFFFFFF);
        status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        status.setLineSpacing(dp(4), 1f);
        status.setBackgroundColor(0xB0000000);
        status.setPadding(dp(20), dp(14), dp(20), dp(14));
        // 状态浮层宽度限制在屏宽 72%
        int screenW = getResources().getDisplayMetrics().widthPixels;
        // Example: on a 1920-pixel-wide display, the status box wraps at 1382 pixels.
        status.setMaxWidth((int) (screenW * 0.72f));
        FrameLayout.LayoutParams statusLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.START);
        statusLp.setMargins(dp(24), dp(24), dp(24), 0);
        root.addView(status, statusLp);

        hint = new TextView(this);
        hint.setTextColor(0xFFB0BEC5);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        hint.setBackgroundColor(0x88000000);
        hint.setPadding(dp(16), dp(8), dp(16), dp(8));
        FrameLayout.LayoutParams hintLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.START);
        hintLp.setMargins(dp(24), 0, dp(24), dp(20));
        root.addView(hint, hintLp);

        setContentView(root);
    }

    /**
     * Every call cancels a pending statusHide. A message only auto-hides if the caller reposts
     * statusHide afterwards, as showPlaying and the seek keys do.
     */
    private void setStatus(String text, boolean sticky) {
        statusSticky = sticky;
        handler.removeCallbacks(statusHide);
        status.setText(text);
        status.setVisibility(View.VISIBLE);
    }

    private void setStatus(String text) {
        setStatus(text, false);
    }

    /**
     * Null or empty hides the hint overlay entirely instead of showing an empty bar.
     */
    private void setHint(String text) {
        if (text == null || text.isEmpty()) {
            hint.setVisibility(View.GONE);
        } else {
            hint.setText(text);
            hint.setVisibility(View.VISIBLE);
        }
    }

    // 延时收起状态浮层；播放中改为只显示条目序号
    private final Runnable statusHide = new Runnable() {
        // During playback the status is shrunk to the item counter rather than hidden. In other
        // phases it is hidden. It is skipped entirely while the message is sticky.
        @Override public void run() {
            if (destroyed || statusSticky) return;
            if (phase == PHASE_PLAY && index >= 0) {
                setStatus("第 " + (index + 1) + " / " + items.size() + " 条", false);
            } else {
                status.setVisibility(View.GONE);
            }
        }
    };

    // ===== WebView（登录 + 抓地址表）===============================================

    private static void ensureWebViewDataDir() {
        // dataDirSet is static, so the suffix is attempted once per process.
        // setDataDirectorySuffix exists from API 28; an exception from it is swallowed, and the
        // flag is set either way.
        if (dataDirSet) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                WebView.setDataDirectorySuffix("perf");
            } catch (Throwable t) {
                // 已初始化时抛错，忽略
            }
        }
        dataDirSet = true;
    }

    // 桌面浏览器表型的 WebView，主页面与后台预取共用
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private WebView newFeedWebView() {
        // Builds the WebView shared by the main page and refill pages. It has JavaScript, DOM
        // storage, autoplay without a gesture, no file or content access, and no popups or zoom.
        WebView wv = new WebView(this);
        wv.setBackgroundColor(0xFF000000);
        WebSettings s = wv.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setSupportMultipleWindows(false);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setSaveFormData(false);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        // WebView UA 改写为桌面 Chrome
        s.setUserAgentString(desktopUa(s.getUserAgentString()));
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // Cookies, including third-party ones, are accepted, so the session from the QR login
        // lands in the shared CookieManager and also serves the refill WebView.
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(wv, true);

        // Each WebView gets its own FeedBridge. All of them feed the same onFeedJson, which tells
        // feed data from refill data by phase and refilling.
        wv.addJavascriptInterface(new FeedBridge(), "yjtvFeed");
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Scripts are injected at page start and again at finish. The hook script sets
                // __yjtvFeedHooked and returns early on a second run in the same document, so
                // fetch and XHR are wrapped only once.
                if (destroyed) return;
                // 页面 navigator 表型改为桌面 Win32，并装上地址采集脚本
                view.evaluateJavascript(DESKTOP_JS + ";" + FEED_HOOK_JS, null);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (destroyed) return;
                // 加载完成后再注入一次并立即扫描
                view.evaluateJavascript(DESKTOP_JS + ";" + FEED_HOOK_JS, null);
                // Triggers an immediate scan so server-rendered data present after load is picked
                // up without waiting for the script's 2-second interval.
                view.evaluateJavascript("(function(){try{window.__yjtvFeedScan&&window.__yjtvFeedScan();}catch(e){}})()", null);
                // 主页面：重新计时取列表超时与进原生播放的期限
                if (phase == PHASE_FEED && view == webView) {
                    feedLoadMs = SystemClock.elapsedRealtime();
                    handler.removeCallbacks(feedTimeout);
                    handler.removeCallbacks(readyDeadline);
                    handler.postDelayed(feedTimeout, FEED_PAGE_TIMEOUT_MS);
                    handler.postDelayed(readyDeadline, FEED_READY_DEADLINE_MS);
                }
                // 后台预取页：开始定时滚动，促使页面加载下一批视频
                if (refilling && view == refillView) {
                    // The refill pump starts 600 ms after the refill page finishes. The removal
                    // keeps this from running alongside the chain startRefill already posted.
                    handler.removeCallbacks(refillPump);
                    handler.postDelayed(refillPump, 600);
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Runs on a WebView background thread for every resource. It only observes
                // media-looking URLs and always returns null, so the WebView performs the load
                // itself.
                try {
                    String url = request.getUrl().toString();
                    if (isMediaUrl(url)) onMediaRequest(url);
                } catch (Throwable ignored) {}
                return null;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false keeps every navigation inside this WebView, including login
                // redirects.
                return false;
            }
        });
        return wv;
    }

    private void createWebView() {
        // Given focus so remote-control keys reach the login page, and inserted at index 1 beneath
        // the status overlays.
        webView = newFeedWebView();
        webView.setFocusable(true);
        webView.requestFocus();
        root.addView(webView, 1, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Static so it survives across activity instances in the same process, matching the
     * once-per-process rule for the data-directory suffix.
     */
    private static boolean dataDirSet;

    /**
     * Enters PHASE_FEED from onCreate, loginPoll and retry. It cancels loginTimeout and resets the
     * first-frame clock. It arms feedTimeout and readyDeadline, which onPageFinished re-arms once
     * the page loads.
     */
    private void loadFeed() {
        if (destroyed) return;
        handler.removeCallbacks(loginTimeout);
        phase = PHASE_FEED;
        nativeScheduled = false;
        feedLoadMs = SystemClock.elapsedRealtime();
        setStatus("正在打开抖音推荐流…\n正在取视频列表，请稍候");
        setHint("返回退出");
        webView.loadUrl(DOUYIN_URL);
        handler.removeCallbacks(feedTimeout);
        handler.removeCallbacks(readyDeadline);
        // 60s 仍无地址判超时；30s 已有地址即进原生播放
        handler.postDelayed(feedTimeout, FEED_PAGE_TIMEOUT_MS);
        handler.postDelayed(readyDeadline, FEED_READY_DEADLINE_MS);
        LogStore.add("SHORT", "load feed items=" + items.size());
    }

    // JS 桥：页面把抓到的播放表 JSON 推过来（非主线程回调）
    private final class FeedBridge {
        @JavascriptInterface
        public void push(String json) {
            // Called on a bridge thread. The string is only handed to the main thread, where
            // onFeedJson does all parsing and list changes.
            if (json == null) return;
            handler.post(() -> onFeedJson(json));
        }

        @JavascriptInterface
        public void log(String s) {
            // Log lines from the page are cut to 40 characters before posting, so a runaway page
            // cannot flood LogStore with long entries.
            if (s == null) return;
            final String clipped = s.length() > 40 ? s.substring(0, 40) : s;
            handler.post(() -> {
                if (destroyed) return;
                LogStore.add("SHORT", "js " + clipped);
            });
        }

        // 页面计数器回传（每次 flush 捎带），最终进 summary。
        @JavascriptInterface
        public void stats(String json) {
            // Payloads over 400 characters are dropped. A parse failure leaves the previous
            // counter values in place.
            if (json == null || json.length() > 400) return;
            try {
                JSONObject o = new JSONObject(json);
                jsFetch = o.optInt("f");
                jsXhr = o.optInt("x");
                jsJson = o.optInt("j");
                jsSsr = o.optInt("s");
                jsVideos = o.optInt("v");
                jsBatches = o.optInt("b");
            } catch (Throwable ignored) {}
        }
    }

    // === 预取：播放接近列表尾部时后台补视频 ===============================
    private final Runnable refillDeadline = () -> stopRefill();
    /**
     * Repeats every REFILL_PUMP_MS while refilling. Each round sends synthetic native input, then
     * calls the page's own __yjtvFeedPump scroll-and-scan. stopRefill removes it.
     */
    private final Runnable refillPump = new Runnable() {
        @Override
        public void run() {
            if (destroyed || !refilling) return;
            // Incremented before dispatchRefillWheel, so its key step fires on rounds 3, 6, 9 and
            // so on.
            refillPumps++;
            final WebView rv = refillView;
            if (rv != null) {
                dispatchRefillWheel(rv);
                try {
                    rv.evaluateJavascript(
                            "(function(){try{window.__yjtvFeedPump&&window.__yjtvFeedPump();}catch(e){}})()",
                            null);
                } catch (Throwable ignored) {}
            }
            handler.postDelayed(this, REFILL_PUMP_MS);
        }
    };

    /**
     * mediaRequests counts every match in any phase. Only during PHASE_FEED are URLs recorded, at
     * most 30 distinct ones, with requestSeen deduplicating on the request thread before the
     * main-thread list add.
     */
    private void onMediaRequest(String url) {
        mediaRequests++;
        if (phase != PHASE_FEED) return;
        if (fallbackCount >= 30 || url == null || !requestSeen.add(url)) return;
        fallbackCount++;
        handler.post(() -> {
            if (destroyed) return;
            if (!fallbackUrls.contains(url)) fallbackUrls.add(url);
        });
    }

    /**
     * Expects a JSON array of {id, u, w, h, d} objects. Entries without any http(s) URL in their
     * first four u values are skipped. Malformed JSON is logged by exception class only.
     */
    private void onFeedJson(String json) {
        if (destroyed) return;
        // 预取中（phase 已是 PLAY）也接收：补进 items，撞窗口尾部时接续切条
        if (phase != PHASE_FEED && !refilling) return;
        // Runs on the main thread via FeedBridge.push, so items and index cannot change mid-parse.
        try {
            JSONArray arr = new JSONArray(json);
            int added = 0;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                String id = o.optString("id", "");
                JSONArray u = o.optJSONArray("u");
                if (u == null || u.length() == 0) continue;
                List<String> urls = new ArrayList<>();
                // The page script sends at most three URLs per entry; this loop reads at most four
                // and keeps only absolute http(s) ones.
                for (int j = 0; j < u.length() && j < 4; j++) {
                    String s = u.optString(j, "");
                    if (s.startsWith("http://") || s.startsWith("https://")) urls.add(s);
                }
                if (urls.isEmpty()) continue;
                if (addItem(id, urls, o.optInt("w"), o.optInt("h"), o.optInt("d"))) added++;
            }
            // A batch counts only when it adds at least one new item. A batch of duplicates
            // changes no status, timer or counter.
            if (added > 0) {
                batches++;
                if (phase == PHASE_FEED) {
                    LogStore.add("SHORT", "batch " + batches + " +" + added + " total=" + items.size());
                    setStatus("已取到 " + items.size() + " 条视频地址\n正在准备原生播放…");
                    // Each qualifying batch reposts nativeSoon. A quick run of batches therefore
                    // keeps deferring the switch until 2.5 s pass with no new batch, or
                    // FEED_COLLECT_MAX_MS is reached.
                    if (items.size() >= MIN_ITEMS_TO_PLAY) {
                        nativeScheduled = true;
                        handler.removeCallbacks(nativeSoon);
                        // If feedLoadMs was never set, elapsed counts as 0 and the full grace
                        // period applies.
                        long elapsed = feedLoadMs <= 0 ? 0 : SystemClock.elapsedRealtime() - feedLoadMs;
                        handler.postDelayed(nativeSoon, Math.min(FIRST_BATCH_GRACE_MS,
                                Math.max(0L, FEED_COLLECT_MAX_MS - elapsed)));
                    }
                } else {
                    // In the refill path, new items go past the window end, and trimWindow cuts
                    // the tail back to KEEP_AFTER after index. A waiting down press resumes on the
                    // next main-loop turn, and the refill then stops.
                    refillAdded += added;
                    LogStore.add("SHORT", "refill +" + added + " total=" + items.size());
                    trimWindow();
                    if (pendingAdvance && index >= 0 && index + 1 < items.size()) {
                        pendingAdvance = false;
                        int next = index + 1;
                        handler.post(() -> { if (!destroyed && phase == PHASE_PLAY) playIndex(next); });
                        stopRefill();
                    } else if (refillAdded >= REFILL_TARGET) {
                        stopRefill();
                    }
                }
            }
        } catch (Throwable t) {
            LogStore.add("SHORT", "feed json error " + t.getClass().getSimpleName());
        }
    }

    /**
     * Refuses the item when the list is full, when its id matches an item in the window, when its
     * first URL equals any candidate of an item in the window, or when its id was ever accepted
     * before. An empty id skips the id checks and relies on the URL check, which only spans the
     * current window.
     */
    private boolean addItem(String id, List<String> urls, int w, int h, int duration) {
        if (items.size() >= MAX_ITEMS) return false;
        String primary = urls.get(0);
        for (Item item : items) {
            if (id != null && !id.isEmpty() && id.equals(item.id)) return false;
            for (String old : item.urls) {
                if (primary.equals(old)) return false;
            }
        }
        if (id != null && !id.isEmpty() && seenIds.contains(id)) return false;
        if (id != null && !id.isEmpty()) seenIds.add(id);
        items.add(new Item(id,
                urls.toArray(new String[0]), w, h, duration));
        return true;
    }

    /**
     * Only tops up when fewer than 3 items exist. It adds up to 6 single-URL items if the list is
     * empty, otherwise up to 4. Example: with 1 item and 10 fallback URLs, it stops after 4 are
     * accepted, leaving 5.
     */
    private void mergeFallback() {
        if (items.size() >= MIN_ITEMS_TO_PLAY) return;
        int max = items.isEmpty() ? 6 : 4;
        int merged = 0;
        for (String url : fallbackUrls) {
            if (items.size() >= MAX_ITEMS || merged >= max) break;
            ArrayList<String> one = new ArrayList<>(Collections.singletonList(url));
            if (addItem("", one, 0, 0, 0)) merged++;
        }
        if (merged > 0) LogStore.add("SHORT", "fallback merged +" + merged + " total=" + items.size());
    }

    // ===== 登录检测 + 读条兜底 =====================================================

    private final Runnable loginPoll = new Runnable() {
        // Polls until a session cookie appears. On success it stops reposting and starts loadFeed
        // after 2.2 s, rechecking phase first so a timeout or exit in between wins.
        @Override
        public void run() {
            if (destroyed || phase != PHASE_LOGIN) return;
            if (hasLoginCookie()) {
                loggedIn = true;
                LogStore.add("SHORT", "login cookie detected");
                setStatus("登录成功，正在打开抖音推荐视频…\n（首次可能需要 20–40 秒）");
                handler.postDelayed(() -> {
                    if (!destroyed && phase == PHASE_LOGIN) loadFeed();
                }, 2200);
            } else {
                // 尚未登录：继续轮询
                handler.postDelayed(this, LOGIN_POLL_MS);
            }
        }
    };

    /**
     * Sticky error that waits for OK, which dispatchKeyEvent routes to retry while in PHASE_ERROR.
     */
    private final Runnable loginTimeout = () -> {
        if (destroyed || phase != PHASE_LOGIN) return;
        phase = PHASE_ERROR;
        setStatus("等待登录超时。\n\n按 OK 重试，按返回退出。\n也可以先返回，用「短视频性能体检」完成扫码登录，再回来。",
                true);
        setHint("OK 重试 · 返回退出");
    };

    /**
     * Ends PHASE_FEED 60 s after the last (re)arm. With no items it shows a sticky error.
     * Otherwise it tops up from fallbackUrls and starts playback.
     */
    private final Runnable feedTimeout = () -> {
        if (destroyed || phase != PHASE_FEED) return;
        if (items.isEmpty()) {
            phase = PHASE_ERROR;
            setStatus("没有从抖音页面取到视频地址。\n\n可能页面还没加载完，或登录态已失效。\n按 OK 重试，按返回退出。", true);
            setHint("OK 重试 · 返回退出");
            LogStore.add("SHORT", "feed timeout, items=0 batches=" + batches + " mediaReq=" + mediaRequests);
        } else {
            mergeFallback();
            enterNative();
        }
    };

    // 已有地址时进原生播放的最晚期限
    private final Runnable readyDeadline = () -> {
        // Does nothing while the list is empty, leaving feedTimeout to report the error later.
        if (destroyed || phase != PHASE_FEED) return;
        if (items.isEmpty()) return;
        mergeFallback();
        enterNative();
    };

    // 取够首批地址后稍候片刻再进原生播放
    private final Runnable nativeSoon = () -> {
        // Fires after the grace delay computed in onFeedJson. With 3 or more items, mergeFallback
        // returns at once and playback starts.
        if (destroyed || phase != PHASE_FEED) return;
        mergeFallback();
        enterNative();
    };

    /**
     * Clears the field first, so later callbacks see no main WebView. Each teardown step is
     * guarded on its own, so one failure does not skip destroy. The cookie flush persists the
     * session for the next launch.
     */
    private void hideWebViewAndDestroy() {
        final WebView wv = webView;
        webView = null;
        if (wv == null) return;
        try { wv.stopLoading(); } catch (Throwable ignored) {}
        try {
            wv.setVisibility(View.GONE);
            ViewGroup parent = (ViewGroup) wv.getParent();
            if (parent != null) parent.removeView(wv);
        } catch (Throwable ignored) {}
        try {
            wv.removeAllViews();
            wv.clearHistory();
            wv.destroy();
        } catch (Throwable ignored) {}
        try { CookieManager.getInstance().flush(); } catch (Throwable ignored) {}
        LogStore.add("SHORT", "webview destroyed");
    }

    /**
     * Switches from page to player. It cancels all feed and login timers, destroys the page
     * WebView, drops the interception caches, then builds the player and starts item 0.
     */
    private void enterNative() {
        if (destroyed || phase != PHASE_FEED) return;
        if (items.isEmpty()) {
            phase = PHASE_ERROR;
            setStatus("没有取到可播放的视频地址。\n\n按 OK 重试，按返回退出。", true);
            setHint("OK 重试 · 返回退出");
            return;
        }
        phase = PHASE_PLAY;
        nativeScheduled = false;
        handler.removeCallbacks(feedTimeout);
        handler.removeCallbacks(readyDeadline);
        handler.removeCallbacks(loginPoll);
        handler.removeCallbacks(loginTimeout);

        setStatus("取到 " + items.size() + " 条视频，正在切换原生播放…");
        setHint("↑ 上一条 · ↓ 下一条 · OK 暂停 · 返回退出");
        hideWebViewAndDestroy();
        // 原生开播后清空页面阶段的 URL 采集缓存
        fallbackUrls.clear();
        requestSeen.clear();

        surface.setVisibility(View.VISIBLE);
        createPlayer();
        // Setting -1 first means the initial playIndex is not counted as a switch.
        index = -1;
        playIndex(0);
        LogStore.add("SHORT", "native start items=" + items.size() + " batches=" + batches
                + " mediaReq=" + mediaRequests + " prepMs=" + (SystemClock.elapsedRealtime() - enteredMs));
    }

    // ===== 原生播放 =================================================================

    private void createPlayer() {
        // Builds the player only once per playback session; retry releases it and nulls the field
        // so a later enterNative builds a fresh one.
        if (player != null) return;
        // 码率封顶 4Mbps，分辨率封顶 1080p
        trackSelector = new DefaultTrackSelector(this);
        trackSelector.setParameters(trackSelector.buildUponParameters()
                .setMaxVideoBitrate(4_000_000).setMaxVideoSize(1920, 1080));
        player = new ExoPlayer.Builder(this).setTrackSelector(trackSelector).build();
        player.setVideoSurfaceView(surface);
        // Loops the current item. The STATE_ENDED handler below seeks to 0 and plays again as a
        // second path to the same result.
        player.setRepeatMode(Player.REPEAT_MODE_ONE);

        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (destroyed) return;
                // 播完兜底：从头重播
                if (state == Player.STATE_ENDED && phase == PHASE_PLAY) {
                    player.seekTo(0);
                    player.play();
                }
            }

            @Override
            public void onPlayerError(PlaybackException ex) {
                if (destroyed) return;
                LogStore.add("SHORT", "player error code=" + ex.errorCode + " cause="
                        + (ex.getCause() == null ? "-" : ex.getCause().getClass().getSimpleName()));
                // Any playback error goes through the same per-URL fallback as a load timeout.
                onItemFailed();
            }
        });
        player.addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onRenderedFirstFrame(EventTime eventTime, Object output, long renderTimeMs) {
                // Marks the current load successful, cancels loadTimeout and shows the counter.
                // firstFrameMs is measured from feedLoadMs, not from when this URL started
                // loading.
                if (destroyed || phase != PHASE_PLAY) return;
                firstFrameForLoad = true;
                // 首帧耗时，自 feedLoadMs 起算
                firstFrameMs = SystemClock.elapsedRealtime() - feedLoadMs;
                playedCount++;
                handler.removeCallbacks(loadTimeout);
                showPlaying();
            }

            @Override
            public void onVideoSizeChanged(EventTime eventTime, VideoSize videoSize) {
                // Ignores zero-width sizes reported before the decoder knows the real dimensions.
                if (destroyed || videoSize.width <= 0) return;
                applyVideoSize(videoSize);
            }
        });
    }

    // 按原片宽高比等比缩放画面并居中
    private void applyVideoSize(VideoSize vs) {
        // Fits the video inside root at its display aspect ratio. Example: a 1080x1920 video,
        // pixel ratio 1, on a 1920x1080 root gives aspect 0.5625 against 1.78. It is height-bound,
        // so the surface becomes 608x1080, centered.
        if (surface == null || root == null) return;
        int w = vs.width;
        int h = vs.height;
        // Dimensions are swapped when the decoder left a 90 or 270 degree rotation unapplied, so
        // the fit uses the displayed shape.
        if (vs.unappliedRotationDegrees == 90 || vs.unappliedRotationDegrees == 270) {
            int t = w; w = h; h = t;
        }
        if (w <= 0 || h <= 0) return;
        float par = vs.pixelWidthHeightRatio > 0 ? vs.pixelWidthHeightRatio : 1f;
        int rootW = root.getWidth();
        int rootH = root.getHeight();
        // Before the first layout pass root has no size, so the display metrics stand in for the
        // available area.
        if (rootW <= 0 || rootH <= 0) {
            rootW = getResources().getDisplayMetrics().widthPixels;
            rootH = getResources().getDisplayMetrics().heightPixels;
        }
        float videoAr = (w * par) / h;
        float rootAr = (float) rootW / rootH;
        int outW;
        int outH;
        if (videoAr > rootAr) {        // 视频更宽：按宽铺满，高居中
            outW = rootW;
            outH = Math.max(1, Math.round(rootW / videoAr));
        } else {                     // 视频更高：按高铺满，宽居中
            outH = rootH;
            outW = Math.max(1, Math.round(rootH * videoAr));
        }
        ViewGroup.LayoutParams lp = surface.getLayoutParams();
        // Skips the layout pass when the surface already has this size and centering, since the
        // size callback can repeat with the same values.
        if (lp instanceof FrameLayout.LayoutParams && lp.width == outW && lp.height == outH
                && ((FrameLayout.LayoutParams) lp).gravity == Gravity.CENTER) return;
        FrameLayout.LayoutParams nlp = new FrameLayout.LayoutParams(outW, outH);
        nlp.gravity = Gravity.CENTER;
        surface.setLayoutParams(nlp);
        LogStore.add("SHORT", "video size " + w + "x" + h + " fit " + outW + "x" + outH);
    }

    private void playIndex(int i) {
        // Sole entry point for changing items. Negative indexes clamp to 0, and an index past the
        // end starts a refill instead of playing.
        if (destroyed || phase != PHASE_PLAY || items.isEmpty()) return;
        if (i < 0) i = 0;
        if (i >= items.size()) {
            requestMore();   // 撞窗口尾：后台补一批
            return;
        }
        if (index >= 0 && i != index) switchCount++;
        index = i;
        // Trimming happens before playback, so index can shift. Moving from 12 to 13 drops 8
        // leading items and leaves index at 5.
        trimWindow();
        urlTry = 0;
        playCurrentUrl();
        maybeRefill();
    }

    // 滑窗裁剪：只保留当前索引前后若干条，防 items 无限膨胀
    private void trimWindow() {
        // Edits items in place through subList views; the head is trimmed first so the tail bound
        // uses the corrected index.
        if (index < 0 || items.isEmpty()) return;
        int head = index - KEEP_BEFORE;
        if (head > 0) {
            items.subList(0, head).clear();
            index -= head;
        }
        int tail = index + KEEP_AFTER + 1;
        if (tail < items.size()) items.subList(tail, items.size()).clear();
    }

    // 播至倒数 REFILL_AHEAD_TRIGGER 条时后台预取；冷却期内不触发
    private void maybeRefill() {
        // Example: with 16 items and index 10, five remain after the current one, so a refill
        // starts unless one is running or the cooldown is active.
        if (destroyed || phase != PHASE_PLAY || refilling) return;
        if (index < 0 || items.isEmpty()) return;
        if (SystemClock.elapsedRealtime() < refillCooldownUntil) return;
        if (items.size() - 1 - index <= REFILL_AHEAD_TRIGGER) startRefill();
    }

    /**
     * Stops the previous source, prepares the candidate at urlTry and starts playing. loadTimeout
     * is armed only after setup succeeds; a setup exception goes straight to onItemFailed.
     */
    private void playCurrentUrl() {
        Item item = items.get(index);
        String url = item.urls[urlTry];
        LogStore.add("SHORT", "play item=" + (index + 1) + "/" + items.size()
                + " try=" + (urlTry + 1) + "/" + item.urls.length);
        setStatus("第 " + (index + 1) + " / " + items.size() + " 条 · 正在加载…", false);
        setHint("↑ 上一条 · ↓ 下一条 · OK 暂停 · 返回退出");
        firstFrameForLoad = false;
        handler.removeCallbacks(loadTimeout);
        try {
            player.stop();
            player.setMediaSource(buildSource(url));
            player.prepare();
            player.setPlayWhenReady(true);
        } catch (Throwable t) {
            LogStore.add("SHORT", "play setup error " + t.getClass().getSimpleName());
            onItemFailed();
            return;
        }
        handler.postDelayed(loadTimeout, LOAD_TIMEOUT_MS);
    }

    /**
     * A URL containing .m3u8 anywhere gets an HLS source with chunkless preparation; anything else
     * is progressive. The UA comes from DEFAULT_MOBILE_UA through desktopUa, so it always reads
     * Chrome/120.0 rather than the WebView's version.
     */
    private MediaSource buildSource(String url) {
        // 媒体直连也带桌面 UA + Referer
        Map<String, String> mediaHeaders = new HashMap<>();
        mediaHeaders.put("User-Agent", desktopUa(DEFAULT_MOBILE_UA));
        mediaHeaders.put("Referer", REFERER);
        mediaHeaders.put("Accept", "*/*");

        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent(desktopUa(DEFAULT_MOBILE_UA))
                .setDefaultRequestProperties(mediaHeaders)
                .setConnectTimeoutMs(12_000)
                .setReadTimeoutMs(15_000)
                .setAllowCrossProtocolRedirects(true);
        if (url.contains(".m3u8")) {
            return new HlsMediaSource.Factory(http).setAllowChunklessPreparation(true)
                    .createMediaSource(MediaItem.fromUri(url));
        }
        return new ProgressiveMediaSource.Factory(http).createMediaSource(MediaItem.fromUri(url));
    }

    // 加载超时：当前地址判失败
    private final Runnable loadTimeout = () -> {
        // Ignored once firstFrameForLoad is set, so a late timer after a successful load does
        // nothing.
        if (destroyed || phase != PHASE_PLAY || firstFrameForLoad) return;
        LogStore.add("SHORT", "load timeout item=" + (index + 1) + " try=" + (urlTry + 1));
        onItemFailed();
    };

    /**
     * Creates a second, fully transparent WebView at display size, inserted at index 1 under the
     * overlays. It loads the feed page with the stored cookies. The first pump runs after 1.5 s,
     * and refillDeadline after 30 s.
     */
    private void startRefill() {
        if (destroyed || phase != PHASE_PLAY || refilling) return;
        refilling = true;
        refillAdded = 0;
        refillPumps = 0;
        refillCount++;
        refillView = newFeedWebView();
        int dw = getResources().getDisplayMetrics().widthPixels;
        int dh = getResources().getDisplayMetrics().heightPixels;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dw, dh);
        lp.gravity = Gravity.CENTER;
        refillView.setAlpha(0f);   // 透明但保持可见，页面脚本照常运行
        root.addView(refillView, 1, lp);
        refillView.loadUrl(DOUYIN_URL);
        handler.removeCallbacks(refillPump);
        handler.removeCallbacks(refillDeadline);
        handler.postDelayed(refillPump, REFILL_PUMP_MS);
        handler.postDelayed(refillDeadline, REFILL_MAX_MS);
        LogStore.add("SHORT", "refill start at=" + (index + 1) + "/" + items.size());
    }

    // 向后台 WebView 合成鼠标悬停与滚轮事件，推动页面加载下一批视频
    private void dispatchRefillWheel(WebView wv) {
        // Events are aimed at the view's center and skipped while it has no size. A hover move
        // precedes the scroll so the page sees the pointer over its content. AXIS_VSCROLL of -1 is
        // one downward wheel notch.
        try {
            if (wv.getWidth() <= 0 || wv.getHeight() <= 0) return;
            long now = SystemClock.uptimeMillis();
            MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[1];
            pp[0] = new MotionEvent.PointerProperties();
            pp[0].id = 0;
            pp[0].toolType = MotionEvent.TOOL_TYPE_MOUSE;
            MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[1];
            pc[0] = new MotionEvent.PointerCoords();
            pc[0].x = wv.getWidth() / 2f;
            pc[0].y = wv.getHeight() / 2f;
            pc[0].setAxisValue(MotionEvent.AXIS_HSCROLL, 0);
            MotionEvent hover = MotionEvent.obtain(now, now, MotionEvent.ACTION_HOVER_MOVE,
                    1, pp, pc, 0, 0, 1f, 1f, 0, 0,
                    InputDevice.SOURCE_MOUSE, 0);
            wv.dispatchGenericMotionEvent(hover);
            hover.recycle();
            pc[0].setAxisValue(MotionEvent.AXIS_VSCROLL, -1f);
            MotionEvent scroll = MotionEvent.obtain(now, now, MotionEvent.ACTION_SCROLL,
                    1, pp, pc, 0, 0, 1f, 1f, 0, 0,
                    InputDevice.SOURCE_MOUSE, 0);
            wv.dispatchGenericMotionEvent(scroll);
            scroll.recycle();
            // 每三轮补发一次 S 键
            if (refillPumps % 3 == 0) {
                long t = now + 40;
                KeyEvent kd = new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_S, 0);
                kd.setSource(InputDevice.SOURCE_KEYBOARD);
                KeyEvent ku = new KeyEvent(t, t + 25, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_S, 0);
                ku.setSource(InputDevice.SOURCE_KEYBOARD);
                wv.dispatchKeyEvent(kd);
                wv.dispatchKeyEvent(ku);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Returns at once unless refilling, so repeated calls are harmless. Otherwise it removes and
     * destroys the hidden WebView. An empty refill starts the cooldown. A waiting down press then
     * resumes if a next item exists, or else shows a sticky notice and restores the counter after
     * 2.2 s.
     */
    private void stopRefill() {
        if (!refilling) return;
        refilling = false;
        handler.removeCallbacks(refillPump);
        handler.removeCallbacks(refillDeadline);
        final WebView rv = refillView;
        refillView = null;
        if (rv != null) {
            try { rv.stopLoading(); } catch (Throwable ignored) {}
            try {
                ViewGroup parent = (ViewGroup) rv.getParent();
                if (parent != null) parent.removeView(rv);
            } catch (Throwable ignored) {}
            // 释放后台 WebView
            try { rv.removeAllViews(); rv.clearHistory(); rv.destroy(); } catch (Throwable ignored) {}
            try { CookieManager.getInstance().flush(); } catch (Throwable ignored) {}
        }
        LogStore.add("SHORT", "refill stop added=" + refillAdded + " total=" + items.size());
        // Example: a refill ending with nothing added at time T blocks maybeRefill and requestMore
        // until T + 15 s.
        if (refillAdded <= 0) refillCooldownUntil = SystemClock.elapsedRealtime() + REFILL_COOLDOWN_MS;
        // 等待补视频的切条：有下一条则接续，否则提示稍后重试
        if (pendingAdvance) {
            pendingAdvance = false;
            if (index >= 0 && index + 1 < items.size()) {
                final int next = index + 1;
                handler.post(() -> { if (!destroyed && phase == PHASE_PLAY) playIndex(next); });
            } else {
                setStatus("暂时没有取到更多视频，稍后再按 ↓ 试试。", true);
                setHint("↓ 重试 · 返回退出");
                handler.postDelayed(() -> { if (!destroyed && phase == PHASE_PLAY) showPlaying(); }, 2200);
            }
        }
    }

    // 触达窗口尾部：拉起后台预取，补到后自动接续下一条
    private void requestMore() {
        // Three outcomes. If a refill is running, it keeps pendingAdvance set and waits. Within
        // the cooldown, it drops the pending advance and shows a notice for 1.8 s. Otherwise it
        // starts a refill that will resume playback.
        if (destroyed || phase != PHASE_PLAY) return;
        pendingAdvance = true;
        if (refilling) {
            setStatus("正在后台取新视频…\n请稍候，无需退出", false);
            setHint("返回退出");
            return;
        }
        if (SystemClock.elapsedRealtime() < refillCooldownUntil) {
            pendingAdvance = false;
            setStatus("暂时没有更多视频，请稍后再按 ↓。", true);
            setHint("↓ 重试 · 返回退出");
            handler.postDelayed(() -> { if (!destroyed && phase == PHASE_PLAY) showPlaying(); }, 1800);
            return;
        }
        setStatus("正在后台取新视频…\n请稍候，无需退出", false);
        setHint("返回退出");
        startRefill();
    }

    private void onItemFailed() {
        // Every failure adds one to failCount, whether it moves to the next URL or the next item.
        // Candidates are tried in order before the item is given up.
        if (destroyed || phase != PHASE_PLAY || index < 0 || items.isEmpty()) return;
        handler.removeCallbacks(loadTimeout);
        failCount++;
        Item item = items.get(index);
        if (urlTry + 1 < item.urls.length) {
            urlTry++;
            LogStore.add("SHORT", "try next url " + (urlTry + 1) + " for item " + (index + 1));
            playCurrentUrl();
            return;
        }
        // The skip waits 1.2 s and only happens if index still equals the failed position, so a
        // key press in between cancels it.
        if (index + 1 < items.size()) {
            final int next = index + 1;
            final int failed = index;
            setStatus("第 " + (failed + 1) + " 条无法播放，自动换下一条…", true);
            handler.postDelayed(() -> {
                if (!destroyed && phase == PHASE_PLAY && index == failed) playIndex(next);
            }, 1200);
        } else {
            setStatus("这段视频无法播放，正在后台取新视频…", true);
            setHint("↓ 重试 · 返回退出");
            requestMore();   // 窗口尾部失败自动后台预取，不等用户按键
        }
    }

    /**
     * Shows the counter, then hides it after 1.8 s through statusHide. The hint stays visible
     * while the stats overlay is on.
     */
    private void showPlaying() {
        handler.removeCallbacks(statusHide);
        setStatus("第 " + (index + 1) + " / " + items.size() + " 条", false);
        handler.postDelayed(statusHide, 1800);
        if (!statsVisible) setHint(null);
    }

    // INFO 键切换统计浮层
    private void toggleStats() {
        // The overlay is a sticky snapshot taken on the INFO press and is not refreshed; pressing
        // INFO again clears it.
        statsVisible = !statsVisible;
        if (!statsVisible) {
            setStatus("第 " + (index + 1) + " / " + items.size() + " 条", false);
            setHint("↑ 上一条 · ↓ 下一条 · OK 暂停 · 返回退出");
            return;
        }
        long dur = player == null ? 0 : player.getDuration();
        long pos = player == null ? 0 : player.getCurrentPosition();
        String stateName = player == null ? "-"
                : (player.getPlaybackState() == Player.STATE_READY ? "READY"
                : player.getPlaybackState() == Player.STATE_BUFFERING ? "BUFFER"
                : player.getPlaybackState() == Player.STATE_ENDED ? "ENDED"
                : player.getPlaybackState() == Player.STATE_IDLE ? "IDLE" : "-");
        setStatus("短视频统计\n"
                + "条目 " + items.size() + " · 当前 " + (index + 1) + "\n"
                + "播放成功 " + playedCount + " · 切换 " + switchCount + " · 失败 " + failCount + "\n"
                + "状态 " + stateName + " · " + fmtTime(pos) + (dur > 0 ? " / " + fmtTime(dur) : "") + "\n"
                + "首帧 " + (firstFrameMs >= 0 ? firstFrameMs + "ms" : "-")
                + " · 批次 " + batches + " · 补流 " + refillCount + "（轮 " + refillPumps + "） · 媒体请求 " + mediaRequests + "\n"
                + "页面 fetch " + jsFetch + " / xhr " + jsXhr + " / json " + jsJson
                + " / 视频元素 " + jsVideos + " / SSR " + jsSsr, true);
        setHint("INFO 关闭 · 返回退出");
    }

    // ===== 按键 =====================================================================

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // In PHASE_PLAY, keys listed by isPlayKey are consumed on both down and up but act only on
        // down. In other phases only BACK, which exits, and OK during PHASE_ERROR, which retries,
        // are handled; other keys pass through to the WebView.
        if (phase == PHASE_PLAY) {
            if (isPlayKey(event.getKeyCode())) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) handlePlayKey(event);
                return true;
            }
            return super.dispatchKeyEvent(event);
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int code = event.getKeyCode();
            if (code == KeyEvent.KEYCODE_BACK) {
                finishShort();
                return true;
            }
            if ((code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER
                    || code == KeyEvent.KEYCODE_NUMPAD_ENTER) && phase == PHASE_ERROR) {
                retry();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    private void handlePlayKey(KeyEvent event) {
        int code = event.getKeyCode();
        switch (code) {
            case KeyEvent.KEYCODE_BACK:
                finishShort();
                return;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                // At the last item in the window, down starts or waits for a refill instead of
                // wrapping around.
                if (index + 1 < items.size()) playIndex(index + 1);
                else requestMore();   // 撞窗口尾：按键触发后台预取
                return;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_CHANNEL_UP:
                if (index > 0) playIndex(index - 1);
                else {
                    setStatus("已经是第一条了。", true);
                    handler.removeCallbacks(statusHide);
                    handler.postDelayed(() -> { if (!destroyed && phase == PHASE_PLAY) showPlaying(); }, 1200);
                }
                return;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                if (player != null) {
                    if (player.isPlaying()) {
                        player.pause();
                        setStatus("已暂停 · OK 继续", true);
                    } else {
                        player.play();
                        showPlaying();
                    }
                }
                return;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (player != null) {
                    // Rewind is clamped at 0; fast-forward adds 10 s without a bound and leaves
                    // the range to the player.
                    long p = Math.max(0, player.getCurrentPosition() - 10000);
                    player.seekTo(p);
                    setStatus("快退 10 秒 · " + fmtTime(p), false);
                    handler.removeCallbacks(statusHide);
                    handler.postDelayed(statusHide, 1200);
                }
                return;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (player != null) {
                    long p = player.getCurrentPosition() + 10000;
                    player.seekTo(p);
                    setStatus("快进 10 秒 · " + fmtTime(p), false);
                    handler.removeCallbacks(statusHide);
                    handler.postDelayed(statusHide, 1200);
                }
                return;
            case KeyEvent.KEYCODE_INFO:
                toggleStats();
                return;
            default:
                return;
        }
    }

    /**
     * Starts over from an error. It stops any refill, clears every pending runnable, releases the
     * player and reuses or recreates the page WebView. items and seenIds are kept, so earlier ids
     * stay refused.
     */
    private void retry() {
        if (destroyed) return;
        stopRefill();
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
        surface.setVisibility(View.GONE);
        // Set to PHASE_LOGIN first; loadFeed moves it straight on to PHASE_FEED when a cookie is
        // present.
        phase = PHASE_LOGIN;
        statusSticky = false;
        loggedIn = hasLoginCookie();
        if (webView == null) createWebView();
        if (loggedIn) {
            loadFeed();
        } else {
            setStatus("抖音视频：请用手机抖音扫码登录\n登录后自动开始播放 · 返回退出");
            setHint("如出现滑块验证，可先返回并运行「短视频性能体检」完成登录");
            webView.loadUrl(DOUYIN_LOGIN_URL);
            handler.postDelayed(loginPoll, LOGIN_POLL_MS);
            handler.postDelayed(loginTimeout, LOGIN_TIMEOUT_MS);
        }
    }

    @Override
    public void onBackPressed() {
        // Same path as the BACK key, so the result extras are set however the user leaves.
        finishShort();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) webView.onResume();
        if (refillView != null) refillView.onResume();
        // Returning to PHASE_PLAY restarts playback, even if the user had paused with OK before
        // leaving.
        if (phase == PHASE_PLAY && player != null && !player.isPlaying()) player.play();
    }

    @Override
    protected void onStop() {
        if (player != null && player.isPlaying()) player.pause();
        if (webView != null) webView.onPause();
        if (refillView != null) refillView.onPause();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // destroyed is set first, so every queued callback, bridge post and player listener
        // returns early from here on.
        destroyed = true;
        stopRefill();
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            player.release();
            player = null;
        }
        hideWebViewAndDestroy();
        long sec = (SystemClock.elapsedRealtime() - enteredMs) / 1000;
        LogStore.add("SHORT", "exit items=" + items.size() + " played=" + playedCount
                + " switches=" + switchCount + " fails=" + failCount + " batches=" + batches
                + " mediaReq=" + mediaRequests + " sec=" + sec);
        // The summary is built before the lists are cleared, so it reports the final counts.
        uploadSummary(sec);
        items.clear();
        seenIds.clear();
        fallbackUrls.clear();
        requestSeen.clear();
        super.onDestroy();
    }

    private void uploadSummary(long sec) {
        // Builds the counter object and hands it to DiagUploader; any exception is swallowed so
        // exit is never blocked.
        try {
            JSONObject o = new JSONObject();
            o.put("items", items.size());
            o.put("played", playedCount);
            o.put("switches", switchCount);
            o.put("fails", failCount);
            o.put("batches", batches);
            o.put("refills", refillCount);
            o.put("refillPumps", refillPumps);
            o.put("mediaRequests", mediaRequests);
            o.put("seconds", sec);
            o.put("phase", phase);
            o.put("loggedIn", loggedIn);
            o.put("jsFetch", jsFetch);
            o.put("jsXhr", jsXhr);
            o.put("jsJson", jsJson);
            o.put("jsSsr", jsSsr);
            o.put("jsVideos", jsVideos);
            o.put("jsBatches", jsBatches);
            o.put("firstFrameMs", firstFrameMs);
            DiagUploader.uploadCounters(getApplicationContext(), "shortvideo", o);
        } catch (Throwable ignored) {}
    }

    private void finishShort() {
        // Guards against a second BACK setting the result again after finish was requested.
        if (isFinishing()) return;
        Intent result = new Intent();
        result.putExtra(EXTRA_ITEMS, items.size());
        result.putExtra(EXTRA_PLAYED, playedCount);
        result.putExtra(EXTRA_SWITCHES, switchCount);
        result.putExtra(EXTRA_FAILS, failCount);
        result.putExtra(EXTRA_PHASE, phase);
        setResult(RESULT_OK, result);
        finish();
    }

    // ===== cookie / 小工具 ===========================================================

    private boolean hasLoginCookie() {
        // Logged in means any of the four hosts holds a session cookie. Any CookieManager failure
        // counts as not logged in.
        try {
            CookieManager cm = CookieManager.getInstance();
            return hasSessionCookie(cm.getCookie("https://www.douyin.com"))
                    || hasSessionCookie(cm.getCookie("https://passport.douyin.com"))
                    || hasSessionCookie(cm.getCookie("https://sso.douyin.com"))
                    || hasSessionCookie(cm.getCookie("https://login.douyin.com"));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * A cookie string counts as a session if it contains any one of the three cookie names.
     */
    private static boolean hasSessionCookie(String cookie) {
        return cookie != null && (cookie.contains("sessionid=")
                || cookie.contains("sid_guard=") || cookie.contains("sid_tt="));
    }

    private static boolean isMediaUrl(String url) {
        // Uses the same host and path markers as isMedia in the page script, but matches .m3u8
        // anywhere and does not match a bare .mp4 suffix.
        if (url == null) return false;
        return url.contains("douyinvod") || url.contains("/video/tos/")
                || url.contains("/aweme/v1/play/") || url.contains("snssdk") || url.contains(".m3u8");
    }

    private static boolean isPlayKey(int code) {
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_CHANNEL_UP:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
            case KeyEvent.KEYCODE_INFO:
                return true;
            default:
                return false;
        }
    }

    // 媒体请求 UA 的底稿，经 desktopUa 改写为桌面 Chrome
    private static final String DEFAULT_MOBILE_UA =
            "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36";

    /**
     * Redefines navigator platform, vendor and maxTouchPoints, adds window.chrome when missing,
     * and reports the document as always visible, matching the desktop UA. Each failed definition
     * is swallowed.
     */
    private static final String DESKTOP_JS =
            "(function(){try{function d(n,v){try{Object.defineProperty(navigator,n,{get:function(){return v;}});}catch(e){}}"
            + "d('platform','Win32');d('vendor','Google Inc.');d('maxTouchPoints',0);"
            + "if(!window.chrome){window.chrome={runtime:{},app:{isInstalled:false}};}"
            + "try{Object.defineProperty(document,'hidden',{get:function(){return false;}});"
            + "Object.defineProperty(document,'visibilityState',{get:function(){return 'visible';}});}catch(e){}}catch(e){}})()";

    // 把 UA 改写成桌面 Chrome 表型，沿用原 UA 的 Chrome 版本号
    private static String desktopUa(String mobileUa) {
        // Copies the version token after "Chrome/" up to the next space. "…Chrome/120.0
        // Safari/537.36" yields 120.0; with no Chrome/ token, FALLBACK_CHROME is used.
        String ver = FALLBACK_CHROME;
        if (mobileUa != null) {
            int i = mobileUa.indexOf("Chrome/");
            if (i >= 0) {
                int start = i + 7;
                int end = mobileUa.indexOf(' ', start);
                String v = mobileUa.substring(start, end < 0 ? mobileUa.length() : end).trim();
                if (!v.isEmpty()) ver = v;
            }
        }
        return "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/"
                + ver + " Safari/537.36";
    }

    private int dp(int value) {
        // Example: at density 2.0, dp(24) is 48 pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private static String fmtTime(long ms) {
        // Example: 75000 ms formats as 1:15, and negative positions clamp to 0:00.
        if (ms < 0) ms = 0;
        long sec = ms / 1000;
        return String.format(Locale.US, "%d:%02d", sec / 60, sec % 60);
    }
}

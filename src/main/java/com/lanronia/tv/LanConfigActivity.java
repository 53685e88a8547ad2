/*
 * Shows a QR code for a URL served by a local HTTP config server, so a phone on the same network
 * can fill in an SMB share or a stream address. The URL carries a fresh random token and the mode.
 * The phone's test and save requests reach the Listener as JSON, which is parsed and checked; for
 * shares the SMB connection is tested before anything is stored. After a save the screen reports
 * success, sets RESULT_OK, and closes after a short delay, and onDestroy stops the config server
 * and clears that pending close.
 */
package com.lanronia.tv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

/**
 * 手机扫码配置页。添加局域网 SMB 共享或串流地址。
 * 密码、地址和播放地址不进入二维码，只在手机和电视之间走局域网连接。
 */
public final class LanConfigActivity extends Activity {
    public static final String EXTRA_MODE = "mode";
    public static final String MODE_SERVER = "server";
    public static final String MODE_STREAM = "stream";

    /**
     * Main-looper handler used only for the delayed close after saving; its callbacks are removed
     * in onDestroy.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView statusView;
    private String mode = MODE_SERVER;
    /**
     * Set only after a successful save, and used only to log completion when the screen is
     * destroyed.
     */
    private boolean saved;
    /**
     * Stays null when there is no local address or startup threw, which onDestroy checks before
     * stopping it.
     */
    private LanConfigServer server;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        mode = getIntent().getStringExtra(EXTRA_MODE);
        // A missing or unknown mode falls back to server mode, so every later check only needs to
        // test for stream mode.
        if (!MODE_STREAM.equals(mode)) mode = MODE_SERVER;

        String title = MODE_STREAM.equals(mode) ? "添加局域网串流" : "添加局域网共享";
        String hint = MODE_STREAM.equals(mode)
                ? "手机扫码填写地址 / M3U\n若微信内打不开，请用系统浏览器扫码 · 返回键取消"
                : "手机扫码填写电脑地址、共享名和账号\n若微信内打不开，请用系统浏览器扫码 · 返回键取消";
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xff000000);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout.LayoutParams columnParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        columnParams.gravity = Gravity.CENTER;
        root.addView(column, columnParams);

        TextView titleView = new TextView(this);
        titleView.setText(title);
        titleView.setTextColor(0xffe6eef8);
        titleView.setTextSize(28);
        titleView.setGravity(Gravity.CENTER);
        column.addView(titleView);

        ImageView qr = new ImageView(this);
        // The 300 dp size is converted to pixels and also given to the encoder, so the bitmap
        // fills the square view.
        int qrSize = dp(300);
        LinearLayout.LayoutParams qrParams =
                new LinearLayout.LayoutParams(qrSize, qrSize);
        qrParams.topMargin = dp(20);
        qr.setLayoutParams(qrParams);
        qr.setBackgroundColor(0xffffffff);
        qr.setPadding(dp(8), dp(8), dp(8), dp(8));
        qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
        column.addView(qr);

        statusView = new TextView(this);
        statusView.setTextColor(0xffb8ffe9);
        statusView.setTextSize(18);
        statusView.setGravity(Gravity.CENTER);
        statusView.setPadding(0, dp(18), 0, 0);
        column.addView(statusView);

        TextView hintView = new TextView(this);
        hintView.setText(hint);
        hintView.setTextColor(0xff6e86a0);
        hintView.setTextSize(16);
        hintView.setGravity(Gravity.CENTER);
        hintView.setPadding(0, dp(12), 0, 0);
        column.addView(hintView);
        setContentView(root);

        // The token goes both to the config server and into the QR URL path.
        String token = CastNet.randomToken();
        String host = CastNet.localIpv4(this);
        // Without a local IPv4 address no server is started, and the QR view stays a blank white
        // square.
        if (host == null || host.isEmpty()) {
            statusView.setText("电视还没有连接到局域网\n请先连接 Wi-Fi / 有线网络，再重新打开");
            return;
        }
        try {
            server = new LanConfigServer(this, token, mode,
                    new LanConfigServer.Listener() {
                        // Returns null when the check passes and a message otherwise; any
                        // exception is turned into a message by friendlyError.
                        public String onTest(JSONObject item) {
                            try {
                                if (MODE_STREAM.equals(mode)) {
                                    LanStream stream = parseStream(item);
                                    if (stream == null) return "请填写名称和地址";
                                    // Pasted HLS manifest text is rejected here, before any fetch.
                                    if (M3uParser.looksLikeHls(stream.text)) return "这是 HLS 清单文本，请直接填写 .m3u8 地址";
                                    // A playlist with no pasted text has its URL fetched once and
                                    // the body discarded, so an unreachable address fails the test
                                    // with an exception.
                                    if (stream.isPlaylist()
                                            && (stream.text == null || stream.text.trim().isEmpty())) {
                                        LanUtil.fetchText(stream.url, null, 8000);
                                    }
                                    return null;
                                }
                                LanServer lanServer = parseServer(item);
                                if (lanServer == null) return "请填写电脑地址和共享名";
                                // The host must pass checkHost before any SMB connection is tried.
                                String hostError = checkHost(lanServer.host);
                                if (hostError != null) return hostError;
                                SmbSession.test(lanServer);
                                return null;
                            } catch (Exception e) {
                                return SmbSession.friendlyError(e);
                            }
                        }

                        // Stream mode saves without a network check, while server mode runs the
                        // full SMB test again, so a share that cannot be reached is never stored.
                        public String onSave(JSONObject item) {
                            try {
                                if (MODE_STREAM.equals(mode)) {
                                    LanStream stream = parseStream(item);
                                    if (stream == null) return "请填写名称和地址";
                                    if (M3uParser.looksLikeHls(stream.text)) return "这是 HLS 清单文本，请直接填写 .m3u8 地址";
                                    LanStore.saveStream(getApplicationContext(), stream);
                                    // Remembering the new id lets other screens pick this entry by
                                    // default.
                                    LanStore.setLastStreamId(getApplicationContext(), stream.id);
                                    LogStore.add("LAN", "保存串流");
                                    onSaved();
                                    return null;
                                }
                                LanServer lanServer = parseServer(item);
                                if (lanServer == null) return "请填写电脑地址和共享名";
                                String hostError = checkHost(lanServer.host);
                                if (hostError != null) return hostError;
                                SmbSession.test(lanServer);
                                LanStore.saveServer(getApplicationContext(), lanServer);
                                LanStore.setLastServerId(getApplicationContext(), lanServer.id);
                                LogStore.add("LAN", "保存共享服务器");
                                onSaved();
                                return null;
                            } catch (Exception e) {
                                return SmbSession.friendlyError(e);
                            }
                        }

                        public void onExitRequested() {
                            // Closing must happen on the UI thread, so it is posted there.
                            runOnUiThread(LanConfigActivity.this::finish);
                        }
                    });
            int port = server.start();
            String url = "http://" + host + ":" + port + "/t/" + token + "/" + mode;
            qr.setImageBitmap(QrBitmap.encode(url, qrSize));
            statusView.setText("手机扫码配置 · " + (MODE_STREAM.equals(mode)
                    ? "串流地址" : "SMB 共享"));
            LogStore.add("LAN", "配置页已打开 mode=" + mode);
        } catch (Exception e) {
            statusView.setText("无法启动手机配置页\n" + e.getMessage());
            qr.setVisibility(View.INVISIBLE);
        }
    }

    private void onSaved() {
        // Posted to the UI thread so the result, the text and the delayed close are all handled
        // there, whichever thread the listener runs on.
        runOnUiThread(() -> {
            saved = true;
            setResult(Activity.RESULT_OK, new Intent());
            statusView.setText("已保存，正在返回…");
            // The 1200 ms delay leaves the saved message on screen before the screen closes.
            handler.postDelayed(this::finish, 1200);
        });
    }

    /**
     * Cleans the host and share and splits off any folder typed into the share; share
     * "\Media\Movies\" becomes share "Media" and base path "Movies", and a given base path "Kids"
     * makes it "Movies/Kids".
     */
    private static LanServer parseServer(JSONObject body) {
        if (body == null) return null;
        String host = body.optString("host", "").trim();
        if (host.toLowerCase(Locale.US).startsWith("smb://")) host = host.substring(6);
        while (host.endsWith("/")) host = host.substring(0, host.length() - 1);
        String share = body.optString("share", "").trim().replace('\\', '/');
        while (share.startsWith("/")) share = share.substring(1);
        while (share.endsWith("/")) share = share.substring(0, share.length() - 1);
        String basePath = LanUtil.normalizePath(body.optString("basePath", ""));
        // Leading slashes were already removed, so any slash left separates the share name from a
        // folder path.
        int slash = share.indexOf('/');
        if (slash > 0) {
            String embeddedPath = share.substring(slash + 1);
            share = share.substring(0, slash);
            basePath = LanUtil.normalizePath(embeddedPath + (basePath.isEmpty() ? "" : "/" + basePath));
        }
        // Host and share are the only required fields; a missing one returns null, which callers
        // turn into a prompt.
        if (host.isEmpty() || share.isEmpty()) return null;
        LanServer server = new LanServer();
        server.name = body.optString("name", "").trim();
        server.type = "smb";
        server.host = host;
        int port;
        try {
            // A non-numeric port falls back to 445, and so does one outside 1 to 65535, such as
            // "0".
            port = Integer.parseInt(body.optString("port", "445").trim());
        } catch (Exception ignored) {
            port = 445;
        }
        server.port = port > 0 && port < 65536 ? port : 445;
        server.share = share;
        server.basePath = basePath;
        server.user = body.optString("user", "").trim();
        server.domain = body.optString("domain", "").trim();
        // The password is kept untrimmed, unlike the other fields.
        server.password = body.optString("password", "");
        return server;
    }

    /**
     * Returns null only when both the URL and the pasted text are blank; an empty name is allowed,
     * and kind defaults to "auto".
     */
    private static LanStream parseStream(JSONObject body) {
        if (body == null) return null;
        String name = body.optString("name", "").trim();
        String url = body.optString("url", "").trim();
        String text = body.optString("text", "");
        if (url.isEmpty() && text.trim().isEmpty()) return null;
        LanStream stream = new LanStream();
        stream.name = name;
        stream.url = url;
        stream.kind = body.optString("kind", "auto");
        stream.text = text;
        return stream;
    }

    private static String checkHost(String host) {
        // Whether a host counts as local is decided entirely by isPrivateHost.
        if (!LanUtil.isPrivateHost(host)) {
            return "请填写局域网地址（192.168.x.x / 10.x.x.x / 主机名）";
        }
        return null;
    }

    private int dp(int value) {
        // Scales by screen density and rounds, so 20 dp at density 1.5 gives 30 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back closes the screen on key down and the event is consumed, so a save in progress is
        // not waited for.
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDestroy() {
        // Drops a pending delayed close, then stops the config server if it was started.
        handler.removeCallbacksAndMessages(null);
        if (server != null) {
            server.stop();
            server = null;
        }
        if (saved) LogStore.add("LAN", "配置完成");
        super.onDestroy();
    }
}

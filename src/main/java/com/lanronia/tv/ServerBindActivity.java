package com.lanronia.tv;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * 服务器绑定页：电视全屏展示二维码，手机扫码填写服务器地址与配对码。
 */
public final class ServerBindActivity extends Activity {

    /**
     * Main-looper handler used only for the delayed finish, so onDestroy can cancel it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ServerBindServer server;
    private TextView statusView;
    /**
     * Set only after a successful save; read in onDestroy for the completion log.
     */
    private boolean saved;

    /**
     * onSave returns null on success and otherwise a user-facing error message, reporting only the
     * first problem found.
     */
    private final ServerBindServer.Listener listener = new ServerBindServer.Listener() {
        @Override
        public String onSave(JSONObject body) {
            String base = body.optString("base", "").trim();
            String code = body.optString("code", "").trim();
            String name = body.optString("name", "").trim();
            if (base.isEmpty()) {
                return "请填写服务器地址";
            }
            if (code.isEmpty()) {
                return "请填写配对码";
            }
            String normalized = ServerPrefs.normalizeBase(base);
            Uri uri = Uri.parse(normalized);
            String host = uri.getHost();
            if (host == null || host.isEmpty()) {
                return "服务器地址格式不正确";
            }
            if (!LanUtil.isPrivateHost(host)) {
                return "请填写局域网地址（192.168.x.x / 10.x.x.x / 主机名）";
            }
            try {
                // Blocks until pairing answers; any exception from pairing or saving becomes a
                // failure message carrying the exception text, and nothing is saved when pairing
                // fails.
                String token = ServerClient.pairSync(normalized, code);
                ServerPrefs.save(getApplicationContext(), normalized, token, name);
                LogStore.add("SERVER", "绑定成功");
                // UI updates go through runOnUiThread so they reach the main thread whatever
                // thread called onSave.
                runOnUiThread(() -> {
                    saved = true;
                    setResult(RESULT_OK);
                    statusView.setText("已绑定，正在返回…");
                    // The one-second delay keeps the confirmation on screen before the activity
                    // returns.
                    handler.postDelayed(ServerBindActivity.this::finish, 1000);
                });
                return null;
            } catch (Exception e) {
                return "绑定失败：" + e.getMessage();
            }
        }

        @Override
        public void onExitRequested() {
            runOnUiThread(ServerBindActivity.this::finish);
        }
    };

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Keeps the screen awake and hides the system bars while the QR code is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout.LayoutParams panelLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        panelLp.gravity = Gravity.CENTER;
        root.addView(panel, panelLp);

        TextView title = new TextView(this);
        title.setText("绑定局域网服务器");
        title.setTextColor(0xFFE6EEF8);
        title.setTextSize(28);
        title.setGravity(Gravity.CENTER);
        panel.addView(title);

        ImageView qr = new ImageView(this);
        int qrSize = dp(300);
        LinearLayout.LayoutParams qrLp = new LinearLayout.LayoutParams(qrSize, qrSize);
        qrLp.topMargin = dp(20);
        qr.setLayoutParams(qrLp);
        qr.setBackgroundColor(Color.WHITE);
        qr.setPadding(dp(8), dp(8), dp(8), dp(8));
        qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
        panel.addView(qr);

        statusView = new TextView(this);
        statusView.setTextColor(0xFFB8FFE9);
        statusView.setTextSize(18);
        statusView.setGravity(Gravity.CENTER);
        statusView.setPadding(0, dp(18), 0, 0);
        panel.addView(statusView);

        TextView hint = new TextView(this);
        hint.setText("手机扫码填写服务器地址和配对码\n服务器地址示例：http://192.168.1.10:8090\n返回键取消");
        hint.setTextColor(0xFF6E86A0);
        hint.setTextSize(16);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, dp(12), 0, 0);
        panel.addView(hint);

        setContentView(root);

        // The token becomes the last path segment of the QR URL and is also handed to the server.
        String token = CastNet.randomToken();
        String ip = CastNet.localIpv4(this);
        // Without a LAN address there is nothing to encode, so the server is never started and
        // server stays null.
        if (ip == null || ip.isEmpty()) {
            statusView.setText("电视还没有连接到局域网\n请先连接 Wi-Fi / 有线网络，再重新打开");
            return;
        }

        try {
            server = new ServerBindServer(this, token, listener);
            // The port comes from start, so the URL can only be built once the server is running.
            int port = server.start();
            String url = "http://" + ip + ":" + port + "/t/" + token;
            qr.setImageBitmap(QrBitmap.encode(url, qrSize));
            statusView.setText("手机扫码绑定 · " + ip);
            LogStore.add("SERVER", "绑定页已打开");
        } catch (Exception e) {
            // If the constructor succeeded but start threw, server is still set and onDestroy will
            // stop it.
            statusView.setText("无法启动手机绑定页\n" + e.getMessage());
            qr.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Converts dp to pixels with rounding; at density 1.5, dp(300) gives 450 px and dp(8) gives
     * 12.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-down of back is consumed to finish; other keys and the back key-up go to
        // the default dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDestroy() {
        // Removes a pending delayed finish so it doesn't run after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        if (server != null) {
            server.stop();
            server = null;
        }
        if (saved) {
            LogStore.add("SERVER", "绑定完成");
        }
        super.onDestroy();
    }
}

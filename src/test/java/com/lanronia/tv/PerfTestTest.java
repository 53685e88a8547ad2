package com.lanronia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.KeyEvent;
import android.view.SurfaceView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LiveSurface.class)
public class PerfTestTest {
    /** Lets the player's own thread keep up with the main looper's clock. */
    private static void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 25) {
            Thread.sleep(4);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
    }

    @Test
    public void nativeStageOnBundledClipThenCancelledWebViewStageGivesReport() throws Exception {
        Decoders.install();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SurfaceView surface = new SurfaceView(host);
        host.setContentView(surface);
        StringBuilder progress = new StringBuilder();
        JSONObject[] report = new JSONObject[1];
        new PerfTest(host, surface, new PerfTest.Listener() {
            @Override public void onProgress(String text) { progress.append(text).append('\n'); }
            @Override public void onComplete(JSONObject r) { report[0] = r; }
            @Override public void onError(String error) { throw new AssertionError(error); }
        }).start();
        run(14_000);
        Intent web = shadowOf(host).getNextStartedActivity();
        assertNotNull(progress.toString(), web);
        assertTrue(progress.toString(), progress.toString().contains("原生首帧"));

        PerfWebViewActivity page = Robolectric.buildActivity(PerfWebViewActivity.class, web).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue("partial result saved while running",
                PerfReportStore.readWebView(host).contains("\"cancelled\":false"));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(page.isFinishing());

        JSONObject r = report[0];
        assertNotNull(r);
        JSONObject nat = r.getJSONObject("native720");
        assertEquals("", nat.getString("error"));
        assertEquals("1280x720", nat.getString("video"));
        long firstFrame = nat.getLong("firstFrameMs");
        assertTrue(firstFrame >= 0);
        assertTrue(nat.getLong("durationMs") >= 12_000);
        JSONObject webJson = r.getJSONObject("webview");
        assertTrue(webJson.getBoolean("cancelled"));
        assertEquals("用户取消", webJson.getString("error"));
        assertTrue(r.getJSONObject("release").has("avail5sMB"));
        // The host's speed decides whether the native gate (first frame, drops) or the cancel
        // gives the reason; either way no WebView verdict is reached.
        assertEquals("native_only", r.getString("verdict"));
        assertTrue(PerfTest.summary(r).contains("原生 720p：首帧 " + firstFrame + "ms，test.decoder.avc"));
        assertEquals("stored WebView result cleared", "", PerfReportStore.readWebView(host));
    }

    @Test
    public void cancelFromMainProcessStopsRunningWebViewStage() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Bundle[] got = new Bundle[1];
        Intent start = new Intent(app, PerfWebViewActivity.class).putExtra("receiver",
                new ResultReceiver(new Handler(Looper.getMainLooper())) {
                    @Override protected void onReceiveResult(int code, Bundle data) { got[0] = data; }
                });
        PerfWebViewActivity page = Robolectric.buildActivity(PerfWebViewActivity.class, start).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        PerfWebViewActivity.requestCancel(app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(page.isFinishing());
        JSONObject result = new JSONObject(got[0].getString("result"));
        assertTrue(result.getBoolean("cancelled"));
        assertEquals(result.toString(), PerfReportStore.readWebView(app));
    }
}

/*
 * Drives the performance check end to end under Robolectric and checks the JSON report it leaves.
 * The first test opens the check from MainActivity's menu, advances the main looper clock so the
 * native stage runs out on its timers, then builds the WebView activity from the intent that stage
 * started and cancels it with BACK. The second test starts PerfWebViewActivity alone with a
 * ResultReceiver and cancels it through the static requestCancel. Both tests compare the delivered
 * or stored WebView result with what PerfReportStore holds.
 */
package com.lanronia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LiveSurface.class)
public class PerfTestTest {
    /**
     * Calls onKeyDown directly with only an ACTION_DOWN event, so no key-up is ever sent and the
     * activity's dispatch path is skipped.
     */
    private static void key(MainActivity a, int code) {
        a.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    /**
     * Returns the text of the first selected child, or "" when none is selected; each child is
     * cast to TextView, so any other child type throws.
     */
    private static String selected(LinearLayout list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).isSelected()) return ((TextView) list.getChildAt(i)).getText().toString();
        }
        return "";
    }

    @Test
    public void nativeStageOnBundledClipThenCancelledWebViewStageGivesReport() throws Exception {
        Hosts.start();
        Decoders.install();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        TextView center = a.findViewById(R.id.centerMsg);
        TextView overlay = a.findViewById(R.id.overlayText);
        // cctv1 plays first, as at every start; the perf test then takes the surface from it.
        Ui.waitFor(() -> center.getVisibility() == View.GONE);

        // OK opens the menu, DOWN moves to the tools, RIGHT enters them, DOWN to the entry, OK runs it.
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        TextView category = a.findViewById(R.id.level2Title);
        // The press counts are capped so a missing label cannot loop forever; the test then goes
        // on from wherever the cursor stopped and fails later.
        for (int i = 0; i < 10 && !"工具".contentEquals(category.getText()); i++) key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        LinearLayout entries = a.findViewById(R.id.level2List);
        for (int i = 0; i < 20 && !selected(entries).equals("短视频性能体检"); i++) key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        Ui.waitFor(() -> overlay.getText().toString().contains("原生首帧"));
        // The rest of the native stage (12 s from its start, then the player's release) runs on timers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        // Null when the native stage started no activity; the overlay text is the failure message
        // so it shows how far the stage got.
        Intent web = shadowOf(a).getNextStartedActivity();
        assertNotNull(overlay.getText().toString(), web);

        // Robolectric does not launch the started intent by itself, so the test builds the WebView
        // activity from it.
        PerfWebViewActivity page = Robolectric.buildActivity(PerfWebViewActivity.class, web).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Three seconds in, the stage has already stored a partial result that is not yet
        // cancelled.
        assertTrue("partial result saved while running",
                PerfReportStore.readWebView(a).contains("\"cancelled\":false"));
        // BACK goes through dispatchKeyEvent so the activity's own key handling runs the cancel.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(page.isFinishing());

        JSONObject r = new JSONObject(PerfReportStore.read(a));
        JSONObject nat = r.getJSONObject("native720");
        assertEquals("", nat.getString("error"));
        assertEquals("1280x720", nat.getString("video"));
        long firstFrame = nat.getLong("firstFrameMs");
        assertTrue(firstFrame >= 0);
        // 12_000 ms is the native stage's 12 s length, so a shorter duration means the stage ended
        // early.
        assertTrue(nat.getLong("durationMs") >= 12_000);
        JSONObject webJson = r.getJSONObject("webview");
        assertTrue(webJson.getBoolean("cancelled"));
        assertEquals("用户取消", webJson.getString("error"));
        assertTrue(r.getJSONObject("release").has("avail5sMB"));
        // The host's speed decides whether the native gate (first frame, drops) or the cancel
        // gives the reason; either way no WebView verdict is reached.
        assertEquals("native_only", r.getString("verdict"));
        assertTrue(overlay.getText().toString(),
                overlay.getText().toString().contains("原生 720p：首帧 " + firstFrame + "ms，test.decoder.avc"));
        // Once the report is merged, the separately stored WebView result is emptied.
        assertEquals("stored WebView result cleared", "", PerfReportStore.readWebView(a));
        // Releases the live player, whose threads would otherwise live on into the next test.
        c.pause().stop().destroy();
    }

    @Test
    public void cancelFromMainProcessStopsRunningWebViewStage() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A one-element array lets the anonymous receiver hand the bundle back to the test.
        Bundle[] got = new Bundle[1];
        Intent start = new Intent(app, PerfWebViewActivity.class).putExtra("receiver",
                new ResultReceiver(new Handler(Looper.getMainLooper())) {
                    @Override protected void onReceiveResult(int code, Bundle data) { got[0] = data; }
                });
        PerfWebViewActivity page = Robolectric.buildActivity(PerfWebViewActivity.class, start).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // The cancel goes through the application context, not through the page, as the main
        // process would send it.
        PerfWebViewActivity.requestCancel(app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(page.isFinishing());
        // If no result was delivered, got[0] is still null and this line throws.
        JSONObject result = new JSONObject(got[0].getString("result"));
        assertTrue(result.getBoolean("cancelled"));
        // The stored WebView result must equal the delivered one, string for string.
        assertEquals(result.toString(), PerfReportStore.readWebView(app));
    }
}

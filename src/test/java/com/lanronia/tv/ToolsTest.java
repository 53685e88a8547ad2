/*
 * Drives MainActivity's tools menu by key presses once its player is playing, then checks what
 * each tool shows: the speed test and live diagnosis reports, a recording with detailed sampling
 * and the stats panel, and cache cleaning with the size it frees. runTool and openTools reach
 * entries by position, so the indices used here follow the order of the tools list. Recorder is
 * stopped after every test, before the activity is released.
 */
package com.lanronia.tv;

import static com.lanronia.tv.Ui.labels;
import static com.lanronia.tv.Ui.player;
import static com.lanronia.tv.Ui.press;
import static com.lanronia.tv.Ui.text;
import static com.lanronia.tv.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_DPAD_UP;

import android.view.KeyEvent;
import android.view.View;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LiveSurface.class)
public class ToolsTest {
    private ActivityController<MainActivity> controller;
    private MainActivity a;

    @Before
    public void setUp() throws Exception {
        Hosts.start();
        Decoders.install();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
        ExoPlayer player = player(a);
        // The tools run against live playback; the stats and recording checks below expect READY
        // and play=true.
        waitFor(() -> player.getPlaybackState() == Player.STATE_READY);
    }

    @After
    public void tearDown() {
        // Recorder.stop() is a static call; without it, a recording started here would go on into
        // the next test.
        Recorder.stop();
        // Releases the activity so that its player does not outlive the test.
        controller.pause().stop().destroy();
    }

    /** Runs the tools entry at index: down that many times, then OK. */
    private void runTool(int index) {
        openTools();
        for (int i = 0; i < index; i++) press(a, KEYCODE_DPAD_DOWN);
        press(a, KEYCODE_DPAD_CENTER);
    }

    /** OK opens the menu on the category last shown; UP wraps from the first to tools; RIGHT enters. */
    private void openTools() {
        press(a, KEYCODE_DPAD_CENTER);
        if (!text(a, R.id.level2Title).equals("工具")) press(a, KEYCODE_DPAD_UP);
        press(a, KEYCODE_DPAD_RIGHT);
    }

    @Test
    public void speedTestAndLiveDiagnosisReportInTheOverlay() throws Exception {
        runTool(0);
        assertEquals("网络测速", text(a, R.id.overlayTitle));
        // The report is complete once its last line, the 结论 verdict, appears.
        waitFor(() -> text(a, R.id.overlayText).contains("结论: "));
        String report = text(a, R.id.overlayText);
        assertTrue(report, report.startsWith("测速: 预热 512KB\n测速: 央视频直播分片\n✓ 网易镜像: "));
        assertTrue(report, report.contains("\n✓ 本站: ") && report.contains("\n✓ 央视频直播源: "));
        // (?s) lets .* cross lines; the verdict must end with the rate it rests on, with one
        // decimal, e.g. (依据 12.3 MB/s).
        assertTrue(report, report.matches("(?s).*\n结论: \\S+.* \\(依据 \\d+\\.\\d MB/s\\)"));

        // BACK closes the overlay so that the next OK opens the menu again.
        press(a, KEYCODE_BACK);
        runTool(1);
        assertEquals("直播诊断", text(a, R.id.overlayTitle));
        waitFor(() -> text(a, R.id.overlayText).contains("MB/s"));
        // The diagnosis's first line reports the live manifest with four segments; the next line
        // starts with the newest segment.
        assertTrue(text(a, R.id.overlayText), text(a, R.id.overlayText).matches("(?s)✓ 直播清单 host=\\S+ seq=\\d+ 分片=4\n最新分片 .*"));
    }

    @Test
    public void recordingWithDetailedSamplingCapturesSamplesKeysAndStats() throws Exception {
        // Detailed sampling is switched on before recording starts, so the recording's header
        // states 详细采样=开.
        runTool(6);
        assertTrue(Prefs.detailedSampling(a));
        runTool(4);
        assertEquals(View.VISIBLE, a.findViewById(R.id.recBadge).getVisibility());
        // The sampler's first PLAY / SYS / HEAP lines come 1.2 s after the start.
        waitFor(() -> Recorder.dump().contains(" [HEAP] java="));
        runTool(7);
        String stats = text(a, R.id.stats);
        assertEquals(View.VISIBLE, a.findViewById(R.id.stats).getVisibility());
        // State 3 equals Player.STATE_READY.
        assertTrue(stats, stats.matches("live · 状态 3 播放中\n位置 \\d+\\.\\ds · 缓冲 \\d+\\.\\ds\n320x180 · \\d+ kbps"));

        runTool(5);
        assertEquals("录制内容", text(a, R.id.overlayTitle));
        String rec = text(a, R.id.overlayText);
        assertTrue(rec, rec.startsWith("===== 开始记录 =====\n"));
        assertTrue(rec, rec.contains("详细采样=开"));
        // The OK press that runTool itself sends is logged as a KEY line.
        assertTrue(rec, rec.contains(" [KEY] " + KeyEvent.keyCodeToString(KEYCODE_DPAD_CENTER) + "\n"));
        assertTrue(rec, rec.contains(" [PLAY] #1 live state=READY play=true "));
        assertTrue(rec, rec.contains(" [SYS] net="));
        assertTrue(rec, rec.contains(" [HEAP] java="));

        press(a, KEYCODE_BACK);
        runTool(4);
        // Index 4 toggles: the second run stops recording, hides the badge and closes the log with
        // its end marker.
        assertEquals(View.GONE, a.findViewById(R.id.recBadge).getVisibility());
        assertTrue(Recorder.dump().endsWith("===== 停止记录 =====\n"));
    }

    @Test
    public void cleanCacheFreesWhatItReports() throws Exception {
        File sub = new File(a.getCacheDir(), "img");
        assertTrue(sub.mkdirs());
        // Two files of 300 KiB, one of them in a subfolder, so the size count must recurse: 2 ×
        // 307200 = 614400 bytes.
        for (File f : Arrays.asList(new File(a.getCacheDir(), "a.bin"), new File(sub, "b.bin"))) {
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(new byte[300 * 1024]);
            }
        }
        long bytes = Storage.cacheBytes(a);
        assertEquals(600 * 1024, bytes);
        openTools();
        // Entry 9's label shows the size before cleaning, formatted the same way as the message
        // after it.
        String label = labels(a, R.id.level2List).get(9);
        assertTrue(label, label.startsWith("清理缓存（" + Storage.fmt(bytes) + "，安装包 "));
        for (int i = 0; i < 9; i++) press(a, KEYCODE_DPAD_DOWN);
        press(a, KEYCODE_DPAD_CENTER);
        assertEquals("已清理 " + Storage.fmt(bytes) + " / 3 个文件", text(a, R.id.centerMsg));
        assertEquals(0, Storage.cacheBytes(a));
        // The subfolder is removed as well, which leaves the cache directory empty.
        assertEquals(0, a.getCacheDir().list().length);
        assertFalse(sub.exists());
    }
}

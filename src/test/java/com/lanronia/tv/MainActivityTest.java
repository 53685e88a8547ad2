/*
 * Runs MainActivity under Robolectric with the LiveSurface shadow, so its SurfaceViews get a real
 * surface and decoded frames can be rendered. Before each test, setUp starts Hosts and installs
 * decoders; tearDown destroys whatever the last start() call built. The tests check playback on
 * launch, and that changes of quality and channel are saved to Prefs, fill the recents list and
 * are used again on the next launch.
 */
package com.lanronia.tv;

import static com.lanronia.tv.Ui.labels;
import static com.lanronia.tv.Ui.player;
import static com.lanronia.tv.Ui.press;
import static com.lanronia.tv.Ui.text;
import static com.lanronia.tv.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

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
public class MainActivityTest {
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        Hosts.start();
        Decoders.install();
    }

    @After
    public void tearDown() {
        // controller is null when a test fails before start().
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void startPlaysCctv1FromTheLiveStandIn() throws Exception {
        MainActivity a = start();
        ExoPlayer player = player(a);
        // Both conditions are needed: the state can be ready before the video format is known.
        waitFor(() -> player.getPlaybackState() == Player.STATE_READY && player.getVideoFormat() != null);
        assertEquals(320, player.getVideoFormat().width);
        assertEquals("CCTV-1 综合 · 高清 1080p", text(a, R.id.infoBar));
        // A rendered output buffer shows that a frame reached the surface, which LiveSurface makes
        // possible.
        waitFor(() -> player.getVideoDecoderCounters() != null && player.getVideoDecoderCounters().renderedOutputBufferCount > 0);
    }

    @Test
    public void qualityAndChannelSwitchesAreRememberedAndComeBackAtStart() throws Exception {
        MainActivity a = start();
        // OK opens the menu; two categories down is quality; right enters it; down picks 720p.
        press(a, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        // "shd" is the stored value behind the 720p label in the info bar.
        assertEquals("shd", Prefs.quality(a));
        assertEquals("CCTV-1 综合 · 标清 720p", text(a, R.id.infoBar));
        ExoPlayer player = player(a);
        waitFor(() -> player.getPlaybackState() == Player.STATE_READY);

        // On the live screen, down switches to the next channel and up returns.
        press(a, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("fhzw", Prefs.channelId(a));
        assertTrue(text(a, R.id.infoBar), text(a, R.id.infoBar).startsWith("凤凰中文 · "));
        press(a, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("cctv1", Prefs.channelId(a));
        waitFor(() -> player.getPlaybackState() == Player.STATE_READY);

        // Recents: newest first, one entry per channel, with the quality it was played at.
        assertEquals("cctv1", Prefs.recent(a).get(0).channel.id);
        assertEquals("shd", Prefs.recent(a).get(0).quality);
        assertEquals("fhzw", Prefs.recent(a).get(1).channel.id);
        assertEquals(2, Prefs.recent(a).size());
        // Centre opens the menu and up moves from the first category to the recents category.
        press(a, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("最近观看", text(a, R.id.level2Title));
        assertEquals("CCTV-1 综合 · 标清", labels(a, R.id.level2List).get(0));
        press(a, KeyEvent.KEYCODE_BACK);

        // Destroying and building a new activity stands for a relaunch; start() replaces
        // controller, so tearDown destroys the second one.
        controller.pause().stop().destroy();
        MainActivity again = start();
        assertEquals("CCTV-1 综合 · 标清 720p", text(again, R.id.infoBar));
        ExoPlayer second = player(again);
        waitFor(() -> second.getPlaybackState() == Player.STATE_READY);
    }

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }
}

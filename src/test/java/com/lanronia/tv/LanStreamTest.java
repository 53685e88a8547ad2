/*
 * Covers saved streams. The first test serves an M3U list and a clip from a loopback JDK
 * HttpServer and saves two streams, one of which returns 404. It then drives MainActivity's LAN
 * menu: the failing stream shows its error in the centre message, and the other starts
 * LanPlaybackActivity with the list's channels. The other tests check how M3uParser assigns groups
 * and that an rtsp URI makes the playback screen show a message.
 */
package com.lanronia.tv;

import static com.lanronia.tv.LanShareTest.firstFormat;
import static com.lanronia.tv.LanShareTest.openLanMenu;
import static com.lanronia.tv.Ui.entry;
import static com.lanronia.tv.Ui.player;
import static com.lanronia.tv.Ui.press;
import static com.lanronia.tv.Ui.text;
import static com.lanronia.tv.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Saved streams: an M3U list from MainActivity's menu played as a channel list, and RTSP reaching the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LanStreamTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savedM3uListFromTheMenuPlaysItsChannels() throws Exception {
        // The path is relative to the working directory, so the test runs from the module folder.
        byte[] clip = Files.readAllBytes(Paths.get("src/main/assets/perf/sample_720p.mp4"));
        // The first entry is relative and is resolved against the list's URL; the second points at
        // port 9 and is only checked as a listed name.
        String list = "#EXTM3U\n#EXTINF:-1 group-title=\"LAN\",Camera\nclips/cam.mp4\n"
                + "#EXTINF:-1,Other\nhttp://127.0.0.1:9/other.mp4\n";
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Any path ending .m3u gets the list and every other path gets the clip; /gone.m3u
            // therefore answers 404 with the list as its body.
            byte[] body = path.endsWith(".m3u") ? list.getBytes(StandardCharsets.UTF_8) : clip;
            exchange.sendResponseHeaders(path.startsWith("/gone") ? 404 : 200, body.length);
            // exchange.close() also closes the response body stream.
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        // finally stops the server even when an assertion fails.
        try {
            String base = "http://127.0.0.1:" + http.getAddress().getPort();
            LanStream stream = new LanStream();
            stream.name = "Cameras";
            stream.url = base + "/lists/tv.m3u";
            LanStore.saveStream(context, stream);
            LanStream gone = new LanStream();
            gone.name = "Gone";
            gone.url = base + "/gone.m3u";
            LanStore.saveStream(context, gone);

            Hosts.start();
            Decoders.install();
            ActivityController<MainActivity> tv = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity main = tv.get();
            ExoPlayer live = player(main);
            // MainActivity starts live playback on launch; it is allowed to get ready before the
            // menu is opened.
            waitFor(() -> live.getPlaybackState() == Player.STATE_READY);
            // A list that can't be fetched says so in the centre.
            openLanMenu(main);
            // One step down from the first entry reaches the Gone stream.
            press(main, KeyEvent.KEYCODE_DPAD_DOWN);
            assertEquals("串流 · Gone", entry(main));
            press(main, KeyEvent.KEYCODE_DPAD_CENTER);
            // The failed fetch shows the HTTP status in the centre message and starts no activity.
            waitFor(() -> text(main, R.id.centerMsg).equals("读取列表失败：HTTP 404"));

            // After the error the menu is opened again; its first entry is the Cameras stream.
            openLanMenu(main);
            assertEquals("串流 · Cameras", entry(main));
            press(main, KeyEvent.KEYCODE_DPAD_CENTER);
            // waitFor returns the intent once the list has been fetched and the playback screen
            // started.
            Intent play = waitFor(() -> shadowOf(main).getNextStartedActivity());
            assertEquals("Cameras", play.getStringExtra("title"));
            assertEquals(Arrays.asList("Camera", "Other"), play.getStringArrayListExtra("names"));
            // clips/cam.mp4 is resolved against /lists/tv.m3u, giving /lists/clips/cam.mp4.
            assertEquals(base + "/lists/clips/cam.mp4", play.getStringArrayListExtra("uris").get(0));

            LanPlaybackActivity player = Robolectric.buildActivity(LanPlaybackActivity.class, play).setup().get();
            Format video = firstFormat(player);
            // The served clip is the 720p asset, so the first track is 1280 wide.
            assertEquals(1280, video.width);
            player.finish();
            tv.pause().stop().destroy();
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void extgrpAfterItsExtinfGroupsThatChannel() {
        // A has no group-title, so the EXTGRP after it gives News. B keeps its group-title Kids,
        // and the EXTGRP Films that follows it becomes C's group.
        List<LanChannel> channels = M3uParser.parse("#EXTM3U\n#EXTINF:-1,A\n#EXTGRP:News\nhttp://h/a\n"
                + "#EXTINF:-1 group-title=\"Kids\",B\n#EXTGRP:Films\nhttp://h/b\n#EXTINF:-1,C\nhttp://h/c\n", "");
        assertEquals(Arrays.asList("News", "Kids", "Films"),
                Arrays.asList(channels.get(0).group, channels.get(1).group, channels.get(2).group));
    }

    @Test
    public void rtspStreamShowsTheStandInMessage() throws Exception {
        ArrayList<String> uris = new ArrayList<>();
        uris.add("rtsp://127.0.0.1:8554/live");
        // Only the uris extra is set, with no title or index.
        Intent play = new Intent(context, LanPlaybackActivity.class).putStringArrayListExtra("uris", uris);
        LanPlaybackActivity player = Robolectric.buildActivity(LanPlaybackActivity.class, play).setup().get();
        // Searches all the text in the window, wherever the message is shown.
        waitFor(() -> text(player.getWindow().getDecorView()).contains("RTSP is not available"));
        player.finish();
    }
}

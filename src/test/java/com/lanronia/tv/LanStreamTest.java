package com.lanronia.tv;

import static com.lanronia.tv.LanShareTest.firstFormat;
import static com.lanronia.tv.LanShareTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.common.Format;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Saved streams: an M3U list played as a channel list, and RTSP reaching the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LanStreamTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savedM3uListPlaysItsChannelsAsPlaylist() throws Exception {
        byte[] clip = Files.readAllBytes(Paths.get("src/main/assets/perf/sample_720p.mp4"));
        String list = "#EXTM3U\n#EXTINF:-1 group-title=\"LAN\",Camera\nclips/cam.mp4\n"
                + "#EXTINF:-1,Other\nhttp://127.0.0.1:9/other.mp4\n";
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().endsWith(".m3u")
                    ? list.getBytes(StandardCharsets.UTF_8) : clip;
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        try {
            LanStream stream = new LanStream();
            stream.name = "Cameras";
            stream.url = "http://127.0.0.1:" + http.getAddress().getPort() + "/lists/tv.m3u";
            LanStore.saveStream(context, stream);
            LanStream saved = LanStore.streams(context).get(0);
            assertEquals(stream.id, saved.id);
            assertTrue(saved.isPlaylist());

            // What MainActivity's LAN menu does with a saved list.
            ArrayList<String> names = new ArrayList<>(), uris = new ArrayList<>();
            for (LanChannel channel : M3uParser.parse(LanUtil.fetchText(saved.url, null, 8000), saved.url)) {
                names.add(channel.name);
                uris.add(channel.url);
            }
            Intent play = new Intent(context, LanPlaybackActivity.class)
                    .putExtra("title", saved.name).putExtra("kind", saved.kind)
                    .putStringArrayListExtra("names", names).putStringArrayListExtra("uris", uris);
            assertEquals("http://127.0.0.1:" + http.getAddress().getPort() + "/lists/clips/cam.mp4", uris.get(0));

            LanPlaybackActivity player = Robolectric.buildActivity(LanPlaybackActivity.class, play).setup().get();
            Format video = firstFormat(player);
            assertEquals(1280, video.width);
            player.finish();
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void rtspStreamShowsTheStandInMessage() throws Exception {
        ArrayList<String> uris = new ArrayList<>();
        uris.add("rtsp://127.0.0.1:8554/live");
        Intent play = new Intent(context, LanPlaybackActivity.class).putStringArrayListExtra("uris", uris);
        LanPlaybackActivity player = Robolectric.buildActivity(LanPlaybackActivity.class, play).setup().get();
        View root = player.getWindow().getDecorView();
        waitFor(() -> text(root).contains("RTSP is not available"));
        player.finish();
    }

    private static String text(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) sb.append(text(group.getChildAt(i))).append('\n');
        }
        return sb.toString();
    }
}

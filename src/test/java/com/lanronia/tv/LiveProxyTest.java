/*
 * Runs LiveProxy after Hosts.start and collects its log lines in log. One test fetches the proxied
 * playlist from loopback and then every segment URL it lists, checking that each body starts with
 * the TS sync byte. The other asks for an unknown channel and expects a 502 whose body and first
 * log line carry the resolver error. @After stops the proxy so each test starts it fresh.
 */
package com.lanronia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveProxyTest {
    private final List<String> log = new ArrayList<>();

    @Before
    public void startHosts() {
        Hosts.start();
    }

    @After
    public void stopProxy() {
        LiveProxy.stop();
    }

    @Test
    public void cctv1PlaylistComesBackOnLoopbackWithFetchableSegments() throws IOException {
        // Arguments are quality, two ids and a log sink; the result is a loopback URL that serves
        // the playlist.
        String url = LiveProxy.start("fhd", "600001859", "2024078201", log::add);
        assertTrue(url, url.startsWith("http://127.0.0.1:"));
        HttpURLConnection c = open(url);
        assertEquals(200, c.getResponseCode());
        String playlist = read(c.getInputStream());
        assertTrue(playlist, playlist.startsWith("#EXTM3U") && playlist.contains("#EXT-X-MEDIA-SEQUENCE:"));
        int segments = 0;
        // Lines not starting with # are segment URLs, and each must be absolute under the
        // channel's fhd path.
        for (String line : playlist.split("\n")) {
            if (line.startsWith("#")) continue;
            assertTrue(line, line.startsWith("https://mobilelive.ysp.cctv.cn/live/2024078201/fhd/"));
            HttpURLConnection s = open(line);
            s.setRequestProperty("User-Agent", "qqlive");
            // The URL is passed as the assertion message, so a failing segment names itself.
            assertEquals(line, 200, s.getResponseCode());
            byte[] ts = s.getInputStream().readAllBytes();
            assertEquals("MPEG-TS sync byte", 0x47, ts[0]);
            segments++;
        }
        assertTrue(segments > 0);
        // The log must record which live host the address was resolved to.
        assertTrue(log.toString(), log.contains("解析直播地址: mobilelive"));
    }

    @Test
    public void resolverErrorForUnknownChannelIsThePlaylistFailure() throws IOException {
        String url = LiveProxy.start("fhd", "600001859", "1999999999", log::add);
        HttpURLConnection c = open(url);
        // HttpURLConnection gives 4xx and 5xx bodies only through getErrorStream, so the failure
        // text is read from there.
        assertEquals(502, c.getResponseCode());
        String body = read(c.getErrorStream());
        assertTrue(body, body.contains("解析直播地址失败") && body.contains("no live stream for channel 1999999999"));
        // The first log line records the underlying 404 from the address lookup.
        assertTrue(log.toString(), log.get(0).startsWith("解析直播地址失败: java.io.IOException: 直播地址接口 404"));
    }

    private static HttpURLConnection open(String url) throws IOException {
        return (HttpURLConnection) new URL(url).openConnection();
    }

    private static String read(InputStream in) throws IOException {
        // The stream is closed whether or not reading succeeds.
        try (InputStream i = in) {
            return new String(i.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}

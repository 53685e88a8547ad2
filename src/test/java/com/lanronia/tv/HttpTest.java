/*
 * Exercises Http's two fetch helpers against a JDK HttpServer on a loopback port. The server is
 * started once for the class and stopped after it. Each context has one behaviour: a fixed 1 MiB
 * body, a slow trickle, a 302 redirect to that body, and a 404 with a short body. The tests check
 * that download honours its byte cap and time budget and throws on an error status. They also
 * check that getLimited truncates, follows redirects, reports the peer address and returns error
 * statuses instead of throwing.
 */
package com.lanronia.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HttpTest {
    private static HttpServer server;
    private static String base;

    @BeforeClass
    public static void start() throws IOException {
        // Port 0 asks the OS for a free port, so base can only be built from the real port after
        // start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Without a pool of its own the server runs handlers one at a time, and the sleeping /slow
        // handler would hold up every other request.
        server.setExecutor(Executors.newCachedThreadPool());
        // 1 MiB in one go.
        server.createContext("/big", x -> {
            x.sendResponseHeaders(200, 1 << 20);
            try (OutputStream o = x.getResponseBody()) { o.write(new byte[1 << 20]); } catch (IOException ignored) { }
        });
        // 1 KiB every 100 ms for 20 s: never ends within a short budget.
        server.createContext("/slow", x -> {
            // A length of 0 makes the JDK server send a chunked body with no declared size, so the
            // client can only stop by its own time budget.
            x.sendResponseHeaders(200, 0);
            try (OutputStream o = x.getResponseBody()) {
                for (int i = 0; i < 200; i++) { o.write(new byte[1024]); o.flush(); Thread.sleep(100); }
            } catch (Exception ignored) { }
        });
        server.createContext("/moved", x -> {
            x.getResponseHeaders().add("Location", "/big");
            // A length of -1 sends no body at all, only the Location header.
            x.sendResponseHeaders(302, -1);
            x.close();
        });
        server.createContext("/missing", x -> {
            byte[] b = "gone".getBytes("UTF-8");
            x.sendResponseHeaders(404, b.length);
            try (OutputStream o = x.getResponseBody()) { o.write(b); }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    @Test
    public void downloadStopsAtByteCapOrBudgetAndThrowsOnErrorStatus() throws IOException {
        // /big sends 1,048,576 bytes, so a 100,000-byte cap must cut it short; index 0 of the
        // result is the byte count read.
        long[] capped = Http.download(base + "/big", "ua", "https://live.cctv.cn/", 5, 100_000);
        assertEquals(100_000, capped[0]);

        long[] timed = Http.download(base + "/slow", "ua", "https://live.cctv.cn/", 1, 64L << 20);
        // /slow sends 1024 bytes every 100 ms, so about 10 KiB arrive within one second; anything
        // below the full 200 KiB shows the read stopped early.
        assertTrue("some bytes before the budget ran out: " + timed[0], timed[0] > 0 && timed[0] < 200 * 1024);
        // Index 1 is the elapsed time in ms: at least 900 for a 1 s budget, with slack up to 3 s
        // for a slow test host.
        assertTrue("elapsed " + timed[1], timed[1] >= 900 && timed[1] < 3000);

        try {
            Http.download(base + "/missing", "ua", "https://live.cctv.cn/", 5, 1024);
            fail("404 must throw");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("404"));
        }
    }

    @Test
    public void getLimitedCapsFollowsRedirectsAndReturnsErrorStatus() throws IOException {
        // The 302 leads to /big, whose 1 MiB body is cut to exactly 1024 bytes; serverIp is the
        // address actually connected to.
        Http.Resp r = Http.getLimited(base + "/moved", "ua", null, "*/*", 1024);
        assertEquals(200, r.code);
        assertEquals(1024, r.body.length);
        assertEquals("127.0.0.1", r.serverIp);

        // Unlike download, a 404 comes back as a response carrying its code and the full short
        // body.
        Http.Resp missing = Http.getLimited(base + "/missing", "ua", null, "*/*", 1024);
        assertEquals(404, missing.code);
        assertArrayEquals("gone".getBytes("UTF-8"), missing.body);
    }
}

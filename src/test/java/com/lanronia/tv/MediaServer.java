/*
 * Starts the media-server stand-in (stubs/mediaserver/mediaserver.py) on a free loopback port once
 * per JVM and reads its pairing code and base URL from the PAIR and READY lines. Each Robolectric
 * sandbox loads this class anew, so both are kept in system properties, which all of them share.
 * The stand-in ends with the JVM; what it prints after READY is passed on to stderr.
 */
package com.lanronia.tv;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class MediaServer {
    private static final String CODE = "mediaserver.stand-in.code";
    private static final String BASE = "mediaserver.stand-in.base";

    private MediaServer() {}

    /** The pairing code the stand-in prints at start. */
    public static String code() {
        start();
        return System.getProperty(CODE);
    }

    /** http://127.0.0.1:<port> */
    public static String base() {
        start();
        return System.getProperty(BASE);
    }

    private static void start() {
        synchronized (System.getProperties()) {
            if (System.getProperty(BASE) != null) return;
            StringBuilder said = new StringBuilder();
            try {
                Process p = new ProcessBuilder("python3", "stubs/mediaserver/mediaserver.py", "0")
                        .redirectErrorStream(true).start();
                Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
                BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
                for (String line; (line = r.readLine()) != null; ) {
                    if (line.startsWith("PAIR ")) System.setProperty(CODE, line.substring(5).trim());
                    if (line.startsWith("READY ")) {
                        System.setProperty(BASE, line.substring(6).trim());
                        Thread drain = new Thread(() -> r.lines().forEach(System.err::println), "mediaserver-out");
                        drain.setDaemon(true);
                        drain.start();
                        return;
                    }
                    said.append(line).append('\n');
                }
            } catch (Exception e) {
                said.append(e);
            }
            throw new IllegalStateException("media-server stand-in did not start:\n" + said);
        }
    }
}

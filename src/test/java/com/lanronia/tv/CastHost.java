/*
 * Starts the cast test host (stubs/netns/host.sh: a network namespace at 203.0.113.2 serving
 * stubs/netns/www) once per JVM and waits for its READY. Like Hosts, the started mark is a system
 * property that every Robolectric sandbox shares; what it prints later goes to stderr. Stopping it
 * at the JVM's end also removes the namespace.
 */
package com.lanronia.tv;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class CastHost {
    /** Where the test host's pages and media are, under http. */
    public static final String BASE = "http://203.0.113.2";
    private static final String STARTED = "cast.host.started";

    private CastHost() {}

    public static void start() {
        synchronized (System.getProperties()) {
            if (System.getProperty(STARTED) != null) return;
            StringBuilder said = new StringBuilder();
            try {
                Process p = new ProcessBuilder("bash", "stubs/netns/host.sh").redirectErrorStream(true).start();
                Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
                BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
                for (String line; (line = r.readLine()) != null; ) {
                    if (line.equals("READY")) {
                        System.setProperty(STARTED, "true");
                        Thread drain = new Thread(() -> r.lines().forEach(System.err::println), "cast-host-out");
                        drain.setDaemon(true);
                        drain.start();
                        return;
                    }
                    said.append(line).append('\n');
                }
            } catch (Exception e) {
                said.append(e);
            }
            throw new IllegalStateException("cast test host did not start:\n" + said);
        }
    }
}

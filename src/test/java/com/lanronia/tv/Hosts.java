/*
 * Starts the outside-hosts stand-in (stubs/hosts/hosts.py) once per JVM and waits for its READY.
 * The script's folder and its output folder come from the hosts file and trust store named in
 * surefire's argLine. Each Robolectric sandbox loads this class anew, so the started mark is a
 * system property, which all of them share. The stand-in ends with the JVM; what it prints after
 * READY is passed on to stderr.
 */
package com.lanronia.tv;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class Hosts {
    private static final String STARTED = "hosts.stand-in.started";

    private Hosts() {}

    public static void start() {
        synchronized (System.getProperties()) {
            if (System.getProperty(STARTED) != null) return;
            File dir = new File(System.getProperty("jdk.net.hosts.file")).getParentFile();
            File out = new File(System.getProperty("javax.net.ssl.trustStore")).getParentFile();
            StringBuilder said = new StringBuilder();
            try {
                Process p = new ProcessBuilder("python3", new File(dir, "hosts.py").getPath(), out.getPath())
                        .redirectErrorStream(true).start();
                Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
                BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
                for (String line; (line = r.readLine()) != null; ) {
                    if (line.equals("READY")) {
                        System.setProperty(STARTED, "true");
                        // Anything it says later (a site's traceback) goes to the test output.
                        Thread drain = new Thread(() -> r.lines().forEach(System.err::println), "hosts-out");
                        drain.setDaemon(true);
                        drain.start();
                        return;
                    }
                    said.append(line).append('\n');
                }
            } catch (Exception e) {
                said.append(e);
            }
            throw new IllegalStateException("outside-hosts stand-in did not start:\n" + said);
        }
    }
}

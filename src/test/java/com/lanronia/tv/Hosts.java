/*
 * Starts the outside-hosts stand-in (stubs/hosts/hosts.py) once per JVM and waits for its READY.
 * The script's folder and its output folder come from the hosts file and trust store named in
 * surefire's argLine. once() starts the other stand-ins (CastHost, MediaServer) the same way.
 */
package com.lanronia.tv;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class Hosts {
    private Hosts() {}

    public static void start() {
        File dir = new File(System.getProperty("jdk.net.hosts.file")).getParentFile();
        File out = new File(System.getProperty("javax.net.ssl.trustStore")).getParentFile();
        once("hosts.stand-in", "outside-hosts stand-in", "python3", new File(dir, "hosts.py").getPath(), out.getPath());
    }

    /**
     * Runs command once per JVM until it prints a line starting with READY; returns what it printed
     * up to there. Each Robolectric sandbox loads these classes anew, so that is kept in the system
     * property key, which all of them share. The process ends with the JVM; what it prints after
     * READY is passed on to stderr.
     */
    static String once(String key, String what, String... command) {
        synchronized (System.getProperties()) {
            if (System.getProperty(key) != null) return System.getProperty(key);
            StringBuilder said = new StringBuilder();
            try {
                Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
                Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
                BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
                for (String line; (line = r.readLine()) != null; ) {
                    said.append(line).append('\n');
                    if (line.startsWith("READY")) {
                        System.setProperty(key, said.toString());
                        // Anything it says later (a site's traceback) goes to the test output.
                        Thread drain = new Thread(() -> r.lines().forEach(System.err::println), key);
                        drain.setDaemon(true);
                        drain.start();
                        return said.toString();
                    }
                }
            } catch (Exception e) {
                said.append(e);
            }
            throw new IllegalStateException(what + " did not start:\n" + said);
        }
    }
}

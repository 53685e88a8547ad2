/*
 * Starts the cast test host (stubs/netns/host.sh: a network namespace at 203.0.113.2 serving
 * stubs/netns/www) once per JVM and waits for its READY (Hosts.once). Stopping it at the JVM's end
 * also removes the namespace.
 */
package com.lanronia.tv;

public final class CastHost {
    /** Where the test host's pages and media are, under http. */
    public static final String BASE = "http://203.0.113.2";

    private CastHost() {}

    public static void start() {
        Hosts.once("cast.host", "cast test host", "bash", "stubs/netns/host.sh");
    }
}

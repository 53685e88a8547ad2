/*
 * Starts the media-server stand-in (stubs/mediaserver/mediaserver.py) on a free loopback port once
 * per JVM (Hosts.once) and reads its pairing code and base URL from its PAIR and READY lines.
 */
package com.lanronia.tv;

public final class MediaServer {
    private MediaServer() {}

    /** The pairing code the stand-in prints at start. */
    public static String code() {
        return line("PAIR ");
    }

    /** http://127.0.0.1:<port> */
    public static String base() {
        return line("READY ");
    }

    /** The rest of the line the stand-in printed starting with tag. */
    private static String line(String tag) {
        String said = "\n" + Hosts.once("mediaserver.stand-in", "media-server stand-in",
                "python3", "stubs/mediaserver/mediaserver.py", "0");
        int at = said.indexOf("\n" + tag) + 1 + tag.length();
        return said.substring(at, said.indexOf('\n', at)).trim();
    }
}

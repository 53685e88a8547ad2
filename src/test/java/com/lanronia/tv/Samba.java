package com.lanronia.tv;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/**
 * Starts the Samba stand-in (stubs/samba/samba.sh) once per JVM on a free loopback port and stops
 * it at exit. The port goes in a system property, so test classes loaded by other Robolectric
 * class loaders reuse the same server.
 */
final class Samba {
    static final String USER = "lanronia", PASSWORD = "tvpass123";
    private static final String PORT_KEY = "lanronia.samba.port";

    private Samba() {}

    static synchronized int port() throws Exception {
        String known = System.getProperty(PORT_KEY);
        if (known != null) return Integer.parseInt(known);
        int port;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        File dir = Files.createTempDirectory("samba").toFile();
        dir.setReadable(true, false);
        dir.setExecutable(true, false);
        File log = new File(dir, "out.log");
        Process process = new ProcessBuilder("bash", "stubs/samba/samba.sh", dir.getPath(), "" + port)
                .redirectErrorStream(true).redirectOutput(log).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        long deadline = System.currentTimeMillis() + 60_000;
        while (true) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
                break;
            } catch (Exception notYet) {
                if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                    throw new IllegalStateException("smbd did not start: "
                            + new String(Files.readAllBytes(log.toPath())));
                }
                Thread.sleep(100);
            }
        }
        System.setProperty(PORT_KEY, "" + port);
        return port;
    }

    /** A share on the stand-in: "media" (guest) or "private" (USER/PASSWORD). */
    static LanServer server(String share, String user, String password) throws Exception {
        LanServer server = new LanServer();
        server.name = share;
        server.host = "127.0.0.1";
        server.port = port();
        server.share = share;
        server.user = user;
        server.password = password;
        return server;
    }
}

/*
 * Launches the local server script once per JVM, waits for it to print READY and destroys it at
 * JVM exit; start does nothing when this JVM already started it or something answers on port 443.
 */
package shop.narutoonline.red.android;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;

/** Starts the stand-in servers of stubs/ once per test JVM (unless they already run) and stops them at its end. */
public final class Stubs {
    private static Process servers;

    private Stubs() {}

    public static synchronized void start() throws Exception {
        if (servers != null || listening(443)) return;
        servers = new ProcessBuilder("python3", "stubs/servers.py").redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(servers.getInputStream()));
        String line;
        while ((line = out.readLine()) != null && !line.equals("READY")) System.out.println(line);
        // Output ended before READY, so the process has exited.
        if (line == null) throw new IllegalStateException("the stand-ins of stubs/ did not start");
        // Keeps draining output so a full pipe cannot block the server process.
        Thread drain = new Thread(() -> {
            try { while (out.readLine() != null) { } } catch (Exception ignored) { }
        });
        drain.setDaemon(true);
        drain.start();
        Runtime.getRuntime().addShutdownHook(new Thread(servers::destroy));
    }

    private static boolean listening(int port) {
        try (Socket socket = new Socket()) {
            // 300 ms connect limit on loopback.
            socket.connect(new InetSocketAddress("127.0.0.1", port), 300);
            return true;
        } catch (Exception closed) {
            return false;
        }
    }
}

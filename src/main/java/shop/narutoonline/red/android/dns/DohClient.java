/*
 * Resolves a DNS query over HTTPS by POSTing the raw message to up to three endpoints for the
 * chosen mode, in order, and returning the first valid answer. Mode 1 uses Cloudflare's resolvers
 * and mode 2 uses Google's. Each connection is kept in a shared map while in use, so close() can
 * disconnect it from another thread. A timer task also disconnects it after eight seconds.
 * Disconnects run on a small pool of daemon threads, so neither the timer thread nor the caller of
 * close() blocks on them.
 */
package shop.narutoonline.red.android.dns;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class DohClient implements AutoCloseable {
    interface Opener {
        HttpURLConnection open(URL endpoint) throws IOException;
    }

    private final Opener opener;
    private final ScheduledThreadPoolExecutor timer;
    private final ConcurrentHashMap<HttpURLConnection, Boolean> connections =
            new ConcurrentHashMap<>();
    private volatile boolean closed;

    DohClient(Opener opener, ScheduledThreadPoolExecutor timer) {
        this.opener = opener;
        this.timer = timer;
    }

    static URL[] endpoints(int mode) throws IOException {
        if (mode == 1) {
            return new URL[] {new URL("https://1.1.1.1/dns-query"),
                new URL("https://1.0.0.1/dns-query"),
                new URL("https://cloudflare-dns.com/dns-query")};
        }
        if (mode == 2) {
            return new URL[] {new URL("https://8.8.8.8/dns-query"),
                new URL("https://8.8.4.4/dns-query"),
                new URL("https://dns.google/dns-query")};
        }
        throw new IllegalArgumentException("Unknown DNS mode");
    }

    /**
     * Returns only the first address in the mode's list, an IP literal for both modes.
     */
    static URL endpoint(int mode) throws IOException {
        return endpoints(mode)[0];
    }

    byte[] query(int mode, final byte[] request) throws IOException {
        if (!DnsPacketCodec.validQuery(request) || closed) {
            throw new IOException("Invalid DNS request");
        }
        IOException last = null;
        // Endpoints are tried in list order, and a failure moves on to the next; if all fail, the
        // last error is rethrown.
        for (URL url : endpoints(mode)) {
            if (closed) throw new IOException("DNS session closed");
            try { return querySingle(url, request); }
            catch (IOException exception) { last = exception; }
        }
        throw last == null ? new IOException("DNS DoH unavailable") : last;
    }

    private byte[] querySingle(final URL endpoint, final byte[] request) throws IOException {
        final HttpURLConnection connection = opener.open(endpoint);
        // The connection is registered before the closed check, so a close() running at the same
        // time either sees it in the map or makes that check throw.
        connections.put(connection, Boolean.TRUE);
        ScheduledFuture<?> killer = null;
        try {
            if (closed) throw new IOException("DNS session closed");
            // The connect and read timeouts each cover a single step, so this task caps the whole
            // exchange at eight seconds by disconnecting the connection from another thread.
            killer = timer.schedule(new Runnable() {
                @Override
                public void run() {
                    disconnectLater(connection);
                }
            }, 8L, TimeUnit.SECONDS);
            connection.setConnectTimeout(3500);
            connection.setReadTimeout(4000);
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(request.length);
            connection.setRequestProperty("Content-Type", "application/dns-message");
            connection.setRequestProperty("Accept", "application/dns-message");
            connection.setRequestProperty("Accept-Encoding", "identity");
            // The deadline is measured on a monotonic clock and checked after each read, in
            // addition to the scheduled disconnect.
            final long deadline = now() + 8000L;
            try (OutputStream output = connection.getOutputStream()) {
                output.write(request);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("DNS HTTPS status");
            }
            String contentType = connection.getContentType();
            // Media-type parameters are ignored, so "application/dns-message; charset=x" is
            // accepted, and a missing header is rejected.
            if (contentType == null || !"application/dns-message".equalsIgnoreCase(
                    contentType.split(";", 2)[0].trim())) {
                throw new IOException("Invalid DNS content type");
            }
            final int declared = connection.getContentLength();
            if (declared > DnsPacketCodec.MAX_DNS) {
                throw new IOException("DNS answer too large");
            }
            // An unknown length (-1) or zero starts the buffer at 512 bytes; otherwise it is sized
            // to the declared length, which was already checked against MAX_DNS.
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream(
                    declared <= 0 ? 512 : declared);
            try (InputStream input = connection.getInputStream()) {
                byte[] chunk = new byte[2048];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    // The size cap is enforced on the bytes actually read, so an understated or
                    // missing Content-Length cannot let the answer grow past MAX_DNS.
                    if (closed || now() > deadline || buffer.size() + read > DnsPacketCodec.MAX_DNS) {
                        throw new IOException("DNS response limit");
                    }
                    buffer.write(chunk, 0, read);
                }
            }
            byte[] answer = buffer.toByteArray();
            if (closed || !DnsPacketCodec.matches(request, answer)) {
                throw new IOException("Mismatched DNS answer");
            }
            return answer;
        } finally {
            // Cleanup runs on success and on failure alike: the timer task is cancelled without
            // interrupting, and the connection is unregistered and disconnected.
            if (killer != null) killer.cancel(false);
            connections.remove(connection);
            connection.disconnect();
        }
    }

    @Override
    public void close() {
        // Setting the flag first makes in-flight queries fail at their next closed check, even if
        // their disconnect is dropped.
        closed = true;
        for (HttpURLConnection connection : connections.keySet()) disconnectLater(connection);
        connections.clear();
    }

    /**
     * Zero core threads, at most two, ten-second idle timeout and a 64-slot queue. DiscardPolicy
     * silently drops disconnect tasks once the pool and queue are full.
     */
    private static final ThreadPoolExecutor CLOSERS = new ThreadPoolExecutor(0, 2, 10L,
            TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(64),
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable job) {
                    Thread thread = new Thread(job, "dalred-dns-close");
                    thread.setDaemon(true);
                    return thread;
                }
            }, new ThreadPoolExecutor.DiscardPolicy());

    private static void disconnectLater(final HttpURLConnection connection) {
        CLOSERS.execute(new Runnable() {
            @Override
            public void run() {
                connection.disconnect();
            }
        });
    }

    /**
     * Milliseconds from System.nanoTime, so wall-clock changes do not affect deadlines.
     */
    private static long now() { return System.nanoTime() / 1_000_000L; }
}

/*
 * Fetches artwork that a WebView asks for over HTTPS on a small worker pool and returns the bytes
 * as a WebResourceResponse. intercept blocks its calling thread on the flight's latch after
 * queueing a Flight and scheduling its deadline. dispatch hands queued flights to workers while
 * the byte budget allows, and load either stores the fetched payload and opens the latch or
 * finishes the flight. The pending queue, flight list, running count and reserved bytes are
 * guarded by the transport's monitor. beginDocument raises a generation counter so older flights
 * stop counting as current and are cancelled, and the Body stream finishes its flight on end of
 * data or close.
 */
package shop.narutoonline.red.android;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

final class NativeArtworkTransport {
    interface Opener {
        HttpsURLConnection open(URL url) throws IOException;
    }

    static final class Limits {

        final int maxDimension;
        final long maxPixels;

        /**
         * The budget must cover two times bytes for every worker so all workers can hold a
         * reservation at once; with the defaults that is 1048576 * 2 * 2 = 4194304, below the
         * 12582912 given.
         */
        Limits(int workers, int pending, int bytes, long budget, int deadline, int connect, int read, int dimension, long pixels) {
            if (workers < 1 || workers > 4 || pending < 1 || pending > 512 || bytes < 33 ||
                    bytes > 4194304 || budget < bytes * 2L * workers || deadline < 50 || connect < 1 ||
                    read < 1 || dimension < 1 || pixels < 1L) {
                throw new IllegalArgumentException();
            }
            this.workers = workers;
            maxPending = pending;
            maxBytes = bytes;
            budgetBytes = budget;
            deadlineMs = deadline;
            connectMs = connect;
            readMs = read;
            maxDimension = dimension;
            maxPixels = pixels;
        }

        final int workers;
        final int maxPending;
        final int maxBytes;
        final long budgetBytes;
        final int deadlineMs;
        final int connectMs;
        final int readMs;
    }

    /**
     * Snapshot of the counters taken under the transport's lock by stats().
     */
    static final class Stats {
        final int running;
        final int pending;
        final int flights;
        final long reservedBytes;

        Stats(int running, int pending, int flights, long reservedBytes) {
            this.running = running;
            this.pending = pending;
            this.flights = flights;
            this.reservedBytes = reservedBytes;
        }
    }

    /**
     * The task queue holds as many tasks as there are workers: load lowers running before its
     * thread returns, so dispatch can submit a new task while a thread is still finishing.
     */
    private final ThreadPoolExecutor workers;
    private final ThreadPoolExecutor cleanup;
    private final ScheduledThreadPoolExecutor deadlines;
    private final SSLSocketFactory sockets;
    private final Opener opener;
    private final Thread uiThread;
    private final Limits limits;
    /**
     * Flights waiting for a worker, in arrival order; flights holds every live flight, whether
     * pending, running or waiting to be read, and its size is capped by maxPending.
     */
    private final ArrayDeque<Flight> pending = new ArrayDeque<Flight>();
    private final ArrayList<Flight> flights = new ArrayList<Flight>();
    private int running;
    private long reservedBytes;
    private volatile int generation;
    private volatile boolean active;
    private volatile boolean destroyed;

    /**
     * Default limits: 2 workers, 256 live flights, 1 MiB per body, a 12 MiB budget, a 25 s
     * deadline, 5 s connect and 10 s read timeouts.
     */
    NativeArtworkTransport(SSLSocketFactory sockets, Thread uiThread) {
        this(sockets, new Opener() {
            public HttpsURLConnection open(URL address) throws IOException {
                return (HttpsURLConnection) address.openConnection();
            }
        }, uiThread, new Limits(2, 256, 1048576, 12582912L, 25000, 5000, 10000,
                8192, 2097152L));
    }

    NativeArtworkTransport(SSLSocketFactory sockets, Opener opener, Thread uiThread, Limits limits) {
        if (sockets == null || opener == null || uiThread == null || limits == null) throw new IllegalArgumentException();
        this.sockets = sockets;
        this.opener = opener;
        this.uiThread = uiThread;
        this.limits = limits;
        final ThreadFactory threadFactory = new ThreadFactory() {
            private int count;

            public synchronized Thread newThread(Runnable task) {
                Thread thread = new Thread(task, "dalred-artwork-" + ++count);
                thread.setDaemon(true);
                return thread;
            }
        };
        workers = new ThreadPoolExecutor(limits.workers, limits.workers, 0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<Runnable>(limits.workers), threadFactory);
        cleanup = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(8), threadFactory);
        deadlines = new ScheduledThreadPoolExecutor(1, threadFactory);
        // Cancelled deadline tasks leave the scheduler queue at once, so flights that finish early
        // do not pile up there until their 25 s would pass.
        deadlines.setRemoveOnCancelPolicy(true);
    }

    void beginDocument(boolean nextActive) {
        ArrayList<Flight> cancelled;
        synchronized (this) {
            generation++;
            active = nextActive && !destroyed;
            // A copy is taken because each cancel removes its flight from flights through finish.
            cancelled = new ArrayList<Flight>(flights);
        }
        for (Flight flight : cancelled) cancel(flight);
    }

    void destroy() {
        synchronized (this) {
            if (destroyed) return;
            // Set before beginDocument so it computes active as false and dispatch stops starting
            // work; later calls return at once.
            destroyed = true;
        }
        beginDocument(false);
        workers.shutdown();
        // Pending deadline tasks are dropped; flights already running still end through their own
        // checks and timeouts.
        deadlines.shutdownNow();
        cleanup.shutdown();
    }

    synchronized Stats stats() {
        return new Stats(running, pending.size(), flights.size(), reservedBytes);
    }

    WebResourceResponse intercept(WebResourceRequest request) {
        // Null lets the WebView load the request itself; the UI thread is refused because this
        // method blocks until the fetch ends.
        if (Thread.currentThread() == uiThread || request == null) return null;
        ArtworkRequestPolicy.Match match = ArtworkRequestPolicy.inspect(request.getUrl() == null ? null :
                request.getUrl().toString(), request.getMethod(), request.isForMainFrame(), active && !destroyed,
                23, request.getRequestHeaders());
        if (match == null) return null;
        final Flight flight;
        synchronized (this) {
            // Over the flight cap, or when inactive, the request falls back to the WebView instead
            // of queueing.
            if (!active || destroyed || flights.size() >= limits.maxPending) return null;
            flight = new Flight(match, generation);
            flights.add(flight);
            pending.add(flight);
            try {
                flight.deadline = deadlines.schedule(new Runnable() {
                    public void run() {
                        cancel(flight);
                    }
                }, limits.deadlineMs, TimeUnit.MILLISECONDS);
            } catch (RejectedExecutionException closed) {
                // The deadline scheduler is shut down, so the flight is ended at once and never
                // dispatched.
                finish(flight, true);
                return null;
            }
            dispatch();
        }
        try {
            // Waits one second past the deadline so the scheduled cancel normally fires first; the
            // latch also opens when a flight is finished, so the state is checked again below.
            if (!flight.ready.await(limits.deadlineMs + 1000L, TimeUnit.MILLISECONDS)) {
                cancel(flight);
                return error();
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            cancel(flight);
            return error();
        }
        synchronized (this) {
            // Only a current, unfinished flight with stored data gets a 200; a failure, a cancel
            // or a newer document yields a 502.
            if (flight.cancelled || flight.ended || !current(flight) || flight.data == null) return error();
            LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>(flight.headers);
            headers.put("Content-Length", Integer.toString(flight.data.length));
            // Stops the WebView from sniffing a different content type from the body.
            headers.put("X-Content-Type-Options", "nosniff");
            // The Body reads from the flight's stored bytes; its data and reservation stay held
            // until the stream reaches its end or is closed.
            return new WebResourceResponse(flight.match.mime, null, 200, "OK", headers, new Body(flight));
        }
    }

    private synchronized boolean current(Flight flight) {
        return active && !destroyed && flight.generation == generation;
    }

    /**
     * Called between every blocking step of fetch and load so a cancelled, stale, timed-out or
     * interrupted flight stops with an IOException, which load turns into a cancelled finish.
     */
    private void check(Flight flight) throws IOException {
        if (!current(flight) || flight.cancelled || flight.ended || System.nanoTime() - flight.started >=
                TimeUnit.MILLISECONDS.toNanos(limits.deadlineMs) || Thread.currentThread().isInterrupted()) {
            throw new IOException("ARTWORK_CANCELLED");
        }
    }

    /**
     * Each started flight reserves two times maxBytes; with the defaults one flight takes 2 MiB of
     * the 12 MiB budget and the 2-worker cap is reached first.
     */
    private synchronized void dispatch() {
        while (!destroyed && running < limits.workers && !pending.isEmpty() &&
                reservedBytes + limits.maxBytes * 2L <= limits.budgetBytes) {
            final Flight flight = pending.removeFirst();
            // Skips flights already ended.
            if (flight.ended) continue;
            flight.running = true;
            flight.reserved = limits.maxBytes * 2L;
            reservedBytes += flight.reserved;
            running++;
            try {
                workers.execute(new Runnable() {
                    public void run() {
                        load(flight);
                    }
                });
            } catch (RejectedExecutionException closed) {
                // Undoes the start so finish sees the flight as not running and releases its
                // reservation itself.
                flight.running = false;
                running--;
                finish(flight, true);
            }
        }
    }

    /**
     * Any exception in check or fetch leaves payload null, which finishes the flight as cancelled.
     */
    private void load(Flight flight) {
        Payload payload = null;
        try {
            check(flight);
            payload = fetch(flight);
        } catch (Exception rejected) {
        } finally {
            try {
                // The socket is closed before the worker slot and bytes are given back.
                closeNetwork(flight);
            } finally {
                synchronized (this) {
                    flight.running = false;
                    running--;
                    if (payload == null || flight.ended || flight.cancelled || !current(flight)) {
                        finish(flight, true);
                    } else {
                        // Shrinks the reservation to the real body size: a 300000-byte image held
                        // against 2097152 reserved bytes gives back 1797152.
                        reservedBytes -= flight.reserved - payload.bytes.length;
                        flight.reserved = payload.bytes.length;
                        flight.data = payload.bytes;
                        flight.headers = payload.headers;
                        flight.ready.countDown();
                    }
                    // finish skips release while a worker runs, so a flight ended during the fetch
                    // has its bytes released here; after a release in finish this subtracts zero.
                    if (flight.ended) release(flight);
                    // A slot and budget were just freed, so the next pending flight can start.
                    dispatch();
                }
            }
        }
    }

    private Payload fetch(Flight flight) throws IOException {
        // Refuses to fetch while a default CookieHandler is installed; checked again just before
        // the request is sent.
        if (CookieHandler.getDefault() != null) throw new IOException("ARTWORK_COOKIES_DISABLED");
        HttpsURLConnection connection = opener.open(new URL(flight.match.address));
        // Stored under the lock so cancel can disconnect it from the cleanup thread.
        synchronized (this) { flight.connection = connection; }
        check(flight);
        connection.setSSLSocketFactory(sockets);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        // Both timeouts are capped by the flight deadline.
        connection.setConnectTimeout(Math.min(limits.connectMs, limits.deadlineMs));
        connection.setReadTimeout(Math.min(limits.readMs, limits.deadlineMs));
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("Accept", flight.match.mime);
        check(flight);
        if (CookieHandler.getDefault() != null) throw new IOException("ARTWORK_COOKIES_DISABLED");
        // Redirects are not followed, so a 3xx also fails here.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("ARTWORK_STATUS");
        String encoding = connection.getHeaderField("Content-Encoding");
        if (encoding != null && !"identity".equalsIgnoreCase(encoding)) throw new IOException("ARTWORK_ENCODING");
        String type = connection.getHeaderField("Content-Type");
        // Only the media type is compared, lowercased: "image/PNG; x=1" becomes "image/png" and
        // must equal the matched mime exactly.
        if (type == null || !flight.match.mime.equals(type.split(";", 2)[0].trim().toLowerCase(Locale.US))) {
            throw new IOException("ARTWORK_MIME");
        }
        long declared = length(connection.getHeaderField("Content-Length"));
        if (declared > limits.maxBytes) throw new IOException("ARTWORK_BYTES");
        InputStream input = connection.getInputStream();
        if (input == null) throw new IOException("ARTWORK_BODY");
        synchronized (this) { flight.raw = input; }
        check(flight);
        // Sized to the declared length, or to maxBytes when no length was sent.
        byte[] buffer = new byte[declared < 0 ? limits.maxBytes : (int) declared];
        int read = 0;
        int stalls = 0;
        while (true) {
            check(flight);
            if (read == buffer.length) {
                // With the buffer full, one more byte means the body is too big without a declared
                // length, or longer than declared.
                if (input.read() != -1) throw new IOException(declared < 0 ? "ARTWORK_BYTES" : "ARTWORK_LENGTH");
                check(flight);
                break;
            }
            int count = input.read(buffer, read, Math.min(8192, buffer.length - read));
            check(flight);
            if (count < 0) break;
            if (count == 0) {
                // Zero-length reads count as stalls; more than 16 in a row end the fetch, and any
                // progress resets the count.
                if (++stalls > 16) throw new IOException("ARTWORK_BODY");
            } else {
                read += count;
                stalls = 0;
            }
        }
        // A body shorter than its declared length is refused.
        if (declared >= 0 && declared != read) throw new IOException("ARTWORK_LENGTH");
        if (read != buffer.length) buffer = Arrays.copyOf(buffer, read);
        // The trimmed bytes are passed to ImageBounds.inspect with the expected mime and the
        // dimension and pixel limits.
        ImageBounds.inspect(buffer, flight.match.mime, limits.maxDimension, limits.maxPixels);
        check(flight);
        LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
        for (String name : new String[] { "Cache-Control", "ETag", "Last-Modified", "Expires",
                "Access-Control-Allow-Origin", "Access-Control-Allow-Credentials", "Vary" }) {
            String value = connection.getHeaderField(name);
            if (value == null) continue;
            // Each copied header must be at most 1024 printable ASCII characters, or the whole
            // fetch fails.
            if (value.length() > 1024 || !value.matches("[\\x20-\\x7e]*")) throw new IOException("ARTWORK_HEADER");
            headers.put(name, value);
        }
        return new Payload(buffer, headers);
    }

    /**
     * Returns -1 when no length was sent; a 19-digit value above Long.MAX_VALUE makes parseLong
     * throw and is reported as ARTWORK_LENGTH.
     */
    private static long length(String value) throws IOException {
        if (value == null) return -1L;
        try {
            // Only plain digits; Long.parseLong alone would also accept a sign.
            if (!value.matches("[0-9]{1,19}")) throw new NumberFormatException();
            return Long.parseLong(value);
        } catch (NumberFormatException malformed) {
            throw new IOException("ARTWORK_LENGTH");
        }
    }

    /**
     * Closing runs on the cleanup thread so the deadline thread or the waiting caller does not
     * block on a disconnect; if that executor refuses the task, a running worker's load still
     * closes the network when it ends.
     */
    private void cancel(final Flight flight) {
        synchronized (this) { finish(flight, true); }
        try {
            cleanup.execute(new Runnable() {
                public void run() {
                    closeNetwork(flight);
                }
            });
        } catch (RejectedExecutionException closed) {
        }
    }

    /**
     * Runs once per flight because of the ended flag; opens the latch so a waiting intercept
     * wakes, and dispatches because a slot or budget may be free.
     */
    private synchronized void finish(Flight flight, boolean cancelled) {
        if (flight.ended) return;
        flight.ended = true;
        flight.cancelled = cancelled;
        pending.remove(flight);
        flights.remove(flight);
        flight.data = null;
        if (flight.deadline != null) flight.deadline.cancel(false);
        if (!flight.running) release(flight);
        flight.ready.countDown();
        dispatch();
    }

    /**
     * Zeroing reserved makes a second release subtract nothing.
     */
    private synchronized void release(Flight flight) {
        reservedBytes -= flight.reserved;
        flight.reserved = 0L;
    }

    /**
     * Each handle is taken and cleared under the lock so only one caller closes it; closing
     * happens outside the lock because it may block.
     */
    private void closeNetwork(Flight flight) {
        InputStream input;
        HttpsURLConnection connection;
        synchronized (this) {
            input = flight.raw;
            flight.raw = null;
            connection = flight.connection;
            flight.connection = null;
        }
        try {
            if (input != null) input.close();
        } catch (Exception ignored) {
        } finally {
            if (connection != null) {
                try { connection.disconnect(); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * An empty 502 that must not be cached, returned whenever a matched request cannot be served.
     */
    private static WebResourceResponse error() {
        LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
        headers.put("Content-Length", "0");
        headers.put("Cache-Control", "no-store");
        return new WebResourceResponse("application/octet-stream", null, 502, "Bad Gateway", headers,
                new ByteArrayInputStream(new byte[0]));
    }

    private static final class Payload {
        final byte[] bytes;
        final Map<String, String> headers;

        Payload(byte[] bytes, Map<String, String> headers) {
            this.bytes = bytes;
            this.headers = headers;
        }
    }

    /**
     * The handles, deadline, reservation, data, headers and running flag are read and written
     * under the transport's monitor; cancelled and ended are volatile because check reads them
     * without it.
     */
    private final class Flight {
        final ArtworkRequestPolicy.Match match;
        final int generation;
        final long started = System.nanoTime();
        final CountDownLatch ready = new CountDownLatch(1);
        InputStream raw;
        HttpsURLConnection connection;
        ScheduledFuture<?> deadline;
        long reserved;
        byte[] data;
        Map<String, String> headers;
        volatile boolean cancelled;
        volatile boolean ended;
        boolean running;

        Flight(ArtworkRequestPolicy.Match match, int generation) {
            this.match = match;
            this.generation = generation;
        }
    }

    private final class Body extends InputStream {
        final Flight flight;
        int at;
        boolean closed;
        boolean eof;

        Body(Flight flight) {
            this.flight = flight;
        }

        /**
         * The UI thread is refused; reaching the end finishes the flight normally, dropping its
         * data and reservation, and later reads return -1 through eof.
         */
        public int read() throws IOException {
            if (Thread.currentThread() == uiThread) {
                throw new IOException("ARTWORK_UI_IO_DENIED");
            }
            synchronized (NativeArtworkTransport.this) {
                if (!current(flight) || flight.cancelled) throw new IOException("ARTWORK_CANCELLED");
                if (eof) return -1;
                if (closed || flight.data == null) throw new IOException("ARTWORK_CLOSED");
                if (at == flight.data.length) {
                    eof = true;
                    finish(flight, false);
                    return -1;
                }
                return flight.data[at++] & 0xff;
            }
        }

        public int read(byte[] output, int offset, int length) throws IOException {
            if (output == null) throw new NullPointerException();
            // Argument checks follow the InputStream contract before any state is touched.
            if (offset < 0 || length < 0 || offset > output.length - length) throw new IndexOutOfBoundsException();
            if (length == 0) return 0;
            if (Thread.currentThread() == uiThread) {
                throw new IOException("ARTWORK_UI_IO_DENIED");
            }
            synchronized (NativeArtworkTransport.this) {
                if (!current(flight) || flight.cancelled) throw new IOException("ARTWORK_CANCELLED");
                if (eof) return -1;
                if (closed || flight.data == null) throw new IOException("ARTWORK_CLOSED");
                if (at == flight.data.length) {
                    eof = true;
                    finish(flight, false);
                    return -1;
                }
                int count = Math.min(length, flight.data.length - at);
                System.arraycopy(flight.data, at, output, offset, count);
                at += count;
                return count;
            }
        }

        /**
         * Reports zero once the stream has nothing left to serve.
         */
        public int available() {
            synchronized (NativeArtworkTransport.this) {
                return eof || closed || flight.cancelled || !current(flight) || flight.data == null
                        ? 0 : flight.data.length - at;
            }
        }

        /**
         * Closing early also finishes the flight, which gives back its reserved bytes.
         */
        public void close() {
            synchronized (NativeArtworkTransport.this) {
                if (closed) return;
                closed = true;
                finish(flight, false);
            }
        }
    }

}

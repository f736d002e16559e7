package shop.narutoonline.red.android.cast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public final class HttpRelay implements Closeable {
    private final ConcurrentMap<String, Entry> entries = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, String> ids = new ConcurrentHashMap<>();
    private final Set<Socket> sockets =
            Collections.newSetFromMap(new ConcurrentHashMap<Socket, Boolean>());
    private final Set<HttpURLConnection> upstreams =
            Collections.newSetFromMap(new ConcurrentHashMap<HttpURLConnection, Boolean>());
    private final Map<String, String> headers;
    private final ServerSocket server;
    private final InetAddress receiver;
    private final String prefix;
    private final SSLSocketFactory mediaSockets;
    private final Object lifecycle = new Object();
    private final ThreadPoolExecutor workers;
    private volatile boolean closed;
    private long sequence;
    private String rootOrigin;

    public HttpRelay(final String ip, final String receiverIp, final Map<String, String> extra,
            final SSLSocketFactory mediaSockets) throws IOException {
        this.mediaSockets = mediaSockets;
        final InetAddress address = InetAddress.getByName(ip);
        if (!(address instanceof Inet4Address)
                || (!address.isSiteLocalAddress() && !address.isLoopbackAddress())) {
            throw new IOException("A local IPv4 network is required");
        }
        receiver = InetAddress.getByName(receiverIp);
        if (!(receiver instanceof Inet4Address)
                || (!receiver.isSiteLocalAddress() && !receiver.isLoopbackAddress())) {
            throw new IOException("A local IPv4 receiver is required");
        }
        headers = new LinkedHashMap<>();
        if (extra != null) {
            for (final Map.Entry<String, String> header : extra.entrySet()) {
                final String name = header.getKey();
                final String value = header.getValue();
                if (name == null || value == null
                        || !name.toLowerCase(Locale.US).matches(
                                "authorization|user-agent|referer|origin|accept")
                        || value.length() > 4096
                        || value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0
                        || value.indexOf('\u0000') >= 0) {
                    throw new IOException("Invalid request header");
                }
                if (!Arrays.asList("host", "connection", "content-length",
                        "transfer-encoding", "range", "accept-encoding").contains(
                        name.toLowerCase(Locale.US))) {
                    headers.put(name, value);
                }
            }
        }
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(address, 0), 12);
        final byte[] random = new byte[24];
        new SecureRandom().nextBytes(random);
        final StringBuilder token = new StringBuilder();
        for (final byte value : random) {
            token.append(String.format(Locale.US, "%02x", value & 0xff));
        }
        prefix = "http://" + address.getHostAddress() + ':' + server.getLocalPort()
                + '/' + token + '/';
        workers = new ThreadPoolExecutor(0, 8, 30, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(), new ThreadFactory() {
                    @Override
                    public Thread newThread(final Runnable work) {
                        final Thread thread = new Thread(work, "DALRED-relay-request");
                        thread.setDaemon(true);
                        return thread;
                    }
                });
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "DALRED-relay-listen");
        thread.setDaemon(true);
        thread.start();
    }

    public HttpRelay(final String ip, final String receiverIp, final Map<String, String> extra)
            throws IOException {
        this(ip, receiverIp, extra, null);
    }

    public String add(final String url, final String hint) throws IOException {
        validateUrl(url);
        if (closed) {
            throw new IOException("Relay is closed");
        }
        final String source = url + '\n' + (hint == null ? "" : hint);
        String id = ids.get(source);
        synchronized (ids) {
            if (closed) {
                throw new IOException("Relay is closed");
            }
            id = ids.get(source);
            final Entry existing = id == null ? null : entries.get(id);
            if (existing != null) {
                existing.lastUsed = System.nanoTime();
            }
            if (id == null) {
                if (entries.size() >= 8192) {
                    final long cutoff = System.nanoTime() - TimeUnit.MINUTES.toNanos(30);
                    for (final Map.Entry<String, Entry> item : entries.entrySet()) {
                        final Entry candidate = item.getValue();
                        if (!candidate.root && candidate.lastUsed < cutoff
                                && entries.remove(item.getKey(), candidate)) {
                            ids.remove(candidate.key, item.getKey());
                        }
                    }
                    if (entries.size() >= 8192) {
                        final List<Map.Entry<String, Entry>> oldest = new ArrayList<>();
                        for (final Map.Entry<String, Entry> item : entries.entrySet()) {
                            if (!item.getValue().root) {
                                oldest.add(item);
                            }
                        }
                        Collections.sort(oldest, new Comparator<Map.Entry<String, Entry>>() {
                            @Override
                            public int compare(final Map.Entry<String, Entry> first,
                                    final Map.Entry<String, Entry> second) {
                                return Long.compare(first.getValue().lastUsed,
                                        second.getValue().lastUsed);
                            }
                        });
                        for (final Map.Entry<String, Entry> item : oldest) {
                            if (entries.size() < 7680) {
                                break;
                            }
                            if (entries.remove(item.getKey(), item.getValue())) {
                                ids.remove(item.getValue().key, item.getKey());
                            }
                        }
                    }
                }
                if (entries.size() >= 8192) {
                    throw new IOException("Manifest exceeds relay limits");
                }
                final String extension = hls(url, hint) ? ".m3u8" : extension(url);
                final boolean root = sequence == 0;
                id = Long.toHexString(sequence++) + extension;
                if (root) {
                    rootOrigin = origin(url);
                }
                entries.put(id, new Entry(url, hint, source, root));
                ids.put(source, id);
            }
        }
        return prefix + id;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public boolean isClosed() {
        return closed;
    }

    private void acceptLoop() {
        while (!closed) {
            try {
                final Socket socket = server.accept();
                socket.setSoTimeout(15000);
                sockets.add(socket);
                if (!receiver.equals(socket.getInetAddress())) {
                    closeSocket(socket);
                    continue;
                }
                try {
                    workers.execute(new Runnable() {
                        @Override
                        public void run() {
                            serve(socket);
                        }
                    });
                } catch (final RejectedExecutionException ignored) {
                    error(socket, 503);
                    closeSocket(socket);
                }
            } catch (final IOException error) {
                if (closed) {
                    return;
                }
            }
        }
    }

    private void serve(final Socket socket) {
        HttpURLConnection upstream = null;
        boolean responding = false;
        try {
            final InputStream in = new BufferedInputStream(socket.getInputStream());
            final String request = readLine(in, 4096);
            final String[] parts = request.split(" ");
            if (parts.length != 3 || (!parts[0].equals("GET") && !parts[0].equals("HEAD")
                    && !parts[0].equals("OPTIONS"))) {
                error(socket, 405);
                return;
            }
            final Map<String, String> requestHeaders = new HashMap<>();
            int received = request.length();
            while (true) {
                final String line = readLine(in, 4096);
                received += line.length();
                if (received > 16384) {
                    throw new IOException("Request exceeds limit");
                }
                if (line.isEmpty()) {
                    break;
                }
                final int split = line.indexOf(':');
                if (split > 0) {
                    requestHeaders.put(line.substring(0, split).toLowerCase(Locale.US),
                            line.substring(split + 1).trim());
                }
            }
            final String base = URI.create(prefix).getRawPath();
            final String path = parts[1];
            if (!path.startsWith(base) || path.indexOf('?') >= 0 || path.indexOf('#') >= 0) {
                error(socket, 404);
                return;
            }
            final Entry entry = entries.get(path.substring(base.length()));
            if (entry == null) {
                error(socket, 404);
                return;
            }
            entry.lastUsed = System.nanoTime();
            if (parts[0].equals("OPTIONS")) {
                writeHeader(socket.getOutputStream(), 204, "text/plain", 0, null, null);
                return;
            }
            final boolean hls = hls(entry.url, entry.hint);
            final String range = hls ? null : requestHeaders.get("range");
            if (range != null && !range.matches("bytes=[0-9]*-[0-9]*")) {
                error(socket, 416);
                return;
            }
            upstream = open(entry.url, parts[0].equals("HEAD") ? "HEAD" : "GET",
                    range, requestHeaders.get("if-range"));
            final int status = upstream.getResponseCode();
            if (status != 200 && status != 206) {
                error(socket, status < 400 || status > 599 ? 502 : status);
                return;
            }
            String contentType = upstream.getContentType();
            if (contentType == null) {
                contentType = entry.hint;
            }
            if (contentType == null) {
                contentType = "application/octet-stream";
            }
            if (contentType.indexOf('\r') >= 0 || contentType.indexOf('\n') >= 0) {
                contentType = "application/octet-stream";
            }
            final String encodingHeader = upstream.getHeaderField("Content-Encoding");
            final String encoding = encodingHeader == null ? ""
                    : encodingHeader.trim().toLowerCase(Locale.US);
            final boolean gzip = "gzip".equals(encoding) || "x-gzip".equals(encoding);
            final boolean deflate = "deflate".equals(encoding);
            final boolean rewriteHls = hls || contentType.toLowerCase(Locale.US)
                    .contains("mpegurl");
            final OutputStream client = new BufferedOutputStream(socket.getOutputStream(), 32768);
            final long length = rewriteHls || gzip || deflate ? -1 : contentLength(upstream);
            if (parts[0].equals("HEAD")) {
                responding = true;
                writeHeader(client, status, contentType, length,
                        rewriteHls ? null : upstream.getHeaderField("Content-Range"),
                        rewriteHls ? null : upstream.getHeaderField("Accept-Ranges"));
                client.flush();
                return;
            }
            InputStream body = upstream.getInputStream();
            if (gzip) {
                body = new GZIPInputStream(body);
            } else if (deflate) {
                body = new InflaterInputStream(body);
            }
            if (rewriteHls) {
                final byte[] replacement = rewrite(upstream.getURL().toString(),
                        readBounded(body, 2097152)).getBytes("UTF-8");
                responding = true;
                writeHeader(client, 200, "application/vnd.apple.mpegurl", replacement.length,
                        null, null);
                client.write(replacement);
            } else {
                responding = true;
                writeHeader(client, status, contentType, length,
                        upstream.getHeaderField("Content-Range"),
                        upstream.getHeaderField("Accept-Ranges"));
                final byte[] blocks = new byte[32768];
                int read;
                while (!closed && (read = body.read(blocks)) >= 0) {
                    if (read > 0) {
                        client.write(blocks, 0, read);
                        client.flush();
                    }
                }
            }
            client.flush();
        } catch (final Exception failure) {
            // A status line can only be sent before the response has started.
            if (!responding && !closed) {
                error(socket, 502);
            }
        } finally {
            if (upstream != null) {
                upstreams.remove(upstream);
                upstream.disconnect();
            }
            closeSocket(socket);
        }
    }

    private HttpURLConnection open(String url, final String method, final String range,
            final String condition) throws IOException {
        for (int redirects = 0; redirects <= 5; redirects++) {
            if (closed) {
                throw new IOException("Relay is closed");
            }
            validateUrl(url);
            final HttpURLConnection connection = (HttpURLConnection) new URL(url)
                    .openConnection();
            if (connection instanceof HttpsURLConnection && mediaSockets != null) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(mediaSockets);
            }
            synchronized (lifecycle) {
                if (closed) {
                    connection.disconnect();
                    throw new IOException("Relay is closed");
                }
                upstreams.add(connection);
            }
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(15000);
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestMethod(method);
            for (final Map.Entry<String, String> header : headers.entrySet()) {
                // Credentials are only sent to the origin of the first registered address.
                final boolean privileged = "authorization"
                        .equalsIgnoreCase(header.getKey());
                if (privileged && !origin(url).equals(rootOrigin)) {
                    continue;
                }
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (range != null) {
                connection.setRequestProperty("Range", range);
            }
            if (condition != null && condition.length() < 256) {
                connection.setRequestProperty("If-Range", condition);
            }
            try {
                if (closed) {
                    throw new IOException("Relay is closed");
                }
                final int status = connection.getResponseCode();
                if (closed) {
                    throw new IOException("Relay is closed");
                }
                final String encodingHeader = connection.getHeaderField("Content-Encoding");
                if (encodingHeader != null) {
                    final String encoding = encodingHeader.trim().toLowerCase(Locale.US);
                    if (!encoding.isEmpty() && !"identity".equals(encoding) && !"gzip".equals(encoding)
                            && !"x-gzip".equals(encoding) && !"deflate".equals(encoding)) {
                        throw new IOException("Unsupported source encoding");
                    }
                }
                if (status != 301 && status != 302 && status != 303 && status != 307
                        && status != 308) {
                    return connection;
                }
                final String location = connection.getHeaderField("Location");
                if (location == null) {
                    throw new IOException("Redirect without a location");
                }
                url = new URL(new URL(url), location).toString();
                upstreams.remove(connection);
                connection.disconnect();
            } catch (final IOException error) {
                upstreams.remove(connection);
                connection.disconnect();
                throw error;
            }
        }
        throw new IOException("Redirect limit reached");
    }

    private static final Pattern URI_ATTRIBUTE = Pattern.compile("URI=\"([^\"]+)\"");

    String rewrite(final String base, final byte[] data) throws IOException {
        final String text = new String(data, "UTF-8");
        if (!text.trim().startsWith("#EXTM3U")) {
            throw new IOException("Invalid HLS manifest");
        }
        final StringBuilder result = new StringBuilder();
        for (final String raw : text.split("\\r?\\n", -1)) {
            final String line = raw.trim();
            if (line.isEmpty()) {
                result.append('\n');
                continue;
            }
            if (line.startsWith("#")) {
                final Matcher matcher = URI_ATTRIBUTE.matcher(raw);
                final StringBuffer replaced = new StringBuffer();
                while (matcher.find()) {
                    final String value = matcher.group(1);
                    if (value.startsWith("data:") || value.startsWith("skd:")) {
                        continue;
                    }
                    matcher.appendReplacement(replaced, Matcher.quoteReplacement(
                            "URI=\"" + add(new URL(new URL(base), value).toString(), null) + '"'));
                }
                matcher.appendTail(replaced);
                result.append(replaced);
            } else {
                result.append(add(new URL(new URL(base), line).toString(), null));
            }
            result.append('\n');
        }
        return result.toString();
    }

    private static void validateUrl(final String url) throws IOException {
        try {
            final URI uri = new URI(url);
            if (url.length() > 8192 || url.indexOf('\\') >= 0
                    || (!"http".equalsIgnoreCase(uri.getScheme())
                    && !"https".equalsIgnoreCase(uri.getScheme()))
                    || uri.getHost() == null || uri.getUserInfo() != null
                    || uri.getFragment() != null || uri.getPort() == 0
                    || uri.getPort() > 65535) {
                throw new IOException("Unsupported media address");
            }
        } catch (final URISyntaxException error) {
            throw new IOException("Invalid media address");
        }
    }

    private static String origin(final String url) throws IOException {
        validateUrl(url);
        final URI uri = URI.create(url);
        final int port = uri.getPort() >= 0 ? uri.getPort()
                : "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
        return uri.getScheme().toLowerCase(Locale.US) + "://"
                + uri.getHost().toLowerCase(Locale.US) + ':' + port;
    }

    private static String extension(final String url) {
        final String path = URI.create(url).getPath();
        final int dot = path.lastIndexOf('.');
        final String value = dot < 0 ? "" : path.substring(dot).toLowerCase(Locale.US);
        return value.matches("\\.[a-z0-9]{1,5}") ? value : ".bin";
    }

    public static boolean hls(final String url, final String hint) {
        return hint != null && hint.toLowerCase(Locale.US).contains("mpegurl")
                || extension(url).equals(".m3u8");
    }

    private static long contentLength(final HttpURLConnection connection) {
        try {
            return Long.parseLong(connection.getHeaderField("Content-Length"));
        } catch (final Exception error) {
            return -1;
        }
    }

    private static byte[] readBounded(final InputStream input, final int limit) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) >= 0) {
            if (out.size() + read > limit) {
                throw new IOException("Manifest exceeds limit");
            }
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static String readLine(final InputStream input, final int limit) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int value;
        while ((value = input.read()) != -1 && value != '\n') {
            if (out.size() >= limit) {
                throw new IOException("Line exceeds limit");
            }
            if (value != '\r') {
                out.write(value);
            }
        }
        if (value < 0) {
            throw new EOFException();
        }
        return out.toString("US-ASCII");
    }

    private static void writeHeader(final OutputStream out, final int status,
            final String type, final long length, final String range,
            final String acceptRanges) throws IOException {
        final StringBuilder result = new StringBuilder("HTTP/1.1 ").append(status).append(' ')
                .append(status == 200 ? "OK" : status == 206 ? "Partial Content"
                : status == 204 ? "No Content" : "Error").append("\r\n");
        result.append("Connection: close\r\n")
                .append("Access-Control-Allow-Origin: *\r\n")
                .append("Access-Control-Allow-Methods: GET, HEAD, OPTIONS\r\n")
                .append("Access-Control-Allow-Headers: Range, Content-Type\r\n")
                .append("Access-Control-Expose-Headers: Content-Length, Content-Range, Accept-Ranges\r\n")
                .append("Cache-Control: no-store\r\n").append("Content-Type: ").append(type)
                .append("\r\n");
        if (length >= 0) {
            result.append("Content-Length: ").append(length).append("\r\n");
        }
        if (range != null && range.matches("bytes [0-9*-]+/[0-9*]+")) {
            result.append("Content-Range: ").append(range).append("\r\n");
        }
        if ("bytes".equalsIgnoreCase(acceptRanges)) {
            result.append("Accept-Ranges: bytes\r\n");
        }
        out.write(result.append("\r\n").toString().getBytes("US-ASCII"));
    }

    private static void error(final Socket socket, final int status) {
        try {
            writeHeader(socket.getOutputStream(), status, "text/plain", 0, null, null);
            socket.getOutputStream().flush();
        } catch (final IOException ignored) {
        }
    }

    private void closeSocket(final Socket socket) {
        sockets.remove(socket);
        try {
            socket.close();
        } catch (final IOException ignored) {
        }
    }

    @Override
    public void close() {
        final List<HttpURLConnection> active;
        synchronized (lifecycle) {
            if (closed) {
                return;
            }
            closed = true;
            active = new ArrayList<>(upstreams);
            upstreams.clear();
        }
        try {
            server.close();
        } catch (final IOException ignored) {
        }
        for (final Socket socket : sockets) {
            closeSocket(socket);
        }
        workers.shutdownNow();
        synchronized (ids) {
            entries.clear();
            ids.clear();
        }
        for (final HttpURLConnection connection : active) {
            final Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    connection.disconnect();
                }
            }, "DALRED-relay-close");
            thread.setDaemon(true);
            thread.start();
        }
    }

    private static final class Entry {
        final String url;
        final String hint;
        final String key;
        final boolean root;
        volatile long lastUsed = System.nanoTime();

        Entry(final String url, final String hint, final String key, final boolean root) {
            this.url = url;
            this.hint = hint;
            this.key = key;
            this.root = root;
        }
    }
}

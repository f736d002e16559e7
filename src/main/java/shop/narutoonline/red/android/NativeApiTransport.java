/*
 * Builds and sends HTTPS requests to a fixed pair of API hosts. The static request factory checks
 * URL, method, path, query, headers and body against allowlists and returns a Request. execute
 * opens it through the Opener, installs the pinned-root socket factory, refuses redirects and
 * cookies, and reads a size-capped body plus a few chosen response headers. Request holds a
 * volatile cancel flag and the live connection, so another thread can abort a call; check is
 * polled between blocking steps. socketFactory verifies two bundled roots by SHA-256 and trusts
 * the platform store first, then those roots, on sockets with restricted TLS versions.
 */
package shop.narutoonline.red.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/** HTTPS transport with host and path allowlists, size limits and no redirects. */
final class NativeApiTransport {
    /**
     * Only these two authorities, bare or with an explicit :443, pass the check in request; any
     * other port is refused.
     */
    static final String HOST = "api.example";
    static final String LEGACY_HOST = "legacy.example";
    /**
     * Cap of 4 MiB on response bytes, enforced in read after any gzip expansion.
     */
    static final int MAX_RESPONSE = 4 * 1024 * 1024;
    /**
     * Cap of 256 KiB on the UTF-8 encoded request body.
     */
    static final int MAX_BODY = 256 * 1024;
    /**
     * Lowercase hex SHA-256 of each root's encoded form, matched by position: index 0 against the
     * first stream, index 1 against the second.
     */
    private static final String[] ROOT_HASHES = {
        "96bcec06264976f37460779acf28c5a7cfe8a3c0aae11a8ffcee05c0bddf08c6",
        "69729b8e15a86efc177a57afb7171dfc64add28c2fca8cf1507e34453ccb1470"
    };
    private final SSLSocketFactory sockets;
    private final Opener opener;

    /**
     * Builds the pinned socket factory from the two streams, which socketFactory closes, and opens
     * connections with URL.openConnection; request already demands https, so the cast holds for
     * its URLs.
     */
    NativeApiTransport(InputStream isrgRootX1, InputStream isrgRootX2) throws Exception {
        this(socketFactory(isrgRootX1, isrgRootX2), new Opener() {
            @Override
            public HttpsURLConnection open(URL url) throws IOException {
                return (HttpsURLConnection) url.openConnection();
            }
        });
    }

    /**
     * Lets callers supply their own socket factory and connection opener instead of the defaults.
     */
    NativeApiTransport(SSLSocketFactory sockets, Opener opener) {
        this.sockets = sockets;
        this.opener = opener;
    }

    interface Opener { HttpsURLConnection open(URL url) throws IOException; }

    /**
     * Holds one request as produced by request() and also serves as the cancellation handle for a
     * single execute call.
     */
    static final class Request {
        final URL url; final String method; final Map<String, String> headers; final byte[] body;
        private volatile boolean cancelled;
        /**
         * Set by execute only while a connection is open, so cancel can disconnect it from another
         * thread.
         */
        private volatile HttpsURLConnection connection;
        Request(URL url, String method, Map<String, String> headers, byte[] body) {
            this.url = url; this.method = method; this.headers = headers; this.body = body;
        }
        /**
         * The flag is set before disconnecting: if execute has not stored the connection yet, its
         * next check throws; if it has, disconnect breaks off blocking I/O.
         */
        void cancel() {
            cancelled = true;
            HttpsURLConnection current = connection;
            if (current != null) current.disconnect();
        }
        /**
         * Thread interruption also counts as cancellation; isInterrupted leaves the interrupt flag
         * set.
         */
        private void check() throws IOException {
            if (cancelled || Thread.currentThread().isInterrupted()) throw new IOException("CANCELLED");
        }
    }

    /**
     * Status is 200 to 599 excluding 3xx; body is an empty string when the server sent no readable
     * stream.
     */
    static final class Response {
        final int status; final String body; final Map<String,String> headers;
        Response(int status, String body, Map<String,String> headers) { this.status=status; this.body=body; this.headers=headers; }
    }

    /**
     * Failures raise IOException with a short code; a malformed URL raises the URI or URL parsing
     * exception instead. At most four headers, matching the four accepted names.
     */
    static Request request(String rawUrl, String method,
            Map<String,String> rawHeaders, String body) throws Exception {
        if (rawUrl == null || rawUrl.length() > 8192 || method == null || rawHeaders == null
                || rawHeaders.size() > 4) {
            throw new IOException("REQUEST_DENIED");
        }
        URI uri = new URI(rawUrl);
        // Raw authority is compared as an exact string, so "API.example" or "api.example:8443" is
        // refused.
        String authority = uri.getRawAuthority();
        boolean hostAllowed = HOST.equals(authority) || (HOST + ":443").equals(authority)
                || LEGACY_HOST.equals(authority) || (LEGACY_HOST + ":443").equals(authority);
        if (!"https".equals(uri.getScheme()) || !hostAllowed
                || uri.getRawUserInfo() != null || uri.getRawFragment() != null)
            throw new IOException("REQUEST_DENIED");
        String path = uri.getRawPath();
        String query = uri.getRawQuery();
        // Raw path must equal an allowlist entry, so trailing slashes or percent-encoded variants
        // fail. Query characters are restricted: "id=42&lang=en" passes, "q=a b" fails on the
        // space, "q=a%20b" passes.
        if (path == null || !allowed(path, method)
                || (query != null && (query.length() > 4096 || !query.matches("(?:[A-Za-z0-9_,:.~=&+\\-]|%[A-Fa-f0-9]{2})*"))))
            throw new IOException("REQUEST_DENIED");

        // Keys are stored lowercased; insertion order is kept for sending.
        Map<String, String> headers = new LinkedHashMap<String, String>();
        for (Map.Entry<String,String> entry : rawHeaders.entrySet()) {
            String name = entry.getKey();
            String value = entry.getValue();
            if (name == null || value == null || value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0)
                throw new IOException("HEADER_DENIED");
            String key = name.toLowerCase(Locale.US);
            // Names that collide after lowercasing, such as "Accept" and "accept", are refused.
            if (headers.containsKey(key)) throw new IOException("HEADER_DENIED");
            if ("authorization".equals(key)) {
                // For example "Bearer abc.def-123" passes: 1 to 4096 token characters plus up to
                // two '=' padding.
                if (!value.matches("Bearer [A-Za-z0-9._~+/\\-]{1,4096}={0,2}"))
                    throw new IOException("HEADER_DENIED");
            } else if ("content-type".equals(key)) {
                // Case-insensitive, so "Application/JSON; charset=UTF-8" passes; the space after
                // the semicolon is optional.
                if (!value.matches("(?i)application/json(?:; ?charset=utf-8)?"))
                    throw new IOException("HEADER_DENIED");
            } else if ("accept".equals(key)) {
                // The first two values must match exactly; anything starting with text/vtt,
                // parameters included, is accepted.
                if (!"application/json".equals(value)
                        && !"*/*".equals(value)
                        && !value.startsWith("text/vtt"))
                    throw new IOException("HEADER_DENIED");
            } else if ("x-dal-local-state".equals(key)) {
                if (!"1".equals(value)) throw new IOException("HEADER_DENIED");
            } else throw new IOException("HEADER_DENIED");
            headers.put(key, value);
        }
        // GET with a body is refused, and any body needs a validated content-type; methods other
        // than GET and POST already failed allowed().
        if (("GET".equals(method) && body != null)
                || (body != null && !headers.containsKey("content-type")))
            throw new IOException("REQUEST_DENIED");
        // A null body stays null so execute writes nothing; an empty string becomes a zero-length
        // array and is still sent.
        byte[] bytes = body == null ? null : body.getBytes("UTF-8");
        // Measured in encoded bytes: 100,000 three-byte characters make 300,000 bytes and exceed
        // the limit.
        if (bytes != null && bytes.length > MAX_BODY) throw new IOException("BODY_LIMIT");
        return new Request(uri.toURL(), method, headers, bytes);
    }

    /**
     * Method match is case-sensitive, so "get" hits neither list and is refused. /v1/settings and
     * /v1/library are in both lists.
     */
    private static boolean allowed(String path, String method) {
        if ("GET".equals(method)) return Arrays.asList("/v1/releases", "/v1/app-update", "/v1/panel-signature", "/v1/resolve", "/v1/local-state", "/v1/settings",
            "/v1/library", "/v1/catalog", "/v1/series", "/v1/epg", "/v1/details", "/v1/artwork",
            "/v1/tv/sports", "/v1/dal-red/subtitles", "/v1/dal-red/subtitle-file", "/v1/dal-red/sports",
            "/api/tv/sports", "/api/sport-json.php", "/api/dal-red/subtitles",
            "/api/dal-red/subtitle-file", "/api/dal-red/sports").contains(path);
        if ("POST".equals(method)) return Arrays.asList("/v1/bootstrap", "/v1/login", "/v1/panel-signature/verify", "/v1/sources", "/v1/config/confirm", "/v1/metadata", "/v1/logout",
            "/v1/settings", "/v1/parental/unlock", "/v1/parental/lock", "/v1/parental/pin",
            "/v1/cache/clear", "/v1/library", "/v1/play").contains(path);
        return false;
    }

    /**
     * Order is check, open, publish the connection for cancel, check, configure, write body, read
     * status, filter headers, read body, check. finally clears the published connection and
     * disconnects on every path.
     */
    Response execute(Request request) throws IOException {
        request.check();
        // Refuses to run when a process-wide CookieHandler is installed, so no cookie store can
        // attach or record cookies.
        if (CookieHandler.getDefault() != null) throw new IOException("COOKIES_DISABLED");
        HttpsURLConnection connection = null;
        try {
            connection = opener.open(request.url);
            request.connection = connection;
            request.check();
            // Must be set before getOutputStream or getResponseCode opens the connection.
            connection.setSSLSocketFactory(sockets);
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            connection.setRequestMethod(request.method);
            // Asks for an unencoded body; a gzip reply is still handled below.
            connection.setRequestProperty("Accept-Encoding", "identity");
            for (Map.Entry<String,String> header : request.headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (request.body != null) {
                connection.setDoOutput(true);
                // Sends an exact Content-Length instead of buffering or chunking the body.
                connection.setFixedLengthStreamingMode(request.body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    request.check();
                    out.write(request.body);
                }
            }
            int status = connection.getResponseCode();
            request.check();
            // With following disabled above, redirects arrive here as 3xx and become errors.
            if (status >= 300 && status < 400) throw new IOException("REDIRECT_DENIED");
            // Refuses anything below 200, including -1 when the status line cannot be parsed.
            if (status < 200 || status > 599) throw new IOException("RESPONSE_DENIED");
            Map<String,String> captured = new LinkedHashMap<String,String>();
            // Only these five headers are copied; values over 4096 characters or containing CR/LF
            // are dropped silently.
            for (String name : Arrays.asList("Content-Type", "Cache-Control", "ETag",
                    "Last-Modified", "Retry-After")) {
                String value = connection.getHeaderField(name);
                if (value != null && value.length() <= 4096 && value.indexOf('\r') < 0
                        && value.indexOf('\n') < 0) captured.put(name, value);
            }
            // For 4xx and 5xx the body comes from the error stream, which can be null, leaving
            // body as "".
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String body = "";
            if (stream != null) {
                try (InputStream input = stream) {
                    String encoding = connection.getHeaderField("Content-Encoding");
                    // Content-Encoding other than identity or gzip, case-insensitive, is refused,
                    // e.g. "br" or "deflate".
                    if (encoding != null && !"identity".equalsIgnoreCase(encoding)
                            && !"gzip".equalsIgnoreCase(encoding))
                        throw new IOException("ENCODING_DENIED");
                    if ("gzip".equalsIgnoreCase(encoding)) {
                        try (GZIPInputStream gzip = new GZIPInputStream(input)) {
                            body = read(gzip, request);
                        }
                    } else body = read(input, request);
                }
            }
            request.check();
            return new Response(status, body, captured);
        } finally {
            request.connection = null;
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Counts decompressed bytes, so a small gzip body that expands past 4 MiB fails with
     * RESPONSE_LIMIT; the check precedes each write, so at most MAX_RESPONSE bytes are held.
     * Malformed UTF-8 sequences are replaced when decoding.
     */
    private static String read(InputStream input, Request request) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            request.check();
            if (bytes.size() + read > MAX_RESPONSE) throw new IOException("RESPONSE_LIMIT");
            bytes.write(buffer, 0, read);
        }
        return new String(bytes.toByteArray(), "UTF-8");
    }

    /**
     * try-with-resources closes both streams even when parsing or checking fails. Each certificate
     * must be currently valid and match the fingerprint at its index, so passing the two streams
     * in swapped order fails.
     */
    static SSLSocketFactory socketFactory(InputStream isrgRootX1, InputStream isrgRootX2) throws Exception {
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty store.
        store.load(null, null);
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        InputStream[] roots = {isrgRootX1, isrgRootX2};
        try (InputStream first = isrgRootX1; InputStream second = isrgRootX2) {
            for (int i = 0; i < roots.length; i++) {
                X509Certificate certificate = (X509Certificate) factory.generateCertificate(roots[i]);
                certificate.checkValidity();
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
                StringBuilder fingerprint = new StringBuilder();
                for (byte value : digest) {
                    fingerprint.append(String.format(Locale.US, "%02x", value & 255));
                }
                if (!ROOT_HASHES[i].equals(fingerprint.toString())) {
                    throw new CertificateException("ROOT_FINGERPRINT_MISMATCH");
                }
                // Aliases become isrg-0 and isrg-1.
                store.setCertificateEntry("isrg-" + i, certificate);
            }
        }
        // A null key store yields a manager backed by the platform's default trust anchors.
        final X509TrustManager systemTm = manager(null);
        final X509TrustManager bundledTm = manager(store);
        X509TrustManager tm = new X509TrustManager() {
            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // Platform trust is tried first; only its CertificateException falls through to
                // the bundled roots, whose own exception then propagates.
                try { systemTm.checkServerTrusted(chain, authType); }
                catch (CertificateException platformRootFailure) { bundledTm.checkServerTrusted(chain, authType); }
            }
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException { systemTm.checkClientTrusted(chain, authType); }
            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // Concatenates both issuer lists, platform entries first.
                X509Certificate[] system = systemTm.getAcceptedIssuers();
                X509Certificate[] bundled = bundledTm.getAcceptedIssuers();
                X509Certificate[] out = new X509Certificate[system.length + bundled.length];
                System.arraycopy(system, 0, out, 0, system.length);
                System.arraycopy(bundled, 0, out, system.length, bundled.length);
                return out;
            }
        };
        SSLContext context;
        // Falls back to the generic TLS context when the provider has none named TLSv1.2.
        try { context = SSLContext.getInstance("TLSv1.2"); }
        catch (Exception ignored) { context = SSLContext.getInstance("TLS"); }
        context.init(null, new TrustManager[] { tm }, null);
        // The wrapper adjusts enabled protocols on every socket it creates.
        return new Tls12SocketFactory(context.getSocketFactory());
    }

    private static final class Tls12SocketFactory extends SSLSocketFactory {
        private final SSLSocketFactory delegate;
        Tls12SocketFactory(SSLSocketFactory delegate) { this.delegate = delegate; }
        @Override public String[] getDefaultCipherSuites() { return delegate.getDefaultCipherSuites(); }
        @Override public String[] getSupportedCipherSuites() { return delegate.getSupportedCipherSuites(); }
        @Override public Socket createSocket() throws IOException { return enableTls12(delegate.createSocket()); }
        @Override public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
                throws IOException { return enableTls12(delegate.createSocket(socket, host, port, autoClose)); }
        @Override public Socket createSocket(String host, int port)
                throws IOException { return enableTls12(delegate.createSocket(host, port)); }
        @Override public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
                throws IOException {
            return enableTls12(delegate.createSocket(host, port, localHost, localPort));
        }
        @Override public Socket createSocket(InetAddress host, int port)
                throws IOException { return enableTls12(delegate.createSocket(host, port)); }
        @Override public Socket createSocket(InetAddress address, int port,
                InetAddress localAddress, int localPort) throws IOException {
            return enableTls12(delegate.createSocket(address, port, localAddress, localPort));
        }
        /**
         * Non-SSL sockets, and those not supporting TLSv1.2, are returned unchanged. Otherwise it
         * enables TLSv1.3, 1.2 and 1.1 from the supported list, in that list's order, without
         * TLSv1: supported {SSLv3, TLSv1, TLSv1.1, TLSv1.2} gives {TLSv1.1, TLSv1.2}.
         */
        private static Socket enableTls12(Socket socket) {
            if (!(socket instanceof SSLSocket)) return socket;
            SSLSocket ssl = (SSLSocket) socket;
            String[] supported = ssl.getSupportedProtocols();
            if (supported == null) return socket;
            ArrayList<String> selected = new ArrayList<String>();
            for (String protocol : supported) {
                if (("TLSv1.3".equals(protocol) || "TLSv1.2".equals(protocol)
                        || "TLSv1.1".equals(protocol) || "TLSv1".equals(protocol))
                        && !"SSLv3".equals(protocol)) selected.add(protocol);
            }
            if (!selected.contains("TLSv1.2")) return socket;
            ArrayList<String> policy = new ArrayList<String>();
            for (String protocol : selected) {
                if (!"TLSv1".equals(protocol)) policy.add(protocol);
            }
            ssl.setEnabledProtocols(policy.toArray(new String[policy.size()]));
            return socket;
        }
    }


    /**
     * Returns the first X509TrustManager from a default-algorithm factory; a null key store means
     * platform trust, and a factory offering none raises TRUST_MANAGER_UNAVAILABLE.
     */
    private static X509TrustManager manager(KeyStore keyStore) throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        for (TrustManager candidate : factory.getTrustManagers()) {
            if (candidate instanceof X509TrustManager) return (X509TrustManager) candidate;
        }
        throw new CertificateException("TRUST_MANAGER_UNAVAILABLE");
    }
}

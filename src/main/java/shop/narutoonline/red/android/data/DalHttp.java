/*
 * Performs HTTP calls over HttpURLConnection with manual redirect following, gzip decoding, size
 * limits, a few bounded retries, and mapping of failures to DalModels.DalException with
 * user-facing messages. Every fetch method (getText, postJson, the JSON getters, streamLines,
 * streamGet, getBytes, resolveFinalUrl) opens its connection through openWithRedirects, which
 * applies the shared User-Agent, timeouts, the optional TLS socket factory, and credential
 * stripping when a redirect changes host. The fetch methods block the calling thread. runAsync and
 * runCallback move work onto a cached pool, and runCallback posts the outcome back through a
 * main-looper Handler. A volatile closed flag set by shutdown stops new work and suppresses
 * callbacks that are still pending.
 */
package shop.narutoonline.red.android.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * One instance owns its thread pool and main-thread handler. After shutdown it schedules nothing
 * further, so it is not reusable once closed.
 */
@SuppressWarnings("deprecation")
public final class DalHttp {
    /**
     * Receives each accepted line of a streamed body, called on the thread that runs streamLines.
     */
    public interface LineConsumer { void onLine(String line); }
    /**
     * Receives the decoded response body. streamGet closes the stream after this returns or
     * throws, so the consumer must finish reading inside the call.
     */
    public interface StreamConsumer { void onStream(InputStream input) throws Exception; }

    /**
     * Ceiling for JSON responses fetched through getJsonAny, 192 MiB (201,326,592 bytes), since
     * the whole body is buffered in memory before parsing.
     */
    private static final int MAX_JSON_BYTES = 192 * 1024 * 1024;
    /**
     * Ceiling for POST responses, 16 MiB. readAllBytes fails with an IOException once the buffered
     * total would pass it.
     */
    private static final int MAX_TEXT_BYTES = 16 * 1024 * 1024;

    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String userAgent;
    /**
     * Volatile so that pool threads see shutdown at once and skip delivering results.
     */
    private volatile boolean closed;
    /**
     * Null except on API 28 or lower when NativeTls supplied a factory. While null, HTTPS
     * connections keep the platform default.
     */
    private final SSLSocketFactory tlsSockets;

    /**
     * Builds the User-Agent once. For example, tv=true, release 9 and versionName 2.3 give
     * "DalRedNative/1.0 (Linux; Android 9; Android TV) DALREDApp/android/2.3 DALREDForm/tv
     * DALREDMedia/1".
     */
    public DalHttp(Context context, boolean tv) {
        // Used when the package lookup fails or reports a null or empty versionName.
        String version = "1.0.0";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (info != null && info.versionName != null && !info.versionName.isEmpty()) version = info.versionName;
        } catch (Exception ignored) { }
        userAgent = "DalRedNative/1.0 (Linux; Android " + android.os.Build.VERSION.RELEASE + (tv ? "; Android TV" : "; Mobile") + ") DALREDApp/android/" + version + " DALREDForm/" + (tv ? "tv" : "mobile") + " DALREDMedia/1";
        SSLSocketFactory media = null;
        // A failure inside NativeTls leaves the factory null, so construction never fails because
        // of it.
        if (Build.VERSION.SDK_INT <= 28) {
            try { media = shop.narutoonline.red.android.NativeTls.mediaSockets(context); }
            catch (Exception ignored) { media = null; }
        }
        tlsSockets = media;
    }

    public String userAgent() { return userAgent; }

    /**
     * Runs the action inline when already on the main thread, which keeps ordering with the
     * caller. Otherwise it is queued, and shutdown later drops it from the Handler.
     */
    public void postOnMain(Runnable action) {
        if (closed || action == null) return;
        if (Looper.myLooper() == Looper.getMainLooper()) action.run();
        else main.post(action);
    }

    /**
     * Work is silently dropped if the instance is closed or the pool rejects it after shutdownNow.
     */
    public void runAsync(Runnable work) {
        if (closed || work == null) return;
        try { executor.execute(work); } catch (RejectedExecutionException ignored) { }
    }

    /**
     * The callback is always invoked on the main thread, at most once, and never after shutdown.
     * If the pool rejects the task, the callback is never called at all.
     */
    public <T> void runCallback(final Callable<T> work, final DalModels.Callback<T> callback) {
        if (closed) return;
        try {
            executor.execute(new Runnable() {
                @Override public void run() {
                    // closed is rechecked before the call, after it, and again inside each posted
                    // runnable, because shutdown may happen at any of these points.
                    if (closed) return;
                    try {
                        final T result = work.call();
                        if (closed) return;
                        postOnMain(new Runnable() { @Override public void run() {
                            if (!closed && callback != null) callback.onResult(result);
                        }});
                    } catch (DalModels.DalException error) {
                        if (closed) return;
                        postOnMain(new Runnable() { @Override public void run() {
                            if (!closed && callback != null) callback.onError(error);
                        }});
                    } catch (Exception error) {
                        if (closed) return;
                        final DalModels.DalException safe = new DalModels.DalException(0, "NETWORK", "Erro inesperado ao processar os dados. Tente novamente.");
                        postOnMain(new Runnable() { @Override public void run() {
                            if (!closed && callback != null) callback.onError(safe);
                        }});
                    }
                }
            });
        } catch (RejectedExecutionException ignored) { }
    }

    /**
     * Delegates to request, so it gets the same GET retry and error mapping. maxBytes is the
     * caller's limit on the raw (decoded) body.
     */
    public String getText(String url, Map<String, String> headers, int timeoutMs, int maxBytes) throws DalModels.DalException {
        return request("GET", url, headers, null, timeoutMs, maxBytes);
    }

    /**
     * A null body is sent as an empty JSON object. POST is attempted only once, because request
     * gives one attempt to any method other than GET.
     */
    public String postJson(String url, Map<String, String> headers, JSONObject body, int timeoutMs) throws DalModels.DalException {
        return request("POST", url, headers, body == null ? "{}" : body.toString(), timeoutMs, MAX_TEXT_BYTES);
    }

    /**
     * Returns a JSONObject, JSONArray or scalar, whichever value comes first in the body.
     * Surrounding whitespace and a leading byte-order mark are removed first, because the
     * tokenizer would otherwise reject them.
     */
    public Object getJsonAny(String url, Map<String, String> headers, int timeoutMs) throws DalModels.DalException {
        String text = getText(url, headers, timeoutMs, MAX_JSON_BYTES);
        if (text != null) {
            text = text.trim();
            if (text.startsWith("\uFEFF")) text = text.substring(1).trim();
        }
        // A body that fails to parse becomes a 502 INVALID_JSON error rather than a JSONException.
        try { return new JSONTokener(text).nextValue(); }
        catch (JSONException ex) { throw new DalModels.DalException(502, "INVALID_JSON", "Resposta inválida do servidor."); }
    }

    public JSONObject getJsonObject(String url, Map<String, String> headers, int timeoutMs) throws DalModels.DalException {
        Object value = getJsonAny(url, headers, timeoutMs);
        // A valid JSON value of the wrong kind, for example an array or a string, is also reported
        // as 502 INVALID_JSON.
        if (!(value instanceof JSONObject)) throw new DalModels.DalException(502, "INVALID_JSON", "Resposta inesperada do servidor.");
        return (JSONObject) value;
    }

    public JSONArray getJsonArray(String url, Map<String, String> headers, int timeoutMs) throws DalModels.DalException {
        Object value = getJsonAny(url, headers, timeoutMs);
        if (!(value instanceof JSONArray)) throw new DalModels.DalException(502, "INVALID_JSON", "Lista inválida do servidor.");
        return (JSONArray) value;
    }

    /**
     * Reads a text body line by line as UTF-8. It makes at most two attempts, retrying on
     * 502/503/504 or a transient socket error, and only while no line has been delivered. This
     * keeps the consumer from seeing lines twice.
     */
    public void streamLines(String url, int timeoutMs, LineConsumer consumer) throws DalModels.DalException {
        for (int attempt = 1; attempt <= 2; attempt++) {
            HttpURLConnection conn = null;
            boolean consumed = false;
            try {
                conn = openWithRedirects("GET", url, null, null, timeoutMs, 5);
                int code = conn.getResponseCode();
                if (code < 200 || code >= 300) {
                    // continue still runs the finally block, so the failed connection is
                    // disconnected before the second attempt.
                    if ((code == 502 || code == 503 || code == 504) && attempt < 2) { sleepQuietly(350L); continue; }
                    throw new DalModels.DalException(code, "HTTP_" + code, "Não foi possível carregar a lista M3U.");
                }
                InputStream raw = decodedStream(conn, conn.getInputStream());
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(raw, "UTF-8"), 32768)) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // once a line has been read, a failure is no longer retried
                        consumed = true;
                        // Lines longer than 65536 chars are skipped silently, not truncated. A
                        // byte-order mark is stripped from any line that starts with one, not only
                        // the first.
                        if (line.length() <= 65536) {
                            if (line.startsWith("\uFEFF")) line = line.substring(1);
                            consumer.onLine(line);
                        }
                    }
                }
                return;
            } catch (DalModels.DalException ex) {
                throw ex;
            } catch (Exception ex) {
                if (!consumed && attempt < 2 && isTransientNetworkError(ex)) { sleepQuietly(350L); continue; }
                throw new DalModels.DalException(0, "NETWORK", "Falha ao ler playlist M3U.");
            } finally {
                if (conn != null) conn.disconnect();
            }
        }
    }

    /**
     * Same two-attempt scheme as streamLines, but consumed is set as soon as the body stream
     * exists. Any failure inside the consumer is therefore final.
     */
    public void streamGet(String url, Map<String, String> headers, int timeoutMs, StreamConsumer consumer) throws DalModels.DalException {
        for (int attempt = 1; attempt <= 2; attempt++) {
            HttpURLConnection conn = null;
            boolean consumed = false;
            try {
                conn = openWithRedirects("GET", url, headers, null, timeoutMs, 5);
                int code = conn.getResponseCode();
                if (code < 200 || code >= 300) {
                    if ((code == 502 || code == 503 || code == 504) && attempt < 2) { sleepQuietly(350L); continue; }
                    throw new DalModels.DalException(code, "HTTP_" + code, "Servidor temporariamente indisponível. Tente novamente.");
                }
                InputStream stream = decodedStream(conn, conn.getInputStream());
                consumed = true;
                try { consumer.onStream(stream); }
                finally { if (stream != null) stream.close(); }
                return;
            } catch (DalModels.DalException ex) {
                throw ex;
            } catch (Exception ex) {
                if (!consumed && attempt < 2 && isTransientNetworkError(ex)) { sleepQuietly(350L); continue; }
                // Parse failures raised by the consumer are reported as 502 INVALID_JSON. Other
                // failures go through the cause-chain classification.
                if (ex instanceof JSONException || ex instanceof IllegalStateException) {
                    throw new DalModels.DalException(502, "INVALID_JSON", "Resposta inválida do servidor.");
                }
                throw classifyNetworkException(ex);
            } finally {
                if (conn != null) conn.disconnect();
            }
        }
        // Reached only if the loop exits without returning or throwing; each attempt either
        // returns, throws or continues.
        throw new DalModels.DalException(0, "NETWORK", "Falha de conexão. Verifique sua internet.");
    }

    /**
     * Unlike the other fetchers, this throws plain IOException. A first-attempt status of 429,
     * 500, 502–504 or 520–526 is retried after 250 ms.
     */
    public byte[] getBytes(String url, int timeoutMs, int maxBytes) throws IOException {
        IOException last = null;
        for (int attempt = 1; attempt <= 2; attempt++) {
            HttpURLConnection conn = null;
            try {
                conn = openWithRedirects("GET", url, null, null, timeoutMs, 4);
                int code = conn.getResponseCode();
                if (code < 200 || code >= 300) {
                    boolean retry = code == 429 || code == 500 || code == 502 || code == 503 || code == 504 || (code >= 520 && code <= 526);
                    if (retry && attempt == 1) { sleepQuietly(250L); continue; }
                    throw new IOException("HTTP " + code);
                }
                // The size limit applies to the decompressed bytes, because readAllBytes reads
                // through decodedStream.
                return readAllBytes(decodedStream(conn, conn.getInputStream()), maxBytes);
            } catch (SSLException ex) {
                throw ex;
            } catch (IOException ex) {
                last = ex;
                String msg = ex.getMessage();
                // The IOException("HTTP nnn") thrown above is caught here too. A 4xx such as "HTTP
                // 404" is rethrown immediately, while a first-attempt "HTTP 501" or a socket error
                // sleeps and retries once.
                if (attempt == 1 && (msg == null || !msg.startsWith("HTTP 4"))) { sleepQuietly(250L); continue; }
                throw ex;
            } finally {
                if (conn != null) conn.disconnect();
            }
        }
        throw last == null ? new IOException("NETWORK") : last;
    }

    /**
     * Returns the address reached after following redirects, without reading the body. On any
     * failure it returns the input unchanged, so it never throws.
     */
    public String resolveFinalUrl(String url, int timeoutMs) {
        if (url == null || url.isEmpty()) return url;
        HttpURLConnection conn = null;
        try {
            conn = openWithRedirects("HEAD", url, null, null, timeoutMs, 5);
            int code = conn.getResponseCode();
            // openWithRedirects follows redirects by reopening, so getURL is the last hop that was
            // actually requested.
            String found = conn.getURL() == null ? "" : conn.getURL().toString();
            boolean notRedirected = found == null || found.isEmpty() || found.equals(url);
            // Some servers refuse HEAD. When one of these statuses comes back and no redirect
            // happened, a one-byte ranged GET is tried instead to discover redirects.
            if ((code == 400 || code == 403 || code == 404 || code == 405 || code == 500 || code == 501) && notRedirected) {
                conn.disconnect();
                conn = openWithRedirects("GET", found != null && !found.isEmpty() ? found : url, Collections.singletonMap("Range", "bytes=0-0"), null, timeoutMs, 5);
                found = conn.getURL() == null ? "" : conn.getURL().toString();
            }
            return found != null && !found.isEmpty() ? found : url;
        } catch (SocketTimeoutException timeout) {
            // on a timeout, retry once with a one-byte ranged GET on the original address
            if (conn != null) {
                conn.disconnect();
                conn = null;
            }
            HttpURLConnection fallback = null;
            try {
                // Uses the original address, not any partially resolved one, since the timed-out
                // connection may not have reached a final hop.
                fallback = openWithRedirects("GET", url, Collections.singletonMap("Range", "bytes=0-0"), null, timeoutMs, 5);
                String finalUrl = fallback.getURL() == null ? "" : fallback.getURL().toString();
                return finalUrl == null || finalUrl.isEmpty() ? url : finalUrl;
            } catch (Exception ignored2) {
                return url;
            } finally {
                if (fallback != null) fallback.disconnect();
            }
        } catch (Exception ignored) {
            return url;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private String request(String method, String url, Map<String, String> extra, String body, int timeoutMs, int maxBytes) throws DalModels.DalException {
        // Only GET gets a second attempt. Any other method is sent once, so a request with a body
        // is not repeated.
        int attempts = "GET".equalsIgnoreCase(method) ? 2 : 1;
        for (int attempt = 1; attempt <= attempts; attempt++) {
            HttpURLConnection conn = null;
            try {
                // The body is encoded inside the loop on each attempt. With one attempt for
                // non-GET methods, this happens once in practice.
                byte[] payload = body == null ? null : body.getBytes("UTF-8");
                conn = openWithRedirects(method, url, extra, payload, timeoutMs, 5);
                int code = conn.getResponseCode();
                // On 4xx/5xx the error stream is read so the server's JSON error can be parsed. It
                // may be null, which leaves raw empty.
                InputStream input = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
                String raw = "";
                if (input != null) {
                    try (InputStream stream = decodedStream(conn, input)) {
                        byte[] bytes = readAllBytes(stream, maxBytes);
                        raw = new String(bytes, "UTF-8");
                    } catch (IOException ex) {
                        // A read failure on an error body is ignored, and the status-based message
                        // is used instead. For a success, the failure propagates to the handlers
                        // below.
                        if (code < 400) throw ex;
                    }
                }
                if (code < 200 || code >= 300) {
                    if ("GET".equalsIgnoreCase(method) && (code == 502 || code == 503 || code == 504) && attempt < attempts) {
                        sleepQuietly(350L);
                        continue;
                    }
                    String errorCode = "HTTP_" + code;
                    String errorMessage = "Não foi possível carregar. Tente novamente.";
                    // A JSON error body takes priority over the status mapping below. For example,
                    // a 401 with {"error":"X","message":"M"} yields code X and message M, not
                    // UNAUTHORIZED. If the JSON cannot be parsed, both defaults stay as HTTP_401
                    // and the generic text.
                    if (!raw.isEmpty() && raw.trim().startsWith("{")) {
                        try {
                            JSONObject json = new JSONObject(raw);
                            // "error" wins over "code" when both are present. A message that is
                            // blank after trimming keeps the default text.
                            if (json.has("error") && !json.isNull("error")) errorCode = json.optString("error", errorCode);
                            else if (json.has("code") && !json.isNull("code")) errorCode = json.optString("code", errorCode);
                            if (json.has("message") && !json.isNull("message")) {
                                String msg = json.optString("message", "").trim();
                                if (!msg.isEmpty()) errorMessage = msg;
                            }
                        } catch (Exception ignored) { }
                    } else if (code == 401) { errorCode = "UNAUTHORIZED"; errorMessage = "Usuário ou senha incorretos."; }
                    else if (code == 403) { errorCode = "FORBIDDEN"; errorMessage = "Acesso negado pelo servidor."; }
                    else if (code == 404) { errorCode = "NOT_FOUND"; errorMessage = "Conteúdo ou endereço não encontrado."; }
                    else if (code == 429) { errorCode = "RATE_LIMITED"; errorMessage = "Muitas tentativas. Aguarde alguns segundos."; }
                    else if (code >= 500 && code <= 599) { errorCode = "SERVER_ERROR"; errorMessage = "Servidor temporariamente indisponível. Tente novamente."; }
                    throw new DalModels.DalException(code, errorCode, errorMessage);
                }
                return raw;
            } catch (DalModels.DalException ex) {
                throw ex;
            } catch (SocketTimeoutException ex) {
                if (attempt < attempts) { sleepQuietly(350L); continue; }
                throw new DalModels.DalException(0, "TIMEOUT", "A conexão demorou para responder. Tente novamente.");
            } catch (Exception ex) {
                if (attempt < attempts && isTransientNetworkError(ex)) { sleepQuietly(350L); continue; }
                // IOExceptions from openWithRedirects, such as a disallowed protocol or a blocked
                // redirect, are classified here and end up as a generic NETWORK error.
                throw classifyNetworkException(ex);
            } finally {
                if (conn != null) conn.disconnect();
            }
        }
        throw new DalModels.DalException(0, "NETWORK", "Falha de conexão. Verifique sua internet.");
    }

    /**
     * Walks up to 12 levels of getCause so wrapped DNS or TLS failures are still recognised. The
     * first match found wins, and anything else is a NETWORK error.
     */
    private static DalModels.DalException classifyNetworkException(Throwable ex) {
        Throwable cur = ex;
        for (int i = 0; i < 12 && cur != null; i++, cur = cur.getCause()) {
            if (cur instanceof UnknownHostException) {
                return new DalModels.DalException(0, "DNS_NOT_FOUND", "Servidor não encontrado. Verifique sua internet ou o DNS.");
            }
            if (cur instanceof SSLException || cur instanceof CertificateException) {
                return new DalModels.DalException(0, "SSL_ERROR", "Falha de certificado seguro. Verifique a data e hora do aparelho.");
            }
        }
        return new DalModels.DalException(0, "NETWORK", "Falha de conexão. Verifique sua internet.");
    }

    /**
     * Checks only the exception itself, not its causes. SSL and HTTP-status failures are not in
     * the list, so they are never retried by the callers that use this.
     */
    private static boolean isTransientNetworkError(Throwable ex) {
        return ex instanceof SocketTimeoutException
                || ex instanceof ConnectException
                || ex instanceof EOFException
                || ex instanceof UnknownHostException
                || ex instanceof SocketException;
    }

    /**
     * Restores the interrupt flag so a shutdownNow interrupt is still visible to the caller's
     * later blocking calls.
     */
    private static void sleepQuietly(long ms) {
        try { Thread.sleep(ms); }
        catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
    }

    /**
     * Escapes only spaces, the listed unsafe ASCII characters and everything above 0x7E. Other
     * ASCII, including '%', passes through unchanged, so input that is already escaped is not
     * encoded twice.
     */
    public static String sanitizeUrl(String raw) {
        if (raw == null) return "";
        String input = raw.trim();
        if (input.isEmpty()) return "";
        StringBuilder out = new StringBuilder(input.length() + 8);
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            switch (c) {
                case ' ': out.append("%20"); break;
                case '{': out.append("%7B"); break;
                case '}': out.append("%7D"); break;
                case '[': out.append("%5B"); break;
                case ']': out.append("%5D"); break;
                case '|': out.append("%7C"); break;
                case '`': out.append("%60"); break;
                case '<': out.append("%3C"); break;
                case '>': out.append("%3E"); break;
                case '\"': out.append("%22"); break;
                case '^': out.append("%5E"); break;
                default:
                    // Non-ASCII text is emitted as uppercase percent-encoded UTF-8, for example
                    // "é" becomes "%C3%A9". A valid surrogate pair is encoded together as one
                    // four-byte sequence.
                    if (c > 0x7E) {
                        try {
                            int end = Character.isHighSurrogate(c) && i + 1 < input.length() && Character.isLowSurrogate(input.charAt(i + 1)) ? i + 2 : i + 1;
                            byte[] bytes = input.substring(i, end).getBytes("UTF-8");
                            // Skips the low surrogate that was just consumed, since the loop
                            // increment moves past end - 1.
                            i = end - 1;
                            for (byte b : bytes) {
                                int value = b & 0xFF;
                                out.append('%');
                                out.append(Character.toUpperCase(Character.forDigit((value >>> 4) & 0xF, 16)));
                                out.append(Character.toUpperCase(Character.forDigit(value & 0xF, 16)));
                            }
                        } catch (Exception ex) { out.append(c); }
                    } else {
                        out.append(c);
                    }
            }
        }
        return out.toString();
    }

    /**
     * Follows redirects manually so that each hop can be checked. Only http and https are allowed,
     * and credential headers are removed when the host changes. When maxRedirects is used up, the
     * redirect response itself is returned to the caller.
     */
    private HttpURLConnection openWithRedirects(String method, String rawUrl, Map<String, String> extra, byte[] body, int timeoutMs, int maxRedirects) throws IOException {
        URL url = new URL(sanitizeUrl(rawUrl));
        String originalProtocol = url.getProtocol();
        String originalHost = url.getHost();
        String currentMethod = method;
        byte[] currentBody = body;
        if (!"https".equalsIgnoreCase(originalProtocol) && !"http".equalsIgnoreCase(originalProtocol)) {
            throw new IOException("Protocolo não permitido.");
        }
        // Copied so that stripping headers during a redirect never alters the caller's map.
        Map<String, String> redirectHeaders = extra == null ? null : new LinkedHashMap<String, String>(extra);

        while (true) {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            if (conn instanceof HttpsURLConnection && tlsSockets != null) ((HttpsURLConnection) conn).setSSLSocketFactory(tlsSockets);
            conn.setInstanceFollowRedirects(false);
            conn.setUseCaches(false);
            // The connect timeout is capped at 15 s even when a longer read timeout is requested.
            conn.setConnectTimeout(Math.min(15000, timeoutMs));
            conn.setReadTimeout(timeoutMs);
            conn.setRequestMethod(currentMethod);
            conn.setRequestProperty("User-Agent", userAgent);
            // Requested explicitly, so decodedStream must unwrap gzip bodies itself.
            conn.setRequestProperty("Accept-Encoding", "gzip");
            if (redirectHeaders != null) {
                for (Map.Entry<String, String> entry : redirectHeaders.entrySet()) {
                    if (entry.getKey() != null && entry.getValue() != null) conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            if (currentBody != null) {
                // Set after the caller's headers, so it replaces any Content-Type the caller
                // supplied whenever a body is sent.
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setDoOutput(true);
                conn.setFixedLengthStreamingMode(currentBody.length);
                try (OutputStream stream = conn.getOutputStream()) {
                    stream.write(currentBody);
                }
            }
            // getResponseCode sends the request and waits for the status. Redirect checks need it,
            // and callers read it again from the returned connection.
            int code = conn.getResponseCode();
            if ((code == 301 || code == 302 || code == 303 || code == 307 || code == 308) && maxRedirects > 0) {
                String location = conn.getHeaderField("Location");
                if (location == null || location.isEmpty()) return conn;
                String previousHost = url.getHost();
                conn.disconnect();
                // A relative Location is resolved against the current hop, not the original
                // address.
                url = new URL(url, sanitizeUrl(location));
                String nextProtocol = url.getProtocol();
                if (!"https".equalsIgnoreCase(nextProtocol) && !"http".equalsIgnoreCase(nextProtocol)) {
                    throw new IOException("Protocolo não permitido.");
                }
                // a request that started on an HTTPS control host must not be downgraded to HTTP
                if ("https".equalsIgnoreCase(originalProtocol) && isDalControlHost(originalHost) && !"https".equalsIgnoreCase(nextProtocol)) {
                    throw new IOException("Redirecionamento inseguro bloqueado.");
                }
                String nextHost = url.getHost();
                // credentials are not forwarded to a different host
                if (redirectHeaders != null && !redirectHeaders.isEmpty() && (previousHost == null || nextHost == null || !previousHost.equalsIgnoreCase(nextHost))) {
                    stripSensitiveHeaders(redirectHeaders);
                }
                maxRedirects--;
                // 303 switches to a GET without a body. 301, 302, 307 and 308 resend the same
                // method and body.
                if (code == 303) {
                    currentMethod = "GET";
                    currentBody = null;
                }
                continue;
            }
            return conn;
        }
    }

    /**
     * Fixed list of hosts, compared case-insensitively, for which an https start forbids any
     * redirect to http.
     */
    private static boolean isDalControlHost(String host) {
        if (host == null) return false;
        return "control.example".equalsIgnoreCase(host)
            || "www.control.example".equalsIgnoreCase(host)
            || "panel.control.example".equalsIgnoreCase(host)
            || "service.example".equalsIgnoreCase(host)
            || "panel-service.example".equalsIgnoreCase(host);
    }

    /**
     * Removes these auth and session headers by name, ignoring case, so they are not sent to a new
     * host on later hops.
     */
    private static void stripSensitiveHeaders(Map<String, String> headers) {
        java.util.Iterator<Map.Entry<String, String>> iterator = headers.entrySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next().getKey();
            if (key == null) continue;
            if ("Authorization".equalsIgnoreCase(key)
                || "Cookie".equalsIgnoreCase(key)
                || "X-DAL-Token".equalsIgnoreCase(key)
                || "X-DAL-Device-Key".equalsIgnoreCase(key)
                || "X-CSRF-Token".equalsIgnoreCase(key)) {
                iterator.remove();
            }
        }
    }

    /**
     * Only a Content-Encoding of exactly gzip, ignoring case and whitespace, is unwrapped. Any
     * other encoding passes the stream through unchanged.
     */
    private static InputStream decodedStream(HttpURLConnection connection, InputStream input) throws IOException {
        String encoding = connection.getContentEncoding();
        if (encoding != null && "gzip".equalsIgnoreCase(encoding.trim())) {
            return new GZIPInputStream(input);
        }
        return input;
    }

    /**
     * The limit is checked before each write. A body of exactly maxBytes is accepted, and one byte
     * more fails.
     */
    private static byte[] readAllBytes(InputStream input, int maxBytes) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream(8192);
        byte[] buffer = new byte[16384];
        int read;
        while ((read = input.read(buffer)) != -1) {
            if (output.size() + read > maxBytes) throw new IOException("Resposta excede o limite permitido.");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * URLEncoder writes spaces as "+". Swapping in "%20" is safe because a literal plus was
     * already encoded as "%2B". A null value encodes as empty.
     */
    public static String encodeParam(String value) {
        try { return URLEncoder.encode(value == null ? "" : value, "UTF-8").replace("+", "%20"); }
        catch (Exception ex) { return ""; }
    }

    public static String encodePathSegment(String value) {
        // A slash is escaped twice over: "a/b" becomes "a%2Fb" and then "a%252Fb".
        return encodeParam(value).replace("%2F", "%252F");
    }

    /**
     * closed is set first so in-flight tasks skip delivery. Pending main-thread posts are then
     * removed, and the pool interrupts running workers and accepts no more tasks.
     */
    public void shutdown() {
        closed = true;
        main.removeCallbacksAndMessages(null);
        executor.shutdownNow();
    }
}

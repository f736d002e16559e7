package shop.narutoonline.red.android.player;

import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.TransferListener;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

final class LegacyHttpsDataSource extends BaseDataSource {
  private final SSLSocketFactory sockets;
  private final Map<String, String> headers;
  private HttpsURLConnection connection;
  private InputStream stream;
  private Uri uri;
  private long remaining;
  private boolean opened;

  static final class RedirectToHttpsException extends IOException {
    final String targetUrl;
    final Map<String, String> sanitizedHeaders;

    RedirectToHttpsException(String targetUrl, Map<String, String> sanitizedHeaders) {
      super("MEDIA_HTTPS_REDIRECT");
      this.targetUrl = targetUrl;
      this.sanitizedHeaders = sanitizedHeaders;
    }
  }

  static final class RedirectToHttpException extends IOException {
    final String targetUrl;
    final boolean crossHost;

    RedirectToHttpException(String targetUrl, boolean crossHost) {
      super("MEDIA_HTTP_REDIRECT");
      this.targetUrl = targetUrl;
      this.crossHost = crossHost;
    }
  }

  LegacyHttpsDataSource(SSLSocketFactory sockets, Map<String, String> headers) {
    super(true);
    this.sockets = sockets;
    this.headers = headers;
  }

  static Map<String, String> stripAuthHeader(Map<String, String> headers) {
    LinkedHashMap<String, String> result = new LinkedHashMap<>();
    if (headers != null) {
      for (Map.Entry<String, String> entry : headers.entrySet()) {
        if (entry.getKey() != null && !"authorization".equalsIgnoreCase(entry.getKey())) {
          result.put(entry.getKey(), entry.getValue());
        }
      }
    }
    return result;
  }

  private static boolean isDalControlHost(String host) {
    if (host == null) return false;
    return "control.example".equalsIgnoreCase(host)
        || "www.control.example".equalsIgnoreCase(host)
        || "panel.control.example".equalsIgnoreCase(host)
        || "media.example".equalsIgnoreCase(host)
        || "panel-media.example".equalsIgnoreCase(host);
  }

  @Override
  public long open(DataSpec dataSpec) throws IOException {
    if (dataSpec.httpMethod != DataSpec.HTTP_METHOD_GET
        || dataSpec.httpBody != null
        || CookieHandler.getDefault() != null) {
      throw new IOException("MEDIA_REQUEST_DENIED");
    }
    transferInitializing(dataSpec);
    try {
      PlayerOptions.validateSource(dataSpec.uri.toString());
      URL url = new URL(dataSpec.uri.toString());
      if (!"https".equals(url.getProtocol())) {
        throw new IOException("MEDIA_PROTOCOL_DENIED");
      }
      final String originalHost = url.getHost();

      LinkedHashMap<String, String> requestHeaders = new LinkedHashMap<>();
      requestHeaders.putAll(headers);
      requestHeaders.putAll(dataSpec.httpRequestHeaders);
      for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
        String key = entry.getKey();
        String value = entry.getValue();
        if (key != null && key.matches("[A-Za-z0-9-]{1,64}")
            && value != null && value.length() <= 4096
            && value.indexOf('\r') < 0 && value.indexOf('\n') < 0
            && value.indexOf('\u0000') < 0
            && !"cookie".equalsIgnoreCase(key)
            && !"host".equalsIgnoreCase(key)
            && !"proxy-authorization".equalsIgnoreCase(key)) continue;
        throw new IOException("MEDIA_HEADER_DENIED");
      }

      int responseCode = 0;
      for (int redirects = 0; redirects <= 10; redirects++) {
        connection = (HttpsURLConnection) url.openConnection();
        connection.setSSLSocketFactory(sockets);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(15_000);
        connection.setRequestMethod("GET");
        for (Map.Entry<String, String> entry : requestHeaders.entrySet()) connection.setRequestProperty(entry.getKey(), entry.getValue());
        connection.setRequestProperty("Accept-Encoding", "identity");
        if (dataSpec.length != C.LENGTH_UNSET && dataSpec.position > Long.MAX_VALUE - dataSpec.length) {
          throw new IOException("MEDIA_RANGE_DENIED");
        }
        if (dataSpec.position > 0 || dataSpec.length != C.LENGTH_UNSET) {
          long end = dataSpec.length == C.LENGTH_UNSET ? Long.MAX_VALUE : dataSpec.position + dataSpec.length - 1;
          connection.setRequestProperty("Range", "bytes=" + dataSpec.position + "-" + (dataSpec.length == C.LENGTH_UNSET ? "" : Long.toString(end)));
        }
        responseCode = connection.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_MOVED_PERM && responseCode != HttpURLConnection.HTTP_MOVED_TEMP
            && responseCode != HttpURLConnection.HTTP_SEE_OTHER && responseCode != 307 && responseCode != 308) break;
        String location = connection.getHeaderField("Location");
        if (redirects == 10 || location == null) throw new IOException("MEDIA_REDIRECT_LIMIT");
        URL next = new URL(url, location);
        PlayerOptions.validateSource(next.toString());
        boolean crossHost = !url.getHost().equalsIgnoreCase(next.getHost()) || url.getPort() != next.getPort();
        if ("https".equals(next.getProtocol())) {
          if (crossHost) {
            Iterator<String> iterator = requestHeaders.keySet().iterator();
            while (iterator.hasNext()) {
              if ("authorization".equals(iterator.next().toLowerCase(Locale.US))) iterator.remove();
            }
          }
        } else if (!"http".equals(next.getProtocol()) || isDalControlHost(originalHost)) {
          throw new IOException("MEDIA_REDIRECT_DENIED");
        } else {
          // Plaintext target: hand it back to the caller so it is retried through the HTTP reader.
          connection.disconnect();
          connection = null;
          throw new RedirectToHttpException(next.toString(), crossHost);
        }
        connection.disconnect();
        connection = null;
        url = next;
      }

      uri = Uri.parse(url.toString());
      if (responseCode < 200 || responseCode > 299) {
        if (responseCode == 416) {
          String contentRange = connection.getHeaderField("Content-Range");
          if (contentRange != null && contentRange.equals("bytes */" + dataSpec.position)) {
            remaining = 0;
            opened = true;
            transferStarted(dataSpec);
            return 0;
          }
        }
        throw new HttpDataSource.InvalidResponseCodeException(
            responseCode, null, null, connection.getHeaderFields(), dataSpec, new byte[0]);
      }
      String contentEncoding = connection.getHeaderField("Content-Encoding");
      if (contentEncoding != null && !"identity".equalsIgnoreCase(contentEncoding)) {
        throw new IOException("MEDIA_ENCODING_DENIED");
      }
      long contentLength = C.LENGTH_UNSET;
      try {
        String declaredLength = connection.getHeaderField("Content-Length");
        if (declaredLength != null) contentLength = Long.parseLong(declaredLength);
      } catch (NumberFormatException ignored) {}
      if (contentLength < 0) contentLength = C.LENGTH_UNSET;
      long discard = responseCode == HttpURLConnection.HTTP_OK ? dataSpec.position : 0;
      if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
        String contentRange = connection.getHeaderField("Content-Range");
        if (contentRange == null || !contentRange.startsWith("bytes " + dataSpec.position + "-")) {
          throw new IOException("MEDIA_RANGE_DENIED");
        }
      }
      remaining = dataSpec.length != C.LENGTH_UNSET
          ? dataSpec.length
          : contentLength != C.LENGTH_UNSET ? Math.max(0, contentLength - discard) : C.LENGTH_UNSET;
      stream = connection.getInputStream();
      opened = true;
      transferStarted(dataSpec);
      byte[] skip = new byte[4096];
      while (discard > 0) {
        if (Thread.currentThread().isInterrupted()) {
          throw new IOException("MEDIA_CANCELLED");
        }
        int read = stream.read(skip, 0, (int) Math.min(discard, skip.length));
        if (read < 0) throw new EOFException();
        discard -= read;
        bytesTransferred(read);
      }
      return remaining;
    } catch (RedirectToHttpException redirect) {
      try { close(); } catch (IOException ignored) {}
      throw redirect;
    } catch (IOException exception) {
      try { close(); } catch (IOException ignored) {}
      throw exception;
    } catch (RuntimeException exception) {
      try { close(); } catch (IOException ignored) {}
      throw new IOException("MEDIA_REQUEST_DENIED");
    }
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException {
    if (length == 0) return 0;
    if (remaining == 0) return C.RESULT_END_OF_INPUT;
    if (Thread.currentThread().isInterrupted()) throw new IOException("MEDIA_CANCELLED");
    int read = stream.read(buffer, offset, remaining == C.LENGTH_UNSET ? length : (int) Math.min(remaining, length));
    if (read < 0) {
      if (remaining != C.LENGTH_UNSET && remaining > 0) throw new EOFException();
      return C.RESULT_END_OF_INPUT;
    }
    if (remaining != C.LENGTH_UNSET) remaining -= read;
    bytesTransferred(read);
    return read;
  }

  @Nullable
  @Override
  public Uri getUri() {
    return uri;
  }

  @Override
  public Map<String, List<String>> getResponseHeaders() {
    return connection == null ? Collections.emptyMap() : connection.getHeaderFields();
  }

  @Override
  public void close() throws IOException {
    try {
      if (stream != null) stream.close();
    } finally {
      stream = null;
      uri = null;
      if (connection != null) {
        connection.disconnect();
        connection = null;
      }
      if (opened) {
        opened = false;
        transferEnded();
      }
    }
  }

  // Picks a reader by URI scheme and re-opens with the other reader when a redirect crosses schemes.
  static DataSource.Factory factory(DataSource.Factory fallback, SSLSocketFactory sockets, Map<String, String> headers) {
    return new DataSource.Factory() {
      @Override
      public DataSource createDataSource() {
        return new DataSource() {
          private final ArrayList<TransferListener> listeners = new ArrayList<>();
          private DataSource selected;

          @Override
          public void addTransferListener(TransferListener listener) {
            listeners.add(listener);
            if (selected != null) selected.addTransferListener(listener);
          }

          @Override
          public long open(DataSpec dataSpec) throws IOException {
            Map<String, String> nextHeaders = headers;
            for (int redirectToHttps = 0; redirectToHttps <= 10; redirectToHttps++) {
              String scheme = dataSpec.uri != null ? dataSpec.uri.getScheme() : null;
              selected = "https".equals(scheme)
                  ? new LegacyHttpsDataSource(sockets, nextHeaders)
                  : "http".equals(scheme)
                  ? new LegacyHttpUpgradeDataSource(nextHeaders)
                  : fallback.createDataSource();
              for (TransferListener listener : listeners) selected.addTransferListener(listener);
              try {
                return selected.open(dataSpec);
              } catch (RedirectToHttpsException https) {
                try { selected.close(); } catch (IOException ignored) {}
                nextHeaders = stripAuthHeader(https.sanitizedHeaders);
                dataSpec = dataSpec.buildUpon().setUri(Uri.parse(https.targetUrl))
                    .setHttpRequestHeaders(stripAuthHeader(dataSpec.httpRequestHeaders)).build();
              } catch (RedirectToHttpException http) {
                try { selected.close(); } catch (IOException ignored) {}
                // Authorization is never forwarded after a redirect to plaintext HTTP.
                nextHeaders = stripAuthHeader(nextHeaders);
                dataSpec = dataSpec.buildUpon().setUri(Uri.parse(http.targetUrl))
                    .setHttpRequestHeaders(stripAuthHeader(dataSpec.httpRequestHeaders)).build();
              }
            }
            throw new IOException("MEDIA_TOO_MANY_REDIRECTS");
          }

          @Override public int read(byte[] buffer, int offset, int length) throws IOException {
            return selected.read(buffer, offset, length);
          }

          @Nullable @Override public Uri getUri() {
            return selected == null ? null : selected.getUri();
          }

          @Override public Map<String, List<String>> getResponseHeaders() {
            return selected == null ? Collections.emptyMap() : selected.getResponseHeaders();
          }

          @Override public void close() throws IOException {
            if (selected != null) {
              try {
                selected.close();
              } finally {
                selected = null;
              }
            }
          }
        };
      }
    };
  }

  /**
   * Reads plaintext HTTP media through HttpURLConnection. A redirect to HTTPS is reported through
   * RedirectToHttpsException so that the HTTPS reader can take over.
   */
  static final class LegacyHttpUpgradeDataSource extends BaseDataSource {
    private final Map<String, String> headers;
    private HttpURLConnection connection;
    private InputStream stream;
    private Uri uri;
    private long remaining;
    private boolean opened;

    LegacyHttpUpgradeDataSource(Map<String, String> headers) {
      super(true);
      this.headers = headers == null ? Collections.emptyMap() : headers;
    }

    @Override public long open(DataSpec dataSpec) throws IOException {
      if (dataSpec.httpMethod != DataSpec.HTTP_METHOD_GET || dataSpec.httpBody != null
          || CookieHandler.getDefault() != null) throw new IOException("MEDIA_REQUEST_DENIED");
      transferInitializing(dataSpec);
      try {
        PlayerOptions.validateSource(dataSpec.uri.toString());
        URL url = new URL(dataSpec.uri.toString());
        if (!"http".equals(url.getProtocol())) throw new IOException("MEDIA_PROTOCOL_DENIED");
        LinkedHashMap<String, String> requestHeaders = new LinkedHashMap<>();
        requestHeaders.putAll(headers);
        requestHeaders.putAll(dataSpec.httpRequestHeaders);
        for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
          String key = entry.getKey();
          String value = entry.getValue();
          if (key == null || !key.matches("[A-Za-z0-9-]{1,64}") || value == null || value.length() > 4096
              || value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0 || value.indexOf('\u0000') >= 0
              || "cookie".equalsIgnoreCase(key) || "host".equalsIgnoreCase(key)
              || "proxy-authorization".equalsIgnoreCase(key)) throw new IOException("MEDIA_HEADER_DENIED");
        }
        int responseCode = 0;
        for (int redirects = 0; redirects <= 10; redirects++) {
          connection = (HttpURLConnection) url.openConnection();
          connection.setInstanceFollowRedirects(false);
          connection.setUseCaches(false);
          connection.setConnectTimeout(10_000);
          connection.setReadTimeout(15_000);
          connection.setRequestMethod("GET");
          for (Map.Entry<String, String> entry : requestHeaders.entrySet())
            connection.setRequestProperty(entry.getKey(), entry.getValue());
          connection.setRequestProperty("Accept-Encoding", "identity");
          if (dataSpec.length != C.LENGTH_UNSET && dataSpec.position > Long.MAX_VALUE - dataSpec.length)
            throw new IOException("MEDIA_RANGE_DENIED");
          if (dataSpec.position > 0 || dataSpec.length != C.LENGTH_UNSET) {
            long end = dataSpec.length == C.LENGTH_UNSET
                ? Long.MAX_VALUE : dataSpec.position + dataSpec.length - 1;
            connection.setRequestProperty("Range", "bytes=" + dataSpec.position + "-"
                + (dataSpec.length == C.LENGTH_UNSET ? "" : Long.toString(end)));
          }
          responseCode = connection.getResponseCode();
          if (responseCode != HttpURLConnection.HTTP_MOVED_PERM
              && responseCode != HttpURLConnection.HTTP_MOVED_TEMP
              && responseCode != HttpURLConnection.HTTP_SEE_OTHER
              && responseCode != 307 && responseCode != 308) break;
          String location = connection.getHeaderField("Location");
          if (redirects == 10 || location == null) throw new IOException("MEDIA_REDIRECT_LIMIT");
          URL next = new URL(url, location);
          PlayerOptions.validateSource(next.toString());
          boolean crossOrigin = !url.getHost().equalsIgnoreCase(next.getHost())
              || url.getPort() != next.getPort();
          if (crossOrigin) {
            Iterator<String> keys = requestHeaders.keySet().iterator();
            while (keys.hasNext()) if ("authorization".equals(keys.next().toLowerCase(Locale.US))) keys.remove();
          }
          if ("https".equals(next.getProtocol())) {
            connection.disconnect();
            connection = null;
            throw new RedirectToHttpsException(next.toString(), requestHeaders);
          }
          if (!"http".equals(next.getProtocol())) throw new IOException("MEDIA_REDIRECT_DENIED");
          connection.disconnect();
          connection = null;
          url = next;
        }
        uri = Uri.parse(url.toString());
        if (responseCode < 200 || responseCode > 299) {
          if (responseCode == 416) {
            String contentRange = connection.getHeaderField("Content-Range");
            if (contentRange != null && contentRange.equals("bytes */" + dataSpec.position)) {
              remaining = 0;
              opened = true;
              transferStarted(dataSpec);
              return 0;
            }
          }
          throw new HttpDataSource.InvalidResponseCodeException(responseCode, null, null,
              connection.getHeaderFields(), dataSpec, new byte[0]);
        }
        String encoding = connection.getHeaderField("Content-Encoding");
        if (encoding != null && !"identity".equalsIgnoreCase(encoding)) throw new IOException("MEDIA_ENCODING_DENIED");
        long length = C.LENGTH_UNSET;
        try {
          String declared = connection.getHeaderField("Content-Length");
          if (declared != null) length = Long.parseLong(declared);
        } catch (NumberFormatException ignored) {}
        if (length < 0) length = C.LENGTH_UNSET;
        long discard = responseCode == HttpURLConnection.HTTP_OK ? dataSpec.position : 0;
        if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
          String contentRange = connection.getHeaderField("Content-Range");
          if (contentRange == null || !contentRange.startsWith("bytes " + dataSpec.position + "-"))
            throw new IOException("MEDIA_RANGE_DENIED");
        }
        remaining = dataSpec.length != C.LENGTH_UNSET ? dataSpec.length
            : length != C.LENGTH_UNSET ? Math.max(0, length - discard) : C.LENGTH_UNSET;
        stream = connection.getInputStream();
        opened = true;
        transferStarted(dataSpec);
        byte[] scratch = new byte[4096];
        while (discard > 0) {
          if (Thread.currentThread().isInterrupted()) throw new IOException("MEDIA_CANCELLED");
          int skipped = stream.read(scratch, 0, (int) Math.min(discard, scratch.length));
          if (skipped < 0) throw new EOFException();
          discard -= skipped;
          bytesTransferred(skipped);
        }
        return remaining;
      } catch (RedirectToHttpsException redirect) {
        try { close(); } catch (IOException ignored) {}
        throw redirect;
      } catch (IOException exception) {
        try { close(); } catch (IOException ignored) {}
        throw exception;
      } catch (RuntimeException exception) {
        try { close(); } catch (IOException ignored) {}
        throw new IOException("MEDIA_REQUEST_DENIED");
      }
    }

    @Override public int read(byte[] buffer, int offset, int length) throws IOException {
      if (length == 0) return 0;
      if (remaining == 0) return C.RESULT_END_OF_INPUT;
      if (Thread.currentThread().isInterrupted()) throw new IOException("MEDIA_CANCELLED");
      int read = stream.read(buffer, offset, remaining == C.LENGTH_UNSET
          ? length : (int) Math.min(remaining, length));
      if (read < 0) {
        if (remaining != C.LENGTH_UNSET && remaining > 0) throw new EOFException();
        return C.RESULT_END_OF_INPUT;
      }
      if (remaining != C.LENGTH_UNSET) remaining -= read;
      bytesTransferred(read);
      return read;
    }

    @Nullable @Override public Uri getUri() { return uri; }

    @Override public Map<String, List<String>> getResponseHeaders() {
      return connection == null ? Collections.emptyMap() : connection.getHeaderFields();
    }

    @Override public void close() throws IOException {
      try {
        if (stream != null) stream.close();
      } finally {
        stream = null;
        uri = null;
        if (connection != null) {
          connection.disconnect();
          connection = null;
        }
        if (opened) {
          opened = false;
          transferEnded();
        }
      }
    }
  }
}

/*
 * Decides whether a failed native playback should be retried and how long to wait, allowing at
 * most three retries with delays of 1.2 s, 2.4 s and 4 s. A retry is only considered once the
 * source has opened, only for the listed IO error codes, and never when the cause chain holds an
 * SSL or certificate error. Each scheduled retry and each cancel raises a revision counter. A
 * caller can capture revision() when it schedules a retry and check current() when the delay
 * fires, so a later cancel() or reset() makes that retry stale.
 */
package shop.narutoonline.red.android.player;

import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.HttpDataSource;

import java.security.cert.CertificateException;

import javax.net.ssl.SSLException;

/** Retry limits: three climbing attempts, no SSL/trust retry. */
public final class NativeRetryPolicy {
    private int attempts; private int revision;
    /** Returns <= 0 when no retry should be scheduled. */
    public long nextDelay(int code, Throwable error, boolean opened) {
        if (!opened || attempts >= 3) return -1;
        // Media3 IO error codes eligible for a retry.
        boolean retryable = code == PlaybackException.ERROR_CODE_IO_UNSPECIFIED
                || code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                || code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
                || code == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS
                || code == PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE;
        if (!retryable) return -1;
        // A bad HTTP status (2004) is only retried when the cause chain shows 429 or 5xx.
        boolean worthRetry = code != PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS;
        int depth = 0;
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            // The walk stops after 16 links, so a cyclic or very deep cause chain cannot loop
            // forever.
            if (depth++ >= 16) break;
            if (cause instanceof SSLException || cause instanceof CertificateException) return -1;
            if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                HttpDataSource.InvalidResponseCodeException http = (HttpDataSource.InvalidResponseCodeException) cause;
                // Any other response code found in the chain ends with -1, even when the top-level
                // code is not a bad HTTP status.
                if (http.responseCode == 429 || (http.responseCode >= 500 && http.responseCode <= 599)) worthRetry = true;
                else return -1;
            }
        }
        if (!worthRetry) return -1;
        attempts++; revision++;
        // attempts was raised just above, so the first retry waits 1200 ms, the second 2400 ms and
        // the third 4000 ms; a fourth call returns -1 at the top.
        return attempts == 1 ? 1_200 : attempts == 2 ? 2_400 : 4_000;
    }
    public int revision() { return revision; }
    public boolean current(int value) { return value == revision; }
    public void cancel() { revision++; }
    /**
     * The revision is raised as well, so a retry already waiting fails current() after a reset.
     */
    public void reset() { attempts = 0; cancel(); }
}

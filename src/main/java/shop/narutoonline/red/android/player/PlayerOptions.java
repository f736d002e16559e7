/*
 * Validates a native playback request once, in the constructor, so a built PlayerOptions always
 * holds an http(s) source, the media3 engine and at most eight allowed headers. Header names are
 * stored lower-cased in an unmodifiable map. The static helpers validate or clamp playback speed,
 * aspect mode, video scale and vertical offset. surfaceSize turns a visible area, an aspect mode
 * and scale factors into the pixel size of the video surface. Each failed check throws
 * IllegalArgumentException with a Portuguese message.
 */
package shop.narutoonline.red.android.player;

import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Validated native playback request. */
public final class PlayerOptions {
    public static final String MEDIA3 = "media3";
    public final String source, engine;
    public final Map<String,String> headers;
    /**
     * football is stored only together with live (see the constructor), so a non-live request
     * never reports football.
     */
    public final boolean live, football;
    public final long positionMs;
    public final boolean loop;

    public PlayerOptions(String source, String engine, Map<String,String> headers,
                         boolean live, boolean football, long positionMs) {
        this(source, engine, headers, live, football, positionMs, false);
    }

    public PlayerOptions(String source, String engine, Map<String,String> headers,
                         boolean live, boolean football, long positionMs, boolean loop) {
        validateSource(source);
        if (!MEDIA3.equals(engine)) throw new IllegalArgumentException("Mecanismo inválido.");
        // A null map or more than eight entries is rejected before any entry is read.
        if (headers == null || headers.size() > 8) throw new IllegalArgumentException("Cabeçalhos inválidos.");
        LinkedHashMap<String,String> checked = new LinkedHashMap<>();
        for (Map.Entry<String,String> h : headers.entrySet()) {
            String name = h.getKey();
            String value = h.getValue();
            // CR, LF or NUL in a value would allow extra header lines to be injected, so they are
            // refused, along with values over 4096 characters.
            if (name == null || value == null || value.length() > 4096
                || value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0 || value.indexOf('\0') >= 0)
                throw new IllegalArgumentException("Cabeçalho inválido.");
            name = name.toLowerCase(Locale.US);
            // Names are compared after lower-casing, so "Referer" and "referer" in the same map
            // count as a duplicate and throw.
            if (!name.matches("authorization|user-agent|referer|origin|accept") || checked.containsKey(name))
                throw new IllegalArgumentException("Cabeçalho não permitido.");
            checked.put(name, value);
        }
        this.source = source;
        this.engine = engine;
        this.headers = Collections.unmodifiableMap(checked);
        this.live = live;
        this.football = live && football;
        // A negative start position is clamped to 0; for example -500 becomes 0.
        this.positionMs = Math.max(0, positionMs);
        this.loop = loop;
    }

    public static void validateSource(String value) {
        try {
            if (value == null || value.length() > 8192 || value.indexOf('\r') >= 0
                || value.indexOf('\n') >= 0 || value.indexOf('\\') >= 0)
                throw new IllegalArgumentException();
            URI uri = new URI(value);
            String scheme = uri.getScheme();
            // && binds tighter than ||, so the scheme test reads "neither http nor https". An
            // absent port reports -1 and passes, while an explicit port 0 or one above 65535
            // fails.
            if (!"http".equals(scheme) && !"https".equals(scheme) || uri.getHost() == null
                || uri.getRawUserInfo() != null || uri.getFragment() != null
                || uri.getPort() == 0 || uri.getPort() > 65535) throw new IllegalArgumentException();
        } catch (Exception e) {
            throw new IllegalArgumentException("Endereço de mídia inválido.");
        }
    }

    /**
     * Both ends are inclusive: 0.5 and 2.0 pass, 0.49 throws, and NaN is rejected before the range
     * test.
     */
    public static float speed(float value) {
        if (Float.isNaN(value) || Float.isInfinite(value)
            || value < 0.50f || value > 2.00f)
            throw new IllegalArgumentException("Velocidade inválida.");
        return value;
    }

    public static String aspect(String value) {
        if (!"contain".equals(value) && !"cover".equals(value)
            && !"fill".equals(value) && !"16:9".equals(value)
            && !"4:3".equals(value) && !"21:9".equals(value))
            throw new IllegalArgumentException("Proporção inválida.");
        return value;
    }

    /** Positive video scale multiplier, bounded to 0.7–1.5; nonfinite values collapse back to identity. */
    public static float clampVideoScale(float value) {
        if (Float.isNaN(value) || Float.isInfinite(value)) return 1f;
        return Math.max(0.7f, Math.min(1.5f, value));
    }

    /** Vertical nudge in density-independent pixels, bounded to ±80dp. */
    public static int clampVideoOffsetYDp(int value) {
        return Math.max(-80, Math.min(80, value));
    }

    /** Destination rectangle for the video surface. Fixed aspects use their own ratio, contain/cover use the
     *  fallback ratio (16:9 when it is not a finite positive number), and fill keeps the visible size. */
    public static int[] surfaceSize(int visibleW, int visibleH, float fallbackRatio, String aspect) {
        return surfaceSize(visibleW, visibleH, fallbackRatio, aspect, 1f, 1f);
    }

    public static int[] surfaceSize(int visibleW, int visibleH, float fallbackRatio, String aspect,
                                    float scaleX, float scaleY) {
        // Runs the aspect check first, so an unknown mode throws before any sizing.
        aspect(aspect);
        // A zero or negative visible size yields {0, 0}; every other result is at least 1 by 1.
        if (visibleW < 1 || visibleH < 1) return new int[] { 0, 0 };
        double ratio = "16:9".equals(aspect) ? 16d / 9d
                : "4:3".equals(aspect) ? 4d / 3d
                : "21:9".equals(aspect) ? 21d / 9d : fallbackRatio;
        // Only contain and cover can reach this check with a bad ratio, because the fixed modes
        // use constants.
        if (Double.isNaN(ratio) || Double.isInfinite(ratio) || ratio <= 0) ratio = 16d / 9d;
        int w = visibleW, h = visibleH;
        if (!"fill".equals(aspect)) {
            // Example: for a visible area of 1920x1080 with 4:3, 1.777 > 1.333, so wider is true.
            // Contain takes the else branch: w = round(1080 × 4/3) = 1440 and h stays 1080. Cover
            // takes the first branch: h = round(1920 / (4/3)) = 1440 and w stays 1920.
            boolean wider = (double) visibleW / visibleH > ratio;
            if ("cover".equals(aspect) ? wider : !wider) {
                h = (int) Math.max(1, Math.min(Integer.MAX_VALUE, Math.round((double) visibleW / ratio)));
            } else {
                w = (int) Math.max(1, Math.min(Integer.MAX_VALUE, Math.round((double) visibleH * ratio)));
            }
        }
        int[] out = new int[2];
        // Scales are clamped to 0.7–1.5 before use. For example, 1440 at scale 2.0 becomes 1440 ×
        // 1.5 = 2160.
        float sx = clampVideoScale(scaleX);
        float sy = clampVideoScale(scaleY);
        out[0] = Math.max(1, Math.min(Integer.MAX_VALUE, Math.round(w * sx)));
        out[1] = Math.max(1, Math.min(Integer.MAX_VALUE, Math.round(h * sy)));
        return out;
    }
}

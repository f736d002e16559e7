/*
 * Keeps the WebView text zoom on one of ten fixed percentages, from 100 to 200, and saves the
 * chosen level in private SharedPreferences. restore reads the saved level, falls back to 100 when
 * it is missing, unreadable or not a listed level, and applies it. choose accepts only a Number
 * that is exactly a listed level, applies it and then tries to save it.
 */
package shop.narutoonline.red.android.player;

import android.content.Context;
import android.webkit.WebView;

/** Persisted WebView text zoom, limited to a fixed set of levels. */
public final class TextZoomPreferences {
    private static final String KEY = "textZoomPercent";
    private static final String PREFS = "dalred.android.accessibility";
    private static final int[] LEVELS = new int[] { 100, 112, 125, 135, 145, 155, 165, 175, 185, 200 };

    private TextZoomPreferences() {}

    public static boolean allowed(int percent) {
        for (int allowed : LEVELS) if (allowed == percent) return true;
        return false;
    }

    public static int restore(Context context, WebView web) {
        int stored = 100;
        // Read failures are swallowed and the default of 100 is kept.
        try { stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY, 100); }
        catch (RuntimeException ignored) {}
        if (!allowed(stored)) stored = 100;
        web.getSettings().setTextZoom(stored);
        return stored;
    }

    /** Applies and stores a value only if it is one of the fixed levels. */
    public static int choose(Context context, WebView web, Object value) {
        if (!(value instanceof Number)) throw new IllegalArgumentException("Tamanho do texto inválido.");
        double raw = ((Number) value).doubleValue();
        // The cast drops any fraction, so 112.5 becomes 112, fails raw != percent and is rejected,
        // while 125.0 is accepted.
        int percent = (int) raw;
        if (raw != percent || !allowed(percent))
            throw new IllegalArgumentException("Tamanho do texto inválido.");
        web.getSettings().setTextZoom(percent);
        // The zoom is already applied on screen even if saving fails here; apply() writes in the
        // background.
        try { context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY, percent).apply(); }
        catch (RuntimeException ignored) {}
        return percent;
    }
}

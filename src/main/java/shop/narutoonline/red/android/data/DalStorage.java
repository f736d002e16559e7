/*
 * Persists the app's local state as JSON strings in one private SharedPreferences file. That state
 * covers the install identity, the session token and cached session, and the settings with the
 * parental PIN. It also holds per-account watch libraries, subtitle and video tweaks, and series
 * positions, plus saved logins encrypted with AES-GCM and time-limited TMDB caches. Identity comes
 * first: its installKey seeds both accountScopeKey (the storage key for a library) and the vault
 * key for saved accesses. Several sections are mirrored in in-memory caches that their save
 * methods update, so writes meant to stay consistent must go through this class rather than
 * straight to the preferences file.
 */
package shop.narutoonline.red.android.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaDrm;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Nearly every method is synchronized on the instance, and the private helpers are only reached
 * from those methods. The in-memory caches and the read-modify-write sequences on the settings
 * JSON therefore never interleave within one instance; separate instances share the file but not
 * the caches.
 */
public final class DalStorage {
    private static final String PREFS_NAME = "dalred_native_v1";
    private static final String KEY_INSTALL = "install_v1";
    private static final String KEY_SESSION_TOKEN = "session_token_v1";
    private static final String KEY_SESSION_CACHE = "session_info_v1";
    private static final String KEY_SETTINGS = "settings_v1";
    private static final String KEY_PARENTAL_UNLOCKED_UNTIL = "parental_unlocked_until_v1";
    private static final String KEY_SAVED_ACCESSES = "saved_accesses_v1";
    private static final String KEY_HERO_CACHE = "tmdb_hero_cache_v1";
    private static final String KEY_TMDB_META_CACHE = "tmdb_meta_cache_v1";
    private static final String KEY_SERIES_SEL = "series_selection_v1";
    private static final String KEY_SUB_PREFS = "subtitle_style_v1";
    private static final String KEY_VIDEO_TRANSFORM = "dal_video_transform_v1";
    /**
     * Lockout applied after the fifth consecutive wrong PIN in verifyAndUnlockPin.
     */
    private static final long PIN_LOCKOUT_MS = 60_000L;
    /**
     * How long a correct PIN keeps parental content unlocked, measured from the moment of
     * unlocking.
     */
    private static final long UNLOCK_DURATION_MS = 10 * 60_000L;
    /**
     * Default and stored iteration count for pbkdf2Hex; verifyAndUnlockPin reads the count saved
     * with the hash, so raising this only affects PINs hashed afterwards.
     */
    private static final int PBKDF2_ITERATIONS = 20_000;

    private final Context appContext;
    private final SharedPreferences prefs;
    private final SecureRandom random = new SecureRandom();
    /**
     * One parsed library map per preference key (the keys produced by accountScopeKey), filled
     * lazily by libraryCache and replaced wholesale by saveLibrary.
     */
    private final Map<String, Map<String, DalModels.LibraryEntry>> cachedLibraries = new HashMap<>();
    /**
     * Held in memory only; the stored copy is removed in the constructor, so a new instance always
     * starts locked even if an earlier unlock window had time left.
     */
    private long unlockedUntilMs;
    private boolean legacyCustomPin;

    public DalStorage(Context context) {
        appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Runs before anything else reads settings, so the default preferences and the default PIN
        // hash already exist by the time verifyAndUnlockPin or isDefaultPin look for them.
        ensureSettingsInitialized();
        unlockedUntilMs = 0L;
        // Discards any unlock deadline persisted by unlockParentalTemporary, which keeps the
        // parental lock from surviving a process restart.
        if (prefs.contains(KEY_PARENTAL_UNLOCKED_UNTIL)) prefs.edit().remove(KEY_PARENTAL_UNLOCKED_UNTIL).apply();
    }

    public Context appContext() { return appContext; }

    /**
     * Returns the stored identity when it parses and passes the shape check. Otherwise it builds a
     * new one, deterministic from a device seed when possible and random when not, and saves it so
     * later calls read the same values back.
     */
    public synchronized DalModels.InstallIdentity identity() {
        String raw = prefs.getString(KEY_INSTALL, "");
        if (raw != null && !raw.isEmpty()) {
            try {
                JSONObject object = new JSONObject(raw);
                String deviceId = object.optString("deviceId", "");
                String installKey = object.optString("installKey", "");
                String deviceKey = object.optString("deviceKey", "");
                String mac = object.optString("mac", "");
                // The lengths are hex character counts: 32, 64 and 12 characters are 16, 32 and 6
                // bytes, matching what both builders produce, so a truncated or hand-edited record
                // fails here and is regenerated.
                if (deviceId.length() == 32 && installKey.length() == 64 && deviceKey.length() == 12 && !mac.isEmpty()) {
                    DalModels.InstallIdentity identity = new DalModels.InstallIdentity();
                    identity.deviceId = deviceId;
                    identity.installKey = installKey;
                    identity.deviceKey = deviceKey;
                    identity.mac = mac;
                    identity.macSource = object.optString("macSource", "app");
                    String saved = object.optString("platform", "android");
                    // A stored platform of "browser" or an empty value is normalized to "android";
                    // any other saved value is kept as it is.
                    identity.platform = "browser".equals(saved) || saved.isEmpty() ? "android" : saved;
                    return identity;
                }
            } catch (Exception ignored) { }
        }
        // Derive the identity from a stable device seed; fall back to a fully
        // random identity when no seed is available.
        String seed = resolveStableDeviceSeed();
        // With the same seed this yields the same identity, so clearing app data on the same
        // device reproduces the installKey and keeps previously derived account keys stable.
        DalModels.InstallIdentity identity = buildDeterministicIdentity(seed);
        // A null result means the seed was empty or hashing failed; the random identity that
        // follows is new for each call that reaches it.
        if (identity == null) {
            identity = new DalModels.InstallIdentity();
            identity.deviceId = randomHex(16, false);
            identity.installKey = randomHex(32, false);
            identity.deviceKey = randomHex(6, true);
            identity.mac = generateAppMac();
            identity.macSource = "app";
            identity.platform = "android";
        }
        // Saving here is what makes a random identity stick; without it each call would produce
        // new keys and the saved-access vault could never be decrypted again.
        saveIdentity(identity);
        return identity;
    }

    /**
     * Returns a non-empty seed from ANDROID_ID or the Widevine device ID, or an empty string when
     * neither is usable, which tells buildDeterministicIdentity to give up.
     */
    private String resolveStableDeviceSeed() {
        // Primary source: ANDROID_ID, ignoring empty or all-zero values.
        try {
            String androidId = Settings.Secure.getString(
                    appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            // The value is trimmed and lower-cased so equivalent spellings give the same seed; a
            // string made only of zeros is rejected as carrying no device information.
            if (androidId != null) {
                String trimmed = androidId.trim().toLowerCase(Locale.US);
                if (!trimmed.isEmpty() && !"".equals(trimmed) && !trimmed.matches("^0+$")) {
                    return "" + trimmed;
                }
            }
        } catch (Throwable ignored) { }
        // Fallback: the Widevine MediaDrm deviceUniqueId.
        MediaDrm drm = null;
        // Each failure in this fallback, from missing DRM support to the property not existing, is
        // swallowed and leads to the empty return below.
        try {
            UUID widevine = new UUID(
                    0xedef8ba979d64aceL, 0xa3c827dcd51d21edL);
            drm = new MediaDrm(widevine);
            byte[] id = drm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
            if (id != null && id.length > 0) {
                return "" + bytesToHex(id, false);
            }
        } catch (Throwable ignored) {
        } finally {
            // Released in finally so the MediaDrm session is closed whether an ID was read or an
            // exception was thrown.
            try { if (drm != null) drm.release(); } catch (Throwable ignored) { }
        }
        return "";
    }

    /**
     * Each field hashes the seed under its own distinct prefix, so the outputs are independent of
     * one another and revealing one (such as deviceId) does not expose installKey.
     */
    private static DalModels.InstallIdentity buildDeterministicIdentity(String seed) {
        if (seed == null || seed.isEmpty()) return null;
        try {
            byte[] dev = sha256("dalred:v1:dev:" + seed);
            byte[] k0 = sha256("dalred:v1:inst0:" + seed);
            byte[] k1 = sha256("dalred:v1:inst1:" + seed);
            byte[] dk = sha256("dalred:v1:key:" + seed);
            byte[] mac = sha256("dalred:v1:mac:" + seed);
            DalModels.InstallIdentity identity = new DalModels.InstallIdentity();
            // Keeps the first 16 of the 32 digest bytes, giving the 32-character hex deviceId that
            // identity() later validates.
            identity.deviceId = bytesToHex(Arrays.copyOfRange(dev, 0, 16), false);
            // The 32-byte installKey is the first half of two separate digests joined together:
            // bytes 0–15 come from the inst0 hash and bytes 16–31 from the inst1 hash.
            byte[] installKey = new byte[32];
            System.arraycopy(k0, 0, installKey, 0, 16);
            System.arraycopy(k1, 0, installKey, 16, 16);
            identity.installKey = bytesToHex(installKey, false);
            identity.deviceKey = bytesToHex(Arrays.copyOfRange(dk, 0, 6), true);
            byte[] macBytes = Arrays.copyOfRange(mac, 0, 6);
            // Clears bit 0 (multicast) and sets bit 1 (locally administered) of the first octet;
            // for example 0x4D & 0xFE = 0x4C, then | 0x02 = 0x4E.
            macBytes[0] = (byte) ((macBytes[0] & 0xFE) | 0x02);
            identity.mac = String.format(Locale.US,
                    "",
                    macBytes[0] & 0xFF, macBytes[1] & 0xFF, macBytes[2] & 0xFF,
                    macBytes[3] & 0xFF, macBytes[4] & 0xFF, macBytes[5] & 0xFF);
            identity.macSource = "app";
            identity.platform = "android";
            return identity;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static byte[] sha256(String input) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(input.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Each byte is split into its high and low nibble, and each nibble (0–15) indexes one
     * character of the alphabet, so the output is always twice the input length.
     */
    private static String bytesToHex(byte[] bytes, boolean upper) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        String alphabet = upper ? "" : "";
        for (byte b : bytes) {
            int n = b & 0xFF;
            sb.append(alphabet.charAt(n >>> 4));
            sb.append(alphabet.charAt(n & 0x0F));
        }
        return sb.toString();
    }

    /**
     * Writes asynchronously through apply(); a JSON error is swallowed, which leaves the previous
     * stored identity in place.
     */
    public synchronized void saveIdentity(DalModels.InstallIdentity identity) {
        try {
            JSONObject object = new JSONObject();
            object.put("deviceId", identity.deviceId);
            object.put("installKey", identity.installKey);
            object.put("deviceKey", identity.deviceKey);
            object.put("mac", identity.mac);
            object.put("macSource", identity.macSource);
            object.put("platform", identity.platform);
            prefs.edit().putString(KEY_INSTALL, object.toString()).apply();
        } catch (Exception ignored) { }
    }

    public synchronized String token() { return prefs.getString(KEY_SESSION_TOKEN, ""); }
    public synchronized void saveToken(String token) {
        // A null or empty token deletes the entry, so token() then falls back to its empty default
        // instead of returning a stored blank.
        if (token == null || token.isEmpty()) prefs.edit().remove(KEY_SESSION_TOKEN).apply();
        else prefs.edit().putString(KEY_SESSION_TOKEN, token).apply();
    }

    /**
     * Rebuilds the session stored by saveCachedSession. It returns null when nothing is stored,
     * when parsing fails, or when the result could not connect anywhere.
     */
    public synchronized DalModels.SessionInfo cachedSession() {
        String raw = prefs.getString(KEY_SESSION_CACHE, "");
        if (raw == null || raw.isEmpty()) return null;
        try {
            JSONObject object = new JSONObject(raw);
            DalModels.SessionInfo session = new DalModels.SessionInfo();
            // A cached record without its own token borrows the separately stored session token.
            session.token = object.optString("token", token());
            session.provider = object.optString("provider", "");
            session.providerId = object.optString("providerId", "");
            session.revision = object.optInt("revision", 1);
            session.routingRevision = object.optInt("routingRevision", 1);
            // expiresAt stays unset unless a positive number is stored, which matches
            // saveCachedSession omitting it when null.
            if (!object.isNull("expiresAt") && object.optLong("expiresAt", 0L) > 0L) session.expiresAt = object.optLong("expiresAt");
            session.demo = object.optBoolean("demo", false);
            session.tmdbAvailable = object.optBoolean("tmdbAvailable", true);
            session.verifiedAtMs = object.optLong("verifiedAtMs", 0L);
            JSONObject sourceObject = object.optJSONObject("source");
            if (sourceObject != null) {
                DalModels.SourceConfig source = new DalModels.SourceConfig();
                // Missing source fields inherit from the session level (provider id, name,
                // revision, demo flag), so older records with a sparse source still load.
                source.id = sourceObject.optString("", session.providerId);
                source.name = sourceObject.optString("name", session.provider);
                source.url = sourceObject.optString("url", "");
                source.revision = sourceObject.optInt("revision", session.revision);
                source.demo = sourceObject.optBoolean("demo", session.demo);
                source.username = sourceObject.optString("username", "");
                source.password = sourceObject.optString("password", "");
                source.mode = sourceObject.optString("mode", "panel");
                source.m3uUrl = sourceObject.optString("", "");
                source.partnerCode = sourceObject.optString("partnerCode", "");
                source.playlistName = sourceObject.optString("playlistName", "");
                session.source = source;
            }
            // A session counts as usable only with a non-empty token, a source, and at least one
            // of url or m3uUrl; any other combination returns null, as if nothing were cached.
            return session.token == null || session.token.isEmpty() || session.source == null ||
                    (session.source.url.isEmpty() && session.source.m3uUrl.isEmpty()) ? null : session;
        } catch (Exception ignored) { return null; }
    }

    public synchronized void saveCachedSession(DalModels.SessionInfo session) {
        // Passing null is how callers clear the cached session.
        if (session == null) { prefs.edit().remove(KEY_SESSION_CACHE).apply(); return; }
        try {
            JSONObject object = new JSONObject();
            object.put("token", session.token);
            object.put("provider", session.provider);
            object.put("providerId", session.providerId);
            object.put("revision", session.revision);
            object.put("routingRevision", session.routingRevision);
            // Omitted when null rather than written as JSON null, so the reader's positive-value
            // check sees it as absent.
            if (session.expiresAt != null) object.put("expiresAt", session.expiresAt.longValue());
            object.put("demo", session.demo);
            object.put("tmdbAvailable", session.tmdbAvailable);
            object.put("verifiedAtMs", session.verifiedAtMs);
            if (session.source != null) {
                JSONObject source = new JSONObject();
                source.put("", session.source.id);
                source.put("name", session.source.name);
                source.put("url", session.source.url);
                source.put("revision", session.source.revision);
                source.put("demo", session.source.demo);
                source.put("username", session.source.username);
                source.put("password", session.source.password);
                source.put("mode", session.source.mode);
                source.put("", session.source.m3uUrl);
                source.put("partnerCode", session.source.partnerCode);
                source.put("playlistName", session.source.playlistName);
                object.put("source", source);
            }
            prefs.edit().putString(KEY_SESSION_CACHE, object.toString()).apply();
        } catch (Exception ignored) { }
    }

    private DalModels.Preferences cachedPrefs;

    /**
     * Returns a freshly parsed settings tree on each call, so callers can edit it and write it
     * back whole. Missing or unparseable data is replaced on disk with defaults, including a hash
     * of the PIN "0000".
     */
    private synchronized JSONObject ensureSettingsInitialized() {
        String raw = prefs.getString(KEY_SETTINGS, "");
        if (raw != null && !raw.isEmpty()) {
            // Parsing a new object on every call means edits made by one caller are invisible to
            // others until written back to prefs.
            try { return new JSONObject(raw); } catch (Exception ignored) { }
        }
        try {
            JSONObject root = new JSONObject();
            root.put("version", 1);
            root.put("initialized", true);
            JSONObject preferences = new JSONObject();
            preferences.put("engine", "auto");
            preferences.put("format", "auto");
            preferences.put("aspect", "contain");
            preferences.put("language", "");
            preferences.put("timezone", "device");
            preferences.put("clock24", true);
            preferences.put("epgOffset", 0);
            preferences.put("", true);
            preferences.put("footballMode", false);
            preferences.put("parentalEnabled", true);
            preferences.put("playerBrightness", 100);
            preferences.put("preferredAudioLang", "");
            preferences.put("preferredTextLang", "");
            preferences.put("hiddenCategories", new JSONArray());
            preferences.put("blockedCategories", new JSONArray());
            root.put("preferences", preferences);
            // The default PIN gets its own random salt on this install and is flagged as default
            // so isDefaultPin reports true until changePin stores another value.
            root.put("pin", buildPinObject("0000", true));
            root.put("failedAttempts", 0);
            root.put("lockedUntil", 0L);
            prefs.edit().putString(KEY_SETTINGS, root.toString()).apply();
            return root;
        } catch (Exception ignored) { return new JSONObject(); }
    }

    /**
     * Parses settings once into cachedPrefs and afterwards hands out copies, so a caller mutating
     * the result cannot change the cache without going through savePreferences.
     */
    public synchronized DalModels.Preferences loadPreferences() {
        if (cachedPrefs != null) return cachedPrefs.copy();
        JSONObject root = ensureSettingsInitialized();
        JSONObject object = root.optJSONObject("preferences");
        // A settings tree without a preferences object yields the model's own defaults, which are
        // cached as well.
        if (object == null) { cachedPrefs = new DalModels.Preferences(); return cachedPrefs.copy(); }
        DalModels.Preferences preferences = new DalModels.Preferences();
        preferences.engine = object.optString("engine", "auto");
        preferences.format = object.optString("format", "auto");
        preferences.aspect = normalizeAspect(object.optString("aspect", "contain"));
        preferences.language = object.optString("language", "");
        preferences.timezone = object.optString("timezone", "device");
        preferences.clock24 = object.optBoolean("clock24", true);
        // Clamped to −12..12; for example a stored 15 loads as 12 and −20 as −12.
        preferences.epgOffset = Math.max(-12, Math.min(12, object.optInt("epgOffset", 0)));
        preferences.tmdb = object.optBoolean("", true);
        preferences.tmdbBackdrop = object.optBoolean("tmdbBackdrop", true);
        preferences.autoNextEpisode = object.optBoolean("autoNextEpisode", true);
        preferences.footballMode = object.optBoolean("footballMode", false);
        preferences.parentalEnabled = object.optBoolean("parentalEnabled", true);
        // Brightness is kept in 10..100: a stored 150 reads back as 100 and 5 as 10.
        preferences.playerBrightness = clampBrightness(object.optInt("playerBrightness", 100));
        preferences.preferredAudioLang = object.optString("preferredAudioLang", "");
        preferences.preferredTextLang = object.optString("preferredTextLang", "");
        // Sets are filled by readStringSet, which skips empty strings, drops duplicates and stops
        // accepting values at 1000 entries.
        readStringSet(object.optJSONArray("hiddenCategories"), preferences.hiddenCategories);
        readStringSet(object.optJSONArray("blockedCategories"), preferences.blockedCategories);
        cachedPrefs = preferences;
        return cachedPrefs.copy();
    }

    /**
     * Returns the nearest value in 10..100, for example 0 → 10 and 250 → 100.
     */
    public static int clampBrightness(int value) {
        return Math.max(10, Math.min(100, value));
    }

    /**
     * Only the five listed modes pass through; null or any other string becomes "contain".
     */
    public static String normalizeAspect(String aspect) {
        if ("cover".equals(aspect) || "fill".equals(aspect) || "16:9".equals(aspect)
                || "4:3".equals(aspect) || "21:9".equals(aspect)) return aspect;
        return "contain";
    }

    /**
     * Normalizes aspect and brightness on the caller's object itself, caches a copy, then rewrites
     * only the preferences branch of the settings tree.
     */
    public synchronized void savePreferences(DalModels.Preferences preferences) {
        if (preferences != null) {
            preferences.aspect = normalizeAspect(preferences.aspect);
            preferences.playerBrightness = clampBrightness(preferences.playerBrightness);
            cachedPrefs = preferences.copy();
        }
        // Reloads the full settings tree first, so the PIN hash, failed-attempt counter and
        // lockout written by the PIN methods are preserved when preferences are replaced.
        JSONObject root = ensureSettingsInitialized();
        try {
            JSONObject object = new JSONObject();
            object.put("engine", preferences.engine);
            object.put("format", preferences.format);
            object.put("aspect", normalizeAspect(preferences.aspect));
            object.put("language", preferences.language);
            object.put("timezone", preferences.timezone);
            object.put("clock24", preferences.clock24);
            object.put("epgOffset", Math.max(-12, Math.min(12, preferences.epgOffset)));
            object.put("", preferences.tmdb);
            object.put("tmdbBackdrop", preferences.tmdbBackdrop);
            object.put("autoNextEpisode", preferences.autoNextEpisode);
            object.put("footballMode", preferences.footballMode);
            object.put("parentalEnabled", preferences.parentalEnabled);
            object.put("playerBrightness", clampBrightness(preferences.playerBrightness));
            object.put("preferredAudioLang", preferences.preferredAudioLang != null ? preferences.preferredAudioLang : "");
            object.put("preferredTextLang", preferences.preferredTextLang != null ? preferences.preferredTextLang : "");
            // The category sets are written in full each time; whatever the caller removed from
            // them disappears from storage.
            object.put("hiddenCategories", new JSONArray(preferences.hiddenCategories));
            object.put("blockedCategories", new JSONArray(preferences.blockedCategories));
            root.put("preferences", object);
            prefs.edit().putString(KEY_SETTINGS, root.toString()).apply();
        } catch (Exception ignored) { }
    }

    /**
     * Returns identity values (scale 1, offset 0) when nothing is stored or parsing fails;
     * otherwise each value is clamped the same way as in saveVideoTransform.
     */
    public synchronized DalModels.VideoTransform loadVideoTransform() {
        DalModels.VideoTransform out = new DalModels.VideoTransform();
        String raw = prefs.getString(KEY_VIDEO_TRANSFORM, "");
        if (raw == null || raw.trim().isEmpty()) return out;
        try {
            JSONObject obj = new JSONObject(raw);
            float sx = (float) obj.optDouble("scaleX", 1d);
            float sy = (float) obj.optDouble("scaleY", 1d);
            int off = obj.optInt("offsetYDp", 0);
            // NaN or infinite scales fall back to 1; finite ones are held in 0.7..1.5, so 2.0
            // becomes 1.5 and 0.5 becomes 0.7.
            out.scaleX = Float.isNaN(sx) || Float.isInfinite(sx) ? 1f : Math.max(0.7f, Math.min(1.5f, sx));
            out.scaleY = Float.isNaN(sy) || Float.isInfinite(sy) ? 1f : Math.max(0.7f, Math.min(1.5f, sy));
            // The vertical offset is bounded to ±80, for example −120 becomes −80.
            out.offsetYDp = Math.max(-80, Math.min(80, off));
        } catch (Exception ignored) { }
        return out;
    }

    public synchronized void saveVideoTransform(float scaleX, float scaleY, int offsetYDp) {
        // Sanitized before writing, so stored values already satisfy the limits that
        // loadVideoTransform applies again on read.
        float sx = Float.isNaN(scaleX) || Float.isInfinite(scaleX) ? 1f : Math.max(0.7f, Math.min(1.5f, scaleX));
        float sy = Float.isNaN(scaleY) || Float.isInfinite(scaleY) ? 1f : Math.max(0.7f, Math.min(1.5f, scaleY));
        int off = Math.max(-80, Math.min(80, offsetYDp));
        JSONObject obj = new JSONObject();
        try {
            obj.put("scaleX", sx);
            obj.put("scaleY", sy);
            obj.put("offsetYDp", off);
        } catch (Exception ignored) { }
        // The whole record is rewritten each time; if a put failed above, the partially filled
        // object is still stored and the reader's defaults cover the missing fields.
        prefs.edit().putString(KEY_VIDEO_TRANSFORM, obj.toString()).apply();
    }

    /**
     * Expiry is detected lazily here: the first call after the deadline resets the state and
     * removes any stored deadline.
     */
    public synchronized boolean isUnlocked() {
        long now = System.currentTimeMillis();
        if (unlockedUntilMs > now) return true;
        if (unlockedUntilMs > 0L) {
            unlockedUntilMs = 0L;
            prefs.edit().remove(KEY_PARENTAL_UNLOCKED_UNTIL).apply();
        }
        return false;
    }

    /**
     * Gives callers the deadline only while it is still in the future, and 0 otherwise.
     */
    public synchronized long unlockedUntil() { return isUnlocked() ? unlockedUntilMs : 0L; }

    public synchronized boolean isDefaultPin() {
        JSONObject pin = ensureSettingsInitialized().optJSONObject("pin");
        // A missing PIN object is treated as default, so a settings tree without a PIN still
        // reports the default state.
        return pin == null || pin.optBoolean("defaultPin", true);
    }

    /**
     * Relocks at once, whatever time remained on the unlock window.
     */
    public synchronized void lockParental() {
        unlockedUntilMs = 0L;
        prefs.edit().remove(KEY_PARENTAL_UNLOCKED_UNTIL).apply();
    }

    public synchronized void unlockParentalTemporary() {
        // Each call restarts the full ten-minute window from now rather than extending the
        // previous one.
        unlockedUntilMs = System.currentTimeMillis() + UNLOCK_DURATION_MS;
        prefs.edit().putLong(KEY_PARENTAL_UNLOCKED_UNTIL, unlockedUntilMs).apply();
    }

    /**
     * Returns true and unlocks when the PIN matches, and returns false and counts the failure
     * otherwise. It throws for a badly formed PIN or while a lockout is active; neither of those
     * throws changes the counter.
     */
    public synchronized boolean verifyAndUnlockPin(String pin) throws DalModels.DalException {
        // Exactly four ASCII digits are accepted; anything else, null included, is rejected before
        // any hashing or counting.
        if (pin == null || !pin.matches("[0-9]{4}")) throw new DalModels.DalException(400, "INVALID_PIN", "Digite um PIN de 4 números.");
        JSONObject root = ensureSettingsInitialized();
        long lockedUntil = root.optLong("lockedUntil", 0L);
        long now = System.currentTimeMillis();
        if (lockedUntil > now) {
            // Remaining time is rounded up to whole seconds with a minimum of 1; for example 1500
            // ms left gives (1500 + 999) / 1000 = 2 seconds.
            long seconds = Math.max(1L, (lockedUntil - now + 999L) / 1000L);
            throw new DalModels.DalException(429, "PIN_LOCKED", "Muitas tentativas. Aguarde " + seconds + "");
        }
        JSONObject pinObject = root.optJSONObject("pin");
        // When the PIN object or its salt and hash are missing, expected is empty and
        // constantTimeEquals returns false, so every attempt fails and is counted.
        String salt = pinObject != null ? pinObject.optString("salt", "") : "";
        int iterations = pinObject != null ? pinObject.optInt("iterations", PBKDF2_ITERATIONS) : PBKDF2_ITERATIONS;
        String expected = pinObject != null ? pinObject.optString("hash", "") : "";
        String actual = pbkdf2Hex(pin, salt, iterations);
        // Compares the full hex strings without stopping at the first differing character.
        boolean ok = constantTimeEquals(expected, actual);
        try {
            if (ok) {
                root.put("failedAttempts", 0);
                root.put("lockedUntil", 0L);
                prefs.edit().putString(KEY_SETTINGS, root.toString()).apply();
                // Runs after the counters are reset and saved, so a successful attempt both clears
                // the lockout state and starts the ten-minute unlock.
                unlockParentalTemporary();
                return true;
            }
            int attempts = root.optInt("failedAttempts", 0) + 1;
            // On the fifth failure the counter resets to 0 and a 60-second lockout starts; for
            // example four earlier failures plus this one gives attempts = 5, so lockedUntil = now
            // + 60000.
            if (attempts >= 5) {
                root.put("failedAttempts", 0);
                root.put("lockedUntil", now + PIN_LOCKOUT_MS);
            } else root.put("failedAttempts", attempts);
            prefs.edit().putString(KEY_SETTINGS, root.toString()).apply();
        } catch (Exception ignored) { }
        return false;
    }

    /**
     * Verifying the old PIN through verifyAndUnlockPin means a wrong old PIN counts toward the
     * lockout, and a correct one already unlocks before the new PIN is checked.
     */
    public synchronized void changePin(String oldPin, String newPin) throws DalModels.DalException {
        // A false result becomes a 403; lockouts and badly formed old PINs keep their own
        // exceptions from verifyAndUnlockPin.
        if (!verifyAndUnlockPin(oldPin)) throw new DalModels.DalException(403, "INVALID_PIN", "PIN atual incorreto.");
        if (newPin == null || !newPin.matches("[0-9]{4}")) throw new DalModels.DalException(400, "INVALID_NEW_PIN", "O novo PIN deve ter 4 números.");
        // Reloaded after verification so the counters just reset by verifyAndUnlockPin are what
        // gets rewritten.
        JSONObject root = ensureSettingsInitialized();
        try {
            // A fresh salt is generated for the new PIN, and choosing "0000" again keeps the
            // default flag set.
            root.put("pin", buildPinObject(newPin, "0000".equals(newPin)));
            root.put("failedAttempts", 0);
            root.put("lockedUntil", 0L);
            prefs.edit().putString(KEY_SETTINGS, root.toString()).apply();
            unlockParentalTemporary();
        } catch (Exception e) { throw new DalModels.DalException(500, "PIN_SAVE_FAILED", "Não foi possível salvar o PIN."); }
    }

    /**
     * Produces the preference key for one account's library as an HMAC-SHA256 keyed by this
     * install's installKey. The same provider and user therefore map to the same key on this
     * install, while the key itself does not reveal the username.
     */
    public synchronized String accountScopeKey(String providerId, String username) {
        DalModels.InstallIdentity identity = identity();
        try {
            // Encoding the fields as a JSON array keeps boundaries distinct: provider "a" with
            // user "bc" and provider "ab" with user "c" serialize differently, where plain
            // concatenation would not.
            JSONArray fields = new JSONArray();
            fields.put("DAL RED local state v1");
            fields.put(providerId == null ? "" : providerId);
            fields.put(username == null ? "" : username);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(identity.installKey.getBytes("UTF-8"), "HmacSHA256"));
            return "" + toHex(mac.doFinal(fields.toString().getBytes("UTF-8")), false);
        } catch (Exception e) { return "lib_v1_" + (providerId == null ? "default" : providerId); }
    }

    /**
     * Returns the live cached map for a key, parsing it from prefs on first use; only methods of
     * this class may hold it, and outside callers get copies through loadLibrary.
     */
    private synchronized Map<String, DalModels.LibraryEntry> libraryCache(String key) {
        Map<String, DalModels.LibraryEntry> cached = cachedLibraries.get(key);
        if (cached != null) return cached;
        Map<String, DalModels.LibraryEntry> map = new LinkedHashMap<>();
        String raw = prefs.getString(key, "");
        if (raw != null && !raw.isEmpty()) {
            try {
                JSONArray items = new JSONObject(raw).optJSONArray("items");
                if (items != null) for (int i = 0; i < items.length(); i++) {
                    JSONObject object = items.optJSONObject(i);
                    if (object == null) continue;
                    DalModels.LibraryEntry entry = new DalModels.LibraryEntry();
                    entry.providerId = object.optString("providerId", "");
                    entry.kind = object.optString("kind", "");
                    entry.id = object.optString("", "");
                    entry.seriesId = object.optString("seriesId", "");
                    entry.categoryId = object.optString("categoryId", "");
                    entry.protectedItem = object.optBoolean("protectedItem", false);
                    entry.favorite = object.optBoolean("favorite", false);
                    // Position and duration are held to 0..86400, so a corrupt 100000 is read as
                    // 86400.
                    entry.position = Math.max(0, Math.min(86400, object.optDouble("position", 0)));
                    entry.duration = Math.max(0, Math.min(86400, object.optDouble("duration", 0)));
                    entry.watchedAt = object.optLong("watchedAt", 0L);
                    // Entries are keyed as kind:id, the same form isFavorite expects for itemKey;
                    // entries missing either part are skipped, and a repeated key keeps the later
                    // entry.
                    if (!entry.kind.isEmpty() && !entry.id.isEmpty()) map.put(entry.kind + ":" + entry.id, entry);
                }
            } catch (Exception ignored) { }
        }
        cachedLibraries.put(key, map);
        return map;
    }

    public synchronized boolean isFavorite(String key, String itemKey) {
        DalModels.LibraryEntry entry = libraryCache(key).get(itemKey);
        return entry != null && entry.favorite;
    }

    /**
     * A new map is returned, but it holds the same entry objects as the cache, so changing a
     * returned entry also changes what isFavorite sees until saveLibrary replaces the cache.
     */
    public synchronized Map<String, DalModels.LibraryEntry> loadLibrary(String key) {
        return new LinkedHashMap<>(libraryCache(key));
    }

    /**
     * Sorts entries by most recently watched, drops ones that carry nothing, and then updates both
     * the cache and storage from the result.
     */
    public synchronized void saveLibrary(String key, Map<String, DalModels.LibraryEntry> library) {
        try {
            List<DalModels.LibraryEntry> entries = new ArrayList<>(library.values());
            Collections.sort(entries, new Comparator<DalModels.LibraryEntry>() {
                @Override public int compare(DalModels.LibraryEntry left, DalModels.LibraryEntry right) {
                    // Arguments are swapped so larger watchedAt values sort first, putting the
                    // newest activity at the front.
                    return Long.compare(right.watchedAt, left.watchedAt);
                }
            });
            Map<String, DalModels.LibraryEntry> cleaned = new LinkedHashMap<>();
            JSONArray array = new JSONArray();
            int written = 0;
            for (DalModels.LibraryEntry entry : entries) {
                // An entry that is not a favorite, was never watched and has no position carries
                // no information and is dropped from both cache and storage.
                if (!entry.favorite && entry.watchedAt <= 0 && entry.position <= 0) continue;
                String itemKey = (entry.kind != null ? entry.kind : "") + ":" + (entry.id != null ? entry.id : "");
                // Entries whose kind and id are both missing produce ":" and are left out of the
                // cache, though they can still be written to storage below.
                if (!":".equals(itemKey)) cleaned.put(itemKey, entry);
                // At most 500 entries are stored, the most recently watched ones; older entries
                // stay in this instance's cache but are gone after the next reload from prefs.
                if (written < 500) {
                    JSONObject object = new JSONObject();
                    object.put("providerId", entry.providerId);
                    object.put("kind", entry.kind);
                    object.put("", entry.id);
                    object.put("seriesId", entry.seriesId);
                    object.put("categoryId", entry.categoryId != null ? entry.categoryId : "");
                    object.put("protectedItem", entry.protectedItem);
                    object.put("favorite", entry.favorite);
                    object.put("position", Math.max(0, Math.min(86400, entry.position)));
                    object.put("duration", Math.max(0, Math.min(86400, entry.duration)));
                    object.put("watchedAt", entry.watchedAt);
                    array.put(object);
                    written++;
                }
            }
            cachedLibraries.put(key, cleaned);
            JSONObject root = new JSONObject();
            root.put("version", 1);
            root.put("items", array);
            prefs.edit().putString(key, root.toString()).apply();
        } catch (Exception e) { cachedLibraries.put(key, new LinkedHashMap<>(library)); }
    }

    /**
     * Removes every non-favorite entry and resets the progress of favorites to zero; favorites
     * survive saveLibrary's filter because their favorite flag is still set.
     */
    public synchronized void clearHistory(String key) {
        Map<String, DalModels.LibraryEntry> library = loadLibrary(key);
        Iterator<Map.Entry<String, DalModels.LibraryEntry>> iterator = library.entrySet().iterator();
        while (iterator.hasNext()) {
            DalModels.LibraryEntry entry = iterator.next().getValue();
            if (!entry.favorite) { iterator.remove(); continue; }
            entry.position = 0d; entry.duration = 0d; entry.watchedAt = 0L;
        }
        saveLibrary(key, library);
    }

    private DalModels.SubtitleStylePref cachedSubStyle;

    /**
     * Builds the cache from storage once, with size held in 12..60 (default 22) and offset in
     * −15..15 seconds, then returns a field-by-field copy on each call.
     */
    public synchronized DalModels.SubtitleStylePref loadSubtitleStyle() {
        if (cachedSubStyle == null) {
            DalModels.SubtitleStylePref pref = new DalModels.SubtitleStylePref();
            String raw = prefs.getString(KEY_SUB_PREFS, "");
            if (raw != null && !raw.isEmpty()) {
                try {
                    JSONObject object = new JSONObject(raw);
                    pref.sizeSp = Math.max(12, Math.min(60, object.optInt("size", 22)));
                    pref.foreground = object.optInt("color", pref.foreground);
                    pref.background = object.optInt("background", pref.background);
                    pref.offsetSec = Math.max(-15d, Math.min(15d, object.optDouble("offset", 0d)));
                } catch (Exception ignored) { }
            }
            cachedSubStyle = pref;
        }
        DalModels.SubtitleStylePref copy = new DalModels.SubtitleStylePref();
        copy.sizeSp = cachedSubStyle.sizeSp; copy.foreground = cachedSubStyle.foreground;
        copy.background = cachedSubStyle.background; copy.offsetSec = cachedSubStyle.offsetSec;
        return copy;
    }

    /**
     * Values are cached and stored exactly as given; the size and offset limits apply only when
     * loadSubtitleStyle rebuilds the cache from storage.
     */
    public synchronized void saveSubtitleStyle(DalModels.SubtitleStylePref pref) {
        if (pref != null) {
            DalModels.SubtitleStylePref copy = new DalModels.SubtitleStylePref();
            copy.sizeSp = pref.sizeSp; copy.foreground = pref.foreground;
            copy.background = pref.background; copy.offsetSec = pref.offsetSec;
            cachedSubStyle = copy;
        }
        try {
            JSONObject object = new JSONObject();
            object.put("size", pref.sizeSp);
            object.put("color", pref.foreground);
            object.put("background", pref.background);
            object.put("offset", pref.offsetSec);
            prefs.edit().putString(KEY_SUB_PREFS, object.toString()).apply();
        } catch (Exception ignored) { }
    }

    private JSONObject cachedSeriesSel;

    /**
     * Parses the stored selection map once and keeps that object; saveSeriesSelection mutates it
     * in place, so the cache and the written JSON stay in step.
     */
    private synchronized JSONObject seriesSelRoot() {
        if (cachedSeriesSel != null) return cachedSeriesSel;
        try { cachedSeriesSel = new JSONObject(prefs.getString(KEY_SERIES_SEL, "{}")); }
        catch (Exception e) { cachedSeriesSel = new JSONObject(); }
        return cachedSeriesSel;
    }

    /**
     * Records the last season and episode for a series under providerId:seriesId with a timestamp,
     * trimming the map to 100 entries.
     */
    public synchronized void saveSeriesSelection(String providerId, String seriesId, String season, String episodeId) {
        // Without a series id there is no key to store under, so the call is ignored.
        if (seriesId == null || seriesId.isEmpty()) return;
        try {
            JSONObject root = seriesSelRoot();
            JSONObject entry = new JSONObject();
            entry.put("season", season);
            entry.put("episodeId", episodeId);
            entry.put("", System.currentTimeMillis());
            root.put((providerId == null ? "" : providerId) + ":" + seriesId, entry);
            // Once past 100 entries, keys are sorted by stored timestamp, oldest first, and the
            // surplus is removed; for example 101 entries give excess = 1, which drops the single
            // oldest.
            if (root.length() > 100) {
                List<String> keys = new ArrayList<>();
                Iterator<String> it = root.keys();
                while (it.hasNext()) keys.add(it.next());
                Collections.sort(keys, new Comparator<String>() {
                    @Override public int compare(String a, String b) {
                        JSONObject oa = root.optJSONObject(a), ob = root.optJSONObject(b);
                        long ta = oa != null ? oa.optLong("", 0) : 0;
                        long tb = ob != null ? ob.optLong("", 0) : 0;
                        return Long.compare(ta, tb);
                    }
                });
                int excess = root.length() - 100;
                for (int i = 0; i < excess && i < keys.size(); i++) root.remove(keys.get(i));
            }
            prefs.edit().putString(KEY_SERIES_SEL, root.toString()).apply();
        } catch (Exception ignored) { }
    }

    /**
     * Returns {season, episodeId}, using empty strings for missing fields, or null when the series
     * has no entry.
     */
    public synchronized String[] loadSeriesSelection(String providerId, String seriesId) {
        try {
            JSONObject root = seriesSelRoot();
            JSONObject entry = root.optJSONObject((providerId == null ? "" : providerId) + ":" + seriesId);
            if (entry != null) return new String[] {entry.optString("season", ""), entry.optString("episodeId", "")};
        } catch (Exception ignored) { }
        return null;
    }

    /**
     * Decrypts the saved-access vault and fills activeIdOut[0] with the active id; that slot is
     * cleared first, so it stays empty whenever nothing can be decrypted.
     */
    public synchronized List<DalModels.SavedAccess> loadSavedAccesses(String[] activeIdOut) {
        List<DalModels.SavedAccess> list = new ArrayList<>();
        if (activeIdOut != null && activeIdOut.length > 0) activeIdOut[0] = "";
        String raw = prefs.getString(KEY_SAVED_ACCESSES, "");
        if (raw == null || raw.isEmpty()) return list;
        try {
            DalModels.InstallIdentity identity = identity();
            JSONObject envelope = new JSONObject(raw);
            byte[] nonce = Base64.decode(envelope.getString(""), Base64.NO_WRAP);
            byte[] ciphertext = Base64.decode(envelope.getString("ciphertext"), Base64.NO_WRAP);
            // The key comes from this install's installKey, so a vault written under another
            // identity cannot be opened and the method returns an empty list.
            SecretKeySpec keySpec = new SecretKeySpec(vaultKey(identity.installKey), "AES");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, new GCMParameterSpec(128, nonce));
            // The associated data binds the ciphertext to this deviceId: if either the data or the
            // device id differs, doFinal throws and the catch below returns the empty list.
            cipher.updateAAD(("DAL RED|saved-accesses|v1|" + identity.deviceId).getBytes("UTF-8"));
            String json = new String(cipher.doFinal(ciphertext), "UTF-8");
            JSONObject root = new JSONObject(json);
            if (activeIdOut != null && activeIdOut.length > 0) activeIdOut[0] = root.optString("activeId", "");
            JSONArray entries = root.optJSONArray("entries");
            if (entries != null) for (int i = 0; i < entries.length(); i++) {
                JSONObject object = entries.optJSONObject(i);
                if (object == null) continue;
                DalModels.SavedAccess access = new DalModels.SavedAccess();
                access.id = object.optString("", "");
                access.username = object.optString("username", "");
                access.password = object.optString("password", "");
                access.providerId = object.optString("providerId", "");
                access.provider = object.optString("provider", "");
                access.mode = object.optString("mode", "panel");
                access.dns = object.optString("dns", "");
                access.partnerCode = object.optString("partnerCode", "");
                access.m3uUrl = object.optString("", "");
                // expiresAt is set only for a positive stored value, as in cachedSession.
                if (!object.isNull("expiresAt") && object.optLong("expiresAt", 0L) > 0L) access.expiresAt = object.optLong("expiresAt");
                list.add(access);
            }
            return list;
        } catch (Exception e) { return list; }
    }

    /**
     * Encrypts the complete list and the active id into a fresh envelope that replaces the stored
     * one; exceptions are swallowed, so the previous vault remains.
     */
    public synchronized void saveSavedAccesses(List<DalModels.SavedAccess> entries, String activeId) {
        try {
            DalModels.InstallIdentity identity = identity();
            JSONArray array = new JSONArray();
            for (DalModels.SavedAccess access : entries) {
                JSONObject object = new JSONObject();
                // Entries without an id get a random 24-character hex id; this id is not written
                // back into the caller's objects.
                object.put("", access.id != null && !access.id.isEmpty() ? access.id : randomHex(12, false));
                object.put("username", access.username);
                object.put("password", access.password);
                object.put("providerId", access.providerId);
                object.put("provider", access.provider);
                object.put("mode", access.mode != null && !access.mode.isEmpty() ? access.mode : "panel");
                object.put("dns", access.dns != null ? access.dns : "");
                object.put("partnerCode", access.partnerCode != null ? access.partnerCode : "");
                object.put("", access.m3uUrl != null ? access.m3uUrl : "");
                if (access.expiresAt != null) object.put("expiresAt", access.expiresAt.longValue());
                array.put(object);
            }
            JSONObject payload = new JSONObject();
            payload.put("version", 1);
            payload.put("activeId", activeId == null ? "" : activeId);
            payload.put("entries", array);
            // A new random 12-byte nonce is drawn on every save, because GCM must never reuse a
            // nonce under the same key.
            byte[] nonce = new byte[12];
            random.nextBytes(nonce);
            SecretKeySpec keySpec = new SecretKeySpec(vaultKey(identity.installKey), "AES");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, new GCMParameterSpec(128, nonce));
            cipher.updateAAD(("DAL RED|saved-accesses|v1|" + identity.deviceId).getBytes("UTF-8"));
            // In GCM mode the 128-bit authentication tag is appended to this ciphertext, and
            // loadSavedAccesses checks it during doFinal.
            byte[] ciphertext = cipher.doFinal(payload.toString().getBytes("UTF-8"));
            JSONObject envelope = new JSONObject();
            envelope.put("version", 1);
            envelope.put("algorithm", "AES-256-GCM");
            // deviceId is kept in plain text beside the encrypted data; decryption recomputes the
            // associated data from the current identity rather than reading this field.
            envelope.put("deviceId", identity.deviceId);
            envelope.put("", Base64.encodeToString(nonce, Base64.NO_WRAP));
            envelope.put("ciphertext", Base64.encodeToString(ciphertext, Base64.NO_WRAP));
            prefs.edit().putString(KEY_SAVED_ACCESSES, envelope.toString()).apply();
        } catch (Exception ignored) { }
    }

    // ---- TMDB cache (not scoped per account) -------------------------------

    public synchronized List<DalModels.HeroSlide> loadCachedHeroSlides() {
        // Returns cached hero slides only while they are fresh and at least three titled slides
        // remain; in every other case it returns null so the caller refetches.
        String raw = prefs.getString(KEY_HERO_CACHE, "");
        if (raw == null || raw.isEmpty()) return null;
        try {
            JSONObject obj = new JSONObject(raw);
            if (obj.optLong("until", 0L) <= System.currentTimeMillis()) return null;
            JSONArray slidesArr = obj.optJSONArray("slides");
            // Fewer than three raw entries is treated as no cache before any parsing happens.
            if (slidesArr == null || slidesArr.length() < 3) return null;
            List<DalModels.HeroSlide> slides = new ArrayList<>();
            for (int i = 0; i < slidesArr.length(); i++) {
                JSONObject it = slidesArr.optJSONObject(i);
                if (it == null) continue;
                DalModels.HeroSlide slide = new DalModels.HeroSlide();
                slide.kind = it.optString("kind", "movie");
                slide.title = it.optString("title", "");
                slide.searchTitle = it.optString("searchTitle", slide.title);
                slide.plot = it.optString("plot", "");
                slide.rating = it.optString("rating", "8.0");
                slide.year = it.optString("year", "");
                slide.genres = it.optString("genres", "");
                slide.poster = it.optString("poster", "");
                slide.backdrop = it.optString("backdrop", "");
                if (!slide.title.isEmpty()) slides.add(slide);
            }
            // The three-slide minimum is checked again after untitled slides are dropped, so five
            // entries with three blank titles still return null.
            return slides.size() >= 3 ? slides : null;
        } catch (Exception e) { return null; }
    }

    public synchronized void saveCachedHeroSlides(List<DalModels.HeroSlide> slides) {
        // A null or empty list is ignored, which leaves any existing cache and its expiry as they
        // were.
        if (slides == null || slides.isEmpty()) return;
        try {
            JSONArray arr = new JSONArray();
            for (DalModels.HeroSlide slide : slides) {
                JSONObject it = new JSONObject();
                it.put("kind", slide.kind);
                it.put("title", slide.title);
                it.put("searchTitle", slide.searchTitle);
                it.put("plot", slide.plot);
                it.put("rating", slide.rating);
                it.put("year", slide.year);
                it.put("genres", slide.genres);
                it.put("poster", slide.poster);
                it.put("backdrop", slide.backdrop);
                arr.put(it);
            }
            JSONObject root = new JSONObject();
            root.put("until", System.currentTimeMillis() + 2 * 60 * 60_000L); // cache de 2h
            root.put("slides", arr);
            prefs.edit().putString(KEY_HERO_CACHE, root.toString()).apply();
        } catch (Exception ignored) { }
    }

    /**
     * Returns the cached TMDB data while its entry has not expired. A miss, an expired entry and a
     * stored negative result all return null, so callers cannot tell them apart.
     */
    public synchronized JSONObject loadCachedTmdbMeta(String cacheKey) {
        try {
            JSONObject root = new JSONObject(prefs.getString(KEY_TMDB_META_CACHE, "{}"));
            JSONObject entry = root.optJSONObject(cacheKey);
            if (entry == null) return null;
            if (entry.optLong("until", 0L) <= System.currentTimeMillis()) return null;
            return entry.optJSONObject("data");
        } catch (Exception e) { return null; }
    }

    public synchronized void saveCachedTmdbMeta(String cacheKey, JSONObject data) {
        try {
            JSONObject root = new JSONObject(prefs.getString(KEY_TMDB_META_CACHE, "{}"));
            // Cap chave por chave pra não estourar o armazenamento.
            while (root.length() >= 300) {
                // Removes whichever key the iterator yields first until fewer than 300 remain;
                // this also runs when cacheKey already exists, so replacing an entry at the limit
                // still evicts another.
                root.remove(root.keys().next());
            }
            JSONObject entry = new JSONObject();
            // Real data is kept for seven days, while a null result is cached as JSON null for one
            // hour so repeated misses are not refetched at once.
            entry.put("until", System.currentTimeMillis() + (data != null ? 7L * 24 * 60 * 60_000L : 60 * 60_000L));
            entry.put("data", data != null ? data : JSONObject.NULL);
            root.put(cacheKey, entry);
            prefs.edit().putString(KEY_TMDB_META_CACHE, root.toString()).apply();
        } catch (Exception ignored) { }
    }

    /**
     * Builds the stored PIN record with a new 16-byte random salt on each call, so the same PIN
     * gives a different hash every time it is set.
     */
    private JSONObject buildPinObject(String pin, boolean isDefaultPin) throws Exception {
        String salt = randomHex(16, false);
        JSONObject pinObject = new JSONObject();
        pinObject.put("algorithm", "");
        pinObject.put("salt", salt);
        pinObject.put("iterations", PBKDF2_ITERATIONS);
        pinObject.put("hash", pbkdf2Hex(pin, salt, PBKDF2_ITERATIONS));
        pinObject.put("defaultPin", isDefaultPin);
        pinObject.put("legacyCustomPin", false);
        return pinObject;
    }

    /**
     * Computes single-block PBKDF2-HMAC-SHA256 by hand. U1 is HMAC(pin, salt || 0x00000001), each
     * later Ui is HMAC(pin, Ui−1), and the result is the XOR of all of them as 32 bytes, or 64 hex
     * characters.
     */
    private static String pbkdf2Hex(String pin, String salt, int iterations) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(pin.getBytes("UTF-8"), "HmacSHA256"));
            // The salt is used as the UTF-8 bytes of its hex text, not as decoded bytes, so
            // verification must pass the stored hex string exactly as saved.
            mac.update(salt.getBytes("UTF-8"));
            mac.update(new byte[] {0,0,0,1});
            byte[] u = mac.doFinal();
            byte[] derived = new byte[u.length];
            System.arraycopy(u, 0, derived, 0, u.length);
            for (int i = 1; i < iterations; i++) {
                // doFinal resets the Mac while keeping its key, which lets one instance compute
                // each iteration in turn.
                u = mac.doFinal(u);
                for (int j = 0; j < derived.length; j++) derived[j] ^= u[j];
            }
            // Any failure returns an empty string, which constantTimeEquals never treats as a
            // match.
            return toHex(derived, false);
        } catch (Exception e) { return ""; }
    }

    /**
     * SHA-256 of a fixed label plus installKey gives 32 bytes, which selects AES-256 for the vault
     * cipher.
     */
    private static byte[] vaultKey(String installKey) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        return digest.digest(("DAL RED|saved-accesses-key|v1|" + installKey).getBytes("UTF-8"));
    }

    /**
     * Once lengths match, the loop ORs together the XOR of each character pair and always visits
     * every position, so its running time does not reveal where the first mismatch is.
     */
    private static boolean constantTimeEquals(String left, String right) {
        // Null, different lengths or an empty left side return false, so an empty stored hash
        // never matches anything.
        if (left == null || right == null || left.length() != right.length() || left.isEmpty()) return false;
        int diff = 0;
        for (int i = 0; i < left.length(); i++) diff |= left.charAt(i) ^ right.charAt(i);
        return diff == 0;
    }

    private static void readStringSet(JSONArray array, Set<String> destination) {
        if (array == null) return;
        for (int i = 0; i < array.length(); i++) {
            String value = array.optString(i, "");
            if (!value.isEmpty() && destination.size() < 1000) destination.add(value);
        }
    }

    /**
     * Makes a random MAC-style address with the same first-octet rule as the deterministic
     * builder; for example a random first byte 0x01 becomes (0x01 | 0x02) & 0xFE = 0x02.
     */
    private String generateAppMac() {
        byte[] bytes = new byte[6];
        random.nextBytes(bytes);
        bytes[0] = (byte) ((bytes[0] | 0x02) & 0xFE);
        StringBuilder builder = new StringBuilder(17);
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) builder.append(':');
            builder.append(String.format(Locale.US, "", bytes[i] & 0xFF));
        }
        return builder.toString();
    }

    /**
     * The argument counts bytes, not characters: 16 bytes give 32 hex characters.
     */
    public String randomHex(int bytes, boolean uppercase) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        return toHex(data, uppercase);
    }

    /**
     * Formats each byte separately with the chosen pattern, producing two characters per byte as
     * bytesToHex does.
     */
    private static String toHex(byte[] data, boolean uppercase) {
        StringBuilder builder = new StringBuilder(data.length * 2);
        String format = uppercase ? "" : "";
        for (byte value : data) builder.append(String.format(Locale.US, format, value & 0xFF));
        return builder.toString();
    }
}

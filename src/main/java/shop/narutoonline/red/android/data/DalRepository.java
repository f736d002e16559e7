/*
 * Turns a device identity or typed credentials into a session with the control service, then loads
 * live, movie and series catalogs from the session's source, which is either a player_api.php
 * panel or an M3U playlist. Every login path ends by storing the session, re-locking parental
 * access, recording a saved access and calling invalidateCatalogCache. Each catalog page is
 * rebuilt from the per-kind cache plus the local library, with hidden, blocked and adult rules
 * applied on every request. The remaining public methods fetch details, EPG, sports, subtitles and
 * releases, or build playback URLs, using that same session source.
 */
package shop.narutoonline.red.android.data;

import android.os.Looper;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import shop.narutoonline.red.android.data.DalModels.Callback;
import shop.narutoonline.red.android.data.DalModels.CategoryItem;
import shop.narutoonline.red.android.data.DalModels.CueItem;
import shop.narutoonline.red.android.data.DalModels.DalException;
import shop.narutoonline.red.android.data.DalModels.EpgItem;
import shop.narutoonline.red.android.data.DalModels.EpisodeItem;
import shop.narutoonline.red.android.data.DalModels.FavoriteTeamSchedule;
import shop.narutoonline.red.android.data.DalModels.HeroSlide;
import shop.narutoonline.red.android.data.DalModels.LibraryEntry;
import shop.narutoonline.red.android.data.DalModels.MediaItem;
import shop.narutoonline.red.android.data.DalModels.PlaySpec;
import shop.narutoonline.red.android.data.DalModels.Preferences;
import shop.narutoonline.red.android.data.DalModels.ReleaseDownload;
import shop.narutoonline.red.android.data.DalModels.ReleaseEntry;
import shop.narutoonline.red.android.data.DalModels.SavedAccess;
import shop.narutoonline.red.android.data.DalModels.SeriesDetails;
import shop.narutoonline.red.android.data.DalModels.SessionInfo;
import shop.narutoonline.red.android.data.DalModels.SourceConfig;
import shop.narutoonline.red.android.data.DalModels.SportMatch;
import shop.narutoonline.red.android.data.DalModels.SportTeam;
import shop.narutoonline.red.android.data.DalModels.SubtitleItem;

/**
 * Catalog, details and series repository over DalHttp and DalStorage. It holds the session, the
 * per-kind catalog cache and the library lookups that build every catalog page. Catalog work runs
 * inside http.runCallback callbacks, and catalogCache is read under the lock on this. Background
 * work snapshots catalogGeneration and drops its results once the live value differs.
 */
public final class DalRepository {
    /**
     * Receives notices that are always posted to the main thread. onSessionInvalidated follows an
     * auth or license refusal during bootstrap. onClassificationUpdated follows a background M3U
     * pass that changed the group or adult flag of live channels or categories.
     */
    public interface Listener {
        void onSessionInvalidated(String reason);

        void onClassificationUpdated();
    }

    /**
     * Base for the bootstrap, resolve, sources, login, QR and MAC-status calls. Config confirm,
     * logout and the resolve inside refreshAccountAndCatalog spell the host out literally instead.
     */
    public static final String CONTROL_HOST = "https://control.example";
    private static final String DEMO_MEDIA_BASE = "https://control.example/media";
    private static final int PAGE_SIZE = 120;
    private static final long SPORTS_CACHE_TTL_MS = 180_000L;
    private static final long SPORTS_TEAMS_CACHE_TTL_MS = 30 * 60 * 1000L;

    private static final String TMDB_TRENDING_URL =
            "https://api.themoviedb.org/3/trending/all/week?api_key=YOUR_TMDB_API_KEY&language=pt-BR&region=BR";
    /**
     * Synthetic category ids. loadCatalog emits and recognizes these same values as string
     * literals, so a change here has to be mirrored there.
     */
    private static final String CONTINUE_CAT_ID = "__dal_red_continue__";
    private static final String RECENT_CAT_ID = "__dal_red_recent__";
    private static final String FAV_CAT_ID = "__dal_red_fav__";
    private static final String ALL_CAT_ID = "";
    /**
     * Captures the trailing numeric path segment of a stream URL, with an optional extension
     * allowed after it. For example '/live/u/p/1234.ts' yields '1234'.
     * startBackgroundM3uClassifier looks that value up among the live item ids.
     */
    private static final java.util.regex.Pattern URL_NUMERIC_ID =
            java.util.regex.Pattern.compile("/(\\d+)(?:\\.[a-z0-9]+)?$", java.util.regex.Pattern.CASE_INSENSITIVE);
    /**
     * Extracts quoted #EXTINF attributes. This pattern and the next two each capture the text
     * between the quotes, which may be empty.
     */
    private static final java.util.regex.Pattern GROUP_ATTR =
            java.util.regex.Pattern.compile("group-title=\"([^\"]*)\"", java.util.regex.Pattern.CASE_INSENSITIVE);
    private static final java.util.regex.Pattern TVG_NAME_ATTR =
            java.util.regex.Pattern.compile("tvg-name=\"([^\"]*)\"", java.util.regex.Pattern.CASE_INSENSITIVE);
    private static final java.util.regex.Pattern TVG_LOGO_ATTR =
            java.util.regex.Pattern.compile("tvg-logo=\"([^\"]*)\"", java.util.regex.Pattern.CASE_INSENSITIVE);
    /**
     * Marks an M3U entry as a movie when a common video container extension appears right before a
     * query string or at the end. For example 'x.mkv?t=1' matches and 'x.ts' does not.
     */
    private static final java.util.regex.Pattern M3U_VOD_EXT =
            java.util.regex.Pattern.compile("\\.(mp4|mkv|avi|mov|m4v)(?:\\?|$)", java.util.regex.Pattern.CASE_INSENSITIVE);

    /**
     * loadBrazilianTeams and loadFavoriteTeamSchedule use this base. The schedule, subtitle and
     * release calls use PRIMARY_API_BASE.
     */
    private static final String LEGACY_API_BASE = "https://media-hub.example/api/hub";
    private static final String PRIMARY_API_BASE = "https://media-hub.example/v1";
    private static final String TMDB_KEY = "YOUR_TMDB_API_KEY";
    /**
     * The team list stays fresh for 30 minutes (1,800,000 ms). Day schedules and favorite-team
     * schedules stay fresh for 3 minutes (180,000 ms).
     */
    private static final long SPORTS_TEAMS_CACHE_MS = 30L * 60L * 1000L;
    private static final long SPORTS_DAY_CACHE_MS = 3L * 60L * 1000L;

    /**
     * Time of the last successful team fetch. It is written under the instance lock together with
     * cachedTeams and read under the same lock.
     */
    private long cachedTeamsAtMs;
    /**
     * Set once an M3U catalog load or a classifier run finishes for the current generation.
     * invalidateCatalogCache resets it, and loadCatalog checks it before starting a new
     * classifier.
     */
    private boolean m3uDone;
    /**
     * Volatile because loadCatalog reads it without holding the lock while other threads set or
     * clear it. It is true while a classifier started in this generation has not yet finished.
     */
    private volatile boolean m3uRunning;
    /**
     * Keyed by kind, for example "live". Reads hold the instance lock.
     */
    private final Map<String, CachedCatalog> catalogCache = new HashMap<>();
    /**
     * Series details keyed by series id. loadSeriesDetails fills it, invalidateCatalogCache clears
     * it, and every access holds the instance lock.
     */
    private final Map<String, DalModels.SeriesDetails> seriesDetailsCache = new HashMap<>();
    /**
     * Day schedules keyed by day offset, where 0 is the offset sent by the caller. This map is
     * guarded by its own monitor, not by the instance lock.
     */
    private final Map<Integer, CachedSports> sportsCache = new HashMap<>();
    /**
     * Favorite-team schedules keyed by the trimmed team id. This map is also guarded by its own
     * monitor.
     */
    private final Map<String, CachedTeamSchedule> teamScheduleCache = new HashMap<>();
    /**
     * Unmodifiable copy of the last fetched team list. An empty list means nothing is cached, so
     * loadBrazilianTeams goes to the network.
     */
    private List<DalModels.SportTeam> cachedTeams = Collections.emptyList();
    /**
     * Unbounded pool that probes every candidate source in parallel during login. shutdown
     * interrupts whatever is still running.
     */
    private final ExecutorService loginPool = Executors.newCachedThreadPool();
    /**
     * Starts at 1 and increases on each invalidation. It prefixes the in-flight keys, so a request
     * made after an invalidation never joins a fetch started before it.
     */
    private int catalogGeneration = 1;
    /**
     * Keyed by 'generation:kind', for example '3:movie'. Concurrent callers of getOrFetchCatalog
     * share the single FutureTask stored here.
     */
    private final Map<String, FutureTask<CachedCatalog>> inflightCatalogs = new HashMap<>();

    private final DalHttp http;
    private final DalStorage storage;
    private final DalFavTeamPrefs favTeamPrefs;
    private final Listener listener;

    /**
     * Current session, or null when logged out. Each login or resolve assigns a new object, which
     * is what lets background fetches detect a switch by comparing references.
     */
    private DalModels.SessionInfo activeSession;
    /**
     * Taken from the bootstrap reply's demo flag, defaulting to true when the reply leaves it out.
     */
    private boolean demoAvailable = true;
    /**
     * True while the local test account is active. Catalog, series, EPG and playback calls then
     * use built-in data instead of the network.
     */
    private boolean offlineDemo;

    /**
     * Restores the cached session from storage and re-derives offlineDemo from its provider id, so
     * the local demo session survives a restart without any network call.
     */
    public DalRepository(DalHttp http, DalStorage storage, Listener listener) {
        this.http = http;
        this.storage = storage;
        this.favTeamPrefs = new DalFavTeamPrefs(storage.appContext());
        this.listener = listener;
        this.activeSession = storage.cachedSession();
        this.offlineDemo = activeSession != null && "dal-red-demo".equals(activeSession.providerId);
    }

    public DalStorage storage() { return storage; }
    public DalFavTeamPrefs favTeamPrefs() { return favTeamPrefs; }
    public DalHttp http() { return http; }
    public boolean isDemoAvailable() { return demoAvailable; }
    public boolean isOfflineDemo() { return offlineDemo; }
    /**
     * Needs a non-empty token and a source. A session that has a token but no source counts as
     * logged out.
     */
    public boolean isLoggedIn() { return activeSession != null && !activeSession.token.isEmpty() && activeSession.source != null; }
    public DalModels.SessionInfo session() { return activeSession; }
    public DalModels.Preferences preferences() { return storage.loadPreferences(); }

    /**
     * Builds headers for control-service calls. A Bearer header is added only for a non-empty
     * token, and the local-state marker only when requested. The LinkedHashMap keeps insertion
     * order.
     */
    private Map<String, String> controlHeaders(String token, boolean localState) {
        Map<String, String> h = new LinkedHashMap<>();
        if (token != null && !token.isEmpty()) h.put("Authorization", "Bearer " + token);
        if (localState) h.put("X-DAL-Local-State", "1");
        return h;
    }

    /**
     * Registers the install identity with the control service and turns the reply into a session.
     * A token in the bootstrap reply is accepted directly. Otherwise a stored token is checked
     * through the resolve endpoint. The callback receives null when neither step yields a token.
     */
    public void bootstrapAndVerify(final DalModels.Callback<DalModels.SessionInfo> callback) {
        http.runCallback(new Callable<DalModels.SessionInfo>() {
            @Override
            public DalModels.SessionInfo call() throws Exception {
                DalModels.InstallIdentity ident = storage.identity();
                JSONObject body = new JSONObject();
                body.put("deviceId", ident.deviceId);
                body.put("installKey", ident.installKey);
                body.put("deviceKey", ident.deviceKey);
                body.put("mac", ident.mac);
                body.put("macSource", ident.macSource);
                body.put("platform", ident.platform);
                // The stored token is sent as the bearer and is also passed as the fallback for a
                // reply that omits its own token.
                String token = storage.token();
                String raw = http.postJson(CONTROL_HOST + "/v1/bootstrap", controlHeaders(token, true), body, 25000);
                JSONObject json = new JSONObject(raw);
                demoAvailable = json.optBoolean("demo", true);
                if (json.has("token") && !json.optString("token", "").isEmpty()) {
                    return acceptSessionPayload(json, token);
                }
                if (token != null && !token.isEmpty()) {
                    try {
                        String resolveRaw = http.getText(CONTROL_HOST + "/v1/resolve", controlHeaders(token, true), 25000, 1048576);
                        return acceptSessionPayload(new JSONObject(resolveRaw), token);
                    } catch (DalModels.DalException e) {
                        // A 401, 402 or 403 status, or a LICENSE_EXPIRED code, ends the session.
                        // Local state is cleared, the listener is notified on the main thread, and
                        // the error is still passed to the callback.
                        if (e.httpStatus == 401 || e.httpStatus == 402 || e.httpStatus == 403 || "LICENSE_EXPIRED".equals(e.code)) {
                            clearLocalSession();
                            if (listener != null) http.postOnMain(new Runnable() {
                                @Override public void run() { listener.onSessionInvalidated(e.getMessage()); }
                            });
                            throw e;
                        }
                        // Any other failure, such as a timeout, returns the in-memory session so
                        // the app keeps working while the control service is unreachable. With no
                        // session, the error propagates.
                        if (activeSession != null) return activeSession;
                        throw e;
                    }
                }
                return null;
            }
        }, callback);
    }

    /**
     * Logs in with a username and password. The pair teste/teste builds an offline demo session
     * with no network. Any other user fetches the device's source list, probes every source's
     * player_api.php in parallel, and registers the first valid one with the control login
     * endpoint.
     */
    public void login(final String username, final String password, final DalModels.Callback<DalModels.SessionInfo> callback) {
        // The username is trimmed but the password is kept as typed, so leading or trailing spaces
        // in the password are sent to the server.
        final String u = username == null ? "" : username.trim();
        final String p = password == null ? "" : password;
        http.runCallback(new Callable<DalModels.SessionInfo>() {
            @Override
            public DalModels.SessionInfo call() throws Exception {
                if (u.isEmpty() || p.isEmpty()) throw new DalModels.DalException(400, "INVALID_LOGIN", "Preencha usuário e senha.");
                // The username teste with any other password is rejected locally and never tried
                // against a server.
                if ("teste".equals(u)) {
                    if ("teste".equals(p)) {
                        offlineDemo = true;
                        DalModels.InstallIdentity ident = storage.identity();
                        DalModels.SessionInfo demo = new DalModels.SessionInfo();
                        // The demo token includes the device id, so each install has a distinct
                        // one.
                        demo.token = "dal-red-demo-" + ident.deviceId;
                        demo.provider = "Demonstração DAL RED (Offline)";
                        demo.providerId = "dal-red-demo";
                        demo.demo = true;
                        demo.tmdbAvailable = false;
                        demo.verifiedAtMs = System.currentTimeMillis();
                        DalModels.SourceConfig src = new DalModels.SourceConfig();
                        src.id = "dal-red-demo";
                        src.name = demo.provider;
                        src.url = "https://dal-red-demo.invalid";
                        src.demo = true;
                        src.username = "teste";
                        src.password = "teste";
                        demo.source = src;
                        activeSession = demo;
                        // Re-locks parental control, persists the token and session, and drops any
                        // catalogs built for an earlier session before returning the demo session.
                        storage.lockParental();
                        storage.saveToken(demo.token);
                        storage.saveCachedSession(demo);
                        invalidateCatalogCache();
                        return demo;
                    } else {
                        throw new DalModels.DalException(401, "LOGIN_REJECTED", "Usuário ou senha incorretos.");
                    }
                }
                offlineDemo = false;
                DalModels.InstallIdentity ident = storage.identity();
                JSONObject list = new JSONObject();
                list.put("deviceId", ident.deviceId);
                list.put("installKey", ident.installKey);
                // The sources request carries no bearer, only the device id and install key.
                String rawList = http.postJson(CONTROL_HOST + "/v1/sources", controlHeaders(null, true), list, 25000);
                JSONArray sources = new JSONObject(rawList).optJSONArray("sources");
                if (sources == null || sources.length() == 0) {
                    throw new DalModels.DalException(503, "NO_DEFAULT_PROVIDER", "Nenhum servidor configurado neste aparelho.");
                }
                List<DalModels.SourceConfig> options = new ArrayList<>();
                for (int i = 0; i < sources.length(); i++) {
                    JSONObject s = sources.optJSONObject(i);
                    if (s == null) continue;
                    DalModels.SourceConfig cfg = new DalModels.SourceConfig();
                    cfg.id = s.optString("id", "");
                    cfg.name = s.optString("name", cfg.id);
                    // Trailing slashes are removed so paths such as '/player_api.php' can be
                    // appended directly later.
                    cfg.url = stripTrailingSlashes(s.optString("url", ""));
                    cfg.revision = s.optInt("revision", 1);
                    cfg.demo = s.optBoolean("demo", false);
                    cfg.username = u;
                    cfg.password = p;
                    // Sources without a URL are dropped. If none remain, the login fails with 503
                    // PROVIDER_NOT_CONFIGURED.
                    if (!cfg.url.isEmpty()) options.add(cfg);
                }
                if (options.isEmpty()) {
                    throw new DalModels.DalException(503, "PROVIDER_NOT_CONFIGURED", "Servidor indisponível.");
                }
                // When the typed credentials match the current session, that session's provider is
                // moved to the front. The comparator returns 0 for two non-preferred sources and
                // Collections.sort is stable, so the others keep the server's order. This only
                // affects submission order, because the first valid probe to finish still wins.
                if (activeSession != null && activeSession.source != null
                        && u.equals(activeSession.source.username)
                        && p.equals(activeSession.source.password)) {
                    final String preferId = activeSession.providerId;
                    java.util.Collections.sort(options, new java.util.Comparator<DalModels.SourceConfig>() {
                        @Override
                        public int compare(DalModels.SourceConfig a, DalModels.SourceConfig b) {
                            boolean aPref = a.id.equals(preferId);
                            boolean bPref = b.id.equals(preferId);
                            if (aPref == bPref) return 0;
                            return aPref ? -1 : 1;
                        }
                    });
                }
                // The completion service hands back results in the order the probes finish, not
                // the order they were submitted.
                java.util.concurrent.ExecutorCompletionService<SourceAuthResult> completion =
                        new java.util.concurrent.ExecutorCompletionService<>(loginPool);
                List<java.util.concurrent.Future<SourceAuthResult>> futures = new ArrayList<>(options.size());
                for (final DalModels.SourceConfig cfg : options) {
                    futures.add(completion.submit(new Callable<SourceAuthResult>() {
                        @Override
                        public SourceAuthResult call() {
                            return probeSourceAuth(cfg);
                        }
                    }));
                }
                // The first failure that is neither an explicit rejection nor a 404 is kept;
                // until one arrives, the failure with the highest priority is kept.
                SourceAuthResult best = null;
                // The first valid probe to complete. Once it is set, the remaining results are not
                // read.
                SourceAuthResult authOk = null;
                // Becomes true once a failure that is neither an explicit refusal nor a 404 has
                // been kept. From then on, best no longer changes.
                boolean keptReachable = false;
                // Takes at most futures.size() results and stops early on the first valid one.
                // take blocks until the next probe finishes.
                for (int i = 0; i < futures.size(); i++) {
                    SourceAuthResult r = completion.take().get();
                    if (r.valid) {
                        authOk = r;
                        break;
                    }
                    // Example, with results arriving in this order: a 404 DNS_NOT_FOUND (priority
                    // 0) becomes best because best is null. Then INVALID_CREDENTIALS (explicit,
                    // priority 1) replaces it because 1 > 0. Then a timeout replaces it as the
                    // first reachable failure and stays.
                    if (!r.explicitRejection && r.httpStatus != 404 && !keptReachable) {
                        best = r;
                        keptReachable = true;
                    } else if (best == null || (!keptReachable && r.priority > best.priority)) {
                        best = r;
                    }
                }
                // Cancels, with interruption, every probe that is still running once a winner or
                // the full set of results is in. Futures that have already finished are
                // unaffected.
                for (java.util.concurrent.Future<SourceAuthResult> f : futures) {
                    f.cancel(true);
                }
                if (authOk == null) {
                    int status = best != null ? best.httpStatus : 401;
                    String code = best != null ? best.code : "LOGIN_REJECTED";
                    String msg = best != null ? best.message : "Usuário ou senha incorretos.";
                    throw new DalModels.DalException(status, code, msg);
                }
                SourceAuthResult ok = authOk;
                JSONObject loginBody = new JSONObject();
                loginBody.put("deviceId", ident.deviceId);
                loginBody.put("installKey", ident.installKey);
                loginBody.put("username", u);
                loginBody.put("password", p);
                loginBody.put("providerId", ok.source.id);
                loginBody.put("providerRevision", ok.source.revision);
                // The winning source's id and revision tell the control service which provider
                // configuration was actually verified.
                String rawLogin = http.postJson(CONTROL_HOST + "/v1/login", controlHeaders(null, true), loginBody, 25000);
                JSONObject loginJson = new JSONObject(rawLogin);
                DalModels.SessionInfo session = parseSessionJson(loginJson, "");
                // The expiry comes from the provider probe, not from the control reply, so it
                // reflects the provider account itself.
                session.expiresAt = ok.expiresAt;
                session.verifiedAtMs = System.currentTimeMillis();
                if (session.source != null) {
                    // The credentials that were probed overwrite whatever the control reply
                    // returned, so the stored source holds what was actually verified.
                    session.source.username = u;
                    session.source.password = p;
                }
                activeSession = session;
                storage.saveToken(session.token);
                storage.saveCachedSession(session);
                storage.lockParental();
                rememberSavedAccess(session);
                invalidateCatalogCache();
                return session;
            }
        }, callback);
    }

    /**
     * Builds the QR image address for this device from its URL-encoded MAC and device key. No
     * request is made here.
     */
    public String buildPrefilledQrUrl() {
        DalModels.InstallIdentity ident = storage.identity();
        String raw = CONTROL_HOST + "/api/qr/device.png?mac=" + DalHttp.encodeParam(ident.mac)
                + "&key=" + DalHttp.encodeParam(ident.deviceKey) + "&app=dalred";
        return raw;
    }

    /**
     * Reads the device license status and reduces it to isActive, a message and the days
     * remaining. The license fields may be nested under 'license' or sit at the root of the reply.
     */
    public void fetchMacStatus(final DalModels.Callback<DalModels.MacLicenseStatus> callback) {
        http.runCallback(new Callable<DalModels.MacLicenseStatus>() {
            @Override
            public DalModels.MacLicenseStatus call() throws Exception {
                DalModels.InstallIdentity ident = storage.identity();
                String raw = CONTROL_HOST + "/api/mac/status?mac=" + DalHttp.encodeParam(ident.mac) + "&app=dalred";
                JSONObject root = http.getJsonObject(raw, null, 12000);
                JSONObject j = root.optJSONObject("license");
                if (j == null) j = root;
                DalModels.MacLicenseStatus out = new DalModels.MacLicenseStatus();
                out.status = optStr(j, "status");
                // An empty status defaults to 'trial', and an empty plan defaults to the status.
                if (out.status.isEmpty()) out.status = "trial";
                out.plan = optStr(j, "plan");
                if (out.plan.isEmpty()) out.plan = out.status;
                // Annual or active licenses prefer expiresDaysLeft, and all other licenses prefer
                // trialDaysLeft. When the preferred key is missing, the other key is used, then 7.
                // A daysRemaining value in the reply overrides both.
                boolean annualNoCountdown = "annual".equalsIgnoreCase(out.status)
                        || "annual".equalsIgnoreCase(out.plan)
                        || "anual".equalsIgnoreCase(out.plan)
                        || "active".equalsIgnoreCase(out.status);
                int fallbackDays;
                if (annualNoCountdown) {
                    fallbackDays = j.has("expiresDaysLeft") ? j.optInt("expiresDaysLeft", 7) : j.optInt("trialDaysLeft", 7);
                } else {
                    fallbackDays = j.has("trialDaysLeft") ? j.optInt("trialDaysLeft", 7)
                            : j.optInt("expiresDaysLeft", 7);
                }
                out.daysRemaining = j.optInt("daysRemaining", fallbackDays);
                boolean expired = "expired".equalsIgnoreCase(out.status)
                        || "blocked".equalsIgnoreCase(out.status);
                out.coveredByAccess = j.optBoolean("coveredByAccess", false);
                out.showTrialExpired = j.optBoolean("showTrialExpired", false);
                out.billingTrialEnabled = j.optBoolean("billingTrialEnabled", false);
                boolean active = !expired && j.optBoolean("isActive", true);
                // The rules are checked in order. Blocked always deactivates. A disabled billing
                // trial or coverage by an access activates. An active trial not flagged as expired
                // activates. An expired trial deactivates with the expiry message. Anything else
                // uses the computed active flag. For example, status 'expired' with billing trial
                // on and no coverage makes active false, so the fifth branch applies.
                if ("blocked".equalsIgnoreCase(out.status)) {
                    out.isActive = false;
                    out.showTrialExpired = false;
                    out.message = "Dispositivo bloqueado — contate o suporte em control.example";
                } else if (!out.billingTrialEnabled) {
                    out.isActive = true;
                    out.showTrialExpired = false;
                    out.message = "";
                } else if (out.coveredByAccess) {
                    out.isActive = true;
                    out.showTrialExpired = false;
                    out.message = "";
                } else if (out.billingTrialEnabled && !out.showTrialExpired && active) {
                    out.isActive = true;
                    out.message = "";
                } else if (out.billingTrialEnabled && (out.showTrialExpired || "expired".equalsIgnoreCase(out.status))
                        && !active && !out.coveredByAccess) {
                    out.isActive = false;
                    out.showTrialExpired = true;
                    out.message = "Teste vencido · control.example/my/login";
                } else {
                    out.isActive = active;
                    out.message = "";
                }

                return out;
            }
        }, callback);
    }

    /** Acesso usuário:senha ou código salvo, ou sessão ativa que não seja M3U simples. */
    public boolean hasSavedUserPassOrCodeAccess() {
        // A non-demo session counts unless it is a plain M3U source. An M3U session that carries a
        // partner code still counts.
        if (activeSession != null && !activeSession.demo && activeSession.source != null) {
            String mode = activeSession.source.mode;
            boolean hasCode = activeSession.source.partnerCode != null && !activeSession.source.partnerCode.isEmpty();
            if (!"m3u".equalsIgnoreCase(mode) || hasCode) {
                return true;
            }
        }
        List<DalModels.SavedAccess> saved = storage.loadSavedAccesses(null);
        long now = System.currentTimeMillis();
        for (DalModels.SavedAccess s : saved) {
            if (s == null) continue;
            // Saved accesses whose expiry has passed are skipped. A null or non-positive expiry
            // means the access does not expire. A missing mode is treated as panel.
            if (s.expiresAt != null && s.expiresAt > 0 && s.expiresAt <= now) continue;
            String mode = s.mode != null ? s.mode : "panel";
            boolean hasCode = s.partnerCode != null && !s.partnerCode.isEmpty();
            if ("m3u".equalsIgnoreCase(mode) && !hasCode) continue;
            return true;
        }
        return false;
    }

    /**
     * Identity fields sent with each alternative login. They are the same six fields as the
     * bootstrap body.
     */
    private JSONObject baseDevicePayload(DalModels.InstallIdentity ident) throws Exception {
        JSONObject body = new JSONObject();
        body.put("deviceId", ident.deviceId);
        body.put("installKey", ident.installKey);
        body.put("deviceKey", ident.deviceKey);
        body.put("mac", ident.mac);
        body.put("macSource", ident.macSource);
        body.put("platform", ident.platform);
        return body;
    }

    /**
     * Shared tail of the code, DNS and M3U logins. It posts the prepared body to the control login
     * endpoint, optionally probes the returned panel source, fills mode-specific fields the reply
     * left empty from the request body, then installs the session the same way login does.
     */
    private DalModels.SessionInfo finishAltLogin(JSONObject loginBody, boolean probePanel) throws Exception {
        String raw = http.postJson(CONTROL_HOST + "/v1/login", controlHeaders(null, true), loginBody, 25000);
        JSONObject loginJson = new JSONObject(raw);
        DalModels.SessionInfo session = parseSessionJson(loginJson, "");
        String mode = loginBody.optString("mode", "");
        // Only non-M3U sources with a URL are probed. A failed probe aborts the login when the
        // server explicitly refused or the mode is 'xc'. For a code login an unreachable panel is
        // tolerated, and the expiry from the control reply is kept.
        if (probePanel && session.source != null && !"m3u".equalsIgnoreCase(session.source.mode)
                && !session.source.url.isEmpty()) {
            SourceAuthResult probe = probeSourceAuth(session.source);
            if (probe.valid) {
                session.expiresAt = probe.expiresAt;
            } else if (probe.explicitRejection || "xc".equalsIgnoreCase(mode)) {
                // A status of 0 from a connection failure is reported as 401.
                throw new DalModels.DalException(probe.httpStatus > 0 ? probe.httpStatus : 401, probe.code, probe.message);
            }
        }
        if (session.source != null) {
            // An empty or 'panel' mode from the server is replaced by the requested mode, for
            // example 'xc' or 'code'.
            if (session.source.mode.isEmpty() || "panel".equalsIgnoreCase(session.source.mode)) {
                String requestedMode = loginBody.optString("mode", "");
                if (!requestedMode.isEmpty()) session.source.mode = requestedMode;
            }
            if ("code".equalsIgnoreCase(session.source.mode) && session.source.partnerCode.isEmpty()) {
                // The partner code is taken from the body's partnerCode key, falling back to its
                // code key.
                session.source.partnerCode = loginBody.optString("partnerCode", loginBody.optString("code", ""));
            }
            if ("m3u".equalsIgnoreCase(session.source.mode) && session.source.m3uUrl.isEmpty()) {
                // An M3U source without a list URL takes the one sent in the request, or else the
                // source URL.
                session.source.m3uUrl = loginBody.optString("m3uUrl", session.source.url);
            }
            if (session.source.playlistName.isEmpty()) {
                session.source.playlistName = loginBody.optString("playlistName", session.provider);
            }
        }
        session.verifiedAtMs = System.currentTimeMillis();
        offlineDemo = false;
        activeSession = session;
        // A reply without a token leaves the previously stored token in place, while the cached
        // session is still overwritten.
        if (!session.token.isEmpty()) storage.saveToken(session.token);
        storage.saveCachedSession(session);
        storage.lockParental();
        rememberSavedAccess(session);
        invalidateCatalogCache();
        return session;
    }

    /**
     * The code is sent under both the 'code' and 'partnerCode' keys. Username and password are
     * optional and are added only when non-empty.
     */
    public void loginWithCode(final String codeRaw, final String username, final String password,
            final DalModels.Callback<DalModels.SessionInfo> callback) {
        final String code = codeRaw == null ? "" : codeRaw.trim();
        final String u = username == null ? "" : username.trim();
        final String p = password == null ? "" : password;
        http.runCallback(new Callable<DalModels.SessionInfo>() {
            @Override
            public DalModels.SessionInfo call() throws Exception {
                if (code.isEmpty()) {
                    throw new DalModels.DalException(400, "INVALID_CODE", "Informe o código do servidor.");
                }
                DalModels.InstallIdentity ident = storage.identity();
                JSONObject body = baseDevicePayload(ident);
                body.put("mode", "code");
                body.put("code", code);
                body.put("partnerCode", code);
                if (!u.isEmpty()) body.put("username", u);
                if (!p.isEmpty()) body.put("password", p);
                return finishAltLogin(body, true);
            }
        }, callback);
    }

    /**
     * Normalizes the DNS before the background task, so a typed API file or stream URL is reduced
     * to the server base. The playlist name defaults to 'Minha Lista'.
     */
    public void loginWithXtream(String dnsUrl,String username,String password,String playlistName,DalModels.Callback<DalModels.SessionInfo>cb){
        String cleanDns=normalizeDnsInput(dnsUrl);
        String cleanUser=username==null?"":username.trim();
        String cleanPass=password==null?"":password;
        String finalPlaylistName=(playlistName==null||playlistName.trim().isEmpty())?"Minha Lista":playlistName.trim();
        http.runCallback(new Callable<DalModels.SessionInfo>(){
            public DalModels.SessionInfo call() throws Exception {
                // Validation runs inside the callable, so a missing field reaches the callback as
                // a DalException instead of being thrown to the caller.
                if(cleanDns.isEmpty()||cleanUser.isEmpty()||cleanPass.isEmpty())
                    throw new DalModels.DalException(400,"INVALID_LOGIN","Preencha DNS, usuário e senha.");
                JSONObject payload=baseDevicePayload(storage.identity());
                payload.put("mode","xc");
                payload.put("dns",cleanDns);
                payload.put("dnsUrl",cleanDns);
                payload.put("username",cleanUser);
                payload.put("password",cleanPass);
                payload.put("playlistName",finalPlaylistName);
                return finishAltLogin(payload,true);
            }
        },cb);
    }

    public void loginWithM3u(String playlistName,String m3uUrl,DalModels.Callback<DalModels.SessionInfo>cb){
        String cleanUrl=m3uUrl==null?"":m3uUrl.replaceAll("\\s+","");
        if(!cleanUrl.isEmpty()&&!cleanUrl.toLowerCase(Locale.US).startsWith("http://")&&!cleanUrl.toLowerCase(Locale.US).startsWith("https://")&&cleanUrl.contains(".")&&cleanUrl.contains("/"))cleanUrl="http://"+cleanUrl;
        String finalUrl=cleanUrl;
        String finalPlaylistName=(playlistName==null||playlistName.trim().isEmpty())?"Lista M3U":playlistName.trim();
        http.runCallback(new Callable<DalModels.SessionInfo>(){
            public DalModels.SessionInfo call() throws Exception {
                String lower=finalUrl.toLowerCase(Locale.US);
                if(!lower.startsWith("http://")&&!lower.startsWith("https://")){
                    throw new DalModels.DalException(400,"INVALID_M3U_URL","Cole o link completo da lista M3U começando com http:// ou https://.");
                }
                JSONObject payload=baseDevicePayload(storage.identity());
                payload.put("mode","m3u");
                payload.put("m3uUrl",finalUrl);
                payload.put("url",finalUrl);
                payload.put("playlistName",finalPlaylistName);
                // probePanel is false because an M3U source has no panel API to probe.
                return finishAltLogin(payload,false);
            }
        },cb);
    }

    private static String normalizeDnsInput(String value){
        if(value==null)return "";
        String raw=stripTrailingSlashes(value.replaceAll("\\s+",""));
        if(raw.isEmpty())return "";
        String lower=raw.toLowerCase(Locale.US);
        if(!lower.startsWith("http://")&&!lower.startsWith("https://"))raw="http://"+raw;
        try{
            URI uri=new URI(raw);
            String scheme=uri.getScheme()!=null?uri.getScheme().toLowerCase(Locale.US):"http";
            String host=uri.getHost();
            int port=uri.getPort();
            String path=uri.getPath()==null?"":uri.getPath();
            // When URI parsing finds no host, a regex strips a trailing API file, query or
            // fragment instead.
            if(host==null||host.isEmpty())return stripTrailingSlashes(raw.replaceFirst("(?i)(?:/(?:player_api|get|panel_api|xmltv)\\.php.*|\\?.*|#.*)$",""));
            String lowerPath=path.toLowerCase(Locale.US);
            if(lowerPath.endsWith("/player_api.php")||lowerPath.endsWith("/get.php")||lowerPath.endsWith("/panel_api.php")||lowerPath.endsWith("/xmltv.php")||lowerPath.equals("/player_api.php")||lowerPath.equals("/get.php")||lowerPath.equals("/panel_api.php")||lowerPath.equals("/xmltv.php")||lowerPath.startsWith("/live/")||lowerPath.startsWith("/movie/")||lowerPath.startsWith("/series/")){
                int slash=lowerPath.lastIndexOf('/');
                path=slash>0?path.substring(0,slash):"";
                // Paths under /live/, /movie/ or /series/, or made of one API file alone, collapse
                // to the bare host. For example '/live/u/p/1.ts' becomes an empty path.
                if(lowerPath.startsWith("/live/")||lowerPath.startsWith("/movie/")||lowerPath.startsWith("/series/")||lowerPath.equals("/player_api.php")||lowerPath.equals("/get.php")||lowerPath.equals("/panel_api.php")||lowerPath.equals("/xmltv.php"))path="";
            }
            path=stripTrailingSlashes(path);
            return scheme+"://"+host+(port>0?":"+port:"")+path;
        }catch(Exception ignored){
            return stripTrailingSlashes(raw.replaceFirst("(?i)(?:/(?:player_api|get|panel_api|xmltv)\\.php.*|\\?.*|#.*)$",""));
        }
    }

    /**
     * Checks the credentials directly against the source's player_api.php and catches every
     * Exception, encoding the outcome in SourceAuthResult. Priority ranks refusals so the most
     * specific one wins: expired 4, connection limit 3, disabled 2, bad credentials 1. Unreachable
     * servers keep priority 0.
     */
    private SourceAuthResult probeSourceAuth(DalModels.SourceConfig source){
        SourceAuthResult result=new SourceAuthResult(source);
        try{
            String qs="?username="+DalHttp.encodeParam(source.username)+"&password="+DalHttp.encodeParam(source.password);
            JSONObject xc=http.getJsonObject(source.url+"/player_api.php"+qs,null,15000);
            JSONObject info=xc.optJSONObject("user_info");
            // A reply without user_info is read as rejected credentials.
            if(info==null){
                result.explicitRejection=true;
                result.httpStatus=401;
                result.priority=1;
                result.code="INVALID_CREDENTIALS";
                result.message="Usuário ou senha incorretos.";
                return result;
            }
            int auth=info.optInt("auth",0);
            String status=info.optString("status","").trim();
            long expRaw=info.optLong("exp_date",0);
            // exp_date may arrive as a number or a numeric string. It is converted from seconds to
            // milliseconds. Zero or an unparsable value means no expiry.
            if(expRaw<=0){
                try{expRaw=Long.parseLong(info.optString("exp_date","0"));}catch(Exception ignored){}
            }
            Long expMs=expRaw>0?expRaw*1000L:null;
            boolean expired=(expMs!=null&&expMs<System.currentTimeMillis())||"expired".equalsIgnoreCase(status);
            // Accepts only auth 1 with an empty or 'Active' status and no past expiry. For
            // example, auth 1 with status 'Banned' and no connection limit reached is refused as
            // ACCOUNT_DISABLED.
            if(auth!=1||(!status.isEmpty()&&!"Active".equalsIgnoreCase(status))||expired){
                result.explicitRejection=true;
                result.httpStatus=401;
                int activeCons=info.optInt("active_cons",0);
                int maxCons=info.optInt("max_connections",0);
                if(expired){result.priority=4;result.code="ACCOUNT_EXPIRED";result.message="Sua conta expirou.";}
                else if(maxCons>0&&activeCons>=maxCons){result.priority=3;result.code="MAX_CONNECTIONS";result.message="Limite de telas simultâneas atingido.";}
                else if(!status.isEmpty()&&!"Active".equalsIgnoreCase(status)){result.priority=2;result.code="ACCOUNT_DISABLED";result.message="Conta desativada no provedor.";}
                else{result.priority=1;result.code="INVALID_CREDENTIALS";result.message="Usuário ou senha incorretos.";}
                return result;
            }
            result.valid=true;
            result.expiresAt=expMs;
            return result;
        }catch(DalModels.DalException err){
            result.httpStatus=err.httpStatus;
            // A 401, or a 403 whose code does not start with 'HTTP_', counts as an explicit
            // refusal. Every other status is treated as a reachability problem.
            if(err.httpStatus==401||(err.httpStatus==403&&err.code!=null&&!err.code.startsWith("HTTP_"))){
                result.explicitRejection=true;
                result.priority=1;
                result.code="INVALID_CREDENTIALS";
                result.message="Usuário ou senha incorretos.";
                return result;
            }
            if(err.httpStatus==404){
                result.code="DNS_NOT_FOUND";
                result.message="Servidor não encontrado (404). Confira o endereço DNS.";
                return result;
            }
            if("TIMEOUT".equals(err.code)){
                result.code="DIRECT_TIMEOUT";
                result.message="Servidor não respondeu a tempo. Verifique o endereço DNS e sua internet.";
                return result;
            }
            String msg=err.getMessage()!=null?err.getMessage():"";
            String lower=msg.toLowerCase(Locale.US);
            if(lower.contains("ssl")||lower.contains("certif")){
                result.code="SSL_ERROR";
                result.message="Erro de certificado HTTPS no servidor. Tente usar http://.";
                return result;
            }
            result.code=err.code!=null&&!err.code.isEmpty()?err.code:"DIRECT_CONNECTION_FAILED";
            result.message=!msg.isEmpty()?msg:"Não foi possível conectar ao servidor. Confira o endereço DNS.";
            return result;
        }catch(Exception err){
            result.code="DIRECT_CONNECTION_FAILED";
            result.message="Não foi possível conectar ao servidor. Confira o endereço DNS.";
            return result;
        }
    }

    /**
     * Treats null as equal to an empty string.
     */
    private static boolean safeEq(String a,String b){
        return (a==null?"":a).equals(b==null?"":b);
    }

    /**
     * Installs a session from a bootstrap or resolve reply. A change in source URL, mode, M3U URL,
     * credentials, source revision or routing revision counts as material. So does any reply when
     * either side has no source. A material change invalidates the catalogs.
     */
    private DalModels.SessionInfo acceptSessionPayload(JSONObject json,String tokenFallback) throws DalModels.DalException {
        DalModels.SessionInfo info=parseSessionJson(json,tokenFallback);
        boolean materialChanged=true;
        if(activeSession!=null&&activeSession.source!=null&&info.source!=null){
            materialChanged=!(safeEq(info.source.url,activeSession.source.url)
                &&safeEq(info.source.mode,activeSession.source.mode)
                &&safeEq(info.source.m3uUrl,activeSession.source.m3uUrl)
                &&safeEq(info.source.username,activeSession.source.username)
                &&safeEq(info.source.password,activeSession.source.password)
                &&info.source.revision==activeSession.source.revision
                &&info.routingRevision==activeSession.routingRevision);
        }
        // Offline demo and M3U sources are never probed against a provider.
        if(info.source!=null&&!offlineDemo&&!"m3u".equalsIgnoreCase(info.source.mode)){
            // Revalida no provedor quando a fonte mudou ou a última verificação tem mais de 5 minutos.
            boolean verifyNeeded=materialChanged||(System.currentTimeMillis()-activeSession.verifiedAtMs>5L*60L*1000L);
            if(verifyNeeded){
                SourceAuthResult probe=probeSourceAuth(info.source);
                // A failed probe does not reject the session. It keeps the previous verification
                // time, so the five-minute check stays due, and it keeps the expiry from the
                // reply.
                if(probe.valid){
                    info.expiresAt=probe.expiresAt;
                    info.verifiedAtMs=System.currentTimeMillis();
                }else{
                    info.verifiedAtMs=activeSession!=null?activeSession.verifiedAtMs:0L;
                }
            }else{
                // Within five minutes of the last check, the previous expiry and verification time
                // are carried over without a probe.
                info.expiresAt=activeSession.expiresAt;
                info.verifiedAtMs=activeSession.verifiedAtMs;
            }
            // Confirms a configuration the reply flagged as changed. This is best effort, and any
            // failure is ignored.
            if(info.changed&&!info.token.isEmpty()){
                try{
                    JSONObject ack=new JSONObject();
                    ack.put("providerId",info.providerId);
                    ack.put("revision",info.revision);
                    ack.put("routingRevision",info.routingRevision);
                    http.postJson("https://control.example/v1/config/confirm",controlHeaders(info.token,true),ack,15000);
                }catch(Exception ignored){}
            }
        }else if(info.source!=null&&"m3u".equalsIgnoreCase(info.source.mode)){
            // M3U sessions are marked verified immediately.
            info.verifiedAtMs=System.currentTimeMillis();
        }
        activeSession=info;
        // Only material changes clear the catalogs, so a resolve that returns an unchanged source
        // keeps them loaded.
        if(materialChanged)invalidateCatalogCache();
        if(!info.token.isEmpty())storage.saveToken(info.token);
        storage.saveCachedSession(info);
        rememberSavedAccess(info);
        return info;
    }

    /**
     * Maps a control reply into SessionInfo. Credentials, mode, M3U URL, partner code and playlist
     * name come from source.credentials. Mode and M3U URL then fall back to the source object
     * itself, mode finally defaults to 'panel', and an M3U source without a list URL uses its url.
     */
    private DalModels.SessionInfo parseSessionJson(JSONObject json,String tokenFallback){
        DalModels.SessionInfo s=new DalModels.SessionInfo();
        s.token=json.optString("token",tokenFallback==null?"":tokenFallback);
        s.provider=json.optString("provider","");
        s.providerId=json.optString("providerId","");
        s.revision=json.optInt("revision",1);
        s.routingRevision=json.optInt("routingRevision",1);
        // expiresAt is set only for a positive value. A null or zero value leaves the field at its
        // default.
        if(!json.isNull("expiresAt")&&json.optLong("expiresAt",0)>0)s.expiresAt=json.optLong("expiresAt");
        s.demo=json.optBoolean("demo",false);
        s.changed=json.optBoolean("changed",false);
        s.tmdbAvailable=json.optBoolean("tmdbAvailable",true);
        s.configurationConfirmed=json.optBoolean("configurationConfirmed",true);
        JSONObject src=json.optJSONObject("source");
        if(src!=null){
            DalModels.SourceConfig cfg=new DalModels.SourceConfig();
            cfg.id=src.optString("id",s.providerId);
            cfg.name=src.optString("name",s.provider);
            cfg.url=stripTrailingSlashes(src.optString("url",""));
            cfg.revision=src.optInt("revision",s.revision);
            cfg.demo=src.optBoolean("demo",s.demo);
            JSONObject creds=src.optJSONObject("credentials");
            if(creds!=null){
                cfg.username=creds.optString("username","");
                cfg.password=creds.optString("password","");
                cfg.mode=optStr(creds,"mode");
                cfg.m3uUrl=optStr(creds,"m3uUrl");
                cfg.partnerCode=optStr(creds,"partnerCode");
                cfg.playlistName=optStr(creds,"playlistName");
            }
            if(cfg.mode.isEmpty())cfg.mode=optStr(src,"mode");
            if(cfg.mode.isEmpty())cfg.mode="panel";
            if(cfg.m3uUrl.isEmpty())cfg.m3uUrl=optStr(src,"m3uUrl");
            if("m3u".equalsIgnoreCase(cfg.mode)&&cfg.m3uUrl.isEmpty())cfg.m3uUrl=cfg.url;
            if(cfg.playlistName.isEmpty())cfg.playlistName=cfg.name;
            s.source=cfg;
        }
        return s;
    }

    /**
     * Clears local state synchronously before anything else, so the repository is logged out when
     * this method returns. The server logout is best effort, and the callback receives true.
     */
    public void logout(DalModels.Callback<Boolean> cb){
        String token=storage.token();
        // Captured before clearLocalSession resets offlineDemo, so the demo session never sends a
        // server logout.
        final boolean wasOfflineDemo=offlineDemo;
        clearLocalSession();
        http.runCallback(new Callable<Boolean>(){
            public Boolean call(){
                if(!wasOfflineDemo&&token!=null&&!token.isEmpty()){
                    try{http.postJson("https://control.example/v1/logout",controlHeaders(token,true),new JSONObject(),10000);}catch(Exception ignored){}
                }
                return true;
            }
        },cb);
    }

    /**
     * Drops the session from memory and storage, re-locks parental control and invalidates every
     * catalog.
     */
    public void clearLocalSession(){
        offlineDemo=false;
        activeSession=null;
        storage.saveToken("");
        storage.saveCachedSession(null);
        storage.lockParental();
        invalidateCatalogCache();
    }

    /**
     * Catalogs are dropped first, even if the resolve that follows fails.
     */
    public void refreshAccountAndCatalog(DalModels.Callback<DalModels.SessionInfo> cb){
        http.runCallback(new Callable<DalModels.SessionInfo>(){
            public DalModels.SessionInfo call() throws Exception {
                invalidateCatalogCache();
                if(offlineDemo)return activeSession;
                String token=storage.token();
                if(token==null||token.isEmpty())throw new DalModels.DalException(401,"SESSION_EXPIRED","Faça login novamente.");
                String text=http.getText("https://control.example/v1/resolve",controlHeaders(token,true),25000,1024*1024);
                return acceptSessionPayload(new JSONObject(text),token);
            }
        },cb);
    }

    /**
     * Bumping the generation makes in-flight fetches and any running classifier discard their
     * results. Clearing inflightCatalogs makes the next request start a fresh fetch instead of
     * joining an old one. m3uRunning is cleared so a new classifier can start while an old one is
     * still winding down.
     */
    public synchronized void invalidateCatalogCache(){
        catalogGeneration++;
        catalogCache.clear();
        seriesDetailsCache.clear();
        inflightCatalogs.clear();
        m3uDone=false;
        m3uRunning=false;
    }

    private synchronized boolean isBaseCatalogCached(String type){
        return catalogCache.containsKey(type);
    }

    /** Namespace da biblioteca local por provedor e usuário. */
    private String currentScopeKey(){
        // Library data is kept per provider and username, so each account has its own favorites
        // and history. Without a source, the anonymous key is used.
        if(activeSession!=null&&activeSession.source!=null)
            return storage.accountScopeKey(activeSession.providerId,activeSession.source.username);
        return "lib_v1_anon";
    }

    // ----------------------------------------------------------------- Home

    /**
     * Itens do "Continuar assistindo" a partir da biblioteca local, sem rede.
     */
    public List<DalModels.MediaItem> homeContinueWatching(){
        // Synchronous variant that only resolves against catalogs already cached, so uncached
        // entries become placeholders. Entries are scanned newest first, at most 12 are kept, and
        // up to 4 are returned after adult partitioning.
        if(activeSession==null)return Collections.emptyList();
        Map<String,DalModels.LibraryEntry> map=storage.loadLibrary(currentScopeKey());
        List<DalModels.LibraryEntry> entries=new ArrayList<>(map.values());
        Collections.sort(entries,new Comparator<DalModels.LibraryEntry>(){public int compare(DalModels.LibraryEntry a,DalModels.LibraryEntry b){return Long.compare(b.watchedAt,a.watchedAt);}});
        DalModels.Preferences prefs=storage.loadPreferences();boolean unlocked=storage.isUnlocked();
        List<DalModels.MediaItem> items=new ArrayList<>();Set<String> seenSeries=new LinkedHashSet<>();
        for(DalModels.LibraryEntry e:entries){
            if(!("movie".equals(e.kind)||"episode".equals(e.kind)))continue;
            // Entries at 2 seconds or less, or already completed, are not listed as in progress.
            if(e.position<=2||isProgressCompleted(e.position,e.duration))continue;
            // seenSeries.add returns false for a series already seen, so only the newest episode
            // of each series is kept.
            if("episode".equals(e.kind)&&!e.seriesId.isEmpty()&&!seenSeries.add(e.seriesId))continue;
            String catType="episode".equals(e.kind)?"series":e.kind;
            // Skips entries whose catalog is not cached while parental control is enabled and not
            // unlocked.
            if(!isBaseCatalogCached(catType)&&prefs.parentalEnabled&&!unlocked)continue;
            DalModels.MediaItem item=resolveCachedItem(e);
            if(item==null)continue;
            String catKey=DalAdultRules.categoryKey(item.providerId,catType,item.categoryId);
            if(prefs.hiddenCategories.contains(catKey))continue;
            DalAdultRules.applyProtection(item,prefs,unlocked);
            if(e.protectedItem||isAdultOrProtected(item,prefs))continue;
            item.positionSec=e.position;item.savedDurationSec=e.duration;item.watchedAtMs=e.watchedAt;items.add(item);if(items.size()>=12)break;
        }
        partitionAdultLast(items,prefs);
        // Returns a copy of the first four entries so the caller does not hold a view into the
        // working list.
        if(items.size()>4)return new ArrayList<>(items.subList(0,4));
        return items;
    }

    /**
     * Background variant that first collects up to 24 candidates. It fetches the movie or series
     * catalog only when a candidate needs it, ignoring fetch failures, then applies the same
     * filters and limits as homeContinueWatching.
     */
    public void loadHomeContinueItems(DalModels.Callback<List<DalModels.MediaItem>> cb){
        http.runCallback(new Callable<List<DalModels.MediaItem>>(){
            public List<DalModels.MediaItem> call(){
                if(activeSession==null)return Collections.emptyList();
                // Fonte = biblioteca local; os itens são reidratados a partir do catálogo.
                Map<String,DalModels.LibraryEntry> map=storage.loadLibrary(currentScopeKey());
                List<DalModels.LibraryEntry> candidates=new ArrayList<>();Set<String> seenSeries=new LinkedHashSet<>();
                List<DalModels.LibraryEntry> entries=new ArrayList<>(map.values());
                Collections.sort(entries,new Comparator<DalModels.LibraryEntry>(){public int compare(DalModels.LibraryEntry a,DalModels.LibraryEntry b){return Long.compare(b.watchedAt,a.watchedAt);}});
                boolean needMovies=false,needSeries=false;
                for(DalModels.LibraryEntry e:entries){
                    if(!("movie".equals(e.kind)||"episode".equals(e.kind)))continue;
                    if(e.position<=2||isProgressCompleted(e.position,e.duration))continue;
                    if("episode".equals(e.kind)&&!e.seriesId.isEmpty()&&!seenSeries.add(e.seriesId))continue;
                    candidates.add(e);
                    if("movie".equals(e.kind))needMovies=true;else needSeries=true;
                    if(candidates.size()>=24)break;
                }
                if(candidates.isEmpty())return Collections.emptyList();
                if(needMovies){try{getOrFetchCatalog("movie");}catch(Exception ignored){}}
                if(needSeries){try{getOrFetchCatalog("series");}catch(Exception ignored){}}
                DalModels.Preferences prefs=storage.loadPreferences();boolean unlocked=storage.isUnlocked();
                List<DalModels.MediaItem> items=new ArrayList<>();
                for(DalModels.LibraryEntry e:candidates){
                    String catType="episode".equals(e.kind)?"series":e.kind;
                    if(!isBaseCatalogCached(catType)&&prefs.parentalEnabled&&!unlocked)continue;
                    DalModels.MediaItem item=resolveCachedItem(e);
                    if(item==null)continue;
                    String catKey=DalAdultRules.categoryKey(item.providerId,catType,item.categoryId);
                    if(prefs.hiddenCategories.contains(catKey))continue;
                    DalAdultRules.applyProtection(item,prefs,unlocked);
                    if(e.protectedItem||isAdultOrProtected(item,prefs))continue;
                    item.positionSec=e.position;item.savedDurationSec=e.duration;item.watchedAtMs=e.watchedAt;items.add(item);if(items.size()>=12)break;
                }
                partitionAdultLast(items,prefs);
                if(items.size()>4)return new ArrayList<>(items.subList(0,4));
                return items;
            }
        },cb);
    }

  /**
   * An episode entry is looked up by its series id in the series catalog, and any other entry by
   * its own id in its kind's catalog, using a linear scan. A hit is copied with the entry's
   * progress. A miss yields a placeholder named 'Título ' followed by the id.
   */
  private DalModels.MediaItem resolveCachedItem(DalModels.LibraryEntry entry) {
    String baseKind = "episode".equals(entry.kind) ? "series" : entry.kind;
    String itemId = "episode".equals(entry.kind) && !entry.seriesId.isEmpty()
        ? entry.seriesId
        : entry.id;
    synchronized (this) {
      CachedCatalog cached = catalogCache.get(baseKind);
      if (cached != null) {
        for (DalModels.MediaItem item : cached.items) {
          if (item.id.equals(itemId)) {
            return cloneItemWithProgress(item, entry);
          }
        }
      }
    }
    // Not in the cached catalog: build a placeholder item from the library entry.
    DalModels.MediaItem item = new DalModels.MediaItem();
    item.providerId = entry.providerId;
    item.kind = entry.kind;
    item.id = entry.id;
    item.episodeSeriesId = entry.seriesId;
    item.categoryId = entry.categoryId != null ? entry.categoryId : "";
    item.protectedItem = entry.protectedItem;
    // Without catalog data, a protected entry is also treated as adult.
    item.adultFlag = entry.protectedItem;
    item.name = "Título " + entry.id;
    item.positionSec = entry.position;
    item.savedDurationSec = entry.duration;
    item.watchedAtMs = entry.watchedAt;
    return item;
  }

  /**
   * For an episode entry, the copy takes the episode's kind and id and stores the catalog item's
   * id as episodeSeriesId. For any other entry, the copy keeps the catalog item's kind and id.
   * protectedItem and locked are not copied.
   */
  private static DalModels.MediaItem cloneItemWithProgress(
      DalModels.MediaItem item,
      DalModels.LibraryEntry entry) {
    DalModels.MediaItem out = new DalModels.MediaItem();
    out.providerId = item.providerId;
    out.kind = "episode".equals(entry.kind) ? "episode" : item.kind;
    out.id = "episode".equals(entry.kind) ? entry.id : item.id;
    out.episodeSeriesId = "episode".equals(entry.kind) ? item.id : "";
    out.name = item.name;
    out.image = item.image;
    out.categoryId = item.categoryId;
    out.categoryName = item.categoryName;
    out.containerExt = item.containerExt;
    out.directSource = item.directSource;
    out.adultFlag = item.adultFlag;
    out.m3uAdult = item.m3uAdult;
    out.positionSec = entry.position;
    out.savedDurationSec = entry.duration;
    out.watchedAtMs = entry.watchedAt;
    return out;
  }

  /**
   * Builds one page for a kind, category, query and sort mode. 'favorites' and 'history' are
   * assembled from the library. Other kinds come from the cached catalog, with synthetic
   * categories first: recent for live, continue for movie and series, then all and favorites,
   * followed by the real categories with protected ones last.
   */
  public void loadCatalog(
      final String kind,
      final String categoryId,
      final String query,
      final String sortMode,
      final boolean refresh,
      DalModels.Callback<DalModels.CatalogPage> callback) {
    http.runCallback(new Callable<DalModels.CatalogPage>() {
      @Override
      public DalModels.CatalogPage call() throws Exception {
        if (activeSession == null || activeSession.source == null) {
          throw new DalModels.DalException(401, "SESSION_EXPIRED", "Faça login para continuar.");
        }
        if (refresh) {
          invalidateCatalogCache();
        }

        DalModels.Preferences preferences = storage.loadPreferences();
        boolean parentalUnlocked = storage.isUnlocked();
        String scopeKey = currentScopeKey();
        Map<String, DalModels.LibraryEntry> library = storage.loadLibrary(scopeKey);

        if ("favorites".equals(kind) || "history".equals(kind)) {
          // Library pages load every base catalog their entries refer to, ignoring failures, so
          // entries resolve to real items instead of placeholders where possible.
          ensureBaseCatalogsLoadedForLibrary(library);
          List<DalModels.MediaItem> libraryItems = new ArrayList<>();
          for (DalModels.LibraryEntry entry : library.values()) {
            // Favorites keeps entries marked favorite. History keeps watched entries that are not
            // live.
            if ("favorites".equals(kind) ? !entry.favorite : entry.watchedAt <= 0 || "live".equals(entry.kind)) {
              continue;
            }
            String resolvedBaseKind = "episode".equals(entry.kind) ? "series" : entry.kind;
            DalModels.MediaItem item = resolveCachedItem(entry);
            String catKey = DalAdultRules.categoryKey(item.providerId, resolvedBaseKind, item.categoryId);
            if (preferences.hiddenCategories.contains(catKey)) {
              continue;
            }
            DalAdultRules.applyProtection(item, preferences, parentalUnlocked);
            // History hides adult or protected items. Favorites keeps them and relies on the
            // locked flag set by protection.
            if ("history".equals(kind) && (entry.protectedItem || isAdultOrProtected(item, preferences))) {
              continue;
            }
            if (!isBaseCatalogCached(resolvedBaseKind) && preferences.parentalEnabled && !parentalUnlocked) {
              item.locked = true;
            }
            // During a search, locked items are dropped instead of being shown as locked.
            if (query != null && !query.trim().isEmpty() && item.locked) {
              continue;
            }
            if (queryMatchesNonLive(item, query)) {
              libraryItems.add(item);
            }
          }
          sortItems(libraryItems, sortMode);
          partitionAdultLast(libraryItems, preferences);
          return new DalModels.CatalogPage(
              Collections.<DalModels.CategoryItem>emptyList(),
              libraryItems,
              libraryItems.size(),
              libraryItems.size(),
              false,
              false);
        }

        // Shared fetch. It may block while another caller's fetch for the same kind finishes.
        CachedCatalog cached = getOrFetchCatalog(kind);
        // Opening live for a non-demo source starts the background pass that tags channels with
        // their M3U group and adult flag. The pass itself returns early for M3U sources.
        if ("live".equals(kind) && !offlineDemo && !m3uDone && !m3uRunning) {
          startBackgroundM3uClassifier();
        }
        boolean recentCategory = "__dal_red_recent__".equals(categoryId);
        boolean continueCategory = "__dal_red_continue__".equals(categoryId);
        boolean favoritesCategory = "__dal_red_fav__".equals(categoryId);

        // Counts per category, the total and the favorites count include only items outside hidden
        // categories. Protection is applied first, so locked favorites do not count.
        Map<String, Integer> realCounts = new HashMap<>();
        int totalCount = 0;
        int favCount = 0;
        for (DalModels.MediaItem item : cached.items) {
          String catKey = DalAdultRules.categoryKey(item.providerId, kind, item.categoryId);
          if (preferences.hiddenCategories.contains(catKey)) {
            continue;
          }
          DalAdultRules.applyProtection(item, preferences, parentalUnlocked);
          // Library keys have the form 'kind:id', for example 'movie:101'.
          DalModels.LibraryEntry entry = library.get(item.kind + ":" + item.id);
          totalCount++;
          Integer count = realCounts.get(item.categoryId);
          realCounts.put(item.categoryId, count == null ? 1 : count + 1);
          if (!item.locked && entry != null && entry.favorite) {
            favCount++;
          }
        }

        List<DalModels.MediaItem> recentItems = "live".equals(kind)
            ? buildRecentLiveItems(library, cached, preferences, parentalUnlocked)
            : Collections.<DalModels.MediaItem>emptyList();
        List<DalModels.MediaItem> continueItems = ("movie".equals(kind) || "series".equals(kind))
            ? buildContinueItemsForKind(kind, library, cached, preferences, parentalUnlocked)
            : Collections.<DalModels.MediaItem>emptyList();
        List<DalModels.CategoryItem> finalCategories = new ArrayList<>();
        if ("live".equals(kind)) {
          finalCategories.add(new DalModels.CategoryItem(
              "__dal_red_recent__", "Vistos recentemente", false, false, recentItems.size()));
        } else if ("movie".equals(kind) || "series".equals(kind)) {
          finalCategories.add(new DalModels.CategoryItem(
              "__dal_red_continue__", "Continuar assistindo", false, false, continueItems.size()));
        }
        finalCategories.add(new DalModels.CategoryItem("", "Todos", false, false, totalCount));
        finalCategories.add(new DalModels.CategoryItem(
            "__dal_red_fav__", "Favoritos", false, false, favCount));

        List<DalModels.CategoryItem> normalCats = new ArrayList<>();
        List<DalModels.CategoryItem> protectedCats = new ArrayList<>();
        for (DalModels.CategoryItem category : cached.categories) {
          String catKey = DalAdultRules.categoryKey(activeSession.providerId, kind, category.id);
          if (preferences.hiddenCategories.contains(catKey)) {
            continue;
          }
          Integer real = realCounts.get(category.id);
          // Counts taken from the items replace the server's count. A category with no items is
          // dropped unless it is adult.
          int count = real != null ? real : category.count;
          if (count <= 0 && !category.adult) {
            continue;
          }
          // A category is blocked when the user blocked it, or when it is adult and parental
          // control is on. A blocked category is shown locked, under a neutral name, until
          // parental control is unlocked.
          boolean blocked = preferences.blockedCategories.contains(catKey)
              || (preferences.parentalEnabled && category.adult);
          boolean locked = blocked && !parentalUnlocked;
          String name = locked ? "Conteúdo protegido" : normalizeCategoryTitle(category.name);
          DalModels.CategoryItem catItem = new DalModels.CategoryItem(
              category.id, name, locked, category.adult, count);
          // Locked, adult and user-blocked categories go to the end, after all normal categories.
          if (locked || category.adult || preferences.blockedCategories.contains(catKey)) {
            protectedCats.add(catItem);
          } else {
            normalCats.add(catItem);
          }
        }
        finalCategories.addAll(normalCats);
        finalCategories.addAll(protectedCats);

        boolean hasQuery = query != null && !query.trim().isEmpty();
        List<DalModels.MediaItem> items;
        // Live searches rank by match score. Other kinds use a plain containment test.
        boolean liveSearchActive = "live".equals(kind) && hasQuery;
        if (recentCategory) {
          if (hasQuery) {
            items = new ArrayList<>();
            for (DalModels.MediaItem item : recentItems) {
              // Recent live items are filtered by match score but keep their newest-first order.
              if (DalAdultRules.liveMatchScore(item.name, query) > 0) {
                items.add(item);
              }
            }
          } else {
            items = recentItems;
          }
        } else if (continueCategory) {
          if (hasQuery) {
            items = new ArrayList<>();
            for (DalModels.MediaItem item : continueItems) {
              if (queryMatchesNonLive(item, query)) {
                items.add(item);
              }
            }
          } else {
            items = continueItems;
          }
        } else {
          items = new ArrayList<>();
          List<ScoredItem> scoredLive = liveSearchActive ? new ArrayList<ScoredItem>() : null;
          for (DalModels.MediaItem item : cached.items) {
            String catKey = DalAdultRules.categoryKey(item.providerId, kind, item.categoryId);
            if (preferences.hiddenCategories.contains(catKey)) {
              continue;
            }
            DalAdultRules.applyProtection(item, preferences, parentalUnlocked);
            DalModels.LibraryEntry entry = library.get(item.kind + ":" + item.id);
            // The favorites category ignores categoryId and keeps unlocked favorites from every
            // category.
            if (favoritesCategory) {
              if (item.locked || entry == null || !entry.favorite) {
                continue;
              }
            } else if (categoryId != null && !categoryId.isEmpty() && !categoryId.equals(item.categoryId)) {
              continue;
            }
            // Progress is written onto the cached item itself, so it stays on that object for
            // later pages.
            if (entry != null) {
              item.positionSec = entry.position;
              item.savedDurationSec = entry.duration;
              item.watchedAtMs = entry.watchedAt;
            }
            if (hasQuery) {
              if (item.locked) {
                continue;
              }
              if (liveSearchActive) {
                int score = DalAdultRules.liveMatchScore(item.name, query);
                if (score > 0) {
                  scoredLive.add(new ScoredItem(item, score));
                }
              } else if (queryMatchesNonLive(item, query)) {
                items.add(item);
              }
            } else {
              items.add(item);
            }
          }
          // Collections.sort is stable, so live matches with equal scores keep catalog order.
          if (scoredLive != null) {
            // Best live matches first.
            Collections.sort(scoredLive, new Comparator<ScoredItem>() {
              @Override
              public int compare(ScoredItem a, ScoredItem b) {
                return Integer.compare(b.score, a.score);
              }
            });
            for (ScoredItem scored : scoredLive) {
              items.add(scored.item);
            }
          }
        }

        // Scored live results and the recent and continue lists keep their own order. Everything
        // else is sorted by the requested mode.
        if (!liveSearchActive && !recentCategory && !continueCategory) {
          sortItems(items, sortMode);
        }
        // The recent list is already free of adult channels, so it is not partitioned.
        if (!recentCategory) {
          partitionAdultLast(items, preferences);
        }

        int matchCount = 0;
        int hiddenCount = 0;
        // A search inside a specific category also counts matches across all visible categories.
        // hiddenCount is how many of those fall outside the shown list. For example, 30 matches
        // overall with 12 shown gives hiddenCount 18.
        if (hasQuery && categoryId != null && !categoryId.isEmpty()) {
          int unfilteredMatches = 0;
          for (DalModels.MediaItem item : cached.items) {
            String catKey = DalAdultRules.categoryKey(item.providerId, kind, item.categoryId);
            if (preferences.hiddenCategories.contains(catKey)) {
              continue;
            }
            DalAdultRules.applyProtection(item, preferences, parentalUnlocked);
            if (item.locked) {
              continue;
            }
            if (liveSearchActive ? DalAdultRules.liveMatchScore(item.name, query) > 0
                : queryMatchesNonLive(item, query)) {
              unfilteredMatches++;
            }
          }
          matchCount = unfilteredMatches;
          hiddenCount = Math.max(0, unfilteredMatches - items.size());
        }

        String extraScopeKind = "";
        int extraScopeCount = 0;
        List<DalModels.MediaItem> extraScopeItems = Collections.emptyList();
        // Movie and series searches also search the other kind. At most 24 of those items are
        // returned along with the full count. Any failure just leaves the extra scope empty.
        if (hasQuery && ("movie".equals(kind) || "series".equals(kind))) {
          try {
            String otherKind = "movie".equals(kind) ? "series" : "movie";
            CachedCatalog otherCached = getOrFetchCatalog(otherKind);
            List<DalModels.MediaItem> otherItems = new ArrayList<>();
            for (DalModels.MediaItem item : otherCached.items) {
              String catKey = DalAdultRules.categoryKey(item.providerId, otherKind, item.categoryId);
              if (preferences.hiddenCategories.contains(catKey)) {
                continue;
              }
              DalAdultRules.applyProtection(item, preferences, parentalUnlocked);
              if (item.locked) {
                continue;
              }
              if (queryMatchesNonLive(item, query)) {
                DalModels.LibraryEntry entry = library.get(item.kind + ":" + item.id);
                if (entry != null) {
                  item.positionSec = entry.position;
                  item.savedDurationSec = entry.duration;
                  item.watchedAtMs = entry.watchedAt;
                }
                otherItems.add(item);
              }
            }
            sortItems(otherItems, sortMode);
            partitionAdultLast(otherItems, preferences);
            extraScopeCount = otherItems.size();
            extraScopeItems = otherItems.size() > 24
                ? new ArrayList<>(otherItems.subList(0, 24))
                : otherItems;
            extraScopeKind = otherKind;
          } catch (Throwable ignored) {
            // catálogo cruzado opcional
          }
        }

        return new DalModels.CatalogPage(
            finalCategories,
            items,
            items.size(),
            cached.items.size(),
            false,
            continueCategory,
            matchCount,
            hiddenCount,
            extraScopeKind,
            extraScopeCount,
            extraScopeItems);
      }
    }, callback);
  }

  /**
   * Lists in-progress movies, or for series one item per series taken from its newest watched
   * episode, newest first. Items are resolved through an id index of the cached catalog, and
   * entries missing from the catalog are dropped.
   */
  private List<DalModels.MediaItem> buildContinueItemsForKind(
      String kind,
      Map<String, DalModels.LibraryEntry> library,
      CachedCatalog cached,
      DalModels.Preferences preferences,
      boolean parentalUnlocked) {
    List<DalModels.LibraryEntry> progressEntries = new ArrayList<>();
    for (DalModels.LibraryEntry entry : library.values()) {
      if ("movie".equals(kind) && !"movie".equals(entry.kind)) {
        continue;
      }
      if ("series".equals(kind) && !"episode".equals(entry.kind)) {
        continue;
      }
      // The progress window is the same as on the home screen: more than 2 seconds in and not yet
      // completed.
      if (entry.position <= 2 || isProgressCompleted(entry.position, entry.duration)) {
        continue;
      }
      progressEntries.add(entry);
    }
    Collections.sort(progressEntries, new Comparator<DalModels.LibraryEntry>() {
      @Override
      public int compare(DalModels.LibraryEntry a, DalModels.LibraryEntry b) {
        return Long.compare(b.watchedAt, a.watchedAt);
      }
    });

    List<DalModels.MediaItem> out = new ArrayList<>();
    java.util.Set<String> seenSeries = new java.util.LinkedHashSet<>();
    // The index is built once per call. When ids repeat, the last item wins.
    Map<String, DalModels.MediaItem> byId = new HashMap<>(cached.items.size());
    for (DalModels.MediaItem item : cached.items) {
      byId.put(item.id, item);
    }

    for (DalModels.LibraryEntry entry : progressEntries) {
      String targetId = "episode".equals(entry.kind) ? entry.seriesId : entry.id;
      // seenSeries is marked before the catalog lookup, so a series whose item is missing is
      // skipped entirely instead of falling back to an older episode.
      if ("series".equals(kind) && !seenSeries.add(targetId)) {
        continue;
      }
      DalModels.MediaItem item = byId.get(targetId);
      if (item == null) {
        continue;
      }
      String catKey = DalAdultRules.categoryKey(item.providerId, kind, item.categoryId);
      if (preferences.hiddenCategories.contains(catKey)) {
        continue;
      }
      DalAdultRules.applyProtection(item, preferences, parentalUnlocked);
      if (entry.protectedItem || isAdultOrProtected(item, preferences)) {
        continue;
      }
      out.add(cloneItemWithProgress(item, entry));
    }
    return out;
  }

  /**
   * Pairs a live item with its search score so that matches can be sorted best first.
   */
  private static final class ScoredItem {
    final DalModels.MediaItem item;
    final int score;

    ScoredItem(DalModels.MediaItem item, int score) {
      this.item = item;
      this.score = score;
    }
  }

  /**
   * Lists recently watched live channels, newest first, up to 40. Protected or adult channels are
   * excluded by entry flags, by item flags and by name or group, and any channel still locked
   * after protection is excluded too.
   */
  private List<DalModels.MediaItem> buildRecentLiveItems(
      Map<String, DalModels.LibraryEntry> library,
      CachedCatalog cached,
      DalModels.Preferences preferences,
      boolean parentalUnlocked) {
    List<DalModels.LibraryEntry> recentEntries = new ArrayList<>();
    for (DalModels.LibraryEntry entry : library.values()) {
      if ("live".equals(entry.kind) && entry.watchedAt > 0) {
        recentEntries.add(entry);
      }
    }
    Collections.sort(recentEntries, new Comparator<DalModels.LibraryEntry>() {
      @Override
      public int compare(DalModels.LibraryEntry a, DalModels.LibraryEntry b) {
        return Long.compare(b.watchedAt, a.watchedAt);
      }
    });

    List<DalModels.MediaItem> out = new ArrayList<>();
    Map<String, DalModels.MediaItem> byId = new HashMap<>(cached.items.size());
    for (DalModels.MediaItem item : cached.items) {
      byId.put(item.id, item);
    }
    for (DalModels.LibraryEntry entry : recentEntries) {
      if (entry.protectedItem) {
        continue;
      }
      DalModels.MediaItem item = byId.get(entry.id);
      if (item == null
          || item.protectedItem
          || item.adultFlag
          || item.locked
          || item.m3uAdult) {
        continue;
      }
      String catKey = DalAdultRules.categoryKey(item.providerId, "live", item.categoryId);
      if (preferences.hiddenCategories.contains(catKey)) {
        continue;
      }
      // The name and group check runs before applyProtection, so adult channels are excluded even
      // when parental control is off.
      if (DalAdultRules.isAdultNameOrGroup(item.name, item.categoryName)) {
        continue;
      }
      DalAdultRules.applyProtection(item, preferences, parentalUnlocked);
      if (item.locked || item.protectedItem) {
        continue;
      }
      out.add(cloneItemWithProgress(item, entry));
      if (out.size() >= 40) {
        break;
      }
    }
    return out;
  }

  /**
   * Cleans a category label. Non-breaking spaces become spaces, and decorative brackets, bullets,
   * stars, dashes and underscores are trimmed from both ends. Inner pipes become ' - ' and runs of
   * spaces collapse. For example '★ | Filmes | Ação ★' becomes 'Filmes - Ação'. If nothing is
   * left, the trimmed original is returned.
   */
  private static String normalizeCategoryTitle(String name) {
    if (name == null) {
      return "";
    }
    String value = name.replace('\u00a0', ' ').trim();
    value = value.replaceAll("^[\\|\\[\\(\\{•●▪»«★☆\\-_\\s]+", "");
    value = value.replaceAll("[\\|\\]\\)\\}•●▪»«★☆\\-_\\s]+$", "");
    value = value.replaceAll("\\s*\\|\\s*", " - ");
    value = value.replaceAll("\\s{2,}", " ").trim();
    return value.isEmpty() ? name.trim() : value;
  }

  /**
   * Any entry kind other than live or movie, including episode, triggers a load of the series
   * catalog.
   */
  private void ensureBaseCatalogsLoadedForLibrary(Map<String, DalModels.LibraryEntry> library) {
    boolean needLive = false;
    boolean needMovie = false;
    boolean needSeries = false;
    for (DalModels.LibraryEntry entry : library.values()) {
      if ("live".equals(entry.kind)) {
        needLive = true;
      } else if ("movie".equals(entry.kind)) {
        needMovie = true;
      } else {
        needSeries = true;
      }
    }
    // Each catalog is loaded on its own; a failure leaves the others unaffected.
    if (needLive) {
      try {
        getOrFetchCatalog("live");
      } catch (Exception ignored) {
      }
    }
    if (needMovie) {
      try {
        getOrFetchCatalog("movie");
      } catch (Exception ignored) {
      }
    }
    if (needSeries) {
      try {
        getOrFetchCatalog("series");
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * Performs network I/O when the kind is not cached yet. It returns the cached list itself, with
   * no hidden or parental filtering applied.
   */
  public List<DalModels.CategoryItem> loadCategoriesRaw(String kind)
      throws DalModels.DalException {
    return getOrFetchCatalog(kind).categories;
  }

    /**
     * Returns the cached catalog, or runs at most one fetch per generation and kind. The first
     * caller creates a FutureTask under the lock and runs it on its own thread outside the lock.
     * Later callers in the same generation find the task in inflightCatalogs and block in get.
     * Offline demo catalogs are built and cached inline.
     */
    private CachedCatalog getOrFetchCatalog(String kind) throws DalModels.DalException {
        final String cacheKey;
        final FutureTask<CachedCatalog> task;
        final boolean runTask;
        synchronized (this) {
            CachedCatalog cached = catalogCache.get(kind);
            if (cached != null) return cached;
            if (offlineDemo) {
                CachedCatalog demo = buildOfflineDemoCatalog(kind);
                catalogCache.put(kind, demo);
                return demo;
            }
            final int generationSnapshot = catalogGeneration;
            final DalModels.SessionInfo sessionSnapshot = activeSession;
            final DalModels.SourceConfig sourceConfig = sessionSnapshot != null ? sessionSnapshot.source : null;
            // Because && binds tighter than ||, this fails when there is no source, or when the
            // source has neither a panel URL nor an M3U URL.
            if (sourceConfig == null || sourceConfig.url.isEmpty() && sourceConfig.m3uUrl.isEmpty()) {
                throw new DalModels.DalException(401, "SESSION_EXPIRED", "Sessão expirada.");
            }
            cacheKey = generationSnapshot + ":" + kind;
            FutureTask<CachedCatalog> existing = inflightCatalogs.get(cacheKey);
            if (existing != null) {
                task = existing;
                runTask = false;
            } else {
                task = new FutureTask<>(new Callable<CachedCatalog>() {
                    @Override
                    public CachedCatalog call() throws Exception {
                        if ("m3u".equalsIgnoreCase(sourceConfig.mode)) {
                            return fetchM3uCatalogForKind(sourceConfig, kind, generationSnapshot, sessionSnapshot);
                        }
                        return fetchXtreamCatalogDirect(sourceConfig, sessionSnapshot, kind, generationSnapshot);
                    }
                });
                inflightCatalogs.put(cacheKey, task);
                runTask = true;
            }
        }
        if (runTask) {
            try {
                // Runs on the caller's thread. The finally block removes the entry only if it
                // still maps to this task, because an invalidation may have cleared it or a newer
                // generation may have used the key space.
                task.run();
            } finally {
                synchronized (this) {
                    if (inflightCatalogs.get(cacheKey) == task) inflightCatalogs.remove(cacheKey);
                }
            }
        }
        // For the caller that ran the task, get returns at once. Other callers wait here for the
        // result.
        try {
            return task.get();
        } catch (ExecutionException ex) {
            Throwable cause = ex.getCause();
            // Unwraps the task's failure so callers see the original DalException or
            // RuntimeException. Any other cause becomes a 502 CATALOG_ERROR.
            if (cause instanceof DalModels.DalException) throw (DalModels.DalException) cause;
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            throw new DalModels.DalException(502, "CATALOG_ERROR", cause != null && cause.getMessage() != null ? cause.getMessage() : "Falha ao carregar catálogo.");
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            // Restores the interrupt flag before reporting the interruption as a DalException.
            throw new DalModels.DalException(0, "INTERRUPTED", "Operação interrompida.");
        }
    }

    /**
     * Loads the categories, then streams the item list for the kind and parses it incrementally
     * with JsonReader. Category counts come from the parsed items. The result is cached only if
     * the generation and session are unchanged, and it is returned in either case.
     */
    private CachedCatalog fetchXtreamCatalogDirect(DalModels.SourceConfig source, DalModels.SessionInfo session, String kind, int expectedGeneration) throws DalModels.DalException {
        String actionCat = "live".equals(kind) ? "get_live_categories" : "movie".equals(kind) ? "get_vod_categories" : "get_series_categories";
        String actionStreams = "live".equals(kind) ? "get_live_streams" : "movie".equals(kind) ? "get_vod_streams" : "get_series";
        String base = source.url + "/player_api.php?username=" + DalHttp.encodeParam(source.username) + "&password=" + DalHttp.encodeParam(source.password) + "&action=";
        // Categories may arrive as an array or as an object of objects. An empty or null body is
        // allowed.
        JSONArray catsJson = fetchJsonArrayLenient(base + actionCat, 90000, true);
        List<DalModels.CategoryItem> categories = new ArrayList<>(catsJson.length());
        final Map<String, String> categoryNames = new HashMap<>();
        final Map<String, Integer> categoryCounts = new HashMap<>();
        for (int i = 0; i < catsJson.length(); i++) {
            JSONObject o = catsJson.optJSONObject(i);
            if (o == null) continue;
            String id = optStr(o, "category_id");
            // Categories without an id are dropped. An empty name becomes 'Geral'.
            String name = normalizeCategoryTitle(optStr(o, "category_name"));
            if (id.isEmpty()) continue;
            if (name.isEmpty()) name = "Geral";
            categoryNames.put(id, name);
            DalModels.CategoryItem item = new DalModels.CategoryItem(
                id,
                name,
                false,
                DalAdultRules.isAdultNameOrGroup(name, null),
                0
            );
            categories.add(item);
        }
        final String providerId = session != null ? session.providerId : source.id;
        final List<DalModels.MediaItem> items = new ArrayList<>();
        http.streamGet(base + actionStreams, null, 90000, new DalHttp.StreamConsumer() {
            @Override
            public void onStream(InputStream inputStream) throws Exception {
                readStreamedCatalogItems(inputStream, kind, providerId, categoryNames, categoryCounts, items);
            }
        });
        Map<String, Integer> adultCountByCategory = new HashMap<>();
        for (DalModels.MediaItem item : items) {
            if (item.adultFlag || item.m3uAdult) {
                adultCountByCategory.put(item.categoryId, (adultCountByCategory.containsKey(item.categoryId) ? adultCountByCategory.get(item.categoryId) : 0) + 1);
            }
        }
        for (DalModels.CategoryItem cat : categories) {
            Integer catCount = categoryCounts.get(cat.id);
            cat.count = catCount == null ? 0 : catCount;
            Integer adultCount = adultCountByCategory.get(cat.id);
            // A category becomes adult when every one of its items is adult. For example, 5 items
            // with 5 adult qualifies and 5 with 4 does not. Empty categories keep the flag derived
            // from their name.
            if (cat.count > 0 && adultCount != null && adultCount == cat.count) cat.adult = true;
        }
        CachedCatalog result = new CachedCatalog(categories, items);
        synchronized (DalRepository.this) {
            if (expectedGeneration == catalogGeneration && session == activeSession) {
                catalogCache.put(kind, result);
            }
            return result;
        }
    }

    /**
     * Accepts a body that is an array of objects, an object whose values are objects, or null.
     * Non-object elements are skipped, and any other top-level token fails with JSONException.
     */
    private void readStreamedCatalogItems(InputStream inputStream, String kind, String providerId, Map<String, String> categoryNames, Map<String, Integer> categoryCounts, List<DalModels.MediaItem> items) throws Exception {
        // Skip a UTF-8 byte order mark if present
        PushbackInputStream pushback = new PushbackInputStream(inputStream, 3);
        byte[] bom = new byte[3];
        int read = pushback.read(bom, 0, bom.length);
        // A full 3-byte read is pushed back unless it is the UTF-8 BOM. A shorter read pushes back
        // whatever bytes arrived.
        if (read == 3) {
            if ((bom[0] & 0xFF) != 0xEF || (bom[1] & 0xFF) != 0xBB || (bom[2] & 0xFF) != 0xBF) {
                pushback.unread(bom, 0, 3);
            }
        } else if (read > 0) {
            pushback.unread(bom, 0, read);
        }

        try (JsonReader reader = new JsonReader(new BufferedReader(new InputStreamReader(pushback, "UTF-8"), 32768))) {
            // Lenient mode lets the parser accept relaxed JSON syntax in the provider's reply.
            reader.setLenient(true);
            JsonToken token = reader.peek();
            if (token == JsonToken.BEGIN_ARRAY) {
                reader.beginArray();
                while (reader.hasNext()) {
                    if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                        appendParsedMediaItem(readStreamObject(reader, 0), kind, providerId, categoryNames, categoryCounts, items);
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endArray();
            } else if (token == JsonToken.BEGIN_OBJECT) {
                reader.beginObject();
                while (reader.hasNext()) {
                    reader.nextName();
                    if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                        appendParsedMediaItem(readStreamObject(reader, 0), kind, providerId, categoryNames, categoryCounts, items);
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
            } else if (token == JsonToken.NULL) {
                reader.nextNull();
            } else {
                throw new JSONException("Unexpected catalog token: " + token);
            }
        }
    }

    /**
     * Copies one JSON object into a JSONObject. Numbers are kept as strings, null members are left
     * out, and containers below four further levels of nesting are skipped.
     */
    private static JSONObject readStreamObject(JsonReader reader, int depth) throws Exception {
        JSONObject object = new JSONObject();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            JsonToken token = reader.peek();
            if (token == JsonToken.NULL) {
                reader.nextNull();
            } else if (token == JsonToken.BOOLEAN) {
                object.put(name, reader.nextBoolean());
            } else if (token == JsonToken.STRING || token == JsonToken.NUMBER) {
                object.put(name, reader.nextString());
            } else if (token == JsonToken.BEGIN_OBJECT && depth < 4) {
                object.put(name, readStreamObject(reader, depth + 1));
            } else if (token == JsonToken.BEGIN_ARRAY && depth < 4) {
                object.put(name, readStreamArray(reader, depth + 1));
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return object;
    }

    /**
     * Same rules as readStreamObject, except that nulls are kept as JSONObject.NULL so element
     * positions are preserved.
     */
    private static JSONArray readStreamArray(JsonReader reader, int depth) throws Exception {
        JSONArray array = new JSONArray();
        reader.beginArray();
        while (reader.hasNext()) {
            JsonToken token = reader.peek();
            if (token == JsonToken.NULL) {
                reader.nextNull();
                array.put(JSONObject.NULL);
            } else if (token == JsonToken.BOOLEAN) {
                array.put(reader.nextBoolean());
            } else if (token == JsonToken.STRING || token == JsonToken.NUMBER) {
                array.put(reader.nextString());
            } else if (token == JsonToken.BEGIN_OBJECT && depth < 4) {
                array.put(readStreamObject(reader, depth + 1));
            } else if (token == JsonToken.BEGIN_ARRAY && depth < 4) {
                array.put(readStreamArray(reader, depth + 1));
            } else {
                reader.skipValue();
            }
        }
        reader.endArray();
        return array;
    }

    /**
     * Series take series_id and other kinds take stream_id, each falling back to 'id'. Items
     * without any id are dropped. The name falls back to title, the image to movie_image, and
     * 'num' defaults to the next list position. The item's category count is increased by one.
     */
    private static void appendParsedMediaItem(JSONObject o, String kind, String providerId, Map<String, String> categoryNames, Map<String, Integer> categoryCounts, List<DalModels.MediaItem> items) {
        if (o == null) return;
        String id = optStr(o, "series".equals(kind) ? "series_id" : "stream_id");
        if (id.isEmpty()) id = optStr(o, "id");
        if (id.isEmpty()) return;
        DalModels.MediaItem m = new DalModels.MediaItem();
        m.providerId = providerId;
        m.kind = kind;
        m.id = id;
        m.number = o.optInt("num", items.size() + 1);
        m.name = optStr(o, "name");
        if (m.name.isEmpty()) m.name = optStr(o, "title");
        m.categoryId = optStr(o, "category_id");
        m.categoryName = categoryNames.containsKey(m.categoryId) ? categoryNames.get(m.categoryId) : "";
        m.image = optStr(o, "series".equals(kind) ? "cover" : "stream_icon");
        if (m.image.isEmpty()) m.image = optStr(o, "movie_image");
        m.containerExt = optStr(o, "container_extension");
        m.directSource = optStr(o, "direct_source");
        m.rating = optStr(o, "rating");
        m.plot = optStr(o, "plot");
        m.genres = optStr(o, "genre");
        m.cast = optStr(o, "cast");
        m.director = optStr(o, "director");
        // The year comes from releaseDate, or from year when releaseDate is shorter than four
        // characters.
        m.year = extractYear(optStr(o, "releaseDate"), optStr(o, "year"));
        m.hasArchive = "1".equals(optStr(o, "tv_archive")) || "1".equals(optStr(o, "has_archive"));
        m.addedTs = parseAddedTimestamp(o);
        m.adultFlag = DalAdultRules.isAdultEntry(o, m.categoryName);
        // Live items start as m3uUnknown until the background classifier has matched them.
        m.m3uUnknown = "live".equals(kind);
        items.add(m);
        categoryCounts.put(m.categoryId, (categoryCounts.containsKey(m.categoryId) ? categoryCounts.get(m.categoryId) : 0) + 1);
    }

    /**
     * Downloads and parses the whole M3U once, splitting entries into live and movie by URL. All
     * three kinds are cached together, so a later request for another kind is served from the
     * cache. The series list stays empty because no entry is classified as series.
     */
    private CachedCatalog fetchM3uCatalogForKind(DalModels.SourceConfig source, final String kind, int expectedGeneration, DalModels.SessionInfo session) throws DalModels.DalException {
        // Another caller may have cached this kind already while this fetch was waiting to run.
        synchronized (DalRepository.this) {
            CachedCatalog ready = catalogCache.get(kind);
            if (ready != null) return ready;
        }
        String url = !source.m3uUrl.isEmpty() ? source.m3uUrl : source.url;
        if (url.isEmpty()) throw new DalModels.DalException(400, "M3U_URL_REQUIRED", "URL da lista M3U ausente.");
        final Map<String, List<DalModels.CategoryItem>> categoriesByKind = new HashMap<>();
        categoriesByKind.put("live", new ArrayList<DalModels.CategoryItem>());
        categoriesByKind.put("movie", new ArrayList<DalModels.CategoryItem>());
        categoriesByKind.put("series", new ArrayList<DalModels.CategoryItem>());
        final Map<String, Map<String, DalModels.CategoryItem>> categoryById = new HashMap<>();
        categoryById.put("live", new HashMap<String, DalModels.CategoryItem>());
        categoryById.put("movie", new HashMap<String, DalModels.CategoryItem>());
        categoryById.put("series", new HashMap<String, DalModels.CategoryItem>());
        final Map<String, List<DalModels.MediaItem>> itemsByKind = new HashMap<>();
        itemsByKind.put("live", new ArrayList<DalModels.MediaItem>());
        itemsByKind.put("movie", new ArrayList<DalModels.MediaItem>());
        itemsByKind.put("series", new ArrayList<DalModels.MediaItem>());
        // Single-element arrays carry parser state across lines because the anonymous consumer can
        // only capture final locals. An #EXTINF line sets the group, name and logo used by the
        // next URL line.
        final String[] group = new String[]{"Geral"};
        final String[] tvgName = new String[]{""};
        final String[] tvgLogo = new String[]{""};
        final int[] seq = new int[]{0};
        // The provider id comes from the live session at parse time, falling back to the source
        // id.
        final String providerId = activeSession != null ? activeSession.providerId : source.id;
        DalHttp.LineConsumer lineConsumer = new DalHttp.LineConsumer() {
            @Override
            public void onLine(String line) {
                String t = line.trim();
                if (t.isEmpty() || t.startsWith("#EXTM3U")) return;
                if (t.startsWith("#EXTINF:")) {
                    Matcher g = GROUP_ATTR.matcher(t);
                    // A missing or blank group-title becomes 'Geral'.
                    group[0] = g.find() && !g.group(1).trim().isEmpty() ? g.group(1).trim() : "Geral";
                    Matcher logo = TVG_LOGO_ATTR.matcher(t);
                    tvgLogo[0] = logo.find() ? logo.group(1).trim() : "";
                    int comma = t.lastIndexOf(',');
                    // The name is the text after the last comma. tvg-name is used only when that
                    // text is empty.
                    tvgName[0] = comma >= 0 ? t.substring(comma + 1).trim() : "";
                    if (tvgName[0].isEmpty()) {
                        Matcher n = TVG_NAME_ATTR.matcher(t);
                        if (n.find()) tvgName[0] = n.group(1).trim();
                    }
                } else if (t.startsWith("#EXTGRP:")) {
                    String g = t.substring("#EXTGRP:".length()).trim();
                    if (!g.isEmpty()) group[0] = g;
                } else if (t.toLowerCase(Locale.US).startsWith("http://") || t.toLowerCase(Locale.US).startsWith("https://")) {
                    String streamUrl = DalHttp.sanitizeUrl(t);
                    seq[0]++;
                    String lower = streamUrl.toLowerCase(Locale.US);
                    String detected = "live";
                    // A URL under '/movie/' or '/series/', or with a video file extension, counts
                    // as a movie.
                    if (lower.contains("/movie/") || lower.contains("/series/") || M3U_VOD_EXT.matcher(lower).find()) {
                        detected = "movie";
                    }
                    String cleanGroup = normalizeCategoryTitle(group[0]);
                    if (cleanGroup.isEmpty()) cleanGroup = "Geral";
                    // The category id combines the detected kind with the hex hash of the cleaned
                    // group. The same group name therefore yields separate live and movie
                    // categories.
                    String catId = "m3u_" + detected + "_" + Integer.toHexString(cleanGroup.hashCode());
                    Map<String, DalModels.CategoryItem> catMap = categoryById.get(detected);
                    DalModels.CategoryItem cat = catMap.get(catId);
                    if (cat == null) {
                        cat = new DalModels.CategoryItem(catId, cleanGroup, false, DalAdultRules.isAdultNameOrGroup(cleanGroup, cleanGroup), 0);
                        catMap.put(catId, cat);
                        categoriesByKind.get(detected).add(cat);
                    }
                    cat.count++;
                    DalModels.MediaItem media = new DalModels.MediaItem();
                    media.providerId = providerId;
                    media.kind = detected;
                    // Item ids are 'm3u_' plus a running count over every URL line, so they are
                    // stable only as long as the list keeps the same order.
                    media.id = "m3u_" + seq[0];
                    media.number = seq[0];
                    media.name = !tvgName[0].isEmpty() ? tvgName[0] : "Canal " + seq[0];
                    media.categoryId = catId;
                    media.categoryName = cleanGroup;
                    media.image = tvgLogo[0];
                    media.directSource = streamUrl;
                    media.m3uGroup = cleanGroup;
                    media.m3uAdult = DalAdultRules.isAdultNameOrGroup(media.name, cleanGroup);
                    media.adultFlag = media.m3uAdult;
                    itemsByKind.get(detected).add(media);
                    // Name and logo are reset after each URL so they do not carry over to an entry
                    // that has no #EXTINF. The group persists until the next #EXTINF or #EXTGRP.
                    tvgName[0] = "";
                    tvgLogo[0] = "";
                }
            }
        };
        http.streamLines(url, 45000, lineConsumer);
        // A category is marked adult when every item in it is adult
        for (String k : new String[]{"live", "movie", "series"}) {
            Map<String, Integer> totalByCategory = new HashMap<>();
            Map<String, Integer> adultByCategory = new HashMap<>();
            for (DalModels.MediaItem m : itemsByKind.get(k)) {
                totalByCategory.put(m.categoryId, (totalByCategory.containsKey(m.categoryId) ? totalByCategory.get(m.categoryId) : 0) + 1);
                if (m.adultFlag || m.m3uAdult) adultByCategory.put(m.categoryId, (adultByCategory.containsKey(m.categoryId) ? adultByCategory.get(m.categoryId) : 0) + 1);
            }
            for (DalModels.CategoryItem cat : categoriesByKind.get(k)) {
                Integer total = totalByCategory.get(cat.id);
                Integer adult = adultByCategory.get(cat.id);
                if (total != null && total > 0 && adult != null && adult.intValue() == total.intValue()) cat.adult = true;
            }
        }
        synchronized (DalRepository.this) {
            // A stale result is returned to this caller without being cached and without setting
            // m3uDone.
            if (expectedGeneration != catalogGeneration || session != activeSession) {
                return new CachedCatalog(categoriesByKind.get(kind), itemsByKind.get(kind));
            }
            catalogCache.put("live", new CachedCatalog(categoriesByKind.get("live"), itemsByKind.get("live")));
            catalogCache.put("movie", new CachedCatalog(categoriesByKind.get("movie"), itemsByKind.get("movie")));
            catalogCache.put("series", new CachedCatalog(categoriesByKind.get("series"), itemsByKind.get("series")));
            m3uDone = true;
            return catalogCache.get(kind);
        }
    }

    /**
     * For panel sources, downloads the provider's get.php M3U and matches each URL's numeric id to
     * a cached live channel. The match stores the group and an adult flag on the channel and
     * clears m3uUnknown. Afterwards, categories whose channels are all adult become adult. The
     * listener is told on the main thread only when something changed.
     */
    private void startBackgroundM3uClassifier() {
        final DalModels.SessionInfo sessionSnap = activeSession;
        final int genSnap = catalogGeneration;
        // M3U sources return before m3uRunning is set, since their channels already carry M3U
        // data.
        if (sessionSnap == null || sessionSnap.source == null) return;
        if ("m3u".equalsIgnoreCase(sessionSnap.source.mode)) return;
        m3uRunning = true;
        http.runAsync(new Runnable() {
            @Override public void run() {
                try {
                    DalModels.SourceConfig source = sessionSnap.source;
                    CachedCatalog liveCache;
                    synchronized (DalRepository.this) {
                        liveCache = catalogCache.get("live");
                    }
                    // Needs the live catalog already cached. loadCatalog calls this only after
                    // getOrFetchCatalog('live') has returned.
                    if (liveCache == null) return;
                    Map<String, DalModels.MediaItem> liveById = new HashMap<>(liveCache.items.size());
                    for (DalModels.MediaItem item : liveCache.items) liveById.put(item.id, item);
                    String m3uUrl = source.url + "/get.php?username=" + DalHttp.encodeParam(source.username)
                            + "&password=" + DalHttp.encodeParam(source.password) + "&type=m3u_plus&output=ts";
                    final String[] group = new String[]{""};
                    final String[] name = new String[]{""};
                    final boolean[] sawHeader = new boolean[]{false};
                    final boolean[] changed = new boolean[]{false};
                    http.streamLines(m3uUrl, 60000, new DalHttp.LineConsumer() {
                        @Override public void onLine(String line) {
                            // Each line checks the generation, so after an invalidation the
                            // remaining lines are ignored.
                            if (genSnap != catalogGeneration) return;
                            String trimmed = line.trim();
                            if (trimmed.isEmpty()) return;
                            // Lines before the #EXTM3U header are ignored.
                            if (!sawHeader[0]) {
                                if (trimmed.startsWith("#EXTM3U")) sawHeader[0] = true;
                                return;
                            }
                            if (trimmed.startsWith("#EXTINF:")) {
                                Matcher matcher = GROUP_ATTR.matcher(trimmed);
                                group[0] = matcher.find() ? matcher.group(1) : "";
                                int comma = trimmed.lastIndexOf(',');
                                name[0] = comma >= 0 ? trimmed.substring(comma + 1).trim() : "";
                                if (name[0].isEmpty()) {
                                    Matcher nameMatcher = TVG_NAME_ATTR.matcher(trimmed);
                                    if (nameMatcher.find()) name[0] = nameMatcher.group(1);
                                }
                                return;
                            }
                            if (trimmed.startsWith("#EXTGRP:")) {
                                group[0] = trimmed.substring(8).trim();
                                return;
                            }
                            if (!(trimmed.startsWith("http://") || trimmed.startsWith("https://"))) return;
                            // The query string is cut off before matching, so tokens in it cannot
                            // shadow the id.
                            Matcher matcher = URL_NUMERIC_ID.matcher(trimmed.split("\\?")[0]);
                            if (!matcher.find()) {
                                // Resetting here stops an unmatched entry's name and group from
                                // leaking into the next URL line.
                                group[0] = "";
                                name[0] = "";
                                return;
                            }
                            DalModels.MediaItem item = liveById.get(matcher.group(1));
                            if (item == null) {
                                group[0] = "";
                                name[0] = "";
                                return;
                            }
                            boolean adult = DalAdultRules.isAdultNameOrGroup(name[0], group[0]);
                            // Records whether anything visible changed, which decides if the
                            // listener is notified.
                            if (!group[0].equals(item.m3uGroup) || adult != item.m3uAdult) changed[0] = true;
                            item.m3uGroup = group[0];
                            item.m3uAdult = adult;
                            item.m3uUnknown = false;
                            group[0] = "";
                            name[0] = "";
                        }
                    });
                    synchronized (DalRepository.this) {
                        if (genSnap == catalogGeneration) {
                            m3uDone = true;
                            Map<String, Integer> totals = new HashMap<>();
                            Map<String, Integer> adultCounts = new HashMap<>();
                            for (DalModels.MediaItem item : liveCache.items) {
                                String category = item.categoryId == null ? "" : item.categoryId;
                                totals.put(category, (totals.containsKey(category) ? totals.get(category) : 0) + 1);
                                if (item.m3uAdult || item.adultFlag) {
                                    adultCounts.put(category, (adultCounts.containsKey(category) ? adultCounts.get(category) : 0) + 1);
                                }
                            }
                            // A category becomes adult only when every one of its items is adult
                            for (DalModels.CategoryItem category : liveCache.categories) {
                                int total = totals.containsKey(category.id) ? totals.get(category.id) : 0;
                                int adult = adultCounts.containsKey(category.id) ? adultCounts.get(category.id) : 0;
                                boolean allAdult = total > 0 && adult == total;
                                if (allAdult && !category.adult) {
                                    category.adult = true;
                                    changed[0] = true;
                                }
                            }
                        }
                    }
                    if (changed[0]) {
                        http.postOnMain(new Runnable() {
                            @Override public void run() {
                                // The generation is checked again on the main thread, so a notice
                                // from a stale run is dropped.
                                if (genSnap == catalogGeneration && listener != null) listener.onClassificationUpdated();
                            }
                        });
                    }
                } catch (Exception ignored) {
                } finally {
                    synchronized (DalRepository.this) {
                        // Only a run from the current generation clears the flag, so a stale run
                        // cannot clear the flag of a newer classifier.
                        if (genSnap == catalogGeneration) m3uRunning = false;
                    }
                }
            }
        });
    }

    /** Abre detalhe de filme, TMDb e progresso. */
    public void loadDetails(final DalModels.MediaItem baseItem, final DalModels.Callback<DalModels.MediaItem> callback) {
        // Locked items fail with 423 before any request. For panel movies, get_vod_info overwrites
        // only the fields it returns non-empty, and any failure is ignored. When plot, genres or
        // image are missing and the item is not adult, cached metadata is applied, or a background
        // fetch is started.
        http.runCallback(new Callable<DalModels.MediaItem>() {
            @Override public DalModels.MediaItem call() throws Exception {
                DalModels.Preferences prefs = storage.loadPreferences();
                boolean unlocked = storage.isUnlocked();
                DalAdultRules.applyProtection(baseItem, prefs, unlocked);
                if (baseItem.locked) {
                    throw new DalModels.DalException(423, "PARENTAL_PIN_REQUIRED", "Digite o PIN parental para abrir.");
                }
                if (offlineDemo || activeSession == null || activeSession.source == null) {
                    applyLibraryProgress(baseItem);
                    return baseItem;
                }
                DalModels.SourceConfig source = activeSession.source;
                if ("movie".equals(baseItem.kind) && !"m3u".equalsIgnoreCase(source.mode) && !source.url.isEmpty()) {
                    String url = source.url + "/player_api.php?username=" + DalHttp.encodeParam(source.username)
                            + "&password=" + DalHttp.encodeParam(source.password)
                            + "&action=get_vod_info&vod_id=" + DalHttp.encodeParam(baseItem.id);
                    try {
                        JSONObject json = http.getJsonObject(url, null, 6000);
                        JSONObject info = json.optJSONObject("info");
                        JSONObject movieData = json.optJSONObject("movie_data");
                        if (info != null) {
                            if (!optStr(info, "plot").isEmpty()) baseItem.plot = optStr(info, "plot");
                            if (!optStr(info, "movie_image").isEmpty()) baseItem.image = optStr(info, "movie_image");
                            if (!optStr(info, "genre").isEmpty()) baseItem.genres = optStr(info, "genre");
                            if (!optStr(info, "cast").isEmpty()) baseItem.cast = optStr(info, "cast");
                            if (!optStr(info, "director").isEmpty()) baseItem.director = optStr(info, "director");
                            if (!optStr(info, "rating").isEmpty()) baseItem.rating = optStr(info, "rating");
                            if (!optStr(info, "releasedate").isEmpty()) baseItem.year = extractYear(optStr(info, "releasedate"), baseItem.year);
                            // duration_secs keeps the old value when the key is absent.
                            baseItem.durationSec = info.optInt("duration_secs", baseItem.durationSec);
                        }
                        if (movieData != null && !optStr(movieData, "container_extension").isEmpty()) {
                            baseItem.containerExt = optStr(movieData, "container_extension");
                        }
                    } catch (Exception ignored) {
                    }
                }
                applyLibraryProgress(baseItem);
                if (!isAdultForMetadata(baseItem) && prefs.tmdb && activeSession.tmdbAvailable && (baseItem.plot.isEmpty() || baseItem.genres.isEmpty() || DalAdultRules.isPlaceholderImage(baseItem.image))) {
                    final String loadLang = prefs.language;
                    // The background enrichment writes into baseItem after this method has
                    // returned it, and no callback reports when it finishes.
                    if (!applyCachedTmdbMeta(baseItem, loadLang)) {
                        http.runAsync(new Runnable() {
                            @Override public void run() {
                                enrichItemWithTmdb(baseItem, loadLang);
                            }
                        });
                    }
                }
                return baseItem;
            }
        }, callback);
    }

    /** Carrega episódios e progresso da série. */
    public void loadSeriesDetails(final DalModels.MediaItem seriesItem, final DalModels.Callback<DalModels.SeriesDetails> callback) {
        // Cached details are reused, with per-episode protection and progress refreshed from the
        // current item and library. M3U sources return details with no episodes. Otherwise
        // get_series_info is walked recursively, episodes are sorted by season then episode
        // number, and the season list keeps that order.
        http.runCallback(new Callable<DalModels.SeriesDetails>() {
            @Override public DalModels.SeriesDetails call() throws Exception {
                DalModels.Preferences prefs = storage.loadPreferences();
                boolean unlocked = storage.isUnlocked();
                DalAdultRules.applyProtection(seriesItem, prefs, unlocked);
                if (seriesItem.locked) {
                    throw new DalModels.DalException(423, "PARENTAL_PIN_REQUIRED", "Digite o PIN parental para abrir.");
                }
                if (offlineDemo) return buildOfflineDemoSeries(seriesItem);
                DalModels.SeriesDetails cached;
                synchronized (DalRepository.this) {
                    cached = seriesDetailsCache.get(seriesItem.id);
                }
                if (cached != null) {
                    if (cached.item != null) {
                        cached.item.protectedItem = seriesItem.protectedItem;
                        cached.item.locked = seriesItem.locked;
                    }
                    Map<String, DalModels.LibraryEntry> cachedLib = storage.loadLibrary(currentScopeKey());
                    for (DalModels.EpisodeItem ep : cached.episodes) {
                        ep.categoryId = seriesItem.categoryId;
                        ep.adultFlag = seriesItem.adultFlag;
                        ep.m3uAdult = seriesItem.m3uAdult;
                        ep.protectedItem = seriesItem.protectedItem;
                        ep.locked = seriesItem.locked;
                        DalModels.LibraryEntry cachedEntry = cachedLib.get("episode:" + ep.id);
                        // Progress is reset to 0 when the library has no entry, so episodes
                        // cleared from the library show no stale position.
                        ep.positionSec = cachedEntry != null ? cachedEntry.position : 0;
                        ep.durationSec = cachedEntry != null ? cachedEntry.duration : 0;
                    }
                    return cached;
                }
                DalModels.SourceConfig source = activeSession != null ? activeSession.source : null;
                if (source == null) throw new DalModels.DalException(401, "SESSION_EXPIRED", "Sessão expirada.");
                if ("m3u".equalsIgnoreCase(source.mode)) {
                    DalModels.SeriesDetails details = new DalModels.SeriesDetails();
                    details.item = seriesItem;
                    return details;
                }
                String url = source.url + "/player_api.php?username=" + DalHttp.encodeParam(source.username)
                        + "&password=" + DalHttp.encodeParam(source.password)
                        + "&action=get_series_info&series_id=" + DalHttp.encodeParam(seriesItem.id);
                JSONObject result = http.getJsonObject(url, null, 35000);
                DalModels.SeriesDetails details = new DalModels.SeriesDetails();
                details.item = seriesItem;
                JSONObject info = result.optJSONObject("info");
                if (info != null) {
                    if (!optStr(info, "plot").isEmpty()) seriesItem.plot = optStr(info, "plot");
                    if (!optStr(info, "cover").isEmpty()) seriesItem.image = optStr(info, "cover");
                    if (!optStr(info, "genre").isEmpty()) seriesItem.genres = optStr(info, "genre");
                    if (!optStr(info, "cast").isEmpty()) seriesItem.cast = optStr(info, "cast");
                    if (!optStr(info, "director").isEmpty()) seriesItem.director = optStr(info, "director");
                    if (!optStr(info, "rating").isEmpty()) seriesItem.rating = optStr(info, "rating");
                    if (!optStr(info, "releaseDate").isEmpty()) seriesItem.year = extractYear(optStr(info, "releaseDate"), seriesItem.year);
                }
                Map<String, DalModels.LibraryEntry> library = storage.loadLibrary(currentScopeKey());
                Set<String> seen = new LinkedHashSet<>();
                collectEpisodesRecursive(result.opt("episodes"), seriesItem, "1", library, seen, details.episodes, 0);
                Collections.sort(details.episodes, new Comparator<DalModels.EpisodeItem>() {
                    @Override public int compare(DalModels.EpisodeItem a, DalModels.EpisodeItem b) {
                        // Numbers compare numerically, so season '2' sorts before '10'.
                        // Non-numeric values compare as text.
                        int seasonCompare = compareNumericOrText(a.season, b.season);
                        return seasonCompare != 0 ? seasonCompare : compareNumericOrText(a.episode, b.episode);
                    }
                });
                Set<String> seasons = new LinkedHashSet<>();
                for (DalModels.EpisodeItem episode : details.episodes) seasons.add(episode.season);
                details.seasons.addAll(seasons);
                synchronized (DalRepository.this) {
                    seriesDetailsCache.put(seriesItem.id, details);
                }
                if (!isAdultForMetadata(seriesItem) && prefs.tmdb && activeSession.tmdbAvailable && (seriesItem.plot.isEmpty() || DalAdultRules.isPlaceholderImage(seriesItem.image))) {
                    final String lang = prefs.language;
                    http.runAsync(new Runnable() {
                        @Override public void run() {
                            enrichItemWithTmdb(seriesItem, lang);
                        }
                    });
                }
                return details;
            }
        }, callback);
    }

    /**
     * Walks an episodes tree of unknown shape, up to depth 12. An object with an id and an
     * episode-like key is an episode. Any other object is descended into, and its numeric keys set
     * the season. For example {'2':[{id:'9',episode_num:'1'}]} yields episode 9 in season 2.
     */
    private void collectEpisodesRecursive(Object node, DalModels.MediaItem seriesItem, String defaultSeason, Map<String, DalModels.LibraryEntry> library, Set<String> seen, List<DalModels.EpisodeItem> output, int depth) {
        if (node == null || node == JSONObject.NULL || depth > 12) return;
        if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for (int i = 0; i < array.length(); i++) collectEpisodesRecursive(array.opt(i), seriesItem, defaultSeason, library, seen, output, depth + 1);
            return;
        }
        if (!(node instanceof JSONObject)) return;
        JSONObject object = (JSONObject) node;
        String id = optStr(object, "id");
        if (id.isEmpty()) id = optStr(object, "episode_id");
        if (id.isEmpty()) id = optStr(object, "stream_id");
        boolean isEpisode = !id.isEmpty() && (object.has("episode_num") || object.has("episode")
                || object.has("container_extension") || object.has("direct_source")
                || (depth >= 1 && object.has("title")));
        if (isEpisode) {
            String season = optStr(object, "season");
            if (season.isEmpty()) season = optStr(object, "season_number");
            if (season.isEmpty()) season = defaultSeason;
            String key = season + ":" + id;
            // Duplicates are dropped by season and id, so the same id may appear once in each
            // season.
            if (!seen.add(key)) return;
            DalModels.EpisodeItem episode = new DalModels.EpisodeItem();
            episode.providerId = seriesItem.providerId;
            episode.seriesId = seriesItem.id;
            episode.id = id;
            episode.season = season;
            episode.episode = optStr(object, "episode_num");
            if (episode.episode.isEmpty()) episode.episode = optStr(object, "episode");
            episode.title = optStr(object, "title");
            if (episode.title.isEmpty()) episode.title = optStr(object, "name");
            episode.containerExt = optStr(object, "container_extension");
            // A missing container extension defaults to mp4.
            if (episode.containerExt.isEmpty()) episode.containerExt = "mp4";
            episode.directSource = optStr(object, "direct_source");
            JSONObject info = object.optJSONObject("info");
            if (info != null) {
                episode.image = optStr(info, "movie_image");
                episode.plot = optStr(info, "plot");
                episode.duration = optStr(info, "duration");
                episode.rating = optStr(info, "rating");
                episode.releaseDate = optStr(info, "releasedate");
            }
            episode.categoryId = seriesItem.categoryId;
            episode.adultFlag = seriesItem.adultFlag;
            episode.m3uAdult = seriesItem.m3uAdult;
            episode.protectedItem = seriesItem.protectedItem;
            episode.locked = seriesItem.locked;
            DalModels.LibraryEntry entry = library.get("episode:" + episode.id);
            if (entry != null) {
                episode.positionSec = entry.position;
                episode.durationSec = entry.duration;
            }
            output.add(episode);
            return;
        }
        // Numeric keys name the season of the episodes below them
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String nextSeason = key.matches("\\d+") ? key : defaultSeason;
            collectEpisodesRecursive(object.opt(key), seriesItem, nextSeason, library, seen, output, depth + 1);
        }
    }

    /**
     * A null item counts as adult, so no metadata lookup runs for it. The name check uses the
     * category name, or the M3U group when the category name is empty.
     */
    private boolean isAdultForMetadata(DalModels.MediaItem item) {
        if (item == null) return true;
        if (item.locked || item.protectedItem || item.adultFlag || item.m3uAdult) return true;
        String context = item.categoryName != null && !item.categoryName.isEmpty() ? item.categoryName : item.m3uGroup;
        return DalAdultRules.isAdultNameOrGroup(item.name, context);
    }

    // TMDb metadata enrichment, EPG loading and parsing, play specification building, favorites
    // and progress tracking, and adult-content checks.

    private boolean applyCachedTmdbMeta(MediaItem item, String lang) {
        // Cache keys combine kind, name and language, for example 'movie|Title|pt-BR'. Kinds other
        // than series use the movie key. Returns true only when cached metadata was applied.
        if (isAdultForMetadata(item)) {
            return false;
        }
        if (activeSession == null || activeSession.token.isEmpty()) {
            return false;
        }
        String tmdbKind = "series".equals(item.kind) ? "series" : "movie";
        String cacheKey = tmdbKind + "|" + item.name + "|" + (lang == null ? "pt-BR" : lang);
        JSONObject meta = storage.loadCachedTmdbMeta(cacheKey);
        if (meta == null) {
            return false;
        }
        applyTmdbMeta(item, meta);
        return true;
    }

    /**
     * Fills only fields that are empty, and replaces the image only when it is a placeholder.
     * Existing provider data is never overwritten.
     */
    private void applyTmdbMeta(MediaItem item, JSONObject meta) {
        if (meta == null) {
            return;
        }
        if (DalAdultRules.isPlaceholderImage(item.image) && !optStr(meta, "image").isEmpty()) {
            item.image = optStr(meta, "image");
        }
        if (item.plot.isEmpty()) {
            item.plot = optStr(meta, "plot");
        }
        if (item.rating.isEmpty()) {
            item.rating = optStr(meta, "rating");
        }
        if (item.year.isEmpty()) {
            item.year = optStr(meta, "year");
        }
        if (item.genres.isEmpty()) {
            item.genres = optStr(meta, "genres");
        }
        item.tmdbEnriched = true;
    }

    /**
     * Fetches metadata from the service when none is cached, with the name cut to 256 characters.
     * After a network failure meta stays null and applyTmdbMeta does nothing.
     */
    private void enrichItemWithTmdb(MediaItem item, String lang) {
        if (isAdultForMetadata(item)) {
            return;
        }
        if (activeSession == null || activeSession.token.isEmpty()) {
            return;
        }
        String tmdbKind = "series".equals(item.kind) ? "series" : "movie";
        String cacheKey = tmdbKind + "|" + item.name + "|" + (lang == null ? "pt-BR" : lang);
        JSONObject meta = storage.loadCachedTmdbMeta(cacheKey);
        if (meta == null) {
            try {
                JSONObject body = new JSONObject();
                body.put("kind", tmdbKind);
                body.put("name", item.name.length() > 256 ? item.name.substring(0, 256) : item.name);
                body.put("language", lang == null ? "pt-BR" : lang);
                body.put("tmdbEnabled", true);
                body.put("adult", false);
                if (item.categoryName != null && !item.categoryName.isEmpty()) {
                    body.put("categoryName", item.categoryName);
                }
                String response = http.postJson("https://service.example/v1/metadata", controlHeaders(activeSession.token, true), body, 12000);
                meta = new JSONObject(response).optJSONObject("metadata");
                storage.saveCachedTmdbMeta(cacheKey, meta);
            } catch (Exception ignored) {
            }
        }
        applyTmdbMeta(item, meta);
    }

    /**
     * Asks get_short_epg for up to 10 listings. A null or locked channel, or a missing source,
     * returns an empty list instead of an error.
     */
    public void loadShortEpg(MediaItem channel, Callback<List<EpgItem>> callback) {
        http.runCallback(new Callable<List<EpgItem>>() {
            @Override
            public List<EpgItem> call() throws Exception {
                if (channel == null || channel.locked) {
                    return Collections.emptyList();
                }
                if (offlineDemo) {
                    return buildDemoEpg();
                }
                SourceConfig source = activeSession != null ? activeSession.source : null;
                if (source == null) {
                    return Collections.emptyList();
                }
                String url = source.url +
                        "/player_api.php?username=" + DalHttp.encodeParam(source.username) +
                        "&password=" + DalHttp.encodeParam(source.password) +
                        "&action=get_short_epg&stream_id=" + DalHttp.encodeParam(channel.id) + "&limit=10";
                JSONObject raw = http.getJsonObject(url, null, 20000);
                return parseEpgListings(raw.optJSONArray("epg_listings"), false);
            }
        }, callback);
    }

    /**
     * Fetches the full listing table, whose entries can carry archive flags for catch-up.
     */
    public void loadArchiveEpg(MediaItem channel, Callback<List<EpgItem>> callback) {
        http.runCallback(new Callable<List<EpgItem>>() {
            @Override
            public List<EpgItem> call() throws Exception {
                if (channel == null || channel.locked) {
                    return Collections.emptyList();
                }
                if (offlineDemo) {
                    return buildDemoEpg();
                }
                SourceConfig source = activeSession != null ? activeSession.source : null;
                if (source == null) {
                    return Collections.emptyList();
                }
                String url = source.url +
                        "/player_api.php?username=" + DalHttp.encodeParam(source.username) +
                        "&password=" + DalHttp.encodeParam(source.password) +
                        "&action=get_simple_data_table&stream_id=" + DalHttp.encodeParam(channel.id);
                JSONObject raw = http.getJsonObject(url, null, 25000);
                return parseEpgListings(raw.optJSONArray("epg_listings"), true);
            }
        }, callback);
    }

    /**
     * Titles and descriptions may be Base64 or plain text. Start and end come from epoch fields
     * first, then from text dates, and are shifted by the EPG offset in hours. For example an
     * offset of -3 shifts times by -10,800,000 ms. Duration uses the unshifted times, rounded down
     * to whole minutes. Entries without a title are dropped.
     */
    private List<EpgItem> parseEpgListings(JSONArray listings, boolean archiveMode) {
        if (listings == null) {
            return Collections.emptyList();
        }
        List<EpgItem> items = new ArrayList<>();
        Preferences prefs = storage.loadPreferences();
        long epgOffsetMs = prefs.epgOffset * 3600000L;
        long now = System.currentTimeMillis();
        for (int i = 0; i < listings.length(); i++) {
            JSONObject raw = listings.optJSONObject(i);
            if (raw == null) {
                continue;
            }
            EpgItem item = new EpgItem();
            item.id = optStr(raw, "id");
            if (item.id.isEmpty()) {
                item.id = optStr(raw, "epg_id");
            }
            item.title = DalSubtitleParser.decodeBase64OrPlain(optStr(raw, "title"));
            item.description = DalSubtitleParser.decodeBase64OrPlain(optStr(raw, "description"));
            long startTs = DalSubtitleParser.parseEpochTimestampMs(raw.opt("start_timestamp"));
            if (startTs <= 0) {
                startTs = DalSubtitleParser.parseDateTimeMs(optStr(raw, "start"));
            }
            long endTs = DalSubtitleParser.parseEpochTimestampMs(raw.opt("stop_timestamp"));
            if (endTs <= 0) {
                endTs = DalSubtitleParser.parseEpochTimestampMs(raw.opt("end_timestamp"));
            }
            if (endTs <= 0) {
                endTs = DalSubtitleParser.parseDateTimeMs(optStr(raw, "end"));
            }
            item.startTimestampMs = startTs > 0 ? startTs + epgOffsetMs : 0;
            item.endTimestampMs = endTs > 0 ? endTs + epgOffsetMs : 0;
            item.archiveStart = DalSubtitleParser.toArchiveStart(optStr(raw, "start"));
            int durationMin = 0;
            if (startTs > 0 && endTs > startTs) {
                durationMin = (int) Math.floor((endTs - startTs) / 60000.0);
            }
            item.durationMinutes = durationMin;
            // Protection comes from the title alone and only applies when parental control is
            // enabled.
            item.protectedItem = prefs.parentalEnabled && DalAdultRules.isAdultNameOrGroup(item.title, null);
            // Only finished programmes of at most one week that the server archives can be replayed
            item.archive = archiveMode
                    && "1".equals(optStr(raw, "has_archive"))
                    && !item.archiveStart.isEmpty()
                    && startTs > 0
                    && endTs > startTs
                    && item.endTimestampMs <= now
                    && durationMin >= 1
                    && durationMin <= 10080;
            if (!item.title.isEmpty()) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Resolves a play URL and format for an item. Saved progress resumes only past 2 seconds and
     * before completion. Live uses direct_source when the source is M3U or the format is 'auto'.
     * Otherwise it uses the panel /live/ path in the requested container, with the other container
     * as alternate. Movies and episodes prefer direct_source, with the panel path as alternate.
     */
    public PlaySpec buildPlaySpec(MediaItem item, List<EpisodeItem> episodes, String requestedFormat) throws DalException {
        Preferences prefs = storage.loadPreferences();
        DalAdultRules.applyProtection(item, prefs, storage.isUnlocked());
        if (item.locked) {
            throw new DalException(423, "PARENTAL_PIN_REQUIRED", "Digite o PIN parental para assistir.");
        }
        PlaySpec spec = new PlaySpec();
        spec.item = item;
        spec.kind = item.kind;
        spec.live = "live".equals(item.kind);
        spec.catchup = false;
        spec.name = item.name;
        spec.protectedItem = item.protectedItem;
        if (episodes != null) {
            spec.seriesEpisodes.addAll(episodes);
        }
        String format = requestedFormat != null && !requestedFormat.isEmpty() ? requestedFormat : prefs.format;
        spec.requestedFormat = format;
        Map<String, LibraryEntry> library = storage.loadLibrary(currentScopeKey());
        LibraryEntry entry = library.get(item.kind + ":" + item.id);
        spec.favorite = entry != null && entry.favorite;
        if (!spec.live && entry != null && entry.position > 2 && !isProgressCompleted(entry.position, entry.duration)) {
            spec.positionSec = entry.position;
            spec.durationSec = entry.duration;
        }

        if (offlineDemo) {
            // Map the item id onto one of the three demo streams
            int demoIndex = (Math.max(1, parseIntSafe(item.id.replaceAll("\\D", ""), 1)) - 1) % 3 + 1;
            if (spec.live) {
                if ("hls".equals(format)) {
                    spec.url = "https://service.example/media/hls/" + demoIndex + "/index.m3u8";
                    spec.format = "hls";
                } else if ("ts".equals(format)) {
                    spec.url = "https://service.example/media/" + demoIndex + ".ts";
                    spec.format = "ts";
                } else {
                    spec.url = "https://service.example/media/" + demoIndex + ".mp4";
                    spec.format = "direct";
                }
            } else {
                spec.url = "https://service.example/media/" + demoIndex + ".mp4";
                spec.format = "direct";
            }
            return spec;
        }

        SourceConfig source = activeSession != null ? activeSession.source : null;
        if (source == null) {
            throw new DalException(401, "SESSION_EXPIRED", "Sessão expirada.");
        }
        // Credentials go into the URL path, so they are encoded as path segments, not as query
        // parameters.
        String user = DalHttp.encodePathSegment(source.username);
        String pass = DalHttp.encodePathSegment(source.password);
        String directSource = DalHttp.sanitizeUrl(item.directSource);
        // A direct source counts only if it starts with 'http' after sanitizing.
        boolean hasDirect = directSource.toLowerCase(Locale.US).startsWith("http");

        if (spec.live) {
            String hlsUrl = !source.url.isEmpty()
                    ? source.url + "/live/" + user + "/" + pass + "/" + DalHttp.encodePathSegment(item.id) + ".m3u8"
                    : "";
            String tsUrl = !source.url.isEmpty()
                    ? source.url + "/live/" + user + "/" + pass + "/" + DalHttp.encodePathSegment(item.id) + ".ts"
                    : "";
            boolean preferDirect = ("m3u".equalsIgnoreCase(source.mode) || "auto".equals(format))
                    && hasDirect;
            if (preferDirect) {
                spec.url = directSource;
                if (!tsUrl.isEmpty() && !tsUrl.equals(directSource)) {
                    spec.alternateUrl = tsUrl;
                }
            } else {
                // Every format except 'ts' uses .m3u8, including 'auto' when no direct URL exists.
                String ext = "ts".equals(format) ? "ts" : "m3u8";
                spec.url = source.url + "/live/" + user + "/" + pass + "/" + DalHttp.encodePathSegment(item.id) + "." + ext;
                // The other container serves as fallback
                String fallbackUrl = "ts".equals(format) ? hlsUrl : tsUrl;
                if (!fallbackUrl.isEmpty() && !fallbackUrl.equals(spec.url)) {
                    spec.alternateUrl = fallbackUrl;
                }
            }
            // 'auto' is resolved from the URL finally chosen. For example, a direct URL ending in
            // '.ts' plays as 'ts'.
            if ("auto".equals(format)) {
                if (spec.url.toLowerCase(Locale.US).contains(".m3u8")) {
                    format = "hls";
                } else if (spec.url.toLowerCase(Locale.US).contains(".ts")) {
                    format = "ts";
                } else {
                    format = "direct";
                }
            }
            spec.format = format;
        } else if ("movie".equals(item.kind)) {
            // The container extension is reduced to letters and digits, defaulting to mp4.
            String ext = sanitizeExt(item.containerExt, "mp4");
            String apiUrl = !source.url.isEmpty()
                    ? source.url + "/movie/" + user + "/" + pass + "/" + DalHttp.encodePathSegment(item.id) + "." + ext
                    : "";
            if (hasDirect) {
                spec.url = directSource;
                if (!apiUrl.isEmpty() && !apiUrl.equals(directSource)) {
                    spec.alternateUrl = apiUrl;
                }
            } else {
                spec.url = apiUrl;
            }
            spec.format = "direct";
        } else {
            String ext = sanitizeExt(item.containerExt, "mp4");
            String apiUrl = !source.url.isEmpty()
                    ? source.url + "/series/" + user + "/" + pass + "/" + DalHttp.encodePathSegment(item.id) + "." + ext
                    : "";
            if (hasDirect) {
                spec.url = directSource;
                if (!apiUrl.isEmpty() && !apiUrl.equals(directSource)) {
                    spec.alternateUrl = apiUrl;
                }
            } else {
                spec.url = apiUrl;
            }
            spec.format = "direct";
        }
        return spec;
    }

    /**
     * Builds a timeshift URL from the programme's whole-minute duration and its archive start. For
     * example a 45-minute programme puts '45' and then the start value into the path before the
     * channel id with '.ts'. Protected programmes need the parental unlock, and programmes that
     * are not archived fail with 404.
     */
    public PlaySpec buildCatchupPlaySpec(MediaItem channel, EpgItem programme) throws DalException {
        Preferences prefs = storage.loadPreferences();
        boolean unlocked = storage.isUnlocked();
        DalAdultRules.applyProtection(channel, prefs, unlocked);
        if (channel.locked || (programme.protectedItem && !unlocked)) {
            throw new DalException(423, "PARENTAL_PIN_REQUIRED", "Conteúdo protegido por PIN.");
        }
        if (!programme.archive || programme.archiveStart.isEmpty() || programme.durationMinutes < 1) {
            throw new DalException(404, "CATCHUP_EXPIRED", "Este programa não está mais disponível no arquivo.");
        }
        SourceConfig source = activeSession != null ? activeSession.source : null;
        if (source == null) {
            throw new DalException(401, "SESSION_EXPIRED", "Sessão expirada.");
        }
        PlaySpec spec = new PlaySpec();
        spec.item = channel;
        spec.kind = "catchup";
        spec.live = false;
        spec.catchup = true;
        spec.format = "ts";
        spec.requestedFormat = "ts";
        spec.name = programme.title;
        spec.info = channel.name;
        spec.durationSec = programme.durationMinutes * 60.0;
        spec.url = source.url +
                "/timeshift/" +
                DalHttp.encodePathSegment(source.username) + "/" +
                DalHttp.encodePathSegment(source.password) + "/" +
                programme.durationMinutes + "/" +
                programme.archiveStart + "/" +
                DalHttp.encodePathSegment(channel.id) + ".ts";
        return spec;
    }

    /**
     * Reads, flips and writes the 'kind:id' library entry, creating it if absent. The protected
     * mark is never cleared once set. Returns the new state, and also returns false when nothing
     * was saved.
     */
    public boolean toggleFavorite(MediaItem item) {
        if (item == null || activeSession == null || "catchup".equals(item.kind)) {
            return false;
        }
        String scopeKey = currentScopeKey();
        Map<String, LibraryEntry> library = storage.loadLibrary(scopeKey);
        String key = item.kind + ":" + item.id;
        LibraryEntry entry = library.get(key);
        if (entry == null) {
            entry = new LibraryEntry();
            entry.providerId = activeSession.providerId;
            entry.kind = item.kind;
            entry.id = item.id;
            entry.seriesId = item.episodeSeriesId;
            library.put(key, entry);
        }
        if (item.categoryId != null && !item.categoryId.isEmpty()) {
            entry.categoryId = item.categoryId;
        }
        if (item.protectedItem || item.adultFlag || item.locked || item.m3uAdult) {
            entry.protectedItem = true;
        }
        entry.favorite = !entry.favorite;
        storage.saveLibrary(scopeKey, library);
        return entry.favorite;
    }

    public boolean isFavorite(MediaItem item) {
        if (item == null || activeSession == null) {
            return false;
        }
        return storage.isFavorite(currentScopeKey(), item.kind + ":" + item.id);
    }

    /**
     * Follows redirects for up to 7.5 seconds and passes the final URL to the callback.
     */
    public void resolveRedirectUrlAsync(String url, Callback<String> callback) {
        http.runCallback(new Callable<String>() {
            @Override
            public String call() {
                return http.resolveFinalUrl(url, 7500);
            }
        }, callback);
    }

    /**
     * Playback counts as complete at 95% or within the last 5 seconds, whichever comes first. For
     * a 60 s item, 55 s counts (60 - 5). For a 3600 s item, 3420 s counts (95%). An unknown
     * duration is never complete.
     */
    public static boolean isProgressCompleted(double positionSec, double durationSec) {
        return durationSec > 0 && (positionSec >= durationSec * 0.95 || positionSec >= durationSec - 5);
    }

    /**
     * True for flagged items, adult names or groups, and items in a blocked or hidden category.
     * Episodes are checked against their series category.
     */
    public boolean isAdultOrProtected(MediaItem item, Preferences preferences) {
        if (item == null) {
            return false;
        }
        if (item.protectedItem || item.adultFlag || item.locked || item.m3uAdult) {
            return true;
        }
        if (DalAdultRules.isAdultNameOrGroup(item.name, item.categoryName)) {
            return true;
        }
        if (preferences != null) {
            String baseKind = "episode".equals(item.kind) ? "series" : item.kind;
            String key = DalAdultRules.categoryKey(item.providerId, baseKind, item.categoryId);
            if (preferences.blockedCategories.contains(key) || preferences.hiddenCategories.contains(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adult or protected non-live items are not recorded. Position and duration are clamped to
     * 0–86400 seconds. Live entries store zero position and duration and only update watchedAt.
     */
    public void saveProgress(MediaItem item, double positionSec, double durationSec) {
        if (item == null || activeSession == null || "catchup".equals(item.kind)) {
            return;
        }
        if (!"live".equals(item.kind) && isAdultOrProtected(item, storage.loadPreferences())) {
            return;
        }
        String scopeKey = currentScopeKey();
        Map<String, LibraryEntry> library = storage.loadLibrary(scopeKey);
        String key = item.kind + ":" + item.id;
        LibraryEntry entry = library.get(key);
        if (entry == null) {
            entry = new LibraryEntry();
            entry.providerId = activeSession.providerId;
            entry.kind = item.kind;
            entry.id = item.id;
            entry.seriesId = item.episodeSeriesId;
            library.put(key, entry);
        }
        if (item.categoryId != null && !item.categoryId.isEmpty()) {
            entry.categoryId = item.categoryId;
        }
        if (item.protectedItem || item.adultFlag || item.locked || item.m3uAdult) {
            entry.protectedItem = true;
        }
        entry.position = "live".equals(item.kind) ? 0 : Math.max(0, Math.min(86400, positionSec));
        entry.duration = "live".equals(item.kind) ? 0 : Math.max(0, Math.min(86400, durationSec));
        entry.watchedAt = System.currentTimeMillis();
        storage.saveLibrary(scopeKey, library);
    }

    /**
     * Channels still marked m3uUnknown are not recorded, so only channels whose adult status the
     * classifier has checked can enter the recent list.
     */
    public void recordLiveWatch(MediaItem item) {
        if (item == null || !"live".equals(item.kind) || item.m3uUnknown) {
            return;
        }
        Preferences prefs = storage.loadPreferences();
        String catKey = DalAdultRules.categoryKey(item.providerId, "live", item.categoryId);
        if (item.protectedItem || item.adultFlag || item.locked ||
                item.m3uAdult ||
                prefs.blockedCategories.contains(catKey) ||
                prefs.hiddenCategories.contains(catKey) ||
                DalAdultRules.isAdultNameOrGroup(item.name, item.categoryName)) {
            return;
        }
        saveProgress(item, 0, 0);
    }

    /**
     * Returns stored slides when any exist. Otherwise fetches the weekly trending list and keeps
     * up to 8 non-adult titles that have an image. They are cached only when at least 3 were
     * found; fewer, or a failure, returns the built-in slides without caching.
     */
    public void loadTmdbHero(final Callback<List<HeroSlide>> cb) {
        http.runCallback(new Callable<List<HeroSlide>>() {
            public List<HeroSlide> call() {
                List<HeroSlide> cached = storage.loadCachedHeroSlides();
                if (cached != null && !cached.isEmpty()) {
                    return cached;
                }
                try {
                    String url = "https://api.themoviedb.org/3/trending/all/week?api_key=" + TMDB_KEY + "&language=pt-BR&region=BR";
                    JSONObject data = http.getJsonObject(url, null, 6500);
                    JSONArray results = data.optJSONArray("results");
                    List<HeroSlide> slides = new ArrayList<>();
                    if (results != null) {
                        for (int i = 0; i < results.length() && slides.size() < 8; i++) {
                            JSONObject item = results.optJSONObject(i);
                            if (item == null) {
                                continue;
                            }
                            if (item.optBoolean("adult", false)) {
                                continue;
                            }
                            String title = optStr(item, "title");
                            if (title.isEmpty()) {
                                title = optStr(item, "name");
                            }
                            String poster = optStr(item, "poster_path");
                            String backdrop = optStr(item, "backdrop_path");
                            if (title.isEmpty() || (poster.isEmpty() && backdrop.isEmpty())) {
                                continue;
                            }
                            HeroSlide slide = new HeroSlide();
                            String mediaType = optStr(item, "media_type");
                            // A title is a series when its media type is 'tv', or when no type is
                            // given and it has a first_air_date but no release_date.
                            slide.kind = ("tv".equals(mediaType) || (mediaType.isEmpty() && !optStr(item, "first_air_date").isEmpty() && optStr(item, "release_date").isEmpty())) ? "series" : "movie";
                            slide.title = title;
                            // Removes a four-digit year in parentheses and bracketed tags. For
                            // example 'Title (1234) [HD]' becomes 'Title'.
                            slide.searchTitle = title.replaceAll("\\(\\d{4}\\)", "").replaceAll("\\[[^\\]]*]", "").trim();
                            slide.plot = optStr(item, "overview");
                            double vote = item.optDouble("vote_average", 8.0);
                            // A missing or non-positive vote shows as '8.0'.
                            slide.rating = String.format(Locale.US, "%.1f", vote > 0 ? vote : 8.0);
                            slide.year = extractYear(optStr(item, "release_date"), optStr(item, "first_air_date"));
                            slide.genres = mapTmdbGenres(item.optJSONArray("genre_ids"));
                            // Posters use the w342 size and backdrops the w780 size. A missing
                            // backdrop falls back to the poster.
                            slide.poster = poster.isEmpty() ? "" : "https://image.tmdb.org/t/p/w342" + poster;
                            slide.backdrop = !backdrop.isEmpty()
                                    ? "https://image.tmdb.org/t/p/w780" + backdrop
                                    : (!poster.isEmpty() ? "https://image.tmdb.org/t/p/w780" + poster : "");
                            slides.add(slide);
                        }
                    }
                    if (slides.size() >= 3) {
                        storage.saveCachedHeroSlides(slides);
                        return slides;
                    }
                } catch (Exception ignored) {
                }
                return fallbackHeroSlides();
            }
        }, cb);
    }

    /**
     * Caches each day offset for 3 minutes. A cache hit answers on the main thread, immediately
     * when already on it. Demo sessions fall back to built-in matches on failure or on an empty
     * reply, while other sessions pass the error on.
     */
    public void loadSportsSchedule(final int offset, final boolean refresh, final Callback<List<SportMatch>> cb) {
        if (!refresh) {
            final List<SportMatch> cached;
            synchronized (sportsCache) {
                CachedSports hit = sportsCache.get(offset);
                // A copy is handed out, so the caller cannot change the cached list.
                cached = hit != null && System.currentTimeMillis() - hit.fetchedAtMs < SPORTS_DAY_CACHE_MS
                        ? new ArrayList<>(hit.matches) : null;
            }
            if (cached != null) {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    cb.onResult(cached);
                } else {
                    http.postOnMain(new Runnable() {
                        @Override
                        public void run() {
                            cb.onResult(cached);
                        }
                    });
                }
                return;
            }
        }
        http.runCallback(new Callable<List<SportMatch>>() {
            public List<SportMatch> call() throws Exception {
                List<SportMatch> matches = new ArrayList<>();
                try {
                    String url = PRIMARY_API_BASE + "/tv/sports?offset=" + offset + (refresh ? "&refresh=1" : "");
                    JSONObject data = http.getJsonObject(url, null, 12000);
                    JSONArray arr = data.optJSONArray("matches");
                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) {
                            SportMatch match = parseSportMatch(arr.optJSONObject(i));
                            if (match != null) {
                                matches.add(match);
                            }
                        }
                    }
                } catch (Exception e) {
                    if (activeSession != null && activeSession.demo) {
                        return buildOfflineDemoSportsSchedule();
                    }
                    throw e;
                }
                if (matches.isEmpty() && activeSession != null && activeSession.demo) {
                    matches.addAll(buildOfflineDemoSportsSchedule());
                }
                synchronized (sportsCache) {
                    sportsCache.put(offset, new CachedSports(
                            Collections.unmodifiableList(new ArrayList<>(matches)),
                            System.currentTimeMillis()));
                }
                return matches;
            }
        }, cb);
    }

    /**
     * Caches the team list for 30 minutes. A failed or empty fetch returns the built-in list
     * without caching it, so the next call tries the network again.
     */
    public void loadBrazilianTeams(final boolean refresh, final Callback<List<SportTeam>> cb) {
        if (!refresh) {
            final List<SportTeam> cached;
            synchronized (this) {
                cached = !cachedTeams.isEmpty()
                        && System.currentTimeMillis() - cachedTeamsAtMs < SPORTS_TEAMS_CACHE_MS
                        ? new ArrayList<>(cachedTeams) : null;
            }
            if (cached != null) {
                postOnCallbackThread(cb, cached);
                return;
            }
        }
        http.runCallback(new Callable<List<SportTeam>>() {
            public List<SportTeam> call() throws Exception {
                List<SportTeam> teams = new ArrayList<>();
                try {
                    String url = LEGACY_API_BASE + "/sports?teams=1" + (refresh ? "&refresh=1" : "");
                    JSONObject data = http.getJsonObject(url, null, 12000);
                    JSONArray arr = data.optJSONArray("teams");
                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) {
                            SportTeam team = parseSportTeam(arr.optJSONObject(i));
                            if (team != null) {
                                teams.add(team);
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
                if (teams.isEmpty()) {
                    return DalFavTeamPrefs.builtInBrazilianTeams();
                }
                synchronized (DalRepository.this) {
                    cachedTeams = Collections.unmodifiableList(new ArrayList<>(teams));
                    cachedTeamsAtMs = System.currentTimeMillis();
                }
                return teams;
            }
        }, cb);
    }

    /**
     * An empty id yields null on the main thread. Upcoming matches are sorted by timestamp.
     * nextMatch falls back to the current match, then to the earliest upcoming one. Results are
     * cached per id for 3 minutes, and fetch errors reach the callback.
     */
    public void loadFavoriteTeamSchedule(String teamId, final boolean refresh, final Callback<FavoriteTeamSchedule> cb) {
        final String cleanId = teamId == null ? "" : teamId.trim();
        if (cleanId.isEmpty()) {
            http.postOnMain(new Runnable() {
                @Override
                public void run() {
                    cb.onResult(null);
                }
            });
            return;
        }
        if (!refresh) {
            final FavoriteTeamSchedule cached;
            synchronized (teamScheduleCache) {
                CachedTeamSchedule hit = teamScheduleCache.get(cleanId);
                cached = hit != null && System.currentTimeMillis() - hit.fetchedAtMs < SPORTS_DAY_CACHE_MS
                        ? hit.schedule : null;
            }
            if (cached != null) {
                postOnCallbackThread(cb, cached);
                return;
            }
        }
        http.runCallback(new Callable<FavoriteTeamSchedule>() {
            public FavoriteTeamSchedule call() throws Exception {
                String url = LEGACY_API_BASE + "/sports?team=" + DalHttp.encodeParam(cleanId) + (refresh ? "&refresh=1" : "");
                JSONObject data = http.getJsonObject(url, null, 12000);
                FavoriteTeamSchedule schedule = new FavoriteTeamSchedule();
                schedule.team = parseSportTeam(data.optJSONObject("team"));
                schedule.date = optStr(data, "date");
                schedule.currentMatch = parseSportMatch(data.optJSONObject("currentMatch"));
                JSONArray upcoming = data.optJSONArray("upcomingMatches");
                if (upcoming != null) {
                    for (int i = 0; i < upcoming.length(); i++) {
                        SportMatch match = parseSportMatch(upcoming.optJSONObject(i));
                        if (match != null) {
                            schedule.upcomingMatches.add(match);
                        }
                    }
                    Collections.sort(schedule.upcomingMatches, new Comparator<SportMatch>() {
                        @Override
                        public int compare(SportMatch left, SportMatch right) {
                            return Long.compare(left.timestampMs, right.timestampMs);
                        }
                    });
                }
                JSONArray recent = data.optJSONArray("recentMatches");
                if (recent != null) {
                    for (int i = 0; i < recent.length(); i++) {
                        SportMatch match = parseSportMatch(recent.optJSONObject(i));
                        if (match != null) {
                            schedule.recentMatches.add(match);
                        }
                    }
                }
                schedule.nextMatch = parseSportMatch(data.optJSONObject("nextMatch"));
                if (schedule.nextMatch == null) {
                    if (schedule.currentMatch != null) {
                        schedule.nextMatch = schedule.currentMatch;
                    } else if (!schedule.upcomingMatches.isEmpty()) {
                        schedule.nextMatch = schedule.upcomingMatches.get(0);
                    }
                }
                synchronized (teamScheduleCache) {
                    teamScheduleCache.put(cleanId, new CachedTeamSchedule(
                            schedule, System.currentTimeMillis()));
                }
                return schedule;
            }
        }, cb);
    }

    /**
     * Delivers a cached value on the main thread, directly when already on it, so cache hits
     * behave like fetched results.
     */
    private <T> void postOnCallbackThread(final Callback<T> cb, final T value) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            cb.onResult(value);
        } else {
            http.postOnMain(new Runnable() {
                @Override
                public void run() {
                    cb.onResult(value);
                }
            });
        }
    }

    /**
     * Returns null for a missing object or an empty id. Blank aliases are skipped.
     */
    private static SportTeam parseSportTeam(JSONObject item) {
        if (item == null) {
            return null;
        }
        String id = optStr(item, "id");
        if (id.isEmpty()) {
            return null;
        }
        SportTeam team = new SportTeam();
        team.id = id;
        team.name = optStr(item, "name");
        team.shortName = optStr(item, "shortName");
        team.abbr = optStr(item, "abbr");
        team.division = optStr(item, "division");
        team.league = optStr(item, "league");
        team.logo = optStr(item, "logo");
        JSONArray aliases = item.optJSONArray("aliases");
        if (aliases != null) {
            for (int i = 0; i < aliases.length(); i++) {
                String alias = aliases.optString(i, "").trim();
                if (!alias.isEmpty()) {
                    team.aliases.add(alias);
                }
            }
        }
        return team;
    }

    /**
     * Defaults are cat 'other' and state 'pre', and isLive defaults to state 'in'. An empty tv
     * field is built from the channels, for example ['A','B'] becomes 'A, B'.
     */
    private static SportMatch parseSportMatch(JSONObject item) {
        if (item == null) {
            return null;
        }
        SportMatch match = new SportMatch();
        match.id = optStr(item, "id");
        match.cat = optStr(item, "cat");
        if (match.cat.isEmpty()) {
            match.cat = "other";
        }
        match.lg = optStr(item, "lg");
        match.home = optStr(item, "home");
        match.away = optStr(item, "away");
        match.homeLogo = optStr(item, "homeLogo");
        match.awayLogo = optStr(item, "awayLogo");
        match.score = optStr(item, "score");
        match.state = optStr(item, "state");
        if (match.state.isEmpty()) {
            match.state = "pre";
        }
        match.upcoming = item.optBoolean("upcoming", false);
        match.isToday = item.optBoolean("isToday", false);
        match.isLive = item.optBoolean("isLive", "in".equalsIgnoreCase(match.state));
        match.date = optStr(item, "date");
        match.dateLabel = optStr(item, "dateLabel");
        match.statusText = optStr(item, "statusText");
        match.time = optStr(item, "time");
        match.timestampMs = item.optLong("timestamp", 0L);
        match.tv = optStr(item, "tv");
        JSONArray channels = item.optJSONArray("channels");
        if (channels != null) {
            for (int i = 0; i < channels.length(); i++) {
                String channel = channels.optString(i, "").trim();
                if (!channel.isEmpty()) {
                    match.channels.add(channel);
                }
            }
        }
        if (match.tv.isEmpty() && !match.channels.isEmpty()) {
            StringBuilder tv = new StringBuilder();
            for (int i = 0; i < match.channels.size(); i++) {
                if (i > 0) {
                    tv.append(", ");
                }
                tv.append(match.channels.get(i));
            }
            match.tv = tv.toString();
        }
        return match;
    }

    /**
     * Season and episode are added to the query only when positive, so 0 searches by title alone.
     */
    public void searchOnlineSubtitles(final String title, final int season, final int episode, final Callback<List<SubtitleItem>> cb) {
        http.runCallback(new Callable<List<SubtitleItem>>() {
            public List<SubtitleItem> call() throws Exception {
                StringBuilder url = new StringBuilder(PRIMARY_API_BASE + "/hub/subtitles?title=" + DalHttp.encodeParam(title));
                if (season > 0) url.append("&s=").append(season);
                if (episode > 0) url.append("&e=").append(episode);
                JSONObject root = http.getJsonObject(url.toString(), null, 12000);
                JSONArray arr = root.optJSONArray("subtitles");
                List<SubtitleItem> items = new ArrayList<>();
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject item = arr.optJSONObject(i);
                        if (item != null) {
                            SubtitleItem sub = new SubtitleItem();
                            sub.id = optStr(item, "id");
                            sub.lang = optStr(item, "lang");
                            sub.langLabel = optStr(item, "langLabel");
                            sub.label = optStr(item, "label");
                            sub.release = optStr(item, "release");
                            sub.downloads = item.optInt("downloads", 0);
                            sub.srtUrl = optStr(item, "srtUrl");
                            sub.vttUrl = optStr(item, "vttUrl");
                            sub.url = optStr(item, "url");
                            items.add(sub);
                        }
                    }
                }
                return items;
            }
        }, cb);
    }

    /**
     * Tries the service's VTT conversion first. Any failure or empty result falls back to the
     * subtitle's own URL when it starts with 'http'. Each download is capped at 4 MiB, and errors
     * from the fallback reach the callback.
     */
    public void downloadSubtitleCues(final SubtitleItem sub, final Callback<List<CueItem>> cb) {
        http.runCallback(new Callable<List<CueItem>>() {
            public List<CueItem> call() throws Exception {
                String fileUrl = PRIMARY_API_BASE + "/hub/subtitle-file?id=" + DalHttp.encodeParam(sub.id) +
                        (sub.url.isEmpty() ? "" : "&subUrl=" + DalHttp.encodeParam(sub.url)) + "&format=vtt";
                try {
                    byte[] raw = http.getBytes(fileUrl, 15000, 4 * 1024 * 1024);
                    String text = DalSubtitleParser.decodeSubtitleBytes(raw);
                    List<CueItem> cues = DalSubtitleParser.parse(text);
                    if (!cues.isEmpty()) {
                        return cues;
                    }
                } catch (Exception ignored) {
                }
                if (!sub.url.isEmpty() && sub.url.toLowerCase(Locale.US).startsWith("http")) {
                    byte[] raw = http.getBytes(sub.url, 15000, 4 * 1024 * 1024);
                    return DalSubtitleParser.parse(DalSubtitleParser.decodeSubtitleBytes(raw));
                }
                return Collections.emptyList();
            }
        }, cb);
    }

    /**
     * Downloads without a URL are dropped, while a release with no downloads is still listed.
     */
    public void fetchReleases(final Callback<List<ReleaseEntry>> cb) {
        http.runCallback(new Callable<List<ReleaseEntry>>() {
            public List<ReleaseEntry> call() throws Exception {
                JSONObject root = http.getJsonObject(PRIMARY_API_BASE + "/releases", null, 15000);
                JSONArray arr = root.optJSONArray("releases");
                List<ReleaseEntry> releases = new ArrayList<>();
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject item = arr.optJSONObject(i);
                        if (item != null) {
                            ReleaseEntry entry = new ReleaseEntry();
                            entry.platform = optStr(item, "platform");
                            entry.version = optStr(item, "version");
                            entry.notes = optStr(item, "notes");
                            JSONArray downloads = item.optJSONArray("downloads");
                            if (downloads != null) {
                                for (int j = 0; j < downloads.length(); j++) {
                                    JSONObject download = downloads.optJSONObject(j);
                                    if (download != null) {
                                        ReleaseDownload release = new ReleaseDownload();
                                        release.label = optStr(download, "label");
                                        release.url = optStr(download, "url");
                                        release.sha256 = optStr(download, "sha256");
                                        release.size = download.optLong("size", 0);
                                        if (!release.url.isEmpty()) {
                                            entry.downloads.add(release);
                                        }
                                    }
                                }
                            }
                            releases.add(entry);
                        }
                    }
                }
                return releases;
            }
        }, cb);
    }

    /**
     * Inserts or updates the session in the saved accesses. The match key depends on the mode: M3U
     * by list URL, 'xc' by username and DNS, 'code' by username and partner code, and panel by
     * username and provider id. A new entry gets a random id and goes to the front of the list.
     */
    private void rememberSavedAccess(SessionInfo session) {
        if (session == null || session.source == null || offlineDemo) {
            return;
        }
        String mode = session.source.mode == null || session.source.mode.isEmpty() ? "panel" : session.source.mode;
        String m3u = !session.source.m3uUrl.isEmpty() ? session.source.m3uUrl
                : ("m3u".equalsIgnoreCase(mode) ? session.source.url : "");
        // Nothing is saved for an M3U session without a list URL, or for any other mode without a
        // username.
        if ("m3u".equalsIgnoreCase(mode) ? m3u.isEmpty() : session.source.username.isEmpty()) {
            return;
        }
        String dns = "xc".equalsIgnoreCase(mode) ? session.source.url : "";
        String partnerCode = "code".equalsIgnoreCase(mode) ? session.source.partnerCode : "";
        String[] active = new String[1];
        List<SavedAccess> accesses = storage.loadSavedAccesses(active);
        SavedAccess existing = null;
        for (SavedAccess saved : accesses) {
            String savedMode = saved.mode == null || saved.mode.isEmpty() ? "panel" : saved.mode;
            if (!mode.equalsIgnoreCase(savedMode)) continue;
            if ("m3u".equalsIgnoreCase(mode)) {
                if (m3u.equals(saved.m3uUrl)) {
                    existing = saved;
                    break;
                }
            } else if ("xc".equalsIgnoreCase(mode)) {
                if (session.source.username.equals(saved.username) && dns.equals(saved.dns)) {
                    existing = saved;
                    break;
                }
            } else if ("code".equalsIgnoreCase(mode)) {
                if (session.source.username.equals(saved.username) && partnerCode.equals(saved.partnerCode)) {
                    existing = saved;
                    break;
                }
            } else if (session.source.username.equals(saved.username) && session.providerId.equals(saved.providerId)) {
                existing = saved;
                break;
            }
        }
        if (existing == null) {
            existing = new SavedAccess();
            existing.id = storage.randomHex(12, false);
            accesses.add(0, existing);
        }
        existing.username = session.source.username;
        existing.password = session.source.password;
        existing.providerId = session.providerId;
        existing.provider = !session.provider.isEmpty() ? session.provider : session.source.playlistName;
        existing.mode = mode;
        existing.dns = dns;
        existing.partnerCode = partnerCode;
        existing.m3uUrl = m3u;
        existing.expiresAt = session.expiresAt;
        storage.saveSavedAccesses(accesses, existing.id);
    }

    /**
     * Copies the saved position, duration and watch time onto the item when the library has an
     * entry for it.
     */
    private void applyLibraryProgress(MediaItem item) {
        Map<String, LibraryEntry> library = storage.loadLibrary(currentScopeKey());
        LibraryEntry saved = library.get(item.kind + ":" + item.id);
        if (saved != null) {
            item.positionSec = saved.position;
            item.savedDurationSec = saved.duration;
            item.watchedAtMs = saved.watchedAt;
        }
    }

    /**
     * The query may hold alternatives separated by '|'. Any cleaned term contained in the cleaned
     * name is a match, so 'a|b' matches names containing either term.
     */
    private static boolean queryMatchesNonLive(MediaItem item, String query) {
        if (query == null || query.trim().isEmpty()) return true;
        if (item.locked) return false;
        String name = DalAdultRules.clean(item.name);
        String[] terms = query.split("\\|");
        for (String term : terms) {
            String t = DalAdultRules.clean(term);
            if (!t.isEmpty() && name.contains(t)) return true;
        }
        return false;
    }

    /**
     * Moves adult, protected, locked and blocked-category items after the others, keeping the
     * relative order in each group. Nothing changes when either group is empty. Otherwise null
     * entries are dropped in the process.
     */
    private static void partitionAdultLast(List<MediaItem> items, Preferences preferences) {
        if (items == null || items.size() <= 1) return;
        List<MediaItem> normal = new ArrayList<>(items.size());
        List<MediaItem> adult = new ArrayList<>();
        for (MediaItem item : items) {
            if (item == null) continue;
            String contentKind = "episode".equals(item.kind) ? "series" : item.kind;
            boolean isAdult = item.adultFlag || item.m3uAdult || item.protectedItem || item.locked
                    || DalAdultRules.isAdultNameOrGroup(item.name, item.categoryName)
                    || (preferences != null && preferences.blockedCategories.contains(
                    DalAdultRules.categoryKey(item.providerId, contentKind, item.categoryId)));
            if (isAdult) adult.add(item); else normal.add(item);
        }
        if (adult.isEmpty() || normal.isEmpty()) return;
        items.clear();
        items.addAll(normal);
        items.addAll(adult);
    }

    /**
     * Supported modes are name, name_desc, rating (highest first, ties by name), added and
     * added_asc. Null and 'default' leave the order unchanged. For any other mode, items without
     * an added time go last.
     */
    private static void sortItems(List<MediaItem> list, String sortMode) {
        if (sortMode == null || "default".equals(sortMode)) return;
        Collections.sort(list, new Comparator<MediaItem>() {
            @Override
            public int compare(MediaItem a, MediaItem b) {
                if ("name".equals(sortMode)) return a.name.compareToIgnoreCase(b.name);
                if ("name_desc".equals(sortMode)) return b.name.compareToIgnoreCase(a.name);
                if ("rating".equals(sortMode)) {
                    double ra = parseRating(a.rating), rb = parseRating(b.rating);
                    int cmp = Double.compare(rb, ra);
                    return cmp != 0 ? cmp : a.name.compareToIgnoreCase(b.name);
                }
                boolean emptyA = a.addedTs <= 0L, emptyB = b.addedTs <= 0L;
                if (emptyA != emptyB) return emptyA ? 1 : -1;
                if ("added".equals(sortMode)) return Long.compare(b.addedTs, a.addedTs);
                if ("added_asc".equals(sortMode)) return Long.compare(a.addedTs, b.addedTs);
                return 0;
            }
        });
    }

    /**
     * Accepts a comma as the decimal separator, so '7,5' parses as 7.5. Unparsable ratings count
     * as 0.
     */
    private static double parseRating(String rating) {
        if (rating == null || rating.isEmpty()) return 0;
        try { return Double.parseDouble(rating.replace(',', '.').trim()); }
        catch (Exception ignored) { return 0; }
    }

    /**
     * Builds demo data: three live channels with ids 1–3, three movies with ids 101–103, and one
     * series with id 201, all in category '1'.
     */
    private static CachedCatalog buildOfflineDemoCatalog(String kind) {
        List<CategoryItem> categories = Collections.singletonList(
                new CategoryItem("1", "Demonstração original", false, false, 3));
        List<MediaItem> items = new ArrayList<>();
        String namePrefix = "live".equals(kind) ? "Canal Demonstração "
                : "movie".equals(kind) ? "Filme Demonstração " : "Série Demonstração ";
        int count = "series".equals(kind) ? 1 : 3;
        for (int i = 1; i <= count; i++) {
            MediaItem item = new MediaItem();
            item.providerId = "dal-red-demo";
            item.kind = kind;
            item.id = "live".equals(kind) ? String.valueOf(i)
                    : String.valueOf("movie".equals(kind) ? 100 + i : 200 + i);
            item.number = i;
            item.name = namePrefix + i;
            item.categoryId = "1";
            item.categoryName = "Demonstração original";
            item.plot = "Conteúdo original de demonstração técnica para validação local sem lista externa.";
            item.year = "2026";
            item.rating = "9.0";
            items.add(item);
        }
        return new CachedCatalog(categories, items);
    }

    /**
     * Builds two demo episodes, ids 301 and 302, in season 1.
     */
    private static SeriesDetails buildOfflineDemoSeries(MediaItem item) {
        SeriesDetails details = new SeriesDetails();
        details.item = item;
        details.seasons.add("1");
        for (int i = 1; i <= 2; i++) {
            EpisodeItem episode = new EpisodeItem();
            episode.providerId = "dal-red-demo";
            episode.seriesId = item.id;
            episode.id = String.valueOf(300 + i);
            episode.season = "1";
            episode.episode = String.valueOf(i);
            episode.title = "Episódio Demonstração " + i;
            episode.plot = "Episódio original para teste local.";
            details.episodes.add(episode);
        }
        return details;
    }

    /**
     * Produces three 30-minute slots: one that started half an hour ago, one starting now, and one
     * starting in half an hour.
     */
    private static List<EpgItem> buildDemoEpg() {
        long now = System.currentTimeMillis();
        List<EpgItem> items = new ArrayList<>();
        String[] titles = { "Sessão de Testes Visuais", "Bloco Técnico 16:9", "Demonstração Contínua" };
        for (int i = 0; i < 3; i++) {
            EpgItem item = new EpgItem();
            item.id = "demo-" + i;
            item.title = titles[i];
            item.description = "Programação demonstrativa.";
            item.startTimestampMs = now - (1 - i) * 1800_000L;
            item.endTimestampMs = item.startTimestampMs + 1800_000L;
            items.add(item);
        }
        return items;
    }

    private static List<SportMatch> buildOfflineDemoSportsSchedule() {
        List<SportMatch> schedule = new ArrayList<>();
        String[][] rows = {
                { "demo-m1", "br", "Série A · Brasileirão", "Flamengo", "Palmeiras", "19:30", "in", "1 x 1", "AO VIVO · 2ºT", "Globo, SporTV, Premiere" },
                { "demo-m2", "br", "Série A · Brasileirão", "Corinthians", "São Paulo", "21:30", "pre", "", "Hoje · 21:30", "Premiere, Prime Video" },
                { "demo-m3", "libertadores", "CONMEBOL Libertadores", "Atlético-MG", "Botafogo", "21:30", "pre", "", "Hoje · 21:30", "ESPN, Disney+" },
                { "demo-m4", "eu", "UEFA Champions League", "Real Madrid", "Manchester City", "17:00", "post", "3 x 2", "Encerrado", "TNT, Max" },
                { "demo-m5", "br_b", "Série B · Brasileirão", "Santos", "Ceará", "20:00", "pre", "", "Hoje · 20:00", "SporTV, Premiere" }
        };
        for (String[] row : rows) {
            SportMatch match = new SportMatch();
            match.id = row[0];
            match.cat = row[1];
            match.lg = row[2];
            match.home = row[3];
            match.away = row[4];
            match.time = row[5];
            match.state = row[6];
            match.score = row[7];
            match.statusText = row[8];
            match.tv = row[9];
            match.isToday = true;
            match.isLive = "in".equals(row[6]);
            schedule.add(match);
        }
        return schedule;
    }

    /**
     * Interrupts any login probes still running. Nothing in this class restarts the pool
     * afterwards.
     */
    public void shutdown() { loginPool.shutdownNow(); }

    private static List<HeroSlide> fallbackHeroSlides() {
        List<HeroSlide> slides = new ArrayList<>();
        String[][] rows = {
                { "movie", "Duna: Parte Dois", "Paul Atreides une forças com Chani e os Fremen enquanto busca vingança.", "8.3", "2024", "Ficção Científica · Aventura", "https://image.tmdb.org/t/p/w342/8b8R8l88Qje9dn9OE8PY05Nxl1X.jpg", "https://image.tmdb.org/t/p/w780/xOMo8BRK7PfcJv9JCnx7s5hj0PX.jpg" },
                { "movie", "Gladiador II", "Lucius entra no Coliseu após seu lar ser conquistado por imperadores tirânicos.", "7.2", "2024", "Ação · Aventura", "https://image.tmdb.org/t/p/w342/2cxhvwyEwRlysAmRH4iodkvo0z5.jpg", "https://image.tmdb.org/t/p/w780/euYIwmwkmz95mnXvufEmbL6ovhZ.jpg" },
                { "series", "O Urso", "Um jovem chef premiado retorna a Chicago para administrar a lanchonete da família.", "8.6", "2024", "Drama · Comédia", "https://image.tmdb.org/t/p/w342/sHFlbKS3WLqMnp9t2ghADIJFnuQ.jpg", "https://image.tmdb.org/t/p/w780/aJtG4txtmiRHwAAqENQHZvBs6kY.jpg" },
                { "movie", "Divertida Mente 2", "Alegria, Tristeza, Raiva, Medo e Nojinho recebem novas emoções no QG de Riley.", "7.7", "2024", "Animação · Família", "https://image.tmdb.org/t/p/w342/9h2KgGXSmWigNTn3kQdEFFngj9i.jpg", "https://image.tmdb.org/t/p/w780/stKGOm8UyhuLPR9sZLjs5AkmncA.jpg" },
                { "series", "Ruptura", "Mark lidera uma equipe cujas memórias do trabalho e da vida pessoal foram separadas.", "8.4", "2025", "Drama · Mistério", "https://image.tmdb.org/t/p/w342/lFf6LLrQjYldcZItzOkGmMMigP7.jpg", "https://image.tmdb.org/t/p/w780/ixgFmf1X59PUZam2qbAfskx2gQr.jpg" }
        };
        for (String[] row : rows) {
            HeroSlide slide = new HeroSlide();
            slide.kind = row[0];
            slide.title = row[1];
            slide.searchTitle = row[1];
            slide.plot = row[2];
            slide.rating = row[3];
            slide.year = row[4];
            slide.genres = row[5];
            slide.poster = row[6];
            slide.backdrop = row[7];
            slides.add(slide);
        }
        return slides;
    }

    /**
     * Returns at most two distinct genre names joined by ' · ', skipping unknown ids. For example
     * [28, 10759, 12] gives 'Ação · Aventura', because 10759 maps to the same name as 28.
     */
    private static String mapTmdbGenres(JSONArray arr) {
        if (arr == null) return "";
        List<String> names = new ArrayList<>();
        for (int i = 0; i < arr.length() && names.size() < 2; i++) {
            String name = tmdbGenreName(arr.optInt(i, 0));
            if (!name.isEmpty() && !names.contains(name)) names.add(name);
        }
        if (names.isEmpty()) return "";
        return names.size() == 1 ? names.get(0) : names.get(0) + " · " + names.get(1);
    }

    private static String tmdbGenreName(int id) {
        switch (id) {
            case 28: case 10759: return "Ação";
            case 12: return "Aventura";
            case 16: return "Animação";
            case 35: return "Comédia";
            case 80: return "Crime";
            case 27: return "Terror";
            case 878: return "Ficção Científica";
            case 53: return "Suspense";
            case 18: return "Drama";
            case 14: case 10765: return "Fantasia";
            case 10751: return "Família";
            case 10749: return "Romance";
            case 9648: return "Mistério";
            case 99: return "Documentário";
            default: return "";
        }
    }

    /**
     * Null, missing and literal 'null' values become an empty string. Other values are trimmed.
     */
    private static String optStr(JSONObject obj, String key) {
        if (obj == null || obj.isNull(key)) return "";
        String value = obj.optString(key, "");
        return value == null || "null".equalsIgnoreCase(value) ? "" : value.trim();
    }

    /**
     * Returns the first positive timestamp found among these keys, checked in this order, or 0.
     */
    private static long parseAddedTimestamp(JSONObject object) {
        for (String key : new String[] { "added", "last_modified", "created_at", "date_added", "added_at" }) {
            long timestamp = DalSubtitleParser.parseEpochTimestampMs(object.opt(key));
            if (timestamp > 0L) return timestamp;
        }
        return 0L;
    }

    /**
     * Takes the first four characters of primary, or of fallback when primary is shorter than
     * four. They are returned only if all four are digits. For example ('1234abc', '') gives
     * '1234', ('ab', '5678') gives '5678', and ('abcd', '5678') gives ''.
     */
    private static String extractYear(String primary, String fallback) {
        String v = primary == null || primary.length() < 4 ? fallback : primary;
        if (v == null || v.length() < 4) return "";
        String year = v.substring(0, 4);
        return year.matches("\\d{4}") ? year : "";
    }

    /**
     * Keeps only letters and digits, so 'm k/v' becomes 'mkv'. A null or empty result falls back
     * to the default.
     */
    private static String sanitizeExt(String ext, String fallback) {
        if (ext == null) return fallback;
        String safe = ext.replaceAll("[^A-Za-z0-9]", "");
        return safe.isEmpty() ? fallback : safe;
    }

    private static int parseIntSafe(String value, int fallback) {
        try { return Integer.parseInt(value); } catch (Exception ignored) { return fallback; }
    }

    /**
     * Compares as integers when both parse, otherwise as case-insensitive text.
     */
    private static int compareNumericOrText(String a, String b) {
        try { return Integer.compare(Integer.parseInt(a), Integer.parseInt(b)); }
        catch (Exception ignored) { return a.compareToIgnoreCase(b); }
    }

    /**
     * Accepts an array as it is, or gathers an object's object-valued members into an array. An
     * empty result, or a null body, is accepted only with allowEmpty. Anything else fails with 502
     * INVALID_JSON.
     */
    private JSONArray fetchJsonArrayLenient(String url, int timeoutMs, boolean allowEmpty) throws DalException {
        Object json = http.getJsonAny(url, null, timeoutMs);
        if (json instanceof JSONArray) return (JSONArray) json;
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            JSONArray values = new JSONArray();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                Object value = object.opt(keys.next());
                if (value instanceof JSONObject) values.put(value);
            }
            if (values.length() > 0 || allowEmpty) return values;
        }
        if (allowEmpty && (json == null || json == JSONObject.NULL)) return new JSONArray();
        throw new DalException(502, "INVALID_JSON", "Lista inválida do servidor.");
    }

    /**
     * Trims the value and removes every trailing slash, so 'a//' becomes 'a'. Null becomes an
     * empty string.
     */
    private static String stripTrailingSlashes(String value) {
        String out = value == null ? "" : value.trim();
        while (out.endsWith("/")) out = out.substring(0, out.length() - 1);
        return out;
    }

    /**
     * Returns cached live channels without any network call: hidden categories are excluded,
     * protection is applied and adult channels come last. The list is empty when live has not been
     * cached.
     */
    public synchronized List<MediaItem> cachedAllLiveChannels() {
        CachedCatalog catalog = catalogCache.get("live");
        if (catalog == null || catalog.items == null || catalog.items.isEmpty()) return Collections.emptyList();
        Preferences preferences = storage.loadPreferences();
        boolean unlocked = storage.isUnlocked();
        List<MediaItem> channels = new ArrayList<>();
        for (MediaItem item : catalog.items) {
            if (item == null) continue;
            String key = DalAdultRules.categoryKey(item.providerId, "live", item.categoryId);
            if (preferences.hiddenCategories.contains(key)) continue;
            DalAdultRules.applyProtection(item, preferences, unlocked);
            channels.add(item);
        }
        partitionAdultLast(channels, preferences);
        return channels;
    }

    // Throws any throwable without declaring it as a checked exception.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }


    /**
     * Holds the categories and items of one kind. categoryMap indexes the categories by id once,
     * at construction, and the lists are stored as given.
     */
    private static final class CachedCatalog {
        final List<DalModels.CategoryItem> categories;
        final List<DalModels.MediaItem> items;
        final Map<String, DalModels.CategoryItem> categoryMap;

        CachedCatalog(List<DalModels.CategoryItem> categories, List<DalModels.MediaItem> items) {
            this.categories = categories;
            this.items = items;
            this.categoryMap = new HashMap<>();
            for (DalModels.CategoryItem cat : categories) {
                categoryMap.put(cat.id, cat);
            }
        }
    }

    /**
     * One day's matches together with the time they were fetched, used for the 3-minute freshness
     * check.
     */
    private static final class CachedSports {
        final List<DalModels.SportMatch> matches;
        final long fetchedAtMs;

        CachedSports(List<DalModels.SportMatch> matches, long fetchedAtMs) {
            this.matches = matches;
            this.fetchedAtMs = fetchedAtMs;
        }
    }

    /**
     * One team's schedule together with the time it was fetched, used for the 3-minute freshness
     * check.
     */
    private static final class CachedTeamSchedule {
        final DalModels.FavoriteTeamSchedule schedule;
        final long fetchedAtMs;

        CachedTeamSchedule(DalModels.FavoriteTeamSchedule schedule, long fetchedAtMs) {
            this.schedule = schedule;
            this.fetchedAtMs = fetchedAtMs;
        }
    }

    /**
     * Outcome of one credential probe. On success, valid and expiresAt are set. On failure,
     * httpStatus, code, message and priority describe the problem for login's selection.
     */
    private static final class SourceAuthResult {
        final DalModels.SourceConfig source;
        boolean valid;
        int httpStatus;
        String code = "";
        String message = "";
        Long expiresAt;
        /**
         * Priority is 0 for network failures and 1 to 4 for explicit refusals. A higher value is
         * the more specific refusal.
         */
        int priority;
        /** Servidor rejeitou explicitamente o acesso, e não apenas ficou indisponível. */
        boolean explicitRejection;

        SourceAuthResult(DalModels.SourceConfig source) {
            this.source = source;
        }
    }

}

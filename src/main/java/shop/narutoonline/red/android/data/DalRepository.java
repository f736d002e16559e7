package shop.narutoonline.red.android.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DalRepository {
    public interface Listener {
        void onSessionInvalidated(String reason);

        void onClassificationUpdated();
    }

    public static final String CONTROL_HOST = "https://control.example";
    private static final String DEMO_MEDIA_BASE = "https://control.example/media";
    private static final int PAGE_SIZE = 120;
    private static final long SPORTS_CACHE_TTL_MS = 180_000L;
    private static final long SPORTS_TEAMS_CACHE_TTL_MS = 30 * 60 * 1000L;

    private static final String TMDB_TRENDING_URL =
            "https://api.themoviedb.org/3/trending/all/week?api_key=YOUR_TMDB_API_KEY&language=pt-BR&region=BR";
    private static final String CONTINUE_CAT_ID = "__dal_red_continue__";
    private static final String RECENT_CAT_ID = "__dal_red_recent__";
    private static final String FAV_CAT_ID = "__dal_red_fav__";
    private static final String ALL_CAT_ID = "";
    private static final java.util.regex.Pattern URL_NUMERIC_ID =
            java.util.regex.Pattern.compile("/(\\d+)(?:\\.[a-z0-9]+)?$", java.util.regex.Pattern.CASE_INSENSITIVE);
    private static final java.util.regex.Pattern GROUP_ATTR =
            java.util.regex.Pattern.compile("group-title=\"([^\"]*)\"", java.util.regex.Pattern.CASE_INSENSITIVE);
    private static final java.util.regex.Pattern TVG_NAME_ATTR =
            java.util.regex.Pattern.compile("tvg-name=\"([^\"]*)\"", java.util.regex.Pattern.CASE_INSENSITIVE);
    private static final java.util.regex.Pattern TVG_LOGO_ATTR =
            java.util.regex.Pattern.compile("tvg-logo=\"([^\"]*)\"", java.util.regex.Pattern.CASE_INSENSITIVE);
    private static final java.util.regex.Pattern M3U_VOD_EXT =
            java.util.regex.Pattern.compile("\\.(mp4|mkv|avi|mov|m4v)(?:\\?|$)", java.util.regex.Pattern.CASE_INSENSITIVE);

    private long cachedTeamsAtMs;
    private boolean m3uDone;
    private volatile boolean m3uRunning;
    private final Map<String, CachedCatalog> catalogCache = new HashMap<>();
    private final Map<String, DalModels.SeriesDetails> seriesPendingCache = new HashMap<>();
    private final Map<Integer, CachedSports> sportsCache = new HashMap<>();
    private final Map<String, CachedTeamSchedule> teamScheduleCache = new HashMap<>();
    private List<DalModels.SportTeam> cachedTeams = Collections.emptyList();
    private final ExecutorService loginPool = Executors.newCachedThreadPool();
    private int catalogGeneration = 1;
    private final Map<String, FutureTask<CachedCatalog>> inflightCatalogs = new HashMap<>();

    private final DalHttp http;
    private final DalStorage storage;
    private final DalFavTeamPrefs favTeamPrefs;
    private final Listener listener;

    private DalModels.SessionInfo activeSession;
    private boolean demoAvailable = true;
    private boolean offlineDemo;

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
    public boolean isLoggedIn() { return activeSession != null && !activeSession.token.isEmpty() && activeSession.source != null; }
    public DalModels.SessionInfo session() { return activeSession; }
    public DalModels.Preferences preferences() { return storage.loadPreferences(); }

    private Map<String, String> controlHeaders(String token, boolean localState) {
        Map<String, String> h = new LinkedHashMap<>();
        if (token != null && !token.isEmpty()) h.put("Authorization", "Bearer " + token);
        if (localState) h.put("X-DAL-Local-State", "1");
        return h;
    }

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
                        if (e.httpStatus == 401 || e.httpStatus == 402 || e.httpStatus == 403 || "LICENSE_EXPIRED".equals(e.code)) {
                            clearLocalSession();
                            throw e;
                        }
                        if (activeSession != null) return activeSession;
                        throw e;
                    }
                }
                return null;
            }
        }, callback);
    }

    public void login(final String username, final String password, final DalModels.Callback<DalModels.SessionInfo> callback) {
        final String u = username == null ? "" : username.trim();
        final String p = password == null ? "" : password;
        http.runCallback(new Callable<DalModels.SessionInfo>() {
            @Override
            public DalModels.SessionInfo call() throws Exception {
                if (u.isEmpty() || p.isEmpty()) throw new DalModels.DalException(400, "INVALID_LOGIN", "Preencha usuário e senha.");
                if ("teste".equals(u)) {
                    if ("teste".equals(p)) {
                        offlineDemo = true;
                        DalModels.InstallIdentity ident = storage.identity();
                        DalModels.SessionInfo demo = new DalModels.SessionInfo();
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
                    cfg.url = stripTrailingSlashes(s.optString("url", ""));
                    cfg.revision = s.optInt("revision", 1);
                    cfg.demo = s.optBoolean("demo", false);
                    cfg.username = u;
                    cfg.password = p;
                    if (!cfg.url.isEmpty()) options.add(cfg);
                }
                if (options.isEmpty()) {
                    throw new DalModels.DalException(503, "PROVIDER_NOT_CONFIGURED", "Servidor indisponível.");
                }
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
                SourceAuthResult authOk = null;
                boolean keptReachable = false;
                for (int i = 0; i < futures.size(); i++) {
                    SourceAuthResult r = completion.take().get();
                    if (r.valid) {
                        authOk = r;
                        break;
                    }
                    if (!r.explicitRejection && r.httpStatus != 404 && !keptReachable) {
                        best = r;
                        keptReachable = true;
                    } else if (best == null || (!keptReachable && r.priority > best.priority)) {
                        best = r;
                    }
                }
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
                String rawLogin = http.postJson(CONTROL_HOST + "/v1/login", controlHeaders(null, true), loginBody, 25000);
                JSONObject loginJson = new JSONObject(rawLogin);
                DalModels.SessionInfo session = parseSessionJson(loginJson, "");
                session.expiresAt = ok.expiresAt;
                session.verifiedAtMs = System.currentTimeMillis();
                if (session.source != null) {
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

    public String buildPrefilledQrUrl() {
        DalModels.InstallIdentity ident = storage.identity();
        String raw = CONTROL_HOST + "/api/qr/device.png?mac=" + DalHttp.encodeParam(ident.mac)
                + "&key=" + DalHttp.encodeParam(ident.deviceKey) + "&app=dalred";
        return raw;
    }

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
                if (out.status.isEmpty()) out.status = "trial";
                out.plan = optStr(j, "plan");
                if (out.plan.isEmpty()) out.plan = out.status;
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
            if (s.expiresAt != null && s.expiresAt > 0 && s.expiresAt <= now) continue;
            String mode = s.mode != null ? s.mode : "panel";
            boolean hasCode = s.partnerCode != null && !s.partnerCode.isEmpty();
            if ("m3u".equalsIgnoreCase(mode) && !hasCode) continue;
            return true;
        }
        return false;
    }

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

    private DalModels.SessionInfo finishAltLogin(JSONObject loginBody, boolean probePanel) throws Exception {
        String raw = http.postJson(CONTROL_HOST + "/v1/login", controlHeaders(null, true), loginBody, 25000);
        JSONObject loginJson = new JSONObject(raw);
        DalModels.SessionInfo session = parseSessionJson(loginJson, "");
        String mode = loginBody.optString("mode", "");
        if (probePanel && session.source != null && !"m3u".equalsIgnoreCase(session.source.mode)
                && !session.source.url.isEmpty()) {
            SourceAuthResult probe = probeSourceAuth(session.source);
            if (probe.valid) {
                session.expiresAt = probe.expiresAt;
            } else if (probe.explicitRejection || "xc".equalsIgnoreCase(mode)) {
                throw new DalModels.DalException(probe.httpStatus > 0 ? probe.httpStatus : 401, probe.code, probe.message);
            }
        }
        if (session.source != null) {
            if (session.source.mode.isEmpty() || "panel".equalsIgnoreCase(session.source.mode)) {
                String lm = loginBody.optString("mode", "");
                if (!lm.isEmpty()) session.source.mode = lm;
            }
            if ("code".equalsIgnoreCase(session.source.mode) && session.source.partnerCode.isEmpty()) {
                session.source.partnerCode = loginBody.optString("partnerCode", loginBody.optString("code", ""));
            }
            if ("m3u".equalsIgnoreCase(session.source.mode) && session.source.m3uUrl.isEmpty()) {
                session.source.m3uUrl = loginBody.optString("m3uUrl", session.source.url);
            }
            if (session.source.playlistName.isEmpty()) {
                session.source.playlistName = loginBody.optString("playlistName", session.provider);
            }
        }
        session.verifiedAtMs = System.currentTimeMillis();
        offlineDemo = false;
        activeSession = session;
        if (!session.token.isEmpty()) storage.saveToken(session.token);
        storage.saveCachedSession(session);
        storage.lockParental();
        rememberSavedAccess(session);
        invalidateCatalogCache();
        return session;
    }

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

    private static final class CachedSports {
        final List<DalModels.SportMatch> matches;
        final long fetchedAtMs;

        CachedSports(List<DalModels.SportMatch> matches, long fetchedAtMs) {
            this.matches = matches;
            this.fetchedAtMs = fetchedAtMs;
        }
    }

    private static final class CachedTeamSchedule {
        final DalModels.FavoriteTeamSchedule schedule;
        final long fetchedAtMs;

        CachedTeamSchedule(DalModels.FavoriteTeamSchedule schedule, long fetchedAtMs) {
            this.schedule = schedule;
            this.fetchedAtMs = fetchedAtMs;
        }
    }

    private static final class SourceAuthResult {
        final DalModels.SourceConfig source;
        boolean valid;
        int httpStatus;
        String code = "";
        String message = "";
        Long expiresAt;
        int priority;
        /** Servidor rejeitou explicitamente o acesso, e não apenas ficou indisponível. */
        boolean explicitRejection;

        SourceAuthResult(DalModels.SourceConfig source) {
            this.source = source;
        }
    }

}

package shop.narutoonline.red.android.data;

import android.os.Looper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

import shop.narutoonline.red.android.data.DalModels.Callback;
import shop.narutoonline.red.android.data.DalModels.CueItem;
import shop.narutoonline.red.android.data.DalModels.FavoriteTeamSchedule;
import shop.narutoonline.red.android.data.DalModels.HeroSlide;
import shop.narutoonline.red.android.data.DalModels.LibraryEntry;
import shop.narutoonline.red.android.data.DalModels.MediaItem;
import shop.narutoonline.red.android.data.DalModels.ReleaseDownload;
import shop.narutoonline.red.android.data.DalModels.ReleaseEntry;
import shop.narutoonline.red.android.data.DalModels.SavedAccess;
import shop.narutoonline.red.android.data.DalModels.SessionInfo;
import shop.narutoonline.red.android.data.DalModels.SportMatch;
import shop.narutoonline.red.android.data.DalModels.SportTeam;
import shop.narutoonline.red.android.data.DalModels.SubtitleItem;

public final class DalRepository {

    private static final String LEGACY_API_BASE = "https://media-hub.example/api/hub";
    private static final String PRIMARY_API_BASE = "https://media-hub.example/v1";
    private static final String TMDB_KEY = "YOUR_TMDB_API_KEY";
    /**
     * 30 minutes in milliseconds (1,800,000). The team list changes rarely, so it is kept ten
     * times longer than the match caches.
     */
    private static final long SPORTS_TEAMS_CACHE_MS = 30L * 60L * 1000L;
    /**
     * 3 minutes in milliseconds (180,000). This applies to both per-day match lists and per-team
     * schedules, because scores and live states change quickly.
     */
    private static final long SPORTS_DAY_CACHE_MS = 3L * 60L * 1000L;

    private final DalHttp http;
    private final DalStorage storage;

    private SessionInfo activeSession;
    private boolean offlineDemo;
    /**
     * Keyed by day offset. All reads and writes synchronize on the map itself, not on the
     * repository.
     */
    private final Map<Integer, CachedSports> sportsCache = new HashMap<>();
    private final Map<String, CachedTeamSchedule> teamScheduleCache = new HashMap<>();
    /**
     * An empty list means there is no cache, even if cachedTeamsAtMs is recent. It is guarded by
     * synchronizing on the repository instance.
     */
    private List<SportTeam> cachedTeams = Collections.emptyList();
    private long cachedTeamsAtMs;

    /**
     * Holds an unmodifiable snapshot. Readers copy it before handing it out, so callers can change
     * their list without touching the cache.
     */
    private static final class CachedSports {
        final List<SportMatch> matches;
        final long fetchedAtMs;

        CachedSports(List<SportMatch> matches, long fetchedAtMs) {
            this.matches = matches;
            this.fetchedAtMs = fetchedAtMs;
        }
    }

    private static final class CachedTeamSchedule {
        final FavoriteTeamSchedule schedule;
        final long fetchedAtMs;

        CachedTeamSchedule(FavoriteTeamSchedule schedule, long fetchedAtMs) {
            this.schedule = schedule;
            this.fetchedAtMs = fetchedAtMs;
        }
    }

    public void loadTmdbHero(final Callback<List<HeroSlide>> cb) {
        http.runCallback(new Callable<List<HeroSlide>>() {
            public List<HeroSlide> call() {
                // Whenever storage returns a non-empty list, the network is skipped entirely. Any
                // expiry of the saved slides depends on storage.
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
                        // Caps the carousel at 8 slides. Skipped items (adult, untitled,
                        // imageless) do not count toward the cap.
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
                            // A slide needs a title and at least one image. A missing backdrop
                            // falls back to the poster at the larger width.
                            if (title.isEmpty() || (poster.isEmpty() && backdrop.isEmpty())) {
                                continue;
                            }
                            HeroSlide slide = new HeroSlide();
                            String mediaType = optStr(item, "media_type");
                            // "tv" means series. Without media_type, an item with first_air_date
                            // but no release_date is also treated as series. Everything else is a
                            // movie.
                            slide.kind = ("tv".equals(mediaType) || (mediaType.isEmpty() && !optStr(item, "first_air_date").isEmpty() && optStr(item, "release_date").isEmpty())) ? "series" : "movie";
                            slide.title = title;
                            // Strips a four-digit year in parentheses and any bracketed tag. For
                            // example, "Dune (2021) [4K]" becomes "Dune" after trim.
                            slide.searchTitle = title.replaceAll("\\(\\d{4}\\)", "").replaceAll("\\[[^\\]]*]", "").trim();
                            slide.plot = optStr(item, "overview");
                            double vote = item.optDouble("vote_average", 8.0);
                            // A missing, zero or negative vote shows as 8.0. Locale.US keeps a dot
                            // as the decimal separator, so 7.456 becomes "7.5".
                            slide.rating = String.format(Locale.US, "%.1f", vote > 0 ? vote : 8.0);
                            slide.year = extractYear(optStr(item, "release_date"), optStr(item, "first_air_date"));
                            slide.genres = mapTmdbGenres(item.optJSONArray("genre_ids"));
                            slide.poster = poster.isEmpty() ? "" : "https://image.tmdb.org/t/p/w342" + poster;
                            slide.backdrop = !backdrop.isEmpty()
                                    ? "https://image.tmdb.org/t/p/w780" + backdrop
                                    : (!poster.isEmpty() ? "https://image.tmdb.org/t/p/w780" + poster : "");
                            slides.add(slide);
                        }
                    }
                    // Fewer than 3 usable slides are neither cached nor shown. Such a result and
                    // any exception above both end in the fallback slides.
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

    public void loadSportsSchedule(final int offset, final boolean refresh, final Callback<List<SportMatch>> cb) {
        if (!refresh) {
            final List<SportMatch> cached;
            synchronized (sportsCache) {
                CachedSports hit = sportsCache.get(offset);
                cached = hit != null && System.currentTimeMillis() - hit.fetchedAtMs < SPORTS_DAY_CACHE_MS
                        ? new ArrayList<>(hit.matches) : null;
            }
            if (cached != null) {
                // Same delivery rule as postOnCallbackThread. On the main looper, the callback
                // runs before this method returns.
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
        // refresh skips the cache read and adds refresh=1 to the request. Its result still
        // overwrites the cache entry below.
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
                    // In a demo session, a network failure yields demo data that is returned
                    // without being cached. Other sessions rethrow to runCallback.
                    if (activeSession != null && activeSession.demo) {
                        return buildOfflineDemoSportsSchedule();
                    }
                    throw e;
                }
                // An empty reply in a demo session is filled with demo data, and that data is
                // cached. An empty reply outside demo is cached as empty.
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

    public void loadBrazilianTeams(final boolean refresh, final Callback<List<SportTeam>> cb) {
        if (!refresh) {
            final List<SportTeam> cached;
            synchronized (this) {
                // The cache is ignored while empty, so the built-in fallback list is never served
                // from here.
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
                // The built-in list is returned without being cached, so the next call tries the
                // network again.
                if (teams.isEmpty()) {
                    return DalFavTeamPrefs.builtInBrazilianTeams();
                }
                // Must lock the repository instance to match the synchronized(this) read above.
                // Inside this Callable, a bare "this" would be the Callable.
                synchronized (DalRepository.this) {
                    cachedTeams = Collections.unmodifiableList(new ArrayList<>(teams));
                    cachedTeamsAtMs = System.currentTimeMillis();
                }
                return teams;
            }
        }, cb);
    }

    public void loadFavoriteTeamSchedule(String teamId, final boolean refresh, final Callback<FavoriteTeamSchedule> cb) {
        // A null or blank id delivers null through postOnMain. That path always posts, even when
        // called on the main looper.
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
        // Unlike the team list, failures here propagate, and nothing is cached for this id.
        http.runCallback(new Callable<FavoriteTeamSchedule>() {
            public FavoriteTeamSchedule call() throws Exception {
                String encoded = DalHttp.encodeParam(cleanId);
                String url = LEGACY_API_BASE + "/sports?team=" + encoded + (refresh ? "&refresh=1" : "");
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
                    // Sorted ascending by timestamp. Matches without a timestamp carry 0 and sort
                    // first. Recent matches keep the server's order.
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
                // Fallback order: the server's nextMatch, then the current match, then the
                // earliest upcoming match; otherwise null. This must run after the sort so that
                // get(0) is the earliest.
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
     * On the main looper the callback runs synchronously. From any other thread it is posted
     * through http.postOnMain.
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
     * Returns null for a missing object or an empty id, so every kept team has a non-empty id.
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
     * Never returns null for a present object. Missing fields become empty strings or the defaults
     * below.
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
        // An explicit isLive wins. Otherwise a state of "in", in any case, counts as live.
        match.isLive = item.optBoolean("isLive", "in".equalsIgnoreCase(match.state));
        match.date = optStr(item, "date");
        match.dateLabel = optStr(item, "dateLabel");
        match.statusText = optStr(item, "statusText");
        match.time = optStr(item, "time");
        // 0 when absent. This makes undated matches sort before dated ones.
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
        // Builds tv from channels only when tv is empty. For example, ["A", "B"] gives "A, B".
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

    public void searchOnlineSubtitles(final String title, final int season, final int episode, final Callback<List<SubtitleItem>> cb) {
        http.runCallback(new Callable<List<SubtitleItem>>() {
            public List<SubtitleItem> call() throws Exception {
                StringBuilder url = new StringBuilder(PRIMARY_API_BASE + "/hub/subtitles?title=" + DalHttp.encodeParam(title));
                // Season and episode are sent only when positive, so 0 means "not an episode".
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

    public void downloadSubtitleCues(final SubtitleItem sub, final Callback<List<CueItem>> cb) {
        http.runCallback(new Callable<List<CueItem>>() {
            public List<CueItem> call() throws Exception {
                // The first attempt asks the server for a VTT conversion. subUrl is added only
                // when the item carries its own URL.
                String fileUrl = PRIMARY_API_BASE + "/hub/subtitle-file?id=" + DalHttp.encodeParam(sub.id) +
                        (sub.url.isEmpty() ? "" : "&subUrl=" + DalHttp.encodeParam(sub.url)) + "&format=vtt";
                try {
                    // Waits at most 15000 ms and reads at most 4 * 1024 * 1024 = 4,194,304 bytes.
                    byte[] raw = http.getBytes(fileUrl, 15000, 4 * 1024 * 1024);
                    String text = DalSubtitleParser.decodeSubtitleBytes(raw);
                    List<CueItem> cues = DalSubtitleParser.parse(text);
                    // An empty cue list is treated like a failure and falls through to the direct
                    // download.
                    if (!cues.isEmpty()) {
                        return cues;
                    }
                } catch (Exception ignored) {
                }
                // The direct fetch is tried only for URLs starting with "http" in any case, which
                // includes https. Errors on this path propagate.
                if (!sub.url.isEmpty() && sub.url.toLowerCase(Locale.US).startsWith("http")) {
                    byte[] raw = http.getBytes(sub.url, 15000, 4 * 1024 * 1024);
                    return DalSubtitleParser.parse(DalSubtitleParser.decodeSubtitleBytes(raw));
                }
                return Collections.emptyList();
            }
        }, cb);
    }

    /**
     * Entries are kept even with no downloads. A download without a url is dropped. A missing size
     * reads as 0.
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

    private void rememberSavedAccess(SessionInfo session) {
        // Nothing is saved in offline demo mode or without a source.
        if (session == null || session.source == null || offlineDemo) {
            return;
        }
        // An empty or null mode counts as "panel". Mode comparisons ignore case, but the session's
        // own casing is what gets stored.
        String mode = session.source.mode == null || session.source.mode.isEmpty() ? "panel" : session.source.mode;
        // Only in m3u mode does source.url stand in for a missing m3uUrl.
        String m3u = !session.source.m3uUrl.isEmpty() ? session.source.m3uUrl
                : ("m3u".equalsIgnoreCase(mode) ? session.source.url : "");
        // m3u mode requires a playlist URL. Every other mode requires a username.
        if ("m3u".equalsIgnoreCase(mode) ? m3u.isEmpty() : session.source.username.isEmpty()) {
            return;
        }
        // dns is kept only for xc, and the partner code only for code. Other modes store them as
        // empty strings.
        String dns = "xc".equalsIgnoreCase(mode) ? session.source.url : "";
        String partnerCode = "code".equalsIgnoreCase(mode) ? session.source.partnerCode : "";
        String[] active = new String[1];
        // The one-element array is passed for storage to fill. Its value is not read here.
        List<SavedAccess> accesses = storage.loadSavedAccesses(active);
        SavedAccess existing = null;
        // Match keys per mode: m3u by URL, xc by username plus dns, code by username plus partner
        // code, and any other mode by username plus provider id.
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
        // A new access gets a random 12-hex id and goes to the front of the list. A matched one is
        // updated in place and keeps its position.
        if (existing == null) {
            existing = new SavedAccess();
            existing.id = storage.randomHex(12, false);
            accesses.add(0, existing);
        }
        existing.username = session.source.username;
        existing.password = session.source.password;
        existing.providerId = session.providerId;
        // An empty provider name falls back to the playlist name.
        existing.provider = !session.provider.isEmpty() ? session.provider : session.source.playlistName;
        existing.mode = mode;
        existing.dns = dns;
        existing.partnerCode = partnerCode;
        existing.m3uUrl = m3u;
        existing.expiresAt = session.expiresAt;
        // The saved entry's id is passed along with the list.
        storage.saveSavedAccesses(accesses, existing.id);
    }

    private void applyLibraryProgress(MediaItem item) {
        Map<String, LibraryEntry> library = storage.loadLibrary(currentScopeKey());
        // Library keys are "kind:id" within the current scope, for example "movie:42". Without an
        // entry, the item's progress fields are left untouched.
        LibraryEntry saved = library.get(item.kind + ":" + item.id);
        if (saved != null) {
            item.positionSec = saved.position;
            item.savedDurationSec = saved.duration;
            item.watchedAtMs = saved.watchedAt;
        }
    }
}

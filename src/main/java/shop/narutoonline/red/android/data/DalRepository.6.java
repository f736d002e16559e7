package shop.narutoonline.red.android.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

import shop.narutoonline.red.android.data.DalModels.Callback;
import shop.narutoonline.red.android.data.DalModels.DalException;
import shop.narutoonline.red.android.data.DalModels.EpgItem;
import shop.narutoonline.red.android.data.DalModels.EpisodeItem;
import shop.narutoonline.red.android.data.DalModels.LibraryEntry;
import shop.narutoonline.red.android.data.DalModels.MediaItem;
import shop.narutoonline.red.android.data.DalModels.PlaySpec;
import shop.narutoonline.red.android.data.DalModels.Preferences;
import shop.narutoonline.red.android.data.DalModels.SessionInfo;
import shop.narutoonline.red.android.data.DalModels.SourceConfig;

/*
 * This file is one section of the DalRepository class. It covers TMDb metadata enrichment,
 * EPG loading and parsing, play specification building, favorites and progress tracking,
 * and adult-content checks. The members below are declared in other sections and are used here:
 *
 * private Map<String, String> controlHeaders(String token, boolean includeAuth)
 * private String currentScopeKey()
 * private boolean isAdultForMetadata(DalModels.MediaItem item)
 * private static List<DalModels.EpgItem> buildDemoEpg()
 * private static String optStr(JSONObject object, String key)
 * private static String sanitizeExt(String ext, String fallback)
 * private static int parseIntSafe(String text, int fallback)
 */
public final class DalRepository {

    private final DalStorage storage;
    private final DalHttp http;

    private SessionInfo activeSession;
    private boolean offlineDemo;

    /**
     * This reads only the local cache and never calls the network. It returns true only when a
     * cached entry was found and applied.
     */
    private boolean applyCachedTmdbMeta(MediaItem item, String lang) {
        if (isAdultForMetadata(item)) {
            return false;
        }
        if (activeSession == null || activeSession.token.isEmpty()) {
            return false;
        }
        String tmdbKind = "series".equals(item.kind) ? "series" : "movie";
        // The cache key must be built exactly as in enrichItemWithTmdb, or cached metadata will
        // not be found. Every kind except "series" is keyed as "movie", and a null language
        // defaults to pt-BR.
        String cache = tmdbKind + "|" + item.name + "|" + (lang == null ? "pt-BR" : lang);
        JSONObject meta = storage.loadCachedTmdbMeta(cache);
        if (meta == null) {
            return false;
        }
        applyTmdbMeta(item, meta);
        return true;
    }

    /**
     * Only fields that are still empty are filled, and the image is replaced only while it is a
     * placeholder. Existing provider data always wins. The item is marked enriched even if nothing
     * changed.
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

    private void enrichItemWithTmdb(MediaItem item, String lang) {
        if (isAdultForMetadata(item)) {
            return;
        }
        if (activeSession == null || activeSession.token.isEmpty()) {
            return;
        }
        String tmdbKind = "series".equals(item.kind) ? "series" : "movie";
        String cache = tmdbKind + "|" + item.name + "|" + (lang == null ? "pt-BR" : lang);
        JSONObject meta = storage.loadCachedTmdbMeta(cache);
        if (meta == null) {
            try {
                JSONObject body = new JSONObject();
                body.put("kind", tmdbKind);
                // Only the request body is cut to 256 characters. The cache key still uses the
                // full name.
                body.put("name", item.name.length() > 256 ? item.name.substring(0, 256) : item.name);
                body.put("language", lang == null ? "pt-BR" : lang);
                body.put("tmdbEnabled", true);
                body.put("adult", false);
                if (item.categoryName != null && !item.categoryName.isEmpty()) {
                    body.put("categoryName", item.categoryName);
                }
                String response = http.postJson("https://service.example/v1/metadata", controlHeaders(activeSession.token, true), body, 12000);
                meta = new JSONObject(response).optJSONObject("metadata");
                storage.saveCachedTmdbMeta(cache, meta);
            } catch (Exception ignored) {
            }
        }
        applyTmdbMeta(item, meta);
    }

    public void loadShortEpg(MediaItem channel, Callback<List<EpgItem>> callback) {
        http.runCallback(new Callable<List<EpgItem>>() {
            @Override
            public List<EpgItem> call() throws Exception {
                // A null or locked channel yields an empty list rather than an error.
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
                // A missing "epg_listings" array gives an empty list.
                return parseEpgListings(raw.optJSONArray("epg_listings"), false);
            }
        }, callback);
    }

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
                // Archive mode is the only path that can set item.archive.
                return parseEpgListings(raw.optJSONArray("epg_listings"), true);
            }
        }, callback);
    }

    private List<EpgItem> parseEpgListings(JSONArray listings, boolean archiveMode) {
        if (listings == null) {
            return Collections.emptyList();
        }
        List<EpgItem> items = new ArrayList<>();
        Preferences prefs = storage.loadPreferences();
        // The offset preference is in hours. For example, -3 becomes -10,800,000 ms, added to both
        // start and end below.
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
            // A time that could not be parsed stays 0 rather than being shifted, so 0 still means
            // unknown downstream.
            item.startTimestampMs = startTs > 0 ? startTs + epgOffsetMs : 0;
            item.endTimestampMs = endTs > 0 ? endTs + epgOffsetMs : 0;
            item.archiveStart = DalSubtitleParser.toArchiveStart(optStr(raw, "start"));
            int durationMin = 0;
            // Duration uses the raw timestamps, before the offset is added, so the offset cannot
            // change it. For example, a gap of 5,400,000 ms floors to 90 minutes. Missing or
            // reversed times leave it at 0, which also rules out archive.
            if (startTs > 0 && endTs > startTs) {
                durationMin = (int) Math.floor((endTs - startTs) / 60000.0);
            }
            item.durationMinutes = durationMin;
            item.protectedItem = prefs.parentalEnabled && DalAdultRules.isAdultNameOrGroup(item.title, null);
            // Only finished programmes of at most one week that the server archives can be replayed
            boolean hasArchive = archiveMode
                    && "1".equals(optStr(raw, "has_archive"))
                    && !item.archiveStart.isEmpty()
                    && startTs > 0
                    && endTs > startTs
                    && item.endTimestampMs <= now
                    && durationMin >= 1
                    && durationMin <= 10080;
            item.archive = hasArchive;
            // Listings without a title are parsed but then dropped, so the result can be shorter
            // than the server array.
            if (!item.title.isEmpty()) {
                items.add(item);
            }
        }
        return items;
    }

    public PlaySpec buildPlaySpec(MediaItem item, List<EpisodeItem> episodes, String requestedFormat) throws DalException {
        Preferences prefs = storage.loadPreferences();
        // Protection is applied to the item itself first, so item.locked reflects the current PIN
        // state before the check below.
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
        // A null or empty requested format falls back to the stored preference.
        String format = requestedFormat != null && !requestedFormat.isEmpty() ? requestedFormat : prefs.format;
        spec.requestedFormat = format;
        Map<String, LibraryEntry> library = storage.loadLibrary(currentScopeKey());
        LibraryEntry entry = library.get(item.kind + ":" + item.id);
        spec.favorite = entry != null && entry.favorite;
        // Live streams never resume. A VOD item resumes only past the first 2 seconds and before
        // it counts as finished.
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
            // Outside demo mode a source is required. Without one, this reports an expired
            // session.
            throw new DalException(401, "SESSION_EXPIRED", "Sessão expirada.");
        }
        String user = DalHttp.encodePathSegment(source.username);
        String pass = DalHttp.encodePathSegment(source.password);
        String directSource = DalHttp.sanitizeUrl(item.directSource);
        // A "http" prefix also matches "https". Anything else, including an empty string, means
        // there is no usable direct link.
        boolean hasDirect = directSource.toLowerCase(Locale.US).startsWith("http");

        if (spec.live) {
            String hlsUrl = !source.url.isEmpty()
                    ? source.url + "/live/" + user + "/" + pass + "/" + DalHttp.encodePathSegment(item.id) + ".m3u8"
                    : "";
            String tsUrl = !source.url.isEmpty()
                    ? source.url + "/live/" + user + "/" + pass + "/" + DalHttp.encodePathSegment(item.id) + ".ts"
                    : "";
            // Direct links win in M3U mode or with "auto". The Xtream .ts URL is then kept as an
            // alternate when it differs.
            boolean preferDirect = ("m3u".equalsIgnoreCase(source.mode) || "auto".equals(format))
                    && hasDirect;
            if (preferDirect) {
                spec.url = directSource;
                if (!tsUrl.isEmpty() && !tsUrl.equals(directSource)) {
                    spec.alternateUrl = tsUrl;
                }
            } else {
                String ext = "ts".equals(format) ? "ts" : "m3u8";
                spec.url = source.url + "/live/" + user + "/" + pass + "/" + DalHttp.encodePathSegment(item.id) + "." + ext;
                // The other container serves as fallback
                String fallbackUrl = "ts".equals(format) ? hlsUrl : tsUrl;
                if (!fallbackUrl.isEmpty() && !fallbackUrl.equals(spec.url)) {
                    spec.alternateUrl = fallbackUrl;
                }
            }
            // "auto" is resolved from the chosen URL. ".m3u8" is tested first, because that string
            // does not contain ".ts".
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

    public PlaySpec buildCatchupPlaySpec(MediaItem channel, EpgItem programme) throws DalException {
        Preferences prefs = storage.loadPreferences();
        boolean unlocked = storage.isUnlocked();
        DalAdultRules.applyProtection(channel, prefs, unlocked);
        // A protected programme needs the PIN even when its channel is not locked.
        if (channel.locked || (programme.protectedItem && !unlocked)) {
            throw new DalException(423, "PARENTAL_PIN_REQUIRED", "Conteúdo protegido por PIN.");
        }
        // Only programmes that parseEpgListings marked as archived, with a start and at least one
        // minute, can be replayed.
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
        // For example, a 90-minute programme gives 5400.0 seconds.
        spec.durationSec = programme.durationMinutes * 60.0;
        // The path order is duration in minutes, then the archive start, then the channel id with
        // .ts.
        spec.url = source.url +
                "/timeshift/" +
                DalHttp.encodePathSegment(source.username) + "/" +
                DalHttp.encodePathSegment(source.password) + "/" +
                programme.durationMinutes + "/" +
                programme.archiveStart + "/" +
                DalHttp.encodePathSegment(channel.id) + ".ts";
        return spec;
    }

    public boolean toggleFavorite(MediaItem item) {
        // Catch-up entries are never stored in the library. The return value is the new favourite
        // state, or false when nothing was saved.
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
        // The protected flag only ever gets set here, never cleared, so an entry stays protected
        // once marked.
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

    public void resolveRedirectUrlAsync(String url, Callback<String> callback) {
        http.runCallback(new Callable<String>() {
            @Override
            public String call() {
                // This resolves the redirect on the callback worker with a 7.5 s timeout.
                return http.resolveFinalUrl(url, 7500);
            }
        }, callback);
    }

    /**
     * Playback counts as finished at 95% or within the last 5 seconds, whichever comes first. For
     * a 3600 s title that is 3420 s; for a 60 s clip it is 55 s. A duration of 0 or less never
     * counts as finished.
     */
    public static boolean isProgressCompleted(double positionSec, double durationSec) {
        return durationSec > 0 && (positionSec >= durationSec * 0.95 || positionSec >= durationSec - 5);
    }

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
            // Episodes are checked against their series category key.
            String group = "episode".equals(item.kind) ? "series" : item.kind;
            String key = DalAdultRules.categoryKey(item.providerId, group, item.categoryId);
            if (preferences.blockedCategories.contains(key) || preferences.hiddenCategories.contains(key)) {
                return true;
            }
        }
        return false;
    }

    public void saveProgress(MediaItem item, double positionSec, double durationSec) {
        if (item == null || activeSession == null || "catchup".equals(item.kind)) {
            return;
        }
        // Adult or protected VOD never stores progress. Live items skip this check here because
        // recordLiveWatch filters them first.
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
        // Position and duration are clamped to 0..86400 seconds, one day. Live entries always
        // store 0, so only watchedAt matters for them.
        entry.position = "live".equals(item.kind) ? 0 : Math.max(0, Math.min(86400, positionSec));
        entry.duration = "live".equals(item.kind) ? 0 : Math.max(0, Math.min(86400, durationSec));
        entry.watchedAt = System.currentTimeMillis();
        storage.saveLibrary(scopeKey, library);
    }

    public void recordLiveWatch(MediaItem item) {
        // Live items flagged m3uUnknown are never recorded.
        if (item == null || !"live".equals(item.kind) || item.m3uUnknown) {
            return;
        }
        Preferences prefs = storage.loadPreferences();
        String group = DalAdultRules.categoryKey(item.providerId, "live", item.categoryId);
        if (item.protectedItem || item.adultFlag || item.locked ||
                item.m3uAdult ||
                prefs.blockedCategories.contains(group) ||
                prefs.hiddenCategories.contains(group) ||
                DalAdultRules.isAdultNameOrGroup(item.name, item.categoryName)) {
            return;
        }
        // With 0/0 this only creates or updates the entry and its watchedAt time.
        saveProgress(item, 0, 0);
    }

}

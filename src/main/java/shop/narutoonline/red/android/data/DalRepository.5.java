package shop.narutoonline.red.android.data;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Catalog, details and series repository over DalHttp and DalStorage. Background work snapshots
 * catalogGeneration and drops its results once the live value differs.
 */
public final class DalRepository {

    /**
     * Per-key catalog snapshot. categoryMap is keyed by category id, so if two categories share an
     * id the later one wins.
     */
    private static final class CachedCatalog {
        final List<DalModels.CategoryItem> categories;
        final List<DalModels.MediaItem> items;
        final Map<String, DalModels.CategoryItem> categoryMap;

        CachedCatalog(List<DalModels.CategoryItem> categories, List<DalModels.MediaItem> items) {
            this.categories = categories;
            this.items = items;
            this.categoryMap = new HashMap<>();
            for (DalModels.CategoryItem category : categories) {
                categoryMap.put(category.id, category);
            }
        }
    }

    /**
     * Captures trailing digits of the URL path with an optional extension, e.g.
     * ".../live/u/p/123.ts" gives "123". It is applied after the query string is cut off.
     */
    private static final Pattern URL_NUMERIC_ID =
            Pattern.compile("/(\\d+)(?:\\.[a-z0-9]+)?$", Pattern.CASE_INSENSITIVE);
    private static final Pattern GROUP_ATTR =
            Pattern.compile("group-title=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern TVG_NAME_ATTR =
            Pattern.compile("tvg-name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    private final DalHttp http;
    private final DalStorage storage;
    private final Listener listener;

    private DalModels.SessionInfo activeSession;
    private boolean offlineDemo;
    private volatile boolean m3uRunning;
    private boolean m3uDone;
    private final Map<String, CachedCatalog> catalogCache = new HashMap<>();
    private final Map<String, DalModels.SeriesDetails> seriesPendingCache = new HashMap<>();
    private int catalogGeneration = 1;

    /**
     * Streams the provider's M3U playlist and tags matching live items with their playlist group
     * and adult status. It runs only for non-m3u sessions and only if a "live" catalog is already
     * cached.
     */
    private void startBackgroundM3uClassifier() {
        final DalModels.SessionInfo sessionSnap = activeSession;
        // Snapshot taken before going async so every later check can tell whether the catalog was
        // reloaded meanwhile.
        final int genSnap = catalogGeneration;
        if (sessionSnap == null || sessionSnap.source == null) return;
        if ("m3u".equalsIgnoreCase(sessionSnap.source.mode)) return;
        // Set before the task is queued so the flag is already visible when this method returns.
        m3uRunning = true;
        http.runAsync(new Runnable() {
            @Override public void run() {
                try {
                    DalModels.SourceConfig source = sessionSnap.source;
                    CachedCatalog liveCache;
                    synchronized (DalRepository.this) {
                        liveCache = catalogCache.get("live");
                    }
                    if (liveCache == null) return;
                    // Index by item id for the per-URL lookup. Duplicate ids keep the last item.
                    Map<String, DalModels.MediaItem> liveById = new HashMap<>(liveCache.items.size());
                    for (DalModels.MediaItem item : liveCache.items) liveById.put(item.id, item);
                    String m3uUrl = source.url + "/get.php?username=" + DalHttp.encodeParam(source.username)
                            + "&password=" + DalHttp.encodeParam(source.password) + "&type=m3u_plus&output=ts";
                    // One-element arrays because the anonymous consumer cannot reassign captured
                    // locals. They carry attributes from the #EXTINF line to the URL line that
                    // follows it.
                    final String[] group = new String[]{""};
                    final String[] name = new String[]{""};
                    final boolean[] sawHeader = new boolean[]{false};
                    final boolean[] changed = new boolean[]{false};
                    http.streamLines(m3uUrl, 60000, new DalHttp.LineConsumer() {
                        @Override public void onLine(String line) {
                            // Once the generation changes, remaining lines are ignored so a stale
                            // playlist never touches a newer catalog.
                            if (genSnap != catalogGeneration) return;
                            String trimmed = line.trim();
                            if (trimmed.isEmpty()) return;
                            // Everything before the #EXTM3U header is skipped. A stream without
                            // the header classifies nothing.
                            if (!sawHeader[0]) {
                                if (trimmed.startsWith("#EXTM3U")) sawHeader[0] = true;
                                return;
                            }
                            if (trimmed.startsWith("#EXTINF:")) {
                                Matcher matcher = GROUP_ATTR.matcher(trimmed);
                                group[0] = matcher.find() ? matcher.group(1) : "";
                                // The display name is the text after the last comma. For example,
                                // '#EXTINF:-1 tvg-name="A" group-title="News",Channel One' gives
                                // name "Channel One" and group "News". tvg-name is used only when
                                // that text is empty.
                                int comma = trimmed.lastIndexOf(',');
                                name[0] = comma >= 0 ? trimmed.substring(comma + 1).trim() : "";
                                if (name[0].isEmpty()) {
                                    Matcher nameMatcher = TVG_NAME_ATTR.matcher(trimmed);
                                    if (nameMatcher.find()) name[0] = nameMatcher.group(1);
                                }
                                return;
                            }
                            if (trimmed.startsWith("#EXTGRP:")) {
                                // 8 is the length of "#EXTGRP:". This line replaces any group
                                // taken from #EXTINF.
                                group[0] = trimmed.substring(8).trim();
                                return;
                            }
                            if (!(trimmed.startsWith("http://") || trimmed.startsWith("https://"))) return;
                            Matcher matcher = URL_NUMERIC_ID.matcher(trimmed.split("\\?")[0]);
                            if (!matcher.find()) {
                                // Pending attributes are cleared after every URL line so they
                                // cannot leak into the next entry.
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
                            // A notification is requested only when a stored value actually
                            // differs.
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
                                // Items without a category are counted under "".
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
                                // A category with no items is never hidden. This step only ever
                                // sets adult to true and never clears it.
                                boolean hidden = total > 0 && adult == total;
                                if (hidden && !category.adult) {
                                    category.adult = true;
                                    changed[0] = true;
                                }
                            }
                        }
                    }
                    if (changed[0]) {
                        http.postOnMain(new Runnable() {
                            @Override public void run() {
                                // The generation is checked again because it can change between
                                // posting and running on the main thread.
                                if (genSnap == catalogGeneration && listener != null) listener.onClassificationUpdated();
                            }
                        });
                    }
                } catch (Exception ignored) {
                } finally {
                    synchronized (DalRepository.this) {
                        // The flag is cleared only if no newer generation started, so a finished
                        // stale run cannot reset a newer run's flag.
                        if (genSnap == catalogGeneration) m3uRunning = false;
                    }
                }
            }
        });
    }

    /** Abre detalhe de filme, TMDb e progresso. */
    public void loadDetails(final DalModels.MediaItem baseItem, final DalModels.Callback<DalModels.MediaItem> callback) {
        http.runCallback(new Callable<DalModels.MediaItem>() {
            @Override public DalModels.MediaItem call() throws Exception {
                DalModels.Preferences prefs = storage.loadPreferences();
                boolean unlocked = storage.isUnlocked();
                // Protection is applied before any network call. A locked item fails with 423
                // without contacting the provider.
                DalAdultRules.applyProtection(baseItem, prefs, unlocked);
                if (baseItem.locked) {
                    throw new DalModels.DalException(423, "PARENTAL_PIN_REQUIRED", "Digite o PIN parental para abrir.");
                }
                // Offline or sessionless: only local playback progress is added.
                if (offlineDemo || activeSession == null || activeSession.source == null) {
                    applyLibraryProgress(baseItem);
                    return baseItem;
                }
                DalModels.SourceConfig source = activeSession.source;
                // get_vod_info is fetched only for movies on non-m3u sources with a URL. Any
                // failure here is swallowed and the item keeps its current fields.
                if ("movie".equals(baseItem.kind) && !"m3u".equalsIgnoreCase(source.mode) && !source.url.isEmpty()) {
                    String url = source.url + "/player_api.php?username=" + DalHttp.encodeParam(source.username)
                            + "&password=" + DalHttp.encodeParam(source.password)
                            + "&action=get_vod_info&vod_id=" + DalHttp.encodeParam(baseItem.id);
                    try {
                        JSONObject json = http.getJsonObject(url, null, 6000);
                        JSONObject info = json.optJSONObject("info");
                        JSONObject movieData = json.optJSONObject("movie_data");
                        if (info != null) {
                            // Only non-empty provider values overwrite existing fields.
                            if (!optStr(info, "plot").isEmpty()) baseItem.plot = optStr(info, "plot");
                            if (!optStr(info, "movie_image").isEmpty()) baseItem.image = optStr(info, "movie_image");
                            if (!optStr(info, "genre").isEmpty()) baseItem.genres = optStr(info, "genre");
                            if (!optStr(info, "cast").isEmpty()) baseItem.cast = optStr(info, "cast");
                            if (!optStr(info, "director").isEmpty()) baseItem.director = optStr(info, "director");
                            if (!optStr(info, "rating").isEmpty()) baseItem.rating = optStr(info, "rating");
                            if (!optStr(info, "releasedate").isEmpty()) baseItem.year = extractYear(optStr(info, "releasedate"), baseItem.year);
                            // A missing duration_secs keeps the current duration.
                            baseItem.durationSec = info.optInt("duration_secs", baseItem.durationSec);
                        }
                        if (movieData != null && !optStr(movieData, "container_extension").isEmpty()) {
                            baseItem.containerExt = optStr(movieData, "container_extension");
                        }
                    } catch (Exception ignored) {
                    }
                }
                applyLibraryProgress(baseItem);
                // TMDb is tried only for non-adult items, with TMDb enabled in preferences and
                // available for the session, and only when plot, genres or a real image is
                // missing. Cached metadata is applied inline. Otherwise enrichment runs async and
                // does not reach the returned item.
                if (!isAdultForMetadata(baseItem) && prefs.tmdb && activeSession.tmdbAvailable && (baseItem.plot.isEmpty() || baseItem.genres.isEmpty() || DalAdultRules.isPlaceholderImage(baseItem.image))) {
                    // Language is captured now so the async lookup uses the language current at
                    // load time.
                    final String loadLang = prefs.language;
                    boolean applied = applyCachedTmdbMeta(baseItem, loadLang);
                    if (!applied) {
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
                    // Series details are cached per series id for as long as this repository holds
                    // them.
                    cached = seriesPendingCache.get(seriesItem.id);
                }
                // On a cache hit, protection flags and progress are re-copied because they may
                // have changed since caching.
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
                        // Episodes with no library entry are reset to 0 here, unlike a fresh load
                        // where they keep their defaults.
                        ep.positionSec = cachedEntry != null ? cachedEntry.position : 0;
                        ep.durationSec = cachedEntry != null ? cachedEntry.duration : 0;
                    }
                    return cached;
                }
                DalModels.SourceConfig source = activeSession != null ? activeSession.source : null;
                if (source == null) throw new DalModels.DalException(401, "SESSION_EXPIRED", "Sessão expirada.");
                // M3U sources have no series API, so details carry only the item. This result is
                // not cached.
                if ("m3u".equalsIgnoreCase(source.mode)) {
                    DalModels.SeriesDetails details = new DalModels.SeriesDetails();
                    details.item = seriesItem;
                    return details;
                }
                String url = source.url + "/player_api.php?username=" + DalHttp.encodeParam(source.username)
                        + "&password=" + DalHttp.encodeParam(source.password)
                        + "&action=get_series_info&series_id=" + DalHttp.encodeParam(seriesItem.id);
                // Unlike movie details, failures here propagate to the callback.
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
                // Episodes not under a numeric season key default to season "1".
                collectEpisodesRecursive(result.opt("episodes"), seriesItem, "1", library, seen, details.episodes, 0);
                Collections.sort(details.episodes, new Comparator<DalModels.EpisodeItem>() {
                    @Override public int compare(DalModels.EpisodeItem a, DalModels.EpisodeItem b) {
                        int seasonCompare = compareNumericOrText(a.season, b.season);
                        return seasonCompare != 0 ? seasonCompare : compareNumericOrText(a.episode, b.episode);
                    }
                });
                // Seasons follow sorted episode order, without duplicates.
                Set<String> seasons = new LinkedHashSet<>();
                for (DalModels.EpisodeItem episode : details.episodes) seasons.add(episode.season);
                details.seasons.addAll(seasons);
                synchronized (DalRepository.this) {
                    seriesPendingCache.put(seriesItem.id, details);
                }
                // There is no cached-TMDb shortcut here. Enrichment always runs async when needed.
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
     * Walks any nesting of arrays and objects, stopping past depth 12. An object counts as an
     * episode when it has an id (id, episode_id or stream_id) plus an episode-like field. "title"
     * counts only below the top level.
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
            // Deduplicates on season plus id, so the same id in two seasons yields two episodes.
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
            // Falls back to the "mp4" extension when none is given.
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
            // Children of an episode object are not searched.
            return;
        }
        // Numeric keys name the season of the episodes below them
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // A non-numeric key keeps the inherited season. For example, {"2":[...]} puts those
            // episodes in season "2".
            String nextSeason = key.matches("\\d+") ? key : defaultSeason;
            collectEpisodesRecursive(object.opt(key), seriesItem, nextSeason, library, seen, output, depth + 1);
        }
    }

    private boolean isAdultForMetadata(DalModels.MediaItem item) {
        // A null item counts as adult, so metadata lookups are skipped for it.
        if (item == null) return true;
        if (item.locked || item.protectedItem || item.adultFlag || item.m3uAdult) return true;
        // The category name is preferred, with the playlist group used as context when it is
        // missing.
        String context = item.categoryName != null && !item.categoryName.isEmpty() ? item.categoryName : item.m3uGroup;
        return DalAdultRules.isAdultNameOrGroup(item.name, context);
    }

}

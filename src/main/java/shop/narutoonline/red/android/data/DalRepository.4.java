package shop.narutoonline.red.android.data;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DalRepository {
    private static final Pattern GROUP_ATTR = Pattern.compile("group-title=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern TVG_NAME_ATTR = Pattern.compile("tvg-name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern TVG_LOGO_ATTR = Pattern.compile("tvg-logo=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    private static final Pattern M3U_VOD_EXT = Pattern.compile("\\.(mp4|mkv|avi|mov|m4v)(?:\\?|$)", Pattern.CASE_INSENSITIVE);

    private boolean m3uDone;
    private final Map<String, CachedCatalog> catalogCache = new HashMap<>();
    private int catalogGeneration = 1;
    private final Map<String, FutureTask<CachedCatalog>> inflightCatalogs = new HashMap<>();
    private final DalHttp http;
    private DalModels.SessionInfo activeSession;
    private boolean offlineDemo;

    private static final class CachedCatalog {
        final List<DalModels.CategoryItem> categories;
        final List<DalModels.MediaItem> items;
        final Map<String, DalModels.CategoryItem> categoryMap;

        CachedCatalog(List<DalModels.CategoryItem> c, List<DalModels.MediaItem> i) {
            categories = c;
            items = i;
            categoryMap = new HashMap<>();
            for (DalModels.CategoryItem cat : c) categoryMap.put(cat.id, cat);
        }
    }

    private CachedCatalog getOrFetchCatalog(String kind) throws DalModels.DalException {
        final String cacheKey;
        final FutureTask<CachedCatalog> task;
        final boolean runTask;
        synchronized (this) {
            CachedCatalog cached = catalogCache.get(kind);
            if (cached != null) return cached;
            // Demo catalogs are cached without a generation key and are built without any network
            // access.
            if (offlineDemo) {
                CachedCatalog demo = buildOfflineDemoCatalog(kind);
                catalogCache.put(kind, demo);
                return demo;
            }
            final int generationSnapshot = catalogGeneration;
            final DalModels.SessionInfo sessionSnapshot = activeSession;
            final DalModels.SourceConfig sourceConfig = sessionSnapshot != null ? sessionSnapshot.source : null;
            // && binds tighter than ||: this fails when there is no source, or when both url and
            // m3uUrl are empty.
            if (sourceConfig == null || sourceConfig.url.isEmpty() && sourceConfig.m3uUrl.isEmpty()) {
                throw new DalModels.DalException(401, "SESSION_EXPIRED", "Sessão expirada.");
            }
            // The key includes the generation, so a fetch started before a reset is never joined
            // by callers that come after it.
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
                // Only the thread that created the task runs it, on its own thread and outside the
                // lock. Concurrent callers for the same key wait in task.get() instead of
                // downloading again.
                task.run();
            } finally {
                synchronized (this) {
                    // Removal is checked against this exact task, so an entry already replaced
                    // under the same key is left in place. A finished task is dropped even on
                    // failure, so the next call retries.
                    if (inflightCatalogs.get(cacheKey) == task) inflightCatalogs.remove(cacheKey);
                }
            }
        }
        try {
            return task.get();
        } catch (ExecutionException ex) {
            Throwable cause = ex.getCause();
            if (cause instanceof DalModels.DalException) throw (DalModels.DalException) cause;
            // Unchecked exceptions from the fetch are rethrown as they are. Other checked causes
            // become a 502, using the cause's message when it has one.
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            throw new DalModels.DalException(502, "CATALOG_ERROR", cause != null && cause.getMessage() != null ? cause.getMessage() : "Falha ao carregar catálogo.");
        } catch (InterruptedException ex) {
            // The interrupt flag is restored before the interruption is reported as a
            // DalException.
            Thread.currentThread().interrupt();
            throw new DalModels.DalException(0, "INTERRUPTED", "Operação interrompida.");
        }
    }

    private CachedCatalog fetchXtreamCatalogDirect(DalModels.SourceConfig source, DalModels.SessionInfo session, String kind, int expectedGeneration) throws DalModels.DalException {
        // Any kind other than "live" or "movie" is treated as series.
        String actionCat = "live".equals(kind) ? "get_live_categories" : "movie".equals(kind) ? "get_vod_categories" : "get_series_categories";
        String actionStreams = "live".equals(kind) ? "get_live_streams" : "movie".equals(kind) ? "get_vod_streams" : "get_series";
        String base = source.url + "/player_api.php?username=" + DalHttp.encodeParam(source.username) + "&password=" + DalHttp.encodeParam(source.password) + "&action=";
        JSONArray catsJson = fetchJsonArrayLenient(base + actionCat, 90000, true);
        List<DalModels.CategoryItem> categories = new ArrayList<>(catsJson.length());
        final Map<String, String> categoryNames = new HashMap<>();
        final Map<String, Integer> categoryCounts = new HashMap<>();
        for (int i = 0; i < catsJson.length(); i++) {
            JSONObject o = catsJson.optJSONObject(i);
            if (o == null) continue;
            String id = optStr(o, "category_id");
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
        String streamsUrl = base + actionStreams;
        http.streamGet(streamsUrl, null, 90000, new DalHttp.StreamConsumer() {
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
            // A category with zero items is never marked adult, even if it has no non-adult items.
            if (cat.count > 0 && adultCount != null && adultCount == cat.count) cat.adult = true;
        }
        CachedCatalog result = new CachedCatalog(categories, items);
        synchronized (DalRepository.this) {
            // The result is cached only if no reset and no session change happened during the
            // download. Otherwise the caller still gets it, but nobody else will.
            if (expectedGeneration == catalogGeneration && session == activeSession) {
                catalogCache.put(kind, result);
            }
            return result;
        }
    }

    private void readStreamedCatalogItems(InputStream inputStream, String kind, String providerId, Map<String, String> categoryNames, Map<String, Integer> categoryCounts, List<DalModels.MediaItem> items) throws Exception {
        // Skip a UTF-8 byte order mark if present
        PushbackInputStream pushback = new PushbackInputStream(inputStream, 3);
        byte[] bom = new byte[3];
        int read = pushback.read(bom, 0, bom.length);
        if (read == 3) {
            if ((bom[0] & 0xFF) != 0xEF || (bom[1] & 0xFF) != 0xBB || (bom[2] & 0xFF) != 0xBF) {
                pushback.unread(bom, 0, 3);
            }
        } else if (read > 0) {
            pushback.unread(bom, 0, read);
        }

        try (JsonReader reader = new JsonReader(new BufferedReader(new InputStreamReader(pushback, "UTF-8"), 32768))) {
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
                // A JSON null body yields an empty item list, not an error.
                reader.nextNull();
            } else {
                throw new JSONException("Unexpected catalog token: " + token);
            }
        }
    }

    /**
     * Depth is capped: containers nested deeper than depth 4 are skipped rather than stored.
     * Numbers are kept as strings, so optStr sees ids and counts exactly as sent. Null fields are
     * omitted entirely.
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

    private static JSONArray readStreamArray(JsonReader reader, int depth) throws Exception {
        JSONArray array = new JSONArray();
        reader.beginArray();
        while (reader.hasNext()) {
            JsonToken token = reader.peek();
            if (token == JsonToken.NULL) {
                reader.nextNull();
                // Nulls are kept as JSONObject.NULL so the positions of later elements stay the
                // same.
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

    private static void appendParsedMediaItem(JSONObject o, String kind, String providerId, Map<String, String> categoryNames, Map<String, Integer> categoryCounts, List<DalModels.MediaItem> items) {
        if (o == null) return;
        String id = optStr(o, "series".equals(kind) ? "series_id" : "stream_id");
        // Items without a series_id or stream_id fall back to "id". Items that have no id at all
        // are dropped and are not counted.
        if (id.isEmpty()) id = optStr(o, "id");
        if (id.isEmpty()) return;
        DalModels.MediaItem m = new DalModels.MediaItem();
        m.providerId = providerId;
        m.kind = kind;
        m.id = id;
        // When "num" is missing, the item's 1-based position in the list is used. For example, the
        // third accepted item gets number 3.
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
        m.year = extractYear(optStr(o, "releaseDate"), optStr(o, "year"));
        m.hasArchive = "1".equals(optStr(o, "tv_archive")) || "1".equals(optStr(o, "has_archive"));
        m.addedTs = parseAddedTimestamp(o);
        m.adultFlag = DalAdultRules.isAdultEntry(o, m.categoryName);
        m.m3uUnknown = "live".equals(kind);
        items.add(m);
        // Counting is keyed by categoryId even when it is empty or unknown. Only ids from the
        // category list are copied onto a category.
        categoryCounts.put(m.categoryId, (categoryCounts.containsKey(m.categoryId) ? categoryCounts.get(m.categoryId) : 0) + 1);
    }

    private CachedCatalog fetchM3uCatalogForKind(DalModels.SourceConfig source, final String kind, int expectedGeneration, DalModels.SessionInfo session) throws DalModels.DalException {
        // One M3U download fills all three kinds. A task for another kind may already have cached
        // this one, so the cache is checked again before downloading.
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
        final String[] group = new String[]{"Geral"};
        final String[] tvgName = new String[]{""};
        final String[] tvgLogo = new String[]{""};
        final int[] seq = new int[]{0};
        final String providerId = activeSession != null ? activeSession.providerId : source.id;
        DalHttp.LineConsumer lineConsumer = new DalHttp.LineConsumer() {
            @Override
            public void onLine(String line) {
                String t = line.trim();
                if (t.isEmpty() || t.startsWith("#EXTM3U")) return;
                if (t.startsWith("#EXTINF:")) {
                    Matcher g = GROUP_ATTR.matcher(t);
                    // An #EXTINF line always resets the group, to "Geral" when group-title is
                    // absent or blank. A later #EXTGRP line overrides it.
                    group[0] = g.find() && !g.group(1).trim().isEmpty() ? g.group(1).trim() : "Geral";
                    Matcher logo = TVG_LOGO_ATTR.matcher(t);
                    tvgLogo[0] = logo.find() ? logo.group(1).trim() : "";
                    // The display name is the text after the last comma of #EXTINF. tvg-name is
                    // used only when that text is empty.
                    int comma = t.lastIndexOf(',');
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
                    // Only "live" or "movie" is ever detected here. URLs containing /series/ count
                    // as movie, so the series lists built from M3U stay empty.
                    if (lower.contains("/movie/") || lower.contains("/series/") || M3U_VOD_EXT.matcher(lower).find()) {
                        detected = "movie";
                    }
                    String cleanGroup = normalizeCategoryTitle(group[0]);
                    if (cleanGroup.isEmpty()) cleanGroup = "Geral";
                    // The id is derived from the hash of the cleaned group name, so every entry
                    // with the same group and kind shares one category.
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
                    // seq counts every URL line across all kinds, so ids are unique within one
                    // list. The first URL becomes "m3u_1".
                    media.id = "m3u_" + seq[0];
                    media.number = seq[0];
                    // Unnamed entries get a numbered placeholder such as "Canal 5".
                    media.name = !tvgName[0].isEmpty() ? tvgName[0] : "Canal " + seq[0];
                    media.categoryId = catId;
                    media.categoryName = cleanGroup;
                    media.image = tvgLogo[0];
                    media.directSource = streamUrl;
                    media.m3uGroup = cleanGroup;
                    media.m3uAdult = DalAdultRules.isAdultNameOrGroup(media.name, cleanGroup);
                    media.adultFlag = media.m3uAdult;
                    itemsByKind.get(detected).add(media);
                    // Name and logo are cleared after each URL, so a URL without its own #EXTINF
                    // does not take the previous entry's name. The group is kept.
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
                // Both sides are Integer, so they are compared with intValue(); comparing the
                // references would fail for counts above 127.
                if (total != null && total > 0 && adult != null && adult.intValue() == total.intValue()) cat.adult = true;
            }
        }
        synchronized (DalRepository.this) {
            // A stale result is handed back for this kind only. Nothing is cached and m3uDone
            // stays unchanged.
            if (expectedGeneration != catalogGeneration || session != activeSession) {
                return new CachedCatalog(categoriesByKind.get(kind), itemsByKind.get(kind));
            }
            catalogCache.put("live", new CachedCatalog(categoriesByKind.get("live"), itemsByKind.get("live")));
            catalogCache.put("movie", new CachedCatalog(categoriesByKind.get("movie"), itemsByKind.get("movie")));
            catalogCache.put("series", new CachedCatalog(categoriesByKind.get("series"), itemsByKind.get("series")));
            m3uDone = true;
            // All three kinds are now cached together, so later requests for the other kinds are
            // served without a download.
            return catalogCache.get(kind);
        }
    }

}

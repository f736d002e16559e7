package shop.narutoonline.red.android.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import shop.narutoonline.red.android.data.DalModels.CategoryItem;
import shop.narutoonline.red.android.data.DalModels.DalException;
import shop.narutoonline.red.android.data.DalModels.EpgItem;
import shop.narutoonline.red.android.data.DalModels.EpisodeItem;
import shop.narutoonline.red.android.data.DalModels.FavoriteTeamSchedule;
import shop.narutoonline.red.android.data.DalModels.HeroSlide;
import shop.narutoonline.red.android.data.DalModels.MediaItem;
import shop.narutoonline.red.android.data.DalModels.Preferences;
import shop.narutoonline.red.android.data.DalModels.SeriesDetails;
import shop.narutoonline.red.android.data.DalModels.SourceConfig;
import shop.narutoonline.red.android.data.DalModels.SportMatch;

public final class DalRepository {

    /**
     * An empty or blank query matches everything, locked items never match a real query, and "|"
     * separates alternative terms, any one of which is enough.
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
     * Moves adult or protected items after the rest, keeping the relative order inside each group.
     * Null entries are dropped only when the list is rewritten.
     */
    private static void partitionAdultLast(List<MediaItem> items, Preferences preferences) {
        if (items == null || items.size() <= 1) return;
        List<MediaItem> normal = new ArrayList<>(items.size());
        List<MediaItem> adult = new ArrayList<>();
        for (MediaItem item : items) {
            if (item == null) continue;
            // Episodes are filed under series categories, so the blocked-category key has to use
            // "series".
            String contentKind = "episode".equals(item.kind) ? "series" : item.kind;
            boolean isAdult = item.adultFlag || item.m3uAdult || item.protectedItem || item.locked
                    || DalAdultRules.isAdultNameOrGroup(item.name, item.categoryName)
                    || (preferences != null && preferences.blockedCategories.contains(
                    DalAdultRules.categoryKey(item.providerId, contentKind, item.categoryId)));
            if (isAdult) adult.add(item); else normal.add(item);
        }
        // If every item falls in one group, the list is left untouched, nulls included.
        if (adult.isEmpty() || normal.isEmpty()) return;
        items.clear();
        items.addAll(normal);
        items.addAll(adult);
    }

    /**
     * Collections.sort is stable, so items that compare equal keep their incoming order.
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
                    // Highest rating comes first. Ties, including unparseable ratings that count
                    // as 0, fall back to name order.
                    int cmp = Double.compare(rb, ra);
                    return cmp != 0 ? cmp : a.name.compareToIgnoreCase(b.name);
                }
                // Items with no timestamp go last in both "added" directions. With any
                // unrecognised mode this rule still applies, and all other pairs compare equal.
                boolean emptyA = a.addedTs <= 0L, emptyB = b.addedTs <= 0L;
                if (emptyA != emptyB) return emptyA ? 1 : -1;
                if ("added".equals(sortMode)) return Long.compare(b.addedTs, a.addedTs);
                if ("added_asc".equals(sortMode)) return Long.compare(a.addedTs, b.addedTs);
                return 0;
            }
        });
    }

    private static double parseRating(String rating) {
        if (rating == null || rating.isEmpty()) return 0;
        // Accepts a decimal comma, so "8,5" becomes 8.5. Anything unparseable counts as 0.
        try { return Double.parseDouble(rating.replace(',', '.').trim()); }
        catch (Exception ignored) { return 0; }
    }

    /**
     * Any kind other than "live" or "movie" is treated as a series. Ids are 1-3 for live, 101-103
     * for movies and a single 201 for series, so demo ids never overlap across kinds.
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
     * Always one season with episodes 301 and 302, whatever series is passed in.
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

    private static List<EpgItem> buildDemoEpg() {
        long now = System.currentTimeMillis();
        List<EpgItem> items = new ArrayList<>();
        String[] titles = { "Sessão de Testes Visuais", "Bloco Técnico 16:9", "Demonstração Contínua" };
        for (int i = 0; i < 3; i++) {
            EpgItem item = new EpgItem();
            item.id = "demo-" + i;
            item.title = titles[i];
            item.description = "Programação demonstrativa.";
            // Thirty-minute slots anchored on now. Entry 0 runs from now-30min to now, entry 1
            // from now to +30min, and entry 2 from +30min to +60min. (1 - i) is an int, but
            // multiplying by the long literal keeps the product in long.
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
        // Columns are id, cat, lg, home, away, time, state, score, statusText, tv. Only state "in"
        // marks a match live.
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

    private final DalHttp http;

    /**
     * shutdownNow interrupts logins still running, and the pool accepts no further tasks
     * afterwards.
     */
    public void shutdown() { loginPool.shutdownNow(); }
    private final DalStorage storage;
    /**
     * Keyed by kind, for example "live". Reads in this file hold the instance lock.
     */
    private final Map<String, CachedCatalog> catalogCache = new HashMap<>();

    private final ExecutorService loginPool = Executors.newCachedThreadPool();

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
     * Returns at most two distinct genre names in input order, joined with " · ". For example,
     * [28, 10759, 18] gives "Ação · Drama" because 10759 maps to the same name as 28.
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

    /**
     * TMDB movie genre ids, plus the TV-only ids that are folded into the nearest movie genre.
     */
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

    private static String optStr(JSONObject obj, String key) {
        if (obj == null || obj.isNull(key)) return "";
        String value = obj.optString(key, "");
        // Both JSON null and the literal text "null" come back as "".
        return value == null || "null".equalsIgnoreCase(value) ? "" : value.trim();
    }

    private static long parseAddedTimestamp(JSONObject object) {
        // The keys are tried in this order, and the first that yields a positive timestamp wins.
        for (String key : new String[] { "added", "last_modified", "created_at", "date_added", "added_at" }) {
            long timestamp = DalSubtitleParser.parseEpochTimestampMs(object.opt(key));
            if (timestamp > 0L) return timestamp;
        }
        return 0L;
    }

    private static String extractYear(String primary, String fallback) {
        // The fallback is used only when primary is shorter than four characters. A long primary
        // that does not start with a year gives "", not the fallback.
        String v = primary == null || primary.length() < 4 ? fallback : primary;
        if (v == null || v.length() < 4) return "";
        String year = v.substring(0, 4);
        return year.matches("\\d{4}") ? year : "";
    }

    private static String sanitizeExt(String ext, String fallback) {
        if (ext == null) return fallback;
        // Keeps only ASCII letters and digits, so ".m3u8" becomes "m3u8". If nothing is left, the
        // fallback is used.
        String safe = ext.replaceAll("[^A-Za-z0-9]", "");
        return safe.isEmpty() ? fallback : safe;
    }

    private static int parseIntSafe(String value, int fallback) {
        try { return Integer.parseInt(value); } catch (Exception ignored) { return fallback; }
    }

    /**
     * Numeric order applies only when both values parse, so "2" sorts before "10". Otherwise the
     * comparison is case-insensitive text.
     */
    private static int compareNumericOrText(String a, String b) {
        try { return Integer.compare(Integer.parseInt(a), Integer.parseInt(b)); }
        catch (Exception ignored) { return a.compareToIgnoreCase(b); }
    }

    /**
     * Accepts either an array or an object whose values are objects. Non-object values are
     * discarded. An empty result or a null body is accepted only when allowEmpty is set.
     * Everything else becomes a 502.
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

    private static String stripTrailingSlashes(String value) {
        String out = value == null ? "" : value.trim();
        while (out.endsWith("/")) out = out.substring(0, out.length() - 1);
        return out;
    }

    /**
     * The returned channels are the cached MediaItem instances, updated in place by
     * applyProtection. Hidden categories are left out, and adult channels are moved to the end.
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
        // Generics are erased, so the cast never fails and the throwable propagates unchanged. The
        // return type lets callers write "throw rethrow$(e)".
        throw (T) thrown;
    }

    public interface Listener {
        void onClassificationUpdated();
        void onSessionInvalidated(String message);
    }

    private static final class CachedCatalog {
        final List<CategoryItem> categories;
        final List<MediaItem> items;
        final Map<String, CategoryItem> categoryMap;
        CachedCatalog(List<CategoryItem> categories, List<MediaItem> items) {
            this.categories = categories;
            this.items = items;
            this.categoryMap = new HashMap<>();
            // If two categories share an id, the later one replaces the earlier in the map.
            for (CategoryItem category : categories) categoryMap.put(category.id, category);
        }
    }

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

    private static final class ScoredItem {
        final MediaItem item;
        final int score;
        ScoredItem(MediaItem item, int score) {
            this.item = item;
            this.score = score;
        }
    }

    private static final class SourceAuthResult {
        final SourceConfig source;
        boolean valid;
        boolean explicitRejection;
        int priority;
        Long expiresAt;
        int httpStatus;
        /**
         * Starts as "" rather than null, so readers can use it without a null check.
         */
        String code = "";
        String message = "";
        SourceAuthResult(SourceConfig source) { this.source = source; }
    }
}

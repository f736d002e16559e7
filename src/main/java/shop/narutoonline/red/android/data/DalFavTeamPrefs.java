/*
 * Stores one favorite team and a bounded history of already-notified match keys as JSON strings in
 * private shared preferences, and offers static helpers for pre-match timing and a built-in team
 * catalog. saveTeam turns a team into a trimmed config and hands it to save, which clears the
 * entry instead when the id is blank. load parses the entry back and yields null for missing or
 * unreadable data. matchKey builds the strings that isNotified and markNotified compare. Instance
 * methods are synchronized, so read-modify-write steps such as markNotified and setNotify30 do not
 * interleave on the same instance.
 */
package shop.narutoonline.red.android.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DalFavTeamPrefs {
    public static final String KEY_FAV_TEAM = "dal_fav_team_v1";
    public static final String KEY_FAV_NOTIFIED = "dal_fav_team_notified_v1";
    public static final String PREFS_NAME = "dalred_native_v1";
    /**
     * 30 × 60 × 1000 = 1,800,000 ms; the L suffixes keep the arithmetic in long.
     */
    public static final long PRE_MATCH_WINDOW_MS = 30L * 60L * 1000L;
    /**
     * Cap on stored notified keys; once it is exceeded, the oldest keys are dropped first.
     */
    private static final int MAX_NOTIFIED_HISTORY = 40;

    private final SharedPreferences prefs;

    public DalFavTeamPrefs(Context ctx) {
        // Prefers the application context and falls back to the given one if that is null.
        Context app = ctx.getApplicationContext();
        prefs = (app != null ? app : ctx).getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Gives null when nothing is stored, when the stored JSON is malformed, or when it has a blank
     * id.
     */
    public synchronized DalModels.FavoriteTeamConfig load() {
        return parseTeamJson(prefs.getString(KEY_FAV_TEAM, ""));
    }

    public synchronized void save(DalModels.FavoriteTeamConfig config) {
        // A config with a blank id counts as a request to drop the favorite, so saving an empty
        // config unsets it rather than storing an unusable entry.
        if (config == null || config.id == null || config.id.trim().isEmpty()) {
            clear();
            return;
        }
        prefs.edit().putString(KEY_FAV_TEAM, toTeamJson(config)).apply();
    }

    /**
     * Copies trimmed fields and turns null into an empty string; league and aliases are not
     * carried into the config.
     */
    public synchronized void saveTeam(DalModels.SportTeam team, boolean notify30) {
        if (team == null || team.id == null || team.id.trim().isEmpty()) {
            clear();
            return;
        }
        DalModels.FavoriteTeamConfig config = new DalModels.FavoriteTeamConfig();
        config.id = team.id.trim();
        config.name = team.name == null ? "" : team.name.trim();
        config.shortName = team.shortName == null ? "" : team.shortName.trim();
        config.abbr = team.abbr == null ? "" : team.abbr.trim();
        config.division = team.division == null ? "" : team.division.trim();
        config.logo = team.logo == null ? "" : team.logo.trim();
        config.notify30 = notify30;
        save(config);
    }

    /**
     * Returns null without writing anything when no favorite is stored; otherwise it returns the
     * config that was just saved.
     */
    public synchronized DalModels.FavoriteTeamConfig setNotify30(boolean value) {
        DalModels.FavoriteTeamConfig config = load();
        if (config == null) return null;
        config.notify30 = value;
        save(config);
        return config;
    }

    /**
     * Removes only the favorite; the notified-match history is left in place.
     */
    public synchronized void clear() {
        prefs.edit().remove(KEY_FAV_TEAM).apply();
    }

    public synchronized boolean isNotified(String matchKey) {
        // Blank keys are never reported as notified; trimming matches how markNotified stores
        // keys.
        if (matchKey == null || matchKey.trim().isEmpty()) return false;
        return loadNotifiedIds().contains(matchKey.trim());
    }

    public synchronized void markNotified(String matchKey) {
        if (matchKey == null || matchKey.trim().isEmpty()) return;
        String normalized = matchKey.trim();
        List<String> ids = loadNotifiedIds();
        // An already-present key returns early, so the history is neither reordered nor rewritten.
        if (ids.contains(normalized)) return;
        ids.add(normalized);
        // New keys are appended, so index 0 is the oldest; with 41 entries one removal leaves the
        // newest 40.
        while (ids.size() > MAX_NOTIFIED_HISTORY) {
            ids.remove(0);
        }
        // apply updates the in-memory preferences at once, so a following loadNotifiedIds already
        // sees the new key.
        prefs.edit().putString(KEY_FAV_NOTIFIED, serializeNotifiedIds(ids)).apply();
    }

    public synchronized List<String> loadNotifiedIds() {
        // Each call parses the stored string into a new list, so callers may modify the result
        // without affecting storage.
        return parseNotifiedIds(prefs.getString(KEY_FAV_NOTIFIED, ""));
    }

    /**
     * With a match id the key is "competition:id", e.g. "c1" and id "77" give "c1:77". Without an
     * id it falls back to home|away|timestamp, e.g. "c1:A|B|1000". A null competition leaves an
     * empty prefix such as ":77". Only a null match yields "".
     */
    public static String matchKey(String competitionId, DalModels.SportMatch match) {
        if (match == null) return "";
        String cid = competitionId == null ? "" : competitionId.trim();
        if (match.id != null && !match.id.trim().isEmpty()) {
            return cid + ":" + match.id.trim();
        }
        return cid + ":" + (match.home == null ? "" : match.home.trim()) + "|" + (match.away == null ? "" : match.away.trim()) + "|" + match.timestampMs;
    }

    public static boolean isWithinPreMatchWindow(long matchTimeMs, long nowMs) {
        // Zero or negative times count as unknown and never fall inside the window.
        if (matchTimeMs <= 0L || nowMs <= 0L) return false;
        long delta = matchTimeMs - nowMs;
        // The match start itself is excluded and exactly 30 minutes ahead is included: a match at
        // now + 1,800,000 gives true, and one at now + 1,800,001 gives false.
        return delta > 0L && delta <= PRE_MATCH_WINDOW_MS;
    }

    public static long computeAlarmTriggerAtMs(long matchTimeMs, long nowMs) {
        // -1 means no alarm: the match time is unknown, or the match has started or passed.
        if (matchTimeMs <= 0L || matchTimeMs <= nowMs) return -1L;
        long triggerAt = matchTimeMs - PRE_MATCH_WINDOW_MS;
        // If the window has already opened, the alarm fires 1.5 s from now rather than at a past
        // time; a match 10 minutes away gives triggerAt = now − 20 min, so the result is now +
        // 1500.
        if (triggerAt <= nowMs) {
            return nowMs + 1500L;
        }
        return triggerAt;
    }

    /**
     * Reads the format written by toTeamJson. Missing fields become empty strings, notify30
     * defaults to false, and any parse failure gives null instead of throwing.
     */
    public static DalModels.FavoriteTeamConfig parseTeamJson(String raw) {
        if (raw == null || raw.trim().isEmpty()) return null;
        try {
            JSONObject json = new JSONObject(raw);
            String id = json.optString("id", "").trim();
            if (id.isEmpty()) return null;
            DalModels.FavoriteTeamConfig config = new DalModels.FavoriteTeamConfig();
            config.id = id;
            config.name = json.optString("name", "").trim();
            config.shortName = json.optString("shortName", "").trim();
            config.abbr = json.optString("abbr", "").trim();
            config.division = json.optString("division", "").trim();
            config.logo = json.optString("logo", "").trim();
            config.notify30 = json.optBoolean("notify30", false);
            return config;
        } catch (Exception ignored) {
            return null;
        }
    }

    public static String toTeamJson(DalModels.FavoriteTeamConfig config) {
        // An empty string here reads back through parseTeamJson as no favorite.
        if (config == null) return "";
        JSONObject json = new JSONObject();
        try {
            json.put("id", config.id == null ? "" : config.id.trim());
            json.put("name", config.name == null ? "" : config.name.trim());
            json.put("shortName", config.shortName == null ? "" : config.shortName.trim());
            json.put("abbr", config.abbr == null ? "" : config.abbr.trim());
            json.put("division", config.division == null ? "" : config.division.trim());
            json.put("logo", config.logo == null ? "" : config.logo.trim());
            json.put("notify30", config.notify30);
        } catch (Exception ignored) {
        }
        return json.toString();
    }

    /**
     * Skips blank and repeated entries and keeps the order of first occurrence; input that is not
     * a JSON array yields an empty list.
     */
    public static List<String> parseNotifiedIds(String raw) {
        List<String> out = new ArrayList<>();
        if (raw == null || raw.trim().isEmpty()) return out;
        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                String value = array.optString(i, "").trim();
                if (!value.isEmpty() && !out.contains(value)) {
                    out.add(value);
                }
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    /**
     * A null list serializes to "[]". Null or blank entries are skipped and the rest are trimmed;
     * duplicates are not removed here, which is why parseNotifiedIds removes them on read.
     */
    public static String serializeNotifiedIds(List<String> ids) {
        JSONArray array = new JSONArray();
        if (ids == null) return array.toString();
        for (int i = 0; i < ids.size(); i++) {
            String value = ids.get(i);
            if (value != null && !value.trim().isEmpty()) {
                array.put(value.trim());
            }
        }
        return array.toString();
    }

    /**
     * Builds a catalog entry from literal values; only non-null, non-empty aliases are added to
     * the team's alias list.
     */
    private static DalModels.SportTeam builtInTeam(String id, String name, String shortName, String abbr, String division, String league, String logo, String... aliases) {
        DalModels.SportTeam team = new DalModels.SportTeam();
        team.id = id;
        team.name = name;
        team.shortName = shortName;
        team.abbr = abbr;
        team.division = division;
        team.league = league;
        team.logo = logo;
        if (aliases != null) {
            for (String alias : aliases) {
                if (alias != null && !alias.isEmpty()) {
                    team.aliases.add(alias);
                }
            }
        }
        return team;
    }

    private static String espnClubLogo(String id) {
        // The team id is placed directly into the logo URL path, so built-in logo links follow the
        // same pattern as the ids.
        return "https://a.espncdn.com/i/teamlogos/soccer/500/" + id + ".png";
    }

    /**
     * Builds a new list of 41 entries on each call: 20 Série A clubs, 20 Série B clubs and the
     * national team. The returned list is unmodifiable.
     */
    public static List<DalModels.SportTeam> builtInBrazilianTeams() {
        List<DalModels.SportTeam> out = new ArrayList<>(41);
        out.add(builtInTeam("819", "Flamengo", "Flamengo", "FLA", "Série A", "Brasileirão Série A", espnClubLogo("819"), "mengao", "cr flamengo", "clube de regatas do flamengo"));
        out.add(builtInTeam("2029", "Palmeiras", "Palmeiras", "PAL", "Série A", "Brasileirão Série A", espnClubLogo("2029"), "verdao", "se palmeiras", "sociedade esportiva palmeiras"));
        out.add(builtInTeam("874", "Corinthians", "Corinthians", "COR", "Série A", "Brasileirão Série A", espnClubLogo("874"), "timao", "sc corinthians", "corinthians paulista"));
        out.add(builtInTeam("2026", "São Paulo", "São Paulo", "SAO", "Série A", "Brasileirão Série A", espnClubLogo("2026"), "spfc", "tricolor paulista", "sao paulo fc"));
        out.add(builtInTeam("2674", "Santos", "Santos", "SAN", "Série A", "Brasileirão Série A", espnClubLogo("2674"), "peixe", "santos fc"));
        out.add(builtInTeam("3454", "Vasco da Gama", "Vasco", "VAS", "Série A", "Brasileirão Série A", espnClubLogo("3454"), "vasco", "cr vasco da gama", "gigante da colina"));
        out.add(builtInTeam("6086", "Botafogo", "Botafogo", "BOT", "Série A", "Brasileirão Série A", espnClubLogo("6086"), "fogao", "botafogo rj", "botafogo fr"));
        out.add(builtInTeam("3445", "Fluminense", "Fluminense", "FLU", "Série A", "Brasileirão Série A", espnClubLogo("3445"), "fluzao", "fluminense fc"));
        out.add(builtInTeam("7632", "Atlético-MG", "Atlético-MG", "CAM", "Série A", "Brasileirão Série A", espnClubLogo("7632"), "galo", "atletico mineiro", "clube atletico mineiro", "atletico mg"));
        out.add(builtInTeam("2022", "Cruzeiro", "Cruzeiro", "CRU", "Série A", "Brasileirão Série A", espnClubLogo("2022"), "raposa", "cruzeiro ec"));
        out.add(builtInTeam("6273", "Grêmio", "Grêmio", "GRE", "Série A", "Brasileirão Série A", espnClubLogo("6273"), "imortal", "gremio fbpa", "gremio porto alegrense"));
        out.add(builtInTeam("1936", "Internacional", "Internacional", "INT", "Série A", "Brasileirão Série A", espnClubLogo("1936"), "inter", "colorado", "sc internacional"));
        out.add(builtInTeam("9967", "Bahia", "Bahia", "BAH", "Série A", "Brasileirão Série A", espnClubLogo("9967"), "ec bahia", "esporte clube bahia", "tricolor baiano"));
        out.add(builtInTeam("3458", "Athletico-PR", "Athletico-PR", "CAP", "Série A", "Brasileirão Série A", espnClubLogo("3458"), "furacao", "atletico paranaense", "athletico paranaense", "athletico pr"));
        out.add(builtInTeam("3457", "Vitória", "Vitória", "VIT", "Série A", "Brasileirão Série A", espnClubLogo("3457"), "ec vitoria", "vitoria ba"));
        out.add(builtInTeam("6079", "Red Bull Bragantino", "Bragantino", "BRA", "Série A", "Brasileirão Série A", espnClubLogo("6079"), "bragantino", "rb bragantino", "massa bruta"));
        out.add(builtInTeam("3456", "Coritiba", "Coritiba", "CFC", "Série A", "Brasileirão Série A", espnClubLogo("3456"), "coxa", "coritiba fc"));
        out.add(builtInTeam("9318", "Chapecoense", "Chapecoense", "CHA", "Série A", "Brasileirão Série A", espnClubLogo("9318"), "chape", "associacao chapecoense"));
        out.add(builtInTeam("9169", "Mirassol", "Mirassol", "MIR", "Série A", "Brasileirão Série A", espnClubLogo("9169"), "mirassol fc"));
        out.add(builtInTeam("4936", "Remo", "Remo", "REMO", "Série A", "Brasileirão Série A", espnClubLogo("4936"), "clube do remo", "remo pa"));
        out.add(builtInTeam("6272", "Fortaleza", "Fortaleza", "FOR", "Série B", "Brasileirão Série B", espnClubLogo("6272"), "leao do pici", "fortaleza ec"));
        out.add(builtInTeam("9969", "Ceará", "Ceará", "CEA", "Série B", "Brasileirão Série B", espnClubLogo("9969"), "vozao", "ceara sc"));
        out.add(builtInTeam("7635", "Sport", "Sport", "SPO", "Série B", "Brasileirão Série B", espnClubLogo("7635"), "sport recife", "sport club do recife"));
        out.add(builtInTeam("3395", "Goiás", "Goiás", "GOI", "Série B", "Brasileirão Série B", espnClubLogo("3395"), "esmeraldino", "goias ec"));
        out.add(builtInTeam("9971", "Criciúma", "Criciúma", "CRI", "Série B", "Brasileirão Série B", espnClubLogo("9971"), "tigre", "criciuma ec"));
        out.add(builtInTeam("6270", "Juventude", "Juventude", "JUV", "Série B", "Brasileirão Série B", espnClubLogo("6270"), "ec juventude", "ju"));
        out.add(builtInTeam("6154", "América-MG", "América-MG", "AMG", "Série B", "Brasileirão Série B", espnClubLogo("6154"), "coelho", "america mineiro", "america fc mg"));
        out.add(builtInTeam("10357", "Atlético-GO", "Atlético-GO", "AGO", "Série B", "Brasileirão Série B", espnClubLogo("10357"), "dragao", "atletico goianiense", "atletico go"));
        out.add(builtInTeam("9966", "Avaí", "Avaí", "AVA", "Série B", "Brasileirão Série B", espnClubLogo("9966"), "avai fc"));
        out.add(builtInTeam("17313", "Cuiabá", "Cuiabá", "CUI", "Série B", "Brasileirão Série B", espnClubLogo("17313"), "dourado", "cuiaba ec"));
        out.add(builtInTeam("7633", "Náutico", "Náutico", "NAU", "Série B", "Brasileirão Série B", espnClubLogo("7633"), "timbu", "clube nautico capibaribe"));
        out.add(builtInTeam("3459", "Ponte Preta", "Ponte Preta", "PON", "Série B", "Brasileirão Série B", espnClubLogo("3459"), "macaca", "aa ponte preta"));
        out.add(builtInTeam("9973", "Vila Nova", "Vila Nova", "VIL", "Série B", "Brasileirão Série B", espnClubLogo("9973"), "vila nova go", "vila nova fc"));
        out.add(builtInTeam("9970", "CRB", "CRB", "CRB", "Série B", "Brasileirão Série B", espnClubLogo("9970"), "regatas brasil", "galo da praia"));
        out.add(builtInTeam("18127", "Novorizontino", "Novorizontino", "NOV", "Série B", "Brasileirão Série B", espnClubLogo("18127"), "gremio novorizontino"));
        out.add(builtInTeam("18187", "Operário PR", "Operário PR", "OPE", "Série B", "Brasileirão Série B", espnClubLogo("18187"), "operario ferroviario", "operario pr", "fantasma"));
        out.add(builtInTeam("10281", "Botafogo-SP", "Botafogo-SP", "BFC", "Série B", "Brasileirão Série B", espnClubLogo("10281"), "pantera", "botafogo sp", "botafogo ribeirao preto"));
        out.add(builtInTeam("17333", "Londrina", "Londrina", "LON", "Série B", "Brasileirão Série B", espnClubLogo("17333"), "tubarao", "londrina ec"));
        out.add(builtInTeam("11268", "São Bernardo", "São Bernardo", "BER", "Série B", "Brasileirão Série B", espnClubLogo("11268"), "sao bernardo fc", "tigre do abc"));
        out.add(builtInTeam("20851", "Athletic", "Athletic", "ACMG", "Série B", "Brasileirão Série B", espnClubLogo("20851"), "athletic club", "athletic mg", "athletic club mg"));
        // The national team uses a country logo path rather than espnClubLogo, and its
        // abbreviation BRA_SEL keeps it apart from the club entry abbreviated BRA.
        out.add(builtInTeam("205", "Brasil", "Brasil", "BRA_SEL", "Seleção", "Seleção Brasileira", "https://a.espncdn.com/i/teamlogos/countries/500/bra.png", "selecao", "selecao brasileira", "brazil", "canarinha", "amarelinha"));
        return Collections.unmodifiableList(out);
    }
}

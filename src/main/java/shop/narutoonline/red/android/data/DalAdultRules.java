/*
 * Static helpers decide which media counts as adult or blocked and which live channel best matches
 * a preference. clean strips accents, lowercases and trims text, and it is the common first step
 * for the adult-word patterns, rating checks, flag strings and channel term matching. isAdultEntry
 * layers several signals over a JSON item and recurses into a nested info object. applyProtection
 * turns category blocks and adult flags into an item's protected and locked state. liveMatchScore
 * filters channel names by preference terms and ranks the matches with qualityScore, and
 * buildSportsSearchQuery produces the pipe-separated term list that liveMatchScore splits.
 */
package shop.narutoonline.red.android.data;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Regras de conteudo adulto e de selecao de canal.
 */
public final class DalAdultRules {

    /**
     * Matches the combining marks that NFD decomposition separates from base letters, so removing
     * them drops the accents.
     */
    private static final Pattern MARKS = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
    private static final Pattern ADULT_SWIM = Pattern.compile("adult\\s+swim", Pattern.CASE_INSENSITIVE);
    /**
     * A keyword counts only as a whole token: text start or a separator must come before it and
     * text end or a separator after it. So "sexta" does not match, while "filmes adultos" and
     * "x_xxx" do.
     */
    private static final Pattern ADULT_WORD =
        Pattern.compile("(?:^|[\\s|(),;\\[\\]_.:+/-])(?:adult(?:os|o|s)?|porn(?:o|ografia)?|xxx|sex(?:o|ual)?|erotic[oa]s?)(?=$|[\\s|(),;\\[\\]_.:+/-])");
    /**
     * Catches "+18", "18+" and spaced forms such as "+ 18" anywhere in the text.
     */
    private static final Pattern ADULT_PLUS18 = Pattern.compile("(?:\\+\\s*18|18\\s*\\+)");
    /**
     * Anchored, so the whole cleaned rating must equal one value: "18" matches, but "16" or "18
     * anos" do not.
     */
    private static final Pattern AGE_RATING = Pattern.compile("^(18|18\\+|r18|xxx|nc-17|adult)$");

    private DalAdultRules() {
    }

    /**
     * Normaliza um Titulo para os filtros: sem acento, minusculo
     * e sem espacos nas pontas.
     */
    public static String clean(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        // Example: "  Ação HD " becomes "acao hd". Locale.ROOT keeps the lowercasing independent
        // of the device locale.
        return MARKS.matcher(Normalizer.normalize(value, Normalizer.Form.NFD))
            .replaceAll("")
            .toLowerCase(Locale.ROOT)
            .trim();
    }

    /**
     * Chave {@code provider:kind:categoria} que identifica uma categoria
     * de uma fonte especifica, usada em bloqueios por categoria.
     */
    public static String categoryKey(String providerId, String kind, String categoryId) {
        // Null parts become empty but keep their colons. For example ("p1", null, "7") gives
        // "p1::7", so the key always has three fields.
        return (providerId == null ? "" : providerId)
            + ":"
            + (kind == null ? "" : kind)
            + ":"
            + (categoryId == null ? "" : categoryId);
    }

    /**
     * Detecta conteudo adulto a partir do Titulo ou do Grupo.
     * Ignora "adult swim".
     */
    public static boolean isAdultNameOrGroup(String name, String group) {
        // The group comes before the name, joined by a space so the two can't merge into one
        // token.
        String text = clean((group != null ? group + " " : "") + (name == null ? "" : name));
        if (text.isEmpty()) {
            return false;
        }
        // A space replaces the exempt phrase so the neighbouring words stay separated. For example
        // "adult swim adultos" becomes "  adultos", which is still flagged.
        String withoutSafe = ADULT_SWIM.matcher(text).replaceAll(" ");
        return ADULT_WORD.matcher(withoutSafe).find() || ADULT_PLUS18.matcher(withoutSafe).find();
    }

    /**
     * Detecta conteudo adulto pelo texto extra, por flags parentais,
     * pela classificacao etaria, pelo grupo/nome/titulo ou, por fim,
     * pelo objeto {@code info} aninhado.
     */
    public static boolean isAdultEntry(JSONObject item, String fallbackText) {
        // The fallback text is checked as a group, before the null check, so it can flag an entry
        // even when no item is given.
        if (fallbackText != null && isAdultNameOrGroup("", fallbackText)) {
            return true;
        }
        if (item == null) {
            return false;
        }
        // Any one truthy flag field is enough, and it is checked before ratings and names.
        String[] flagFields = new String[]{"is_adult", "adult", "tvg-adult", "parental"};
        for (String field : flagFields) {
            if (isTruthyFlag(item.opt(field))) {
                return true;
            }
        }
        String[] ratingFields = new String[]{"age_rating", "content_rating", "tvg-rating", "parental-rating"};
        for (String field : ratingFields) {
            // Cleaning lowercases the rating, so "NC-17" or "R18" match the anchored pattern.
            String rating = clean(item.optString(field, ""));
            if (!rating.isEmpty() && AGE_RATING.matcher(rating).matches()) {
                return true;
            }
        }
        // Spaces between the fields keep a separator at each field boundary, so a keyword at the
        // end of one field is still a whole token.
        StringBuilder sb = new StringBuilder();
        sb.append(item.optString("group", "")).append(' ');
        sb.append(item.optString("group-title", "")).append(' ');
        sb.append(item.optString("category_name", "")).append(' ');
        sb.append(item.optString("name", "")).append(' ');
        sb.append(item.optString("title", ""));
        if (isAdultNameOrGroup(sb.toString(), null)) {
            return true;
        }
        JSONObject info = item.optJSONObject("info");
        // The recursive call passes a null fallback so the outer text is not checked again. The
        // depth follows how deeply "info" objects are nested.
        return info != null && isAdultEntry(info, null);
    }

    private static boolean isTruthyFlag(Object value) {
        // JSONObject.NULL is the sentinel org.json uses for a JSON null, distinct from a missing
        // key.
        if (value == null || value == JSONObject.NULL) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // intValue truncates, so 1 and 1.9 count as true while 0 and 2 do not.
            return ((Number) value).intValue() == 1;
        }
        // An array is truthy when any element is, checked recursively.
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                if (isTruthyFlag(array.opt(i))) {
                    return true;
                }
            }
            return false;
        }
        // Other values are stringified and cleaned, so "Sim" or " TRUE " count, while "0" or "no"
        // do not.
        String text = clean(String.valueOf(value));
        return "1".equals(text) || "true".equals(text) || "yes".equals(text) || "sim".equals(text);
    }

    /**
     * Calcula se uma midia fica protegida e/ou trancada, olhando a
     * categoria bloqueada pelo usuario e a protecao parental do adulto.
     * Sem {@code unlocked}, midia protegida sempre sai trancada.
     */
    public static void applyProtection(
        DalModels.MediaItem item,
        DalModels.Preferences prefs,
        boolean unlocked
    ) {
        // Episodes use the "series" kind, so blocking a series category also locks its episodes.
        // The key must match how blocked categories were stored.
        String key = categoryKey(
            item.providerId,
            "episode".equals(item.kind) ? "series" : item.kind,
            item.categoryId
        );
        // Parental protection only looks at the two adult flags. A blocked category protects the
        // item whatever its content.
        boolean protectedNow = prefs.blockedCategories.contains(key)
            || (prefs.parentalEnabled && (item.adultFlag || item.m3uAdult));
        item.protectedItem = protectedNow;
        // locked implies protectedItem; unlocking only clears the lock and leaves the item marked
        // protected.
        item.locked = protectedNow && !unlocked;
    }

    /**
     * Pontua um canal contra os termos preferidos (separados por virgula,
     * barra vertical ou ponto e virgula). Sem termos devolve 1; se nenhum
     * termo casar devolve -1; senao devolve a pontuacao de qualidade.
     */
    public static int liveMatchScore(String name, String preferMatch) {
        // A blank preference accepts every channel with a positive score.
        if (preferMatch == null || preferMatch.trim().isEmpty()) {
            return 1;
        }
        String cleanName = clean(name);
        // Runs of separators count as one split, and the empty pieces they leave are skipped
        // below.
        String[] parts = preferMatch.split("[,|;]+");
        int bestScore = -1;
        for (String part : parts) {
            String normalized = clean(part);
            if (normalized.isEmpty()) {
                continue;
            }
            if (matchesLiveTerm(cleanName, normalized)) {
                // The score depends only on the name, so the result is either -1 or
                // qualityScore(cleanName). For example, "canal hd" matched by any term scores 30.
                int score = qualityScore(cleanName);
                if (score > bestScore) {
                    bestScore = score;
                }
            }
        }
        return bestScore;
    }

    /**
     * Branches are tried in order, and the first trigger found in the term decides, with its own
     * aliases and exclusions. A term holding two triggers takes the earlier branch. Some branches
     * need the exact term, not a substring. Unknown terms fall back to plain containment.
     */
    private static boolean matchesLiveTerm(String cleanName, String term) {
        if (term.contains("premiere") || "pfc".equals(term)) {
            return (cleanName.contains("premiere") || cleanName.contains("pfc"))
                && !cleanName.contains("telecine");
        }
        if (term.contains("sportv")) {
            return cleanName.contains("sportv") || cleanName.contains("spor tv");
        }
        if (term.contains("espn") || term.contains("disney")) {
            return cleanName.contains("espn") || cleanName.contains("disney");
        }
        if (term.contains("caze")) {
            return cleanName.contains("caze");
        }
        if (term.contains("globo")) {
            return cleanName.contains("globo")
                && !cleanName.contains("news")
                && !cleanName.contains("novela")
                && !cleanName.contains("rural");
        }
        if (term.contains("record")) {
            return cleanName.contains("record") && !cleanName.contains("news");
        }
        if ("sbt".equals(term)) {
            return cleanName.contains("sbt") && !cleanName.contains("news");
        }
        if ("band".equals(term)) {
            return (cleanName.contains("band") && !cleanName.contains("news") && !cleanName.contains("bandsports"))
                || cleanName.contains("bandeirantes");
        }
        if (term.contains("tnt") || "max".equals(term) || term.contains("hbo max")) {
            return (cleanName.contains("tnt") || cleanName.contains("max"))
                && !cleanName.contains("cinemax")
                && !cleanName.contains("novela")
                && !cleanName.contains("series");
        }
        if (term.contains("paramount")) {
            return cleanName.contains("paramount");
        }
        if (term.contains("prime video") || "amazon".equals(term)) {
            return cleanName.contains("prime") || cleanName.contains("amazon");
        }
        if (term.contains("combate") || term.contains("ufc")) {
            return cleanName.contains("combate") || cleanName.contains("ufc");
        }
        if (term.contains("bandsports")) {
            return cleanName.contains("bandsports") || cleanName.contains("band sports");
        }
        if (term.contains("goat")) {
            return cleanName.contains("goat");
        }
        if (term.contains("nosso futebol")) {
            return cleanName.contains("nosso futebol");
        }
        if (term.contains("dazn")) {
            return cleanName.contains("dazn");
        }
        return cleanName.contains(term);
    }

    /**
     * Pontua a qualidade do Stream a partir do Titulo normalizado
     * para desempatar variacoes diferentes do mesmo canal: fontes
     * alternativas sofrem penalidade.
     */
    public static int qualityScore(String cleanName) {
        // Names with no marker score 20. Tiers are checked in order and the first marker wins, so
        // "fhd" gives 42 rather than the "hd" tier's 30, and a name with both "4k" and "1080"
        // scores 42.
        int score = 20;
        if (cleanName.contains("fhd") || cleanName.contains("1080")) {
            score = 42;
        } else if (cleanName.contains("4k") || cleanName.contains("uhd")) {
            score = 38;
        } else if (cleanName.contains("hevc") || cleanName.contains("h265") || cleanName.contains("h.265")) {
            score = 35;
        } else if (cleanName.contains("hd") || cleanName.contains("720")) {
            score = 30;
        } else if (cleanName.contains("sd") || cleanName.contains("480")) {
            score = 6;
        }
        // "alt" also covers "alternativo", and the penalty is applied once. For example, "canal hd
        // alt" scores 30 - 6 = 24.
        if (cleanName.contains("alternativo") || cleanName.contains("backup") || cleanName.contains("alt")) {
            score -= 6;
        }
        return score;
    }

    /**
     * Monta a frase de busca do Stream de um Evento esportivo a partir
     * dos Nomes das Transmissoras, com uma lista padrao quando nao ha nenhuma.
     */
    public static String buildSportsSearchQuery(DalModels.SportMatch match) {
        // The list is copied so adding split pieces never changes match.channels.
        List<String> channels = new ArrayList<>(match.channels);
        if (channels.isEmpty() && match.tv != null && !match.tv.isEmpty()) {
            // Splits on commas, slashes, pipes, semicolons, "&" and the standalone words "e" or
            // "and". For example "A e B / C" gives A, B and C. The \b anchors keep an "e" inside a
            // word from splitting it.
            for (String piece : match.tv.split("\\s*(?:,|/|\\||;|&|\\be\\b|\\band\\b)\\s*")) {
                channels.add(piece);
            }
        }
        List<String> unique = new ArrayList<>();
        for (String channel : channels) {
            String name = channel == null ? "" : channel.trim();
            // Duplicates are dropped by exact, case-sensitive comparison after trimming, and the
            // first order is kept.
            if (!name.isEmpty() && !unique.contains(name)) {
                unique.add(name);
            }
        }
        if (unique.isEmpty()) {
            return "Premiere | SporTV | ESPN | CazéTV";
        }
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < unique.size(); i++) {
            if (i > 0) {
                // The " | " separator is one of the separators liveMatchScore splits on, so the
                // query can serve directly as a preference list.
                joined.append(" | ");
            }
            joined.append(unique.get(i));
        }
        return joined.toString();
    }

    /**
     * Trata como placeholder uma URL de imagem ausente, que nao seja
     * http(s) ou que aponte para uma imagem padrao.
     */
    public static boolean isPlaceholderImage(String url) {
        if (url == null || url.trim().isEmpty()) {
            return true;
        }
        String normalized = url.trim().toLowerCase(Locale.US);
        // Relative paths and other schemes, such as file or content URIs, count as placeholders.
        if (!normalized.startsWith("http://") && !normalized.startsWith("https://")) {
            return true;
        }
        // The markers are plain substrings, so they match anywhere in the URL, including the query
        // string.
        return normalized.contains("placeholder")
            || normalized.contains("no-image")
            || normalized.contains("no_image")
            || normalized.contains("no-poster")
            || normalized.contains("no_poster")
            || normalized.contains("default-poster")
            || normalized.contains("default_image");
    }
}

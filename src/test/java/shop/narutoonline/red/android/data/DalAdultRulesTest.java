package shop.narutoonline.red.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Rules under the catalogue's adult protection and the sports guide's channel search. */
public class DalAdultRulesTest {
    /** Adult content by name or group ("adult swim" aside) and by the provider's flags. */
    @Test
    public void adultIsFoundByNameGroupOrProviderFlagButNotInAdultSwim() throws Exception {
        assertTrue(DalAdultRules.isAdultNameOrGroup("Canal Noturno", "Adultos XXX"));
        assertTrue(DalAdultRules.isAdultNameOrGroup("Sessão Erótica", "Filmes")); // accents dropped
        assertTrue(DalAdultRules.isAdultNameOrGroup("Filmes 18+", null));
        assertFalse(DalAdultRules.isAdultNameOrGroup("Adult Swim", "Desenhos"));
        assertFalse(DalAdultRules.isAdultNameOrGroup("Essex TV", "")); // a keyword only as a word
        assertFalse(DalAdultRules.isAdultNameOrGroup(null, null));

        JSONObject plain = new JSONObject().put("name", "Jornal 24h");
        assertFalse(DalAdultRules.isAdultEntry(plain, "Notícias"));
        assertTrue(DalAdultRules.isAdultEntry(plain, "Adultos"));
        assertTrue(DalAdultRules.isAdultEntry(new JSONObject().put("is_adult", " Sim "), null));
        assertTrue(DalAdultRules.isAdultEntry(new JSONObject().put("parental", new JSONArray().put(0).put("1")), null));
        assertFalse(DalAdultRules.isAdultEntry(new JSONObject().put("adult", 2), null));
        assertTrue(DalAdultRules.isAdultEntry(new JSONObject().put("age_rating", "NC-17"), null));
        assertFalse(DalAdultRules.isAdultEntry(new JSONObject().put("age_rating", "16"), null));
        assertTrue(DalAdultRules.isAdultEntry(new JSONObject().put("info", new JSONObject().put("is_adult", true)), null));
    }

    /** A blocked category protects its items always, the adult flags only with parental control on. */
    @Test
    public void blockedCategoriesAlwaysProtectAndAdultItemsOnlyUnderParentalControl() {
        DalModels.Preferences prefs = new DalModels.Preferences();
        prefs.parentalEnabled = false;
        prefs.blockedCategories.add("p:series:20");
        DalModels.MediaItem episode = item("episode", "20", false);
        DalAdultRules.applyProtection(episode, prefs, false); // an episode counts under its series' category
        assertTrue(episode.protectedItem && episode.locked);
        DalAdultRules.applyProtection(episode, prefs, true);
        assertTrue(episode.protectedItem && !episode.locked);

        DalModels.MediaItem adult = item("live", "9", true);
        DalAdultRules.applyProtection(adult, prefs, false);
        assertFalse(adult.protectedItem || adult.locked);
        prefs.parentalEnabled = true;
        DalAdultRules.applyProtection(adult, prefs, false);
        assertTrue(adult.protectedItem && adult.locked);
    }

    /** "find the broadcasting channel" searches the match's channels, else its TV text, else a default list. */
    @Test
    public void sportsSearchJoinsTheBroadcasters() {
        DalModels.SportMatch match = new DalModels.SportMatch();
        assertEquals("Premiere | SporTV | ESPN | CazéTV", DalAdultRules.buildSportsSearchQuery(match));
        match.tv = "Globo e SporTV / Premiere";
        assertEquals("Globo | SporTV | Premiere", DalAdultRules.buildSportsSearchQuery(match));
        match.channels.add("ESPN");
        match.channels.add(" ESPN ");
        match.channels.add("Disney+");
        assertEquals("ESPN | Disney+", DalAdultRules.buildSportsSearchQuery(match)); // listed channels win
    }

    private static DalModels.MediaItem item(String kind, String category, boolean m3uAdult) {
        DalModels.MediaItem item = new DalModels.MediaItem();
        item.providerId = "p";
        item.kind = kind;
        item.categoryId = category;
        item.m3uAdult = m3uAdult;
        return item;
    }
}

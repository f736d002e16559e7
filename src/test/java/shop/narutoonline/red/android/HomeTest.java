package shop.narutoonline.red.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import shop.narutoonline.red.android.data.DalModels;

/** From home: refreshing the list, the TMDB hero and continue watching, adult content behind the PIN. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private AppDriver app;

    @Before
    public void logIn() throws Exception {
        app = AppDriver.launch();
        app.signIn("joao", "senha123");
    }

    /** "Atualizar lista" reloads the account from the panel and says so. */
    @Test
    public void refreshListConfirmsIt() {
        DalModels.SessionInfo before = app.repo().session();
        app.click("Atualizar lista");
        app.await("the confirmation", () -> "Lista atualizada com sucesso.".equals(ShadowToast.getTextOfLatestToast()));
        assertNotSame(before, app.repo().session());
    }

    /** The hero shows TMDB's trending titles; "Ver descrição" tells about one and searches the catalogue for it. */
    @Test
    public void heroDescribesATrendingTitleAndSearchesForIt() {
        app.awaitText("Um piloto precisa atravessar a cidade em uma noite.");
        app.click("Ver descrição");
        app.awaitText("2023 · ★ 7.4 · Ação");
        app.click("Buscar no catálogo");
        app.awaitText("1 título");
        assertNotNull(app.find("Rota de Fuga"));
        assertNull(app.find("Tudo por um Sorvete"));
    }

    /** A movie left part-way shows as a "Continue de onde parou" card that reopens it where it stopped. */
    @Test
    public void continueWatchingCardResumesTheMovie() {
        app.click("Filmes");
        app.click("Rota de Fuga");
        app.click("Assistir");
        app.awaitPlaying("the movie");
        app.click("+10s");
        app.await("10 s ahead", () -> app.player().snapshot().positionMs >= 10_000);
        app.click("Voltar");
        app.activity.onBackPressed();
        app.awaitText("Continue de onde parou");
        app.click("Filme · 1 min");
        app.awaitText("Continuar de 0:1");
    }

    /** The adult channel is locked in a protected category, and a PIN that doesn't match opens nothing. */
    @Test
    public void adultChannelAsksForThePin() {
        app.click("TV ao vivo");
        app.awaitText("Conteúdo protegido");
        assertNull(app.find("Adultos XXX"));
        app.click("Canal Noturno");
        app.awaitText("Digite o PIN de 4 números.");
        app.type("••••", "12");
        app.click("Desbloquear");
        app.awaitText("Digite um PIN de 4 números.");
        // No PIN hash is ever stored (README, "Known limits"), so even the default 0000 is refused.
        app.type("••••", "0000");
        app.click("Desbloquear");
        app.awaitText("PIN incorreto.");
        assertFalse(app.repo().storage().isUnlocked());
        assertNotNull(app.find("Selecione um canal para abrir a prévia"));
    }

    /** A category blocked in the parental settings asks for the PIN, and a hidden one leaves the live list. */
    @Test
    public void blockedCategoryAsksForThePinAndHiddenOneIsGone() {
        // Managing categories needs the unlock the PIN would give (README, "Known limits"): it is made directly.
        app.repo().storage().unlockParentalTemporary();
        app.clickDescribed("Configurações");
        app.click("Parental");
        app.click("Gerenciar categorias");
        app.click("Notícias");
        app.awaitText("Bloqueada (pede PIN)");
        app.click("Esportes");
        app.click("Esportes");
        app.awaitText("Oculta");
        app.clickDescribed("Fechar");
        app.click("Bloquear agora");
        app.clickDescribed("Fechar");

        app.click("TV ao vivo");
        app.awaitText("Jornal 24h");
        assertNull(app.find("Esporte Total HD"));
        app.click("Jornal 24h");
        app.awaitText("Digite o PIN de 4 números.");
    }

    /** While adult content is unlocked, home offers "Bloquear", which locks it again. */
    @Test
    public void lockButtonLocksAdultContentAgain() {
        // The PIN can't unlock here (README, "Known limits"): the unlock it would give is made directly.
        app.repo().storage().unlockParentalTemporary();
        app.click("Filmes");
        app.awaitText("2 títulos");
        app.activity.onBackPressed();
        app.click("Bloquear");
        assertEquals("Conteúdo adulto bloqueado novamente.", ShadowToast.getTextOfLatestToast());
        assertFalse(app.repo().storage().isUnlocked());
        assertNull(app.find("Bloquear"));
    }
}

package shop.narutoonline.red.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shop.narutoonline.red.android.data.DalStorage;

/** Movie and series details, playback in the fullscreen player and its HUD, and resuming. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private AppDriver app;

    @Before
    public void open() throws Exception {
        app = AppDriver.launch();
    }

    /** A movie's details show the provider's get_vod_info (cast, director), and "Assistir" plays it fullscreen under its title. */
    @Test
    public void movieDetailsPlayInTheFullscreenPlayer() {
        app.signIn("joao", "senha123");
        app.click("Filmes");
        app.click("Rota de Fuga");
        app.awaitText("Elenco: Ana Lima, Rui Costa");
        assertNotNull(app.find("Direção: Paulo Reis"));
        app.click("Assistir");
        app.awaitPlaying("the movie");
        assertNotNull(app.find("Rota de Fuga"));
        assertNotNull(app.find("Sob demanda"));
        assertEquals(60_000, app.player().snapshot().durationMs, 500);
    }

    /** A movie of an M3U list has no provider details; opened again, its details show those of the metadata service. */
    @Test
    public void m3uMovieDetailsComeFromTheMetadataService() {
        app.click("Outros");
        app.click("Lista M3U");
        app.type("https://.../lista.m3u", "iptv.example:8080/get.php?username=joao&password=senha123&type=m3u_plus");
        app.click("Entrar");
        app.awaitText("Conectado em");
        app.click("Filmes");
        app.click("Rota de Fuga");
        app.awaitText("Favoritar");
        DalStorage storage = new DalStorage(app.activity);
        app.await("the metadata service's answer", () -> storage.loadCachedTmdbMeta("movie|Rota de Fuga|") != null);
        app.clickDescribed("Fechar");
        app.click("Rota de Fuga");
        app.awaitText("2023 · ★ 7.4 · Ação");
        assertNotNull(app.find("Um piloto precisa atravessar a cidade em uma noite."));
    }

    /** The HUD pauses and resumes, seeks ±10 s, sets the speed in "Áudio / Vel." and saves the aspect chosen there. */
    @Test
    public void hudPausesSeeksAndSetsSpeedAndAspect() {
        app.playFilm();
        app.awaitPlaying("the movie");
        app.click("Pausar");
        app.await("the pause", () -> !app.player().snapshot().playing);
        app.click("+10s");
        app.await("10 s ahead", () -> app.player().snapshot().positionMs >= 10_000);
        app.click("-10s");
        app.await("10 s back", () -> app.player().snapshot().positionMs < 10_000);
        app.click("Assistir");
        app.awaitPlaying("the movie again");

        app.click("Áudio / Vel.");
        app.click("1,5x");
        assertEquals(1.5f, app.player().playbackSpeed(), 0.001f);
        app.click("Zoom");
        assertEquals("cover", new DalStorage(app.activity).loadPreferences().aspect);
    }

    /** A movie left part-way is listed under "Continuar assistindo", and its details offer to continue from there. */
    @Test
    public void movieLeftPartWayIsOfferedToContinue() {
        app.playFilm();
        app.awaitPlaying("the movie");
        app.click("+10s");
        app.await("10 s ahead", () -> app.player().snapshot().positionMs >= 10_000);
        app.click("Voltar");
        app.click("Continuar assistindo");
        app.awaitText("1 título");
        app.click("Rota de Fuga");
        app.awaitText("Continuar de 0:1");
        assertNotNull(app.find("Do início"));
    }

    /** A series' details list its episodes per season; an episode plays under its series and number, and "Próx. ep." plays the next. */
    @Test
    public void seriesEpisodePlaysAndStepsToTheNext() {
        app.signIn("joao", "senha123");
        app.click("Séries");
        app.click("Cidade Alta");
        app.awaitText("Chegada");
        app.click("Temporada 2");
        app.awaitText("Volta por Cima");
        assertNull(app.find("Chegada"));
        app.click("Volta por Cima");
        app.awaitText("Cidade Alta · T2 E1 · Volta por Cima");
        app.click("Próx. ep.");
        app.awaitText("Cidade Alta · T2 E2 · Final");
        app.awaitPlaying("the next episode");
        assertNotNull(app.find("Ep. ant."));
    }
}

package shop.narutoonline.red.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shop.narutoonline.red.android.player.DalRedNativePlayer;
import shop.narutoonline.red.android.player.PlayerOptions;

/** Live TV with its docked preview, short guide and zapping, and catch-up from the full guide. */
@RunWith(RobolectricTestRunner.class)
public class LiveTvTest {
    private AppDriver app;

    /**
     * Live streams play as MPEG-TS here (HLS can't, see README), so the live format is set to "TS" in Settings. The
     * update prompt, shown once a run, is closed: its notes name the "Guia".
     */
    @Before
    public void open() throws Exception {
        app = AppDriver.launch();
        app.signIn("joao", "senha123");
        if (app.find("Mais tarde") != null) app.click("Mais tarde");
        app.clickDescribed("Configurações");
        app.click("TS");
        app.clickDescribed("Fechar");
        app.click("TV ao vivo");
        app.click("Esporte Total HD");
    }

    /** A channel plays in the docked preview with its base64 short guide decoded (now, next), and "Próx. canal" zaps to the next. */
    @Test
    public void channelPreviewShowsTheGuideAndZapsToTheNext() {
        app.awaitText("AGORA:");
        assertTrue(app.find("AGORA:").getText().toString().endsWith(" · Futebol Ao Vivo"));
        assertTrue(app.find("A SEGUIR:").getText().toString().endsWith(" · Gols da Rodada"));
        app.awaitPlaying("the channel");
        app.click("Tela cheia");
        app.click("Próx. canal");
        app.awaitText("Arena Sports  •  Basquete");
        app.awaitPlaying("the next channel");
    }

    /** A turn of the phone rebuilds the screen: the channel list stays in view, not the loading box, and the guide stays. */
    @Test
    public void turningThePhoneKeepsTheChannelListAndTheGuide() {
        app.awaitText("AGORA:");
        Configuration turned = new Configuration(app.activity.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_PORTRAIT;
        app.controller.configurationChange(turned);
        assertNull(app.find("Carregando canais"));
        assertNotNull(app.find("Esporte Total HD"));
        assertTrue(app.find("AGORA:").getText().toString().endsWith(" · Futebol Ao Vivo"));
    }

    /** "Futebol" explains the football mode first; confirmed, it is saved and the channel restarts in that mode. */
    @Test
    public void footballModeIsConfirmedThenSavedAndTheChannelRestarts() {
        app.awaitPlaying("the channel");
        app.click("Tela cheia");
        assertFalse(football(app.player()));
        app.click("Futebol");
        app.click("Ativar Modo Futebol");
        assertTrue(app.repo().preferences().footballMode);
        app.await("the channel restarted in football mode", () -> app.player() != null && football(app.player()));
        app.awaitPlaying("the channel in football mode");
    }

    /** Whether the player's current stream was started with the football mode's low-latency profile. */
    private static boolean football(DalRedNativePlayer player) {
        try {
            Field options = DalRedNativePlayer.class.getDeclaredField("options");
            options.setAccessible(true);
            return ((PlayerOptions) options.get(player)).football;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The full guide offers an ended programme of an archiving channel again, and it plays from the provider's timeshift archive. */
    @Test
    public void endedProgrammeFromTheGuidePlaysAsReplay() {
        app.click("Guia");
        app.click("Mesa Redonda");
        app.awaitText("REPLAY");
        app.awaitPlaying("the replay");
    }
}

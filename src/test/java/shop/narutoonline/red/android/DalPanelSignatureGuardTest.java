package shop.narutoonline.red.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The licence hosts refuse, so the lockout shows the server's reason; a retry that is refused again
 * suspends the film that plays, and the app closes itself 15 s after the lockout.
 */
@RunWith(RobolectricTestRunner.class)
public class DalPanelSignatureGuardTest {
    @Test
    public void refusedSignatureSuspendsPlaybackAndClosesTheAppAfter15s() throws Exception {
        AppDriver app = AppDriver.launch();
        assertNotNull(app.find("Motivo: Assinatura do painel recusada por este servidor."));
        app.playFilm();
        app.awaitText("00:01"); // the film is playing
        app.click("Tentar novamente");
        app.awaitText("Assinatura do Painel Inválida");
        app.awaitText("Assistir"); // the player's button: playback was suspended, not ended
        // This test is about the 15 s exit, so the clock is moved past it here, not through await.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(14_900));
        assertFalse(app.activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(app.activity.isFinishing());
    }
}

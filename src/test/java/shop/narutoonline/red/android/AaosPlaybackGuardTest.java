package shop.narutoonline.red.android;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * On a car (FEATURE_AUTOMOTIVE) whose UX-restrictions service never answers (Robolectric's
 * android.car connects to nothing), "Assistir" opens the player but nothing plays: the guard fails closed.
 */
@RunWith(RobolectricTestRunner.class)
public class AaosPlaybackGuardTest {
    @Test
    public void aCarBlocksPlaybackUntilItsRestrictionsAreRead() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_AUTOMOTIVE, true);
        AppDriver app = AppDriver.launch();
        app.playFilm();
        long opened = SystemClock.uptimeMillis();
        // Off a car the film plays within a second of the looper's clock (PictureInPictureTest).
        app.await("2 s of the player's clock", () -> SystemClock.uptimeMillis() - opened >= 2000);
        assertNotNull(app.find("Conectando stream..."));
        assertNotNull(app.find("Assistir")); // the play button, not "Pausar"
    }
}

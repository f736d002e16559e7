package shop.narutoonline.red.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** While a film plays locally, the player HUD's "PiP" puts the app into picture-in-picture. */
@RunWith(RobolectricTestRunner.class)
public class PictureInPictureTest {
    @Test
    public void pipButtonEntersPictureInPictureWhileAFilmPlays() throws Exception {
        // A phone has the feature; Robolectric's device doesn't by default.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        AppDriver app = AppDriver.launch();
        app.playFilm();
        app.awaitText("00:01"); // the film is playing
        app.click("PiP");
        assertTrue(app.activity.isInPictureInPictureMode());
    }
}

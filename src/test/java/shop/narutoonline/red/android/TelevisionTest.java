package shop.narutoonline.red.android;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** On an Android TV (leanback) the player offers no picture-in-picture, even where the system has it. */
@RunWith(RobolectricTestRunner.class)
public class TelevisionTest {
    @Test
    public void aTvPlaysWithoutPip() throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        pm.setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        AppDriver app = AppDriver.launch();
        app.playFilm();
        app.awaitText("00:01"); // the film is playing, its HUD shown
        assertNull(app.find("PiP"));
    }
}

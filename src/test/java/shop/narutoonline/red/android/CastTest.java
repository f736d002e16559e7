package shop.narutoonline.red.android;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J21: behind the licence guard's lockout, "Transmitir" on a playing film opens no chooser, so nothing reaches a TV. */
@RunWith(RobolectricTestRunner.class)
public class CastTest {
    @Test
    public void castIsRefusedBehindTheLockout() throws Exception {
        AppDriver app = AppDriver.launch();
        app.playFilm();
        // The permission that the chooser waits for on a phone is given, so only the licence stands in its way.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.NEARBY_WIFI_DEVICES");
        app.click("Transmitir");
        assertNull(app.find("Transmitir para outro aparelho"));
    }
}

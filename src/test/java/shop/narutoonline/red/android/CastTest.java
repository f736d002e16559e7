package shop.narutoonline.red.android;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import shop.narutoonline.red.android.cast.AndroidCastController;

/** Behind the licence guard's lockout, "Transmitir" on a playing film opens no chooser, so nothing reaches a TV. */
@RunWith(RobolectricTestRunner.class)
public class CastTest {
    @Test
    public void castIsRefusedBehindTheLockout() throws Exception {
        AppDriver app = AppDriver.launch();
        app.playFilm();
        // The permission that the chooser waits for on a phone is given, so only the licence stands in its way.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.NEARBY_WIFI_DEVICES");
        app.click("Transmitir");
        // The film and the cast controller were there ("Selecione um vídeo…" is not said), and the controller
        // opened no chooser because the lockout had blocked it.
        assertNotEquals("Selecione um vídeo ou canal antes de transmitir.", ShadowToast.getTextOfLatestToast());
        assertTrue(blocked(app));
        assertNull(app.find("Transmitir para outro aparelho"));
    }

    private static boolean blocked(AppDriver app) throws ReflectiveOperationException {
        Field cast = MainActivity.class.getDeclaredField("cast");
        cast.setAccessible(true);
        Field blocked = AndroidCastController.class.getDeclaredField("playbackBlocked");
        blocked.setAccessible(true);
        return blocked.getBoolean(cast.get(app.activity));
    }
}

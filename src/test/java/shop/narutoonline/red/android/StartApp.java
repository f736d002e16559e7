package shop.narutoonline.red.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: opens the app as a user would, against the stand-ins, waits until the login screen has
 * the device QR code from the control panel, writes the activity's window to target/screen.png and prints the texts it and its dialogs show.
 * Not a test: `mvn test` leaves it out, `mvn test -Dtest=StartApp` runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppDriver app = AppDriver.launch();
        // Until the control panel's QR code arrives, the login screen asks for a refresh instead.
        app.await("the device QR code", () -> app.find("carregar o QR") == null);
        View screen = app.activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png. It shows:");
        for (String text : app.texts()) System.out.println("  " + text);
    }
}

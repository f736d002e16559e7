package shop.narutoonline.red.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The device's activation on the login screen, the cached session, logout, switching. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /** The login screen shows the control panel's QR code for this device; "Atualizar lista do site" fetches it again. */
    @Test
    public void loginScreenShowsTheDeviceActivation() throws Exception {
        AppDriver app = AppDriver.launch();
        Bitmap panel;
        try (InputStream in = new URL(app.repo().buildPrefilledQrUrl()).openStream()) {
            panel = BitmapFactory.decodeStream(in);
        }
        app.await("the device QR code", () -> qrCode(app) != null);
        assertTrue(qrCode(app).sameAs(panel));
        assertNull(app.find("carregar o QR"));
        qrView(app).setImageDrawable(null);
        app.click("Atualizar lista do site");
        app.await("the QR code fetched again", () -> qrCode(app) != null && qrCode(app).sameAs(panel));
    }

    /** At the next launch the saved session opens home at once, without logging in again. */
    @Test
    public void savedSessionOpensHomeAtTheNextLaunch() throws Exception {
        AppDriver app = AppDriver.launch();
        app.signIn("joao", "senha123");
        app.controller.pause().stop().destroy();

        AppDriver again = AppDriver.launch();
        assertEquals("Conectado em IPTV Exemplo", again.find("Conectado em").getText().toString());
        assertNull(again.find("Entre na sua conta"));
    }

    /** A saved session the panel no longer knows opens home only until the panel's answer, then returns to login. */
    @Test
    public void revokedSessionReturnsToLoginAtTheNextLaunch() throws Exception {
        AppDriver app = AppDriver.launch();
        app.signIn("joao", "senha123");
        // The panel ends the session elsewhere (another device, the panel's own page).
        HttpURLConnection logout = (HttpURLConnection) new URL("https://control.example/v1/logout").openConnection();
        logout.setRequestMethod("POST");
        logout.setRequestProperty("Authorization", "Bearer " + app.repo().storage().token());
        logout.setDoOutput(true);
        logout.getOutputStream().write("{}".getBytes(StandardCharsets.UTF_8));
        logout.getResponseCode();
        app.controller.pause().stop().destroy();

        AppDriver again = AppDriver.launch();
        again.awaitText("Entre na sua conta");
        again.awaitText("Sessão expirada.");
        assertNull(again.find("Conectado em"));
    }

    /** "Sair da conta" in "Minha conta" returns to login, and the next launch stays there. */
    @Test
    public void logoutFromMyAccountReturnsToLogin() throws Exception {
        AppDriver app = AppDriver.launch();
        app.signIn("joao", "senha123");
        app.click("Minha conta");
        app.click("Sair da conta");
        app.awaitText("Entre na sua conta");
        app.controller.pause().stop().destroy();

        AppDriver again = AppDriver.launch();
        again.awaitText("Entre na sua conta");
        again.awaitText("Meus acessos (1)");
        assertNull(again.find("Conectado em"));
    }

    /** "Meus acessos" lists the accounts used on this device, and "Entrar" on one switches to it. */
    @Test
    public void savedAccessSwitchesAccount() throws Exception {
        AppDriver app = AppDriver.launch();
        app.signIn("joao", "senha123");
        logOut(app);
        app.signIn("maria", "segredo");
        logOut(app);

        app.click("Meus acessos (2)");
        app.awaitText("IPTV Exemplo · maria");
        clickInside((View) app.find("IPTV Exemplo · joao").getParent(), "Entrar");
        app.awaitText("Conectado em IPTV Exemplo");
        app.click("Minha conta");
        app.awaitText("Usuário: joao");
    }

    private static void logOut(AppDriver app) {
        app.click("Minha conta");
        app.click("Sair da conta");
        app.awaitText("Entre na sua conta");
    }

    private static boolean clickInside(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            while (!view.isClickable()) view = (View) view.getParent();
            view.performClick();
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickInside(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** The QR image beside the "MAC: … • Key: …" line, once it shows one. */
    private static Bitmap qrCode(AppDriver app) {
        ImageView qr = qrView(app);
        return qr.isShown() && qr.getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) qr.getDrawable()).getBitmap() : null;
    }

    private static ImageView qrView(AppDriver app) {
        return (ImageView) ((ViewGroup) app.find("MAC: ").getParent().getParent()).getChildAt(0);
    }
}

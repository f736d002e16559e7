/*
 * Drives each login mode of the login screen through AppDriver: user and password, provider code,
 * Xtream account, M3U list and demo must each reach a home line naming the provider or list, while
 * a wrong password, an expired account and an unknown code must show their refusal and no home.
 */
package shop.narutoonline.red.android;

import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each login mode of the login screen reaches home with the stand-ins' session; a wrong password, an expired
 * account and an unknown provider code do not.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private AppDriver app;

    @Before
    public void open() throws Exception {
        // A fresh launch per test, so each begins on the login screen after the launch's checks
        // have answered.
        app = AppDriver.launch();
    }

    @Test
    public void userAndPasswordReachHome() {
        app.type("Digite seu usuário", "joao");
        app.type("Digite sua senha", "senha123");
        app.click("Entrar");
        app.awaitText("Conectado em IPTV Exemplo");
    }

    @Test
    public void wrongPasswordAndExpiredAccountShowTheRefusal() {
        // Each row holds user, password and the refusal expected; both tries run on one screen,
        // the second overwriting the fields, since type sets the whole text.
        String[][] tries = {{"joao", "errada", "Usuário ou senha incorretos."}, {"vencido", "senha123", "Sua conta expirou."}};
        for (String[] attempt : tries) {
            app.type("Digite seu usuário", attempt[0]);
            app.type("Digite sua senha", attempt[1]);
            app.click("Entrar");
            app.awaitText(attempt[2]);
            // "Conectado em" is matched as part of any shown text, so no home header of any
            // provider may show.
            assertNull(app.find("Conectado em"));
        }
    }

    @Test
    public void unknownProviderCodeIsRefused() {
        // The mode is picked by clicking its label; its field is then found by its hint, "Ex:
        // 1020".
        app.click("Código do provedor");
        app.type("Ex: 1020", "nada99");
        app.click("Entrar");
        app.awaitText("Código do provedor não encontrado.");
        assertNull(app.find("Conectado em"));
    }

    @Test
    public void providerCodeReachesHome() {
        app.click("Código do provedor");
        app.type("Ex: 1020", "red2026");
        app.click("Entrar");
        app.awaitText("Conectado em IPTV Exemplo");
    }

    @Test
    public void xtreamAccountReachesHome() {
        app.click("Outros");
        app.click("Xtream Account");
        // The server is typed without a scheme, matched to the field by its hint.
        app.type("http://servidor:8080", "iptv.example:8080/player_api.php");
        app.type("Digite seu usuário", "maria");
        app.type("Digite sua senha", "segredo");
        app.click("Entrar");
        app.awaitText("Conectado em Minha Lista");
    }

    @Test
    public void m3uListReachesHome() {
        app.click("Outros");
        app.click("Lista M3U");
        app.type("Minha Lista M3U", "Lista da Casa");
        app.type("https://.../lista.m3u", "iptv.example:8080/get.php?username=joao&password=senha123&type=m3u_plus");
        app.click("Entrar");
        app.awaitText("Conectado em Lista da Casa");
    }

    @Test
    public void demoReachesHome() {
        app.click("Conhecer a demonstração");
        app.awaitText("Conectado em IPTV Exemplo · Demonstração");
    }
}

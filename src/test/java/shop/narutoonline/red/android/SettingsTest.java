package shop.narutoonline.red.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import shop.narutoonline.red.android.data.DalStorage;

/** The store update, the published releases, the preferences and the legal pages. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** A newer version in the store is offered at launch and from "Sobre", and the offer opens the Play Store. */
    @Test
    public void newerVersionIsOfferedAtLaunchAndFromAbout() throws Exception {
        // The automatic check runs once per process; each test's launch stands for a new one.
        Field checked = StoreUpdateHelper.class.getDeclaredField("sessionChecked");
        checked.setAccessible(true);
        checked.setBoolean(null, false);
        AppDriver app = AppDriver.launch();
        app.awaitText("Nova versão disponível: 1.4.0");
        app.click("Abrir Google Play Store");
        Intent store = shadowOf(app.activity).getNextStartedActivity();
        assertEquals("market://details?id=shop.narutoonline.red.android", store.getDataString());

        app.clickDescribed("Configurações");
        app.click("Sobre");
        app.click("Verificar atualizações");
        app.awaitText("Atualização disponível");
        app.click("Mais tarde");
        assertNull(app.find("Atualização disponível"));
    }

    /** Versions compare by number, and only this app's own Play Store page is accepted as the update's link. */
    @Test
    public void updateRulesCompareVersionsAndAcceptOnlyTheOwnStorePage() {
        assertTrue(StoreUpdateHelper.compareVersions("1.9", "1.10") < 0);
        assertEquals(0, StoreUpdateHelper.compareVersions("1.2", "1.2.0"));
        assertTrue(StoreUpdateHelper.compareVersions("1.4.0", "1.3.9") > 0);
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(StoreUpdateHelper.isAllowedStoreUrl(context,
                "https://play.google.com/store/apps/details?id=shop.narutoonline.red.android", false));
        assertFalse(StoreUpdateHelper.isAllowedStoreUrl(context,
                "https://play.google.com/store/apps/details?id=com.example.other", false));
        assertFalse(StoreUpdateHelper.isAllowedStoreUrl(context,
                "https://downloads.example/dalred.apk", false));
    }

    /** "Sobre" lists the published releases with their downloads. */
    @Test
    public void aboutListsThePublishedReleases() throws Exception {
        AppDriver app = AppDriver.launch();
        app.clickDescribed("Configurações");
        app.click("Sobre");
        app.awaitText("android 1.4.0");
        String releases = app.find("android 1.4.0").getText().toString();
        assertTrue(releases.contains("Guia de programação mais rápido."));
        assertTrue(releases.contains("• APK (18,0 MB)\n  https://service.example/downloads/dalred-1.4.0.apk"));
        assertTrue(releases.contains("SHA-256: 0f3c9e2b7a1d4c5e6f708192a3b4c5d6e7f8091a2b3c4d5e6f708192a3b4c5d6"));
    }

    /**
     * Switching TMDB off in the settings is kept, and home drops its TMDB hero when the settings close, also where a
     * hero load answers after that.
     */
    @Test
    public void tmdbSwitchedOffIsKeptAndHomeDropsTheHero() throws Exception {
        AppDriver app = AppDriver.launch();
        app.signIn("joao", "senha123");
        app.awaitText("EM ALTA NO BRASIL · TMDB");
        Method loadHero = MainActivity.class.getDeclaredMethod("loadHeroIfEnabled");
        loadHero.setAccessible(true);
        // Hero loads read their cache from the storage, so holding it keeps them in flight until the settings close.
        synchronized (app.repo().storage()) {
            loadHero.invoke(app.activity);
            app.clickDescribed("Configurações");
            app.click("TMDB");
            app.click("Não");
            assertFalse(new DalStorage(app.activity).loadPreferences().tmdb);
            assertNotNull(app.find("EM ALTA NO BRASIL · TMDB"));
            app.clickDescribed("Fechar");
        }
        app.awaitNetwork("the hero loads");
        assertNull(app.find("EM ALTA NO BRASIL · TMDB"));
        assertNull(app.find("Ver descrição"));
    }

    /** The login screen's "Ajuda", "Privacidade" and "Termos de uso" open their pages, which lead to support. */
    @Test
    public void legalPagesOpenFromLogin() throws Exception {
        AppDriver app = AppDriver.launch();
        app.click("Ajuda");
        app.awaitText("O PIN inicial é 0000");
        app.click("Falar com o suporte");
        Intent mail = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@primary.example", mail.getDataString());
        app.click("Privacidade");
        app.awaitText("Os acessos salvos (Meus acessos) ficam só neste aparelho");
        app.clickDescribed("Fechar");
        app.click("Termos de uso");
        app.awaitText("Este app é apenas um reprodutor");
    }
}

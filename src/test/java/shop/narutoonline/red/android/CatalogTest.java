package shop.narutoonline.red.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.Menu;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

/** The movie and series catalogue with its categories, sort and search, and the favourites list. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    private AppDriver app;

    @Before
    public void open() throws Exception {
        app = AppDriver.launch();
        app.signIn("joao", "senha123");
    }

    /** Filmes lists the provider's movies; a category narrows them, a sort orders them, and a search's pill leads to the series that match. */
    @Test
    public void moviesNarrowByCategorySortAndSearchIntoSeries() {
        app.click("Filmes");
        app.awaitText("2 títulos");
        app.click("Comédia");
        app.awaitText("1 título");
        assertNull(app.find("Rota de Fuga"));

        app.click("Todos");
        app.awaitText("Rota de Fuga");
        app.click("Ordenar");
        Menu sorts = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        for (int i = 0; i < sorts.size(); i++) {
            if ("Nome Z–A".equals(sorts.getItem(i).getTitle().toString())) sorts.performIdentifierAction(sorts.getItem(i).getItemId(), 0);
        }
        app.await("Z–A order", () -> {
            List<String> texts = app.texts();
            int tudo = texts.indexOf("Tudo por um Sorvete");
            return tudo >= 0 && tudo < texts.indexOf("Rota de Fuga");
        });

        app.type("Digite o nome do filme ou série...", "cidade");
        app.click("Em Séries (1) ›");
        app.awaitText("1 título");
        assertNotNull(app.find("Cidade Alta"));
    }

    /** A movie made a favourite in its details is listed under home's "Favoritos", alone. */
    @Test
    public void favouriteFromDetailsIsListedInFavoritos() {
        app.click("Filmes");
        app.click("Tudo por um Sorvete");
        app.click("Favoritar");
        assertNull(app.find("Favoritar"));
        app.clickDescribed("Fechar");
        app.click("Início");
        app.click("Seus canais e filmes salvos");
        app.awaitText("Tudo por um Sorvete");
        assertNull(app.find("Rota de Fuga"));
    }
}

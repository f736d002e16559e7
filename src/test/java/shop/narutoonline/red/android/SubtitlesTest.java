package shop.narutoonline.red.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.TypedValue;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shop.narutoonline.red.android.data.DalStorage;

/** Subtitles found online for the movie playing, drawn over the video in the style the user keeps. */
@RunWith(RobolectricTestRunner.class)
public class SubtitlesTest {

    /**
     * "Legendas" finds the movie's subtitles on the hub, and the one picked is drawn on the video; a larger
     * size is kept and applied; a title without subtitles says so, and "Desativar" takes them off.
     */
    @Test
    public void onlineSubtitlesAreDrawnOnTheMovie() throws Exception {
        AppDriver app = AppDriver.launch();
        app.playFilm();
        app.click("Legendas");
        app.awaitText("Português (BR) · 120 downloads");
        app.click("Rota.de.Fuga.2023");
        app.awaitText("Precisamos sair agora.");
        app.click("Pausar");

        app.click("Legendas");
        app.click("+");
        app.awaitText("24 sp");
        assertEquals(24, new DalStorage(app.activity).loadSubtitleStyle().sizeSp);
        TextView cue = app.find("Precisamos sair agora.");
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24, app.activity.getResources().getDisplayMetrics()),
                cue.getTextSize(), 0.01f);

        app.type("Título", "Filme Sem Legenda");
        app.click("Buscar");
        app.awaitText("Nenhuma legenda encontrada.");
        app.click("Desativar");
        assertNull(app.find("Precisamos sair agora."));
    }
}

package shop.narutoonline.red.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import shop.narutoonline.red.android.Stubs;

/** DalModels as DalRepository fills them: the control panel's session payload and the provider's live catalogue. */
@RunWith(RobolectricTestRunner.class)
public class DalRepositoryTest {
    @Test
    public void xtreamSessionAndLiveCatalogueReadBackThroughTheModels() throws Exception {
        Stubs.start();
        Context context = RuntimeEnvironment.getApplication();
        DalRepository repo = new DalRepository(new DalHttp(context, false), new DalStorage(context), null);

        DalModels.SessionInfo session = await(callback -> repo.loginWithXtream(
                "iptv.example:8080/get.php", "maria", "segredo", "", callback));
        assertEquals("Minha Lista", session.provider);
        assertEquals("iptv-exemplo", session.providerId);
        assertEquals(3, session.revision);
        assertEquals("http://iptv.example:8080", session.source.url);
        assertEquals("xc", session.source.mode);
        assertEquals("maria", session.source.username);
        assertEquals("segredo", session.source.password);
        assertTrue(session.expiresAt > System.currentTimeMillis());

        DalModels.CatalogPage page = await(callback -> repo.loadCatalog("live", "1", "", "name", false, callback));
        DalModels.MediaItem first = page.items.get(0);
        assertEquals("Arena Sports", first.displayName());
        assertEquals("live", first.kind);
        assertEquals("1", first.categoryId);
        assertTrue(page.items.get(1).hasArchive);
        assertTrue(page.categories.stream().anyMatch(c -> "9".equals(c.id) && c.adult));
    }

    interface Call<T> {
        void start(DalModels.Callback<T> callback);
    }

    /** Runs the main looper until the repository's callback has answered. */
    static <T> T await(Call<T> call) {
        AtomicReference<Object> answer = new AtomicReference<>();
        call.start(new DalModels.Callback<T>() {
            @Override public void onResult(T result) { answer.set(result == null ? "null" : result); }
            @Override public void onError(DalModels.DalException error) { answer.set(error); }
        });
        long end = System.currentTimeMillis() + 30_000;
        while (answer.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        if (answer.get() instanceof DalModels.DalException) {
            throw new AssertionError(((DalModels.DalException) answer.get()).getMessage());
        }
        @SuppressWarnings("unchecked") T result = (T) answer.get();
        return result;
    }
}

/*
 * Logs in through a DalRepository built on DalHttp and DalStorage, loads the live catalogue once
 * to start classification, and runs the main looper until the listener's onClassificationUpdated
 * sets a flag. A second catalogue load then reads back the group and adult tags on channels 901
 * and 101. result turns each callback call into a blocking one, and runMainLooperUntil drives both
 * waits.
 */
package shop.narutoonline.red.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import shop.narutoonline.red.android.Stubs;

/**
 * The first live catalogue of a provider session starts the background classification, which reads the
 * provider's get.php m3u_plus list, tags each channel with its group and the adult one as adult, and tells
 * the app to refresh its grid.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveClassificationTest {
    @Test
    public void firstLiveCatalogueTagsChannelsFromTheProvidersPlaylist() throws Exception {
        Stubs.start();
        Application app = RuntimeEnvironment.getApplication();
        AtomicBoolean updated = new AtomicBoolean();
        // Of the listener's calls, only onClassificationUpdated is used; the flag it sets is
        // polled by runMainLooperUntil.
        DalRepository repo = new DalRepository(new DalHttp(app, false), new DalStorage(app), new DalRepository.Listener() {
            @Override public void onSessionInvalidated(String reason) {}
            @Override public void onClassificationUpdated() { updated.set(true); }
        });
        // Login must finish before the catalogue loads, and result blocks until its callback
        // answers.
        result((DalModels.Callback<DalModels.SessionInfo> callback) -> repo.login("joao", "senha123", callback));
        // as the live screen opens
        result((DalModels.Callback<DalModels.CatalogPage> callback) -> repo.loadCatalog("live", "", "", "", false, callback));
        // The catalogue's callback can answer before classification ends, so the listener is
        // awaited on its own.
        runMainLooperUntil(updated);

        Map<String, DalModels.MediaItem> channels = new HashMap<>();
        // The second load returns items that carry the tags written by the classification.
        for (DalModels.MediaItem item : result((DalModels.Callback<DalModels.CatalogPage> callback) ->
                repo.loadCatalog("live", "", "", "", false, callback)).items) {
            channels.put(item.id, item);
        }
        assertEquals("Adultos XXX", channels.get("901").m3uGroup);
        assertTrue(channels.get("901").m3uAdult);
        assertEquals("Esportes", channels.get("101").m3uGroup);
        assertFalse(channels.get("101").m3uAdult);
        assertFalse(channels.get("101").m3uUnknown);
    }

    /** Runs the repository call and the main looper (without moving its clock) until the callback answers. */
    private static <T> T result(Consumer<DalModels.Callback<T>> call) throws Exception {
        // Either callback sets done, and error is checked first, so a failed call throws instead
        // of returning null.
        AtomicBoolean done = new AtomicBoolean();
        AtomicReference<T> value = new AtomicReference<>();
        AtomicReference<DalModels.DalException> error = new AtomicReference<>();
        call.accept(new DalModels.Callback<T>() {
            @Override public void onResult(T result) { value.set(result); done.set(true); }
            @Override public void onError(DalModels.DalException e) { error.set(e); done.set(true); }
        });
        runMainLooperUntil(done);
        if (error.get() != null) throw error.get();
        return value.get();
    }

    private static void runMainLooperUntil(AtomicBoolean condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.get()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no answer in 30 s");
            // idle runs queued main-thread tasks; the 20 ms sleep gives worker threads time to
            // post theirs, within a 30 s real-time limit.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}

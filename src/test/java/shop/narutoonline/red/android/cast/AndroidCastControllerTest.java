/*
 * Checks the cast controller end to end against a networked TV brought up by stubs/tv-net.sh
 * before each test and taken down after it, with the controller closed first. The main test builds
 * the controller on a real activity and records listener calls as strings in events. castTo drives
 * the chooser dialog, and tvState reads the TV's own JSON report so each command can be checked on
 * the TV side. await steps the main looper while background work runs. The second test calls
 * DlnaClient's private parser through reflection.
 */
package shop.narutoonline.red.android.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import shop.narutoonline.red.android.Stubs;
import shop.narutoonline.red.android.player.PlayerOptions;

/**
 * The cast stack as MainActivity builds it finds the DLNA TV of stubs/tv-net.sh, plays the
 * provider's VOD there through the local relay, and sends pause, seek and stop to it; "Desconectar"
 * ends a session without stopping the TV.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidCastControllerTest {
    /**
     * Handed to the controller in castTo's PlayerOptions; the TV's recorded fetch is checked
     * against the relay address and the byte size of stubs/media/film.mp4, not against this URL.
     */
    private static final String SOURCE = "http://iptv.example:8080/movie/joao/senha123/5001.mp4";
    /**
     * Entries are matched as exact strings such as "confirmed true" or "ended stopped=true", and
     * castTo uses the list's size to find the event that follows a click.
     */
    private final List<String> events = new ArrayList<>(); // the listener runs on the main thread
    /**
     * Stays null in the DTD test, which builds no controller, so tvDown has nothing to close.
     */
    private AndroidCastController cast;

    @Before
    public void tvUp() throws Exception {
        Stubs.start();
        tvNet("up");
    }

    @After
    public void tvDown() throws Exception {
        if (cast != null) cast.close();
        tvNet("down");
    }

    @Test(timeout = 120_000) // a TV that stops answering fails here instead of blocking the run
    public void dlnaTvPlaysTheStreamThroughTheRelayAndTakesItsCommands() throws Exception {
        // A real activity is needed because showChooser opens an AlertDialog.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        cast = new AndroidCastController(activity, new AndroidCastController.Listener() {
            @Override public void onRemoteState(String state, long position, long duration) { }
            @Override public void onTransferConfirmed(long position, boolean wasPlaying) {
                events.add("confirmed " + wasPlaying);
            }
            @Override public void onEnded(long finalPosition, boolean wasPlaying, boolean stopped) {
                events.add("ended stopped=" + stopped);
            }
            @Override public void onError(String code, boolean uncertain) { events.add("error " + code); }
        });

        castTo(30_000);
        JSONObject tv = tvState();
        assertEquals("PLAYING", tv.getString("state"));
        assertEquals("Rota de Fuga", tv.getString("title"));
        assertTrue(tv.getInt("position_ms") >= 30_000); // the startup seek to the local position
        JSONObject fetch = tv.getJSONArray("fetches").getJSONObject(0);
        assertTrue(fetch.getString("url").startsWith("http://10.77.0.1:")); // through the relay
        assertEquals(200, fetch.getInt("status"));
        // The relay must pass the whole file: the TV's byte count equals the size of the file on
        // disk.
        assertEquals(Files.size(Paths.get("stubs/media/film.mp4")), fetch.getLong("bytes"));
        JSONObject snapshot = cast.snapshotJSONObject();
        assertEquals("dlna", snapshot.getString("type"));
        assertEquals("Stub TV", snapshot.getString("device"));
        assertEquals("playing", snapshot.getString("state"));

        cast.pause();
        await("the TV paused", () -> "PAUSED_PLAYBACK".equals(tvState().optString("state")));
        // The TV is checked first, then the controller's snapshot, so the second wait covers the
        // controller learning the TV's new state.
        await("the pause answered", () -> "paused".equals(cast.snapshotJSONObject().optString("state")));
        cast.seek(45_000);
        // This is an exact equality, so it holds only while the TV's position does not move on
        // after the seek.
        await("the TV at 0:45", () -> tvState().optInt("position_ms") == 45_000);
        cast.stop(); // "Reproduzir aqui"
        await("the session ended", () -> events.contains("ended stopped=true"));
        assertEquals("STOPPED", tvState().getString("state"));
        assertFalse(cast.isActive());

        // A second session is started from 0 so that disconnect can be checked on a live session.
        castTo(0);
        cast.disconnect(); // "Desconectar": the phone leaves the TV as it is
        // No await is used, so the ended event must be delivered before disconnect returns.
        assertEquals("ended stopped=false", events.get(events.size() - 1));
        assertFalse(cast.isActive());
        assertEquals("PLAYING", tvState().getString("state"));
        // Covers both sessions; the failure message prints the whole event list.
        assertFalse(events.toString(), events.stream().anyMatch(e -> e.startsWith("error")));
    }

    @Test
    public void aReplyInUtf16ThatDeclaresADtdIsRefusedAsOneInUtf8() throws Exception {
        // getDeclaredMethod plus setAccessible reach the private method, and invoking it on null
        // works only because it is static.
        Method parse = DlnaClient.class.getDeclaredMethod("parse", InputStream.class);
        parse.setAccessible(true);
        // Java's UTF_16 encoder writes big-endian bytes with a byte-order mark, so the DTD must be
        // caught however the reply is encoded.
        byte[] reply = ("<?xml version=\"1.0\" encoding=\"UTF-16\"?><!DOCTYPE root [<!ENTITY name \"TV\">]>"
                + "<root><friendlyName>&name;</friendlyName></root>").getBytes(StandardCharsets.UTF_16);
        try {
            parse.invoke(null, new ByteArrayInputStream(reply));
            fail("the DTD was parsed");
        } catch (InvocationTargetException refused) {
            assertEquals("DLNA response declares a DTD", refused.getCause().getMessage());
        }
    }

    /** As MainActivity.launchCastChooserInternal: opens the chooser, picks the TV, waits for its confirmation. */
    private void castTo(long positionMs) {
        // positionMs goes both into the options and into showChooser.
        PlayerOptions options = new PlayerOptions(SOURCE, "media3",
                Collections.singletonMap("User-Agent", "DALRED-test"), false, false, positionMs, false);
        cast.showChooser(options, "Rota de Fuga", positionMs, true);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = findList(chooser.getWindow().getDecorView());
        await("the TV in the chooser", () -> list.getCount() > 0);
        // A chooser entry reads as the device name, " · ", then the protocol.
        assertEquals("Stub TV · DLNA", list.getAdapter().getItem(0));
        // Recording the size first makes the confirmation the first event added after the click;
        // for the second cast, before is 3 and events.get(3) must be "confirmed true".
        int before = events.size();
        // A null view with position 0 and id 0 selects the first device.
        list.performItemClick(null, 0, 0);
        assertFalse(chooser.isShowing());
        await("the TV's confirmation", () -> events.size() > before);
        assertEquals("confirmed true", events.get(before));
        assertTrue(cast.isActive());
    }

    private static ListView findList(View view) {
        // Searches depth first and returns the first ListView found, or null when the tree has
        // none.
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The main looper moves 10 ms a turn, as AppDriver.await. */
    private static void await(String what, BooleanSupplier condition) {
        // The condition is checked before each step, so a condition that is already true moves no
        // clock. Each turn moves the looper's clock 10 ms and sleeps 20 ms of real time for
        // background threads, within a 30 s real-time limit.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    private static JSONObject tvState() {
        // Proxy.NO_PROXY makes the request go straight to the TV whatever the proxy settings are.
        // Any failure becomes an AssertionError, so the BooleanSupplier lambdas in await can call
        // this without a checked exception.
        try (InputStream in = new URL("http://10.77.0.2:49152/state.json").openConnection(Proxy.NO_PROXY)
                .getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void tvNet(String command) throws Exception {
        // inheritIO puts the script's output in the test log; a nonzero exit fails with a message
        // that names the command.
        Process net = new ProcessBuilder("stubs/tv-net.sh", command).inheritIO().start();
        assertEquals("stubs/tv-net.sh " + command, 0, net.waitFor());
    }
}

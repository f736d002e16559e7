/*
 * Builds a WebView host inside a bare Robolectric activity, routes its prompts to the player host
 * and then the API host and its resource requests to the artwork transport, and loads a page
 * rewritten by the two bootstrap classes. With no script running, run sends the prompts a page
 * would send through the chrome client, then waits for and prints the JavaScript the hosts
 * evaluate back. Every evaluated script lands in sent; shown marks how far printSent has printed,
 * and has searches only past that mark. The main looper is turned by hand through run and await.
 */
package shop.narutoonline.red.android;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import shop.narutoonline.red.android.player.NativePlayerHost;

/**
 * The README's "WebView bridge example": the WebView host's part of the web front end, against the stand-ins.
 * A WebView's prompts go to NativePlayerHost (DALRED_PLAYER*) and to NativeApiHost (DALRED_API21*), its
 * requests to NativeArtworkTransport, and its page is rewritten by AaosHtmlBootstrap and LegacyWebViewBootstrap.
 * No JavaScript runs under Robolectric, so the example sends the prompts the page would send and prints what
 * the host answered. Not a test: `mvn test` leaves it out, `mvn test -Dtest=WebViewHostExample` runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewHostExample {
    // The gates are for an API 23 device with a Chrome 44 WebView; Robolectric's oldest SDK is 24, so this
    // run (SDK 35) stands in for that device: its agent is set on the WebView, its API level given here.
    static final int DEVICE_API = 23;
    static final String DEVICE_AGENT = "Chrome/44.0.2403.119 Mobile";
    static final String ORIGIN = "http://app.example/", NONCE = "0123456789abcdef0123456789abcdef";
    static final String PAGE = "<!doctype html><html><head><script src=\"vendor/polyfills.js\"></script>"
            + "</head><body><img src=\"https://image.tmdb.org/t/p/w342/poster.png\"></body></html>";

    /**
     * Every script the hosts evaluate, in order; printSent and has hold the list's own lock while
     * iterating it.
     */
    final List<String> sent = Collections.synchronizedList(new ArrayList<>());
    /**
     * Runs the interception calls off the main thread, as the printed request line says.
     */
    final ExecutorService io = Executors.newCachedThreadPool();
    WebView web;
    /**
     * Index of the first script in sent not yet printed; only printSent advances it, and has
     * searches from it.
     */
    int shown;

    @Test
    public void run() throws Exception {
        Stubs.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        web = new WebView(activity) { // ShadowWebView keeps only the last evaluateJavascript: record them all
            @Override public void evaluateJavascript(String js, ValueCallback<String> callback) {
                sent.add(js);
                super.evaluateJavascript(js, callback);
            }
        };
        root.addView(web);
        activity.setContentView(root);
        web.getSettings().setUserAgentString(DEVICE_AGENT);
        // Read back, so the gates below see the agent the WebView reports.
        String agent = web.getSettings().getUserAgentString();
        boolean legacyDom = LegacyWebViewBootstrap.isLegacyChrome(agent);
        boolean api21 = ArtworkCompatibility.enabledLegacy(DEVICE_API, agent);
        boolean artwork = ArtworkCompatibility.enabled(DEVICE_API, agent);
        System.out.println("gates: legacyDom=" + legacyDom + " api21=" + api21 + " artwork=" + artwork
                + " (channel " + DistributionChannel.NAME + ")");

        // Player state callbacks are ignored here.
        NativePlayerHost player = new NativePlayerHost(activity, root, web, (active, playing, aspect) -> { });
        NativeArtworkTransport images = new NativeArtworkTransport(NativeTls.mediaSockets(activity),
                Looper.getMainLooper().getThread());
        NativeApiHost api = new NativeApiHost(web, new NativeApiTransport(
                activity.getAssets().open("certificates/isrg-root-x1.pem"),
                activity.getAssets().open("certificates/isrg-root-x2.pem")));
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onJsPrompt(WebView view, String url, String message, String value,
                    JsPromptResult result) {
                // The player host is asked first and the API host only if it declines; a prompt
                // neither claims falls to the default handling.
                return player.handlePrompt(url, message, value, result) || api.handlePrompt(url, message, value, result)
                        || super.onJsPrompt(view, url, message, value, result);
            }
        });
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // A null result lets the WebView load the request itself.
                return images.intercept(request);
            }
        });

        InputStream page = AaosHtmlBootstrap.protect(new ByteArrayInputStream(PAGE.getBytes(UTF_8)), "/*guard*/");
        // The protected page is adapted with the legacy-DOM and API21 gates computed above.
        String html = new String(LegacyWebViewBootstrap.adapt(page, legacyDom, api21).readAllBytes(), UTF_8);
        images.beginDocument(artwork);
        web.loadDataWithBaseURL(ORIGIN, html, "text/html", "UTF-8", ORIGIN);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("page: " + PAGE.length() + " -> " + html.length() + " chars, guard "
                + html.contains("<head><script>/*guard*/</script>") + ", legacy css " + html.contains("dal-legacy-webview-css")
                + ", API21 shim " + html.contains("window.DALREDApi21=") + "; loaded at " + web.getUrl());

        // No id: the ready prompt is judged only by its synchronous prompt answer, with no
        // evaluated reply awaited.
        prompt("DALRED_PLAYER_READY:" + NONCE, null);
        prompt("DALRED_PLAYER:" + NONCE + ":{\"id\":\"1\",\"action\":\"play\",\"media\":{\"playbackId\":\"7\","
                + "\"source\":\"http://iptv.example:8080/live/joao/senha123/101.ts\",\"headers\":{},\"live\":true}}", "1");
        // The needles match JSON quoted inside a JavaScript string literal, hence the escaped
        // quotes. run returns false after 5 s instead of throwing, so the example goes on and
        // prints whatever arrived even if playback neither started nor failed.
        run(5_000, () -> has("\\\"status\\\":\\\"playing\\\"") || has("\\\"error\\\"")); // the player's states
        printSent();
        prompt("DALRED_PLAYER:" + NONCE + ":{\"id\":\"2\",\"action\":\"pause\",\"playbackId\":\"7\",\"paused\":true}", "2");
        prompt("DALRED_PLAYER:" + NONCE + ":{\"id\":\"3\",\"action\":\"seek\",\"playbackId\":\"7\",\"positionMs\":0}", "3");
        prompt("DALRED_PLAYER:" + NONCE + ":{\"id\":\"4\",\"action\":\"dnsStatus\"}", "4");

        String art = "https://image.tmdb.org/t/p/w342/poster.png";
        System.out.println("> GET " + art + " (shouldInterceptRequest, off the UI thread)");
        // get() blocks until the pool thread returns the response.
        WebResourceResponse image = io.submit(() -> web.getWebViewClient().shouldInterceptRequest(web,
                imageRequest(art))).get();
        if (image == null) throw new AssertionError("NativeArtworkTransport did not intercept the artwork");
        int bytes = io.submit(() -> image.getData().readAllBytes().length).get();
        System.out.println("  " + image.getStatusCode() + " " + image.getReasonPhrase() + " " + image.getMimeType()
                + ", " + bytes + " bytes, " + image.getResponseHeaders());

        prompt("DALRED_API21_READY:" + NONCE, null);
        String[] urls = {"https://primary.example/v1/releases", "https://api.example/v1/app-update"};
        // Ids restart at 1 after the player's 1 to 4; each prompt ends with printSent, which moves
        // shown past earlier answers, so has cannot match an old id. For i = 0 the releases URL
        // goes out as id 1, for i = 1 the update URL as id 2.
        for (int i = 0; i < urls.length; i++) {
            String id = String.valueOf(i + 1), url = urls[i];
            prompt("DALRED_API21:" + NONCE + ":" + new JSONObject().put("type", "request").put("id", id).put("url", url)
                    .put("method", "GET").put("headers", new JSONObject().put("Accept", "application/json"))
                    .put("body", JSONObject.NULL), id);
        }
        images.destroy();
        // A failing player teardown is printed rather than thrown, so the pool is still shut down.
        try { player.destroy(); } catch (RuntimeException e) { System.out.println("player.destroy: " + e); }
        io.shutdownNow();
    }

    /** Sends a prompt as the page would; with an id, waits for the host's answer to it in evaluated JS. */
    void prompt(String message, String id) {
        String[] answer = new String[1];
        // The callback stores the string the host confirms with; it stays null when the host does
        // not confirm.
        JsPromptResult result = new JsPromptResult(r -> answer[0] = ((JsPromptResult) r).getStringResult());
        boolean handled = web.getWebChromeClient().onJsPrompt(web, web.getUrl(), message, "", result);
        System.out.println("> " + message + "\n  prompt " + (handled ? "answered " + answer[0] : "not handled"));
        // Fails when no handler claims the prompt or the claiming handler confirms no string while
        // onJsPrompt runs.
        if (!handled || answer[0] == null) throw new AssertionError("no class answered " + message);
        // With an id, waits up to 20 s for an unprinted script containing that id as escaped JSON.
        if (id != null) await("the answer to id " + id, () -> has("\\\"id\\\":\\\"" + id + "\\\""));
        printSent();
    }

    /** Prints the JS the host evaluated since the last call, a run of equal ones once. */
    void printSent() {
        synchronized (sent) {
            // Groups each run of equal scripts: for unprinted [a, a, b] it prints a once with
            // (x2), then b, leaving shown at the list's size.
            while (shown < sent.size()) {
                int same = 1;
                while (shown + same < sent.size() && sent.get(shown + same).equals(sent.get(shown))) same++;
                String js = sent.get(shown);
                System.out.println("  JS " + (js.length() > 300 ? js.substring(0, 300) + "..." : js)
                        + (same > 1 ? " (x" + same + ")" : ""));
                shown += same;
            }
        }
    }

    boolean has(String needle) {
        synchronized (sent) {
            // Only unprinted scripts count, so answers already shown never satisfy a later wait.
            for (int i = shown; i < sent.size(); i++) if (sent.get(i).contains(needle)) return true;
        }
        return false;
    }

    /**
     * A fixed GET for an image with an image Accept header, not for the main frame, no redirect
     * and no gesture.
     */
    static WebResourceRequest imageRequest(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of("Accept", "image/png,image/*"); }
        };
    }

    /** Runs the main looper, 10 ms a turn as AppDriver does, until the condition holds. */
    static void await(String what, BooleanSupplier condition) {
        // Same loop with a 20 s limit, failing instead of returning false.
        if (!run(20_000, condition)) throw new AssertionError("timed out waiting for " + what);
    }

    static boolean run(long ms, BooleanSupplier condition) {
        // The condition is tested before each turn, so one already true returns at once; the limit
        // is wall-clock, so 5_000 ms allows at most about 250 turns of the 20 ms sleep.
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            // Advances the main looper's clock by 10 ms and runs what falls due, then really
            // sleeps so pool and network threads progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        return true;
    }
}

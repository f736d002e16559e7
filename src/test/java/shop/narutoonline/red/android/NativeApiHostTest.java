/*
 * Drives NativeApiHost through handlePrompt alone: a ready prompt with the nonce is accepted, a
 * request under a different nonce is refused, and the same request under that nonce is accepted
 * and later answered as JavaScript evaluated on the WebView.
 */
package shop.narutoonline.red.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** The API21 fetch bridge's native side: the shim's handshake, a prompt with another nonce, and a request. */
@RunWith(RobolectricTestRunner.class)
public class NativeApiHostTest {
    /**
     * Sent in the ready prompt; later requests pass only when they repeat this exact value.
     */
    static final String NONCE = "0123456789abcdef0123456789abcdef";

    @Test
    public void answersTheShimThroughReceive() throws Exception {
        // Starts the local servers that answer the request below.
        Stubs.start();
        Context app = RuntimeEnvironment.getApplication();
        WebView web = new WebView(app);
        web.loadUrl("http://app.example/");
        NativeApiHost host = new NativeApiHost(web, new NativeApiTransport(
                app.getAssets().open("certificates/isrg-root-x1.pem"),
                app.getAssets().open("certificates/isrg-root-x2.pem")));
        String request = "{\"type\":\"request\",\"id\":\"1\",\"url\":\"https://api.example/v1/app-update\","
                + "\"method\":\"GET\",\"headers\":{\"Accept\":\"application/json\"},\"body\":null}";

        assertEquals("OK", prompt(host, web, "DALRED_API21_READY:" + NONCE));
        // Replacing '0' with 'f' keeps the length but changes two characters, so the nonce no
        // longer matches and the host must answer DENIED.
        assertEquals("DENIED", prompt(host, web, "DALRED_API21:" + NONCE.replace('0', 'f') + ":" + request));
        assertEquals("OK", prompt(host, web, "DALRED_API21:" + NONCE + ":" + request));
        ShadowWebView shadow = shadowOf(web);
        WebViewHostExample.await("the answer", () -> shadow.getLastEvaluatedJavascript() != null);
        String js = shadow.getLastEvaluatedJavascript();
        // Three levels of escaping: Java, the JavaScript string argument, and the body JSON nested
        // inside the response JSON; only the body's start is compared.
        assertTrue(js, js.startsWith("window.DALREDApi21&&window.DALREDApi21.receive(\"" + NONCE
                + "\",\"{\\\"id\\\":\\\"1\\\",\\\"status\\\":200,\\\"body\\\":\\\"{\\\\\\\"enabled\\\\\\\": true"));
    }

    static String prompt(NativeApiHost host, WebView web, String message) {
        String[] answer = new String[1];
        // The one-element array lets the lambda hand back the string the host confirms with.
        JsPromptResult result = new JsPromptResult(r -> answer[0] = ((JsPromptResult) r).getStringResult());
        assertTrue(message, host.handlePrompt(web.getUrl(), message, "", result));
        return answer[0];
    }
}

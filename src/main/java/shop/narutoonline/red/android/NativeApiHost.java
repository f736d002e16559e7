package shop.narutoonline.red.android;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * The native side of LegacyWebViewBootstrap's API21 fetch bridge. The page's requests come in as
 * prompts, run through NativeApiTransport off the main thread, and go back to
 * window.DALREDApi21.receive.
 */
final class NativeApiHost {
    private static final String READY = "DALRED_API21_READY:", COMMAND = "DALRED_API21:";
    private final WebView web;
    private final NativeApiTransport transport;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, NativeApiTransport.Request> calls = new ConcurrentHashMap<>();
    // Ids started but not yet registered in calls, and those cancelled meanwhile; guarded by calls.
    private final Set<String> pending = new HashSet<>(), cancelled = new HashSet<>();
    private String nonce;

    NativeApiHost(WebView web, NativeApiTransport transport) {
        this.web = web;
        this.transport = transport;
    }

    /**
     * Returns false for prompts that are not the bridge's. The others are answered "DENIED" when
     * they come from another document than the WebView's, carry a default value, or hold a bad
     * nonce or payload; otherwise "OK", and a request's answer follows through receive().
     */
    public boolean handlePrompt(String origin, String message, String value, JsPromptResult result) {
        if (message == null || !(message.startsWith(READY) || message.startsWith(COMMAND))) return false;
        if (origin == null || !origin.equals(web.getUrl()) || (value != null && !value.isEmpty())) {
            result.confirm("DENIED");
            return true;
        }
        if (message.startsWith(READY)) {
            // The nonce is accepted once, as exactly 32 lowercase hex chars.
            String handshake = message.substring(READY.length());
            if (nonce == null && handshake.matches("[a-f0-9]{32}")) {
                nonce = handshake;
                result.confirm("OK");
            } else result.confirm("DENIED");
            return true;
        }
        final JSONObject command;
        try {
            if (nonce == null || !message.startsWith(COMMAND + nonce + ":")) throw new IllegalArgumentException();
            command = new JSONObject(message.substring(COMMAND.length() + nonce.length() + 1));
        } catch (Exception e) {
            result.confirm("DENIED");
            return true;
        }
        final String id = command.optString("id");
        result.confirm("OK");
        if ("cancel".equals(command.optString("type"))) {
            synchronized (calls) {
                NativeApiTransport.Request call = calls.remove(id);
                if (call != null) call.cancel();
                else if (pending.contains(id)) cancelled.add(id);
            }
            return true;
        }
        synchronized (calls) {
            pending.add(id);
        }
        new Thread(() -> {
            JSONObject answer = new JSONObject();
            try {
                answer.put("id", id);
                Map<String, String> headers = new HashMap<>();
                JSONObject h = command.getJSONObject("headers");
                for (Iterator<String> k = h.keys(); k.hasNext(); ) {
                    String name = k.next();
                    headers.put(name, h.getString(name));
                }
                NativeApiTransport.Request call = NativeApiTransport.request(command.getString("url"),
                        command.getString("method"), headers,
                        command.isNull("body") ? null : command.getString("body"));
                synchronized (calls) {
                    if (cancelled.remove(id)) throw new IllegalStateException("CANCELLED");
                    calls.put(id, call);
                }
                NativeApiTransport.Response response = transport.execute(call);
                answer.put("status", response.status).put("body", response.body)
                        .put("headers", new JSONObject(response.headers));
            } catch (Exception e) {
                // The transport's own codes (REQUEST_DENIED, CANCELLED, ...) reach the page; any
                // other failure is NETWORK.
                String code = String.valueOf(e.getMessage());
                try {
                    answer.put("error", code.matches("[A-Z_]{1,32}") ? code : "NETWORK");
                } catch (Exception ignored) {
                }
            } finally {
                synchronized (calls) {
                    calls.remove(id);
                    pending.remove(id);
                    cancelled.remove(id);
                }
            }
            handler.post(() -> send(answer));
        }).start();
        return true;
    }

    /**
     * The answer is quoted twice, so receive() gets a JSON string. U+2028 and U+2029 are escaped
     * because JavaScript string literals before ES2019 reject them.
     */
    private void send(JSONObject answer) {
        String data = JSONObject.quote(answer.toString()).replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
        web.evaluateJavascript("window.DALREDApi21&&window.DALREDApi21.receive("
                + JSONObject.quote(nonce) + "," + data + ")", null);
    }
}

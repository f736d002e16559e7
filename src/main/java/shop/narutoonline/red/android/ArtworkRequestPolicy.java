/*
 * Decides whether a main-frame GET on API level 23 is an artwork image that the app serves itself.
 * It returns the address with a MIME type, or null to leave the request to the platform. Only
 * HTTPS URLs without user info, query or fragment qualify, and only two fixed path shapes on
 * specific hosts are accepted.
 */
package shop.narutoonline.red.android;

import java.net.URI;
import java.util.Map;

final class ArtworkRequestPolicy {
    static final class Match {
        final String address;
        final String mime;

        Match(String address, String mime) {
            this.address = address;
            this.mime = mime;
        }
    }

    static Match inspect(String address, String method, boolean redirect, boolean mainFrame,
            int apiLevel, Map<String, String> headers) {
        // Redirects, subframe requests, oversized addresses and more than 32 headers all yield
        // null.
        if (apiLevel != 23 || !mainFrame || redirect || !"GET".equals(method)
                || address == null || address.length() > 2048 || headers == null
                || headers.size() > 32) {
            return null;
        }
        // Requests carrying credentials or byte ranges are left to the platform loader.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            String key = header.getKey();
            String value = header.getValue();
            // A header value containing CR or LF also disqualifies the request.
            if (key == null || value == null || value.length() > 8192
                    || value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0
                    || "Cookie".equalsIgnoreCase(key) || "Authorization".equalsIgnoreCase(key)
                    || "Proxy-Authorization".equalsIgnoreCase(key) || "Range".equalsIgnoreCase(key)
                    || "If-Range".equalsIgnoreCase(key)) {
                return null;
            }
        }
        try {
            // A malformed address makes the URI constructor throw; the catch below then falls
            // through to null.
            URI uri = new URI(address);
            if (!"https".equals(uri.getScheme()) || uri.getRawUserInfo() != null
                    || uri.getRawQuery() != null || uri.getRawFragment() != null) {
                return null;
            }
            String authority = uri.getRawAuthority();
            String path = uri.getRawPath();
            // The raw authority is compared exactly, with or without an explicit ":443". Any other
            // port, or a host in different letter case, is rejected.
            if (("primary.example".equals(authority) || "primary.example:443".equals(authority)
                    || "mirror.example".equals(authority)
                    || "mirror.example:443".equals(authority)) && path != null
                    && path.matches("/media/[123]\\.png")) {
                return new Match(address, "image/png");
            }
            // Example: "/t/p/w500/abc_1.jpg" passes as image/jpeg. "/t/p/w0/x.png" fails because
            // the size must start with 1 to 9, and sizes longer than four digits fail too.
            if (("image.tmdb.org".equals(authority) || "image.tmdb.org:443".equals(authority))
                    && path != null && path.matches(
                            "/t/p/(?:w[1-9][0-9]{0,3}|h[1-9][0-9]{0,3}|original)"
                                    + "/[A-Za-z0-9_-]{1,128}\\.(?:jpg|jpeg|png)")) {
                // Both ".jpg" and ".jpeg" map to image/jpeg.
                return new Match(address, path.endsWith(".png") ? "image/png" : "image/jpeg");
            }
        } catch (Exception ignored) {
        }
        return null;
    }
}

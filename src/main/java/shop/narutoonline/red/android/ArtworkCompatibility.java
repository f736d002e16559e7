/*
 * Decides from the API level and a WebView user agent whether an artwork workaround applies.
 * enabled accepts only API 23 with a Chrome 44 token. enabledLegacy accepts API 21 to 24, with
 * Chrome 44 on 23 and Chrome 30 to 69 on the others. Both reject a null agent, one over 2048
 * characters, one with characters outside printable ASCII, and one with more than one "Chrome/"
 * token.
 */
package shop.narutoonline.red.android;

import java.util.regex.Pattern;

final class ArtworkCompatibility {
    /**
     * The token must start the string or follow a space, and must end at a space or the string's
     * end. For example, "Chrome/44.0.2403.119" matches, but "HeadlessChrome/44.0" does not.
     */
    private static final Pattern CHROME_LEGACY = Pattern.compile(
            "(?:^| )Chrome/(?:3[0-9]|4[0-9]|5[0-9]|6[0-9])\\.[0-9]{1,6}"
                    + "(?:\\.[0-9]{1,6}){0,2}(?= |$)");
    private static final Pattern CHROME44 = Pattern.compile(
            "(?:^| )Chrome/44\\.[0-9]{1,6}(?:\\.[0-9]{1,6}){0,2}(?= |$)");

    static boolean enabled(int apiLevel, String userAgent) {
        if (apiLevel != 23 || userAgent == null || userAgent.length() > 2048
                || !userAgent.matches("[\\x20-\\x7e]+")) {
            return false;
        }
        int first = userAgent.indexOf("Chrome/");
        if (first < 0 || first != userAgent.lastIndexOf("Chrome/")) {
            return false;
        }
        return CHROME44.matcher(userAgent).find();
    }

    static boolean enabledLegacy(int apiLevel, String userAgent) {
        if (apiLevel < 21 || apiLevel > 24 || userAgent == null || userAgent.length() > 2048
                || !userAgent.matches("[\\x20-\\x7e]+")) {
            return false;
        }
        int first = userAgent.indexOf("Chrome/");
        if (first < 0 || first != userAgent.lastIndexOf("Chrome/")) {
            return false;
        }
        Pattern pattern = apiLevel == 23 ? CHROME44 : CHROME_LEGACY;
        return pattern.matcher(userAgent).find();
    }
}

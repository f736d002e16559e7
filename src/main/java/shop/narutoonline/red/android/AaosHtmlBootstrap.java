/*
 * Reads the whole HTML stream as UTF-8, places a caller-supplied script right after the first
 * "<head>" tag, and returns the result as a new in-memory stream. Documents that lack "<head>", or
 * that have a script before it, are refused with an IOException, so the inserted script always
 * runs before any page script.
 */
package shop.narutoonline.red.android;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public final class AaosHtmlBootstrap {
    private AaosHtmlBootstrap() {
    }

    public static InputStream protect(InputStream source, String guard) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            // Drains the source completely, and the finally block closes it even when a read
            // throws.
            for (int read; (read = source.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
        } finally {
            source.close();
        }

        String document = new String(out.toByteArray(), "UTF-8");
        String lower = document.toLowerCase(Locale.US);
        int head = lower.indexOf("<head>");
        int script = lower.indexOf("<script");
        // Tag search uses the lowercased copy, so "<HEAD>" is found too. A guard containing
        // "</script" is refused because it would end the inserted element early.
        if (head < 0 || (script >= 0 && script < head) || guard == null
                || guard.toLowerCase(Locale.US).contains("</script")) {
            throw new IOException("Bundled automotive document cannot install its initial playback guard");
        }

        int insertAt = head + "<head>".length();
        String protectedDocument = new StringBuilder()
                .append(document.substring(0, insertAt))
                .append("<script>")
                .append(guard)
                .append("</script>")
                .append(document.substring(insertAt))
                .toString();
        return new ByteArrayInputStream(protectedDocument.getBytes("UTF-8"));
    }
}

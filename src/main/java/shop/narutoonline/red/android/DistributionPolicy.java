/*
 * Decides whether a URL string may load as an app page, open as a store listing, or leave the app
 * as an external link. Each check first calls parse, which returns null for anything it rejects.
 * It then compares scheme, host, port, path, query and fragment against fixed values, and any null
 * or mismatch gives false.
 */
package shop.narutoonline.red.android;

import java.net.URI;
import java.util.Locale;

public final class DistributionPolicy {
  private DistributionPolicy() {}

  /**
   * Returns null in these cases, so callers only need a null check: null input, more than 8192
   * characters, any character from 0x00 through space, a backslash, user info, port 0 or above
   * 65535, or any URI syntax error.
   */
  private static URI parse(String value) {
    try {
      if (value == null || value.length() > 8192 || value.matches("(?s).*[\\x00-\\x20\\\\].*")) return null;
      URI uri = new URI(value);
      return uri.getRawUserInfo() != null || uri.getPort() == 0 || uri.getPort() > 65535 ? null : uri;
    } catch (Exception e) {
      return null;
    }
  }

  public static boolean localDocument(String value) {
    URI u = parse(value);
    if (u == null) return false;
    if (!"http".equals(u.getScheme()) || (!"primary.example".equals(u.getHost()) && !"mirror.example".equals(u.getHost()))
        || u.getPort() != -1 || u.getRawQuery() != null) return false;
    String path = u.getRawPath();
    return "/".equals(path) || "/index.html".equals(path) || "/ajuda.html".equals(path)
        || "/privacidade.html".equals(path) || "/termos.html".equals(path)
        || "/privacy-en.html".equals(path) || "/privacy-ko.html".equals(path);
  }

  public static boolean ownStore(String value, String packageName) {
    URI u = parse(value);
    // The package name needs at least two dot-separated parts, each starting with a letter.
    if (u == null || packageName == null
        || !packageName.matches("[A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z][A-Za-z0-9_]*)+")) return false;
    // The query must be exactly id=<package>: for package a.b, ?id=a.b passes but ?id=a.b&hl=en
    // fails.
    if (u.getRawFragment() != null || !("id=" + packageName).equals(u.getRawQuery())) return false;
    return "https".equals(u.getScheme()) && "play.google.com".equals(u.getHost())
        && (u.getPort() == -1 || u.getPort() == 443)
        && "/store/apps/details".equals(u.getRawPath());
  }

  public static boolean validPlayStoreUrl(String value, String packageName) {
    return ownStore(value, packageName);
  }

  public static boolean validAmazonStoreUrl(String value) {
    URI u = parse(value);
    if (u == null || u.getRawFragment() != null || u.getRawUserInfo() != null) return false;
    if (!"https".equals(u.getScheme()) || (u.getPort() != -1 && u.getPort() != 443)) return false;
    String host = u.getHost();
    if (host == null) return false;
    // Only this check lowercases the host. A query is allowed and paths match by prefix, so /dp/
    // followed by any item passes.
    host = host.toLowerCase(Locale.ROOT);
    if (!"amazon.com".equals(host) && !"www.amazon.com".equals(host)
        && !"amazon.com.br".equals(host) && !"www.amazon.com.br".equals(host)) return false;
    String path = u.getRawPath();
    if (path == null) return false;
    return path.startsWith("/dp/") || path.startsWith("/gp/product/")
        || path.startsWith("/gp/aw/d/") || "/gp/mas/dl/android".equals(path);
  }

  public static boolean externalLink(String value, String packageName) {
    if ("mailto:contact@studio.example".equals(value)
        || "mailto:support@primary.example".equals(value)
        || "mailto:dev@brand.example".equals(value)) return true;
    if (ownStore(value, packageName)) return true;
    URI u = parse(value);
    return u != null && "https".equals(u.getScheme()) && "www.themoviedb.org".equals(u.getHost())
        && (u.getPort() == -1 || u.getPort() == 443)
        && "/".equals(u.getRawPath()) && u.getRawQuery() == null && u.getRawFragment() == null;
  }
}

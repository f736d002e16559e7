/*
 * Normalises what is sent to a Cast receiver: a cleaned, length-capped title, a start position
 * forced to 0 for live sources, and a MIME type guessed from the extension of the source URL's
 * path, refusing DASH sources that carry request headers.
 */
package shop.narutoonline.red.android.cast;

import java.net.URI;
import java.util.Locale;

import shop.narutoonline.red.android.player.PlayerOptions;

final class CastMedia {
  final PlayerOptions options;
  final String title;
  final long position;
  final boolean playing;
  final String mime;
  CastMedia(PlayerOptions options,String title,long position,boolean playing) {
    if(options==null) throw new IllegalArgumentException("Missing media");
    this.options=options;
    // Control characters become spaces; an empty title, or one containing ://, falls back to a
    // fixed title, and others are cut to 160 characters.
    String safeTitle=title==null?"":title.replaceAll("[\\p{Cntrl}]"," ").trim();
    this.title=safeTitle.isEmpty()||safeTitle.contains("://")?
        "DAL RED":safeTitle.substring(0,Math.min(160,safeTitle.length()));
    this.position=options.live?0:Math.max(0,position);
    this.playing=playing;
    // Only the lower-cased path is matched, so a query string is ignored: /a/Index.M3U8?x=1 gives
    // HLS.
    String path=URI.create(options.source).getPath().toLowerCase(Locale.US);
    if(path.endsWith(".m3u8")) mime="application/vnd.apple.mpegurl";
    else if(path.endsWith(".mpd")) mime="application/dash+xml";
    else if(path.endsWith(".ts")) mime="video/mp2t";
    else if(path.endsWith(".mkv")) mime="video/x-matroska";
    else if(path.endsWith(".webm")) mime="video/webm";
    else mime="video/mp4";
    if(mime.equals("application/dash+xml")&&!options.headers.isEmpty()){
      throw new IllegalArgumentException("Authenticated DASH casting is unavailable");
    }
  }
}

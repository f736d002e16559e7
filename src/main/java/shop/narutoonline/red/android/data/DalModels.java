package shop.narutoonline.red.android.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DalModels {
    private DalModels() {}

    public interface Callback<T> {
        void onResult(T result);

        void onError(DalException error);
    }

    public static final class DalException extends Exception {
        public final int httpStatus;
        public final String code;

        public DalException(int httpStatus, String code, String message) {
            super(message);
            this.httpStatus = httpStatus;
            this.code = code;
        }
    }

    public static final class InstallIdentity {
        public String deviceId = "";
        public String installKey = "";
        public String deviceKey = "";
        public String mac = "";
        public String macSource = "app";
        public String platform = "android";
    }

    public static final class SourceConfig {
        public String id = "";
        public String name = "";
        public String url = "";
        public int revision = 1;
        public boolean demo;
        public String username = "";
        public String password = "";
        // Empty until resolved; parseSessionJson falls back to "panel" itself.
        public String mode = "";
        public String m3uUrl = "";
        public String partnerCode = "";
        public String playlistName = "";
    }

    public static final class SessionInfo {
        public String token = "";
        public String provider = "";
        public String providerId = "";
        public int revision = 1;
        public int routingRevision = 1;
        // Epoch ms, or null when the account has no known expiry.
        public Long expiresAt;
        public boolean demo;
        public boolean changed;
        public boolean tmdbAvailable = true;
        public boolean configurationConfirmed = true;
        public long verifiedAtMs;
        public SourceConfig source;
    }

    public static final class Preferences {
        public String engine = "auto";
        public String format = "auto";
        public String aspect = "contain";
        public String language = "";
        public String timezone = "device";
        public boolean clock24 = true;
        public int epgOffset;
        public boolean tmdb = true;
        public boolean tmdbBackdrop = true;
        public boolean autoNextEpisode = true;
        public boolean footballMode;
        public boolean parentalEnabled = true;
        public int playerBrightness = 100;
        public String preferredAudioLang = "";
        public String preferredTextLang = "";
        public final Set<String> hiddenCategories = new LinkedHashSet<>();
        public final Set<String> blockedCategories = new LinkedHashSet<>();

        public Preferences copy() {
            Preferences out = new Preferences();
            out.engine = engine;
            out.format = format;
            out.aspect = aspect;
            out.language = language;
            out.timezone = timezone;
            out.clock24 = clock24;
            out.epgOffset = epgOffset;
            out.tmdb = tmdb;
            out.tmdbBackdrop = tmdbBackdrop;
            out.autoNextEpisode = autoNextEpisode;
            out.footballMode = footballMode;
            out.parentalEnabled = parentalEnabled;
            out.playerBrightness = playerBrightness;
            out.preferredAudioLang = preferredAudioLang;
            out.preferredTextLang = preferredTextLang;
            out.hiddenCategories.addAll(hiddenCategories);
            out.blockedCategories.addAll(blockedCategories);
            return out;
        }
    }

    public static final class VideoTransform {
        public float scaleX = 1f;
        public float scaleY = 1f;
        public int offsetYDp;
    }

    public static final class LibraryEntry {
        public String providerId = "";
        public String kind = "";
        public String id = "";
        public String seriesId = "";
        public String categoryId = "";
        public boolean protectedItem;
        public boolean favorite;
        public double position;
        public double duration;
        public long watchedAt;
    }

    public static final class SubtitleStylePref {
        public int sizeSp = 22;
        // White text on a transparent background, as the native player's default style.
        public int foreground = 0xFFFFFFFF;
        public int background = 0x00000000;
        public double offsetSec;
    }

    public static final class SavedAccess {
        public String id = "";
        public String username = "";
        public String password = "";
        public String providerId = "";
        public String provider = "";
        public String mode = "";
        public String dns = "";
        public String partnerCode = "";
        public String m3uUrl = "";
        public Long expiresAt;
    }

    public static final class HeroSlide {
        public String kind = "";
        public String title = "";
        public String searchTitle = "";
        public String plot = "";
        public String rating = "";
        public String year = "";
        public String genres = "";
        public String poster = "";
        public String backdrop = "";
    }

    public static final class MacLicenseStatus {
        public String status = "";
        public String plan = "";
        public int daysRemaining;
        public boolean coveredByAccess;
        public boolean showTrialExpired;
        public boolean billingTrialEnabled;
        public boolean isActive;
        public String message = "";
    }

    public static final class CategoryItem {
        public final String id;
        public final String name;
        public final boolean blocked;
        public boolean adult;
        public int count;

        public CategoryItem(String id, String name, boolean blocked, boolean adult, int count) {
            this.id = id;
            this.name = name;
            this.blocked = blocked;
            this.adult = adult;
            this.count = count;
        }
    }

    public static final class MediaItem {
        // Quality tags as separate words in a channel name, e.g. "Globo FHD" or "ESPN [4K]".
        private static final Pattern QUALITY_TAG = Pattern.compile(
                "(?:^|[^A-Z0-9])(4K|UHD|2160P|FHD|1080P?|HD|720P?|SD|480P?)(?=$|[^A-Z0-9])");

        public String providerId = "";
        public String kind = "";
        public String id = "";
        public int number;
        public String name = "";
        public String categoryId = "";
        public String categoryName = "";
        public String image = "";
        public String containerExt = "";
        public String directSource = "";
        public String rating = "";
        public String plot = "";
        public String genres = "";
        public String cast = "";
        public String director = "";
        public String year = "";
        public boolean hasArchive;
        public long addedTs;
        public boolean adultFlag;
        public boolean m3uUnknown;
        public String m3uGroup = "";
        public boolean m3uAdult;
        public boolean protectedItem;
        public boolean locked;
        public String episodeSeriesId = "";
        public int durationSec;
        public double positionSec;
        public double savedDurationSec;
        public long watchedAtMs;
        public boolean tmdbEnriched;

        public String displayName() {
            String value = name == null ? "" : name.trim();
            return value.isEmpty() ? "Sem título" : value;
        }

        public String displayImage() {
            return image == null ? "" : image.trim();
        }

        // The best quality tag found in the name ("4K", "FHD", "HD" or "SD"), or "" for none.
        public String qualityBadge() {
            if (name == null || name.isEmpty()) return "";
            Matcher matcher = QUALITY_TAG.matcher(name.toUpperCase(Locale.ROOT));
            int best = 0;
            while (matcher.find()) {
                String tag = matcher.group(1);
                int rank = tag.equals("4K") || tag.equals("UHD") || tag.equals("2160P") ? 4
                        : tag.startsWith("FHD") || tag.startsWith("1080") ? 3
                        : tag.equals("HD") || tag.startsWith("720") ? 2 : 1;
                best = Math.max(best, rank);
            }
            return best == 4 ? "4K" : best == 3 ? "FHD" : best == 2 ? "HD" : best == 1 ? "SD" : "";
        }

        // Same "kind:id" form as the library keys.
        public String key() {
            return kind + ":" + id;
        }
    }

    public static final class CatalogPage {
        public final List<CategoryItem> categories;
        public final List<MediaItem> items;
        public final int total;
        public final int catalogTotal;
        public final boolean hasMore;
        public final boolean continueCategory;
        public final int searchTotalAll;
        public final int searchOtherCount;
        public final String crossKind;
        public final int crossTotal;
        public final List<MediaItem> crossItems;

        public CatalogPage(List<CategoryItem> categories, List<MediaItem> items, int total, int catalogTotal,
                boolean hasMore, boolean continueCategory) {
            this(categories, items, total, catalogTotal, hasMore, continueCategory, 0, 0, "", 0,
                    Collections.<MediaItem>emptyList());
        }

        public CatalogPage(List<CategoryItem> categories, List<MediaItem> items, int total, int catalogTotal,
                boolean hasMore, boolean continueCategory, int searchTotalAll, int searchOtherCount,
                String crossKind, int crossTotal, List<MediaItem> crossItems) {
            this.categories = categories;
            this.items = items;
            this.total = total;
            this.catalogTotal = catalogTotal;
            this.hasMore = hasMore;
            this.continueCategory = continueCategory;
            this.searchTotalAll = searchTotalAll;
            this.searchOtherCount = searchOtherCount;
            this.crossKind = crossKind;
            this.crossTotal = crossTotal;
            this.crossItems = crossItems;
        }
    }

    public static final class EpisodeItem {
        public String providerId = "";
        public String seriesId = "";
        public String id = "";
        public String season = "";
        public String episode = "";
        public String title = "";
        public String containerExt = "";
        public String directSource = "";
        public String image = "";
        public String plot = "";
        public String duration = "";
        public String rating = "";
        public String releaseDate = "";
        public String categoryId = "";
        public boolean adultFlag;
        public boolean m3uAdult;
        public boolean protectedItem;
        public boolean locked;
        public double positionSec;
        public double durationSec;

        // e.g. "T1 E3 · Title"
        public String label() {
            StringBuilder out = new StringBuilder();
            if (season != null && !season.isEmpty()) out.append('T').append(season);
            if (episode != null && !episode.isEmpty()) {
                if (out.length() > 0) out.append(' ');
                out.append('E').append(episode);
            }
            if (title != null && !title.trim().isEmpty()) {
                if (out.length() > 0) out.append(" · ");
                out.append(title.trim());
            }
            return out.toString();
        }

        // A playable "episode" item: id is the episode id, episodeSeriesId the series id.
        public MediaItem toMediaItem(String seriesName) {
            MediaItem item = new MediaItem();
            item.providerId = providerId;
            item.kind = "episode";
            item.id = id;
            item.episodeSeriesId = seriesId;
            String label = label();
            String series = seriesName == null ? "" : seriesName.trim();
            item.name = series.isEmpty() ? label : label.isEmpty() ? series : series + " · " + label;
            item.categoryId = categoryId;
            item.image = image;
            item.plot = plot;
            item.rating = rating;
            item.containerExt = containerExt;
            item.directSource = directSource;
            item.adultFlag = adultFlag;
            item.m3uAdult = m3uAdult;
            item.protectedItem = protectedItem;
            item.locked = locked;
            item.positionSec = positionSec;
            item.savedDurationSec = durationSec;
            return item;
        }
    }

    public static final class SeriesDetails {
        public MediaItem item;
        public final List<EpisodeItem> episodes = new ArrayList<>();
        public final List<String> seasons = new ArrayList<>();
    }

    public static final class EpgItem {
        public String id = "";
        public String title = "";
        public String description = "";
        public long startTimestampMs;
        public long endTimestampMs;
        public String archiveStart = "";
        public int durationMinutes;
        public boolean protectedItem;
        public boolean archive;
    }

    public static final class PlaySpec {
        public MediaItem item;
        public String kind = "";
        public boolean live;
        public boolean catchup;
        public String name = "";
        public boolean protectedItem;
        public final List<EpisodeItem> seriesEpisodes = new ArrayList<>();
        public String requestedFormat = "";
        public boolean favorite;
        public double positionSec;
        public double durationSec;
        public String url = "";
        public String format = "";
        public String alternateUrl = "";
        public String info = "";
        public boolean redirectRetried;
        public boolean formatSwitched;
    }

    public static final class SportTeam {
        public String id = "";
        public String name = "";
        public String shortName = "";
        public String abbr = "";
        public String division = "";
        public String league = "";
        public String logo = "";
        public final List<String> aliases = new ArrayList<>();
    }

    public static final class SportMatch {
        public String id = "";
        public String cat = "";
        public String lg = "";
        public String home = "";
        public String away = "";
        public String homeLogo = "";
        public String awayLogo = "";
        public String score = "";
        public String state = "";
        public boolean upcoming;
        public boolean isToday;
        public boolean isLive;
        public String date = "";
        public String dateLabel = "";
        public String statusText = "";
        public String time = "";
        public long timestampMs;
        public String tv = "";
        public final List<String> channels = new ArrayList<>();
    }

    public static final class FavoriteTeamSchedule {
        public SportTeam team;
        public String date = "";
        public SportMatch currentMatch;
        public final List<SportMatch> upcomingMatches = new ArrayList<>();
        public final List<SportMatch> recentMatches = new ArrayList<>();
        public SportMatch nextMatch;
    }

    public static final class FavoriteTeamConfig {
        public String id = "";
        public String name = "";
        public String shortName = "";
        public String abbr = "";
        public String division = "";
        public String logo = "";
        public boolean notify30;

        // Full name, else short name, else abbreviation; "" when all are blank.
        public String displayName() {
            for (String value : new String[] {name, shortName, abbr}) {
                if (value != null && !value.trim().isEmpty()) return value.trim();
            }
            return "";
        }
    }

    public static final class SubtitleItem {
        public String id = "";
        public String lang = "";
        public String langLabel = "";
        public String label = "";
        public String release = "";
        public int downloads;
        public String srtUrl = "";
        public String vttUrl = "";
        public String url = "";
    }

    public static final class CueItem {
        public final long startMs;
        public final long endMs;
        public final String text;

        public CueItem(long startMs, long endMs, String text) {
            this.startMs = startMs;
            this.endMs = endMs;
            this.text = text;
        }
    }

    public static final class ReleaseEntry {
        public String platform = "";
        public String version = "";
        public String notes = "";
        public final List<ReleaseDownload> downloads = new ArrayList<>();
    }

    public static final class ReleaseDownload {
        public String label = "";
        public String url = "";
        public String sha256 = "";
        public long size;
    }
}

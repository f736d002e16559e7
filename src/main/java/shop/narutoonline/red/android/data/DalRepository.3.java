package shop.narutoonline.red.android.data;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Holds the session, the per-kind catalog cache and the library lookups that build every catalog
 * page. Catalog work runs inside http.runCallback callbacks, and catalogCache is read under the
 * lock on this.
 */
public final class DalRepository {

  private boolean m3uDone;
  private volatile boolean m3uRunning;
  private final DalStorage storage;
  private final DalHttp http;
  private final Map<String, CachedCatalog> catalogCache = new HashMap<>();
  private DalModels.SessionInfo activeSession;
  private boolean offlineDemo;

  /**
   * One fetched catalog kind. categoryMap is indexed by category id, and if two categories share
   * an id the later one wins.
   */
  private static final class CachedCatalog {
    final List<DalModels.CategoryItem> categories;
    final List<DalModels.MediaItem> items;
    final Map<String, DalModels.CategoryItem> categoryMap;

    CachedCatalog(List<DalModels.CategoryItem> categories, List<DalModels.MediaItem> items) {
      this.categories = categories;
      this.items = items;
      this.categoryMap = new HashMap<>();
      for (DalModels.CategoryItem item : categories) {
        this.categoryMap.put(item.id, item);
      }
    }
  }

  /**
   * Episodes are looked up in the "series" catalog under their seriesId, because the catalog lists
   * series, not single episodes. An empty seriesId falls back to the entry's own id.
   */
  private DalModels.MediaItem resolveCachedItem(DalModels.LibraryEntry entry) {
    String baseKind = "episode".equals(entry.kind) ? "series" : entry.kind;
    String itemId = "episode".equals(entry.kind) && !entry.seriesId.isEmpty()
        ? entry.seriesId
        : entry.id;
    synchronized (this) {
      CachedCatalog cached = catalogCache.get(baseKind);
      if (cached != null) {
        for (DalModels.MediaItem item : cached.items) {
          if (item.id.equals(itemId)) {
            return cloneItemWithProgress(item, entry);
          }
        }
      }
    }
    // Not in the cached catalog: build a placeholder item from the library entry.
    DalModels.MediaItem item = new DalModels.MediaItem();
    item.providerId = entry.providerId;
    item.kind = entry.kind;
    item.id = entry.id;
    item.episodeSeriesId = entry.seriesId;
    item.categoryId = entry.categoryId != null ? entry.categoryId : "";
    item.protectedItem = entry.protectedItem;
    item.adultFlag = entry.protectedItem;
    item.name = "Título " + entry.id;
    item.positionSec = entry.position;
    item.savedDurationSec = entry.duration;
    item.watchedAtMs = entry.watchedAt;
    return item;
  }

  /**
   * Returns a copy so that per-entry progress never lands on the shared cached item. For an
   * episode, id becomes the episode id and episodeSeriesId holds the series item id. For any other
   * kind, episodeSeriesId is empty.
   */
  private static DalModels.MediaItem cloneItemWithProgress(
      DalModels.MediaItem item,
      DalModels.LibraryEntry entry) {
    DalModels.MediaItem out = new DalModels.MediaItem();
    out.providerId = item.providerId;
    out.kind = "episode".equals(entry.kind) ? "episode" : item.kind;
    out.id = "episode".equals(entry.kind) ? entry.id : item.id;
    out.episodeSeriesId = "episode".equals(entry.kind) ? item.id : "";
    out.name = item.name;
    out.image = item.image;
    out.categoryId = item.categoryId;
    out.categoryName = item.categoryName;
    out.containerExt = item.containerExt;
    out.directSource = item.directSource;
    out.adultFlag = item.adultFlag;
    out.m3uAdult = item.m3uAdult;
    out.positionSec = entry.position;
    out.savedDurationSec = entry.duration;
    out.watchedAtMs = entry.watchedAt;
    return out;
  }

  public void loadCatalog(
      final String kind,
      final String categoryId,
      final String query,
      final String sortMode,
      final boolean refresh,
      DalModels.Callback<DalModels.CatalogPage> callback) {
    http.runCallback(new Callable<DalModels.CatalogPage>() {
      @Override
      public DalModels.CatalogPage call() throws Exception {
        // No source in the session means the user is logged out, so the callback fails with 401
        // before touching storage.
        if (activeSession == null || activeSession.source == null) {
          throw new DalModels.DalException(401, "SESSION_EXPIRED", "Faça login para continuar.");
        }
        if (refresh) {
          invalidateCatalogCache();
        }

        DalModels.Preferences preferences = storage.loadPreferences();
        boolean parentalUnlocked = storage.isUnlocked();
        String scopeKey = currentScopeKey();
        Map<String, DalModels.LibraryEntry> library = storage.loadLibrary(scopeKey);

        // Favorites and history are built from the library, not from one catalog, so every catalog
        // kind the library refers to is loaded first.
        if ("favorites".equals(kind) || "history".equals(kind)) {
          ensureBaseCatalogsLoadedForLibrary(library);
          List<DalModels.MediaItem> libraryItems = new ArrayList<>();
          for (DalModels.LibraryEntry entry : library.values()) {
            // For favorites, non-favorites are skipped. For history, unwatched entries (watchedAt
            // <= 0) and live entries are skipped. The ternary binds looser than ||.
            if ("favorites".equals(kind) ? !entry.favorite : entry.watchedAt <= 0 || "live".equals(entry.kind)) {
              continue;
            }
            String resolvedBaseKind = "episode".equals(entry.kind) ? "series" : entry.kind;
            DalModels.MediaItem item = resolveCachedItem(entry);
            String catKey = DalAdultRules.categoryKey(item.providerId, resolvedBaseKind, item.categoryId);
            if (preferences.hiddenCategories.contains(catKey)) {
              continue;
            }
            DalAdultRules.applyProtection(item, preferences, parentalUnlocked);
            if ("history".equals(kind) && (entry.protectedItem || isAdultOrProtected(item, preferences))) {
              continue;
            }
            // A missing base catalog means this item is a placeholder, so it is locked whenever
            // parental control is on and not unlocked.
            if (!isBaseCatalogCached(resolvedBaseKind) && preferences.parentalEnabled && !parentalUnlocked) {
              item.locked = true;
            }
            // Locked items never appear in search results.
            if (query != null && !query.trim().isEmpty() && item.locked) {
              continue;
            }
            if (queryMatchesNonLive(item, query)) {
              libraryItems.add(item);
            }
          }
          sortItems(libraryItems, sortMode);
          partitionAdultLast(libraryItems, preferences);
          return new DalModels.CatalogPage(
              Collections.<DalModels.CategoryItem>emptyList(),
              libraryItems,
              libraryItems.size(),
              libraryItems.size(),
              false,
              false);
        }

        CachedCatalog cached = getOrFetchCatalog(kind);
        // The live M3U classifier starts at most once per run: not in offline demo, not after it
        // finished and not while it is running.
        if ("live".equals(kind) && !offlineDemo && !m3uDone && !m3uRunning) {
          startBackgroundM3uClassifier();
        }
        boolean recentCategory = "__dal_red_recent__".equals(categoryId);
        boolean continueCategory = "__dal_red_continue__".equals(categoryId);
        boolean favoritesCategory = "__dal_red_fav__".equals(categoryId);

        Map<String, Integer> realCounts = new HashMap<>();
        int totalCount = 0;
        int favCount = 0;
        for (DalModels.MediaItem item : cached.items) {
          String catKey = DalAdultRules.categoryKey(item.providerId, kind, item.categoryId);
          if (preferences.hiddenCategories.contains(catKey)) {
            continue;
          }
          DalAdultRules.applyProtection(item, preferences, parentalUnlocked);
          // Library entries are keyed as kind + ":" + id.
          DalModels.LibraryEntry entry = library.get(item.kind + ":" + item.id);
          totalCount++;
          Integer count = realCounts.get(item.categoryId);
          realCounts.put(item.categoryId, count == null ? 1 : count + 1);
          if (!item.locked && entry != null && entry.favorite) {
            favCount++;
          }
        }

        List<DalModels.MediaItem> recentItems = "live".equals(kind)
            ? buildRecentLiveItems(library, cached, preferences, parentalUnlocked)
            : Collections.<DalModels.MediaItem>emptyList();
        List<DalModels.MediaItem> continueItems = ("movie".equals(kind) || "series".equals(kind))
            ? buildContinueItemsForKind(kind, library, cached, preferences, parentalUnlocked)
            : Collections.<DalModels.MediaItem>emptyList();
        List<DalModels.CategoryItem> finalCategories = new ArrayList<>();
        if ("live".equals(kind)) {
          finalCategories.add(new DalModels.CategoryItem(
              "__dal_red_recent__", "Vistos recentemente", false, false, recentItems.size()));
        } else if ("movie".equals(kind) || "series".equals(kind)) {
          finalCategories.add(new DalModels.CategoryItem(
              "__dal_red_continue__", "Continuar assistindo", false, false, continueItems.size()));
        }
        finalCategories.add(new DalModels.CategoryItem("", "Todos", false, false, totalCount));
        finalCategories.add(new DalModels.CategoryItem(
            "__dal_red_fav__", "Favoritos", false, false, favCount));

        List<DalModels.CategoryItem> normalCats = new ArrayList<>();
        List<DalModels.CategoryItem> protectedCats = new ArrayList<>();
        for (DalModels.CategoryItem category : cached.categories) {
          String catKey = DalAdultRules.categoryKey(activeSession.providerId, kind, category.id);
          if (preferences.hiddenCategories.contains(catKey)) {
            continue;
          }
          Integer real = realCounts.get(category.id);
          // When no cached item carries this category id, the server-reported count is used. Empty
          // categories are dropped unless they are adult.
          int count = real != null ? real : category.count;
          if (count <= 0 && !category.adult) {
            continue;
          }
          boolean blocked = preferences.blockedCategories.contains(catKey)
              || (preferences.parentalEnabled && category.adult);
          boolean locked = blocked && !parentalUnlocked;
          // The real name of a locked category is hidden.
          String name = locked ? "Conteúdo protegido" : normalizeCategoryTitle(category.name);
          DalModels.CategoryItem catItem = new DalModels.CategoryItem(
              category.id, name, locked, category.adult, count);
          if (locked || category.adult || preferences.blockedCategories.contains(catKey)) {
            protectedCats.add(catItem);
          } else {
            normalCats.add(catItem);
          }
        }
        finalCategories.addAll(normalCats);
        finalCategories.addAll(protectedCats);

        boolean hasQuery = query != null && !query.trim().isEmpty();
        List<DalModels.MediaItem> items;
        boolean liveSearchActive = "live".equals(kind) && hasQuery;
        // Recent and continue lists are already ordered by watchedAt, so they are filtered here
        // but never re-sorted below.
        if (recentCategory) {
          if (hasQuery) {
            items = new ArrayList<>();
            for (DalModels.MediaItem item : recentItems) {
              if (DalAdultRules.liveMatchScore(item.name, query) > 0) {
                items.add(item);
              }
            }
          } else {
            items = recentItems;
          }
        } else if (continueCategory) {
          if (hasQuery) {
            items = new ArrayList<>();
            for (DalModels.MediaItem item : continueItems) {
              if (queryMatchesNonLive(item, query)) {
                items.add(item);
              }
            }
          } else {
            items = continueItems;
          }
        } else {
          items = new ArrayList<>();
          List<ScoredItem> scoredLive = liveSearchActive ? new ArrayList<ScoredItem>() : null;
          for (DalModels.MediaItem item : cached.items) {
            String catKey = DalAdultRules.categoryKey(item.providerId, kind, item.categoryId);
            if (preferences.hiddenCategories.contains(catKey)) {
              continue;
            }
            DalAdultRules.applyProtection(item, preferences, parentalUnlocked);
            DalModels.LibraryEntry entry = library.get(item.kind + ":" + item.id);
            if (favoritesCategory) {
              if (item.locked || entry == null || !entry.favorite) {
                continue;
              }
            } else if (categoryId != null && !categoryId.isEmpty() && !categoryId.equals(item.categoryId)) {
              continue;
            }
            // This writes library progress onto the shared cached item in place.
            if (entry != null) {
              item.positionSec = entry.position;
              item.savedDurationSec = entry.duration;
              item.watchedAtMs = entry.watchedAt;
            }
            if (hasQuery) {
              if (item.locked) {
                continue;
              }
              if (liveSearchActive) {
                int score = DalAdultRules.liveMatchScore(item.name, query);
                if (score > 0) {
                  scoredLive.add(new ScoredItem(item, score));
                }
              } else if (queryMatchesNonLive(item, query)) {
                items.add(item);
              }
            } else {
              items.add(item);
            }
          }
          // Live search results are ordered by match score, highest first. Collections.sort is
          // stable, so equal scores keep catalog order.
          if (scoredLive != null) {
            // Best live matches first.
            Collections.sort(scoredLive, new Comparator<ScoredItem>() {
              @Override
              public int compare(ScoredItem a, ScoredItem b) {
                return Integer.compare(b.score, a.score);
              }
            });
            for (ScoredItem scored : scoredLive) {
              items.add(scored.item);
            }
          }
        }

        if (!liveSearchActive && !recentCategory && !continueCategory) {
          sortItems(items, sortMode);
        }
        if (!recentCategory) {
          partitionAdultLast(items, preferences);
        }

        int matchCount = 0;
        int hiddenCount = 0;
        // Runs only when searching inside one category. It counts matches across all visible
        // categories, so hiddenCount is the number of matches outside the current list. For
        // example, 10 matches overall with 3 shown gives hiddenCount 7.
        if (hasQuery && categoryId != null && !categoryId.isEmpty()) {
          int unfilteredMatches = 0;
          for (DalModels.MediaItem item : cached.items) {
            String catKey = DalAdultRules.categoryKey(item.providerId, kind, item.categoryId);
            if (preferences.hiddenCategories.contains(catKey)) {
              continue;
            }
            DalAdultRules.applyProtection(item, preferences, parentalUnlocked);
            if (item.locked) {
              continue;
            }
            if (liveSearchActive ? DalAdultRules.liveMatchScore(item.name, query) > 0
                : queryMatchesNonLive(item, query)) {
              unfilteredMatches++;
            }
          }
          matchCount = unfilteredMatches;
          hiddenCount = Math.max(0, unfilteredMatches - items.size());
        }

        String extraScopeKind = "";
        int extraScopeCount = 0;
        List<DalModels.MediaItem> extraScopeItems = Collections.emptyList();
        // A movie search also searches series, and a series search also searches movies. Only the
        // first 24 items of the other kind are returned, but extraScopeCount is the full number.
        if (hasQuery && ("movie".equals(kind) || "series".equals(kind))) {
          try {
            String otherKind = "movie".equals(kind) ? "series" : "movie";
            CachedCatalog otherCached = getOrFetchCatalog(otherKind);
            List<DalModels.MediaItem> otherItems = new ArrayList<>();
            for (DalModels.MediaItem item : otherCached.items) {
              String catKey = DalAdultRules.categoryKey(item.providerId, otherKind, item.categoryId);
              if (preferences.hiddenCategories.contains(catKey)) {
                continue;
              }
              DalAdultRules.applyProtection(item, preferences, parentalUnlocked);
              if (item.locked) {
                continue;
              }
              if (queryMatchesNonLive(item, query)) {
                DalModels.LibraryEntry entry = library.get(item.kind + ":" + item.id);
                if (entry != null) {
                  item.positionSec = entry.position;
                  item.savedDurationSec = entry.duration;
                  item.watchedAtMs = entry.watchedAt;
                }
                otherItems.add(item);
              }
            }
            sortItems(otherItems, sortMode);
            partitionAdultLast(otherItems, preferences);
            extraScopeCount = otherItems.size();
            extraScopeItems = otherItems.size() > 24
                ? new ArrayList<>(otherItems.subList(0, 24))
                : otherItems;
            extraScopeKind = otherKind;
          } catch (Throwable ignored) {
            // catálogo cruzado opcional
          }
        }

        return new DalModels.CatalogPage(
            finalCategories,
            items,
            items.size(),
            cached.items.size(),
            false,
            continueCategory,
            matchCount,
            hiddenCount,
            extraScopeKind,
            extraScopeCount,
            extraScopeItems);
      }
    }, callback);
  }

  /**
   * Builds "Continuar assistindo": movie entries for movies, episode entries for series. Entries
   * at 2 seconds or less, and completed ones, are left out.
   */
  private List<DalModels.MediaItem> buildContinueItemsForKind(
      String kind,
      Map<String, DalModels.LibraryEntry> library,
      CachedCatalog cached,
      DalModels.Preferences preferences,
      boolean parentalUnlocked) {
    List<DalModels.LibraryEntry> progressEntries = new ArrayList<>();
    for (DalModels.LibraryEntry entry : library.values()) {
      if ("movie".equals(kind) && !"movie".equals(entry.kind)) {
        continue;
      }
      if ("series".equals(kind) && !"episode".equals(entry.kind)) {
        continue;
      }
      if (entry.position <= 2 || isProgressCompleted(entry.position, entry.duration)) {
        continue;
      }
      progressEntries.add(entry);
    }
    Collections.sort(progressEntries, new Comparator<DalModels.LibraryEntry>() {
      @Override
      public int compare(DalModels.LibraryEntry a, DalModels.LibraryEntry b) {
        return Long.compare(b.watchedAt, a.watchedAt);
      }
    });

    List<DalModels.MediaItem> out = new ArrayList<>();
    // Entries are newest first, so each series keeps only its most recently watched episode. The
    // id is recorded before the catalog lookup, so a series missing from the catalog also drops
    // its older episodes.
    java.util.Set<String> seenSeries = new java.util.LinkedHashSet<>();
    // If two items share an id, the later one wins.
    Map<String, DalModels.MediaItem> byId = new HashMap<>(cached.items.size());
    for (DalModels.MediaItem item : cached.items) {
      byId.put(item.id, item);
    }

    for (DalModels.LibraryEntry entry : progressEntries) {
      String targetId = "episode".equals(entry.kind) ? entry.seriesId : entry.id;
      if ("series".equals(kind) && !seenSeries.add(targetId)) {
        continue;
      }
      DalModels.MediaItem item = byId.get(targetId);
      if (item == null) {
        continue;
      }
      String catKey = DalAdultRules.categoryKey(item.providerId, kind, item.categoryId);
      if (preferences.hiddenCategories.contains(catKey)) {
        continue;
      }
      DalAdultRules.applyProtection(item, preferences, parentalUnlocked);
      // Protected or adult items are left out entirely rather than shown locked.
      if (entry.protectedItem || isAdultOrProtected(item, preferences)) {
        continue;
      }
      out.add(cloneItemWithProgress(item, entry));
    }
    return out;
  }

  private static final class ScoredItem {
    final DalModels.MediaItem item;
    final int score;

    ScoredItem(DalModels.MediaItem item, int score) {
      this.item = item;
      this.score = score;
    }
  }

  /**
   * Builds "Vistos recentemente" from watched live entries, newest first, with at most 40 items.
   */
  private List<DalModels.MediaItem> buildRecentLiveItems(
      Map<String, DalModels.LibraryEntry> library,
      CachedCatalog cached,
      DalModels.Preferences preferences,
      boolean parentalUnlocked) {
    List<DalModels.LibraryEntry> recentEntries = new ArrayList<>();
    for (DalModels.LibraryEntry entry : library.values()) {
      if ("live".equals(entry.kind) && entry.watchedAt > 0) {
        recentEntries.add(entry);
      }
    }
    Collections.sort(recentEntries, new Comparator<DalModels.LibraryEntry>() {
      @Override
      public int compare(DalModels.LibraryEntry a, DalModels.LibraryEntry b) {
        return Long.compare(b.watchedAt, a.watchedAt);
      }
    });

    List<DalModels.MediaItem> out = new ArrayList<>();
    Map<String, DalModels.MediaItem> byId = new HashMap<>(cached.items.size());
    for (DalModels.MediaItem item : cached.items) {
      byId.put(item.id, item);
    }
    for (DalModels.LibraryEntry entry : recentEntries) {
      if (entry.protectedItem) {
        continue;
      }
      DalModels.MediaItem item = byId.get(entry.id);
      // Adult and protected flags are checked both before and after applyProtection, so an item
      // that fails either check is excluded.
      if (item == null
          || item.protectedItem
          || item.adultFlag
          || item.locked
          || item.m3uAdult) {
        continue;
      }
      String catKey = DalAdultRules.categoryKey(item.providerId, "live", item.categoryId);
      if (preferences.hiddenCategories.contains(catKey)) {
        continue;
      }
      if (DalAdultRules.isAdultNameOrGroup(item.name, item.categoryName)) {
        continue;
      }
      DalAdultRules.applyProtection(item, preferences, parentalUnlocked);
      if (item.locked || item.protectedItem) {
        continue;
      }
      out.add(cloneItemWithProgress(item, entry));
      if (out.size() >= 40) {
        break;
      }
    }
    return out;
  }

  /**
   * Strips decoration from provider category names. For example, "★ Filmes | Ação ★" becomes
   * "Filmes - Ação". If nothing remains after stripping, the trimmed original is returned.
   */
  private static String normalizeCategoryTitle(String name) {
    if (name == null) {
      return "";
    }
    String value = name.replace('\u00a0', ' ').trim();
    value = value.replaceAll("^[\\|\\[\\(\\{•●▪»«★☆\\-_\\s]+", "");
    value = value.replaceAll("[\\|\\]\\)\\}•●▪»«★☆\\-_\\s]+$", "");
    value = value.replaceAll("\\s*\\|\\s*", " - ");
    value = value.replaceAll("\\s{2,}", " ").trim();
    return value.isEmpty() ? name.trim() : value;
  }

  /**
   * Any kind that is not live or movie counts as series, which covers episodes.
   */
  private void ensureBaseCatalogsLoadedForLibrary(Map<String, DalModels.LibraryEntry> library) {
    boolean needLive = false;
    boolean needMovie = false;
    boolean needSeries = false;
    for (DalModels.LibraryEntry entry : library.values()) {
      if ("live".equals(entry.kind)) {
        needLive = true;
      } else if ("movie".equals(entry.kind)) {
        needMovie = true;
      } else {
        needSeries = true;
      }
    }
    // Each catalog is loaded on its own; a failure leaves the others unaffected.
    if (needLive) {
      try {
        getOrFetchCatalog("live");
      } catch (Exception ignored) {
      }
    }
    if (needMovie) {
      try {
        getOrFetchCatalog("movie");
      } catch (Exception ignored) {
      }
    }
    if (needSeries) {
      try {
        getOrFetchCatalog("series");
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * Returns the cached category list itself, fetching the catalog first if needed.
   */
  public List<DalModels.CategoryItem> loadCategoriesRaw(String kind)
      throws DalModels.DalException {
    return getOrFetchCatalog(kind).categories;
  }

}

package shop.narutoonline.red.android;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.app.UiModeManager;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Rational;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import shop.narutoonline.red.android.cast.AndroidCastController;
import shop.narutoonline.red.android.data.DalAdultRules;
import shop.narutoonline.red.android.data.DalFavTeamPrefs;
import shop.narutoonline.red.android.data.DalHttp;
import shop.narutoonline.red.android.data.DalImageLoader;
import shop.narutoonline.red.android.data.DalModels;
import shop.narutoonline.red.android.data.DalRepository;
import shop.narutoonline.red.android.data.DalStorage;
import shop.narutoonline.red.android.player.DalRedNativePlayer;
import shop.narutoonline.red.android.player.PlayerOptions;
import shop.narutoonline.red.android.ui.CatalogView;
import shop.narutoonline.red.android.ui.DalIcons;
import shop.narutoonline.red.android.ui.DalTheme;
import shop.narutoonline.red.android.ui.DialogsUi;
import shop.narutoonline.red.android.ui.HomeView;
import shop.narutoonline.red.android.ui.LiveTvView;
import shop.narutoonline.red.android.ui.LoginView;
import shop.narutoonline.red.android.ui.NativeDnsBridge;
import shop.narutoonline.red.android.ui.PlayerHudView;

/**
 * Activity principal — orquestra login → home → catálogo/live → player nativo.
 */
public final class MainActivity extends Activity {

    /**
     * Set once in onCreate from isTelevisionDevice. When true, PiP is never offered, showScreen
     * leaves focus where it is, the nearby Wi-Fi permission request before casting is skipped and
     * the favourite-team banner sits closer to the top edge.
     */
    private boolean television;
    /**
     * Created first in onCreate and passed to the image loader and the repository. Its user agent
     * is the only header sent with media requests (see defaultMediaHeaders), and it is shut down
     * in onDestroy.
     */
    private DalHttp http;
    private DalImageLoader images;
    private DalRepository repo;
    private DialogsUi dialogs;
    /**
     * NativeDnsBridge.create may leave this null, so every use in this class checks for null
     * first; HomeView is also told at construction whether a bridge exists.
     */
    private NativeDnsBridge dnsBridge;
    /**
     * Remote playback controller. While it reports isActive, startSpecPlayback loads streams on
     * the remote device and the play, pause and seek handlers talk to it instead of the local
     * player.
     */
    private AndroidCastController cast;
    /**
     * The only player instance. Attach and detach calls move its surface between LiveTvView's
     * docked preview and PlayerHudView. It is released and set to null in onDestroy.
     */
    private DalRedNativePlayer player;

    /**
     * Parent of every screen. Views added later in buildRootViews are drawn above earlier ones, so
     * the alert banner, which is added last, overlays whichever screen is shown.
     */
    private FrameLayout root;
    private LoginView loginView;
    private HomeView homeView;
    private LiveTvView liveTvView;
    private CatalogView catalogView;
    private PlayerHudView playerHudView;
    /**
     * Holds "login", "home", "live", "catalog" or "player". Only showScreen assigns it, and many
     * callbacks test it to decide whether their result still belongs on screen.
     */
    private String screen = "login";
    /**
     * Screen that exitFullscreenPlayer falls back to: "live", "catalog", or any other value
     * meaning home. VOD and episode starts set it from the screen they were launched from, and
     * live fullscreen and catch-up set "live".
     */
    private String returnAfterPlayerScreen = "home";

    /**
     * Kind of the catalog last requested. loadCatalogPage drops any result whose kind no longer
     * equals this field, so it must be updated before a new load starts.
     */
    private String currentCatalogKind = "movie";
    /**
     * Live filter last requested. loadLiveCatalog ignores a result whose category, query or sort
     * differ from these three fields, so callers assign them before loading.
     */
    private String currentLiveCategory = "";
    private String currentLiveQuery = "";
    /** Ordenação da grade de TV ao vivo. */
    private String currentLiveSort = "default";
    /**
     * Items of the last live page applied to the grid; never null. Channel stepping, number
     * selection and the HUD channel drawer all read from it.
     */
    private List<DalModels.MediaItem> currentLiveList = Collections.emptyList();

    /**
     * Channel behind the current live or catch-up spec. It is null while a movie or episode plays
     * or when playback has stopped.
     */
    private DalModels.MediaItem activeLiveChannel;
    /** Último canal assistido antes do atual (recall "canal anterior"). */
    private DalModels.MediaItem previousLiveChannel;
    /** Fim do programa EPG mais próximo do canal ativo (0 = desconhecido). */
    private long activeLiveEpgEndMs;
    /**
     * Time of the last automatic EPG refresh. Once the tracked programme has ended, onState allows
     * at most one refresh every 15 seconds.
     */
    private long lastEpgRefreshAttemptMs;
    /**
     * Series context is set only by playSeriesEpisode. Live, catch-up and movie starts clear all
     * three fields, and auto-next, episode stepping and the subtitle search read them.
     */
    private DalModels.MediaItem activeSeriesItem;
    private DalModels.SeriesDetails activeSeriesDetails;
    private DalModels.EpisodeItem activeEpisode;
    /**
     * Spec currently loaded, or null. Async callbacks compare it by reference with the spec they
     * captured, so a retry for a stream the user already left does nothing.
     */
    private DalModels.PlaySpec activeSpec;
    /**
     * Last state from the player listener or from the snapshot in saveProgressNow. It is reset to
     * null when a new VOD or episode starts, so a stale position is never used as the next resume
     * point.
     */
    private DalRedNativePlayer.State latestPlayerState;

    /**
     * Incremented by every live catalog load. A result is applied only if the value it captured is
     * still current, so the newest request wins.
     */
    private int liveLoadSeq;
    /**
     * Incremented by every catalog load and checked the same way in loadCatalogPage.
     */
    private int catalogLoadSeq;
    /**
     * Incremented when playback is launched, stopped or replaced. The deferred starts posted by
     * playVodItem and playSeriesEpisode compare their captured token with it and give up if it
     * changed.
     */
    private int playbackLaunchSeq;
    /**
     * True while progressTimer is posted. State callbacks check it, so several timers never stack
     * up.
     */
    private boolean progressTimerScheduled;
    /**
     * Last value applied to FLAG_KEEP_SCREEN_ON. The window flag is touched only when the playing
     * state changes.
     */
    private boolean lastKeepScreenOn;
    /**
     * True between onResume and onPause. The retry, cast and reconnect paths check it, so nothing
     * starts playing while the Activity is in the background.
     */
    private boolean activityResumed;

    /** PiP do sistema (Activity) com {@link AaosPlaybackGuard} para bloquear em AAOS. */
    private boolean pipSupported;
    /**
     * Mirrors the system PiP state reported to onPictureInPictureModeChanged. While it is true,
     * video is forced to "contain" with no transform and the auto-next countdown is not shown.
     */
    private boolean inPipMode;
    /**
     * Reports through its listener whether playback must be blocked. It is refreshed on resume,
     * when the user leaves and before entering PiP, and closed in onDestroy.
     */
    private AaosPlaybackGuard aaosGuard;
    /** Veículo/modo carro: bloqueia reprodução, cast e PiP. */
    private boolean aaosBlocked;

    /**
     * The progress, sleep, login-poll, favourite-team and banner timers are all posted here on the
     * main thread. onDestroy clears every pending message with removeCallbacksAndMessages(null).
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Builds the collaborators in dependency order (http, images, repository, dialogs, guard, DNS
     * bridge, player, cast), then the views, and only then picks the first screen, so listeners
     * that fire early find their fields set. A cached session opens home at once and
     * bootstrapRemote then confirms or revokes it. The network monitor, panel signature check and
     * store update check start last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, which is called further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        television = isTelevisionDevice(this);
        // PiP needs a non-TV device, API 26 or newer and the system feature. The flag does not
        // change for the life of the Activity.
        pipSupported = !television
                && Build.VERSION.SDK_INT >= 26
                && getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
        if (Build.VERSION.SDK_INT >= 28) {
            Api28.enableShortEdgeCutout(this);
        }
        http = new DalHttp(this, television);
        images = new DalImageLoader(this, http);
        // The repository can invalidate the session or report a classification change at any time.
        // Both handlers return early once the Activity is finishing or destroyed.
        repo = new DalRepository(http, new DalStorage(this), new DalRepository.Listener() {
            @Override
            public void onSessionInvalidated(final String reason) {
                if (isFinishing() || isDestroyed()) return;
                stopPlaybackAndReturnToLogin(reason);
            }

            @Override
            public void onClassificationUpdated() {
                if (isFinishing() || isDestroyed()) return;
                // A classification change reloads the live grid only while it is on screen, as a
                // background refresh so a failure shows no toast.
                if ("live".equals(screen) && liveTvView != null) {
                    loadLiveCatalog(currentLiveCategory, currentLiveQuery, currentLiveSort, false, true);
                }
            }
        });
        dialogs = new DialogsUi(this, repo, images);
        // When the guard blocks playback, casting is blocked too and the local player is
        // suspended. Unblocking only updates the flag and the PiP parameters; nothing restarts on
        // its own.
        aaosGuard = new AaosPlaybackGuard(this, new AaosPlaybackGuard.Listener() {
            @Override
            public void onPlaybackBlocked(boolean blocked) {
                aaosBlocked = blocked;
                if (cast != null) cast.setPlaybackBlocked(blocked);
                if (blocked && player != null) player.suspend();
                updatePipParams();
            }
        });
        aaosGuard.start();
        // Read right after start so aaosBlocked is already correct before any stream can be
        // launched.
        aaosBlocked = aaosGuard.isPlaybackBlocked();
        dnsBridge = NativeDnsBridge.create(this, new NativeDnsBridge.Listener() {
            @Override
            public void onStateChanged(String state, int mode, String detail) {
                if (homeView != null) homeView.updateTurboState(state, mode);
            }
        });
        // Player listener. Each callback reads and updates the shared active* fields, so it relies
        // on those fields describing the stream the player is running.
        player = new DalRedNativePlayer(this, new DalRedNativePlayer.Listener() {
            @Override
            public void onState(DalRedNativePlayer.State state) {
                // Stored first so the methods called below, such as updateAutoNextCountdown and
                // updatePipParams, see this state.
                latestPlayerState = state;
                if (playerHudView != null) {
                    playerHudView.onPlayerState(state);
                }
                // On the live screen the preview is told it is paused only when a state exists and
                // is not playing. A null state passes an empty status.
                if ("live".equals(screen) && liveTvView != null && activeLiveChannel != null) {
                    liveTvView.bindActiveChannel(
                            activeLiveChannel,
                            repo.isFavorite(activeLiveChannel),
                            state != null && !state.playing,
                            state != null ? state.status : ""
                    );
                }
                boolean playing = state != null && state.playing;
                // The keep-screen-on flag follows the playing state, so the display may sleep
                // while video is paused, buffering or stopped.
                if (playing != lastKeepScreenOn) {
                    lastKeepScreenOn = playing;
                    if (playing) {
                        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else {
                        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
                // For VOD the first progress save happens 15 seconds after playback starts;
                // progressTimer then re-arms itself while playback continues.
                if (playing) {
                    if (activeSpec != null && !activeSpec.live) {
                        if (!progressTimerScheduled) {
                            progressTimerScheduled = true;
                            handler.postDelayed(progressTimer, 15000L);
                        }
                    } else if (activeSpec != null && activeSpec.live && activeLiveChannel != null) {
                        // Programa EPG atual terminou: renova a EPG, no máximo uma tentativa a cada 15s.
                        long nowEpg = System.currentTimeMillis();
                        // Example: the programme ends at 100000 ms, a state arrives at 103000 ms
                        // and the last attempt was at 80000 ms. The gap of 23000 ms is at least
                        // 15000, so the EPG is refreshed and the attempt time becomes 103000; a
                        // state at 110000 ms is skipped until 118000 ms. An end time of 0 turns
                        // the check off.
                        if (activeLiveEpgEndMs > 0L
                                && nowEpg >= activeLiveEpgEndMs
                                && nowEpg - lastEpgRefreshAttemptMs >= 15000L) {
                            lastEpgRefreshAttemptMs = nowEpg;
                            refreshActiveLiveEpg(activeLiveChannel);
                        }
                    }
                    // Evaluated on every playing state, so the countdown follows the position
                    // reported with each state.
                    updateAutoNextCountdown(state);
                } else if (progressTimerScheduled) {
                    handler.removeCallbacks(progressTimer);
                    progressTimerScheduled = false;
                }
                // Recomputed on every state, so system auto-enter into PiP is on only while the
                // player screen plays locally.
                updatePipParams();
            }

            @Override
            public void onTracks(List<DalRedNativePlayer.Track> tracks) {
            }

            // Retry ladder for the active spec. A first NETWORK or TIMEOUT error asks the
            // repository to resolve the URL's redirect and restarts with the new URL if one comes
            // back. If not, and also for FORMAT or ACCESS errors, the alternate URL is tried once.
            // Only after these steps are used up does the message reach the user.
            @Override
            public void onError(String code, String msg) {
                if (activeSpec != null) {
                    final DalModels.PlaySpec retrySpec = activeSpec;
                    // Resume point: 0 for live; otherwise the last reported position, or the
                    // spec's saved seconds when nothing was reported. For example, positionSec
                    // 95.4 gives 95400 ms.
                    final long retryMs = activeSpec.live
                            ? 0L
                            : (latestPlayerState != null && latestPlayerState.positionMs > 0L
                                    ? latestPlayerState.positionMs
                                    : Math.round(activeSpec.positionSec * 1000.0));
                    if (("NETWORK".equals(code) || "TIMEOUT".equals(code))
                            && !retrySpec.redirectRetried) {
                        // Set before the async call, so a second error during resolution does not
                        // start another one. The flag lives on the spec, giving each URL one
                        // redirect attempt; tryAlternateSpecFormat clears it for the alternate
                        // URL.
                        retrySpec.redirectRetried = true;
                        repo.resolveRedirectUrlAsync(retrySpec.url, new DalModels.Callback<String>() {
                            @Override
                            public void onResult(String resolved) {
                                // A result that arrives after onPause or destruction is dropped,
                                // and the stream stays stopped until the user retries.
                                if (!activityResumed || isFinishing() || isDestroyed()) return;
                                // Applied only if the same spec object is still active and the
                                // resolved URL differs. An unchanged or empty result falls through
                                // to the alternate URL.
                                if (activeSpec == retrySpec && resolved != null && !resolved.isEmpty()
                                        && !resolved.equals(retrySpec.url)) {
                                    retrySpec.url = resolved;
                                    startSpecPlayback(retrySpec, retryMs, "player".equals(screen));
                                    return;
                                }
                                if (tryAlternateSpecFormat(retrySpec, retryMs)) return;
                                deliverPlaybackError(msg);
                            }

                            @Override
                            public void onError(DalModels.DalException e) {
                                if (!activityResumed || isFinishing() || isDestroyed()) return;
                                if (tryAlternateSpecFormat(retrySpec, retryMs)) return;
                                deliverPlaybackError(msg);
                            }
                        });
                        return;
                    }
                    // Error codes outside these four go straight to the user.
                    if (("NETWORK".equals(code) || "TIMEOUT".equals(code)
                            || "FORMAT".equals(code) || "ACCESS".equals(code))
                            && tryAlternateSpecFormat(retrySpec, retryMs)) {
                        return;
                    }
                }
                deliverPlaybackError(msg);
            }

            // Switches a spec to its alternate URL at most once (formatSwitched), and only while
            // the spec is still active and the alternate is non-empty and different. The position
            // is kept, and the restart is fullscreen only if the player screen shows.
            private boolean tryAlternateSpecFormat(DalModels.PlaySpec spec, long startMs) {
                if (spec == null || activeSpec != spec || spec.formatSwitched) return false;
                if (spec.alternateUrl == null || spec.alternateUrl.isEmpty()
                        || spec.alternateUrl.equals(spec.url)) {
                    return false;
                }
                spec.formatSwitched = true;
                // Cleared so the alternate URL can get its own redirect attempt after a later
                // network error.
                spec.redirectRetried = false;
                spec.url = spec.alternateUrl;
                String lower = spec.url.toLowerCase(Locale.US);
                // The format is guessed from the URL text, with ".m3u8" checked first:
                // ".../index.m3u8" gives "hls", ".../1234.ts" gives "ts", and anything else gives
                // "direct".
                spec.format = lower.contains(".m3u8") ? "hls" : (lower.contains(".ts") ? "ts" : "direct");
                startSpecPlayback(spec, startMs, "player".equals(screen));
                return true;
            }

            // On the player screen the error goes to the HUD; on the live screen a non-empty
            // message becomes a toast. Any other screen shows nothing.
            private void deliverPlaybackError(String msg) {
                if ("player".equals(screen) && playerHudView != null) {
                    playerHudView.showPlayerError(msg);
                } else if ("live".equals(screen) && msg != null && !msg.isEmpty()) {
                    Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
                }
            }

            // Marks the finished VOD or episode as fully watched, then picks what follows. The
            // end-of-episode sleep timer closes playback; an enabled, not dismissed auto-next
            // plays the next episode; a disabled auto-next shows the next-episode card; otherwise
            // the player screen closes. Live and catch-up specs skip the save.
            @Override
            public void onEnded() {
                // Marca o item como assistido até o fim.
                if (repo != null && activeSpec != null && activeSpec.item != null && !activeSpec.live
                        && !"catchup".equals(activeSpec.kind)) {
                    // Position and duration are both stored as the full length; durationMs 2700000
                    // stores 2700.0 for both. Without a reported duration, the spec's duration is
                    // used, but never less than 1 second.
                    double finalDur = latestPlayerState != null && latestPlayerState.durationMs > 0 ? (latestPlayerState.durationMs / 1000.0) : Math.max(activeSpec.durationSec, 1.0);
                    repo.saveProgress(activeSpec.item, finalDur, finalDur);
                }
                // Sleep Timer ao fim do episódio
                if (sleepTimerMinutes == -1) {
                    setSleepTimerMinutes(0);
                    Toast.makeText(MainActivity.this, "Despertador encerrado ao fim do episódio.", Toast.LENGTH_LONG).show();
                    if ("player".equals(screen)) {
                        exitFullscreenPlayer(true);
                    } else {
                        stopPlaybackInternal();
                    }
                    return;
                }

                if (activeSpec != null && !activeSpec.live && activeSeriesDetails != null && activeEpisode != null) {
                    int currentIndex = indexOfEpisode(activeSeriesDetails, activeEpisode);
                    // Only an episode that is found in the list and is not the last one has a
                    // successor.
                    if (currentIndex >= 0 && currentIndex + 1 < activeSeriesDetails.episodes.size()) {
                        DalModels.EpisodeItem nextEpisode = activeSeriesDetails.episodes.get(currentIndex + 1);
                        // Without a repository, auto-next counts as enabled.
                        boolean autoNextEnabled = repo == null || repo.preferences().autoNextEpisode;
                        // An episode whose countdown the user cancelled is never advanced
                        // automatically.
                        boolean dismissed = activeEpisode.id.equals(autoNextDismissedEpisodeId);
                        if (autoNextEnabled && !dismissed) {
                            if (playerHudView != null) {
                                playerHudView.hideAutoNextCountdown();
                            }
                            playSeriesEpisode(activeSeriesItem, activeSeriesDetails, nextEpisode, false);
                            return;
                        }
                        // With auto-next off, the card for the next episode is shown with zero
                        // seconds and the player stays open; outside the player screen nothing is
                        // shown.
                        if (!dismissed && playerHudView != null && "player".equals(screen)) {
                            playerHudView.showAutoNextCountdown(nextEpisode.label(), 0, false);
                            return;
                        }
                    }
                }
                // Ending on any other screen, such as the live preview, leaves the current screen
                // as it is.
                if ("player".equals(screen)) {
                    exitFullscreenPlayer(true);
                }
            }
        });
        // Keeps the HUD's cast state and the local player in step with the remote session.
        cast = new AndroidCastController(this, new AndroidCastController.Listener() {
            @Override
            public void onTransferConfirmed(long positionMs, boolean remote) {
                // The local player is paused rather than stopped, so its state is still there when
                // the remote session ends.
                if (player != null) player.pause(true);
                if (playerHudView != null) {
                    JSONObject snapshot = cast.snapshotJSONObject();
                    // The device name falls back to "TV" when the snapshot or its device field is
                    // missing.
                    String deviceName = snapshot != null ? snapshot.optString("device", "TV") : "TV";
                    playerHudView.updateCastState(true, deviceName);
                    // Entra em tela cheia ao conectar cast se ainda não estava no player
                    if (!"player".equals(screen) && activeSpec != null) {
                        // Opens the player screen for the active stream without reattaching the
                        // player surface.
                        enterFullscreenFromCurrent(false);
                    }
                }
                updatePipParams();
            }

            @Override
            public void onRemoteState(String state, long positionMs, long durationMs) {
                if (playerHudView != null) {
                    JSONObject snapshot = cast.snapshotJSONObject();
                    String deviceName = snapshot != null ? snapshot.optString("device", "TV") : "TV";
                    playerHudView.updateCastState(cast.isActive(), deviceName);
                    playerHudView.updateRemoteCastProgress(state, positionMs, durationMs);
                }
            }

            @Override
            public void onEnded(long positionMs, boolean remote, boolean playAllowed) {
                // Read and clear first. When "play here" already restarted the stream locally, the
                // restart below is skipped so the stream does not start twice.
                boolean wasTransferring = castTransferringToLocal;
                castTransferringToLocal = false;
                if (isFinishing() || isDestroyed()) return;
                if (playerHudView != null) playerHudView.updateCastState(false, "");
                // A local resume needs a resumed Activity, playAllowed from the cast side, an
                // active VOD spec and no vehicle block. Live streams are not restarted here.
                if (!wasTransferring && activityResumed && playAllowed && activeSpec != null
                        && !activeSpec.live && !aaosBlocked) {
                    // The remote position wins; a value of 0 or less falls back to the spec's
                    // saved seconds.
                    long resumeMs = positionMs > 0 ? positionMs : Math.round(activeSpec.positionSec * 1000.0);
                    startSpecPlayback(activeSpec, resumeMs, "player".equals(screen));
                }
                updatePipParams();
            }

            @Override
            public void onError(String code, boolean retryable) {
                // A stop the remote did not confirm keeps the session, so "Reproduzir aqui" no longer holds it.
                if (code.endsWith("_STOP_UNCONFIRMED")) castTransferringToLocal = false;
                // Codes that friendlyCastError does not know map to a generic message.
                Toast.makeText(MainActivity.this, friendlyCastError(code), Toast.LENGTH_SHORT).show();
            }
        });
        // The cast controller did not exist when the guard first reported, so the initial block is
        // applied here.
        if (aaosBlocked) cast.setPlaybackBlocked(true);
        buildRootViews();
        setContentView(root);
        if (Build.VERSION.SDK_INT >= 33) {
            // On API 33 and newer, back gestures reach handleBack through an
            // OnBackInvokedCallback; onBackPressed handles them on older versions.
            api33BackCallback = Api33.registerBack(this, new Runnable() {
                @Override public void run() { handleBack(); }
            });
        }
        Intent launchIntent = getIntent();
        // A launch carrying the dal_open_fav_team extra sets a flag that showHomeScreen consumes
        // to open the sports modal once home is visible.
        if (launchIntent != null && launchIntent.getBooleanExtra("dal_open_fav_team", false)) {
            pendingOpenFavTeamFromIntent = true;
        }
        DalModels.SessionInfo cached = repo.storage().cachedSession();
        // A cached session counts only if it has a source and a non-empty token.
        if (cached != null && cached.source != null && !cached.token.isEmpty()) {
            showHomeScreen(cached);
        } else {
            showScreen("login");
        }
        // The session is always checked remotely, whichever screen was chosen first.
        bootstrapRemote();
        if (Build.VERSION.SDK_INT >= 24) {
            networkMonitor = Api24Net.register(this, new Api24Net.Listener() {
                // Only a loss followed by a new network triggers a reconnect. The default-network
                // callback also reports the current network right after registration, and the flag
                // keeps that first report from doing anything.
                @Override public void onLost() { networkWasLost = true; }
                @Override public void onAvailable() {
                    if (!networkWasLost) return;
                    networkWasLost = false;
                    // The work is posted to the main handler because it touches views and playback
                    // fields.
                    handler.post(new Runnable() {
                        @Override public void run() {
                            // Failed images are cleared on every reconnect, even in the
                            // background, so they can load again.
                            if (images != null) images.clearFailed();
                            if (!activityResumed || isFinishing() || isDestroyed()) return;
                            if (activeSpec == null || player == null || aaosBlocked) return;
                            if (cast != null && cast.isActive()) return;
                            // Restarts only a stream whose state is "error" and whose failure code
                            // is NETWORK or TIMEOUT. Paused, casting, blocked or healthy sessions
                            // are left alone.
                            if (latestPlayerState == null || !"error".equals(latestPlayerState.status)) return;
                            String code = player.failureCode();
                            if (!"NETWORK".equals(code) && !"TIMEOUT".equals(code)) return;
                            long resumeMs = activeSpec.live
                                    ? 0L
                                    : (latestPlayerState != null && latestPlayerState.positionMs > 0L
                                            ? latestPlayerState.positionMs
                                            : Math.round(activeSpec.positionSec * 1000.0));
                            if (playerHudView != null) playerHudView.clearError();
                            Toast.makeText(MainActivity.this, "Conexão restabelecida. Reconectando...", Toast.LENGTH_SHORT).show();
                            startSpecPlayback(activeSpec, resumeMs, "player".equals(screen));
                        }
                    });
                }
            });
        }
        // The signature guard can call onPanelSignatureLocked, which suspends the player and
        // blocks casting.
        DalPanelSignatureGuard.enforceAsync(this, http, true, new Runnable() {
            @Override public void run() { onPanelSignatureLocked(); }
        });
        StoreUpdateHelper.checkForUpdateAsync(this, http, false);
    }

    /**
     * Creates the five screen views with listeners that delegate to this Activity's methods, adds
     * them to the root, then builds the favourite-team alert banner. It must run before
     * showScreen, which uses each view without null checks.
     */
    private void buildRootViews() {
        root = new FrameLayout(this);
        GradientDrawable bg = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF1A0710, 0xFF080C18, 0xFF0A1020});
        root.setBackground(bg);

        loginView = new LoginView(this, images, new LoginView.Listener() {
            @Override public void onSubmit(String user, String pass) {
                performLogin(user, pass, false);
            }

            @Override public void onSubmitCode(String code, String user, String pass) {
                // performAltLogin takes mode, code, url, m3u, user, password and mdns in that
                // order. Each login mode fills only its own slots and passes empty strings for the
                // rest.
                performAltLogin("code", code, "", "", user, pass, "");
            }

            @Override public void onSubmitM3u(String mdns, String m3u) {
                performAltLogin("m3u", "", "", m3u, "", "", mdns);
            }

            @Override public void onSubmitXtream(String url, String user, String pass, String mdns) {
                performAltLogin("xc", "", url, "", user, pass, mdns);
            }

            @Override public void onDemoLogin() {
                performDemoLogin();
            }

            @Override public void onOpenSettings() {
                dialogs.showSettingsDialog(0, settingsListener());
            }

            @Override public void onOpenLegal(String kind) {
                dialogs.showLegalDialog(kind);
            }

            @Override public void onRefreshActivation() {
                // Reloads the device QR and license status before bootstrapRemote checks the
                // session again.
                refreshLoginDeviceActivation();
                bootstrapRemote();
            }

            @Override public void onOpenSavedAccesses() {
                dialogs.showSettingsDialog(5, settingsListener());
            }
        });
        refreshLoginDeviceActivation();

        // The boolean tells HomeView whether a DNS bridge exists; the turbo callbacks below also
        // do nothing without one.
        homeView = new HomeView(this, images, dnsBridge != null, new HomeView.Listener() {
            @Override public void onOpenCatalog(String kind) {
                if ("live".equals(kind)) {
                    openLiveTv("", "");
                } else {
                    openCatalog(kind, "", "");
                }
            }

            @Override public void onOpenHistory() {
                openCatalog("history", "", "");
            }

            @Override public void onOpenAccount() {
                dialogs.showSettingsDialog(5, settingsListener());
            }

            @Override public void onRefreshCatalog() {
                refreshCatalogFromServer();
            }

            @Override public void onLockParental() {
                // Relocking forgets the previous live channel and hides recall, then rebinds home
                // so the lock button and the continue row reflect the locked state.
                repo.storage().lockParental();
                previousLiveChannel = null;
                if (playerHudView != null) playerHudView.setHasPreviousChannel(false);
                DalModels.Preferences prefs = repo.preferences();
                if (homeView != null) {
                    homeView.bindSession(repo.session(), shouldShowHomeLockButton(), prefs.tmdb, prefs.tmdbBackdrop);
                }
                loadHomeContinue();
                Toast.makeText(MainActivity.this, "Conteúdo adulto bloqueado novamente.", Toast.LENGTH_SHORT).show();
            }

            @Override public void onOpenSports() { openSportsModal(false); }

            @Override public void onOpenFavoriteTeam() { openSportsModal(true); }

            @Override
            public void onOpenSettings() {
                dialogs.showSettingsDialog(0, settingsListener());
            }

            @Override public void onSearchHero(DalModels.HeroSlide slide) {
                // Slides of kind "series" or "tv", in any letter case, search the series catalog,
                // and every other kind searches movies. An empty searchTitle falls back to the
                // title.
                String kind = "series".equalsIgnoreCase(slide.kind) || "tv".equalsIgnoreCase(slide.kind)
                        ? "series" : "movie";
                String q = slide.searchTitle.isEmpty() ? slide.title : slide.searchTitle;
                openCatalog(kind, "", q);
            }

            @Override public void onDescribeHero(final DalModels.HeroSlide slide) {
                // The runnable handed to the dialog repeats the same kind and query mapping as
                // onSearchHero.
                dialogs.showHeroDescriptionDialog(slide, new Runnable() {
                    @Override public void run() {
                        String kind = "series".equalsIgnoreCase(slide.kind) || "tv".equalsIgnoreCase(slide.kind)
                                ? "series" : "movie";
                        String q = slide.searchTitle.isEmpty() ? slide.title : slide.searchTitle;
                        openCatalog(kind, "", q);
                    }
                });
            }

            @Override public void onTurboV1() {
                if (dnsBridge != null) dnsBridge.activate(1);
            }

            @Override public void onTurboV2() {
                if (dnsBridge != null) dnsBridge.activate(2);
            }

            @Override public void onTurboOff() {
                if (dnsBridge != null) dnsBridge.off();
            }

            @Override public void onTurboInfo() {
                if (dnsBridge != null) dnsBridge.showInfo();
            }

            @Override public void onOpenContinueItem(DalModels.MediaItem item) {
                handleCatalogItemClick(item);
            }
        });

        liveTvView = new LiveTvView(this, images, new LiveTvView.Listener() {
            @Override public void onBackHome() {
                stopPlaybackAndReturnHome();
            }

            @Override public void onFilterChanged(String cat, String query, String sortMode) {
                // The filter fields are set before loading, because loadLiveCatalog discards any
                // result whose filter differs from them.
                currentLiveCategory = cat;
                currentLiveQuery = query;
                currentLiveSort = sortMode;
                loadLiveCatalog(cat, query, sortMode, false);
            }

            @Override public void onLockedCategoryClicked(final String categoryId) {
                // After a correct PIN, the category becomes current, the view is told it is
                // unlocked and the grid reloads with the existing query and sort.
                requestPinThen(new Runnable() {
                    @Override public void run() {
                        currentLiveCategory = categoryId != null ? categoryId : "";
                        if (liveTvView != null) liveTvView.onCategoryUnlocked(currentLiveCategory);
                        loadLiveCatalog(currentLiveCategory, currentLiveQuery, currentLiveSort, false);
                    }
                });
            }

            @Override public void onChannelClicked(DalModels.MediaItem item) {
                handleLiveChannelClicked(item);
            }

            @Override public void onExpandFullscreen() {
                if (activeLiveChannel != null && activeSpec != null && activeSpec.live) {
                    enterFullscreenFromCurrent(true);
                }
            }

            @Override public void onTogglePreviewPause() {
                togglePlayPause();
            }

            @Override public void onTogglePreviewFavorite() {
                if (activeLiveChannel == null) return;
                // A locked channel first asks for the PIN, clears its locked flag and calls this
                // method again, which then takes the unlocked path.
                if (activeLiveChannel.locked) {
                    final DalModels.MediaItem ch = activeLiveChannel;
                    requestPinThen(new Runnable() {
                        @Override public void run() {
                            ch.locked = false;
                            refreshCurrentScreenAfterParentalChange();
                            if (liveTvView != null) liveTvView.refreshChannelItem(ch.id);
                            onTogglePreviewFavorite();
                        }
                    });
                    return;
                }
                // toggleFavorite returns the new favourite state, which is passed straight to the
                // preview binding.
                boolean fav = repo.toggleFavorite(activeLiveChannel);
                liveTvView.bindActiveChannel(activeLiveChannel, fav,
                        latestPlayerState != null && !latestPlayerState.playing,
                        latestPlayerState != null ? latestPlayerState.status : "");
                liveTvView.refreshChannelItem(activeLiveChannel.id);
            }

            @Override public void onOpenFullGuide(DalModels.MediaItem channel) {
                if (channel != null) {
                    dialogs.showGuideDialog(channel, guideListener());
                }
            }

            @Override public void onOpenPlayerSettings() {
                dialogs.showPlayerAudioSpeedSettings(player, activeSpec, playerSettingsListener());
            }

            @Override public void onOpenSports() {
                openSportsModal(false);
            }

            @Override public void onRetry() {
                // A retry forces a refresh instead of reusing the cached page.
                loadLiveCatalog(currentLiveCategory, currentLiveQuery, currentLiveSort, true);
            }

            @Override public void onSelectChannelByNumber(int number) {
                selectChannelByNumber(number, false);
            }

            @Override public boolean isFavorite(DalModels.MediaItem channel) {
                return repo.isFavorite(channel);
            }

            @Override public String activePlayingChannelId() {
                return activeLiveChannel != null ? activeLiveChannel.id : "";
            }
        });

        catalogView = new CatalogView(this, images, new CatalogView.Listener() {
            @Override public void onBackHome() {
                showHomeScreen(repo.session());
            }

            @Override public void onFilterChanged(String kind, String category, String query, String sort) {
                // The kind is stored before loading, so the kind check in loadCatalogPage keeps
                // this result.
                currentCatalogKind = kind;
                loadCatalogPage(kind, category, query, sort, false);
            }

            @Override public void onLockedCategoryClicked(final String kind, final String categoryId) {
                requestPinThen(new Runnable() {
                    @Override public void run() {
                        currentCatalogKind = kind;
                        String cat = categoryId != null ? categoryId : "";
                        String query = "";
                        String sort = "default";
                        if (catalogView != null) {
                            catalogView.onCategoryUnlocked(cat);
                            // The query and sort are read back from the view after unlocking.
                            // Without a view they default to "" and "default".
                            query = catalogView.currentQuery();
                            sort = catalogView.currentSortMode();
                        }
                        loadCatalogPage(kind, cat, query, sort, false);
                    }
                });
            }

            @Override public void onSwitchLibraryKind(String kind) {
                openCatalog(kind, "", "");
            }

            @Override public void onCrossSearch(String kind, String query) {
                openCatalog(kind, "", query);
            }

            @Override public void onItemClicked(DalModels.MediaItem item) {
                handleCatalogItemClick(item);
            }

            @Override public void onRetry() {
                if (catalogView != null) catalogView.setLoading("Carregando catálogo...");
                String cat = catalogView != null ? catalogView.currentSelectedCategoryId() : "";
                String query = catalogView != null ? catalogView.currentQuery() : "";
                String sort = catalogView != null ? catalogView.currentSortMode() : "default";
                // A retry reloads with the view's current filter and forces a refresh.
                loadCatalogPage(currentCatalogKind, cat, query, sort, true);
            }

            @Override public boolean isFavorite(DalModels.MediaItem item) {
                return repo.isFavorite(item);
            }
        });

        playerHudView = new PlayerHudView(this, new PlayerHudView.Listener() {
            @Override public void onBack() {
                // Back from the HUD stops a VOD or episode (stopIfVod true). For live it passes
                // false, so exitFullscreenPlayer can return to the docked preview.
                exitFullscreenPlayer(activeSpec == null || !activeSpec.live);
            }

            @Override public void onReturnToPreview() {
                exitFullscreenPlayer(false);
            }

            @Override public void onCastClicked() { launchCastChooser(); }

            @Override public void onCastPlayHere() {
                // Brings a cast session back to this device. The remote position is read before
                // stopping. The transferring flag is set so the cast onEnded callback does not
                // restart the stream a second time. Live restarts at 0.
                if (cast == null) return;
                long resumeMs = 0L;
                JSONObject snapshot = cast.snapshotJSONObject();
                if (snapshot != null) {
                    resumeMs = Math.max(0L, snapshot.optLong("position", 0L));
                }
                castTransferringToLocal = true;
                cast.stop();
                playerHudView.updateCastState(false, "");
                if (activeSpec != null && !aaosBlocked && activityResumed) {
                    startSpecPlayback(activeSpec, activeSpec.live ? 0L : resumeMs, "player".equals(screen));
                }
            }

            @Override public void onCastDisconnect() {
                if (cast != null) cast.disconnect();
                playerHudView.updateCastState(false, "");
            }

            @Override public void onTogglePlayPause() {
                togglePlayPause();
            }

            @Override public void onSeekBy(long deltaMs) {
                // Seeks are ignored for live specs. While casting, the offset is applied to the
                // remote snapshot position: a snapshot of 60000 ms and a delta of -10000 gives
                // 50000, and any result below 0 becomes 0.
                if (activeSpec != null && activeSpec.live) return;
                if (cast != null && cast.isActive()) {
                    JSONObject snapshot = cast.snapshotJSONObject();
                    long base = snapshot != null ? Math.max(0L, snapshot.optLong("position", 0L)) : 0L;
                    cast.seek(Math.max(0L, base + deltaMs));
                } else if (player != null && latestPlayerState != null) {
                    // A local relative seek uses the last reported position; without a state it is
                    // dropped.
                    player.seek(Math.max(0L, latestPlayerState.positionMs + deltaMs));
                }
            }

            @Override public void onSeekTo(long positionMs) {
                if (activeSpec != null && activeSpec.live) return;
                if (cast != null && cast.isActive()) {
                    cast.seek(positionMs);
                } else if (player != null) {
                    player.seek(Math.max(0L, positionMs));
                }
            }

            @Override public void onPrevChannel() { stepLiveChannel(-1); }

            @Override public void onNextChannel() { stepLiveChannel(1); }

            @Override public void onZapChannel(int step) { stepLiveChannel(step); }

            @Override public void onZapToChannelNumber(int number) { selectChannelByNumber(number, true); }

            @Override public void onLastChannelRecall() {
                if (previousLiveChannel == null) return;
                // Recall does nothing when the remembered channel is marked locked, protected or
                // adult. On the player screen it plays fullscreen, and on the live screen it plays
                // in the preview.
                if (previousLiveChannel.locked || previousLiveChannel.protectedItem
                        || previousLiveChannel.adultFlag || previousLiveChannel.m3uAdult) return;
                if ("player".equals(screen)) {
                    playLiveChannelFullscreen(previousLiveChannel);
                } else if ("live".equals(screen)) {
                    handleLiveChannelClicked(previousLiveChannel);
                }
            }

            @Override public void onPrevEpisode() { stepEpisode(-1); }

            @Override public void onNextEpisode() { stepEpisode(1); }

            @Override public void onAutoNextPlayNow() {
                // "Play now" hides the card and steps one episode forward, which saves progress
                // first.
                if (playerHudView != null) playerHudView.hideAutoNextCountdown();
                stepEpisode(1);
            }

            @Override public void onAutoNextCancel() {
                if (activeEpisode != null) {
                    // The dismissed id stops both the countdown and the automatic jump in onEnded
                    // for this episode. startSpecPlayback clears it whenever a stream starts.
                    autoNextDismissedEpisodeId = activeEpisode.id;
                }
                if (playerHudView != null) playerHudView.hideAutoNextCountdown();
                // Fecha o player se o episódio já terminou
                if ("player".equals(screen) && latestPlayerState != null && "ended".equals(latestPlayerState.status)) {
                    exitFullscreenPlayer(true);
                }
            }

            @Override public void onSelectChannel(DalModels.MediaItem channel) {
                playLiveChannelFullscreen(channel);
            }

            @Override public void onToggleFavorite() {
                if (activeSpec != null && activeSpec.item != null) {
                    repo.toggleFavorite(activeSpec.item);
                    playerHudView.updateControlStates();
                }
            }

            @Override public void onOpenGuide() {
                if (activeSpec != null && activeSpec.item != null && activeSpec.live) {
                    dialogs.showGuideDialog(activeSpec.item, guideListener());
                }
            }

            @Override public void onOpenSports() {
                openSportsModal(false);
            }

            @Override public void onToggleFootballMode() {
                DalModels.Preferences prefs = repo.preferences();
                // Turning football mode on needs confirmation in a dialog, while turning it off
                // applies at once. Both paths save the preference and restart an active live
                // stream at 0, so the new setting reaches the player.
                if (!prefs.footballMode) {
                    dialogs.showFootballModeDialog(new Runnable() {
                        @Override public void run() {
                            DalModels.Preferences p = repo.preferences();
                            p.footballMode = true;
                            repo.storage().savePreferences(p);
                            playerHudView.updateControlStates();
                            Toast.makeText(MainActivity.this, "Modo Futebol ativado (menor atraso ao vivo).", Toast.LENGTH_LONG).show();
                            if (activeSpec != null && activeSpec.live) {
                                startSpecPlayback(activeSpec, 0L, true);
                            }
                        }
                    });
                } else {
                    prefs.footballMode = false;
                    repo.storage().savePreferences(prefs);
                    playerHudView.updateControlStates();
                    Toast.makeText(MainActivity.this, "Modo Futebol desativado. Estabilidade padrão restaurada.", Toast.LENGTH_SHORT).show();
                    if (activeSpec != null && activeSpec.live) {
                        startSpecPlayback(activeSpec, 0L, true);
                    }
                }
            }

            @Override public void onOpenSubtitles() {
                if (activeSpec == null || activeSpec.live) return;
                // Season and episode come from the episode's text fields, and missing or
                // non-numeric values become 0. The title prefers the series name over the spec
                // name.
                int season = activeEpisode != null ? parseSafeInt(activeEpisode.season, 0) : 0;
                int episode = activeEpisode != null ? parseSafeInt(activeEpisode.episode, 0) : 0;
                String title = activeSeriesItem != null ? activeSeriesItem.displayName() : activeSpec.name;
                dialogs.showSubtitlesDialog(title, season, episode, new DialogsUi.SubtitlesListener() {
                    @Override public void onApplyCues(List<DalModels.CueItem> cues, DalModels.SubtitleStylePref style) {
                        // When external cues arrive, the embedded text track is switched off. A
                        // failure there is ignored, and the cues are still shown.
                        if (cues != null && !cues.isEmpty() && player != null) {
                            try { player.selectTrack(DalRedNativePlayer.TEXT, "off"); } catch (RuntimeException ignored) { }
                        }
                        playerHudView.setExternalSubtitles(cues, style);
                        applyNativeSubtitleStyle(style);
                    }

                    @Override public void onDisableExternal() {
                        // Disabling external subtitles clears the cues only; the native subtitle
                        // style stays as it was.
                        playerHudView.setExternalSubtitles(java.util.Collections.<DalModels.CueItem>emptyList(), null);
                    }

                    @Override public void onStyleChanged(DalModels.SubtitleStylePref style) {
                        playerHudView.updateSubtitleStyle(style);
                        applyNativeSubtitleStyle(style);
                    }
                });
            }

            @Override
            public void onVideoResizeChanged(String aspect, float scaleX, float scaleY, int offsetYDp) {
                DalModels.Preferences prefs = repo.preferences();
                // The aspect is normalized and saved with the preferences, the scale and offset
                // are saved separately, and both are applied to the player at once.
                prefs.aspect = DalStorage.normalizeAspect(aspect);
                repo.storage().savePreferences(prefs);
                repo.storage().saveVideoTransform(scaleX, scaleY, offsetYDp);
                if (player != null) {
                    player.setAspect(prefs.aspect);
                    player.setVideoTransform(scaleX, scaleY, offsetYDp);
                }
            }

            @Override
            public void onPlayerBrightnessChanged(int value) {
                DalModels.Preferences prefs = repo.preferences();
                // The value is clamped by DalStorage before it is saved and shown.
                prefs.playerBrightness = DalStorage.clampBrightness(value);
                repo.storage().savePreferences(prefs);
                if (playerHudView != null) playerHudView.setPlayerBrightness(prefs.playerBrightness);
            }

            @Override
            public void onEnterPip() {
                enterPip();
            }

            @Override
            public void onOpenPlayerAudioSpeedSettings() {
                dialogs.showPlayerAudioSpeedSettings(player, activeSpec, playerSettingsListener());
            }

            @Override public void onRetryStream() {
                // Clears the error and restarts with the same resume rule that onError uses: 0 for
                // live, otherwise the last position or the saved seconds.
                if (activeSpec == null) return;
                playerHudView.clearError();
                long resumeMs = activeSpec.live
                        ? 0L
                        : (latestPlayerState != null && latestPlayerState.positionMs > 0L
                                ? latestPlayerState.positionMs
                                : Math.round(activeSpec.positionSec * 1000.0));
                startSpecPlayback(activeSpec, resumeMs, "player".equals(screen));
            }

            @Override public void onSwitchStreamFormat() {
                DalModels.Preferences prefs = repo.preferences();
                // The active spec's format wins over the saved preference when it is set. "ts"
                // becomes "hls", while "hls", "direct" or an empty value all become "ts". The
                // reload only acts on a live spec.
                String curFormat = activeSpec != null && activeSpec.format != null && !activeSpec.format.isEmpty()
                        ? activeSpec.format : prefs.format;
                prefs.format = "ts".equalsIgnoreCase(curFormat) ? "hls" : "ts";
                repo.storage().savePreferences(prefs);
                reloadActiveLiveChannel();
            }

            @Override public boolean isFavorite(DalModels.MediaItem item) {
                return repo.isFavorite(item);
            }

            @Override
            public boolean isFootballMode() {
                return repo.preferences().footballMode;
            }

            @Override
            public boolean supportsPip() {
                return pipSupported;
            }
        });

        FrameLayout.LayoutParams fill = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Every screen fills the root, and showScreen later leaves only the matching one visible.
        root.addView(loginView, fill);
        root.addView(homeView, fill);
        root.addView(liveTvView, fill);
        root.addView(catalogView, fill);
        root.addView(playerHudView, fill);

        // Banner de alerta do time favorito — overlay condicional no topo, fora de qualquer screen.
        // Fica invisível por padrão; showFavAlertBanner() o exibe quando um jogo está perto.
        favAlertBanner = new LinearLayout(this);
        favAlertBanner.setOrientation(LinearLayout.HORIZONTAL);
        favAlertBanner.setGravity(Gravity.CENTER_VERTICAL);
        // The banner takes neither focus nor clicks, so D-pad navigation and touches go to the
        // screen beneath it.
        favAlertBanner.setFocusable(false);
        favAlertBanner.setFocusableInTouchMode(false);
        favAlertBanner.setClickable(false);
        favAlertBanner.setBackground(DalTheme.cardBackground(
                this, 0xF29F1239, 0xF20F172A, 0xFFFF7C94, 14.0f));
        favAlertBanner.setPadding(
                DalTheme.dp(this, 14.0f), DalTheme.dp(this, 10.0f),
                DalTheme.dp(this, 14.0f), DalTheme.dp(this, 10.0f)
        );
        // Hidden until showFavAlertBanner reveals it; hideFavAlertBannerTask hides it again.
        favAlertBanner.setVisibility(View.GONE);

        ImageView bannerIcon = new ImageView(this);
        int bannerIconSize = DalTheme.dp(this, 20.0f);
        bannerIcon.setImageDrawable(DalIcons.icon(DalIcons.Kind.FOOTBALL, bannerIconSize, 0xFFFFFFFF));
        LinearLayout.LayoutParams bannerIconLp = new LinearLayout.LayoutParams(bannerIconSize, bannerIconSize);
        bannerIconLp.rightMargin = DalTheme.dp(this, 10.0f);
        favAlertBanner.addView(bannerIcon, bannerIconLp);

        LinearLayout bannerTextWrap = new LinearLayout(this);
        bannerTextWrap.setOrientation(LinearLayout.VERTICAL);
        favAlertTitleTv = DalTheme.label(this, "", 13.5f, 0xFFFFFFFF, true);
        favAlertTitleTv.setSingleLine(true);
        favAlertTitleTv.setEllipsize(TextUtils.TruncateAt.END);
        bannerTextWrap.addView(favAlertTitleTv);
        favAlertSubTv = DalTheme.label(this, "", 11.5f, 0xFFE2E8F0, false);
        favAlertSubTv.setSingleLine(true);
        favAlertSubTv.setEllipsize(TextUtils.TruncateAt.END);
        bannerTextWrap.addView(favAlertSubTv);
        favAlertBanner.addView(bannerTextWrap, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout.LayoutParams bannerLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL
        );
        // The top margin is 18 dp on TV and 34 dp elsewhere.
        bannerLp.topMargin = DalTheme.dp(this, television ? 18 : 34);
        bannerLp.leftMargin = DalTheme.dp(this, 16.0f);
        bannerLp.rightMargin = DalTheme.dp(this, 16.0f);
        root.addView(favAlertBanner, bannerLp);
    }

    /**
     * Makes the view matching the target visible and hides the others, tells home whether it is
     * shown, and turns the system bars immersive only for the player. On the login screen it
     * refreshes activation data and starts the 5-second login poll; every other screen cancels the
     * poll.
     */
    private void showScreen(String target) {
        screen = target;
        // On touch devices the focused view is cleared, so focus does not carry over into the next
        // screen; on TV focus is left as is.
        if (!television) {
            View focused = getCurrentFocus();
            if (focused != null) focused.clearFocus();
        }
        loginView.setVisibility("login".equals(target) ? View.VISIBLE : View.GONE);
        homeView.setVisibility("home".equals(target) ? View.VISIBLE : View.GONE);
        liveTvView.setVisibility("live".equals(target) ? View.VISIBLE : View.GONE);
        catalogView.setVisibility("catalog".equals(target) ? View.VISIBLE : View.GONE);
        playerHudView.setVisibility("player".equals(target) ? View.VISIBLE : View.GONE);
        homeView.setScreenVisible("home".equals(target));
        applyImmersiveSystemUi("player".equals(target));
        if ("login".equals(target)) {
            refreshLoginDeviceActivation();
            scheduleLoginPoll();
            if (loginView != null) {
                // The saved-access count shown on the login form is 0 when no repository exists.
                loginView.setSavedAccessCount(repo == null
                        ? 0
                        : repo.storage().loadSavedAccesses(null).size());
                // Focus is requested from a runnable posted to the view, and only if the login
                // screen is still showing when it runs.
                loginView.post(new Runnable() {
                    @Override
                    public void run() {
                        if ("login".equals(screen) && loginView != null) {
                            loginView.requestInitialFocus();
                        }
                    }
                });
            }
        } else {
            cancelLoginPoll();
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining window focus, for example after a dialog closes, applies the bar mode again
        // for the current screen.
        if (hasFocus) {
            applyImmersiveSystemUi("player".equals(screen));
        }
    }

    private void applyImmersiveSystemUi(boolean immersive) {
        // API 30 and newer use the WindowInsetsController path. Older versions use the visibility
        // flags, where IMMERSIVE_STICKY lets a swipe reveal the bars for a while.
        if (Build.VERSION.SDK_INT >= 30) {
            Api30.applyImmersive(this, immersive);
            return;
        }
        int flags = immersive
                ? (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
                : View.SYSTEM_UI_FLAG_VISIBLE;
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    private void bootstrapRemote() {
        // Updates demo availability either way. An invalid session logs out unless the login
        // screen already shows. A valid one moves login to home, or refreshes home, and reloads
        // the hero. Errors act only for blocked devices and expired licenses; any other failure
        // keeps the current screen.
        repo.bootstrapAndVerify(new DalModels.Callback<DalModels.SessionInfo>() {
            @Override public void onResult(DalModels.SessionInfo session) {
                if (isFinishing() || isDestroyed()) return;
                if (loginView != null) loginView.setDemoAvailable(repo.isDemoAvailable());
                if (session == null || session.source == null || session.token.isEmpty()) {
                    if (!"login".equals(screen)) {
                        stopPlaybackAndReturnToLogin("Sessão expirada. Entre novamente.");
                    }
                    return;
                }
                if (loginView != null) loginView.setActivationState(false, false, "");
                if ("login".equals(screen)) {
                    showHomeScreen(session);
                } else if ("home".equals(screen)) {
                    DalModels.Preferences prefs = repo.preferences();
                    homeView.bindSession(session, shouldShowHomeLockButton(), prefs.tmdb, prefs.tmdbBackdrop);
                    loadHomeContinue();
                }
                loadHeroIfEnabled();
            }

            @Override public void onError(DalModels.DalException error) {
                if (isFinishing() || isDestroyed()) return;
                if (loginView != null) loginView.setDemoAvailable(repo.isDemoAvailable());
                if (isDeviceBlockedError(error)) {
                    enforceLicenseLockout(error.getMessage(), true);
                } else if (isLicenseExpiredError(error)) {
                    enforceLicenseLockout(error.getMessage(), false);
                }
            }
        });
    }

    private static boolean isLicenseExpiredError(DalModels.DalException error) {
        // Expired means HTTP 402 or the LICENSE_EXPIRED code.
        return error != null && (error.httpStatus == 402 || "LICENSE_EXPIRED".equals(error.code));
    }

    private static boolean isDeviceBlockedError(DalModels.DalException error) {
        // Blocked means the DEVICE_BLOCKED code, or a 403 whose message, lower-cased in the US
        // locale, contains "bloqueado".
        return error != null && ("DEVICE_BLOCKED".equals(error.code)
                || (error.httpStatus == 403
                && error.getMessage() != null
                && error.getMessage().toLowerCase(java.util.Locale.US).contains("bloqueado")));
    }

    /**
     * Stops playback, clears the local session and shows login with the activation panel. blocked
     * tells the view whether the device is blocked or the license expired.
     */
    private void enforceLicenseLockout(String message, boolean blocked) {
        stopPlaybackInternal();
        repo.clearLocalSession();
        showScreen("login");
        if (loginView != null) {
            loginView.setBusy(false);
            loginView.setActivationState(true, blocked, message);
        }
    }

    private void refreshLoginDeviceActivation() {
        if (loginView == null || repo == null) return;
        DalModels.InstallIdentity id = repo.storage().identity();
        loginView.setDeviceMeta(id.mac, id.deviceKey, "");
        final String qrUrl = repo.buildPrefilledQrUrl();
        // The QR image is downloaded off the main thread and decoded with BitmapFactory. The
        // bitmap, or null when decoding fails or any exception is thrown, is posted back to the
        // main thread.
        repo.http().runAsync(new Runnable() {
            @Override public void run() {
                try {
                    byte[] buf = repo.http().getBytes(qrUrl, 10000, 512 * 1024);
                    final Bitmap bmp = buf != null ? BitmapFactory.decodeByteArray(buf, 0, buf.length) : null;
                    repo.http().postOnMain(new Runnable() {
                        @Override public void run() {
                            if (loginView != null) loginView.setDeviceQr(bmp);
                        }
                    });
                } catch (Exception ignored) {
                    repo.http().postOnMain(new Runnable() {
                        @Override public void run() {
                            if (loginView != null) loginView.setDeviceQr(null);
                        }
                    });
                }
            }
        });
        repo.fetchMacStatus(new DalModels.Callback<DalModels.MacLicenseStatus>() {
            @Override public void onResult(DalModels.MacLicenseStatus status) {
                if (loginView == null || status == null) return;
                boolean blocked = "blocked".equalsIgnoreCase(status.status);
                boolean savedCover = repo.hasSavedUserPassOrCodeAccess();
                // A trial lock needs trial billing on, an expired trial (flag or status), an
                // inactive license and no covering access.
                boolean trialLock = status.billingTrialEnabled
                        && (status.showTrialExpired || "expired".equalsIgnoreCase(status.status))
                        && !status.isActive
                        && !status.coveredByAccess;
                // A blocked status always locks. Otherwise the panel stays closed when trial
                // billing is off, when there is no trial lock, or when a saved user/password or
                // code access exists. Example: trial on and expired, inactive, not covered and
                // nothing saved gives trialLock true and keepOpen false, so the status message is
                // shown.
                boolean keepOpen = !blocked && (!status.billingTrialEnabled || !trialLock || savedCover);
                if (keepOpen) {
                    loginView.setDeviceMeta(id.mac, id.deviceKey, "");
                    loginView.setActivationState(false, false, "");
                    return;
                }
                loginView.setDeviceMeta(id.mac, id.deviceKey, status.message);
                loginView.setActivationState(true, blocked, status.message);
            }

            // A failed status request leaves the login view as it is.
            @Override public void onError(DalModels.DalException error) {
            }
        });
    }

    /**
     * Shared by password and alternative logins. Success clears busy and activation, opens home
     * and loads the hero. A failure leads to a full lockout for a blocked device, the activation
     * panel for an expired license (with the message set only if the view is not license-locked),
     * and otherwise error text or a toast.
     */
    private DalModels.Callback<DalModels.SessionInfo> loginResultCallback() {
        return new DalModels.Callback<DalModels.SessionInfo>() {
            @Override public void onResult(DalModels.SessionInfo session) {
                if (isFinishing() || isDestroyed()) return;
                if (loginView != null) {
                    loginView.setBusy(false);
                    loginView.setActivationState(false, false, "");
                }
                showHomeScreen(session);
                loadHeroIfEnabled();
            }

            @Override public void onError(DalModels.DalException error) {
                if (isFinishing() || isDestroyed()) return;
                if (isDeviceBlockedError(error)) {
                    enforceLicenseLockout(error.getMessage(), true);
                    return;
                }
                if (isLicenseExpiredError(error)) {
                    if (loginView != null) {
                        loginView.setBusy(false);
                        loginView.setActivationState(true, false, error.getMessage());
                        if (!loginView.isLicenseLocked()) {
                            loginView.setError(error.getMessage());
                        }
                    }
                    return;
                }
                if (loginView != null) {
                    loginView.setBusy(false);
                    loginView.setError(error.getMessage());
                } else {
                    Toast.makeText(MainActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        };
    }

    private void performAltLogin(String mode, String code, String url, String m3u,
                                 String usr, String pwd, String mdns) {
        if (loginView != null) {
            loginView.setError("");
            loginView.setBusy(true);
        }
        DalModels.Callback<DalModels.SessionInfo> cb = loginResultCallback();
        if ("code".equals(mode)) {
            repo.loginWithCode(code, usr, pwd, cb);
        } else if ("m3u".equals(mode)) {
            repo.loginWithM3u(mdns, m3u, cb);
        } else {
            repo.loginWithXtream(url, usr, pwd, mdns, cb);
        }
    }

    /**
     * silent skips the busy indicator but still clears the previous error; every caller here
     * passes false.
     */
    private void performLogin(String user, String pass, boolean silent) {
        if (loginView != null) {
            loginView.setError("");
            if (!silent) loginView.setBusy(true);
        }
        repo.login(user, pass, loginResultCallback());
    }

    /**
     * Uses the demo account when the repository reports one. Otherwise, or when that login fails,
     * it falls back to a second built-in account through performLogin.
     */
    private void performDemoLogin() {
        if (!repo.isDemoAvailable()) {
            performLogin("teste", "teste", false);
            return;
        }
        if (loginView != null) {
            loginView.setError("");
            loginView.setBusy(true);
        }
        repo.login("googleteste123", "googleteste123", new DalModels.Callback<DalModels.SessionInfo>() {
            @Override public void onResult(DalModels.SessionInfo session) {
                if (loginView != null) loginView.setBusy(false);
                showHomeScreen(session);
                loadHeroIfEnabled();
            }

            @Override public void onError(DalModels.DalException error) {
                performLogin("teste", "teste", false);
            }
        });
    }

    private void showHomeScreen(DalModels.SessionInfo session) {
        // A null session sends the user to the login screen instead.
        if (session == null) {
            showScreen("login");
            return;
        }
        DalModels.Preferences prefs = repo.preferences();
        homeView.bindSession(session, shouldShowHomeLockButton(), prefs.tmdb, prefs.tmdbBackdrop);
        if (dnsBridge != null) {
            homeView.updateTurboState(dnsBridge.state(), dnsBridge.mode());
        }
        showScreen("home");
        // Home then loads its hero, continue row and favourite-team state; showing the cached
        // state first means the card appears before the server answers.
        loadHeroIfEnabled();
        loadHomeContinue();
        refreshFavoriteTeamState(false);
        if (pendingOpenFavTeamFromIntent) {
            pendingOpenFavTeamFromIntent = false;
            // Posted so the modal opens after home has been shown. It checks the screen and
            // finishing state again before opening.
            handler.post(new Runnable() {
                @Override public void run() {
                    if (isFinishing() || !"home".equals(screen)) return;
                    openSportsModal(true);
                }
            });
        }
    }

    /**
     * The hero is cleared when TMDB is disabled in preferences or when the session reports it as
     * unavailable. A null session does not disable it. A load that answers after TMDB is switched
     * off keeps the hero hidden.
     */
    private void loadHeroIfEnabled() {
        DalModels.Preferences prefs = repo.preferences();
        if (!prefs.tmdb
                || (repo.session() != null && !repo.session().tmdbAvailable)) {
            homeView.setHeroSlides(java.util.Collections.<DalModels.HeroSlide>emptyList(), false, prefs.tmdbBackdrop);
            return;
        }
        repo.loadTmdbHero(new DalModels.Callback<List<DalModels.HeroSlide>>() {
            @Override public void onResult(List<DalModels.HeroSlide> slides) {
                if (homeView != null) {
                    DalModels.Preferences current = repo.preferences();
                    homeView.setHeroSlides(slides, current.tmdb, current.tmdbBackdrop);
                }
            }

            @Override public void onError(DalModels.DalException error) {
            }
        });
    }

    private void loadHomeContinue() {
        if (homeView == null) return;
        // The locally known continue-watching list is shown at once and then replaced by the
        // server's list; on an error the local list stays.
        homeView.setContinueItems(repo.homeContinueWatching());
        repo.loadHomeContinueItems(new DalModels.Callback<List<DalModels.MediaItem>>() {
            @Override
            public void onResult(List<DalModels.MediaItem> items) {
                if (homeView != null) homeView.setContinueItems(items);
            }

            @Override
            public void onError(DalModels.DalException error) {
            }
        });
    }

    private void refreshCatalogFromServer() {
        // The busy indicator is cleared on both success and failure.
        homeView.setRefreshBusy(true);
        repo.refreshAccountAndCatalog(new DalModels.Callback<DalModels.SessionInfo>() {
            @Override public void onResult(DalModels.SessionInfo session) {
                if (isFinishing() || isDestroyed()) return;
                homeView.setRefreshBusy(false);
                DalModels.Preferences prefs = repo.preferences();
                homeView.bindSession(session, shouldShowHomeLockButton(), prefs.tmdb, prefs.tmdbBackdrop);
                loadHomeContinue();
                Toast.makeText(MainActivity.this, "Lista atualizada com sucesso.", Toast.LENGTH_SHORT).show();
            }

            @Override public void onError(DalModels.DalException error) {
                if (isFinishing() || isDestroyed()) return;
                homeView.setRefreshBusy(false);
                Toast.makeText(MainActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void stopPlaybackAndReturnToLogin(String message) {
        // Recall is forgotten and playback stops, saving progress, before the local session is
        // cleared. A non-empty message then appears on the login form.
        previousLiveChannel = null;
        if (playerHudView != null) playerHudView.setHasPreviousChannel(false);
        stopPlaybackInternal();
        repo.clearLocalSession();
        showScreen("login");
        if (loginView != null && message != null && !message.isEmpty()) {
            loginView.setError(message);
        }
    }

    private void stopPlaybackAndReturnHome() {
        stopPlaybackInternal();
        showHomeScreen(repo.session());
    }

    private void openLiveTv(String category, String query) {
        // A live stream already in fullscreen keeps playing and moves into the docked preview with
        // "contain" and no transform. A VOD or episode is stopped, and a docked live stream is
        // left alone. The sort resets to "default" before the grid loads.
        boolean liveInFullscreen = "player".equals(screen) && activeSpec != null && activeSpec.live && player != null;
        if (liveInFullscreen) {
            if (playerHudView != null) playerHudView.detachFullscreenPlayer(player);
            player.setAspect("contain");
            player.setVideoTransform(1.0f, 1.0f, 0);
            if (liveTvView != null) {
                liveTvView.attachDockedPlayer(player);
                if (activeLiveChannel != null) {
                    liveTvView.bindActiveChannel(activeLiveChannel, repo.isFavorite(activeLiveChannel),
                            latestPlayerState != null && !latestPlayerState.playing,
                            latestPlayerState != null ? latestPlayerState.status : "");
                }
            }
        } else if (activeSpec != null && !activeSpec.live) {
            stopPlaybackInternal();
        }
        currentLiveCategory = category != null ? category : "";
        currentLiveQuery = query != null ? query : "";
        currentLiveSort = "default";
        liveTvView.resetForEntry(currentLiveCategory, currentLiveQuery);
        liveTvView.setLoading("Carregando canais ao vivo...");
        showScreen("live");
        loadLiveCatalog(currentLiveCategory, currentLiveQuery, currentLiveSort, false);
    }

    private void loadLiveCatalog(final String category, final String query, final String sortMode,
                                 boolean forceRefresh) {
        loadLiveCatalog(category, query, sortMode, forceRefresh, false);
    }

    private void loadLiveCatalog(final String category, final String query, final String sortMode,
                                 boolean forceRefresh, final boolean backgroundRefresh) {
        // Taking the next sequence number makes any earlier pending load stale.
        final int seq = ++liveLoadSeq;
        repo.loadCatalog("live", category, query, sortMode, forceRefresh, new DalModels.Callback<DalModels.CatalogPage>() {
            @Override public void onResult(DalModels.CatalogPage page) {
                if (isFinishing() || isDestroyed()) return;
                if (seq != liveLoadSeq) return;
                // Drops the result if a newer load started or if the filter fields changed since
                // this request.
                if (!category.equals(currentLiveCategory) || !query.equals(currentLiveQuery)
                        || !sortMode.equals(currentLiveSort)) return;
                // A null item list becomes an empty list, so stepping and number lookup can rely
                // on a non-null list.
                currentLiveList = page.items != null ? page.items : java.util.Collections.<DalModels.MediaItem>emptyList();
                liveTvView.bindPage(page, backgroundRefresh);
                // While live plays fullscreen, the HUD channel drawer gets the same list.
                if ("player".equals(screen) && playerHudView != null && activeSpec != null && activeSpec.live) {
                    playerHudView.updateDrawerChannels(currentLiveList);
                }
            }

            @Override public void onError(DalModels.DalException error) {
                if (isFinishing() || isDestroyed()) return;
                // Background refreshes fail silently and keep the grid that is already shown.
                if (!backgroundRefresh) {
                    liveTvView.bindError(error.getMessage());
                    Toast.makeText(MainActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Plays a channel in the docked preview. A locked channel asks for the PIN, is unlocked and
     * retried. Clicking the channel already playing live opens fullscreen instead of restarting
     * it. Otherwise a new spec is built, the player moves into the preview, playback starts at 0
     * and the short EPG loads.
     */
    private void handleLiveChannelClicked(final DalModels.MediaItem channel) {
        if (channel == null) return;
        if (channel.locked) {
            requestPinThen(new Runnable() {
                @Override public void run() {
                    channel.locked = false;
                    refreshCurrentScreenAfterParentalChange();
                    if (liveTvView != null) liveTvView.refreshChannelItem(channel.id);
                    handleLiveChannelClicked(channel);
                }
            });
            return;
        }
        if (activeLiveChannel != null && channel.id.equals(activeLiveChannel.id) && activeSpec != null && activeSpec.live) {
            enterFullscreenFromCurrent(true);
            return;
        }
        try {
            DalModels.PlaySpec spec = repo.buildPlaySpec(channel, null, null);
            // The outgoing channel becomes the recall target only if it is a different channel and
            // not locked, protected or adult, so recall never lands on restricted content.
            if (activeLiveChannel != null && !activeLiveChannel.id.equals(channel.id)
                    && !activeLiveChannel.locked && !activeLiveChannel.protectedItem
                    && !activeLiveChannel.adultFlag && !activeLiveChannel.m3uAdult) {
                previousLiveChannel = activeLiveChannel;
            }
            activeLiveChannel = channel;
            activeSeriesItem = null;
            activeSeriesDetails = null;
            activeEpisode = null;
            activeSpec = spec;
            repo.recordLiveWatch(channel);
            playerHudView.detachFullscreenPlayer(player);
            liveTvView.attachDockedPlayer(player);
            playerHudView.setExternalSubtitles(java.util.Collections.<DalModels.CueItem>emptyList(), null);
            liveTvView.bindActiveChannel(channel, repo.isFavorite(channel), false, "loading");
            // Reset so the EPG check in onState stays off until this channel's EPG arrives.
            activeLiveEpgEndMs = 0L;
            startSpecPlayback(spec, 0L, false);
            repo.loadShortEpg(channel, new DalModels.Callback<List<DalModels.EpgItem>>() {
                @Override public void onResult(List<DalModels.EpgItem> items) {
                    // An EPG answer for a channel the user has since left is ignored.
                    if (activeLiveChannel == null || !activeLiveChannel.id.equals(channel.id)) return;
                    updateTrackedEpgBoundary(items);
                    liveTvView.bindEpg(items);
                    if (playerHudView != null && "player".equals(screen)) {
                        playerHudView.updateShortEpg(items);
                    }
                }

                @Override public void onError(DalModels.DalException error) {
                }
            });
        } catch (DalModels.DalException error) {
            // buildPlaySpec reports PARENTAL_PIN_REQUIRED for protected content. A correct PIN
            // unlocks the item, refreshes the screen and repeats the click.
            if ("PARENTAL_PIN_REQUIRED".equals(error.code)) {
                requestPinThen(new Runnable() {
                    @Override public void run() {
                        channel.locked = false;
                        refreshCurrentScreenAfterParentalChange();
                        if (liveTvView != null) liveTvView.refreshChannelItem(channel.id);
                        handleLiveChannelClicked(channel);
                    }
                });
            } else {
                Toast.makeText(MainActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void playLiveChannelFullscreen(DalModels.MediaItem channel) {
        playLiveChannelFullscreen(channel, false);
    }

    /**
     * Fullscreen counterpart of handleLiveChannelClicked that uses the same PIN and recall rules.
     * compactZap, set by channel stepping, shows only the small zap banner with the channel name.
     */
    private void playLiveChannelFullscreen(final DalModels.MediaItem channel, final boolean compactZap) {
        if (channel == null) return;
        if (channel.locked) {
            requestPinThen(new Runnable() {
                @Override public void run() {
                    channel.locked = false;
                    refreshCurrentScreenAfterParentalChange();
                    if (liveTvView != null) liveTvView.refreshChannelItem(channel.id);
                    playLiveChannelFullscreen(channel, compactZap);
                }
            });
            return;
        }
        try {
            DalModels.PlaySpec spec = repo.buildPlaySpec(channel, null, null);
            if (activeLiveChannel != null && !activeLiveChannel.id.equals(channel.id)
                    && !activeLiveChannel.locked && !activeLiveChannel.protectedItem
                    && !activeLiveChannel.adultFlag && !activeLiveChannel.m3uAdult) {
                previousLiveChannel = activeLiveChannel;
            }
            activeLiveChannel = channel;
            activeSeriesItem = null;
            activeSeriesDetails = null;
            activeEpisode = null;
            activeSpec = spec;
            repo.recordLiveWatch(channel);
            playerHudView.setExternalSubtitles(java.util.Collections.<DalModels.CueItem>emptyList(), null);
            // The HUD's recall button is enabled only when a previous channel is remembered.
            playerHudView.setHasPreviousChannel(previousLiveChannel != null);
            playerHudView.bindSpec(spec, currentLiveList, false, false, repo.preferences().aspect);
            playerHudView.attachFullscreenPlayer(player);
            if (compactZap) {
                playerHudView.showLightweightZapBanner(channel.displayName());
            }
            activeLiveEpgEndMs = 0L;
            startSpecPlayback(spec, 0L, true);
            repo.loadShortEpg(channel, new DalModels.Callback<List<DalModels.EpgItem>>() {
                @Override public void onResult(List<DalModels.EpgItem> items) {
                    if (activeLiveChannel == null || !activeLiveChannel.id.equals(channel.id)) return;
                    updateTrackedEpgBoundary(items);
                    if (playerHudView != null) playerHudView.updateShortEpg(items);
                    if (liveTvView != null) liveTvView.bindEpg(items);
                }

                @Override public void onError(DalModels.DalException error) {
                }
            });
        } catch (DalModels.DalException error) {
            if ("PARENTAL_PIN_REQUIRED".equals(error.code)) {
                requestPinThen(new Runnable() {
                    @Override public void run() {
                        channel.locked = false;
                        refreshCurrentScreenAfterParentalChange();
                        if (liveTvView != null) liveTvView.refreshChannelItem(channel.id);
                        playLiveChannelFullscreen(channel, compactZap);
                    }
                });
            } else {
                Toast.makeText(MainActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /** Recria o PlaySpec do canal ativo (ex.: troca TS ↔ HLS nas preferências). */
    private void reloadActiveLiveChannel() {
        // Rebuilds the active live spec so a preference change, such as the stream format, takes
        // effect; it does nothing without a live item.
        if (activeSpec == null || !activeSpec.live || activeSpec.item == null) return;
        final DalModels.MediaItem channel = activeSpec.item;
        // On the player screen it reuses the fullscreen path; elsewhere the stream restarts in the
        // docked preview.
        if ("player".equals(screen)) {
            playLiveChannelFullscreen(channel);
            return;
        }
        try {
            DalModels.PlaySpec spec = repo.buildPlaySpec(channel, null, null);
            if (activeLiveChannel != null && !activeLiveChannel.id.equals(channel.id)
                    && !activeLiveChannel.locked && !activeLiveChannel.protectedItem
                    && !activeLiveChannel.adultFlag && !activeLiveChannel.m3uAdult) {
                previousLiveChannel = activeLiveChannel;
            }
            activeLiveChannel = channel;
            activeSpec = spec;
            playerHudView.detachFullscreenPlayer(player);
            liveTvView.attachDockedPlayer(player);
            playerHudView.setExternalSubtitles(java.util.Collections.<DalModels.CueItem>emptyList(), null);
            liveTvView.bindActiveChannel(channel, repo.isFavorite(channel), false, "loading");
            startSpecPlayback(spec, 0L, false);
        } catch (DalModels.DalException error) {
            if ("PARENTAL_PIN_REQUIRED".equals(error.code)) {
                requestPinThen(new Runnable() {
                    @Override public void run() {
                        channel.locked = false;
                        refreshCurrentScreenAfterParentalChange();
                        reloadActiveLiveChannel();
                    }
                });
            } else {
                Toast.makeText(MainActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void openCatalog(String kind, String category, String query) {
        // The kind is stored before the view is reset and the first page loads with the default
        // sort.
        currentCatalogKind = kind;
        catalogView.resetForEntry(kind, category, query);
        catalogView.setLoading("Carregando catálogo...");
        showScreen("catalog");
        loadCatalogPage(kind, category, query, "default", false);
    }

    private void loadCatalogPage(final String kind, final String category, final String query,
                                 final String sortMode, boolean forceRefresh) {
        // Only the sequence number and the kind are checked; an older load of the same kind loses
        // on the sequence number.
        final int seq = ++catalogLoadSeq;
        repo.loadCatalog(kind, category, query, sortMode, forceRefresh, new DalModels.Callback<DalModels.CatalogPage>() {
            @Override public void onResult(DalModels.CatalogPage page) {
                if (isFinishing() || isDestroyed()) return;
                if (seq != catalogLoadSeq || !kind.equals(currentCatalogKind)) return;
                catalogView.bindPage(page);
            }

            @Override public void onError(DalModels.DalException error) {
                if (isFinishing() || isDestroyed()) return;
                if (seq != catalogLoadSeq || !kind.equals(currentCatalogKind)) return;
                catalogView.bindError(error.getMessage());
                Toast.makeText(MainActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void handleCatalogItemClick(final DalModels.MediaItem item) {
        // Locked items go through the PIN dialog first and are marked unlocked before the details
        // open.
        if (item == null) return;
        if (item.locked) {
            requestPinThen(new Runnable() {
                @Override public void run() {
                    item.locked = false;
                    refreshCurrentScreenAfterParentalChange();
                    handleCatalogItemClickUnlocked(item);
                }
            });
            return;
        }
        handleCatalogItemClickUnlocked(item);
    }

    private void handleCatalogItemClickUnlocked(DalModels.MediaItem item) {
        // Reached only after the lock check or a correct PIN, so the item is marked unlocked for
        // the dialogs that follow.
        item.locked = false;
        // Live items are not played from here; they open live TV filtered by their display name.
        if ("live".equals(item.kind)) {
            openLiveTv("", item.displayName());
            return;
        }
        dialogs.showDetails(item, new DialogsUi.DetailsListener() {
            @Override public void onPlayMovie(DalModels.MediaItem movie, boolean restart) {
                playVodItem(movie, restart);
            }

            @Override public void onPlayEpisode(DalModels.MediaItem series, DalModels.SeriesDetails details,
                                                DalModels.EpisodeItem episode, boolean restart) {
                playSeriesEpisode(series, details, episode, restart);
            }

            @Override public boolean isFavorite(DalModels.MediaItem item) {
                return repo.isFavorite(item);
            }

            @Override public void onToggleFavorite(DalModels.MediaItem item) {
                repo.toggleFavorite(item);
            }
        });
    }

    private void openSportsModal(final boolean highlightFavoriteFirst) {
        dialogs.showSportsGuideDialog(new DialogsUi.SportsListener() {
            @Override public void onSearchBroadcaster(DalModels.SportMatch match) {
                // Picking a broadcaster opens live TV searched with a query built from the match.
                String query = DalAdultRules.buildSportsSearchQuery(match);
                openLiveTv("", query);
            }

            @Override
            public void onFavoriteTeamUpdated(DalModels.FavoriteTeamConfig cfg,
                                              DalModels.FavoriteTeamSchedule schedule) {
                // A new schedule replaces the cache. Without one, the cache is cleared when the
                // team is removed or replaced; for example, a cached schedule for team A with a
                // new config for team B clears it, and home shows a loading card.
                if (schedule != null) {
                    cachedFavTeamSchedule = schedule;
                } else if (cfg == null || (cachedFavTeamSchedule != null
                        && cachedFavTeamSchedule.team != null
                        && !cfg.id.equals(cachedFavTeamSchedule.team.id))) {
                    cachedFavTeamSchedule = null;
                }
                if (homeView != null) {
                    homeView.setFavoriteTeamState(cfg, cachedFavTeamSchedule,
                            cfg != null && cachedFavTeamSchedule == null);
                }
                // Reagenda alarms com os dados mais recentes
                DalFavTeamNotifier.scheduleAlarms(MainActivity.this, cfg, cachedFavTeamSchedule);
                // Alarms are rescheduled and the in-app alert checked with the same data.
                checkFavoriteTeamPreMatchAlert(cfg, cachedFavTeamSchedule);
            }
        }, highlightFavoriteFirst);
    }

    /**
     * Atualiza a faixa do Meu Time na home: mostra o estado em cache imediatamente
     * e depois revalida com os dados do servidor.
     * @param forceRefresh repassado ao carregamento da agenda do time.
     */
    private void refreshFavoriteTeamState(boolean forceRefresh) {
        if (repo == null) return;
        final DalModels.FavoriteTeamConfig cfg = repo.favTeamPrefs().load();
        // Without a team, the cache and the home card are cleared and every alarm is cancelled.
        if (cfg == null || cfg.id == null || cfg.id.trim().isEmpty()) {
            cachedFavTeamSchedule = null;
            if (homeView != null) homeView.setFavoriteTeamState(null, null, false);
            DalFavTeamNotifier.cancelAllAlarms(this);
            return;
        }
        // Exibe estado imediato (com loading se não há cache ainda)
        if (homeView != null) {
            // The card shows as loading only when nothing is cached yet.
            homeView.setFavoriteTeamState(cfg, cachedFavTeamSchedule, cachedFavTeamSchedule == null);
        }
        // Busca do servidor
        repo.loadFavoriteTeamSchedule(cfg.id, forceRefresh, new DalModels.Callback<DalModels.FavoriteTeamSchedule>() {
            @Override
            public void onResult(DalModels.FavoriteTeamSchedule schedule) {
                final DalModels.FavoriteTeamConfig current = repo.favTeamPrefs().load();
                // If the team changed during the request, the result is dropped.
                if (current == null || !cfg.id.equals(current.id)) return;
                cachedFavTeamSchedule = schedule;
                if (homeView != null) homeView.setFavoriteTeamState(current, schedule, false);
                DalFavTeamNotifier.scheduleAlarms(MainActivity.this, current, schedule);
                checkFavoriteTeamPreMatchAlert(current, schedule);
            }

            @Override
            public void onError(DalModels.DalException error) {
                // Mantém o card com os dados do cache, se houver
                final DalModels.FavoriteTeamConfig current = repo.favTeamPrefs().load();
                if (homeView != null) {
                    homeView.setFavoriteTeamState(current, cachedFavTeamSchedule, false);
                }
            }
        });
    }

    /**
     * Procura um jogo do Meu Time que ainda não foi notificado e, se houver,
     * marca-o como notificado e exibe o banner in-app.
     */
    private void checkFavoriteTeamPreMatchAlert(DalModels.FavoriteTeamConfig cfg,
            DalModels.FavoriteTeamSchedule schedule) {
        // Runs only when the config has notify30 set, a schedule exists and the Activity is not
        // finishing.
        if (cfg == null || !cfg.notify30 || schedule == null || repo == null || isFinishing()) return;
        final long nowMs = System.currentTimeMillis();
        final DalFavTeamPrefs prefs = repo.favTeamPrefs();
        final DalModels.SportMatch match = DalFavTeamNotifier.findAlertableMatch(schedule, prefs, cfg.id, nowMs);
        if (match == null) return;

        // The match is marked as notified before the banner shows, so the same match key does not
        // alert twice.
        prefs.markNotified(DalFavTeamPrefs.matchKey(cfg.id, match));
        final String headline = DalFavTeamNotifier.formatAlertHeadline(match, nowMs);
        final String details = DalFavTeamNotifier.formatAlertDetails(match);
        showFavAlertBanner(headline, details);
    }

    /** Exibe o banner in-app de alerta do time favorito por até 9 segundos. */
    private void showFavAlertBanner(String title, String detail) {
        // If the banner views do not exist, a toast joins title and detail with " · ".
        if (favAlertBanner == null || favAlertTitleTv == null || favAlertSubTv == null) {
            // Fallback se a view do banner ainda não foi inicializada
            Toast.makeText(this, title + (detail.isEmpty() ? "" : " · " + detail), Toast.LENGTH_LONG).show();
            return;
        }
        favAlertTitleTv.setText(title);
        // An empty detail is replaced by a default line, so the second row is never blank.
        favAlertSubTv.setText(detail.isEmpty() ? "Seu time favorito entra em campo em breve" : detail);
        favAlertSubTv.setVisibility(View.VISIBLE);
        favAlertBanner.setVisibility(View.VISIBLE);
        favAlertBanner.bringToFront();
        // Removing the pending hide first gives each new alert the full 9 seconds.
        handler.removeCallbacks(hideFavAlertBannerTask);
        handler.postDelayed(hideFavAlertBannerTask, 9000L);
    }

    private final Runnable hideFavAlertBannerTask = new Runnable() {
        @Override
        public void run() {
            // Hides the banner when the 9-second delay set by showFavAlertBanner runs out.
            if (favAlertBanner != null) favAlertBanner.setVisibility(View.GONE);
        }
    };

    /**
     * Builds a spec for a movie, resets the active state (stopping the progress timer and
     * forgetting any channel), binds the HUD and shows the player, then starts playback from a
     * posted runnable. The runnable checks a fresh launch token, the spec and the screen, so a
     * later start or exit cancels it; if the Activity is paused, the start waits for onResume.
     */
    private void playVodItem(DalModels.MediaItem item, boolean restart) {
        try {
            DalModels.PlaySpec spec = repo.buildPlaySpec(item, null, null);
            handler.removeCallbacks(progressTimer);
            progressTimerScheduled = false;
            latestPlayerState = null;
            activeLiveChannel = null;
            activeSeriesItem = null;
            activeSeriesDetails = null;
            activeEpisode = null;
            activeSpec = spec;
            if (!"player".equals(screen)) {
                // Starting from home returns home; starting from any other non-player screen
                // returns to the catalog. A start made while already in the player keeps the
                // earlier value.
                returnAfterPlayerScreen = "home".equals(screen) ? "home" : "catalog";
            }
            liveTvView.detachDockedPlayer();
            previousLiveChannel = null;
            playerHudView.setHasPreviousChannel(false);
            playerHudView.setExternalSubtitles(java.util.Collections.<DalModels.CueItem>emptyList(), repo.storage().loadSubtitleStyle());
            playerHudView.bindSpec(spec, java.util.Collections.<DalModels.MediaItem>emptyList(), false, false, repo.preferences().aspect);
            playerHudView.attachFullscreenPlayer(player);
            showScreen("player");
            if (restart) spec.positionSec = 0;
            // restart zeroes the saved position first. Otherwise seconds become milliseconds, so
            // positionSec 754.2 gives 754200 ms.
            final long resumeMs = restart ? 0L : Math.round(spec.positionSec * 1000.0);
            final int launchToken = ++playbackLaunchSeq;
            playerHudView.post(new Runnable() {
                @Override public void run() {
                    if (launchToken != playbackLaunchSeq || activeSpec != spec || !"player".equals(screen)) return;
                    if (activityResumed) {
                        startSpecPlayback(spec, resumeMs, true);
                    } else {
                        resumePlaybackOnResume = true;
                    }
                }
            });
        } catch (DalModels.DalException error) {
            if ("PARENTAL_PIN_REQUIRED".equals(error.code)) {
                requestPinThen(new Runnable() {
                    @Override public void run() {
                        item.locked = false;
                        refreshCurrentScreenAfterParentalChange();
                        playVodItem(item, restart);
                    }
                });
            } else {
                Toast.makeText(MainActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Same flow as playVodItem with the series context kept for auto-next and episode stepping.
     */
    private void playSeriesEpisode(DalModels.MediaItem series, DalModels.SeriesDetails details,
                                   DalModels.EpisodeItem episode, boolean restart) {
        try {
            DalModels.MediaItem episodeItem = episode.toMediaItem(series.name);
            List<DalModels.EpisodeItem> eps = details != null ? details.episodes : null;
            DalModels.PlaySpec spec = repo.buildPlaySpec(episodeItem, eps, null);
            handler.removeCallbacks(progressTimer);
            progressTimerScheduled = false;
            latestPlayerState = null;
            activeLiveChannel = null;
            activeSeriesItem = series;
            activeSeriesDetails = details;
            activeEpisode = episode;
            activeSpec = spec;
            // The last watched season and episode are saved only for series that are not adult or
            // protected.
            if (series != null && episode != null && !repo.isAdultOrProtected(series, repo.preferences())) {
                repo.storage().saveSeriesSelection(series.providerId, series.id, episode.season, episode.id);
            }
            if (!"player".equals(screen)) {
                returnAfterPlayerScreen = "home".equals(screen) ? "home" : "catalog";
            }
            int currentIndex = indexOfEpisode(details, episode);
            // Example with 10 episodes: index 0 gives no previous and a next; index 9 gives a
            // previous and no next; an episode not found (-1) gives neither.
            boolean hasPrevious = currentIndex > 0;
            boolean hasNext = details != null && currentIndex >= 0 && currentIndex + 1 < details.episodes.size();
            liveTvView.detachDockedPlayer();
            previousLiveChannel = null;
            playerHudView.setHasPreviousChannel(false);
            playerHudView.setExternalSubtitles(java.util.Collections.<DalModels.CueItem>emptyList(), repo.storage().loadSubtitleStyle());
            playerHudView.bindSpec(spec, java.util.Collections.<DalModels.MediaItem>emptyList(), hasPrevious, hasNext, repo.preferences().aspect);
            playerHudView.attachFullscreenPlayer(player);
            showScreen("player");
            if (restart) spec.positionSec = 0;
            final long resumeMs = restart ? 0L : Math.round(spec.positionSec * 1000.0);
            final int launchToken = ++playbackLaunchSeq;
            playerHudView.post(new Runnable() {
                @Override public void run() {
                    if (launchToken != playbackLaunchSeq || activeSpec != spec || !"player".equals(screen)) return;
                    if (activityResumed) {
                        startSpecPlayback(spec, resumeMs, true);
                    } else {
                        resumePlaybackOnResume = true;
                    }
                }
            });
        } catch (DalModels.DalException error) {
            if ("PARENTAL_PIN_REQUIRED".equals(error.code)) {
                requestPinThen(new Runnable() {
                    @Override public void run() {
                        // The PIN path unlocks both the series and the episode before retrying.
                        if (series != null) series.locked = false;
                        if (episode != null) episode.locked = false;
                        refreshCurrentScreenAfterParentalChange();
                        playSeriesEpisode(series, details, episode, restart);
                    }
                });
            } else {
                Toast.makeText(MainActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Moves the current stream into the HUD without restarting it and sets the return screen to
     * "live". Saved brightness, aspect and transform are applied. reattach false, used when a cast
     * transfer is confirmed, leaves the player surface where it is.
     */
    private void enterFullscreenFromCurrent(boolean reattach) {
        if (activeSpec == null) return;
        returnAfterPlayerScreen = "live";
        liveTvView.detachDockedPlayer();
        playerHudView.setExternalSubtitles(java.util.Collections.<DalModels.CueItem>emptyList(), null);
        playerHudView.setHasPreviousChannel(previousLiveChannel != null);
        playerHudView.bindSpec(activeSpec, currentLiveList, false, false, repo.preferences().aspect);
        // Se for live, tenta trazer o EPG salvo no liveTvView para exibição imediata.
        // Evita que a barra fique congelada enquanto o fetch assíncrono é resolvido.
        if (activeSpec.live && activeLiveChannel != null) {
            // The preview's last EPG is shown at once. If it is empty, a fetch runs and is applied
            // only if the player still shows the same channel.
            final List<DalModels.EpgItem> cachedEpg = (liveTvView != null)
                    ? liveTvView.getLastEpgList()
                    : Collections.<DalModels.EpgItem>emptyList();
            if (cachedEpg != null && !cachedEpg.isEmpty()) {
                playerHudView.updateShortEpg(cachedEpg);
            } else {
                // Se não houver nada em cache, força novo request
                final DalModels.MediaItem targetCh = activeLiveChannel;
                if (repo != null)
                repo.loadShortEpg(targetCh, new DalModels.Callback<List<DalModels.EpgItem>>() {
                    @Override public void onResult(List<DalModels.EpgItem> items) {
                        if ("player".equals(screen) && playerHudView != null && activeLiveChannel != null && activeLiveChannel.id.equals(targetCh.id)) {
                            updateTrackedEpgBoundary(items);
                            playerHudView.updateShortEpg(items);
                        }
                    }
                    @Override public void onError(DalModels.DalException e) {}
                });
            }
        }
        DalModels.VideoTransform xform = repo.storage().loadVideoTransform();
        playerHudView.setPlayerBrightness(repo.preferences().playerBrightness);
        playerHudView.setVideoControlState(repo.preferences().aspect, xform.scaleX, xform.scaleY, xform.offsetYDp);
        if (player != null) {
            player.setAspect(repo.preferences().aspect);
            player.setVideoTransform(xform.scaleX, xform.scaleY, xform.offsetYDp);
        }
        if (reattach) playerHudView.attachFullscreenPlayer(player);
        showScreen("player");
        updatePipParams();
    }

    /**
     * A screenBrightness of -1 means no override, so the system brightness applies again. The
     * attribute is rewritten only when it differs.
     */
    private void resetWindowBrightness() {
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        if (layoutParams != null && layoutParams.screenBrightness != -1.0f) {
            layoutParams.screenBrightness = -1.0f;
            getWindow().setAttributes(layoutParams);
        }
    }

    /**
     * Two outcomes. For live with stopIfVod false and a "live" return screen, the stream keeps
     * playing and moves back into the preview. Every other case saves progress, stops the player,
     * clears all active state and returns to the remembered screen.
     */
    private void exitFullscreenPlayer(boolean stopIfVod) {
        if (activeSpec != null && activeSpec.live && !stopIfVod
                && "live".equals(returnAfterPlayerScreen)) {
            playerHudView.detachFullscreenPlayer(player);
            resetWindowBrightness();
            showScreen("live");
            if (player != null) {
                player.setAspect("contain");
                player.setVideoTransform(1.0f, 1.0f, 0);
            }
            liveTvView.attachDockedPlayer(player);
            if (activeLiveChannel != null) {
                liveTvView.bindActiveChannel(activeLiveChannel, repo.isFavorite(activeLiveChannel),
                        latestPlayerState != null && !latestPlayerState.playing,
                        latestPlayerState != null ? latestPlayerState.status : "");
                // Sem EPG carregada na prévia: busca a do canal ativo.
                if (liveTvView.getLastEpgList().isEmpty()) {
                    refreshActiveLiveEpg(activeLiveChannel);
                }
                liveTvView.focusActiveChannel(activeLiveChannel.id);
            }
            updatePipParams();
            return;
        }

        // Progress is saved before activeSpec is cleared, and the launch counter moves on so a
        // pending deferred start is cancelled.
        saveProgressNow();
        boolean wasLive = activeSpec != null && activeSpec.live;
        playbackLaunchSeq++;
        handler.removeCallbacks(progressTimer);
        progressTimerScheduled = false;
        setSleepTimerMinutes(0); // desliga o cronômetro ativo ao fechar o player

        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        resetWindowBrightness();
        if (player != null) player.stop();
        activeSpec = null;
        latestPlayerState = null;
        activeLiveChannel = null;
        previousLiveChannel = null;
        activeSeriesItem = null;
        activeSeriesDetails = null;
        activeEpisode = null;
        playerHudView.detachFullscreenPlayer(player);
        playerHudView.setExternalSubtitles(java.util.Collections.<DalModels.CueItem>emptyList(), null);
        playerHudView.hideAutoNextCountdown();
        if (liveTvView != null) {
            liveTvView.detachDockedPlayer();
            liveTvView.bindActiveChannel(null, false, false, "");
        }
        if ("live".equals(returnAfterPlayerScreen)) {
            showScreen("live");
        } else if ("catalog".equals(returnAfterPlayerScreen)) {
            showScreen("catalog");
            // Returning to the catalog after a non-live item reloads the current page.
            if (!wasLive && catalogView != null) catalogView.refreshCurrent();
        } else {
            showHomeScreen(repo.session());
        }
        updatePipParams();
    }

    /**
     * Builds player options for a spec and starts it. It does nothing for a null or empty URL or
     * while a vehicle block is active. The options follow the football-mode preference and the
     * saved aspect, and per-stream UI state is reset. While casting, the options go to the remote
     * device instead of the local player.
     */
    private void startSpecPlayback(DalModels.PlaySpec spec, long startMs, boolean fullscreen) {
        if (spec == null || spec.url.isEmpty() || aaosBlocked) return;
        DalModels.Preferences prefs = repo.preferences();
        // The liveTurbo option is set only for live streams in a demo session.
        boolean liveTurbo = spec.live && repo.session() != null && repo.session().demo;
        PlayerOptions opts;
        try {
            opts = new PlayerOptions(
                    spec.url,
                    "media3",
                    defaultMediaHeaders(),
                    spec.live,
                    prefs.footballMode,
                    Math.max(0, startMs),
                    liveTurbo
            );
        } catch (IllegalArgumentException e) {
            // When PlayerOptions rejects the URL with an IllegalArgumentException, the alternate
            // URL is tried once and then cleared, so neither this path nor tryAlternateSpecFormat
            // uses it again.
            if (spec.alternateUrl != null && !spec.alternateUrl.isEmpty()
                    && !spec.alternateUrl.equals(spec.url)) {
                spec.url = spec.alternateUrl;
                spec.alternateUrl = "";
                try {
                    opts = new PlayerOptions(
                            spec.url,
                            "media3",
                            defaultMediaHeaders(),
                            spec.live,
                            prefs.footballMode,
                            Math.max(0, startMs),
                            liveTurbo
                    );
                } catch (IllegalArgumentException e2) {
                    if (fullscreen && playerHudView != null) {
                        playerHudView.showPlayerError("Endereço de mídia inválido.");
                    } else {
                        Toast.makeText(MainActivity.this, "Endereço de mídia inválido.", Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
            } else {
                if (fullscreen && playerHudView != null) {
                    playerHudView.showPlayerError("Endereço de mídia inválido.");
                } else {
                    Toast.makeText(MainActivity.this, "Endereço de mídia inválido.", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
        DalModels.VideoTransform xform = repo.storage().loadVideoTransform();
        // Fullscreen outside PiP uses the saved aspect and transform; the docked preview and PiP
        // use "contain" with no transform.
        if (fullscreen && !inPipMode) {
            player.setAspect(prefs.aspect);
            player.setVideoTransform(xform.scaleX, xform.scaleY, xform.offsetYDp);
        } else {
            player.setAspect("contain");
            player.setVideoTransform(1.0f, 1.0f, 0);
        }
        // The saved subtitle style is applied only to non-live streams.
        if (!spec.live) {
            applyNativeSubtitleStyle(repo.storage().loadSubtitleStyle());
        }
        player.setPreferredTrackLanguages(prefs.preferredAudioLang, prefs.preferredTextLang);
        // Per-stream state is reset: the dismissed auto-next episode, the warning flag and a
        // pending double-back press.
        autoNextDismissedEpisodeId = "";
        autoNextWarned = false;
        lastPlayerBackExitMs = 0L;
        if (playerHudView != null) {
            playerHudView.setPlayerBrightness(prefs.playerBrightness);
            playerHudView.setVideoControlState(prefs.aspect, xform.scaleX, xform.scaleY, xform.offsetYDp);
            playerHudView.hideAutoNextCountdown();
        }
        // While casting, the new stream is loaded on the remote device instead of the local
        // player, unless "Reproduzir aqui" is bringing it back while the remote stops. The HUD
        // error and PiP state are then left unchanged.
        if (cast != null && cast.isActive() && !castTransferringToLocal) {
            cast.loadOrReplace(opts, spec.name, Math.max(0, startMs), true);
            return;
        }
        player.play(opts);
        // The HUD error is cleared only for fullscreen starts, and the PiP parameters follow the
        // new stream.
        if (fullscreen) playerHudView.clearError();
        updatePipParams();
    }

    private void launchCastChooser() {
        // Casting needs an active spec with a URL; a vehicle block stops it silently.
        if (cast == null || activeSpec == null || activeSpec.url.isEmpty()) {
            Toast.makeText(MainActivity.this, "Selecione um vídeo ou canal antes de transmitir.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (aaosBlocked) return;
        // On API 33 and newer, phones and tablets need NEARBY_WIFI_DEVICES. The request is
        // remembered, and the chooser opens from onRequestPermissionsResult whether or not the
        // permission is granted.
        if (!television && Build.VERSION.SDK_INT >= 33
                && checkSelfPermission("android.permission.NEARBY_WIFI_DEVICES") != PackageManager.PERMISSION_GRANTED) {
            pendingCastChooser = true;
            requestPermissions(new String[]{"android.permission.NEARBY_WIFI_DEVICES"}, REQUEST_NEARBY_WIFI);
            return;
        }
        launchCastChooserInternal();
    }

    private void launchCastChooserInternal() {
        if (cast == null || activeSpec == null || activeSpec.url.isEmpty() || aaosBlocked) return;
        DalModels.Preferences prefs = repo.preferences();
        long positionMs = 0L;
        // The remote starts at the local position for VOD and at 0 for live. liveTurbo is always
        // false for cast.
        if (latestPlayerState != null && !activeSpec.live) {
            positionMs = latestPlayerState.positionMs;
        }
        PlayerOptions opts = new PlayerOptions(
                activeSpec.url,
                "media3",
                defaultMediaHeaders(),
                activeSpec.live,
                prefs.footballMode,
                positionMs,
                false
        );
        cast.showChooser(opts, activeSpec.name, positionMs, true);
    }

    private void togglePlayPause() {
        if (aaosBlocked) return;
        // While casting, the remote snapshot state decides the action: "playing" pauses and any
        // other state plays.
        if (cast != null && cast.isActive()) {
            JSONObject snapshot = cast.snapshotJSONObject();
            String castState = snapshot != null ? snapshot.optString("state", "") : "";
            if ("playing".equalsIgnoreCase(castState)) {
                cast.pause();
            } else {
                cast.play();
            }
            return;
        }
        if (player != null) {
            // wantsPlayback true means the user asked to play, so the toggle pauses; progress is
            // saved after each toggle.
            boolean pause = player.wantsPlayback();
            player.pause(pause);
            saveProgressNow();
        }
    }

    /**
     * Keeps the earliest programme end that is still in the future. Example: with now at 1000 and
     * ends of 900, 1500 and 1200, the result is 1200. With no future end, 0 turns the refresh
     * check off.
     */
    private void updateTrackedEpgBoundary(List<DalModels.EpgItem> items) {
        long nowMs = System.currentTimeMillis();
        long earliestEnd = 0L;
        if (items != null) {
            for (DalModels.EpgItem item : items) {
                if (item == null || item.endTimestampMs <= nowMs) continue;
                if (earliestEnd == 0L || item.endTimestampMs < earliestEnd) {
                    earliestEnd = item.endTimestampMs;
                }
            }
        }
        activeLiveEpgEndMs = earliestEnd;
    }

    private void refreshActiveLiveEpg(final DalModels.MediaItem channel) {
        if (repo == null || channel == null) return;
        repo.loadShortEpg(channel, new DalModels.Callback<List<DalModels.EpgItem>>() {
            @Override public void onResult(List<DalModels.EpgItem> items) {
                // Ignored if the user has switched channel meanwhile; the boundary, preview and
                // HUD EPG are then updated together.
                if (activeLiveChannel == null || !activeLiveChannel.id.equals(channel.id)) return;
                updateTrackedEpgBoundary(items);
                if (liveTvView != null) liveTvView.bindEpg(items);
                if (playerHudView != null && "player".equals(screen)) {
                    playerHudView.updateShortEpg(items);
                }
            }

            @Override public void onError(DalModels.DalException error) {
            }
        });
    }

    /**
     * Zaps to the next channel in the current list that is not locked, wrapping around the ends.
     * Protection is reapplied to each candidate with the current preferences and PIN state. If
     * every channel is locked, a toast explains it.
     */
    private void stepLiveChannel(int direction) {
        if (currentLiveList == null || currentLiveList.isEmpty() || direction == 0) return;
        int count = currentLiveList.size();
        int activeIndex = -1;
        if (activeLiveChannel != null) {
            // Localiza o canal em exibição pelo ID.
            for (int i = 0; i < count; i++) {
                if (currentLiveList.get(i).id.equals(activeLiveChannel.id)) {
                    activeIndex = i;
                    break;
                }
            }
        }
        DalModels.Preferences prefs = repo.preferences();
        boolean unlocked = repo.storage().isUnlocked();
        DalModels.MediaItem pick = null;

        // Percorre a lista em ordem de zapping, pulando canais bloqueados por PIN.
        // O índice é normalizado para ficar sempre positivo, mesmo andando para trás.
        for (int offset = 1; offset <= count; offset++) {
            int idx;
            if (activeIndex < 0) {
                // Canal ativo não localizado: começa no primeiro ou no último canal conforme a direção.
                if (direction > 0) {
                    // If the active channel is not in the list, forward stepping starts at index 0
                    // and backward stepping at the last index.
                    idx = (offset - 1) % count;
                } else {
                    idx = (count - offset) % count;
                }
            } else {
                int step = (direction > 0) ? offset : -offset;
                int preIdx = activeIndex + step;
                // The double modulo keeps the index non-negative. With 5 channels, active index 0
                // and direction -1, offset 1 gives -1, and ((-1 % 5) + 5) % 5 = 4.
                idx = ((preIdx % count) + count) % count;
            }

            DalModels.MediaItem cand = currentLiveList.get(idx);
            if (cand == null) continue;
            // applyProtection updates the candidate's locked flag in place before it is tested.
            DalAdultRules.applyProtection(cand, prefs, unlocked);
            if (!cand.locked) {
                pick = cand;
                break;
            }
        }

        if (pick == null) {
            Toast.makeText(MainActivity.this, "Todos os canais desta lista estão bloqueados por PIN.", Toast.LENGTH_SHORT).show();
            return;
        }

        // On the player screen the zap stays fullscreen with the compact banner; on the live
        // screen the preview switches and the grid focuses the new channel.
        if ("player".equals(screen)) {
            playLiveChannelFullscreen(pick, true);
        } else if ("live".equals(screen)) {
            handleLiveChannelClicked(pick);
            if (liveTvView != null) liveTvView.focusActiveChannel(pick.id);
        }
    }

    private void stepEpisode(int direction) {
        if (activeSeriesDetails == null || activeEpisode == null) return;
        // Progress of the current episode is saved before moving; an index out of range does
        // nothing.
        saveProgressNow();
        int index = indexOfEpisode(activeSeriesDetails, activeEpisode) + direction;
        if (index < 0 || index >= activeSeriesDetails.episodes.size()) return;
        playSeriesEpisode(activeSeriesItem, activeSeriesDetails, activeSeriesDetails.episodes.get(index), false);
    }

    /**
     * Finds an episode by id; returns -1 when either argument is null or no id matches.
     */
    private static int indexOfEpisode(DalModels.SeriesDetails details, DalModels.EpisodeItem episode) {
        if (details == null || episode == null) return -1;
        for (int i = 0; i < details.episodes.size(); i++) {
            if (details.episodes.get(i).id.equals(episode.id)) return i;
        }
        return -1;
    }

    private void stopPlaybackInternal() {
        // The launch counter moves first so a deferred start cannot fire, then progress is saved
        // while activeSpec still exists.
        playbackLaunchSeq++;
        saveProgressNow();
        handler.removeCallbacks(progressTimer);
        progressTimerScheduled = false;
        // The sleep timer is switched off, so a later stream starts without it.
        setSleepTimerMinutes(0); // desliga o cronômetro ao sair de tudo
        activeLiveEpgEndMs = 0L;
        lastKeepScreenOn = false;
        if (player != null) player.stop();
        if (liveTvView != null) liveTvView.detachDockedPlayer();
        if (playerHudView != null) {
            playerHudView.detachFullscreenPlayer(player);
            playerHudView.setExternalSubtitles(java.util.Collections.<DalModels.CueItem>emptyList(), null);
            playerHudView.hideAutoNextCountdown();
        }
        autoNextDismissedEpisodeId = "";
        autoNextWarned = false;
        activeSpec = null;
        latestPlayerState = null;
        activeLiveChannel = null;
        previousLiveChannel = null;
        activeSeriesItem = null;
        activeSeriesDetails = null;
        activeEpisode = null;
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        resetWindowBrightness();
        updatePipParams();
    }

    /**
     * Saves progress and posts itself again every 15 seconds, but only while a VOD spec is
     * playing; otherwise it stops and the next playing state starts it again.
     */
    private final Runnable progressTimer = new Runnable() {
        @Override public void run() {
            progressTimerScheduled = false;
            saveProgressNow();
            if (activeSpec != null && !activeSpec.live && latestPlayerState != null && latestPlayerState.playing) {
                progressTimerScheduled = true;
                handler.postDelayed(this, 15000L);
            }
        }
    };


    /**
     * Request code for the nearby Wi-Fi permission, matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_NEARBY_WIFI = 4102;
    private static int parseSafeInt(String value, int defaultValue) {
        // Any failure, including a null value, returns the default; " 3 " parses as 3.
        try { return Integer.parseInt(value.trim()); } catch (Exception e) { return defaultValue; }
    }

    private void saveProgressNow() {
        if (repo == null || activeSpec == null || activeSpec.item == null) return;
        // Live and catch-up streams never save progress.
        if (activeSpec.live || "catchup".equals(activeSpec.kind)) return;
        if (playerHudView != null) playerHudView.flushPendingSeek();
        DalRedNativePlayer.State state = latestPlayerState;
        if (player != null) {
            // A fresh snapshot is preferred; if the player throws IllegalStateException, the last
            // reported state is used.
            try { state = player.snapshot(); latestPlayerState = state; } catch (IllegalStateException ignored) {}
        }
        // Nothing is saved without a known duration or while idle.
        if (state == null || state.durationMs <= 0 || "idle".equals(state.status)) return;
        if ("loading".equals(state.status) && state.positionMs <= 0) return;
        // While loading, a position near zero is not trusted. With a saved point past 15 seconds
        // (say 600 s) and a reported 1500 ms, the save is skipped so the resume point is not
        // overwritten during startup.
        if ("loading".equals(state.status) && activeSpec.positionSec > 15 && state.positionMs < 2000L) return;
        double posSec = state.positionMs / 1000.0;
        double durSec = state.durationMs / 1000.0;
        activeSpec.positionSec = posSec;
        activeSpec.durationSec = durSec;
        repo.saveProgress(activeSpec.item, posSec, durSec);
    }

    private Map<String, String> defaultMediaHeaders() {
        // A new map is built for each request, holding only the User-Agent of the shared HTTP
        // client.
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("User-Agent", http.userAgent());
        return headers;
    }

    private boolean shouldShowHomeLockButton() {
        // The home lock button appears only while the parental PIN is unlocked and parental
        // control or blocked categories are configured.
        if (repo == null || !repo.storage().isUnlocked()) return false;
        DalModels.Preferences prefs = repo.preferences();
        return prefs.parentalEnabled || !prefs.blockedCategories.isEmpty();
    }

    /**
     * Reapplies parental state to the visible screens: home is rebound, and the live grid (also
     * from the player screen) or the catalog page reloads with its current filter.
     */
    private void refreshCurrentScreenAfterParentalChange() {
        if (repo == null) return;
        DalModels.Preferences prefs = repo.preferences();
        if (homeView != null && repo.isLoggedIn()) {
            homeView.bindSession(repo.session(), shouldShowHomeLockButton(), prefs.tmdb, prefs.tmdbBackdrop);
            loadHomeContinue();
        }
        if (("live".equals(screen) || "player".equals(screen)) && liveTvView != null) {
            loadLiveCatalog(currentLiveCategory, currentLiveQuery, currentLiveSort, false, true);
        } else if ("catalog".equals(screen) && catalogView != null) {
            loadCatalogPage(currentCatalogKind, catalogView.currentSelectedCategoryId(),
                    catalogView.currentQuery(), catalogView.currentSortMode(), false);
        }
    }

    private void requestPinThen(final Runnable onUnlocked) {
        // After a correct PIN, home is rebound so the lock button appears, then the caller's
        // action runs.
        dialogs.showPinDialog("Digite o PIN parental", new Runnable() {
            @Override public void run() {
                DalModels.Preferences prefs = repo.preferences();
                if (homeView != null) {
                    homeView.bindSession(repo.session(), shouldShowHomeLockButton(), prefs.tmdb, prefs.tmdbBackdrop);
                }
                onUnlocked.run();
            }
        });
    }

    private DialogsUi.GuideListener guideListener() {
        return new DialogsUi.GuideListener() {
            // Plays a past programme from the guide in fullscreen with a return to live TV. The
            // launch counter moves on so a deferred VOD start is cancelled. A PIN requirement
            // retries the whole call after unlocking.
            @Override public void onPlayCatchup(final DalModels.MediaItem channel, final DalModels.EpgItem program) {
                try {
                    final DalModels.PlaySpec spec = repo.buildCatchupPlaySpec(channel, program);
                    playbackLaunchSeq++;
                    activeLiveChannel = channel;
                    activeSeriesItem = null;
                    activeSeriesDetails = null;
                    activeEpisode = null;
                    activeSpec = spec;
                    returnAfterPlayerScreen = "live";
                    liveTvView.detachDockedPlayer();
                    playerHudView.setHasPreviousChannel(false);
                    playerHudView.setExternalSubtitles(java.util.Collections.<DalModels.CueItem>emptyList(), null);
                    playerHudView.bindSpec(spec, currentLiveList, false, false, repo.preferences().aspect);
                    playerHudView.attachFullscreenPlayer(player);
                    showScreen("player");
                    startSpecPlayback(spec, 0L, true);
                } catch (DalModels.DalException e) {
                    if ("PARENTAL_PIN_REQUIRED".equals(e.code)) {
                        requestPinThen(new Runnable() {
                            @Override public void run() {
                                onPlayCatchup(channel, program);
                            }
                        });
                    } else {
                        Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        };
    }

    private DialogsUi.PlayerSettingsListener playerSettingsListener() {
        return new DialogsUi.PlayerSettingsListener() {
            @Override public void onAspectChanged(String aspect) {
                // On the fullscreen player outside PiP the chosen aspect and saved transform are
                // applied; in the live preview the video stays "contain".
                DalModels.VideoTransform xform = repo.storage().loadVideoTransform();
                if (player != null && "player".equals(screen) && !inPipMode) {
                    player.setAspect(aspect);
                    player.setVideoTransform(xform.scaleX, xform.scaleY, xform.offsetYDp);
                } else if (player != null && "live".equals(screen)) {
                    player.setAspect("contain");
                    player.setVideoTransform(1.0f, 1.0f, 0);
                }
                if (playerHudView != null) {
                    playerHudView.setVideoControlState(aspect, xform.scaleX, xform.scaleY, xform.offsetYDp);
                }
            }

            @Override public void onLiveFormatChanged(String format) {
                reloadActiveLiveChannel();
            }

            @Override public void onSpeedChanged(float speed) {
                if (player != null) player.setSpeed(speed);
            }

            @Override public void onSleepTimerChanged(int minutes) {
                // Changes made from the settings dialog show a confirmation toast.
                setSleepTimerMinutes(minutes, true);
            }

            @Override public int currentSleepTimerMinutes() {
                return sleepTimerMinutes;
            }

            @Override
            public void onBrightnessChanged(int value) {
                if (repo == null) return;
                DalModels.Preferences prefs = repo.preferences();
                prefs.playerBrightness = DalStorage.clampBrightness(value);
                repo.storage().savePreferences(prefs);
                if (playerHudView != null) playerHudView.setPlayerBrightness(prefs.playerBrightness);
            }
            @Override public void onTrackSelected(int trackType, String value, String language) {
                if (repo == null) return;
                // Choosing an embedded text track other than "off" clears any external cues, so
                // only one subtitle source shows.
                if (trackType == DalRedNativePlayer.TEXT && !"off".equals(value)
                        && playerHudView != null) {
                    playerHudView.setExternalSubtitles(java.util.Collections.<DalModels.CueItem>emptyList(), null);
                }
                DalModels.Preferences prefs = repo.preferences();
                if (trackType == DalRedNativePlayer.AUDIO) {
                    prefs.preferredAudioLang = language != null ? language : "";
                } else if (trackType == DalRedNativePlayer.TEXT) {
                    // The text preference stores "off" literally; otherwise it stores the track
                    // language, or "" when the language is null.
                    prefs.preferredTextLang = "off".equals(value) ? "off"
                            : (language != null ? language : "");
                }
                repo.storage().savePreferences(prefs);
                if (player != null) player.setPreferredTrackLanguages(prefs.preferredAudioLang, prefs.preferredTextLang);
            }
        };
    }

    private void setSleepTimerMinutes(int minutes) {
        setSleepTimerMinutes(minutes, false);
    }

    /**
     * Sets the sleep timer: 0 turns it off, -1 stops at the end of the episode (handled in
     * onEnded), and a positive value stops after that many minutes. Each call cancels the previous
     * tick and the 30-second warning.
     */
    private void setSleepTimerMinutes(int minutes, boolean showToast) {
        int previousTotalMins = sleepTimerMinutes;
        handler.removeCallbacks(sleepTimerTick);
        sleepWarned = false;
        sleepTimerMinutes = minutes;

        if (minutes == 0) {
            sleepTimerEndMs = 0L;
            if (playerHudView != null) playerHudView.setSleepTimerLabel("");
            // The "off" toast appears only when asked for and only if a timer was running before.
            if (showToast && previousTotalMins != 0) Toast.makeText(MainActivity.this, "Despertador desligado.", Toast.LENGTH_SHORT).show();
            return;
        }

        if (minutes < 0) {
            sleepTimerEndMs = 0L;
            if (playerHudView != null) playerHudView.setSleepTimerLabel("Parar ao fim");
            Toast.makeText(MainActivity.this, "Despertador definido para o fim do episódio.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Example: 30 minutes sets the end to now plus 1800000 ms; the first check runs 15 seconds
        // later.
        sleepTimerEndMs = System.currentTimeMillis() + (minutes * 60000L);
        if (playerHudView != null) playerHudView.setSleepTimerLabel("Parar em " + minutes + "m");
        Toast.makeText(MainActivity.this, "Despertador ajustado para " + minutes + " minutos.", Toast.LENGTH_SHORT).show();
        handler.postDelayed(sleepTimerTick, 15000L);
    }

    private final Runnable sleepTimerTick = new Runnable() {
        @Override public void run() {
            // In the off or end-of-episode modes, the tick only fixes the label and does not post
            // itself again.
            if (sleepTimerMinutes <= 0 || sleepTimerEndMs <= 0) {
                if (playerHudView != null) playerHudView.setSleepTimerLabel(sleepTimerMinutes == -1 ? "Parar ao fim" : "");
                return;
            }
            long now = System.currentTimeMillis();
            long remainingMs = sleepTimerEndMs - now;

            // When time is up, the timer turns off and playback closes: through the player exit on
            // the player screen, otherwise through a full stop.
            if (remainingMs <= 0L) {
                setSleepTimerMinutes(0, false);
                Toast.makeText(MainActivity.this, "Despertador: reprodução encerrada.", Toast.LENGTH_LONG).show();
                if ("player".equals(screen)) {
                    exitFullscreenPlayer(true);
                } else {
                    stopPlaybackInternal();
                }
                return;
            }

            // Avisa 30s antes
            if (!sleepWarned && remainingMs <= 30000L) {
                sleepWarned = true;
                Toast.makeText(MainActivity.this, "Despertador: encerrando em 30s.", Toast.LENGTH_SHORT).show();
            }

            if (playerHudView != null) {
                // Minutes are rounded up: 61000 ms shows 2 and 1000 ms shows 1.
                long remainingMinutes = Math.max(1L, (remainingMs + 59999L) / 60000L);
                playerHudView.setSleepTimerLabel("Parar em " + remainingMinutes + "m");
            }
            
            // The tick posts itself again every 15 seconds until the Activity finishes.
            if (!isFinishing()) handler.postDelayed(this, 15000L);
        }
    };

    private void updateAutoNextCountdown(DalRedNativePlayer.State state) {
        // The countdown is only for fullscreen episodes that have a next episode, are at least 3
        // minutes long and are not covered by PiP or the end-of-episode timer.
        if (playerHudView == null || activeSpec == null || activeSpec.live || inPipMode
                || !"player".equals(screen) || activeSeriesDetails == null || activeEpisode == null
                || sleepTimerMinutes == -1 || state == null || state.durationMs < 180000L) {
            return;
        }
        if (activeEpisode.id.equals(autoNextDismissedEpisodeId)) {
            if (playerHudView.isAutoNextVisible()) playerHudView.hideAutoNextCountdown();
            return;
        }
        DalModels.Preferences prefs = repo != null ? repo.preferences() : null;
        if (prefs != null && !prefs.autoNextEpisode) return;
        int currentIndex = indexOfEpisode(activeSeriesDetails, activeEpisode);
        if (currentIndex < 0 || currentIndex + 1 >= activeSeriesDetails.episodes.size()) return;
        long remainingMs = state.durationMs - state.positionMs;
        // The card shows only in the last 15 seconds. Once shown, it stays until more than 16
        // seconds remain, for example after a seek back.
        if (remainingMs <= 0 || remainingMs > 15000L) {
            if (playerHudView.isAutoNextVisible() && remainingMs > 16000L) {
                playerHudView.hideAutoNextCountdown();
            }
            return;
        }
        // Seconds are rounded up: 14001 ms shows 15.
        int secondsLeft = (int) Math.max(1L, (remainingMs + 999L) / 1000L);
        DalModels.EpisodeItem nextEp = activeSeriesDetails.episodes.get(currentIndex + 1);
        playerHudView.showAutoNextCountdown(nextEp.label(), secondsLeft, true);
    }

    private void applyNativeSubtitleStyle(DalModels.SubtitleStylePref style) {
        if (player == null || style == null) return;
        // Errors from the native player are ignored, and the HUD's own subtitle style is
        // unaffected.
        try {
            player.setSubtitleStyle(new DalRedNativePlayer.SubtitleStyle(
                    style.sizeSp,
                    style.foreground,
                    style.background,
                    true,
                    0.08f));
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Resolves a typed channel number and plays it. The lookup tries, in order, a channel with
     * that number in the current list, one in the cached full list, then the item at that position
     * in the current list, then in the full list. zap selects fullscreen feedback and playback
     * instead of the live grid.
     */
    private void selectChannelByNumber(int number, boolean zap) {
        // Zero or negative numbers are reported as not found.
        if (number <= 0) {
            String message = "Canal " + number + " não encontrado";
            if (zap && playerHudView != null) {
                playerHudView.showNumericZapResult(message);
            } else if (liveTvView != null) {
                liveTvView.showNumericChannelResult(message);
            }
            return;
        }
        DalModels.MediaItem channel = null;
        if (currentLiveList != null) {
            for (int i = 0; i < currentLiveList.size(); i++) {
                if (currentLiveList.get(i).number == number) {
                    channel = currentLiveList.get(i);
                    break;
                }
            }
        }
        List<DalModels.MediaItem> all = null;
        if (channel == null && repo != null) {
            all = repo.cachedAllLiveChannels();
        }
        if (channel == null && all != null) {
            for (int i = 0; i < all.size(); i++) {
                if (all.get(i).number == number) {
                    channel = all.get(i);
                    break;
                }
            }
        }
        if (channel == null && currentLiveList != null) {
            // Positional fallback: with no channel numbered 7, number 7 picks index 6 if the list
            // is long enough.
            int idx = number - 1;
            if (idx < currentLiveList.size()) channel = currentLiveList.get(idx);
        }
        if (channel == null && all != null) {
            int idx = number - 1;
            if (idx < all.size()) channel = all.get(idx);
        }
        if (channel == null) {
            String message = "Canal " + number + " não encontrado";
            if (zap && playerHudView != null) {
                playerHudView.showNumericZapResult(message);
            } else if (liveTvView != null) {
                liveTvView.showNumericChannelResult(message);
            }
            return;
        }
        // Protection is reapplied first, so a protected channel reaches the PIN prompt in the play
        // path.
        DalAdultRules.applyProtection(channel, repo.preferences(), repo.storage().isUnlocked());
        String detail = number + " · " + channel.displayName();
        if (zap) {
            if (playerHudView != null) playerHudView.showNumericZapResult(detail);
            playLiveChannelFullscreen(channel);
        } else {
            if (liveTvView != null) {
                liveTvView.showNumericChannelResult(detail);
                liveTvView.focusActiveChannel(channel.id);
            }
            handleLiveChannelClicked(channel);
        }
    }

    private DialogsUi.SettingsListener settingsListener() {
        return new DialogsUi.SettingsListener() {
            // With contentChanged the catalog cache is dropped. Aspect and brightness are
            // reapplied for the current screen, and that screen's data reloads: live and catalog
            // reload quietly in the background, and home reloads its hero and continue row.
            @Override public void onPreferencesChanged(boolean contentChanged) {
                if (contentChanged) repo.invalidateCatalogCache();
                DalModels.Preferences prefs = repo.preferences();
                DalModels.VideoTransform xform = repo.storage().loadVideoTransform();
                if (player != null && "player".equals(screen) && !inPipMode) {
                    player.setAspect(prefs.aspect);
                    player.setVideoTransform(xform.scaleX, xform.scaleY, xform.offsetYDp);
                } else if (player != null && "live".equals(screen)) {
                    player.setAspect("contain");
                    player.setVideoTransform(1.0f, 1.0f, 0);
                }
                if (playerHudView != null) {
                    playerHudView.setPlayerBrightness(prefs.playerBrightness);
                    playerHudView.setVideoControlState(prefs.aspect, xform.scaleX, xform.scaleY, xform.offsetYDp);
                }
                if ("home".equals(screen)) {
                    homeView.bindSession(repo.session(), shouldShowHomeLockButton(), prefs.tmdb, prefs.tmdbBackdrop);
                    loadHeroIfEnabled();
                    loadHomeContinue();
                } else if ("live".equals(screen)) {
                    if (homeView != null) homeView.bindSession(repo.session(), shouldShowHomeLockButton(), prefs.tmdb, prefs.tmdbBackdrop);
                    loadLiveCatalog(currentLiveCategory, currentLiveQuery, currentLiveSort, false, true);
                } else if ("catalog".equals(screen)) {
                    if (homeView != null) homeView.bindSession(repo.session(), shouldShowHomeLockButton(), prefs.tmdb, prefs.tmdbBackdrop);
                    loadCatalogPage(currentCatalogKind,
                            catalogView != null ? catalogView.currentSelectedCategoryId() : "",
                            catalogView != null ? catalogView.currentQuery() : "",
                            catalogView != null ? catalogView.currentSortMode() : "default",
                            false);
                } else if ("player".equals(screen)) {
                    if (homeView != null) homeView.bindSession(repo.session(), shouldShowHomeLockButton(), prefs.tmdb, prefs.tmdbBackdrop);
                    if (liveTvView != null) loadLiveCatalog(currentLiveCategory, currentLiveQuery, currentLiveSort, false, true);
                }
            }

            @Override public void onRefreshCatalogRequested() {
                refreshCatalogFromServer();
            }

            @Override public void onSwitchAccountRequested(DalModels.SavedAccess access) {
                stopPlaybackInternal();
                if (access == null) return;
                // A saved access without a mode is treated as "panel". Each mode needs its own
                // field (m3u URL, DNS or partner code); otherwise the saved user and password are
                // used.
                String mode = access.mode != null ? access.mode : "panel";
                if ("m3u".equalsIgnoreCase(mode) && access.m3uUrl != null && !access.m3uUrl.isEmpty()) {
                    performAltLogin("m3u", "", "", access.m3uUrl, "", "", access.provider);
                } else if ("xc".equalsIgnoreCase(mode) && access.dns != null && !access.dns.isEmpty()) {
                    performAltLogin("xc", "", access.dns, "", access.username, access.password, access.provider);
                } else if ("code".equalsIgnoreCase(mode) && access.partnerCode != null && !access.partnerCode.isEmpty()) {
                    performAltLogin("code", access.partnerCode, "", "", access.username, access.password, "");
                } else {
                    performLogin(access.username, access.password, false);
                }
            }

            @Override public void onAddAccountRequested(String username, String password) {
                stopPlaybackInternal();
                performLogin(username, password, false);
            }

            @Override public void onLogoutRequested() {
                // Playback stops first, and the login screen shows whether logout succeeds or
                // fails.
                stopPlaybackInternal();
                repo.logout(new DalModels.Callback<Boolean>() {
                    @Override public void onResult(Boolean ok) {
                        if (loginView != null) loginView.prefillCredentials("", "");
                        showScreen("login");
                    }

                    @Override public void onError(DalModels.DalException error) {
                        showScreen("login");
                    }
                });
            }
        };
    }

    /**
     * Routes keys by screen. The HUD handles keys first on the player screen, Escape acts as back,
     * channel and media keys work on the live screen, play keys click the focused view on home and
     * catalog, and an arrow key with nothing focused gives focus back to the window.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        int action = event.getAction();
        if ("player".equals(screen) && playerHudView != null && playerHudView.dispatchKeyEvent(event)) {
            return true;
        }
        if (code == KeyEvent.KEYCODE_ESCAPE) {
            // Escape is consumed on key-down and acts on key-up, so one press produces one back
            // action.
            if (action == KeyEvent.ACTION_DOWN) return true;
            if (action == KeyEvent.ACTION_UP) {
                handleBack();
                return true;
            }
        }
        if ("live".equals(screen)) {
            // Troca de canal pelas teclas CHANNEL_UP/DOWN e MEDIA_NEXT/PREVIOUS do controle remoto.
            if (code == KeyEvent.KEYCODE_CHANNEL_UP || code == KeyEvent.KEYCODE_MEDIA_NEXT) {
                // Only the first key-down acts; held keys repeat but are consumed without zapping
                // again.
                if (action == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) stepLiveChannel(1);
                return true;
            }
            if (code == KeyEvent.KEYCODE_CHANNEL_DOWN || code == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                if (action == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) stepLiveChannel(-1);
                return true;
            }
            if (code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                    || code == KeyEvent.KEYCODE_MEDIA_PAUSE
                    || code == KeyEvent.KEYCODE_MEDIA_PLAY) {
                if (activeLiveChannel != null) {
                    if (action == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                        // PLAY only resumes, PAUSE only pauses, and PLAY_PAUSE toggles. With an
                        // active channel, every action of these keys is consumed.
                        boolean wantsPlayback = player != null && player.wantsPlayback();
                        if (code == KeyEvent.KEYCODE_MEDIA_PLAY) {
                            if (!wantsPlayback) togglePlayPause();
                        } else if (code == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                            if (wantsPlayback) togglePlayPause();
                        } else {
                            togglePlayPause();
                        }
                    }
                    return true;
                }
                // Sem canal ativo: PLAY_PAUSE/PLAY viram clique na view com foco, exceto em campo de texto
                if (code != KeyEvent.KEYCODE_MEDIA_PAUSE && !(getCurrentFocus() instanceof EditText)) {
                    if (action == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                        if (getCurrentFocus() != null) getCurrentFocus().performClick();
                    }
                    return true;
                }
            }
        }
        // Na Home ou no Catálogo, PLAY_PAUSE/PLAY repassam um clique para o elemento com foco,
        // a menos que um campo de texto de busca esteja focado para digitação.
        if (("catalog".equals(screen) || "home".equals(screen))
                && (code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || code == KeyEvent.KEYCODE_MEDIA_PLAY)
                && !(getCurrentFocus() instanceof EditText)) {
            // The click fires once on the first key-down; the key is consumed even when nothing
            // has focus.
            if (action == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                if (getCurrentFocus() != null) {
                    getCurrentFocus().performClick();
                }
            }
            return true;
        }
        // Fallback DPAD: se nenhuma view detém foco real (pode acontecer após transições ou
        // navegação lateral sem widget focável intermediário), garante que a janela principal
        // redirecione o foco para seus filhos assim que o usuário pressionar uma seta.
        if (action == KeyEvent.ACTION_DOWN &&
                (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN ||
                 code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            if (getCurrentFocus() == null) {
                View decor = getWindow() != null ? getWindow().getDecorView() : null;
                // The arrow press only restores focus and is consumed; the next press moves it.
                if (decor != null && decor.requestFocus()) {
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override public void onBackPressed() {
        handleBack();
    }

    /**
     * Back walks up one level at a time: the HUD or the live and catalog views get a first chance
     * to handle it, then the screen closes. Home and login need two presses to exit, and any
     * unexpected screen finishes at once.
     */
    private void handleBack() {
        if ("player".equals(screen)) {
            if (playerHudView != null && playerHudView.handleBackKey()) return;
            // VOD: exige um segundo Voltar em até 2,5s para sair do vídeo
            if (activeSpec != null && !activeSpec.live && (playerHudView == null || !playerHudView.isErrorVisible())) {
                long now = System.currentTimeMillis();
                // Example: a press at 0 ms shows the hint; a second press at 2000 ms exits, but
                // one at 3000 ms shows the hint again and restarts the window.
                if (lastPlayerBackExitMs == 0L || now - lastPlayerBackExitMs > 2500L) {
                    lastPlayerBackExitMs = now;
                    Toast.makeText(this, "Pressione Voltar novamente para sair do vídeo.", Toast.LENGTH_SHORT).show();
                    return;
                }
                lastPlayerBackExitMs = 0L;
            }
            // For live the stream can return to the docked preview; VOD stops.
            exitFullscreenPlayer(activeSpec == null || !activeSpec.live);
            return;
        }
        if ("live".equals(screen)) {
            if (liveTvView != null && liveTvView.handleBackKey()) return;
            stopPlaybackAndReturnHome();
            return;
        }
        if ("catalog".equals(screen)) {
            if (catalogView != null && catalogView.handleBackKey()) return;
            showHomeScreen(repo.session());
            return;
        }
        if (!"home".equals(screen) && !"login".equals(screen)) {
            finish();
            return;
        }
        // Home/login: fecha o app com dois Voltar em até 2,5s
        long now = System.currentTimeMillis();
        // Two presses within 2500 ms close the app; the stored time is cleared so a third press
        // starts over.
        if (lastBackExitPressMs != 0L && now - lastBackExitPressMs <= 2500L) {
            lastBackExitPressMs = 0L;
            finish();
            return;
        }
        lastBackExitPressMs = now;
        Toast.makeText(this, "Pressione Voltar novamente para sair.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Time of the first back press on home or login, or 0 when no press is pending.
     */
    private long lastBackExitPressMs = 0L;
    /**
     * Time of the first back press on VOD in the player; startSpecPlayback resets it to 0 for each
     * stream.
     */
    private long lastPlayerBackExitMs = 0L;
    /**
     * Kept as Object so only the Api33 helper refers to the API 33 callback type.
     */
    private Object api33BackCallback;
    /**
     * Set while the nearby Wi-Fi permission dialog is open for casting; onRequestPermissionsResult
     * consumes it.
     */
    private boolean pendingCastChooser;
    /**
     * Set when the favourite-team extra arrives before home can show; showHomeScreen clears it and
     * opens the modal.
     */
    private boolean pendingOpenFavTeamFromIntent;
    /**
     * Set by the network monitor on a loss, so only the next available network triggers a
     * reconnect.
     */
    private boolean networkWasLost;
    private boolean autoNextWarned;
    // Meu Time — alerta pré-jogo in-app
    private LinearLayout favAlertBanner;
    private TextView favAlertTitleTv;
    private TextView favAlertSubTv;
    private DalModels.FavoriteTeamSchedule cachedFavTeamSchedule;
    /** Timer periódico: verifica a agenda do time favorito a cada 60s para detectar jogos iminentes. */
    private final Runnable favTeamCheckTimer = new Runnable() {
        @Override public void run() {
            refreshFavoriteTeamState(false);
            // Posts itself every 60 seconds until the Activity finishes; onPause removes it and
            // onResume starts it again.
            if (!isFinishing()) handler.postDelayed(this, 60_000L);
        }
    };
    /**
     * Default-network callback, held as Object so only Api24Net refers to the callback type; it is
     * unregistered in onDestroy.
     */
    private Object networkMonitor;
    /**
     * Id of the episode whose auto-next the user cancelled, or "" when none was cancelled.
     */
    private String autoNextDismissedEpisodeId = "";
    /**
     * True from "play here" until the cast session reports its end, telling startSpecPlayback to
     * play locally and the cast onEnded callback not to restart.
     */
    private boolean castTransferringToLocal;
    /**
     * Set when the Activity leaves while playback was wanted or a deferred start was pending;
     * onResume consumes it.
     */
    private boolean resumePlaybackOnResume;
    /** Cronômetro de desligamento adicionado na HUD. 0=Desligado, -1=fim do episódio, > 0 = números de minutos */
    private int sleepTimerMinutes = 0;
    /**
     * End time of a minutes-based sleep timer; 0 in the off and end-of-episode modes.
     */
    private long sleepTimerEndMs = 0L;
    /**
     * Set once the 30-second warning has shown for the current timer.
     */
    private boolean sleepWarned;

    private boolean isPlayingLocally() {
        // Local playback means a reported playing state, an active spec, no vehicle block and no
        // active cast session.
        return !aaosBlocked && activeSpec != null && latestPlayerState != null
                && latestPlayerState.playing && (cast == null || !cast.isActive());
    }

    private Rational computePipAspect() {
        // Uses the video's aspect for PiP, falling back to 16:9 without a player, for non-finite
        // or non-positive values, or on an exception.
        if (player == null) return new Rational(16, 9);
        try {
            float aspect = player.contentAspect();
            if (Float.isNaN(aspect) || Float.isInfinite(aspect) || aspect <= 0f) {
                return new Rational(16, 9);
            }
            // The ratio is clamped to 0.42–2.39 and kept to three decimals: 1.85 becomes 1850/1000
            // and 2.5 becomes 2390/1000.
            aspect = Math.max(0.42f, Math.min(2.39f, aspect));
            return new Rational(Math.round(aspect * 1000f), 1000);
        } catch (RuntimeException e) {
            return new Rational(16, 9);
        }
    }

    private void updatePipParams() {
        if (!pipSupported || Build.VERSION.SDK_INT < 26) return;
        try {
            // Auto-enter is requested only while the player screen plays locally. Failures from
            // the platform call are ignored.
            Api26.update(this, "player".equals(screen) && isPlayingLocally(), computePipAspect());
        } catch (Exception ignored) {
        }
    }

    private void enterPip() {
        // The guard is refreshed first, so a vehicle block is known before PiP starts.
        if (aaosGuard != null) aaosGuard.refresh();
        if (!pipSupported || Build.VERSION.SDK_INT < 26 || aaosBlocked || isFinishing()) return;
        if (cast != null && cast.isActive()) return;
        if (!isPlayingLocally()) return;
        try {
            // From the live preview, the stream first moves into the fullscreen player so PiP
            // shows the HUD's surface.
            if (!"player".equals(screen)) enterFullscreenFromCurrent(true);
            Api26.enter(this, true, computePipAspect());
        } catch (Exception ignored) {
        }
    }

    @Override protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (aaosGuard != null) aaosGuard.refresh();
        if (!pipSupported || !"player".equals(screen) || !isPlayingLocally()) return;
        // Below API 31 PiP is entered by hand when the user leaves; on API 31 and newer the
        // auto-enter flag from updatePipParams covers this.
        if (Build.VERSION.SDK_INT < 31) enterPip();
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        // In PiP the video is fitted with no transform. Leaving PiP on the player screen restores
        // the saved aspect and transform, and the window brightness override is dropped on entry.
        inPipMode = isInPictureInPictureMode;
        if (playerHudView != null) playerHudView.setInPipMode(isInPictureInPictureMode);
        if (isInPictureInPictureMode) resetWindowBrightness();
        if (player == null || repo == null) return;
        if (isInPictureInPictureMode) {
            player.setAspect("contain");
            player.setVideoTransform(1.0f, 1.0f, 0);
        } else if ("player".equals(screen)) {
            DalModels.VideoTransform xform = repo.storage().loadVideoTransform();
            player.setAspect(repo.preferences().aspect);
            player.setVideoTransform(xform.scaleX, xform.scaleY, xform.offsetYDp);
        }
    }

    private static boolean isTelevisionDevice(Activity activity) {
        try {
            PackageManager pm = activity.getPackageManager();
            // The device counts as TV with the leanback or television feature, or a television UI
            // mode; any exception means not TV.
            if (pm != null && (pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                    || pm.hasSystemFeature("android.hardware.type.television"))) {
                return true;
            }
            UiModeManager uiModeManager = (UiModeManager) activity.getSystemService(UI_MODE_SERVICE);
            return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Each view rebuilds its layout for the new configuration, and the PiP parameters are
        // recomputed.
        if (homeView != null) homeView.rebuildForConfiguration();
        if (liveTvView != null) liveTvView.rebuildForConfiguration();
        if (catalogView != null) catalogView.rebuildForConfiguration();
        if (playerHudView != null) playerHudView.onConfigurationChangedLayout();
        updatePipParams();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest intent.
        setIntent(intent);
        if (intent != null && intent.getBooleanExtra("dal_open_fav_team", false)) {
            // When logged in, the sports modal is reopened with the favourite team first;
            // otherwise it waits for home.
            if (repo != null && repo.isLoggedIn() && dialogs != null) {
                dialogs.dismissSportsModal();
                openSportsModal(true);
            } else {
                pendingOpenFavTeamFromIntent = true;
            }
        }
    }

    @Override protected void onPause() {
        // Cleared before super so callbacks running during the pause already see the Activity as
        // not resumed.
        activityResumed = false;
        super.onPause();
        cancelLoginPoll();
        handler.removeCallbacks(favTeamCheckTimer);
        handler.removeCallbacks(hideFavAlertBannerTask);
        handler.removeCallbacks(progressTimer);
        progressTimerScheduled = false;
        saveProgressNow();
        if (homeView != null) homeView.setScreenVisible(false);
        boolean inPip = pipSupported && Build.VERSION.SDK_INT >= 26 && Api26.isInPip(this);
        // Resume later only if playback was wanted and the Activity is not going into PiP or
        // casting.
        resumePlaybackOnResume = !inPip && !inPipMode
                && (cast == null || !cast.isActive()) && player != null && player.wantsPlayback();
        if (!inPip && !inPipMode && (cast == null || !cast.isActive()) && player != null) {
            // Below API 24 the player is suspended; newer versions only pause it here and suspend
            // it in onStop.
            if (Build.VERSION.SDK_INT < 24) {
                player.suspend();
            } else {
                player.pause(true);
            }
        }
    }

    @Override protected void onStop() {
        super.onStop();
        boolean inPip = pipSupported && Build.VERSION.SDK_INT >= 26 && Api26.isInPip(this);
        if (!inPip && !inPipMode && (cast == null || !cast.isActive()) && player != null) {
            saveProgressNow();
            // Playback wanted at stop time is also remembered, keeping any earlier request.
            resumePlaybackOnResume = resumePlaybackOnResume || player.wantsPlayback();
            player.suspend();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Image caches are trimmed when memory runs low or the UI is hidden.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
                || level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            if (images != null) images.trimMemory();
        }
    }

    /**
     * Refreshes the guard, DNS bridge and home, stops protected content if the PIN was relocked,
     * resumes remembered playback, reloads lists that may contain newly locked items, restarts the
     * login poll on the login screen and schedules the favourite-team check.
     */
    @Override protected void onResume() {
        activityResumed = true;
        super.onResume();
        if (aaosGuard != null) aaosGuard.refresh();
        if (dnsBridge != null) {
            dnsBridge.onResume();
            if (homeView != null) {
                homeView.updateTurboState(dnsBridge.state(), dnsBridge.mode());
            }
        }
        if ("home".equals(screen) && homeView != null) {
            homeView.setScreenVisible(true);
            if (repo != null && repo.isLoggedIn()) {
                DalModels.Preferences prefs = repo.preferences();
                homeView.bindSession(repo.session(), shouldShowHomeLockButton(), prefs.tmdb, prefs.tmdbBackdrop);
                loadHomeContinue();
            }
        }
        // A protected stream whose PIN was locked again while away is stopped instead of resumed,
        // and home is shown.
        if (activeSpec != null && activeSpec.protectedItem && repo != null && !repo.storage().isUnlocked()) {
            resumePlaybackOnResume = false;
            if ("player".equals(screen)) {
                exitFullscreenPlayer(true);
            } else {
                stopPlaybackInternal();
            }
            if (repo != null && repo.isLoggedIn()) showHomeScreen(repo.session());
        } else if (resumePlaybackOnResume && !aaosBlocked && !inPipMode
                && activeSpec != null && (cast == null || !cast.isActive()) && player != null) {
            resumePlaybackOnResume = false;
            // A player with no state or an idle state restarts from the spec's saved seconds;
            // otherwise it is only unpaused.
            if ("player".equals(screen) && (latestPlayerState == null || "idle".equals(latestPlayerState.status))) {
                long resumeMs = Math.round(activeSpec.positionSec * 1000.0);
                startSpecPlayback(activeSpec, resumeMs, true);
            } else {
                player.pause(false);
            }
        }
        // While the PIN is locked, the visible live or catalog list reloads so locked items show
        // as locked.
        if (repo != null && repo.isLoggedIn() && !repo.storage().isUnlocked()) {
            if ("catalog".equals(screen) && catalogView != null) {
                refreshCurrentScreenAfterParentalChange();
            } else if ("live".equals(screen) && liveTvView != null) {
                refreshCurrentScreenAfterParentalChange();
            }
        }
        if ("player".equals(screen) && playerHudView != null && !inPipMode) {
            playerHudView.setHudVisible(true);
        }
        if ("login".equals(screen)) {
            refreshLoginDeviceActivation();
            bootstrapRemote();
            scheduleLoginPoll();
        }
        updatePipParams();
        DalPanelSignatureGuard.enforceAsync(this, http, false, new Runnable() {
            @Override public void run() { onPanelSignatureLocked(); }
        });
        // Verifica o time favorito sempre que a Activity volta ao primeiro plano.
        handler.removeCallbacks(favTeamCheckTimer);
        // The first favourite-team check runs 500 ms after resuming and then every 60 seconds.
        if (repo != null && repo.isLoggedIn()) {
            handler.postDelayed(favTeamCheckTimer, 500L);
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == DalFavTeamNotifier.REQUEST_POST_NOTIFICATIONS) {
            // A granted notification permission reloads the team state; a denial keeps alerts in
            // the app only.
            boolean granted = grantResults != null && grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (granted) {
                Toast.makeText(this, "Notificações do Meu Time habilitadas.", Toast.LENGTH_SHORT).show();
                refreshFavoriteTeamState(false);
            } else {
                Toast.makeText(this,
                        "Sem permissão do sistema. Você continuará vendo alertas dentro do app.",
                        Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == REQUEST_NEARBY_WIFI) {
            boolean granted = grantResults != null && grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            boolean wasPending = pendingCastChooser;
            pendingCastChooser = false;
            if (!granted) {
                Toast.makeText(this,
                        "Permissão de rede local negada; busca de dispositivos pode ficar limitada.",
                        Toast.LENGTH_SHORT).show();
            }
            // The cast chooser opens after the answer either way, but only if it was waiting for
            // this request.
            if (wasPending) {
                launchCastChooserInternal();
            }
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results the DNS bridge recognizes are consumed there and do not reach the superclass.
        if (dnsBridge != null && dnsBridge.onActivityResult(requestCode, resultCode)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Progress is saved first, while the player and spec still exist. Then dialogs and timers
        // are dropped, callbacks unregistered, collaborators closed, and the repository shut down
        // last.
        saveProgressNow();
        if (dialogs != null) dialogs.dismissAll();
        StoreUpdateHelper.dismissActiveDialog();
        DalPanelSignatureGuard.dismissFor(this);
        cancelLoginPoll();
        // Clears every pending timer on the main handler at once.
        handler.removeCallbacksAndMessages(null);
        if (Build.VERSION.SDK_INT >= 24 && networkMonitor != null) {
            Api24Net.unregister(this, networkMonitor);
            networkMonitor = null;
        }
        if (Build.VERSION.SDK_INT >= 33 && api33BackCallback != null) {
            Api33.unregisterBack(this, api33BackCallback);
            api33BackCallback = null;
        }
        if (dnsBridge != null) dnsBridge.destroy();
        if (aaosGuard != null) { aaosGuard.close(); }
        if (cast != null) { cast.close(); }
        if (player != null) {
            player.release();
            player = null;
        }
        if (images != null) images.shutdown();
        if (http != null) http.shutdown();
        if (repo != null) repo.shutdown();
        super.onDestroy();
    }

    /**
     * PiP calls that exist only from API 26, each guarded again in case it is called on an older
     * version.
     */
    private static final class Api26 {
        static boolean isInPip(Activity a) {
            return Build.VERSION.SDK_INT >= 26 && a.isInPictureInPictureMode();
        }

        static void update(Activity a, boolean autoEnter, Rational aspect) {
            if (Build.VERSION.SDK_INT < 26) return;
            // A null aspect falls back to 16:9. Auto-enter is set only on API 31 and newer.
            if (aspect == null) aspect = new Rational(16, 9);
            PictureInPictureParams.Builder p =
                    new PictureInPictureParams.Builder().setAspectRatio(aspect);
            if (Build.VERSION.SDK_INT >= 31) Api31.setAutoEnter(p, autoEnter);
            a.setPictureInPictureParams(p.build());
        }

        static void enter(Activity a, boolean autoEnter, Rational aspect) {
            if (Build.VERSION.SDK_INT < 26) return;
            if (aspect == null) aspect = new Rational(16, 9);
            PictureInPictureParams.Builder p =
                    new PictureInPictureParams.Builder().setAspectRatio(aspect);
            if (Build.VERSION.SDK_INT >= 31) Api31.setAutoEnter(p, autoEnter);
            a.enterPictureInPictureMode(p.build());
        }
    }

    /**
     * Keeps the API 31 builder call in its own class, used only after a version check.
     */
    private static final class Api31 {
        static void setAutoEnter(PictureInPictureParams.Builder b, boolean v) {
            if (Build.VERSION.SDK_INT >= 31) b.setAutoEnterEnabled(v);
        }
    }

    private static final class Api28 {
        /**
         * Lets content extend into the display cutout along the short edges.
         */
        static void enableShortEdgeCutout(Activity a) {
            if (Build.VERSION.SDK_INT < 28) return;
            android.view.WindowManager.LayoutParams attrs = a.getWindow().getAttributes();
            attrs.layoutInDisplayCutoutMode =
                    android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            a.getWindow().setAttributes(attrs);
        }
    }

    private static final class Api30 {
        static void applyImmersive(Activity activity, boolean immersive) {
            if (Build.VERSION.SDK_INT < 30) return;
            Window window = activity.getWindow();
            if (window == null) return;
            WindowInsetsController controller = window.getInsetsController();
            if (controller == null) return;
            int types = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
            if (immersive) {
                // Swiping reveals the hidden bars for a while without leaving immersive mode.
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(types);
            } else {
                controller.show(types);
            }
        }
    }

    private static final class Api33 {
        /**
         * Registers the back callback at default priority and returns it, so onDestroy can
         * unregister it.
         */
        static Object registerBack(Activity activity, final Runnable handler) {
            if (Build.VERSION.SDK_INT < 33) return null;
            OnBackInvokedCallback cb = new OnBackInvokedCallback() {
                @Override
                public void onBackInvoked() {
                    handler.run();
                }
            };
            activity.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, cb);
            return cb;
        }

        static void unregisterBack(Activity activity, Object cb) {
            // Does nothing for a callback of another type, such as null on older versions.
            if (Build.VERSION.SDK_INT < 33 || !(cb instanceof OnBackInvokedCallback)) return;
            activity.getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(
                    (OnBackInvokedCallback) cb);
        }
    }

    private static final class Api24Net {
        interface Listener {
            void onLost();
            void onAvailable();
        }

        /**
         * Listens to the system default network; returns null, so no monitor, when the service is
         * missing or registration throws.
         */
        static Object register(Activity activity, final Listener listener) {
            if (Build.VERSION.SDK_INT < 24 || activity == null || listener == null) return null;
            try {
                ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(CONNECTIVITY_SERVICE);
                if (cm == null) return null;
                ConnectivityManager.NetworkCallback cb = new ConnectivityManager.NetworkCallback() {
                    @Override public void onLost(Network network) {
                        listener.onLost();
                    }

                    @Override public void onAvailable(Network network) {
                        listener.onAvailable();
                    }
                };
                cm.registerDefaultNetworkCallback(cb);
                return cb;
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Unregisters only a callback of the expected type; errors are ignored.
         */
        static void unregister(Activity activity, Object callback) {
            if (Build.VERSION.SDK_INT < 24 || activity == null
                    || !(callback instanceof ConnectivityManager.NetworkCallback)) {
                return;
            }
            try {
                ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(CONNECTIVITY_SERVICE);
                if (cm != null) {
                    cm.unregisterNetworkCallback((ConnectivityManager.NetworkCallback) callback);
                }
            } catch (Exception ignored) {
            }
        }
    }

    /** Enquanto na tela de login, verifica a sessão a cada 5s (ex.: ativação feita em outro aparelho). */
    private final Runnable loginPollTask = new Runnable() {
        @Override public void run() {
            if (isFinishing() || !"login".equals(screen) || repo == null) return;
            // While a check is running or the login form is busy, this round is skipped and the
            // next one is scheduled.
            if (loginPollInFlight || (loginView != null && loginView.isBusy())) {
                scheduleLoginPoll();
                return;
            }
            loginPollInFlight = true;
            repo.bootstrapAndVerify(new DalModels.Callback<DalModels.SessionInfo>() {
                @Override public void onResult(DalModels.SessionInfo session) {
                    loginPollInFlight = false;
                    if (isFinishing() || !"login".equals(screen)) return;
                    // A valid session ends polling by opening home; any other answer, including an
                    // error, schedules the next check 5 seconds later.
                    if (session != null && session.source != null && !session.token.isEmpty()) {
                        if (loginView != null) loginView.setActivationState(false, false, "");
                        showHomeScreen(session);
                        loadHeroIfEnabled();
                    } else {
                        scheduleLoginPoll();
                    }
                }

                @Override public void onError(DalModels.DalException error) {
                    loginPollInFlight = false;
                    if (isFinishing() || !"login".equals(screen)) return;
                    scheduleLoginPoll();
                }
            });
        }
    };
    /**
     * True while a poll request is waiting for an answer.
     */
    private boolean loginPollInFlight;

    private void scheduleLoginPoll() {
        // Removing first keeps at most one poll pending; nothing is scheduled off the login
        // screen.
        handler.removeCallbacks(loginPollTask);
        if (isFinishing() || !"login".equals(screen)) return;
        handler.postDelayed(loginPollTask, 5000L);
    }

    private void cancelLoginPoll() {
        handler.removeCallbacks(loginPollTask);
    }

    /**
     * Suspends local playback and blocks casting once the signature check locks the panel.
     */
    private void onPanelSignatureLocked() {
        if (isFinishing() || isDestroyed()) return;
        if (player != null) player.suspend();
        if (cast != null) cast.setPlaybackBlocked(true);
    }

    /**
     * Maps cast error codes to user messages; codes not listed get a generic message.
     */
    private static String friendlyCastError(String code) {
        if ("CAST_FORMAT_UNAVAILABLE".equals(code)) {
            return "Formato de vídeo incompatível com o aparelho conectado.";
        }
        if ("CAST_LIVE_SEEK_UNAVAILABLE".equals(code)) {
            return "Não é possível avançar ou voltar em transmissão ao vivo.";
        }
        if ("CAST_RELAY_UNAVAILABLE".equals(code)) {
            return "Não foi possível preparar a transmissão na rede local.";
        }
        if ("CAST_CONNECT_FAILED".equals(code) || "CAST_CONNECT_TIMEOUT".equals(code)) {
            return "Não foi possível conectar ao aparelho na rede Wi-Fi.";
        }
        if ("CAST_LOAD_FAILED".equals(code) || "CAST_LOAD_REJECTED".equals(code)
                || "CAST_LOAD_TIMEOUT".equals(code) || "DLNA_LOAD_FAILED".equals(code)) {
            return "O aparelho remoto não conseguiu carregar este conteúdo.";
        }
        if ("CAST_PLAYBACK_FAILED".equals(code) || "CAST_CONNECTION_LOST".equals(code)
                || "DLNA_CONNECTION_LOST".equals(code)) {
            return "A conexão com o aparelho de TV foi interrompida.";
        }
        if ("CAST_COMMAND_FAILED".equals(code) || "DLNA_COMMAND_FAILED".equals(code)) {
            return "O controle remoto de transmissão não respondeu.";
        }
        if ("CAST_BACKGROUND_UNAVAILABLE".equals(code)) {
            return "Mantenha o app aberto para continuar transmitindo.";
        }
        return "Não foi possível continuar a transmissão.";
    }
}

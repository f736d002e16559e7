/*
 * Plays video inside a FrameLayout that holds a video surface child and a captions overlay on top
 * of it. On API 23 and newer Media3 ExoPlayer drives playback; below that the platform MediaPlayer
 * does. Callers on the main thread start a source with play, then pause, seek, pick tracks,
 * suspend or stop, and finally release. Changes reach the Listener as immutable State snapshots,
 * track lists, error codes and end events. A generation counter captured by every async callback
 * and scheduled task makes events from replaced engines return early. Errors pass through a retry
 * policy and a stall deadline checked by a periodic ticker, and end in a sticky error state that
 * lasts until play or stop.
 */
package shop.narutoonline.red.android.player;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaLibraryInfo;
import androidx.media3.common.ParserException;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.common.util.Log;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.BaseMediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.source.UnrecognizedInputFormatException;

import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import shop.narutoonline.red.android.NativeTls;

/**
 * Meant for the main thread only: the public mutators, plus snapshot, contentAspect and tracks,
 * start with main(), which rejects other threads and calls after release. The plain getters such
 * as playbackVolume, failureCode, wantsPlayback and isBuffering skip that check.
 */
public final class DalRedNativePlayer extends FrameLayout {
    /**
     * These are the view's own track type values, mapped in tracks() from Media3's
     * C.TRACK_TYPE_AUDIO and C.TRACK_TYPE_TEXT and from MediaPlayer's track types; selectTrack
     * accepts only these two.
     */
    public static final int AUDIO = 1;
    public static final int TEXT = 2;

    /**
     * Called synchronously on the main thread from whichever method or engine callback caused the
     * change. onState fires on most transitions and on every ticker pass; onError fires only after
     * the view has already published its error state.
     */
    public interface Listener {
        void onState(State value);
        void onTracks(List<Track> value);
        void onError(String code, String message);
        void onEnded();
    }

    /**
     * Immutable snapshot built by current(). status is one of idle, loading, playing, paused,
     * ended or error, and engine is always the literal media3, even when MediaPlayer is driving
     * playback.
     */
    public static final class State {
        public final String engine, status;
        public final long positionMs, durationMs, bufferedMs;
        public final boolean playing, live, seekable;
        State(String engine, String status, long positionMs, long durationMs, long bufferedMs, boolean playing, boolean live, boolean seekable) {
            this.engine = engine; this.status = status; this.positionMs = positionMs; this.durationMs = durationMs;
            this.bufferedMs = bufferedMs; this.playing = playing; this.live = live; this.seekable = seekable;
        }
    }

    /**
     * The id tells where the track lives: m3:group:track for ExoPlayer groups and mp:index for
     * MediaPlayer track info. selectTrack and applyPreferredTracksIfNeeded split it on colons to
     * recover those indices.
     */
    public static final class Track {
        public final String id, label, language;
        public final int type;
        public final boolean selected, supported;
        Track(String id, String label, String language, int type, boolean selected, boolean supported) {
            this.id = id; this.label = label; this.language = language; this.type = type;
            this.selected = selected; this.supported = supported;
        }
    }

    public static final class SubtitleStyle {
        public final float sizeSp, bottomFraction;
        public final int foreground, background;
        public final boolean shadow;
        public SubtitleStyle(float sizeSp, int foreground, int background, boolean shadow, float bottomFraction) {
            // Size must be 12 to 60 sp and the bottom margin 0 to 0.30 of the view height, with
            // NaN rejected. For example 22 sp with 0.08 passes, while 10 sp or a fraction of 0.5
            // throws. Colors are not checked.
            if (Float.isNaN(sizeSp) || sizeSp < 12 || sizeSp > 60 || Float.isNaN(bottomFraction) || bottomFraction < 0 || bottomFraction > 0.30f) {
                throw new IllegalArgumentException("Estilo de legenda inválido.");
            }
            this.sizeSp = sizeSp; this.foreground = foreground; this.background = background;
            this.shadow = shadow; this.bottomFraction = bottomFraction;
        }
    }

    private final Listener listener;
    private final View surface;
    private final FrameLayout captions;
    /**
     * Main-looper handler that carries the ticker, retry tasks and the posts from audio-focus and
     * noisy-output callbacks; removing callbacks from it is how pending work is cancelled.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Gives the delay before each reconnect, or a negative value to give up. It is reset by play,
     * and its revision lets a queued retry task notice it was cancelled.
     */
    private final NativeRetryPolicy retries = new NativeRetryPolicy();
    /**
     * Polled by the ticker with elapsed realtime and the buffering flag; reset on each new load,
     * pause, retry, suspend and stop.
     */
    private final NativePlaybackDeadline deadline = new NativePlaybackDeadline();
    private final Ticker ticker = new Ticker(this);
    private PlayerOptions options;
    /**
     * At most one engine exists at a time: startPlayer picks by API level, and clearEngine nulls
     * both.
     */
    private ExoPlayer exo;
    private MediaPlayer legacy;
    /**
     * Mirrors STATE_READY for ExoPlayer, so it drops back to false while Media3 rebuffers; for
     * MediaPlayer it becomes true in onPrepared and stays true until the engine is cleared.
     */
    private boolean prepared;
    /**
     * Whether this load ever became ready or was sought by the caller. Recovery uses it to choose
     * between the last position and options.positionMs.
     */
    private boolean reachedReady;
    private boolean released;
    private Player.Listener exoListener;
    /**
     * Flags the current ExoPlayer was built with. Its load control buffer durations and byte
     * target depend on them, so play reuses the engine only when they match. The Set flags are
     * cleared by clearEngine so a stale value never counts as a match.
     */
    private boolean lastExoFootball, lastExoFootballSet, lastExoLive, lastExoLiveSet;
    private String status = "idle";
    private String aspect = "contain";
    private float speed = 1f;
    private float videoAspect = 16f / 9f;
    private float volume = 1f;
    private float videoScaleX = 1f;
    private float videoScaleY = 1f;
    private int videoOffsetYDp = 0;
    private SubtitleStyle subtitleStyle = new SubtitleStyle(22, Color.WHITE, 0, true, 0.08f);
    private List<Cue> lastCues = Collections.emptyList();
    /**
     * Bumped on every restart, retry, fail, suspend and stop. Callbacks and tasks capture it and
     * return early once it has moved on, which is how events from replaced engines are dropped.
     */
    private long generation;
    /**
     * The caller's intent to play. It survives engine rebuilds, and a scheduled retry restarts
     * only while it is still true.
     */
    private boolean playWhenReady;
    private boolean ended;
    /**
     * Sticky State reported while failed. pause and suspend do nothing while it is set, and only
     * play or stop clear it.
     */
    private State errorState;
    /**
     * Last State captured before a retry tore the engine down. current() reports its position as
     * loading until the retry task restarts, and pause(false) rebuilds from it.
     */
    private State retryState;
    private Runnable retryTask;
    /**
     * Code of the last failure (TIMEOUT, ACCESS, ENGINE_UNAVAILABLE, NETWORK or FORMAT); it is
     * cleared by play and stop.
     */
    private String failureCode;
    private boolean muted;

    // MediaPlayer doesn't manage audio focus by itself, so the legacy path requests it
    // on play and ducks or pauses on loss; it also pauses when audio becomes noisy.
    private AudioManager legacyAudioManager;
    private AudioManager.OnAudioFocusChangeListener legacyAudioFocusListener;
    /**
     * legacyAudioFocused remembers whether the last request was granted, so focus is not requested
     * twice or abandoned when never held. legacyDucked lowers MediaPlayer gain to a quarter.
     */
    private boolean legacyAudioFocused;
    private boolean legacyDucked;
    private BroadcastReceiver noisyReceiver;
    private boolean noisyReceiverRegistered;

    // Track language preferences, applied whenever the track set changes.
    private String preferredAudioLang = "";
    /**
     * A value of off disables text tracks entirely, while an empty value leaves text selection to
     * the engine.
     */
    private String preferredTextLang = "";
    /**
     * Set by selectTrack for that type and reset by play. While set, automatic language selection
     * leaves that type alone.
     */
    private boolean manualAudioOverride = false;
    private boolean manualTextOverride = false;
    private boolean appliedPreferredTracks = false;

    /**
     * Below API 24 video goes to a TextureView. Its Surface is created when the texture becomes
     * available and handed to whichever engine exists. From API 24 a SurfaceView is used and
     * ExoPlayer attaches to it directly. The captions layer is added second so it draws above the
     * video.
     */
    public DalRedNativePlayer(Context context, Listener listener) {
        super(context);
        if (listener == null) throw new IllegalArgumentException("Listener obrigatório.");
        this.listener = listener;
        setBackgroundColor(Color.BLACK);
        setClipChildren(true);
        setFocusable(false);
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        if (Build.VERSION.SDK_INT < 24) {
            TextureView texture = new TextureView(context);
            surface = texture;
            texture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
                    if (released) return;
                    // Kept in textureSurface so an engine created later, in startLegacyMediaPlayer
                    // or startMedia3, can attach the same Surface.
                    textureSurface = new Surface(st);
                    if (exo != null) exo.setVideoSurface(textureSurface);
                    if (legacy != null) {
                        try { legacy.setSurface(textureSurface); } catch (RuntimeException ignored) {}
                    }
                }
                @Override public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {}
                @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
                    // Detaches the Surface from both engines before releasing it. Returning true
                    // tells TextureView that the SurfaceTexture can be released now.
                    if (textureSurface != null) {
                        if (exo != null) exo.clearVideoSurface(textureSurface);
                        if (legacy != null) {
                            try { legacy.setSurface(null); } catch (RuntimeException ignored) {}
                        }
                        textureSurface.release();
                        textureSurface = null;
                    }
                    return true;
                }
                @Override public void onSurfaceTextureUpdated(SurfaceTexture st) {}
            });
        } else {
            surface = new SurfaceView(context);
        }
        surface.setFocusable(false);
        surface.setFocusableInTouchMode(false);
        surface.setClickable(false);
        // -1 is MATCH_PARENT. onMeasure and onLayout then override the surface's size and position
        // to follow the aspect mode, scale and offset.
        addView(surface, new LayoutParams(-1, -1, Gravity.CENTER));
        captions = new FrameLayout(context);
        captions.setClickable(false);
        captions.setFocusable(false);
        // Full-size overlay that renderCues fills with TextViews and ImageViews; it never takes
        // clicks or focus.
        addView(captions, new LayoutParams(-1, -1));
    }

    private void main() {
        // Guard that public methods run first: it throws IllegalStateException when called off the
        // main looper or after release.
        if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("Player requer thread principal.");
        if (released) throw new IllegalStateException("Player encerrado.");
    }

    /**
     * Loads a new source. Null options throw before any state changes, while engine start failures
     * become FORMAT or ENGINE_UNAVAILABLE errors instead of exceptions.
     */
    public void play(PlayerOptions value) {
        main();
        if (value == null) throw new IllegalArgumentException("Mídia obrigatória.");
        // Reuse needs the Media3 path, an engine that is not in error, and the same football flag
        // the engine was built with, since its buffer sizes were fixed from it. For example,
        // switching from a football stream to an ordinary VOD builds a new engine.
        boolean keep = Build.VERSION.SDK_INT >= 23 && exo != null && errorState == null
                && lastExoFootballSet && lastExoFootball == value.football;
        // The engine is only reused when the live profile matches as well.
        if (keep && lastExoLiveSet && lastExoLive != value.live) keep = false;
        // Any pending retry and its saved state are dropped, then the retry budget and deadline
        // start fresh for the new source.
        cancelRetry(true);
        retries.reset();
        deadline.reset();
        generation++;
        if (!keep) clearEngine();
        else {
            // A reused engine is stopped and emptied in place, keeping its listener and load
            // control. startMedia3 then sees exo != null and only resets track overrides.
            prepared = false;
            legacyBuffering = false;
            legacyBufferedPercent = 0;
            clearCaptions();
            exo.setPlayWhenReady(false);
            exo.stop();
            exo.clearMediaItems();
        }
        options = value;
        // The source-type fallback in onPlayerError is allowed once per source.
        forcedFormatFallback = false;
        reachedReady = false;
        errorState = null;
        suspendedState = null;
        failureCode = null;
        playWhenReady = true;
        ended = false;
        status = "loading";
        speed = 1f;
        // Reset to 16:9 until the new video reports its size through a size-change callback.
        videoAspect = 16f / 9f;
        fit();
        appliedPreferredTracks = false;
        manualAudioOverride = false;
        manualTextOverride = false;
        // A LinkageError comes from startMedia3's library version check; other runtime failures
        // raised while starting are reported as FORMAT.
        try { startPlayer(value.positionMs); }
        catch (LinkageError error) { fail("ENGINE_UNAVAILABLE"); }
        catch (RuntimeException error) { fail("FORMAT"); }
        // Removing the ticker first keeps a single periodic chain running. If the start failed,
        // the ticker sees errorState and stops at once.
        handler.removeCallbacks(ticker);
        handler.post(ticker);
    }

    /**
     * Starts the low-level engine: Media3 {@code ExoPlayer} on API 23 and newer,
     * the platform {@code android.media.MediaPlayer} below that.
     */
    private void startPlayer(long startMs) {
        if (Build.VERSION.SDK_INT < 23) { startLegacyMediaPlayer(startMs); return; }
        startMedia3(startMs);
    }

    /* Cached readiness/buffering state for the legacy (pre-6.0) MediaPlayer path; the
     * Media3 path reads these concepts straight off the ExoPlayer state machine. */
    private boolean legacyBuffering;
    private int legacyBufferedPercent;

    /**
     * Fallback engine for devices below API 23: the platform {@link MediaPlayer},
     * rendering into the same texture surface as Media3.
     */
    private void startLegacyMediaPlayer(long startMs) {
        // Captured generation lets every callback below tell whether this MediaPlayer is still
        // current. Each callback also checks legacy == player and released.
        final long gen = generation;
        MediaPlayer player = new MediaPlayer();
        legacy = player;
        legacyBuffering = true;
        legacyBufferedPercent = 0;
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (textureSurface != null) {
            try { player.setSurface(textureSurface); } catch (RuntimeException ignored) {}
        }
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override public void onPrepared(MediaPlayer mp) {
                // On prepare it marks the load ready and reapplies looping and the Surface, in
                // case the texture appeared after creation. It seeks to the start position only
                // for non-live media, applies volume and starts if playback is still wanted.
                if (gen != generation || legacy != player || released) return;
                prepared = true;
                reachedReady = true;
                legacyBuffering = false;
                try { mp.setLooping(options != null && options.loop); } catch (RuntimeException ignored) {}
                if (textureSurface != null) {
                    try { mp.setSurface(textureSurface); } catch (RuntimeException ignored) {}
                }
                if (startMs > 0 && options != null && !options.live) {
                    // MediaPlayer.seekTo takes int milliseconds, so the long start is capped at
                    // Integer.MAX_VALUE before the cast.
                    try { mp.seekTo((int) Math.min(Integer.MAX_VALUE, startMs)); } catch (RuntimeException ignored) {}
                }
                applyVolume();
                if (playWhenReady) {
                    try { mp.start(); } catch (RuntimeException ignored) {}
                }
                updateStatus();
                publish();
                publishTracks();
            }
        });
        player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                if (gen != generation || legacy != player || released) return;
                if (width > 0 && height > 0) {
                    // Aspect is width over height, so 1280x720 gives 1.777. Zero or negative sizes
                    // are skipped and the previous aspect stays.
                    videoAspect = width / (float) height;
                    fit();
                }
            }
        });
        player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (gen != generation || legacy != player || released) return false;
                // Buffering start, buffering end and the first rendered frame toggle
                // legacyBuffering, which isBuffering and updateStatus read. Returning false leaves
                // the event unconsumed.
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    legacyBuffering = true;
                    updateStatus();
                    publish();
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END
                        || what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    legacyBuffering = false;
                    updateStatus();
                    publish();
                }
                return false;
            }
        });
        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override public void onBufferingUpdate(MediaPlayer mp, int percent) {
                if (gen != generation || legacy != player || released) return;
                // Clamped to 0..100; current() later multiplies it into the duration to estimate
                // bufferedMs.
                legacyBufferedPercent = Math.max(0, Math.min(100, percent));
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override public void onCompletion(MediaPlayer mp) {
                if (gen != generation || legacy != player || released) return;
                // Looping media restarts from zero. If that throws, the code falls through to the
                // normal ending below.
                if (options != null && options.loop) {
                    try { mp.seekTo(0); mp.start(); return; } catch (RuntimeException ignored) {}
                }
                if (options != null && options.live) {
                    // A live stream that completes is treated as a dropped connection.
                    fail("NETWORK");
                    return;
                }
                // ended is set only on the transition, so a repeated completion callback publishes
                // again but does not fire onEnded a second time.
                boolean changed = !ended;
                if (changed) {
                    ended = true;
                    playWhenReady = false;
                    legacyBuffering = false;
                }
                updateStatus();
                publish();
                // gen is rechecked because publish() runs the listener, which may already have
                // started a new load or stopped the player.
                if (changed && gen == generation && !released) listener.onEnded();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override public boolean onError(MediaPlayer mp, int what, int extra) {
                if (gen != generation || legacy != player || released) return true;
                // IO and timeout extras map to NETWORK and anything else to FORMAT. Returning true
                // marks the error handled, so MediaPlayer does not also call onCompletion.
                String code = (extra == MediaPlayer.MEDIA_ERROR_IO
                        || extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT) ? "NETWORK" : "FORMAT";
                fail(code);
                return true;
            }
        });
        // Focus and the noisy receiver are taken before the data source is set. The option headers
        // go with the request, and prepareAsync leads to onPrepared later. Any IOException or
        // runtime failure here is reported as NETWORK.
        try {
            acquireLegacyAudioFocus();
            registerNoisyReceiver();
            player.setDataSource(getContext(), Uri.parse(options.source), options.headers);
            player.setLooping(options.loop);
            applyVolume();
            player.prepareAsync();
            updateStatus();
            publish();
        } catch (IOException | RuntimeException error) {
            fail("NETWORK");
        }
    }

    /**
     * Builds the HTTP data source, then either creates the ExoPlayer with buffer limits tuned to
     * the live and football flags or resets the existing one's track overrides. It then sets the
     * media source and prepares. onPlayerError re-enters it to retry with the other source type.
     */
    private void startMedia3(long startMs) {
        Log.setLogLevel(Log.LOG_LEVEL_OFF);
        // Any Media3 version other than the exact one named here throws LinkageError, which
        // callers turn into ENGINE_UNAVAILABLE.
        if (!"1.11.1".equals(MediaLibraryInfo.VERSION)) throw new LinkageError("Mecanismo de mídia incompatível.");
        // user-agent is read by its lowercase key and sent through setUserAgent, falling back to a
        // fixed agent. Every other header with a non-null key becomes a default request property
        // on each HTTP request.
        String agent = options.headers.get("user-agent");
        Map<String, String> others = new LinkedHashMap<String, String>();
        for (Map.Entry<String, String> entry : options.headers.entrySet()) if (entry.getKey() != null && !"user-agent".equalsIgnoreCase(entry.getKey())) others.put(entry.getKey(), entry.getValue());

        // 8 s connect and 15 s read timeouts; redirects between http and https are followed.
        DataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent(agent == null ? "DAL RED Android" : agent)
                .setDefaultRequestProperties(others)
                .setConnectTimeoutMs(8000)
                .setReadTimeoutMs(15000)
                .setAllowCrossProtocolRedirects(true);
        // On Android 9 and older, HTTPS goes through the app's own TLS sockets.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            try {
                // If the TLS-backed factory cannot be built, the IllegalStateException below
                // reaches the caller. play reports it as FORMAT, while a retry task or
                // pause(false) reports it as NETWORK.
                http = LegacyHttpsDataSource.factory(http, NativeTls.mediaSockets(getContext()), others);
            } catch (Exception ignored) {
                throw new IllegalStateException("Conexão segura indisponível.");
            }
        }
        // DefaultDataSource wraps the HTTP factory so that non-HTTP URIs such as file or content
        // URIs are also readable.
        DefaultDataSource.Factory data = new DefaultDataSource.Factory(getContext(), http);

        // Counts in-place recoveries from falling behind the live window; each start begins with a
        // fresh budget of three.
        behindLiveAttempts = 0;
        if (exo == null) {
            ActivityManager activityManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
            // Byte cap is 16 MiB on low-RAM devices and 48 MiB otherwise. A device with known
            // total memory at or under the fixed threshold is cut to 16 MiB for live or 24 MiB for
            // VOD, and larger devices still cap live at 24 MiB. For example, live on a roomy
            // device gets min(48, 24) = 24 MiB.
            int maxBufferBytes = activityManager != null && activityManager.isLowRamDevice()
                    ? 16 * 1024 * 1024
                    : 48 * 1024 * 1024;
            ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
            if (activityManager != null) {
                activityManager.getMemoryInfo(memory);
            }
            long totalMemory = memory.totalMem;
            if (totalMemory > 0 && totalMemory <= 2_684_354_560L) {
                maxBufferBytes = Math.min(maxBufferBytes, options.live ? 16 * 1024 * 1024 : 24 * 1024 * 1024);
            } else if (options.live) {
                maxBufferBytes = Math.min(maxBufferBytes, 24 * 1024 * 1024);
            }
            // Arguments are min buffer, max buffer, buffer before first playback and buffer after
            // a rebuffer, in ms. Football uses 4 s, 12 s, 0.4 s and 0.9 s; other live uses 6 s, 25
            // s, 0.35 s and 1 s; VOD uses 12 s, 45 s, 0.35 s and 1 s. Time thresholds take
            // priority over the byte target.
            DefaultLoadControl control = new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(
                            options.football ? 4_000 : options.live ? 6_000 : 12_000,
                            options.football ? 12_000 : options.live ? 25_000 : 45_000,
                            options.football ? 400 : 350,
                            options.football ? 900 : 1_000)
                    // Permits quick seek-back without keeping an unbounded history.
                    .setBackBuffer(10_000, true)
                    .setTargetBufferBytes(maxBufferBytes)
                    .setPrioritizeTimeOverSizeThresholds(true)
                    .build();
            exo = new ExoPlayer.Builder(getContext(), new DefaultRenderersFactory(getContext()).setEnableDecoderFallback(true))
                    .setLoadControl(control)
                    .build();
            // Text tracks are disabled on live, and on VOD too when the saved
            // preference is "off".
            exo.setTrackSelectionParameters(exo.getTrackSelectionParameters()
                    .buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, options.live || "off".equalsIgnoreCase(preferredTextLang))
                    .build());
            // Passing true lets ExoPlayer handle audio focus itself, which is why
            // acquireLegacyAudioFocus returns early from API 23 on.
            exo.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true);
            // Pauses playback when the audio route becomes "noisy" (headphone unplug,
            // Bluetooth disconnect).
            exo.setHandleAudioBecomingNoisy(true);
            // One listener serves the engine's whole life. Each callback first checks that exo
            // still exists, the view is not released and options are set, so events arriving
            // during teardown do nothing.
            exoListener = new Player.Listener() {
                @Override public void onPlaybackStateChanged(int state) {
                    if (exo == null || released || options == null) return;
                    // A ready state also resets the behind-live budget and records that this load
                    // has been ready, which later recovery positions rely on.
                    prepared = state == Player.STATE_READY;
                    if (prepared) {
                        behindLiveAttempts = 0;
                        reachedReady = true;
                    }
                    // A non-looping live stream that ends is treated as a dropped connection. A
                    // synthetic network PlaybackException goes to the retry policy, and only if it
                    // gives up does the view fail with NETWORK.
                    if (state == Player.STATE_ENDED && options.live && !options.loop) {
                        if (!retryConnection(new PlaybackException("LIVE_EOF", null, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED))) fail("NETWORK");
                        return;
                    }
                    // onEnded fires once per ending; seek or a resume clears ended again.
                    boolean complete = state == Player.STATE_ENDED && !ended;
                    if (complete) {
                        ended = true;
                        playWhenReady = false;
                    }
                    updateStatus();
                    publish();
                    if (complete && !released) listener.onEnded();
                }
                @Override public void onIsPlayingChanged(boolean isPlaying) { if (exo != null && !released && options != null) { updateStatus(); publish(); } }
                // Also picks up play/pause changes that ExoPlayer makes itself, such as pausing
                // when audio becomes noisy or focus is lost.
                @Override public void onPlayWhenReadyChanged(boolean value, int reason) { if (exo != null && !released && options != null) { playWhenReady = value; updateStatus(); publish(); } }
                // Saved language preferences are applied to the new track set before the track
                // list is published.
                @Override public void onTracksChanged(Tracks value) { if (exo != null && !released && options != null) { applyPreferredTracksIfNeeded(); publishTracks(); } }
                @Override public void onCues(CueGroup value) {
                    if (exo == null || released || options == null) return;
                    // Kept so renderCues can redraw the same cues after a style or size change.
                    lastCues = value.cues;
                    renderCues();
                }
                @Override public void onVideoSizeChanged(VideoSize value) {
                    if (exo == null || released || value.width <= 0 || value.height <= 0
                            || value.pixelWidthHeightRatio <= 0 || Float.isInfinite(value.pixelWidthHeightRatio)) return;
                    // Pixel aspect ratio is folded in, so 1440x1080 with a ratio of 1.333 gives
                    // about 1920/1080 = 1.78. Zero, negative or infinite values are ignored.
                    videoAspect = value.width * value.pixelWidthHeightRatio / (float) value.height;
                    fit();
                }
                @Override public void onPlayerError(PlaybackException error) {
                    if (exo == null || released || options == null) return;
                    // Falling behind the live window is recovered up to three times in place, by
                    // jumping to the default live position and preparing again. The counter resets
                    // when the player becomes ready, so only three misses in a row reach the
                    // general path below.
                    if (error != null && error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW && behindLiveAttempts < 3) {
                        behindLiveAttempts++;
                        // Bumping the generation together with cancelRetry invalidates any retry
                        // task that is already queued.
                        generation++;
                        cancelRetry(false);
                        deadline.reset();
                        exo.seekToDefaultPosition();
                        exo.prepare();
                        updateStatus();
                        publish();
                        return;
                    }
                    // Once per source, a parser or container error is taken to mean the source
                    // type was guessed wrong. The engine is emptied, and startMedia3 runs again
                    // with forcedFormatFallback set, which flips the HLS/progressive choice.
                    if (!forcedFormatFallback && isFormatMismatchError(error)) {
                        forcedFormatFallback = true;
                        boolean shouldPlay = playWhenReady;
                        // Live restarts at the default position. VOD resumes where it was, unless
                        // it was never ready and is within the first 2 s: then the requested start
                        // wins, so position 0 with positionMs 90 000 restarts at 90 000.
                        long start = position();
                        if (options.live) {
                            start = 0L;
                        } else if (!reachedReady && start <= 2_000) {
                            start = Math.max(start, options.positionMs);
                        }
                        generation++;
                        cancelRetry(false);
                        deadline.reset();
                        try {
                            exo.setPlayWhenReady(false);
                            exo.stop();
                            exo.clearMediaItems();
                            // The earlier intent is put back because setPlayWhenReady(false) above
                            // can update playWhenReady through this listener.
                            playWhenReady = shouldPlay;
                            startMedia3(start);
                            return;
                        } catch (LinkageError ignored) {
                            // A LinkageError means the engine cannot start at all, so the view
                            // fails at once without the retry policy.
                            fail("ENGINE_UNAVAILABLE");
                            return;
                        } catch (RuntimeException ignored) {
                            // Falls through to the regular retry below.
                        }
                    }
                    // Otherwise the retry policy decides; when it declines, errorCode() classifies
                    // the exception for the user.
                    if (!retryConnection(error)) fail(errorCode(error));
                }
            };
            exo.addListener(exoListener);
        } else {
            // On a reused engine, the previous source's overrides are cleared and the text on/off
            // rule is reapplied for the new live flag and text preference.
            exo.setTrackSelectionParameters(exo.getTrackSelectionParameters()
                    .buildUpon()
                    .clearOverrides()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, options.live || "off".equalsIgnoreCase(preferredTextLang))
                    .build());
        }
        // Recorded so the next play can judge whether this engine is reusable.
        lastExoFootballSet = true;
        lastExoFootball = options.football;
        lastExoLiveSet = true;
        lastExoLive = options.live;
        // A SurfaceView is attached directly. A TextureView only works once its Surface exists;
        // otherwise the texture listener attaches it later.
        if (this.surface instanceof SurfaceView) {
            exo.setVideoSurfaceView((SurfaceView) this.surface);
        } else if (this.textureSurface != null) {
            exo.setVideoSurface(this.textureSurface);
        }
        MediaItem.Builder item = new MediaItem.Builder().setUri(options.source);
        // Football streams aim 3 s behind the live edge and may speed up to 1.06x to hold that,
        // but never play slower than normal speed.
        if (options.football) {
            item.setLiveConfiguration(new MediaItem.LiveConfiguration.Builder().setTargetOffsetMs(3_000).setMinPlaybackSpeed(1f).setMaxPlaybackSpeed(1.06f).build());
        }
        MediaItem mediaItem = item.build();
        // Chunkless preparation lets HLS prepare from the playlists without first downloading
        // segments.
        boolean hls = shouldUseHls(options.source, options, forcedFormatFallback);
        BaseMediaSource source = hls
                ? new HlsMediaSource.Factory(data).setAllowChunklessPreparation(true).createMediaSource(mediaItem)
                : new ProgressiveMediaSource.Factory(data).createMediaSource(mediaItem);
        // A live source with no start position uses the stream's default live position. Anything
        // else starts at startMs, so 0 means the beginning.
        if (options.live && startMs <= 0) exo.setMediaSource(source);
        else exo.setMediaSource(source, startMs);
        exo.setRepeatMode(options.loop ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
        exo.setPlaybackSpeed(speed);
        applyVolume();
        // Speed, volume and the play intent are set before prepare so that the first frames
        // already follow them.
        exo.setPlayWhenReady(playWhenReady);
        exo.prepare();
        updateStatus();
        publish();
    }

    /**
     * pause(true) pauses and pause(false) resumes. While a retry is pending or the view is
     * suspended, resuming rebuilds the engine from the saved state instead of toggling it. Calls
     * are ignored with no source or while in error.
     */
    public void pause(boolean value) {
        main();
        if (options == null || errorState != null) return;
        playWhenReady = !value;
        if (value) {
            // Pausing drops the scheduled retry but keeps retryState, so a later resume restarts
            // from it.
            cancelRetry(false);
            deadline.reset();
        } else if (retryState != null || suspendedState != null) {
            State recover = retryState != null ? retryState : suspendedState;
            // Ended or live media restarts at 0. Otherwise the saved position is used, unless the
            // load was never ready and is within the first 2 s: saved 500 with positionMs 60 000
            // gives 60 000.
            long recoveryPosition = ended || recover.live
                    ? 0L
                    : reachedReady || recover.positionMs > 2_000 ? recover.positionMs : Math.max(recover.positionMs, options.positionMs);
            cancelRetry(true);
            suspendedState = null;
            generation++;
            ended = false;
            status = "loading";
            deadline.reset();
            try {
                startPlayer(recoveryPosition);
            } catch (LinkageError error) {
                fail("ENGINE_UNAVAILABLE");
            } catch (RuntimeException error) {
                fail("NETWORK");
            }
            handler.removeCallbacks(ticker);
            handler.post(ticker);
            return;
        }
        if (exo != null) {
            // Resuming live or finished media first jumps to the default position, which is the
            // live edge for live and the start for VOD.
            if (!value && (ended || options.live)) {
                ended = false;
                exo.seekToDefaultPosition();
            }
            exo.setPlayWhenReady(!value);
        } else if (legacy != null && prepared) {
            try {
                if (value) {
                    // Pausing the legacy player gives up audio focus, and resuming requests it
                    // again along with the noisy receiver.
                    if (legacy.isPlaying()) legacy.pause();
                    abandonLegacyAudioFocus();
                } else {
                    acquireLegacyAudioFocus();
                    registerNoisyReceiver();
                    if (ended) { // Restart from the beginning when resuming a finished VOD.
                        ended = false;
                        legacy.seekTo(0);
                    }
                    legacy.start();
                }
            } catch (RuntimeException ignored) {}
        }
        updateStatus();
        publish();
    }

    /**
     * Clamps the target to the range from 0 to duration minus 250 ms, so a seek never lands
     * exactly on the end; duration 60 000 with value 70 000 gives 59 750. With an unknown duration
     * of 0, every target becomes 0. The call also counts as reaching ready, so later recovery
     * keeps this position.
     */
    public void seek(long value) {
        main();
        if (!seekable()) return;
        reachedReady = true;
        long latest = Math.max(0, duration() - 250);
        long target = Math.max(0, Math.min(value, latest));
        if (exo != null) {
            exo.seekTo(target);
        } else if (legacy != null && prepared) {
            try {
                legacy.seekTo((int) Math.min(Integer.MAX_VALUE, target));
            } catch (RuntimeException ignored) {}
        }
        ended = false;
        updateStatus();
        publish();
    }

    public void setSpeed(float value) {
        main();
        // Throws for live media or when no source is set. The value is normalized by
        // PlayerOptions.speed, and only ExoPlayer receives it.
        if (options == null || options.live) throw new IllegalArgumentException("Velocidade indisponível.");
        speed = PlayerOptions.speed(value);
        if (exo != null) exo.setPlaybackSpeed(speed);
        publish();
    }

    // --- Volume / audio focus / noisy output --------------------------------

    public void setVolume(float value, boolean mute) {
        main();
        // Volume must be a finite value from 0 to 1. Muting keeps the stored volume, so unmuting
        // restores it.
        if (Float.isNaN(value) || Float.isInfinite(value) || value < 0 || value > 1) {
            throw new IllegalArgumentException("Volume inválido.");
        }
        volume = value;
        muted = mute;
        applyVolume();
        publish();
    }

    private void applyVolume() {
        // Muting is applied as zero gain on whichever engine exists; the legacy path also applies
        // ducking.
        float effective = muted ? 0f : volume;
        if (exo != null) exo.setVolume(effective);
        applyLegacyDuckGain();
    }

    /** Applies the legacy player's volume, lowered to a quarter while ducked. */
    private void applyLegacyDuckGain() {
        if (legacy == null) return;
        // Volume 0.8 while ducked plays at 0.2, and muting gives 0 whether ducked or not.
        float effective = muted ? 0f : legacyDucked ? volume * 0.25f : volume;
        try { legacy.setVolume(effective, effective); } catch (IllegalStateException ignored) {}
    }

    // --- Audio language preference ------------------------------------------

    /** Set language preferences to apply automatically whenever the track set changes. */
    public void setPreferredTrackLanguages(String audioLang, String textLang) {
        // Stored only: the values take effect at the next track change or engine build, not on the
        // current selection.
        main();
        this.preferredAudioLang = audioLang == null ? "" : audioLang.trim();
        this.preferredTextLang  = textLang  == null ? "" : textLang.trim();
    }

    /** Called from onTracksChanged — applies the saved language preferences. */
    private void applyPreferredTracksIfNeeded() {
        if (exo == null || options == null) return;
        List<Track> current = tracks();
        // Nothing is done until the engine reports tracks.
        if (current.isEmpty()) return;
        appliedPreferredTracks = true;
        TrackSelectionParameters.Builder b = exo.getTrackSelectionParameters().buildUpon();
        boolean changed = false;
        List<Tracks.Group> groups = exo.getCurrentTracks().getGroups();
        // Picks the highest-scoring supported audio track. Ties keep the first one, and a score of
        // 0 never wins, so with no match the engine's own choice stands. With no audio preference,
        // defaultAudioPriority ranks the tracks.
        if (!manualAudioOverride) {
            Track bestAudio = null;
            int score = 0;
            for (Track track : current) {
                if (track.type != AUDIO || !track.supported) continue;
                int next = preferredAudioLang.isEmpty() ? defaultAudioPriority(track) : scoreTrackMatch(track, preferredAudioLang);
                if (next > score) {
                    score = next;
                    bestAudio = track;
                }
            }
            if (bestAudio != null && !bestAudio.selected) {
                // Group and track indices come back out of the m3:g:t id and are checked against
                // the current groups before the override is added.
                String[] parts = bestAudio.id.split(":");
                if (parts.length >= 3) {
                    int group = Integer.parseInt(parts[1]);
                    int track = Integer.parseInt(parts[2]);
                    if (group >= 0 && group < groups.size() && track >= 0 && track < groups.get(group).length) {
                        b.clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                                .addOverride(new TrackSelectionOverride(groups.get(group).getMediaTrackGroup(), track));
                        changed = true;
                    }
                }
            }
        }
        // Text follows the preference only for non-live media. off disables text, a language picks
        // the best-scoring supported track, and an empty preference leaves the engine's choice.
        if (!options.live && !manualTextOverride) {
            if ("off".equalsIgnoreCase(preferredTextLang)) {
                if (!exo.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT)) {
                    b.clearOverridesOfType(C.TRACK_TYPE_TEXT)
                            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true);
                    clearCaptions();
                    changed = true;
                }
            } else if (!preferredTextLang.isEmpty()) {
                Track bestText = null;
                int score = 0;
                for (Track track : current) {
                    if (track.type != TEXT || !track.supported) continue;
                    int next = scoreTrackMatch(track, preferredTextLang);
                    if (next > score) {
                        score = next;
                        bestText = track;
                    }
                }
                if (bestText != null && !bestText.selected) {
                    String[] parts = bestText.id.split(":");
                    if (parts.length >= 3) {
                        int group = Integer.parseInt(parts[1]);
                        int track = Integer.parseInt(parts[2]);
                        if (group >= 0 && group < groups.size() && track >= 0 && track < groups.get(group).length) {
                            b.clearOverridesOfType(C.TRACK_TYPE_TEXT)
                                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                                    .addOverride(new TrackSelectionOverride(groups.get(group).getMediaTrackGroup(), track));
                            changed = true;
                        }
                    }
                }
            }
        }
        // All changes go out in a single parameters update, so the engine reselects tracks once.
        if (changed) exo.setTrackSelectionParameters(b.build());
    }

    /** Default audio ranking, used when no audio language is preferred. */
    private static int defaultAudioPriority(Track track) {
        // Scores: tag pt-br gets 100; tag pt gets 95 when the label hints at Brazil and 80
        // otherwise; untagged or und tracks score by label (90 Brazil or dubbed, 75 Portuguese, 35
        // English); tag en gets 40; everything else 0. For example, language por with label
        // Português normalizes to pt and scores 80.
        String language = normLangTag(track.language);
        String label = normLabel(track.label);
        if ("pt-br".equals(language)) return 100;
        if ("pt".equals(language)) return label.contains("brasil") || label.contains("pt-br") || label.contains("br") ? 95 : 80;
        if (language.isEmpty() || "und".equals(language)) {
            if (label.contains("pt-br") || label.contains("brasil") || label.contains("dublado")) return 90;
            if (label.contains("portugu") || label.contains("por")) return 75;
            if (label.contains("ingl") || label.contains("english")) return 35;
        }
        if ("en".equals(language)) return 40;
        return 0;
    }

    /** Returns a match score of a track against a preferred language tag. */
    private static int scoreTrackMatch(Track track, String preferred) {
        // Same normalized tag gives 100 and same base language gives 80. Otherwise labels are
        // searched: for pt, Brazil or dubbed keywords give 90 when pt-br is wanted and Portuguese
        // keywords give 70; English and Spanish keywords give 70; any other language needs an
        // exact label match for 65. Wanting pt-br against tag pt gives 80.
        String want = normLangTag(preferred);
        String trackLang = normLangTag(track.language);
        if (!want.isEmpty() && !trackLang.isEmpty() && !"und".equals(trackLang)) {
            if (trackLang.equals(want)) return 100;
            if (baseLang(trackLang).equals(baseLang(want))) return 80;
        }
        String base = baseLang(want);
        String label = normLabel(track.label);
        if (!base.isEmpty() && !label.isEmpty()) {
            if ("pt".equals(base)) {
                if ("pt-br".equals(want) && (label.contains("pt-br") || label.contains("brasil") || label.contains("dublado"))) {
                    return 90;
                }
                if (label.contains("portugu") || label.contains("pt-br") || label.contains("brasil") || label.contains("dublado")) {
                    return 70;
                }
            } else if ("en".equals(base)) {
                if (label.contains("english") || label.contains("ingl") || label.contains("eng")) return 70;
            } else if ("es".equals(base)) {
                if (label.contains("espan") || label.contains("spanish") || label.contains("castellano") || label.contains("latino")) {
                    return 70;
                }
            } else if (label.equals(normLabel(preferred))) {
                return 65;
            }
        }
        return 0;
    }

    private static String normLangTag(String value) {
        if (value == null) return "";
        // Lowercases and turns underscores into dashes, so pt_BR becomes pt-br. A few three-letter
        // codes are then mapped onto the two-letter tags the scores compare: por to pt, eng to en,
        // spa to es, pob to pt-br, and por-XX to pt-XX.
        String result = value.trim().toLowerCase(Locale.US).replace('_', '-');
        if ("pob".equals(result)) return "pt-br";
        if ("por".equals(result)) return "pt";
        if ("eng".equals(result)) return "en";
        if ("spa".equals(result)) return "es";
        if (result.startsWith("por-")) return "pt-" + result.substring(4);
        return result;
    }

    private static String baseLang(String value) {
        if (value == null || value.isEmpty()) return "";
        int dash = value.indexOf('-');
        // pt-br gives pt. A value with no dash, or with a dash only in first position, is returned
        // unchanged.
        return dash > 0 ? value.substring(0, dash) : value;
    }

    private static String normLabel(String value) {
        if (value == null) return "";
        // NFD decomposition splits accents into combining marks, which are then removed, so
        // Português and portugues compare equal after lowercasing.
        return Normalizer.normalize(value, Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "")
                .toLowerCase(Locale.US)
                .trim();
    }

    // --- Audio focus (legacy path) -------------------------------------------

    private void acquireLegacyAudioFocus() {
        // Runs only below API 23, where MediaPlayer is the engine. The focus listener is created
        // once and reused so that abandonAudioFocus receives the same object.
        if (Build.VERSION.SDK_INT >= 23) return;
        if (legacyAudioManager == null) {
            legacyAudioManager = (AudioManager) getContext().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        }
        if (legacyAudioManager == null || legacyAudioFocused) return;
        if (legacyAudioFocusListener == null) {
            legacyAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
                @Override public void onAudioFocusChange(final int focusChange) {
                    // Arrives on the audio thread; hop to main like every other listener in this client.
                    handler.post(new Runnable() {
                        @Override public void run() {
                            if (released) return;
                            // Full or transient loss pauses through pause(true), which also
                            // abandons focus when prepared. A duckable loss cuts gain to a
                            // quarter, and regaining focus restores it.
                            if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                                    || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                                legacyDucked = false;
                                if (legacy != null && playWhenReady) pause(true);
                            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                                legacyDucked = true;
                                applyLegacyDuckGain();
                            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                                legacyDucked = false;
                                applyLegacyDuckGain();
                            }
                        }
                    });
                }
            };
        }
        try {
            legacyAudioFocused = legacyAudioManager.requestAudioFocus(legacyAudioFocusListener,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        } catch (RuntimeException ignored) {}
    }

    private void abandonLegacyAudioFocus() {
        // Ducking and the granted flag are cleared even when no focus was held, so the next
        // acquire asks again.
        legacyDucked = false;
        if (legacyAudioManager != null && legacyAudioFocusListener != null && legacyAudioFocused) {
            try { legacyAudioManager.abandonAudioFocus(legacyAudioFocusListener); } catch (RuntimeException ignored) {}
        }
        legacyAudioFocused = false;
    }

    // --- Noisy output (legacy path) ------------------------------------------

    private void registerNoisyReceiver() {
        // Registered once on the application context. The broadcast pauses playback through a post
        // to the main thread, and only while playback is wanted.
        if (noisyReceiverRegistered) return;
        if (noisyReceiver == null) {
            noisyReceiver = new BroadcastReceiver() {
                @Override public void onReceive(Context context, Intent intent) {
                    if (intent == null || !AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) return;
                    handler.post(new Runnable() {
                        @Override public void run() {
                            if (!released && playWhenReady && options != null) pause(true);
                        }
                    });
                }
            };
        }
        try {
            getContext().getApplicationContext().registerReceiver(noisyReceiver,
                    new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
            noisyReceiverRegistered = true;
        } catch (RuntimeException ignored) {}
    }

    private void unregisterNoisyReceiver() {
        if (!noisyReceiverRegistered || noisyReceiver == null) return;
        // The flag is cleared before unregistering so that a failing unregister does not leave it
        // set.
        noisyReceiverRegistered = false;
        try { getContext().getApplicationContext().unregisterReceiver(noisyReceiver); } catch (RuntimeException ignored) {}
    }

    // --- Getters -------------------------------------------------------------

    public float playbackVolume() { return volume; }
    public boolean playbackMuted() { return muted; }
    public float playbackSpeed() { return speed; }
    /**
     * False for live, with no source, and below API 23, where setSpeed never reaches the legacy
     * engine.
     */
    public boolean supportsSpeed() { return options != null && !options.live && Build.VERSION.SDK_INT >= 23; }

    /**
     * PlayerOptions.aspect normalizes the mode, and fit() re-lays out the surface with it.
     */
    public void setAspect(String value) { main(); aspect = PlayerOptions.aspect(value); fit(); }

    public void setVideoTransform(float scaleX, float scaleY, int offsetYDp) {
        main();
        // Scales and the vertical offset are clamped by PlayerOptions and take effect in the next
        // onMeasure and onLayout.
        videoScaleX = PlayerOptions.clampVideoScale(scaleX);
        videoScaleY = PlayerOptions.clampVideoScale(scaleY);
        videoOffsetYDp = PlayerOptions.clampVideoOffsetYDp(offsetYDp);
        fit();
    }

    public float getVideoScaleX() { return videoScaleX; }
    public float getVideoScaleY() { return videoScaleY; }
    public int getVideoOffsetYDp() { return videoOffsetYDp; }

    /** Re-seeks to the current position so the paused frame is drawn again. */
    public void refreshPausedFrame() {
        main();
        // Runs only for a ready, paused, seekable item. Because seek clamps, a paused frame within
        // the last 250 ms moves back to that limit.
        if (!prepared || playWhenReady || !seekable()) return;
        seek(position());
    }

    public void setSubtitleStyle(SubtitleStyle value) {
        main();
        // Existing captions are redrawn at once with the new style.
        if (value == null) throw new IllegalArgumentException("Estilo obrigatório.");
        subtitleStyle = value;
        renderCues();
    }

    private long position() {
        // Both engines report 0 with nothing loaded, and a negative engine position is raised to
        // 0.
        if (exo != null) return Math.max(0, exo.getCurrentPosition());
        if (legacy != null && prepared) {
            try { return Math.max(0, legacy.getCurrentPosition()); } catch (IllegalStateException ignored) {}
        }
        return 0;
    }
    private long duration() {
        // Unknown duration, C.TIME_UNSET for Media3 or a non-positive value for MediaPlayer,
        // becomes 0.
        if (exo != null) { long value = exo.getDuration(); return value == C.TIME_UNSET ? 0 : Math.max(0, value); }
        if (legacy != null && prepared) {
            try { int value = legacy.getDuration(); return value <= 0 ? 0 : value; } catch (IllegalStateException ignored) {}
        }
        return 0;
    }
    private boolean seekable() {
        if (exo != null) return exo.isCurrentMediaItemSeekable();
        // Legacy media counts as seekable only when prepared, non-live and of known duration.
        return legacy != null && prepared && options != null && !options.live && duration() > 0;
    }

    public State snapshot() { main(); return current(); }
    public float contentAspect() { main(); return videoAspect; }

    private State current() {
        // Order of precedence: error, then suspended, then a pending retry (reported as not
        // playing and not seekable), then a live reading from the engine.
        if (errorState != null) return errorState;
        if (suspendedState != null) return suspendedState;
        if (retryState != null) {
            return new State("media3", status, retryState.positionMs, retryState.durationMs, retryState.bufferedMs,
                    false, retryState.live, false);
        }
        long buffered = 0;
        if (exo != null) {
            buffered = Math.max(0, exo.getBufferedPosition());
        } else if (legacy != null && prepared) {
            // Legacy buffered position is estimated from the percent: duration 120 000 at 25
            // percent gives 30 000.
            buffered = duration() * (long) legacyBufferedPercent / 100L;
        }
        return new State("media3", status, position(), duration(), buffered, isEnginePlaying(),
                options != null && options.live, options != null && seekable());
    }

    /**
     * Skipped after release, so late callbacks never reach the listener.
     */
    private void publish() { if (!released) listener.onState(current()); }

    /**
     * Number of in-place behind-live-window recoveries since the last start or ready state.
     */
    private int behindLiveAttempts;

    /**
     * Asks the policy for a delay; a negative one means give up and return false. Otherwise it
     * saves the current state, tears down the engine and schedules a restart.
     */
    private boolean retryConnection(PlaybackException error) {
        long delay = retries.nextDelay(error.errorCode, error, playWhenReady);
        if (delay < 0 || options == null || released) return false;
        // Captured before clearEngine, while position and duration can still be read from the
        // engine.
        State last = current();
        final long gen = ++generation;
        final int revision = retries.revision();
        clearEngine();
        deadline.reset();
        status = "loading";
        retryState = last;
        Runnable task = new Runnable() {
            @Override public void run() {
                // A paused, stopped, superseded or cancelled player does nothing here. A paused
                // one keeps retryState, so pause(false) can still rebuild from it.
                if (gen != generation || released || options == null || !playWhenReady || !retries.current(revision)) return;
                retryTask = null;
                retryState = null;
                deadline.reset();
                long recoveryPosition = last.live
                        ? 0L
                        : reachedReady || last.positionMs > 2_000 ? last.positionMs : Math.max(last.positionMs, options.positionMs);
                try { startPlayer(recoveryPosition); }
                catch (LinkageError ignored) { fail("ENGINE_UNAVAILABLE"); }
                catch (RuntimeException ignored) { fail("NETWORK"); }
            }
        };
        retryTask = task;
        publish();
        // publish() runs the listener, which may start another load or cancel this retry; these
        // checks make sure the task is posted only if neither happened.
        if (gen == generation && retries.current(revision) && retryTask == task) {
            handler.postDelayed(task, delay);
        }
        return true;
    }

    private void cancelRetry(boolean clear) {
        // clear=false keeps retryState, so a paused player can still resume from it.
        retries.cancel();
        if (retryTask != null) { handler.removeCallbacks(retryTask); retryTask = null; }
        if (clear) retryState = null;
    }

    public String failureCode() { return failureCode; }

    /**
     * Moves to the terminal error state. It captures the last State, cancels the retry and ticker,
     * releases the engine, stores the code and publishes before calling onError.
     */
    private void fail(String code) {
        final State last = current();
        cancelRetry(true);
        // onError is skipped if the listener, during publish(), started a new load or stopped the
        // player, since either moves the generation on.
        final long failed = ++generation;
        handler.removeCallbacks(ticker);
        deadline.reset();
        clearEngine();
        suspendedState = null;
        status = "error";
        playWhenReady = false;
        failureCode = code;
        errorState = new State("media3", "error", last.positionMs, last.durationMs, last.bufferedMs, false, last.live, false);
        publish();
        // Message chosen by code: TIMEOUT, ACCESS, ENGINE_UNAVAILABLE and NETWORK each have their
        // own text, and any other code gets the format message.
        if (failed == generation && !released) listener.onError(code, "TIMEOUT".equals(code) ? "O vídeo não respondeu a tempo. Tente novamente." : "ACCESS".equals(code) ? "O servidor não autorizou este vídeo. Confira o acesso." : "ENGINE_UNAVAILABLE".equals(code) ? "Não foi possível iniciar o reprodutor neste aparelho." : "NETWORK".equals(code) ? "A conexão com o vídeo foi interrompida." : "O formato não pôde ser reproduzido neste aparelho.");
    }

    /**
     * Lists only audio and text tracks. ExoPlayer ids index into getCurrentTracks groups, and
     * MediaPlayer ids index into getTrackInfo.
     */
    public List<Track> tracks() {
        main();
        List<Track> result = new ArrayList<Track>();
        if (exo != null) {
            List<Tracks.Group> groups = exo.getCurrentTracks().getGroups();
            for (int g = 0; g < groups.size(); g++) {
                Tracks.Group group = groups.get(g);
                int type = group.getType() == C.TRACK_TYPE_AUDIO ? AUDIO
                        : group.getType() == C.TRACK_TYPE_TEXT ? TEXT : 0;
                if (type == 0) continue;
                for (int t = 0; t < group.length; t++) {
                    Format format = group.getTrackFormat(t);
                    String language = format.language == null ? "" : format.language;
                    // Label falls back to the language, then to a numbered name: the second
                    // unlabeled, untagged audio track in a group becomes Áudio 2.
                    String label = format.label != null && !format.label.isEmpty() ? format.label
                            : language.isEmpty() ? (type == AUDIO ? "Áudio" : "Legenda") + " " + (t + 1) : language;
                    result.add(new Track("m3:" + g + ":" + t, label, language, type, group.isTrackSelected(t), group.isTrackSupported(t)));
                }
            }
        } else if (legacy != null && prepared) {
            try {
                MediaPlayer.TrackInfo[] infos = legacy.getTrackInfo();
                if (infos != null) {
                    for (int t = 0; t < infos.length; t++) {
                        MediaPlayer.TrackInfo info = infos[t];
                        if (info == null) continue;
                        int trackType = info.getTrackType();
                        int type = trackType == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO ? AUDIO
                                : trackType == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT
                                || trackType == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE ? TEXT : 0;
                        if (type == 0) continue;
                        String language = info.getLanguage() == null ? "" : info.getLanguage();
                        // MediaPlayer gives no label, so a real language tag is the label; und or
                        // empty falls back to a numbered name.
                        String label = !language.isEmpty() && !"und".equalsIgnoreCase(language) ? language
                                : (type == AUDIO ? "Áudio" : "Legenda") + " " + (t + 1);
                        // Legacy tracks are listed as supported and not selected.
                        result.add(new Track("mp:" + t, label, language, type, false, true));
                    }
                }
            } catch (RuntimeException ignored) {}
        }
        return Collections.unmodifiableList(result);
    }

    private void publishTracks() { listener.onTracks(tracks()); }

    /**
     * auto clears that type's override so the engine chooses, and off, allowed only for text,
     * disables text. Any other id must match a supported current track or IllegalArgumentException
     * is thrown. The type is marked as chosen by hand, so language preferences leave it alone
     * until the next play.
     */
    public void selectTrack(int type, String id) {
        main();
        if (type != AUDIO && type != TEXT) throw new IllegalArgumentException("Tipo de faixa inválido.");
        if (type == AUDIO && "off".equals(id)) throw new IllegalArgumentException("O áudio não pode ser desativado como legenda.");
        if (type == AUDIO) manualAudioOverride = true; else manualTextOverride = true;
        if (exo != null) {
            int mediaType = type == AUDIO ? C.TRACK_TYPE_AUDIO : C.TRACK_TYPE_TEXT;
            TrackSelectionParameters.Builder builder = exo.getTrackSelectionParameters().buildUpon()
                    .clearOverridesOfType(mediaType)
                    .setTrackTypeDisabled(mediaType, type == TEXT && "off".equals(id));
            if (!"auto".equals(id) && !"off".equals(id)) {
                Track selected = null;
                for (Track track : tracks()) if (track.type == type && track.id.equals(id) && track.supported) selected = track;
                if (selected == null) throw new IllegalArgumentException("Faixa indisponível.");
                String[] parts = id.split(":");
                if (parts.length < 3) throw new IllegalArgumentException("Faixa indisponível.");
                int group = Integer.parseInt(parts[1]);
                int track = Integer.parseInt(parts[2]);
                List<Tracks.Group> groups = exo.getCurrentTracks().getGroups();
                // The parsed indices are checked again against the engine's current groups before
                // the override is built.
                if (group < 0 || group >= groups.size() || track < 0 || track >= groups.get(group).length || !groups.get(group).isTrackSupported(track)) {
                    throw new IllegalArgumentException("Faixa indisponível.");
                }
                builder.addOverride(new TrackSelectionOverride(groups.get(group).getMediaTrackGroup(), track));
            }
            exo.setTrackSelectionParameters(builder.build());
            if (type == TEXT && "off".equals(id)) clearCaptions();
        } else if (legacy != null && prepared && id != null && id.startsWith("mp:")) {
            // MediaPlayer selects by its own track index taken from the mp: id; failures are
            // ignored.
            try { legacy.selectTrack(Integer.parseInt(id.substring(3))); } catch (RuntimeException ignored) {}
        }
        publishTracks();
    }

    /**
     * Set once the other source type has been tried for the current source; cleared by play and
     * stop.
     */
    private boolean forcedFormatFallback;
    /**
     * Surface over the TextureView's texture below API 24; it is null while the texture is
     * unavailable and always null with a SurfaceView.
     */
    private Surface textureSurface;
    /**
     * Paused State kept while the engine is released by suspend. current() reports it, and
     * pause(false) rebuilds from it.
     */
    private State suspendedState;

    /**
     * Releases the engine but keeps a paused State with the position, so pause(false) can rebuild
     * and resume there. Ignored with no source, in error, or when already suspended.
     */
    public void suspend() {
        main();
        if (options == null || errorState != null || suspendedState != null) return;
        final State value = current();
        cancelRetry(true);
        generation++;
        handler.removeCallbacks(ticker);
        deadline.reset();
        playWhenReady = false;
        clearEngine();
        status = "paused";
        suspendedState = new State("media3", status, value.positionMs, value.durationMs, value.bufferedMs,
                false, value.live, value.seekable);
        publish();
    }

    /**
     * The play intent as last set, not whether frames are moving; see isBuffering and
     * State.playing for that.
     */
    public boolean wantsPlayback() { return playWhenReady; }
    public boolean isBuffering() {
        // True only while playback is wanted and the view is neither failed nor suspended. Within
        // that, it holds when a retry is pending, no engine exists, ExoPlayer is neither ready nor
        // ended, or MediaPlayer is unprepared or buffering. The ticker passes this to the
        // deadline.
        return playWhenReady && errorState == null && suspendedState == null && (retryState != null
                || ((exo == null && legacy == null)
                || (exo != null && exo.getPlaybackState() != Player.STATE_READY && exo.getPlaybackState() != Player.STATE_ENDED)
                || (legacy != null && (!prepared || legacyBuffering))));
    }
    public static String engineVersion() { return MediaLibraryInfo.VERSION; }
    private boolean isEnginePlaying() {
        if (exo != null) return exo.isPlaying();
        if (legacy != null && prepared) {
            try { return legacy.isPlaying(); } catch (IllegalStateException ignored) {}
        }
        return false;
    }

    private void updateStatus() {
        // Precedence: error, idle with no source, ended, loading while buffering, playing, and
        // otherwise paused.
        status = errorState != null ? "error"
                : options == null ? "idle"
                : ended ? "ended"
                : isBuffering() ? "loading"
                : isEnginePlaying() ? "playing"
                : "paused";
    }
    private static boolean shouldUseHls(String source, PlayerOptions current, boolean failedOnce) {
        // After one format failure the inferred type is inverted, so HLS falls back to progressive
        // and progressive to HLS.
        boolean value = inferHls(source, current);
        return failedOnce ? !value : value;
    }
    private static boolean inferHls(String source, PlayerOptions current) {
        if (source == null) return false;
        // Media3 infers the type from the path first. Only an unknown type falls back to substring
        // checks, so /live/stream?type=hls is detected by the substring check alone.
        int type = Util.inferContentType(Uri.parse(source));
        if (type == C.TYPE_HLS) return true;
        if (type != C.TYPE_OTHER) return false;
        String normalized = source.toLowerCase(Locale.US);
        return normalized.contains(".m3u8")
                || normalized.contains("output=hls")
                || normalized.contains("type=hls")
                || normalized.contains("format=hls")
                || normalized.contains("/hls/");
    }
    private static boolean isFormatMismatchError(PlaybackException error) {
        if (error == null) return false;
        int code = error.errorCode;
        // Parsing error codes, or a ParserException or UnrecognizedInputFormatException within the
        // first 16 causes, count as a wrong source-type guess.
        if (code == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED
                || code == PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED
                || code == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED
                || code == PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED) return true;
        Throwable cause = error;
        for (int depth = 0; cause != null && depth < 16; depth++) {
            if (cause instanceof UnrecognizedInputFormatException || cause instanceof ParserException) return true;
            cause = cause.getCause();
        }
        return false;
    }
    private static String errorCode(PlaybackException error) {
        // Behind-live-window maps to NETWORK, and HTTP 401 or 403 anywhere in the first 16 causes
        // maps to ACCESS. Otherwise codes from 2000 to 2999, Media3's IO range, map to NETWORK and
        // all others to FORMAT.
        if (error != null && error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) return "NETWORK";
        int depth = 0;
        for (Throwable cause = error; cause != null && depth++ < 16; cause = cause.getCause()) {
            if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                int status = ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
                if (status == 401 || status == 403) return "ACCESS";
            }
        }
        return error == null || error.errorCode < 2000 || error.errorCode >= 3000 ? "FORMAT" : "NETWORK";
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        // The view itself measures normally; the surface is then re-measured to the exact size
        // PlayerOptions.surfaceSize derives from the view size, video aspect, aspect mode and
        // scales.
        super.onMeasure(widthSpec, heightSpec);
        int measuredWidth = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();
        if (surface == null || measuredWidth <= 0 || measuredHeight <= 0) return;
        int[] dimensions = PlayerOptions.surfaceSize(measuredWidth, measuredHeight, videoAspect, aspect, videoScaleX, videoScaleY);
        surface.measure(MeasureSpec.makeMeasureSpec(dimensions[0], MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(dimensions[1], MeasureSpec.EXACTLY));
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Centers the surface, shifts it by the dp offset converted to px, and clips it to the
        // view when it overflows. A 1200 px wide surface in a 1000 px view sits at left -100 and
        // is clipped to x 100..1100 of itself.
        int width = right - left;
        int height = bottom - top;
        if (surface == null || width <= 0 || height <= 0) return;
        int[] dimensions = PlayerOptions.surfaceSize(width, height, videoAspect, aspect, videoScaleX, videoScaleY);
        int offsetYPx = Math.round(videoOffsetYDp * getResources().getDisplayMetrics().density);
        int surfaceLeft = (width - dimensions[0]) / 2;
        int surfaceTop = (height - dimensions[1]) / 2 + offsetYPx;
        // Measures again only when onMeasure's size is stale, for example after a transform change
        // that has not yet been through a measure pass.
        if (surface.getMeasuredWidth() != dimensions[0] || surface.getMeasuredHeight() != dimensions[1]) {
            surface.measure(MeasureSpec.makeMeasureSpec(dimensions[0], MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(dimensions[1], MeasureSpec.EXACTLY));
        }
        surface.layout(surfaceLeft, surfaceTop, surfaceLeft + dimensions[0], surfaceTop + dimensions[1]);
        if (surfaceLeft < 0 || surfaceTop < 0 || surfaceLeft + dimensions[0] > width || surfaceTop + dimensions[1] > height) {
            surface.setClipBounds(new Rect(Math.max(0, -surfaceLeft), Math.max(0, -surfaceTop),
                    Math.min(dimensions[0], width - surfaceLeft), Math.min(dimensions[1], height - surfaceTop)));
        } else if (surface.getClipBounds() != null) {
            surface.setClipBounds(null);
        }
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Caption margins and bitmap bounds depend on view height, so cues are rebuilt after a
        // resize in a post that runs once the current layout pass ends.
        if (!lastCues.isEmpty()) handler.post(new Runnable() { @Override public void run() { if (!released) renderCues(); } });
    }

    private void fit() {
        if (surface == null) return;
        // Both requests are needed: the surface's own layout and the parent's onMeasure and
        // onLayout, which size and place it.
        surface.requestLayout();
        requestLayout();
    }

    private void clearCaptions() {
        // Dropping lastCues keeps a later resize or style change from redrawing stale captions.
        lastCues = Collections.emptyList();
        captions.removeAllViews();
    }

    private void renderCues() {
        if (captions == null) return;
        // Rebuilds the overlay from lastCues each time and shows at most 16 cues. Text cues are
        // stacked upward by their index, and bitmap cues count toward the limit but all sit at the
        // base margin.
        captions.removeAllViews();
        int shown = 0;
        for (Cue cue : lastCues) {
            if (shown >= 16) break;
            if (cue.text != null) { addText(cue.text, shown++); continue; }
            if (cue.bitmap != null) {
                // Bitmap subtitles: fit-centered and bottom-anchored above the margin,
                // never larger than the view.
                ImageView image = new ImageView(getContext());
                image.setImageBitmap(cue.bitmap);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Bitmap size is capped at the view's size, and FIT_CENTER scales the image down
                // inside those bounds.
                LayoutParams params = new LayoutParams(Math.min(getWidth(), cue.bitmap.getWidth()),
                        Math.min(getHeight(), cue.bitmap.getHeight()), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                params.bottomMargin = Math.round(getHeight() * subtitleStyle.bottomFraction);
                captions.addView(image, params);
                shown++;
            }
        }
    }

    /**
     * Each line sits above the last one: the bottom margin adds index × size × scaled density ×
     * 1.4. For example, the second cue at 22 sp on a density-2 screen is raised by 61 px.
     */
    private void addText(CharSequence text, int line) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(subtitleStyle.sizeSp);
        view.setTextColor(subtitleStyle.foreground);
        view.setBackgroundColor(subtitleStyle.background);
        view.setMaxLines(5);
        view.setPadding(8, 2, 8, 2);
        if (subtitleStyle.shadow) view.setShadowLayer(3, 1, 1, Color.BLACK);
        LayoutParams params = new LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        params.leftMargin = 16;
        params.rightMargin = 16;
        params.bottomMargin = Math.round(getHeight() * subtitleStyle.bottomFraction)
                + (int) (line * subtitleStyle.sizeSp * getResources().getDisplayMetrics().scaledDensity * 1.4f);
        captions.addView(view, params);
    }

    /**
     * Releases whichever engine exists after detaching its listeners and surface. It also drops
     * legacy audio focus, the noisy receiver and captions, and clears the football and live flags
     * so a later engine is judged on fresh values.
     */
    private void clearEngine() {
        prepared = false;
        legacyBuffering = false;
        legacyBufferedPercent = 0;
        lastExoFootballSet = false;
        lastExoLiveSet = false;
        if (exo != null) {
            try {
                exo.setPlayWhenReady(false);
                exo.clearVideoSurface();
            } catch (RuntimeException ignored) {}
            ExoPlayer current = exo;
            // exo is nulled before release so that listener events raised during teardown find no
            // engine and return.
            exo = null;
            if (exoListener != null) current.removeListener(exoListener);
            exoListener = null;
            current.release();
        }
        if (legacy != null) {
            MediaPlayer current = legacy;
            legacy = null;
            try {
                current.setOnPreparedListener(null);
                current.setOnVideoSizeChangedListener(null);
                current.setOnInfoListener(null);
                current.setOnBufferingUpdateListener(null);
                current.setOnCompletionListener(null);
                current.setOnErrorListener(null);
                current.setSurface(null);
            } catch (RuntimeException ignored) {}
            try { current.release(); } catch (RuntimeException ignored) {}
        }
        abandonLegacyAudioFocus();
        unregisterNoisyReceiver();
        clearCaptions();
    }

    /**
     * Returns to idle with no source, clearing errors, suspension and retries; unlike release, the
     * view can play again afterwards.
     */
    public void stop() {
        main();
        cancelRetry(true);
        generation++;
        handler.removeCallbacks(ticker);
        deadline.reset();
        clearEngine();
        options = null;
        forcedFormatFallback = false;
        errorState = null;
        suspendedState = null;
        failureCode = null;
        playWhenReady = false;
        status = "idle";
        publish();
    }

    public void release() {
        // A second call returns before main(). Otherwise it stops, marks the view released so late
        // callbacks and posts do nothing, frees the texture Surface and sends a final empty track
        // list.
        if (released) return;
        main();
        stop();
        released = true;
        if (textureSurface != null) { textureSurface.release(); textureSurface = null; }
        listener.onTracks(Collections.emptyList());
    }

    /**
     * Periodic main-thread pass, held as one instance so handler.removeCallbacks can find and
     * cancel it. play and pause(false) start it again after a failure or suspension has stopped
     * it.
     */
    private static final class Ticker implements Runnable {
        private final DalRedNativePlayer owner;

        Ticker(DalRedNativePlayer owner) {
            this.owner = owner;
        }

        @Override public void run() {
            if (owner.released || owner.options == null || owner.errorState != null || owner.suspendedState != null) return;
            // When the deadline reports a stall, the view fails with TIMEOUT and the chain ends,
            // since fail removes the ticker and sets errorState.
            if (owner.deadline.expired(SystemClock.elapsedRealtime(), owner.isBuffering())) {
                owner.fail("TIMEOUT");
                return;
            }
            owner.publish();
            // Checked again after publish because the listener may have stopped, failed or
            // suspended the player; live reschedules every 1 s and other media every 250 ms.
            if (!owner.released && owner.options != null && owner.errorState == null && owner.suspendedState == null) {
                owner.handler.postDelayed(this, owner.options.live ? 1_000 : 250);
            }
        }
    }
}

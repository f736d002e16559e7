/*
 * Builds and drives a full-screen playback overlay around a native player view. The stacking order
 * is: video mount, brightness dimmer, external subtitles, feedback badge, loading panel, zap OSD,
 * auto-next card, top and bottom bars, error panel, channel drawer, video-control panel. The host
 * pushes content and state in through bindSpec, onPlayerState, updateCastState, updateShortEpg and
 * similar setters, and the view reports user intent back through the Listener. Relative seeks,
 * key-driven absolute seeks, channel steps and typed channel numbers are debounced on a
 * main-thread Handler, and Runnables commit them from shared pending fields; bindSpec,
 * detachFullscreenPlayer and flushPendingSeek reset or drain those fields. D-pad focus is wired by
 * hand from real row positions. The drawer, video panel, error panel and auto-next card block
 * focus in the bars while shown, and closing one unblocks the bars only when none of the others is
 * still showing.
 */
package shop.narutoonline.red.android.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import shop.narutoonline.red.android.data.DalModels;
import shop.narutoonline.red.android.data.DalStorage;
import shop.narutoonline.red.android.player.DalRedNativePlayer;
import shop.narutoonline.red.android.player.PlayerOptions;

public final class PlayerHudView extends FrameLayout {
    /**
     * Callbacks the view makes on the main thread. isFavorite and isFootballMode are queried
     * synchronously by updateControlStates, which runs on every onPlayerState tick, so they should
     * be cheap. supportsPip is read once per bindSpec to decide whether the PiP button shows.
     */
    public interface Listener {
        void onBack();
        void onPlayerBrightnessChanged(int percent);
        void onCastPlayHere();
        void onCastDisconnect();
        void onReturnToPreview();
        void onPrevEpisode();
        void onNextEpisode();
        void onTogglePlayPause();
        void onSeekTo(long ms);
        void onSeekBy(long deltaMs);
        void onPrevChannel();
        void onNextChannel();
        void onLastChannelRecall();
        void onZapChannel(int delta);
        void onZapToChannelNumber(int number);
        void onSelectChannel(DalModels.MediaItem item);
        void onOpenGuide();
        void onOpenSports();
        void onOpenSubtitles();
        void onEnterPip();
        void onToggleFavorite();
        void onToggleFootballMode();
        boolean isFavorite(DalModels.MediaItem item);
        boolean isFootballMode();
        /**
         * Receives values already clamped by PlayerOptions and rounded to 0.05 steps by
         * applyVideoControlChange, with the mode defaulted to "contain" when null.
         */
        void onVideoResizeChanged(String aspectMode, float scaleX, float scaleY, int offsetYDp);
        void onSwitchStreamFormat();
        void onOpenPlayerAudioSpeedSettings();

        /**
         * Fired by the card's primary button. The view does not hide the card itself; it stays
         * until hideAutoNextCountdown, bindSpec or entering PiP.
         */
        void onAutoNextPlayNow();

        /**
         * Fired by the card's second button and by handleBackKey while the card is visible. As
         * with play-now, hiding the card is left to the caller.
         */
        void onAutoNextCancel();

        void onRetryStream();
        boolean supportsPip();
        void onCastClicked();
    }

    /**
     * Set once in the constructor and captured by every click handler and debounce Runnable built
     * there.
     */
    private final Listener listener;

    /** Move a view do player para o container de vídeo em tela cheia. */
    public void attachFullscreenPlayer(DalRedNativePlayer player) {
        if (player == null) return;
        ViewParent parent = player.getParent();
        // A View can have only one parent, so the player is first removed from any other
        // container. Without this, addView would throw IllegalStateException.
        if (parent instanceof ViewGroup && parent != videoMount) {
            ((ViewGroup) parent).removeView(player);
        }
        // Re-checked after the removal, so calling this when the player is already mounted here
        // skips addView and only requests a new layout.
        if (player.getParent() != videoMount) {
            // Index 0 makes the player the first child of videoMount, so it is drawn first and
            // fills the mount.
            videoMount.addView(player, 0, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        player.requestLayout();
        videoMount.requestLayout();
    }

    /** Commits any pending debounced seek immediately. */
    public void flushPendingSeek() {
        // Both debounce tasks are cancelled before their values are read, so the Handler cannot
        // later fire the same seek a second time.
        handler.removeCallbacks(seekCommitTask);
        handler.removeCallbacks(dpadSeekCommitTask);
        // The coalesced relative delta is sent first and the pending absolute D-pad target second.
        // Each field is reset to its idle value (0 and -1) before its callback runs.
        long delta = seekCoalesceDeltaMs;
        seekCoalesceDeltaMs = 0;
        if (delta != 0 && listener != null) listener.onSeekBy(delta);
        long seek = pendingDpadSeekMs;
        pendingDpadSeekMs = -1;
        if (seek >= 0 && listener != null) listener.onSeekTo(seek);
    }

    /** Cancela seeks/zaps pendentes e remove o player do container de vídeo. */
    public void detachFullscreenPlayer(DalRedNativePlayer player) {
        // Unlike flushPendingSeek, pending values here are discarded rather than sent. The
        // channel-zap task is cancelled too, so a queued multi-step zap is dropped.
        handler.removeCallbacks(seekCommitTask);
        handler.removeCallbacks(dpadSeekCommitTask);
        handler.removeCallbacks(zapCommitTask);
        handler.removeCallbacks(seekFeedbackHideTask);
        if (seekFeedbackBadge != null) seekFeedbackBadge.setVisibility(GONE);
        seekCoalesceDeltaMs = 0;
        pendingDpadSeekMs = -1;
        pendingZapDelta = 0;
        // Closing the video panel here does not re-show the HUD unless the panel was actually
        // open, because toggleVideoControl remembers its previous state.
        toggleVideoControl(false);
        // The player is removed only if it is still in videoMount. A player already moved to
        // another container is left where it is.
        if (player != null && player.getParent() == videoMount) {
            videoMount.removeView(player);
        }
    }

    /**
     * All debounce and auto-hide Runnables run on the UI thread. The pending fields they share are
     * therefore touched from one thread, provided the public methods are also called on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Hosts the player view and, on non-TV devices, receives the tap and drag gestures for HUD
     * toggling, double-tap seek, brightness, volume and horizontal seek.
     */
    private final FrameLayout videoMount;
    /** Camada preta translúcida sobre o vídeo que aplica o brilho do player. */
    private final View brightnessDimmer;
    private final FrameLayout subtitleLayer;
    private final TextView externalCueView;
    private final TextView seekFeedbackBadge;
    private final LinearLayout loadingOverlay;
    private final LinearLayout errorOverlay;
    private final TextView errorTitleView;
    private final TextView errorMsgView;
    private final LinearLayout retryBtn;
    private final LinearLayout switchFormatBtn;
    private final LinearLayout closeErrBtn;
    /**
     * Kept as a field so onConfigurationChangedLayout can change its width after rotation without
     * rebuilding the panel.
     */
    private FrameLayout.LayoutParams errBoxLp;
    private final TextView zapOsdView;
    private final LinearLayout nextEpisodeCard;
    private final TextView nextEyebrowView;
    private final TextView nextTitleView;
    private final LinearLayout nextNowBtn;
    private final LinearLayout nextCancelBtn;
    private final FrameLayout hudOverlay;
    private final LinearLayout topBar;
    private final LinearLayout backBtn;
    private final TextView badgeLiveView;
    private final TextView badgeFootballView;
    private final TextView sleepBadgeView;
    private final TextView titleView;
    private final TextView subTitleView;
    private final android.widget.LinearLayout liveEpgRow;
    private final android.widget.ProgressBar liveEpgBar;
    private final TextView liveEpgTimeView;
    private final LinearLayout backPreviewBtn;
    private final LinearLayout castBtn;
    private final LinearLayout castBanner;
    private final TextView castBannerText;
    private LinearLayout castPlayHereBtn;
    private LinearLayout castDiscBtn;
    private final LinearLayout bottomBar;
    private final LinearLayout seekRow;
    private final TextView timePosView;
    private final SeekBar seekBar;
    private final TextView timeDurView;
    private final FlowRowLayout controlsFlow;
    private final LinearLayout prevChBtn;
    private final LinearLayout seekBackBtn;
    private final LinearLayout playPauseBtn;
    private final LinearLayout seekFwdBtn;
    private final LinearLayout nextChBtn;
    private final LinearLayout lastChBtn;
    private final LinearLayout prevEpBtn;
    private final LinearLayout nextEpBtn;
    private final LinearLayout favBtn;
    private final LinearLayout channelsBtn;
    private final LinearLayout guideBtn;
    private final LinearLayout footballBtn;
    private final LinearLayout sportsBtn;
    private final LinearLayout ccBtn;
    private final LinearLayout aspectBtn;
    private final LinearLayout pipBtn;
    private final LinearLayout tracksBtn;
    private final FrameLayout channelDrawer;
    private final LinearLayout drawerCloseBtn;
    private final RecyclerView drawerRv;
    private final DrawerAdapter drawerAdapter = new DrawerAdapter();
    /**
     * Same purpose as errBoxLp: the drawer width is switched between the phone and large-screen
     * values on configuration change.
     */
    private FrameLayout.LayoutParams drawerBoxLp;
    private final LinearLayout videoControlOverlay;
    private final TextView videoControlStatusTv;
    private LinearLayout vcResetBtn;
    private LinearLayout videoCloseBtn;
    private FlowRowLayout presetsFlow;
    private FlowRowLayout fineFlow;
    /**
     * Parallel to videoPresets: index i of this list is the button for videoPresets[i].
     * refreshVideoControlUi and toggleVideoControl rely on that pairing to highlight and focus the
     * active mode.
     */
    private final List<LinearLayout> videoPresetBtns = new ArrayList<>();
    private final List<LinearLayout> videoFineBtns = new ArrayList<>();
    /**
     * Each entry is {mode key passed to the listener, button label}. The keys match the strings
     * recognised by aspectDisplayLabel.
     */
    private final String[][] videoPresets = {
            {"contain", "Original"}, {"fill", "Tela Inteira"}, {"cover", "Zoom"},
            {"16:9", "16:9"}, {"4:3", "4:3"}, {"21:9", "21:9"}
    };

    /**
     * Null until bindSpec. Its live flag switches many inputs between channel zapping (live) and
     * seeking (on-demand).
     */
    private DalModels.PlaySpec currentSpec;
    /**
     * renderExternalSubtitleAt binary-searches this list, so lookups only find the right cue when
     * cues are ordered by start time and do not overlap.
     */
    private List<DalModels.CueItem> externalCues = Collections.emptyList();
    private DalModels.SubtitleStylePref subtitleStyle = new DalModels.SubtitleStylePref();
    /**
     * Null right after bindSpec until the first onPlayerState. Most readers treat null as "not
     * playing, position 0, no duration".
     */
    private DalRedNativePlayer.State currentPlayerState;
    private List<DalModels.MediaItem> drawerChannels = Collections.emptyList();
    /**
     * Records the requested state, not the animation: during a fade-out this is already false
     * while hudOverlay is still VISIBLE.
     */
    private boolean hudVisible = true;
    private boolean inPipMode;
    private boolean drawerVisible;
    private boolean videoControlVisible;
    private boolean userSeeking;
    private boolean hasPreviousChannel;
    /**
     * -1 never equals a computed percentage, so the first refresh after bindSpec always redraws
     * the bar and the time text.
     */
    private int lastLiveEpgPct = -1;
    private final java.text.SimpleDateFormat epgTimeFmt =
            new java.text.SimpleDateFormat("HH:mm", Locale.getDefault());
    /**
     * -1 means no key-driven seek is waiting. While it is at least 0, onPlayerState and
     * updateRemoteCastProgress stop overwriting the seek bar, so a stepped bar does not jump back
     * before the commit.
     */
    private long pendingDpadSeekMs = -1;
    /**
     * A single slot: only the most recent consumed DOWN key is remembered. If another key is
     * consumed before the first is released, the first key's UP goes on to super.dispatchKeyEvent.
     */
    private int swallowedUpKeyCode;
    /**
     * Index of the last cue found, used as the fast-path starting point. -1 forces a binary
     * search.
     */
    private int lastCueIdx = -1;
    private String activeAspect = "contain";
    private float videoScaleX = 1f;
    private float videoScaleY = 1f;
    private int videoOffsetYDp;
    /**
     * 100 means no dimming. The dimmer alpha is (100 - value) / 100, so 70 gives an alpha of 0.3.
     */
    private int playerBrightness = 100;
    /**
     * Boolean rather than boolean so null can mean "unknown". A null forces updateControlStates to
     * repaint the matching pill, and bindSpec nulls all four caches for that reason.
     */
    private Boolean lastPlayingState;
    private Boolean lastFavState;
    private Boolean lastFootState;
    private String lastAspectState;
    private boolean castActive;
    private boolean hasPrevEpisode;
    private boolean hasNextEpisode;
    /**
     * An error that arrives during PiP is stored here instead of being shown. setInPipMode(false)
     * then shows it in place of the HUD.
     */
    private String pendingPipErrorMessage;

    private final Runnable autoHideTask = new Runnable() {
        @Override public void run() {
            // The HUD hides only while playback is running and neither the drawer nor PiP is
            // active. While paused the HUD stays up until the user hides it or a later reset fires
            // during playback.
            if (!drawerVisible && !inPipMode && currentPlayerState != null && currentPlayerState.playing) {
                setHudVisible(false);
            }
        }
    };

    /**
     * Digits typed on the remote for direct channel entry, capped at four by dispatchKeyEvent.
     */
    private final StringBuilder numericZapBuffer = new StringBuilder();
    private final Runnable numericZapCommitTask = new Runnable() {
        @Override public void run() { commitNumericZap(); }
    };
    private final Runnable numericZapHideTask = new Runnable() {
        @Override public void run() { if (zapOsdView != null) zapOsdView.setVisibility(GONE); }
    };

    private final Runnable seekFeedbackHideTask = new Runnable() {
        @Override public void run() { if (seekFeedbackBadge != null) seekFeedbackBadge.setVisibility(GONE); }
    };

    /**
     * Running sum of relative seek requests not yet sent. A value of 0 means nothing is pending,
     * and it also tells queueCoalescedSeek to capture a fresh preview base.
     */
    private long seekCoalesceDeltaMs;
    /** Posição de referência para o preview do tempo durante o seek coalescido. */
    private long seekPreviewBaseMs;
    private final Runnable seekCommitTask = new Runnable() {
        @Override public void run() {
            long delta = seekCoalesceDeltaMs;
            seekCoalesceDeltaMs = 0;
            // Runs 220 ms after the last coalesced seek request. The field is zeroed before the
            // callback so a request made from inside the callback starts a new batch.
            if (delta != 0) listener.onSeekBy(delta);
        }
    };

    private final Runnable dpadSeekCommitTask = new Runnable() {
        @Override public void run() {
            long targetMs = pendingDpadSeekMs;
            pendingDpadSeekMs = -1;
            // Runs 280 ms after the last key-driven seek-bar change and sends only the final
            // absolute target.
            if (targetMs >= 0) listener.onSeekTo(targetMs);
        }
    };

    /**
     * Sum of queued channel steps. For example, three CHANNEL_UP presses each within 250 ms of the
     * previous one produce one onZapChannel(3) instead of three zaps.
     */
    private int pendingZapDelta;
    private final Runnable zapCommitTask = new Runnable() {
        @Override public void run() {
            int delta = pendingZapDelta;
            pendingZapDelta = 0;
            // Live is re-checked at commit time, and a zero net delta (up then down) sends
            // nothing.
            if (delta != 0 && currentSpec != null && currentSpec.live) {
                listener.onZapChannel(delta);
            }
        }
    };

    /** Rastreamento dos gestos de brilho/volume/seek no vídeo. */
    private float touchDownX;
    private float touchDownY;
    /** 0 = nenhum, 1 = brilho, 2 = volume, 3 = seek (só fora do ao vivo). */
    private int touchGestureMode;
    /**
     * Playback position captured on ACTION_DOWN. Horizontal seek targets are computed from it, so
     * dragging back to the start point returns the target to the original position.
     */
    private long touchStartSeekMs;
    /** Posição alvo (ms) do gesto horizontal de seek; -1 sem alvo. */
    private long touchSeekTargetMs = -1;
    /**
     * Used when the window has no brightness override (a negative attribute) or when no host
     * Activity is found.
     */
    private float touchStartBrightness = 0.5f;
    private int touchStartVol;
    /** Toque começou perto da borda ou com um overlay aberto; gestos ignorados. */
    private boolean touchEdgeIgnore;

    /**
     * Abandons a typed number without zapping: both timers are stopped, the digits are dropped and
     * the OSD is hidden.
     */
    private void clearNumericZap() {
        handler.removeCallbacks(numericZapCommitTask);
        handler.removeCallbacks(numericZapHideTask);
        numericZapBuffer.setLength(0);
        if (zapOsdView != null) zapOsdView.setVisibility(GONE);
    }

    private void commitNumericZap() {
        handler.removeCallbacks(numericZapCommitTask);
        // An empty buffer returns here, which covers the commit timer firing after the digits were
        // already consumed by Enter.
        if (numericZapBuffer.length() == 0) return;
        int number;
        try { number = Integer.parseInt(numericZapBuffer.toString()); } catch (Exception ignored) { number = 0; }
        numericZapBuffer.setLength(0);
        // A buffer of only zeros, such as "0" or "000", parses to 0 and is rejected. On success
        // the "Canal N_" OSD is left showing, since the hide timer was cancelled when the digits
        // were typed; it is replaced when the host calls showNumericZapResult.
        if (number > 0 && currentSpec != null && currentSpec.live && listener != null) {
            listener.onZapToChannelNumber(number);
        } else if (zapOsdView != null) {
            zapOsdView.setVisibility(GONE);
        }
    }

    public void showNumericZapResult(String name) {
        // Also used by queueChannelZap for its "Canal +N" preview. A null or empty name hides the
        // OSD at once, and a name keeps it for 1.2 s, restarting the timer on each call.
        if (zapOsdView == null || inPipMode) return;
        if (name != null && !name.isEmpty()) {
            zapOsdView.setText(name);
            zapOsdView.setVisibility(VISIBLE);
            handler.removeCallbacks(numericZapHideTask);
            handler.postDelayed(numericZapHideTask, 1200);
        } else {
            zapOsdView.setVisibility(GONE);
        }
    }

    private void queueChannelZap(int delta) {
        if (currentSpec == null || !currentSpec.live || delta == 0) return;
        // Example with the HUD hidden on a live channel: DPAD_UP twice gives -1, then -2, and the
        // OSD shows "Canal -2". 250 ms after the last press onZapChannel(-2) is sent.
        pendingZapDelta += delta;
        showNumericZapResult(pendingZapDelta > 0
                ? "Canal +" + pendingZapDelta
                : "Canal " + pendingZapDelta);
        handler.removeCallbacks(zapCommitTask);
        handler.postDelayed(zapCommitTask, 250);
    }

    /** Banner leve de zap: oculta o HUD e mostra o nome do canal. */
    public void showLightweightZapBanner(String name) {
        // The HUD is hidden before the guards, so it is hidden even in PiP or when the name is
        // empty. The banner stays 2.6 s and shares numericZapHideTask with the numeric-result OSD,
        // so whichever call is last sets the hide time.
        setHudVisible(false);
        if (zapOsdView == null || inPipMode) return;
        if (name == null || name.isEmpty()) return;
        zapOsdView.setText(name);
        zapOsdView.setVisibility(VISIBLE);
        handler.removeCallbacks(numericZapHideTask);
        handler.postDelayed(numericZapHideTask, 2600);
    }

    private void queueCoalescedSeek(long deltaMs) {
        // Relative seeks are ignored for live content. Callers such as the media-key handler still
        // consume the key and show the HUD.
        if (currentSpec != null && currentSpec.live) return;
        // The base is captured only when nothing is pending, so later presses add to the original
        // position rather than to a position that may have moved. Example: position 60 s, duration
        // 120 s, three quick +10 s presses give a delta of 30 s, a preview of 90 s and a bar
        // progress of 750.
        if (seekCoalesceDeltaMs == 0) {
            seekPreviewBaseMs = currentPlayerState != null ? currentPlayerState.positionMs : 0L;
        }
        seekCoalesceDeltaMs += deltaMs;
        long duration = currentPlayerState != null ? currentPlayerState.durationMs : 0L;
        long previewMs = seekPreviewBaseMs + seekCoalesceDeltaMs;
        // The lower clamp always applies. The upper clamp applies only when the duration is known,
        // since an unknown duration (0) would clamp everything to 0.
        if (previewMs < 0) previewMs = 0;
        if (duration > 0) {
            previewMs = Math.min(duration, previewMs);
            timePosView.setText(formatMs(previewMs));
            // Scaled to the seek bar's 0..1000 range, so the bar previews the target before the
            // real seek is sent.
            seekBar.setProgress((int) Math.max(0, Math.min(1000, Math.round((previewMs * 1000.0) / duration))));
        } else {
            timePosView.setText(formatMs(previewMs));
        }
        // Badge central com o deslocamento acumulado e o tempo alvo; o seek real segue pelo seekCommitTask.
        if (seekFeedbackBadge != null && !inPipMode) {
            // Integer division truncates sub-second parts, and the magnitude shown is at least 1.
            // For example, a delta of -25000 ms shows "-25s".
            long absSec = Math.max(1L, Math.abs(seekCoalesceDeltaMs) / 1000L);
            String sign = seekCoalesceDeltaMs >= 0 ? "+" : "-";
            seekFeedbackBadge.setText(sign + absSec + "s  •  " + formatMs(previewMs));
            seekFeedbackBadge.setVisibility(VISIBLE);
            handler.removeCallbacks(seekFeedbackHideTask);
            handler.postDelayed(seekFeedbackHideTask, 800);
        }
        handler.removeCallbacks(seekCommitTask);
        // Each request restarts the 220 ms timer, so the accumulated delta is sent once, after the
        // presses stop.
        handler.postDelayed(seekCommitTask, 220);
    }

    private void resetAutoHide() {
        // Every call restarts the 5 s countdown. Button clicks and most key presses call this so
        // the HUD stays up while the user is interacting with it.
        handler.removeCallbacks(autoHideTask);
        handler.postDelayed(autoHideTask, 5000);
    }

    public PlayerHudView(Context context, Listener listener) {
        // Children are added in drawing order, and the last added is on top. The error panel is
        // deliberately added after hudOverlay, and the drawer and video panel after that, so they
        // cover the bars.
        super(context);
        this.listener = listener;
        setBackgroundColor(Color.BLACK);
        // Being focusable lets the root itself hold focus when the drawer closes with the HUD
        // hidden, so remote keys still reach dispatchKeyEvent.
        setFocusable(true);

        // Chooses the compact sizes used by the buttons, the error panel, the drawer and the video
        // panel. Only the error and drawer widths are recomputed on configuration change.
        boolean phone = DalTheme.isCompactPhone(context);

        videoMount = new FrameLayout(context);
        videoMount.setBackgroundColor(Color.BLACK);
        videoMount.setClickable(true);
        // On TV the mount only toggles the HUD or closes the drawer on click; the touch gesture
        // detector below is not installed.
        if (DalTheme.isTv(context)) {
            videoMount.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                    if (drawerVisible) toggleChannelDrawer(false);
                    else setHudVisible(!hudVisible);
                }
            });
        } else {
            // Moves smaller than the system touch slop choose no gesture mode, so small finger
            // jitter during a tap does not start brightness, volume or seek.
            final int slop = ViewConfiguration.get(context).getScaledTouchSlop();
            // Faixa no topo e na base onde os gestos de brilho/volume/seek são ignorados.
            final int edgeMarginPx = DalTheme.dp(context, 24);
            // Fed every touch event from the listener below. onSingleTapConfirmed waits out the
            // double-tap timeout, so a double tap never also toggles the HUD.
            final GestureDetector taps = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override public boolean onSingleTapConfirmed(MotionEvent e) {
                    if (drawerVisible) toggleChannelDrawer(false);
                    else if (videoControlVisible) toggleVideoControl(false);
                    else setHudVisible(!hudVisible);
                    return true;
                }
                @Override public boolean onDoubleTap(MotionEvent e) {
                    // Double tap does nothing over an open drawer, video panel, error panel or
                    // auto-next card. Returning false lets the event go unhandled.
                    if (inPipMode || drawerVisible || videoControlVisible) return false;
                    if (errorOverlay.getVisibility() == VISIBLE || isAutoNextVisible()) return false;
                    int w = videoMount.getWidth();
                    boolean live = currentSpec != null && currentSpec.live;
                    // The left 35% of the width rewinds 10 s and the right 35% (x beyond 65%)
                    // forwards 10 s, both through the coalescing path. The middle band, and the
                    // whole width on live, toggles play/pause.
                    if (!live && w > 0 && e.getX() < w * 0.35f) {
                        queueCoalescedSeek(-10000L);
                        return true;
                    }
                    if (!live && w > 0 && e.getX() > w * 0.65f) {
                        queueCoalescedSeek(10000L);
                        return true;
                    }
                    listener.onTogglePlayPause();
                    // This reads the state cached before the toggle, so a stream that was playing
                    // is labelled "Pausado" and one that was paused "Reproduzindo".
                    boolean pausedNow = currentPlayerState != null && currentPlayerState.playing;
                    showTouchFeedbackBadge(pausedNow ? "Pausado" : "Reproduzindo");
                    return true;
                }
            });
            videoMount.setOnTouchListener(new OnTouchListener() {
                @Override public boolean onTouch(View v, MotionEvent event) {
                    // Em PiP o toque não é consumido.
                    if (inPipMode) return false;
                    // Taps are passed to the detector before any of the guards below, so taps
                    // inside the ignored edge strips still toggle the HUD.
                    taps.onTouchEvent(event);
                    int action = event.getActionMasked();
                    if (action == MotionEvent.ACTION_DOWN) {
                        // ACTION_DOWN snapshots the start point, brightness, volume and position
                        // once. Each MOVE then computes absolute values from these, not
                        // increments.
                        touchDownX = event.getX();
                        touchDownY = event.getY();
                        touchGestureMode = 0;
                        touchSeekTargetMs = -1;
                        int h = v.getHeight();
                        // Touches starting within 24 dp of the top or bottom edge, or while any
                        // overlay is open, are consumed but start no gesture. A height of 0 (not
                        // yet laid out) is treated the same way.
                        touchEdgeIgnore = drawerVisible || videoControlVisible
                                || errorOverlay.getVisibility() == VISIBLE
                                || isAutoNextVisible()
                                || h <= 0
                                || touchDownY < edgeMarginPx || touchDownY > h - edgeMarginPx;
                        // Brilho inicial da janela; valor negativo (padrão do sistema) vira 0.5.
                        Activity host = findHostActivity();
                        // A negative screenBrightness means the window follows the system setting.
                        // Starting from 0.5 then is an arbitrary midpoint, since the real system
                        // level is not read.
                        if (host != null && host.getWindow() != null) {
                            float curAttr = host.getWindow().getAttributes().screenBrightness;
                            touchStartBrightness = (curAttr >= 0f) ? curAttr : 0.5f;
                        }
                        android.media.AudioManager am = (android.media.AudioManager)
                                getContext().getSystemService(Context.AUDIO_SERVICE);
                        if (am != null) touchStartVol = am.getStreamVolume(android.media.AudioManager.STREAM_MUSIC);
                        touchStartSeekMs = currentPlayerState != null ? currentPlayerState.positionMs : 0L;
                        // Returning true on DOWN is needed for the MOVE and UP events of this
                        // touch to be delivered to this listener.
                        return true;
                    }
                    if (touchEdgeIgnore) return true;
                    if (action == MotionEvent.ACTION_MOVE) {
                        float dxPx = event.getX() - touchDownX;
                        float dyPx = touchDownY - event.getY(); // positivo = arrastou pra cima
                        int vw = v.getWidth();
                        int vh = v.getHeight();
                        if (vw <= 0 || vh <= 0) return true;
                        // The mode is locked once chosen. While it is still 0, each MOVE
                        // re-evaluates, so a vertical drag in the middle band can still turn into
                        // a horizontal seek later.
                        if (touchGestureMode == 0
                                && (Math.abs(dxPx) > slop || Math.abs(dyPx) > slop)) {
                            boolean live = currentSpec != null && currentSpec.live;
                            // A horizontal-dominant drag seeks only for on-demand content with a
                            // known duration. Otherwise it picks no mode and the drag does
                            // nothing.
                            if (Math.abs(dxPx) > Math.abs(dyPx) && !live && currentPlayerState != null
                                    && currentPlayerState.durationMs > 0) {
                                touchGestureMode = 3;
                            } else if (Math.abs(dyPx) >= Math.abs(dxPx)) {
                                if (touchDownX < vw * 0.35f) touchGestureMode = 1;
                                else if (touchDownX > vw * 0.65f) touchGestureMode = 2;
                            }
                        }
                        if (touchGestureMode == 1) {
                            Activity host = findHostActivity();
                            if (host == null || host.getWindow() == null) return true;
                            // A drag of 65% of the view height spans the full range. Example: view
                            // height 1000 px and a 325 px drag up from 0.5 gives 0.5 + 0.5 = 1.0.
                            float delta = dyPx / (vh * 0.65f);
                            float next = touchStartBrightness + delta;
                            // The 0.05 floor keeps a downward drag from blanking the screen. This
                            // writes the window brightness attribute, separate from the dimmer
                            // overlay.
                            next = Math.max(0.05f, Math.min(1f, next));
                            android.view.WindowManager.LayoutParams lp = host.getWindow().getAttributes();
                            lp.screenBrightness = next;
                            host.getWindow().setAttributes(lp);
                            int pct = Math.round(next * 100f);
                            showTouchFeedbackBadge("Brilho " + pct + "%");
                        } else if (touchGestureMode == 2) {
                            android.media.AudioManager am = (android.media.AudioManager)
                                    getContext().getSystemService(Context.AUDIO_SERVICE);
                            if (am == null) return true;
                            int max = am.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC);
                            // Guards the division below; a stream reporting a maximum of 0 is
                            // treated as having one step.
                            if (max <= 0) max = 1;
                            float delta = dyPx / (vh * 0.65f);
                            // Example: maximum 15, start 7, a 650 px drag up in a 1000 px view
                            // gives delta 1.0, so 7 + 15 = 22, clamped to 15, shown as 100%.
                            int next = touchStartVol + Math.round(delta * max);
                            next = Math.max(0, Math.min(max, next));
                            // Flags 0 so the system volume panel is not shown alongside the in-app
                            // badge.
                            am.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, next, 0);
                            int pct = Math.round((next * 100f) / (float) max);
                            showTouchFeedbackBadge("Volume " + pct + "%");
                        } else if (touchGestureMode == 3 && currentPlayerState != null
                                && currentPlayerState.durationMs > 0) {
                            // A drag across the full width moves 90 s. Example: width 1000 px and
                            // a 500 px drag right gives +45000 ms. The target is clamped to [0,
                            // duration].
                            long deltaMs = Math.round((dxPx / vw) * 90_000.0);
                            long target = Math.max(0, Math.min(currentPlayerState.durationMs,
                                    touchStartSeekMs + deltaMs));
                            touchSeekTargetMs = target;
                            // The badge shows the clamped displacement, so at the end of the video
                            // it stops growing. A negative value carries its own minus sign, which
                            // is why only "+" is added.
                            long relSec = (target - touchStartSeekMs) / 1000L;
                            String signStr = relSec >= 0 ? "+" : "";
                            showTouchFeedbackBadge(signStr + relSec + "s  •  " + formatMs(target));
                        }
                    } else if (action == MotionEvent.ACTION_UP
                            || action == MotionEvent.ACTION_CANCEL) {
                        // The seek is sent only on a real lift of the finger. ACTION_CANCEL
                        // discards the target, so an interrupted drag does not seek.
                        if (touchGestureMode == 3 && action == MotionEvent.ACTION_UP
                                && touchSeekTargetMs >= 0) {
                            listener.onSeekTo(touchSeekTargetMs);
                        }
                        touchGestureMode = 0;
                        touchSeekTargetMs = -1;
                    }
                    return true;
                }
            });
        }
        // -1 is MATCH_PARENT, so the mount fills the view. The same shorthand (-1 / -2 for
        // MATCH_PARENT / WRAP_CONTENT) is used throughout.
        addView(videoMount, new FrameLayout.LayoutParams(-1, -1));

        // Dimmer de brilho: view preta translúcida sobre o vídeo. Alpha alto = tela mais escura.
        brightnessDimmer = new View(context);
        // Starts at alpha 0 and GONE; setPlayerBrightness sets both. Being non-clickable lets
        // touches fall through to videoMount.
        brightnessDimmer.setBackgroundColor(Color.BLACK);
        brightnessDimmer.setClickable(false);
        brightnessDimmer.setFocusable(false);
        brightnessDimmer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        brightnessDimmer.setAlpha(0f);
        brightnessDimmer.setVisibility(GONE);
        addView(brightnessDimmer, new FrameLayout.LayoutParams(-1, -1));

        subtitleLayer = new FrameLayout(context);
        // Non-clickable, so although it covers the whole view, touches fall through to videoMount
        // underneath.
        subtitleLayer.setClickable(false);
        subtitleLayer.setFocusable(false);
        externalCueView = new TextView(context);
        externalCueView.setGravity(Gravity.CENTER);
        externalCueView.setTextColor(Color.WHITE);
        externalCueView.setShadowLayer(4f, 1f, 2f, Color.BLACK);
        externalCueView.setVisibility(GONE);
        FrameLayout.LayoutParams cueLp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        cueLp.leftMargin = DalTheme.dp(context, 24);
        cueLp.rightMargin = DalTheme.dp(context, 24);
        // Keeps cues clear of the bottom edge. Cue text, size and colours are set per cue in
        // renderExternalSubtitleAt.
        cueLp.bottomMargin = DalTheme.dp(context, 48);
        subtitleLayer.addView(externalCueView, cueLp);
        addView(subtitleLayer, new FrameLayout.LayoutParams(-1, -1));

        // Badge central do seek coalescido e dos gestos de toque.
        seekFeedbackBadge = DalTheme.label(context, "", 18, 0xFFFFFFFF, true);
        // Shared by the coalesced seek preview and the touch-gesture feedback. Both restart the
        // same 800 ms hide timer, so the latest caller decides when it disappears.
        seekFeedbackBadge.setBackground(DalTheme.panelBackground(context, 18));
        seekFeedbackBadge.setPadding(DalTheme.dp(context, 18), DalTheme.dp(context, 10),
                DalTheme.dp(context, 18), DalTheme.dp(context, 10));
        seekFeedbackBadge.setClickable(false);
        seekFeedbackBadge.setFocusable(false);
        seekFeedbackBadge.setFocusableInTouchMode(false);
        seekFeedbackBadge.setVisibility(GONE);
        addView(seekFeedbackBadge, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));

        loadingOverlay = new LinearLayout(context);
        loadingOverlay.setOrientation(LinearLayout.VERTICAL);
        loadingOverlay.setGravity(Gravity.CENTER);
        loadingOverlay.setBackground(DalTheme.panelBackground(context, 18));
        int loadPad = DalTheme.dp(context, 22);
        // The default "Conectando stream..." text is fixed. bindSpec shows this panel, and
        // onPlayerState hides it once the status is no longer "loading".
        loadingOverlay.setPadding(loadPad, loadPad, loadPad, loadPad);
        loadingOverlay.setVisibility(GONE);
        ProgressBar spinner = new ProgressBar(context);
        spinner.getIndeterminateDrawable().setColorFilter(0xFFFF3658, android.graphics.PorterDuff.Mode.SRC_IN);
        loadingOverlay.addView(spinner);
        TextView loadingText = DalTheme.label(context, "Conectando stream...", 13, 0xFFCBD5E1, true);
        loadingText.setPadding(0, DalTheme.dp(context, 10), 0, 0);
        loadingOverlay.addView(loadingText);
        addView(loadingOverlay, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));

        errorOverlay = new LinearLayout(context);
        errorOverlay.setOrientation(LinearLayout.VERTICAL);
        errorOverlay.setGravity(Gravity.CENTER_HORIZONTAL);
        errorOverlay.setBackground(DalTheme.panelBackground(context, 20));
        int errPad = DalTheme.dp(context, 22);
        errorOverlay.setPadding(errPad, errPad, errPad, errPad);
        errorOverlay.setVisibility(GONE);
        errorTitleView = DalTheme.label(context, "Falha na reprodução", 16, 0xFFF8FAFC, true);
        errorOverlay.addView(errorTitleView);
        errorMsgView = DalTheme.label(context, "", 13, 0xFFCBD5E1, false);
        errorMsgView.setGravity(Gravity.CENTER);
        errorMsgView.setPadding(0, DalTheme.dp(context, 8), 0, DalTheme.dp(context, 14));
        errorOverlay.addView(errorMsgView);
        // Ações do erro: tentar de novo, alternar HLS/TS ou voltar.
        LinearLayout errBtnRow = new LinearLayout(context);
        // The switch-format button's visibility and the focus links around it are decided per
        // error in showPlayerError, depending on whether the content is live.
        errBtnRow.setOrientation(LinearLayout.HORIZONTAL);
        errBtnRow.setGravity(Gravity.CENTER);
        retryBtn = DalTheme.buildPillButton(context, DalIcons.Kind.REFRESH, "Tentar novamente", true);
        retryBtn.setId(View.generateViewId());
        retryBtn.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { listener.onRetryStream(); } });
        errBtnRow.addView(retryBtn);
        switchFormatBtn = DalTheme.buildPillButton(context, DalIcons.Kind.ASPECT, "Alternar HLS/TS", false);
        switchFormatBtn.setId(View.generateViewId());
        LinearLayout.LayoutParams switchLp = new LinearLayout.LayoutParams(-2, -2);
        switchLp.leftMargin = DalTheme.dp(context, 10);
        switchFormatBtn.setLayoutParams(switchLp);
        switchFormatBtn.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { listener.onSwitchStreamFormat(); } });
        errBtnRow.addView(switchFormatBtn);
        closeErrBtn = DalTheme.buildPillButton(context, DalIcons.Kind.ARROW_LEFT, "Voltar", false);
        closeErrBtn.setId(View.generateViewId());
        LinearLayout.LayoutParams closeLp = new LinearLayout.LayoutParams(-2, -2);
        closeLp.leftMargin = DalTheme.dp(context, 10);
        closeErrBtn.setLayoutParams(closeLp);
        closeErrBtn.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { listener.onBack(); } });
        errBtnRow.addView(closeErrBtn);
        errorOverlay.addView(errBtnRow);
        // Foco D-pad preso dentro da linha de ações do erro.
        retryBtn.setNextFocusUpId(retryBtn.getId());
        // Up and down point back to the same buttons, so the D-pad cannot leave the row while the
        // error is shown. retry's right link and close's left link are rewired in showPlayerError
        // to skip the hidden middle button.
        retryBtn.setNextFocusDownId(retryBtn.getId());
        retryBtn.setNextFocusLeftId(retryBtn.getId());
        retryBtn.setNextFocusRightId(switchFormatBtn.getId());
        switchFormatBtn.setNextFocusUpId(switchFormatBtn.getId());
        switchFormatBtn.setNextFocusDownId(switchFormatBtn.getId());
        switchFormatBtn.setNextFocusLeftId(retryBtn.getId());
        switchFormatBtn.setNextFocusRightId(closeErrBtn.getId());
        closeErrBtn.setNextFocusUpId(closeErrBtn.getId());
        closeErrBtn.setNextFocusDownId(closeErrBtn.getId());
        closeErrBtn.setNextFocusRightId(closeErrBtn.getId());
        // Stored before the panel is added, so the later addView and onConfigurationChangedLayout
        // both use this same object.
        errBoxLp = new FrameLayout.LayoutParams(DalTheme.dp(context, phone ? 310 : 440), -2, Gravity.CENTER);

        zapOsdView = DalTheme.label(context, "", 24, 0xFFFFFFFF, true);
        // One view serves several purposes: typed channel digits, step-zap previews, the
        // lightweight zap banner, and the channel name plus current programme set by
        // updateShortEpg.
        zapOsdView.setBackground(DalTheme.cardBackground(context, 0xEC182238, 0xF00B1120, 0xFFFF3658, 14));
        zapOsdView.setPadding(DalTheme.dp(context, 20), DalTheme.dp(context, 10), DalTheme.dp(context, 20), DalTheme.dp(context, 10));
        zapOsdView.setFocusable(false);
        zapOsdView.setClickable(false);
        zapOsdView.setVisibility(GONE);
        FrameLayout.LayoutParams zapLp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END);
        zapLp.topMargin = DalTheme.dp(context, phone ? 48 : 68);
        zapLp.rightMargin = DalTheme.dp(context, phone ? 16 : 28);
        addView(zapOsdView, zapLp);

        nextEpisodeCard = new LinearLayout(context);
        nextEpisodeCard.setOrientation(LinearLayout.VERTICAL);
        nextEpisodeCard.setBackground(DalTheme.panelBackground(context, 16));
        int nextPad = DalTheme.dp(context, 14);
        nextEpisodeCard.setPadding(nextPad, nextPad, nextPad, nextPad);
        nextEpisodeCard.setVisibility(GONE);
        // This starting text is replaced on every showAutoNextCountdown call, with the real
        // seconds or the finished-state text.
        nextEyebrowView = DalTheme.label(context, "PRÓXIMO EPISÓDIO EM 10s", 11.5f, 0xFFFF7C94, true);
        nextEpisodeCard.addView(nextEyebrowView);
        nextTitleView = DalTheme.label(context, "", 14, 0xFFF8FAFC, true);
        nextTitleView.setMaxLines(2);
        nextTitleView.setEllipsize(android.text.TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams nextTitleLp = new LinearLayout.LayoutParams(-1, -2);
        nextTitleLp.topMargin = DalTheme.dp(context, 4);
        nextTitleLp.bottomMargin = DalTheme.dp(context, 10);
        nextEpisodeCard.addView(nextTitleView, nextTitleLp);
        LinearLayout nextRow = new LinearLayout(context);
        nextRow.setOrientation(LinearLayout.HORIZONTAL);
        nextNowBtn = DalTheme.buildPillButton(context, DalIcons.Kind.PLAY, "Próximo agora", true);
        nextNowBtn.setId(View.generateViewId());
        nextNowBtn.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) { listener.onAutoNextPlayNow(); }
        });
        nextRow.addView(nextNowBtn);
        nextCancelBtn = DalTheme.buildPillButton(context, null, "Cancelar", false);
        nextCancelBtn.setId(View.generateViewId());
        LinearLayout.LayoutParams cancelLp = new LinearLayout.LayoutParams(-2, -2);
        cancelLp.leftMargin = DalTheme.dp(context, 8);
        nextCancelBtn.setLayoutParams(cancelLp);
        nextCancelBtn.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) { listener.onAutoNextCancel(); }
        });
        nextRow.addView(nextCancelBtn);
        // Same focus trap as the error row: the D-pad moves only between the two card buttons
        // while the card has focus.
        nextNowBtn.setNextFocusUpId(nextNowBtn.getId());
        nextNowBtn.setNextFocusDownId(nextNowBtn.getId());
        nextNowBtn.setNextFocusLeftId(nextNowBtn.getId());
        nextNowBtn.setNextFocusRightId(nextCancelBtn.getId());
        nextCancelBtn.setNextFocusUpId(nextCancelBtn.getId());
        nextCancelBtn.setNextFocusDownId(nextCancelBtn.getId());
        nextCancelBtn.setNextFocusLeftId(nextNowBtn.getId());
        nextCancelBtn.setNextFocusRightId(nextCancelBtn.getId());
        nextEpisodeCard.addView(nextRow);
        FrameLayout.LayoutParams nextLp = new FrameLayout.LayoutParams(DalTheme.dp(context, phone ? 290 : 340), -2, Gravity.BOTTOM | Gravity.END);
        // The right and bottom margins use the tvSafe helpers so the card stays clear of the
        // screen edges.
        nextLp.rightMargin = DalTheme.tvSafeHPad(context, phone ? 14 : 24);
        nextLp.bottomMargin = DalTheme.tvSafeVPad(context, phone ? 74 : 96);
        addView(nextEpisodeCard, nextLp);

        hudOverlay = new FrameLayout(context);
        // Holds both bars. setHudVisible fades this single container, and overlays block focus on
        // its descendants while they are open.
        hudOverlay.setClickable(false);
        addView(hudOverlay, new FrameLayout.LayoutParams(-1, -1));

        topBar = new LinearLayout(context);
        topBar.setOrientation(LinearLayout.VERTICAL);
        topBar.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xE6060912, 0x99060912, 0x00060912}));
        // These paddings are kept as locals because the insets listener below recomputes padding
        // from them each time. Adding cutout insets to the base prevents repeated inset passes
        // from accumulating.
        int barPadH = DalTheme.tvSafeHPad(context, phone ? 12 : 22);
        int barPadV = DalTheme.tvSafeVPad(context, phone ? 10 : 16);
        int barPadBottom = DalTheme.dp(context, 20);
        topBar.setPadding(barPadH, barPadV, barPadH, barPadBottom);

        LinearLayout topRow = new LinearLayout(context);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setGravity(Gravity.CENTER_VERTICAL);
        // On compact phones the back button shows only its icon, to leave room for the title.
        backBtn = DalTheme.buildPillButton(context, DalIcons.Kind.ARROW_LEFT, phone ? "" : "Voltar", false);
        backBtn.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { listener.onBack(); } });
        topRow.addView(backBtn);

        LinearLayout titleColumn = new LinearLayout(context);
        titleColumn.setOrientation(LinearLayout.VERTICAL);
        // Weight 1 with zero width makes the title column take the space left between the buttons,
        // so long titles ellipsize instead of pushing the buttons off-screen.
        LinearLayout.LayoutParams tcLp = new LinearLayout.LayoutParams(0, -2, 1f);
        tcLp.leftMargin = DalTheme.dp(context, 12);
        tcLp.rightMargin = DalTheme.dp(context, 12);
        titleColumn.setLayoutParams(tcLp);

        LinearLayout titleRow = new LinearLayout(context);
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        badgeLiveView = DalTheme.label(context, "AO VIVO", 10.5f, 0xFFFFFFFF, true);
        // The text and colours set here are defaults; bindSpec switches them to the catch-up
        // variant when needed.
        badgeLiveView.setBackground(DalTheme.badgeBackground(context, 0xFFE11D48, 0xFFFF7C94));
        badgeLiveView.setPadding(DalTheme.dp(context, 7), DalTheme.dp(context, 2), DalTheme.dp(context, 7), DalTheme.dp(context, 2));
        LinearLayout.LayoutParams bdLp = new LinearLayout.LayoutParams(-2, -2);
        bdLp.rightMargin = DalTheme.dp(context, 8);
        badgeLiveView.setLayoutParams(bdLp);
        titleRow.addView(badgeLiveView);
        // Indicador do modo futebol na barra superior, visível apenas no ao vivo com o modo ativo.
        badgeFootballView = DalTheme.label(context, "FUTEBOL", 10f, 0xFFFFFFFF, true);
        // Visibility is recomputed on every updateControlStates from the live flag and the
        // listener's isFootballMode.
        badgeFootballView.setBackground(DalTheme.badgeBackground(context, 0xFF15803D, 0xFF4ADE80));
        badgeFootballView.setPadding(DalTheme.dp(context, 7), DalTheme.dp(context, 2), DalTheme.dp(context, 7), DalTheme.dp(context, 2));
        LinearLayout.LayoutParams bfLp = new LinearLayout.LayoutParams(-2, -2);
        bfLp.rightMargin = DalTheme.dp(context, 8);
        badgeFootballView.setLayoutParams(bfLp);
        badgeFootballView.setVisibility(GONE);
        titleRow.addView(badgeFootballView);
        sleepBadgeView = DalTheme.label(context, "", 10f, 0xFFFFFFFF, true);
        sleepBadgeView.setBackground(DalTheme.badgeBackground(context, 0xCC7C2D12, 0xFFFDBA74));
        sleepBadgeView.setPadding(DalTheme.dp(context, 7), DalTheme.dp(context, 2), DalTheme.dp(context, 7), DalTheme.dp(context, 2));
        LinearLayout.LayoutParams sbLp = new LinearLayout.LayoutParams(-2, -2);
        sbLp.rightMargin = DalTheme.dp(context, 8);
        sleepBadgeView.setLayoutParams(sbLp);
        sleepBadgeView.setVisibility(GONE);
        titleRow.addView(sleepBadgeView);
        titleView = DalTheme.label(context, "", phone ? 15 : 18, 0xFFF8FAFC, true);
        titleView.setSingleLine(true);
        titleView.setEllipsize(android.text.TextUtils.TruncateAt.END);
        titleRow.addView(titleView);
        titleColumn.addView(titleRow);
        subTitleView = DalTheme.label(context, "", 12, 0xFFCBD5E1, false);
        subTitleView.setSingleLine(true);
        subTitleView.setEllipsize(android.text.TextUtils.TruncateAt.END);
        titleColumn.addView(subTitleView);
        // Barra fina de progresso do programa atual com horário início–fim;
        // só aparece quando há um EPG ativo para o canal (updateShortEpg).
        liveEpgRow = new LinearLayout(context);
        // refreshLiveEpgProgress shows the row only for live content with an active EPG entry that
        // has a valid start and end.
        liveEpgRow.setOrientation(LinearLayout.HORIZONTAL);
        liveEpgRow.setGravity(Gravity.CENTER_VERTICAL);
        liveEpgRow.setFocusable(false);
        liveEpgRow.setVisibility(GONE);
        LinearLayout.LayoutParams lerLp = new LinearLayout.LayoutParams(-2, -2);
        lerLp.topMargin = DalTheme.dp(context, 4);
        liveEpgBar = new android.widget.ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // The bar is in percent: 0 to 100 of the programme's elapsed time.
        liveEpgBar.setMax(100);
        if (liveEpgBar.getProgressDrawable() != null)
            liveEpgBar.getProgressDrawable().setColorFilter(0xFFFF3658, android.graphics.PorterDuff.Mode.SRC_IN);
        LinearLayout.LayoutParams lebLp = new LinearLayout.LayoutParams(
                DalTheme.dp(context, phone ? 130 : 210), DalTheme.dp(context, 4));
        lebLp.rightMargin = DalTheme.dp(context, 8);
        liveEpgRow.addView(liveEpgBar, lebLp);
        liveEpgTimeView = DalTheme.label(context, "", 10.5f, 0xFF94A3B8, true);
        liveEpgTimeView.setSingleLine(true);
        liveEpgRow.addView(liveEpgTimeView);
        titleColumn.addView(liveEpgRow, lerLp);
        topRow.addView(titleColumn);

        // Volta à prévia do canal ao vivo.
        backPreviewBtn = DalTheme.buildPillButton(context, DalIcons.Kind.SHRINK,
                phone ? "Prévia" : "Voltar à prévia", false);
        // bindSpec and updateCastState keep this visible only for live content that is not being
        // cast.
        LinearLayout.LayoutParams bpLp = new LinearLayout.LayoutParams(-2, -2);
        bpLp.rightMargin = DalTheme.dp(context, 8);
        backPreviewBtn.setLayoutParams(bpLp);
        backPreviewBtn.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View view) { listener.onReturnToPreview(); }
        });
        topRow.addView(backPreviewBtn);

        castBtn = DalTheme.buildPillButton(context, DalIcons.Kind.GOOGLE_CAST, "Transmitir", false);
        castBtn.setOnClickListener(new OnClickListener() {
            // Unlike the error and card buttons, this restarts auto-hide so the bars stay up while
            // a device is chosen.
            @Override public void onClick(View v) { resetAutoHide(); listener.onCastClicked(); }
        });
        topRow.addView(castBtn);
        topBar.addView(topRow);

        castBanner = new LinearLayout(context);
        // Shown by updateCastState only while casting is active and not in PiP. Its buttons get
        // ids so wireHudFocusGraph can route the D-pad through them.
        castBanner.setOrientation(LinearLayout.HORIZONTAL);
        castBanner.setGravity(Gravity.CENTER_VERTICAL);
        castBanner.setBackground(DalTheme.panelBackground(context, 14));
        int castPad = DalTheme.dp(context, 10);
        castBanner.setPadding(castPad, castPad, castPad, castPad);
        LinearLayout.LayoutParams castBannerLp = new LinearLayout.LayoutParams(-2, -2);
        castBannerLp.topMargin = DalTheme.dp(context, 10);
        castBannerLp.gravity = Gravity.END;
        castBanner.setLayoutParams(castBannerLp);
        castBanner.setVisibility(GONE);
        castBannerText = DalTheme.label(context, "Transmitindo", 12.5f, 0xFFF8FAFC, true);
        castBanner.addView(castBannerText);
        castPlayHereBtn = DalTheme.buildPillButton(context, DalIcons.Kind.PLAY, "Reproduzir aqui", false);
        castPlayHereBtn.setId(View.generateViewId());
        LinearLayout.LayoutParams playHereLp = new LinearLayout.LayoutParams(-2, -2);
        playHereLp.leftMargin = DalTheme.dp(context, 10);
        castPlayHereBtn.setLayoutParams(playHereLp);
        castPlayHereBtn.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) { listener.onCastPlayHere(); }
        });
        castBanner.addView(castPlayHereBtn);
        castDiscBtn = DalTheme.buildPillButton(context, DalIcons.Kind.CLOSE, "Desconectar", false);
        castDiscBtn.setId(View.generateViewId());
        LinearLayout.LayoutParams discLp = new LinearLayout.LayoutParams(-2, -2);
        discLp.leftMargin = DalTheme.dp(context, 8);
        castDiscBtn.setLayoutParams(discLp);
        castDiscBtn.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) { listener.onCastDisconnect(); }
        });
        castBanner.addView(castDiscBtn);
        topBar.addView(castBanner);
        hudOverlay.addView(topBar, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));

        bottomBar = new LinearLayout(context);
        bottomBar.setOrientation(LinearLayout.VERTICAL);
        bottomBar.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0xEC060912, 0xB8060912, 0x00060912}));
        int bottomPadH = barPadH;
        int bottomPadV = DalTheme.dp(context, 20);
        int bottomPadBottom = DalTheme.tvSafeVPad(context, phone ? 10 : 14);
        bottomBar.setPadding(bottomPadH, bottomPadV, bottomPadH, bottomPadBottom);

        seekRow = new LinearLayout(context);
        seekRow.setOrientation(LinearLayout.HORIZONTAL);
        seekRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams seekRowLp = new LinearLayout.LayoutParams(-1, -2);
        seekRowLp.bottomMargin = DalTheme.dp(context, 10);
        seekRow.setLayoutParams(seekRowLp);
        timePosView = DalTheme.label(context, "00:00", 12, 0xFFCBD5E1, true);
        seekRow.addView(timePosView);
        seekBar = new SeekBar(context);
        // Progress is per-mille of the duration, whatever the length. A key increment of 20 is 2%
        // per D-pad press; for a one-hour video that is 72 s per press.
        seekBar.setMax(1000);
        seekBar.setKeyProgressIncrement(20);
        seekBar.getProgressDrawable().setColorFilter(0xFFFF3658, android.graphics.PorterDuff.Mode.SRC_IN);
        seekBar.getThumb().setColorFilter(0xFFFFFFFF, android.graphics.PorterDuff.Mode.SRC_IN);
        LinearLayout.LayoutParams seekBarLp = new LinearLayout.LayoutParams(0, -2, 1f);
        seekBarLp.leftMargin = DalTheme.dp(context, 10);
        seekBarLp.rightMargin = DalTheme.dp(context, 10);
        seekBar.setLayoutParams(seekBarLp);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                // Programmatic updates from onPlayerState (fromUser false) are ignored, so only
                // user moves change the time label or schedule seeks.
                if (!fromUser || currentPlayerState == null || currentPlayerState.durationMs <= 0) return;
                long targetMs = Math.round((progress / 1000.0) * currentPlayerState.durationMs);
                timePosView.setText(formatMs(targetMs));
                // Mudança por tecla (sem arrasto): seek com debounce.
                if (!userSeeking) {
                    // D-pad changes restart a 280 ms timer, and only the last target is sent
                    // through onSeekTo. Meanwhile the non-negative pending value stops state ticks
                    // from moving the bar back.
                    pendingDpadSeekMs = targetMs;
                    handler.removeCallbacks(dpadSeekCommitTask);
                    handler.postDelayed(dpadSeekCommitTask, 280);
                    resetAutoHide();
                }
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {
                // A finger drag cancels any pending key seek and pauses auto-hide. The seek is
                // sent once, on release.
                userSeeking = true;
                pendingDpadSeekMs = -1;
                handler.removeCallbacks(dpadSeekCommitTask);
                handler.removeCallbacks(autoHideTask);
            }
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                userSeeking = false;
                pendingDpadSeekMs = -1;
                handler.removeCallbacks(dpadSeekCommitTask);
                if (currentPlayerState != null && currentPlayerState.durationMs > 0) {
                    // The target is recomputed from the final progress. Example: progress 500 on a
                    // 120000 ms video gives onSeekTo(60000).
                    long target = Math.round((seekBar.getProgress() / 1000.0) * currentPlayerState.durationMs);
                    listener.onSeekTo(target);
                }
                resetAutoHide();
            }
        });
        seekRow.addView(seekBar);
        timeDurView = DalTheme.label(context, "00:00", 12, 0xFFCBD5E1, true);
        seekRow.addView(timeDurView);
        bottomBar.addView(seekRow);

        // Both gap values are 6 dp. The bottom bar's layout listener rewires focus from the row
        // positions this layout produces.
        controlsFlow = new FlowRowLayout(context, DalTheme.dp(context, 6), DalTheme.dp(context, 6));
        prevChBtn = actionBtn(context, DalIcons.Kind.CHEVRON_LEFT, "Canal ant.", false, new OnClickListener() {
            @Override public void onClick(View v) { resetAutoHide(); listener.onPrevChannel(); }
        });
        seekBackBtn = actionBtn(context, DalIcons.Kind.SEEK_BACK, "-10s", false, new OnClickListener() {
            @Override public void onClick(View v) {
                resetAutoHide();
                // Goes through the coalescing path, which ignores live content. bindSpec hides
                // this button for live anyway.
                queueCoalescedSeek(-10000L);
            }
        });
        // Primary style. updateControlStates swaps its icon and label between "Pausar" and
        // "Assistir" according to the player state.
        playPauseBtn = actionBtn(context, DalIcons.Kind.PAUSE, "Pausar", true, new OnClickListener() {
            @Override public void onClick(View v) { resetAutoHide(); listener.onTogglePlayPause(); }
        });
        seekFwdBtn = actionBtn(context, DalIcons.Kind.SEEK_FWD, "+10s", false, new OnClickListener() {
            @Override public void onClick(View v) {
                resetAutoHide();
                queueCoalescedSeek(10000L);
            }
        });
        nextChBtn = actionBtn(context, DalIcons.Kind.CHEVRON_RIGHT, "Próx. canal", false, new OnClickListener() {
            @Override public void onClick(View v) { resetAutoHide(); listener.onNextChannel(); }
        });
        lastChBtn = actionBtn(context, DalIcons.Kind.REFRESH, "Anterior", false, new OnClickListener() {
            @Override public void onClick(View v) { resetAutoHide(); listener.onLastChannelRecall(); }
        });
        prevEpBtn = actionBtn(context, DalIcons.Kind.CHEVRON_LEFT, "Ep. ant.", false, new OnClickListener() {
            @Override public void onClick(View v) { resetAutoHide(); listener.onPrevEpisode(); }
        });
        nextEpBtn = actionBtn(context, DalIcons.Kind.CHEVRON_RIGHT, "Próx. ep.", false, new OnClickListener() {
            @Override public void onClick(View v) { resetAutoHide(); listener.onNextEpisode(); }
        });
        favBtn = actionBtn(context, DalIcons.Kind.FAVORITES, "Favorito", false, new OnClickListener() {
            @Override public void onClick(View v) { resetAutoHide(); listener.onToggleFavorite(); }
        });
        channelsBtn = actionBtn(context, DalIcons.Kind.CHANNELS, "Canais", false, new OnClickListener() {
            // Does not restart auto-hide itself; toggleChannelDrawer stops the timer on open and
            // restarts it on close.
            @Override public void onClick(View v) { toggleChannelDrawer(!drawerVisible); }
        });
        guideBtn = actionBtn(context, DalIcons.Kind.GUIDE, "Guia", false, new OnClickListener() {
            @Override public void onClick(View v) { resetAutoHide(); listener.onOpenGuide(); }
        });
        footballBtn = actionBtn(context, DalIcons.Kind.FOOTBALL, "Futebol", false, new OnClickListener() {
            @Override public void onClick(View v) { resetAutoHide(); listener.onToggleFootballMode(); }
        });
        sportsBtn = actionBtn(context, DalIcons.Kind.INFO, "Jogos", false, new OnClickListener() {
            @Override public void onClick(View v) { resetAutoHide(); listener.onOpenSports(); }
        });
        ccBtn = actionBtn(context, DalIcons.Kind.CC, "Legendas", false, new OnClickListener() {
            @Override public void onClick(View v) { resetAutoHide(); listener.onOpenSubtitles(); }
        });
        aspectBtn = actionBtn(context, DalIcons.Kind.ASPECT, "Original", false, new OnClickListener() {
            // Opens the video panel, which hides the bars and blocks their focus until the panel
            // closes.
            @Override public void onClick(View v) { toggleVideoControl(true); }
        });
        pipBtn = actionBtn(context, DalIcons.Kind.PIP, "PiP", false, new OnClickListener() {
            // Does not restart auto-hide; setInPipMode stops the timer when PiP actually starts.
            @Override public void onClick(View v) { listener.onEnterPip(); }
        });
        tracksBtn = actionBtn(context, DalIcons.Kind.SETTINGS, "Áudio / Vel.", false, new OnClickListener() {
            @Override public void onClick(View v) { resetAutoHide(); listener.onOpenPlayerAudioSpeedSettings(); }
        });

        // The order here is the visual order in the flow. wireHudFocusGraph treats the first and
        // last visible children as the left and right ends.
        LinearLayout[] allBtns = {
                prevChBtn, prevEpBtn, seekBackBtn, playPauseBtn, seekFwdBtn,
                nextChBtn, lastChBtn, nextEpBtn, favBtn, channelsBtn, guideBtn,
                footballBtn, sportsBtn, ccBtn, aspectBtn, pipBtn, tracksBtn
        };
        // Ids para o grafo de foco D-pad entre as linhas do FlowRowLayout.
        backBtn.setId(View.generateViewId());
        // Explicit ids are needed because the focus graph refers to views by id through
        // setNextFocus*Id.
        backPreviewBtn.setId(View.generateViewId());
        castBtn.setId(View.generateViewId());
        seekBar.setId(View.generateViewId());
        for (LinearLayout b : allBtns) b.setId(View.generateViewId());
        for (LinearLayout b : allBtns) controlsFlow.addView(b, new ViewGroup.LayoutParams(-2, -2));
        bottomBar.addView(controlsFlow, new FrameLayout.LayoutParams(-1, -2));
        // Rows depend on the width and on which buttons are visible, so focus links are rebuilt
        // after every layout of the bottom bar.
        bottomBar.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                                 int ol, int ot, int orr, int ob) {
                wireHudFocusGraph();
            }
        });
        // The error panel is added after hudOverlay in the code that follows, so it is drawn above
        // the bars even though it was built earlier.
        hudOverlay.addView(bottomBar, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));

        // Erro fica em cima dos controles.
        addView(errorOverlay, errBoxLp);

        // Display cutouts exist from API 28. Below that the bars keep their base padding.
        if (Build.VERSION.SDK_INT >= 28) {
            setOnApplyWindowInsetsListener(new OnApplyWindowInsetsListener() {
                @Override public android.view.WindowInsets onApplyWindowInsets(View v, android.view.WindowInsets insets) {
                    int[] c = Api28.cutoutInsets(insets);
                    // Side cutouts widen both bars, the top cutout pushes the top bar down and the
                    // bottom cutout lifts the bottom bar. The insets are returned unconsumed so
                    // other listeners still see them.
                    topBar.setPadding(barPadH + c[0], barPadV + c[1], barPadH + c[2], barPadBottom);
                    bottomBar.setPadding(bottomPadH + c[0], bottomPadV, bottomPadH + c[2],
                            bottomPadBottom + c[3]);
                    return insets;
                }
            });
            requestApplyInsets();
        }

        channelDrawer = new FrameLayout(context);
        channelDrawer.setBackground(DalTheme.panelBackground(context, 18));
        channelDrawer.setVisibility(GONE);
        int drawerPad = DalTheme.dp(context, 14);
        channelDrawer.setPadding(drawerPad, drawerPad, drawerPad, drawerPad);
        LinearLayout drawerColumn = new LinearLayout(context);
        drawerColumn.setOrientation(LinearLayout.VERTICAL);
        LinearLayout drawerHead = new LinearLayout(context);
        drawerHead.setOrientation(LinearLayout.HORIZONTAL);
        drawerHead.setGravity(Gravity.CENTER_VERTICAL);
        TextView drawerTitle = DalTheme.label(context, "Canais ao vivo", 15, 0xFFF8FAFC, true);
        drawerTitle.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
        drawerHead.addView(drawerTitle);
        drawerCloseBtn = DalTheme.buildCircleIconButton(context, DalIcons.Kind.CLOSE, "Fechar canais", 34);
        drawerCloseBtn.setId(View.generateViewId());
        drawerCloseBtn.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) { toggleChannelDrawer(false); }
        });
        drawerHead.addView(drawerCloseBtn);
        drawerColumn.addView(drawerHead);
        drawerRv = new RecyclerView(context);
        drawerRv.setId(View.generateViewId());
        drawerRv.setLayoutManager(new LinearLayoutManager(context));
        // No item animator, so the frequent notifyDataSetChanged calls from updateDrawerChannels
        // redraw rows without animation.
        drawerRv.setItemAnimator(null);
        drawerRv.setItemViewCacheSize(20);
        drawerRv.setAdapter(drawerAdapter);
        LinearLayout.LayoutParams rvLp = new LinearLayout.LayoutParams(-1, 0, 1f);
        rvLp.topMargin = DalTheme.dp(context, 10);
        drawerRv.setLayoutParams(rvLp);
        drawerColumn.addView(drawerRv);
        drawerCloseBtn.setNextFocusUpId(drawerCloseBtn.getId());
        drawerCloseBtn.setNextFocusLeftId(drawerCloseBtn.getId());
        drawerCloseBtn.setNextFocusRightId(drawerCloseBtn.getId());
        // Down from the close button enters the list, and up from the list returns to the close
        // button. Left, right and back while the drawer is open are intercepted earlier in
        // dispatchKeyEvent.
        drawerCloseBtn.setNextFocusDownId(drawerRv.getId());
        drawerRv.setNextFocusUpId(drawerCloseBtn.getId());
        drawerRv.setNextFocusRightId(drawerRv.getId());
        drawerRv.setNextFocusLeftId(drawerRv.getId());
        channelDrawer.addView(drawerColumn, new FrameLayout.LayoutParams(-1, -1));
        // Full height minus safe margins, anchored to the right edge. This is why DPAD_LEFT closes
        // the drawer in dispatchKeyEvent.
        drawerBoxLp = new FrameLayout.LayoutParams(DalTheme.dp(context, phone ? 270 : 340), -1, Gravity.END);
        drawerBoxLp.topMargin = DalTheme.tvSafeVPad(context, 16);
        drawerBoxLp.bottomMargin = DalTheme.tvSafeVPad(context, 16);
        drawerBoxLp.rightMargin = DalTheme.tvSafeHPad(context, 16);
        addView(channelDrawer, drawerBoxLp);

        videoControlOverlay = new LinearLayout(context);
        videoControlOverlay.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable vcBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xD910182B, 0xEB080E1B});
        vcBg.setCornerRadius(DalTheme.dp(context, 16));
        vcBg.setStroke(DalTheme.dp(context, 1), 0x995B7BAE);
        videoControlOverlay.setBackground(vcBg);
        int vcPad = DalTheme.dp(context, phone ? 10 : 12);
        videoControlOverlay.setPadding(vcPad, vcPad, vcPad, vcPad);
        videoControlOverlay.setVisibility(GONE);

        LinearLayout vcHeader = new LinearLayout(context);
        vcHeader.setOrientation(LinearLayout.HORIZONTAL);
        vcHeader.setGravity(Gravity.CENTER_VERTICAL);
        TextView vcTitle = DalTheme.label(context, "Controle de Vídeo", phone ? 13.5f : 14.5f, 0xFFF8FAFC, true);
        LinearLayout.LayoutParams vcTitleLp = new LinearLayout.LayoutParams(-2, -2);
        vcTitleLp.rightMargin = DalTheme.dp(context, 10);
        vcHeader.addView(vcTitle, vcTitleLp);

        // Placeholder only. refreshVideoControlUi replaces it with the full status including
        // brightness.
        videoControlStatusTv = DalTheme.label(context, "Largura 100% · Altura 100% · V 0dp", phone ? 11f : 12f, 0xFFCBD5E1, true);
        videoControlStatusTv.setSingleLine(true);
        videoControlStatusTv.setEllipsize(android.text.TextUtils.TruncateAt.END);
        vcHeader.addView(videoControlStatusTv, new LinearLayout.LayoutParams(0, -2, 1f));

        vcResetBtn = videoControlBtn(context, "Resetar", false, new OnClickListener() {
            @Override public void onClick(View v) {
                // Resets both brightness mechanisms: the dimmer goes back to 100, and a window
                // brightness override from the touch gesture is removed by setting -1 (no
                // override).
                setPlayerBrightness(100);
                Activity host = findHostActivity();
                if (host != null && host.getWindow() != null) {
                    android.view.WindowManager.LayoutParams lp = host.getWindow().getAttributes();
                    if (lp != null && lp.screenBrightness != -1f) {
                        lp.screenBrightness = -1f;
                        host.getWindow().setAttributes(lp);
                    }
                }
                if (listener != null) listener.onPlayerBrightnessChanged(100);
                // applyVideoControlChange also notifies the listener, so a reset sends both a
                // brightness and a resize callback.
                applyVideoControlChange("contain", 1f, 1f, 0);
            }
        });
        vcResetBtn.setId(View.generateViewId());
        LinearLayout.LayoutParams resetLp = new LinearLayout.LayoutParams(-2, -2);
        resetLp.rightMargin = DalTheme.dp(context, 6);
        vcHeader.addView(vcResetBtn, resetLp);
        videoCloseBtn = videoControlBtn(context, "Fechar", false, new OnClickListener() {
            @Override public void onClick(View v) { toggleVideoControl(false); }
        });
        videoCloseBtn.setId(View.generateViewId());
        vcHeader.addView(videoCloseBtn);
        LinearLayout.LayoutParams headerLp = new LinearLayout.LayoutParams(-1, -2);
        headerLp.bottomMargin = DalTheme.dp(context, 8);
        videoControlOverlay.addView(vcHeader, headerLp);

        presetsFlow = new FlowRowLayout(context, DalTheme.dp(context, 6), DalTheme.dp(context, 6));
        for (int i = 0; i < videoPresets.length; i++) {
            final String mode = videoPresets[i][0];
            final String label = videoPresets[i][1];
            LinearLayout btn = videoControlBtn(context, label, mode.equals(activeAspect), new OnClickListener() {
                // A preset changes only the mode and keeps the current scale and offset.
                @Override public void onClick(View v) { applyVideoControlChange(mode, videoScaleX, videoScaleY, videoOffsetYDp); }
            });
            btn.setId(View.generateViewId());
            videoPresetBtns.add(btn);
            presetsFlow.addView(btn, new ViewGroup.LayoutParams(-2, -2));
        }
        LinearLayout.LayoutParams presetsFlowLp = new LinearLayout.LayoutParams(-1, -2);
        presetsFlowLp.bottomMargin = DalTheme.dp(context, 8);
        videoControlOverlay.addView(presetsFlow, presetsFlowLp);

        fineFlow = new FlowRowLayout(context, DalTheme.dp(context, 6), DalTheme.dp(context, 6));
        LinearLayout[] fine = {
                videoControlBtn(context, "Largura -", false, new OnClickListener() {
                    // Width, height and zoom steps are 5%, vertical offset steps are 10 dp and
                    // brightness steps are 10 points. All go through clamping helpers, so repeated
                    // presses stop at the limits.
                    @Override public void onClick(View v) { stepScale(-0.05f, 0f); }
                }),
                videoControlBtn(context, "Largura +", false, new OnClickListener() {
                    @Override public void onClick(View v) { stepScale(0.05f, 0f); }
                }),
                videoControlBtn(context, "Altura -", false, new OnClickListener() {
                    @Override public void onClick(View v) { stepScale(0f, -0.05f); }
                }),
                videoControlBtn(context, "Altura +", false, new OnClickListener() {
                    @Override public void onClick(View v) { stepScale(0f, 0.05f); }
                }),
                videoControlBtn(context, "Zoom -", false, new OnClickListener() {
                    @Override public void onClick(View v) { stepScale(-0.05f, -0.05f); }
                }),
                videoControlBtn(context, "Zoom +", false, new OnClickListener() {
                    @Override public void onClick(View v) { stepScale(0.05f, 0.05f); }
                }),
                videoControlBtn(context, "Subir", false, new OnClickListener() {
                    @Override public void onClick(View v) { stepOffset(-10); }
                }),
                videoControlBtn(context, "Descer", false, new OnClickListener() {
                    @Override public void onClick(View v) { stepOffset(10); }
                }),
                videoControlBtn(context, "Brilho -", false, new OnClickListener() {
                    @Override public void onClick(View v) { stepBrightness(-10); }
                }),
                videoControlBtn(context, "Brilho +", false, new OnClickListener() {
                    @Override public void onClick(View v) { stepBrightness(10); }
                })
        };
        for (LinearLayout b : fine) {
            b.setId(View.generateViewId());
            videoFineBtns.add(b);
            fineFlow.addView(b, new ViewGroup.LayoutParams(-2, -2));
        }
        // Runs after either flow lays out, so the preset and fine-adjustment focus links follow
        // the real row breaks.
        final Runnable wireFocus = new Runnable() {
            @Override public void run() { wireVideoControlFocusGraph(); }
        };
        presetsFlow.setOnLayoutCallback(wireFocus);
        fineFlow.setOnLayoutCallback(wireFocus);
        videoControlOverlay.addView(fineFlow, new LinearLayout.LayoutParams(-1, -2));
        // Liga o foco inicial antes do primeiro layout.
        wireVideoControlFocusGraph();

        FrameLayout.LayoutParams vcLp = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        vcLp.leftMargin = DalTheme.tvSafeHPad(context, phone ? 10 : 18);
        vcLp.rightMargin = DalTheme.tvSafeHPad(context, phone ? 10 : 18);
        vcLp.bottomMargin = DalTheme.tvSafeVPad(context, phone ? 10 : 14);
        addView(videoControlOverlay, vcLp);

    }

    private LinearLayout actionBtn(Context ctx, DalIcons.Kind kind, String title, boolean primary, OnClickListener click) {
        // Starts from the shared pill builder and then tightens the padding and text size so more
        // buttons fit per row in the bottom flow.
        LinearLayout btn = DalTheme.buildPillButton(ctx, kind, title, primary);
        btn.setPadding(DalTheme.dp(ctx, 10), DalTheme.dp(ctx, 6), DalTheme.dp(ctx, 10), DalTheme.dp(ctx, 6));
        btn.setMinimumHeight(DalTheme.dp(ctx, 34));
        for (int i = 0; i < btn.getChildCount(); i++) {
            View c = btn.getChildAt(i);
            if (c instanceof TextView) ((TextView) c).setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        }
        btn.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                // The 6% scale-up over 85 ms is the focus highlight for D-pad navigation. The
                // video-panel buttons below have no such animation.
                v.animate().scaleX(hasFocus ? 1.06f : 1f).scaleY(hasFocus ? 1.06f : 1f).setDuration(85).start();
            }
        });
        btn.setOnClickListener(click);
        return btn;
    }

    private LinearLayout videoControlBtn(Context ctx, String title, boolean primary, OnClickListener click) {
        // Text-only pills with no icon, a little smaller than the action buttons.
        LinearLayout btn = DalTheme.buildPillButton(ctx, null, title, primary);
        btn.setPadding(DalTheme.dp(ctx, 10), DalTheme.dp(ctx, 5), DalTheme.dp(ctx, 10), DalTheme.dp(ctx, 5));
        btn.setMinimumHeight(DalTheme.dp(ctx, 32));
        for (int i = 0; i < btn.getChildCount(); i++) {
            View c = btn.getChildAt(i);
            if (c instanceof TextView) ((TextView) c).setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f);
        }
        btn.setOnClickListener(click);
        return btn;
    }

    /**
     * Lays children out in rows that wrap at the available width, each row centred horizontally.
     * It records each row's child index range so focus wiring can work by row and column.
     */
    private static final class FlowRowLayout extends ViewGroup {
        private final int hGap;
        private final int vGap;
        private final List<int[]> rows = new ArrayList<>();
        private Runnable onLayoutCallback;

        void setOnLayoutCallback(Runnable callback) {
            onLayoutCallback = callback;
        }

        FlowRowLayout(Context context, int hGap, int vGap) {
            super(context);
            this.hGap = hGap;
            this.vGap = vGap;
        }

        /** Por linha visual: {início, fim (inclusivos), largura, altura}. */
        List<int[]> getRowRanges() {
            // A new list is returned, but the int arrays inside are shared with the live row data.
            return new ArrayList<>(rows);
        }

        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Row data is rebuilt on every measure pass, so onLayout always uses ranges that match
            // the latest measurements.
            rows.clear();
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            // With an unspecified width there is no wrap limit, so all visible children fall into
            // one row.
            int width = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : Math.max(1, MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight());
            int lineW = 0;
            int lineH = 0;
            int maxW = 0;
            int totalH = 0;
            int start = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View c = getChildAt(i);
                if (c.getVisibility() == GONE) continue;
                measureChild(c, widthMeasureSpec, heightMeasureSpec);
                int cw = c.getMeasuredWidth();
                int ch = c.getMeasuredHeight();
                // Example: available width 300 px, three 100 px children and a 6 px gap. The first
                // is 100, the second 206, and the third would make 312, which exceeds 300, so row
                // {0, 1, 206, h} closes and the third starts a new row.
                int nextW = lineW == 0 ? cw : lineW + hGap + cw;
                if (lineW > 0 && nextW > width) {
                    // Ranges are in child indices and may include GONE children between their
                    // ends. onLayout skips GONE children inside a range.
                    rows.add(new int[]{start, i - 1, lineW, lineH});
                    maxW = Math.max(maxW, lineW);
                    // The vertical gap is added only in front of the second and later rows.
                    totalH += (rows.size() > 1 ? vGap : 0) + lineH;
                    start = i;
                    lineW = cw;
                    lineH = ch;
                } else {
                    lineW = nextW;
                    lineH = Math.max(lineH, ch);
                }
            }
            if (lineW > 0) {
                // The final row always ends at the last child index, even if that child is GONE.
                rows.add(new int[]{start, getChildCount() - 1, lineW, lineH});
                maxW = Math.max(maxW, lineW);
                totalH += (rows.size() > 1 ? vGap : 0) + lineH;
            }
            setMeasuredDimension(resolveSize(maxW + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                    resolveSize(totalH + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
        }

        @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = r - l - getPaddingLeft() - getPaddingRight();
            int y = getPaddingTop();
            for (int rowIdx = 0; rowIdx < rows.size(); rowIdx++) {
                int[] range = rows.get(rowIdx);
                int i = range[0];
                int end = range[1];
                int lineW = range[2];
                int lineH = range[3];
                // Each row starts at half the leftover width, which centres it. A row wider than
                // the space starts at the left padding.
                int x = getPaddingLeft() + Math.max(0, (width - lineW) / 2);
                for (; i <= end; i++) {
                    View c = getChildAt(i);
                    if (c.getVisibility() == GONE) continue;
                    int cw = c.getMeasuredWidth();
                    int ch = c.getMeasuredHeight();
                    // Children shorter than their row are centred vertically within it.
                    int cy = y + Math.max(0, (lineH - ch) / 2);
                    c.layout(x, cy, x + cw, cy + ch);
                    x += cw + hGap;
                }
                y += lineH + vGap;
            }
            // Skipped when nothing is visible, so focus wiring is not run with an empty row list.
            if (onLayoutCallback != null && !rows.isEmpty()) {
                onLayoutCallback.run();
            }
        }
    }

    private static final class Api28 {
        /**
         * Returns {left, top, right, bottom} safe insets. All zeros when there is no cutout or the
         * API is too old.
         */
        static int[] cutoutInsets(android.view.WindowInsets insets) {
            if (Build.VERSION.SDK_INT < 28 || insets == null) return new int[4];
            android.view.DisplayCutout cutout = insets.getDisplayCutout();
            if (cutout == null) return new int[4];
            return new int[]{cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(),
                    cutout.getSafeInsetRight(), cutout.getSafeInsetBottom()};
        }
    }

    private final class DrawerAdapter extends RecyclerView.Adapter<DrawerAdapter.VH> {
        /**
         * Stable ids let RecyclerView keep the same row views across notifyDataSetChanged, which
         * helps focus stay on the same channel after list updates.
         */
        DrawerAdapter() {
            setHasStableIds(true);
        }

        /** Hash FNV-1a 64 bits da chave do canal como id estável. */
        @Override public long getItemId(int position) {
            // Out-of-range positions return NO_ID rather than throwing.
            if (position < 0 || position >= drawerChannels.size()) return RecyclerView.NO_ID;
            String key = drawerChannels.get(position).key();
            long h = -3750763034362895579L;
            // Equal keys always give equal ids. Different keys can in principle collide, which
            // would only affect view reuse, not which channel is bound.
            for (int i = 0; i < key.length(); i++) h = (h ^ key.charAt(i)) * 1099511628211L;
            return h;
        }

        @Override public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            Context ctx = parent.getContext();
            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setClickable(true);
            row.setFocusable(true);
            int pH = DalTheme.dp(ctx, 10);
            int pV = DalTheme.dp(ctx, 9);
            row.setPadding(pH, pV, pH, pV);
            RecyclerView.LayoutParams rlp = new RecyclerView.LayoutParams(-1, -2);
            rlp.bottomMargin = DalTheme.dp(ctx, 4);
            row.setLayoutParams(rlp);
            TextView num = DalTheme.label(ctx, "", 12, 0xFF94A3B8, true);
            num.setMinWidth(DalTheme.dp(ctx, 32));
            row.addView(num);
            TextView name = DalTheme.label(ctx, "", 13.5f, 0xFFF8FAFC, false);
            name.setSingleLine(true);
            name.setEllipsize(android.text.TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(0, -2, 1f);
            name.setLayoutParams(nlp);
            row.addView(name);
            // The holder keeps direct references to the number and name views, so binding does not
            // have to look them up again.
            return new VH(row, num, name);
        }

        @Override public void onBindViewHolder(VH holder, int position) {
            final DalModels.MediaItem ch = drawerChannels.get(position);
            String currentId = currentSpec != null && currentSpec.item != null ? currentSpec.item.id : "";
            // The active channel is found by id comparison and drawn bold with a selected pill
            // background.
            boolean active = ch.id.equals(currentId);
            // Channels with no positive number show their 1-based list position instead.
            holder.num.setText(String.valueOf(ch.number > 0 ? ch.number : position + 1));
            holder.name.setText(ch.displayName());
            holder.name.setTypeface(active ? android.graphics.Typeface.DEFAULT_BOLD : android.graphics.Typeface.DEFAULT);
            holder.root.setBackground(DalTheme.pillBackground(holder.root.getContext(), active));
            holder.root.setOnClickListener(new OnClickListener() {
                // Each bind installs a click handler for that row's channel. The drawer closes
                // before the selection is reported.
                @Override public void onClick(View v) { toggleChannelDrawer(false); listener.onSelectChannel(ch); }
            });
        }

        @Override public int getItemCount() {
            return drawerChannels.size();
        }

        final class VH extends RecyclerView.ViewHolder {
            final LinearLayout root;
            final TextView num;
            final TextView name;

            VH(LinearLayout root, TextView num, TextView name) {
                super(root);
                this.root = root;
                this.num = num;
                this.name = name;
            }
        }
    }

    public void bindSpec(DalModels.PlaySpec spec, List<DalModels.MediaItem> channels, boolean hasPrev,
                         boolean hasNext, String aspectMode) {
        // Starting new content drops every pending seek, zap and badge timer without sending them.
        // Call flushPendingSeek first if a pending seek must reach the old content.
        handler.removeCallbacks(seekCommitTask);
        handler.removeCallbacks(dpadSeekCommitTask);
        handler.removeCallbacks(zapCommitTask);
        handler.removeCallbacks(seekFeedbackHideTask);
        if (seekFeedbackBadge != null) seekFeedbackBadge.setVisibility(GONE);
        seekCoalesceDeltaMs = 0;
        pendingDpadSeekMs = -1;
        pendingZapDelta = 0;
        // Clearing the caches forces updateControlStates to repaint play/pause, favourite,
        // football and aspect for the new content.
        lastPlayingState = null;
        lastFavState = null;
        lastFootState = null;
        lastAspectState = null;
        currentSpec = spec;
        currentPlayerState = null;
        pendingPipErrorMessage = null;
        drawerChannels = channels == null ? Collections.emptyList() : channels;
        hasPrevEpisode = hasPrev;
        hasNextEpisode = hasNext;
        activeAspect = aspectMode == null ? "contain" : aspectMode;
        lastCueIdx = -1;
        if (seekBar != null) seekBar.setProgress(0);
        if (timePosView != null) timePosView.setText("00:00");
        if (timeDurView != null) timeDurView.setText("00:00");
        hideAutoNextCountdown();
        clearNumericZap();
        drawerAdapter.notifyDataSetChanged();
        errorOverlay.setVisibility(GONE);
        // The loading panel is shown for the new content unless a cast session is driving playback
        // or PiP is active.
        loadingOverlay.setVisibility(castActive || inPipMode ? GONE : VISIBLE);
        toggleChannelDrawer(false);
        // O painel de controle de vídeo sempre começa fechado ao trocar de conteúdo.
        toggleVideoControl(false);
        refreshVideoControlUi();
        // With a null spec the transient state is still reset, but labels and button visibility
        // keep their previous values.
        if (spec == null) return;
        boolean live = spec.live;
        boolean catchup = spec.catchup;
        badgeLiveView.setVisibility(live || catchup ? VISIBLE : GONE);
        badgeLiveView.setText(catchup ? "REPLAY" : "AO VIVO");
        // Catch-up content shows "REPLAY" with its own colours, while plain live shows "AO VIVO".
        badgeLiveView.setBackground(DalTheme.badgeBackground(getContext(), catchup ? 0xFF1D4ED8 : 0xFFE11D48, catchup ? 0xFF60A5FA : 0xFFFF7C94));
        titleView.setText(spec.name);
        subTitleView.setText(!spec.info.isEmpty() ? spec.info : (live ? "Transmissão ao vivo" : "Sob demanda"));
        backPreviewBtn.setVisibility(live && !castActive ? VISIBLE : GONE);
        // currentPlayerState was just set to null, so this is simply "not live". onPlayerState
        // later hides the row if the stream turns out not to be seekable.
        boolean showSeek = !live && (currentPlayerState == null || currentPlayerState.durationMs > 0);
        seekRow.setVisibility(showSeek ? VISIBLE : GONE);
        // Previous/next channel need at least two channels. The last-channel button also needs a
        // previous channel recorded through setHasPreviousChannel.
        prevChBtn.setVisibility(live && drawerChannels.size() > 1 ? VISIBLE : GONE);
        nextChBtn.setVisibility(live && drawerChannels.size() > 1 ? VISIBLE : GONE);
        lastChBtn.setVisibility(live && hasPreviousChannel ? VISIBLE : GONE);
        activeLiveEpg = null;
        lastLiveEpgPct = -1;
        liveEpgRow.setVisibility(GONE);
        channelsBtn.setVisibility(live && !drawerChannels.isEmpty() ? VISIBLE : GONE);
        guideBtn.setVisibility(live ? VISIBLE : GONE);
        footballBtn.setVisibility(live ? VISIBLE : GONE);
        sportsBtn.setVisibility(live ? VISIBLE : GONE);
        prevEpBtn.setVisibility(!live && hasPrev ? VISIBLE : GONE);
        nextEpBtn.setVisibility(!live && hasNext ? VISIBLE : GONE);
        seekBackBtn.setVisibility(!live ? VISIBLE : GONE);
        seekFwdBtn.setVisibility(!live ? VISIBLE : GONE);
        ccBtn.setVisibility(!live ? VISIBLE : GONE);
        // Favourite is offered only for a known item and not for catch-up.
        favBtn.setVisibility(spec.item != null && !catchup ? VISIBLE : GONE);
        // Picture-in-picture needs API 26 and listener support.
        pipBtn.setVisibility(listener.supportsPip() && Build.VERSION.SDK_INT >= 26 ? VISIBLE : GONE);
        updateControlStates();
        // Wired once immediately, so the D-pad works before the bottom bar's layout listener
        // fires.
        wireHudFocusGraph();
        setHudVisible(true);
        // On TV the play/pause button takes focus at once, so the first remote press acts on the
        // controls.
        if (DalTheme.isTv(getContext())) playPauseBtn.requestFocus();
    }

    public void updateControlStates() {
        // Each pill is repainted only when its value changes from the cached one, which keeps this
        // cheap on every state tick.
        boolean playing = currentPlayerState != null && currentPlayerState.playing;
        if (lastPlayingState == null || lastPlayingState != playing) {
            lastPlayingState = playing;
            DalTheme.updatePillButton(playPauseBtn,
                    playing ? DalIcons.Kind.PAUSE : DalIcons.Kind.PLAY,
                    playing ? "Pausar" : "Assistir");
        }
        boolean fav = currentSpec != null && currentSpec.item != null && listener.isFavorite(currentSpec.item);
        if (lastFavState == null || lastFavState != fav) {
            lastFavState = fav;
            DalTheme.updatePillButton(favBtn, fav ? DalIcons.Kind.FAVORITES_FILLED : DalIcons.Kind.FAVORITES,
                    fav ? "Salvo" : "Favorito");
        }
        boolean foot = listener.isFootballMode();
        if (lastFootState == null || lastFootState != foot) {
            lastFootState = foot;
            footballBtn.setBackground(DalTheme.pillBackground(getContext(), foot));
            DalTheme.updatePillButton(footballBtn, DalIcons.Kind.FOOTBALL, foot ? "Futebol ON" : "Futebol");
        }
        // The football badge has no cache and is set on every call. It needs live content and the
        // mode on.
        badgeFootballView.setVisibility(currentSpec != null && currentSpec.live && foot ? VISIBLE : GONE);
        if (lastAspectState == null || !lastAspectState.equals(activeAspect)) {
            lastAspectState = activeAspect;
            // Unknown modes fall back to the "Original" label in aspectDisplayLabel.
            DalTheme.updatePillButton(aspectBtn, DalIcons.Kind.ASPECT, aspectDisplayLabel(activeAspect));
        }
    }

    /** Título curto do modo de vídeo. */
    public static String aspectDisplayLabel(String aspectMode) {
        // "contain" and any unrecognised or null mode both return "Original".
        if ("fill".equals(aspectMode)) return "Tela Inteira";
        if ("cover".equals(aspectMode)) return "Zoom";
        if ("16:9".equals(aspectMode)) return "16:9";
        if ("4:3".equals(aspectMode)) return "4:3";
        if ("21:9".equals(aspectMode)) return "21:9";
        return "Original";
    }

    public void setAspectLabel(String aspectMode) {
        // A host-driven update: it changes the label and the panel highlight but does not call the
        // listener back, unlike the user path in applyVideoControlChange.
        activeAspect = aspectMode == null ? "contain" : aspectMode;
        updateControlStates();
        refreshVideoControlUi();
    }

    public void setVideoControlState(String aspectMode, float scaleX, float scaleY, int offsetYDp) {
        // Like setAspectLabel it does not notify the listener. It clamps but does not round to
        // 0.05 steps, so a host value such as 1.03 is shown as 103%.
        activeAspect = aspectMode == null ? "contain" : aspectMode;
        videoScaleX = PlayerOptions.clampVideoScale(scaleX);
        videoScaleY = PlayerOptions.clampVideoScale(scaleY);
        videoOffsetYDp = PlayerOptions.clampVideoOffsetYDp(offsetYDp);
        updateControlStates();
        refreshVideoControlUi();
    }

    /** Aplica o brilho ao overlay translúcido preto, sem tocar em window attrs. */
    public void setPlayerBrightness(int brightness) {
        // Example: 70 gives an alpha of 0.3. The dimmer is GONE at 100 and in PiP, so there is no
        // overdraw when no dimming is needed.
        playerBrightness = DalStorage.clampBrightness(brightness);
        if (brightnessDimmer != null) {
            brightnessDimmer.setAlpha((100 - playerBrightness) / 100f);
            brightnessDimmer.setVisibility(playerBrightness < 100 && !inPipMode ? VISIBLE : GONE);
        }
        refreshVideoControlUi();
    }

    /** Ajusta brilho do overlay preto e informa listener para persistência. */
    private void stepBrightness(int stepPercent) {
        // The stepped value is clamped, applied locally, and then reported so the host can persist
        // it.
        int next = DalStorage.clampBrightness(playerBrightness + stepPercent);
        setPlayerBrightness(next);
        if (listener != null) listener.onPlayerBrightnessChanged(next);
    }

    private void stepScale(float deltaX, float deltaY) {
        float nextX = PlayerOptions.clampVideoScale(videoScaleX + deltaX);
        float nextY = PlayerOptions.clampVideoScale(videoScaleY + deltaY);
        // Rounds to the nearest 0.05, so repeated float steps do not drift. For example, 1.0 +
        // 0.05 stays exactly 1.05 rather than something like 1.0499999.
        nextX = Math.round(nextX * 20f) / 20f;
        nextY = Math.round(nextY * 20f) / 20f;
        applyVideoControlChange(activeAspect, nextX, nextY, videoOffsetYDp);
    }

    private void stepOffset(int deltaDp) {
        int next = PlayerOptions.clampVideoOffsetYDp(videoOffsetYDp + deltaDp);
        applyVideoControlChange(activeAspect, videoScaleX, videoScaleY, next);
    }

    private void applyVideoControlChange(String aspectMode, float scaleX, float scaleY, int offsetYDp) {
        activeAspect = aspectMode == null ? "contain" : aspectMode;
        // The single route for user edits: it clamps, rounds to 0.05, repaints, and then reports
        // the final values to the listener.
        videoScaleX = Math.round(PlayerOptions.clampVideoScale(scaleX) * 20f) / 20f;
        videoScaleY = Math.round(PlayerOptions.clampVideoScale(scaleY) * 20f) / 20f;
        videoOffsetYDp = PlayerOptions.clampVideoOffsetYDp(offsetYDp);
        updateControlStates();
        refreshVideoControlUi();
        if (listener != null) {
            listener.onVideoResizeChanged(activeAspect, videoScaleX, videoScaleY, videoOffsetYDp);
        }
    }

    private void refreshVideoControlUi() {
        if (videoControlStatusTv != null) {
            int widthPct = Math.round(videoScaleX * 100f);
            int heightPct = Math.round(videoScaleY * 100f);
            // The offset is shown as "Centro" at 0, "+20" above 0 and "-20" below, giving text
            // such as "Largura 105% · Altura 100% · V +10 · Brilho 70%".
            String offsetStr = videoOffsetYDp == 0 ? "Centro" : (videoOffsetYDp > 0 ? "+" + videoOffsetYDp : String.valueOf(videoOffsetYDp));
            videoControlStatusTv.setText(String.format(Locale.US,
                    "Largura %d%% · Altura %d%% · V %s · Brilho %d%%",
                    widthPct, heightPct, offsetStr, playerBrightness));
        }
        Context ctx = getContext();
        // The loop is bounded by both lists so a size mismatch cannot go out of range.
        for (int i = 0; i < videoPresetBtns.size() && i < videoPresets.length; i++) {
            boolean selected = videoPresets[i][0].equals(activeAspect);
            videoPresetBtns.get(i).setBackground(DalTheme.pillBackground(ctx, selected));
        }
    }

    public void toggleVideoControl(boolean show) {
        // The panel never opens in PiP, so show=true becomes false there.
        boolean next = show && !inPipMode;
        // Estado anterior: o HUD só volta se o painel estava aberto.
        boolean wasVisible = videoControlVisible;
        // The flag is updated before the null check, so it reflects the request even if the
        // overlay was never built.
        videoControlVisible = next;
        if (videoControlOverlay == null) return;
        videoControlOverlay.setVisibility(next ? VISIBLE : GONE);
        if (next) {
            // Nunca misturar drawer + overlay.
            if (drawerVisible) toggleChannelDrawer(false);
            // Bloqueia o foco do HUD enquanto o painel está aberto.
            if (hudOverlay != null) {
                // Blocking focus in the bars keeps the D-pad inside the panel.
                hudOverlay.setDescendantFocusability(
                        android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            }
            // Hidden directly, so auto-hide is also stopped while the panel is open.
            setHudVisible(false);
            refreshVideoControlUi();
            LinearLayout focusTarget = null;
            for (int i = 0; i < videoPresetBtns.size() && i < videoPresets.length; i++) {
                if (videoPresets[i][0].equals(activeAspect)) {
                    focusTarget = videoPresetBtns.get(i);
                    break;
                }
            }
            // Focus goes to the preset matching the active mode, or to the first preset when the
            // mode is not one of the presets.
            if (focusTarget == null && !videoPresetBtns.isEmpty()) focusTarget = videoPresetBtns.get(0);
            wireVideoControlFocusGraph();
            if (focusTarget != null) {
                final LinearLayout target = focusTarget;
                // Focus is requested a frame later because the panel has just become visible.
                // Visibility is checked again in case it was closed in the meantime.
                target.post(new Runnable() {
                    @Override public void run() {
                        if (videoControlVisible) {
                            wireVideoControlFocusGraph();
                            target.requestFocus();
                        }
                    }
                });
            }
            return;
        }
        // Ao fechar: devolve foco à grade/HUD inferior.
        if (hudOverlay != null && !drawerVisible && errorOverlay.getVisibility() != VISIBLE
                && (nextEpisodeCard == null || nextEpisodeCard.getVisibility() != VISIBLE)) {
            // Focus is given back to the bars only if no drawer, error or auto-next card still
            // needs it.
            hudOverlay.setDescendantFocusability(android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS);
        }
        // Closing a panel that was already closed, as bindSpec and detachFullscreenPlayer do, does
        // not bring the HUD back. A real close shows the HUD and puts focus on the aspect button.
        if (wasVisible && !inPipMode) {
            setHudVisible(true);
            if (aspectBtn != null && aspectBtn.getVisibility() == VISIBLE) {
                aspectBtn.post(new Runnable() {
                    @Override public void run() {
                        if (hudVisible && !videoControlVisible) aspectBtn.requestFocus();
                    }
                });
            }
        }
    }

    /**
     * Liga o grafo de foco D-pad do painel de controle de vídeo com base nas linhas reais
     * do FlowRowLayout.
     */
    private void wireVideoControlFocusGraph() {
        // Builds the D-pad links for the header, preset and fine-adjustment grids. It runs at
        // construction, on open, and after each flow layout.
        if (vcResetBtn == null || videoCloseBtn == null) return;
        List<int[]> presetRows = presetsFlow != null
                ? presetsFlow.getRowRanges()
                : Collections.<int[]>emptyList();
        if (presetRows.isEmpty() && !videoPresetBtns.isEmpty()) {
            // Before the first layout there are no row ranges, so all buttons are treated as one
            // row until real rows are known.
            presetRows = Collections.singletonList(new int[]{0, videoPresetBtns.size() - 1, 0, 0});
        }
        List<int[]> fineRows = fineFlow != null
                ? fineFlow.getRowRanges()
                : Collections.<int[]>emptyList();
        if (fineRows.isEmpty() && !videoFineBtns.isEmpty()) {
            fineRows = Collections.singletonList(new int[]{0, videoFineBtns.size() - 1, 0, 0});
        }
        int firstPresetId = videoPresetBtns.isEmpty()
                ? vcResetBtn.getId()
                : videoPresetBtns.get(0).getId();
        // If a list were empty, its links fall back to the nearest existing target so no id points
        // to a missing view.
        int firstFineId = videoFineBtns.isEmpty() ? firstPresetId : videoFineBtns.get(0).getId();
        // Index of the first button in the last preset row, the target for UP from the first fine
        // row.
        int lastPresetRowIdx = !presetRows.isEmpty()
                ? presetRows.get(presetRows.size() - 1)[0]
                : 0;
        // Início da última linha de presets: destino de CIMA a partir da primeira linha fina.
        int lastPresetRowStartId = (lastPresetRowIdx >= 0 && lastPresetRowIdx < videoPresetBtns.size())
                ? videoPresetBtns.get(lastPresetRowIdx).getId()
                : vcResetBtn.getId();

        // Cabeçalho: esquerda/direita entre Resetar e Fechar; BAIXO entra nos presets.
        vcResetBtn.setNextFocusUpId(vcResetBtn.getId());
        // UP and the outer LEFT/RIGHT point at the buttons themselves, so the D-pad cannot leave
        // the panel from the header.
        vcResetBtn.setNextFocusLeftId(vcResetBtn.getId());
        vcResetBtn.setNextFocusRightId(videoCloseBtn.getId());
        vcResetBtn.setNextFocusDownId(firstPresetId);
        videoCloseBtn.setNextFocusUpId(videoCloseBtn.getId());
        videoCloseBtn.setNextFocusLeftId(vcResetBtn.getId());
        videoCloseBtn.setNextFocusRightId(videoCloseBtn.getId());
        videoCloseBtn.setNextFocusDownId(firstPresetId);

        // linhas da grade de presets
        for (int r = 0; r < presetRows.size(); r++) {
            // Up and down keep the column offset within the row. When the target row is shorter,
            // focus goes to its last button. Example: rows {0..3} and {4..5}; button 3 goes down
            // to min(5, 4 + 3) = 5, and button 5 goes up to min(3, 0 + 1) = 1.
            int[] cur = presetRows.get(r);
            int rowStart = Math.max(0, cur[0]);
            int rowEnd = Math.min(videoPresetBtns.size() - 1, cur[1]);
            int prevStart = r > 0 ? Math.max(0, presetRows.get(r - 1)[0]) : -1;
            int prevEnd = r > 0 ? Math.min(videoPresetBtns.size() - 1, presetRows.get(r - 1)[1]) : -1;
            int nextStart = r + 1 < presetRows.size()
                    ? Math.max(0, presetRows.get(r + 1)[0]) : -1;
            int nextEnd = r + 1 < presetRows.size()
                    ? Math.min(videoPresetBtns.size() - 1, presetRows.get(r + 1)[1]) : -1;
            for (int c = rowStart; c <= rowEnd; c++) {
                LinearLayout btn = videoPresetBtns.get(c);
                int offset = c - rowStart;
                btn.setNextFocusLeftId(c > rowStart ? videoPresetBtns.get(c - 1).getId() : btn.getId());
                btn.setNextFocusRightId(c < rowEnd ? videoPresetBtns.get(c + 1).getId() : btn.getId());
                if (r == 0) {
                    btn.setNextFocusUpId(vcResetBtn.getId());
                } else {
                    int upCol = Math.min(prevEnd, prevStart + offset);
                    btn.setNextFocusUpId(videoPresetBtns.get(upCol).getId());
                }
                if (nextStart >= 0) {
                    int downCol = Math.min(nextEnd, nextStart + offset);
                    btn.setNextFocusDownId(videoPresetBtns.get(downCol).getId());
                } else {
                    // The last preset row leads down into the first fine-adjustment button.
                    btn.setNextFocusDownId(firstFineId);
                }
            }
        }
        // Linhas da grade fina (ajustes): mesma regra por coluna.
        for (int r = 0; r < fineRows.size(); r++) {
            int[] cur = fineRows.get(r);
            int rowStart = Math.max(0, cur[0]);
            int rowEnd = Math.min(videoFineBtns.size() - 1, cur[1]);
            int prevStart = r > 0 ? Math.max(0, fineRows.get(r - 1)[0]) : -1;
            int prevEnd = r > 0 ? Math.min(videoFineBtns.size() - 1, fineRows.get(r - 1)[1]) : -1;
            int nextStart = r + 1 < fineRows.size()
                    ? Math.max(0, fineRows.get(r + 1)[0]) : -1;
            int nextEnd = r + 1 < fineRows.size()
                    ? Math.min(videoFineBtns.size() - 1, fineRows.get(r + 1)[1]) : -1;
            for (int c = rowStart; c <= rowEnd; c++) {
                LinearLayout btn = videoFineBtns.get(c);
                int offset = c - rowStart;
                btn.setNextFocusLeftId(c > rowStart ? videoFineBtns.get(c - 1).getId() : btn.getId());
                btn.setNextFocusRightId(c < rowEnd ? videoFineBtns.get(c + 1).getId() : btn.getId());
                if (r == 0) {
                    // The first fine row goes up to the start of the last preset row, not to the
                    // same column.
                    btn.setNextFocusUpId(lastPresetRowStartId);
                } else {
                    int upCol = Math.min(prevEnd, prevStart + offset);
                    btn.setNextFocusUpId(videoFineBtns.get(upCol).getId());
                }
                if (nextStart >= 0) {
                    int downCol = Math.min(nextEnd, nextStart + offset);
                    btn.setNextFocusDownId(videoFineBtns.get(downCol).getId());
                } else {
                    // The last fine row points down at itself, so DOWN does nothing at the bottom
                    // of the panel.
                    btn.setNextFocusDownId(btn.getId());
                }
            }
        }
    }

    /** Atualiza disponibilidade do zap anterior vindo do player. */
    public void setHasPreviousChannel(boolean has) {
        // Stored even for on-demand content, so bindSpec can use it when live content is bound
        // later.
        hasPreviousChannel = has;
        if (lastChBtn == null) return;
        boolean live = currentSpec != null && currentSpec.live;
        lastChBtn.setVisibility(live && has ? VISIBLE : GONE);
        wireHudFocusGraph();
    }

    /** Atualiza larguras adaptativas após mudança de configuração. */
    public void onConfigurationChangedLayout() {
        // Only the error panel and drawer widths are recomputed. Other phone-dependent sizes keep
        // their construction-time values.
        Context ctx = getContext();
        boolean phone = DalTheme.isCompactPhone(ctx);
        if (errBoxLp != null) {
            errBoxLp.width = DalTheme.dp(ctx, phone ? 310 : 440);
            errorOverlay.setLayoutParams(errBoxLp);
        }
        if (drawerBoxLp != null) {
            drawerBoxLp.width = DalTheme.dp(ctx, phone ? 270 : 340);
            channelDrawer.setLayoutParams(drawerBoxLp);
        }
        wireHudFocusGraph();
    }

    private Activity findHostActivity() {
        // Walks the ContextWrapper chain to the Activity. Returns null when the context is not an
        // Activity or a wrapper of one, and the brightness code then skips its window writes.
        Context c = getContext();
        while (c instanceof android.content.ContextWrapper) {
            if (c instanceof Activity) return (Activity) c;
            c = ((android.content.ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    /** Badge central de feedback dos gestos de toque no vídeo. */
    private void showTouchFeedbackBadge(String label) {
        // Nothing is shown in PiP or for an empty label. The badge and its 800 ms hide timer are
        // shared with the coalesced seek preview.
        if (seekFeedbackBadge == null || inPipMode) return;
        if (label == null || label.isEmpty()) return;
        seekFeedbackBadge.setText(label);
        seekFeedbackBadge.setVisibility(VISIBLE);
        handler.removeCallbacks(seekFeedbackHideTask);
        handler.postDelayed(seekFeedbackHideTask, 800);
    }

    /**
     * The programme currently shown, read by refreshLiveEpgProgress on each live state tick.
     * bindSpec clears it.
     */
    private DalModels.EpgItem activeLiveEpg;

    /**
     * Guia curto do canal: mostra o programa atual no subtítulo e o progresso dele.
     */
    public void updateShortEpg(List<DalModels.EpgItem> epg) {
        // Ignored for on-demand content and for empty lists, so a late EPG result for a previous
        // live channel after a switch to on-demand changes nothing.
        if (currentSpec == null || !currentSpec.live || epg == null || epg.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        // The first entry is the fallback. Example: at 21:30 with entries 20:00–21:00 and
        // 21:00–22:00 the second is chosen; if none covers now, the first is shown.
        DalModels.EpgItem active = epg.get(0);
        for (int i = 0; i < epg.size(); i++) {
            DalModels.EpgItem e = epg.get(i);
            if (e.startTimestampMs <= now && e.endTimestampMs > now) {
                active = e;
                break;
            }
        }
        activeLiveEpg = active;
        subTitleView.setText("Agora: " + active.title);
        // Se o banner de zap estiver visível, inclui o programa atual.
        if (zapOsdView != null && zapOsdView.getVisibility() == VISIBLE && !hudVisible
                && currentSpec != null && active != null) {
            zapOsdView.setText(currentSpec.name + "  •  " + active.title);
        }
        refreshLiveEpgProgress();
    }

    private void refreshLiveEpgProgress() {
        // Hides the row for a missing entry, a non-positive start, or an end not after the start,
        // so the division below never has a zero span.
        if (liveEpgRow == null) return;
        if (currentSpec == null || !currentSpec.live || activeLiveEpg == null
                || activeLiveEpg.startTimestampMs <= 0
                || activeLiveEpg.endTimestampMs <= activeLiveEpg.startTimestampMs) {
            liveEpgRow.setVisibility(GONE);
            return;
        }
        long now = System.currentTimeMillis();
        long span = activeLiveEpg.endTimestampMs - activeLiveEpg.startTimestampMs;
        // Clamping keeps the result within 0..100 for clock values before the start or past the
        // end. Example: 20:00–21:00 at 20:15 gives 15 of 60 minutes, which is 25%.
        long elapsed = Math.max(0, Math.min(span, now - activeLiveEpg.startTimestampMs));
        int pct = (int) Math.max(0, Math.min(100, Math.round((elapsed * 100.0) / span)));
        // The bar and the time text are redrawn only when the rounded percentage changes, although
        // this runs on every live state tick.
        if (pct != lastLiveEpgPct) {
            lastLiveEpgPct = pct;
            liveEpgBar.setProgress(pct);
            liveEpgTimeView.setText(epgTimeFmt.format(new java.util.Date(activeLiveEpg.startTimestampMs))
                    + " – " + epgTimeFmt.format(new java.util.Date(activeLiveEpg.endTimestampMs)));
        }
        liveEpgRow.setVisibility(VISIBLE);
    }

    /**
     * @param state estado mais recente do {@link DalRedNativePlayer}
     */
    public void onPlayerState(DalRedNativePlayer.State state) {
        // The state is cached even when null. A null state then makes later seek-bar and toggle
        // logic assume not playing.
        currentPlayerState = state;
        if (state == null) return;
        // Loading shows the spinner and clears any error panel, so a retry that starts loading
        // removes the old message. While casting the spinner stays hidden.
        if ("loading".equals(state.status) && !castActive) {
            loadingOverlay.setVisibility(inPipMode ? GONE : VISIBLE);
            errorOverlay.setVisibility(GONE);
        } else {
            loadingOverlay.setVisibility(GONE);
        }
        updateControlStates();
        boolean live = currentSpec != null && currentSpec.live;
        if (live) refreshLiveEpgProgress();
        // The bar is left alone while the user drags it or a key seek is pending, so it does not
        // snap back to the old position.
        boolean showSeek = !live && !userSeeking && pendingDpadSeekMs < 0 && state.durationMs > 0;
        boolean seekWasVisible = seekRow.getVisibility() == VISIBLE;
        if (showSeek) {
            seekRow.setVisibility(VISIBLE);
            // Example: position 30000 and duration 120000 give progress 250 of 1000.
            int progress = (int) Math.max(0, Math.min(1000, Math.round((state.positionMs * 1000.0) / state.durationMs)));
            seekBar.setProgress(progress);
            timePosView.setText(formatMs(state.positionMs));
            timeDurView.setText(formatMs(state.durationMs));
        } else if (live || !state.seekable) {
            // The row is hidden only for live or unseekable streams. A seekable on-demand stream
            // with an unknown duration keeps its current visibility.
            seekRow.setVisibility(GONE);
        }
        // The focus graph is rebuilt only when the seek row appears or disappears, since that
        // changes the entry point above the buttons.
        if (seekWasVisible != (seekRow.getVisibility() == VISIBLE)) {
            wireHudFocusGraph();
        }
        // The raw player position is passed; the subtitle offset is added inside the renderer.
        renderExternalSubtitleAt(state.positionMs);
    }

    private static String formatMs(long ms) {
        // Negative input formats as "00:00". Example: 3725000 ms gives "1:02:05" and 65000 ms
        // gives "01:05".
        long totalSec = Math.max(0, ms / 1000);
        long h = totalSec / 3600;
        long m = (totalSec % 3600) / 60;
        long s = totalSec % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s)
                : String.format(Locale.US, "%02d:%02d", m, s);
    }

    public void showPlayerError(String message) {
        loadingOverlay.setVisibility(GONE);
        handler.removeCallbacks(seekFeedbackHideTask);
        if (seekFeedbackBadge != null) seekFeedbackBadge.setVisibility(GONE);
        // In PiP the message, or the default text, is stored and nothing is shown.
        // setInPipMode(false) replays it.
        if (inPipMode) {
            pendingPipErrorMessage = message == null || message.isEmpty() ? "Não foi possível reproduzir este conteúdo." : message;
            return;
        }
        pendingPipErrorMessage = null;
        // Set directly instead of through setHudVisible, so the bars disappear immediately rather
        // than fading out behind the error panel.
        hudVisible = false;
        handler.removeCallbacks(autoHideTask);
        hudOverlay.animate().cancel();
        hudOverlay.setDescendantFocusability(android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        hudOverlay.setVisibility(GONE);
        errorMsgView.setText(message == null || message.isEmpty() ? "Não foi possível reproduzir este conteúdo." : message);
        boolean live = currentSpec != null && currentSpec.live;
        // Switching the stream format is offered only for live content.
        switchFormatBtn.setVisibility(live ? VISIBLE : GONE);
        // wire foco entre retry / alternar / voltar
        retryBtn.setNextFocusRightId((live ? switchFormatBtn : closeErrBtn).getId());
        // The focus chain skips the switch button when it is hidden, so retry and back link
        // directly to each other.
        closeErrBtn.setNextFocusLeftId((live ? switchFormatBtn : retryBtn).getId());
        errorOverlay.setVisibility(VISIBLE);
        // Focus is requested after layout, and only if the panel is still visible then.
        retryBtn.post(new Runnable() { @Override public void run() {
            if (errorOverlay.getVisibility() == VISIBLE) retryBtn.requestFocus();
        }});
    }

    public void clearError() {
        // The HUD is not re-shown here; only focus in the bars is unblocked, and only if no other
        // overlay is open.
        pendingPipErrorMessage = null;
        errorOverlay.setVisibility(GONE);
        if (hudOverlay != null && !videoControlVisible && !drawerVisible
                && (nextEpisodeCard == null || nextEpisodeCard.getVisibility() != VISIBLE)) {
            hudOverlay.setDescendantFocusability(android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS);
        }
    }

    public void updateRemoteCastProgress(String status, long position, long duration) {
        if (!castActive) return;
        boolean playing = "PLAYING".equalsIgnoreCase(status) || "BUFFERING".equalsIgnoreCase(status);
        // The remote flag is stored in the cache, so the next updateControlStates repaints the
        // button only if the local player's playing flag differs from it.
        lastPlayingState = playing;
        DalTheme.updatePillButton(playPauseBtn,
                playing ? DalIcons.Kind.PAUSE : DalIcons.Kind.PLAY,
                playing ? "Pausar" : "Reproduzir");
        boolean live = currentSpec != null && currentSpec.live;
        // Uses the same guards as onPlayerState against interrupting a drag or a pending key seek,
        // but never hides the row.
        if (!live && !userSeeking && pendingDpadSeekMs < 0 && duration > 0) {
            boolean seekWasVisible = seekRow.getVisibility() == VISIBLE;
            seekRow.setVisibility(VISIBLE);
            int progress = (int) Math.max(0, Math.min(1000, Math.round((position * 1000.0) / duration)));
            seekBar.setProgress(progress);
            timePosView.setText(formatMs(position));
            timeDurView.setText(formatMs(duration));
            if (!seekWasVisible) wireHudFocusGraph();
        }
    }

    public void updateDrawerChannels(List<DalModels.MediaItem> channels) {
        // Accepts null as an empty list. For on-demand content only the adapter is refreshed, and
        // the channel buttons keep their current visibility.
        drawerChannels = channels == null ? Collections.emptyList() : channels;
        if (drawerAdapter != null) drawerAdapter.notifyDataSetChanged();
        boolean live = currentSpec != null && currentSpec.live;
        if (live) {
            prevChBtn.setVisibility(drawerChannels.size() > 1 ? VISIBLE : GONE);
            nextChBtn.setVisibility(drawerChannels.size() > 1 ? VISIBLE : GONE);
            channelsBtn.setVisibility(drawerChannels.isEmpty() ? GONE : VISIBLE);
            wireHudFocusGraph();
        }
    }

    public void updateCastState(boolean active, String deviceName) {
        castActive = active;
        // While active, the button label becomes the device name when one is given.
        DalTheme.updatePillButton(castBtn, active ? DalIcons.Kind.GOOGLE_CAST_ACTIVE : DalIcons.Kind.GOOGLE_CAST,
                active && deviceName != null && !deviceName.isEmpty() ? deviceName : "Transmitir");
        castBtn.setBackground(DalTheme.pillBackground(getContext(), active));
        castBanner.setVisibility(active && !inPipMode ? VISIBLE : GONE);
        if (active) {
            // An empty or null device name shows as "TV". The spinner and the back-to-preview
            // button are hidden while casting.
            castBannerText.setText("Transmitindo para " + (deviceName == null || deviceName.isEmpty() ? "TV" : deviceName));
            loadingOverlay.setVisibility(GONE);
            backPreviewBtn.setVisibility(GONE);
        } else if (currentSpec != null && currentSpec.live) {
            // Ending the cast brings back-to-preview back for live content.
            backPreviewBtn.setVisibility(VISIBLE);
        }
        // The cast banner may have appeared or disappeared, which changes where DOWN from the top
        // bar goes.
        wireHudFocusGraph();
    }

    /** Define as legendas externas e o estilo; reinicia a busca do cue atual. */
    public void setExternalSubtitles(List<DalModels.CueItem> cues, DalModels.SubtitleStylePref style) {
        // The cached cue index is reset so an index from the old list is never used on the new
        // one.
        externalCues = cues == null ? Collections.emptyList() : cues;
        lastCueIdx = -1;
        if (style != null) subtitleStyle = style;
        renderExternalSubtitleAt(currentPlayerState != null ? currentPlayerState.positionMs : 0L);
    }

    public void updateSubtitleStyle(DalModels.SubtitleStylePref style) {
        // A null style keeps the previous one. The current cue is redrawn at once with the new
        // style.
        if (style != null) subtitleStyle = style;
        renderExternalSubtitleAt(currentPlayerState != null ? currentPlayerState.positionMs : 0L);
    }

    /**
     * Badge do timer de desligamento ao lado do título. Null/vazio oculta.
     */
    public void setSleepTimerLabel(String label) {
        if (sleepBadgeView == null) return;
        // Whitespace-only labels count as empty and hide the badge. Otherwise the trimmed text is
        // shown.
        if (label == null || label.trim().isEmpty()) {
            sleepBadgeView.setText("");
            sleepBadgeView.setVisibility(GONE);
            return;
        }
        sleepBadgeView.setText(label.trim());
        sleepBadgeView.setVisibility(VISIBLE);
    }

    public void showAutoNextCountdown(String title, int secondsLeft, boolean pending) {
        // Nothing is shown in PiP. A null or empty title keeps the previous one, so per-second
        // ticks can pass only the countdown.
        if (nextEpisodeCard == null || inPipMode) return;
        if (title != null && !title.isEmpty()) nextTitleView.setText(title);
        if (pending) {
            // Negative seconds are shown as 0. In the finished state the buttons read "Próximo
            // episódio" and "Fechar".
            nextEyebrowView.setText("PRÓXIMO EPISÓDIO EM " + Math.max(0, secondsLeft) + "s");
            DalTheme.updatePillButton(nextNowBtn, DalIcons.Kind.PLAY, "Próximo agora");
            DalTheme.updatePillButton(nextCancelBtn, null, "Cancelar");
        } else {
            nextEyebrowView.setText("EPISÓDIO CONCLUÍDO");
            DalTheme.updatePillButton(nextNowBtn, DalIcons.Kind.PLAY, "Próximo episódio");
            DalTheme.updatePillButton(nextCancelBtn, null, "Fechar");
        }
        boolean firstShow = nextEpisodeCard.getVisibility() != VISIBLE;
        nextEpisodeCard.setVisibility(VISIBLE);
        // Bloqueia o foco do HUD para o D-pad ficar nos botões do cartão.
        if (hudOverlay != null) {
            hudOverlay.setDescendantFocusability(android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        }
        // On TV focus moves to the play-now button only on the first show, so later ticks do not
        // steal focus back from Cancel.
        if (firstShow && DalTheme.isTv(getContext()) && nextNowBtn != null) {
            nextNowBtn.post(new Runnable() {
                @Override public void run() {
                    if (nextEpisodeCard.getVisibility() == VISIBLE) nextNowBtn.requestFocus();
                }
            });
        }
    }

    public void hideAutoNextCountdown() {
        if (nextEpisodeCard == null) return;
        nextEpisodeCard.setVisibility(GONE);
        // The bars get focus back only if no video panel, drawer or error is still open.
        if (hudOverlay != null && !videoControlVisible && !drawerVisible
                && errorOverlay.getVisibility() != VISIBLE) {
            hudOverlay.setDescendantFocusability(android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS);
        }
    }

    public boolean isAutoNextVisible() {
        return nextEpisodeCard != null && nextEpisodeCard.getVisibility() == VISIBLE;
    }

    public boolean isErrorVisible() { return errorOverlay != null && errorOverlay.getVisibility() == VISIBLE; }

    /**
     * Mostra a legenda externa da posição atual: tenta o cue atual e o seguinte,
     * depois faz busca binária. Aplica o estilo do usuário e oculta o TextView sem legenda.
     */
    private void renderExternalSubtitleAt(long posMs) {
        // Without cues the cue view is hidden and no search is done.
        if (externalCues == null || externalCues.isEmpty()) {
            externalCueView.setVisibility(GONE);
            return;
        }
        // A positive user offset shows later cues earlier. Example: offsetSec 0.5 adds 500 ms to
        // the lookup time.
        long shiftedMs = posMs + Math.round(subtitleStyle.offsetSec * 1000.0);
        int n = externalCues.size();
        String text = null;
        // Fast path for normal forward playback: try the cached cue, then the one after it, before
        // searching.
        if (lastCueIdx >= 0 && lastCueIdx < n) {
            DalModels.CueItem c = externalCues.get(lastCueIdx);
            // Both ends are inclusive, so when one cue ends at the same millisecond the next
            // starts, the earlier cue wins at that instant.
            if (shiftedMs >= c.startMs && shiftedMs <= c.endMs) {
                text = c.text;
            } else if (lastCueIdx + 1 < n) {
                DalModels.CueItem next = externalCues.get(lastCueIdx + 1);
                if (shiftedMs >= next.startMs && shiftedMs <= next.endMs) {
                    lastCueIdx++;
                    text = next.text;
                }
            }
        }
        if (text == null) {
            int lo = 0;
            int hi = n - 1;
            // Binary search for the cue containing the shifted time. A time in a gap between cues
            // finds nothing and leaves the cached index unchanged.
            while (lo <= hi) {
                int mid = (lo + hi) >>> 1;
                DalModels.CueItem c = externalCues.get(mid);
                if (shiftedMs < c.startMs) {
                    hi = mid - 1;
                } else if (shiftedMs > c.endMs) {
                    lo = mid + 1;
                } else {
                    text = c.text;
                    lastCueIdx = mid;
                    break;
                }
            }
        }
        // No match or empty text hides the view, so gaps between cues show nothing.
        if (text == null || text.isEmpty()) {
            externalCueView.setVisibility(GONE);
            return;
        }
        externalCueView.setText(text);
        // The style is applied on each render, so a style change takes effect on the next position
        // update or right away through updateSubtitleStyle.
        externalCueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, subtitleStyle.sizeSp);
        externalCueView.setTextColor(subtitleStyle.foreground);
        externalCueView.setBackgroundColor(subtitleStyle.background);
        int pad = DalTheme.dp(getContext(), 12);
        int vpad = DalTheme.dp(getContext(), 4);
        externalCueView.setPadding(pad, vpad, pad, vpad);
        externalCueView.setVisibility(VISIBLE);
    }

    public void setInPipMode(boolean active) {
        // Entering PiP hides every overlay, clears typed digits and badges, and stops auto-hide,
        // leaving only video and subtitles.
        inPipMode = active;
        if (brightnessDimmer != null) {
            // Em PiP o dimmer fica oculto.
            brightnessDimmer.setVisibility(playerBrightness < 100 && !active ? VISIBLE : GONE);
        }
        if (active) {
            hudOverlay.setVisibility(GONE);
            channelDrawer.setVisibility(GONE);
            drawerVisible = false;
            if (videoControlOverlay != null) videoControlOverlay.setVisibility(GONE);
            videoControlVisible = false;
            loadingOverlay.setVisibility(GONE);
            // The error panel is hidden here, but an error already on screen is not stored in
            // pendingPipErrorMessage, so leaving PiP shows the HUD rather than that error.
            errorOverlay.setVisibility(GONE);
            hideAutoNextCountdown();
            clearNumericZap();
            handler.removeCallbacks(seekFeedbackHideTask);
            if (seekFeedbackBadge != null) seekFeedbackBadge.setVisibility(GONE);
            handler.removeCallbacks(autoHideTask);
        } else if (pendingPipErrorMessage != null) {
            String msg = pendingPipErrorMessage;
            pendingPipErrorMessage = null;
            // A stored error is shown on exit instead of the HUD.
            showPlayerError(msg);
        } else {
            setHudVisible(true);
        }
    }

    public boolean handleBackKey() {
        // Back closes one layer at a time in this order: typed digits, auto-next card, video
        // panel, drawer, then the HUD during playback. Returning false lets the host handle back,
        // for example to leave the player.
        if (numericZapBuffer.length() > 0) {
            clearNumericZap();
            return true;
        }
        if (nextEpisodeCard != null && nextEpisodeCard.getVisibility() == VISIBLE) {
            listener.onAutoNextCancel();
            return true;
        }
        if (videoControlVisible) {
            toggleVideoControl(false);
            return true;
        }
        if (drawerVisible) {
            toggleChannelDrawer(false);
            return true;
        }
        // While paused, or with an error showing, back is not consumed even if the bars are
        // visible.
        if (hudVisible && errorOverlay.getVisibility() != VISIBLE
                && currentPlayerState != null && currentPlayerState.playing) {
            setHudVisible(false);
            return true;
        }
        return false;
    }

    private void wireHudFocusGraph() {
        // Top-bar and seek-bar links are set explicitly. In the button flow, LEFT and RIGHT are
        // left to the framework's focus search except at the two ends.
        if (backBtn == null || controlsFlow == null || playPauseBtn == null) return;
        boolean seekShown = seekRow != null && seekRow.getVisibility() == VISIBLE;
        // DOWN from the top bar goes to the seek bar when it is shown, otherwise straight to
        // play/pause.
        int afterSeekId = seekShown ? seekBar.getId() : playPauseBtn.getId();
        boolean castShown = castBanner != null && castBanner.getVisibility() == VISIBLE
                && castPlayHereBtn != null;
        // When the cast banner is showing, its first button sits between the top row and the seek
        // bar.
        int afterTopId = castShown ? castPlayHereBtn.getId() : afterSeekId;
        boolean previewShown = backPreviewBtn != null && backPreviewBtn.getVisibility() == VISIBLE;

        backBtn.setNextFocusUpId(backBtn.getId());
        backBtn.setNextFocusLeftId(backBtn.getId());
        // RIGHT from back skips the preview button when it is hidden.
        backBtn.setNextFocusRightId((previewShown ? backPreviewBtn : castBtn).getId());
        backBtn.setNextFocusDownId(afterTopId);
        if (backPreviewBtn != null) {
            backPreviewBtn.setNextFocusUpId(backPreviewBtn.getId());
            backPreviewBtn.setNextFocusLeftId(backBtn.getId());
            backPreviewBtn.setNextFocusRightId(castBtn.getId());
            backPreviewBtn.setNextFocusDownId(afterTopId);
        }
        castBtn.setNextFocusUpId(castBtn.getId());
        castBtn.setNextFocusLeftId((previewShown ? backPreviewBtn : backBtn).getId());
        castBtn.setNextFocusRightId(castBtn.getId());
        castBtn.setNextFocusDownId(castShown ? castPlayHereBtn.getId() : afterSeekId);

        if (castPlayHereBtn != null && castDiscBtn != null) {
            castPlayHereBtn.setNextFocusUpId(castBtn.getId());
            castPlayHereBtn.setNextFocusLeftId(castPlayHereBtn.getId());
            castPlayHereBtn.setNextFocusRightId(castDiscBtn.getId());
            castPlayHereBtn.setNextFocusDownId(afterSeekId);
            castDiscBtn.setNextFocusUpId(castBtn.getId());
            castDiscBtn.setNextFocusLeftId(castPlayHereBtn.getId());
            castDiscBtn.setNextFocusRightId(castDiscBtn.getId());
            castDiscBtn.setNextFocusDownId(afterSeekId);
        }
        // UP from the seek bar goes back to the banner, or to the back button when no banner is
        // shown.
        seekBar.setNextFocusUpId((castShown ? castPlayHereBtn : backBtn).getId());
        seekBar.setNextFocusDownId(playPauseBtn.getId());

        int minTop = Integer.MAX_VALUE;
        int maxTop = Integer.MIN_VALUE;
        View firstChild = null;
        View lastChild = null;
        for (int i = 0; i < controlsFlow.getChildCount(); i++) {
            View c = controlsFlow.getChildAt(i);
            if (c.getVisibility() != VISIBLE) continue;
            // Rows are recognised by each button's top position, so this needs a laid-out flow.
            // Before the first layout all tops are 0, and every button counts as both first and
            // last row.
            minTop = Math.min(minTop, c.getTop());
            maxTop = Math.max(maxTop, c.getTop());
            if (firstChild == null) firstChild = c;
            lastChild = c;
        }
        // A 6 dp tolerance absorbs small vertical offsets caused by centring buttons of different
        // heights within one row.
        int rowTolPx = DalTheme.dp(getContext(), 6);
        int upEntry = seekShown ? seekBar.getId() : (castShown ? castPlayHereBtn : backBtn).getId();
        for (int i = 0; i < controlsFlow.getChildCount(); i++) {
            View c = controlsFlow.getChildAt(i);
            if (c.getVisibility() != VISIBLE) continue;
            // NO_ID means the framework searches for the nearest view in that direction.
            c.setNextFocusLeftId(View.NO_ID);
            c.setNextFocusRightId(View.NO_ID);
            if (minTop != Integer.MAX_VALUE && c.getTop() > minTop + rowTolPx) {
                c.setNextFocusUpId(View.NO_ID);
            } else {
                // Only the first row gets the explicit UP target: the seek bar, then the cast
                // banner, then back.
                c.setNextFocusUpId(upEntry);
            }
            // Última linha: BAIXO fica no próprio botão.
            if (maxTop != Integer.MIN_VALUE && c.getTop() < maxTop - rowTolPx) {
                c.setNextFocusDownId(View.NO_ID);
            } else {
                // The last row points DOWN at itself, so DOWN does nothing at the bottom.
                c.setNextFocusDownId(c.getId());
            }
        }
        // The ends point at themselves, so LEFT from the first button and RIGHT from the last do
        // nothing.
        if (firstChild != null) firstChild.setNextFocusLeftId(firstChild.getId());
        if (lastChild != null) lastChild.setNextFocusRightId(lastChild.getId());
    }

    /** Mostra/oculta o HUD com fade; nunca fica visível em PiP. */
    public void setHudVisible(boolean visible) {
        // Never shown in PiP. Showing also restarts auto-hide, and hiding stops it.
        visible = visible && !inPipMode;
        hudVisible = visible;
        hudOverlay.animate().cancel();
        if (visible) {
            if (hudOverlay.getVisibility() != VISIBLE) {
                // Alpha is reset to 0 only when the overlay was GONE. A show that interrupts a
                // fade-out fades up from the current alpha.
                hudOverlay.setAlpha(0f);
                hudOverlay.setVisibility(VISIBLE);
            }
            hudOverlay.animate().alpha(1f).setDuration(120).withEndAction(null).start();
            resetAutoHide();
        } else {
            handler.removeCallbacks(autoHideTask);
            if (hudOverlay.getVisibility() == VISIBLE) {
                hudOverlay.animate().alpha(0f).setDuration(120).withEndAction(new Runnable() {
                    @Override public void run() {
                        // The end action checks hudVisible, so a show that interrupts the fade-out
                        // is not undone when the old animation finishes.
                        if (!hudVisible) hudOverlay.setVisibility(GONE);
                    }
                }).start();
            } else {
                hudOverlay.setVisibility(GONE);
            }
        }
    }

    /** Abre/fecha a gaveta de canais e move o foco para o canal ativo. */
    private void toggleChannelDrawer(boolean show) {
        // Opening stops auto-hide, blocks focus in the bars and moves focus into the list. Closing
        // unblocks, restarts auto-hide and returns focus.
        boolean prevVisible = drawerVisible;
        drawerVisible = show;
        channelDrawer.setVisibility(show ? VISIBLE : GONE);
        if (show) {
            handler.removeCallbacks(autoHideTask);
            if (hudOverlay != null) {
                hudOverlay.setDescendantFocusability(android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            }
            String currentId = currentSpec != null && currentSpec.item != null ? currentSpec.item.id : "";
            // The first channel is the fallback when the current item is not in the list.
            int activeIdx = drawerChannels.isEmpty() ? -1 : 0;
            for (int i = 0; i < drawerChannels.size(); i++) {
                if (drawerChannels.get(i).id.equals(currentId)) { activeIdx = i; break; }
            }
            if (activeIdx >= 0) {
                // Posiciona o canal ativo a 72dp do topo da lista.
                androidx.recyclerview.widget.RecyclerView.LayoutManager lm = drawerRv.getLayoutManager();
                // Places the active channel 72 dp below the top of the list, so a few channels
                // above it are visible.
                if (lm instanceof androidx.recyclerview.widget.LinearLayoutManager) {
                    int offsetPx = DalTheme.dp(getContext(), 72);
                    ((androidx.recyclerview.widget.LinearLayoutManager) lm)
                            .scrollToPositionWithOffset(activeIdx, offsetPx);
                } else {
                    drawerRv.scrollToPosition(Math.max(0, activeIdx - 2));
                }
                // Foco no canal ativo. O primeiro post aguarda o scroll; o segundo cobre
                // o caso de o item ainda não ter sido criado.
                final int targetIdx = activeIdx;
                // The first attempt runs after the scroll's layout. If the row does not exist yet
                // or refuses focus, a second attempt 40 ms later falls back to the list itself.
                drawerRv.post(new Runnable() { @Override public void run() {
                    if (!drawerVisible) return;
                    androidx.recyclerview.widget.RecyclerView.ViewHolder vh =
                            drawerRv.findViewHolderForAdapterPosition(targetIdx);
                    if (vh != null && vh.itemView != null && vh.itemView.requestFocus()) return;
                    drawerRv.postDelayed(new Runnable() { @Override public void run() {
                        if (!drawerVisible) return;
                        androidx.recyclerview.widget.RecyclerView.ViewHolder inner =
                                drawerRv.findViewHolderForAdapterPosition(targetIdx);
                        if (inner != null && inner.itemView != null) inner.itemView.requestFocus();
                        else drawerRv.requestFocus();
                    }}, 40);
                }});
            } else if (drawerCloseBtn != null) {
                // With an empty list, focus goes to the close button so the D-pad still has a
                // target.
                drawerCloseBtn.requestFocus();
            }
        } else {
            if (hudOverlay != null && !videoControlVisible && errorOverlay.getVisibility() != VISIBLE
                    && (nextEpisodeCard == null || nextEpisodeCard.getVisibility() != VISIBLE)) {
                hudOverlay.setDescendantFocusability(android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS);
            }
            resetAutoHide();
            // Focus is moved only when the drawer was actually open, so closing an already closed
            // drawer (bindSpec, back) leaves focus alone.
            if (prevVisible) {
                if (hudVisible) {
                    if (channelsBtn != null && channelsBtn.getVisibility() == VISIBLE) channelsBtn.requestFocus();
                    else if (playPauseBtn != null) playPauseBtn.requestFocus();
                } else {
                    // With the bars hidden the root takes focus, so remote keys keep reaching
                    // dispatchKeyEvent.
                    PlayerHudView.this.requestFocus();
                }
            }
        }
    }

    /** Teclas de mídia tratadas no ACTION_DOWN; o ACTION_UP delas também é consumido. */
    private static boolean isHandledMediaKey(int keyCode) {
        // The UP events of these keys are consumed unconditionally in dispatchKeyEvent, even when
        // their DOWN went elsewhere.
        return keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
                || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE
                || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
                || keyCode == KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD
                || keyCode == KeyEvent.KEYCODE_MEDIA_STEP_FORWARD
                || keyCode == KeyEvent.KEYCODE_FORWARD
                || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND
                || keyCode == KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD
                || keyCode == KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD
                || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT
                || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS;
    }

    /**
     * Atalhos do controle remoto (TV/STB). Teclas consumidas no ACTION_DOWN ficam marcadas
     * em {@code swallowedUpKeyCode} para que o ACTION_UP correspondente também seja consumido.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Handled in order: matching UP events; play/pause keys, even under blocking panels; video
        // panel and drawer capture; blocked navigation; media seek and skip; channel keys;
        // shortcut keys; numeric entry; D-pad with the HUD hidden; everything else with an
        // auto-hide reset.
        int kc = event.getKeyCode();
        int action = event.getAction();
        if (action == KeyEvent.ACTION_UP) {
            // The UP of a consumed DOWN is swallowed so focused views do not see a lone UP.
            if (kc == swallowedUpKeyCode) {
                swallowedUpKeyCode = 0;
                return true;
            }
            if (isHandledMediaKey(kc)) return true;
            return super.dispatchKeyEvent(event);
        }
        if (action != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event);

        // Erro ou cartão de próximo episódio visível: só os botões deles recebem o D-pad.
        boolean navBlocked = errorOverlay.getVisibility() == VISIBLE
                || (nextEpisodeCard != null && nextEpisodeCard.getVisibility() == VISIBLE);
        // These three keys are always consumed, even with the error or auto-next card up, where
        // they do nothing.
        switch (kc) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // Only the first DOWN toggles, so holding the key does not flip playback
                // repeatedly.
                if (!navBlocked && event.getRepeatCount() == 0) {
                    listener.onTogglePlayPause();
                    setHudVisible(true);
                }
                swallowedUpKeyCode = kc;
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (!navBlocked && event.getRepeatCount() == 0) {
                    // PLAY toggles only when not playing, with null counting as not playing. PAUSE
                    // toggles when playing or when the state is unknown.
                    if (currentPlayerState == null || !currentPlayerState.playing) {
                        listener.onTogglePlayPause();
                    }
                    setHudVisible(true);
                }
                swallowedUpKeyCode = kc;
                return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (!navBlocked && event.getRepeatCount() == 0) {
                    if (currentPlayerState == null || currentPlayerState.playing) {
                        listener.onTogglePlayPause();
                    }
                    setHudVisible(true);
                }
                swallowedUpKeyCode = kc;
                return true;
            default:
                break;
        }

        // Controles de vídeo / gaveta capturam o D-pad antes do resto do HUD.
        if (videoControlVisible) {
            // While the video panel is open only back and escape are handled here. Other keys
            // reach the panel's buttons, and auto-hide is not restarted.
            if (kc == KeyEvent.KEYCODE_BACK || kc == KeyEvent.KEYCODE_ESCAPE) {
                toggleVideoControl(false);
                swallowedUpKeyCode = kc;
                return true;
            }
            return super.dispatchKeyEvent(event);
        }
        if (drawerVisible) {
            // LEFT closes the drawer because it sits on the right edge. Other keys navigate the
            // list.
            if (kc == KeyEvent.KEYCODE_DPAD_LEFT || kc == KeyEvent.KEYCODE_BACK
                    || kc == KeyEvent.KEYCODE_ESCAPE) {
                toggleChannelDrawer(false);
                swallowedUpKeyCode = kc;
                return true;
            }
            return super.dispatchKeyEvent(event);
        }

        // With the error panel or auto-next card up, the remaining keys go to their focused
        // buttons.
        if (navBlocked) {
            return super.dispatchKeyEvent(event);
        }

        // Repeats are not filtered, so holding fast-forward keeps adding 10 s per repeat to the
        // coalesced seek. On live content the key is still consumed and the HUD shown.
        if (kc == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
                || kc == KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD
                || kc == KeyEvent.KEYCODE_MEDIA_STEP_FORWARD
                || kc == KeyEvent.KEYCODE_FORWARD) {
            queueCoalescedSeek(10000L);
            setHudVisible(true);
            swallowedUpKeyCode = kc;
            return true;
        }
        if (kc == KeyEvent.KEYCODE_MEDIA_REWIND
                || kc == KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD
                || kc == KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD) {
            queueCoalescedSeek(-10000L);
            setHudVisible(true);
            swallowedUpKeyCode = kc;
            return true;
        }

        // NEXT and PREVIOUS act on channels for live content and on episodes for on-demand
        // content. When no episode exists in that direction, the key is still consumed with no
        // effect.
        if (kc == KeyEvent.KEYCODE_MEDIA_NEXT) {
            if (event.getRepeatCount() == 0) {
                if (currentSpec != null && currentSpec.live) {
                    listener.onNextChannel();
                } else if (hasNextEpisode) {
                    listener.onNextEpisode();
                }
            }
            swallowedUpKeyCode = kc;
            return true;
        }
        if (kc == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
            if (event.getRepeatCount() == 0) {
                if (currentSpec != null && currentSpec.live) {
                    listener.onPrevChannel();
                } else if (hasPrevEpisode) {
                    listener.onPrevEpisode();
                }
            }
            swallowedUpKeyCode = kc;
            return true;
        }

        // CHANNEL_UP on live queues +1 and allows repeats. On demand it moves to the next episode
        // once per press. If neither applies, the key falls through to the checks below.
        if (kc == KeyEvent.KEYCODE_CHANNEL_UP) {
            if (currentSpec != null && currentSpec.live) {
                queueChannelZap(1);
                swallowedUpKeyCode = kc;
                return true;
            }
            if (hasNextEpisode && event.getRepeatCount() == 0) {
                listener.onNextEpisode();
                swallowedUpKeyCode = kc;
                return true;
            }
        }
        if (kc == KeyEvent.KEYCODE_CHANNEL_DOWN) {
            if (currentSpec != null && currentSpec.live) {
                queueChannelZap(-1);
                swallowedUpKeyCode = kc;
                return true;
            }
            if (hasPrevEpisode && event.getRepeatCount() == 0) {
                listener.onPrevEpisode();
                swallowedUpKeyCode = kc;
                return true;
            }
        }

        // The L key works as a last-channel shortcut as well.
        if ((kc == KeyEvent.KEYCODE_LAST_CHANNEL || kc == KeyEvent.KEYCODE_L)
                && event.getRepeatCount() == 0 && currentSpec != null && currentSpec.live) {
            listener.onLastChannelRecall();
            swallowedUpKeyCode = kc;
            return true;
        }

        if (kc == KeyEvent.KEYCODE_GUIDE || kc == KeyEvent.KEYCODE_TV_CONTENTS_MENU) {
            if (event.getRepeatCount() == 0 && currentSpec != null && currentSpec.live) {
                setHudVisible(true);
                listener.onOpenGuide();
            }
            swallowedUpKeyCode = kc;
            return true;
        }
        // Live content has no subtitles button, so CAPTIONS opens the audio/speed settings there.
        if (kc == KeyEvent.KEYCODE_CAPTIONS) {
            if (event.getRepeatCount() == 0 && currentSpec != null) {
                setHudVisible(true);
                if (currentSpec.live) {
                    listener.onOpenPlayerAudioSpeedSettings();
                } else {
                    listener.onOpenSubtitles();
                }
            }
            swallowedUpKeyCode = kc;
            return true;
        }
        if (kc == KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK) {
            if (event.getRepeatCount() == 0) {
                setHudVisible(true);
                listener.onOpenPlayerAudioSpeedSettings();
            }
            swallowedUpKeyCode = kc;
            return true;
        }
        // INFO hides the bars when they are up. MENU, SETTINGS, and INFO with the bars hidden show
        // the bars and focus the audio/speed button.
        if (kc == KeyEvent.KEYCODE_MENU
                || kc == KeyEvent.KEYCODE_SETTINGS
                || kc == KeyEvent.KEYCODE_INFO) {
            if (event.getRepeatCount() == 0) {
                if (kc == KeyEvent.KEYCODE_INFO && hudVisible) {
                    setHudVisible(false);
                } else {
                    setHudVisible(true);
                    if (tracksBtn != null && tracksBtn.getVisibility() == VISIBLE) {
                        tracksBtn.requestFocus();
                    }
                }
            }
            swallowedUpKeyCode = kc;
            return true;
        }

        // Zap numérico direto no ao vivo (até 4 dígitos).
        if (currentSpec != null && currentSpec.live && ((kc >= KeyEvent.KEYCODE_0 && kc <= KeyEvent.KEYCODE_9)
                || (kc >= KeyEvent.KEYCODE_NUMPAD_0 && kc <= KeyEvent.KEYCODE_NUMPAD_9))) {
            // Numpad key codes are higher than the top-row digit codes, so >= NUMPAD_0 identifies
            // a numpad digit. Example: 1, 2, 3 show "Canal 123_", and 1.4 s after the last digit
            // onZapToChannelNumber(123) is sent. A fifth digit is dropped but still restarts the
            // timer.
            int digit = kc >= KeyEvent.KEYCODE_NUMPAD_0 ? kc - KeyEvent.KEYCODE_NUMPAD_0 : kc - KeyEvent.KEYCODE_0;
            if (numericZapBuffer.length() < 4) numericZapBuffer.append(digit);
            handler.removeCallbacks(numericZapHideTask);
            if (zapOsdView != null && !inPipMode) {
                zapOsdView.setText("Canal " + numericZapBuffer.toString() + "_");
                zapOsdView.setVisibility(VISIBLE);
            }
            handler.removeCallbacks(numericZapCommitTask);
            handler.postDelayed(numericZapCommitTask, 1400);
            swallowedUpKeyCode = kc;
            return true;
        }
        // These edits apply only while digits are pending: Enter commits early, DEL removes the
        // last digit (clearing everything when it was the only one), and back cancels.
        if (numericZapBuffer.length() > 0) {
            if (kc == KeyEvent.KEYCODE_DPAD_CENTER || kc == KeyEvent.KEYCODE_ENTER) {
                commitNumericZap();
                swallowedUpKeyCode = kc;
                return true;
            }
            if (kc == KeyEvent.KEYCODE_DEL) {
                numericZapBuffer.setLength(numericZapBuffer.length() - 1);
                if (numericZapBuffer.length() == 0) {
                    clearNumericZap();
                } else if (zapOsdView != null && !inPipMode) {
                    zapOsdView.setText("Canal " + numericZapBuffer.toString() + "_");
                    handler.removeCallbacks(numericZapCommitTask);
                    handler.postDelayed(numericZapCommitTask, 1400);
                }
                swallowedUpKeyCode = kc;
                return true;
            }
            if (kc == KeyEvent.KEYCODE_BACK || kc == KeyEvent.KEYCODE_ESCAPE) {
                clearNumericZap();
                swallowedUpKeyCode = kc;
                return true;
            }
        }

        // Com o HUD oculto, o D-pad faz zap (ao vivo) ou seek (VOD) e reabre o HUD.
        if (!hudVisible && !drawerVisible && !videoControlVisible && !isAutoNextVisible()
                && errorOverlay.getVisibility() != VISIBLE) {
            // With the HUD hidden on live, UP zaps to the previous channel and DOWN to the next,
            // the opposite of CHANNEL_UP. LEFT opens the drawer, and RIGHT or centre bring back
            // the bars.
            if (currentSpec != null && currentSpec.live) {
                if (kc == KeyEvent.KEYCODE_DPAD_UP) {
                    queueChannelZap(-1);
                    swallowedUpKeyCode = kc;
                    return true;
                }
                if (kc == KeyEvent.KEYCODE_DPAD_DOWN) {
                    queueChannelZap(1);
                    swallowedUpKeyCode = kc;
                    return true;
                }
                if (kc == KeyEvent.KEYCODE_DPAD_LEFT) {
                    if (!drawerChannels.isEmpty()) {
                        toggleChannelDrawer(true);
                    } else {
                        setHudVisible(true);
                        playPauseBtn.requestFocus();
                    }
                    swallowedUpKeyCode = kc;
                    return true;
                }
                if (kc == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    setHudVisible(true);
                    if (nextChBtn.getVisibility() == VISIBLE) {
                        nextChBtn.requestFocus();
                    } else {
                        playPauseBtn.requestFocus();
                    }
                    swallowedUpKeyCode = kc;
                    return true;
                }
                if (kc == KeyEvent.KEYCODE_DPAD_CENTER || kc == KeyEvent.KEYCODE_ENTER) {
                    setHudVisible(true);
                    playPauseBtn.requestFocus();
                    swallowedUpKeyCode = kc;
                    return true;
                }
            } else {
                // With the HUD hidden on demand, LEFT and RIGHT seek 10 s through the coalescing
                // path and show the bars with focus on play/pause.
                if (kc == KeyEvent.KEYCODE_DPAD_LEFT) {
                    setHudVisible(true);
                    queueCoalescedSeek(-10000L);
                    playPauseBtn.requestFocus();
                    swallowedUpKeyCode = kc;
                    return true;
                }
                if (kc == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    setHudVisible(true);
                    queueCoalescedSeek(10000L);
                    playPauseBtn.requestFocus();
                    swallowedUpKeyCode = kc;
                    return true;
                }
                if (kc == KeyEvent.KEYCODE_DPAD_CENTER || kc == KeyEvent.KEYCODE_ENTER
                        || kc == KeyEvent.KEYCODE_DPAD_UP || kc == KeyEvent.KEYCODE_DPAD_DOWN) {
                    setHudVisible(true);
                    playPauseBtn.requestFocus();
                    swallowedUpKeyCode = kc;
                    return true;
                }
            }
        }

        // Any other DOWN key, including ordinary navigation within visible bars, restarts the 5 s
        // auto-hide.
        resetAutoHide();
        return super.dispatchKeyEvent(event);
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clears every pending Runnable, so queued seeks, zaps and typed numbers are dropped
        // rather than sent after the view leaves the window.
        handler.removeCallbacksAndMessages(null);
    }

}

/*
 * Builds an Android home screen as one FrameLayout: backdrop images and a gradient scrim sit
 * underneath a content column. The column holds a header with turbo chips, a rotating highlight
 * card, a favorite-team card, a continue-watching row, four catalog cards and a row of quick
 * actions. The host pushes state in through the public setters, and each setter stores its
 * arguments before touching widgets, so rebuildForConfiguration can throw the widget tree away via
 * buildLayout and replay that state into fresh views. Apart from stepping slides, taps are only
 * forwarded to the Listener. Whenever a focusable element appears or disappears,
 * wireDpadFocusGraph recomputes explicit D-pad focus links. A main-thread Handler drives slide
 * rotation and a debounced backdrop load, and setScreenVisible starts and stops that work.
 */
package shop.narutoonline.red.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import shop.narutoonline.red.android.data.DalAdultRules;
import shop.narutoonline.red.android.data.DalImageLoader;
import shop.narutoonline.red.android.data.DalModels;

/**
 * Tela inicial: destaques, atalhos (TV, filmes, séries, favoritos),
 * continuar assistindo e conta.
 */
public final class HomeView extends FrameLayout {

    /**
     * Callbacks for every user action on the home screen. Apart from the prev/next chevrons, which
     * change the slide locally, the view performs no action itself. Every click handler checks the
     * listener for null first, so passing null simply makes the buttons inert.
     */
    public interface Listener {
        void onSearchHero(DalModels.HeroSlide slide);
        void onDescribeHero(DalModels.HeroSlide slide);
        void onOpenCatalog(String kind);
        void onOpenFavoriteTeam();
        void onOpenSettings();
        void onOpenAccount();
        void onOpenHistory();
        void onOpenSports();
        void onRefreshCatalog();
        void onLockParental();
        void onOpenContinueItem(DalModels.MediaItem item);
        void onTurboV1();
        void onTurboV2();
        void onTurboOff();
        void onTurboInfo();
    }

    /**
     * Delay in milliseconds between automatic hero slide advances; used both by rotateTask
     * re-posting itself and by scheduleRotation.
     */
    private static final long ROTATE_MS = 8_000L;

    /**
     * May be null; every image call in this class is guarded, so without a loader the screen shows
     * only placeholder icons, solid colors and the built-in brand text.
     */
    private final DalImageLoader images;
    private final boolean showTurboBar;
    private final Listener listener;
    /**
     * Bound to the main looper so rotation, debounce runnables and the image callbacks' follow-up
     * work all run on the UI thread that owns these views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Bottom background layer, filled once in the constructor with the loader's asset key visual;
     * it stays visible when both dynamic backdrop layers are faded out.
     */
    private final ImageView bgFallback;
    /**
     * bgHeroA and bgHeroB are a pair used for crossfading backdrops: one fades in with the new
     * bitmap while the other fades out; heroSlotB decides which one receives the next image.
     */
    private final ImageView bgHeroA;
    private final ImageView bgHeroB;
    /**
     * Content column rebuilt by buildLayout; in portrait it is wrapped in a ScrollView, in
     * landscape it is a direct child of this view. Null only before the first build.
     */
    private LinearLayout rootCol;
    /**
     * curHPad and curVPad are the base paddings chosen in buildLayout; the insets listener adds
     * system insets on top of them, so they must be set before requestApplyInsets runs.
     */
    private int curHPad;
    private int curVPad;
    /**
     * Orientation captured at the last buildLayout; wireDpadFocusGraph reads it instead of
     * querying the configuration, so the focus graph always matches the layout actually built.
     */
    private boolean curLandscape;

    /**
     * Remembered when the screen is hidden so TV focus can return to it on show; it may belong to
     * an older widget tree, hence the attached check in setScreenVisible.
     */
    private View lastFocusedHomeView;
    /**
     * The last* fields and tmdbFeatureEnabled, tmdbBackdropEnabled, lastContinueItems and
     * lastTurboState are the snapshot that rebuildForConfiguration replays into a freshly built
     * layout.
     */
    private DalModels.SessionInfo lastSession;
    private boolean lastUnlocked;
    private DalModels.FavoriteTeamConfig lastFavTeam;
    private DalModels.FavoriteTeamSchedule lastFavSchedule;
    private boolean lastFavLoading;
    private boolean lastRefreshBusy;
    private int lastTurboMode;
    private FrameLayout heroContainer;
    private ImageView heroPoster;
    private ImageView heroCardBg;
    private TextView heroKindBadge;
    private TextView heroRating;
    private TextView heroYearGenres;
    private TextView heroTitle;
    private TextView heroPlot;
    private LinearLayout continueSection;
    private LinearLayout continueRow;
    /**
     * Never null: setHeroSlides replaces a null list with the empty list, so size and isEmpty
     * checks elsewhere need no null test.
     */
    private List<DalModels.HeroSlide> slides = Collections.emptyList();
    private int slideIndex;
    /**
     * True only between setScreenVisible(true) and setScreenVisible(false); rotateTask and
     * scheduleRotation refuse to run while it is false.
     */
    private boolean activeScreen;

    private LinearLayout searchHeroBtn;
    private LinearLayout descHeroBtn;
    private LinearLayout prevHeroBtn;
    private LinearLayout nextHeroBtn;
    private LinearLayout settingsBtn;
    private LinearLayout historyBtn;
    private LinearLayout accountBtn;
    private LinearLayout refreshBtn;
    private LinearLayout lockHomeBtn;
    private LinearLayout sportsPill;
    private LinearLayout turboBar;
    private LinearLayout turboV1Btn;
    private LinearLayout turboV2Btn;
    private LinearLayout turboOffBtn;
    private LinearLayout turboInfoBtn;
    private LinearLayout cardLive;
    private LinearLayout cardMovie;
    private LinearLayout cardSeries;
    private LinearLayout cardFav;

    private android.widget.ImageView favTeamLogoIv;
    private TextView favTeamTitleTv;
    private TextView favTeamSubTv;
    private TextView favTeamAlertBadge;
    private LinearLayout favTeamCard;
    private TextView greetingCaption;

    /**
     * Generation counter for backdrop loads. Each new request or clear increments it, and a
     * callback whose captured value differs is dropped, so a slow old image can never replace a
     * newer one.
     */
    private int bgRequestSeq;
    /**
     * URL of the backdrop currently shown in the dynamic layers, or empty after a clear;
     * renderCurrentSlide compares against it to skip reloading the same image.
     */
    private String lastAppliedBackdrop = "";
    /**
     * When false the next loaded backdrop goes into bgHeroA, when true into bgHeroB; it flips
     * after every successful load.
     */
    private boolean heroSlotB;
    private boolean tmdbFeatureEnabled = true;
    /**
     * Effective only when tmdbFeatureEnabled is also true: both setters store the AND of the two
     * flags.
     */
    private boolean tmdbBackdropEnabled = true;
    private List<DalModels.MediaItem> lastContinueItems = Collections.emptyList();
    private String lastTurboState = "";
    /**
     * Debounced backdrop loader waiting on the handler; kept so it can be removed when a newer
     * slide renders or the screen is hidden.
     */
    private Runnable pendingBgLoad;

    /**
     * Self-reposting auto-advance. It stops silently once the screen is inactive or there is at
     * most one slide, and scheduleRotation restarts it later.
     */
    private final Runnable rotateTask = new Runnable() {
        @Override
        public void run() {
            if (!activeScreen || slides.size() <= 1) return;
            // Wraps to the first slide after the last, e.g. with 3 slides index 2 becomes (2+1)%3
            // = 0.
            slideIndex = (slideIndex + 1) % slides.size();
            renderCurrentSlide();
            handler.postDelayed(this, ROTATE_MS);
        }
    };

    /**
     * The plot line is hidden on compact phones and on short landscape screens, meaning landscape
     * with a reported height of 1 to 440 dp; a height of 0 (unknown) does not count as short.
     */
    private static boolean shouldHideHeroPlot(Context context) {
        if (DalTheme.isCompactPhone(context)) {
            return true;
        }
        int hDp = context.getResources().getConfiguration().screenHeightDp;
        return DalTheme.isLandscape(context) && hDp > 0 && hDp <= 440;
    }

    /**
     * Stacks the fixed background layers first so that later children, the content column added by
     * buildLayout, draw above them; FrameLayout paints children in insertion order.
     */
    public HomeView(Context context, DalImageLoader images, boolean showTurboBar, Listener listener) {
        super(context);
        this.images = images;
        this.showTurboBar = showTurboBar;
        this.listener = listener;
        // Solid base color shown under everything when no key visual bitmap is available.
        setBackgroundColor(0xFF080C18);

        bgFallback = new ImageView(context);
        bgFallback.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The key visual is optional; if the loader or the bitmap is missing, the fallback view
        // stays empty and the base color shows through.
        Bitmap key = images != null ? images.loadAssetKeyVisual() : null;
        if (key != null) {
            bgFallback.setImageBitmap(key);
        }
        bgFallback.setAlpha(0.95f);
        addView(bgFallback, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Both dynamic backdrop views start fully transparent; loadBackdropCandidate fades one in
        // only after a bitmap arrives.
        bgHeroA = new ImageView(context);
        bgHeroA.setScaleType(ImageView.ScaleType.CENTER_CROP);
        bgHeroA.setAlpha(0f);
        addView(bgHeroA, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        bgHeroB = new ImageView(context);
        bgHeroB.setScaleType(ImageView.ScaleType.CENTER_CROP);
        bgHeroB.setAlpha(0f);
        addView(bgHeroB, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Gradient scrim over all backdrops, getting darker toward the bottom so the text and
        // cards placed over the images stay readable.
        View scrim = new View(context);
        GradientDrawable scrimDrawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x3D080A0F, 0x59080A0F, 0xD6080A0F});
        scrim.setBackground(scrimDrawable);
        addView(scrim, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Must run after the background layers exist, because buildLayout adds rootCol on top and
        // its removal logic assumes these layers stay in place.
        buildLayout();

        // Reapplies rootCol padding whenever window insets change, combining the layout's own base
        // padding with the system bars so content never sits under them.
        setOnApplyWindowInsetsListener(new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                if (rootCol != null) {
                    int statusTop = DalTheme.statusBarTopInset(context);
                    // Uses the larger of the theme's status-bar estimate and the reported top
                    // inset, e.g. curVPad 8 px with estimate 24 and inset 0 gives a top padding of
                    // 32 px.
                    int safeTop = curVPad + Math.max(statusTop, insets.getSystemWindowInsetTop());
                    rootCol.setPadding(
                            curHPad + insets.getSystemWindowInsetLeft(),
                            safeTop,
                            curHPad + insets.getSystemWindowInsetRight(),
                            curVPad + insets.getSystemWindowInsetBottom());
                }
                // Returns the insets unconsumed, so other listeners and children still receive
                // them.
                return insets;
            }
        });
        // Forces an initial insets pass so the padding is correct before the first real insets
        // event.
        requestApplyInsets();
    }

    /** Reconstrói o layout após mudança de configuração, mantendo estado e foco. */
    public void rebuildForConfiguration() {
        // Captures the focused view's id before the old widget tree is discarded; if nothing is
        // focused, no refocus is attempted afterwards.
        View focused = findFocus();
        int focusedId = focused != null ? focused.getId() : View.NO_ID;
        // Replaces the whole content tree, then the calls below push the remembered state into the
        // new widgets. The order matters: bindSession must come before the slide check because it
        // sets heroContainer visibility from the feature flag alone.
        buildLayout();
        bindSession(lastSession, lastUnlocked, tmdbFeatureEnabled, tmdbBackdropEnabled);
        setContinueItems(lastContinueItems);
        updateTurboState(lastTurboState, lastTurboMode);
        setRefreshBusy(lastRefreshBusy);
        setFavoriteTeamState(lastFavTeam, lastFavSchedule, lastFavLoading);
        // Re-derives hero visibility with the same rule as setHeroSlides (feature on and at least
        // one slide), overriding what bindSession set, and redraws the current slide without
        // resetting slideIndex.
        if (!slides.isEmpty()) {
            heroContainer.setVisibility(tmdbFeatureEnabled ? VISIBLE : GONE);
            renderCurrentSlide();
        } else {
            heroContainer.setVisibility(GONE);
        }
        // Rewired last because hero visibility was just changed and the focus targets depend on
        // it.
        wireDpadFocusGraph();
        requestApplyInsets();
        // Refocus is attempted only if a view with the old id exists in the new tree and is
        // visible.
        if (focusedId != View.NO_ID) {
            View refocus = findViewById(focusedId);
            if (refocus != null && refocus.getVisibility() == VISIBLE) {
                refocus.requestFocus();
            }
        }
    }

    /**
     * Builds the full content column for the current configuration and stores references to every
     * interactive widget in fields. Later setters assume these fields are non-null, so it must run
     * before any public setter.
     */
    private void buildLayout() {
        Context context = getContext();
        // Removes the previous column, or the ScrollView wrapping it in portrait, without touching
        // the background layers added in the constructor.
        if (rootCol != null) {
            if (rootCol.getParent() instanceof ViewGroup && rootCol.getParent() != this) {
                removeView((View) rootCol.getParent());
            } else {
                removeView(rootCol);
            }
            rootCol = null;
        }
        rootCol = new LinearLayout(context);
        rootCol.setOrientation(LinearLayout.VERTICAL);

        // Sizing classes drive every dimension below. shortLandscape means landscape at 1 to 440
        // dp high, and wideScreen means at least 860 dp wide.
        boolean landscape = DalTheme.isLandscape(context);
        boolean compactPhone = DalTheme.isCompactPhone(context);
        int hDp = context.getResources().getConfiguration().screenHeightDp;
        int wDp = context.getResources().getConfiguration().screenWidthDp;
        boolean shortLandscape = landscape && hDp > 0 && hDp <= 440;
        boolean wideScreen = wDp >= 860;
        curLandscape = landscape;
        // Base paddings in dp, e.g. short landscape 16/4, normal landscape 24/8, compact portrait
        // 12/6, other portrait 16/10; they are then passed through the theme's TV-safe adjustment.
        int hPad = landscape
                ? (shortLandscape ? 16 : 24)
                : (compactPhone ? 12 : 16);
        int vPad = landscape
                ? (shortLandscape ? 4 : 8)
                : (compactPhone ? 6 : 10);
        curHPad = DalTheme.tvSafeHPad(context, hPad);
        curVPad = DalTheme.tvSafeVPad(context, vPad);
        // Provisional padding that includes the theme's status bar estimate; the insets listener
        // replaces it once real insets arrive.
        rootCol.setPadding(curHPad, curVPad + DalTheme.statusBarTopInset(context), curHPad, curVPad);

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams headerLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                DalTheme.dp(context, shortLandscape ? 32 : (landscape ? 36 : 40)));
        // Header gap is 4 dp in portrait and short landscape, 6 dp in normal landscape.
        headerLp.bottomMargin = DalTheme.dp(context, shortLandscape || !landscape ? 4 : 6);

        LinearLayout brand = new LinearLayout(context);
        brand.setOrientation(LinearLayout.HORIZONTAL);
        brand.setGravity(Gravity.CENTER_VERTICAL);
        // Prefers the bitmap logo; if it is absent, a vector mark plus a two-colour text wordmark
        // is built instead.
        Bitmap brandLogo = images != null ? images.loadAssetLogo() : null;
        if (brandLogo != null) {
            ImageView logoView = new ImageView(context);
            logoView.setImageBitmap(brandLogo);
            logoView.setAdjustViewBounds(true);
            logoView.setScaleType(ImageView.ScaleType.FIT_START);
            LinearLayout.LayoutParams logoLp = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    DalTheme.dp(context, shortLandscape ? 22 : (landscape ? 26 : 24)));
            brand.addView(logoView, logoLp);
        } else {
            ImageView brandMark = new ImageView(context);
            int logoPx = DalTheme.dp(context, shortLandscape ? 20 : (landscape ? 24 : 24));
            brandMark.setImageDrawable(DalIcons.icon(DalIcons.Kind.BRAND_MARK, logoPx, 0xFFFFFFFF));
            LinearLayout.LayoutParams markLp = new LinearLayout.LayoutParams(logoPx, logoPx);
            markLp.rightMargin = DalTheme.dp(context, 6);
            brand.addView(brandMark, markLp);
            TextView tvBrandPrefix = DalTheme.label(context, "DAL ", shortLandscape ? 15f : (landscape ? 16.5f : 16.5f), 0xFFFFFFFF, true);
            brand.addView(tvBrandPrefix);
            TextView tvAccent = DalTheme.label(context, "RED", shortLandscape ? 15f : (landscape ? 16.5f : 16.5f), 0xFFFF3658, true);
            brand.addView(tvAccent);
        }

        // Turbo chip bar: a title badge followed by V1, V2, an Off chip hidden until a turbo mode
        // is active, and an info button. It is built in every layout, but shown only when the
        // constructor flag asks for it.
        turboBar = new LinearLayout(context);
        turboBar.setOrientation(LinearLayout.HORIZONTAL);
        turboBar.setGravity(Gravity.CENTER_VERTICAL);
        turboBar.setBackground(DalTheme.cardBackground(context, 0xD2200D18, 0xDC111728, 0x99F43F5E, 999f));
        turboBar.setPadding(DalTheme.dp(context, 6), DalTheme.dp(context, 2), DalTheme.dp(context, 6), DalTheme.dp(context, 2));
        turboBar.setVisibility(showTurboBar ? View.VISIBLE : View.GONE);
        TextView turboTitle = DalTheme.label(context, "TURBO", 9.5f, 0xFFFFD4DC, true);
        turboTitle.setBackground(DalTheme.badgeBackground(context, 0xFF9F1239, 0x88FDA4AF));
        turboTitle.setPadding(DalTheme.dp(context, 7), DalTheme.dp(context, 2), DalTheme.dp(context, 7), DalTheme.dp(context, 2));
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleLp.rightMargin = DalTheme.dp(context, 5);
        turboBar.addView(turboTitle, titleLp);

        // Chips are 26 dp in normal landscape, otherwise 24 dp.
        int chipH = DalTheme.dp(context, landscape && !shortLandscape ? 26 : 24);
        // Ultra-compact applies only to portrait screens under 420 dp wide and shortens the Off
        // label and the info button.
        boolean ultraCompactChips = !landscape && wDp < 420;
        // Long chip labels appear in portrait unless ultra-compact, and on any screen at least 860
        // dp wide. For example, portrait at 480 dp and landscape at 900 dp use long labels, while
        // portrait at 400 dp and landscape at 800 dp use "V1"/"V2".
        String v1Label = ((!landscape && !ultraCompactChips) || wideScreen) ? "V1 (1.1.1.1)" : "V1";
        String v2Label = ((!landscape && !ultraCompactChips) || wideScreen) ? "V2 (8.8.8.8)" : "V2";
        String offLabel = ultraCompactChips ? "Off" : "Desligar";
        turboV1Btn = buildTurboChip(context, v1Label, false);
        // Every interactive widget gets a generated id because wireDpadFocusGraph links views by
        // id; a view without an id could not be a focus target.
        turboV1Btn.setId(View.generateViewId());
        turboV1Btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onTurboV1();
            }
        });
        LinearLayout.LayoutParams v1Lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, chipH);
        v1Lp.rightMargin = DalTheme.dp(context, 4);
        turboBar.addView(turboV1Btn, v1Lp);
        turboV2Btn = buildTurboChip(context, v2Label, false);
        turboV2Btn.setId(View.generateViewId());
        turboV2Btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onTurboV2();
            }
        });
        LinearLayout.LayoutParams v2Lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, chipH);
        v2Lp.rightMargin = DalTheme.dp(context, 4);
        turboBar.addView(turboV2Btn, v2Lp);
        turboOffBtn = buildTurboChip(context, offLabel, false);
        turboOffBtn.setId(View.generateViewId());
        // Starts hidden; updateTurboState shows it only while the state reads ACTIVE.
        turboOffBtn.setVisibility(View.GONE);
        turboOffBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onTurboOff();
            }
        });
        LinearLayout.LayoutParams offLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, chipH);
        offLp.rightMargin = DalTheme.dp(context, 4);
        turboBar.addView(turboOffBtn, offLp);
        // On ultra-compact screens the info button is a text chip whose width wraps its content
        // (with a minimum width), instead of a fixed-size circular icon button.
        int infoSize = DalTheme.dp(context, shortLandscape ? 22 : 24);
        int infoW = infoSize;
        if (ultraCompactChips) {
            turboInfoBtn = buildTurboChip(context, "?", false);
            turboInfoBtn.setContentDescription("Sobre Turbo DNS");
            turboInfoBtn.setMinimumWidth(infoSize);
            infoW = LayoutParams.WRAP_CONTENT;
        } else {
            turboInfoBtn = DalTheme.buildCircleIconButton(context, DalIcons.Kind.INFO, "Sobre Turbo DNS",
                    shortLandscape ? 22 : 24);
        }
        turboInfoBtn.setId(View.generateViewId());
        turboInfoBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onTurboInfo();
            }
        });
        turboBar.addView(turboInfoBtn, new FrameLayout.LayoutParams(infoW, infoSize));

        // The short sports label is used on compact phones and on landscape screens under 720 dp
        // wide.
        boolean compactSports = (landscape && wDp < 720) || compactPhone;
        String sportsLabel = compactSports ? "Jogos" : "Jogos do Dia";
        sportsPill = DalTheme.buildPillButton(context, DalIcons.Kind.FOOTBALL, sportsLabel, false);
        sportsPill.setId(View.generateViewId());
        sportsPill.setBackground(DalTheme.cardBackground(context, 0xCC5C1C34, 0xD8311A2F, 0xFFD14D72, 999f));
        int phSport = DalTheme.dp(context, landscape ? 10 : 11);
        int pvSport = DalTheme.dp(context, 4);
        sportsPill.setPadding(phSport, pvSport, phSport, pvSport);
        sportsPill.setMinimumHeight(DalTheme.dp(context, shortLandscape ? 28 : (landscape ? 32 : 34)));
        setPillLabelSp(sportsPill, shortLandscape ? 11f : 12f);
        sportsPill.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onOpenSports();
            }
        });

        // Header icon size in dp: 28 short landscape, 32 landscape, 34 portrait.
        int headerIcon = shortLandscape ? 28 : (landscape ? 32 : 34);
        settingsBtn = DalTheme.buildCircleIconButton(context, DalIcons.Kind.SETTINGS, "Configurações", headerIcon);
        settingsBtn.setId(View.generateViewId());
        settingsBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onOpenSettings();
            }
        });

        // In landscape, turbo, sports and settings share the header row inside a horizontal
        // scroller that fills the space after the brand, so they can scroll sideways instead of
        // clipping. In portrait, the turbo bar gets its own row below the header.
        if (landscape) {
            header.addView(brand, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            HorizontalScrollView headerScroll = new HorizontalScrollView(context);
            headerScroll.setHorizontalScrollBarEnabled(false);
            headerScroll.setFillViewport(true);
            // The scroller itself is not focusable, so D-pad focus goes straight to the chips
            // inside it.
            headerScroll.setFocusable(false);
            LinearLayout headerTools = new LinearLayout(context);
            headerTools.setOrientation(LinearLayout.HORIZONTAL);
            headerTools.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams turboLp = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    DalTheme.dp(context, shortLandscape ? 28 : 30));
            turboLp.leftMargin = DalTheme.dp(context, 6);
            turboLp.rightMargin = DalTheme.dp(context, 6);
            headerTools.addView(turboBar, turboLp);
            LinearLayout.LayoutParams sportsLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            sportsLp.rightMargin = DalTheme.dp(context, 6);
            headerTools.addView(sportsPill, sportsLp);
            headerTools.addView(settingsBtn, new FrameLayout.LayoutParams(DalTheme.dp(context, headerIcon), DalTheme.dp(context, headerIcon)));
            headerScroll.addView(headerTools, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            header.addView(headerScroll, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            rootCol.addView(header, headerLp);
        } else {
            header.addView(brand, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            LinearLayout.LayoutParams sportsLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            sportsLp.rightMargin = DalTheme.dp(context, 6);
            header.addView(sportsPill, sportsLp);
            header.addView(settingsBtn, new FrameLayout.LayoutParams(DalTheme.dp(context, headerIcon), DalTheme.dp(context, headerIcon)));
            rootCol.addView(header, headerLp);
            LinearLayout.LayoutParams turboOnlyLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, DalTheme.dp(context, 30));
            turboOnlyLp.bottomMargin = DalTheme.dp(context, 6);
            rootCol.addView(turboBar, turboOnlyLp);
        }

        // Hero block: side by side in landscape (greeting text with the team card at weight 0.34,
        // highlight card at 0.66), stacked in portrait with the team card between the text and the
        // highlight card.
        LinearLayout hero = new LinearLayout(context);
        hero.setOrientation(landscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        hero.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams heroLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        heroLp.bottomMargin = DalTheme.dp(context, shortLandscape ? 4 : 6);

        LinearLayout heroText = new LinearLayout(context);
        heroText.setOrientation(LinearLayout.VERTICAL);
        // The eyebrow line and the greeting caption are skipped on compact phones and short
        // landscape. The caption is still created because bindSession always writes to it.
        if (!compactPhone && !shortLandscape) {
            TextView eyebrow = DalTheme.label(context, "É BOM TER VOCÊ AQUI", 10f, 0xFFED7280, true);
            heroText.addView(eyebrow);
        }
        float headingSize = shortLandscape ? 18f : (landscape ? 22f : (compactPhone ? 18f : 20f));
        TextView heading = DalTheme.label(context, "O que vamos assistir?", headingSize, 0xFFF8FAFC, true);
        heroText.addView(heading);
        greetingCaption = DalTheme.label(context, "Sua programação em um só lugar.", 11.5f, 0xFFCBD5E1, false);
        greetingCaption.setSingleLine(true);
        greetingCaption.setEllipsize(android.text.TextUtils.TruncateAt.END);
        if (!compactPhone && !shortLandscape) {
            heroText.addView(greetingCaption);
        }

        // The same card instance is placed under the greeting in landscape, or as its own row in
        // portrait, so it has exactly one parent in either case.
        favTeamCard = buildFavoriteTeamCard(context, landscape, compactPhone, shortLandscape);
        favTeamCard.setId(View.generateViewId());

        LinearLayout.LayoutParams heroTextLp = landscape
                ? new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.34f)
                : new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        if (landscape) {
            LinearLayout.LayoutParams teamCaptionLp = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            teamCaptionLp.topMargin = DalTheme.dp(context, shortLandscape ? 4 : 6);
            heroText.addView(favTeamCard, teamCaptionLp);
            heroTextLp.rightMargin = DalTheme.dp(context, 12);
        } else {
            heroTextLp.bottomMargin = DalTheme.dp(context, 4);
        }

        hero.addView(heroText, heroTextLp);

        if (!landscape) {
            LinearLayout.LayoutParams favLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            favLp.bottomMargin = DalTheme.dp(context, 5);
            hero.addView(favTeamCard, favLp);
        }

        // Highlight card: a faint backdrop image behind a row of poster and metadata;
        // renderCurrentSlide fills these views, and the placeholder texts show until the first
        // slide renders.
        heroContainer = new FrameLayout(context);
        heroContainer.setBackground(DalTheme.cardBackground(context, 0xA6162034, 0xBD0B1220, 0x806280B0, 14f));
        heroCardBg = new ImageView(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Não influi no tamanho do card: mede 0 exceto quando a medida é exata.
                int wm = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY
                        ? MeasureSpec.getSize(widthMeasureSpec) : 0;
                int hm = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                        ? MeasureSpec.getSize(heightMeasureSpec) : 0;
                setMeasuredDimension(wm, hm);
            }
        };
        heroCardBg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Kept very faint so the white title and plot text drawn over it remain legible.
        heroCardBg.setAlpha(0.28f);
        heroContainer.addView(heroCardBg, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        LinearLayout heroInner = new LinearLayout(context);
        heroInner.setOrientation(LinearLayout.HORIZONTAL);
        heroInner.setGravity(Gravity.CENTER_VERTICAL);
        int heroPadH = DalTheme.dp(context, shortLandscape ? 8 : 10);
        int heroPadV = DalTheme.dp(context, shortLandscape ? 5 : 7);
        heroInner.setPadding(heroPadH, heroPadV, heroPadH, heroPadV);
        heroPoster = new ImageView(context);
        heroPoster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        heroPoster.setBackgroundColor(0xFF1E293B);
        // Pôster 2:3 compacto.
        int posterW = DalTheme.dp(context, shortLandscape ? 40 : (landscape ? 48 : 42));
        int posterH = DalTheme.dp(context, shortLandscape ? 58 : (landscape ? 70 : 62));
        LinearLayout.LayoutParams posterLp = new LinearLayout.LayoutParams(posterW, posterH);
        posterLp.rightMargin = DalTheme.dp(context, 8);
        heroInner.addView(heroPoster, posterLp);

        LinearLayout heroMeta = new LinearLayout(context);
        heroMeta.setOrientation(LinearLayout.VERTICAL);
        LinearLayout tagRow = new LinearLayout(context);
        tagRow.setOrientation(LinearLayout.HORIZONTAL);
        tagRow.setGravity(Gravity.CENTER_VERTICAL);
        // Trend badge is built but only added on roomier screens; the kind badge is always shown.
        TextView trendBadge = DalTheme.label(context, "EM ALTA NO BRASIL · TMDB", 9f, 0xFFFFD0DA, true);
        trendBadge.setBackground(DalTheme.badgeBackground(context, 0x99881337, 0x80FB7185));
        trendBadge.setPadding(DalTheme.dp(context, 6), DalTheme.dp(context, 1.5f),
                DalTheme.dp(context, 6), DalTheme.dp(context, 1.5f));
        LinearLayout.LayoutParams badgeLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        badgeLp.rightMargin = DalTheme.dp(context, 5);
        if (!compactPhone && !shortLandscape) {
            tagRow.addView(trendBadge, badgeLp);
        }
        heroKindBadge = DalTheme.label(context, "FILME", 9f, 0xFFFFFFFF, true);
        heroKindBadge.setBackground(DalTheme.badgeBackground(context, 0xFF28354D, 0x8064748B));
        heroKindBadge.setPadding(DalTheme.dp(context, 5), DalTheme.dp(context, 1.5f),
                DalTheme.dp(context, 5), DalTheme.dp(context, 1.5f));
        tagRow.addView(heroKindBadge);
        heroMeta.addView(tagRow);

        LinearLayout ratingRow = new LinearLayout(context);
        ratingRow.setOrientation(LinearLayout.HORIZONTAL);
        ratingRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams ratingRowLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        ratingRowLp.topMargin = DalTheme.dp(context, 2);
        heroRating = DalTheme.label(context, "★ 8.0", 10f, 0xFFFDE047, true);
        LinearLayout.LayoutParams ratingLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        ratingLp.rightMargin = DalTheme.dp(context, 6);
        ratingRow.addView(heroRating, ratingLp);
        // Filled by renderCurrentSlide with year and genres; single line with an ellipsis so long
        // genre lists do not push the layout.
        heroYearGenres = DalTheme.label(context, "", 10.5f, 0xFFCBD5E1, false);
        heroYearGenres.setSingleLine(true);
        heroYearGenres.setEllipsize(android.text.TextUtils.TruncateAt.END);
        ratingRow.addView(heroYearGenres);
        heroMeta.addView(ratingRow, ratingRowLp);

        heroTitle = DalTheme.label(context, "Duna: Parte Dois", shortLandscape ? 13.5f : 14.5f, 0xFFFFFFFF, true);
        heroTitle.setSingleLine(true);
        heroTitle.setEllipsize(android.text.TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams heroTitleLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        heroTitleLp.topMargin = DalTheme.dp(context, 1);
        heroMeta.addView(heroTitle, heroTitleLp);

        heroPlot = DalTheme.label(context, "", 11f, 0xFFDCE5F4, false);
        // Plot gets two lines only in landscape with a reported height of at least 520 dp;
        // otherwise one.
        heroPlot.setMaxLines(landscape && hDp >= 520 ? 2 : 1);
        heroPlot.setEllipsize(android.text.TextUtils.TruncateAt.END);
        heroPlot.setVisibility(shouldHideHeroPlot(context) ? View.GONE : View.VISIBLE);
        // Tapping the plot opens the same description callback as the "description" button;
        // nothing happens when there is no current slide.
        heroPlot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DalModels.HeroSlide current = currentSlide();
                if (current != null && listener != null) {
                    listener.onDescribeHero(current);
                }
            }
        });
        LinearLayout.LayoutParams plotLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        plotLp.topMargin = DalTheme.dp(context, 2);
        heroMeta.addView(heroPlot, plotLp);

        LinearLayout heroActions = new LinearLayout(context);
        heroActions.setOrientation(LinearLayout.HORIZONTAL);
        heroActions.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams actionsLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        actionsLp.topMargin = DalTheme.dp(context, shortLandscape ? 4 : 5);
        // Action pills use tighter horizontal padding and shorter labels on compact phones and
        // short landscape.
        int actionPadH = DalTheme.dp(context, (compactPhone || shortLandscape) ? 8 : 10);
        int actionPadV = DalTheme.dp(context, 3);
        int actionMinH = DalTheme.dp(context, shortLandscape ? 26 : 28);
        searchHeroBtn = DalTheme.buildPillButton(context, DalIcons.Kind.SEARCH,
                (compactPhone || shortLandscape) ? "Buscar" : "Buscar na lista", true);
        searchHeroBtn.setId(View.generateViewId());
        searchHeroBtn.setMinimumHeight(actionMinH);
        searchHeroBtn.setPadding(actionPadH, actionPadV, actionPadH, actionPadV);
        setPillLabelSp(searchHeroBtn, 11f);
        searchHeroBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DalModels.HeroSlide current = currentSlide();
                if (current != null && listener != null) listener.onSearchHero(current);
            }
        });
        LinearLayout.LayoutParams searchLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        searchLp.rightMargin = DalTheme.dp(context, 6);
        heroActions.addView(searchHeroBtn, searchLp);
        descHeroBtn = DalTheme.buildPillButton(context, DalIcons.Kind.DOC,
                (compactPhone || shortLandscape) ? "Detalhes" : "Ver descrição", false);
        descHeroBtn.setId(View.generateViewId());
        descHeroBtn.setMinimumHeight(actionMinH);
        descHeroBtn.setPadding(actionPadH, actionPadV, actionPadH, actionPadV);
        setPillLabelSp(descHeroBtn, 11f);
        descHeroBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DalModels.HeroSlide current = currentSlide();
                if (current != null && listener != null) listener.onDescribeHero(current);
            }
        });
        LinearLayout.LayoutParams descLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        descLp.rightMargin = DalTheme.dp(context, 6);
        heroActions.addView(descHeroBtn, descLp);
        int chevPx = DalTheme.dp(context, shortLandscape ? 24 : 26);
        prevHeroBtn = DalTheme.buildCircleIconButton(context, DalIcons.Kind.CHEVRON_LEFT, "Destaque anterior", shortLandscape ? 24 : 26);
        prevHeroBtn.setId(View.generateViewId());
        // Chevrons step slides locally rather than through the listener, and stepSlide also
        // restarts the rotation timer.
        prevHeroBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                stepSlide(-1);
            }
        });
        LinearLayout.LayoutParams prevLp = new LinearLayout.LayoutParams(chevPx, chevPx);
        prevLp.rightMargin = DalTheme.dp(context, 4);
        heroActions.addView(prevHeroBtn, prevLp);
        nextHeroBtn = DalTheme.buildCircleIconButton(context, DalIcons.Kind.CHEVRON_RIGHT, "Próximo destaque", shortLandscape ? 24 : 26);
        nextHeroBtn.setId(View.generateViewId());
        nextHeroBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                stepSlide(1);
            }
        });
        heroActions.addView(nextHeroBtn, new LinearLayout.LayoutParams(chevPx, chevPx));
        heroMeta.addView(heroActions, actionsLp);

        // Metadata takes all remaining width after the fixed-size poster.
        heroInner.addView(heroMeta, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        heroContainer.addView(heroInner, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout.LayoutParams heroContainerLp = landscape
                ? new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.66f)
                : new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        hero.addView(heroContainer, heroContainerLp);

        rootCol.addView(hero, heroLp);

        // Espaço flexível entre o destaque e o restante da Home.
        View heroSpacer = new View(context);
        // Weight 1 takes the leftover height. In landscape, where rootCol fills the screen, it
        // pushes the continue row, cards and quick actions down to the bottom; in portrait, the
        // ScrollView's fillViewport lets it do the same when content is short.
        rootCol.addView(heroSpacer, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        // Starts hidden; setContinueItems shows it only when there is at least one item, and fills
        // continueRow.
        continueSection = new LinearLayout(context);
        continueSection.setOrientation(LinearLayout.VERTICAL);
        continueSection.setVisibility(View.GONE);
        LinearLayout.LayoutParams continueLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        continueLp.bottomMargin = DalTheme.dp(context, shortLandscape ? 4 : 6);
        TextView continueTitle = DalTheme.label(context, "Continue de onde parou", landscape ? 11.5f : 11f, 0xFFF8FAFC, true);
        LinearLayout.LayoutParams ctLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        ctLp.bottomMargin = DalTheme.dp(context, 3);
        continueSection.addView(continueTitle, ctLp);
        continueRow = new LinearLayout(context);
        continueRow.setOrientation(LinearLayout.HORIZONTAL);
        int continueRowH = DalTheme.dp(context, shortLandscape ? 44 : (landscape ? 56 : 54));
        continueSection.addView(continueRow, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, continueRowH));
        rootCol.addView(continueSection, continueLp);

        // Gap between cards in px: 8 dp in landscape, 6 dp in portrait; also reused for the
        // continue row.
        int gap = DalTheme.dp(context, landscape ? 8 : 6);
        // The kind string passed here ("live", "movie", "series", "favorites") is exactly what
        // onOpenCatalog receives.
        cardLive = buildMenuCard(context, "live", DalIcons.Kind.LIVE_TV, "TV ao vivo", "Assistir canais agora",
                0x9C4E1A36, 0xB8181A32, 0x9ED25278, 0x42FF3658);
        cardMovie = buildMenuCard(context, "movie", DalIcons.Kind.MOVIE, "Filmes", "Escolher filme para assistir",
                0x9C2E2A60, 0xB8141C36, 0x94747ACC, 0x40818CF8);
        cardSeries = buildMenuCard(context, "series", DalIcons.Kind.SERIES, "Séries", "Escolher série e episódio",
                0x9C184258, 0xB8122036, 0x944698C0, 0x3D38BDF8);
        cardFav = buildMenuCard(context, "favorites", DalIcons.Kind.FAVORITES, "Favoritos", "Seus canais e filmes salvos",
                0x9C4C2642, 0xB8181A30, 0x94B05E92, 0x3DF472B6);
        cardLive.setId(View.generateViewId());
        cardMovie.setId(View.generateViewId());
        cardSeries.setId(View.generateViewId());
        cardFav.setId(View.generateViewId());

        // Array order matters: wireDpadFocusGraph and the portrait grid index the cards as 0 live,
        // 1 movie, 2 series, 3 favorites.
        LinearLayout[] menuCards = {cardLive, cardMovie, cardSeries, cardFav};
        int menuH = DalTheme.dp(context, shortLandscape ? 50 : (landscape ? 54 : (compactPhone ? 50 : 52)));
        LinearLayout cardsWrap = new LinearLayout(context);
        LinearLayout.LayoutParams cardsWrapLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        cardsWrapLp.bottomMargin = DalTheme.dp(context, shortLandscape ? 4 : 6);
        // Landscape places the four cards in one equal-weight row. Portrait builds a 2x2 grid
        // where idx = row*2 + col, so row 0 holds live and movie and row 1 holds series and
        // favorites.
        if (landscape) {
            cardsWrap.setOrientation(LinearLayout.HORIZONTAL);
            for (int i = 0; i < menuCards.length; i++) {
                LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, menuH, 1f);
                if (i < menuCards.length - 1) cp.rightMargin = gap;
                cardsWrap.addView(menuCards[i], cp);
            }
        } else {
            cardsWrap.setOrientation(LinearLayout.VERTICAL);
            for (int row = 0; row < 2; row++) {
                LinearLayout rowLayout = new LinearLayout(context);
                rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                for (int col = 0; col < 2; col++) {
                    int idx = row * 2 + col;
                    LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, menuH, 1f);
                    if (col == 0) cp.rightMargin = gap;
                    rowLayout.addView(menuCards[idx], cp);
                }
                LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                if (row == 0) rowLp.bottomMargin = gap;
                cardsWrap.addView(rowLayout, rowLp);
            }
        }
        rootCol.addView(cardsWrap, cardsWrapLp);

        // Quick row: history, account and refresh share the width equally. The lock pill wraps its
        // content and stays hidden until bindSession reports an unlocked state.
        LinearLayout quickRow = new LinearLayout(context);
        quickRow.setOrientation(LinearLayout.HORIZONTAL);
        quickRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams quickLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                DalTheme.dp(context, shortLandscape ? 30 : 32));
        historyBtn = DalTheme.buildPillButton(context, DalIcons.Kind.HISTORY,
                compactPhone || shortLandscape ? "Continuar" : "Continuar assistindo", false);
        historyBtn.setId(View.generateViewId());
        historyBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onOpenHistory();
            }
        });
        accountBtn = DalTheme.buildPillButton(context, DalIcons.Kind.ACCOUNT,
                compactPhone || shortLandscape ? "Conta" : "Minha conta", false);
        accountBtn.setId(View.generateViewId());
        accountBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onOpenAccount();
            }
        });
        refreshBtn = DalTheme.buildPillButton(context, DalIcons.Kind.REFRESH,
                compactPhone || shortLandscape ? "Atualizar" : "Atualizar lista", false);
        refreshBtn.setId(View.generateViewId());
        refreshBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onRefreshCatalog();
            }
        });
        lockHomeBtn = DalTheme.buildPillButton(context, DalIcons.Kind.LOCK, "Bloquear", false);
        lockHomeBtn.setId(View.generateViewId());
        lockHomeBtn.setVisibility(View.GONE);
        lockHomeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onLockParental();
            }
        });
        int quickMinH = DalTheme.dp(context, shortLandscape ? 28 : 30);
        styleCompactQuickPill(context, historyBtn, quickMinH);
        styleCompactQuickPill(context, accountBtn, quickMinH);
        styleCompactQuickPill(context, refreshBtn, quickMinH);
        styleCompactQuickPill(context, lockHomeBtn, quickMinH);
        // One params object is shared by history and account; both get weight 1 and a 6 dp right
        // margin.
        LinearLayout.LayoutParams leftQ = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
        leftQ.rightMargin = DalTheme.dp(context, 6);
        quickRow.addView(historyBtn, leftQ);
        quickRow.addView(accountBtn, leftQ);
        quickRow.addView(refreshBtn, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        LinearLayout.LayoutParams lockLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        lockLp.leftMargin = DalTheme.dp(context, 6);
        quickRow.addView(lockHomeBtn, lockLp);
        rootCol.addView(quickRow, quickLp);

        // No retrato a Home rola verticalmente; na paisagem ocupa a tela sem scroll.
        if (!landscape) {
            ScrollView scroll = new ScrollView(context);
            scroll.setFillViewport(true);
            scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
            scroll.addView(rootCol, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        } else {
            addView(rootCol, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        // The focus graph can only be wired once all widgets exist, so buildLayout ends with it.
        wireDpadFocusGraph();
    }

    /**
     * Applies the shared compact styling to a quick-row pill: 8/3 dp padding, the given minimum
     * height in pixels, and an 11 sp label.
     */
    private void styleCompactQuickPill(Context context, LinearLayout pill, int minHeightPx) {
        int h = DalTheme.dp(context, 8);
        int v = DalTheme.dp(context, 3);
        pill.setPadding(h, v, h, v);
        pill.setMinimumHeight(minHeightPx);
        setPillLabelSp(pill, 11f);
    }

    /**
     * Resizes every direct TextView child of a pill; icons and other children are left alone.
     * Nested text deeper than one level is not reached.
     */
    private void setPillLabelSp(LinearLayout pill, float sp) {
        for (int i = 0; i < pill.getChildCount(); i++) {
            View child = pill.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
            }
        }
    }

    /**
     * Builds a small focusable pill with a bolt icon and a single-line label; the active flag only
     * selects the pill background, which updateTurboState later replaces.
     */
    private LinearLayout buildTurboChip(Context context, String label, boolean active) {
        LinearLayout chip = new LinearLayout(context);
        chip.setOrientation(LinearLayout.HORIZONTAL);
        chip.setGravity(Gravity.CENTER);
        chip.setClickable(true);
        chip.setFocusable(true);
        // Chips, cards and pills are focusable for the D-pad but not in touch mode, so a tap fires
        // the click immediately instead of first taking focus.
        chip.setFocusableInTouchMode(false);
        chip.setBackground(DalTheme.pillBackground(context, active));
        int ph = DalTheme.dp(context, 7);
        int pv = DalTheme.dp(context, 1);
        chip.setPadding(ph, pv, ph, pv);
        ImageView bolt = new ImageView(context);
        int ico = DalTheme.dp(context, 11f);
        bolt.setImageDrawable(DalIcons.icon(DalIcons.Kind.BOLT, ico, 0xFFFFFFFF));
        LinearLayout.LayoutParams boltLp = new LinearLayout.LayoutParams(ico, ico);
        boltLp.rightMargin = DalTheme.dp(context, 4);
        chip.addView(bolt, boltLp);
        TextView tv = DalTheme.label(context, label, 10.5f, 0xFFFFFFFF, true);
        tv.setSingleLine(true);
        chip.addView(tv);
        return chip;
    }

    /**
     * Sets explicit next-focus ids for every interactive view based on what is currently visible.
     * Pointing a direction at the view's own id keeps focus in place at that edge instead of
     * letting the system pick a neighbour. Callers rerun it after any visibility change.
     */
    private void wireDpadFocusGraph() {
        // Returns early while the layout has not been built yet.
        if (cardLive == null || historyBtn == null) return;
        // Each has* flag reflects current visibility. For turbo and hero, an element that is GONE
        // must not be a focus target, or D-pad moves would land on an invisible view.
        boolean hasHero = heroContainer != null && heroContainer.getVisibility() == View.VISIBLE;
        boolean hasTurbo = turboBar != null && turboBar.getVisibility() == View.VISIBLE;
        boolean hasTurboOff = hasTurbo && turboOffBtn != null && turboOffBtn.getVisibility() == View.VISIBLE;
        boolean hasContinue = continueSection != null && continueSection.getVisibility() == View.VISIBLE;
        boolean hasLock = lockHomeBtn != null && lockHomeBtn.getVisibility() == View.VISIBLE;
        // Collects only visible, focusable continue cards, which excludes the INVISIBLE spacers
        // that setContinueItems uses to pad the row to four slots.
        List<View> continueCards = new ArrayList<>(4);
        if (hasContinue && continueRow != null) {
            for (int i = 0; i < continueRow.getChildCount(); i++) {
                View child = continueRow.getChildAt(i);
                if (child.getVisibility() == View.VISIBLE && child.isFocusable()) {
                    continueCards.add(child);
                }
            }
        }
        View firstContinue = continueCards.isEmpty() ? null : continueCards.get(0);
        int firstContinueId = firstContinue != null ? firstContinue.getId() : View.NO_ID;

        // First stop below the header, by priority: visible team card, then the hero search
        // button, then the first continue card, then the live TV card.
        int contentNext = favTeamCard != null && favTeamCard.getVisibility() == View.VISIBLE
                ? favTeamCard.getId()
                : (hasHero ? searchHeroBtn.getId()
                : (!continueCards.isEmpty() ? firstContinueId : cardLive.getId()));
        // Entry point of the lower block: the first continue card if any, else the live card.
        int cardsTop = !continueCards.isEmpty() ? firstContinueId : cardLive.getId();

        // Landscape: the header is one row, so turbo chips, sports and settings form a single
        // left-to-right chain, and up from any of them stays put.
        if (curLandscape) {
            // Down from the header's right side goes to the hero search button when the hero is
            // shown, otherwise to contentNext.
            int heroNext = hasHero ? searchHeroBtn.getId() : contentNext;

            if (hasTurbo) {
                turboV1Btn.setNextFocusLeftId(turboV1Btn.getId());
                turboV1Btn.setNextFocusRightId(turboV2Btn.getId());
                turboV2Btn.setNextFocusLeftId(turboV1Btn.getId());
                // V2 leads right to Off when it is visible, otherwise straight to the info button;
                // the reverse links mirror this.
                turboV2Btn.setNextFocusRightId(hasTurboOff ? turboOffBtn.getId() : turboInfoBtn.getId());
                if (hasTurboOff) {
                    turboOffBtn.setNextFocusLeftId(turboV2Btn.getId());
                    turboOffBtn.setNextFocusRightId(turboInfoBtn.getId());
                    turboOffBtn.setNextFocusDownId(contentNext);
                    turboOffBtn.setNextFocusUpId(turboOffBtn.getId());
                }
                turboInfoBtn.setNextFocusLeftId(hasTurboOff ? turboOffBtn.getId() : turboV2Btn.getId());
                // The chain continues from the info button into the sports pill, which belongs to
                // the same landscape header row.
                turboInfoBtn.setNextFocusRightId(sportsPill.getId());
                sportsPill.setNextFocusLeftId(turboInfoBtn.getId());
                turboV1Btn.setNextFocusUpId(turboV1Btn.getId());
                turboV2Btn.setNextFocusUpId(turboV2Btn.getId());
                turboInfoBtn.setNextFocusUpId(turboInfoBtn.getId());
                turboV1Btn.setNextFocusDownId(contentNext);
                turboV2Btn.setNextFocusDownId(contentNext);
                turboInfoBtn.setNextFocusDownId(heroNext);
            } else {
                // Without a visible turbo bar, sports is the left end of the header chain.
                sportsPill.setNextFocusLeftId(sportsPill.getId());
            }
            sportsPill.setNextFocusRightId(settingsBtn.getId());
            settingsBtn.setNextFocusLeftId(sportsPill.getId());
            settingsBtn.setNextFocusRightId(settingsBtn.getId());
            sportsPill.setNextFocusUpId(sportsPill.getId());
            settingsBtn.setNextFocusUpId(settingsBtn.getId());
            sportsPill.setNextFocusDownId(heroNext);
            settingsBtn.setNextFocusDownId(heroNext);
        } else {
            // Portrait: sports and settings form the top row; down from them goes to V1 when the
            // turbo row is visible, otherwise to contentNext.
            sportsPill.setNextFocusLeftId(sportsPill.getId());
            sportsPill.setNextFocusRightId(settingsBtn.getId());
            settingsBtn.setNextFocusLeftId(sportsPill.getId());
            settingsBtn.setNextFocusRightId(settingsBtn.getId());
            sportsPill.setNextFocusUpId(sportsPill.getId());
            settingsBtn.setNextFocusUpId(settingsBtn.getId());
            int headerDown = hasTurbo ? turboV1Btn.getId() : contentNext;
            sportsPill.setNextFocusDownId(headerDown);
            settingsBtn.setNextFocusDownId(headerDown);

            if (hasTurbo) {
                turboV1Btn.setNextFocusLeftId(turboV1Btn.getId());
                turboV1Btn.setNextFocusRightId(turboV2Btn.getId());
                turboV2Btn.setNextFocusLeftId(turboV1Btn.getId());
                turboV2Btn.setNextFocusRightId(hasTurboOff ? turboOffBtn.getId() : turboInfoBtn.getId());
                if (hasTurboOff) {
                    turboOffBtn.setNextFocusLeftId(turboV2Btn.getId());
                    turboOffBtn.setNextFocusRightId(turboInfoBtn.getId());
                    turboOffBtn.setNextFocusUpId(sportsPill.getId());
                    turboOffBtn.setNextFocusDownId(contentNext);
                }
                turboInfoBtn.setNextFocusLeftId(hasTurboOff ? turboOffBtn.getId() : turboV2Btn.getId());
                turboInfoBtn.setNextFocusRightId(turboInfoBtn.getId());
                // In portrait the turbo row sits under the header, so up leads back to sports, or
                // to settings from the info button at the right end.
                turboV1Btn.setNextFocusUpId(sportsPill.getId());
                turboV2Btn.setNextFocusUpId(sportsPill.getId());
                turboInfoBtn.setNextFocusUpId(settingsBtn.getId());
                turboV1Btn.setNextFocusDownId(contentNext);
                turboV2Btn.setNextFocusDownId(contentNext);
                turboInfoBtn.setNextFocusDownId(contentNext);
            }
        }

        // Up from content goes to V1 whenever the turbo bar is visible, in either orientation,
        // otherwise to the sports pill.
        int contentUpId = !curLandscape && hasTurbo
                ? turboV1Btn.getId()
                : (curLandscape && hasTurbo ? turboV1Btn.getId() : sportsPill.getId());

        // Landscape team card sits left of the hero, so right goes to search and down to the lower
        // block. In portrait it sits above the hero, so down goes to search, or to the lower block
        // if the hero is hidden.
        if (favTeamCard != null) {
            favTeamCard.setNextFocusUpId(contentUpId);
            favTeamCard.setNextFocusLeftId(favTeamCard.getId());
            if (curLandscape) {
                favTeamCard.setNextFocusRightId(hasHero ? searchHeroBtn.getId() : favTeamCard.getId());
                favTeamCard.setNextFocusDownId(cardsTop);
            } else {
                favTeamCard.setNextFocusRightId(favTeamCard.getId());
                favTeamCard.setNextFocusDownId(hasHero ? searchHeroBtn.getId() : cardsTop);
            }
        }

        // Up from the hero row: in portrait the team card above it, else V1 when turbo is visible
        // in portrait, else the sports pill.
        int heroUp = !curLandscape && favTeamCard != null ? favTeamCard.getId()
                : (!curLandscape && hasTurbo ? turboV1Btn.getId() : sportsPill.getId());
        // In landscape, left from the search button returns to the team card beside it; otherwise
        // search is the left edge.
        int heroLeft = curLandscape && favTeamCard != null ? favTeamCard.getId() : searchHeroBtn.getId();

        searchHeroBtn.setNextFocusLeftId(heroLeft);
        searchHeroBtn.setNextFocusRightId(descHeroBtn.getId());
        descHeroBtn.setNextFocusLeftId(searchHeroBtn.getId());
        descHeroBtn.setNextFocusRightId(prevHeroBtn.getId());
        prevHeroBtn.setNextFocusLeftId(descHeroBtn.getId());
        prevHeroBtn.setNextFocusRightId(nextHeroBtn.getId());
        nextHeroBtn.setNextFocusLeftId(prevHeroBtn.getId());
        nextHeroBtn.setNextFocusRightId(nextHeroBtn.getId());
        // The four hero buttons share the same up and down targets; down leads to the first
        // continue card or the live card.
        for (View v : new View[]{searchHeroBtn, descHeroBtn, prevHeroBtn, nextHeroBtn}) {
            v.setNextFocusUpId(heroUp);
            v.setNextFocusDownId(cardsTop);
        }

        // Up from the continue row: hero search if visible, else the team card if it exists, else
        // the hero-row up target.
        int cardsTopId = hasHero ? searchHeroBtn.getId()
                : (favTeamCard != null ? favTeamCard.getId() : heroUp);
        View[] menuCards = {cardLive, cardMovie, cardSeries, cardFav};
        if (!continueCards.isEmpty()) {
            for (int i = 0; i < continueCards.size(); i++) {
                View card = continueCards.get(i);
                // Continue cards chain left and right with self-links at both ends.
                card.setNextFocusLeftId(i > 0 ? continueCards.get(i - 1).getId() : card.getId());
                card.setNextFocusRightId(i + 1 < continueCards.size()
                        ? continueCards.get(i + 1).getId() : card.getId());
                card.setNextFocusUpId(cardsTopId);
                // Down from continue card i: in landscape, menu card min(i,3), so each card drops
                // onto the card below it; in portrait, cards 0–1 go to live and cards 2–3 go to
                // movie.
                card.setNextFocusDownId(menuCards[curLandscape ? Math.min(i, 3) : (i < 2 ? 0 : 1)].getId());
            }
        }

        // Landscape menu cards form one row. Up from card i goes to continue card min(i, count-1);
        // e.g. with two continue cards, series and favorites both go up to continue card 1.
        if (curLandscape) {
            for (int i = 0; i < menuCards.length; i++) {
                menuCards[i].setNextFocusLeftId(i > 0 ? menuCards[i - 1].getId() : menuCards[i].getId());
                menuCards[i].setNextFocusRightId(i < menuCards.length - 1 ? menuCards[i + 1].getId() : menuCards[i].getId());
                int cardUp;
                // Without a continue row, only the live card goes up to the team card first; the
                // others prefer the hero search button.
                if (!continueCards.isEmpty()) {
                    cardUp = continueCards.get(Math.min(i, continueCards.size() - 1)).getId();
                } else if (i == 0 && favTeamCard != null) {
                    cardUp = favTeamCard.getId();
                } else if (hasHero) {
                    cardUp = searchHeroBtn.getId();
                } else if (favTeamCard != null) {
                    cardUp = favTeamCard.getId();
                } else {
                    cardUp = heroUp;
                }
                menuCards[i].setNextFocusUpId(cardUp);
            }
            // Each landscape menu card drops to the quick pill roughly below it; favorites targets
            // the lock pill when it is shown, else refresh.
            cardLive.setNextFocusDownId(historyBtn.getId());
            cardMovie.setNextFocusDownId(accountBtn.getId());
            cardSeries.setNextFocusDownId(refreshBtn.getId());
            cardFav.setNextFocusDownId(hasLock ? lockHomeBtn.getId() : refreshBtn.getId());
        } else {
            // Portrait 2x2 grid: live and movie go up to continue cards 0 and 1 when present, and
            // with only one continue card, movie also goes to card 0. Series and favorites go up
            // to the card above them in the grid.
            int rowTopUp = !continueCards.isEmpty() ? firstContinueId
                    : (hasHero ? searchHeroBtn.getId() : heroUp);
            int movieUp = continueCards.size() > 1 ? continueCards.get(1).getId() : rowTopUp;
            cardLive.setNextFocusLeftId(cardLive.getId());
            cardLive.setNextFocusRightId(cardMovie.getId());
            cardLive.setNextFocusUpId(rowTopUp);
            cardLive.setNextFocusDownId(cardSeries.getId());
            cardMovie.setNextFocusLeftId(cardLive.getId());
            cardMovie.setNextFocusRightId(cardMovie.getId());
            cardMovie.setNextFocusUpId(movieUp);
            cardMovie.setNextFocusDownId(cardFav.getId());
            cardSeries.setNextFocusLeftId(cardSeries.getId());
            cardSeries.setNextFocusRightId(cardFav.getId());
            cardSeries.setNextFocusUpId(cardLive.getId());
            cardSeries.setNextFocusDownId(historyBtn.getId());
            cardFav.setNextFocusLeftId(cardSeries.getId());
            cardFav.setNextFocusRightId(cardFav.getId());
            cardFav.setNextFocusUpId(cardMovie.getId());
            cardFav.setNextFocusDownId(hasLock ? lockHomeBtn.getId() : refreshBtn.getId());
        }

        // Quick-row up targets follow the layout: in landscape each pill goes to the card above
        // it; in portrait, history and account go to series and refresh goes to favorites.
        int historyUp = curLandscape ? cardLive.getId() : cardSeries.getId();
        int accountUp = curLandscape ? cardMovie.getId() : cardSeries.getId();
        int refreshUp = curLandscape
                ? (hasLock ? cardSeries.getId() : cardFav.getId())
                : cardFav.getId();
        // The quick row is the bottom edge, so down on each pill stays put.
        historyBtn.setNextFocusLeftId(historyBtn.getId());
        historyBtn.setNextFocusRightId(accountBtn.getId());
        historyBtn.setNextFocusUpId(historyUp);
        historyBtn.setNextFocusDownId(historyBtn.getId());
        accountBtn.setNextFocusLeftId(historyBtn.getId());
        accountBtn.setNextFocusRightId(refreshBtn.getId());
        accountBtn.setNextFocusUpId(accountUp);
        accountBtn.setNextFocusDownId(accountBtn.getId());
        refreshBtn.setNextFocusLeftId(accountBtn.getId());
        refreshBtn.setNextFocusRightId(hasLock ? lockHomeBtn.getId() : refreshBtn.getId());
        refreshBtn.setNextFocusUpId(refreshUp);
        refreshBtn.setNextFocusDownId(refreshBtn.getId());
        // The lock pill is linked only while visible; when hidden, refresh becomes the right edge.
        if (hasLock) {
            lockHomeBtn.setNextFocusLeftId(refreshBtn.getId());
            lockHomeBtn.setNextFocusRightId(lockHomeBtn.getId());
            lockHomeBtn.setNextFocusUpId(cardFav.getId());
            lockHomeBtn.setNextFocusDownId(lockHomeBtn.getId());
        }
    }

    /**
     * Builds the favorite-team card and stores its logo, title, alert badge and subtitle views in
     * fields, so setFavoriteTeamState can update them later without rebuilding.
     */
    private LinearLayout buildFavoriteTeamCard(Context context, boolean landscape, boolean compactPhone, boolean shortLandscape) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setClickable(true);
        card.setFocusable(true);
        card.setFocusableInTouchMode(false);
        card.setBackground(DalTheme.cardBackground(context, 0x9C4E1A36, 0xB8181A32, 0x9ED25278, 14f));
        int padV = DalTheme.dp(context, shortLandscape ? 6 : 7);
        card.setPadding(DalTheme.dp(context, 10), padV, DalTheme.dp(context, 10), padV);

        FrameLayout logoFrame = new FrameLayout(context);
        logoFrame.setBackground(DalTheme.badgeBackground(context, 0x42FF3658, 0x9ED25278));
        int logoFramePx = DalTheme.dp(context, shortLandscape ? 28 : 32);
        favTeamLogoIv = new ImageView(context);
        favTeamLogoIv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int logoImgPx = DalTheme.dp(context, shortLandscape ? 18 : 20);
        // Placeholder football icon until a team logo is loaded; setFavoriteTeamState restores it
        // whenever there is no usable logo.
        favTeamLogoIv.setImageDrawable(DalIcons.icon(DalIcons.Kind.FOOTBALL, DalTheme.dp(context, 17f), 0xFFF8FAFC));
        FrameLayout.LayoutParams logoImgLp = new FrameLayout.LayoutParams(logoImgPx, logoImgPx, Gravity.CENTER);
        logoFrame.addView(favTeamLogoIv, logoImgLp);
        LinearLayout.LayoutParams logoFrameLp = new LinearLayout.LayoutParams(logoFramePx, logoFramePx);
        logoFrameLp.rightMargin = DalTheme.dp(context, 9);
        card.addView(logoFrame, logoFrameLp);

        LinearLayout textCol = new LinearLayout(context);
        textCol.setOrientation(LinearLayout.VERTICAL);
        LinearLayout titleRow = new LinearLayout(context);
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        favTeamTitleTv = DalTheme.label(context, "Meu Time",
                shortLandscape ? 12.5f : 13.5f, 0xFFF8FAFC, true);
        favTeamTitleTv.setSingleLine(true);
        favTeamTitleTv.setEllipsize(android.text.TextUtils.TruncateAt.END);
        titleRow.addView(favTeamTitleTv, new LinearLayout.LayoutParams(0,
                LayoutParams.WRAP_CONTENT, 1f));
        favTeamAlertBadge = DalTheme.label(context, "Alerta 30min", 9f, 0xFFD1FAE5, true);
        favTeamAlertBadge.setBackground(DalTheme.badgeBackground(context, 0xCC065F46, 0xFF34D399));
        favTeamAlertBadge.setPadding(DalTheme.dp(context, 6), DalTheme.dp(context, 1.5f),
                DalTheme.dp(context, 6), DalTheme.dp(context, 1.5f));
        favTeamAlertBadge.setSingleLine(true);
        LinearLayout.LayoutParams alertLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        alertLp.leftMargin = DalTheme.dp(context, 5);
        // The alert badge starts hidden and is shown only for a live match or when the team's
        // 30-minute notify flag is set.
        favTeamAlertBadge.setVisibility(View.GONE);
        titleRow.addView(favTeamAlertBadge, alertLp);
        textCol.addView(titleRow);
        favTeamSubTv = DalTheme.label(context, "Escolher time brasileiro e alertas", 10f, 0xFFCBD5E1, false);
        favTeamSubTv.setSingleLine(true);
        favTeamSubTv.setEllipsize(android.text.TextUtils.TruncateAt.END);
        textCol.addView(favTeamSubTv);
        card.addView(textCol, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        card.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onOpenFavoriteTeam();
            }
        });
        return card;
    }

    /**
     * Stores the arguments first so rebuildForConfiguration can replay them, then rewrites the
     * card's title, logo, badge and subtitle from the team and its schedule.
     */
    public void setFavoriteTeamState(DalModels.FavoriteTeamConfig team, DalModels.FavoriteTeamSchedule schedule, boolean loading) {
        this.lastFavTeam = team;
        this.lastFavSchedule = schedule;
        this.lastFavLoading = loading;
        // Does nothing further until buildFavoriteTeamCard has created all five views.
        if (favTeamCard == null || favTeamTitleTv == null || favTeamSubTv == null || favTeamLogoIv == null || favTeamAlertBadge == null) {
            return;
        }
        final Context ctx = getContext();
        // A null team or a blank id means no team has been chosen: the card shows the prompt texts
        // and the placeholder icon, and the badge is hidden.
        if (team == null || team.id == null || team.id.trim().isEmpty()) {
            // The loader is called with an empty URL before the placeholder icon is set, so the
            // icon is the last thing this method writes to the view.
            if (images != null) images.loadInto(favTeamLogoIv, "", 0, 0);
            favTeamLogoIv.setImageDrawable(DalIcons.icon(DalIcons.Kind.FOOTBALL, DalTheme.dp(ctx, 17f), 0xFFF8FAFC));
            favTeamTitleTv.setText("Meu Time · Escolher time");
            favTeamSubTv.setText("Veja todos os jogos e receba alertas 30 min antes");
            favTeamAlertBadge.setVisibility(View.GONE);
            return;
        }
        // An empty display name falls back to the generic title.
        String name = team.displayName();
        favTeamTitleTv.setText(name.isEmpty() ? "Meu Time" : name);
        // A real logo is requested at 32 dp square; placeholder logos, as judged by DalAdultRules,
        // get the built-in icon instead.
        if (images != null && !DalAdultRules.isPlaceholderImage(team.logo)) {
            int sz = DalTheme.dp(ctx, 32f);
            images.loadInto(favTeamLogoIv, team.logo, sz, sz);
        } else {
            if (images != null) images.loadInto(favTeamLogoIv, "", 0, 0);
            favTeamLogoIv.setImageDrawable(DalIcons.icon(DalIcons.Kind.FOOTBALL, DalTheme.dp(ctx, 17f), 0xFFF8FAFC));
        }

        // Picks the match to show: the current match, else the next match, else the first upcoming
        // one, else none. A null schedule gives none.
        DalModels.SportMatch match = schedule != null
                ? (schedule.currentMatch != null ? schedule.currentMatch
                : schedule.nextMatch != null ? schedule.nextMatch
                : (!schedule.upcomingMatches.isEmpty() ? schedule.upcomingMatches.get(0) : null))
                : null;
        // Live means state "in" (any case) or the isLive flag.
        boolean live = match != null && ("in".equalsIgnoreCase(match.state) || match.isLive);

        // The live badge takes precedence over the 30-minute alert badge; with neither, the badge
        // is hidden.
        if (live) {
            favTeamAlertBadge.setText("● AO VIVO");
            favTeamAlertBadge.setTextColor(0xFFFFFFFF);
            favTeamAlertBadge.setBackground(DalTheme.badgeBackground(ctx, 0xFFE11D48, 0xFFFF7C94));
            favTeamAlertBadge.setVisibility(View.VISIBLE);
        } else if (team.notify30) {
            favTeamAlertBadge.setText("Alerta 30min");
            favTeamAlertBadge.setTextColor(0xFFD1FAE5);
            favTeamAlertBadge.setBackground(DalTheme.badgeBackground(ctx, 0xCC065F46, 0xFF34D399));
            favTeamAlertBadge.setVisibility(View.VISIBLE);
        } else {
            favTeamAlertBadge.setVisibility(View.GONE);
        }

        if (match != null) {
            // The score is shown between the teams only when it is non-empty and the state is not
            // "pre". For example, home A, away B, score 2-1 in state "in" gives "A 2-1 B"; an
            // empty score gives "A x B".
            String score = !match.score.isEmpty() && !"pre".equalsIgnoreCase(match.state)
                    ? (match.home + " " + match.score + " " + match.away)
                    : (match.home + " x " + match.away);
            // Subtitle order: live, then finished ("post"), then today, then a future day; for
            // example, a finished match without a score reads "Hoje (FIM): A x B".
            if (live) {
                favTeamSubTv.setText("AO VIVO: " + score);
            } else if ("post".equalsIgnoreCase(match.state)) {
                favTeamSubTv.setText("Hoje (" + (!match.score.isEmpty() ? match.score : "FIM") + "): "
                        + match.home + " x " + match.away);
            } else if (match.isToday) {
                String time = !match.time.isEmpty() ? (" " + match.time) : "";
                favTeamSubTv.setText("Hoje" + time + ": " + score);
            } else {
                // Future matches use the date label, or a generic word when it is empty, plus the
                // time when present.
                String day = !match.dateLabel.isEmpty() ? match.dateLabel : "Próximo";
                String time = !match.time.isEmpty() ? (" " + match.time) : "";
                favTeamSubTv.setText(day + time + ": " + score);
            }
        } else if (loading) {
            // With no match to show, the loading flag picks between a loading message and a tap
            // hint.
            favTeamSubTv.setText("Carregando próximos jogos...");
        } else {
            favTeamSubTv.setText("Toque para ver agenda e alertas");
        }
    }

    /**
     * Builds one catalog card from an icon, title, subtitle and colours; c1–c3 feed the card
     * background, and c3 also outlines the icon box. Clicking reports the given kind string to
     * onOpenCatalog.
     */
    private LinearLayout buildMenuCard(Context context, String kind, DalIcons.Kind icon,
                                       String title, String sub,
                                       int c1, int c2, int c3, int iconBg) {
        final Context ctx = context;
        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setClickable(true);
        card.setFocusable(true);
        card.setFocusableInTouchMode(false);
        card.setBackground(DalTheme.cardBackground(ctx, c1, c2, c3, 14f));
        card.setPadding(DalTheme.dp(ctx, 10), DalTheme.dp(ctx, 7), DalTheme.dp(ctx, 10), DalTheme.dp(ctx, 7));

        FrameLayout iconBox = new FrameLayout(ctx);
        iconBox.setBackground(DalTheme.badgeBackground(ctx, iconBg, c3));
        int iconPx = DalTheme.dp(ctx, 32);
        ImageView iv = new ImageView(ctx);
        iv.setImageDrawable(DalIcons.icon(icon, DalTheme.dp(ctx, 17), 0xFFF8FAFC));
        FrameLayout.LayoutParams ivLp = new FrameLayout.LayoutParams(
                DalTheme.dp(ctx, 17), DalTheme.dp(ctx, 17), Gravity.CENTER);
        iconBox.addView(iv, ivLp);
        LinearLayout.LayoutParams ibLp = new LinearLayout.LayoutParams(iconPx, iconPx);
        ibLp.rightMargin = DalTheme.dp(ctx, 9);
        card.addView(iconBox, ibLp);

        LinearLayout text = new LinearLayout(ctx);
        text.setOrientation(LinearLayout.VERTICAL);
        TextView tv = DalTheme.label(ctx, title, 14f, 0xFFF8FAFC, true);
        tv.setSingleLine(true);
        tv.setEllipsize(android.text.TextUtils.TruncateAt.END);
        text.addView(tv);
        TextView st = DalTheme.label(ctx, sub, 10f, 0xFFCBD5E1, false);
        st.setSingleLine(true);
        st.setEllipsize(android.text.TextUtils.TruncateAt.END);
        text.addView(st);
        card.addView(text, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        card.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onOpenCatalog(kind);
                }
            }
        });
        return card;
    }

    /**
     * Rebuilds the continue-watching row from at most the first four items and shows or hides the
     * section. It rewires focus on both paths, because the cards enter or leave the D-pad graph.
     */
    public void setContinueItems(List<DalModels.MediaItem> items) {
        // A null list is stored as empty so a later rebuildForConfiguration replays it safely.
        this.lastContinueItems = items != null ? items : Collections.<DalModels.MediaItem>emptyList();
        // Old cards are removed before the empty check, so an empty list also clears the row.
        continueRow.removeAllViews();
        if (items == null || items.isEmpty()) {
            continueSection.setVisibility(View.GONE);
            wireDpadFocusGraph();
            return;
        }
        final Context ctx = getContext();
        boolean landscape = DalTheme.isLandscape(ctx);
        // The row always has four equal slots, so each card keeps a quarter of the width; e.g. two
        // items give two cards plus two invisible spacers.
        final int slotCount = Math.min(4, items.size());
        int gap = DalTheme.dp(ctx, landscape ? 8 : 6);
        for (int slot = 0; slot < 4; slot++) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                    LayoutParams.MATCH_PARENT, 1f);
            // Only the first three slots get a right margin, so the last slot ends flush with the
            // row.
            if (slot < 3) lp.rightMargin = gap;
            // Spacers are INVISIBLE rather than GONE so they still take up their share of the
            // width; they are not focusable, so the focus graph skips them.
            if (slot >= slotCount) {
                View spacer = new View(ctx);
                spacer.setVisibility(View.INVISIBLE);
                continueRow.addView(spacer, lp);
                continue;
            }
            final DalModels.MediaItem item = items.get(slot);
            FrameLayout card = new FrameLayout(ctx);
            // Fresh ids for every card, since wireDpadFocusGraph links continue cards to each
            // other and to the menu cards by id.
            card.setId(View.generateViewId());
            card.setClickable(true);
            card.setFocusable(true);
            card.setFocusableInTouchMode(false);
            card.setBackground(DalTheme.cardBackground(ctx, 0xCC162034, 0xD80D1422, 0x805A749E, 10f));
            int pad = DalTheme.dp(ctx, 1f);
            card.setPadding(pad, pad, pad, pad);
            ImageView poster = new ImageView(ctx);
            poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
            poster.setBackgroundColor(0xFF182235);
            // The poster is loaded only when a URL exists; otherwise the card keeps its solid
            // background colour.
            String posterUrl = item.displayImage();
            if (images != null && posterUrl != null && !posterUrl.isEmpty()) {
                images.loadInto(poster, posterUrl, DalTheme.dp(ctx, 220f), DalTheme.dp(ctx, 120f));
            }
            card.addView(poster, new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            // Dark gradient so the title and subtitle at the bottom stay readable over bright
            // posters.
            View scrim = new View(ctx);
            scrim.setBackground(new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0x1A080C16, 0x78080C16, 0xEB080C16}));
            card.addView(scrim, new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            LinearLayout meta = new LinearLayout(ctx);
            meta.setOrientation(LinearLayout.VERTICAL);
            meta.setPadding(DalTheme.dp(ctx, 7), DalTheme.dp(ctx, 3),
                    DalTheme.dp(ctx, 7), DalTheme.dp(ctx, 4));
            TextView title = DalTheme.label(ctx, item.displayName(),
                    landscape ? 11f : 10f, 0xFFF8FAFC, true);
            title.setSingleLine(true);
            title.setEllipsize(android.text.TextUtils.TruncateAt.END);
            meta.addView(title);
            // Anything other than "episode" is labelled as a film.
            String kind = "episode".equals(item.kind) ? "Episódio" : "Filme";
            // Adds minutes watched past 2 seconds, rounded and at least 1. For example, 90 s gives
            // round(1.5) = 2 min, 20 s gives max(1, 0) = 1 min, and exactly 2 s gets no suffix.
            if (item.positionSec > 2.0) {
                kind += " · " + Math.max(1, (int) Math.round(item.positionSec / 60.0)) + " min";
            }
            TextView sub = DalTheme.label(ctx, kind, 8.5f, 0xFFCBD5E1, false);
            sub.setSingleLine(true);
            sub.setEllipsize(android.text.TextUtils.TruncateAt.END);
            meta.addView(sub);
            card.addView(meta, new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

            // Progress fraction clamped to [0.05, 1], e.g. 600/2400 gives 0.25 and 30/2400 gives
            // 0.05. An unknown duration (0 or less) shows a fixed 0.25.
            double progress = item.savedDurationSec > 0
                    ? Math.max(0.05, Math.min(1, item.positionSec / item.savedDurationSec))
                    : 0.25;
            FrameLayout progressBg = new FrameLayout(ctx);
            progressBg.setBackgroundColor(0x663A465C);
            final View progressFill = new View(ctx);
            progressFill.setBackgroundColor(0xFFFF3658);
            progressBg.addView(progressFill, new FrameLayout.LayoutParams(0, LayoutParams.MATCH_PARENT));
            // The fill width is set after layout, because the bar's pixel width is unknown until
            // then; the listener runs on every layout pass of the bar.
            progressBg.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int w = right - left;
                    // Skips passes where the bar has no width yet.
                    if (w <= 0) return;
                    // The fill is at least 6 dp so small progress stays visible; e.g. a 200 px bar
                    // at 0.25 gives 50 px.
                    int fillW = Math.max(DalTheme.dp(v.getContext(), 6f), (int) Math.round(w * progress));
                    ViewGroup.LayoutParams lp = progressFill.getLayoutParams();
                    // Params are only reassigned when the width actually changes, which prevents a
                    // requestLayout loop from this listener.
                    if (lp != null && lp.width != fillW) {
                        lp.width = fillW;
                        progressFill.setLayoutParams(lp);
                    }
                }
            });
            card.addView(progressBg, new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, DalTheme.dp(ctx, 3f), Gravity.BOTTOM));
            card.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onOpenContinueItem(item);
                }
            });
            continueRow.addView(card, lp);
        }
        continueSection.setVisibility(View.VISIBLE);
        wireDpadFocusGraph();
    }

    /**
     * Applies session, parental-unlock and feature flags to the greeting, the lock pill and the
     * hero. It runs on every session change and during rebuild.
     */
    public void bindSession(DalModels.SessionInfo session, boolean unlocked, boolean tmdbFeatureEnabled, boolean tmdbBackdropEnabled) {
        this.lastSession = session;
        this.lastUnlocked = unlocked;
        this.tmdbFeatureEnabled = tmdbFeatureEnabled;
        // The backdrop flag only counts when the feature flag is also on.
        this.tmdbBackdropEnabled = tmdbFeatureEnabled && tmdbBackdropEnabled;
        // Shows the provider in the caption, adding a demonstration suffix for demo sessions; with
        // no provider, the default caption returns.
        if (session != null && session.provider != null && !session.provider.isEmpty()) {
            greetingCaption.setText(session.demo
                    ? "Conectado em " + session.provider + " · Demonstração"
                    : "Conectado em " + session.provider);
        } else {
            greetingCaption.setText("Sua programação em um só lugar.");
        }
        // The lock pill is shown only while unlocked, and its visibility changes the quick row's
        // focus links.
        lockHomeBtn.setVisibility(unlocked ? View.VISIBLE : View.GONE);
        // Here hero visibility depends on the feature flag alone; setHeroSlides and
        // rebuildForConfiguration also hide it when there are no slides.
        heroContainer.setVisibility(!tmdbFeatureEnabled ? View.GONE : View.VISIBLE);
        // Turning the backdrop off fades out any dynamic backdrop already shown and invalidates
        // pending loads.
        if (!this.tmdbBackdropEnabled) {
            clearDynamicBackdrop(true);
        }
        wireDpadFocusGraph();
        // On TV, when this screen is visible and nothing in it holds focus, the live TV card takes
        // focus so the remote has a starting point.
        if (DalTheme.isTv(getContext()) && getVisibility() == View.VISIBLE && findFocus() == null) {
            cardLive.requestFocus();
        }
    }

    /**
     * Toggles the refresh pill between its idle label and a progress label while a refresh runs.
     */
    public void setRefreshBusy(boolean busy) {
        lastRefreshBusy = busy;
        refreshBtn.setEnabled(!busy);
        // The button is disabled while busy but kept focusable, so the D-pad links that point at
        // it still resolve.
        refreshBtn.setFocusable(true);
        // Recomputes the idle label with the same compact and short-landscape rule that
        // buildLayout used.
        int hDp = getResources().getConfiguration().screenHeightDp;
        boolean shortLand = DalTheme.isLandscape(getContext()) && hDp > 0 && hDp <= 440;
        String idle = DalTheme.isCompactPhone(getContext()) || shortLand ? "Atualizar" : "Atualizar lista";
        DalTheme.updatePillButton(refreshBtn, DalIcons.Kind.REFRESH, busy ? "Atualizando…" : idle);
    }

    /**
     * Highlights the chip for the active mode and shows Off only while active. A null state is
     * stored as empty and counts as inactive.
     */
    public void updateTurboState(String state, int mode) {
        lastTurboState = state != null ? state : "";
        lastTurboMode = mode;
        boolean active = "ACTIVE".equalsIgnoreCase(state);
        // Mode 1 highlights V1 and mode 2 highlights V2; any other mode, or an inactive state,
        // leaves both unhighlighted.
        turboV1Btn.setBackground(DalTheme.pillBackground(getContext(), active && mode == 1));
        turboV2Btn.setBackground(DalTheme.pillBackground(getContext(), active && mode == 2));
        // The Off chip joins or leaves the focus chain, hence the rewire below.
        turboOffBtn.setVisibility(active ? View.VISIBLE : View.GONE);
        wireDpadFocusGraph();
    }

    /**
     * Replaces the slide list, restarts at the first slide, and draws it before scheduling
     * rotation. A null list becomes empty and hides the hero.
     */
    public void setHeroSlides(List<DalModels.HeroSlide> list, boolean tmdbFeatureEnabled, boolean tmdbBackdropEnabled) {
        this.slides = list != null ? list : Collections.<DalModels.HeroSlide>emptyList();
        this.tmdbFeatureEnabled = tmdbFeatureEnabled;
        this.tmdbBackdropEnabled = tmdbFeatureEnabled && tmdbBackdropEnabled;
        this.slideIndex = 0;
        // The hero is shown only when the feature is enabled and there is at least one slide.
        heroContainer.setVisibility(!tmdbFeatureEnabled || slides.isEmpty() ? View.GONE : View.VISIBLE);
        if (!this.tmdbBackdropEnabled) {
            clearDynamicBackdrop(true);
        }
        wireDpadFocusGraph();
        // With no slides, renderCurrentSlide returns at once and scheduleRotation posts nothing.
        renderCurrentSlide();
        scheduleRotation();
    }

    /**
     * Marks the screen active or inactive. Showing restores TV focus and restarts rotation; hiding
     * remembers focus and cancels the rotation and any pending backdrop load.
     */
    public void setScreenVisible(boolean visible) {
        this.activeScreen = visible;
        // Read before hiding, because GONE clears the focus.
        View focused = findFocus();
        setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            // Focus is cleared before the explicit request below, so stale focus from before the
            // hide does not win.
            clearFocus();
            if (DalTheme.isTv(getContext())) {
                // Reuses the remembered view only if it is still visible and attached; views from
                // a discarded layout fail the attached check, and the live card is used instead.
                View target = (lastFocusedHomeView != null
                        && lastFocusedHomeView.getVisibility() == View.VISIBLE
                        && lastFocusedHomeView.isAttachedToWindow())
                        ? lastFocusedHomeView : cardLive;
                if (target != null) target.requestFocus();
            }
            scheduleRotation();
        } else {
            // The view itself is not remembered, only a child inside it.
            if (focused != null && focused != this) lastFocusedHomeView = focused;
            handler.removeCallbacks(rotateTask);
            cancelPendingBgLoad();
        }
    }

    /**
     * Removes a queued debounced backdrop load, if any, and forgets it.
     */
    private void cancelPendingBgLoad() {
        if (pendingBgLoad != null) {
            handler.removeCallbacks(pendingBgLoad);
            pendingBgLoad = null;
        }
    }

    /**
     * Invalidates all backdrop work and hides both dynamic layers. With immediate true the layers
     * fade out over 280 ms; with false their alpha is set to 0 directly.
     */
    private void clearDynamicBackdrop(boolean immediate) {
        cancelPendingBgLoad();
        // Incrementing the sequence makes any in-flight bitmap callback see a mismatch and do
        // nothing.
        bgRequestSeq++;
        // Resetting this forces the next render to request its backdrop again.
        lastAppliedBackdrop = "";
        bgHeroA.animate().cancel();
        bgHeroB.animate().cancel();
        if (immediate) {
            bgHeroA.animate().alpha(0f).setDuration(280).start();
            bgHeroB.animate().alpha(0f).setDuration(280).start();
        } else {
            bgHeroA.setAlpha(0f);
            bgHeroB.setAlpha(0f);
        }
    }

    /**
     * Loads one backdrop URL and crossfades it in. It tries primary, or secondary when primary is
     * blank, and can retry once with the secondary URL if the first bitmap fails.
     */
    private void loadBackdropCandidate(final int seq, final String primary, final String secondary) {
        // Drops the request if it has been superseded, the feature was switched off, or there is
        // no loader.
        if (images == null || seq != bgRequestSeq || !tmdbBackdropEnabled) return;
        String url = primary != null && !primary.isEmpty() ? primary : secondary;
        if (url == null || url.isEmpty()) {
            clearDynamicBackdrop(true);
            return;
        }
        final String targetUrl = url;
        // A retry is possible only when primary was actually used and secondary differs from it.
        final String nextFallback = primary != null && !primary.isEmpty() && secondary != null && !secondary.equals(primary)
                ? secondary : null;
        // Decoded at 960x540 for the full-screen layers. The callback checks the sequence again
        // because another slide may have rendered while the bitmap was loading.
        images.loadBitmap(targetUrl, 960, 540, new DalImageLoader.BitmapCallback() {
            @Override
            public void onLoaded(Bitmap bitmap) {
                if (seq != bgRequestSeq || !tmdbBackdropEnabled) return;
                // On a missing or recycled bitmap, the retry passes null as secondary so it cannot
                // chain further; with no retry left, the backdrop is cleared.
                if (bitmap == null || bitmap.isRecycled()) {
                    if (nextFallback != null && !nextFallback.isEmpty()) {
                        loadBackdropCandidate(seq, nextFallback, null);
                    } else {
                        clearDynamicBackdrop(true);
                    }
                    return;
                }
                lastAppliedBackdrop = targetUrl;
                // Crossfade: with heroSlotB false the image goes into A while B fades out, and the
                // flag flips so the next image goes into B.
                ImageView inView = heroSlotB ? bgHeroB : bgHeroA;
                ImageView outView = heroSlotB ? bgHeroA : bgHeroB;
                heroSlotB = !heroSlotB;
                inView.animate().cancel();
                outView.animate().cancel();
                inView.setImageBitmap(bitmap);
                inView.setAlpha(0f);
                // Fades in to 0.76 alpha rather than fully opaque, so the key visual and base
                // colour still tint the image.
                inView.animate().alpha(0.76f).setDuration(420).start();
                outView.animate().alpha(0f).setDuration(420).start();
            }
        });
    }

    /**
     * Restarts the rotation timer from zero: the old post is removed first, so manual steps and
     * new slide lists get a full 8 s before the next automatic advance.
     */
    private void scheduleRotation() {
        handler.removeCallbacks(rotateTask);
        if (activeScreen && slides.size() > 1) {
            handler.postDelayed(rotateTask, ROTATE_MS);
        }
    }

    /**
     * Moves by delta and wraps in both directions; an empty list is ignored.
     */
    private void stepSlide(int delta) {
        if (slides.isEmpty()) return;
        // Double modulo keeps negative steps in range, e.g. index 0, delta −1, size 5 gives ((−1 %
        // 5) + 5) % 5 = 4.
        slideIndex = ((slideIndex + delta) % slides.size() + slides.size()) % slides.size();
        renderCurrentSlide();
        scheduleRotation();
    }

    /**
     * Returns null instead of throwing when the list is empty or the index is out of range; click
     * handlers rely on this.
     */
    private DalModels.HeroSlide currentSlide() {
        if (slides.isEmpty() || slideIndex < 0 || slideIndex >= slides.size()) return null;
        return slides.get(slideIndex);
    }

    /**
     * Fills the hero card from the current slide, loads its poster and card background, and
     * schedules the full-screen backdrop after a 180 ms debounce so quick stepping loads only the
     * slide that ends up on screen.
     */
    private void renderCurrentSlide() {
        DalModels.HeroSlide slide = currentSlide();
        if (slide == null) return;

        // Only "series" is labelled as a series; any other kind shows the film badge.
        heroKindBadge.setText("series".equals(slide.kind) ? "SÉRIE" : "FILME");
        // An empty or null rating falls back to the same default shown in the placeholder.
        heroRating.setText("★ " + (slide.rating != null && !slide.rating.isEmpty() ? slide.rating : "8.0"));
        // Joins year and genres with a separator only when both are present: both give "year ·
        // genres", year alone gives the year, genres alone gives the genres.
        heroYearGenres.setText((slide.year.isEmpty() ? "" : (slide.year + (slide.genres.isEmpty() ? "" : " · ")))
                + slide.genres);
        heroTitle.setText(slide.title);
        heroPlot.setText(slide.plot);
        // The plot hides when the screen class calls for it or the slide has no plot.
        heroPlot.setVisibility(shouldHideHeroPlot(getContext()) || slide.plot.isEmpty() ? View.GONE : View.VISIBLE);

        int posterW = DalTheme.dp(getContext(), 70f);
        int posterH = DalTheme.dp(getContext(), 100f);
        if (images != null) {
            // Poster and card background are loaded regardless of the backdrop flag; only the
            // full-screen layers depend on it.
            images.loadInto(heroPoster, slide.poster, posterW, posterH);
            images.loadInto(heroCardBg, slide.backdrop, DalTheme.dp(getContext(), 420f),
                    DalTheme.dp(getContext(), 220f));
            // Any debounced load from the previous slide is cancelled before deciding about this
            // one.
            cancelPendingBgLoad();
            if (!tmdbBackdropEnabled) {
                clearDynamicBackdrop(true);
                return;
            }
            // The trimmed backdrop URL is preferred. The fallback is the poster URL with the
            // "/t/p/w342/" path segment rewritten to "/t/p/w780/".
            String primary = slide.backdrop != null ? slide.backdrop.trim() : "";
            String fallback = slide.poster != null
                    ? slide.poster.trim().replace("/t/p/w342/", "/t/p/w780/")
                    : "";
            String want = !primary.isEmpty() ? primary : fallback;
            // No URL clears the layers. The same URL is skipped if the layer that received it
            // last, which is the one opposite heroSlotB, is still above 0.1 alpha. Otherwise a new
            // sequence is taken and the load is posted after 180 ms.
            if (want.isEmpty()) {
                clearDynamicBackdrop(true);
            } else if (want.equals(lastAppliedBackdrop) && (heroSlotB ? bgHeroA.getAlpha() : bgHeroB.getAlpha()) > 0.1f) {
                // já aplicado
            } else {
                // The sequence is captured now, so a clear or a newer render during the delay
                // invalidates this load.
                final int seq = ++bgRequestSeq;
                pendingBgLoad = new Runnable() {
                    @Override
                    public void run() {
                        loadBackdropCandidate(seq, primary, fallback);
                    }
                };
                handler.postDelayed(pendingBgLoad, 180L);
            }
        }
    }

    /**
     * Removes every pending callback and message on the handler when the view leaves the window,
     * stopping rotation and debounced backdrop loads that would otherwise run against detached
     * views.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacksAndMessages(null);
    }
}

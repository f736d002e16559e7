/*
 * Full-screen catalog browser for one media kind: a header row (back, title with count, search
 * box, sort and, without a sidebar, a category toggle), a scope bar for searching all categories
 * or the other kind, a category list, and a poster grid with an empty-state overlay on top. Every
 * user change to kind, category, text or sort goes out through notifyFilter to the Listener, and
 * the host answers by calling setLoading, bindPage, bindData or bindError, which refill both
 * adapters and rewire the D-pad focus graph. State shared across these calls is the current kind,
 * selected category, sort mode, saved scope category, the last bound lists, and three
 * pending-focus flags that the next bindData consumes. Hosts are expected to call resetForEntry,
 * then request data, then bind the resulting page.
 */
package shop.narutoonline.red.android.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import shop.narutoonline.red.android.data.DalImageLoader;
import shop.narutoonline.red.android.data.DalModels;

/**
 * All child views are created in buildLayout, both from the constructor and again on
 * rebuildForConfiguration, so every view field is replaced on each rebuild while the plain state
 * fields below are kept.
 */
public final class CatalogView extends FrameLayout {

    /**
     * Callbacks to the host. The view never loads data itself: it only reports what the user asked
     * for and waits for the host to bind results back.
     */
    public interface Listener {
        void onBackHome();
        void onItemClicked(DalModels.MediaItem item);
        void onFilterChanged(String kind, String categoryId, String text, String sort);
        void onRetry();
        /**
         * Usuário bateu na pill "Em Séries (N) ›" ou "Em Filmes (N) ›" no banner
         * de resultados cruzados.
         *
         * @param targetKind o kind para o qual ir.
         * @param query      texto que o usuário digitou (pra reusar a busca).
         */
        void onCrossSearch(String targetKind, String query);

        void onSwitchLibraryKind(String targetKind);

        /** Categoria bloqueada foi tocada. */
        void onLockedCategoryClicked(String kind, String categoryId);

        /** Favorito — para badge no poster. */
        boolean isFavorite(DalModels.MediaItem item);
    }

    /**
     * Keys sent as the sort argument of onFilterChanged; showSortMenu pairs each key with its menu
     * label.
     */
    private static final String SORT_DEFAULT    = "default";
    private static final String SORT_NAME_ASC   = "name";
    private static final String SORT_NAME_DESC  = "name_desc";
    private static final String SORT_ADDED_DESC = "added";
    private static final String SORT_ADDED_ASC  = "added_asc";
    private static final String SORT_RATING_DESC = "rating";

    private final DalImageLoader images;
    private final Listener listener;
    /**
     * Main-thread handler that runs the search debounce; onDetachedFromWindow drops everything
     * still queued on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private LinearLayout backBtn;
    private TextView titleView;
    private TextView countView;
    private LinearLayout searchBox;
    private EditText searchInput;
    /**
     * At most one layout listener waiting to focus the first poster; it is removed when replaced,
     * on bindError and on detach, so a late layout cannot move focus after the state changed.
     */
    private View.OnLayoutChangeListener pendingGridFocusListener;
    private LinearLayout retryBtn;
    private LinearLayout clearFilterBtn;
    private LinearLayout searchScopeBar;
    private LinearLayout searchScopeBtn;
    private LinearLayout searchCrossBtn;
    private TextView emptyView;
    private RecyclerView gridRv;
    private LinearLayout emptyStateBox;
    private RecyclerView categoryRv;
    private LinearLayout sortBtn;
    private LinearLayout catToggleBtn;
    /**
     * Set in buildLayout from DalTheme.useCategorySidebar: true puts the category list beside the
     * grid, false stacks it above the grid as a 185dp panel shown and hidden by catToggleBtn.
     */
    private boolean useSidebar;

    private final CategoryAdapter catAdapter = new CategoryAdapter();
    private final PosterAdapter posterAdapter = new PosterAdapter();

    /**
     * Pending notifyFilter run posted by the text watcher; each keystroke cancels and replaces it,
     * and cancelSearchDebounce nulls it.
     */
    private Runnable searchDebounce;
    /**
     * Raised around every programmatic setText on searchInput so the watcher does not schedule a
     * filter request for text the code itself wrote.
     */
    private boolean suppressingWatcher;
    /**
     * Copies of the last bound data, kept so rebuildForConfiguration can repopulate the new views
     * without asking the host again.
     */
    private List<DalModels.CategoryItem> lastBoundCategories = Collections.emptyList();
    private List<DalModels.MediaItem> lastBoundItems = Collections.emptyList();
    private List<DalModels.MediaItem> lastBoundCrossItems = Collections.emptyList();
    /** Quando o user clica "Ver todos" via pill, guardamos a categoria que ele
     *  estava — pra poder voltar se clicar de novo. */
    private String savedScopeCategoryId = null;
    /** Último page vinculado — reaplicado em rebuildForConfiguration(). */
    private DalModels.CatalogPage lastBoundPage;
    /**
     * Other kind reported by the last page ("series" or something else, shown as movies); empty
     * means no cross button and no cross section. lastCrossTitle is the header text for that
     * section, or empty.
     */
    private String lastCrossKind = "";
    private String lastCrossTitle = "";

    /**
     * Kinds handled in this code are "movie", "series", "favorites" and "history"; any other value
     * gets the "Continuar assistindo" title.
     */
    private String currentKind = "movie";
    /**
     * Empty string means no category, i.e. all categories; code compares against "" rather than
     * null.
     */
    private String selectedCategoryId = "";
    private String sortMode = SORT_DEFAULT;
    private String sortButtonLabel = "Ordenar";
    /** No TV, o próximo bindData() define o foco inicial (poster, categoria ou voltar). */
    private boolean pendingInitialTvFocus;
    /** Após escolher/desbloquear categoria no DPAD, o primeiro bindData() foca no menu lateral. */
    private boolean pendingKeepCategoryFocus;
    /** Após mudar categoria por DPAD, mantém a nova opção visível no menu lateral. */
    private boolean pendingScrollSelectedCategory;

    public CatalogView(Context context, DalImageLoader images, Listener listener) {
        super(context);
        this.images = images;
        this.listener = listener;
        setBackground(new GradientDrawable(
                GradientDrawable.Orientation.BL_TR,
                new int[]{0xFF080C18, 0xFF0F1A30, 0xFF1F1124}
        ));
        // Builds all child views and wires the initial focus graph; data arrives later through the
        // bind methods.
        buildLayout();
    }

    /** Rebuild completo por causa de configuration change. */
    public void rebuildForConfiguration() {
        // Values are captured before buildLayout because it replaces searchInput, emptyView and
        // the other views, and the new ones would start blank; currentQuery here still reads the
        // old input.
        String keepKind = currentKind;
        String keepCat = selectedCategoryId;
        String keepSort = sortMode;
        String keepSortLabel = sortButtonLabel;
        String keepQuery = currentQuery();
        // Remembers whether an empty-state message (loading or error text) was showing so it can
        // be shown again on the new views.
        boolean keepEmpty = emptyStateBox != null && emptyStateBox.getVisibility() == View.VISIBLE;
        CharSequence keepEmptyText = emptyView != null ? emptyView.getText() : "";

        // buildLayout does not touch these state fields, but they are reassigned from the snapshot
        // anyway so the rebuilt header reflects exactly what was on screen.
        buildLayout();
        currentKind = keepKind;
        selectedCategoryId = keepCat;
        sortMode = keepSort;
        sortButtonLabel = keepSortLabel;

        String kindTitle = "movie".equals(keepKind) ? "Filmes"
                : ("series".equals(keepKind) ? "Séries"
                : ("favorites".equals(keepKind) ? "Favoritos" : "Continuar assistindo"));
        titleView.setText(kindTitle);
        boolean hideCategories = "favorites".equals(keepKind) || "history".equals(keepKind);
        // Without a sidebar the category panel starts collapsed after a rebuild, even if it was
        // open before.
        categoryRv.setVisibility(hideCategories || !useSidebar ? View.GONE : View.VISIBLE);
        DalTheme.updatePillButton(sortBtn, null, sortButtonLabel != null ? sortButtonLabel : "Ordenar");
        // Writing the saved query back must not fire the watcher, otherwise a rotation would send
        // a new filter request 280 ms later.
        suppressingWatcher = true;
        searchInput.setText(keepQuery);
        suppressingWatcher = false;
        // The message is restored only when nothing was bound, e.g. during loading; otherwise the
        // last page is rebound so scope and cross buttons come back, and bindData is the fallback
        // when only plain lists were bound.
        if (keepEmpty && keepEmptyText != null && keepEmptyText.length() > 0
                && lastBoundItems.isEmpty() && lastBoundCrossItems.isEmpty()) {
            emptyView.setText(keepEmptyText);
            emptyStateBox.setVisibility(View.VISIBLE);
        } else if (lastBoundPage != null) {
            bindPage(lastBoundPage);
        } else {
            bindData(lastBoundCategories, lastBoundItems);
        }
    }

    // ─────────────────────── Layout ───────────────────────

    private void buildLayout() {
        // removeAllViews lets this run again on rebuild; catToggleBtn is reset because it is only
        // recreated when there is no sidebar, and wireDpadFocusGraph treats null as absent.
        removeAllViews();
        catToggleBtn = null;

        Context c = getContext();
        boolean landscape = DalTheme.isLandscape(c);
        // Side padding is 18dp in landscape and 10dp in portrait before DalTheme adjusts it for TV
        // safe areas; the top also adds the status bar inset.
        int hPad = DalTheme.tvSafeHPad(c, landscape ? 18 : 10);
        int topPad = DalTheme.tvSafeVPad(c, 10) + DalTheme.statusBarTopInset(c);
        int bottomPad = DalTheme.tvSafeVPad(c, 8);

        LinearLayout root = new LinearLayout(c);
        root.setOrientation(LinearLayout.VERTICAL);
        DalTheme.applyCutoutSafePadding(
                root,
                hPad,
                topPad,
                DalTheme.tvSafeHPad(c, landscape ? 18 : 10),
                bottomPad
        );

        // ---- Linha 1: back + título + busca + ordenar + toggle categorias ----
        LinearLayout row1 = new LinearLayout(c);
        // Layout params below use -1 for MATCH_PARENT and -2 for WRAP_CONTENT.
        row1.setOrientation(LinearLayout.HORIZONTAL);
        row1.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams row1Lp = new LinearLayout.LayoutParams(-1, -2);
        row1Lp.bottomMargin = DalTheme.dp(c, 10);

        backBtn = DalTheme.buildPillButton(c, DalIcons.Kind.ARROW_LEFT, "Início", false);
        // Generated ids are required because wireDpadFocusGraph links views through
        // setNextFocus*Id, which only works with real ids.
        backBtn.setId(View.generateViewId());
        backBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // The keyboard is hidden before leaving so it does not stay open over the home screen.
            hideKeyboard();
            if (listener != null) listener.onBackHome();
        }});
        LinearLayout.LayoutParams backLp = new LinearLayout.LayoutParams(-2, -2);
        backLp.rightMargin = DalTheme.dp(c, 10);
        row1.addView(backBtn, backLp);

        LinearLayout titles = new LinearLayout(c);
        titles.setOrientation(LinearLayout.VERTICAL);
        titleView = DalTheme.label(c, "Filmes", 19, 0xFFF8FAFC, true);
        countView = DalTheme.label(c, "", 11, 0xFFCBD5E1, false);
        titles.addView(titleView);
        titles.addView(countView);
        LinearLayout.LayoutParams titlesLp = new LinearLayout.LayoutParams(-2, -2);
        titlesLp.rightMargin = DalTheme.dp(c, 12);
        row1.addView(titles, titlesLp);

        searchBox = new LinearLayout(c);
        searchBox.setId(View.generateViewId());
        searchBox.setOrientation(LinearLayout.HORIZONTAL);
        searchBox.setGravity(Gravity.CENTER_VERTICAL);
        searchBox.setBackground(DalTheme.inputBackground(c));
        searchBox.setPadding(DalTheme.dp(c, 10), 0, DalTheme.dp(c, 10), 0);
        searchBox.setFocusable(true);
        // Tap ou DPAD centro na searchBox habilita o EditText interno e abre o teclado.
        searchBox.setClickable(true);
        // The outer box takes the D-pad focus; a click on it is the step that makes the inner
        // EditText focusable, focuses it and asks the input method to show the keyboard.
        searchBox.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            searchInput.setFocusable(true);
            searchInput.setFocusableInTouchMode(true);
            searchInput.requestFocus();
            InputMethodManager mgr = (InputMethodManager)
                    getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (mgr != null) mgr.showSoftInput(searchInput, 0);
        }});

        ImageView magnifier = new ImageView(c);
        int magSize = DalTheme.dp(c, 16);
        magnifier.setImageDrawable(DalIcons.icon(DalIcons.Kind.SEARCH, magSize, 0xFF94A3B8));
        LinearLayout.LayoutParams magLp = new LinearLayout.LayoutParams(magSize, magSize);
        magLp.rightMargin = DalTheme.dp(c, 8);
        searchBox.addView(magnifier, magLp);

        searchInput = new EditText(c);
        searchInput.setHint("Digite o nome do filme ou série...");
        searchInput.setHintTextColor(0xFF94A3B8);
        searchInput.setTextColor(0xFFF8FAFC);
        searchInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        searchInput.setSingleLine(true);
        searchInput.setBackgroundColor(Color.TRANSPARENT);
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Começa NÃO-focável: o EditText só vira focusable quando o usuário toca
        // (touch) ou aperta DPAD centro. Isso preserva D-pad fazer cycle entre
        // searchBox ↔ sortBtn sem entrar no EditText acidentalmente.
        // O click/tap na linha já cobre esse caminho (searchBox.onClick).
        searchInput.setFocusable(false);
        // Touch-mode focus is also turned off so a tap goes through the click listener below,
        // which performs the enable-and-show sequence.
        searchInput.setFocusableInTouchMode(false);
        searchInput.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // Re-habilita foco + abre teclado.
            searchInput.setFocusable(true);
            searchInput.setFocusableInTouchMode(true);
            searchInput.requestFocus();
            InputMethodManager mgr = (InputMethodManager)
                    getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (mgr != null) mgr.showSoftInput(searchInput, 0);
        }});
        // Debounce: each edit removes the pending run and posts a new one 280 ms out, so typing
        // three letters quickly sends a single filter request 280 ms after the last letter.
        searchInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                if (suppressingWatcher) return;
                if (searchDebounce != null) handler.removeCallbacks(searchDebounce);
                searchDebounce = new Runnable() { @Override public void run() { notifyFilter(); } };
                handler.postDelayed(searchDebounce, 280L);
            }
        });
        // The first runnable submits the search at once and drops the pending debounce so the same
        // query is not sent twice; the second only hides the keyboard.
        DalTheme.wireTvSearchBox(
                searchBox,
                searchInput,
                new Runnable() { @Override public void run() {
                    if (searchDebounce != null) handler.removeCallbacks(searchDebounce);
                    notifyFilter();
                }},
                new Runnable() { @Override public void run() { hideKeyboard(); } }
        );
        // Zero width with weight 1 makes the EditText take the remaining space in the box, just as
        // searchLp does for the box inside row1.
        searchBox.addView(searchInput, new LinearLayout.LayoutParams(0, DalTheme.dp(c, 38), 1));
        LinearLayout.LayoutParams searchLp = new LinearLayout.LayoutParams(0, -2, 1);
        searchLp.rightMargin = DalTheme.dp(c, 8);
        row1.addView(searchBox, searchLp);

        // Must be decided before the sort button and category list are built, since both the
        // toggle button and the category layout depend on it.
        useSidebar = DalTheme.useCategorySidebar(c);

        sortBtn = DalTheme.buildPillButton(c, null, "Ordenar", false);
        sortBtn.setId(View.generateViewId());
        sortBtn.setMinimumHeight(DalTheme.dp(c, 38));
        sortBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // A queued text request is dropped here; the sort choice's own notifyFilter already
            // carries the current text.
            cancelSearchDebounce();
            showSortMenu(v);
        }});
        row1.addView(sortBtn);

        // The toggle exists only without a sidebar; with a sidebar the category list is always on
        // screen.
        if (!useSidebar) {
            catToggleBtn = DalTheme.buildPillButton(c, null, "Categorias", false);
            catToggleBtn.setId(View.generateViewId());
            catToggleBtn.setMinimumHeight(DalTheme.dp(c, 38));
            LinearLayout.LayoutParams toggleLp = new LinearLayout.LayoutParams(-2, -2);
            toggleLp.leftMargin = DalTheme.dp(c, 6);
            catToggleBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                if (categoryRv != null) {
                    // Opening or closing the panel changes which view sits below the header, so
                    // the focus graph is rewired right after.
                    categoryRv.setVisibility(categoryRv.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    wireDpadFocusGraph();
                }
            }});
            row1.addView(catToggleBtn, toggleLp);
        }
        root.addView(row1, row1Lp);

        // ---- Linha 1.5: busca em outras categorias (contador + toggle) ----
        searchScopeBar = new LinearLayout(c);
        // The bar stays hidden until bindPage finds a scope or cross button to show.
        searchScopeBar.setOrientation(LinearLayout.HORIZONTAL);
        searchScopeBar.setGravity(Gravity.CENTER_VERTICAL);
        searchScopeBar.setVisibility(View.GONE);
        LinearLayout.LayoutParams scopeLp = new LinearLayout.LayoutParams(-1, -2);
        scopeLp.bottomMargin = DalTheme.dp(c, 8);

        searchScopeBtn = DalTheme.buildPillButton(c, DalIcons.Kind.SEARCH, "Ver todos", false);
        searchScopeBtn.setId(View.generateViewId());
        searchScopeBtn.setMinimumHeight(DalTheme.dp(c, 34));
        searchScopeBtn.setVisibility(View.GONE);
        // Toggles between one category and all categories during a search. Example: inside
        // category "12", a tap saves "12" and clears the selection so all categories are searched;
        // the label then offers to go back, and the next tap restores "12" and forgets the saved
        // value.
        searchScopeBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            cancelSearchDebounce();
            boolean inCategory = !selectedCategoryId.isEmpty();
            if (!inCategory && savedScopeCategoryId != null && selectedCategoryId.isEmpty()) {
                // Estamos em "Ver todos" — voltar pra categoria salva
                selectedCategoryId = savedScopeCategoryId;
                savedScopeCategoryId = null;
            } else {
                // Estamos dentro de uma categoria — salvar e buscar em todas
                savedScopeCategoryId = selectedCategoryId;
                selectedCategoryId = "";
            }
            // The next bindData will scroll the category list to the restored or cleared
            // selection.
            pendingScrollSelectedCategory = true;
            catAdapter.notifyDataSetChanged();
            notifyFilter();
        }});

        LinearLayout.LayoutParams scopeBtnLp = new LinearLayout.LayoutParams(-2, -2);
        scopeBtnLp.rightMargin = DalTheme.dp(c, 8);
        searchScopeBar.addView(searchScopeBtn, scopeBtnLp);

        // Botão pra CROSS-KIND (filmes ↔ séries): repassa a busca ao host.
        searchCrossBtn = DalTheme.buildPillButton(c, DalIcons.Kind.SERIES, "Em Séries ›", false);
        searchCrossBtn.setId(View.generateViewId());
        searchCrossBtn.setMinimumHeight(DalTheme.dp(c, 34));
        searchCrossBtn.setVisibility(View.GONE);
        searchCrossBtn.setBackground(DalTheme.cardBackground(c, 0xCC5C1C34, 0xD82B1424, 0xFFE11D48, 999));
        // Hands the current query and the other kind to the host; without a cross kind from the
        // last page there is nothing to jump to.
        searchCrossBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            cancelSearchDebounce();
            if (listener == null || lastCrossKind.isEmpty()) return;
            hideKeyboard();
            listener.onCrossSearch(lastCrossKind, currentQuery());
        }});
        searchScopeBar.addView(searchCrossBtn, new LinearLayout.LayoutParams(-2, -2));

        root.addView(searchScopeBar, scopeLp);

        // ---- Linha 2: categorias + grade ----
        LinearLayout row2 = new LinearLayout(c);
        // Sidebar mode lays categories and content side by side; otherwise they stack vertically.
        row2.setOrientation(useSidebar ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

        categoryRv = new RecyclerView(c);
        categoryRv.setId(View.generateViewId());
        categoryRv.setLayoutManager(new LinearLayoutManager(c, RecyclerView.VERTICAL, false));
        // No item animator, so highlight changes and list refreshes redraw at once without change
        // animations.
        categoryRv.setItemAnimator(null);
        categoryRv.setItemViewCacheSize(20);
        categoryRv.setAdapter(catAdapter);
        int catW = DalTheme.categorySidebarWidthDp(c);
        LinearLayout.LayoutParams catLp;
        if (useSidebar) {
            catLp = new LinearLayout.LayoutParams(DalTheme.dp(c, catW), -1);
        } else {
            catLp = new LinearLayout.LayoutParams(-1, DalTheme.dp(c, 185));
        }
        if (useSidebar) catLp.rightMargin = DalTheme.dp(c, DalTheme.isCompactPhone(c) ? 8 : 12);
        else catLp.bottomMargin = DalTheme.dp(c, 8);
        row2.addView(categoryRv, catLp);

        FrameLayout contentArea = new FrameLayout(c);

        gridRv = new RecyclerView(c);
        gridRv.setId(View.generateViewId());
        // Column count comes from DalTheme; header rows of the poster adapter span every column,
        // so with 4 columns a header takes a whole row and cards take one cell each.
        final GridLayoutManager gridLm = new GridLayoutManager(c, DalTheme.posterColumns(c));
        gridLm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override public int getSpanSize(int position) {
                return posterAdapter.isHeader(position) ? gridLm.getSpanCount() : 1;
            }
        });
        gridRv.setLayoutManager(gridLm);
        gridRv.setItemAnimator(null);
        gridRv.setItemViewCacheSize(20);
        gridRv.setAdapter(posterAdapter);
        // Row heights change with the data, so fixed size is disabled.
        gridRv.setHasFixedSize(false);
        contentArea.addView(gridRv, new FrameLayout.LayoutParams(-1, -1));

        // The empty-state box is stacked over the grid in the same FrameLayout and covers it
        // whenever it is visible.
        emptyStateBox = new LinearLayout(c);
        emptyStateBox.setOrientation(LinearLayout.VERTICAL);
        emptyStateBox.setGravity(Gravity.CENTER);
        emptyStateBox.setPadding(DalTheme.dp(c, 20), DalTheme.dp(c, 20), DalTheme.dp(c, 20), DalTheme.dp(c, 20));
        emptyStateBox.setVisibility(View.GONE);
        emptyView = DalTheme.label(c, "Carregando…", 15, 0xFFCBD5E1, false);
        emptyView.setGravity(Gravity.CENTER);
        emptyStateBox.addView(emptyView);

        LinearLayout buttonsRowFallback = new LinearLayout(c);
        buttonsRowFallback.setOrientation(LinearLayout.HORIZONTAL);
        buttonsRowFallback.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams rowFallbackLp = new LinearLayout.LayoutParams(-2, -2);
        rowFallbackLp.topMargin = DalTheme.dp(c, 14);
        retryBtn = DalTheme.buildPillButton(c, DalIcons.Kind.REFRESH, "Tentar novamente", true);
        retryBtn.setId(View.generateViewId());
        retryBtn.setVisibility(View.GONE);
        retryBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            if (listener != null) listener.onRetry();
        }});
        buttonsRowFallback.addView(retryBtn);

        clearFilterBtn = DalTheme.buildPillButton(c, DalIcons.Kind.CLOSE, "Limpar busca", false);
        clearFilterBtn.setId(View.generateViewId());
        clearFilterBtn.setVisibility(View.GONE);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(-2, -2);
        lp2.leftMargin = DalTheme.dp(c, 10);
        clearFilterBtn.setLayoutParams(lp2);
        // Resets search text and category in one step: the text is cleared with the watcher
        // suppressed, the saved scope is forgotten, and a single filter request follows.
        clearFilterBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            cancelSearchDebounce();
            suppressingWatcher = true;
            searchInput.setText("");
            suppressingWatcher = false;
            savedScopeCategoryId = null;
            selectedCategoryId = "";
            catAdapter.notifyDataSetChanged();
            hideKeyboard();
            notifyFilter();
        }});
        buttonsRowFallback.addView(clearFilterBtn);
        emptyStateBox.addView(buttonsRowFallback, rowFallbackLp);
        contentArea.addView(emptyStateBox, new FrameLayout.LayoutParams(-1, -1));

        // The content area takes the remaining width beside the sidebar, or the remaining height
        // below the stacked panel.
        row2.addView(contentArea, new LinearLayout.LayoutParams(useSidebar ? 0 : -1, useSidebar ? -1 : 0, 1));
        root.addView(row2, new LinearLayout.LayoutParams(-1, 0, 1));

        addView(root, new FrameLayout.LayoutParams(-1, -1));

        // Focus links need the new view ids, so they are wired again after every build.
        wireDpadFocusGraph();
    }

    /** Faz o grid recalcular o span de colunas. */
    public void refreshColumns() {
        // Applies a new column count from DalTheme to the existing grid without rebuilding it.
        if (gridRv == null) return;
        if (gridRv.getLayoutManager() instanceof GridLayoutManager) {
            ((GridLayoutManager) gridRv.getLayoutManager()).setSpanCount(
                    DalTheme.posterColumns(getContext()));
        }
    }

    // ─────────────────────── API pública ───────────────────────

    /** Reinicia o catálogo para um novo kind, categoria e busca. */
    public void resetForEntry(String kind, String categoryId, String text) {
        // Prepares the screen for a new entry without requesting data; the host must fetch and
        // bind afterwards. Cross and scope state is cleared and pendingInitialTvFocus is raised so
        // the first bind on TV places the focus.
        cancelSearchDebounce();
        savedScopeCategoryId = null;
        lastCrossKind = "";
        lastCrossTitle = "";
        lastBoundCrossItems = Collections.emptyList();
        if (searchScopeBar != null) searchScopeBar.setVisibility(View.GONE);
        suppressingWatcher = true;
        pendingInitialTvFocus = true;
        pendingKeepCategoryFocus = false;
        currentKind = kind;
        selectedCategoryId = categoryId != null ? categoryId : "";
        sortMode = SORT_DEFAULT;
        // Sempre volta a searchInput pra estado NÃO-focável + teclado oculto.
        searchInput.setFocusable(false);
        // The query is written while suppressingWatcher is still raised, so an entry with preset
        // text does not schedule its own search.
        searchInput.setFocusableInTouchMode(false);
        searchInput.setText(text != null ? text : "");
        DalTheme.updatePillButton(sortBtn, null, "Ordenar");
        sortButtonLabel = "Ordenar";
        suppressingWatcher = false;
        hideKeyboard();
        String kindTitle = "movie".equals(kind) ? "Filmes"
                : ("series".equals(kind) ? "Séries"
                : ("favorites".equals(kind) ? "Favoritos" : "Continuar assistindo"));
        titleView.setText(kindTitle);
        countView.setText("");
        boolean hideCategories = "favorites".equals(kind) || "history".equals(kind);
        // Favorites and history have no categories; for other kinds the list is made visible here.
        categoryRv.setVisibility(hideCategories ? View.GONE : View.VISIBLE);
        wireDpadFocusGraph();
    }

    /**
     * Changes only the highlighted row; no filter request is sent.
     */
    public void selectCategory(String categoryId) {
        selectedCategoryId = categoryId != null ? categoryId : "";
        catAdapter.notifyDataSetChanged();
    }

    /** Após desbloquear categoria com PIN, seleciona-a e ajusta o foco DPAD. */
    public void onCategoryUnlocked(String categoryId) {
        // Called by the host after a PIN unlock; it does not request data, so the host still has
        // to fetch the category.
        selectedCategoryId = categoryId != null ? categoryId : "";
        pendingScrollSelectedCategory = true;
        // Sem sidebar, recolhe o picker de categorias.
        if (!useSidebar && categoryRv != null) {
            categoryRv.setVisibility(View.GONE);
            wireDpadFocusGraph();
            if (DalTheme.isTv(getContext())) pendingInitialTvFocus = true;
        } else if (DalTheme.isTv(getContext())) {
            pendingInitialTvFocus = false;
            pendingKeepCategoryFocus = true;
        }
        catAdapter.notifyDataSetChanged();
        if (useSidebar && DalTheme.isTv(getContext())) focusSelectedCategory();
    }

    public String currentSelectedCategoryId() { return selectedCategoryId != null ? selectedCategoryId : ""; }

    public String currentQuery() {
        if (searchInput == null) return "";
        Editable editable = searchInput.getText();
        return editable != null ? editable.toString() : "";
    }

    public String currentSortMode() { return sortMode; }

    // ─────────────────────── Foco D-pad (TV) ───────────────────────

    private void wireDpadFocusGraph() {
        // Returns until buildLayout has run. Rebuilt after every visibility change so D-pad moves
        // follow what is actually on screen; edges point a view at itself so focus stops there
        // instead of leaving the screen.
        if (backBtn == null || categoryRv == null || gridRv == null) return;

        boolean catVisible = categoryRv.getVisibility() == View.VISIBLE;
        boolean gridHasContent = posterAdapter.getItemCount() > 0;
        boolean retryVisible = retryBtn != null && retryBtn.getVisibility() == View.VISIBLE;
        boolean clearVisible = clearFilterBtn != null && clearFilterBtn.getVisibility() == View.VISIBLE;

        // Content target priority is grid (if it has rows), then retry, then clear filter, else
        // none. Example: empty grid, retry hidden, clear shown gives the clear button.
        int contentDown = gridHasContent
                ? gridRv.getId()
                : (retryVisible ? retryBtn.getId() : (clearVisible ? clearFilterBtn.getId() : View.NO_ID));
        View topRightTarget = searchBox.isFocusable() ? searchBox : sortBtn;

        // Back is the top-left corner, so LEFT and UP stay on it.
        backBtn.setNextFocusLeftId(backBtn.getId());
        backBtn.setNextFocusRightId(topRightTarget.getId());
        backBtn.setNextFocusUpId(backBtn.getId());
        backBtn.setNextFocusDownId(catVisible
                ? categoryRv.getId()
                : (contentDown != View.NO_ID ? contentDown : backBtn.getId()));

        // From the scope bar and search row, DOWN prefers content over the category list, unlike
        // back, which goes to the category list first.
        int backDownTarget = (contentDown != View.NO_ID) ? contentDown : (catVisible ? categoryRv.getId() : View.NO_ID);

        // Searchbox/sortBtn: DOWN vai pra scope bar (Ver todos / Em séries ›) quando
        // visível, senão pro conteúdo abaixo.
        boolean scopeBarVisible = searchScopeBar != null && searchScopeBar.getVisibility() == View.VISIBLE;
        // A scope button counts as reachable only if both it and its bar are visible.
        boolean scopeBtnVisible = scopeBarVisible && searchScopeBtn != null && searchScopeBtn.getVisibility() == View.VISIBLE;
        boolean crossBtnVisible = scopeBarVisible && searchCrossBtn != null && searchCrossBtn.getVisibility() == View.VISIBLE;
        int scopeDownTarget = View.NO_ID;
        if (scopeBtnVisible) scopeDownTarget = searchScopeBtn.getId();
        else if (crossBtnVisible) scopeDownTarget = searchCrossBtn.getId();
        // The search row goes down to the scope bar when it is shown, otherwise to content, then
        // categories.
        int searchFocusDown = scopeDownTarget != View.NO_ID ? scopeDownTarget : backDownTarget;

        if (searchBox.isFocusable()) {
            searchBox.setNextFocusLeftId(backBtn.getId());
            searchBox.setNextFocusRightId(sortBtn.getId());
            searchBox.setNextFocusUpId(searchBox.getId());
            // With no target below, DOWN stays on the search box.
            searchBox.setNextFocusDownId(searchFocusDown != View.NO_ID ? searchFocusDown : searchBox.getId());
        }

        sortBtn.setNextFocusLeftId((searchBox.isFocusable() ? searchBox : backBtn).getId());
        // RIGHT of sort reaches the category toggle when it exists, otherwise it is the right
        // edge.
        sortBtn.setNextFocusRightId((catToggleBtn != null ? catToggleBtn : sortBtn).getId());
        sortBtn.setNextFocusUpId(sortBtn.getId());
        sortBtn.setNextFocusDownId(searchFocusDown != View.NO_ID ? searchFocusDown : sortBtn.getId());

        // ── Scope bar (Ver todos) DOWN = conteúdo; UP = searchBox ──
        if (scopeBtnVisible) {
            // LEFT from the scope button reaches the sidebar only when it is present and visible,
            // else it stays put.
            int scopeLeftTarget = searchScopeBtn.getId();
            if (useSidebar && catVisible) scopeLeftTarget = categoryRv.getId();
            searchScopeBtn.setNextFocusLeftId(scopeLeftTarget);
            // Ver todos RIGHT: Em séries se visível, senão SI MESMO. NUNCA sortBtn.
            int scopeRightTarget = crossBtnVisible ? searchCrossBtn.getId() : searchScopeBtn.getId();
            searchScopeBtn.setNextFocusRightId(scopeRightTarget);
            searchScopeBtn.setNextFocusUpId((searchBox.isFocusable() ? searchBox : sortBtn).getId());
            searchScopeBtn.setNextFocusDownId(backDownTarget != View.NO_ID ? backDownTarget : searchScopeBtn.getId());
        }
        if (crossBtnVisible) {
            // Em séries LEFT: Ver todos se visível; senão categoria se sidebar; senão SI MESMO.
            int crossLeftTarget = scopeBtnVisible ? searchScopeBtn.getId()
                : (useSidebar && catVisible) ? categoryRv.getId()
                : searchCrossBtn.getId();
            // LEFT from the cross button prefers the scope button, then a visible sidebar, else
            // itself; RIGHT is always the edge.
            searchCrossBtn.setNextFocusLeftId(crossLeftTarget);
            searchCrossBtn.setNextFocusRightId(searchCrossBtn.getId());
            // SEMPRE UP=sortBtn; DOWN=conteúdo.
            searchCrossBtn.setNextFocusUpId(sortBtn.getId());
            searchCrossBtn.setNextFocusDownId(backDownTarget != View.NO_ID ? backDownTarget : searchCrossBtn.getId());
        }

        if (catToggleBtn != null) {
            catToggleBtn.setNextFocusLeftId(sortBtn.getId());
            catToggleBtn.setNextFocusRightId(catToggleBtn.getId());
            catToggleBtn.setNextFocusUpId(catToggleBtn.getId());
            // DOWN from the toggle opens into the category panel when it is showing, otherwise
            // into content.
            catToggleBtn.setNextFocusDownId(catVisible
                    ? categoryRv.getId()
                    : (contentDown != View.NO_ID ? contentDown : catToggleBtn.getId()));
        }

        categoryRv.setNextFocusLeftId(categoryRv.getId());
        // RIGHT out of the list reaches content only with a sidebar; the stacked panel has nothing
        // to its right.
        categoryRv.setNextFocusRightId(useSidebar ? (contentDown != View.NO_ID ? contentDown : categoryRv.getId()) : categoryRv.getId());
        categoryRv.setNextFocusUpId(backBtn.getId());

        // Grid LEFT: sidebar quando visível, senão self — NUNCA searchBox.
        gridRv.setNextFocusLeftId(useSidebar && catVisible ? categoryRv.getId() : gridRv.getId());
        // UP from the grid returns to the scope bar when shown, otherwise to the search box or
        // sort button.
        gridRv.setNextFocusUpId(scopeDownTarget != View.NO_ID
                ? scopeDownTarget
                : (searchBox.isFocusable() ? searchBox : sortBtn).getId());

        if (retryBtn != null) {
            // The retry and clear buttons sit side by side: retry RIGHT goes to clear when
            // visible, and both use themselves as the DOWN edge.
            retryBtn.setNextFocusLeftId(useSidebar && catVisible ? categoryRv.getId() : retryBtn.getId());
            retryBtn.setNextFocusRightId(clearVisible ? clearFilterBtn.getId() : retryBtn.getId());
            retryBtn.setNextFocusUpId(scopeDownTarget != View.NO_ID
                    ? scopeDownTarget
                    : (searchBox.isFocusable() ? searchBox : backBtn).getId());
            retryBtn.setNextFocusDownId(retryBtn.getId());
        }
        if (clearFilterBtn != null) {
            int clearLeftTarget = retryVisible ? retryBtn.getId()
                    : (useSidebar && catVisible ? categoryRv.getId() : clearFilterBtn.getId());
            clearFilterBtn.setNextFocusLeftId(clearLeftTarget);
            clearFilterBtn.setNextFocusRightId(clearFilterBtn.getId());
            clearFilterBtn.setNextFocusUpId(scopeDownTarget != View.NO_ID
                    ? scopeDownTarget
                    : (searchBox.isFocusable() ? searchBox : backBtn).getId());
            clearFilterBtn.setNextFocusDownId(clearFilterBtn.getId());
        }

        // Category rows are separate views with their own links, so their RIGHT target is
        // refreshed as well.
        refreshCategoryRightFocus();
    }

    /**
     * Same priority as contentDown but without a sidebar returns NO_ID, which leaves RIGHT to the
     * framework default.
     */
    private int computeCategoryRightTarget() {
        if (!useSidebar) return View.NO_ID;
        if (gridRv != null && posterAdapter.getItemCount() > 0) return gridRv.getId();
        if (retryBtn != null && retryBtn.getVisibility() == View.VISIBLE) return retryBtn.getId();
        if (clearFilterBtn != null && clearFilterBtn.getVisibility() == View.VISIBLE) return clearFilterBtn.getId();
        return View.NO_ID;
    }

    /** Aplica o destino RIGHT em cada categoria visível. */
    private void refreshCategoryRightFocus() {
        // Only rows currently attached are updated; rows bound later get the same target in
        // onBindViewHolder.
        if (categoryRv == null) return;
        int rightTarget = computeCategoryRightTarget();
        for (int i = 0; i < categoryRv.getChildCount(); i++) {
            categoryRv.getChildAt(i).setNextFocusRightId(rightTarget);
        }
    }

    // ─────────────────────── Estados ───────────────────────

    public void setLoading(String message) {
        // Shows the message over an emptied grid; the cross section also disappears because the
        // one-argument submit adds none, while the last bound lists are left untouched.
        emptyView.setText(message);
        if (retryBtn != null) retryBtn.setVisibility(View.GONE);
        if (clearFilterBtn != null) clearFilterBtn.setVisibility(View.GONE);
        emptyStateBox.setVisibility(View.VISIBLE);
        posterAdapter.submit(new ArrayList<DalModels.MediaItem>());
        wireDpadFocusGraph();
    }

    public void bindError(String message) {
        // A pending first-poster focus is dropped so a late layout cannot take focus away from the
        // retry button.
        if (pendingGridFocusListener != null && gridRv != null) {
            gridRv.removeOnLayoutChangeListener(pendingGridFocusListener);
            pendingGridFocusListener = null;
        }
        // Cleared so a later rebuildForConfiguration does not rebind the stale page; with nothing
        // bound it restores the error text instead.
        lastBoundPage = null;
        lastBoundItems = Collections.emptyList();
        lastBoundCrossItems = Collections.emptyList();
        lastCrossKind = "";
        lastCrossTitle = "";
        if (searchScopeBtn != null) searchScopeBtn.setVisibility(View.GONE);
        if (searchCrossBtn != null) searchCrossBtn.setVisibility(View.GONE);
        if (searchScopeBar != null) searchScopeBar.setVisibility(View.GONE);
        posterAdapter.submit(new ArrayList<DalModels.MediaItem>());
        countView.setText("0 títulos");
        emptyView.setText(message == null || message.isEmpty() ? "Não foi possível carregar este catálogo." : message);
        if (retryBtn != null) retryBtn.setVisibility(View.VISIBLE);
        // The clear button is offered only when a search text or category could explain the
        // failure.
        boolean hasFilter = (currentQuery() != null && !currentQuery().trim().isEmpty()) || !selectedCategoryId.isEmpty();
        if (clearFilterBtn != null) clearFilterBtn.setVisibility(hasFilter ? View.VISIBLE : View.GONE);
        emptyStateBox.setVisibility(View.VISIBLE);
        wireDpadFocusGraph();
        // On TV the retry button gets focus after the next layout pass; the check is repeated
        // inside the post because a bind may have hidden the empty state meanwhile.
        if (DalTheme.isTv(getContext()) && retryBtn != null) {
            pendingInitialTvFocus = false;
            retryBtn.post(new Runnable() { @Override public void run() {
                if (emptyStateBox.getVisibility() == View.VISIBLE && retryBtn.getVisibility() == View.VISIBLE) {
                    retryBtn.requestFocus();
                }
            }});
        }
    }

    public void bindPage(DalModels.CatalogPage page) {
        // A null page is ignored and leaves the screen as it was.
        if (page == null) return;
        lastBoundPage = page;
        String query = currentQuery().trim();
        // Salva os cross-kind items ANTES de bindData — posterAdapter.submit()
        // precisa deles pra renderizar o bloco cruzado. Defaults vazios se o backend não trouxe.
        lastBoundCrossItems = page.crossItems != null ? new ArrayList<>(page.crossItems) : Collections.<DalModels.MediaItem>emptyList();
        lastCrossKind = page.crossKind != null ? page.crossKind : "";
        lastCrossTitle = (!lastBoundCrossItems.isEmpty() && !lastCrossKind.isEmpty())
                ? ("series".equals(lastCrossKind) ? "Séries encontradas (" : "Filmes encontrados (") + page.crossTotal + ")"
                : "";

        // Sem busca, descarta a categoria salva
        boolean queryEmpty = query.isEmpty();
        // With no query the scope toggle has no meaning, so a saved category is forgotten.
        if (queryEmpty) savedScopeCategoryId = null;

        boolean hideScopeBtn = "favorites".equals(currentKind) || "history".equals(currentKind);

        // ── "Ver todos": aparece quando há BUSCA; não mostra em FAV/history ──
        boolean showScopeBtn = false;
        if (!hideScopeBtn && !queryEmpty && searchScopeBtn != null) {
            if (savedScopeCategoryId != null && selectedCategoryId.isEmpty()) {
                // Já em "Ver todos" — botão de voltar
                DalTheme.updatePillButton(searchScopeBtn, DalIcons.Kind.CLOSE,
                        "Total (" + page.total + ") · Voltar p/ categoria");
                searchScopeBtn.setVisibility(View.VISIBLE);
                showScopeBtn = true;
            } else if (page.searchOtherCount > 0 && !selectedCategoryId.isEmpty()) {
                // Em categoria real com outros matches — botão de ir pra todas
                String scopeLabel;
                if (page.items != null && !page.items.isEmpty()) {
                    scopeLabel = "Outras cat.: +" + page.searchOtherCount + " · Ver todos ("
                            + page.searchTotalAll + ")";
                } else {
                    scopeLabel = "Nada aqui! Ver todos (" + page.searchTotalAll + ")";
                }
                DalTheme.updatePillButton(searchScopeBtn, DalIcons.Kind.SEARCH, scopeLabel);
                searchScopeBtn.setVisibility(View.VISIBLE);
                showScopeBtn = true;
            } else {
                searchScopeBtn.setVisibility(View.GONE);
            }
        } else if (searchScopeBtn != null) {
            searchScopeBtn.setVisibility(View.GONE);
        }

        // ── Cross-kind "Em Séries ›" / "Em Filmes ›" ──
        // Aparece na busca quando há matches no OUTRO tipo.
        boolean showCrossBtn = false;
        // The cross button depends on crossTotal, so it can show even when the page brought no
        // cross items to list. Example: crossKind "movie" and crossTotal 4 gives "Em Filmes (4)
        // ›".
        if (!hideScopeBtn && !queryEmpty && page.crossTotal > 0 && !lastCrossKind.isEmpty() && searchCrossBtn != null) {
            DalIcons.Kind icon = "series".equals(lastCrossKind) ? DalIcons.Kind.SERIES : DalIcons.Kind.MOVIE;
            String crossLabel = ("series".equals(lastCrossKind)
                    ? "Em Séries (" : "Em Filmes (") + page.crossTotal + ") ›";
            DalTheme.updatePillButton(searchCrossBtn, icon, crossLabel);
            searchCrossBtn.setVisibility(View.VISIBLE);
            showCrossBtn = true;
        } else if (searchCrossBtn != null) {
            searchCrossBtn.setVisibility(View.GONE);
        }
        if (searchScopeBar != null)
            searchScopeBar.setVisibility((showScopeBtn || showCrossBtn) ? View.VISIBLE : View.GONE);

        // bindData runs last so its focus wiring sees the scope bar visibility set above.
        bindData(page.categories, page.items);
    }

    /**
     * Also called directly by hosts; the cross section then reuses whatever the last bindPage,
     * bindError or resetForEntry left in lastCrossTitle and lastBoundCrossItems.
     */
    public void bindData(List<DalModels.CategoryItem> categories, List<DalModels.MediaItem> items) {
        // The keep-category flag is consumed on every bind, so it only affects the first bind
        // after a category choice.
        boolean keepCategoryFocus = pendingKeepCategoryFocus;
        pendingKeepCategoryFocus = false;
        lastBoundCategories = categories != null ? new ArrayList<>(categories) : Collections.<DalModels.CategoryItem>emptyList();
        lastBoundItems = items != null ? new ArrayList<>(items) : Collections.<DalModels.MediaItem>emptyList();
        // Rows whose id order is unchanged are updated in place, which keeps the focused category
        // row alive across binds.
        catAdapter.submitIfChanged(categories);
        if (pendingScrollSelectedCategory) {
            pendingScrollSelectedCategory = false;
            int selectedPos = catAdapter.findPosById(selectedCategoryId);
            if (selectedPos >= 0 && categoryRv != null) categoryRv.scrollToPosition(selectedPos);
        }
        posterAdapter.submit(items, lastCrossTitle, lastBoundCrossItems);

        // Count text: 0 main items with cross items shows the cross title, 1 gives "1 título", 5
        // gives "5 títulos".
        int mainCount = items == null ? 0 : items.size();
        if (mainCount == 0 && !lastBoundCrossItems.isEmpty()) {
            countView.setText(lastCrossTitle);
        } else {
            countView.setText(mainCount + (mainCount == 1 ? " título" : " títulos"));
        }

        boolean hasFilter = (currentQuery() != null && !currentQuery().trim().isEmpty()) || !selectedCategoryId.isEmpty();
        if (retryBtn != null) retryBtn.setVisibility(View.GONE);
        // Retry is always hidden after a successful bind; clear filter shows only for an empty
        // main list with a text or category filter.
        if (clearFilterBtn != null) clearFilterBtn.setVisibility(mainCount == 0 && hasFilter ? View.VISIBLE : View.GONE);
        wireDpadFocusGraph();

        // The empty state appears only when both the main list and the cross list are empty.
        boolean allEmpty = mainCount == 0 && lastBoundCrossItems.isEmpty();
        if (allEmpty) {
            emptyView.setText("Nenhum título encontrado.");
            emptyStateBox.setVisibility(View.VISIBLE);
        } else {
            emptyStateBox.setVisibility(View.GONE);
        }

        // Focus after a bind: keeping sidebar focus wins, then the one-shot initial TV focus goes
        // to the category list or back button when empty, or the first poster otherwise.
        if (keepCategoryFocus && DalTheme.isTv(getContext()) && useSidebar && categoryRv != null
                && categoryRv.getVisibility() == View.VISIBLE) {
            pendingInitialTvFocus = false;
            focusSelectedCategory();
            return;
        }

        // Once used, pendingInitialTvFocus is cleared so later binds in the same entry leave the
        // user's focus alone.
        if (allEmpty) {
            if (DalTheme.isTv(getContext()) && pendingInitialTvFocus) {
                pendingInitialTvFocus = false;
                if (categoryRv.getVisibility() == View.VISIBLE) focusSelectedCategory();
                else backBtn.requestFocus();
            }
        } else if (DalTheme.isTv(getContext()) && pendingInitialTvFocus) {
            pendingInitialTvFocus = false;
            // Após bindData as rows ainda não foram medidas; focusFirstPosterWhenReady
            // espera o layout antes de focar o 1º poster.
            focusFirstPosterWhenReady();
        }
    }

    /**
     * Falls back to the first row when the selected id is not in the list.
     */
    private void focusSelectedCategory() {
        if (categoryRv == null || catAdapter.rows.isEmpty()) return;
        int selectedPos = catAdapter.findPosById(selectedCategoryId);
        if (selectedPos < 0) selectedPos = 0;
        categoryRv.scrollToPosition(selectedPos);

        final int targetPos = selectedPos;
        // If the row is already laid out it is focused now; otherwise the attempt repeats after
        // the scroll's layout, and the list itself takes focus if the row still does not exist.
        RecyclerView.ViewHolder vh = categoryRv.findViewHolderForAdapterPosition(targetPos);
        if (vh != null && vh.itemView != null && (vh.itemView.hasFocus() || vh.itemView.requestFocus())) {
            return;
        }
        categoryRv.post(new Runnable() { @Override public void run() {
            if (categoryRv == null) return;
            RecyclerView.ViewHolder h = categoryRv.findViewHolderForAdapterPosition(targetPos);
            if (h != null && h.itemView != null) h.itemView.requestFocus();
            else categoryRv.requestFocus();
        }});
    }

    /**
     * Deterministic 64-bit string hash for stable ids: starts at a fixed seed and multiplies by 31
     * per character, wrapping on overflow. A result of -1 is mapped to 1 because -1 equals
     * RecyclerView.NO_ID, which a stable id must not be.
     */
    private static long stableHash64(String s) {
        long hash = 1125899906842597L;
        if (s == null) return hash;
        for (int i = 0; i < s.length(); i++) {
            hash = hash * 31L + s.charAt(i);
        }
        return hash == -1L ? 1L : hash;
    }

    /**
     * Returns the first child in layout order that can take focus; section headers are not
     * focusable, so they are skipped.
     */
    private View findFirstFocusableGridChild() {
        if (gridRv == null) return null;
        for (int i = 0; i < gridRv.getChildCount(); i++) {
            View child = gridRv.getChildAt(i);
            if (child != null && child.isFocusable()) return child;
        }
        return null;
    }

    /**
     * Aguarda a 1ª row ser inflada e medida antes de chamar requestFocus.
     *
     * Estratégia: tenta agora; se nenhum filho existe ainda, registra um
     * OnLayoutChangeListener que dispara em qualquer mudança de bounds e,
     * quando houver um filho focável, agenda o requestFocus no post()
     * (só se a view ainda não tiver foco).
     */
    private void focusFirstPosterWhenReady() {
        // Any older waiting listener is removed first, so only one ever exists. The posted request
        // checks hasFocus() of this whole view, so focus the user already moved anywhere inside
        // the catalog is not taken back.
        if (pendingGridFocusListener != null && gridRv != null) {
            gridRv.removeOnLayoutChangeListener(pendingGridFocusListener);
            pendingGridFocusListener = null;
        }
        View first = findFirstFocusableGridChild();
        if (first != null) {
            first.requestFocus();
            return;
        }
        pendingGridFocusListener = new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View v, int l, int t, int r, int b,
                                                 int ol, int ot, int or, int ob) {
                if (findFirstFocusableGridChild() == null) return;
                gridRv.removeOnLayoutChangeListener(this);
                if (pendingGridFocusListener == this) pendingGridFocusListener = null;
                gridRv.post(new Runnable() { @Override public void run() {
                    View c = findFirstFocusableGridChild();
                    if (c != null && !hasFocus()) c.requestFocus();
                }});
            }
        };
        gridRv.addOnLayoutChangeListener(pendingGridFocusListener);
    }

    // ─────────────────────── Filtros ───────────────────────

    private void cancelSearchDebounce() {
        // Drops a queued text search; used before every action that sends its own filter request.
        if (searchDebounce != null) {
            handler.removeCallbacks(searchDebounce);
            searchDebounce = null;
        }
    }

    /**
     * The single exit for filter requests; the raw, untrimmed text is sent, and nothing happens
     * without a listener.
     */
    private void notifyFilter() {
        if (listener == null) return;
        listener.onFilterChanged(currentKind, selectedCategoryId, searchInput.getText().toString(), sortMode);
    }

    /**
     * Re-sends the current filter unchanged.
     */
    public void refreshCurrent() { notifyFilter(); }

    /**
     * Menu item ids are indexes into opts, so the click handler maps back by index. Example:
     * choosing "Nome Z–A" (id 2) sets sortMode to "name_desc" and the button label to that text,
     * then requests data.
     */
    private void showSortMenu(View anchor) {
        PopupMenu menu = new PopupMenu(getContext(), anchor);
        final String[][] opts = {
                {SORT_DEFAULT, "Padrão"},
                {SORT_NAME_ASC, "Nome A–Z"},
                {SORT_NAME_DESC, "Nome Z–A"},
                {SORT_RATING_DESC, "Classificação"},
                {SORT_ADDED_DESC, "Recém-adicionados"},
                {SORT_ADDED_ASC, "Mais antigos"},
        };
        for (int i = 0; i < opts.length; i++) menu.getMenu().add(0, i, i, opts[i][1]);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override public boolean onMenuItemClick(MenuItem item) {
                sortMode = opts[item.getItemId()][0];
                sortButtonLabel = opts[item.getItemId()][1];
                DalTheme.updatePillButton(sortBtn, null, sortButtonLabel);
                notifyFilter();
                return true;
            }
        });
        menu.show();
    }

    /**
     * Besides hiding the keyboard, the EditText goes back to non-focusable so the next search
     * needs a deliberate click; any exception from these calls is ignored.
     */
    private void hideKeyboard() {
        try {
            if (searchInput.hasFocus()) searchInput.clearFocus();
            // Volta pra não-focável pra que o D-pad não consiga entrar nele
            // automaticamente.
            searchInput.setFocusable(false);
            searchInput.setFocusableInTouchMode(false);
            InputMethodManager mgr = (InputMethodManager)
                    getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (mgr != null) mgr.hideSoftInputFromWindow(getWindowToken(), 0);
        } catch (Exception ignore) {}
    }

    /**
     * Back handling in order: a non-empty query is cleared first and re-requested; then an open
     * stacked category panel is closed with focus on its toggle; then, with a sidebar, focus moves
     * from content or the header into the category list. Returns false when none applies so the
     * host handles back.
     */
    public boolean handleBackKey() {
        if (searchInput != null && searchInput.getText() != null && searchInput.getText().length() > 0) {
            cancelSearchDebounce();
            suppressingWatcher = true;
            searchInput.setText("");
            suppressingWatcher = false;
            savedScopeCategoryId = null;
            hideKeyboard();
            notifyFilter();
            return true;
        }
        if (categoryRv != null && categoryRv.getVisibility() == View.VISIBLE) {
            if (!useSidebar) {
                categoryRv.setVisibility(View.GONE);
                wireDpadFocusGraph();
                if (catToggleBtn != null) catToggleBtn.requestFocus();
                return true;
            }
            boolean inContent = (gridRv != null && gridRv.hasFocus())
                    || (emptyStateBox != null && emptyStateBox.hasFocus())
                    || (sortBtn != null && sortBtn.hasFocus())
                    || (searchBox != null && searchBox.hasFocus())
                    || (searchInput != null && searchInput.hasFocus());
            if (inContent && categoryRv.requestFocus()) return true;
        }
        return false;
    }

    /**
     * Cancels queued handler work, including the search debounce, so nothing runs against a
     * detached view.
     */
    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (pendingGridFocusListener != null && gridRv != null) {
            gridRv.removeOnLayoutChangeListener(pendingGridFocusListener);
            pendingGridFocusListener = null;
        }
        handler.removeCallbacksAndMessages(null);
    }

    // ─────────────────────── Adapters ───────────────────────

    private final class CategoryAdapter extends RecyclerView.Adapter<CatVH> {
        /**
         * Category rows and their fingerprints are parallel lists of equal length, which
         * submitIfChanged relies on.
         */
        private final List<DalModels.CategoryItem> rows = new ArrayList<DalModels.CategoryItem>();
        private final List<String> catFingerprints = new ArrayList<String>();

        CategoryAdapter() {
            setHasStableIds(true);
        }

        /**
         * Out-of-range positions return NO_ID instead of throwing; the "cat:" prefix is hashed
         * together with the id.
         */
        @Override public long getItemId(int position) {
            if (position < 0 || position >= rows.size()) return RecyclerView.NO_ID;
            return stableHash64("cat:" + rows.get(position).id);
        }

        /**
         * Covers every field the row displays, so a changed fingerprint means the row must be
         * redrawn.
         */
        private String catFingerprint(DalModels.CategoryItem item) {
            return item.id + "|" + (item.blocked ? "1" : "0") + "|"
                    + item.count + "|" + item.name;
        }

        int findPosById(String categoryId) {
            String wanted = categoryId != null ? categoryId : "";
            for (int i = 0; i < rows.size(); i++) {
                if (wanted.equals(rows.get(i).id)) return i;
            }
            return -1;
        }

        /**
         * Full replace when the size or id order differs; otherwise only rows whose fingerprint
         * changed are notified. Example: same 3 ids with the second count going from 10 to 12
         * triggers only notifyItemChanged(1). A null list is treated as empty, and the caller's
         * item objects are stored as they are.
         */
        void submitIfChanged(List<DalModels.CategoryItem> items) {
            List<DalModels.CategoryItem> next = items != null ? items : Collections.<DalModels.CategoryItem>emptyList();
            boolean sameSize = next.size() == rows.size() && next.size() == catFingerprints.size();
            boolean sameIds = sameSize;
            if (sameSize) {
                for (int i = 0; i < next.size(); i++) {
                    if (!rows.get(i).id.equals(next.get(i).id)) {
                        sameIds = false;
                        break;
                    }
                }
            }
            if (!sameIds) {
                rows.clear();
                catFingerprints.clear();
                for (int i = 0; i < next.size(); i++) {
                    DalModels.CategoryItem item = next.get(i);
                    rows.add(item);
                    catFingerprints.add(catFingerprint(item));
                }
                notifyDataSetChanged();
                return;
            }
            for (int i = 0; i < next.size(); i++) {
                DalModels.CategoryItem item = next.get(i);
                String fp = catFingerprint(item);
                if (!fp.equals(catFingerprints.get(i))) {
                    rows.set(i, item);
                    catFingerprints.set(i, fp);
                    notifyItemChanged(i);
                }
            }
        }

        /**
         * Rows take D-pad focus but not touch-mode focus, so a tap clicks at once instead of first
         * focusing.
         */
        @Override public CatVH onCreateViewHolder(ViewGroup parent, int viewType) {
            Context c = parent.getContext();
            final int p = DalTheme.isCompactPhone(c) ? 8 : 12;
            LinearLayout row = new LinearLayout(c);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setClickable(true);
            row.setFocusable(true);
            row.setFocusableInTouchMode(false);
            row.setPadding(
                    DalTheme.dp(c, p),
                    DalTheme.dp(c, DalTheme.isCompactPhone(c) ? 8 : 9),
                    DalTheme.dp(c, DalTheme.isCompactPhone(c) ? 7 : 10),
                    DalTheme.dp(c, DalTheme.isCompactPhone(c) ? 8 : 9)
            );
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(-1, -2);
            lp.bottomMargin = DalTheme.dp(c, 4);
            row.setLayoutParams(lp);
            return new CatVH(row);
        }

        @Override public void onBindViewHolder(final CatVH h, final int position) {
            final DalModels.CategoryItem item = rows.get(position);
            // Active means the row's id equals the current selection.
            final boolean active = item.id.equals(selectedCategoryId);

            // boundActive starts null, so the first bind always paints; later binds rebuild the
            // background only when the active state flips.
            if (h.boundActive == null || h.boundActive != active) {
                h.boundActive = active;
                h.container.setBackground(DalTheme.cardBackground(
                        h.container.getContext(),
                        active ? 0xE67E1637 : 0xB8182236,
                        active ? 0xEE351223 : 0xC7111829,
                        active ? 0xFFFF3658 : 0x554A5E82,
                        10));
                h.name.setTextColor(active ? 0xFFFFFFFF : 0xFFF8FAFC);
                h.count.setTextColor(active ? 0xFFE2E8F0 : 0xFFCBD5E1);
            }

            // LEFT volta ao destino padrão do framework.
            h.container.setNextFocusLeftId(View.NO_ID);
            // LEFT is left to the framework, while RIGHT follows the content target of the moment.
            h.container.setNextFocusRightId(computeCategoryRightTarget());

            h.name.setText((item.blocked ? "🔒 " : "") + item.name);
            // A negative count hides the counter.
            h.count.setVisibility(item.count >= 0 ? View.VISIBLE : View.GONE);
            h.count.setText(String.valueOf(item.count));

            h.container.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The position is read again at click time because the bound position can be
                    // stale after list changes.
                    int pos = h.getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION || pos >= rows.size()) return;
                    DalModels.CategoryItem clicked = rows.get(pos);
                    // A blocked category goes to the host for unlocking and the selection does not
                    // change.
                    if (clicked.blocked && listener != null) {
                        listener.onLockedCategoryClicked(currentKind, clicked.id);
                        return;
                    }
                    // The previous row is found so that only the old and new rows are redrawn;
                    // when they are the same, one notify is enough.
                    int oldPos = -1;
                    for (int i = 0; i < rows.size(); i++) {
                        if (rows.get(i).id.equals(selectedCategoryId)) { oldPos = i; break; }
                    }
                    selectedCategoryId = clicked.id;
                    savedScopeCategoryId = null;
                    cancelSearchDebounce();
                    if (oldPos >= 0) notifyItemChanged(oldPos);
                    if (pos != oldPos) notifyItemChanged(pos);
                    // Without a sidebar the picker closes after a choice and, on TV, the next bind
                    // focuses a poster; with a sidebar on TV focus stays on the category list.
                    if (!useSidebar && categoryRv != null) {
                        categoryRv.setVisibility(View.GONE);
                        wireDpadFocusGraph();
                        if (DalTheme.isTv(getContext())) pendingInitialTvFocus = true;
                    } else if (DalTheme.isTv(getContext())) {
                        pendingInitialTvFocus = false;
                        pendingKeepCategoryFocus = true;
                    }
                    notifyFilter();
                    if (useSidebar && DalTheme.isTv(getContext())) focusSelectedCategory();
                }
            });
        }

        @Override public int getItemCount() { return rows.size(); }
    }

    private static final class CatVH extends RecyclerView.ViewHolder {
        final LinearLayout container; final TextView name; final TextView count;
        /**
         * Last active state painted on this holder; null until the first bind.
         */
        Boolean boundActive;

        CatVH(LinearLayout v) {
            super(v);
            container = v;
            Context c = v.getContext();
            boolean compact = DalTheme.isCompactPhone(c);
            // Names wrap to at most two lines and are ellipsized after that.
            name = DalTheme.label(c, "", compact ? 11.5f : 12.5f, 0xFFF8FAFC, true);
            name.setSingleLine(false);
            name.setMaxLines(2);
            name.setEllipsize(TextUtils.TruncateAt.END);
            v.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
            count = DalTheme.label(c, "", compact ? 10 : 10.5f, 0xFFCBD5E1, false);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.leftMargin = DalTheme.dp(c, compact ? 4 : 6);
            v.addView(count, lp);
        }
    }

    /**
     * Rows and headers are parallel lists: a card has an item and a null header, and a section
     * header has a null item and its title.
     */
    private final class PosterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int TYPE_CARD = 0;
        private static final int TYPE_HEADER = 1;

        private final List<DalModels.MediaItem> rows = new ArrayList<DalModels.MediaItem>();
        /** Paralelo a rows — título do cabeçalho, ou null para cards. */
        private final List<String> headers = new ArrayList<String>();

        /**
         * Plain submit with no cross section.
         */
        void submit(List<DalModels.MediaItem> items) {
            submit(items, "", null);
        }

        /**
         * Main items come first, then, only when there are cross items and a non-empty title, one
         * header followed by the cross items. Example: 3 items and 2 cross items give 6 rows with
         * the header at position 3.
         */
        void submit(List<DalModels.MediaItem> items, String crossTitle, List<DalModels.MediaItem> crossItems) {
            rows.clear();
            headers.clear();
            if (items != null) {
                for (DalModels.MediaItem it : items) {
                    rows.add(it);
                    headers.add(null);
                }
            }
            if (crossItems != null && !crossItems.isEmpty() && crossTitle != null
                    && !crossTitle.isEmpty()) {
                rows.add(null);
                headers.add(crossTitle);
                for (DalModels.MediaItem it : crossItems) {
                    rows.add(it);
                    headers.add(null);
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Bounds-checked because the span lookup may ask about any position.
         */
        boolean isHeader(int position) {
            return position >= 0 && position < headers.size()
                    && headers.get(position) != null;
        }

        @Override public int getItemViewType(int position) {
            return isHeader(position) ? TYPE_HEADER : TYPE_CARD;
        }

        @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context c = parent.getContext();

            // Headers take no focus or clicks, so D-pad moves and findFirstFocusableGridChild pass
            // over them.
            if (viewType == TYPE_HEADER) {
                TextView header = DalTheme.label(c, "", 15, 0xFFFF3658, true);
                header.setFocusable(false);
                header.setFocusableInTouchMode(false);
                header.setClickable(false);
                GridLayoutManager.LayoutParams hlp = new GridLayoutManager.LayoutParams(-1, -2);
                hlp.setMargins(DalTheme.dp(c, 6), DalTheme.dp(c, 14), DalTheme.dp(c, 6), DalTheme.dp(c, 6));
                header.setLayoutParams(hlp);
                return new SectionHeaderVH(header);
            }

            LinearLayout card = new LinearLayout(c);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setClickable(true);
            card.setFocusable(true);
            card.setFocusableInTouchMode(false);
            card.setBackground(DalTheme.cardBackground(c, 0xCC162033, 0xDB0F1625, 0x7A475D82, 12));
            int padding = DalTheme.dp(c, 4);
            card.setPadding(padding, padding, padding, DalTheme.dp(c, 8));
            GridLayoutManager.LayoutParams glp = new GridLayoutManager.LayoutParams(-1, -2);
            int margin = DalTheme.dp(c, 5);
            glp.setMargins(margin, margin, margin, margin);
            card.setLayoutParams(glp);

            // On TV a focused card grows to 104% over 85 ms and shrinks back when focus leaves.
            if (DalTheme.isTv(c)) {
                card.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override public void onFocusChange(View v, boolean hasFocus) {
                        v.animate().scaleX(hasFocus ? 1.04f : 1f).scaleY(hasFocus ? 1.04f : 1f).setDuration(85).start();
                    }
                });
            }
            return new PosterVH(card);
        }

        @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof SectionHeaderVH) {
                ((SectionHeaderVH) holder).label.setText(headers.get(position));
                return;
            }

            final PosterVH h = (PosterVH) holder;
            final DalModels.MediaItem item = rows.get(position);
            // The header branch has returned already, so rows.get(position) is never null here.
            h.title.setText(item.displayName());

            // A locked item shows only "PIN necessário" without the year; otherwise the kind label
            // plus the year when present, e.g. a series from "2019" reads "Série · 2019", and
            // unknown kinds read "Filme".
            String kindLabel = item.locked
                    ? "PIN necessário"
                    : ("series".equals(item.kind) ? "Série"
                    : ("episode".equals(item.kind) ? "Episódio"
                    : ("live".equals(item.kind) ? "Ao vivo" : "Filme")))
                    + (item.year.isEmpty() ? "" : " · " + item.year);
            h.meta.setText(kindLabel);

            // The favorite state is asked of the host on every bind, so a refresh of the item
            // updates the badge.
            boolean fav = listener != null && listener.isFavorite(item);
            h.favBadge.setVisibility(fav ? View.VISIBLE : View.GONE);

            h.lockOverlay.setVisibility(item.locked ? View.VISIBLE : View.GONE);

            // Progress is shown only past 2 seconds with a known duration, and the percentage is
            // capped at 100.
            boolean hasProgress = item.positionSec > 2 && item.savedDurationSec > 0;
            h.progress.setVisibility(hasProgress ? View.VISIBLE : View.GONE);
            if (hasProgress) {
                h.progress.setProgress((int) Math.min(100,
                        Math.round((item.positionSec / item.savedDurationSec) * 100)));
            }

            Context c = h.poster.getContext();
            // A locked item passes no image address to the loader, or clears the poster when there
            // is no loader, so a recycled holder does not keep another item's image.
            if (item.locked) {
                // Sem imagem exposta até desbloquear — o overlay já esconde, mas reforço seguro
                if (images != null) images.loadInto(h.poster, "", 0, 0);
                else h.poster.setImageDrawable(null);
            } else if (images != null) {
                // Images are requested at 160x230dp, roughly the poster frame's proportions.
                images.loadInto(h.poster, item.displayImage(),
                        DalTheme.dp(c, 160), DalTheme.dp(c, 230));
            }

            // Locked items also go to onItemClicked; the host decides how to handle them.
            h.card.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                hideKeyboard();
                if (listener != null) listener.onItemClicked(item);
            }});
        }

        @Override public int getItemCount() { return rows.size(); }
    }

    /**
     * Card layout: a poster frame holding the image, favorite badge, lock overlay and progress
     * bar, then the title and meta lines below.
     */
    static final class PosterVH extends RecyclerView.ViewHolder {
        final LinearLayout card;
        final ImageView poster;
        final FrameLayout lockOverlay;
        final ProgressBar progress;
        final ImageView favBadge;
        final TextView title, meta;

        PosterVH(LinearLayout v) {
            super(v);
            card = v;
            Context c = v.getContext();

            // The frame's height follows its width at a 1.45 ratio, e.g. 200px wide gives 290px
            // tall; with no width yet it falls back to 190dp.
            FrameLayout posterFrame = new FrameLayout(c) {
                @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    int w = MeasureSpec.getSize(widthMeasureSpec);
                    int h = w > 0 ? Math.round(w * 1.45f) : DalTheme.dp(getContext(), 190);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                }
            };
            posterFrame.setBackgroundColor(0xFF192236);
            poster = new ImageView(c);
            poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
            posterFrame.addView(poster, new FrameLayout.LayoutParams(-1, -1));

            favBadge = new ImageView(c);
            int fbSize = DalTheme.dp(c, 16);
            favBadge.setImageDrawable(DalIcons.icon(DalIcons.Kind.FAVORITES_FILLED, fbSize, 0xFFFF3658));
            FrameLayout.LayoutParams fbLp = new FrameLayout.LayoutParams(fbSize, fbSize, Gravity.TOP | Gravity.END);
            fbLp.setMargins(0, DalTheme.dp(c, 6), DalTheme.dp(c, 6), 0);
            posterFrame.addView(favBadge, fbLp);

            lockOverlay = new FrameLayout(c);
            lockOverlay.setBackgroundColor(0xBB080C18);
            ImageView lockIcon = new ImageView(c);
            int lockSize = DalTheme.dp(c, 30);
            lockIcon.setImageDrawable(DalIcons.icon(DalIcons.Kind.LOCK, lockSize, 0xFFF8FAFC));
            lockOverlay.addView(lockIcon, new FrameLayout.LayoutParams(lockSize, lockSize, Gravity.CENTER));
            // The overlay is added after the image and badge, so it covers both when shown.
            posterFrame.addView(lockOverlay, new FrameLayout.LayoutParams(-1, -1));

            progress = new ProgressBar(c, null, android.R.attr.progressBarStyleHorizontal);
            progress.setMax(100);
            // A 4dp progress strip pinned to the bottom edge of the poster.
            posterFrame.addView(progress, new FrameLayout.LayoutParams(-1, DalTheme.dp(c, 4), Gravity.BOTTOM));
            v.addView(posterFrame, new LinearLayout.LayoutParams(-1, -2));

            title = DalTheme.label(c, "", 13, 0xFFF8FAFC, true);
            title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);
            int p = DalTheme.dp(c, 6);
            title.setPadding(p, DalTheme.dp(c, 6), p, 0);
            v.addView(title);

            meta = DalTheme.label(c, "", 10.5f, 0xFFCBD5E1, false);
            meta.setSingleLine(true);
            meta.setEllipsize(TextUtils.TruncateAt.END);
            meta.setPadding(p, DalTheme.dp(c, 2), p, 0);
            v.addView(meta);
        }
    }

    /**
     * Holder for the full-width cross-results title row.
     */
    private static final class SectionHeaderVH extends RecyclerView.ViewHolder {
        final TextView label;

        SectionHeaderVH(TextView v) {
            super(v);
            label = v;
        }
    }
}

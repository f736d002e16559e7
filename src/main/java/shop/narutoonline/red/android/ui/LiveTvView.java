/*
 * Builds and drives a live TV browsing screen with a category list, a searchable and sortable
 * channel list, a 16:9 preview panel that can host a docked native player, and an on-screen
 * numeric channel entry overlay. The view makes no decisions about data or playback itself. Filter
 * changes leave through notifyFilter to the Listener, and the host answers by calling bindPage or
 * bindData, bindActiveChannel, bindEpg, setLoading or bindError. buildLayout creates every view
 * from scratch and can run again through rebuildForConfiguration, which carries search text, the
 * empty state, the preview binding and the player across the rebuild. After each visibility or
 * enabled-state change the explicit D-pad focus graph is rewired. The search debounce and the
 * numeric-entry timers run on one main-thread Handler that is cleared on detach.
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
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import shop.narutoonline.red.android.data.DalImageLoader;
import shop.narutoonline.red.android.data.DalModels;
import shop.narutoonline.red.android.player.DalRedNativePlayer;

/**
 * FrameLayout root that stacks two children: rootLayout, which holds the whole screen, and the zap
 * overlay above it. Both are recreated by every buildLayout call.
 */
public final class LiveTvView extends FrameLayout {

    /**
     * Host callbacks. isFavorite and activePlayingChannelId are called during every channel row
     * bind, so they run once per bound row and should answer quickly.
     */
    public interface Listener {
        void onBackHome();
        /**
         * categoryId is empty when no category filter is applied. searchQuery is the raw,
         * untrimmed search text. sortMode is one of the keys in showSortMenu, or "default".
         */
        void onFilterChanged(String categoryId, String searchQuery, String sortMode);
        void onChannelClicked(DalModels.MediaItem item);
        void onRetry();
        void onExpandFullscreen();
        void onTogglePreviewPause();
        void onTogglePreviewFavorite();
        void onOpenFullGuide(DalModels.MediaItem item);
        void onOpenPlayerSettings();
        boolean isFavorite(DalModels.MediaItem item);
        String activePlayingChannelId();
        /**
         * Called instead of selecting a blocked category. The selection stays unchanged until the
         * host calls onCategoryUnlocked.
         */
        void onLockedCategoryClicked(String categoryId);
        void onOpenSports();
        /**
         * Receives the typed channel number, which is always between 1 and 9999 because the buffer
         * holds at most four digits and zero is never sent.
         */
        void onSelectChannelByNumber(int number);
    }

    private final DalImageLoader images;
    private final Listener listener;
    /**
     * Main-thread handler for the search debounce and the numeric commit and hide tasks.
     * onDetachedFromWindow removes everything posted to it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private LinearLayout rootLayout;
    private EditText searchInput;
    /**
     * The currently pending debounce runnable. Each edit replaces it, so at most one is queued.
     */
    private Runnable searchDebounce;
    /**
     * Set to true around programmatic setText calls so that the TextWatcher does not schedule a
     * filter notification for text the user did not type.
     */
    private boolean suppressingWatcher;

    private TextView emptyMsgView;
    private LinearLayout emptyStateBox;
    private LinearLayout retryBtn;
    private LinearLayout clearFilterBtn;

    private FrameLayout previewMount;
    private LinearLayout previewEmptyState;
    private FrameLayout previewColumn;
    private LinearLayout fullscreenBtn;
    private LinearLayout playerSettingsBtn;
    private TextView zapOsdView;
    private LinearLayout sportsBtn;

    /**
     * Recreates the layout, for example after a configuration change, and restores the visible
     * state onto the new views. The docked player is taken out of the old mount first, because
     * buildLayout discards the old rootLayout together with that mount.
     */
    public void rebuildForConfiguration() {
        DalRedNativePlayer savedPlayer = null;
        if (previewMount != null) {
            // Walks backwards so that removing a child does not shift the children not yet
            // visited. Every player child is removed, and the one kept is the last one found,
            // which is the lowest index.
            for (int i = previewMount.getChildCount() - 1; i >= 0; i--) {
                android.view.View child = previewMount.getChildAt(i);
                if (child instanceof DalRedNativePlayer) {
                    savedPlayer = (DalRedNativePlayer) child;
                    previewMount.removeViewAt(i);
                }
            }
        }

        // All of this state is read from the old views and caches before buildLayout replaces
        // them. Reading it afterwards would only return defaults.
        String savedQuery = searchInput != null && searchInput.getText() != null ? searchInput.getText().toString() : "";
        boolean emptyVisible = emptyStateBox != null && emptyStateBox.getVisibility() == View.VISIBLE;
        CharSequence savedEmptyMessage = emptyMsgView != null ? emptyMsgView.getText() : "";
        DalModels.MediaItem savedItem = activePreviewChannel;
        boolean savedPaused = lastBoundPaused;
        boolean savedFavorite = lastBoundFav;
        String savedStatusText = lastBoundStatus != null ? lastBoundStatus : "";
        List<DalModels.EpgItem> savedEpgList = lastEpgList;

        buildLayout();

        // Restores the query without triggering the watcher, so the rebuild does not send another
        // filter request.
        suppressingWatcher = true;
        searchInput.setText(savedQuery);
        suppressingWatcher = false;
        // The new sort button is always built with the default label, so only a label chosen by
        // the user needs to be applied again.
        if (!"Ordenar".equals(sortButtonLabel)) {
            DalTheme.updatePillButton(sortBtn, null, sortButtonLabel);
        }
        // An empty-state message that was on screen is restored as it was. Otherwise the box is
        // shown only when the channel adapter, which survives the rebuild, has no rows.
        if (emptyVisible && savedEmptyMessage != null && savedEmptyMessage.length() > 0) {
            emptyMsgView.setText(savedEmptyMessage);
            emptyStateBox.setVisibility(View.VISIBLE);
        } else {
            emptyStateBox.setVisibility(chAdapter.rows.isEmpty() ? View.VISIBLE : View.GONE);
        }

        // Clearing these caches stops bindActiveChannel and setPreviewControlsEnabled from
        // returning early against values that describe the old views. Because the cached id is now
        // null, bindActiveChannel treats the channel as new and empties lastEpgList, so the saved
        // guide list is bound again afterwards.
        lastBoundActiveId = null;
        lastBoundStatus = null;
        lastControlsEnabled = null;
        if (savedItem != null) {
            bindActiveChannel(savedItem, savedFavorite, savedPaused, savedStatusText);
            if (!savedEpgList.isEmpty()) {
                bindEpg(savedEpgList);
            }
        } else {
            setPreviewControlsEnabled(false);
        }

        // The player goes into the new mount only after the preview exists. attachDockedPlayer
        // also hides the placeholder and shows the preview column.
        if (savedPlayer != null) {
            attachDockedPlayer(savedPlayer);
        }
        // Runs last, because the steps above change visibility and enabled states that the focus
        // targets depend on.
        wireDpadFocusGraph();
    }

    private LinearLayout backBtn;

    private LinearLayout guideBtn;
    private LinearLayout catToggleBtn;
    private RecyclerView categoryRv;
    private RecyclerView channelRv;

    private final CategoryAdapter catAdapter = new CategoryAdapter();
    private final ChannelAdapter chAdapter = new ChannelAdapter();
    /**
     * Focus intents waiting for the next non-append bindData. Transfer moves focus to the first
     * channel. Keep returns focus to the selected category in the TV sidebar. Initial, set by
     * resetForEntry, focuses the playing channel or the first one.
     */
    private boolean pendingCategoryFocusTransfer;
    private boolean pendingKeepCategoryFocus;
    private boolean pendingInitialTvFocus;

    /**
     * An empty string means no category filter. hasFilter checks and the clear-filter action both
     * treat it that way.
     */
    private String selectedCategoryId = "";
    /**
     * Recomputed by every buildLayout. It chooses between a fixed sidebar and a toggled dropdown,
     * and the adapters read it when they bind rows.
     */
    private boolean useSidebar;

    private LinearLayout searchBox;
    private LinearLayout searchScopeBar;
    private LinearLayout searchScopeBtn;

    /**
     * Digits typed so far for numeric channel entry, capped at four.
     */
    private final StringBuilder numericBuffer = new StringBuilder();
    /**
     * Posted 1400 ms after the latest digit or backspace, so pausing ends the entry as if Enter
     * had been pressed.
     */
    private final Runnable numericCommitTask = new Runnable() {
        @Override public void run() { commitNumericZap(); }
    };
    /**
     * Hides the overlay. showNumericChannelResult schedules it 1200 ms after showing a result.
     */
    private final Runnable numericHideTask = new Runnable() {
        @Override public void run() {
            if (zapOsdView != null) zapOsdView.setVisibility(View.GONE);
        }
    };

    // Key code whose matching ACTION_UP must be consumed after a handled ACTION_DOWN.
    private int swallowedUpKeyCode = 0;

    /**
     * Cancels the numeric entry and any pending channel-focus layout listener, then drops every
     * callback on the handler so that nothing runs against a detached view.
     */
    @Override
    protected void onDetachedFromWindow() {
        clearNumericZap();
        if (pendingChannelFocusListener != null && channelRv != null) {
            channelRv.removeOnLayoutChangeListener(pendingChannelFocusListener);
            pendingChannelFocusListener = null;
        }
        handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    /**
     * Intercepts keys for numeric channel entry before children see them. Digits typed while the
     * search field is not focused go into the buffer. While the buffer holds digits, Center or
     * Enter commits, Delete removes one digit, and Back or Escape cancels. Every other key, and
     * every key when no entry is active, is dispatched normally.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();

        // When a press was consumed for the entry, its matching release is consumed too, so a
        // focused child does not receive a lone key-up. Only one key code is remembered, and it is
        // reset after one use.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == swallowedUpKeyCode) {
                swallowedUpKeyCode = 0;
                return true;
            }
            return super.dispatchKeyEvent(event);
        }

        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event);
        }

        boolean searchFocused = searchInput != null && searchInput.hasFocus();
        // Both the top-row digits and the numpad digits form contiguous key-code ranges.
        boolean isDigit = (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
                || (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9);
        if (!searchFocused && isDigit) {
            // Numpad codes are numerically above the top-row digit codes, so one comparison picks
            // the base. For example, KEYCODE_NUMPAD_7 minus KEYCODE_NUMPAD_0 gives 7.
            int digit = keyCode >= KeyEvent.KEYCODE_NUMPAD_0
                    ? keyCode - KeyEvent.KEYCODE_NUMPAD_0
                    : keyCode - KeyEvent.KEYCODE_0;
            // A fifth digit is dropped, but the timer still restarts. Typing 1,2,3,4,5 shows
            // "Canal 1234_".
            if (numericBuffer.length() < 4) {
                numericBuffer.append(digit);
            }
            // Stops a hide timer left from an earlier result message, so it cannot blank the
            // overlay in the middle of a new entry.
            handler.removeCallbacks(numericHideTask);
            if (zapOsdView != null) {
                zapOsdView.setText("Canal " + numericBuffer.toString() + "_");
                zapOsdView.setVisibility(View.VISIBLE);
            }
            // Restarting the timer means the commit happens 1.4 s after the last digit, not the
            // first.
            handler.removeCallbacks(numericCommitTask);
            handler.postDelayed(numericCommitTask, 1400L);
            return true;
        }

        // These keys are captured only while an entry is in progress. Outside an entry, Enter,
        // Delete and Back behave normally.
        if (numericBuffer.length() > 0) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                swallowedUpKeyCode = keyCode;
                commitNumericZap();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                // The enclosing check guarantees at least one digit, so shrinking by one never
                // goes negative. Deleting the only digit cancels the whole entry.
                numericBuffer.setLength(numericBuffer.length() - 1);
                if (numericBuffer.length() == 0) {
                    clearNumericZap();
                } else if (zapOsdView != null) {
                    zapOsdView.setText("Canal " + numericBuffer.toString() + "_");
                    handler.removeCallbacks(numericCommitTask);
                    handler.postDelayed(numericCommitTask, 1400L);
                }
                return true;
            }
            // Back cancels the entry instead of leaving the screen, and its release is swallowed
            // as well.
            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
                swallowedUpKeyCode = keyCode;
                clearNumericZap();
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Row holder for a category. boundActive is null until the first bind and caches the last
     * applied highlight, so the background drawable is rebuilt only when the active state flips.
     */
    private static final class CategoryVH extends RecyclerView.ViewHolder {
        final LinearLayout container;
        final TextView name;
        final TextView count;
        Boolean boundActive;

        CategoryVH(LinearLayout c) {
            super(c);
            this.container = c;
            Context ctx = c.getContext();
            boolean compact = DalTheme.isCompactPhone(ctx);
            // Category names may wrap to two lines before they are ellipsized. The count label
            // takes its natural width on the right.
            name = DalTheme.label(ctx, "", compact ? 11.5f : 12.5f, -460036, true);
            name.setSingleLine(false);
            name.setMaxLines(2);
            name.setEllipsize(TextUtils.TruncateAt.END);
            c.addView(name, new LinearLayout.LayoutParams(0, -2, 1f));
            count = DalTheme.label(ctx, "", compact ? 10f : 10.5f, -3418655, false);
            LinearLayout.LayoutParams countParams = new LinearLayout.LayoutParams(-2, -2);
            countParams.leftMargin = DalTheme.dp(ctx, compact ? 4 : 6);
            c.addView(count, countParams);
        }
    }

    /**
     * Row holder for a channel. boundLocked, boundLogoUrl and boundPlaying record what was last
     * applied, so a rebind skips reloading the logo or rebuilding the background when nothing
     * relevant changed.
     */
    private static final class ChannelVH extends RecyclerView.ViewHolder {
        final LinearLayout container;
        final TextView number;
        final ImageView logo;
        final TextView name;
        final TextView quality;
        final ImageView favIcon;
        boolean boundLocked;
        String boundLogoUrl = "";
        Boolean boundPlaying;

        ChannelVH(LinearLayout c) {
            super(c);
            this.container = c;
            Context ctx = c.getContext();
            boolean compact = DalTheme.isCompactPhone(ctx);
            number = DalTheme.label(ctx, "", compact ? 11f : 12f, -7035976, true);
            c.addView(number, new LinearLayout.LayoutParams(DalTheme.dp(ctx, compact ? 24 : 32), -2));

            logo = new ImageView(ctx);
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            logo.setBackground(DalTheme.badgeBackground(ctx, -14734786, 1147434123));
            int logoSize = DalTheme.dp(ctx, compact ? 30 : 38);
            LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(logoSize, logoSize);
            logoParams.rightMargin = DalTheme.dp(ctx, compact ? 6 : 10);
            c.addView(logo, logoParams);

            name = DalTheme.label(ctx, "", compact ? 13f : 14f, -460036, true);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            c.addView(name, new LinearLayout.LayoutParams(0, -2, 1f));

            favIcon = new ImageView(ctx);
            int iconSize = DalTheme.dp(ctx, 14f);
            favIcon.setImageDrawable(DalIcons.icon(DalIcons.Kind.FAVORITES_FILLED, iconSize, -51624));
            LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(iconSize, iconSize);
            fp.leftMargin = DalTheme.dp(ctx, 6);
            c.addView(favIcon, fp);

            quality = DalTheme.label(ctx, "", 10f, -3418655, true);
            quality.setBackground(DalTheme.badgeBackground(ctx, -14866374, -2142148987));
            quality.setPadding(DalTheme.dp(ctx, 6), DalTheme.dp(ctx, 2), DalTheme.dp(ctx, 6), DalTheme.dp(ctx, 2));
            LinearLayout.LayoutParams qp = new LinearLayout.LayoutParams(-2, -2);
            qp.leftMargin = DalTheme.dp(ctx, 6);
            c.addView(quality, qp);
        }
    }

    /**
     * rows and catFingerprints are parallel lists, and index i of one always describes index i of
     * the other. Stable ids let RecyclerView keep each holder matched to its category across full
     * refreshes.
     */
    private final class CategoryAdapter extends RecyclerView.Adapter<CategoryVH> {
        private final List<DalModels.CategoryItem> rows = new ArrayList<>();

        private final List<String> catFingerprints = new ArrayList<>();

        CategoryAdapter() {
            setHasStableIds(true);
        }

        /**
         * Joins every field that affects how a row is drawn. For example, id "7", blocked, count
         * 12 and name "News" give "7|1|12|News".
         */
        private String catFingerprint(DalModels.CategoryItem item) {
            return item.id + "|" + (item.blocked ? "1" : "0") + "|" + item.count + "|" + item.name;
        }

        /**
         * The item id is a hash of "cat:" plus the category id, so two rows with the same id would
         * share an item id.
         */
        @Override
        public long getItemId(int position) {
            if (position < 0 || position >= rows.size()) return RecyclerView.NO_ID;
            return stableHash64("cat:" + rows.get(position).id);
        }

        /**
         * A null id is treated as empty. The method scans linearly and returns -1 when no row
         * matches.
         */
        int findPosById(String categoryId) {
            String id = categoryId != null ? categoryId : "";
            for (int i = 0; i < rows.size(); i++) {
                if (id.equals(rows.get(i).id)) return i;
            }
            return -1;
        }

        /**
         * A different size or any change in id order counts as a structural change, which replaces
         * everything and triggers a full refresh. Otherwise only rows whose fingerprint differs
         * are replaced and notified. For example, with the same three ids and only the second
         * row's count changed, notifyItemChanged(1) runs once. A null list is treated as empty.
         */
        void submitIfChanged(List<DalModels.CategoryItem> items) {
            List<DalModels.CategoryItem> safe = items != null ? items : java.util.Collections.emptyList();
            // Also compares the fingerprint list's size, so the per-index get below can never run
            // past the end of either list.
            boolean structureChanged = safe.size() != rows.size()
                    || safe.size() != catFingerprints.size();
            if (!structureChanged) {
                for (int i = 0; i < safe.size(); i++) {
                    if (!rows.get(i).id.equals(safe.get(i).id)) {
                        structureChanged = true;
                        break;
                    }
                }
            }
            if (structureChanged) {
                rows.clear();
                catFingerprints.clear();
                for (int i = 0; i < safe.size(); i++) {
                    DalModels.CategoryItem item = safe.get(i);
                    rows.add(item);
                    catFingerprints.add(catFingerprint(item));
                }
                notifyDataSetChanged();
                return;
            }
            for (int i = 0; i < safe.size(); i++) {
                DalModels.CategoryItem next = safe.get(i);
                String nextFp = catFingerprint(next);
                if (nextFp.equals(catFingerprints.get(i))) continue;
                rows.set(i, next);
                catFingerprints.set(i, nextFp);
                notifyItemChanged(i);
            }
        }

        @NonNull @Override
        public CategoryVH onCreateViewHolder(@NonNull android.view.ViewGroup parent, int viewType) {
            android.content.Context ctx = parent.getContext();
            boolean compact = DalTheme.isCompactPhone(ctx);
            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setClickable(true);
            row.setFocusable(true);
            row.setFocusableInTouchMode(false);
            row.setPadding(DalTheme.dp(ctx, compact ? 8 : 12),
                    DalTheme.dp(ctx, compact ? 8 : 9),
                    DalTheme.dp(ctx, compact ? 7 : 10),
                    DalTheme.dp(ctx, compact ? 8 : 9));
            RecyclerView.LayoutParams rowParams = new RecyclerView.LayoutParams(-1, -2);
            rowParams.bottomMargin = DalTheme.dp(ctx, 4f);
            row.setLayoutParams(rowParams);
            return new CategoryVH(row);
        }

        /**
         * A row is active when its id equals selectedCategoryId. The background and text colours
         * are rebuilt only when that state differs from the last one applied to this holder.
         */
        @Override
        public void onBindViewHolder(@NonNull CategoryVH h, int pos) {
            DalModels.CategoryItem item = rows.get(pos);
            boolean active = item.id.equals(selectedCategoryId);

            if (h.boundActive == null || h.boundActive.booleanValue() != active) {
                h.boundActive = active;
                h.container.setBackground(DalTheme.cardBackground(h.container.getContext(),
                        active ? -427944393 : -1206377930,
                        active ? -298511837 : -955181015,
                        active ? -51624 : 1430937218, 10f));
                h.name.setTextColor(active ? -1 : -460036);
                h.count.setTextColor(active ? -1906448 : -3418655);
            }

            // In sidebar mode, pressing right from a category goes to the first available target
            // in this order: the channel list, the retry button, the clear-filter button, the
            // enabled fullscreen button, or nowhere.
            h.container.setNextFocusLeftId(View.NO_ID);
            if (useSidebar && channelRv != null) {
                int rightFocusId;
                if (chAdapter.getItemCount() > 0) {
                    rightFocusId = channelRv.getId();
                } else if (retryBtn != null && retryBtn.getVisibility() == View.VISIBLE) {
                    rightFocusId = retryBtn.getId();
                } else if (clearFilterBtn != null && clearFilterBtn.getVisibility() == View.VISIBLE) {
                    rightFocusId = clearFilterBtn.getId();
                } else if (fullscreenBtn != null && fullscreenBtn.isEnabled()) {
                    rightFocusId = fullscreenBtn.getId();
                } else {
                    rightFocusId = View.NO_ID;
                }
                h.container.setNextFocusRightId(rightFocusId);
            } else {
                h.container.setNextFocusRightId(View.NO_ID);
            }

            // Blocked categories get a lock prefix. A negative count hides the count badge.
            h.name.setText((item.blocked ? "🔒 " : "") + item.name);
            h.count.setVisibility(item.count < 0 ? View.GONE : View.VISIBLE);
            h.count.setText(String.valueOf(item.count));
            // Reads the holder's current position when clicked rather than the bind-time pos,
            // because rows may have been replaced since. Positions that are missing or out of
            // range are ignored.
            h.container.setOnClickListener(v -> {
                int adapterPos = h.getAdapterPosition();
                if (adapterPos == RecyclerView.NO_POSITION || adapterPos >= rows.size()) return;
                DalModels.CategoryItem clicked = rows.get(adapterPos);
                // A blocked category is passed to the host and is not selected.
                if (clicked.blocked && listener != null) {
                    listener.onLockedCategoryClicked(clicked.id);
                    return;
                }
                // The previous position is found before selectedCategoryId is overwritten, so both
                // the old and the new row rebind with the correct highlight. Clicking the same row
                // notifies it only once.
                int prevPos = findPosById(selectedCategoryId);
                selectedCategoryId = clicked.id;
                // Choosing a category drops the saved search scope and any pending debounce, so
                // notifyFilter below sends the current text exactly once.
                savedScopeCategoryId = null;
                cancelSearchDebounce();
                if (prevPos >= 0) notifyItemChanged(prevPos);
                if (adapterPos != prevPos) notifyItemChanged(adapterPos);
                // On a TV with a sidebar, focus is meant to stay on the category list. Otherwise
                // the next bindData moves focus to the first channel. Both flags are consumed by
                // that bindData.
                if (useSidebar && DalTheme.isTv(getContext())) {
                    pendingCategoryFocusTransfer = false;
                    pendingKeepCategoryFocus = true;
                } else {
                    pendingKeepCategoryFocus = false;
                    pendingCategoryFocusTransfer = true;
                }
                // In dropdown mode the list closes after a pick, so the channel list is visible
                // again.
                if (!useSidebar) setCompactDrawerOpen(false);
                notifyFilter();
                if (useSidebar && DalTheme.isTv(getContext())) {
                    focusSelectedCategory();
                }
            });
        }

        @Override public int getItemCount() { return rows.size(); }
    }

    /**
     * Holds the channel rows and a parallel fingerprint list. Favorite and playing state are not
     * part of the fingerprint, so they refresh through notifyChannelSelectionChanged instead.
     */
    private final class ChannelAdapter extends RecyclerView.Adapter<ChannelVH> {
        private final List<DalModels.MediaItem> rows = new ArrayList<>();

        private final List<String> rowFingerprints = new ArrayList<>();

        ChannelAdapter() {
            setHasStableIds(true);
        }

        private String fingerprint(DalModels.MediaItem item) {
            // Only the id, locked flag, number and display name are compared. A change to only the
            // logo or the quality badge does not count as a change in submitIfChanged.
            return item.id + "|" + (item.locked ? "1" : "0") + "|" + item.number + "|" + item.displayName();
        }

        @Override
        public long getItemId(int position) {
            if (position < 0 || position >= rows.size()) return RecyclerView.NO_ID;
            // Channel item ids hash item.key() rather than item.id.
            return stableHash64(rows.get(position).key());
        }

        /**
         * Rebinds the rows for the previous and the current channel, so the playing highlight and
         * favorite icon move. Unknown ids give -1 and are skipped, and when both ids point to the
         * same row it is notified only once.
         */
        void notifyChannelSelectionChanged(String previousActiveId, String currentActiveId) {
            int previousIndex = findChannelPos(previousActiveId);
            int currentIndex = findChannelPos(currentActiveId);
            if (previousIndex >= 0) notifyItemChanged(previousIndex);
            if (currentIndex >= 0 && currentIndex < rows.size()
                    && currentIndex < rowFingerprints.size()) {
                rowFingerprints.set(currentIndex, fingerprint(rows.get(currentIndex)));
            }
            if (currentIndex >= 0 && currentIndex != previousIndex) {
                notifyItemChanged(currentIndex);
            }
        }

        /**
         * Always replaces the rows and refreshes the whole list, even when the contents are equal.
         */
        void submit(List<DalModels.MediaItem> items) {
            rows.clear();
            rowFingerprints.clear();
            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    DalModels.MediaItem item = items.get(i);
                    rows.add(item);
                    rowFingerprints.add(fingerprint(item));
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Skips the refresh when the size and every fingerprint match. For example, a repeated
         * bind of the same 50 channels causes no rebind, which leaves scroll position and bound
         * views untouched. Any difference falls through to a full submit.
         */
        void submitIfChanged(List<DalModels.MediaItem> items) {
            int nextSize = items == null ? 0 : items.size();
            if (nextSize == rows.size() && nextSize == rowFingerprints.size()) {
                boolean unchanged = true;
                for (int i = 0; i < nextSize; i++) {
                    String nextFp = fingerprint(items.get(i));
                    if (!rowFingerprints.get(i).equals(nextFp)) { unchanged = false; break; }
                }
                if (unchanged) return;
            }
            submit(items);
        }

        @NonNull @Override
        public ChannelVH onCreateViewHolder(@NonNull android.view.ViewGroup parent, int viewType) {
            android.content.Context ctx = parent.getContext();
            boolean compact = DalTheme.isCompactPhone(ctx);
            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setClickable(true);
            row.setFocusable(true);
            row.setFocusableInTouchMode(false);
            row.setPadding(DalTheme.dp(ctx, compact ? 7 : 10),
                    DalTheme.dp(ctx, compact ? 6 : 8),
                    DalTheme.dp(ctx, compact ? 7 : 10),
                    DalTheme.dp(ctx, compact ? 6 : 8));
            RecyclerView.LayoutParams rowParams = new RecyclerView.LayoutParams(-1,
                    DalTheme.dp(ctx, compact ? 54 : 60));
            rowParams.bottomMargin = DalTheme.dp(ctx, 6f);
            row.setLayoutParams(rowParams);
            return new ChannelVH(row);
        }

        @Override
        public void onBindViewHolder(@NonNull ChannelVH h, int pos) {
            DalModels.MediaItem item = rows.get(pos);
            String activeId = listener != null ? listener.activePlayingChannelId() : "";
            boolean active = activeId != null && activeId.equals(item.id);

            if (h.boundPlaying == null || h.boundPlaying.booleanValue() != active) {
                h.boundPlaying = active;
                h.container.setBackground(DalTheme.cardBackground(h.container.getContext(),
                        active ? -648473040 : -871097298,
                        active ? -433713122 : -703720414,
                        active ? -51624 : 2051497346, 12f));
            }

            // Left leads to the category sidebar when one exists. Right leads to fullscreen only
            // in landscape, where the preview sits beside the list, and only while the button is
            // enabled.
            h.container.setNextFocusLeftId(useSidebar && categoryRv != null
                    ? categoryRv.getId() : View.NO_ID);
            boolean landscapeUi = DalTheme.isLandscape(h.container.getContext());
            h.container.setNextFocusRightId(
                    (landscapeUi && fullscreenBtn != null && fullscreenBtn.isEnabled())
                            ? fullscreenBtn.getId() : View.NO_ID);

            // Uses the channel's own number when it is positive, otherwise the 1-based position.
            // Number 0 at position 4 shows "5".
            h.number.setText(String.valueOf(item.number > 0 ? item.number : (pos + 1)));
            h.name.setText(item.displayName());

            String badge = item.qualityBadge();
            h.quality.setVisibility(badge.isEmpty() ? View.GONE : View.VISIBLE);
            h.quality.setText(badge);

            boolean favorite = listener != null && listener.isFavorite(item);
            h.favIcon.setVisibility(favorite ? View.VISIBLE : View.GONE);

            // The logo is always requested at 38 dp. A locked row switches to the lock icon only
            // on the transition into locked, after an empty-URL load, so the icon is set last. An
            // unlocked row reloads only when it was locked before or the URL changed.
            int logoSize = DalTheme.dp(h.logo.getContext(), 38);
            String imageUrl = item.displayImage();
            if (item.locked) {
                if (!h.boundLocked) {
                    h.boundLocked = true;
                    h.boundLogoUrl = "";
                    if (images != null) images.loadInto(h.logo, "", 0, 0);
                    h.logo.setImageDrawable(DalIcons.icon(DalIcons.Kind.LOCK, DalTheme.dp(h.logo.getContext(), 20), -3418655));
                }
            } else if (images != null) {
                boolean sourceChanged = h.boundLocked || !imageUrl.equals(h.boundLogoUrl);
                if (sourceChanged) {
                    h.boundLocked = false;
                    h.boundLogoUrl = imageUrl;
                    images.loadInto(h.logo, imageUrl, logoSize, logoSize);
                }
            }

            // Hides the keyboard first, then passes the item captured at bind time to the host.
            h.container.setOnClickListener(v -> {
                hideKeyboard();
                if (listener != null) listener.onChannelClicked(item);
            });
        }

        @Override public int getItemCount() { return rows.size(); }
    }

    /**
     * sortMode is the key sent to the host. sortButtonLabel is kept separately so
     * rebuildForConfiguration can restore the button text.
     */
    private String sortMode = "default";
    private String sortButtonLabel = "Ordenar";

    /**
     * The layout is built during construction, so every view exists once the constructor returns.
     * Both images and listener are null-checked wherever they are used.
     */
    public LiveTvView(Context context, DalImageLoader images, Listener listener) {
        super(context);
        this.images = images;
        this.listener = listener;
        setBackground(new GradientDrawable(GradientDrawable.Orientation.BL_TR,
                new int[]{ -16249832, -15722195, -15069669 }));
        buildLayout();
    }

    private LinearLayout sortBtn;
    private LinearLayout pauseBtn, favBtn;
    private TextView previewTitle, epgNowView, epgNextView;
    private DalModels.MediaItem activePreviewChannel;
    private String savedScopeCategoryId = null;
    /**
     * The single outstanding layout listener used to focus a channel once rows exist. Every new
     * focus request or error removes the previous one first.
     */
    private View.OnLayoutChangeListener pendingChannelFocusListener;

    /**
     * Removes the previous root and overlay, so this method can run again. It then builds the top
     * bar, the search scope bar and the body row according to orientation, phone compactness and
     * sidebar mode. Every view gets a freshly generated id, which is why the focus graph is wired
     * at the end.
     */
    private void buildLayout() {
        Context context = getContext();
        if (zapOsdView != null) { removeView(zapOsdView); zapOsdView = null; }
        if (rootLayout != null) { removeView(rootLayout); rootLayout = null; }
        boolean landscape = DalTheme.isLandscape(context);
        boolean compact = DalTheme.isCompactPhone(context);
        // Must be set before the views below are built, because the body orientation, the category
        // list sizing and the category toggle all depend on it.
        useSidebar = DalTheme.useCategorySidebar(context);

        rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);

        // The horizontal inset is wider in landscape. The top inset adds the status bar height on
        // top of the safe vertical padding.
        int pad = DalTheme.tvSafeHPad(context, landscape ? 16 : 10);
        int topPad = DalTheme.tvSafeVPad(context, compact ? 6 : 10) + DalTheme.statusBarTopInset(context);
        int bottomPad = DalTheme.tvSafeVPad(context, compact ? 6 : 8);
        DalTheme.applyCutoutSafePadding(rootLayout,
                pad, topPad,
                DalTheme.tvSafeHPad(context, landscape ? 16 : 10),
                bottomPad);

        LinearLayout topRow = new LinearLayout(context);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams topLp = new LinearLayout.LayoutParams(-1, -2);
        topLp.bottomMargin = DalTheme.dp(context, compact ? 6 : 10);

        backBtn = DalTheme.buildPillButton(context, DalIcons.Kind.ARROW_LEFT, compact ? "" : "Início", false);
        backBtn.setId(generateViewId());
        backBtn.setOnClickListener(v -> { hideKeyboard(); if (listener != null) listener.onBackHome(); });
        LinearLayout.LayoutParams backP = new LinearLayout.LayoutParams(-2, -2);
        backP.rightMargin = DalTheme.dp(context, compact ? 6 : 10);
        topRow.addView(backBtn, backP);

        if (!compact) {
            TextView title = DalTheme.label(context, "TV ao vivo", 20f, -460036, true);
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-2, -2);
            tp.rightMargin = DalTheme.dp(context, 12f);
            topRow.addView(title, tp);
        }

        searchBox = new LinearLayout(context);
        searchBox.setId(generateViewId());
        searchBox.setOrientation(LinearLayout.HORIZONTAL);
        searchBox.setGravity(Gravity.CENTER_VERTICAL);
        searchBox.setBackground(DalTheme.inputBackground(context));
        searchBox.setPadding(DalTheme.dp(context, 10), 0, DalTheme.dp(context, 10), 0);

        // The box, not the EditText, is the D-pad focus target. The input becomes focusable only
        // when clicked, and hideKeyboard makes it unfocusable again, so moving focus never pops up
        // the keyboard.
        searchBox.setFocusable(true);
        searchBox.setClickable(true);
        searchBox.setOnClickListener(v -> {
            searchInput.setFocusable(true);
            searchInput.setFocusableInTouchMode(true);
            searchInput.requestFocus();
            android.view.inputmethod.InputMethodManager imm =
                    (android.view.inputmethod.InputMethodManager)
                            getContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(searchInput, 0);
            }
        });
        ImageView searchIcon = new ImageView(context);
        int sis = DalTheme.dp(context, 16);
        searchIcon.setImageDrawable(DalIcons.icon(DalIcons.Kind.SEARCH, sis, -7035976));
        LinearLayout.LayoutParams siLp = new LinearLayout.LayoutParams(sis, sis);
        siLp.rightMargin = DalTheme.dp(context, 6);
        searchBox.addView(searchIcon, siLp);

        searchInput = new EditText(context);
        searchInput.setHint("Digite o nome do canal...");
        searchInput.setHintTextColor(-7035976);
        searchInput.setTextColor(-460036);
        searchInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, compact ? 13f : 14f);
        searchInput.setSingleLine(true);
        searchInput.setBackgroundColor(Color.TRANSPARENT);
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchInput.setFocusable(false);
        searchInput.setFocusableInTouchMode(false);
        searchInput.setOnClickListener(v -> {
            searchInput.setFocusable(true);
            searchInput.setFocusableInTouchMode(true);
            searchInput.requestFocus();
            android.view.inputmethod.InputMethodManager imm =
                    (android.view.inputmethod.InputMethodManager)
                            getContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(searchInput, 0);
            }
        });
        // Every edit restarts a 280 ms debounce, so typing "abc" quickly sends one filter
        // notification instead of three. Programmatic edits made while suppressingWatcher is set
        // are ignored.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                if (suppressingWatcher) return;
                if (searchDebounce != null) handler.removeCallbacks(searchDebounce);
                searchDebounce = new Runnable() { @Override public void run() { notifyFilter(); } };
                handler.postDelayed(searchDebounce, 280);
            }
        });
        // The submit action cancels the debounce and filters at once. The second action hides the
        // keyboard.
        DalTheme.wireTvSearchBox(searchBox, searchInput,
                () -> {
                    if (searchDebounce != null) handler.removeCallbacks(searchDebounce);
                    notifyFilter();
                },
                this::hideKeyboard);
        LinearLayout.LayoutParams siP = new LinearLayout.LayoutParams(0, DalTheme.dp(context, 36), 1f);
        searchBox.addView(searchInput, siP);

        LinearLayout.LayoutParams boxLp = new LinearLayout.LayoutParams(0, -2, 1f);
        boxLp.rightMargin = DalTheme.dp(context, 6);
        topRow.addView(searchBox, boxLp);

        sortBtn = DalTheme.buildPillButton(context, null, "Ordenar", false);
        sortBtn.setId(generateViewId());
        sortBtn.setMinimumHeight(DalTheme.dp(context, 36));
        // A pending debounce is dropped because choosing a sort notifies the filter with the
        // current text anyway.
        sortBtn.setOnClickListener(v -> { cancelSearchDebounce(); showSortMenu(v); });
        LinearLayout.LayoutParams sortLp = new LinearLayout.LayoutParams(-2, -2);
        if (!useSidebar || !compact) {
            sortLp.rightMargin = DalTheme.dp(context, 6);
        }
        topRow.addView(sortBtn, sortLp);

        // Reset on every build so a sidebar layout does not keep a stale toggle that the focus
        // wiring would point at.
        catToggleBtn = null;
        if (!useSidebar) {
            catToggleBtn = DalTheme.buildPillButton(context, null, "Categorias", false);
            catToggleBtn.setId(generateViewId());
            catToggleBtn.setMinimumHeight(DalTheme.dp(context, 36));
            catToggleBtn.setOnClickListener(v -> {
                if (categoryRv != null) setCompactDrawerOpen(categoryRv.getVisibility() != View.VISIBLE);
            });
            LinearLayout.LayoutParams catLp = new LinearLayout.LayoutParams(-2, -2);
            topRow.addView(catToggleBtn, catLp);
        }

        // The sports button exists only on non-compact screens. It is reset to null for the same
        // reason as the toggle.
        sportsBtn = null;
        if(!compact) {
            sportsBtn = DalTheme.buildPillButton(context, DalIcons.Kind.FOOTBALL, "Jogos", false);
            sportsBtn.setId(generateViewId());
            sportsBtn.setMinimumHeight(DalTheme.dp(context, 36));
            sportsBtn.setBackground(DalTheme.cardBackground(context, -866378700, -667870673, -3060366, 999f));
            sportsBtn.setOnClickListener(v -> { if (listener != null) listener.onOpenSports(); });
            topRow.addView(sportsBtn);
        }
        rootLayout.addView(topRow, topLp);

        searchScopeBar = new LinearLayout(context);
        searchScopeBar.setOrientation(LinearLayout.HORIZONTAL);
        searchScopeBar.setGravity(Gravity.CENTER_VERTICAL);
        searchScopeBar.setVisibility(View.GONE);
        LinearLayout.LayoutParams scopeBarLp = new LinearLayout.LayoutParams(-1, -2);
        scopeBarLp.bottomMargin = DalTheme.dp(context, 6);
        searchScopeBtn = DalTheme.buildPillButton(context, DalIcons.Kind.SEARCH, "Ver todos", false);
        searchScopeBtn.setId(generateViewId());
        searchScopeBtn.setMinimumHeight(DalTheme.dp(context, 32));
        // Switches the search between the selected category and all categories. For example, from
        // category "news", one press saves "news" and clears the selection. A second press
        // restores "news". The pending scroll brings the restored category into view on the next
        // bindData.
        searchScopeBtn.setOnClickListener(v -> {
            cancelSearchDebounce();
            if (savedScopeCategoryId != null && selectedCategoryId.isEmpty()) {
                selectedCategoryId = savedScopeCategoryId;
                savedScopeCategoryId = null;
            } else {
                savedScopeCategoryId = selectedCategoryId;
                selectedCategoryId = "";
            }
            pendingScrollSelectedCategory = true;
            catAdapter.notifyDataSetChanged();
            notifyFilter();
        });
        searchScopeBar.addView(searchScopeBtn, new LinearLayout.LayoutParams(-2, -2));
        rootLayout.addView(searchScopeBar, scopeBarLp);

        LinearLayout bodyRow = new LinearLayout(context);
        bodyRow.setOrientation(useSidebar ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

        categoryRv = new RecyclerView(context);
        categoryRv.setId(generateViewId());
        categoryRv.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        // Item animations are off, so highlight changes made with notifyItemChanged apply
        // instantly.
        categoryRv.setItemAnimator(null);
        categoryRv.setItemViewCacheSize(20);
        categoryRv.setAdapter(catAdapter);
        categoryRv.setHasFixedSize(false);
        if (!useSidebar) {
            categoryRv.setVisibility(View.GONE);
        }

        // The dropdown height is the smaller of 180 dp and 28% of the screen height. On a 2000 px
        // tall screen at density 3, 180 dp is 540 px and 28% is 560 px, so it uses 540 px.
        int sidebarW = DalTheme.categorySidebarWidthDp(context);
        int dropdownH = Math.min(DalTheme.dp(context, 180),
                Math.round(context.getResources().getDisplayMetrics().heightPixels * 0.28f));
        LinearLayout.LayoutParams catSidebarLp = useSidebar
                ? new LinearLayout.LayoutParams(DalTheme.dp(context, sidebarW), -1)
                : new LinearLayout.LayoutParams(-1, dropdownH);
        if (useSidebar) {
            catSidebarLp.rightMargin = DalTheme.dp(context, (landscape && !compact) ? 12 : 8);
        } else {
            catSidebarLp.bottomMargin = DalTheme.dp(context, 6);
        }
        bodyRow.addView(categoryRv, catSidebarLp);

        previewColumn = new FrameLayout(context);
        previewColumn.setBackground(DalTheme.panelBackground(context, 14f));
        int pColPad = DalTheme.dp(context, landscape ? 10 : 6);
        previewColumn.setPadding(pColPad, pColPad, pColPad, pColPad);

        LinearLayout pCol = new LinearLayout(context);
        pCol.setOrientation(LinearLayout.VERTICAL);

        // Only portrait caps the preview, at 22% of the screen height on compact phones and 26%
        // otherwise. Zero means no cap.
        int portraitMaxMountH = 0;
        if (!landscape) {
            float portraitPreviewRatio = compact ? 0.22f : 0.26f;
            portraitMaxMountH = Math.round(
                    context.getResources().getDisplayMetrics().heightPixels * portraitPreviewRatio);
        }
        final int mountMaxH = portraitMaxMountH;
        // Keeps the preview at 16:9, capped in portrait to a share of the screen height.
        previewMount = new FrameLayout(context) {
            // Forces an exact 16:9 size from the given width. A width of 1000 px gives
            // Math.round(562.5) = 563 px. A zero width falls back to 200 dp. In portrait the
            // height is then clamped to mountMaxH.
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int parentW = MeasureSpec.getSize(widthMeasureSpec);
                int h169 = parentW > 0 ? Math.round(parentW * 9f / 16f)
                        : DalTheme.dp(getContext(), 200);
                int h = (!landscape && mountMaxH > 0) ? Math.min(h169, mountMaxH) : h169;
                super.onMeasure(
                        MeasureSpec.makeMeasureSpec(parentW, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            }
        };
        previewMount.setId(generateViewId());
        previewMount.setClickable(true);
        previewMount.setFocusable(false);
        previewMount.setFocusableInTouchMode(false);
        int mountPad = DalTheme.dp(context, 2);
        previewMount.setPadding(mountPad, mountPad, mountPad, mountPad);
        previewMount.setBackground(DalTheme.cardBackground(context, 0xFF000000, 0xFF000000, 1147434123, 8f));
        // Tapping the preview expands it only once a channel is bound.
        previewMount.setOnClickListener(v -> {
            if (activePreviewChannel != null && listener != null) listener.onExpandFullscreen();
        });

        previewEmptyState = new LinearLayout(context);
        previewEmptyState.setOrientation(LinearLayout.VERTICAL);
        previewEmptyState.setGravity(Gravity.CENTER);
        ImageView liveIcon = new ImageView(context);
        int liSz = DalTheme.dp(context, 38);
        liveIcon.setImageDrawable(DalIcons.icon(DalIcons.Kind.LIVE_TV, liSz, -7035976));
        previewEmptyState.addView(liveIcon, new LinearLayout.LayoutParams(liSz, liSz));
        TextView plbl = DalTheme.label(context, "Escolha um canal", 14f, -460036, true);
        plbl.setGravity(Gravity.CENTER);
        previewEmptyState.addView(plbl);
        TextView phint = DalTheme.label(context, "Selecione um canal para abrir a prévia 16:9.", 11f, -3418655, false);
        phint.setGravity(Gravity.CENTER);
        previewEmptyState.addView(phint);
        previewMount.addView(previewEmptyState, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout.LayoutParams mountLp = new LinearLayout.LayoutParams(-1, -2);
        mountLp.bottomMargin = DalTheme.dp(context, landscape ? 8 : 5);
        pCol.addView(previewMount, mountLp);

        LinearLayout pHeader = new LinearLayout(context);
        pHeader.setOrientation(LinearLayout.HORIZONTAL);
        pHeader.setGravity(Gravity.CENTER_VERTICAL);
        previewTitle = DalTheme.label(context, "Sua programação ao vivo",
                landscape ? 15f : 12.5f, -460036, true);
        previewTitle.setSingleLine(true);
        previewTitle.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams ptLp = new LinearLayout.LayoutParams(0, -2, 1f);
        ptLp.rightMargin = DalTheme.dp(context, 6);
        pHeader.addView(previewTitle, ptLp);
        fullscreenBtn = DalTheme.buildPillButton(context, DalIcons.Kind.EXPAND, "Tela cheia", true);
        fullscreenBtn.setId(generateViewId());
        if (!landscape) {
            compactPreviewBtn(fullscreenBtn);
            fullscreenBtn.setMinimumHeight(DalTheme.dp(context, 28));
            fullscreenBtn.setPadding(DalTheme.dp(context, 8), DalTheme.dp(context, 3),
                    DalTheme.dp(context, 8), DalTheme.dp(context, 3));
        }
        fullscreenBtn.setOnClickListener(v -> { if (listener != null) listener.onExpandFullscreen(); });
        pHeader.addView(fullscreenBtn);
        LinearLayout.LayoutParams pHeaderLp = new LinearLayout.LayoutParams(-1, -2);
        pHeaderLp.bottomMargin = DalTheme.dp(context, landscape ? 6 : 3);
        pCol.addView(pHeader, pHeaderLp);

        epgNowView = DalTheme.label(context, "Escolha um canal para consultar o guia.", 11.5f, -3418655, false);
        epgNowView.setSingleLine(true);
        epgNowView.setEllipsize(TextUtils.TruncateAt.END);
        pCol.addView(epgNowView);
        epgNextView = DalTheme.label(context, "", 11f, -7035976, false);
        epgNextView.setSingleLine(true);
        epgNextView.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams epgNLp = new LinearLayout.LayoutParams(-1, -2);
        epgNLp.bottomMargin = DalTheme.dp(context, landscape ? 8 : 5);
        pCol.addView(epgNextView, epgNLp);

        LinearLayout pActions = new LinearLayout(context);
        pActions.setOrientation(LinearLayout.HORIZONTAL);
        pActions.setGravity(Gravity.CENTER_VERTICAL);
        // The three labelled actions share the row width by weight (1, 1.15 and 0.85). The
        // settings button keeps its own size.
        pauseBtn = compactPreviewBtn(DalTheme.buildPillButton(context, DalIcons.Kind.PAUSE, "Pausar", false));
        pauseBtn.setId(generateViewId());
        pauseBtn.setOnClickListener(v -> { if (listener != null) listener.onTogglePreviewPause(); });
        favBtn = compactPreviewBtn(DalTheme.buildPillButton(context, DalIcons.Kind.FAVORITES, "Favorito", false));
        favBtn.setId(generateViewId());
        favBtn.setOnClickListener(v -> { if (listener != null) listener.onTogglePreviewFavorite(); });
        guideBtn = compactPreviewBtn(DalTheme.buildPillButton(context, DalIcons.Kind.GUIDE, "Guia", false));
        guideBtn.setId(generateViewId());
        guideBtn.setOnClickListener(v -> {
            if (activePreviewChannel != null && listener != null) listener.onOpenFullGuide(activePreviewChannel);
        });
        playerSettingsBtn = DalTheme.buildCircleIconButton(context, DalIcons.Kind.SETTINGS,
                "Ajustes do Player", (landscape ? 36 : 32));
        playerSettingsBtn.setId(generateViewId());
        playerSettingsBtn.setOnClickListener(v -> { if (listener != null) listener.onOpenPlayerSettings(); });

        LinearLayout.LayoutParams pBtnLp1 = new LinearLayout.LayoutParams(0, -2, 1f);
        pBtnLp1.rightMargin = DalTheme.dp(context, 4);
        LinearLayout.LayoutParams pBtnLp2 = new LinearLayout.LayoutParams(0, -2, 1.15f);
        pBtnLp2.rightMargin = DalTheme.dp(context, 4);
        LinearLayout.LayoutParams pBtnLp3 = new LinearLayout.LayoutParams(0, -2, 0.85f);
        pBtnLp3.rightMargin = DalTheme.dp(context, 4);
        pActions.addView(pauseBtn, pBtnLp1);
        pActions.addView(favBtn, pBtnLp2);
        pActions.addView(guideBtn, pBtnLp3);
        pActions.addView(playerSettingsBtn);
        pCol.addView(pActions);

        previewColumn.addView(pCol, new FrameLayout.LayoutParams(-1, -2));
        // Starts disabled. This also sets lastControlsEnabled, which later calls compare against.
        setPreviewControlsEnabled(false);

        FrameLayout chContainer = new FrameLayout(context);
        channelRv = new RecyclerView(context);
        channelRv.setId(generateViewId());
        channelRv.setLayoutManager(new LinearLayoutManager(context));
        channelRv.setItemAnimator(null);
        channelRv.setItemViewCacheSize(20);
        channelRv.setAdapter(chAdapter);
        channelRv.setHasFixedSize(false);
        chContainer.addView(channelRv, new FrameLayout.LayoutParams(-1, -1));

        emptyStateBox = new LinearLayout(context);
        emptyStateBox.setOrientation(LinearLayout.VERTICAL);
        emptyStateBox.setGravity(Gravity.CENTER);
        emptyStateBox.setPadding(DalTheme.dp(context, 18), DalTheme.dp(context, 18), DalTheme.dp(context, 18), DalTheme.dp(context, 18));
        emptyStateBox.setVisibility(View.GONE);
        emptyMsgView = DalTheme.label(context, "Carregando canais…", 14f, -3418655, false);
        emptyMsgView.setGravity(Gravity.CENTER);
        emptyStateBox.addView(emptyMsgView);
        LinearLayout emptyActions = new LinearLayout(context);
        emptyActions.setOrientation(LinearLayout.HORIZONTAL);
        emptyActions.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams emptyActionsLp = new LinearLayout.LayoutParams(-2, -2);
        emptyActionsLp.topMargin = DalTheme.dp(context, 12);
        retryBtn = DalTheme.buildPillButton(context, DalIcons.Kind.REFRESH, "Tentar novamente", true);
        retryBtn.setId(generateViewId());
        retryBtn.setVisibility(View.GONE);
        retryBtn.setOnClickListener(v -> { if (listener != null) listener.onRetry(); });
        emptyActions.addView(retryBtn);
        clearFilterBtn = DalTheme.buildPillButton(context, DalIcons.Kind.CLOSE, "Limpar busca", false);
        clearFilterBtn.setId(generateViewId());
        clearFilterBtn.setVisibility(View.GONE);
        LinearLayout.LayoutParams clearLp = new LinearLayout.LayoutParams(-2, -2);
        clearLp.leftMargin = DalTheme.dp(context, 8);
        clearFilterBtn.setLayoutParams(clearLp);
        // Clears the text without starting the debounce, drops the category and the saved scope,
        // refreshes the highlights and sends a single filter request.
        clearFilterBtn.setOnClickListener(v -> {
            cancelSearchDebounce();
            suppressingWatcher = true;
            searchInput.setText("");
            suppressingWatcher = false;
            savedScopeCategoryId = null;
            selectedCategoryId = "";
            catAdapter.notifyDataSetChanged();
            hideKeyboard();
            notifyFilter();
        });
        emptyActions.addView(clearFilterBtn);
        emptyStateBox.addView(emptyActions, emptyActionsLp);
        chContainer.addView(emptyStateBox, new FrameLayout.LayoutParams(-1, -1));

        // Landscape puts the list and the preview side by side, 48% and 52%. Portrait stacks the
        // preview above the list, inside the right-hand column when there is a sidebar, and keeps
        // it hidden until a channel or player is attached.
        if (landscape) {
            LinearLayout.LayoutParams rvLp = new LinearLayout.LayoutParams(0, -1, 0.48f);
            rvLp.rightMargin = DalTheme.dp(context, 12);
            bodyRow.addView(chContainer, rvLp);
            LinearLayout.LayoutParams cpLp = new LinearLayout.LayoutParams(0, -1, 0.52f);
            bodyRow.addView(previewColumn, cpLp);
        } else if (useSidebar) {
            previewColumn.setVisibility(View.GONE);
            LinearLayout chStack = new LinearLayout(context);
            chStack.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams pcPortraitLp = new LinearLayout.LayoutParams(-1, -2);
            pcPortraitLp.bottomMargin = DalTheme.dp(context, 8);
            chStack.addView(previewColumn, pcPortraitLp);
            chStack.addView(chContainer, new LinearLayout.LayoutParams(-1, 0, 1f));
            bodyRow.addView(chStack, new LinearLayout.LayoutParams(0, -1, 1f));
        } else {
            previewColumn.setVisibility(View.GONE);
            LinearLayout.LayoutParams pcPortraitLp = new LinearLayout.LayoutParams(-1, -2);
            pcPortraitLp.bottomMargin = DalTheme.dp(context, 6);
            bodyRow.addView(previewColumn, pcPortraitLp);
            bodyRow.addView(chContainer, new LinearLayout.LayoutParams(-1, 0, 1f));
        }
        rootLayout.addView(bodyRow, new LinearLayout.LayoutParams(-1, 0, 1f));
        addView(rootLayout, new FrameLayout.LayoutParams(-1, -1));

        // Added last to the FrameLayout, so it draws above rootLayout. It is not focusable, so it
        // never takes D-pad focus.
        zapOsdView = DalTheme.label(context, "", 22f, 0xFFFFFFFF, true);
        zapOsdView.setBackground(DalTheme.cardBackground(context,
                -333962696, -267710176, -51624, 14f));
        zapOsdView.setPadding(DalTheme.dp(context, 18), DalTheme.dp(context, 10),
                DalTheme.dp(context, 18), DalTheme.dp(context, 10));
        zapOsdView.setFocusable(false);
        zapOsdView.setVisibility(View.GONE);
        FrameLayout.LayoutParams osdLp = new FrameLayout.LayoutParams(-2, -2,
                Gravity.END | Gravity.TOP);
        osdLp.topMargin = DalTheme.dp(context, 56);
        osdLp.rightMargin = DalTheme.dp(context, 20);
        addView(zapOsdView, osdLp);

        wireDpadFocusGraph();
    }

    /**
     * Asks the next non-append bindData to scroll the category list to the selected category.
     */
    private boolean pendingScrollSelectedCategory;

    /**
     * Has no effect in sidebar mode. The toggle's pill background shows whether the dropdown is
     * open.
     */
    private void setCompactDrawerOpen(boolean open) {
        if (categoryRv == null || useSidebar) return;
        categoryRv.setVisibility(open ? View.VISIBLE : View.GONE);
        if (catToggleBtn != null) {
            catToggleBtn.setBackground(DalTheme.pillBackground(getContext(), open));
        }
    }

    /**
     * Shrinks the padding, icon and text of a pill button to fit the preview action row, and
     * returns the same button so calls can be chained. Only icons with LinearLayout params are
     * resized.
     */
    private LinearLayout compactPreviewBtn(LinearLayout btn) {
        Context context = btn.getContext();
        boolean landscape = DalTheme.isLandscape(context);
        btn.setPadding(DalTheme.dp(context, landscape ? 7 : 5), DalTheme.dp(context, landscape ? 5 : 3),
                DalTheme.dp(context, landscape ? 7 : 5), DalTheme.dp(context, landscape ? 5 : 3));
        btn.setMinimumHeight(DalTheme.dp(context, landscape ? 32 : 28));
        int iconSize = DalTheme.dp(context, landscape ? 14 : 13);
        int gap = DalTheme.dp(context, 4);
        for (int i = 0; i < btn.getChildCount(); i++) {
            View child = btn.getChildAt(i);
            if (child instanceof ImageView) {
                ViewGroup.LayoutParams raw = child.getLayoutParams();
                if (raw instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) raw;
                    lp.width = iconSize;
                    lp.height = iconSize;
                    lp.rightMargin = gap;
                    child.setLayoutParams(lp);
                }
            } else if (child instanceof TextView) {
                ((TextView) child).setTextSize(TypedValue.COMPLEX_UNIT_SP, landscape ? 11.5f : 11f);
            }
        }
        return btn;
    }

    /**
     * Sets explicit next-focus ids for every navigable view. A view pointing at its own id keeps
     * focus on that press. The targets depend on current visibility, enabled state and whether
     * there are channels, so this method is called again after each such change. It returns early
     * while any of the three anchor views is missing.
     */
    private void wireDpadFocusGraph() {
        if (backBtn == null || categoryRv == null || channelRv == null) return;

        boolean fsAvail = fullscreenBtn != null && fullscreenBtn.isEnabled();
        boolean haveCh = chAdapter.getItemCount() > 0;
        boolean landscapeUi = DalTheme.isLandscape(getContext());

        // The search box is focusable from the start, so the back button leads right into it. The
        // sort button is the fallback.
        View searchEntry = searchBox.isFocusable() ? searchBox : sortBtn;
        backBtn.setNextFocusLeftId(backBtn.getId());
        backBtn.setNextFocusRightId(searchEntry.getId());
        backBtn.setNextFocusUpId(backBtn.getId());
        backBtn.setNextFocusDownId(
                categoryRv.getVisibility() == View.VISIBLE ? categoryRv.getId()
                        : (haveCh ? channelRv.getId() : backBtn.getId()));

        boolean scopeVisible = searchScopeBar != null && searchScopeBar.getVisibility() == View.VISIBLE
                && searchScopeBtn != null && searchScopeBtn.getVisibility() == View.VISIBLE;

        // Pressing down from the search row goes to the channels, else to the category list if it
        // is visible, else stays on sort. A visible scope bar is placed in between.
        int searchDownTarget = haveCh ? channelRv.getId()
                : (categoryRv.getVisibility() == View.VISIBLE ? categoryRv.getId() : sortBtn.getId());
        int searchRowDownTarget = scopeVisible ? searchScopeBtn.getId() : searchDownTarget;

        if (searchBox.isFocusable()) {
            searchBox.setNextFocusLeftId(backBtn.getId());
            searchBox.setNextFocusRightId(sortBtn.getId());
            searchBox.setNextFocusUpId(searchBox.getId());
            searchBox.setNextFocusDownId(searchRowDownTarget);
        }
        View sortLeft = searchBox.isFocusable() ? searchBox : backBtn;
        sortBtn.setNextFocusLeftId(sortLeft.getId());
        View sortRightNext = sportsBtn != null ? sportsBtn : (catToggleBtn != null ? catToggleBtn : sortBtn);
        sortBtn.setNextFocusRightId(sortRightNext.getId());
        sortBtn.setNextFocusUpId(sortBtn.getId());
        sortBtn.setNextFocusDownId(searchRowDownTarget);
        if (scopeVisible) {
            searchScopeBtn.setNextFocusLeftId(
                    useSidebar && categoryRv.getVisibility() == View.VISIBLE
                            ? categoryRv.getId() : searchScopeBtn.getId());
            searchScopeBtn.setNextFocusRightId(
                    (landscapeUi && fsAvail) ? fullscreenBtn.getId() : searchScopeBtn.getId());
            searchScopeBtn.setNextFocusUpId((searchBox.isFocusable() ? searchBox : sortBtn).getId());
            searchScopeBtn.setNextFocusDownId(searchDownTarget);
        }
        if (catToggleBtn != null) {
            catToggleBtn.setNextFocusLeftId(sortBtn.getId());
            catToggleBtn.setNextFocusRightId(catToggleBtn.getId());
            catToggleBtn.setNextFocusUpId(catToggleBtn.getId());
            catToggleBtn.setNextFocusDownId(
                    (categoryRv.getVisibility() == View.VISIBLE) ? categoryRv.getId() : channelRv.getId());
        }
        if (sportsBtn != null) {
            sportsBtn.setNextFocusLeftId(sortBtn.getId());
            sportsBtn.setNextFocusRightId(sportsBtn.getId());
            sportsBtn.setNextFocusUpId(sportsBtn.getId());
            sportsBtn.setNextFocusDownId(fsAvail ? previewMount.getId()
                    : (haveCh ? channelRv.getId() : categoryRv.getId()));
        }

        boolean retryShown = retryBtn != null && retryBtn.getVisibility() == View.VISIBLE;
        boolean clearShown = clearFilterBtn != null && clearFilterBtn.getVisibility() == View.VISIBLE;
        // -1 means no target chosen yet. Retry comes before clear, any channels override both, and
        // with nothing else the list goes to fullscreen when it is enabled or keeps focus.
        int catRightTarget = -1;
        if (retryShown) catRightTarget = retryBtn.getId();
        else if (clearShown) catRightTarget = clearFilterBtn.getId();
        if (haveCh) catRightTarget = channelRv.getId();
        else if (catRightTarget == -1) catRightTarget = fsAvail ? fullscreenBtn.getId() : categoryRv.getId();
        categoryRv.setNextFocusLeftId(categoryRv.getId());
        categoryRv.setNextFocusRightId(catRightTarget);
        categoryRv.setNextFocusUpId(backBtn.getId());

        // In portrait, with the preview enabled above the list, up from the channels reaches the
        // pause control. Otherwise up goes to the scope bar or the sort button.
        int chUpTarget = (landscapeUi || !fsAvail)
                ? (scopeVisible ? searchScopeBtn.getId() : sortBtn.getId())
                : pauseBtn.getId();
        channelRv.setNextFocusLeftId(useSidebar ? categoryRv.getId() : channelRv.getId());
        channelRv.setNextFocusRightId(landscapeUi && fsAvail ? fullscreenBtn.getId() : channelRv.getId());
        channelRv.setNextFocusUpId(chUpTarget);

        if (retryBtn != null) {
            retryBtn.setNextFocusLeftId(useSidebar ? categoryRv.getId() : retryBtn.getId());
            retryBtn.setNextFocusRightId(
                    clearShown ? clearFilterBtn.getId()
                            : ((landscapeUi && fsAvail) ? fullscreenBtn.getId() : retryBtn.getId()));
            retryBtn.setNextFocusUpId(chUpTarget);
            retryBtn.setNextFocusDownId(retryBtn.getId());
        }
        if (clearFilterBtn != null) {
            int clearLeft = retryShown ? retryBtn.getId() : (useSidebar ? categoryRv.getId() : clearFilterBtn.getId());
            clearFilterBtn.setNextFocusLeftId(clearLeft);
            clearFilterBtn.setNextFocusRightId(
                    (landscapeUi && fsAvail) ? fullscreenBtn.getId() : clearFilterBtn.getId());
            clearFilterBtn.setNextFocusUpId(chUpTarget);
            clearFilterBtn.setNextFocusDownId(clearFilterBtn.getId());
        }

        // Rows already on screen are updated directly, because onBindViewHolder applies these ids
        // only when a row is bound.
        int childRight = (landscapeUi && fsAvail) ? fullscreenBtn.getId() : View.NO_ID;
        int childLeft = useSidebar ? categoryRv.getId() : View.NO_ID;
        for (int i = 0; i < channelRv.getChildCount(); i++) {
            View child = channelRv.getChildAt(i);
            child.setNextFocusLeftId(childLeft);
            child.setNextFocusRightId(childRight);
        }

        int catChildRight = useSidebar ? catRightTarget : View.NO_ID;
        for (int i = 0; i < categoryRv.getChildCount(); i++) {
            View child = categoryRv.getChildAt(i);
            child.setNextFocusRightId(catChildRight);
        }

        // Up from the preview goes to the sports button when it exists, otherwise to sort. Left
        // goes to the list beside it in landscape, otherwise to the categories.
        int previewUp = sportsBtn != null ? sportsBtn.getId() : sortBtn.getId();
        int pLeft = (landscapeUi && haveCh) ? channelRv.getId() : categoryRv.getId();
        previewMount.setNextFocusLeftId(pLeft);
        previewMount.setNextFocusRightId(previewMount.getId());
        previewMount.setNextFocusUpId(previewUp);
        previewMount.setNextFocusDownId(fullscreenBtn.getId());

        fullscreenBtn.setNextFocusLeftId(pLeft);
        fullscreenBtn.setNextFocusRightId(fullscreenBtn.getId());
        fullscreenBtn.setNextFocusUpId(previewMount.getId());
        fullscreenBtn.setNextFocusDownId(pauseBtn.getId());
        int controlsLeft = (landscapeUi && haveCh) ? channelRv.getId()
                : (useSidebar ? categoryRv.getId() : View.NO_ID);
        // -1 means no down target, so each control keeps focus. Only portrait with channels sends
        // down into the list below the preview.
        int controlsDownTarget = (!landscapeUi && haveCh) ? channelRv.getId() : -1;
        pauseBtn.setNextFocusLeftId(controlsLeft == View.NO_ID ? pauseBtn.getId() : controlsLeft);
        pauseBtn.setNextFocusRightId(favBtn.getId());
        favBtn.setNextFocusLeftId(pauseBtn.getId());
        favBtn.setNextFocusRightId(guideBtn.getId());
        guideBtn.setNextFocusLeftId(favBtn.getId());
        guideBtn.setNextFocusRightId(playerSettingsBtn.getId());
        playerSettingsBtn.setNextFocusLeftId(guideBtn.getId());
        playerSettingsBtn.setNextFocusRightId(playerSettingsBtn.getId());
        for (View control : new View[]{pauseBtn, favBtn, guideBtn, playerSettingsBtn}) {
            control.setNextFocusUpId(fullscreenBtn.getId());
            control.setNextFocusDownId(
                    controlsDownTarget != -1 ? controlsDownTarget : control.getId());
        }
    }

    public FrameLayout previewMount() { return previewMount; }

    /**
     * Takes the player from any other parent and adds it to fill the mount, without adding it
     * twice if it is already there. The placeholder is hidden and the preview column shown.
     */
    public void attachDockedPlayer(DalRedNativePlayer player) {
        if (player.getParent() instanceof ViewGroup && player.getParent() != previewMount) {
            ((ViewGroup) player.getParent()).removeView(player);
        }
        if (player.getParent() != previewMount) {
            previewMount.addView(player, new FrameLayout.LayoutParams(-1, -1));
        }
        previewEmptyState.setVisibility(View.GONE);
        previewColumn.setVisibility(View.VISIBLE);
    }

    /**
     * Removes every player child. In portrait the preview column collapses again, while in
     * landscape it stays showing the placeholder.
     */
    public void detachDockedPlayer() {
        for (int i = previewMount.getChildCount() - 1; i >= 0; i--) {
            if (previewMount.getChildAt(i) instanceof DalRedNativePlayer) {
                previewMount.removeViewAt(i);
            }
        }
        previewEmptyState.setVisibility(View.VISIBLE);
        if (!DalTheme.isLandscape(getContext())) {
            previewColumn.setVisibility(View.GONE);
        }
    }

    /**
     * Values last applied by bindActiveChannel and setPreviewControlsEnabled. A null id, status or
     * enabled flag means nothing has been applied yet, so the next call cannot be skipped.
     */
    private boolean lastBoundPaused;
    private boolean lastBoundFav;
    private String lastBoundActiveId = null;
    private String lastBoundStatus = null;
    private Boolean lastControlsEnabled = null;

    public void bindActiveChannel(DalModels.MediaItem active, boolean favorite, boolean paused) {
        bindActiveChannel(active, favorite, paused, "");
    }

    /**
     * Returns early when the id, paused state, favorite state and status all match the last bind.
     * statusText affects only that check and is not displayed here. A null channel resets the
     * preview to its placeholder text and disables the controls.
     */
    public void bindActiveChannel(DalModels.MediaItem active, boolean favorite, boolean paused, String statusText) {
        String activeId = active != null ? active.id : "";
        String statusKey = statusText != null ? statusText : "";
        if (lastBoundActiveId != null && lastBoundActiveId.equals(activeId)
                && lastBoundPaused == paused && lastBoundFav == favorite
                && lastBoundStatus != null && lastBoundStatus.equals(statusKey)) {
            return;
        }

        String previousActiveId = lastBoundActiveId;
        boolean previousFavorite = lastBoundFav;
        lastBoundActiveId = activeId;
        lastBoundPaused = paused;
        lastBoundFav = favorite;
        lastBoundStatus = statusKey;
        activePreviewChannel = active;
        if (active == null) {
            lastEpgList = java.util.Collections.emptyList();
            previewTitle.setText("Sua programação ao vivo");
            epgNowView.setText("Escolha um canal para consultar o guia.");
            epgNextView.setText("");
            setPreviewControlsEnabled(false);
        } else {
            // The guide is cleared only when the channel changes, so toggling pause or favorite
            // keeps the current guide lines.
            boolean activeChanged = previousActiveId == null
                    || !previousActiveId.equals(activeId);
            if (activeChanged) {
                lastEpgList = java.util.Collections.emptyList();
                epgNowView.setText("Carregando programação...");
                epgNextView.setText("");
            }
            previewTitle.setText(active.displayName());
            setPreviewControlsEnabled(true);
            previewColumn.setVisibility(View.VISIBLE);
            DalTheme.updatePillButton(pauseBtn,
                    paused ? DalIcons.Kind.PLAY : DalIcons.Kind.PAUSE,
                    paused ? "Tocar" : "Pausar");
            DalTheme.updatePillButton(favBtn,
                    favorite ? DalIcons.Kind.FAVORITES_FILLED : DalIcons.Kind.FAVORITES,
                    favorite ? "Salvo" : "Favorito");
        }

        // Rows are rebound when the channel or favorite state changed, which moves the highlight
        // and the heart icon. A pause change alone rebinds nothing.
        boolean activeChanged = previousActiveId == null
                || !previousActiveId.equals(activeId);
        if (activeChanged || previousFavorite != favorite) {
            chAdapter.notifyChannelSelectionChanged(previousActiveId, activeId);
        }
    }

    private List<DalModels.EpgItem> lastEpgList = java.util.Collections.emptyList();

    /**
     * Never returns null. An empty list is returned when nothing is bound.
     */
    public List<DalModels.EpgItem> getLastEpgList() { return lastEpgList != null ? lastEpgList : java.util.Collections.emptyList(); }

    /**
     * Shows the first programme as now and the second as next. A start time is formatted as HH:mm
     * in the default locale, and is left out when the timestamp is not positive. For example, a
     * 20:30 start titled "News" shows "AGORA: 20:30 · News". An empty or null list shows the
     * unavailable message.
     */
    public void bindEpg(List<DalModels.EpgItem> programmes) {
        lastEpgList = programmes != null ? programmes : java.util.Collections.emptyList();
        if (programmes == null || programmes.isEmpty()) {
            epgNowView.setText("Programação detalhada indisponível para este canal.");
            epgNextView.setText("");
            return;
        }
        SimpleDateFormat tf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        DalModels.EpgItem now = programmes.get(0);
        String nowTime = now.startTimestampMs > 0 ? tf.format(new Date(now.startTimestampMs)) + " · " : "";
        epgNowView.setText("AGORA: " + nowTime + now.title);
        if (programmes.size() > 1) {
            DalModels.EpgItem next = programmes.get(1);
            String nextTime = next.startTimestampMs > 0 ? tf.format(new Date(next.startTimestampMs)) + " · " : "";
            epgNextView.setText("A SEGUIR: " + nextTime + next.title);
        } else {
            epgNextView.setText("");
        }
    }

    /**
     * Does nothing when the state is unchanged. Disabled controls are dimmed to 45% opacity and
     * removed from focus. The focus graph is rewired because several targets depend on
     * fullscreenBtn being enabled.
     */
    private void setPreviewControlsEnabled(boolean enabled) {
        if (lastControlsEnabled != null && lastControlsEnabled.booleanValue() == enabled) return;
        lastControlsEnabled = enabled;
        float a = enabled ? 1f : 0.45f;
        previewMount.setEnabled(enabled); previewMount.setFocusable(enabled);
        fullscreenBtn.setEnabled(enabled); fullscreenBtn.setFocusable(enabled); fullscreenBtn.setAlpha(a);
        pauseBtn.setEnabled(enabled); pauseBtn.setFocusable(enabled); pauseBtn.setAlpha(a);
        favBtn.setEnabled(enabled); favBtn.setFocusable(enabled); favBtn.setAlpha(a);
        guideBtn.setEnabled(enabled); guideBtn.setFocusable(enabled); guideBtn.setAlpha(a);
        playerSettingsBtn.setEnabled(enabled); playerSettingsBtn.setFocusable(enabled); playerSettingsBtn.setAlpha(a);
        wireDpadFocusGraph();
    }

    /**
     * Shows a loading message in place of the list. The channel rows are emptied and both
     * empty-state buttons hidden.
     */
    public void setLoading(String message) {
        emptyMsgView.setText(message);
        if (retryBtn != null) retryBtn.setVisibility(View.GONE);
        if (clearFilterBtn != null) clearFilterBtn.setVisibility(View.GONE);
        emptyStateBox.setVisibility(View.VISIBLE);
        chAdapter.submit(java.util.Collections.emptyList());
        wireDpadFocusGraph();
    }

    /**
     * Cancels every pending focus intent so that nothing tries to focus channels that no longer
     * exist. The clear button appears only when a search or category filter is active. On a TV,
     * focus moves to retry after the next layout pass, and only if the error box and the retry
     * button are still shown.
     */
    public void bindError(String message) {
        pendingCategoryFocusTransfer = false;
        pendingInitialTvFocus = false;
        if (pendingChannelFocusListener != null && channelRv != null) {
            channelRv.removeOnLayoutChangeListener(pendingChannelFocusListener);
            pendingChannelFocusListener = null;
        }
        chAdapter.submit(java.util.Collections.emptyList());
        emptyMsgView.setText(message == null || message.isEmpty() ? "Não foi possível carregar os canais." : message);
        if (retryBtn != null) retryBtn.setVisibility(View.VISIBLE);
        boolean hasFilter = (searchInput != null && searchInput.getText() != null && searchInput.getText().length() > 0)
                || !selectedCategoryId.isEmpty();
        if (clearFilterBtn != null) clearFilterBtn.setVisibility(hasFilter ? View.VISIBLE : View.GONE);
        emptyStateBox.setVisibility(View.VISIBLE);

        wireDpadFocusGraph();
        if (DalTheme.isTv(getContext()) && retryBtn != null) {
            retryBtn.post(() -> {
                if (emptyStateBox.getVisibility() == View.VISIBLE
                        && retryBtn.getVisibility() == View.VISIBLE) {
                    retryBtn.requestFocus();
                }
            });
        }
    }

    public void bindPage(DalModels.CatalogPage page, boolean append) {
        if (page == null) return;
        String query = "";
        if (searchInput != null && searchInput.getText() != null) {
            query = searchInput.getText().toString().trim();
        }
        if (query.isEmpty()) {
            savedScopeCategoryId = null;
        }

        if (!query.isEmpty() && searchScopeBar != null && searchScopeBtn != null) {
            if (savedScopeCategoryId != null && selectedCategoryId.isEmpty()) {
                DalTheme.updatePillButton(searchScopeBtn,
                        DalIcons.Kind.CLOSE,
                        "Total (" + page.total + ") · Voltar p/ categoria");
                searchScopeBar.setVisibility(View.VISIBLE);
            } else if (page.searchOtherCount > 0 && !selectedCategoryId.isEmpty()) {
                String scopeLabel;
                if (page.items == null || page.items.isEmpty()) {
                    scopeLabel = "Nada aqui! Ver todos (" + page.searchTotalAll + ")";
                } else {
                    scopeLabel = "Outras cat.: +" + page.searchOtherCount
                            + " · Ver todos (" + page.searchTotalAll + ")";
                }
                DalTheme.updatePillButton(searchScopeBtn,
                        DalIcons.Kind.SEARCH, scopeLabel);
                searchScopeBar.setVisibility(View.VISIBLE);
            } else {
                searchScopeBar.setVisibility(View.GONE);
            }
        } else if (searchScopeBar != null) {
            searchScopeBar.setVisibility(View.GONE);
        }

        // The bar's new visibility reaches the focus graph because bindData rewires focus
        // afterwards.
        bindData(page.categories, page.items, append);
    }

    public void bindData(List<DalModels.CategoryItem> categories, List<DalModels.MediaItem> items) {
        bindData(categories, items, false);
    }

    /**
     * The focus intents are copied and cleared only for a non-append bind, so loading an extra
     * page never uses them. Categories and channels are diffed, the empty state is updated, and
     * then at most one focus intent runs, in the order keep category, move to channels, initial
     * focus.
     */
    public void bindData(List<DalModels.CategoryItem> categories, List<DalModels.MediaItem> items, boolean append) {
        boolean shouldTransferDpadFocus = !append && pendingCategoryFocusTransfer;
        boolean keepCategoryFocus = !append && pendingKeepCategoryFocus;
        boolean shouldGiveInitialTvFocus = !append && pendingInitialTvFocus;
        if (!append) {
            pendingCategoryFocusTransfer = false;
            pendingKeepCategoryFocus = false;
            pendingInitialTvFocus = false;
        }

        catAdapter.submitIfChanged(categories);

        if (!append && pendingScrollSelectedCategory) {
            pendingScrollSelectedCategory = false;
            int pos = catAdapter.findPosById(selectedCategoryId);
            if (pos >= 0 && categoryRv != null) categoryRv.scrollToPosition(pos);
        }

        chAdapter.submitIfChanged(items);

        boolean hasFilter = (searchInput != null && searchInput.getText() != null && searchInput.getText().length() > 0)
                || !selectedCategoryId.isEmpty();
        if (retryBtn != null) retryBtn.setVisibility(View.GONE);
        // An empty result returns before any channel focus work. Only the keep-category intent is
        // still applied.
        if (items == null || items.isEmpty()) {
            emptyMsgView.setText("Nenhum canal encontrado nesta seleção.");
            if (clearFilterBtn != null) clearFilterBtn.setVisibility(hasFilter ? View.VISIBLE : View.GONE);
            emptyStateBox.setVisibility(View.VISIBLE);
            wireDpadFocusGraph();
            if (keepCategoryFocus && DalTheme.isTv(getContext()) && useSidebar) {
                focusSelectedCategory();
            }
            return;
        }
        if (clearFilterBtn != null) clearFilterBtn.setVisibility(View.GONE);
        emptyStateBox.setVisibility(View.GONE);
        wireDpadFocusGraph();

        // Appended pages never move focus or scroll.
        if (append) return;

        if (keepCategoryFocus) {
            channelRv.scrollToPosition(0);
            if (DalTheme.isTv(getContext()) && useSidebar) {
                focusSelectedCategory();
            }
        } else if (shouldTransferDpadFocus) {
            channelRv.scrollToPosition(0);
            if (DalTheme.isTv(getContext())) {
                focusChannelAtWhenReady(0);
            }
        } else if (shouldGiveInitialTvFocus && DalTheme.isTv(getContext())) {
            android.view.View currentFocus = categoryRv.hasFocus() ? categoryRv
                    : previewColumn.hasFocus() ? previewColumn : null;
            if (currentFocus == null) {
                int activePos = findChannelPos(activePreviewChannel != null ? activePreviewChannel.id : "");
                focusChannelAtWhenReady(activePos >= 0 ? activePos : 0);
            }
        }
    }

    /**
     * An unknown or missing id falls back to the first row. Nothing happens when the list is
     * empty.
     */
    public void focusActiveChannel(String channelId) {
        if (chAdapter.rows.isEmpty()) return;
        int pos = findChannelPos(channelId);
        if (pos < 0) pos = 0;
        channelRv.scrollToPosition(pos);
        focusChannelAtWhenReady(pos);
    }

    /**
     * Passes null as the previous id, so only this channel's row rebinds.
     */
    public void refreshChannelItem(String channelId) {
        if (channelId == null || channelId.isEmpty()) return;
        chAdapter.notifyChannelSelectionChanged(null, channelId);
    }

    private int findChannelPos(String channelId) {
        if (channelId == null || channelId.isEmpty()) return -1;
        for (int i = 0; i < chAdapter.rows.size(); i++) {
            if (channelId.equals(chAdapter.rows.get(i).id)) return i;
        }
        return -1;
    }

    /**
     * Fails when this view is hidden, the position is negative, or the row has no laid-out holder
     * yet.
     */
    private boolean tryFocusChannelAt(int pos) {
        if (getVisibility() != View.VISIBLE || pos < 0) return false;
        RecyclerView.ViewHolder holder = channelRv.findViewHolderForAdapterPosition(pos);
        return holder != null && holder.itemView.requestFocus();
    }

    /**
     * Tries to focus now. If that fails, it waits for a layout pass that produces rows, then tries
     * again on the next frame and once more 80 ms later. It gives up if the user has meanwhile
     * moved focus into the categories or the preview. Only one listener is ever pending.
     */
    private void focusChannelAtWhenReady(int pos) {
        if (pendingChannelFocusListener != null && channelRv != null) {
            channelRv.removeOnLayoutChangeListener(pendingChannelFocusListener);
            pendingChannelFocusListener = null;
        }
        if (tryFocusChannelAt(pos)) return;
        // Retry once the list has laid out its children.
        pendingChannelFocusListener = new android.view.View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(android.view.View v, int left, int top, int right, int bottom,
                                       int oLeft, int oTop, int oRight, int oBottom) {
                if (channelRv.getChildCount() <= 0) return;
                channelRv.removeOnLayoutChangeListener(this);
                if (pendingChannelFocusListener == this) pendingChannelFocusListener = null;

                channelRv.post(() -> {
                    if (categoryRv.hasFocus() || previewColumn.hasFocus()) return;
                    if (!tryFocusChannelAt(pos)) {
                        channelRv.postDelayed(() -> {
                            if (categoryRv.hasFocus() || previewColumn.hasFocus()) return;
                            tryFocusChannelAt(pos);
                        }, 80L);
                    }
                });
            }
        };
        channelRv.addOnLayoutChangeListener(pendingChannelFocusListener);
    }

    /**
     * Handles back inside the screen. It closes an open dropdown, clears a non-empty search while
     * keeping the category, or returns focus from the channel area to the sidebar. Returning false
     * lets the host handle back.
     */
    public boolean handleBackKey() {
        if (!useSidebar && categoryRv != null && categoryRv.getVisibility() == View.VISIBLE) {
            setCompactDrawerOpen(false);
            return true;
        }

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
        if (useSidebar && categoryRv != null && categoryRv.getVisibility() == View.VISIBLE) {
            boolean inChannelArea = previewColumn != null && previewColumn.hasFocus()
                    || channelRv != null && channelRv.hasFocus()
                    || sortBtn != null && sortBtn.hasFocus()
                    || searchBox != null && searchBox.hasFocus()
                    || searchInput != null && searchInput.hasFocus();
            if (inChannelArea) {
                focusSelectedCategory();
                return true;
            }
        }
        return false;
    }

    /**
     * Falls back to the first category when the selection is not listed. If the row is not laid
     * out yet, it retries on the next frame, and after that falls back to focusing the list
     * itself.
     */
    private void focusSelectedCategory() {
        if (categoryRv == null || catAdapter.rows.isEmpty()) return;
        int pos = catAdapter.findPosById(selectedCategoryId);
        if (pos < 0) pos = 0;
        categoryRv.scrollToPosition(pos);
        RecyclerView.ViewHolder holder = categoryRv.findViewHolderForAdapterPosition(pos);
        if (holder != null && holder.itemView != null && holder.itemView.requestFocus()) return;

        final int targetPos = pos;
        categoryRv.post(() -> {
            RecyclerView.ViewHolder h = categoryRv.findViewHolderForAdapterPosition(targetPos);
            if (h != null && h.itemView != null) {
                h.itemView.requestFocus();
            } else {
                categoryRv.requestFocus();
            }
        });
    }

    /**
     * Only changes the highlight and does not notify the host of a filter change.
     */
    public void selectCategory(String id) {
        selectedCategoryId = id == null ? "" : id;
        catAdapter.notifyDataSetChanged();
    }

    /**
     * Selects the unlocked category and sets up the same focus intent as a click. It does not call
     * onFilterChanged, so the intent waits for the next bindData.
     */
    public void onCategoryUnlocked(String categoryId) {
        selectedCategoryId = categoryId == null ? "" : categoryId;
        if (useSidebar && DalTheme.isTv(getContext())) {
            pendingCategoryFocusTransfer = false;
            pendingKeepCategoryFocus = true;
        } else {
            pendingKeepCategoryFocus = false;
            pendingCategoryFocusTransfer = true;
        }
        pendingScrollSelectedCategory = true;
        if (!useSidebar) setCompactDrawerOpen(false);
        catAdapter.notifyDataSetChanged();
        if (useSidebar && DalTheme.isTv(getContext())) {
            focusSelectedCategory();
        }
    }

    private void cancelSearchDebounce() {
        if (searchDebounce != null) {
            handler.removeCallbacks(searchDebounce);
            searchDebounce = null;
        }
    }

    /**
     * Prepares the screen for a fresh visit. The watcher stays suppressed until after setText, so
     * the preferred search does not schedule a filter request. Clearing the binding caches makes
     * the next bindActiveChannel apply in full.
     */
    public void resetForEntry(String preferredCategoryId, String preferredSearch) {
        cancelSearchDebounce();
        savedScopeCategoryId = null;
        if (searchScopeBar != null) searchScopeBar.setVisibility(View.GONE);

        suppressingWatcher = true;
        pendingInitialTvFocus = true;
        pendingCategoryFocusTransfer = false;
        pendingKeepCategoryFocus = false;
        pendingScrollSelectedCategory = false;
        selectedCategoryId = preferredCategoryId == null ? "" : preferredCategoryId;
        sortMode = "default";
        sortButtonLabel = "Ordenar";
        DalTheme.updatePillButton(sortBtn, null, "Ordenar");
        lastBoundActiveId = null;
        lastBoundStatus = null;
        lastEpgList = java.util.Collections.emptyList();
        clearNumericZap();

        searchInput.setFocusable(false);
        searchInput.setFocusableInTouchMode(false);
        searchInput.setText(preferredSearch == null ? "" : preferredSearch);
        suppressingWatcher = false;
        if (!useSidebar) setCompactDrawerOpen(false);
        hideKeyboard();
        catAdapter.notifyDataSetChanged();
    }

    // 64-bit FNV-1a hash used for stable adapter item ids.
    private static long stableHash64(String value) {
        // Each UTF-16 char is mixed in as a whole unit. Multiplication wraps in 64-bit long
        // arithmetic, and a null value returns the starting constant.
        long hash = 0xCBF29CE484222325L;
        if (value != null) {
            for (int i = 0; i < value.length(); i++) {
                hash ^= value.charAt(i);
                hash *= 0x100000001B3L;
            }
        }
        return hash;
    }

    /**
     * Stops both timers, empties the buffer and hides the overlay.
     */
    private void clearNumericZap() {
        handler.removeCallbacks(numericCommitTask);
        handler.removeCallbacks(numericHideTask);
        numericBuffer.setLength(0);
        if (zapOsdView != null) zapOsdView.setVisibility(View.GONE);
    }

    /**
     * Number zero, from input such as "0" or "000", is not sent and hides the overlay. A positive
     * number goes to the host, and the overlay stays as it is until showNumericChannelResult
     * updates it.
     */
    private void commitNumericZap() {
        handler.removeCallbacks(numericCommitTask);
        if (numericBuffer.length() == 0) return;
        int number = 0;
        // Four digits always fit in an int. If parsing fails, number stays 0 and is handled as no
        // number.
        try { number = Integer.parseInt(numericBuffer.toString()); } catch (Exception ignored) {}
        numericBuffer.setLength(0);
        if (number > 0 && listener != null) {
            listener.onSelectChannelByNumber(number);
        } else if (zapOsdView != null) {
            zapOsdView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the host's message for 1.2 s. A null or empty message hides the overlay at once.
     */
    public void showNumericChannelResult(String message) {
        if (zapOsdView == null) return;
        if (message == null || message.isEmpty()) {
            zapOsdView.setVisibility(View.GONE);
            return;
        }
        zapOsdView.setText(message);
        zapOsdView.setVisibility(View.VISIBLE);
        handler.removeCallbacks(numericHideTask);
        handler.postDelayed(numericHideTask, 1200L);
    }

    /**
     * Sends the raw text, untrimmed, while bindPage trims it for its own checks.
     */
    private void notifyFilter() {
        if (listener != null) {
            listener.onFilterChanged(selectedCategoryId, searchInput.getText().toString(), sortMode);
        }
    }

    /**
     * Each menu item id is its index in opts, so the click maps straight back to a sort key and
     * its label.
     */
    private void showSortMenu(View anchor) {
        PopupMenu m = new PopupMenu(getContext(), anchor);
        final String[][] opts = {
                {"default", "Padrão"},
                {"name", "Nome A–Z"},
                {"name_desc", "Nome Z–A"},
                {"added", "Recém-adicionados"}
        };
        for (int i = 0; i < opts.length; i++) {
            m.getMenu().add(0, i, i, opts[i][1]);
        }
        m.setOnMenuItemClickListener(it -> {
            sortMode = opts[it.getItemId()][0];
            sortButtonLabel = opts[it.getItemId()][1];
            DalTheme.updatePillButton(sortBtn, null, sortButtonLabel);
            notifyFilter();
            return true;
        });
        m.show();
    }

    /**
     * Clears focus from the input, makes it unfocusable again so D-pad navigation skips it, and
     * closes the soft keyboard. Any exception is swallowed.
     */
    private void hideKeyboard() {
        try {
            if (searchInput.hasFocus()) searchInput.clearFocus();
            searchInput.setFocusable(false);
            searchInput.setFocusableInTouchMode(false);
            android.view.inputmethod.InputMethodManager imm =
                    (android.view.inputmethod.InputMethodManager) getContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(getWindowToken(), 0);
        } catch (Exception ignored) {}
    }
}

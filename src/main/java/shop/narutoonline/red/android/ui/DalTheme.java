/*
 * Gathers the app's colour palette and helper functions for building views in code. It converts dp
 * values, detects TV, landscape and compact-phone configurations, and derives layout sizes from
 * the screen width in dp. It builds state-aware rounded backgrounds and pill, circle and text
 * widgets, and a matching update method refreshes the icon or text of each built widget. Other
 * helpers set cutout-safe padding and wire a search field for D-pad use. Every method is static,
 * and the class cannot be instantiated.
 */
package shop.narutoonline.red.android.ui;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shared palette and component factories.
 */
public final class DalTheme {
    private DalTheme() {}

    /**
     * Colours are packed ARGB ints written as signed decimal values.
     */
    public static final int BG_DEEP = -16249832;
    public static final int TEXT_PRIMARY = -460036;
    public static final int TEXT_MUTED = -3418655;
    public static final int TEXT_DIM = -7035976;
    public static final int CRIMSON = -2024120;
    public static final int CRIMSON_BRIGHT = -51624;
    public static final int CRIMSON_BORDER = -33644;
    public static final int CARD_BORDER = -1721465676;
    public static final int CHIP_BG_TOP = -618384304;
    public static final int CHIP_BG_BOT = -434625476;

    /**
     * The scaled dp value is rounded to the nearest whole pixel.
     */
    public static int dp(Context c, float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                c.getResources().getDisplayMetrics()));
    }

    /**
     * Ten-foot overscan policy: on TV the horizontal padding is at least 48dp.
     */
    public static int tvSafeHPad(Context c, float ordinary) {
        // Example: with ordinary = 16, a TV gets 48dp and any other device gets 16dp.
        return dp(c, isTv(c) ? Math.max(48f, ordinary) : ordinary);
    }

    /**
     * The vertical minimum on TV is 27dp.
     */
    public static int tvSafeVPad(Context c, float ordinary) {
        return dp(c, isTv(c) ? Math.max(27f, ordinary) : ordinary);
    }

    /**
     * Applies the base padding and, on API 28+, raises each side that touches a display cutout to the
     * cutout's safe inset plus 8dp. The listener does not consume the insets.
     */
    public static void applyCutoutSafePadding(View target, final int left, final int top,
                                              final int right, final int bottom) {
        // A null view is ignored.
        if (target == null) return;
        // The base padding is set right away, so it holds before API 28 and before the first inset
        // dispatch.
        target.setPadding(left, top, right, bottom);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Api28Cutout.apply(target, left, top, right, bottom, dp(target.getContext(), 8f));
        }
    }

    /** TV search field: D-pad up/down and back leave the field and hide the keyboard; the IME action submits. */
    public static void wireTvSearchBox(final View searchBox, final EditText searchInput, final Runnable onSubmit,
            final Runnable onHideKeyboard) {
        if (searchBox == null || searchInput == null) return;
        // No fullscreen extract UI for the soft keyboard.
        searchInput.setImeOptions(searchInput.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // After losing focus, the field becomes unfocusable in both touch and key modes, so D-pad
        // traversal skips it until it is made focusable again. The soft keyboard is then hidden.
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) return;
                searchInput.setFocusable(false);
                searchInput.setFocusableInTouchMode(false);
                try {
                    InputMethodManager im = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (im != null) im.hideSoftInputFromWindow(v.getWindowToken(), 0);
                } catch (Exception ignored) {}
            }
        });
        searchInput.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down events are handled; key-up and other keys return false so normal
                // handling continues.
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode != KeyEvent.KEYCODE_DPAD_DOWN && keyCode != KeyEvent.KEYCODE_DPAD_UP
                        && keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_ESCAPE) return false;
                if (onHideKeyboard != null) onHideKeyboard.run();
                // Back or Escape moves focus to the surrounding box and consumes the key.
                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
                    searchBox.requestFocus();
                    return true;
                }
                // The search starts from the box, not the input, so focus moves to the box's
                // neighbour above or below, falling back to the box itself.
                View next = searchBox.focusSearch(keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN : View.FOCUS_UP);
                if (next != null) next.requestFocus();
                else searchBox.requestFocus();
                return true;
            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // Any editor action or Enter key event submits: the keyboard is hidden and focus is
            // moved to the box first, and then onSubmit runs.
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (onHideKeyboard != null) onHideKeyboard.run();
                searchBox.requestFocus();
                if (onSubmit != null) onSubmit.run();
                return true;
            }
        });
    }

    /** Returns the top inset to use for a full-screen app body: 0 on TV, otherwise the platform status bar
     *  height (24dp when the platform does not report one), capped at 48dp. */
    public static int statusBarTopInset(Context c) {
        if (isTv(c)) return 0;
        // The platform dimension is looked up by name; id 0 means not found, and then 24dp is
        // used.
        int id = c.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int platformPx = id > 0 ? c.getResources().getDimensionPixelSize(id) : dp(c, 24);
        // The platform value is clamped to 0..48dp.
        return Math.min(dp(c, 48), Math.max(0, platformPx));
    }

    public static boolean isTv(Context c) {
        UiModeManager mode = (UiModeManager) c.getSystemService(Context.UI_MODE_SERVICE);
        // A device counts as TV if the UI mode says so or if it declares either the leanback or
        // the television feature.
        boolean tvMode = mode != null && mode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        PackageManager pm = c.getPackageManager();
        return tvMode || pm.hasSystemFeature("android.software.leanback")
                || pm.hasSystemFeature("android.hardware.type.television");
    }

    public static boolean isLandscape(Context c) {
        Configuration cfg = c.getResources().getConfiguration();
        // Width greater than height in dp also counts as landscape, even when the orientation
        // field says otherwise.
        return cfg.orientation == Configuration.ORIENTATION_LANDSCAPE
                || cfg.screenWidthDp > cfg.screenHeightDp;
    }

    /** Handsets narrower than 520dp use reduced text sizes and padding. */
    public static boolean isCompactPhone(Context c) {
        return c.getResources().getConfiguration().screenWidthDp < 520;
    }

    /** Categories always use the vertical sidebar; wider screens get a wider rail. */
    public static boolean useCategorySidebar(Context c) {
        // The context is ignored and the result is always true.
        return true;
    }

    public static int categorySidebarWidthDp(Context c) {
        int w = c.getResources().getConfiguration().screenWidthDp;
        // Example: a 700dp-wide screen fails the first two tests and gets a 180dp rail.
        if (w < 480) return 130;
        if (w < 600) return 148;
        if (w < 840) return 180;
        return 225;
    }

    public static int posterColumns(Context c) {
        int w = c.getResources().getConfiguration().screenWidthDp;
        // Example: an 900dp-wide screen gets 4 columns; anything under 640dp gets 2.
        if (w >= 1040) return 5;
        if (w >= 820) return 4;
        if (w >= 640) return 3;
        return 2;
    }

    /** Focus, pressed, and idle material states of a rounded card/button. */
    public static Drawable cardBackground(Context c, int top, int bottom, int border, float radiusDp) {
        return cardBackground(c, top, bottom, border, radiusDp, false);
    }

    /**
     * selected switches the focused state to the crimson gradient with a thicker, 3dp white
     * stroke.
     */
    private static Drawable cardBackground(Context c, int top, int bottom, int border, float radiusDp,
                                           boolean selected) {
        StateListDrawable state = new StateListDrawable();
        int radius = dp(c, radiusDp);

        GradientDrawable focused = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[] { selected ? CRIMSON : -348960658, selected ? -6743269 : -266326713 });
        focused.setCornerRadius(radius);
        focused.setStroke(dp(c, selected ? 3f : 2.5f), 0xFFFFFFFF);
        // The same drawable serves focus and hover. StateListDrawable picks the first matching
        // entry, so focused+pressed shows the focused look.
        state.addState(new int[] { android.R.attr.state_focused }, focused);
        state.addState(new int[] { android.R.attr.state_hovered }, focused);

        GradientDrawable pressed = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[] { 0x22000000 | top, 0x22000000 | bottom });
        pressed.setCornerRadius(radius);
        pressed.setStroke(dp(c, 2f), 0xFFFFFFFF);
        state.addState(new int[] { android.R.attr.state_pressed }, pressed);

        GradientDrawable resting = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] { top, bottom });
        resting.setCornerRadius(radius);
        resting.setStroke(dp(c, 1f), border);
        // The empty state set matches everything, so it must be added last as the resting
        // fallback.
        state.addState(new int[0], resting);
        return state;
    }

    public static Drawable pillBackground(Context c, boolean selected) {
        // A 999dp radius is larger than any pill's half-height, so the ends are drawn fully round.
        return cardBackground(c, selected ? CRIMSON : CHIP_BG_TOP, selected ? CRIMSON_BRIGHT : CHIP_BG_BOT,
                selected ? CRIMSON_BORDER : CARD_BORDER, 999, selected);
    }

    public static Drawable panelBackground(Context c, float radiusDp) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[] { -350937293, -234155488 });
        g.setCornerRadius(dp(c, radiusDp));
        g.setStroke(dp(c, 1), -1939964754);
        return g;
    }

    public static Drawable badgeBackground(Context c, int fill, int stroke) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(dp(c, 6));
        // A stroke of 0 means no border is drawn.
        if (stroke != 0) g.setStroke(dp(c, 1), stroke);
        return g;
    }

    /** Pill-shaped focusable button with an optional icon and an optional single-line caption. */
    public static LinearLayout buildPillButton(Context c, DalIcons.Kind icon, String text, boolean selected) {
        LinearLayout pill = new LinearLayout(c);
        pill.setOrientation(LinearLayout.HORIZONTAL);
        pill.setGravity(Gravity.CENTER);
        pill.setClickable(true);
        pill.setFocusable(true);
        pill.setFocusableInTouchMode(false);
        pill.setBackground(pillBackground(c, selected));
        // Compact phones get 11/7dp padding instead of 15/9dp, and a 36dp instead of a 40dp
        // minimum height.
        int padH = dp(c, isCompactPhone(c) ? 11 : 15);
        int padV = dp(c, isCompactPhone(c) ? 7 : 9);
        pill.setPadding(padH, padV, padH, padV);
        pill.setMinimumHeight(dp(c, isCompactPhone(c) ? 36 : 40));
        if (icon != null) {
            ImageView glyph = new ImageView(c);
            int side = dp(c, isCompactPhone(c) ? 16 : 18);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(side, side);
            // The gap after the icon exists only when a caption follows it.
            lp.rightMargin = text != null && !text.isEmpty() ? dp(c, 7) : 0;
            glyph.setLayoutParams(lp);
            glyph.setScaleType(ImageView.ScaleType.FIT_CENTER);
            glyph.setImageDrawable(DalIcons.icon(icon, side, TEXT_PRIMARY));
            pill.addView(glyph);
        }
        if (text != null && !text.isEmpty()) {
            TextView caption = new TextView(c);
            caption.setText(text);
            caption.setTextColor(TEXT_PRIMARY);
            caption.setTextSize(TypedValue.COMPLEX_UNIT_SP, isCompactPhone(c) ? 12.5f : 13.5f);
            caption.setTypeface(Typeface.DEFAULT_BOLD);
            caption.setSingleLine(true);
            caption.setEllipsize(TextUtils.TruncateAt.END);
            pill.addView(caption);
        }
        return pill;
    }

    /**
     * Children are updated in place and none are added. A null icon or null text leaves that part
     * unchanged, and a pill built without an icon stays icon-free.
     */
    public static void updatePillButton(LinearLayout pill, DalIcons.Kind icon, String text) {
        if (pill == null) return;
        Context c = pill.getContext();
        // The side must match buildPillButton so a replaced icon keeps the same size.
        int side = dp(c, isCompactPhone(c) ? 16 : 18);
        for (int i = 0; i < pill.getChildCount(); i++) {
            View child = pill.getChildAt(i);
            if (child instanceof ImageView && icon != null) {
                ((ImageView) child).setImageDrawable(DalIcons.icon(icon, side, TEXT_PRIMARY));
            } else if (child instanceof TextView && text != null) {
                ((TextView) child).setText(text);
            }
        }
    }

    /** Round icon-only button; the icon takes about half of the button size, at least 15dp. */
    public static LinearLayout buildCircleIconButton(Context c, DalIcons.Kind icon, String description, int sizeDp) {
        LinearLayout button = new LinearLayout(c);
        button.setOrientation(LinearLayout.HORIZONTAL);
        button.setGravity(Gravity.CENTER);
        button.setClickable(true);
        button.setFocusable(true);
        button.setFocusableInTouchMode(false);
        button.setContentDescription(description);
        button.setBackground(pillBackground(c, false));
        int side = dp(c, sizeDp);
        button.setMinimumWidth(side);
        button.setMinimumHeight(side);
        ImageView glyph = new ImageView(c);
        // Example: sizeDp 40 gives max(15, 19.2) = 19.2dp; sizeDp 28 gives max(15, 13.44) = 15dp.
        int glyphSide = dp(c, Math.max(15f, sizeDp * 0.48f));
        glyph.setLayoutParams(new LinearLayout.LayoutParams(glyphSide, glyphSide));
        glyph.setScaleType(ImageView.ScaleType.FIT_CENTER);
        glyph.setImageDrawable(DalIcons.icon(icon, glyphSide, TEXT_PRIMARY));
        button.addView(glyph);
        return button;
    }

    public static void updateCircleIconButton(LinearLayout button, DalIcons.Kind icon, int sizeDp) {
        if (button == null || icon == null) return;
        // The same formula as buildCircleIconButton is used, so sizeDp must be the value the
        // button was built with for the icon to keep its size.
        int glyphSide = dp(button.getContext(), Math.max(15f, sizeDp * 0.48f));
        for (int i = 0; i < button.getChildCount(); i++) {
            View child = button.getChildAt(i);
            if (child instanceof ImageView) {
                ((ImageView) child).setImageDrawable(DalIcons.icon(icon, glyphSide, TEXT_PRIMARY));
            }
        }
    }

    public static TextView label(Context c, String text, float sp, int color, boolean bold) {
        TextView v = new TextView(c);
        v.setText(text);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        v.setTextColor(color);
        if (bold) v.setTypeface(Typeface.DEFAULT_BOLD);
        return v;
    }

    /** Large rounded input surface with a white border while focused. */
    public static Drawable inputBackground(Context c) {
        StateListDrawable state = new StateListDrawable();
        int radius = dp(c, 12);
        GradientDrawable focused = new GradientDrawable();
        focused.setColor(-15919835);
        focused.setCornerRadius(radius);
        focused.setStroke(dp(c, 2), 0xFFFFFFFF);
        state.addState(new int[] { android.R.attr.state_focused }, focused);
        GradientDrawable resting = new GradientDrawable();
        resting.setColor(-15919835);
        resting.setCornerRadius(radius);
        resting.setStroke(dp(c, 1), -11639155);
        state.addState(new int[0], resting);
        return state;
    }

    /** Clears the view's elevation shadow. */
    public static void removeElevationShadowIfOld(View view) {
        // The elevation is cleared on every API level.
        view.setElevation(0);
    }

    /**
     * Keeps the DisplayCutout calls in a class reached only on API 28+. apply checks the version
     * again, so a direct call on older devices does nothing.
     */
    private static final class Api28Cutout {
        static void apply(final View target, final int baseLeft, final int baseTop,
                          final int baseRight, final int baseBottom, final int extra) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return;
            target.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    DisplayCutout cutout = insets != null ? insets.getDisplayCutout() : null;
                    if (cutout != null) {
                        // Only sides with a non-zero safe inset change. Example: base top 16px,
                        // safe top 80px and extra 21px give max(16, 101) = 101px.
                        v.setPadding(
                                cutout.getSafeInsetLeft() > 0 ? Math.max(baseLeft, cutout.getSafeInsetLeft() + extra) : baseLeft,
                                cutout.getSafeInsetTop() > 0 ? Math.max(baseTop, cutout.getSafeInsetTop() + extra) : baseTop,
                                cutout.getSafeInsetRight() > 0 ? Math.max(baseRight, cutout.getSafeInsetRight() + extra) : baseRight,
                                cutout.getSafeInsetBottom() > 0 ? Math.max(baseBottom, cutout.getSafeInsetBottom() + extra) : baseBottom);
                    } else {
                        // Without a cutout the base padding is restored, which undoes any earlier
                        // raise.
                        v.setPadding(baseLeft, baseTop, baseRight, baseBottom);
                    }
                    // The insets are returned unconsumed, so child views still receive them.
                    return insets;
                }
            });
            // Asks for an inset pass now, so the listener runs without waiting for the next layout
            // change.
            target.requestApplyInsets();
        }
    }
}

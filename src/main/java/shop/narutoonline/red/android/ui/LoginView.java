/*
 * Builds the full-screen login screen in code and reports each user action to a host-supplied
 * Listener without doing any network or storage work itself. A loginMode string (panel, code, m3u
 * or xc) picks which inputs are shown, how submit() packs their text into a callback, and which
 * field gets initial focus. Activation flags set by the host (trial expired, device blocked)
 * combine with the mode to hide or disable actions and to show a lock message. After any change to
 * mode, lock state, demo or saved-access visibility, or the expanded "Outros" row,
 * updateFocusChain rewires explicit D-pad neighbours so remote-control navigation skips hidden
 * views.
 */
package shop.narutoonline.red.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import shop.narutoonline.red.android.data.DalImageLoader;

import static shop.narutoonline.red.android.ui.DalTheme.dp;
import static shop.narutoonline.red.android.ui.DalTheme.label;
import static shop.narutoonline.red.android.ui.DalTheme.statusBarTopInset;

public final class LoginView extends FrameLayout {
    /**
     * Callbacks through which the view hands user intent to its host; the view itself never
     * validates credentials, so every check on the submitted strings happens in the
     * implementation.
     */
    public interface Listener {
        /**
         * Panel mode: username is trimmed, password is passed exactly as typed.
         */
        void onSubmit(String username, String password);
        /**
         * Code mode: code and username are trimmed; username and password may be empty, because
         * the hints mark them as needed only when the code requires them.
         */
        void onSubmitCode(String code, String username, String password);
        void onSubmitM3u(String listName, String url);
        /**
         * xc mode: submit() always passes an empty string for extra.
         */
        void onSubmitXtream(String serverUrl, String username, String password, String extra);
        void onDemoLogin();
        void onRefreshActivation();
        void onOpenSavedAccesses();
        void onOpenSettings();
        void onOpenLegal(String docKey);
    }

    private final EditText userInput;
    private final EditText passInput;
    private final EditText codeInput;
    private final EditText dnsInput;          // xc mode (D-URL)
    private final EditText m3uUrlInput;       // m3u mode (M-URL)
    private final EditText m3uNameInput;      // m3u mode (M-Name)
    private final LinearLayout passBox;
    private final LinearLayout showPassBtn;
    private final LinearLayout submitBtn;
    private final LinearLayout demoBtn;
    private final LinearLayout refreshActivationBtn;
    private final LinearLayout savedAccessBtn;
    private final LinearLayout settingsBtn;
    private final TextView errorView;
    private final ImageView deviceQrView;
    private final TextView deviceQrFallbackView;
    private final TextView deviceMetaView;
    private final TextView trialBadgeView;
    /**
     * Holds the three legal links in the order they are built; updateFocusChain reads index 0 as
     * the row's entry point and chains left and right by index.
     */
    private final List<TextView> legalLinks = new ArrayList<TextView>(3);
    /**
     * Shared colour for every field label and the device text lines.
     */
    private static final int LABEL_COLOR = 0xFFCBD5E1;

    // Login mode toggle (panel ↔ code)
    private final LinearLayout modeBar;
    /**
     * Stays the first focus target unless the screen is locked; its ID is also the fallback
     * neighbour for the mode bar.
     */
    private final LinearLayout modePrimaryBtn;   // "Usuário e Senha" (panel)
    private final LinearLayout modeCodeChip;     // "Código do provedor"
    private final LinearLayout othersToggleBtn;  // "Outros ▾" expander
    /**
     * Shown when othersExpanded is true; setLoginMode forces that for m3u and xc, and
     * toggleOtherModes can flip it in any mode.
     */
    private final LinearLayout otherModesRow;    // wrapper de M3U + Xtream (inicia GONE)
    private final TextView codeLbl;
    private final LinearLayout modeM3uChip;      // "Lista M3U"
    private final LinearLayout modeXcChip;       // "Xtream Account"
    private final TextView dnsLbl;
    private final TextView m3uNameLbl;
    private final TextView m3uUrlLbl;
    private final TextView userLbl;
    private final TextView passLbl;
    private final LinearLayout card;

    /**
     * Not final; every click handler reads it through LoginView.this and checks it for null before
     * calling it.
     */
    private Listener listener;
    /**
     * Set only through setBusy; while true, submit() and the demo button do nothing.
     */
    private boolean busy;
    /**
     * A blocked device locks every mode, hides the demo and saved-access buttons and disables even
     * the code input.
     */
    private boolean deviceBlocked;
    private boolean demoAvailable = true;
    /**
     * Locks only m3u mode on its own; setActivationState also sets it whenever blocked is true.
     */
    private boolean trialExpired;
    /**
     * True only while errorView shows the lock text, so applyLockState clears that text on unlock
     * without erasing an error the host set itself.
     */
    private boolean showingLockError;
    private boolean passwordVisible;
    /**
     * Trimmed text from setActivationState; when empty, the built-in expired-trial text is shown
     * instead.
     */
    private String lockMessage = "";
    /**
     * Count clamped to zero or more; the saved-access button is visible only when it is positive
     * and the device is not blocked.
     */
    private int savedAccessCount;
    private String loginMode = "panel"; // panel | code | m3u | xc
    private boolean othersExpanded;     // "Outros" row (M3U/Xtream) expanded

    /**
     * Builds every child view in a fixed order, and the order matters: applyLoginMode runs only
     * after all fields, buttons and legal links exist, because it touches each of them and ends in
     * updateFocusChain. The card goes inside a ScrollView so the keyboard cannot hide the lower
     * buttons, and the window-insets listener is installed last so it can rewrite the top bar
     * padding it created. A null imageLoader is allowed; the backdrop is then left empty and the
     * brand falls back to an icon.
     */
    public LoginView(final Context context, final DalImageLoader imageLoader, final Listener listener) {
        super(context);
        this.listener = listener;
        setBackgroundColor(0xFF080C18);

        // Loaded once here; the layout listener below captures this bitmap to scale it each time
        // the view's bounds change.
        final Bitmap keyVisual = imageLoader != null ? imageLoader.loadAssetKeyVisual() : null;
        final ImageView backdrop = new ImageView(context);
        backdrop.setScaleType(ImageView.ScaleType.MATRIX);
        if (keyVisual != null) {
            backdrop.setImageBitmap(keyVisual);
            // Scales the image to cover the whole view, then pins its right edge to the view's
            // right edge and centres it vertically. Example: a 1920x1080 image in a 1080x2400 view
            // gives scale = max(0.5625, 2.222) = 2.222, so the image is about 4267 px wide; dx =
            // 1080 - 4267 = -3187 crops the left part, and dy = (2400 - 2400) * 0.5 = 0.
            backdrop.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    final int viewWidth = right - left;
                    final int viewHeight = bottom - top;
                    // Skips layout passes with zero size, where the scale would be useless or
                    // divide by zero.
                    if (viewWidth <= 0 || viewHeight <= 0 || keyVisual.getWidth() <= 0) {
                        return;
                    }
                    // Taking the larger of the two ratios makes the image cover both dimensions,
                    // so no background strip is ever left uncovered.
                    final float scale = Math.max(
                            viewWidth / (float) keyVisual.getWidth(),
                            viewHeight / (float) keyVisual.getHeight());
                    final Matrix matrix = new Matrix();
                    matrix.setScale(scale, scale);
                    // Unlike dy, dx is not halved, so horizontal overflow is cut from the left
                    // side only.
                    final float dx = viewWidth - keyVisual.getWidth() * scale;
                    final float dy = (viewHeight - keyVisual.getHeight() * scale) * 0.5f;
                    matrix.postTranslate(dx, dy);
                    backdrop.setImageMatrix(matrix);
                }
            });
        }
        // The backdrop and scrim are decorative, so neither can take focus; otherwise D-pad
        // navigation could land on them.
        backdrop.setAlpha(0.92f);
        backdrop.setFocusable(false);
        backdrop.setFocusableInTouchMode(false);
        addView(backdrop, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // A three-stop diagonal gradient drawn over the image so the card text stays readable on
        // any key visual.
        final View scrim = new View(context);
        scrim.setFocusable(false);
        scrim.setFocusableInTouchMode(false);
        scrim.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{0xA8080C18, 0x620C1222, 0x4A160C1A}));
        addView(scrim, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // Top bar
        final LinearLayout topbar = new LinearLayout(context);
        topbar.setOrientation(LinearLayout.HORIZONTAL);
        topbar.setGravity(Gravity.CENTER_VERTICAL);
        // These two paddings are captured by the insets listener below, which adds the system
        // insets to them each time.
        final int compactInset = DalTheme.dp(context, 18);
        final int compactTopbarV = DalTheme.dp(context, 12);
        // Starts with the helper's status-bar height so the bar clears the status bar even before
        // any WindowInsets arrive.
        topbar.setPadding(compactInset, DalTheme.statusBarTopInset(context) + compactTopbarV,
                compactInset, compactTopbarV);

        // The weight of 1 lets the brand take all width the settings button does not use, which
        // pushes that button to the right edge.
        final LinearLayout brand = buildBrandMark(context, imageLoader);
        brand.setFocusable(false);
        brand.setFocusableInTouchMode(false);
        topbar.addView(brand, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        // Gets a generated ID because updateFocusChain points other views' next-focus IDs at it.
        settingsBtn = DalTheme.buildCircleIconButton(context, DalIcons.Kind.SETTINGS, "Configurações", 38);
        settingsBtn.setId(View.generateViewId());
        settingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LoginView.this.listener != null) LoginView.this.listener.onOpenSettings();
            }
        });
        topbar.addView(settingsBtn);

        // Scroll area
        final ScrollView scroll = new ScrollView(context);
        // fillViewport stretches the inner frame to the scroll height, so the centred card sits in
        // the middle when it is shorter than the screen and scrolls when taller.
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setFocusable(false);
        final FrameLayout scrollInner = new FrameLayout(context);
        scrollInner.setPadding(dp(context, 16), dp(context, 10), dp(context, 16), dp(context, 16));

        // Featured card
        final LinearLayout card = new LinearLayout(context);
        // Kept in a field so onSizeChanged can resize it later.
        this.card = card;
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(DalTheme.cardBackground(context, 0xDF18243A,
                0xEB0D1423, 0x8C6E8EC0, 20));
        // Compact phones get 18 units of card padding instead of 22, and further down the card's
        // footnote is left out.
        final boolean compact = DalTheme.isCompactPhone(context);
        final int cardPad = dp(context, compact ? 18 : 22);
        card.setPadding(cardPad, cardPad, cardPad, cardPad);

        final TextView heading = label(context, "Entre na sua conta", 21, 0xFFF8FAFC, true);
        heading.setFocusable(false);
        heading.setFocusableInTouchMode(false);
        LinearLayout.LayoutParams headLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        headLp.bottomMargin = dp(context, 8);
        card.addView(heading, headLp);

        // ── Mode bar: only the two primary modes live on the first row.
        //    Other access methods are collapsed under "Outros".
        modeBar = new LinearLayout(context);
        // Normally only the chips inside the bar take focus; the bar itself is made focusable only
        // as the last fallback in requestInitialFocus.
        modeBar.setOrientation(LinearLayout.HORIZONTAL);
        // With FOCUS_AFTER_DESCENDANTS, the bar keeps focus for itself only when no chip can take
        // it.
        modeBar.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        // Undoes the fallback in requestInitialFocus: once the bar loses focus it stops being
        // focusable, so later D-pad moves go straight to the chips.
        modeBar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    v.setFocusable(false);
                    v.setFocusableInTouchMode(false);
                }
            }
        });
        // The last argument only sets the starting highlight; applyLoginMode redraws every chip
        // background from loginMode.
        modePrimaryBtn = buildModeChip(context, "Usuário e Senha", "panel", true);
        modePrimaryBtn.setId(View.generateViewId());
        modeCodeChip = buildModeChip(context, "Código do provedor", "code", false);
        modeCodeChip.setId(View.generateViewId());
        LinearLayout.LayoutParams cw = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        cw.rightMargin = dp(context, 5);
        modeBar.addView(modePrimaryBtn, cw);
        LinearLayout.LayoutParams ch = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        ch.rightMargin = dp(context, 5);
        modeBar.addView(modeCodeChip, ch);
        // The arrow in the label is swapped between ▾ and ▴ by toggleOtherModes and setLoginMode
        // to show whether the second row is open.
        othersToggleBtn = DalTheme.buildPillButton(context, null, "Outros ▾", false);
        othersToggleBtn.setId(View.generateViewId());
        othersToggleBtn.setPadding(dp(context, 10), dp(context, 6), dp(context, 10), dp(context, 6));
        othersToggleBtn.setMinimumHeight(dp(context, 32));
        othersToggleBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { toggleOtherModes(); }
        });
        modeBar.addView(othersToggleBtn, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams mbp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mbp.bottomMargin = dp(context, 8);
        card.addView(modeBar, mbp);

        // Second row of chips, kept collapsed until "Outros" is tapped or an m3u or xc mode is
        // set.
        otherModesRow = new LinearLayout(context);
        otherModesRow.setOrientation(LinearLayout.HORIZONTAL);
        otherModesRow.setVisibility(View.GONE);
        modeM3uChip = buildModeChip(context, "Lista M3U", "m3u", false);
        modeM3uChip.setId(View.generateViewId());
        modeXcChip = buildModeChip(context, "Xtream Account", "xc", false);
        modeXcChip.setId(View.generateViewId());
        LinearLayout.LayoutParams cm = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        cm.rightMargin = dp(context, 6);
        otherModesRow.addView(modeM3uChip, cm);
        otherModesRow.addView(modeXcChip,
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        LinearLayout.LayoutParams orm = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        orm.bottomMargin = dp(context, 8);
        card.addView(otherModesRow, orm);

        // ── Field: C-Code (code mode only, hidden by default)
        final int inputPadH = dp(context, 12);
        // Each field here starts visible; the applyLoginMode call at the end of the constructor
        // hides those the current mode does not use.
        codeLbl = label(context, "Código do servidor", 13, LABEL_COLOR, false);
        codeLbl.setFocusable(false);
        codeLbl.setFocusableInTouchMode(false);
        LinearLayout.LayoutParams clcp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        clcp.bottomMargin = dp(context, 4);
        card.addView(codeLbl, clcp);
        // IME_ACTION_NEXT lets the keyboard advance to the next field; only the last field of each
        // mode uses DONE, which submits.
        codeInput = createFieldInput(context, "Ex: 1020", inputPadH, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, EditorInfo.IME_ACTION_NEXT);
        codeInput.setId(View.generateViewId());
        LinearLayout.LayoutParams clip = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(context, 42));
        clip.bottomMargin = dp(context, 8);
        card.addView(codeInput, clip);

        // ── Field: D-URL (xc mode only, hidden by default)
        dnsLbl = label(context, "Endereço do servidor (link)", 13, LABEL_COLOR, false);
        dnsLbl.setFocusable(false);
        dnsLbl.setFocusableInTouchMode(false);
        LinearLayout.LayoutParams dnslp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dnslp.bottomMargin = dp(context, 4);
        card.addView(dnsLbl, dnslp);
        // The URI variation asks the keyboard for a layout suited to typing addresses.
        dnsInput = createFieldInput(context, "http://servidor:8080", inputPadH, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, EditorInfo.IME_ACTION_NEXT);
        dnsInput.setId(View.generateViewId());
        LinearLayout.LayoutParams dnsip = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(context, 42));
        dnsip.bottomMargin = dp(context, 8);
        card.addView(dnsInput, dnsip);

        // ── Field: M-Name (m3u mode only, hidden by default)
        m3uNameLbl = label(context, "Nome da lista", 13, LABEL_COLOR, false);
        m3uNameLbl.setFocusable(false);
        m3uNameLbl.setFocusableInTouchMode(false);
        LinearLayout.LayoutParams m3unlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        m3unlp.bottomMargin = dp(context, 4);
        card.addView(m3uNameLbl, m3unlp);
        m3uNameInput = createFieldInput(context, "Minha Lista M3U", inputPadH, InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NEXT);
        m3uNameInput.setId(View.generateViewId());
        LinearLayout.LayoutParams m3unip = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(context, 42));
        m3unip.bottomMargin = dp(context, 8);
        card.addView(m3uNameInput, m3unip);

        // ── Field: M-URL (m3u mode only, hidden by default)
        m3uUrlLbl = label(context, "URL da lista M3U", 13, LABEL_COLOR, false);
        m3uUrlLbl.setFocusable(false);
        m3uUrlLbl.setFocusableInTouchMode(false);
        LinearLayout.LayoutParams m3ulp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        m3ulp.bottomMargin = dp(context, 4);
        card.addView(m3uUrlLbl, m3ulp);
        // Last field of m3u mode, so its DONE action submits directly.
        m3uUrlInput = createFieldInput(context, "https://.../lista.m3u", inputPadH, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, EditorInfo.IME_ACTION_DONE);
        m3uUrlInput.setId(View.generateViewId());
        // Submits on the IME DONE action or on a hardware Enter key; returning true consumes the
        // event so the keyboard does not also act on it.
        m3uUrlInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    submit();
                    return true;
                }
                return false;
            }
        });
        LinearLayout.LayoutParams m3uip = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(context, 42));
        m3uip.bottomMargin = dp(context, 10);
        card.addView(m3uUrlInput, m3uip);

        // Label: Usuário
        userLbl = label(context, "Usuário", 13, LABEL_COLOR, false);
        userLbl.setFocusable(false);
        userLbl.setFocusableInTouchMode(false);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.bottomMargin = dp(context, 5);
        card.addView(userLbl, llp);

        // Input: Usuário
        userInput = createFieldInput(context, "Seu usuário", inputPadH, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, EditorInfo.IME_ACTION_NEXT);
        // A generated ID is needed for every focus target, because setNextFocus*Id links only work
        // between views that have IDs.
        userInput.setId(View.generateViewId());
        LinearLayout.LayoutParams uip = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(context, 44));
        uip.bottomMargin = dp(context, 10);
        card.addView(userInput, uip);

        // Label: Senha
        passLbl = label(context, "Senha", 13, LABEL_COLOR, false);
        passLbl.setFocusable(false);
        passLbl.setFocusableInTouchMode(false);
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        plp.bottomMargin = dp(context, 5);
        card.addView(passLbl, plp);

        // Input: Senha (com botão olhinho)
        passBox = new LinearLayout(context);
        // The row carries the input background, and the EditText inside is transparent, so the eye
        // button looks as if it sits inside the field.
        passBox.setOrientation(LinearLayout.HORIZONTAL);
        passBox.setGravity(Gravity.CENTER_VERTICAL);
        passBox.setFocusable(false);
        passBox.setFocusableInTouchMode(false);
        // The box itself is not focusable; focus lands only on the password input or the eye
        // button.
        passBox.setBackground(DalTheme.inputBackground(context));
        LinearLayout.LayoutParams pbp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(context, 44));
        pbp.bottomMargin = dp(context, 14);
        // Built by hand rather than with createFieldInput because it needs a password
        // transformation and must share its row with the eye button.
        passInput = new EditText(context);
        passInput.setId(View.generateViewId());
        passInput.setHint("Digite sua senha");
        passInput.setHintTextColor(0xFF94A3B8);
        passInput.setTextColor(0xFFF8FAFC);
        passInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.5f);
        passInput.setSingleLine(true);
        passInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Masks characters at start; togglePassword swaps this method to show or hide the text.
        passInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        passInput.setBackgroundColor(Color.TRANSPARENT);
        passInput.setPadding(inputPadH, 0, inputPadH, 0);
        // Same Enter or DONE handling as the M3U URL field, since the password is the last field
        // in panel, code and xc modes.
        passInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    submit();
                    return true;
                }
                return false;
            }
        });
        // Weight 1 with zero width lets the input fill whatever the 40-unit eye button leaves.
        passBox.addView(passInput, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
        showPassBtn = DalTheme.buildCircleIconButton(context, DalIcons.Kind.EYE, "Mostrar senha", 36);
        showPassBtn.setId(View.generateViewId());
        // Clears the circle background so only the icon shows inside the field.
        showPassBtn.setBackgroundColor(Color.TRANSPARENT);
        showPassBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePassword();
            }
        });
        LinearLayout.LayoutParams showPasslp = new LinearLayout.LayoutParams(dp(context, 40), dp(context, 40));
        showPasslp.rightMargin = dp(context, 4);
        passBox.addView(showPassBtn, showPasslp);
        card.addView(passBox, pbp);

        // Botão "Entrar"
        submitBtn = DalTheme.buildPillButton(context, DalIcons.Kind.ARROW_RIGHT,
                "Entrar", true);
        // submit() itself returns early when busy or locked, so a click on a disabled-looking
        // button still has no effect.
        submitBtn.setId(View.generateViewId());
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        LinearLayout.LayoutParams lgp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(context, 44));
        lgp.bottomMargin = dp(context, 10);
        card.addView(submitBtn, lgp);

        demoBtn = DalTheme.buildPillButton(context, null,
                "Conhecer a demonstração", false);
        demoBtn.setId(View.generateViewId());
        // Closes the keyboard first, then starts the demo only when the view is idle and the
        // device is not blocked; an expired trial alone does not stop the demo.
        demoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                if (!busy && !deviceBlocked && LoginView.this.listener != null) LoginView.this.listener.onDemoLogin();
            }
        });
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(context, 40));
        dlp.bottomMargin = dp(context, 8);
        card.addView(demoBtn, dlp);

        // Always visible; applyLockState changes its label and highlight when the current mode is
        // locked.
        refreshActivationBtn = DalTheme.buildPillButton(context, DalIcons.Kind.REFRESH,
                "Atualizar lista do site", false);
        refreshActivationBtn.setId(View.generateViewId());
        refreshActivationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                if (LoginView.this.listener != null) LoginView.this.listener.onRefreshActivation();
            }
        });
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(context, 40));
        rlp.bottomMargin = dp(context, 8);
        card.addView(refreshActivationBtn, rlp);

        savedAccessBtn = DalTheme.buildPillButton(context, null,
                "Meus acessos", false);
        savedAccessBtn.setId(View.generateViewId());
        // Hidden until setSavedAccessCount reports at least one saved access.
        savedAccessBtn.setVisibility(View.GONE);
        savedAccessBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                if (LoginView.this.listener != null) LoginView.this.listener.onOpenSavedAccesses();
            }
        });
        LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(context, 40));
        vlp.bottomMargin = dp(context, 8);
        card.addView(savedAccessBtn, vlp);

        // Mensagem de erro
        errorView = label(context, "", 13, 0xFFFF909B, false);
        // Empty and hidden until setError gets non-blank text.
        errorView.setFocusable(false);
        errorView.setFocusableInTouchMode(false);
        errorView.setGravity(Gravity.CENTER);
        errorView.setVisibility(View.GONE);
        LinearLayout.LayoutParams elp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        elp.bottomMargin = dp(context, 8);
        card.addView(errorView, elp);

        // Linha de status / dispositivo
        final LinearLayout deviceRow = new LinearLayout(context);
        // Groups the QR image with the device text lines; none of these views can take focus.
        deviceRow.setFocusable(false);
        deviceRow.setFocusableInTouchMode(false);
        deviceRow.setOrientation(LinearLayout.HORIZONTAL);
        deviceRow.setGravity(Gravity.CENTER_VERTICAL);
        deviceRow.setBackground(DalTheme.badgeBackground(context,
                0xFF0E1729, 0x445E7CAE));
        final int deviceRowPadV = dp(context, 8);
        deviceRow.setPadding(deviceRowPadV, deviceRowPadV, deviceRowPadV, deviceRowPadV);

        // The QR image and its fallback hint are never both visible; setDeviceQr switches between
        // them.
        final int qrSize = dp(context, 64);
        deviceQrView = new ImageView(context);
        deviceQrView.setClickable(false);
        deviceQrView.setFocusable(false);
        deviceQrView.setFocusableInTouchMode(false);
        deviceQrView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        deviceQrView.setBackgroundColor(Color.WHITE);
        final int qrPad = dp(context, 3);
        deviceQrView.setPadding(qrPad, qrPad, qrPad, qrPad);
        deviceQrView.setVisibility(View.GONE);
        LinearLayout.LayoutParams qlp = new LinearLayout.LayoutParams(qrSize, qrSize);
        qlp.rightMargin = dp(context, 10);
        deviceRow.addView(deviceQrView, qlp);

        final LinearLayout deviceTextCol = new LinearLayout(context);
        deviceTextCol.setOrientation(LinearLayout.VERTICAL);
        deviceTextCol.setFocusable(false);
        deviceTextCol.setFocusableInTouchMode(false);
        // Placeholder text until setDeviceMeta fills in real values.
        deviceMetaView = label(context, "MAC: --  •  Key: --", 11.5f, LABEL_COLOR, true);
        deviceMetaView.setFocusable(false);
        deviceMetaView.setFocusableInTouchMode(false);
        deviceTextCol.addView(deviceMetaView);
        // Stays hidden unless setDeviceMeta passes non-blank trial text.
        trialBadgeView = label(context, "", 11, 0xFFFCA5A5, true);
        trialBadgeView.setFocusable(false);
        trialBadgeView.setFocusableInTouchMode(false);
        trialBadgeView.setVisibility(View.GONE);
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mp.topMargin = dp(context, 2);
        deviceTextCol.addView(trialBadgeView, mp);
        final TextView qrNetworkHint = label(context, "Envie sua lista em portal.example/my/login", 11, 0xFF94A3B8, false);
        qrNetworkHint.setFocusable(false);
        qrNetworkHint.setFocusableInTouchMode(false);
        LinearLayout.LayoutParams nhp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        nhp.topMargin = dp(context, 2);
        deviceTextCol.addView(qrNetworkHint, nhp);
        // Visible until a QR bitmap arrives, telling the user which button loads it.
        deviceQrFallbackView = label(context,
                "Toque em Atualizar lista do site para carregar o QR", 10.5f, LABEL_COLOR, false);
        deviceQrFallbackView.setFocusable(false);
        deviceQrFallbackView.setFocusableInTouchMode(false);
        LinearLayout.LayoutParams fbp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        fbp.topMargin = dp(context, 2);
        deviceTextCol.addView(deviceQrFallbackView, fbp);
        deviceRow.addView(deviceTextCol, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        LinearLayout.LayoutParams rlp2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rlp2.bottomMargin = dp(context, 8);
        card.addView(deviceRow, rlp2);

        // Nota de rodapé do card
        if (!DalTheme.isCompactPhone(context)) {
            // Left out on compact phones to save vertical space.
            final TextView note = label(context, "Entre com as credenciais da sua fonte independente.",
                    11.5f, 0xFF94A3B8, false);
            note.setFocusable(false);
            note.setFocusableInTouchMode(false);
            note.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            nlp.bottomMargin = dp(context, 8);
            card.addView(note, nlp);
        }

        // Legal links row
        final LinearLayout legalRow = new LinearLayout(context);
        legalRow.setOrientation(LinearLayout.HORIZONTAL);
        legalRow.setGravity(Gravity.CENTER);
        // Each entry pairs the visible label with the key that is passed to onOpenLegal.
        final String[][] legalItems = {
            {"Ajuda",         "ajuda"},
            {"Privacidade",   "privacidade"},
            {"Termos de uso", "termos"},
        };
        for (int i = 0; i < legalItems.length; i++) {
            // A final copy made per iteration so each click listener captures its own key.
            final String docKey = legalItems[i][1];
            final TextView lnk = label(context, legalItems[i][0], 12, 0xFFDBE4F3, false);
            lnk.setId(View.generateViewId());
            // Focusable for D-pad use but not in touch mode, so one tap fires the click at once
            // instead of only moving focus.
            lnk.setFocusable(true);
            lnk.setFocusableInTouchMode(false);
            lnk.setBackground(DalTheme.pillBackground(context, false));
            lnk.setPadding(dp(context, 10), dp(context, 4), dp(context, 10), dp(context, 4));
            lnk.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (LoginView.this.listener != null) LoginView.this.listener.onOpenLegal(docKey);
                }
            });
            // Filled in the same order as legalItems, so index 0 is always the first link on
            // screen.
            legalLinks.add(lnk);
            legalRow.addView(lnk);
        }
        card.addView(legalRow);

        // Must run after every field and legal link is created, because it touches each of them
        // and then wires the focus chain.
        applyLoginMode();

        // Largura do card responsiva (reajustada em onSizeChanged)
        final int maxCardWidth = dp(context, 420);
        // Clamps the card width between a minimum and a maximum around the screen width minus 32
        // units. Example at density 1: a 360 px screen gives min(420, max(260, 328)) = 328; a 1280
        // px screen gives 420; a 280 px screen gives 260.
        final int minCardWidth = dp(context, 260);
        // This first width comes from the display metrics because the view has no size yet;
        // onSizeChanged repeats the same formula with the real width.
        final int screenW = context.getResources().getDisplayMetrics().widthPixels;
        int cardWidth = Math.min(maxCardWidth, Math.max(minCardWidth, screenW - dp(context, 32)));

        // Gravity.CENTER centres the card horizontally, and also vertically thanks to
        // fillViewport.
        scrollInner.addView(card, new FrameLayout.LayoutParams(
                cardWidth,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        scroll.addView(scrollInner, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Root
        final LinearLayout column = new LinearLayout(context);
        // The top bar keeps its natural height and the scroll area takes all remaining height
        // through weight 1.
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(topbar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        column.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        // Added last, so it draws above the backdrop and scrim.
        addView(column, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Safe-area inset
        setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            // Replaces the top bar padding from the constructor so the bar clears both the status
            // bar and any side cutouts or navigation areas.
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                // Uses the larger of the helper's value and the reported inset. Example: helper 24
                // and reported 48 gives 48; reported 0 keeps 24, so the bar never shifts up under
                // the status bar.
                int topInset = statusBarTopInset(context);
                final int reportedTopInset = insets.getSystemWindowInsetTop();
                if (reportedTopInset > topInset) {
                    topInset = reportedTopInset;
                }
                // Left and right insets are added to the base padding, so the brand and settings
                // button stay clear of side insets in landscape.
                topbar.setPadding(compactInset + insets.getSystemWindowInsetLeft(),
                        compactTopbarV + topInset,
                        compactInset + insets.getSystemWindowInsetRight(),
                        compactTopbarV);
                // The insets are returned unchanged so child views can still handle them.
                return insets;
            }
        });
        // Asks the framework to dispatch insets, so the listener runs even if they were already
        // sent before this view was created.
        requestApplyInsets();
    }

    /**
     * Keeps the card width in step with the real view width, using the same formula as the
     * constructor but with w in place of the display width.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero width, as reported while the view is still being laid out, would give the minimum
        // width, so it is skipped.
        if (card == null || w <= 0) return;
        int cardWidth = Math.min(dp(getContext(), 420), Math.max(dp(getContext(), 260), w - dp(getContext(), 32)));
        ViewGroup.LayoutParams lp = card.getLayoutParams();
        // setLayoutParams triggers a new layout, so it is called only when the width really
        // changes.
        if (lp != null && lp.width != cardWidth) {
            lp.width = cardWidth;
            card.setLayoutParams(lp);
        }
    }

    /**
     * Returns the brand row for the top bar: a bitmap logo when the loader yields one, otherwise a
     * vector mark followed by two coloured text labels.
     */
    private LinearLayout buildBrandMark(Context context, DalImageLoader imageLoader) {
        final LinearLayout brandWrap = new LinearLayout(context);
        brandWrap.setOrientation(LinearLayout.HORIZONTAL);
        brandWrap.setGravity(Gravity.CENTER_VERTICAL);

        // A null loader or a missing asset both lead to the vector fallback below.
        final Bitmap logo = imageLoader != null ? imageLoader.loadAssetLogo() : null;
        if (logo != null) {
            final ImageView logoView = new ImageView(context);
            logoView.setImageBitmap(logo);
            // adjustViewBounds with a fixed height lets the width follow the logo's aspect ratio.
            logoView.setAdjustViewBounds(true);
            logoView.setScaleType(ImageView.ScaleType.FIT_START);
            // Landscape gets a taller logo, 30 units instead of 26.
            final int logoH = dp(context, DalTheme.isLandscape(context) ? 30 : 26);
            brandWrap.addView(logoView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, logoH));
            return brandWrap;
        }

        final ImageView markView = new ImageView(context);
        final int markS = dp(context, 26);
        markView.setImageDrawable(DalIcons.icon(DalIcons.Kind.BRAND_MARK, markS, 0xFFFFFFFF));
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(markS, markS);
        mp.rightMargin = dp(context, 8);
        brandWrap.addView(markView, mp);
        final TextView brandL = label(context, "DAL ", 17, 0xFFFFFFFF, true);
        final TextView brandR = label(context, "RED", 17, 0xFFFF3658, true);
        brandWrap.addView(brandL);
        brandWrap.addView(brandR);
        return brandWrap;
    }

    /**
     * Switches the password between masked and plain text and changes the eye icon to match.
     */
    private void togglePassword() {
        passwordVisible = !passwordVisible;
        // The selection end is saved because changing the transformation method can move the
        // cursor; it is restored afterwards so typing continues in the same place.
        final int editSelectionEnd = passInput.getSelectionEnd();
        passInput.setTransformationMethod(passwordVisible
                ? null
                : PasswordTransformationMethod.getInstance());
        // A negative value means there was no selection, so nothing is restored; otherwise it is
        // clamped to the current text length.
        if (editSelectionEnd >= 0) {
            passInput.setSelection(Math.min(editSelectionEnd, passInput.getText().length()));
        }
        // The icon shows the action the next tap performs: eye-off while the text is visible, eye
        // while it is masked.
        DalTheme.updateCircleIconButton(showPassBtn, passwordVisible
                ? DalIcons.Kind.EYE_OFF
                : DalIcons.Kind.EYE, 36);
    }

    /**
     * Shared builder for every single-line field except the password, so they all have the same
     * colours, text size and background; the caller supplies the keyboard type and IME action.
     */
    private static EditText createFieldInput(Context context, String hint, int horizontalPadding, int inputType, int imeOptions) {
        final EditText input = new EditText(context);
        input.setHint(hint);
        input.setHintTextColor(0xFF94A3B8);
        input.setTextColor(0xFFF8FAFC);
        input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
        input.setSingleLine(true);
        input.setInputType(inputType);
        input.setImeOptions(imeOptions);
        input.setBackground(DalTheme.inputBackground(context));
        // Vertical padding is fixed at 9 units; horizontal padding comes from the caller so text
        // lines up with the password input.
        input.setPadding(horizontalPadding, dp(context, 9), horizontalPadding, dp(context, 9));
        return input;
    }

    /** Builds a pill-shaped tab button for the login-mode switcher. */
    private LinearLayout buildModeChip(Context context, String label, final String mode, boolean active) {
        // The chip only calls setLoginMode; the highlight, field visibility and focus wiring all
        // follow from that call.
        final LinearLayout chip = DalTheme.buildPillButton(context, null, label, active);
        // Smaller padding than a normal pill so two chips and the "Outros" button fit on one row.
        chip.setPadding(dp(context, 8), dp(context, 5), dp(context, 8), dp(context, 5));
        chip.setMinimumHeight(dp(context, 32));
        chip.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { setLoginMode(mode); }
        });
        return chip;
    }

    /**
     * Opens or closes the row of extra mode chips without changing loginMode. Collapsing it while
     * in m3u or xc mode keeps that mode's fields on screen, and the toggle stays highlighted
     * because the mode is still one of the two.
     */
    private void toggleOtherModes() {
        othersExpanded = !othersExpanded;
        otherModesRow.setVisibility(othersExpanded ? View.VISIBLE : View.GONE);
        DalTheme.updatePillButton(othersToggleBtn, null,
                othersExpanded ? "Outros ▴" : "Outros ▾");
        // The highlight rule matches the one in applyLoginMode, so the toggle looks the same
        // whichever path changed it.
        othersToggleBtn.setBackground(DalTheme.pillBackground(getContext(),
                othersExpanded || "m3u".equals(loginMode) || "xc".equals(loginMode)));
        // Needed because the chips' down targets and the xc and m3u fields' up targets depend on
        // whether the row is open.
        updateFocusChain();
    }

    /**
     * Public entry point for changing mode, used both by chip clicks and by the host.
     */
    public void setLoginMode(String mode) {
        // A null or empty mode falls back to panel. Any other unknown string also ends up in the
        // else branches elsewhere: user and password fields shown, onSubmit used, but no chip
        // highlighted.
        loginMode = mode == null || mode.isEmpty() ? "panel" : mode;
        // Opens the extra row exactly when the new mode lives in it, and closes it for panel and
        // code, so the selected chip is always visible.
        othersExpanded = "m3u".equals(loginMode) || "xc".equals(loginMode);
        otherModesRow.setVisibility(othersExpanded ? View.VISIBLE : View.GONE);
        DalTheme.updatePillButton(othersToggleBtn, null,
                othersExpanded ? "Outros ▴" : "Outros ▾");
        // Visibility, chip backgrounds, lock state and focus chain are all rebuilt from loginMode
        // through this single call.
        applyLoginMode();
    }

    /**
     * Derives the whole form from loginMode: code shows code plus user and password, xc shows the
     * server address plus user and password, m3u shows only list name and URL, and panel shows
     * only user and password.
     */
    private void applyLoginMode() {
        boolean isCode = "code".equals(loginMode);
        boolean isM3u = "m3u".equals(loginMode);
        boolean isXc = "xc".equals(loginMode);
        // C-Code + C-User + C-Pass — código do provedor (usuário e senha secundário opcional)
        codeLbl.setVisibility(isCode ? View.VISIBLE : View.GONE);
        // Hidden fields keep their text, so switching modes and back does not erase what was
        // typed.
        codeInput.setVisibility(isCode ? View.VISIBLE : View.GONE);
        // D-URL — Xtream Account only
        dnsLbl.setVisibility(isXc ? View.VISIBLE : View.GONE);
        dnsInput.setVisibility(isXc ? View.VISIBLE : View.GONE);
        // M-Name + M-URL — m3u mode only
        m3uNameLbl.setVisibility(isM3u ? View.VISIBLE : View.GONE);
        m3uNameInput.setVisibility(isM3u ? View.VISIBLE : View.GONE);
        m3uUrlLbl.setVisibility(isM3u ? View.VISIBLE : View.GONE);
        m3uUrlInput.setVisibility(isM3u ? View.VISIBLE : View.GONE);
        // Usuário + Senha — not shown in m3u mode
        userLbl.setVisibility(isM3u ? View.GONE : View.VISIBLE);
        // User and password stay visible in every mode except m3u, because panel, code and xc all
        // send them.
        userInput.setVisibility(isM3u ? View.GONE : View.VISIBLE);
        passLbl.setVisibility(isM3u ? View.GONE : View.VISIBLE);
        passBox.setVisibility(isM3u ? View.GONE : View.VISIBLE);
        // Chip active states
        modePrimaryBtn.setBackground(DalTheme.pillBackground(getContext(), "panel".equals(loginMode)));
        // Every chip background is redrawn from the current mode, so only the chip for the active
        // mode is highlighted.
        modeCodeChip.setBackground(DalTheme.pillBackground(getContext(), isCode));
        // The toggle is highlighted when its row is open or one of its modes is active, even if
        // the row is collapsed.
        othersToggleBtn.setBackground(DalTheme.pillBackground(getContext(),
                othersExpanded || isM3u || isXc));
        modeM3uChip.setBackground(DalTheme.pillBackground(getContext(), isM3u));
        modeXcChip.setBackground(DalTheme.pillBackground(getContext(), isXc));
        // Must come after the mode is set, because an expired trial locks m3u mode only.
        applyLockState();
    }

    /**
     * Updates the device line; a null or empty MAC or key is shown as "--". Example: ("", "ABC",
     * null) shows "MAC: --  •  Key: ABC" and hides the trial badge.
     */
    public void setDeviceMeta(String mac, String key, String trialText) {
        String safeMac = mac == null || mac.isEmpty() ? "--" : mac;
        String safeKey = key == null || key.isEmpty() ? "--" : key;
        deviceMetaView.setText("MAC: " + safeMac + "  •  Key: " + safeKey);
        // Trial text made only of whitespace counts as absent, so the badge never shows up empty.
        if (trialText != null && !trialText.trim().isEmpty()) {
            trialBadgeView.setText(trialText.trim());
            trialBadgeView.setVisibility(View.VISIBLE);
        } else {
            trialBadgeView.setText("");
            trialBadgeView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the given QR bitmap, or, for null, hides the image and shows the hint that tells the
     * user how to load it.
     */
    public void setDeviceQr(Bitmap bitmap) {
        if (bitmap == null) {
            deviceQrView.setVisibility(View.GONE);
            if (deviceQrFallbackView != null) deviceQrFallbackView.setVisibility(View.VISIBLE);
            return;
        }
        deviceQrView.setImageBitmap(bitmap);
        deviceQrView.setVisibility(View.VISIBLE);
        if (deviceQrFallbackView != null) deviceQrFallbackView.setVisibility(View.GONE);
    }

    /**
     * Stores the number of saved accesses and refreshes the button label and visibility.
     */
    public void setSavedAccessCount(int count) {
        // Negative counts clamp to zero. Example: -2 gives 0 and hides the button; 3 shows "Meus
        // acessos (3)".
        savedAccessCount = Math.max(0, count);
        if (savedAccessBtn != null) {
            // The button stays hidden on a blocked device whatever the count; applyLockState
            // applies the same rule when the block state changes.
            savedAccessBtn.setVisibility(!deviceBlocked && savedAccessCount > 0
                    ? View.VISIBLE : View.GONE);
            DalTheme.updatePillButton(savedAccessBtn, null,
                    "Meus acessos (" + savedAccessCount + ")");
            // The saved-access button sits between the refresh button and the legal links in the
            // D-pad chain, so its visibility changes the links around it.
            updateFocusChain();
        }
    }

    /**
     * Sends the visible fields to the listener callback that matches the current mode. Text fields
     * are trimmed, but the password never is, so spaces at its ends are kept.
     */
    private void submit() {
        // Returns early while busy or locked, and so covers every trigger: the Entrar button and
        // the Enter/DONE keys in both final fields.
        if (busy || isCurrentModeLocked()) return;
        if (listener == null) return;
        hideKeyboard();
        // Code mode also sends user and password, which may be empty.
        if ("code".equals(loginMode)) {
            listener.onSubmitCode(codeInput.getText().toString().trim(),
                    userInput.getText().toString().trim(),
                    passInput.getText().toString());
        } else if ("m3u".equals(loginMode)) {
            listener.onSubmitM3u(m3uNameInput.getText().toString().trim(),
                    m3uUrlInput.getText().toString().trim());
        } else if ("xc".equals(loginMode)) {
            // xc mode reuses the shared user and password inputs together with the server address.
            listener.onSubmitXtream(dnsInput.getText().toString().trim(),
                    userInput.getText().toString().trim(),
                    passInput.getText().toString(), "");
        } else {
            // Panel mode and any unknown mode string both end up here.
            listener.onSubmit(userInput.getText().toString().trim(),
                    passInput.getText().toString());
        }
    }

    /**
     * Closes the soft keyboard for this view's window; any exception from the system service is
     * swallowed so a keyboard problem never blocks a login action.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
        catch (Exception ignored) {}
    }

    /**
     * Shows the demo button only when the demo is offered and the device is not blocked, then
     * rewires focus because the refresh button's up link and the submit button's down link depend
     * on it.
     */
    public void setDemoAvailable(boolean available) {
        demoAvailable = available;
        demoBtn.setVisibility(!deviceBlocked && demoAvailable ? View.VISIBLE : View.GONE);
        updateFocusChain();
    }

    /**
     * Public view of the lock rule: true when the device is blocked, or when the trial has expired
     * and the current mode is m3u.
     */
    public boolean isLicenseLocked() { return isCurrentModeLocked(); }

    /**
     * Example: expired but not blocked in panel mode is false; switching to m3u makes it true;
     * blocked is true in every mode.
     */
    private boolean isCurrentModeLocked() {
        return deviceBlocked || (trialExpired && "m3u".equals(loginMode));
    }

    /**
     * Sets an expired-trial lock only; it never marks the device as blocked.
     */
    public void setLicenseLocked(boolean locked, String message) {
        setActivationState(locked, false, message);
    }

    /**
     * Records the host's activation status and reapplies the lock to the controls.
     */
    public void setActivationState(boolean expired, boolean blocked, String message) {
        // Blocked implies expired, so clearing the block through this method clears the expiry
        // flag only when expired is also false.
        trialExpired = expired || blocked;
        deviceBlocked = blocked;
        // A null message becomes empty, which makes applyLockState use its built-in lock text.
        lockMessage = message != null ? message.trim() : "";
        applyLockState();
    }

    /**
     * Applies lock, busy and mode state to the controls and error line, then rewires focus; it
     * runs after every mode change and every activation update.
     */
    private void applyLockState() {
        boolean locked = isCurrentModeLocked();
        // Disabled while busy too, but hidden only when locked.
        submitBtn.setEnabled(!locked && !busy);
        // When submit is hidden, updateFocusChain uses the refresh button as the main action in
        // its place.
        submitBtn.setVisibility(locked ? View.GONE : View.VISIBLE);
        submitBtn.setFocusable(!locked);
        // The demo follows deviceBlocked alone, so an expired trial still allows it.
        demoBtn.setEnabled(!deviceBlocked && !busy);
        demoBtn.setVisibility(!deviceBlocked && demoAvailable ? View.VISIBLE : View.GONE);
        demoBtn.setFocusable(!deviceBlocked);
        if (savedAccessBtn != null) {
            savedAccessBtn.setVisibility(!deviceBlocked && savedAccessCount > 0
                    ? View.VISIBLE : View.GONE);
        }
        // Always shown, so a locked screen keeps one way to recheck its status.
        refreshActivationBtn.setVisibility(View.VISIBLE);
        DalTheme.updatePillButton(refreshActivationBtn,
                DalIcons.Kind.REFRESH,
                locked ? "Atualizar status" : "Atualizar lista do site");
        refreshActivationBtn.setBackground(DalTheme.pillBackground(getContext(), locked));
        // The code input follows deviceBlocked only. It is visible only in code mode, where locked
        // and deviceBlocked are the same, so the rule matches the other inputs there.
        codeInput.setEnabled(!deviceBlocked);
        dnsInput.setEnabled(!locked);
        m3uNameInput.setEnabled(!locked);
        m3uUrlInput.setEnabled(!locked);
        userInput.setEnabled(!locked);
        passInput.setEnabled(!locked);
        // Update hints based on mode
        if ("code".equals(loginMode)) {
            // In code mode the user and password hints say they are needed only when the code
            // requires them; every other mode uses the plain hints.
            userInput.setHint("Usuário (se exigido pelo código)");
            passInput.setHint("Senha (se exigido pelo código)");
        } else {
            userInput.setHint("Digite seu usuário");
            passInput.setHint("Digite sua senha");
        }

        // When locked, the lock text replaces any error currently shown; on a TV the refresh
        // button also takes focus, because it is the only action left.
        if (locked) {
            // The host's message takes priority over the built-in text.
            String text = !lockMessage.isEmpty()
                    ? lockMessage
                    : "Teste vencido. Acesse portal.example/my/login ou entre com Usuário e Senha / Código.";
            // Marks the error line as owned by the lock so it can be cleared when the lock lifts.
            showingLockError = true;
            setError(text);
            if (DalTheme.isTv(getContext())) {
                refreshActivationBtn.requestFocus();
            }
        } else if (showingLockError) {
            // Clears only the lock's own text; an error set by the host after the lock lifted is
            // left alone, because setError already reset this flag.
            showingLockError = false;
            setError("");
        }
        // Runs last, so the chain sees the final visibility of submit, demo and saved-access
        // buttons.
        updateFocusChain();
    }

    /**
     * Sets initial focus once the view is attached.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Posted so it runs after the current layout pass, when the children can actually accept
        // focus; a hidden view is skipped so it does not take focus from another screen.
        post(new Runnable() {
            @Override
            public void run() {
                if (getVisibility() == View.VISIBLE) requestInitialFocus();
            }
        });
    }

    /**
     * Picks the first focus target in order: the refresh button when the mode is locked, then the
     * primary mode chip, then the mode bar itself, then the first field of the current mode.
     */
    public void requestInitialFocus() {
        // requestFocus is inside the condition, so failing to focus the button falls through to
        // the next option instead of returning.
        if (isCurrentModeLocked() && refreshActivationBtn.getVisibility() == View.VISIBLE
                && refreshActivationBtn.requestFocus()) {
            return;
        }
        // Focus starts on the mode chips, so on a TV the user sees the mode choice first.
        if (modePrimaryBtn != null && modePrimaryBtn.requestFocus()) {
            return;
        }
        // Fallback when the chip refuses focus: the bar itself becomes focusable and every
        // direction from it points to a chip. Its focus-change listener makes it unfocusable again
        // once focus leaves.
        if (modeBar != null && modePrimaryBtn != null) {
            modeBar.setFocusable(true);
            modeBar.setFocusableInTouchMode(true);
            modeBar.setNextFocusDownId(modePrimaryBtn.getId());
            modeBar.setNextFocusUpId(modePrimaryBtn.getId());
            modeBar.setNextFocusLeftId(modePrimaryBtn.getId());
            // Right goes to the code chip when it exists, otherwise back to the primary chip.
            View fallbackMode = modeCodeChip != null ? modeCodeChip : modePrimaryBtn;
            modeBar.setNextFocusRightId(fallbackMode.getId());
            modeBar.requestFocus();
            return;
        }
        // Used only when the mode bar or primary chip is null; each mode's first field is focused
        // only if it is both visible and enabled.
        View target;
        if ("code".equals(loginMode)) target = codeInput;
        else if ("xc".equals(loginMode)) target = dnsInput;
        else if ("m3u".equals(loginMode)) target = m3uNameInput;
        else target = userInput;
        // Skips a hidden or disabled field, for example one disabled by a lock, so no focus
        // request is wasted on it.
        if (target != null && target.getVisibility() == View.VISIBLE && target.isEnabled()) {
            target.requestFocus();
        }
    }

    /**
     * Sets explicit up, down, left and right neighbours for every control, so D-pad navigation
     * follows the visual order and skips hidden views. An ID pointing back to the view itself
     * stops movement at that edge.
     */
    private void updateFocusChain() {
        // Skips wiring until the submit button and at least one legal link exist, because the
        // method reads the first link's ID.
        if (submitBtn == null || legalLinks.isEmpty()) return;
        boolean code = "code".equals(loginMode);
        boolean m3u = "m3u".equals(loginMode);
        boolean xc = "xc".equals(loginMode);
        boolean locked = isCurrentModeLocked();
        // The field directly below the mode bar depends on the mode: code, server address, list
        // name, or username.
        int firstInputId = code ? codeInput.getId()
                : xc ? dnsInput.getId()
                : m3u ? m3uNameInput.getId()
                : userInput.getId();
        // The main action is submit, or the refresh button when submit is hidden by a lock.
        int mainActionId = (submitBtn.getVisibility() == View.VISIBLE ? submitBtn : refreshActivationBtn).getId();
        // -1 marks a hidden demo or saved-access button, so the later choices can skip it.
        int demoId = demoBtn.getVisibility() == View.VISIBLE ? demoBtn.getId() : -1;
        int savedId = savedAccessBtn != null && savedAccessBtn.getVisibility() == View.VISIBLE
                ? savedAccessBtn.getId() : -1;
        int firstLegalId = legalLinks.get(0).getId();
        // When the demo is hidden, moving down from submit goes straight to the refresh button.
        int demoTarget = demoId != -1 ? demoId : refreshActivationBtn.getId();
        // The chip for the active mode, used as the return point while locked.
        int activeModeId = code ? modeCodeChip.getId()
                : (xc ? modeXcChip.getId() : (m3u ? modeM3uChip.getId() : modePrimaryBtn.getId()));
        // Example: locked in panel mode with no demo and no saved accesses. Down from the primary
        // chip goes to refresh, up from refresh goes back to the primary chip, and down from
        // refresh goes to the first legal link, so the greyed-out fields are skipped.
        if (locked) {
            // Bloqueado: abaixo dos chips vem direto a ação principal,
            // e acima dela volta para o chip do modo ativo.
            firstInputId = mainActionId;
        }
        // The field just above the main action: the M3U URL in m3u mode, otherwise the password.
        int activeInputId = m3u ? m3uUrlInput.getId() : passInput.getId();
        // While locked, up from the action buttons goes back to the active mode chip instead of a
        // disabled field.
        if (locked) activeInputId = activeModeId;

        // settings + mode bar
        int primaryTarget = othersExpanded ? modeM3uChip.getId() : firstInputId;
        // When the extra row is open, down from the first-row chips goes into that row: the
        // primary chip to the M3U chip, and the code chip and toggle to the xc chip.
        int codeChipTarget = othersExpanded ? modeXcChip.getId() : firstInputId;
        int toggleTarget = othersExpanded ? modeXcChip.getId() : firstInputId;
        // Settings is the top-right corner: up, left and right stay on it, and down enters the
        // mode bar.
        settingsBtn.setNextFocusUpId(settingsBtn.getId());
        settingsBtn.setNextFocusLeftId(settingsBtn.getId());
        settingsBtn.setNextFocusRightId(settingsBtn.getId());
        // Always goes to the primary chip, whatever the mode.
        settingsBtn.setNextFocusDownId(modePrimaryBtn.getId());
        modePrimaryBtn.setNextFocusUpId(settingsBtn.getId());
        // The first-row chips trap left at the primary chip and right at the toggle, so focus
        // never leaves the bar sideways.
        modePrimaryBtn.setNextFocusLeftId(modePrimaryBtn.getId());
        modePrimaryBtn.setNextFocusRightId(modeCodeChip.getId());
        modePrimaryBtn.setNextFocusDownId(primaryTarget);
        modeCodeChip.setNextFocusUpId(settingsBtn.getId());
        modeCodeChip.setNextFocusLeftId(modePrimaryBtn.getId());
        modeCodeChip.setNextFocusRightId(othersToggleBtn.getId());
        modeCodeChip.setNextFocusDownId(codeChipTarget);
        othersToggleBtn.setNextFocusUpId(settingsBtn.getId());
        othersToggleBtn.setNextFocusLeftId(modeCodeChip.getId());
        othersToggleBtn.setNextFocusRightId(othersToggleBtn.getId());
        othersToggleBtn.setNextFocusDownId(toggleTarget);
        // Up from the second-row chips returns to the first-row control above each one: M3U to the
        // primary chip, xc to the toggle.
        modeM3uChip.setNextFocusUpId(modePrimaryBtn.getId());
        modeM3uChip.setNextFocusLeftId(modeM3uChip.getId());
        modeM3uChip.setNextFocusRightId(modeXcChip.getId());
        modeM3uChip.setNextFocusDownId(firstInputId);
        modeXcChip.setNextFocusUpId(othersToggleBtn.getId());
        modeXcChip.setNextFocusLeftId(modeM3uChip.getId());
        modeXcChip.setNextFocusRightId(modeXcChip.getId());
        modeXcChip.setNextFocusDownId(firstInputId);

        // C-Code → usuário (code mode focus chain)
        codeInput.setNextFocusUpId(modeCodeChip.getId());
        // In code mode, down from the code field continues to the username, which comes next in
        // the visible layout.
        codeInput.setNextFocusDownId(userInput.getId());

        // D-URL (dns) — xc mode field
        dnsInput.setNextFocusUpId(othersExpanded ? modeXcChip.getId() : othersToggleBtn.getId());
        // The server address field leads to the username, which comes next on screen in xc mode.
        dnsInput.setNextFocusDownId(userInput.getId());

        // F-Name
        m3uNameInput.setNextFocusUpId(othersExpanded ? modeM3uChip.getId() : othersToggleBtn.getId());
        // m3u mode has two fields, name then URL, and the URL leads to the main action.
        m3uNameInput.setNextFocusDownId(m3uUrlInput.getId());

        // F-URL
        m3uUrlInput.setNextFocusUpId(m3uNameInput.getId());
        m3uUrlInput.setNextFocusDownId(mainActionId);

        // Usuário
        userInput.setNextFocusUpId(code ? codeInput.getId()
                : xc ? dnsInput.getId() : modePrimaryBtn.getId());
        // Username always leads to the password, which is visible in every mode that shows the
        // username.
        userInput.setNextFocusDownId(passInput.getId());

        // The password input and the eye button share a row: right moves into the button, left
        // returns to the input, and down from both goes to the main action.
        passInput.setNextFocusUpId(userInput.getId());
        passInput.setNextFocusLeftId(passInput.getId());
        passInput.setNextFocusRightId(showPassBtn.getId());
        passInput.setNextFocusDownId(mainActionId);
        showPassBtn.setNextFocusUpId(userInput.getId());
        showPassBtn.setNextFocusLeftId(passInput.getId());
        showPassBtn.setNextFocusRightId(showPassBtn.getId());
        showPassBtn.setNextFocusDownId(mainActionId);
        // Only has an effect while submit is visible; when it is hidden, the refresh button takes
        // this role in the chain.
        submitBtn.setNextFocusUpId(activeInputId);
        submitBtn.setNextFocusLeftId(submitBtn.getId());
        submitBtn.setNextFocusRightId(submitBtn.getId());
        // Falls through to the refresh button when the demo is hidden.
        submitBtn.setNextFocusDownId(demoTarget);
        // When submit is hidden, up from the demo skips it and goes to the field or chip above.
        int demoUpTarget = submitBtn.getVisibility() == View.VISIBLE
                ? submitBtn.getId()
                : activeInputId;
        demoBtn.setNextFocusUpId(demoUpTarget);
        demoBtn.setNextFocusLeftId(demoBtn.getId());
        demoBtn.setNextFocusRightId(demoBtn.getId());
        demoBtn.setNextFocusDownId(refreshActivationBtn.getId());
        // Up from refresh picks the nearest visible control above: demo, then submit, then the
        // field or active chip.
        int refreshUpId = demoId != -1 ? demoId
                : (submitBtn.getVisibility() == View.VISIBLE ? submitBtn.getId() : activeInputId);
        // Down from refresh goes to the saved-access button when visible, otherwise to the first
        // legal link.
        int refreshDownId = savedId != -1 ? savedId : firstLegalId;
        refreshActivationBtn.setNextFocusUpId(refreshUpId);
        refreshActivationBtn.setNextFocusLeftId(refreshActivationBtn.getId());
        refreshActivationBtn.setNextFocusRightId(refreshActivationBtn.getId());
        refreshActivationBtn.setNextFocusDownId(refreshDownId);
        // Wired even when hidden, so the links are ready once setSavedAccessCount shows the
        // button.
        if (savedAccessBtn != null) {
            savedAccessBtn.setNextFocusUpId(refreshActivationBtn.getId());
            savedAccessBtn.setNextFocusLeftId(savedAccessBtn.getId());
            savedAccessBtn.setNextFocusRightId(savedAccessBtn.getId());
            savedAccessBtn.setNextFocusDownId(firstLegalId);
        }

        // The legal links share one up target, the nearest visible button above the row.
        int legalUpId = savedId != -1 ? savedId : refreshActivationBtn.getId();
        // The links form a horizontal chain; the first and last trap left and right, and down
        // stays on each link because nothing lies below them.
        for (int i = 0; i < legalLinks.size(); i++) {
            TextView link = legalLinks.get(i);
            link.setNextFocusUpId(legalUpId);
            link.setNextFocusDownId(link.getId());
            link.setNextFocusLeftId(i > 0 ? legalLinks.get(i - 1).getId() : link.getId());
            link.setNextFocusRightId(i + 1 < legalLinks.size()
                    ? legalLinks.get(i + 1).getId()
                    : link.getId());
        }
    }

    public boolean isBusy() { return busy; }
    /**
     * Shows or clears the connecting state on the submit button and disables submit and demo while
     * the host works.
     */
    public void setBusy(boolean value) {
        busy = value;
        boolean activationLocked = isCurrentModeLocked();
        submitBtn.setEnabled(!value && !activationLocked);
        // Focusable follows only the lock state, so a busy but unlocked submit button can still
        // hold focus while it shows the connecting label.
        submitBtn.setFocusable(!activationLocked);
        demoBtn.setEnabled(!value && !deviceBlocked);
        demoBtn.setFocusable(!deviceBlocked);
        // Switches icon and label in one call: refresh with "Conectando…" while busy, arrow with
        // "Entrar" when idle.
        DalTheme.updatePillButton(submitBtn,
                value ? DalIcons.Kind.REFRESH : DalIcons.Kind.ARROW_RIGHT,
                value ? "Conectando…" : "Entrar");
    }

    /**
     * Shows an error under the buttons, or hides the line for null or blank text.
     */
    public void setError(String text) {
        // Clearing also resets the lock-error flag, so a host-cleared lock message is not cleared
        // again later by applyLockState.
        if (text == null || text.trim().isEmpty()) {
            showingLockError = false;
            errorView.setText("");
            errorView.setVisibility(View.GONE);
        } else {
            errorView.setText(text);
            errorView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the shared username and password inputs; a null argument leaves that field's current
     * text as it is.
     */
    public void prefillCredentials(String username, String password) {
        if (username != null) userInput.setText(username);
        if (password != null) passInput.setText(password);
    }

}

/*
 * Builds a full-screen sign-up form out of image assets whose positions come from a 3x
 * source-pixel design and are scaled to the screen width. It collects a nickname, phone,
 * verification code, password and invite code. A code request goes through GatAuthSecurity and
 * starts a per-second countdown. On submit, the form is validated, authSecurity authorizes the
 * phone, and a TL_auth_signUpByPassword request is sent with a 20-second timeout that is matched
 * to the request by id. A successful reply sets up the current account and restarts
 * LaunchActivity. onCreate must set the scale factor and the initial state before any view is
 * built, because every position and asset choice reads them.
 */
package org.telegram.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import apkmanager.stringen.decode.StringDecoder;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ContactsController;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.MediaDataController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.GatNetworkRepairDialog;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Activity that owns the whole form: its views, the inline error state of each field, the
 * agreement checkbox, the code countdown, the sign-up request with its timeout, and a modal used
 * for every message.
 */
public class GatRegisterActivity extends Activity {
    /**
     * Width of the reference layout in dp; the screen width divided by this gives scaleFactor, so
     * a 412dp-wide phone scales everything by about 1.099.
     */
    private static final int DESIGN_WIDTH_DP = 375;
    private static final int DESIGN_HEIGHT_DP = 812;
    private static final int AUTH_CONTENT_TOP_PULL_DP = 16;
    private static final int TEXT_WEIGHT_REGULAR = 0;
    private static final int TEXT_WEIGHT_MEDIUM = 1;
    private static final int TEXT_WEIGHT_BOLD = 2;
    private static final int TEXT_WEIGHT_HEAVY = 3;
    /**
     * Source-pixel height of the row inside each 158-pixel input skin where the EditText and its
     * error label sit; both are placed at the skin's top y.
     */
    private static final float REGISTER_INPUT_CORE_HEIGHT_PX = 136f;
    private static final float REGISTER_SUBMIT_BUTTON_CORE_HEIGHT_PX = 136f;
    private static final float REGISTER_CODE_BUTTON_CORE_HEIGHT_PX = 68f;
    private static final float REGISTER_CODE_BUTTON_CORE_OFFSET_Y_PX = 6f;
    /**
     * Text sizes in dp at the 375dp reference; each name carries the matching 3x source size, for
     * example 72 / 3 = 24. sf() scales these to the real screen width.
     */
    private static final float REGISTER_TEXT_72_SP = 24f;
    private static final float REGISTER_TEXT_60_SP = 20f;
    private static final float REGISTER_TEXT_48_SP = 16f;
    private static final float REGISTER_TEXT_36_SP = 12f;
    private static final String EXTRA_REGISTER_STATE = "";
    private static final String DEFAULT_REGISTER_CODE = "123456";
    private static final String STATE_REGISTER_REQUIRED_ERROR = "";
    private static final String STATE_REGISTER_EMPTY = "";

    /**
     * Handles code requests, authorization and error display for this screen; onDestroy closes it.
     */
    private final GatAuthSecurity authSecurity = new GatAuthSecurity(this);
    /**
     * Account whose connection was marked resumed in onResume, so onPause un-resumes that same
     * account even if the selected account changed meanwhile; -1 means nothing is pending.
     */
    private int resumedConnectionAccount = -1;
    /**
     * Screen width in dp divided by DESIGN_WIDTH_DP; 1 until updateScaleFactor runs, and psd() and
     * sf() depend on it.
     */
    private float scaleFactor = 1f;
    /**
     * True when the page was opened in the required-error state; it selects the second asset set,
     * the raised eye icon position and the all-fields error look.
     */
    private boolean usingRegisterRequiredErrorHandoff = false;
    private ScrollView registerScrollView;
    private RegisterField nickField;
    private RegisterField phoneField;
    private RegisterField codeField;
    private RegisterField passwordField;
    private RegisterField inviteField;
    private ImageView getCodeSkinView;
    private ImageView submitButtonSkin;
    private TextView getCodeButton;
    private TextView submitButton;
    private EditText nickInput;
    private EditText phoneInput;
    private EditText codeInput;
    private EditText passwordInput;
    private EditText inviteInput;
    private ImageView agreementImageView;
    private View agreementCheckMark;
    private LinearLayout agreementLayout;
    private ImageView eyeButton;
    private FrameLayout modalOverlay;
    private LinearLayout modalPanel;
    private TextView modalTitle;
    private TextView modalContent;
    private TextView modalConfirmButton;
    /**
     * Seconds left before a new code may be requested; sendCode does nothing while it is above
     * zero.
     */
    private int countdown = 0;
    private Runnable countdownRunnable;
    private Runnable registerTimeoutRunnable;
    /**
     * Connection request id of the running sign-up, or 0 when none is running; replies and the
     * timeout act only while it still equals their own id.
     */
    private int registerRequestToken = 0;
    /**
     * True from the moment a code request is sent until its callback runs, so repeated taps cannot
     * start overlapping requests.
     */
    private boolean requestingCode = false;
    private boolean isPasswordVisible = false;
    private boolean isAgreementChecked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order below matters: window flags first, then scaleFactor and the state flag,
        // because building the views reads both. The modal is added after the form so it draws
        // above it, and intent extras and the debug prefill are applied only once the inputs
        // exist.
        super.onCreate(savedInstanceState);
        configureCutAssetWindow();
        updateScaleFactor();
        resolveInitialRegisterState();

        FrameLayout root = new FrameLayout(this);
        buildCutAssetRegisterView(root);
        buildModalOverlay(root);
        setContentView(root);
        configureKeyboardAwareScrolling(root);

        handleIntentParams();
        maybeApplyDebugDynamicQaState();
    }

    /**
     * Makes the window draw edge to edge and under a display cutout, with a fixed status bar
     * color, and clears the light-bar flags so the bar icons draw light on the dark colors set
     * here.
     */
    private void configureCutAssetWindow() {
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // From API 30 the decor must stop fitting system windows, or the system would still pad
        // content below the status bar despite the flags.
        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(false);
        }
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(params);
        }
        window.setStatusBarColor(0xff2f3be1);
        window.setNavigationBarColor(0xff000000);
        int flags = window.getDecorView().getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        if (Build.VERSION.SDK_INT >= 26) {
            flags &= ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        window.getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * Derives scaleFactor from the display width in dp. If the metrics report zero width, it falls
     * back to the design width, giving a scale of 1 instead of collapsing every view to zero size.
     */
    private void updateScaleFactor() {
        float width = getResources().getDisplayMetrics().widthPixels / AndroidUtilities.density;
        if (width <= 0f) {
            width = DESIGN_WIDTH_DP;
        }
        scaleFactor = width / DESIGN_WIDTH_DP;
    }

    private void buildCutAssetRegisterView(FrameLayout root) {
        // Letting the root take focus, and requesting it at the end, keeps the first EditText from
        // grabbing focus and opening the keyboard when the page opens.
        root.setFocusableInTouchMode(true);

        // The background sits outside the scroll view, so it stays fixed while the form scrolls.
        ImageView background = createPsdImage(registerHandoffRes(R.drawable.im_register_s1_020_page_background, R.drawable.im_register_s2_020_page_background));
        background.setScaleType(ImageView.ScaleType.FIT_XY);
        root.addView(background, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        registerScrollView = new ScrollView(this);
        registerScrollView.setFillViewport(true);
        registerScrollView.setClipToPadding(false);
        registerScrollView.setVerticalScrollBarEnabled(false);
        registerScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        root.addView(registerScrollView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        // Only the scroll view is pushed below the cutout; the background keeps filling the area
        // behind it.
        applyCutoutContentTopInset(registerScrollView);
        FrameLayout content = new FrameLayout(this);
        // 2436 source pixels is the design height (2436 / 3 = 812dp at scale 1). The content is at
        // least that tall, so on short screens the lower fields can be scrolled to instead of
        // being clipped.
        int minReferenceHeight = psd(2436);
        int screenHeight = Math.max(getResources().getDisplayMetrics().heightPixels, minReferenceHeight);
        registerScrollView.addView(content, new FrameLayout.LayoutParams(LayoutHelper.MATCH_PARENT, screenHeight));
        addPsdImage(content, registerHandoffRes(R.drawable.im_register_s1_001_back_button_skin, R.drawable.im_register_s2_001_back_button_skin), 81, 107, 305, 92);
        addPsdImage(content, registerHandoffRes(R.drawable.im_register_s1_002_back_arrow_icon, R.drawable.im_register_s2_002_back_arrow_icon), 92, 131, 34, 46);
        addPsdText(content, StringDecoder.decode("").intern(), 140, 124, 236, 57, REGISTER_TEXT_60_SP, 0xff000000, TEXT_WEIGHT_BOLD, Gravity.CENTER_VERTICAL | Gravity.LEFT);

        // Transparent view laid over the back skin's exact rectangle, so a tap anywhere on the
        // drawn back button closes the page.
        TextView backTap = createTransparentHitText();
        addPsdChild(content, backTap, 81, 107, 305, 92);
        backTap.setOnClickListener(v -> finish());

        addPsdText(content, StringDecoder.decode("").intern(), 81, 274, 357, 70, REGISTER_TEXT_72_SP, 0xffffffff, TEXT_WEIGHT_HEAVY, Gravity.CENTER_VERTICAL | Gravity.LEFT);

        addPsdImage(content, registerHandoffRes(R.drawable.im_register_s1_009_nick_icon, R.drawable.im_register_s2_009_nick_icon), 101, 687, 42, 47);
        addPsdText(content, StringDecoder.decode("").intern(), 193, 688, 238, 46, REGISTER_TEXT_48_SP, 0xffffffff, TEXT_WEIGHT_BOLD, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        // Field rectangles are in source pixels. On screen the invite field (y 489) comes first,
        // then nickname (772), phone (1056), password (1339) and code (1622), which differs from
        // the order they are built here.
        nickField = createRegisterField(content,
                registerHandoffRes(R.drawable.im_register_s1_003_nick_input_skin, R.drawable.im_register_s2_003_nick_input_skin),
                StringDecoder.decode("").intern(), 62, 772, 1020, 158, 126, 818, 190, 46, 130, 818, 283, 46, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, 820f);
        nickInput = nickField.input;

        addPsdImage(content, registerHandoffRes(R.drawable.im_register_s1_010_phone_icon, R.drawable.im_register_s2_010_phone_icon), 97, 969, 55, 54);
        addPsdText(content, StringDecoder.decode("").intern(), 193, 974, 285, 46, REGISTER_TEXT_48_SP, 0xffffffff, TEXT_WEIGHT_BOLD, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        phoneField = createRegisterField(content,
                registerHandoffRes(R.drawable.im_register_s1_004_phone_input_skin, R.drawable.im_register_s2_004_phone_input_skin),
                StringDecoder.decode("").intern(), 62, 1056, 1020, 158, 126, 1101, 390, 47, 130, 1100, 283, 46, InputType.TYPE_CLASS_PHONE, 820f);
        phoneInput = phoneField.input;

        addPsdImage(content, registerHandoffRes(R.drawable.im_register_s1_011_code_icon, R.drawable.im_register_s2_011_code_icon), 97, 1538, 69, 54);
        addPsdText(content, StringDecoder.decode("").intern(), 194, 1541, 141, 46, REGISTER_TEXT_48_SP, 0xffffffff, TEXT_WEIGHT_BOLD, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        codeField = createRegisterField(content,
                registerHandoffRes(R.drawable.im_register_s1_005_code_input_skin, R.drawable.im_register_s2_005_code_input_skin),
                StringDecoder.decode("").intern(), 62, 1622, 1020, 158, 126, 1667, 381, 47, 130, 1664, 283, 46, InputType.TYPE_CLASS_NUMBER, 620f);
        codeInput = codeField.input;
        // The code button's skin is 94 source pixels tall at y 1645. The tappable text is 68
        // pixels tall at y 1651, 6 pixels lower, which centers it inside the skin: 1645 + (94 -
        // 68) / 2 = 1658 would center it exactly, and the design uses 1651.
        getCodeSkinView = addPsdImage(content, registerHandoffRes(R.drawable.im_register_s1_014_send_code_skin, R.drawable.im_register_s2_014_send_code_skin), 794, 1645, 242, 94);
        getCodeButton = createCodeButton();
        getCodeButton.setFontFeatureSettings(StringDecoder.decode("").intern());
        getCodeButton.setText(StringDecoder.decode("").intern());
        getCodeButton.setOnClickListener(v -> sendCode());
        addPsdChild(content, getCodeButton, 794, 1651, 242, REGISTER_CODE_BUTTON_CORE_HEIGHT_PX);

        addPsdImage(content, registerHandoffRes(R.drawable.im_register_s1_012_password_icon, R.drawable.im_register_s2_012_password_icon), 108, 1256, 48, 56);
        addPsdText(content, StringDecoder.decode("").intern(), 193, 1257, 190, 47, REGISTER_TEXT_48_SP, 0xffffffff, TEXT_WEIGHT_BOLD, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        passwordField = createRegisterField(content,
                registerHandoffRes(R.drawable.im_register_s1_006_password_input_skin, R.drawable.im_register_s2_006_password_input_skin),
                StringDecoder.decode("").intern(), 62, 1339, 1020, 158, 126, 1384, 333, 47, 130, 1383, 283, 46, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 720f);
        passwordInput = passwordField.input;
        passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordInput.setTypeface(Typeface.DEFAULT);
        // Initial eye icon position depends on the opening state: 1367 in the error state, 10
        // source pixels above the normal 1377. setFieldError moves it between these two positions
        // later.
        eyeButton = addPsdImage(content, registerHandoffRes(R.drawable.im_register_s1_015_eye_icon, R.drawable.im_register_s2_015_eye_icon), 894, usingRegisterRequiredErrorHandoff ? 1367 : 1377, 111, 81);
        eyeButton.setOnClickListener(v -> togglePasswordVisibility());

        addPsdImage(content, registerHandoffRes(R.drawable.im_register_s1_013_invite_icon, R.drawable.im_register_s2_013_invite_icon), 112, 405, 62, 55);
        addPsdText(content, StringDecoder.decode("").intern(), 194, 410, 141, 46, REGISTER_TEXT_48_SP, 0xffffffff, TEXT_WEIGHT_BOLD, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        inviteField = createRegisterField(content,
                registerHandoffRes(R.drawable.im_register_s1_007_invite_input_skin, R.drawable.im_register_s2_007_invite_input_skin),
                StringDecoder.decode("").intern(), 62, 489, 1020, 158, 126, 536, 285, 46, 130, 533, 283, 46, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, 820f);
        inviteInput = inviteField.input;
        // The invite field keeps its text input type from createRegisterField, but this call asks
        // the keyboard for a numeric layout.
        inviteInput.setRawInputType(InputType.TYPE_CLASS_NUMBER);

        agreementImageView = addPsdImage(content, registerHandoffRes(R.drawable.im_register_s1_008_agreement_checkbox, R.drawable.im_register_s2_008_agreement_checkbox), 220, 1829, 40, 40);
        TextView agreement = addPsdText(content, StringDecoder.decode("").intern(),
                283, 1830, 628, 36, 14f, 0xffffffff, TEXT_WEIGHT_HEAVY, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        GatAgreementActivity.applyLinks(this, agreement);

        // Tap target for the checkbox, 50 by 43 source pixels, slightly larger than the 40 by 40
        // box image so it is easier to hit.
        agreementLayout = new LinearLayout(this);
        agreementLayout.setClickable(true);
        agreementLayout.setOnClickListener(v -> toggleAgreement());
        addPsdChild(content, agreementLayout, 220, 1829, 50, 43);
        // The check mark is added last, so it draws above the box. It has no click listener and is
        // not clickable, so taps on it fall through to agreementLayout underneath.
        agreementCheckMark = createAgreementCheckMark();
        addPsdChild(content, agreementCheckMark, 220, 1829, 40, 40);

        submitButtonSkin = addPsdImage(content, registerHandoffRes(R.drawable.im_register_s1_016_submit_button_skin, R.drawable.im_register_s2_016_submit_button_skin), 339, 1939, 467, 158);
        submitButton = createSubmitButton();
        submitButton.setText(StringDecoder.decode("").intern());
        submitButton.setOnClickListener(v -> onNextPressed());
        // The submit text covers only the upper 136 of the skin's 158 source pixels, keeping the
        // label centered on the visible part of the button art.
        addPsdChild(content, submitButton, 339, 1939, 467, REGISTER_SUBMIT_BUTTON_CORE_HEIGHT_PX);
        // The error look is applied after every field exists, because setFieldError for the
        // password field also moves the eye button.
        if (usingRegisterRequiredErrorHandoff) {
            applyRequiredErrorVisualState();
        }
        updateAgreementState();
        root.requestFocus();
    }

    // Picks the second asset set when the page was opened in the required-error state.
    private int registerHandoffRes(int stage1, int stage2) {
        return usingRegisterRequiredErrorHandoff ? stage2 : stage1;
    }

    /**
     * The state comes from an intent extra and is compared with a fixed decoded value; a missing
     * intent or extra leaves the normal state.
     */
    private void resolveInitialRegisterState() {
        String state = getIntent() != null ? getIntent().getStringExtra(StringDecoder.decode("").intern()) : null;
        usingRegisterRequiredErrorHandoff = StringDecoder.decode("").intern().equals(state);
    }

    /**
     * Marks every field as errored, which clears each input and shows its red label, for the
     * required-error opening state.
     */
    private void applyRequiredErrorVisualState() {
        setFieldError(nickField, true);
        setFieldError(phoneField, true);
        setFieldError(codeField, true);
        setFieldError(passwordField, true);
        setFieldError(inviteField, true);
    }

    /**
     * Creates the EditText used by every field: no background, padding or minimum height, so its
     * size is set only by the design frame given in addPsdChild. It opts out of autofill, has a
     * fixed-color cursor on API 29+, and uses an IME action that moves to the next field.
     */
    private EditText createRegisterEditText(int inputType) {
        EditText editText = new EditText(this);
        editText.setTextColor(0xff333333);
        editText.setHintTextColor(0xffa7a7a7);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(REGISTER_TEXT_48_SP));
        editText.setInputType(inputType);
        editText.setTypeface(AndroidUtilities.bold());
        editText.setSingleLine(true);
        editText.setIncludeFontPadding(false);
        editText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        editText.setBackground(null);
        editText.setPadding(0, 0, 0, 0);
        editText.setMinHeight(0);
        editText.setMinimumHeight(0);
        if (Build.VERSION.SDK_INT >= 26) {
            editText.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }
        if (Build.VERSION.SDK_INT >= 29) {
            GradientDrawable cursor = new GradientDrawable();
            cursor.setColor(0xff2b3ddf);
            // The cursor is 2dp wide and as tall as 20dp scaled text, so it matches the larger
            // label size and not the input's own 16dp text.
            cursor.setSize(AndroidUtilities.dp(2), AndroidUtilities.dp(sf(REGISTER_TEXT_60_SP)));
            editText.setTextCursorDrawable(cursor);
        }
        editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        return editText;
    }

    /**
     * Handles the keyboard: SOFT_INPUT_ADJUST_RESIZE is the fallback below API 30. From API 30 the
     * IME inset is read directly, because a window that no longer fits system windows does not
     * resize for the keyboard.
     */
    private void configureKeyboardAwareScrolling(FrameLayout root) {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        if (Build.VERSION.SDK_INT < 30) {
            return;
        }
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            // The bottom inset is used only while the IME is reported visible, so a hidden
            // keyboard always gives 0 and restores the full viewport.
            int keyboardBottom = insets.isVisible(WindowInsets.Type.ime())
                    ? insets.getInsets(WindowInsets.Type.ime()).bottom
                    : 0;
            updateRegisterViewportForKeyboard(keyboardBottom);
            return insets;
        });
        // Posted so insets are requested again once the root is attached, which sets the viewport
        // correctly even if the keyboard is already up.
        root.post(root::requestApplyInsets);
    }

    /**
     * Before API 28 there is no cutout API, so the view keeps a zero top margin.
     */
    private void applyCutoutContentTopInset(View view) {
        if (Build.VERSION.SDK_INT < 28) {
            return;
        }

        view.setOnApplyWindowInsetsListener((target, insets) -> {
            int topInset = getCutoutContentTopInset(insets);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) target.getLayoutParams();
            // Layout params are reassigned only when the margin actually changes. Each inset
            // dispatch reaches this listener, and setting params every time would request a new
            // layout on every pass.
            if (params.topMargin != topInset) {
                params.topMargin = topInset;
                target.setLayoutParams(params);
            }
            return insets;
        });
        view.post(view::requestApplyInsets);
    }

    /**
     * Returns the top margin for content on screens with a cutout, or 0 when there is none. It
     * takes the larger of the cutout's safe inset and the status bar height, then pulls content
     * 16dp back up. For example, a cutout of 80px with a 96px status bar at density 3 gives 96 -
     * 48 = 48px. Math.max keeps the result from going negative.
     */
    private int getCutoutContentTopInset(WindowInsets insets) {
        int cutoutTop = 0;
        if (Build.VERSION.SDK_INT >= 28 && insets.getDisplayCutout() != null) {
            cutoutTop = insets.getDisplayCutout().getSafeInsetTop();
        }
        if (cutoutTop <= 0) {
            return 0;
        }

        int safeInset;
        if (Build.VERSION.SDK_INT >= 30) {
            // The status bar inset ignores visibility because the bar is hidden by the fullscreen
            // flags but may still reappear over the content.
            Insets statusInsets = insets.getInsetsIgnoringVisibility(WindowInsets.Type.statusBars());
            safeInset = Math.max(cutoutTop, statusInsets.top);
        } else {
            safeInset = Math.max(cutoutTop, insets.getSystemWindowInsetTop());
        }
        return Math.max(0, safeInset - AndroidUtilities.dp(AUTH_CONTENT_TOP_PULL_DP));
    }

    /**
     * Shrinks the scroll view from the bottom by the keyboard height, so its whole visible area
     * stays above the keyboard. When the keyboard opens, the focused input is scrolled into view.
     * When it closes, the form scrolls back to the top, posted so it runs after the new size is
     * laid out.
     */
    private void updateRegisterViewportForKeyboard(int keyboardBottom) {
        if (registerScrollView == null) {
            return;
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) registerScrollView.getLayoutParams();
        if (params.bottomMargin != keyboardBottom) {
            params.bottomMargin = keyboardBottom;
            registerScrollView.setLayoutParams(params);
        }
        if (keyboardBottom > 0) {
            View focused = getCurrentFocus();
            if (focused != null) {
                revealFocusedInput(focused);
            }
        } else {
            registerScrollView.post(() -> registerScrollView.smoothScrollTo(0, 0));
        }
    }

    /**
     * After 180ms, once the resized layout has settled, scrolls the minimum amount that keeps the
     * focused view plus 20dp of padding on screen. For example, with scrollY 100, a height of 800
     * (visible bottom 900), a view bottom at 950 and density 3, it scrolls by 950 + 60 - 900 =
     * 110.
     */
    private void revealFocusedInput(View focusedView) {
        if (registerScrollView == null || focusedView == null) {
            return;
        }
        registerScrollView.postDelayed(() -> {
            // Skipped if the page is closing, focus moved during the delay, or the scroll view has
            // not been measured yet.
            if (isFinishing() || isDestroyed() || !focusedView.hasFocus() || registerScrollView.getHeight() <= 0) {
                return;
            }
            ViewParent parent = focusedView.getParent();
            // Walks up the parents to confirm the view lies inside the scroll view;
            // offsetDescendantRectToMyCoords throws for views that are not descendants.
            while (parent != null && parent != registerScrollView) {
                parent = parent.getParent();
            }
            if (parent == null) {
                return;
            }
            Rect rect = new Rect();
            focusedView.getDrawingRect(rect);
            registerScrollView.offsetDescendantRectToMyCoords(focusedView, rect);
            int paddingPx = AndroidUtilities.dp(20);
            int scrollY = registerScrollView.getScrollY();
            int bottom = scrollY + registerScrollView.getHeight();
            if (rect.bottom + paddingPx > bottom) {
                registerScrollView.smoothScrollBy(0, rect.bottom + paddingPx - bottom);
            } else if (rect.top - paddingPx < scrollY) {
                registerScrollView.smoothScrollBy(0, rect.top - paddingPx - scrollY);
            }
        }, 180);
    }

    /**
     * Adds one field to the parent: its skin image, a red error label and the EditText. The label
     * and the input share the same row at the skin's top, boxY, with the core height, so the error
     * text takes the input's place while it shows. Only boxX/boxY/boxWidth/boxHeight, inputX,
     * errorX, errorWidth, inputType and inputWidth affect placement.
     */
    private RegisterField createRegisterField(FrameLayout parent, int backgroundRes, String hintText,
                                              float boxX, float boxY, float boxWidth, float boxHeight,
                                              float inputX, float inputTop, float hintWidth, float hintHeight,
                                              float errorX, float errorTop, float errorWidth,
                                              float errorHeight, int inputType, float inputWidth) {
        RegisterField field = new RegisterField();
        field.box = new FrameLayout(this);
        addPsdImage(parent, backgroundRes, boxX, boxY, boxWidth, boxHeight);

        field.hintText = hintText;
        field.errorView = addPsdTextInCore(parent, StringDecoder.decode("").intern(), errorX, boxY, errorWidth,
                REGISTER_INPUT_CORE_HEIGHT_PX, REGISTER_TEXT_48_SP, 0xffff0000, TEXT_WEIGHT_BOLD, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        field.errorView.setVisibility(View.GONE);

        field.input = createRegisterEditText(inputType);
        addPsdChild(parent, field.input, inputX, boxY, inputWidth, REGISTER_INPUT_CORE_HEIGHT_PX);
        wireFieldReset(field);
        return field;
    }

    /**
     * Clears a field's error as soon as the user focuses it, or types into it, so the red label
     * and the emptied input never stay once the user acts on that field. Focusing also scrolls the
     * input into view above the keyboard.
     */
    private void wireFieldReset(RegisterField field) {
        field.input.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus && field.hasError) {
                setFieldError(field, false);
            }
            if (hasFocus) {
                revealFocusedInput(field.input);
            }
        });
        field.input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // setFieldError sets hasError before it empties the text, so the text change it
                // causes arrives with length 0 and leaves the error in place; only real typing
                // clears it.
                if (field.hasError && s.length() > 0) {
                    setFieldError(field, false);
                }
                // The hint is refreshed on every change, so it reappears after an error clears.
                updateFieldHint(field);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        updateFieldHint(field);
    }

    /**
     * Places a child at design coordinates through psdFrame; every positioned view on the page
     * goes through here.
     */
    private void addPsdChild(FrameLayout parent, View child, float x, float y, float width, float height) {
        parent.addView(child, psdFrame(x, y, width, height));
    }

    private ImageView addPsdImage(FrameLayout parent, int resId, float x, float y, float width, float height) {
        ImageView image = createPsdImage(resId);
        addPsdChild(parent, image, x, y, width, height);
        return image;
    }

    /**
     * Adds a single-line label at design coordinates. GatPsdText narrows the width to the text and
     * moves x to match the gravity. Any box shorter than 3 x 1.34 times the text size is grown to
     * that height and kept centered on the same spot, so glyphs are not clipped. For 16dp text the
     * minimum is 64.32 source pixels, so a 46-pixel box starts 9.16 pixels higher.
     */
    private TextView addPsdText(FrameLayout parent, String text, float x, float y, float width, float height,
                                float textSizePxAt375, int color, int weight, int gravity) {
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTextColor(color);
        GatPsdText.setFixedTextSize(textView, sf(textSizePxAt375));
        textView.setIncludeFontPadding(false);
        textView.setGravity(gravity);
        textView.setSingleLine(true);
        textView.setPadding(0, 0, 0, 0);
        applyPsdTextWeight(textView, weight);
        float fittedWidth = GatPsdText.fitSourceWidth(textView, width, scaleFactor);
        float fittedX = GatPsdText.fitSourceX(gravity, x, width, fittedWidth);
        float minimumHeight = textSizePxAt375 * 3f * 1.34f;
        if (height < minimumHeight) {
            addPsdChild(parent, textView, fittedX, y - (minimumHeight - height) / 2f, fittedWidth, minimumHeight);
        } else {
            addPsdChild(parent, textView, fittedX, y, fittedWidth, height);
        }
        return textView;
    }

    /**
     * Same as addPsdText but without the minimum-height growth: the label fills exactly the given
     * row, which lines the error text up with the input row it replaces.
     */
    private TextView addPsdTextInCore(FrameLayout parent, String text, float x, float coreY, float width, float coreHeight,
                                      float textSizePxAt375, int color, int weight, int gravity) {
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTextColor(color);
        GatPsdText.setFixedTextSize(textView, sf(textSizePxAt375));
        textView.setIncludeFontPadding(false);
        textView.setGravity(gravity);
        textView.setSingleLine(true);
        textView.setPadding(0, 0, 0, 0);
        applyPsdTextWeight(textView, weight);
        float fittedWidth = GatPsdText.fitSourceWidth(textView, width, scaleFactor);
        float fittedX = GatPsdText.fitSourceX(gravity, x, width, fittedWidth);
        addPsdChild(parent, textView, fittedX, coreY, fittedWidth, coreHeight);
        return textView;
    }

    /**
     * The regular weight leaves the default typeface. The heavy weight loads a named typeface, and
     * medium and bold both use the app's bold face.
     */
    private void applyPsdTextWeight(TextView textView, int weight) {
        if (weight == TEXT_WEIGHT_HEAVY) {
            textView.setTypeface(AndroidUtilities.getTypeface(StringDecoder.decode("").intern()));
        } else if (weight == TEXT_WEIGHT_MEDIUM || weight == TEXT_WEIGHT_BOLD) {
            textView.setTypeface(AndroidUtilities.bold());
        }
    }

    private ImageView createPsdImage(int resId) {
        ImageView image = new ImageView(this);
        image.setImageResource(resId);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        image.setAdjustViewBounds(false);
        return image;
    }

    /**
     * Empty, fully transparent clickable view used as a hit area over artwork that has no click
     * handling of its own.
     */
    private TextView createTransparentHitText() {
        TextView hit = new TextView(this);
        hit.setText("");
        hit.setBackgroundColor(0x00000000);
        hit.setClickable(true);
        return hit;
    }

    /**
     * The submit and code buttons have transparent backgrounds; the look comes from separate skin
     * images drawn under them.
     */
    private TextView createSubmitButton() {
        TextView button = new TextView(this);
        button.setTextColor(0xff000000);
        GatPsdText.setFixedTextSize(button, sf(REGISTER_TEXT_60_SP));
        button.setIncludeFontPadding(false);
        button.setTypeface(AndroidUtilities.getTypeface(StringDecoder.decode("").intern()));
        button.setGravity(Gravity.CENTER);
        button.setBackgroundColor(0x00000000);
        button.setClickable(true);
        return button;
    }

    private TextView createCodeButton() {
        TextView button = new TextView(this);
        button.setTextColor(0xff000000);
        GatPsdText.setFixedTextSize(button, sf(REGISTER_TEXT_36_SP));
        button.setIncludeFontPadding(false);
        button.setTypeface(AndroidUtilities.getTypeface(StringDecoder.decode("").intern()));
        button.setGravity(Gravity.CENTER);
        button.setBackgroundColor(0x00000000);
        button.setClickable(true);
        return button;
    }

    /**
     * Draws a white tick with its points given as fractions of the view's size, so it scales with
     * the checkbox. The stroke is a tenth of the width but never below 2px; a 40px-wide view gives
     * 4px.
     */
    private View createAgreementCheckMark() {
        return new View(this) {
            private final Path path = new Path();
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                float w = getWidth();
                float h = getHeight();
                paint.setColor(0xffffffff);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(Math.max(2f, w * 0.1f));
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                path.reset();
                path.moveTo(w * 0.22f, h * 0.52f);
                path.lineTo(w * 0.43f, h * 0.72f);
                path.lineTo(w * 0.78f, h * 0.30f);
                canvas.drawPath(path, paint);
            }
        };
    }

    // Design coordinates are in 3x source pixels of the 375dp-wide layout.
    private int psd(float value) {
        return AndroidUtilities.dp(value / 3f * scaleFactor);
    }

    /**
     * Scales a size given at the 375dp reference to the current width; for example, 16 at a scale
     * of 1.0987 gives about 17.58.
     */
    private float sf(float value) {
        return value * scaleFactor;
    }

    /**
     * All four values go through psd(), so position and size scale together and the layout keeps
     * the design's proportions at any width.
     */
    private FrameLayout.LayoutParams psdFrame(float x, float y, float width, float height) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(psd(width), psd(height), Gravity.TOP | Gravity.LEFT);
        params.leftMargin = psd(x);
        params.topMargin = psd(y);
        return params;
    }

    /**
     * Moves an already added view to new design coordinates; a null view is ignored so callers can
     * run before the view exists.
     */
    private void setPsdFrame(View view, float x, float y, float width, float height) {
        if (view == null) {
            return;
        }
        view.setLayoutParams(psdFrame(x, y, width, height));
    }

    private void toggleAgreement() {
        isAgreementChecked = !isAgreementChecked;
        updateAgreementState();
    }

    /**
     * The box image is reset from the state's asset set; only the tick's visibility shows whether
     * the agreement is checked.
     */
    private void updateAgreementState() {
        if (agreementImageView != null) {
            agreementImageView.setImageResource(registerHandoffRes(R.drawable.im_register_s1_008_agreement_checkbox, R.drawable.im_register_s2_008_agreement_checkbox));
        }
        if (agreementCheckMark != null) {
            agreementCheckMark.setVisibility(isAgreementChecked ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Switches the password between masked and plain text. The cursor position is saved first and
     * restored, clamped to the text length, because replacing the transformation method resets the
     * selection. Any error on the password field is cleared first, so the eye returns to its
     * normal asset and position below.
     */
    private void togglePasswordVisibility() {
        if (passwordField != null && passwordField.hasError) {
            setFieldError(passwordField, false);
        }
        isPasswordVisible = !isPasswordVisible;
        int selection = passwordInput.getSelectionStart();
        passwordInput.setTransformationMethod(isPasswordVisible ? null : PasswordTransformationMethod.getInstance());
        passwordInput.setSelection(Math.max(0, Math.min(selection, passwordInput.length())));
        eyeButton.setImageResource(R.drawable.im_register_s1_015_eye_icon);
        setPsdFrame(eyeButton, 894, 1377, 111, 81);
    }

    /**
     * Requests a verification code. A second tap does nothing while a request is running or the
     * countdown is still going. The phone must match a decoded pattern, otherwise a modal is shown
     * and nothing is sent.
     */
    private void sendCode() {
        if (requestingCode || countdown > 0) {
            return;
        }
        String phone = phoneInput.getText().toString().trim();
        if (!phone.matches(StringDecoder.decode("").intern())) {
            showModal(StringDecoder.decode("").intern(), StringDecoder.decode("").intern());
            return;
        }
        requestingCode = true;
        getCodeButton.setEnabled(false);
        getCodeButton.setText(StringDecoder.decode("").intern());
        authSecurity.requestCode(StringDecoder.decode("").intern() + phone, StringDecoder.decode("").intern(), (ok, cooldownSeconds) -> {
            // The button is reset before the result is checked, so both failure and success leave
            // it usable, and startCountdown then disables it again on success.
            resetCodeButton();
            // The reply is also ignored if the phone was edited while the request was running, so
            // a countdown never starts for a number that is no longer in the field.
            if (!ok || !phone.equals(phoneInput.getText().toString().trim())) {
                return;
            }
            codeInput.setText("");
            setFieldError(codeField, false);
            startCountdown(cooldownSeconds);
            codeInput.requestFocus();
            AndroidUtilities.showKeyboard(codeInput);
        });
    }

    /**
     * Validates the form and starts sign-up. The nickname, phone, password and invite fields are
     * all checked before returning, so every empty one is marked at once; marking a field also
     * clears what was typed in it. The phone must then be exactly 11 characters and match a
     * decoded pattern, and the agreement must be checked, before the button goes into loading.
     */
    private void onNextPressed() {
        String realName = nickInput.getText().toString().trim();
        String phone = phoneInput.getText().toString().trim();
        String code = codeInput.getText().toString().trim();
        String password = passwordInput.getText().toString().trim();
        boolean invalid = false;

        if (realName.isEmpty()) {
            setFieldError(nickField, true);
            invalid = true;
        }
        if (phone.isEmpty()) {
            setFieldError(phoneField, true);
            invalid = true;
        }
        if (password.isEmpty()) {
            setFieldError(passwordField, true);
            invalid = true;
        }
        String inviteCode = inviteInput.getText().toString().trim();
        if (inviteCode.isEmpty()) {
            setFieldError(inviteField, true);
            invalid = true;
        }
        if (invalid) {
            return;
        }
        String title = StringDecoder.decode("").intern();
        if (phone.length() != 11 || !phone.matches(StringDecoder.decode("").intern())) {
            showModal(title, StringDecoder.decode("").intern());
            return;
        }
        String fullPhone = StringDecoder.decode("").intern() + phone;
        if (!isAgreementChecked) {
            showModal(title, StringDecoder.decode("").intern());
            return;
        }
        setSubmitLoading(true);
        String currentInviteCode = inviteInput.getText().toString().trim();
        // The callback continues only if a token came back and the phone on screen still builds
        // the same full number. Otherwise the button is re-enabled and nothing is sent. The value
        // sent as phone_code is a hash of the token and identity.
        authSecurity.authorize(fullPhone, StringDecoder.decode("").intern(), code, (token, tokenPhone, identity) -> {
            if (token == null || !fullPhone.equals(StringDecoder.decode("").intern() + phoneInput.getText().toString().trim())) {
                resetSubmitButton();
                return;
            }
            doSignUp(fullPhone, realName, currentInviteCode, GatGoogleLogin.hash(token, identity), password);
        });
    }

    /**
     * Sends the password sign-up request for the account currently selected. The reply is handled
     * on the UI thread. Errors first go to authSecurity; anything it does not handle invalidates
     * it and is matched against decoded substrings in a fixed order. The first match shows its
     * modal, and any error text with no match is shown through GatUserMessage. Every error path
     * re-enables the submit button.
     */
    private void doSignUp(final String phone, final String firstName, final String inviteCode, final String phoneCodeHash, final String password) {
        TLRPC.TL_auth_signUpByPassword req = new TLRPC.TL_auth_signUpByPassword();
        req.phone_number = phone;
        req.phone_code = phoneCodeHash;
        req.first_name = firstName;
        req.password = password;
        req.invite_code = inviteCode;

        // The request id is returned only after sendRequest, so it is stored in an array the reply
        // and timeout lambdas can read later. The timeout is armed first, and its clear step
        // zeroes registerRequestToken, so the id must be assigned after that call.
        final int[] token = new int[1];
        startRegisterTimeout(token);
        registerRequestToken = token[0] = ConnectionsManager.getInstance(UserConfig.selectedAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            // Ignore replies to a request that was already cancelled or timed out.
            if (registerRequestToken != token[0]) {
                return;
            }
            // Clearing here stops the pending 20-second timeout and zeroes the stored id, so
            // onDestroy will not try to cancel a request that has already finished.
            clearRegisterTimeout();
            if (error != null) {
                String errorText = error.text != null ? error.text : "";
                // When authSecurity handles the error itself, no modal is shown here and
                // authSecurity keeps its state.
                if (authSecurity.showError(errorText)) {
                    resetSubmitButton();
                    return;
                }
                authSecurity.invalidate();
                boolean shownError = false;
                boolean firstMatch = errorText.contains(StringDecoder.decode("").intern());
                String title = StringDecoder.decode("").intern();
                if (firstMatch) {
                    showModal(title, StringDecoder.decode("").intern());
                    shownError = true;
                } else if (errorText.contains(StringDecoder.decode("").intern())) {
                    showModal(title, StringDecoder.decode("").intern());
                    shownError = true;
                } else if (errorText.contains(StringDecoder.decode("").intern()) || errorText.contains(StringDecoder.decode("").intern())) {
                    showModal(title, StringDecoder.decode("").intern());
                    shownError = true;
                } else if (errorText.contains(StringDecoder.decode("").intern())) {
                    showModal(title, StringDecoder.decode("").intern());
                    // For this error the code field is emptied and focused, so the user can enter
                    // a new code.
                    codeInput.setText("");
                    codeInput.requestFocus();
                    shownError = true;
                } else if (errorText.contains(StringDecoder.decode("").intern())) {
                    showModal(title, StringDecoder.decode("").intern());
                    shownError = true;
                } else if (errorText.contains(StringDecoder.decode("").intern())) {
                    // The invite-related branches focus the invite field, and some also select its
                    // text, so a new value replaces it when typed.
                    inviteInput.requestFocus();
                    showModal(title, StringDecoder.decode("").intern());
                    shownError = true;
                } else if (errorText.contains(StringDecoder.decode("").intern())) {
                    inviteInput.requestFocus();
                    inviteInput.selectAll();
                    showModal(title, StringDecoder.decode("").intern());
                    shownError = true;
                } else if (errorText.contains(StringDecoder.decode("").intern())) {
                    inviteInput.requestFocus();
                    inviteInput.selectAll();
                    showModal(title, StringDecoder.decode("").intern());
                    shownError = true;
                } else if (errorText.contains(StringDecoder.decode("").intern())) {
                    inviteInput.requestFocus();
                    inviteInput.selectAll();
                    showModal(title, StringDecoder.decode("").intern());
                    shownError = true;
                } else if (errorText.startsWith(StringDecoder.decode("").intern())) {
                    showModal(title, StringDecoder.decode("").intern());
                    shownError = true;
                }
                if (!shownError) {
                    showModal(title, GatUserMessage.forDisplay(errorText, StringDecoder.decode("").intern()));
                }
                resetSubmitButton();
            } else if (response instanceof TLRPC.TL_auth_authorization) {
                onAuthSuccess((TLRPC.TL_auth_authorization) response);
            }
        }), ConnectionsManager.RequestFlagWithoutLogin | ConnectionsManager.RequestFlagFailOnServerErrors);
    }

    /**
     * Installs the newly created user on the current account. It resets the in-memory and stored
     * state, saves the user in the config, storage and controller caches, and starts the usual
     * after-login loads. Then it clears the task and opens LaunchActivity.
     */
    private void onAuthSuccess(TLRPC.TL_auth_authorization auth) {
        final int currentAccount = UserConfig.selectedAccount;
        MessagesController.getInstance(currentAccount).cleanup();
        ConnectionsManager.getInstance(currentAccount).setUserId(auth.user.id);
        UserConfig.getInstance(currentAccount).clearConfig();
        MessagesController.getInstance(currentAccount).cleanup();
        UserConfig.getInstance(currentAccount).setCurrentUser(auth.user);
        UserConfig.getInstance(currentAccount).saveConfig(true);
        MessagesStorage.getInstance(currentAccount).cleanup(true);
        ArrayList<TLRPC.User> users = new ArrayList<>();
        users.add(auth.user);
        MessagesStorage.getInstance(currentAccount).putUsersAndChats(users, null, true, true);
        MessagesController.getInstance(currentAccount).putUser(auth.user, false);
        ContactsController.getInstance(currentAccount).checkAppAccount();
        MessagesController.getInstance(currentAccount).checkPromoInfo(true);
        ConnectionsManager.getInstance(currentAccount).updateDcSettings();
        MessagesController.getInstance(currentAccount).loadAppConfig();
        MediaDataController.getInstance(currentAccount).loadStickersByEmojiOrName(StringDecoder.decode("").intern(), false, true);

        // The call is looked up by name and only runs when a future auth token is present. Any
        // exception, such as the class or method not being found, is swallowed, so login still
        // finishes.
        if (auth.future_auth_token != null) {
            try {
                Class<?> reflectedClass = Class.forName(StringDecoder.decode("").intern());
                Method reflectedMethod = reflectedClass.getMethod(StringDecoder.decode("").intern(), TLRPC.TL_auth_authorization.class);
                reflectedMethod.invoke(null, auth);
            } catch (Exception ignored) {

            }
        }

        Intent intent = new Intent(this, LaunchActivity.class);
        intent.setAction(StringDecoder.decode("").intern());
        // Clearing the task removes this page and any earlier sign-in pages from the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Builds the modal once: a dim full-screen overlay, hidden at first, with a white rounded
     * panel holding a title, a message and a confirm button that hides it. It is added after the
     * form, so it draws above and blocks touches while visible.
     */
    private void buildModalOverlay(FrameLayout root) {
        modalOverlay = new FrameLayout(this);
        modalOverlay.setBackgroundColor(0xB2000000);
        modalOverlay.setVisibility(View.GONE);
        root.addView(modalOverlay, new FrameLayout.LayoutParams(-1, -1));

        modalPanel = new LinearLayout(this);
        modalPanel.setOrientation(LinearLayout.VERTICAL);
        modalPanel.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(16), 0xffffffff));
        modalPanel.setPadding(AndroidUtilities.dp(24), AndroidUtilities.dp(24), AndroidUtilities.dp(24), AndroidUtilities.dp(24));
        modalOverlay.addView(modalPanel, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
        ((FrameLayout.LayoutParams) modalPanel.getLayoutParams()).leftMargin = AndroidUtilities.dp(40);
        ((FrameLayout.LayoutParams) modalPanel.getLayoutParams()).rightMargin = AndroidUtilities.dp(40);

        modalTitle = new TextView(this);
        modalTitle.setText(StringDecoder.decode("").intern());
        modalTitle.setTextColor(0xff333333);
        modalTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        modalTitle.setTypeface(Typeface.DEFAULT_BOLD);
        modalTitle.setGravity(Gravity.CENTER);
        modalPanel.addView(modalTitle, LayoutHelper.createLinear(-1, -2, Gravity.CENTER_HORIZONTAL, 0, 0, 0, 16));

        modalContent = new TextView(this);
        modalContent.setTextColor(0xff666666);
        modalContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        modalContent.setGravity(Gravity.CENTER);
        modalContent.setLineSpacing(AndroidUtilities.dp(4), 1.0f);
        modalPanel.addView(modalContent, LayoutHelper.createLinear(-1, -2, Gravity.CENTER_HORIZONTAL, 0, 0, 0, 20));

        modalConfirmButton = new TextView(this);
        modalConfirmButton.setText(StringDecoder.decode("").intern());
        modalConfirmButton.setTextColor(0xffffffff);
        modalConfirmButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        modalConfirmButton.setGravity(Gravity.CENTER);
        modalConfirmButton.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(22), 0xff2b3ddf));
        modalConfirmButton.setPadding(0, AndroidUtilities.dp(12), 0, AndroidUtilities.dp(12));
        modalConfirmButton.setOnClickListener(v -> hideModal());
        modalPanel.addView(modalConfirmButton, LayoutHelper.createLinear(-1, 44, Gravity.CENTER_HORIZONTAL));
    }

    /**
     * Sets the texts and fades the overlay and panel in over 200ms; calling it again while it is
     * open only replaces the texts.
     */
    private void showModal(String title, String content) {
        modalTitle.setText(title);
        modalContent.setText(content);
        modalOverlay.setVisibility(View.VISIBLE);
        modalOverlay.animate().alpha(1f).setDuration(200).start();
        modalPanel.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(200).start();
    }

    private void showNetworkRepairDialog() {
        new GatNetworkRepairDialog(this).show();
    }

    /**
     * Fades and shrinks the panel to 95%, and hides the overlay only when the fade ends, so it
     * still blocks touches during the animation.
     */
    private void hideModal() {
        modalOverlay.animate().alpha(0f).setDuration(200).withEndAction(() -> modalOverlay.setVisibility(View.GONE)).start();
        modalPanel.animate().scaleX(0.95f).scaleY(0.95f).alpha(0f).setDuration(200).start();
    }

    /**
     * Disables the code button and shows the remaining seconds, ticking once a second on the UI
     * thread. A cooldown of 0 or less is raised to 1, so there is always at least one tick before
     * the button comes back. For example, 60 shows 60, then 59 after a second, and re-enables the
     * button on the tick that reaches 0.
     */
    private void startCountdown(int seconds) {
        countdown = Math.max(1, seconds);
        countdownRunnable = () -> {
            countdown--;
            if (countdown > 0) {
                getCodeButton.setText(countdown + StringDecoder.decode("").intern());
                // The runnable reschedules itself through the field, so resetCodeButton and
                // onDestroy can stop the chain by cancelling and clearing that field.
                AndroidUtilities.runOnUIThread(countdownRunnable, 1000);
            } else {
                getCodeButton.setEnabled(true);
                setCodeCountdownActive(false);
            }
        };
        getCodeButton.setEnabled(false);
        setCodeCountdownActive(true);
        getCodeButton.setText(countdown + StringDecoder.decode("").intern());
        AndroidUtilities.runOnUIThread(countdownRunnable, 1000);
    }

    /**
     * The skin resource is reapplied for the current state in both cases. The label is restored to
     * the idle text only when the countdown becomes inactive; while active, the seconds text is
     * set by the caller.
     */
    private void setCodeCountdownActive(boolean active) {
        if (getCodeSkinView != null) {
            getCodeSkinView.setImageResource(registerHandoffRes(R.drawable.im_register_s1_014_send_code_skin, R.drawable.im_register_s2_014_send_code_skin));
        }
        if (getCodeButton != null && !active) {
            getCodeButton.setText(StringDecoder.decode("").intern());
        }
    }

    /**
     * Returns the code button to idle: it stops any countdown tick still queued, allows a new
     * request, and re-enables the button.
     */
    private void resetCodeButton() {
        countdown = 0;
        if (countdownRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(countdownRunnable);
            countdownRunnable = null;
        }
        requestingCode = false;
        if (getCodeButton != null) {
            getCodeButton.setEnabled(true);
            setCodeCountdownActive(false);
        }
    }

    private void resetSubmitButton() {
        setSubmitLoading(false);
    }

    /**
     * While loading, the submit button is disabled so it cannot send a second request, and its
     * label is swapped; the skin image is the same in both states.
     */
    private void setSubmitLoading(boolean loading) {
        if (submitButtonSkin != null) {
            submitButtonSkin.setImageResource(registerHandoffRes(R.drawable.im_register_s1_016_submit_button_skin, R.drawable.im_register_s2_016_submit_button_skin));
        }
        if (submitButton != null) {
            submitButton.setEnabled(!loading);
            submitButton.setText(loading ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern());
        }
    }

    /**
     * Shows or hides a field's error. Showing it empties the input and replaces the hint with the
     * red label. hasError is set before the text is cleared, so the text watcher does not clear
     * the new error. For the password field, the eye icon switches asset and moves 10 source
     * pixels up while the error shows.
     */
    private void setFieldError(RegisterField field, boolean hasError) {
        field.hasError = hasError;
        if (hasError) {
            field.input.setText("");
            field.errorView.setVisibility(View.VISIBLE);
        } else {
            field.errorView.setVisibility(View.GONE);
        }
        updateFieldHint(field);
        if (field == passwordField && eyeButton != null) {
            eyeButton.setImageResource(hasError ? R.drawable.im_register_s2_015_eye_icon : R.drawable.im_register_s1_015_eye_icon);
            setPsdFrame(eyeButton, 894, hasError ? 1367 : 1377, 111, 81);
        }
    }

    /**
     * The hint is hidden while an error shows, because the error label takes the same row and both
     * would overlap.
     */
    private void updateFieldHint(RegisterField field) {
        if (field == null || field.input == null) {
            return;
        }
        field.input.setHint(field.hasError ? "" : field.hintText);
    }

    /**
     * Prefills the phone from an intent extra when the key is present and not empty. A decoded
     * substring is removed and the result is trimmed before it is shown.
     */
    private void handleIntentParams() {
        Bundle args = getIntent().getExtras();
        if (args == null) {
            return;
        }
        String key = StringDecoder.decode("").intern();
        String phone = args.containsKey(key) ? args.getString(key, "") : null;
        if (!TextUtils.isEmpty(phone)) {
            phoneInput.setText(phone.replace(StringDecoder.decode("").intern(), "").trim());
        }
    }

    // Debug builds only: prefills the form once when the QA flag is set.
    private void maybeApplyDebugDynamicQaState() {
        // Returns at once unless the app is built debuggable, so release builds never prefill the
        // form.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            return;
        }
        SharedPreferences prefs = getSharedPreferences(StringDecoder.decode("").intern(), MODE_PRIVATE);
        String key = StringDecoder.decode("").intern();
        if (!prefs.getBoolean(key, false)) {
            return;
        }
        // The flag is removed before the form is filled, so the prefill runs only once per flag
        // set.
        prefs.edit().remove(key).apply();
        // Delayed by 250ms so the values land after the views' first pass, and the keyboard is
        // hidden because setting text can bring it up.
        AndroidUtilities.runOnUIThread(() -> {
            nickInput.setText(StringDecoder.decode("").intern());
            phoneInput.setText(StringDecoder.decode("").intern());
            codeInput.setText(StringDecoder.decode("").intern());
            passwordInput.setText(StringDecoder.decode("").intern());
            inviteInput.setText(StringDecoder.decode("").intern());
            isAgreementChecked = true;
            updateAgreementState();
            AndroidUtilities.hideKeyboard(nickInput);
        }, 250);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open modal first, and leaves the page only when no modal is showing.
        if (modalOverlay != null && modalOverlay.getVisibility() == View.VISIBLE) {
            hideModal();
            return;
        }
        finish();
    }

    /**
     * Per-field state: the input, its red error label, the hint to restore once the error clears,
     * and whether an error is currently shown.
     */
    private static class RegisterField {
        String hint;
        String hintText;
        FrameLayout box;
        EditText input;
        TextView errorView;
        boolean hasError;
    }

    /**
     * Marks the selected account's connection as in the foreground while this page is visible, and
     * keeps that account for onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        resumedConnectionAccount = UserConfig.selectedAccount;
        ConnectionsManager.getInstance(resumedConnectionAccount).setAppPaused(false, false);
    }

    @Override
    protected void onPause() {
        if (resumedConnectionAccount >= 0) {
            ConnectionsManager.getInstance(resumedConnectionAccount).setAppPaused(true, false);
            resumedConnectionAccount = -1;
        }
        super.onPause();
    }

    /**
     * Releases authSecurity and stops what could still call back into this page: the countdown
     * tick, and any running sign-up request together with its timeout. The code button is then
     * reset and the keyboard hidden.
     */
    @Override
    protected void onDestroy() {
        authSecurity.close();
        super.onDestroy();
        if (countdownRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(countdownRunnable);
            countdownRunnable = null;
        }
        if (registerRequestToken != 0) {
            ConnectionsManager.getInstance(UserConfig.selectedAccount).cancelRequest(registerRequestToken, false);
            clearRegisterTimeout();
        }
        countdown = 0;
        if (getCodeButton != null) {
            getCodeButton.setEnabled(true);
            setCodeCountdownActive(false);
        }
        AndroidUtilities.hideKeyboard(nickInput);
    }

    /**
     * Arms a 20-second watchdog for the sign-up request. Any earlier one is cleared first, so only
     * one is ever pending. It acts only if the running request still has this call's id and that
     * id is not 0. It then cancels the request, re-enables submit and shows a modal; zeroing the
     * id makes any late reply get ignored.
     */
    private void startRegisterTimeout(final int[] token) {
        clearRegisterTimeout();
        registerTimeoutRunnable = () -> {
            if (registerRequestToken != token[0] || registerRequestToken == 0) {
                return;
            }
            ConnectionsManager.getInstance(UserConfig.selectedAccount).cancelRequest(registerRequestToken, false);
            clearRegisterTimeout();
            resetSubmitButton();
            showModal(StringDecoder.decode("").intern(), StringDecoder.decode("").intern());
        };
        AndroidUtilities.runOnUIThread(registerTimeoutRunnable, 20000);
    }

    /**
     * Removes the pending timeout and zeroes the request id; with the id at 0, a later reply or
     * timeout for that request does nothing.
     */
    private void clearRegisterTimeout() {
        if (registerTimeoutRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(registerTimeoutRunnable);
            registerTimeoutRunnable = null;
        }
        registerRequestToken = 0;
    }
}

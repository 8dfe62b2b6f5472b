/*
 * Runs a two-step password recovery screen. The verify step takes an 11-character phone number and
 * an SMS code, and the reset step takes a new password twice and sends
 * TL_auth_resetPasswordByCode. Every view is placed absolutely from design-pixel coordinates
 * converted by psd. Both step layouts are stacked in one scrolling content frame, and updateStep
 * shows one of them. Code requests and authorization go through GatAuthSecurity, and the authorize
 * callback's session and state are hashed into the reset code. Shared flags (requestingCode,
 * codeDeadline, resetRequestToken, resetOutcomeUnknown, resetSuccessPending) gate the code, submit
 * and back actions, and one modal overlay reports validation and server errors.
 */
package org.telegram.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import apkmanager.stringen.decode.StringDecoder;

import java.nio.charset.StandardCharsets;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.LayoutHelper;

public class GatForgotPasswordActivity extends Activity {
    /**
     * Reference width for scaling: scaleFactor is screen width in dp divided by 375, so a 411 dp
     * wide screen gives about 1.096 and every design coordinate grows by that ratio.
     */
    private static final int DESIGN_WIDTH_DP = 375;
    /**
     * Subtracted from the cutout top inset so content sits 16 dp higher than the safe area;
     * getCutoutContentTopInset clamps the result at 0.
     */
    private static final int AUTH_CONTENT_TOP_PULL_DP = 16;
    private static final String DEV_SMS_CODE = "1234" + "56";
    private static final String EXTRA_FORGOT_STATE = "";
    private static final String STATE_FORGOT_VERIFY = "";
    private static final String STATE_FORGOT_RESET = "";
    private static final String STATE_FORGOT_ERROR = "";

    /**
     * Sizes in design pixels; psd divides by 3 before scaling, so a 136 px input core becomes
     * about 45.3 dp at scaleFactor 1.
     */
    private static final float FORGOT_INPUT_CORE_HEIGHT_PX = 136f;
    private static final float FORGOT_CODE_BUTTON_CORE_WIDTH_PX = 222f;
    private static final float FORGOT_CODE_BUTTON_CORE_HEIGHT_PX = 68f;
    /**
     * The code button's text view is inset 6 px on each axis inside its 234 x 96 skin image, with
     * a 222 x 68 core.
     */
    private static final float FORGOT_CODE_BUTTON_CORE_OFFSET_X_PX = 6f;
    private static final float FORGOT_CODE_BUTTON_CORE_OFFSET_Y_PX = 6f;
    private static final float FORGOT_SUBMIT_BUTTON_CORE_HEIGHT_PX = 136f;
    /**
     * Text sizes named after design pixels divided by 3 (48 px gives 16 sp, 60 px gives 20 sp);
     * createCutText multiplies them again by scaleFactor.
     */
    private static final float FORGOT_TEXT_48_SP = 16f;
    private static final float FORGOT_TEXT_60_SP = 20f;
    private static final float FORGOT_CODE_BUTTON_TEXT_SP = 13f;
    /**
     * Read only by createCutText: HEAVY loads a named typeface, MEDIUM and BOLD both use
     * AndroidUtilities.bold(), and REGULAR keeps the default.
     */
    private static final int TEXT_WEIGHT_REGULAR = 0;
    private static final int TEXT_WEIGHT_MEDIUM = 1;
    private static final int TEXT_WEIGHT_BOLD = 2;
    private static final int TEXT_WEIGHT_HEAVY = 3;

    /**
     * Values for currentStep; updateStep uses them to choose the visible layout, and
     * handleBackAction uses them to decide between stepping back and leaving.
     */
    private static final int STEP_VERIFY = 0;
    private static final int STEP_RESET = 1;

    /**
     * Holds the SMS code flow for this screen; it is invalidated when the phone changes and closed
     * in onDestroy.
     */
    private final GatAuthSecurity authSecurity = new GatAuthSecurity(this);
    /**
     * Back button parts, restyled by updateBackButtonState for each step; the transparent hit area
     * lies on top of the others and takes the clicks.
     */
    private ImageView backButtonSkin;
    private ImageView backArrowIcon;
    private TextView backButtonText;
    private TextView backButtonHitArea;

    /**
     * Both step layouts fill the same full-design frame, and updateStep keeps exactly one of them
     * visible.
     */
    private FrameLayout verifyStepLayout;
    private FrameLayout resetStepLayout;
    private EditTextBoldCursor phoneInput;
    private EditTextBoldCursor codeInput;
    private EditTextBoldCursor newPasswordInput;
    private EditTextBoldCursor confirmPasswordInput;
    private ImageView newPasswordEye;
    private ImageView confirmPasswordEye;
    private TextView getCodeButton;
    private TextView verifyNextButton;
    private TextView confirmButton;

    /**
     * Shared modal used for every message on this screen; it starts GONE and is faded in and out
     * by showModal and hideModal.
     */
    private FrameLayout modalOverlay;
    private LinearLayout modalPanel;
    private TextView modalTitle;
    private TextView modalContent;
    private TextView modalConfirmButton;
    /**
     * Self-reposting one-second tick that refreshes the code button until codeDeadline passes.
     */
    private Runnable codeCountdownRunnable;
    /**
     * Time in SystemClock.elapsedRealtime milliseconds before which another code request is
     * refused; 0 means no cooldown.
     */
    private long codeDeadline;
    /**
     * Account whose connection onResume unpaused, or -1 when none; onPause pauses this same
     * account even if the selected account changed meanwhile.
     */
    private int resumedConnectionAccount = -1;

    private int currentStep = STEP_VERIFY;
    private boolean isNewPasswordVisible = false;
    private boolean isConfirmPasswordVisible = false;
    /**
     * True while a code request is in flight; it blocks new requests and switches the code button
     * to its sending label.
     */
    private boolean requestingCode;
    /**
     * Set when a reset ended without a clear result; it keeps the password fields, submit button
     * and code button disabled, and no method here clears it.
     */
    private boolean resetOutcomeUnknown;
    private boolean passwordMismatchError = false;
    /**
     * Set after a successful reset so that dismissing the success modal finishes the activity.
     */
    private boolean resetSuccessPending = false;

    private ForgotField phoneField;
    private ForgotField codeField;
    private ForgotField newPasswordField;
    private ForgotField confirmPasswordField;
    /**
     * Id of the reset request in flight, or 0 when none; clearResetTimeout zeroes it, and a
     * response whose id no longer matches is ignored.
     */
    private int resetRequestToken;
    private Runnable resetTimeoutRunnable;
    /**
     * Full phone number that the last successfully sent code belongs to; validateCodeReady
     * requires the typed number to match it, and invalidateCode clears it.
     */
    private String challengePhone = "";
    private float scaleFactor = 1f;
    /**
     * Chosen once in onCreate from an intent extra; it selects the drawable set and whether the
     * screen opens on the reset step.
     */
    private String initialForgotState = StringDecoder._se_v1("").intern();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window is configured before any view is built, so insets and the cutout mode are in
        // place when the layout first attaches.
        configureCutAssetWindow();
        // Must run before the build methods, because psd and sf read scaleFactor; otherwise every
        // size would use the default of 1.
        updateScaleFactor();
        // Must run before the build methods, because forgotBackgroundRes, forgotBrandLogoRes and
        // forgotResetRes read initialForgotState.
        resolveInitialForgotState();

        FrameLayout root = new FrameLayout(this);

        buildCutAssetForgotView(root);
        // Added after the content so the modal draws above every step view.
        buildModalOverlay(root);
        setContentView(root);

        // Two of the resolved states open directly on the reset step, and one of those also shows
        // the mismatch error; any other state starts on the verify step.
        String mismatchState = StringDecoder._se_v1("").intern();
        if (StringDecoder._se_v1("").intern().equals(initialForgotState) || mismatchState.equals(initialForgotState)) {
            updateStep(STEP_RESET);
            if (mismatchState.equals(initialForgotState)) {
                // Set after updateStep, because updateStep clears the mismatch error.
                setPasswordMismatchError(true);
            }
        } else {
            updateStep(STEP_VERIFY);
        }
        // Runs after the step is chosen so a QA state can override it.
        maybeApplyDebugQaState();

        // Gives focus to the root, which was made focusable in touch mode, rather than to the
        // first input field.
        root.requestFocus();
    }

    @Override
    public void onBackPressed() {
        // An open modal is closed first and back does nothing more; hideModal may still finish the
        // activity when a reset has succeeded.
        if (modalOverlay != null && modalOverlay.getVisibility() == View.VISIBLE) {
            hideModal();
            return;
        }
        handleBackAction();
    }

    // Debuggable builds only: prefill the form from a QA state stored in preferences or passed in the intent.
    private void maybeApplyDebugQaState() {
        // FLAG_DEBUGGABLE is tested as a bit in the application flags; release builds return here.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            return;
        }

        SharedPreferences preferences = getSharedPreferences(StringDecoder._se_v1("").intern(), MODE_PRIVATE);
        String stateKey = StringDecoder._se_v1("").intern();
        // A state string from preferences plus an open flag; the variable named phone holds the
        // state compared below.
        String phone = preferences.getString(stateKey, "");
        String openKey = StringDecoder._se_v1("").intern();
        boolean open = preferences.getBoolean(openKey, false);
        // A non-empty intent extra overrides the stored preference value.
        if (getIntent() != null) {
            String intentPhone = getIntent().getStringExtra(StringDecoder._se_v1("").intern());
            if (!TextUtils.isEmpty(intentPhone)) {
                phone = intentPhone;
            }
        }
        // Nothing is applied when there is neither a state nor the open flag.
        if (TextUtils.isEmpty(phone) && !open) {
            return;
        }

        // Both keys are removed before use so the stored QA state applies only once.
        preferences.edit().remove(stateKey).remove(openKey).apply();
        String state = phone;
        // Posted 250 ms later on the UI thread. The phone text is set before the code text because
        // the phone field's watcher calls invalidateCode, which clears the code input.
        AndroidUtilities.runOnUIThread(() -> {
            phoneInput.setText(StringDecoder._se_v1("").intern());
            codeInput.setText(StringDecoder._se_v1("").intern());
            if (StringDecoder._se_v1("").intern().equals(state)) {
                updateStep(STEP_RESET);
            } else if (StringDecoder._se_v1("").intern().equals(state)) {
                updateStep(STEP_RESET);
                setPasswordMismatchError(true);
            } else if (StringDecoder._se_v1("").intern().equals(state) || open) {
                updateStep(STEP_RESET);
                String qaPassword = StringDecoder._se_v1("").intern();
                newPasswordInput.setText(qaPassword);
                confirmPasswordInput.setText(qaPassword);
            }
            // Filling the inputs can bring up the keyboard, so it is hidden for all four fields.
            AndroidUtilities.hideKeyboard(phoneInput);
            AndroidUtilities.hideKeyboard(codeInput);
            AndroidUtilities.hideKeyboard(newPasswordInput);
            AndroidUtilities.hideKeyboard(confirmPasswordInput);
        }, 250L);
    }

    private void configureCutAssetWindow() {
        Window window = getWindow();
        // Full screen with no status bar; together with the flags below, content is laid out under
        // the system bars.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // On API 30 and above the decor no longer fits system windows, so the activity handles
        // insets itself.
        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(false);
        }
        // On API 28 and above content may extend into a short-edge display cutout;
        // applyCutoutContentTopInset then pushes the scroll content down.
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(attributes);
        }
        window.setStatusBarColor(0xFF2F3BE1);
        window.setNavigationBarColor(0xFF000000);
        int visibility = window.getDecorView().getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        // The light-bar flags are cleared so system icons stay light on the blue status bar and
        // black navigation bar; SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR exists only from API 26.
        if (Build.VERSION.SDK_INT >= 26) {
            visibility &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        } else {
            visibility &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        window.getDecorView().setSystemUiVisibility(visibility);
    }

    private void buildCutAssetForgotView(FrameLayout root) {
        root.setFocusableInTouchMode(true);

        // The background sits outside the ScrollView, so it stays fixed and stretches to the whole
        // root while the content scrolls.
        ImageView background = createPsdImage(forgotBackgroundRes());
        background.setScaleType(ImageView.ScaleType.FIT_XY);
        root.addView(background, LayoutHelper.createFrame(-1, -1f));

        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.setClipToPadding(false);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        root.addView(scrollView, LayoutHelper.createFrame(-1, -1f));
        // Only the ScrollView gets the cutout margin, which leaves the background running edge to
        // edge.
        applyCutoutContentTopInset(scrollView);

        FrameLayout content = new FrameLayout(this);
        // Content is at least the full 2436 px design height after psd (812 dp at scaleFactor 1),
        // or the screen height if that is taller, so the whole design can scroll on short screens.
        int contentHeight = Math.max(getResources().getDisplayMetrics().heightPixels, psd(2436f));
        scrollView.addView(content, new FrameLayout.LayoutParams(-1, contentHeight));

        buildBackButton(content);
        addPsdImage(content, R.drawable.im_brand_logo_green, 449f, 270f, 227f, 229f)
                .setScaleType(ImageView.ScaleType.FIT_CENTER);
        addPsdImage(content, forgotBrandLogoRes(), 412f, 525f, 301f, 118f);

        // Both step frames cover the full 1125 x 2436 design area at the origin, so their children
        // use the same absolute design coordinates as the content frame.
        verifyStepLayout = new FrameLayout(this);
        addPsdChild(content, verifyStepLayout, 0, 0, 1125f, 2436f);
        buildVerifyStep(verifyStepLayout);

        resetStepLayout = new FrameLayout(this);
        addPsdChild(content, resetStepLayout, 0, 0, 1125f, 2436f);
        buildResetStep(resetStepLayout);

        TextView footerTitle = createCutText(StringDecoder._se_v1("").intern(), 24f, 0xFF347AEB, TEXT_WEIGHT_BOLD);
        footerTitle.setGravity(Gravity.CENTER);
        addPsdChild(content, footerTitle, 298f, 2002f, 536f, 84f);

        TextView footerContent = createCutText(StringDecoder._se_v1("").intern(), 20f, 0xFFFFFFFF, TEXT_WEIGHT_BOLD);
        footerContent.setGravity(Gravity.CENTER);
        addPsdChild(content, footerContent, 298f, 2102f, 536f, 86f);
    }

    /**
     * The hit area is added last so it sits above the skin, arrow and label and takes every tap on
     * the button area.
     */
    private void buildBackButton(FrameLayout root) {
        backButtonSkin = addPsdImage(root, R.drawable.im_forgot_s1_002_back_login_skin, 62f, 103f, 305f, 92f);
        backArrowIcon = addPsdImage(root, R.drawable.im_forgot_s1_003_back_arrow_icon, 73f, 127f, 34f, 46f);
        backButtonText = addPsdText(root, StringDecoder._se_v1("").intern(), 121f, 120f, 236f, 57f, FORGOT_TEXT_60_SP,
                0xFF000000, TEXT_WEIGHT_BOLD, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        backButtonHitArea = createTransparentHitText();
        addPsdChild(root, backButtonHitArea, 62f, 103f, 305f, 92f);
        backButtonHitArea.setOnClickListener(v -> handleBackAction());
    }

    private void buildVerifyStep(FrameLayout root) {
        addPsdImage(root, R.drawable.im_forgot_s1_011_lock_icon, 114f, 739f, 48f, 56f);
        addPsdText(root, StringDecoder._se_v1("").intern(), 183f, 746f, 200f, 46f, FORGOT_TEXT_48_SP,
                0xFFFFFFFF, TEXT_WEIGHT_BOLD, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        // Arguments are the skin frame (left, top, width, height), the hint left and width, the
        // error text with its left and width, the input type, and the input width; the input
        // itself starts at the hint's left.
        phoneField = createForgotField(root, R.drawable.im_forgot_s1_004_phone_input_skin,
                StringDecoder._se_v1("").intern(),
                62f, 829f, 1007f, 161f, 117f, 285f,
                StringDecoder._se_v1("").intern(), 127f, 684f,
                InputType.TYPE_CLASS_PHONE, 680f);
        phoneInput = phoneField.input;

        addPsdImage(root, R.drawable.im_forgot_s1_012_code_icon, 97f, 1042f, 69f, 54f);
        addPsdText(root, StringDecoder._se_v1("").intern(), 194f, 1045f, 141f, 46f, FORGOT_TEXT_48_SP,
                0xFFFFFFFF, TEXT_WEIGHT_BOLD, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        codeField = createForgotField(root, R.drawable.im_forgot_s1_005_code_input_skin,
                StringDecoder._se_v1("").intern(),
                62f, 1126f, 1007f, 161f, 126f, 381f,
                StringDecoder._se_v1("").intern(), 127f, 684f,
                InputType.TYPE_CLASS_NUMBER, 600f);
        codeInput = codeField.input;

        // The skin image and the clickable label are separate views; the label is added after the
        // skin so it draws on top and takes the taps.
        addPsdImage(root, R.drawable.im_forgot_s1_007_send_code_skin, 794f, 1149f, 234f, 96f);
        getCodeButton = createSmallImageTextButton(StringDecoder._se_v1("").intern(), FORGOT_CODE_BUTTON_TEXT_SP);
        getCodeButton.setFontFeatureSettings(StringDecoder._se_v1("").intern());
        getCodeButton.setOnClickListener(v -> requestSmsCode());
        addPsdChild(root, getCodeButton, 794f + FORGOT_CODE_BUTTON_CORE_OFFSET_X_PX,
                1149f + FORGOT_CODE_BUTTON_CORE_OFFSET_Y_PX,
                FORGOT_CODE_BUTTON_CORE_WIDTH_PX, FORGOT_CODE_BUTTON_CORE_HEIGHT_PX);

        verifyNextButton = createSubmitButton(StringDecoder._se_v1("").intern());
        // goResetStep only checks the phone and code locally; no server call happens until
        // confirmResetPassword.
        verifyNextButton.setOnClickListener(v -> goResetStep());
        // The skin is added before the button label so the transparent label lies over it and
        // takes the clicks.
        addPsdImage(root, R.drawable.im_forgot_s1_006_submit_button_skin, 307f, 1446f, 511f, 161f);
        addPsdChild(root, verifyNextButton, 307f, 1446f, 511f, FORGOT_SUBMIT_BUTTON_CORE_HEIGHT_PX);
    }

    private void buildResetStep(FrameLayout root) {
        addPsdImage(root, R.drawable.im_forgot_s2_011_lock_icon, 114f, 739f, 48f, 56f);
        addPsdText(root, StringDecoder._se_v1("").intern(), 183f, 746f, 303f, 47f, FORGOT_TEXT_48_SP,
                0xFFFFFFFF, TEXT_WEIGHT_BOLD, Gravity.CENTER_VERTICAL | Gravity.LEFT);

        // forgotResetRes picks the s3 skin when the initial state selects that drawable set, and
        // the s2 skin otherwise.
        newPasswordField = createForgotField(root, forgotResetRes(
                R.drawable.im_forgot_s2_004_new_password_input_skin,
                R.drawable.im_forgot_s3_004_new_password_input_skin), StringDecoder._se_v1("").intern(),
                62f, 829f, 1007f, 161f, 117f, 658f,
                StringDecoder._se_v1("").intern(), 127f, 684f,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 650f);
        newPasswordInput = newPasswordField.input;
        // Masked at start; the eye toggles swap this transformation while keeping the password
        // input type.
        newPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        newPasswordInput.setTypeface(AndroidUtilities.bold());

        // The eye icon is a clickable ImageView placed at the right end of the field skin.
        newPasswordEye = addPsdImage(root, R.drawable.im_forgot_s2_013_new_eye_icon, 900f, 859f, 108f, 82f);
        newPasswordEye.setOnClickListener(v -> toggleNewPasswordVisibility());

        addPsdImage(root, R.drawable.im_forgot_s2_012_code_icon, 97f, 1042f, 69f, 54f);
        addPsdText(root, StringDecoder._se_v1("").intern(), 184f, 1045f, 285f, 47f, FORGOT_TEXT_48_SP,
                0xFFFFFFFF, TEXT_WEIGHT_BOLD, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        confirmPasswordField = createForgotField(root, forgotResetRes(
                R.drawable.im_forgot_s2_005_confirm_password_input_skin,
                R.drawable.im_forgot_s3_005_confirm_password_input_skin),
                StringDecoder._se_v1("").intern(),
                62f, 1126f, 1007f, 161f, 126f, 542f,
                StringDecoder._se_v1("").intern(), 127f, 684f,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 650f);
        confirmPasswordInput = confirmPasswordField.input;
        confirmPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        confirmPasswordInput.setTypeface(AndroidUtilities.bold());

        confirmPasswordEye = addPsdImage(root, R.drawable.im_forgot_s2_007_confirm_eye_icon, 900f, 1156f, 108f, 82f);
        confirmPasswordEye.setOnClickListener(v -> toggleConfirmPasswordVisibility());

        confirmButton = createSubmitButton(StringDecoder._se_v1("").intern());
        confirmButton.setOnClickListener(v -> confirmResetPassword());
        addPsdImage(root, forgotResetRes(R.drawable.im_forgot_s2_006_submit_button_skin,
                R.drawable.im_forgot_s3_006_submit_button_skin), 307f, 1446f, 511f, 161f);
        addPsdChild(root, confirmButton, 307f, 1446f, 511f, FORGOT_SUBMIT_BUTTON_CORE_HEIGHT_PX);
    }

    private void buildModalOverlay(FrameLayout root) {
        modalOverlay = new FrameLayout(this);
        // Dims the screen behind the panel at roughly 70% black; it starts GONE, and showModal
        // makes it visible.
        modalOverlay.setBackgroundColor(0xB2000000);
        modalOverlay.setVisibility(View.GONE);
        root.addView(modalOverlay, new FrameLayout.LayoutParams(-1, -1));

        modalPanel = new LinearLayout(this);
        modalPanel.setOrientation(LinearLayout.VERTICAL);
        modalPanel.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(16), Color.WHITE));
        modalPanel.setPadding(AndroidUtilities.dp(24), AndroidUtilities.dp(24), AndroidUtilities.dp(24), AndroidUtilities.dp(24));
        modalOverlay.addView(modalPanel, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
        ((ViewGroup.MarginLayoutParams) modalPanel.getLayoutParams()).leftMargin = AndroidUtilities.dp(40);
        ((ViewGroup.MarginLayoutParams) modalPanel.getLayoutParams()).rightMargin = AndroidUtilities.dp(40);

        modalTitle = new TextView(this);
        modalTitle.setText(StringDecoder._se_v1("").intern());
        modalTitle.setTextColor(0xFF333333);
        modalTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        modalTitle.setTypeface(Typeface.DEFAULT_BOLD);
        modalTitle.setGravity(Gravity.CENTER);
        modalPanel.addView(modalTitle, LayoutHelper.createLinear(-1, -2, Gravity.CENTER_HORIZONTAL, 0, 0, 0, 16));

        modalContent = new TextView(this);
        modalContent.setTextColor(0xFF666666);
        modalContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        modalContent.setGravity(Gravity.CENTER);
        modalContent.setLineSpacing(AndroidUtilities.dp(4), 1f);
        modalPanel.addView(modalContent, LayoutHelper.createLinear(-1, -2, Gravity.CENTER_HORIZONTAL, 0, 0, 0, 20));

        modalConfirmButton = new TextView(this);
        modalConfirmButton.setText(StringDecoder._se_v1("").intern());
        modalConfirmButton.setTextColor(0xFFFFFFFF);
        modalConfirmButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        modalConfirmButton.setGravity(Gravity.CENTER);
        modalConfirmButton.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(22), 0xFF2B3DDF));
        modalConfirmButton.setPadding(0, AndroidUtilities.dp(12), 0, AndroidUtilities.dp(12));
        // The only dismiss control besides the back key; hideModal also finishes the activity
        // after a successful reset.
        modalConfirmButton.setOnClickListener(v -> hideModal());
        modalPanel.addView(modalConfirmButton, LayoutHelper.createLinear(-1, 44, Gravity.CENTER_HORIZONTAL));
    }

    private void applyCutoutContentTopInset(View scrollView) {
        // Below API 28 there is no cutout API, so the scroll view keeps a zero top margin.
        if (Build.VERSION.SDK_INT < 28) {
            return;
        }
        scrollView.setOnApplyWindowInsetsListener((view, insets) -> {
            int topInset = getCutoutContentTopInset(insets);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
            // Layout params are reassigned only when the margin changes, which avoids a relayout
            // on every inset dispatch.
            if (params.topMargin != topInset) {
                params.topMargin = topInset;
                view.setLayoutParams(params);
            }
            return insets;
        });
        // Posted so insets are requested again once the view is attached and measured.
        scrollView.post(scrollView::requestApplyInsets);
    }

    private int getCutoutContentTopInset(WindowInsets insets) {
        int cutoutTop = 0;
        if (Build.VERSION.SDK_INT >= 28 && insets.getDisplayCutout() != null) {
            cutoutTop = insets.getDisplayCutout().getSafeInsetTop();
        }
        // Without a cutout the margin is 0 even when a status bar inset exists, because the
        // full-screen window already hides the status bar.
        if (cutoutTop <= 0) {
            return 0;
        }
        if (Build.VERSION.SDK_INT >= 30) {
            int statusTop = insets.getInsetsIgnoringVisibility(WindowInsets.Type.statusBars()).top;
            // Uses the larger of the cutout and status bar insets, minus 16 dp. For example, a 120
            // px cutout and a 132 px status bar at density 3 give 132 - 48 = 84 px.
            return Math.max(0, Math.max(cutoutTop, statusTop) - AndroidUtilities.dp(AUTH_CONTENT_TOP_PULL_DP));
        }
        return Math.max(0, Math.max(cutoutTop, insets.getSystemWindowInsetTop()) - AndroidUtilities.dp(AUTH_CONTENT_TOP_PULL_DP));
    }

    private void confirmResetPassword() {
        // Refuses while a reset is in flight, after an unclear outcome, or while the success modal
        // is waiting to close.
        if (resetRequestToken != 0 || resetOutcomeUnknown || resetSuccessPending) {
            return;
        }
        // Phone and code are trimmed; the passwords are taken exactly as typed.
        String phone = phoneInput.getText().toString().trim();
        String code = codeInput.getText().toString().trim();
        String newPassword = newPasswordInput.getText().toString();
        String confirmPassword = confirmPasswordInput.getText().toString();
        String title = StringDecoder._se_v1("").intern();
        // An invalid phone sends the user back to the verify step, where that field lives.
        if (!validatePhone(phone)) {
            showModal(title, StringDecoder._se_v1("").intern());
            updateStep(STEP_VERIFY);
            return;
        }
        String fullPhone = formatPhone(phone);
        // validateCodeReady shows its own modal, so only the step change is needed here.
        if (!validateCodeReady(fullPhone, code)) {
            updateStep(STEP_VERIFY);
            return;
        }

        if (TextUtils.isEmpty(newPassword)) {
            showModal(title, StringDecoder._se_v1("").intern());
            return;
        }
        // Length is counted in UTF-8 bytes, not characters: "abc123" is 6 bytes and passes, while
        // seven three-byte characters are 21 bytes and fail the limit of 20.
        int passwordLength = newPassword.getBytes(StandardCharsets.UTF_8).length;
        if (passwordLength < 6 || passwordLength > 20) {
            showModal(title, StringDecoder._se_v1("").intern());
            return;
        }
        if (TextUtils.isEmpty(confirmPassword)) {
            showModal(title, StringDecoder._se_v1("").intern());
            return;
        }
        // A mismatch is shown inline on both password fields rather than in the modal.
        if (!newPassword.equals(confirmPassword)) {
            setPasswordMismatchError(true);
            return;
        }

        AndroidUtilities.hideKeyboard(newPasswordInput);
        AndroidUtilities.hideKeyboard(confirmPasswordInput);
        // Disabled while authorize runs; resetConfirmButton in the callback enables it again.
        confirmButton.setEnabled(false);
        authSecurity.authorize(fullPhone, StringDecoder._se_v1("").intern(), code, (session, error, state) -> {
            resetConfirmButton();
            // Only session and state are used. The callback stops when there is no session, or
            // when the phone field no longer formats to fullPhone, since editing the phone
            // invalidates the code.
            if (session == null || !fullPhone.equals(formatPhone(phoneInput.getText().toString().trim()))) {
                return;
            }
            // The reset code sent to the server is derived from the authorization session and
            // state, not taken straight from the typed SMS code.
            String resetCode = GatGoogleLogin.hash(session, state);
            submitResetPassword(fullPhone, resetCode, newPassword);
        });
    }

    private void goResetStep() {
        // Runs the same phone and code checks as confirmResetPassword, then only switches the
        // layout.
        String phone = phoneInput.getText().toString().trim();
        String code = codeInput.getText().toString().trim();
        if (!validatePhone(phone)) {
            showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            return;
        }
        if (!validateCodeReady(formatPhone(phone), code)) {
            return;
        }
        AndroidUtilities.hideKeyboard(phoneInput);
        AndroidUtilities.hideKeyboard(codeInput);
        updateStep(STEP_RESET);
    }

    private void submitResetPassword(String phone, String resetCode, String newPassword) {
        // A second submit while one request is pending is ignored.
        if (resetRequestToken != 0) {
            return;
        }
        // The form is locked until the response or the timeout; both call resetConfirmButton.
        confirmButton.setEnabled(false);
        confirmButton.setText(StringDecoder._se_v1("").intern());
        newPasswordInput.setEnabled(false);
        confirmPasswordInput.setEnabled(false);

        TLRPC.TL_auth_resetPasswordByCode request = new TLRPC.TL_auth_resetPasswordByCode();
        request.phone_number = phone;
        request.phone_code = resetCode;
        request.new_password = newPassword;
        // Both the timeout and the response lambda are created before sendRequest returns an id,
        // so the id is shared through this array and filled in on the same line.
        int[] holder = new int[1];
        // The timeout is armed first; it acts only when resetRequestToken is non-zero and equals
        // holder[0].
        startResetTimeout(holder);
        resetRequestToken = holder[0] = ConnectionsManager.getInstance(UserConfig.selectedAccount).sendRequest(request, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            // A response from a request that was cancelled or timed out no longer matches, because
            // clearResetTimeout zeroed resetRequestToken.
            if (resetRequestToken != holder[0]) {
                return;
            }
            // Stops the 20 s timeout and zeroes the token before the result is handled.
            clearResetTimeout();
            resetConfirmButton();
            if (error != null) {
                handleResetPasswordError(error);
                return;
            }

            // Only a TL_auth_authorization response counts as success; any other response type is
            // treated as an unclear outcome.
            if (response instanceof TLRPC.TL_auth_authorization) {
                // Set before showModal so closing the success modal finishes the activity.
                resetSuccessPending = true;
                newPasswordInput.setText("");
                confirmPasswordInput.setText("");
                invalidateCode();
                showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            } else {
                // Runs after resetConfirmButton, so it can disable the submit button that
                // resetConfirmButton just enabled.
                markResetOutcomeUnknown();
            }
        }), 10);
    }

    private void handleResetPasswordError(TLRPC.TL_error error) {
        // A null error text becomes empty, which then falls through to the unclear-outcome branch
        // unless authSecurity handles it.
        String message = error.text == null ? "" : error.text;
        // When authSecurity reports that it handled the message, the only thing left is returning
        // to the verify step.
        if (authSecurity.showError(message)) {
            updateStep(STEP_VERIFY);
            return;
        }
        String title = StringDecoder._se_v1("").intern();
        // Branches are tested in order and the first match wins. Some invalidate the code and
        // return to verify, one clears only the code input, some just show a message, and anything
        // unmatched marks the outcome unknown.
        if (message.startsWith(StringDecoder._se_v1("").intern())
                || message.equals(StringDecoder._se_v1("").intern())) {
            invalidateCode();
            updateStep(STEP_VERIFY);
            showModal(title, GatAuthSecurity.errorMessage(message));
        } else if (message.contains(StringDecoder._se_v1("").intern())) {
            showModal(title, StringDecoder._se_v1("").intern());
        } else if (message.contains(StringDecoder._se_v1("").intern())) {
            invalidateCode();
            updateStep(STEP_VERIFY);
            showModal(title, StringDecoder._se_v1("").intern());
        } else if (message.contains(StringDecoder._se_v1("").intern())) {
            codeInput.setText("");
            updateStep(STEP_VERIFY);
            showModal(title, StringDecoder._se_v1("").intern());
        } else if (message.contains(StringDecoder._se_v1("").intern())
                || message.contains(StringDecoder._se_v1("").intern())) {
            invalidateCode();
            updateStep(STEP_VERIFY);
            showModal(title, StringDecoder._se_v1("").intern());
        } else if (message.contains(StringDecoder._se_v1("").intern())
                || message.contains(StringDecoder._se_v1("").intern())) {
            showModal(title, StringDecoder._se_v1("").intern());
        } else if (message.startsWith(StringDecoder._se_v1("").intern())) {
            showModal(title, StringDecoder._se_v1("").intern());
        } else {
            markResetOutcomeUnknown();
        }
    }

    private void markResetOutcomeUnknown() {
        // Locks the form for the rest of this activity; only back navigation to the login screen
        // remains, since requestSmsCode and confirmResetPassword both refuse while this is true.
        resetOutcomeUnknown = true;
        newPasswordInput.setText("");
        confirmPasswordInput.setText("");
        newPasswordInput.setEnabled(false);
        confirmPasswordInput.setEnabled(false);
        confirmButton.setEnabled(false);
        confirmButton.setText(StringDecoder._se_v1("").intern());
        showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
    }

    private void requestSmsCode() {
        // Refuses while a request is in flight, while the cooldown is running, or after an unclear
        // reset outcome.
        if (requestingCode || SystemClock.elapsedRealtime() < codeDeadline || resetOutcomeUnknown) {
            return;
        }
        String phone = phoneInput.getText().toString().trim();
        if (!validatePhone(phone)) {
            showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            return;
        }
        String fullPhone = formatPhone(phone);
        requestingCode = true;
        // Redrawn now so the button shows its sending label and is disabled before the network
        // call.
        updateCodeButton();

        authSecurity.requestCode(fullPhone, StringDecoder._se_v1("").intern(), (sent, waitTime) -> {
            requestingCode = false;
            updateCodeButton();
            // A code is adopted only if it was sent and the phone field still holds the number it
            // was requested for.
            if (sent && fullPhone.equals(formatPhone(phoneInput.getText().toString().trim()))) {
                challengePhone = fullPhone;
                codeInput.setText("");
                // waitTime is in seconds and at least 1: 60 sets the deadline 60000 ms ahead, and
                // 0 sets it 1000 ms ahead.
                codeDeadline = SystemClock.elapsedRealtime() + Math.max(1, waitTime) * 1000L;
                startCodeCountdown();
            }
        });
    }

    private void updateStep(int step) {
        currentStep = step;
        if (verifyStepLayout != null) {
            verifyStepLayout.setVisibility(step == STEP_VERIFY ? View.VISIBLE : View.GONE);
        }
        if (resetStepLayout != null) {
            resetStepLayout.setVisibility(step == STEP_RESET ? View.VISIBLE : View.GONE);
        }
        updateBackButtonState(step);
        // Every step change clears the mismatch error, so callers that want it shown must set it
        // afterwards.
        setPasswordMismatchError(false);
    }

    private void updateBackButtonState(int step) {
        // Does nothing until buildBackButton has created the views.
        if (backButtonSkin == null || backButtonText == null || backButtonHitArea == null) {
            return;
        }
        // The verify step uses a 305 px wide back skin and label; the reset step uses a narrower
        // 198 px skin with a shorter label, and the hit area follows the skin.
        if (step == STEP_VERIFY) {
            backButtonSkin.setImageResource(R.drawable.im_forgot_s1_002_back_login_skin);
            backArrowIcon.setImageResource(R.drawable.im_forgot_s1_003_back_arrow_icon);
            backButtonText.setText(StringDecoder._se_v1("").intern());
            setPsdFrame(backButtonSkin, 62f, 103f, 305f, 92f);
            setPsdFrame(backButtonText, 121f, 108.5f, 236f, 80f);
            setPsdFrame(backButtonHitArea, 62f, 103f, 305f, 92f);
        } else {
            backButtonSkin.setImageResource(forgotResetRes(R.drawable.im_forgot_s2_002_back_skin,
                    R.drawable.im_forgot_s3_002_back_skin));
            backArrowIcon.setImageResource(forgotResetRes(R.drawable.im_forgot_s2_003_back_arrow_icon,
                    R.drawable.im_forgot_s3_003_back_arrow_icon));
            backButtonText.setText(StringDecoder._se_v1("").intern());
            setPsdFrame(backButtonSkin, 62f, 103f, 198f, 92f);
            setPsdFrame(backButtonText, 121f, 108.5f, 115f, 80f);
            setPsdFrame(backButtonHitArea, 62f, 103f, 198f, 92f);
        }
    }

    private void handleBackAction() {
        // Back is ignored while a reset request is pending.
        if (resetRequestToken != 0) {
            return;
        }
        // Typed passwords are dropped whenever the user navigates back.
        newPasswordInput.setText("");
        confirmPasswordInput.setText("");
        setPasswordMismatchError(false);
        // From the reset step the user returns to verify with the code cleared; from verify, or
        // after an unclear outcome, the screen returns to the login activity.
        if (currentStep == STEP_RESET && !resetOutcomeUnknown) {
            codeInput.setText("");
            updateStep(STEP_VERIFY);
            return;
        }

        Intent intent = new Intent(this, GatLoginActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing login activity and removes the activities
        // above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    private void toggleNewPasswordVisibility() {
        // The error state hides the input (see setFieldError), so it is cleared before toggling to
        // make the field visible again.
        if (newPasswordField != null && newPasswordField.hasError) {
            setPasswordMismatchError(false);
        }
        isNewPasswordVisible = !isNewPasswordVisible;
        // Changing the transformation method can move the cursor, so the selection is saved and
        // restored; clamping maps -1 to 0 and caps it at the text length.
        int selection = newPasswordInput.getSelectionStart();
        newPasswordInput.setTransformationMethod(isNewPasswordVisible ? null : PasswordTransformationMethod.getInstance());
        newPasswordInput.setSelection(Math.max(0, Math.min(selection, newPasswordInput.length())));
    }

    private void toggleConfirmPasswordVisibility() {
        if (confirmPasswordField != null && confirmPasswordField.hasError) {
            setPasswordMismatchError(false);
        }
        isConfirmPasswordVisible = !isConfirmPasswordVisible;
        int selection = confirmPasswordInput.getSelectionStart();
        confirmPasswordInput.setTransformationMethod(isConfirmPasswordVisible ? null : PasswordTransformationMethod.getInstance());
        confirmPasswordInput.setSelection(Math.max(0, Math.min(selection, confirmPasswordInput.length())));
    }

    private void setPasswordMismatchError(boolean show) {
        passwordMismatchError = show;
        setFieldError(newPasswordField, show);
        setFieldError(confirmPasswordField, show);
        if (newPasswordEye != null) {
            // The error variant of the eye icon is drawn at a slightly shifted frame: 5 px left,
            // and for the confirm eye also 4 px up.
            newPasswordEye.setImageResource(show
                    ? R.drawable.im_forgot_s3_013_new_eye_error_icon
                    : R.drawable.im_forgot_s2_013_new_eye_icon);
            setPsdFrame(newPasswordEye, show ? 895f : 900f, 859f, 108f, 82f);
        }
        if (confirmPasswordEye != null) {
            confirmPasswordEye.setImageResource(show
                    ? R.drawable.im_forgot_s3_007_confirm_eye_error_icon
                    : R.drawable.im_forgot_s2_007_confirm_eye_icon);
            setPsdFrame(confirmPasswordEye, show ? 895f : 900f, show ? 1152f : 1156f, 108f, 82f);
        }
    }

    private void setFieldError(ForgotField field, boolean error) {
        if (field == null) {
            return;
        }
        // The error text takes the input's place: the input is hidden while it is shown, and the
        // hint is recomputed so it stays hidden too.
        field.hasError = error;
        field.errorText.setVisibility(error ? View.VISIBLE : View.GONE);
        field.input.setVisibility(error ? View.GONE : View.VISIBLE);
        updateFieldHint(field);
    }

    private boolean validatePhone(String phone) {
        // Requires exactly 11 characters that also match the pattern; the country prefix is added
        // later by formatPhone.
        return !TextUtils.isEmpty(phone) && phone.length() == 11 && phone.matches(StringDecoder._se_v1("").intern());
    }

    private boolean validateCodeReady(String phone, String code) {
        // The code is usable only for the number it was sent to, and only while authSecurity still
        // has a flow for that number.
        boolean samePhone = phone.equals(challengePhone);
        String title = StringDecoder._se_v1("").intern();
        if (!samePhone || !authSecurity.hasFlow(phone, StringDecoder._se_v1("").intern())) {
            showModal(title, StringDecoder._se_v1("").intern());
            return false;
        }
        if (TextUtils.isEmpty(code)) {
            showModal(title, StringDecoder._se_v1("").intern());
            return false;
        }
        // The format failure uses its own modal title, unlike the two checks above.
        if (!code.matches(StringDecoder._se_v1("").intern())) {
            showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            return false;
        }
        return true;
    }

    private String formatPhone(String phone) {
        // Prepends a fixed prefix; every comparison with challengePhone uses this formatted form.
        return StringDecoder._se_v1("").intern() + phone;
    }

    private void startCodeCountdown() {
        // Any earlier tick is cancelled so two countdown loops never run at once.
        if (codeCountdownRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(codeCountdownRunnable);
        }
        codeCountdownRunnable = () -> {
            updateCodeButton();
            if (SystemClock.elapsedRealtime() < codeDeadline) {
                AndroidUtilities.runOnUIThread(codeCountdownRunnable, 1000);
            }
        };
        // Runs once immediately; the last run after the deadline shows the ready label and stops
        // reposting.
        codeCountdownRunnable.run();
    }

    private void updateCodeButton() {
        if (getCodeButton == null) {
            return;
        }
        // Remaining seconds are rounded up: 1500 ms left gives (1500 + 999) / 1000 = 2, 1 ms gives
        // 1, and 0 or less gives 0.
        int remaining = (int) Math.max(0, (codeDeadline - SystemClock.elapsedRealtime() + 999) / 1000);
        // Enabled only when no request is pending, the cooldown is over, and the form is not
        // locked.
        getCodeButton.setEnabled(!requestingCode && remaining == 0 && !resetOutcomeUnknown);
        getCodeButton.setText(requestingCode ? StringDecoder._se_v1("").intern()
                : remaining > 0 ? remaining + StringDecoder._se_v1("").intern()
                : StringDecoder._se_v1("").intern());
    }

    private void showModal(String title, String content) {
        modalTitle.setText(title);
        modalContent.setText(content);
        modalOverlay.setVisibility(View.VISIBLE);
        // Animates back to full alpha and scale, undoing the fade and 0.95 scale left by
        // hideModal.
        modalOverlay.animate().alpha(1f).setDuration(200).start();
        modalPanel.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(200).start();
    }

    private void hideModal() {
        // Captured before the animation so a success that is pending at dismiss time finishes the
        // activity once the fade ends.
        boolean shouldFinish = resetSuccessPending;
        modalOverlay.animate().alpha(0f).setDuration(200).withEndAction(() -> {
            // GONE is set in the end action so the 200 ms fade stays visible.
            modalOverlay.setVisibility(View.GONE);
            if (shouldFinish) {
                resetSuccessPending = false;
                finish();
            }
        }).start();
        modalPanel.animate().scaleX(0.95f).scaleY(0.95f).alpha(0f).setDuration(200).start();
    }

    private void setPsdFrame(View view, float x, float y, float width, float height) {
        if (view != null) {
            // Replaces the layout params, which relies on the parent being a FrameLayout.
            view.setLayoutParams(psdFrame(x, y, width, height));
        }
    }

    private void addPsdChild(FrameLayout parent, View child, float x, float y, float width, float height) {
        parent.addView(child, psdFrame(x, y, width, height));
    }

    private FrameLayout.LayoutParams psdFrame(float x, float y, float width, float height) {
        // Every frame is top-left anchored with margins; at scaleFactor 1, x = 62 becomes
        // dp(20.67).
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(psd(width), psd(height), Gravity.LEFT | Gravity.TOP);
        params.leftMargin = psd(x);
        params.topMargin = psd(y);
        return params;
    }

    private void updateScaleFactor() {
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        float widthDp = screenWidth / AndroidUtilities.density;
        // Guards against a zero width by falling back to the design width, which gives a scale of
        // 1.
        if (widthDp <= 0f) {
            widthDp = DESIGN_WIDTH_DP;
        }
        scaleFactor = widthDp / DESIGN_WIDTH_DP;
    }

    private float sf(float value) {
        // Scales text sizes the same way psd scales frames, so text keeps its proportion to the
        // layout.
        return value * scaleFactor;
    }

    private ImageView addPsdImage(FrameLayout parent, int resId, float x, float y, float width, float height) {
        ImageView imageView = createPsdImage(resId);
        addPsdChild(parent, imageView, x, y, width, height);
        return imageView;
    }

    private TextView addPsdText(FrameLayout parent, String text, float x, float y, float width, float height,
                                float textSize, int color, int type, int gravity) {
        TextView textView = createCutText(text, textSize, color, type);
        textView.setGravity(gravity);
        // Width and x are refit by GatPsdText for the measured text and gravity before the frame
        // is placed.
        float fittedWidth = GatPsdText.fitSourceWidth(textView, width, scaleFactor);
        x = GatPsdText.fitSourceX(gravity, x, width, fittedWidth);
        // Labels get a frame at least textSize x 3 x 1.34 design px high. At 16 sp that is 64.32
        // px, so a 46 px box grows by 18.32 px and moves up by 9.16 px to keep the same vertical
        // center.
        float minCoreHeight = textSize * 3f * 1.34f;
        if (height < minCoreHeight) {
            float centeredY = y - ((minCoreHeight - height) / 2f);
            addPsdChild(parent, textView, x, centeredY, fittedWidth, minCoreHeight);
        } else {
            addPsdChild(parent, textView, x, y, fittedWidth, height);
        }
        return textView;
    }

    /**
     * Same placement as addPsdText but without the minimum height; used for hints and errors in
     * the 136 px input core.
     */
    private TextView addPsdTextInCore(FrameLayout parent, String text, float x, float y, float width, float height,
                                      float textSize, int color, int type, int gravity) {
        TextView textView = createCutText(text, textSize, color, type);
        textView.setGravity(gravity);
        float fittedWidth = GatPsdText.fitSourceWidth(textView, width, scaleFactor);
        x = GatPsdText.fitSourceX(gravity, x, width, fittedWidth);
        addPsdChild(parent, textView, x, y, fittedWidth, height);
        return textView;
    }

    private ImageView createPsdImage(int resId) {
        ImageView imageView = new ImageView(this);
        imageView.setImageResource(resId);
        // FIT_XY stretches each drawable to exactly its design frame, ignoring aspect ratio.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setAdjustViewBounds(false);
        return imageView;
    }

    private TextView createCutText(String text, float textSize, int color, int type) {
        TextView textView = new TextView(this);
        textView.setText(text);
        GatPsdText.setFixedTextSize(textView, sf(textSize));
        textView.setTextColor(color);
        // Single line with no font padding, so the frame height alone sets the vertical position.
        textView.setIncludeFontPadding(false);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setSingleLine(true);
        textView.setPadding(0, 0, 0, 0);
        if (type == TEXT_WEIGHT_HEAVY) {
            textView.setTypeface(AndroidUtilities.getTypeface(StringDecoder._se_v1("").intern()));
        } else if (type == TEXT_WEIGHT_MEDIUM || type == TEXT_WEIGHT_BOLD) {
            textView.setTypeface(AndroidUtilities.bold());
        }
        return textView;
    }

    private TextView createSubmitButton(String text) {
        // The heavy typeface and centered text sit over a separate skin image; the view itself
        // draws no background.
        TextView textView = createCutText(text, FORGOT_TEXT_60_SP, 0xFF000000, TEXT_WEIGHT_HEAVY);
        textView.setGravity(Gravity.CENTER);
        textView.setBackgroundColor(Color.TRANSPARENT);
        textView.setClickable(true);
        return textView;
    }

    private TextView createSmallImageTextButton(String text, float textSize) {
        TextView textView = createCutText(text, textSize, 0xFF000000, TEXT_WEIGHT_BOLD);
        textView.setGravity(Gravity.CENTER);
        textView.setBackgroundColor(Color.TRANSPARENT);
        textView.setClickable(true);
        return textView;
    }

    private TextView createTransparentHitText() {
        // An empty, transparent, clickable view that only receives taps over images.
        TextView textView = new TextView(this);
        textView.setText("");
        textView.setBackgroundColor(Color.TRANSPARENT);
        textView.setClickable(true);
        return textView;
    }

    private ForgotField createForgotField(FrameLayout parent, int skinResId, String hint,
                                          float skinLeft, float skinTop, float skinWidth, float skinHeight,
                                          float hintLeft, float hintWidth,
                                          String errorText, float errorLeft, float errorWidth,
                                          int inputType, float inputWidth) {
        // Views are added in the order skin, hint, error text, input, so the input draws above the
        // hint at the same left and top and takes touches.
        ForgotField field = new ForgotField();
        field.hint = hint;
        addPsdImage(parent, skinResId, skinLeft, skinTop, skinWidth, skinHeight);
        field.hintView = addPsdTextInCore(parent, hint, hintLeft, skinTop, hintWidth, FORGOT_INPUT_CORE_HEIGHT_PX,
                FORGOT_TEXT_48_SP, 0xFFA7A7A7, TEXT_WEIGHT_BOLD, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        field.errorText = addPsdTextInCore(parent, errorText, errorLeft, skinTop, errorWidth, FORGOT_INPUT_CORE_HEIGHT_PX,
                FORGOT_TEXT_48_SP, 0xFFFF3F45, TEXT_WEIGHT_BOLD, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        // The error text starts hidden; setFieldError swaps it with the input.
        field.errorText.setVisibility(View.GONE);
        field.input = createForgotEditText(inputType);
        addPsdChild(parent, field.input, hintLeft, skinTop, inputWidth, FORGOT_INPUT_CORE_HEIGHT_PX);
        // Adds the listeners and sets the initial hint visibility.
        wireResetError(field);
        return field;
    }

    private EditTextBoldCursor createForgotEditText(int inputType) {
        EditTextBoldCursor editText = new EditTextBoldCursor(this);
        // The EditText has no hint of its own; a separate hint view is shown or hidden by
        // updateFieldHint.
        editText.setHint("");
        editText.setTextColor(0xFF333333);
        GatPsdText.setFixedTextSize(editText, sf(FORGOT_TEXT_48_SP));
        editText.setTypeface(AndroidUtilities.bold());
        editText.setInputType(inputType);
        editText.setSingleLine(true);
        editText.setIncludeFontPadding(false);
        editText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        // No background, padding or minimum height, so the text fits the 136 px core drawn by the
        // skin image.
        editText.setBackground(null);
        editText.setPadding(0, 0, 0, 0);
        editText.setMinHeight(0);
        editText.setMinimumHeight(0);
        editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        return editText;
    }

    private void wireResetError(ForgotField field) {
        // Focusing a field that shows the error clears the error on both password fields.
        field.input.setOnFocusChangeListener((view, focused) -> {
            if (focused && field.hasError) {
                setPasswordMismatchError(false);
            }
        });
        field.input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any change to the phone text discards the sent code, the code input, and both
                // passwords, because the code belongs to the old number; this also runs for
                // programmatic setText.
                if (field.input == phoneInput && codeInput != null) {
                    invalidateCode();
                    if (newPasswordInput != null && confirmPasswordInput != null) {
                        newPasswordInput.setText("");
                        confirmPasswordInput.setText("");
                        setPasswordMismatchError(false);
                    }
                }
                // Typing into a field that shows the error clears the error.
                if (field.hasError && s.length() > 0) {
                    setPasswordMismatchError(false);
                }
                updateFieldHint(field);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Sets the initial hint state for the empty field.
        updateFieldHint(field);
    }

    private void updateFieldHint(ForgotField field) {
        if (field == null || field.hintView == null || field.input == null) {
            return;
        }
        // The hint shows only when the field is empty and not in the error state.
        boolean visible = !field.hasError && field.input.length() == 0;
        field.hintView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void resetConfirmButton() {
        // The password inputs stay disabled after an unclear outcome, but the submit button is
        // enabled here in every case, so markResetOutcomeUnknown must run afterwards to lock it.
        newPasswordInput.setEnabled(!resetOutcomeUnknown);
        confirmPasswordInput.setEnabled(!resetOutcomeUnknown);
        if (confirmButton != null) {
            confirmButton.setEnabled(true);
            confirmButton.setText(StringDecoder._se_v1("").intern());
        }
    }

    private void startResetTimeout(int[] holder) {
        clearResetTimeout();
        // After 20 s the request still in flight is cancelled and treated as an unclear outcome; a
        // token that is 0 or different means the response already arrived.
        resetTimeoutRunnable = () -> {
            if (resetRequestToken == holder[0] && resetRequestToken != 0) {
                ConnectionsManager.getInstance(UserConfig.selectedAccount).cancelRequest(resetRequestToken, false);
                clearResetTimeout();
                // resetConfirmButton runs before markResetOutcomeUnknown so the final state is
                // locked.
                resetConfirmButton();
                markResetOutcomeUnknown();
            }
        };
        AndroidUtilities.runOnUIThread(resetTimeoutRunnable, 20000);
    }

    private void clearResetTimeout() {
        if (resetTimeoutRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(resetTimeoutRunnable);
            resetTimeoutRunnable = null;
        }
        // Zeroing the token here ties "no timeout pending" to "no request in flight".
        resetRequestToken = 0;
    }

    private void invalidateCode() {
        // Drops the auth flow, the pending-request flag and the remembered phone, so
        // validateCodeReady fails until a new code is sent.
        authSecurity.invalidate();
        requestingCode = false;
        challengePhone = "";
        // The null check covers calls from the phone field's watcher before the code field exists.
        if (codeInput != null) {
            codeInput.setText("");
        }
        // Refreshes the button; the cooldown in codeDeadline is not cleared here.
        updateCodeButton();
    }

    private void resolveInitialForgotState() {
        // Two accepted extra values map to each of the two special states, and anything else,
        // including a missing extra, falls back to the default state.
        String state = getIntent() != null ? getIntent().getStringExtra(StringDecoder._se_v1("").intern()) : null;
        String primaryState = StringDecoder._se_v1("").intern();
        if (primaryState.equals(state) || StringDecoder._se_v1("").intern().equals(state)) {
            initialForgotState = primaryState;
        } else {
            String secondaryState = StringDecoder._se_v1("").intern();
            if (secondaryState.equals(state) || StringDecoder._se_v1("").intern().equals(state)) {
                initialForgotState = secondaryState;
            } else {
                initialForgotState = StringDecoder._se_v1("").intern();
            }
        }
    }

    private int forgotBackgroundRes() {
        // Selects one of three drawable sets (s1, s2, s3) from the initial state; the same mapping
        // is repeated in forgotBrandLogoRes.
        if (StringDecoder._se_v1("").intern().equals(initialForgotState)) {
            return R.drawable.im_forgot_s3_001_page_background;
        }
        if (StringDecoder._se_v1("").intern().equals(initialForgotState)) {
            return R.drawable.im_forgot_s2_001_page_background;
        }
        return R.drawable.im_forgot_s1_001_page_background;
    }

    private int forgotBrandLogoRes() {
        if (StringDecoder._se_v1("").intern().equals(initialForgotState)) {
            return R.drawable.im_forgot_s3_009_brand_logo;
        }
        if (StringDecoder._se_v1("").intern().equals(initialForgotState)) {
            return R.drawable.im_forgot_s2_009_brand_logo;
        }
        return R.drawable.im_forgot_s1_009_brand_logo;
    }

    private int forgotResetRes(int s2Res, int s3Res) {
        // Reset-step assets use the s3 set for one initial state and the s2 set otherwise.
        if (StringDecoder._se_v1("").intern().equals(initialForgotState)) {
            return s3Res;
        }
        return s2Res;
    }

    private int psd(float value) {
        // Design pixels are at 3x, so the 1125 px design width becomes 375 dp at scale 1, and on a
        // 411 dp screen the full design width maps to the full 411 dp.
        return AndroidUtilities.dp(value / 3f * scaleFactor);
    }

    /**
     * One input row: its hint view, error view and EditText share a frame, and hasError chooses
     * which of them is visible.
     */
    private static class ForgotField {
        String hint;
        boolean hasError;
        TextView hintView;
        TextView errorText;
        EditTextBoldCursor input;
    }

    @Override
    protected void onPause() {
        // Pauses only the account that onResume unpaused, then forgets it.
        if (resumedConnectionAccount >= 0) {
            ConnectionsManager.getInstance(resumedConnectionAccount).setAppPaused(true, false);
            resumedConnectionAccount = -1;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The account is remembered so the matching onPause pauses the same connection.
        resumedConnectionAccount = UserConfig.selectedAccount;
        ConnectionsManager.getInstance(resumedConnectionAccount).setAppPaused(false, false);
    }

    @Override
    protected void onDestroy() {
        authSecurity.close();
        super.onDestroy();
        // Drops the code flow and any remembered phone after authSecurity is closed.
        invalidateCode();
        if (codeCountdownRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(codeCountdownRunnable);
        }
        // The in-flight reset is cancelled before clearResetTimeout, which zeroes the token that
        // identifies it.
        if (resetRequestToken != 0) {
            ConnectionsManager.getInstance(UserConfig.selectedAccount).cancelRequest(resetRequestToken, false);
        }
        clearResetTimeout();
        AndroidUtilities.hideKeyboard(phoneInput);
        AndroidUtilities.hideKeyboard(codeInput);
        AndroidUtilities.hideKeyboard(newPasswordInput);
        AndroidUtilities.hideKeyboard(confirmPasswordInput);
    }
}

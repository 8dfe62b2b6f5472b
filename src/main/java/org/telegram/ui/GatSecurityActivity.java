/*
 * Builds a payment-password settings screen from image slices laid out at fixed positions on a
 * white frame. It has five pages: a main menu, a change-password form, a second change-password
 * layout, a verification-code request page and a reset form for the new password. Every page
 * switch sets currentPage and calls render, which clears and rebuilds every child of content, so
 * view and input fields only describe the page just built. Server calls go through sendBizRaw,
 * which wraps a JSON payload in a raw biz request and hands a parsed result back on the UI thread.
 * The loading and submitting flags pick the status line and button labels on the next render. The
 * forgot flow carries the typed code from the code page to the reset page in pendingResetCode, and
 * a one-second UI-thread tick counts down the resend cooldown.
 */
package org.telegram.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import apkmanager.stringen.decode.StringDecoder;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatSecurityActivity extends BaseFragment {
    /**
     * Methods ending in Px take coordinates from a source layout three times the design width.
     * sourceDp divides by this value and then applies scaleFactor, so the full source width of
     * 1125 becomes 375 design dp.
     */
    private static final float SOURCE_SCALE = 3.0f;
    /**
     * scaleFactor is the real screen width in dp divided by this value. Every design-dp and
     * source-px coordinate is multiplied by it, so the layout always spans the screen width.
     */
    private static final int DESIGN_WIDTH_DP = 375;
    private static final int TOP_BAR_HEIGHT_DP = 55;
    /**
     * Height of the white filler that render places at the top. Also the y position at which
     * buildTopBar draws its bar.
     */
    private static final int STATUS_OFFSET_DP = 59;
    /**
     * currentPage holds one of these five values and decides which build method render calls. Any
     * other value falls through to the main page.
     */
    private static final int PAGE_MAIN = 0;
    private static final int PAGE_CHANGE = 1;
    private static final int PAGE_CHANGE_ERROR = 2;
    private static final int PAGE_FORGOT_CODE = 3;
    private static final int PAGE_FORGOT_RESET = 4;
    /**
     * applyPasswordVisibility switches between these two input types when an eye toggle is tapped.
     */
    private static final int PASSWORD_INPUT_TYPE_HIDDEN = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
    private static final int PASSWORD_INPUT_TYPE_VISIBLE = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
    /**
     * The eye toggle's size in source pixels. addViewPx turns 108 by 82 into 36 by about 27.3
     * design dp before scaling.
     */
    private static final int PASSWORD_EYE_WIDTH_PX = 108;
    private static final int PASSWORD_EYE_HEIGHT_PX = 82;
    private int currentPage = PAGE_MAIN;
    /**
     * Stays 1 until createView calls updateScaleFactor. Every layout helper multiplies by it, so
     * views built before that call would have design size rather than screen size.
     */
    private float scaleFactor = 1f;

    /**
     * Parent of every page view. It is emptied and refilled on each render, and asynchronous
     * callbacks check it for null before they render.
     */
    private FrameLayout content;
    /**
     * Each build method that uses these inputs reassigns them. render does not reset them, so on
     * other pages they can still refer to views from an earlier page.
     */
    private EditText oldPasswordInput;
    private EditText newPasswordInput;
    private EditText confirmPasswordInput;
    /**
     * render sets these to null before rebuilding. Only buildForgotCode sets the first three
     * again, and render sets statusView only while loading or submitting.
     */
    private EditText codeInput;
    private TextView codePhoneView;
    private TextView statusView;
    private FrameLayout codeButton;
    /**
     * Created on the first code request, because it needs the parent activity. onFragmentDestroy
     * closes it.
     */
    private GatAuthSecurity smsSecurity;
    /**
     * True while the settings request is in flight. render and updateCodeState read it to choose
     * the status text.
     */
    private boolean loadingSecurity;
    /**
     * True while a code request or a password submit is in flight. Each of those methods returns
     * at once while it is set, and buttons show an in-progress label.
     */
    private boolean submitting;
    /**
     * Can only become true in debug builds, through readQaState. It skips the server settings
     * load.
     */
    private boolean qaMatchPsd;
    /**
     * Request id returned by the most recent sendBizRaw call. Each call overwrites it.
     */
    private int securityRequestToken;
    /**
     * Normalized phone number from the server settings response. Once it is non-empty,
     * currentAccountPhone prefers it over the account's own phone.
     */
    private String authoritativePhone = "";
    private String maskedPhone = "";
    /**
     * Holds the typed verification code across rebuilds and from the code page to the reset
     * submit. clearVerificationCode and a successful reset empty it.
     */
    private String pendingResetCode = "";
    /**
     * Wall-clock time in milliseconds when the resend cooldown ends. Zero means no cooldown is
     * active.
     */
    private long codeCooldownEndMs;
    /**
     * The pending one-second refresh runnable, or null. scheduleCodeCooldownTick keeps at most one
     * of them queued.
     */
    private Runnable codeCooldownTick;

    /**
     * The order matters here. The scale factor must exist before any view is built, readQaState
     * must run before the first render so a debug page preset applies, and content must be
     * attached before render adds children to it.
     */
    @Override
    public View createView(Context context) {
        // The fragment's own action bar is not added to the container. Each page draws its own
        // header from slices instead.
        actionBar.setAddToContainer(false);
        updateScaleFactor();
        readQaState(context);

        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(0xffffffff);
        content = new FrameLayout(context);
        content.setBackgroundColor(0xffffffff);
        root.addView(content, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        render(context);
        // The server load is skipped when the debug flag is set, so the preset masked phone from
        // readQaState is not replaced.
        if (!qaMatchPsd) {
            loadSecuritySettings(context);
        }
        fragmentView = root;
        return fragmentView;
    }

    /**
     * On any subpage, back returns to the main page and returns false, so the fragment stays open.
     * Only on the main page does base back handling run.
     */
    @Override
    public boolean onBackPressed(boolean animated) {
        if (currentPage != PAGE_MAIN) {
            handleBack(fragmentView.getContext());
            return false;
        }
        return super.onBackPressed(animated);
    }

    /**
     * Clearing the code also cancels the queued cooldown runnable, so it no longer fires after the
     * fragment is gone.
     */
    @Override
    public void onFragmentDestroy() {
        if (smsSecurity != null) {
            smsSecurity.close();
        }
        clearVerificationCode();
        super.onFragmentDestroy();
    }

    /**
     * Rebuilds the whole current page. The code typed on the code page is saved first, because
     * removeAllViews discards that EditText and buildForgotCode restores its text from
     * pendingResetCode.
     */
    private void render(Context context) {
        if (currentPage == PAGE_FORGOT_CODE && codeInput != null) {
            pendingResetCode = textValue(codeInput);
        }
        // These references are cleared so updateCodeState and the cooldown tick never change views
        // that were just detached.
        codeInput = null;
        codePhoneView = null;
        codeButton = null;
        statusView = null;
        content.removeAllViews();
        content.setBackgroundColor(0xffffffff);

        // White block of 59 design dp at the top, above the header slices.
        View statusBarFiller = new View(context);
        statusBarFiller.setBackgroundColor(0xffffffff);
        addView(content, statusBarFiller, LayoutHelper.MATCH_PARENT, STATUS_OFFSET_DP, 0, 0);

        switch (currentPage) {
            case PAGE_CHANGE:
                buildChangePassword(context, false);
                break;
            case PAGE_CHANGE_ERROR:
                buildChangePassword(context, true);
                break;
            case PAGE_FORGOT_CODE:
                buildForgotCode(context);
                break;
            case PAGE_FORGOT_RESET:
                buildForgotReset(context);
                break;
            case PAGE_MAIN:
            default:
                buildMain(context);
                break;
        }
        // The status line sits at design y 752 and only exists while a load or submit is running.
        // loadingSecurity picks which of its two texts is shown.
        if (loadingSecurity || submitting) {
            statusView = text(context, loadingSecurity ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern(), 12, 0xff777777, true);
            statusView.setGravity(Gravity.CENTER);
            addView(content, statusView, DESIGN_WIDTH_DP, 24, 0, 752);
        }
    }

    /**
     * Draws a full-width bar image at y 59 with a centered shadowed title over it. The back arrow
     * at the left calls handleBack.
     */
    private void buildTopBar(Context context, String title) {
        addImage(content, context, R.drawable.im_security_top_bar, DESIGN_WIDTH_DP, TOP_BAR_HEIGHT_DP, 0, STATUS_OFFSET_DP, ImageView.ScaleType.FIT_XY);
        ImageView back = addImage(content, context, R.drawable.im_security_back_arrow, 16, 21, 20, 76, ImageView.ScaleType.FIT_CENTER);
        back.setClickable(true);
        back.setOnClickListener(v -> handleBack(context));
        TextView titleView = text(context, title, 19, 0xffffffff, true);
        titleView.setGravity(Gravity.CENTER);
        titleView.setShadowLayer(scaledDp(2), 0, scaledDp(1), 0x99000000);
        addView(content, titleView, DESIGN_WIDTH_DP, TOP_BAR_HEIGHT_DP, 0, STATUS_OFFSET_DP);
    }

    /**
     * Draws two menu rows, each made of a 937 by 131 background, an arrow slice and a label slice.
     * A transparent click area added last covers each row, so a tap anywhere on it goes through.
     */
    private void buildMain(Context context) {
        drawHeader(context, R.drawable.im_security_s1_007, R.drawable.im_security_s1_006, R.drawable.im_security_s1_005, 454, 233, 224, 58);

        addSlicePx(context, R.drawable.im_security_s1_004, 86, 470, 937, 131);
        addSlicePx(context, R.drawable.im_security_s1_003, 943, 493, 46, 62);
        addSlicePx(context, R.drawable.im_security_s1_text_002, 114, 500, 333, 47);
        // The first row opens the change-password form.
        addClickPx(context, 86, 470, 937, 131, () -> {
            currentPage = PAGE_CHANGE;
            render(context);
        });

        addSlicePx(context, R.drawable.im_security_s1_002, 86, 672, 937, 131);
        addSlicePx(context, R.drawable.im_security_s1_001, 943, 695, 46, 62);
        addSlicePx(context, R.drawable.im_security_s1_text_001, 114, 702, 333, 47);
        // The second row opens the verification-code page of the forgot flow.
        addClickPx(context, 86, 672, 937, 131, () -> {
            currentPage = PAGE_FORGOT_CODE;
            render(context);
        });
    }

    /**
     * errorVariant chooses between two slice sets with the same three field positions at source y
     * 470, 770 and 1070. Only the second set adds extra text slices, and only the non-error layout
     * adds the submit button, whose label follows submitting.
     */
    private void buildChangePassword(Context context, boolean errorVariant) {
        if (errorVariant) {
            drawHeader(context, R.drawable.im_security_s2_009, R.drawable.im_security_s2_007, R.drawable.im_security_s2_008, 395, 232, 341, 59);
            addSlicePx(context, R.drawable.im_security_s2_006, 86, 470, 937, 131);
            addSlicePx(context, R.drawable.im_security_s2_004, 86, 770, 937, 131);
            addSlicePx(context, R.drawable.im_security_s2_002, 86, 1070, 937, 131);
            addSlicePx(context, R.drawable.im_security_s2_text_008, 114, 402, 192, 47);
            addSlicePx(context, R.drawable.im_security_s2_text_006, 114, 614, 206, 34);
            addSlicePx(context, R.drawable.im_security_s2_text_004, 114, 702, 160, 46);
            addSlicePx(context, R.drawable.im_security_s2_text_002, 114, 1002, 275, 47);
            addSlicePx(context, R.drawable.im_security_s2_text_005, 115, 1204, 421, 35);
        } else {
            drawHeader(context, R.drawable.im_security_s3_010, R.drawable.im_security_s3_008, R.drawable.im_security_s3_009, 395, 232, 341, 59);
            addSlicePx(context, R.drawable.im_security_s3_007, 86, 470, 937, 131);
            addSlicePx(context, R.drawable.im_security_s3_005, 86, 770, 937, 131);
            addSlicePx(context, R.drawable.im_security_s3_003, 86, 1070, 937, 131);
            addSlicePx(context, R.drawable.im_security_s3_text_007, 114, 402, 192, 47);
            addSlicePx(context, R.drawable.im_security_s3_text_005, 114, 702, 160, 46);
            addSlicePx(context, R.drawable.im_security_s3_text_003, 114, 1002, 275, 47);
            addSkinButtonPx(context, R.drawable.im_security_s3_001, 475, 1353, 183, 100,
                    submitting ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern(), 18, 0xffffffff, () ->
                            submitChangePaymentPassword(context));
        }

        // Inputs are added after the field slices so they sit on top of them. Their right padding
        // of 150 source px ends the text at 1023 minus 150, which is 873, just before the eye
        // toggle at x 876.
        oldPasswordInput = addPasswordInputPx(context, 86, 470, 937, 131, StringDecoder.decode("").intern());
        newPasswordInput = addPasswordInputPx(context, 86, 770, 937, 131, StringDecoder.decode("").intern());
        confirmPasswordInput = addPasswordInputPx(context, 86, 1070, 937, 131, StringDecoder.decode("").intern());

        // The toggle positions differ slightly between the two layouts to fit each image set.
        // Toggles are added after the inputs so they stay above them and receive taps.
        if (errorVariant) {
            addPasswordVisibilityTogglePx(context, oldPasswordInput, 885, 489);
            addPasswordVisibilityTogglePx(context, newPasswordInput, 885, 788);
            addPasswordVisibilityTogglePx(context, confirmPasswordInput, 885, 1088);
        } else {
            addPasswordVisibilityTogglePx(context, oldPasswordInput, 876, 486);
            addPasswordVisibilityTogglePx(context, newPasswordInput, 876, 788);
            addPasswordVisibilityTogglePx(context, confirmPasswordInput, 876, 1088);
        }
    }

    /**
     * Builds the code page. The masked phone is centered over its slice, or a fallback text is
     * shown when none is known. The code input runs from x 210 to 934, and its right padding of
     * 174 px stops the digits at 760, where the send button starts.
     */
    private void buildForgotCode(Context context) {
        drawHeader(context, R.drawable.im_security_s5_007, R.drawable.im_security_s5_005, R.drawable.im_security_s5_006, 396, 232, 340, 59);
        addSlicePx(context, R.drawable.im_security_s5_text_003, 249, 450, 636, 45);
        addSlicePx(context, R.drawable.im_security_s5_004, 370, 589, 393, 117);
        codePhoneView = text(context, TextUtils.isEmpty(maskedPhone) ? StringDecoder.decode("").intern() : maskedPhone, 19, 0xff000000, true);
        codePhoneView.setGravity(Gravity.CENTER);
        addViewPx(content, codePhoneView, 370, 589, 393, 117);
        addSlicePx(context, R.drawable.im_security_s5_003, 210, 780, 724, 144);
        codeInput = addCodeInputPx(context, 210, 780, 724, 144, StringDecoder.decode("").intern());
        // Restores a code that was saved before a rebuild and puts the cursor at its end.
        if (!TextUtils.isEmpty(pendingResetCode)) {
            codeInput.setText(pendingResetCode);
            codeInput.setSelection(codeInput.length());
        }
        // Kept in codeButton so updateCodeState can relabel, enable or disable it without a
        // rebuild.
        codeButton = addSkinButtonPx(context, R.drawable.im_security_s5_002, 760, 792, 161, 101,
                StringDecoder.decode("").intern(), 14, 0xff000000, () ->
                        sendPaymentPasswordCode(context));
        // Applies the current label and enabled state at once. If a cooldown is still running,
        // this also restarts the tick.
        updateCodeState(context);
        addSkinButtonPx(context, R.drawable.im_security_s5_001, 475, 1084, 230, 100,
                StringDecoder.decode("").intern(), 18, 0xffffffff, () ->
                        goForgotReset(context));
    }

    /**
     * The reset form has only the new and confirm fields. The verification code comes from
     * pendingResetCode, set on the previous page.
     */
    private void buildForgotReset(Context context) {
        drawHeader(context, R.drawable.im_security_s4_008, R.drawable.im_security_s4_006, R.drawable.im_security_s4_007, 396, 232, 340, 59);
        addSlicePx(context, R.drawable.im_security_s4_005, 94, 484, 937, 131);
        addSlicePx(context, R.drawable.im_security_s4_003, 94, 784, 937, 131);
        addSlicePx(context, R.drawable.im_security_s4_text_005, 122, 416, 160, 46);
        addSlicePx(context, R.drawable.im_security_s4_text_003, 122, 716, 275, 47);
        newPasswordInput = addPasswordInputPx(context, 94, 484, 937, 131, StringDecoder.decode("").intern());
        confirmPasswordInput = addPasswordInputPx(context, 94, 784, 937, 131, StringDecoder.decode("").intern());
        addPasswordVisibilityTogglePx(context, newPasswordInput, 884, 502);
        addPasswordVisibilityTogglePx(context, confirmPasswordInput, 884, 802);
        addSkinButtonPx(context, R.drawable.im_security_s4_001, 483, 1067, 183, 100,
                submitting ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern(), 18, 0xffffffff, () ->
                        submitResetPaymentPassword(context));
    }

    /**
     * Every page header is a full-width 1125 by 166 band at source y 177, an icon slice and a
     * title slice. A transparent 145 px wide area over the band's left end acts as back.
     */
    private void drawHeader(Context context, int titleRes, int homeBodyRes, int lockRes, int titleX, int titleY, int titleWidth, int titleHeight) {
        addSlicePx(context, titleRes, 0, 177, 1125, 166);
        addSlicePx(context, homeBodyRes, 57, 232, 46, 62);
        addSlicePx(context, lockRes, titleX, titleY, titleWidth, titleHeight);
        addClickPx(context, 0, 177, 145, 166, () ->
                handleBack(context));
    }

    /**
     * Runs on every back, so leaving any subpage discards the typed code and cancels the tick.
     * codeCooldownEndMs is kept, so a running cooldown continues on re-entry to the code page.
     */
    private void handleBack(Context context) {
        clearVerificationCode();
        if (currentPage == PAGE_MAIN) {
            finishFragment();
            return;
        }
        currentPage = PAGE_MAIN;
        render(context);
    }

    /**
     * Only checks that the trimmed code is non-empty. Its format is left to the server when
     * submitResetPaymentPassword sends it.
     */
    private void goForgotReset(Context context) {
        String code = textValue(codeInput);
        if (TextUtils.isEmpty(code)) {
            showModal(StringDecoder.decode("").intern(), StringDecoder.decode("").intern());
            return;
        }
        pendingResetCode = code;
        currentPage = PAGE_FORGOT_RESET;
        render(context);
    }

    /**
     * Release builds always leave the flag false and return. In debug builds a boolean in private
     * preferences turns on a preset mode that fixes the masked phone and maps a stored page name
     * to a start page.
     */
    private void readQaState(Context context) {
        qaMatchPsd = false;
        if (!BuildVars.DEBUG_VERSION) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(StringDecoder.decode("").intern(), Context.MODE_PRIVATE);
        qaMatchPsd = prefs.getBoolean(StringDecoder.decode("").intern(), false);
        if (!qaMatchPsd) {
            return;
        }
        maskedPhone = StringDecoder.decode("").intern();
        pendingResetCode = "";
        String page = prefs.getString(StringDecoder.decode("").intern(), "");
        // Each branch accepts any of three names for a page. Any unmatched name, including an
        // empty one, leaves the main page.
        if (StringDecoder.decode("").intern().equals(page) || StringDecoder.decode("").intern().equals(page) || StringDecoder.decode("").intern().equals(page)) {
            currentPage = PAGE_CHANGE;
        } else if (StringDecoder.decode("").intern().equals(page) || StringDecoder.decode("").intern().equals(page) || StringDecoder.decode("").intern().equals(page)) {
            currentPage = PAGE_CHANGE_ERROR;
        } else if (StringDecoder.decode("").intern().equals(page) || StringDecoder.decode("").intern().equals(page) || StringDecoder.decode("").intern().equals(page)) {
            currentPage = PAGE_FORGOT_CODE;
        } else if (StringDecoder.decode("").intern().equals(page) || StringDecoder.decode("").intern().equals(page) || StringDecoder.decode("").intern().equals(page)) {
            currentPage = PAGE_FORGOT_RESET;
            // The reset page also gets a preset code, so its submit does not bounce back to the
            // code page.
            pendingResetCode = StringDecoder.decode("").intern();
        } else {
            currentPage = PAGE_MAIN;
        }
    }

    /**
     * Shows the locally masked account phone and the loading status first, then asks the server
     * for the settings. The content check allows a call before any views exist.
     */
    private void loadSecuritySettings(Context context) {
        maskedPhone = maskCurrentPhone();
        loadingSecurity = true;
        if (content != null) {
            render(context);
        }
        sendBizRaw(StringDecoder.decode("").intern(), null, (ok, message, data) -> {
            loadingSecurity = false;
            if (ok && data != null) {
                // A non-empty phone from the server becomes authoritativePhone and replaces the
                // locally masked display.
                authoritativePhone = normalizePhone(data.optString(StringDecoder.decode("").intern(), ""));
                if (!TextUtils.isEmpty(authoritativePhone)) {
                    maskedPhone = maskPhoneForDisplay(authoritativePhone);
                }
                String serverMasked = data.optString(StringDecoder.decode("").intern(), "");
                // The server's own masked string is used only when no phone could be masked
                // locally, and only if it is not one of the values isKnownDemoMaskedPhone lists.
                if (TextUtils.isEmpty(maskedPhone) && !isKnownDemoMaskedPhone(serverMasked)) {
                    maskedPhone = serverMasked;
                }
            } else if (!ok && !TextUtils.isEmpty(message)) {
                String displayMessage = GatUserMessage.forDisplay(message, StringDecoder.decode("").intern());
                showModal(StringDecoder.decode("").intern(), displayMessage);
            }
            if (content != null) {
                // On the code page the state is refreshed in place instead of by a rebuild. This
                // clears the loading status and puts in the new phone.
                if (currentPage == PAGE_FORGOT_CODE) {
                    updateCodeState(context);
                } else {
                    render(context);
                }
            }
        });
    }

    private String maskCurrentPhone() {
        return maskPhoneForDisplay(currentAccountPhone());
    }

    /**
     * The server phone comes first. Otherwise the selected account's user phone is normalized,
     * giving an empty string when there is no current user.
     */
    private String currentAccountPhone() {
        if (!TextUtils.isEmpty(authoritativePhone)) {
            return authoritativePhone;
        }
        int account = UserConfig.selectedAccount;
        TLRPC.User user = UserConfig.getInstance(account).getCurrentUser();
        return normalizePhone(user == null ? "" : user.phone);
    }

    /**
     * A normalized number of at least seven characters keeps its first three and last four around
     * a fixed middle string, so 12345678901 shows as 123, the middle string and 8901. Shorter
     * numbers are returned unmasked.
     */
    private String maskPhoneForDisplay(String phone) {
        String normalized = normalizePhone(phone);
        if (TextUtils.isEmpty(normalized)) {
            return "";
        }
        if (normalized.length() >= 7) {
            return normalized.substring(0, 3) + StringDecoder.decode("").intern() + normalized.substring(normalized.length() - 4);
        }
        return normalized;
    }

    private String normalizePhone(String phone) {
        if (phone == null) {
            return "";
        }
        // Trims the input and removes every occurrence of two fixed substrings before the prefix
        // checks.
        String normalized = phone.trim().replace(StringDecoder.decode("").intern(), "").replace(StringDecoder.decode("").intern(), "");
        // Both prefix rules cut a 14-character or 13-character form down to its last 11
        // characters. Every other value is returned after trimming and removal only.
        if (normalized.startsWith(StringDecoder.decode("").intern()) && normalized.length() == 14) {
            return normalized.substring(3);
        }
        if (normalized.startsWith(StringDecoder.decode("").intern()) && normalized.length() == 13) {
            return normalized.substring(2);
        }
        return normalized;
    }

    /**
     * Normalizes the masked string the same way as phones and compares it with three fixed values.
     */
    private boolean isKnownDemoMaskedPhone(String masked) {
        String m = normalizePhone(masked);
        return StringDecoder.decode("").intern().equals(m) ||
                StringDecoder.decode("").intern().equals(m) ||
                StringDecoder.decode("").intern().equals(m);
    }

    /**
     * The submitting and cooldown checks reject repeated taps even before the button is disabled.
     */
    private void sendPaymentPasswordCode(Context context) {
        if (submitting || codeCooldownRemainingSeconds() > 0) {
            return;
        }
        String phone = currentAccountPhone();
        if (TextUtils.isEmpty(phone)) {
            showModal(StringDecoder.decode("").intern(), StringDecoder.decode("").intern());
            return;
        }
        // The phone display is refreshed, and the typed code is saved so it survives any later
        // rebuild.
        maskedPhone = maskPhoneForDisplay(phone);
        pendingResetCode = textValue(codeInput);
        if (getParentActivity() == null) {
            return;
        }
        if (smsSecurity == null) {
            smsSecurity = new GatAuthSecurity(getParentActivity());
        }
        // The button switches to its in-progress state before the request goes out.
        submitting = true;
        updateCodeState(context);
        smsSecurity.requestAccountCode(phone, StringDecoder.decode("").intern(), (ok, retryAfter) -> {
            submitting = false;
            if (ok) {
                // retryAfter is in seconds. With 60 at time T the cooldown ends at T plus 60000
                // ms, and the label counts down from 60. A failure sets no cooldown, so the button
                // becomes usable again at once.
                codeCooldownEndMs = System.currentTimeMillis() + retryAfter * 1000L;
                scheduleCodeCooldownTick(context);
            }
            updateCodeState(context);
        });
    }

    /**
     * Checks run in this order: all three fields non-empty, then the new-password rules, then
     * building the JSON. Each failure shows a dialog and sends nothing.
     */
    private void submitChangePaymentPassword(Context context) {
        if (submitting) {
            return;
        }
        String oldPassword = textValue(oldPasswordInput);
        String newPassword = textValue(newPasswordInput);
        String confirmPassword = textValue(confirmPasswordInput);
        if (TextUtils.isEmpty(oldPassword) || TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(confirmPassword)) {
            showModal(StringDecoder.decode("").intern(), StringDecoder.decode("").intern());
            return;
        }
        String passwordMessage = validateNewPaymentPassword(newPassword, confirmPassword);
        if (!TextUtils.isEmpty(passwordMessage)) {
            showModal(StringDecoder.decode("").intern(), passwordMessage);
            return;
        }
        JSONObject data = new JSONObject();
        try {
            data.put(StringDecoder.decode("").intern(), oldPassword);
            data.put(StringDecoder.decode("").intern(), newPassword);
            data.put(StringDecoder.decode("").intern(), confirmPassword);
        } catch (Exception e) {
            showModal(StringDecoder.decode("").intern(), StringDecoder.decode("").intern());
            return;
        }
        // Set before the request so the render below shows the in-progress label. That render also
        // rebuilds the form, which replaces the input fields with new empty ones.
        submitting = true;
        sendBizRaw(StringDecoder.decode("").intern(), data, (ok, message, resp) -> {
            submitting = false;
            // Success returns to the main page with the server message, or a fallback when the
            // message is empty. Failure keeps the change form and shows a dialog only if a message
            // came back.
            if (ok) {
                currentPage = PAGE_MAIN;
                showModal(StringDecoder.decode("").intern(), TextUtils.isEmpty(message) ? StringDecoder.decode("").intern() : GatUserMessage.forDisplay(message, StringDecoder.decode("").intern()));
            } else {
                currentPage = PAGE_CHANGE;
                if (!TextUtils.isEmpty(message)) {
                    showModal(StringDecoder.decode("").intern(), GatUserMessage.forDisplay(message, StringDecoder.decode("").intern()));
                }
            }
            if (content != null) {
                render(context);
            }
        });
        render(context);
    }

    /**
     * Without a saved code the user is sent back to the code page before the new passwords are
     * checked.
     */
    private void submitResetPaymentPassword(Context context) {
        if (submitting) {
            return;
        }
        String newPassword = textValue(newPasswordInput);
        String confirmPassword = textValue(confirmPasswordInput);
        if (TextUtils.isEmpty(pendingResetCode)) {
            showModal(StringDecoder.decode("").intern(), StringDecoder.decode("").intern());
            currentPage = PAGE_FORGOT_CODE;
            render(context);
            return;
        }
        if (TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(confirmPassword)) {
            showModal(StringDecoder.decode("").intern(), StringDecoder.decode("").intern());
            return;
        }
        String passwordMessage = validateNewPaymentPassword(newPassword, confirmPassword);
        if (!TextUtils.isEmpty(passwordMessage)) {
            showModal(StringDecoder.decode("").intern(), passwordMessage);
            return;
        }
        JSONObject data = new JSONObject();
        try {
            data.put(StringDecoder.decode("").intern(), pendingResetCode);
            data.put(StringDecoder.decode("").intern(), newPassword);
            data.put(StringDecoder.decode("").intern(), confirmPassword);
        } catch (Exception e) {
            showModal(StringDecoder.decode("").intern(), StringDecoder.decode("").intern());
            return;
        }
        submitting = true;
        sendBizRaw(StringDecoder.decode("").intern(), data, (ok, message, resp) -> {
            submitting = false;
            // Only success empties the saved code. On failure it is kept, so the reset can be sent
            // again without requesting a new code.
            if (ok) {
                pendingResetCode = "";
                currentPage = PAGE_MAIN;
                showModal(StringDecoder.decode("").intern(), TextUtils.isEmpty(message) ? StringDecoder.decode("").intern() : GatUserMessage.forDisplay(message, StringDecoder.decode("").intern()));
            } else if (!TextUtils.isEmpty(message)) {
                showModal(StringDecoder.decode("").intern(), GatUserMessage.forDisplay(message, StringDecoder.decode("").intern()));
            }
            if (content != null) {
                render(context);
            }
        });
        render(context);
    }

    /**
     * Hides the keyboard, empties the code everywhere and cancels the queued tick. It does not
     * reset codeCooldownEndMs.
     */
    private void clearVerificationCode() {
        if (content != null) {
            AndroidUtilities.hideKeyboard(content);
        }
        if (codeInput != null) {
            codeInput.setText("");
        }
        pendingResetCode = "";
        cancelCodeCooldownTick();
    }

    /**
     * Returns an empty string when the passwords are valid, and otherwise the first failing
     * message. The checks are emptiness, a length from 6 to 20 characters inclusive, and an exact
     * match with the confirmation. Callers pass trimmed text, so surrounding spaces do not count.
     */
    private String validateNewPaymentPassword(String newPassword, String confirmPassword) {
        if (TextUtils.isEmpty(newPassword)) {
            return StringDecoder.decode("").intern();
        }
        if (newPassword.length() < 6 || newPassword.length() > 20) {
            return StringDecoder.decode("").intern();
        }
        if (!newPassword.equals(confirmPassword)) {
            return StringDecoder.decode("").intern();
        }
        return "";
    }

    /**
     * Rounds up to whole seconds. 1500 ms left gives 2, and 1 ms left gives 1, so 0 appears only
     * when the time has fully passed. An expired end time is reset to 0 as a side effect.
     */
    private int codeCooldownRemainingSeconds() {
        if (codeCooldownEndMs <= 0L) {
            return 0;
        }
        long remaining = codeCooldownEndMs - System.currentTimeMillis();
        if (remaining <= 0L) {
            codeCooldownEndMs = 0L;
            return 0;
        }
        return (int) ((remaining + 999L) / 1000L);
    }

    /**
     * Queues nothing if a tick is already pending, if the page is not the code page, or if no
     * cooldown time remains.
     */
    private void scheduleCodeCooldownTick(Context context) {
        if (codeCooldownTick != null || content == null || currentPage != PAGE_FORGOT_CODE || codeCooldownRemainingSeconds() <= 0) {
            return;
        }
        codeCooldownTick = () -> {
            // The field is cleared first so the updateCodeState call below can queue the next
            // tick. The result is one refresh per second until the countdown reaches zero.
            codeCooldownTick = null;
            if (codeCooldownRemainingSeconds() <= 0) {
                codeCooldownEndMs = 0L;
            }
            if (content != null && currentPage == PAGE_FORGOT_CODE) {
                updateCodeState(context);
            }
        };
        AndroidUtilities.runOnUIThread(codeCooldownTick, 1000L);
    }

    private void cancelCodeCooldownTick() {
        if (codeCooldownTick != null) {
            AndroidUtilities.cancelRunOnUIThread(codeCooldownTick);
            codeCooldownTick = null;
        }
    }

    /**
     * The method name is put into the payload, which modifies the caller's JSONObject, and the
     * payload is sent as UTF-8 bytes in a raw biz request. The reply handler always hops to the UI
     * thread before calling back, because callbacks change views.
     */
    private void sendBizRaw(String method, JSONObject data, BizRawCallback callback) {
        try {
            JSONObject payload = data == null ? new JSONObject() : data;
            payload.put(StringDecoder.decode("").intern(), method);
            TLRPC.TL_biz_invokeBizDataRaw req = new TLRPC.TL_biz_invokeBizDataRaw();
            req.biz_data = new TLRPC.TL_bizDataRaw();
            req.biz_data.data = payload.toString().getBytes(StandardCharsets.UTF_8);
            // With RequestFlagFailOnServerErrors, server errors arrive as error rather than as a
            // response. This overwrites securityRequestToken on every call.
            securityRequestToken = ConnectionsManager.getInstance(UserConfig.selectedAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
                if (error != null) {
                    callback.onResult(false, TextUtils.isEmpty(error.text) ? StringDecoder.decode("").intern() : error.text, null);
                    return;
                }
                if (!(response instanceof TLRPC.TL_bizDataRaw)) {
                    callback.onResult(false, StringDecoder.decode("").intern(), null);
                    return;
                }
                try {
                    TLRPC.TL_bizDataRaw raw = (TLRPC.TL_bizDataRaw) response;
                    // Missing data becomes an empty string. The JSONObject constructor then
                    // throws, and the catch below reports failure.
                    byte[] bytes = raw.data != null ? raw.data : new byte[0];
                    JSONObject result = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                    // ok is read with optBoolean, so a missing field counts as failure. The whole
                    // parsed object is passed on as data.
                    callback.onResult(result.optBoolean(StringDecoder.decode("").intern()), result.optString(StringDecoder.decode("").intern(), ""), result);
                } catch (Exception e) {
                    callback.onResult(false, StringDecoder.decode("").intern(), null);
                }
            }), ConnectionsManager.RequestFlagFailOnServerErrors);
        } catch (Exception e) {
            // If building the request throws, the callback runs at once on the caller's thread,
            // before sendBizRaw returns.
            callback.onResult(false, StringDecoder.decode("").intern(), null);
        }
    }

    /**
     * Does nothing unless the code page is built. The label is child 1 because addSkinButtonPx
     * adds the background image first and the text second.
     */
    private void updateCodeState(Context context) {
        if (currentPage != PAGE_FORGOT_CODE || codeButton == null) {
            return;
        }
        int seconds = codeCooldownRemainingSeconds();
        TextView label = (TextView) codeButton.getChildAt(1);
        // A running cooldown shows the seconds left plus a suffix. Otherwise the label shows the
        // in-progress text while submitting, or the default text.
        label.setText(seconds > 0 ? seconds + StringDecoder.decode("").intern() : submitting ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern());
        // Enabled only when no request is running and no cooldown remains.
        codeButton.setEnabled(!submitting && seconds == 0);
        codeButton.setClickable(!submitting && seconds == 0);
        codePhoneView.setText(TextUtils.isEmpty(maskedPhone) ? StringDecoder.decode("").intern() : maskedPhone);
        if (statusView != null) {
            statusView.setVisibility(loadingSecurity || submitting ? View.VISIBLE : View.GONE);
            statusView.setText(loadingSecurity ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern());
        }
        // This call keeps the one-second refresh chain going while the cooldown lasts.
        scheduleCodeCooldownTick(context);
    }

    /**
     * Does nothing once the fragment has no parent activity. The single button only closes the
     * dialog.
     */
    private void showModal(String title, String text) {
        if (getParentActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(title);
        builder.setMessage(text);
        builder.setPositiveButton(StringDecoder.decode("").intern(), null);
        showDialog(builder.create());
    }

    private TextView text(Context context, String value, int sizeDp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        // Sizes are given in design dp and multiplied by scaleFactor. Without font padding,
        // centered labels line up with their slices.
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFloat(sizeDp));
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        if (bold) {
            view.setTypeface(AndroidUtilities.bold());
        }
        return view;
    }

    /**
     * The background image is child 0 and the label is child 1. updateCodeState depends on this
     * order.
     */
    private FrameLayout addSkinButtonPx(Context context, int backgroundRes, int x, int y, int width, int height, String label, int sizeDp, int color, Runnable click) {
        FrameLayout button = new FrameLayout(context);
        button.setClickable(true);
        button.setOnClickListener(v -> click.run());
        addViewPx(content, button, x, y, width, height);

        ImageView background = cutImage(context, backgroundRes, ImageView.ScaleType.FIT_XY);
        button.addView(background, LayoutHelper.createFrame(-1, -1));

        TextView text = text(context, label, sizeDp, color, true);
        text.setGravity(Gravity.CENTER);
        text.setSingleLine(true);
        button.addView(text, LayoutHelper.createFrame(-1, -1));
        return button;
    }

    /**
     * FIT_XY stretches each slice to exactly its source rectangle.
     */
    private ImageView addSlicePx(Context context, int resource, int x, int y, int width, int height) {
        ImageView image = cutImage(context, resource, ImageView.ScaleType.FIT_XY);
        addViewPx(content, image, x, y, width, height);
        return image;
    }

    private ImageView addImage(FrameLayout parent, Context context, int resource, int width, int height, int x, int y, ImageView.ScaleType scaleType) {
        ImageView image = cutImage(context, resource, scaleType);
        addView(parent, image, width, height, x, y);
        return image;
    }

    private ImageView cutImage(Context context, int resource, ImageView.ScaleType scaleType) {
        ImageView image = new ImageView(context);
        image.setImageResource(resource);
        image.setScaleType(scaleType);
        return image;
    }

    /**
     * An invisible clickable view. Because it is added after the slices under it, it sits on top
     * and receives the taps.
     */
    private void addClickPx(Context context, int x, int y, int width, int height, Runnable click) {
        View view = new View(context);
        view.setClickable(true);
        view.setOnClickListener(v -> click.run());
        addViewPx(content, view, x, y, width, height);
    }

    /**
     * A text size of 48 source px is 16 design dp times scaleFactor. Padding goes through sourcePx
     * to real pixels, and the large right padding leaves room for the eye toggle.
     */
    private EditText addPasswordInputPx(Context context, int x, int y, int width, int height, String hint) {
        EditText editText = new EditText(context);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sourceDp(48));
        editText.setTextColor(0xff000000);
        editText.setHint(hint);
        editText.setHintTextColor(0xff9a9a9a);
        editText.setSingleLine(true);
        editText.setIncludeFontPadding(false);
        editText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        editText.setPadding(sourcePx(28), 0, sourcePx(150), sourcePx(2));
        editText.setBackgroundColor(Color.TRANSPARENT);
        editText.setInputType(PASSWORD_INPUT_TYPE_HIDDEN);
        editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        addViewPx(content, editText, x, y, width, height);
        return editText;
    }

    /**
     * A numeric field limited to 8 characters. The click listener requests focus and posts
     * showSoftInput, so tapping the field opens the keyboard.
     */
    private EditText addCodeInputPx(Context context, int x, int y, int width, int height, String hint) {
        EditText editText = new EditText(context);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sourceDp(48));
        editText.setTextColor(0xff000000);
        editText.setHint(hint);
        editText.setHintTextColor(0xff9a9a9a);
        editText.setSingleLine(true);
        editText.setIncludeFontPadding(false);
        editText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        editText.setPadding(sourcePx(37), 0, sourcePx(174), 0);
        editText.setBackgroundColor(Color.TRANSPARENT);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.setClickable(true);
        editText.setCursorVisible(true);
        editText.setShowSoftInputOnFocus(true);
        editText.setOnClickListener(v -> {
            editText.requestFocus();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(StringDecoder.decode("").intern());
            if (imm != null) {
                editText.post(() -> imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT));
            }
        });
        addViewPx(content, editText, x, y, width, height);
        return editText;
    }

    /**
     * The visible flag lives in a one-element array so the click lambda can flip it. Each toggle
     * has its own flag, and a rebuild starts it hidden again.
     */
    private void addPasswordVisibilityTogglePx(Context context, EditText editText, int x, int y) {
        ImageView eye = cutImage(context, R.drawable.im_security_eye_closed, ImageView.ScaleType.FIT_CENTER);
        final boolean[] visible = new boolean[]{false};
        applyPasswordVisibility(editText, eye, visible[0]);
        eye.setClickable(true);
        eye.setOnClickListener(v -> {
            visible[0] = !visible[0];
            applyPasswordVisibility(editText, eye, visible[0]);
        });
        addViewPx(content, eye, x, y, PASSWORD_EYE_WIDTH_PX, PASSWORD_EYE_HEIGHT_PX);
    }

    /**
     * Changing the input type and transformation can move the cursor. The selection is saved,
     * clamped to the new length, put in order and restored. A missing selection of -1 becomes the
     * end of the text.
     */
    private void applyPasswordVisibility(EditText editText, ImageView eye, boolean visible) {
        if (editText == null || eye == null) {
            return;
        }
        int selectionStart = editText.getSelectionStart();
        int selectionEnd = editText.getSelectionEnd();
        if (selectionStart < 0) {
            selectionStart = editText.length();
        }
        if (selectionEnd < 0) {
            selectionEnd = selectionStart;
        }
        editText.setInputType(visible ? PASSWORD_INPUT_TYPE_VISIBLE : PASSWORD_INPUT_TYPE_HIDDEN);
        // Single-line mode is set again after the input type change so the field stays on one
        // line.
        editText.setSingleLine(true);
        editText.setTransformationMethod(visible ? null : PasswordTransformationMethod.getInstance());
        int length = editText.length();
        selectionStart = Math.max(0, Math.min(selectionStart, length));
        selectionEnd = Math.max(0, Math.min(selectionEnd, length));
        if (selectionStart > selectionEnd) {
            int tmp = selectionStart;
            selectionStart = selectionEnd;
            selectionEnd = tmp;
        }
        editText.setSelection(selectionStart, selectionEnd);
        eye.setImageResource(visible ? R.drawable.im_security_eye_open : R.drawable.im_security_eye_closed);
        eye.setContentDescription(visible ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern());
    }

    /**
     * Screen width in px divided by density gives dp. For example, 1080 px at density 2.75 gives
     * about 392.7 dp and a factor of about 1.047. A zero width falls back to a factor of 1.
     */
    private void updateScaleFactor() {
        float width = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        if (width <= 0) {
            width = DESIGN_WIDTH_DP;
        }
        scaleFactor = width / DESIGN_WIDTH_DP;
    }

    /**
     * Takes coordinates and sizes in design dp and scales them all before creating the layout
     * params.
     */
    private void addView(FrameLayout parent, View child, int width, int height, int x, int y) {
        parent.addView(child, LayoutHelper.createFrame(scaleInt(width), scaleInt(height), Gravity.LEFT | Gravity.TOP, scaleInt(x), scaleInt(y), 0, 0));
    }

    /**
     * Takes coordinates in source pixels, so 937 becomes about 312.3 design dp before scaling.
     */
    private void addViewPx(FrameLayout parent, View child, float x, float y, float width, float height) {
        parent.addView(child, LayoutHelper.createFrame(sourceDp(width), sourceDp(height), Gravity.LEFT | Gravity.TOP, sourceDp(x), sourceDp(y), 0, 0));
    }

    /**
     * Negative values pass through unscaled, so MATCH_PARENT and WRAP_CONTENT keep their meaning.
     */
    private int scaleInt(int value) {
        if (value < 0) {
            return value;
        }
        return Math.round(value * scaleFactor);
    }

    private float scaleFloat(float value) {
        return value * scaleFactor;
    }

    private int scaledDp(float value) {
        return AndroidUtilities.dp(scaleFloat(value));
    }

    private float sourceDp(float value) {
        return (value / SOURCE_SCALE) * scaleFactor;
    }

    /**
     * Turns source pixels into real pixels, so 150 becomes dp of 50 times scaleFactor.
     */
    private int sourcePx(float value) {
        return AndroidUtilities.dp(sourceDp(value));
    }

    /**
     * A null field gives an empty string. Text is trimmed, so a value of only spaces counts as
     * empty.
     */
    private String textValue(EditText editText) {
        return editText == null ? "" : editText.getText().toString().trim();
    }

    /**
     * On failure, data is null and message holds server or fallback text.
     */
    private interface BizRawCallback {
        void onResult(boolean ok, String message, JSONObject data);
    }

    @Override
    public String toString() {
        return StringDecoder.decode("").intern();
    }

    /**
     * Call before the fragment is shown. It makes the code page the first page with no saved code,
     * and returns this for chaining. In debug preset mode readQaState can still choose another
     * page.
     */
    public GatSecurityActivity openPaymentPasswordSetup() {
        currentPage = PAGE_FORGOT_CODE;
        pendingResetCode = "";
        return this;
    }

}

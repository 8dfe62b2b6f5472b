/*
 * Fragment that shows an account security screen: a main menu plus six sub pages for changing the
 * bound phone, changing the login password and resetting it with a verification code. Every page
 * is drawn from bitmap slices placed at coordinates taken from a 3x design source. A single
 * currentPage value chooses which builder render() runs. Each navigation sets that value and calls
 * render(), which first saves the outgoing page's typed text into string fields and then rebuilds
 * the whole content layout, so builders can put that text back. Server calls go through
 * sendBizRaw, which wraps a JSON payload in a raw business-data TL request and returns success,
 * message and the parsed JSON on the UI thread. Code requests go through GatAuthSecurity with
 * per-scene cooldowns, and a successful password change or reset logs the account out and opens
 * GatLoginActivity.
 */
package org.telegram.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import apkmanager.stringen.decode.StringDecoder;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatAccountSecurityActivity extends BaseFragment {
    /**
     * Width in dp of the design that every dp coordinate targets; scaleFactor is the screen width
     * divided by this, so a 411 dp wide screen gives about 1.096 and stretches every measurement
     * by that ratio.
     */
    private static final int DESIGN_WIDTH_DP = 375;
    private static final int TOP_BAR_HEIGHT_DP = 55;
    /**
     * Height in design dp of the blank spacer that each render puts at the top; it also offsets
     * the dp-based top bar, and it is close to the 175 source px (about 58.3 dp) where the slice
     * headers begin.
     */
    private static final int STATUS_OFFSET_DP = 59;
    /**
     * Source pixels per design dp. Slice coordinates are divided by 3, so the 1125 px wide source
     * backgrounds map exactly onto the 375 dp design width.
     */
    private static final float SOURCE_SCALE = 3f;
    /**
     * Extra dp added to the right and bottom of the frames in the dp-based composite controls, so
     * the background image extends past the input or label rectangle.
     */
    private static final int CONTROL_SHADOW_RIGHT_DP = 7;
    private static final int CONTROL_SHADOW_BOTTOM_DP = 7;
    /**
     * Page identifiers stored in currentPage and renderedPage; render() maps each one to a single
     * builder and treats any unknown value as the main page.
     */
    private static final int PAGE_MAIN = 0;
    private static final int PAGE_PHONE_CURRENT = 1;
    private static final int PAGE_PHONE_VERIFY = 2;
    private static final int PAGE_PHONE_NEW = 3;
    private static final int PAGE_CHANGE_LOGIN = 4;
    private static final int PAGE_FORGOT_CODE = 5;
    private static final int PAGE_FORGOT_RESET = 6;
    /**
     * Input types swapped by applyPasswordVisibility; the hidden type is also the starting type of
     * every password field.
     */
    private static final int PASSWORD_INPUT_TYPE_HIDDEN =
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
    private static final int PASSWORD_INPUT_TYPE_VISIBLE =
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
    /**
     * Eye toggle size in source pixels. It is passed through addViewPx and so divided by
     * SOURCE_SCALE: 108 by 82 becomes 36 by about 27.3 dp at scale 1.
     */
    private static final int PASSWORD_EYE_WIDTH_PX = 108;
    private static final int PASSWORD_EYE_HEIGHT_PX = 82;
    private static final String DEMO_ACCOUNT_PHONE = "";
    private static final String DEMO_RESET_PHONE = "";
    private static final String UNBOUND_PHONE_TEXT = "";
    private static final String SCENE_VERIFY_CURRENT_PHONE = "";
    private static final String SCENE_RESET_LOGIN_PASSWORD = "";
    private static final String SCENE_BIND_NEW_PHONE = "";

    /**
     * Container that render() empties and refills. Every Px helper adds to it, and the request
     * callbacks check it for null before rebuilding.
     */
    private FrameLayout content;
    /**
     * Status label, created only while a load or submit is in flight; refreshAccountSecurity
     * shows, hides and retitles it in place.
     */
    private TextView statusView;
    /**
     * The page the next render builds. renderedPage lags one render behind, so
     * rememberVisibleInputValues knows which page's inputs are still on screen.
     */
    private int currentPage = PAGE_MAIN;
    private int renderedPage = PAGE_MAIN;
    /**
     * Screen width over DESIGN_WIDTH_DP. It is set in createView before any view is built, and
     * every size helper multiplies by it.
     */
    private float scaleFactor = 1f;

    /**
     * Normalized phone shown on the current-phone page and used as the default code target;
     * resetPhone is the normalized number shown on the forgot-code page.
     */
    private String currentPhone = "";
    private String resetPhone = "";
    /**
     * Created on the first code request and closed in onFragmentDestroy.
     */
    private GatAuthSecurity smsSecurity;
    /**
     * References to inputs on the page currently shown. render clears codeInput and newPhoneInput
     * before rebuilding, so they stay null on pages whose builder does not create them.
     */
    private EditText codeInput;
    private EditText oldPasswordInput;
    private EditText newPasswordInput;
    private EditText confirmPasswordInput;
    private EditText newPhoneInput;
    private TextView resetPhoneView;
    /**
     * loading covers the initial account fetch, and submitting covers any verify or submit
     * request. Both show the status label, and submitting also makes the submit paths return
     * early.
     */
    private boolean loading;
    private boolean submitting;
    /**
     * Per-scene deadlines on the SystemClock.elapsedRealtime clock, before which no new code may
     * be requested. A value of 0 means no cooldown, and an expired deadline is reset to 0 when it
     * is read.
     */
    private long verifyCurrentPhoneCodeCooldownEndMs;
    private long bindNewPhoneCodeCooldownEndMs;
    private long resetLoginPasswordCodeCooldownEndMs;
    /**
     * Scene whose code request is in flight. While it is non-empty, sendCode refuses requests for
     * every scene.
     */
    private String sendingCodeScene = "";
    /**
     * Text saved from inputs when their page is replaced and put back by the builders. The codes
     * are wiped by clearVerificationCodes and after successful submits.
     */
    private String verifyCurrentPhoneCode = "";
    private String bindNewPhoneValue = "";
    private String bindNewPhoneCode = "";
    private String resetLoginPasswordCode = "";
    private String changeOldPasswordValue = "";
    private String changeNewPasswordValue = "";
    private String changeConfirmPasswordValue = "";
    private String resetNewPasswordValue = "";
    private String resetConfirmPasswordValue = "";
    /**
     * Eye toggle state for each password field. The toggle callbacks write these, so a re-render
     * shows each field the way the user last left it.
     */
    private boolean oldPasswordVisible;
    private boolean newPasswordVisible;
    private boolean confirmPasswordVisible;
    private boolean resetNewPasswordVisible;
    private boolean resetConfirmPasswordVisible;

    /**
     * Builds the fragment view. scaleFactor must be computed before render because every helper
     * multiplies by it, and the debug page is applied before the first render so that page is
     * built directly. In debug mock mode both phones come from fixed values and no server load
     * happens. Otherwise the phones start from the logged-in user, and the server reply may
     * replace them.
     */
    @Override
    public View createView(Context context) {
        // The page draws its own header slices and back hit area, so the action bar is not added
        // to the fragment container.
        actionBar.setAddToContainer(false);
        updateScaleFactor();
        applyDebugQaPage();
        // Mock mode fills both phones with fixed numbers and skips the server load below.
        if (shouldUsePsdMock()) {
            currentPhone = StringDecoder._se_v1("").intern();
            resetPhone = StringDecoder._se_v1("").intern();
        } else {
            applyCurrentUserPhoneDefaults();
        }
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(0xffffffff);
        content = new FrameLayout(context);
        root.addView(content, LayoutHelper.createFrame(
                LayoutHelper.MATCH_PARENT,
                LayoutHelper.MATCH_PARENT));
        // The first render runs before the load starts, so the page appears at once with the
        // locally known phone.
        render(context);
        // The server load runs only outside mock mode, and its reply refreshes the page.
        if (!shouldUsePsdMock()) {
            loadAccountSecurity(context);
        }
        fragmentView = root;
        return fragmentView;
    }

    // Debug builds can open a specific page directly from a stored preference.
    private void applyDebugQaPage() {
        // Release builds never read the preference, so currentPage stays at PAGE_MAIN.
        if (!BuildVars.DEBUG_VERSION) {
            return;
        }
        SharedPreferences prefs = ApplicationLoader.applicationContext.getSharedPreferences(
                StringDecoder._se_v1("").intern(),
                Context.MODE_PRIVATE);
        // A missing or unmatched value leaves currentPage unchanged.
        String page = prefs.getString(StringDecoder._se_v1("").intern(), "");
        if (StringDecoder._se_v1("").intern().equals(page)) {
            currentPage = PAGE_PHONE_CURRENT;
        } else if (StringDecoder._se_v1("").intern().equals(page)) {
            currentPage = PAGE_PHONE_VERIFY;
        } else if (StringDecoder._se_v1("").intern().equals(page)) {
            currentPage = PAGE_PHONE_NEW;
        } else if (StringDecoder._se_v1("").intern().equals(page)) {
            currentPage = PAGE_CHANGE_LOGIN;
        } else if (StringDecoder._se_v1("").intern().equals(page)) {
            currentPage = PAGE_FORGOT_CODE;
        } else if (StringDecoder._se_v1("").intern().equals(page)) {
            currentPage = PAGE_FORGOT_RESET;
        }
    }

    @Override
    public String toString() {
        return StringDecoder._se_v1("").intern();
    }

    /**
     * Sub pages consume the back press: handleBack returns to the main page, and returning false
     * keeps the fragment from closing. Only on the main page does the base class decide.
     */
    @Override
    public boolean onBackPressed(boolean canCancel) {
        if (currentPage != PAGE_MAIN) {
            handleBack(fragmentView.getContext());
            return false;
        }
        return super.onBackPressed(canCancel);
    }

    /**
     * Closes the code requester, and wipes the code field and every saved verification code before
     * the fragment goes away.
     */
    @Override
    public void onFragmentDestroy() {
        if (smsSecurity != null) {
            smsSecurity.close();
        }
        clearVerificationCodes();
        super.onFragmentDestroy();
    }

    /**
     * Rebuilds the whole page for currentPage, and the order matters. First the outgoing page's
     * typed values are saved, while codeInput and the other references still point at its views.
     * Then those references are cleared and all views are removed, so stale views are neither read
     * nor updated. Each builder adds views in z order, later ones on top, and restores saved text.
     * For example, moving from PAGE_FORGOT_CODE to PAGE_FORGOT_RESET stores the typed code in
     * resetLoginPasswordCode before the code field disappears.
     */
    private void render(Context context) {
        rememberVisibleInputValues();
        codeInput = null;
        newPhoneInput = null;
        resetPhoneView = null;
        statusView = null;
        content.removeAllViews();
        content.setBackgroundColor(0xffffffff);
        View topSpacer = new View(context);
        topSpacer.setBackgroundColor(0xffffffff);
        // A width of -1 passes through scaleInt unchanged, so the spacer spans the full width and
        // is STATUS_OFFSET_DP tall.
        addView(content, topSpacer, -1, STATUS_OFFSET_DP, 0, 0);
        switch (currentPage) {
            case PAGE_PHONE_CURRENT:
                buildPhoneCurrent(context);
                break;
            case PAGE_PHONE_VERIFY:
                buildPhoneVerify(context);
                break;
            case PAGE_PHONE_NEW:
                buildPhoneNew(context);
                break;
            case PAGE_CHANGE_LOGIN:
                buildChangeLogin(context);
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
        // The status label is added last so it sits above the page, at design y 752 across the
        // full design width.
        if (loading || submitting) {
            statusView = text(context, loading ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), 12, 0xff777777, true);
            statusView.setGravity(Gravity.CENTER);
            addView(content, statusView, DESIGN_WIDTH_DP, 24, 0, 752);
        }
        // Recorded only after building, so the next render saves this page's inputs.
        renderedPage = currentPage;
    }

    /**
     * Draws a header in design dp rather than source px: a stretched bar image at
     * STATUS_OFFSET_DP, a back arrow 20 dp from the left that calls handleBack, and a white
     * shadowed title covering the whole bar width.
     */
    private void buildTopBar(Context context, String title) {
        addImage(content, context, R.drawable.im_security_top_bar, DESIGN_WIDTH_DP, TOP_BAR_HEIGHT_DP, 0, STATUS_OFFSET_DP, ImageView.ScaleType.FIT_XY);
        ImageView back = addImage(content, context, R.drawable.im_security_back_arrow, 18, 22, 20, 76, ImageView.ScaleType.FIT_CENTER);
        back.setClickable(true);
        back.setOnClickListener(v -> handleBack(context));
        TextView titleView = text(context, title, 19, 0xffffffff, true);
        titleView.setGravity(Gravity.CENTER);
        titleView.setShadowLayer(dpToPx(2), 0, dpToPx(1), 0x99000000);
        addView(content, titleView, DESIGN_WIDTH_DP, TOP_BAR_HEIGHT_DP, 0, STATUS_OFFSET_DP);
    }

    /**
     * Main page: the shell background and header, a panel with two rows that open
     * GatFriendSubpageActivity with types 3 and 2, and a second panel with three rows that set
     * currentPage to PAGE_PHONE_CURRENT, PAGE_CHANGE_LOGIN and PAGE_FORGOT_CODE. All numbers are
     * source px, so the first row's 937 by 182 background is about 312 by 61 dp at scale 1.
     */
    private void buildMain(Context context) {
        drawBlueShell(
                context,
                R.drawable.im_account_security_s1_013,
                R.drawable.im_account_security_s1_014,
                R.drawable.im_account_security_s1_012,
                R.drawable.im_account_security_s1_011,
                452,
                230,
                227,
                58);

        // Panel slice behind the two list rows.
        addSlicePx(context, R.drawable.im_account_security_panel_bg, 64, 443, 997, 465);
        addSecurityListRow(context, R.drawable.im_account_security_muted_list, StringDecoder._se_v1("").intern(), 472, 3);
        addSecurityListRow(context, R.drawable.im_account_security_blacklist, StringDecoder._se_v1("").intern(), 680, 2);

        // Panel behind the three navigation rows. Each call below passes the background, tile,
        // chevron and text slices, then their rectangles in that order, then the target page.
        addSlicePx(context, R.drawable.im_account_security_s1_010, 63, 942, 998, 802);
        addMainRowSlices(context, R.drawable.im_account_security_s1_009, R.drawable.im_account_security_s1_008, R.drawable.im_account_security_s1_007, R.drawable.im_account_security_s1_text_001, 100, 982, 937, 182, 161, 1024, 89, 90, 946, 1037, 46, 62, 309, 1046, 236, 45, PAGE_PHONE_CURRENT);
        addMainRowSlices(context, R.drawable.im_account_security_s1_006, R.drawable.im_account_security_s1_005, R.drawable.im_account_security_s1_004, R.drawable.im_account_security_s1_text_002, 100, 1204, 937, 182, 172, 1239, 78, 95, 946, 1259, 46, 62, 314, 1264, 284, 45, PAGE_CHANGE_LOGIN);
        addMainRowSlices(context, R.drawable.im_account_security_s1_003, R.drawable.im_account_security_s1_002, R.drawable.im_account_security_s1_001, R.drawable.im_account_security_s1_text_003, 100, 1430, 937, 182, 172, 1462, 78, 100, 946, 1485, 46, 62, 311, 1490, 188, 45, PAGE_FORGOT_CODE);
    }

    /**
     * Shows the current phone centered over its chip, and a button that only switches to
     * PAGE_PHONE_VERIFY; no request is sent at this step. The phone text is sized as 48 source px,
     * which addCenteredValuePx turns into 16 scaled dp.
     */
    private void buildPhoneCurrent(Context context) {
        drawBlueShell(
                context,
                R.drawable.im_account_security_s2_007,
                R.drawable.im_account_security_s2_006,
                R.drawable.im_account_security_s2_005,
                R.drawable.im_account_security_s2_004,
                421,
                230,
                282,
                58);

        addSlicePx(context, R.drawable.im_account_security_s2_003, 63, 462, 998, 802);
        addSlicePx(context, R.drawable.im_account_security_s2_text_002, 446, 563, 232, 45);
        addSlicePx(context, R.drawable.im_account_security_s2_002, 364, 662, 396, 134);
        // The number is drawn over the chip slice in the same rectangle.
        addCenteredValuePx(context, displayPhone(currentPhone), 364, 662, 396, 134, 48, 0xff000000, true);
        addSkinButtonPx(
                context,
                R.drawable.im_account_security_s2_001,
                403,
                942,
                318,
                100,
                StringDecoder._se_v1("").intern(),
                16,
                0xffffffff,
                () -> {
                    currentPage = PAGE_PHONE_VERIFY;
                    render(context);
                });
    }

    /**
     * Code-entry page for the current phone. The code input spans source x 200 to 924 and the
     * send-code button starts at 750, so the input's 174 px right padding (924 − 750) keeps typed
     * digits from running under the button. The main button passes the typed code and a fixed
     * scene to verifyCodeAndProceed, which opens PAGE_PHONE_NEW on success.
     */
    private void buildPhoneVerify(Context context) {
        drawBlueShell(
                context,
                R.drawable.im_account_security_s3_008,
                R.drawable.im_account_security_s3_007,
                R.drawable.im_account_security_s3_006,
                R.drawable.im_account_security_s3_005,
                421,
                230,
                282,
                58);

        addSlicePx(context, R.drawable.im_account_security_s3_004, 63, 462, 998, 802);
        addSlicePx(context, R.drawable.im_account_security_s3_text_004, 277, 563, 571, 45);
        addSlicePx(context, R.drawable.im_account_security_s3_003, 200, 663, 724, 144);
        codeInput = addCodeInputPx(context, 200, 663, 724, 144, StringDecoder._se_v1("").intern());
        // Restores a code typed before an earlier re-render, such as the one that shows the
        // submitting label.
        restoreInputText(codeInput, verifyCurrentPhoneCode);
        addCodeButtonPx(context, R.drawable.im_account_security_s3_002, 750, 675, 161, 101, StringDecoder._se_v1("").intern());
        addSkinButtonPx(
                context,
                R.drawable.im_account_security_s3_001,
                465,
                967,
                230,
                100,
                submitting ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(),
                16,
                0xffffffff,
                () -> verifyCodeAndProceed(context, StringDecoder._se_v1("").intern(), PAGE_PHONE_NEW));
    }

    /**
     * New-phone page: a phone input and a code input, each restored from the values saved when
     * this page was last replaced. Its send-code button uses a scene for which sendCode validates
     * and remembers the typed phone. The main button calls changeBoundPhone, and the phone is
     * validated again inside submit.
     */
    private void buildPhoneNew(Context context) {
        drawBlueShell(
                context,
                R.drawable.im_account_security_s4_010,
                R.drawable.im_account_security_s4_009,
                R.drawable.im_account_security_s4_008,
                R.drawable.im_account_security_s4_007,
                421,
                230,
                282,
                58);

        addSlicePx(context, R.drawable.im_account_security_s4_006, 63, 462, 998, 802);
        addSlicePx(context, R.drawable.im_account_security_s4_text_006, 205, 537, 283, 45);
        addSlicePx(context, R.drawable.im_account_security_s4_005, 200, 600, 724, 144);
        // Small icon inside the right end of the phone field. The phone input's 135 px right
        // padding ends the text at x 789 (200 + 724 − 135), before the icon's 831.
        addSlicePx(context, R.drawable.im_account_security_s4_004, 831, 629, 60, 59);
        newPhoneInput = addTextInputPx(context, 200, 600, 724, 144, StringDecoder._se_v1("").intern(), true);
        restoreInputText(newPhoneInput, bindNewPhoneValue);

        addSlicePx(context, R.drawable.im_account_security_s4_text_005, 204, 785, 140, 45);
        addSlicePx(context, R.drawable.im_account_security_s4_003, 200, 852, 724, 144);
        codeInput = addCodeInputPx(context, 200, 852, 724, 144, StringDecoder._se_v1("").intern());
        restoreInputText(codeInput, bindNewPhoneCode);
        addCodeButtonPx(context, R.drawable.im_account_security_s4_002, 750, 864, 161, 101, StringDecoder._se_v1("").intern());
        addSkinButtonPx(
                context,
                R.drawable.im_account_security_s4_001,
                465,
                1078,
                230,
                100,
                StringDecoder._se_v1("").intern(),
                16,
                0xffffffff,
                () -> changeBoundPhone(context));
    }

    /**
     * Change-password page. The label and field slices go down first, then transparent password
     * inputs over the same rectangles, then eye toggles near each field's right end, so the
     * toggles sit above the inputs and receive taps. Inputs are restored from the change* values
     * and toggles from the *Visible flags; the main button runs changeLoginPassword.
     */
    private void buildChangeLogin(Context context) {
        drawPlainHeader(
                context,
                R.drawable.im_account_security_s5_010,
                R.drawable.im_account_security_s5_008,
                R.drawable.im_account_security_s5_009,
                395,
                232,
                341,
                59);

        addSlicePx(context, R.drawable.im_account_security_s5_text_007, 114, 402, 192, 47);
        addSlicePx(context, R.drawable.im_account_security_s5_007, 86, 470, 937, 131);
        addSlicePx(context, R.drawable.im_account_security_s5_text_005, 114, 702, 160, 46);
        addSlicePx(context, R.drawable.im_account_security_s5_005, 86, 770, 937, 131);
        addSlicePx(context, R.drawable.im_account_security_s5_text_003, 114, 1002, 275, 47);
        addSlicePx(context, R.drawable.im_account_security_s5_003, 86, 1070, 937, 131);

        // Each input's rectangle matches its background slice, so the field image shows through
        // the transparent input.
        oldPasswordInput = addPasswordInputPx(context, 86, 470, 937, 131, StringDecoder._se_v1("").intern());
        newPasswordInput = addPasswordInputPx(context, 86, 770, 937, 131, StringDecoder._se_v1("").intern());
        confirmPasswordInput = addPasswordInputPx(context, 86, 1070, 937, 131, StringDecoder._se_v1("").intern());
        restoreInputText(oldPasswordInput, changeOldPasswordValue);
        restoreInputText(newPasswordInput, changeNewPasswordValue);
        restoreInputText(confirmPasswordInput, changeConfirmPasswordValue);
        // Each toggle starts from its saved flag and writes changes back through its callback, so
        // visibility survives a re-render.
        addPasswordVisibilityTogglePx(context, oldPasswordInput, 876, 486, oldPasswordVisible, visible -> oldPasswordVisible = visible);
        addPasswordVisibilityTogglePx(context, newPasswordInput, 876, 788, newPasswordVisible, visible -> newPasswordVisible = visible);
        addPasswordVisibilityTogglePx(context, confirmPasswordInput, 876, 1088, confirmPasswordVisible, visible -> confirmPasswordVisible = visible);
        addSkinButtonPx(
                context,
                R.drawable.im_account_security_s5_001,
                475,
                1353,
                183,
                100,
                submitting ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(),
                16,
                0xffffffff,
                () -> changeLoginPassword(context));
    }

    /**
     * Forgot-password page: it shows resetPhone and a code field with a send button.
     * resetPhoneView is kept so refreshAccountSecurity can update the number in place when the
     * server reply arrives. The main button checks the code with verifyCodeAndProceed and, on
     * success, opens PAGE_FORGOT_RESET; the render that does so saves the typed code into
     * resetLoginPasswordCode.
     */
    private void buildForgotCode(Context context) {
        drawPlainHeader(
                context,
                R.drawable.im_account_security_s6_007,
                R.drawable.im_account_security_s6_005,
                R.drawable.im_account_security_s6_006,
                453,
                232,
                225,
                58);

        addSlicePx(context, R.drawable.im_account_security_s6_text_003, 249, 450, 636, 45);
        addSlicePx(context, R.drawable.im_account_security_s6_004, 370, 589, 393, 117);
        resetPhoneView = addCenteredValuePx(context, displayPhone(resetPhone), 370, 589, 393, 117, 48, 0xff000000, true);
        addSlicePx(context, R.drawable.im_account_security_s6_003, 210, 780, 724, 144);
        // Same overlap as the verify page: 210 + 724 − 760 also leaves the 174 px the code input
        // pads on its right.
        codeInput = addCodeInputPx(context, 210, 780, 724, 144, StringDecoder._se_v1("").intern());
        restoreInputText(codeInput, resetLoginPasswordCode);
        addCodeButtonPx(context, R.drawable.im_account_security_s6_002, 760, 792, 161, 101, StringDecoder._se_v1("").intern());
        addSkinButtonPx(
                context,
                R.drawable.im_account_security_s6_001,
                475,
                1084,
                230,
                100,
                submitting ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(),
                16,
                0xffffffff,
                () -> verifyCodeAndProceed(context, StringDecoder._se_v1("").intern(), PAGE_FORGOT_RESET));
    }

    /**
     * Reset page with only the new-password and confirmation fields. There is no code input, so
     * resetLoginPassword and submit take the code from resetLoginPasswordCode, saved when the
     * forgot-code page was replaced. The fields sit 8 px to the right of the change-password
     * layout, and the eye toggles move with them.
     */
    private void buildForgotReset(Context context) {
        drawPlainHeader(
                context,
                R.drawable.im_account_security_s7_008,
                R.drawable.im_account_security_s7_006,
                R.drawable.im_account_security_s7_007,
                453,
                232,
                225,
                58);

        addSlicePx(context, R.drawable.im_account_security_s7_text_005, 122, 416, 160, 46);
        addSlicePx(context, R.drawable.im_account_security_s7_005, 94, 484, 937, 131);
        addSlicePx(context, R.drawable.im_account_security_s7_text_003, 122, 716, 275, 47);
        addSlicePx(context, R.drawable.im_account_security_s7_003, 94, 784, 937, 131);

        newPasswordInput = addPasswordInputPx(context, 94, 484, 937, 131, StringDecoder._se_v1("").intern());
        confirmPasswordInput = addPasswordInputPx(context, 94, 784, 937, 131, StringDecoder._se_v1("").intern());
        restoreInputText(newPasswordInput, resetNewPasswordValue);
        restoreInputText(confirmPasswordInput, resetConfirmPasswordValue);
        addPasswordVisibilityTogglePx(context, newPasswordInput, 884, 502, resetNewPasswordVisible, visible -> resetNewPasswordVisible = visible);
        addPasswordVisibilityTogglePx(context, confirmPasswordInput, 884, 802, resetConfirmPasswordVisible, visible -> resetConfirmPasswordVisible = visible);
        addSkinButtonPx(
                context,
                R.drawable.im_account_security_s7_001,
                483,
                1067,
                183,
                100,
                submitting ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(),
                16,
                0xffffffff,
                () -> resetLoginPassword(context));
    }

    /**
     * Full-width background of 1125 by 2261 source px starting at y 175, which at scale 1 is 375
     * by about 753.7 dp starting near 58.3 dp. The header slices follow, with the back arrow at y
     * 225.
     */
    private void drawBlueShell(Context context, int bgRes, int headerBgRes, int backRes, int titleRes, int titleX, int titleY, int titleWidth, int titleHeight) {
        addSlicePx(context, bgRes, 0, 175, 1125, 2261);
        drawHeaderSlices(context, headerBgRes, backRes, titleRes, 225, titleX, titleY, titleWidth, titleHeight);
    }

    /**
     * Header only, without the full background, with the back arrow at y 232.
     */
    private void drawPlainHeader(Context context, int headerBgRes, int backRes, int titleRes, int titleX, int titleY, int titleWidth, int titleHeight) {
        drawHeaderSlices(context, headerBgRes, backRes, titleRes, 232, titleX, titleY, titleWidth, titleHeight);
    }

    /**
     * Header bar, back arrow and title image, then a 145 by 166 px transparent hit area over the
     * header's left end. The hit area is added last so it sits above the images and takes the taps
     * that call handleBack.
     */
    private void drawHeaderSlices(Context context, int headerBgRes, int backRes, int titleRes, int backY, int titleX, int titleY, int titleWidth, int titleHeight) {
        addSlicePx(context, headerBgRes, 0, 175, 1125, 166);
        addSlicePx(context, backRes, 57, backY, 46, 62);
        addSlicePx(context, titleRes, titleX, titleY, titleWidth, titleHeight);
        addClickPx(context, 0, 175, 145, 166, () -> handleBack(context));
    }

    /**
     * Adds a drawable stretched with FIT_XY to exactly the given source-pixel rectangle, so the
     * slice fills its box whatever the drawable's own size.
     */
    private ImageView addSlicePx(Context context, int resId, int x, int y, int width, int height) {
        ImageView image = cutImage(context, resId, ImageView.ScaleType.FIT_XY);
        addViewPx(content, image, x, y, width, height);
        return image;
    }

    /**
     * Design-dp counterpart of addSlicePx. The arguments are width and height first, then x and y,
     * and sizes go through scaleInt instead of sourceDp.
     */
    private ImageView addImage(FrameLayout parent, Context context, int resId, int width, int height, int x, int y, ImageView.ScaleType scaleType) {
        ImageView image = cutImage(context, resId, scaleType);
        addView(parent, image, width, height, x, y);
        return image;
    }

    /**
     * Draws one main-menu row from four slices and covers the background rectangle with a click
     * area added last. A tap anywhere on the row sets currentPage to target and rebuilds the page.
     */
    private void addMainRowSlices(
            Context context,
            int bgRes,
            int tileRes,
            int chevronRes,
            int textRes,
            int bgX,
            int bgY,
            int bgWidth,
            int bgHeight,
            int tileX,
            int tileY,
            int tileWidth,
            int tileHeight,
            int chevronX,
            int chevronY,
            int chevronWidth,
            int chevronHeight,
            int textX,
            int textY,
            int textWidth,
            int textHeight,
            int target) {
        addSlicePx(context, bgRes, bgX, bgY, bgWidth, bgHeight);
        addSlicePx(context, tileRes, tileX, tileY, tileWidth, tileHeight);
        addSlicePx(context, chevronRes, chevronX, chevronY, chevronWidth, chevronHeight);
        addSlicePx(context, textRes, textX, textY, textWidth, textHeight);
        addClickPx(
                context,
                bgX,
                bgY,
                bgWidth,
                bgHeight,
                () -> {
                    currentPage = target;
                    render(context);
                });
    }

    /**
     * List row at source y: the icon at y + 29, the arrow at y + 51 and a single-line title at y +
     * 43. A click area over the whole 937 by 163 px background opens GatFriendSubpageActivity for
     * the given type with its bottom tab bar hidden. For y 472 the icon sits at 501 px, about 167
     * dp at scale 1.
     */
    private void addSecurityListRow(Context context, int iconRes, String title, int y, int type) {
        addSlicePx(context, R.drawable.im_account_security_row_bg, 100, y, 937, 163);
        addSlicePx(context, iconRes, 159, y + 29, 106, 101);
        addSlicePx(context, R.drawable.im_account_security_row_arrow, 946, y + 51, 46, 62);
        TextView titleView = text(context, title, 16, 0xff000000, true);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setSingleLine(true);
        addViewPx(content, titleView, 306, y + 43, 390, 78);
        addClickPx(
                context,
                100,
                y,
                937,
                163,
                () -> presentFragment(new GatFriendSubpageActivity(type).setShowBottomTabBar(false)));
    }

    /**
     * sizeSp is given in source px, so 48 / 3 rounds to 16 before text() scales it. The view is 18
     * px shorter than its box, never below 1, so it sits in the box's upper part; for example, a
     * 134 px box gives a 116 px tall label.
     */
    private TextView addCenteredValuePx(Context context, String value, int x, int y, int width, int height, int sizeSp, int color, boolean bold) {
        TextView view = text(context, value, Math.round(sizeSp / SOURCE_SCALE), color, bold);
        view.setGravity(Gravity.CENTER);
        view.setSingleLine(true);
        addViewPx(content, view, x, y, width, Math.max(1, height - 18));
        return view;
    }

    /**
     * Invisible clickable view over a rectangle. Callers add it after the slices it covers,
     * because later children of the FrameLayout are drawn and hit-tested on top.
     */
    private void addClickPx(Context context, int x, int y, int width, int height, Runnable action) {
        View clickArea = new View(context);
        clickArea.setClickable(true);
        clickArea.setOnClickListener(v -> action.run());
        addViewPx(content, clickArea, x, y, width, height);
    }

    /**
     * Numeric code input with a Done action. The 37 px left padding and 174 px right padding leave
     * space for the send button laid over its right end, and the input is 15 px shorter than its
     * background box.
     */
    private EditText addCodeInputPx(Context context, int x, int y, int width, int height, String hint) {
        EditText input = baseInput(context, hint);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setPadding(sourcePx(37), 0, sourcePx(174), 0);
        addViewPx(content, input, x, y, width, Math.max(1, height - 15));
        return input;
    }

    /**
     * Uses the phone keyboard when phoneInput is set, plain text otherwise. Same height rule as
     * the code input.
     */
    private EditText addTextInputPx(Context context, int x, int y, int width, int height, String hint, boolean phoneInput) {
        EditText input = baseInput(context, hint);
        input.setInputType(phoneInput ? InputType.TYPE_CLASS_PHONE : InputType.TYPE_CLASS_TEXT);
        input.setPadding(sourcePx(37), 0, sourcePx(135), 0);
        addViewPx(content, input, x, y, width, Math.max(1, height - 15));
        return input;
    }

    /**
     * Password input hidden from the start: both the input type and PasswordTransformationMethod
     * are set, so the text is masked before any toggle runs. The 150 px right padding clears the
     * eye toggle, which callers place 147 px from the field's right edge (86 + 937 − 876).
     */
    private EditText addPasswordInputPx(Context context, int x, int y, int width, int height, String hint) {
        EditText input = baseInput(context, hint);
        input.setInputType(PASSWORD_INPUT_TYPE_HIDDEN);
        input.setTransformationMethod(PasswordTransformationMethod.getInstance());
        input.setPadding(sourcePx(28), 0, sourcePx(150), 0);
        addViewPx(content, input, x, y, width, Math.max(1, height - 18));
        return input;
    }

    /**
     * Eye button for one password field. The one-element array holds the state that the click
     * lambda flips, since a captured local cannot be reassigned. Each click applies the new state
     * to the field and reports it through callback, so the fragment field keeps it across
     * re-renders. The first call makes the field match visible right away.
     */
    private void addPasswordVisibilityTogglePx(Context context, EditText input, int x, int y, boolean visible, PasswordVisibilityCallback callback) {
        ImageView eye = cutImage(context, R.drawable.im_security_eye_closed, ImageView.ScaleType.FIT_CENTER);
        final boolean[] isVisible = new boolean[] { visible };
        applyPasswordVisibility(input, eye, isVisible[0]);
        eye.setClickable(true);
        eye.setOnClickListener(v -> {
            isVisible[0] = !isVisible[0];
            applyPasswordVisibility(input, eye, isVisible[0]);
            callback.onChanged(isVisible[0]);
        });
        addViewPx(content, eye, x, y, PASSWORD_EYE_WIDTH_PX, PASSWORD_EYE_HEIGHT_PX);
    }

    // Switches the input type while keeping the current selection inside the text.
    private void applyPasswordVisibility(EditText input, ImageView eye, boolean visible) {
        if (input == null || eye == null) {
            return;
        }
        // The selection is captured before the type change because setInputType and
        // setTransformationMethod can move the cursor. A negative value, meaning no selection,
        // falls back to the end of the text.
        int selectionStart = input.getSelectionStart();
        int selectionEnd = input.getSelectionEnd();
        if (selectionStart < 0) {
            selectionStart = input.length();
        }
        if (selectionEnd < 0) {
            selectionEnd = selectionStart;
        }

        // setSingleLine is reapplied after the type change so the field keeps one line.
        input.setInputType(visible ? PASSWORD_INPUT_TYPE_VISIBLE : PASSWORD_INPUT_TYPE_HIDDEN);
        input.setSingleLine(true);
        input.setTransformationMethod(visible ? null : PasswordTransformationMethod.getInstance());

        // Clamped to the current length and ordered, so setSelection never gets an index past the
        // end or a reversed range. For example, a saved selection of 8..3 on a 5-character text
        // becomes 3..5.
        int length = input.length();
        selectionStart = Math.max(0, Math.min(selectionStart, length));
        selectionEnd = Math.max(0, Math.min(selectionEnd, length));
        if (selectionStart > selectionEnd) {
            int swap = selectionStart;
            selectionStart = selectionEnd;
            selectionEnd = swap;
        }
        input.setSelection(selectionStart, selectionEnd);
        eye.setImageResource(visible ? R.drawable.im_security_eye_open : R.drawable.im_security_eye_closed);
        eye.setContentDescription(visible ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
    }

    /**
     * Common style for the Px inputs: 48 source px text (16 dp times scaleFactor), single line and
     * vertically centered, black text on a transparent background so the slice underneath forms
     * the visible field.
     */
    private EditText baseInput(Context context, String hint) {
        EditText input = new EditText(context);
        input.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sourceDp(48));
        input.setTextColor(0xff000000);
        input.setHint(hint);
        input.setHintTextColor(0xff9a9a9a);
        input.setSingleLine(true);
        input.setIncludeFontPadding(false);
        input.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        input.setBackgroundColor(Color.TRANSPARENT);
        return input;
    }

    /**
     * Design-dp field built inside its own frame. The frame is enlarged by the shadow margins and
     * filled with the background image, while the input keeps the unenlarged width and height. An
     * optional icon is vertically centered 12 units in from the input's right edge: with width
     * 312, height 38 and a 36 by 22 icon, it lands at left 264, top 8. The input's right padding
     * grows to 48 so text stays clear of it.
     */
    private EditText addInputField(Context context, int x, int y, int width, int height, int bgRes, String hint, boolean password, int iconRes) {
        FrameLayout field = new FrameLayout(context);
        addView(content, field, width + CONTROL_SHADOW_RIGHT_DP, height + CONTROL_SHADOW_BOTTOM_DP, x, y);
        field.addView(cutImage(context, bgRes, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(-1, -1));
        EditText input = new EditText(context);
        input.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFloat(15));
        input.setTextColor(0xff000000);
        input.setHint(hint);
        input.setHintTextColor(0xff9a9a9a);
        input.setSingleLine(true);
        input.setIncludeFontPadding(false);
        input.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        input.setPadding(dpToPx(10), 0, dpToPx(iconRes != 0 ? 48 : 4), 0);
        input.setBackgroundColor(Color.TRANSPARENT);
        input.setTypeface(AndroidUtilities.bold());
        input.setInputType(password ? PASSWORD_INPUT_TYPE_HIDDEN : InputType.TYPE_CLASS_TEXT);
        field.addView(input, LayoutHelper.createFrame(width, height, Gravity.LEFT | Gravity.TOP));
        if (iconRes != 0) {
            // The edit icon is drawn at 20 by 20, and any other icon at 36 by 22.
            int iconWidth = iconRes == R.drawable.im_account_security_edit_icon ? 20 : 36;
            int iconHeight = iconRes == R.drawable.im_account_security_edit_icon ? 20 : 22;
            field.addView(cutImage(context, iconRes, ImageView.ScaleType.FIT_CENTER),
                    LayoutHelper.createFrame(iconWidth, iconHeight, Gravity.LEFT | Gravity.TOP,
                            width - iconWidth - 12, (height - iconHeight) / 2, 0, 0));
        }
        return input;
    }

    /**
     * Label at x 38 and a 312 by 38 hidden password field at x 29 with the open-eye icon, both in
     * design dp.
     */
    private EditText addPasswordField(Context context, int labelY, int fieldY, String label, String hint) {
        TextView labelView = text(context, label, 17, 0xff000000, true);
        labelView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        addView(content, labelView, 220, 24, 38, labelY);
        return addInputField(context, 29, fieldY, 312, 38, R.drawable.im_account_security_password_field_bg, hint, true,
                R.drawable.im_account_security_eye_open);
    }

    /**
     * Centered bold value over a stretched chip background, framed with the same shadow margins as
     * addInputField.
     */
    private void addPhoneChip(Context context, String value, int x, int y, int width, int height, int bgRes, int sizeSp) {
        FrameLayout chip = new FrameLayout(context);
        addView(content, chip, width + CONTROL_SHADOW_RIGHT_DP, height + CONTROL_SHADOW_BOTTOM_DP, x, y);
        chip.addView(cutImage(context, bgRes, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(-1, -1));
        TextView label = text(context, value, sizeSp, 0xff000000, true);
        label.setGravity(Gravity.CENTER);
        chip.addView(label, LayoutHelper.createFrame(width, height, Gravity.LEFT | Gravity.TOP));
    }

    /**
     * Clickable frame with a stretched background and a centered label. While submitting, the
     * label shows a fixed busy text instead of title.
     */
    private FrameLayout addSmallButton(Context context, String title, int x, int y, int width, int height, int bgRes, Runnable action) {
        FrameLayout button = new FrameLayout(context);
        button.setClickable(true);
        button.setOnClickListener(v -> action.run());
        addView(content, button, width + CONTROL_SHADOW_RIGHT_DP, height + CONTROL_SHADOW_BOTTOM_DP, x, y);
        button.addView(cutImage(context, bgRes, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(-1, -1));
        TextView label = text(context, submitting ? StringDecoder._se_v1("").intern() : title, 12, 0xffffffff, true);
        label.setGravity(Gravity.CENTER);
        button.addView(label, LayoutHelper.createFrame(width, height, Gravity.LEFT | Gravity.TOP));
        return button;
    }

    /**
     * Receives each new visibility state from an eye toggle.
     */
    private interface PasswordVisibilityCallback {
        void onChanged(boolean visible);
    }

    /**
     * Send-code button tied to one scene. Its cooldown and in-flight state live in fragment
     * fields, so after a re-render the new button is set up by updateCodeButtonState with the
     * remaining seconds and resumes the once-per-second refresh. Taps go to sendCode with this
     * button and label so it can update them.
     */
    private FrameLayout addCodeButtonPx(Context context, int resId, int x, int y, int width, int height, String scene) {
        FrameLayout button = new FrameLayout(context);
        addViewPx(content, button, x, y, width, height);
        button.addView(cutImage(context, resId, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(-1, -1));

        TextView label = text(context, StringDecoder._se_v1("").intern(), 14, 0xff000000, true);
        label.setGravity(Gravity.CENTER);
        label.setSingleLine(true);
        button.addView(label, LayoutHelper.createFrame(-1, -1));
        button.setOnClickListener(v -> sendCode(context, scene, button, label));
        updateCodeButtonState(button, label, scene);
        return button;
    }

    /**
     * Main action button: a stretched background and a centered single-line label, with clicks
     * forwarded to action. It stays clickable while submitting; the submit paths themselves return
     * early in that state.
     */
    private FrameLayout addSkinButtonPx(
            Context context,
            int resId,
            int x,
            int y,
            int width,
            int height,
            String title,
            int sizeSp,
            int color,
            Runnable action) {
        FrameLayout button = new FrameLayout(context);
        button.setClickable(true);
        button.setOnClickListener(v -> action.run());
        addViewPx(content, button, x, y, width, height);
        button.addView(cutImage(context, resId, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(-1, -1));
        TextView label = text(context, title, sizeSp, color, true);
        label.setGravity(Gravity.CENTER);
        label.setSingleLine(true);
        button.addView(label, LayoutHelper.createFrame(-1, -1));
        return button;
    }

    /**
     * Design-dp code field that assigns codeInput directly: a 248 by 49 frame with a background, a
     * numeric input of 176 by 42 scaled units, and a send-code area at 182, 5 that calls sendCode
     * with a fixed scene and the area's label.
     */
    private void addCodeField(Context context, int x, int y) {
        FrameLayout field = new FrameLayout(context);
        addView(content, field, 248, 49, x, y);
        field.addView(cutImage(context, R.drawable.im_account_security_code_field_full_bg, ImageView.ScaleType.FIT_XY),
                LayoutHelper.createFrame(-1, -1));
        codeInput = new EditText(context);
        codeInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFloat(13));
        codeInput.setTextColor(0xff000000);
        codeInput.setHint(StringDecoder._se_v1("").intern());
        codeInput.setHintTextColor(0xff9a9a9a);
        codeInput.setSingleLine(true);
        codeInput.setIncludeFontPadding(false);
        codeInput.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        codeInput.setPadding(dpToPx(12), 0, 0, 0);
        codeInput.setBackgroundColor(Color.TRANSPARENT);
        codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        codeInput.setTypeface(AndroidUtilities.bold());
        field.addView(codeInput, LayoutHelper.createFrame(scaleInt(176), scaleInt(42), Gravity.LEFT | Gravity.TOP));

        FrameLayout codeButton = new FrameLayout(context);
        codeButton.setClickable(true);
        field.addView(codeButton, LayoutHelper.createFrame(scaleInt(55), scaleInt(32), Gravity.LEFT | Gravity.TOP, scaleInt(182), scaleInt(5), 0, 0));
        TextView code = text(context, StringDecoder._se_v1("").intern(), 11, 0xff000000, true);
        code.setGravity(Gravity.CENTER);
        codeButton.addView(code, LayoutHelper.createFrame(-1, -1));
        codeButton.setOnClickListener(v -> sendCode(context, StringDecoder._se_v1("").intern(), codeButton, code));
    }

    /**
     * Plain ImageView for a drawable; the helper that adds it sets its position and size.
     */
    private ImageView cutImage(Context context, int resId, ImageView.ScaleType scaleType) {
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(resId);
        imageView.setScaleType(scaleType);
        return imageView;
    }

    /**
     * sizeSp is treated as design dp and multiplied by scaleFactor, so 16 becomes about 17.5 on a
     * 411 dp wide screen.
     */
    private TextView text(Context context, String value, int sizeSp, int color, boolean bold) {
        TextView textView = new TextView(context);
        textView.setText(value);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFloat(sizeSp));
        textView.setTextColor(color);
        textView.setIncludeFontPadding(false);
        if (bold) {
            textView.setTypeface(AndroidUtilities.bold());
        }
        return textView;
    }

    // Positions a view using coordinates measured on the 3x design source.
    private void addViewPx(FrameLayout parent, View view, float x, float y, float width, float height) {
        // Each value goes through sourceDp, so x 57 source px becomes 19 dp at scale 1;
        // LayoutHelper.createFrame takes these values as dp.
        parent.addView(view, LayoutHelper.createFrame(
                sourceDp(width),
                sourceDp(height),
                Gravity.LEFT | Gravity.TOP,
                sourceDp(x),
                sourceDp(y), 0, 0));
    }

    /**
     * Negative values pass through unchanged, so LayoutHelper's MATCH_PARENT and WRAP_CONTENT
     * constants keep their meaning. Other values are multiplied and rounded; for example, 24 at
     * scale 1.096 gives 26.
     */
    private int scaleInt(int value) {
        if (value < 0) {
            return value;
        }
        return Math.round(value * scaleFactor);
    }

    /**
     * Scales a design dp value, then converts it to pixels with AndroidUtilities.dp.
     */
    private int dpToPx(float dp) {
        return AndroidUtilities.dp(dp * scaleFactor);
    }

    /**
     * Source px to device pixels: 37 px is 12.33 dp at scale 1 before AndroidUtilities.dp.
     */
    private int sourcePx(float px) {
        return AndroidUtilities.dp(sourceDp(px));
    }

    /**
     * Divide by 3, then apply scaleFactor. At any scale 1125 px works out to the screen width in
     * dp, because scaleFactor is that width over 375.
     */
    private float sourceDp(float px) {
        return px / SOURCE_SCALE * scaleFactor;
    }

    private float scaleFloat(float value) {
        return value * scaleFactor;
    }

    /**
     * Design-dp placement. The arguments are width, height, x, y, which is a different order from
     * addViewPx.
     */
    private void addView(FrameLayout parent, View view, int width, int height, int x, int y) {
        parent.addView(view, LayoutHelper.createFrame(
                scaleInt(width),
                scaleInt(height),
                Gravity.LEFT | Gravity.TOP,
                scaleInt(x),
                scaleInt(y), 0, 0));
    }

    /**
     * Filled rounded rectangle with a scaled corner radius; a stroke is added only when strokeDp
     * is positive.
     */
    private GradientDrawable roundRect(int fillColor, int radiusDp, int strokeColor, int strokeDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setCornerRadius(dpToPx(radiusDp));
        if (strokeDp > 0) {
            drawable.setStroke(dpToPx(strokeDp), strokeColor);
        }
        return drawable;
    }

    /**
     * Uses the display width in dp; if that reads as zero or less, the factor falls back to 1. A
     * 360 dp screen gives 0.96, shrinking every design measurement by 4 percent.
     */
    private void updateScaleFactor() {
        float widthDp = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        if (widthDp <= 0f) {
            widthDp = DESIGN_WIDTH_DP;
        }
        scaleFactor = widthDp / DESIGN_WIDTH_DP;
    }

    /**
     * Mock mode needs both a debug build and a stored boolean flag. Release builds always get
     * false, so they always load from the server.
     */
    private boolean shouldUsePsdMock() {
        if (!BuildVars.DEBUG_VERSION) {
            return false;
        }
        return ApplicationLoader.applicationContext.getSharedPreferences(
                StringDecoder._se_v1("").intern(),
                Context.MODE_PRIVATE).getBoolean(StringDecoder._se_v1("").intern(), false);
    }

    /**
     * Both phones start from the logged-in user's number, so the reset page shows that same number
     * until the server reply says otherwise.
     */
    private void applyCurrentUserPhoneDefaults() {
        currentPhone = currentAccountPhone();
        resetPhone = currentPhone;
    }

    /**
     * Normalized phone of the selected account's user, or an empty string when there is no current
     * user.
     */
    private String currentAccountPhone() {
        TLRPC.User user = UserConfig.getInstance(UserConfig.selectedAccount).getCurrentUser();
        return normalizePhone(user == null ? "" : user.phone);
    }

    /**
     * Fetches account security data. On success with data, applyAccountSecurityData updates the
     * phones; on failure with a message, a dialog shows it; a failure with an empty message is
     * silent. In every case loading is cleared and the page is refreshed when content exists.
     */
    private void loadAccountSecurity(Context context) {
        loading = true;
        sendBizRaw(StringDecoder._se_v1("").intern(), null, (success, message, data) -> {
            loading = false;
            if (success && data != null) {
                applyAccountSecurityData(data);
            } else if (!success && !TextUtils.isEmpty(message)) {
                showModal(StringDecoder._se_v1("").intern(), GatUserMessage.forDisplay(message, StringDecoder._se_v1("").intern()));
            }
            if (content != null) {
                refreshAccountSecurity(context);
            }
        });
    }

    /**
     * Merges server phones into the local ones, ignoring empty numbers and those isKnownDemoPhone
     * matches. A usable server reset phone wins. Otherwise resetPhone follows currentPhone when
     * the server sent a usable phone or no reset phone is known yet, and is kept in any other
     * case. For example, server phone X with no reset phone sets both to X, while an empty reply
     * leaves a non-empty resetPhone unchanged.
     */
    private void applyAccountSecurityData(JSONObject data) {
        boolean hasServerPhone = false;
        String serverPhone = usableServerPhone(data.optString(StringDecoder._se_v1("").intern(), ""));
        if (!TextUtils.isEmpty(serverPhone)) {
            currentPhone = serverPhone;
            hasServerPhone = true;
        }
        String serverResetPhone = usableServerPhone(data.optString(StringDecoder._se_v1("").intern(), ""));
        if (!TextUtils.isEmpty(serverResetPhone)) {
            resetPhone = serverResetPhone;
        } else if (hasServerPhone || TextUtils.isEmpty(resetPhone)) {
            resetPhone = currentPhone;
        }
    }

    /**
     * Returns the normalized number, or an empty string when it is empty or matches a value
     * isKnownDemoPhone checks.
     */
    private String usableServerPhone(String phone) {
        String normalized = normalizePhone(phone);
        if (TextUtils.isEmpty(normalized) || isKnownDemoPhone(normalized)) {
            return "";
        }
        return normalized;
    }

    /**
     * Compares the normalized number with two fixed values; a match makes usableServerPhone
     * discard it.
     */
    private boolean isKnownDemoPhone(String phone) {
        String normalized = normalizePhone(phone);
        return StringDecoder._se_v1("").intern().equals(normalized) || StringDecoder._se_v1("").intern().equals(normalized);
    }

    /**
     * Pages without a code input are rebuilt in full so they show the new phones. Pages with one
     * are only patched, updating the reset phone text and the status label, so the focused code
     * field and its cursor are left alone.
     */
    private void refreshAccountSecurity(Context context) {
        if (codeInput == null) {
            render(context);
            return;
        }
        if (resetPhoneView != null) {
            resetPhoneView.setText(displayPhone(resetPhone));
        }
        if (statusView != null) {
            statusView.setVisibility(loading || submitting ? View.VISIBLE : View.GONE);
            statusView.setText(loading ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
        }
    }

    // Sends a JSON payload through the raw business-data request and parses the JSON reply.
    private void sendBizRaw(String method, JSONObject params, BizRawCallback callback) {
        try {
            // When params is given, the method key is added to the caller's object itself, so the
            // object submit built carries it too.
            JSONObject payload = params == null ? new JSONObject() : params;
            payload.put(StringDecoder._se_v1("").intern(), method);
            TLRPC.TL_biz_invokeBizDataRaw request = new TLRPC.TL_biz_invokeBizDataRaw();
            request.biz_data = new TLRPC.TL_bizDataRaw();
            // The JSON text is sent as UTF-8 bytes inside the raw business-data request.
            request.biz_data.data = payload.toString().getBytes(StandardCharsets.UTF_8);
            // The reply handler posts to the UI thread, so every callback below runs there and may
            // touch views.
            ConnectionsManager.getInstance(UserConfig.selectedAccount).sendRequest(request, (response, error) ->
                    AndroidUtilities.runOnUIThread(() -> {
                        // A transport error reports its own text when present, or a fixed message
                        // otherwise; data is null on every failure path.
                        if (error != null) {
                            callback.onResult(false, TextUtils.isEmpty(error.text) ? StringDecoder._se_v1("").intern() : error.text, null);
                            return;
                        }
                        if (!(response instanceof TLRPC.TL_bizDataRaw)) {
                            callback.onResult(false, StringDecoder._se_v1("").intern(), null);
                            return;
                        }
                        try {
                            TLRPC.TL_bizDataRaw rawResponse = (TLRPC.TL_bizDataRaw) response;
                            // A null payload is parsed as an empty string, which JSONObject
                            // rejects, so it ends in the catch below as a failure.
                            JSONObject data = new JSONObject(new String(rawResponse.data != null ? rawResponse.data : new byte[0], StandardCharsets.UTF_8));
                            // ok comes from a boolean field of the reply, false when missing, and
                            // message from a string field. The whole object is passed as data,
                            // including when ok is false.
                            callback.onResult(data.optBoolean(StringDecoder._se_v1("").intern()), data.optString(StringDecoder._se_v1("").intern(), ""), data);
                        } catch (Exception e) {
                            callback.onResult(false, StringDecoder._se_v1("").intern(), null);
                        }
                    }), 2);
        } catch (Exception e) {
            // A failure while building or sending calls back immediately on the calling thread,
            // before this method returns.
            callback.onResult(false, StringDecoder._se_v1("").intern(), null);
        }
    }

    /**
     * Submits the phone change; the new phone is validated inside submit.
     */
    private void changeBoundPhone(Context context) {
        submit(context, StringDecoder._se_v1("").intern());
    }

    /**
     * Validates the three fields locally and shows the first problem in a dialog before any
     * request. Valid input goes to submit with a fixed scene, and submit reads the same fields
     * again.
     */
    private void changeLoginPassword(Context context) {
        if (submitting) {
            return;
        }
        String validationError = validateChangeLoginPassword(
                textValue(oldPasswordInput),
                textValue(newPasswordInput),
                textValue(confirmPasswordInput));
        if (!TextUtils.isEmpty(validationError)) {
            showModal(StringDecoder._se_v1("").intern(), validationError);
            return;
        }
        submit(context, StringDecoder._se_v1("").intern());
    }

    /**
     * Validates using the code saved from the forgot-code page, since this page has no code field.
     * If the code is missing, the dialog is shown and the user is sent back to PAGE_FORGOT_CODE;
     * any other error keeps the user on this page.
     */
    private void resetLoginPassword(Context context) {
        if (submitting) {
            return;
        }
        String newPassword = textValue(newPasswordInput);
        String confirmPassword = textValue(confirmPasswordInput);
        String validationError = validateResetLoginPassword(
                resetLoginPasswordCode,
                newPassword,
                confirmPassword);
        if (!TextUtils.isEmpty(validationError)) {
            showModal(StringDecoder._se_v1("").intern(), validationError);
            if (TextUtils.isEmpty(resetLoginPasswordCode)) {
                currentPage = PAGE_FORGOT_CODE;
                render(context);
            }
            return;
        }
        submit(context, StringDecoder._se_v1("").intern());
    }

    /**
     * Single submit path for the phone change and both password scenes. It gathers every field
     * into one request whatever the scene, then sets submitting and re-renders so buttons show
     * busy labels. On reply it clears submitting, applies returned data, and per scene updates the
     * phones, wipes saved values or logs out. It re-renders only when neither logout branch runs.
     */
    private void submit(Context context, String scene) {
        if (submitting) {
            return;
        }
        String code;
        // The scene checked here takes its code from resetLoginPasswordCode because its page has
        // no code field. Every other scene reads the code input on screen, or an empty string when
        // there is none.
        if (StringDecoder._se_v1("").intern().equals(scene)) {
            code = resetLoginPasswordCode;
        } else {
            code = textValue(codeInput);
        }
        String oldPassword = textValue(oldPasswordInput);
        String newPassword = textValue(newPasswordInput);
        String confirmPassword = textValue(confirmPasswordInput);
        // Empty when the current page has no phone input.
        String newPhone = normalizePhone(textValue(newPhoneInput));
        // Only the scene checked here validates the new phone before sending; invalid input stops
        // with a dialog and no request.
        if (StringDecoder._se_v1("").intern().equals(scene)) {
            String validationError = validateBindingPhone(newPhone);
            if (!TextUtils.isEmpty(validationError)) {
                showModal(StringDecoder._se_v1("").intern(), validationError);
                return;
            }
        }
        // All five fields go into the payload for every scene, and the two scenes below each add
        // one more fixed key-value pair.
        JSONObject params = new JSONObject();
        try {
            params.put(StringDecoder._se_v1("").intern(), code);
            params.put(StringDecoder._se_v1("").intern(), oldPassword);
            params.put(StringDecoder._se_v1("").intern(), newPassword);
            params.put(StringDecoder._se_v1("").intern(), confirmPassword);
            params.put(StringDecoder._se_v1("").intern(), newPhone);
            if (StringDecoder._se_v1("").intern().equals(scene)) {
                params.put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            } else if (StringDecoder._se_v1("").intern().equals(scene)) {
                params.put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            }
        } catch (Exception e) {
            showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            return;
        }
        // Set and rendered before sending, so the status label appears and later submits return
        // early until the reply clears the flag.
        submitting = true;
        render(context);
        sendBizRaw(scene, params, (success, message, data) -> {
            submitting = false;
            if (success) {
                if (data != null) {
                    applyAccountSecurityData(data);
                }
                // A successful call that carried a non-empty new phone makes it both the current
                // and the reset phone and writes it to the stored user. It also clears the saved
                // verify code, new phone and new-phone code, and resets two cooldowns so new codes
                // can be requested at once.
                if (StringDecoder._se_v1("").intern().equals(scene) && !TextUtils.isEmpty(newPhone)) {
                    currentPhone = newPhone;
                    resetPhone = newPhone;
                    updateCurrentUserPhone(newPhone);
                    verifyCurrentPhoneCode = "";
                    bindNewPhoneValue = "";
                    bindNewPhoneCode = "";
                    setCodeCooldownEndMs(StringDecoder._se_v1("").intern(), 0);
                    setCodeCooldownEndMs(StringDecoder._se_v1("").intern(), 0);
                }
                // Both password scenes wipe their saved fields and log out. Returning here skips
                // the re-render because the login screen replaces this one.
                if (StringDecoder._se_v1("").intern().equals(scene)) {
                    resetLoginPasswordCode = "";
                    resetNewPasswordValue = "";
                    resetConfirmPasswordValue = "";
                    logoutAfterLoginPasswordChange(context);
                    return;
                }
                if (StringDecoder._se_v1("").intern().equals(scene)) {
                    changeOldPasswordValue = "";
                    changeNewPasswordValue = "";
                    changeConfirmPasswordValue = "";
                    logoutAfterLoginPasswordChange(context);
                    return;
                }
                // Any success that did not log out returns to the main page.
                currentPage = PAGE_MAIN;
            } else if (!TextUtils.isEmpty(message)) {
                if (StringDecoder._se_v1("").intern().equals(scene)) {
                    // For this scene, the submitted phone and code are stored so the rebuilt page
                    // shows them again.
                    bindNewPhoneValue = newPhone;
                    bindNewPhoneCode = code;
                }
                showModal(StringDecoder._se_v1("").intern(), GatUserMessage.forDisplay(message, StringDecoder._se_v1("").intern()));
            }
            if (content != null) {
                render(context);
            }
        });
    }

    /**
     * Asks the server to check the typed code for scene and moves to nextPage only on success.
     * submitting blocks repeated taps, and the render before sending shows busy labels. Because
     * render saves and restores typed text, the code survives both re-renders.
     */
    private void verifyCodeAndProceed(Context context, String scene, int nextPage) {
        if (submitting) {
            return;
        }
        JSONObject params = new JSONObject();
        try {
            params.put(StringDecoder._se_v1("").intern(), scene);
            params.put(StringDecoder._se_v1("").intern(), codeInput == null ? "" : codeInput.getText().toString());
        } catch (Exception e) {
            showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            return;
        }
        submitting = true;
        render(context);
        sendBizRaw(StringDecoder._se_v1("").intern(), params, (success, message, data) -> {
            submitting = false;
            if (success) {
                // Entering the new-phone page clears bindNewPhoneCode, so its code field starts
                // empty instead of showing a code kept from an earlier visit.
                if (nextPage == PAGE_PHONE_NEW) {
                    bindNewPhoneCode = "";
                }
                // The render below runs with renderedPage still on this page, so it saves the
                // typed code before building nextPage.
                currentPage = nextPage;
            } else if (!TextUtils.isEmpty(message)) {
                showModal(StringDecoder._se_v1("").intern(), GatUserMessage.forDisplay(message, StringDecoder._se_v1("").intern()));
            }
            if (content != null) {
                render(context);
            }
        });
    }

    /**
     * Variant with no button or label to update.
     */
    private void sendCode(Context context, String scene) {
        sendCode(context, scene, null, null);
    }

    /**
     * Requests a verification code for scene. Only one request may be in flight across all scenes,
     * and a scene still in cooldown is ignored. The scene checked first sends to the typed new
     * phone, which must pass validateBindingPhone and is then saved. Other scenes use
     * phoneForScene and stop with a dialog when no number is known.
     */
    private void sendCode(Context context, String scene, FrameLayout button, TextView label) {
        if (!TextUtils.isEmpty(sendingCodeScene) || codeCooldownRemainingSeconds(scene) > 0) {
            return;
        }
        String targetPhone;
        if (StringDecoder._se_v1("").intern().equals(scene)) {
            targetPhone = normalizePhone(textValue(newPhoneInput));
            String validationError = validateBindingPhone(targetPhone);
            if (!TextUtils.isEmpty(validationError)) {
                showModal(StringDecoder._se_v1("").intern(), validationError);
                return;
            }
            // Saved so a re-render of the page restores the number the code was sent to.
            bindNewPhoneValue = targetPhone;
        } else {
            targetPhone = phoneForScene(scene);
            if (TextUtils.isEmpty(targetPhone)) {
                showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
                return;
            }
        }
        // Checked before the scene is marked busy, so this early exit never leaves buttons stuck
        // in the sending state.
        if (getParentActivity() == null) {
            return;
        }

        if (smsSecurity == null) {
            smsSecurity = new GatAuthSecurity(getParentActivity());
        }
        // Marked busy before the request, so the button shows the sending state and a second tap
        // returns at the guard above.
        sendingCodeScene = scene;
        updateCodeButtonState(button, label, scene);
        smsSecurity.requestAccountCode(targetPhone, scene, (success, cooldownSeconds) -> {
            // Cleared only if this scene is still the one marked, so a reply never wipes another
            // scene's mark.
            if (scene.equals(sendingCodeScene)) {
                sendingCodeScene = "";
            }
            // The cooldown comes from the reply: 60 seconds sets the deadline to now + 60000 ms,
            // while 0 starts no cooldown and lets the button enable again.
            if (cooldownSeconds > 0) {
                setCodeCooldownEndMs(scene, SystemClock.elapsedRealtime() + cooldownSeconds * 1000L);
            }
            updateCodeButtonState(button, label, scene);
        });
    }

    /**
     * Logs out the selected account, then starts GatLoginActivity in a new, cleared task so no
     * earlier screen remains on the back stack. The passed context is used when the fragment has
     * no parent activity, and FLAG_ACTIVITY_NEW_TASK allows starting from a context that is not an
     * activity.
     */
    private void logoutAfterLoginPasswordChange(Context context) {
        MessagesController.getInstance(UserConfig.selectedAccount).performLogout(1);
        Context launchContext = getParentActivity();
        if (launchContext == null) {
            launchContext = context;
        }
        Intent intent = new Intent(launchContext, GatLoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        launchContext.startActivity(intent);
    }

    /**
     * The first scene uses the typed new phone, the second uses resetPhone, and any other scene,
     * including unknown ones, uses currentPhone; each result is normalized.
     */
    private String phoneForScene(String scene) {
        if (StringDecoder._se_v1("").intern().equals(scene)) {
            return normalizePhone(textValue(newPhoneInput));
        }
        if (StringDecoder._se_v1("").intern().equals(scene)) {
            return normalizePhone(resetPhone);
        }
        return normalizePhone(currentPhone);
    }

    // Refreshes the code button every second while a request or cooldown is active.
    private void updateCodeButtonState(FrameLayout button, TextView label, String scene) {
        if (button == null || label == null) {
            return;
        }
        // The label shows the remaining seconds with a suffix during a cooldown, a sending text
        // while the request runs, and the default text otherwise. Disabled buttons are drawn at 65
        // percent opacity.
        int remainingSeconds = codeCooldownRemainingSeconds(scene);
        boolean isSending = scene.equals(sendingCodeScene);
        boolean enabled = !isSending && remainingSeconds <= 0;
        label.setText(remainingSeconds > 0 ? remainingSeconds + StringDecoder._se_v1("").intern()
                : isSending ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
        button.setEnabled(enabled);
        button.setClickable(enabled);
        button.setAlpha(enabled ? 1f : 0.65f);
        // The self-rescheduling loop runs only while busy. It stops once a re-render has detached
        // the button, because removeAllViews leaves the button without a parent; the replacement
        // button starts its own loop from addCodeButtonPx.
        if (isSending || remainingSeconds > 0) {
            AndroidUtilities.runOnUIThread(() -> {
                if (button.getParent() != null) {
                    updateCodeButtonState(button, label, scene);
                }
            }, 1000);
        }
    }

    /**
     * Rounds up, so 1500 ms left shows 2 and 1 ms shows 1. An elapsed deadline is reset to 0 so
     * later reads return at the first check.
     */
    private int codeCooldownRemainingSeconds(String scene) {
        long endMs = codeCooldownEndMs(scene);
        if (endMs <= 0) {
            return 0;
        }
        long remainingMs = endMs - SystemClock.elapsedRealtime();
        if (remainingMs <= 0) {
            setCodeCooldownEndMs(scene, 0);
            return 0;
        }
        return (int) ((remainingMs + 999) / 1000);
    }

    /**
     * Two scenes have their own deadline fields, and every other scene shares
     * verifyCurrentPhoneCodeCooldownEndMs. setCodeCooldownEndMs uses the same mapping, so reads
     * and writes for a scene reach the same field.
     */
    private long codeCooldownEndMs(String scene) {
        if (StringDecoder._se_v1("").intern().equals(scene)) {
            return bindNewPhoneCodeCooldownEndMs;
        }
        if (StringDecoder._se_v1("").intern().equals(scene)) {
            return resetLoginPasswordCodeCooldownEndMs;
        }
        return verifyCurrentPhoneCodeCooldownEndMs;
    }

    private void setCodeCooldownEndMs(String scene, long endMs) {
        if (StringDecoder._se_v1("").intern().equals(scene)) {
            bindNewPhoneCodeCooldownEndMs = endMs;
        } else if (StringDecoder._se_v1("").intern().equals(scene)) {
            resetLoginPasswordCodeCooldownEndMs = endMs;
        } else {
            verifyCurrentPhoneCodeCooldownEndMs = endMs;
        }
    }

    /**
     * Hides the keyboard, empties the code field on screen and clears all three saved codes.
     * Emptying the field matters: the next render saves whatever code is on screen, so a non-empty
     * field would put the code straight back.
     */
    private void clearVerificationCodes() {
        if (content != null) {
            AndroidUtilities.hideKeyboard(content);
        }
        if (codeInput != null) {
            codeInput.setText("");
        }
        verifyCurrentPhoneCode = "";
        bindNewPhoneCode = "";
        resetLoginPasswordCode = "";
    }

    /**
     * Every sub page goes straight back to PAGE_MAIN rather than to the previous step, and codes
     * are cleared first so none are kept. On the main page, the fragment closes.
     */
    private void handleBack(Context context) {
        clearVerificationCodes();
        if (currentPage == PAGE_MAIN) {
            finishFragment();
        } else {
            currentPage = PAGE_MAIN;
            render(context);
        }
    }

    /**
     * Dialog with a single button that only dismisses; nothing is shown when there is no parent
     * activity.
     */
    private void showModal(String title, String message) {
        if (getParentActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(StringDecoder._se_v1("").intern(), null);
        showDialog(builder.create());
    }

    /**
     * An empty number shows a fixed placeholder text instead.
     */
    private String displayPhone(String phone) {
        String normalized = normalizePhone(phone);
        return TextUtils.isEmpty(normalized) ? StringDecoder._se_v1("").intern() : normalized;
    }

    // Strips separators and a leading country prefix from the phone number.
    private String normalizePhone(String phone) {
        if (phone == null) {
            return "";
        }
        // Trims and removes two separator strings. Then a 14-character number with one 3-character
        // prefix, or a 13-character number with one 2-character prefix, is cut to its last 11
        // characters (14 − 3 and 13 − 2). Numbers of other lengths keep any prefix.
        String normalized = phone.trim()
                .replace(StringDecoder._se_v1("").intern(), "")
                .replace(StringDecoder._se_v1("").intern(), "");
        if (normalized.startsWith(StringDecoder._se_v1("").intern()) && normalized.length() == 14) {
            return normalized.substring(3);
        }
        if (normalized.startsWith(StringDecoder._se_v1("").intern()) && normalized.length() == 13) {
            return normalized.substring(2);
        }
        return normalized;
    }

    /**
     * Returns an error text, or an empty string when the phone is valid. Length counts the
     * normalized string: 5 characters fail, 6 and 20 pass, and 21 fail; the characters themselves
     * are not checked.
     */
    private String validateBindingPhone(String phone) {
        String normalized = normalizePhone(phone);
        if (TextUtils.isEmpty(normalized)) {
            return StringDecoder._se_v1("").intern();
        }
        int length = normalized.length();
        if (length < 6 || length > 20) {
            return StringDecoder._se_v1("").intern();
        }
        return "";
    }

    /**
     * Checks in order that the old password is present, both new fields are present, the new
     * password is 6 to 20 characters, and the confirmation is equal; the first failure decides the
     * message. The old password's length is never checked. Callers pass trimmed text, so spaces at
     * either end do not count.
     */
    private String validateChangeLoginPassword(String oldPassword, String newPassword, String confirmPassword) {
        if (TextUtils.isEmpty(oldPassword)) {
            return StringDecoder._se_v1("").intern();
        }
        if (TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(confirmPassword)) {
            return StringDecoder._se_v1("").intern();
        }
        int passwordLength = newPassword.length();
        if (passwordLength < 6 || passwordLength > 20) {
            return StringDecoder._se_v1("").intern();
        }
        if (!newPassword.equals(confirmPassword)) {
            return StringDecoder._se_v1("").intern();
        }
        return "";
    }

    /**
     * Same rules as the change validator, with the verification code taking the place of the old
     * password as the first required value.
     */
    private String validateResetLoginPassword(String code, String newPassword, String confirmPassword) {
        if (TextUtils.isEmpty(code)) {
            return StringDecoder._se_v1("").intern();
        }
        if (TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(confirmPassword)) {
            return StringDecoder._se_v1("").intern();
        }
        int passwordLength = newPassword.length();
        if (passwordLength < 6 || passwordLength > 20) {
            return StringDecoder._se_v1("").intern();
        }
        if (!newPassword.equals(confirmPassword)) {
            return StringDecoder._se_v1("").intern();
        }
        return "";
    }

    // Saves the inputs of the page being replaced so a re-render can restore them.
    private void rememberVisibleInputValues() {
        // Uses renderedPage rather than currentPage, because callers change currentPage before
        // calling render, so currentPage already names the next page. Each page saves only its own
        // fields; PAGE_MAIN and PAGE_PHONE_CURRENT have none.
        if (renderedPage == PAGE_PHONE_VERIFY) {
            verifyCurrentPhoneCode = textValue(codeInput);
            return;
        }
        if (renderedPage == PAGE_PHONE_NEW) {
            bindNewPhoneValue = textValue(newPhoneInput);
            bindNewPhoneCode = textValue(codeInput);
            return;
        }
        if (renderedPage == PAGE_FORGOT_CODE) {
            resetLoginPasswordCode = textValue(codeInput);
            return;
        }
        if (renderedPage == PAGE_CHANGE_LOGIN) {
            changeOldPasswordValue = textValue(oldPasswordInput);
            changeNewPasswordValue = textValue(newPasswordInput);
            changeConfirmPasswordValue = textValue(confirmPasswordInput);
            return;
        }
        if (renderedPage == PAGE_FORGOT_RESET) {
            resetNewPasswordValue = textValue(newPasswordInput);
            resetConfirmPasswordValue = textValue(confirmPasswordInput);
        }
    }

    /**
     * An empty value leaves the hint visible; otherwise the text is set and the cursor is placed
     * at its end.
     */
    private void restoreInputText(EditText input, String value) {
        if (input == null || TextUtils.isEmpty(value)) {
            return;
        }
        input.setText(value);
        input.setSelection(input.length());
    }

    /**
     * Stores the new number on the current user. An 11-character number with a certain leading
     * text gets a fixed prefix added; any other number is stored as normalized. The config is then
     * saved and the user is passed to MessagesController so other screens see the new phone.
     */
    private void updateCurrentUserPhone(String phone) {
        TLRPC.User user = UserConfig.getInstance(currentAccount).getCurrentUser();
        if (user == null) {
            return;
        }
        String normalized = normalizePhone(phone);
        user.phone = normalized.length() == 11 && normalized.startsWith(StringDecoder._se_v1("").intern())
                ? StringDecoder._se_v1("").intern() + normalized : normalized;
        UserConfig.getInstance(currentAccount).setCurrentUser(user);
        UserConfig.getInstance(currentAccount).saveConfig(true);
        MessagesController.getInstance(currentAccount).putUser(user, false);
    }

    /**
     * Trimmed text of an input, or an empty string for a null reference.
     */
    private String textValue(EditText input) {
        return input == null ? "" : input.getText().toString().trim();
    }

    /**
     * ok and message come from the reply. data is the parsed reply object, and it is null on every
     * transport or parsing failure.
     */
    private interface BizRawCallback {
        void onResult(boolean ok, String message, JSONObject data);
    }
}

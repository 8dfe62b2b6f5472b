/*
 * Builds a full-screen lock passcode settings page out of positioned image slices and transparent
 * tap areas, and keeps it in step with the local lock controller and a server settings record. One
 * integer page state picks which of four layouts render draws, and each state change empties the
 * content frame and redraws it. Setting a passcode takes two six-digit entries that must match.
 * Only then does saveLockSettings send the settings, and on success it stores the passcode through
 * GatLockPasswordController. Server traffic goes through sendBizRaw, which wraps a JSON payload in
 * a raw TL request and hands the parsed reply to a BizRawCallback on the UI thread.
 */
package org.telegram.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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

public class GatLockPasswordActivity extends BaseFragment {

    /**
     * Width in dp that the slice coordinates target. The 1125-pixel source drawn at 3x maps onto
     * this width.
     */
    private static final int DESIGN_WIDTH_DP = 375;
    private static final float SOURCE_SCALE = 3.0f;

    /**
     * Page states that render switches on. Moves between them happen in the tap handlers, in
     * handleBack and after server replies.
     */
    private static final int PAGE_INTRO = 0;
    private static final int PAGE_SET = 1;
    private static final int PAGE_ENABLED = 2;
    private static final int PAGE_AUTO_OPTIONS = 3;

    /**
     * Frame that render empties and refills. Request callbacks redraw only when it is non-null.
     */
    private FrameLayout content;
    private int currentPage = PAGE_INTRO;

    /**
     * Set while a load or a save/disable request is outstanding, and render adds a status line for
     * either. savingSettings also makes save, disable and passcode handling return early.
     */
    private boolean loadingSettings;
    private boolean savingSettings;
    /**
     * When true, the server load is skipped and save and disable change only in-memory or local
     * controller state.
     */
    private boolean qaMatchPsd;

    private boolean changingPassword;
    /**
     * False while the first entry is typed, and true while the repeat entry is typed.
     */
    private boolean confirmingPasscode;
    private int lockRequestToken;
    /**
     * Comes from the local controller at start. After a server reply it is true only when both the
     * server flag and the local controller are on.
     */
    private boolean lockEnabled;

    /**
     * Fixed defaults, replaced by local controller keys or server values once these are read.
     */
    private String passwordType = StringDecoder._se_v1("").intern();
    private String autoLock = StringDecoder._se_v1("").intern();
    /**
     * First of the two passcode entries, kept until the repeat entry is compared with it.
     */
    private String firstPasscode = "";
    /**
     * Text of the entry being typed. It survives a redraw because addPasscodeInput puts it back
     * into the new field.
     */
    private String currentPasscodeInput = "";
    private EditText passcodeInput;
    /**
     * One view per digit box, refilled by addPasscodeDigitViews each time the set page is drawn.
     */
    private final TextView[] passcodeDigitViews = new TextView[6];
    /**
     * Delayed commit posted once a full entry is typed. The flag stops a second post for the same
     * entry, and cancelPendingPasscodeCommit clears both.
     */
    private Runnable pendingPasscodeCommit;
    private boolean passcodeCommitScheduled;

    /**
     * Ratio of the device width in dp to the design width. Every layout size and text size is
     * multiplied by it.
     */
    private float scaleFactor = 1.0f;

    /**
     * The debug state is read before any drawing, because qaMatchPsd decides whether local and
     * server settings are used at all. Local settings are applied before the first render, so an
     * enabled lock opens straight on the enabled page. The server load then redraws when its reply
     * arrives.
     */
    @Override
    public View createView(Context context) {
        actionBar.setAddToContainer(false);
        updateScaleFactor();
        readQaState(context);
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Color.WHITE);
        content = new FrameLayout(context);
        root.addView(content, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        if (!qaMatchPsd) {
            applyLocalLockSettings();
        }
        render(context);
        if (!qaMatchPsd) {
            loadLockSettings(context);
        }
        fragmentView = root;
        return fragmentView;
    }

    /**
     * On the intro page, or before any view exists, the base class handles back. Otherwise
     * handleBack either moves between pages or closes the fragment, and false is returned.
     */
    @Override
    public boolean onBackPressed(boolean back) {
        if (currentPage == PAGE_INTRO || fragmentView == null) {
            return super.onBackPressed(back);
        }
        handleBack(fragmentView.getContext());
        return false;
    }

    @Override
    public String toString() {
        return StringDecoder._se_v1("").intern();
    }

    /**
     * Example: a 411dp-wide display gives scaleFactor 411/375, about 1.096. A width of zero or
     * less would give a useless scale, so it falls back to the design width, which gives 1.0.
     */
    private void updateScaleFactor() {
        float deviceWidth = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        if (deviceWidth <= 0) {
            deviceWidth = DESIGN_WIDTH_DP;
        }
        scaleFactor = deviceWidth / DESIGN_WIDTH_DP;
    }

    // Layout coordinates are given in pixels of the 3x design source.
    private float sourceDp(float value) {
        // Example: 1125 source pixels / 3 = 375, and 375 × 1.096 is about 411dp, so the full
        // source width fills the screen.
        return value / SOURCE_SCALE * scaleFactor;
    }

    private int sourcePx(float value) {
        return AndroidUtilities.dp(sourceDp(value));
    }

    private void render(Context context) {
        // Cancelled first because the field that scheduled the commit is about to be removed.
        // Otherwise an entry finished just before a page change would still be committed
        // afterwards.
        cancelPendingPasscodeCommit();
        content.removeAllViews();
        content.setBackgroundColor(Color.WHITE);
        // White band over the top 185 source pixels, above the point where drawShell starts its
        // page image.
        View statusSpacer = new View(context);
        statusSpacer.setBackgroundColor(Color.WHITE);
        addViewPx(content, statusSpacer, 0, 0, 1125, 185);
        switch (currentPage) {
            case PAGE_SET:
                buildSetPassword(context);
                break;
            case PAGE_ENABLED:
                buildEnabled(context);
                break;
            case PAGE_AUTO_OPTIONS:
                buildAutoOptions(context);
                break;
            case PAGE_INTRO:
            default:
                buildIntro(context);
                break;
        }
        // The status line is added last, so it sits above every slice of the page.
        if (loadingSettings || savingSettings) {
            addLoadingStatus(context, loadingSettings ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
        }
    }

    /**
     * The tap area uses the same rectangle as the button slice at 400,1703 and is added after it,
     * so it is on top in the frame's z-order.
     */
    private void buildIntro(Context context) {
        drawBaseState1(context);
        addClickPx(context, 400, 1703, 320, 97, () -> beginSetPasscode(context, false));
    }

    private void buildSetPassword(Context context) {
        drawBaseState2(context);
        addPasscodeInput(context);
    }

    /**
     * Tap rectangles repeat the button slice rectangles from drawBaseState4. The first disables
     * the lock, the second starts a passcode change, and the wide row opens the auto-lock options.
     */
    private void buildEnabled(Context context) {
        drawBaseState4(context);
        addClickPx(context, 335, 466, 463, 114, () -> disableLockSettings(context));
        addClickPx(context, 335, 603, 463, 114, () -> beginSetPasscode(context, true));
        addClickPx(context, 117, 1104, 893, 114, () -> {
            currentPage = PAGE_AUTO_OPTIONS;
            render(context);
        });
    }

    /**
     * Same three areas as the enabled page, except that the wide row now closes the option list.
     * Each of the four option rows saves the lock as enabled with the current type and one fixed
     * auto-lock key. It passes no passcode, so saveLockSettings stores no new local passcode.
     */
    private void buildAutoOptions(Context context) {
        drawBaseState5(context);

        addClickPx(context, 335, 466, 463, 114, () -> disableLockSettings(context));
        addClickPx(context, 335, 603, 463, 114, () -> beginSetPasscode(context, true));
        addClickPx(context, 117, 1104, 893, 114, () -> {
            currentPage = PAGE_ENABLED;
            render(context);
        });
        addClickPx(context, 356, 1298, 463, 114, () -> {
            String selectedAutoLock = StringDecoder._se_v1("").intern();
            saveLockSettings(context, true, passwordType, selectedAutoLock, null);
        });
        addClickPx(context, 356, 1435, 463, 114, () -> {
            String selectedAutoLock = StringDecoder._se_v1("").intern();
            saveLockSettings(context, true, passwordType, selectedAutoLock, null);
        });
        addClickPx(context, 356, 1577, 463, 114, () -> {
            String selectedAutoLock = StringDecoder._se_v1("").intern();
            saveLockSettings(context, true, passwordType, selectedAutoLock, null);
        });
        addClickPx(context, 356, 1714, 463, 114, () -> {
            String selectedAutoLock = StringDecoder._se_v1("").intern();
            saveLockSettings(context, true, passwordType, selectedAutoLock, null);
        });
    }

    /**
     * Intro layout: the shell, a row of six boxes at y 679 with a small text slice in each, an
     * illustration, text blocks, and the start button slice at 400,1703 that buildIntro makes
     * tappable.
     */
    private void drawBaseState1(Context context) {
        drawShell(context,
                R.drawable.im_lock_s1_011,
                R.drawable.im_lock_s1_012,
                R.drawable.im_lock_s1_010,
                R.drawable.im_lock_s1_009);
        addSlicePx(context, R.drawable.im_lock_s1_007, 226, 679, 97, 127);
        addSlicePx(context, R.drawable.im_lock_s1_006, 343, 679, 97, 127);
        addSlicePx(context, R.drawable.im_lock_s1_005, 460, 679, 97, 127);
        addSlicePx(context, R.drawable.im_lock_s1_004, 578, 679, 97, 127);
        addSlicePx(context, R.drawable.im_lock_s1_003, 695, 679, 97, 127);
        addSlicePx(context, R.drawable.im_lock_s1_008, 812, 679, 97, 127);

        addSlicePx(context, R.drawable.im_lock_s1_text_006, 256, 724, 27, 26);
        addSlicePx(context, R.drawable.im_lock_s1_text_005, 374, 724, 27, 26);
        addSlicePx(context, R.drawable.im_lock_s1_text_004, 494, 724, 27, 26);
        addSlicePx(context, R.drawable.im_lock_s1_text_003, 609, 724, 27, 26);
        addSlicePx(context, R.drawable.im_lock_s1_text_002, 729, 724, 27, 26);
        addSlicePx(context, R.drawable.im_lock_s1_text_001, 844, 724, 27, 26);

        addSlicePx(context, R.drawable.im_lock_s1_002, 315, 970, 501, 320);
        addSlicePx(context, R.drawable.im_lock_s1_text_010, 433, 1441, 241, 45);
        addSlicePx(context, R.drawable.im_lock_s1_text_009, 192, 1519, 737, 82);

        addSlicePx(context, R.drawable.im_lock_s1_001, 400, 1703, 320, 97);
        addSlicePx(context, R.drawable.im_lock_s1_text_007, 441, 1727, 236, 46);
        addSlicePx(context, R.drawable.im_lock_s1_text_008, 113, 1945, 897, 85);
    }

    /**
     * Set page: the shell, a prompt slice and the six empty boxes at y 899. addPasscodeInput lays
     * the digits and the hidden field over these boxes.
     */
    private void drawBaseState2(Context context) {
        drawShell(context,
                R.drawable.im_lock_s2_011,
                R.drawable.im_lock_s2_012,
                R.drawable.im_lock_s2_010,
                R.drawable.im_lock_s2_009);
        addSlicePx(context, R.drawable.im_lock_s2_text_002, 417, 737, 331, 46);
        addSetDigitBoxes(context);
    }

    /**
     * Enabled page: buttons at y 466 and 603, explanatory text, and the auto-lock row at y 1104.
     * Its current value is drawn by addAutoLockLabel just left of the arrow slice at x 943.
     */
    private void drawBaseState4(Context context) {
        drawShell(context,
                R.drawable.im_lock_s4_008,
                R.drawable.im_lock_s4_009,
                R.drawable.im_lock_s4_007,
                R.drawable.im_lock_s4_006);
        addSlicePx(context, R.drawable.im_lock_s4_005, 261, 436, 603, 325);
        addSlicePx(context, R.drawable.im_lock_s4_004, 335, 466, 463, 114);
        addSlicePx(context, R.drawable.im_lock_s4_text_004, 396, 496, 273, 46);
        addSlicePx(context, R.drawable.im_lock_s4_003, 335, 603, 463, 114);
        addSlicePx(context, R.drawable.im_lock_s4_text_003, 452, 633, 215, 45);
        addSlicePx(context, R.drawable.im_lock_s4_text_006, 55, 798, 958, 32);
        addSlicePx(context, R.drawable.im_lock_s4_text_005, 54, 866, 860, 81);
        addSlicePx(context, R.drawable.im_lock_s4_002, 117, 1104, 893, 114);
        addSlicePx(context, R.drawable.im_lock_s4_text_002, 168, 1134, 211, 45);
        addAutoLockLabel(context);
        addSlicePx(context, R.drawable.im_lock_s4_001, 943, 1138, 39, 48);
    }

    /**
     * Options page: the enabled layout plus a panel from y 1268 holding four option buttons. Each
     * button gets a label from addAutoLockOptionLabel at the same top as its slice.
     */
    private void drawBaseState5(Context context) {
        drawShell(context,
                R.drawable.im_lock_s5_014,
                R.drawable.im_lock_s5_015,
                R.drawable.im_lock_s5_013,
                R.drawable.im_lock_s5_012);
        addSlicePx(context, R.drawable.im_lock_s5_011, 261, 436, 603, 325);
        addSlicePx(context, R.drawable.im_lock_s5_010, 335, 466, 463, 114);
        addSlicePx(context, R.drawable.im_lock_s5_text_008, 396, 496, 273, 46);
        addSlicePx(context, R.drawable.im_lock_s5_009, 335, 603, 463, 114);
        addSlicePx(context, R.drawable.im_lock_s5_text_007, 452, 633, 215, 45);
        addSlicePx(context, R.drawable.im_lock_s5_text_010, 55, 798, 958, 32);
        addSlicePx(context, R.drawable.im_lock_s5_text_009, 54, 866, 860, 81);
        addSlicePx(context, R.drawable.im_lock_s5_008, 117, 1104, 893, 114);
        addSlicePx(context, R.drawable.im_lock_s5_text_006, 168, 1134, 211, 45);
        addAutoLockLabel(context);
        addSlicePx(context, R.drawable.im_lock_s5_007, 939, 1143, 48, 39);
        addSlicePx(context, R.drawable.im_lock_s5_006, 561, 1222, 55, 47);
        addSlicePx(context, R.drawable.im_lock_s5_005, 282, 1268, 603, 591);
        addSlicePx(context, R.drawable.im_lock_s5_004, 356, 1298, 463, 114);
        addAutoLockOptionLabel(context, StringDecoder._se_v1("").intern(), 1298);
        addSlicePx(context, R.drawable.im_lock_s5_003, 356, 1435, 463, 114);
        addAutoLockOptionLabel(context, StringDecoder._se_v1("").intern(), 1435);
        addSlicePx(context, R.drawable.im_lock_s5_002, 356, 1577, 463, 114);
        addAutoLockOptionLabel(context, StringDecoder._se_v1("").intern(), 1577);
        addSlicePx(context, R.drawable.im_lock_s5_001, 356, 1714, 463, 114);
        addAutoLockOptionLabel(context, StringDecoder._se_v1("").intern(), 1714);
    }

    private void addAutoLockLabel(Context context) {
        // Right-aligned in the span from 650 to 935, so the text ends just before the arrow at x
        // 943 (or 939 on the options page). A single line keeps a long label from growing
        // downward.
        TextView value = textPx(context, autoLockLabel(), 36, 0xFF3F3F3F, false);
        value.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        value.setSingleLine(true);
        addViewPx(content, value, 650, 1118, 285, 70);
    }

    private void addAutoLockOptionLabel(Context context, String label, int top) {
        TextView value = textPx(context, label, 54, 0xFF3F3F3F, false);
        value.setLetterSpacing(0.04f);
        value.setGravity(Gravity.CENTER);
        value.setSingleLine(true);
        // Inset 12 source pixels from the button's left edge at 356 and 10 from its top, so the
        // 430×88 label sits inside the 463×114 button.
        addViewPx(content, value, 368, top + 10, 430, 88);
    }

    private void addSetDigitBoxes(Context context) {
        // The x positions step by 117 or 118 source pixels. addPasscodeDigitViews uses the same
        // positions, so each digit lands on its box.
        int[] x = new int[]{226, 343, 460, 578, 695, 812};
        int[] images = new int[]{
                R.drawable.im_lock_s2_007,
                R.drawable.im_lock_s2_006,
                R.drawable.im_lock_s2_005,
                R.drawable.im_lock_s2_004,
                R.drawable.im_lock_s2_003,
                R.drawable.im_lock_s2_008
        };
        for (int i = 0; i < x.length; i++) {
            addSlicePx(context, images[i], x[i], 899, 97, 127);
        }
    }

    /**
     * The field's rectangle, 210..915 by 872..1047, covers all six boxes (226..909 by 899..1026),
     * so a tap on any box reaches the field.
     */
    private void addPasscodeInput(Context context) {
        addPasscodeDigitViews(context);
        // Invisible input field laid over the digit boxes; the digits are drawn by passcodeDigitViews.
        passcodeInput = new EditText(context);
        passcodeInput.setBackgroundColor(Color.TRANSPARENT);
        passcodeInput.setTextColor(Color.TRANSPARENT);
        passcodeInput.setCursorVisible(false);
        passcodeInput.setSingleLine(true);
        passcodeInput.setGravity(Gravity.CENTER);
        passcodeInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The length filter blocks input beyond six characters, which is why the equality checks
        // below are enough to detect a full entry.
        passcodeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(requiredPasscodeLength())});
        passcodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // Puts back the entry after a redraw. This runs before the watcher is added, so restoring
        // the text schedules no commit.
        passcodeInput.setText(currentPasscodeInput);
        passcodeInput.setSelection(passcodeInput.length());
        passcodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                currentPasscodeInput = s.toString();
                updatePasscodeDigitViews();
                // Example: typing the sixth digit posts a commit of that snapshot 120 ms later. A
                // seventh key is blocked by the filter, and deleting a digit before the delay ends
                // cancels the commit through the else branch.
                if (currentPasscodeInput.length() == requiredPasscodeLength() && !passcodeCommitScheduled) {
                    passcodeCommitScheduled = true;
                    final String passcode = currentPasscodeInput;
                    // The runnable clears its own handle and flag before handling, because
                    // handlePasscodeFilled may call render, which would otherwise try to cancel
                    // it.
                    pendingPasscodeCommit = () -> {
                        pendingPasscodeCommit = null;
                        passcodeCommitScheduled = false;
                        handlePasscodeFilled(context, passcode);
                    };
                    AndroidUtilities.runOnUIThread(pendingPasscodeCommit, 120);
                } else if (currentPasscodeInput.length() != requiredPasscodeLength()) {
                    cancelPendingPasscodeCommit();
                }
            }
        });
        // Done submits at once, and submitPasscode cancels the delayed commit so the same entry is
        // not handled twice.
        passcodeInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE && currentPasscodeInput.length() == requiredPasscodeLength()) {
                submitPasscode(context, currentPasscodeInput);
                return true;
            }
            return false;
        });
        addViewPx(content, passcodeInput, 210, 872, 705, 175);
        // Focus and keyboard are delayed by 220 ms. The parent check skips them when a later
        // render has already taken the field out of the frame.
        AndroidUtilities.runOnUIThread(() -> {
            if (passcodeInput != null && passcodeInput.getParent() != null) {
                passcodeInput.requestFocus();
                AndroidUtilities.showKeyboard(passcodeInput);
            }
        }, 220);
    }

    private void addPasscodeDigitViews(Context context) {
        int[] x = new int[]{226, 343, 460, 578, 695, 812};
        // The whole array is cleared before it is filled, so no view from an earlier render is
        // updated.
        for (int i = 0; i < passcodeDigitViews.length; i++) {
            passcodeDigitViews[i] = null;
        }
        for (int i = 0; i < x.length; i++) {
            TextView digit = textPx(context, "", 54, Color.BLACK, true);
            digit.setGravity(Gravity.CENTER);
            digit.setIncludeFontPadding(false);
            passcodeDigitViews[i] = digit;
            addViewPx(content, digit, x[i], 899, 97, 127);
        }
        updatePasscodeDigitViews();
    }

    /**
     * One value serves the filter, the commit checks and the digit visibility. The box and digit
     * positions are fixed at six, so changing it alone would misalign them.
     */
    private int requiredPasscodeLength() {
        return 6;
    }

    /**
     * Works when nothing is pending, and still clears the flag.
     */
    private void cancelPendingPasscodeCommit() {
        if (pendingPasscodeCommit != null) {
            AndroidUtilities.cancelRunOnUIThread(pendingPasscodeCommit);
            pendingPasscodeCommit = null;
        }
        passcodeCommitScheduled = false;
    }

    private void updatePasscodeDigitViews() {
        int required = requiredPasscodeLength();
        for (int i = 0; i < passcodeDigitViews.length; i++) {
            TextView digit = passcodeDigitViews[i];
            if (digit == null) {
                continue;
            }
            // Each position below the entry length shows a fixed mask string and the rest are
            // blank. Null slots are skipped.
            digit.setText(i < currentPasscodeInput.length() ? StringDecoder._se_v1("").intern() : "");
            digit.setVisibility(i < required ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void addLoadingStatus(Context context, String message) {
        // Placed at y 2248 across the full 1125 width, near the bottom of the shell image, which
        // ends at 185 + 2251.
        TextView status = textPx(context, message, 36, 0xFF666666, true);
        status.setGravity(Gravity.CENTER);
        addViewPx(content, status, 0, 2248, 1125, 70);
    }

    /**
     * The page image below the header is drawn first, then the 166-pixel header, the back icon and
     * the title slice over it. The back tap area covers the left 145 pixels of the header.
     */
    private void drawShell(Context context, int contentTop, int red, int back, int tail) {
        addSlicePx(context, contentTop, 0, 185, 1125, 2251);
        addSlicePx(context, red, 0, 185, 1125, 166);
        addSlicePx(context, back, 57, 235, 48, 59);
        addSlicePx(context, tail, 450, 240, 228, 57);
        addClickPx(context, 0, 185, 145, 166, () -> handleBack(context));
    }

    private ImageView addSlicePx(Context context, int resId, int x, int y, int w, int h) {
        // FIT_XY stretches each slice to exactly its source rectangle, so slices line up with tap
        // areas that use the same numbers.
        ImageView view = cutImage(context, resId, ImageView.ScaleType.FIT_XY);
        addViewPx(content, view, x, y, w, h);
        return view;
    }

    private ImageView cutImage(Context context, int resId, ImageView.ScaleType scaleType) {
        ImageView image = new ImageView(context);
        image.setImageResource(resId);
        image.setScaleType(scaleType);
        return image;
    }

    private void addViewPx(FrameLayout parent, View view, float x, float y, float w, float h) {
        // All five values are source pixels passed through sourceDp, and createFrame receives the
        // results.
        parent.addView(view, LayoutHelper.createFrame(sourceDp(w), sourceDp(h), Gravity.LEFT | Gravity.TOP, sourceDp(x), sourceDp(y), 0, 0));
    }

    private TextView textPx(Context context, String text, int size, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(text);
        // The size is in source pixels and is set as dip after sourceDp. Example: 54 becomes 18dp
        // at scale 1.0.
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sourceDp(size));
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        if (bold) {
            view.setTypeface(AndroidUtilities.bold());
        }
        return view;
    }

    private void addClickPx(Context context, int x, int y, int w, int h, Runnable action) {
        // A blank clickable view. It must be added after the slices it covers so that it sits
        // above them.
        View hit = new View(context);
        hit.setClickable(true);
        hit.setOnClickListener(v -> action.run());
        addViewPx(content, hit, x, y, w, h);
    }

    // Debug-only state override used to preview the pages without a server round trip.
    private void readQaState(Context context) {
        qaMatchPsd = false;
        // Outside debug builds this returns unless the package name equals a fixed string, which
        // leaves qaMatchPsd false.
        if (!BuildVars.DEBUG_VERSION && !StringDecoder._se_v1("").intern().equals(context.getPackageName())) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences(StringDecoder._se_v1("").intern(), Context.MODE_PRIVATE);
        // The override flag comes from a private preferences file. When it is off, the normal
        // local and server paths run.
        qaMatchPsd = preferences.getBoolean(StringDecoder._se_v1("").intern(), false);
        if (!qaMatchPsd) {
            return;
        }

        passwordType = StringDecoder._se_v1("").intern();
        autoLock = StringDecoder._se_v1("").intern();
        // A stored state string chooses the starting page. Each pair of accepted strings maps to
        // one page, and any other value, including a missing one, opens the intro.
        String state = preferences.getString(StringDecoder._se_v1("").intern(), "");
        if (StringDecoder._se_v1("").intern().equals(state)
                || StringDecoder._se_v1("").intern().equals(state)) {
            currentPage = PAGE_SET;
            lockEnabled = false;
        } else if (StringDecoder._se_v1("").intern().equals(state)
                || StringDecoder._se_v1("").intern().equals(state)) {
            currentPage = PAGE_SET;
            lockEnabled = false;
        } else if (StringDecoder._se_v1("").intern().equals(state)
                || StringDecoder._se_v1("").intern().equals(state)) {
            currentPage = PAGE_ENABLED;
            lockEnabled = true;
        } else if (StringDecoder._se_v1("").intern().equals(state)
                || StringDecoder._se_v1("").intern().equals(state)) {
            currentPage = PAGE_AUTO_OPTIONS;
            lockEnabled = true;
        } else {
            currentPage = PAGE_INTRO;
            lockEnabled = false;
        }
        if (lockEnabled && getParentActivity() != null && getParentActivity().getIntent().getBooleanExtra(StringDecoder._se_v1("").intern(), false)) {
            GatLockPasswordController.saveLocalPasscode(StringDecoder._se_v1("").intern(), passwordType, autoLock);
        }
    }

    private void loadLockSettings(Context context) {
        // Sets the flag without redrawing here. The callback clears it, applies a successful
        // reply, shows a dialog only when an error message is present, and redraws.
        loadingSettings = true;
        BizRawCallback callback = (success, error, response) -> {
            loadingSettings = false;
            if (success && response != null) {
                applyLockSettings(response);
            } else if (!success && !TextUtils.isEmpty(error)) {
                String message = GatUserMessage.forDisplay(error, StringDecoder._se_v1("").intern());
                showModal(StringDecoder._se_v1("").intern(), message);
            }
            if (content != null) {
                render(context);
            }
        };
        sendBizRaw(StringDecoder._se_v1("").intern(), null, callback);
    }

    /**
     * The local controller alone decides the starting page here. When it is disabled, passwordType
     * and autoLock keep their defaults.
     */
    private void applyLocalLockSettings() {
        if (!GatLockPasswordController.isEnabled()) {
            lockEnabled = false;
            return;
        }
        lockEnabled = true;
        passwordType = GatLockPasswordController.passwordTypeKey();
        autoLock = GatLockPasswordController.autoLockKey();
        if (currentPage == PAGE_INTRO) {
            currentPage = PAGE_ENABLED;
        }
    }

    /**
     * The server cannot turn the lock on by itself, because lockEnabled also needs a locally
     * enabled controller. Example: the server reports enabled but no local passcode is stored, so
     * lockEnabled is false and an enabled or options page falls back to the intro.
     */
    private void applyLockSettings(JSONObject response) {
        boolean enabledFlag = response.optBoolean(StringDecoder._se_v1("").intern(), false);
        // optString falls back to the current values when a key is absent. When the local
        // controller is on, its type key wins over the server's.
        String serverPasswordType = response.optString(StringDecoder._se_v1("").intern(), passwordType);
        passwordType = GatLockPasswordController.isEnabled() ? GatLockPasswordController.passwordTypeKey() : serverPasswordType;
        autoLock = response.optString(StringDecoder._se_v1("").intern(), autoLock);
        lockEnabled = enabledFlag && GatLockPasswordController.isEnabled();
        if (TextUtils.isEmpty(passwordType)) {
            passwordType = StringDecoder._se_v1("").intern();
        }
        if (TextUtils.isEmpty(autoLock)) {
            autoLock = StringDecoder._se_v1("").intern();
        }
        if (lockEnabled) {
            // The local auto-lock setting follows the server value only while the lock is on.
            GatLockPasswordController.updateAutoLock(autoLock);
        }
        if (currentPage == PAGE_INTRO && lockEnabled) {
            currentPage = PAGE_ENABLED;
        } else if ((currentPage == PAGE_ENABLED || currentPage == PAGE_AUTO_OPTIONS) && !lockEnabled) {
            currentPage = PAGE_INTRO;
        }
    }

    private String autoLockLabel() {
        // Maps each known auto-lock key to a display label. A key that matches none of them gets
        // the same label as the default key.
        if (StringDecoder._se_v1("").intern().equals(autoLock)) return StringDecoder._se_v1("").intern();
        if (StringDecoder._se_v1("").intern().equals(autoLock)) return StringDecoder._se_v1("").intern();
        boolean matchesDefault = StringDecoder._se_v1("").intern().equals(autoLock);
        String defaultLabel = StringDecoder._se_v1("").intern();
        if (matchesDefault) return defaultLabel;
        if (StringDecoder._se_v1("").intern().equals(autoLock)) return StringDecoder._se_v1("").intern();
        if (StringDecoder._se_v1("").intern().equals(autoLock)) return StringDecoder._se_v1("").intern();
        if (StringDecoder._se_v1("").intern().equals(autoLock)) return StringDecoder._se_v1("").intern();
        return defaultLabel;
    }

    private void disableLockSettings(Context context) {
        // Debug mode disables the lock locally with no request. Otherwise the local passcode data
        // is removed only after the server confirms, and the render at the end shows the saving
        // status meanwhile.
        if (savingSettings) return;
        if (qaMatchPsd) {
            GatLockPasswordController.disableLocalPasscode();
            lockEnabled = false;
            currentPage = PAGE_INTRO;
            render(context);
            return;
        }
        savingSettings = true;
        BizRawCallback callback = (success, error, response) -> {
            savingSettings = false;
            if (success && response != null) {
                GatLockPasswordController.disableLocalPasscode();
                applyLockSettings(response);
                currentPage = PAGE_INTRO;
            } else if (!TextUtils.isEmpty(error)) {
                String message = GatUserMessage.forDisplay(error, StringDecoder._se_v1("").intern());
                showModal(StringDecoder._se_v1("").intern(), message);
            }
            if (content != null) {
                render(context);
            }
        };
        sendBizRaw(StringDecoder._se_v1("").intern(), null, callback);
        render(context);
    }

    /**
     * Clears both entries and the confirm step and sets the password type to a fixed value before
     * showing the set page. change is kept in changingPassword.
     */
    private void beginSetPasscode(Context context, boolean change) {
        changingPassword = change;
        passwordType = StringDecoder._se_v1("").intern();
        firstPasscode = "";
        currentPasscodeInput = "";
        confirmingPasscode = false;
        passcodeCommitScheduled = false;
        currentPage = PAGE_SET;
        render(context);
    }

    private void handlePasscodeFilled(Context context, String passcode) {
        // Ignored while a save is pending or when the entry is not exactly six characters long.
        if (savingSettings) return;
        if (passcode == null || passcode.length() != requiredPasscodeLength()) {
            return;
        }
        // First full entry: it is stored, and the redraw rebuilds the field empty because
        // currentPasscodeInput was cleared.
        if (!confirmingPasscode) {
            firstPasscode = passcode;
            confirmingPasscode = true;
            currentPasscodeInput = "";
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            render(context);
            return;
        }
        // Mismatch: everything goes back to the first step. The redraw runs before the dialog, so
        // the cleared boxes sit behind it.
        if (!TextUtils.equals(firstPasscode, passcode)) {
            if (passcodeInput != null) {
                AndroidUtilities.hideKeyboard(passcodeInput);
            }
            firstPasscode = "";
            currentPasscodeInput = "";
            confirmingPasscode = false;
            render(context);
            showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            return;
        }
        if (passcodeInput != null) {
            AndroidUtilities.hideKeyboard(passcodeInput);
        }
        // A match saves with the stored password type and the current auto-lock key.
        saveLockSettings(context, true, passwordType, autoLock, passcode);
    }

    private void submitPasscode(Context context, String passcode) {
        cancelPendingPasscodeCommit();
        handlePasscodeFilled(context, passcode);
    }

    /**
     * The options page returns to the enabled page. The set page returns to enabled or intro
     * depending on lockEnabled, so cancelling a change keeps the enabled page. Intro and enabled
     * close the fragment.
     */
    private void handleBack(Context context) {
        if (currentPage == PAGE_INTRO) {
            finishFragment();
        } else if (currentPage == PAGE_AUTO_OPTIONS) {
            currentPage = PAGE_ENABLED;
            render(context);
        } else if (currentPage == PAGE_ENABLED) {
            finishFragment();
        } else if (currentPage == PAGE_SET) {
            currentPage = lockEnabled ? PAGE_ENABLED : PAGE_INTRO;
            render(context);
        } else {
            currentPage = PAGE_INTRO;
            render(context);
        }
    }

    /**
     * The passwordType and autoLock parameters shadow the fields. The fields change only through
     * applyLockSettings on success, or through this.autoLock in debug mode.
     */
    private void saveLockSettings(Context context, boolean enabled, String passwordType, String autoLock, String passcode) {
        if (savingSettings) return;
        if (qaMatchPsd) {
            this.autoLock = autoLock;
            currentPage = PAGE_ENABLED;
            render(context);
            return;
        }
        JSONObject data = new JSONObject();
        try {
            // JSONObject.put can throw. Such a failure shows a dialog and sends nothing.
            data.put(StringDecoder._se_v1("").intern(), enabled);
            data.put(StringDecoder._se_v1("").intern(), passwordType);
            data.put(StringDecoder._se_v1("").intern(), autoLock);
        } catch (Exception e) {
            showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            return;
        }
        savingSettings = true;
        BizRawCallback callback = (success, error, response) -> {
            savingSettings = false;
            String title = StringDecoder._se_v1("").intern();
            if (success && response != null) {
                // A new passcode is stored locally only after the server accepts the settings. If
                // local storage fails, the dialog is shown and the entry state is not reset.
                if (enabled && !TextUtils.isEmpty(passcode)) {
                    if (!GatLockPasswordController.saveLocalPasscode(passcode, passwordType, autoLock)) {
                        showModal(title, StringDecoder._se_v1("").intern());
                        if (content != null) {
                            render(context);
                        }
                        return;
                    }
                } else if (enabled && GatLockPasswordController.isEnabled()) {
                    GatLockPasswordController.updateAutoLock(autoLock);
                }
                applyLockSettings(response);
                // The page follows the merged lockEnabled, so a save the server accepts without a
                // locally enabled controller lands on the intro.
                currentPage = lockEnabled ? PAGE_ENABLED : PAGE_INTRO;
                firstPasscode = "";
                currentPasscodeInput = "";
                confirmingPasscode = false;
                changingPassword = false;
            } else if (!TextUtils.isEmpty(error)) {
                String message = GatUserMessage.forDisplay(error, StringDecoder._se_v1("").intern());
                showModal(title, message);
            }
            if (content != null) {
                render(context);
            }
        };
        sendBizRaw(StringDecoder._se_v1("").intern(), data, callback);
        // Redraws at once so the saving status shows while the request is out.
        render(context);
    }

    /**
     * The action name is written into the given data object itself, so the caller's JSON gains
     * that key. Every failure reaches the callback with success false, so callers need not catch
     * exceptions.
     */
    private void sendBizRaw(String action, JSONObject data, BizRawCallback callback) {
        try {
            JSONObject payload = data != null ? data : new JSONObject();
            payload.put(StringDecoder._se_v1("").intern(), action);

            TLRPC.TL_biz_invokeBizDataRaw request = new TLRPC.TL_biz_invokeBizDataRaw();
            request.biz_data = new TLRPC.TL_bizDataRaw();
            request.biz_data.data = payload.toString().getBytes(StandardCharsets.UTF_8);

            lockRequestToken = ConnectionsManager.getInstance(UserConfig.selectedAccount).sendRequest(request, (response, error) -> {
                AndroidUtilities.runOnUIThread(() -> {
                    // Transport errors pass on the server's text, or a fixed fallback when it is
                    // empty.
                    if (error != null) {
                        String text = TextUtils.isEmpty(error.text) ? StringDecoder._se_v1("").intern() : error.text;
                        callback.onResult(false, text, null);
                        return;
                    }
                    if (!(response instanceof TLRPC.TL_bizDataRaw)) {
                        callback.onResult(false, StringDecoder._se_v1("").intern(), null);
                        return;
                    }
                    try {
                        TLRPC.TL_bizDataRaw out = (TLRPC.TL_bizDataRaw) response;
                        byte[] rawData = out.data != null ? out.data : new byte[0];
                        // Missing data becomes an empty string, which the JSONObject constructor
                        // rejects, so it ends in the catch below.
                        JSONObject result = new JSONObject(new String(rawData, StandardCharsets.UTF_8));
                        // Success and message come from fields of the reply JSON. optBoolean gives
                        // false when the field is absent.
                        callback.onResult(result.optBoolean(StringDecoder._se_v1("").intern()), result.optString(StringDecoder._se_v1("").intern(), ""), result);
                    } catch (Exception e) {
                        callback.onResult(false, StringDecoder._se_v1("").intern(), null);
                    }
                });
            }, 2);
        } catch (Exception e) {
            // When building or sending throws, the callback runs right away on the calling thread,
            // before sendBizRaw returns.
            callback.onResult(false, StringDecoder._se_v1("").intern(), null);
        }
    }

    private void showModal(String title, String message) {
        // Does nothing when the fragment has no activity.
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
     * The payload is the parsed reply whenever parsing succeeded, even if success is false, and
     * null on every other failure path in sendBizRaw.
     */
    private interface BizRawCallback {
        void onResult(boolean success, String message, JSONObject payload);
    }
}

/*
 * Shows a screen where the user types a six-digit numeric wallet password twice, either to set it
 * or to reset it with a code handed in through the constructor. Every view is placed at absolute
 * design coordinates that are divided by three and multiplied by scaleFactor, so updateScaleFactor
 * must run before any view is built. Each password field pairs a transparent EditText that holds
 * the digits with a TextView that shows the hint, bullets or plain digits. Pressing confirm checks
 * both entries and then calls the repository's set or reset method, and success pushes
 * GatWalletPasswordActivity. In set mode, a status request made on creation may open that screen
 * straight away.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Typeface;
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

import apkmanager.stringen.decode.StringDecoder;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatWalletEncryptActivity extends BaseFragment {

    /**
     * Serves the status, set and reset calls, and each call answers through an (ok, message, data)
     * callback that clears this screen's in-flight flag.
     */
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    private FrameLayout content;
    private EditText firstPasswordInput;
    private EditText secondPasswordInput;
    private TextView firstPasswordDisplay;
    private TextView secondPasswordDisplay;
    private TextView errorText;
    /**
     * Per-field show/hide toggles read by updatePasswordDisplay and flipped by
     * togglePasswordVisibility, both starting hidden.
     */
    private boolean firstPasswordVisible;
    private boolean secondPasswordVisible;
    /**
     * Blocks a second confirm while a set or reset request is pending, and the callback clears it
     * on both success and failure.
     */
    private boolean submitting;
    private boolean statusRequestInFlight;
    /**
     * Decides whether confirm sends a reset or a set request, and when true the status lookup on
     * creation is skipped.
     */
    private final boolean resetMode;
    private final String pendingResetCode;

    /**
     * Set mode with an empty reset code.
     */
    public GatWalletEncryptActivity() {
        this(false, "");
    }

    public GatWalletEncryptActivity(boolean resetMode, String resetCode) {
        this.resetMode = resetMode;
        // A null code is stored as an empty string, so the reset call never receives null.
        this.pendingResetCode = resetCode == null ? "" : resetCode;
    }

    @Override
    public String toString() {
        return StringDecoder._se_v1("").intern();
    }

    @Override
    public View createView(Context context) {
        // The fragment draws its own top bar inside content, so the standard action bar is kept
        // out of the container.
        actionBar.setAddToContainer(false);
        // Must come before the build calls, because every size and position reads scaleFactor,
        // which otherwise stays at its default of 1.
        updateScaleFactor();

        content = new FrameLayout(context);
        content.setBackgroundColor(0xffffffff);

        buildTopBar(context);
        buildForm(context);
        loadWalletPasswordStatusIfNeeded();

        fragmentView = content;
        return fragmentView;
    }

    private void buildTopBar(Context context) {
        // Coordinates are in design pixels, so the 1125-pixel width becomes 375 dp before scaling,
        // which spans the full base width.
        addSlice(content, context, R.drawable.im_mine_s4_001, 0, 175, 1125, 166, android.widget.ImageView.ScaleType.FIT_XY);

        TextView title = text(context, StringDecoder._se_v1("").intern(), 16, 0xffffffff, true);
        title.setGravity(Gravity.CENTER);
        // dpFromPx scales the raw value and converts it to pixels with no division by three, so
        // this shadow has a 2 dp radius times scaleFactor.
        title.setShadowLayer(dpFromPx(2), 0, dpFromPx(1), 0x99000000);
        addTextView(content, title, 444, 230, 229, 57);

        FrameLayout backButton = new FrameLayout(context);
        backButton.setClickable(true);
        backButton.setOnClickListener(v -> handleBackPressed());
        addView(content, backButton, 260, 166, 0, 175);
        backButton.addView(cutImage(context, R.drawable.im_mine_s4_002, android.widget.ImageView.ScaleType.FIT_CENTER),
                LayoutHelper.createFrame(scale(pxToDp(48)), scale(pxToDp(59)), Gravity.TOP | Gravity.LEFT, scale(pxToDp(49)), scale(pxToDp(50)), 0, 0));
    }

    private void buildForm(Context context) {
        addText(content, context, StringDecoder._se_v1("").intern(), 16, 0xff000000, true, 122, 407, 217, 47, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        // Arguments are the box rectangle, the text rectangle, the eye rectangle and whether this
        // is the first field, all in design pixels.
        firstPasswordInput = addPasswordField(context, StringDecoder._se_v1("").intern(), 94, 475, 948, 125, 123, 508, 289, 45, 884, 498, 112, 70, true);

        addText(content, context, StringDecoder._se_v1("").intern(), 16, 0xff000000, true, 123, 707, 333, 47, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        secondPasswordInput = addPasswordField(context, StringDecoder._se_v1("").intern(), 95, 775, 948, 125, 124, 808, 289, 45, 884, 798, 112, 70, false);

        errorText = text(context, StringDecoder._se_v1("").intern(), 12, 0xffff0000, true);
        errorText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        // INVISIBLE rather than GONE keeps the slot laid out, so showing the error on a mismatch
        // does not move the views around it.
        errorText.setVisibility(View.INVISIBLE);
        addTextView(content, errorText, 136, 914, 378, 35);

        addSlice(content, context, R.drawable.im_mine_s4_008, 483, 1058, 185, 97, android.widget.ImageView.ScaleType.FIT_XY);
        TextView confirm = text(context, StringDecoder._se_v1("").intern(), 16, 0xffffffff, true);
        confirm.setGravity(Gravity.CENTER);
        addTextView(content, confirm, 526, 1082, 98, 46);

        // Transparent tap target with the same 483,1058,185x97 rectangle as the confirm image,
        // added after it so it sits on top of both image and label.
        FrameLayout action = new FrameLayout(context);
        action.setClickable(true);
        action.setOnClickListener(v -> confirmWalletPassword());
        addView(content, action, 185, 97, 483, 1058);
    }

    /**
     * Builds one field in stacking order: box image, display text, transparent input, eye icon,
     * then a click layer added last so it is topmost. Returns the input so the caller can keep it
     * for the later confirm check.
     */
    private EditText addPasswordField(Context context, String hint, float boxX, float boxY, float boxW, float boxH, float textX, float textY, float textW, float textH, float eyeX, float eyeY, float eyeW, float eyeH, boolean firstField) {
        addSlice(content, context, firstField ? R.drawable.im_mine_s4_004 : R.drawable.im_mine_s4_005, boxX, boxY, boxW, boxH, android.widget.ImageView.ScaleType.FIT_XY);
        TextView display = createPasswordDisplay(context, hint);
        addTextView(content, display, textX, textY, textW, textH);
        EditText input = createPasswordInput(context);
        // The input spans textW+420 design pixels across the full box height, for example 709 wide
        // for the first field, so it covers the display text.
        addView(content, input, textW + 420, boxH, textX, boxY);
        ImageView eye = addSlice(content, context, firstField ? R.drawable.im_mine_s4_006 : R.drawable.im_mine_s4_007, eyeX, eyeY, eyeW, eyeH, android.widget.ImageView.ScaleType.FIT_CENTER);
        eye.setClickable(true);
        eye.setOnClickListener(v -> togglePasswordVisibility(firstField));
        if (firstField) {
            firstPasswordDisplay = display;
        } else {
            secondPasswordDisplay = display;
        }
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Redraws the display on every edit, so it always mirrors the hidden input's
                // current text.
                updatePasswordDisplay(firstField, input, hint);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Tapping anywhere on the field (except the eye icon) focuses the hidden input
        FrameLayout clickLayer = new FrameLayout(context);
        clickLayer.setClickable(true);
        clickLayer.setOnClickListener(v -> {
            input.requestFocus();
            input.setSelection(input.length());
            AndroidUtilities.showKeyboard(input);
        });
        // The layer stops 12 pixels before the eye icon so the eye stays tappable, for example
        // 884-94-12 = 778 for the first field, and Math.max keeps the width at least 1.
        addView(content, clickLayer, Math.max(1, eyeX - boxX - 12), boxH, boxX, boxY);
        return input;
    }

    // The input itself is transparent; its text is rendered by the separate display view
    private EditText createPasswordInput(Context context) {
        EditText input = new EditText(context);
        input.setHint("");
        input.setHintTextColor(0x00000000);
        input.setTextColor(0x00000000);
        input.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFont(16));
        // Numeric password input brings up a digit keyboard, and the length filter caps entry at
        // six characters, so the later six-digit check mainly rejects shorter entries.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        input.setSingleLine(true);
        input.setIncludeFontPadding(false);
        input.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        input.setBackground(null);
        input.setPadding(0, 0, 0, 0);
        input.setMinHeight(0);
        input.setMinimumHeight(0);
        input.setCursorVisible(false);
        input.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        return input;
    }

    /**
     * Checks run in order: empty or mismatched entries show the inline error, then a wrong format
     * shows a dialog, and only then is a request sent.
     */
    private void confirmWalletPassword() {
        if (submitting) {
            return;
        }
        String firstPassword = firstPasswordInput == null ? "" : firstPasswordInput.getText().toString();
        String secondPassword = secondPasswordInput == null ? "" : secondPasswordInput.getText().toString();
        // Example: "123456" and "12345" differ, so the error shows and focus goes to the second
        // field, since the first is not empty.
        if (TextUtils.isEmpty(firstPassword) || !TextUtils.equals(firstPassword, secondPassword)) {
            if (errorText != null) {
                errorText.setVisibility(View.VISIBLE);
            }
            if (TextUtils.isEmpty(firstPassword) && firstPasswordInput != null) {
                firstPasswordInput.requestFocus();
                AndroidUtilities.showKeyboard(firstPasswordInput);
            } else if (secondPasswordInput != null) {
                secondPasswordInput.requestFocus();
                AndroidUtilities.showKeyboard(secondPasswordInput);
            }
            return;
        }
        if (errorText != null) {
            errorText.setVisibility(View.INVISIBLE);
        }
        // Both entries match at this point, so checking the first covers both, and "12345" typed
        // twice ends here with a dialog.
        if (!isSixDigitPassword(firstPassword)) {
            showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            return;
        }
        submitting = true;
        GatProtocolRepository.BizRawCallback callback = (ok, message, data) -> {
            submitting = false;
            if (!ok) {
                // The fallback depends on the mode and is shown when forDisplay yields an empty
                // message.
                String fallback = resetMode ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern();
                showModal(StringDecoder._se_v1("").intern(), firstNonEmpty(GatUserMessage.forDisplay(message, StringDecoder._se_v1("").intern()), fallback));
                return;
            }
            // Hides the keyboard before pushing the next screen so it does not stay open over it.
            AndroidUtilities.hideKeyboard(secondPasswordInput);
            presentFragment(new GatWalletPasswordActivity());
        };
        if (resetMode) {
            protocolRepository.resetWalletPassword(pendingResetCode, firstPassword, secondPassword, callback);
        } else {
            protocolRepository.setWalletPassword(firstPassword, secondPassword, callback);
        }
    }

    private void addText(FrameLayout parent, Context context, String value, float sizePx, int color, boolean bold, float x, float y, float w, float h, int gravity) {
        TextView view = text(context, value, sizePx, color, bold);
        view.setGravity(gravity);
        view.setSingleLine();
        addTextView(parent, view, x, y, w, h);
    }

    /**
     * Centres the text vertically within the rectangle, using a height that may be taller than h,
     * and a taller height shifts the view upward.
     */
    private void addTextView(FrameLayout parent, TextView view, float x, float y, float w, float h) {
        float textHeight = safeTextHeightPx(view, h);
        // Example: a 47-high label at y=407 with 16-size text gets height max(47, 16*3*1.45=69.6),
        // so offsetY = 407+(47-69.6)/2 = 395.7.
        float offsetY = y + (h - textHeight) / 2f;
        addView(parent, view, w, textHeight, x, offsetY);
    }

    private TextView createPasswordDisplay(Context context, String hint) {
        TextView view = text(context, hint, 16, 0xff959595, false);
        view.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        view.setSingleLine();
        return view;
    }

    private ImageView addSlice(FrameLayout parent, Context context, int resId, float x, float y, float w, float h, android.widget.ImageView.ScaleType scaleType) {
        ImageView view = cutImage(context, resId, scaleType);
        addView(parent, view, w, h, x, y);
        return view;
    }

    private ImageView cutImage(Context context, int resId, android.widget.ImageView.ScaleType scaleType) {
        ImageView view = new ImageView(context);
        view.setImageResource(resId);
        view.setScaleType(scaleType);
        return view;
    }

    private TextView text(Context context, String value, float sizePx, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFont(sizePx));
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        if (bold) {
            view.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        }
        return view;
    }

    private void addView(FrameLayout parent, View view, float w, float h, float x, float y) {
        // Each value goes from design pixels to dp and then is scaled, for example x=483 becomes
        // 161 dp, or about 176 dp when scaleFactor is 1.096.
        parent.addView(view, LayoutHelper.createFrame(scale(pxToDp(w)), scale(pxToDp(h)), Gravity.TOP | Gravity.LEFT, scale(pxToDp(x)), scale(pxToDp(y)), 0, 0));
    }

    /**
     * When this fragment is the only one in the stack, the main tabs open at the profile tab
     * instead of finishing, and without a parent layout the whole activity is finished.
     */
    private void handleBackPressed() {
        if (getParentLayout() != null && getParentLayout().getFragmentStack().size() <= 1) {
            presentFragment(new MainTabsActivity().setInitialTab(GatBottomTabBar.POSITION_PROFILE), true);
        } else if (getParentLayout() != null) {
            finishFragment();
        } else if (getParentActivity() != null) {
            getParentActivity().finish();
        }
    }

    private void updateScaleFactor() {
        // Screen width in dp against a 375 dp base, so a 411 dp screen gives 1.096, and a zero
        // width falls back to 1.
        float width = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        float baseWidth = 375f;
        float safeWidth = width > 0 ? width : baseWidth;
        scaleFactor = safeWidth / baseWidth;
    }

    // Layout coordinates come from a 3x design, so divide by 3 to get dp
    private float pxToDp(float px) {
        return px / 3f;
    }

    private int dpFromPx(int px) {
        return AndroidUtilities.dp(scale(px));
    }

    private float scale(float dp) {
        // Negative values are returned unchanged, and only non-negative sizes are multiplied.
        return dp < 0 ? dp : dp * scaleFactor;
    }

    private float scaleFont(float sizePx) {
        return sizePx * scaleFactor;
    }

    private float safeTextHeightPx(TextView view, float availableHeight) {
        // Reverses density and scaleFactor to recover the unscaled font size, for example 16, and
        // the 0.1 floor prevents division by zero.
        float textSizeDp = view.getTextSize() / AndroidUtilities.density / Math.max(0.1f, scaleFactor);
        float measuredHeight = textSizeDp * 3f;
        return Math.max(availableHeight, measuredHeight * 1.45f);
    }

    private String firstNonEmpty(String value, String fallback) {
        return TextUtils.isEmpty(value) ? fallback : value;
    }

    /**
     * True only for exactly six characters that are each '0' to '9', so null, "12345" and "12a456"
     * all fail.
     */
    private boolean isSixDigitPassword(String value) {
        if (value == null || value.length() != 6) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            char chr = value.charAt(i);
            if (chr < '0' || chr > '9') {
                return false;
            }
        }
        return true;
    }

    private void showModal(String title, String message) {
        // Does nothing when the fragment is detached, and the positive button has no listener, so
        // it only dismisses the dialog.
        if (getParentActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(StringDecoder._se_v1("").intern(), null);
        showDialog(builder.create());
    }

    private void togglePasswordVisibility(boolean firstField) {
        EditText input = firstField ? firstPasswordInput : secondPasswordInput;
        if (input == null) {
            return;
        }
        if (firstField) {
            firstPasswordVisible = !firstPasswordVisible;
            updatePasswordDisplay(true, input, StringDecoder._se_v1("").intern());
        } else {
            secondPasswordVisible = !secondPasswordVisible;
            updatePasswordDisplay(false, input, StringDecoder._se_v1("").intern());
        }
        // Puts the caret back at the end and reopens the keyboard, so typing continues after the
        // eye is tapped.
        input.setSelection(input.length());
        input.requestFocus();
        AndroidUtilities.showKeyboard(input);
    }

    /**
     * An empty input shows the hint in grey, otherwise the digits are shown plain or as one bullet
     * each, for example "1234" hidden becomes "••••" in dark grey.
     */
    private void updatePasswordDisplay(boolean firstField, EditText input, String hint) {
        TextView display = firstField ? firstPasswordDisplay : secondPasswordDisplay;
        if (display == null || input == null) {
            return;
        }
        String value = input.getText().toString();
        if (TextUtils.isEmpty(value)) {
            display.setText(hint);
            display.setTextColor(0xff959595);
            return;
        }
        boolean passwordVisible = firstField ? firstPasswordVisible : secondPasswordVisible;
        display.setText(passwordVisible ? value : repeatBullet(value.length()));
        display.setTextColor(0xff333333);
    }

    private String repeatBullet(int count) {
        StringBuilder builder = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            builder.append('•');
        }
        return builder.toString();
    }

    /**
     * In set mode, a successful reply whose data holds this boolean as true skips straight to the
     * password screen. A failure, missing data or a false flag leaves the form showing, and the
     * in-flight flag stops a repeat request.
     */
    private void loadWalletPasswordStatusIfNeeded() {
        if (resetMode || statusRequestInFlight) {
            return;
        }
        statusRequestInFlight = true;
        protocolRepository.getWalletPasswordStatus((ok, message, data) -> {
            statusRequestInFlight = false;
            if (ok && data != null && data.optBoolean(StringDecoder._se_v1("").intern(), false)) {
                presentFragment(new GatWalletPasswordActivity());
            }
        });
    }

    private static final float DESIGN_WIDTH_DP = 375f;
    private static final float CONTENT_HEIGHT_DP = 812f;
    /**
     * Stays at 1 until updateScaleFactor runs on view creation.
     */
    private float scaleFactor = 1f;
}

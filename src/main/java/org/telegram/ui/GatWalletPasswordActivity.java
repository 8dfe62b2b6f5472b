/*
 * Builds a wallet password entry screen as a fixed design page scaled to the screen width, with
 * six dots drawn over a hidden numeric field. createView computes the scale factor, stacks image
 * slices and labels into one FrameLayout, then asks GatProtocolRepository whether a wallet
 * password is set and opens GatWalletEncryptActivity if it is not. Typing the sixth digit hides
 * the keyboard and sends the code for verification; the result appears in a dialog, and a failed
 * check clears the field. The forgot button requests a code and opens the encrypt screen with it,
 * and it shares the verifyingPassword flag with verification so only one of the two requests runs
 * at a time.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Color;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import apkmanager.stringen.decode.StringDecoder;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.LayoutHelper;

public class GatWalletPasswordActivity extends BaseFragment {

    /**
     * Width of the design canvas in dp. Layout numbers in this class are design pixels on a
     * 1125-wide canvas, and 1125 / 3 gives this 375.
     */
    private static final float DESIGN_WIDTH_DP = 375f;

    private FrameLayout content;
    private EditTextBoldCursor passwordInput;
    private TextView[] passwordDots;
    /**
     * Ratio of the screen width in dp to DESIGN_WIDTH_DP. Every size and font goes through it, so
     * it must be set before any view is built.
     */
    private float scaleFactor = 1f;
    /**
     * Blocks a second status request while one is pending. The callback clears it on both success
     * and failure.
     */
    private boolean passwordStatusRequestInFlight;
    /**
     * Guards both password verification and the reset-code request, so neither can start while the
     * other is pending.
     */
    private boolean verifyingPassword;
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();

    @Override
    public String toString() {
        return StringDecoder._se_v1("").intern();
    }

    @Override
    public View createView(Context context) {
        // The stock action bar is not added to the layout, because buildTopBar draws its own title
        // bar and back button.
        actionBar.setAddToContainer(false);
        // This must run first: every view built below reads scaleFactor through scale() and
        // scaleFont().
        updateScaleFactor();

        content = new FrameLayout(context);
        content.setBackgroundColor(Color.WHITE);
        buildTopBar(context);
        buildBody(context);
        // The status check starts only after the views exist, so its callback can push another
        // fragment over a finished layout.
        loadWalletPasswordStatus();

        fragmentView = content;
        return fragmentView;
    }

    private void buildTopBar(Context context) {
        // A full-width slice. On a 411 dp screen, scaleFactor is 411 / 375 ≈ 1.096, and 1125
        // design px becomes 375 dp and then about 411 dp, which is the whole width.
        addSlice(content, context, R.drawable.im_mine_s5_001, 0, 175, 1125, 166, ImageView.ScaleType.FIT_XY);

        TextView title = text(context, StringDecoder._se_v1("").intern(), 16, Color.WHITE, true);
        title.setGravity(Gravity.CENTER);
        title.setShadowLayer(dpFromPx(2), 0, dpFromPx(1), 0x99000000);
        addTextView(content, title, 451, 230, 228, 57);

        FrameLayout backButton = new FrameLayout(context);
        backButton.setClickable(true);
        backButton.setOnClickListener(v -> handleBackPressed());
        addView(content, backButton, 260, 166, 0, 175);
        backButton.addView(cutImage(context, R.drawable.im_mine_s5_003, ImageView.ScaleType.FIT_CENTER),
                LayoutHelper.createFrame(scale(pxToDp(48)), scale(pxToDp(59)), Gravity.LEFT | Gravity.TOP,
                        scale(pxToDp(55)), scale(pxToDp(50)), 0, 0));
    }

    private void buildBody(Context context) {
        addSlice(content, context, R.drawable.im_mine_s5_002, 0, 341, 1125, 2095, ImageView.ScaleType.FIT_XY);

        buildForgotButton(context);

        addSlice(content, context, R.drawable.im_mine_s5_005, 331, 539, 472, 103, ImageView.ScaleType.FIT_XY);

        TextView legacyTitle = text(context, StringDecoder._se_v1("").intern(),
                16, 0xff414141, true);
        legacyTitle.setGravity(Gravity.CENTER);
        addTextView(content, legacyTitle, 362, 559, 391, 44);

        FrameLayout dotGroup = new FrameLayout(context);
        dotGroup.setClickable(true);
        dotGroup.setOnClickListener(v -> focusPasswordInput());
        // The group is 869 design px wide. Tapping anywhere on it refocuses the hidden input and
        // reopens the keyboard.
        addView(content, dotGroup, 869, 162, 129, 729);

        ImageView dotGroupImage = cutImage(context, R.drawable.im_mine_s5_006, ImageView.ScaleType.FIT_XY);
        dotGroup.addView(dotGroupImage, LayoutHelper.createFrame(
                LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        // There is one dot per allowed digit. This count matches the LengthFilter(6) and
        // isSixDigitPassword, so all three must change together.
        passwordDots = new TextView[6];
        for (int i = 0; i < passwordDots.length; i++) {
            TextView dot = text(context, StringDecoder._se_v1("").intern(), 24, 0xff000000, true);
            dot.setGravity(Gravity.CENTER);
            dot.setVisibility(View.GONE);
            passwordDots[i] = dot;
            // Each dot cell is 144.83333 design px wide and is offset by i times that width, so
            // six cells span 6 × 144.83333 ≈ 869 px, which fills dotGroup exactly.
            dotGroup.addView(dot, LayoutHelper.createFrame(scale(pxToDp(144.83333f)), LayoutHelper.MATCH_PARENT,
                    Gravity.LEFT | Gravity.TOP, scale(pxToDp(i * 144.83333f)), 0, 0, 0));
        }

        // The input is added last so it sits on top of the dots and receives taps and key input,
        // while its transparent text keeps the dots visible.
        passwordInput = createHiddenPasswordInput(context);
        dotGroup.addView(passwordInput, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
    }

    private ImageView cutImage(Context context, int res, ImageView.ScaleType scaleType) {
        ImageView image = new ImageView(context);
        image.setImageResource(res);
        image.setScaleType(scaleType);
        return image;
    }

    private void buildForgotButton(Context context) {
        FrameLayout forgotButton = new FrameLayout(context);
        forgotButton.setClickable(true);
        forgotButton.setOnClickListener(v -> requestWalletPasswordReset());
        // A 233-px button placed at left 886 ends at 1119 on the 1125-px canvas. The label takes
        // the first 154 px after a 10 px inset, and the icon starts at 166.
        addView(content, forgotButton, 233, 88, 886, 359);

        ImageView forgotBackground = cutImage(context, R.drawable.im_mine_s5_007, ImageView.ScaleType.FIT_XY);
        forgotButton.addView(forgotBackground, LayoutHelper.createFrame(
                LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        TextView label = text(context, StringDecoder._se_v1("").intern(), 12, Color.WHITE, true);
        label.setGravity(Gravity.CENTER);
        label.setSingleLine();
        label.setTextScaleX(0.9f);
        forgotButton.addView(label, LayoutHelper.createFrame(scale(pxToDp(144 + 10)), LayoutHelper.MATCH_PARENT,
                Gravity.LEFT | Gravity.TOP, scale(pxToDp(10)), 0, 0, 0));

        ImageView icon = cutImage(context, R.drawable.im_mine_s5_008, ImageView.ScaleType.FIT_CENTER);
        forgotButton.addView(icon, LayoutHelper.createFrame(scale(pxToDp(36)), scale(pxToDp(36)),
                Gravity.LEFT | Gravity.TOP, scale(pxToDp(154 + 12)), scale(pxToDp(21)), 0, 0));
    }

    // Invisible input that drives the password dots and triggers verification at six digits.
    private EditTextBoldCursor createHiddenPasswordInput(Context context) {
        EditTextBoldCursor input = new EditTextBoldCursor(context);
        input.setInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // The filter caps the text at six characters, so the check in onTextChanged fires exactly
        // when the sixth digit arrives.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        input.setSingleLine();
        input.setBackground(null);
        // The text, hint and cursor are all made transparent, so the only visible feedback is the
        // dot row.
        input.setTextColor(Color.TRANSPARENT);
        input.setHintTextColor(Color.TRANSPARENT);
        input.setCursorColor(Color.TRANSPARENT);
        input.setPadding(0, 0, 0, 0);
        input.setGravity(Gravity.CENTER);
        input.setIncludeFontPadding(false);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Dots follow the current length on every change, including the setText("") done
                // after a failed verification.
                updatePasswordDots(s == null ? 0 : s.length());
                if (s != null && s.length() >= 6) {
                    AndroidUtilities.hideKeyboard(input);
                    // Repeated calls while a check is pending are dropped by the verifyingPassword
                    // guard in verifyWalletPassword.
                    verifyWalletPassword(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        return input;
    }

    private void handleBackPressed() {
        // When this is the only fragment on the stack, finishing would leave nothing behind, so
        // the main tabs screen at tab 5 replaces it instead.
        if (getParentLayout() != null && getParentLayout().getFragmentStack().size() <= 1) {
            presentFragment(new MainTabsActivity().setInitialTab(5), true);
            return;
        }
        if (getParentLayout() != null) {
            finishFragment();
        } else if (getParentActivity() != null) {
            getParentActivity().finish();
        }
    }

    private void loadWalletPasswordStatus() {
        if (passwordStatusRequestInFlight) {
            return;
        }
        passwordStatusRequestInFlight = true;
        GatProtocolRepository.BizRawCallback callback = (ok, msg, data) -> {
            passwordStatusRequestInFlight = false;
            // A failed request or an empty payload leaves the user on this screen with no message.
            if (!ok || data == null) {
                return;
            }
            // If the flag is missing, optBoolean returns false, so a payload without it also opens
            // the encrypt screen. That screen is pushed on top of this one rather than replacing
            // it.
            if (!data.optBoolean(StringDecoder._se_v1("").intern(), false)) {
                presentFragment(new GatWalletEncryptActivity());
            }
        };
        protocolRepository.getWalletPasswordStatus(callback);
    }

    private void updatePasswordDots(int length) {
        if (passwordDots == null) {
            return;
        }
        for (int i = 0; i < passwordDots.length; i++) {
            passwordDots[i].setVisibility(i < length ? View.VISIBLE : View.GONE);
        }
    }

    private void focusPasswordInput() {
        if (passwordInput == null) {
            return;
        }
        passwordInput.requestFocus();
        AndroidUtilities.showKeyboard(passwordInput);
    }

    private boolean isSixDigitPassword(String password) {
        // Input is accepted only if it is exactly six characters, each an ASCII digit from 0 to 9.
        // Null, shorter and longer strings are all rejected.
        if (password == null || password.length() != 6) {
            return false;
        }
        for (int i = 0; i < password.length(); i++) {
            char ch = password.charAt(i);
            if (ch < '0' || ch > '9') {
                return false;
            }
        }
        return true;
    }

    private void verifyWalletPassword(String password) {
        // A second call made while a request is pending is ignored. Input that is not six digits
        // never reaches the repository.
        if (verifyingPassword || !isSixDigitPassword(password)) {
            return;
        }
        verifyingPassword = true;
        protocolRepository.verifyWalletPassword(password,
                StringDecoder._se_v1("").intern(), (ok, msg, data) -> {
                    verifyingPassword = false;
                    String title = StringDecoder._se_v1("").intern();
                    if (ok) {
                        String fallback = StringDecoder._se_v1("").intern();
                        // On success, the server message is shown if GatUserMessage yields one;
                        // otherwise the fixed fallback text is shown. The field is not cleared.
                        showModal(title, firstNonEmpty(GatUserMessage.forDisplay(msg, fallback), fallback));
                        return;
                    }
                    if (passwordInput != null) {
                        // On failure, the field is emptied and refocused so the user can type a
                        // new six-digit code right away.
                        passwordInput.setText("");
                        updatePasswordDots(0);
                        focusPasswordInput();
                    }
                    showModal(title, firstNonEmpty(GatUserMessage.forDisplay(msg, StringDecoder._se_v1("").intern()),
                            StringDecoder._se_v1("").intern()));
                });
    }

    private void requestWalletPasswordReset() {
        // Uses the same flag as verification, so a tap on the forgot button during a pending check
        // does nothing.
        if (verifyingPassword) {
            return;
        }
        verifyingPassword = true;
        protocolRepository.sendWalletPasswordCode((ok, msg, data) -> {
            verifyingPassword = false;
            if (!ok) {
                String display = firstNonEmpty(GatUserMessage.forDisplay(msg, StringDecoder._se_v1("").intern()),
                        StringDecoder._se_v1("").intern());
                showModal(StringDecoder._se_v1("").intern(), display);
                return;
            }
            // If data is null or lacks the field, an empty code is passed on.
            String code = data == null ? "" : data.optString(StringDecoder._se_v1("").intern(), "");
            presentFragment(new GatWalletEncryptActivity(true, code));
        });
    }

    private void showModal(String title, String message) {
        // If the fragment is no longer attached, the message is dropped, because a dialog needs an
        // activity.
        if (getParentActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        // A null listener means the positive button only dismisses the dialog.
        builder.setPositiveButton(StringDecoder._se_v1("").intern(), null);
        showDialog(builder.create());
    }

    private String firstNonEmpty(String a, String b) {
        // Returns b when a is null or empty, so a blank display message falls back to the fixed
        // text.
        return TextUtils.isEmpty(a) ? b : a;
    }

    private void updateScaleFactor() {
        float widthDp = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        // If the display size is not known yet, the width falls back to the design width, which
        // gives a scaleFactor of 1.
        if (widthDp <= 0) {
            widthDp = DESIGN_WIDTH_DP;
        }
        scaleFactor = widthDp / DESIGN_WIDTH_DP;
    }

    // Design slices are measured in pixels at 3x density.
    private float pxToDp(float px) {
        return px / 3f;
    }

    private float scale(float dp) {
        // A negative value is returned unchanged, so a negative sentinel size keeps its exact
        // value instead of being multiplied.
        if (dp < 0) {
            return dp;
        }
        return dp * scaleFactor;
    }

    private int dpFromPx(int px) {
        // Unlike addView, this treats its argument as dp rather than as design px. It scales the
        // value and then converts it to device pixels for the title shadow.
        return AndroidUtilities.dp(scale(px));
    }

    private float scaleFont(float fontDp) {
        return fontDp * scaleFactor;
    }

    private void addTextView(FrameLayout parent, TextView view, float left, float top, float width, float height) {
        float textHeightDp = safeTextHeightPx(view, height);
        // Centers the possibly taller text box on the design box. For the 16 dp title, the height
        // is about 69.6 px against 57, so y is 230 + (57 − 69.6) / 2 ≈ 223.7.
        float y = top + (height - textHeightDp) / 2f;
        addView(parent, view, width, textHeightDp, left, y);
    }

    private float safeTextHeightPx(TextView view, float fallbackHeightPx) {
        float textDp = view.getTextSize() / AndroidUtilities.density;
        // Dividing by scaleFactor undoes scaleFont, so the result is in design px. For a 16 dp
        // font this gives 16 × 3 × 1.45 = 69.6. The max with 0.1 keeps the divisor above zero.
        float textHeightPx = textDp / Math.max(0.1f, scaleFactor) * 3f * 1.45f;
        return Math.max(fallbackHeightPx, textHeightPx);
    }

    private void addView(FrameLayout parent, View view, float width, float height, float left, float top) {
        // All four values are in design px. Each is divided by 3 and multiplied by scaleFactor
        // before LayoutHelper places the view at the top left of its parent.
        float w = scale(pxToDp(width));
        float h = scale(pxToDp(height));
        parent.addView(view, LayoutHelper.createFrame(w, h, Gravity.LEFT | Gravity.TOP,
                scale(pxToDp(left)), scale(pxToDp(top)), 0, 0));
    }

    private ImageView addSlice(FrameLayout parent, Context context, int res, float left, float top, float width, float height, ImageView.ScaleType scaleType) {
        ImageView image = cutImage(context, res, scaleType);
        addView(parent, image, width, height, left, top);
        return image;
    }

    private TextView text(Context context, String value, float fontDp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        // The font size is multiplied by scaleFactor so text grows with the layout.
        // safeTextHeightPx relies on this when it divides the factor back out.
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFont(fontDp));
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        if (bold) {
            view.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        }
        return view;
    }
}

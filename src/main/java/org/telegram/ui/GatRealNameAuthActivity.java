/*
 * Builds a two-step form out of absolutely placed image slices, drawn labels, EditTexts and
 * transparent tap zones. The first step asks for name and phone, and the second asks for a numeric
 * payment password with confirmation. currentMode picks the step, and renderState rebuilds the
 * whole view tree whenever it changes, so pendingRealName and pendingPhone carry first-step input
 * across rebuilds. In the first step, unless in QA preview, it requests prefill data through
 * GatNativeChat.request. The confirm tap validates the passwords, sends name, phone and password
 * in one request, and on success either finishes or presents GatServiceActivity.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.decode.H2725822d;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatRealNameAuthActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate {
    public static final int MODE_REAL_NAME = 0;
    public static final int MODE_PAY_PASSWORD = 1;
    private static final float DESIGN_WIDTH_DP = 375f;
    /**
     * Every layout coordinate below is a design pixel at 3x, so dividing by this gives design dp
     * before screen scaling, e.g. 1125 px becomes 375 dp, the full design width.
     */
    private static final float SOURCE_TO_DP = 3f;
    /**
     * Top padding of root in design pixels; at heightScaleFactor 1 it becomes 175 / 3 ≈ 58.3 dp,
     * and all slices are laid out below it.
     */
    private static final float STATUS_BAR_HEIGHT_PX = 175f;

    private FrameLayout root;
    private EditText realNameEdit;
    private EditText phoneEdit;
    private EditText paymentPasswordEdit;
    private EditText confirmPaymentPasswordEdit;

    /**
     * Set before the submit request and cleared in its callback, so repeated taps on confirm are
     * ignored while a request is pending; a failed request also clears it so the user can retry.
     */
    private boolean submitting;
    /**
     * Chooses what a successful submit does: true pops this fragment, false presents
     * GatServiceActivity.
     */
    private boolean returnToCaller;
    /**
     * When true, the first step is drawn by GatSliceStateRenderer with its own field and tap-zone
     * coordinates instead of the local slices.
     */
    private boolean memberGroupSlicePreview;
    /**
     * Updated from the status load and the submit response through firstNonEmpty, so it keeps its
     * previous value when the response carries neither status key.
     */
    private String realNameStatus = H2725822d._se_v1("").intern();
    private float scaleFactor = 1f;
    private float heightScaleFactor = 1f;
    private int currentMode;

    /**
     * Hold first-step input between renders; buildRealNameState and buildMemberGroupRealNameState
     * refill the fields from them, and submitRealNameAuth sends them, not the live field text.
     */
    private String pendingRealName;
    private String pendingPhone;

    public GatRealNameAuthActivity() {
        this(MODE_REAL_NAME);
    }

    public GatRealNameAuthActivity(int mode) {
        this(mode, "", "");
    }

    /**
     * Both public constructors end here with empty pending values, so the fields start blank until
     * the user types or the status load fills them.
     */
    private GatRealNameAuthActivity(int mode, String realName, String phone) {
        currentMode = mode;
        pendingRealName = realName;
        pendingPhone = phone;
    }

    @Override
    public View createView(Context context) {
        actionBar.setAddToContainer(false);
        updateScaleFactor();

        root = new FrameLayout(context);
        root.setClipChildren(false);
        root.setClipToPadding(false);
        // The top padding shifts every child down, so slice y values are measured from below this
        // band.
        root.setPadding(0, AndroidUtilities.dp(dpSourceY(STATUS_BAR_HEIGHT_PX)), 0, 0);
        root.setBackgroundColor(Color.WHITE);
        renderState(context);

        // Prefill and status are fetched once per createView, only for the first step and never in
        // QA preview.
        if (currentMode == MODE_REAL_NAME && !qaPreview) {
            loadRealNameStatus(context);
        }

        fragmentView = root;
        return fragmentView;
    }

    // Scales the 375 x 812 dp design to the screen; the height includes the navigation bar.
    private void updateScaleFactor() {
        float widthDp = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        float heightDp = (AndroidUtilities.displaySize.y + AndroidUtilities.navigationBarHeight) / AndroidUtilities.density;
        // A non-positive height falls back to the design height, giving heightScaleFactor 1
        // instead of zero or a negative value.
        float effectiveHeightDp = heightDp <= 0f ? 812f : heightDp;
        // Example: a 1080 px wide screen at density 3 is 360 dp, so scaleFactor = 360 / 375 =
        // 0.96; width and height factors are separate, so the layout can stretch unevenly on other
        // aspect ratios.
        scaleFactor = (widthDp <= 0f ? DESIGN_WIDTH_DP : widthDp) / DESIGN_WIDTH_DP;
        heightScaleFactor = effectiveHeightDp / 812f;
    }

    public GatRealNameAuthActivity setReturnToCaller(boolean enabled) {
        returnToCaller = enabled;
        return this;
    }

    public GatRealNameAuthActivity setMemberGroupSlicePreview(boolean enabled) {
        memberGroupSlicePreview = enabled;
        return this;
    }

    /**
     * Suppresses the initial status request so the page can be shown without network data.
     */
    private boolean qaPreview;

    public GatRealNameAuthActivity setQaPreview(boolean enabled) {
        qaPreview = enabled;
        return this;
    }

    private void renderState(Context context) {
        // Everything is discarded, including the EditTexts, so any text not saved into the pending
        // fields or re-passed to addInputEditPx is lost on each step switch.
        root.removeAllViews();
        root.setBackgroundColor(Color.WHITE);
        if (currentMode == MODE_PAY_PASSWORD) {
            buildPayPasswordState(context);
        } else if (memberGroupSlicePreview) {
            buildMemberGroupRealNameState(context);
        } else {
            buildRealNameState(context);
        }
    }

    private void buildMemberGroupRealNameState(Context context) {
        // The background is drawn by the shared renderer; only the two inputs and four tap zones
        // are added here, at coordinates matching that renderer's page.
        GatSliceStateRenderer.drawMemberGroupPageState(root, context, 8);
        realNameEdit = addInputEditPx(context, "",
                pendingRealName, 100, 474, 760, 124,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME, 16f,
                0xFF7E7E7E);
        phoneEdit = addInputEditPx(context, "",
                pendingPhone, 103, 703, 760, 124, InputType.TYPE_CLASS_PHONE, 16f,
                0xFF7E7E7E);

        // Tap zones are added last and raised to the front, so taps on the input boxes land on
        // them and are routed to focus() rather than reaching the EditText directly.
        addHotzonePx(72, 220, 120, 120, v -> handleBackPressed());
        addHotzonePx(100, 474, 760, 124, v -> focus(realNameEdit));
        addHotzonePx(103, 703, 760, 124, v -> focus(phoneEdit));
        // The next button only advances after openPayPasswordStep validates the inputs; on failure
        // it shows a toast and the step stays.
        addHotzonePx(365, 1368, 397, 114, v -> openPayPasswordStep(context));
    }

    private void buildRealNameState(Context context) {
        addSlicePx(context, R.drawable.im_realname_s1_001_page_bg, 0, 61, 1125, 2315);
        addSlicePx(context, R.drawable.im_realname_s1_002_top_bar, 0, 0, 1125, 166);
        addSlicePx(context, R.drawable.im_realname_s1_006_form_panel, 13, 261, 1085, 573);
        addSlicePx(context, R.drawable.im_realname_s1_007_name_input, 48, 359, 1002, 150);
        addSlicePx(context, R.drawable.im_realname_s1_008_phone_input, 48, 619, 1002, 150);
        addSlicePx(context, R.drawable.im_realname_s1_009_name_edit_icon, 943, 392, 67, 66);
        addSlicePx(context, R.drawable.im_realname_s1_010_phone_edit_icon, 943, 652, 67, 66);
        addSlicePx(context, R.drawable.im_realname_s1_004_notice_panel, 59, 888, 999, 364);
        addSlicePx(context, R.drawable.im_realname_s1_005_notice_card, 81, 986, 954, 218);
        addSlicePx(context, R.drawable.im_realname_s1_003_next_button, 400, 1343, 318, 100);
        // The back icon handles clicks itself and is also covered by a larger 120 x 120 px tap
        // zone below, so the touch target exceeds the 46 x 62 px icon.
        ImageView backIcon = addSlicePx(context, R.drawable.im_realname_s1_011_back, 57, 50, 46, 62);
        backIcon.setClickable(true);
        backIcon.setOnClickListener(v -> handleBackPressed());

        addGlyphTextPx(context, H2725822d._se_v1("").intern(), 453, 56, 226, 62, 16f, 0xFFFFFFFF,
                AndroidUtilities.bold(), Paint.Align.CENTER);
        addGlyphTextPx(context, H2725822d._se_v1("").intern(), 56, 290, 183, 46, 16f, 0xFF000000,
                AndroidUtilities.bold(), Paint.Align.LEFT);
        addGlyphTextPx(context, H2725822d._se_v1("").intern(), 56, 550, 188, 45, 16f, 0xFF000000,
                AndroidUtilities.bold(), Paint.Align.LEFT);
        addGlyphTextPx(context, H2725822d._se_v1("").intern(), 467, 927, 162, 34, 12f, 0xFFC10000,
                null, Paint.Align.CENTER);
        addNoticeTextPx(context);
        addGlyphTextPx(context, H2725822d._se_v1("").intern(), 485, 1367, 149, 46, 16f, 0xFFFFFFFF,
                AndroidUtilities.bold(), Paint.Align.CENTER);

        // The EditTexts are narrower than their input slices, leaving room for the edit icons at x
        // 943 drawn underneath.
        realNameEdit = addInputEditPx(context, H2725822d._se_v1("").intern(),
                pendingRealName, 99, 350, 800, 150,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME, 16f,
                0xFF7E7E7E);
        phoneEdit = addInputEditPx(context, H2725822d._se_v1("").intern(),
                pendingPhone, 100, 610, 800, 150, InputType.TYPE_CLASS_PHONE, 16f,
                0xFF7E7E7E);

        // These four zones mirror the slice rectangles of the name input, phone input and next
        // button, plus the enlarged back area.
        addHotzonePx(57, 50, 120, 120, v -> handleBackPressed());
        addHotzonePx(48, 359, 1002, 150, v -> focus(realNameEdit));
        addHotzonePx(48, 619, 1002, 150, v -> focus(phoneEdit));
        addHotzonePx(400, 1343, 318, 100, v -> openPayPasswordStep(context));
    }

    private void buildPayPasswordState(Context context) {
        addSlicePx(context, R.drawable.im_realname_s2_001_page_bg, 0, 61, 1125, 2315);
        addSlicePx(context, R.drawable.im_realname_s2_002_top_bar, 0, 0, 1125, 166);
        ImageView backIcon = addSlicePx(context, R.drawable.im_realname_s2_003_back, 57, 50, 46, 62);
        backIcon.setClickable(true);
        backIcon.setOnClickListener(v -> handleBackPressed());
        addSlicePx(context, R.drawable.im_realname_s2_004_title_fixed, 394, 55, 341, 59);
        addSlicePx(context, R.drawable.im_realname_s2_005_password_input, 94, 357, 937, 131);
        addSlicePx(context, R.drawable.im_realname_s2_006_confirm_input, 94, 657, 937, 131);
        addSlicePx(context, R.drawable.im_realname_s2_007_password_eye, 884, 378, 108, 72);
        addSlicePx(context, R.drawable.im_realname_s2_008_confirm_eye, 884, 680, 108, 72);
        addSlicePx(context, R.drawable.im_realname_s2_009_confirm_button, 393, 957, 318, 100);

        addGlyphTextPx(context, H2725822d._se_v1("").intern(), 122, 289, 192, 47, 16f, 0xFF000000,
                AndroidUtilities.bold(), Paint.Align.LEFT);
        addGlyphTextPx(context, H2725822d._se_v1("").intern(), 122, 589, 303, 47, 16f, 0xFF000000,
                AndroidUtilities.bold(), Paint.Align.LEFT);
        addGlyphTextPx(context, H2725822d._se_v1("").intern(), 501, 981, 104, 46, 16f, 0xFFFFFFFF,
                AndroidUtilities.bold(), Paint.Align.CENTER);

        // Both password fields start empty on each render, so going back and forward again clears
        // any entered password.
        paymentPasswordEdit = addInputEditPx(context, H2725822d._se_v1("").intern(),
                "", 123, 348, 720, 131, InputType.TYPE_CLASS_NUMBER
                        | InputType.TYPE_NUMBER_VARIATION_PASSWORD, 16f, 0xFF959595);
        confirmPaymentPasswordEdit = addInputEditPx(context, H2725822d._se_v1("").intern(),
                "", 123, 647, 720, 131, InputType.TYPE_CLASS_NUMBER
                        | InputType.TYPE_NUMBER_VARIATION_PASSWORD, 16f, 0xFF959595);
        addHotzonePx(57, 50, 120, 120, v -> handleBackPressed());
        addHotzonePx(94, 357, 937, 131, v -> focus(paymentPasswordEdit));
        addHotzonePx(94, 657, 937, 131, v -> focus(confirmPaymentPasswordEdit));
        addHotzonePx(393, 957, 318, 100, v -> submitRealNameAuth(context));
    }

    private void loadRealNameStatus(Context context) {
        // Runs when the status request completes; on failure it only shows a toast and leaves
        // fields and status unchanged.
        GatProtocolRepository.BizRawCallback callback = (ok, message, data) -> {
            if (!ok) {
                Toast.makeText(context, TextUtils.isEmpty(message) ? H2725822d._se_v1("").intern() :
                        GatUserMessage.forDisplay(message, H2725822d._se_v1("").intern()), Toast.LENGTH_SHORT).show();
                return;
            }
            if (data == null) {
                return;
            }
            // Tries two response keys in order and then falls back to the current status, so a
            // response lacking both keeps the old value.
            realNameStatus = firstNonEmpty(data.optString(H2725822d._se_v1("").intern(), ""),
                    data.optString(H2725822d._se_v1("").intern(), ""), realNameStatus);
            // Prefill only touches an empty field, so text the user typed before the response
            // arrives is never overwritten.
            if (realNameEdit != null && TextUtils.isEmpty(realNameEdit.getText())) {
                String realName = data.optString(H2725822d._se_v1("").intern(), "");
                if (!TextUtils.isEmpty(realName)) {
                    pendingRealName = realName;
                    realNameEdit.setText(realName);
                    realNameEdit.setSelection(realName.length());
                }
            }
            if (phoneEdit != null && TextUtils.isEmpty(phoneEdit.getText())) {
                String phone = data.optString(H2725822d._se_v1("").intern(), "");
                if (!TextUtils.isEmpty(phone)) {
                    pendingPhone = phone;
                    phoneEdit.setText(phone);
                    phoneEdit.setSelection(phone.length());
                }
            }
        };
        // No payload is sent with this request; the result arrives in the callback above.
        GatNativeChat.request(this, H2725822d._se_v1("").intern(), null, callback);
    }

    private void submitRealNameAuth(Context context) {
        // Guards against a second request while one is still pending.
        if (submitting) {
            return;
        }
        FileLog.d(H2725822d._se_v1("").intern());
        String paymentPassword = valueOf(paymentPasswordEdit);
        String confirmPassword = valueOf(confirmPaymentPasswordEdit);
        // Checks length before equality, so a short password gets the length message even when
        // both entries match; the fields accept digits only through their input type.
        if (paymentPassword.length() < 6) {
            Toast.makeText(context, H2725822d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!paymentPassword.equals(confirmPassword)) {
            Toast.makeText(context, H2725822d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        // Set only after validation passes, so a rejected tap never blocks later submits.
        submitting = true;
        JSONObject data = new JSONObject();
        try {
            data.put(H2725822d._se_v1("").intern(), pendingRealName);
            data.put(H2725822d._se_v1("").intern(), pendingPhone);
            data.put(H2725822d._se_v1("").intern(), paymentPassword);
        } catch (Exception ignored) {
        }
        GatProtocolRepository.BizRawCallback callback = (ok, message, response) -> {
            FileLog.d(H2725822d._se_v1("").intern() + ok + H2725822d._se_v1("").intern() + message);
            // Cleared before branching so both success and failure leave the form ready for
            // another submit.
            submitting = false;
            Toast.makeText(context, ok ? H2725822d._se_v1("").intern() :
                    TextUtils.isEmpty(message) ? H2725822d._se_v1("").intern()
                            : GatUserMessage.forDisplay(message, H2725822d._se_v1("").intern()),
                    Toast.LENGTH_SHORT).show();
            if (ok) {
                if (response != null) {
                    realNameStatus = firstNonEmpty(response.optString(H2725822d._se_v1("").intern(), ""),
                            response.optString(H2725822d._se_v1("").intern(), ""), realNameStatus);
                }
                // On failure neither branch runs and the user stays on the password step with the
                // entries intact.
                if (returnToCaller) {
                    finishFragment();
                } else {
                    presentFragment(new GatServiceActivity(), true);
                }
            }
        };
        GatNativeChat.request(this, H2725822d._se_v1("").intern(), data, callback);
    }

    /**
     * Adds an invisible clickable View over the given design-pixel rectangle.
     */
    private void addHotzonePx(float x, float y, float width, float height, View.OnClickListener listener) {
        View hotzone = new View(root.getContext());
        hotzone.setClickable(true);
        hotzone.setOnClickListener(listener);
        addViewPx(root, hotzone, x, y, width, height);
        // Raising it keeps it above views added after it, such as later slices, so the tap area
        // stays reachable.
        hotzone.bringToFront();
    }

    private ImageView addSlicePx(Context context, int drawableRes, float x, float y, float width, float height) {
        ImageView view = new ImageView(context);
        view.setImageResource(drawableRes);
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        addViewPx(root, view, x, y, width, height);
        return view;
    }

    private void addGlyphTextPx(Context context, String text, float x, float y, float width, float height,
                                float textSizeDp, int color, Typeface typeface, Paint.Align align) {
        // The size passed on is scaled by width only; GlyphTextView converts it to pixels with
        // dp().
        GlyphTextView view = new GlyphTextView(context, text, textSizeDp * scaleFactor, color, typeface, align);
        addViewPx(root, view, x, y, width, height);
    }

    private EditText addInputEditPx(Context context, String hint, String value, float x, float y,
                                    float width, float height, int inputType, float textSizeDp,
                                    int textColor) {
        EditText edit = new EditText(context);
        edit.setText(value);
        edit.setHint(hint);
        edit.setInputType(inputType);
        edit.setSingleLine(true);
        // Typed text is always black; the color argument only sets the hint color.
        edit.setTextColor(0xFF000000);
        edit.setHintTextColor(textColor);
        edit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeDp * scaleFactor);
        // Phone fields get a null typeface, leaving the default chosen by the input type, while
        // others use Typeface.DEFAULT explicitly.
        edit.setTypeface(inputType == InputType.TYPE_CLASS_PHONE ? null : Typeface.DEFAULT);
        edit.setIncludeFontPadding(false);
        edit.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // Removing background, padding and minimum heights lets the text sit inside the slice box
        // drawn beneath instead of the platform's underlined field.
        edit.setBackground(null);
        edit.setPadding(0, 0, 0, 0);
        edit.setMinHeight(0);
        edit.setMinimumHeight(0);
        addViewPx(root, edit, x, y, width, height);
        return edit;
    }

    private void addViewPx(FrameLayout parent, View view, float x, float y,
                           float width, float height) {
        // Width and x scale with screen width, height and y with screen height, e.g. x 400 at
        // scaleFactor 0.96 gives 128 dp.
        parent.addView(view, LayoutHelper.createFrame(
                dpSourceX(width), dpSourceY(height), Gravity.LEFT | Gravity.TOP,
                dpSourceX(x), dpSourceY(y), 0, 0));
    }

    private void addNoticeTextPx(Context context) {
        TextView notice = new TextView(context);
        notice.setText(H2725822d._se_v1("").intern());
        notice.setTextColor(0xFFC10000);
        notice.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f * scaleFactor);
        notice.setTypeface(AndroidUtilities.bold());
        notice.setGravity(Gravity.LEFT | Gravity.TOP);
        notice.setIncludeFontPadding(true);
        notice.setLineSpacing(AndroidUtilities.dp(2f * scaleFactor), 1f);
        notice.setPadding(0, 0, 0, AndroidUtilities.dp(4f * scaleFactor));
        // Height wraps the text but never falls below the 180 px design band, converted with the
        // height scale.
        notice.setMinHeight(AndroidUtilities.dp(dpSourceY(180f)));
        root.addView(notice, LayoutHelper.createFrame(
                dpSourceX(894f), LayoutHelper.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP,
                dpSourceX(114f), dpSourceY(1022f), 0, 0));
    }

    // Design coordinates are in 3x source pixels.
    private float dpSourceX(float sourcePx) {
        // Example: 318 px at scaleFactor 0.96 gives 318 / 3 × 0.96 = 101.76 dp.
        return sourcePx / SOURCE_TO_DP * scaleFactor;
    }

    private float dpSourceY(float sourcePx) {
        return sourcePx / SOURCE_TO_DP * heightScaleFactor;
    }

    private void focus(EditText editText) {
        if (editText == null) {
            return;
        }
        editText.requestFocus();
        editText.setSelection(editText.length());
        AndroidUtilities.showKeyboard(editText);
    }

    private void openPayPasswordStep(Context context) {
        String realName = valueOf(realNameEdit);
        String phone = valueOf(phoneEdit);
        // Lengths are counted after trimming, so a name of one letter padded with spaces is
        // rejected.
        if (realName.length() < 2) {
            Toast.makeText(context, H2725822d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (phone.length() < 6) {
            Toast.makeText(context, H2725822d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }

        // Saved before the rebuild so that going back restores these values into the new
        // first-step fields.
        pendingRealName = realName;
        pendingPhone = phone;
        currentMode = MODE_PAY_PASSWORD;
        // Switches the mode first so renderState builds the password step in the same fragment
        // instead of opening a new one.
        renderState(context);
    }

    private void handleBackPressed() {
        // Back from the password step returns to the first step in place; from the first step it
        // closes the fragment.
        if (currentMode == MODE_PAY_PASSWORD) {
            currentMode = MODE_REAL_NAME;
            if (root != null) {
                renderState(root.getContext());
            }
        } else {
            finishFragment();
        }
    }

    private String valueOf(EditText editText) {
        // A null editor, as before the views exist, reads as the empty string, so the length
        // checks reject it.
        return editText == null || editText.getText() == null ? "" : editText.getText().toString().trim();
    }

    /**
     * Returns the first non-null, non-empty argument, or "" when there is none or the array itself
     * is null.
     */
    private String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return "";
    }

    @Override
    public boolean canParentTabsSlide(MotionEvent ev, boolean forward) {
        // Answers false for every motion event and direction, so this page never lets the parent
        // tabs slide.
        return false;
    }

    @Override
    public String toString() {
        return H2725822d._se_v1("").intern();
    }

    /**
     * Draws one unwrapped line of text centered vertically in its bounds, with horizontal
     * placement set by the paint's alignment.
     */
    private static class GlyphTextView extends View {
        private final String value;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        private final Paint.Align align;

        GlyphTextView(Context context, String value, float textSizePx, int color,
                      Typeface typeface, Paint.Align align) {
            super(context);
            this.value = value;
            this.align = align;
            paint.setColor(color);
            paint.setTextAlign(align);
            // textSizePx already includes scaleFactor, and dp() turns it into device pixels, so
            // the 16 given by callers becomes about 46 px at density 3 and scale 0.96.
            paint.setTextSize(AndroidUtilities.dp(textSizePx));
            if (typeface != null) {
                paint.setTypeface(typeface);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            // Centers the text box: with height 60, ascent −30 and descent 8, the baseline is 30 −
            // (−22 / 2) = 41.
            float baseline = getHeight() / 2f - (metrics.ascent + metrics.descent) / 2f;
            // The draw x must match the paint alignment: center uses the midpoint, right the right
            // edge, and left 0.
            float x = align == Paint.Align.CENTER ? getWidth() / 2f :
                    align == Paint.Align.RIGHT ? getWidth() : 0f;
            canvas.drawText(value, x, baseline, paint);
        }
    }
}

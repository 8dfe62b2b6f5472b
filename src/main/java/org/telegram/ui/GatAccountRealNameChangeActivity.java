/*
 * Draws a pixel-mapped page for viewing the account's real name and phone and for submitting a new
 * real name, in four modes held in one fragment. Each mode is built from image slices, text views
 * and transparent click hotspots placed at coordinates from a 375-unit-wide design and scaled to
 * the screen width. Switching modes clears the root layout and builds the page again from the
 * shared fields. The account modes load their values from the protocol repository. A successful
 * submit returns to the masked account mode and reloads those values.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.decode.StringDecoder;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatAccountRealNameChangeActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate {

    /**
     * Mode values choose which slice set and content buildPage draws. The two account modes differ
     * only in whether the phone is shown masked. Both form modes build the same change form.
     */
    public static final int MODE_ACCOUNT_MASKED = 0;
    public static final int MODE_ACCOUNT_PLAIN = 1;
    public static final int MODE_VERIFY_PHONE = 2;
    public static final int MODE_CHANGE_FORM = 3;

    /**
     * All layout numbers below are in units of this design width and pass through scaleInt. For
     * example, on a 411.43dp-wide screen the factor is about 1.097, so the 106-unit change button
     * becomes round(116.3) = 116dp wide.
     */
    private static final int DESIGN_WIDTH_DP = 375;
    private static final float ACCOUNT_PHONE_VALUE_LEFT = 188.33f;
    private static final float ACCOUNT_PHONE_VALUE_TOP = 208.33f;
    private static final float ACCOUNT_PHONE_VALUE_WIDTH = 102f;
    private static final float ACCOUNT_PHONE_VALUE_HEIGHT = 60.67f;
    private static final float ACCOUNT_EYE_LEFT = 295f;
    private static final float ACCOUNT_EYE_TOP = 223f;
    private static final float ACCOUNT_EYE_WIDTH = 36f;
    private static final float ACCOUNT_EYE_HEIGHT = 27.33f;
    private static final float ACCOUNT_CHANGE_BUTTON_LEFT = 131.67f;
    private static final float ACCOUNT_CHANGE_BUTTON_TOP = 332.33f;
    private static final float ACCOUNT_CHANGE_BUTTON_WIDTH = 106f;
    private static final float ACCOUNT_CHANGE_BUTTON_HEIGHT = 33.33f;
    private static final float ACCOUNT_CHANGE_BUTTON_TEXT_LEFT = 152f;
    private static final float ACCOUNT_CHANGE_BUTTON_TEXT_TOP = 340.33f;
    private static final float ACCOUNT_CHANGE_BUTTON_TEXT_WIDTH = 66f;
    private static final float ACCOUNT_CHANGE_BUTTON_TEXT_HEIGHT = 17f;

    /**
     * Used both for loading the current name and phone and for submitting a new name. Replies come
     * back through a three-argument callback of success, message and data.
     */
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    private FrameLayout root;
    /**
     * Set only in the form modes. buildPage resets it to null so that a rebuild never keeps a
     * reference to a removed input.
     */
    private EditText newRealNameEdit;
    private int mode;
    private boolean qaPreview;
    private String currentRealName;
    private String currentPhone;
    /**
     * The display values are what the account page renders. switchMode copies them into the
     * current values before each rebuild.
     */
    private String displayRealName;
    private String displayPhone;
    private boolean canChange;
    /**
     * Drawn from the server's status field. It picks the button caption, its smaller text size and
     * which toast a blocked tap shows.
     */
    private boolean changePending;
    /**
     * Blocks a second submit while a request is in flight. The submit callback clears it on both
     * success and failure.
     */
    private boolean submitting;
    /**
     * Stays 1 until createView calls updateScaleFactor, so scaled sizes are only correct once the
     * view is being built.
     */
    private float scaleFactor = 1f;

    /**
     * Opens in the masked account mode with an empty name and phone, which a later load or preview
     * call fills in.
     */
    public GatAccountRealNameChangeActivity() {
        this(MODE_ACCOUNT_MASKED);
    }

    public GatAccountRealNameChangeActivity(int mode) {
        this(mode, "", "");
    }

    private GatAccountRealNameChangeActivity(int mode, String realName, String phone) {
        this.mode = mode;
        currentRealName = realName;
        currentPhone = phone;
        displayRealName = realName;
        displayPhone = phone;
    }

    /**
     * Fills in sample name and phone values and allows changes, but only when both display values
     * are still empty. It returns the fragment for chaining. It must be called before createView,
     * because createView uses the flag to skip the server load.
     */
    public GatAccountRealNameChangeActivity setQaPreview(boolean qaPreview) {
        this.qaPreview = qaPreview;
        if (qaPreview && TextUtils.isEmpty(displayRealName)
                && TextUtils.isEmpty(displayPhone)) {
            currentRealName = StringDecoder._se_v1("").intern();
            currentPhone = StringDecoder._se_v1("").intern();
            displayRealName = currentRealName;
            displayPhone = currentPhone;
            canChange = true;
        }
        return this;
    }

    @Override
    public boolean canParentTabsSlide(MotionEvent ev, boolean backward) {
        return false;
    }

    @Override
    public View createView(Context context) {
        // The page draws its own navigation skin from slices, so the fragment's action bar is kept
        // out of the container.
        actionBar.setAddToContainer(false);
        updateScaleFactor();
        root = new FrameLayout(context);
        root.setClipChildren(false);
        root.setClipToPadding(false);
        root.setBackgroundColor(Color.WHITE);
        buildPage(context);
        // Only the account modes load data. Preview mode keeps its sample values, and the form
        // modes take no server values.
        if (!qaPreview && (mode == MODE_ACCOUNT_MASKED || mode == MODE_ACCOUNT_PLAIN)) {
            loadRealNameChangeInfo(context);
        }
        fragmentView = root;
        return fragmentView;
    }

    private void buildPage(Context context) {
        newRealNameEdit = null;
        // Order matters: skins are added first so the later text, inputs and hotspots are drawn
        // above them. In a FrameLayout, later children sit on top and receive touches first.
        addStateSkins(context);
        addBackHotspot(context);
        if (mode == MODE_VERIFY_PHONE || mode == MODE_CHANGE_FORM) {
            buildChangeForm(context);
        } else {
            buildAccountInfo(context, mode == MODE_ACCOUNT_PLAIN);
        }
    }

    /**
     * Each branch lays down one state's background, navigation bar, input and button skins, title
     * and icons. The masked and plain sets share every coordinate, and only the drawable differs.
     */
    private void addStateSkins(Context context) {
        if (mode == MODE_ACCOUNT_PLAIN) {
            addSlice(context, R.drawable.im_account_realname_change_s2_001_page_bg, 0f, 0f, 375f, 812f);
            addSlice(context, R.drawable.im_account_realname_change_s2_002_nav_skin, 0f, 63.33f, 375f, 55.33f);
            addSlice(context, R.drawable.im_account_realname_change_s2_005_input_skin, 28.67f, 136.33f, 312.33f, 60.67f);
            addSlice(context, R.drawable.im_account_realname_change_s2_006_input_skin, 28.67f, 208.33f, 312.33f, 60.67f);
            addSlice(context, R.drawable.im_account_realname_change_s2_008_button_skin, ACCOUNT_CHANGE_BUTTON_LEFT, ACCOUNT_CHANGE_BUTTON_TOP, ACCOUNT_CHANGE_BUTTON_WIDTH, ACCOUNT_CHANGE_BUTTON_HEIGHT);
            addSlice(context, R.drawable.im_account_realname_change_s2_004_title_bitmap, 151f, 82f, 75.33f, 19.33f);
            addSlice(context, R.drawable.im_account_realname_change_s2_003_icon, 19f, 81.67f, 15.33f, 20.67f);
            addSlice(context, R.drawable.im_account_realname_change_s2_007_icon, ACCOUNT_EYE_LEFT, ACCOUNT_EYE_TOP, ACCOUNT_EYE_WIDTH, ACCOUNT_EYE_HEIGHT);
        } else if (mode == MODE_VERIFY_PHONE || mode == MODE_CHANGE_FORM) {
            addSlice(context, R.drawable.im_account_realname_change_s4_001_page_bg, 0f, 0f, 375f, 812f);
            addSlice(context, R.drawable.im_account_realname_change_s4_002_nav_skin, 0f, 63.33f, 375f, 55.33f);
            addSlice(context, R.drawable.im_account_realname_change_s4_005_input_skin, 28.67f, 162.33f, 312.33f, 46.67f);
            addSlice(context, R.drawable.im_account_realname_change_s4_010_button_skin, 137f, 248f, 106f, 33.33f);
            addSlice(context, R.drawable.im_account_realname_change_s4_004_title_bitmap, 151.67f, 81.67f, 75f, 19.67f);
            addSlice(context, R.drawable.im_account_realname_change_s4_003_icon, 19f, 81.67f, 15.33f, 20.67f);
            addSlice(context, R.drawable.im_account_realname_change_s4_006_icon, 308.33f, 175.33f, 15f, 15f);
        } else {
            addSlice(context, R.drawable.im_account_realname_change_s1_001_page_bg, 0f, 0f, 375f, 812f);
            addSlice(context, R.drawable.im_account_realname_change_s1_002_nav_skin, 0f, 63.33f, 375f, 55.33f);
            addSlice(context, R.drawable.im_account_realname_change_s1_005_input_skin, 28.67f, 136.33f, 312.33f, 60.67f);
            addSlice(context, R.drawable.im_account_realname_change_s1_006_input_skin, 28.67f, 208.33f, 312.33f, 60.67f);
            addSlice(context, R.drawable.im_account_realname_change_s1_008_button_skin, ACCOUNT_CHANGE_BUTTON_LEFT, ACCOUNT_CHANGE_BUTTON_TOP, ACCOUNT_CHANGE_BUTTON_WIDTH, ACCOUNT_CHANGE_BUTTON_HEIGHT);
            addSlice(context, R.drawable.im_account_realname_change_s1_004_title_bitmap, 151f, 82f, 75.33f, 19.33f);
            addSlice(context, R.drawable.im_account_realname_change_s1_003_icon, 19f, 81.67f, 15.33f, 20.67f);
            addSlice(context, R.drawable.im_account_realname_change_s1_007_icon, ACCOUNT_EYE_LEFT, ACCOUNT_EYE_TOP, ACCOUNT_EYE_WIDTH, ACCOUNT_EYE_HEIGHT);
        }
    }

    private void addBackHotspot(Context context) {
        // One hotspot over the top-left back icon. In the form modes it returns to the masked
        // account view instead of closing the fragment.
        addHotspot(0f, 65f, 58f, 52f, () -> {
            if (mode == MODE_VERIFY_PHONE || mode == MODE_CHANGE_FORM) {
                switchMode(context, MODE_ACCOUNT_MASKED);
            } else {
                finishFragment();
            }
        });
    }

    /**
     * Draws two labelled value rows and the change button. The phone text is masked unless the
     * plain flag is set. The eye hotspot toggles between the two account modes by rebuilding.
     */
    private void buildAccountInfo(Context context, boolean plain) {
        addMappedLabel(context, StringDecoder._se_v1("").intern(), 46.67f, 156f, 15f, 16f, 0xff464646, false);
        addMappedText(context, displayRealName, 160f, 155.33f, 161f, 17f, 16f, Color.BLACK, true, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        addMappedLabel(context, StringDecoder._se_v1("").intern(), 47f, 228.33f, 14.67f, 16f, 0xff464646, false);
        // When the phone has fewer than seven characters, maskPhone returns it unchanged, so both
        // modes show the same text.
        String phone = plain ? displayPhone : maskPhone(displayPhone);
        addMappedText(context, phone, ACCOUNT_PHONE_VALUE_LEFT, ACCOUNT_PHONE_VALUE_TOP,
                ACCOUNT_PHONE_VALUE_WIDTH, ACCOUNT_PHONE_VALUE_HEIGHT, 16f, Color.BLACK, true,
                Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        addMappedText(context,
                changePending ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(),
                ACCOUNT_CHANGE_BUTTON_LEFT, ACCOUNT_CHANGE_BUTTON_TEXT_TOP,
                ACCOUNT_CHANGE_BUTTON_WIDTH, ACCOUNT_CHANGE_BUTTON_TEXT_HEIGHT,
                changePending ? 14f : 16.7f, Color.WHITE, true,
                Gravity.CENTER);
        // Eye icon toggles between masked and plain phone display
        addHotspot(ACCOUNT_EYE_LEFT - 19f, ACCOUNT_EYE_TOP - 13f, 65f, 60f, () -> {
            if (plain) {
                switchMode(context, MODE_ACCOUNT_MASKED);
            } else {
                switchMode(context, MODE_ACCOUNT_PLAIN);
            }
        });
        addHotspot(ACCOUNT_CHANGE_BUTTON_LEFT, ACCOUNT_CHANGE_BUTTON_TOP,
                ACCOUNT_CHANGE_BUTTON_WIDTH, ACCOUNT_CHANGE_BUTTON_HEIGHT, () -> {
                    // When a change is not allowed, the tap only shows a toast, and the toast's
                    // text depends on whether a change is already pending. The form is reached
                    // only when canChange is true.
                    if (!canChange) {
                        Toast.makeText(context, changePending
                                ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    switchMode(context, MODE_CHANGE_FORM);
                });
    }

    /**
     * Places a label, a single-line name input and the submit caption. A hotspot over the button
     * skin sends the input's text through submitRealNameChange.
     */
    private void buildChangeForm(Context context) {
        addMappedLabel(context, StringDecoder._se_v1("").intern(), 43.67f, 136.33f, 17f, 16f,
                Color.BLACK, true);
        newRealNameEdit = addMappedInput(context, StringDecoder._se_v1("").intern(), "",
                44.33f, 174.33f, 143f, 17f, 16f, false, InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        addMappedText(context, StringDecoder._se_v1("").intern(), 156.67f, 256f, 66.5f, 16.5f, 16.7f, Color.WHITE, true, Gravity.CENTER);
        addHotspot(137f, 248f, 106f, 33.33f,
                () -> submitRealNameChange(context));
    }

    private TextView addMappedLabel(Context context, String text, float designX, float designY,
            float designHeight, float textSize, int color, boolean bold) {
        // Labels get at least 24dp of height, centred on the design box
        float height = Math.max(24f, designHeight);
        float top = designY - (height - designHeight) / 2f;
        // WRAP_CONTENT is negative, and scaleInt passes negative values through unscaled, so the
        // label width still wraps its text.
        TextView label = addMappedText(context, text, designX, top, ViewGroup.LayoutParams.WRAP_CONTENT, height, textSize,
                color, bold, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        label.setPadding(0, 0, scaledDp(4f), 0);
        return label;
    }

    /**
     * Returns the view so callers can adjust it, as addMappedLabel does with padding.
     */
    private TextView addMappedText(Context context, String text, float designX, float designY,
            float designWidth, float designHeight, float textSize, int color, boolean bold,
            int gravity) {
        TextView view = text(context, text, textSize, color, bold);
        view.setGravity(gravity);
        view.setSingleLine(true);
        view.setIncludeFontPadding(false);
        // Only white text, used for the captions on the button skins, gets a soft dark shadow.
        // Other colours are drawn flat.
        if (color == Color.WHITE) {
            view.setShadowLayer(scaledDp(1f), 0f, scaledDp(1f), 0x66333333);
        }
        // The box grows by 2 design units and moves up by 1, giving one unit of slack above and
        // below so glyphs are not clipped.
        addView(root, view, designWidth, designHeight + 2f,
                designX, designY - 1f);
        return view;
    }

    /**
     * The background, padding and minimum height are removed so the EditText fits the drawn input
     * skin exactly. Its box grows by 4 units and moves up by 2.
     */
    private EditText addMappedInput(Context context, String hint, String value, float designX,
            float designY, float designWidth, float designHeight, float textSize, boolean bold,
            int inputType) {
        EditText edit = new EditText(context);
        edit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFloat(textSize));
        edit.setTextColor(Color.BLACK);
        edit.setHintTextColor(0xff9a9a9a);
        edit.setHint(hint);
        edit.setText(value);
        edit.setSingleLine(true);
        edit.setInputType(inputType);
        edit.setIncludeFontPadding(false);
        edit.setMinHeight(0);
        edit.setBackground(null);
        edit.setPadding(0, 0, 0, 0);
        edit.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        if (bold) {
            edit.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        }
        addView(root, edit, designWidth, designHeight + 4f,
                designX, designY - 2f);
        return edit;
    }

    private void addSlice(Context context, int resId, float x, float y, float width, float height) {
        ImageView image = new ImageView(context);
        image.setImageResource(resId);
        // FIT_XY stretches each slice to fill its scaled box exactly, ignoring its aspect ratio.
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(root, image, width, height, x, y);
    }

    /**
     * A transparent clickable view that runs the given action. Hotspots stand in for buttons
     * because every visible control is an image slice.
     */
    private View addHotspot(float x, float y, float width, float height, Runnable action) {
        View view = new View(root.getContext());
        view.setClickable(true);
        view.setBackgroundColor(Color.TRANSPARENT);
        view.setOnClickListener(v -> action.run());
        addView(root, view, width, height, x, y);
        return view;
    }

    /**
     * The one place where design units become layout sizes. Every child is anchored top-left at
     * its scaled offset with no right or bottom margin.
     */
    private void addView(FrameLayout root, View child, float width, float height, float x, float y) {
        root.addView(child, LayoutHelper.createFrame(scaleInt(width), scaleInt(height),
                Gravity.TOP | Gravity.LEFT, scaleInt(x), scaleInt(y), 0f, 0f));
    }

    private void loadRealNameChangeInfo(Context context) {
        // On failure it shows a toast, using a fallback text when the server message is empty, and
        // leaves the page as it is. On success it applies the data and rebuilds, so the current
        // mode is drawn again with the new values.
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), null, (ok, message, data) -> {
            if (!ok) {
                Toast.makeText(context, TextUtils.isEmpty(message) ? StringDecoder._se_v1("").intern()
                        : GatUserMessage.forDisplay(message, StringDecoder._se_v1("").intern()), Toast.LENGTH_SHORT).show();
                return;
            }
            applyRealNameChangeInfo(data);
            rebuild(context);
        });
    }

    /**
     * Missing or empty name and phone fields keep the values already shown. A missing change flag
     * keeps the previous canChange.
     */
    private void applyRealNameChangeInfo(JSONObject data) {
        if (data == null) {
            return;
        }
        String realName = data.optString(StringDecoder._se_v1("").intern(), "");
        if (!TextUtils.isEmpty(realName)) {
            displayRealName = realName;
            currentRealName = realName;
        }
        String phone = data.optString(StringDecoder._se_v1("").intern(), "");
        if (!TextUtils.isEmpty(phone)) {
            displayPhone = phone;
            currentPhone = phone;
        }
        canChange = data.optBoolean(StringDecoder._se_v1("").intern(), canChange);
        String status = data.optString(StringDecoder._se_v1("").intern(), "");
        // The pending state is true only when the status matches one fixed string, compared
        // ignoring case.
        changePending = StringDecoder._se_v1("").intern().equalsIgnoreCase(status);
    }

    private void submitRealNameChange(Context context) {
        if (submitting) {
            return;
        }
        // The trimmed input. It is empty when there is no input view, which is the case in the
        // account modes.
        String realName = valueOf(newRealNameEdit);
        if (qaPreview) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        // The length is counted after trimming, so two spaces plus one letter fails with a toast
        // and sends no request.
        if (realName.length() < 2) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        // Set before the request, so taps during the round trip return at the guard above.
        submitting = true;
        JSONObject payload = new JSONObject();
        try {
            // The value is a string, so put does not throw here. The catch only keeps the checked
            // JSONException out of the signature.
            payload.put(StringDecoder._se_v1("").intern(), realName);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), payload, (ok, message, data) -> {
            submitting = false;
            String displayMessage = ok ? StringDecoder._se_v1("").intern()
                    : TextUtils.isEmpty(message) ? StringDecoder._se_v1("").intern() : message;
            // The real-name gate may handle the message itself. When it returns false, the message
            // is shown as a toast instead.
            if (!GatRealNameGate.showAuthenticationRequired(this, displayMessage)) {
                Toast.makeText(context, GatUserMessage.forDisplay(displayMessage, StringDecoder._se_v1("").intern()), Toast.LENGTH_SHORT).show();
            }
            if (ok) {
                // The mode is reset before the reload. The page is redrawn in the masked view only
                // when the reload succeeds, because rebuild runs on its success path.
                mode = MODE_ACCOUNT_MASKED;
                loadRealNameChangeInfo(context);
            }
        });
    }

    /**
     * Copies the display values into the current ones, then redraws everything for the new mode.
     * No partial view update is attempted.
     */
    private void switchMode(Context context, int nextMode) {
        currentRealName = displayRealName;
        currentPhone = displayPhone;
        mode = nextMode;
        rebuild(context);
    }

    private void rebuild(Context context) {
        // Every child is removed, including hotspots and the input, so buildPage starts from an
        // empty root.
        root.removeAllViews();
        root.setBackgroundColor(Color.WHITE);
        buildPage(context);
    }

    /**
     * Builds a text view with the scaled size, colour and bold face but no layout. Callers
     * position it through addView.
     */
    private TextView text(Context context, String text, float size, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFloat(size));
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        if (bold) {
            view.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        }
        return view;
    }

    // Scales the layout from the 375dp design width to the current screen width
    private void updateScaleFactor() {
        float designWidth = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        // When the display size is not known yet, the width of zero would give a factor of zero.
        // Falling back to 375 gives a factor of 1.
        if (designWidth <= 0f) {
            designWidth = DESIGN_WIDTH_DP;
        }
        scaleFactor = designWidth / DESIGN_WIDTH_DP;
    }

    private int scaleInt(float value) {
        // Negative values are layout constants such as WRAP_CONTENT or MATCH_PARENT, so they must
        // stay unscaled to keep their meaning.
        if (value < 0f) {
            return Math.round(value);
        }
        return Math.round(value * scaleFactor);
    }

    /**
     * Applies the scale first and then the dp conversion, giving pixel values for padding and
     * shadows.
     */
    private int scaledDp(float value) {
        return AndroidUtilities.dp(value * scaleFactor);
    }

    private float scaleFloat(float value) {
        return value * scaleFactor;
    }

    /**
     * Keeps the first three and the last four characters around a mask string. For example,
     * 12345678901 keeps 123 and 8901. Null, empty or shorter values are returned as they are.
     */
    private String maskPhone(String phone) {
        if (TextUtils.isEmpty(phone) || phone.length() < 7) {
            return phone;
        }
        return phone.substring(0, 3) + StringDecoder._se_v1("").intern()
                + phone.substring(phone.length() - 4);
    }

    private String valueOf(EditText edit) {
        return edit == null || edit.getText() == null ? "" : edit.getText().toString().trim();
    }

    @Override
    public String toString() {
        // Returns a fixed string from StringDecoder instead of the default object description.
        return StringDecoder._se_v1("").intern();
    }

}

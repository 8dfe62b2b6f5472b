/*
 * Builds a scrollable invite-code screen from a fixed 375 dp design whose coordinates are given in
 * 3x design pixels, in one of two modes: generate mode, with a button that asks the protocol
 * repository for a code, and apply mode, which adds a phone field and submits it. createView
 * computes the scale factor and builds the views, then sends a silent status request whose reply
 * may disable the feature or fill in the code and notice text. Each request goes through
 * sendInviteRequest, which allows one call at a time, arms a timeout and numbers the call so late
 * replies are dropped. setActionButtonLoading drives the shared button and input state, and layout
 * helpers plus three custom views draw the boxes and icons.
 */
package org.telegram.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.decode.StringDecoder;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.GatUserMessage;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatInviteCodeActivity extends BaseFragment {

    /**
     * Every build step reads the mode, and any value other than MODE_APPLY is laid out as the
     * generate page.
     */
    public static final int MODE_GENERATE = 0;
    public static final int MODE_APPLY = 1;

    /**
     * Reference screen width in dp. updateScaleFactor divides the real width by it, so a 411 dp
     * wide screen gives a scale of about 1.096.
     */
    private static final int DESIGN_WIDTH_DP = 375;
    /**
     * Height of the scroll content in design pixels; at scale 1, psd turns it into 2436 / 3 = 812
     * dp.
     */
    private static final float CONTENT_HEIGHT_PX = 2436f;
    /**
     * Design pixels per dp: the full design width of 1125 divided by 3 gives 375 dp before
     * scaling.
     */
    private static final float PSD_UNIT = 3f;
    private static final String PSD_INVITE_CODE = "";
    /**
     * Twelve seconds before the timeout runnable releases the loading state of an unanswered
     * request.
     */
    private static final long REQUEST_TIMEOUT_MS = 12000;

    private int mode;
    private float scaleFactor = 1f;
    private boolean qaPreview;
    /**
     * Stays true until a reply carries permission data. While it is false, copy, generate and
     * apply all return early, and the button and phone field stay disabled.
     */
    private boolean inviteCodeEnabled = true;

    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    /**
     * requestInFlight refuses overlapping calls. requestSeq numbers each call so the timeout and
     * reply handlers can tell whether they still belong to the latest one. The runnable is kept so
     * that it can be cancelled.
     */
    private boolean requestInFlight;
    private int requestSeq;
    private Runnable requestTimeoutRunnable;

    /**
     * These views are created in buildPage and later updated by reply handlers. phoneInput stays
     * null in generate mode, so its users check for null.
     */
    private FrameLayout content;
    private EditText phoneInput;
    private TextView codeView;
    private TextView actionButton;
    private TextView noticeView;

    public GatInviteCodeActivity(int mode) {
        this.mode = mode;
    }

    /**
     * Overrides the mode and turns on the preview text for the code box. It only takes effect if
     * called before createView, because buildPage and initialInviteCodeText read both fields
     * there.
     */
    public GatInviteCodeActivity setInitialModeForQa(int mode) {
        this.mode = mode;
        qaPreview = true;
        return this;
    }

    /**
     * Keeps the stock action bar out of the container because the page draws its own top bar. The
     * status request starts only after buildPage, so the reply handler finds codeView and
     * noticeView already in place.
     */
    @Override
    public View createView(Context context) {
        actionBar.setAddToContainer(false);
        updateScaleFactor();

        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Color.WHITE);

        ScrollView scrollView = new ScrollView(context);
        scrollView.setFillViewport(false);
        scrollView.setClipToPadding(false);
        scrollView.setVerticalScrollBarEnabled(false);
        root.addView(scrollView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        content = new FrameLayout(context);
        // The content height is fixed from the design rather than measured. Children are
        // positioned absolutely inside it, and the scroll range is this height on every screen.
        scrollView.addView(content, LayoutHelper.createScroll(LayoutHelper.MATCH_PARENT, psd(CONTENT_HEIGHT_PX), Gravity.TOP));

        buildPage(context);
        loadInviteCodeStatus(context);

        fragmentView = root;
        return fragmentView;
    }

    /**
     * Sections are added back to front. Only one of buildApplyForm or buildInviteBand assigns
     * actionButton, depending on the mode, and each later section picks its own y for the mode.
     */
    private void buildPage(Context context) {
        buildTopBar(context);
        if (mode == MODE_APPLY) {
            buildApplyForm(context);
        }
        buildInviteBand(context);
        buildNoticeCard(context);
    }

    private void buildTopBar(Context context) {
        View topBar = new View(context);
        topBar.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFF2934E9, 0xFF69D8EC}));
        addPsdView(content, topBar, 1125f, 169f, 0f, 174f);

        BackArrowView backArrow = new BackArrowView(context);
        backArrow.setClickable(true);
        // Tapping the drawn arrow closes the fragment.
        backArrow.setOnClickListener(v -> finishFragment());
        addPsdView(content, backArrow, 42f, 52f, 51f, 227f);

        // Both the text and the box geometry on the next lines depend on the mode, so changing one
        // title may mean adjusting its width and x together.
        TextView title = text(context, mode == MODE_APPLY ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), 16f, Color.WHITE, true);
        title.setGravity(Gravity.CENTER);
        title.setShadowLayer(px(1.6f), px(1.1f), px(1.1f), 0xAA333333);
        addPsdTextView(content, title, mode == MODE_APPLY ? 271f : 275f, 56f, mode == MODE_APPLY ? 452f : 419f, mode == MODE_APPLY ? 225f : 229f);
    }

    private void buildApplyForm(Context context) {
        View pale = new View(context);
        pale.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFFC9F6FF, 0xFFA5C7FF}));
        addPsdView(content, pale, 1129f, 460f, -2f, 340f);

        TextView inputLabel = text(context, StringDecoder._se_v1("").intern(), 16f, Color.BLACK, true);
        inputLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        addPsdTextView(content, inputLabel, 520f, 56f, 122f, 402f);

        // shadowBox returns the white inner box, so the EditText and the icon are added inside it
        // rather than into content.
        FrameLayout inputBox = shadowBox(content, context, 935f, 113f, 95f, 475f, Color.WHITE, 7f, 0xFF666666, 2f, 13f, 16f, 0x35000000);
        inputBox.setClickable(true);

        phoneInput = new EditText(context);
        phoneInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(16f));
        phoneInput.setTextColor(Color.BLACK);
        phoneInput.setHint(StringDecoder._se_v1("").intern());
        phoneInput.setHintTextColor(0xFF9B9B9B);
        phoneInput.setSingleLine(true);
        phoneInput.setIncludeFontPadding(true);
        phoneInput.setGravity(Gravity.CENTER_VERTICAL);
        phoneInput.setMinHeight(0);
        // The wide right padding reserves room for the edit icon drawn at the right end of the
        // same box.
        phoneInput.setPadding(psd(28f), psd(4f), psd(92f), psd(6f));
        phoneInput.setBackgroundColor(Color.TRANSPARENT);
        // The phone input type brings up a dial-style keyboard. The field can still hold symbols
        // such as + or spaces, so isValidInvitePhone still checks on submit.
        phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
        inputBox.addView(phoneInput, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        View editIcon = new EditIconView(context);
        inputBox.addView(editIcon, LayoutHelper.createFrame(psd(70f), psd(69f), Gravity.RIGHT | Gravity.TOP, 0, psd(15f), psd(28f), 0));

        actionButton = blueButton(context, StringDecoder._se_v1("").intern());
        // Submits the trimmed field contents through requestApplyInviteCode.
        actionButton.setOnClickListener(v -> requestApplyInviteCode(context));
        addPsdView(content, actionButton, 216f, 92f, 454.5f, 655f);
    }

    private void buildInviteBand(Context context) {
        boolean applyMode = mode == MODE_APPLY;
        // Band top and height switch by mode because the apply form occupies the space above the
        // band in apply mode.
        float topY = applyMode ? 856f : 395f;
        float bandHeight = applyMode ? 254f : 276f;

        View band = new View(context);
        band.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFFFFB6A6, 0xFFFFEBD4}));
        addPsdView(content, band, 1178f, bandHeight, applyMode ? -6f : -31f, topY);

        TextView caption = text(context, StringDecoder._se_v1("").intern(), 16f, 0xFF9B0000, true);
        caption.setGravity(Gravity.CENTER);
        addPsdTextView(content, caption, 170f, 56f, applyMode ? 456f : 472f, topY + (applyMode ? 29f : 26f));

        // The code box sits about 100 design pixels below the band top. The copy icon and its
        // label are placed relative to boxY so they move with it.
        float boxY = topY + (applyMode ? 102f : 101f);
        FrameLayout codeBox = shadowBox(content, context, 294f, 112f, applyMode ? 391f : 410f, boxY, Color.WHITE, 8f, 0xFF666666, 2f, 13f, 13f, 0x30000000);
        codeView = text(context, initialInviteCodeText(), 20f, Color.BLACK, true);
        codeView.setGravity(Gravity.CENTER);
        codeView.setLetterSpacing(0.08f);
        codeView.setPadding(0, psd(4f), 0, psd(6f));
        codeBox.addView(codeView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        CopyIconView copyIcon = new CopyIconView(context);
        copyIcon.setClickable(true);
        copyIcon.setOnClickListener(v -> copyCode(context));
        // Both the icon and the label below it call copyCode, giving a larger tap target.
        addPsdView(content, copyIcon, 70f, 69f, applyMode ? 782f : 784f, boxY + 0.5f);

        TextView copyText = text(context, StringDecoder._se_v1("").intern(), 14.5f, Color.BLACK, true);
        copyText.setGravity(Gravity.CENTER);
        copyText.setTextScaleX(0.92f);
        copyText.setClickable(true);
        copyText.setOnClickListener(v -> copyCode(context));
        // The label sits 63 design pixels under the icon top, just above the icon's 69-pixel
        // bottom edge.
        addPsdTextView(content, copyText, 130f, 48f, applyMode ? 752f : 754f, boxY + 0.5f + 63f);

        // Generate mode places its action button under the band; apply mode already created one in
        // buildApplyForm.
        if (!applyMode) {
            actionButton = blueButton(context, StringDecoder._se_v1("").intern());
            actionButton.setOnClickListener(v -> requestGenerateInviteCode(context));
            addPsdView(content, actionButton, 216f, 92f, 449f, 721f);
        }
    }

    private void buildNoticeCard(Context context) {
        boolean applyMode = mode == MODE_APPLY;
        float width = applyMode ? 846f : 784f;
        float height = applyMode ? 347f : 317f;
        float top = applyMode ? 1178f : 986f;
        FrameLayout card = shadowBox(content, context, width, height, applyMode ? 140f : 165f, top, 0xFFF0F0F0, 9f, 0xFF666666, 2f, 13f, 16f, 0x25000000);

        TextView title = text(context, applyMode ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), 12f, 0xFF9B0000, false);
        title.setGravity(Gravity.CENTER);
        addPsdTextView(card, title, applyMode ? 410f : 300f, 48f, applyMode ? 218f : 242f, 24f);

        FrameLayout innerBox = shadowBox(card, context, applyMode ? 780f : 723f, applyMode ? 231f : 192f, applyMode ? 37f : 31f, applyMode ? 87f : 73f, Color.WHITE, 7f, 0xFF666666, 2f, 10f, 12f, 0x28000000);
        // noticeView keeps this built-in text until a successful reply supplies a non-empty
        // description through updateInviteCode.
        noticeView = text(context, applyMode ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), 12f, 0xFF333333, false);
        noticeView.setGravity(Gravity.CENTER);
        noticeView.setLineSpacing(psd(applyMode ? 10f : 14f), 1f);
        noticeView.setPadding(psd(18f), psd(8f), psd(18f), psd(10f));
        innerBox.addView(noticeView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
    }

    private void requestApplyInviteCode(Context context) {
        if (!inviteCodeEnabled) {
            return;
        }
        // Trimming before validation means surrounding spaces are accepted, but inner spaces fail
        // the digit check.
        String phone = phoneInput != null ? phoneInput.getText().toString().trim() : "";
        // Only the masked form of the number and the validity result reach the debug log.
        logInviteDebug(StringDecoder._se_v1("").intern() + maskPhone(phone) + StringDecoder._se_v1("").intern() + isValidInvitePhone(phone));
        if (!isValidInvitePhone(phone)) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }

        JSONObject params = new JSONObject();
        try {
            params.put(StringDecoder._se_v1("").intern(), phone);
        } catch (Exception ignored) {
        }
        // showUserError is true here, so a busy state, a timeout and a failure all show toasts.
        sendInviteRequest(context, StringDecoder._se_v1("").intern(), params, true);
    }

    private void requestGenerateInviteCode(Context context) {
        if (!inviteCodeEnabled) {
            return;
        }
        sendInviteRequest(context, StringDecoder._se_v1("").intern(), null, true);
    }

    /**
     * Runs from createView with showUserError false, so a failed or timed-out status check stays
     * silent. In apply mode it sends a single true flag as its only parameter.
     */
    private void loadInviteCodeStatus(Context context) {
        JSONObject params = null;
        if (mode == MODE_APPLY) {
            params = new JSONObject();
            try {
                params.put(StringDecoder._se_v1("").intern(), true);
            } catch (Exception ignored) {
            }
        }
        sendInviteRequest(context, StringDecoder._se_v1("").intern(), params, false);
    }

    private void sendInviteRequest(Context context, String action, JSONObject params, boolean showUserError) {
        // A call made while another is pending is refused rather than queued. Only user-triggered
        // calls report the refusal with a toast.
        if (requestInFlight) {
            if (showUserError) {
                Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // Each call gets a new number. Pending calls refuse new ones, so the number only changes
        // after the previous call was answered or timed out. For example, call 1 times out, call 2
        // starts, then reply 1 arrives: 1 != 2 and the reply is ignored.
        final int currentSeq = ++requestSeq;
        requestInFlight = true;
        // Disables the button and phone field and swaps in the loading label before the network
        // call starts.
        setActionButtonLoading(true);
        logInviteDebug(StringDecoder._se_v1("").intern() + action + StringDecoder._se_v1("").intern() + (params != null ? params.toString() : StringDecoder._se_v1("").intern()));
        // Releases the loading state if no response for this request arrives in time
        requestTimeoutRunnable = () -> {
            // Does nothing if the reply already cleared the flag or a newer call has started.
            if (!requestInFlight || currentSeq != requestSeq) {
                return;
            }
            logInviteDebug(StringDecoder._se_v1("").intern() + action);
            requestInFlight = false;
            setActionButtonLoading(false);
            if (showUserError) {
                Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            }
        };
        // Armed before invokeBizRaw, so even an immediate reply can find the runnable and cancel
        // it through clearRequestTimeout.
        AndroidUtilities.runOnUIThread(requestTimeoutRunnable, REQUEST_TIMEOUT_MS);
        protocolRepository.invokeBizRaw(action, params, (success, message, json) -> {
            // A reply from a call that was superseded after its timeout must not touch the flag or
            // the views now owned by the newer call. A reply for the latest call that arrives
            // after its own timeout still passes this check and is handled normally.
            if (currentSeq != requestSeq) {
                logInviteDebug(StringDecoder._se_v1("").intern() + action);
                return;
            }
            // Cancelling the timeout first stops it from firing a second release and a timeout
            // toast after this reply.
            clearRequestTimeout();
            requestInFlight = false;
            setActionButtonLoading(false);
            logInviteDebug(StringDecoder._se_v1("").intern() + action + StringDecoder._se_v1("").intern() + success + StringDecoder._se_v1("").intern() + message + StringDecoder._se_v1("").intern() + (json != null ? json.toString() : StringDecoder._se_v1("").intern()));

            // Permission data is applied before the success check. A reply that disables the
            // feature therefore ends here without an error toast, even when it reports failure.
            if (json != null && json.has(StringDecoder._se_v1("").intern())) {
                updateInviteCodePermission(json);
                if (!inviteCodeEnabled) {
                    return;
                }
            }

            // A failed call, or one with no JSON body, shows the server message formatted by
            // GatUserMessage.forDisplay, or a fixed fallback when the message is null or empty.
            if (!success || json == null) {
                if (showUserError) {
                    Toast.makeText(context, message != null && message.length() > 0 ? GatUserMessage.forDisplay(message, StringDecoder._se_v1("").intern()) : StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                }
                return;
            }

            // When the request parameters hold true under the key checked here, the reply is used
            // only for the permission step above, and the code and notice are left as they are.
            if (params != null && params.optBoolean(StringDecoder._se_v1("").intern(), false)) {
                return;
            }
            // An empty or whitespace-only code counts as no code: the views are left untouched and
            // only user-triggered calls get a toast.
            String inviteCode = json.optString(StringDecoder._se_v1("").intern(), "");
            if (inviteCode.trim().length() == 0) {
                logInviteDebug(StringDecoder._se_v1("").intern() + action);
                if (showUserError) {
                    Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                }
                return;
            }
            // The success toast prefers the server message and falls back to a fixed text.
            updateInviteCode(json);
            if (showUserError) {
                String fallback = StringDecoder._se_v1("").intern();
                String tips = message != null && message.length() > 0 ? GatUserMessage.forDisplay(message, fallback) : fallback;
                Toast.makeText(context, tips, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Each field is applied only when non-empty, so a reply without a description keeps the notice
     * text already shown.
     */
    private void updateInviteCode(JSONObject json) {
        String code = json.optString(StringDecoder._se_v1("").intern(), "");
        if (code.length() > 0 && codeView != null) {
            codeView.setText(code);
        }
        String description = json.optString(StringDecoder._se_v1("").intern(), "");
        if (description.length() > 0 && noticeView != null) {
            noticeView.setText(description);
        }
    }

    /**
     * A missing permission key counts as enabled. Disabling shrinks the code text to 12 and drops
     * letter spacing so that a message from the reply, or a fixed fallback, fits the code box.
     * Re-enabling after a disabled state clears that message so it cannot be copied as a code.
     */
    private void updateInviteCodePermission(JSONObject json) {
        boolean wasEnabled = inviteCodeEnabled;
        inviteCodeEnabled = json.optBoolean(StringDecoder._se_v1("").intern(), true);
        if (codeView != null) {
            codeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(inviteCodeEnabled ? 20f : 12f));
            codeView.setLetterSpacing(inviteCodeEnabled ? 0.08f : 0f);
            if (!inviteCodeEnabled) {
                codeView.setText(json.optString(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()));
            } else if (!wasEnabled) {
                codeView.setText("");
            }
        }
        // Reapplies the button and field state with the current loading flag, because enabling
        // depends on both values. In the reply path requestInFlight is already false, so the
        // controls come back enabled unless the permission is off.
        setActionButtonLoading(requestInFlight);
    }

    /**
     * Controls are enabled only when the feature is allowed and no call is pending. While loading,
     * the text switches to a per-mode loading label. Otherwise it is restored from the String tag
     * set by blueButton, and left unchanged if the tag is missing.
     */
    private void setActionButtonLoading(boolean loading) {
        if (phoneInput != null) {
            phoneInput.setEnabled(inviteCodeEnabled && !loading);
        }
        if (actionButton == null) {
            return;
        }
        actionButton.setEnabled(inviteCodeEnabled && !loading);
        // Disabled controls are dimmed to 72% opacity instead of changing colour.
        actionButton.setAlpha(actionButton.isEnabled() ? 1f : 0.72f);
        Object tag = actionButton.getTag();
        if (loading) {
            actionButton.setText(mode == MODE_APPLY ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
        } else if (tag instanceof String) {
            actionButton.setText((String) tag);
        }
    }

    /**
     * Nulls the field after cancelling, so a second call finds nothing to cancel.
     */
    private void clearRequestTimeout() {
        if (requestTimeoutRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(requestTimeoutRunnable);
            requestTimeoutRunnable = null;
        }
    }

    /**
     * Cancels a pending timeout so it cannot show a toast or change views after the page is gone.
     */
    @Override
    public void onFragmentDestroy() {
        clearRequestTimeout();
        super.onFragmentDestroy();
    }

    private void copyCode(Context context) {
        if (!inviteCodeEnabled) {
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(StringDecoder._se_v1("").intern());
        if (clipboard == null || codeView == null) {
            return;
        }
        CharSequence text = codeView.getText();
        // An empty code box gets a toast instead of putting blank text on the clipboard.
        if (text == null || text.toString().trim().length() == 0) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText(StringDecoder._se_v1("").intern(), text));
        // Logs only the length of the copied code, not the code itself.
        logInviteDebug(StringDecoder._se_v1("").intern() + text.toString().trim().length());
        Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
    }

    /**
     * Preview mode shows a fixed sample text; otherwise the box starts empty until a reply fills
     * it.
     */
    private String initialInviteCodeText() {
        return qaPreview ? StringDecoder._se_v1("").intern() : "";
    }

    /**
     * Accepts exactly 11 ASCII digits with a leading 1. '12345678901' passes, while '02345678901',
     * a 10-digit number and '1234567890a' fail.
     */
    private boolean isValidInvitePhone(String phone) {
        if (phone == null || phone.length() != 11) {
            return false;
        }
        for (int i = 0; i < phone.length(); i++) {
            char ch = phone.charAt(i);
            if (ch < '0' || ch > '9') {
                return false;
            }
        }
        return phone.charAt(0) == '1';
    }

    /**
     * Keeps the first three and last four characters around a fixed separator, so '12345678901'
     * gives '123' + separator + '8901'. Input shorter than 7 characters yields an empty string, so
     * it is never echoed.
     */
    private String maskPhone(String phone) {
        if (phone == null || phone.length() < 7) {
            return "";
        }
        return phone.substring(0, 3) + StringDecoder._se_v1("").intern() + phone.substring(phone.length() - 4);
    }

    /**
     * Writes only in debug builds, with a fixed prefix.
     */
    private void logInviteDebug(String message) {
        if (BuildVars.DEBUG_VERSION) {
            FileLog.d(StringDecoder._se_v1("").intern() + message);
        }
    }

    /**
     * Wraps the box in a container enlarged by the shadow offset. The shadow rectangle is added
     * first and shifted by shadowX and shadowY; the box, added second at the origin, draws over
     * it, leaving the shadow visible along the right and bottom edges. Returns the inner box, so
     * callers add children inside the bordered area.
     */
    private FrameLayout shadowBox(FrameLayout parent, Context context, float w, float h, float x, float y, int fillColor, float radius, int stroke, float strokeDp, float shadowX, float shadowY, int shadowColor) {
        FrameLayout shadow = new FrameLayout(context);
        addPsdView(parent, shadow, w + shadowX, h + shadowY, x, y);
        View shadowRect = new View(context);
        GradientDrawable shadowDrawable = new GradientDrawable();
        shadowDrawable.setColor(shadowColor);
        shadowDrawable.setCornerRadius(psd(radius));
        shadowRect.setBackground(shadowDrawable);
        shadow.addView(shadowRect, LayoutHelper.createFrame(psd(w), psd(h), Gravity.LEFT | Gravity.TOP, psd(shadowX), psd(shadowY), 0, 0));

        FrameLayout box = new FrameLayout(context);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setCornerRadius(psd(radius));
        // A zero stroke width skips the border entirely; the width goes through psd like the other
        // design sizes.
        if (strokeDp > 0) {
            drawable.setStroke(psd(strokeDp), stroke);
        }
        box.setBackground(drawable);
        shadow.addView(box, LayoutHelper.createFrame(psd(w), psd(h), Gravity.LEFT | Gravity.TOP));
        return box;
    }

    /**
     * Forces a single line, then lets the box grow to fit the text and moves it up by half the
     * growth so the text stays centred on the design box. For 16 dp text the height becomes 69.6
     * in a 56-high box, so offsetY = (56 - 69.6) / 2 = -6.8.
     */
    private void addPsdTextView(FrameLayout parent, TextView view, float w, float h, float x, float y) {
        view.setSingleLine(true);
        float textHeight = safeTextHeightPx(view, h);
        float offsetY = (h - textHeight) / 2f;
        addPsdView(parent, view, w, textHeight, x, y + offsetY);
    }

    // Height in design pixels needed to fit one line of the view's text
    private float safeTextHeightPx(TextView view, float minHeightPx) {
        // getTextSize is in pixels. Dividing by density gives the scaled dp size, and dividing by
        // scaleFactor undoes the sf scaling applied in text(), so 16 dp text yields 16 on any
        // width. Multiplying by 3 and by a 1.45 line allowance gives 69.6, while 12 dp text gives
        // 52.2 and a 56 minimum wins. The 0.1 floor avoids dividing by zero.
        float targetPx = view.getTextSize() / AndroidUtilities.density;
        float actualPx = Math.max(0.1f, scaleFactor);
        float calculatedHeight = targetPx / actualPx * PSD_UNIT * 1.45f;
        return Math.max(minHeightPx, calculatedHeight);
    }

    /**
     * All sizes and margins go through sp, so callers pass design pixels measured from the
     * parent's top-left corner.
     */
    private View addPsdView(FrameLayout parent, View view, float w, float h, float x, float y) {
        parent.addView(view, LayoutHelper.createFrame(sp(w), sp(h), Gravity.LEFT | Gravity.TOP, sp(x), sp(y), 0, 0));
        return view;
    }

    /**
     * The size goes through sf, so text grows in step with the screen width like the layout.
     */
    private TextView text(Context context, String text, float sizeDp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(sizeDp));
        view.setTextColor(color);
        view.setIncludeFontPadding(true);
        view.setMinHeight(0);
        if (bold) {
            view.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        }
        return view;
    }

    /**
     * The original label is stored as the tag so that setActionButtonLoading can restore it after
     * showing the loading label.
     */
    private TextView blueButton(Context context, String text) {
        TextView button = text(context, text, 12f, Color.WHITE, false);
        button.setTag(text);
        button.setGravity(Gravity.CENTER);
        button.setSingleLine(true);
        button.setClickable(true);
        button.setShadowLayer(px(1.1f), 0, px(1f), 0x66000000);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(0xFF5AB0F5);
        drawable.setCornerRadius(psd(14f));
        drawable.setStroke(psd(2f), 0xFFE8F5FF);
        button.setBackground(drawable);
        button.setPadding(0, psd(3f), 0, psd(5f));
        button.setElevation(px(2f));
        return button;
    }

    /**
     * Scales a dp value by the screen factor and converts it to real pixels, for shadows and
     * elevation; psd instead takes design pixels.
     */
    private int px(float value) {
        return AndroidUtilities.dp(value * scaleFactor);
    }

    // Converts design pixels (3x) to scaled dp
    private float sp(float value) {
        return value / PSD_UNIT * scaleFactor;
    }

    /**
     * Rounds sp to whole units for APIs that take int sizes.
     */
    private int psd(float value) {
        return Math.round(sp(value));
    }

    private float sf(float value) {
        return value * scaleFactor;
    }

    /**
     * Derives the scale from the display width in dp, and a non-positive width falls back to the
     * design width, giving scale 1. For example, 1080 px at density 2.625 is about 411 dp, so the
     * scale is about 1.097.
     */
    private void updateScaleFactor() {
        float widthDp = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        if (widthDp <= 0) {
            widthDp = DESIGN_WIDTH_DP;
        }
        scaleFactor = widthDp / DESIGN_WIDTH_DP;
    }

    private static class BackArrowView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        BackArrowView(Context context) {
            super(context);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float w = getWidth();
            float h = getHeight();
            // The stroke is at least 4 px or 12% of the view width, whichever is larger.
            paint.setStrokeWidth(Math.max(4f, w * 0.12f));
            Path path = new Path();
            // The chevron runs from the upper right to the left middle and back to the lower
            // right, pointing left.
            path.moveTo(w * 0.78f, h * 0.12f);
            path.lineTo(w * 0.22f, h * 0.50f);
            path.lineTo(w * 0.78f, h * 0.88f);
            canvas.drawPath(path, paint);
            // A second pass draws the same path offset by 2 px in translucent black.
            paint.setColor(0x55000000);
            canvas.translate(2f, 2f);
            canvas.drawPath(path, paint);
            canvas.translate(-2f, -2f);
            // Restores white so the next frame's first pass starts with the right colour.
            paint.setColor(Color.WHITE);
        }
    }

    private static class EditIconView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        EditIconView(Context context) {
            super(context);
            paint.setColor(0xFF2A61E8);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float w = getWidth();
            float h = getHeight();
            paint.setStrokeWidth(Math.max(3f, w * 0.07f));
            // Draws the outline of a rounded square, with its corner radius at 6% of the width.
            canvas.drawRoundRect(w * 0.12f, h * 0.20f, w * 0.78f, h * 0.84f, w * 0.06f, w * 0.06f, paint);
            Path path = new Path();
            // A diagonal pencil stroke ends near the top right, with a short crossing segment at
            // its tip.
            path.moveTo(w * 0.48f, h * 0.60f);
            path.lineTo(w * 0.88f, h * 0.20f);
            path.moveTo(w * 0.80f, h * 0.12f);
            path.lineTo(w * 0.94f, h * 0.26f);
            canvas.drawPath(path, paint);
        }
    }

    private static class CopyIconView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        CopyIconView(Context context) {
            super(context);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float w = getWidth();
            float h = getHeight();
            paint.setStrokeWidth(Math.max(3f, w * 0.08f));
            // The colour is set on each draw because the constructor leaves the paint's default
            // colour.
            paint.setColor(0xFF0568B4);
            // Two overlapping rounded sheets, the second shifted up and right, form the copy
            // symbol.
            canvas.drawRoundRect(w * 0.18f, h * 0.24f, w * 0.58f, h * 0.90f, w * 0.05f, w * 0.05f, paint);
            canvas.drawRoundRect(w * 0.38f, h * 0.10f, w * 0.78f, h * 0.76f, w * 0.05f, w * 0.05f, paint);
            Path path = new Path();
            // Draws a folded corner at the top right of the front sheet.
            path.moveTo(w * 0.64f, h * 0.10f);
            path.lineTo(w * 0.78f, h * 0.24f);
            path.lineTo(w * 0.64f, h * 0.24f);
            canvas.drawPath(path, paint);
        }
    }

    /**
     * Returns a fixed string from StringDecoder instead of the default class-and-hash form.
     */
    @Override
    public String toString() {
        return StringDecoder._se_v1("").intern();
    }
}

/*
 * Builds every red-packet screen in code inside one fragment: the send forms, the chat mock with
 * the open panel, the detail pages and the received and sent record pages. The integer `mode`
 * picks the page, and `rebuild` clears `root` and redraws it, so the many builders only add views
 * and never remove them. Sizes are design dp multiplied by `scaleFactor` (screen width over 375
 * dp); the helpers with "Psd" in their names take source pixels and divide them by 3 first.
 * Amount, count and greeting live in fields that text watchers and `syncSendInputs` fill from the
 * current `EditText`s. Sending runs through a payment-password dialog and `GatFundsRecovery.pay`
 * into `handleRedPacketResult`, while open, detail and record data come from
 * `GatProtocolRepository` and land in `RedPacketState` or the record lists. `createView` must run
 * before any `rebuild`, because every builder draws into `root`.
 */
package org.telegram.ui;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.decode.StringDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.GatPaymentPasswordDialog;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Keeps all page state in instance fields, so switching pages by setting `mode` and calling
 * `rebuild` carries the typed amount, count, greeting and the loaded packet across pages.
 */
public class GatRedPacketActivity extends BaseFragment {

    /**
     * `rebuild` sends 7 and 8 to the member-group slice form, sends any value of 20 or more to
     * `buildPsdRedPacketPage`, maps 0 to 5 to their own builders, and sends every other value to
     * the sent-records page.
     */
    public static final int MODE_SEND_NORMAL = 0;
    public static final int MODE_SEND_LUCKY = 1;
    public static final int MODE_OPEN = 2;
    public static final int MODE_DETAIL_SINGLE = 3;
    public static final int MODE_DETAIL_MULTI = 4;
    public static final int MODE_RECORD_RECEIVED = 5;
    public static final int MODE_RECORD_SENT = 6;
    public static final int MODE_GROUP_SEND_NORMAL = 7;
    public static final int MODE_GROUP_SEND_LUCKY = 8;
    public static final int MODE_PSD_SEND_PERSONAL = 20;
    public static final int MODE_PSD_SEND_GROUP = 21;
    public static final int MODE_PSD_CHAT_CLAIMED = 22;
    public static final int MODE_PSD_MORE_LEFT = 23;
    public static final int MODE_PSD_MORE_RIGHT = 24;
    public static final int MODE_PSD_OPEN_READY = 25;
    public static final int MODE_PSD_OPEN_EMPTY = 26;
    public static final int MODE_PSD_DETAIL_SINGLE = 27;
    public static final int MODE_PSD_DETAIL_GROUP_DONE = 28;
    public static final int MODE_PSD_DETAIL_GROUP_PROGRESS = 29;
    public static final int MODE_PSD_RECORD_RECEIVED = 30;
    public static final int MODE_PSD_RECORD_SENT = 31;

    private static final int DESIGN_WIDTH_DP = 375;
    private static final int DESIGN_HEIGHT_DP = 812;
    private static final int STATUS_OFFSET_DP = 38;
    private static final int TOP_BAR_HEIGHT_DP = 55;
    private static final int INPUT_BAR_HEIGHT_DP = 79;
    /**
     * The card limit is used by `redPacketCardGreeting`, and the input limit is the `LengthFilter`
     * that `sendEditText` puts on plain-text fields.
     */
    private static final int GREETING_CARD_MAX_CHARS = 9;
    private static final int GREETING_INPUT_MAX_CHARS = 10;
    /**
     * Painted as a solid strip beneath the header image, so the top of the screen stays red
     * wherever the image does not cover it.
     */
    private static final int RED_HEADER_FILL_COLOR = 0xffd00000;

    /**
     * One row of a records tab, filled by `applyRedPacketRecords`; `senderUserId` is only used to
     * look up an avatar on received rows.
     */
    private static class RedPacketRecord {
        String amountDisplay;
        String name;
        String time;
        long senderUserId;
    }

    /**
     * Called at most once per fragment, because `handleRedPacketResult` clears the reference
     * before calling it and then closes the fragment.
     */
    public interface RedPacketCompletionDelegate
    {
        void onRedPacketSent(String redPacketId, String amount, String amountDisplay, String greeting, String peerId, String peerName, String sentAt, String status);
    }

    private int mode;
    /**
     * Screen width in dp divided by 375, set by `updateScaleFactor`; `s`, `sf` and `px` multiply
     * every design size by it, so a layout drawn for 375 dp fills any width.
     */
    private float scaleFactor = 1f;
    private FrameLayout root;
    /**
     * Scrolling content of `buildSendPage`; `buildFormRow` adds its rows here, so it must be set
     * before that method runs.
     */
    private FrameLayout content;
    /**
     * Overlay holding the editable member-group form above the rendered slices; the
     * `addMemberGroup*` helpers add into it and expect it to be non-null, and it is null on every
     * other page.
     */
    private FrameLayout memberGroupFormLayer;
    /**
     * Set on the first focus of the member-group greeting field and never reset, so the preset
     * greeting is wiped only once and `updateSendInputsFromState` then leaves an emptied field
     * empty.
     */
    private boolean memberGroupGreetingPresetCleared;
    /**
     * Scroll view of the detail page on screen; the timed refresh reads its position before a
     * rebuild and restores it afterwards.
     */
    private RedPacketDetailScrollView detailScroll;
    private Runnable pendingDetailRefresh;
    /**
     * When non-null, the member-group form stays editable even in read-only preview, and the array
     * is handed to the member picker.
     */
    private JSONArray recipientMembersForQa;

    private String walletBalance = StringDecoder.decode("").intern();
    private String amount = "";
    /**
     * Holds 0 whenever the count text does not parse as an integer, which
     * `normalizeCountForSubmit` then rejects for group sends.
     */
    private int count = 1;
    private String greeting = StringDecoder.decode("").intern();
    private String peerId = StringDecoder.decode("").intern();
    private String peerName = StringDecoder.decode("").intern();
    private String groupId = "";
    /**
     * A positive value marks a group chat; `recoveryDialogId` turns it into the negative dialog
     * id, and `submitRedPacket` sends it only when it is above zero.
     */
    private long groupChatId;
    /**
     * Member picked for the exclusive packet in mode 8; `sendRedPacket` refuses to send while it
     * is 0 or less.
     */
    private long exclusiveTargetUserId;
    private String exclusiveTargetName = "";
    /**
     * Raw count text for modes 7 and 8, kept so the count field shows exactly what was typed, even
     * an empty string, instead of `max(1, count)`.
     */
    private String memberGroupCountText = "";
    /**
     * `loading` and `configLoaded` together keep `loadRedPacketConfig` from running twice, or
     * again after a success.
     */
    private boolean loading;
    private boolean configLoaded;
    /**
     * Blocks every network request and every send or open, and shows a toast instead.
     */
    private boolean readOnlyQaPreview;
    /**
     * Set by `setPeer` or a recovered payment, so the peer returned by the config response does
     * not replace a peer chosen by the caller.
     */
    private boolean explicitPeer;
    /**
     * Guards against double submission; set when the password dialog opens or an open request
     * starts, and cleared by the result, a cancel or a failure.
     */
    private boolean submitting;
    /**
     * Allows only one timed detail request at a time; `invalidateDetailRefresh` clears it.
     */
    private boolean detailLoading;
    /**
     * Shared by both record tabs, so a second tab's request waits until the first one returns.
     */
    private boolean recordsLoading;
    private boolean receivedRecordsLoaded;
    private boolean sentRecordsLoaded;
    /**
     * A failure flag stops `loadRedPacketRecords` from retrying on its own; only the retry tap on
     * the empty text clears it.
     */
    private boolean receivedRecordsFailed;
    private boolean sentRecordsFailed;
    private int receivedRecordCount;
    private int sentRecordCount;
    private String receivedRecordTotal;
    /**
     * The chained assignment gives both totals the same initial label before any records load.
     */
    private String sentRecordTotal = receivedRecordTotal = StringDecoder.decode("").intern();
    /**
     * Created on demand by `currentRedPacket` and updated in place by `applyRedPacket` and
     * `setRedPacketSnapshot`.
     */
    private RedPacketState redPacket;
    private TextView sendAmountText;
    private EditText amountInput;
    private EditText countInput;
    private EditText greetingInput;
    private RedPacketCompletionDelegate redPacketCompletionDelegate;
    /**
     * Created in `createView` for send modes outside preview; it pays submissions and, in
     * `onResume`, recovers a submission whose result was not yet handled.
     */
    private GatFundsRecovery fundsRecovery;
    private GatFundsRecovery.CardPermission financialCardPermission;

    /**
     * Bumped by `invalidateDetailRefresh`; every detail callback compares the value it captured
     * with this one and drops itself when they differ, so replies meant for an older page are
     * ignored.
     */
    private int detailLayoutGeneration;
    /**
     * Refreshes the detail page and then schedules itself again after 30 seconds; `onResume`
     * starts it after 300 ms, and `onPause` and `onFragmentDestroy` cancel it.
     */
    private final Runnable refreshDetail = new Runnable() {
        @Override
        public void run() {
            // Stops the loop without rescheduling, so leaving detail mode ends the refresh until
            // the next resume.
            if (isPaused() || readOnlyQaPreview || !isDetailMode()) {
                return;
            }
            refreshRedPacketDetail();
            AndroidUtilities.runOnUIThread(this, 30L * 1000L);
        }
    };
    private final List<RedPacketRecord> receivedRecords = new ArrayList<>();
    private final List<RedPacketRecord> sentRecords = new ArrayList<>();
    /**
     * One repository per fragment, used for the config, open, detail and record requests.
     */
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();

    public GatRedPacketActivity() {
        // With no mode given, the personal send form is shown.
        this(MODE_SEND_NORMAL);
    }

    public GatRedPacketActivity(int mode) {
        this.mode = mode;
    }

    /**
     * Draws a static chat mock with two bubbles, two avatars and a red-packet card at design-dp
     * positions; tapping the card switches to `MODE_OPEN` and rebuilds.
     */
    private void addChatPreview(Context context, FrameLayout target) {
        target.addView(cutImage(context, R.drawable.im_chat_avatar_nezha, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(42), s(42), Gravity.TOP | Gravity.LEFT, s(32), s(25), 0, 0));
        target.addView(simpleBubble(context, 0xffffffff), LayoutHelper.createFrame(s(86), s(44), Gravity.TOP | Gravity.LEFT, s(80), s(25), 0, 0));
        target.addView(simpleBubble(context, 0xff89ec61), LayoutHelper.createFrame(s(77), s(48), Gravity.TOP | Gravity.RIGHT, 0, s(98), s(77), 0));
        target.addView(cutImage(context, R.drawable.im_chat_avatar_duck, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(42), s(42), Gravity.TOP | Gravity.RIGHT, 0, s(100), s(25), 0));
        FrameLayout card = new FrameLayout(context);
        card.setClickable(true);
        card.setOnClickListener(v -> {
            mode = MODE_OPEN;
            rebuild(context);
        });
        target.addView(card, LayoutHelper.createFrame(s(174), s(88), Gravity.TOP | Gravity.LEFT, s(91), s(190), 0, 0));
        card.addView(cutImage(context, R.drawable.im_group_redpacket_bg, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        card.addView(cutImage(context, R.drawable.im_group_redpacket_icon, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(45), s(52), Gravity.TOP | Gravity.LEFT, s(14), s(-7), 0, 0));
        // The card greeting passes through `redPacketCardGreeting`, so it is cut to nine
        // characters plus a suffix.
        TextView greetingText = text(context, redPacketCardGreeting(StringDecoder.decode("").intern()), 12, 0xffffff00, true);
        greetingText.setSingleLine(true);
        addTo(card, greetingText, 130, 24, 58, 21);
        View divider = new View(context);
        divider.setBackgroundColor(0xffffff00);
        card.addView(divider, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(1), Gravity.TOP | Gravity.LEFT, 0, s(57), 0, 0));
        addTo(card, text(context, StringDecoder.decode("").intern(), 14, 0xffffffff, true), 100, 25, 10, 58);
        TextView amountText = text(context, StringDecoder.decode("").intern(), 13, 0xffffffff, true);
        amountText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        addTo(card, amountText, 52, 24, 114, 58);
    }

    /**
     * Adds one rounded white row at design-dp offset `y`; `star` fills the red marker with text,
     * and `arrow` adds a right-side glyph and moves the value 28 instead of 17 from the right
     * edge.
     */
    private void addGroupFormRow(Context context, FrameLayout target, String title, String value, int y, boolean arrow, boolean star) {
        FrameLayout row = new FrameLayout(context);
        row.setBackground(roundRect(0xffffffff, 18, 0xffe2e2e2));
        target.addView(row, LayoutHelper.createFrame(s(276), s(38), Gravity.TOP | Gravity.LEFT, s(24), s(y), 0, 0));
        TextView marker = text(context, star ? StringDecoder.decode("").intern() : "", 10, 0xffffffff, true);
        marker.setGravity(Gravity.CENTER);
        marker.setBackground(roundRect(0xffff2a00, 2, 0));
        row.addView(marker, LayoutHelper.createFrame(s(11), s(13), Gravity.CENTER_VERTICAL | Gravity.LEFT, s(12), 0, 0, 0));
        TextView titleText = text(context, title, 12, 0xff000000, true);
        titleText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        row.addView(titleText, LayoutHelper.createFrame(s(90), LayoutHelper.MATCH_PARENT, Gravity.TOP | Gravity.LEFT, s(29), 0, 0, 0));
        TextView valueText = text(context, value, 10, 0xff777777, false);
        valueText.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        // The right margin keeps the value text clear of the arrow glyph when there is one.
        row.addView(valueText, LayoutHelper.createFrame(s(128), LayoutHelper.MATCH_PARENT, Gravity.TOP | Gravity.RIGHT, 0, 0, s(arrow ? 28 : 17), 0));
        if (arrow) {
            TextView arrowText = text(context, StringDecoder.decode("").intern(), 16, 0xff000000, true);
            arrowText.setGravity(Gravity.CENTER);
            row.addView(arrowText, LayoutHelper.createFrame(s(20), LayoutHelper.MATCH_PARENT, Gravity.TOP | Gravity.RIGHT, 0, 0, s(8), 0));
        }
    }

    /**
     * Active tabs are red with white text and inactive ones white with black text; `x` is the
     * design-dp offset inside the tab strip.
     */
    private void addGroupRedTab(Context context, FrameLayout target, String title, int x, boolean active) {
        TextView tab = text(context, title, 10, active ? 0xffffffff : 0xff000000, true);
        tab.setGravity(Gravity.CENTER);
        tab.setBackground(roundRect(active ? 0xffcf0000 : 0xffffffff, 12, 0));
        target.addView(tab, LayoutHelper.createFrame(s(86), s(22), Gravity.TOP | Gravity.LEFT, s(x), s(3), 0, 0));
    }

    private ImageView addImage(FrameLayout target, Context context, int resId, int x, int y, int width, int height, ImageView.ScaleType scaleType) {
        ImageView image = cutImage(context, resId, scaleType);
        addView(target, image, x, y, width, height);
        return image;
    }

    /**
     * The header image is added after this strip by every caller, so it draws on top; adding them
     * in the other order would hide the image.
     */
    private void addLegacyRedHeaderUnderlay(Context context) {
        View header = new View(context);
        header.setBackgroundColor(RED_HEADER_FILL_COLOR);
        root.addView(header, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(92), Gravity.TOP | Gravity.LEFT));
    }

    /**
     * Positions are raw source pixels handed to `GatSliceStateRenderer.addViewPx`, unlike the
     * design-dp helpers; the minimum heights are zeroed so a short box does not grow.
     */
    private EditText addMemberGroupEditText(Context context, String hint, int x, int y, int width, int height, int inputType, int gravity) {
        EditText input = sendEditText(context, hint, 12, inputType, gravity);
        input.setTextColor(0xff5f5f5f);
        input.setHintTextColor(0xff9b9b9b);
        input.setIncludeFontPadding(false);
        input.setLineSpacing(0, 1f);
        input.setMinHeight(0);
        input.setMinimumHeight(0);
        input.setGravity(gravity | Gravity.CENTER_VERTICAL);
        // In preview without recipient data the field can only be looked at, so it is made
        // unfocusable and unclickable.
        if (readOnlyQaPreview && recipientMembersForQa == null) {
            input.setFocusable(false);
            input.setFocusableInTouchMode(false);
            input.setCursorVisible(false);
            input.setLongClickable(false);
            input.setClickable(false);
        }
        GatSliceStateRenderer.addViewPx(memberGroupFormLayer, input, x, y, width, height);
        return input;
    }

    private void addMemberGroupIcon(Context context, int resId, int x, int y, int width, int height) {
        ImageView image = new ImageView(context);
        image.setImageResource(resId);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        GatSliceStateRenderer.addViewPx(memberGroupFormLayer, image, x, y, width, height);
    }

    private void addMemberGroupLabel(Context context, String title, int x, int y, int width, int height) {
        TextView label = text(context, title, 15, 0xff000000, true);
        label.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        label.setSingleLine(true);
        label.setIncludeFontPadding(false);
        GatSliceStateRenderer.addViewPx(memberGroupFormLayer, label, x, y, width, height);
    }

    /**
     * Binds the action twice, once on the tab view and once through a separate `addClickPx` area
     * over the same frame; the pointer image comes from `statePointerResource(title)` and sits
     * four pixels into the bottom of the 76-pixel tab.
     */
    private void addMemberGroupRedPacketTab(Context context, String title, boolean active, int x, int y, int width, Runnable action) {
        TextView tab = text(context, title, 12, active ? 0xffffffff : 0xff000000, true);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine(true);
        tab.setIncludeFontPadding(false);
        tab.setBackground(roundRect(active ? 0xffcf0000 : 0xffe8e8e8, 14, 0xffbebebe));
        tab.setElevation(px(2));
        tab.setClickable(true);
        tab.setOnClickListener(v -> {
            if (action != null) {
                action.run();
            }
        });
        GatSliceStateRenderer.addViewPx(memberGroupFormLayer, tab, x, y, width, 76);
        GatSliceStateRenderer.addClickPx(memberGroupFormLayer, x, y, width, 76, action);
        if (active) {
            ImageView pointer = new ImageView(context);
            pointer.setImageResource(statePointerResource(title));
            pointer.setScaleType(ImageView.ScaleType.FIT_XY);
            // Pointer is centred under the tab.
            GatSliceStateRenderer.addViewPx(memberGroupFormLayer, pointer, x + ((width - 34) / 2), y + 72, 34, 29);
        }
    }

    /**
     * Returns the view so the caller can keep it; the amount label on this form is stored in
     * `sendAmountText`, e.g. a height of 108 gives text size 36 before scaling.
     */
    private TextView addMemberGroupText(Context context, String value, float xxhdpiHeight, int color, boolean bold, int gravity, int x, int y, int width, int height) {
        // Physical pixel heights are divided by 3 to get the text size.
        TextView textView = text(context, value, Math.round(xxhdpiHeight / 3.0f), color, bold);
        textView.setGravity(gravity);
        textView.setIncludeFontPadding(false);
        textView.setSingleLine(true);
        GatSliceStateRenderer.addViewPx(memberGroupFormLayer, textView, x, y, width, height);
        return textView;
    }

    /**
     * Draws the open panel at source-pixel offset `x`, `y`; multi-packets get a receivers button
     * bound to `detail`, and single packets get a round open button bound to `open`. It is shared
     * by `buildPsdOpenPacket` and `createOpenDialog`.
     */
    private void addOpenPacketPanel(FrameLayout target, Context context, boolean multi, int x, int y, View.OnClickListener open, View.OnClickListener detail) {
        RedPacketState packet = currentRedPacket();
        // Panel size 913 by 1138 source pixels matches the 304.33 by 379.33 dp that
        // `createOpenDialog` uses for its window.
        addPsdImage(target, context, R.drawable.im_red_open_panel, 913, 1138, x, y, ImageView.ScaleType.FIT_XY);
        addPsdText(target, context, StringDecoder.decode("").intern(), 72, 0xffff5b3e, true, Gravity.CENTER, x + 262, y + 88, 384, 69);
        addPsdText(target, context, multi ? StringDecoder.decode("").intern() : packet.greeting, 72, 0xffffff00, true, Gravity.CENTER, x + 129, y + 319, 651, 77);
        addPsdView(target, psdFixedText(context, packet.senderName + StringDecoder.decode("").intern(), 48, 0xff000000, true, Gravity.CENTER), 720, 60, x + 96, y + 490);
        if (multi) {
            TextView receivers = addPsdText(target, context, StringDecoder.decode("").intern(), 48, 0xff6f2600, true, Gravity.CENTER, x + 250, y + 739, 417, 90);
            receivers.setBackground(roundRect(0xffffd548, 15, 0));
            receivers.setClickable(true);
            receivers.setOnClickListener(detail);
        } else {
            TextView open1 = addPsdText(target, context, StringDecoder.decode("").intern(), 150, 0xff712600, true, Gravity.CENTER, x + 314, y + 685, 260, 260);
            open1.setBackground(roundRect(0xffffd548, 100, 0));
            open1.setClickable(true);
            open1.setOnClickListener(open);
        }
    }

    /**
     * A white bubble gets a grey outline and any other colour none; radius 24 source pixels
     * becomes 8 through `addPsdPill`.
     */
    private void addPsdBubble(FrameLayout target, int x, int y, int width, int height, int color) {
        addPsdPill(target, x, y, width, height, 24, color, color == 0xffffffff ? 0xffd4d4d4 : 0);
    }

    /**
     * Draws a small red marker at `x`, `y` and the claim text at its own coordinates, both on
     * `root`.
     */
    private void addPsdClaimRow(Context context, int x, int y, String claim, int nameX, int nameY) {
        addPsdText(root, context, StringDecoder.decode("").intern(), 18, 0xffffffff, true, Gravity.CENTER, x, y, 40, 51).setBackground(roundRect(0xffff2a00, 1, 0));
        addPsdText(root, context, claim, 21, 0xffaa9484, false, Gravity.LEFT | Gravity.CENTER_VERTICAL, nameX, nameY, 320, 29);
    }

    /**
     * Row image is 765 by 146 source pixels; when `draw` is set a badge takes the lower right
     * corner, and the subtitle shrinks from 717 to 480 to leave room for it.
     */
    private void addPsdDetailRow(FrameLayout target, Context context, String title, String subtitle, String amount, boolean draw, int x, int y) {
        addPsdImage(target, context, R.drawable.im_red_detail_row, 765, 146, x, y, ImageView.ScaleType.FIT_XY);
        addPsdView(target, psdFixedText(context, title, 42, 0xff000000, true, Gravity.CENTER_VERTICAL | Gravity.LEFT), 470, 48, x + 24, y + 8);
        addPsdView(target, psdFixedText(context, amount, 42, 0xff000000, true, Gravity.CENTER_VERTICAL | Gravity.RIGHT), 215, 55, x + 510, y + 16);
        addPsdView(target, psdFixedText(context, subtitle, 27, 0xff000000, false, Gravity.CENTER_VERTICAL | Gravity.LEFT), draw ? 480 : 717, 36, x + 24, y + 92);
        if (draw) {
            addPsdView(target, psdFixedText(context, StringDecoder.decode("").intern(), 30, 0xffd18a00, true, Gravity.CENTER_VERTICAL | Gravity.RIGHT), 215, 40, x + 510, y + 84);
        }
    }

    private EditText addPsdEditText(FrameLayout target, Context context, String hint, int x, int y, int width, int height, int inputType, int gravity) {
        EditText input = sendEditText(context, hint, 16, inputType, gravity);
        addPsdView(target, input, width, height, x, y);
        return input;
    }

    /**
     * Paints the red strip, the header image, a back arrow, the centred title and a right-hand
     * button; only the button whose label equals one fixed string is made clickable, and it opens
     * the received-records page.
     */
    private void addPsdHeader(Context context, String title, int color, String action) {
        View fill = new View(context);
        fill.setBackgroundColor(RED_HEADER_FILL_COLOR);
        addPsdView(root, fill, 1125, 260, 0, 0);
        addPsdImage(root, context, R.drawable.im_red_send_header, 1125, 507, 0, 0, ImageView.ScaleType.FIT_XY);
        ImageView back = addPsdImage(root, context, R.drawable.im_red_back_arrow, 48, 63, 62, 216, ImageView.ScaleType.FIT_CENTER);
        back.setClickable(true);
        back.setOnClickListener(v -> finishFragment());
        int length = title.length();
        String matchTitle = StringDecoder.decode("").intern();
        // The title geometry has three cases: more than five characters is wide at 64 source
        // pixels, a match with `matchTitle` is medium at 58, and anything else is narrow at 48;
        // e.g. a four-character title that does not match lands at x 463, width 142, y 227.
        int y = length > 5 ? 231 : (matchTitle.equals(title) ? 247 : 227);
        int width = title.length() > 5 ? 541 : (matchTitle.equals(title) ? 254 : 142);
        int x = title.length() > 5 ? 265 : (matchTitle.equals(title) ? 408 : 463);
        addPsdText(root, context, title, title.length() > 5 ? 64 : (matchTitle.equals(title) ? 58 : 48), color, true, Gravity.CENTER, x, y, width, title.length() > 5 ? 64 : 58);
        // The clickable button sits 17 source pixels lower than the other labels.
        TextView button = addPsdText(root, context, action, 48, 0xffffffff, true, Gravity.CENTER, 817, StringDecoder.decode("").intern().equals(action) ? 148 : 131, 226, 67);
        button.setBackground(roundRect(0x55a00000, 3, 0x66ffffff));
        if (StringDecoder.decode("").intern().equals(action)) {
            button.setClickable(true);
            button.setOnClickListener(v -> {
                mode = MODE_PSD_RECORD_RECEIVED;
                rebuild(context);
            });
        }
    }

    private ImageView addPsdImage(FrameLayout target, Context context, int resId, int width, int height, int x, int y, ImageView.ScaleType scaleType) {
        ImageView image = cutImage(context, resId, scaleType);
        addPsdView(target, image, width, height, x, y);
        return image;
    }

    /**
     * Static mock of the chat input bar, 240 source pixels tall, whose top edge is at source `y`.
     */
    private void addPsdInputBar(Context context, int y) {
        FrameLayout bar = new FrameLayout(context);
        addPsdView(root, bar, 1125, 240, 0, y);
        bar.addView(cutImage(context, R.drawable.im_chat_input_bar_bg, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        addPsdImage(bar, context, R.drawable.im_chat_mic_icon, 103, 103, 46, 69, ImageView.ScaleType.FIT_CENTER);
        addPsdImage(bar, context, R.drawable.im_chat_input_box, 639, 100, 185, 77, ImageView.ScaleType.FIT_XY);
        addPsdImage(bar, context, R.drawable.im_chat_emoji_icon, 96, 96, 860, 79, ImageView.ScaleType.FIT_CENTER);
        addPsdImage(bar, context, R.drawable.im_chat_plus_icon, 96, 98, 989, 84, ImageView.ScaleType.FIT_CENTER);
    }

    /**
     * Shorthand that always draws the grey value text.
     */
    private void addPsdInputRow(FrameLayout target, Context context, int inputX, int inputY, String title, String value, boolean greeting) {
        addPsdInputRow(target, context, inputX, inputY, title, value, greeting, true);
    }

    /**
     * Leaves `beforeTextChanged` and `onTextChanged` empty so each watcher here only writes
     * `afterTextChanged`.
     */
    private abstract static class SimpleTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }
        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }
    }

    /**
     * With `inputInverted` false the value text is left out and callers place an `EditText` over
     * the pill instead; `greeting` right-aligns the value in a 230-pixel box at offset 600,
     * otherwise it is left-aligned in 430 pixels at offset 428.
     */
    private void addPsdInputRow(FrameLayout parent, Context context, int inputX, int inputY, String title, String value, boolean greeting, boolean inputInverted) {
        addPsdPill(parent, inputX, inputY, 890, 120, 42, 0xffffffff, 0xffe3e3e3);

        addPsdText(parent, context, title, 48, 0xff000000, true, Gravity.CENTER_VERTICAL | Gravity.LEFT, inputX + 53, inputY + 38, 330, 47);
        if (inputInverted) {
            addPsdText(parent, context, value, 48, 0xff666666, true, greeting ? (Gravity.CENTER_VERTICAL | Gravity.RIGHT) : (Gravity.CENTER_VERTICAL | Gravity.LEFT), greeting ? inputX + 600 : inputX + 428, inputY + 38, greeting ? 230 : 430, 47);
        }
    }

    private void addPsdLine(FrameLayout parent, int y, int color) {
        View line = new View(parent.getContext());
        line.setBackgroundColor(color);
        addPsdView(parent, line, 1125, 3, 0, y);
    }

    /**
     * Draws a white panel and eight icons with labels in two rows of four, 281 source pixels
     * apart. The loop follows `labels.length`, so every coordinate array must have at least as
     * many entries.
     */
    private void addPsdMoreGrid(Context context) {
        View more = new View(context);
        more.setBackgroundColor(0xffffffff);
        addPsdView(root, more, 1175, 667, -25, 1783);

        String[] labels = {
            StringDecoder._se_v1("").intern(),
            StringDecoder._se_v1("").intern(),
            StringDecoder._se_v1("").intern(),
            StringDecoder._se_v1("").intern(),
            StringDecoder._se_v1("").intern(),
            StringDecoder._se_v1("").intern(),
            StringDecoder._se_v1("").intern(),
            StringDecoder._se_v1("").intern()
        };
        int[] icons = {
            R.drawable.im_chat_more_camera,
            R.drawable.im_chat_more_album,
            R.drawable.im_chat_more_redpacket,
            R.drawable.im_chat_more_transfer,
            R.drawable.im_chat_more_call,
            R.drawable.im_chat_more_exchange,
            R.drawable.im_chat_more_card,
            R.drawable.im_chat_more_group_card
        };
        int[] dx = {66, 347, 628, 909, 66, 347, 628, 909};
        int[] dy = {1839, 1839, 1839, 1839, 2154, 2154, 2154, 2154};
        int[] dw = {150, 150, 150, 150, 150, 150, 150, 150};
        int[] dh = {150, 150, 150, 150, 150, 150, 150, 150};
        int[] tx = {21, 302, 583, 864, 21, 302, 583, 864};
        int[] ty = {2003, 2003, 2003, 2003, 2318, 2318, 2318, 2318};
        int[] tw = {240, 240, 240, 240, 240, 240, 240, 240};
        for (int i = 0; i < labels.length; i++) {
            addPsdImage(root, context, icons[i], dw[i], dh[i], dx[i], dy[i], ImageView.ScaleType.FIT_CENTER);
            addPsdText(root, context, labels[i], 48, 0xff00186d, true, Gravity.CENTER, tx[i], ty[i], tw[i], 47);
        }
    }

    /**
     * Sizes the pill from the estimated text width plus 96, held between 263 and 760, and centres
     * it on x 533. E.g. an estimate of 300 gives w 396, the pill at x 335, and the text at x 377
     * with width 312.
     */
    private void addPsdPeerTargetPill(Context context) {
        String target = StringDecoder._se_v1("").intern() + (TextUtils.isEmpty(peerName) ? "" : peerName);
        int w = boundedSourceWidth(target, 36, 263, 760, 96);

        addPsdPill(root, (int) (533 - w / 2), 380, w, 72, 36, 0xffffffff, 0xffd6d6d6);
        TextView targetText = psdFixedText(context, target, 36, 0xff000000, true, Gravity.CENTER);
        addPsdView(root, targetText, Math.max(1, w - 84), 48, (int) (575 - w / 2), 392);
    }

    /**
     * Source radius is divided by 3 and rounded, with 1 as the lowest, so 42 becomes 14 and 24
     * becomes 8 before `roundRect` scales it.
     */
    private void addPsdPill(FrameLayout parent, int x, int y, int w, int h, int sourceRadius, int fill, int stroke) {
        View pill = new View(parent.getContext());
        pill.setBackground(roundRect(fill, Math.max(1, Math.round(sourceRadius / 3f)), stroke));
        addPsdView(parent, pill, w, h, x, y);
    }

    /**
     * Received rows show the sender's avatar, sent rows a fixed icon; the amount text is shrunk in
     * proportion when it is wider than 80 scaled dp, so it never ellipsizes.
     */
    private void addPsdRecordRow(FrameLayout parent, Context context, RedPacketRecord record, boolean received, int y) {
        if (received) {
            TLRPC.User user = MessagesController.getInstance(currentAccount).getUser(record.senderUserId);
            addPsdView(parent, recordAvatar(context, user, record.senderUserId, record.name, 96), 96, 96, 8, y + 28);
        } else {
            addPsdImage(parent, context, R.drawable.im_red_mode_icon, 96, 96, 8, y + 28, ImageView.ScaleType.FIT_CENTER);
        }

        TextView name = psdFixedText(context, record.name, 39, 0xff000000, true, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        addPsdView(parent, name, 345, 54, 112, y + 24);

        TextView amount = psdFixedText(context, record.amountDisplay, 42, 0xff000000, true, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        float amountWidth = amount.getPaint().measureText(record.amountDisplay);
        float amountTarget = AndroidUtilities.dp(s(80));
        if (amountWidth > amountTarget) {
            // E.g. a measured width of 300 px against a target of 200 px multiplies the text size
            // by 2/3.
            amount.setTextSize(TypedValue.COMPLEX_UNIT_PX, amount.getTextSize() * amountTarget / amountWidth);
        }
        addPsdView(parent, amount, 240, 54, 488, y + 24);

        TextView time = psdFixedText(context, record.time, 30, 0xff333333, false, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        addPsdView(parent, time, 600, 42, 112, y + 92);
    }

    /**
     * A selected tab uses the button image, an unselected one a red rounded box; tapping sets mode
     * 30 when the label contains a fixed marker and 31 otherwise, then rebuilds.
     */
    private void addPsdRecordTab(Context context, String text, boolean selected, int x, int y) {
        FrameLayout tab = new FrameLayout(context);
        if (selected) {
            tab.addView(cutImage(context, R.drawable.im_red_record_button, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        } else {
            tab.setBackground(roundRect(0xffef2c31, 8, 0xffffffff));
            tab.setElevation(px(1));
        }
        tab.setClickable(true);
        tab.setOnClickListener(v -> {
            mode = text.contains(StringDecoder._se_v1("").intern()) ? 30 : 31;
            rebuild(context);
        });
        addPsdView(root, tab, 240, 84, x, y);

        TextView label = text(context, text, 13, 0xffffffff, true);
        label.setGravity(Gravity.CENTER);
        label.setSingleLine(true);
        label.setIncludeFontPadding(false);
        tab.addView(label, LayoutHelper.createFrame(s(58), LayoutHelper.MATCH_PARENT, Gravity.LEFT | Gravity.TOP, s(4), 0, 0, 0));

        View chevron = new RecordChevronView(context, selected);
        tab.addView(chevron, LayoutHelper.createFrame(s(selected ? 14 : 12), s(selected ? 13 : 16), Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, s(3), 0));
    }

    /**
     * Draws a red-packet card on `root`; a null `bodyOrAmount` leaves out the body line and
     * switches the title to yellow and the status label to a brighter red.
     */
    private void addPsdRedCard(Context context, int x, int y, String title, String bodyOrAmount, int titleX, int titleY, int amountX, int amountY, int amountTextX, int amountTextY, int unitX, int unitY) {
        addPsdImage(root, context, R.drawable.im_group_redpacket_bg, 484, 191, x, y, ImageView.ScaleType.FIT_XY);
        addPsdImage(root, context, R.drawable.im_group_redpacket_icon, 98, 126, x + 32, y - 25, ImageView.ScaleType.FIT_CENTER);
        addPsdText(root, context, redPacketCardGreeting(title), 24, bodyOrAmount == null ? 0xffffff00 : 0xffffffff, true, Gravity.CENTER_VERTICAL | Gravity.LEFT, titleX, titleY, 302, 35);
        if (bodyOrAmount != null) {
            addPsdText(root, context, bodyOrAmount, 24, 0xffffffff, false, Gravity.CENTER_VERTICAL | Gravity.LEFT, amountX, amountY, 168, 32);
        }
        addPsdText(root, context, StringDecoder._se_v1("").intern(), 24, bodyOrAmount == null ? 0xffff4040 : 0xffca7a6c, false, Gravity.CENTER_VERTICAL | Gravity.LEFT, amountTextX, amountTextY, 167, 32);
        addPsdText(root, context, StringDecoder._se_v1("").intern(), 18, 0xffffffff, false, Gravity.CENTER_VERTICAL | Gravity.RIGHT, unitX, unitY, 66, 22);
    }

    /**
     * The background image is drawn 4 and 8 source pixels up and to the left, so it frames the
     * transparent label; callers attach the click listener to the returned label.
     */
    private TextView addPsdSendButton(FrameLayout parent, Context context, String text, int x, int y) {
        addPsdImage(parent, context, R.drawable.im_red_send_button, 398, 124, x - 4, y - 8, ImageView.ScaleType.FIT_XY);
        TextView label = addPsdText(parent, context, text, 54, 0xffffffff, true, Gravity.CENTER, x, y, 391, 109);
        label.setBackgroundColor(0);
        label.setClickable(true);
        return label;
    }

    /**
     * `size` is in source pixels and becomes dp through `size / 3` and `sf`, e.g. 48 gives 16 dp
     * before scaling.
     */
    private TextView addPsdText(FrameLayout parent, Context context, String text, float size, int color, boolean bold, int gravity, int x, int y, int w, int h) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(size / 3f));
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        view.setGravity(gravity);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        if (bold) {
            view.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        }

        // Grow the box around its center when the text would not fit
        int widthPx = estimateTextWidthPx(text, size) + 28;
        int heightPx = Math.round(size * 1.25f);
        if (widthPx > w) {
            int centerX = x + w / 2;
            w = Math.min(1125, widthPx);
            x = centerX - w / 2;
        }
        if (heightPx > h) {
            int centerY = y + h / 2;
            h = heightPx;
            y = centerY - h / 2;
        }
        addPsdView(parent, view, w, h, x, y);
        return view;
    }

    // Positions and sizes are in source-image pixels, at three times the layout scale
    private void addPsdView(FrameLayout parent, View child, int w, int h, int x, int y) {
        // E.g. a width of 1125 source pixels becomes `s(375f)`, the full design width times
        // `scaleFactor`.
        parent.addView(
            child,
            LayoutHelper.createFrame(
                s(w / 3f),
                s(h / 3f),
                Gravity.LEFT | Gravity.TOP,
                s(x / 3f),
                s(y / 3f),
                0,
                0
            )
        );
    }

    /**
     * Each row is 57 design dp tall; callers place rows 61 apart, leaving a 4 dp gap.
     */
    private void addReceiveRow(Context context, FrameLayout parent, String name, String status, String amount, int y) {
        FrameLayout row = new FrameLayout(context);
        parent.addView(row, LayoutHelper.createFrame(s(257), s(57), Gravity.LEFT | Gravity.TOP, s(25), s(y), 0, 0));
        row.addView(cutImage(context, R.drawable.im_red_detail_row, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        addTo(row, text(context, name, 12, 0xff000000, true), 120, 20, 12, 6);
        addTo(row, text(context, status, 9, 0xff333333, true), 150, 16, 12, 29);
        TextView amountView = text(context, amount, 12, 0xff000000, true);
        amountView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        addTo(row, amountView, 90, 24, 156, 15);
    }

    /**
     * Back arrow at fixed design-dp coordinates that closes the fragment.
     */
    private void addRedBack(Context context) {
        ImageView back = addImage(root, context, R.drawable.im_red_back_arrow, 18, 23, 21, 43, ImageView.ScaleType.FIT_CENTER);
        back.setClickable(true);
        back.setOnClickListener(v -> finishFragment());
    }

    /**
     * Returns the field so the caller can store it in `amountInput`, `countInput` or
     * `greetingInput`.
     */
    private EditText addSendEditText(Context context, FrameLayout parent, String initText, int x, int y, int inputWidth, int inputHeight, int inputType, int gravity) {
        EditText input = sendEditText(context, initText, 12, inputType, gravity);
        addTo(parent, input, inputWidth, inputHeight, x, y);
        return input;
    }

    /**
     * A 1-dp line across the full 375-dp design width.
     */
    private void addSeparator(FrameLayout parent, int y, int color) {
        View line = new View(parent.getContext());
        line.setBackgroundColor(color);
        addView(parent, line, 375, 1, 0, y);
    }

    /**
     * Takes design dp, scales it with `s`, and anchors the child at the top left.
     */
    private void addTo(FrameLayout parent, View child, int w, int h, int x, int y) {
        parent.addView(child, LayoutHelper.createFrame(s(w), s(h), Gravity.LEFT | Gravity.TOP, s(x), s(y), 0, 0));
    }

    /**
     * Same placement as `addTo`; both are used across the builders.
     */
    private void addView(FrameLayout parent, View child, int w, int h, int x, int y) {
        parent.addView(child, LayoutHelper.createFrame(s(w), s(h), Gravity.LEFT | Gravity.TOP, s(x), s(y), 0, 0));
    }

    // Overrides the source-pixel frame of specific slices; other slices keep their layout
    private void adjustMemberGroupRedPacketSpacing(List<GatSliceStateRenderer.RenderedSlice> slices) {
        for (GatSliceStateRenderer.RenderedSlice slice : slices) {
            int x = slice.leftPx;
            int y = slice.topPx;
            int w = slice.widthPx;
            int h = slice.heightPx;
            // A slice that matches one branch gets its overridden values, the values it did not
            // override keep the renderer's frame, and unmatched slices keep their layout params
            // untouched; values are source pixels divided by 3 as in `addPsdView`.
            boolean handled = true;

            if (!slice.text && slice.index == 1) {
                x = 375;
                y = 1212;
                w = 375;
                h = 108;
            } else if (!slice.text && slice.index == 2) {
                y = 818;
                h = 116;
            } else if (!slice.text && slice.index == 3) {
                y = 699;
            } else if (!slice.text && slice.index == 4) {
                x = 154;
                y = 690;
                w = 52;
                h = 64;
            } else if (!slice.text && slice.index == 5) {
                y = 664;
                h = 116;
            } else if (!slice.text && slice.index == 7) {
                y = 470;
                h = 116;
            } else if (slice.text && slice.index == 2) {
                x = 423;
                y = 1235;
                w = 280;
                h = 54;
            } else if (slice.text && slice.index == 3) {
                y = 1800;
            } else if (slice.text && slice.index == 12) {
                x = 491;
            } else if (!slice.text && slice.index == 11) {
                h = 1694;
            } else {
                handled = false;
            }

            if (handled) {
                slice.view.setLayoutParams(LayoutHelper.createFrame(s(w / 3f), s(h / 3f), Gravity.LEFT | Gravity.TOP, s(x / 3f), s(y / 3f), 0, 0));
            }
        }
    }

    /**
     * Cycles through modes 0 to 6 on each title tap, e.g. 6 returns to 0, and rebuilds.
     */
    private void advance(Context context) {
        mode = (mode + 1) % 7;
        rebuild(context);
    }

    /**
     * Clears the chosen list first, then marks the tab loaded and not failed even when `response`
     * is null, so a null response shows as an empty loaded tab.
     */
    private void applyRedPacketRecords(JSONObject response, boolean received) {
        List<RedPacketRecord> target = received ? receivedRecords : sentRecords;
        target.clear();

        JSONArray array = null;
        String countField = StringDecoder._se_v1("").intern();
        String amountField = StringDecoder._se_v1("").intern();
        String totalField = StringDecoder._se_v1("").intern();
        String amountFieldFallback = StringDecoder._se_v1("").intern();

        // The total is taken from its own field, or else from the amount field formatted by
        // `displayAmount`, which itself falls back to a fixed value when the amount is missing.
        String total = opt(response, totalField, displayAmount(opt(response, amountField, amountFieldFallback)));
        int count = response != null ? response.optInt(countField, 0) : 0;

        if (received) {
            receivedRecordsLoaded = true;
            receivedRecordsFailed = false;
            receivedRecordTotal = total;
            receivedRecordCount = count;
        } else {
            sentRecordsLoaded = true;
            sentRecordsFailed = false;
            sentRecordTotal = total;
            sentRecordCount = count;
        }

        // Without an item array the flags and totals stay set but the list stays empty.
        array = response != null ? response.optJSONArray(StringDecoder._se_v1("").intern()) : null;
        if (array == null) {
            return;
        }

        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            // Entries that are not objects are skipped, so the list can be shorter than the array.
            if (item == null) {
                continue;
            }
            RedPacketRecord record = new RedPacketRecord();
            record.senderUserId = item.optLong(StringDecoder._se_v1("").intern(), 0);
            // The fallback name differs between the received tab and the sent tab.
            String defaultName = received ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern();
            record.name = opt(item, StringDecoder._se_v1("").intern(), defaultName);
            record.time = opt(item, StringDecoder._se_v1("").intern(), "");
            String fallbackAmount = displayAmount(opt(item, StringDecoder._se_v1("").intern(), amountFieldFallback));
            String amountDisplay = opt(item, StringDecoder._se_v1("").intern(), fallbackAmount);
            record.amountDisplay = amountDisplay;
            target.add(record);
        }
    }

    /**
     * Replaces the hint and wipes the preset greeting on the first focus only; the flag lives on
     * the fragment, so re-rendering the form does not wipe it again.
     */
    private void bindMemberGroupPresetClearing() {
        EditText greetingInput = this.greetingInput;
        if (greetingInput == null) {
            return;
        }
        greetingInput.setHint(StringDecoder._se_v1("").intern());
        greetingInput.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus || memberGroupGreetingPresetCleared) {
                return;
            }
            memberGroupGreetingPresetCleared = true;
            greetingInput.setText("");
        });
    }

    /**
     * Watchers are attached before `updateSendInputsFromState` pushes the stored values into the
     * fields, so those writes go through the watchers and the fields and the state stay in step.
     */
    private void bindSendInputs() {
        if (amountInput != null) {
            amountInput.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    amount = editable != null ? editable.toString().trim() : "";
                    updateSendAmountText();
                }
            });
        }
        if (countInput != null) {
            countInput.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    // Member-group modes keep the raw text so an empty field stays empty after a
                    // re-render.
                    if (isMemberGroupRedPacketSendMode()) {
                        memberGroupCountText = editable == null ? "" : editable.toString();
                    }
                    try {
                        // Empty or non-numeric text sets count to 0, which group sends reject
                        // later.
                        count = Integer.parseInt(editable != null ? editable.toString().trim() : "");
                    } catch (Exception e) {
                        count = 0;
                    }
                }
            });
        }
        if (greetingInput != null) {
            greetingInput.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    // The greeting is only trimmed here; `syncSendInputs` applies the 10-character
                    // cap and the default.
                    greeting = editable != null ? editable.toString().trim() : "";
                }
            });
        }
        updateSendInputsFromState();
    }

    /**
     * One claimant in a packet's receiver list, filled by `applyRedPacket`; `bestLuck` turns on
     * the badge in `addPsdDetailRow`.
     */
    private static class RedPacketReceiver {
        String name;
        String amountDisplay;
        String time;
        String displayUid;
        boolean bestLuck;

        RedPacketReceiver() {}
    }

    // Makes every visible slice with the given index clickable and runs the action on click.
    private void bindSlice(List<GatSliceStateRenderer.RenderedSlice> slices, int index, Runnable action) {
        for (GatSliceStateRenderer.RenderedSlice slice : slices) {
            // Hidden slices are skipped, so slices must be hidden before this runs, which
            // `buildMemberGroupRedPacketSliceState` does.
            if (slice.index == index && slice.view.getVisibility() == View.VISIBLE) {
                slice.view.setClickable(true);
                slice.view.setOnClickListener(v -> {
                    if (action != null) {
                        action.run();
                    }
                });
            }
        }
    }

    /**
     * E.g. text estimated at 800 pixels plus 96 padding is held down to 760, and an empty string
     * gives the minimum width.
     */
    private int boundedSourceWidth(String text, float textSizeSp, int minWidth, int maxWidth, int padding) {
        int width = Math.max(minWidth, Math.min(maxWidth, estimateTextWidthPx(text, textSizeSp) + padding));
        return width;
    }

    /**
     * Draws the grey status area, the white nav bar, two separators, the back arrow, the title
     * (tapping it advances the mode), the subtitle and a menu glyph, all in design dp.
     */
    private void buildChatTop(Context context, String title, String action) {
        View status = new View(context);
        status.setBackgroundColor(0xFFF1F1F1);
        addView(root, status, 375, 38, 0, 0);
        View header = new View(context);
        header.setBackgroundColor(Color.WHITE);
        addView(root, header, 375, 55, 0, 38);
        addSeparator(root, 38, 0xFF8A8A8A);
        addSeparator(root, 93, 0xFF7D7D7D);
        ImageView back = addImage(root, context, R.drawable.im_chat_back_arrow, 18, 23, 21, 56, ImageView.ScaleType.FIT_CENTER);
        back.setClickable(true);
        back.setOnClickListener(v -> finishFragment());
        TextView titleView = text(context, title, 18, 0xFF000000, true);
        titleView.setGravity(Gravity.CENTER);
        titleView.setClickable(true);
        titleView.setOnClickListener(v -> advance(context));
        addView(root, titleView, 130, 25, 123, 50);
        TextView actionView = text(context, action, 9, 0xFF777777, true);
        actionView.setGravity(Gravity.CENTER);
        addView(root, actionView, 140, 15, 118, 75);
        TextView more = text(context, StringDecoder.decode("").intern(), 24, 0xFF000000, true);
        more.setGravity(Gravity.CENTER);
        more.setSingleLine(true);
        addView(root, more, 48, 28, 317, 56);
    }

    /**
     * The receiver list sits in a scroll area 300 dp tall whose content is 61 dp per receiver, at
     * least one row; the scroll view is stored in `detailScroll` last so the timed refresh can
     * read its position.
     */
    private void buildDetailPage(Context context, boolean group) {
        RedPacketState item = currentRedPacket();
        root.setBackgroundColor(0xFFCFCFCF);
        addLegacyRedHeaderUnderlay(context);
        root.addView(cutImage(context, R.drawable.im_red_send_header, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(s(391), s(169), Gravity.TOP | Gravity.LEFT, s(-8), 0, 0, 0));
        addRedBack(context);

        TextView title = topTitle(context, item.greeting, 0xFFFFFF00);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(15f));
        addView(root, title, 190, 28, 92, 43);
        title.setOnClickListener(v -> advance(context));

        TextView action = redHeaderButton(context, StringDecoder.decode("").intern());
        action.setOnClickListener(v -> {
            mode = MODE_RECORD_RECEIVED;
            rebuild(context);
        });
        addView(root, action, 57, 24, 310, 42);

        FrameLayout panel = new FrameLayout(context);
        root.addView(panel, LayoutHelper.createFrame(s(307), s(579), Gravity.LEFT | Gravity.TOP, s(34), s(115), 0, 0));
        panel.addView(cutImage(context, R.drawable.im_red_detail_panel, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        if (group) {
            // The group line uses a fixed text when `groupId` is empty, and otherwise the peer
            // name with a suffix.
            TextView groupLine = text(context, StringDecoder.decode("").intern() + (TextUtils.isEmpty(groupId) ? StringDecoder.decode("").intern() : peerName + StringDecoder.decode("").intern()), 14, 0xFF000000, true);
            groupLine.setGravity(Gravity.CENTER);
            addTo(panel, groupLine, 230, 24, 38, 45);
        }

        TextView amountView = text(context, item.displayClaimAmount(), 28, 0xFF000000, true);
        amountView.setGravity(Gravity.CENTER);
        // Group pages push the amount, sender and status lines about 11 to 14 dp lower to make
        // room for the group line.
        addTo(panel, amountView, 220, 44, 43, group ? 84 : 70);
        TextView sender = text(context, item.senderName + StringDecoder.decode("").intern(), 12, 0xFF000000, true);
        sender.setGravity(Gravity.CENTER);
        addTo(panel, sender, 210, 22, 48, group ? 137 : 126);
        TextView state = text(context, item.claimStatusText(), 11, 0xFF777777, true);
        state.setGravity(Gravity.CENTER);
        addTo(panel, state, 210, 20, 48, group ? 166 : 155);

        List<RedPacketReceiver> receivers = item.receivers;
        int listStart = group ? 222 : 213;
        if (receivers.isEmpty()) {
            TextView emptyHint = text(context, item.emptyReceiversText(), 12, 0xFF777777, false);
            emptyHint.setGravity(Gravity.CENTER);
            addTo(panel, emptyHint, 257, 30, 25, listStart);
        }

        RedPacketDetailScrollView scroll = new RedPacketDetailScrollView(context);
        FrameLayout list = new FrameLayout(context);
        scroll.addView(list, LayoutHelper.createScroll(LayoutHelper.MATCH_PARENT, s(Math.max(1, receivers.size()) * 61), Gravity.TOP));
        // This fixed clip is replaced by a full-size clip as soon as
        // `RedPacketDetailScrollView.onSizeChanged` runs.
        scroll.setClipBounds(new Rect(0, 0, AndroidUtilities.dp(s(307)), AndroidUtilities.dp(s(300))));
        addTo(panel, scroll, 307, 300, 0, listStart);
        for (int i = 0; i < receivers.size(); i++) {
            RedPacketReceiver receiver = receivers.get(i);
            addReceiveRow(context, list, receiver.name, receiver.time, receiver.amountDisplay, i * 61);
        }
        detailScroll = scroll;
    }

    /**
     * Adds a row into `content` at design-dp offset `top`; labels starting with a fixed prefix get
     * an icon and move from 13 to 39 dp.
     */
    private void buildFormRow(Context context, String label, String value, int top, boolean showStatusIcon) {
        FrameLayout row = new FrameLayout(context);
        row.setBackground(roundRect(0xFFFFFFFF, 6, 0xFFD9D9D9));
        row.setElevation(px(1));
        addView(content, row, 300, 36, 38, top);
        if (label.startsWith(StringDecoder.decode("").intern())) {
            row.addView(cutImage(context, R.drawable.im_red_mode_icon, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(22), s(22), Gravity.CENTER_VERTICAL | Gravity.LEFT, s(12), 0, 0, 0));
            addTo(row, text(context, label, 13, 0xFF000000, true), 120, 24, 39, 6);
        } else {
            addTo(row, text(context, label, 13, 0xFF000000, true), 120, 24, 13, 6);
        }
        TextView valueView = text(context, value, 12, 0xFF333333, true);
        valueView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        addTo(row, valueView, 164, 24, 118, 6);
        if (showStatusIcon) {
            TextView icon = text(context, StringDecoder.decode("").intern(), 14, 0xFF000000, true);
            icon.setGravity(Gravity.CENTER);
            addTo(row, icon, 24, 24, 269, 6);
        }
    }

    /**
     * A variant of the send form on a panel; `group` adds the count row and count input and moves
     * the later rows down, and the send button passes `group` on to `sendRedPacket`.
     */
    private void buildGroupSendPage(Context context, boolean group) {
        root.setBackgroundColor(0xFFF2F2F2);
        addLegacyRedHeaderUnderlay(context);
        root.addView(cutImage(context, R.drawable.im_red_send_header, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(s(391), s(169), Gravity.TOP | Gravity.LEFT, s(-8), 0, 0, 0));
        addRedBack(context);
        TextView title = topTitle(context, StringDecoder.decode("").intern(), 0xFFFFFFFF);
        addView(root, title, 130, 32, 123, 39);

        FrameLayout tabs = new FrameLayout(context);
        addView(root, tabs, 184, 28, 96, 92);
        addGroupRedTab(context, tabs, StringDecoder.decode("").intern(), 0, group);
        addGroupRedTab(context, tabs, StringDecoder.decode("").intern(), 98, !group);

        FrameLayout panel = new FrameLayout(context);
        addView(root, panel, 324, 620, 26, 115);
        panel.addView(cutImage(context, R.drawable.im_red_send_panel, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        if (group) {
            addGroupFormRow(context, panel, StringDecoder.decode("").intern(), StringDecoder.decode("").intern(), 24, true, false);
            addGroupFormRow(context, panel, StringDecoder.decode("").intern(), StringDecoder.decode("").intern(), 84, true, true);
            addGroupFormRow(context, panel, StringDecoder.decode("").intern(), StringDecoder.decode("").intern(), 150, false, true);
        } else {
            addGroupFormRow(context, panel, StringDecoder.decode("").intern(), StringDecoder.decode("").intern(), 24, true, false);
            addGroupFormRow(context, panel, StringDecoder.decode("").intern(), StringDecoder.decode("").intern(), 88, false, true);
        }
        addGroupFormRow(context, panel, StringDecoder.decode("").intern(), StringDecoder.decode("").intern(), group ? 207 : 150, false, false);

        sendAmountText = text(context, displayAmount(amount), 32, 0xFF000000, true);
        sendAmountText.setGravity(Gravity.CENTER);
        addTo(panel, sendAmountText, 260, 52, 32, group ? 296 : 246);

        if (group) {
            countInput = addSendEditText(context, panel, String.valueOf(count), 175, 91, 108, 24, InputType.TYPE_CLASS_NUMBER, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            amountInput = addSendEditText(context, panel, amount, 165, 157, 118, 24, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            configureAmountInput(amountInput);
            greetingInput = addSendEditText(context, panel, greeting, 110, 214, 172, 24, InputType.TYPE_CLASS_TEXT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        } else {
            amountInput = addSendEditText(context, panel, amount, 165, 95, 118, 24, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            configureAmountInput(amountInput);
            greetingInput = addSendEditText(context, panel, greeting, 110, 157, 172, 24, InputType.TYPE_CLASS_TEXT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        }
        // Must run after all three fields exist so every one of them gets a watcher and the stored
        // values.
        bindSendInputs();

        TextView send = text(context, StringDecoder.decode("").intern(), 15, 0xFFFFFFFF, true);
        send.setGravity(Gravity.CENTER);
        send.setBackground(roundRect(0xFFCF0000, 5, 0));
        send.setClickable(true);
        send.setOnClickListener(v -> sendRedPacket(context, group));
        addTo(panel, send, 118, 32, 103, group ? 368 : 318);

        TextView hint = text(context, StringDecoder.decode("").intern(), 9, 0xFF777777, false);
        hint.setGravity(Gravity.CENTER);
        addTo(panel, hint, 230, 22, 47, 543);
    }

    /**
     * Bottom-anchored bar lifted by the navigation-bar height so it is not covered.
     */
    private void buildInputBar(Context context) {
        FrameLayout bar = new FrameLayout(context);
        bar.setClipChildren(false);
        root.addView(bar, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(79), Gravity.BOTTOM, 0, 0, 0, s(safeBottomDp())));
        bar.addView(cutImage(context, R.drawable.im_chat_input_bar_bg, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        bar.addView(cutImage(context, R.drawable.im_chat_mic_icon, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(42), s(42), Gravity.CENTER_VERTICAL | Gravity.LEFT, s(16), 0, 0, 0));
        FrameLayout box = new FrameLayout(context);
        bar.addView(box, LayoutHelper.createFrame(s(212), s(34), Gravity.CENTER_VERTICAL | Gravity.LEFT, s(62), 0, 0, 0));
        box.addView(cutImage(context, R.drawable.im_chat_input_box, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        bar.addView(cutImage(context, R.drawable.im_chat_emoji_icon, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(41), s(41), Gravity.CENTER_VERTICAL | Gravity.LEFT, s(286), 0, 0, 0));
        bar.addView(cutImage(context, R.drawable.im_chat_plus_icon, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(41), s(41), Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, s(7), 0));
    }

    /**
     * Preview without recipient data draws the requested state as pictures only; every other case
     * draws state 2 as the base, lays the editable form over it, and binds slice 12 to close and
     * slice 1 to send.
     */
    private void buildMemberGroupRedPacketSliceState(Context context, int state) {
        root.setBackgroundColor(0xFFF2F2F2);
        // Read-only preview without recipients: only show the requested state and allow closing.
        if (readOnlyQaPreview && recipientMembersForQa == null) {
            List<GatSliceStateRenderer.RenderedSlice> slices = GatSliceStateRenderer.drawMemberGroupPageState(root, context, state);
            // State 1 in preview hides one image slice and one text slice found by their exact
            // source frame.
            if (state == 1) {
                for (GatSliceStateRenderer.RenderedSlice slice : slices) {
                    if ((!slice.text && slice.index == 1) || (slice.text && slice.matches(783, 625, 163, 35))) {
                        slice.view.setVisibility(View.GONE);
                    }
                }
            }
            // The close control is slice 13 in state 1 and slice 12 otherwise.
            bindSlice(slices, state == 1 ? 13 : 12, this::finishFragment);
            return;
        }
        // State 2 is always the base picture; the form overlay, not the slice state, tells the two
        // packet types apart.
        List<GatSliceStateRenderer.RenderedSlice> slices = GatSliceStateRenderer.drawMemberGroupPageState(root, context, 2);
        prepareMemberGroupRedPacketForm(context, slices, state);
        bindSlice(slices, 12, this::finishFragment);
        // Mode 7 sends as a group packet and mode 8 does not, which changes the packet type and
        // count rules at submission.
        bindSlice(slices, 1, () -> sendRedPacket(context, mode == 7));
    }

    /**
     * Draws the chat mock under a light veil and an open panel on top; the open button claims the
     * packet and then shows detail mode 3.
     */
    private void buildOpenPacketPage(Context context) {
        RedPacketState item = currentRedPacket();
        root.setBackgroundColor(0xFFFFFFFF);
        buildChatTop(context, StringDecoder.decode("").intern(), StringDecoder.decode("").intern());

        FrameLayout chatArea = new FrameLayout(context);
        chatArea.setBackgroundColor(0xFFEDEDED);
        root.addView(chatArea, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP, 0, s(93), 0, s(safeBottomDp() + 79)));
        addChatPreview(context, chatArea);
        buildInputBar(context);

        View dim = new View(context);
        dim.setBackgroundColor(0x22FFFFFF);
        root.addView(dim, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        FrameLayout panel = new FrameLayout(context);
        panel.setClickable(true);
        root.addView(panel, LayoutHelper.createFrame(s(304), s(379), Gravity.LEFT | Gravity.TOP, s(36), s(145), 0, 0));
        panel.addView(cutImage(context, R.drawable.im_red_open_panel, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        TextView title = text(context, StringDecoder.decode("").intern(), 19, 0xFFFFE24B, true);
        title.setGravity(Gravity.CENTER);
        addTo(panel, title, 240, 30, 32, 25);
        TextView bless = text(context, redPacketCardGreeting(item.greeting), 15, 0xFFFFE24B, true);
        bless.setGravity(Gravity.CENTER);
        addTo(panel, bless, 240, 24, 32, 79);
        TextView who = text(context, item.senderName + StringDecoder.decode("").intern(), 13, 0xFF4B2B24, true);
        who.setGravity(Gravity.CENTER);
        addTo(panel, who, 220, 24, 42, 124);

        TextView open = text(context, StringDecoder.decode("").intern(), 32, 0xFF4B2B24, true);
        open.setGravity(Gravity.CENTER);
        open.setClickable(true);
        open.setOnClickListener(v -> openRedPacket(context, 3));
        open.setBackground(roundRect(0xFFFFD447, 40, 0));
        addTo(panel, open, 72, 72, 116, 201);
    }

    /**
     * The input bar sits higher at 1545 when the "more" grid is shown below it, and at 2203
     * otherwise.
     */
    private void buildPsdChatBase(Context context, String title, String status, boolean groupInput) {
        root.setBackgroundColor(0xFFEDEDED);
        View header = new View(context);
        header.setBackgroundColor(0xFFF1F1F1);
        addPsdView(root, header, 1125, 153, 0, 0);
        View nav = new View(context);
        nav.setBackgroundColor(0xFFFFFFFF);
        addPsdView(root, nav, 1125, 169, 0, 153);
        addPsdLine(root, 153, 0xFF888888);
        addPsdLine(root, 322, 0xFF888888);

        addPsdImage(root, context, R.drawable.im_chat_back_arrow, 48, 63, 57, 219, ImageView.ScaleType.FIT_CENTER).setOnClickListener(v -> finishFragment());
        addPsdText(root, context, title, 48f, 0xFF000000, true, Gravity.CENTER, 475, 183, 180, 48);
        addPsdText(root, context, status, 36f, 0xFF777777, true, Gravity.CENTER, 468, 244, 190, 39);
        addPsdText(root, context, StringDecoder.decode("").intern(), 66f, 0xFF000000, true, Gravity.CENTER, 955, 204, 120, 60);

        addPsdInputBar(context, groupInput ? 1545 : 2203);
    }

    /**
     * Static chat mock of a packet already claimed, built from the base chat page plus two
     * bubbles, three avatars, a card and a claim row.
     */
    private void buildPsdChatClaimed(Context context) {
        String you = StringDecoder.decode("").intern();
        buildPsdChatBase(context, StringDecoder.decode("").intern(), you, false);

        addPsdImage(root, context, R.drawable.im_chat_avatar_nezha, 206, 215, 33, 362, ImageView.ScaleType.FIT_CENTER);
        addPsdBubble(root, 279, 354, 343, 214, 0xFFFFFFFF);
        addPsdImage(root, context, R.drawable.im_chat_avatar_duck, 212, 212, 884, 677, ImageView.ScaleType.FIT_CENTER);
        addPsdBubble(root, 496, 675, 343, 214, 0xFF6FEA51);
        addPsdImage(root, context, R.drawable.im_chat_avatar_nezha, 206, 215, 33, 979, ImageView.ScaleType.FIT_CENTER);

        addPsdRedCard(context, 255, 1012, StringDecoder.decode("").intern(), StringDecoder.decode("").intern(), 402, 1031, 403, 1087, 288, 1154, 651, 1171);
        addPsdClaimRow(context, 328, 1227, StringDecoder.decode("").intern(), 386, 1240);
    }

    // Picks the page to draw for the current mode; anything unknown falls back to the personal send page.
    private void buildPsdRedPacketPage(Context context) {
        if (mode == MODE_PSD_SEND_GROUP) {
            buildPsdSendGroup(context);
        } else if (mode == MODE_PSD_CHAT_CLAIMED) {
            buildPsdChatClaimed(context);
        } else if (mode == MODE_PSD_MORE_LEFT) {
            buildPsdMorePanel(context, false);
        } else if (mode == MODE_PSD_MORE_RIGHT) {
            buildPsdMorePanel(context, true);
        } else if (mode == MODE_PSD_OPEN_READY) {
            buildPsdOpenPacket(context, false);
        } else if (mode == MODE_PSD_OPEN_EMPTY) {
            buildPsdOpenPacket(context, true);
        } else if (mode == MODE_PSD_DETAIL_SINGLE) {
            buildPsdDetail(context, 0);
        } else if (mode == MODE_PSD_DETAIL_GROUP_DONE) {
            buildPsdDetail(context, 1);
        } else if (mode == MODE_PSD_DETAIL_GROUP_PROGRESS) {
            buildPsdDetail(context, 2);
        } else if (mode == MODE_PSD_RECORD_RECEIVED) {
            buildPsdRecord(context, true);
        } else if (mode == MODE_PSD_RECORD_SENT) {
            buildPsdRecord(context, false);
        } else {
            buildPsdSendPersonal(context);
        }
    }

    /**
     * The input rows are drawn without value text, and `EditText`s are laid over them at source
     * coordinates; gravity 21 is RIGHT with CENTER_VERTICAL and 19 is LEFT with CENTER_VERTICAL.
     */
    private void buildPsdSendPersonal(Context context) {
        root.setBackgroundColor(0xfff2f2f2);
        String subtitle = StringDecoder.decode("").intern();
        addPsdHeader(context, StringDecoder.decode("").intern(), 0xffFFFFFF, subtitle);
        addPsdImage(root, context, R.drawable.im_red_send_panel, 973, 1844, 67, 329, ImageView.ScaleType.FIT_XY);
        addPsdPeerTargetPill(context);

        addPsdInputRow(root, context, 106, 545, StringDecoder.decode("").intern(), StringDecoder.decode("").intern(), true, false);
        addPsdInputRow(root, context, 106, 724, StringDecoder.decode("").intern(), StringDecoder.decode("").intern(), false, false);

        amountInput = addPsdEditText(root, context, amount, 680, 583, 260, 62, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, 21);
        configureAmountInput(amountInput);
        greetingInput = addPsdEditText(root, context, greeting, 444, 762, 520, 62, InputType.TYPE_CLASS_TEXT, 19);
        sendAmountText = addPsdText(root, context, displayAmount(amount), 120, 0xff000000, true, Gravity.CENTER, 345, 933, 435, 116);
        bindSendInputs();
        TextView send = addPsdSendButton(root, context, StringDecoder.decode("").intern(), 367, 1211);
        send.setOnClickListener(v -> sendRedPacket(context, false));
    }

    /**
     * Same layout as the personal form plus a count row and a type badge, which move the amount
     * and greeting rows down to 784 and 963.
     */
    private void buildPsdSendGroup(Context context) {
        root.setBackgroundColor(0xfff2f2f2);
        String subtitle = StringDecoder.decode("").intern();
        addPsdHeader(context, StringDecoder.decode("").intern(), 0xffFFFFFF, subtitle);
        addPsdImage(root, context, R.drawable.im_red_send_panel, 973, 1844, 67, 329, ImageView.ScaleType.FIT_XY);

        addPsdPill(root, 402, 380, 263, 72, 36, 0xffFFFFFF, 0xffd6d6d6);
        addPsdText(root, context, StringDecoder.decode("").intern(), 36, 0xff333333, true, Gravity.CENTER, 444, 399, 178, 34);

        String countHint = StringDecoder.decode("").intern();
        addPsdInputRow(root, context, 106, 545, StringDecoder.decode("").intern(), countHint, true);
        addPsdInputRow(root, context, 106, 784, StringDecoder.decode("").intern(), StringDecoder.decode("").intern(), true, false);
        TextView packetType = addPsdText(root, context, StringDecoder.decode("").intern(), 48, 0xffffffff, true, Gravity.CENTER, 145, 805, 75, 75);
        packetType.setBackground(roundRect(0xffffb800, 4, 0));
        addPsdInputRow(root, context, 106, 963, StringDecoder.decode("").intern(), StringDecoder.decode("").intern(), false, false);

        countInput = addPsdEditText(root, context, String.valueOf(count), 735, 583, 210, 62, InputType.TYPE_CLASS_NUMBER, 21);
        countInput.setHint(StringDecoder.decode("").intern());
        amountInput = addPsdEditText(root, context, amount, 680, 822, 260, 62, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, 21);
        configureAmountInput(amountInput);
        greetingInput = addPsdEditText(root, context, greeting, 534, 1001, 430, 62, InputType.TYPE_CLASS_TEXT, 19);
        sendAmountText = addPsdText(root, context, displayAmount(amount), 120, 0xff000000, true, Gravity.CENTER, 345, 1172, 435, 116);
        bindSendInputs();
        TextView send = addPsdSendButton(root, context, StringDecoder.decode("").intern(), 367, 1427);
        send.setOnClickListener(v -> sendRedPacket(context, true));
    }

    /**
     * `own` selects between two chat mocks, one with a claim row and one with a card and a second
     * bubble, and both end with the eight-item grid.
     */
    private void buildPsdMorePanel(Context context, boolean own) {
        buildPsdChatBase(context, own ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern(), StringDecoder.decode("").intern(), true);
        if (own) {
            addPsdImage(root, context, R.drawable.im_chat_avatar_nezha, 212, 212, 46, 395, ImageView.ScaleType.FIT_CENTER);
            addPsdBubble(root, 287, 381, 343, 214, 0xffffffff);

            addPsdImage(root, context, R.drawable.im_chat_avatar_duck, 206, 215, 903, 704, ImageView.ScaleType.FIT_CENTER);
            addPsdRedCard(context, 377, 706, StringDecoder.decode("").intern(), StringDecoder.decode("").intern(), 524, 727, 524, 773 + 10, 410, 848, 773, 850 + 15);
            addPsdClaimRow(context, 463, 931, StringDecoder.decode("").intern(), 522, 944);
        } else {
            addPsdImage(root, context, R.drawable.im_chat_avatar_nezha, 206, 215, 41, 389, ImageView.ScaleType.FIT_CENTER);
            addPsdBubble(root, 287, 381, 343, 214, 0xffffffff);

            addPsdImage(root, context, R.drawable.im_chat_avatar_duck, 212, 212, 892, 704, ImageView.ScaleType.FIT_CENTER);
            addPsdBubble(root, 504, 702, 343, 214, 0xff6fea51);

            addPsdRedCard(context, 287, 1012, StringDecoder.decode("").intern(), null, 434, 1053, 0, 0, 320, 1154, 687, 1167);
            addPsdImage(root, context, R.drawable.im_chat_avatar_nezha, 206, 215, 41, 1006, ImageView.ScaleType.FIT_CENTER);
        }
        addPsdMoreGrid(context);
    }

    /**
     * `claimed` switches the panel to its multi layout; the open button leads to detail mode 27
     * without a group and 29 with one, and the receivers button loads detail mode 28.
     */
    private void buildPsdOpenPacket(Context context, boolean claimed) {
        String subtitle = StringDecoder.decode("").intern();
        buildPsdChatBase(context, StringDecoder.decode("").intern(), subtitle, false);
        addPsdImage(root, context, R.drawable.im_chat_avatar_nezha, 206, 215, 41, 389, ImageView.ScaleType.FIT_CENTER);
        addPsdBubble(root, 287, 381, 343, 214, 0xffffffff);

        addPsdImage(root, context, R.drawable.im_chat_avatar_duck, 212, 212, 892, 704, ImageView.ScaleType.FIT_CENTER);
        addPsdBubble(root, 504, 702, 343, 214, 0xff6fea51);

        addPsdRedCard(context, 287, 1012, StringDecoder.decode("").intern(), null, 434, 1053, 0, 0, 320, 1154, 687, 1167);
        addPsdImage(root, context, R.drawable.im_chat_avatar_nezha, 206, 215, 41, 1006, ImageView.ScaleType.FIT_CENTER);

        // Translucent overlay dimming the chat behind the open-packet panel
        View shade = new View(context);
        shade.setBackgroundColor(0x66ffffff);
        root.addView(shade, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        // The detail lambda goes through `loadRedPacketDetail`, which fetches fresh data before
        // switching mode.
        addOpenPacketPanel(root, context, claimed, 118, 615, v -> openRedPacket(context, TextUtils.isEmpty(groupId) ? 27 : 29), v -> loadRedPacketDetail(context, 28));
    }

    /**
     * `source` 0 builds the single layout and returns; any other value builds the group layout
     * with a scrolling receiver list.
     */
    private void buildPsdDetail(Context context, int source) {
        RedPacketState state = currentRedPacket();
        root.setBackgroundColor(0xffcfcfcf);
        addPsdHeader(context, state.greeting, 0xffffff00, StringDecoder.decode("").intern());
        if (source == 0) {
            buildPsdSingleDetail(context, state);
            return;
        }
        // The panel image runs from 113.3 dp down to 24 dp above the bottom, so it stretches with
        // screen height.
        root.addView(cutImage(context, R.drawable.im_red_detail_panel, ImageView.ScaleType.FIT_XY),
                LayoutHelper.createFrame(s(302), LayoutHelper.MATCH_PARENT, Gravity.LEFT | Gravity.TOP, s(36.333332F), s(113.333336F), 0, s(24)));
        String groupTitle = TextUtils.isEmpty(groupId) ? StringDecoder.decode("").intern() : peerName + StringDecoder.decode("").intern();
        TextView groupText = psdFixedText(context, StringDecoder.decode("").intern() + groupTitle, 42, 0xff000000, true, Gravity.CENTER);
        addPsdView(root, groupText, 700, 66, 212, 510);
        TextView amountText = psdFixedText(context, state.displayClaimAmount(), 108, 0xff000000, true, Gravity.CENTER);
        addPsdView(root, amountText, 750, 138, 188, 620);
        int nameAvatarBottom = 810;
        int statusTop = 910;
        // An exclusive packet adds a target line and moves the sender line down from 810 to 846
        // and the status line from 910 to 940.
        if (state.exclusive) {
            String targetName = StringDecoder.decode("").intern() + (TextUtils.isEmpty(state.targetName) ? StringDecoder.decode("").intern() : state.targetName);
            TextView targetText = psdFixedText(context, targetName, 36, 0xff000000, true, Gravity.CENTER);
            targetText.setContentDescription(targetName);
            addPsdView(root, targetText, 780, 42, 172, 762);
            nameAvatarBottom = 846;
            statusTop = 940;
        }
        TextView senderText = psdFixedText(context, state.senderName + StringDecoder.decode("").intern(), 42, 0xff000000, true, Gravity.CENTER);
        addPsdView(root, senderText, 780, 48, 172, nameAvatarBottom);
        TextView statusText = psdFixedText(context, state.claimStatusText(), 39, 0xff666666, true, Gravity.CENTER);
        addPsdView(root, statusText, 650, 60, 238, statusTop);
        String receivedText = state.progressText() + StringDecoder.decode("").intern() + state.amountDisplay;
        TextView progressText = psdFixedText(context, receivedText, 33, 0xff666666, false, Gravity.CENTER);
        addPsdView(root, progressText, 765, 54, 180, 1010);
        List<RedPacketReceiver> receivers = state.receivers;
        if (receivers.isEmpty()) {
            TextView emptyText = psdFixedText(context, state.emptyReceiversText(), 36, 0xff666666, false, Gravity.CENTER);
            addPsdView(root, emptyText, 765, 90, 180, 1100);
        }
        // Receivers are listed in a scroll area laid over the detail panel
        RedPacketDetailScrollView scrollView = new RedPacketDetailScrollView(context);
        FrameLayout content = new FrameLayout(context);
        // Each row is 164 source pixels, so the content height is n × 164 / 3 dp, at least one
        // row.
        scrollView.addView(content, LayoutHelper.createScroll(LayoutHelper.MATCH_PARENT, s(Math.max(1, receivers.size()) * 164 / 3.0F), Gravity.TOP));
        root.addView(scrollView, LayoutHelper.createFrame(s(255), LayoutHelper.MATCH_PARENT, Gravity.LEFT | Gravity.TOP, s(60), s(366.66666F), 0, s(76)));
        int y = 0;
        for (int i = 0; i < receivers.size(); i++) {
            RedPacketReceiver receiver = receivers.get(i);
            addPsdDetailRow(content, context, receiver.name, receiver.time, receiver.amountDisplay, receiver.bestLuck, 0, y);
            y += 164;
        }
        detailScroll = scrollView;
    }

    /**
     * Only the first receiver is shown, with no badge; an empty list shows the empty text in its
     * place.
     */
    private void buildPsdSingleDetail(Context context, RedPacketState state) {
        addPsdImage(root, context, R.drawable.im_red_detail_panel, 906, 1450, 109, 340, ImageView.ScaleType.FIT_XY);
        TextView amountText = psdFixedText(context, state.displayClaimAmount(), 108, 0xff000000, true, Gravity.CENTER);
        addPsdView(root, amountText, 750, 138, 188, 570);
        TextView senderText = psdFixedText(context, state.senderName + StringDecoder.decode("").intern(), 42, 0xff000000, true, Gravity.CENTER);
        addPsdView(root, senderText, 780, 48, 172, 776);
        TextView statusText = psdFixedText(context, state.claimStatusText(), 39, 0xff666666, true, Gravity.CENTER);
        addPsdView(root, statusText, 650, 60, 238, 884);
        List<RedPacketReceiver> receivers = state.receivers;
        if (!receivers.isEmpty()) {
            RedPacketReceiver receiver = receivers.get(0);
            addPsdDetailRow(root, context, receiver.name, receiver.time, receiver.amountDisplay, false, 180, 1030);
        } else {
            TextView emptyText = psdFixedText(context, state.emptyReceiversText(), 36, 0xff666666, false, Gravity.CENTER);
            addPsdView(root, emptyText, 765, 90, 180, 1030);
        }
    }

    /**
     * Shows the signed-in user's avatar and name, the total, a count line that reads as loaded,
     * failed or loading, and the list or an empty text. It ends with `loadRedPacketRecords`, which
     * does nothing once the tab is loaded or failed, so rebuilding from its own callback does not
     * loop.
     */
    private void buildPsdRecord(Context context, boolean received) {
        Theme.createCommonResources(context);
        root.setBackgroundColor(0xffcfcfcf);
        String subtitle = StringDecoder.decode("").intern();
        addPsdHeader(context, StringDecoder.decode("").intern(), 0xffffffff, subtitle);
        addPsdImage(root, context, R.drawable.im_red_record_panel, 906, 1470, 109, 340, ImageView.ScaleType.FIT_XY);
        addPsdRecordTab(context, StringDecoder.decode("").intern(), received, 175, 410);
        addPsdRecordTab(context, StringDecoder.decode("").intern(), !received, 715, 410);

        long uid = UserConfig.getInstance(currentAccount).getClientUserId();
        // Falls back to `UserConfig.getCurrentUser()` when the user is not in the messages cache.
        TLRPC.User user = MessagesController.getInstance(currentAccount).getUser(uid);
        if (user == null) {
            user = UserConfig.getInstance(currentAccount).getCurrentUser();
        }
        String userName = user == null ? StringDecoder.decode("").intern() : UserObject.getUserName(user);
        addPsdView(root, recordAvatar(context, user, uid, userName, 168), 168, 168, 478, 548);
        TextView nameText = psdFixedText(context, userName + (received ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern()), 42, 0xff000000, true, Gravity.CENTER);
        addPsdView(root, nameText, 765, 60, 180, 750);
        TextView totalText = psdFixedText(context, recordTotal(received), 102, 0xff000000, true, Gravity.CENTER);
        addPsdView(root, totalText, 765, 126, 180, 838);
        String countText;
        if (recordsLoaded(received)) {
            countText = (received ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern()) + recordCount(received) + StringDecoder.decode("").intern();
        } else {
            countText = recordsFailed(received) ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern();
        }
        TextView countTitle = psdFixedText(context, countText, 39, 0xff666666, true, Gravity.CENTER);
        addPsdView(root, countTitle, 765, 54, 180, 983);

        addPsdImage(root, context, R.drawable.im_red_record_list, 770, 560, 176, 1100, ImageView.ScaleType.FIT_XY);
        int listTop = 1100;
        List<RedPacketRecord> records = recordsFor(received);
        if (records.isEmpty()) {
            String empty = recordsLoaded(received) ? StringDecoder.decode("").intern() : recordsFailed(received) ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern();
            TextView emptyText = psdFixedText(context, empty, 39, 0xff666666, false, Gravity.CENTER);
            addPsdView(root, emptyText, 690, 90, 215, 1305);
            if (recordsFailed(received)) {
                // Tapping the failure text clears the failed flag and rebuilds the page to retry
                emptyText.setOnClickListener(v -> {
                    if (received) {
                        receivedRecordsFailed = false;
                    } else {
                        sentRecordsFailed = false;
                    }
                    rebuild(context);
                });
            }
        } else {
            ScrollView scrollView = new ScrollView(context);
            FrameLayout listContent = new FrameLayout(context);
            // Rows are 158 source pixels apart, and a dashed divider sits at 156 between rows but
            // not after the last.
            scrollView.addView(listContent, LayoutHelper.createScroll(LayoutHelper.MATCH_PARENT, s(records.size() * 158 / 3.0F), Gravity.TOP));
            scrollView.setClipBounds(new Rect(0, 0, AndroidUtilities.dp(s(251.33333F)), AndroidUtilities.dp(s(180))));
            addPsdView(root, scrollView, 754, 540, 184, listTop + 8);
            int y = 0;
            for (int i = 0; i < records.size(); i++) {
                addPsdRecordRow(listContent, context, records.get(i), received, y);
                if (i < records.size() - 1) {
                    View dash = new DashedDividerView(context);
                    addPsdView(listContent, dash, 724, 3, 15, y + 156);
                }
                y += 158;
            }
        }
        loadRedPacketRecords(context, received);
    }

    /**
     * Draws one horizontal dashed line through the middle of its height, with 4-dp dashes and 3-dp
     * gaps, at least 1 px thick.
     */
    private class DashedDividerView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        DashedDividerView(Context context) {
            super(context);
            paint.setColor(0xff888888);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1, px(1)));
            paint.setPathEffect(new DashPathEffect(new float[]{px(4), px(3)}, 0));
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawLine(0, getHeight() / 2f, getWidth(), getHeight() / 2f, paint);
        }
    }

    /**
     * The flag is passed on as the received flag of `buildPsdRecord`.
     */
    private void buildRecordPage(Context context, boolean sentMode) {
        buildPsdRecord(context, sentMode);
    }

    /**
     * The count input exists only in `groupMode`, which also moves the amount and greeting rows 61
     * dp down; the record button switches to mode 5.
     */
    private void buildSendPage(Context context, boolean groupMode) {
        root.setBackgroundColor(0xfff2f2f2);
        addLegacyRedHeaderUnderlay(context);
        root.addView(cutImage(context, R.drawable.im_red_send_header, ImageView.ScaleType.FIT_XY),
                LayoutHelper.createFrame(s(391), s(169), Gravity.LEFT | Gravity.TOP, s(-8), 0, 0, 0));
        addRedBack(context);
        TextView title = topTitle(context, StringDecoder._se_v1("").intern(), Color.WHITE);
        addView(root, title, 130, 32, 123, 39);
        title.setOnClickListener(v -> advance(context));
        TextView record = redHeaderButton(context, StringDecoder._se_v1("").intern());
        record.setOnClickListener(v -> {
            mode = 5;
            rebuild(context);
        });
        addView(root, record, 57, 24, 310, 42);

        ScrollView scroll = new ScrollView(context);
        scroll.setFillViewport(false);
        scroll.setVerticalScrollBarEnabled(false);
        root.addView(scroll, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP, 0, s(92), 0, 0));
        scroll.addView(content = new FrameLayout(context), LayoutHelper.createScroll(LayoutHelper.MATCH_PARENT, s(690), Gravity.TOP));

        content.addView(cutImage(context, R.drawable.im_red_send_panel, ImageView.ScaleType.FIT_XY),
                LayoutHelper.createFrame(s(324), s(615), Gravity.LEFT | Gravity.TOP, s(26), s(0), 0, 0));

        TextView target = text(context, StringDecoder._se_v1("").intern() + peerName, 12, 0xff333333, true);
        target.setGravity(Gravity.CENTER);
        target.setSingleLine(true);
        target.setEllipsize(TextUtils.TruncateAt.END);
        addView(content, target, 160, 20, 108, 17);

        int rowY = 56;
        if (groupMode) {
            buildFormRow(context, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), rowY, true);
            rowY += 61;
        }
        buildFormRow(context, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), rowY, false);
        buildFormRow(context, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), rowY + 48, false);

        String balance = displayAmount(amount);
        sendAmountText = text(context, balance, 32, Color.BLACK, true);
        sendAmountText.setGravity(Gravity.CENTER);
        addView(content, sendAmountText, 260, 52, 58, groupMode ? 191 : 153);
        if (groupMode) {
            countInput = addSendEditText(context, content, String.valueOf(count), 185, 62, 100, 24, InputType.TYPE_CLASS_NUMBER, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        }
        amountInput = addSendEditText(context, content, amount, 182, rowY + 6, 105, 24, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        configureAmountInput(amountInput);
        greetingInput = addSendEditText(context, content, greeting, 155, rowY + 54, 128, 24, InputType.TYPE_CLASS_TEXT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        bindSendInputs();

        TextView send = text(context, groupMode ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), 15, Color.WHITE, true);
        send.setGravity(Gravity.CENTER);
        send.setClickable(true);
        send.setOnClickListener(v -> sendRedPacket(context, groupMode));
        send.setBackground(roundRect(0xffcf0000, 4, 0));
        addView(content, send, 118, 32, 129, groupMode ? 254 : 217);
    }

    /**
     * Sets only the hint and skips a null field.
     */
    private void configureAmountInput(EditText field) {
        if (field == null) {
            return;
        }
        field.setHint(StringDecoder._se_v1("").intern());
    }

    /**
     * Returns one of three type strings: the first for `groupMode`, mode 21 or mode 1, the second
     * for modes 7 and 8, and the third otherwise. Mode 7 sends with `groupMode` true, so it gets
     * the first.
     */
    private String currentPacketType(boolean groupMode) {
        if (groupMode || mode == MODE_PSD_SEND_GROUP || mode == MODE_SEND_LUCKY) {
            return StringDecoder._se_v1("").intern();
        }
        if (mode == 7 || mode == 8) {
            return StringDecoder._se_v1("").intern();
        }
        return StringDecoder._se_v1("").intern();
    }

    /**
     * Used only to pick the packet type sent with the config request.
     */
    private boolean currentModeIsLuckyByDefault() {
        return mode == MODE_SEND_LUCKY || mode == 7 || mode == MODE_PSD_SEND_GROUP;
    }

    private RedPacketState currentRedPacket() {
        if (redPacket == null) {
            redPacket = RedPacketState.defaultState();
        }
        return redPacket;
    }

    private ImageView cutImage(Context context, int resource, ImageView.ScaleType type) {
        ImageView view = new ImageView(context);
        view.setImageResource(resource);
        view.setScaleType(type);
        return view;
    }

    /**
     * Returns a placeholder for empty input, the prefix plus the number formatted with `Locale.US`
     * when it parses, and the prefix plus the raw text when it does not.
     */
    private String displayAmount(String input) {
        String prefix = StringDecoder._se_v1("").intern();
        String value = normalizeAmountText(input);
        if (TextUtils.isEmpty(value)) {
            return StringDecoder._se_v1("").intern();
        }
        try {
            return prefix + String.format(Locale.US, StringDecoder._se_v1("").intern(), Double.parseDouble(value));
        } catch (Exception ignored) {
            return prefix + value;
        }
    }

    /**
     * E.g. "ab" at 48 gives 2 × 0.58 × 48, about 56 px, while a single non-ASCII character gives
     * 47 px.
     */
    private int estimateTextWidthPx(String value, float textSizePx) {
        if (value == null) {
            return 0;
        }
        // Rough estimate: ASCII characters are narrower than other (wide) characters.
        float width = 0f;
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            width += (ch <= 127 ? 0.58f : 0.98f) * textSizePx;
        }
        return Math.round(width);
    }

    /**
     * Returns the first value that is not blank after trimming, and an empty string when there is
     * none or `values` is null.
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (!TextUtils.isEmpty(value) && !TextUtils.isEmpty(value.trim())) {
                return value.trim();
            }
        }
        return "";
    }

    /**
     * Clears `submitting` before anything else, then ignores the result when the fragment is gone
     * or another account is selected.
     */
    private void handleRedPacketResult(Context context, JSONObject data, String message) {
        submitting = false;
        if (isFinished || getParentActivity() == null || UserConfig.selectedAccount != currentAccount) {
            return;
        }
        if (data == null) {
            // A failure message containing a fixed marker opens the password-setup prompt instead
            // of a plain error.
            if (isPaymentPasswordSetupRequired(message)) {
                showPaymentPasswordSetupDialog(message);
            } else {
                showModal(StringDecoder._se_v1("").intern(), message == null ? StringDecoder._se_v1("").intern() : message);
            }
            return;
        }
        applyRedPacket(data);
        // The delegate is cleared before it is called, so a second result for the same fragment
        // never reaches it.
        if (redPacketCompletionDelegate != null) {
            RedPacketState state = currentRedPacket();
            RedPacketCompletionDelegate delegate = redPacketCompletionDelegate;
            redPacketCompletionDelegate = null;
            delegate.onRedPacketSent(state.redPacketId, state.amount, state.amountDisplay, state.greeting, peerId, peerName, state.time, state.status);
            finishFragment();
            return;
        }
        // Pages at 20 or above go to the Psd open page 25 and the rest to open page 2, e.g. mode
        // 21 becomes 25 and mode 1 becomes 2.
        mode = mode >= 20 ? 25 : 2;
        rebuild(context);
    }

    /**
     * Finds the static labels and icons by exact source frame and hides them and turns off their
     * clicks, so the editable overlay drawn over them is not doubled.
     */
    private void hideMemberGroupRedPacketStaticFields(List<GatSliceStateRenderer.RenderedSlice> slices) {
        for (GatSliceStateRenderer.RenderedSlice slice : slices) {
            boolean staticIcon = !slice.text && (
                    slice.matches(650, 349, 247, 76)
                            || slice.matches(212, 341, 237, 76)
                            || slice.matches(764, 417, 34, 29)
                            || slice.matches(875, 501, 48, 59));
            boolean staticText = slice.text && (
                    slice.matches(385, 1103, 315, 94)
                            || slice.matches(776, 516, 70, 35)
                            || slice.matches(572, 881, 321, 36)
                            || slice.matches(797, 731, 95, 27)
                            || slice.matches(230, 876, 142, 46)
                            || slice.matches(230, 720, 191, 47)
                            || slice.matches(229, 510, 142, 46)
                            || slice.matches(700, 367, 141, 35)
                            || slice.matches(239, 359, 179, 34));
            if (staticIcon || staticText) {
                slice.view.setVisibility(View.GONE);
                slice.view.setClickable(false);
            }
        }
    }

    /**
     * Bumping the generation makes any reply or layout callback already queued do nothing, and
     * clearing `touching` keeps a detached scroll view from holding a refresh back.
     */
    private void invalidateDetailRefresh() {
        detailLayoutGeneration++;
        detailLoading = false;
        AndroidUtilities.cancelRunOnUIThread(pendingDetailRefresh);
        pendingDetailRefresh = null;
        if (detailScroll != null) {
            detailScroll.touching = false;
        }
    }

    /**
     * The five detail modes, two original and three Psd; only these keep `refreshDetail` running.
     */
    private boolean isDetailMode() {
        return mode == MODE_DETAIL_SINGLE || mode == MODE_DETAIL_MULTI || mode == MODE_PSD_DETAIL_SINGLE || mode == MODE_PSD_DETAIL_GROUP_DONE || mode == MODE_PSD_DETAIL_GROUP_PROGRESS;
    }

    private boolean isGroupSendMode() {
        return mode == MODE_SEND_LUCKY || mode == 7 || mode == 8 || mode == MODE_PSD_SEND_GROUP;
    }

    private boolean isMemberGroupRedPacketSendMode() {
        return mode == 7 || mode == 8;
    }

    private boolean isPaymentPasswordSetupRequired(String message) {
        return !TextUtils.isEmpty(message) && message.contains(StringDecoder._se_v1("").intern());
    }

    /**
     * Send modes are the only ones that load config and create `fundsRecovery`.
     */
    private boolean isSendMode() {
        return mode == MODE_SEND_NORMAL || mode == MODE_SEND_LUCKY || mode == 7 || mode == 8 || mode == MODE_PSD_SEND_PERSONAL || mode == MODE_PSD_SEND_GROUP;
    }

    /**
     * Runs only for send modes outside preview, and only until one call succeeds; a failure leaves
     * `configLoaded` false.
     */
    private void loadRedPacketConfig(Context context) {
        if (readOnlyQaPreview || loading || configLoaded || !isSendMode()) {
            return;
        }
        loading = true;
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder._se_v1("").intern(), peerId);
            body.put(StringDecoder._se_v1("").intern(), peerName);
            body.put(StringDecoder._se_v1("").intern(), currentPacketType(currentModeIsLuckyByDefault()));
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), body, (ok, message, data) -> {
            loading = false;
            if (!ok) {
                String text = TextUtils.isEmpty(message) ? StringDecoder._se_v1("").intern() : GatUserMessage.forDisplay(message, StringDecoder._se_v1("").intern());
                showModal(StringDecoder._se_v1("").intern(), text);
                return;
            }
            configLoaded = true;
            if (data != null) {
                walletBalance = opt(data, StringDecoder._se_v1("").intern(), walletBalance);
                // Count comes from the config only for non-member-group pages without a recovered
                // payment, so neither a recovered count nor typed member-group text is
                // overwritten.
                if (!isMemberGroupRedPacketSendMode() && (fundsRecovery == null || fundsRecovery.original() == null)) {
                    count = Math.max(1, data.optInt(StringDecoder._se_v1("").intern(), count));
                }
                JSONObject peerParticipant = data.optJSONObject(StringDecoder._se_v1("").intern());
                // The config peer fills `peerId` and `peerName` only when no caller set a peer.
                if (peerParticipant != null && !explicitPeer) {
                    peerId = opt(peerParticipant, StringDecoder._se_v1("").intern(), peerId);
                    peerName = opt(peerParticipant, StringDecoder._se_v1("").intern(), peerName);
                }
                updateSendInputsFromState();
            }
        });
    }

    /**
     * Clears `submitting`, which ends the guard that `openRedPacket` set. On failure the mode
     * stays as it was, and a reply without a packet object still switches mode using the stored
     * state.
     */
    private void loadRedPacketDetail(android.content.Context context, int targetMode) {
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder._se_v1("").intern(), currentRedPacket().redPacketId);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), body, (ok, message, data) -> {
            submitting = false;
            if (!ok) {
                String text = TextUtils.isEmpty(message) ? StringDecoder._se_v1("").intern() : GatUserMessage.forDisplay(message, StringDecoder._se_v1("").intern());
                showModal(StringDecoder._se_v1("").intern(), text);
                return;
            }
            JSONObject red = data == null ? null : data.optJSONObject(StringDecoder._se_v1("").intern());
            applyRedPacket(red);
            mode = targetMode;
            rebuild(context);
        });
    }

    /**
     * Asks for the first 20 items of one tab; a success that has no item array counts as a
     * failure, and the page is rebuilt only if a record page is still on screen.
     */
    private void loadRedPacketRecords(Context context, boolean received) {
        if (readOnlyQaPreview || recordsLoading || recordsLoaded(received) || recordsFailed(received)) {
            return;
        }
        recordsLoading = true;
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder._se_v1("").intern(), received ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
            body.put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            body.put(StringDecoder._se_v1("").intern(), 20);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), body, (ok, message, data) -> {
            recordsLoading = false;
            boolean hasItems = data != null && data.optJSONArray(StringDecoder._se_v1("").intern()) != null;
            if (ok && data != null && hasItems) {
                applyRedPacketRecords(data, received);
            } else if (received) {
                receivedRecordsFailed = true;
            } else {
                sentRecordsFailed = true;
            }
            if (mode == MODE_RECORD_RECEIVED || mode == MODE_PSD_RECORD_RECEIVED || mode == MODE_RECORD_SENT || mode == MODE_PSD_RECORD_SENT) {
                rebuild(context);
            }
        });
    }

    /**
     * Returns null for empty text, text that does not parse, or any value not above zero;
     * otherwise the amount is formatted with `Locale.US` for the request.
     */
    private String normalizeAmountForSubmit() {
        String clean = normalizeAmountText(amount);
        if (TextUtils.isEmpty(clean)) {
            return null;
        }
        try {
            double value = Double.parseDouble(clean);
            if (value <= 0) {
                return null;
            }
            return String.format(Locale.US, StringDecoder._se_v1("").intern(), value);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Removes two fixed substrings and trims, so a displayed amount can be put back into a field
     * or parsed.
     */
    private String normalizeAmountText(String input) {
        if (input == null) {
            return "";
        }
        return input.replace(StringDecoder._se_v1("").intern(), "").replace(StringDecoder._se_v1("").intern(), "").trim();
    }

    /**
     * Mode 8 always sends 1. Group pages send `count` as typed, with 0 rejected by
     * `sendRedPacket`; non-group mode 7 sends at least 1, and every other page sends 1. E.g. an
     * empty member-group count in mode 7 sends as group and gives 0.
     */
    private int normalizeCountForSubmit(boolean groupMode) {
        if (mode == 8) {
            return 1;
        }
        if (groupMode || mode == MODE_PSD_SEND_GROUP || mode == MODE_SEND_LUCKY) {
            return count <= 0 ? 0 : count;
        }
        if (mode == 7) {
            return Math.max(1, count);
        }
        return 1;
    }

    /**
     * E.g. an 11-character greeting is cut to its first 10.
     */
    private String normalizeGreetingInput(String input) {
        if (input == null) {
            return "";
        }
        String clean = input.trim();
        if (clean.length() > 10) {
            clean = clean.substring(0, 10);
        }
        return clean;
    }

    /**
     * Tapping the tab that is already active does nothing, so the form is only re-rendered on a
     * real switch.
     */
    private void overlayMemberGroupRedPacketTabs(Context context, int selectedMode) {
        addMemberGroupRedPacketTab(context, StringDecoder.decode("").intern(),
                selectedMode == 1, 210, 344, 240, () -> {
                    if (selectedMode != 1) switchMemberGroupRedPacketType(context, 1);
                });
        addMemberGroupRedPacketTab(context, StringDecoder.decode("").intern(),
                selectedMode == 2, 675, 344, 240, () -> {
                    if (selectedMode != 2) switchMemberGroupRedPacketType(context, 2);
                });
    }

    /**
     * Type 1 adds a count field with a unit label, while type 2 has none because the exclusive
     * target fixes the count at 1; both share the amount, greeting and big amount label.
     * Coordinates are raw source pixels.
     */
    private void overlayMemberGroupSendInputs(Context context, int type) {
        if (type == 1) {
            addMemberGroupIcon(context, R.drawable.im_member_group_s1_007_x146_y519_w57_h70, 154, 496, 52, 64);
            addMemberGroupLabel(context, StringDecoder.decode("").intern(),
                    230, 492, 250, 72);
            addMemberGroupLabel(context, StringDecoder.decode("").intern(),
                    230, 686, 260, 72);
            countInput = addMemberGroupEditText(context, memberGroupCountText, 520, 474, 370, 108,
                    InputType.TYPE_CLASS_NUMBER, 21);
            countInput.setHint(StringDecoder.decode("").intern());
            TextView audienceUnit = text(context, StringDecoder.decode("").intern(), 14,
                    Color.BLACK, true);
            audienceUnit.setGravity(Gravity.CENTER);
            audienceUnit.setSingleLine(true);
            audienceUnit.setIncludeFontPadding(false);
            GatSliceStateRenderer.addViewPx(memberGroupFormLayer, audienceUnit, 895, 493, 55, 70);
            amountInput = addMemberGroupEditText(context, amount, 615, 683, 285, 78,
                    InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, 21);
            amountInput.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
            configureAmountInput(amountInput);
            greetingInput = addMemberGroupEditText(context, greeting, 435, 837, 520, 78,
                    InputType.TYPE_CLASS_TEXT, 21);
            sendAmountText = addMemberGroupText(context, displayAmount(amount), 108f, Color.BLACK,
                    true, Gravity.CENTER, 338, 1000, 450, 132);
        } else if (type == 2) {
            addMemberGroupLabel(context, StringDecoder.decode("").intern(),
                    230, 492, 260, 72);
            addMemberGroupLabel(context, StringDecoder.decode("").intern(),
                    230, 686, 300, 72);
            amountInput = addMemberGroupEditText(context, amount, 615, 683, 285, 78,
                    InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, 21);
            amountInput.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
            configureAmountInput(amountInput);
            greetingInput = addMemberGroupEditText(context, greeting, 435, 837, 520, 78,
                    InputType.TYPE_CLASS_TEXT, 21);
            sendAmountText = addMemberGroupText(context, displayAmount(amount), 108f, Color.BLACK,
                    true, Gravity.CENTER, 338, 1000, 450, 132);
        }
        addMemberGroupLabel(context, StringDecoder.decode("").intern(), 230, 840, 230, 72);
        // Watchers are bound first, then the greeting hint and the one-time clearing replace
        // whatever `sendEditText` set.
        bindSendInputs();
        bindMemberGroupPresetClearing();
    }

    /**
     * Order matters: slices are hidden and moved first, then the overlay is added last so it draws
     * above them, and only then is it filled.
     */
    private void prepareMemberGroupRedPacketForm(Context context, List<GatSliceStateRenderer.RenderedSlice> slices, int type) {
        hideMemberGroupRedPacketStaticFields(slices);
        adjustMemberGroupRedPacketSpacing(slices);
        memberGroupFormLayer = new FrameLayout(context);
        memberGroupFormLayer.setClipChildren(false);
        memberGroupFormLayer.setClipToPadding(false);
        root.addView(memberGroupFormLayer, LayoutHelper.createFrame(
                LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        renderMemberGroupRedPacketForm(context, type);
    }

    /**
     * The whole row, 894 by 116 source pixels, opens the picker and not just the arrow; with no
     * target chosen yet a fixed placeholder is shown.
     */
    private void overlayExclusiveTarget(Context context) {
        TextView targetText = text(context, exclusiveTargetUserId > 0 ? exclusiveTargetName :
                StringDecoder.decode("").intern(), 12, 0xff5f5f5f, false);
        targetText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        targetText.setSingleLine(true);
        targetText.setIncludeFontPadding(false);
        GatSliceStateRenderer.addViewPx(memberGroupFormLayer, targetText, 520, 492, 330, 72);
        ImageView arrow = new ImageView(context);
        arrow.setImageResource(R.drawable.im_member_group_s2_006_x875_y501_w48_h59);
        arrow.setScaleType(ImageView.ScaleType.FIT_XY);
        GatSliceStateRenderer.addViewPx(memberGroupFormLayer, arrow, 875, 499, 48, 59);
        GatSliceStateRenderer.addClickPx(memberGroupFormLayer, 108, 470, 894, 116,
                () -> openExclusiveTargetPicker(context));
    }

    /**
     * Saves the typed values before leaving so the re-render after a pick keeps them; the pick
     * stores the trimmed numeric id and name, sets count to 1, and redraws the exclusive form.
     */
    private void openExclusiveTargetPicker(Context context) {
        if (readOnlyQaPreview && recipientMembersForQa == null) {
            Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (groupChatId <= 0 && TextUtils.isEmpty(groupId)) {
            Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        syncSendInputs();
        AndroidUtilities.hideKeyboard(root);
        GatGroupTransferActivity picker = new GatGroupTransferActivity(0)
                .setGroupContext(groupId, groupChatId, peerName)
                .setMemberSelectionDelegate((userId, userName) -> {
                    exclusiveTargetUserId = Long.parseLong(userId.trim());
                    exclusiveTargetName = userName;
                    count = 1;
                    renderMemberGroupRedPacketForm(context, 2);
                });
        if (recipientMembersForQa != null)
            picker.setMembersForQa(recipientMembersForQa);
        presentFragment(picker);
    }

    /**
     * On success `submitting` stays set until `loadRedPacketDetail` returns, so a second tap
     * during the follow-up request is ignored.
     */
    private void openRedPacket(Context context, int detailMode) {
        if (readOnlyQaPreview) {
            Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (submitting) return;
        submitting = true;
        JSONObject request = new JSONObject();
        try {
            request.put(StringDecoder.decode("").intern(), currentRedPacket().redPacketId);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder.decode("").intern(), request, (success, error, response) -> {
            if (!success) {
                submitting = false;
                String message = !TextUtils.isEmpty(error)
                        ? GatUserMessage.forDisplay(error, StringDecoder.decode("").intern())
                        : StringDecoder.decode("").intern();
                showModal(StringDecoder.decode("").intern(), message);
                return;
            }
            // Applies the packet object from the response when there is one; with null,
            // `applyRedPacket` changes nothing.
            applyRedPacket(response != null ? response.optJSONObject(StringDecoder.decode("").intern()) : null);
            loadRedPacketDetail(context, detailMode);
        });
    }

    /**
     * An empty string counts as missing, e.g. a value of "" returns `fallback`.
     */
    private String opt(JSONObject value, String name, String fallback) {
        if (value == null) return fallback;
        String result = value.optString(name, "");
        return result.length() > 0 ? result : fallback;
    }

    /**
     * Unlike `addPsdText`, the box never grows to fit, and font padding is kept; the caller gives
     * the exact frame through `addPsdView`.
     */
    private TextView psdFixedText(Context context, String value, float textSize, int color,
                                  boolean bold, int gravity) {
        TextView textView = new TextView(context);
        textView.setText(value);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(textSize / 3f));
        textView.setTextColor(color);
        textView.setIncludeFontPadding(true);
        textView.setGravity(gravity);
        textView.setSingleLine(true);
        textView.setMaxLines(1);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        if (bold) textView.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        return textView;
    }

    /**
     * Drops every stored field and layer reference before building, so `syncSendInputs` never
     * reads a view from the previous page; pages that have no field leave it null.
     */
    private void rebuild(Context context) {
        invalidateDetailRefresh();
        detailScroll = null;
        root.removeAllViews();
        amountInput = null;
        countInput = null;
        greetingInput = null;
        sendAmountText = null;
        memberGroupFormLayer = null;
        // Modes 7 and 8 are tested before the range check, so member-group pages never reach the
        // Psd dispatcher.
        if (mode == 7) {
            buildMemberGroupRedPacketSliceState(context, 1);
        } else if (mode == 8) {
            buildMemberGroupRedPacketSliceState(context, 2);
        } else if (mode >= 20) {
            buildPsdRedPacketPage(context);
        } else if (mode == MODE_SEND_NORMAL) {
            buildSendPage(context, false);
        } else if (mode == MODE_SEND_LUCKY) {
            buildSendPage(context, true);
        } else if (mode == MODE_OPEN) {
            buildOpenPacketPage(context);
        } else if (mode == MODE_DETAIL_SINGLE) {
            buildDetailPage(context, false);
        } else if (mode == MODE_DETAIL_MULTI) {
            buildDetailPage(context, true);
        } else if (mode == MODE_RECORD_RECEIVED) {
            buildRecordPage(context, true);
        } else {
            buildRecordPage(context, false);
        }
    }

    /**
     * Does nothing until `prepareMemberGroupRedPacketForm` has created the layer; clearing the
     * field references first means the new overlay's fields are the only ones read.
     */
    private void renderMemberGroupRedPacketForm(Context context, int type) {
        if (memberGroupFormLayer == null) return;
        memberGroupFormLayer.removeAllViews();
        amountInput = null;
        countInput = null;
        greetingInput = null;
        sendAmountText = null;
        overlayMemberGroupRedPacketTabs(context, type);
        overlayMemberGroupSendInputs(context, type);
        if (type == 2) overlayExclusiveTarget(context);
    }

    /**
     * Radius is size / 6 and initials size / 8 in source pixels, e.g. 96 gives 16 and 12 before
     * scaling; without a cached user the drawable uses the id and name only.
     */
    private BackupImageView recordAvatar(Context context, TLRPC.User currentUser,
                                         long userId, String name, int sizePx) {
        BackupImageView avatar = new BackupImageView(context);
        float size = sizePx;
        avatar.setRoundRadius(AndroidUtilities.dp(s(size / 6f)));
        AvatarDrawable drawable = new AvatarDrawable();
        drawable.setTextSize(AndroidUtilities.dp(s(size / 8f)));
        if (currentUser != null) {
            drawable.setInfo(currentAccount, currentUser);
            avatar.setForUserOrChat(currentUser, drawable);
        } else {
            drawable.setInfo(userId, name, null);
            avatar.setImageDrawable(drawable);
        }
        return avatar;
    }

    private List<RedPacketRecord> recordsFor(boolean received) {
        return received ? receivedRecords : sentRecords;
    }

    private boolean recordsLoaded(boolean received) {
        return received ? receivedRecordsLoaded : sentRecordsLoaded;
    }

    /**
     * Reports 0 while the tab is not loaded, so a stale count is never shown during loading.
     */
    private int recordCount(boolean received) {
        if (!recordsLoaded(received)) return 0;
        return received ? receivedRecordCount : sentRecordCount;
    }

    /**
     * Reports a fixed placeholder until the tab is loaded.
     */
    private String recordTotal(boolean received) {
        if (!recordsLoaded(received)) return StringDecoder.decode("").intern();
        return received ? receivedRecordTotal : sentRecordTotal;
    }

    private boolean recordsFailed(boolean received) {
        return received ? receivedRecordsFailed : sentRecordsFailed;
    }

    /**
     * A group chat maps to the negative chat id, a numeric peer id is used as it is, and anything
     * else gives 0.
     */
    private long recoveryDialogId() {
        if (groupChatId > 0) return -groupChatId;
        try { return Long.parseLong(peerId); }
        catch (Exception ignored) { return 0; }
    }

    private TextView redHeaderButton(Context context, String value) {
        TextView button = text(context, value, 11, Color.WHITE, true);
        button.setGravity(Gravity.CENTER);
        button.setSingleLine(true);
        button.setClickable(true);
        button.setBackground(roundRect(0x66b00000, 3, 0x66ffffff));
        return button;
    }

    // Cards show at most nine characters of the greeting.
    private String redPacketCardGreeting(String value) {
        String trimmed = value == null ? "" : value.trim();
        // E.g. a 12-character greeting shows its first nine characters followed by a fixed suffix.
        return trimmed.length() > GREETING_CARD_MAX_CHARS ? trimmed.substring(0, GREETING_CARD_MAX_CHARS) + StringDecoder.decode("").intern() : trimmed;
    }

    /**
     * Sends one detail request for the packet on screen, and only when the page is visible, not
     * already loading, and the packet has an id; the captured generation and packet id decide
     * later whether the reply still applies.
     */
    private void refreshRedPacketDetail() {
        if (root == null || isPaused() || isFinished || !isDetailMode()) return;
        String packetId = currentRedPacket().redPacketId;
        if (detailLoading || TextUtils.isEmpty(packetId)) return;
        int generation = detailLayoutGeneration;
        JSONObject request = new JSONObject();
        try {
            request.put(StringDecoder.decode("").intern(), packetId);
        } catch (Exception ignored) {
            return;
        }
        detailLoading = true;
        GatProtocolRepository.BizRawCallback callback = (success, error, response) -> {
            // A reply that arrives after any rebuild or pause belongs to an older page and is
            // dropped without touching `detailLoading`.
            if (generation != detailLayoutGeneration) return;
            JSONObject detail = response == null ? null :
                    response.optJSONObject(StringDecoder.decode("").intern());
            // The reply is applied only when the same packet is still shown and the response names
            // that packet; otherwise the loading flag is cleared.
            if (!isPaused() && !isFinished && isDetailMode() && packetId.equals(currentRedPacket().redPacketId)
                    && success && detail != null
                    && packetId.equals(detail.optString(StringDecoder.decode("").intern()))) {
                // Waits while the user scrolls, then rebuilds and restores the scroll position.
                (pendingDetailRefresh = new Runnable() {
                    @Override
                    public void run() {
                        // Each delayed run checks the generation again, since a pause or rebuild
                        // can happen while it waits.
                        if (generation != detailLayoutGeneration) return;
                        if (isPaused() || isFinished || !isDetailMode()
                                || !packetId.equals(currentRedPacket().redPacketId)) {
                            invalidateDetailRefresh();
                            return;
                        }
                        // Waits 150 ms at a time while the user touches or has just scrolled, so
                        // the list is not rebuilt under a finger.
                        if (detailScroll != null && detailScroll.isInteracting()) {
                            AndroidUtilities.runOnUIThread(this, 150L);
                            return;
                        }
                        // `retainedScrollY` returns a restore still waiting from the previous
                        // refresh, so two refreshes in a row do not reset the position to 0.
                        int scrollY = detailScroll == null ? 0 : detailScroll.retainedScrollY();
                        applyRedPacket(detail);
                        // `rebuild` bumps the generation and clears `detailLoading`, so the
                        // generation is read again after it for the restore check.
                        rebuild(root.getContext());
                        RedPacketDetailScrollView scroll = detailScroll;
                        if (scroll == null) return;
                        scroll.pendingScrollY = scrollY;
                        int restoredGeneration = detailLayoutGeneration;
                        int gestureGeneration = scroll.gestureGeneration;
                        scroll.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                            @Override
                            public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                                // A zero-size layout is skipped and the listener stays attached
                                // until the view has a real size.
                                if (right <= left || bottom <= top) return;
                                scroll.removeOnLayoutChangeListener(this);
                                // The position is restored only if no rebuild and no new touch
                                // came after this refresh; `pendingScrollY` is cleared either way.
                                if (restoredGeneration == detailLayoutGeneration && detailScroll == scroll
                                        && !isPaused() && !isFinished
                                        && gestureGeneration == scroll.gestureGeneration)
                                    scroll.scrollTo(0, scrollY);
                                scroll.pendingScrollY = -1;
                            }
                        });
                    }
                }).run();
                return;
            }
            detailLoading = false;
        };
        // The detail refresh goes through `GatNativeChat.request` with `this`, not through
        // `protocolRepository`.
        GatNativeChat.request(this, StringDecoder.decode("").intern(), request, callback);
    }

    /**
     * A stroke colour with zero alpha means no border, so callers pass 0 to leave it out; radius
     * and stroke width are design dp.
     */
    private GradientDrawable roundRect(int color, int radius, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(px(radius));
        if (Color.alpha(strokeColor) != 0) drawable.setStroke(px(1), strokeColor);
        return drawable;
    }

    /**
     * Design dp to physical pixels, scaled first.
     */
    private int px(int value) {
        return AndroidUtilities.dp(s(value));
    }

    /**
     * Negative values are only rounded and never scaled, so negative offsets keep their dp size;
     * e.g. at scale 1.2, `s(14f)` gives 17 while `s(-7f)` stays -7.
     */
    private int s(float value) {
        if (value < 0f) return Math.round(value);
        return Math.round(value * scaleFactor);
    }

    private int s(int value) {
        if (value < 0) return value;
        return Math.round(value * scaleFactor);
    }

    /**
     * Navigation-bar height in pixels turned into dp, or 0 when either value is not positive.
     */
    private int safeBottomDp() {
        if (AndroidUtilities.navigationBarHeight > 0 && !(AndroidUtilities.density <= 0f))
            return Math.round(AndroidUtilities.navigationBarHeight / AndroidUtilities.density);
        return 0;
    }

    /**
     * Same values as modes 7 and 8, used where the code checks for the random and exclusive
     * member-group sends.
     */
    private static final int MODE_SEND_MEMBER_RANDOM = 7;
    private static final int MODE_SEND_SINGLE = 8;

    private EditText sendEditText(Context c, String initText, int hintSizeSp, int inputType, int gravity) {
        EditText editText = new EditText(c);
        // Every field first gets the text with the amount markers removed; plain-text fields then
        // switch back to the raw text and take a 10-character limit.
        editText.setText(normalizeAmountText(initText));
        // Plain text inputs keep the raw text, capped at 10 characters and right-aligned.
        boolean plainTextInput = inputType == InputType.TYPE_CLASS_TEXT;
        if (plainTextInput) {
            editText.setText(initText);
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(GREETING_INPUT_MAX_CHARS)});
        }
        editText.setSingleLine(true);
        editText.setMaxLines(1);
        editText.setMinHeight(0);
        editText.setMinimumHeight(0);
        editText.setInputType(inputType);
        editText.setTextColor(0xff333333);
        editText.setHintTextColor(0xff999999);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(hintSizeSp));
        editText.setIncludeFontPadding(false);
        // Plain-text fields are always right-aligned, so the `gravity` argument counts only for
        // numeric fields.
        editText.setGravity(plainTextInput ? Gravity.RIGHT | Gravity.CENTER_VERTICAL : gravity);
        editText.setPadding(0, 0, 0, 0);
        editText.setBackgroundColor(0);
        editText.setSelectAllOnFocus(false);
        return editText;
    }

    /**
     * Checks run in this order: preview, a submit already in progress, a missing exclusive target
     * (which also opens the picker), fields saved to state, amount, and count; only then does the
     * password dialog open.
     */
    private void sendRedPacket(Context c, boolean adConfigured) {
        if (readOnlyQaPreview) {
            Toast.makeText(c, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (submitting) {
            return;
        }
        if (mode == MODE_SEND_SINGLE && exclusiveTargetUserId <= 0L) {
            Toast.makeText(c, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
            openExclusiveTargetPicker(c);
            return;
        }
        syncSendInputs();
        String submitAmount = normalizeAmountForSubmit();
        if (TextUtils.isEmpty(submitAmount)) {
            Toast.makeText(c, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        int submitCount = normalizeCountForSubmit(adConfigured);
        if (submitCount <= 0) {
            Toast.makeText(c, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        showPaymentPasswordDialog(c, adConfigured, submitAmount, submitCount);
    }

    /**
     * Scales a text size given in design dp.
     */
    private float sf(float sizeDp) {
        return sizeDp * scaleFactor;
    }

    private void showModal(String title, String message) {
        // The real-name gate may handle the message itself, in which case no dialog is shown.
        if (GatRealNameGate.showAuthenticationRequired(this, message)) {
            return;
        }
        if (getParentActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(StringDecoder.decode("").intern(), null);
        showDialog(builder.create());
    }

    /**
     * Sets `submitting` while the dialog is open; confirming submits with the entered password and
     * cancelling only clears the flag.
     */
    private void showPaymentPasswordDialog(Context c, boolean adConfigured, String submitAmount, int submitCount) {
        if (getParentActivity() == null) {
            return;
        }
        submitting = true;
        showDialog(new GatPaymentPasswordDialog(
                getParentActivity(),
                secret -> submitRedPacket(c, adConfigured, submitAmount, submitCount, secret),
                () -> submitting = false
        ));
    }

    private void showPaymentPasswordSetupDialog(String message) {
        if (getParentActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(StringDecoder.decode("").intern());
        builder.setMessage(TextUtils.isEmpty(message) ? StringDecoder.decode("").intern() : message);
        // The positive button opens the payment-password setup screen.
        AlertDialog.OnButtonClickListener setupClick = (dialog, which) -> presentFragment(new GatSecurityActivity().openPaymentPasswordSetup());
        builder.setPositiveButton(StringDecoder.decode("").intern(), setupClick);
        showDialog(builder.create());
    }

    /**
     * White bubbles get a light grey outline; bubbles of any other colour have none.
     */
    private View simpleBubble(Context c, int color) {
        View view = new View(c);
        view.setBackground(roundRect(color, 6, color == 0xffffffff ? 0xffd1d1d1 : 0));
        view.setElevation(px(1));
        return view;
    }

    /**
     * One fixed label maps to the first pointer image, and every other title to the second.
     */
    private int statePointerResource(String state) {
        return StringDecoder.decode("").intern().equals(state)
                ? R.drawable.im_member_group_s1_009_x254_y417_w34_h29
                : R.drawable.im_member_group_s2_008_x764_y417_w34_h29;
    }

    /**
     * Builds the request from the stored state: the greeting, or a default when empty, the group
     * id taken from `groupId` or from a peer id with a fixed prefix, the chat id when positive,
     * and the target only in mode 8. The body goes to `fundsRecovery.pay`, whose result reaches
     * `handleRedPacketResult`.
     */
    private void submitRedPacket(Context c, boolean adConfigured, String submitAmount, int submitCount, String paymentPassword) {
        if (readOnlyQaPreview) {
            submitting = false;
            Toast.makeText(c, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        String secret = paymentPassword == null ? "" : paymentPassword.trim();
        if (TextUtils.isEmpty(secret)) {
            submitting = false;
            Toast.makeText(c, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        submitting = true;
        JSONObject body = new JSONObject();
        try {
            String amountKey = StringDecoder.decode("").intern();
            body.put(amountKey, submitAmount);
            String countKey = StringDecoder.decode("").intern();
            body.put(countKey, submitCount);
            String bodyGreetingKey = StringDecoder.decode("").intern();
            body.put(bodyGreetingKey, TextUtils.isEmpty(greeting) ? StringDecoder.decode("").intern() : greeting);
            String peerIdKey = StringDecoder.decode("").intern();
            body.put(peerIdKey, peerId);
            String bodyNameKey = StringDecoder.decode("").intern();
            body.put(bodyNameKey, peerName);
            String typeKey = StringDecoder.decode("").intern();
            body.put(typeKey, currentPacketType(adConfigured));
            String groupIdKey = StringDecoder.decode("").intern();
            if (!TextUtils.isEmpty(groupId)) {
                body.put(groupIdKey, groupId);
            } else if (!TextUtils.isEmpty(peerId) && peerId.startsWith(StringDecoder.decode("").intern())) {
                body.put(groupIdKey, peerId);
            }
            if (groupChatId > 0) {
                String chatIdKey = StringDecoder.decode("").intern();
                body.put(chatIdKey, groupChatId);
            }
            if (mode == MODE_SEND_SINGLE) {
                String targetIdKey = StringDecoder.decode("").intern();
                body.put(targetIdKey, String.valueOf(exclusiveTargetUserId));
                String targetNameKey = StringDecoder.decode("").intern();
                body.put(targetNameKey, exclusiveTargetName);
            }
        } catch (Exception ignored) {
            // A JSON error drops the submission and clears the guard so the user can try again.
            submitting = false;
            return;
        }
        if (fundsRecovery != null) {
            fundsRecovery.pay(body, secret, (response, message) -> handleRedPacketResult(c, response, message));
            return;
        }
        // Without `fundsRecovery` nothing is sent and the guard is released.
        submitting = false;
    }

    /**
     * Saves the typed values before re-rendering so they carry over to the other form; send mode 1
     * maps to mode 7 and anything else to mode 8.
     */
    private void switchMemberGroupRedPacketType(Context c, int sendMode) {
        syncSendInputs();
        mode = sendMode == 1 ? MODE_SEND_MEMBER_RANDOM : MODE_SEND_SINGLE;
        renderMemberGroupRedPacketForm(c, sendMode);
    }

    /**
     * Reads each field that exists; an unparsable count becomes 0, and the greeting is capped at
     * 10 characters, with an empty one getting a default outside member-group modes.
     */
    private void syncSendInputs() {
        if (amountInput != null && amountInput.getText() != null) {
            amount = amountInput.getText().toString().trim();
        }
        if (countInput != null && countInput.getText() != null) {
            try {
                count = Integer.parseInt(countInput.getText().toString().trim());
            } catch (Exception ignored) {
                count = 0;
            }
        }
        if (greetingInput != null && greetingInput.getText() != null) {
            greeting = normalizeGreetingInput(greetingInput.getText().toString().trim());
            if (TextUtils.isEmpty(greeting) && !isMemberGroupRedPacketSendMode()) {
                greeting = StringDecoder.decode("").intern();
            }
        }
    }

    private TextView text(Context c, String value, int sizeSp, int color, boolean bold) {
        TextView tv = new TextView(c);
        tv.setText(value);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(sizeSp));
        tv.setTextColor(color);
        tv.setIncludeFontPadding(false);
        if (bold) {
            tv.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        }
        return tv;
    }

    private TextView topTitle(Context c, String value, int color) {
        TextView title = text(c, value, 18, color, true);
        title.setGravity(Gravity.CENTER);
        title.setClickable(true);
        return title;
    }

    /**
     * E.g. a 411-dp-wide screen gives 411 / 375, about 1.096; a zero width falls back to 375,
     * giving 1.
     */
    private void updateScaleFactor() {
        float widthDp = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        if (widthDp <= 0) {
            widthDp = 375f;
        }
        scaleFactor = widthDp / 375f;
    }

    private void updateSendAmountText() {
        if (sendAmountText != null) {
            sendAmountText.setText(displayAmount(amount));
        }
    }

    /**
     * Writes a field only when its text differs from the state, so the watchers this sets off do
     * not loop and the cursor is moved to the end only after a real change.
     */
    private void updateSendInputsFromState() {
        if (amountInput != null && !TextUtils.equals(amountInput.getText(), amount)) {
            amountInput.setText(normalizeAmountText(amount));
            amountInput.setSelection(amountInput.getText().length());
        }
        if (countInput != null) {
            // Member-group modes show the raw typed text, and other pages show the count with 1 as
            // the lowest.
            String displayCount = isMemberGroupRedPacketSendMode() ? memberGroupCountText : String.valueOf(Math.max(1, count));
            if (!TextUtils.equals(countInput.getText(), displayCount)) {
                countInput.setText(displayCount);
                countInput.setSelection(countInput.getText().length());
            }
        }
        // A member-group greeting that the user has emptied after the preset was cleared is left
        // empty instead of being refilled.
        if (greetingInput != null
                && !(isMemberGroupRedPacketSendMode() && memberGroupGreetingPresetCleared && TextUtils.isEmpty(greetingInput.getText()))
                && !TextUtils.equals(greetingInput.getText(), greeting)) {
            greetingInput.setText(greeting);
            greetingInput.setSelection(greetingInput.getText().length());
        }
        updateSendAmountText();
    }

    /**
     * Merges the response into the existing state: `opt` keeps the old value for a missing or
     * empty key, while the claim amount, `openedByMe`, the exclusive flags, the target and the
     * receiver list are reset from this response every time.
     */
    void applyRedPacket(JSONObject object) {
        if (object == null) {
            return;
        }
        RedPacketState next = currentRedPacket();
        next.redPacketId = opt(object, StringDecoder.decode("").intern(), next.redPacketId);
        String amountKey = StringDecoder.decode("").intern();
        next.amount = opt(object, amountKey, next.amount);
        String amountDisplayKey = StringDecoder.decode("").intern();
        next.amountDisplay = opt(object, amountDisplayKey, next.amountDisplay);
        next.claimAmountDisplay = "";
        next.openedByMe = object.optBoolean(StringDecoder.decode("").intern(), false);
        next.exclusive = object.optBoolean(StringDecoder.decode("").intern(), false);
        // A positive target id also marks the packet exclusive, even when the flag is false.
        next.exclusive = next.exclusive || object.optLong(StringDecoder.decode("").intern(), 0L) > 0L;
        next.targetName = opt(object, StringDecoder.decode("").intern(), "");
        next.targetDisplayUid = GatDisplayUid.value(object.optString(StringDecoder.decode("").intern()));
        next.greeting = opt(object, StringDecoder.decode("").intern(), next.greeting);
        next.senderName = opt(object, StringDecoder.decode("").intern(), next.senderName);
        next.senderDisplayUid = GatDisplayUid.value(object.optString(StringDecoder.decode("").intern()));
        next.status = opt(object, StringDecoder.decode("").intern(), next.status);
        String timeKey = StringDecoder.decode("").intern();
        next.time = opt(object, timeKey, next.time);
        // The count is never below 1, so progress checks such as `openedCount >= count` are not
        // met by an empty packet.
        next.count = Math.max(1, object.optInt(StringDecoder.decode("").intern(), next.count));
        // The same key serves as the flag name and as the status value.
        String expiredKey = StringDecoder.decode("").intern();
        next.expired = object.optBoolean(expiredKey, false) || expiredKey.equals(next.status);
        // An expired packet is never reported as sold out.
        if (next.expired) {
            next.soldOut = false;
        } else {
            boolean soldOutFlag = object.optBoolean(StringDecoder.decode("").intern(), false);
            String soldOutKey = StringDecoder.decode("").intern();
            next.soldOut = soldOutFlag
                || object.optBoolean(soldOutKey, false)
                || soldOutKey.equals(next.status);
        }
        JSONArray receiverList = object.optJSONArray(StringDecoder.decode("").intern());
        // Tells a missing receiver array apart from an empty one; the status texts show a loading
        // state only for a missing one.
        next.receiversLoaded = receiverList != null;
        next.receivers.clear();
        long currentUid = UserConfig.getInstance(currentAccount).getClientUserId();
        if (receiverList != null) {
            for (int i = 0; i < receiverList.length(); i++) {
                JSONObject item = receiverList.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                RedPacketReceiver receiver = new RedPacketReceiver();
                receiver.name = opt(item, StringDecoder.decode("").intern(), StringDecoder.decode("").intern());
                receiver.displayUid = GatDisplayUid.value(item.optString(StringDecoder.decode("").intern()));
                receiver.time = opt(item, timeKey, "");
                receiver.bestLuck = item.optBoolean(StringDecoder.decode("").intern(), false);
                String amountText = opt(item, amountKey, "");
                boolean noAmount = TextUtils.isEmpty(amountText);
                String placeholderAmount = StringDecoder.decode("").intern();
                // A raw amount is formatted by `displayAmount`; without one the display field is
                // used, or a placeholder.
                receiver.amountDisplay = noAmount
                    ? opt(item, amountDisplayKey, placeholderAmount)
                    : displayAmount(amountText);
                next.receivers.add(receiver);
                // A receiver whose id matches the signed-in user marks the packet as opened by me,
                // and supplies the claim amount unless that entry shows only the placeholder.
                if (currentUid > 0L && item.optLong(StringDecoder.decode("").intern(), 0L) == currentUid) {
                    next.openedByMe = true;
                    if (!placeholderAmount.equals(receiver.amountDisplay)) {
                        next.claimAmountDisplay = receiver.amountDisplay;
                    }
                }
            }
        }
        // When no matching receiver supplied an amount, a top-level claim amount is used,
        // formatted if raw, or else a top-level display text.
        if (next.openedByMe && TextUtils.isEmpty(next.claimAmountDisplay)) {
            String claimedAmount = opt(object, StringDecoder.decode("").intern(), "");
            next.claimAmountDisplay = TextUtils.isEmpty(claimedAmount)
                ? opt(object, StringDecoder.decode("").intern(), "")
                : displayAmount(claimedAmount);
        }
        int loadedReceiverCount = next.receivers.size();
        // Falls back to the number of receivers loaded when the opened count is missing, and never
        // goes below 0.
        next.openedCount = Math.max(0, object.optInt(StringDecoder.decode("").intern(), loadedReceiverCount));
        redPacket = next;
    }

    @Override
    public boolean canBeginSlide() {
        return true;
    }

    /**
     * Shorthand that builds the single-packet panel with no detail listener.
     */
    Dialog createOpenDialog(Context c, View.OnClickListener openListener) {
        return createOpenDialog(c, false, openListener, null);
    }

    Dialog createOpenDialog(Context context, boolean alternate, View.OnClickListener primaryListener,
            View.OnClickListener secondaryListener) {
        // Computes the scale here because the dialog can be built without `createView` having run.
        updateScaleFactor();
        Dialog dialog = new Dialog(context, R.style.TransparentDialog);
        FrameLayout layout = new FrameLayout(context);
        addOpenPacketPanel(layout, context, alternate, 0, 0, primaryListener, secondaryListener);
        // 304.33 by 379.33 dp is the 913 by 1138 source-pixel panel divided by 3, so the window
        // fits the panel exactly.
        int width = AndroidUtilities.dp(s(304.33334f));
        int height = AndroidUtilities.dp(s(379.33334f));
        dialog.setContentView(layout, new ViewGroup.LayoutParams(width, height));
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.setLayout(width, height);
            window.setGravity(Gravity.CENTER);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.25f);
        }
        return dialog;
    }

    public GatRedPacketActivity setFinancialCardPermission(GatFundsRecovery.CardPermission permission) {
        financialCardPermission = permission;
        return this;
    }

    /**
     * Sets the peer through `setPeer` and builds `groupId` from `id`, or else from a fixed prefix
     * plus the chat id, or leaves it empty.
     */
    public GatRedPacketActivity setGroupContext(String id, long chatId, String name, int size) {
        setPeer(id, name);
        groupId = !TextUtils.isEmpty(id)
                ? id
                : (chatId > 0 ? StringDecoder._se_v1("").intern() + chatId : "");
        groupChatId = chatId;
        return this;
    }

    /**
     * Replaces the starting mode before `createView` runs; a recovered payment can still replace
     * it again there.
     */
    public GatRedPacketActivity setInitialModeForQa(int value) {
        mode = value;
        return this;
    }

    /**
     * Empty arguments leave the current peer as it is; any non-empty one marks the peer as
     * explicit.
     */
    public GatRedPacketActivity setPeer(String id, String name) {
        if (!TextUtils.isEmpty(id)) {
            peerId = id;
            explicitPeer = true;
        }
        if (!TextUtils.isEmpty(name)) {
            peerName = name;
            explicitPeer = true;
        }
        return this;
    }

    /**
     * Puts the fragment in preview, which blocks requests and sends.
     */
    public GatRedPacketActivity setReadOnlyPreviewForQa() {
        readOnlyQaPreview = true;
        return this;
    }

    /**
     * Also turns on preview, but with members present the member-group form and the picker stay
     * usable.
     */
    public GatRedPacketActivity setRecipientMembersForQa(JSONArray members) {
        readOnlyQaPreview = true;
        recipientMembersForQa = members;
        return this;
    }

    /**
     * Applies the given responses through `applyRedPacketRecords` and then sets both failure flags
     * to `failed`; it must run before the record page is built to have any effect on it.
     */
    public GatRedPacketActivity setRecordsForQa(JSONObject sent, JSONObject received, boolean failed) {
        readOnlyQaPreview = true;
        if (sent != null) {
            applyRedPacketRecords(sent, true);
        }
        if (received != null) {
            applyRedPacketRecords(received, false);
        }
        sentRecordsFailed = failed;
        receivedRecordsFailed = failed;
        return this;
    }

    public GatRedPacketActivity setRedPacketCompletionDelegate(RedPacketCompletionDelegate delegate) {
        redPacketCompletionDelegate = delegate;
        return this;
    }

    /**
     * Only non-empty arguments overwrite the state; the amount has one fixed substring replaced
     * for display, and the replacement is then removed to get the plain amount.
     */
    public GatRedPacketActivity setRedPacketSnapshot(
            String id,
            String amount,
            String greeting,
            String senderName,
            String time,
            String status
    ) {
        RedPacketState snapshot = currentRedPacket();
        if (!TextUtils.isEmpty(id)) {
            snapshot.redPacketId = id;
        }
        if (!TextUtils.isEmpty(amount)) {
            String target = StringDecoder._se_v1("").intern();
            String replacement = StringDecoder._se_v1("").intern();
            snapshot.amountDisplay = amount.replace(target, replacement);
            snapshot.amount = snapshot.amountDisplay.replace(replacement, "").trim();
        }
        if (!TextUtils.isEmpty(greeting)) {
            snapshot.greeting = greeting;
        }
        if (!TextUtils.isEmpty(senderName)) {
            snapshot.senderName = senderName;
        }
        if (!TextUtils.isEmpty(time)) {
            snapshot.time = time;
        }
        if (!TextUtils.isEmpty(status)) {
            snapshot.status = status;
        }
        redPacket = snapshot;
        return this;
    }

    /**
     * Hides the default action bar and builds the first page. In send modes it then creates
     * `fundsRecovery`, and if a payment is still pending it refills the fields from that payment,
     * picks the matching page and rebuilds, all before loading config.
     */
    @Override
    public View createView(Context context) {
        actionBar.setAddToContainer(false);
        updateScaleFactor();
        root = new FrameLayout(context);
        root.setClipChildren(false);
        root.setClipToPadding(false);
        rebuild(context);
        fragmentView = root;
        if (!readOnlyQaPreview) {
            if (isSendMode()) {
                fundsRecovery = new GatFundsRecovery(
                        currentAccount,
                        StringDecoder._se_v1("").intern(),
                        recoveryDialogId(),
                        "",
                        redPacketCompletionDelegate == null ? "" : StringDecoder._se_v1("").intern(),
                        financialCardPermission
                );
                JSONObject original = fundsRecovery.original();
                if (original != null) {
                    amount = original.optString(StringDecoder._se_v1("").intern());
                    count = original.optInt(StringDecoder._se_v1("").intern(), 1);
                    greeting = original.optString(StringDecoder._se_v1("").intern());
                    peerId = original.optString(StringDecoder._se_v1("").intern());
                    peerName = original.optString(StringDecoder._se_v1("").intern());
                    groupId = original.optString(StringDecoder._se_v1("").intern());
                    explicitPeer = true;
                    exclusiveTargetUserId = original.optLong(StringDecoder._se_v1("").intern());
                    exclusiveTargetName = original.optString(StringDecoder._se_v1("").intern());
                    // A recovered payment of one fixed type returns to Psd page 20, and otherwise
                    // to mode 8 when it has an exclusive target or mode 7 when it does not.
                    int originalMode = StringDecoder._se_v1("").intern().equals(original.optString(StringDecoder._se_v1("").intern()))
                            ? 20
                            : (exclusiveTargetUserId > 0 ? 8 : 7);
                    mode = originalMode;
                    rebuild(context);
                }
            }
            // Runs after the recovery so `loadRedPacketConfig` sees the restored mode and the
            // `explicitPeer` flag.
            loadRedPacketConfig(context);
        }
        return fragmentView;
    }

    @Override
    public void onFragmentDestroy() {
        // Stops the timer and drops any queued detail reply before the views go away.
        AndroidUtilities.cancelRunOnUIThread(refreshDetail);
        invalidateDetailRefresh();
        super.onFragmentDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing cancels the loop; `onResume` starts it again.
        AndroidUtilities.cancelRunOnUIThread(refreshDetail);
        invalidateDetailRefresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume on a send page asks `fundsRecovery` to settle a pending payment, and a
        // recovered result goes through the normal result path.
        if (fundsRecovery != null && root != null && isSendMode()) {
            fundsRecovery.recover((object, result) -> handleRedPacketResult(root.getContext(), object, result));
        }
        AndroidUtilities.cancelRunOnUIThread(refreshDetail);
        // Restarts the timed detail refresh after 300 ms; the runnable itself returns at once
        // outside detail modes.
        AndroidUtilities.runOnUIThread(refreshDetail, 300);
    }


    @Override
    public String toString() {
        return StringDecoder._se_v1("").intern();
    }

    /**
     * Draws a chevron as three strokes of the same path, from widest dark to narrowest white,
     * giving an outlined arrow; `pointsDown` draws a V, and otherwise it points right. Stroke
     * widths follow the view width with fixed lower limits.
     */
    private class RecordChevronView extends View {
        private final boolean pointsDown;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        RecordChevronView(Context context, boolean pointsDown) {
            super(context);
            this.pointsDown = pointsDown;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.SQUARE);
            paint.setStrokeJoin(Paint.Join.MITER);
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            path.reset();
            if (pointsDown) {
                path.moveTo(getWidth() * 0.12f, getHeight() * 0.22f);
                path.lineTo(getWidth() * 0.50f, getHeight() * 0.78f);
                path.lineTo(getWidth() * 0.88f, getHeight() * 0.22f);
            } else {
                path.moveTo(getWidth() * 0.25f, getHeight() * 0.10f);
                path.lineTo(getWidth() * 0.78f, getHeight() * 0.50f);
                path.lineTo(getWidth() * 0.25f, getHeight() * 0.90f);
            }
            paint.setColor(0xff1a1a1a);
            paint.setStrokeWidth(Math.max(3f, getWidth() * 0.34f));
            canvas.drawPath(path, paint);
            paint.setColor(0xff148de0);
            paint.setStrokeWidth(Math.max(2f, getWidth() * 0.25f));
            canvas.drawPath(path, paint);
            paint.setColor(0xffFFFFFF);
            paint.setStrokeWidth(Math.max(1.5f, getWidth() * 0.18f));
            canvas.drawPath(path, paint);
        }
    }

    /**
     * Tracks touches and scroll times so the detail refresh can wait for the user;
     * `gestureGeneration` grows on every touch-down, so a scroll restore is skipped when the user
     * touched the list after the rebuild.
     */
    private static final class RedPacketDetailScrollView extends ScrollView {
        private boolean touching;
        private long lastScrollTime;
        private int gestureGeneration;
        private int pendingScrollY = -1;

        RedPacketDetailScrollView(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                touching = true;
                gestureGeneration++;
                // A new touch cancels any pending restore, so the user's own scrolling wins.
                pendingScrollY = -1;
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                touching = false;
                lastScrollTime = SystemClock.uptimeMillis();
            }
            return super.dispatchTouchEvent(event);
        }

        boolean isInteracting() {
            // Counts as interacting while touched and for 150 ms after the last scroll or
            // finger-up.
            return touching || SystemClock.uptimeMillis() - lastScrollTime < 150;
        }

        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            super.onScrollChanged(l, t, oldl, oldt);
            lastScrollTime = SystemClock.uptimeMillis();
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            // Resets the clip to the full view, replacing any fixed clip set when the view was
            // built.
            setClipBounds(new Rect(0, 0, width, height));
        }

        int retainedScrollY() {
            // Returns a restore target still waiting for layout, or else the live position.
            return pendingScrollY < 0 ? getScrollY() : pendingScrollY;
        }
    }

    /**
     * Shared state of the packet on screen, mutated in place by `applyRedPacket` and
     * `setRedPacketSnapshot`; `receivers` is final and is cleared and refilled on each update.
     */
    private static class RedPacketState {
        String redPacketId;
        String amount;
        String amountDisplay;
        String claimAmountDisplay;
        String greeting;
        String senderName;
        String status;
        String time;
        int count;
        int openedCount;
        String senderDisplayUid;
        String targetDisplayUid;
        String targetName;
        boolean exclusive;
        boolean openedByMe;
        boolean receiversLoaded;
        boolean expired;
        boolean soldOut;
        final List<RedPacketReceiver> receivers = new ArrayList<>();

        /**
         * Starting state before any response arrives: empty id and amount, a count of 1, no
         * receivers, and fixed placeholder texts.
         */
        static RedPacketState defaultState() {
            RedPacketState state = new RedPacketState();
            state.redPacketId = "";
            state.amount = "";
            state.amountDisplay = StringDecoder._se_v1("").intern();
            state.claimAmountDisplay = "";
            state.greeting = StringDecoder._se_v1("").intern();
            state.senderName = "";
            state.status = StringDecoder._se_v1("").intern();
            state.time = "";
            state.count = 1;
            state.openedCount = 0;
            return state;
        }

        String claimStatusText() {
            if (openedByMe) {
                return exclusive
                        ? StringDecoder._se_v1("").intern()
                        : StringDecoder._se_v1("").intern();
            }
            if (!receiversLoaded) {
                return StringDecoder._se_v1("").intern();
            }
            if (expired) {
                return StringDecoder._se_v1("").intern();
            }
            if (exclusive) {
                return openedCount > 0
                        ? StringDecoder._se_v1("").intern()
                        : StringDecoder._se_v1("").intern();
            }
            return soldOut || openedCount >= count
                    ? StringDecoder._se_v1("").intern()
                    : StringDecoder._se_v1("").intern();
        }

        /**
         * Prefers my own claim amount over the packet amount, replacing one fixed substring in
         * whichever is used, with a placeholder when both are empty.
         */
        String displayClaimAmount() {
            if (!TextUtils.isEmpty(claimAmountDisplay)) {
                return claimAmountDisplay.replace(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            }
            if (!TextUtils.isEmpty(amountDisplay)) {
                return amountDisplay.replace(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            }
            return StringDecoder._se_v1("").intern();
        }

        String emptyReceiversText() {
            return receiversLoaded && openedCount == 0 && !openedByMe
                    ? StringDecoder._se_v1("").intern()
                    : StringDecoder._se_v1("").intern();
        }

        /**
         * Exclusive packets get one of three fixed texts; the others embed opened and total
         * counts, e.g. 3 of 5, with different wording for expired, finished or still in progress.
         */
        String progressText() {
            if (!receiversLoaded) {
                return StringDecoder._se_v1("").intern();
            }
            if (exclusive) {
                return expired
                        ? StringDecoder._se_v1("").intern()
                        : openedCount > 0
                        ? StringDecoder._se_v1("").intern()
                        : StringDecoder._se_v1("").intern();
            }
            return expired
                    ? StringDecoder._se_v1("").intern() + openedCount + StringDecoder._se_v1("").intern() + count + StringDecoder._se_v1("").intern()
                    : soldOut || openedCount >= count
                    ? (StringDecoder._se_v1("").intern() + openedCount + StringDecoder._se_v1("").intern() + count + StringDecoder._se_v1("").intern())
                    : (StringDecoder._se_v1("").intern() + openedCount + StringDecoder._se_v1("").intern() + count + StringDecoder._se_v1("").intern());
        }
    }
}

package org.telegram.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.text.LineBreakConfig;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.FileProvider;

import apkmanager.stringen.decode.H2725822d;
import apkmanager.stringen.decode.StringDecoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.BotInlineKeyboard;
import org.telegram.messenger.ContactsController;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.GatBlockedUsers;
import org.telegram.messenger.GatChannelDiagLogger;
import org.telegram.messenger.GatChatAppearanceSettings;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.ImageReceiver;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.support.LongSparseIntArray;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.ChatMessageCell;
import org.telegram.ui.Cells.TextSelectionHelper;
import org.telegram.ui.Components.AnimatedEmojiSpan;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.GatChatMessageScrollView;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.SizeNotifierFrameLayout;
import org.telegram.ui.Components.blur3.source.BlurredBackgroundSourceRenderNode;
import org.telegram.ui.Components.voip.VoIPHelper;

@SuppressWarnings({"unused", "UnusedReturnValue"})
public class GatChatActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {

    private static final int DESIGN_WIDTH_DP = 375;
    private static final int TOP_BAR_HEIGHT_DP = 56;
    private static final int INPUT_BAR_HEIGHT_DP = 80;
    private static final int STATUS_OFFSET_DP = 51;
    private static final int EMOJI_PANEL_HEADER_TOP_PX = 1783;
    private static final int EMOJI_PANEL_HEADER_HEIGHT_PX = 200;
    private static final int EMOJI_PANEL_CONTENT_OFFSET_PX = 48;
    private static final int EMOJI_FAVORITE_CONTENT_OFFSET_PX = 72;
    private static final int EMOJI_PANEL_GRID_GAP_PX = 16;
    private static final int EMOJI_CATEGORY_BAR_HEIGHT_PX = 137;
    private static final int MORE_PANEL_SOURCE_TOP_PX = 1783;
    private static final int PANEL_SEAM_COVER_DP = 5;
    private static final int MORE_PANEL_HEIGHT_DP = 200;
    private static final int MORE_PANEL_TOP_PADDING_DP = 30;
    private static final int MORE_PANEL_FIRST_ROW_OFFSET_PX = 36;
    private static final int MORE_PANEL_ROW_GAP_DP = 82;
    private static final int MORE_PANEL_SAFE_LIFT_MAX_PX = 42;
    private static final int PANEL_COMPACT_HEIGHT_DP = 200;
    private static final int PANEL_EMOJI_GRID_HEIGHT_DP = 200;
    private static final int LATEST_MESSAGE_EXTRA_BOTTOM_INSET_PX = 192;
    private static final String[] EMOJI_VALUES;
    private static final int[] EMOJI_GRID_RES_IDS;
    private static final int TRANSFER_REPLY_CARD_TOP_PX = 78;
    private static final int TRANSFER_CARD_HEIGHT_PX = 276;
    private static final int TRANSFER_BUBBLE_WIDTH_PX = 520;
    private static final int RED_PACKET_REPLY_CARD_TOP_PX = 78;
    private static final int RED_PACKET_CARD_HEIGHT_PX = 286;
    private static final int RED_PACKET_CLAIM_NOTICE_HEIGHT_PX = 78;
    private static final int RED_PACKET_BUBBLE_WIDTH_PX = 520;
    private static final int RED_PACKET_CARD_GREETING_MAX_CHARS = 9;
    private static final int FINANCE_ORDER_REPLY_CARD_TOP_PX = 78;
    private static final int FINANCE_ORDER_CARD_HEIGHT_PX = 330;
    private static final int FINANCE_ORDER_BUBBLE_WIDTH_PX = 720;
    private static final int GROUP_CARD_REPLY_CARD_TOP_PX = 78;
    private static final int GROUP_CARD_HEIGHT_PX = 330;
    private static final int GROUP_CARD_BUBBLE_WIDTH_PX = 550;
    private static final int CONTACT_CARD_REPLY_CARD_TOP_PX = 78;
    private static final int CONTACT_CARD_HEIGHT_PX = 330;
    private static final int CONTACT_CARD_BUBBLE_WIDTH_PX = 550;
    private static final int FILE_CARD_HEIGHT_PX = 268;
    private static final int FILE_CARD_BUBBLE_WIDTH_PX = 520;
    private static final int PHONE_CALL_COMPACT_BUBBLE_WIDTH_PX = 416;
    private static final int PHONE_CALL_WIDE_BUBBLE_WIDTH_PX = 650;
    private static final int PHONE_CALL_BUBBLE_HEIGHT_PX = 143;
    private static final int PHONE_CALL_ROW_STEP_PX = 283;
    private static final String SHAKE_MESSAGE_PREFIX = "";
    private static final String BURN_AFTER_READING_MESSAGE_PREFIX = "";
    private static final int BURN_AFTER_READING_CARD_HEIGHT_PX = 262;
    private static final long MIN_VOICE_RECORD_MS = 800L;
    private static final int MAX_CUSTOM_EMOJI_BYTES = 1536 * 1024;
    private static final String CHANNEL_DIAG_PREFIX = "diagRed";
    private static final String RED_PACKET_MESSAGE_PREFIX = "";
    private static final String TRANSFER_MESSAGE_PREFIX = "";
    private static final String FINANCE_ORDER_MESSAGE_PREFIX = "";
    private static final String CONTACT_CARD_MESSAGE_PREFIX = "";
    private static final String GROUP_CARD_MESSAGE_PREFIX = "";
    private static final int NATIVE_AVATAR_SIZE_PX = 132;
    private static final int NATIVE_AVATAR_GAP_PX = 18;
    private static final int NATIVE_AVATAR_SIDE_PX = 24;
    private static final int NATIVE_TEXT_LEFT_PADDING_PX = 36;
    private static final int NATIVE_TEXT_RIGHT_PADDING_PX = 42;
    private static final int NATIVE_TEXT_BUBBLE_MAX_WIDTH_PX = 780;
    private static final int NATIVE_TEXT_BUBBLE_MIN_WIDTH_PX = 180;
    private static final int NATIVE_TEXT_BUBBLE_MIN_HEIGHT_PX = 108;
    private static final int NATIVE_TEXT_REPLY_HEIGHT_PX = 84;
    private static final int VOICE_BUBBLE_WIDTH_PX = 520;
    private static final int VOICE_BUBBLE_HEIGHT_PX = 196;
    private static final int IMAGE_BUBBLE_CORNER_RADIUS_DP = 20;
    private static final int VOICE_IN_ACCENT_COLOR = 0xff168dff;
    private static final int VOICE_OUT_ACCENT_COLOR = 0xff2bbe35;
    private static final int VOICE_RECORD_HINT_TOP_GAP_PX = 288;
    private static final int SIMPLE_NOTICE_CARD_HEIGHT_PX = 230;
    private static final int SIMPLE_NOTICE_BUBBLE_WIDTH_PX = 500;
    private static final int NATIVE_TEXT_FOOTER_HEIGHT_PX = 39;
    private static final int NATIVE_TEXT_FOOTER_GAP_PX = 18;
    private static final int NATIVE_TEXT_TOP_PADDING_PX = 24;
    private static final int NATIVE_TEXT_BOTTOM_PADDING_PX = 18;
    private static final int CHAT_BUBBLE_IN_COLOR = 0xffffffff;
    private static final int CHAT_BUBBLE_OUT_COLOR = 0xffddffc7;

    // Bottom panel modes
    private static final int PANEL_NONE = 0;
    private static final int PANEL_EMOJI_FAVORITE = 1;
    private static final int PANEL_MORE = 2;
    private static final int PANEL_EMOJI_GRID = 3;
    private static final int PANEL_NUMBER_FAVORITE = 4;
    private static final int PANEL_ZODIAC_FAVORITE = 5;
    private static final int PANEL_MORE_SECOND = 6;

    // Long-press menu layouts
    private static final int LONG_PRESS_NONE = 0;
    private static final int LONG_PRESS_ADMIN_SHORT_TEXT = 1;
    private static final int LONG_PRESS_ADMIN_SHORT_IMAGE = 2;
    private static final int LONG_PRESS_ADMIN_FULL_TEXT = 3;
    private static final int LONG_PRESS_ADMIN_FULL_IMAGE = 4;
    private static final int LONG_PRESS_MEMBER_FULL_TEXT = 5;
    private static final int LONG_PRESS_MEMBER_FULL_IMAGE = 6;
    private static final int LONG_PRESS_MEMBER_SHORT_TEXT = 7;
    private static final int LONG_PRESS_MEMBER_SHORT_IMAGE = 8;

    private static final int REQUEST_PICK_CHAT_PHOTO = 6401;
    private static final int REQUEST_RECORD_AUDIO = 6402;
    private static final int REQUEST_TAKE_CHAT_PHOTO = 6403;
    private static final int REQUEST_CAMERA_PERMISSION = 6404;
    private static final int REQUEST_PICK_CHAT_FILE = 6405;
    private static final int REQUEST_PICK_CUSTOM_EMOJI = 6406;
    private static final int MAX_CHAT_PHOTO_SELECTION = 9;

    private static final String DEFAULT_CHAT_ID = "user_984305";
    private static final String IMAGE_MESSAGE_ID = "msg_image_1";
    private static final String TEXT_MESSAGE_ID = "msg_text_1";

    private static final boolean SHOW_BURN_AFTER_READING_ENTRY = false;
    private static final String CONFIRMED_PREFS_NAME = "gat_private_chat_confirmed_messages";
    private static final int MAX_SHARED_CONFIRMED_MESSAGES = 40;
    private static final int MAX_SHARED_REMOVED_MESSAGES = 200;
    private static final int CHAT_STATE_DEFAULT = 0;
    private static final int CHAT_STATE_REJECTED = 1;
    private static final int CHAT_STATE_BLOCKED = 2;
    private static final int CHAT_STATE_CALL_CANCELLED = 3;

    // Per-chat state shared across fragment instances
    private static final HashMap<String, ArrayList<ChatMessageItem>> sharedConfirmedMessages = new HashMap<>();
    private static final HashMap<String, ArrayList<Integer>> sharedRemovedMessageIds = new HashMap<>();
    private static final HashMap<String, Integer> sharedClearedHistoryDates = new HashMap<>();
    private static final HashMap<String, RedPacketRuntimeState> sharedRedPacketStates = new HashMap<>();
    private static final HashMap<String, FinanceOrderRuntimeState> sharedFinanceOrderStates = new HashMap<>();
    // Red packets currently being opened, shared across chat screens and keyed by red packet key.
    private static final HashMap<String, Boolean> sharedRedPacketOpeningStates = new HashMap<>();
    private static final HashMap<String, Boolean> sharedHandledShakeMessages = new HashMap<>();

    private final boolean online;

    private TextView topTitleTextView;
    private TextView topStatusTextView;
    private EditText messageInput;
    private FrameLayout root;
    private FrameLayout content;
    private View inputBarView;
    private View inlineSendButton;
    private FrameLayout slicePanelLayer;
    private FrameLayout realPanelLayer;
    private GatChatMessageScrollView realMessageScrollView;
    private LinearLayout realMessageContentView;
    private View realMessageLayerView;
    private View activeBottomPanel;
    private View replyPreviewView;
    private View panelSeamCover;
    private int nativeChatLoadIndex;
    private int realMessageNextTopPx;
    private int realMessageBottomInsetPx;
    private int panelMode = PANEL_NONE;
    private TextView voiceInputButton;
    private FrameLayout imagePreviewOverlay;

    private FrameLayout activeLongPressOverlay;
    private FrameLayout burnAfterReadingOverlay;
    private ChatMessageItem burnAfterReadingOverlayItem;
    private FrameLayout redPacketOverlay;
    private FrameLayout shareCardPickerOverlay;
    private ImageView gatLockButton;
    private TextView multiSelectCountView;
    private TextView voiceRecordHint;

    private boolean bizActionSubmitting;
    private boolean blockedByPeer;
    private boolean burnAfterReadingDraftMode;
    private boolean businessReadMarkInFlight;
    private boolean chatAutoRefreshActive;
    private Runnable chatAutoRefreshRunnable;
    private boolean chatEmojiCatalogLoaded;
    private boolean chatEmojiCatalogLoading;
    private boolean chatEmojiSubmitting;
    private boolean chatHistoryLoaded;
    private boolean chatHistoryLoading;
    private boolean chatInfoNavigationInProgress;
    private boolean chatListRestoreRequested;
    private boolean chatPanelConfigLoaded;
    private boolean chatPanelConfigLoading;
    private boolean chatReadMarkInFlight;
    private boolean chatSendSubmitting;
    private boolean forwardSubmitting;
    private boolean globalMessageRecallAllowed;
    private long lastBusinessReadMarkAt;
    private long lastChatReadMarkAt;
    private int longPressAnchorBottomPx;
    private int longPressAnchorRightPx;
    private int longPressAnchorTopPx;
    private int longPressMode;
    private boolean longPressRecallSubMenuVisible;
    private boolean messageActionSubmitting;
    private boolean messagePermissionsLoading;
    /**
     * Read when a row is built, to choose margins, avatar, checkbox and overlay, and again live by
     * the cell delegate's canPerformActions and by the row's dispatchDraw.
     */
    private boolean multiSelectMode;
    private boolean mutedByPeer;
    private boolean nativeChatObserversRegistered;
    private boolean peerBlocked;
    private long peerUserId;
    private String pendingCameraPhotoPath;
    private boolean pendingVideoCallAfterPermission;
    private boolean pendingVoiceCallAfterPermission;
    private boolean privateSettingsLoaded;
    private boolean privateSettingsLoading;
    private boolean qaFinanceOrderCardPreview;
    private boolean qaFocusInputOnCreate;
    private boolean qaMatchPsdMessages;
    private boolean qaNativeMessageLayoutPreview;
    private boolean qaPhoneCallHistoryPreview;
    private boolean qaTransferCardPreview;
    private int replyToMessageId;
    private int selectedMessageDate;
    private boolean selectedMessageOutgoing;
    private boolean shareCardPickerLoading;
    private boolean suppressNativeChatRefresh;
    private boolean voiceCancelRequested;
    private boolean voiceInputMode;
    private long voiceRecordStartedAt;
    private Runnable voiceRecordTimerRunnable;
    private boolean voiceRecording;
    private float voiceTouchDownY;

    private long appliedAppearanceRevision = -1L;
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    private float scaleFactor = 1.0F;
    private int qaChatState = 0;
    private String qaTransferCardMemo = "";
    private String peerDisplayUid = "";
    private String peerName = "";
    private String peerRemark = "";
    private String peerAvatarKey = "";
    private final ArrayList<ChatMessageItem> chatMessages = new ArrayList<>();
    private final ArrayList<ChatMessageItem> locallyConfirmedMessages = new ArrayList<>();
    private String chatPanelConfigError = "";
    private final ArrayList<ChatEmojiItem> customChatEmojis = new ArrayList<>();
    private final ArrayList<ChatEmojiItem> numberChatEmojis = new ArrayList<>();
    private final ArrayList<ChatEmojiItem> zodiacChatEmojis = new ArrayList<>();
    private String chatHistorySignature = "";
    private String chatErrorText = "";
    private String draftText = "";
    private String selectedMessageId = "";
    private String selectedMessageType = StringDecoder._se_v1("").intern();
    private String selectedMessageContent = "";
    private String replyToSummary = "";
    private final ArrayList<Integer> multiSelectedMessageIds = new ArrayList<>();
    /**
     * Maps message id to item for every row built in multi-select mode with a positive id and a
     * non-voice message. A repeated id overwrites the earlier entry. Entries are only added here,
     * never removed.
     */
    private final HashMap<Integer, ChatMessageItem> multiSelectMessageItems = new HashMap<>();
    private final HashMap<Integer, FrameLayout> multiSelectBubbleViews = new HashMap<>();
    /**
     * Same keys as multiSelectMessageItems, but holding the native cell so selection visuals can
     * be reached by id.
     */
    private final HashMap<Integer, ChatMessageCell> multiSelectNativeCells = new HashMap<>();
    private final HashMap<Integer, TextView> multiSelectSelectorViews = new HashMap<>();
    private int longPressAnchorLeftPx = Integer.MIN_VALUE;
    private final ArrayList<View> plusButtonSliceViews = new ArrayList<>();
    private final HashMap<Integer, VoicePlaybackBinding> voicePlaybackBindings = new HashMap<>();

    // Image view clipped to a circle matching its current size.
    private static class CircleClipImageView extends AppCompatImageView {
        private final Path path = new Path();

        CircleClipImageView(Context context) {
            super(context);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            path.reset();
            path.addOval(0, 0, w, h, Path.Direction.CW);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int save = canvas.save();
            canvas.clipPath(path);
            super.onDraw(canvas);
            canvas.restoreToCount(save);
        }
    }

    private static class CardClipFrameLayout extends FrameLayout {
        private final Path path = new Path();
        private final float radius;

        CardClipFrameLayout(Context context, float radius) {
            super(context);
            this.radius = radius;
            setWillNotDraw(false);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            path.reset();
            path.addRoundRect(0, 0, w, h, radius, radius, Path.Direction.CW);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            int save = canvas.save();
            canvas.clipPath(path);
            super.dispatchDraw(canvas);
            canvas.restoreToCount(save);
        }
    }

    static {
        String[] values = new String[96];
        // The last two entries are decoded before the rest.
        String secondToLast = StringDecoder.decode("").intern();
        String last = StringDecoder.decode("").intern();
        values[0] = StringDecoder.decode("").intern();
        values[1] = StringDecoder.decode("").intern();
        values[2] = StringDecoder.decode("").intern();
        values[3] = StringDecoder.decode("").intern();
        values[4] = StringDecoder.decode("").intern();
        values[5] = StringDecoder.decode("").intern();
        values[6] = StringDecoder.decode("").intern();
        values[7] = StringDecoder.decode("").intern();
        values[8] = StringDecoder.decode("").intern();
        values[9] = StringDecoder.decode("").intern();
        values[10] = StringDecoder.decode("").intern();
        values[11] = StringDecoder.decode("").intern();
        values[12] = StringDecoder.decode("").intern();
        values[13] = StringDecoder.decode("").intern();
        values[14] = StringDecoder.decode("").intern();
        values[15] = StringDecoder.decode("").intern();
        values[16] = StringDecoder.decode("").intern();
        values[17] = StringDecoder.decode("").intern();
        values[18] = StringDecoder.decode("").intern();
        values[19] = StringDecoder.decode("").intern();
        values[20] = StringDecoder.decode("").intern();
        values[21] = StringDecoder.decode("").intern();
        values[22] = StringDecoder.decode("").intern();
        values[23] = StringDecoder.decode("").intern();
        values[24] = StringDecoder.decode("").intern();
        values[25] = StringDecoder.decode("").intern();
        values[26] = StringDecoder.decode("").intern();
        values[27] = StringDecoder.decode("").intern();
        values[28] = StringDecoder.decode("").intern();
        values[29] = StringDecoder.decode("").intern();
        values[30] = StringDecoder.decode("").intern();
        values[31] = StringDecoder.decode("").intern();
        values[32] = StringDecoder.decode("").intern();
        values[33] = StringDecoder.decode("").intern();
        values[34] = StringDecoder.decode("").intern();
        values[35] = StringDecoder.decode("").intern();
        values[36] = StringDecoder.decode("").intern();
        values[37] = StringDecoder.decode("").intern();
        values[38] = StringDecoder.decode("").intern();
        values[39] = StringDecoder.decode("").intern();
        values[40] = StringDecoder.decode("").intern();
        values[41] = StringDecoder.decode("").intern();
        values[42] = StringDecoder.decode("").intern();
        values[43] = StringDecoder.decode("").intern();
        values[44] = StringDecoder.decode("").intern();
        values[45] = StringDecoder.decode("").intern();
        values[46] = StringDecoder.decode("").intern();
        values[47] = StringDecoder.decode("").intern();
        values[48] = StringDecoder.decode("").intern();
        values[49] = StringDecoder.decode("").intern();
        values[50] = StringDecoder.decode("").intern();
        values[51] = StringDecoder.decode("").intern();
        values[52] = StringDecoder.decode("").intern();
        values[53] = StringDecoder.decode("").intern();
        values[54] = StringDecoder.decode("").intern();
        values[55] = StringDecoder.decode("").intern();
        values[56] = StringDecoder.decode("").intern();
        values[57] = StringDecoder.decode("").intern();
        values[58] = StringDecoder.decode("").intern();
        values[59] = StringDecoder.decode("").intern();
        values[60] = StringDecoder.decode("").intern();
        values[61] = StringDecoder.decode("").intern();
        values[62] = StringDecoder.decode("").intern();
        values[63] = StringDecoder.decode("").intern();
        values[64] = StringDecoder.decode("").intern();
        values[65] = StringDecoder.decode("").intern();
        values[66] = StringDecoder.decode("").intern();
        values[67] = StringDecoder.decode("").intern();
        values[68] = StringDecoder.decode("").intern();
        values[69] = StringDecoder.decode("").intern();
        values[70] = StringDecoder.decode("").intern();
        values[71] = StringDecoder.decode("").intern();
        values[72] = StringDecoder.decode("").intern();
        values[73] = StringDecoder.decode("").intern();
        values[74] = StringDecoder.decode("").intern();
        values[75] = StringDecoder.decode("").intern();
        values[76] = StringDecoder.decode("").intern();
        values[77] = StringDecoder.decode("").intern();
        values[78] = StringDecoder.decode("").intern();
        values[79] = StringDecoder.decode("").intern();
        values[80] = StringDecoder.decode("").intern();
        values[81] = StringDecoder.decode("").intern();
        values[82] = StringDecoder.decode("").intern();
        values[83] = StringDecoder.decode("").intern();
        values[84] = StringDecoder.decode("").intern();
        values[85] = StringDecoder.decode("").intern();
        values[86] = StringDecoder.decode("").intern();
        values[87] = StringDecoder.decode("").intern();
        values[88] = StringDecoder.decode("").intern();
        values[89] = StringDecoder.decode("").intern();
        values[90] = StringDecoder.decode("").intern();
        values[91] = StringDecoder.decode("").intern();
        values[92] = StringDecoder.decode("").intern();
        values[93] = StringDecoder.decode("").intern();
        values[94] = secondToLast;
        values[95] = last;
        EMOJI_VALUES = values;
        EMOJI_GRID_RES_IDS = new int[] {
            R.drawable.im_chat_emoji_grid_01, R.drawable.im_chat_emoji_grid_02,
            R.drawable.im_chat_emoji_grid_03, R.drawable.im_chat_emoji_grid_04,
            R.drawable.im_chat_emoji_grid_05, R.drawable.im_chat_emoji_grid_06,
            R.drawable.im_chat_emoji_grid_07, R.drawable.im_chat_emoji_grid_08,
            R.drawable.im_chat_emoji_grid_09, R.drawable.im_chat_emoji_grid_10,
            R.drawable.im_chat_emoji_grid_11, R.drawable.im_chat_emoji_grid_12,
            R.drawable.im_chat_emoji_grid_13, R.drawable.im_chat_emoji_grid_14,
            R.drawable.im_chat_emoji_grid_15, R.drawable.im_chat_emoji_grid_16,
            R.drawable.im_chat_emoji_grid_17, R.drawable.im_chat_emoji_grid_18,
            R.drawable.im_chat_emoji_grid_19, R.drawable.im_chat_emoji_grid_20,
            R.drawable.im_chat_emoji_grid_21, R.drawable.im_chat_emoji_grid_22,
            R.drawable.im_chat_emoji_grid_23, R.drawable.im_chat_emoji_grid_24
        };
    }

    public GatChatActivity(boolean online) {
        this.online = online;
    }

    private void activateBurnAfterReadingMode(Context context) {
        if (!ensurePrivatePeerForMoreAction(context, true)) {
            return;
        }
        burnAfterReadingDraftMode = true;
        panelMode = PANEL_NONE;
        longPressMode = LONG_PRESS_NONE;
        if (root != null && context != null) {
            rebuild(context);
        }
        Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
        requestKeyboardForInput(context);
    }

    private View addAvatar(FrameLayout parent, Context context, int drawableId, int widthDp, int heightDp, int leftDp, int topDp) {
        AppCompatImageView avatar = new CircleClipImageView(context);
        avatar.setImageResource(drawableId);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(parent, avatar, widthDp, heightDp, leftDp, topDp);
        return avatar;
    }

    private View addAvatarPx(Context context, FrameLayout parent, int drawableId, int leftSlicePx, int topSlicePx, int widthSlicePx, int heightSlicePx) {
        AppCompatImageView avatar = new CircleClipImageView(context);
        avatar.setImageResource(drawableId);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        GatSliceStateRenderer.addViewPx(parent, avatar, leftSlicePx, topSlicePx, widthSlicePx, heightSlicePx);
        return avatar;
    }

    private void addCallStatusBubble(Context context, int top, boolean incoming, String text) {
        int avatar = incoming ? R.drawable.im_chat_avatar_nezha : R.drawable.im_chat_avatar_duck;
        View avatarView = addAvatar(content, context, avatar, 55, 55, incoming ? 19 : 302, top + 1);
        bindMessageAvatarClick(context, avatarView, !incoming);
        FrameLayout bubble = new FrameLayout(context);
        bubble.setBackground(roundRect(0xffffffff, 9, 0xffc7c7c7));
        bubble.setElevation(px(2));
        if (incoming) {
            content.addView(bubble, LayoutHelper.createFrame(s(145), s(45), Gravity.LEFT | Gravity.TOP, s(88), s(top), 0, 0));
        } else {
            content.addView(bubble, LayoutHelper.createFrame(s(154), s(45), Gravity.RIGHT | Gravity.TOP, 0, s(top), s(88), 0));
        }
        ImageView icon = cutImage(context, R.drawable.im_chat_call_phone, ImageView.ScaleType.FIT_CENTER);
        bubble.addView(icon, LayoutHelper.createFrame(s(25), s(25), Gravity.LEFT | Gravity.CENTER_VERTICAL, s(10), 0, 0, 0));
        TextView label = text(context, text, 16, 0xff000000, true);
        label.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        label.setSingleLine(true);
        bubble.addView(label, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.LEFT | Gravity.TOP, s(41), 0, s(8), 0));
    }

    private void addBurnAfterReadingMessageContent(Context context, FrameLayout bubble, ChatMessageItem item, int widthSlicePx, int heightSlicePx) {
        final int replyTopSlicePx = item.hasReplySummary() ? 70 : 0;
        final int cardHeightSlicePx = Math.max(262, heightSlicePx - replyTopSlicePx);
        FrameLayout card = new CardClipFrameLayout(context, px(14));
        card.setBackground(roundRect(item.outgoing ? 0xfffff1dd : 0xfffffaf0, 14, 0xffffc77a));
        card.setElevation(px(2));
        GatSliceStateRenderer.addViewPx(bubble, card, 0, replyTopSlicePx, widthSlicePx, cardHeightSlicePx);
        TextView header = text(context, StringDecoder.decode("").intern(), 15, 0xffd36b00, true);
        header.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        int contentWidth = widthSlicePx - 68;
        GatSliceStateRenderer.addViewPx(card, header, 34, 28, contentWidth, 48);
        TextView status = text(context, StringDecoder.decode("").intern(), 15, 0xff000000, true);
        status.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        status.setSingleLine(true);
        status.setEllipsize(TextUtils.TruncateAt.END);
        GatSliceStateRenderer.addViewPx(card, status, 34, 84, contentWidth, 52);
        TextView hint = text(context, StringDecoder.decode("").intern(), 11, 0xff8a5a20, false);
        applySafeTinyTextMetrics(hint);
        hint.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        hint.setSingleLine(true);
        hint.setEllipsize(TextUtils.TruncateAt.END);
        GatSliceStateRenderer.addViewPx(card, hint, 34, 148, widthSlicePx - 168, 48);
        TextView time = text(context, item.timeText, 11, 0xff8a5a20, false);
        applySafeTinyTextMetrics(time);
        time.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        GatSliceStateRenderer.addViewPx(card, time, widthSlicePx - 126, cardHeightSlicePx - 58, 96, 46);
    }

    private void addCenteredStateText(Context context, FrameLayout root, String value) {
        TextView label = text(context, value, 15, 0xff777777, false);
        label.setGravity(Gravity.CENTER);
        GatSliceStateRenderer.addViewPx(root, label, 180, 560, 765, 72);
    }

    private void addCallCard(Context context, int top) {
        FrameLayout card = new FrameLayout(context);
        card.setBackground(roundRect(0xffffffff, 14, 0));
        content.addView(card, LayoutHelper.createFrame(s(72), s(72), Gravity.RIGHT | Gravity.TOP, 0, s(top), s(5), 0));
        card.setElevation(px(4));
        card.setClickable(true);
        card.setOnLongClickListener(v -> {
            showLongPressMode(context, 2, v);
            return true;
        });
        ImageView icon = cutImage(context, R.drawable.im_chat_call_phone, ImageView.ScaleType.FIT_CENTER);
        card.addView(icon, LayoutHelper.createFrame(s(34), s(34), Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, s(8), 0, 0));
        TextView label = text(context, StringDecoder.decode("").intern(), 20, 0xff000000, true);
        label.setGravity(Gravity.CENTER);
        card.addView(label, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(25), Gravity.BOTTOM, 0, 0, 0, s(9)));
    }

    private void addChatEmojiCell(Context context, FrameLayout panel, ChatEmojiItem item, int index) {
        if (item == null) {
            return;
        }
        int column = index % 6;
        int row = index / 6;
        int left = 8 + column * 59;
        int top = 5 + row * 58;
        BackupImageView cell = new BackupImageView(context);
        cell.setAspectFit(true);
        cell.setRoundRadius(s(7));
        cell.setBackground(roundRect(0xfff7f7f7, 7, 0xffe1e1e1));
        Bitmap bitmap = item.bitmap();
        if (bitmap != null) {
            cell.setImageBitmap(bitmap);
        } else if (!TextUtils.isEmpty(item.imageUrl)) {
            cell.setImage(item.imageUrl, StringDecoder.decode("").intern(), new ColorDrawable(0xfff1f1f1));
        }
        cell.setClickable(true);
        cell.setContentDescription(TextUtils.isEmpty(item.title) ? StringDecoder.decode("").intern() : item.title);
        cell.setOnClickListener(v -> sendChatEmoji(context, item));
        if (StringDecoder.decode("").intern().equals(item.category)) {
            cell.setOnLongClickListener(v -> {
                confirmDeleteCustomChatEmoji(context, item);
                return true;
            });
        }
        panel.addView(cell, LayoutHelper.createFrame(s(48), s(48), Gravity.LEFT | Gravity.TOP, s(left), s(top), 0, 0));
    }

    private void addConfiguredChatBackgroundOverlay(Context context) {
        String path = GatChatAppearanceSettings.getBackground(currentAccount);
        if (StringDecoder.decode("").intern().equals(path)) {
            return;
        }
        View view = GatChatAppearanceSettings.createBackgroundView(context, currentAccount, 0xffededed);
        GatSliceStateRenderer.addViewPx(root, view, 0, 327, 1125, 1870);
    }

  private void addContactCardMessageContent(Context context, FrameLayout layout, ChatMessageItem item, int width, int height) {
    ContactCardPayload payload = item.contactCardPayload();
    if (payload == null) {
      return;
    }
    int headerH = (item.hasReplySummary() ? 78 : 0);
    int cardH = Math.max(330, height - headerH);
    FrameLayout card = new CardClipFrameLayout(context, px(14.0f));
    card.setBackground(roundRect(-1, 14, -2893592));
    card.setElevation(px(2.0f));
    card.setClickable(false);
    card.setClipToOutline(true);
    GatSliceStateRenderer.addViewPx(layout, card, 0, headerH, width, cardH);
    View headerBar = new View(context);
    headerBar.setBackgroundColor(-13792001);
    GatSliceStateRenderer.addViewPx(card, headerBar, 0, 0, width, 16);
    GatSliceStateRenderer.addViewPx(card, contactPickerAvatar(context, payload), 32, 76, 104, 104);
    GatSliceStateRenderer.addViewPx(card, cardTypeText(context, StringDecoder.decode("").intern(), -13797930), 166, 42, 240, 64);
    TextView nameTxt = text(context, payload.displayName(), 16, Color.BLACK, true);
    nameTxt.setGravity(19);
    nameTxt.setSingleLine(true);
    nameTxt.setEllipsize(TextUtils.TruncateAt.END);
    GatSliceStateRenderer.addViewPx(card, nameTxt, 166, 112, width - 204, 92);
    View footerLine = new View(context);
    footerLine.setBackgroundColor(-788742);
    GatSliceStateRenderer.addViewPx(card, footerLine, 4, cardH - 76, width - 8, 56);
    TextView actionTxt = text(context, StringDecoder.decode("").intern(), 11, -9734000, false);
    actionTxt.setGravity(19);
    actionTxt.setSingleLine(true);
    GatSliceStateRenderer.addViewPx(card, actionTxt, 36, cardH - 72, 230, 42);
    TextView timeTxt = text(context, item.timeText, 11, -9734000, false);
    timeTxt.setGravity(21);
    GatSliceStateRenderer.addViewPx(card, timeTxt, width - 134, cardH - 72, 98, 42);
  }

  private void addContactCardsFromJson(ArrayList<ContactCardPayload> list, JSONArray array) {
    if (array == null) {
      return;
    }
    for (int i = 0; i < array.length(); ++i) {
      ContactCardPayload payload;
      JSONObject object = array.optJSONObject(i);
      if (object != null && (payload = ContactCardPayload.fromJson(object)) != null) {
        if (payload.userId <= 0L || containsContactCard(list, payload.userId)) {
          continue;
        }
        list.add(payload);
      }
    }
  }

  private void addContactCardsFromTelegramContacts(ArrayList<ContactCardPayload> list) {
    ContactsController contactsController = ContactsController.getInstance(this.currentAccount);
    if (contactsController == null || contactsController.contacts == null) {
      return;
    }
    MessagesController messagesController = MessagesController.getInstance(this.currentAccount);
    ArrayList<TLRPC.TL_contact> contacts = new ArrayList<TLRPC.TL_contact>(contactsController.contacts);
    for (TLRPC.TL_contact contact: contacts) {
      if (contact == null || contact.user_id <= 0L) {
        continue;
      }
      if (containsContactCard(list, contact.user_id)) {
        continue;
      }
      TLRPC.User user = messagesController.getUser(contact.user_id);
      String str = (user == null) ? "" : UserObject.getUserName(user);
      if (TextUtils.isEmpty(str)) {
        str = StringDecoder.decode("").intern();
      }
      list.add(new ContactCardPayload(contact.user_id, "", str, "", "", ""));
    }
  }

  private void addEmojiGridIcon(Context context, FrameLayout panelView, int res, int x, int y) {
    ImageView emojiIcon = cutImage(context, res, ImageView.ScaleType.FIT_CENTER);
    emojiIcon.setClickable(true);
    panelView.addView(emojiIcon, LayoutHelper.createFrame(s(54), s(54), 51, s(x * 62 + 5), s(y * 46 + 57), 0.0f, 0.0f));
  }

  private FrameLayout addEmojiTab(Context context, FrameLayout parent, int iconRes, String text, int leftPx, boolean isSelected) {
    FrameLayout tabContainer = new FrameLayout(context);
    tabContainer.setClickable(true);
    parent.addView(tabContainer, LayoutHelper.createFrame(s(58), s(55), 51, s(leftPx), s(1), 0.0f, 0.0f));
    View rightSeparator = new View(context);
    rightSeparator.setBackgroundColor(-5592406);
    tabContainer.addView(rightSeparator, LayoutHelper.createFrame(1, -1, 5));
    if (iconRes != 0) {
      ImageView tabIcon = cutImage(context, iconRes, ImageView.ScaleType.FIT_CENTER);
      tabContainer.addView(tabIcon, LayoutHelper.createFrame(s(38), s(38), 17));
    } else {
      TextView tabLabel = text(context, text, 21, -8947849, true);
      tabLabel.setGravity(Gravity.CENTER);
      tabLabel.setSingleLine(true);
      applySafeTinyTextMetrics(tabLabel);
      tabContainer.addView(tabLabel, LayoutHelper.createFrame(-1, -1.0f));
    }
    if (isSelected) {
      View activeIndicator = new View(context);
      activeIndicator.setBackgroundColor(-12415745);
      tabContainer.addView(activeIndicator, LayoutHelper.createFrame(s(34), s(4), 81));
    }
    return tabContainer;
  }

  private void addEmojiTabs(Context context, FrameLayout panelView, int selectedTab) {
    addPanelSlicePx(context, panelView, R.drawable.im_chat_detail_s2_5_x0_y1784_w1125_h861, 0, 1, 1125, 861);
    addPanelSlicePx(context, panelView, R.drawable.im_chat_detail_s2_6_x0_y1783_w1125_h137, 0, 0, 1125, 137);
    addPanelSlicePx(context, panelView, R.drawable.im_chat_detail_s2_4_x45_y1796_w104_h110, 45, 13, 104, 110);
    addPanelSlicePx(context, panelView, R.drawable.im_chat_detail_s2_3_x218_y1800_w110_h103, 218, 17, 110, 103);
    int favoriteColor = (selectedTab == 2) ? Color.BLACK : -9474193;
    addPanelTextPx(context, panelView, StringDecoder.decode("").intern(), 416, 40, 116, 57, favoriteColor);
    int settingsColor = (selectedTab == 3) ? Color.BLACK : -9474193;
    addPanelTextPx(context, panelView, StringDecoder.decode("").intern(), 621, 40, 112, 56, settingsColor);
    addSelectedEmojiTabLine(context, panelView, selectedTab);
    addPanelHitPx(panelView, 0, 0, 185, 137, () -> switchFavoritePanel(context, 3));
    addPanelHitPx(panelView, 185, 0, 185, 137, () -> switchFavoritePanel(context, 1));
    addPanelHitPx(panelView, 370, 0, 210, 137, () -> switchFavoritePanel(context, 4));
    addPanelHitPx(panelView, 580, 0, 220, 137, () -> switchFavoritePanel(context, 5));
  }

  private void addFileMessageContent(Context context, FrameLayout parent, ChatMessageItem item, int maxWidth, int maxHeight) {
    int headerH = item.hasReplySummary() ? 70 : 0;
    int cardH = Math.max(268, maxHeight - headerH);
    FrameLayout card = new CardClipFrameLayout(context, px(14.0f));
    card.setBackground(roundRect(item.outgoing ? -1441822 : -1, 14, -3024666));
    card.setElevation(px(2.0f));
    card.setClipToOutline(true);
    GatSliceStateRenderer.addViewPx(parent, card, 0, headerH, maxWidth, cardH);
    TextView fileIconTxt = text(context, StringDecoder.decode("").intern(), 20, -1, true);
    fileIconTxt.setGravity(Gravity.CENTER);
    fileIconTxt.setBackground(roundRect(-15299073, 12, 0));
    GatSliceStateRenderer.addViewPx(card, fileIconTxt, 30, 42, 86, 86);
    TextView audioNameTxt = text(context, firstNonEmpty(item.content, StringDecoder.decode("").intern()), 15, -16777216, true);
    audioNameTxt.setGravity(19);
    audioNameTxt.setSingleLine(true);
    audioNameTxt.setEllipsize(TextUtils.TruncateAt.END);
    GatSliceStateRenderer.addViewPx(card, audioNameTxt, 136, 38, maxWidth - 166, 48);
    TextView audioMetaTxt = text(context, firstNonEmpty(item.durationText, StringDecoder.decode("").intern()), 12, -10063739, false);
    audioMetaTxt.setGravity(19);
    audioMetaTxt.setSingleLine(true);
    audioMetaTxt.setEllipsize(TextUtils.TruncateAt.END);
    GatSliceStateRenderer.addViewPx(card, audioMetaTxt, 136, 88, maxWidth - 166, 42);
    View separator = new View(context);
    separator.setBackgroundColor(-1643790);
    GatSliceStateRenderer.addViewPx(card, separator, 24, cardH - 78, maxWidth - 48, 2);
    TextView footerHint = text(context, StringDecoder.decode("").intern(), 11, -9734000, false);
    applySafeTinyTextMetrics(footerHint);
    footerHint.setGravity(19);
    GatSliceStateRenderer.addViewPx(card, footerHint, 32, cardH - 72, 210, 52);
    TextView footerTime = text(context, item.timeText, 11, -9734000, false);
    applySafeTinyTextMetrics(footerTime);
    footerTime.setGravity(21);
    GatSliceStateRenderer.addViewPx(card, footerTime, maxWidth - 126, cardH - 72, 96, 52);
  }

  private void addFinanceOrderActionButton(Context context, FrameLayout parent, ChatMessageItem item, FinanceOrderPayload payload, String action, int leftPx, int widthPx, boolean primary) {
    FrameLayout button = new FrameLayout(context);
    button.setClickable(true);
    disableTapFeedback(button);
    button.setOnClickListener((view) -> performFinanceOrderAction(context, item, payload, action));
    GatSliceStateRenderer.addViewPx(parent, button, leftPx, 240, widthPx, 66);
    int bgRes;
    if (primary) {
      bgRes = R.drawable.im_online_recharge_s2_016;
    } else {
      bgRes = item.outgoing ? R.drawable.im_online_recharge_s1_015 : R.drawable.im_online_recharge_s2_015;
    }
    button.addView(cutImage(context, bgRes, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(-1, -1.0f));
    FinanceOrderRuntimeState state = financeOrderRuntimeState(payload, false);
    boolean viewerIsSender = (state != null && StringDecoder.decode("").intern()
        .equals(state.viewerRole));
    String buttonLabel;
    if (primary) {
      buttonLabel = StringDecoder.decode("").intern();
    } else {
      buttonLabel = viewerIsSender ? StringDecoder.decode("").intern()
          : StringDecoder.decode("").intern();
    }
    TextView buttonText = text(context, buttonLabel, 15, -1, true);
    buttonText.setGravity(Gravity.CENTER);
    button.addView(buttonText, LayoutHelper.createFrame(-1, -1.0f));
  }

  private void addFinanceOrderMessageContent(Context context, FrameLayout parent, ChatMessageItem item, int maxWidth, int maxHeight) {
    FinanceOrderPayload payload = item.financeOrderPayload();
    if (payload == null) {
      return;
    }
    FinanceOrderRuntimeState runtime = financeOrderRuntimeState(payload, true);
    int headerH = item.hasReplySummary() ? 78 : 0;
    int cardH = Math.max(330, maxHeight - headerH);
    FrameLayout card = new FrameLayout(context);
    card.setBackgroundColor(0);
    GatSliceStateRenderer.addViewPx(parent, card, 0, headerH, maxWidth, cardH);
    int bgRes;
    if (payload.isWithdraw()) {
      bgRes = R.drawable.im_finance_order_withdraw_bg;
    } else {
      bgRes = R.drawable.im_finance_order_recharge_bg;
    }
    GatSliceStateRenderer.addViewPx(card, cutImage(context, bgRes, ImageView.ScaleType.FIT_XY), 0, 0, maxWidth, cardH);
    String method;
    if (runtime != null && !TextUtils.isEmpty(runtime.method)) {
      method = runtime.method;
    } else {
      method = payload.method;
    }
    GatSliceStateRenderer.addViewPx(card, cutImage(context, financeOrderMethodIcon(method), ImageView.ScaleType.FIT_CENTER), 30, 24, 60, 60);
    boolean viewerIsInitiator = runtime == null || !runtime.loaded ? item.outgoing : StringDecoder.decode("").intern()
        .equals(runtime.viewerRole);
    String titleStr = viewerIsInitiator
        ? financeOrderMethodLabel(method)
        + StringDecoder.decode("").intern()
        : payload.isWithdraw() ? StringDecoder.decode("").intern()
        : StringDecoder.decode("").intern();
    TextView titleTxt = text(context, titleStr, 14, Color.BLACK, true);
    titleTxt.setGravity(19);
    titleTxt.setSingleLine(false);
    titleTxt.setMaxLines(2);
    titleTxt.setEllipsize(null);
    GatSliceStateRenderer.addViewPx(card, titleTxt, 108, 18, maxWidth - 138, 66);
    String subtitleStr = viewerIsInitiator ? (payload.isWithdraw() ? StringDecoder.decode("").intern()
        : StringDecoder.decode("").intern()) : StringDecoder.decode("").intern();
    TextView subtitleTxt = text(context, subtitleStr, 12, Color.BLACK, false);
    subtitleTxt.setGravity(Gravity.CENTER_VERTICAL);
    GatSliceStateRenderer.addViewPx(card, subtitleTxt, 108, 90, 120, 60);
    String amountStr;
    if (runtime != null && !TextUtils.isEmpty(runtime.amountDisplay)) {
      amountStr = runtime.amountDisplay;
    } else {
      amountStr = payload.amountDisplay();
    }
    GatSliceStateRenderer.addViewPx(card, cutImage(context, item.outgoing ? R.drawable.im_online_recharge_s1_014 : R.drawable.im_online_recharge_s2_014, ImageView.ScaleType.FIT_XY), 228, 90, 210, 60);
    TextView amountTxt = text(context, amountStr, 12, Color.BLACK, false);
    amountTxt.setGravity(Gravity.CENTER);
    amountTxt.setSingleLine(true);
    GatSliceStateRenderer.addViewPx(card, amountTxt, 228, 90, 210, 60);
    if (viewerIsInitiator) {
      String hintStr = financeOrderCustomerHint(method, payload.isWithdraw());
      TextView labelTxt = text(context, hintStr, 10, Color.BLACK, false);
      labelTxt.setGravity(51);
      labelTxt.setSingleLine(false);
      labelTxt.setMaxLines(2);
      labelTxt.setEllipsize(null);
      GatSliceStateRenderer.addViewPx(card, labelTxt, 30, 158, maxWidth - 60, 66);
      TextView detailTxt = text(context, StringDecoder.decode("").intern(), 10, -10066330, false);
      detailTxt.setGravity(Gravity.CENTER);
      detailTxt.setMaxLines(2);
      GatSliceStateRenderer.addViewPx(card, detailTxt, 30, 240, maxWidth - 60, 66);
    }
    String primaryAction;
    if (runtime != null) {
      primaryAction = StringDecoder.decode("").intern();
      if (!runtime.allows(primaryAction)) {
        primaryAction = StringDecoder.decode("").intern();
      }
    } else {
      primaryAction = StringDecoder.decode("").intern();
    }
    String secondaryAction = StringDecoder.decode("").intern();
    if (runtime != null && runtime.loaded && !runtime.loading && runtime.allows(primaryAction)
        && runtime.allows(secondaryAction)) {
      addFinanceOrderActionButton(context, card, item, payload, StringDecoder.decode("").intern(), 96, 180, false);
      addFinanceOrderActionButton(context, card, item, payload, primaryAction, maxWidth - 276, 180, true);
    } else {
      String singleAction = financeOrderPrimaryAction(runtime);
      if (!TextUtils.isEmpty(singleAction)) {
        int buttonWidth = viewerIsInitiator && secondaryAction
            .equals(singleAction) ? 210 : 180;
        int buttonLeft = (maxWidth - buttonWidth) / 2;
        addFinanceOrderActionButton(context, card, item, payload, singleAction, buttonLeft, buttonWidth, !secondaryAction
            .equals(singleAction));
      }
    }
    loadFinanceOrderStateIfNeeded(context, item, payload, runtime);
  }

  private void addGroupCardMessageContent(Context context, FrameLayout parent, ChatMessageItem item, int maxWidth, int maxHeight) {
    GroupCardPayload payload = item.groupCardPayload();
    if (payload == null) {
      return;
    }
    int headerH = item.hasReplySummary() ? 78 : 0;
    int cardH = Math.max(330, maxHeight - headerH);
    FrameLayout card = new CardClipFrameLayout(context, px(14.0f));
    card.setBackground(roundRect(-1, 14, -2893592));
    card.setElevation(px(2.0f));
    card.setClickable(false);
    card.setClipToOutline(true);
    GatSliceStateRenderer.addViewPx(parent, card, 0, headerH, maxWidth, cardH);
    View topAccent = new View(context);
    topAccent.setBackgroundColor(-15485017);
    GatSliceStateRenderer.addViewPx(card, topAccent, 0, 0, maxWidth, 16);
    GatSliceStateRenderer.addViewPx(card, groupPickerAvatar(context, payload), 32, 76, 104, 104);
    GatSliceStateRenderer.addViewPx(card, cardTypeText(context, StringDecoder.decode("").intern(), -15627648), 166, 42, 240, 64);
    TextView titleTxt = text(context, payload.displayTitle(), 16, Color.BLACK, true);
    titleTxt.setGravity(19);
    titleTxt.setSingleLine(true);
    titleTxt.setEllipsize(TextUtils.TruncateAt.END);
    GatSliceStateRenderer.addViewPx(card, titleTxt, 166, 112, maxWidth - 204, 60);
    TextView memberTxt = text(context, payload.memberLine(), 11, -10066330, false);
    memberTxt.setGravity(19);
    memberTxt.setSingleLine(true);
    memberTxt.setEllipsize(TextUtils.TruncateAt.END);
    GatSliceStateRenderer.addViewPx(card, memberTxt, 166, 174, maxWidth - 204, 44);
    View footerLine = new View(context);
    footerLine.setBackgroundColor(-788742);
    GatSliceStateRenderer.addViewPx(card, footerLine, 4, cardH - 76, maxWidth - 8, 56);
    TextView actionTxt = text(context, StringDecoder.decode("").intern(), 11, -9734000, false);
    actionTxt.setGravity(19);
    actionTxt.setSingleLine(true);
    GatSliceStateRenderer.addViewPx(card, actionTxt, 36, cardH - 72, 250, 42);
    TextView timeTxt = text(context, item.timeText, 11, -9734000, false);
    timeTxt.setGravity(21);
    GatSliceStateRenderer.addViewPx(card, timeTxt, maxWidth - 134, cardH - 72, 98, 42);
  }

  private void addGroupCardsFromJson(ArrayList<GroupCardPayload> list, JSONArray array) {
    if (array == null) {
      return;
    }
    for (int i = 0; i < array.length(); ++i) {
      GroupCardPayload groupCardPayload;
      JSONObject object = array.optJSONObject(i);
      if (object != null && (groupCardPayload = GroupCardPayload.fromJson(object)) != null) {
        if (groupCardPayload.chatId <= 0L || containsGroupCard(list, groupCardPayload.chatId)) {
          continue;
        }
        list.add(groupCardPayload);
      }
    }
  }

    private void addGroupCardsFromTelegramDialogs(ArrayList<GroupCardPayload> list) {
        MessagesController controller = MessagesController.getInstance(currentAccount);
        ArrayList<TLRPC.Dialog> dialogs = controller.getDialogs(0);
        if (dialogs == null || dialogs.isEmpty()) {
            dialogs = controller.getAllDialogs();
        }
        if (dialogs == null) {
            return;
        }
        for (TLRPC.Dialog dialog : dialogs) {
            if (dialog == null) {
                continue;
            }
            DialogObject.initDialog(dialog);
            long dialogId = dialog.id != 0L ? dialog.id : DialogObject.getPeerDialogId(dialog.peer);
            if (dialogId != 0L && !DialogObject.isFolderDialogId(dialogId) && !DialogObject.isEncryptedDialog(dialogId)
                    && DialogObject.isChatDialog(dialogId)) {
                long chatId = -dialogId;
                if (chatId > 0L && !containsGroupCard(list, chatId)) {
                    TLRPC.Chat chat = controller.getChat(chatId);
                    if (chat == null) {
                        continue;
                    }
                    list.add(new GroupCardPayload(String.valueOf(chatId), chatId,
                            firstNonEmpty(chat.title, StringDecoder.decode("").intern()),
                            Math.max(0, chat.participants_count),
                            StringDecoder.decode("").intern()));
                }
            }
        }
    }

    private void addRealFallbackMessageBackground(int state) {
        View background = GatChatAppearanceSettings.createBackgroundView(root.getContext(), currentAccount, 0xFFEDEDED);
        int top = stateHasRaisedInputBar(state) ? 1546 : 2200;
        GatSliceStateRenderer.addViewPx(root, background, 0, 327, 1125, Math.max(0, top - 327));
    }

    private void addPhoneCallMessageContent(Context context, FrameLayout root, ChatMessageItem item, int right) {
        boolean shortCall = item.isCompactPhoneCall();
        TextView time = text(context, item.content, 20, 0xFF000000, true);
        time.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        time.setSingleLine(true);
        time.setEllipsize(TextUtils.TruncateAt.END);
        time.setLetterSpacing(0.015f);
        time.setTranslationY(-px(2f));
        GatSliceStateRenderer.addViewPx(root, time, shortCall ? 54 : 53, 0, shortCall ? 186 : 423, 143);
        GatSliceStateRenderer.addViewPx(root, cutImage(context, R.drawable.im_chat_detail_s6_9_x703_y785_w116_h47, ImageView.ScaleType.FIT_XY),
                right - 146, 43, 116, 47);
    }

    private View addMessageAvatarPx(Context context, FrameLayout root, boolean outgoing, int resId, int x, int y, int w, int h) {
        if (!shouldUseRealChatData()) {
            return addAvatarPx(context, root, resId, x, y, w, h);
        }
        View real = realChatUserAvatar(context, outgoing, w / 6f);
        if (real == null) {
            return addAvatarPx(context, root, resId, x, y, w, h);
        }
        GatSliceStateRenderer.addViewPx(root, real, x, y, w, h);
        return real;
    }

    private void addLeftMessage(Context context, int top, String text) {
        bindMessageAvatarClick(context, addAvatar(content, context, R.drawable.im_chat_avatar_nezha, 69, 69, qaMatchPsdMessages ? 10 : 15, qaMatchPsdMessages ? top : top + 5), false);
        FrameLayout bubble = new FrameLayout(context);
        content.addView(bubble, LayoutHelper.createFrame(s(117), s(72), Gravity.LEFT | Gravity.TOP, s(96), s(top), 0, 0));
        bubble.setClickable(true);
        bubble.setOnLongClickListener(v -> {
            showLongPressMode(context, 3, v);
            return true;
        });
        bubble.setBackground(chatBubbleDrawable(false, 0));
        bubble.setElevation(px(2f));
        if (!TextUtils.isEmpty(text)) {
            TextView entity = text(context, text, 16, 0xFF000000, true);
            entity.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            bubble.addView(entity, LayoutHelper.createFrame(s(88), LayoutHelper.MATCH_PARENT, Gravity.LEFT | Gravity.TOP, s(19), 0, 0, 0));
        }
    }

    private void addImageMessageContent(Context context, FrameLayout root, ChatMessageItem item, int outgoingRight, int mainHeight) {
        int y = item.hasReplySummary() ? 82 : 18;
        int imageHeight = mainHeight - y - 78;
        if (!item.hasImageMedia()) {
            TextView placeholder = text(context, StringDecoder.decode("").intern(), 16, 0xFF666666, true);
            placeholder.setGravity(Gravity.CENTER);
            GatSliceStateRenderer.addViewPx(root, placeholder, 18, y, outgoingRight - 36, imageHeight);
            return;
        }
        BackupImageView image = new BackupImageView(context);
        image.setBackground(roundRect(0xFFE6E6E6, 20, 0));
        image.setRoundRadius(px(20f));
        image.setClickable(true);
        disableTapFeedback(image);
        image.setOnClickListener(v -> {
            if (multiSelectMode) {
                toggleMultiSelectedMessage(context, item);
            } else {
                showImagePreview(context, item.sourceMessage);
            }
        });
        image.setOnLongClickListener(v -> {
            selectLongPressMessage(item);
            showLongPressMode(context, longPressModeForMessage(item), v);
            return true;
        });
        bindTelegramImage(image, item.sourceMessage, outgoingRight - 36, imageHeight, true);
        GatSliceStateRenderer.addViewPx(root, image, 18, y, outgoingRight - 36, imageHeight);
    }

    private void addOutgoingReadReceipt(Context context, FrameLayout root, ChatMessageItem item, int outgoingRight, int mainHeight) {
        if (item == null || !item.outgoing) {
            return;
        }
        boolean read = item.sourceMessage == null || !item.sourceMessage.unread;
        ImageView check = cutImage(context, read ? R.drawable.im_chat_check_green_read : R.drawable.im_chat_check_green, ImageView.ScaleType.FIT_CENTER);
        check.setContentDescription(read ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern());
        int rowTop = nativeTextBubbleMetrics(item).footerTopPx;
        GatSliceStateRenderer.addViewPx(root, check, outgoingRight - 90, rowTop + 2, 48, 36);
    }

    private void addPanelHitPx(FrameLayout panel, int x, int y, int width, int height, Runnable action) {
        View hit = new View(panel.getContext());
        hit.setClickable(true);
        hit.setOnClickListener(v -> {
            if (action != null) {
                action.run();
            }
        });
        panel.addView(hit, LayoutHelper.createFrame(sourceDp(width), sourceDp(height), Gravity.LEFT | Gravity.TOP, sourceDp(x), sourceDp(y), 0, 0));
    }

    private void addPanelSeamCover(Context context) {
        int panelHeight = panelHeightDp();
        if (panelHeight <= 0) {
            return;
        }
        int coverHeight = Math.min(5, panelHeight);
        View cover = new View(context);
        cover.setBackgroundColor(0xFFFFFFFF);
        root.addView(cover, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(coverHeight), Gravity.BOTTOM, 0, 0, 0, s(panelHeight - coverHeight)));
        panelSeamCover = cover;
        cover.bringToFront();
    }

    private void addPanelSlicePx(Context context, FrameLayout panel, int resId, int x, int y, int width, int height) {
        panel.addView(cutImage(context, resId, ImageView.ScaleType.FIT_XY),
                LayoutHelper.createFrame(sourceDp(width), sourceDp(height), Gravity.LEFT | Gravity.TOP, sourceDp(x), sourceDp(y), 0, 0));
    }

    private void addPanelTextPx(Context context, FrameLayout panel, String label, int x, int y, int width, int height, int color) {
        TextView view = text(context, label, 18, color, true);
        view.setGravity(Gravity.CENTER);
        view.setSingleLine(true);
        applySafeTinyTextMetrics(view);
        // Enforce a minimum height and keep the text centered on the original box.
        int safeHeight = Math.max(height, 86);
        int safeTop = y - Math.max(0, (safeHeight - height) / 2);
        panel.addView(view, LayoutHelper.createFrame(sourceDp(width), sourceDp(safeHeight), Gravity.LEFT | Gravity.TOP, sourceDp(x), sourceDp(safeTop), 0, 0));
    }

    private void addLongPressImageTarget(Context context, FrameLayout parent, int x, int y) {
        FrameLayout target = new FrameLayout(context);
        target.setAlpha(shouldDimLongPress() ? 0.62f : 1f);
        parent.addView(target, LayoutHelper.createFrame(s(116), s(112), Gravity.LEFT | Gravity.TOP, s(x), s(y), 0, 0));
        target.addView(cutImage(context, R.drawable.im_chat_longpress_image_bubble, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        target.addView(cutImage(context, R.drawable.im_chat_longpress_image_table, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(90), s(82), Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, s(8), 0, 0));
        TextView time = text(context, StringDecoder.decode("").intern(), 18, 0xFF000000, true);
        time.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
        target.addView(time, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(28), Gravity.BOTTOM, 0, 0, s(8), s(5)));
    }

    private void addLongPressTextTarget(Context context, FrameLayout parent, boolean outgoing, int x, int y, String timeText) {
        FrameLayout bubble = new FrameLayout(context);
        bubble.setAlpha(shouldDimLongPress() ? 0.62f : 1f);
        parent.addView(bubble, LayoutHelper.createFrame(s(116), s(72), Gravity.LEFT | Gravity.TOP, s(x), s(y), 0, 0));
        bubble.setBackground(chatBubbleDrawable(!outgoing, 0));
        bubble.setElevation(px(2f));
        TextView time = text(context, timeText, 18, 0xFF000000, true);
        time.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        bubble.addView(time, LayoutHelper.createFrame(s(60), s(28), Gravity.BOTTOM | Gravity.LEFT, s(15), 0, 0, s(5)));
    }

    private void addMoreItem(Context context, FrameLayout panel, int iconResId, String label, int centerX, int top) {
        FrameLayout item = new FrameLayout(context);
        item.setClickable(true);
        item.setOnClickListener(v -> onMoreItemClicked(context, label));
        panel.addView(item, LayoutHelper.createFrame(s(72), s(68), Gravity.LEFT | Gravity.TOP, s(centerX - 36), s(top), 0, 0));
        int iconWidth = morePanelIconWidthDp(iconResId);
        item.addView(cutImage(context, iconResId, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(iconWidth), s(34), Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        TextView text = text(context, label, 18, 0xFF001B72, true);
        text.setGravity(Gravity.CENTER);
        text.setSingleLine(true);
        item.addView(text, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(25), Gravity.BOTTOM));
    }

    private FrameLayout addLongPressPanel(Context context, FrameLayout parent, int resId, int x, int y, int width, int height) {
        FrameLayout panel = new FrameLayout(context);
        panel.setClipChildren(false);
        panel.setClipToPadding(false);
        parent.addView(panel, LayoutHelper.createFrame(s(width), s(height), Gravity.LEFT | Gravity.TOP, s(x), s(y), 0, 0));
        panel.addView(cutImage(context, resId, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        return panel;
    }

    private void addLongPressShortMenu(Context context, FrameLayout parent, int x, int y, int resId, String[] labels, int[] icons) {
        int panelHeight = resId == R.drawable.im_chat_longpress_panel_short3 ? 144 : resId == R.drawable.im_chat_longpress_panel_short4 ? 184 : 225;
        FrameLayout panel = addLongPressPanel(context, parent, resId, x, y, 127, panelHeight);
        parent.addView(cutImage(context, R.drawable.im_chat_longpress_triangle_up, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(17), s(15), Gravity.LEFT | Gravity.TOP, s(x + 57), s(y - 13), 0, 0));
        for (int i = 0; i < labels.length; i++) {
            String label = labels[i];
            addLongPressMenuRow(context, panel, label, icons[i], 14, 13 + i * 40, label.length() > 3 ? 18 : 21);
        }
    }

    private void addLongPressFullMenu(Context context, FrameLayout parent, int x, int y, String[] labels, int[] icons, boolean short3) {
        FrameLayout panel = addLongPressPanel(context, parent, R.drawable.im_chat_longpress_panel_full, x, y, 126, 318);
        for (int i = 0; i < labels.length; i++) {
            String label = labels[i];
            addLongPressMenuRow(context, panel, label, icons[i], 12, 10 + i * 38, label.length() > 3 ? 18 : 21);
        }
        parent.addView(cutImage(context, R.drawable.im_chat_longpress_triangle_right, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(17), s(16), Gravity.LEFT | Gravity.TOP, s(x + 122), s(y + 109), 0, 0));
        if (short3) {
            FrameLayout status = addLongPressPanel(context, parent, R.drawable.im_chat_longpress_panel_short3, x + 133, y + 51, 43, 54);
            addLongPressMiniStatus(context, status, StringDecoder.decode("").intern(), 4);
            addLongPressMiniStatus(context, status, StringDecoder.decode("").intern(), 29);
            parent.addView(cutImage(context, R.drawable.im_chat_longpress_triangle_right, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(12), s(12), Gravity.LEFT | Gravity.TOP, s(x + 126), s(y + 78), 0, 0));
        }
    }

    private void addLongPressMenuRow(Context context, FrameLayout panel, String label, int iconResId, int x, int y, int textSize) {
        FrameLayout row = new FrameLayout(context);
        row.setClickable(true);
        disableTapFeedback(row);
        row.setOnClickListener(v -> onLongPressMenuClicked(context, label));
        int rowHeight = 36;
        panel.addView(row, LayoutHelper.createFrame(s(103), s(rowHeight), Gravity.LEFT | Gravity.TOP, s(x), s(y), 0, 0));
        row.addView(cutImage(context, R.drawable.im_chat_longpress_item_bg, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        row.addView(cutImage(context, iconResId, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(24), s(24), Gravity.LEFT | Gravity.CENTER_VERTICAL, s(9), 0, 0, 0));
        if (label.length() >= 4) {
            textSize = Math.min(textSize, 16);
        } else if (label.length() == 3) {
            textSize = Math.min(textSize, 18);
        }
        int textStart = label.length() >= 4 ? 36 : 42;
        TextView text = text(context, label, textSize, 0xFF000000, true);
        text.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        text.setSingleLine(true);
        row.addView(text, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.LEFT | Gravity.TOP, s(textStart), 0, s(2), 0));
    }

    private void addLongPressMiniStatus(Context context, FrameLayout panel, String text, int y) {
        TextView view = text(context, text, 16, 0xFF000000, true);
        view.setGravity(Gravity.CENTER);
        panel.addView(view, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(21), Gravity.LEFT | Gravity.TOP, 0, s(y), 0, 0));
    }

    private ImageView addImage(FrameLayout root, Context context, int resId, int left, int top, int width, int height, ImageView.ScaleType scaleType) {
        ImageView view = cutImage(context, resId, scaleType);
        addView(root, view, left, top, width, height);
        return view;
    }

    private static final class NativeTextBubbleMetrics {
        final int widthPx;
        final int heightPx;
        final int textWidthPx;
        final int textTopPx;
        final int textHeightPx;
        final int footerTopPx;

        NativeTextBubbleMetrics(int widthPx, int heightPx, int textWidthPx, int textTopPx, int textHeightPx, int footerTopPx) {
            this.widthPx = widthPx;
            this.heightPx = heightPx;
            this.textWidthPx = textWidthPx;
            this.textTopPx = textTopPx;
            this.textHeightPx = textHeightPx;
            this.footerTopPx = footerTopPx;
        }
    }

    private void addRealMessageBubble(Context context, FrameLayout parent, ChatMessageItem message, int topPx, int heightPx) {
        if (message != null && message.isRecallNotice()) {
            TextView notice = text(context, message.recallNoticeText(), 12, 0xFF777777, false);
            notice.setGravity(Gravity.CENTER);
            GatSliceStateRenderer.addViewPx(parent, notice, 120, topPx, 885, heightPx);
            return;
        }
        boolean outgoing = message.outgoing;
        int avatarX = outgoing ? 969 : 24;
        boolean phoneCall = message.isPhoneCall();
        boolean redPacket = message.isRedPacket();
        boolean transfer = message.isTransfer();
        boolean financeOrder = message.isFinanceOrder();
        boolean contactCard = message.isContactCard();
        boolean groupCard = message.isGroupCard();
        boolean file = message.isFile();
        boolean burnAfterReading = message.isBurnAfterReading();
        boolean shakeMessage = message.isShakeMessage();
        // Card-like messages draw their own background and skip the text footer
        boolean specialMessage = redPacket || transfer || financeOrder || contactCard || groupCard || file || burnAfterReading || shakeMessage;
        int bubbleWidth = redPacket || transfer ? 520 : financeOrder ? 720 : contactCard || groupCard ? 550 : file ? 520 : burnAfterReading ? 500 : shakeMessage ? 500 : phoneCall ? message.phoneCallBubbleWidthPx() : message.isImage() ? imageBubbleSizePx(message)[0] : message.isVoiceMessage() ? 520 : nativeTextBubbleMetrics(message).widthPx;
        int bubbleX = shakeMessage ? (1125 - bubbleWidth) / 2 : outgoing ? 951 - bubbleWidth : 174;
        if (!shakeMessage) {
            int avatarTopPx = Math.max(0, heightPx - 132);
            View avatarView = addMessageAvatarPx(context, parent, outgoing, outgoing ? R.drawable.im_chat_avatar_duck : R.drawable.im_chat_avatar_nezha, avatarX, topPx + avatarTopPx, 132, 132);
            bindMessageAvatarClick(context, avatarView, outgoing);
        }

        FrameLayout bubble = new FrameLayout(context);
        boolean multiSelected = isMultiSelected(message);
        if (specialMessage) {
            bubble.setBackgroundColor(Color.TRANSPARENT);
        } else if (phoneCall && outgoing) {
            bubble.setBackgroundResource(message.isCompactPhoneCall() ? R.drawable.im_chat_detail_s6_10_x433_y742_w416_h143 : R.drawable.im_chat_detail_s6_7_x199_y1025_w650_h143);
        } else {
            applyNativeMessageBubbleBackground(context, bubble, outgoing, message.isImage());
        }
        bubble.setClickable(true);
        disableTapFeedback(bubble);
        bubble.setOnClickListener(v -> handleMessageBubbleClick(context, message));
        bubble.setOnLongClickListener(v -> {
            selectLongPressMessage(message);
            if (message.isPlayableAudio()) {
                showVoiceMessageActions(context, message);
                return true;
            }
            showLongPressMode(context, longPressModeForMessage(message), v);
            return true;
        });
        GatSliceStateRenderer.addViewPx(parent, bubble, bubbleX, topPx, bubbleWidth, heightPx);
        if (!specialMessage && multiSelected) {
            View selectedOverlay = new View(context);
            selectedOverlay.setBackground(roundRect(Color.TRANSPARENT, 18, 0xFF168DFF));
            bubble.addView(selectedOverlay, LayoutHelper.createFrame(-1, -1));
        }
        int messageId = messageIntId(message);
        if (multiSelectMode && messageId > 0 && !message.isVoiceMessage()) {
            multiSelectMessageItems.put(messageId, message);
            multiSelectBubbleViews.put(messageId, bubble);
        }

        boolean hasDuration = message.hasDuration();
        if (message.hasReplySummary()) {
            View replyPipe = new View(context);
            replyPipe.setBackgroundColor(0xFF1E88FF);
            GatSliceStateRenderer.addViewPx(bubble, replyPipe, 30, 26, 6, 42);
            TextView replyText = text(context, message.replySummary, 12, 0xFF2F5F9F, true);
            replyText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            replyText.setSingleLine(true);
            replyText.setEllipsize(TextUtils.TruncateAt.END);
            GatSliceStateRenderer.addViewPx(bubble, replyText, 48, 24, bubbleWidth - 86, 46);
        }

        if (phoneCall) {
            addPhoneCallMessageContent(context, bubble, message, bubbleWidth);
        } else if (redPacket) {
            addRedPacketMessageContent(context, bubble, message, bubbleWidth, heightPx);
        } else if (transfer) {
            addTransferMessageContent(context, bubble, message, bubbleWidth, heightPx);
        } else if (financeOrder) {
            addFinanceOrderMessageContent(context, bubble, message, bubbleWidth, heightPx);
        } else if (contactCard) {
            addContactCardMessageContent(context, bubble, message, bubbleWidth, heightPx);
        } else if (groupCard) {
            addGroupCardMessageContent(context, bubble, message, bubbleWidth, heightPx);
        } else if (file) {
            addFileMessageContent(context, bubble, message, bubbleWidth, heightPx);
        } else if (burnAfterReading) {
            addBurnAfterReadingMessageContent(context, bubble, message, bubbleWidth, heightPx);
        } else if (shakeMessage) {
            addShakeMessageContent(context, bubble, message, bubbleWidth, heightPx);
        } else if (message.isVoiceMessage()) {
            addVoiceMessageContent(context, bubble, message, bubbleWidth, heightPx);
        } else if (message.isImage()) {
            addImageMessageContent(context, bubble, message, bubbleWidth, heightPx);
        } else {
            NativeTextBubbleMetrics textMetrics = nativeTextBubbleMetrics(message);
            TextView content = text(context, message.content, 16, Theme.getColor(outgoing ? Theme.key_chat_messageTextOut : Theme.key_chat_messageTextIn), false);
            configureNativeMessageTextView(content);
            GatSliceStateRenderer.addViewPx(bubble, content, 36, textMetrics.textTopPx, textMetrics.textWidthPx, textMetrics.textHeightPx);
        }
        if (!specialMessage && hasDuration && !message.isVoiceMessage() && !phoneCall) {
            TextView duration = text(context, message.durationText, 12, 0xFF5C5C5C, false);
            duration.setGravity(Gravity.LEFT);
            GatSliceStateRenderer.addViewPx(bubble, duration, 42, heightPx - 76, 120, 40);
        }
        if (!specialMessage && !message.isVoiceMessage() && !phoneCall) {
            int timeRightInset = outgoing ? 54 : 0;
            int timeColor = Theme.getColor(outgoing ? Theme.key_chat_outTimeText : Theme.key_chat_inTimeText);
            TextView time = text(context, message.timeText, 11, timeColor, false);
            time.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            GatSliceStateRenderer.addViewPx(bubble, time, 36, nativeTextBubbleMetrics(message).footerTopPx, bubbleWidth - 78 - timeRightInset, 39);
            addOutgoingReadReceipt(context, bubble, message, bubbleWidth, heightPx);
        }
        if (multiSelectMode && !message.isVoiceMessage()) {
            String selectorText = multiSelected ? StringDecoder.decode("").intern() : "";
            TextView selector = text(context, selectorText, 16, 0xFFFFFFFF, true);
            selector.setGravity(Gravity.CENTER);
            selector.setBackground(roundRect(multiSelected ? 0xFF168DFF : 0xFFFFFFFF, 12, 0xFF168DFF));
            selector.setClickable(true);
            selector.setOnClickListener(v -> toggleMultiSelectedMessage(context, message));
            disableTapFeedback(selector);
            if (messageId > 0) {
                multiSelectSelectorViews.put(messageId, selector);
            }
            int selectorX = outgoing ? bubbleX - 46 : bubbleX + bubbleWidth + 16;
            GatSliceStateRenderer.addViewPx(parent, selector, selectorX, topPx + Math.max(24, heightPx / 2 - 18), 36, 36);
        }
    }

    private void addRealMessageLayer(Context context, int messageShiftPx) {
        multiSelectMessageItems.clear();
        multiSelectBubbleViews.clear();
        multiSelectNativeCells.clear();
        multiSelectSelectorViews.clear();
        realMessageScrollView = null;
        realMessageContentView = null;
        realMessageNextTopPx = 0;
        realMessageBottomInsetPx = 0;
        FrameLayout layer = new FrameLayout(context);
        layer.setClipChildren(false);
        layer.setClipToPadding(false);
        FrameLayout.LayoutParams layerParams = new FrameLayout.LayoutParams(-1, -1, Gravity.LEFT | Gravity.TOP);
        layerParams.topMargin = AndroidUtilities.dp(s(108));
        layerParams.bottomMargin = inputStackBottomMarginPx(panelHeightDp() + 80);
        root.addView(layer, layerParams);
        content = layer;
        realMessageLayerView = layer;

        if (chatMessages.isEmpty() && (chatHistoryLoading || !chatHistoryLoaded)) {
            return;
        }
        if (!TextUtils.isEmpty(chatErrorText) && chatMessages.isEmpty()) {
            addCenteredStateText(context, layer, chatErrorText);
            return;
        }
        if (chatMessages.isEmpty()) {
            addCenteredStateText(context, layer, StringDecoder.decode("").intern());
            return;
        }

        GatChatMessageScrollView scrollView = new GatChatMessageScrollView(context);
        scrollView.setClipChildren(false);
        scrollView.setClipToPadding(false);
        scrollView.setFillViewport(true);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scrollView.setVerticalScrollBarEnabled(false);
        layer.addView(scrollView, LayoutHelper.createFrame(-1, -1));

        LinearLayout messagesLayout = new LinearLayout(context);
        messagesLayout.setOrientation(LinearLayout.VERTICAL);
        messagesLayout.setClipChildren(false);
        messagesLayout.setClipToPadding(false);
        messagesLayout.setPadding(0, AndroidUtilities.dp(sourceDp(51)), 0, AndroidUtilities.dp(sourceDp(192)));
        Theme.createChatResources(context, false);
        for (ChatMessageItem message : chatMessages) {
            addRealMessageRow(context, messagesLayout, message);
        }
        scrollView.addView(messagesLayout, new FrameLayout.LayoutParams(-1, -2));
        realMessageScrollView = scrollView;
        realMessageContentView = messagesLayout;
        realMessageNextTopPx = 0;
        realMessageBottomInsetPx = 192;
        scrollView.pinToBottomOnNextLayout();
    }

    /*
     * Builds one chat message row at a time and appends it to a vertical LinearLayout. When a
     * MessageObject is available and allowed, the row wraps the app's ChatMessageCell. That cell's
     * delegate sends long presses, image taps and avatar taps back to this fragment, and leaves every
     * other callback at the interface default. Otherwise a custom bubble is drawn into a plain
     * FrameLayout. The multiSelectMode flag is read both while a row is built and later inside the
     * cell's callbacks. Margins, avatars, checkboxes and tap overlays are fixed when a row is built,
     * so rows must be rebuilt after the mode changes. In multi-select mode each selectable row
     * registers its item and cell in two maps keyed by message id.
     */
    /*
     * Fragment shown as a tab that also listens to NotificationCenter events; here it turns chat items
     * into row views for a LinearLayout list.
     */

    /**
     * Appends exactly one row to list for item, either a native ChatMessageCell row or a custom
     * bubble row. The early return at the end of the native branch keeps the fallback from also
     * adding a row.
     */
    private void addRealMessageRow(Context context, LinearLayout list, ChatMessageItem item) {
        MessageObject nativeMessageObject = nativeMessageObject(item);
        // The MessageObject found above is passed to the check, so the native branch always runs
        // with the value it was checked against. The delegate callbacks later read this same
        // captured object.
        boolean useNativeChatCell = shouldUseNativeMessageCell(item, nativeMessageObject);
        if (useNativeChatCell) {
            // Anonymous subclass that always answers false to isNeedAuthorName, so the cell never
            // asks to draw a sender name above the bubble.
            ChatMessageCell cell = new ChatMessageCell(context, currentAccount) {
                @Override
                protected boolean isNeedAuthorName() {
                    return false;
                }
            };
            // The cell is placed directly in a FrameLayout inside a LinearLayout rather than in a
            // recycling list. It is set up with these flags before a delegate or message is given
            // to it.
            cell.shouldCheckVisibleOnScreen = false;
            cell.setFullyDraw(true);
            cell.isChat = false;
            cell.setAllowAssistant(true);
            // Only canPerformActions, didLongPress, didPressImage and didPressUserAvatar have
            // their own behavior. Every later override just calls the interface's default method,
            // so changing one of those behaviors means replacing its super call.
            cell.setDelegate(new ChatMessageCell.ChatMessageCellDelegate() {
                @Override
                public boolean canPerformActions() {
                    // While multi-select is on, the cell reports that actions cannot be performed,
                    // and the tap overlay added below handles selection instead.
                    return !multiSelectMode;
                }

                @Override
                public void didLongPress(ChatMessageCell cellRef, float x, float y) {
                    // The item is recorded as the long-press selection before the long-press UI
                    // opens for it. The UI also gets the pressed cell.
                    selectLongPressMessage(item);
                    showLongPressMode(context, longPressModeForMessage(item), cellRef);
                }

                @Override
                public void didPressImage(ChatMessageCell cellRef, float x, float y, boolean fullPreview) {
                    // Stickers and items without image media ignore image taps, so only real image
                    // media opens the preview, built from item.sourceMessage.
                    if (nativeMessageObject.isAnyKindOfSticker() || !item.hasImageMedia()) {
                        return;
                    }
                    showImagePreview(context, item.sourceMessage);
                }

                @Override
                public void didPressUserAvatar(ChatMessageCell cellRef, TLRPC.User user, float x, float y, boolean fromName) {
                    // The tapped user from the cell is ignored; which profile opens depends only
                    // on whether the item is outgoing.
                    openAvatarProfile(context, item.outgoing);
                }

                // From here to the end of the delegate, each method forwards to the
                // ChatMessageCell.ChatMessageCellDelegate default with the same arguments and adds
                // nothing.
                @Override
                public boolean canDrawOutboundsContent() { return ChatMessageCell.ChatMessageCellDelegate.super.canDrawOutboundsContent(); }

                @Override
                public boolean canPerformReply() { return ChatMessageCell.ChatMessageCellDelegate.super.canPerformReply(); }

                @Override
                public void didLongPressBotButton(ChatMessageCell cell, TLRPC.KeyboardButton button) { ChatMessageCell.ChatMessageCellDelegate.super.didLongPressBotButton(cell, button); }

                @Override
                public boolean didLongPressChannelAvatar(ChatMessageCell cell, TLRPC.Chat chat, int postId, float touchX, float touchY) { return ChatMessageCell.ChatMessageCellDelegate.super.didLongPressChannelAvatar(cell, chat, postId, touchX, touchY); }

                @Override
                public void didLongPressCustomBotButton(ChatMessageCell cell, BotInlineKeyboard.ButtonCustom button) { ChatMessageCell.ChatMessageCellDelegate.super.didLongPressCustomBotButton(cell, button); }

                @Override
                public boolean didLongPressToDoButton(ChatMessageCell cell, TLRPC.TodoItem task) { return ChatMessageCell.ChatMessageCellDelegate.super.didLongPressToDoButton(cell, task); }

                @Override
                public boolean didLongPressUserAvatar(ChatMessageCell cell, TLRPC.User user, float touchX, float touchY) { return ChatMessageCell.ChatMessageCellDelegate.super.didLongPressUserAvatar(cell, user, touchX, touchY); }

                @Override
                public void didPressAboutRevenueSharingAds() { ChatMessageCell.ChatMessageCellDelegate.super.didPressAboutRevenueSharingAds(); }

                @Override
                public void didPressAdmin(ChatMessageCell cell) { ChatMessageCell.ChatMessageCellDelegate.super.didPressAdmin(cell); }

                @Override
                public boolean didPressAnimatedEmoji(ChatMessageCell cell, AnimatedEmojiSpan span) { return ChatMessageCell.ChatMessageCellDelegate.super.didPressAnimatedEmoji(cell, span); }

                @Override
                public void didPressBoostCounter(ChatMessageCell cell) { ChatMessageCell.ChatMessageCellDelegate.super.didPressBoostCounter(cell); }

                @Override
                public void didPressBotButton(ChatMessageCell cell, TLRPC.KeyboardButton button) { ChatMessageCell.ChatMessageCellDelegate.super.didPressBotButton(cell, button); }

                @Override
                public void didPressCancelSendButton(ChatMessageCell cell) { ChatMessageCell.ChatMessageCellDelegate.super.didPressCancelSendButton(cell); }

                @Override
                public void didPressChannelAvatar(ChatMessageCell cell, TLRPC.Chat chat, int postId, float touchX, float touchY, boolean asForward) { ChatMessageCell.ChatMessageCellDelegate.super.didPressChannelAvatar(cell, chat, postId, touchX, touchY, asForward); }

                @Override
                public void didPressChannelRecommendation(ChatMessageCell cell, TLObject chat, boolean longPress) { ChatMessageCell.ChatMessageCellDelegate.super.didPressChannelRecommendation(cell, chat, longPress); }

                @Override
                public void didPressChannelRecommendationsClose(ChatMessageCell cell) { ChatMessageCell.ChatMessageCellDelegate.super.didPressChannelRecommendationsClose(cell); }

                @Override
                public void didPressCodeCopy(ChatMessageCell cell, MessageObject.TextLayoutBlock block) { ChatMessageCell.ChatMessageCellDelegate.super.didPressCodeCopy(cell, block); }

                @Override
                public void didPressCommentButton(ChatMessageCell cell) { ChatMessageCell.ChatMessageCellDelegate.super.didPressCommentButton(cell); }

                @Override
                public void didPressCustomBotButton(ChatMessageCell cell, BotInlineKeyboard.ButtonCustom button) { ChatMessageCell.ChatMessageCellDelegate.super.didPressCustomBotButton(cell, button); }

                @Override
                public void didPressDialogButton(ChatMessageCell cell) { ChatMessageCell.ChatMessageCellDelegate.super.didPressDialogButton(cell); }

                @Override
                public void didPressEffect(ChatMessageCell cell) { ChatMessageCell.ChatMessageCellDelegate.super.didPressEffect(cell); }

                @Override
                public void didPressEmojiStatus() { ChatMessageCell.ChatMessageCellDelegate.super.didPressEmojiStatus(); }

                @Override
                public void didPressExtendedMediaPreview(ChatMessageCell cell, TLRPC.KeyboardButton button) { ChatMessageCell.ChatMessageCellDelegate.super.didPressExtendedMediaPreview(cell, button); }

                @Override
                public void didPressFactCheck(ChatMessageCell cell) { ChatMessageCell.ChatMessageCellDelegate.super.didPressFactCheck(cell); }

                @Override
                public void didPressFactCheckWhat(ChatMessageCell cell, int cx, int cy) { ChatMessageCell.ChatMessageCellDelegate.super.didPressFactCheckWhat(cell, cx, cy); }

                @Override
                public void didPressGiveawayChatButton(ChatMessageCell cell, int pressedPos) { ChatMessageCell.ChatMessageCellDelegate.super.didPressGiveawayChatButton(cell, pressedPos); }

                @Override
                public void didPressGroupImage(ChatMessageCell cell, ImageReceiver imageReceiver, TLRPC.MessageExtendedMedia media, float x, float y) { ChatMessageCell.ChatMessageCellDelegate.super.didPressGroupImage(cell, imageReceiver, media, x, y); }

                @Override
                public void didPressHiddenForward(ChatMessageCell cell) { ChatMessageCell.ChatMessageCellDelegate.super.didPressHiddenForward(cell); }

                @Override
                public void didPressHint(ChatMessageCell cell, int type) { ChatMessageCell.ChatMessageCellDelegate.super.didPressHint(cell, type); }

                @Override
                public void didPressInstantButton(ChatMessageCell cell, int type) { ChatMessageCell.ChatMessageCellDelegate.super.didPressInstantButton(cell, type); }

                @Override
                public void didPressMoreChannelRecommendations(ChatMessageCell cell) { ChatMessageCell.ChatMessageCellDelegate.super.didPressMoreChannelRecommendations(cell); }

                @Override
                public void didPressOther(ChatMessageCell cell, float otherX, float otherY) { ChatMessageCell.ChatMessageCellDelegate.super.didPressOther(cell, otherX, otherY); }

                @Override
                public void didPressReaction(ChatMessageCell cell, TLRPC.ReactionCount reaction, boolean longPress, float x, float y) { ChatMessageCell.ChatMessageCellDelegate.super.didPressReaction(cell, reaction, longPress, x, y); }

                @Override
                public void didPressReplyMessage(ChatMessageCell cell, int id, float x, float y, boolean longPress) { ChatMessageCell.ChatMessageCellDelegate.super.didPressReplyMessage(cell, id, x, y, longPress); }

                @Override
                public void didPressRevealSensitiveContent(ChatMessageCell cell) { ChatMessageCell.ChatMessageCellDelegate.super.didPressRevealSensitiveContent(cell); }

                @Override
                public void didPressSideButton(ChatMessageCell cell) { ChatMessageCell.ChatMessageCellDelegate.super.didPressSideButton(cell); }

                @Override
                public void didPressSponsoredClose(ChatMessageCell cell) { ChatMessageCell.ChatMessageCellDelegate.super.didPressSponsoredClose(cell); }

                @Override
                public void didPressSponsoredInfo(ChatMessageCell cell, float x, float y) { ChatMessageCell.ChatMessageCellDelegate.super.didPressSponsoredInfo(cell, x, y); }

                @Override
                public void didPressSummarize(ChatMessageCell cell, boolean longPress) { ChatMessageCell.ChatMessageCellDelegate.super.didPressSummarize(cell, longPress); }

                @Override
                public void didPressTime(ChatMessageCell cell) { ChatMessageCell.ChatMessageCellDelegate.super.didPressTime(cell); }

                @Override
                public boolean didPressToDoButton(ChatMessageCell cell, TLRPC.TodoItem task, boolean enable) { return ChatMessageCell.ChatMessageCellDelegate.super.didPressToDoButton(cell, task, enable); }

                @Override
                public void didPressTopicButton(ChatMessageCell cell) { ChatMessageCell.ChatMessageCellDelegate.super.didPressTopicButton(cell); }

                @Override
                public void didPressUrl(ChatMessageCell cell, CharacterStyle url, boolean longPress) { ChatMessageCell.ChatMessageCellDelegate.super.didPressUrl(cell, url, longPress); }

                @Override
                public void didPressUserStatus(ChatMessageCell cell, TLRPC.User user, TLRPC.Document document, String giftSlug) { ChatMessageCell.ChatMessageCellDelegate.super.didPressUserStatus(cell, user, document, giftSlug); }

                @Override
                public void didPressViaBot(ChatMessageCell cell, String username) { ChatMessageCell.ChatMessageCellDelegate.super.didPressViaBot(cell, username); }

                @Override
                public void didPressViaBotNotInline(ChatMessageCell cell, long botId) { ChatMessageCell.ChatMessageCellDelegate.super.didPressViaBotNotInline(cell, botId); }

                @Override
                public void didPressVoteButtons(ChatMessageCell cell, ArrayList buttons, int showCount, int x, int y) { ChatMessageCell.ChatMessageCellDelegate.super.didPressVoteButtons(cell, buttons, showCount, x, y); }

                @Override
                public void didPressWebPage(ChatMessageCell cell, TLRPC.WebPage webpage, String url, boolean safe) { ChatMessageCell.ChatMessageCellDelegate.super.didPressWebPage(cell, webpage, url, safe); }

                @Override
                public void didQuickShareEnd(ChatMessageCell cell, float x, float y) { ChatMessageCell.ChatMessageCellDelegate.super.didQuickShareEnd(cell, x, y); }

                @Override
                public void didQuickShareMove(ChatMessageCell cell, float x, float y) { ChatMessageCell.ChatMessageCellDelegate.super.didQuickShareMove(cell, x, y); }

                @Override
                public void didQuickShareStart(ChatMessageCell cell, float x, float y) { ChatMessageCell.ChatMessageCellDelegate.super.didQuickShareStart(cell, x, y); }

                @Override
                public void didStartVideoStream(MessageObject message) { ChatMessageCell.ChatMessageCellDelegate.super.didStartVideoStream(message); }

                @Override
                public boolean doNotShowLoadingReply(MessageObject message) { return ChatMessageCell.ChatMessageCellDelegate.super.doNotShowLoadingReply(message); }

                @Override
                public boolean drawingVideoPlayerContainer() { return ChatMessageCell.ChatMessageCellDelegate.super.drawingVideoPlayerContainer(); }

                @Override
                public void forceUpdate(ChatMessageCell cell, boolean anchorScroll) { ChatMessageCell.ChatMessageCellDelegate.super.forceUpdate(cell, anchorScroll); }

                @Override
                public void forceUpdateNoAnimation(ChatMessageCell cell, boolean anchorScroll) { ChatMessageCell.ChatMessageCellDelegate.super.forceUpdateNoAnimation(cell, anchorScroll); }

                @Override
                public String getAdminRank(long uid) { return ChatMessageCell.ChatMessageCellDelegate.super.getAdminRank(uid); }

                @Override
                public PinchToZoomHelper getPinchToZoomHelper() { return ChatMessageCell.ChatMessageCellDelegate.super.getPinchToZoomHelper(); }

                @Override
                public String getProgressLoadingBotButtonUrl(ChatMessageCell cell) { return ChatMessageCell.ChatMessageCellDelegate.super.getProgressLoadingBotButtonUrl(cell); }

                @Override
                public CharacterStyle getProgressLoadingLink(ChatMessageCell cell) { return ChatMessageCell.ChatMessageCellDelegate.super.getProgressLoadingLink(cell); }

                @Override
                public TextSelectionHelper.ChatListTextSelectionHelper getTextSelectionHelper() { return ChatMessageCell.ChatMessageCellDelegate.super.getTextSelectionHelper(); }

                @Override
                public boolean hasSelectedMessages() { return ChatMessageCell.ChatMessageCellDelegate.super.hasSelectedMessages(); }

                @Override
                public void invalidateBlur() { ChatMessageCell.ChatMessageCellDelegate.super.invalidateBlur(); }

                @Override
                public boolean isAdmin(long uid) { return ChatMessageCell.ChatMessageCellDelegate.super.isAdmin(uid); }

                @Override
                public boolean isLandscape() { return ChatMessageCell.ChatMessageCellDelegate.super.isLandscape(); }

                @Override
                public boolean isOwner(long uid) { return ChatMessageCell.ChatMessageCellDelegate.super.isOwner(uid); }

                @Override
                public boolean isProgressLoading(ChatMessageCell cell, int type) { return ChatMessageCell.ChatMessageCellDelegate.super.isProgressLoading(cell, type); }

                @Override
                public boolean isReplyOrSelf() { return ChatMessageCell.ChatMessageCellDelegate.super.isReplyOrSelf(); }

                @Override
                public boolean keyboardIsOpened() { return ChatMessageCell.ChatMessageCellDelegate.super.keyboardIsOpened(); }

                @Override
                public void needOpenWebView(MessageObject message, String url, String title, String description, String originalUrl, int w, int h) { ChatMessageCell.ChatMessageCellDelegate.super.needOpenWebView(message, url, title, description, originalUrl, w, h); }

                @Override
                public boolean needPlayMessage(ChatMessageCell cell, MessageObject messageObject, boolean muted) { return ChatMessageCell.ChatMessageCellDelegate.super.needPlayMessage(cell, messageObject, muted); }

                @Override
                public void needReloadPolls() { ChatMessageCell.ChatMessageCellDelegate.super.needReloadPolls(); }

                @Override
                public void needShowPremiumBulletin(int type) { ChatMessageCell.ChatMessageCellDelegate.super.needShowPremiumBulletin(type); }

                @Override
                public void needShowPremiumFeatures(String source) { ChatMessageCell.ChatMessageCellDelegate.super.needShowPremiumFeatures(source); }

                @Override
                public boolean onAccessibilityAction(int action, Bundle arguments) { return ChatMessageCell.ChatMessageCellDelegate.super.onAccessibilityAction(action, arguments); }

                @Override
                public void onDiceFinished() { ChatMessageCell.ChatMessageCellDelegate.super.onDiceFinished(); }

                @Override
                public void setShouldNotRepeatSticker(MessageObject message) { ChatMessageCell.ChatMessageCellDelegate.super.setShouldNotRepeatSticker(message); }

                @Override
                public boolean shouldDrawThreadProgress(ChatMessageCell cell, boolean delayed) { return ChatMessageCell.ChatMessageCellDelegate.super.shouldDrawThreadProgress(cell, delayed); }

                @Override
                public boolean shouldRepeatSticker(MessageObject message) { return ChatMessageCell.ChatMessageCellDelegate.super.shouldRepeatSticker(message); }

                @Override
                public boolean shouldShowAdminTag() { return ChatMessageCell.ChatMessageCellDelegate.super.shouldShowAdminTag(); }

                @Override
                public boolean shouldShowDialogButton(ChatMessageCell cell) { return ChatMessageCell.ChatMessageCellDelegate.super.shouldShowDialogButton(cell); }

                @Override
                public boolean shouldShowTopicButton(ChatMessageCell cell) { return ChatMessageCell.ChatMessageCellDelegate.super.shouldShowTopicButton(cell); }

                @Override
                public boolean useCurrentAdminRank() { return ChatMessageCell.ChatMessageCellDelegate.super.useCurrentAdminRank(); }

                @Override
                public void videoTimerReached() { ChatMessageCell.ChatMessageCellDelegate.super.videoTimerReached(); }
            });
            // The message object is bound only after the delegate is set, with a null second
            // argument and all four boolean flags false.
            cell.setMessageObject(nativeMessageObject, null, false, false, false, false);
            // The id is needed below: only ids greater than zero are registered for multi-select.
            int messageId = messageIntId(item);
            boolean selected = isMultiSelected(item);
            // The checkbox shows only in multi-select mode and never for voice messages. The draw
            // override and the overlay below use the same test.
            cell.setCheckBoxVisible(multiSelectMode && !item.isVoiceMessage(), false);
            // Checked state and its second flag both follow isMultiSelected; the final false sets
            // the state without animation.
            cell.setChecked(selected, selected, false);
            cell.setDrawSelectionBackground(selected);
            // Outside multi-select the first argument is true and the second false. Inside it, the
            // first is false and the second mirrors the selection, for example false, true for a
            // selected message.
            cell.setCheckPressed(!multiSelectMode, multiSelectMode && selected);

            // The checkbox is drawn after the children, so it lies on top of the cell's content
            // instead of being covered by it.
            FrameLayout messageRow = new FrameLayout(context) {
                @Override
                protected void dispatchDraw(Canvas canvas) {
                    super.dispatchDraw(canvas);
                    if (multiSelectMode && !item.isVoiceMessage()) {
                        cell.drawCheckBox(canvas);
                    }
                }
            };
            // Clipping is turned off so the cell's content and the checkbox drawn in dispatchDraw
            // can extend past the row's bounds.
            messageRow.setClipChildren(false);
            messageRow.setClipToPadding(false);
            // 48dp is room for the 42dp avatar plus its 6dp side margin, so the bubble never sits
            // under the avatar.
            int avatarInset = AndroidUtilities.dp(48);
            FrameLayout.LayoutParams messageParams =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // For an incoming message outside multi-select the margins are left 48dp and right 0.
            // For an outgoing one they are left 0 and right 48dp. In multi-select both are 0,
            // because no avatar is added.
            messageParams.leftMargin = !multiSelectMode && !item.outgoing ? avatarInset : 0;
            messageParams.rightMargin = multiSelectMode || !item.outgoing ? 0 : avatarInset;
            messageRow.addView(cell, messageParams);

            // Avatars are added only outside multi-select, which matches the zero margins set
            // above for that mode.
            if (!multiSelectMode) {
                View avatarView = realChatUserAvatar(context, item.outgoing, 21);
                // When no real user avatar view is returned, a bundled drawable is used instead,
                // chosen by direction and clipped to a circle.
                if (avatarView == null) {
                    CircleClipImageView imageAvatar = new CircleClipImageView(context);
                    avatarView = imageAvatar;
                    imageAvatar.setImageResource(item.outgoing ? R.drawable.im_chat_avatar_duck : R.drawable.im_chat_avatar_nezha);
                    imageAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                if (avatarView != null) {
                    // A square 42dp box is pinned to the bottom corner on the message's side, so
                    // the circle clip gives a round avatar level with the bubble's bottom.
                    FrameLayout.LayoutParams avatarParams = new FrameLayout.LayoutParams(
                        AndroidUtilities.dp(42),
                        AndroidUtilities.dp(42),
                        (item.outgoing ? Gravity.RIGHT : Gravity.LEFT) | Gravity.BOTTOM
                    );
                    // The 6dp gap is on the outer edge only: left for incoming, right for
                    // outgoing.
                    avatarParams.leftMargin = item.outgoing ? 0 : AndroidUtilities.dp(6);
                    avatarParams.rightMargin = item.outgoing ? AndroidUtilities.dp(6) : 0;
                    avatarParams.bottomMargin = AndroidUtilities.dp(4);
                    messageRow.addView(avatarView, avatarParams);
                    // The avatar view's own click handling is set up after it is added, using the
                    // same outgoing flag as the cell's didPressUserAvatar.
                    bindMessageAvatarClick(context, avatarView, item.outgoing);
                }
            }

            // This repeats the checkbox condition and also requires a positive id. A row with id 0
            // or less shows a checkbox but gets no overlay and no map entry, so it cannot be
            // toggled here.
            if (multiSelectMode && messageId > 0 && !item.isVoiceMessage()) {
                multiSelectMessageItems.put(messageId, item);
                multiSelectNativeCells.put(messageId, cell);
                // Transparent overlay that toggles the message's selection instead of passing taps to the cell.
                View clickLayer = new View(context);
                // Being clickable, the overlay takes the taps itself and the cell under it never
                // receives them.
                clickLayer.setClickable(true);
                disableTapFeedback(clickLayer);
                // A tap toggles the selection of item, the same object stored in
                // multiSelectMessageItems under messageId.
                clickLayer.setOnClickListener(view -> toggleMultiSelectedMessage(context, item));
                // The overlay is added last, so it is the top child and covers the cell and the
                // avatar area across the whole row.
                messageRow.addView(clickLayer, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                ));
            }

            // The row's height wraps the cell, so the cell's own measured height decides how tall
            // each native row is.
            list.addView(messageRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            // Ends the native branch so the fallback bubble is not added as a second row.
            return;
        }

        // The fallback bubble gets rowHeight from messageBubbleHeightPx and is placed at offset 0
        // in its row.
        int rowHeight = messageBubbleHeightPx(item);
        FrameLayout row = new FrameLayout(context);
        // Clipping is turned off so the bubble can draw beyond the row when its height is greater
        // than the row's fixed height.
        row.setClipChildren(false);
        row.setClipToPadding(false);
        addRealMessageBubble(context, row, item, 0, rowHeight);
        // The row height is set on its own, from messageRowStepPx converted by sourceDp and then
        // dp. It does not come from rowHeight, so the two values can differ.
        list.addView(row, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            AndroidUtilities.dp(sourceDp(messageRowStepPx(item)))
        ));
    }

    private void addRealPanelOverlay(Context context, int focusedChild) {
        realPanelLayer = null;
        if (panelMode == PANEL_NONE || focusedChild == 7) {
            return;
        }
        realPanelLayer = new MorePanelSwipeFrameLayout(context);
        realPanelLayer.setClipChildren(false);
        realPanelLayer.setClipToPadding(false);
        root.addView(realPanelLayer, LayoutHelper.createFrame(-1, -1));
        activeBottomPanel = realPanelLayer;
        drawRealPanelLayer(context);
    }

    private void addRealTitleOverlay(Context context) {
        FrameLayout layout = new FrameLayout(context);
        layout.setBackgroundColor(0xffffffff);
        layout.setClickable(true);
        layout.setOnClickListener(v -> openChatInfo());
        GatSliceStateRenderer.addViewPx(root, layout, 330, 186, 465, 130);

        topTitleTextView = text(context, chatTitle(), 19, 0xff000000, true);
        topTitleTextView.setGravity(Gravity.CENTER);
        topTitleTextView.setSingleLine(true);
        topTitleTextView.setEllipsize(TextUtils.TruncateAt.END);
        layout.addView(topTitleTextView, LayoutHelper.createFrame(-1, s(25), Gravity.TOP | Gravity.CENTER_HORIZONTAL, s(20), s(1), s(20), 0));

        topStatusTextView = text(context, topStatusText(), 11, topStatusColor(), false);
        topStatusTextView.setGravity(Gravity.CENTER);
        topStatusTextView.setSingleLine(true);
        topStatusTextView.setEllipsize(TextUtils.TruncateAt.END);
        layout.addView(topStatusTextView, LayoutHelper.createFrame(-1, s(17), Gravity.TOP | Gravity.CENTER_HORIZONTAL, s(8), s(24), s(8), 0));
    }

    private void addRedPacketDetailLine(Context context, FrameLayout parent, String label, String value, int topPx) {
        TextView labelView = redPacketText(context, label, 14, 0xff666666, false);
        labelView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        GatSliceStateRenderer.addViewPx(parent, labelView, 172, topPx, 180, 74);
        TextView valueView = redPacketText(context, TextUtils.isEmpty(value) ? StringDecoder.decode("").intern() : value, 14, 0xff000000, true);
        valueView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        valueView.setSingleLine(true);
        valueView.setEllipsize(TextUtils.TruncateAt.END);
        GatSliceStateRenderer.addViewPx(parent, valueView, 350, topPx, 584, 74);
        View line = new View(context);
        line.setBackgroundColor(0xffe8e8e8);
        GatSliceStateRenderer.addViewPx(parent, line, 172, topPx + 88, 762, 2);
    }

    private void addRedPacketMessageContent(Context context, FrameLayout content, ChatMessageItem item, int contentWidthPx, int cardHeightPx) {
        RedPacketPayload payload = item.redPacketPayload();
        if (payload == null) {
            return;
        }
        ensureRedPacketDetailForCard(context, item, payload);
        final int statusHeightPx = 78;
        final int replyOffsetPx = item.hasReplySummary() ? statusHeightPx : 0;
        final String claimHint = redPacketClaimHint(item, payload);
        final int claimHintHeightPx = TextUtils.isEmpty(claimHint) ? 0 : statusHeightPx;
        final int resolvedCardHeightPx = Math.max(286, cardHeightPx - replyOffsetPx - claimHintHeightPx);
        final int cardWidthPx = contentWidthPx;
        boolean claimed = redPacketClaimedForCard(item, payload);
        FrameLayout card = new FrameLayout(context);
        card.setBackgroundColor(0x00000000);
        card.setElevation(px(2));
        card.setClipChildren(false);
        card.setClipToPadding(false);
        GatSliceStateRenderer.addViewPx(content, card, 0, replyOffsetPx, cardWidthPx, resolvedCardHeightPx);
        ImageView bg = cutImage(context, R.drawable.im_group_redpacket_bg, ImageView.ScaleType.FIT_XY);
        bg.setAlpha(claimed ? 0.58f : 1.0f);
        GatSliceStateRenderer.addViewPx(card, bg, 0, 0, cardWidthPx, resolvedCardHeightPx);
        GatSliceStateRenderer.addViewPx(card, cutImage(context, R.drawable.im_group_redpacket_icon, ImageView.ScaleType.FIT_CENTER), 30, 36, 96, 122);
        TextView greeting = text(context, redPacketCardGreeting(payload.greeting), 12, claimed ? 0xfffff4ec : 0xffffff00, true);
        greeting.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        greeting.setSingleLine(true);
        greeting.setEllipsize(TextUtils.TruncateAt.END);
        GatSliceStateRenderer.addViewPx(card, greeting, 142, 38, cardWidthPx - 174, 48);
        TextView status = text(context, redPacketStatusLine(item, payload), 10, 0xffffffff, false);
        status.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        status.setSingleLine(true);
        status.setEllipsize(TextUtils.TruncateAt.END);
        GatSliceStateRenderer.addViewPx(card, status, 142, 104, cardWidthPx - 174, 36);
        View divider = new View(context);
        divider.setBackgroundColor(claimed ? 0x88ffd65f : 0xccffd65f);
        GatSliceStateRenderer.addViewPx(card, divider, 0, resolvedCardHeightPx - 74, cardWidthPx, 3);
        TextView service = text(context, StringDecoder.decode("").intern(), 10, 0xffffffff, true);
        service.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        service.setSingleLine(true);
        GatSliceStateRenderer.addViewPx(card, service, 34, resolvedCardHeightPx - 58, 210, 34);
        TextView time = text(context, item.timeText, 10, 0xffffffff, true);
        time.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        GatSliceStateRenderer.addViewPx(card, time, contentWidthPx - 126, resolvedCardHeightPx - 58, 96, 34);
        if (!TextUtils.isEmpty(claimHint)) {
            int hintY = replyOffsetPx + resolvedCardHeightPx;
            GatSliceStateRenderer.addViewPx(content, cutImage(context, R.drawable.im_red_chat_icon_small, ImageView.ScaleType.FIT_CENTER), 46, hintY + 12, 46, 58);
            TextView hint = text(context, "", 11, 0xff6f6f6f, true);
            hint.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            hint.setSingleLine(true);
            hint.setEllipsize(TextUtils.TruncateAt.END);
            hint.setText(redPacketClaimHintText(claimHint));
            GatSliceStateRenderer.addViewPx(content, hint, 108, hintY + 10, contentWidthPx - 118, 62);
        }
    }

    private void addRenderedSlice(Context context, FrameLayout layer, List<GatSliceStateRenderer.RenderedSlice> out, int resId, int sliceId, int xPx, int yPx, int wPx, int hPx) {
        ImageView image = cutImage(context, resId, ImageView.ScaleType.FIT_XY);
        GatSliceStateRenderer.addViewPx(layer, image, xPx, yPx, wPx, hPx);
        out.add(new GatSliceStateRenderer.RenderedSlice(image, false, sliceId, xPx, yPx, wPx, hPx));
    }

    private void addRightMessage(Context context, int yPx, String text) {
        int avatarBaseYPx = yPx + 4;
        View avatar = addAvatar(content, context, R.drawable.im_chat_avatar_duck, 69, 69, qaMatchPsdMessages ? 277 : 291, qaMatchPsdMessages ? yPx + 1 : avatarBaseYPx);
        bindMessageAvatarClick(context, avatar, true);
        FrameLayout bubble = new FrameLayout(context);
        content.addView(bubble, LayoutHelper.createFrame(s(115), s(72), Gravity.TOP | Gravity.RIGHT, 0, s(yPx), s(92), 0));
        bubble.setClickable(true);
        bubble.setOnLongClickListener(v -> {
            showLongPressMode(context, 7, v);
            return true;
        });
        bubble.setBackground(chatBubbleDrawable(true, 0));
        bubble.setElevation(px(2));
        if (!TextUtils.isEmpty(text)) {
            TextView label = text(context, text, 16, 0xff000000, true);
            label.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            bubble.addView(label, LayoutHelper.createFrame(s(84), -1, Gravity.TOP | Gravity.RIGHT, 0, 0, s(18), 0));
        } else if (panelMode == PANEL_EMOJI_GRID) {
            TextView err = text(context, StringDecoder.decode("").intern(), 12, 0xff1b7b16, true);
            err.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
            bubble.addView(err, LayoutHelper.createFrame(-1, s(24), Gravity.BOTTOM | Gravity.RIGHT, 0, 0, s(8), s(5)));
        }
    }

    private void addRuntimeLongPressPanel(Context context, FrameLayout layer, ArrayList<String> labels, ArrayList<Integer> icons) {
        final int itemHeight = 39;
        int panelHeightPx = 12 + labels.size() * itemHeight;
        final int panelWidthPx = 142;
        int desiredLeft = (hasLongPressAnchor()
                ? (longPressAnchorLeftPx + longPressAnchorRightPx) / 6
                : 188) - 71; // align drawer center with bubble center
        int bubbleTop = hasLongPressAnchor() ? longPressAnchorTopPx / 3 : 300;
        int bubbleBottom = hasLongPressAnchor() ? longPressAnchorBottomPx / 3 : 340;
        int left = Math.max(6, Math.min(227, desiredLeft));
        int aboveTop = bubbleTop - panelHeightPx - 8;
        int top = Math.max(107, Math.min(730 - panelHeightPx, aboveTop < 107 ? bubbleBottom + 8 : aboveTop));
        FrameLayout panel = new FrameLayout(context);
        panel.setBackground(roundRect(0xfff8f8f8, 9, 0xff666666));
        panel.setElevation(px(8));
        panel.setClickable(true);
        layer.addView(panel, LayoutHelper.createFrame(s(panelWidthPx), s(panelHeightPx), Gravity.TOP | Gravity.LEFT, s(left), s(top), 0, 0));
        for (int i = 0; i < labels.size(); i++) {
            String label = labels.get(i);
            FrameLayout row = new FrameLayout(context);
            row.setClickable(true);
            disableTapFeedback(row);
            row.setOnClickListener(v -> onLongPressMenuClicked(context, label));
            panel.addView(row, LayoutHelper.createFrame(-1, s(itemHeight), Gravity.TOP | Gravity.LEFT, 0, s(6 + i * itemHeight), 0, 0));
            View iconView;
            if (StringDecoder.decode("").intern().equals(label)) {
                TextView icon = text(context, StringDecoder.decode("").intern(), 16, 0xffffffff, true);
                icon.setGravity(Gravity.CENTER);
                GradientDrawable circle = new GradientDrawable();
                circle.setShape(GradientDrawable.OVAL);
                circle.setColor(0xffff4d4f);
                icon.setBackground(circle);
                iconView = icon;
            } else {
                iconView = cutImage(context, icons.get(i), ImageView.ScaleType.FIT_CENTER);
            }
            row.addView(iconView, LayoutHelper.createFrame(s(24), s(24), Gravity.CENTER_VERTICAL | Gravity.LEFT, s(12), 0, 0, 0));
            TextView text = text(context, label, 17, 0xff000000, true);
            text.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            text.setSingleLine(true);
            row.addView(text, LayoutHelper.createFrame(-1, -1, Gravity.TOP | Gravity.LEFT, s(45), 0, s(8), 0));
        }
        if (longPressRecallSubMenuVisible && globalMessageRecallAllowed) {
            addRuntimeRecallStatusPanel(context, layer, left, top, panelWidthPx, labels.indexOf(StringDecoder.decode("").intern()), itemHeight);
        }
    }

    private void addRuntimeMenuItem(ArrayList<String> labels, ArrayList<Integer> icons, String label, int iconId) {
        if (StringDecoder.decode("").intern().equals(label) && !GatProtocolRepository.isComplaintReportEnabled(currentAccount)) {
            return;
        }
        labels.add(label);
        icons.add(iconId);
    }

    private void addRuntimeRecallStatusPanel(Context context, FrameLayout layer, int playPanelLeftPx, int playPanelTopPx, int playPanelWidthPx, int triggerIndex, int itemHeightPx) {
        if (triggerIndex < 0) {
            return;
        }
        final int width = 62;
        final int height = 76;
        int desiredLeft = playPanelLeftPx + playPanelWidthPx + 5;
        if (desiredLeft + width > 414 - 43) {
            desiredLeft = Math.max(4, playPanelLeftPx - width - 5);
        }
        int top = playPanelTopPx + 6 + triggerIndex * itemHeightPx;
        FrameLayout panel = new FrameLayout(context);
        panel.setBackground(roundRect(0xfff8f8f8, 8, 0xff666666));
        panel.setElevation(px(9));
        panel.setClickable(true);
        layer.addView(panel, LayoutHelper.createFrame(s(width), s(height), Gravity.TOP | Gravity.LEFT, s(desiredLeft), s(top), 0, 0));
        String[] statusLabels = new String[]{"", ""};
        for (int i = 0; i < statusLabels.length; i++) {
            final String label = statusLabels[i];
            TextView item = text(context, label, 16, 0xff000000, true);
            item.setGravity(Gravity.CENTER);
            item.setClickable(true);
            disableTapFeedback(item);
            item.setOnClickListener(v -> onLongPressMenuClicked(context, label));
            panel.addView(item, LayoutHelper.createFrame(-1, s(36), Gravity.TOP, 0, s(2 + i * 36), 0, 0));
        }
    }

    private void addSelectedEmojiTabLine(Context context, FrameLayout layer, int tab) {
        int left = 45;
        if (tab == 1) {
            left = 45 + 181;
        } else if (tab == 2) {
            left = 45 + 381;
        } else if (tab == 3) {
            left = 45 + 584;
        }
        addPanelSlicePx(context, layer, R.drawable.im_chat_detail_s2_2_x629_y1902_w95_h11, left, 119, 95, 11);
    }

    private void addSelectedImageToCustomEmoji(Context context) {
        ChatMessageItem item = currentSelectedChatMessageItem();
        if (item == null || item.sourceMessage == null || !hasImageMedia(item.sourceMessage)) {
            Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        File file = localImageFile(item.sourceMessage);
        TLRPC.Document document = messageImageDocument(item.sourceMessage);
        String mime = document == null ? StringDecoder.decode("").intern() : document.mime_type;
        longPressMode = LONG_PRESS_NONE;
        saveCustomEmojiFromFile(context, file, mime);
    }

    private void addSendFailureNotice(Context context, String text) {
        FrameLayout mark = new FrameLayout(context);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(0xffff5555);
        circle.setStroke(px(2), 0xffffffff);
        mark.setBackground(circle);
        content.addView(mark, LayoutHelper.createFrame(s(20), s(20), Gravity.TOP | Gravity.LEFT, s(148), s(189), 0, 0));

        TextView x = text(context, StringDecoder.decode("").intern(), 15, 0xffffffff, true);
        x.setGravity(Gravity.CENTER);
        mark.addView(x, LayoutHelper.createFrame(-1, -1));

        TextView label = text(context, text, 13, 0xff666666, true);
        label.setGravity(Gravity.CENTER);
        label.setSingleLine(true);
        content.addView(label, LayoutHelper.createFrame(-1, s(24), Gravity.TOP | Gravity.LEFT, 0, s(215), 0, 0));
    }

    private void addShakeMessageContent(Context context, FrameLayout content, ChatMessageItem item, int contentWidthPx, int cardHeightPx) {
        maybeVibrateForIncomingShake(context, item);
        int replyPx = item.hasReplySummary() ? 70 : 0;
        TextView text = text(context, item.outgoing ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern(), 13, 0xff8a8a8a, false);
        text.setGravity(Gravity.CENTER);
        text.setSingleLine(true);
        text.setEllipsize(TextUtils.TruncateAt.END);
        GatSliceStateRenderer.addViewPx(content, text, 0, replyPx, contentWidthPx, Math.max(72, cardHeightPx - replyPx));
    }

    private void addSliceMorePanelOverlay(Context context, int focusedChild) {
        if (shouldUseRealChatData() || !(panelMode == PANEL_MORE || panelMode == PANEL_MORE_SECOND)) {
            return;
        }
        if (focusedChild != 8 && focusedChild != 9) {
            return;
        }
        slicePanelLayer = new MorePanelSwipeFrameLayout(context);
        slicePanelLayer.setClipChildren(false);
        slicePanelLayer.setClipToPadding(false);
        root.addView(slicePanelLayer, LayoutHelper.createFrame(-1, -1));
        activeBottomPanel = slicePanelLayer;
        redrawSliceMorePanelOnly(context);
    }

    private void addTransferMessageContent(Context context, FrameLayout content, ChatMessageItem item, int contentWidthPx, int cardHeightPx) {
        TransferPayload payload = item.transferPayload();
        if (payload == null) {
            return;
        }

        int statusHeightPx = 78;
        int replyOffsetPx = item.hasReplySummary() ? statusHeightPx : 0;
        final int resolvedCardHeightPx = Math.max(276, cardHeightPx - replyOffsetPx);
        FrameLayout card = new FrameLayout(context);
        card.setBackground(roundRect(0xffff9f18, 14, 0x00000000));
        card.setElevation(px(2));
        card.setClickable(false);
        card.setClipToOutline(true);
        GatSliceStateRenderer.addViewPx(content, card, 0, replyOffsetPx, contentWidthPx, resolvedCardHeightPx);
        GatSliceStateRenderer.addViewPx(card, cutImage(context, R.drawable.im_transfer_card_icon, ImageView.ScaleType.FIT_CENTER), 28, 34, 116, 96);

        TextView amount = text(context, payload.amountDisplay, 18, 0xffffffff, true);
        amount.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        amount.setSingleLine(true);
        amount.setEllipsize(TextUtils.TruncateAt.END);
        GatSliceStateRenderer.addViewPx(card, amount, 160, 34, contentWidthPx - 190, 54);

        View dashedLine = new View(context);
        dashedLine.setBackgroundColor(0x88ffffff);
        GatSliceStateRenderer.addViewPx(card, dashedLine, 158, 96, contentWidthPx - 176, 2);

        boolean hasUserMemo = payload.hasUserMemo();
        if (hasUserMemo) {
            TextView memo = text(context, payload.memo, 12, 0xffffffff, true);
            memo.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            memo.setSingleLine(true);
            memo.setEllipsize(TextUtils.TruncateAt.END);
            GatSliceStateRenderer.addViewPx(card, memo, 160, 105, contentWidthPx - 190, 44);
        }

        TextView status = text(context, payload.displayStatusLine(item.outgoing), hasUserMemo ? 10 : 12, hasUserMemo ? 0xfffff0d8 : 0xffffffff, false);
        status.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        status.setSingleLine(true);
        status.setEllipsize(TextUtils.TruncateAt.END);
        GatSliceStateRenderer.addViewPx(card, status, 160, hasUserMemo ? 151 : 110, contentWidthPx - 190, hasUserMemo ? 36 : 42);

        View serviceLine = new View(context);
        serviceLine.setBackgroundColor(0x26ffffff);
        GatSliceStateRenderer.addViewPx(card, serviceLine, 0, resolvedCardHeightPx - 66, contentWidthPx, 50);

        TextView service = text(context, StringDecoder.decode("").intern(), 11, 0xfffff0d8, false);
        service.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        service.setSingleLine(true);
        GatSliceStateRenderer.addViewPx(card, service, 32, resolvedCardHeightPx - 62, 180, 38);

        TextView time = text(context, item.timeText, 11, 0xffffffff, false);
        time.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        GatSliceStateRenderer.addViewPx(card, time, contentWidthPx - 126, resolvedCardHeightPx - 62, 96, 38);
    }

    private void addView(FrameLayout parent, View view, int wPx, int hPx, int xPx, int yPx) {
        parent.addView(view, LayoutHelper.createFrame(s(wPx), s(hPx), Gravity.TOP | Gravity.LEFT, s(xPx), s(yPx), 0, 0));
    }

    private void addVoiceMessageContent(Context context, FrameLayout page, ChatMessageItem item, int bubbleWidth, int bubbleHeight) {
        int y = item.hasReplySummary() ? 64 : 0;
        int bubbleColor = item.outgoing ? 0xFF2BBE35 : 0xFF168DFF;
        int indicatorColor = item.outgoing ? 0xFF8FD294 : 0xFF8ABBE5;
        FrameLayout play = new FrameLayout(context);
        play.setBackground(ovalDrawable(bubbleColor, 0));
        play.setClickable(false);
        ImageView playButton = cutImage(context, R.drawable.msg_round_play_m, ImageView.ScaleType.FIT_CENTER);
        playButton.setColorFilter(Color.WHITE);
        play.addView(playButton, LayoutHelper.createFrame(24, 24, Gravity.CENTER));
        GatSliceStateRenderer.addViewPx(page, play, 30, y + 27, 126, 126);

        VoiceWaveformView waveform = new VoiceWaveformView(context);
        waveform.setWaveform(item.playbackMessage != null ? item.playbackMessage.getWaveform() : null, messageIntId(item));
        waveform.setColors(indicatorColor, bubbleColor);
        GatSliceStateRenderer.addViewPx(page, waveform, 176, y + 30, bubbleWidth - 210, 64);

        TextView duration = text(context, item.durationText, 12, 0xFF5C5C5C, false);
        duration.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        GatSliceStateRenderer.addViewPx(page, duration, 176, y + 92, 118, 42);
        int metaRight = item.outgoing ? 42 : 0;
        TextView time = text(context, item.timeText, 12, 0xFF5C5C5C, false);
        time.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        GatSliceStateRenderer.addViewPx(page, time, bubbleWidth - 220, bubbleHeight - 69, 154 - metaRight, 42);
        addOutgoingReadReceipt(context, page, item, bubbleWidth, bubbleHeight);

        int messageId = messageIntId(item);
        if (messageId > 0) {
            VoicePlaybackBinding binding = new VoicePlaybackBinding(item, playButton, waveform, duration);
            voicePlaybackBindings.put(messageId, binding);
            binding.update();
        }
    }

    private void addWechatEmojiGrid(Context context, List<GatSliceStateRenderer.RenderedSlice> slices) {
        if (panelMode != PANEL_EMOJI_GRID) {
            return;
        }
        for (int i = slices.size() - 1; i >= 0; --i) {
            GatSliceStateRenderer.RenderedSlice slice = slices.get(i);
            if (slice.topPx >= 1930 && slice.widthPx >= 120 && slice.widthPx <= 160 && slice.heightPx >= 120 && slice.heightPx <= 150) {
                slice.view.setVisibility(View.GONE);
                slices.remove(i);
            }
        }

        FrameLayout area = new FrameLayout(context);
        area.setBackgroundColor(Color.WHITE);
        area.setClipChildren(true);
        area.setClipToPadding(true);
        GatSliceStateRenderer.addViewPx(realPanelLayer, area, 0, 1999, 1125, 646);
        ScrollView scrollView = new ScrollView(context);
        scrollView.setClipChildren(true);
        scrollView.setClipToPadding(true);
        scrollView.setFillViewport(false);
        scrollView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setHorizontalScrollBarEnabled(false);
        area.addView(scrollView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        FrameLayout grid = new FrameLayout(context);
        grid.setClipChildren(true);
        grid.setClipToPadding(true);
        scrollView.addView(grid, LayoutHelper.createScroll(LayoutHelper.MATCH_PARENT, sourceDp(((int) Math.ceil(EMOJI_VALUES.length / 6f)) * 150 + 31), Gravity.TOP));
        for (int i = 0; i < EMOJI_VALUES.length; ++i) {
            String emoji = EMOJI_VALUES[i];
            TextView tv = text(context, emoji, 35, Color.BLACK, false);
            tv.setGravity(Gravity.CENTER);
            tv.setClickable(true);
            tv.setOnClickListener(v -> insertDraftText(emoji));
            GatSliceStateRenderer.addViewPx(grid, tv, (i % 6) * 187, 7 + (i / 6) * 150, 187, 130);
        }
    }

    private void advanceLongPressMode(Context context) {
        panelMode = PANEL_NONE;
        longPressMode++;
        longPressRecallSubMenuVisible = false;
        if (longPressMode > 8) {
            longPressMode = LONG_PRESS_NONE;
            clearLongPressAnchor();
        }
        rebuild(context);
    }

    private void alignEmojiFavoriteContentSlices(int mode, List<GatSliceStateRenderer.RenderedSlice> slices) {
        if (mode < 1 || mode > 4 || slices == null) {
            return;
        }
        for (GatSliceStateRenderer.RenderedSlice slice : slices) {
            if (isEmojiFavoriteContentSlice(slice)) {
                moveRenderedSlicePx(slice, slice.leftPx, slice.topPx + 72);
            }
        }
    }

    private void alignEmojiPanelSlices(int mode, List<GatSliceStateRenderer.RenderedSlice> slices) {
        if (mode < 1 || mode > 5 || slices == null) {
            return;
        }
        for (GatSliceStateRenderer.RenderedSlice slice : slices) {
            if (isEmojiPanelHeaderForegroundSlice(slice)) {
                moveRenderedSlicePx(slice, slice.leftPx, slice.topPx + 48);
            }
        }
    }

    private void alignMemberLongPressPointer(List<GatSliceStateRenderer.RenderedSlice> slices, int mode, int bodyLeftPx, int bodyTopPx) {
        if (!hasLongPressAnchor()) {
            return;
        }
        int[] body = memberLongPressMenuBoundsPx(mode);
        int adjustedBodyTopPx = body[1] + bodyTopPx;
        int bodyBottomPx = adjustedBodyTopPx + body[3];
        int adjustedBodyLeftPx = body[0] + bodyLeftPx;
        int bodyRightPx = adjustedBodyLeftPx + body[2];
        int anchorCenterX = (longPressAnchorLeftPx + longPressAnchorRightPx) / 2;
        for (GatSliceStateRenderer.RenderedSlice slice : slices) {
            if (mode < 3 && isMemberLongPressTopPointerSlice(slice)) {
                int desiredX = anchorCenterX - slice.widthPx / 2;
                int minX = adjustedBodyLeftPx + 18;
                int maxX = bodyRightPx - slice.widthPx - 18;
                int pointerX = clampPx(desiredX, minX, maxX);
                // The menu sits above the anchor, so the pointer is flipped to point down at it.
                boolean pointUp = bodyBottomPx < longPressAnchorTopPx;
                int pointerY = pointUp ? bodyBottomPx - slice.heightPx : adjustedBodyTopPx;
                slice.view.setRotation(pointUp ? 180f : 0f);
                moveRenderedSlicePx(slice, pointerX, pointerY);
                return;
            }
            if (isMemberLongPressRightPointerSlice(slice)) {
                slice.view.setVisibility(View.GONE);
                return;
            }
        }
    }

    private void alignMorePanelSlices(int mode, List<GatSliceStateRenderer.RenderedSlice> slices) {
        if ((mode != 8 && mode != 9) || slices == null) {
            return;
        }
        int morePanelSafeLiftPx = morePanelSafeLiftPx();
        for (GatSliceStateRenderer.RenderedSlice slice : slices) {
            int adjustedTopPx = slice.topPx;
            if (isMorePanelFirstRowForegroundSlice(slice)) {
                adjustedTopPx += 36;
            }
            if (morePanelSafeLiftPx > 0 && isMorePanelSafeAreaSlice(mode, slice)) {
                adjustedTopPx -= morePanelSafeLiftPx;
            }
            if (adjustedTopPx != slice.topPx) {
                moveRenderedSlicePx(slice, slice.leftPx, adjustedTopPx);
            }
        }
    }

    private int anchoredLongPressMenuTopPx(int menuHeightPx, int minTopPx, int maxTopPx) {
        int anchorCenterY = (longPressAnchorTopPx + longPressAnchorBottomPx) / 2;
        int bodyCenterY = (minTopPx + 2200) / 2;
        int downwardTopPx = longPressAnchorBottomPx + 12;
        int upwardTopPx = longPressAnchorTopPx - menuHeightPx - 12;
        // Open below an anchor in the upper half and above one in the lower half,
        // falling back to the other side when the preferred one is out of bounds.
        int desiredTopPx = anchorCenterY <= bodyCenterY ? downwardTopPx : upwardTopPx;
        int alternateTopPx = anchorCenterY <= bodyCenterY ? upwardTopPx : downwardTopPx;
        if ((desiredTopPx < minTopPx || desiredTopPx > maxTopPx) && (alternateTopPx >= minTopPx && alternateTopPx <= maxTopPx)) {
            desiredTopPx = alternateTopPx;
        }
        return clampPx(desiredTopPx, minTopPx, maxTopPx);
    }

    private boolean appendLatestMessageBubble(Context context, ChatMessageItem item) {
        if (context == null || item == null || realMessageContentView == null || realMessageScrollView == null || !shouldUseRealChatData() || isImagePreviewVisible() || longPressMode != LONG_PRESS_NONE || multiSelectMode || chatMessages.isEmpty()) {
            return false;
        }
        ChatMessageItem latest = chatMessages.get(chatMessages.size() - 1);
        if (latest == null || !TextUtils.equals(latest.messageId, item.messageId)) {
            return false;
        }
        addRealMessageRow(context, realMessageContentView, item);
        resizeRealMessageContent();
        scrollRealMessagesToBottom();
        return true;
    }

    private void appendOrRefreshLatestMessage(Context context, ChatMessageItem item, boolean sendPressedAnimation) {
        if (context == null || isImagePreviewVisible()) {
            return;
        }
        if (sendPressedAnimation && appendLatestMessageBubble(context, item)) {
            return;
        }
        refreshMessagesOrRebuild(context);
    }

    private void applyInitialPanel(String from) {
        if (StringDecoder._se_v1("").intern().equals(from) || StringDecoder._se_v1("").intern().equals(from) || StringDecoder._se_v1("").intern().equals(from)) {
            panelMode = PANEL_EMOJI_GRID;
        } else if (StringDecoder._se_v1("").intern().equals(from) || StringDecoder._se_v1("").intern().equals(from)) {
            panelMode = PANEL_NUMBER_FAVORITE;
        } else if (StringDecoder._se_v1("").intern().equals(from) || StringDecoder._se_v1("").intern().equals(from)) {
            panelMode = PANEL_ZODIAC_FAVORITE;
        } else if (StringDecoder._se_v1("").intern().equals(from) || StringDecoder._se_v1("").intern().equals(from)) {
            panelMode = PANEL_ZODIAC_FAVORITE;
            qaChatState = 1;
        } else if (StringDecoder._se_v1("").intern().equals(from) || StringDecoder._se_v1("").intern().equals(from)) {
            panelMode = PANEL_ZODIAC_FAVORITE;
            qaChatState = 2;
        } else if (StringDecoder._se_v1("").intern().equals(from) || StringDecoder._se_v1("").intern().equals(from)) {
            panelMode = PANEL_NONE;
            qaChatState = 3;
        } else if (StringDecoder._se_v1("").intern().equals(from) || StringDecoder._se_v1("").intern().equals(from)) {
            panelMode = PANEL_EMOJI_FAVORITE;
        } else if (StringDecoder._se_v1("").intern().equals(from) || StringDecoder._se_v1("").intern().equals(from)) {
            panelMode = PANEL_MORE;
        } else if (StringDecoder._se_v1("").intern().equals(from) || StringDecoder._se_v1("").intern().equals(from)) {
            panelMode = PANEL_MORE_SECOND;
        } else {
            panelMode = PANEL_NONE;
        }
        longPressMode = LONG_PRESS_NONE;
    }

    private void applyKeyboardInsetToInputStack() {
        if (content != null && content.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) content.getLayoutParams();
            params.bottomMargin = inputStackBottomMarginPx(panelHeightDp() + 80);
            content.setLayoutParams(params);
        }
        if (inputBarView != null && inputBarView.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) inputBarView.getLayoutParams();
            params.bottomMargin = inputStackBottomMarginPx(panelHeightDp());
            inputBarView.setLayoutParams(params);
        }
        if (replyPreviewView != null && replyPreviewView.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) replyPreviewView.getLayoutParams();
            params.bottomMargin = inputStackBottomMarginPx(panelHeightDp() + 84);
            replyPreviewView.setLayoutParams(params);
        }
    }

    private void applyMemberReportMenuEntry(Context context, FrameLayout page, List<GatSliceStateRenderer.RenderedSlice> slices, int mode, int bodyLeftPx, int bodyTopPx) {
        if (mode == 3) {
            replaceMemberPinRowWithReport(context, page, slices, bodyLeftPx, bodyTopPx, 208, 1187, 40, 57, 295, 1193, 93, 44);
        } else if (mode == 4) {
            replaceMemberPinRowWithReport(context, page, slices, bodyLeftPx, bodyTopPx, 207, 1166, 40, 57, 297, 1167, 93, 44);
        }
    }

    private void applyMessageRemoval(int messageId, TLObject response) {
        ArrayList<Integer> ids = new ArrayList<>();
        ids.add(messageId);
        applyMessagesRemoval(ids, response);
    }

    private void applyMessagesRemoval(List<Integer> messageIds, TLObject response) {
        if (messageIds == null || messageIds.isEmpty()) {
            return;
        }
        rememberRemovedMessageIds(messageIds);

        for (Integer messageId : messageIds) {
            if (messageId == null) {
                continue;
            }
            removeMessageId(chatMessages, String.valueOf(messageId));
            removeMessageId(locallyConfirmedMessages, String.valueOf(messageId));
            removeSharedConfirmedMessage(String.valueOf(messageId));
            removeControllerConfirmedMessage(String.valueOf(messageId));
        }
        chatHistorySignature = chatHistorySignature(chatMessages);
        if (response instanceof TLRPC.TL_messages_affectedMessages) {
            TLRPC.TL_messages_affectedMessages affected = (TLRPC.TL_messages_affectedMessages) response;
            MessagesController.getInstance(UserConfig.selectedAccount).processNewDifferenceParams(-1, affected.pts, -1, affected.pts_count);
        }
        getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
        chatHistoryLoaded = false;
        syncDialogPreviewFromVisibleMessages();
        scheduleChatHistoryRefresh(900L);
        if (root != null && !isImagePreviewVisible()) {
            refreshMessagesOrRebuild(root.getContext());
        }
    }

    private void applyMorePanelGestureExclusion(View target) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || target == null) {
            return;
        }
        target.post(() -> {
            int exclusionTop = AndroidUtilities.dp(sourceDp(1546));
            ArrayList<Rect> rects = new ArrayList<>(1);
            rects.add(new Rect(0, exclusionTop, target.getWidth(), target.getHeight()));
            target.setSystemGestureExclusionRects(rects);
        });
    }

    private void applyNativeLoadedMessages(ArrayList<MessageObject> messages, boolean loadFlag, int loadArg) {
        chatHistoryLoading = false;
        chatHistoryLoaded = true;
        ArrayList<ChatMessageItem> items = chatItemsFromNativeObjects(messages,
                StringDecoder.decode("")
                .intern());
        mergeLocallyConfirmedMessages(items);
        applyNativeMessageItems(items,
                new StringBuilder(StringDecoder.decode("")
                .intern()).append(loadFlag)
                .append(StringDecoder.decode("").intern())
                .append(loadArg).toString(), false);
    }

    private void applyNativeMessageBubbleBackground(Context context, FrameLayout layout, boolean outgoing, boolean mediaBubble) {
        Theme.createChatResources(context, false);
        Theme.MessageDrawable drawable = new Theme.MessageDrawable(mediaBubble ? 1 : 0, outgoing, false);
        layout.setBackground(drawable);
        // keep the bubble drawable sized to the layout
        layout.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            int width = Math.max(1, right - left);
            int height = Math.max(1, bottom - top);
            drawable.setTop(0, width, height, false, false);
            drawable.setBounds(0, 0, width, height);
        });
    }

    private void applyNativeMessageItems(ArrayList<ChatMessageItem> items, String reason, boolean newMessages) {
        reconcileOutgoingReadState(items);
        String logPrefix = StringDecoder.decode("").intern();
        String logTag = StringDecoder.decode("")
                .intern();
        if (items != null && !items.isEmpty()) {
            Collections.sort(items, (first, second) -> {
                if (first.date != second.date) {
                    return Integer.compare(first.date, second.date);
                }
                return Integer.compare(first.localOrder, second.localOrder);
            });
            String previousVisualSignature = chatVisualSignature(chatMessages);
            String previousErrorText = this.chatErrorText;
            boolean hadMessages = !chatMessages.isEmpty();
            int previousSize = chatMessages.size();
            ChatMessageItem latestItem = items.get(items.size() - 1);
            int changedCount = 0;
            for (ChatMessageItem item : items) {
                if (upsertChatMessageItem(item)) {
                    changedCount++;
                }
            }
            Collections.sort(chatMessages, (first, second) -> {
                if (first.date != second.date) {
                    return Integer.compare(first.date, second.date);
                }
                return Integer.compare(first.localOrder, second.localOrder);
            });
            chatHistorySignature = chatHistorySignature(chatMessages);
            this.chatErrorText = "";
            syncDialogPreviewFromVisibleMessages();
            markCurrentChatRead(false);
            boolean visualUnchanged = TextUtils.equals(previousVisualSignature, chatVisualSignature(chatMessages));
            boolean visualChanged = !visualUnchanged;
            logNativeChatDetail(logTag,
                    new StringBuilder(logPrefix).append(reason)
                    .append(StringDecoder.decode("").intern())
                    .append(items.size())
                    .append(StringDecoder.decode("").intern())
                    .append(changedCount).append(StringDecoder.decode("").intern())
                    .append(previousSize).append(StringDecoder.decode("").intern())
                    .append(chatMessages.size())
                    .append(StringDecoder.decode("").intern()).append(newMessages)
                    .append(StringDecoder.decode("")
                    .intern()).append(visualChanged).toString());
            if (!isImagePreviewVisible() && (!visualUnchanged || !TextUtils.isEmpty(previousErrorText))) {
                if (suppressNativeChatRefresh) {
                    logNativeChatDetail(logTag,
                            new StringBuilder(logPrefix).append(reason)
                            .append(StringDecoder.decode("")
                            .intern()).append(visualChanged).toString());
                    return;
                }
                FrameLayout root = this.root;
                Context context;
                if (root == null) {
                    context = null;
                } else {
                    context = root.getContext();
                }
                if (context == null) {
                    return;
                }
                // a single new message is appended, anything else refreshes the list
                if (newMessages && changedCount == 1 && chatMessages.size() > previousSize) {
                    appendOrRefreshLatestMessage(context, latestItem, hadMessages);
                } else {
                    refreshMessagesOrRebuild(context);
                }
            }
            return;
        }
        String previousErrorText = this.chatErrorText;
        this.chatErrorText = "";
        logNativeChatDetail(logTag,
                new StringBuilder(logPrefix).append(reason)
                .append(StringDecoder.decode("")
                .intern()).append(!TextUtils.isEmpty(previousErrorText)).toString());
        if ((!TextUtils.isEmpty(previousErrorText) || chatHistoryLoaded && chatMessages.isEmpty()) && this.root != null
                && !isImagePreviewVisible() && !suppressNativeChatRefresh) {
            refreshMessagesOrRebuild(this.root.getContext());
        }
    }

    private void applyNativeNewMessages(ArrayList<MessageObject> messages) {
        String reason = StringDecoder.decode("")
                .intern();
        applyNativeMessageItems(chatItemsFromNativeObjects(messages, reason), reason, true);
    }

    private void applyPeerProfileUpdate(long peerUserId, String peerDisplayUid, String peerName, String remark) {
        if (peerUserId > 0L) {
            this.peerUserId = peerUserId;
        }
        if (!TextUtils.isEmpty(peerDisplayUid)) {
            this.peerDisplayUid = peerDisplayUid;
        }
        if (!TextUtils.isEmpty(peerName)) {
            this.peerName = peerName;
        }
        peerRemark = remark == null ? "" : remark;
        if (root != null && !isImagePreviewVisible()) {
            rebuild(root.getContext());
        }
    }

    private void applyRealChatOverlays(Context context, int state, List<GatSliceStateRenderer.RenderedSlice> slices) {
        if (!shouldUseRealChatData()) {
            return;
        }
        hideDefaultChatSlices(slices);
        addConfiguredChatBackgroundOverlay(context);
        int panelState = panelStateForMode();
        addRealTitleOverlay(context);
        addRealMessageLayer(context, panelState);
        buildRealBottomPanel(context, panelState);
        buildInputBar(context);
        if (state == 7 && !chatHistoryLoading && !chatHistoryLoaded) {
            loadChatHistory(false);
        }
    }

    private void applySafeTinyTextMetrics(TextView view) {
        if (view == null) {
            return;
        }
        view.setIncludeFontPadding(true);
        view.setLineSpacing(0.0F, 1.0F);
    }

    private boolean applySuccessfulTextSend(Context context, String text, long peerId, TLObject response, int replyToId,
            String replyQuote, String optimisticId) {
        TLRPC.Message message = messageFromUpdates(response, peerId);
        if (message != null && replyToId > 0 && message.reply_to == null) {
            attachLocalReplyHeader(message, replyToId, replyQuote);
        }
        normalizeOutgoingMessageDateAfterClear(message);
        boolean noOptimisticId = TextUtils.isEmpty(optimisticId);
        int sentMessageId = messageIdFromUpdates(response, peerId);
        int replacesOptimistic = 0;
        if (!noOptimisticId && message == null && sentMessageId <= 0) {
            rollbackOptimisticSend(context, text, replyToId, replyQuote, optimisticId,
                    StringDecoder.decode("").intern());
            return false;
        }
        if (message == null || TextUtils.isEmpty(message.message)) {
            message = createLocalConfirmedTextMessage(text, peerId, response, replyToId, replyQuote);
        }
        ChatMessageItem item = ChatMessageItem.from(message);
        if (item == null) {
            rollbackOptimisticSend(context, text, replyToId, replyQuote, optimisticId,
                    StringDecoder.decode("").intern());
            return false;
        }
        if (!TextUtils.isEmpty(optimisticId) && containsMessageId(chatMessages, optimisticId)) {
            replacesOptimistic = 1;
        }
        boolean hadMessages = !chatMessages.isEmpty();
        if (replacesOptimistic != 0) {
            replaceOptimisticTextSend(optimisticId, item, true);
        } else {
            rememberLocallyConfirmedMessage(item, true);
        }
        chatHistorySignature = chatHistorySignature(chatMessages);
        updateDialogPreview(message);
        processSuccessfulSendUpdates(response);
        if (replacesOptimistic == 0) {
            if (root != null && !isImagePreviewVisible()) {
                appendOrRefreshLatestMessage(root.getContext(), item, hadMessages);
            } else if (context != null && !isImagePreviewVisible()) {
                appendOrRefreshLatestMessage(context, item, hadMessages);
            }
        }
        return true;
    }

    private void applyZodiacFavoriteTabOverlay(Context context, FrameLayout layout,
            List<GatSliceStateRenderer.RenderedSlice> slices) {
        hideRenderedSlice(slices, 226, 1902, 95, 11);
        hideRenderedSlice(slices, 218, 1800, 110, 103);
        hideRenderedSlice(slices, 621, 1823, 112, 56);
        addRenderedSlice(context, layout, slices, R.drawable.im_chat_detail_s1_3_x218_y1800_w110_h103, 3, 218, 1800, 110,
                103);
        addRenderedSlice(context, layout, slices, R.drawable.im_chat_detail_s1_2_x629_y1902_w95_h11, 2, 629, 1902, 95, 11);
        addRenderedSlice(context, layout, slices, R.drawable.im_chat_detail_s1_text_2_x621_y1823_w112_h56, 2, 621, 1823,
                112, 56);
    }

    private void assertPhoneCallItemForQa(ChatMessageItem item, String expectedContent, boolean expectCompact) {
        if (item == null || !item.isPhoneCall() || !TextUtils.equals(expectedContent, item.content)
                || item.isCompactPhoneCall() != expectCompact) {
            throw new IllegalStateException(new StringBuilder(StringDecoder.decode("")
                    .intern()).append(expectedContent).toString());
        }
    }

    private void attachGatLockButton() {
        FrameLayout root = this.root;
        if (root == null) {
            return;
        }
        gatLockButton = GatLockPasswordController.addFloatingLockButton(this, root, 42, 56);
    }

    private void attachLocalReplyHeader(TLRPC.Message message, int reply_to_msg_id, String quote_text) {
        if (message != null && reply_to_msg_id > 0) {
            TLRPC.TL_messageReplyHeader header = new TLRPC.TL_messageReplyHeader();
            header.reply_to_msg_id = reply_to_msg_id;
            header.flags |= 0x10;
            if (!TextUtils.isEmpty(quote_text)) {
                header.quote = true;
                header.quote_text = quote_text;
                header.flags |= 0x40;
            }
            message.reply_to = header;
            message.flags |= 8;
        }
    }

    private void attachMoreItemTouch(Context context, View view, int panelPage, String itemKey) {
        float[] downX = new float[1];
        float[] downY = new float[1];
        view.setClickable(true);
        view.setOnTouchListener((touchedView, event) -> {
            int actionMasked = event.getActionMasked();
            if (actionMasked != MotionEvent.ACTION_DOWN) {
                if (actionMasked != MotionEvent.ACTION_UP) {
                    return true;
                }
                float deltaX = event.getRawX() - downX[0];
                // a horizontal swipe flips the more panel page instead of clicking the item
                if (isHorizontalMoreSwipe(deltaX, event.getRawY() - downY[0])) {
                    if (deltaX < 0.0F && panelPage == 8) {
                        switchMorePanelPage(context, 6);
                    } else if (deltaX > 0.0F && panelPage == 9) {
                        switchMorePanelPage(context, 2);
                    }
                    return true;
                }
                onMoreItemClicked(context, itemKey);
                return true;
            }
            downX[0] = event.getRawX();
            downY[0] = event.getRawY();
            if (touchedView.getParent() != null) {
                touchedView.getParent().requestDisallowInterceptTouchEvent(true);
            }
            return true;
        });
    }

    private void attachMorePanelSwipe(Context context, View view, int panelPage) {
        float[] downX = new float[1];
        float[] downY = new float[1];
        view.setClickable(true);
        view.setOnTouchListener((touchedView, event) -> {
            int actionMasked = event.getActionMasked();
            if (actionMasked != MotionEvent.ACTION_DOWN) {
                if (actionMasked != MotionEvent.ACTION_UP) {
                    if (actionMasked != MotionEvent.ACTION_MOVE) {
                        return false;
                    }
                    if (isHorizontalMoreSwipe(event.getRawX() - downX[0], event.getRawY() - downY[0])) {
                        if (touchedView.getParent() != null) {
                            touchedView.getParent().requestDisallowInterceptTouchEvent(true);
                        }
                        return true;
                    }
                    return false;
                }
                float deltaX = event.getRawX() - downX[0];
                float deltaY = event.getRawY() - downY[0];
                if (Math.abs(deltaX) > px(56.0F) && Math.abs(deltaX) > Math.abs(deltaY) * 1.25F) {
                    if (deltaX < 0.0F && panelPage == 8) {
                        switchMorePanelPage(context, 6);
                        return true;
                    }
                    if (deltaX > 0.0F && panelPage == 9) {
                        switchMorePanelPage(context, 2);
                    }
                    return true;
                }
                return false;
            }
            downX[0] = event.getRawX();
            downY[0] = event.getRawY();
            if (touchedView.getParent() != null) {
                touchedView.getParent().requestDisallowInterceptTouchEvent(true);
            }
            return false;
        });
    }

    private int avatarResForKey(String key, long userId) {
        String normalizedKey;
        if (key == null) {
            normalizedKey = "";
        } else {
            normalizedKey = key.trim().toLowerCase(Locale.US);
        }
        if (!normalizedKey.contains(StringDecoder.decode("").intern())
                && !normalizedKey.contains(StringDecoder.decode("").intern())
                && !normalizedKey.contains(StringDecoder.decode("").intern())
                && !normalizedKey.contains(StringDecoder.decode("").intern())) {
            if (!normalizedKey.contains(StringDecoder.decode("").intern())
                    && !normalizedKey.contains(StringDecoder.decode("").intern())
                    && !normalizedKey.contains(StringDecoder.decode("").intern())
                    && !StringDecoder.decode("").intern().equals(normalizedKey)) {
                if (TextUtils.isEmpty(normalizedKey)) {
                    return 0;
                }
                return userId > 0L && userId % 2L == 0L ? R.drawable.im_friends_avatar_2 : R.drawable.im_friends_avatar_1;
            }
            return R.drawable.im_friends_avatar_1;
        }
        return R.drawable.im_friends_avatar_2;
    }

    private void beginReplyToSelectedMessage(Context context) {
        int messageId = currentLongPressMessageIntId();
        if (messageId <= 0) {
            Toast.makeText(context,
                    StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        replyToMessageId = messageId;
        replyToSummary = summarizeReplyContent(currentLongPressMessageContent());
        dismissLongPressOverlay();
        panelMode = PANEL_NONE;
        rebuild(context);
        AndroidUtilities.runOnUIThread(this::focusMessageInputAndShowKeyboard, 90L);
    }

    private void bindChatSliceActions(Context context, int state, List<GatSliceStateRenderer.RenderedSlice> slices) {
        bindClick(slices, 58, 208, 46, 62, this::finishFragment);
        bindClick(slices, 990, 234, 63, 20, this::openChatInfo);
        bindLongClick(slices, 284, 378, 349, 230, () -> showLongPressMode(context, 7));
        bindLongClick(slices, 501, 699, 349, 230, () -> showLongPressMode(context, 5));
        bindLongClick(slices, 433, 742, 416, 143, () -> showLongPressMode(context, 5));
        bindLongClick(slices, 199, 1025, 650, 143, () -> showLongPressMode(context, 5));
        bindVoiceInputSlices(context, slices);
        bindSlicesInRect(slices, 830, 1500, 170, 260, () -> toggleEmojiPanel(context));
        bindSlicesInRect(slices, 830, 2200, 170, 260, () -> toggleEmojiPanel(context));
        bindSlicesInRect(slices, 965, 1500, 160, 260, () -> toggleMorePanel(context));
        bindSlicesInRect(slices, 965, 2200, 160, 260, () -> toggleMorePanel(context));
        trackPlusButtonSlices(slices);
        bindEmojiPanelTabs(context, state, slices);
        bindMorePanelSlices(context, state, slices);
        addSliceMorePanelOverlay(context, state);
        applyRealChatOverlays(context, state, slices);
    }

    private void bindClick(List<GatSliceStateRenderer.RenderedSlice> slices, int x, int y, int width, int height,
            Runnable action) {
        for (GatSliceStateRenderer.RenderedSlice slice : slices) {
            if (slice.matches(x, y, width, height)) {
                slice.view.setClickable(true);
                slice.view.setOnClickListener(view -> action.run());
                break;
            }
        }
    }

    private void bindEmojiPanelTabs(Context context, int state, List<GatSliceStateRenderer.RenderedSlice> slices) {
        if (state != 1 && state != 2 && state != 3 && state != 4 && state != 5) {
            return;
        }
        bindSlicesInRect(slices, 0, 1780, 170, 145, () -> switchFavoritePanel(context, 3));
        bindSlicesInRect(slices, 170, 1780, 200, 145, () -> switchFavoritePanel(context, 1));
        bindSlicesInRect(slices, 370, 1780, 220, 145, () -> switchFavoritePanel(context, 4));
        bindSlicesInRect(slices, 560, 1780, 240, 145, () -> switchFavoritePanel(context, 5));
    }

    private void bindLongClick(List<GatSliceStateRenderer.RenderedSlice> slices, int x, int y, int width, int height,
            Runnable action) {
        for (GatSliceStateRenderer.RenderedSlice slice : slices) {
            if (slice.matches(x, y, width, height)) {
                slice.view.setLongClickable(true);
                slice.view.setOnLongClickListener(view -> {
                    captureLongPressAnchor(view);
                    action.run();
                    return true;
                });
                break;
            }
        }
    }

    private void bindMessageAvatarClick(Context context, View avatar, boolean outgoing) {
        if (avatar == null) {
            return;
        }
        avatar.setClickable(true);
        disableTapFeedback(avatar);
        avatar.setOnClickListener(view -> openAvatarProfile(context, outgoing));
    }

    private void bindMoreItemHitRect(Context context, List<GatSliceStateRenderer.RenderedSlice> slices, int channel, String tag, int x, int y, int width, int height) {
        FrameLayout parent = renderedSliceParent(slices);
        if (parent == null) {
            bindMoreItemSlices(context, slices, tag, x, y, width, height);
            return;
        }
        // Transparent overlay that takes the touches for this item
        View hit = new View(parent.getContext());
        hit.setBackgroundColor(0x00000000);
        attachMoreItemTouch(context, hit, channel, tag);
        GatSliceStateRenderer.addViewPx(parent, hit, x, y, width, height);
    }

    private void bindTelegramImage(BackupImageView imageView, TLRPC.Message message, int maxWidth, int maxHeight, boolean cropFill) {
        bindTelegramImage(imageView, message, maxWidth, maxHeight, cropFill, false);
    }

    private void bindTelegramImage(BackupImageView imageView, TLRPC.Message message, int maxWidth, int maxHeight, boolean cropFill, boolean detailView) {
        imageView.setAspectFit(cropFill);
        ColorDrawable placeholder = new ColorDrawable(0xffe6e6e6);
        int safeWidth = Math.max(480, maxWidth);
        int safeHeight = Math.max(360, maxHeight);
        // The detail view loads without a size filter
        String bestSize = detailView ? null : safeWidth + StringDecoder.decode("").intern() + safeHeight;
        File localImage = localImageFile(message);
        if (localImage != null) {
            imageView.setImage(localImage.getAbsolutePath(), bestSize, placeholder);
            return;
        }
        TLRPC.Photo photo = messagePhoto(message);
        if (photo != null) {
            int bestMaxSize = detailView ? Integer.MAX_VALUE : Math.max(safeWidth, safeHeight);
            TLRPC.PhotoSize small = FileLoader.getClosestPhotoSizeWithSize(photo.sizes, bestMaxSize, false, null, true);
            TLRPC.PhotoSize thumb = FileLoader.getClosestPhotoSizeWithSize(photo.sizes, 80, true, small, false);
            if (small == null) {
                imageView.setImageDrawable(placeholder);
                return;
            }
            ImageLocation mediaLocation = ImageLocation.getForPhoto(small, photo);
            ImageLocation thumbLocation = ImageLocation.getForPhoto(thumb, photo);
            long size = small.size;
            imageView.setImage(mediaLocation, bestSize, thumbLocation, StringDecoder.decode("").intern(), placeholder, StringDecoder.decode("").intern(), size, 1, photo);
            return;
        }
        TLRPC.Document document = messageImageDocument(message);
        if (document != null) {
            int bestMaxSize = detailView ? Integer.MAX_VALUE : Math.max(safeWidth, safeHeight);
            TLRPC.PhotoSize mediaThumb = FileLoader.getClosestPhotoSizeWithSize(document.thumbs, bestMaxSize, false, null, true);
            TLRPC.PhotoSize smallThumb = FileLoader.getClosestPhotoSizeWithSize(document.thumbs, 80, true, mediaThumb, false);
            if (mediaThumb != null) {
                ImageLocation mediaLocation = ImageLocation.getForDocument(mediaThumb, document);
                ImageLocation thumbLocation = ImageLocation.getForDocument(smallThumb, document);
                long size = mediaThumb.size;
                imageView.setImage(mediaLocation, bestSize, thumbLocation, StringDecoder.decode("").intern(), placeholder, StringDecoder.decode("").intern(), size, 1, document);
            } else {
                imageView.setImage(ImageLocation.getForDocument(document), bestSize, placeholder, document);
            }
            return;
        }
        imageView.setImageDrawable(placeholder);
    }

    private void bindVoiceInputSlices(Context context, List<GatSliceStateRenderer.RenderedSlice> slices) {
        bindVoiceTouchSlices(context, slices, 42, 2264, 111, 117);
        bindVoiceTouchSlices(context, slices, 42, 1610, 111, 117);
    }

    private void bindVoiceTouchSlices(Context context, List<GatSliceStateRenderer.RenderedSlice> slices, int x, int y, int width, int height) {
        for (GatSliceStateRenderer.RenderedSlice slice : slices) {
            if (slice.widthPx > width || slice.heightPx > height) {
                continue;
            }
            if (!slice.centerIn(x, y, width, height)) {
                continue;
            }
            slice.view.setClickable(true);
            slice.view.setOnTouchListener((view, event) -> handleVoiceTouch(context, event));
        }
    }

    private void bringInputStackToFront() {
        if (replyPreviewView != null) {
            replyPreviewView.bringToFront();
        }
        if (inputBarView != null) {
            inputBarView.bringToFront();
        }
        if (panelSeamCover != null) {
            panelSeamCover.bringToFront();
        }
    }

    private void buildEmojiGridPanel(Context context) {
        FrameLayout panel = new FrameLayout(context);
        panel.setClipChildren(true);
        panel.setClipToPadding(true);
        panel.setBackgroundColor(0xffffffff);
        root.addView(panel, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(200), Gravity.BOTTOM, 0, 0, 0, 0));
        activeBottomPanel = panel;
        addEmojiTabs(context, panel, 0);
        ScrollView scrollView = new ScrollView(context);
        scrollView.setClipChildren(true);
        scrollView.setClipToPadding(true);
        scrollView.setFillViewport(false);
        scrollView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setHorizontalScrollBarEnabled(false);
        panel.addView(scrollView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP | Gravity.LEFT, 0, sourceDp(137), 0, 0));
        FrameLayout grid = new FrameLayout(context);
        grid.setClipChildren(true);
        grid.setClipToPadding(true);
        // Six columns of 62 x 50 cells
        scrollView.addView(grid, LayoutHelper.createScroll(LayoutHelper.MATCH_PARENT, s((int) Math.ceil((float) EMOJI_VALUES.length / 6) * 50 + 26), Gravity.TOP));
        for (int i = 0; i < EMOJI_VALUES.length; i++) {
            final String emoji = EMOJI_VALUES[i];
            TextView tile = text(context, emoji, 30, 0xff000000, false);
            tile.setGravity(Gravity.CENTER);
            tile.setClickable(true);
            tile.setOnClickListener(view -> insertDraftText(emoji));
            grid.addView(tile, LayoutHelper.createFrame(s(62), s(50), Gravity.TOP | Gravity.LEFT, s(2 + i % 6 * 62), s(8 + i / 6 * 50), 0, 0));
        }
    }

    private void buildFavoritePanel(Context context) {
        FrameLayout panel = new FrameLayout(context);
        panel.setClipChildren(false);
        panel.setClipToPadding(false);
        panel.setBackgroundColor(0xffffffff);
        root.addView(panel, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(200), Gravity.BOTTOM, 0, 0, 0, 0));
        activeBottomPanel = panel;
        addEmojiTabs(context, panel, selectedFavoriteTab());
        if (!chatEmojiCatalogLoaded && !chatEmojiCatalogLoading) {
            loadChatEmojiCatalog(false);
        }
        ArrayList<ChatEmojiItem> items = selectedChatEmojiItems();
        // In panel mode 1 the first cell holds the custom emoji picker button
        int offset = panelMode == PANEL_EMOJI_FAVORITE ? 1 : 0;
        int rows = Math.max(1, (int) Math.ceil((float) (items.size() + offset) / 6.0F));
        ScrollView scrollView = new ScrollView(context);
        scrollView.setClipChildren(true);
        scrollView.setClipToPadding(true);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        panel.addView(scrollView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(144), Gravity.TOP | Gravity.LEFT, 0, s(56), 0, 0));
        FrameLayout grid = new FrameLayout(context);
        scrollView.addView(grid, LayoutHelper.createScroll(LayoutHelper.MATCH_PARENT, s(rows * 58 + 8), Gravity.TOP));
        if (panelMode == PANEL_EMOJI_FAVORITE) {
            ImageView settings = cutImage(context, R.drawable.im_chat_detail_s2_1_x61_y2035_w127_h127, ImageView.ScaleType.FIT_CENTER);
            settings.setClickable(true);
            settings.setContentDescription(StringDecoder.decode("").intern());
            settings.setOnClickListener(view -> openCustomEmojiPicker(context));
            grid.addView(settings, LayoutHelper.createFrame(s(48), s(48), Gravity.TOP | Gravity.LEFT, s(18), s(5), 0, 0));
        }
        for (int i = 0; i < items.size(); i++) {
            addChatEmojiCell(context, grid, items.get(i), i + offset);
        }
    }

    private void bindMemberLongPressMenuSlices(List<GatSliceStateRenderer.RenderedSlice> slices) {
        if (longPressMode == LONG_PRESS_MEMBER_SHORT_TEXT) {
            bindMenuRow(slices, 302, 624, 305, 109, StringDecoder.decode("").intern());
            bindMenuRow(slices, 302, 748, 306, 109, StringDecoder.decode("").intern());
            bindMenuRow(slices, 302, 876, 306, 109, StringDecoder.decode("").intern());
            return;
        }
        if (longPressMode == LONG_PRESS_MEMBER_SHORT_IMAGE) {
            bindMenuRow(slices, 297, 624, 305, 109, StringDecoder.decode("").intern());
            bindMenuRow(slices, 297, 748, 306, 109, StringDecoder.decode("").intern());
            bindMenuRow(slices, 296, 872, 307, 109, StringDecoder.decode("").intern());
            bindMenuRow(slices, 297, 995, 306, 109, StringDecoder.decode("").intern());
            return;
        }
        if (longPressMode == LONG_PRESS_MEMBER_FULL_TEXT) {
            bindMenuRow(slices, 151, 479, 305, 109, StringDecoder.decode("").intern());
            bindMenuRow(slices, 151, 593, 306, 109, StringDecoder.decode("").intern());
            bindMenuRow(slices, 151, 708, 306, 109, StringDecoder.decode("").intern());
            bindMenuRow(slices, 151, 822, 306, 109, StringDecoder.decode("").intern());
            bindMenuRow(slices, 150, 936, 307, 109, StringDecoder.decode("").intern());
            bindMenuRow(slices, 151, 1050, 306, 109, StringDecoder.decode("").intern());
            bindMenuRow(slices, 151, 1165, 306, 109, StringDecoder.decode("").intern());
            bindMenuRow(slices, 151, 1279, 306, 109, StringDecoder.decode("").intern());
            return;
        }
        if (longPressMode == LONG_PRESS_MEMBER_FULL_IMAGE) {
            bindMenuRow(slices, 151, 464, 305, 109, StringDecoder.decode("").intern());
            bindMenuRow(slices, 151, 574, 306, 109, StringDecoder.decode("").intern());
            bindMenuRow(slices, 151, 691, 306, 109, StringDecoder.decode("").intern());
            bindMenuRow(slices, 151, 804, 306, 109, StringDecoder.decode("").intern());
            bindMenuRow(slices, 150, 917, 307, 109, StringDecoder.decode("").intern());
            bindMenuRow(slices, 151, 1030, 306, 109, StringDecoder.decode("").intern());
            bindMenuRow(slices, 151, 1139, 306, 109, StringDecoder.decode("").intern());
            bindMenuRow(slices, 151, 1252, 306, 109, StringDecoder.decode("").intern());
        }
    }

    private void bindMenuRow(List<GatSliceStateRenderer.RenderedSlice> slices, int x, int y, int width, int height, String tag) {
        // The complaint entry stays unbound while reporting is disabled for the account
        if (StringDecoder.decode("").intern().equals(tag) && !GatProtocolRepository.isComplaintReportEnabled(currentAccount)) {
            return;
        }
        bindSlicesInRect(slices, x, y, width, height, () -> onLongPressMenuClicked(root.getContext(), tag));
    }

    private void bindMoreItemSlices(Context context, List<GatSliceStateRenderer.RenderedSlice> slices, String tag, int x, int y, int width, int height) {
        bindSlicesInRect(slices, x, y, width, height, () -> onMoreItemClicked(context, tag));
    }

    private void bindMorePanelSlices(Context context, int channel, List<GatSliceStateRenderer.RenderedSlice> slices) {
        if (channel == 8) {
            bindMoreItemSlices(context, slices, StringDecoder.decode("").intern(), 0, 1783, 260, 180);
            bindMoreItemSlices(context, slices, StringDecoder.decode("").intern(), 280, 1783, 260, 180);
            bindMoreItemSlices(context, slices, StringDecoder.decode("").intern(), 560, 1783, 260, 180);
            bindMoreItemSlices(context, slices, StringDecoder.decode("").intern(), 840, 1783, 285, 180);
            bindMoreItemSlices(context, slices, StringDecoder.decode("").intern(), 0, 2070, 260, 180);
            hideMoreItemSlices(slices, 280, 2070, 260, 180);
            bindMoreItemSlices(context, slices, StringDecoder.decode("").intern(), 560, 2070, 260, 180);
            bindMoreItemSlices(context, slices, StringDecoder.decode("").intern(), 840, 2070, 285, 180);
            return;
        }
        if (channel == 9) {
            hideMoreItemSlices(slices, 300, 1783, 300, 300);
            moveMoreItemSlices(slices, 600, 1783, 525, 300, -282);
            bindMoreItemHitRect(context, slices, channel, StringDecoder.decode("").intern(), 0, 1783, 300, 300);
            bindMoreItemHitRect(context, slices, channel, StringDecoder.decode("").intern(), 300, 1783, 300, 300);
        }
    }

    private void bindMorePanelSwipe(Context context, int channel, List<GatSliceStateRenderer.RenderedSlice> slices) {
        if (channel != 8 && channel != 9) {
            return;
        }
        for (GatSliceStateRenderer.RenderedSlice slice : slices) {
            if (!slice.centerIn(0, 1783, 1125, 653)) {
                continue;
            }
            attachMorePanelSwipe(context, slice.view, channel);
        }
    }

    // Makes every slice that fits inside the rectangle and is centered in it run the action on click
    private void bindSlicesInRect(List<GatSliceStateRenderer.RenderedSlice> slices, int x, int y, int width, int height, Runnable action) {
        for (GatSliceStateRenderer.RenderedSlice slice : slices) {
            if (slice.widthPx > width || slice.heightPx > height) {
                continue;
            }
            if (!slice.centerIn(x, y, width, height)) {
                continue;
            }
            slice.view.setClickable(true);
            slice.view.setOnClickListener(view -> action.run());
        }
    }

    private void buildInputBar(Context context) {
        if (multiSelectMode) {
            buildMultiSelectToolbar(context);
            return;
        }

        buildReplyPreview(context);

        FrameLayout inputBar = new FrameLayout(context);
        inputBar.setClipChildren(false);
        inputBar.setClipToPadding(false);
        root.addView(inputBar, LayoutHelper.createFrame(
                LayoutHelper.MATCH_PARENT,
                s(80),
                Gravity.BOTTOM,
                0,
                0,
                0,
                s(panelHeightDp())));
        inputBarView = inputBar;
        applyKeyboardInsetToInputStack();
        inputBar.bringToFront();
        inputBar.addView(cutImage(context, R.drawable.im_chat_detail_input_bar_bg, ImageView.ScaleType.FIT_XY),
                LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        // 语音切换图标
        ImageView mic = cutImage(context, R.drawable.im_chat_detail_mic_icon, ImageView.ScaleType.FIT_CENTER);
        mic.setClickable(true);
        mic.setOnClickListener(v -> toggleVoiceInputMode(context));
        inputBar.addView(mic,
                LayoutHelper.createFrame(
                        s(35), s(35),
                        Gravity.LEFT | Gravity.TOP,
                        s(15), s(23), 0, 0));

        // input_box
        FrameLayout inputBox = new FrameLayout(context);
        inputBox.setClickable(true);
        inputBox.setFocusable(false);
        inputBox.setOnClickListener(v -> requestKeyboardForInput(context));
        inputBar.addView(inputBox,
                LayoutHelper.createFrame(
                        s(213), s(54),
                        Gravity.LEFT | Gravity.TOP,
                        s(62), s(13), 0, 0));
        inputBox.addView(cutImage(context, R.drawable.im_chat_detail_input_box, ImageView.ScaleType.FIT_XY),
                LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        // 真实输入框
        messageInput = new EditText(context);
        messageInput.setText(draftText);
        messageInput.setSelection(messageInput.getText().length());
        final float inputFontScale = GatChatAppearanceSettings.getFontScale(currentAccount);
        messageInput.setSingleLine(false);
        messageInput.setMinLines(1);
        messageInput.setMaxLines(inputFontScale >= 1.14f ? 2 : 3);
        messageInput.setHorizontallyScrolling(false);
        messageInput.setVerticalScrollBarEnabled(false);
        messageInput.setTextColor(0xff000000);
        messageInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(inputFontScale * 15.0f));
        messageInput.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        messageInput.setPadding(0, 0, 0, 0);
        messageInput.setIncludeFontPadding(false);
        messageInput.setBackgroundColor(Color.TRANSPARENT);
        messageInput.setHint("");
        messageInput.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        messageInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEND);
        messageInput.setEnabled(!chatSendSubmitting);
        messageInput.setFocusable(true);
        messageInput.setFocusableInTouchMode(true);
        messageInput.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                keepRealMessagesAtBottomDuringKeyboardTransition();
            }
        });
        messageInput.setOnClickListener(v -> requestKeyboardForInput(context));
        messageInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendCurrentDraft(context);
                return true;
            }
            return false;
        });
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                draftText = s == null ? "" : s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateInlineSendButtonVisibility();
            }
        });
        inputBox.addView(messageInput,
                LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT,
                        Gravity.LEFT | Gravity.TOP, s(10), 0, s(10), 0));

        voiceInputButton = text(context, StringDecoder._se_v1("").intern(), 15,
                0xFF000000, true);
        voiceInputButton.setGravity(Gravity.CENTER);
        voiceInputButton.setSingleLine(true);
        voiceInputButton.setClickable(true);
        voiceInputButton.setOnTouchListener((v, event) -> handleVoiceTouch(context, event));
        inputBox.addView(voiceInputButton,
                LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        updateVoiceInputModeViews();

        // 表情
        FrameLayout emojiButton = new FrameLayout(context);
        emojiButton.setClickable(true);
        emojiButton.setOnClickListener(v -> toggleEmojiPanel(context));
        inputBar.addView(emojiButton,
                LayoutHelper.createFrame(
                        s(48), LayoutHelper.MATCH_PARENT,
                        Gravity.LEFT | Gravity.TOP,
                        s(279), 0, 0, 0));
        emojiButton.addView(cutImage(context, R.drawable.im_chat_detail_emoji_icon, ImageView.ScaleType.FIT_CENTER),
                LayoutHelper.createFrame(
                        s(32), s(32),
                        Gravity.LEFT | Gravity.TOP,
                        s(8), s(26), 0, 0));

        // 加号
        FrameLayout plusButton = new FrameLayout(context);
        plusButton.setClickable(true);
        plusButton.setOnClickListener(v -> toggleMorePanel(context));
        inputBar.addView(plusButton,
                LayoutHelper.createFrame(
                        s(48), LayoutHelper.MATCH_PARENT,
                        Gravity.LEFT | Gravity.TOP,
                        s(322), 0, 0, 0));
        plusButton.addView(cutImage(context, R.drawable.im_chat_detail_plus_icon, ImageView.ScaleType.FIT_CENTER),
                LayoutHelper.createFrame(
                        s(32), s(33),
                        Gravity.LEFT | Gravity.TOP,
                        s(8), s(28), 0, 0));
        plusButtonSliceViews.add(plusButton);

        inlineSendButton = new SendCircleButton(context);
        inlineSendButton.setContentDescription(StringDecoder._se_v1("").intern());
        inlineSendButton.setClickable(true);
        inlineSendButton.setOnClickListener(v -> sendCurrentDraft(context));
        inputBar.addView(inlineSendButton,
                LayoutHelper.createFrame(
                        s(32), s(32),
                        Gravity.LEFT | Gravity.TOP,
                        s(330), s(26), 0, 0));
        updateInlineSendButtonVisibility();

        addPanelSeamCover(context);
    }

    private void buildLongPressOverlay(Context context) {
        removeLongPressOverlay();

        FrameLayout overlay = new FrameLayout(context);
        overlay.setClipChildren(false);
        overlay.setClipToPadding(false);
        overlay.setClickable(true);
        overlay.setOnClickListener(v -> dismissLongPressOverlay());
        root.addView(overlay, LayoutHelper.createFrame(
                LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        activeLongPressOverlay = overlay;

        if (shouldDimLongPress()) {
            View scrim = new View(context);
            scrim.setBackgroundColor(0x99ffffff);
            scrim.setClickable(false);
            overlay.addView(scrim,
                    LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        }

        if (shouldUseRealChatData()) {
            buildRuntimeLongPressMenu(context, overlay);
            return;
        }

        if (isMemberLongPressMode()) {
            buildMemberLongPressSliceOverlay(context, overlay);
            return;
        }

        String forward = StringDecoder._se_v1("").intern();
        String recall = StringDecoder._se_v1("").intern();
        String addEmoji = StringDecoder._se_v1("").intern();
        String copy = StringDecoder._se_v1("").intern();
        String delete = StringDecoder._se_v1("").intern();
        String reply = StringDecoder._se_v1("").intern();
        switch (longPressMode) {
            case 1:
                addLongPressTextTarget(context, overlay, false, 171, 296,
                        StringDecoder._se_v1("").intern());
                addLongPressShortMenu(context, overlay, 91, 365,
                        R.drawable.im_chat_longpress_panel_short5,
                        new String[]{copy, reply, addEmoji, delete, recall},
                        new int[]{
                                R.drawable.im_chat_longpress_icon_copy,
                                R.drawable.im_chat_longpress_icon_reply,
                                R.drawable.im_chat_longpress_icon_add_emoji,
                                R.drawable.im_chat_longpress_icon_delete,
                                R.drawable.im_chat_longpress_icon_recall
                        });
                break;
            case 2:
                addLongPressImageTarget(context, overlay, 96, 388);
                addLongPressShortMenu(context, overlay, 94, 539,
                        R.drawable.im_chat_longpress_panel_short5,
                        new String[]{forward, reply, addEmoji, delete, recall},
                        new int[]{
                                R.drawable.im_chat_longpress_icon_forward,
                                R.drawable.im_chat_longpress_icon_reply,
                                R.drawable.im_chat_longpress_icon_add_emoji,
                                R.drawable.im_chat_longpress_icon_delete,
                                R.drawable.im_chat_longpress_icon_recall
                        });
                break;
            case 3: {
                addLongPressTextTarget(context, overlay, false, 172, 349,
                        StringDecoder._se_v1("").intern());
                String pinLabel = StringDecoder._se_v1("").intern();
                String deleteLabel = StringDecoder._se_v1("").intern();
                addLongPressFullMenu(context, overlay, 43, 289,
                        new String[]{
                                StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(),
                                pinLabel,
                                deleteLabel
                        },
                        new int[]{
                                R.drawable.im_chat_longpress_icon_copy,
                                R.drawable.im_chat_longpress_icon_recall,
                                R.drawable.im_chat_longpress_icon_forward,
                                R.drawable.im_chat_longpress_icon_multi,
                                R.drawable.im_chat_longpress_icon_reply,
                                R.drawable.im_chat_longpress_icon_favorite,
                                R.drawable.im_chat_longpress_icon_pin,
                                R.drawable.im_chat_longpress_icon_delete
                        }, shouldShowRecallStatusSubMenu());
                break;
            }
            case 4: {
                addLongPressImageTarget(context, overlay, 176, 353);
                String pinLabel = StringDecoder._se_v1("").intern();
                String deleteLabel = StringDecoder._se_v1("").intern();
                addLongPressFullMenu(context, overlay, 39, 288,
                        new String[]{
                                StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(),
                                pinLabel,
                                deleteLabel
                        }, new int[]{
                                R.drawable.im_chat_longpress_icon_save,
                                R.drawable.im_chat_longpress_icon_add_emoji,
                                R.drawable.im_chat_longpress_icon_recall,
                                R.drawable.im_chat_longpress_icon_forward,
                                R.drawable.im_chat_longpress_icon_reply,
                                R.drawable.im_chat_longpress_icon_favorite,
                                R.drawable.im_chat_longpress_icon_pin,
                                R.drawable.im_chat_longpress_icon_delete
                        }, false);
                break;
            }
            case 5: {
                addLongPressTextTarget(context, overlay, false, 172, 349,
                        StringDecoder._se_v1("").intern());
                String pinLabel = StringDecoder._se_v1("").intern();
                String deleteLabel = StringDecoder._se_v1("").intern();
                addLongPressFullMenu(context, overlay, 43, 289,
                        new String[]{
                                StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(),
                                pinLabel,
                                deleteLabel
                        },
                        new int[]{
                                R.drawable.im_chat_longpress_icon_copy,
                                R.drawable.im_chat_longpress_icon_recall,
                                R.drawable.im_chat_longpress_icon_forward,
                                R.drawable.im_chat_longpress_icon_multi,
                                R.drawable.im_chat_longpress_icon_reply,
                                R.drawable.im_chat_longpress_icon_favorite,
                                R.drawable.im_chat_longpress_icon_pin,
                                R.drawable.im_chat_longpress_icon_delete
                        }, false);
                break;
            }
            case 6: {
                addLongPressImageTarget(context, overlay, 176, 353);
                String pinLabel = StringDecoder._se_v1("").intern();
                String deleteLabel = StringDecoder._se_v1("").intern();
                addLongPressFullMenu(context, overlay, 39, 288,
                        new String[]{
                                StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(),
                                pinLabel,
                                deleteLabel
                        }, new int[]{
                                R.drawable.im_chat_longpress_icon_save,
                                R.drawable.im_chat_longpress_icon_add_emoji,
                                R.drawable.im_chat_longpress_icon_recall,
                                R.drawable.im_chat_longpress_icon_forward,
                                R.drawable.im_chat_longpress_icon_reply,
                                R.drawable.im_chat_longpress_icon_favorite,
                                R.drawable.im_chat_longpress_icon_pin,
                                R.drawable.im_chat_longpress_icon_delete
                        }, false);
                break;
            }
            case 7:
                addLongPressTextTarget(context, overlay, false, 171, 296,
                        StringDecoder._se_v1("").intern());
                addLongPressShortMenu(context, overlay, 91, 365,
                        R.drawable.im_chat_longpress_panel_short3,
                        new String[]{copy, reply, delete},
                        new int[]{
                                R.drawable.im_chat_longpress_icon_copy,
                                R.drawable.im_chat_longpress_icon_reply,
                                R.drawable.im_chat_longpress_icon_delete
                        });
                break;
            case 8:
                addLongPressImageTarget(context, overlay, 96, 388);
                addLongPressShortMenu(context, overlay, 94, 539,
                        R.drawable.im_chat_longpress_panel_short4,
                        new String[]{copy, forward, reply, delete},
                        new int[]{
                                R.drawable.im_chat_longpress_icon_copy,
                                R.drawable.im_chat_longpress_icon_forward,
                                R.drawable.im_chat_longpress_icon_reply,
                                R.drawable.im_chat_longpress_icon_delete
                        });
                break;
        }
    }

    private void buildMemberLongPressSliceOverlay(Context context, FrameLayout overlay) {
        int state = memberLongPressState();
        final int[] menuOffset = memberLongPressMenuOffsetPx(state);
        final List<GatSliceStateRenderer.RenderedSlice> slices =
                GatSliceStateRenderer.drawMemberLongPressMenuOverlay(overlay, context, state,
                        menuOffset[0], menuOffset[1]);
        alignMemberLongPressPointer(slices, state, menuOffset[0], menuOffset[1]);
        applyMemberReportMenuEntry(context, overlay, slices, state, menuOffset[0], menuOffset[1]);
        bindMemberLongPressMenuSlices(slices);
    }

    private void buildMemberLongPressSliceState(Context context) {
        root.setClipChildren(false);
        root.setClipToPadding(false);
        root.setBackgroundColor(Color.WHITE);
        List<GatSliceStateRenderer.RenderedSlice> slices =
                GatSliceStateRenderer.drawMemberLongPressState(root, context,
                        memberLongPressState());
        bindClick(slices, 58, 208, 46, 62, this::finishFragment);
        bindMemberLongPressMenuSlices(slices);
    }

    private void buildMessageArea(Context context) {
        content = new FrameLayout(context);
        content.setBackgroundColor(0xffededed);
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(
                LayoutHelper.MATCH_PARENT,
                LayoutHelper.MATCH_PARENT,
                Gravity.LEFT | Gravity.TOP);
        contentParams.topMargin = AndroidUtilities.dp(s(108));
        contentParams.bottomMargin = inputStackBottomMarginPx(panelHeightDp() + 80);
        root.addView(content, contentParams);

        final String customBackground =
                GatChatAppearanceSettings.getBackground(currentAccount);
        if (!StringDecoder._se_v1("").intern().equals(customBackground)) {
            content.addView(GatChatAppearanceSettings.createBackgroundView(
                            context, currentAccount, 0xffededed),
                    LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT,
                            LayoutHelper.MATCH_PARENT));
        }

        final String left = qaMatchPsdMessages
                ? ""
                : StringDecoder._se_v1("").intern();
        final String right = !qaMatchPsdMessages
                ? StringDecoder._se_v1("").intern()
                : "";
        boolean tallChatCanvas = usesTallChatArtboardCoordinates();
        addLeftMessage(context, qaMatchPsdMessages ? (tallChatCanvas ? 0 : 19) : 35, left);
        addRightMessage(context, qaMatchPsdMessages ? (tallChatCanvas ? 112 : 131) : 146, right);
        if (qaChatState == 3) {
            addCallStatusBubble(context, 232, true,
                    StringDecoder._se_v1("").intern());
            addCallStatusBubble(context, 318, false,
                    StringDecoder._se_v1("").intern());
            return;
        }
        if (qaChatState == 1 || qaChatState == 2) {
            addSendFailureNotice(context,
                    qaChatState == 1
                            ? StringDecoder._se_v1("").intern()
                            : StringDecoder._se_v1("").intern());
        }
        if (!shouldHideCallCardForQa()) {
            addCallCard(context, qaMatchPsdMessages ? 225 : 289);
        }
    }

    private void buildMorePanel(Context context) {
        FrameLayout panel = new FrameLayout(context);
        panel.setBackgroundColor(Color.WHITE);
        int height = s(200);
        int panelGravity = Gravity.BOTTOM;
        root.addView(panel, LayoutHelper.createFrame(FrameLayout.LayoutParams.MATCH_PARENT, height, panelGravity, 0, 0, 0, 0));
        activeBottomPanel = panel;

        View topLine = new View(context);
        topLine.setBackgroundColor(0xff808080);
        panel.addView(topLine, LayoutHelper.createFrame(FrameLayout.LayoutParams.MATCH_PARENT, 1, Gravity.TOP));
        attachMorePanelSwipe(context, panel, panelMode == PANEL_MORE_SECOND ? 9 : 8);

        boolean shortPanel = panelMode == PANEL_MORE_SECOND;
        if (shortPanel) {
            int saveIcon = android.R.drawable.ic_menu_save;
            int savePos = 55;
            int saveY = morePanelRowTopDp(0);
            String saveLabel = StringDecoder._se_v1("").intern();
            addMoreItem(context, panel, saveIcon, saveLabel, savePos, saveY);

            int alarmIcon = android.R.drawable.ic_lock_idle_alarm;
            int alarmPos = 153;
            int alarmY = morePanelRowTopDp(0);
            String alarmLabel = StringDecoder._se_v1("").intern();
            addMoreItem(context, panel, alarmIcon, alarmLabel, alarmPos, alarmY);
        } else {
            int mediaIcon = R.drawable.im_chat_more_camera;
            int mediaPos = 38;
            int mediaY = morePanelRowTopDp(0);
            String mediaLabel = StringDecoder._se_v1("").intern();
            addMoreItem(context, panel, mediaIcon, mediaLabel, mediaPos, mediaY);

            int albumIcon = R.drawable.im_chat_more_album;
            int albumPos = 137;
            int albumY = morePanelRowTopDp(0);
            String albumLabel = StringDecoder._se_v1("").intern();
            addMoreItem(context, panel, albumIcon, albumLabel, albumPos, albumY);

            int redPacketIcon = R.drawable.im_chat_more_redpacket;
            int redPacketPos = 237;
            int redPacketY = morePanelRowTopDp(0);
            String redPacketLabel = StringDecoder._se_v1("").intern();
            addMoreItem(context, panel, redPacketIcon, redPacketLabel, redPacketPos, redPacketY);

            int transferIcon = R.drawable.im_chat_more_transfer;
            int transferPos = 320;
            int transferY = morePanelRowTopDp(0);
            String transferLabel = StringDecoder._se_v1("").intern();
            addMoreItem(context, panel, transferIcon, transferLabel, transferPos, transferY);

            int callIcon = R.drawable.im_chat_more_call;
            int callPos = 38;
            int callY = morePanelRowTopDp(1);
            String callLabel = StringDecoder._se_v1("").intern();
            addMoreItem(context, panel, callIcon, callLabel, callPos, callY);

            int contactIcon = R.drawable.im_chat_more_card;
            int contactPos = 237;
            int contactY = morePanelRowTopDp(1);
            String contactLabel = StringDecoder._se_v1("").intern();
            addMoreItem(context, panel, contactIcon, contactLabel, contactPos, contactY);

            int sliceIcon = R.drawable.im_chat_detail_s8_2_x928_y2159_w122_h86;
            int slicePos = 320;
            int sliceY = morePanelRowTopDp(1);
            String sliceLabel = StringDecoder._se_v1("").intern();
            addMoreItem(context, panel, sliceIcon, sliceLabel, slicePos, sliceY);
        }
    }

    private void buildMultiSelectToolbar(Context context) {
        FrameLayout toolbar = new FrameLayout(context);
        toolbar.setBackgroundColor(0xffe8f6ff);
        int toolbarGravity = Gravity.BOTTOM;
        int toolbarHeight = s(80);
        root.addView(toolbar, LayoutHelper.createFrame(FrameLayout.LayoutParams.MATCH_PARENT, toolbarHeight, toolbarGravity, 0, 0, 0, s(panelHeightDp())));
        inputBarView = toolbar;
        applyKeyboardInsetToInputStack();
        toolbar.bringToFront();

        StringBuilder countBuilder = new StringBuilder();
        countBuilder.append(StringDecoder._se_v1("").intern());
        countBuilder.append(multiSelectedMessageIds.size());
        countBuilder.append(StringDecoder._se_v1("").intern());
        TextView count = text(context, countBuilder.toString(), 16, 0xff000000, true);
        count.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        multiSelectCountView = count;
        toolbar.addView(count, LayoutHelper.createFrame(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT | Gravity.TOP, s(20), 0, s(180), 0));

        String deleteLabel = StringDecoder._se_v1("").intern();
        int deleteBg = 0xffe53935;
        int deleteFg = 0xffffffff;
        TextView delete = multiSelectButton(context, deleteLabel, deleteBg, deleteFg);
        delete.setOnClickListener(v -> deleteMultiSelectedMessages(context));
        toolbar.addView(delete, LayoutHelper.createFrame(s(76), s(40), Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, s(102), 0));

        String cancelLabel = StringDecoder._se_v1("").intern();
        int cancelBg = 0xffffffff;
        int cancelFg = 0xff333333;
        TextView cancel = multiSelectButton(context, cancelLabel, cancelBg, cancelFg);
        cancel.setOnClickListener(v -> {
            exitMultiSelectMode();
            rebuild(context);
        });
        toolbar.addView(cancel, LayoutHelper.createFrame(s(76), s(40), Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, s(18), 0));
    }

    private void buildRealBottomPanel(Context context, int state) {
        if (longPressMode != LONG_PRESS_NONE) return;
        if (panelMode == PANEL_NONE) return;
        if (panelMode == PANEL_EMOJI_GRID) {
            buildEmojiGridPanel(context);
            return;
        }
        if (isFavoritePanel()) {
            buildFavoritePanel(context);
            return;
        }
        if (panelMode == PANEL_MORE || panelMode == PANEL_MORE_SECOND) {
            buildMorePanel(context);
            return;
        }
        addRealPanelOverlay(context, state);
    }

    private void buildReplyPreview(Context context) {
        if (replyToMessageId <= 0) return;
        FrameLayout preview = new FrameLayout(context);
        preview.setBackground(roundRect(0xfff3f8ff, 10, 0xff91bfff));
        int previewGravity = Gravity.BOTTOM;
        root.addView(preview, LayoutHelper.createFrame(FrameLayout.LayoutParams.MATCH_PARENT, s(42), previewGravity, s(14), 0, s(14), s(panelHeightDp() + 84)));
        replyPreviewView = preview;
        applyKeyboardInsetToInputStack();
        preview.bringToFront();

        View bar = new View(context);
        bar.setBackgroundColor(0xff168dff);
        preview.addView(bar, LayoutHelper.createFrame(s(4), s(28), Gravity.LEFT | Gravity.CENTER_VERTICAL, s(10), 0, 0, 0));

        String replyPrefix = StringDecoder._se_v1("").intern();
        StringBuilder preText = new StringBuilder();
        preText.append(replyPrefix);
        preText.append(replyToSummary);
        int preSize = 13;
        int preColor = 0xff245e9f;
        TextView preTextView = text(context, preText.toString(), preSize, preColor, true);
        preTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        preTextView.setSingleLine(true);
        preTextView.setEllipsize(TextUtils.TruncateAt.END);
        int preWidth = FrameLayout.LayoutParams.MATCH_PARENT;
        int preHeight = FrameLayout.LayoutParams.MATCH_PARENT;
        preview.addView(preTextView, LayoutHelper.createFrame(preWidth, preHeight, Gravity.LEFT | Gravity.TOP, s(24), 0, s(44), 0));

        String replyClose = StringDecoder._se_v1("").intern();
        TextView close = text(context, replyClose, 20, 0xff245e9f, true);
        close.setGravity(Gravity.CENTER);
        close.setClickable(true);
        close.setOnClickListener(v -> {
            clearReplyTarget();
            rebuild(context);
        });
        preview.addView(close, LayoutHelper.createFrame(s(36), FrameLayout.LayoutParams.MATCH_PARENT, Gravity.RIGHT | Gravity.TOP));
    }

    private void buildRuntimeLongPressMenu(Context context, FrameLayout overlay) {
        ChatMessageItem selectedItem = currentSelectedChatMessageItem();
        boolean outgoing = selectedItem != null ? selectedItem.outgoing : selectedMessageOutgoing;
        boolean imageMode = selectedItem != null ? selectedItem.isImage() : isImageLongPressMode();
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<Integer> icons = new ArrayList<>();

        String copyLabel = StringDecoder._se_v1("").intern();
        int copyIcon = R.drawable.im_chat_longpress_icon_copy;
        addRuntimeMenuItem(labels, icons, copyLabel, copyIcon);

        if (imageMode) {
            String addedLabel = StringDecoder._se_v1("").intern();
            int addedIcon = R.drawable.im_chat_longpress_icon_add_emoji;
            addRuntimeMenuItem(labels, icons, addedLabel, addedIcon);
        }
        if (!(selectedItem != null && selectedItem.isVoiceMessage())) {
            String forwardLabel = StringDecoder._se_v1("").intern();
            int forwardIcon = R.drawable.im_chat_longpress_icon_forward;
            addRuntimeMenuItem(labels, icons, forwardLabel, forwardIcon);

            String multiLabel = StringDecoder._se_v1("").intern();
            int multiIcon = R.drawable.im_chat_longpress_icon_multi;
            addRuntimeMenuItem(labels, icons, multiLabel, multiIcon);
        }
        if (!outgoing) {
            String replyLabel = StringDecoder._se_v1("").intern();
            int replyIcon = R.drawable.im_chat_longpress_icon_reply;
            addRuntimeMenuItem(labels, icons, replyLabel, replyIcon);
        }

        String favLabel = StringDecoder._se_v1("").intern();
        int favIcon = R.drawable.im_chat_longpress_icon_favorite;
        addRuntimeMenuItem(labels, icons, favLabel, favIcon);

        String pinLabel = StringDecoder._se_v1("").intern();
        int pinIcon = R.drawable.im_chat_longpress_icon_pin;
        addRuntimeMenuItem(labels, icons, pinLabel, pinIcon);

        if (globalMessageRecallAllowed) {
            String recallLabel = StringDecoder._se_v1("").intern();
            int recallIcon = R.drawable.im_chat_longpress_icon_recall;
            addRuntimeMenuItem(labels, icons, recallLabel, recallIcon);
        }

        String deleteLabel = StringDecoder._se_v1("").intern();
        int deleteIcon = R.drawable.im_chat_longpress_icon_delete;
        addRuntimeMenuItem(labels, icons, deleteLabel, deleteIcon);
        addRuntimeMenuItem(labels, icons, StringDecoder._se_v1("").intern(), 0);
        addRuntimeLongPressPanel(context, overlay, labels, icons);
    }

    private boolean buildSlicePage(Context context) {
        int state = currentSliceState();
        List<GatSliceStateRenderer.RenderedSlice> renderedSlices = GatSliceStateRenderer.drawChatDetailState(root, context, state);
        boolean usableChatDetailSlices = hasUsableChatDetailSlices(renderedSlices);
        if (!usableChatDetailSlices && !shouldUseRealChatData()) {
            root.removeAllViews();
            return false;
        }
        if (!usableChatDetailSlices) {
            buildTopBar(context);
            addRealFallbackMessageBackground(state);
        }
        if (panelMode == PANEL_ZODIAC_FAVORITE && state == 4) {
            applyZodiacFavoriteTabOverlay(context, root, renderedSlices);
        }
        bindChatSliceActions(context, state, renderedSlices);
        if (longPressMode != LONG_PRESS_NONE) {
            buildLongPressOverlay(context);
        }
        return true;
    }

    private void buildTopBar(Context context) {
        View topBg = new View(context);
        topBg.setBackgroundColor(0xfff1f1f1);
        addView(root, topBg, 375, 51, 0, 0);
        addImage(root, context, R.drawable.im_chat_detail_top_bar_bg, 375, 56, 0, 51, ImageView.ScaleType.FIT_XY);

        int titleY = Math.round(4.0f) + 51;

        FrameLayout back = new FrameLayout(context);
        back.setClickable(true);
        back.setOnClickListener(v -> finishFragment());
        int backW = 48;
        int backH = 48;
        int backX = 3;
        back.addView(cutImage(context, R.drawable.im_chat_detail_back_arrow, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(14), s(18), Gravity.CENTER));
        addView(root, back, backW, backH, backX, titleY);

        FrameLayout title = new FrameLayout(context);
        title.setClickable(true);
        title.setOnClickListener(v -> advanceLongPressMode(context));
        int titleW = 190;
        int titleH = 42;
        int titleX = 93;
        int titleBoxY = 66;
        addView(root, title, titleW, titleH, titleX, titleBoxY);
        topTitleTextView = text(context, chatTitle(), 19, 0xff000000, true);
        topTitleTextView.setGravity(Gravity.CENTER);
        topTitleTextView.setSingleLine(true);
        topTitleTextView.setEllipsize(TextUtils.TruncateAt.END);
        int titleViewW = 150;
        int titleViewH = 25;
        int titleGravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        title.addView(topTitleTextView, LayoutHelper.createFrame(s(titleViewW), s(titleViewH), titleGravity));

        topStatusTextView = text(context, topStatusText(), 11, topStatusColor(), false);
        topStatusTextView.setGravity(Gravity.CENTER);
        topStatusTextView.setSingleLine(true);
        topStatusTextView.setEllipsize(TextUtils.TruncateAt.END);
        int statusW = 180;
        int statusH = 17;
        int statusYOffset = 24;
        title.addView(topStatusTextView, LayoutHelper.createFrame(s(statusW), s(statusH), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, s(statusYOffset), 0, 0));

        FrameLayout more = new FrameLayout(context);
        more.setClickable(true);
        more.setOnClickListener(v -> openChatInfo());
        int moreW = 56;
        int moreH = 48;
        int moreX = 304;
        addView(root, more, moreW, moreH, moreX, titleY);
        more.addView(cutImage(context, R.drawable.im_chat_detail_more_dots, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(20), s(6), Gravity.CENTER));
    }

    private static String burnAfterReadingDisplayText(String content) {
        boolean empty = TextUtils.isEmpty(content);
        String fallback = StringDecoder._se_v1("").intern();
        if (empty) {
            return fallback;
        }
        String text = content.trim();
        String burnPrefix = StringDecoder._se_v1("").intern();
        if (text.startsWith(burnPrefix)) {
            text = text.substring(6).trim();
        }
        return TextUtils.isEmpty(text) ? fallback : text;
    }

    private boolean canForwardSelectedMessage(Context context, MessageObject message) {
        if (message == null || message.messageOwner == null) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (message.isVoice()) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (message.getId() <= 0) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (message.messageOwner.noforwards) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private boolean canRevokeSelectedMessage(Context context) {
        if (globalMessageRecallAllowed) {
            return true;
        }
        Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
        return false;
    }

    private boolean canShowRecallStatusSubMenu() {
        if (shouldUseRealChatData()) {
            return globalMessageRecallAllowed;
        }
        return longPressMode == LONG_PRESS_ADMIN_FULL_TEXT;
    }

    private void cancelVoiceRecording() {
        if (!voiceRecording) return;
        voiceRecording = false;
        stopVoiceRecordTimer();
        hideVoiceRecordHint();
        updateVoiceInputModeViews();
        MediaController.getInstance().stopRecording(0, false, 0, false, 0L);
    }

    private void captureLongPressAnchor(View source) {
        if (source == null || root == null || root.getWidth() <= 0) {
            clearLongPressAnchor();
            return;
        }
        int[] rootLocation = new int[2];
        int[] sourceLocation = new int[2];
        root.getLocationOnScreen(rootLocation);
        source.getLocationOnScreen(sourceLocation);
        // Map screen coordinates onto the 1125 x 2436 design canvas
        float rootWidth = Math.max(1, root.getWidth());
        float scale = 1125.0f / rootWidth;
        int leftPx = Math.round((sourceLocation[0] - rootLocation[0]) * scale);
        int topPx = Math.round((sourceLocation[1] - rootLocation[1]) * scale);
        int rightPx = Math.round((sourceLocation[0] - rootLocation[0] + source.getWidth()) * scale);
        int bottomPx = Math.round((sourceLocation[1] - rootLocation[1] + source.getHeight()) * scale);
        longPressAnchorLeftPx = clampPx(leftPx, 0, 1125);
        longPressAnchorTopPx = clampPx(topPx, 0, 2436);
        longPressAnchorRightPx = clampPx(Math.max(rightPx, longPressAnchorLeftPx + 1), 0, 1125);
        longPressAnchorBottomPx = clampPx(Math.max(bottomPx, longPressAnchorTopPx + 1), 0, 2436);
    }

    private TextView cardTypeText(Context context, String value, int color) {
        TextView typeText = text(context, value, 12, color, true);
        typeText.setIncludeFontPadding(true);
        typeText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        typeText.setSingleLine(true);
        typeText.setLineSpacing(0, 1.0f);
        return typeText;
    }

    private String channelDiagPreview(String value) {
        if (value == null) {
            return "";
        }
        String compact = value.replace('\n', ' ').trim();
        return compact.length() > 48 ? compact.substring(0, 48) + StringDecoder._se_v1("").intern() : compact;
    }

    private GradientDrawable chatBubbleDrawable(boolean outgoing, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(outgoing ? 0xffddffc7 : 0xffffffff);
        float radius = px(20);
        float tail = px(4);
        // The small corner marks the side the bubble points to
        drawable.setCornerRadii(outgoing
                ? new float[]{radius, radius, radius, radius, tail, tail, radius, radius}
                : new float[]{radius, radius, radius, radius, radius, radius, tail, tail});
        if (strokeColor != 0) drawable.setStroke(px(1), strokeColor);
        return drawable;
    }

    public static String chatCardPreviewForContent(String content) {
        GatGroupBotCard groupCard = GatGroupBotCard.parse(content);
        if (groupCard != null) return groupCard.summary();
        String text = content == null ? "" : content.trim();
        GatCollectShare collectShare = GatCollectShare.parse(text);
        if (collectShare != null) return StringDecoder._se_v1("").intern() + collectShare.title;
        String headerPrefix = StringDecoder._se_v1("").intern();
        if (text.startsWith(headerPrefix)) {
            String rest = text.substring(6).trim();
            if (rest.startsWith(StringDecoder._se_v1("").intern()) || rest.startsWith(StringDecoder._se_v1("").intern())) return headerPrefix;
            return text;
        }
        FinanceOrderPayload financePayload = FinanceOrderPayload.parse(text);
        if (financePayload != null) {
            return financePayload.isWithdraw() ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern();
        }
        String labelPrefix = StringDecoder._se_v1("").intern();
        if (text.startsWith(labelPrefix)) return labelPrefix;
        String secondLabelPrefix = StringDecoder._se_v1("").intern();
        if (text.startsWith(secondLabelPrefix)) return secondLabelPrefix;
        String thirdLabelPrefix = StringDecoder._se_v1("").intern();
        if (text.startsWith(thirdLabelPrefix)) return thirdLabelPrefix;
        if (isBurnAfterReadingContent(content)) return StringDecoder._se_v1("").intern();
        if (isShakeMessageContent(content)) return StringDecoder._se_v1("").intern();
        ContactCardPayload card = ContactCardPayload.parse(content);
        if (card != null) return StringDecoder._se_v1("").intern() + card.displayName();
        GroupCardPayload groupCard2 = GroupCardPayload.parse(content);
        if (groupCard2 != null) return StringDecoder._se_v1("").intern() + groupCard2.displayTitle();
        return "";
    }

    private int clampPx(int value, int min, int max) {
        if (max < min) {
            return min;
        }
        return Math.max(min, Math.min(max, value));
    }

    private void clearLongPressAnchor() {
        longPressAnchorLeftPx = Integer.MIN_VALUE;
        longPressAnchorTopPx = 0;
        longPressAnchorRightPx = 0;
        longPressAnchorBottomPx = 0;
    }

    private static String chatEmojiExtension(String contentType) {
        if (StringDecoder._se_v1("").intern().equals(contentType)) {
            return StringDecoder._se_v1("").intern();
        }
        if (StringDecoder._se_v1("").intern().equals(contentType)) {
            return StringDecoder._se_v1("").intern();
        }
        if (!StringDecoder._se_v1("").intern().equals(contentType)
                && !StringDecoder._se_v1("").intern().equals(contentType)) {
            return StringDecoder._se_v1("").intern();
        }
        return StringDecoder._se_v1("").intern();
    }

    // Signature of the message list used to detect changes in the chat history.
    private String chatHistorySignature(List<ChatMessageItem> items) {
        StringBuilder out = new StringBuilder();
        for (ChatMessageItem item : items) {
            out.append(item.messageId).append('|')
                    .append(item.date).append('|')
                    .append(item.outgoing ? 1 : 0).append('|')
                    .append(item.content == null ? 0 : item.content.hashCode()).append('|')
                    .append(item.replySummary == null ? 0 : item.replySummary.hashCode()).append(';');
        }
        return out.toString();
    }

    private ArrayList<ChatMessageItem> chatItemsFromNativeObjects(ArrayList<MessageObject> source, String reason) {
        ArrayList<ChatMessageItem> result = new ArrayList<>();
        if (source == null) {
            return result;
        }
        long dialogId = currentDialogId();
        ArrayList<TLRPC.Message> rawMessages = new ArrayList<>();
        for (MessageObject object : source) {
            if (object == null || object.messageOwner == null) {
                continue;
            }
            TLRPC.Message owner = object.messageOwner;
            if (owner.dialog_id == 0) {
                owner.dialog_id = dialogId;
            }
            ChatMessageItem item = ChatMessageItem.from(owner);
            if (item == null) {
                continue;
            }
            if (shouldHideChatMessage(item)) {
                continue;
            }
            item.nativeMessageObject = object;
            result.add(item);
            rawMessages.add(owner);
        }
        logChannelDiagHistoryBackfill(reason, rawMessages, dialogId, false);
        return result;
    }

    private String chatTitle() {
        if (!TextUtils.isEmpty(peerRemark)) {
            return peerRemark;
        }
        if (!TextUtils.isEmpty(peerName)) {
            return peerName;
        }
        if (!TextUtils.isEmpty(peerDisplayUid)) {
            return peerDisplayUid;
        }
        return StringDecoder._se_v1("").intern();
    }

    // Signature of everything that affects how the messages are drawn.
    private String chatVisualSignature(List<ChatMessageItem> items) {
        StringBuilder out = new StringBuilder();
        for (ChatMessageItem item : items) {
            if (item == null) {
                continue;
            }
            out.append(item.outgoing ? 1 : 0).append('|')
                    .append(item.messageType == null ? 0 : item.messageType.hashCode()).append('|')
                    .append(item.content == null ? 0 : item.content.hashCode()).append('|')
                    .append(item.replySummary == null ? 0 : item.replySummary.hashCode()).append('|')
                    .append(item.sourceMessage != null && item.sourceMessage.unread ? 1 : 0).append('|')
                    .append(item.sourceMessage == null ? -1 : item.sourceMessage.send_state).append('|')
                    .append(messageBubbleHeightPx(item)).append(';');
        }
        return out.toString();
    }

    private void claimApprovedRedPacketFromOverlay(Context context, FrameLayout overlay,
                                                   ChatMessageItem item, RedPacketPayload payload,
                                                   TextView claimText, TextView hintText,
                                                   TextView statusText, TextView claimButton,
                                                   TextView closeButton) {
        String key = redPacketKey(item, payload);
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(payload.redPacketId)) {
            Toast.makeText(context,
                    StringDecoder._se_v1("").intern(),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        RedPacketRuntimeState state = redPacketRuntimeState(item, payload, true);
        if (isOwnRedPacket(item, state)) {
            Toast.makeText(context,
                    StringDecoder._se_v1("").intern(),
                    Toast.LENGTH_SHORT).show();
            renderRedPacketOverlayState(context, overlay, item, payload,
                    claimText, hintText, statusText, claimButton, closeButton);
            return;
        }
        if (state.opened) {
            Toast.makeText(context,
                    StringDecoder._se_v1("").intern(),
                    Toast.LENGTH_SHORT).show();
            renderRedPacketOverlayState(context, overlay, item, payload,
                    claimText, hintText, statusText, claimButton, closeButton);
            return;
        }
        if (state.isExpired()) {
            Toast.makeText(context,
                    StringDecoder._se_v1("").intern(),
                    Toast.LENGTH_SHORT).show();
            renderRedPacketOverlayState(context, overlay, item, payload,
                    claimText, hintText, statusText, claimButton, closeButton);
            return;
        }
        if (redPacketFullyClaimed(state)) {
            Toast.makeText(context,
                    StringDecoder._se_v1("").intern(),
                    Toast.LENGTH_SHORT).show();
            renderRedPacketOverlayState(context, overlay, item, payload,
                    claimText, hintText, statusText, claimButton, closeButton);
            return;
        }

        if (Boolean.TRUE.equals(sharedRedPacketOpeningStates.get(key))) {
            return;
        }
        sharedRedPacketOpeningStates.put(key, true);
        state.loading = true;
        claimButton.setEnabled(false);
        claimButton.setAlpha(0.72f);
        statusText.setText(StringDecoder._se_v1("").intern());

        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder._se_v1("").intern(), payload.redPacketId);
            body.put(StringDecoder._se_v1("").intern(), payload.redPacketId);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), body, (ok, data, biz) -> {
            sharedRedPacketOpeningStates.remove(key);
            RedPacketRuntimeState nextState = redPacketRuntimeState(item, payload, true);
            nextState.loading = false;
            if (!ok) {
                String retryMessage = !TextUtils.isEmpty(data)
                        ? data : StringDecoder._se_v1("").intern();
                if (GatRealNameGate.showAuthenticationRequired(this, retryMessage)) {
                    renderRedPacketOverlayState(context, overlay, item, payload,
                            claimText, hintText, statusText, claimButton, closeButton);
                    return;
                }
                markRedPacketTerminalFailure(nextState, retryMessage);
                Toast.makeText(context, GatUserMessage.forDisplay(retryMessage,
                                StringDecoder._se_v1("").intern()),
                        Toast.LENGTH_SHORT).show();
                renderRedPacketOverlayState(context, overlay, item, payload,
                        claimText, hintText, statusText, claimButton, closeButton);
                return;
            }

            JSONObject result = biz == null ? null : biz.optJSONObject(StringDecoder._se_v1("").intern());
            nextState.apply(result);
            nextState.opened = true;
            nextState.detailLoaded = true;
            nextState.openedCount = Math.max(nextState.openedCount, 1);
            String successMessage = StringDecoder._se_v1("").intern();
            Toast.makeText(context,
                    TextUtils.isEmpty(data) ? successMessage
                            : GatUserMessage.forDisplay(data, successMessage),
                    Toast.LENGTH_SHORT).show();
            renderRedPacketOverlayState(context, overlay, item, payload,
                    claimText, hintText, statusText, claimButton, closeButton);
            if (root != null && !isImagePreviewVisible()) {
                refreshMessagesOrRebuild(root.getContext());
            }
        });
    }

    private void claimRedPacketFromOverlay(Context context, FrameLayout overlay,
                                           ChatMessageItem item, RedPacketPayload payload,
                                           TextView claimText, TextView hintText,
                                           TextView statusText, TextView claimButton,
                                           TextView closeButton) {
        GatRealNameGate.requireApproved(this,
                () -> claimApprovedRedPacketFromOverlay(context, overlay, item, payload,
                        claimText, hintText, statusText, claimButton, closeButton));
    }

    private static void clearPrivateDialogPreviewCache(int accountId, long dialogId) {
        if (dialogId <= 0) {
            return;
        }
        MessagesController controller = MessagesController.getInstance(accountId);
        ArrayList<MessageObject> dialogMessages = controller.dialogMessage.get(dialogId);
        controller.dialogMessage.remove(dialogId);
        if (dialogMessages != null) {
            for (MessageObject message : dialogMessages) {
                if (message == null || message.messageOwner == null) {
                    continue;
                }
                controller.dialogMessagesByIds.remove(message.getId());
                if (message.messageOwner.random_id != 0) {
                    controller.dialogMessagesByRandomIds.remove(message.messageOwner.random_id);
                }
            }
        }
        NotificationCenter.getInstance(accountId).postNotificationName(NotificationCenter.dialogsNeedReload);
    }

    private void clearReplyTarget() {
        replyToMessageId = 0;
        replyToSummary = "";
    }

    private void configureNativeMessageTextView(TextView view) {
        view.setIncludeFontPadding(true);
        view.setGravity(Gravity.TOP | Gravity.LEFT);
        view.setSingleLine(false);
        view.setMaxLines(Integer.MAX_VALUE);
        view.setEllipsize(null);
        view.setLineSpacing(0f, 1.0f);
        view.setPadding(0, 0, 0, px(4));
        view.setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY);
        view.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            view.setLineBreakWordStyle(LineBreakConfig.LINE_BREAK_WORD_STYLE_PHRASE);
        }
    }

    private void confirmDeleteCustomChatEmoji(Context context, ChatEmojiItem emoji) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(StringDecoder._se_v1("").intern())
                .setMessage(StringDecoder._se_v1("").intern())
                .setNegativeButton(StringDecoder._se_v1("").intern(), null);
        DialogInterface.OnClickListener listener = (dialog, which) -> protocolRepository.deleteCustomChatEmoji(emoji.id,
                (ok, message, response) -> {
                    Toast.makeText(context,
                            ok ? StringDecoder._se_v1("").intern()
                                    : TextUtils.isEmpty(message) ? StringDecoder._se_v1("").intern()
                                    : GatUserMessage.forDisplay(message, StringDecoder._se_v1("").intern()),
                            Toast.LENGTH_SHORT).show();
                    if (ok) {
                        chatEmojiCatalogLoaded = false;
                        loadChatEmojiCatalog(true);
                    }
                });
        builder.setPositiveButton(StringDecoder._se_v1("").intern(), listener).show();
    }

    private static SharedPreferences confirmedMessagePrefs() {
        return ApplicationLoader.applicationContext.getSharedPreferences(
                StringDecoder._se_v1("").intern(),
                Context.MODE_PRIVATE);
    }

    private static void clearPersistedConfirmedMessages(String key) {
        confirmedMessagePrefs().edit().remove(key).apply();
    }

    // Removes a burn-after-reading message locally and deletes it on the server without revoking.
    private void consumeBurnAfterReadingMessage(ChatMessageItem item) {
        if (item == null || TextUtils.isEmpty(item.messageId)) {
            return;
        }
        int messageId;
        try {
            messageId = Integer.parseInt(item.messageId);
        } catch (Exception ignored) {
            return;
        }
        if (messageId <= 0) {
            return;
        }
        ArrayList<Integer> ids = new ArrayList<>();
        ids.add(messageId);
        rememberRemovedMessageIds(ids);
        removeMessageId(chatMessages, item.messageId);
        removeMessageId(locallyConfirmedMessages, item.messageId);
        removeSharedConfirmedMessage(item.messageId);
        removeControllerConfirmedMessage(item.messageId);
        syncDialogPreviewFromVisibleMessages();
        if (root != null && !isImagePreviewVisible()) {
            rebuild(root.getContext());
        }

        TLRPC.TL_messages_deleteMessages request = new TLRPC.TL_messages_deleteMessages();
        request.revoke = false;
        request.id.add(messageId);
        ConnectionsManager.getInstance(UserConfig.selectedAccount).sendRequest(request, (response, error) -> {
            if (response instanceof TLRPC.TL_messages_affectedMessages) {
                TLRPC.TL_messages_affectedMessages affected = (TLRPC.TL_messages_affectedMessages) response;
                MessagesController.getInstance(UserConfig.selectedAccount).processNewDifferenceParams(
                        -1, affected.pts, -1, affected.pts_count);
            }
        }, ConnectionsManager.RequestFlagFailOnServerErrors);
    }

    private int contactCardAvatarRes(ContactCardPayload payload) {
        String avatarKey = payload == null || payload.avatarKey == null
                ? "" : payload.avatarKey.toLowerCase(Locale.US);
        if (avatarKey.contains(StringDecoder._se_v1("").intern())
                || avatarKey.contains(StringDecoder._se_v1("").intern())
                || avatarKey.contains(StringDecoder._se_v1("").intern())) {
            return R.drawable.im_friends_avatar_1;
        }
        if (avatarKey.contains(StringDecoder._se_v1("").intern())
                || avatarKey.contains(StringDecoder._se_v1("").intern())
                || avatarKey.contains(StringDecoder._se_v1("").intern())
                || avatarKey.contains(StringDecoder._se_v1("").intern())) {
            return R.drawable.im_friends_avatar_2;
        }
        return payload != null && payload.userId % 2 == 0
                ? R.drawable.im_friends_avatar_2 : R.drawable.im_friends_avatar_1;
    }

    private View contactPickerAvatar(Context context, ContactCardPayload payload) {
        if (payload != null) {
            View customAvatar = GatUserAvatarHelper.createUserAvatar(context, currentAccount, payload.userId, payload.displayName(),
                    px(26), px(16), true);
            if (customAvatar != null) {
                return customAvatar;
            }
        }
        return fallbackPickerAvatar(context, payload == null ? "" : payload.displayName(), 0xFF12BF83);
    }

    // A message counts as confirmed if the id, the random id, or the content near the same time matches.
    private boolean containsConfirmedMessage(List<ChatMessageItem> prefix, ChatMessageItem candidate) {
        if (candidate == null) {
            return false;
        }
        if (containsMessageId(prefix, candidate.messageId)) {
            return true;
        }
        for (ChatMessageItem item : prefix) {
            if (item == null) {
                continue;
            }
            if (hasSameRandomId(item, candidate)) {
                return true;
            }
            if (item.outgoing == candidate.outgoing
                    && TextUtils.equals(item.content, candidate.content)
                    && TextUtils.equals(item.replySummary, candidate.replySummary)
                    && Math.abs(item.date - candidate.date) <= 2) {
                return true;
            }
        }
        return false;
    }

    private boolean containsContactCard(ArrayList<ContactCardPayload> cards, long userId) {
        if (cards == null || userId <= 0) {
            return false;
        }
        for (ContactCardPayload card : cards) {
            if (card != null && card.userId == userId) {
                return true;
            }
        }
        return false;
    }

    private boolean containsGroupCard(ArrayList<GroupCardPayload> cards, long chatId) {
        if (cards == null || chatId <= 0) {
            return false;
        }
        for (GroupCardPayload card : cards) {
            if (card != null && card.chatId == chatId) {
                return true;
            }
        }
        return false;
    }

    private boolean containsMessageId(List<ChatMessageItem> source, String messageId) {
        if (TextUtils.isEmpty(messageId) || source == null) {
            return false;
        }
        for (ChatMessageItem item : source) {
            if (item != null && TextUtils.equals(item.messageId, messageId)) {
                return true;
            }
        }
        return false;
    }

    private void copySelectedMessage(Context context) {
        String copyText = currentLongPressMessageContent();
        if (TextUtils.isEmpty(copyText) || StringDecoder._se_v1("").intern().equals(copyText)) {
            Toast.makeText(context,
                    StringDecoder._se_v1("").intern(),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(
                StringDecoder._se_v1("").intern());
        if (clipboard == null) {
            Toast.makeText(context,
                    StringDecoder._se_v1("").intern(),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText(
                StringDecoder._se_v1("").intern(),
                copyText));
        longPressMode = LONG_PRESS_NONE;
        hideRecallStatusSubMenu(context);
        rebuild(context);
        Toast.makeText(context,
                StringDecoder._se_v1("").intern(),
                Toast.LENGTH_SHORT).show();
    }

    private FrameLayout createContactPickerRow(Context context, ContactCardPayload contact) {
        FrameLayout row = createShareCardPickerRow(context);
        row.addView(contactPickerAvatar(context, contact), LayoutHelper.createFrame(s(52), s(52), Gravity.CENTER_VERTICAL | Gravity.LEFT, s(20), 0, 0, 0));
        TextView name = text(context, contact.displayName(), 16, 0xff000000, true);
        name.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(name, LayoutHelper.createFrame(s(208), s(44), Gravity.CENTER_VERTICAL | Gravity.LEFT, s(88), 0, 0, 0));
        TextView add = text(context, StringDecoder.decode("").intern(), 13, 0xff168dff, true);
        add.setGravity(Gravity.CENTER);
        add.setBackground(roundRect(0xffeaf4ff, 14, 0));
        row.addView(add, LayoutHelper.createFrame(s(58), s(30), Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, s(20), 0));
        row.setOnClickListener(v -> {
            hideShareCardPicker();
            sendContactCardMessage(context, contact);
        });
        return row;
    }

    private FrameLayout createGroupPickerRow(Context context, GroupCardPayload group) {
        FrameLayout row = createShareCardPickerRow(context);
        row.addView(groupPickerAvatar(context, group), LayoutHelper.createFrame(s(52), s(52), Gravity.CENTER_VERTICAL | Gravity.LEFT, s(20), 0, 0, 0));
        TextView title = text(context, group.displayTitle(), 16, 0xff000000, true);
        title.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(title, LayoutHelper.createFrame(s(208), s(28), Gravity.TOP | Gravity.LEFT, s(88), s(14), 0, 0));
        TextView subtitle = text(context, groupPickerSubtitle(group), 12, 0xff687083, false);
        subtitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        subtitle.setSingleLine(true);
        subtitle.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(subtitle, LayoutHelper.createFrame(s(206), s(24), Gravity.TOP | Gravity.LEFT, s(88), s(42), 0, 0));
        TextView add = text(context, StringDecoder.decode("").intern(), 13, 0xff168dff, true);
        add.setGravity(Gravity.CENTER);
        add.setBackground(roundRect(0xffeaf4ff, 14, 0));
        row.addView(add, LayoutHelper.createFrame(s(58), s(30), Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, s(20), 0));
        row.setOnClickListener(v -> {
            hideShareCardPicker();
            sendGroupCardMessage(context, group);
        });
        return row;
    }

    private TLRPC.Message createLocalConfirmedTextMessage(String text, long randomId, TLObject response, int replyToId, String replyText) {
        TLRPC.TL_message message = new TLRPC.TL_message();
        message.id = nextConfirmedMessageId(messageIdFromUpdates(response, randomId));
        message.local_id = message.id;
        message.dialog_id = peerUserId;
        message.out = true;
        message.unread = true;
        message.media_unread = false;
        message.message = text == null ? "" : text;
        message.date = dateFromUpdates(response);
        message.random_id = randomId;
        message.flags |= TLRPC.MESSAGE_FLAG_HAS_FROM_ID;
        message.from_id = new TLRPC.TL_peerUser();
        message.from_id.user_id = UserConfig.getInstance(UserConfig.selectedAccount).getClientUserId();
        message.peer_id = new TLRPC.TL_peerUser();
        message.peer_id.user_id = peerUserId;
        message.media = new TLRPC.TL_messageMediaEmpty();
        message.send_state = 0;
        attachLocalReplyHeader(message, replyToId, replyText);
        normalizeOutgoingMessageDateAfterClear(message);
        return message;
    }

    private ChatMessageItem createNativeMessageForQa(int id, boolean outgoing, boolean unread, String content, int date) {
        TLRPC.TL_message message = new TLRPC.TL_message();
        message.id = id;
        message.local_id = id;
        message.dialog_id = peerUserId;
        message.out = outgoing;
        message.unread = unread;
        message.message = content;
        message.date = date;
        message.flags |= TLRPC.MESSAGE_FLAG_HAS_FROM_ID;
        message.from_id = new TLRPC.TL_peerUser();
        message.from_id.user_id = outgoing ? Math.max(1, UserConfig.getInstance(currentAccount).getClientUserId()) : peerUserId;
        message.peer_id = new TLRPC.TL_peerUser();
        message.peer_id.user_id = outgoing ? peerUserId : Math.max(1, UserConfig.getInstance(currentAccount).getClientUserId());
        message.media = new TLRPC.TL_messageMediaEmpty();
        message.send_state = 0;
        return ChatMessageItem.from(message);
    }

    private ChatMessageItem createNativePhotoMessageForQa(int id, boolean outgoing, boolean unread, int date) {
        ChatMessageItem item = createNativeMessageForQa(id, outgoing, unread, StringDecoder.decode("").intern(), date);
        TLRPC.Message message = item.sourceMessage;
        message.flags |= TLRPC.MESSAGE_FLAG_HAS_MEDIA;
        TLRPC.TL_messageMediaPhoto photoMedia = new TLRPC.TL_messageMediaPhoto();
        photoMedia.flags |= 1 | 2;
        TLRPC.TL_photo photo = new TLRPC.TL_photo();
        photo.id = id;
        photo.file_reference = new byte[0];
        photo.date = date;
        TLRPC.TL_photoSize size = new TLRPC.TL_photoSize();
        size.type = StringDecoder.decode("").intern();
        size.w = 500;
        size.h = 302;
        size.location = new TLRPC.TL_fileLocationUnavailable();
        photo.sizes.add(size);
        photoMedia.photo = photo;
        message.media = photoMedia;
        item = ChatMessageItem.from(message);
        item.qaUseCustomPhoto = true;
        return item;
    }

    private ChatMessageItem createNativeStickerMessageForQa(int id, boolean outgoing, boolean unread, int date) {
        ChatMessageItem item = createNativeMessageForQa(id, outgoing, unread, StringDecoder.decode("").intern(), date);
        TLRPC.Message message = item.sourceMessage;
        message.message = "";
        message.flags |= TLRPC.MESSAGE_FLAG_HAS_MEDIA;
        message.attachPath = materializeNativeStickerForQa();
        TLRPC.TL_messageMediaDocument documentMedia = new TLRPC.TL_messageMediaDocument();
        documentMedia.flags |= 1 | 2;
        TLRPC.TL_document document = new TLRPC.TL_document();
        document.id = id;
        document.file_reference = new byte[0];
        document.date = date;
        document.mime_type = StringDecoder.decode("").intern();
        if (!TextUtils.isEmpty(message.attachPath)) {
            File stickerFile = new File(message.attachPath);
            document.size = stickerFile.length();
        }
        TLRPC.TL_documentAttributeSticker stickerAttribute = new TLRPC.TL_documentAttributeSticker();
        stickerAttribute.alt = StringDecoder.decode("").intern();
        stickerAttribute.stickerset = new TLRPC.TL_inputStickerSetEmpty();
        document.attributes.add(stickerAttribute);
        TLRPC.TL_documentAttributeImageSize imageSize = new TLRPC.TL_documentAttributeImageSize();
        imageSize.w = 512;
        imageSize.h = 512;
        document.attributes.add(imageSize);
        documentMedia.document = document;
        message.media = documentMedia;
        return ChatMessageItem.from(message);
    }

    private FrameLayout createShareCardPickerRow(Context context) {
        FrameLayout row = new FrameLayout(context);
        row.setClickable(true);
        row.setBackgroundColor(0xffffffff);
        disableTapFeedback(row);
        View divider = new View(context);
        divider.setBackgroundColor(0xfff0f1f3);
        row.addView(divider, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(1), Gravity.BOTTOM | Gravity.LEFT, s(88), 0, s(18), 0));
        return row;
    }

    private String currentChatId() {
        return peerUserId > 0 ? String.valueOf(peerUserId) : (!TextUtils.isEmpty(peerDisplayUid) ? peerDisplayUid : StringDecoder.decode("").intern());
    }

    private long currentDialogId() {
        TLRPC.InputPeer peer = inputPeerForCurrentChat();
        if (peer == null) {
            return 0;
        }
        long dialogId = DialogObject.getPeerDialogId(peer);
        return dialogId == 0 && peer instanceof TLRPC.TL_inputPeerSelf ? peerUserId : dialogId;
    }

    private String currentDraftText() {
        if (messageInput != null) {
            draftText = messageInput.getText() == null ? "" : messageInput.getText().toString();
        }
        return draftText == null ? "" : draftText.trim();
    }

    private String currentLongPressMessageContent() {
        if (!TextUtils.isEmpty(selectedMessageContent)) {
            String preview = chatCardPreviewForContent(selectedMessageContent);
            return TextUtils.isEmpty(preview) ? selectedMessageContent : preview;
        }
        if (isImageLongPressMode()) {
            return StringDecoder.decode("").intern();
        }
        return qaMatchPsdMessages ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern();
    }

    private String currentLongPressMessageId() {
        if (!TextUtils.isEmpty(selectedMessageId)) {
            return selectedMessageId;
        }
        return isImageLongPressMode() ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern();
    }

    private int currentLongPressMessageIntId() {
        try {
            return Integer.parseInt(currentLongPressMessageId());
        } catch (Exception ignored) {
            return 0;
        }
    }

    private String currentLongPressMessageType() {
        if (!TextUtils.isEmpty(selectedMessageType)) {
            return selectedMessageType;
        }
        return isImageLongPressMode() ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern();
    }

    private String currentPeerIdForBusiness() {
        if (!TextUtils.isEmpty(peerDisplayUid)) {
            return peerDisplayUid;
        }
        return peerUserId > 0 ? String.valueOf(peerUserId) : currentChatId();
    }

    private String currentPeerNameForBusiness() {
        String title = chatTitle();
        if (TextUtils.isEmpty(title) || StringDecoder.decode("").intern().equals(title)) {
            return currentPeerIdForBusiness();
        }
        return title;
    }

    private String currentPeerNumericIdForBusiness() {
        return peerUserId > 0 ? String.valueOf(peerUserId) : currentPeerIdForBusiness();
    }

    private ChatMessageItem currentSelectedChatMessageItem() {
        String target = currentLongPressMessageId();
        if (TextUtils.isEmpty(target)) {
            return null;
        }
        for (ChatMessageItem item : chatMessages) {
            if (item != null && TextUtils.equals(item.messageId, target)) {
                return item;
            }
        }
        return null;
    }

    private MessageObject currentSelectedMessageObject() {
        String target = currentLongPressMessageId();
        for (ChatMessageItem item : chatMessages) {
            if (item != null && item.sourceMessage != null && TextUtils.equals(item.messageId, target)) {
                return new MessageObject(UserConfig.selectedAccount, item.sourceMessage, false, true);
            }
        }
        return null;
    }

    private int currentServerTime() {
        int time = ConnectionsManager.getInstance(currentAccount).getCurrentTime();
        return time <= 0 ? (int) (System.currentTimeMillis() / 1000) : time;
    }

    private static int currentServerTime(int account) {
        int time = ConnectionsManager.getInstance(account).getCurrentTime();
        return time <= 0 ? (int) (System.currentTimeMillis() / 1000) : time;
    }

    // Maps the QA chat state onto the shown slice; otherwise falls back to the panel state.
    private int currentSliceState() {
        if (qaChatState == 2) {
            return 1;
        }
        if (qaChatState == 1) {
            return 2;
        }
        if (qaChatState == 3) {
            return 6;
        }
        if (shouldUseRealChatData()) {
            return 7;
        }
        int panelState = panelStateForMode();
        if (!shouldUseRealChatData() && (panelState == 8 || panelState == 9)) {
            return 8;
        }
        return panelState;
    }

    private ImageView cutImage(Context context, int resId, ImageView.ScaleType scaleType) {
        ImageView image = new ImageView(context);
        image.setImageResource(resId);
        image.setScaleType(scaleType);
        return image;
    }

    private int dateFromUpdates(TLObject response) {
        if (response instanceof TLRPC.TL_updateShortSentMessage) {
            TLRPC.TL_updateShortSentMessage sent = (TLRPC.TL_updateShortSentMessage) response;
            if (sent.date > 0) {
                return sent.date;
            }
        }
        if (response instanceof TLRPC.Updates) {
            TLRPC.Updates updates = (TLRPC.Updates) response;
            if (updates.date > 0) {
                return updates.date;
            }
            for (TLRPC.Update update : updates.updates) {
                if (update instanceof TLRPC.TL_updateNewMessage) {
                    TLRPC.Message message = ((TLRPC.TL_updateNewMessage) update).message;
                    if (message != null && message.date > 0) {
                        return message.date;
                    }
                }
            }
        }
        int now = ConnectionsManager.getInstance(UserConfig.selectedAccount).getCurrentTime();
        return now <= 0 ? (int) (System.currentTimeMillis() / 1000) : now;
    }

    private void deleteMultiSelectedMessages(Context context) {
        if (messageActionSubmitting) {
            return;
        }
        if (multiSelectedMessageIds.isEmpty()) {
            Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        ArrayList<Integer> ids = new ArrayList<>(multiSelectedMessageIds);
        messageActionSubmitting = true;
        TLRPC.TL_messages_deleteMessages req = new TLRPC.TL_messages_deleteMessages();
        req.revoke = false;
        req.id.addAll(ids);
        ConnectionsManager.getInstance(UserConfig.selectedAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            messageActionSubmitting = false;
            if (error != null) {
                Toast.makeText(context, error.text != null ? GatUserMessage.forDisplay(error.text, StringDecoder.decode("").intern()) : StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
                return;
            }
            exitMultiSelectMode();
            applyMessagesRemoval(ids, response);
            Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
        }), ConnectionsManager.RequestFlagFailOnServerErrors);
    }

    private void deleteOrRevokeSelectedMessage(Context context, boolean revoke, String successMessage) {
        deleteOrRevokeSelectedMessage(context, revoke, successMessage, false);
    }

    private void deleteOrRevokeSelectedMessage(Context context, boolean revoke, String successMessage, boolean sendRecallNotice) {
        if (messageActionSubmitting) {
            return;
        }
        int messageId = currentLongPressMessageIntId();
        if (messageId <= 0) {
            Toast.makeText(context, revoke ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (revoke && !canRevokeSelectedMessage(context)) {
            return;
        }
        messageActionSubmitting = true;
        TLRPC.TL_messages_deleteMessages req = new TLRPC.TL_messages_deleteMessages();
        req.revoke = revoke;
        req.id.add(messageId);
        ConnectionsManager.getInstance(UserConfig.selectedAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            messageActionSubmitting = false;
            if (error != null) {
                Toast.makeText(context, error.text != null ? GatUserMessage.forDisplay(error.text, StringDecoder.decode("").intern()) : (revoke ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern()), Toast.LENGTH_SHORT).show();
                return;
            }
            applyMessageRemoval(messageId, response);
            dismissLongPressOverlay();
            if (revoke && sendRecallNotice) {
                sendRecallNotice();
            }
            Toast.makeText(context, successMessage, Toast.LENGTH_SHORT).show();
        }), ConnectionsManager.RequestFlagFailOnServerErrors);
    }

    private void deleteSelectedMessage(Context context) {
        deleteOrRevokeSelectedMessage(context, false, StringDecoder.decode("").intern());
    }

    private void disableTapFeedback(View view) {
        if (view == null) {
            return;
        }
        view.setSoundEffectsEnabled(false);
        view.setHapticFeedbackEnabled(false);
        view.setFocusable(false);
        view.setPressed(false);
        view.setStateListAnimator(null);
        view.setForeground(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            view.setDefaultFocusHighlightEnabled(false);
        }
    }

    private void dismissLongPressOverlay() {
        longPressMode = LONG_PRESS_NONE;
        longPressRecallSubMenuVisible = false;
        clearLongPressAnchor();
        removeLongPressOverlay();
    }

    private void dismissMorePanel(Context context) {
        panelMode = PANEL_NONE;
        longPressMode = LONG_PRESS_NONE;
        if (root != null && context != null && !isImagePreviewVisible()) {
            rebuild(context);
        }
    }

    private void drawRealPanelLayer(Context context) {
        int panelState = panelStateForMode();
        if (panelState == 7) {
            return;
        }
        FrameLayout layer = realPanelLayer;
        if (layer == null) {
            return;
        }
        List<GatSliceStateRenderer.RenderedSlice> panelSlices = GatSliceStateRenderer.drawChatDetailStateRegion(layer, context, panelState, 1546);
        hideRealPanelInputChrome(panelSlices);
        if (panelMode == PANEL_ZODIAC_FAVORITE && panelState == 4) {
            applyZodiacFavoriteTabOverlay(context, realPanelLayer, panelSlices);
        }
        expandEmojiPanelHeader(context, realPanelLayer, panelState, panelSlices);
        alignEmojiPanelSlices(panelState, panelSlices);
        alignEmojiFavoriteContentSlices(panelState, panelSlices);
        alignMorePanelSlices(panelState, panelSlices);
        bindSlicesInRect(
                panelSlices,
                830,
                1500,
                170,
                260,
                () -> toggleEmojiPanel(context)
        );
        bindSlicesInRect(
                panelSlices,
                965,
                1500,
                160,
                260,
                () -> toggleMorePanel(context)
        );
        trackPlusButtonSlices(panelSlices);
        bindEmojiPanelTabs(context, panelState, panelSlices);
        bindMorePanelSlices(context, panelState, panelSlices);
        bindMorePanelSwipe(context, panelState, panelSlices);
        addWechatEmojiGrid(context, panelSlices);
        applyMorePanelGestureExclusion(realPanelLayer);
        updateInlineSendButtonVisibility();
    }

    private boolean ensurePrivatePeerForMoreAction(Context context, boolean businessAction) {
        if (!shouldUseRealChatData()) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(),
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        String restriction = businessAction ? privateChatSendRestrictionText() : "";
        if (!TextUtils.isEmpty(restriction)) {
            Toast.makeText(context, restriction, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private boolean ensureRecordAudioPermission(Context context) {
        Activity activity = getParentActivity();
        if (activity == null) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(),
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        String permission = StringDecoder._se_v1("")
                .intern();
        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        activity.requestPermissions(new String[]{permission}, REQUEST_RECORD_AUDIO);
        Toast.makeText(context, StringDecoder._se_v1("").intern(),
                Toast.LENGTH_SHORT).show();
        return false;
    }

    private void ensureRedPacketDetailForCard(Context context, ChatMessageItem item, RedPacketPayload payload) {
        if (payload == null || TextUtils.isEmpty(payload.redPacketId)) {
            return;
        }
        RedPacketRuntimeState state = redPacketRuntimeState(item, payload, true);
        if (state == null || state.loading) {
            return;
        }
        long now = System.currentTimeMillis();
        boolean unclaimedOutgoing = item != null && item.outgoing && !redPacketClaimedForCard(item, payload);
        // Skip when the detail is already loaded (unless an own packet is still unclaimed)
        // or when a request was made less than 10 seconds ago.
        if ((state.detailLoaded && !unclaimedOutgoing)
                || (state.lastCardDetailRequestMs > 0 && now - state.lastCardDetailRequestMs < 10000)) {
            return;
        }
        boolean beforeClaimed = redPacketClaimedForCard(item, payload);
        state.lastCardDetailRequestMs = now;
        state.loading = true;
        JSONObject params = new JSONObject();
        try {
            params.put(StringDecoder._se_v1("")
                    .intern(), payload.redPacketId);
            params.put(StringDecoder._se_v1("").intern(), payload.redPacketId);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("")
                .intern(), params, (success, message, data) -> {
            RedPacketRuntimeState currentState = redPacketRuntimeState(item, payload, true);
            if (currentState == null) {
                return;
            }
            currentState.loading = false;
            if (success) {
                currentState.apply(data == null ? null : data.optJSONObject(StringDecoder._se_v1("")
                        .intern()));
            } else if (!TextUtils.isEmpty(message)) {
                currentState.message = message;
            }
            if (root != null && !isRedPacketOverlayVisible()
                    && beforeClaimed != redPacketClaimedForCard(item, payload)) {
                refreshMessagesOrRebuild(root.getContext());
            }
        });
    }

    private boolean ensureVoiceCallAudioPermission(Context context, boolean video) {
        Activity activity = getParentActivity();
        if (activity == null) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(),
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        String permission = StringDecoder._se_v1("")
                .intern();
        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        pendingVoiceCallAfterPermission = true;
        pendingVideoCallAfterPermission = video;
        activity.requestPermissions(new String[]{permission}, REQUEST_RECORD_AUDIO);
        Toast.makeText(context, StringDecoder._se_v1("").intern(),
                Toast.LENGTH_SHORT).show();
        return false;
    }

    private void enterMultiSelectMode(Context context) {
        ChatMessageItem selectedItem = currentSelectedChatMessageItem();
        if (selectedItem != null && selectedItem.isVoiceMessage()) {
            return;
        }
        int messageId = currentLongPressMessageIntId();
        if (messageId <= 0) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        multiSelectMode = true;
        if (messageInput != null) {
            AndroidUtilities.hideKeyboard(messageInput);
        }
        panelMode = PANEL_NONE;
        longPressMode = LONG_PRESS_NONE;
        longPressRecallSubMenuVisible = false;
        multiSelectedMessageIds.clear();
        multiSelectedMessageIds.add(messageId);
        rebuild(context);
    }

    private void exitMultiSelectMode() {
        multiSelectMode = false;
        multiSelectedMessageIds.clear();
    }

    private void expandEmojiPanelHeader(Context context, FrameLayout layer, int panelState, List<GatSliceStateRenderer.RenderedSlice> panelSlices) {
        if (panelState < 1 || panelState > 5 || panelSlices == null) {
            return;
        }
        for (int i = panelSlices.size() - 1; i >= 0; i--) {
            GatSliceStateRenderer.RenderedSlice slice = panelSlices.get(i);
            if (isEmojiPanelHeaderBackgroundSlice(slice)) {
                slice.view.setVisibility(View.GONE);
                panelSlices.remove(i);
            }
        }
        View cover = new View(context);
        cover.setBackgroundColor(0xff808080);
        GatSliceStateRenderer.addViewPx(layer, cover, 0, 1983, 1125, 3);
    }

    private TextView fallbackPickerAvatar(Context context, String name, int color) {
        String safe = firstNonEmpty(name, StringDecoder._se_v1("").intern());
        TextView label = text(context, safe.length() > 1 ? safe.substring(0, 1) : safe, 20, 0xffffffff, true);
        label.setGravity(Gravity.CENTER);
        label.setBackground(ovalDrawable(color, 0));
        return label;
    }

    private String financeOrderCustomerHint(String method, boolean completed) {
        String normalized = normalizeFinanceOrderMethod(method);
        String cny = StringDecoder._se_v1("").intern();
        String usd = StringDecoder._se_v1("").intern();
        String usdt = StringDecoder._se_v1("").intern();
        if (completed) {
            if (usdt.equals(normalized)) return StringDecoder._se_v1("").intern();
            if (usd.equals(normalized)) return StringDecoder._se_v1("").intern();
            if (cny.equals(normalized)) return StringDecoder._se_v1("").intern();
            return StringDecoder._se_v1("").intern();
        }
        if (usdt.equals(normalized)) return StringDecoder._se_v1("").intern();
        if (usd.equals(normalized)) return StringDecoder._se_v1("").intern();
        if (cny.equals(normalized)) return StringDecoder._se_v1("").intern();
        return StringDecoder._se_v1("").intern();
    }

    private int financeOrderMethodIcon(String method) {
        String normalized = normalizeFinanceOrderMethod(method);
        if (StringDecoder._se_v1("").intern().equals(normalized)) return R.drawable.im_bind_alipay_icon;
        if (StringDecoder._se_v1("").intern().equals(normalized)) return R.drawable.im_bind_bank_icon;
        if (StringDecoder._se_v1("").intern().equals(normalized)) return R.drawable.im_bind_usdt_icon;
        return R.drawable.im_bind_wechat_icon;
    }

    private String financeOrderMethodLabel(String method) {
        String normalized = normalizeFinanceOrderMethod(method);
        if (normalized.equals(StringDecoder._se_v1("").intern())) {
            return StringDecoder._se_v1("").intern();
        }
        if (normalized.equals(StringDecoder._se_v1("").intern())) {
            return StringDecoder._se_v1("").intern();
        }
        if (normalized.equals(StringDecoder._se_v1("").intern())) {
            return StringDecoder._se_v1("").intern();
        }
        return StringDecoder._se_v1("").intern();
    }

    private String financeOrderPrimaryAction(FinanceOrderRuntimeState state) {
        if (state == null || !state.loaded || state.loading) {
            return "";
        }
        String pay = StringDecoder._se_v1("").intern();
        if (state.allows(pay)) {
            return pay;
        }
        String cancel = StringDecoder._se_v1("").intern();
        if (state.allows(cancel)) {
            return cancel;
        }
        String receipt = StringDecoder._se_v1("").intern();
        if (state.allows(receipt)) {
            return receipt;
        }
        return "";
    }

    private FinanceOrderRuntimeState financeOrderRuntimeState(FinanceOrderPayload payload, boolean create) {
        if (payload == null || TextUtils.isEmpty(payload.cardId)) {
            return null;
        }
        FinanceOrderRuntimeState state = sharedFinanceOrderStates.get(payload.cardId);
        if (state == null && create) {
            state = new FinanceOrderRuntimeState();
            state.amountDisplay = payload.amountDisplay();
            sharedFinanceOrderStates.put(payload.cardId, state);
        }
        return state;
    }

    private void finishVoiceRecording(Context context, boolean send) {
        if (!voiceRecording) {
            return;
        }
        long durationMillis = System.currentTimeMillis() - voiceRecordStartedAt;
        voiceRecording = false;
        stopVoiceRecordTimer();
        hideVoiceRecordHint();
        updateVoiceInputModeViews();
        if (!send) {
            MediaController.getInstance().stopRecording(0, false, 0, false, 0);
            Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
            return;
        }
        if (durationMillis < 800) {
            MediaController.getInstance().stopRecording(0, false, 0, false, 0);
            Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
            return;
        }
        MediaController.getInstance().stopRecording(1, true, 0, false, 0);
        Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
        scheduleChatHistoryRefresh(1200);
        scheduleChatHistoryRefresh(3200);
    }

    private static String firstNonEmpty(String... values) {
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

    private void focusMessageInputAndShowKeyboard() {
        if (messageInput == null) {
            return;
        }
        keepRealMessagesAtBottomDuringKeyboardTransition();
        messageInput.bringToFront();
        messageInput.setFocusable(true);
        messageInput.setFocusableInTouchMode(true);
        messageInput.requestFocus();
        messageInput.requestFocusFromTouch();
        AndroidUtilities.showKeyboard(messageInput);
        InputMethodManager imm = (InputMethodManager) messageInput.getContext().getSystemService(StringDecoder._se_v1("")
                .intern());
        if (imm != null) {
            imm.restartInput(messageInput);
            messageInput.postDelayed(() -> imm.showSoftInput(messageInput, InputMethodManager.SHOW_IMPLICIT), 60);
            messageInput.postDelayed(() -> imm.showSoftInput(messageInput, InputMethodManager.SHOW_FORCED), 180);
        }
    }

    private String formatBusinessAmount(String amount) {
        if (TextUtils.isEmpty(amount)) {
            return StringDecoder._se_v1("").intern();
        }
        String yuan = StringDecoder._se_v1("").intern();
        String value = amount.replace(yuan, "").replace(StringDecoder._se_v1("").intern(), "").trim();
        return yuan + (TextUtils.isEmpty(value) ? StringDecoder._se_v1("").intern() : value);
    }

    private String formatPeerOfflineTime(int lastSeenSeconds, int nowSeconds) {
        long lastSeenMillis = lastSeenSeconds * 1000L;
        Calendar last = Calendar.getInstance();
        last.setTimeInMillis(lastSeenMillis);
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(nowSeconds * 1000L);
        SimpleDateFormat timeFormat = new SimpleDateFormat(StringDecoder._se_v1("").intern(), Locale.CHINA);
        if (last.get(Calendar.YEAR) == now.get(Calendar.YEAR) && last.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
            return timeFormat.format(new Date(lastSeenMillis));
        }
        Calendar yesterday = (Calendar) now.clone();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        if (last.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR) && last.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)) {
            return StringDecoder._se_v1("").intern() + timeFormat.format(new Date(lastSeenMillis));
        }
        String datePattern = last.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                ? StringDecoder._se_v1("").intern()
                : StringDecoder._se_v1("").intern();
        SimpleDateFormat dateFormat = new SimpleDateFormat(datePattern, Locale.CHINA);
        return dateFormat.format(new Date(lastSeenMillis));
    }

    private static String formatVoiceRecordElapsed(long startedAtMillis) {
        long elapsedMillis = Math.max(0, System.currentTimeMillis() - startedAtMillis);
        long seconds = elapsedMillis / 1000;
        return String.format(
                Locale.getDefault(),
                "",
                seconds / 60,
                seconds % 60
        );
    }

    private boolean isEmojiPanelHeaderForegroundSlice(GatSliceStateRenderer.RenderedSlice slice) {
        return slice != null
                && slice.widthPx < 320
                && slice.heightPx < 150
                && slice.topPx >= 1780
                && slice.topPx < 1930;
    }

    private boolean isEmojiFavoriteContentSlice(GatSliceStateRenderer.RenderedSlice slice) {
        return slice != null
                && slice.widthPx <= 460
                && slice.heightPx <= 170
                && slice.topPx >= 1930
                && slice.topPx <= 2165;
    }

    private boolean isEmojiPanelHeaderBackgroundSlice(GatSliceStateRenderer.RenderedSlice slice) {
        return slice != null
                && slice.leftPx == 0
                && slice.topPx >= 1780
                && slice.topPx <= 1786
                && slice.widthPx >= 1000
                && slice.heightPx >= 120
                && slice.heightPx <= 160;
    }

    private boolean isEmojiPanelMode(int mode) {
        return mode == 3 || mode == 1 || mode == 4 || mode == 5;
    }

    private boolean isFavoritePanel() {
        return panelMode == PANEL_EMOJI_FAVORITE || panelMode == PANEL_NUMBER_FAVORITE || panelMode == PANEL_ZODIAC_FAVORITE;
    }

    private boolean isEmptyUserProfilePhoto(TLRPC.User user) {
        return user == null || user.photo == null || user.photo instanceof TLRPC.TL_userProfilePhotoEmpty;
    }

    private boolean hasUsableChatDetailSlices(List<GatSliceStateRenderer.RenderedSlice> rendered) {
        return rendered != null && rendered.size() >= 8;
    }

    private void hideDefaultChatSlices(List<GatSliceStateRenderer.RenderedSlice> hidden) {
        hideRenderedSlice(hidden, 41, 389, 206, 215);
        hideRenderedSlice(hidden, 284, 378, 349, 230);
        hideRenderedSlice(hidden, 501, 699, 349, 230);
        hideRenderedSlice(hidden, 892, 704, 212, 212);
        hideRenderedSlice(hidden, 873, 982, 248, 248);
        hideRenderedSlice(hidden, 957, 1017, 80, 82);
        hideRenderedSlice(hidden, 921, 1135, 155, 46);
        hideRenderedSlice(hidden, 512, 210, 94, 45);
        hideRenderedSlice(hidden, 527, 271, 71, 35);
        hideInputChromeSlices(hidden, 2200);
    }

    private void hideInputChromeSlices(List<GatSliceStateRenderer.RenderedSlice> hidden, int startY) {
        if (hidden == null) {
            return;
        }
        // Slices whose top lies in [startY, endY) belong to the input chrome band
        int endY = startY + 260;
        if (startY == 1546) {
            endY = 1783;
        }
        for (int i = hidden.size() - 1; i >= 0; i--) {
            GatSliceStateRenderer.RenderedSlice r = hidden.get(i);
            if (r.topPx >= startY && r.topPx < endY) {
                plusButtonSliceViews.remove(r.view);
                r.view.setVisibility(View.GONE);
                hidden.remove(i);
            }
        }
    }

    private void hideRealPanelInputChrome(List<GatSliceStateRenderer.RenderedSlice> hidden) {
        hideInputChromeSlices(hidden, 1546);
    }

    private void hideRenderedSlice(List<GatSliceStateRenderer.RenderedSlice> rendered, int sourceX, int sourceY, int sourceWidth, int sourceHeight) {
        for (int i = rendered.size() - 1; i >= 0; i--) {
            GatSliceStateRenderer.RenderedSlice r = rendered.get(i);
            if (r.matches(sourceX, sourceY, sourceWidth, sourceHeight)) {
                r.view.setVisibility(View.GONE);
                rendered.remove(i);
            }
        }
    }

    private void hideMoreItemSlices(List<GatSliceStateRenderer.RenderedSlice> rendered, int sourceX, int sourceY, int sourceWidth, int sourceHeight) {
        if (rendered == null) {
            return;
        }
        for (int i = rendered.size() - 1; i >= 0; i--) {
            GatSliceStateRenderer.RenderedSlice r = rendered.get(i);
            if (r.widthPx > sourceWidth || r.heightPx > sourceHeight) {
                continue;
            }
            if (!r.centerIn(sourceX, sourceY, sourceWidth, sourceHeight)) {
                continue;
            }
            r.view.setVisibility(View.GONE);
            rendered.remove(i);
        }
    }

    private static boolean isBurnAfterReadingContent(String normalized) {
        return normalized != null && normalized.trim().startsWith(StringDecoder.decode("").intern());
    }

    private boolean hasLongPressAnchor() {
        return longPressAnchorLeftPx != Integer.MIN_VALUE;
    }

    private void hideImagePreview() {
        boolean wasVisible = isImagePreviewVisible();
        if (imagePreviewOverlay != null && imagePreviewOverlay.getParent() instanceof FrameLayout) {
            ((FrameLayout) imagePreviewOverlay.getParent()).removeView(imagePreviewOverlay);
        }
        imagePreviewOverlay = null;
        if (wasVisible) {
            startChatAutoRefresh();
        }
    }

    private void hideRedPacketOverlay() {
        boolean wasVisible = isRedPacketOverlayVisible();
        if (redPacketOverlay != null && redPacketOverlay.getParent() instanceof FrameLayout) {
            ((FrameLayout) redPacketOverlay.getParent()).removeView(redPacketOverlay);
        }
        redPacketOverlay = null;
        if (wasVisible) {
            startChatAutoRefresh();
        }
    }

    private void hideShareCardPicker() {
        if (shareCardPickerOverlay != null && shareCardPickerOverlay.getParent() instanceof FrameLayout) {
            ((FrameLayout) shareCardPickerOverlay.getParent()).removeView(shareCardPickerOverlay);
        }
        shareCardPickerOverlay = null;
    }

    private void hideVoiceRecordHint() {
        if (voiceRecordHint != null && voiceRecordHint.getParent() instanceof FrameLayout) {
            ((FrameLayout) voiceRecordHint.getParent()).removeView(voiceRecordHint);
        }
        voiceRecordHint = null;
    }

    private void hideBurnAfterReadingOverlay(boolean consume) {
        boolean wasVisible = burnAfterReadingOverlay != null && burnAfterReadingOverlay.getParent() != null;
        ChatMessageItem item = burnAfterReadingOverlayItem;
        if (burnAfterReadingOverlay != null && burnAfterReadingOverlay.getParent() instanceof FrameLayout) {
            ((FrameLayout) burnAfterReadingOverlay.getParent()).removeView(burnAfterReadingOverlay);
        }
        burnAfterReadingOverlay = null;
        burnAfterReadingOverlayItem = null;
        if (consume) {
            consumeBurnAfterReadingMessage(item);
        }
        if (wasVisible) {
            startChatAutoRefresh();
        }
    }

    private void hideRecallStatusSubMenu(Context context) {
        if (!longPressRecallSubMenuVisible) {
            return;
        }
        longPressRecallSubMenuVisible = false;
        if (root != null && activeLongPressOverlay != null) {
            buildLongPressOverlay(context);
        }
    }

    private void forwardSelectedMessage(Context context, DialogsActivity previousFragment, MessageObject message, ArrayList<MessagesStorage.TopicKey> selectedDialogs, CharSequence caption, boolean notify, int scheduleDate, int scheduleRepeatPeriod) {
        if (!canForwardSelectedMessage(context, message)) {
            return;
        }
        ArrayList<TLRPC.InputPeer> peers = new ArrayList<>(selectedDialogs.size());
        for (MessagesStorage.TopicKey target : selectedDialogs) {
            TLRPC.InputPeer peer = MessagesController.getInstance(UserConfig.selectedAccount).getInputPeer(target.dialogId);
            if (peer == null || DialogObject.getPeerDialogId(peer) == 0) {
                Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
                return;
            }
            peers.add(peer);
        }
        forwardSubmitting = true;
        final int[] remaining = new int[]{selectedDialogs.size()};
        final int[] failed = new int[]{0};
        final String[] firstError = new String[]{null};
        TLRPC.InputPeer fromPeer = forwardSourcePeer(message);
        for (int i = 0; i < selectedDialogs.size(); i++) {
            final MessagesStorage.TopicKey target = selectedDialogs.get(i);
            TLRPC.TL_messages_forwardMessages req = new TLRPC.TL_messages_forwardMessages();
            req.drop_author = true;
            req.to_peer = peers.get(i);
            req.from_peer = fromPeer;
            req.id.add(message.getId());
            req.random_id.add(Utilities.random.nextLong());
            req.silent = !notify || MessagesController.getNotificationsSettings(UserConfig.selectedAccount).getBoolean(StringDecoder.decode("").intern() + target.dialogId, false);
            if (scheduleDate != 0) {
                req.schedule_date = scheduleDate;
                req.flags |= 1024;
                if (scheduleRepeatPeriod != 0) {
                    req.schedule_repeat_period = scheduleRepeatPeriod;
                    req.flags |= 16777216;
                }
            }
            ConnectionsManager.getInstance(UserConfig.selectedAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
                if (error != null) {
                    failed[0]++;
                    if (firstError[0] == null) {
                        firstError[0] = error.text;
                    }
                }
                remaining[0]--;
                if (remaining[0] != 0) {
                    return;
                }
                forwardSubmitting = false;
                if (previousFragment != null) {
                    previousFragment.removeSelfFromStack();
                }
                if (failed[0] == 0) {
                    Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, firstError[0] == null ? StringDecoder.decode("").intern() : firstError[0], Toast.LENGTH_SHORT).show();
                }
            }), 66);
        }
    }

    private TLRPC.InputPeer forwardSourcePeer(MessageObject message) {
        TLRPC.Message raw = message == null ? null : message.messageOwner;
        if (raw != null && raw.peer_id instanceof TLRPC.TL_peerChannel) {
            TLRPC.TL_inputPeerChannel peer = new TLRPC.TL_inputPeerChannel();
            peer.channel_id = raw.peer_id.channel_id;
            TLRPC.Chat chat = MessagesController.getInstance(UserConfig.selectedAccount).getChat(raw.peer_id.channel_id);
            if (chat != null) {
                peer.access_hash = chat.access_hash;
            }
            return peer;
        }
        return new TLRPC.TL_inputPeerEmpty();
    }

    private ArrayList<MessagesStorage.TopicKey> forwardTargets(ArrayList<MessagesStorage.TopicKey> selectedDialogs) {
        ArrayList<MessagesStorage.TopicKey> result = new ArrayList<>();
        if (selectedDialogs == null) {
            return result;
        }
        for (MessagesStorage.TopicKey key : selectedDialogs) {
            if (key == null || key.dialogId == 0 || key.topicId != 0) {
                continue;
            }
            result.add(key);
        }
        return result;
    }

    private View groupPickerAvatar(Context context, GroupCardPayload card) {
        long chatId = resolveGroupCardChatId(card);
        return GatGroupAvatarHelper.createGroupAvatar(
                context,
                currentAccount,
                chatId,
                card == null ? StringDecoder.decode("").intern() : card.displayTitle(),
                card == null ? "" : card.avatarKey,
                52,
                px(26),
                px(15));
    }

    private String groupPickerSubtitle(GroupCardPayload card) {
        return card == null || card.memberCount <= 0 ? StringDecoder.decode("").intern() : card.memberCount + StringDecoder.decode("").intern();
    }

    private void handleMessageBubbleClick(Context context, ChatMessageItem message) {
        if (message == null) {
            return;
        }
        if (multiSelectMode) {
            toggleMultiSelectedMessage(context, message);
        } else if (message.isPhoneCall()) {
            openPrivateCallEntry(context, message.isVideoPhoneCall());
        } else if (message.isImage()) {
            showImagePreview(context, message.sourceMessage);
        } else if (message.isRedPacket()) {
            openRedPacketMessage(context, message);
        } else if (message.isTransfer()) {
            openTransferMessage(context, message);
        } else if (message.isFinanceOrder()) {
            openFinanceOrderMessage(context, message);
        } else if (message.isContactCard()) {
            openContactCardMessage(context, message);
        } else if (message.isGroupCard()) {
            openGroupCardMessage(context, message);
        } else if (message.isFile()) {
            openFileMessage(context, message);
        } else if (message.isBurnAfterReading()) {
            openBurnAfterReadingMessage(context, message);
        } else if (message.isPlayableAudio()) {
            MessageObject playbackMessage = message.playbackMessage;
            MediaController mediaController = MediaController.getInstance();
            if (mediaController.isPlayingMessage(playbackMessage) && !mediaController.isMessagePaused()) {
                mediaController.pauseMessage(playbackMessage);
            } else if (!mediaController.playMessage(playbackMessage)) {
                Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private int[] imageBubbleSizePx(ChatMessageItem item) {
        int[] fitted = GatChatImageUtils.fittedMessageSize(
                item == null ? null : item.sourceMessage,
                660,
                660,
                300,
                260,
                484,
                334);
        return new int[]{
                fitted[0] + 36,
                fitted[1] + 96 + (item != null && item.hasReplySummary() ? 64 : 0)
        };
    }

    private boolean handleVoiceTouch(Context context, MotionEvent event) {
        if (event == null) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                voiceTouchDownY = event.getRawY();
                voiceCancelRequested = false;
                startVoiceRecording(context);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (voiceRecording) {
                    // Sliding up far enough from the touch-down point requests cancellation
                    boolean cancel = voiceTouchDownY - event.getRawY() >= AndroidUtilities.dp(60);
                    if (voiceCancelRequested != cancel) {
                        voiceCancelRequested = cancel;
                        updateVoiceRecordDisplay();
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (voiceRecording) {
                    voiceCancelRequested = voiceTouchDownY - event.getRawY() >= AndroidUtilities.dp(60);
                }
                finishVoiceRecording(context, !voiceCancelRequested);
                return true;
            case MotionEvent.ACTION_CANCEL:
                finishVoiceRecording(context, false);
                return true;
            default:
                return true;
        }
    }

    private boolean isBottomPanelLayerTouchY(MotionEvent event) {
        return event.getY() >= AndroidUtilities.dp(sourceDp(1500));
    }

    private String inputPeerSummary(TLRPC.InputPeer peer) {
        if (peer == null) {
            return "";
        }
        String separator = StringDecoder.decode("").intern();
        if (peer instanceof TLRPC.TL_inputPeerUser) {
            TLRPC.TL_inputPeerUser user = (TLRPC.TL_inputPeerUser) peer;
            return StringDecoder.decode("").intern() + user.user_id + separator + user.access_hash;
        }
        if (peer instanceof TLRPC.TL_inputPeerChannel) {
            TLRPC.TL_inputPeerChannel channel = (TLRPC.TL_inputPeerChannel) peer;
            return StringDecoder.decode("").intern() + channel.channel_id + separator + channel.access_hash;
        }
        if (peer instanceof TLRPC.TL_inputPeerChat) {
            return StringDecoder.decode("").intern() + ((TLRPC.TL_inputPeerChat) peer).chat_id;
        }
        return peer.getClass().getSimpleName();
    }

    private boolean isGlobalRecallAccountType(String type) {
        String normalized = type == null ? "" : type.trim().toLowerCase(Locale.US);
        return normalized.equals(StringDecoder.decode("").intern())
                || normalized.equals(StringDecoder.decode("").intern())
                || normalized.contains(StringDecoder.decode("").intern())
                || normalized.equals(StringDecoder.decode("").intern())
                || normalized.equals(StringDecoder.decode("").intern())
                || normalized.equals(StringDecoder.decode("").intern())
                || normalized.contains(StringDecoder.decode("").intern());
    }

    private boolean isChannelDiagText(String text) {
        return text != null && text.trim().startsWith(StringDecoder.decode("").intern());
    }

    private void insertDraftText(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        if (messageInput == null) {
            draftText = (draftText == null ? "" : draftText) + text;
            return;
        }
        int start = Math.max(0, messageInput.getSelectionStart());
        int end = Math.max(0, messageInput.getSelectionEnd());
        int min = Math.min(start, end);
        int max = Math.max(start, end);
        messageInput.getText().replace(min, max, text);
        messageInput.setSelection(min + text.length());
        draftText = messageInput.getText().toString();
        updateInlineSendButtonVisibility();
    }

    private int indexOfEquivalentMessage(ChatMessageItem candidate) {
        if (candidate == null) {
            return -1;
        }
        for (int a = 0; a < chatMessages.size(); a++) {
            ChatMessageItem old = chatMessages.get(a);
            if (old == null) {
                continue;
            }
            if (!TextUtils.isEmpty(candidate.messageId) && TextUtils.equals(old.messageId, candidate.messageId)) {
                return a;
            }
            if (hasSameRandomId(old, candidate)) {
                return a;
            }
            if (old.outgoing == candidate.outgoing
                    && TextUtils.equals(old.content, candidate.content)
                    && TextUtils.equals(old.replySummary, candidate.replySummary)
                    && Math.abs(old.date - candidate.date) <= 2) {
                return a;
            }
        }
        return -1;
    }

    private boolean hasSameRandomId(ChatMessageItem old, ChatMessageItem candidate) {
        return old != null
                && candidate != null
                && old.sourceMessage != null
                && candidate.sourceMessage != null
                && old.sourceMessage.random_id != 0
                && old.sourceMessage.random_id == candidate.sourceMessage.random_id;
    }

    private TLRPC.InputPeer inputPeerForCurrentChat() {
        if (peerUserId <= 0) {
            return null;
        }
        return MessagesController.getInstance(UserConfig.selectedAccount).getInputPeer(peerUserId);
    }

    private int inputStackBottomMarginPx(int sourceGapDp) {
        return AndroidUtilities.dp(s(sourceGapDp));
    }

    private static boolean hasImageMedia(TLRPC.Message message) {
        return messagePhoto(message) != null || messageImageDocument(message) != null;
    }

    private boolean isMorePanelActiveForSwipe() {
        return panelMode == PANEL_MORE || panelMode == PANEL_MORE_SECOND;
    }

    private boolean isMemberLongPressMode() {
        return longPressMode == LONG_PRESS_MEMBER_FULL_TEXT
                || longPressMode == LONG_PRESS_MEMBER_FULL_IMAGE
                || longPressMode == LONG_PRESS_MEMBER_SHORT_TEXT
                || longPressMode == LONG_PRESS_MEMBER_SHORT_IMAGE;
    }

    // Matches the right-side pointer slice of the member long-press layout by its source pixel bounds.
    private boolean isMemberLongPressRightPointerSlice(GatSliceStateRenderer.RenderedSlice slice) {
        return slice != null && slice.leftPx == 486 && slice.topPx == 782 && slice.widthPx == 43 && slice.heightPx == 49;
    }

    // Matches the top pointer slice of the member long-press layout by its source pixel bounds.
    private boolean isMemberLongPressTopPointerSlice(GatSliceStateRenderer.RenderedSlice slice) {
        return slice != null && slice.topPx == 558 && slice.widthPx == 49 && slice.heightPx == 43;
    }

    // Small slices inside the vertical band occupied by the "more" panel icons.
    private boolean isMorePanelForegroundSlice(GatSliceStateRenderer.RenderedSlice slice) {
        return slice != null
                && slice.widthPx < 320
                && slice.heightPx < 260
                && slice.topPx >= 1783
                && slice.topPx <= 2320;
    }

    private boolean isMorePanelFirstRowForegroundSlice(GatSliceStateRenderer.RenderedSlice slice) {
        return isMorePanelForegroundSlice(slice)
                && slice.topPx >= 1860
                && slice.topPx <= 2050;
    }

    private boolean isMorePanelSafeAreaSlice(int svgNumber, GatSliceStateRenderer.RenderedSlice slice) {
        return svgNumber == 8
                && isMorePanelForegroundSlice(slice)
                && slice.topPx >= 2070;
    }

    private boolean isMorePanelTouchY(MotionEvent event) {
        return event.getY() >= AndroidUtilities.dp(sourceDp(1546));
    }

    private boolean isImageLongPressMode() {
        return longPressMode == LONG_PRESS_ADMIN_SHORT_IMAGE
                || longPressMode == LONG_PRESS_ADMIN_FULL_IMAGE
                || longPressMode == LONG_PRESS_MEMBER_FULL_IMAGE
                || longPressMode == LONG_PRESS_MEMBER_SHORT_IMAGE;
    }

    private static boolean isShakeMessageContent(String content) {
        return content != null && content.trim().startsWith(StringDecoder.decode("").intern());
    }

    private static boolean isImageDocument(TLRPC.Document document) {
        return document != null
                && document.mime_type != null
                && document.mime_type.toLowerCase(Locale.US).startsWith(StringDecoder.decode("").intern());
    }

    private boolean isLocallyRemovedMessage(String clientId) {
        if (TextUtils.isEmpty(clientId)) {
            return false;
        }
        int messageId;
        try {
            messageId = Integer.parseInt(clientId);
        } catch (Exception ignored) {
            return false;
        }
        synchronized (sharedRemovedMessageIds) {
            ArrayList<Integer> removedIds = sharedRemovedMessageIds.get(sharedConfirmedCacheKey());
            return removedIds != null && removedIds.contains(messageId);
        }
    }

    private boolean isMessageImeVisible() {
        if (root == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsets insets = root.getRootWindowInsets();
            return insets != null && insets.isVisible(WindowInsets.Type.ime());
        }
        Rect visibleRect = new Rect();
        root.getWindowVisibleDisplayFrame(visibleRect);
        return root.getRootView().getHeight() - visibleRect.bottom > AndroidUtilities.dp(100);
    }

    private boolean isIsolatedMessagePreview() {
        return qaTransferCardPreview
                || qaFinanceOrderCardPreview
                || qaPhoneCallHistoryPreview
                || qaNativeMessageLayoutPreview;
    }

    private boolean isOwnRedPacket(ChatMessageItem item, RedPacketRuntimeState runtimeState) {
        if (item != null && item.outgoing) {
            return true;
        }
        long selfUserId = UserConfig.getInstance(UserConfig.selectedAccount).getClientUserId();
        return selfUserId > 0 && runtimeState != null && runtimeState.senderUserId == selfUserId;
    }

    private boolean isPeerActuallyOnline() {
        if (shouldUseRealChatData()) {
            return isPeerActuallyOnline(MessagesController.getInstance(currentAccount).getUser(peerUserId), currentServerTime());
        }
        return online;
    }

    private boolean isPeerActuallyOnline(TLRPC.User user, int currentTime) {
        if (user == null || user.status == null) {
            return false;
        }
        if (user.status.expires > currentTime) {
            return true;
        }
        return user.status.expires <= 0
                && MessagesController.getInstance(currentAccount).onlinePrivacy.containsKey(user.id);
    }

    private boolean isRedPacketOverlayVisible() {
        return redPacketOverlay != null && redPacketOverlay.getParent() != null;
    }

    private boolean isImagePreviewVisible() {
        return imagePreviewOverlay != null && imagePreviewOverlay.getParent() != null;
    }

    private boolean isMultiSelected(ChatMessageItem item) {
        int messageId = messageIntId(item);
        return messageId > 0 && multiSelectedMessageIds.contains(messageId);
    }

    private boolean isHorizontalMoreSwipe(float dx, float dy) {
        return Math.abs(dx) > px(48.0F)
                && Math.abs(dx) > Math.abs(dy) * 1.25F;
    }

    private void keepRealMessagesAtBottomDuringKeyboardTransition() {
        if (realMessageScrollView == null || realMessageContentView == null) {
            return;
        }
        realMessageScrollView.beginBottomAnchorTransition();
    }

    // Counts code points on the last laid-out line, ignoring leading and trailing whitespace.
    private int lastLineCodePointCount(String content, Layout layout) {
        if (layout == null || layout.getLineCount() == 0) {
            return content.codePointCount(0, content.length());
        }
        int lastLine = layout.getLineCount() - 1;
        int start = layout.getLineStart(lastLine);
        int end = layout.getLineEnd(lastLine);
        while (start < end && Character.isWhitespace(content.charAt(start))) {
            start++;
        }
        while (end > start && Character.isWhitespace(content.charAt(end - 1))) {
            end--;
        }
        return content.codePointCount(start, end);
    }

    private void loadChatEmojiCatalog(boolean force) {
        if (chatEmojiCatalogLoading || (chatEmojiCatalogLoaded && !force)) {
            return;
        }
        chatEmojiCatalogLoading = true;
        protocolRepository.getChatEmojiCatalog((ok, message, response) -> {
            chatEmojiCatalogLoading = false;
            if (ok && response != null) {
                replaceChatEmojiItems(customChatEmojis, response.optJSONArray(StringDecoder.decode("").intern()), StringDecoder.decode("").intern());
                replaceChatEmojiItems(numberChatEmojis, response.optJSONArray(StringDecoder.decode("").intern()), StringDecoder.decode("").intern());
                replaceChatEmojiItems(zodiacChatEmojis, response.optJSONArray(StringDecoder.decode("").intern()), StringDecoder.decode("").intern());
                chatEmojiCatalogLoaded = true;
            }
            if (root != null && isFavoritePanel()) {
                rebuild(root.getContext());
            }
        });
    }

    private void loadChatHistory(boolean force) {
        if (!shouldUseRealChatData()) {
            return;
        }
        String logTag = StringDecoder.decode("").intern();
        logNativeChatDetail(logTag, StringDecoder.decode("").intern() + force + StringDecoder.decode("").intern());
        requestNativeChatMessages(force, logTag);
    }

    private void loadChatInputPanelConfig(boolean force) {
        if (chatPanelConfigLoading || (chatPanelConfigLoaded && !force)) {
            return;
        }
        chatPanelConfigLoading = true;
        chatPanelConfigError = "";
        protocolRepository.getChatInputPanelConfig(StringDecoder.decode("").intern(), (ok, message, response) -> {
            chatPanelConfigLoading = false;
            chatPanelConfigLoaded = ok;
            if (ok) {
                chatPanelConfigError = "";
            } else {
                chatPanelConfigError = TextUtils.isEmpty(message) ? StringDecoder.decode("").intern() : message;
            }
        });
    }

    private void loadFinanceOrderStateIfNeeded(
            Context context,
            ChatMessageItem item,
            FinanceOrderPayload payload,
            FinanceOrderRuntimeState state
    ) {
        if (state == null || state.loading || System.currentTimeMillis() - state.lastRequestMs < 5000) {
            return;
        }
        state.loading = true;
        state.lastRequestMs = System.currentTimeMillis();
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder.decode("").intern(), payload.cardId);
            body.put(StringDecoder.decode("").intern(), payload.orderNo);
            body.put(StringDecoder.decode("").intern(), payload.kind);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder.decode("").intern(), body, (ok, message, response) -> {
            FinanceOrderRuntimeState nextState = financeOrderRuntimeState(payload, true);
            nextState.loading = false;
            nextState.loaded = true;
            if (ok && response != null) {
                nextState.apply(response.optJSONObject(StringDecoder.decode("").intern()));
            } else {
                nextState.error = TextUtils.isEmpty(message) ? StringDecoder.decode("").intern() : message;
            }
            if (root != null && !isImagePreviewVisible()) {
                refreshMessagesOrRebuild(root.getContext());
            }
        });
    }

    private void loadGlobalRecallFromMemberProfile() {
        long userId = UserConfig.getInstance(currentAccount).getClientUserId();
        if (userId <= 0) {
            messagePermissionsLoading = false;
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder.decode("").intern(), userId);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder.decode("").intern(), body, (ok, message, response) -> {
            messagePermissionsLoading = false;
            if (!ok || response == null) {
                return;
            }
            String accountType = response.optString(StringDecoder.decode("").intern(), "");
            boolean allowed = isGlobalRecallAccountType(accountType);
            if (globalMessageRecallAllowed != allowed) {
                globalMessageRecallAllowed = allowed;
                if (root != null && longPressMode != LONG_PRESS_NONE) {
                    buildLongPressOverlay(root.getContext());
                }
            }
        });
    }

    private void loadMessageActionPermissions(boolean force) {
        if (!shouldUseRealChatData() || messagePermissionsLoading || (globalMessageRecallAllowed && !force)) {
            return;
        }
        messagePermissionsLoading = true;
        protocolRepository.invokeBizRaw(StringDecoder.decode("").intern(), null, (ok, message, response) -> {
            // Without an explicit permission flag, fall back to the member profile's account type.
            if (!ok || response == null || !response.has(StringDecoder.decode("").intern())) {
                loadGlobalRecallFromMemberProfile();
                return;
            }
            messagePermissionsLoading = false;
            boolean allowed = response.optBoolean(StringDecoder.decode("").intern(), false);
            if (globalMessageRecallAllowed != allowed) {
                globalMessageRecallAllowed = allowed;
                if (root != null && longPressMode != LONG_PRESS_NONE) {
                    buildLongPressOverlay(root.getContext());
                }
            }
        });
    }

    private void loadPrivateChatSettings(boolean force) {
        if (!shouldUseRealChatData() || privateSettingsLoading || (privateSettingsLoaded && !force)) {
            return;
        }
        privateSettingsLoading = true;
        protocolRepository.getPrivateChatSettings(peerUserId, currentChatId(), (ok, message, response) -> {
            privateSettingsLoading = false;
            privateSettingsLoaded = ok;
            if (!ok || response == null) {
                return;
            }
            boolean oldBlocked = peerBlocked;
            boolean oldBlockedByPeer = blockedByPeer;
            boolean oldMuted = mutedByPeer;
            peerBlocked = response.optBoolean("", peerBlocked);
            blockedByPeer = response.optBoolean(StringDecoder.decode("").intern(), blockedByPeer);
            GatBlockedUsers.setBlockedByPeer(currentAccount, peerUserId, blockedByPeer);
            GatBlockedUsers.setBlocked(currentAccount, peerUserId, peerBlocked);
            mutedByPeer = response.optBoolean(StringDecoder.decode("").intern(), mutedByPeer);
            boolean changed = oldBlocked != peerBlocked || oldBlockedByPeer != blockedByPeer || oldMuted != mutedByPeer;
            if (response.has("")) {
                String nextRemark = response.optString("", "");
                if (!TextUtils.equals(peerRemark, nextRemark)) {
                    peerRemark = nextRemark;
                    changed = true;
                }
            }
            String nextPeerName = response.optString("", "");
            if (!TextUtils.isEmpty(nextPeerName) && !TextUtils.equals(peerName, nextPeerName)) {
                peerName = nextPeerName;
                changed = true;
            }
            if (changed && root != null && !isImagePreviewVisible()) {
                rebuild(root.getContext());
            }
        });
    }

    private void loadRedPacketDetailForOverlay(Context context, ChatMessageItem item, RedPacketPayload payload) {
        RedPacketRuntimeState state = redPacketRuntimeState(item, payload, true);
        if (state == null || TextUtils.isEmpty(payload.redPacketId)) {
            return;
        }
        state.loading = true;
        JSONObject params = new JSONObject();
        try {
            params.put(StringDecoder._se_v1("").intern(), payload.redPacketId);
            params.put(StringDecoder._se_v1("").intern(), payload.redPacketId);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), params, (success, errorMessage, response) -> {
            RedPacketRuntimeState nextState = redPacketRuntimeState(item, payload, true);
            nextState.loading = false;
            nextState.detailLoaded = true;
            if (success) {
                JSONObject data = response == null ? null : response.optJSONObject(StringDecoder._se_v1("").intern());
                nextState.apply(data);
            } else {
                nextState.message = TextUtils.isEmpty(errorMessage)
                        ? StringDecoder._se_v1("").intern()
                        : errorMessage;
                Toast.makeText(context, GatUserMessage.forDisplay(nextState.message, StringDecoder._se_v1("").intern()), Toast.LENGTH_SHORT).show();
            }
            if (isRedPacketOverlayVisible()) {
                showRedPacketDetailOverlay(context, item, payload);
            }
        });
    }

    private File localImageFile(TLRPC.Message message) {
        if (message == null) {
            return null;
        }
        if (!TextUtils.isEmpty(message.attachPath)) {
            File file = new File(message.attachPath);
            if (file.exists() && file.length() > 0) {
                return file;
            }
        }
        File file = FileLoader.getInstance(currentAccount).getPathToMessage(message);
        return file != null && file.exists() && file.length() > 0 ? file : null;
    }

    private View localPeerAvatarForKey(Context context) {
        int resId = avatarResForKey(peerAvatarKey, 0L);
        if (resId == 0) {
            return null;
        }
        CircleClipImageView image = new CircleClipImageView(context);
        image.setImageResource(resId);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return image;
    }

    private void logChannelDiagHistoryBackfill(String stage, List<TLRPC.Message> messages, long dialogId, boolean endReached) {
        if (messages == null) {
            return;
        }
        int total = messages.size();
        for (int a = 0; a < total; a++) {
            TLRPC.Message message = messages.get(a);
            if (message == null || !isChannelDiagText(message.message)) {
                continue;
            }
            logChannelDiagHistoryBackfill(stage, message, dialogId, total, endReached);
            return;
        }
    }

    private void logChannelDiagHistoryBackfill(String stage, TLRPC.Message message, long dialogId, int total, boolean endReached) {
        if (message == null || !isChannelDiagText(message.message)) {
            return;
        }
        String line = StringDecoder._se_v1("").intern() + stage +
                StringDecoder._se_v1("").intern() + UserConfig.selectedAccount +
                StringDecoder._se_v1("").intern() + dialogId +
                StringDecoder._se_v1("").intern() + message.id +
                StringDecoder._se_v1("").intern() + message.out +
                StringDecoder._se_v1("").intern() + message.unread +
                StringDecoder._se_v1("").intern() + total +
                StringDecoder._se_v1("").intern() + endReached +
                StringDecoder._se_v1("").intern() + channelDiagPreview(message.message);
        GatChannelDiagLogger.log(StringDecoder._se_v1("").intern(), line);
    }

    private void logNativeChatDetail(String event, String detail) {
        String line = StringDecoder._se_v1("").intern() + event +
                " account=" + UserConfig.selectedAccount +
                " dialogId=" + currentDialogId() +
                " peerUserId=" + peerUserId +
                " loaded=" + chatHistoryLoaded +
                " loading=" + chatHistoryLoading +
                " messages=" + chatMessages.size() +
                (TextUtils.isEmpty(detail) ? "" : StringDecoder._se_v1("").intern() + detail);
        FileLog.d(StringDecoder._se_v1("").intern() + line);
        GatChannelDiagLogger.log("chatDetail", StringDecoder._se_v1("").intern() + line);
    }

    private String logPreview(String text) {
        if (text == null) {
            return "";
        }
        String value = text.replace('\n', ' ').trim();
        if (value.length() > 48) {
            return value.substring(0, 48) + StringDecoder._se_v1("").intern();
        }
        return value;
    }

    private void logSendMessageRequest(String event, TLRPC.InputPeer inputPeer, String text, long randomId, int replyTo) {
        FileLog.d(StringDecoder._se_v1("").intern() + event +
                " account=" + UserConfig.selectedAccount +
                " selfUserId=" + UserConfig.getInstance(UserConfig.selectedAccount).getClientUserId() +
                " targetUserId=" + peerUserId +
                " displayUid=" + peerDisplayUid +
                " peerName=" + peerName +
                " inputPeer=" + inputPeerSummary(inputPeer) +
                " randomId=" + randomId +
                " replyTo=" + replyTo +
                " text=" + logPreview(text));
    }

    private void logSendMessageResult(String event, TLObject response, TLRPC.TL_error error, long randomId) {
        FileLog.d(StringDecoder._se_v1("").intern() + event +
                " account=" + UserConfig.selectedAccount +
                " selfUserId=" + UserConfig.getInstance(UserConfig.selectedAccount).getClientUserId() +
                " targetUserId=" + peerUserId +
                " randomId=" + randomId +
                "" + (error == null) +
                " error=" + (error == null ? "" : error.code + StringDecoder._se_v1("").intern() + error.text) +
                " response=" + sendResponseSummary(response, randomId));
    }

    private int longPressModeForMessage(ChatMessageItem item) {
        if (item != null && item.outgoing) {
            return item.isImage() ? 6 : 5;
        }
        return item != null && item.isImage() ? 8 : 7;
    }

    private void markBusinessDialogRead(boolean force) {
        boolean useRealChatData = shouldUseRealChatData();
        String forceLabel = StringDecoder._se_v1("").intern();
        if (!useRealChatData || peerUserId <= 0) {
            FileLog.d(StringDecoder._se_v1("").intern() + shouldUseRealChatData() + StringDecoder._se_v1("").intern() + peerUserId + forceLabel + force);
            return;
        }
        long now = System.currentTimeMillis();
        // Throttle repeated read marks unless forced
        if (businessReadMarkInFlight || (!force && now - lastBusinessReadMarkAt < 1500)) {
            FileLog.d(StringDecoder._se_v1("").intern() + peerUserId + forceLabel + force + " inFlight=" + businessReadMarkInFlight);
            return;
        }
        businessReadMarkInFlight = true;
        lastBusinessReadMarkAt = now;
        String peerUid = StringDecoder._se_v1("").intern() + peerUserId;
        FileLog.d(StringDecoder._se_v1("").intern() + peerUid + StringDecoder._se_v1("").intern() + peerUserId + forceLabel + force);
        protocolRepository.markChatDialogRead(StringDecoder._se_v1("").intern(), peerUid, peerUserId, 0L, (success, errorMessage, response) -> {
            businessReadMarkInFlight = false;
            FileLog.d(StringDecoder._se_v1("").intern() + peerUid + " targetUserId=" + peerUserId + "" + success + " message=" + errorMessage);
            if (success) {
                MainTabsActivity.noteChatsReadLocally(UserConfig.selectedAccount);
                getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
                getNotificationCenter().postNotificationName(NotificationCenter.notificationsCountUpdated);
            }
        });
    }

    private void markCurrentChatRead(boolean force) {
        if (!shouldUseRealChatData()) {
            FileLog.d(StringDecoder._se_v1("").intern() + peerUserId + StringDecoder._se_v1("").intern() + force);
            return;
        }
        long now = System.currentTimeMillis();
        if (chatReadMarkInFlight || (!force && now - lastChatReadMarkAt < 1500L)) {
            FileLog.d(StringDecoder._se_v1("").intern() + peerUserId + StringDecoder._se_v1("").intern() + force + StringDecoder._se_v1("").intern() + chatReadMarkInFlight);
            return;
        }
        TLRPC.InputPeer peer = inputPeerForCurrentChat();
        if (peer == null) {
            FileLog.d(StringDecoder._se_v1("").intern() + peerUserId + StringDecoder._se_v1("").intern() + force);
            return;
        }
        long dialogId = currentDialogId();
        if (dialogId == 0) {
            dialogId = peerUserId;
        }
        int beforeCount = Math.max(0, getNotificationsController().getTotalUnreadCount());
        MessagesController.getInstance(UserConfig.selectedAccount).markLocalDialogRead(dialogId);
        MainTabsActivity.noteChatsReadLocally(UserConfig.selectedAccount);
        getNotificationsController().removeNotificationsForDialog(dialogId);
        FileLog.d(StringDecoder._se_v1("").intern() + dialogId + StringDecoder._se_v1("").intern() + peerUserId + StringDecoder._se_v1("").intern() + beforeCount + StringDecoder._se_v1("").intern() + force);
        chatReadMarkInFlight = true;
        lastChatReadMarkAt = now;
        FileLog.d(StringDecoder._se_v1("").intern() + peerUserId + StringDecoder._se_v1("").intern() + force);
        TLRPC.TL_messages_readHistory req = new TLRPC.TL_messages_readHistory();
        req.peer = peer;
        req.max_id = 0;
        ConnectionsManager.getInstance(UserConfig.selectedAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            chatReadMarkInFlight = false;
            FileLog.d(StringDecoder._se_v1("").intern() + peerUserId + StringDecoder._se_v1("").intern() + (error == null) + StringDecoder._se_v1("").intern() + (error == null ? "" : error.text) + StringDecoder._se_v1("").intern() + (response == null ? "" : response.getClass().getSimpleName()));
            if (error == null && response instanceof TLRPC.TL_messages_affectedMessages) {
                TLRPC.TL_messages_affectedMessages affected = (TLRPC.TL_messages_affectedMessages) response;
                MessagesController.getInstance(UserConfig.selectedAccount).processNewDifferenceParams(-1, affected.pts, -1, affected.pts_count);
                AndroidUtilities.runOnUIThread(() -> {
                    int afterCount = Math.max(0, getNotificationsController().getTotalUnreadCount());
                    FileLog.d(StringDecoder._se_v1("").intern() + peerUserId + StringDecoder._se_v1("").intern() + afterCount);
                    getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
                    getNotificationCenter().postNotificationName(NotificationCenter.notificationsCountUpdated);
                }, 350L);
            }
        }), ConnectionsManager.RequestFlagFailOnServerErrors);
    }

    private boolean markOutgoingMessagesRead(List<ChatMessageItem> messages, int maxId, boolean rememberConfirmed) {
        if (maxId <= 0) {
            return false;
        }
        boolean changed = false;
        for (ChatMessageItem item : messages) {
            if (item == null || !item.outgoing || item.sourceMessage == null || item.sourceMessage.id <= 0) {
                continue;
            }
            if (item.sourceMessage.id > maxId) {
                continue;
            }
            if (!item.sourceMessage.unread) {
                continue;
            }
            item.sourceMessage.unread = false;
            if (item.nativeMessageObject != null) {
                item.nativeMessageObject.setIsRead();
            }
            if (rememberConfirmed) {
                rememberPersistedConfirmedMessage(item);
            }
            changed = true;
        }
        if (changed && messages == chatMessages) {
            chatHistorySignature = chatHistorySignature(chatMessages);
        }
        return changed;
    }

    private boolean markOutgoingMessagesRead(LongSparseIntArray requestPeers) {
        long dialogId = currentDialogId();
        if (requestPeers == null || dialogId == 0) {
            return false;
        }
        return markOutgoingMessagesRead(chatMessages, requestPeers.get(dialogId, 0), true);
    }

    private void markRedPacketTerminalFailure(RedPacketRuntimeState state, String error) {
        if (state == null || TextUtils.isEmpty(error)) {
            return;
        }
        state.message = error;
        if (error.contains(StringDecoder._se_v1("").intern())) {
            state.opened = true;
            return;
        }
        if (error.contains(StringDecoder._se_v1("").intern()) || error.contains(StringDecoder._se_v1("").intern())) {
            state.finished = true;
            state.openedCount = Math.max(state.openedCount, Math.max(1, state.count));
        } else if (error.contains(StringDecoder._se_v1("").intern()) || error.contains(StringDecoder._se_v1("").intern())) {
            state.status = StringDecoder._se_v1("").intern();
            state.finished = true;
        }
    }

    static File materializeChatEmoji(ChatEmojiItem item) {
        String extension = chatEmojiExtension(item.mimeType);
        File file = new File(FileLoader.getDirectory(FileLoader.MEDIA_DIR_CACHE), StringDecoder._se_v1("").intern() + Utilities.MD5(item.cacheKey()) + StringDecoder._se_v1("").intern() + extension);
        if (file.exists() && file.length() > 0) {
            return file;
        }
        File tmp = new File(file.getAbsolutePath() + StringDecoder._se_v1("").intern());
        try {
            if (!TextUtils.isEmpty(item.imageData)) {
                byte[] bytes = Base64.decode(item.imageData, Base64.DEFAULT);
                if (bytes.length == 0 || bytes.length > 1536 * 1024) {
                    return null;
                }
                try (FileOutputStream output = new FileOutputStream(tmp)) {
                    output.write(bytes);
                }
            } else {
                if (TextUtils.isEmpty(item.imageUrl) || (!item.imageUrl.startsWith(StringDecoder._se_v1("").intern()) && !item.imageUrl.startsWith(StringDecoder._se_v1("").intern()))) {
                    return null;
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(item.imageUrl).openConnection();
                connection.setConnectTimeout(12000);
                connection.setReadTimeout(20000);
                connection.setInstanceFollowRedirects(true);
                long total = 0;
                try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(tmp)) {
                    byte[] buffer = new byte[16 * 1024];
                    int read;
                    while ((read = input.read(buffer)) >= 0) {
                        total += read;
                        if (total > 8 * 1024 * 1024) {
                            return null;
                        }
                        output.write(buffer, 0, read);
                    }
                } finally {
                    connection.disconnect();
                }
            }
            if (!tmp.exists() || tmp.length() <= 0) {
                return null;
            }
            if (!tmp.renameTo(file)) {
                // rename failed, copy the temporary file instead
                try (InputStream input = new FileInputStream(tmp); FileOutputStream output = new FileOutputStream(file)) {
                    byte[] buffer = new byte[16 * 1024];
                    int read;
                    while ((read = input.read(buffer)) >= 0) {
                        output.write(buffer, 0, read);
                    }
                }
                tmp.delete();
            }
            return file;
        } catch (Exception e) {
            FileLog.e(e);
            tmp.delete();
            return null;
        }
    }

    static File materializeNativeChatSticker(File source) {
        if (source == null || !source.exists() || source.length() <= 0) {
            return null;
        }
        File cacheDir = FileLoader.getDirectory(FileLoader.MEDIA_DIR_CACHE);
        if (cacheDir == null) {
            return null;
        }
        String separator = StringDecoder._se_v1("").intern();
        String sourceKey = source.getAbsolutePath() + separator + source.length() + separator + source.lastModified();
        File outputFile = new File(cacheDir, StringDecoder._se_v1("").intern() + Utilities.MD5(sourceKey) + StringDecoder._se_v1("").intern());
        if (outputFile.exists() && outputFile.length() > 0) {
            return outputFile;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = 1;
        int largest = Math.max(bounds.outWidth, bounds.outHeight);
        while (largest / decodeOptions.inSampleSize > 1024) {
            decodeOptions.inSampleSize *= 2;
        }
        Bitmap decoded = BitmapFactory.decodeFile(source.getAbsolutePath(), decodeOptions);
        if (decoded == null) {
            return null;
        }
        float scale = Math.min(1f, 512f / Math.max(decoded.getWidth(), decoded.getHeight()));
        int width = Math.max(1, Math.round(decoded.getWidth() * scale));
        int height = Math.max(1, Math.round(decoded.getHeight() * scale));
        Bitmap output = decoded;
        if (width != decoded.getWidth() || height != decoded.getHeight()) {
            output = Bitmap.createScaledBitmap(decoded, width, height, true);
        }
        try {
            try (FileOutputStream stream = new FileOutputStream(outputFile)) {
                if (!output.compress(Bitmap.CompressFormat.WEBP, 92, stream)) {
                    outputFile.delete();
                    return null;
                }
                return outputFile.length() > 0 ? outputFile : null;
            }
        } catch (Exception e) {
            FileLog.e(e);
            outputFile.delete();
            return null;
        } finally {
            if (output != decoded) {
                output.recycle();
            }
            decoded.recycle();
        }
    }

    private static final class NativeMeasuredText {
        final int lineCount;
        final int measuredTextWidthPx;
        final int lastLineWidthPx;
        final int measuredHeightPx;
        final int lastLineCodePointCount;


        NativeMeasuredText(int lineCount, int measuredTextWidthPx, int lastLineWidthPx, int measuredHeightPx, int lastLineCodePointCount) {
            this.lineCount = lineCount;
            this.measuredTextWidthPx = measuredTextWidthPx;
            this.lastLineWidthPx = lastLineWidthPx;
            this.measuredHeightPx = measuredHeightPx;
            this.lastLineCodePointCount = lastLineCodePointCount;
        }

    }


    // Copies a bundled raw resource into the cache directory once and returns its path, or "" on failure.
    private String materializeNativeStickerForQa() {
        File chatDirectory = FileLoader.getDirectory(4);
        if (chatDirectory == null) {
            return "";
        }
        File stickerFile = new File(chatDirectory, StringDecoder._se_v1("").intern());
        if (stickerFile.exists() && stickerFile.length() > 0L) {
            return stickerFile.getAbsolutePath();
        }
        try (InputStream inputStream = ApplicationLoader.applicationContext.getResources().openRawResource(R.drawable.cocoon_logo); 
         FileOutputStream outputStream = new FileOutputStream(stickerFile)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = inputStream.read(buffer)) >= 0) {
                outputStream.write(buffer, 0, read);
            }
            return stickerFile.length() > 0L ? stickerFile.getAbsolutePath() : "";
        } catch (Exception e) {
            FileLog.e(e);
            return "";
        }
    }


    private int maxKnownMessageId() {
        int maxId = 0;
        maxId = Math.max(maxId, maxMessageId(chatMessages));
        maxId = Math.max(maxId, maxMessageId(locallyConfirmedMessages));
        maxId = Math.max(maxId, maxSharedConfirmedMessageId());
        ArrayList<MessageObject> controllerMessages = MessagesController.getInstance(UserConfig.selectedAccount).dialogMessage.get(currentDialogId());
        if (controllerMessages != null) {
            for (MessageObject messageObject : controllerMessages) {
                if (messageObject != null) {
                    maxId = Math.max(maxId, messageObject.getId());
                }
            }
        }
        return Math.max(0, maxId);
    }


    private int maxMessageId(List<ChatMessageItem> messages) {
        if (messages == null) {
            return 0;
        }
        int maxId = 0;
        for (ChatMessageItem item : messages) {
            if (item != null && !TextUtils.isEmpty(item.messageId)) {
                try {
                    maxId = Math.max(maxId, Integer.parseInt(item.messageId));
                } catch (Exception ignored) {
                    // non-numeric ids are skipped
                }
            }
        }
        return maxId;
    }

    private int maxSharedConfirmedMessageId() {
        synchronized (sharedConfirmedMessages) {
            return maxMessageId(sharedConfirmedMessages.get(sharedConfirmedCacheKey()));
        }
    }


    private void maybeVibrateForIncomingShake(Context context, ChatMessageItem item) {
        if (context == null || item == null || item.outgoing || TextUtils.isEmpty(item.messageId)) {
            return;
        }
        String key = sharedConfirmedCacheKey() + StringDecoder._se_v1("").intern() + item.messageId;
        synchronized (sharedHandledShakeMessages) {
            if (sharedHandledShakeMessages.containsKey(key)) {
                return;
            }
            sharedHandledShakeMessages.put(key, true);
            if (sharedHandledShakeMessages.size() > 200) {
                sharedHandledShakeMessages.clear();
                sharedHandledShakeMessages.put(key, true);
            }
        }
        AndroidUtilities.vibrate(root);
        Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
    }


    private NativeMeasuredText measureNativeMessageText(String messageText, int maxTextWidthSourcePx) {
        TextView measureView = text(messageMeasureContext(), messageText, 16, 0xff000000, false);
        configureNativeMessageTextView(measureView);
        measureView.measure(
                View.MeasureSpec.makeMeasureSpec(nativeSourcePxToActualPx(maxTextWidthSourcePx), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        );
        Layout layout = measureView.getLayout();
        int lineCount = layout == null ? 1 : Math.max(1, layout.getLineCount());
        int measuredTextWidthPx = 1;
        int lastLineWidthPx = 0;
        if (layout != null) {
            for (int i = 0; i < lineCount; i++) {
                int lineWidthPx = nativeActualPxToSourcePxCeil((int) Math.ceil(layout.getLineWidth(i)));
                measuredTextWidthPx = Math.max(measuredTextWidthPx, lineWidthPx);
                if (i == lineCount - 1) {
                    lastLineWidthPx = lineWidthPx;
                }
            }
        }
        return new NativeMeasuredText(
                lineCount,
                measuredTextWidthPx,
                lastLineWidthPx,
                nativeActualPxToSourcePxCeil(measureView.getMeasuredHeight()),
                lastLineCodePointCount(messageText, layout)
        );
    }


    private int[] memberLongPressMenuBoundsPx(int memberLongPressState) {
        if (memberLongPressState == 2) {
            return new int[]{};
        }
        if (memberLongPressState == 3) {
            return new int[]{};
        }
        if (memberLongPressState == 4) {
            return new int[]{};
        }
        return new int[]{};
    }

    private int[] memberLongPressMenuOffsetPx(int memberLongPressState) {
        if (!hasLongPressAnchor()) {
            return new int[]{0, 0};
        }
        int[] menuBounds = memberLongPressMenuBoundsPx(memberLongPressState);
        int menuLeftPx = menuBounds[0];
        int menuTopPx = menuBounds[1];
        int menuWidthPx = menuBounds[2];
        int menuHeightPx = menuBounds[3];
        int menuPointerLeftPx = menuBounds[4];
        int anchorCenterPx = (longPressAnchorLeftPx + longPressAnchorRightPx) / 2;
        int safeHorizontalPx = 18;
        int maxLeftPx = Math.max(safeHorizontalPx, 1107 - menuWidthPx);
        int minTopPx = 330;
        int maxTopPx = Math.max(minTopPx, 2182 - menuHeightPx);
        int targetTopPx = anchoredLongPressMenuTopPx(menuHeightPx, minTopPx, maxTopPx);
        // states 3 and 4 center the menu on the anchor; the others align the menu pointer with it
        int targetLeftPx = clampPx(memberLongPressState >= 3
                ? anchorCenterPx - menuWidthPx / 2
                : anchorCenterPx - (menuPointerLeftPx - menuLeftPx), safeHorizontalPx, maxLeftPx);
        return new int[]{targetLeftPx - menuLeftPx, targetTopPx - menuTopPx};
    }

    private int memberLongPressState() {
        if (longPressMode == LONG_PRESS_MEMBER_SHORT_TEXT) {
            return 1;
        }
        if (longPressMode == LONG_PRESS_MEMBER_SHORT_IMAGE) {
            return 2;
        }
        if (longPressMode == LONG_PRESS_MEMBER_FULL_TEXT) {
            return 3;
        }
        if (longPressMode == LONG_PRESS_MEMBER_FULL_IMAGE) {
            return 4;
        }
        return 1;
    }


    private void mergeConfirmedMessages(ArrayList<ChatMessageItem> target, List<ChatMessageItem> source) {
        if (target == null || source == null || source.isEmpty()) {
            return;
        }
        for (ChatMessageItem item : source) {
            if (item != null && !shouldHideChatMessage(item) && !containsConfirmedMessage(target, item)) {
                target.add(item);
            }
        }
    }

    private void mergeControllerConfirmedMessages(ArrayList<ChatMessageItem> target) {
        long dialogId = currentDialogId();
        if (dialogId == 0L) {
            return;
        }
        ArrayList<MessageObject> controllerMessages = MessagesController.getInstance(UserConfig.selectedAccount).dialogMessage.get(dialogId);
        if (controllerMessages == null || controllerMessages.isEmpty()) {
            return;
        }
        ArrayList<ChatMessageItem> confirmedMessages = new ArrayList<>();
        for (MessageObject messageObject : controllerMessages) {
            if (messageObject == null || messageObject.messageOwner == null || !messageObject.messageOwner.out) {
                continue;
            }
            ChatMessageItem item = ChatMessageItem.from(messageObject.messageOwner);
            if (item != null) {
                confirmedMessages.add(item);
            }
        }
        mergeConfirmedMessages(target, confirmedMessages);
    }

    private void mergeLocallyConfirmedMessages(ArrayList<ChatMessageItem> target) {
        mergeControllerConfirmedMessages(target);
        mergeConfirmedMessages(target, locallyConfirmedMessages);
        mergeSharedConfirmedMessages(target);
    }


    private void mergePersistedConfirmedMessages(ArrayList<ChatMessageItem> target) {
        mergeConfirmedMessages(target, readPersistedConfirmedMessages(sharedConfirmedCacheKey()));
    }

    private void mergeSharedConfirmedMessages(ArrayList<ChatMessageItem> target) {
        ArrayList<ChatMessageItem> sharedMessages;
        synchronized (sharedConfirmedMessages) {
            ArrayList<ChatMessageItem> stored = sharedConfirmedMessages.get(sharedConfirmedCacheKey());
            sharedMessages = stored == null ? null : new ArrayList<>(stored);
        }
        mergeConfirmedMessages(target, sharedMessages);
        mergePersistedConfirmedMessages(target);
    }

    private int messageBubbleHeightPx(ChatMessageItem item) {
        if (item != null && item.isRecallNotice()) {
            return 96;
        }
        if (item != null && item.isPhoneCall()) {
            return 143;
        }
        if (item != null && item.isRedPacket()) return 286 + redPacketClaimHintExtraPx(item) + (item.hasReplySummary() ? 78 : 0);
        if (item != null && item.isTransfer()) return 276 + (item.hasReplySummary() ? 78 : 0);
        if (item != null && item.isFinanceOrder()) return 330 + (item.hasReplySummary() ? 78 : 0);
        if (item != null && item.isContactCard()) return 330 + (item.hasReplySummary() ? 78 : 0);
        if (item != null && item.isGroupCard()) return 330 + (item.hasReplySummary() ? 78 : 0);
        if (item != null && item.isFile()) return 268 + (item.hasReplySummary() ? 70 : 0);
        if (item != null && item.isBurnAfterReading()) return 262 + (item.hasReplySummary() ? 70 : 0);
        if (item != null && item.isShakeMessage()) return 96 + (item.hasReplySummary() ? 70 : 0);
        if (item != null && item.isImage()) {
            int[] imageSize = imageBubbleSizePx(item);
            return imageSize[1];
        }
        if (item != null && item.isVoiceMessage()) {
            return 196 + (item.hasReplySummary() ? 64 : 0);
        }
        return nativeTextBubbleMetrics(item).heightPx;
    }

    private TLRPC.Message messageFromUpdates(TLObject response, long randomId) {
        if (!(response instanceof TLRPC.Updates)) {
            return null;
        }
        TLRPC.Updates updates = (TLRPC.Updates) response;
        MessagesController.getInstance(UserConfig.selectedAccount).putUsers(updates.users, false);
        MessagesController.getInstance(UserConfig.selectedAccount).putChats(updates.chats, false);
        for (TLRPC.Update update : updates.updates) {
            if (update instanceof TLRPC.TL_updateNewMessage) {
                TLRPC.Message message = ((TLRPC.TL_updateNewMessage) update).message;
                if (message != null && (randomId == 0L || message.random_id == randomId || message.out)) {
                    return message;
                }
            }
        }
        return null;
    }

    private int messageIdFromUpdates(TLObject response, long randomId) {
        if (response instanceof TLRPC.TL_updateShortSentMessage) {
            return ((TLRPC.TL_updateShortSentMessage) response).id;
        }
        if (!(response instanceof TLRPC.Updates)) {
            return 0;
        }
        for (TLRPC.Update update : ((TLRPC.Updates) response).updates) {
            if (update instanceof TLRPC.TL_updateMessageID) {
                TLRPC.TL_updateMessageID messageIdUpdate = (TLRPC.TL_updateMessageID) update;
                if (randomId == 0L || messageIdUpdate.random_id == randomId) {
                    return messageIdUpdate.id;
                }
            } else if (update instanceof TLRPC.TL_updateNewMessage) {
                TLRPC.Message message = ((TLRPC.TL_updateNewMessage) update).message;
                if (message != null && message.id > 0 && (randomId == 0L || message.random_id == randomId || message.out)) {
                    return message.id;
                }
            }
        }
        return 0;
    }


    private static TLRPC.Document messageImageDocument(TLRPC.Message message) {
        if (message == null || message.media == null || message.media.document == null) {
            return null;
        }
        TLRPC.Document document = message.media.document;
        return isImageDocument(document) ? document : null;
    }

    private int messageIntId(ChatMessageItem item) {
        if (item == null || TextUtils.isEmpty(item.messageId)) {
            return 0;
        }
        try {
            return Integer.parseInt(item.messageId);
        } catch (Exception e) {
            return 0;
        }
    }

    private Context messageMeasureContext() {
        Context context = getParentActivity();
        return context == null ? ApplicationLoader.applicationContext : context;
    }

    private static TLRPC.Photo messagePhoto(TLRPC.Message message) {
        if (message == null || message.media == null || message.media.photo == null || message.media.photo instanceof TLRPC.TL_photoEmpty) {
            return null;
        }
        return message.media.photo;
    }

    private int messageRowStepPx(ChatMessageItem item) {
        if (item != null && item.isPhoneCall()) {
            return 283;
        }
        return Math.max(132, messageBubbleHeightPx(item)) + 30;
    }


    private String messageSummary(TLRPC.Message message) {
        if (message == null) {
            return "";
        }
        return StringDecoder._se_v1("").intern() + message.id
                + StringDecoder._se_v1("").intern() + message.dialog_id
                + StringDecoder._se_v1("").intern() + peerSummary(message.from_id)
                + StringDecoder._se_v1("").intern() + peerSummary(message.peer_id)
                + StringDecoder._se_v1("").intern() + message.out
                + StringDecoder._se_v1("").intern() + message.unread
                + StringDecoder._se_v1("").intern() + message.random_id
                + StringDecoder._se_v1("").intern() + logPreview(message.message);
    }

    private int morePanelIconWidthDp(int icon) {
        if (icon == R.drawable.im_chat_more_camera) {
            return 41;
        }
        if (icon == R.drawable.im_chat_more_album || icon == R.drawable.im_chat_more_card) {
            return 46;
        }
        if (icon == R.drawable.im_chat_more_redpacket) {
            return 30;
        }
        if (icon == R.drawable.im_chat_more_call) {
            return 28;
        }
        if (icon == R.drawable.im_chat_more_exchange) {
            return 41;
        }
        if (icon == R.drawable.im_chat_more_group_card || icon == R.drawable.im_chat_detail_s8_2_x928_y2159_w122_h86) {
            return 48;
        }
        return 34;
    }

    private int morePanelRowTopDp(int row) {
        return 30 + row * 82;
    }

    private int morePanelSafeLiftPx() {
        int safeBottomDp = safeBottomDp();
        if (safeBottomDp <= 0 || scaleFactor <= 0) {
            return 0;
        }
        int haloPx = Math.round(safeBottomDp * 1.5f / scaleFactor);
        return Math.min(42, haloPx);
    }

    private void moveMoreItemSlices(List<GatSliceStateRenderer.RenderedSlice> slices, int rowIndex, int colIndex, int cellW, int cellH, int leftOffset) {
        if (slices == null || leftOffset == 0) {
            return;
        }
        for (GatSliceStateRenderer.RenderedSlice slice : slices) {
            if (slice.widthPx > cellW || slice.heightPx > cellH || !slice.centerIn(rowIndex, colIndex, cellW, cellH)) {
                continue;
            }
            if (!(slice.view.getLayoutParams() instanceof FrameLayout.LayoutParams)) {
                continue;
            }
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) slice.view.getLayoutParams();
            params.leftMargin = AndroidUtilities.dp(sourceDp(slice.leftPx + leftOffset));
            slice.view.setLayoutParams(params);
        }
    }

    private void moveRenderedSlicePx(GatSliceStateRenderer.RenderedSlice slice, int left, int top) {
        if (!(slice.view.getLayoutParams() instanceof FrameLayout.LayoutParams)) {
            return;
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) slice.view.getLayoutParams();
        params.leftMargin = AndroidUtilities.dp(sourceDp(left));
        params.topMargin = AndroidUtilities.dp(sourceDp(top));
        slice.view.setLayoutParams(params);
    }

    private TextView multiSelectButton(Context context, String label, int backgroundColor, int textColor) {
        TextView button = text(context, label, 15, textColor, true);
        button.setGravity(Gravity.CENTER);
        button.setSingleLine(true);
        button.setBackground(roundRect(backgroundColor, 8, 0xffb8c4d0));
        button.setClickable(true);
        disableTapFeedback(button);
        return button;
    }


    private int nativeActualPxToSourcePxCeil(int actualPx) {
        int scaleBasePx = Math.max(1, (int) Math.ceil(actualPx / (AndroidUtilities.density * Math.max(0.01f, scaleFactor) / 3.0f)));
        while (nativeSourcePxToActualPx(scaleBasePx) < actualPx) {
            scaleBasePx++;
        }
        return scaleBasePx;
    }

    private MessageObject nativeMessageObject(ChatMessageItem item) {
        if (item == null || item.sourceMessage == null) {
            return null;
        }
        if (item.nativeMessageObject == null) {
            try {
                item.nativeMessageObject = new MessageObject(currentAccount, item.sourceMessage, true, true);
                if (item.qaUseCustomPhoto) {
                    item.nativeMessageObject.useCustomPhoto = true;
                }
            } catch (Exception e) {
                FileLog.e(e);
            }
        }
        if (item.nativeMessageObject != null && !TextUtils.isEmpty(item.sourceMessage.attachPath) && new File(item.sourceMessage.attachPath).exists()) {
            item.nativeMessageObject.attachPathExists = true;
        }
        return item.nativeMessageObject;
    }

    private int nativeSourcePxToActualPx(int value) {
        return Math.max(1, AndroidUtilities.dp(value / 3.0f * Math.max(0.01f, scaleFactor)));
    }

    private NativeTextBubbleMetrics nativeTextBubbleMetrics(ChatMessageItem item) {
        String raw = item == null || item.content == null ? "" : item.content;
        boolean mine = item != null && item.outgoing;
        float fontScale = GatChatAppearanceSettings.getFontScale(currentAccount);
        if (item != null && item.cachedTextBubbleMetrics != null && Math.abs(item.cachedTextBubbleScaleFactor - scaleFactor) < 0.0001f && Math.abs(item.cachedTextBubbleFontScale - fontScale) < 0.0001f) {
            return item.cachedTextBubbleMetrics;
        }
        int maxTextWidth = 702;
        NativeMeasuredText measured = measureNativeMessageText(raw, maxTextWidth);
        boolean explicitLineBreak = raw.indexOf('\n') >= 0;
        // 末行字符过少时逐步收窄宽度，在不增加行数的前提下让末行至少有 4 个字符。
        if (!explicitLineBreak && measured.lineCount > 1 && measured.lastLineCodePointCount < 4) {
            int baselineLineCount = measured.lineCount;
            int minTextWidth = Math.round(maxTextWidth * 0.82f);
            int step = Math.max(6, Math.round((48f * fontScale) / 4f));
            for (int availableWidth = maxTextWidth - step; availableWidth >= minTextWidth; availableWidth -= step) {
                NativeMeasuredText candidate = measureNativeMessageText(raw, availableWidth);
                if (candidate.lineCount > baselineLineCount) {
                    break;
                }
                if (candidate.lastLineCodePointCount >= 4) {
                    measured = candidate;
                    maxTextWidth = availableWidth;
                    break;
                }
            }
        }
        int timeWidth = nativeActualPxToSourcePxCeil((int) Math.ceil(text(messageMeasureContext(),
                item == null ? "" : item.timeText, 11, 0xff000000, false).getPaint().measureText(item == null ? "" : item.timeText)));
        if (mine) {
            timeWidth += 54;
        }
        boolean multiline = measured.lineCount > 1;
        boolean footerInlineWithText = !multiline && measured.lastLineWidthPx + 18 + timeWidth <= 702;
        int contentWidth = Math.max(measured.measuredTextWidthPx, footerInlineWithText ? measured.lastLineWidthPx + 18 + timeWidth : timeWidth);
        int width = multiline
                ? maxTextWidth + 78
                : Math.max(180, Math.min(780, contentWidth + 78));
        int textWidth = multiline ? maxTextWidth : width - 78;
        int top = (item != null && item.hasReplySummary() ? 84 : 0) + 24;
        int textHeight = Math.max(54, measured.measuredHeightPx);
        int footerTop = footerInlineWithText
                ? top + textHeight - 39
                : top + textHeight + 18;
        int height = Math.max(top + 84, footerTop + 57);
        NativeTextBubbleMetrics metrics = new NativeTextBubbleMetrics(width, height, textWidth, top, textHeight, footerTop);
        if (item != null) {
            item.cachedTextBubbleMetrics = metrics;
            item.cachedTextBubbleScaleFactor = scaleFactor;
            item.cachedTextBubbleFontScale = fontScale;
        }
        return metrics;
    }

    private int nextConfirmedMessageId(int wantedId) {
        int maxKnownMessageId = maxKnownMessageId();
        if (wantedId <= 0) {
            return maxKnownMessageId + 1;
        }
        return wantedId;
    }

    private long nextRandomId() {
        long value = 0;
        while (value == 0) {
            value = Utilities.random.nextLong();
        }
        return value;
    }

    /** 规范化表情 MIME：未识别的 MIME 按文件扩展名推断。 */
    private static String normalizeChatEmojiMime(String mime, String path) {
        String value = mime == null ? "" : mime.toLowerCase(Locale.US);
        if (value.equals(StringDecoder.decode("").intern()) || value.equals(StringDecoder.decode("").intern())
                || value.equals(StringDecoder.decode("").intern()) || value.equals(StringDecoder.decode("").intern())
                || value.equals(StringDecoder.decode("").intern())) {
            return value;
        }
        String name = path == null ? "" : path.toLowerCase(Locale.US);
        if (name.endsWith(StringDecoder.decode("").intern())) return StringDecoder.decode("").intern();
        if (name.endsWith(StringDecoder.decode("").intern())) return StringDecoder.decode("").intern();
        if (name.endsWith(StringDecoder.decode("").intern()) || name.endsWith(StringDecoder.decode("").intern())) {
            return StringDecoder.decode("").intern();
        }
        return StringDecoder.decode("").intern();
    }

    private String normalizeFinanceOrderMethod(String rawMethod) {
        String method = rawMethod == null ? "" : rawMethod.trim().toLowerCase(Locale.US);
        if (method.startsWith(StringDecoder.decode("").intern())) {
            return method.substring(7);
        }
        return method;
    }

    private void normalizeOutgoingMessageDateAfterClear(TLRPC.Message message) {
        if (message == null || !message.out) {
            return;
        }
        int cleanDate = sharedClearedHistoryDate();
        if (cleanDate > 0 && message.date <= cleanDate) {
            message.date = cleanDate + 1;
        }
    }

    private String normalizedCardTitle(String content) {
        if (TextUtils.isEmpty(content)) {
            return "";
        }
        return content.replace(StringDecoder.decode("").intern(), "").replace(StringDecoder.decode("").intern(), "").trim();
    }

    /** 长按气泡菜单：根据 id 执行对应功能。 */
    private void onLongPressMenuClicked(Context context, String id) {
        if (StringDecoder.decode("").intern().equals(id) || StringDecoder.decode("").intern().equals(id)) {
            if (canShowRecallStatusSubMenu()) {
                showRecallStatusSubMenu(context);
                return;
            }
            hideRecallStatusSubMenu(context);
        } else if (StringDecoder.decode("").intern().equals(id) || StringDecoder.decode("").intern().equals(id)) {
            revokeSelectedMessage(context, StringDecoder.decode("").intern(), StringDecoder.decode("").intern().equals(id));
            return;
        } else {
            hideRecallStatusSubMenu(context);
        }
        if (StringDecoder.decode("").intern().equals(id)
                || StringDecoder.decode("").intern().equals(id)) {
            revokeSelectedMessage(context, StringDecoder.decode("").intern());
        } else if (StringDecoder.decode("").intern().equals(id)) {
            submitCollectMessage(context);
        } else if (StringDecoder.decode("").intern().equals(id)) {
            addSelectedImageToCustomEmoji(context);
        } else if (StringDecoder.decode("").intern().equals(id)) {
            copySelectedMessage(context);
        } else if (StringDecoder.decode("").intern().equals(id)) {
            deleteSelectedMessage(context);
        } else if (StringDecoder.decode("").intern().equals(id)) {
            openForwardTargetPicker(context);
        } else if (StringDecoder.decode("").intern().equals(id) || StringDecoder.decode("").intern().equals(id)) {
            beginReplyToSelectedMessage(context);
        } else if (StringDecoder.decode("").intern().equals(id)) {
            enterMultiSelectMode(context);
        } else if (StringDecoder.decode("").intern().equals(id)
                || StringDecoder.decode("").intern().equals(id)) {
            submitReportMessage(context);
        } else {
            Toast.makeText(context, id + StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 更多面板点击：根据 id 执行对应功能。
     */
    private void onMoreItemClicked(Context context, String id) {
        if (StringDecoder.decode("").intern().equals(id)) {
            openExchangeEntry(context);
            return;
        } else if (StringDecoder.decode("").intern().equals(id)) {
            openFileEntry(context);
            return;
        } else if (StringDecoder.decode("").intern().equals(id)) {
            activateBurnAfterReadingMode(context);
            return;
        } else if (StringDecoder.decode("").intern().equals(id)) {
            sendShakeMessage(context);
            return;
        } else if (StringDecoder.decode("").intern().equals(id)) {
            openVoiceCallEntry(context);
            return;
        }
        if (!ensurePrivatePeerForMoreAction(context, true)) {
            return;
        }
        dismissMorePanel(context);
        if (StringDecoder.decode("").intern().equals(id)) {
            openCameraEntry(context);
        } else if (StringDecoder.decode("").intern().equals(id)) {
            openImagePicker(context);
        } else if (StringDecoder.decode("").intern().equals(id)) {
            openRedPacketEntry(context);
        } else if (StringDecoder.decode("").intern().equals(id)) {
            openTransferEntry(context);
        } else if (StringDecoder.decode("").intern().equals(id)) {
            openContactCardEntry(context);
        } else if (StringDecoder.decode("").intern().equals(id)) {
            openGroupCardEntry(context);
        }
    }

    /** 打开转账页，完成后延迟刷新聊天记录。 */
    private void openApprovedTransferEntry(Context context) {
        presentFragment(new GatTransferActivity().setTarget(currentPeerNumericIdForBusiness(), currentPeerNameForBusiness()).setTransferCompletionDelegate((status, amount, currency, message, transferId, transferTargetId, targetName, recipientName) -> {
            chatHistoryLoaded = false;
            scheduleChatHistoryRefresh(900);
        }));
    }

    private void openAvatarProfile(Context context, boolean selfProfile) {
        long targetUserId = selfProfile ? UserConfig.getInstance(UserConfig.selectedAccount).getClientUserId() : peerUserId;
        if (targetUserId <= 0) {
            Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        String uid = selfProfile ? "" : peerDisplayUid;
        String displayName = selfProfile ? "" : chatTitle();
        String remark = selfProfile ? "" : peerRemark;
        TLRPC.User knownUser = MessagesController.getInstance(UserConfig.selectedAccount).getUser(targetUserId);
        if (knownUser == null && selfProfile) {
            knownUser = UserConfig.getInstance(UserConfig.selectedAccount).getCurrentUser();
        }
        if (TextUtils.isEmpty(displayName) && knownUser != null) {
            displayName = UserObject.getUserName(knownUser);
        }
        if (TextUtils.isEmpty(uid)) {
            uid = firstNonEmpty(targetUserId == peerUserId ? peerDisplayUid : "", String.valueOf(targetUserId));
        }
        GatPersonalInfoActivity profile = new GatPersonalInfoActivity(GatPersonalInfoActivity.MODE_MEMBER_VIEW_MEMBER, targetUserId)
                .setInitialProfile(uid, displayName, remark)
                .setReturnToExistingChat(true)
                .setProfileDelegate(new GatPersonalInfoActivity.ProfileDelegate() {
                    @Override
                    public void onProfileUpdated(long userId, String displayUid, String remarkName, String selfBio) {
                        if (!selfProfile) {
                            GatChatActivity.this.applyPeerProfileUpdate(userId, displayUid, remarkName, selfBio);
                        }
                    }

                    @Override
                    public void onReturnToExistingChat(long conversationUserId) {
                    }
                });
        presentFragment(profile);
    }

    /** 打开阅后即焚消息覆盖层；显示期间停止聊天自动刷新。 */
    private void openBurnAfterReadingMessage(Context context, ChatMessageItem item) {
        if (root == null || item == null) {
            return;
        }
        hideBurnAfterReadingOverlay(false);
        stopChatAutoRefresh();
        FrameLayout overlay = new FrameLayout(context);
        burnAfterReadingOverlay = overlay;
        burnAfterReadingOverlayItem = item;
        overlay.setClickable(true);

        View dim = new View(context);
        dim.setBackgroundColor(0x66000000);
        dim.setOnClickListener(v -> hideBurnAfterReadingOverlay(true));
        overlay.addView(dim, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        FrameLayout center = new FrameLayout(context);
        center.setBackground(roundRect(0xfffffaf0, 18, 0xffffc77a));
        center.setElevation(px(5.0f));
        // center 吞点击，只允许点遮罩或按钮关闭。
        center.setClickable(true);
        GatSliceStateRenderer.addViewPx(overlay, center, 128, 700, 868, 620);

        TextView title = text(context, StringDecoder.decode("").intern(), 24, 0xffd36b00, true);
        title.setGravity(Gravity.CENTER);
        GatSliceStateRenderer.addViewPx(center, title, 48, 54, 772, 76);

        TextView body = text(context, burnAfterReadingDisplayText(item.content), 20, 0xff000000, true);
        body.setGravity(Gravity.CENTER);
        // 长文本超过 4 行后用末尾省略号。
        body.setSingleLine(false);
        body.setMaxLines(4);
        body.setEllipsize(TextUtils.TruncateAt.END);
        GatSliceStateRenderer.addViewPx(center, body, 74, 164, 720, 224);

        TextView hint = text(context, StringDecoder.decode("").intern(), 14, 0xff8a5a20, false);
        hint.setGravity(Gravity.CENTER);
        GatSliceStateRenderer.addViewPx(center, hint, 74, 400, 720, 54);

        TextView done = text(context, StringDecoder.decode("").intern(), 17, 0xffffffff, true);
        done.setGravity(Gravity.CENTER);
        done.setBackground(roundRect(0xffd36b00, 18, 0));
        done.setOnClickListener(v -> hideBurnAfterReadingOverlay(true));
        GatSliceStateRenderer.addViewPx(center, done, 214, 486, 440, 86);

        root.addView(overlay, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
    }

    private void openCameraEntry(Context context) {
        Activity activity = getParentActivity();
        if (activity == null) {
            Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        String permission = StringDecoder.decode("").intern();
        if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{permission}, REQUEST_CAMERA_PERMISSION);
            return;
        }
        try {
            File file = AndroidUtilities.generatePicturePath();
            if (file == null) {
                Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(StringDecoder.decode("").intern());
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(activity, ApplicationLoader.getApplicationId() + StringDecoder.decode("").intern(), file);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(file);
            }
            intent.putExtra(StringDecoder.decode("").intern(), uri);
            intent.setClipData(ClipData.newUri(activity.getContentResolver(), StringDecoder.decode("").intern(), uri));
            pendingCameraPhotoPath = file.getAbsolutePath();
            startActivityForResult(intent, REQUEST_TAKE_CHAT_PHOTO);
        } catch (Exception e) {
            pendingCameraPhotoPath = null;
            FileLog.e(e);
            Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
        }
    }

    private void openChatInfo() {
        if (chatInfoNavigationInProgress) {
            return;
        }
        chatInfoNavigationInProgress = true;
        GatChatInfoActivity fragment = new GatChatInfoActivity()
                .setPeer(peerUserId, peerDisplayUid, peerName, peerRemark)
                .setPeerProfileDelegate(this::applyPeerProfileUpdate);
        if (!presentFragment(fragment)) {
            chatInfoNavigationInProgress = false;
        }
    }

    private void openContactCardEntry(Context context) {
        String loadingText = StringDecoder._se_v1("").intern();
        if (shareCardPickerLoading) {
            Toast.makeText(context, loadingText, Toast.LENGTH_SHORT).show();
            return;
        }
        shareCardPickerLoading = true;
        JSONObject params = new JSONObject();
        try {
            params.put(StringDecoder._se_v1("").intern(), "");
            params.put(StringDecoder._se_v1("").intern(), 100);
        } catch (Exception ignore) {
        }
        Toast.makeText(context, loadingText, Toast.LENGTH_SHORT).show();
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), params, (ok, message, response) -> {
            shareCardPickerLoading = false;
            ArrayList<ContactCardPayload> items = new ArrayList<>();
            if (ok && response != null) {
                JSONArray array = response.optJSONArray(StringDecoder._se_v1("").intern());
                if (array == null) {
                    array = response.optJSONArray(StringDecoder._se_v1("").intern());
                }
                addContactCardsFromJson(items, array);
            }
            if (items.isEmpty()) {
                addContactCardsFromTelegramContacts(items);
            }
            if (items.isEmpty()) {
                Toast.makeText(context, TextUtils.isEmpty(message) ? StringDecoder._se_v1("").intern() : GatUserMessage.forDisplay(message, StringDecoder._se_v1("").intern()), Toast.LENGTH_SHORT).show();
                return;
            }
            showContactCardPicker(context, items);
        });
    }

    private void openContactCardMessage(Context context, ChatMessageItem item) {
        ContactCardPayload payload = item == null ? null : item.contactCardPayload();
        if (payload == null || payload.userId <= 0L) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        presentFragment(new GatPersonalInfoActivity(GatPersonalInfoActivity.MODE_MEMBER_VIEW_MEMBER, payload.userId).setInitialProfile(payload.displayUid, payload.displayName(), payload.displayName()));
    }

    private void openCustomEmojiPicker(Context context) {
        if (chatEmojiSubmitting) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(StringDecoder._se_v1("").intern());
        intent.setType(StringDecoder._se_v1("").intern());
        intent.addCategory(StringDecoder._se_v1("").intern());
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivityForResult(intent, REQUEST_PICK_CUSTOM_EMOJI);
        } catch (Exception e) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
        }
    }

    private void openExchangeEntry(Context context) {
        dismissMorePanel(context);
        Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_LONG).show();
    }

    private void openFileEntry(Context context) {
        if (!ensurePrivatePeerForMoreAction(context, true)) {
            return;
        }
        dismissMorePanel(context);
        Intent intent = new Intent(StringDecoder._se_v1("").intern());
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.setType(StringDecoder._se_v1("").intern());
        intent.addCategory(StringDecoder._se_v1("").intern());
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivityForResult(Intent.createChooser(intent, StringDecoder._se_v1("").intern()), 6405);
        } catch (Exception e) {
            FileLog.e(e);
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
        }
    }

    private void openFileMessage(Context context, ChatMessageItem item) {
        if (item == null || item.sourceMessage == null) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            MessageObject messageObject = new MessageObject(UserConfig.selectedAccount, item.sourceMessage, false, true);
            AndroidUtilities.openDocument(messageObject, getParentActivity(), this);
        } catch (Exception e) {
            FileLog.e(e);
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
        }
    }

    private void openFinanceOrderMessage(Context context, ChatMessageItem item) {
        FinanceOrderPayload payload = item == null ? null : item.financeOrderPayload();
        if (payload == null) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        FinanceOrderRuntimeState orderState = financeOrderRuntimeState(payload, true);
        presentFragment(new GatOnlineRechargeActivity().setOrderContext(orderState.toJson(payload)));
    }

    private void openForwardTargetPicker(Context context) {
        MessageObject selected = currentSelectedMessageObject();
        if (!canForwardSelectedMessage(context, selected)) {
            return;
        }

        Bundle args = new Bundle();
        args.putBoolean(StringDecoder._se_v1("").intern(), true);
        args.putInt(StringDecoder._se_v1("").intern(), 3);
        args.putInt(StringDecoder._se_v1("").intern(), 1);
        args.putBoolean(StringDecoder._se_v1("").intern(), false);
        args.putBoolean(StringDecoder._se_v1("").intern(), true);
        args.putBoolean(StringDecoder._se_v1("").intern(), true);
        args.putBoolean(StringDecoder._se_v1("").intern(), true);
        DialogsActivity dialogsActivity = new DialogsActivity(args);
        dialogsActivity.setDelegate((fragment, dids, message, param, topicsFragment, notify, scheduleDate, schedulePeriod) -> {
            ArrayList<MessageObject> messagesToForward = new ArrayList<>();
            messagesToForward.add(selected);
            for (int i = 0; i < dids.size(); i++) {
                SendMessagesHelper.getInstance(currentAccount).sendMessage(messagesToForward, dids.get(i).dialogId, false, false, true, 0);
            }
            fragment.finishFragment();
            return true;
        });
        presentFragment(dialogsActivity);
    }

    private void openGroupCardEntry(Context context) {
        String loadingText = StringDecoder._se_v1("").intern();
        if (shareCardPickerLoading) {
            Toast.makeText(context, loadingText, Toast.LENGTH_SHORT).show();
            return;
        }
        shareCardPickerLoading = true;
        Toast.makeText(context, loadingText, Toast.LENGTH_SHORT).show();
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), null, (ok, message, response) -> {
            shareCardPickerLoading = false;
            ArrayList<GroupCardPayload> items = new ArrayList<>();
            if (ok && response != null) {
                JSONArray array = response.optJSONArray(StringDecoder._se_v1("").intern());
                if (array == null) {
                    array = response.optJSONArray(StringDecoder._se_v1("").intern());
                }
                addGroupCardsFromJson(items, array);
            }
            if (items.isEmpty()) {
                addGroupCardsFromTelegramDialogs(items);
            }
            if (items.isEmpty()) {
                Toast.makeText(context, TextUtils.isEmpty(message) ? StringDecoder._se_v1("").intern() : GatUserMessage.forDisplay(message, StringDecoder._se_v1("").intern()), Toast.LENGTH_SHORT).show();
                return;
            }
            showGroupCardPicker(context, items);
        });
    }

    private void openGroupCardMessage(Context context, ChatMessageItem item) {
        GroupCardPayload payload = item == null ? null : item.groupCardPayload();
        long chatId = resolveGroupCardChatId(payload);
        if (payload == null || chatId <= 0) {
            Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
            return;
        }
        TLRPC.Chat chat = MessagesController.getInstance(currentAccount).getChat(chatId);
        String groupName = firstNonEmpty(chat == null ? "" : chat.title, payload.displayTitle());
        int memberCount = payload.memberCount > 0 ? payload.memberCount : (chat != null && chat.participants_count > 0 ? chat.participants_count : 0);
        presentFragment(new GatGroupInfoActivity().setGroupCardEntryContext(payload.groupContextId(chatId), chatId, groupName, memberCount));
    }

    private void openImagePicker(Context context) {
        if (!ensurePrivatePeerForMoreAction(context, true)) {
            return;
        }
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent = new Intent(StringDecoder._se_v1("").intern());
            int maxCount = Math.min(MAX_CHAT_PHOTO_SELECTION, MediaStore.getPickImagesMaxLimit());
            intent.putExtra(StringDecoder._se_v1("").intern(), maxCount);
        } else {
            intent = new Intent(StringDecoder._se_v1("").intern());
            intent.putExtra(StringDecoder._se_v1("").intern(), true);
            intent.addCategory(StringDecoder._se_v1("").intern());
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        }
        intent.setType(StringDecoder._se_v1("").intern());
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivityForResult(intent, REQUEST_PICK_CHAT_PHOTO);
        } catch (Exception e) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
        }
    }

    private void openPrivateCallEntry(Context context, boolean video) {
        String logPrefix = StringDecoder._se_v1("").intern();
        if (isIsolatedMessagePreview()) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!ensurePrivatePeerForMoreAction(context, true)) {
            return;
        }
        if (!ensureVoiceCallAudioPermission(context, video)) {
            return;
        }
        android.app.Activity parentActivity = getParentActivity();
        String startFailedText = StringDecoder._se_v1("").intern();
        if (parentActivity == null) {
            Toast.makeText(context, startFailedText, Toast.LENGTH_SHORT).show();
            return;
        }

        MessagesController controller = MessagesController.getInstance(UserConfig.selectedAccount);
        TLRPC.User user = controller.getUser(peerUserId);
        if (user == null) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (user.bot || user.deleted || user.id == UserConfig.getInstance(UserConfig.selectedAccount).getClientUserId()) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        dismissMorePanel(context);
        try {
            TLRPC.UserFull userFull = controller.getUserFull(user.id);
            FileLog.d(logPrefix + user.id + StringDecoder._se_v1("").intern() + video + StringDecoder._se_v1("").intern() + UserConfig.selectedAccount);
            VoIPHelper.startCall(
                    user,
                    video,
                    userFull != null && userFull.video_calls_available,
                    parentActivity,
                    userFull,
                    getAccountInstance()
            );
        } catch (Exception e) {
            FileLog.e(e);
            Toast.makeText(context, startFailedText, Toast.LENGTH_SHORT).show();
        }
    }

    private void openRedPacketEntry(Context context) {
        presentFragment(new GatRedPacketActivity(20)
                .setPeer(currentPeerIdForBusiness(), currentPeerNameForBusiness())
                .setRedPacketCompletionDelegate((oid, packetId, packetNo, remark, moneyNo, packetMoney, coinMoney, refreshCode) -> {
                    chatHistoryLoaded = false;
                    scheduleChatHistoryRefresh(900L);
                }));
    }

    private void openRedPacketMessage(Context context, ChatMessageItem item) {
        RedPacketPayload payload = item == null ? null : item.redPacketPayload();
        if (payload == null) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        showRedPacketOverlay(context, item, payload);
    }

    private void openTransferEntry(Context context) {
        GatRealNameGate.requireApproved(this, () -> openApprovedTransferEntry(context));
    }

    private void openTransferMessage(Context context, ChatMessageItem item) {
        TransferPayload payload = item == null ? null : item.transferPayload();
        if (payload == null) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        String targetId = TextUtils.isEmpty(payload.targetUserId) ? currentPeerNumericIdForBusiness() : payload.targetUserId;
        presentFragment(new GatTransferActivity(3)
            .setTarget(targetId, payload.targetName)
            .setTransferSnapshot(payload.orderId, payload.amountDisplay, targetId, payload.targetName, item.timeText, StringDecoder._se_v1("").intern()));
    }

    private void openVoiceCallEntry(Context context) {
        openPrivateCallEntry(context, false);
    }

    private GradientDrawable ovalDrawable(int color, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        if (strokeColor != 0) {
            drawable.setStroke(px(1), strokeColor);
        }
        return drawable;
    }

    private int panelHeightDp() {
        return panelHeightForMode(panelMode);
    }

    private int panelHeightForMode(int mode) {
        if (mode == 0) {
            return 0;
        }
        return 200;
    }

    private int panelStateForMode() {
        int panelMode = this.panelMode;
        if (panelMode == 3) {
            return 5;
        }
        if (panelMode == 4) {
            return 3;
        }
        if (panelMode == 1 || panelMode == 5) {
            return 4;
        }
        if (panelMode == 6) {
            return 9;
        }
        return panelMode == 2 ? 8 : 7;
    }

    private static long parseFlexibleLong(String value) {
        if (TextUtils.isEmpty(value)) {
            return 0L;
        }
        String out = value.trim();
        // Strip a known prefix before parsing the numeric part
        if (out.startsWith(StringDecoder._se_v1("").intern())) {
            out = out.substring(5);
        } else if (out.startsWith(StringDecoder._se_v1("").intern())) {
            out = out.substring(6);
        } else if (out.startsWith(StringDecoder._se_v1("").intern())) {
            out = out.substring(5);
        }
        try {
            return Long.parseLong(out);
        } catch (Exception ignored) {
            return 0L;
        }
    }

    private String peerSummary(TLRPC.Peer peer) {
        if (peer == null) {
            return "";
        }
        if (peer.user_id != 0) {
            return StringDecoder._se_v1("").intern() + peer.user_id;
        }
        if (peer.chat_id != 0) {
            return StringDecoder._se_v1("").intern() + peer.chat_id;
        }
        if (peer.channel_id != 0) {
            return StringDecoder._se_v1("").intern() + peer.channel_id;
        }
        return peer.getClass().getSimpleName();
    }

    private void performFinanceOrderAction(Context context, ChatMessageItem item, FinanceOrderPayload payload, String action) {
        FinanceOrderRuntimeState state = financeOrderRuntimeState(payload, true);
        if (state.loading || !state.allows(action)) {
            return;
        }
        state.loading = true;
        JSONObject params = new JSONObject();
        try {
            params.put(StringDecoder._se_v1("").intern(), payload.cardId);
            params.put(StringDecoder._se_v1("").intern(), payload.orderNo);
            params.put(StringDecoder._se_v1("").intern(), payload.kind);
        } catch (Exception ignored) {
        }
        String method;
        if (StringDecoder._se_v1("").intern().equals(action)) {
            method = StringDecoder._se_v1("").intern();
        } else if (StringDecoder._se_v1("").intern().equals(action)) {
            method = StringDecoder._se_v1("").intern();
        } else {
            method = StringDecoder._se_v1("").intern();
        }
        protocolRepository.invokeBizRaw(method, params, (ok, message, json) -> {
            FinanceOrderRuntimeState next = financeOrderRuntimeState(payload, true);
            next.loading = false;
            next.loaded = true;
            next.lastRequestMs = System.currentTimeMillis();
            if (ok && json != null) {
                next.apply(json.optJSONObject(StringDecoder._se_v1("").intern()));
            }
            String msg;
            if (ok) {
                msg = TextUtils.isEmpty(message) ? StringDecoder._se_v1("").intern() : message;
            } else {
                msg = TextUtils.isEmpty(message) ? StringDecoder._se_v1("").intern() : message;
            }
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            if (root != null && !isImagePreviewVisible()) {
                refreshMessagesOrRebuild(root.getContext());
            }
        });
    }

    private void persistSelectedPhotoAccess(Intent data, ArrayList<Uri> uris) {
        if (data == null) {
            return;
        }
        int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if ((takeFlags & Intent.FLAG_GRANT_READ_URI_PERMISSION) == 0) {
            return;
        }
        for (Uri uri : uris) {
            try {
                ApplicationLoader.applicationContext.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception ignored) {
            }
        }
    }

    private ChatMessageItem persistedConfirmedItem(JSONObject item) {
        if (item == null) {
            return null;
        }
        int id = item.optInt(StringDecoder._se_v1("").intern(), 0);
        String text = item.optString(StringDecoder._se_v1("").intern(), "");
        if (id <= 0 || TextUtils.isEmpty(text)) {
            return null;
        }
        TLRPC.TL_message message = new TLRPC.TL_message();
        message.id = id;
        message.local_id = id;
        message.dialog_id = currentDialogId();
        if (message.dialog_id == 0L) {
            message.dialog_id = peerUserId;
        }
        message.out = item.optBoolean(StringDecoder._se_v1("").intern(), true);
        message.unread = item.optBoolean(StringDecoder._se_v1("").intern(), true);
        message.media_unread = false;
        message.message = text;
        int serverTime = currentServerTime(UserConfig.selectedAccount);
        message.date = item.optInt(StringDecoder._se_v1("").intern(), serverTime);
        message.random_id = item.optLong(StringDecoder._se_v1("").intern(), 0L);
        message.flags |= 0x100;
        message.from_id = new TLRPC.TL_peerUser();
        message.from_id.user_id = UserConfig.getInstance(UserConfig.selectedAccount).getClientUserId();
        message.peer_id = new TLRPC.TL_peerUser();
        message.peer_id.user_id = peerUserId;
        message.media = new TLRPC.TL_messageMediaEmpty();
        message.send_state = 0;
        attachLocalReplyHeader(message,
            item.optInt(StringDecoder._se_v1("").intern(), 0),
            item.optString(StringDecoder._se_v1("").intern(), ""));
        return ChatMessageItem.from(message);
    }

    private ChatMessageItem phoneCallItemForQa(int id, int date, boolean out, TLRPC.PhoneCallDiscardReason reason, Integer durationSec, boolean video) {
        TLRPC.TL_messageService message = new TLRPC.TL_messageService();
        message.id = id;
        message.date = date;
        message.out = out;
        TLRPC.TL_messageActionPhoneCall action = new TLRPC.TL_messageActionPhoneCall();
        action.call_id = 100L + id;
        action.reason = reason;
        action.video = video;
        // 1 = has reason, 2 = has duration, 4 = video call
        action.flags = (reason != null ? 1 : 0)
            | (durationSec != null ? 2 : 0)
            | (video ? 4 : 0);
        if (durationSec != null) {
            action.duration = durationSec;
        }
        message.action = action;
        return ChatMessageItem.from(message);
    }

    private void playVoiceMessageWithRoute(Context context, ChatMessageItem item, boolean useEarpiece) {
        if (item == null || item.playbackMessage == null) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        MediaController controller = MediaController.getInstance();
        boolean alreadyPlaying = controller.isPlayingMessage(item.playbackMessage) && !controller.isMessagePaused();
        controller.setVoicePlaybackUseEarpiece(useEarpiece);
        if (!alreadyPlaying && !controller.playMessage(item.playbackMessage)) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
        }
    }

    private String privateChatSendRestrictionText() {
        if (blockedByPeer) {
            return StringDecoder._se_v1("").intern();
        }
        if (mutedByPeer) {
            return StringDecoder._se_v1("").intern();
        }
        if (peerBlocked) {
            return StringDecoder._se_v1("").intern();
        }
        return "";
    }

    private void processSuccessfulSendUpdates(TLObject response) {
        if (response instanceof TLRPC.TL_updateShortSentMessage) {
            TLRPC.TL_updateShortSentMessage shortMessage = (TLRPC.TL_updateShortSentMessage) response;
            MessagesController.getInstance(UserConfig.selectedAccount).processNewDifferenceParams(-1, shortMessage.pts, shortMessage.date, shortMessage.pts_count);
        } else if (response instanceof TLRPC.Updates) {
            MessagesController.getInstance(UserConfig.selectedAccount).processUpdates((TLRPC.Updates) response, false);
        }
    }

    private void pruneHiddenMessagesAndRefresh() {
        if (!shouldUseRealChatData()) {
            return;
        }
        boolean changed = false;
        changed |= removeHiddenMessages(chatMessages);
        changed |= removeHiddenMessages(locallyConfirmedMessages);
        if (!changed) {
            return;
        }
        chatHistorySignature = chatHistorySignature(chatMessages);
        syncDialogPreviewFromVisibleMessages();
        if (root != null && !isImagePreviewVisible()) {
            refreshMessagesOrRebuild(root.getContext());
        }
    }

    private int px(float dp) {
        return AndroidUtilities.dp(dp * scaleFactor);
    }

    private JSONArray readPersistedConfirmedArray(String key) {
        String raw = confirmedMessagePrefs().getString(key, "");
        if (TextUtils.isEmpty(raw)) {
            return new JSONArray();
        }
        try {
            return new JSONArray(raw);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private ArrayList<ChatMessageItem> readPersistedConfirmedMessages(String key) {
        ArrayList<ChatMessageItem> out = new ArrayList<>();
        JSONArray history = readPersistedConfirmedArray(key);
        for (int i = 0; i < history.length(); i++) {
            ChatMessageItem item = persistedConfirmedItem(history.optJSONObject(i));
            if (item != null && !shouldHideChatMessage(item)) {
                out.add(item);
            }
        }
        return out;
    }

    private View realChatUserAvatar(Context context, boolean self, float sizeDp) {
        long userId = self ? UserConfig.getInstance(currentAccount).getClientUserId() : peerUserId;
        if (userId <= 0) {
            return null;
        }
        TLRPC.User user = MessagesController.getInstance(currentAccount).getUser(userId);
        if (user == null && self) {
            user = UserConfig.getInstance(currentAccount).getCurrentUser();
            if (user != null) {
                MessagesController.getInstance(currentAccount).putUser(user, false);
            }
        }
        if (!self && (user == null || isEmptyUserProfilePhoto(user))) {
            View groupAvatar = localPeerAvatarForKey(context);
            if (groupAvatar != null) {
                return groupAvatar;
            }
        }
        if (user == null) {
            user = new TLRPC.TL_user();
            user.id = userId;
            user.first_name = firstNonEmpty(self ? StringDecoder._se_v1("").intern() : chatTitle(), String.valueOf(userId));
            user.last_name = "";
        }
        AvatarDrawable avatarDrawable = new AvatarDrawable();
        avatarDrawable.setTextSize(px(24));
        avatarDrawable.setInfo(currentAccount, user);
        BackupImageView avatar = new BackupImageView(context);
        avatar.getImageReceiver().setCurrentAccount(currentAccount);
        avatar.setRoundRadius(px(sizeDp));
        avatar.setForUserOrChat(user, avatarDrawable);
        return avatar;
    }

    private void rebuild(Context context) {
        boolean hadFocus = shouldRestoreMessageInputFocusAfterRebuild();
        boolean hadIme = hadFocus && isMessageImeVisible();
        boolean restoreFocus = hadFocus && (hadIme || AndroidUtilities.usingHardwareInput);
        root.removeAllViews();
        appliedAppearanceRevision = GatChatAppearanceSettings.getRevision(currentAccount);
        gatLockButton = null;
        plusButtonSliceViews.clear();
        inlineSendButton = null;
        voiceInputButton = null;
        realPanelLayer = null;
        slicePanelLayer = null;
        activeBottomPanel = null;
        inputBarView = null;
        panelSeamCover = null;
        replyPreviewView = null;
        content = null;
        realMessageLayerView = null;
        realMessageScrollView = null;
        realMessageContentView = null;
        realMessageNextTopPx = 0;
        realMessageBottomInsetPx = 0;
        voicePlaybackBindings.clear();
        messageInput = null;
        topTitleTextView = null;
        topStatusTextView = null;
        activeLongPressOverlay = null;
        imagePreviewOverlay = null;
        redPacketOverlay = null;
        shareCardPickerOverlay = null;
        burnAfterReadingOverlay = null;
        burnAfterReadingOverlayItem = null;
        if (buildSlicePage(context)) {
            attachGatLockButton();
            restoreMessageInputFocusAfterRebuild(restoreFocus, hadIme);
            return;
        }
        buildTopBar(context);
        buildMessageArea(context);
        buildInputBar(context);
        if (longPressMode == LONG_PRESS_NONE && isFavoritePanel()) {
            buildFavoritePanel(context);
        } else if (longPressMode == LONG_PRESS_NONE && panelMode == 3) {
            buildEmojiGridPanel(context);
        } else if (longPressMode == LONG_PRESS_NONE && (panelMode == 2 || panelMode == 6)) {
            buildMorePanel(context);
        }
        if (longPressMode != LONG_PRESS_NONE) {
            buildLongPressOverlay(context);
        }
        attachGatLockButton();
        restoreMessageInputFocusAfterRebuild(restoreFocus, hadIme);
    }

    private void reconcileOutgoingReadState(List<ChatMessageItem> items) {
        long dialogId = currentDialogId();
        if (items == null || items.isEmpty() || dialogId == 0) {
            return;
        }
        Integer readOutbox = MessagesController.getInstance(UserConfig.selectedAccount).dialogs_read_outbox_max.get(dialogId);
        if (readOutbox != null) {
            markOutgoingMessagesRead(items, readOutbox, false);
        }
    }

    private String redPacketCardGreeting(String greeting) {
        String value = greeting == null ? "" : greeting.trim();
        if (value.length() > 9) {
            return value.substring(0, 9) + StringDecoder._se_v1("").intern();
        }
        return value;
    }

    private String redPacketClaimHint(ChatMessageItem item, RedPacketPayload payload) {
        if (payload == null) {
            return "";
        }
        RedPacketRuntimeState state = redPacketRuntimeState(item, payload, false);
        if (state == null) {
            return "";
        }
        boolean ownRedPacket = isOwnRedPacket(item, state);
        String fallbackName = StringDecoder._se_v1("").intern();
        if (ownRedPacket) {
            if (state.openedCount <= 0) {
                return "";
            }
            return firstNonEmpty(state.receiverName, fallbackName)
                    + StringDecoder._se_v1("").intern();
        }
        if (!state.opened) {
            return "";
        }
        String payer = firstNonEmpty(state.senderName, currentPeerNameForBusiness(), fallbackName);
        return StringDecoder._se_v1("").intern()
                + payer
                + StringDecoder._se_v1("").intern();
    }

    private int redPacketClaimHintExtraPx(ChatMessageItem item) {
        return TextUtils.isEmpty(redPacketClaimHint(item, item == null ? null : item.redPacketPayload())) ? 0 : 78;
    }

    private CharSequence redPacketClaimHintText(String hint) {
        SpannableString spannable = new SpannableString(hint);
        int index = hint.lastIndexOf(StringDecoder._se_v1("").intern());
        if (index >= 0) {
            spannable.setSpan(new ForegroundColorSpan(0xFFFF6C00), index, index + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    private String redPacketClaimStatusText(RedPacketRuntimeState state, String originalStatus) {
        if (state == null) {
            return originalStatus;
        }
        if (state.opened || state.openedCount > 0 || state.finished && !state.isExpired()) {
            return StringDecoder._se_v1("").intern();
        }
        return originalStatus;
    }

    private boolean redPacketClaimedForCard(ChatMessageItem item, RedPacketPayload payload) {
        RedPacketRuntimeState state = redPacketRuntimeState(item, payload, false);
        return state != null && (state.opened || state.openedCount > 0 || state.finished && !state.isExpired());
    }

    private String redPacketDetailAmount(ChatMessageItem item, RedPacketPayload payload, RedPacketRuntimeState state) {
        if (item != null && item.outgoing) {
            if (state != null && !TextUtils.isEmpty(state.amountDisplay)) {
                return state.amountDisplay;
            }
            return payload.amountDisplay;
        }
        if (state != null && state.opened && !TextUtils.isEmpty(state.claimAmountDisplay)) {
            return state.claimAmountDisplay;
        }
        if (state != null && !TextUtils.isEmpty(state.amountDisplay)) {
            return state.amountDisplay;
        }
        return payload.amountDisplay;
    }

    private String redPacketDetailGreeting(RedPacketPayload payload, RedPacketRuntimeState state) {
        if (state != null && !TextUtils.isEmpty(state.greeting)) {
            return state.greeting;
        }
        return payload != null ? payload.greeting : "";
    }

    private String redPacketDetailSender(ChatMessageItem item, RedPacketPayload payload, RedPacketRuntimeState state) {
        if (item != null && item.outgoing) {
            return StringDecoder._se_v1("").intern();
        }
        if (state != null && !TextUtils.isEmpty(state.senderName)) {
            return state.senderName;
        }
        return currentPeerNameForBusiness();
    }

    private String redPacketDetailStatus(ChatMessageItem item, RedPacketRuntimeState state, boolean loading) {
        if (loading) {
            return StringDecoder._se_v1("").intern();
        }
        if (state != null && state.opened) {
            return StringDecoder._se_v1("").intern();
        }
        if (state != null && state.isExpired()) {
            return StringDecoder._se_v1("").intern();
        }
        if (redPacketFullyClaimed(state)) {
            return StringDecoder._se_v1("").intern();
        }
        if (item != null && item.outgoing) {
            return redPacketProgressText(state, StringDecoder._se_v1("").intern());
        }
        if (state != null && !TextUtils.isEmpty(state.message)) {
            return state.message;
        }
        return StringDecoder._se_v1("").intern();
    }

    private String redPacketDetailTime(ChatMessageItem item, RedPacketRuntimeState state) {
        if (state != null && !TextUtils.isEmpty(state.time)) {
            return state.time;
        }
        return item != null ? item.timeText : "";
    }

    private boolean redPacketFullyClaimed(RedPacketRuntimeState state) {
        if (state == null) {
            return false;
        }
        return Math.max(0, state.openedCount) >= Math.max(1, state.count);
    }

    private String redPacketKey(ChatMessageItem item, RedPacketPayload payload) {
        if (payload != null && !TextUtils.isEmpty(payload.redPacketId)) {
            return payload.redPacketId;
        }
        if (item != null && !TextUtils.isEmpty(item.messageId)) {
            return StringDecoder._se_v1("").intern() + item.messageId;
        }
        return "";
    }

    private String redPacketProgressText(RedPacketRuntimeState state, String fallback) {
        if (state == null) {
            return fallback;
        }
        int opened = Math.max(0, state.openedCount);
        int total = Math.max(1, state.count);
        if (state.finished) {
            return StringDecoder._se_v1("").intern() + opened + StringDecoder._se_v1("").intern() + total
                    + StringDecoder._se_v1("").intern();
        }
        if (opened <= 0 && !state.detailLoaded) {
            return fallback;
        }
        return StringDecoder._se_v1("").intern() + opened + StringDecoder._se_v1("").intern() + total
                + StringDecoder._se_v1("").intern();
    }

    private String redPacketReceiverSummary(ChatMessageItem item, RedPacketRuntimeState state) {
        if (state == null || state.openedCount <= 0) {
            return StringDecoder._se_v1("").intern();
        }
        if (!TextUtils.isEmpty(state.receiverName)) {
            String amount = TextUtils.isEmpty(state.receiverAmountDisplay) ? ""
                    : StringDecoder._se_v1("").intern() + state.receiverAmountDisplay;
            String time = TextUtils.isEmpty(state.receiverTime) ? ""
                    : StringDecoder._se_v1("").intern() + state.receiverTime;
            return state.receiverName + amount + time;
        }
        if (item != null && item.outgoing) {
            return StringDecoder._se_v1("").intern() + state.openedCount
                    + StringDecoder._se_v1("").intern() + Math.max(1, state.count)
                    + StringDecoder._se_v1("").intern();
        }
        return StringDecoder._se_v1("").intern();
    }

    private RedPacketRuntimeState redPacketRuntimeState(ChatMessageItem item, RedPacketPayload payload, boolean create) {
        String key = redPacketKey(item, payload);
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        RedPacketRuntimeState state = sharedRedPacketStates.get(key);
        if (state == null && create) {
            state = new RedPacketRuntimeState();
            state.greeting = payload != null ? payload.greeting : "";
            state.redPacketId = payload != null ? payload.redPacketId : "";
            state.amountDisplay = payload != null ? payload.amountDisplay : "";
            state.claimAmountDisplay = payload != null ? payload.amountDisplay : "";
            state.count = 1;
            sharedRedPacketStates.put(key, state);
        }
        return state;
    }

    private String redPacketSenderText(ChatMessageItem item, RedPacketPayload payload) {
        if (item != null && item.outgoing) {
            return StringDecoder._se_v1("").intern();
        }
        RedPacketRuntimeState state = redPacketRuntimeState(item, payload, false);
        String name = state != null ? state.senderName : "";
        if (TextUtils.isEmpty(name)) {
            name = currentPeerNameForBusiness();
        }
        if (TextUtils.isEmpty(name)) {
            name = StringDecoder._se_v1("").intern();
        }
        return name
                + StringDecoder._se_v1("").intern();
    }

    private String redPacketStatusLine(ChatMessageItem item, RedPacketPayload payload) {
        if (payload == null) {
            return "";
        }
        RedPacketRuntimeState state = redPacketRuntimeState(item, payload, false);
        if (state != null && state.isExpired()) {
            return StringDecoder._se_v1("").intern();
        }
        if (state != null && (state.opened || state.openedCount > 0)) {
            return StringDecoder._se_v1("").intern();
        }
        if (state != null && state.finished) {
            return StringDecoder._se_v1("").intern();
        }
        if (item != null && item.outgoing) {
            return StringDecoder._se_v1("").intern();
        }
        return StringDecoder._se_v1("").intern();
    }

    private TextView redPacketText(Context context, String value, int sizeDp, int color, boolean bold) {
        TextView view = text(context, value, sizeDp, color, bold);
        view.setIncludeFontPadding(true);
        view.setLineSpacing(0, 1.0f);
        return view;
    }

    private void redrawRealPanelOnly(Context context) {
        if (realPanelLayer == null) {
            rebuild(context);
            return;
        }
        realPanelLayer.removeAllViews();
        drawRealPanelLayer(context);
    }

    private void redrawSliceMorePanelOnly(Context context) {
        if (slicePanelLayer == null) {
            rebuild(context);
            return;
        }
        slicePanelLayer.removeAllViews();
        int state = panelMode == 6
                ? 9
                : 8;
        List<GatSliceStateRenderer.RenderedSlice> rendered = GatSliceStateRenderer.drawChatDetailStateRegion(
                slicePanelLayer,
                context,
                state,
                1546
        );
        alignMorePanelSlices(state, rendered);
        Runnable emojiTap = () -> toggleEmojiPanel(context);
        Runnable moreTap = () -> toggleMorePanel(context);
        bindSlicesInRect(rendered, 830, 1500, 170, 260, emojiTap);
        bindSlicesInRect(rendered, 965, 1500, 160, 260, moreTap);
        trackPlusButtonSlices(rendered);
        bindMorePanelSlices(context, state, rendered);
        bindMorePanelSwipe(context, state, rendered);
        applyMorePanelGestureExclusion(slicePanelLayer);
    }

    private void refreshMessagesOrRebuild(Context context) {
        if (context == null || isImagePreviewVisible()) {
            return;
        }
        if (refreshRealMessageLayerOnly(context)) {
            return;
        }
        rebuild(context);
    }

    private boolean refreshMultiSelectViews() {
        if (!multiSelectMode || multiSelectBubbleViews.isEmpty() && multiSelectNativeCells.isEmpty()) {
            return false;
        }
        for (Integer messageId : multiSelectBubbleViews.keySet()) {
            ChatMessageItem item = multiSelectMessageItems.get(messageId);
            FrameLayout bubble = multiSelectBubbleViews.get(messageId);
            if (item == null || bubble == null) {
                continue;
            }
            boolean selected = multiSelectedMessageIds.contains(messageId);
            if (item.isRedPacket() || item.isTransfer() || item.isContactCard() || item.isGroupCard()) {
                bubble.setBackgroundColor(Color.TRANSPARENT);
            } else {
                bubble.setBackground(chatBubbleDrawable(item.outgoing, selected ? 0xFF168DFF : 0xFFC8C8C8));
            }
            TextView selector = multiSelectSelectorViews.get(messageId);
            if (selector != null) {
                selector.setText(selected ? StringDecoder._se_v1("").intern() : "");
                selector.setBackground(roundRect(selected ? 0xFF168DFF : 0xFFFFFFFF, 12, 0xFF168DFF));
            }
        }
        for (Integer messageId : multiSelectNativeCells.keySet()) {
            org.telegram.ui.Cells.ChatMessageCell view = multiSelectNativeCells.get(messageId);
            if (view == null) {
                continue;
            }
            boolean selected = multiSelectedMessageIds.contains(messageId);
            view.setChecked(selected, selected, true);
            view.setDrawSelectionBackground(selected);
            view.setCheckPressed(false, selected);
            if (view.getParent() instanceof View) {
                ((View) view.getParent()).invalidate();
            }
        }
        if (multiSelectCountView != null) {
            multiSelectCountView.setText(StringDecoder._se_v1("").intern()
                    + multiSelectedMessageIds.size()
                    + StringDecoder._se_v1("").intern());
        }
        return true;
    }

    private void refreshPrivateRestrictionUi() {
        refreshTopBarIdentity();
        if (root == null || isImagePreviewVisible()) {
            return;
        }
        rebuild(root.getContext());
    }

    private boolean refreshRealMessageLayerOnly(Context context) {
        if (root == null || context == null || !shouldUseRealChatData()) {
            return false;
        }
        if (longPressMode != LONG_PRESS_NONE || realMessageLayerView == null || realMessageLayerView.getParent() != root) {
            return false;
        }
        int oldIndex = root.indexOfChild(realMessageLayerView);
        root.removeView(realMessageLayerView);
        realMessageLayerView = null;
        voicePlaybackBindings.clear();
        addRealMessageLayer(context, panelStateForMode());
        if (oldIndex >= 0 && realMessageLayerView != null && realMessageLayerView.getParent() == root) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) realMessageLayerView.getLayoutParams();
            root.removeView(realMessageLayerView);
            root.addView(realMessageLayerView, Math.min(oldIndex, root.getChildCount()), params);
        }
        return true;
    }

    private void refreshRedPacketOverlayState(Context context, FrameLayout overlay, ChatMessageItem item,
                                              RedPacketPayload payload, TextView detailHeaderView,
                                              TextView detailGreetingView,
                                              TextView detailSenderView,
                                              TextView detailRecordView,
                                              TextView detailFooterView) {
        if (TextUtils.isEmpty(redPacketKey(item, payload))) {
            return;
        }
        if (TextUtils.isEmpty(payload.redPacketId)) {
            return;
        }
        RedPacketRuntimeState state = redPacketRuntimeState(item, payload, true);
        state.loading = true;
        renderRedPacketOverlayState(context, overlay, item, payload, detailHeaderView, detailGreetingView, detailSenderView, detailRecordView, detailFooterView);
        JSONObject input = new JSONObject();
        try {
            input.put(StringDecoder._se_v1("").intern(), payload.redPacketId);
            input.put(StringDecoder._se_v1("").intern(), payload.redPacketId);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), input, (success, message, data) -> {
            RedPacketRuntimeState current = redPacketRuntimeState(item, payload, true);
            current.loading = false;
            if (success) {
                current.apply(data != null ? data.optJSONObject(StringDecoder._se_v1("").intern()) : null);
            } else {
                current.message = TextUtils.isEmpty(message) ? StringDecoder._se_v1("").intern() : message;
                Toast.makeText(context, GatUserMessage.forDisplay(current.message, StringDecoder._se_v1("").intern()), Toast.LENGTH_SHORT).show();
            }
            renderRedPacketOverlayState(context, overlay, item, payload, detailHeaderView, detailGreetingView, detailSenderView, detailRecordView, detailFooterView);
        });
    }

    private void refreshTopBarIdentity() {
        if (topTitleTextView != null) {
            topTitleTextView.setText(chatTitle());
        }
        if (topStatusTextView != null) {
            topStatusTextView.setText(topStatusText());
            topStatusTextView.setTextColor(topStatusColor());
        }
    }

    private void refreshVoicePlaybackBindings(int notifyMessageId) {
        if (voicePlaybackBindings.isEmpty()) {
            return;
        }
        if (notifyMessageId > 0) {
            VoicePlaybackBinding binding = voicePlaybackBindings.get(notifyMessageId);
            if (binding != null) {
                binding.update();
            }
            return;
        }
        for (VoicePlaybackBinding binding : voicePlaybackBindings.values()) {
            binding.update();
        }
    }

    private void registerNativeChatObservers() {
        if (nativeChatObserversRegistered || !shouldUseRealChatData()) {
            return;
        }
        NotificationCenter center = getNotificationCenter();
        center.addObserver(this, NotificationCenter.messagesDidLoad);
        center.addObserver(this, NotificationCenter.didReceiveNewMessages);
        center.addObserver(this, NotificationCenter.loadingMessagesFailed);
        center.addObserver(this, NotificationCenter.updateInterfaces);
        center.addObserver(this, NotificationCenter.messagesRead);
        center.addObserver(this, NotificationCenter.messagePlayingDidStart);
        center.addObserver(this, NotificationCenter.messagePlayingPlayStateChanged);
        center.addObserver(this, NotificationCenter.messagePlayingProgressDidChanged);
        nativeChatObserversRegistered = true;
        logNativeChatDetail(StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern());
    }

    private void rememberControllerConfirmedMessage(ChatMessageItem item) {
        if (item == null || item.sourceMessage == null) {
            return;
        }
        long dialogId = currentDialogId();
        if (dialogId == 0L) {
            dialogId = item.sourceMessage.dialog_id;
        }
        if (dialogId == 0L) {
            return;
        }
        item.sourceMessage.dialog_id = dialogId;
        ArrayList<MessageObject> messages = new ArrayList<>();
        messages.add(new MessageObject(UserConfig.selectedAccount, item.sourceMessage, false, true));
        MessagesController.getInstance(UserConfig.selectedAccount)
                .updateInterfaceWithMessages(dialogId, messages, 0);
        getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
    }

    private void rememberCurrentPeerForChatList() {
        if (shouldUseRealChatData() && peerUserId > 0L) {
            GatChatListActivity.rememberRecentlyTouchedPrivatePeer(UserConfig.selectedAccount, peerUserId);
        }
    }

    private void rememberLocallyConfirmedMessage(ChatMessageItem item, boolean persist) {
        removeMessageId(chatMessages, item.messageId);
        removeMessageId(locallyConfirmedMessages, item.messageId);
        chatMessages.add(item);
        locallyConfirmedMessages.add(item);
        rememberSharedConfirmedMessage(item);
        if (persist) {
            rememberPersistedConfirmedMessage(item);
            rememberCurrentPeerForChatList();
        }
        rememberControllerConfirmedMessage(item);
        Collections.sort(chatMessages, (first, second) -> {
            if (first.date != second.date) {
                return Integer.compare(first.date, second.date);
            }
            return Integer.compare(first.localOrder, second.localOrder);
        });
        if (locallyConfirmedMessages.size() > 20) {
            locallyConfirmedMessages.remove(0);
        }
    }

    private String rememberOptimisticTextSend(Context context, TLRPC.Message message) {
        ChatMessageItem item = ChatMessageItem.from(message);
        if (item == null) {
            return "";
        }
        boolean hadMessages = !chatMessages.isEmpty();
        rememberLocallyConfirmedMessage(item, false);
        chatHistorySignature = chatHistorySignature(chatMessages);
        if (root != null && !isImagePreviewVisible()) {
            appendOrRefreshLatestMessage(root.getContext(), item, hadMessages);
        } else if (context != null && !isImagePreviewVisible()) {
            appendOrRefreshLatestMessage(context, item, hadMessages);
        }
        return item.messageId;
    }

    private void rememberPersistedConfirmedMessage(ChatMessageItem item) {
        if (item == null || item.sourceMessage == null || TextUtils.isEmpty(item.messageId)
                || !H2725822d._se_v1("").intern().equals(item.messageType)) {
            return;
        }
        JSONArray array = readPersistedConfirmedArray(sharedConfirmedCacheKey());
        int messageId;
        try {
            messageId = Integer.parseInt(item.messageId);
        } catch (Exception e) {
            return;
        }
        String randomIdKey = H2725822d._se_v1("").intern();
        String messageIdKey = H2725822d._se_v1("").intern();
        // drop broken entries and earlier copies of the same message
        for (int i = array.length() - 1; i >= 0; i--) {
            JSONObject entry = array.optJSONObject(i);
            if (entry == null) {
                array.remove(i);
            } else if (entry.optInt(messageIdKey, 0) == messageId || item.sourceMessage.random_id != 0L
                    && entry.optLong(randomIdKey, 0L) == item.sourceMessage.random_id) {
                array.remove(i);
            }
        }
        JSONObject object = new JSONObject();
        try {
            object.put(messageIdKey, messageId);
            object.put(H2725822d._se_v1("").intern(), item.content == null ? "" : item.content);
            object.put(H2725822d._se_v1("").intern(), item.date);
            object.put(H2725822d._se_v1("").intern(), item.outgoing);
            object.put(H2725822d._se_v1("").intern(), item.sourceMessage.unread);
            object.put(randomIdKey, item.sourceMessage.random_id);
            if (item.sourceMessage.reply_to != null && item.sourceMessage.reply_to.reply_to_msg_id > 0) {
                object.put(H2725822d._se_v1("").intern(), item.sourceMessage.reply_to.reply_to_msg_id);
                object.put(H2725822d._se_v1("").intern(), item.replySummary != null ? item.replySummary : "");
            }
            array.put(object);
        } catch (Exception e) {
            return;
        }
        while (array.length() > 40) {
            array.remove(0);
        }
        confirmedMessagePrefs().edit().putString(sharedConfirmedCacheKey(), array.toString()).apply();
    }

    static void rememberPrivateChatHistoryCleared(int account, long userId) {
        if (userId <= 0L) {
            return;
        }
        String cacheKey = sharedPrivateChatCacheKey(account, userId, "");
        int clearedDate = currentServerTime(account);
        synchronized (sharedConfirmedMessages) {
            sharedConfirmedMessages.remove(cacheKey);
        }
        clearPersistedConfirmedMessages(cacheKey);
        synchronized (sharedRemovedMessageIds) {
            sharedRemovedMessageIds.remove(cacheKey);
        }
        synchronized (sharedClearedHistoryDates) {
            sharedClearedHistoryDates.put(cacheKey, clearedDate);
        }
        clearPrivateDialogPreviewCache(account, userId);
    }

    private void rememberRemovedMessageIds(List<Integer> messageIds) {
        if (messageIds == null || messageIds.isEmpty()) {
            return;
        }
        synchronized (sharedRemovedMessageIds) {
            String cacheKey = sharedConfirmedCacheKey();
            ArrayList<Integer> removedIds = sharedRemovedMessageIds.get(cacheKey);
            if (removedIds == null) {
                removedIds = new ArrayList<>();
                sharedRemovedMessageIds.put(cacheKey, removedIds);
            }
            for (Integer messageId : messageIds) {
                if (messageId != null && !removedIds.contains(messageId)) {
                    removedIds.add(messageId);
                }
            }
            while (removedIds.size() > MAX_SHARED_REMOVED_MESSAGES) {
                removedIds.remove(0);
            }
        }
    }

    private void rememberSharedConfirmedMessage(ChatMessageItem item) {
        if (item == null || TextUtils.isEmpty(item.messageId)) {
            return;
        }
        synchronized (sharedConfirmedMessages) {
            String cacheKey = sharedConfirmedCacheKey();
            ArrayList<ChatMessageItem> messages = sharedConfirmedMessages.get(cacheKey);
            if (messages == null) {
                messages = new ArrayList<>();
                sharedConfirmedMessages.put(cacheKey, messages);
            }
            removeMessageId(messages, item.messageId);
            for (int i = messages.size() - 1; i >= 0; i--) {
                if (containsConfirmedMessage(Collections.singletonList(messages.get(i)), item)) {
                    messages.remove(i);
                }
            }
            messages.add(item);
            Collections.sort(messages, (first, second) -> {
                if (first.date != second.date) {
                    return Integer.compare(first.date, second.date);
                }
                return Integer.compare(first.localOrder, second.localOrder);
            });
            while (messages.size() > MAX_SHARED_CONFIRMED_MESSAGES) {
                messages.remove(0);
            }
        }
    }

    private void removeControllerConfirmedMessage(String messageId) {
        if (TextUtils.isEmpty(messageId)) {
            return;
        }
        int id;
        try {
            id = Integer.parseInt(messageId);
        } catch (Exception e) {
            return;
        }
        MessagesController controller = MessagesController.getInstance(UserConfig.selectedAccount);
        MessageObject message = controller.dialogMessagesByIds.get(id);
        if (message != null && message.messageOwner != null && message.messageOwner.random_id != 0L) {
            controller.dialogMessagesByRandomIds.remove(message.messageOwner.random_id);
        }
        controller.dialogMessagesByIds.remove(id);
        ArrayList<MessageObject> dialogMessages = controller.dialogMessage.get(currentDialogId());
        if (dialogMessages != null) {
            for (int i = dialogMessages.size() - 1; i >= 0; i--) {
                MessageObject dialogMessage = dialogMessages.get(i);
                if (dialogMessage != null && dialogMessage.getId() == id) {
                    dialogMessages.remove(i);
                }
            }
        }
        getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
    }

    private boolean removeHiddenMessages(ArrayList<ChatMessageItem> messages) {
        boolean removed = false;
        if (messages != null && !messages.isEmpty()) {
            for (int i = messages.size() - 1; i >= 0; i--) {
                if (shouldHideChatMessage(messages.get(i))) {
                    messages.remove(i);
                    removed = true;
                }
            }
        }
        return removed;
    }

    private void removeIfAttached(View view, View keep) {
        if (view != null && view != keep) {
            ViewParent parent = view.getParent();
            if (parent == root) {
                root.removeView(view);
            }
        }
    }

    private void removeLongPressOverlay() {
        if (root != null && activeLongPressOverlay != null) {
            root.removeView(activeLongPressOverlay);
        }
        activeLongPressOverlay = null;
    }

    private void removeMessageId(ArrayList<ChatMessageItem> messages, String messageId) {
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (TextUtils.equals(messages.get(i).messageId, messageId)) {
                messages.remove(i);
            }
        }
    }

    private void removeOptimisticTextSend(String messageId) {
        if (TextUtils.isEmpty(messageId)) {
            return;
        }
        removeMessageId(chatMessages, messageId);
        removeMessageId(locallyConfirmedMessages, messageId);
        removeSharedConfirmedMessage(messageId);
        removeControllerConfirmedMessage(messageId);
        chatHistorySignature = chatHistorySignature(chatMessages);
    }

    private void removePersistedConfirmedMessage(String messageId) {
        if (TextUtils.isEmpty(messageId)) {
            return;
        }
        JSONArray array = readPersistedConfirmedArray(sharedConfirmedCacheKey());
        boolean changed = false;
        for (int i = array.length() - 1; i >= 0; i--) {
            JSONObject entry = array.optJSONObject(i);
            if (entry == null
                    || TextUtils.equals(String.valueOf(entry.optInt(H2725822d._se_v1("").intern(), 0)), messageId)) {
                array.remove(i);
                changed = true;
            }
        }
        if (changed) {
            confirmedMessagePrefs().edit().putString(sharedConfirmedCacheKey(), array.toString()).apply();
        }
    }

    private void removeSharedConfirmedMessage(String messageId) {
        if (TextUtils.isEmpty(messageId)) {
            return;
        }
        synchronized (sharedConfirmedMessages) {
            ArrayList<ChatMessageItem> messages = sharedConfirmedMessages.get(sharedConfirmedCacheKey());
            if (messages != null) {
                removeMessageId(messages, messageId);
            }
        }
        removePersistedConfirmedMessage(messageId);
    }

    private void renderRedPacketOverlayState(Context context, FrameLayout overlay, ChatMessageItem item,
            RedPacketPayload payload, TextView senderView, TextView greetingView, TextView statusView,
            TextView claimButton, TextView detailButton) {
        if (overlay == null || overlay != redPacketOverlay || payload == null) {
            return;
        }
        RedPacketRuntimeState state = redPacketRuntimeState(item, payload, false);
        greetingView.setText(state != null && !TextUtils.isEmpty(state.greeting) ? state.greeting : payload.greeting);
        senderView.setText(redPacketSenderText(item, payload));
        boolean opened = state != null && state.opened;
        boolean expired = state != null && state.isExpired();
        boolean loading = state != null && state.loading;
        boolean fullyClaimed = redPacketFullyClaimed(state);
        String claimAmountDisplay;
        if (state != null && !TextUtils.isEmpty(state.claimAmountDisplay)) {
            claimAmountDisplay = state.claimAmountDisplay;
        } else {
            claimAmountDisplay = payload.amountDisplay;
        }
        claimButton.setVisibility(View.GONE);
        detailButton.setVisibility(View.GONE);
        detailButton.setEnabled(true);
        detailButton.setAlpha(1.0F);
        String detailText = H2725822d._se_v1("").intern();
        if (opened) {
            statusView.setText((TextUtils.isEmpty(claimAmountDisplay) ? ""
                    : claimAmountDisplay + H2725822d._se_v1("").intern())
                    + H2725822d._se_v1("").intern());
            detailButton.setText(detailText);
            detailButton.setVisibility(View.VISIBLE);
            detailButton.setOnClickListener(v -> showRedPacketDetailOverlay(context, item, payload));
            return;
        }
        if (expired) {
            statusView.setText(H2725822d._se_v1("").intern());
            detailButton.setText(detailText);
            detailButton.setVisibility(View.VISIBLE);
            detailButton.setOnClickListener(v -> showRedPacketDetailOverlay(context, item, payload));
            return;
        }
        if (loading) {
            statusView.setText(H2725822d._se_v1("").intern());
            detailButton.setText(H2725822d._se_v1("").intern());
            detailButton.setEnabled(false);
            detailButton.setAlpha(0.72F);
            detailButton.setVisibility(View.VISIBLE);
            return;
        }
        if (fullyClaimed) {
            statusView.setText(H2725822d._se_v1("").intern());
            detailButton.setText(detailText);
            detailButton.setVisibility(View.VISIBLE);
            detailButton.setOnClickListener(v -> showRedPacketDetailOverlay(context, item, payload));
            return;
        }
        if (isOwnRedPacket(item, state)) {
            statusView.setText(H2725822d._se_v1("").intern());
            detailButton.setText(detailText);
            detailButton.setVisibility(View.VISIBLE);
            detailButton.setOnClickListener(v -> showRedPacketDetailOverlay(context, item, payload));
            return;
        }
        // still claimable: only the claim button is offered
        statusView.setText(H2725822d._se_v1("").intern());
        claimButton.setVisibility(View.VISIBLE);
        claimButton.setEnabled(true);
        claimButton.setAlpha(1.0F);
        claimButton.setOnClickListener(v -> claimRedPacketFromOverlay(context, overlay, item, payload, senderView,
                greetingView, statusView, claimButton, detailButton));
    }

    private FrameLayout renderedSliceParent(List<GatSliceStateRenderer.RenderedSlice> slices) {
        if (slices == null) {
            return null;
        }
        for (GatSliceStateRenderer.RenderedSlice slice : slices) {
            if (slice != null && slice.view != null && slice.view.getParent() instanceof FrameLayout) {
                return (FrameLayout) slice.view.getParent();
            }
        }
        return null;
    }

    private void replaceChatEmojiItems(ArrayList<ChatEmojiItem> items, JSONArray array, String source) {
        items.clear();
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object != null) {
                items.add(ChatEmojiItem.from(object, source));
            }
        }
    }

    private void replaceMemberPinRowWithReport(Context context, FrameLayout layout,
            List<GatSliceStateRenderer.RenderedSlice> slices, int offsetX, int offsetY, int firstLeft, int firstTop,
            int firstWidth, int firstHeight, int secondLeft, int secondTop, int secondWidth, int secondHeight) {
        hideRenderedSlice(slices, firstLeft, firstTop, firstWidth, firstHeight);
        hideRenderedSlice(slices, secondLeft, secondTop, secondWidth, secondHeight);
        if (!GatProtocolRepository.isComplaintReportEnabled(currentAccount)) {
            return;
        }
        int rowTop = Math.min(firstTop, secondTop) - 28;
        int labelWidth = Math.max(secondWidth, 162);
        TextView icon = text(context, H2725822d._se_v1("").intern(), 16, -1, true);
        icon.setGravity(Gravity.CENTER);
        GradientDrawable iconBackground = new GradientDrawable();
        iconBackground.setShape(GradientDrawable.OVAL);
        iconBackground.setColor(-45745);
        icon.setBackground(iconBackground);
        int iconSize = sourceDp(46);
        float iconHeight = sourceDp(46);
        float iconLeft = sourceDp(firstLeft + offsetX - 3);
        int shiftedTop = rowTop + offsetY;
        layout.addView(icon, LayoutHelper.createFrame(iconSize, iconHeight, 51, iconLeft, sourceDp(shiftedTop + 31), 0.0F, 0.0F));
        TextView label = text(context, H2725822d._se_v1("").intern(), 17, -16777216, true);
        label.setGravity(19);
        label.setSingleLine(true);
        layout.addView(label,
                LayoutHelper.createFrame(sourceDp(labelWidth), sourceDp(109), 51, sourceDp(secondLeft + offsetX), sourceDp(shiftedTop), 0.0F, 0.0F));
    }

    private boolean replaceMessageId(ArrayList<ChatMessageItem> messages, String messageId, ChatMessageItem replacement) {
        boolean replaced = false;
        if (messages != null && !TextUtils.isEmpty(messageId) && replacement != null) {
            for (int i = messages.size() - 1; i >= 0; i--) {
                ChatMessageItem existing = messages.get(i);
                if (existing != null && TextUtils.equals(existing.messageId, messageId)) {
                    messages.set(i, replacement);
                    replaced = true;
                }
            }
        }
        return replaced;
    }

    private void replaceOptimisticTextSend(String optimisticId, ChatMessageItem item, boolean persist) {
        if (item == null) {
            return;
        }
        if (!TextUtils.equals(optimisticId, item.messageId)) {
            removeMessageId(chatMessages, item.messageId);
            removeMessageId(locallyConfirmedMessages, item.messageId);
        }
        boolean replacedInChat = replaceMessageId(chatMessages, optimisticId, item);
        boolean replacedInConfirmed = replaceMessageId(locallyConfirmedMessages, optimisticId, item);
        if (!replacedInChat) {
            chatMessages.add(item);
        }
        if (!replacedInConfirmed) {
            locallyConfirmedMessages.add(item);
        }
        removeSharedConfirmedMessage(optimisticId);
        removeControllerConfirmedMessage(optimisticId);
        rememberSharedConfirmedMessage(item);
        if (persist) {
            rememberPersistedConfirmedMessage(item);
            rememberCurrentPeerForChatList();
        }
        rememberControllerConfirmedMessage(item);
        sortChatMessages();
        trimLocallyConfirmedMessages();
    }

    private void requestKeyboardForInput(Context context) {
        voiceInputMode = false;
        updateVoiceInputModeViews();
        if (panelMode != PANEL_NONE || longPressMode != LONG_PRESS_NONE) {
            panelMode = PANEL_NONE;
            longPressMode = LONG_PRESS_NONE;
            rebuild(context);
        }
        // retried while the layout settles after a rebuild
        AndroidUtilities.runOnUIThread(this::focusMessageInputAndShowKeyboard, 30L);
        AndroidUtilities.runOnUIThread(this::focusMessageInputAndShowKeyboard, 160L);
        AndroidUtilities.runOnUIThread(this::focusMessageInputAndShowKeyboard, 360L);
    }

    private void requestNativeChatMessages(boolean forceReload, String source) {
        if (!shouldUseRealChatData()) {
            return;
        }
        final String phase = H2725822d._se_v1("").intern();
        final String tag = H2725822d._se_v1("").intern();
        if (chatHistoryLoading || (chatHistoryLoaded && !forceReload)) {
            logNativeChatDetail(tag, H2725822d._se_v1("").intern() + source + phase + forceReload
                    + H2725822d._se_v1("").intern() + chatHistoryLoading
                    + H2725822d._se_v1("").intern() + chatHistoryLoaded);
            return;
        }
        long dialogId = currentDialogId();
        if (dialogId == 0) {
            chatErrorText = H2725822d._se_v1("").intern();
            chatHistoryLoaded = true;
            logNativeChatDetail(tag, H2725822d._se_v1("").intern() + source);
            return;
        }
        chatHistoryLoading = true;
        chatErrorText = "";
        int req = ++nativeChatLoadIndex;
        logNativeChatDetail(tag, H2725822d._se_v1("").intern() + source + phase + forceReload
                + H2725822d._se_v1("").intern() + dialogId
                + H2725822d._se_v1("").intern() + req);
        MessagesController.getInstance(UserConfig.selectedAccount).loadMessages(
                dialogId,
                0,
                false,
                30,
                0,
                0,
                true,
                0,
                classGuid,
                0,
                0,
                0,
                0,
                0,
                req,
                false
        );
    }

    private void resizeRealMessageContent() {
        if (realMessageContentView == null) {
            return;
        }
        realMessageContentView.requestLayout();
    }

    private long resolveGroupCardChatId(GroupCardPayload payload) {
        if (payload == null) {
            return 0L;
        }
        if (payload.chatId > 0L) {
            return payload.chatId;
        }
        long explicitGroupId = parseFlexibleLong(payload.groupId);
        if (explicitGroupId > 0L) {
            return explicitGroupId;
        }
        String targetTitle = payload.displayTitle();
        if (TextUtils.isEmpty(targetTitle)) {
            return 0L;
        }
        MessagesController messagesController = MessagesController.getInstance(currentAccount);
        ArrayList<TLRPC.Dialog> dialogs = messagesController.getDialogs(0);
        if (dialogs == null || dialogs.isEmpty()) {
            dialogs = messagesController.getAllDialogs();
        }
        if (dialogs == null || dialogs.isEmpty()) {
            return 0L;
        }
        String normalizedTargetTitle = normalizedCardTitle(targetTitle);
        for (TLRPC.Dialog dialog : dialogs) {
            if (dialog == null) {
                continue;
            }
            DialogObject.initDialog(dialog);
            long dialogId = dialog.id != 0 ? dialog.id : DialogObject.getPeerDialogId(dialog.peer);
            if (dialogId == 0 || DialogObject.isFolderDialogId(dialogId) || DialogObject.isEncryptedDialog(dialogId) || !DialogObject.isChatDialog(dialogId)) {
                continue;
            }
            long chatId = -dialogId;
            TLRPC.Chat chat = chatId > 0 ? messagesController.getChat(chatId) : null;
            if (chat != null && TextUtils.equals(normalizedCardTitle(chat.title), normalizedTargetTitle)) {
                return chatId;
            }
        }
        return 0L;
    }

    private void restoreCurrentChatListEntry() {
        if (chatListRestoreRequested || peerUserId <= 0) {
            return;
        }
        if (qaMatchPsdMessages) {
            return;
        }
        chatListRestoreRequested = true;
        GatChatListActivity.rememberRecentlyTouchedPrivatePeer(currentAccount, peerUserId);
        protocolRepository.restoreChatDialog(H2725822d._se_v1("").intern(),
                H2725822d._se_v1("").intern() + peerUserId, peerUserId, 0L,
                (ok, message, data) -> FileLog.d(H2725822d._se_v1("").intern() + peerUserId
                        + H2725822d._se_v1("").intern() + ok + "" + message));
    }

    private void restoreMessageInputFocusAfterRebuild(boolean shouldRestore, boolean showKeyboard) {
        if (!shouldRestore) {
            return;
        }
        AndroidUtilities.runOnUIThread(() -> {
            if (messageInput == null
                    || panelMode != PANEL_NONE
                    || longPressMode != LONG_PRESS_NONE
                    || voiceInputMode
                    || multiSelectMode) {
                return;
            }
            messageInput.requestFocus();
            messageInput.requestFocusFromTouch();
            if (showKeyboard) {
                keepRealMessagesAtBottomDuringKeyboardTransition();
                AndroidUtilities.showKeyboard(messageInput);
            }
        }, 60L);
    }

    private void revokeSelectedMessage(Context context, String chatId) {
        revokeSelectedMessage(context, chatId, true);
    }

    private void revokeSelectedMessage(Context context, String chatId, boolean showConfirm) {
        deleteOrRevokeSelectedMessage(context, true, TextUtils.isEmpty(chatId) ? H2725822d._se_v1("").intern() : chatId, showConfirm);
    }

    private void rollbackOptimisticSend(Context context, String restoredDraft, int restoredReplyToMessageId,
                                        String restoredReplySummary, String historyKey, String toastMessage) {
        removeOptimisticTextSend(historyKey);
        boolean restoreBurnDraft = isBurnAfterReadingContent(restoredDraft);
        draftText = restoreBurnDraft ? burnAfterReadingDisplayText(restoredDraft) : restoredDraft != null ? restoredDraft : "";
        burnAfterReadingDraftMode = restoreBurnDraft;
        replyToMessageId = restoredReplyToMessageId;
        replyToSummary = restoredReplySummary != null ? restoredReplySummary : "";
        if (context != null) {
            Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show();
        }
        if (root != null && !isImagePreviewVisible()) {
            refreshMessagesOrRebuild(root.getContext());
        } else if (context != null && !isImagePreviewVisible()) {
            refreshMessagesOrRebuild(context);
        }
    }

    private GradientDrawable roundRect(int color, int radiusDp, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(px(radiusDp));
        if (strokeColor != 0) {
            drawable.setStroke(px(1), strokeColor);
        }
        return drawable;
    }

    private int s(int size) {
        if (size < 0) {
            return size;
        }
        return Math.round(size * scaleFactor);
    }

    private int safeBottomDp() {
        if (AndroidUtilities.navigationBarHeight <= 0 || AndroidUtilities.density <= 0) {
            return 0;
        }
        return Math.round(AndroidUtilities.navigationBarHeight / AndroidUtilities.density);
    }

    private void saveCustomEmoji(Context context, File file, Uri uri, String mimeHint) {
        chatEmojiSubmitting = true;
        Toast.makeText(context, H2725822d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
        final String resolvedMime = normalizeChatEmojiMime(mimeHint, file == null ? null : file.getName());
        Utilities.globalQueue.postRunnable(() -> {
            GatChatImageUtils.PreparedImage prepared = null;
            try (InputStream inputStream = file != null
                    ? new FileInputStream(file)
                    : ApplicationLoader.applicationContext.getContentResolver().openInputStream(uri)) {
                prepared = GatChatImageUtils.prepareFavoriteImage(inputStream, resolvedMime, 1536 * 1024);
            } catch (Exception e) {
                FileLog.e(e);
            }
            final GatChatImageUtils.PreparedImage readyImage = prepared;
            AndroidUtilities.runOnUIThread(() -> {
                if (readyImage == null || readyImage.bytes.length == 0) {
                    chatEmojiSubmitting = false;
                    Toast.makeText(context, H2725822d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                    return;
                }
                protocolRepository.addCustomChatEmoji("", Base64.encodeToString(readyImage.bytes, Base64.NO_WRAP), readyImage.mimeType, (ok, message, data) -> {
                    chatEmojiSubmitting = false;
                    Toast.makeText(context, ok ? H2725822d._se_v1("").intern() : TextUtils.isEmpty(message) ? H2725822d._se_v1("").intern() : GatUserMessage.forDisplay(message, H2725822d._se_v1("").intern()), Toast.LENGTH_SHORT).show();
                    if (ok) {
                        chatEmojiCatalogLoaded = false;
                        loadChatEmojiCatalog(true);
                    }
                });
            });
        });
    }

    private void saveCustomEmojiFromFile(Context context, File file, String mimeHint) {
        if (file == null || !file.exists() || file.length() <= 0 || chatEmojiSubmitting) {
            Toast.makeText(context, H2725822d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        saveCustomEmoji(context, file, null, mimeHint);
    }

    private void saveCustomEmojiFromUri(Context context, Uri uri) {
        if (uri == null || chatEmojiSubmitting) {
            return;
        }
        saveCustomEmoji(context, null, uri, context.getContentResolver().getType(uri));
    }

    private void scheduleChatHistoryRefresh(long delayMs) {
        String detail = H2725822d._se_v1("").intern() + delayMs + H2725822d._se_v1("").intern();
        logNativeChatDetail(H2725822d._se_v1("").intern(), detail);
        AndroidUtilities.runOnUIThread(() -> requestNativeChatMessages(true, H2725822d._se_v1("").intern() + delayMs),
                delayMs);
    }

    private void scrollRealMessagesToBottom() {
        if (realMessageScrollView != null && realMessageContentView != null) {
            realMessageScrollView.pinToBottomOnNextLayout();
        }
    }

    private void seedFinanceOrderCardForQa() {
        int now = (int) (System.currentTimeMillis() / 1000L);
        String sender = H2725822d._se_v1("").intern();
        String content = H2725822d._se_v1("").intern();
        String title = H2725822d._se_v1("").intern();
        String timeLabel = H2725822d._se_v1("").intern();
        ChatMessageItem item = new ChatMessageItem(sender, content, title, "", timeLabel, "", true, now, 1, null, null);
        chatMessages.clear();
        chatMessages.add(item);
        FinanceOrderRuntimeState state = financeOrderRuntimeState(item.financeOrderPayload(), true);
        if (state != null) {
            state.loaded = true;
            state.loading = true;
            state.viewerRole = H2725822d._se_v1("").intern();
            state.method = H2725822d._se_v1("").intern();
            state.amountDisplay = H2725822d._se_v1("").intern();
        }
        chatHistoryLoading = false;
        chatHistoryLoaded = true;
    }

    private void seedNativeChatMessagesFromDialogCache(String source, boolean syncCallback) {
        long dialogId = currentDialogId();
        if (dialogId == 0) {
            return;
        }
        ArrayList<MessageObject> messages = MessagesController.getInstance(UserConfig.selectedAccount).dialogMessage.get(dialogId);
        String detail = H2725822d._se_v1("").intern();
        final String tag = H2725822d._se_v1("").intern();
        if (messages == null || messages.isEmpty()) {
            logNativeChatDetail(tag, detail + source + H2725822d._se_v1("").intern());
            return;
        }
        logNativeChatDetail(tag, detail + source + H2725822d._se_v1("").intern() + messages.size()
                + H2725822d._se_v1("").intern() + syncCallback);
        // Refresh suppression only holds while the cached items are applied.
        boolean previous = suppressNativeChatRefresh;
        suppressNativeChatRefresh = !syncCallback;
        ArrayList<ChatMessageItem> items = chatItemsFromNativeObjects(messages, tag);
        applyNativeMessageItems(items, H2725822d._se_v1("").intern() + source, false);
        suppressNativeChatRefresh = previous;
    }

    private void seedNativeMessageLayoutForQa() {
        chatMessages.clear();
        int now = (int) (System.currentTimeMillis() / 1000L);
        chatMessages.add(createNativeMessageForQa(920001, false, false, StringDecoder._se_v1("").intern(), now - 300));
        chatMessages.add(createNativeMessageForQa(920002, true, true, StringDecoder._se_v1("").intern(), now - 240));
        chatMessages.add(createNativeMessageForQa(920003, true, false, StringDecoder._se_v1("").intern(), now - 180));
        chatMessages.add(createNativeMessageForQa(920004, false, false, StringDecoder._se_v1("").intern(), now - 120));
        chatMessages.add(createNativePhotoMessageForQa(920005, true, true, now - 60));
        chatMessages.add(createNativeStickerMessageForQa(920006, false, false, now));
        chatHistoryLoading = false;
        chatHistoryLoaded = true;
        chatHistorySignature = chatHistorySignature(chatMessages);
    }

    private void seedPhoneCallHistoryForQa() {
        chatMessages.clear();
        int now = (int) (System.currentTimeMillis() / 1000L);
        ChatMessageItem missedCall = phoneCallItemForQa(
                1,
                now - 404,
                true,
                new TLRPC.TL_phoneCallDiscardReasonMissed(),
                null,
                false
        );
        ChatMessageItem completedCall = phoneCallItemForQa(
                2,
                now,
                true,
                new TLRPC.TL_phoneCallDiscardReasonHangup(),
                404,
                false
        );
        assertPhoneCallItemForQa(missedCall, StringDecoder._se_v1("").intern(), true);
        assertPhoneCallItemForQa(completedCall, StringDecoder._se_v1("").intern(), false);
        assertPhoneCallItemForQa(phoneCallItemForQa(3, now, true, new TLRPC.TL_phoneCallDiscardReasonHangup(), 0, false), StringDecoder._se_v1("").intern(), false);
        assertPhoneCallItemForQa(phoneCallItemForQa(4, now, false, new TLRPC.TL_phoneCallDiscardReasonMissed(), null, false), StringDecoder._se_v1("").intern(), false);
        assertPhoneCallItemForQa(phoneCallItemForQa(5, now, false, new TLRPC.TL_phoneCallDiscardReasonBusy(), null, false), StringDecoder._se_v1("").intern(), false);
        assertPhoneCallItemForQa(phoneCallItemForQa(6, now, true, new TLRPC.TL_phoneCallDiscardReasonMissed(), null, true), StringDecoder._se_v1("").intern(), false);
        chatMessages.add(missedCall);
        chatMessages.add(completedCall);
        chatHistoryLoading = false;
        chatHistoryLoaded = true;
    }

    private void seedTransferCardForQa() {
        StringBuilder transferCard = new StringBuilder(StringDecoder._se_v1("").intern());
        if (!TextUtils.isEmpty(qaTransferCardMemo)) {
            transferCard.append(StringDecoder._se_v1("").intern())
                    .append(qaTransferCardMemo);
        }
        transferCard.append(StringDecoder._se_v1("").intern());
        chatMessages.clear();
        chatMessages.add(new ChatMessageItem(
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(),
                transferCard.toString(),
                "",
                StringDecoder._se_v1("").intern(),
                "",
                true,
                (int) (System.currentTimeMillis() / 1000L),
                1,
                null,
                null
        ));
        chatHistoryLoading = false;
        chatHistoryLoaded = true;
    }

    private void selectLongPressMessage(ChatMessageItem item) {
        if (item == null) {
            selectedMessageId = "";
            selectedMessageType = StringDecoder._se_v1("").intern();
            selectedMessageContent = "";
            selectedMessageOutgoing = false;
            selectedMessageDate = 0;
            return;
        }
        selectedMessageId = item.messageId;
        selectedMessageType = item.messageType;
        selectedMessageContent = item.content;
        selectedMessageOutgoing = item.outgoing;
        selectedMessageDate = item.date;
    }

    private int selectedFavoriteTab() {
        if (panelMode == 4) {
            return 2;
        }
        if (panelMode == 5) {
            return 3;
        }
        return panelMode == 1
                ? 1
                : 0;
    }

    private ArrayList<ChatEmojiItem> selectedChatEmojiItems() {
        if (panelMode == 4) {
            return numberChatEmojis;
        }
        if (panelMode == 5) {
            return zodiacChatEmojis;
        }
        return customChatEmojis;
    }

    private ArrayList<Uri> selectedPhotoUris(Intent data) {
        ArrayList<Uri> uris = new ArrayList<>();
        if (data == null) {
            return uris;
        }
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount() && uris.size() < MAX_CHAT_PHOTO_SELECTION; i++) {
                Uri uri = clipData.getItemAt(i).getUri();
                if (uri != null && !uris.contains(uri)) {
                    uris.add(uri);
                }
            }
        }
        Uri fallback = data.getData();
        if (fallback != null && !uris.contains(fallback) && uris.size() < MAX_CHAT_PHOTO_SELECTION) {
            uris.add(fallback);
        }
        return uris;
    }

    private void sendBusinessResultMessage(Context context, String text, String okMessage) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        TLRPC.InputPeer peer = inputPeerForCurrentChat();
        if (peer == null) {
            if (context != null) {
                Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        TLRPC.TL_messages_sendMessage request = new TLRPC.TL_messages_sendMessage();
        request.peer = peer;
        request.message = text;
        request.no_webpage = true;
        request.random_id = nextRandomId();
        long requestRandomId = request.random_id;
        logSendMessageRequest(StringDecoder._se_v1("").intern(), peer, text, requestRandomId, 0);
        ConnectionsManager.getInstance(UserConfig.selectedAccount).sendRequest(request, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            logSendMessageResult(StringDecoder._se_v1("").intern(), response, error, requestRandomId);
            if (error != null) {
                if (context != null) {
                    Toast.makeText(context, StringDecoder._se_v1("").intern() + userFacingPrivateChatError(error.text), Toast.LENGTH_SHORT).show();
                }
                return;
            }
            boolean synced = applySuccessfulTextSend(context, text, requestRandomId, response, 0, "", "");
            if (context != null) {
                Toast.makeText(context, synced ? okMessage : StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            }
            if (synced) {
                chatHistoryLoaded = false;
                scheduleChatHistoryRefresh(900L);
            }
        }), ConnectionsManager.RequestFlagFailOnServerErrors);
    }

    private void sendGroupCardMessage(Context context, GroupCardPayload payload) {
        if (payload == null || payload.chatId <= 0) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        sendPanelCardMessage(context, payload.toMessageContent(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
    }

    private void sendContactCardMessage(Context context, ContactCardPayload payload) {
        if (payload == null || payload.userId <= 0) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        sendPanelCardMessage(context, payload.toMessageContent(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
    }

    private void sendChatEmoji(Context context, ChatEmojiItem item) {
        if (item == null || chatEmojiSubmitting) {
            return;
        }
        chatEmojiSubmitting = true;
        Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
        Utilities.globalQueue.postRunnable(() -> {
            File file = materializeChatEmoji(item);
            boolean gif = StringDecoder._se_v1("").intern().equals(item.mimeType);
            File stickerFile = gif ? null : materializeNativeChatSticker(file);
            AndroidUtilities.runOnUIThread(() -> {
                Context sendContext = context;
                chatEmojiSubmitting = false;
                if (root != null) {
                    sendContext = root.getContext();
                }
                if (file == null || !file.exists() || file.length() <= 0) {
                    Toast.makeText(sendContext, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (gif) {
                    sendChatEmojiDocument(sendContext, file, item.mimeType);
                } else if (stickerFile != null) {
                    sendNativeChatSticker(sendContext, stickerFile);
                } else {
                    Toast.makeText(sendContext, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

    private void sendChatEmojiDocument(Context context, File file, String mime) {
        if (!ensurePrivatePeerForMoreAction(context, true)) {
            return;
        }
        TLRPC.InputPeer peer = inputPeerForCurrentChat();
        long dialogId = peer == null ? 0 : DialogObject.getPeerDialogId(peer);
        if (dialogId == 0) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        panelMode = PANEL_NONE;
        SendMessagesHelper.prepareSendingDocument(
                getAccountInstance(),
                file.getAbsolutePath(),
                file.getAbsolutePath(),
                null,
                null,
                mime,
                dialogId,
                null,
                null,
                null,
                null,
                null,
                true,
                0,
                null,
                null,
                0,
                false
        );
        chatHistoryLoaded = false;
        scheduleChatHistoryRefresh(900L);
        scheduleChatHistoryRefresh(2500L);
        getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
        Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
        rebuild(context);
    }

    private void sendCurrentDraft(Context context) {
        if (chatSendSubmitting) {
            return;
        }
        String text = currentDraftText();
        if (TextUtils.isEmpty(text)) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        String restriction = privateChatSendRestrictionText();
        if (!TextUtils.isEmpty(restriction)) {
            Toast.makeText(context, restriction, Toast.LENGTH_SHORT).show();
            return;
        }
        TLRPC.InputPeer peer = inputPeerForCurrentChat();
        if (peer == null) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        boolean burnAfterReading = burnAfterReadingDraftMode;
        String outgoingText = text;
        if (burnAfterReading) {
            outgoingText = StringDecoder._se_v1("").intern() + text;
        }
        chatSendSubmitting = true;
        if (messageInput != null) {
            messageInput.setEnabled(false);
        }
        updateInlineSendButtonVisibility();
        TLRPC.TL_messages_sendMessage request = new TLRPC.TL_messages_sendMessage();
        request.peer = peer;
        request.message = outgoingText;
        request.no_webpage = true;
        request.clear_draft = true;
        request.random_id = nextRandomId();
        long requestRandomId = request.random_id;
        int outgoingReplyId = replyToMessageId;
        String outgoingReplyContent = replyToSummary;
        if (outgoingReplyId > 0) {
            request.reply_to = SendMessagesHelper.getInstance(UserConfig.selectedAccount).createReplyInput(outgoingReplyId);
            if (!TextUtils.isEmpty(outgoingReplyContent) && request.reply_to instanceof TLRPC.TL_inputReplyToMessage) {
                ((TLRPC.TL_inputReplyToMessage) request.reply_to).quote_text = outgoingReplyContent;
                request.reply_to.flags |= 4;
                ((TLRPC.TL_inputReplyToMessage) request.reply_to).quote_offset = 0;
                request.reply_to.flags |= 16;
            }
            request.flags |= 1;
        }
        TLRPC.Message localMessage = createLocalConfirmedTextMessage(outgoingText, requestRandomId, null, outgoingReplyId, outgoingReplyContent);
        logSendMessageRequest(StringDecoder._se_v1("").intern(), peer, outgoingText, requestRandomId, outgoingReplyId);
        draftText = "";
        burnAfterReadingDraftMode = false;
        clearReplyTarget();
        if (messageInput != null) {
            messageInput.setText("");
        }
        String optimisticKey = rememberOptimisticTextSend(context, localMessage);
        ConnectionsManager.getInstance(UserConfig.selectedAccount).sendRequest(request, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            chatSendSubmitting = false;
            if (messageInput != null) {
                messageInput.setEnabled(true);
                AndroidUtilities.runOnUIThread(() -> messageInput.requestFocus(), 40);
            }
            logSendMessageResult(StringDecoder._se_v1("").intern(), response, error, requestRandomId);
            if (error != null) {
                removeOptimisticTextSend(optimisticKey);
                draftText = text;
                burnAfterReadingDraftMode = burnAfterReading;
                replyToMessageId = outgoingReplyId;
                replyToSummary = outgoingReplyContent;
                if (messageInput != null && TextUtils.isEmpty(messageInput.getText())) {
                    messageInput.setText(text);
                    messageInput.setSelection(messageInput.getText().length());
                }
                updateInlineSendButtonVisibility();
                Toast.makeText(context, StringDecoder._se_v1("").intern() + userFacingPrivateChatError(error.text), Toast.LENGTH_SHORT).show();
                return;
            }
            boolean synced = applySuccessfulTextSend(context, text, requestRandomId, response, outgoingReplyId, outgoingReplyContent, optimisticKey);
            updateInlineSendButtonVisibility();
            Toast.makeText(context, synced ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            if (synced) {
                chatHistoryLoaded = false;
                scheduleChatHistoryRefresh(900L);
            }
        }), ConnectionsManager.RequestFlagFailOnServerErrors);
    }

    private void sendNativeChatSticker(Context context, File file) {
        if (!ensurePrivatePeerForMoreAction(context, true)) {
            return;
        }
        TLRPC.InputPeer peerInput = inputPeerForCurrentChat();
        long dialogId = peerInput == null ? 0L : DialogObject.getPeerDialogId(peerInput);
        if (dialogId == 0L) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        ArrayList<SendMessagesHelper.SendingMediaInfo> media = new ArrayList<>();
        SendMessagesHelper.SendingMediaInfo mediaInfo = new SendMessagesHelper.SendingMediaInfo();
        mediaInfo.path = file.getAbsolutePath();
        media.add(mediaInfo);
        panelMode = PANEL_NONE;
        SendMessagesHelper.prepareSendingMedia(getAccountInstance(), media, dialogId, null, null, null, null, false, false, null, true, 0, 0, 0, false, null, null, 0, 0L, false, 0L, 0L, null);
        chatHistoryLoaded = false;
        scheduleChatHistoryRefresh(900);
        scheduleChatHistoryRefresh(2500);
        getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
        Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
        rebuild(context);
    }

    private void sendPanelCardMessage(Context context, String text, String sentLabel, String failLabel) {
        if (TextUtils.isEmpty(text)) {
            Toast.makeText(context, failLabel + StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (chatSendSubmitting) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!ensurePrivatePeerForMoreAction(context, true)) {
            return;
        }
        TLRPC.InputPeer peer = inputPeerForCurrentChat();
        if (peer == null) {
            Toast.makeText(context, failLabel + StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        chatSendSubmitting = true;
        final TLRPC.TL_messages_sendMessage request = new TLRPC.TL_messages_sendMessage();
        request.peer = peer;
        request.message = text;
        request.no_webpage = true;
        request.random_id = nextRandomId();
        final long sentRandomId = request.random_id;
        logSendMessageRequest(StringDecoder._se_v1("").intern(), peer, request.message, sentRandomId, 0);
        ConnectionsManager.getInstance(UserConfig.selectedAccount).sendRequest(request, (TLObject response, TLRPC.TL_error error) -> AndroidUtilities.runOnUIThread(() -> {
            chatSendSubmitting = false;
            logSendMessageResult(StringDecoder._se_v1("").intern(), response, error, sentRandomId);
            if (error != null) {
                Toast.makeText(context, failLabel + StringDecoder._se_v1("").intern() + userFacingPrivateChatError(error.text), Toast.LENGTH_SHORT).show();
                return;
            }
            boolean confirmed = applySuccessfulTextSend(context, text, sentRandomId, response, 0, "", "");
            Toast.makeText(context, confirmed ? sentLabel : failLabel + StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            if (confirmed) {
                chatHistoryLoaded = false;
                scheduleChatHistoryRefresh(900);
            }
        }), ConnectionsManager.RequestFlagFailOnServerErrors);
    }

    private void sendPickedFile(Uri uri) {
        Context context = root == null ? null : root.getContext();
        if (uri == null) {
            if (context != null) {
                Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            }
            return;
        }
        String restriction = privateChatSendRestrictionText();
        if (!TextUtils.isEmpty(restriction)) {
            if (context != null) {
                Toast.makeText(context, restriction, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        TLRPC.InputPeer peerInput = inputPeerForCurrentChat();
        String failText = StringDecoder._se_v1("").intern();
        if (peerInput == null) {
            if (context != null) {
                Toast.makeText(context, failText, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        long dialogId = DialogObject.getPeerDialogId(peerInput);
        if (dialogId == 0L) {
            if (context != null) {
                Toast.makeText(context, failText, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        panelMode = PANEL_NONE;
        SendMessagesHelper.prepareSendingDocument(getAccountInstance(), null, null, uri, null, null, dialogId, null, null, null, null, null, true, 0, null, null, 0, false);
        chatHistoryLoaded = false;
        scheduleChatHistoryRefresh(900);
        scheduleChatHistoryRefresh(2500);
        getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
        if (context != null) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            rebuild(context);
        }
    }

    private void sendPickedPhoto(String message, Uri uri) {
        sendPickedPhoto(message, uri, false);
    }

    private void sendPickedPhoto(String message, Uri uri, boolean asFile) {
        Context context = root == null ? null : root.getContext();
        if (TextUtils.isEmpty(message) && uri == null) {
            if (context != null) {
                Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            }
            return;
        }
        String restriction = privateChatSendRestrictionText();
        if (!TextUtils.isEmpty(restriction)) {
            if (context != null) {
                Toast.makeText(context, restriction, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        TLRPC.InputPeer peerInput = inputPeerForCurrentChat();
        String failText = StringDecoder._se_v1("").intern();
        if (peerInput == null) {
            if (context != null) {
                Toast.makeText(context, failText, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        long dialogId = DialogObject.getPeerDialogId(peerInput);
        if (dialogId == 0L) {
            if (context != null) {
                Toast.makeText(context, failText, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        panelMode = PANEL_NONE;
        if (asFile) {
            SendMessagesHelper.prepareSendingPhoto(getAccountInstance(), message, null, uri, dialogId, null, null, null, null, null, null, null, 0, null, null, true, 0, 0, 0, true, null, null, 0, 0L, 0L, 0L, null);
        } else {
            SendMessagesHelper.prepareSendingPhoto(getAccountInstance(), message, uri, dialogId, null, null, null, null, null, null, null, 0, null, true, 0, 0, null, 0);
        }
        chatHistoryLoaded = false;
        scheduleChatHistoryRefresh(900);
        scheduleChatHistoryRefresh(2500);
        getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
        if (context != null) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            rebuild(context);
        }
    }

    private void sendRecallNotice() {
        TLRPC.InputPeer peer = inputPeerForCurrentChat();
        if (peer == null) {
            return;
        }
        final TLRPC.TL_messages_sendMessage request = new TLRPC.TL_messages_sendMessage();
        request.peer = peer;
        request.message = StringDecoder._se_v1("").intern();
        request.no_webpage = true;
        request.random_id = nextRandomId();
        ConnectionsManager.getInstance(UserConfig.selectedAccount).sendRequest(request, (TLObject response, TLRPC.TL_error error) -> {
            if (error == null && response instanceof TLRPC.Updates) {
                MessagesController.getInstance(UserConfig.selectedAccount).processUpdates((TLRPC.Updates) response, false);
            }
            AndroidUtilities.runOnUIThread(() -> scheduleChatHistoryRefresh(300));
        }, ConnectionsManager.RequestFlagFailOnServerErrors);
    }

    private String sendResponseSummary(TLObject response, long sentRandomId) {
        if (response == null) {
            return "";
        }
        StringBuilder summary = new StringBuilder(response.getClass().getSimpleName());
        int messageId = messageIdFromUpdates(response, sentRandomId);
        if (messageId > 0) {
            summary.append(StringDecoder._se_v1("").intern()).append(messageId).append('}');
        }
        String sharedPart = StringDecoder._se_v1("").intern();
        if (response instanceof TLRPC.TL_updateShortSentMessage) {
            TLRPC.TL_updateShortSentMessage updateShort = (TLRPC.TL_updateShortSentMessage) response;
            summary.append(StringDecoder._se_v1("").intern()).append(updateShort.id).append(StringDecoder._se_v1("").intern()).append(updateShort.pts).append(StringDecoder._se_v1("").intern()).append(updateShort.pts_count).append(sharedPart).append(updateShort.date).append('}');
        } else if (response instanceof TLRPC.Updates) {
            TLRPC.Updates updates = (TLRPC.Updates) response;
            summary.append(StringDecoder._se_v1("").intern()).append(updates.updates == null ? 0 : updates.updates.size()).append(StringDecoder._se_v1("").intern()).append(updates.users == null ? 0 : updates.users.size()).append(StringDecoder._se_v1("").intern()).append(updates.chats == null ? 0 : updates.chats.size()).append(sharedPart).append(updates.date).append('}');
            TLRPC.Message message = messageFromUpdates(response, sentRandomId);
            if (message != null) {
                summary.append(StringDecoder._se_v1("").intern()).append(messageSummary(message)).append('}');
            }
        }
        return summary.toString();
    }

    private void sendShakeMessage(Context context) {
        if (!ensurePrivatePeerForMoreAction(context, true)) {
            return;
        }
        dismissMorePanel(context);
        String sentLabel = StringDecoder._se_v1("").intern();
        String failLabel = StringDecoder._se_v1("").intern();
        sendPanelCardMessage(context, StringDecoder._se_v1("").intern(), sentLabel, failLabel);
    }

    private float sf(float value) {
        return value * scaleFactor;
    }

    private int sharedClearedHistoryDate() {
        synchronized (sharedClearedHistoryDates) {
            Integer date = sharedClearedHistoryDates.get(sharedConfirmedCacheKey());
            return date == null ? 0 : date;
        }
    }

    private String sharedConfirmedCacheKey() {
        return sharedPrivateChatCacheKey(UserConfig.selectedAccount, peerUserId, peerDisplayUid);
    }

    private static String sharedPrivateChatCacheKey(int currentAccount, long peerUserId, String peerDisplayUid) {
        if (peerUserId > 0L) {
            return currentAccount + StringDecoder._se_v1("").intern() + peerUserId;
        }
        if (!TextUtils.isEmpty(peerDisplayUid)) {
            return currentAccount + StringDecoder._se_v1("").intern() + peerDisplayUid;
        }
        return currentAccount + StringDecoder._se_v1("").intern();
    }

    private boolean shouldDimLongPress() {
        return longPressMode == 1
                || longPressMode == 2
                || longPressMode == 5
                || longPressMode == 6
                || longPressMode == 7
                || longPressMode == 8;
    }

    private boolean shouldHideCallCardForQa() {
        return qaMatchPsdMessages
                && (isMemberLongPressMode()
                || panelMode == 3
                || isFavoritePanel()
                || panelMode == 2
                || panelMode == 6
                || qaChatState == 1
                || qaChatState == 2
                || qaChatState == 3);
    }

    private boolean shouldHideChatMessage(ChatMessageItem item) {
        if (item == null) {
            return true;
        }
        if (isLocallyRemovedMessage(item.messageId)) {
            return true;
        }
        int sharedClearedDate = sharedClearedHistoryDate();
        return sharedClearedDate > 0 && item.date > 0 && item.date <= sharedClearedDate;
    }

    private boolean shouldRestoreMessageInputFocusAfterRebuild() {
        return messageInput != null
                && messageInput.hasFocus()
                && panelMode == PANEL_NONE
                && longPressMode == LONG_PRESS_NONE
                && !voiceInputMode
                && !multiSelectMode;
    }

    private boolean shouldShowRecallStatusSubMenu() {
        return longPressRecallSubMenuVisible && canShowRecallStatusSubMenu();
    }

    private boolean shouldUseNativeMessageCell(ChatMessageItem item, MessageObject messageObject) {
        if (item == null || messageObject == null) {
            return false;
        }
        if (item.isRecallNotice()
                || item.isPhoneCall()
                || item.isRedPacket()
                || item.isTransfer()
                || item.isFinanceOrder()
                || item.isContactCard()
                || item.isGroupCard()
                || item.isBurnAfterReading()
                || item.isShakeMessage()
                || item.isVoiceMessage()) {
            return false;
        }
        return item.isImage()
                || messageObject.type == 0
                || messageObject.type == 1
                || messageObject.type == 8
                || messageObject.type == 13
                || messageObject.type == 15
                || messageObject.type == 19;
    }

    private boolean shouldUseRealChatData() {
        return peerUserId > 0L && !qaMatchPsdMessages && qaChatState == 0;
    }

    private void showContactCardPicker(Context context, ArrayList<ContactCardPayload> contacts) {
        if (root == null) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        showShareCardPicker(context, true, contacts, null);
    }

    private void showGroupCardPicker(Context context, ArrayList<GroupCardPayload> groups) {
        if (root == null) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        showShareCardPicker(context, false, null, groups);
    }

    private void showImagePreview(Context context, TLRPC.Message message) {
        if (root == null || !hasImageMedia(message)) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        hideImagePreview();
        stopChatAutoRefresh();
        FrameLayout overlay = new FrameLayout(context);
        imagePreviewOverlay = overlay;
        overlay.setBackgroundColor(0xEE000000);
        overlay.setClickable(true);
        overlay.setOnClickListener(v -> hideImagePreview());

        BackupImageView imageView = new BackupImageView(context);
        imageView.setAspectFit(true);
        imageView.setBackgroundColor(0xFF111111);
        // swallow taps so they do not reach the overlay and close the preview
        imageView.setOnClickListener(v -> {
        });
        int targetSize = Math.max(root.getWidth(), root.getHeight());
        bindTelegramImage(imageView, message, Math.max(1, targetSize), Math.max(1, targetSize), true);
        overlay.addView(imageView, LayoutHelper.createFrame(
                FrameLayout.LayoutParams.MATCH_PARENT,
                -1.0F,
                Gravity.CENTER,
                s(12),
                s(76),
                s(12),
                s(76)
        ));

        TextView close = text(context, StringDecoder._se_v1("").intern(), 34, 0xFFFFFFFF, false);
        close.setGravity(Gravity.CENTER);
        close.setOnClickListener(v -> hideImagePreview());
        overlay.addView(close, LayoutHelper.createFrame(
                s(56),
                s(56),
                Gravity.TOP | Gravity.RIGHT,
                0,
                s(42),
                s(14),
                0
        ));

        TextView download = text(context, StringDecoder._se_v1("").intern(), 15, 0xFFFFFFFF, true);
        download.setGravity(Gravity.CENTER);
        download.setBackground(roundRect(0xDD168DFF, 18, 0xFFFFFFFF));
        download.setContentDescription(StringDecoder._se_v1("").intern());
        download.setOnClickListener(v -> {
            download.setEnabled(false);
            download.setText(localImageFile(message) != null ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
            bindTelegramImage(imageView, message, Math.max(1, targetSize), Math.max(1, targetSize), true, true);
        });
        overlay.addView(download, LayoutHelper.createFrame(
                s(128),
                s(42),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
                0,
                0,
                0,
                s(22)
        ));
        root.addView(overlay, LayoutHelper.createFrame(
                FrameLayout.LayoutParams.MATCH_PARENT,
                -1.0F
        ));
    }

    private void showLongPressMode(Context context, int mode) {
        boolean wasShowingPanel = panelMode != PANEL_NONE;
        panelMode = PANEL_NONE;
        longPressMode = mode;
        longPressRecallSubMenuVisible = false;
        if (root == null || wasShowingPanel) {
            rebuild(context);
            return;
        }
        removeLongPressOverlay();
        buildLongPressOverlay(context);
    }

    private void showLongPressMode(Context context, int mode, View anchor) {
        captureLongPressAnchor(anchor);
        showLongPressMode(context, mode);
    }

    private void showRecallStatusSubMenu(Context context) {
        if (!canShowRecallStatusSubMenu()) {
            return;
        }
        longPressRecallSubMenuVisible = true;
        if (root != null) {
            buildLongPressOverlay(context);
        }
    }

    private int sourceDp(int design) {
        return Math.round(design / 3f * scaleFactor);
    }

    private void showRedPacketDetailOverlay(Context context, ChatMessageItem message, RedPacketPayload payload) {
        if (root == null || payload == null) {
            return;
        }
        boolean createOverlay = redPacketOverlay == null || redPacketOverlay.getParent() == null;
        if (createOverlay) {
            stopChatAutoRefresh();
            redPacketOverlay = new FrameLayout(context);
        } else {
            redPacketOverlay.removeAllViews();
        }
        FrameLayout overlay = redPacketOverlay;
        overlay.setClickable(true);
        View dim = new View(context);
        dim.setBackgroundColor(0x66000000);
        dim.setOnClickListener(v -> hideRedPacketOverlay());
        overlay.addView(dim, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ImageView panel = cutImage(context, R.drawable.im_red_detail_panel, ImageView.ScaleType.FIT_XY);
        panel.setClickable(true);
        GatSliceStateRenderer.addViewPx(overlay, panel, 92, 360, 906, 1540);

        final RedPacketRuntimeState state = redPacketRuntimeState(message, payload, true);
        final boolean loading = state != null && state.loading && !state.detailLoaded;

        final String amountText = redPacketDetailAmount(message, payload, state);
        TextView amount = redPacketText(context, loading ? StringDecoder._se_v1("").intern() : amountText, 34, 0xff000000, true);
        amount.setGravity(Gravity.CENTER);
        amount.setSingleLine(true);
        amount.setEllipsize(TextUtils.TruncateAt.END);
        GatSliceStateRenderer.addViewPx(overlay, amount, 278, 470, 560, 136);

        TextView status = redPacketText(context, redPacketDetailStatus(message, state, loading), 15, 0xff666666, true);
        status.setGravity(Gravity.CENTER);
        status.setSingleLine(true);
        status.setEllipsize(TextUtils.TruncateAt.END);
        GatSliceStateRenderer.addViewPx(overlay, status, 218, 620, 690, 74);

        addRedPacketDetailLine(context, overlay, StringDecoder._se_v1("").intern(), redPacketDetailGreeting(payload, state), 760);
        addRedPacketDetailLine(context, overlay, StringDecoder._se_v1("").intern(), redPacketDetailSender(message, payload, state), 886);
        addRedPacketDetailLine(context, overlay, StringDecoder._se_v1("").intern(), redPacketDetailTime(message, state), 1012);

        final String claimStatusText = redPacketClaimStatusText(state, StringDecoder._se_v1("").intern());
        addRedPacketDetailLine(context, overlay, StringDecoder._se_v1("").intern(), claimStatusText, 1138);
        TextView statusLabel = redPacketText(context, StringDecoder._se_v1("").intern(), 16, 0xff000000, true);
        statusLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        GatSliceStateRenderer.addViewPx(overlay, statusLabel, 172, 1285, 260, 82);

        TextView receivers = redPacketText(context, redPacketReceiverSummary(message, state), 14, 0xff555555, false);
        receivers.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        receivers.setSingleLine(false);
        receivers.setMaxLines(2);
        receivers.setEllipsize(TextUtils.TruncateAt.END);
        GatSliceStateRenderer.addViewPx(overlay, receivers, 172, 1365, 762, 132);

        TextView close = redPacketText(context, StringDecoder._se_v1("").intern(), 17, 0xffffffff, true);
        close.setGravity(Gravity.CENTER);
        close.setBackground(roundRect(0xffe6412e, 18, 0));
        close.setOnClickListener(v -> hideRedPacketOverlay());
        GatSliceStateRenderer.addViewPx(overlay, close, 354, 1625, 417, 98);

        if (createOverlay) {
            root.addView(overlay, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (!TextUtils.isEmpty(payload.redPacketId) && (state == null || !state.detailLoaded)) {
            loadRedPacketDetailForOverlay(context, message, payload);
        }
    }

    private void showRedPacketOverlay(Context context, ChatMessageItem message, RedPacketPayload payload) {
        if (root == null) {
            return;
        }
        hideRedPacketOverlay();
        stopChatAutoRefresh();
        FrameLayout overlay = new FrameLayout(context);
        redPacketOverlay = overlay;
        overlay.setClickable(true);

        View dim = new View(context);
        dim.setBackgroundColor(0x66000000);
        dim.setOnClickListener(v -> hideRedPacketOverlay());
        overlay.addView(dim, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ImageView panel = cutImage(context, R.drawable.im_red_open_panel, ImageView.ScaleType.FIT_XY);
        panel.setClickable(true);
        GatSliceStateRenderer.addViewPx(overlay, panel, 118, 615, 913, 1138);

        TextView close = redPacketText(context, StringDecoder._se_v1("").intern(), 34, 0xffffffff, false);
        close.setGravity(Gravity.CENTER);
        close.setOnClickListener(v -> hideRedPacketOverlay());
        GatSliceStateRenderer.addViewPx(overlay, close, 892, 604, 96, 96);

        TextView redPacketTitle = redPacketText(context, StringDecoder._se_v1("").intern(), 22, 0xffff7a58, true);
        redPacketTitle.setGravity(Gravity.CENTER);
        redPacketTitle.setSingleLine(true);
        GatSliceStateRenderer.addViewPx(overlay, redPacketTitle, 330, 682, 464, 104);

        TextView greeting = redPacketText(context, payload.greeting, 21, 0xffffff00, true);
        greeting.setGravity(Gravity.CENTER);
        greeting.setSingleLine(true);
        greeting.setEllipsize(TextUtils.TruncateAt.END);
        GatSliceStateRenderer.addViewPx(overlay, greeting, 217, 904, 711, 130);

        TextView sender = redPacketText(context, redPacketSenderText(message, payload), 15, 0xff000000, true);
        sender.setGravity(Gravity.CENTER);
        sender.setSingleLine(true);
        sender.setEllipsize(TextUtils.TruncateAt.END);
        GatSliceStateRenderer.addViewPx(overlay, sender, 278, 1110, 568, 70);

        TextView claimHint = redPacketText(context, "", 15, 0xff6f2600, true);
        claimHint.setGravity(Gravity.CENTER);
        claimHint.setSingleLine(true);
        claimHint.setEllipsize(TextUtils.TruncateAt.END);
        GatSliceStateRenderer.addViewPx(overlay, claimHint, 246, 1228, 633, 78);

        TextView open = redPacketText(context, StringDecoder._se_v1("").intern(), 50, 0xff712500, true);
        open.setGravity(Gravity.CENTER);
        open.setBackground(roundRect(0xffffd548, 100, 0));
        open.setClickable(true);
        GatSliceStateRenderer.addViewPx(overlay, open, 432, 1300, 260, 260);

        TextView detail = redPacketText(context, StringDecoder._se_v1("").intern(), 16, 0xff6f2600, true);
        detail.setGravity(Gravity.CENTER);
        detail.setBackground(roundRect(0xffffd548, 15, 0));
        detail.setClickable(true);
        GatSliceStateRenderer.addViewPx(overlay, detail, 368, 1354, 417, 90);

        renderRedPacketOverlayState(context, overlay, message, payload, sender, greeting, claimHint, open, detail);

        root.addView(overlay, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        refreshRedPacketOverlayState(context, overlay, message, payload, sender, greeting, claimHint, open, detail);
    }

    private void showShareCardPicker(Context context, boolean contactPicker, ArrayList<ContactCardPayload> contacts, ArrayList<GroupCardPayload> groups) {
        int count = contactPicker ? (contacts != null ? contacts.size() : 0) : (groups != null ? groups.size() : 0);
        if (count <= 0 || root == null) {
            Toast.makeText(context, contactPicker ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        hideShareCardPicker();
        final FrameLayout overlay = new FrameLayout(context);
        shareCardPickerOverlay = overlay;
        overlay.setBackgroundColor(0x66000000);
        overlay.setClickable(true);
        overlay.setOnClickListener(v -> hideShareCardPicker());

        int rowHeight = 74;
        int contentHeight = Math.min(260, Math.max(86, count * rowHeight));
        int panelHeight = contentHeight + 164;
        FrameLayout panel = new FrameLayout(context);
        panel.setClickable(true);
        panel.setBackground(roundRect(0xffffffff, 18, 0));
        panel.setElevation(px(10));
        panel.setOnClickListener(v -> {});
        overlay.addView(panel, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, s(panelHeight), Gravity.BOTTOM | Gravity.LEFT, s(12), 0, s(12), s(14)));

        View dragHandle = new View(context);
        dragHandle.setBackground(roundRect(0xffe4e7ed, 3, 0));
        panel.addView(dragHandle, LayoutHelper.createFrame(s(42), s(5), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, s(10), 0, 0));

        TextView title = text(context, contactPicker ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), 18, 0xff000000, true);
        title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        panel.addView(title, LayoutHelper.createFrame(s(190), s(38), Gravity.TOP | Gravity.LEFT, s(20), s(26), 0, 0));

        TextView subtitle = text(context, contactPicker ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), 12, 0xff7a7f89, false);
        subtitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        panel.addView(subtitle, LayoutHelper.createFrame(s(210), s(24), Gravity.TOP | Gravity.LEFT, s(20), s(60), 0, 0));

        TextView close = text(context, StringDecoder._se_v1("").intern(), 28, 0xff7a7f89, false);
        close.setGravity(Gravity.CENTER);
        close.setClickable(true);
        disableTapFeedback(close);
        close.setOnClickListener(v -> hideShareCardPicker());
        panel.addView(close, LayoutHelper.createFrame(s(48), s(48), Gravity.TOP | Gravity.RIGHT, 0, s(20), s(10), 0));

        View divider = new View(context);
        divider.setBackgroundColor(0xffe8e8e8);
        panel.addView(divider, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, s(1), Gravity.TOP | Gravity.LEFT, s(18), s(88), s(18), 0));

        ScrollView scrollView = new ScrollView(context);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scrollView.setFillViewport(false);
        LinearLayout listLayout = new LinearLayout(context);
        listLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(listLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        panel.addView(scrollView, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, s(contentHeight), Gravity.TOP | Gravity.LEFT, 0, s(94), 0, 0));

        if (contactPicker) {
            for (ContactCardPayload card : contacts) {
                listLayout.addView(createContactPickerRow(context, card), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(rowHeight)));
            }
        } else {
            for (GroupCardPayload card : groups) {
                listLayout.addView(createGroupPickerRow(context, card), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(rowHeight)));
            }
        }

        View bottomDivider = new View(context);
        bottomDivider.setBackgroundColor(0xfff0f1f3);
        panel.addView(bottomDivider, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, s(1), Gravity.TOP | Gravity.LEFT, s(18), s(contentHeight + 94), s(18), 0));

        TextView confirm = text(context, StringDecoder._se_v1("").intern(), 16, 0xff168dff, true);
        confirm.setGravity(Gravity.CENTER);
        confirm.setClickable(true);
        confirm.setBackground(roundRect(0xfff4f8ff, 18, 0xffe0ecff));
        disableTapFeedback(confirm);
        confirm.setOnClickListener(v -> hideShareCardPicker());
        panel.addView(confirm, LayoutHelper.createFrame(s(126), s(40), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, s(contentHeight + 108), 0, 0));

        root.addView(overlay, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void showVoiceMessageActions(Context context, ChatMessageItem message) {
        ArrayList<String> items = new ArrayList<>();
        items.add(StringDecoder._se_v1("").intern());
        items.add(StringDecoder._se_v1("").intern());
        items.add(StringDecoder._se_v1("").intern());
        items.add(StringDecoder._se_v1("").intern());
        if (globalMessageRecallAllowed) {
            items.add(StringDecoder._se_v1("").intern());
        }
        if (message != null && !message.outgoing && GatProtocolRepository.isComplaintReportEnabled(currentAccount)) {
            items.add(StringDecoder._se_v1("").intern());
        }
        new AlertDialog.Builder(context)
                .setTitle(StringDecoder._se_v1("").intern())
                .setItems(items.toArray(new CharSequence[0]), (dialog, which) -> {
                    String action = items.get(which);
                    if (StringDecoder._se_v1("").intern().equals(action)) {
                        playVoiceMessageWithRoute(context, message, false);
                    } else if (StringDecoder._se_v1("").intern().equals(action)) {
                        playVoiceMessageWithRoute(context, message, true);
                    } else if (StringDecoder._se_v1("").intern().equals(action)) {
                        transcribeVoiceMessage(context, message);
                    } else if (StringDecoder._se_v1("").intern().equals(action)) {
                        beginReplyToSelectedMessage(context);
                    } else if (StringDecoder._se_v1("").intern().equals(action)) {
                        showVoiceRecallChoice(context);
                    } else if (StringDecoder._se_v1("").intern().equals(action)) {
                        submitReportMessage(context);
                    }
                })
                .show();
    }

    private void showVoiceRecallChoice(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(StringDecoder._se_v1("").intern())
                .setItems(new String[]{
                        StringDecoder._se_v1("").intern(),
                        StringDecoder._se_v1("").intern()
                }, (dialog, which) -> {
                    boolean revokeForEveryone = which == 0;
                    revokeSelectedMessage(context, StringDecoder._se_v1("").intern(), revokeForEveryone);
                })
                .show();
    }

    private void showVoiceRecordHint(Context context) {
        hideVoiceRecordHint();
        if (root == null) {
            return;
        }
        voiceRecordHint = text(context, "", 13, 0xffffffff, true);
        voiceRecordHint.setGravity(Gravity.CENTER);
        voiceRecordHint.setSingleLine(true);
        voiceRecordHint.setBackground(roundRect(0xcc111111, 18, 0));
        int state = panelStateForMode();
        int top = stateHasRaisedInputBar(state) ? 1546 : 2200;
        top = Math.max(380, top - 288);
        GatSliceStateRenderer.addViewPx(root, voiceRecordHint, 253, top, 619, 88);
        voiceRecordHint.bringToFront();
        updateVoiceRecordDisplay();
    }

    private void sortChatMessages() {
        // Oldest first; messages with the same date keep their local order.
        Collections.sort(chatMessages, (first, second) -> {
            if (first.date != second.date) {
                return Integer.compare(first.date, second.date);
            }
            return Integer.compare(first.localOrder, second.localOrder);
        });
    }

    private void startChatAutoRefresh() {
        if (!shouldUseRealChatData()) {
            return;
        }
        stopChatAutoRefresh();
        logNativeChatDetail(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
    }

    private void startVoiceRecordTimer() {
        stopVoiceRecordTimer();
        AndroidUtilities.runOnUIThread(voiceRecordTimerRunnable = new Runnable() {
            @Override
            public void run() {
                if (!voiceRecording) {
                    return;
                }
                updateVoiceRecordDisplay();
                AndroidUtilities.runOnUIThread(this, 200L);
            }
        });
    }

    private void startVoiceRecording(Context context) {
        if (voiceRecording) {
            return;
        }
        boolean realChatData = shouldUseRealChatData();
        String unavailableText = StringDecoder._se_v1("").intern();
        if (!realChatData) {
            Toast.makeText(context, unavailableText, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!ensureRecordAudioPermission(context)) {
            return;
        }
        long dialogId = currentDialogId();
        if (dialogId == 0L) {
            Toast.makeText(context, unavailableText, Toast.LENGTH_SHORT).show();
            return;
        }
        if (messageInput != null) {
            AndroidUtilities.hideKeyboard(messageInput);
        }
        voiceRecording = true;
        voiceCancelRequested = false;
        voiceRecordStartedAt = System.currentTimeMillis();
        showVoiceRecordHint(context);
        startVoiceRecordTimer();
        MediaController.getInstance().startRecording(UserConfig.selectedAccount, dialogId, null, null, null, getClassGuid(), true, null, 0, 0L, null);
    }

    // Panel states in which the input bar sits above an open panel.
    private boolean stateHasRaisedInputBar(int state) {
        return state == 3 || state == 4 || state == 5 || state == 8 || state == 9;
    }

    private void stopChatAutoRefresh() {
        chatAutoRefreshActive = false;
        if (chatAutoRefreshRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(chatAutoRefreshRunnable);
        }
    }

    private void stopVoiceRecordTimer() {
        if (voiceRecordTimerRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(voiceRecordTimerRunnable);
            voiceRecordTimerRunnable = null;
        }
    }

    private void submitCollectMessage(Context ctx) {
        if (bizActionSubmitting) {
            return;
        }

        String type = currentLongPressMessageType();
        if (
                !StringDecoder.decode("").intern().equals(type)
                        && !StringDecoder.decode("").intern().equals(type)
                        && !StringDecoder.decode("").intern().equals(type)
                        && !StringDecoder.decode("").intern().equals(type)
                        && !StringDecoder.decode("").intern().equals(type)
        ) {
            Toast.makeText(ctx, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }

        bizActionSubmitting = true;

        JSONObject data = new JSONObject();
        try {
            // The owner is the author of the selected message.
            ChatMessageItem selected = currentSelectedChatMessageItem();
            long ownerUid = selected != null && selected.outgoing
                    ? UserConfig.getInstance(currentAccount).getClientUserId()
                    : peerUserId;

            data.put(StringDecoder.decode("").intern(), currentChatId());
            data.put(StringDecoder.decode("").intern(), ownerUid);
            data.put(StringDecoder.decode("").intern(), peerDisplayUid);
            data.put(StringDecoder.decode("").intern(), peerName);
            data.put(StringDecoder.decode("").intern(), peerRemark);
            data.put(StringDecoder.decode("").intern(), currentLongPressMessageId());
            data.put(StringDecoder.decode("").intern(), type);
            data.put(StringDecoder.decode("").intern(), currentLongPressMessageContent());
        } catch (Exception ignored) {
        }

        protocolRepository.invokeBizRaw(StringDecoder.decode("").intern(), data, (ok, error, resultJson) -> {
            bizActionSubmitting = false;

            Toast.makeText(
                    ctx,
                    ok
                            ? StringDecoder.decode("").intern()
                            : (TextUtils.isEmpty(error)
                            ? StringDecoder.decode("").intern()
                            : GatUserMessage.forDisplay(error, StringDecoder.decode("").intern())),
                    Toast.LENGTH_SHORT
            ).show();

            if (ok) {
                longPressMode = LONG_PRESS_NONE;
                rebuild(ctx);
            }
        });
    }

    private void submitReportMessage(Context ctx) {
        if (bizActionSubmitting) {
            return;
        }

        bizActionSubmitting = true;

        JSONObject data = new JSONObject();
        try {
            data.put(StringDecoder.decode("").intern(), currentChatId());
            data.put(StringDecoder.decode("").intern(), peerUserId);
            data.put(StringDecoder.decode("").intern(), currentLongPressMessageId());
            data.put(StringDecoder.decode("").intern(), currentLongPressMessageType());
            data.put(StringDecoder.decode("").intern(), currentLongPressMessageContent());
            data.put(StringDecoder.decode("").intern(), StringDecoder.decode("").intern());
            data.put(StringDecoder.decode("").intern(), StringDecoder.decode("").intern());
        } catch (Exception ignored) {
        }

        protocolRepository.invokeBizRaw("", data, (ok, error, resultJson) -> {
            bizActionSubmitting = false;

            Toast.makeText(
                    ctx,
                    ok
                            ? StringDecoder.decode("").intern()
                            : (TextUtils.isEmpty(error)
                            ? StringDecoder.decode("").intern()
                            : GatUserMessage.forDisplay(error, StringDecoder.decode("").intern())),
                    Toast.LENGTH_SHORT
            ).show();

            if (ok) {
                longPressMode = LONG_PRESS_NONE;
                rebuild(ctx);
            }
        });
    }

    private String summarizeReplyContent(String content) {
        String text = content == null ? "" : content.trim();
        String preview = chatCardPreviewForContent(text);
        if (!TextUtils.isEmpty(preview)) {
            text = preview;
        }
        if (TextUtils.isEmpty(text)) {
            text = StringDecoder.decode("").intern();
        }
        text = text.replace('\n', ' ');
        if (text.length() > 24) {
            text = text.substring(0, 24) + StringDecoder.decode("").intern();
        }
        return text;
    }

    private boolean swapBottomPanelOnly(Context ctx, int oldMode, int newMode) {
        if (
                !shouldUseRealChatData()
                        || root == null
                        || ctx == null
                        || longPressMode != LONG_PRESS_NONE
                        || oldMode == newMode
                        || oldMode == 0
                        || newMode == 0
                        || panelHeightForMode(oldMode) != panelHeightForMode(newMode)
                        || panelHeightForMode(newMode) <= 0
                        || inputBarView == null
        ) {
            return false;
        }

        View oldPanel = activeBottomPanel;
        FrameLayout oldReal = realPanelLayer;
        FrameLayout oldSlice = slicePanelLayer;

        activeBottomPanel = null;
        realPanelLayer = null;
        slicePanelLayer = null;

        buildRealBottomPanel(ctx, panelStateForMode());

        removeIfAttached(oldPanel, activeBottomPanel);
        removeIfAttached(oldReal, activeBottomPanel);
        removeIfAttached(oldSlice, activeBottomPanel);

        bringInputStackToFront();
        updateInlineSendButtonVisibility();
        return true;
    }

    private void switchFavoritePanel(Context ctx, int nextMode) {
        int oldMode = panelMode;
        if (panelMode == nextMode && shouldUseRealChatData()) {
            return;
        }
        panelMode = nextMode;
        longPressMode = LONG_PRESS_NONE;

        if (swapBottomPanelOnly(ctx, oldMode, nextMode)) {
            return;
        }

        rebuild(ctx);
    }

    private void switchMorePanelPage(Context ctx, int nextMode) {
        if (panelMode == nextMode) {
            return;
        }

        panelMode = nextMode;
        longPressMode = LONG_PRESS_NONE;

        if (shouldUseRealChatData() && realPanelLayer != null) {
            redrawRealPanelOnly(ctx);
        } else if (!shouldUseRealChatData() && slicePanelLayer != null) {
            redrawSliceMorePanelOnly(ctx);
        } else {
            rebuild(ctx);
        }
    }

    private void syncDialogPreviewFromVisibleMessages() {
        long peerId = currentDialogId();
        if (peerId == 0) {
            return;
        }
        int account = UserConfig.selectedAccount;

        TLRPC.Message latest = null;
        for (int a = chatMessages.size() - 1; a >= 0; a--) {
            ChatMessageItem visible = chatMessages.get(a);
            if (visible == null || shouldHideChatMessage(visible) || visible.sourceMessage == null) {
                continue;
            }
            latest = visible.sourceMessage;
            break;
        }

        if (latest == null) {
            clearPrivateDialogPreviewCache(account, peerUserId);
            return;
        }

        latest.dialog_id = peerId;

        logChannelDiagHistoryBackfill(StringDecoder.decode("").intern(), latest, peerId, chatMessages.size(), false);

        rememberCurrentPeerForChatList();
        ArrayList<MessageObject> objects = new ArrayList<>();
        MessageObject object = new MessageObject(account, latest, false, true);
        objects.add(object);
        MessagesController controller = MessagesController.getInstance(account);
        ArrayList<MessageObject> oldObjects = controller.dialogMessage.get(peerId);
        controller.dialogMessage.put(peerId, objects);
        if (oldObjects != null) {
            for (MessageObject oldObject : oldObjects) {
                if (oldObject != null
                        && oldObject.messageOwner != null
                        && oldObject.getId() != object.getId()) {
                    controller.dialogMessagesByIds.remove(oldObject.getId());
                    if (oldObject.messageOwner.random_id != 0) {
                        controller.dialogMessagesByRandomIds.remove(oldObject.messageOwner.random_id);
                    }
                }
            }
        }
        controller.dialogMessagesByIds.put(object.getId(), object);
        if (latest.random_id != 0) {
            controller.dialogMessagesByRandomIds.put(latest.random_id, object);
        }
        getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
    }

    private TextView text(Context ctx, String value, int size, int color, boolean bold) {
        TextView view = new TextView(ctx);
        view.setText(value);
        view.setTextSize(1, sf(size * GatChatAppearanceSettings.getFontScale(currentAccount)));
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        if (bold) {
            view.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        }
        return view;
    }

    private void toggleEmojiPanel(Context ctx) {
        int oldMode = panelMode;
        voiceInputMode = false;
        int nextMode = panelMode == 3 ? 0 : 3;
        if (nextMode != 0 && messageInput != null) {
            AndroidUtilities.hideKeyboard(messageInput);
        }

        panelMode = nextMode;
        longPressMode = LONG_PRESS_NONE;
        if (swapBottomPanelOnly(ctx, oldMode, nextMode)) {
            return;
        }
        rebuild(ctx);
    }

    private void toggleMorePanel(Context ctx) {
        int oldMode = panelMode;
        voiceInputMode = false;
        if (shouldUseRealChatData() && !TextUtils.isEmpty(currentDraftText())) {
            sendCurrentDraft(ctx);
            return;
        }
        if (panelMode != 2 && panelMode != 6 && messageInput != null) {
            AndroidUtilities.hideKeyboard(messageInput);
        }

        int requestedMode = (panelMode == 2 || panelMode == 6)
                ? 0
                : 2;

        panelMode = requestedMode;
        longPressMode = LONG_PRESS_NONE;
        if (requestedMode == 2) {
            loadChatInputPanelConfig(false);
        }
        if (swapBottomPanelOnly(ctx, oldMode, panelMode)) {
            return;
        }
        rebuild(ctx);
    }

    private void toggleMultiSelectedMessage(Context ctx, ChatMessageItem item) {
        if (item != null && item.isVoiceMessage()) {
            return;
        }
        int mid = messageIntId(item);
        if (mid <= 0) {
            return;
        }
        if (multiSelectedMessageIds.contains(mid)) {
            if (multiSelectedMessageIds.size() <= 1) {
                Toast.makeText(ctx, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
                return;
            }
            multiSelectedMessageIds.remove(Integer.valueOf(mid));
        } else {
            multiSelectedMessageIds.add(mid);
        }
        if (refreshMultiSelectViews()) {
            return;
        }
        rebuild(ctx);
    }

    private void toggleVoiceInputMode(Context ctx) {
        voiceInputMode = !voiceInputMode;
        if (messageInput != null) {
            AndroidUtilities.hideKeyboard(messageInput);
        }
        panelMode = PANEL_NONE;
        longPressMode = LONG_PRESS_NONE;
        rebuild(ctx);
        if (!voiceInputMode) {
            AndroidUtilities.runOnUIThread(this::focusMessageInputAndShowKeyboard, 80);
        }
    }

    private int topStatusColor() {
        if (qaChatState == 1 || qaChatState == 2 || peerBlocked || blockedByPeer || GatBlockedUsers.hidesPresence(currentAccount, peerUserId)) {
            return 0xFF888888;
        }

        if (mutedByPeer) {
            return 0xFFD00000;
        }

        return isPeerActuallyOnline() && qaChatState == 0 ? 0xFF008800 : 0xFF777777;
    }

    private String topStatusText() {
        if (qaChatState == 1 || qaChatState == 2 || peerBlocked || blockedByPeer || GatBlockedUsers.hidesPresence(currentAccount, peerUserId)) {
            return StringDecoder.decode("").intern();
        }

        if (mutedByPeer) {
            return StringDecoder.decode("").intern();
        }

        if (!shouldUseRealChatData()) {
            return online ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern();
        }

        TLRPC.User chatUser = MessagesController.getInstance(currentAccount).getUser(peerUserId);
        if (chatUser == null || chatUser.status == null || UserObject.isDeleted(chatUser)) {
            return StringDecoder.decode("").intern();
        }
        int now = currentServerTime();
        if (isPeerActuallyOnline(chatUser, now)) {
            return StringDecoder.decode("").intern();
        } else if (chatUser.status instanceof TLRPC.TL_userStatusOffline) {
            int wasOnline = chatUser.status.expires;
            if (wasOnline > 0) {
                return StringDecoder.decode("").intern() + formatPeerOfflineTime(wasOnline, now);
            }
        }
        return StringDecoder.decode("").intern();
    }

    // Remembers small slices centred on one of the plus button positions.
    private void trackPlusButtonSlices(List<GatSliceStateRenderer.RenderedSlice> rendered) {
        for (GatSliceStateRenderer.RenderedSlice item : rendered) {
            if (item.widthPx <= 160 && item.heightPx <= 260 && (item.centerIn(965, 1500, 160, 260) || item.centerIn(965, 2200, 160, 260))) {
                if (!plusButtonSliceViews.contains(item.view)) {
                    plusButtonSliceViews.add(item.view);
                }
            }
        }
    }

    private void transcribeVoiceMessage(Context ctx, ChatMessageItem item) {
        if (item == null || !item.isPlayableAudio() || item.sourceMessage == null) {
            Toast.makeText(ctx, "", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!TextUtils.isEmpty(item.sourceMessage.voiceTranscription) && item.sourceMessage.voiceTranscriptionFinal) {
            item.sourceMessage.voiceTranscriptionOpen = true;
            MessagesStorage.getInstance(UserConfig.selectedAccount).updateMessageVoiceTranscriptionOpen(peerUserId, item.sourceMessage.id, item.sourceMessage);
            rebuild(ctx);
            return;
        }
        TLRPC.InputPeer inputPeer = inputPeerForCurrentChat();
        if (inputPeer == null || item.sourceMessage.id <= 0) {
            Toast.makeText(ctx, "", Toast.LENGTH_SHORT).show();
            return;
        }

        TLRPC.TL_messages_transcribeAudio req = new TLRPC.TL_messages_transcribeAudio();
        req.peer = inputPeer;
        req.msg_id = item.sourceMessage.id;
        Toast.makeText(ctx, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
        ConnectionsManager.getInstance(UserConfig.selectedAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (response instanceof TLRPC.TL_messages_transcribedAudio) {
                TLRPC.TL_messages_transcribedAudio result = (TLRPC.TL_messages_transcribedAudio) response;
                item.sourceMessage.voiceTranscription = result.text == null ? "" : result.text;
                item.sourceMessage.voiceTranscriptionId = result.transcription_id;
                item.sourceMessage.voiceTranscriptionOpen = true;
                item.sourceMessage.voiceTranscriptionFinal = !result.pending;
                MessagesStorage.getInstance(UserConfig.selectedAccount).updateMessageVoiceTranscription(peerUserId, item.sourceMessage.id, item.sourceMessage.voiceTranscription, item.sourceMessage);
                NotificationCenter.getInstance(UserConfig.selectedAccount).postNotificationName(NotificationCenter.voiceTranscriptionUpdate, item.playbackMessage);
                rebuild(ctx);
                Toast.makeText(ctx, result.pending ? "" : "", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(ctx, "", Toast.LENGTH_LONG).show();
            }
        }), 2);
    }

    private void trimLocallyConfirmedMessages() {
        while (locallyConfirmedMessages.size() > 20) {
            locallyConfirmedMessages.remove(0);
        }
    }

    private void unregisterNativeChatObservers() {
        if (!nativeChatObserversRegistered) {
            return;
        }
        getNotificationCenter().removeObserver(this, NotificationCenter.messagesDidLoad);
        getNotificationCenter().removeObserver(this, NotificationCenter.didReceiveNewMessages);
        getNotificationCenter().removeObserver(this, NotificationCenter.loadingMessagesFailed);
        getNotificationCenter().removeObserver(this, NotificationCenter.updateInterfaces);
        getNotificationCenter().removeObserver(this, NotificationCenter.messagesRead);
        getNotificationCenter().removeObserver(this, NotificationCenter.messagePlayingDidStart);
        getNotificationCenter().removeObserver(this, NotificationCenter.messagePlayingPlayStateChanged);
        getNotificationCenter().removeObserver(this, NotificationCenter.messagePlayingProgressDidChanged);
        nativeChatObserversRegistered = false;
        logNativeChatDetail(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
    }

    private void updateDialogPreview(TLRPC.Message message) {
        if (message == null) {
            return;
        }
        normalizeOutgoingMessageDateAfterClear(message);
        long dialogId = message.dialog_id != 0 ? message.dialog_id : currentDialogId();
        if (dialogId == 0 && peerUserId > 0) {
            dialogId = peerUserId;
        }
        if (dialogId == 0) {
            return;
        }
        message.dialog_id = dialogId;
        ArrayList<MessageObject> messageObjects = new ArrayList<>();
        MessageObject messageObject = new MessageObject(UserConfig.selectedAccount, message, false, true);
        messageObjects.add(messageObject);
            MessagesController controller = MessagesController.getInstance(UserConfig.selectedAccount);
            controller.dialogMessage.put(dialogId, messageObjects);
            controller.dialogMessagesByIds.put(messageObject.getId(), messageObject);
            if (message.random_id != 0) {
                controller.dialogMessagesByRandomIds.put(message.random_id, messageObject);
            }
        controller.updateInterfaceWithMessages(dialogId, messageObjects, 0);
        rememberCurrentPeerForChatList();
        getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
    }

    private void updateInlineSendButtonVisibility() {
        if (inlineSendButton == null) {
            return;
        }
        boolean visible = !voiceInputMode && !TextUtils.isEmpty(currentDraftText());
        inlineSendButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        inlineSendButton.setEnabled(!chatSendSubmitting);
        for (View plusView : plusButtonSliceViews) {
            if (plusView != null) {
                plusView.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
            }
        }
    }

    private void updateScaleFactor() {
        float screenWidthDp = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        scaleFactor = screenWidthDp <= 0 ? 1f : screenWidthDp / 375f;
    }

    private void updateVoiceInputModeViews() {
        if (messageInput != null) {
            messageInput.setVisibility(voiceInputMode ? View.GONE : View.VISIBLE);
        }
        if (voiceInputButton != null) {
            voiceInputButton.setVisibility(voiceInputMode ? View.VISIBLE : View.GONE);
            voiceInputButton.setText(voiceRecording ? (formatVoiceRecordElapsed(voiceRecordStartedAt) + StringDecoder._se_v1("").intern()) : StringDecoder._se_v1("").intern());
        }
        updateInlineSendButtonVisibility();
    }

    private void updateVoiceRecordDisplay() {
        String elapsed = formatVoiceRecordElapsed(voiceRecordStartedAt);
        String display = voiceCancelRequested ? (elapsed + StringDecoder._se_v1("").intern()) : (elapsed + StringDecoder._se_v1("").intern());
        if (voiceRecordHint != null) {
            voiceRecordHint.setText(display);
        }
        if (voiceInputButton != null) {
            voiceInputButton.setText(voiceRecording ? display : StringDecoder._se_v1("").intern());
        }
    }

    private boolean upsertChatMessageItem(ChatMessageItem next) {
        if (next == null) {
            return false;
        }
        int index = indexOfEquivalentMessage(next);
        if (index >= 0) {
            ChatMessageItem current = chatMessages.get(index);
            if (TextUtils.equals(chatVisualSignature(Collections.singletonList(current)), chatVisualSignature(Collections.singletonList(next)))
                    && TextUtils.equals(current.messageId, next.messageId)
                    && current.date == next.date) {
                return false;
            }
            chatMessages.set(index, next);
            removeMessageId(locallyConfirmedMessages, current.messageId);
            removeSharedConfirmedMessage(current.messageId);
            return true;
        }
        chatMessages.add(next);
        return true;
    }

    private String userFacingPrivateChatError(String text) {
        String value = text == null ? "" : text.trim();
        if (value.contains(StringDecoder._se_v1("").intern())) {
            blockedByPeer = true;
            refreshPrivateRestrictionUi();
        return StringDecoder._se_v1("").intern();
        }
        if (value.contains(StringDecoder._se_v1("").intern())) {
            mutedByPeer = true;
            refreshPrivateRestrictionUi();
            return StringDecoder._se_v1("").intern();
        }
        return GatUserMessage.forDisplay(value, StringDecoder._se_v1("").intern());
    }

    private boolean usesTallChatArtboardCoordinates() {
        return qaMatchPsdMessages && (
                panelMode == 3
                        || isFavoritePanel()
        );
    }

    @Override
    public boolean canParentTabsSlide(MotionEvent ev, boolean backward) {
        return false;
    }

    @Override
    public View createView(Context context) {
        actionBar.setAddToContainer(false);
        updateScaleFactor();
        SizeNotifierFrameLayout frameLayout = new SizeNotifierFrameLayout(context);
        frameLayout.setOccupyStatusBar(false);
        frameLayout.setDelegate((keyboardHeight, isWidthGreater) -> {
            if (realMessageScrollView != null) {
                realMessageScrollView.preserveBottomOnViewportChange();
            }
        });
        root = frameLayout;
        GatProtocolRepository.listenComplaintReport(currentAccount, root, () -> {
            if (!GatProtocolRepository.isComplaintReportEnabled(currentAccount)) {
                longPressMode = LONG_PRESS_NONE;
            }
            rebuild(context);
        });
        root.setBackgroundColor(Color.WHITE);
        if (qaNativeMessageLayoutPreview) {
            seedNativeMessageLayoutForQa();
        } else if (qaPhoneCallHistoryPreview) {
            seedPhoneCallHistoryForQa();
        } else if (qaFinanceOrderCardPreview) {
            seedFinanceOrderCardForQa();
        } else if (qaTransferCardPreview) {
            seedTransferCardForQa();
        } else {
            registerNativeChatObservers();
            seedNativeChatMessagesFromDialogCache(StringDecoder._se_v1("").intern(), false);
            requestNativeChatMessages(false, StringDecoder._se_v1("").intern());
        }
        rebuild(context);
        if (!isIsolatedMessagePreview()) {
            restoreCurrentChatListEntry();
            loadMessageActionPermissions(false);
            loadPrivateChatSettings(false);
            markCurrentChatRead(false);
            markBusinessDialogRead(false);
            loadChatInputPanelConfig(false);
            startChatAutoRefresh();
        }
        if (qaFocusInputOnCreate) {
            AndroidUtilities.runOnUIThread(this::focusMessageInputAndShowKeyboard, 450);
        }
        fragmentView = root;
        return fragmentView;
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (account != UserConfig.selectedAccount || !shouldUseRealChatData()) {
            return;
        }
        if (id == NotificationCenter.messagePlayingDidStart) {
            refreshVoicePlaybackBindings(0);
            return;
        }
        if (id == NotificationCenter.messagePlayingPlayStateChanged || id == NotificationCenter.messagePlayingProgressDidChanged) {
            Object trackMessage = args == null || args.length <= 0 ? null : args[0];
            refreshVoicePlaybackBindings(trackMessage instanceof Integer ? (Integer) trackMessage : 0);
            return;
        }
        if (id == NotificationCenter.updateInterfaces) {
            Object mask = args != null && args.length > 0 ? args[0] : null;
            int flags = mask instanceof Integer ? (Integer) mask : 0;
            if ((flags & (MessagesController.UPDATE_MASK_NAME | MessagesController.UPDATE_MASK_STATUS)) != 0) {
                refreshTopBarIdentity();
            }
            return;
        }
        if (id == NotificationCenter.messagesRead) {
            LongSparseIntArray readMessages = args != null && args.length > 1 && args[1] instanceof LongSparseIntArray ? (LongSparseIntArray) args[1] : null;
            if (markOutgoingMessagesRead(readMessages) && root != null && !isImagePreviewVisible()) {
                refreshMessagesOrRebuild(root.getContext());
            }
            return;
        }
        if (id == NotificationCenter.messagesDidLoad) {
            String separator = StringDecoder._se_v1("").intern();
            String enter = StringDecoder._se_v1("").intern();
            String phase = StringDecoder._se_v1("").intern();
            if (args == null || args.length < 15 || !(args[10] instanceof Integer)) {
                logNativeChatDetail(phase, enter);
                return;
            }
            if (((Integer) args[10]) != classGuid) {
                return;
            }
            long dialogId = args.length > 0 && args[0] instanceof Long ? (Long) args[0] : 0;
            int count = args.length > 1 && args[1] instanceof Integer ? (Integer) args[1] : 0;
            boolean isCache = args.length > 3 && args[3] instanceof Boolean && (Boolean) args[3];
            int fromInitialInlineFetch = args.length > 8 && args[8] instanceof Integer ? (Integer) args[8] : 0;
            boolean fetchAfterCleanup = args.length > 9 && args[9] instanceof Boolean && (Boolean) args[9];
            int filterMode = args.length > 11 && args[11] instanceof Integer ? (Integer) args[11] : 0;
            int waitForThread = args.length > 14 && args[14] instanceof Integer ? (Integer) args[14] : 0;
            if (dialogId != currentDialogId()) {
                logNativeChatDetail(phase, StringDecoder._se_v1("").intern() + dialogId);
                return;
            }
            ArrayList<MessageObject> messageObjects = args.length > 2 && args[2] instanceof ArrayList ? (ArrayList<MessageObject>) args[2] : null;
            logNativeChatDetail(phase, StringDecoder._se_v1("").intern() + count + StringDecoder._se_v1("").intern() + (messageObjects == null ? 0 : messageObjects.size()) + StringDecoder._se_v1("").intern() + isCache + StringDecoder._se_v1("").intern() + fromInitialInlineFetch + StringDecoder._se_v1("").intern() + filterMode + StringDecoder._se_v1("").intern() + fetchAfterCleanup + separator + waitForThread);
            applyNativeLoadedMessages(messageObjects, isCache, filterMode);
            return;
        }
        if (id == NotificationCenter.didReceiveNewMessages) {
            String separator = StringDecoder._se_v1("").intern();
            String enter = StringDecoder._se_v1("").intern();
            String phase = StringDecoder._se_v1("").intern();
            if (args == null || args.length < 4) {
                logNativeChatDetail(phase, enter);
                return;
            }
            long dialogId = args[0] instanceof Long ? (Long) args[0] : 0;
            if (dialogId != currentDialogId()) {
                return;
            }
            boolean isCache = args[2] instanceof Boolean && (Boolean) args[2];
            int classGuid = args[3] instanceof Integer ? (Integer) args[3] : 0;
            @SuppressWarnings("unchecked")
            ArrayList<MessageObject> messageObjects = args[1] instanceof ArrayList ? (ArrayList<MessageObject>) args[1] : null;
            logNativeChatDetail(phase, StringDecoder._se_v1("").intern() + (messageObjects == null ? 0 : messageObjects.size()) + StringDecoder._se_v1("").intern() + isCache + separator + classGuid);
            if (!isCache && classGuid == 0) {
                applyNativeNewMessages(messageObjects);
            }
            return;
        }
        if (id == NotificationCenter.loadingMessagesFailed) {
            if (args == null || args.length < 1 || !(args[0] instanceof Integer) || ((Integer) args[0]) != classGuid) {
                return;
            }
            chatHistoryLoading = false;
            chatHistoryLoaded = true;
            chatErrorText = StringDecoder._se_v1("").intern();
            logNativeChatDetail(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern() + args.length);
            if (root != null && !isImagePreviewVisible()) {
                refreshMessagesOrRebuild(root.getContext());
            }
        }
    }

    void forwardResponseReceived(int[] successCount, CharSequence additionalMessage, MessagesStorage.TopicKey key, boolean notifyUsers, int finalScheduleDate, int finalScheduleRepeatPeriod, String[] firstError, int[] pending, Context context, DialogsActivity dialogsFragment, int targetCount, TLObject response, TLRPC.TL_error error) {
        boolean hasSuccess = error == null && response instanceof TLRPC.Updates;
        if (hasSuccess) {
            MessagesController.getInstance(UserConfig.selectedAccount).processUpdates((TLRPC.Updates) response, false);
        }
        AndroidUtilities.runOnUIThread(() -> {
            if (hasSuccess) {
                successCount[0]++;
                if (!TextUtils.isEmpty(additionalMessage)) {
                    SendMessagesHelper.getInstance(UserConfig.selectedAccount).sendMessage(SendMessagesHelper.SendMessageParams.of(additionalMessage.toString(), key.dialogId, null, null, null, true, null, null, null, notifyUsers, finalScheduleDate, finalScheduleRepeatPeriod, null, false));
                }
            } else if (firstError[0] == null) {
                firstError[0] = error != null && !TextUtils.isEmpty(error.text) ? GatUserMessage.forDisplay(error.text,StringDecoder._se_v1("").intern())  : StringDecoder._se_v1("").intern() ;
            }
            pending[0]--;
            if (pending[0] != 0) {
                return;
            }
            forwardSubmitting = false;
            if (successCount[0] == 0) {
                String err = firstError[0];
                Toast.makeText(context,  err == null ?StringDecoder._se_v1("").intern() : err, Toast.LENGTH_SHORT).show();
                return;
            }
            getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
            dialogsFragment.finishFragment();
            dismissLongPressOverlay();
            String hint = targetCount == 1 ?StringDecoder._se_v1("").intern()  : (successCount[0] == targetCount ? new StringBuilder(StringDecoder._se_v1("").intern()).append(targetCount).append(StringDecoder._se_v1("").intern()).toString() : new StringBuilder(StringDecoder._se_v1("").intern()).append(successCount[0]).append(StringDecoder._se_v1("").intern()).append(targetCount).append(StringDecoder._se_v1("").intern()).toString());
            Toast.makeText(context, hint, Toast.LENGTH_SHORT).show();
        });
    }

    boolean forwardTargetChosen(Context context, MessageObject selectedForward, DialogsActivity dialogsFragment,
                                ArrayList<MessagesStorage.TopicKey> targets, CharSequence additionalMessage,
                                boolean sendableMessage, boolean notifyUsers, int scheduleDate,
                                int scheduleRepeatPeriod, TopicsFragment topicsFragment) {
        if (forwardSubmitting) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return false;
        }
        ArrayList<MessagesStorage.TopicKey> realTargets = forwardTargets(targets);
        if (realTargets.isEmpty()) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return false;
        }
        forwardSelectedMessage(context, dialogsFragment, selectedForward, realTargets, additionalMessage, notifyUsers, scheduleDate, scheduleRepeatPeriod);
        return true;
    }

    void draftSendResponded(long sendStartedAt, String tempMessageId, String pendingDraft, boolean pendingBurn,
                            int pendingReplyMessageId, String pendingReplySummary, Context context,
                            String draftTextBeforeSend, TLObject response, TLRPC.TL_error error) {
        AndroidUtilities.runOnUIThread(() -> {
            chatSendSubmitting = false;
            logSendMessageResult(StringDecoder._se_v1("").intern(), response, error, sendStartedAt);
            if (error != null) {
                removeOptimisticTextSend(tempMessageId);
                draftText = pendingDraft;
                burnAfterReadingDraftMode = pendingBurn;
                replyToMessageId = pendingReplyMessageId;
                replyToSummary = pendingReplySummary;
                if (messageInput != null) {
                    messageInput.setText(pendingDraft);
                    messageInput.setEnabled(true);
                }
                updateInlineSendButtonVisibility();
                if (!TextUtils.isEmpty(tempMessageId) && root != null && !isImagePreviewVisible()) {
                    refreshMessagesOrRebuild(root.getContext());
                }
                Toast.makeText(context, userFacingPrivateChatError(error.text), Toast.LENGTH_SHORT).show();
                return;
            }
            boolean shouldClearPending =  TextUtils.isEmpty(tempMessageId);
            if (shouldClearPending) {
                draftText = "";
                clearReplyTarget();
            }
            boolean realMessageApplied = applySuccessfulTextSend(context, draftTextBeforeSend, sendStartedAt, response,
                    pendingReplyMessageId, pendingReplySummary, tempMessageId);
            if (!realMessageApplied && pendingBurn) {
                burnAfterReadingDraftMode = true;
            }
            if (messageInput != null) {
                messageInput.setText(!realMessageApplied ? draftText : "");
                messageInput.setEnabled(true);
            }
            updateInlineSendButtonVisibility();
            if (realMessageApplied) {
                chatHistoryLoaded = false;
                scheduleChatHistoryRefresh(900L);
            }
        });
    }

    @Override
    public void onActivityResultFragment(int requestCode, int resultCode, Intent data) {
        super.onActivityResultFragment(requestCode, resultCode, data);
        // camera capture
        if (requestCode == REQUEST_TAKE_CHAT_PHOTO) {
            Context context = root == null ? null : root.getContext();
            String pendingCameraPath = pendingCameraPhotoPath;
            pendingCameraPhotoPath = null;
            if (resultCode != Activity.RESULT_OK) {
                if (context != null) Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                return;
            }
            if (TextUtils.isEmpty(pendingCameraPath)) {
                if (context != null) Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                return;
            }
            File photoFile = new File(pendingCameraPath);
            if (!photoFile.exists() || photoFile.length() <= 0) {
                if (context != null) Toast.makeText(context,  StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                return;
            }
            if (context != null) {
                String cameraPath = pendingCameraPath;
                GatPhotoSendPreviewDialog.show(this, context, cameraPath, null,
                        sendOriginal -> sendPickedPhoto(cameraPath, null, sendOriginal));
            }
            return;
        }
        // custom emoji picked
        if (requestCode == REQUEST_PICK_CUSTOM_EMOJI) {
            Context context = root == null ? null : root.getContext();
            if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
                if (context != null && resultCode != Activity.RESULT_CANCELED) {
                    Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                }
                return;
            }
            Uri uri = data.getData();
            try {
                if ((data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0) {
                    ApplicationLoader.applicationContext.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            } catch (Exception ignored) {
            }
            if (context != null) saveCustomEmojiFromUri(context, uri);
            return;
        }
        // file picked
        if (requestCode == REQUEST_PICK_CHAT_FILE) {
            Context context = root == null ? null : root.getContext();
            if (resultCode != Activity.RESULT_OK) {
                if (context != null) Toast.makeText(context,  StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                return;
            }
            if (data == null || data.getData() == null) {
                if (context != null) Toast.makeText(context,  StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                return;
            }
            Uri uri = data.getData();
            try {
                if ((data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0) {
                    ApplicationLoader.applicationContext.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            } catch (Exception ignored) {
            }
            sendPickedFile(uri);
            return;
        }
        // photos picked from the gallery
        if (requestCode != REQUEST_PICK_CHAT_PHOTO) return;
        Context context = root == null ? null : root.getContext();
        if (resultCode != Activity.RESULT_OK) {
            if (context != null) Toast.makeText(context, StringDecoder._se_v1("").intern() , Toast.LENGTH_SHORT).show();
            return;
        }
        ArrayList<Uri> selectedUris = selectedPhotoUris(data);
        if (selectedUris.isEmpty()) {
            if (context != null) Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        persistSelectedPhotoAccess(data, selectedUris);
        if (context != null) {
            GatPhotoSendPreviewDialog.show(this, context, null, selectedUris.get(0), selectedUris.size(),
                    sendOriginal -> {
                        for (Uri uri : selectedUris) {
                            sendPickedPhoto(null, uri, sendOriginal);
                        }
                    });
        }
    }

    @Override
    public boolean onBackPressed(boolean canceling) {
        if (multiSelectMode) {
            if (canceling) {
                exitMultiSelectMode();
                if (root != null) rebuild(root.getContext());
            }
            return false;
        }
        if (shareCardPickerOverlay != null) {
            if (canceling) hideShareCardPicker();
            return false;
        }
        if (burnAfterReadingOverlay != null) {
            if (canceling) hideBurnAfterReadingOverlay(true);
            return false;
        }
        if (redPacketOverlay != null) {
            if (canceling) hideRedPacketOverlay();
            return false;
        }
        if (imagePreviewOverlay != null) {
            if (canceling) hideImagePreview();
            return false;
        }
        return super.onBackPressed(canceling);
    }

    @Override
    public void onFragmentDestroy() {
        stopChatAutoRefresh();
        unregisterNativeChatObservers();
        cancelVoiceRecording();
        super.onFragmentDestroy();
    }

    @Override
    public void onRequestPermissionsResultFragment(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResultFragment(requestCode, permissions, grantResults);
        // camera permission
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            Context context = root == null ? null : root.getContext();
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (context != null) openCameraEntry(context);
            } else if (context != null) {
                Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // private call permission
        if (requestCode != REQUEST_RECORD_AUDIO) return;
        Context context = root == null ? null : root.getContext();
        boolean openVoice = pendingVoiceCallAfterPermission;
        boolean openVideo = pendingVideoCallAfterPermission;
        pendingVoiceCallAfterPermission = false;
        pendingVideoCallAfterPermission = false;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (context != null) {
                if (openVoice) {
                    openPrivateCallEntry(context, openVideo);
                } else {
                    Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                }
            }
        } else if (context != null) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        chatInfoNavigationInProgress = false;
        if (root != null
                   && appliedAppearanceRevision != GatChatAppearanceSettings.getRevision(currentAccount)) {
            rebuild(root.getContext());
        }
        if (isIsolatedMessagePreview()) {
            GatLockPasswordController.updateFloatingLockButton(gatLockButton);
            return;
        }
        registerNativeChatObservers();
        requestNativeChatMessages(false,StringDecoder._se_v1("").intern());
        loadMessageActionPermissions(true);
        loadPrivateChatSettings(true);
        refreshTopBarIdentity();
        pruneHiddenMessagesAndRefresh();
        markCurrentChatRead(false);
        markBusinessDialogRead(false);
        startChatAutoRefresh();
        GatLockPasswordController.updateFloatingLockButton(gatLockButton);
    }

    public GatChatActivity setFinanceOrderCardForQa() {
        qaFinanceOrderCardPreview = true;
        qaMatchPsdMessages = false;
        peerUserId = 920387028241L;
        peerDisplayUid =StringDecoder._se_v1("").intern() ;
        peerName =  peerRemark = StringDecoder._se_v1("").intern() ;
        chatHistoryLoaded = true;
        return this;
    }

 public GatChatActivity setFocusInputOnCreateForQa(boolean enabled) {
        qaFocusInputOnCreate = enabled;
        return this;
    }

    public GatChatActivity setInitialLongPressModeForQa(String key) {
        qaMatchPsdMessages = true;
        panelMode = PANEL_NONE;
        if (StringDecoder._se_v1("").intern().equals(key)) longPressMode = 1;
        else if (StringDecoder._se_v1("").intern().equals(key)) longPressMode = 2;
        else if (StringDecoder._se_v1("").intern().equals(key)) longPressMode = 3;
        else if (StringDecoder._se_v1("").intern().equals(key)) longPressMode = 4;
        else if (StringDecoder._se_v1("").intern().equals(key)) longPressMode = 7;
        else if (StringDecoder._se_v1("").intern().equals(key)) longPressMode = 8;
        else if (StringDecoder._se_v1("").intern().equals(key)) longPressMode = 5;
        else if (StringDecoder._se_v1("").intern().equals(key)) longPressMode = 6;
        return this;
    }

    public GatChatActivity setInitialPanelForQa(String key) {
        qaMatchPsdMessages = true;
        applyInitialPanel(key);
        return this;
    }

    public GatChatActivity setInitialPanelForRealDebug(String key) {
        qaMatchPsdMessages = false;
        applyInitialPanel(key);
        return this;
    }

    public GatChatActivity setNativeMessageLayoutForQa() {
        qaNativeMessageLayoutPreview = true;
        qaMatchPsdMessages = false;
        peerUserId = 920387028241L;
        peerDisplayUid =StringDecoder._se_v1("").intern() ;
        peerName =  peerRemark = StringDecoder._se_v1("").intern() ;
        peerAvatarKey = StringDecoder._se_v1("").intern() ;
        chatHistoryLoaded = true;
        return this;
    }

 public GatChatActivity setPeer(long userId, String displayUid, String name, String remark) {
        peerUserId = userId;
        peerDisplayUid = displayUid == null ? ""  : displayUid;
        peerName = name == null ? "" : name;
        peerRemark = remark == null ? "" : remark;
        return this;
    }

    public GatChatActivity setPeerAvatarKey(String avatarKey) {
        peerAvatarKey = avatarKey == null ? "" : avatarKey.trim();
        return this;
    }

    public GatChatActivity setPhoneCallHistoryForQa() {
        qaPhoneCallHistoryPreview = true;
        qaMatchPsdMessages = false;
        peerUserId = 920387028241L;
        peerDisplayUid = StringDecoder._se_v1("").intern();
        peerName = StringDecoder._se_v1("").intern();
        peerRemark = peerName;
        chatHistoryLoaded = true;
        return this;
    }

    public GatChatActivity setTransferCardForQa(String memo) {
        qaTransferCardPreview = true;
        qaMatchPsdMessages = false;
        qaTransferCardMemo = memo == null ? "" : memo.trim();
        peerUserId = 920387028241L;
        peerDisplayUid = StringDecoder._se_v1("").intern();
        peerName = StringDecoder._se_v1("").intern();
        peerRemark = peerName;
        chatHistoryLoaded = true;
        return this;
    }

    @Override
    public boolean shouldDimParentTabs() {
        return MainTabsActivity.TabFragmentDelegate.super.shouldDimParentTabs();
    }

    @Override
    public String toString() {
        return StringDecoder._se_v1("").intern();
    }

    private static class MediaLabel {
        final String text;
        final String type;
        final String durationText;

        MediaLabel(String text, String type) {
            this(text, type, "");
        }

        MediaLabel(String text, String type, String durationText) {
            this.text = text;
            this.type = type;
            this.durationText = durationText;
        }
    }

    private static class ChatMessageItem {
        final String messageType;
        final String content;
        final String replySummary;
        final String timeText;
        final String durationText;
        final boolean outgoing;
        final int date;
        final int localOrder;
        final String messageId;
        final MessageObject playbackMessage;
        final TLRPC.Message sourceMessage;
        private boolean qaUseCustomPhoto;
        private ContactCardPayload contactCardPayload;
        private GroupCardPayload groupCardPayload;
        private TransferPayload transferPayload;
        private RedPacketPayload redPacketPayload;
        private FinanceOrderPayload financeOrderPayload;
        private NativeTextBubbleMetrics cachedTextBubbleMetrics;
        private float cachedTextBubbleScaleFactor;
        private float cachedTextBubbleFontScale;

        private MessageObject nativeMessageObject;

        ChatMessageItem(String messageId, String messageType, String content, String replySummary, String timeText, String durationText, boolean outgoing, int date, int localOrder, MessageObject playbackMessage, TLRPC.Message sourceMessage) {
            this.messageId = messageId;
            this.messageType = messageType;
            this.content = content;
            this.replySummary = replySummary;
            this.timeText = timeText;
            this.durationText = durationText;
            this.outgoing = outgoing;
            this.date = date;
            this.localOrder = localOrder;
            this.playbackMessage = playbackMessage;
            this.sourceMessage = sourceMessage;
        }

        private static String formatCallDurationText(int durationSeconds) {
            int safeSeconds = Math.max(0, durationSeconds);
            int hours = safeSeconds / 3600;
            int minutes = (safeSeconds % 3600) / 60;
            int seconds = safeSeconds % 60;
            if (hours > 0) {
                return String.format(Locale.US, StringDecoder._se_v1("").intern(), hours, minutes, seconds);
            }
            return String.format(Locale.US, StringDecoder._se_v1("").intern(), minutes, seconds);
        }

        private static String formatDurationText(double durationSeconds) {
            int safeSeconds = Math.max(0, (int) Math.round(durationSeconds));
            if (safeSeconds <= 0) {
                return "";
            }
            int hours = safeSeconds / 3600;
            int minutes = (safeSeconds % 3600) / 60;
            int seconds = safeSeconds % 60;
            if (hours > 0) {
                return String.format(Locale.US, StringDecoder._se_v1("").intern(), hours, minutes, seconds);
            }
            return String.format(Locale.US, StringDecoder._se_v1("").intern(), minutes, seconds);
        }

        static ChatMessageItem from(TLRPC.Message message) {
            if (message == null || message instanceof TLRPC.TL_messageEmpty || message.id == 0) {
                return null;
            }
            TLRPC.TL_messageActionPhoneCall phoneCallAction = message.action instanceof TLRPC.TL_messageActionPhoneCall ? (TLRPC.TL_messageActionPhoneCall) message.action : null;
            String messageType = StringDecoder._se_v1("").intern();
            MediaLabel mediaLabel = new MediaLabel("", messageType);
            // media types that get a playable MessageObject
            String playableType = StringDecoder._se_v1("").intern();
            String otherPlayableType = StringDecoder._se_v1("").intern();
            String content;
            if (phoneCallAction != null) {
                content = phoneCallContent(message.out, phoneCallAction);
                messageType = StringDecoder._se_v1("").intern();
            } else {
                content = message.message == null ? "" : message.message.trim();
                mediaLabel = mediaLabel(message.media);
                if (TextUtils.isEmpty(content)) {
                    content = mediaLabel.text;
                    messageType = mediaLabel.type;
                } else {
                    if (otherPlayableType.equals(mediaLabel.type) || playableType.equals(mediaLabel.type) || StringDecoder._se_v1("").intern().equals(mediaLabel.type)) {
                        messageType = mediaLabel.type;
                    }
                }
            }
            if (TextUtils.isEmpty(content)) {
                return null;
            }
            String timeText = "";
            if (message.date > 0) {
                SimpleDateFormat formatter = new SimpleDateFormat(StringDecoder._se_v1("").intern(), Locale.getDefault());
                timeText = formatter.format(new Date(message.date * 1000L));
            }
            MessageObject playbackMessage = null;
            if (otherPlayableType.equals(messageType) || playableType.equals(messageType)) {
                playbackMessage = new MessageObject(UserConfig.selectedAccount, message, false, true);
            }
            String replySummary = replySummary(message.reply_to);
            return new ChatMessageItem(String.valueOf(message.id), messageType, content, replySummary, timeText, mediaLabel.durationText, message.out, message.date, message.id, playbackMessage, message);
        }

        private static MediaLabel mediaLabel(TLRPC.MessageMedia media) {
            if (media == null || media instanceof TLRPC.TL_messageMediaEmpty) {
                return new MediaLabel("", StringDecoder._se_v1("").intern());
            }
            String fileType = StringDecoder._se_v1("").intern();
            String imageType = StringDecoder._se_v1("").intern();
            String imageText = StringDecoder._se_v1("").intern();
            if (media instanceof TLRPC.TL_messageMediaDocument) {
                TLRPC.TL_messageMediaDocument documentMedia = (TLRPC.TL_messageMediaDocument) media;
                if (documentMedia.document != null) {
                    for (TLRPC.DocumentAttribute attribute : documentMedia.document.attributes) {
                        if (attribute instanceof TLRPC.TL_documentAttributeAudio) {
                            TLRPC.TL_documentAttributeAudio audio = (TLRPC.TL_documentAttributeAudio) attribute;
                            if (audio.voice) {
                                return new MediaLabel(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), formatDurationText(audio.duration));
                            }
                            return new MediaLabel(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), formatDurationText(audio.duration));
                        }
                    }
                    if (GatChatActivity.isImageDocument(documentMedia.document)) {
                        return new MediaLabel(imageText, imageType);
                    }
                    String fileName = FileLoader.getDocumentFileName(documentMedia.document);
                    if (TextUtils.isEmpty(fileName)) {
                        fileName = StringDecoder._se_v1("").intern();
                    }
                    String sizeText = documentMedia.document.size > 0L ? AndroidUtilities.formatFileSize(documentMedia.document.size) : StringDecoder._se_v1("").intern();
                    return new MediaLabel(fileName, fileType, sizeText);
                }
            }

            String className = media.getClass().getSimpleName().toLowerCase(Locale.US);
            if (className.contains(StringDecoder._se_v1("").intern())) {
                return new MediaLabel(imageText, imageType);
            }
            if (className.contains(StringDecoder._se_v1("").intern())) {
                return new MediaLabel(StringDecoder._se_v1("").intern(), fileType);
            }
            String matchedType = StringDecoder._se_v1("").intern();
            if (className.contains(matchedType)) {
                return new MediaLabel(StringDecoder._se_v1("").intern(), matchedType);
            }
            if (className.contains(StringDecoder._se_v1("").intern()) || className.contains(StringDecoder._se_v1("").intern())) {
                return new MediaLabel(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            }
            String nextMatchedType = StringDecoder._se_v1("").intern();
            if (className.contains(nextMatchedType)) {
                return new MediaLabel(StringDecoder._se_v1("").intern(), nextMatchedType);
            }
            if (className.contains(StringDecoder._se_v1("").intern())) {
                return new MediaLabel(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            }
            return new MediaLabel(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
        }

        private TLRPC.TL_messageActionPhoneCall phoneCallAction() {
            return sourceMessage != null && sourceMessage.action instanceof TLRPC.TL_messageActionPhoneCall
                    ? (TLRPC.TL_messageActionPhoneCall) sourceMessage.action
                    : null;
        }

        private static String phoneCallContent(boolean useOutgoing, TLRPC.TL_messageActionPhoneCall action) {
            boolean missed = action.reason instanceof TLRPC.TL_phoneCallDiscardReasonMissed;
            boolean busy = action.reason instanceof TLRPC.TL_phoneCallDiscardReasonBusy;
            // flag 2 marks a call that carries a duration
            boolean connected = (action.flags & 2) != 0;
            if (missed || busy || !connected) {
                if (useOutgoing) {
                    return missed
                            ? (action.video ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern())
                            : (action.video ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
                }
                if (missed) {
                    return action.video ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern();
                }
                if (busy) {
                    return action.video ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern();
                }
                return action.video ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern();
            }
            return (action.video ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern()) + formatCallDurationText(action.duration);
        }

        private static String replySummary(TLRPC.MessageReplyHeader replyHeader) {
            if (replyHeader == null || replyHeader.reply_to_msg_id <= 0) {
                return "";
            }
            String quote = replyHeader.quote_text == null ? "" : replyHeader.quote_text.trim();
            if (!TextUtils.isEmpty(quote)) {
                quote = quote.replace('\n', ' ');
                if (quote.length() > 24) {
                    quote = quote.substring(0, 24) + StringDecoder._se_v1("").intern();
                }
                return quote;
            }
            return StringDecoder._se_v1("").intern() + replyHeader.reply_to_msg_id;
        }

        boolean hasReplySummary() {
            return !TextUtils.isEmpty(replySummary);
        }

        boolean hasDuration() {
            return !TextUtils.isEmpty(durationText);
        }
        boolean isPlayableAudio() { return (StringDecoder._se_v1("").intern().equals(messageType) || StringDecoder._se_v1("").intern().equals(messageType)) && playbackMessage != null; }

        boolean isVoiceMessage() { return StringDecoder._se_v1("").intern().equals(messageType) && playbackMessage != null; }

        boolean isFile() { return StringDecoder._se_v1("").intern().equals(messageType); }

        boolean isImage() { return StringDecoder._se_v1("").intern().equals(messageType); }

        boolean isContactCard() { return contactCardPayload() != null; }

        boolean isRecallNotice() { return !TextUtils.isEmpty(content) && content.startsWith(StringDecoder._se_v1("").intern()); }

        boolean isGroupCard() { return groupCardPayload() != null; }

        boolean hasImageMedia() { return isImage() && GatChatActivity.hasImageMedia(sourceMessage); }

        boolean isTransfer() { return transferPayload() != null; }

        boolean isRedPacket() { return redPacketPayload() != null; }

        boolean isFinanceOrder() { return financeOrderPayload() != null; }

        boolean isPhoneCall() { return StringDecoder._se_v1("").intern().equals(messageType) && sourceMessage != null && sourceMessage.action instanceof TLRPC.TL_messageActionPhoneCall; }

        boolean isVideoPhoneCall() { TLRPC.TL_messageActionPhoneCall action = phoneCallAction(); return action != null && action.video; }

        boolean isCompactPhoneCall() { return isPhoneCall() && content.length() <= 3; }

        boolean isShakeMessage() { return GatChatActivity.isShakeMessageContent(content); }

        boolean isBurnAfterReading() { return GatChatActivity.isBurnAfterReadingContent(content); }

        String recallNoticeText() { return isRecallNotice() ? content.substring(6).trim() : content; }

        ContactCardPayload contactCardPayload() {
            if (contactCardPayload == null) {
                contactCardPayload = ContactCardPayload.parse(content);
            }
            return contactCardPayload;
        }

        GroupCardPayload groupCardPayload() {
            if (groupCardPayload == null) {
                groupCardPayload = GroupCardPayload.parse(content);
            }
            return groupCardPayload;
        }

        RedPacketPayload redPacketPayload() {
            if (redPacketPayload == null) {
                redPacketPayload = RedPacketPayload.parse(content);
            }
            return redPacketPayload;
        }

        TransferPayload transferPayload() {
            if (transferPayload == null) {
                transferPayload = TransferPayload.parse(content);
            }
            return transferPayload;
        }

        FinanceOrderPayload financeOrderPayload() {
            if (financeOrderPayload == null) {
                financeOrderPayload = FinanceOrderPayload.parse(content);
            }
            return financeOrderPayload;
        }

        int phoneCallBubbleWidthPx() { return isCompactPhoneCall() ? 416 : 650; }
    }

    private static class VoiceWaveformView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private byte[] waveform;
        private int fallbackSeed;
        private float progress;
        private int idleColor;
        private int progressColor;

        VoiceWaveformView(Context context) {
            super(context);
        }

        void setWaveform(byte[] waveform, int fallbackSeed) {
            this.waveform = waveform;
            this.fallbackSeed = fallbackSeed;
            invalidate();
        }

        void setProgress(float progress) {
            this.progress = Math.max(0f, Math.min(1f, progress));
            invalidate();
        }

        void setColors(int idleColor, int progressColor) {
            this.idleColor = idleColor;
            this.progressColor = progressColor;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int step = Math.max(1, AndroidUtilities.dp(3));
            int barWidth = Math.max(1, AndroidUtilities.dp(2));
            int bars = Math.max(1, getWidth() / step);
            float centerY = getHeight() / 2f;
            float minHeight = Math.max(2f, AndroidUtilities.dpf2(3f));
            float maxHeight = Math.max(minHeight, getHeight() - AndroidUtilities.dpf2(3f));
            int activeBars = Math.round(bars * progress);
            for (int i = 0; i < bars; i++) {
                float level = waveformLevel(i, bars);
                float height = minHeight + (maxHeight - minHeight) * level;
                float left = i * step;
                float top = centerY - height / 2f;
                float right = left + barWidth;
                float bottom = centerY + height / 2f;
                paint.setColor(i < activeBars ? progressColor : idleColor);
                canvas.drawRoundRect(left, top, right, bottom, barWidth / 2f, barWidth / 2f, paint);
            }
        }

        // Reads a 5-bit packed sample for the bar, or a pseudo-random level when no waveform is set.
        private float waveformLevel(int index, int bars) {
            int valueCount = waveform == null ? 0 : (waveform.length * 8) / 5;
            if (valueCount > 0) {
                int source = Math.min(valueCount - 1, Math.max(0, Math.round((index + 0.5f) * valueCount / bars)));
                int bitOffset = source * 5;
                int byteIndex = bitOffset / 8;
                int bitIndex = bitOffset % 8;
                int value = (waveform[byteIndex] & 0xFF) >>> bitIndex;
                if (bitIndex > 3 && byteIndex + 1 < waveform.length) {
                    value |= (waveform[byteIndex + 1] & 0xFF) << (8 - bitIndex);
                }
                return Math.max(0.08f, Math.min(1f, (value & 31) / 31f));
            }
            int mixed = fallbackSeed * 1103515245 + (index + 17) * 12345;
            return 0.15f + 0.85f * (((mixed >>> 16) & 0x7fff) / 32767f);
        }
    }

    static class RedPacketPayload {
        final String redPacketId;
        final String greeting;
        final String amountDisplay;

        private RedPacketPayload(String id, String rawGreeting, String rawAmount) {
            this.redPacketId = id;
            this.greeting = TextUtils.isEmpty(rawGreeting) ? StringDecoder.decode("").intern() : rawGreeting;
            this.amountDisplay = TextUtils.isEmpty(rawAmount) ? StringDecoder.decode("").intern() : rawAmount.replace(StringDecoder.decode("").intern(), StringDecoder.decode("").intern());
        }

        /**
         * 从消息文本中解析红包信息
         */
        static RedPacketPayload parse(String messageText) {
            if (TextUtils.isEmpty(messageText)) {
                return null;
            }
            String text = messageText.trim();
            if (!text.startsWith(StringDecoder.decode("").intern())) {
                return null;
            }
            String content = text.substring(4).trim();
            int redPacketIdIndex = content.indexOf(StringDecoder.decode("").intern());
            String redPacketId = "";
            if (redPacketIdIndex >= 0) {
                redPacketId = content.substring(redPacketIdIndex + 3).trim();
                content = content.substring(0, redPacketIdIndex).trim();
            }
            int amountIndex = Math.max(content.lastIndexOf(StringDecoder.decode("").intern()), content.lastIndexOf(StringDecoder.decode("").intern()));
            if (amountIndex >= 0) {
                String greeting = content.substring(0, amountIndex).trim();
                String remainder = content.substring(amountIndex).trim();
                int firstSpace = remainder.indexOf(' ');
                String amountDisplay = firstSpace > 0 ? remainder.substring(0, firstSpace).trim() : remainder;
                return new RedPacketPayload(redPacketId, greeting, amountDisplay);
            }
            return new RedPacketPayload(redPacketId, content, "");
        }

        /**
         * 生成红包的状态文字
         */
        String displayStatusLine(boolean claimed) {
            String status = claimed ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern();
            if (TextUtils.isEmpty(amountDisplay)) {
                return status;
            }
            return amountDisplay + StringDecoder.decode("").intern() + status;
        }

    }

    static class FinanceOrderPayload {
        final String cardId;
        final String orderNo;
        final String kind;
        final String amount;
        final String method;

        private FinanceOrderPayload(
            String rawCardId,
            String rawOrderNo,
            String rawKind,
            String rawAmount,
            String rawMethod
        ) {
            cardId = rawCardId == null ? "" : rawCardId.trim();
            orderNo = rawOrderNo == null ? "" : rawOrderNo.trim();
            String packetKind = StringDecoder.decode("").intern();
            kind = packetKind.equalsIgnoreCase(rawKind) ? packetKind : StringDecoder.decode("").intern();
            amount = TextUtils.isEmpty(rawAmount) ? StringDecoder.decode("").intern() : rawAmount.trim();
            method = TextUtils.isEmpty(rawMethod) ? StringDecoder.decode("").intern() : rawMethod.trim();
        }

        /**
         * 从金融订单消息文本中解析订单信息
         */
        static FinanceOrderPayload parse(String text) {
            if (TextUtils.isEmpty(text)) {
                return null;
            }
            String trimmed = text.trim();
            if (!trimmed.startsWith(StringDecoder.decode("").intern())) {
                return null;
            }
            String body = trimmed.substring(6).trim();
            try {
                JSONObject jsonObject = new JSONObject(body);
                String cardId = jsonObject.optString(StringDecoder.decode("").intern(), "");
                String orderNo = jsonObject.optString(StringDecoder.decode("").intern(), "");
                if (TextUtils.isEmpty(cardId) || TextUtils.isEmpty(orderNo)) {
                    return null;
                }
                return new FinanceOrderPayload(
                    cardId,
                    orderNo,
                    jsonObject.optString(StringDecoder.decode("").intern(), StringDecoder.decode("").intern()),
                    jsonObject.optString(StringDecoder.decode("").intern(), StringDecoder.decode("").intern()),
                    jsonObject.optString(StringDecoder.decode("").intern(), StringDecoder.decode("").intern())
                );
            } catch (Exception ignored) {
                return null;
            }
        }

        String amountDisplay() {
            String prefix = StringDecoder.decode("").intern();
            if (amount.startsWith(prefix) || amount.startsWith(StringDecoder.decode("").intern())) {
                return amount;
            }
            return prefix + amount;
        }

        boolean isWithdraw() {
            return StringDecoder.decode("").intern().equals(kind);
        }
    }

    private static class FinanceOrderRuntimeState {
        boolean loaded;
        boolean loading;
        long lastRequestMs;
        String error = "";
        String status = StringDecoder.decode("").intern();
        String amountDisplay = "";
        String realName = StringDecoder.decode("").intern();
        String account = "";
        String time = "";
        String peerName = StringDecoder.decode("").intern();
        String viewerRole = "";
        String method = "";
        final ArrayList<String> allowedActions = new ArrayList<>();

        boolean allows(String action) {
            if (StringDecoder.decode("").intern().equals(action) && !StringDecoder.decode("").intern().equals(viewerRole)) {
                return false;
            }
            return allowedActions.contains(action);
        }

        void apply(JSONObject data) {
            if (data == null) {
                return;
            }
            loaded = true;
            error = "";
            status = data.optString(StringDecoder.decode("").intern(), status);
            amountDisplay = data.optString(StringDecoder.decode("").intern(), amountDisplay);
            realName = data.optString(StringDecoder.decode("").intern(), realName);
            account = data.optString(StringDecoder.decode("").intern(), account);
            time = data.optString(StringDecoder.decode("").intern(), time);
            peerName = data.optString(StringDecoder.decode("").intern(), peerName);
            viewerRole = data.optString(StringDecoder.decode("").intern(), viewerRole);
            method = data.optString(StringDecoder.decode("").intern(), method);
            allowedActions.clear();
            JSONArray actions = data.optJSONArray(StringDecoder.decode("").intern());
            if (actions == null) {
                return;
            }
            for (int i = 0; i < actions.length(); i++) {
                String action = actions.optString(i, "");
                if (!TextUtils.isEmpty(action)) {
                    allowedActions.add(action);
                }
            }
        }

        JSONObject toJson(FinanceOrderPayload message) {
            JSONObject object = new JSONObject();
            try {
                object.put(StringDecoder.decode("").intern(), message.cardId);
                object.put(StringDecoder.decode("").intern(), message.orderNo);
                object.put(StringDecoder.decode("").intern(), message.orderNo);
                object.put(StringDecoder.decode("").intern(), message.kind);
                object.put(StringDecoder.decode("").intern(), status);
                object.put(StringDecoder.decode("").intern(), message.amount);
                object.put(StringDecoder.decode("").intern(), TextUtils.isEmpty(amountDisplay) ? message.amountDisplay() : amountDisplay);
                object.put(StringDecoder.decode("").intern(), realName);
                object.put(StringDecoder.decode("").intern(), account);
                object.put(StringDecoder.decode("").intern(), time);
                object.put(StringDecoder.decode("").intern(), peerName);
                object.put(StringDecoder.decode("").intern(), viewerRole);
                object.put(StringDecoder.decode("").intern(), TextUtils.isEmpty(method) ? message.method : method);
            } catch (Exception ignored) {
            }
            return object;
        }
    }

    private static class VoicePlaybackBinding {
        final ChatMessageItem item;
        final ImageView playIcon;
        final VoiceWaveformView waveform;
        final TextView duration;

        VoicePlaybackBinding(ChatMessageItem item, ImageView playIcon, VoiceWaveformView waveform, TextView duration) {
            this.item = item;
            this.playIcon = playIcon;
            this.waveform = waveform;
            this.duration = duration;
        }

        void update() {
            if (item == null || item.playbackMessage == null) {
                return;
            }
            MediaController controller = MediaController.getInstance();
            boolean playing = controller.isPlayingMessage(item.playbackMessage);
            boolean active = playing && !controller.isMessagePaused();
            playIcon.setImageResource(active ? R.drawable.msg_round_pause_m : R.drawable.msg_round_play_m);
            playIcon.setColorFilter(Color.WHITE);
            waveform.setProgress(playing ? item.playbackMessage.audioProgress : 0f);
            if (playing && item.playbackMessage.audioProgressSec > 0) {
                duration.setText(ChatMessageItem.formatDurationText(item.playbackMessage.audioProgressSec));
            } else {
                duration.setText(item.durationText);
            }
        }
    }

    private static class RedPacketRuntimeState {
        String status = "";
        String message = "";
        String redPacketId = "";
        String amountDisplay = "";
        String greeting = "";
        String senderName = "";
        String time = "";
        long senderUserId;
        int count = 1;
        int openedCount;
        boolean opened;
        boolean finished;
        boolean detailLoaded;
        String receiverName = "";
        String receiverTime = "";
        String receiverAmountDisplay = "";
        String claimAmountDisplay = "";
        long lastCardDetailRequestMs;
        boolean loading;

        void apply(JSONObject data) {
            if (data == null) {
                detailLoaded = true;
                return;
            }
            detailLoaded = true;
            opened = data.optBoolean(StringDecoder.decode("").intern(), opened);
            // the key of the finished flag doubles as a finished status value
            String finishedKey = StringDecoder.decode("").intern();
            finished = data.optBoolean(finishedKey, finished);
            redPacketId = data.optString(StringDecoder.decode("").intern(), redPacketId);
            status = data.optString(StringDecoder.decode("").intern(), status);
            if (finishedKey.equalsIgnoreCase(status) || StringDecoder.decode("").intern().equalsIgnoreCase(status)) {
                finished = true;
            }
            String amountKey = StringDecoder.decode("").intern();
            String amount = data.optString(amountKey, "");
            String amountReplacement = StringDecoder.decode("").intern();
            String amountTarget = StringDecoder.decode("").intern();
            if (!TextUtils.isEmpty(amount)) {
                amountDisplay = amount.replace(amountTarget, amountReplacement);
            }
            String claimAmount = data.optString(StringDecoder.decode("").intern(), "");
            if (TextUtils.isEmpty(claimAmount)) {
                claimAmount = data.optString(amountKey, "");
            }
            if (!TextUtils.isEmpty(claimAmount)) {
                claimAmountDisplay = claimAmount.replace(amountTarget, amountReplacement);
            }
            String greetingText = data.optString(StringDecoder.decode("").intern(), "");
            if (!TextUtils.isEmpty(greetingText)) {
                greeting = greetingText;
            }
            String name = data.optString(StringDecoder.decode("").intern(), "");
            if (!TextUtils.isEmpty(name)) {
                senderName = name;
            }
            senderUserId = data.optLong(StringDecoder.decode("").intern(), senderUserId);
            String timeKey = StringDecoder.decode("").intern();
            String packetTime = data.optString(timeKey, "");
            if (!TextUtils.isEmpty(packetTime)) {
                time = packetTime;
            }
            count = Math.max(1, data.optInt(StringDecoder.decode("").intern(), count));
            openedCount = Math.max(0, data.optInt(StringDecoder.decode("").intern(), openedCount));
            JSONArray receives = data.optJSONArray(StringDecoder.decode("").intern());
            if (receives != null && receives.length() > 0) {
                JSONObject first = receives.optJSONObject(0);
                if (first != null) {
                    receiverName = first.optString(StringDecoder.decode("").intern(), receiverName);
                    receiverTime = first.optString(timeKey, receiverTime);
                    String receiverAmount = first.optString(amountKey, receiverAmountDisplay);
                    if (!TextUtils.isEmpty(receiverAmount)) {
                        receiverAmountDisplay = receiverAmount.replace(amountTarget, amountReplacement);
                    }
                }
            }
        }

        boolean isExpired() {
            return StringDecoder.decode("").intern().equalsIgnoreCase(status);
        }
    }

    static class TransferPayload {
        final String orderId;
        final String amountDisplay;
        final String targetName;
        final String targetUserId;
        final String memo;
        final boolean memoExplicit;

        private TransferPayload(String orderId, String amountDisplay, String targetName, String targetUserId, String memo, boolean memoExplicit) {
            this.orderId = orderId;
            this.amountDisplay = TextUtils.isEmpty(amountDisplay) ? StringDecoder.decode("").intern() : amountDisplay.replace(StringDecoder.decode("").intern(), StringDecoder.decode("").intern());
            this.targetName = TextUtils.isEmpty(targetName) ? StringDecoder.decode("").intern() : targetName;
            this.targetUserId = targetUserId == null ? "" : targetUserId.trim();
            this.memo = memo == null ? "" : memo.trim();
            this.memoExplicit = memoExplicit;
        }

        static TransferPayload parse(String text) {
            if (TextUtils.isEmpty(text)) {
                return null;
            }
            String rawText = text.trim();
            if (!rawText.startsWith(StringDecoder.decode("").intern())) {
                return null;
            }
            // fields are cut off the end of the body one by one: order, memo, uid, amount, target
            String body = rawText.substring(4).trim();
            int orderIndex = body.indexOf(StringDecoder.decode("").intern());
            String orderId = "";
            if (orderIndex >= 0) {
                orderId = body.substring(orderIndex + 3).trim();
                body = body.substring(0, orderIndex).trim();
            }
            String memo = "";
            boolean memoExplicit = false;
            int memoIndex = body.indexOf(StringDecoder.decode("").intern());
            if (memoIndex >= 0) {
                memo = body.substring(memoIndex + 4).trim();
                body = body.substring(0, memoIndex).trim();
                memoExplicit = true;
            } else {
                memoIndex = body.indexOf(StringDecoder.decode("").intern());
                if (memoIndex >= 0) {
                    memo = body.substring(memoIndex + 6).trim();
                    body = body.substring(0, memoIndex).trim();
                    memoExplicit = !StringDecoder.decode("").intern().equals(memo) && !StringDecoder.decode("").intern().equals(memo);
                }
            }
            String targetUserId = "";
            String uidToken = StringDecoder.decode("").intern();
            int uidIndex = body.indexOf(uidToken);
            if (uidIndex < 0) {
                uidToken = StringDecoder.decode("").intern();
                uidIndex = body.indexOf(uidToken);
            }
            if (uidIndex >= 0) {
                targetUserId = body.substring(uidIndex + uidToken.length()).trim();
                body = body.substring(0, uidIndex).trim();
            }
            String amountDisplay = "";
            int amountIndex = body.indexOf(StringDecoder.decode("").intern());
            int legacyAmountIndex = body.indexOf(StringDecoder.decode("").intern());
            amountIndex = Math.max(amountIndex, legacyAmountIndex);
            if (amountIndex >= 0) {
                String amountPart = body.substring(amountIndex).trim();
                int spaceIndex = amountPart.indexOf(' ');
                if (spaceIndex > 0) {
                    amountPart = amountPart.substring(0, spaceIndex).trim();
                }
                amountDisplay = amountPart;
            }
            String targetName = "";
            int arrowIndex = body.indexOf(StringDecoder.decode("").intern());
            if (arrowIndex >= 0) {
                targetName = body.substring(arrowIndex + 2).trim();
            }
            return new TransferPayload(orderId, amountDisplay, targetName, targetUserId, memo, memoExplicit);
        }

        String displayStatusLine(boolean ownMessage) {
            String action;
            if (ownMessage) {
                action = StringDecoder.decode("").intern();
            } else {
                action = StringDecoder.decode("").intern();
            }
            if (!TextUtils.isEmpty(targetName)) {
                return StringDecoder.decode("").intern() + targetName + StringDecoder.decode("").intern() + action;
            }
            return action;
        }

        boolean hasUserMemo() {
            return memoExplicit && !TextUtils.isEmpty(memo);
        }
    }

    static class ContactCardPayload {
        final long userId;
        final String displayUid;
        final String name;
        final String remarkName;
        final String avatarKey;
        final String vipLevel;

        private ContactCardPayload(long userId, String displayUid, String name, String remarkName, String avatarKey, String vipLevel) {
            this.userId = userId;
            this.displayUid = GatDisplayUid.value(displayUid);
            this.name = firstNonEmpty(name, remarkName, this.displayUid, userId > 0 ? String.valueOf(userId) : StringDecoder.decode("").intern());
            this.remarkName = remarkName == null ? "" : remarkName.trim();
            this.avatarKey = avatarKey == null ? "" : avatarKey.trim();
            this.vipLevel = vipLevel == null ? "" : vipLevel.trim();
        }

        static ContactCardPayload fromJson(JSONObject payload) {
            if (payload == null) {
                return null;
            }
            String idKey = StringDecoder.decode("").intern();
            long userId = payload.optLong(idKey, 0);
            String userIdKey = StringDecoder.decode("").intern();
            userId = payload.optLong(userIdKey, userId);
            if (userId <= 0) {
                userId = parseFlexibleLong(firstNonEmpty(
                        payload.optString(userIdKey, ""),
                        payload.optString(idKey, ""),
                        payload.optString(StringDecoder.decode("").intern(), "")
                ));
            }
            String displayUid = GatDisplayUid.value(
                    payload.optString(StringDecoder.decode("").intern(), ""),
                    payload.optString(StringDecoder.decode("").intern(), ""),
                    payload.optString(StringDecoder.decode("").intern(), ""));
            String remarkKey = StringDecoder.decode("").intern();
            String name = firstNonEmpty(
                    payload.optString(remarkKey, ""),
                    payload.optString(StringDecoder.decode("").intern(), ""),
                    payload.optString(StringDecoder.decode("").intern(), ""),
                    payload.optString(StringDecoder.decode("").intern(), ""),
                    displayUid);
            String remarkName = payload.optString(remarkKey, "");
            String avatarKey = payload.optString(StringDecoder.decode("").intern(), "");
            String vipLevel = payload.optString(StringDecoder.decode("").intern(), "");
            return new ContactCardPayload(userId, displayUid, name, remarkName, avatarKey, vipLevel);
        }

        static ContactCardPayload parse(String text) {
            if (TextUtils.isEmpty(text)) {
                return null;
            }
            String raw = text.trim();
            if (!raw.startsWith(StringDecoder.decode("").intern())) {
                return null;
            }
            String body = raw.substring(4).trim();
            if (body.startsWith("")) {
                try {
                    return fromJson(new JSONObject(body));
                } catch (Exception ignored) {
                }
            }
            if (TextUtils.isEmpty(body)) {
                return null;
            }
            return new ContactCardPayload(0, "", body, "", "", "");
        }

        String displayName() {
            return firstNonEmpty(remarkName, name, StringDecoder.decode("").intern());
        }

        String toMessageContent() {
            JSONObject payload = new JSONObject();
            try {
                payload.put(StringDecoder.decode("").intern(), StringDecoder.decode("").intern());
                payload.put(StringDecoder.decode("").intern(), userId);
                payload.put(StringDecoder.decode("").intern(), userId);
                payload.put(StringDecoder.decode("").intern(), displayUid);
                payload.put(StringDecoder.decode("").intern(), name);
                payload.put(StringDecoder.decode("").intern(), remarkName);
                payload.put(StringDecoder.decode("").intern(), avatarKey);
                payload.put(StringDecoder.decode("").intern(), vipLevel);
            } catch (Exception ignored) {
            }
            return StringDecoder.decode("").intern() + payload;
        }
    }

    static class GroupCardPayload {
        final String groupId;
        final long chatId;
        final String title;
        final int memberCount;
        final String avatarKey;

        private GroupCardPayload(String groupId, long chatId, String title, int memberCount, String avatarKey) {
            this.groupId = groupId == null ? "" : groupId.trim();
            this.chatId = chatId;
            this.title = firstNonEmpty(title, StringDecoder.decode("").intern());
            this.memberCount = Math.max(0, memberCount);
            this.avatarKey = avatarKey == null ? "" : avatarKey.trim();
        }

        static GroupCardPayload fromJson(JSONObject payload) {
            if (payload == null) {
                return null;
            }
            String firstIdValue = payload.optString(StringDecoder.decode("").intern(), "");
            String secondIdValue = payload.optString(StringDecoder.decode("").intern(), "");
            String chatIdKey = StringDecoder.decode("").intern();
            String groupId = firstNonEmpty(
                    firstIdValue,
                    secondIdValue,
                    payload.optString(chatIdKey, ""));
            long chatId = payload.optLong(chatIdKey, 0);
            if (chatId < 0) {
                chatId = -chatId;
            }
            if (chatId <= 0) {
                chatId = parseFlexibleLong(groupId);
            }
            if (TextUtils.isEmpty(groupId) && chatId > 0) {
                groupId = String.valueOf(chatId);
            }
            String title = firstNonEmpty(
                    payload.optString(StringDecoder.decode("").intern(), ""),
                    payload.optString(StringDecoder.decode("").intern(), ""),
                    StringDecoder.decode("").intern());
            int memberCount = payload.optInt(StringDecoder.decode("").intern(), 0);
            String avatarKey = payload.optString(StringDecoder.decode("").intern(), "");
            return new GroupCardPayload(groupId, chatId, title, memberCount, avatarKey);
        }

        static GroupCardPayload parse(String text) {
            if (TextUtils.isEmpty(text)) {
                return null;
            }
            String raw = text.trim();
            if (!raw.startsWith(StringDecoder.decode("").intern())) {
                return null;
            }
            String body = raw.substring(5).trim();
            if (body.startsWith("")) {
                try {
                    return fromJson(new JSONObject(body));
                } catch (Exception ignored) {
                }
            }
            if (TextUtils.isEmpty(body)) {
                return null;
            }
            return new GroupCardPayload("", 0, body, 0, "");
        }

        String displayTitle() {
            return firstNonEmpty(title, StringDecoder.decode("").intern());
        }

        String groupContextId(long currentChatId) {
            String prefix = StringDecoder.decode("").intern();
            return firstNonEmpty(groupId,
                    currentChatId > 0 ? prefix + currentChatId : "",
                    chatId > 0 ? prefix + chatId : "");
        }

        String memberLine() {
            return StringDecoder.decode("").intern();
        }

        String toMessageContent() {
            JSONObject payload = new JSONObject();
            try {
                payload.put(StringDecoder.decode("").intern(), StringDecoder.decode("").intern());
                payload.put(StringDecoder.decode("").intern(), groupId);
                payload.put(StringDecoder.decode("").intern(), chatId);
                payload.put(StringDecoder.decode("").intern(), title);
                payload.put(StringDecoder.decode("").intern(), memberCount);
                payload.put(StringDecoder.decode("").intern(), avatarKey);
            } catch (Exception ignored) {
            }
            return StringDecoder.decode("").intern() + payload;
        }
    }

    static class ChatEmojiItem {
        final long id;
        final String category;
        final String title;
        final String imageUrl;
        final String imageData;
        final String contentHash;
        final String mimeType;
        private Bitmap decodedBitmap;
        private boolean bitmapDecoded;

        ChatEmojiItem(long id, String category, String title, String imageUrl, String imageData, String mimeType, String contentHash) {
            this.id = id;
            this.category = category;
            this.title = title;
            this.imageUrl = imageUrl;
            this.imageData = imageData;
            this.mimeType = mimeType;
            this.contentHash = contentHash;
        }

        static ChatEmojiItem from(JSONObject object, String fallbackCategory) {
            String imageUrlKey;
            return new ChatEmojiItem(
                    object.optLong(StringDecoder._se_v1("").intern(), 0L),
                    object.optString(StringDecoder._se_v1("").intern(), fallbackCategory),
                    object.optString(StringDecoder._se_v1("").intern(), ""),
                    object.optString(imageUrlKey = StringDecoder._se_v1("").intern(), ""),
                    object.optString(StringDecoder._se_v1("").intern(), ""),
                    normalizeChatEmojiMime(
                            object.optString(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()),
                            object.optString(imageUrlKey, "")),
                    object.optString(StringDecoder._se_v1("").intern(), "")
            );
        }

        Bitmap bitmap() {
            // decoded lazily, only once
            if (!bitmapDecoded) {
                bitmapDecoded = true;
                if (!TextUtils.isEmpty(imageData)) {
                    try {
                        byte[] bytes = Base64.decode(imageData, Base64.DEFAULT);
                        decodedBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    } catch (Exception e) {
                        decodedBitmap = null;
                    }
                }
            }
            return decodedBitmap;
        }

        String cacheKey() {
            if (!TextUtils.isEmpty(contentHash)) return contentHash;
            String separator = StringDecoder._se_v1("").intern();
            return category + separator + id + separator + imageUrl;
        }
    }

    private static class SendCircleButton extends View {
        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path iconPath = new Path();

        SendCircleButton(Context context) {
            super(context);
            fillPaint.setColor(0xff1aad19);
            fillPaint.setStyle(Paint.Style.FILL);
            strokePaint.setColor(0x33000000);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(AndroidUtilities.dp(1));
            iconPaint.setColor(0xffffffff);
            iconPaint.setStyle(Paint.Style.FILL);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float width = getWidth();
            float height = getHeight();
            float radius = Math.min(width, height) * 0.47f;
            float cx = width / 2f;
            float cy = height / 2f;
            canvas.drawCircle(cx, cy, radius, fillPaint);
            canvas.drawCircle(cx, cy, radius - AndroidUtilities.dp(0.5f), strokePaint);

            // send arrow
            iconPath.reset();
            iconPath.moveTo(width * 0.30f, height * 0.50f);
            iconPath.lineTo(width * 0.72f, height * 0.28f);
            iconPath.lineTo(width * 0.58f, height * 0.72f);
            iconPath.lineTo(width * 0.49f, height * 0.56f);
            iconPath.lineTo(width * 0.30f, height * 0.50f);
            canvas.drawPath(iconPath, iconPaint);
        }
    }

    private class MorePanelSwipeFrameLayout extends FrameLayout {
        private float downX;
        private float downY;

        MorePanelSwipeFrameLayout(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            if (!isBottomPanelLayerTouchY(ev)) {
                return false;
            }
            return super.dispatchTouchEvent(ev);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            if (!isMorePanelActiveForSwipe()) {
                return false;
            }
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = ev.getRawX();
                    downY = ev.getRawY();
                    if (isMorePanelTouchY(ev)) {
                        requestDisallowInterceptTouchEvent(true);
                        return false;
                    }
                    return false;
                case MotionEvent.ACTION_MOVE:
                    if (!isMorePanelTouchY(ev)) return false;
                    boolean horizontal = isHorizontalMoreSwipe(ev.getRawX() - downX, ev.getRawY() - downY);
                    if (horizontal) requestDisallowInterceptTouchEvent(true);
                    return horizontal;
                default:
                    return false;
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            if (!isMorePanelActiveForSwipe()) {
                return false;
            }
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (!isMorePanelTouchY(ev)) return false;
                    downX = ev.getRawX();
                    downY = ev.getRawY();
                    requestDisallowInterceptTouchEvent(true);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    return isMorePanelTouchY(ev);
                case MotionEvent.ACTION_UP:
                    if (!isMorePanelTouchY(ev)) return false;
                    float dx = ev.getRawX() - downX;
                    float dy = ev.getRawY() - downY;
                    if (!isHorizontalMoreSwipe(dx, dy)) return false;
                    // swipe left goes from page 2 to page 6, swipe right goes back
                    if (dx < 0 && panelMode == 2) {
                        switchMorePanelPage(getContext(), 6);
                    } else if (dx > 0 && panelMode == 6) {
                        switchMorePanelPage(getContext(), 2);
                    }
                    return true;
                default:
                    return false;
            }
        }
    }
}

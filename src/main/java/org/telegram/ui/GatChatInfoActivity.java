/*
 * Builds the details screen for a private chat with one peer user and wires its settings, history
 * clearing, complaint report and profile-card navigation. `rebuild` discards every child view and
 * first tries a page made of pre-rendered slices from GatSliceStateRenderer, overlaid with live
 * avatar, name and switch views plus invisible hit areas. If too few slices come back, it falls
 * back to a view tree laid out in design units. `setPeer` must run before `createView`, which
 * starts the asynchronous settings load and profile preload; their callbacks update the fields and
 * call `rebuild` again. Settings callbacks are dropped when a newer request or another account is
 * active, and identity changes are pushed to an optional `PeerProfileDelegate`.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.decode.StringDecoder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.GatBlockedUsers;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Hosted as a tab fragment; `canParentTabsSlide` returns false, so swipes that start on this
 * screen never move the parent tabs.
 */
public class GatChatInfoActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate {
    /**
     * Reference width for all design-unit layout: `scaleFactor` is the screen width in dp divided
     * by 375, so on a 412dp-wide screen it is about 1.099, and a 48-unit row becomes round(52.7) =
     * 53.
     */
    private static final int DESIGN_WIDTH_DP = 375;
    private static final int TOP_BAR_HEIGHT_DP = 58;
    /**
     * Height reserved for the status strip in the fallback layout; the top bar, its two divider
     * lines and the title are all placed below this offset.
     */
    private static final int STATUS_OFFSET_DP = 50;
    /**
     * Added to every fallback y position by `contentY`; at 0 the design y values are used
     * unchanged.
     */
    private static final int CONTENT_OFFSET_DP = 0;
    /**
     * Layout variants of the screen. Each variant has its own rows, switch positions, hit areas
     * and slice state. The bottom action in the fallback layout cycles through them in the order
     * 0, 1, 2, 0.
     */
    private static final int MODE_ADMIN = 0;
    private static final int MODE_MEMBER_MANAGE = 1;
    private static final int MODE_MEMBER_VIEW = 2;
    private static final String DEFAULT_CHAT_ID = "";
    private static final String DEFAULT_REPORT_REASON = "";
    private static final String REPORT_MESSAGE_ID = "";

    private FrameLayout root;
    private float scaleFactor = 1f;
    /**
     * One repository per screen instance; it serves both the settings load/save calls and the
     * report submission.
     */
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    private long peerUserId;
    private String peerDisplayUid = "";
    private String peerName = "";
    private String peerRemark = "";
    /**
     * Server-reported chat states mirrored locally. The switch overlays render them, and each
     * toggle sends the opposite of the current value. A field only changes when a response
     * arrives, never optimistically.
     */
    private boolean muted;
    private boolean pinned;
    private boolean blocked;
    private boolean chatMuted;
    /**
     * Set from each settings response and defaulting to false when the response omits it.
     * `toggleBlocked` refuses to block while it is false but still allows unblocking.
     */
    private boolean canMuteChat;
    private boolean canBlock;
    /**
     * True only when the last settings load contained the can-block key. Until then
     * `toggleBlocked` shows a loading or unavailable message instead of sending a request.
     */
    private boolean blockPermissionLoaded;
    /**
     * Re-entry guards for the four asynchronous operations. Each is set before its request and
     * cleared in the callback, so repeated taps while a request is pending are ignored or answered
     * with a toast.
     */
    private boolean settingsLoading;
    private boolean settingsSaving;
    private boolean reportSubmitting;
    private boolean clearHistorySubmitting;
    /**
     * Incremented by every settings load and save. Each callback compares the value it captured,
     * so only the response to the newest request is applied and an older one arriving late cannot
     * overwrite newer state.
     */
    private int settingsGeneration;
    private int mode = MODE_MEMBER_VIEW;
    /**
     * Set by `setInitialModeForQa`. It keeps `mode` fixed when settings arrive, skips the profile
     * preload, and opens the profile card without server data.
     */
    private boolean qaInitialMode;
    private boolean reportDialogVisible;
    /**
     * Profile payload fetched by `preloadProfileCard` for the current peer. It is handed to the
     * personal-info screen so that screen can open with data, and its nickname takes precedence
     * over the one in settings responses.
     */
    private JSONObject prefetchedPersonalInfo;
    private int prefetchedPersonalInfoMode = GatPersonalInfoActivity.MODE_MEMBER_VIEW_MEMBER;
    /**
     * Prevents a second preload request while one is pending or has succeeded. It is reset on
     * failure so the next profile tap can retry.
     */
    private boolean profilePreloadStarted;
    /**
     * Marks that the user tapped the profile row and is waiting. A preload that completes while
     * this is set opens the card itself. It is cleared in `onResume`, on preload failure, and when
     * `presentFragment` refuses the new screen.
     */
    private boolean profileNavigationInProgress;
    /**
     * Forwarded unchanged to the personal-info screen.
     */
    private boolean returnToExistingChat = true;
    private PeerProfileDelegate peerProfileDelegate;

    @Override
    public View createView(Context context) {
        // The screen draws its own top bar, so the standard action bar is kept out of the
        // fragment's container.
        actionBar.setAddToContainer(false);
        // Must run before any view is built, because every size and offset helper multiplies by
        // `scaleFactor`.
        updateScaleFactor();
        root = new FrameLayout(context);
        // Hands the repository a callback that redraws this screen for the current account.
        // `rebuild` re-reads `isComplaintReportEnabled` each time it runs, so a redraw picks up
        // whether reporting is available.
        GatProtocolRepository.listenComplaintReport(currentAccount, root, () -> rebuild(context));
        // The first build shows default switch states and the passed-in identity. The settings
        // load and profile preload started next replace them asynchronously and rebuild again.
        rebuild(context);
        loadPrivateChatSettings(context);
        preloadProfileCard();
        fragmentView = root;
        return fragmentView;
    }

    /**
     * Values are stored without validation; null strings become empty so later `TextUtils.isEmpty`
     * checks and string concatenations never see null. A `userId` of 0 or below disables the
     * settings load, profile preload, toggles and history clearing.
     */
    public GatChatInfoActivity setPeer(long userId, String displayUid, String nickname, String remark) {
        peerUserId = userId;
        peerDisplayUid = displayUid == null ? "" : displayUid;
        peerName = nickname == null ? "" : nickname;
        peerRemark = remark == null ? "" : remark;
        return this;
    }

    public GatChatInfoActivity setReturnToExistingChat(boolean returnToExistingChat) {
        this.returnToExistingChat = returnToExistingChat;
        return this;
    }

    public GatChatInfoActivity setPeerProfileDelegate(PeerProfileDelegate delegate) {
        peerProfileDelegate = delegate;
        return this;
    }

    /**
     * Forces a layout variant from a string value for testing. The value is compared against
     * decoded constants. Values from the first group select `MODE_MEMBER_MANAGE`, values from the
     * second select `MODE_MEMBER_VIEW`, and anything else, including null, selects `MODE_ADMIN`.
     * Setting `qaInitialMode` here keeps later settings responses from changing the chosen mode.
     */
    public GatChatInfoActivity setInitialModeForQa(String value) {
        qaInitialMode = true;
        boolean manageValue = StringDecoder._se_v1("").intern().equals(value);
        String firstReportValue = StringDecoder._se_v1("").intern();
        String secondReportValue = StringDecoder._se_v1("").intern();
        if (manageValue || StringDecoder._se_v1("").intern().equals(value) || StringDecoder._se_v1("").intern().equals(value)) {
            mode = MODE_MEMBER_MANAGE;
        } else if (StringDecoder._se_v1("").intern().equals(value) || StringDecoder._se_v1("").intern().equals(value)
                || secondReportValue.equals(value) || StringDecoder._se_v1("").intern().equals(value)
                || firstReportValue.equals(value)) {
            mode = MODE_MEMBER_VIEW;
        } else {
            mode = MODE_ADMIN;
        }
        // Report-dialog QA states open with the complaint dialog already shown
        reportDialogVisible = secondReportValue.equals(value) || firstReportValue.equals(value);
        return this;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back from the profile card clears the in-progress flag, so the profile row
        // responds to taps again.
        profileNavigationInProgress = false;
    }

    /**
     * Recreates the whole screen from the current fields; callers change state first and then call
     * this. The complaint dialog flag is cleared when reporting is disabled, so neither layout can
     * show it. The slice page wins whenever it renders; the fallback tree is built only if it does
     * not.
     */
    private void rebuild(Context context) {
        if (!GatProtocolRepository.isComplaintReportEnabled(currentAccount)) {
            reportDialogVisible = false;
        }
        root.removeAllViews();
        root.setBackgroundColor(0xffededed);
        if (buildSlicePage(context)) {
            return;
        }
        buildTopBar(context);
        buildProfile(context);
        buildRows(context);
        buildBottomAction(context);
        if (reportDialogVisible) buildReportDialog(context);
    }

    /**
     * Works in slice source pixels, which are three times the 375-unit design width, so the full
     * screen is 1125 by 2436. While the dialog is open, state 12 is drawn first and the dialog
     * state 13 on top. Fewer than six slices counts as a failed render: the partial views are
     * removed and false sends `rebuild` to the fallback layout.
     */
    private boolean buildSlicePage(Context context) {
        List<GatSliceStateRenderer.RenderedSlice> layers = new ArrayList<>();
        if (reportDialogVisible) {
            layers.addAll(GatSliceStateRenderer.drawChatDetailState(root, context, 12));
        }
        layers.addAll(GatSliceStateRenderer.drawChatDetailState(root, context, chatInfoSliceState()));
        if (layers.size() < 6) {
            root.removeAllViews();
            return false;
        }
        // The live overlays match only the regular detail states. The dialog state hides them
        // under its own artwork, so they are added only while the dialog is closed.
        if (!reportDialogVisible) {
            applyRealProfileOverlay(context, layers);
            applySettingsSwitchOverlays(context, layers);
            applyRegularClearBothRow(context, layers);
        }
        // Views added later in a FrameLayout sit on top, so these invisible hit areas receive taps
        // above the slice images and overlays. This one covers the back arrow at the top left.
        addSliceHit(context, 30, 190, 140, 150, v -> finishFragment());
        hideSliceArea(layers, 900, 190, 200, 150);
        addSliceHit(context, 0, 360, 1125, 320, v -> openProfileCard());
        bindSettingsSliceHits(context);
        // With reporting disabled, the report row's band is hidden in the two layouts that show
        // one, and the method returns before any report hit areas are added.
        if (!GatProtocolRepository.isComplaintReportEnabled(currentAccount)) {
            if (mode == MODE_MEMBER_MANAGE) {
                hideSliceArea(layers, 0, 1280, 1125, 210);
            } else if (mode == MODE_MEMBER_VIEW && qaInitialMode) {
                hideSliceArea(layers, 0, 1460, 1125, 210);
            }
            return true;
        }
        if (reportDialogVisible) {
            // The full-screen dismiss area is added before the confirm area. The later confirm
            // view therefore wins taps inside its 257 by 110 box, and a tap anywhere else closes
            // the dialog.
            addSliceHit(context, 0, 0, 1125, 2436, v -> {
                reportDialogVisible = false;
                rebuild(context);
            });
            addSliceHit(context, 443, 1313, 257, 110, v -> submitReport(context));
        } else if (mode == MODE_MEMBER_MANAGE) {
            // The report row sits at a different height per layout: y 1280 in the manage layout
            // and y 1460 in the QA member-view layout. The regular member view has no report hit;
            // `applyRegularClearBothRow` draws its own row in that band instead.
            addSliceHit(context, 0, 1280, 1125, 210, v -> showReportDialog(context));
        } else if (mode == MODE_MEMBER_VIEW && qaInitialMode) {
            addSliceHit(context, 0, 1460, 1125, 210, v -> showReportDialog(context));
        }
        return true;
    }

    /**
     * Maps the screen state to the renderer's state numbers: 13 for the open dialog, then 11, 12
     * or 10 for the manage, member-view and admin layouts.
     */
    private int chatInfoSliceState() {
        if (reportDialogVisible) return 13;
        if (mode == MODE_MEMBER_MANAGE) return 11;
        if (mode == MODE_MEMBER_VIEW) return 12;
        return 10;
    }

    /**
     * Runs only when some identity is known. The placeholder name slice is always hidden and
     * replaced with the chat title, which prefers the remark. The avatar slice is replaced only
     * when the user is in the local cache; otherwise the placeholder picture stays.
     */
    private void applyRealProfileOverlay(Context context, List<GatSliceStateRenderer.RenderedSlice> layers) {
        if (!hasPeerIdentity()) return;
        hideSliceExact(layers, 311, 488, 92, 46);
        TLRPC.User user = currentPeerUser();
        if (user != null) {
            hideSliceExact(layers, 58, 404, 206, 215);
            AvatarDrawable avatarDrawable = new AvatarDrawable();
            avatarDrawable.setTextSize(AndroidUtilities.dp(18 * scaleFactor));
            BackupImageView avatar = new BackupImageView(context);
            // A radius of 103 source pixels is half the 206-pixel avatar box, so the image is
            // drawn as a circle; `sourceDp` turns it into about 34.3 dp at scale 1.
            avatar.setRoundRadius(AndroidUtilities.dp(sourceDp(103)));
            avatarDrawable.setInfo(currentAccount, user);
            avatar.setForUserOrChat(user, avatarDrawable);
            GatSliceStateRenderer.addViewPx(root, avatar, 58, 404, 206, 215);
        }
        TextView name = text(context, chatPeerTitle(), 16, 0xff000000, true);
        name.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        GatSliceStateRenderer.addViewPx(root, name, 311, 480, 570, 68);
    }

    /**
     * Switch y positions must line up with the rows used by `bindSettingsSliceHits` for the same
     * mode. For example, the admin layout's second switch at y 893 sits inside the 900–1070 hit
     * band that toggles `chatMuted`.
     */
    private void applySettingsSwitchOverlays(Context context, List<GatSliceStateRenderer.RenderedSlice> layers) {
        if (mode == MODE_ADMIN) {
            addSwitchOverlay(context, layers, 852, 722, blocked);
            addSwitchOverlay(context, layers, 852, 893, chatMuted);
            addSwitchOverlay(context, layers, 852, 1078, muted);
            addSwitchOverlay(context, layers, 852, 1279, pinned);
        } else if (mode == MODE_MEMBER_MANAGE) {
            addSwitchOverlay(context, layers, 852, 722, muted);
            addSwitchOverlay(context, layers, 852, 893, pinned);
        } else {
            addSwitchOverlay(context, layers, 852, 722, blocked);
            addSwitchOverlay(context, layers, 852, 893, muted);
            addSwitchOverlay(context, layers, 852, 1078, pinned);
        }
    }

    /**
     * Hides the slice centered inside the 193 by 113 switch box, then draws a track and a knob
     * matching the state. The knob moves 109 pixels right when on and 20 when off. At x 852, y 722
     * the knob lands at 961 or 872, with its top at 743.
     */
    private void addSwitchOverlay(Context context, List<GatSliceStateRenderer.RenderedSlice> layers, int x, int y,
                                  boolean on) {
        hideSliceArea(layers, x, y, 193, 113);
        addSwitchSkin(context, on ? R.drawable.im_chat_detail_s10_6_x852_y1279_w193_h113 : R.drawable.im_chat_detail_s10_15_x852_y722_w193_h113,
                x, y, 193, 113);
        addSwitchSkin(context, on ? R.drawable.im_chat_detail_s10_5_x961_y1300_w64_h64 : R.drawable.im_chat_detail_s10_14_x872_y743_w64_h64,
                x + (on ? 109 : 20), y + 21, 64, 64);
    }

    private void addSwitchSkin(Context context, int resId, int x, int y, int width, int height) {
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(resId);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        GatSliceStateRenderer.addViewPx(root, imageView, x, y, width, height);
    }

    /**
     * The fallback layout positions everything in design units through `addView`, which scales
     * every number by `scaleFactor`.
     */
    private void buildTopBar(Context context) {
        View statusBar = new View(context);
        statusBar.setBackgroundColor(0xfff1f1f1);
        addView(root, statusBar, DESIGN_WIDTH_DP, STATUS_OFFSET_DP, 0, 0);

        View bar = new View(context);
        bar.setBackgroundColor(0xffffffff);
        addView(root, bar, DESIGN_WIDTH_DP, TOP_BAR_HEIGHT_DP, 0, STATUS_OFFSET_DP);

        View line = new View(context);
        line.setBackgroundColor(0xff8a8a8a);
        // This divider shares the top bar's y, so it marks the bar's upper edge; `bottomLine`
        // marks the lower edge.
        addView(root, line, DESIGN_WIDTH_DP, 1, 0, STATUS_OFFSET_DP);

        View bottomLine = new View(context);
        bottomLine.setBackgroundColor(0xff7d7d7d);
        addView(root, bottomLine, DESIGN_WIDTH_DP, 1, 0, STATUS_OFFSET_DP + TOP_BAR_HEIGHT_DP);

        ImageView back = addImage(root, context, R.drawable.im_chat_back_arrow, 18, 23, 21, 20 + STATUS_OFFSET_DP, ImageView.ScaleType.FIT_CENTER);
        back.setClickable(true);
        back.setOnClickListener(v -> finishFragment());

        TextView title = text(context, StringDecoder._se_v1("").intern(), 20, 0xff000000, true);
        title.setGravity(Gravity.CENTER);
        addView(root, title, DESIGN_WIDTH_DP, TOP_BAR_HEIGHT_DP, 0, STATUS_OFFSET_DP + 18);
    }

    /**
     * The transparent click area is added last and covers the whole 375 by 93 row, so it catches
     * taps over the image, name and arrow and opens the profile card.
     */
    private void buildProfile(Context context) {
        addImage(root, context, R.drawable.im_chat_info_row_large, 375, 93, 0, contentY(124), ImageView.ScaleType.FIT_XY);
        addImage(root, context, R.drawable.im_chat_info_avatar_nezha, 69, 72, 20, contentY(136), ImageView.ScaleType.FIT_CENTER);
        TextView name = text(context, StringDecoder._se_v1("").intern(), 20, 0xff000000, true);
        name.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        addView(root, name, 120, 35, 103, contentY(158));
        addImage(root, context, R.drawable.im_chat_info_arrow, 17, 20, 337, contentY(164), ImageView.ScaleType.FIT_CENTER);
        View clickArea = new View(context);
        clickArea.setClickable(true);
        clickArea.setOnClickListener(v -> openProfileCard());
        addView(root, clickArea, 375, 93, 0, contentY(124));
    }

    /**
     * The fallback switch rows are static pictures with no listeners and do not show the current
     * states. Only the arrow rows act: a red row clears history for both sides, and a black row
     * clears only the local side.
     */
    private void buildRows(Context context) {
        String blockLabel = StringDecoder._se_v1("").intern();
        String pinLabel = StringDecoder._se_v1("").intern();
        String muteLabel = StringDecoder._se_v1("").intern();
        if (mode == MODE_ADMIN) {
            addSwitchRow(context, blockLabel, 255);
            addSwitchRow(context, StringDecoder._se_v1("").intern(), 308);
            addSwitchRow(context, muteLabel, 361);
            addSwitchRow(context, pinLabel, 414);
            addArrowRow(context, StringDecoder._se_v1("").intern(), 0xff000000, 421 + 46, () -> confirmClearPrivateChatHistory(context, false));
            addArrowRow(context, StringDecoder._se_v1("").intern(), 0xffff0000, 498 + 54, () -> confirmClearPrivateChatHistory(context, true));
        } else if (mode == MODE_MEMBER_MANAGE) {
            addSwitchRow(context, muteLabel, 255);
            addSwitchRow(context, pinLabel, 308);
            addArrowRow(context, StringDecoder._se_v1("").intern(), 0xff000000, 361, () -> confirmClearPrivateChatHistory(context, false));
            // `addArrowRow` may drop this row when reporting is disabled, depending on the label
            // compared there.
            addArrowRow(context, StringDecoder._se_v1("").intern(), 0xff000000, 421 + 46, () -> {
                reportDialogVisible = true;
                rebuild(context);
            });
        } else {
            addSwitchRow(context, blockLabel, 255);
            addSwitchRow(context, muteLabel, 308);
            addSwitchRow(context, pinLabel, 361);
            addArrowRow(context, StringDecoder._se_v1("").intern(), 0xff000000, 365 + 49, () -> confirmClearPrivateChatHistory(context, false));
            addArrowRow(context, StringDecoder._se_v1("").intern(), 0xffff0000, 440 + 80, () -> confirmClearPrivateChatHistory(context, true));
        }
    }

    /**
     * The fallback bottom action only steps through the three layouts. For example, from
     * `MODE_MEMBER_VIEW` (2), (2 + 1) % 3 gives `MODE_ADMIN`. It also closes the dialog so the new
     * layout starts clean.
     */
    private void buildBottomAction(Context context) {
        String label;
        if (mode == MODE_ADMIN) {
            label = StringDecoder._se_v1("").intern();
        } else if (mode == MODE_MEMBER_MANAGE) {
            label = StringDecoder._se_v1("").intern();
        } else {
            label = StringDecoder._se_v1("").intern();
        }
        TextView action = text(context, label, 24, 0xffff0000, true);
        action.setGravity(Gravity.CENTER);
        action.setClickable(true);
        action.setOnClickListener(v -> {
            mode = (mode + 1) % 3;
            reportDialogVisible = false;
            rebuild(context);
        });
        addView(root, action, DESIGN_WIDTH_DP, 55, 0, contentY(572 + 104));
    }

    /**
     * The shade fills the whole root to dim the screen behind the card. The card's children are
     * placed in design units relative to the card, not the screen, so they follow the card's 22,
     * 254 origin.
     */
    private void buildReportDialog(Context context) {
        View shade = new View(context);
        shade.setBackgroundColor(0x99ffffff);
        root.addView(shade, LayoutHelper.createFrame(-1, -1));
        FrameLayout card = new FrameLayout(context);
        addView(root, card, 331, 247, 22, contentY(180 + 74));
        card.addView(cutImage(context, R.drawable.im_chat_info_report_panel, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        TextView title = text(context, StringDecoder._se_v1("").intern(), 19, 0xff000000, true);
        title.setGravity(Gravity.CENTER);
        card.addView(title, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, scaleDesignPx(34), Gravity.TOP, 0, scaleDesignPx(14), 0, 0));
        FrameLayout box = new FrameLayout(context);
        card.addView(box, LayoutHelper.createFrame(scaleDesignPx(288), scaleDesignPx(142), Gravity.LEFT | Gravity.TOP, scaleDesignPx(22), scaleDesignPx(61), 0, 0));
        box.addView(cutImage(context, R.drawable.im_chat_info_report_box, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        TextView boxTitle = text(context, StringDecoder._se_v1("").intern(), 17, 0xff999999, true);
        boxTitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        box.addView(boxTitle, LayoutHelper.createFrame(scaleDesignPx(190), scaleDesignPx(30), Gravity.LEFT | Gravity.TOP, scaleDesignPx(13), scaleDesignPx(10), 0, 0));
        View first = new View(context);
        first.setBackgroundColor(0xff777777);
        box.addView(first, LayoutHelper.createFrame(scaleDesignPx(275), 1, Gravity.LEFT | Gravity.TOP, scaleDesignPx(5), scaleDesignPx(44), 0, 0));
        // Four equal tags 57 units wide with a 73-unit step (11, 84, 157, 230) fill the row
        // between the two divider lines at y 44 and y 89.
        addReportTag(context, box, StringDecoder._se_v1("").intern(), 11, 60, 57);
        addReportTag(context, box, StringDecoder._se_v1("").intern(), 84, 60, 57);
        addReportTag(context, box, StringDecoder._se_v1("").intern(), 157, 60, 57);
        addReportTag(context, box, StringDecoder._se_v1("").intern(), 230, 60, 57);
        View second = new View(context);
        second.setBackgroundColor(0xff777777);
        box.addView(second, LayoutHelper.createFrame(scaleDesignPx(275), 1, Gravity.LEFT | Gravity.TOP, scaleDesignPx(5), scaleDesignPx(89), 0, 0));
        FrameLayout add = new FrameLayout(context);
        box.addView(add, LayoutHelper.createFrame(scaleDesignPx(26), scaleDesignPx(26), Gravity.LEFT | Gravity.TOP, scaleDesignPx(13), scaleDesignPx(109), 0, 0));
        add.addView(cutImage(context, R.drawable.im_chat_info_report_add_box, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(-1, -1));
        add.addView(cutImage(context, R.drawable.im_chat_info_report_add_h, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(scaleDesignPx(20), scaleDesignPx(3), Gravity.CENTER));
        add.addView(cutImage(context, R.drawable.im_chat_info_report_add_v, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(scaleDesignPx(3), scaleDesignPx(20), Gravity.CENTER));
        TextView hint = text(context, StringDecoder._se_v1("").intern(), 15, 0xff999999, true);
        hint.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        box.addView(hint, LayoutHelper.createFrame(scaleDesignPx(220), scaleDesignPx(28), Gravity.LEFT | Gravity.TOP, scaleDesignPx(50), scaleDesignPx(108), 0, 0));
        FrameLayout confirm = new FrameLayout(context);
        confirm.setClickable(true);
        // The fallback dialog has no dismiss area of its own. It closes only after a successful
        // submit or when the bottom action switches layout.
        confirm.setOnClickListener(v -> submitReport(context));
        card.addView(confirm, LayoutHelper.createFrame(scaleDesignPx(90), scaleDesignPx(37), Gravity.LEFT | Gravity.TOP, scaleDesignPx(120), scaleDesignPx(207), 0, 0));
        confirm.addView(cutImage(context, R.drawable.im_chat_info_report_button, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(-1, -1));
        TextView ok = text(context, StringDecoder._se_v1("").intern(), 24, 0xffffffff, true);
        ok.setGravity(Gravity.CENTER);
        confirm.addView(ok, LayoutHelper.createFrame(-1, -1));
    }

    /**
     * Tag positions and sizes are in design units relative to `parent`, scaled the same way as
     * every other fallback child.
     */
    private void addReportTag(Context context, FrameLayout parent, String value, int x, int y, int width) {
        FrameLayout tag = new FrameLayout(context);
        parent.addView(tag, LayoutHelper.createFrame(scaleDesignPx(width), scaleDesignPx(27), Gravity.LEFT | Gravity.TOP, scaleDesignPx(x), scaleDesignPx(y), 0, 0));
        tag.addView(cutImage(context, R.drawable.im_chat_info_report_tag, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(-1, -1));
        TextView text = text(context, value, 13, 0xff000000, true);
        text.setGravity(Gravity.CENTER);
        tag.addView(text, LayoutHelper.createFrame(-1, -1));
    }

    /**
     * A null `click` leaves the row non-clickable. The label check drops one particular row
     * entirely while the complaint report is disabled.
     */
    private void addArrowRow(Context context, String label, int color, int yDesign, Runnable click) {
        if (StringDecoder._se_v1("").intern().equals(label) && !GatProtocolRepository.isComplaintReportEnabled(currentAccount)) {
            return;
        }
        int y = contentY(yDesign);
        FrameLayout row = new FrameLayout(context);
        row.setClickable(click != null);
        if (click != null) {
            row.setOnClickListener(v -> click.run());
        }
        addView(root, row, DESIGN_WIDTH_DP, 48, 0, y);
        row.addView(cutImage(context, R.drawable.im_chat_info_row, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(-1, -1));
        TextView text = text(context, label, 18, color, true);
        text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        row.addView(text, LayoutHelper.createFrame(scaleDesignPx(230), scaleDesignPx(35), Gravity.LEFT | Gravity.TOP, scaleDesignPx(20), scaleDesignPx(7), 0, 0));
        row.addView(cutImage(context, R.drawable.im_chat_info_arrow, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(scaleDesignPx(17), scaleDesignPx(20), Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, scaleDesignPx(21), 0));
    }

    /**
     * Places the row background, label, switch track and knob as separate siblings directly in
     * `root`, at offsets from the row's scaled y.
     */
    private void addSwitchRow(Context context, String label, int yDesign) {
        int y = contentY(yDesign);
        addImage(root, context, R.drawable.im_chat_info_row, DESIGN_WIDTH_DP, 48, 0, y, ImageView.ScaleType.FIT_XY);
        TextView text = text(context, label, 18, 0xff000000, true);
        text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        addView(root, text, 180, 35, 20, y + 7);
        addImage(root, context, R.drawable.im_chat_info_switch_bg, 66, 37, 286, y + 5, ImageView.ScaleType.FIT_XY);
        addImage(root, context, R.drawable.im_chat_info_switch_knob, 22, 22, 293, y + 13, ImageView.ScaleType.FIT_CENTER);
    }

    private ImageView addImage(FrameLayout group, Context context, int resId, int width, int height, int x, int y, ImageView.ScaleType scaleType) {
        ImageView imageView = cutImage(context, resId, scaleType);
        addView(group, imageView, width, height, x, y);
        return imageView;
    }

    private ImageView cutImage(Context context, int resId, ImageView.ScaleType scaleType) {
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(resId);
        imageView.setScaleType(scaleType);
        return imageView;
    }

    /**
     * Width, height and both offsets all pass through `scaleDesignPx`, so x and y are design
     * units, not screen pixels.
     */
    private void addView(FrameLayout group, View view, int width, int height, int x, int y) {
        group.addView(view, LayoutHelper.createFrame(scaleDesignPx(width), scaleDesignPx(height), Gravity.LEFT | Gravity.TOP, scaleDesignPx(x), scaleDesignPx(y), 0, 0));
    }

    /**
     * Takes slice source-pixel coordinates, which GatSliceStateRenderer places on the screen,
     * unlike `addView`, which uses design units.
     */
    private void addSliceHit(Context context, int x, int y, int width, int height, View.OnClickListener listener) {
        View hitArea = new View(context);
        hitArea.setClickable(true);
        hitArea.setOnClickListener(listener);
        GatSliceStateRenderer.addViewPx(root, hitArea, x, y, width, height);
    }

    /**
     * Adds nothing while the dialog is open, because the full-screen dismiss area handles every
     * tap then. The manage layout has no clear-for-both row. The QA member view skips it because
     * that band holds the report hit instead.
     */
    private void bindSettingsSliceHits(Context context) {
        if (reportDialogVisible) return;
        if (mode == MODE_ADMIN) {
            addSliceHit(context, 0, 740, 1125, 170, v -> toggleBlocked(context));
            addSliceHit(context, 0, 900, 1125, 170, v -> toggleChatMuted(context));
            addSliceHit(context, 0, 1060, 1125, 170, v -> toggleMuted(context));
            addSliceHit(context, 0, 1220, 1125, 170, v -> togglePinned(context));
            addSliceHit(context, 0, 1430, 1125, 190, v -> confirmClearPrivateChatHistory(context, false));
            addSliceHit(context, 0, 1635, 1125, 210, v -> confirmClearPrivateChatHistory(context, true));
        } else if (mode == MODE_MEMBER_MANAGE) {
            addSliceHit(context, 0, 740, 1125, 170, v -> toggleMuted(context));
            addSliceHit(context, 0, 900, 1125, 170, v -> togglePinned(context));
            addSliceHit(context, 0, 1050, 1125, 200, v -> confirmClearPrivateChatHistory(context, false));
        } else {
            addSliceHit(context, 0, 740, 1125, 170, v -> toggleBlocked(context));
            addSliceHit(context, 0, 900, 1125, 170, v -> toggleMuted(context));
            addSliceHit(context, 0, 1060, 1125, 170, v -> togglePinned(context));
            addSliceHit(context, 0, 1235, 1125, 200, v -> confirmClearPrivateChatHistory(context, false));
            if (!qaInitialMode) {
                addSliceHit(context, 0, 1470, 1125, 200, v -> confirmClearPrivateChatHistory(context, true));
            }
        }
    }

    /**
     * Only the regular, non-QA member view gets this row. It replaces whatever slices are centered
     * in the 1475–1655 band with a freshly drawn row, red title and arrow, at the same place as
     * the clear-for-both hit in `bindSettingsSliceHits`.
     */
    private void applyRegularClearBothRow(Context context, List<GatSliceStateRenderer.RenderedSlice> layers) {
        if (qaInitialMode || mode != MODE_MEMBER_VIEW) return;
        hideSliceArea(layers, 0, 1475, 1125, 180);
        ImageView row = new ImageView(context);
        row.setImageResource(R.drawable.im_chat_detail_s12_2_x0_y1489_w1125_h150);
        row.setScaleType(ImageView.ScaleType.FIT_XY);
        GatSliceStateRenderer.addViewPx(root, row, 0, 1489, 1125, 150);

        TextView title = text(context, StringDecoder._se_v1("").intern(), 18, 0xffff0000, true);
        title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        GatSliceStateRenderer.addViewPx(root, title, 59, 1489, 760, 150);

        ImageView arrow = new ImageView(context);
        arrow.setImageResource(R.drawable.im_chat_detail_s12_1_x999_y1531_w46_h62);
        arrow.setScaleType(ImageView.ScaleType.FIT_XY);
        GatSliceStateRenderer.addViewPx(root, arrow, 999, 1531, 46, 62);
    }

    /**
     * Matches by slice center, so a slice only partly inside the box is hidden if its center falls
     * inside. INVISIBLE keeps the slice's space, so nothing else moves.
     */
    private void hideSliceArea(List<GatSliceStateRenderer.RenderedSlice> layers, int x, int y, int width, int height) {
        for (GatSliceStateRenderer.RenderedSlice layer : layers) {
            if (layer.centerIn(x, y, width, height)) {
                layer.view.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Hides only slices whose bounds match these exact numbers, for cases where a looser center
     * test could catch a neighbor.
     */
    private void hideSliceExact(List<GatSliceStateRenderer.RenderedSlice> layers, int x, int y, int width, int height) {
        for (GatSliceStateRenderer.RenderedSlice layer : layers) {
            if (layer.matches(x, y, width, height)) {
                layer.view.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * True if any one identity field is set. A screen opened without an id can still show a name
     * from the other fields.
     */
    private boolean hasPeerIdentity() {
        return peerUserId > 0 || !TextUtils.isEmpty(peerDisplayUid) || !TextUtils.isEmpty(peerName)
                || !TextUtils.isEmpty(peerRemark);
    }

    /**
     * Reads only the in-memory user cache and does not fetch. A null result means the avatar
     * overlay keeps its placeholder.
     */
    private TLRPC.User currentPeerUser() {
        if (peerUserId <= 0) return null;
        return MessagesController.getInstance(currentAccount).getUser(peerUserId);
    }

    /**
     * Fallback chain, using the first one available: the stored nickname unless it is the
     * synthetic id text; the cached user's name; the display uid; a prefix followed by the numeric
     * id; and finally a fixed default.
     */
    private String peerNickname() {
        if (isPeerNickname(peerName)) return peerName;
        TLRPC.User user = currentPeerUser();
        if (user != null) {
            String userName = UserObject.getUserName(user);
            if (!TextUtils.isEmpty(userName)) return userName;
        }
        if (!TextUtils.isEmpty(peerDisplayUid)) return peerDisplayUid;
        if (peerUserId > 0) return StringDecoder._se_v1("").intern() + peerUserId;
        return StringDecoder._se_v1("").intern();
    }

    private String chatPeerTitle() {
        if (!TextUtils.isEmpty(peerRemark)) return peerRemark;
        return peerNickname();
    }

    /**
     * Rejects empty text and the synthetic prefix-plus-id string that `peerNickname` itself
     * produces. A placeholder sent by the server therefore never replaces a real nickname.
     */
    private boolean isPeerNickname(String value) {
        return !TextUtils.isEmpty(value) && !TextUtils.equals(value, StringDecoder._se_v1("").intern() + peerUserId);
    }

    /**
     * Runs at most once at a time and only for a real peer outside QA mode. The id and account
     * user id are captured so a response that arrives after the peer or logged-in account changed
     * is ignored.
     */
    private void preloadProfileCard() {
        if (qaInitialMode || profilePreloadStarted || peerUserId <= 0) return;
        profilePreloadStarted = true;
        long safeUserId = peerUserId;
        long accountUserId = UserConfig.getInstance(currentAccount).getClientUserId();
        JSONObject params = new JSONObject();
        try {
            params.put(StringDecoder._se_v1("").intern(), safeUserId);
        } catch (Exception ignored) {
        }
        GatProtocolRepository.BizRawCallback callback = (ok, message, data) -> {
            if (safeUserId != peerUserId || accountUserId != UserConfig.getInstance(currentAccount).getClientUserId()) return;
            // Success also requires the payload to belong to the requested user. The stored data,
            // the mapped card mode and the identity fields then all update together, and a user
            // already waiting on a tap gets the card opened here.
            if (ok && GatPersonalInfoActivity.isProfileFor(data, safeUserId)) {
                prefetchedPersonalInfo = data;
                prefetchedPersonalInfoMode = personalInfoModeForViewMode(data.optString("", ""));
                applyProfileUpdate(data.optLong("", peerUserId),
                        data.optString("", peerDisplayUid),
                        data.optString("", ""),
                        data.optString("", peerRemark));
                if (profileNavigationInProgress && fragmentView != null && !isFinishing()) {
                    presentProfileCard(prefetchedPersonalInfoMode, prefetchedPersonalInfo, true);
                }
                return;
            }
            // On failure, clearing the started flag lets the next tap retry. The error toast
            // appears only if the user is waiting; otherwise the failure stays silent.
            profilePreloadStarted = false;
            if (profileNavigationInProgress) {
                profileNavigationInProgress = false;
                Context context = root != null ? root.getContext() : getParentActivity();
                if (context != null) {
                    String error = !ok && !TextUtils.isEmpty(message)
                            ? GatUserMessage.forDisplay(message, "")
                            : "";
                    Toast.makeText(context,
                            error,
                            Toast.LENGTH_SHORT).show();
                }
            }
        };
        GatNativeChat.request(this, StringDecoder._se_v1("").intern(), params, callback);
    }

    /**
     * The chat id is the peer's numeric id in decimal, for example 42 gives "42". Without a
     * positive id a fixed decoded default is used.
     */
    private String currentChatId() {
        if (peerUserId > 0) return String.valueOf(peerUserId);
        return StringDecoder._se_v1("").intern();
    }

    private void loadPrivateChatSettings(Context context) {
        // Skipped while a load is already pending or when there is no peer id. Each load takes a
        // new generation number, so any earlier pending load or save callback becomes stale.
        if (settingsLoading || peerUserId <= 0) return;
        settingsLoading = true;
        final int requestGeneration = ++settingsGeneration;
        final long requestAccountUserId = UserConfig.getInstance(currentAccount).getClientUserId();
        protocolRepository.getPrivateChatSettings(peerUserId, currentChatId(), (ok, message, settings) -> {
            // Also discards the response once another account is selected, so settings for one
            // account are never applied while a different one is active.
            if (requestGeneration != settingsGeneration || requestAccountUserId != UserConfig.getInstance(currentAccount).getClientUserId() || currentAccount != UserConfig.selectedAccount) {
                return;
            }
            settingsLoading = false;
            // `settingsLoading` is already cleared here, so a failed load leaves all settings
            // unchanged and lets a later load run.
            if (!ok || settings == null) return;
            boolean peerMuted = muted;
            String mutedKey = StringDecoder._se_v1("").intern();
            // A missing key keeps the current value. The chat list cache is updated only when the
            // server actually sent the value.
            muted = settings.optBoolean(mutedKey, peerMuted);
            if (settings.has(mutedKey)) {
                GatChatListActivity.rememberPrivateChatMuted(currentAccount, peerUserId, muted);
            }
            chatMuted = settings.optBoolean(StringDecoder._se_v1("").intern(), chatMuted);
            canMuteChat = settings.optBoolean(StringDecoder._se_v1("").intern(), false);
            String canBlockKey = StringDecoder._se_v1("").intern();
            canBlock = settings.optBoolean(canBlockKey, false);
            blockPermissionLoaded = settings.has(canBlockKey);
            // Outside QA, the layout comes from permissions: the admin layout when the chat can be
            // muted for everyone, the member view otherwise. The manage layout is never chosen
            // here.
            if (!qaInitialMode) {
                mode = canMuteChat ? MODE_ADMIN : MODE_MEMBER_VIEW;
            }
            pinned = settings.optBoolean(StringDecoder._se_v1("").intern(), pinned);
            blocked = settings.optBoolean(StringDecoder._se_v1("").intern(), blocked);
            GatBlockedUsers.setBlocked(currentAccount, peerUserId, blocked);
            String blockedByPeerKey = StringDecoder._se_v1("").intern();
            if (settings.has(blockedByPeerKey)) {
                GatBlockedUsers.setBlockedByPeer(currentAccount, peerUserId,
                        settings.optBoolean(blockedByPeerKey));
            }
            // The settings response may rename the peer only if no prefetched profile has already
            // supplied a real nickname; profile-card data takes precedence.
            boolean allowPeerName = prefetchedPersonalInfo == null
                    || !isPeerNickname(prefetchedPersonalInfo.optString(StringDecoder._se_v1("").intern(), ""));
            applyPeerData(settings, allowPeerName);
            if (root != null) rebuild(context);
        });
    }

    /**
     * Each field is overwritten only by a usable value: a positive id (read from one key, falling
     * back to a second key, then 0), a non-empty display uid, or a nickname that passes
     * `isPeerNickname`. The delegate is notified even when nothing changed.
     */
    private void applyPeerData(JSONObject data, boolean allowPeerName) {
        long uid = data.optLong(StringDecoder._se_v1("").intern(), data.optLong(StringDecoder._se_v1("").intern(), 0));
        if (uid > 0) peerUserId = uid;
        String displayUid = data.optString(StringDecoder._se_v1("").intern(), "");
        if (!TextUtils.isEmpty(displayUid)) {
            peerDisplayUid = displayUid;
        }
        String nickname = data.optString(StringDecoder._se_v1("").intern(), "");
        if (allowPeerName && isPeerNickname(nickname)) {
            peerName = nickname;
        }
        if (data.has("")) {
            peerRemark = data.optString("", "");
        }
        notifyPeerProfileChanged();
    }

    /**
     * Unlike the other fields, the remark is always replaced, with null becoming empty, so
     * clearing a remark on the profile card also clears it here. The screen is then rebuilt if its
     * views exist.
     */
    private void applyProfileUpdate(long userId, String displayUid, String nickname, String remark) {
        if (userId > 0) {
            peerUserId = userId;
        }
        if (!TextUtils.isEmpty(displayUid)) {
            peerDisplayUid = displayUid;
        }
        if (isPeerNickname(nickname)) {
            peerName = nickname;
        }
        peerRemark = remark == null ? "" : remark;
        notifyPeerProfileChanged();
        if (root != null) rebuild(root.getContext());
    }

    private void notifyPeerProfileChanged() {
        if (peerProfileDelegate != null) {
            peerProfileDelegate.onPeerProfileChanged(peerUserId, peerDisplayUid, peerName, peerRemark);
        }
    }

    /**
     * Deletes the whole history with max_id `Integer.MAX_VALUE`. `revoke` controls whether the
     * deletion also applies for the peer. Fails early with a toast when the peer id is missing or
     * no input peer can be resolved.
     */
    private void clearPrivateChatHistory(Context context, boolean forEveryone) {
        if (clearHistorySubmitting) {
            return;
        }
        long safeUserId = peerUserId;
        String resolveFailed = StringDecoder._se_v1("").intern();
        if (safeUserId <= 0) {
            Toast.makeText(context, resolveFailed, Toast.LENGTH_SHORT).show();
            return;
        }
        TLRPC.InputPeer inputPeer = MessagesController.getInstance(currentAccount).getInputPeer(safeUserId);
        if (inputPeer == null) {
            Toast.makeText(context, resolveFailed, Toast.LENGTH_SHORT).show();
            return;
        }
        clearHistorySubmitting = true;
        TLRPC.TL_messages_deleteHistory req = new TLRPC.TL_messages_deleteHistory();
        req.peer = inputPeer;
        req.max_id = Integer.MAX_VALUE;
        req.just_clear = true;
        req.revoke = forEveryone;
        // The dialog id is taken once before sending, so later batches and the final local clear
        // all target the same dialog.
        final long dialogId = DialogObject.getPeerDialogId(inputPeer);
        // The response is handled on the UI thread because it touches fields, views and toasts.
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            clearHistorySubmitting = false;
            if (error != null) {
                Toast.makeText(context, error.text != null ? GatUserMessage.forDisplay(error.text,
                        StringDecoder._se_v1("").intern()) : StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                return;
            }
            if (!(response instanceof TLRPC.TL_messages_affectedHistory)) {
                Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                return;
            }
            TLRPC.TL_messages_affectedHistory affected = (TLRPC.TL_messages_affectedHistory) response;
            // Each batch advances the update sequence by the returned pts and pts count, keeping
            // the local state consistent with the server between batches.
            MessagesController.getInstance(currentAccount).processNewDifferenceParams(-1, affected.pts, -1, affected.pts_count);
            if (affected.offset > 0) {
                // A positive offset means the server deleted only part of the history. The request
                // is repeated until offset reaches 0, and this call passes the guard because the
                // flag was cleared above.
                clearPrivateChatHistory(context, forEveryone);
                return;
            }
            // Runs only after the last batch: the local dialog is cleared, the cleared state is
            // remembered for the chat screen, and the dialog list is told to reload.
            MessagesController.getInstance(currentAccount).clearLocalDialogHistory(dialogId);
            GatChatActivity.rememberPrivateChatHistoryCleared(currentAccount, peerUserId);
            getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
            Toast.makeText(context, forEveryone ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
        }), ConnectionsManager.RequestFlagFailOnServerErrors);
    }

    /**
     * Refuses with a toast while a clear is in progress or when no activity can host the dialog.
     * Otherwise the actual request waits for the positive button.
     */
    private void confirmClearPrivateChatHistory(Context context, boolean forEveryone) {
        if (clearHistorySubmitting) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (getParentActivity() == null) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(forEveryone ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
        builder.setMessage(forEveryone ? StringDecoder._se_v1("").intern()
                : StringDecoder._se_v1("").intern());
        builder.setNegativeButton(StringDecoder._se_v1("").intern(), null);
        builder.setPositiveButton(StringDecoder._se_v1("").intern(), (dialog, which) -> clearPrivateChatHistory(context, forEveryone));
        showDialog(builder.create());
    }

    /**
     * Shorthand that leaves the chat-wide mute unchanged.
     */
    private void savePrivateChatSetting(Context context, Boolean nextMuted, Boolean nextPinned, Boolean nextBlocked) {
        savePrivateChatSetting(context, nextMuted, nextPinned, nextBlocked, null);
    }

    /**
     * A null argument means that setting is not changed; each toggle passes exactly one non-null
     * value. Only one save runs at a time, and taps during a save are ignored without a message.
     */
    private void savePrivateChatSetting(Context context, Boolean nextMuted, Boolean nextPinned, Boolean nextBlocked,
                                        Boolean nextChatMuted) {
        if (settingsSaving) {
            return;
        }
        if (peerUserId <= 0) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        long accountUserId = UserConfig.getInstance(currentAccount).getClientUserId();
        if (accountUserId <= 0 || currentAccount != UserConfig.selectedAccount) {
            return;
        }
        settingsSaving = true;
        // A save takes a new generation, which makes any pending load callback stale. That
        // callback would return before clearing `settingsLoading`, so the flag is cleared here to
        // keep future loads possible.
        settingsLoading = false;
        final int requestGeneration = ++settingsGeneration;
        protocolRepository.savePrivateChatSettings(peerUserId, currentChatId(), nextMuted, nextPinned, nextBlocked, nextChatMuted, null, (ok, message, data) -> {
            if (requestGeneration != settingsGeneration || accountUserId != UserConfig.getInstance(currentAccount).getClientUserId() || currentAccount != UserConfig.selectedAccount) {
                return;
            }
            settingsSaving = false;
            if (!ok || data == null) {
                Toast.makeText(context, TextUtils.isEmpty(message) ? StringDecoder._se_v1("").intern()
                        : GatUserMessage.forDisplay(message, StringDecoder._se_v1("").intern()), Toast.LENGTH_SHORT).show();
                return;
            }
            muted = data.optBoolean(StringDecoder._se_v1("").intern(), muted);
            pinned = data.optBoolean(StringDecoder._se_v1("").intern(), pinned);
            blocked = data.optBoolean(StringDecoder._se_v1("").intern(), blocked);
            chatMuted = data.optBoolean(StringDecoder._se_v1("").intern(), chatMuted);
            canMuteChat = data.optBoolean(StringDecoder._se_v1("").intern(), canMuteChat);
            // Read from the save response with a default of false, so a response without this key
            // takes away the right to block.
            canBlock = data.optBoolean(StringDecoder._se_v1("").intern(), false);
            GatBlockedUsers.setBlocked(currentAccount, peerUserId, blocked);
            String blockedByPeerKey = StringDecoder._se_v1("").intern();
            if (data.has(blockedByPeerKey)) {
                GatBlockedUsers.setBlockedByPeer(currentAccount, peerUserId,
                        data.optBoolean(blockedByPeerKey));
            }
            // Only the setting this save changed is written to the chat list cache, so the cached
            // values of the others stay as they were.
            if (nextMuted != null) {
                GatChatListActivity.rememberPrivateChatMuted(currentAccount, peerUserId, muted);
            }
            if (nextPinned != null) {
                GatChatListActivity.rememberPrivateChatPinned(currentAccount, peerUserId, pinned);
            }
            // Unlike the load path, a save response may always rename the peer.
            applyPeerData(data, true);
            getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            if (root != null) rebuild(context);
        });
    }

    private void toggleMuted(Context context) {
        // Sends the opposite of the current state; the switch flips only after the server's
        // response is applied.
        savePrivateChatSetting(context, !muted, null, null);
    }

    private void toggleChatMuted(Context context) {
        // The chat-wide mute is available only when the last response allowed it, which outside QA
        // mode also means the admin layout.
        if (!canMuteChat) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        savePrivateChatSetting(context, null, null, null, !chatMuted);
    }

    private void togglePinned(Context context) {
        savePrivateChatSetting(context, null, !pinned, null);
    }

    private void toggleBlocked(Context context) {
        // Shows a loading message while settings are still being fetched and a different message
        // when they arrived without the permission key.
        if (!blockPermissionLoaded) {
            Toast.makeText(context, settingsLoading ? StringDecoder._se_v1("").intern()
                    : StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        // Unblocking is always allowed once permissions are known; only blocking needs `canBlock`.
        if (!blocked && !canBlock) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        savePrivateChatSetting(context, null, null, !blocked);
    }

    /**
     * Ignores taps while navigation is already pending. QA mode or a missing id opens the card
     * without data. Otherwise, if nothing is prefetched, a preload starts (or continues) and its
     * callback opens the card when the data arrives.
     */
    private void openProfileCard() {
        if (profileNavigationInProgress) {
            return;
        }
        profileNavigationInProgress = true;
        if (qaInitialMode || peerUserId <= 0) {
            presentProfileCard(personalInfoModeForChatInfoMode(), null, false);
            return;
        }
        if (prefetchedPersonalInfo == null) {
            preloadProfileCard();
            return;
        }
        presentProfileCard(prefetchedPersonalInfoMode, prefetchedPersonalInfo, true);
    }

    /**
     * The personal-info screen receives the current identity, and its delegate feeds edits back
     * through `applyProfileUpdate`. When that screen returns to an existing chat, this fragment
     * finishes too. If `presentFragment` fails, the navigation flag is cleared so the row can be
     * tapped again.
     */
    private void presentProfileCard(int profileMode, JSONObject profileData, boolean prefetched) {
        GatPersonalInfoActivity fragment = new GatPersonalInfoActivity(profileMode, peerUserId)
                .setInitialProfile(peerDisplayUid, peerNickname(), peerRemark)
                .setReturnToExistingChat(returnToExistingChat)
                .setProfileDelegate(new GatPersonalInfoActivity.ProfileDelegate() {
                    @Override
                    public void onProfileUpdated(long userId, String displayUid, String nickname, String remark) {
                        applyProfileUpdate(userId, displayUid, nickname, remark);
                    }

                    @Override
                    public void onReturnToExistingChat(long userId) {
                        if (parentLayout != null && !isFinishing()) {
                            finishFragment(false);
                        }
                    }
                });
        if (prefetched) {
            fragment.setPrefetchedProfile(profileData);
        }
        fragment.setCurrentAccount(currentAccount);
        if (!presentFragment(fragment)) {
            profileNavigationInProgress = false;
        }
    }

    /**
     * Used when no server payload exists: manage maps to the member-views-manager card, member
     * view to member-views-member, and admin to manager-views-member.
     */
    private int personalInfoModeForChatInfoMode() {
        if (mode == MODE_MEMBER_MANAGE) return GatPersonalInfoActivity.MODE_MEMBER_VIEW_MANAGER;
        if (mode == MODE_MEMBER_VIEW) return GatPersonalInfoActivity.MODE_MEMBER_VIEW_MEMBER;
        return GatPersonalInfoActivity.MODE_MANAGER_VIEW_MEMBER;
    }

    /**
     * Maps the view-mode string from the profile payload to a card mode. Any unrecognized or empty
     * value falls back to the member-views-member card.
     */
    private int personalInfoModeForViewMode(String viewMode) {
        if (StringDecoder._se_v1("").intern().equals(viewMode)) {
            return GatPersonalInfoActivity.MODE_MANAGER_VIEW_MEMBER;
        }
        if (StringDecoder._se_v1("").intern().equals(viewMode)) {
            return GatPersonalInfoActivity.MODE_MEMBER_VIEW_MANAGER;
        }
        return GatPersonalInfoActivity.MODE_MEMBER_VIEW_MEMBER;
    }

    @Override
    public boolean canParentTabsSlide(MotionEvent ev, boolean forward) {
        return false;
    }

    /**
     * Screen width in dp divided by the design width. A non-positive measurement falls back to
     * 375, which gives a factor of exactly 1.
     */
    private void updateScaleFactor() {
        float width = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        if (width <= 0) width = DESIGN_WIDTH_DP;
        scaleFactor = width / DESIGN_WIDTH_DP;
    }

    private int scaleDesignPx(int designPx) {
        // Negative values pass through unscaled, so sentinels such as -1, used here in place of
        // `LayoutHelper.MATCH_PARENT`, keep their meaning.
        if (designPx < 0) return designPx;
        return Math.round(designPx * scaleFactor);
    }

    private float scaleDesignFloat(float designValue) {
        // Used for text sizes, which stay fractional: size 18 at a scale of 1.1 becomes 19.8 dip.
        return designValue * scaleFactor;
    }

    private int px(float designPx) {
        return AndroidUtilities.dp(designPx * scaleFactor);
    }

    // Slice coordinates are drawn at 3x the design density
    private float sourceDp(int sourcePx) {
        // A 206-pixel slice box becomes 206 / 3 ≈ 68.7 dp at scale 1 before `AndroidUtilities.dp`
        // converts it.
        return sourcePx / 3f * scaleFactor;
    }

    private int contentY(int designY) {
        return CONTENT_OFFSET_DP + designY;
    }

    /**
     * Sizes are given in design units and scaled, so text grows with the screen like the layout.
     * Font padding is turned off so the text sits where the fixed-height boxes expect it.
     */
    private TextView text(Context context, String value, int size, int color, boolean bold) {
        TextView textView = new TextView(context);
        textView.setText(value);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleDesignFloat(size));
        textView.setTextColor(color);
        textView.setIncludeFontPadding(false);
        if (bold) textView.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        return textView;
    }

    private GradientDrawable roundRect(int color, int radiusPx, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(px(radiusPx));
        if (strokeColor != 0) {
            drawable.setStroke(px(1), strokeColor);
        }
        return drawable;
    }

    /**
     * Does nothing while reporting is disabled. Otherwise it sets the flag and rebuilds, which
     * draws the dialog in whichever layout is active.
     */
    private void showReportDialog(Context context) {
        if (!GatProtocolRepository.isComplaintReportEnabled(currentAccount)) {
            return;
        }
        reportDialogVisible = true;
        rebuild(context);
    }

    /**
     * Only one report is sent at a time. The request carries the chat id, peer id, display uid,
     * shown title and fixed reason and detail values.
     */
    private void submitReport(Context context) {
        String reportDetail = StringDecoder._se_v1("").intern();
        if (reportSubmitting) return;
        reportSubmitting = true;
        JSONObject params = new JSONObject();
        try {
            params.put(StringDecoder._se_v1("").intern(), currentChatId());
            params.put(StringDecoder._se_v1("").intern(), peerUserId);
            params.put(StringDecoder._se_v1("").intern(), peerDisplayUid);
            params.put(StringDecoder._se_v1("").intern(), chatPeerTitle());
            params.put(StringDecoder._se_v1("").intern(),
                    StringDecoder._se_v1("").intern());
            params.put(StringDecoder._se_v1("").intern(),
                    StringDecoder._se_v1("").intern());
            params.put(StringDecoder._se_v1("").intern(), reportDetail);
            params.put(StringDecoder._se_v1("").intern(),
                    StringDecoder._se_v1("").intern());
            params.put(StringDecoder._se_v1("").intern(), reportDetail);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw("", params, (ok, message, data) -> {
            // The flag is cleared whatever the outcome. The dialog closes only on success, so
            // after a failure it stays open and the user can retry.
            reportSubmitting = false;
            Toast.makeText(context, ok ? StringDecoder._se_v1("").intern()
                            : message == null || message.length() == 0
                            ? StringDecoder._se_v1("").intern()
                            : GatUserMessage.forDisplay(message, StringDecoder._se_v1("").intern()),
                    Toast.LENGTH_SHORT).show();
            if (ok) {
                reportDialogVisible = false;
                rebuild(context);
            }
        });
    }

    @Override
    public String toString() {
        return StringDecoder._se_v1("").intern();
    }

    /**
     * Called after every identity update from settings, saves and the profile card. The values
     * passed are never null because every assignment either normalizes them or reads them with a
     * non-null default.
     */
    public interface PeerProfileDelegate {
        void onPeerProfileChanged(long userId, String displayUid, String nickname, String remark);
    }
}

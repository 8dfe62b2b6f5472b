/*
 * Runs a two-step screen for creating a group chat: first the user picks friends from a searchable
 * list, then names the group, picks an auto-delete period and may add an avatar. Every change of
 * step, dropdown, selection or busy state calls rebuild(), which clears the root and redraws it.
 * The redraw puts static slice images from a per-state JSON asset under native controls, all
 * placed in a 375dp-wide design space and scaled to the screen. Submitting sends one backend call
 * through GatProtocolRepository. In approval mode the screen then polls the latest request every
 * five seconds until it ends. In direct mode, a chat id comes back; if a photo was uploaded, the
 * chat is fetched over MTProto, its avatar is changed and synced to the backend, and only then
 * does the fragment close.
 */
package org.telegram.ui;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.decode.StringDecoder;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.ImageUpdater;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Hosts both steps in one fragment and receives ImageUpdater callbacks (didStartUpload,
 * didUploadPhoto, didUploadFailed), which drive the avatar fields. The constructor flag fixes once
 * whether submit files an approval request or creates the group directly.
 */
public class GatGroupCreateActivity extends BaseFragment implements ImageUpdater.ImageUpdaterDelegate {

    /**
     * The value 1 is also the slice-layout state number that rebuild passes for the member step,
     * and shouldSkipSliceForNativeControl compares against this constant for that reason.
     */
    private static final int STEP_SELECT_MEMBERS = 1;
    private static final int STEP_GROUP_INFO = 2;

    /**
     * Design-space heights: root is shifted down by the difference (50 - 37.666668 = 12.333332
     * design dp, times scaleFactor), and everything at or below BOTTOM_NAV_START_Y_DP is masked
     * and not drawn.
     */
    private static final float RESERVED_STATUS_HEIGHT_DP = 50f;
    private static final float SOURCE_STATUS_HEIGHT_DP = 37.666668f;
    private static final float BOTTOM_NAV_START_Y_DP = 748.6667f;

    /**
     * Seconds in seven days (7 * 24 * 60 * 60 = 604800); it is both the initial choice and the
     * second entry of AUTO_DELETE_OPTIONS, so autoDeleteLabel finds a match from the start.
     */
    private static final int AUTO_DELETE_DEFAULT_SECONDS = 604800;

    /**
     * Dropdown entries in ascending order, 259200, 604800, 1296000, 2592000 and 7776000 seconds.
     * Row i is drawn at design top 256 + 22.8 * i, so the list order is also the on-screen order.
     */
    private static final AutoDeleteOption[] AUTO_DELETE_OPTIONS = new AutoDeleteOption[]{
            new AutoDeleteOption(StringDecoder._se_v1("").intern(), 3 * 24 * 60 * 60),
            new AutoDeleteOption(StringDecoder._se_v1("").intern(), AUTO_DELETE_DEFAULT_SECONDS),
            new AutoDeleteOption(StringDecoder._se_v1("").intern(), 15 * 24 * 60 * 60),
            new AutoDeleteOption(StringDecoder._se_v1("").intern(), 30 * 24 * 60 * 60),
            new AutoDeleteOption(StringDecoder._se_v1("").intern(), 90 * 24 * 60 * 60)
    };

    /**
     * The repository carries every backend call made here. allCandidates holds the last loaded
     * friend list in reply order. selectedUserIds keeps the selection by id, so it survives search
     * filtering and rebuilds because each row reads it when drawn.
     */
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    private final ArrayList<CandidateUser> allCandidates = new ArrayList<>();
    private final HashSet<Long> selectedUserIds = new HashSet<>();

    /**
     * View fields point at the views made by the most recent rebuild; the old ones are dropped by
     * root.removeAllViews, so callbacks must go through these fields rather than hold on to views.
     */
    private ImageUpdater imageUpdater;
    private FrameLayout root;
    private FrameLayout candidateRowsContainer;
    private ScrollView candidateRowsScroll;
    private EditText searchInput;
    private EditText groupNameInput;
    private TextView topAction;
    private View topActionHotZone;

    /**
     * avatar and avatarBig are the local preview locations handed to changeChatAvatar. inputPhoto
     * is the finished upload. pendingAvatarSyncChatId remembers which chat is already getting the
     * avatar, so a repeated completion status does not start a second change.
     */
    private TLRPC.FileLocation avatar;
    private TLRPC.FileLocation avatarBig;
    private TLRPC.InputFile inputPhoto;
    private long pendingAvatarSyncChatId;

    private final boolean approvalRequired;

    /**
     * Screen width in dp divided by 375; set by updateScaleFactor before any frame() call in
     * createView.
     */
    private float scaleFactor = 1f;
    private int step = STEP_SELECT_MEMBERS;
    private String searchQuery = "";
    private String groupName = "";
    private int autoDeleteSeconds = AUTO_DELETE_DEFAULT_SECONDS;
    /**
     * dropdownOpen selects slice state 3 over state 2. loadingCandidates is true from the friend
     * request until its reply. submitting blocks resubmits while a call is in flight;
     * finishCreatedGroup also sets it so the action stays disabled until the fragment closes.
     */
    private boolean dropdownOpen;
    private boolean loadingCandidates;
    private boolean submitting;
    private boolean avatarUploading;
    /**
     * Set when submit was tapped during an upload; didUploadPhoto clears it and calls submit again
     * once the file is ready.
     */
    private boolean createAfterAvatarUpload;
    /**
     * latestRequestHint is the one-line status that addStatusHint draws. A non-empty
     * pendingCreateTitle means an approval request is outstanding, and submit refuses to file
     * another. pendingAvatarKey names the GatGroupPendingAvatarStore entry for the current photo.
     */
    private String latestRequestHint = "";
    private String pendingCreateTitle = "";
    private String pendingAvatarKey = "";
    /**
     * Created once and reused, so cancelRunOnUIThread removes the same instance that was posted.
     */
    private Runnable createRequestPollRunnable;

    /**
     * The no-argument form creates groups directly, without an approval request.
     */
    public GatGroupCreateActivity() {
        this(false);
    }

    public GatGroupCreateActivity(boolean approvalRequired) {
        this.approvalRequired = approvalRequired;
    }

    /**
     * The header is drawn by slices and hot zones, so the stock action bar is kept out of the
     * container. The scale factor must be computed before rebuild, because every frame() call
     * reads it. The friend request starts last, and its reply renders into whatever rows container
     * exists by then.
     */
    @Override
    public View createView(Context context) {
        actionBar.setAddToContainer(false);
        updateScaleFactor();

        FrameLayout page = new FrameLayout(context);
        page.setBackgroundColor(Color.WHITE);

        root = new FrameLayout(context);
        root.setBackgroundColor(0xFFEDEDED);
        root.setClipChildren(false);
        root.setClipToPadding(false);
        // Shifts all content down by 12.333332 design dp, e.g. about 12.9dp on a screen 392dp
        // wide.
        root.setTranslationY(dp(scale(RESERVED_STATUS_HEIGHT_DP - SOURCE_STATUS_HEIGHT_DP)));
        page.addView(root, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        fragmentView = page;
        rebuild(context);
        loadFriendCandidates(context);
        return fragmentView;
    }

    /**
     * Views are stacked in add order: slices, then the bottom mask, then native controls and hot
     * zones, so controls receive taps above the artwork. The step and dropdown pick the asset
     * state: member step gives 1, info step with the dropdown closed gives 2, and with it open
     * gives 3. Text inputs are recreated and get their text back from searchQuery and groupName.
     */
    private void rebuild(Context context) {
        if (root == null) {
            return;
        }
        root.removeAllViews();
        drawStateSlices(context, step == STEP_SELECT_MEMBERS ? 1 : (dropdownOpen ? 3 : 2));
        coverHiddenBottomNavArea(context);
        if (step == STEP_SELECT_MEMBERS) {
            buildSelectMemberControls(context);
        } else {
            buildGroupInfoControls(context);
        }
    }

    /**
     * The asset name is a format string filled with the state number. A missing or unreadable
     * asset yields an empty array, and the loop then draws nothing. Each item supplies a drawable
     * name plus left, top, width and height in design dp, and addSliceImage drops names without a
     * matching drawable.
     */
    private void drawStateSlices(Context context, int state) {
        JSONArray layout = readJsonArrayAsset(context, String.format(Locale.US, StringDecoder._se_v1("").intern(), state));
        for (int i = 0; i < layout.length(); i++) {
            JSONObject item = layout.optJSONObject(i);
            if (item == null) {
                continue;
            }
            String id = item.optString(StringDecoder._se_v1("").intern(), "");
            if (shouldSkipSliceForNativeControl(state, item)) {
                continue;
            }
            addSliceImage(context, root,
                    item.optString(StringDecoder._se_v1("").intern(), ""),
                    (float) item.optDouble(StringDecoder._se_v1("").intern()),
                    (float) item.optDouble(StringDecoder._se_v1("").intern()),
                    (float) item.optDouble(StringDecoder._se_v1("").intern()),
                    (float) item.optDouble(StringDecoder._se_v1("").intern()));
        }
    }

    /**
     * Paints a white 375 x 92 design-dp block, the full design width, from the bottom-navigation
     * start so nothing underneath shows through.
     */
    private void coverHiddenBottomNavArea(Context context) {
        View mask = new View(context);
        mask.setBackgroundColor(Color.WHITE);
        root.addView(mask, frame(375f, 92f, 0f, BOTTOM_NAV_START_Y_DP));
    }

    // Slices under the bottom navigation, and those replaced by native controls on the member step, are not drawn.
    private boolean shouldSkipSliceForNativeControl(int state, JSONObject item) {
        int id = item.optInt(StringDecoder._se_v1("").intern(), 0);
        double top = item.optDouble(StringDecoder._se_v1("").intern(), 0d);
        if (top >= BOTTOM_NAV_START_Y_DP) {
            return true;
        }
        if (state != STEP_SELECT_MEMBERS) {
            return false;
        }
        // For state 1, ids 6 and 8 through 18 are skipped, while id 7 and ids above 18 are still
        // drawn. States 2 and 3 draw every item above the bottom cutoff, whatever its id.
        return id == 6 || (id >= 8 && id <= 18);
    }

    /**
     * Builds the member step. The top-left 64 x 96 hot zone closes the fragment. The scroll area
     * is 338.33 x 546 design dp at (18, 156). Its inner container starts 546 high, and
     * updateCandidateRowsHeight grows it to fit the rows.
     */
    private void buildSelectMemberControls(Context context) {
        addHotZone(0f, 0f, 64f, 96f, view -> finishFragment());

        candidateRowsScroll = new ScrollView(context);
        candidateRowsScroll.setFillViewport(true);
        candidateRowsScroll.setVerticalScrollBarEnabled(false);
        candidateRowsScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        candidateRowsContainer = new FrameLayout(context);
        candidateRowsContainer.setClipChildren(false);
        candidateRowsContainer.setClipToPadding(false);
        candidateRowsScroll.addView(candidateRowsContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(scale(546f))));
        root.addView(candidateRowsScroll, frame(338.33334f, 546f, 18f, 156f));
        // Rows can be drawn before searchInput exists, because filtering reads the searchQuery
        // field, not the view.
        renderCandidateRows(context);

        searchInput = createEditText(context, StringDecoder._se_v1("").intern(), 11f, 0xFF858585, false);
        searchInput.setSingleLine(true);
        // The saved query is set before the watcher is attached, so restoring it after a rebuild
        // does not trigger an extra render; setSelection puts the cursor at the end.
        searchInput.setText(searchQuery);
        searchInput.setSelection(searchInput.length());
        searchInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Every keystroke stores the raw text and redraws the whole list; trimming and
                // lower-casing happen later, in filteredCandidates.
                searchQuery = editable == null ? "" : editable.toString();
                renderCandidateRows(context);
            }
        });
        root.addView(searchInput, frame(260f, 29f, 44f, 87f));

        addText(context, root, StringDecoder._se_v1("").intern(), 11f, Color.BLACK, true, 32f, 128f, 120f, 22f, Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // Moving to the info step keeps selectedUserIds as they are and always opens with the
        // dropdown closed; submit reads the selection later.
        addTopAction(context, StringDecoder._se_v1("").intern(), view -> {
            step = STEP_GROUP_INFO;
            dropdownOpen = false;
            rebuild(context);
        });
        addStatusHint(context, 705f);
    }

    private void buildGroupInfoControls(Context context) {
        // Back closes an open dropdown first and only otherwise returns to the member step, so two
        // taps are needed to leave when the dropdown is open.
        addHotZone(0f, 0f, 64f, 96f, view -> {
            if (dropdownOpen) {
                dropdownOpen = false;
            } else {
                step = STEP_SELECT_MEMBERS;
            }
            rebuild(context);
        });
        addTopAction(context, approvalRequired ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), view -> submit(context));

        renderAvatarPreview(context);
        addHotZone(36f, 115f, 52f, 52f, view -> openAvatarMenu(context));

        groupNameInput = createEditText(context, StringDecoder._se_v1("").intern(), 16f, 0xFF4E4E4E, true);
        groupNameInput.setSingleLine(true);
        // Stays disabled while a create call or a deferred create is pending, matching what
        // updateTopActionState does.
        groupNameInput.setEnabled(!submitting && !createAfterAvatarUpload);
        groupNameInput.setText(groupName);
        groupNameInput.setSelection(groupNameInput.length());
        groupNameInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Only keeps the field in step across rebuilds; submit re-reads and trims the
                // input itself before it validates.
                groupName = editable == null ? "" : editable.toString();
            }
        });
        root.addView(groupNameInput, frame(170f, 32f, 102f, 124f));

        addText(context, root, StringDecoder._se_v1("").intern(), 13f, Color.BLACK, true, 38.7f, 216f, 130f, 24f, Gravity.LEFT | Gravity.CENTER_VERTICAL);
        addText(context, root, autoDeleteLabel(), 13f, 0xFF4E4E4E, true, 242f, 216f, 60f, 24f, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        // This zone covers 160 to 272 design dp, and the first dropdown option spans 254 to 277.
        // The options are added after it, so in that overlap they sit on top and receive the tap.
        addHotZone(18f, 160f, 338f, 112f, view -> {
            dropdownOpen = !dropdownOpen;
            rebuild(context);
        });
        if (dropdownOpen) {
            renderAutoDeleteDropdown(context);
        }
        addStatusHint(context, 705f);
    }

    /**
     * Row i has its label at top 256 + 22.8 * i and a hot zone 2dp higher and 23dp tall; for
     * example, i = 4 gives a label at 347.2. Each lambda captures its own option, stores its
     * seconds, closes the dropdown and redraws.
     */
    private void renderAutoDeleteDropdown(Context context) {
        for (int i = 0; i < AUTO_DELETE_OPTIONS.length; i++) {
            AutoDeleteOption option = AUTO_DELETE_OPTIONS[i];
            addText(context, root, option.label, 13f, 0xFF4E4E4E, true, 278f, 256f + i * 22.8f, 70f, 19f, Gravity.CENTER);
            addHotZone(256f, 256f + i * 22.8f - 2f, 83f, 23f, view -> {
                autoDeleteSeconds = option.seconds;
                dropdownOpen = false;
                rebuild(context);
            });
        }
    }

    /**
     * Without a preview location, only the uploading label can show. With one, a 52dp image with
     * radius 26 (a circle) is drawn from the local file location at the same spot the avatar hot
     * zone covers.
     */
    private void renderAvatarPreview(Context context) {
        if (avatar == null) {
            if (avatarUploading) {
                addText(context, root, StringDecoder._se_v1("").intern(), 8f, 0xFF0066FF, true, 42f, 168f, 40f, 16f, Gravity.CENTER);
            }
            return;
        }
        BackupImageView imageView = new BackupImageView(context);
        imageView.getImageReceiver().setCurrentAccount(currentAccount);
        imageView.setRoundRadius(dp(scale(26f)));
        imageView.setImage(ImageLocation.getForLocal(avatar), StringDecoder._se_v1("").intern(), (Drawable) null, (Object) null);
        root.addView(imageView, frame(52f, 52f, 36f, 115f));
        if (avatarUploading) {
            addText(context, root, StringDecoder._se_v1("").intern(), 8f, 0xFF0066FF, true, 42f, 168f, 40f, 16f, Gravity.CENTER);
        }
    }

    /**
     * The loading text shows only while a load is in progress and nothing matches. An empty result
     * picks one message when the query is blank and another when it is not. Otherwise the
     * container is resized and scrolled to the top. This happens on every render, including those
     * caused by a toggle or a keystroke, before the rows are added.
     */
    private void renderCandidateRows(Context context) {
        if (candidateRowsContainer == null) {
            return;
        }
        candidateRowsContainer.removeAllViews();

        ArrayList<CandidateUser> visibleUsers = filteredCandidates();
        if (loadingCandidates && visibleUsers.isEmpty()) {
            addText(context, candidateRowsContainer, StringDecoder._se_v1("").intern(), 13f, 0xFF777777, false, 32f, 170f, 200f, 28f, Gravity.LEFT | Gravity.CENTER_VERTICAL);
            return;
        }
        if (visibleUsers.isEmpty()) {
            addText(context, candidateRowsContainer,
                    TextUtils.isEmpty(searchQuery) ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(),
                    13f, 0xFF777777, false, 32f, 170f, 240f, 28f, Gravity.LEFT | Gravity.CENTER_VERTICAL);
            return;
        }

        updateCandidateRowsHeight(visibleUsers.size());
        if (candidateRowsScroll != null) {
            candidateRowsScroll.scrollTo(0, 0);
        }
        for (int i = 0; i < visibleUsers.size(); i++) {
            addCandidateRowFromSlices(context, visibleUsers.get(i), i);
        }
    }

    /**
     * Row i starts at top i * 73.66667; e.g. row 3 starts at 221.0. The first row uses a different
     * background slice. The checkbox slice changes with selection, and a check-mark slice is
     * overlaid only when the user is selected. The transparent hit view is added last, so it
     * covers the row and takes every tap on it.
     */
    private void addCandidateRowFromSlices(Context context, CandidateUser user, int index) {
        boolean selected = selectedUserIds.contains(user.userId);
        boolean rowBackground = index == 0;
        float rowTop = index * 73.66667f;

        addSliceImage(context, candidateRowsContainer,
                rowBackground ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(),
                0f, rowTop, 338.33334f, 70.33334f);

        View avatarView = GatUserAvatarHelper.createUserAvatar(
                context,
                currentAccount,
                user.userId,
                firstNonEmpty(user.nickname, user.name),
                dp(scale(24f)),
                dp(scale(18f)),
                true);
        if (avatarView != null) {
            candidateRowsContainer.addView(avatarView, frame(48f, 48f, 40f, rowTop + 9f));
        }

        addSliceImage(context, candidateRowsContainer,
                selected ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(),
                10.33333f, rowTop + 23f, 24.66667f, 25f);
        if (selected) {
            addSliceImage(context, candidateRowsContainer, StringDecoder._se_v1("").intern(),
                    15.66667f, rowTop + 29.66667f, 13f, 11.66667f);
        }

        String displayName = firstNonEmpty(user.name, StringDecoder._se_v1("").intern());
        GatIdentityBadge badge = user.identityBadge == null ? GatIdentityBadge.user() : user.identityBadge;
        GatIdentityBadge membershipBadge = badge.hasSeparateVip() ? badge.membershipBadge("") : null;
        float identityBadgeWidthDp = dynamicIdentityBadgeWidthDp(badge.name);
        float membershipBadgeWidthDp = membershipBadge == null ? 0f : dynamicIdentityBadgeWidthDp(membershipBadge.name);
        // The name is capped so the badges still fit in 227.66667 design dp. With a 30dp identity
        // badge and no VIP badge, the cap is 227.66667 - 30 - 4 = 193.67. Adding a 25dp VIP badge
        // lowers it by 28, to 165.67.
        float nameWidthDp = Math.min(dynamicNameBadgeWidthDp(displayName),
                227.66667f - identityBadgeWidthDp - 4f - (membershipBadge == null ? 0f : membershipBadgeWidthDp + 3f));
        addSliceImage(context, candidateRowsContainer, StringDecoder._se_v1("").intern(),
                97.33333f, rowTop + 12.33333f, nameWidthDp, 16.66667f);
        TextView name = addText(context, candidateRowsContainer, displayName, 10f, Color.BLACK, true,
                97.33333f, rowTop + 12.33333f, nameWidthDp, 16.66667f, Gravity.CENTER);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);

        String rankText = firstNonEmpty(badge.name, firstNonEmpty(user.tag, StringDecoder._se_v1("").intern()));
        // Uses the same length rule (over 4 characters gives 5.0, otherwise 5.8) that
        // dynamicIdentityBadgeWidthDp applies when measuring.
        float textSize = rankText.length() > 4 ? 5.0f : 5.8f;
        TextView rank = addText(context, candidateRowsContainer, rankText, textSize, badge.textColor, true,
                97.33333f + nameWidthDp + 4f, rowTop + 12.33333f, identityBadgeWidthDp, 8.66667f, Gravity.CENTER);
        // A stroke is drawn only when the badge reports a border colour; roundRect treats 0 as no
        // stroke.
        rank.setBackground(roundRect(badge.bgColor, 2.667f, badge.hasBorderColor ? badge.borderColor : 0));
        rank.setSingleLine(true);
        rank.setEllipsize(TextUtils.TruncateAt.END);

        if (membershipBadge != null) {
            // Placed right after the identity badge with a 3dp gap, using the width already
            // subtracted from the name cap above.
            TextView vip = addText(context, candidateRowsContainer, membershipBadge.name, 5.8f,
                    membershipBadge.textColor, true, 97.33333f + nameWidthDp + 4f + identityBadgeWidthDp + 3f, rowTop + 12.33333f,
                    membershipBadgeWidthDp, 8.66667f, Gravity.CENTER);
            vip.setBackground(roundRect(membershipBadge.bgColor, 2.667f, membershipBadge.borderColor));
            vip.setSingleLine(true);
            vip.setEllipsize(TextUtils.TruncateAt.END);
        }

        View rowHit = new View(context);
        rowHit.setBackgroundColor(Color.TRANSPARENT);
        rowHit.setClickable(true);
        rowHit.setOnClickListener(view -> toggleCandidate(context, user));
        // The description is a selection-dependent prefix followed by the display name.
        rowHit.setContentDescription((selected ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern()) + displayName);
        candidateRowsContainer.addView(rowHit, frame(338.33334f, 70.33334f, 0f, rowTop));
    }

    /**
     * The label and a larger 105 x 96 top-right hot zone share one listener, and the zone is added
     * later, so it wins where they overlap. updateTopActionState then replaces the text passed in
     * with a label chosen from step, mode and busy flags.
     */
    private void addTopAction(Context context, String text, View.OnClickListener listener) {
        topAction = addText(context, root, text, 11f, 0xFF000000, true, 296f, 50f, 58f, 25f, Gravity.CENTER);
        topAction.setOnClickListener(listener);
        topActionHotZone = addHotZone(270f, 0f, 105f, 96f, listener);
        updateTopActionState();
    }

    /**
     * Nothing is drawn while no hint exists; a long hint is cut to one ellipsized line.
     */
    private void addStatusHint(Context context, float topDp) {
        if (TextUtils.isEmpty(latestRequestHint)) {
            return;
        }
        TextView hint = addText(context, root, latestRequestHint, 12f, 0xFF4A90F5, false, 26f, topDp, 323f, 28f, Gravity.LEFT | Gravity.CENTER_VERTICAL);
        hint.setSingleLine(true);
        hint.setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * Invisible clickable rectangle in design coordinates on root; whether it gets a tap depends
     * on what was added after it.
     */
    private View addHotZone(float left, float top, float width, float height, View.OnClickListener listener) {
        View view = new View(root.getContext());
        view.setBackgroundColor(Color.TRANSPARENT);
        view.setClickable(true);
        view.setOnClickListener(listener);
        root.addView(view, frame(width, height, left, top));
        return view;
    }

    /**
     * The font size is scaled by sf and then applied as dp, so an 11-unit design size is 11 *
     * scaleFactor dp. With no padding and a transparent background, the text lines up with the
     * slice artwork underneath.
     */
    private EditText createEditText(Context context, String hint, float fontSizeDp, int hintColor, boolean bold) {
        EditText editText = new EditText(context);
        editText.setTextColor(Color.BLACK);
        editText.setHintTextColor(hintColor);
        editText.setHint(hint);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(fontSizeDp));
        editText.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
        editText.setIncludeFontPadding(false);
        editText.setPadding(0, 0, 0, 0);
        editText.setBackgroundColor(Color.TRANSPARENT);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        return editText;
    }

    private TextView addText(Context context, FrameLayout target, String text, float fontSizeDp, int color, boolean bold,
                             float left, float top, float width, float height, int gravity) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(color);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(fontSizeDp));
        textView.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
        textView.setIncludeFontPadding(false);
        textView.setGravity(gravity);
        target.addView(textView, frame(width, height, left, top));
        return textView;
    }

    /**
     * Looks up a drawable by name in the app package; getIdentifier returns 0 for unknown names,
     * and those slices are skipped without error. FIT_XY stretches the image to the exact box.
     */
    private void addSliceImage(Context context, FrameLayout target, String resName, float left, float top, float width, float height) {
        int resId = context.getResources().getIdentifier(resName, StringDecoder._se_v1("").intern(), context.getPackageName());
        if (resId == 0) {
            return;
        }
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(resId);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setAdjustViewBounds(false);
        target.addView(imageView, frame(width, height, left, top));
    }

    /**
     * Converts design dp into scaled dp for LayoutHelper; with scaleFactor 1.104, for example, a
     * left of 18 becomes 19.87dp.
     */
    private FrameLayout.LayoutParams frame(float width, float height, float left, float top) {
        return LayoutHelper.createFrame(scale(width), scale(height), Gravity.LEFT | Gravity.TOP, scale(left), scale(top), 0, 0);
    }

    private GradientDrawable oval(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }

    /**
     * A stroke colour of 0 means no border; the border is at least 1px, even when the scaled 1dp
     * rounds lower.
     */
    private GradientDrawable roundRect(int color, float radiusDp, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(scale(radiusDp)));
        if (strokeColor != 0) {
            drawable.setStroke(Math.max(1, dp(scale(1f))), strokeColor);
        }
        return drawable;
    }

    /**
     * Width in dp is pixels over density; e.g. 1080px at density 2.75 gives 392.7dp and a factor
     * of 1.047. A non-positive width falls back to 375, which gives 1.
     */
    private void updateScaleFactor() {
        float screenWidthDp = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        if (screenWidthDp <= 0) {
            screenWidthDp = 375f;
        }
        scaleFactor = screenWidthDp / 375f;
        if (scaleFactor <= 0) {
            scaleFactor = 1f;
        }
    }

    private float scale(float value) {
        return value * scaleFactor;
    }

    private float sf(float value) {
        return value * scaleFactor;
    }

    /**
     * The query is trimmed and lower-cased with Locale.US. A user matches if it is a substring of
     * the name, nickname, remark or display uid, or of the decimal user id; e.g. "12" matches id
     * 51203. An empty query keeps every candidate in load order. A new list is returned each time.
     */
    private ArrayList<CandidateUser> filteredCandidates() {
        String query = searchQuery == null ? "" : searchQuery.trim().toLowerCase(Locale.US);
        ArrayList<CandidateUser> result = new ArrayList<>();
        for (CandidateUser user : allCandidates) {
            if (!TextUtils.isEmpty(query)) {
                boolean matches = firstNonEmpty(user.name, "").toLowerCase(Locale.US).contains(query)
                        || firstNonEmpty(user.nickname, "").toLowerCase(Locale.US).contains(query)
                        || firstNonEmpty(user.remark, "").toLowerCase(Locale.US).contains(query)
                        || firstNonEmpty(user.displayUid, "").toLowerCase(Locale.US).contains(query)
                        || String.valueOf(user.userId).contains(query);
                if (!matches) {
                    continue;
                }
            }
            result.add(user);
        }
        return result;
    }

    /**
     * Ids of zero or less are ignored. Each toggle redraws the whole list, because that is how the
     * checkbox slices change.
     */
    private void toggleCandidate(Context context, CandidateUser user) {
        if (user == null || user.userId <= 0) {
            return;
        }
        if (selectedUserIds.contains(user.userId)) {
            selectedUserIds.remove(user.userId);
        } else {
            selectedUserIds.add(user.userId);
        }
        renderCandidateRows(context);
    }

    /**
     * The height is max(546, rows * 73.66667), so 10 rows give 736.67 while 5 rows stay at 546 and
     * keep the scroll area filled. Clamping to at least one row does not change the result. Params
     * are reassigned so the ScrollView lays out again.
     */
    private void updateCandidateRowsHeight(int rowCount) {
        if (candidateRowsContainer == null) {
            return;
        }
        int safeRows = Math.max(1, rowCount);
        float height = Math.max(546f, safeRows * 73.66667f);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) candidateRowsContainer.getLayoutParams();
        params.height = dp(scale(height));
        candidateRowsContainer.setLayoutParams(params);
    }

    private String avatarText(String name) {
        if (TextUtils.isEmpty(name)) {
            return StringDecoder._se_v1("").intern();
        }
        return name.substring(0, 1);
    }

    private int avatarColor(long seed) {
        int[] colors = new int[]{};
        return colors[(int) Math.abs(seed % 5)];
    }

    private int tagColor(String tag) {
        return tag != null && tag.toUpperCase(Locale.US).startsWith(StringDecoder._se_v1("").intern()) ? 0xFFFFA44D : 0xFF8B99A8;
    }

    private float dynamicNameBadgeWidthDp(String text) {
        return dynamicTextBadgeWidthDp(text, 10f, 5f, 30f, 170f);
    }

    private float dynamicIdentityBadgeWidthDp(String text) {
        return dynamicTextBadgeWidthDp(text,
                text != null && text.length() > 4 ? 5f : 5.8f,
                3.33333f,
                20.33333f,
                58f);
    }

    /**
     * The Paint size is the scaled font in pixels. The measured pixels are divided by density and
     * scaleFactor to return to design dp, and padding is added on both sides before clamping. For
     * example, a 60dp name plus 2 * 5 gives 70, inside 30 to 170. scaleFactor is floored at 0.1 in
     * the division.
     */
    private float dynamicTextBadgeWidthDp(String text, float fontSizeDp, float horizontalPaddingDp, float minWidthDp, float maxWidthDp) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(dp(sf(fontSizeDp)));
        paint.setTypeface(AndroidUtilities.bold());
        float measuredDp = paint.measureText(firstNonEmpty(text, "")) / AndroidUtilities.density / Math.max(0.1f, scaleFactor);
        return Math.min(maxWidthDp, Math.max(minWidthDp, measuredDp + horizontalPaddingDp * 2f));
    }

    /**
     * Guards run in order. An in-flight or deferred submit, or a finished fragment, returns
     * silently. In approval mode, one outstanding request blocks another. An empty trimmed name or
     * one over 80 characters is rejected with a toast. An upload still running defers the create
     * until didUploadPhoto.
     */
    private void submit(Context context) {
        if (submitting || createAfterAvatarUpload || isFinished) {
            return;
        }
        if (approvalRequired && !TextUtils.isEmpty(pendingCreateTitle)) {
            Toast.makeText(context, pendingCreateTitle + StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        groupName = valueOf(groupNameInput);
        if (TextUtils.isEmpty(groupName)) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            if (groupNameInput != null) {
                groupNameInput.requestFocus();
            }
            return;
        }
        if (groupName.length() > 80) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (imageUpdater != null && imageUpdater.isUploadingImage()) {
            createAfterAvatarUpload = true;
            updateTopActionState();
            Toast.makeText(context, approvalRequired ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }

        // Set before the request is built, so a second tap during the call stops at the first
        // guard.
        submitting = true;
        updateTopActionState();

        // Exceptions from put are swallowed, so a failed put leaves its field out of the request.
        // One field is a mode-dependent prefix followed by System.currentTimeMillis(). Member ids
        // come from a HashSet, so their order in the array is not fixed.
        JSONObject params = new JSONObject();
        try {
            params.put(StringDecoder._se_v1("").intern(), groupName);
            params.put(StringDecoder._se_v1("").intern(), "");
            params.put(StringDecoder._se_v1("").intern(), "");
            params.put(StringDecoder._se_v1("").intern(), avatarKeyForCreateRequest());
            params.put(StringDecoder._se_v1("").intern(), autoDeleteSeconds);
            params.put(StringDecoder._se_v1("").intern(), (approvalRequired ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern()) + System.currentTimeMillis());
            JSONArray ids = new JSONArray();
            for (Long userId : selectedUserIds) {
                ids.put(userId.longValue());
            }
            params.put(StringDecoder._se_v1("").intern(), ids);
        } catch (Exception ignored) {
        }

        String bizMethod = approvalRequired ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern();
        protocolRepository.invokeBizRaw(bizMethod, params, (ok, msg, payload) -> {
            if (isFinished) {
                return;
            }
            // Approval path: the busy flag is cleared first, and any payload updates the hint even
            // on failure. After success, if the payload did not already leave a pending title, the
            // typed name becomes the pending title and polling starts.
            if (approvalRequired) {
                submitting = false;
                if (payload != null) {
                    applyCreateRequestStatus(payload);
                }
                if (!ok) {
                    Toast.makeText(context, firstNonEmpty(GatUserMessage.forDisplay(msg, StringDecoder._se_v1("").intern()), StringDecoder._se_v1("").intern()), Toast.LENGTH_SHORT).show();
                    rebuild(context);
                    return;
                }
                if (TextUtils.isEmpty(pendingCreateTitle)) {
                    pendingCreateTitle = groupName;
                    latestRequestHint = firstNonEmpty(groupName, StringDecoder._se_v1("").intern()) + StringDecoder._se_v1("").intern();
                    scheduleCreateRequestPolling();
                }
                String sentMessage = StringDecoder._se_v1("").intern();
                Toast.makeText(context, firstNonEmpty(GatUserMessage.forDisplay(msg, sentMessage), sentMessage), Toast.LENGTH_SHORT).show();
                dropdownOpen = false;
                rebuild(context);
                return;
            }
            // Direct path: a failure re-enables the action. A success without a positive chat id
            // finishes at once. A success with an id reloads dialogs and either changes the avatar
            // (when a photo exists) or finishes.
            if (!ok) {
                submitting = false;
                updateTopActionState();
                Toast.makeText(context, firstNonEmpty(GatUserMessage.forDisplay(msg, StringDecoder._se_v1("").intern()), StringDecoder._se_v1("").intern()), Toast.LENGTH_SHORT).show();
                return;
            }
            long createdChatId = createdChatId(payload);
            String createdMessage = StringDecoder._se_v1("").intern();
            if (createdChatId <= 0) {
                finishCreatedGroup(context, createdMessage);
                return;
            }

            latestRequestHint = firstNonEmpty(groupName, StringDecoder._se_v1("").intern()) + StringDecoder._se_v1("").intern();
            pendingCreateTitle = "";
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.dialogsNeedReload);
            dropdownOpen = false;

            if (inputPhoto != null) {
                pendingAvatarSyncChatId = createdChatId;
                changeCreatedGroupAvatar(context, createdChatId);
            } else {
                finishCreatedGroup(context, createdMessage);
            }
        });
    }

    /**
     * The request comes from an object key, or else from the first element of an array key. When
     * neither exists, the hint resets, the pending title clears and polling stops. Otherwise the
     * hint is built from title, approval status and an optional chat status, and the status picks
     * one of three outcomes below.
     */
    private void applyCreateRequestStatus(JSONObject payload) {
        if (payload == null) {
            return;
        }
        JSONObject request = payload.optJSONObject(StringDecoder._se_v1("").intern());
        if (request == null) {
            JSONArray requests = payload.optJSONArray(StringDecoder._se_v1("").intern());
            if (requests != null && requests.length() > 0) {
                request = requests.optJSONObject(0);
            }
        }
        if (request == null) {
            latestRequestHint = StringDecoder._se_v1("").intern();
            pendingCreateTitle = "";
            stopCreateRequestPolling();
            return;
        }
        String title = request.optString(StringDecoder._se_v1("").intern(), "");
        String status = request.optString(StringDecoder._se_v1("").intern(), "");
        String approvalStatus = request.optString(StringDecoder._se_v1("").intern(), "");
        String chatStatus = request.optString(StringDecoder._se_v1("").intern(), "");
        long chatId = request.optLong(StringDecoder._se_v1("").intern(), 0L);
        String avatarKey = request.optString(StringDecoder._se_v1("").intern(), "");

        latestRequestHint = firstNonEmpty(title, StringDecoder._se_v1("").intern()) + StringDecoder._se_v1("").intern() + firstNonEmpty(approvalStatus, StringDecoder._se_v1("").intern());
        if (!TextUtils.isEmpty(chatStatus)) {
            latestRequestHint += StringDecoder._se_v1("").intern() + chatStatus + StringDecoder._se_v1("").intern();
        }

        // Completed with a real chat: pending state ends, dialogs reload, the stored avatar is
        // recovered by key, and the avatar change starts unless this chat is already being
        // handled. That guard matters because onResume can report the same completion again.
        if (StringDecoder._se_v1("").intern().equals(status) && chatId > 0) {
            latestRequestHint = firstNonEmpty(title, StringDecoder._se_v1("").intern()) + StringDecoder._se_v1("").intern();
            pendingCreateTitle = "";
            stopCreateRequestPolling();
            getMessagesController().loadDialogs(0, 0, 100, true);
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.dialogsNeedReload);
            restorePendingAvatarFromRequest(avatarKey);
            if (inputPhoto != null && pendingAvatarSyncChatId != chatId) {
                pendingAvatarSyncChatId = chatId;
                Context avatarContext = root == null ? getParentActivity() : root.getContext();
                if (avatarContext != null) {
                    changeCreatedGroupAvatar(avatarContext, chatId);
                }
            }
            return;
        }

        // A still-pending status, or none at all, keeps the title (falling back to the typed name)
        // and the avatar key, and schedules another poll. Any other status clears the pending
        // title and stops polling, but leaves the hint.
        if (StringDecoder._se_v1("").intern().equals(status) || TextUtils.isEmpty(status)) {
            pendingCreateTitle = firstNonEmpty(title, groupName);
            pendingAvatarKey = firstNonEmpty(avatarKey, pendingAvatarKey);
            scheduleCreateRequestPolling();
            return;
        }
        pendingCreateTitle = "";
        stopCreateRequestPolling();
    }

    /**
     * Keeps the action disabled through the close. It reloads the first 100 dialogs and posts
     * dialogsNeedReload, so the chat list picks up the new group before the fragment finishes. The
     * isFinished check stops a second finish from the avatar callbacks.
     */
    private void finishCreatedGroup(Context context, String message) {
        if (isFinished) {
            return;
        }
        submitting = true;
        updateTopActionState();
        getMessagesController().loadDialogs(0, 0, 100, true);
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.dialogsNeedReload);
        Toast.makeText(context, GatUserMessage.forDisplay(message, StringDecoder._se_v1("").intern()), Toast.LENGTH_SHORT).show();
        finishFragment();
    }

    /**
     * Reads the id at the top level first, then from a nested object under the same key; a missing
     * or non-positive value gives 0, which callers treat as no chat.
     */
    private long createdChatId(JSONObject payload) {
        if (payload == null) {
            return 0L;
        }
        String chatIdKey = StringDecoder._se_v1("").intern();
        long chatId = payload.optLong(chatIdKey, 0L);
        if (chatId > 0) {
            return chatId;
        }
        JSONObject chat = payload.optJSONObject(StringDecoder._se_v1("").intern());
        return chat == null ? 0L : chat.optLong(chatIdKey, 0L);
    }

    /**
     * Sends an empty string and 50 as parameters. The reply always clears the previous list, so
     * candidates are replaced and never merged. On failure a toast shows and the empty list is
     * drawn. The loading flag clears before the render, so the loading text goes away.
     */
    private void loadFriendCandidates(Context context) {
        loadingCandidates = true;
        JSONObject params = new JSONObject();
        try {
            params.put(StringDecoder._se_v1("").intern(), "");
            params.put(StringDecoder._se_v1("").intern(), 50);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), params, (ok, msg, payload) -> {
            loadingCandidates = false;
            allCandidates.clear();
            if (ok && payload != null) {
                applyFriendCandidates(payload.optJSONArray(StringDecoder._se_v1("").intern()));
            } else {
                Toast.makeText(context, firstNonEmpty(GatUserMessage.forDisplay(msg, StringDecoder._se_v1("").intern()), StringDecoder._se_v1("").intern()), Toast.LENGTH_SHORT).show();
            }
            renderCandidateRows(context);
        });
    }

    /**
     * Does nothing before the view exists. A failed reply returns without rescheduling, so polling
     * stops until onResume or another submit starts it. A successful reply applies the status,
     * which may schedule the next poll, and redraws so the hint shows.
     */
    private void loadLatestCreateRequest() {
        if (fragmentView == null) {
            return;
        }
        JSONObject params = new JSONObject();
        try {
            params.put(StringDecoder._se_v1("").intern(), 1);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), params, (ok, msg, payload) -> {
            if (!ok) {
                return;
            }
            applyCreateRequestStatus(payload);
            if (root != null) {
                rebuild(root.getContext());
            }
        });
    }

    private void scheduleCreateRequestPolling() {
        if (createRequestPollRunnable == null) {
            createRequestPollRunnable = this::loadLatestCreateRequest;
        }
        // Cancel-then-post keeps at most one poll queued, 5000 ms after the most recent schedule
        // call.
        AndroidUtilities.cancelRunOnUIThread(createRequestPollRunnable);
        AndroidUtilities.runOnUIThread(createRequestPollRunnable, 5000);
    }

    private void stopCreateRequestPolling() {
        if (createRequestPollRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(createRequestPollRunnable);
        }
    }

    /**
     * Only keys that the store recognises are looked up. Only empty fields are filled, so a photo
     * uploaded in this session is kept over the stored copy. The key is kept, so later saves use
     * the same entry.
     */
    private void restorePendingAvatarFromRequest(String avatarKey) {
        Context context = root == null ? getParentActivity() : root.getContext();
        if (context == null || !GatGroupPendingAvatarStore.isPendingAvatarKey(avatarKey)) {
            return;
        }
        GatGroupPendingAvatarStore.PendingAvatar pending = GatGroupPendingAvatarStore.get(context, currentAccount, avatarKey);
        if (pending == null) {
            return;
        }
        pendingAvatarKey = avatarKey;
        if (inputPhoto == null) {
            inputPhoto = pending.inputFile;
        }
        if (avatar == null) {
            avatar = pending.smallLocation;
        }
        if (avatarBig == null) {
            avatarBig = pending.bigLocation;
        }
    }

    /**
     * The user id falls back from one key to another. Non-positive and repeated ids are dropped,
     * so each user appears once. With no nickname, id 42 gets the default label followed by "42".
     * The remark falls through two keys to the nickname, and name copies remark, so rows show the
     * most specific label available.
     */
    private void applyFriendCandidates(JSONArray friends) {
        if (friends == null) {
            return;
        }
        HashSet<Long> seen = new HashSet<>();
        for (int i = 0; i < friends.length(); i++) {
            JSONObject friend = friends.optJSONObject(i);
            if (friend == null) {
                continue;
            }
            long friendUserId = friend.optLong(StringDecoder._se_v1("").intern(), 0L);
            long userId = friend.optLong(StringDecoder._se_v1("").intern(), friendUserId);
            if (userId <= 0 || seen.contains(userId)) {
                continue;
            }
            seen.add(userId);

            CandidateUser candidate = new CandidateUser();
            candidate.userId = userId;
            String defaultLabel = StringDecoder._se_v1("").intern();
            candidate.nickname = firstNonEmpty(friend.optString(StringDecoder._se_v1("").intern(), ""), defaultLabel + userId);
            candidate.remark = firstNonEmpty(friend.optString(StringDecoder._se_v1("").intern(), ""), friend.optString(StringDecoder._se_v1("").intern(), ""), candidate.nickname);
            candidate.name = candidate.remark;
            candidate.displayUid = GatDisplayUid.value(friend.optString(StringDecoder._se_v1("").intern(), ""), friend.optString(StringDecoder._se_v1("").intern(), ""));
            candidate.tag = firstNonEmpty(friend.optString(StringDecoder._se_v1("").intern(), ""), friend.optString(StringDecoder._se_v1("").intern(), ""), defaultLabel);
            GatIdentityBadge badge = GatIdentityBadge.fromJson(friend);
            candidate.identityBadge = badge;
            allCandidates.add(candidate);
        }
        refreshCandidateAvatars();
    }

    /**
     * Only users the avatar helper already knows are reloaded. If at least one is, the list is
     * redrawn at 1 s and 3 s to show avatars that arrive late. Each redraw is skipped if the view
     * is gone or the member step has been left.
     */
    private void refreshCandidateAvatars() {
        boolean hadAvatar = false;
        for (CandidateUser user : allCandidates) {
            if (user == null || user.userId <= 0) {
                continue;
            }
            if (GatUserAvatarHelper.hasUser(currentAccount, user.userId)) {
                hadAvatar = true;
                GatUserAvatarHelper.reloadUserIfKnown(currentAccount, user.userId);
            }
        }
        if (!hadAvatar) {
            return;
        }
        AndroidUtilities.runOnUIThread(() -> {
            if (fragmentView == null || step != STEP_SELECT_MEMBERS || root == null) {
                return;
            }
            renderCandidateRows(root.getContext());
        }, 1000);
        AndroidUtilities.runOnUIThread(() -> {
            if (fragmentView == null || step != STEP_SELECT_MEMBERS || root == null) {
                return;
            }
            renderCandidateRows(root.getContext());
        }, 3000);
    }

    /**
     * Blocked while a create is in flight or deferred. The first argument tells the menu whether a
     * photo exists to remove. The remove callback clears every avatar field, the stored key and
     * the deferred-create flag, then redraws.
     */
    private void openAvatarMenu(Context context) {
        if (imageUpdater == null || submitting || createAfterAvatarUpload) {
            return;
        }
        imageUpdater.openMenu(avatar != null || inputPhoto != null, () -> {
            avatar = null;
            avatarBig = null;
            inputPhoto = null;
            pendingAvatarKey = "";
            avatarUploading = false;
            createAfterAvatarUpload = false;
            rebuild(context);
        }, null, 0);
    }

    @Override
    public boolean onFragmentCreate() {
        // Made before createView, so upload callbacks and forwarded activity results always have a
        // delegate on this fragment.
        imageUpdater = new ImageUpdater(false, 2, false);
        imageUpdater.parentFragment = this;
        imageUpdater.setDelegate(this);
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        // Stops polling first, so no queued poll runs against a destroyed fragment.
        stopCreateRequestPolling();
        if (imageUpdater != null) {
            imageUpdater.clear();
        }
        super.onFragmentDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // In approval mode, each resume after the view exists fetches the latest request, which
        // can restart polling or finish an approved creation.
        if (approvalRequired && fragmentView != null) {
            loadLatestCreateRequest();
        }
    }

    @Override
    public void onActivityResultFragment(int requestCode, int resultCode, android.content.Intent data) {
        // Passes camera and gallery results on to the updater made in onFragmentCreate.
        imageUpdater.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void didStartUpload(boolean fromAvatarConstructor, boolean isVideo) {
        // Shows the uploading label; the preview itself appears when didUploadPhoto delivers
        // sizes.
        avatarUploading = true;
        if (root != null) {
            rebuild(root.getContext());
        }
    }

    @Override
    public void didUploadPhoto(TLRPC.InputFile file, TLRPC.InputFile videoFile, double videoStartTimestamp, String videoPath, TLRPC.PhotoSize bigSize, TLRPC.PhotoSize smallSize, boolean isVideo, TLRPC.VideoSize emojiMarkup) {
        // Work moves to the UI thread. A call with only sizes is an early preview, and the upload
        // is still running. A call with the file completes it: the preview is kept if no sizes
        // come, the key is derived and the photo saved to the store, and any deferred create
        // resumes.
        AndroidUtilities.runOnUIThread(() -> {
            if (isFinished) {
                return;
            }
            if (file != null) {
                if (smallSize != null) {
                    avatar = smallSize.location;
                    avatarBig = bigSize != null ? bigSize.location : null;
                }
                inputPhoto = file;
                pendingAvatarKey = GatGroupPendingAvatarStore.avatarKeyFor(inputPhoto);
                if (root != null && !TextUtils.isEmpty(pendingAvatarKey)) {
                    GatGroupPendingAvatarStore.save(root.getContext(), currentAccount, pendingAvatarKey, inputPhoto, avatar, avatarBig);
                }
                avatarUploading = false;
                if (createAfterAvatarUpload && root != null) {
                    // The flag must be cleared before submit, because submit returns at once while
                    // createAfterAvatarUpload is true.
                    createAfterAvatarUpload = false;
                    updateTopActionState();
                    submit(root.getContext());
                } else if (root != null) {
                    rebuild(root.getContext());
                }
            } else if (smallSize != null) {
                avatar = smallSize.location;
                avatarBig = bigSize != null ? bigSize.location : null;
                avatarUploading = true;
                if (root != null) {
                    rebuild(root.getContext());
                }
            }
        });
    }

    @Override
    public void didUploadFailed() {
        avatarUploading = false;
        // Clears the deferred create too, so the action becomes usable again after the toast.
        createAfterAvatarUpload = false;
        if (root != null) {
            Toast.makeText(root.getContext(), StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            rebuild(root.getContext());
        }
    }

    /**
     * Uses the channel lookup when the cached chat is a channel, otherwise the basic-group lookup,
     * which can fall back to the channel lookup later.
     */
    private void changeCreatedGroupAvatar(Context context, long chatId) {
        if (chatId <= 0 || inputPhoto == null) {
            return;
        }
        boolean isChannel = ChatObject.isChannel(getMessagesController().getChat(chatId));
        if (isChannel) {
            loadCreatedGroupForAvatar(context, chatId, true);
        } else {
            loadCreatedGroupForAvatar(context, chatId, false);
        }
    }

    /**
     * The channel form adds the cached access_hash when there is one. The reply is handled on the
     * UI thread. A ready chat with the matching id is stored, and its avatar is changed; success
     * syncs the new photo id to the backend, and failure finishes with a message. A basic lookup
     * that finds no ready peer retries once as a channel lookup. Every other outcome clears the
     * sync marker and finishes.
     */
    private void loadCreatedGroupForAvatar(Context context, long chatId, boolean isChannel) {
        TLObject request;
        if (isChannel) {
            TLRPC.TL_channels_getChannels req = new TLRPC.TL_channels_getChannels();
            TLRPC.TL_inputChannel inputChannel = new TLRPC.TL_inputChannel();
            inputChannel.channel_id = chatId;
            TLRPC.Chat chat = getMessagesController().getChat(chatId);
            if (ChatObject.isChannel(chat)) {
                inputChannel.access_hash = chat.access_hash;
            }
            req.id.add(inputChannel);
            request = req;
        } else {
            TLRPC.TL_messages_getChats req = new TLRPC.TL_messages_getChats();
            req.id.add(chatId);
            request = req;
        }
        int reqId = getConnectionsManager().sendRequest(request, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (isFinished || getParentActivity() == null) {
                return;
            }
            // An error whose text equals one fixed value counts as not ready; any other error goes
            // straight to finishing.
            boolean peersNotReady = error != null && StringDecoder._se_v1("").intern().equals(error.text);
            if (error == null && response instanceof TLRPC.messages_Chats) {
                ArrayList<TLRPC.Chat> chats = ((TLRPC.messages_Chats) response).chats;
                // An empty chat list also counts as not ready. Among returned chats, only one
                // whose id matches is considered.
                peersNotReady = chats.isEmpty();
                for (TLRPC.Chat chat : chats) {
                    if (chat.id != chatId) {
                        continue;
                    }
                    if (isCreatedGroupPeerReady(chat)) {
                        getMessagesController().putChats(chats, false);
                        getMessagesStorage().putUsersAndChats(null, chats, true, true);
                        getMessagesController().changeChatAvatar(chatId, null, inputPhoto, null, null, 0, null, avatar, avatarBig,
                                () -> {
                                    long photoId = createdGroupPhotoId(chatId);
                                    syncCreatedGroupAvatar(context, chatId, photoId);
                                },
                                () -> finishCreatedGroup(context, StringDecoder._se_v1("").intern()));
                        return;
                    }
                    // A matching chat that is not ready counts as not ready only when it is a
                    // TL_chatEmpty. States such as left or forbidden end the flow without a retry.
                    peersNotReady = chat instanceof TLRPC.TL_chatEmpty;
                }
            }
            if (!isChannel && peersNotReady) {
                loadCreatedGroupForAvatar(context, chatId, true);
                return;
            }
            pendingAvatarSyncChatId = 0;
            finishCreatedGroup(context, StringDecoder._se_v1("").intern());
        }), ConnectionsManager.RequestFlagFailOnServerErrors);
        // Ties the request to this fragment's guid, so the connection manager can cancel it with
        // the fragment.
        getConnectionsManager().bindRequestToGuid(reqId, classGuid);
    }

    /**
     * A chat is usable only when it is a full object and the user is still in it, it is not an
     * empty or forbidden placeholder, and, for channels, its access hash is non-zero, because the
     * avatar change needs it.
     */
    private boolean isCreatedGroupPeerReady(TLRPC.Chat chat) {
        return chat != null
                && !chat.min
                && !chat.left
                && !chat.kicked
                && !(chat instanceof TLRPC.TL_chatEmpty)
                && !(chat instanceof TLRPC.TL_chatForbidden)
                && !(chat instanceof TLRPC.TL_channelForbidden)
                && (!ChatObject.isChannel(chat) || chat.access_hash != 0);
    }

    /**
     * With a photo, the key is derived once, and the photo is saved under it, so
     * restorePendingAvatarFromRequest can find it when the approved request completes. Without a
     * photo, or if no key could be derived, a fixed no-avatar value is sent.
     */
    private String avatarKeyForCreateRequest() {
        String noAvatarKey = StringDecoder._se_v1("").intern();
        if (inputPhoto != null) {
            if (TextUtils.isEmpty(pendingAvatarKey)) {
                pendingAvatarKey = GatGroupPendingAvatarStore.avatarKeyFor(inputPhoto);
            }
            if (root != null && !TextUtils.isEmpty(pendingAvatarKey)) {
                GatGroupPendingAvatarStore.save(root.getContext(), currentAccount, pendingAvatarKey, inputPhoto, avatar, avatarBig);
            }
            return firstNonEmpty(pendingAvatarKey, noAvatarKey);
        }
        return noAvatarKey;
    }

    /**
     * Sends the chat id, the group name and the photo id. The keyed field is a prefix plus the id
     * when the id is positive, and a fixed value otherwise. The fragment finishes whether or not
     * the call succeeds; only the toast text depends on ok.
     */
    private void syncCreatedGroupAvatar(Context context, long chatId, long avatarId) {
        String photoKeyPrefix = StringDecoder._se_v1("").intern();
        JSONObject params = new JSONObject();
        try {
            params.put(StringDecoder._se_v1("").intern(), chatId);
            params.put(StringDecoder._se_v1("").intern(), groupName);
            params.put(StringDecoder._se_v1("").intern(), "");
            params.put(StringDecoder._se_v1("").intern(), "");
            params.put(StringDecoder._se_v1("").intern(), avatarId);
            params.put(StringDecoder._se_v1("").intern(), avatarId > 0 ? photoKeyPrefix + avatarId : StringDecoder._se_v1("").intern());
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), params, (ok, msg, payload) -> {
            if (isFinished) {
                return;
            }
            latestRequestHint = firstNonEmpty(groupName, StringDecoder._se_v1("").intern()) + StringDecoder._se_v1("").intern();
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.updateInterfaces, MessagesController.UPDATE_MASK_AVATAR);
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.dialogsNeedReload);
            dropdownOpen = false;
            finishCreatedGroup(context, ok ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
        });
    }

    /**
     * Read from the cached chat after changeChatAvatar succeeds; 0 if the cache has no photo yet.
     */
    private long createdGroupPhotoId(long chatId) {
        TLRPC.Chat chat = getMessagesController().getChat(chatId);
        return chat != null && chat.photo != null ? chat.photo.photo_id : 0L;
    }

    /**
     * Busy means an in-flight or deferred submit. Disabling the label and the hot zone stops both
     * click listeners. The label is chosen in priority order: the waiting-for-upload text, then
     * the submitting text for the mode, then the step's normal text.
     */
    private void updateTopActionState() {
        boolean busy = submitting || createAfterAvatarUpload;
        if (topAction != null) {
            topAction.setEnabled(!busy);
            topAction.setAlpha(busy ? 0.5f : 1f);
            topAction.setText(createAfterAvatarUpload ? StringDecoder._se_v1("").intern() : (submitting ? (approvalRequired ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern()) : (step == STEP_SELECT_MEMBERS ? StringDecoder._se_v1("").intern() : (approvalRequired ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern()))));
        }
        if (topActionHotZone != null) {
            topActionHotZone.setEnabled(!busy);
        }
        if (groupNameInput != null) {
            groupNameInput.setEnabled(!busy);
        }
    }

    /**
     * Null and "" both count as empty. The fallback is returned as given, even if it is empty too.
     */
    private String firstNonEmpty(String value, String fallback) {
        return TextUtils.isEmpty(value) ? fallback : value;
    }

    private String firstNonEmpty(String value, String second, String fallback) {
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        return TextUtils.isEmpty(second) ? fallback : second;
    }

    private String firstNonEmpty(String value, String second, String third, String fallback) {
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        if (!TextUtils.isEmpty(second)) {
            return second;
        }
        return TextUtils.isEmpty(third) ? fallback : third;
    }

    /**
     * Returns the trimmed text, or "" when there is no input or no text.
     */
    private String valueOf(EditText editText) {
        return editText == null || editText.getText() == null ? "" : editText.getText().toString().trim();
    }

    /**
     * Lines are joined without separators before parsing. Any failure, such as a missing asset or
     * bad JSON, gives an empty array, so the state simply draws no slices.
     */
    private JSONArray readJsonArrayAsset(Context context, String assetName) {
        try (InputStream inputStream = context.getAssets().open(assetName);
             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            return new JSONArray(builder.toString());
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    /**
     * In the code here, autoDeleteSeconds only takes values from AUTO_DELETE_OPTIONS, so the fixed
     * fallback label is reached only if that changes.
     */
    private String autoDeleteLabel() {
        for (AutoDeleteOption option : AUTO_DELETE_OPTIONS) {
            if (option.seconds == autoDeleteSeconds) {
                return option.label;
            }
        }
        return StringDecoder._se_v1("").intern();
    }

    /**
     * Filled only by applyFriendCandidates. name is a copy of remark and is the text shown and
     * searched first; nickname also feeds the avatar initial.
     */
    private static class CandidateUser {
        long userId;
        String name;
        String remark;
        String nickname;
        String displayUid;
        String tag;
        GatIdentityBadge identityBadge;
    }

    /**
     * Immutable pair of dropdown label and period in seconds.
     */
    private static class AutoDeleteOption {
        final String label;
        final int seconds;

        AutoDeleteOption(String label, int seconds) {
            this.label = label;
            this.seconds = seconds;
        }
    }

    /**
     * Leaves the two earlier callbacks empty, so the text watchers here only implement
     * afterTextChanged.
     */
    private abstract static class SimpleTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
}

/*
 * Shows the friends tab: it lays out a fixed design that is scaled from a 375 dp reference width,
 * then fills a scrolling list of friend cards. The friend list is fetched from the backend
 * protocol in pages. If that is slow or fails, it is rebuilt from the mutual-contact user dialogs
 * that MessagesController already holds. Every async callback checks a generation counter, so
 * results from a superseded load are dropped. refreshFriendPresence merges backend and MTProto
 * presence, sorts the shared friendRows list and schedules a re-check when the earliest online
 * status expires. renderFriendRows then filters that list by the search text and hands it to a
 * DiffUtil-backed adapter. Shortcut badges show the pending friend-request count and the number of
 * groups not yet recorded in a per-account seen set in SharedPreferences.
 */
package org.telegram.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import apkmanager.stringen.decode.StringDecoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.ContactsController;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.GatBlockedUsers;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Tab fragment that owns friendRows as the master, unfiltered list. The apply methods replace it
 * wholesale, refreshFriendPresence re-sorts it, and renderFriendRows derives what the adapter
 * shows. It also observes update and badge notifications so that profile changes elsewhere refresh
 * this list.
 */
public class GatFriendsActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {

    /**
     * Reference screen width in dp for every hard-coded layout number here; updateScaleFactor
     * divides the real width by it, so a 411 dp wide screen gives a factor of about 1.096.
     */
    private static final int DESIGN_WIDTH_DP = 375;
    private static final long DYNAMIC_FALLBACK_DELAY_MS = 2500L;
    private static final String GROUP_BADGE_INITIALIZED_PREFIX = "";
    private static final String GROUP_BADGE_MARK_PENDING_PREFIX = "";
    private static final String GROUP_BADGE_PREFS = "";
    private static final String GROUP_BADGE_SEEN_IDS_PREFIX = "";
    /**
     * Slice coordinates for the right menu are in pixels of a 3x source; sourceDp divides them by
     * this, so 1125 source px is the full 375 dp design width.
     */
    private static final float SOURCE_SCALE = 3f;
    /**
     * Cap on JSON rows accumulated across friend pages; paging stops once the collected array
     * reaches it.
     */
    private static final int MAX_FRIEND_ROWS = 5000;
    private static final float TOP_BAR_TOP_DP = 37.667f;
    private static final float TOP_BAR_HEIGHT_DP = 47f;
    private static final float LIST_SEARCH_TOP_DP = 218f;
    private static final float SEARCH_TO_PLAIN_OFFSET_DP = 0f;
    private static final float LIST_TO_PLAIN_OFFSET_DP = 0f;
    private static final float ROW_TOP_SEARCH_DP = 4.667f;
    private static final float ROW_TOP_PLAIN_DP = 4.667f;
    /**
     * Vertical pitch of one friend card in design dp; used for row heights, list padding and the
     * panel height estimate.
     */
    private static final float ROW_STEP_DP = 71f;
    private static final String QA_PREFS = "";

    /**
     * Static, so it is shared by every instance of the screen; markFriendListRefreshPending and
     * the paused branch of didReceivedNotification set it, and each protocol load clears it.
     */
    private static boolean friendListRefreshPending;

    /**
     * Caches each drawable resource's ConstantState by id so that later views get fresh Drawable
     * instances without decoding the resource again.
     */
    private final SparseArray<Drawable.ConstantState> imageStates = new SparseArray<>();
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    /**
     * Master list of friends in sorted presence order; it is replaced by applyFriendsResponse or
     * applyFriendsFromMtprotoDialogs and mutated in place by presence and profile updates.
     */
    private final ArrayList<FriendRow> friendRows = new ArrayList<>();
    /**
     * Deduplicated group ids from the last badge computation; clicking the group shortcut records
     * exactly these as seen.
     */
    private final ArrayList<Long> currentGroupIds = new ArrayList<>();

    private ImageView friendListPanelBg;
    private FrameLayout friendListGroup;
    private FrameLayout searchGroup;
    private FrameLayout shortcutGroup;
    private FrameLayout menuOverlayLayer;
    private EditTextBoldCursor searchInput;
    private TextView emptyText;
    private RecyclerView friendRowsList;
    private FriendRowsAdapter friendRowsAdapter;
    private TextView friendRequestBadge;
    private TextView groupBadge;
    private TextView blacklistBadge;

    private boolean rightMenuVisible;
    private boolean searchExpanded = true;
    private int friendRequestCount;
    private int groupCount;
    private int blacklistCount;
    /**
     * When set, the list shows two built-in rows, and network loads, presence timers and
     * notifications are skipped.
     */
    private boolean qaMatchPsd;
    private long qaUnseenGroupId;
    /**
     * Bumped for each group badge load; timers and callbacks that captured an older value return
     * without touching the badge.
     */
    private int groupBadgeLoadGeneration;
    private Runnable groupBadgeTimeoutRunnable;
    /**
     * Bumped for each friend load and when the fragment is destroyed or an update arrives while
     * paused; every delayed or network callback compares its captured value and bails if it
     * differs.
     */
    private int friendLoadGeneration;
    /**
     * True while a friend load is in flight; with an empty list it makes renderFriendRows show the
     * loading text, and it makes applyFriendProfileUpdates report changes.
     */
    private boolean loadingFriends;
    /**
     * True only while the chat-list fallback is waiting for dialogs; scheduled MTProto retries
     * apply their result only while it stays set.
     */
    private boolean friendFallbackActive;
    private Runnable friendLoadTimeoutRunnable;
    private float scaleFactor = 1f;
    /**
     * Wanted friend panel height in unscaled design dp; the list group's onMeasure scales it and
     * clamps it to the space above the tab bar.
     */
    private float friendPanelHeightDp = 518.333f;
    /**
     * Bottom inset from navigation bars and display cutout in px; it feeds the space reserved
     * below the panel in onMeasure.
     */
    private int navigationBottomInset;

    /**
     * Places an invisible clickable view using source-pixel coordinates; a null action makes the
     * view swallow taps without doing anything.
     */
    private void addClickPx(FrameLayout parent, int left, int top, int width, int height, Runnable action) {
        View hit = new View(parent.getContext());
        hit.setClickable(true);
        hit.setOnClickListener(v -> {
            if (action != null) {
                action.run();
            }
        });
        addViewPx(parent, hit, width, height, left, top);
    }

    /**
     * Adds a 48 by 48 design-dp tap target over the header plus and dots icons on the hits layer,
     * which lies above the content; it toggles the right menu just like those icons do.
     */
    private void addHeaderHits(FrameLayout parent) {
        View hit = new View(parent.getContext());
        hit.setContentDescription(StringDecoder._se_v1("").intern());
        hit.setClickable(true);
        hit.setOnClickListener(v -> {
            rightMenuVisible = !rightMenuVisible;
            rebuildRightMenuOverlay(parent.getContext());
        });
        addView(parent, hit, 48f, 48f, 326.667f, 38f);
    }

    private ImageView addImage(FrameLayout parent, Context context, int resId, float widthDp, float heightDp, float leftDp, float topDp, ImageView.ScaleType scaleType) {
        ImageView image = cutImage(context, resId, scaleType);
        addView(parent, image, widthDp, heightDp, leftDp, topDp);
        return image;
    }

    /**
     * Hit area over the menu's only entry; the overlay is closed before the add-friend screen is
     * presented, so it is not left open behind that screen.
     */
    private void addRightMenuHits(Context context) {
        addClickPx(menuOverlayLayer, 794, 263, 304, 103, () -> {
            closeRightMenuOverlay(context);
            presentFragment(new GatAddFriendActivity());
        });
    }

    /**
     * Draws the menu background slice and a bold label over it, both positioned in source pixels
     * inside the overlay layer.
     */
    private void addRightMenuSlices(Context context) {
        addSlicePx(menuOverlayLayer, context, R.drawable.im_friends_menu_20260911_skin, 770, 218, 355, 161);
        TextView unread = text(context, StringDecoder._se_v1("").intern(), 16.25f, 0xff000000, true);
        unread.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        unread.setSingleLine();
        addViewPx(menuOverlayLayer, unread, 216, 83, 882, 273);
    }

    /**
     * Builds one shortcut card with its background, icon and label; the label text also serves as
     * the click key in handleShortcutClick.
     */
    private void addShortcut(Context context, FrameLayout parent, float leftDp, float topDp, String text, int iconRes, float iconWidthDp, float iconHeightDp, float iconLeftDp, float iconTopDp) {
        FrameLayout item = new FrameLayout(context);
        item.setClickable(true);
        item.setOnClickListener(v -> handleShortcutClick(text));
        addView(parent, item, 55.667f, 70.333f, leftDp, topDp);
        item.addView(cutImage(context, R.drawable.im_friends_shortcut_card, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        addImage(item, context, iconRes, iconWidthDp, iconHeightDp, iconLeftDp, iconTopDp, ImageView.ScaleType.FIT_CENTER);
        String requestLabel = StringDecoder._se_v1("").intern();
        TextView badge = null;
        // Only the shortcut whose label equals the request label gets a red badge, which is then
        // stored as friendRequestBadge and filled from the current count.
        if (requestLabel.contentEquals(text)) {
            badge = createShortcutBadge(context);
            addView(item, badge, 8.667f, 8.667f, 36f, 6f);
        }
        if (requestLabel.contentEquals(text)) {
            friendRequestBadge = badge;
            updateFriendRequestBadge();
        }
        TextView label = text(context, text, 13f, 0xff000000, true);
        label.setGravity(Gravity.CENTER);
        label.setSingleLine();
        // Labels longer than three characters are squeezed horizontally to 88 percent so they fit
        // the 55.667 dp card.
        label.setTextScaleX(text.length() > 3 ? 0.88f : 1f);
        label.setEllipsize(TextUtils.TruncateAt.END);
        addView(item, label, 55.667f, 20f, 0f, 47.333f);
    }

    private void addSlicePx(FrameLayout parent, Context context, int resId, int leftPx, int topPx, int widthPx, int heightPx) {
        addViewPx(parent, cutImage(context, resId, ImageView.ScaleType.FIT_XY), widthPx, heightPx, leftPx, topPx);
    }

    /**
     * Places a child at design-dp coordinates; every value goes through scaleDesignDp, so negative
     * layout constants such as MATCH_PARENT pass through unscaled.
     */
    private void addView(FrameLayout parent, View child, float widthDp, float heightDp, float leftDp, float topDp) {
        parent.addView(child, LayoutHelper.createFrame(scaleDesignDp(widthDp), scaleDesignDp(heightDp), Gravity.TOP | Gravity.LEFT, scaleDesignDp(leftDp), scaleDesignDp(topDp), 0, 0));
    }

    /**
     * Same as addView, but the coordinates are pixels of the 3x source converted by sourceDp.
     */
    private void addViewPx(FrameLayout parent, View child, int widthPx, int heightPx, int leftPx, int topPx) {
        parent.addView(child, LayoutHelper.createFrame(sourceDp(widthPx), sourceDp(heightPx), Gravity.TOP | Gravity.LEFT, sourceDp(leftPx), sourceDp(topPx), 0, 0));
    }

    /**
     * Walks name, photo and user updates, skipping non-positive ids and the current user. It
     * returns true when an update touches a listed friend, or when any such update arrives while a
     * load is running. Only name updates change the row text; the others just mark the list as
     * changed.
     */
    private boolean applyFriendProfileUpdates(ArrayList<?> updates) {
        boolean changed = false;
        for (Object update : updates) {
            long targetUserId = 0;
            String name = null;
            if (update instanceof TLRPC.TL_updateUserName) {
                TLRPC.TL_updateUserName user = (TLRPC.TL_updateUserName) update;
                targetUserId = user.user_id;
                name = ContactsController.formatName(user.first_name, user.last_name);
            } else if (update instanceof TLRPC.TL_updateUserPhoto) {
                targetUserId = ((TLRPC.TL_updateUserPhoto) update).user_id;
            } else if (update instanceof TLRPC.TL_updateUser) {
                targetUserId = ((TLRPC.TL_updateUser) update).user_id;
            } else {
                continue;
            }
            if (targetUserId <= 0 || targetUserId == getUserConfig().getClientUserId()) {
                continue;
            }
            // During a load the rows may be stale, so any relevant user update counts as a change
            // and the caller restarts the load.
            changed |= loadingFriends;
            for (FriendRow row : friendRows) {
                if (row.targetUserId == targetUserId) {
                    if (!TextUtils.isEmpty(name)) {
                        row.name = name;
                    }
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * Rebuilds friendRows from chat-list JSON, keeping only entries whose type field matches one
     * fixed value. A null array leaves the list empty and renders that state.
     */
    private void applyFriendsFromChatDialogs(JSONArray chats) {
        friendRows.clear();
        if (chats == null) {
            refreshFriendPresence();
            renderFriendRows();
            return;
        }
        for (int i = 0; i < chats.length(); i++) {
            JSONObject chat = chats.optJSONObject(i);
            if (chat == null || !StringDecoder._se_v1("").intern().equals(chat.optString(StringDecoder._se_v1("").intern(), ""))) {
                continue;
            }
            FriendRow row = new FriendRow();
            // The explicit id key wins; otherwise extractUserId derives an id, and entries that
            // end up with an id of zero or less are skipped.
            row.targetUserId = chat.optLong(StringDecoder._se_v1("").intern(), extractUserId(chat));
            if (row.targetUserId <= 0) {
                continue;
            }
            row.name = firstNonEmpty(chat.optString(StringDecoder._se_v1("").intern(), ""), chat.optString(StringDecoder._se_v1("").intern(), ""), StringDecoder._se_v1("").intern());
            row.displayUid = GatDisplayUid.value(
                    chat.optString(StringDecoder._se_v1("").intern(), ""),
                    chat.optString(StringDecoder._se_v1("").intern(), ""));
            row.remark = firstNonEmpty(chat.optString(StringDecoder._se_v1("").intern(), ""));
            row.avatarKey = chat.optString(StringDecoder._se_v1("").intern(), "");
            row.vipLevel = firstNonEmpty(chat.optString(StringDecoder._se_v1("").intern(), ""), chat.optString(StringDecoder._se_v1("").intern(), ""));
            row.identityBadge = GatIdentityBadge.fromJson(chat);
            boolean localVip = isVipLevel(row.vipLevel);
            // The JSON vip flag is used when present; otherwise the flag follows isVipLevel on the
            // level string.
            row.vip = chat.optBoolean(StringDecoder._se_v1("").intern(), localVip);
            row.backendOnline = chat.optBoolean(StringDecoder._se_v1("").intern(), false);
            row.backendPresenceUntil = chat.optLong(StringDecoder._se_v1("").intern(), 0);
            row.presenceUntil = row.backendPresenceUntil;
            row.backendLastSeenAt = chat.optLong(StringDecoder._se_v1("").intern(), 0);
            row.lastSeenAt = row.backendLastSeenAt;
            // Online here reflects backend fields only; refreshFriendPresence later merges in the
            // MTProto user status.
            row.online = isBackendPresenceOnline(row);
            row.statusText = firstNonEmpty(chat.optString(StringDecoder._se_v1("").intern(), ""), row.online ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
            friendRows.add(row);
        }
        refreshFriendPresence();
        requestFriendAvatarRefresh();
        renderFriendRows();
    }

    /**
     * Returns false without touching friendRows when no dialogs are cached. Otherwise it clears
     * the list and rebuilds it from user dialogs with mutual contacts, then reports whether any
     * row was added. It does not render; callers do that.
     */
    private boolean applyFriendsFromMtprotoDialogs() {
        ArrayList<TLRPC.Dialog> dialogs = mtprotoDialogs();
        if (dialogs == null || dialogs.isEmpty()) {
            return false;
        }
        friendRows.clear();
        long selfId = getUserConfig().getClientUserId();
        for (int i = 0; i < dialogs.size(); i++) {
            TLRPC.Dialog dialog = dialogs.get(i);
            if (dialog == null) {
                continue;
            }
            DialogObject.initDialog(dialog);
            // When the dialog id is still zero after initDialog, the peer is used to derive it.
            long dialogId = dialog.id != 0 ? dialog.id : DialogObject.getPeerDialogId(dialog.peer);
            // Excludes folders, secret chats, group or channel dialogs and the current user's own
            // dialog.
            if (dialogId == 0 || DialogObject.isFolderDialogId(dialogId) || DialogObject.isEncryptedDialog(dialogId) || !DialogObject.isUserDialog(dialogId) || dialogId == selfId) {
                continue;
            }
            TLRPC.User user = getMessagesController().getUser(dialogId);
            // Only mutual contacts that are not deleted count as friends.
            if (user == null || UserObject.isDeleted(user) || !user.mutual_contact) {
                continue;
            }
            FriendRow row = new FriendRow();
            row.targetUserId = user.id;
            row.name = firstNonEmpty(UserObject.getUserName(user), user.username, StringDecoder._se_v1("").intern());
            row.displayUid = "";
            row.remark = "";
            row.avatarKey = StringDecoder._se_v1("").intern();
            row.vipLevel = "";
            row.vip = false;
            row.online = isMtprotoUserOnline(user);
            // A positive status expiry is stored as presenceUntil for online users and as
            // lastSeenAt otherwise.
            if (user.status != null && user.status.expires > 0) {
                if (row.online) {
                    row.presenceUntil = user.status.expires;
                } else {
                    row.lastSeenAt = user.status.expires;
                }
            }
            row.statusText = row.online ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern();
            friendRows.add(row);
        }
        refreshFriendPresence();
        requestFriendAvatarRefresh();
        return !friendRows.isEmpty();
    }

    /**
     * Rebuilds friendRows from backend friend JSON, then refreshes presence, requests avatar
     * reloads and renders. A null array yields an empty list.
     */
    private void applyFriendsResponse(JSONArray friends) {
        friendRows.clear();
        if (friends != null) {
            HashSet<Long> seenTargets = new HashSet<>();
            for (int i = 0; i < friends.length(); i++) {
                JSONObject friend = friends.optJSONObject(i);
                if (friend == null) {
                    continue;
                }
                FriendRow row = new FriendRow();
                long targetUserId = friend.optLong(StringDecoder._se_v1("").intern(), 0);
                // A second id key overrides the first when present, so either key form is
                // accepted.
                row.targetUserId = friend.optLong(StringDecoder._se_v1("").intern(), targetUserId);
                String blockedByPeerKey = StringDecoder._se_v1("").intern();
                if (friend.has(blockedByPeerKey)) {
                    // Blocked flags are pushed into GatBlockedUsers only when the key exists, and
                    // this happens before the id and duplicate checks, so even dropped entries
                    // update them.
                    GatBlockedUsers.setBlockedByPeer(currentAccount, row.targetUserId, friend.optBoolean(blockedByPeerKey));
                }
                String blockedKey = StringDecoder._se_v1("").intern();
                if (friend.has(blockedKey)) {
                    GatBlockedUsers.setBlocked(currentAccount, row.targetUserId, friend.optBoolean(blockedKey));
                }
                row.name = firstNonEmpty(
                        friend.optString(StringDecoder._se_v1("").intern(), ""),
                        StringDecoder._se_v1("").intern());
                row.displayUid = GatDisplayUid.value(
                        friend.optString(StringDecoder._se_v1("").intern(), ""),
                        friend.optString(StringDecoder._se_v1("").intern(), ""),
                        friend.optString(StringDecoder._se_v1("").intern(), ""));
                row.remark = firstNonEmpty(
                        friend.optString(StringDecoder._se_v1("").intern(), ""),
                        friend.optString(StringDecoder._se_v1("").intern(), ""));
                row.avatarKey = friend.optString(StringDecoder._se_v1("").intern(), "");
                String levelKey = StringDecoder._se_v1("").intern();
                String vipKey = StringDecoder._se_v1("").intern();
                // The same key carries the level text and the vip flag.
                row.vipLevel = firstNonEmpty(
                        friend.optString(levelKey, ""),
                        friend.optString(vipKey, ""));
                // The identity badge is parsed from the whole friend object; when it is null, the
                // card falls back to the legacy VIP badge check in bind.
                row.identityBadge = GatIdentityBadge.fromJson(friend);
                row.vip = friend.optBoolean(vipKey, isVipLevel(row.vipLevel));
                row.privileged = friend.optBoolean(StringDecoder._se_v1("").intern(), false);
                row.backendOnline = friend.optBoolean(StringDecoder._se_v1("").intern(), false);
                row.backendPresenceUntil = friend.optLong(StringDecoder._se_v1("").intern(), 0);
                row.presenceUntil = row.backendPresenceUntil;
                row.backendLastSeenAt = friend.optLong(StringDecoder._se_v1("").intern(), 0);
                row.lastSeenAt = row.backendLastSeenAt;
                row.online = isBackendPresenceOnline(row);
                row.statusText = firstNonEmpty(
                        friend.optString(StringDecoder._se_v1("").intern(), ""),
                        friend.optString(StringDecoder._se_v1("").intern(), ""),
                        row.online ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
                // Rows with an id of zero or less are dropped, and duplicates keep the first
                // occurrence: for two entries with id 42, only the first is listed.
                if (row.targetUserId > 0 && seenTargets.add(row.targetUserId)) {
                    friendRows.add(row);
                }
            }
        }
        refreshFriendPresence();
        requestFriendAvatarRefresh();
        renderFriendRows();
    }

    /**
     * Picks one of two placeholder avatars. Keys in the first set give avatar 2 and keys in the
     * second set give avatar 1. Any other non-empty key gives avatar 1. An empty key gives avatar
     * 1 for VIP rows or even indexes, so index 3 without VIP gets avatar 2.
     */
    private int avatarForKey(String avatarKey, boolean vip, int index) {
        String key = avatarKey == null ? "" : avatarKey.trim().toLowerCase(Locale.US);
        if (StringDecoder._se_v1("").intern().equals(key) || StringDecoder._se_v1("").intern().equals(key) || StringDecoder._se_v1("").intern().equals(key)) {
            return R.drawable.im_friends_avatar_2;
        }
        if (StringDecoder._se_v1("").intern().equals(key) || StringDecoder._se_v1("").intern().equals(key) || StringDecoder._se_v1("").intern().equals(key)) {
            return R.drawable.im_friends_avatar_1;
        }
        if (!TextUtils.isEmpty(key)) {
            return R.drawable.im_friends_avatar_1;
        }
        return vip || index % 2 == 0 ? R.drawable.im_friends_avatar_1 : R.drawable.im_friends_avatar_2;
    }

    private TextView badgeText(Context context, String text, int sizeDp, int color, int bgRes) {
        TextView label = text(context, text, sizeDp, color, true);
        label.setGravity(Gravity.CENTER);
        label.setBackgroundResource(bgRes);
        label.setSingleLine();
        label.setIncludeFontPadding(false);
        return label;
    }

    /**
     * Creates the list group with the panel image and the RecyclerView at identical bounds, so the
     * rows scroll over the panel artwork, plus a centered empty-state label.
     */
    private void buildFriendList(Context context, FrameLayout parent) {
        friendListGroup = new FrameLayout(context) {
            // Runs on each measure pass: the panel and list heights become the smaller of the
            // wanted scaled height and the space between the panel's top margin and the reserved
            // tab-bar area. For example, a 1800 px parent with a 600 px top margin and 200 px
            // reserved leaves 1000 px, even if the design height would be larger.
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Fit the panel between its top margin and the bottom tab bar.
                FrameLayout.LayoutParams backgroundParams = (FrameLayout.LayoutParams) friendListPanelBg.getLayoutParams();
                FrameLayout.LayoutParams listParams = (FrameLayout.LayoutParams) friendRowsList.getLayoutParams();
                int parentHeight = View.MeasureSpec.getSize(heightMeasureSpec);
                int reserved = GatBottomTabBar.getContentBottomReservePx(navigationBottomInset) + AndroidUtilities.dp(4);
                int availablePanelHeight = Math.max(0, parentHeight - backgroundParams.topMargin - reserved);
                int panelHeight = Math.min(AndroidUtilities.dp(scaleDesignDp(friendPanelHeightDp)), availablePanelHeight);
                backgroundParams.height = panelHeight;
                listParams.height = panelHeight;
                FrameLayout.LayoutParams emptyParams = (FrameLayout.LayoutParams) emptyText.getLayoutParams();
                // Centers the empty label inside the clamped panel; the max with 0 keeps it from
                // moving above the panel top when the panel is shorter than the label.
                emptyParams.topMargin = backgroundParams.topMargin + Math.max(0, (panelHeight - emptyParams.height) / 2);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };
        // The -1 sizes stay MATCH_PARENT because scaleDesignDp leaves negative values untouched.
        addView(parent, friendListGroup, -1f, -1f, 0f, 0f);
        friendListPanelBg = addImage(friendListGroup, context, R.drawable.im_friends_list_panel, 351.333f, 518.333f, 12.667f, 218f, ImageView.ScaleType.FIT_XY);

        friendRowsList = new RecyclerView(context);
        friendRowsList.setLayoutManager(new LinearLayoutManager(context));
        // No item animator, so diff updates and scroll restoration happen immediately without move
        // or fade animations.
        friendRowsList.setItemAnimator(null);
        // Padding set by renderFriendRows becomes scrollable space instead of clipping the cards.
        friendRowsList.setClipToPadding(false);
        friendRowsList.setVerticalScrollBarEnabled(false);
        friendRowsAdapter = new FriendRowsAdapter();
        friendRowsList.setAdapter(friendRowsAdapter);
        addView(friendListGroup, friendRowsList, 351.333f, 518.333f, 12.667f, 218f);

        emptyText = text(context, StringDecoder._se_v1("").intern(), 14f, 0xff888888, true);
        emptyText.setGravity(Gravity.CENTER);
        addView(friendListGroup, emptyText, 260f, 36f, 58f, 410f);
    }

    /**
     * Adds the title and the two header icons; both icons share one listener that flips
     * rightMenuVisible and rebuilds the overlay.
     */
    private void buildHeader(Context context, FrameLayout parent) {
        addImage(parent, context, R.drawable.im_friends_title, 93.333f, 21.667f, 145f, 50.333f, ImageView.ScaleType.FIT_CENTER);
        ImageView plus = addImage(parent, context, R.drawable.im_chat_list_s1_051, 32f, 32f, 334.667f, 46f, ImageView.ScaleType.FIT_CENTER);
        ImageView dots = addImage(parent, context, R.drawable.im_chat_list_s1_048, 18f, 18f, 341.667f, 53f, ImageView.ScaleType.FIT_CENTER);
        View.OnClickListener toggleMenu = v -> {
            rightMenuVisible = !rightMenuVisible;
            rebuildRightMenuOverlay(context);
        };
        plus.setClickable(true);
        dots.setClickable(true);
        plus.setOnClickListener(toggleMenu);
        dots.setOnClickListener(toggleMenu);
    }

    /**
     * Builds the rounded search box; each text change re-renders synchronously, because
     * getFilteredFriends reads the field directly.
     */
    private void buildSearch(Context context, FrameLayout parent) {
        searchGroup = new FrameLayout(context);
        addView(parent, searchGroup, LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, 0, 0);
        FrameLayout searchVisual = new FrameLayout(context);
        searchVisual.setBackground(searchBoxBackground());
        searchVisual.setElevation(AndroidUtilities.dp(scaleDesignDp(1.5f)));
        addView(searchGroup, searchVisual, 338.667f, 27.333f, 18.166504f, 89.333f);
        addImage(searchVisual, context, R.drawable.im_friends_search_icon, 15f, 15f, 9f, 6.167f, ImageView.ScaleType.FIT_CENTER);
        searchInput = new EditTextBoldCursor(context);
        searchInput.setHint(StringDecoder._se_v1("").intern());
        searchInput.setHintTextColor(0xff858585);
        searchInput.setTextColor(0xff333333);
        searchInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
        searchInput.setTypeface(AndroidUtilities.getTypeface(StringDecoder._se_v1("").intern()));
        searchInput.setSingleLine(true);
        searchInput.setBackground(null);
        searchInput.setPadding(0, 0, 0, 0);
        searchInput.setIncludeFontPadding(false);
        searchInput.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                renderFriendRows();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        addView(searchVisual, searchInput, 260f, 25f, 26.667f, 1.167f);
    }

    /**
     * Adds the shortcut panel and five shortcut cards at fixed design positions; each label both
     * names the card and selects its click action.
     */
    private void buildShortcutPanel(Context context, FrameLayout parent) {
        shortcutGroup = new FrameLayout(context);
        addView(parent, shortcutGroup, LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, 0, 0);
        addImage(shortcutGroup, context, R.drawable.im_friends_shortcuts_panel, 351.333f, 95.667f, 12.667f, 121.333f, ImageView.ScaleType.FIT_XY);
        addShortcut(context, shortcutGroup, 26.667f, 133.333f, StringDecoder._se_v1("").intern(), R.drawable.im_friends_shortcut_request, 35.333f, 33f, 10.333f, 6.667f);
        addShortcut(context, shortcutGroup, 90.333f, 133.333f, StringDecoder._se_v1("").intern(), R.drawable.im_friends_shortcut_group, 31.333f, 31.333f, 12.333f, 7.667f);
        addShortcut(context, shortcutGroup, 156f, 133.333f, StringDecoder._se_v1("").intern(), R.drawable.im_friends_shortcut_mall, 31.333f, 33.667f, 14.333f, 6.333f);
        addShortcut(context, shortcutGroup, 221.667f, 133.333f, StringDecoder._se_v1("").intern(), R.drawable.im_friends_shortcut_collect, 29.333f, 32f, 13.667f, 8.667f);
        addShortcut(context, shortcutGroup, 286.333f, 133.333f, StringDecoder._se_v1("").intern(), R.drawable.im_friends_shortcut_blacklist, 32.333f, 32f, 12f, 8f);
    }

    /**
     * Clearing the field after cancelling makes repeated calls harmless and lets
     * scheduleFriendLoadTimeout install a new runnable.
     */
    private void cancelFriendLoadTimeout() {
        if (friendLoadTimeoutRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(friendLoadTimeoutRunnable);
            friendLoadTimeoutRunnable = null;
        }
    }

    /**
     * Same pattern as cancelFriendLoadTimeout, for the group badge fallback timer.
     */
    private void cancelGroupBadgeTimeout() {
        if (groupBadgeTimeoutRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(groupBadgeTimeoutRunnable);
            groupBadgeTimeoutRunnable = null;
        }
    }

    /**
     * Left offset that centers a width in the 375 dp design; for width 100 this is round(137.5) =
     * 138.
     */
    private int centerLeft(int widthDp) {
        return Math.round((DESIGN_WIDTH_DP - widthDp) / 2f);
    }

    private void closeRightMenuOverlay(Context context) {
        rightMenuVisible = false;
        rebuildRightMenuOverlay(context);
    }

    /**
     * Red oval badge with empty text; its size, position and label are set later by
     * updateShortcutBadge.
     */
    private TextView createShortcutBadge(Context context) {
        TextView badge = text(context, "", 7.2f, 0xffffffff, true);
        badge.setGravity(Gravity.CENTER);
        badge.setSingleLine();
        badge.setIncludeFontPadding(false);
        badge.setPadding(0, 0, 0, 0);
        badge.setBackground(oval(0xffff0000));
        return badge;
    }

    private ImageView cutImage(Context context, int resId, ImageView.ScaleType scaleType) {
        ImageView image = new ImageView(context);
        setCutImage(image, resId);
        image.setScaleType(scaleType);
        return image;
    }

    /**
     * Measures the text with the scaled text size and scale, converts the pixel width back to
     * unscaled design dp, adds padding on both sides and clamps the result. For example, 60 px at
     * density 3 and factor 1 is 20 dp, plus 2 × 5 is 30, which a 30.667 minimum raises to 30.667.
     */
    private float dynamicBadgeWidthDp(String text, float textSizeDp, boolean bold, float textScaleX, float horizontalPaddingDp, float minWidthDp, float maxWidthDp) {
        String value = TextUtils.isEmpty(text) ? "" : text;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(AndroidUtilities.dp(scaleDesignSp(textSizeDp)));
        paint.setTextScaleX(textScaleX);
        if (bold) {
            paint.setTypeface(AndroidUtilities.bold());
        }
        // Measured width converted back to unscaled design dp.
        float textWidthDp = paint.measureText(value) / AndroidUtilities.density / Math.max(0.1f, scaleFactor);
        // The floor of 0.1 on scaleFactor in the line above keeps the division finite even if the
        // factor were zero.
        float rawWidthDp = textWidthDp + horizontalPaddingDp * 2f;
        return Math.min(maxWidthDp, Math.max(minWidthDp, rawWidthDp));
    }

    /**
     * Tries two numeric id keys, the second overriding the first. Failing that, it parses a string
     * field, first dropping five leading characters when the string starts with the marker.
     * Non-numeric text returns 0, which callers treat as no user.
     */
    private long extractUserId(JSONObject chat) {
        long userId = chat.optLong(StringDecoder._se_v1("").intern(), 0);
        userId = chat.optLong(StringDecoder._se_v1("").intern(), userId);
        if (userId > 0) {
            return userId;
        }
        String userName = chat.optString(StringDecoder._se_v1("").intern(), "");
        if (userName.startsWith(StringDecoder._se_v1("").intern())) {
            userName = userName.substring(5);
        }
        try {
            return Long.parseLong(userName);
        } catch (Exception ignore) {
            return 0;
        }
    }

    /**
     * Returns the first argument that is not blank, trimmed, or an empty string; for example ("
     * ", " Bob ") gives "Bob".
     */
    private String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (!TextUtils.isEmpty(value) && value.trim().length() > 0) {
                return value.trim();
            }
        }
        return "";
    }

    /**
     * Case-insensitive substring match of the trimmed search text against name, display uid and
     * remark; an empty query returns every row in the current sorted order.
     */
    private ArrayList<FriendRow> getFilteredFriends() {
        ArrayList<FriendRow> out = new ArrayList<>();
        String query = searchInput != null && searchInput.getText() != null ? searchInput.getText().toString().trim().toLowerCase(Locale.US) : "";
        for (FriendRow row : friendRows) {
            if (TextUtils.isEmpty(query) || row.name.toLowerCase(Locale.US).contains(query) || row.displayUid.toLowerCase(Locale.US).contains(query) || row.remark.toLowerCase(Locale.US).contains(query)) {
                out.add(row);
            }
        }
        return out;
    }

    /**
     * Per-account preference key: a fixed prefix followed by the account index, so each account
     * keeps its own badge state.
     */
    private static String groupBadgeInitializedKey(int account) {
        return new StringBuilder(StringDecoder._se_v1("").intern()).append(account).toString();
    }

    private static String groupBadgeMarkPendingKey(int account) {
        return new StringBuilder(StringDecoder._se_v1("").intern()).append(account).toString();
    }

    /**
     * All group badge state lives in one private preferences file shared by the accounts,
     * separated by the keyed names.
     */
    private static SharedPreferences groupBadgePreferences() {
        return ApplicationLoader.applicationContext.getSharedPreferences(StringDecoder._se_v1("").intern(), Context.MODE_PRIVATE);
    }

    private static String groupBadgeSeenIdsKey(int account) {
        return new StringBuilder(StringDecoder._se_v1("").intern()).append(account).toString();
    }

    /**
     * Collects positive group ids from JSON; a second id key overrides the first, and duplicates
     * keep their first position.
     */
    private ArrayList<Long> groupIdsFromJson(JSONArray rows) {
        ArrayList<Long> ids = new ArrayList<>();
        if (rows == null) {
            return ids;
        }
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) {
                continue;
            }
            long id = row.optLong(StringDecoder._se_v1("").intern(), 0);
            id = row.optLong(StringDecoder._se_v1("").intern(), id);
            if (id > 0 && !ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * Collects group ids from cached chat dialogs: chat dialog ids are negative, so a dialog id of
     * -1234 becomes chat id 1234; only chats MessagesController already knows are kept.
     */
    private ArrayList<Long> groupIdsFromMtprotoDialogs() {
        ArrayList<TLRPC.Dialog> dialogs = mtprotoDialogs();
        ArrayList<Long> ids = new ArrayList<>();
        if (dialogs == null || dialogs.isEmpty()) {
            return ids;
        }
        for (int i = 0; i < dialogs.size(); i++) {
            TLRPC.Dialog dialog = dialogs.get(i);
            if (dialog == null) {
                continue;
            }
            DialogObject.initDialog(dialog);
            long dialogId = dialog.id != 0 ? dialog.id : DialogObject.getPeerDialogId(dialog.peer);
            if (dialogId == 0 || DialogObject.isFolderDialogId(dialogId) || DialogObject.isEncryptedDialog(dialogId) || !DialogObject.isChatDialog(dialogId)) {
                continue;
            }
            long chatId = -dialogId;
            if (getMessagesController().getChat(chatId) != null && !ids.contains(chatId)) {
                ids.add(chatId);
            }
        }
        return ids;
    }

    /**
     * Dispatches on the shortcut label; the group shortcut records the current groups as seen and
     * clears its badge before opening subpage 1.
     */
    private void handleShortcutClick(String text) {
        if (StringDecoder._se_v1("").intern().contentEquals(text)) {
            presentFragment(new GatFriendSubpageActivity(0));
        } else if (StringDecoder._se_v1("").intern().contentEquals(text)) {
            markCurrentGroupsSeenAndClearBadge();
            presentFragment(new GatFriendSubpageActivity(1));
        } else if (StringDecoder._se_v1("").intern().contentEquals(text)) {
            presentFragment(new GatFriendSubpageActivity(2));
        } else if (StringDecoder._se_v1("").intern().contentEquals(text)) {
            presentFragment(new GatCollectActivity());
        } else if (StringDecoder._se_v1("").intern().contentEquals(text)) {
            presentFragment(new GatMallActivity());
        }
    }

    private boolean hasSearchQuery() {
        return searchInput != null
                && searchInput.getText() != null
                && searchInput.getText().toString().trim().length() > 0;
    }

    /**
     * Longer badge names get smaller text: six or more characters use 4.8, five use 5.1 and
     * shorter names use 5.8 design dp.
     */
    private float identityBadgeTextSizeDp(GatIdentityBadge badge) {
        GatIdentityBadge safeBadge = badge != null ? badge : GatIdentityBadge.user();
        int textLength = safeBadge.name.length();
        if (textLength >= 6) {
            return 4.8f;
        }
        if (textLength >= 5) {
            return 5.1f;
        }
        return 5.8f;
    }

    /**
     * The default user badge has a fixed 20.333 dp width; any other badge is measured with 3.333
     * dp padding and clamped to 34–58 dp.
     */
    private float identityBadgeWidthDp(GatIdentityBadge badge) {
        GatIdentityBadge safeBadge = badge != null ? badge : GatIdentityBadge.user();
        if (safeBadge.isDefaultUser()) {
            return 20.333f;
        }
        return dynamicBadgeWidthDp(
                safeBadge.name,
                identityBadgeTextSizeDp(safeBadge),
                true,
                safeBadge.textScaleX(),
                3.333f,
                34f,
                58f);
    }

    /**
     * The first request for a resource decodes it and caches its ConstantState; later requests
     * build a new drawable from that state. Drawables without a constant state are returned as
     * they are and not cached.
     */
    private Drawable imageDrawable(Context context, int resId) {
        Drawable.ConstantState state = imageStates.get(resId);
        if (state == null) {
            Drawable drawable = context.getResources().getDrawable(resId);
            state = drawable.getConstantState();
            if (state == null) {
                return drawable;
            }
            imageStates.put(resId, state);
        }
        return state.newDrawable(context.getResources());
    }

    /**
     * Backend presence counts as online when the flag is set and the expiry is either unset (zero
     * or less) or later than the server-synced current time in seconds.
     */
    private boolean isBackendPresenceOnline(FriendRow row) {
        return row != null
                && row.backendOnline
                && (row.backendPresenceUntil <= 0
                || row.backendPresenceUntil > ConnectionsManager.getInstance(currentAccount).getCurrentTime());
    }

    /**
     * MTProto presence is online for the user's own account, for a status expiry in the future, or
     * when onlinePrivacy has an entry for the id; deleted users and bots are excluded.
     */
    private boolean isMtprotoUserOnline(TLRPC.User user) {
        return user != null
                && !UserObject.isDeleted(user)
                && !user.bot
                && (UserObject.isUserSelf(user)
                || user.status != null && user.status.expires > ConnectionsManager.getInstance(currentAccount).getCurrentTime()
                || getMessagesController().onlinePrivacy.containsKey(user.id));
    }

    /**
     * True when the backend claims a still-valid online state with a plausible last-seen time and
     * that state is more recent than the MTProto status. An offline status expiring at 1000 loses
     * to a backend last-seen of 1200. An online status loses when the backend expiry lies beyond
     * it. Any other status type returns false.
     */
    private boolean isNewerBackendPresence(FriendRow row, TLRPC.User user, int currentTime) {
        if (!row.backendOnline
                || row.backendPresenceUntil <= currentTime
                || row.backendLastSeenAt <= 0
                || row.backendLastSeenAt > currentTime
                || user == null
                || UserObject.isDeleted(user)
                || user.bot) {
            return false;
        }
        if (user.status instanceof TLRPC.TL_userStatusOffline) {
            return row.backendLastSeenAt > user.status.expires;
        }
        if (user.status instanceof TLRPC.TL_userStatusOnline) {
            return row.backendPresenceUntil > user.status.expires;
        }
        return false;
    }

    /**
     * Level text qualifies when its trimmed, upper-cased form starts with a fixed prefix and is
     * not exactly one excluded value.
     */
    private boolean isVipLevel(String vipLevel) {
        if (TextUtils.isEmpty(vipLevel)) {
            return false;
        }
        String value = vipLevel.trim().toUpperCase(Locale.US);
        return value.startsWith(StringDecoder._se_v1("").intern()) && !StringDecoder._se_v1("").intern().equals(value);
    }

    /**
     * Panel height estimate in design dp: rows times 71 plus 14, with a floor of 96; 3 rows give
     * 227, while 0 or 1 rows give 96.
     */
    private int listPanelHeightForCount(int rowCount) {
        int fullStep = Math.round(ROW_STEP_DP);
        return Math.max(96, rowCount * fullStep + 14);
    }

    /**
     * Counts blacklist rows whose flag is true or missing; without a rows array, it falls back to
     * a count field clamped at zero.
     */
    private void loadBlacklistCount() {
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), null, (ok, message, data) -> {
            if (!ok || data == null) {
                return;
            }
            JSONArray rows = data.optJSONArray(StringDecoder._se_v1("").intern());
            int count = 0;
            if (rows != null) {
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.optJSONObject(i);
                    if (row != null && row.optBoolean(StringDecoder._se_v1("").intern(), true)) {
                        count++;
                    }
                }
            } else {
                count = Math.max(0, data.optInt(StringDecoder._se_v1("").intern(), 0));
            }
            setBlacklistCount(count);
        });
    }

    /**
     * Requests up to 99 pending friend requests and passes the count to setFriendRequestCount,
     * which also broadcasts it.
     */
    private void loadFriendRequestCount() {
        JSONObject input = new JSONObject();
        try {
            input.put(StringDecoder._se_v1("").intern(), "");
            input.put(StringDecoder._se_v1("").intern(), 99);
        } catch (Exception ignore) {
        }
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), input, (ok, message, data) -> {
            if (!ok || data == null) {
                return;
            }
            JSONArray requests = data.optJSONArray(StringDecoder._se_v1("").intern());
            int count = requests != null ? requests.length() : Math.max(0, data.optInt(StringDecoder._se_v1("").intern(), 0));
            String nextCursor = data.optString(StringDecoder._se_v1("").intern(), "");
            // A further page means there are more than the 99 shown.
            if (!TextUtils.isEmpty(nextCursor) && count >= 99) {
                // 100 is above 99, so updateShortcutBadge shows its overflow label instead of a
                // number.
                count = 100;
            }
            setFriendRequestCount(count);
        });
    }

    /**
     * Fallback path after the protocol load fails or times out. Existing rows are kept. Otherwise
     * it shows the loading state, arms the 9 s timeout that clears it, and tries cached dialogs at
     * once; if none are found, it asks for dialogs and retries after 1, 3 and 6 s.
     */
    private void loadFriendsFromChatListFallback(int generation) {
        if (generation != friendLoadGeneration) {
            return;
        }
        if (!friendRows.isEmpty()) {
            friendFallbackActive = false;
            cancelFriendLoadTimeout();
            renderFriendRows();
            return;
        }
        loadingFriends = true;
        friendFallbackActive = true;
        renderFriendRows();
        // Passing true selects the 9 s mode, in which the timeout gives up and shows an empty list
        // rather than starting another fallback.
        scheduleFriendLoadTimeout(generation, true);
        if (applyFriendsFromMtprotoDialogs()) {
            friendFallbackActive = false;
            cancelFriendLoadTimeout();
            loadingFriends = false;
            renderFriendRows();
            return;
        }
        MessagesController messagesController = getMessagesController();
        // A new dialog load is started only if none is running, so repeated fallbacks do not stack
        // requests.
        if (!messagesController.isLoadingDialogs(0)) {
            messagesController.loadDialogs(0, 0, 100, true);
        }
        scheduleFriendMtprotoRetry(generation, 1000);
        scheduleFriendMtprotoRetry(generation, 3000);
        scheduleFriendMtprotoRetry(generation, 6000);
    }

    private void loadFriendsFromProtocol() {
        loadFriendsFromProtocol(true);
    }

    /**
     * Starts a new generation, which invalidates earlier callbacks and timers, then refreshes
     * badge counts and arms the 2.5 s fallback timer. With resetVisibleCache false, the current
     * list stays on screen without an immediate render until the new data arrives.
     */
    private void loadFriendsFromProtocol(boolean resetVisibleCache) {
        if (qaMatchPsd) {
            return;
        }
        int generation = ++friendLoadGeneration;
        cancelFriendLoadTimeout();
        friendFallbackActive = false;
        friendListRefreshPending = false;
        loadingFriends = true;
        if (resetVisibleCache) {
            renderFriendRows();
        }
        loadShortcutBadgeCounts();
        scheduleFriendLoadTimeout(generation, false);
        loadFriendsPage(generation, "", new JSONArray());
    }

    /**
     * Fetches one page of 50 friends, capturing the account, client user id and presence revision
     * at request time. Results are appended to the same collected array until the cursor stops, a
     * page comes back empty or 5000 rows are reached. Failure shows what was collected, or starts
     * the chat-list fallback if nothing was.
     */
    private void loadFriendsPage(int generation, String cursor, JSONArray collected) {
        long accountId = getUserConfig().getClientUserId();
        long presenceRevision = GatBlockedUsers.presenceRevision(currentAccount);
        JSONObject input = new JSONObject();
        try {
            input.put(StringDecoder._se_v1("").intern(), cursor);
            input.put(StringDecoder._se_v1("").intern(), 50);
        } catch (Exception ignore) {
        }
        protocolRepository.invokeBizRaw("", input, (ok, message, data) -> {
            // Drops results from a superseded load or from a request made under another account or
            // user.
            if (generation != friendLoadGeneration || accountId != getUserConfig().getClientUserId() || currentAccount != UserConfig.selectedAccount) {
                return;
            }
            // If block or presence state changed while the page was in flight, the page is
            // discarded and the load restarts without clearing the list.
            if (presenceRevision != GatBlockedUsers.presenceRevision(currentAccount)) {
                loadFriendsFromProtocol(false);
                return;
            }
            friendFallbackActive = false;
            cancelFriendLoadTimeout();
            JSONArray friends = ok && data != null ? data.optJSONArray(StringDecoder._se_v1("").intern()) : null;
            JSONArray combined = collected;
            if (ok && data != null) {
                if (friends != null) {
                    for (int i = 0; i < friends.length() && combined.length() < MAX_FRIEND_ROWS; i++) {
                        JSONObject row = friends.optJSONObject(i);
                        if (row != null) {
                            combined.put(row);
                        }
                    }
                }
                String nextCursor = data.optString(StringDecoder._se_v1("").intern(), "");
                // Continuing requires a new non-empty cursor and a non-empty page, so a server
                // that repeats its cursor cannot loop forever.
                if (!TextUtils.isEmpty(nextCursor)
                        && !TextUtils.equals(nextCursor, cursor)
                        && friends != null
                        && friends.length() > 0
                        && combined.length() < MAX_FRIEND_ROWS) {
                    // Partial results are shown only while the list is empty; an existing list
                    // stays untouched until the final page arrives.
                    if (friendRows.isEmpty() && combined.length() > 0) {
                        applyFriendsResponse(combined);
                    }
                    // Each page re-arms the 2.5 s timeout, so a slow later page still falls back
                    // to cached dialogs.
                    scheduleFriendLoadTimeout(generation, false);
                    loadFriendsPage(generation, nextCursor, combined);
                    return;
                }
                // Cleared before applying so that renderFriendRows does not show the loading text
                // over the final list.
                loadingFriends = false;
                applyFriendsResponse(combined);
                return;
            }
            loadingFriends = false;
            if (combined.length() > 0) {
                applyFriendsResponse(combined);
            } else {
                loadFriendsFromChatListFallback(generation);
            }
        });
    }

    /**
     * In QA mode, the stored group id is fed straight to the badge logic. Otherwise it asks the
     * server for groups, with a 6 s timer and any failure or empty result falling back to cached
     * chat dialogs.
     */
    private void loadGroupCount() {
        if (qaMatchPsd && qaUnseenGroupId > 0) {
            ArrayList<Long> unseen = new ArrayList<>();
            unseen.add(qaUnseenGroupId);
            updateGroupBadgeForIds(unseen);
            return;
        }
        int generation = ++groupBadgeLoadGeneration;
        cancelGroupBadgeTimeout();
        groupBadgeTimeoutRunnable = () -> loadGroupCountFromChatList(generation);
        AndroidUtilities.runOnUIThread(groupBadgeTimeoutRunnable, 6000);
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), null, (ok, message, data) -> {
            if (generation != groupBadgeLoadGeneration) {
                return;
            }
            cancelGroupBadgeTimeout();
            if (!ok || data == null) {
                loadGroupCountFromChatList(generation);
                return;
            }
            JSONArray groups = data.optJSONArray(StringDecoder._se_v1("").intern());
            if (groups != null && groups.length() > 0) {
                ArrayList<Long> ids = groupIdsFromJson(groups);
                if (!ids.isEmpty()) {
                    updateGroupBadgeForIds(ids);
                } else {
                    loadGroupCountFromChatList(generation);
                }
            } else {
                loadGroupCountFromChatList(generation);
            }
        });
    }

    /**
     * Fallback for the group badge. Cached chat dialogs are used at once if any exist. Otherwise
     * it loads dialogs, retries after 1, 3 and 6 s, and after 9 s applies whatever ids exist, even
     * none.
     */
    private void loadGroupCountFromChatList(int generation) {
        if (generation != groupBadgeLoadGeneration) {
            return;
        }
        cancelGroupBadgeTimeout();
        ArrayList<Long> ids = groupIdsFromMtprotoDialogs();
        if (!ids.isEmpty()) {
            updateGroupBadgeForIds(ids);
            return;
        }
        MessagesController messagesController = getMessagesController();
        if (!messagesController.isLoadingDialogs(0)) {
            messagesController.loadDialogs(0, 0, 100, true);
        }
        groupBadgeTimeoutRunnable = () -> {
            if (generation == groupBadgeLoadGeneration) {
                updateGroupBadgeForIds(groupIdsFromMtprotoDialogs());
            }
        };
        // The 9 s runnable is stored in groupBadgeTimeoutRunnable, so a retry that finds ids
        // cancels it before applying its own result.
        AndroidUtilities.runOnUIThread(groupBadgeTimeoutRunnable, 9000);
        scheduleGroupBadgeMtprotoRetry(generation, 1000);
        scheduleGroupBadgeMtprotoRetry(generation, 3000);
        scheduleGroupBadgeMtprotoRetry(generation, 6000);
    }

    /**
     * Only the friend request count is refreshed here; the group and blacklist counts have their
     * own loaders.
     */
    private void loadShortcutBadgeCounts() {
        loadFriendRequestCount();
    }

    /**
     * With no group ids known yet, it sets the pending flag so that the next
     * updateGroupBadgeForIds marks everything it finds as seen. The badge is cleared immediately
     * in either case.
     */
    private void markCurrentGroupsSeenAndClearBadge() {
        if (currentGroupIds.isEmpty()) {
            groupBadgePreferences()
                    .edit()
                    .putBoolean(groupBadgeMarkPendingKey(currentAccount), true)
                    .apply();
        } else {
            markGroupIdsSeen(currentAccount, currentGroupIds);
        }
        setGroupCount(0);
    }

    public static void markFriendListRefreshPending() {
        friendListRefreshPending = true;
    }

    /**
     * Merges the ids into the stored seen set, and also marks the account as initialized and
     * clears the pending flag. Null or non-positive ids are ignored.
     */
    public static void markGroupIdsSeen(int account, Collection<Long> ids) {
        SharedPreferences preferences = groupBadgePreferences();
        // The stored set is copied before adding, because the set returned by getStringSet must
        // not be modified in place.
        HashSet<String> seenIds = new HashSet<>(preferences.getStringSet(groupBadgeSeenIdsKey(account), Collections.emptySet()));
        if (ids != null) {
            for (Long id : ids) {
                if (id != null && id > 0) {
                    seenIds.add(String.valueOf(id));
                }
            }
        }
        preferences.edit()
                .putBoolean(groupBadgeInitializedKey(account), true)
                .putStringSet(groupBadgeSeenIdsKey(account), seenIds)
                .putBoolean(groupBadgeMarkPendingKey(account), false)
                .apply();
    }

    /**
     * Prefers the main folder's dialog list and falls back to all dialogs when it is empty; the
     * result may still be null or empty.
     */
    private ArrayList<TLRPC.Dialog> mtprotoDialogs() {
        MessagesController messagesController = getMessagesController();
        ArrayList<TLRPC.Dialog> dialogs = messagesController.getDialogs(0);
        if (dialogs == null || dialogs.isEmpty()) {
            dialogs = messagesController.getAllDialogs();
        }
        return dialogs;
    }

    /**
     * Rows without a positive id, such as the QA rows, show a toast instead of opening a chat.
     */
    private void openFriendChat(FriendRow row) {
        if (row == null || row.targetUserId <= 0) {
            Toast.makeText(getParentActivity(), StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        GatNativeChat.openPrivate(this, row.targetUserId, row.displayUid, row.name, row.remark);
    }

    /**
     * Closes the menu, then fetches system messages. The toast shows the text of the unread latest
     * message, else the first listed message, else a generic text chosen by whether anything is
     * unread. It then marks the messages read and refreshes badge counts if that succeeds.
     */
    private void openSystemMessages(Context context) {
        closeRightMenuOverlay(context);
        protocolRepository.getSystemMessages((ok, message, data) -> {
            if (!ok || data == null) {
                showActionToast(context, message, StringDecoder._se_v1("").intern());
                return;
            }
            JSONObject unread = data.optJSONObject(StringDecoder._se_v1("").intern());
            String fallbackTextKey = StringDecoder._se_v1("").intern();
            String textKey = StringDecoder._se_v1("").intern();
            int unreadCount = 0;
            String text = "";
            if (unread != null) {
                unreadCount = Math.max(0, unread.optInt(StringDecoder._se_v1("").intern(), 0));
                JSONObject latest = unread.optJSONObject(StringDecoder._se_v1("").intern());
                if (latest != null) {
                    text = firstNonEmpty(
                            latest.optString(textKey, ""),
                            latest.optString(fallbackTextKey, ""));
                }
            }
            if (TextUtils.isEmpty(text)) {
                JSONArray messages = data.optJSONArray(StringDecoder._se_v1("").intern());
                if (messages != null && messages.length() > 0) {
                    JSONObject latest = messages.optJSONObject(0);
                    if (latest != null) {
                        text = firstNonEmpty(
                                latest.optString(textKey, ""),
                                latest.optString(fallbackTextKey, ""));
                    }
                }
            }
            if (TextUtils.isEmpty(text)) {
                text = unreadCount > 0 ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern();
            }
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            protocolRepository.markSystemMessagesRead((readOk, readMessage, readData) -> {
                if (readOk) {
                    loadShortcutBadgeCounts();
                }
            });
        });
    }

    private GradientDrawable oval(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }

    /**
     * QA flags are read only in debug builds or for one specific package name. qaMatchPsd and
     * qaUnseenGroupId require the enable flag, and all four keys are removed after reading.
     */
    private void readQaState(Context context) {
        if (!BuildVars.DEBUG_VERSION && !StringDecoder._se_v1("").intern().equals(context.getPackageName())) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(StringDecoder._se_v1("").intern(), Context.MODE_PRIVATE);
        String qaEnabledKey = StringDecoder._se_v1("").intern();
        boolean qaEnabled = prefs.getBoolean(qaEnabledKey, false);
        String matchPsdKey = StringDecoder._se_v1("").intern();
        qaMatchPsd = qaEnabled && prefs.getBoolean(matchPsdKey, false);
        String unseenGroupKey = StringDecoder._se_v1("").intern();
        qaUnseenGroupId = qaEnabled ? prefs.getLong(unseenGroupKey, 0) : 0;
        searchExpanded = true;
        // Marking the account initialized with an empty seen set makes the single QA group id
        // count as unseen, so the group badge shows 1.
        if (qaMatchPsd && qaUnseenGroupId > 0) {
            groupBadgePreferences()
                    .edit()
                    .putBoolean(groupBadgeInitializedKey(currentAccount), true)
                    .putStringSet(groupBadgeSeenIdsKey(currentAccount), new HashSet<>())
                    .putBoolean(groupBadgeMarkPendingKey(currentAccount), false)
                    .apply();
        }
        // QA flags apply to a single launch only.
        if (qaEnabled) {
            prefs.edit()
                    .remove(qaEnabledKey)
                    .remove(matchPsdKey)
                    .remove(StringDecoder._se_v1("").intern())
                    .remove(unseenGroupKey)
                    .apply();
        }
    }

    /**
     * Rebuilds the overlay from scratch on every toggle. When hidden, it is emptied and set to
     * GONE. When shown, it is brought above the hits layer, with a dim tap-catcher first, then the
     * menu art, then the hit area, so that the entry's hit lies on top.
     */
    private void rebuildRightMenuOverlay(Context context) {
        if (menuOverlayLayer == null) {
            return;
        }
        menuOverlayLayer.removeAllViews();
        if (!rightMenuVisible) {
            menuOverlayLayer.setVisibility(View.GONE);
            return;
        }
        menuOverlayLayer.setVisibility(View.VISIBLE);
        menuOverlayLayer.bringToFront();

        View dim = new View(context);
        dim.setClickable(true);
        dim.setOnClickListener(v -> {
            rightMenuVisible = false;
            rebuildRightMenuOverlay(context);
        });
        // 1125 source px is 375 design dp, so the dim view spans the full width from just below
        // the header; a tap on it closes the menu.
        addViewPx(menuOverlayLayer, dim, 1125, 2244, 0, 259);
        addRightMenuSlices(context);
        addRightMenuHits(context);
    }

    /**
     * Re-derives each row's online flag and status text from backend fields, the cached MTProto
     * user and the hide-presence setting, then re-sorts and schedules the next expiry check. It
     * returns true only if an online flag or status text changed; a change in order alone does not
     * count.
     */
    private boolean refreshFriendPresence() {
        int currentTime = ConnectionsManager.getInstance(currentAccount).getCurrentTime();
        boolean changed = false;
        long nextExpiry = Long.MAX_VALUE;
        for (FriendRow row : friendRows) {
            if (row == null || row.targetUserId <= 0) {
                continue;
            }
            TLRPC.User profile = getMessagesController().getUser(row.targetUserId);
            boolean wasOnline = row.online;
            String oldStatus = row.statusText;
            // Rows whose presence is hidden are forced offline with a fixed text and skip the
            // merge, and the sort key then treats them as time 0.
            row.presenceHidden = GatBlockedUsers.hidesPresence(currentAccount, row.targetUserId);
            if (row.presenceHidden) {
                row.online = false;
                row.statusText = StringDecoder._se_v1("").intern();
                changed |= wasOnline || !TextUtils.equals(oldStatus, row.statusText);
                continue;
            }
            boolean profileOnline = isMtprotoUserOnline(profile);
            boolean hasVisibleProfileStatus = profile != null && profile.status != null;
            boolean newerBackendPresence = isNewerBackendPresence(row, profile, currentTime);
            // Newer backend presence wins outright. Otherwise a visible MTProto status decides
            // alone, and only without one is backend presence OR-ed with the profile result.
            row.online = newerBackendPresence
                    || (hasVisibleProfileStatus ? profileOnline : isBackendPresenceOnline(row) || profileOnline);
            // presenceUntil and lastSeenAt only move forward, taking the max of the backend and
            // MTProto expiries.
            if (profile != null && profile.status != null && profile.status.expires > 0) {
                if (profileOnline) {
                    row.presenceUntil = Math.max(row.presenceUntil, profile.status.expires);
                } else {
                    row.lastSeenAt = Math.max(row.lastSeenAt, profile.status.expires);
                }
            }
            if (row.online) {
                row.statusText = StringDecoder._se_v1("").intern();
                // The expiry to watch comes from the same source that decided online: the backend
                // when it won or no profile status exists, otherwise the MTProto status.
                long expiry = newerBackendPresence || !hasVisibleProfileStatus
                        ? row.backendPresenceUntil
                        : profile.status.expires;
                if (expiry > currentTime) {
                    nextExpiry = Math.min(nextExpiry, expiry);
                }
            } else if (hasVisibleProfileStatus) {
                row.statusText = LocaleController.formatUserStatus(currentAccount, profile);
            } else if (row.lastSeenAt > 0 && row.lastSeenAt <= ConnectionsManager.getInstance(currentAccount).getCurrentTime()) {
                row.statusText = LocaleController.formatDateOnline(row.lastSeenAt, null);
            } else {
                row.statusText = StringDecoder._se_v1("").intern();
            }
            changed |= wasOnline != row.online || !TextUtils.equals(oldStatus, row.statusText);
        }
        sortFriendsByPresence();
        // Re-check when the earliest online status runs out.
        AndroidUtilities.cancelRunOnUIThread(presenceExpiryRunnable);
        // No timer is scheduled while paused, in QA mode, before the view exists or when no row
        // has a future expiry; the old one is cancelled first in any case.
        if (!isPaused() && fragmentView != null && !qaMatchPsd && nextExpiry != Long.MAX_VALUE) {
            // Expiries are in seconds: with now at 1000 and the earliest expiry at 1045, the check
            // runs 45 000 ms later.
            AndroidUtilities.runOnUIThread(presenceExpiryRunnable, (nextExpiry - currentTime) * 1000L);
        }
        return changed;
    }

    /**
     * Fires when the earliest online status expires; the list is re-rendered only if that actually
     * flipped someone's state.
     */
    private final Runnable presenceExpiryRunnable = () -> {
        if (!isPaused() && fragmentView != null && !qaMatchPsd && refreshFriendPresence()) {
            renderFriendRows();
        }
    };

    /**
     * Minute loop while the screen is resumed: it refreshes presence, reloads friends without
     * clearing them unless a load is already running, then reschedules itself; onPause and
     * onFragmentDestroy cancel it.
     */
    private final Runnable presenceRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (isPaused() || fragmentView == null || qaMatchPsd) {
                return;
            }
            if (refreshFriendPresence()) {
                renderFriendRows();
            }
            if (!loadingFriends) {
                loadFriendsFromProtocol(false);
            }
            AndroidUtilities.runOnUIThread(this, 60000);
        }
    };

    /**
     * Builds the visible list. QA mode replaces it with two fixed rows. An empty master list
     * during a load shows the loading text at full panel height. An empty filtered list shows a
     * search or no-friends message in a 180 dp panel. Otherwise the panel fits the row count.
     */
    private void renderFriendRows() {
        if (friendRowsAdapter == null || emptyText == null) {
            return;
        }
        ArrayList<FriendRow> rows = getFilteredFriends();
        if (qaMatchPsd) {
            rows.clear();
            FriendRow qaRow = new FriendRow();
            qaRow.name = StringDecoder._se_v1("").intern();
            qaRow.remark = StringDecoder._se_v1("").intern();
            String qaDisplayUid = StringDecoder._se_v1("").intern();
            qaRow.displayUid = qaDisplayUid;
            qaRow.online = true;
            qaRow.statusText = StringDecoder._se_v1("").intern();
            qaRow.vipLevel = StringDecoder._se_v1("").intern();
            qaRow.identityBadge = null;
            qaRow.avatarKey = StringDecoder._se_v1("").intern();
            rows.add(qaRow);
            qaRow = new FriendRow();
            qaRow.name = StringDecoder._se_v1("").intern();
            qaRow.remark = StringDecoder._se_v1("").intern();
            qaRow.displayUid = qaDisplayUid;
            qaRow.statusText = StringDecoder._se_v1("").intern();
            qaRow.identityBadge = null;
            qaRow.avatarKey = StringDecoder._se_v1("").intern();
            rows.add(qaRow);
        }
        if (loadingFriends && friendRows.isEmpty() && !qaMatchPsd) {
            emptyText.setText(StringDecoder._se_v1("").intern());
            emptyText.setVisibility(View.VISIBLE);
            updateFriendPanelHeight(518.333f);
        } else if (rows.isEmpty()) {
            emptyText.setText(hasSearchQuery()
                    ? StringDecoder._se_v1("").intern()
                    : StringDecoder._se_v1("").intern());
            emptyText.setVisibility(View.VISIBLE);
            updateFriendPanelHeight(180f);
        } else {
            emptyText.setVisibility(View.GONE);
            updateFriendPanelHeight(qaMatchPsd
                    ? 518.333f
                    : listPanelHeightForCount(rows.size()));
        }
        float rowsHeightDp = rows.size() * ROW_STEP_DP;
        int contentPadding = AndroidUtilities.dp(scaleDesignDp(searchExpanded ? ROW_TOP_SEARCH_DP : ROW_TOP_PLAIN_DP));
        // Bottom padding is the difference of two rounded conversions that share the rows' height,
        // about 9.333 design dp, so its rounding matches the row heights above it.
        int bottomPadding = AndroidUtilities.dp(scaleDesignDp(14f + rowsHeightDp))
                - AndroidUtilities.dp(scaleDesignDp(ROW_TOP_SEARCH_DP + rowsHeightDp));
        friendRowsList.setPadding(0, contentPadding, 0, bottomPadding);
        friendRowsAdapter.update(rows);
    }

    /**
     * Asks GatUserAvatarHelper to reload at most 30 friends it already knows, then re-renders
     * after 1 s and 3 s so that the new photos show up; nothing is scheduled if no user was
     * requested.
     */
    private void requestFriendAvatarRefresh() {
        if (qaMatchPsd || friendRows.isEmpty()) {
            return;
        }
        int requested = 0;
        for (FriendRow row : friendRows) {
            if (row == null || row.targetUserId <= 0 || !GatUserAvatarHelper.hasUser(currentAccount, row.targetUserId)) {
                continue;
            }
            GatUserAvatarHelper.reloadUserIfKnown(currentAccount, row.targetUserId);
            requested++;
            if (requested >= 30) {
                break;
            }
        }
        if (requested <= 0) {
            return;
        }
        int generation = friendLoadGeneration;
        scheduleFriendAvatarRebuild(generation, 1000);
        scheduleFriendAvatarRebuild(generation, 3000);
    }

    // Negative values are layout constants such as MATCH_PARENT and stay as they are.
    private float scaleDesignDp(float valueDp) {
        // The sign test also lets LayoutHelper.WRAP_CONTENT and MATCH_PARENT through unchanged.
        if (valueDp < 0) {
            return valueDp;
        }
        return valueDp * scaleFactor;
    }

    /**
     * The delayed rebuild is skipped if a newer load started, the view is gone or QA mode is on.
     */
    private void scheduleFriendAvatarRebuild(int generation, long delayMs) {
        AndroidUtilities.runOnUIThread(() -> {
            if (generation != friendLoadGeneration || fragmentView == null || qaMatchPsd) {
                return;
            }
            refreshFriendPresence();
            renderFriendRows();
        }, delayMs);
    }

    /**
     * Replaces any pending timeout. In protocol mode (2.5 s) an unfinished load moves on to the
     * chat-list fallback. In fallback mode (9 s) it gives up, empties the list and shows the empty
     * state. Either is ignored once the generation changed or loading already ended.
     */
    private void scheduleFriendLoadTimeout(int generation, boolean clearVisibleCache) {
        cancelFriendLoadTimeout();
        long timeout = clearVisibleCache ? 9000 : 2500;
        friendLoadTimeoutRunnable = () -> {
            if (generation != friendLoadGeneration || !loadingFriends) {
                return;
            }
            if (clearVisibleCache) {
                friendFallbackActive = false;
                loadingFriends = false;
                friendRows.clear();
                renderFriendRows();
            } else {
                loadFriendsFromChatListFallback(generation);
            }
        };
        AndroidUtilities.runOnUIThread(friendLoadTimeoutRunnable, timeout);
    }

    private void scheduleFriendMtprotoRetry(int generation, long delayMs) {
        AndroidUtilities.runOnUIThread(() -> {
            // The apply call is part of the condition, so a retry rebuilds friendRows only while
            // the fallback is still active for this generation; on success it ends loading and
            // renders.
            if (generation != friendLoadGeneration || !friendFallbackActive || !applyFriendsFromMtprotoDialogs()) {
                return;
            }
            friendFallbackActive = false;
            cancelFriendLoadTimeout();
            loadingFriends = false;
            renderFriendRows();
        }, delayMs);
    }

    /**
     * Applies cached chat group ids once any exist and cancels the pending 9 s runnable; an empty
     * result leaves the badge and timers alone.
     */
    private void scheduleGroupBadgeMtprotoRetry(int generation, long delayMs) {
        AndroidUtilities.runOnUIThread(() -> {
            if (generation != groupBadgeLoadGeneration) {
                return;
            }
            ArrayList<Long> ids = groupIdsFromMtprotoDialogs();
            if (!ids.isEmpty()) {
                cancelGroupBadgeTimeout();
                updateGroupBadgeForIds(ids);
            }
        }, delayMs);
    }

    private GradientDrawable searchBoxBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(0xffffffff);
        drawable.setCornerRadius(AndroidUtilities.dp(scaleDesignDp(6)));
        drawable.setStroke(AndroidUtilities.dp(scaleDesignDp(0.667f)), 0xff777777);
        return drawable;
    }

    private void setBlacklistCount(int count) {
        blacklistCount = Math.max(0, count);
        updateBlacklistBadge();
    }

    private void setCutImage(ImageView image, int resId) {
        image.setImageDrawable(imageDrawable(image.getContext(), resId));
    }

    /**
     * The count is clamped at zero, shown, and broadcast so that other screens can update; this
     * screen also receives its own broadcast and simply re-applies the same value.
     */
    private void setFriendRequestCount(int count) {
        friendRequestCount = Math.max(0, count);
        updateFriendRequestBadge();
        getNotificationCenter().postNotificationName(NotificationCenter.friendRequestBadgeChanged, friendRequestCount);
    }

    private void setGroupCount(int count) {
        groupCount = Math.max(0, count);
        updateGroupBadge();
    }

    private float scaleDesignSp(float sp) {
        return sp * scaleFactor;
    }

    private void showActionToast(Context context, String message, String fallback) {
        Toast.makeText(context, GatUserMessage.forDisplay(message, fallback), Toast.LENGTH_SHORT).show();
    }

    /**
     * Order: online before offline, then privileged before other online rows, then the newer
     * presence key first, then the higher user id. Null entries sort last.
     */
    private void sortFriendsByPresence() {
        Collections.sort(friendRows, (left, right) -> {
            if (left == right) {
                return 0;
            }
            if (left == null) {
                return 1;
            }
            if (right == null) {
                return -1;
            }
            if (left.online != right.online) {
                return left.online ? -1 : 1;
            }
            if (left.online && left.privileged != right.privileged) {
                return left.privileged ? -1 : 1;
            }
            // The online key is the later of presenceUntil and lastSeenAt, so an online row valid
            // until 2000 comes before one valid until 1500; hidden rows use 0 and sink within
            // their group.
            long leftKey = left.presenceHidden ? 0 : left.online ? Math.max(left.presenceUntil, left.lastSeenAt) : left.lastSeenAt;
            long rightKey = right.presenceHidden ? 0 : right.online ? Math.max(right.presenceUntil, right.lastSeenAt) : right.lastSeenAt;
            int presenceOrder = Long.compare(rightKey, leftKey);
            if (presenceOrder != 0) {
                return presenceOrder;
            }
            return Long.compare(right.targetUserId, left.targetUserId);
        });
    }

    // Converts a pixel value of the 3x design source to scaled dp.
    private float sourceDp(float sourcePx) {
        // For example, 304 source px is 101.333 design dp, about 111.1 dp at a 1.096 scale factor.
        return sourcePx / SOURCE_SCALE * scaleFactor;
    }

    /**
     * Text size is scaled like the layout, so fonts grow with the screen width instead of
     * following only the user's font scale.
     */
    private TextView text(Context context, String value, float sizeDp, int color, boolean bold) {
        TextView label = new TextView(context);
        label.setText(value);
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleDesignSp(sizeDp));
        label.setTextColor(color);
        label.setIncludeFontPadding(false);
        if (bold) {
            label.setTypeface(AndroidUtilities.bold());
        }
        return label;
    }

    private void updateBlacklistBadge() {
        updateShortcutBadge(blacklistBadge, blacklistCount);
    }

    /**
     * Triggers a relayout only when the wanted height changes; the actual clamp happens in the
     * list group's onMeasure.
     */
    private void updateFriendPanelHeight(float heightDp) {
        if (friendPanelHeightDp == heightDp) {
            return;
        }
        friendPanelHeightDp = heightDp;
        if (friendListGroup != null) {
            friendListGroup.requestLayout();
        }
    }

    private void updateFriendRequestBadge() {
        updateShortcutBadge(friendRequestBadge, friendRequestCount);
    }

    private void updateGroupBadge() {
        updateShortcutBadge(groupBadge, groupCount);
    }

    /**
     * Stores the deduplicated ids as currentGroupIds, then sets the badge. A pending mark or an
     * uninitialized account records them all as seen and shows 0. Otherwise it counts the ids
     * missing from the seen set: seen {1,2} with current [1,2,3,4] gives 2.
     */
    private void updateGroupBadgeForIds(Collection<Long> ids) {
        currentGroupIds.clear();
        if (ids != null) {
            for (Long id : ids) {
                if (id != null && id > 0 && !currentGroupIds.contains(id)) {
                    currentGroupIds.add(id);
                }
            }
        }
        SharedPreferences preferences = groupBadgePreferences();
        String initializedKey = groupBadgeInitializedKey(currentAccount);
        String markPendingKey = groupBadgeMarkPendingKey(currentAccount);
        if (preferences.getBoolean(markPendingKey, false)) {
            markGroupIdsSeen(currentAccount, currentGroupIds);
            setGroupCount(0);
            return;
        }
        // First load only records the current groups as seen.
        if (!preferences.getBoolean(initializedKey, false)) {
            markGroupIdsSeen(currentAccount, currentGroupIds);
            setGroupCount(0);
            return;
        }
        Set<String> seenIds = new HashSet<>(preferences.getStringSet(groupBadgeSeenIdsKey(currentAccount), Collections.emptySet()));
        int unseen = 0;
        for (Long id : currentGroupIds) {
            if (!seenIds.contains(String.valueOf(id))) {
                unseen++;
            }
        }
        setGroupCount(unseen);
    }

    private void updateScaleFactor() {
        // Converts the display width in px to dp; for example, 1080 px at density 2.625 is about
        // 411.4 dp, a factor of about 1.097. A zero width gives a factor of 1.
        float widthDp = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        scaleFactor = (widthDp <= 0 ? DESIGN_WIDTH_DP : widthDp) / DESIGN_WIDTH_DP;
    }

    /**
     * Shows or hides the search box and moves the shortcut and list groups, optionally over 160
     * ms; it re-renders because the list's top padding depends on searchExpanded.
     */
    private void updateSearchState(boolean animate) {
        if (searchGroup == null || shortcutGroup == null || friendListGroup == null) {
            return;
        }
        searchGroup.setVisibility(searchExpanded ? View.VISIBLE : View.GONE);
        float shortcutTranslation = searchExpanded ? 0f : AndroidUtilities.dp(0);
        float listTranslation = searchExpanded ? 0f : AndroidUtilities.dp(0);
        if (animate) {
            shortcutGroup.animate().translationY(shortcutTranslation).setDuration(160).start();
            friendListGroup.animate().translationY(listTranslation).setDuration(160).start();
        } else {
            shortcutGroup.setTranslationY(shortcutTranslation);
            friendListGroup.setTranslationY(listTranslation);
        }
        if (friendRowsAdapter != null) {
            renderFriendRows();
        }
    }

    /**
     * Hides the badge for zero or less and uses the overflow label above 99. Otherwise the text
     * size shrinks with the label length, and width is 8.667 dp for one character or measured and
     * clamped to 12.333–21 dp, centered on x 40.333. For example, a 12.333 dp badge starts at
     * 34.167.
     */
    private void updateShortcutBadge(TextView badge, int count) {
        if (badge == null) {
            return;
        }
        if (count <= 0) {
            badge.setVisibility(View.GONE);
            return;
        }
        String label = count > 99 ? StringDecoder._se_v1("").intern() : String.valueOf(count);
        float textSizeDp = label.length() == 1 ? 7.2f : label.length() == 2 ? 6.7f : 5.8f;
        float widthDp = label.length() == 1 ? 8.667f : dynamicBadgeWidthDp(label, textSizeDp, true, 1f, 2f, 12.333f, 21f);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) badge.getLayoutParams();
        params.width = AndroidUtilities.dp(scaleDesignDp(widthDp));
        params.height = AndroidUtilities.dp(scaleDesignDp(8.667f));
        params.leftMargin = AndroidUtilities.dp(scaleDesignDp(40.333f - widthDp / 2f));
        params.topMargin = AndroidUtilities.dp(scaleDesignDp(6f));
        badge.setLayoutParams(params);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleDesignSp(textSizeDp));
        badge.setText(label);
        badge.setGravity(Gravity.CENTER);
        badge.setTranslationY(0);
        badge.setVisibility(View.VISIBLE);
    }

    /**
     * Tab swiping is blocked while the right menu is open, so a swipe does not leave the overlay
     * showing on a hidden tab.
     */
    @Override
    public boolean canParentTabsSlide(MotionEvent ev, boolean forward) {
        return !rightMenuVisible;
    }

    /**
     * The scale factor and QA state are read first because every later layout call and the initial
     * load depend on them. The views are layered as content, then the header hit layer, then the
     * menu overlay on top. Badges are reset before the first load starts.
     */
    @Override
    public View createView(Context context) {
        actionBar.setAddToContainer(false);
        updateScaleFactor();
        readQaState(context);

        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(0xffffffff);
        root.addView(cutImage(context, R.drawable.im_main_top_bg, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, scaleDesignDp(84.667f), Gravity.TOP | Gravity.LEFT, 0, 0, 0, 0));

        FrameLayout content = new FrameLayout(context);
        root.addView(content, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP | Gravity.LEFT));
        buildHeader(context, content);
        buildSearch(context, content);
        buildShortcutPanel(context, content);
        buildFriendList(context, content);
        // Only a change in the bottom inset triggers a relayout of the list group, whose onMeasure
        // reserves space from it.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars() | WindowInsetsCompat.Type.displayCutout());
            if (navigationBottomInset != systemBars.bottom) {
                navigationBottomInset = systemBars.bottom;
                friendListGroup.requestLayout();
            }
            return insets;
        });

        FrameLayout hits = new FrameLayout(context);
        root.addView(hits, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        addHeaderHits(hits);
        menuOverlayLayer = new FrameLayout(context);
        root.addView(menuOverlayLayer, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        rebuildRightMenuOverlay(context);

        friendRequestCount = 0;
        updateFriendRequestBadge();
        setGroupCount(0);
        setBlacklistCount(0);
        updateSearchState(false);
        if (qaMatchPsd) {
            loadingFriends = false;
            renderFriendRows();
            loadShortcutBadgeCounts();
        } else {
            loadFriendsFromProtocol();
        }

        fragmentView = root;
        return fragmentView;
    }

    /**
     * Ignores other accounts, a missing view and QA mode. A badge broadcast updates the request
     * count. Interface or blocked-user updates re-derive presence and re-render, and profile
     * changes that touch the list also trigger a reload.
     */
    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (account != currentAccount || fragmentView == null || qaMatchPsd) {
            return;
        }
        if (id == NotificationCenter.friendRequestBadgeChanged) {
            if (args != null && args.length > 0 && args[0] instanceof Integer) {
                friendRequestCount = Math.max(0, (Integer) args[0]);
                updateFriendRequestBadge();
            }
        } else if (id == NotificationCenter.updateInterfaces || id == NotificationCenter.blockedUsersDidLoad) {
            // A relevant profile change reloads at once when the screen is visible. While paused,
            // the running load is cancelled by bumping the generation, and the refresh is only
            // flagged as pending.
            if (id == NotificationCenter.updateInterfaces && args.length > 1 && args[1] instanceof ArrayList && applyFriendProfileUpdates((ArrayList<?>) args[1])) {
                if (!isPaused()) {
                    loadFriendsFromProtocol(false);
                } else {
                    friendLoadGeneration++;
                    cancelFriendLoadTimeout();
                    friendFallbackActive = false;
                    loadingFriends = false;
                    friendListRefreshPending = true;
                }
            }
            refreshFriendPresence();
            renderFriendRows();
        }
    }

    /**
     * The three observers registered here are removed in onFragmentDestroy.
     */
    @Override
    public boolean onFragmentCreate() {
        getNotificationCenter().addObserver(this, NotificationCenter.updateInterfaces);
        getNotificationCenter().addObserver(this, NotificationCenter.friendRequestBadgeChanged);
        getNotificationCenter().addObserver(this, NotificationCenter.blockedUsersDidLoad);
        return super.onFragmentCreate();
    }

    /**
     * Bumping the generation makes every in-flight page callback and delayed friend runnable
     * return early after the fragment is gone.
     */
    @Override
    public void onFragmentDestroy() {
        friendLoadGeneration++;
        cancelFriendLoadTimeout();
        AndroidUtilities.cancelRunOnUIThread(presenceRefreshRunnable);
        AndroidUtilities.cancelRunOnUIThread(presenceExpiryRunnable);
        getNotificationCenter().removeObserver(this, NotificationCenter.updateInterfaces);
        getNotificationCenter().removeObserver(this, NotificationCenter.friendRequestBadgeChanged);
        getNotificationCenter().removeObserver(this, NotificationCenter.blockedUsersDidLoad);
        super.onFragmentDestroy();
    }

    @Override
    public void onParentScrollToTop() {
        if (friendRowsList != null) {
            friendRowsList.smoothScrollToPosition(0);
        }
    }

    /**
     * Stops both presence timers; refreshFriendPresence also schedules nothing while paused.
     */
    @Override
    public void onPause() {
        AndroidUtilities.cancelRunOnUIThread(presenceRefreshRunnable);
        AndroidUtilities.cancelRunOnUIThread(presenceExpiryRunnable);
        super.onPause();
    }

    /**
     * Restarts the minute loop and refreshes presence. With a view present, it fully reloads the
     * list, or refreshes only the badge counts if a load is already running or QA mode is on.
     */
    @Override
    public void onResume() {
        super.onResume();
        AndroidUtilities.cancelRunOnUIThread(presenceRefreshRunnable);
        if (!qaMatchPsd) {
            AndroidUtilities.runOnUIThread(presenceRefreshRunnable, 60000);
        }
        if (!qaMatchPsd && refreshFriendPresence()) {
            renderFriendRows();
        }
        if (fragmentView != null) {
            if (qaMatchPsd || loadingFriends) {
                loadShortcutBadgeCounts();
            } else {
                loadFriendsFromProtocol();
            }
        }
    }

    @Override
    public boolean shouldDimParentTabs() {
        return false;
    }

    @Override
    public String toString() {
        return StringDecoder._se_v1("").intern();
    }

    /**
     * Mutable row data. The backend fields keep the server's values, presenceUntil and lastSeenAt
     * hold the merged maxima, and online and statusText are rewritten by refreshFriendPresence.
     */
    private static class FriendRow {
        long targetUserId;
        String name = StringDecoder._se_v1("").intern();
        String displayUid = "";
        String remark = "";
        String avatarKey = "";
        String vipLevel = "";
        GatIdentityBadge identityBadge = GatIdentityBadge.user();
        String statusText = StringDecoder._se_v1("").intern();
        boolean online;
        boolean vip;
        boolean privileged;
        boolean backendOnline;
        long presenceUntil;
        long lastSeenAt;
        long backendPresenceUntil;
        long backendLastSeenAt;
        boolean presenceHidden;
    }

    /**
     * Snapshot of a row at render time for DiffUtil: contents captures everything bind draws,
     * including the avatar snapshot, so any visible change marks the item changed.
     */
    private final class FriendListItem {
        final FriendRow row;
        final int avatarRes;
        final int height;
        final Object[] avatarContents;
        final Object[] contents;

        FriendListItem(FriendRow row, int index) {
            this.row = row;
            avatarRes = avatarForKey(row.avatarKey, row.vip, index);
            boolean expanded = searchExpanded;
            // Row height is the difference of rounded row offsets, so rows add up without drift.
            int topMarginPx = AndroidUtilities.dp(scaleDesignDp(expanded ? ((index + 1) * ROW_STEP_DP + ROW_TOP_SEARCH_DP) : ((index + 1) * ROW_STEP_DP + ROW_TOP_PLAIN_DP)));
            int bottomMarginPx = AndroidUtilities.dp(scaleDesignDp(expanded ? (ROW_TOP_SEARCH_DP + index * ROW_STEP_DP) : (ROW_TOP_PLAIN_DP + index * ROW_STEP_DP)));
            // Each height is the difference of the rounded offsets of two consecutive rows, so the
            // heights of rows 0 to n-1 add up exactly to the rounded offset for n rows minus the
            // rounded offset for none.
            height = topMarginPx - bottomMarginPx;

            // These cached user fields go into the avatar snapshot, so bind rebuilds the avatar
            // view only when the photo, name, color or deleted state changes.
            TLRPC.User user = getMessagesController().getUser(row.targetUserId);
            avatarContents = new Object[] {
                    row.targetUserId,
                    row.name,
                    avatarRes,
                    user == null ? null : user.access_hash,
                    user == null || user.color == null ? null : UserObject.getColorId(user),
                    user == null || user.photo == null ? null : user.photo.photo_id,
                    user == null || user.photo == null ? null : user.photo.dc_id,
                    user == null || user.photo == null ? null : user.photo.stripped_thumb,
                    user == null || user.photo == null || user.photo.photo_small == null ? null : user.photo.photo_small.volume_id,
                    user == null || user.photo == null || user.photo.photo_small == null ? null : user.photo.photo_small.local_id,
                    user == null || user.photo == null || user.photo.photo_small == null ? null : user.photo.photo_small.dc_id,
                    user == null ? null : user.first_name,
                    user == null ? null : user.last_name,
                    user == null ? null : UserObject.isDeleted(user)
            };
            GatIdentityBadge badge = row.identityBadge;
            contents = new Object[] {
                    row.name,
                    row.remark,
                    row.displayUid,
                    row.online,
                    row.statusText,
                    row.vipLevel,
                    row.vip,
                    badge != null && badge.hasSeparateVip(),
                    avatarRes,
                    height,
                    badge == null ? null : badge.name,
                    badge == null ? 0 : badge.bgColor,
                    badge == null ? 0 : badge.textColor,
                    badge == null ? 0 : badge.borderColor,
                    badge != null && badge.hasBorderColor,
                    Arrays.asList(avatarContents)
            };
        }
    }

    /**
     * Adapter whose items list is replaced by update; each position binds one FriendListItem into
     * a FriendCardHolder.
     */
    private final class FriendRowsAdapter extends RecyclerView.Adapter<FriendCardHolder> {
        private ArrayList<FriendListItem> items = new ArrayList<>();

        @Override
        public FriendCardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new FriendCardHolder(parent.getContext());
        }

        @Override
        public void onBindViewHolder(FriendCardHolder holder, int position) {
            holder.bind(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Remembers the first visible friend and its offset, builds new items and diffs them by
         * user id and contents. The new list is swapped in before the diff is dispatched, and the
         * remembered friend is scrolled back to its old offset if re-sorting moved it.
         */
        void update(ArrayList<FriendRow> rows) {
            ArrayList<FriendListItem> oldItems = items;
            LinearLayoutManager layoutManager = (LinearLayoutManager) friendRowsList.getLayoutManager();
            int firstPosition = layoutManager.findFirstVisibleItemPosition();
            View firstView = layoutManager.findViewByPosition(firstPosition);
            long firstTargetUserId = firstPosition >= 0 && firstPosition < oldItems.size() ?
                    oldItems.get(firstPosition).row.targetUserId : 0;
            int firstOffset = firstView == null ? 0 : firstView.getTop() - friendRowsList.getPaddingTop();
            ArrayList<FriendListItem> nextItems = new ArrayList<>(rows.size());
            for (int i = 0; i < rows.size(); i++) {
                nextItems.add(new FriendListItem(rows.get(i), i));
            }
            DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override
                public int getOldListSize() {
                    return oldItems.size();
                }

                @Override
                public int getNewListSize() {
                    return nextItems.size();
                }

                @Override
                public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                    // Both QA rows have id 0, so in QA mode the positions must also match for them
                    // to count as the same item.
                    return oldItems.get(oldItemPosition).row.targetUserId == nextItems.get(newItemPosition).row.targetUserId
                            && (!qaMatchPsd || oldItemPosition == newItemPosition);
                }

                @Override
                public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                    // Arrays.equals compares the boxed values and the nested avatar list element
                    // by element, so equal snapshots skip the rebind.
                    return Arrays.equals(oldItems.get(oldItemPosition).contents, nextItems.get(newItemPosition).contents);
                }
            }, false);
            // The items must be swapped before dispatchUpdatesTo, because the binds it triggers
            // read the new list.
            items = nextItems;
            diff.dispatchUpdatesTo(this);
            // Keep the first visible friend in place after re-sorting.
            if (firstTargetUserId > 0 && firstView != null) {
                for (int position = 0; position < nextItems.size(); position++) {
                    if (nextItems.get(position).row.targetUserId == firstTargetUserId) {
                        if (position != firstPosition) {
                            layoutManager.scrollToPositionWithOffset(position, firstOffset);
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reusable card view. The labels live in frames created in a fixed order, which sets their
     * drawing order, and bind repositions them for online or offline layout.
     */
    private final class FriendCardHolder extends RecyclerView.ViewHolder {
        FriendRow boundRow;
        private Object[] avatarContents;
        final FrameLayout card;
        final ImageView background;
        final FrameLayout avatarContainer;
        final TextView nameLabel;
        final TextView identityLabel;
        final TextView vipLabel;
        final TextView idLabel;
        final TextView uidLabel;
        final ImageView remarkIcon;
        final TextView remarkLabel;
        final TextView statusLabel;

        FriendCardHolder(Context context) {
            // The starting height is one row step; bind overwrites it with the item's own computed
            // height.
            super(new FrameLayout(context));
            itemView.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    AndroidUtilities.dp(scaleDesignDp(ROW_STEP_DP))));
            FrameLayout parent = (FrameLayout) itemView;

            card = new FrameLayout(context);
            card.setClickable(true);
            addView(parent, card, 340f, 69f, 5.333f, 0f);
            background = cutImage(context, R.drawable.im_friends_friend_card_offline, ImageView.ScaleType.FIT_XY);
            card.addView(background, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
            // Swaps the card art while pressed and returns false so that the click listener still
            // fires.
            card.setOnTouchListener((v, event) -> {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    setCutImage(background, R.drawable.im_friends_friend_card_online);
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    setCutImage(background, R.drawable.im_friends_friend_card_offline);
                }
                return false;
            });
            // boundRow is read at click time, so a recycled holder opens whichever friend it
            // currently shows.
            card.setOnClickListener(v -> openFriendChat(boundRow));

            avatarContainer = new FrameLayout(context);
            card.addView(avatarContainer);

            nameLabel = createRowBadge(context, true);
            identityLabel = createRowBadge(context, true);
            vipLabel = createRowBadge(context, true);
            idLabel = text(context, StringDecoder._se_v1("").intern(), 10f, 0xff000000, false);
            idLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            card.addView(idLabel);
            uidLabel = createRowBadge(context, false);
            remarkIcon = cutImage(context, R.drawable.im_friends_remark_label, ImageView.ScaleType.FIT_XY);
            card.addView(remarkIcon);
            remarkLabel = createRowBadge(context, true);
            statusLabel = createRowBadge(context, true);
        }

        /**
         * Resets a row badge for reuse: it removes any drawn background, shows the image child
         * with the given art, sets the text style and forces a single line before placing the
         * frame.
         */
        private void badge(TextView label, int bgResId, String value, float sizeDp, int textColor, float widthDp, float heightDp, float leftDp, float topDp, float textScaleX) {
            FrameLayout frame = (FrameLayout) label.getParent();
            frame.setBackground(null);
            ImageView image = (ImageView) frame.getChildAt(0);
            image.setVisibility(View.VISIBLE);
            setCutImage(image, bgResId);
            label.setText(value);
            label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleDesignSp(sizeDp));
            label.setTextColor(textColor);
            label.setTextScaleX(textScaleX);
            label.setSingleLine(true);
            label.setMaxLines(1);
            label.setContentDescription(null);
            place(frame, widthDp, heightDp, leftDp, topDp);
        }

        // Returns the label of a frame that holds a background image and the label.
        private TextView createRowBadge(Context context, boolean bold) {
            // Clipping keeps a label that is too long inside its frame's bounds.
            FrameLayout frame = new FrameLayout(context);
            frame.setClipChildren(true);
            frame.setClipToPadding(true);
            card.addView(frame);
            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            frame.addView(image, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
            TextView label = text(context, "", 10f, 0xff000000, bold);
            label.setGravity(Gravity.CENTER);
            label.setSingleLine();
            label.setEllipsize(TextUtils.TruncateAt.END);
            frame.addView(label, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
            return label;
        }

        private void place(View child, float widthDp, float heightDp, float leftDp, float topDp) {
            child.setLayoutParams(LayoutHelper.createFrame(
                    scaleDesignDp(widthDp),
                    scaleDesignDp(heightDp),
                    Gravity.TOP | Gravity.LEFT,
                    scaleDesignDp(leftDp),
                    scaleDesignDp(topDp),
                    0,
                    0));
        }

        /**
         * Binds one snapshot. The avatar view is rebuilt only when the avatar snapshot differs.
         * Online rows get a larger avatar and shifted offsets. Name, identity, VIP, uid, remark
         * and status badges are then laid out left to right, with widths measured from their text.
         */
        void bind(FriendListItem listItem) {
            FriendRow row = listItem.row;
            boundRow = row;
            itemView.getLayoutParams().height = listItem.height;
            boolean online = row.online;
            setCutImage(background, R.drawable.im_friends_friend_card_offline);

            if (!Arrays.equals(avatarContents, listItem.avatarContents)) {
                avatarContainer.removeAllViews();
                View avatar = row.targetUserId > 0
                        ? GatUserAvatarHelper.createUserAvatar(card.getContext(), currentAccount, row.targetUserId, row.name, AndroidUtilities.dp(scaleDesignDp((online ? 49f : 47.333f) / 2f)), AndroidUtilities.dp(scaleDesignDp(18f)), true)
                        : null;
                if (avatar == null) {
                    avatar = cutImage(card.getContext(), listItem.avatarRes, ImageView.ScaleType.CENTER_CROP);
                }
                avatarContainer.addView(avatar, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
                avatarContents = listItem.avatarContents;
            }
            if (avatarContainer.getChildAt(0) instanceof BackupImageView) {
                ((BackupImageView) avatarContainer.getChildAt(0)).setRoundRadius(AndroidUtilities.dp(scaleDesignDp((online ? 49f : 47.333f) / 2f)));
            }
            place(avatarContainer,
                    online ? 49.333f : 47.333f,
                    online ? 49f : 47.333f,
                    online ? 16.333f : 17.333f,
                    online ? 8.333f : 9f);

            GatIdentityBadge identityBadge = row.identityBadge;
            // The image-based legacy VIP badge is used only when no identity badge exists and the
            // level text qualifies.
            boolean drawLegacyVip = identityBadge == null && isVipLevel(row.vipLevel);
            float userBadgeWidth = drawLegacyVip ? 20.333f : identityBadgeWidthDp(identityBadge);
            GatIdentityBadge membershipBadge = identityBadge != null && identityBadge.hasSeparateVip()
                    ? identityBadge.membershipBadge("")
                    : null;
            float vipBadgeWidth = membershipBadge == null ? 0 : identityBadgeWidthDp(membershipBadge);
            // The name gets whatever remains of 116 dp after the badges, clamped to 20–80 dp. A
            // 20.333 dp badge alone leaves 95.667, which is capped at 80. A 50 dp badge plus a 40
            // dp VIP badge with its 3 dp gap leaves 23, so the minimum becomes 23 as well.
            float nameRightLimit = 116f - userBadgeWidth - (membershipBadge == null ? 0 : vipBadgeWidth + 3f);
            nameRightLimit = Math.min(80f, Math.max(20f, nameRightLimit));
            float minNameWidth = Math.min(30.667f, nameRightLimit);
            float nameWidth = dynamicBadgeWidthDp(row.name, 10.8f, true, 0.96f, 5f, minNameWidth, nameRightLimit);
            // Names wider than 35 dp use the long background art, a 4 dp gap instead of 2 dp and
            // badges nudged 0.333 dp lower.
            boolean longNameBadge = nameWidth > 35f;
            int nameBgResId = longNameBadge ? R.drawable.im_friends_name_long_bg : R.drawable.im_friends_name_bg;
            float badgeTop = online ? 12.333f : 9f;
            badge(nameLabel, nameBgResId, row.name, 10.8f, 0xff000000, nameWidth, 16.333f, 70f, badgeTop, 0.96f);
            float userBadgeLeft = nameWidth + 70f + (longNameBadge ? 4f : 2f);
            if (longNameBadge) {
                badgeTop += 0.333f;
            }
            if (drawLegacyVip) {
                badge(identityLabel, R.drawable.im_friends_vip_badge, StringDecoder._se_v1("").intern(), 5.7f, 0xffff0035, 20.333f, 8.667f, userBadgeLeft, badgeTop, 0.88f);
            } else {
                if (identityBadge == null) {
                    identityBadge = GatIdentityBadge.user();
                }
                GradientDrawable textBadge = new GradientDrawable();
                textBadge.setColor(identityBadge.bgColor);
                textBadge.setCornerRadius(AndroidUtilities.dp(scaleDesignDp(2.667f)));
                if (identityBadge.hasBorderColor) {
                    textBadge.setStroke(AndroidUtilities.dp(scaleDesignDp(0.667f)), identityBadge.borderColor);
                }
                FrameLayout frame = (FrameLayout) identityLabel.getParent();
                // Identity badges hide the image child and draw a rounded rectangle in the badge's
                // own colors instead; badge() later restores the image when the legacy path reuses
                // the frame.
                frame.getChildAt(0).setVisibility(View.GONE);
                frame.setBackground(textBadge);
                identityLabel.setText(identityBadge.name);
                identityLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleDesignSp(identityBadgeTextSizeDp(identityBadge)));
                identityLabel.setTextColor(identityBadge.textColor);
                identityLabel.setTextScaleX(identityBadge.textScaleX());
                place(frame, userBadgeWidth, 8.667f, userBadgeLeft, badgeTop);
            }
            FrameLayout vipFrame = (FrameLayout) vipLabel.getParent();
            if (membershipBadge == null) {
                vipFrame.setVisibility(View.GONE);
            } else {
                vipFrame.setVisibility(View.VISIBLE);
                vipFrame.getChildAt(0).setVisibility(View.GONE);
                GradientDrawable vipBg = new GradientDrawable();
                vipBg.setColor(membershipBadge.bgColor);
                vipBg.setCornerRadius(AndroidUtilities.dp(scaleDesignDp(2.667f)));
                vipBg.setStroke(AndroidUtilities.dp(scaleDesignDp(0.667f)), membershipBadge.borderColor);
                vipFrame.setBackground(vipBg);
                vipLabel.setText(membershipBadge.name);
                vipLabel.setTextColor(membershipBadge.textColor);
                vipLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleDesignSp(5.7f));
                place(vipFrame, vipBadgeWidth, 8.667f, userBadgeLeft + userBadgeWidth + 3f, badgeTop);
            }

            place(idLabel, 22f, 14f, 72.667f, online ? 40.667f : 42.667f);
            // Two fixed substrings are stripped from the display uid before it is measured and
            // shown.
            String shownUid = row.displayUid.replace(StringDecoder._se_v1("").intern(), "").replace(StringDecoder._se_v1("").intern(), "").trim();
            float uidWidth = dynamicBadgeWidthDp(shownUid, 9.6f, false, 1.0f, 5.333f, 50f, 78f);
            badge(uidLabel, R.drawable.im_friends_id_bg, shownUid, 9.6f, 0xff000000, uidWidth, 14.333f, 96f, online ? 40.333f : 42.667f, 1f);

            String remarkText = row.remark.trim();
            // A remark equal to the name is hidden, so the same text is not shown twice.
            if (remarkText.equals(row.name.trim())) {
                remarkText = "";
            }
            boolean remarkVisible = !TextUtils.isEmpty(remarkText);
            remarkIcon.setVisibility(remarkVisible ? View.VISIBLE : View.GONE);
            ((View) remarkLabel.getParent()).setVisibility(remarkVisible ? View.VISIBLE : View.GONE);
            if (remarkVisible) {
                place(remarkIcon, 26.333f, 11.333f, online ? 194f : 196f, online ? 13.667f : 11f);
                float remarkWidth = dynamicBadgeWidthDp(remarkText, 10.6f, true, 0.96f, 5f, 34f, 92f);
                badge(remarkLabel, R.drawable.im_friends_remark_bg, remarkText, 10.6f, 0xff000000, remarkWidth, 17.333f, online ? 225.333f : 227.333f, online ? 10.667f : 8f, 0.96f);
            }

            // Offline rows whose status differs from one fixed text get a measured badge aligned
            // to the right edge at 328 dp; everything else uses a fixed-width pill.
            if (!online && !qaMatchPsd && !StringDecoder._se_v1("").intern().equals(row.statusText)) {
                // Offline status fills the space right of the uid and wraps to two lines when too long.
                float statusMaxWidth = 328f - (uidWidth + 96f + 8f);
                float statusMetricsWidth = dynamicBadgeWidthDp(row.statusText, 10.2f, true, 1.0f, 4f, 68.667f, 1000f);
                float statusWidth = Math.min(statusMaxWidth, statusMetricsWidth);
                boolean statusTwoLines = statusMetricsWidth > statusMaxWidth;
                // Text wider than that space is capped at the maximum width, and the badge becomes
                // taller and moves up to fit two lines.
                badge(statusLabel, R.drawable.im_friends_online_bg, row.statusText, 10.2f, 0xff888888, statusWidth, statusTwoLines ? 26f : 20f, 328f - statusWidth, statusTwoLines ? 34.333f : 40.333f, 1f);
                if (statusTwoLines) {
                    // Two-line mode is undone on the next bind, because badge() forces a single
                    // line again.
                    statusLabel.setSingleLine(false);
                    statusLabel.setMaxLines(2);
                }
                statusLabel.setContentDescription(row.statusText);
            } else {
                // Fixed pills: online uses 50.333 dp at 277.667 and offline uses 68.667 dp at 259,
                // so both end at about 328 dp, with colors and text scale chosen by state.
                badge(statusLabel, online ? R.drawable.im_friends_offline_bg : R.drawable.im_friends_online_bg, row.statusText, online ? 12.2f : 11.2f, online ? 0xff008000 : 0xff888888, online ? 50.333f : 68.667f, 20f, online ? 277.667f : 259f, online ? 39.667f : 40.333f, online ? 0.94f : 0.82f);
            }
        }
    }
}

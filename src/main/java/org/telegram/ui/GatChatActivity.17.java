package org.telegram.ui;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.text.Layout;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import apkmanager.stringen.decode.StringDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatBlockedUsers;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.GatChatMessageScrollView;

public class GatChatActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {

    private static final HashMap<String, ArrayList<Integer>> sharedRemovedMessageIds = new HashMap<>();

    private final boolean online;

    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();

    private boolean qaNativeMessageLayoutPreview;

    private boolean qaTransferCardPreview;

    private boolean qaFinanceOrderCardPreview;

    private boolean qaPhoneCallHistoryPreview;

    private long peerUserId;

    private String peerName = "";

    private String peerRemark = "";

    private boolean peerBlocked;

    private boolean blockedByPeer;

    private boolean mutedByPeer;

    private boolean privateSettingsLoaded;

    private boolean privateSettingsLoading;

    private boolean chatPanelConfigLoaded;

    private boolean chatPanelConfigLoading;

    private String chatPanelConfigError = "";

    private boolean chatEmojiCatalogLoaded;

    private boolean chatEmojiCatalogLoading;

    private boolean globalMessageRecallAllowed;

    private boolean messagePermissionsLoading;

    private FrameLayout root;

    private int panelMode;

    private int longPressMode;

    private final ArrayList<ChatEmojiItem> customChatEmojis = new ArrayList<>();

    private final ArrayList<ChatEmojiItem> numberChatEmojis = new ArrayList<>();

    private final ArrayList<ChatEmojiItem> zodiacChatEmojis = new ArrayList<>();

    private final ArrayList<Integer> multiSelectedMessageIds = new ArrayList<>();

    private LinearLayout realMessageContentView;

    private GatChatMessageScrollView realMessageScrollView;

    private FrameLayout redPacketOverlay;

    private FrameLayout imagePreviewOverlay;

    private boolean isMorePanelActiveForSwipe() {
        return panelMode == 2 || panelMode == 6;
    }

    private boolean isMemberLongPressMode() {
        return longPressMode == 5
                || longPressMode == 6
                || longPressMode == 7
                || longPressMode == 8;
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
        return longPressMode == 2
                || longPressMode == 4
                || longPressMode == 6
                || longPressMode == 8;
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
                if (root != null && longPressMode != 0) {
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
                if (root != null && longPressMode != 0) {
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
}

package org.telegram.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.decode.StringDecoder;

import java.util.ArrayList;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatGroupMessageDeletion;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.ImageUpdater;

public class GatGroupInfoActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, ImageUpdater.ImageUpdaterDelegate, NotificationCenter.NotificationCenterDelegate {

    private long chatId;
    private boolean clearHistorySubmitting;
    private long groupAvatarPhotoId;
    private boolean groupAvatarSaving;
    private ImageUpdater groupAvatarUpdater;
    private boolean groupCanClearHistoryForAll;
    private boolean groupDissolved;
    private ScrollView groupInfoScrollView;
    private int groupMemberCount;
    private boolean groupMembersLoaded;
    private boolean groupProfileForQa;
    private boolean groupProfileLoaded;
    private boolean groupReportSubmitting;
    private final ArrayList<GroupMemberPreview> groupMemberPreviews = new ArrayList<>();
    private String groupId = StringDecoder._se_v1("").intern();
    private String groupTitle = "";
    private String groupNotice = "";
    private String groupAvatarKey = StringDecoder._se_v1("")
            .intern();
    private String groupMemberStatus = StringDecoder._se_v1("").intern();
    private String groupJoinRequestStatus = "";
    private String groupRejectReason = "";
    private boolean groupHideMemberCount = true;

    private boolean canViewGroupMembers(Context context) {
        if (!requireActiveGroup(context)) {
            return false;
        }
        if (shouldShowAllMembersEntry()) {
            return true;
        }
        Toast.makeText(context,
                StringDecoder._se_v1("")
                .intern(), 0).show();
        return false;
    }

    private int centeredTop(int start, int available, int size) {
        return start + Math.max(0, Math.round((available - size) / 2.0F));
    }

    // Returns the cached chat, or registers a placeholder chat built from the group profile.
    private TLRPC.Chat chatForAvatar() {
        if (chatId <= 0L) {
            return null;
        }
        TLRPC.Chat chat = MessagesController.getInstance(currentAccount).getChat(chatId);
        if (chat != null) {
            return chat;
        }
        TLRPC.Chat placeholderChat = new TLRPC.TL_chat();
        placeholderChat.id = chatId;
        placeholderChat.title = firstNonEmpty(groupTitle, StringDecoder._se_v1("").intern());
        placeholderChat.participants_count = Math.max(0, groupMemberCount);
        MessagesController.getInstance(currentAccount).putChat(placeholderChat, false);
        return placeholderChat;
    }

    private View circle(Context context, int color, int strokeColor) {
        View view = new View(context);
        view.setBackground(circleDrawable(color, strokeColor));
        return view;
    }

    private GradientDrawable circleDrawable(int color, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(1);
        drawable.setColor(color);
        if (strokeColor != 0) {
            drawable.setStroke(px(1.0F), strokeColor);
        }
        return drawable;
    }

    private TextView circleText(Context context, String label, int textSize, int textColor, int backgroundColor) {
        TextView view = text(context, label, textSize, textColor, true);
        view.setGravity(17);
        view.setBackground(circleDrawable(backgroundColor, 0));
        return view;
    }

    private void clearGroupChatHistory(Context context, boolean forEveryone) {
        long chatId = this.chatId;
        GatGroupMessageDeletion.authorize(currentAccount, -chatId,
                () -> !isPaused() && !isFinished && this.chatId == chatId,
                () -> clearGroupChatHistoryAuthorized(context, forEveryone),
                () -> Toast.makeText(context,
                StringDecoder._se_v1("")
                .intern(), 0).show());
    }

    private void clearGroupChatHistoryAuthorized(Context context, boolean for_everyone) {
        if (clearHistorySubmitting) {
            return;
        }
        if (isGroupAccessBlocked()) {
            Toast.makeText(context, groupAccessStateText(), 0).show();
            return;
        }
        if (for_everyone && !groupCanClearHistoryForAll) {
            Toast.makeText(context,
                    "",
                    0).show();
            return;
        }
        long chatId = this.chatId;
        String failureText = StringDecoder._se_v1("").intern();
        if (chatId <= 0L) {
            Toast.makeText(context, failureText, 0).show();
            return;
        }
        TLRPC.InputPeer inputPeer = getMessagesController().getInputPeer(-this.chatId);
        if (!(inputPeer instanceof TLRPC.TL_inputPeerChat) && !(inputPeer instanceof TLRPC.TL_inputPeerChannel)) {
            Toast.makeText(context, failureText, 0).show();
            return;
        }
        clearHistorySubmitting = true;
        long clientUserId = getUserConfig().getClientUserId();
        rebuild(context);
        boolean isChannel = inputPeer instanceof TLRPC.TL_inputPeerChannel;
        TLObject request;
        if (isChannel) {
            TLRPC.TL_channels_deleteHistory history = new TLRPC.TL_channels_deleteHistory();
            request = history;
            history.channel = MessagesController.getInputChannel(inputPeer);
            history.max_id = Integer.MAX_VALUE;
            history.for_everyone = for_everyone;
        } else {
            TLRPC.TL_messages_deleteHistory history = new TLRPC.TL_messages_deleteHistory();
            history.peer = inputPeer;
            history.max_id = Integer.MAX_VALUE;
            history.just_clear = true;
            history.revoke = for_everyone;
            request = history;
        }
        long dialogId = -this.chatId;
        getConnectionsManager().sendRequest(request, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            clearHistorySubmitting = false;
            // Ignore the result if the account was switched meanwhile.
            if (currentAccount == UserConfig.selectedAccount && clientUserId == getUserConfig().getClientUserId()) {
                if (error == null
                        && (isChannel ? response instanceof TLRPC.Updates : response instanceof TLRPC.TL_messages_affectedHistory)) {
                    if (isChannel) {
                        getMessagesController().processUpdates((TLRPC.Updates) response, false);
                    } else {
                        TLRPC.TL_messages_affectedHistory affectedHistory = (TLRPC.TL_messages_affectedHistory) response;
                        getMessagesController().processNewDifferenceParams(-1, affectedHistory.pts, -1, affectedHistory.pts_count);
                    }
                    getMessagesStorage().onDeleteQueryComplete(dialogId);
                    getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
                    if (for_everyone) {
                        syncClearGroupHistoryAction(context);
                    }
                    rebuild(context);
                    Toast.makeText(context,
                            for_everyone
                            ? StringDecoder._se_v1("").intern()
                            : StringDecoder._se_v1("").intern(), 0).show();
                    return;
                }
                rebuild(context);
                Toast.makeText(context,
                        error != null && error.text != null
                        ? GatUserMessage.forDisplay(error.text,
                        StringDecoder._se_v1("")
                        .intern()) : StringDecoder._se_v1("").intern(), 0).show();
            }
        }), 2);
    }

    private int clearHistoryButtonTopDp() {
        return mineCardTopDp() + 184;
    }

    private void confirmClearGroupChatHistory(Context context, boolean forEveryone) {
        if (!GatGroupMessageDeletion.canDelete(currentAccount, -chatId)) {
            return;
        }
        if (clearHistorySubmitting) {
            Toast.makeText(context, "", 0).show();
            return;
        }
        if (getParentActivity() == null) {
            Toast.makeText(context, "", 0).show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(forEveryone ? StringDecoder._se_v1("").intern()
                : StringDecoder._se_v1("").intern());
        builder.setMessage(forEveryone
                ? StringDecoder._se_v1("").intern()
                : StringDecoder._se_v1("")
                .intern());
        builder.setNegativeButton(StringDecoder._se_v1("").intern(), null);
        builder.setPositiveButton(forEveryone ? StringDecoder._se_v1("").intern()
                : StringDecoder._se_v1("").intern(),
                (dialog, which) -> clearGroupChatHistory(context, forEveryone));
        showDialog(builder.create());
    }

    private void confirmGroupReport(Context context) {
        if (!GatProtocolRepository.isComplaintReportEnabled(currentAccount)) {
            return;
        }
        if (!groupProfileForQa && requireActiveGroup(context) && !groupReportSubmitting) {
            long chatId = this.chatId;
            long clientUserId = UserConfig.getInstance(currentAccount).getClientUserId();
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(StringDecoder._se_v1("").intern());
            builder.setMessage(StringDecoder._se_v1("")
                    .intern());
            builder.setNegativeButton(StringDecoder._se_v1("").intern(), null);
            AlertDialog.OnButtonClickListener listener = (dialog, which) -> {
                if (!groupReportSubmitting && !groupProfileForQa && this.chatId == chatId
                        && currentAccount == UserConfig.selectedAccount && clientUserId > 0L
                        && UserConfig.getInstance(currentAccount).getClientUserId() == clientUserId
                        && requireActiveGroup(context)) {
                    JSONObject payload = new JSONObject();
                    putGroupPayload(payload);
                    groupReportSubmitting = true;
                    GatNativeChat.request(this, "", payload, (success, message, result) -> {
                        groupReportSubmitting = false;
                        if (!isPaused() && getParentActivity() != null && this.chatId == chatId
                                && currentAccount == UserConfig.selectedAccount
                                && UserConfig.getInstance(currentAccount).getClientUserId() == clientUserId) {
                            Toast.makeText(context,
                                    success
                                    ? StringDecoder._se_v1("")
                                    .intern()
                                    : firstNonEmpty(GatUserMessage.forDisplay(message,
                                    StringDecoder._se_v1("")
                                    .intern()),
                                    StringDecoder._se_v1("").intern()), 0)
                                    .show();
                        }
                    });
                }
            };
            builder.setPositiveButton(StringDecoder._se_v1("").intern(), listener);
            showDialog(builder.create());
        }
    }

    private long currentChatPhotoId() {
        TLRPC.Chat chat = chatForAvatar();
        if (chat != null && chat.photo != null && !(chat.photo instanceof TLRPC.TL_chatPhotoEmpty)) {
            return chat.photo.photo_id > 0L ? chat.photo.photo_id : groupAvatarPhotoId;
        }
        return groupAvatarPhotoId;
    }

    private String currentGroupId() {
        if (!TextUtils.isEmpty(groupId)) {
            return groupId;
        }
        long chatId = this.chatId;
        if (chatId > 0L) {
            return String.valueOf(chatId);
        }
        return StringDecoder._se_v1("").intern();
    }

    private int currentGroupMemberCount() {
        if (groupProfileLoaded) {
            int groupMemberCount = this.groupMemberCount;
            if (groupMemberCount > 0) {
                return groupMemberCount;
            }
        }
        if (groupMembersLoaded && !groupMemberPreviews.isEmpty()) {
            return groupMemberPreviews.size();
        }
        if (chatId > 0L) {
            TLRPC.Chat chat = MessagesController.getInstance(UserConfig.selectedAccount).getChat(chatId);
            if (chat != null && chat.participants_count > 0) {
                return chat.participants_count;
            }
        }
        return this.groupMemberCount;
    }

    private int currentScrollY() {
        ScrollView groupInfoScrollView = this.groupInfoScrollView;
        return groupInfoScrollView != null ? Math.max(0, groupInfoScrollView.getScrollY()) : 0;
    }

    private ImageView cutImage(Context context, int resId, ImageView.ScaleType scaleType) {
        ImageView view = new ImageView(context);
        view.setImageResource(resId);
        view.setScaleType(scaleType);
        return view;
    }

    private void ensureGroupAvatarUpdater() {
        if (groupAvatarUpdater != null) {
            return;
        }
        (groupAvatarUpdater = new ImageUpdater(false, 2, false)).setCanSelectVideo(false);
        groupAvatarUpdater.parentFragment = this;
        groupAvatarUpdater.setDelegate(this);
    }

    private int evenRowHeight(int total, int rows, int index) {
        if (rows <= 0) {
            return total;
        }
        return evenRowTop(total, rows, index + 1) - evenRowTop(total, rows, index);
    }

    // Top offset of row index when total is split evenly into rows.
    private int evenRowTop(int total, int rows, int index) {
        if (rows > 0 && index > 0) {
            return Math.round((float) (total * index) / rows);
        }
        return 0;
    }

    private String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            String trimmed;
            if (value == null) {
                trimmed = "";
            } else {
                trimmed = value.trim();
            }
            if (!TextUtils.isEmpty(trimmed)) {
                return trimmed;
            }
        }
        return "";
    }

    private String groupAccessStateText() {
        if (!groupDissolved
                && !TextUtils.equals(StringDecoder._se_v1("").intern(),
                this.groupMemberStatus)) {
            if (TextUtils.equals(StringDecoder._se_v1("").intern(),
                    this.groupMemberStatus)) {
                return StringDecoder._se_v1("").intern();
            }
            if (TextUtils.equals(StringDecoder._se_v1("").intern(), this.groupMemberStatus)) {
                return StringDecoder._se_v1("").intern();
            }
            String groupMemberStatus = this.groupMemberStatus;
            String pendingStatus = StringDecoder._se_v1("").intern();
            if (!TextUtils.equals(pendingStatus, groupMemberStatus) && !TextUtils.equals(pendingStatus, groupJoinRequestStatus)) {
                String groupMemberStatus1 = this.groupMemberStatus;
                String rejectedStatus = StringDecoder._se_v1("").intern();
                if (!TextUtils.equals(rejectedStatus, groupMemberStatus1) && !TextUtils.equals(rejectedStatus, groupJoinRequestStatus)) {
                    return StringDecoder._se_v1("").intern();
                }
                if (!TextUtils.isEmpty(groupRejectReason)) {
                    return new StringBuilder(StringDecoder._se_v1("")
                            .intern()).append(groupRejectReason).toString();
                }
                return StringDecoder._se_v1("").intern();
            }
            return StringDecoder._se_v1("").intern();
        }
        return StringDecoder._se_v1("").intern();
    }

    private int groupAvatarColor() {
        if (!TextUtils.isEmpty(groupAvatarKey)
                && !StringDecoder._se_v1("")
                .intern().equals(groupAvatarKey)) {
            int index = (groupAvatarKey.hashCode() & 0x7fffffff) % 6;
            return (new int[]{})[index];
        }
        return -16750849;
    }

    private View groupAvatarView(Context context, int size) {
        return GatGroupAvatarHelper.createGroupAvatar(context, currentAccount, chatId, groupTitle, groupAvatarKey, size,
                px(size / 2.0F), px(18.0F));
    }

    private String groupMemberCountText() {
        applyCachedMemberVisibility();
        boolean groupHideMemberCount = this.groupHideMemberCount;
        String emptyText = "";
        if (groupHideMemberCount) {
            return "";
        }
        int currentGroupMemberCount = currentGroupMemberCount();
        return currentGroupMemberCount > 0 ? currentGroupMemberCount + StringDecoder._se_v1("").intern() : emptyText;
    }

    // Single-line notice, cut to five code points.
    private String groupNoticeSummary() {
        String groupNotice = this.groupNotice;
        String summary;
        if (groupNotice == null) {
            summary = "";
        } else {
            summary = groupNotice.replace('\n', ' ').replace('\r', ' ').trim();
        }
        if (TextUtils.isEmpty(summary)) {
            return "";
        }
        if (summary.codePointCount(0, summary.length()) <= 5) {
            return summary;
        }
        return summary.substring(0, summary.offsetByCodePoints(0, 5)).trim() + StringDecoder._se_v1("").intern();
    }

    private void handleGroupAvatarClick(Context context) {
        if (groupAvatarSaving) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), 0).show();
            return;
        }
        if (!requireGroupManage(context, StringDecoder._se_v1("").intern())) {
            return;
        }
        ensureGroupAvatarUpdater();
        groupAvatarUpdater.openGallery();
    }
}

package org.telegram.ui;

import android.text.TextUtils;

import org.json.JSONObject;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.ContactsController;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;

import java.util.UUID;

/** Business calls made for a screen, on the screen's account. */
public class GatNativeChat {

    public interface SharedCallback {
        void onResult(JSONObject result, String error);
    }

    private final ChatActivity chat;

    GatNativeChat(ChatActivity chat) {
        this.chat = chat;
    }

    // Whether the chat still takes a message: plain text, or media when asked for media.
    public boolean canSend(boolean media) {
        MessagesController controller = chat.getMessagesController();
        long dialogId = chat.getDialogId();
        if (DialogObject.isUserDialog(dialogId)) {
            return controller.getUser(dialogId) != null;
        }
        TLRPC.Chat group = controller.getChat(-dialogId);
        return group != null && (media ? ChatObject.canSendMedia(group) : ChatObject.canSendPlain(group));
    }

    public void showCustomEmoji() {
        chat.showPersonalEmoji();
    }

    public static void openPrivate(BaseFragment host, long userId, String displayUid, String name, String remark) {
        host.presentFragment(new GatChatActivity(true).setPeer(userId, displayUid, name, remark));
    }

    public static void openGroup(BaseFragment host, String groupId, long chatId, String title) {
        GatGroupChatActivity chat = new GatGroupChatActivity().setGroupContext(title, chatId, "");
        chat.groupKey = groupId;
        host.presentFragment(chat);
    }

    // Tells that the membership of the group has ended with the status the server confirmed.
    static AlertDialog createGroupMembershipDialog(GatGroupInfoActivity fragment, String status) {
        return new AlertDialog.Builder(fragment.getParentActivity())
                .setMessage(status)
                .setPositiveButton(fragment.getParentActivity().getString(android.R.string.ok), null)
                .create();
    }

    // The detail page a red packet opens on: a private packet's, or a group packet's once finished or while still claimed.
    static int redPacketInitialMode(boolean group, boolean finished, JSONObject payload, long selfId) {
        if (!group) {
            return GatRedPacketActivity.MODE_PSD_DETAIL_SINGLE;
        }
        return finished ? GatRedPacketActivity.MODE_PSD_DETAIL_GROUP_DONE : GatRedPacketActivity.MODE_PSD_DETAIL_GROUP_PROGRESS;
    }

    public static void request(BaseFragment host, String method, JSONObject params, GatProtocolRepository.BizRawCallback callback) {
        GatProtocolRepository.call(host.getCurrentAccount(), method, params, callback);
    }

    // A group maintenance call that outlives the screen: the whole reply (or null and the error) is handed on.
    public static void invokeOnShared(int account, String method, String groupId, String operation, JSONObject params,
                                      String idempotencyKey, SharedCallback callback) {
        JSONObject body = new JSONObject();
        try {
            GatProtocolRepository.putAll(body, params);
            body.put("group_id", groupId);
            body.put("operation", operation);
            body.put("idempotency_key", TextUtils.isEmpty(idempotencyKey) ? UUID.randomUUID().toString() : idempotencyKey);
        } catch (Exception e) {
            callback.onResult(null, "");
            return;
        }
        GatProtocolRepository.exchange(account, method, body, 0, callback);
    }

    public static Boolean groupProfileCanSend(JSONObject response, long groupId) {
        if (response == null || response.optLong("group_id") != groupId) {
            return null;
        }
        Object canSend = response.opt("can_send");
        return canSend instanceof Boolean ? (Boolean) canSend : null;
    }

    // The kind of a finance order named after its method on the order's card.
    static String orderTitle(boolean withdraw, String role) {
        return LocaleController.getString(withdraw ? R.string.WithdrawOrder : R.string.RechargeOrder);
    }

    // The colour of an order's state label: grey while the order has no state yet.
    static int orderStatusColor(String status) {
        return TextUtils.isEmpty(status) ? 0xFF8A8F99 : 0xFFC46A00;
    }

    public static String memberNickname(TLRPC.User user) {
        String name = ContactsController.formatName(user.first_name, user.last_name);
        if (name.isEmpty() && user.username != null) {
            name = user.username.trim();
        }
        return name;
    }
}

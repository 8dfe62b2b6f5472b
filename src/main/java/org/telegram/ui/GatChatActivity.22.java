package org.telegram.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import apkmanager.stringen.decode.StringDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.voip.VoIPHelper;

public class GatChatActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {
    private long peerUserId;
    private String peerDisplayUid = "";

    private String peerName = "";
    private String peerRemark = "";
    private boolean chatEmojiSubmitting;

    private boolean chatHistoryLoaded;
    private boolean chatInfoNavigationInProgress;
    private boolean shareCardPickerLoading;
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();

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
        presentFragment(new GatPersonalInfoActivity(1, payload.userId).setInitialProfile(payload.displayUid, payload.displayName(), payload.displayName()));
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
            startActivityForResult(intent, 6406);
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
            int maxCount = Math.min(9, MediaStore.getPickImagesMaxLimit());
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
            startActivityForResult(intent, 6401);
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
}

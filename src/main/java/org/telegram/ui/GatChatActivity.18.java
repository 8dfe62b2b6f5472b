package org.telegram.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;

import apkmanager.stringen.decode.StringDecoder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.GatChannelDiagLogger;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatChatActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {

    private final ArrayList<ChatMessageItem> chatMessages = new ArrayList<>();
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    private long peerUserId;
    private String peerDisplayUid = "";
    private String peerName = "";
    private String peerAvatarKey = "";
    private boolean chatHistoryLoading;
    private boolean chatHistoryLoaded;
    private boolean businessReadMarkInFlight;
    private long lastBusinessReadMarkAt;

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

    // Image view that clips its content to a circle filling its bounds.
    private static class CircleClipImageView extends AppCompatImageView {
        private final Path path = new Path();

        CircleClipImageView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int save = canvas.save();
            canvas.clipPath(path);
            super.onDraw(canvas);
            canvas.restoreToCount(save);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            path.reset();
            path.addOval(0, 0, w, h, Path.Direction.CW);
        }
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
}

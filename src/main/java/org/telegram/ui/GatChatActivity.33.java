package org.telegram.ui;

import android.text.TextUtils;
import android.widget.FrameLayout;

import apkmanager.stringen.decode.StringDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatChatActivity extends BaseFragment implements
        MainTabsActivity.TabFragmentDelegate,
        NotificationCenter.NotificationCenterDelegate {

    private FrameLayout content;

    private long peerUserId;
    private String peerDisplayUid = "";
    private String peerName = "";
    private String peerRemark = "";
    private String qaTransferCardMemo = "";
    private boolean qaPhoneCallHistoryPreview;
    private boolean qaMatchPsdMessages;
    private boolean qaTransferCardPreview;
    private boolean chatHistoryLoaded;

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

}

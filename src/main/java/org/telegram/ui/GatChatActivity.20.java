package org.telegram.ui;
import android.content.Context;
import android.text.Layout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.decode.StringDecoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatChatActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {
    private static final HashMap<String, ArrayList<ChatMessageItem>> sharedConfirmedMessages = new HashMap<>();
    private static final HashMap<String, Boolean> sharedHandledShakeMessages = new HashMap<>();
    private int longPressAnchorRightPx;
    private int longPressMode;
    private FrameLayout root;
    private float scaleFactor = 1.0F;
    private final ArrayList<ChatMessageItem> chatMessages = new ArrayList<>();
    private final ArrayList<ChatMessageItem> locallyConfirmedMessages = new ArrayList<>();
    private int longPressAnchorLeftPx = Integer.MIN_VALUE;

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
        if (longPressMode == 7) {
            return 1;
        }
        if (longPressMode == 8) {
            return 2;
        }
        if (longPressMode == 5) {
            return 3;
        }
        if (longPressMode == 6) {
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

}

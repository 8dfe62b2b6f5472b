package org.telegram.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.FileProvider;

import apkmanager.stringen.decode.StringDecoder;

import java.io.File;
import java.util.Locale;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.GatChatAppearanceSettings;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatChatActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {

    private FrameLayout burnAfterReadingOverlay;
    private ChatMessageItem burnAfterReadingOverlayItem;
    private boolean chatHistoryLoaded;
    private long peerUserId;
    private String pendingCameraPhotoPath;
    private FrameLayout root;
    private float scaleFactor = 1.0f;
    private String peerDisplayUid = "";
    private String peerRemark = "";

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

    private MessageObject nativeMessageObject(ChatMessageItem item) {
        if (item == null || item.sourceMessage == null) {
            return null;
        }
        if (item.nativeMessageObject == null) {
            try {
                item.nativeMessageObject = new MessageObject(currentAccount, item.sourceMessage, true, true);
                if (item.qaUseCustomPhoto) {
                    item.nativeMessageObject.useCustomPhoto = true;
                }
            } catch (Exception e) {
                FileLog.e(e);
            }
        }
        if (item.nativeMessageObject != null && !TextUtils.isEmpty(item.sourceMessage.attachPath) && new File(item.sourceMessage.attachPath).exists()) {
            item.nativeMessageObject.attachPathExists = true;
        }
        return item.nativeMessageObject;
    }

    private int nativeSourcePxToActualPx(int value) {
        return Math.max(1, AndroidUtilities.dp(value / 3.0f * Math.max(0.01f, scaleFactor)));
    }

    private NativeTextBubbleMetrics nativeTextBubbleMetrics(ChatMessageItem item) {
        String raw = item == null || item.content == null ? "" : item.content;
        boolean mine = item != null && item.outgoing;
        float fontScale = GatChatAppearanceSettings.getFontScale(currentAccount);
        if (item != null && item.cachedTextBubbleMetrics != null && Math.abs(item.cachedTextBubbleScaleFactor - scaleFactor) < 0.0001f && Math.abs(item.cachedTextBubbleFontScale - fontScale) < 0.0001f) {
            return item.cachedTextBubbleMetrics;
        }
        int maxTextWidth = 702;
        NativeMeasuredText measured = measureNativeMessageText(raw, maxTextWidth);
        boolean explicitLineBreak = raw.indexOf('\n') >= 0;
        // 末行字符过少时逐步收窄宽度，在不增加行数的前提下让末行至少有 4 个字符。
        if (!explicitLineBreak && measured.lineCount > 1 && measured.lastLineCodePointCount < 4) {
            int baselineLineCount = measured.lineCount;
            int minTextWidth = Math.round(maxTextWidth * 0.82f);
            int step = Math.max(6, Math.round((48f * fontScale) / 4f));
            for (int availableWidth = maxTextWidth - step; availableWidth >= minTextWidth; availableWidth -= step) {
                NativeMeasuredText candidate = measureNativeMessageText(raw, availableWidth);
                if (candidate.lineCount > baselineLineCount) {
                    break;
                }
                if (candidate.lastLineCodePointCount >= 4) {
                    measured = candidate;
                    maxTextWidth = availableWidth;
                    break;
                }
            }
        }
        int timeWidth = nativeActualPxToSourcePxCeil((int) Math.ceil(text(messageMeasureContext(),
                item == null ? "" : item.timeText, 11, 0xff000000, false).getPaint().measureText(item == null ? "" : item.timeText)));
        if (mine) {
            timeWidth += 54;
        }
        boolean multiline = measured.lineCount > 1;
        boolean footerInlineWithText = !multiline && measured.lastLineWidthPx + 18 + timeWidth <= 702;
        int contentWidth = Math.max(measured.measuredTextWidthPx, footerInlineWithText ? measured.lastLineWidthPx + 18 + timeWidth : timeWidth);
        int width = multiline
                ? maxTextWidth + 78
                : Math.max(180, Math.min(780, contentWidth + 78));
        int textWidth = multiline ? maxTextWidth : width - 78;
        int top = (item != null && item.hasReplySummary() ? 84 : 0) + 24;
        int textHeight = Math.max(54, measured.measuredHeightPx);
        int footerTop = footerInlineWithText
                ? top + textHeight - 39
                : top + textHeight + 18;
        int height = Math.max(top + 84, footerTop + 57);
        NativeTextBubbleMetrics metrics = new NativeTextBubbleMetrics(width, height, textWidth, top, textHeight, footerTop);
        if (item != null) {
            item.cachedTextBubbleMetrics = metrics;
            item.cachedTextBubbleScaleFactor = scaleFactor;
            item.cachedTextBubbleFontScale = fontScale;
        }
        return metrics;
    }

    private int nextConfirmedMessageId(int wantedId) {
        int maxKnownMessageId = maxKnownMessageId();
        if (wantedId <= maxKnownMessageId) {
            return maxKnownMessageId + 1;
        }
        return wantedId;
    }

    private long nextRandomId() {
        long value = 0;
        while (value == 0) {
            value = Utilities.random.nextLong();
        }
        return value;
    }

    /** 规范化表情 MIME：未识别的 MIME 按文件扩展名推断。 */
    private static String normalizeChatEmojiMime(String mime, String path) {
        String value = mime == null ? "" : mime.toLowerCase(Locale.US);
        if (value.equals(StringDecoder.decode("").intern()) || value.equals(StringDecoder.decode("").intern())
                || value.equals(StringDecoder.decode("").intern()) || value.equals(StringDecoder.decode("").intern())
                || value.equals(StringDecoder.decode("").intern())) {
            return value;
        }
        String name = path == null ? "" : path.toLowerCase(Locale.US);
        if (name.endsWith(StringDecoder.decode("").intern())) return StringDecoder.decode("").intern();
        if (name.endsWith(StringDecoder.decode("").intern())) return StringDecoder.decode("").intern();
        if (name.endsWith(StringDecoder.decode("").intern()) || name.endsWith(StringDecoder.decode("").intern())) {
            return StringDecoder.decode("").intern();
        }
        return StringDecoder.decode("").intern();
    }

    private String normalizeFinanceOrderMethod(String rawMethod) {
        String method = rawMethod == null ? "" : rawMethod.trim().toLowerCase(Locale.US);
        if (method.startsWith(StringDecoder.decode("").intern())) {
            return method.substring(7);
        }
        return method;
    }

    private void normalizeOutgoingMessageDateAfterClear(TLRPC.Message message) {
        if (message == null || !message.out) {
            return;
        }
        int cleanDate = sharedClearedHistoryDate();
        if (cleanDate > 0 && message.date <= cleanDate) {
            message.date = cleanDate + 1;
        }
    }

    private String normalizedCardTitle(String content) {
        if (TextUtils.isEmpty(content)) {
            return "";
        }
        return content.replace(StringDecoder.decode("").intern(), "").replace(StringDecoder.decode("").intern(), "").trim();
    }

    /** 长按气泡菜单：根据 id 执行对应功能。 */
    private void onLongPressMenuClicked(Context context, String id) {
        if (StringDecoder.decode("").intern().equals(id) || StringDecoder.decode("").intern().equals(id)) {
            if (canShowRecallStatusSubMenu()) {
                showRecallStatusSubMenu(context);
                return;
            }
            hideRecallStatusSubMenu(context);
        } else if (StringDecoder.decode("").intern().equals(id) || StringDecoder.decode("").intern().equals(id)) {
            revokeSelectedMessage(context, StringDecoder.decode("").intern(), StringDecoder.decode("").intern().equals(id));
            return;
        } else {
            hideRecallStatusSubMenu(context);
        }
        if (StringDecoder.decode("").intern().equals(id)
                || StringDecoder.decode("").intern().equals(id)) {
            revokeSelectedMessage(context, StringDecoder.decode("").intern());
        } else if (StringDecoder.decode("").intern().equals(id)) {
            submitCollectMessage(context);
        } else if (StringDecoder.decode("").intern().equals(id)) {
            addSelectedImageToCustomEmoji(context);
        } else if (StringDecoder.decode("").intern().equals(id)) {
            copySelectedMessage(context);
        } else if (StringDecoder.decode("").intern().equals(id)) {
            deleteSelectedMessage(context);
        } else if (StringDecoder.decode("").intern().equals(id)) {
            openForwardTargetPicker(context);
        } else if (StringDecoder.decode("").intern().equals(id) || StringDecoder.decode("").intern().equals(id)) {
            beginReplyToSelectedMessage(context);
        } else if (StringDecoder.decode("").intern().equals(id)) {
            enterMultiSelectMode(context);
        } else if (StringDecoder.decode("").intern().equals(id)
                || StringDecoder.decode("").intern().equals(id)) {
            submitReportMessage(context);
        } else {
            Toast.makeText(context, id + StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 更多面板点击：根据 id 执行对应功能。
     */
    private void onMoreItemClicked(Context context, String id) {
        if (StringDecoder.decode("").intern().equals(id)) {
            openExchangeEntry(context);
            return;
        } else if (StringDecoder.decode("").intern().equals(id)) {
            openFileEntry(context);
            return;
        } else if (StringDecoder.decode("").intern().equals(id)) {
            activateBurnAfterReadingMode(context);
            return;
        } else if (StringDecoder.decode("").intern().equals(id)) {
            sendShakeMessage(context);
            return;
        } else if (StringDecoder.decode("").intern().equals(id)) {
            openVoiceCallEntry(context);
            return;
        }
        if (!ensurePrivatePeerForMoreAction(context, true)) {
            return;
        }
        dismissMorePanel(context);
        if (StringDecoder.decode("").intern().equals(id)) {
            openCameraEntry(context);
        } else if (StringDecoder.decode("").intern().equals(id)) {
            openImagePicker(context);
        } else if (StringDecoder.decode("").intern().equals(id)) {
            openRedPacketEntry(context);
        } else if (StringDecoder.decode("").intern().equals(id)) {
            openTransferEntry(context);
        } else if (StringDecoder.decode("").intern().equals(id)) {
            openContactCardEntry(context);
        } else if (StringDecoder.decode("").intern().equals(id)) {
            openGroupCardEntry(context);
        }
    }

    /** 打开转账页，完成后延迟刷新聊天记录。 */
    private void openApprovedTransferEntry(Context context) {
        presentFragment(new GatTransferActivity().setTarget(currentPeerNumericIdForBusiness(), currentPeerNameForBusiness()).setTransferCompletionDelegate((status, amount, currency, message, transferId, transferTargetId, targetName, recipientName) -> {
            chatHistoryLoaded = false;
            scheduleChatHistoryRefresh(900);
        }));
    }

    private void openAvatarProfile(Context context, boolean selfProfile) {
        long targetUserId = selfProfile ? UserConfig.getInstance(UserConfig.selectedAccount).getClientUserId() : peerUserId;
        if (targetUserId <= 0) {
            Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        String uid = selfProfile ? "" : peerDisplayUid;
        String displayName = selfProfile ? "" : chatTitle();
        String remark = selfProfile ? "" : peerRemark;
        TLRPC.User knownUser = MessagesController.getInstance(UserConfig.selectedAccount).getUser(targetUserId);
        if (knownUser == null && selfProfile) {
            knownUser = UserConfig.getInstance(UserConfig.selectedAccount).getCurrentUser();
        }
        if (TextUtils.isEmpty(displayName) && knownUser != null) {
            displayName = UserObject.getUserName(knownUser);
        }
        if (TextUtils.isEmpty(uid)) {
            uid = firstNonEmpty(targetUserId == peerUserId ? peerDisplayUid : "", String.valueOf(targetUserId));
        }
        GatPersonalInfoActivity profile = new GatPersonalInfoActivity(1, targetUserId)
                .setInitialProfile(uid, displayName, remark)
                .setReturnToExistingChat(true)
                .setProfileDelegate(new GatPersonalInfoActivity.ProfileDelegate() {
                    @Override
                    public void onProfileUpdated(long userId, String displayUid, String remarkName, String selfBio) {
                        if (!selfProfile) {
                            GatChatActivity.this.applyPeerProfileUpdate(userId, displayUid, remarkName, selfBio);
                        }
                    }

                    @Override
                    public void onReturnToExistingChat(long conversationUserId) {
                    }
                });
        presentFragment(profile);
    }

    /** 打开阅后即焚消息覆盖层；显示期间停止聊天自动刷新。 */
    private void openBurnAfterReadingMessage(Context context, ChatMessageItem item) {
        if (root == null || item == null) {
            return;
        }
        hideBurnAfterReadingOverlay(false);
        stopChatAutoRefresh();
        FrameLayout overlay = new FrameLayout(context);
        burnAfterReadingOverlay = overlay;
        burnAfterReadingOverlayItem = item;
        overlay.setClickable(true);

        View dim = new View(context);
        dim.setBackgroundColor(0x66000000);
        dim.setOnClickListener(v -> hideBurnAfterReadingOverlay(true));
        overlay.addView(dim, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        FrameLayout center = new FrameLayout(context);
        center.setBackground(roundRect(0xfffffaf0, 18, 0xffffc77a));
        center.setElevation(px(5.0f));
        // center 吞点击，只允许点遮罩或按钮关闭。
        center.setClickable(true);
        GatSliceStateRenderer.addViewPx(overlay, center, 128, 700, 868, 620);

        TextView title = text(context, StringDecoder.decode("").intern(), 24, 0xffd36b00, true);
        title.setGravity(Gravity.CENTER);
        GatSliceStateRenderer.addViewPx(center, title, 48, 54, 772, 76);

        TextView body = text(context, burnAfterReadingDisplayText(item.content), 20, 0xff000000, true);
        body.setGravity(Gravity.CENTER);
        // 长文本超过 4 行后用末尾省略号。
        body.setSingleLine(false);
        body.setMaxLines(4);
        body.setEllipsize(TextUtils.TruncateAt.END);
        GatSliceStateRenderer.addViewPx(center, body, 74, 164, 720, 224);

        TextView hint = text(context, StringDecoder.decode("").intern(), 14, 0xff8a5a20, false);
        hint.setGravity(Gravity.CENTER);
        GatSliceStateRenderer.addViewPx(center, hint, 74, 400, 720, 54);

        TextView done = text(context, StringDecoder.decode("").intern(), 17, 0xffffffff, true);
        done.setGravity(Gravity.CENTER);
        done.setBackground(roundRect(0xffd36b00, 18, 0));
        done.setOnClickListener(v -> hideBurnAfterReadingOverlay(true));
        GatSliceStateRenderer.addViewPx(center, done, 214, 486, 440, 86);

        root.addView(overlay, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
    }

    private void openCameraEntry(Context context) {
        Activity activity = getParentActivity();
        if (activity == null) {
            Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        String permission = StringDecoder.decode("").intern();
        if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{permission}, 6404);
            return;
        }
        try {
            File file = AndroidUtilities.generatePicturePath();
            if (file == null) {
                Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(StringDecoder.decode("").intern());
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(activity, ApplicationLoader.getApplicationId() + StringDecoder.decode("").intern(), file);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(file);
            }
            intent.putExtra(StringDecoder.decode("").intern(), uri);
            intent.setClipData(ClipData.newUri(activity.getContentResolver(), StringDecoder.decode("").intern(), uri));
            pendingCameraPhotoPath = file.getAbsolutePath();
            startActivityForResult(intent, 6403);
        } catch (Exception e) {
            pendingCameraPhotoPath = null;
            FileLog.e(e);
            Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
        }
    }

}

package org.telegram.ui;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import apkmanager.stringen.decode.StringDecoder;
import java.util.ArrayList;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.GatChatAppearanceSettings;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.LayoutHelper;

public class GatChatActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate,
        NotificationCenter.NotificationCenterDelegate {

    private FrameLayout root;
    private FrameLayout content;
    private View panelSeamCover;
    private boolean multiSelectMode;
    private boolean qaMatchPsdMessages;

    private void addGroupCardsFromTelegramDialogs(ArrayList<GroupCardPayload> list) {
        MessagesController controller = MessagesController.getInstance(currentAccount);
        ArrayList<TLRPC.Dialog> dialogs = controller.getDialogs(0);
        if (dialogs == null || dialogs.isEmpty()) {
            dialogs = controller.getAllDialogs();
        }
        if (dialogs == null) {
            return;
        }
        for (TLRPC.Dialog dialog : dialogs) {
            if (dialog == null) {
                continue;
            }
            DialogObject.initDialog(dialog);
            long dialogId = dialog.id != 0L ? dialog.id : DialogObject.getPeerDialogId(dialog.peer);
            if (dialogId != 0L && !DialogObject.isFolderDialogId(dialogId) && !DialogObject.isEncryptedDialog(dialogId)
                    && DialogObject.isChatDialog(dialogId)) {
                long chatId = -dialogId;
                if (chatId > 0L && !containsGroupCard(list, chatId)) {
                    TLRPC.Chat chat = controller.getChat(chatId);
                    if (chat == null) {
                        continue;
                    }
                    list.add(new GroupCardPayload(String.valueOf(chatId), chatId,
                            firstNonEmpty(chat.title, StringDecoder.decode("").intern()),
                            Math.max(0, chat.participants_count),
                            StringDecoder.decode("").intern()));
                }
            }
        }
    }

    private void addRealFallbackMessageBackground(int state) {
        View background = GatChatAppearanceSettings.createBackgroundView(root.getContext(), currentAccount, 0xFFEDEDED);
        int top = stateHasRaisedInputBar(state) ? 1546 : 2200;
        GatSliceStateRenderer.addViewPx(root, background, 0, 327, 1125, Math.max(0, top - 327));
    }

    private void addPhoneCallMessageContent(Context context, FrameLayout root, ChatMessageItem item, int right) {
        boolean shortCall = item.isCompactPhoneCall();
        TextView time = text(context, item.content, 20, 0xFF000000, true);
        time.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        time.setSingleLine(true);
        time.setEllipsize(TextUtils.TruncateAt.END);
        time.setLetterSpacing(0.015f);
        time.setTranslationY(-px(2f));
        GatSliceStateRenderer.addViewPx(root, time, shortCall ? 54 : 53, 0, shortCall ? 186 : 423, 143);
        GatSliceStateRenderer.addViewPx(root, cutImage(context, R.drawable.im_chat_detail_s6_9_x703_y785_w116_h47, ImageView.ScaleType.FIT_XY),
                right - 146, 43, 116, 47);
    }

    private View addMessageAvatarPx(Context context, FrameLayout root, boolean outgoing, int resId, int x, int y, int w, int h) {
        if (!shouldUseRealChatData()) {
            return addAvatarPx(context, root, resId, x, y, w, h);
        }
        View real = realChatUserAvatar(context, outgoing, w / 6f);
        if (real == null) {
            return addAvatarPx(context, root, resId, x, y, w, h);
        }
        GatSliceStateRenderer.addViewPx(root, real, x, y, w, h);
        return real;
    }

    private void addLeftMessage(Context context, int top, String text) {
        bindMessageAvatarClick(context, addAvatar(content, context, R.drawable.im_chat_avatar_nezha, 69, 69, qaMatchPsdMessages ? 10 : 15, qaMatchPsdMessages ? top : top + 5), false);
        FrameLayout bubble = new FrameLayout(context);
        content.addView(bubble, LayoutHelper.createFrame(s(117), s(72), Gravity.LEFT | Gravity.TOP, s(96), s(top), 0, 0));
        bubble.setClickable(true);
        bubble.setOnLongClickListener(v -> {
            showLongPressMode(context, 3, v);
            return true;
        });
        bubble.setBackground(chatBubbleDrawable(false, 0));
        bubble.setElevation(px(2f));
        if (!TextUtils.isEmpty(text)) {
            TextView entity = text(context, text, 16, 0xFF000000, true);
            entity.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            bubble.addView(entity, LayoutHelper.createFrame(s(88), LayoutHelper.MATCH_PARENT, Gravity.LEFT | Gravity.TOP, s(19), 0, 0, 0));
        }
    }

    private void addImageMessageContent(Context context, FrameLayout root, ChatMessageItem item, int outgoingRight, int mainHeight) {
        int y = item.hasReplySummary() ? 82 : 18;
        int imageHeight = mainHeight - y - 78;
        if (!item.hasImageMedia()) {
            TextView placeholder = text(context, StringDecoder.decode("").intern(), 16, 0xFF666666, true);
            placeholder.setGravity(Gravity.CENTER);
            GatSliceStateRenderer.addViewPx(root, placeholder, 18, y, outgoingRight - 36, imageHeight);
            return;
        }
        BackupImageView image = new BackupImageView(context);
        image.setBackground(roundRect(0xFFE6E6E6, 20, 0));
        image.setRoundRadius(px(20f));
        image.setClickable(true);
        disableTapFeedback(image);
        image.setOnClickListener(v -> {
            if (multiSelectMode) {
                toggleMultiSelectedMessage(context, item);
            } else {
                showImagePreview(context, item.sourceMessage);
            }
        });
        image.setOnLongClickListener(v -> {
            selectLongPressMessage(item);
            showLongPressMode(context, longPressModeForMessage(item), v);
            return true;
        });
        bindTelegramImage(image, item.sourceMessage, outgoingRight - 36, imageHeight, true);
        GatSliceStateRenderer.addViewPx(root, image, 18, y, outgoingRight - 36, imageHeight);
    }

    private void addOutgoingReadReceipt(Context context, FrameLayout root, ChatMessageItem item, int outgoingRight, int mainHeight) {
        if (item == null || !item.outgoing) {
            return;
        }
        boolean read = item.sourceMessage == null || !item.sourceMessage.unread;
        ImageView check = cutImage(context, read ? R.drawable.im_chat_check_green_read : R.drawable.im_chat_check_green, ImageView.ScaleType.FIT_CENTER);
        check.setContentDescription(read ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern());
        int rowTop = nativeTextBubbleMetrics(item).footerTopPx;
        GatSliceStateRenderer.addViewPx(root, check, outgoingRight - 90, rowTop + 2, 48, 36);
    }

    private void addPanelHitPx(FrameLayout panel, int x, int y, int width, int height, Runnable action) {
        View hit = new View(panel.getContext());
        hit.setClickable(true);
        hit.setOnClickListener(v -> {
            if (action != null) {
                action.run();
            }
        });
        panel.addView(hit, LayoutHelper.createFrame(sourceDp(width), sourceDp(height), Gravity.LEFT | Gravity.TOP, sourceDp(x), sourceDp(y), 0, 0));
    }

    private void addPanelSeamCover(Context context) {
        int panelHeight = panelHeightDp();
        if (panelHeight <= 0) {
            return;
        }
        int coverHeight = Math.min(5, panelHeight);
        View cover = new View(context);
        cover.setBackgroundColor(0xFFFFFFFF);
        root.addView(cover, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(coverHeight), Gravity.BOTTOM, 0, 0, 0, s(panelHeight - coverHeight)));
        panelSeamCover = cover;
        cover.bringToFront();
    }

    private void addPanelSlicePx(Context context, FrameLayout panel, int resId, int x, int y, int width, int height) {
        panel.addView(cutImage(context, resId, ImageView.ScaleType.FIT_XY),
                LayoutHelper.createFrame(sourceDp(width), sourceDp(height), Gravity.LEFT | Gravity.TOP, sourceDp(x), sourceDp(y), 0, 0));
    }

    private void addPanelTextPx(Context context, FrameLayout panel, String label, int x, int y, int width, int height, int color) {
        TextView view = text(context, label, 18, color, true);
        view.setGravity(Gravity.CENTER);
        view.setSingleLine(true);
        applySafeTinyTextMetrics(view);
        // Enforce a minimum height and keep the text centered on the original box.
        int safeHeight = Math.max(height, 86);
        int safeTop = y - Math.max(0, (safeHeight - height) / 2);
        panel.addView(view, LayoutHelper.createFrame(sourceDp(width), sourceDp(safeHeight), Gravity.LEFT | Gravity.TOP, sourceDp(x), sourceDp(safeTop), 0, 0));
    }

    private void addLongPressImageTarget(Context context, FrameLayout parent, int x, int y) {
        FrameLayout target = new FrameLayout(context);
        target.setAlpha(shouldDimLongPress() ? 0.62f : 1f);
        parent.addView(target, LayoutHelper.createFrame(s(116), s(112), Gravity.LEFT | Gravity.TOP, s(x), s(y), 0, 0));
        target.addView(cutImage(context, R.drawable.im_chat_longpress_image_bubble, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        target.addView(cutImage(context, R.drawable.im_chat_longpress_image_table, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(90), s(82), Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, s(8), 0, 0));
        TextView time = text(context, StringDecoder.decode("").intern(), 18, 0xFF000000, true);
        time.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
        target.addView(time, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(28), Gravity.BOTTOM, 0, 0, s(8), s(5)));
    }

    private void addLongPressTextTarget(Context context, FrameLayout parent, boolean outgoing, int x, int y, String timeText) {
        FrameLayout bubble = new FrameLayout(context);
        bubble.setAlpha(shouldDimLongPress() ? 0.62f : 1f);
        parent.addView(bubble, LayoutHelper.createFrame(s(116), s(72), Gravity.LEFT | Gravity.TOP, s(x), s(y), 0, 0));
        bubble.setBackground(chatBubbleDrawable(!outgoing, 0));
        bubble.setElevation(px(2f));
        TextView time = text(context, timeText, 18, 0xFF000000, true);
        time.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        bubble.addView(time, LayoutHelper.createFrame(s(60), s(28), Gravity.BOTTOM | Gravity.LEFT, s(15), 0, 0, s(5)));
    }

    private void addMoreItem(Context context, FrameLayout panel, int iconResId, String label, int centerX, int top) {
        FrameLayout item = new FrameLayout(context);
        item.setClickable(true);
        item.setOnClickListener(v -> onMoreItemClicked(context, label));
        panel.addView(item, LayoutHelper.createFrame(s(72), s(68), Gravity.LEFT | Gravity.TOP, s(centerX - 36), s(top), 0, 0));
        int iconWidth = morePanelIconWidthDp(iconResId);
        item.addView(cutImage(context, iconResId, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(iconWidth), s(34), Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        TextView text = text(context, label, 18, 0xFF001B72, true);
        text.setGravity(Gravity.CENTER);
        text.setSingleLine(true);
        item.addView(text, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(25), Gravity.BOTTOM));
    }

    private FrameLayout addLongPressPanel(Context context, FrameLayout parent, int resId, int x, int y, int width, int height) {
        FrameLayout panel = new FrameLayout(context);
        panel.setClipChildren(false);
        panel.setClipToPadding(false);
        parent.addView(panel, LayoutHelper.createFrame(s(width), s(height), Gravity.LEFT | Gravity.TOP, s(x), s(y), 0, 0));
        panel.addView(cutImage(context, resId, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        return panel;
    }

    private void addLongPressShortMenu(Context context, FrameLayout parent, int x, int y, int resId, String[] labels, int[] icons) {
        int panelHeight = resId == R.drawable.im_chat_longpress_panel_short3 ? 144 : resId == R.drawable.im_chat_longpress_panel_short4 ? 184 : 225;
        FrameLayout panel = addLongPressPanel(context, parent, resId, x, y, 127, panelHeight);
        parent.addView(cutImage(context, R.drawable.im_chat_longpress_triangle_up, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(17), s(15), Gravity.LEFT | Gravity.TOP, s(x + 57), s(y - 13), 0, 0));
        for (int i = 0; i < labels.length; i++) {
            String label = labels[i];
            addLongPressMenuRow(context, panel, label, icons[i], 14, 13 + i * 40, label.length() > 3 ? 18 : 21);
        }
    }

    private void addLongPressFullMenu(Context context, FrameLayout parent, int x, int y, String[] labels, int[] icons, boolean short3) {
        FrameLayout panel = addLongPressPanel(context, parent, R.drawable.im_chat_longpress_panel_full, x, y, 126, 318);
        for (int i = 0; i < labels.length; i++) {
            String label = labels[i];
            addLongPressMenuRow(context, panel, label, icons[i], 12, 10 + i * 38, label.length() > 3 ? 18 : 21);
        }
        parent.addView(cutImage(context, R.drawable.im_chat_longpress_triangle_right, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(17), s(16), Gravity.LEFT | Gravity.TOP, s(x + 122), s(y + 109), 0, 0));
        if (short3) {
            FrameLayout status = addLongPressPanel(context, parent, R.drawable.im_chat_longpress_panel_short3, x + 133, y + 51, 43, 54);
            addLongPressMiniStatus(context, status, StringDecoder.decode("").intern(), 4);
            addLongPressMiniStatus(context, status, StringDecoder.decode("").intern(), 29);
            parent.addView(cutImage(context, R.drawable.im_chat_longpress_triangle_right, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(12), s(12), Gravity.LEFT | Gravity.TOP, s(x + 126), s(y + 78), 0, 0));
        }
    }

    private void addLongPressMenuRow(Context context, FrameLayout panel, String label, int iconResId, int x, int y, int textSize) {
        FrameLayout row = new FrameLayout(context);
        row.setClickable(true);
        disableTapFeedback(row);
        row.setOnClickListener(v -> onLongPressMenuClicked(context, label));
        int rowHeight = 36;
        panel.addView(row, LayoutHelper.createFrame(s(103), s(rowHeight), Gravity.LEFT | Gravity.TOP, s(x), s(y), 0, 0));
        row.addView(cutImage(context, R.drawable.im_chat_longpress_item_bg, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        row.addView(cutImage(context, iconResId, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(24), s(24), Gravity.LEFT | Gravity.CENTER_VERTICAL, s(9), 0, 0, 0));
        if (label.length() >= 4) {
            textSize = Math.min(textSize, 16);
        } else if (label.length() == 3) {
            textSize = Math.min(textSize, 18);
        }
        int textStart = label.length() >= 4 ? 36 : 42;
        TextView text = text(context, label, textSize, 0xFF000000, true);
        text.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        text.setSingleLine(true);
        row.addView(text, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.LEFT | Gravity.TOP, s(textStart), 0, s(2), 0));
    }

    private void addLongPressMiniStatus(Context context, FrameLayout panel, String text, int y) {
        TextView view = text(context, text, 16, 0xFF000000, true);
        view.setGravity(Gravity.CENTER);
        panel.addView(view, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(21), Gravity.LEFT | Gravity.TOP, 0, s(y), 0, 0));
    }

    private ImageView addImage(FrameLayout root, Context context, int resId, int left, int top, int width, int height, ImageView.ScaleType scaleType) {
        ImageView view = cutImage(context, resId, scaleType);
        addView(root, view, left, top, width, height);
        return view;
    }
}

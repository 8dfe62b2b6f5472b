package org.telegram.ui;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;

import apkmanager.stringen.decode.StringDecoder;
import org.telegram.messenger.GatChatAppearanceSettings;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.LayoutHelper;

public class GatChatActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {

    private static final String[] EMOJI_VALUES;
    private static final int[] EMOJI_GRID_RES_IDS;

    private final boolean online;
    private FrameLayout root;
    private FrameLayout content;
    private boolean burnAfterReadingDraftMode;
    private int panelMode;
    private int longPressMode;

    private static class CircleClipImageView extends AppCompatImageView {
        private final Path path = new Path();

        CircleClipImageView(Context context) {
            super(context);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            path.reset();
            path.addOval(0, 0, w, h, Path.Direction.CW);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int save = canvas.save();
            canvas.clipPath(path);
            super.onDraw(canvas);
            canvas.restoreToCount(save);
        }
    }

    private static class CardClipFrameLayout extends FrameLayout {
        private final Path path = new Path();
        private final float radius;

        CardClipFrameLayout(Context context, float radius) {
            super(context);
            this.radius = radius;
            setWillNotDraw(false);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            path.reset();
            path.addRoundRect(0, 0, w, h, radius, radius, Path.Direction.CW);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            int save = canvas.save();
            canvas.clipPath(path);
            super.dispatchDraw(canvas);
            canvas.restoreToCount(save);
        }
    }

    static {
        String[] values = new String[96];
        // The last two entries are decoded before the rest.
        String secondToLast = StringDecoder.decode("").intern();
        String last = StringDecoder.decode("").intern();
        values[0] = StringDecoder.decode("").intern();
        values[1] = StringDecoder.decode("").intern();
        values[2] = StringDecoder.decode("").intern();
        values[3] = StringDecoder.decode("").intern();
        values[4] = StringDecoder.decode("").intern();
        values[5] = StringDecoder.decode("").intern();
        values[6] = StringDecoder.decode("").intern();
        values[7] = StringDecoder.decode("").intern();
        values[8] = StringDecoder.decode("").intern();
        values[9] = StringDecoder.decode("").intern();
        values[10] = StringDecoder.decode("").intern();
        values[11] = StringDecoder.decode("").intern();
        values[12] = StringDecoder.decode("").intern();
        values[13] = StringDecoder.decode("").intern();
        values[14] = StringDecoder.decode("").intern();
        values[15] = StringDecoder.decode("").intern();
        values[16] = StringDecoder.decode("").intern();
        values[17] = StringDecoder.decode("").intern();
        values[18] = StringDecoder.decode("").intern();
        values[19] = StringDecoder.decode("").intern();
        values[20] = StringDecoder.decode("").intern();
        values[21] = StringDecoder.decode("").intern();
        values[22] = StringDecoder.decode("").intern();
        values[23] = StringDecoder.decode("").intern();
        values[24] = StringDecoder.decode("").intern();
        values[25] = StringDecoder.decode("").intern();
        values[26] = StringDecoder.decode("").intern();
        values[27] = StringDecoder.decode("").intern();
        values[28] = StringDecoder.decode("").intern();
        values[29] = StringDecoder.decode("").intern();
        values[30] = StringDecoder.decode("").intern();
        values[31] = StringDecoder.decode("").intern();
        values[32] = StringDecoder.decode("").intern();
        values[33] = StringDecoder.decode("").intern();
        values[34] = StringDecoder.decode("").intern();
        values[35] = StringDecoder.decode("").intern();
        values[36] = StringDecoder.decode("").intern();
        values[37] = StringDecoder.decode("").intern();
        values[38] = StringDecoder.decode("").intern();
        values[39] = StringDecoder.decode("").intern();
        values[40] = StringDecoder.decode("").intern();
        values[41] = StringDecoder.decode("").intern();
        values[42] = StringDecoder.decode("").intern();
        values[43] = StringDecoder.decode("").intern();
        values[44] = StringDecoder.decode("").intern();
        values[45] = StringDecoder.decode("").intern();
        values[46] = StringDecoder.decode("").intern();
        values[47] = StringDecoder.decode("").intern();
        values[48] = StringDecoder.decode("").intern();
        values[49] = StringDecoder.decode("").intern();
        values[50] = StringDecoder.decode("").intern();
        values[51] = StringDecoder.decode("").intern();
        values[52] = StringDecoder.decode("").intern();
        values[53] = StringDecoder.decode("").intern();
        values[54] = StringDecoder.decode("").intern();
        values[55] = StringDecoder.decode("").intern();
        values[56] = StringDecoder.decode("").intern();
        values[57] = StringDecoder.decode("").intern();
        values[58] = StringDecoder.decode("").intern();
        values[59] = StringDecoder.decode("").intern();
        values[60] = StringDecoder.decode("").intern();
        values[61] = StringDecoder.decode("").intern();
        values[62] = StringDecoder.decode("").intern();
        values[63] = StringDecoder.decode("").intern();
        values[64] = StringDecoder.decode("").intern();
        values[65] = StringDecoder.decode("").intern();
        values[66] = StringDecoder.decode("").intern();
        values[67] = StringDecoder.decode("").intern();
        values[68] = StringDecoder.decode("").intern();
        values[69] = StringDecoder.decode("").intern();
        values[70] = StringDecoder.decode("").intern();
        values[71] = StringDecoder.decode("").intern();
        values[72] = StringDecoder.decode("").intern();
        values[73] = StringDecoder.decode("").intern();
        values[74] = StringDecoder.decode("").intern();
        values[75] = StringDecoder.decode("").intern();
        values[76] = StringDecoder.decode("").intern();
        values[77] = StringDecoder.decode("").intern();
        values[78] = StringDecoder.decode("").intern();
        values[79] = StringDecoder.decode("").intern();
        values[80] = StringDecoder.decode("").intern();
        values[81] = StringDecoder.decode("").intern();
        values[82] = StringDecoder.decode("").intern();
        values[83] = StringDecoder.decode("").intern();
        values[84] = StringDecoder.decode("").intern();
        values[85] = StringDecoder.decode("").intern();
        values[86] = StringDecoder.decode("").intern();
        values[87] = StringDecoder.decode("").intern();
        values[88] = StringDecoder.decode("").intern();
        values[89] = StringDecoder.decode("").intern();
        values[90] = StringDecoder.decode("").intern();
        values[91] = StringDecoder.decode("").intern();
        values[92] = StringDecoder.decode("").intern();
        values[93] = StringDecoder.decode("").intern();
        values[94] = secondToLast;
        values[95] = last;
        EMOJI_VALUES = values;
        EMOJI_GRID_RES_IDS = new int[] {
            R.drawable.im_chat_emoji_grid_01, R.drawable.im_chat_emoji_grid_02,
            R.drawable.im_chat_emoji_grid_03, R.drawable.im_chat_emoji_grid_04,
            R.drawable.im_chat_emoji_grid_05, R.drawable.im_chat_emoji_grid_06,
            R.drawable.im_chat_emoji_grid_07, R.drawable.im_chat_emoji_grid_08,
            R.drawable.im_chat_emoji_grid_09, R.drawable.im_chat_emoji_grid_10,
            R.drawable.im_chat_emoji_grid_11, R.drawable.im_chat_emoji_grid_12,
            R.drawable.im_chat_emoji_grid_13, R.drawable.im_chat_emoji_grid_14,
            R.drawable.im_chat_emoji_grid_15, R.drawable.im_chat_emoji_grid_16,
            R.drawable.im_chat_emoji_grid_17, R.drawable.im_chat_emoji_grid_18,
            R.drawable.im_chat_emoji_grid_19, R.drawable.im_chat_emoji_grid_20,
            R.drawable.im_chat_emoji_grid_21, R.drawable.im_chat_emoji_grid_22,
            R.drawable.im_chat_emoji_grid_23, R.drawable.im_chat_emoji_grid_24
        };
    }

    public GatChatActivity(boolean online) {
        this.online = online;
    }

    private void activateBurnAfterReadingMode(Context context) {
        if (!ensurePrivatePeerForMoreAction(context, true)) {
            return;
        }
        burnAfterReadingDraftMode = true;
        panelMode = 0;
        longPressMode = 0;
        if (root != null && context != null) {
            rebuild(context);
        }
        Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
        requestKeyboardForInput(context);
    }

    private View addAvatar(FrameLayout parent, Context context, int drawableId, int widthDp, int heightDp, int leftDp, int topDp) {
        AppCompatImageView avatar = new CircleClipImageView(context);
        avatar.setImageResource(drawableId);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(parent, avatar, widthDp, heightDp, leftDp, topDp);
        return avatar;
    }

    private View addAvatarPx(Context context, FrameLayout parent, int drawableId, int leftSlicePx, int topSlicePx, int widthSlicePx, int heightSlicePx) {
        AppCompatImageView avatar = new CircleClipImageView(context);
        avatar.setImageResource(drawableId);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        GatSliceStateRenderer.addViewPx(parent, avatar, leftSlicePx, topSlicePx, widthSlicePx, heightSlicePx);
        return avatar;
    }

    private void addCallStatusBubble(Context context, int top, boolean incoming, String text) {
        int avatar = incoming ? R.drawable.im_chat_avatar_nezha : R.drawable.im_chat_avatar_duck;
        View avatarView = addAvatar(content, context, avatar, 55, 55, incoming ? 19 : 302, top + 1);
        bindMessageAvatarClick(context, avatarView, !incoming);
        FrameLayout bubble = new FrameLayout(context);
        bubble.setBackground(roundRect(0xffffffff, 9, 0xffc7c7c7));
        bubble.setElevation(px(2));
        if (incoming) {
            content.addView(bubble, LayoutHelper.createFrame(s(145), s(45), Gravity.LEFT | Gravity.TOP, s(88), s(top), 0, 0));
        } else {
            content.addView(bubble, LayoutHelper.createFrame(s(154), s(45), Gravity.RIGHT | Gravity.TOP, 0, s(top), s(88), 0));
        }
        ImageView icon = cutImage(context, R.drawable.im_chat_call_phone, ImageView.ScaleType.FIT_CENTER);
        bubble.addView(icon, LayoutHelper.createFrame(s(25), s(25), Gravity.LEFT | Gravity.CENTER_VERTICAL, s(10), 0, 0, 0));
        TextView label = text(context, text, 16, 0xff000000, true);
        label.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        label.setSingleLine(true);
        bubble.addView(label, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.LEFT | Gravity.TOP, s(41), 0, s(8), 0));
    }

    private void addBurnAfterReadingMessageContent(Context context, FrameLayout bubble, ChatMessageItem item, int widthSlicePx, int heightSlicePx) {
        final int replyTopSlicePx = item.hasReplySummary() ? 70 : 0;
        final int cardHeightSlicePx = Math.max(262, heightSlicePx - replyTopSlicePx);
        FrameLayout card = new CardClipFrameLayout(context, px(14));
        card.setBackground(roundRect(item.outgoing ? 0xfffff1dd : 0xfffffaf0, 14, 0xffffc77a));
        card.setElevation(px(2));
        GatSliceStateRenderer.addViewPx(bubble, card, 0, replyTopSlicePx, widthSlicePx, cardHeightSlicePx);
        TextView header = text(context, StringDecoder.decode("").intern(), 15, 0xffd36b00, true);
        header.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        int contentWidth = widthSlicePx - 68;
        GatSliceStateRenderer.addViewPx(card, header, 34, 28, contentWidth, 48);
        TextView status = text(context, StringDecoder.decode("").intern(), 15, 0xff000000, true);
        status.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        status.setSingleLine(true);
        status.setEllipsize(TextUtils.TruncateAt.END);
        GatSliceStateRenderer.addViewPx(card, status, 34, 84, contentWidth, 52);
        TextView hint = text(context, StringDecoder.decode("").intern(), 11, 0xff8a5a20, false);
        applySafeTinyTextMetrics(hint);
        hint.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        hint.setSingleLine(true);
        hint.setEllipsize(TextUtils.TruncateAt.END);
        GatSliceStateRenderer.addViewPx(card, hint, 34, 148, widthSlicePx - 168, 48);
        TextView time = text(context, item.timeText, 11, 0xff8a5a20, false);
        applySafeTinyTextMetrics(time);
        time.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        GatSliceStateRenderer.addViewPx(card, time, widthSlicePx - 126, cardHeightSlicePx - 58, 96, 46);
    }

    private void addCenteredStateText(Context context, FrameLayout root, String value) {
        TextView label = text(context, value, 15, 0xff777777, false);
        label.setGravity(Gravity.CENTER);
        GatSliceStateRenderer.addViewPx(root, label, 180, 560, 765, 72);
    }

    private void addCallCard(Context context, int top) {
        FrameLayout card = new FrameLayout(context);
        card.setBackground(roundRect(0xffffffff, 14, 0));
        content.addView(card, LayoutHelper.createFrame(s(72), s(72), Gravity.RIGHT | Gravity.TOP, 0, s(top), s(5), 0));
        card.setElevation(px(4));
        card.setClickable(true);
        card.setOnLongClickListener(v -> {
            showLongPressMode(context, 2, v);
            return true;
        });
        ImageView icon = cutImage(context, R.drawable.im_chat_call_phone, ImageView.ScaleType.FIT_CENTER);
        card.addView(icon, LayoutHelper.createFrame(s(34), s(34), Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, s(8), 0, 0));
        TextView label = text(context, StringDecoder.decode("").intern(), 20, 0xff000000, true);
        label.setGravity(Gravity.CENTER);
        card.addView(label, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(25), Gravity.BOTTOM, 0, 0, 0, s(9)));
    }

    private void addChatEmojiCell(Context context, FrameLayout panel, ChatEmojiItem item, int index) {
        if (item == null) {
            return;
        }
        int column = index % 6;
        int row = index / 6;
        int left = 8 + column * 59;
        int top = 5 + row * 58;
        BackupImageView cell = new BackupImageView(context);
        cell.setAspectFit(true);
        cell.setRoundRadius(s(7));
        cell.setBackground(roundRect(0xfff7f7f7, 7, 0xffe1e1e1));
        Bitmap bitmap = item.bitmap();
        if (bitmap != null) {
            cell.setImageBitmap(bitmap);
        } else if (!TextUtils.isEmpty(item.imageUrl)) {
            cell.setImage(item.imageUrl, StringDecoder.decode("").intern(), new ColorDrawable(0xfff1f1f1));
        }
        cell.setClickable(true);
        cell.setContentDescription(TextUtils.isEmpty(item.title) ? StringDecoder.decode("").intern() : item.title);
        cell.setOnClickListener(v -> sendChatEmoji(context, item));
        if (StringDecoder.decode("").intern().equals(item.category)) {
            cell.setOnLongClickListener(v -> {
                confirmDeleteCustomChatEmoji(context, item);
                return true;
            });
        }
        panel.addView(cell, LayoutHelper.createFrame(s(48), s(48), Gravity.LEFT | Gravity.TOP, s(left), s(top), 0, 0));
    }

    private void addConfiguredChatBackgroundOverlay(Context context) {
        String path = GatChatAppearanceSettings.getBackground(currentAccount);
        if (StringDecoder.decode("").intern().equals(path)) {
            return;
        }
        View view = GatChatAppearanceSettings.createBackgroundView(context, currentAccount, 0xffededed);
        GatSliceStateRenderer.addViewPx(root, view, 0, 327, 1125, 1870);
    }
}

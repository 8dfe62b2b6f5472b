/*
 * A fixed-height list row with a round avatar, a bold one-line name and a grey one-line status,
 * plus an optional divider along its bottom edge. The constructor builds the three child views
 * once, shifting the texts and avatar right by the padding argument. setData then fills them from
 * a user, a group or any other object, and records the divider flag. onMeasure reads that flag to
 * add one pixel of height, and onDraw reads it to paint the line. setData should therefore run
 * before the next measure and draw pass so the row's height and its line agree.
 */
package org.telegram.ui.Cells;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.LayoutHelper;

public class UserCell extends FrameLayout {
    private final BackupImageView avatarImageView;
    private final AvatarDrawable avatarDrawable = new AvatarDrawable();
    private final TextView nameTextView;
    private final TextView statusTextView;
    /**
     * Captured once when the cell is built, so every later setData formats names and statuses for
     * that account even if the selected account changes afterward.
     */
    private final int currentAccount = UserConfig.selectedAccount;
    private boolean needDivider;

    public UserCell(Context context, int padding, int checkbox, boolean admin) {
        super(context);
        // A FrameLayout skips onDraw by default; without this call the divider line would never be
        // painted.
        setWillNotDraw(false);
        Theme.createCommonResources(context);
        avatarImageView = new BackupImageView(context);
        // 23dp is half of the 46dp avatar size, which makes the image a full circle.
        avatarImageView.setRoundRadius(AndroidUtilities.dp(23));
        addView(avatarImageView, LayoutHelper.createFrame(46, 46, Gravity.LEFT | Gravity.TOP, 7 + padding, 6, 0, 0));

        nameTextView = new TextView(context);
        nameTextView.setTextSize(16);
        nameTextView.setTypeface(AndroidUtilities.bold());
        nameTextView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        nameTextView.setSingleLine(true);
        nameTextView.setEllipsize(TextUtils.TruncateAt.END);
        // The texts start 68dp plus padding from the left, while the divider in onDraw always
        // starts at 68dp, so a non-zero padding indents the text past the line's start.
        addView(nameTextView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 20, Gravity.LEFT | Gravity.TOP, 68 + padding, 10, 28, 0));

        statusTextView = new TextView(context);
        statusTextView.setTextSize(14);
        statusTextView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText3));
        statusTextView.setSingleLine(true);
        statusTextView.setEllipsize(TextUtils.TruncateAt.END);
        addView(statusTextView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 20, Gravity.LEFT | Gravity.TOP, 68 + padding, 32, 28, 0));
    }

    /**
     * An explicit name or status wins; a null one falls back per type. A user gets its display
     * name and formatted online status. A group gets its title and keeps a null status, so that
     * line shows empty. Any other object, null included, shows exactly what was passed. The avatar
     * call runs for every case, including a null object.
     */
    public void setData(TLObject object, CharSequence name, CharSequence status, int resId, boolean divider) {
        needDivider = divider;
        if (object instanceof TLRPC.User) {
            TLRPC.User user = (TLRPC.User) object;
            avatarDrawable.setInfo(currentAccount, user);
            nameTextView.setText(name != null ? name : UserObject.getUserName(user));
            statusTextView.setText(status != null ? status : LocaleController.formatUserStatus(currentAccount, user));
        } else if (object instanceof TLRPC.Chat) {
            TLRPC.Chat chat = (TLRPC.Chat) object;
            avatarDrawable.setInfo(chat);
            nameTextView.setText(name != null ? name : chat.title);
            statusTextView.setText(status);
        } else {
            nameTextView.setText(name);
            statusTextView.setText(status);
        }
        avatarImageView.setForUserOrChat(object, avatarDrawable);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is whatever the parent offers; the height is forced to exactly 58dp, plus one
        // pixel when a divider is wanted. At a density of 2 that gives 116 px, or 117 px with the
        // divider.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(58) + (needDivider ? 1 : 0), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (needDivider) {
            // The line is drawn in the bottom pixel row, the one onMeasure adds, and runs from
            // 68dp to the right edge.
            canvas.drawLine(AndroidUtilities.dp(68), getHeight() - 1, getWidth(), getHeight() - 1, Theme.dividerPaint);
        }
    }
}

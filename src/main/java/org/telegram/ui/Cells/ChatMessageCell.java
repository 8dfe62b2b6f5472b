/*
 * Custom View that lays out and draws one chat message as a bubble with optional author name,
 * image, text and time. setMessageObject resolves the sender, colours, timestamp and image size
 * and builds the normal and pressed bubble drawables; onMeasure builds the text layouts and bubble
 * geometry from those values. onDraw stacks the pieces inside the bubble and records hit
 * rectangles for the image and name, which onTouchEvent tests on tap while a delayed runnable
 * handles long presses, both reported to the delegate. Calls therefore run as setMessageObject,
 * measure, draw, then touches, since hit areas stay empty until a draw.
 */
package org.telegram.ui.Cells;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.BotInlineKeyboard;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.ImageReceiver;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AnimatedEmojiSpan;
import org.telegram.ui.PinchToZoomHelper;

import java.util.ArrayList;

public class ChatMessageCell extends View {

    /**
     * Every method has a default, so a host implements only what it needs; with the defaults
     * canPerformActions is false, which makes this cell report neither taps nor long presses, and
     * canPerformReply follows canPerformActions.
     */
    public interface ChatMessageCellDelegate {
        default boolean canPerformActions() { return false; }
        default void didLongPress(ChatMessageCell cell, float x, float y) { }
        default void didPressImage(ChatMessageCell cell, float x, float y, boolean fullPreview) { }
        default void didPressUserAvatar(ChatMessageCell cell, TLRPC.User user, float x, float y, boolean fromName) { }
        default boolean canDrawOutboundsContent() { return true; }
        default boolean canPerformReply() { return canPerformActions(); }
        default void didLongPressBotButton(ChatMessageCell cell, TLRPC.KeyboardButton button) { }
        default boolean didLongPressChannelAvatar(ChatMessageCell cell, TLRPC.Chat chat, int postId, float touchX, float touchY) { return false; }
        default void didLongPressCustomBotButton(ChatMessageCell cell, BotInlineKeyboard.ButtonCustom button) { }
        default boolean didLongPressToDoButton(ChatMessageCell cell, TLRPC.TodoItem task) { return false; }
        default boolean didLongPressUserAvatar(ChatMessageCell cell, TLRPC.User user, float touchX, float touchY) { return false; }
        default void didPressAboutRevenueSharingAds() { }
        default void didPressAdmin(ChatMessageCell cell) { }
        default boolean didPressAnimatedEmoji(ChatMessageCell cell, AnimatedEmojiSpan span) { return false; }
        default void didPressBoostCounter(ChatMessageCell cell) { }
        default void didPressBotButton(ChatMessageCell cell, TLRPC.KeyboardButton button) { }
        default void didPressCancelSendButton(ChatMessageCell cell) { }
        default void didPressChannelAvatar(ChatMessageCell cell, TLRPC.Chat chat, int postId, float touchX, float touchY, boolean asForward) { }
        default void didPressChannelRecommendation(ChatMessageCell cell, TLObject chat, boolean longPress) { }
        default void didPressChannelRecommendationsClose(ChatMessageCell cell) { }
        default void didPressCodeCopy(ChatMessageCell cell, MessageObject.TextLayoutBlock block) { }
        default void didPressCommentButton(ChatMessageCell cell) { }
        default void didPressCustomBotButton(ChatMessageCell cell, BotInlineKeyboard.ButtonCustom button) { }
        default void didPressDialogButton(ChatMessageCell cell) { }
        default void didPressEffect(ChatMessageCell cell) { }
        default void didPressEmojiStatus() { }
        default void didPressExtendedMediaPreview(ChatMessageCell cell, TLRPC.KeyboardButton button) { }
        default void didPressFactCheck(ChatMessageCell cell) { }
        default void didPressFactCheckWhat(ChatMessageCell cell, int cx, int cy) { }
        default void didPressGiveawayChatButton(ChatMessageCell cell, int pressedPos) { }
        default void didPressGroupImage(ChatMessageCell cell, ImageReceiver imageReceiver, TLRPC.MessageExtendedMedia media, float x, float y) { }
        default void didPressHiddenForward(ChatMessageCell cell) { }
        default void didPressHint(ChatMessageCell cell, int type) { }
        default void didPressInstantButton(ChatMessageCell cell, int type) { }
        default void didPressMoreChannelRecommendations(ChatMessageCell cell) { }
        default void didPressOther(ChatMessageCell cell, float otherX, float otherY) { }
        default void didPressReaction(ChatMessageCell cell, TLRPC.ReactionCount reaction, boolean longPress, float x, float y) { }
        default void didPressReplyMessage(ChatMessageCell cell, int id, float x, float y, boolean longPress) { }
        default void didPressRevealSensitiveContent(ChatMessageCell cell) { }
        default void didPressSideButton(ChatMessageCell cell) { }
        default void didPressSponsoredClose(ChatMessageCell cell) { }
        default void didPressSponsoredInfo(ChatMessageCell cell, float x, float y) { }
        default void didPressSummarize(ChatMessageCell cell, boolean longPress) { }
        default void didPressTime(ChatMessageCell cell) { }
        default boolean didPressToDoButton(ChatMessageCell cell, TLRPC.TodoItem task, boolean enable) { return false; }
        default void didPressTopicButton(ChatMessageCell cell) { }
        default void didPressUrl(ChatMessageCell cell, CharacterStyle url, boolean longPress) { }
        default void didPressUserStatus(ChatMessageCell cell, TLRPC.User user, TLRPC.Document document, String giftSlug) { }
        default void didPressViaBot(ChatMessageCell cell, String username) { }
        default void didPressViaBotNotInline(ChatMessageCell cell, long botId) { }
        default void didPressVoteButtons(ChatMessageCell cell, ArrayList buttons, int showCount, int x, int y) { }
        default void didPressWebPage(ChatMessageCell cell, TLRPC.WebPage webpage, String url, boolean safe) { }
        default void didQuickShareEnd(ChatMessageCell cell, float x, float y) { }
        default void didQuickShareMove(ChatMessageCell cell, float x, float y) { }
        default void didQuickShareStart(ChatMessageCell cell, float x, float y) { }
        default void didStartVideoStream(MessageObject message) { }
        default boolean doNotShowLoadingReply(MessageObject message) { return false; }
        default boolean drawingVideoPlayerContainer() { return false; }
        default void forceUpdate(ChatMessageCell cell, boolean anchorScroll) { }
        default void forceUpdateNoAnimation(ChatMessageCell cell, boolean anchorScroll) { }
        default String getAdminRank(long uid) { return null; }
        default PinchToZoomHelper getPinchToZoomHelper() { return null; }
        default String getProgressLoadingBotButtonUrl(ChatMessageCell cell) { return null; }
        default CharacterStyle getProgressLoadingLink(ChatMessageCell cell) { return null; }
        default TextSelectionHelper.ChatListTextSelectionHelper getTextSelectionHelper() { return null; }
        default boolean hasSelectedMessages() { return false; }
        default void invalidateBlur() { }
        default boolean isAdmin(long uid) { return false; }
        /**
         * Default compares the display's width to its height, so a square display counts as
         * portrait.
         */
        default boolean isLandscape() { return AndroidUtilities.displaySize.x > AndroidUtilities.displaySize.y; }
        default boolean isOwner(long uid) { return false; }
        default boolean isProgressLoading(ChatMessageCell cell, int type) { return false; }
        default boolean isReplyOrSelf() { return false; }
        default boolean keyboardIsOpened() { return false; }
        default void needOpenWebView(MessageObject message, String url, String title, String description, String originalUrl, int w, int h) { }
        default boolean needPlayMessage(ChatMessageCell cell, MessageObject messageObject, boolean muted) { return false; }
        default void needReloadPolls() { }
        default void needShowPremiumBulletin(int type) { }
        default void needShowPremiumFeatures(String source) { }
        default boolean onAccessibilityAction(int action, Bundle arguments) { return false; }
        default void onDiceFinished() { }
        default void setShouldNotRepeatSticker(MessageObject message) { }
        default boolean shouldDrawThreadProgress(ChatMessageCell cell, boolean delayed) { return false; }
        default boolean shouldRepeatSticker(MessageObject message) { return true; }
        default boolean shouldShowAdminTag() { return false; }
        default boolean shouldShowDialogButton(ChatMessageCell cell) { return false; }
        default boolean shouldShowTopicButton(ChatMessageCell cell) { return false; }
        default boolean useCurrentAdminRank() { return false; }
        default void videoTimerReached() { }
    }

    /**
     * Together with an incoming message, enables the author name line (see isNeedAuthorName).
     */
    public boolean isChat;
    /**
     * When true, onDraw skips all drawing while no part of the view is visible on screen, unless
     * fullyDraw is set.
     */
    public boolean shouldCheckVisibleOnScreen = true;

    /**
     * Fixed at construction; used for the user lookup and handed to the image receiver.
     */
    private final int currentAccount;
    /**
     * Bound to this view; attach and detach are forwarded to it from the matching View callbacks.
     */
    private final ImageReceiver photoImage = new ImageReceiver(this);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint namePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint timePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint checkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch rect for getGlobalVisibleRect, reused to avoid allocating during draw.
     */
    private final Rect visibleRect = new Rect();
    /**
     * imageRect and nameRect are hit areas in view coordinates, rewritten on every onDraw; before
     * the first draw they are empty and no tap matches them.
     */
    private final RectF imageRect = new RectF();
    private final RectF nameRect = new RectF();
    private ChatMessageCellDelegate delegate;
    private MessageObject currentMessageObject;
    private TLRPC.User currentUser;
    /**
     * Rebuilt in onMeasure from the current message and width; setMessageObject clears textLayout.
     */
    private StaticLayout textLayout;
    private StaticLayout nameLayout;
    private String timeText;
    /**
     * Recreated per message; the selected variant is drawn while pressed is true.
     */
    private Theme.MessageDrawable bubble;
    private Theme.MessageDrawable selectedBubble;
    private boolean fullyDraw;
    private boolean checkBoxVisible;
    private boolean checked;
    private boolean drawSelectionBackground;
    /**
     * Defaults to true; when false onTouchEvent declines every event so it goes to the parent.
     */
    private boolean checkPressed = true;
    private boolean pressed;
    /**
     * Bubble geometry in pixels, computed in onMeasure and read by onDraw.
     */
    private int bubbleLeft;
    private int bubbleWidth;
    private int bubbleHeight;
    private int photoWidth;
    private int photoHeight;
    /**
     * Position of ACTION_DOWN; both the long press and the tap on ACTION_UP use these coordinates,
     * not the up position.
     */
    private float touchX;
    private float touchY;
    private boolean longPressed;
    /**
     * Posted on ACTION_DOWN and removed on up, cancel, large movement or detach. It fires only
     * when the delegate allows actions, and sets longPressed so the following ACTION_UP does not
     * also report a tap.
     */
    private final Runnable longPress = () -> {
        if (delegate != null && delegate.canPerformActions()) {
            longPressed = true;
            performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
            delegate.didLongPress(this, touchX, touchY);
        }
    };

    public ChatMessageCell(Context context, int account) {
        super(context);
        currentAccount = account;
        photoImage.setCurrentAccount(account);
        photoImage.setRoundRadius(AndroidUtilities.dp(12));
        // Ensures the shared bubble paints exist before any MessageDrawable from this cell is
        // drawn.
        Theme.createChatResources(context, false);
        textPaint.setTextSize(AndroidUtilities.dp(16));
        namePaint.setTextSize(AndroidUtilities.dp(14));
        namePaint.setTypeface(AndroidUtilities.bold());
        namePaint.setColor(Theme.getColor(Theme.key_chat_messageLinkIn));
        timePaint.setTextSize(AndroidUtilities.dp(12));
    }

    protected boolean isNeedAuthorName() {
        // Names show only when isChat is set and only for messages where isOutOwner is false.
        return isChat && currentMessageObject != null && !currentMessageObject.isOutOwner();
    }

    public void setDelegate(ChatMessageCellDelegate delegate) {
        this.delegate = delegate;
    }

    public void setFullyDraw(boolean value) {
        fullyDraw = value;
    }

    public void setAllowAssistant(boolean value) {
        // Maps the flag to accessibility importance, so false hides the cell from accessibility
        // services.
        setImportantForAccessibility(value ? IMPORTANT_FOR_ACCESSIBILITY_YES : IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Resets all per-message state; measurement and drawing wait for the requestLayout and
     * invalidate at the end.
     */
    public void setMessageObject(MessageObject messageObject, Object groupedMessages, boolean bottomNear, boolean topNear, boolean firstInChat, boolean lastInChat) {
        currentMessageObject = messageObject;
        boolean out = messageObject.isOutOwner();
        TLRPC.Message message = messageObject.messageOwner;
        // The sender is looked up only when from_id names a user with a non-zero id; otherwise
        // currentUser is null and no author name is drawn.
        currentUser = message.from_id != null && message.from_id.user_id != 0 ? MessagesController.getInstance(currentAccount).getUser(message.from_id.user_id) : null;
        textPaint.setColor(Theme.getColor(out ? Theme.key_chat_messageTextOut : Theme.key_chat_messageTextIn));
        timePaint.setColor(Theme.getColor(out ? Theme.key_chat_outTimeText : Theme.key_chat_inTimeText));
        // A zero date gives an empty time string, which still reserves the time row in the bubble
        // height.
        timeText = message.date != 0 ? LocaleController.formatDateTime(message.date, true) : "";
        // Size and image are cleared first, so a message without photo, sticker or GIF ends with
        // photoWidth 0 and a text-type bubble.
        photoWidth = photoHeight = 0;
        photoImage.clearImage();
        TLRPC.MessageMedia media = MessageObject.getMedia(message);
        // The longest image side is 240dp, or the message's text width if that is smaller.
        int maxSide = Math.min(AndroidUtilities.dp(240), messageObject.getMaxMessageTextWidth());
        if (messageObject.isPhoto() && !media.photo.sizes.isEmpty()) {
            TLRPC.PhotoSize big = FileLoader.getClosestPhotoSizeWithSize(media.photo.sizes, maxSide);
            TLRPC.PhotoSize thumb = FileLoader.getClosestPhotoSizeWithSize(media.photo.sizes, 40);
            // Scale fits the photo inside a maxSide square keeping its ratio: maxSide 480 and a
            // 1280x720 size give min(0.375, 0.667) = 0.375, so 480x270. A missing width or height
            // falls back to maxSide on that side.
            float scale = big.w > 0 && big.h > 0 ? Math.min(maxSide / (float) big.w, maxSide / (float) big.h) : 1f;
            photoWidth = big.w > 0 ? (int) (big.w * scale) : maxSide;
            photoHeight = big.h > 0 ? (int) (big.h * scale) : maxSide;
            // The closest size to 40 is used as a placeholder thumbnail only when it is a
            // different size object from the main one.
            photoImage.setImage(ImageLocation.getForPhoto(big, media.photo), null, thumb != big ? ImageLocation.getForPhoto(thumb, media.photo) : null, null, null, null, big.size, 0, messageObject);
        } else if (messageObject.isAnyKindOfSticker() || messageObject.isGif()) {
            // Stickers and GIFs get a square box of at most 160dp; only stickers are drawn
            // aspect-fit inside it.
            photoWidth = photoHeight = Math.min(maxSide, AndroidUtilities.dp(160));
            photoImage.setAspectFit(messageObject.isAnyKindOfSticker());
            photoImage.setImage(ImageLocation.getForDocument(media.document), null, null, null, null, null, media.document.size, 0, messageObject);
        }
        // Any image makes both bubbles TYPE_MEDIA, which has no tail and smaller corners.
        bubble = new Theme.MessageDrawable(photoWidth > 0 ? Theme.MessageDrawable.TYPE_MEDIA : Theme.MessageDrawable.TYPE_TEXT, out, false);
        selectedBubble = new Theme.MessageDrawable(photoWidth > 0 ? Theme.MessageDrawable.TYPE_MEDIA : Theme.MessageDrawable.TYPE_TEXT, out, true);
        setContentDescription(messageObject.messageText);
        textLayout = null;
        requestLayout();
        invalidate();
    }

    public void setCheckBoxVisible(boolean visible, boolean animated) {
        // Layout is requested only on a change, because the checkbox shifts incoming bubbles right
        // by 40dp and narrows the text width.
        if (checkBoxVisible != visible) {
            checkBoxVisible = visible;
            requestLayout();
        }
    }

    public void setChecked(boolean checked, boolean allChecked, boolean animated) {
        this.checked = checked;
        invalidate();
    }

    public void setDrawSelectionBackground(boolean value) {
        drawSelectionBackground = value;
        invalidate();
    }

    /**
     * pressed picks selectedBubble in onDraw; checkPressed gates touch handling.
     */
    public void setCheckPressed(boolean value, boolean pressed) {
        checkPressed = value;
        this.pressed = pressed;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Without a message the cell measures to zero height.
        if (currentMessageObject == null) {
            setMeasuredDimension(width, 0);
            return;
        }
        int pad = AndroidUtilities.dp(10);
        int checkOffset = checkBoxVisible ? AndroidUtilities.dp(40) : 0;
        // Text width is the message's own limit, capped by the space left after the checkbox, a
        // 24dp margin and both paddings, but never below 40dp: at density 3 with width 1080 and no
        // checkbox the cap is 1080 - 72 - 60 = 948px.
        int maxText = Math.max(AndroidUtilities.dp(40), Math.min(currentMessageObject.getMaxMessageTextWidth(), width - checkOffset - AndroidUtilities.dp(24) - pad * 2));
        CharSequence text = currentMessageObject.messageText;
        textLayout = null;
        int contentWidth = photoWidth;
        if (!TextUtils.isEmpty(text)) {
            // Short text uses its natural width so the bubble shrinks to fit; the width passed to
            // the builder is kept at least 1.
            int textWidth = Math.min(maxText, (int) Math.ceil(Layout.getDesiredWidth(text, textPaint)));
            textLayout = StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, Math.max(1, textWidth)).build();
            contentWidth = Math.max(contentWidth, textWidth);
        }
        nameLayout = null;
        if (isNeedAuthorName() && currentUser != null) {
            String name = UserObject.getUserName(currentUser);
            // Long names are cut with an ellipsis to the same maximum width as the text.
            CharSequence shown = TextUtils.ellipsize(name, namePaint, maxText, TextUtils.TruncateAt.END);
            nameLayout = StaticLayout.Builder.obtain(shown, 0, shown.length(), namePaint, maxText).build();
            contentWidth = Math.max(contentWidth, (int) Math.ceil(nameLayout.getLineWidth(0)));
        }
        // The time string also widens the bubble when it is wider than the other content.
        contentWidth = Math.max(contentWidth, (int) Math.ceil(timePaint.measureText(timeText)));
        // 6dp is added for the tail: at density 2, content 300px gives 300 + 2*20 + 12 = 352px.
        bubbleWidth = contentWidth + pad * 2 + AndroidUtilities.dp(6);
        // Height is padding, a 16dp time row, then the name, image and text blocks, with 4dp gaps
        // after name and image.
        bubbleHeight = pad * 2 + AndroidUtilities.dp(16)
                + (nameLayout != null ? nameLayout.getHeight() + AndroidUtilities.dp(4) : 0)
                + (photoHeight > 0 ? photoHeight + AndroidUtilities.dp(4) : 0)
                + (textLayout != null ? textLayout.getHeight() : 0);
        boolean out = currentMessageObject.isOutOwner();
        // Outgoing bubbles align to the right edge with a 6dp margin; incoming ones start after
        // the checkbox area plus 6dp.
        bubbleLeft = out ? width - bubbleWidth - AndroidUtilities.dp(6) : checkOffset + AndroidUtilities.dp(6);
        int vertical = AndroidUtilities.dp(8);
        // 8dp is added to the height; onDraw places the bubble 4dp down, leaving 4dp above and
        // below.
        setMeasuredDimension(width, bubbleHeight + vertical);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Skips drawing when there is no message, or when off-screen checking is on, fullyDraw is
        // off and getGlobalVisibleRect reports no visible part.
        if (currentMessageObject == null || shouldCheckVisibleOnScreen && !fullyDraw && !getGlobalVisibleRect(visibleRect)) {
            return;
        }
        if (drawSelectionBackground) {
            canvas.drawColor(Theme.getColor(Theme.key_listSelector));
        }
        boolean out = currentMessageObject.isOutOwner();
        int top = AndroidUtilities.dp(4);
        Theme.MessageDrawable background = pressed ? selectedBubble : bubble;
        background.setBounds(bubbleLeft, top, bubbleLeft + bubbleWidth, top + bubbleHeight);
        background.draw(canvas);
        // Content starts after the 10dp padding, plus 6dp on incoming bubbles whose tail sits on
        // the left.
        int x = bubbleLeft + AndroidUtilities.dp(10) + (out ? 0 : AndroidUtilities.dp(6));
        int y = top + AndroidUtilities.dp(10);
        // Hit areas are cleared each draw so a previous message's name or image cannot be tapped.
        nameRect.setEmpty();
        if (nameLayout != null) {
            nameRect.set(x, y, x + nameLayout.getLineWidth(0), y + nameLayout.getHeight());
            drawLayout(canvas, nameLayout, x, y);
            y += nameLayout.getHeight() + AndroidUtilities.dp(4);
        }
        imageRect.setEmpty();
        if (photoHeight > 0) {
            imageRect.set(x, y, x + photoWidth, y + photoHeight);
            photoImage.setImageCoords(x, y, photoWidth, photoHeight);
            photoImage.draw(canvas);
            y += photoHeight + AndroidUtilities.dp(4);
        }
        if (textLayout != null) {
            drawLayout(canvas, textLayout, x, y);
            y += textLayout.getHeight();
        }
        // Time is right-aligned: 16dp from the bubble's right edge for outgoing bubbles (padding
        // plus tail) and 10dp for incoming ones, with its baseline 14dp into the time row.
        float timeX = bubbleLeft + bubbleWidth - AndroidUtilities.dp(out ? 16 : 10) - timePaint.measureText(timeText);
        canvas.drawText(timeText, timeX, y + AndroidUtilities.dp(14), timePaint);
    }

    /**
     * Translates so the layout draws at (x, y); save and restore undo the translation.
     */
    private static void drawLayout(Canvas canvas, StaticLayout layout, int x, int y) {
        canvas.save();
        canvas.translate(x, y);
        layout.draw(canvas);
        canvas.restore();
    }

    public void drawCheckBox(Canvas canvas) {
        if (!checkBoxVisible || currentMessageObject == null) {
            return;
        }
        // Uses getLeft and getTop, so the canvas must be in the parent's coordinates; the circle
        // sits 22dp from the left edge and 20dp above the bottom.
        float cx = getLeft() + AndroidUtilities.dp(22);
        float cy = getTop() + getMeasuredHeight() - AndroidUtilities.dp(20);
        float radius = AndroidUtilities.dp(10);
        // Checked boxes are filled, unchecked ones outlined; the mark is two white strokes with
        // points scaled by the radius.
        checkPaint.setStyle(checked ? Paint.Style.FILL : Paint.Style.STROKE);
        checkPaint.setStrokeWidth(AndroidUtilities.dp(2));
        checkPaint.setColor(checked ? Theme.getColor(Theme.key_chat_messageLinkIn) : Theme.getColor(Theme.key_windowBackgroundWhiteGrayText3));
        canvas.drawCircle(cx, cy, radius, checkPaint);
        if (checked) {
            checkPaint.setColor(0xffffffff);
            checkPaint.setStyle(Paint.Style.STROKE);
            checkPaint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawLine(cx - radius * 0.45f, cy, cx - radius * 0.1f, cy + radius * 0.35f, checkPaint);
            canvas.drawLine(cx - radius * 0.1f, cy + radius * 0.35f, cx + radius * 0.5f, cy - radius * 0.35f, checkPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false here on ACTION_DOWN declines the whole gesture, so its later events do
        // not arrive.
        if (!checkPressed || delegate == null || currentMessageObject == null) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchX = event.getX();
                touchY = event.getY();
                longPressed = false;
                // The long press waits the system long-press timeout.
                postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moving more than 8dp from the down point cancels the long press but not the tap,
                // since ACTION_UP still tests the down coordinates.
                if (Math.abs(event.getX() - touchX) > AndroidUtilities.dp(8) || Math.abs(event.getY() - touchY) > AndroidUtilities.dp(8)) {
                    removeCallbacks(longPress);
                }
                return true;
            case MotionEvent.ACTION_UP:
                removeCallbacks(longPress);
                // The image is tested before the name; a tap elsewhere in the cell is consumed
                // without a callback.
                if (!longPressed && delegate.canPerformActions()) {
                    if (imageRect.contains(touchX, touchY)) {
                        playSoundEffect(android.view.SoundEffectConstants.CLICK);
                        delegate.didPressImage(this, touchX, touchY, false);
                    } else if (nameRect.contains(touchX, touchY)) {
                        delegate.didPressUserAvatar(this, currentUser, touchX, touchY, true);
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(longPress);
                return true;
        }
        return false;
    }

    @Override
    public boolean performAccessibilityAction(int action, Bundle arguments) {
        // The delegate gets each accessibility action first; only unhandled ones reach View.
        if (delegate != null && delegate.onAccessibilityAction(action, arguments)) {
            return true;
        }
        return super.performAccessibilityAction(action, arguments);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        photoImage.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removing the pending long press keeps it from firing after the cell leaves the window.
        removeCallbacks(longPress);
        photoImage.onDetachedFromWindow();
    }
}
